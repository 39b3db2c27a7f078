/*
 * Tests of GameService's shared machinery, each on a freshly started stage 0: key edges and the
 * release window, randomInt's range, actor lookup after despawn, popup expiry and camera clamping.
 * Keys go through Host.down and Host.up, and the checks read static fields after Host.tick, since
 * these values change as ticks run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameServiceTest {
    @Before
    public void setUp() {
        Host.startStage(0);
    }

    @Test
    public void aPressIsAnEdgeForOneTickAndAReleaseOpensTheDoubleTapForFive() {
        // isHeld follows the key at once, but justPressed turns true only on the next tick and
        // lasts for just that tick.
        Host.down(Canvas.KEY_POUND);
        assertTrue(GameService.isHeld(0x800));
        assertFalse(GameService.justPressed(0x800));
        Host.tick(1);
        assertTrue(GameService.justPressed(0x800));
        Host.tick(1);
        assertFalse(GameService.justPressed(0x800));
        assertTrue(GameService.isHeld(0x800));
        // After the release, wasReleased holds through the fifth tick (Host.up's tick plus these
        // four) and is false after the sixth.
        Host.up(Canvas.KEY_POUND);
        assertFalse(GameService.isHeld(0x800));
        Host.tick(4);
        assertTrue(GameService.wasReleased(0x800));
        Host.tick(1);
        assertFalse(GameService.wasReleased(0x800));
        // A press and release inside one tick still gives the edge.
        Host.game.keyPressed(Canvas.KEY_POUND);
        Host.game.keyReleased(Canvas.KEY_POUND);
        Host.tick(1);
        assertTrue(GameService.justPressed(0x800));
        assertFalse(GameService.isHeld(0x800));
    }

    @Test
    public void randomIntGivesEveryValueFromMinBelowMax() {
        // One flag per value from -2 to 2; after 2000 draws each of the five must have been seen.
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; i++) {
            int value = GameService.randomInt(-2, 3);
            assertTrue(value >= -2 && value < 3);
            seen[value + 2] = true;
        }
        for (int i = 0; i < seen.length; i++) {
            assertTrue(seen[i]);
        }
    }

    @Test
    public void removedLevelActorsAreStillFoundAndRemovedSpawnedOnesDropped() {
        GameActor sign = GameService.getActor(2);
        // The sign is a level actor, so despawn keeps getActor(2) finding it; the pickup from
        // tryDrop is spawned and leaves the array on the next tick.
        GameService.despawn(sign);
        GameActor enemy = GameService.getActor(6);
        enemy.dropChance = 100;
        enemy.tryDrop();
        GameActor drop = GameService.actors[GameService.actorCount - 1];
        GameService.despawn(drop);
        Host.tick(1);
        assertSame(sign, GameService.getActor(2));
        assertFalse(GameService.actors[GameService.actorCount - 1] == drop);
        // Unknown uids, negative or too large, give null.
        assertNull(GameService.getActor(-1));
        assertNull(GameService.getActor(99));
    }

    @Test
    public void popupsGoWhenTheirFramesRunOutInAnyOrder() {
        // Three popups set by hand expire by their ticks while the rest keep their order: the 20
        // goes first, then the 30, then the 10.
        GameService.popupCount = 3;
        GameService.popupValue[0] = 10;
        GameService.popupValue[1] = 20;
        GameService.popupValue[2] = 30;
        GameService.popupTicks[0] = 3;
        GameService.popupTicks[1] = 1;
        GameService.popupTicks[2] = 2;
        Host.tick(1);
        assertEquals(2, GameService.popupCount);
        assertEquals(10, GameService.popupValue[0]);
        assertEquals(30, GameService.popupValue[1]);
        Host.tick(1);
        assertEquals(1, GameService.popupCount);
        assertEquals(10, GameService.popupValue[0]);
        Host.tick(1);
        assertEquals(0, GameService.popupCount);
    }

    @Test
    public void theCameraFollowsTheHeroInsideTheScrollRangeZoneLimitsAndMap() {
        GameActor hero = GameService.player;
        hero.posX = 40;
        // With the hero at x 40 the camera would start left of the map, so it stays at 0.
        GameService.updateCamera();
        assertEquals(0, GameService.cameraX);
        hero.posX = 500;
        hero.posY = 100;
        // 380 equals 500 less 120, half the 240 px screen; y 100 leaves cameraY at 0.
        GameService.updateCamera();
        assertEquals(380, GameService.cameraX);
        assertEquals(0, GameService.cameraY);
        GameService.scrollMax = 600;
        // scrollMax 600 caps the camera at 600 - 240 = 360.
        GameService.updateCamera();
        assertEquals(360, GameService.cameraX);
        GameService.boundRight = 560;
        // boundRight 560 lowers the cap to 560 - 240 = 320.
        GameService.updateCamera();
        assertEquals(320, GameService.cameraX);
        GameService.boundLeft = 400;
        // boundLeft 400 then wins over the right limit; playArea spans x 400 to 400 + 240 = 640,
        // with 320 in slot 3.
        GameService.updateCamera();
        assertEquals(400, GameService.cameraX);
        assertEquals(400, GameService.playArea[0]);
        assertEquals(640, GameService.playArea[2]);
        assertEquals(320, GameService.playArea[3]);
    }
}
