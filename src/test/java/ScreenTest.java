/*
 * Tests of the screens outside play and of the HUD: the main menu, the pause menu that equips
 * items, queued dialogue, wrapped message text, stage clear, game over, and the hp and rage bars.
 * They press keys through Host, tick, then read GameService's screen number and related static
 * fields, or sample pixels of the 240 x 320 image Host paints into on each tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ScreenTest {
    @Test
    public void theMenuStartsStageZeroOrTheTutorial() {
        Host.newGame();
        assertEquals(1, GameService.screen);
        Host.tap(Canvas.KEY_NUM8);
        Host.tap(Canvas.KEY_NUM2);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(0, GameService.screen);
        assertEquals(0, GameService.stageIndex);
        assertEquals(48, GameService.mapColumns);
        Host.startStage(1);
        assertEquals(27, GameService.stageIndex);
        assertEquals(40, GameService.mapColumns);
    }

    @Test
    public void thePauseMenuHoldsPlayAndEquipsTheChosenItem() {
        Host.startStage(0);
        GameActor hero = GameService.player;
        // KEY_NUM1 opens pause screen 2; moving through its lines leaves the hero's frameTime
        // unchanged.
        Host.tap(Canvas.KEY_NUM1);
        assertEquals(2, GameService.screen);
        assertTrue(GameService.paused);
        int frameTime = hero.frameTime;
        Host.tap(Canvas.KEY_NUM8);
        Host.tap(Canvas.KEY_NUM8);
        assertEquals(frameTime, hero.frameTime);
        // Fire equips SPECIAL_ITEMS[1] and resumes play.
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(GameConfig.SPECIAL_ITEMS[1], GameService.equippedItem);
        assertEquals(0, GameService.screen);
        assertFalse(GameService.paused);
        // The last line is the charm, which goes to its own slot.
        Host.tap(Canvas.KEY_NUM1);
        // Moving up from the first line reaches the last, so fire there equips the charm and keeps
        // the item.
        Host.tap(Canvas.KEY_NUM2);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(GameConfig.SPECIAL_ITEMS[5], GameService.equippedCharm);
        assertEquals(GameConfig.SPECIAL_ITEMS[1], GameService.equippedItem);
        // Both are static, so they are reset for later tests.
        GameService.equippedItem = 0;
        GameService.equippedCharm = 0;
    }

    @Test
    public void dialogueQueuesTextsThatExistOnceAndFireDismissesEach() {
        Host.startStage(0);
        // (3, 1, 1, 2) finds no text and queues nothing; (3, 1, 0, 1) queues one, and asking again
        // with once 1 is refused.
        assertFalse(GameService.checkStageEvent(3, 1, 1, 2));
        assertTrue(GameService.checkStageEvent(3, 1, 0, 1));
        assertFalse(GameService.checkStageEvent(3, 1, 0, 1));
        // With once 0 shown texts come again.
        assertTrue(GameService.checkStageEvent(3, 0, 1, 1));
        // Screen 21 pauses play; fire dismisses one text per tap, and play returns only on the
        // third tap.
        GameService.setScreen(21);
        assertTrue(GameService.paused);
        Host.tap(Canvas.KEY_NUM5);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(21, GameService.screen);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(0, GameService.screen);
    }

    /**
     * The sign's text is wider than the box: its end comes on a second line inside the box.
     */
    @Test
    public void aLongTextGoesOnInASecondLineInsideTheBox() {
        Host.startStage(0);
        // After one paint, the test counts white pixels in the second text line, one font height
        // below 254, from x 4 to 235.
        GameService.showMessage(GameService.textFor(1, 0), true);
        Host.tick(1);
        int top = 254 + Font.getDefaultFont().getHeight();
        int textPixels = 0;
        for (int y = top; y < top + Font.getDefaultFont().getHeight(); y++) {
            for (int x = 4; x < 236; x++) {
                textPixels += Host.pixel(Host.screen, x, y) == 0xffffffff ? 1 : 0;
            }
        }
        assertTrue(textPixels > 0);
    }

    @Test
    public void stageClearAndGameOverGoBackToTheMenu() {
        Host.startStage(0);
        // Stage clear (15) and game over (12) both return to menu screen 1 on fire; the tap
        // between starts a stage again.
        GameService.setScreen(15);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(1, GameService.screen);
        Host.tap(Canvas.KEY_NUM5);
        GameService.setScreen(12);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(1, GameService.screen);
    }

    @Test
    public void theHudBarsShowHpAndRage() {
        Host.startStage(0);
        // Half hp and half rage (125 of 250): at x 53 each bar shows its fill colour, at x 55 its
        // empty colour, hp on row 6 and rage on row 13.
        GameService.hp[0] = 50;
        GameService.rage[0] = 125;
        Host.tick(1);
        assertEquals(0xffe02020, Host.pixel(Host.screen, 53, 6));
        assertEquals(0xff600000, Host.pixel(Host.screen, 55, 6));
        assertEquals(0xffffee00, Host.pixel(Host.screen, 53, 13));
        assertEquals(0xff606000, Host.pixel(Host.screen, 55, 13));
    }
}
