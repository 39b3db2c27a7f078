/*
 * Runs the game loop and keeps the world as static state that every GameActor reads and changes.
 * run calls tick about every 50 ms. tick turns key events into per-tick edges, then either moves
 * through a menu screen or steps the world, and paint draws the tiles, actors, sparks, HUD and
 * open screen. startStage resets the heroes and loads a stage through loadMap, which reads tiles
 * and actor records from text resources. Actors find each other through getActor and call back
 * into the static helpers for missions, zones, texts, effects, sound and input.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game that every GameActor runs in: the world, the hero's stats, input, the loop and the
 * screens. It is also the game canvas. Positions are in pixels, tiles are 20 px and the view is
 * 240 x 320.
 */
public final class GameService extends CanvasPlus implements Runnable {
    /**
     * Steps that tutorialStep moves through in stage 27; from stepSkill on, stepWorld keeps the
     * gauge filled for the step's move, and a finished stepUltimate ends the tutorial.
     */
    public static final int stepWalk = 1;
    public static final int stepDash = 2;
    public static final int stepAttack = 3;
    public static final int stepSkill = 4;
    public static final int stepSuper = 5;
    public static final int stepUltimate = 6;
    /**
     * The hero; loadMap sets it from the actor of type 0 and, once set, puts the same object back
     * wherever a later map has a record starting with 0.
     */
    public static GameActor player;
    public static GameActor secondPlayer;
    public static GameActor ally;
    /**
     * The actor the camera centres on; loadMap points it at the hero.
     */
    public static GameActor cameraTarget;
    public static GameActor followerActor;
    public static GameActor lockZone;
    public static GameActor currentMission;
    public static GameActor lastTarget;
    /**
     * Non-null while the hero is held; canCapture allows a new capture only when it is null, and
     * resetPlayerTimers and startStage clear it.
     */
    public static GameActor grabber;
    /**
     * Only the first actorCount slots are live; addActor grows the array and stepWorld packs it
     * after each tick.
     */
    public static GameActor[] actors = new GameActor[0];
    public static int actorCount;
    /**
     * Cache indexed by sprite pack id and filled by loadSprite, so ids run from 0 to 35.
     */
    public static SpriteData[] spriteBank = new SpriteData[36];
    public static int stageIndex;
    public static int currentMapId;
    public static int mapColumns;
    public static int mapRows;
    /**
     * Tile codes row by row, mapColumns to a row; paint draws codes of 11 and above as solid
     * blocks.
     */
    private static byte[] tiles;
    public static int cameraX;
    public static int cameraY;
    /**
     * Horizontal scroll range in pixels; startStage opens it to the full map width.
     */
    public static int scrollMin;
    public static int scrollMax;
    /**
     * Zone camera limits in pixels, where 0 leaves that side free.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * The view as {left, top, right, bottom} in world pixels, rewritten by every updateCamera.
     */
    public static short[] playArea = new short[4];
    public static int targetMap;
    public static int[] visitedMaps = new int[8];
    /**
     * Set once the transition reaches full cover; loadMap clears it again.
     */
    public static boolean transitionCovered;
    /**
     * Counts down from 16 in stepWorld while a transition plays.
     */
    public static int transitionTicks;
    private static int transitionKind;
    public static int respawnX;
    public static int respawnY;
    public static boolean zoneCleared = true;
    public static int zoneMessageTicks;
    public static int pendingTrack;
    public static boolean missionFlagA;
    public static boolean missionFlagB;
    public static boolean missionFlagC;
    public static int missionProgress;
    /**
     * Rows of {type, 0, start state, special} for the wave event.
     */
    public static int[][] spawnTable = {{8, 0, 0, 0}, {20, 0, 0, 0}, {22, 0, 14, 0}, {23, 0, 14, 1}};
    /**
     * Palettes that spawned enemies may take: skinsA for types 20 and 22, skinsB for 21 and 23.
     */
    public static int[] skinsA = {1, 1, 1};
    public static int[] skinsB = {1, 0, 1};
    public static int tutorialStep;
    public static boolean stepDone;
    public static int tutorialTimer;
    public static int tutorialCounter;
    public static int knockCount;
    /**
     * Which of the two heroes is playing, 0 or 1; it indexes the per-hero arrays below.
     */
    public static int heroIndex;
    public static int[] hp = {100, 100};
    public static int[] maxHp = {100, 100};
    /**
     * Gauge from 0 to 250: 60 or more allows the skill and exactly 250 the ultimate.
     */
    public static int[] rage = new int[2];
    public static int[] rageGain = {10, 10};
    public static int[] heroDamage = {10, 12};
    public static int[] score = new int[2];
    public static int[] bonusPoints = new int[2];
    public static int[] bonusLimit = new int[2];
    public static int[] killCount = new int[2];
    public static int[] scoreTarget = {-1, -1};
    public static int[] heroLevel = new int[2];
    public static int equippedItem;
    public static int equippedCharm;
    public static int grabTicks;
    public static int stunTicks;
    public static int noEnergyTicks;
    public static int hitFlashTicks;
    private static int shakeTicks;
    public static boolean effectPlaying;
    public static int effectFrame;
    public static boolean comboActive;
    public static boolean slowMotion;
    public static int comboHits;
    /**
     * Time of the latest hit; stepWorld ends the combo once more than 1000 ms pass without
     * another.
     */
    public static long lastHitTime;
    /**
     * Rows 10 (normal hit) and 11 (heavy or ally hit) are {speedX, speedY, lifetime, size, colour
     * high 16 bits, colour low 16 bits}.
     */
    public static short[][] effectTable = new short[12][];
    /**
     * Hit sparks: {fixed x, fixed y, size, colour, ticks left, speedX, speedY}.
     */
    public static int[][] effectData = new int[8][7];
    /**
     * Up to five rising notes, packed into the first popupCount slots; kind 1 adds " HP", kind 4
     * reads REVIVE, and every kind but 0 is drawn green.
     */
    public static int popupCount;
    public static int[] popupValue = new int[5];
    public static int[] popupTicks = new int[5];
    public static int[] popupKind = new int[5];
    public static boolean bonusMode;
    public static boolean cheatMode;
    public static boolean cutsceneActive;
    public static boolean followerActive;
    public static boolean paused;
    public static int menuIndex;
    public static String currentText;
    public static int frameCounter;
    public static Graphics shadowPaint;
    /**
     * Starts at 1, the main menu; setScreen lists the numbers.
     */
    static int screen = 1;
    /**
     * Texts for screen 21; the front one is drawn and fire removes it.
     */
    private static Vector messages = new Vector();
    /**
     * One id-to-text table per group, filled on first use by textFor.
     */
    private static Hashtable[] texts = new Hashtable[4];
    /**
     * Keys are group * 1000 + id, so text 12 of group 3 is key 3012.
     */
    private static Hashtable shownTexts = new Hashtable();
    /**
     * Held is the live key state; down and up gather edges from the key callbacks between ticks.
     */
    private static int keysHeld;
    private static int keysDown;
    private static int keysUp;
    /**
     * Presses of the current tick, copied from keysDown by takeKeys.
     */
    private static int keysPressed;
    /**
     * The latest set of releases, kept until a new release replaces it; releaseTick dates it.
     */
    private static int keysReleased;
    private static int releaseTick;
    private static Random random = new Random();
    /**
     * The one canvas, set by the constructor so static helpers such as lowDetail can reach it.
     */
    private static GameService canvas;
    private MIDlet midlet;
    private boolean running = true;

    static {
        // Colours are stored as two 16-bit halves; spawnEffect masks the low half with 0xffff
        // before joining them, so 0xff and (short) 0xee00 give 0xffee00 even though the short is
        // negative.
        effectTable[10] = new short[]{0, 0, 6, 12, 0xff, (short) 0xee00};
        effectTable[11] = new short[]{0, 0, 10, 20, 0xff, 0x6600};
    }

    /**
     * Registers itself as the canvas for the static helpers and takes the whole display.
     */
    public GameService(MIDlet owner) {
        midlet = owner;
        canvas = this;
        setFullScreenMode(true);
    }

    /**
     * Fixed-step loop of about 20 ticks a second: a pass that took 20 ms sleeps 30 ms, one that
     * took 50 ms or more goes straight on.
     */
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            // Waits for paint to finish so the next tick does not change the world while it is
            // drawn.
            serviceRepaints();
            int spent = (int) (System.currentTimeMillis() - startTime);
            if (spent < 50) {
                try {
                    Thread.sleep(50 - spent);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * One game tick: input edges, then either the open screen's keys or one step of play.
     */
    void tick() {
        // Edges are taken once here, so every justPressed in this tick sees the same set.
        takeKeys();
        if (screen == 0) {
            stepWorld();
            return;
        }
        // The main menu has 3 lines and the pause menu one per item plus CONTINUE; other screens
        // also get this count but draw no list.
        int lines = screen == 1 ? 3 : GameConfig.SPECIAL_ITEMS.length + 1;
        // Up or key 2 (0x4000 | 0x4) and down or key 8 (0x8000 | 0x100) wrap around: with 3 lines,
        // up from 0 gives (0 + 3 - 1) % 3 = 2.
        if (justPressed(0x4004)) {
            menuIndex = (menuIndex + lines - 1) % lines;
        } else if (justPressed(0x8100)) {
            menuIndex = (menuIndex + 1) % lines;
        }
        // 65568 is 0x10020, fire or key 5.
        if (!justPressed(65568)) {
            return;
        }
        switch (screen) {
            case 1:
                if (menuIndex == 0) {
                    startStage(0);
                } else if (menuIndex == 1) {
                    // Stage 27 is the tutorial that stepWorld and canSwitchHero check for.
                    startStage(27);
                } else {
                    // The loop is stopped before the MIDlet is destroyed, so run does not tick
                    // again.
                    running = false;
                    midlet.notifyDestroyed();
                }
                break;
            case 2:
                if (menuIndex > 0) {
                    int item = GameConfig.SPECIAL_ITEMS[menuIndex - 1];
                    if (item == GameConfig.SPECIAL_ITEMS[5]) {
                        equippedCharm = item;
                    } else {
                        equippedItem = item;
                    }
                }
                setScreen(0);
                break;
            case 21:
                // Play resumes only once the last queued text has been dismissed.
                messages.removeElementAt(0);
                if (messages.isEmpty()) {
                    setScreen(0);
                }
                break;
            default:
                // Game over and stage clear return to the main menu on fire.
                showMenu();
                break;
        }
    }

    /**
     * Steps the actors, then the camera, timers, sparks, popups, combo and tutorial, and finally
     * packs the actor list and counts the frame.
     */
    private static void stepWorld() {
        // Sleeping actors (flag 0x20) wait until a zone or an event wakes them.
        for (int i = 0; i < actorCount; i++) {
            GameActor actor = actors[i];
            if (actor.removed) {
                continue;
            }
            if ((actor.flags & 0x20) == 0) {
                actor.step();
            }
            // A child shot follows its own sleep flag, so it keeps moving while its owner sleeps,
            // but stops with a removed owner.
            if (actor.childShot != null && (actor.childShot.flags & 0x20) == 0) {
                actor.childShot.step();
            }
        }
        // Set after the actors have stepped, so a change made during this tick applies to them
        // from the next tick.
        GameActor.inSlowMotion = slowMotion;
        GameActor.slowDivisor = slowMotion ? 2 : 1;
        // The camera moves after the actors, so it frames where they ended this tick.
        updateCamera();
        // The transition covers the screen halfway through; the waiting exit moves the hero then.
        if (transitionTicks > 0 && --transitionTicks == 8) {
            transitionCovered = true;
        }
        if (zoneMessageTicks > 0) {
            zoneMessageTicks--;
        }
        if (noEnergyTicks > 0) {
            noEnergyTicks--;
        }
        if (stunTicks > 0) {
            stunTicks--;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        // A live spark loses one tick and moves by its speed, in the same fixed-point units as its
        // position.
        for (int i = 0; i < effectData.length; i++) {
            if (effectData[i][4] > 0) {
                effectData[i][4]--;
                effectData[i][0] += effectData[i][5];
                effectData[i][1] += effectData[i][6];
            }
        }
        // An expired popup is dropped by shifting the later ones down, and i steps back so the
        // entry shifted into slot i is checked in this tick too.
        for (int i = 0; i < popupCount; i++) {
            if (--popupTicks[i] <= 0) {
                popupCount--;
                for (int k = i; k < popupCount; k++) {
                    popupValue[k] = popupValue[k + 1];
                    popupTicks[k] = popupTicks[k + 1];
                    popupKind[k] = popupKind[k + 1];
                }
                i--;
            }
        }
        // The hit combo ends a second after the last hit.
        if (comboActive && GameActor.currentTime() - lastHitTime > 1000) {
            comboActive = false;
            comboHits = 0;
        }
        if (stageIndex == 27) {
            // The gauge is kept at what the current step's move needs.
            if (!stepDone && tutorialStep >= stepSkill) {
                rage[heroIndex] = tutorialStep == stepSkill ? 60 : 250;
            }
            // tutorialTimer counts only once the last step is done, so the main menu opens on the
            // 41st tick after that.
            if (tutorialStep == stepUltimate && stepDone && ++tutorialTimer > 40) {
                showMenu();
            }
        }
        // Spawned actors are dropped once removed; level actors stay for getActor.
        int kept = 0;
        for (int i = 0; i < actorCount; i++) {
            // Spawned actors carry uid -1; a removed one is dropped, and the kept actors keep
            // their order.
            if (!actors[i].removed || actors[i].uid != -1) {
                actors[kept++] = actors[i];
            }
        }
        // The freed tail is nulled so the array holds no dropped actors.
        for (int i = kept; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = kept;
        // frameCounter times the screen shake and the double-tap window of wasReleased.
        frameCounter++;
    }

    /**
     * Resets shared state, fills both heroes' hp to maxHp and clears gauge, score and kills, then
     * loads the hero sprite packs and the stage's map and opens play; maxHp, heroLevel and the
     * player object are kept.
     */
    private static void startStage(int stage) {
        GameActor.resetStatics();
        GameActor.pendingCount = 0;
        GameActor.eventTriggered = false;
        stageIndex = stage;
        currentMapId = stage;
        heroIndex = 0;
        for (int i = 0; i < 2; i++) {
            hp[i] = maxHp[i];
            rage[i] = 0;
            score[i] = 0;
            bonusPoints[i] = 0;
            killCount[i] = 0;
        }
        lockZone = null;
        grabber = null;
        zoneCleared = true;
        boundLeft = boundRight = boundTop = boundBottom = 0;
        tutorialStep = 0;
        stepDone = true;
        tutorialTimer = 0;
        knockCount = 0;
        popupCount = 0;
        comboActive = false;
        comboHits = 0;
        slowMotion = false;
        effectPlaying = false;
        transitionTicks = 0;
        clearMission();
        messages.removeAllElements();
        shownTexts.clear();
        loadSprite(0);
        loadSprite(1);
        loadSprite(24);
        loadMap(stage);
        // The scroll range starts as the whole map, 20 px per column.
        scrollMin = 0;
        scrollMax = mapColumns * 20;
        // Placing the camera here lets the first frame draw at the hero rather than at the last
        // stage's view.
        updateCamera();
        setScreen(0);
    }

    /**
     * Builds map id's tiles and actors from "/stage{id}.txt": the column and row counts, the tile
     * codes row by row, then actor records of 16 numbers. An existing hero is kept where it
     * stands.
     */
    public static void loadMap(int id) {
        // Any byte that is not a digit or '-' only separates numbers, so layout and spacing in the
        // file are free.
        int[] data = readNumbers("/stage" + id + ".txt");
        mapColumns = data[0];
        mapRows = data[1];
        tiles = new byte[mapColumns * mapRows];
        int pos = 2;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (byte) data[pos++];
        }
        // Room for every record plus 16 spare slots for spawns; 100 numbers after the tiles give 6
        // records and 22 slots.
        actors = new GameActor[(data.length - pos) / 16 + 16];
        actorCount = 0;
        short[] record = new short[16];
        // Only whole 16-number records are read; leftover numbers at the end are ignored.
        for (; pos + 16 <= data.length; pos += 16) {
            for (int k = 0; k < 16; k++) {
                record[k] = (short) data[pos + k];
            }
            // The hero object keeps its position, so moving between maps does not move it to the
            // record's place.
            if (record[0] == 0 && player != null) {
                addActor(player);
                continue;
            }
            GameActor actor = new GameActor(record);
            if (actor.type == 0) {
                player = actor;
            }
            addActor(actor);
        }
        // The camera follows the hero again, and clearing the cover flag lets the next transition
        // signal afresh.
        cameraTarget = player;
        transitionCovered = false;
    }

    /**
     * Every whole number in a text resource, in order; a '#' starts a comment up to the end of
     * its line.
     */
    private static int[] readNumbers(String name) {
        byte[] data = readResource(name);
        // A number takes at least one byte, and the loop step consumes the byte after it, so
        // length / 2 + 1 entries are enough.
        int[] numbers = new int[data.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '#') {
                while (i < data.length && data[i] != '\n') {
                    i++;
                }
            } else if (data[i] == '-' || data[i] >= '0' && data[i] <= '9') {
                // A '-' with no digits after it reads as 0.
                boolean negative = data[i] == '-';
                if (negative) {
                    i++;
                }
                int value = 0;
                while (i < data.length && data[i] >= '0' && data[i] <= '9') {
                    value = value * 10 + data[i++] - '0';
                }
                numbers[count++] = negative ? -value : value;
            }
        }
        // Trimmed to the numbers actually found.
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    /**
     * The whole resource as bytes, read in 512-byte chunks; any failure, a missing resource
     * included, returns null.
     */
    private static byte[] readResource(String name) {
        try {
            InputStream in = GameService.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The pack "/sprite{id}.bin", loaded on first use with an image set per palette.
     */
    public static SpriteData loadSprite(int id) {
        // A pack is read and all its palettes built only on first request; later calls return the
        // cached object.
        if (spriteBank[id] == null) {
            SpriteData sprite = new SpriteData();
            sprite.load(readResource("/sprite" + id + ".bin"), 0);
            for (int p = 0; p < sprite.paletteCount; p++) {
                sprite.buildImages(p, 0, -1, -1);
            }
            spriteBank[id] = sprite;
        }
        return spriteBank[id];
    }

    /**
     * Cells outside the map read as 0, so callers and paint can ask past the edges without checks.
     */
    public static int tileAt(int column, int row) {
        if (column < 0 || row < 0 || column >= mapColumns || row >= mapRows) {
            return 0;
        }
        return tiles[row * mapColumns + column];
    }

    /**
     * Grows to twice the count plus 8, so the empty starting array becomes 8 slots, then 24, then
     * 56.
     */
    public static void addActor(GameActor actor) {
        if (actorCount == actors.length) {
            GameActor[] grown = new GameActor[actorCount * 2 + 8];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        actors[actorCount++] = actor;
    }

    /**
     * The actor goes on running the rest of this tick; the loop skips it from then on.
     */
    public static void despawn(GameActor actor) {
        actor.removed = true;
    }

    /**
     * Finds removed actors too, so links to a despawned actor still resolve.
     */
    public static GameActor getActor(int uid) {
        // -1 is the empty link; spawned actors also carry -1, so they are never found by uid.
        if (uid == -1) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].uid == uid) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Only these enemy types can be targeted, and only while not defeated.
     */
    public static boolean isTargetable(GameActor actor) {
        switch (actor.type) {
            case 8:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 33:
                return !actor.defeated;
            default:
                return false;
        }
    }

    /**
     * Scenery types draw with the stage's palette.
     */
    public static boolean isScenery(int actorType) {
        switch (actorType) {
            case 4:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    public static void registerMission(GameActor mission) {
        currentMission = mission;
    }

    public static void clearMission() {
        currentMission = null;
        missionProgress = 0;
        missionFlagA = false;
        missionFlagB = false;
        missionFlagC = false;
    }

    /**
     * currentMission becomes null when uid is -1 or no actor has it.
     */
    public static void linkMission(int uid) {
        currentMission = getActor(uid);
    }

    public static void setLockZone(GameActor zone) {
        lockZone = zone;
    }

    public static void clearLock() {
        lockZone = null;
    }

    /**
     * The camera follows cameraTarget inside the scroll range, then inside the zone limits (0 is
     * none), then inside the map.
     */
    public static void updateCamera() {
        // 120 and 160 are half the view, so the target sits at the centre before the clamps; a
        // target at x 1000 with scrollMax 800 gives 880, clamped to 800 - 240 = 560.
        cameraX = cameraTarget.posX - 120;
        cameraY = cameraTarget.posY - 160;
        if (cameraX > scrollMax - 240) {
            cameraX = scrollMax - 240;
        }
        if (cameraX < scrollMin) {
            cameraX = scrollMin;
        }
        // The zone limits come after the scroll range, so a zone wins where they disagree.
        if (boundRight != 0 && cameraX > boundRight - 240) {
            cameraX = boundRight - 240;
        }
        if (boundLeft != 0 && cameraX < boundLeft) {
            cameraX = boundLeft;
        }
        if (boundBottom != 0 && cameraY > boundBottom - 320) {
            cameraY = boundBottom - 320;
        }
        if (boundTop != 0 && cameraY < boundTop) {
            cameraY = boundTop;
        }
        // Bottom is clamped before top, so a map shorter than the view keeps the camera at y 0.
        if (cameraY > mapRows * 20 - 320) {
            cameraY = mapRows * 20 - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // playArea is refreshed on every call, so it always matches the camera.
        playArea[0] = (short) cameraX;
        playArea[1] = (short) cameraY;
        playArea[2] = (short) (cameraX + 240);
        playArea[3] = (short) (cameraY + 320);
    }

    /**
     * The nearest exit on the given side of the hero.
     */
    public static GameActor findNeighbor(boolean left) {
        // Exits are type 6 in state 28; one exactly at the hero's x counts as on the right, since
        // its x is not less.
        GameActor nearest = null;
        for (int i = 0; i < actorCount; i++) {
            GameActor actor = actors[i];
            if (actor.type != 6 || actor.state != 28 || actor.removed || (actor.posX < player.posX) != left) {
                continue;
            }
            // Nearest by horizontal distance only; on a tie the first in the list stays.
            if (nearest == null || Math.abs(actor.posX - player.posX) < Math.abs(nearest.posX - player.posX)) {
                nearest = actor;
            }
        }
        return nearest;
    }

    /**
     * Starts the transition of an exit: kind 0 wipes sideways, 1 up and down, 2 blanks the screen.
     */
    public static void startTransition(int kind) {
        // stepWorld counts the 16 ticks down and marks the cover at 8.
        transitionKind = kind;
        transitionTicks = 16;
    }

    /**
     * The hero's room starts again.
     */
    public static void resetRoom() {
        // Rebuilds the current map, so its actors return to their loaded state while the hero is
        // put back where it stands.
        loadMap(currentMapId);
    }

    /**
     * The game screen: 0 play, 1 main menu, 2 pause menu, 12 game over, 15 stage clear and 21 the
     * queued texts, or currentText when none is queued. Play is held on every screen but 0.
     */
    public static void setScreen(int next) {
        // With an empty queue and no currentText, a request for screen 21 gives play instead of an
        // empty text box.
        if (next == 21 && messages.isEmpty() && currentText != null) {
            messages.addElement(currentText);
        }
        if (next == 21 && messages.isEmpty()) {
            next = 0;
        }
        screen = next;
        // Any screen but play pauses, which covers the menus, results and texts.
        paused = next != 0;
    }

    public static void showMenu() {
        // Each menu opens on its first line.
        menuIndex = 0;
        setScreen(1);
    }

    public static void openMenu() {
        menuIndex = 0;
        setScreen(2);
    }

    /**
     * Without hold the text only waits in the queue until screen 21 opens.
     */
    public static void showMessage(String text, boolean hold) {
        messages.addElement(text);
        if (hold) {
            setScreen(21);
        }
    }

    /**
     * The text of that id in "/text{group}.txt", whose lines are an id, a space and the text.
     */
    public static String textFor(int group, int id) {
        // The group's file is parsed once; a line "12 Hello" maps 12 to "Hello", trim drops
        // carriage returns, and lines without a space after the id are skipped.
        if (texts[group] == null) {
            texts[group] = new Hashtable();
            String data = new String(readResource("/text" + group + ".txt"));
            int start = 0;
            while (start < data.length()) {
                int end = data.indexOf('\n', start);
                if (end < 0) {
                    end = data.length();
                }
                String line = data.substring(start, end).trim();
                int space = line.indexOf(' ');
                if (space > 0) {
                    texts[group].put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
                }
                start = end + 1;
            }
        }
        // null when the id is not in the file.
        return (String) texts[group].get(new Integer(id));
    }

    /**
     * Queues texts idA..idB of the group if all exist and, with once 1, none has been shown.
     */
    public static boolean checkStageEvent(int group, int once, int idA, int idB) {
        // Every id is checked before any is queued, so a range is shown whole or not at all.
        for (int id = idA; id <= idB; id++) {
            if (textFor(group, id) == null || once == 1 && shownTexts.containsKey(new Integer(group * 1000 + id))) {
                return false;
            }
        }
        for (int id = idA; id <= idB; id++) {
            messages.addElement(textFor(group, id));
            // Texts are marked as shown even with once 0, so a later call with once 1 skips them.
            shownTexts.put(new Integer(group * 1000 + id), "");
        }
        return true;
    }

    /**
     * A free spark slot gets the effect; -1 when all are busy.
     */
    public static int spawnEffect(int fx, int fy, int kind, GameActor owner, int angle, int lifetime, int size, int colourHigh,
            int colourLow, int speedX, int speedY) {
        // A slot with no ticks left is free; slots are tried from 0, so the lowest free one is
        // used.
        for (int slot = 0; slot < effectData.length; slot++) {
            int[] effect = effectData[slot];
            if (effect[4] == 0) {
                effect[0] = fx;
                effect[1] = fy;
                effect[2] = size;
                effect[3] = colourHigh << 16 | colourLow & 0xffff;
                effect[4] = lifetime;
                effect[5] = speedX;
                effect[6] = speedY;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Moves a spark to a new fixed-point position; its speed still applies in the next stepWorld.
     */
    public static void updateEffect(int slot, int fx, int fy) {
        effectData[slot][0] = fx;
        effectData[slot][1] = fy;
    }

    /**
     * Shakes the screen for that many ticks.
     */
    public static void shakeScreen(int ticks) {
        // Replaces any shake still running instead of adding to it.
        shakeTicks = ticks;
    }

    /**
     * A value from min up to max - 1.
     */
    public static int randomInt(int min, int max) {
        // max must be above min, since Random.nextInt rejects a bound of 0 or less.
        return min + random.nextInt(max - min);
    }

    public static void playSound(int id) {
        try {
            // Note 69 + id for 60 ms at volume 50; a device without tone support just stays
            // silent.
            Manager.playTone(69 + id, 60, 50);
        } catch (Exception e) {}
    }

    public static boolean lowDetail() {
        // True on a display smaller than the 240 x 320 the game is laid out for.
        return canvas.getWidth() < 240 || canvas.getHeight() < 320;
    }

    public static boolean canUseSkill() {
        return rage[heroIndex] >= 60;
    }

    public static boolean canUseUltimate() {
        return rage[heroIndex] == 250;
    }

    public static boolean canUseItem() {
        return equippedItem != 0;
    }

    /**
     * The item is used up and the active hero healed to full; effectFrame restarts the use effect.
     */
    public static void useItem() {
        equippedItem = 0;
        hp[heroIndex] = maxHp[heroIndex];
        effectPlaying = true;
        effectFrame = 0;
    }

    public static boolean canSwitchHero() {
        // The other hero is 1 - heroIndex and must still have hp; switching is off in the
        // tutorial.
        return stageIndex != 27 && hp[1 - heroIndex] > 0;
    }

    public static boolean canCapture(GameActor enemy) {
        return grabber == null;
    }

    /**
     * The charm revive: the hit combo ends, hp is full again and the charm is used up.
     */
    public static void useCharm() {
        comboActive = false;
        comboHits = 0;
        hp[heroIndex] = maxHp[heroIndex];
        equippedCharm = 0;
    }

    /**
     * Frees the hero from any hold and restarts its timers.
     */
    public static void resetPlayerTimers() {
        grabber = null;
        grabTicks = 0;
        player.resetTimer();
    }

    /**
     * Synchronized with takeKeys so no key event lands between reading and clearing the edge sets;
     * a press and release inside one tick still counts as a press.
     */
    private static synchronized void setKey(int bits, boolean down) {
        if (down) {
            keysHeld |= bits;
            keysDown |= bits;
        } else {
            keysHeld &= ~bits;
            keysUp |= bits;
        }
    }

    /**
     * Takes this tick's edges; a release is remembered with its tick for the double tap.
     */
    private static synchronized void takeKeys() {
        // keysReleased is replaced only when new releases came in, and its age is kept in
        // releaseTick; a release taken at frame 100 counts until frame 105.
        keysPressed = keysDown;
        keysDown = 0;
        if (keysUp != 0) {
            keysReleased = keysUp;
            releaseTick = frameCounter;
            keysUp = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean justPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * Released within the last 5 ticks.
     */
    public static boolean wasReleased(int mask) {
        return (keysReleased & mask) != 0 && frameCounter - releaseTick <= 5;
    }

    /**
     * KEY_NUMn is bit n, '*' 0x400 and '#' 0x800; the game actions left, right, up, down and fire
     * are 0x1000 to 0x10000.
     */
    private int keyBits(int keyCode) {
        // KEY_NUM5 gives 1 << 5 = 0x20, and on a device that also maps it to FIRE the result is
        // 0x10020, the 65568 used for confirm.
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1 << keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            bits = 0x400;
        } else if (keyCode == KEY_POUND) {
            bits = 0x800;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return bits | 0x1000;
            case RIGHT:
                return bits | 0x2000;
            case UP:
                return bits | 0x4000;
            case DOWN:
                return bits | 0x8000;
            case FIRE:
                return bits | 0x10000;
            default:
                return bits;
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyBits(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyBits(keyCode), false);
    }

    /**
     * The main menu draws on plain black; other screens draw the world under the HUD and their
     * overlay.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen == 1) {
            drawMenu(g, new String[]{"START", "TUTORIAL", "EXIT"});
            return;
        }
        GameActor.graphics = g;
        shadowPaint = g;
        // While shaking, the world is offset by -2 or +2 px on alternate frames.
        int shake = shakeTicks > 0 ? (frameCounter & 1) * 4 - 2 : 0;
        g.translate(shake, 0);
        g.setColor(0x707080);
        // The ranges include the tiles cut by the view edges, and tiles past the map read as 0 and
        // are not drawn.
        for (int row = cameraY / 20; row <= (cameraY + 320) / 20; row++) {
            for (int column = cameraX / 20; column <= (cameraX + 240) / 20; column++) {
                if (tileAt(column, row) >= 11) {
                    g.fillRect(column * 20 - cameraX, row * 20 - cameraY, 20, 20);
                }
            }
        }
        // Actors draw in list order, so later ones cover earlier ones.
        for (int i = 0; i < actorCount; i++) {
            GameActor actor = actors[i];
            if (!actor.removed) {
                actor.updateAndDraw();
                if (actor.childShot != null) {
                    actor.childShot.updateAndDraw();
                }
            }
        }
        for (int i = 0; i < effectData.length; i++) {
            int[] effect = effectData[i];
            if (effect[4] > 0) {
                g.setColor(effect[3]);
                // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels; a spark is
                // centred on its point, drawn 40 px higher.
                g.fillArc((effect[0] >> 8) - cameraX - effect[2] / 2, (effect[1] >> 8) - cameraY - 40 - effect[2] / 2, effect[2],
                        effect[2], 0, 360);
            }
        }
        // The shake is undone before the HUD, which stays still.
        g.translate(-shake, 0);
        drawHud(g);
        if (transitionTicks > 0) {
            // Covers the screen up to tick 8 of 16, then opens again.
            int cover = transitionTicks > 8 ? 16 - transitionTicks : transitionTicks;
            g.setColor(0);
            if (transitionKind == 0) {
                // At 12 ticks left the cover is 4, so a sideways wipe is 240 * 4 / 8 = 120 px
                // wide.
                g.fillRect(0, 0, 240 * cover / 8, 320);
            } else if (transitionKind == 1) {
                g.fillRect(0, 0, 240, 320 * cover / 8);
            } else {
                g.fillRect(0, 0, 240, 320);
            }
        }
        g.setColor(0xffffff);
        switch (screen) {
            case 2:
                String[] lines = new String[GameConfig.SPECIAL_ITEMS.length + 1];
                lines[0] = "CONTINUE";
                for (int i = 1; i < lines.length; i++) {
                    lines[i] = "ITEM " + GameConfig.SPECIAL_ITEMS[i - 1];
                }
                drawMenu(g, lines);
                break;
            case 12:
                g.drawString("GAME OVER", 120, 150, Graphics.TOP | Graphics.HCENTER);
                break;
            case 15:
                g.drawString("STAGE CLEAR", 120, 150, Graphics.TOP | Graphics.HCENTER);
                break;
            case 21:
                g.setColor(0x202040);
                g.fillRect(4, 250, 232, 66);
                g.setColor(0xffffff);
                // Only the front text is shown; fire in tick moves to the next one.
                drawText(g, (String) messages.elementAt(0), 8, 254, 224);
                break;
            default:
                break;
        }
    }

    private void drawMenu(Graphics g, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            // The line at menuIndex is drawn in yellow.
            g.setColor(i == menuIndex ? 0xffcc00 : 0xffffff);
            g.drawString(lines[i], 120, 100 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The text broken at spaces into lines of at most that width, drawn one under another.
     */
    private void drawText(Graphics g, String text, int x, int y, int width) {
        // Each line starts as the rest of the text and ends at an earlier space until it fits; a
        // word with no space before it inside the line is drawn whole even when too wide, and
        // start = end + 1 steps past the space.
        Font font = g.getFont();
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            while (font.substringWidth(text, start, end - start) > width && text.lastIndexOf(' ', end - 1) > start) {
                end = text.lastIndexOf(' ', end - 1);
            }
            g.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = end + 1;
        }
    }

    /**
     * The hp and rage bars, score, the hit counter, popups and the zone and energy notes.
     */
    private void drawHud(Graphics g) {
        // Both bars are 100 px: hp 50 of 100 fills 50 px and a gauge of 60 of 250 fills 24 px.
        g.setColor(0x600000);
        g.fillRect(4, 4, 100, 6);
        g.setColor(0xe02020);
        g.fillRect(4, 4, 100 * hp[heroIndex] / maxHp[heroIndex], 6);
        g.setColor(0x606000);
        g.fillRect(4, 12, 100, 4);
        g.setColor(0xffee00);
        g.fillRect(4, 12, 100 * rage[heroIndex] / 250, 4);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(score[heroIndex]), 236, 2, Graphics.TOP | Graphics.RIGHT);
        if (comboActive) {
            g.drawString(comboHits + " HITS", 236, 20, Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < popupCount; i++) {
            String text = popupKind[i] == 4 ? "REVIVE" : "+" + popupValue[i] + (popupKind[i] == 1 ? " HP" : "");
            g.setColor(popupKind[i] == 0 ? 0xffffff : 0x40ff40);
            // Popups stack 14 px apart above the hero and rise 1 px for every 4 ticks below 80.
            g.drawString(text, player.posX - cameraX, player.posY - cameraY - 80 - i * 14 - (80 - popupTicks[i]) / 4,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        if (zoneMessageTicks > 0) {
            g.drawString("CLEAR", 120, 140, Graphics.TOP | Graphics.HCENTER);
        }
        if (noEnergyTicks > 0) {
            g.drawString("NO ENERGY", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
