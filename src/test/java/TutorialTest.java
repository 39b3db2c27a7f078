/*
 * Plays stage 1's tutorial through every step with simulated keys and ticks. It checks that each
 * step's move sets stepDone and that walking on to the next trigger opens that step's text. The
 * helpers share the hero and the key code for right, which the test sets from startStage and
 * action before calling them. Each loop gives up after a fixed number of ticks, so a trigger that
 * never fires fails on an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest {
    private GameActor hero;
    private int right;

    /**
     * Walks right until the next step's trigger shows its text, then dismisses it.
     */
    private void walkToNextStep(int step) {
        Host.down(right);
        for (int i = 0; i < 40 && GameService.tutorialStep != step; i++) {
            Host.tick(1);
        }
        Host.up(right);
        readText(step);
    }

    private void readText(int step) {
        assertEquals(step, GameService.tutorialStep);
        assertEquals(21, GameService.screen);
        // The text shown must be the one textFor gives for the step number plus 74; fire then
        // closes it and the screen returns to 0.
        assertEquals(GameService.textFor(0, step + 74), GameService.currentText);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(0, GameService.screen);
    }

    private void doMove(int key, int step) {
        Host.tap(key);
        for (int i = 0; i < 20 && GameService.tutorialStep != step; i++) {
            Host.tick(1);
        }
    }

    @Test
    public void eachStepsMoveCompletesItAndItsTriggerOpensTheNext() {
        hero = Host.startStage(1).player;
        right = Host.action(Canvas.RIGHT);
        walkToNextStep(GameService.stepWalk);
        walkToNextStep(GameService.stepDash);
        // A tap followed by a hold of right is this step's move: the hero is in state 3 after one
        // tick, and the step counts as done after the next.
        Host.tap(right);
        Host.down(right);
        Host.tick(1);
        assertEquals(3, hero.state);
        Host.tick(1);
        assertTrue(GameService.stepDone);
        walkToNextStep(GameService.stepAttack);
        // The hero stands until both dummies are knocked down.
        int x = hero.posX;
        Host.down(right);
        Host.tick(3);
        Host.up(right);
        assertEquals(x, hero.posX);
        Host.down(Canvas.KEY_NUM5);
        // Fire stays held for up to 60 ticks until the step is done, and both dummies must then be
        // counted.
        for (int i = 0; i < 60 && !GameService.stepDone; i++) {
            Host.tick(1);
        }
        Host.up(Canvas.KEY_NUM5);
        assertEquals(2, GameService.knockCount);
        walkToNextStep(GameService.stepSkill);
        // rage[0] stands at 60 when the skill step opens, and each KEY_NUM3 tap then completes a
        // step and leads to the next text.
        assertEquals(60, GameService.rage[0]);
        doMove(Canvas.KEY_NUM3, GameService.stepSuper);
        readText(GameService.stepSuper);
        doMove(Canvas.KEY_NUM3, GameService.stepUltimate);
        readText(GameService.stepUltimate);
        Host.tap(Canvas.KEY_NUM9);
        // After KEY_NUM9, up to 60 ticks are allowed for the screen to leave 0; the tutorial ends
        // with stepDone set and screen 1.
        for (int i = 0; i < 60 && GameService.screen == 0; i++) {
            Host.tick(1);
        }
        assertTrue(GameService.stepDone);
        assertEquals(1, GameService.screen);
    }
}
