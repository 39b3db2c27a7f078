import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * The host starts cMidlet: the splash finds no /_bb, refuses it and ends the MIDlet, so the
     * splash never finishes and no game screen comes up.
     */
    @Test
    public void withoutTheResourceTheSplashEndsTheMidlet() throws Exception {
        Host.common.initMIDlet(true);
        assertTrue(Host.destroyedMidlet instanceof cMidlet);
        // Longer than the splash's 2048 ms: it never hands over to startGame().
        Thread.sleep(2500);
        // Zero means the game loop never ran.
        assertEquals(0L, GameActor.currentTime());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof cMidlet);
        assertFalse(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameService);
    }

    @Test
    public void spriteLoadRefusesWhileTheLicenceCheckFails() throws Exception {
        InputStream in = getClass().getResourceAsStream("/sprite0.bin");
        byte[] pack = new byte[in.available()];
        in.read(pack);
        SpriteData sprite = new SpriteData();
        try {
            sprite.load(pack, 0);
        } catch (NullPointerException refused) {
            // isTampered() throws while no genuine splash has decoded codes[15].
        }
        // The refusal comes before any field is filled, so all of them stay null.
        assertNull(sprite.tileWidth);
        assertNull(sprite.cellInfo);
        assertNull(sprite.sequence);
        assertNull(sprite.palettes);
    }

    /**
     * Past the splash, the game canvas fills the host's 240 x 320 screen; EXIT on its menu ends
     * the loop and the MIDlet.
     */
    @Test
    public void theGameFillsTheScreenUntilExit() throws Exception {
        // The first test leaves its destroyed MIDlet here, so clear it before waiting on this one.
        Host.destroyedMidlet = null;
        cMidlet midlet = new cMidlet();
        // As the host does for the MIDlet it starts.
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startGame();
        midlet.showMenu();
        // setCurrent takes effect on the host's event thread.
        Thread.sleep(200);
        GameService game = (GameService) Display.getDisplay(midlet).getCurrent();
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertFalse(GameService.lowDetail());
        // The loop thread takes the keys: up to EXIT, then fire.
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM5};
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            // Each pause lets the loop thread see the press and the release on separate frames.
            Thread.sleep(200);
            game.keyReleased(keys[i]);
            Thread.sleep(200);
        }
        // The loop thread ends the MIDlet on its own time, so poll for up to 2 s.
        for (int i = 0; i < 20 && Host.destroyedMidlet != midlet; i++) {
            Thread.sleep(100);
        }
        assertSame(midlet, Host.destroyedMidlet);
    }
}
