/*
 * Tests of fighting in stage 0, each starting from Host.heroAlone and moving one level enemy right
 * beside the hero. The tests press and release keys through Host, run whole ticks, then read the
 * static GameService and GameActor fields that record hp, rage, combo, score, popups, mission
 * progress, grabs and wave counts. All that state is static, so tearDown releases fire and resets
 * the bonus mode and equipped item before the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CombatTest {
    private GameActor hero;

    @Before
    public void setUp() {
        // heroAlone leaves the hero at x 760, so enemyBeside's 20 px offset puts the enemy at 780.
        hero = Host.heroAlone();
    }

    @After
    public void tearDown() {
        // Host.up also runs one tick, so a test that ends with fire held leaves no key down.
        Host.up(Canvas.KEY_NUM5);
        // Both fields are static and outlive the test; the bonus test sets them.
        GameService.bonusMode = false;
        GameService.equippedItem = 0;
    }

    /**
     * The level enemy of that uid, awake, 20 px in front of the hero and idle for a while.
     */
    private GameActor enemyBeside(int uid) {
        GameActor enemy = GameService.getActor(uid);
        enemy.applyEvent(1, 1);
        // 20 px to the right on the same row is inside the 40 px wide attack box that every cell
        // of the Host pack holds.
        enemy.posX = hero.posX + 20;
        enemy.posY = hero.posY;
        // A large timer keeps the enemy from acting on its own; the test that needs an attack
        // forces the state instead.
        enemy.timer = 100;
        return enemy;
    }

    @Test
    public void heroHitsPauseBothAndAKillPaysScorePopupAndMission() {
        GameActor enemy = enemyBeside(6);
        // One tick with fire held lands a hit: the enemy goes to state 5, loses 10 hp, the hero
        // gains 10 rage and one combo hit.
        Host.down(Canvas.KEY_NUM5);
        Host.tick(1);
        assertEquals(5, enemy.state);
        assertEquals(20, enemy.hp);
        assertEquals(10, GameService.rage[0]);
        assertEquals(1, GameService.comboHits);
        // The hit pause: the hero can land no hit while its pause runs.
        assertFalse(GameActor.canMove);
        Host.up(Canvas.KEY_NUM5);
        // With hp zeroed and no drop, ticking into state 12 pays the kill: 10 points, one popup of
        // 120, one mission step and one kill.
        enemy.hp = 0;
        enemy.dropChance = 0;
        Host.tickUntil(enemy, 12);
        assertEquals(10, GameService.score[0]);
        assertEquals(1, GameService.popupCount);
        assertEquals(120, GameService.popupValue[0]);
        assertEquals(1, GameService.missionProgress);
        assertEquals(1, GameService.killCount[0]);
        assertTrue(enemy.defeated);
    }

    @Test
    public void anAttackingEnemyHurtsTheHeroOnItsAttackFrame() {
        GameActor enemy = enemyBeside(6);
        // One tick lets the awake enemy turn toward the hero on its left.
        Host.tick(1);
        assertTrue(enemy.facingLeft);
        // The pack's sequences have two frames and an attack lands on a later one, so the loop
        // allows up to four ticks for hp to drop.
        enemy.setState(3);
        for (int i = 0; i < 4 && GameService.hp[0] == 100; i++) {
            Host.tick(1);
        }
        // One enemy blow costs 5 hp and puts the hero into hurt state 16 or 17, while the enemy
        // keeps attacking.
        assertEquals(95, GameService.hp[0]);
        assertEquals(3, enemy.state);
        assertTrue(hero.state == 16 || hero.state == 17);
    }

    @Test
    public void knockedEnemiesReactByTheStrongTableAndHurtOnesTakeNoHit() {
        GameActor enemy = enemyBeside(6);
        // Already in state 5, the enemy takes no hit, so its 30 hp stay.
        enemy.setState(5);
        Host.down(Canvas.KEY_NUM5);
        Host.tick(1);
        assertEquals(30, enemy.hp);
        Host.up(Canvas.KEY_NUM5);
        // idle waits for the hero to stand again, so the next press starts a new attack.
        Host.idle(hero);
        enemy.setState(6);
        enemy.timer = 100;
        Host.down(Canvas.KEY_NUM5);
        Host.tick(1);
        // Row 5 of the strong table is -1: still knocked, but hurt.
        assertEquals(6, enemy.state);
        assertEquals(20, enemy.hp);
        Host.up(Canvas.KEY_NUM5);
        Host.idle(hero);
        // The dash attack (9) throws it down: row 9 gives 8.
        enemy.setState(6);
        // Putting the hero straight into state 9 makes its hit use row 9 of the table without a
        // fire press.
        hero.setState(9);
        Host.tick(1);
        assertEquals(8, enemy.state);
    }

    @Test
    public void aSparedEnemyGrabsInsteadOfDyingUntilTheHeroBreaksFree() {
        GameActor enemy = enemyBeside(7);
        // With canBeKilled set and 3 hp, the hit leaves hp alone and sends the enemy to state 16,
        // then 17.
        enemy.canBeKilled = true;
        enemy.hp = 3;
        Host.down(Canvas.KEY_NUM5);
        Host.tick(1);
        Host.up(Canvas.KEY_NUM5);
        assertEquals(3, enemy.hp);
        assertEquals(16, enemy.state);
        Host.tickUntil(enemy, 17);
        assertEquals(4, hero.childShot.state);
        // The hero reaches the grabber: it is held, then free again.
        Host.idle(hero);
        // Facing the enemy 20 px away, two ticks bring the hero to it and GameService records the
        // grabber.
        hero.facingLeft = false;
        Host.tick(2);
        assertSame(enemy, GameService.grabber);
        // Once hero state 15 has run and the hero stands, grabber is back to null.
        Host.tickUntil(hero, 15);
        Host.idle(hero);
        assertNull(GameService.grabber);
    }

    @Test
    public void theBonusItemDoublesKillPointsAndSpawnedKillsLeaveTheWaveCount() {
        // Bonus mode with SPECIAL_ITEMS[4] equipped doubles what a kill pays: 20 points and a 240
        // popup instead of 10 and 120.
        GameService.bonusMode = true;
        GameService.equippedItem = GameConfig.SPECIAL_ITEMS[4];
        // Effect 43 kills; an isChild actor's kill leaves pendingCount at 2, while a level enemy's
        // kill lowers it to 1.
        GameActor.pendingCount = 2;
        GameActor enemy = GameService.getActor(6);
        enemy.isChild = true;
        enemy.applyEffect(43, 0, 0, enemy);
        assertEquals(20, GameService.score[0]);
        assertEquals(240, GameService.popupValue[0]);
        assertEquals(2, GameActor.pendingCount);
        enemy.isChild = false;
        enemy.applyEffect(43, 0, 0, enemy);
        assertEquals(1, GameActor.pendingCount);
    }
}
