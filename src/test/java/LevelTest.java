/*
 * Tests of stage 0's level actors, found by uid: a lock zone, a switch and shrine, a sign and the
 * stage end, section exits, a drop and a trap, plus actors built from raw 16-value records. Each
 * test starts stage 0 fresh, walks the hero with the device's RIGHT and LEFT key codes, and checks
 * the static GameService fields these actors change, such as lockZone, screen, hp, scroll limits
 * and the actor list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
    private GameActor hero;
    private int right;
    private int left;

    @Before
    public void setUp() {
        Host.startStage(0);
        hero = GameService.player;
        right = Host.action(Canvas.RIGHT);
        left = Host.action(Canvas.LEFT);
    }

    /**
     * Sets the hero's x, holds the key for the given ticks, then releases it, which runs one more
     * tick.
     */
    private void walk(int key, int x, int ticks) {
        hero.posX = x;
        Host.down(key);
        Host.tick(ticks);
        Host.up(key);
    }

    @Test
    public void aLockZoneHoldsTheHeroUntilItsEnemiesAreGone() {
        // From x 225, four ticks right take the hero into the lock zone, uid 5, which holds five
        // pending enemies.
        walk(right, 225, 4);
        GameActor zone = GameService.getActor(5);
        assertSame(zone, GameService.lockZone);
        assertFalse(GameService.zoneCleared);
        assertEquals(5, GameActor.pendingCount);
        GameActor enemy = GameService.getActor(6);
        assertEquals(0x10, enemy.flags & 0xb0);
        // While its enemies remain, the zone keeps the hero from walking left below x 250.
        walk(left, hero.posX, 6);
        assertTrue(hero.posX >= 250);
        // Effect 43 kills each of uids 6 to 10, emptying the zone.
        for (int uid = 6; uid <= 10; uid++) {
            GameService.getActor(uid).applyEffect(43, 0, 0, hero);
        }
        // The next tick finds the zone cleared: lockZone goes null, the zone actor is removed and
        // a message timer starts.
        Host.tick(1);
        assertNull(GameService.lockZone);
        assertTrue(GameService.zoneCleared);
        assertTrue(zone.removed);
        assertTrue(GameService.zoneMessageTicks > 0);
        walk(left, hero.posX, 4);
        assertTrue(hero.posX < 240);
    }

    @Test
    public void theSwitchWakesTheShrineAndTheWaveAndTheShrineHeals() {
        // Starting hp at 40 makes the shrine's heal to 100 visible.
        GameService.hp[0] = 40;
        // At x 140 the fire tap hits the switch, uid 3, which is removed and wakes the shrine and
        // an enemy wave, growing the list past 16 actors.
        hero.posX = 140;
        Host.tap(Canvas.KEY_NUM5);
        assertTrue(GameService.getActor(3).removed);
        assertTrue(GameActor.pendingCount > 0);
        assertTrue(GameService.actorCount > 16);
        GameActor shrine = GameService.getActor(4);
        // Within 20 ticks the shrine heals, removes itself and opens dialogue screen 21.
        for (int i = 0; i < 20 && !shrine.removed; i++) {
            Host.tick(1);
        }
        assertTrue(shrine.removed);
        assertEquals(100, GameService.hp[0]);
        assertEquals(21, GameService.screen);
    }

    @Test
    public void theSignShowsItsTextOnceAndTheStageEndClearsTheStage() {
        // Walking onto the sign from x 60 opens screen 21 and removes the sign, so its text shows
        // once; fire dismisses it.
        walk(right, 60, 2);
        assertEquals(21, GameService.screen);
        assertTrue(GameService.getActor(2).removed);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(0, GameService.screen);
        // The stage end's text takes two fire taps, then screen 15 follows.
        hero.posX = 880;
        Host.tick(1);
        walk(right, 880, 2);
        assertEquals(21, GameService.screen);
        Host.tap(Canvas.KEY_NUM5);
        Host.tap(Canvas.KEY_NUM5);
        assertEquals(15, GameService.screen);
    }

    @Test
    public void exitsMoveTheHeroToTheNextSectionAndBack() {
        // From x 560 the hero reaches the exit; ten ticks later it stands at 640 in section 1,
        // whose scroll range is 600 to 960, with the camera following.
        walk(right, 560, 2);
        Host.tick(10);
        assertEquals(640, hero.posX);
        assertEquals(1, GameService.targetMap);
        assertEquals(600, GameService.scrollMin);
        assertEquals(960, GameService.scrollMax);
        assertTrue(GameService.cameraX >= 600);
        assertSame(hero, GameService.player);
        // Walking back left from 640 puts it at 570 with the first section's range, 0 to 600.
        walk(left, 640, 2);
        Host.tick(10);
        assertEquals(570, hero.posX);
        assertEquals(0, GameService.scrollMin);
        assertEquals(600, GameService.scrollMax);
    }

    @Test
    public void aDropHealsATenthAndATrapStrikesForATenth() {
        hero.posX = 760;
        Host.tick(1);
        GameService.hp[0] = 50;
        GameActor enemy = GameService.getActor(6);
        // The enemy stands on the hero so the drop lands under it.
        enemy.posX = hero.posX;
        enemy.posY = hero.posY;
        enemy.dropChance = 100;
        // dropChance 100 makes tryDrop add a type 101 pickup at the end of actors; the next tick
        // it heals 10 of 100 hp, a tenth, with a kind 1 popup.
        enemy.tryDrop();
        GameActor pickup = GameService.actors[GameService.actorCount - 1];
        assertEquals(101, pickup.type);
        Host.tick(1);
        assertEquals(60, GameService.hp[0]);
        assertEquals(1, GameService.popupKind[0]);
        Host.tick(6);
        assertFalse(GameService.actors[GameService.actorCount - 1] == pickup);
        // Frames of an idle hero hold no attack box, which would break a trap.
        GameService.spriteBank[0].cellPrefix = new short[]{0, 1};
        // A step right from 490 sets off the trap, uid 11, which takes a tenth of 60 hp, leaving
        // 54, and is removed.
        hero.posX = 480;
        Host.tick(1);
        walk(right, 490, 1);
        Host.tick(4);
        assertEquals(54, GameService.hp[0]);
        assertTrue(GameService.getActor(11).removed);
    }

    @Test
    public void aRecordOfATypePastTheSpriteTableBuildsWithItsFixedRect() {
        // Type 147 has no sprite, so bounds come from x 100, y 200 and the sizes 30 and 50: 100 +
        // 30 = 130 and 200 + 50 = 250.
        GameActor trigger = new GameActor(new short[]{147, 40, 100, 200, 0, 0, 0, 0, 0, 0, 0, 0, 30, 50, 0, 0});
        assertNull(trigger.sprite);
        assertArrayEquals(new short[]{100, 200, 130, 250}, trigger.bounds);
    }

    @Test
    public void aSwitchWaitingOnNoTargetFiresItsLinks() {
        GameActor shrine = GameService.getActor(4);
        // A switch record, uid 40, with no target and a link to uid 4 fires on its first tick,
        // removes itself and puts the shrine in state 2.
        GameService.addActor(new GameActor(new short[]{3, 40, 20, 140, 0, 3, 0, 0, 0, 40, 160, 0, -1, 4, -1, 0}));
        Host.tick(1);
        assertTrue(GameService.getActor(40).removed);
        assertEquals(2, shrine.state);
    }
}
