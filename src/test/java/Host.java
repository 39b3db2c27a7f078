import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A headless MicroEmulator device set up as org.microemu.app.Headless does, 240 x 320 as in the
 * README, with cMidlet as its MIDlet, and the game driven tick by tick. Sprite tables are filled
 * here, behind the licence check that keeps SpriteData.load from reading a pack.
 */
final class Host {
    static final Common common;
    static final Image screen;
    static GameService game;
    /**
     * The MIDlet that called notifyDestroyed().
     */
    static MIDlet destroyedMidlet;

    static {
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve against the current MIDlet's class, so they come from the test
            // classpath.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // Kept before the super call, so a test can tell which MIDlet quit.
                destroyedMidlet = midletContext.getMIDlet();
                super.notifyDestroyed(midletContext);
            }
        };
        List params = new ArrayList();
        // Record stores stay in memory, so no test leaves store files behind.
        params.add("--rms");
        params.add("memory");
        params.add("--usesystemclassloader");
        // The device is 240 x 320, the same size as the screen image below.
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        // cMidlet is the MIDlet the emulator starts.
        params.add("cMidlet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // The image each tick paints into, and the one pixel checks read.
        screen = Image.createImage(240, 320);
    }

    /**
     * A pack shaped like the placeholders: one 1 x 1 tile, one cell holding it with a body box
     * (-10, -60, 20 x 60) and an attack box (0, -50, 40 x 20), and 3 palettes; but like real art
     * its 33 sequences have two frames (of the given ticks), since attacks land on a later frame.
     */
    static SpriteData pack(int ticks) {
        SpriteData sprite = new SpriteData();
        sprite.sequence = new byte[33];
        // Every start is 0, so all 33 sequences share the same two frames.
        sprite.sequenceStart = new short[33];
        Arrays.fill(sprite.sequence, (byte) 2);
        // Two frames of five bytes each, byte 1 of each holding the frame's ticks.
        sprite.frameData = new byte[]{0, (byte) ticks, 0, 0, 0, 0, (byte) ticks, 0, 0, 0};
        sprite.cellFrameCount = new byte[]{1};
        sprite.cellStart = new short[]{0};
        sprite.cellInfo = new short[]{0, 0, 0, 0};
        // Cell 0 owns boxes 0 to 2 of cellBoxes: body, then attack. {0, 1} keeps only the body
        // box.
        sprite.cellPrefix = new short[]{0, 2};
        sprite.cellBoxes = new byte[]{-10, -60, 20, 60, 0, -50, 40, 20};
        sprite.cellData = new byte[]{-10, -60, 20, 60};
        sprite.tileWidth = new byte[]{1};
        sprite.tileHeight = new byte[]{1};
        sprite.paletteCount = 3;
        // Three palettes, each holding its own 1 x 1 image for the one tile.
        sprite.images = new Image[3][];
        for (int p = 0; p < 3; p++) {
            sprite.images[p] = new Image[]{Image.createImage(1, 1)};
        }
        return sprite;
    }

    /**
     * A new game canvas with every sprite id filled, no key down, showing the main menu.
     */
    static GameService newGame() {
        // Every id is filled before the canvas is built, since the game takes its sprites from
        // spriteBank.
        for (int id = 0; id < GameService.spriteBank.length; id++) {
            GameService.spriteBank[id] = pack(2);
        }
        // No MIDlet stands behind this canvas.
        game = new GameService(null);
        GameService.showMenu();
        // One tick so the menu has been stepped and drawn before the first key.
        tick(1);
        return game;
    }

    /**
     * Starts stage 0 (menu line 0) or the tutorial (line 1) from the main menu.
     */
    static GameService startStage(int menuLine) {
        newGame();
        for (int i = 0; i < menuLine; i++) {
            // Each NUM8 moves the menu cursor one line down.
            tap(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM5);
        return game;
    }

    /**
     * Stage 0 with the hero in the open middle of its second section, where nothing reaches it.
     */
    static GameActor heroAlone() {
        startStage(0);
        GameService.player.posX = 760;
        // One tick lets the game take in the new position before the test acts.
        tick(1);
        return GameService.player;
    }

    /**
     * Runs ticks as the loop does: a step, then a paint.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
            // Painting every tick runs the draw code too, and keeps the screen image current for
            // pixel checks.
            game.paint(screen.getGraphics());
        }
    }

    static void down(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void up(int keyCode) {
        game.keyReleased(keyCode);
        // The tick lets the game see the release.
        tick(1);
    }

    /**
     * Press, one tick, release, one tick.
     */
    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        tick(1);
        up(keyCode);
    }

    static int action(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /**
     * The states the actor goes through in that many ticks, repeats left out.
     */
    static List states(GameActor actor, int ticks) {
        List seen = new ArrayList();
        for (int i = 0; i < ticks; i++) {
            tick(1);
            Integer state = new Integer(actor.state);
            // Only the last entry is compared, so a state the actor comes back to later is listed
            // again.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
                seen.add(state);
            }
        }
        return seen;
    }

    /**
     * Ticks until the hero is back to standing (state 0 or 1).
     */
    static void idle(GameActor hero) {
        // Capped at 40 ticks, so a stuck actor fails the assert instead of looping forever.
        for (int i = 0; i < 40 && hero.state > 1; i++) {
            tick(1);
        }
        assertTrue(hero.state <= 1);
    }

    /**
     * Ticks until the actor is in that state.
     */
    static void tickUntil(GameActor actor, int state) {
        for (int i = 0; i < 40 && actor.state != state; i++) {
            tick(1);
        }
        assertEquals(state, actor.state);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB, so checks compare against values with alpha 0xff.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
