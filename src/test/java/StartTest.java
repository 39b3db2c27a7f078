import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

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
        assertNull(sprite.tileWidth);
        assertNull(sprite.cellInfo);
        assertNull(sprite.sequence);
        assertNull(sprite.palettes);
    }
}
