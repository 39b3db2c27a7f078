/*
 * Runs each in-game object and, through a separate constructor, a timed splash screen. For game
 * objects, step() adds velocity to a 24.8 fixed-point position, copies it back to posX/posY, and
 * dispatches on type to a per-type update such as player input, enemy AI, zones, switches, traps,
 * pickups or doors. updateAndDraw() draws the actor and advances its animation under a per-actor
 * hit-pause counter. Actors share state through GameService statics and class statics: spawnChild
 * fills lastSpawned, which callers read at once, and zones and waves count down pendingCount. The
 * splash path decrypts a bundled resource with RC4 keyed by a SHA-1 digest, shows it for a fixed
 * time, then hands control to the MIDlet.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameActor extends CanvasPlus implements GameConfig, Runnable {
    /**
     * Position in 24.8 fixed point (pixels << 8). step() pulls in any direct change to posX first,
     * so the whole-pixel part follows posX while the 1/256 fraction is kept.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Bit 1 mirrors the sprite and is rewritten from facingLeft at the end of step(). 0x10 limits
     * drawing to when isInView() passes, 0x40 stops advanceFrame(), 0x80 skips drawing, and 0x20
     * is set and cleared by events and spawns.
     */
    public int flags;
    /**
     * 0 means the actor fires when the player's box touches it; 1 means it waits until
     * triggerLinked() sets activated.
     */
    public int triggerMode;
    /**
     * Queued combo state, or -1 when none is queued. checkComboInput() only fills it while it is
     * -1, so at most one continuation is buffered per attack.
     */
    public int nextState;
    /**
     * Index of the animation sequence in the sprite. It starts at -1, so the first setState() call
     * always counts as a change.
     */
    public int state;
    public int frameIndex;
    /**
     * Ticks spent in the current frame. A negative value switches draw() and getBounds() from
     * animated frames to tile or cell drawing.
     */
    public int subFrame;
    /**
     * Counts every animation tick since the last setState(). It does not wrap when a frame ends.
     */
    public int frameTime;
    public int frameCount;
    /**
     * World-space boxes as {left, top, right, bottom}. bounds is the body, boundsB is the sprite's
     * part 1 (the attack box read by tryHit and the attack states), and boundsC is part -1, which
     * isInView() tests against the play area.
     */
    public short[] bounds;
    public short[] boundsB;
    public short[] boundsC;
    /**
     * Set by setState() so that step() and applyEffect() know to rebuild the boxes for the new
     * frame. getBounds() clears it.
     */
    public boolean dirtyFlag;
    public SpriteData sprite;
    /**
     * The one attached helper actor, such as a hit indicator or a marker. spawnChildShot()
     * replaces it, so an actor holds at most one.
     */
    public GameActor childShot;
    public GameActor sibling;
    /**
     * Link followed by release(), which walks the chain and drops each child's boxes and helper.
     */
    public GameActor nextChild;
    /**
     * Velocities and accelerations are in 1/256 pixel per tick, so 2560 moves 10 pixels per tick.
     * step() adds accel into vel after the move and then clears accel, so accel acts for one tick
     * only.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int reserved;
    public boolean removed;
    /**
     * Set by isInView() to how far the actor is from the view centre, counted in 120-pixel columns
     * plus 160-pixel rows.
     */
    public int distance;
    /**
     * Largest distance at which isInView() still runs the box test. It is 1 by default and 2 for
     * some wide or spawned actors.
     */
    public int scale;
    public boolean facingLeft;
    /**
     * Latches for vertical input. chooseMove() only starts a vertical walk when the same direction
     * was already latched on an earlier call, so the first press just sets the latch.
     */
    public boolean upHeld;
    public boolean downHeld;
    public int uid;
    public int type;
    public int extraParam;
    public int lifeTime;
    /**
     * For the player: 0 or 1 while stunned, 2 or more otherwise. Events 31 and 32 OR in bits 8 and
     * 4, and updateZone() reads bit 0x20 to switch its target to the second player.
     */
    public int hitState;
    /**
     * Countdown for AI decisions and for the blink before despawn. Each update method sets it on
     * entry to a state and counts it down.
     */
    public int timer;
    private int zoneIndex;
    /**
     * Meaning depends on type: zone kind for type 2, message or shake strength for type 6, map id
     * for doors, and counts for type 7 spawners.
     */
    public int targetState;
    public int targetIdA;
    public int targetIdB;
    public int targetIdC;
    public int targetIdD;
    public int targetIdE;
    public int targetIdF;
    /**
     * For enemies, the palette index that updateAndDraw() copies into the sprite before drawing.
     * Wave spawns reroll it until the skin table marks it as usable.
     */
    public int animIndex;
    /**
     * Base reward for defeating the actor. Event 43 adds it to score and bonus points, doubled
     * with the bonus item, and shows power * 12 in the popup.
     */
    public int power;
    public int maxHp;
    public int hp;
    public int damage;
    /**
     * Percent chance that tryDrop() spawns a pickup.
     */
    public int dropChance;
    public int rangeLimit;
    public boolean defeated;
    /**
     * How many times the actor has escaped capture. Capture is only offered while this is below 3.
     */
    public int kills;
    /**
     * Read from data[7] == 0. It gates the capture path in tryHit() and tryAllyHit().
     */
    public boolean canBeKilled;
    /**
     * Movement filter for door events: 0 accepts any entry, 1 rightward, 2 leftward, 3 upward and
     * 4 downward, where the player must move purely along that axis.
     */
    public int entryDirection;
    public int spawnCount;
    /**
     * When set, tryHurtHero() never applies damage. Together with debugMoveKeys it also turns
     * player input into 20-pixel jumps.
     */
    public static boolean debugMode;
    /**
     * Global fight phase read across the file. 2 stops the hero losing hp, 3 freezes idle enemies,
     * and 4 stops enemies taking hero damage.
     */
    public static int phase;
    public static boolean inSlowMotion;
    /**
     * Slow-motion factor. step() divides velocity and acceleration by it, and updateAndDraw() only
     * advances animation on frames where frameCounter is a multiple of it.
     */
    public static int slowDivisor;
    /**
     * Output slot of spawnChild() and spawnChildAt(). It is overwritten by the next spawn, so
     * callers must read it right after the call.
     */
    public static GameActor lastSpawned;
    /**
     * Actor that fired this projectile. updateProjectile() only despawns an off-screen shot while
     * this owner is in view, and idleMove() keeps a non-null owner from leaving the idle variant.
     */
    public GameActor shotOwner;
    public static GameActor pendingActor;
    /**
     * Number of combo links taken since chooseMove() last reset it.
     */
    public static int combo;
    /**
     * Tile probes shared by every actor. computeGroundOffset() and moveAndClamp() write them, and
     * walkMove(), chooseMove() and shouldTurn() read them in the same tick, so that order must be
     * kept.
     */
    private static int tileHead;
    private static int tileBelowHead;
    private static int tileAboveFoot;
    private static int tileFoot;
    private static int wallLeft;
    private static int wallRight;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean allowWallPush;
    private static boolean snapToGround;
    /**
     * False while the player sits in a hit pause. tryHit() and tryAllyHit() need it true, which
     * keeps the same swing from landing again during the freeze.
     */
    public static boolean canMove;
    /**
     * Sprite id for each actor type, indexed by type. -1 means the type has no sprite.
     */
    public static final int[] TYPE_SPRITES;
    public static Graphics graphics;
    /**
     * Hit-pause counter. Above 0 it freezes animation and counts down; on reaching 0 it drops to
     * -1, where setTimer() no longer changes it until resetTimer() sets it back to 0.
     */
    private int waitTicks;
    /**
     * Vertical spread of the two extra palette copies that type 11 draws in state 5. It grows at
     * frame 1 and shrinks at frame 17.
     */
    public int bobOffset;
    boolean isChild;
    /**
     * Ticks of hero invulnerability after a hit. tryHurtHero() sets it to 3 and the player's
     * update counts it down.
     */
    public static int hurtCooldown;
    private static int fallTicks;
    private static int walkTicks;
    /**
     * True only on ticks where chooseMove() ran. That is when updateMovementState() lets the
     * action keys start a new move.
     */
    private static boolean hasInput;
    public static boolean debugMoveKeys;
    /**
     * Enemies still counted for the current lock zone or wave. registerNearby() and
     * spawnWaveEnemy() raise it, and defeat rewards lower it.
     */
    public static int pendingCount;
    /**
     * One-shot latch shared by all event actors. Once any event of state 3 or 21 fires, the others
     * of those kinds stop firing.
     */
    public static boolean eventTriggered;
    /**
     * Set while a door waits for the screen transition to cover the view. The move to the stored
     * spawn mark happens only after that.
     */
    public boolean teleporting;
    public int spawnXMark;
    public int spawnYMark;
    private boolean activated;
    /**
     * Index of the hit effect that follows this actor, or -1. It is freed when the effect's column
     * 4 reaches 0.
     */
    public int effectSlot;
    private int moveChoice;
    /**
     * Result of the last range check. For evaluateRange() it is 0 far, 1 middle and 2 near;
     * evaluateDistance() uses 1 for near and 2 for middle.
     */
    private int threatLevel;
    /**
     * Set for moves that close vertical distance. While moving, it snaps posY to the player's row
     * once the actor passes it.
     */
    public boolean chasing;
    boolean dashing;
    /**
     * Last four snapshots of {posX, posY, state, frameIndex}, newest first. drawTrailGhost() draws
     * them as after-images.
     */
    public int[][] trailHistory;
    /**
     * Alpha levels for trail ghosts. drawTrailGhost() draws every ghost with the first entry.
     */
    public static final int[] GHOST_ALPHAS;
    /**
     * Ring of eight player positions. The follower is drawn at the oldest one, seven updates
     * behind.
     */
    public static int[][] followerTrail;
    /**
     * Twenty strings built from the first 80 decrypted bytes. paint() transforms one per call, and
     * isTampered() hashes entry 15.
     */
    private static String[] codes;
    /**
     * Raw bundled bytes read at class load. initSplash() replaces them with the decrypted copy and
     * then drops the reference.
     */
    private static byte[] resourceData;
    private int decodeIndex = 0;
    /**
     * Splash frame period in ms. With runDuration of 2048 the splash lasts 32 frames while it is
     * shown.
     */
    private int frameMs;
    private long runDuration;
    private static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Header byte that decryptResource() requires as the first byte of the data.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation plus its two indexes. rc4Crypt() keeps them between calls, so one keyed
     * stream can be read in pieces.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Number of finished splash runs. currentTime() returns 0 until it is at least 1.
     */
    private static int finishedCount;
    private static int guardIntAlpha = -2105965903;
    private static long guardLongAlpha = -1174916845;
    private static int guardIntBeta = 466737406;
    private static long guardLongBeta = -1634563036;
    private static int guardIntGamma = 2041162680;
    private static long guardLongGamma = -136150828;
    private static int guardIntDelta = -1867857405;
    private static long guardLongDelta = -380046988;
    private static int guardIntEpsilon = 91076407;
    private static long guardLongEpsilon = 3172688;
    private static int guardIntZeta = 1181748058;
    private static long guardLongZeta = 163930757;
    private static int guardIntEta = 3172254;
    private static long guardLongEta = -1867857405;
    private static int guardIntTheta = -380046988;
    /**
     * isTampered() compares this value with the hash of codes[15] minus elapsed.
     */
    private static long expectedCodeHash = 91076407;
    private static int guardIntIota = 1249314696;
    private static long guardLongIota = 285017570;
    private static int guardIntKappa = 19526;
    private static long guardLongKappa = 183730398;

    static {
        // Exactly 20 entries, matching the 80 header bytes that initSplash() parses at 4 bytes
        // each.
        codes = new String[20];
        resourceData = new byte[3213];
        finishedCount = 0;
        TYPE_SPRITES = new int[]{0, 10, -1, -1, 2, 4, -1, -1, 27, -1, -1, 28, 29, -1, 3, -1, -1, -1, 9, -1, 17, 15, 17, 15, 19,
                20, 21, 22, 26, 1, 33, 34, 35, 27, 6};
        debugMoveKeys = false;
        GHOST_ALPHAS = new int[]{170, 136, 102, 51};
        // The resource is read in a single read() call into the fixed-size buffer. Any exception,
        // such as a missing resource, is ignored and leaves the buffer as it was.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(resourceData);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    /**
     * Drops this actor's boxes and helper, then recurses down the nextChild chain before cutting
     * the link.
     */
    final void release() {
        bounds = null;
        boundsB = null;
        boundsC = null;
        childShot = null;
        if (nextChild != null) {
            nextChild.release();
        }
        nextChild = null;
    }

    /**
     * Changing to a new state restarts the animation; asking for the current state does nothing,
     * so AI code can call setState(0) every tick without freezing on frame 0. For some enemy
     * types, leaving the states that carry the body sideways (for example state 9 or 5 for types
     * 8, 20 and 21) first adds the current frame's offset to posX, so the actor stays where the
     * animation left it.
     */
    final void setState(int newState) {
        if (newState != this.state) {
            if (type != 21 && type != 20 && type != 8) {
                if (type != 23 && type != 33) {
                    if (type == 12) {
                        if (this.state == 11 || this.state == 7) {
                            posX += getFrameOffset();
                        }
                    } else if (type == 11) {
                        if (this.state == 11 || this.state == 7) {
                            posX += getFrameOffset();
                        }
                    } else if (type == 22 && (this.state == 23 || this.state == 19)) {
                        posX += getFrameOffset();
                    }
                } else if (this.state == 25 || this.state == 21) {
                    posX += getFrameOffset();
                }
            } else if (this.state == 9 || this.state == 5) {
                posX += getFrameOffset();
            }
            // Reset after the offset is applied, because getFrameOffset() reads the old state and
            // frameIndex.
            this.state = newState;
            frameIndex = 0;
            subFrame = 0;
            frameTime = 0;
            // Clears the animation stop bit so the new sequence plays.
            flags &= ~0x40;
            if (sprite != null) {
                // Cached so callers need not ask the sprite. It is skipped for actors without a
                // sprite.
                frameCount = sprite.getFrameCount(this.state);
            }
            dirtyFlag = true;
        }
    }

    /**
     * Reads the horizontal offset of the current frame. Wide sprite formats (FIELD_BIG_FRAMES) use
     * 7-byte frame records with a 16-bit little-endian offset; others use 5-byte records with a
     * signed byte.
     */
    public final int getFrameOffset() {
        // Record index is (sequence start + frame) * record size. For example, start 10 and frame
        // 2 with 5-byte records gives byte 60, and the offset is read from byte 62.
        int index;
        if ((sprite.flags & SpriteData.FIELD_BIG_FRAMES) != 0) {
            index = (sprite.sequenceStart[state] + frameIndex) * 7;
        } else {
            index = (sprite.sequenceStart[state] + frameIndex) * 5;
        }
        int offset;
        if ((sprite.flags & SpriteData.FIELD_BIG_FRAMES) != 0) {
            if ((flags & 1) != 0) {
                // Low byte unsigned plus high byte signed. Bytes 0x10 and 0xFF give 16 - 256 =
                // -240, and mirroring negates that.
                offset = -((sprite.frameData[index + 2] & 0xff) + (sprite.frameData[index + 3] << 8));
            } else {
                offset = (sprite.frameData[index + 2] & 0xff) + (sprite.frameData[index + 3] << 8);
            }
        } else if ((flags & 1) != 0) {
            offset = -sprite.frameData[index + 2];
        } else {
            offset = sprite.frameData[index + 2];
        }
        return offset;
    }

    /**
     * True on the last tick of the last frame. A frame with duration 0 counts as done as soon as
     * it is reached. With 4 frames of duration 3, it turns true at frameIndex 3, subFrame 2.
     */
    final boolean isAnimationDone() {
        if (frameIndex != sprite.getFrameCount(state) - 1) {
            return false;
        }
        int duration;
        if ((duration = sprite.getFrameDuration(state, frameIndex)) != 0 && subFrame != duration - 1) {
            return false;
        }
        return true;
    }

    /**
     * The sign of subFrame, state and frameIndex picks one of three drawing modes: an animated
     * frame, a whole tile, or a single cell.
     */
    final void draw(int cameraX, int cameraY) {
        if (sprite == null) {
            return;
        }
        if (subFrame >= 0) {
            sprite.drawFrame(graphics, state, frameIndex, posX, posY, flags, cameraX, cameraY);
            return;
        }
        if (state >= 0) {
            sprite.drawTile(graphics, state, posX, posY, flags);
            return;
        }
        if (frameIndex >= 0) {
            sprite.drawCell(graphics, frameIndex, posX, posY, flags, cameraX, cameraY);
        }
    }

    final void advanceFrame() {
        // Does nothing when bit 0x40 is set, the actor has no sprite, or it is in tile or cell
        // mode.
        if ((flags & 0x40) == 0 && sprite != null && subFrame >= 0) {
            int duration;
            // Duration 0 holds the frame forever, which is how one-shot sequences end on their
            // last pose.
            if ((duration = sprite.getFrameDuration(state, frameIndex)) == 0) {
                return;
            }
            subFrame++;
            frameTime++;
            // Duration 3 shows a frame for three calls: subFrame goes 1, 2, then 3 rolls over to
            // the next frame.
            if (duration > subFrame) {
                return;
            }
            subFrame = 0;
            frameIndex++;
            if (frameIndex >= sprite.getFrameCount(state)) {
                // Looping back to frame 0 also clears the hit-pause sentinel, so the next
                // setTimer() takes effect.
                frameIndex = 0;
                resetTimer();
            }
            return;
        }
    }

    public final short[] getBounds() {
        // Types 2, 3, 6, 7 and 147 keep the fixed boxes built in the constructor, and type 154
        // keeps whatever box it was given. Every other type rebuilds its boxes from the current
        // frame.
        if (type != 2 && type != 6 && type != 3 && type != 7 && type != 147) {
            if (type == 154) {
                return bounds;
            }
            dirtyFlag = false;
            if (bounds == null) {
                // Allocated once and reused each call, so callers holding these arrays see them
                // change.
                bounds = new short[4];
                boundsB = new short[4];
                boundsC = new short[4];
            }
            if (sprite != null) {
                // The sprite fills each box in local coordinates with camera 0, and the
                // translation by posX/posY below moves it into world space.
                if (subFrame >= 0) {
                    sprite.fillFrameRect(bounds, state, frameIndex, 0, flags, 0, 0);
                } else if (state >= 0) {
                    sprite.fillTile(bounds, state, flags);
                } else if (frameIndex >= 0) {
                    sprite.fillCellRect(bounds, frameIndex, 0, flags, 0, 0);
                }
                if (subFrame >= 0) {
                    sprite.fillFrameRect(boundsB, state, frameIndex, 1, flags, 0, 0);
                } else {
                    sprite.fillCellRect(boundsB, state, 1, flags, 0, 0);
                }
                if (subFrame >= 0) {
                    sprite.fillFrameRect(boundsC, state, frameIndex, -1, flags, 0, 0);
                } else {
                    sprite.fillCellRect(boundsC, state, -1, flags, 0, 0);
                }
            }
            bounds[0] += posX;
            bounds[1] += posY;
            bounds[2] += posX;
            bounds[3] += posY;
            boundsB[0] += posX;
            boundsB[1] += posY;
            boundsB[2] += posX;
            boundsB[3] += posY;
            boundsC[0] += posX;
            boundsC[1] += posY;
            boundsC[2] += posX;
            boundsC[3] += posY;
            return bounds;
        }
        return bounds;
    }

    /**
     * Inclusive overlap test on {left, top, right, bottom}. Boxes that only share an edge count as
     * touching. A box whose corners coincide never hits, which is how a frame without an attack
     * box (all four values equal) disables it. Null or malformed arrays return false.
     */
    static final boolean rectsIntersect(short[] first, short[] second) {
        if (first != null && second != null) {
            try {
                if (first[0] > second[2]) {
                    return false;
                }
                if (first[2] < second[0]) {
                    return false;
                }
                if (first[1] > second[3]) {
                    return false;
                }
                if (first[3] < second[1]) {
                    return false;
                }
                // Rejects the degenerate box on either side. For example {50, 60, 50, 60} stands
                // for no box.
                if (first[0] == first[2] && first[1] == first[3]) {
                    return false;
                }
                if (second[0] != second[2] || second[1] != second[3]) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public final boolean isInView() {
        // Offsets are measured from the point 120 right of and 160 below the camera origin.
        int dx = posX - (GameService.cameraX + 120);
        int dy = posY - (GameService.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // For example dx 180 and dy 100 give 1 + 0 = 1, which passes the default scale of 1; dx
        // 250 gives 2 and only passes for actors with scale 2.
        distance = dx / 120 + dy / 160;
        if (distance <= scale) {
            // The coarse distance test runs first, so boxes are only rebuilt for nearby actors.
            getBounds();
            if (type == 154) {
                if (bounds == null) {
                    return true;
                }
                // Markers with no box always count as visible; otherwise they need to touch the
                // player rather than the play area.
                return rectsIntersect(GameService.player.bounds, bounds);
            }
            return rectsIntersect(GameService.playArea, boundsC);
        }
        return false;
    }

    public GameActor() {
        nextState = -1;
        state = -1;
        distance = 10;
        scale = 1;
        waitTicks = 0;
        isChild = false;
        effectSlot = -1;
    }

    /**
     * Applies the attacker's damage to the current hero at most once per cooldown window. When the
     * hero is already at 0 hp or phase is 2, it still starts the cooldown and returns true, so the
     * caller plays the hurt reaction without damage. Returns false during cooldown or debug mode.
     */
    public static final boolean tryHurtHero(GameActor attacker) {
        if (hurtCooldown == 0 && !debugMode) {
            hurtCooldown = 3;
            if (GameService.hp[GameService.heroIndex] > 0 && phase != 2) {
                GameService.hp[GameService.heroIndex] -= attacker.damage;
                GameService.playSound(3);
            }
            return true;
        }
        return false;
    }

    /**
     * Only looks for a continuation while none is queued, so one press cannot skip links in the
     * chain.
     */
    private void checkComboInput() {
        if (nextState != -1) {
            return;
        }
        checkTriggerList(GameConfig.COMBO_TABLE);
    }

    // The table holds current states followed by the keys that continue the combo.
    private boolean checkTriggerList(int[] table) {
        // Layout: the first half lists chained states and the second half lists keys. For a
        // 7-entry table, half is 4; state table[0] with key table[4] held queues table[1].
        int half = (table.length + 1) / 2;
        for (int i = 0; i < half - 1; i++) {
            if (state == table[i] && GameService.isHeld(table[i + half])) {
                nextState = table[i + 1];
                combo++;
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the player's horizontal motion only when the player is moving into this actor from its
     * own side. The player can still walk away freely.
     */
    private void blockPlayer() {
        if (rectsIntersect(GameService.player.bounds, bounds)) {
            if (GameService.player.posX <= posX && GameService.player.velX > 0) {
                GameService.player.accelX = 0;
                GameService.player.velX = 0;
                return;
            }
            if (GameService.player.posX > posX && GameService.player.velX < 0) {
                GameService.player.accelX = 0;
                GameService.player.velX = 0;
            }
        }
    }

    /**
     * Returns how far posY must rise (negative means drop) for the feet to rest on the floor in
     * the actor's column of 20-pixel tiles. It also sets the shared tile probes and the snap and
     * wall-push flags. Tiles from 11 up count as floor; 12 and 13 are full-tile ramps, and 14 to
     * 17 and 24 to 27 are half-height slopes.
     */
    private int computeGroundOffset() {
        getBounds();
        int offset = 0;
        short top = bounds[1];
        int bottom = bounds[3] + 1;
        // Only actors moving vertically snap by default. Slopes force a snap below, and a solid
        // head column cancels it.
        snapToGround = velY != 0;
        int column;
        tileHead = GameService.tileAt(column = posX / 20, top / 20);
        tileBelowHead = GameService.tileAt(column, top / 20 + 1);
        tileFoot = GameService.tileAt(column, bottom / 20);
        tileAboveFoot = GameService.tileAt(column, bottom / 20 - 1);
        if (tileFoot >= 11) {
            offset = bottom % 20;
            if (tileHead >= 12 && tileBelowHead >= 12) {
                snapToGround = false;
            } else if (tileAboveFoot >= 11) {
                offset += 20;
                tileFoot = tileAboveFoot;
                allowWallPush = false;
            }
            if (tileFoot >= 14 && tileFoot <= 17 || tileFoot >= 24 && tileFoot <= 27) {
                // Slopes rise half a pixel per pixel. For tile 14 at posX % 20 = 8, half is 4;
                // with bottom % 20 = 7 the offset is 7 - 4 - 5 = -2, so the actor drops 2 pixels.
                int half = posX % 20 >> 1;
                if (tileFoot != 14 && tileFoot != 24) {
                    if (tileFoot != 15 && tileFoot != 25) {
                        if (tileFoot != 16 && tileFoot != 26) {
                            if (tileFoot == 17 || tileFoot == 27) {
                                offset -= 10 - half;
                            }
                        } else {
                            offset -= 10 - half + 10;
                        }
                    } else {
                        offset -= half + 10;
                    }
                } else {
                    offset -= half;
                }
                if (tileFoot >= 24 && tileFoot <= 27 || tileFoot >= 14 && tileFoot <= 17) {
                    offset -= 5;
                }
                // On slopes and ramps, sideways wall push-out is turned off so the actor can
                // climb.
                allowWallPush = false;
                snapToGround = true;
            } else if (tileFoot == 12) {
                offset -= posX % 20;
                allowWallPush = false;
            } else if (tileFoot == 13) {
                offset -= 20 - posX % 20;
                allowWallPush = false;
            }
        }
        return offset;
    }

    /**
     * Snaps the actor to floor or ceiling, scans the tile rows beside its box for walls (tiles
     * from 18 up), and with pushOut moves posX out of a wall. The blocked flags and wall values it
     * leaves behind drive shouldTurn() and the dash speed in chooseMove().
     */
    public final void moveAndClamp(boolean pushOut, boolean snap) {
        allowWallPush = true;
        int groundOffset = computeGroundOffset();
        // The probes sit one pixel outside the box, so a wall directly alongside counts.
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        int bottom = bounds[3] - 10;
        blockedLeft = false;
        blockedRight = false;
        wallLeft = 0;
        wallRight = 0;
        if (snap) {
            if (snapToGround) {
                if (tileFoot >= 11) {
                    posY -= groundOffset;
                } else if (tileHead >= 12 && tileHead != 23) {
                    posY += 20 - top % 20 + 1;
                }
            }
            // After snapping, the box is rebuilt and the scan skips 10 pixels at the head and the
            // feet, so floor and ceiling tiles are not mistaken for walls.
            getBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1] + 10;
            bottom = bounds[3] - 10;
        }
        for (int row = top / 20; row <= bottom / 20; row++) {
            int leftTile;
            if ((leftTile = GameService.tileAt(left / 20, row)) > wallLeft) {
                wallLeft = leftTile;
                if (wallLeft >= 18) {
                    blockedLeft = true;
                }
            }
            int rightTile;
            if ((rightTile = GameService.tileAt(right / 20, row)) > wallRight) {
                wallRight = rightTile;
                if (wallRight >= 18) {
                    blockedRight = true;
                }
            }
            // Stops at the first blocking row. wallLeft and wallRight hold the largest tile value
            // seen up to that row.
            if (blockedLeft || blockedRight) {
                break;
            }
        }
        if (pushOut && allowWallPush) {
            // Walls on both sides, or on neither, clear both flags. Inside a narrow gap the actor
            // is not pushed and shouldTurn() reports no wall.
            if (blockedLeft == blockedRight) {
                blockedRight = false;
                blockedLeft = false;
            } else if (velX <= 0) {
                if (blockedLeft) {
                    // Moves the left edge to the start of the next tile. For a left probe at 43,
                    // (43 + 20) % 20 is 3, so posX gains 16 and the box starts at 60, clear of the
                    // tile at 40 to 59.
                    posX += 20 - (left + 20) % 20 - 1;
                    computeGroundOffset();
                } else {
                    // Moves the right side back by the probe's depth into its tile.
                    posX -= right % 20;
                    computeGroundOffset();
                }
            } else if (blockedRight) {
                posX -= right % 20;
                computeGroundOffset();
            } else {
                posX += 20 - (left + 20) % 20 - 1;
                computeGroundOffset();
            }
        }
        getBounds();
    }

    /**
     * Reports a wall in the direction of motion, or in the facing direction when standing still.
     */
    private boolean shouldTurn() {
        if (velX < 0) {
            return blockedLeft;
        }
        if (velX > 0) {
            return blockedRight;
        }
        if (facingLeft) {
            return blockedLeft;
        }
        return blockedRight;
    }

    /**
     * Classifies the player's distance using squared distances, so no square root is needed. For
     * example near range 60 with dx 50 and dy 10 gives 2600, below 3600 and within 22 vertically,
     * so the level is 2. maxDy -1 turns off the vertical test.
     */
    private int evaluateRange(int farRange, int nearRange, int maxDy) {
        int dx = GameService.player.posX - posX;
        int dy = GameService.player.posY - posY;
        int distanceSq;
        if ((distanceSq = dx * dx + dy * dy) > farRange * farRange) {
            threatLevel = 0;
        } else if (distanceSq < nearRange * nearRange && (Math.abs(dy) < maxDy || maxDy == -1)) {
            threatLevel = 2;
        } else {
            threatLevel = 1;
        }
        return threatLevel;
    }

    /**
     * Fixed thresholds of 140 and 60 pixels. The return order differs from evaluateRange(): 1 is
     * near and 2 is middle.
     */
    private int evaluateDistance() {
        int dx = GameService.player.posX - posX;
        int dy = GameService.player.posY - posY;
        int distanceSq;
        if ((distanceSq = dx * dx + dy * dy) > 19600) {
            threatLevel = 0;
        } else if (distanceSq < 3600) {
            threatLevel = 1;
        } else {
            threatLevel = 2;
        }
        return threatLevel;
    }

    /**
     * Applies the player's current attack to this enemy. column picks the light (1) or heavy (2)
     * reaction column, and stateOffset shifts table states into this enemy's own numbering.
     * Returns true when the hit lands. It also starts hit pauses on both sides, raises combo and
     * rage, and can switch the enemy into its capture state.
     */
    private boolean tryHit(int column, int stateOffset) {
        if (isPlayerAttacking() && canMove) {
            // Without box overlap a hit still lands for hero 1 in state 12, provided its attack
            // box left edge differs from posX and the vertical gap is under 30 pixels (7680 /
            // 256).
            if (!rectsIntersect(bounds, GameService.player.boundsB) && (GameService.heroIndex != 1 || GameService.player.state != 12
                    || GameService.player.boundsB[0] == GameService.player.posX
                    || Math.abs(fixedY - GameService.player.fixedY) >= 7680)) {
                return false;
            }
            GameService.lastTarget = this;
            boolean heavyHit = false;
            // An enemy already in its juggle states (6 and 7, or 22 and 23, plus the offset) takes
            // the strong reaction table instead of the normal one.
            switch (column) {
                case 1:
                    if (state != 6 + stateOffset && state != 7 + stateOffset) {
                        break;
                    }
                    heavyHit = true;
                    break;
                case 2:
                    if (state != 22 + stateOffset && state != 23 + stateOffset) {
                        break;
                    }
                    heavyHit = true;
                    break;
                default:
                    break;
            }
            if (heavyHit) {
                for (int row = 0; row < GameConfig.HIT_REACTIONS_STRONG.length; row++) {
                    if (GameService.player.state == GameConfig.HIT_REACTIONS_STRONG[row][0]) {
                        if (GameConfig.HIT_REACTIONS_STRONG[row][column] != -1) {
                            // state is also set directly after setState(), because setState()
                            // ignores a reaction that equals the current state. This way repeated
                            // hits restart the animation.
                            setState(GameConfig.HIT_REACTIONS_STRONG[row][column] + stateOffset);
                            state = GameConfig.HIT_REACTIONS_STRONG[row][column] + stateOffset;
                            frameIndex = 0;
                            subFrame = 0;
                            frameTime = 0;
                        }
                        if (phase != 4) {
                            // Damage is the hero damage, doubled in player state 12 and multiplied
                            // by 10 in cheat mode. Phase 4 deals no damage.
                            int hitDamage = GameService.heroDamage[GameService.heroIndex] * (GameService.player.state == 12 ? 2 : 1);
                            if (GameService.cheatMode) {
                                hitDamage *= 10;
                            }
                            hp -= hitDamage;
                        }
                        // The effect angle depends on which side of the player the enemy stands.
                        // The strong table uses 270 or 180 and the normal table uses 0 or 90.
                        int angle;
                        if (fixedX > GameService.player.fixedX) {
                            angle = 270;
                        } else {
                            angle = 180;
                        }
                        // Effect rows store speeds in whole pixels; the shift turns them into
                        // 1/256 units.
                        int speedX = GameService.effectTable[11][0] << 8;
                        int speedY = GameService.effectTable[11][1] << 8;
                        short lifetime = GameService.effectTable[11][2];
                        short size = GameService.effectTable[11][3];
                        short colourHigh = GameService.effectTable[11][4];
                        short colourLow = GameService.effectTable[11][5];
                        effectSlot = GameService.spawnEffect(fixedX, fixedY, 9, this, angle, lifetime, size, colourHigh, colourLow, speedX, speedY);
                        // 5 of 20 rolls show the smaller indicator 30 pixels up; the rest show a
                        // facing-dependent one 60 pixels up.
                        if (GameService.randomInt(0, 20) < 5) {
                            spawnIndicator(5, 3, false, posX, posY - 30);
                            break;
                        }
                        spawnIndicator(5, 2, GameService.player.facingLeft, posX, posY - 60);
                        break;
                    }
                }
            } else {
                for (int row = 0; row < GameConfig.HIT_REACTIONS.length; row++) {
                    if (GameService.player.state == GameConfig.HIT_REACTIONS[row][0]) {
                        setState(GameConfig.HIT_REACTIONS[row][column] + stateOffset);
                        if (phase != 4) {
                            int hitDamage = GameService.heroDamage[GameService.heroIndex] * (GameService.player.state == 12 ? 2 : 1);
                            if (GameService.cheatMode) {
                                hitDamage *= 10;
                            }
                            hp -= hitDamage;
                        }
                        int angle;
                        if (fixedX > GameService.player.fixedX) {
                            angle = 0;
                        } else {
                            angle = 90;
                        }
                        int speedX = GameService.effectTable[10][0] << 8;
                        int speedY = GameService.effectTable[10][1] << 8;
                        short lifetime = GameService.effectTable[10][2];
                        short size = GameService.effectTable[10][3];
                        short colourHigh = GameService.effectTable[10][4];
                        short colourLow = GameService.effectTable[10][5];
                        effectSlot = GameService.spawnEffect(fixedX, fixedY, 9, this, angle, lifetime, size, colourHigh, colourLow, speedX, speedY);
                        spawnIndicator(5, 1, GameService.player.facingLeft, posX, posY - 30);
                        break;
                    }
                }
            }
            // Looks up the player's state in the pause table to get the screen shake strength.
            // Column 3 holds the shake, and 0 or less means none.
            int row = 0;
            while (row < GameConfig.HIT_PAUSES.length) {
                if (GameService.player.state != GameConfig.HIT_PAUSES[row][0]) {
                    row++;
                    continue;
                }
                if (GameConfig.HIT_PAUSES[row][3] > 0) {
                    GameService.shakeScreen(GameConfig.HIT_PAUSES[row][3]);
                }
                break;
            }
            // Capture check: instead of dying below a tenth of max hp, the enemy is held at
            // exactly maxHp / 10. For example, maxHp 200 and hp left at 5 sets hp to 20 and enters
            // state 16, or 30 for types 23 and 33.
            if (GameService.canCapture(this) && hp <= maxHp / 10 && canBeKilled && kills < 3) {
                hp = maxHp / 10;
                if (type != 23 && type != 33) {
                    setState(16);
                } else {
                    setState(30);
                }
                GameService.player.childShot = null;
                GameService.slowMotion = false;
            }
            GameService.lastHitTime = currentTime();
            GameService.hitFlashTicks = 6;
            GameService.comboHits++;
            if (!GameService.comboActive) {
                GameService.comboActive = true;
            }
            // The combo counter is capped at 999 for display.
            if (GameService.comboHits > 999) {
                GameService.comboHits = 999;
            }
            if (!isGaugeMove() && !GameService.followerActive) {
                // Gauge moves and the follower do not build rage. Rage is capped at 250, the value
                // updateMovementState() treats as full.
                GameService.rage[GameService.heroIndex] += GameService.rageGain[GameService.heroIndex];
                if (GameService.rage[GameService.heroIndex] > 250) {
                    GameService.rage[GameService.heroIndex] = 250;
                }
            }
            // The reset must come before setTimer(), because setTimer() is ignored while a
            // finished pause has left the counter at -1.
            GameService.player.resetTimer();
            resetTimer();
            for (int i = 0; i < GameConfig.HIT_PAUSES.length; i++) {
                // Columns 1 and 2 give the player's and this enemy's pause lengths for the
                // player's current state.
                if (GameService.player.state == GameConfig.HIT_PAUSES[i][0]) {
                    GameService.player.setTimer(GameConfig.HIT_PAUSES[i][1]);
                    setTimer(GameConfig.HIT_PAUSES[i][2]);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hits from the ally actor deal three times the hero damage. Unlike tryHit, the reaction row is
     * not filtered by the player's state.
     */
    private boolean tryAllyHit(int column, int stateOffset) {
        if (!canMove) {
            return false;
        }
        // Uses the ally's attack box and the ally's state as the row key. It never takes the
        // strong-reaction branch.
        if (GameService.ally != null && rectsIntersect(bounds, GameService.ally.boundsB)) {
            int row = 0;
            while (row < GameConfig.ALLY_HIT_REACTIONS.length) {
                if (GameService.ally.state != GameConfig.ALLY_HIT_REACTIONS[row][0]) {
                    row++;
                    continue;
                }
                setState(GameConfig.ALLY_HIT_REACTIONS[row][column] + stateOffset);
                frameIndex = 0;
                subFrame = 0;
                frameTime = 0;
                if (phase != 4) {
                    int hitDamage = GameService.heroDamage[GameService.heroIndex] * 3;
                    hp -= hitDamage;
                }
                int angle;
                if (fixedX > GameService.player.fixedX) {
                    angle = 270;
                } else {
                    angle = 180;
                }
                int speedX = GameService.effectTable[11][0] << 8;
                int speedY = GameService.effectTable[11][1] << 8;
                short lifetime = GameService.effectTable[11][2];
                short size = GameService.effectTable[11][3];
                short colourHigh = GameService.effectTable[11][4];
                short colourLow = GameService.effectTable[11][5];
                effectSlot = GameService.spawnEffect(fixedX, fixedY, 9, this, angle, lifetime, size, colourHigh, colourLow, speedX, speedY);
                spawnIndicator(5, 0, GameService.player.facingLeft, posX, posY - 60);
                break;
            }
            if (GameService.canCapture(this) && hp <= maxHp / 10 && canBeKilled && kills < 3) {
                hp = maxHp / 10;
                if (type != 23 && type != 33) {
                    setState(16);
                } else {
                    setState(30);
                }
                GameService.player.childShot = null;
                GameService.slowMotion = false;
            }
            GameService.lastHitTime = currentTime();
            GameService.hitFlashTicks = 6;
            GameService.comboHits++;
            if (!GameService.comboActive) {
                GameService.comboActive = true;
            }
            if (GameService.comboHits > 999) {
                GameService.comboHits = 999;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the class statics between runs, including the player references held in GameService.
     */
    public static final void resetStatics() {
        inSlowMotion = false;
        slowDivisor = 1;
        lastSpawned = null;
        pendingActor = null;
        hurtCooldown = 0;
        GameService.player = null;
        GameService.secondPlayer = null;
    }

    /**
     * Builds an actor from a level record: data[0] type, data[1] id, data[2..3] position and
     * data[6] flags, with bit 1 as facing. Later fields depend on type, as the switch shows.
     */
    public GameActor(short[] data) {
        nextState = -1;
        state = -1;
        distance = 10;
        scale = 1;
        waitTicks = 0;
        isChild = false;
        effectSlot = -1;
        type = data[0];
        uid = data[1];
        posX = data[2];
        posY = data[3];
        fixedX = posX << 8;
        fixedY = posY << 8;
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        // -1 in TYPE_SPRITES, or a type past its end, means the type has no sprite; draw() and
        // getBounds() then skip sprite work.
        if (type < TYPE_SPRITES.length && TYPE_SPRITES[type] != -1) {
            sprite = GameService.loadSprite(TYPE_SPRITES[type]);
        }
        // Types 11, 12, 23 and 33 read canBeKilled and then fall through into the shared enemy
        // setup.
        switch (type) {
            case 0:
                lifeTime = 101;
                hitState = 2;
                hp = 3;
                break;
            case 2:
                triggerMode = data[4];
                targetState = data[13];
                targetIdA = data[14];
                flags |= 0x10;
                if (triggerMode == 0) {
                    activated = true;
                    break;
                }
                activated = false;
                break;
            case 3:
                lifeTime = 0;
                triggerMode = data[4];
                targetIdC = data[12];
                targetIdD = data[13];
                targetIdE = data[14];
                if (data[5] == 3) {
                    flags |= 0x10;
                }
                break;
            case 4:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
                scale = 2;
                break;
            case 5:
                lifeTime = 100;
                break;
            case 6:
                lifeTime = 0;
                triggerMode = data[4];
                entryDirection = data[6];
                targetState = data[11];
                targetIdC = data[12];
                targetIdF = data[13];
                targetIdB = data[14];
                extraParam = data[15];
                if (triggerMode == 0) {
                    activated = true;
                } else {
                    activated = false;
                }
                if (data[5] == 6) {
                    flags |= 0x10;
                }
                break;
            case 7:
                lifeTime = 0;
                triggerMode = data[4];
                entryDirection = data[6];
                targetState = data[11];
                spawnCount = targetState;
                flags |= 0x10;
                break;
            case 11:
            case 12:
            case 23:
            case 33:
                canBeKilled = data[7] == 0;
            case 8:
            case 20:
            case 21:
            case 22:
                lifeTime = 100;
                animIndex = data[4];
                targetIdB = 1;
                dropChance = data[8];
                targetIdC = data[9];
                // Bits 0x80 and 0x20 start the enemy hidden, until a zone's registerNearby()
                // clears them.
                if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) {
                    flags |= 0xa0;
                }
                power = data[10];
                // Read as unsigned so hp above 32767 fits. A stored -25536 becomes 40000.
                maxHp = data[11] & 0xffff;
                hp = maxHp;
                damage = data[12];
                if (GameService.bonusMode) {
                    damage *= 2;
                }
                rangeLimit = data[13];
                defeated = false;
                break;
            case 9:
                targetState = data[11];
                targetIdA = data[12];
                targetIdC = data[13];
                targetIdD = data[14];
                targetIdE = data[15];
                GameService.registerMission(this);
                break;
            case 14:
                lifeTime = 1;
                scale = 2;
                targetState = data[9];
                targetIdC = data[10];
                break;
            case 15:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }
                lifeTime = 200;
                break;
            case 19:
                targetState = data[9];
                targetIdA = data[10];
                targetIdC = data[11];
                targetIdB = data[12];
                targetIdF = data[13];
                break;
            case 24:
                lifeTime = 100;
                targetState = data[2];
                targetIdC = data[9];
                if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) {
                    flags |= 0xa0;
                }
                scale = 2;
                break;
            case 124:
                lifeTime = -1;
                break;
            case 126:
                lifeTime = 300;
                break;
            case 146:
                lifeTime = 300;
                flags |= 0x80;
                break;
            case 147:
                lifeTime = 300;
                targetState = data[7];
                targetIdA = data[8];
                targetIdB = data[9];
                flags |= 0x80;
                break;
            case 154:
                lifeTime = 302;
                break;
            default:
                break;
        }
        // Zones (type 2) keep state -1, because they have no animation.
        if (type != 2) {
            setState(data[5]);
        }
        if (type != 154 && type != 2 && type != 6 && type != 3 && type != 7) {
            if (type == 147) {
                bounds = new short[4];
                boundsB = new short[4];
                boundsC = new short[4];
                bounds[0] = (short) posX;
                bounds[1] = (short) posY;
                bounds[2] = (short) (bounds[0] + data[12]);
                bounds[3] = (short) (bounds[1] + data[13]);
                return;
            }
            getBounds();
        } else {
            // Trigger types take their box from offsets and sizes in data[7..10] instead of the
            // sprite. Zones also get a separate trigger box in boundsB from data[11..12].
            bounds = new short[4];
            boundsB = new short[4];
            boundsC = new short[4];
            bounds[0] = (short) (data[7] + posX);
            bounds[1] = (short) (data[8] + posY);
            bounds[2] = (short) (bounds[0] + data[9]);
            bounds[3] = (short) (bounds[1] + data[10]);
            if (type == 2) {
                boundsB[0] = (short) posX;
                boundsB[1] = (short) posY;
                boundsB[2] = (short) (boundsB[0] + data[11]);
                boundsB[3] = (short) (boundsB[1] + data[12]);
                return;
            }
        }
    }

    /**
     * event 0 extends lifeTime by param. Event 1 with param 1 clears flag 0x20, param 0 sets it,
     * and param 2 enables the 0x10 in-view gate. Event 2 removes the actor.
     */
    final void applyEvent(int event, int param) {
        switch (event) {
            case 0:
                if (param != 0) {
                    lifeTime += param;
                    return;
                }
                break;
            case 1:
                if (param == 1) {
                    flags &= ~0x20;
                    return;
                }
                if (param == 0) {
                    flags |= 0x20;
                    return;
                }
                if (param == 2) {
                    flags |= 0x10;
                    return;
                }
                break;
            case 2:
                GameService.despawn(this);
                break;
            default:
                break;
        }
    }

    /**
     * Ignored while the counter is -1, so a finished pause is not extended before resetTimer()
     * runs.
     */
    public final void setTimer(int ticks) {
        if (waitTicks >= 0) {
            waitTicks = ticks;
        }
    }

    public final void resetTimer() {
        waitTicks = 0;
    }

    /**
     * Draws the actor and advances its animation. Actors with flag 0x10 are only drawn when in
     * view, and flag 0x80 hides them without stopping their update.
     */
    public final boolean updateAndDraw() {
        // Drawing is skipped for gated actors out of view, but the animation update below still
        // runs.
        if ((flags & 0x10) == 0 || isInView()) {
            if (type == 22 || type == 20 || type == 21 || type == 23 || type == 11) {
                sprite.paletteIndex = animIndex;
            }
            if (GameService.isScenery(type)) {
                sprite.paletteIndex = GameConfig.STAGE_PALETTES[GameService.stageIndex];
            }
            if ((flags & 0x80) == 0) {
                // Actors hidden in slow motion or during a lock zone return early and skip the
                // animation update too.
                if (GameService.slowMotion && hidesInSlowMotion(type)) {
                    return true;
                }
                if (type == 34 && GameService.lockZone != null) {
                    return true;
                }
                // Plays the effect sprite over the player one frame per call and stops one frame
                // before its last.
                if (type == 0 && GameService.effectPlaying) {
                    GameService.spriteBank[24].drawFrame(graphics, 0, GameService.effectFrame, GameService.player.posX,
                            GameService.player.posY, 0, GameService.cameraX, GameService.cameraY);
                    GameService.effectFrame++;
                    if (GameService.effectFrame == GameService.spriteBank[24].getFrameCount(0) - 1) {
                        GameService.effectPlaying = false;
                    }
                }
                if (type == 0 && GameService.followerActive) {
                    updateFollower(GameService.cameraX, GameService.cameraY);
                }
                if (type == 0 && isSpecialFrame() && frameIndex > 0) {
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 0);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 1);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 2);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 3);
                }
                if (type == 0 && GameService.followerActive && isPlayerAttacking()) {
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 0);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 1);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 2);
                    drawTrailGhost(GameService.cameraX, GameService.cameraY, 3);
                }
                // Draws a first copy in palette 1 shifted down by bobOffset; a second copy in
                // palette 2, shifted up, follows the main draw.
                if (type == 11 && state == 5) {
                    sprite.paletteIndex = 1;
                    if (frameIndex == 1) {
                        bobOffset += 2;
                    } else if (frameIndex == 17) {
                        bobOffset -= 2;
                    }
                    draw(GameService.cameraX, GameService.cameraY + bobOffset);
                    sprite.paletteIndex = 0;
                }
                if (castsShadow(type)) {
                    int shadowX = bounds[0] - GameService.cameraX;
                    int shadowY = posY - GameService.cameraY - 5;
                    int shadowWidth = bounds[2] - bounds[0];
                    // The shadow is at least 34 pixels wide and stays centred. A 20-pixel box
                    // moves left by 7 and widens to 34. Type 24 keeps its own width.
                    if (shadowWidth < 34 && type != 24) {
                        shadowX -= 34 - shadowWidth >> 1;
                        shadowWidth = 34;
                    }
                    // Black at about 40% opacity.
                    GameService.shadowPaint.setColor(0x66000000);
                    graphics.fillArc(shadowX, shadowY, shadowWidth, 15, 0, 360);
                }
                draw(GameService.cameraX, GameService.cameraY);
                if (type == 11 && state == 5) {
                    sprite.paletteIndex = 2;
                    draw(GameService.cameraX, GameService.cameraY - bobOffset);
                    sprite.paletteIndex = 0;
                }
            }
        }
        // In slow motion, animation and pause counters only advance on every slowDivisor-th frame.
        if (inSlowMotion && GameService.frameCounter % slowDivisor != 0) {
            return true;
        }
        if (!GameService.paused) {
            if (waitTicks > 0) {
                waitTicks--;
                // Dropping to -1 marks the pause as over, so setTimer() cannot restart it until
                // resetTimer() runs.
                if (waitTicks == 0) {
                    waitTicks--;
                }
                // While paused the player cannot land hits; see canMove.
                if (type == 0) {
                    canMove = false;
                }
            } else {
                advanceFrame();
                if (type == 0) {
                    canMove = true;
                }
            }
        }
        return true;
    }

    public final boolean castsShadow(int actorType) {
        if (actorType != 0 && actorType != 21 && actorType != 23 && actorType != 33 && actorType != 22 && actorType != 20
                && actorType != 100 && actorType != 24 && actorType != 8 && actorType != 12 && actorType != 11 && actorType != 101) {
            return false;
        }
        return true;
    }

    public final boolean hidesInSlowMotion(int actorType) {
        if (actorType != 4 && actorType != 25 && actorType != 26 && actorType != 27) {
            return false;
        }
        return true;
    }

    /**
     * Delivers an event to this actor. source is the actor that caused it. Event 4 hurts the
     * player, 6 and 8 place the actor, 30 sets a fixed speed, 31 and 32 change hitState, and 43
     * pays out the defeat reward. Boxes are rebuilt afterwards when a state change marked them
     * dirty.
     */
    public final void applyEffect(int event, int newState, int x, GameActor source) {
        switch (event) {
            case 4:
                // No reaction while already hurt, knocked down, dead or in a gauge move. Otherwise
                // tryHurtHero() decides whether damage applies.
                if (state != 16 && state != 17 && state != 13 && state != 18 && state != 12 && state != 11 && tryHurtHero(source)) {
                    GameService.player.hp = 3;
                    // Rolls above 10 (89 of 100 values) play the light hurt state 16; the rest
                    // play state 17.
                    if (GameService.randomInt(0, 100) > 10) {
                        setState(16);
                    } else {
                        setState(17);
                    }
                    spawnIndicator(5, 1, facingLeft, posX, posY - 30);
                    if (!GameService.followerActive) {
                        // Taking a hit gives one and a half times the normal rage gain, for
                        // example 20 becomes 30, capped at 250.
                        GameService.rage[GameService.heroIndex] += GameService.rageGain[GameService.heroIndex] * 3 / 2;
                        if (GameService.rage[GameService.heroIndex] > 250) {
                            GameService.rage[GameService.heroIndex] = 250;
                        }
                    }
                }
                break;
            case 6:
                setState(newState);
                posX = x;
                accelY = 0;
                velY = 0;
                velX = 0;
                break;
            case 8:
            case 24:
                setState(newState);
                accelY = 0;
                velY = 0;
                velX = 0;
                // Snaps to the top-left corner of the source's box.
                posX = source.bounds[0];
                posY = source.bounds[1];
                break;
            case 20:
            case 28:
                GameService.player.hp = 3;
                break;
            case 30:
                setState(newState);
                // 1792 is 7 pixels per tick, kept in the current direction. A velocity of 0 counts
                // as leftward.
                velX = velX > 0 ? 1792 : -1792;
                break;
            case 31:
                if (hitState > 1) {
                    hitState |= 8;
                }
                break;
            case 32:
                {
                    if (hitState > 1) {
                        hitState |= 4;
                        break;
                    }
                    int dx;
                    // Outside stun, an event source within 150 pixels horizontally puts the player
                    // into stun.
                    if ((dx = posX - source.posX) > -150 && dx < 150) {
                        hitState = 0;
                    }
                    break;
                }
            case 43:
                if (GameService.bonusMode && GameService.equippedItem == GameConfig.SPECIAL_ITEMS[4]) {
                    GameService.score[GameService.heroIndex] += power * 2;
                } else {
                    GameService.score[GameService.heroIndex] += power;
                }
                if (GameService.popupCount < 5) {
                    if (GameService.bonusMode && GameService.equippedItem == GameConfig.SPECIAL_ITEMS[4]) {
                        // The popup shows power * 12 while the score gains power. With the bonus
                        // item both double.
                        GameService.popupValue[GameService.popupCount] = power * 12 * 2;
                    } else {
                        GameService.popupValue[GameService.popupCount] = power * 12;
                    }
                    GameService.popupTicks[GameService.popupCount] = 80;
                    GameService.popupKind[GameService.popupCount] = 0;
                    GameService.popupCount++;
                }
                GameService.killCount[GameService.heroIndex]++;
                // Spawned enemies only count toward the zone on stages whose bit is in the mask,
                // which covers stages 28 to 32.
                if (pendingCount > 0 && (!isChild || (1L << GameService.stageIndex & 0x1f0000000L) != 0L)) {
                    pendingCount--;
                }
                if (GameService.bonusMode && GameService.equippedItem == GameConfig.SPECIAL_ITEMS[4]) {
                    GameService.bonusPoints[GameService.heroIndex] += power * 2;
                } else {
                    GameService.bonusPoints[GameService.heroIndex] += power;
                }
                // A limit of -1 keeps bonus points at 0.
                if (GameService.bonusLimit[GameService.heroIndex] == -1) {
                    GameService.bonusPoints[GameService.heroIndex] = 0;
                }
                defeated = true;
                if (GameService.currentMission != null) {
                    // Mission state 1 counts any kill while its target is positive; state 2 counts
                    // kills of its up to three named targets, each setting its own flag.
                    switch (GameService.currentMission.state) {
                        case 1:
                            if (GameService.currentMission.targetState > 0) {
                                GameService.missionProgress++;
                            }
                            break;
                        case 2:
                            if (GameService.currentMission.targetIdC != -1 && GameService.getActor(GameService.currentMission.targetIdC) == this) {
                                GameService.missionFlagA = true;
                                GameService.missionProgress++;
                            }
                            if (GameService.currentMission.targetIdD != -1 && GameService.getActor(GameService.currentMission.targetIdD) == this) {
                                GameService.missionFlagB = true;
                                GameService.missionProgress++;
                            }
                            if (GameService.currentMission.targetIdE != -1 && GameService.getActor(GameService.currentMission.targetIdE) == this) {
                                GameService.missionFlagC = true;
                                GameService.missionProgress++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                tryDrop();
                break;
            default:
                break;
        }
        if (dirtyFlag) {
            getBounds();
        }
    }

    /**
     * Replaces the helper with a fresh child. The child is not added to the actor list.
     */
    public final void spawnChildShot(int childType, int spriteId, int startState, int life) {
        if (childShot != null) {
            childShot = null;
        }
        spawnChild(childType, spriteId, startState, life);
        childShot = lastSpawned;
        lastSpawned = null;
    }

    /**
     * dropChance is in percent. Example: 25 drops on rolls 0..24 out of 0..99.
     */
    public final void tryDrop() {
        if (GameService.randomInt(0, 100) < dropChance) {
            spawnAndLink(101, 32, 0, 0);
        }
    }

    /**
     * Same as spawnChild(), but also registers the new actor with GameService so that it is
     * stepped and drawn.
     */
    public final void spawnAndLink(int childType, int spriteId, int startState, int life) {
        spawnChild(childType, spriteId, startState, life);
        GameService.addActor(lastSpawned);
    }

    /**
     * Creates a child that starts at this actor's position, facing and damage. It is left in
     * lastSpawned and not registered.
     */
    public final void spawnChild(int childType, int spriteId, int startState, int life) {
        lastSpawned = new GameActor();
        lastSpawned.isChild = true;
        lastSpawned.uid = -1;
        lastSpawned.distance = 0;
        lastSpawned.type = childType;
        lastSpawned.sprite = GameService.loadSprite(spriteId);
        lastSpawned.setState(startState);
        lastSpawned.lifeTime = life;
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.facingLeft = facingLeft;
        // The box is taken at the parent's position; the shot and indicator moves below set
        // dirtyFlag through setState() earlier, and type 145 rebuilds its box each step in
        // dispatchUpdate().
        lastSpawned.getBounds();
        lastSpawned.damage = damage;
        if (childType == 145) {
            // Shots start 55 pixels up and 20 ahead, flying at 10 pixels per tick, and are only
            // drawn when in view.
            lastSpawned.posY = posY - 55;
            lastSpawned.posX = posX + (lastSpawned.facingLeft ? -20 : 20);
            lastSpawned.fixedX = lastSpawned.posX << 8;
            lastSpawned.fixedY = lastSpawned.posY << 8;
            lastSpawned.velX = lastSpawned.facingLeft ? -2560 : 2560;
            lastSpawned.velY = 0;
            lastSpawned.flags &= ~0x20;
            lastSpawned.flags &= ~0x80;
            lastSpawned.flags |= 0x10;
            lastSpawned.shotOwner = this;
            return;
        }
        if (childType == 150 && spriteId == 0) {
            // Indicators using sprite 0 scatter up to 70 pixels in each axis.
            lastSpawned.posY = posY + GameService.randomInt(-70, 70);
            lastSpawned.posX = posX + GameService.randomInt(-70, 70);
            lastSpawned.fixedX = lastSpawned.posX << 8;
            lastSpawned.fixedY = lastSpawned.posY << 8;
            lastSpawned.velX = 0;
            lastSpawned.velY = 0;
            lastSpawned.flags &= ~0x20;
            lastSpawned.flags &= ~0x80;
            lastSpawned.flags |= 0x10;
            return;
        }
        if (childType == 101) {
            lastSpawned.facingLeft = false;
        }
    }

    /**
     * Spawns and registers a child at a given point, facing like the player. It is visible at once
     * and limited to the in-view gate.
     */
    public final void spawnChildAt(int childType, int spriteId, int startState, int x, int y) {
        lastSpawned = new GameActor();
        lastSpawned.isChild = true;
        lastSpawned.uid = -1;
        lastSpawned.distance = 0;
        lastSpawned.scale = 2;
        lastSpawned.type = childType;
        lastSpawned.sprite = GameService.loadSprite(spriteId);
        lastSpawned.setState(startState);
        lastSpawned.posX = x;
        lastSpawned.posY = y;
        lastSpawned.facingLeft = GameService.player.facingLeft;
        lastSpawned.getBounds();
        lastSpawned.damage = damage;
        lastSpawned.flags &= ~0x20;
        lastSpawned.flags &= ~0x80;
        lastSpawned.flags |= 0x10;
        GameService.addActor(lastSpawned);
    }

    /**
     * Moves the actor one tick and runs its type's logic. Velocity is added before acceleration,
     * so an acceleration set this tick first changes the next move.
     */
    public final void step() {
        if (inSlowMotion) {
            // Takes in direct writes to posX. With fixedX 2600 (10 px plus 40/256) and posX set to
            // 15, the difference 5 adds 1280, giving 3880, which is 15 px and the same fraction.
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // In slow motion both velocity and acceleration are divided. With divisor 4, a
            // velocity of 2560 moves 640 units (2.5 px) per tick.
            fixedX += velX / slowDivisor;
            fixedY += velY / slowDivisor;
            velX += accelX / slowDivisor;
            velY += accelY / slowDivisor;
            accelX = 0;
            accelY = 0;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
        } else {
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            fixedX += velX;
            fixedY += velY;
            velX += accelX;
            velY += accelY;
            accelX = 0;
            accelY = 0;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
        }
        switch (type) {
            case 0:
                // The player switches sprite with the active hero.
                if (GameService.heroIndex == 0) {
                    sprite = GameService.spriteBank[0];
                } else {
                    sprite = GameService.spriteBank[1];
                }
                updateMovementState();
                break;
            case 1:
                updateShrine();
                break;
            case 2:
                updateZone();
                break;
            case 3:
                updateSwitch();
                break;
            case 5:
                handlePatrol();
                break;
            case 6:
                updateEvent();
                break;
            case 7:
                updateTrapSpawner();
                break;
            case 8:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 33:
            case 145:
                dispatchUpdate();
                break;
            case 14:
                updateKnock();
                break;
            case 24:
                updateTrap();
                break;
            case 101:
                updatePickup();
                break;
            case 150:
                updateIndicator();
                break;
            case 154:
                updateMarker();
                break;
            default:
                break;
        }
        if (dirtyFlag) {
            getBounds();
        }
        // Keeps the mirror bit in step with facing for drawing and frame offsets.
        if (facingLeft) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

    private static boolean isPlayerAttacking() {
        if (GameService.player.state >= 5 && GameService.player.state <= 12) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialFrame() {
        if (GameService.player.state != 8 && GameService.player.state != 9) {
            return false;
        }
        return true;
    }

    private static boolean isGroundState(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * The player's per-tick logic: debug movement, death and stun bookkeeping, tile collision, the
     * state machine of moves, lock-zone clamping, and then action keys, hero switching and trail
     * recording.
     */
    private void updateMovementState() {
        if (debugMode && debugMoveKeys) {
            velY = 0;
            velX = 0;
            if (!GameService.justPressed(4112) && !GameService.isHeld(4112)) {
                if (!GameService.justPressed(8256) && !GameService.isHeld(8256)) {
                    if (!GameService.justPressed(16388) && !GameService.isHeld(16388)) {
                        // Debug mode moves one 20-pixel tile per tick and skips physics entirely.
                        if (GameService.justPressed(33024) || GameService.isHeld(33024)) {
                            posY += 20;
                        }
                        return;
                    }
                    posY -= 20;
                    return;
                }
                posX += 20;
                return;
            }
            posX -= 20;
            return;
        }
        if (GameService.cutsceneActive) {
            return;
        }
        if (GameService.scoreTarget[GameService.heroIndex] != -1
                && GameService.score[GameService.heroIndex] >= GameService.scoreTarget[GameService.heroIndex]) {
            GameService.resetRoom();
        }
        if (state == 18) {
            velX = 0;
            velY = 0;
            if (isAnimationDone()) {
                // After the finishing animation, either a stage event screen or the results screen
                // follows, depending on the stage event check.
                if (GameService.checkStageEvent(3, 1, GameConfig.STAGE_EVENTS[GameService.stageIndex * 4 + 2],
                        GameConfig.STAGE_EVENTS[GameService.stageIndex * 4 + 3])) {
                    GameService.setScreen(21);
                    return;
                }
                GameService.setScreen(15);
            }
            return;
        }
        if (hurtCooldown > 0) {
            hurtCooldown--;
        }
        if (GameService.hp[GameService.heroIndex] <= 0) {
            setState(13);
            GameService.effectPlaying = false;
        }
        // Fall speed is capped at 20 pixels per tick, and fallTicks counts ticks spent at the cap.
        if (velY > 5120) {
            velY = 5120;
            fallTicks++;
        } else {
            fallTicks = 0;
        }
        if (GameService.stunTicks > 0) {
            if (hitState > 1) {
                hitState = 1;
            }
        } else if (hitState <= 1) {
            hitState = 2;
        }
        // Collision runs before the state logic so the tile probes are fresh for walkMove() and
        // shouldTurn().
        moveAndClamp(true, true);
        hasInput = false;
        switch (state) {
            // Walking falls through into choosing the next move each tick.
            case 2:
                walkTicks++;
                if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepWalk) {
                    GameService.stepDone = true;
                }
            case 0:
            case 1:
                {
                    chooseMove();
                    break;
                }
            case 3:
                walkTicks++;
                if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepDash) {
                    GameService.stepDone = true;
                }
                // A dash lasts while its direction is held, at 13 pixels per tick (3328 / 256).
                // Hitting a wall hands back to chooseMove(); letting go brakes in state 4.
                if (facingLeft ? GameService.isHeld(4112) : GameService.isHeld(8256)) {
                    velX = facingLeft ? -3328 : 3328;
                    break;
                }
                if (shouldTurn()) {
                    chooseMove();
                    break;
                }
                setState(4);
                break;
            case 4:
                {
                    walkTicks = 0;
                    // Brakes by pushing against the facing direction, 208 units per tick, until
                    // the animation ends, a move key is pressed or a wall is hit.
                    accelX = facingLeft ? 208 : -208;
                    if (GameService.stageIndex != 27 && GameService.justPressed(65568)) {
                        setState(9);
                    }
                    if (!isAnimationDone() && !GameService.justPressed(12368) && !shouldTurn()) {
                        break;
                    }
                    chooseMove();
                    break;
                }
            case 5:
            case 6:
            case 7:
            case 8:
                velY = 0;
                velX = 0;
                hasInput = false;
                checkComboInput();
                // When the attack ends, a queued combo link runs. Otherwise control returns to
                // input.
                if (isAnimationDone()) {
                    if (nextState != -1) {
                        setState(nextState);
                        nextState = -1;
                        break;
                    }
                    chooseMove();
                }
                break;
            case 9:
                {
                    hasInput = false;
                    velX = GameService.player.facingLeft ? -2560 : 2560;
                    if (!isAnimationDone() && !shouldTurn()) {
                        break;
                    }
                    velX = 0;
                    chooseMove();
                    break;
                }
            case 10:
                velY = 0;
                velX = 0;
                hasInput = false;
                if (isAnimationDone()) {
                    chooseMove();
                    if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepSkill) {
                        GameService.stepDone = true;
                    }
                }
                break;
            case 11:
                velY = 0;
                velX = 0;
                hasInput = false;
                // Slow motion starts on frame 2 of the super moves and stops when they finish.
                if (frameIndex == 2) {
                    GameService.slowMotion = true;
                }
                if (isAnimationDone()) {
                    GameService.slowMotion = false;
                    chooseMove();
                    if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepSuper) {
                        GameService.stepDone = true;
                    }
                }
                break;
            case 12:
                velY = 0;
                velX = 0;
                hasInput = false;
                if (frameIndex == 2) {
                    GameService.slowMotion = true;
                }
                if (isAnimationDone()) {
                    GameService.slowMotion = false;
                    chooseMove();
                    if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepUltimate) {
                        GameService.stepDone = true;
                        GameService.tutorialTimer = 0;
                        GameService.tutorialCounter = 0;
                        setState(13);
                    }
                }
                break;
            case 13:
                // Hp is zeroed once, on the first tick of frame 1. Horizontal speed quarters each
                // tick so the body slides to a stop.
                if (frameIndex == 1 && subFrame == 0) {
                    GameService.hp[GameService.heroIndex] = 0;
                    childShot = null;
                }
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (isAnimationDone() && GameService.stageIndex != 27) {
                    if (GameService.bonusMode && GameService.equippedCharm == GameConfig.SPECIAL_ITEMS[5]) {
                        GameService.menuIndex = 0;
                        GameService.useCharm();
                        setState(14);
                        // Reviving with the charm adds two popups together, so both need room.
                        if (GameService.popupCount < 4) {
                            GameService.popupValue[GameService.popupCount] = 0;
                            GameService.popupTicks[GameService.popupCount] = 68;
                            GameService.popupKind[GameService.popupCount] = 4;
                            GameService.popupCount++;
                            GameService.popupValue[GameService.popupCount] = GameService.maxHp[GameService.heroIndex];
                            GameService.popupTicks[GameService.popupCount] = 80;
                            GameService.popupKind[GameService.popupCount] = 1;
                            GameService.popupCount++;
                            return;
                        }
                    } else {
                        GameService.setScreen(12);
                    }
                }
                // Dying always ends the tick here, so no input is read during death.
                return;
            case 14:
                velX = 0;
                velY = 0;
                hasInput = false;
                if (isAnimationDone()) {
                    chooseMove();
                }
                break;
            case 15:
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    GameService.resetPlayerTimers();
                    chooseMove();
                }
                break;
            case 16:
                {
                    velX /= 2;
                    velY = 0;
                    accelY = 0;
                    nextState = -1;
                    // While stunned, the helper indicator is kept 30 pixels above the player.
                    if (childShot != null) {
                        childShot.facingLeft = facingLeft;
                        childShot.posX = posX;
                        childShot.posY = posY - 30;
                    }
                    // Stops the knock-back slide against a wall of tile 19 or above behind the
                    // player.
                    if ((facingLeft ? wallRight : wallLeft) >= 19) {
                        velX = 0;
                    }
                    if (isAnimationDone()) {
                        GameService.slowMotion = false;
                        childShot = null;
                        chooseMove();
                    }
                    break;
                }
            case 17:
                velX = 0;
                velY = 0;
                nextState = -1;
                if (isAnimationDone()) {
                    GameService.slowMotion = false;
                    chooseMove();
                }
                break;
            case 19:
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    chooseMove();
                }
                break;
            default:
                break;
        }
        // Keeps the player 20 pixels inside an active arena's edges.
        if (GameService.lockZone != null && GameService.lockZone.targetState == 1) {
            if (GameService.player.bounds[0] < GameService.lockZone.bounds[0]) {
                velX = 0;
                GameService.player.posX = GameService.lockZone.bounds[0] + 20;
            } else if (GameService.player.bounds[2] > GameService.lockZone.bounds[2]) {
                velX = 0;
                GameService.player.posX = GameService.lockZone.bounds[2] - 20;
            }
        }
        if (state != 16 && childShot != null && childShot.state == 1) {
            childShot = null;
        }
        // Action keys only start moves on ticks where chooseMove() handed control back.
        if (hasInput) {
            if (GameService.isHeld(65568)) {
                if (GameService.stageIndex != 27 || GameService.tutorialStep == GameService.stepAttack) {
                    setState(5);
                }
            } else if (GameService.justPressed(2)) {
                GameService.openMenu();
            } else if (GameService.justPressed(8)) {
                if (GameService.canUseSkill()) {
                    // A full gauge of 250 spends it all on the super move; otherwise the skill
                    // costs 60.
                    if (GameService.rage[GameService.heroIndex] == 250) {
                        setState(11);
                        GameService.rage[GameService.heroIndex] = 0;
                    } else {
                        setState(10);
                        GameService.rage[GameService.heroIndex] -= 60;
                    }
                } else {
                    GameService.noEnergyTicks = 10;
                }
            } else if (GameService.justPressed(128)) {
                if (GameService.canUseItem()) {
                    GameService.useItem();
                    GameService.menuIndex = 0;
                    setState(19);
                } else {
                    GameService.noEnergyTicks = 10;
                }
            } else if (GameService.justPressed(512) && GameService.canUseUltimate()) {
                setState(12);
                GameService.rage[GameService.heroIndex] = 0;
            }
        }
        if (GameService.canSwitchHero() && GameService.justPressed(1024)) {
            if (GameService.heroIndex == 1) {
                GameService.heroIndex = 0;
            } else if (GameService.heroIndex == 0) {
                GameService.heroIndex = 1;
            }
        }
        // Records one trail snapshot every tick.
        recordTrail(1);
    }

    public static final boolean isGaugeMove() {
        if (GameService.player.state != 12 && GameService.player.state != 10 && GameService.player.state != 11) {
            return false;
        }
        return true;
    }

    public static final boolean isIdle() {
        return false;
    }

    /**
     * Reads movement keys and starts a dash, walk or idle state, always returning true. It also
     * clears combo and sets hasInput. In the tutorial stage (27), horizontal movement is locked
     * until the attack step is done, and vertical movement is off.
     */
    private boolean chooseMove() {
        targetState = 0;
        hasInput = true;
        combo = 0;
        if (GameService.stageIndex != 27 || GameService.tutorialStep < GameService.stepAttack
                || GameService.tutorialStep == GameService.stepAttack && GameService.stepDone) {
            if (facingLeft ? GameService.isHeld(4112) && GameService.wasReleased(4112)
                    : GameService.isHeld(8256) && GameService.wasReleased(8256)) {
                setState(3);
                if (facingLeft) {
                    // Next to a wall of tile 18 to 23 the dash starts at only 2 pixels per tick.
                    velX = wallLeft >= 18 && wallLeft <= 23 ? -512 : -3328;
                } else {
                    velX = wallRight >= 18 && wallRight <= 23 ? 512 : 3328;
                }
                return true;
            }
            // Pressing the key opposite to the facing only turns the actor this call; walking
            // starts on a later call.
            if (GameService.isHeld(4112)) {
                if (facingLeft) {
                    upHeld = false;
                    downHeld = false;
                    return walkMove();
                }
                facingLeft = true;
            } else if (GameService.isHeld(8256)) {
                if (!facingLeft) {
                    upHeld = false;
                    downHeld = false;
                    return walkMove();
                }
                facingLeft = false;
            }
        }
        if (GameService.stageIndex != 27) {
            if (GameService.isHeld(16388)) {
                if (upHeld) {
                    return walkMove();
                }
                upHeld = true;
                downHeld = false;
            } else if (GameService.isHeld(33024)) {
                if (downHeld) {
                    return walkMove();
                }
                downHeld = true;
                upHeld = false;
            }
        }
        return idleMove();
    }

    private boolean idleMove() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        // Every 50th frame the idle variant (state 1) plays; once it finishes, the actor returns
        // to state 0.
        if (GameService.frameCounter % 50 == 0) {
            setState(1);
        } else if (state != 1 || isAnimationDone() && shotOwner == null) {
            setState(0);
        }
        return true;
    }

    /**
     * Walks at 10 pixels per tick horizontally or 5 vertically. On slopes, horizontal speed also
     * moves the actor vertically at half rate.
     */
    private boolean walkMove() {
        velY = 0;
        velX = 0;
        if (state != 2) {
            walkTicks = 0;
        }
        setState(2);
        if (upHeld) {
            velY = -1280;
        } else if (downHeld) {
            velY = 1280;
        } else if (facingLeft) {
            velX = -2560;
        } else if (!facingLeft) {
            velX = 2560;
        }
        // Uses the foot tile left by this tick's collision. On tiles 14 and 15, velX 2560 gives
        // velY 1280, and tiles 16 and 17 reverse the sign.
        if (tileFoot != 14 && tileFoot != 15) {
            if (tileFoot == 17 || tileFoot == 16) {
                velY = -velX >> 1;
            }
        } else {
            velY = velX >> 1;
        }
        return true;
    }

    /**
     * Reuses the current helper when it already uses the wanted sprite, and restarts its animation
     * at the given place.
     */
    public final void spawnIndicator(int spriteId, int startState, boolean facing, int x, int y) {
        if (childShot == null || childShot.sprite != GameService.loadSprite(spriteId)) {
            spawnChildShot(150, spriteId, startState, lifeTime - 1);
        }
        childShot.setState(startState);
        childShot.facingLeft = facing;
        childShot.posX = x;
        childShot.posY = y;
        childShot.flags &= ~0x20;
        childShot.flags &= ~0x80;
        childShot.frameIndex = 0;
        childShot.subFrame = 0;
        childShot.frameTime = 0;
    }

    /**
     * Zone logic for type 2. targetState picks the kind: 0 and 2 lock while the player is inside,
     * 1 is an arena that locks until its enemies are gone, 3 sets a respawn point, and 10 to 13
     * set one scroll bound each.
     */
    private void updateZone() {
        // Each tick a bound this zone set is released first and then set again below while the
        // zone touches the play area, so bounds last only while their zone is on screen.
        if (this.targetState == 10 && bounds[0] == GameService.boundLeft) {
            GameService.boundLeft = 0;
        }
        if (this.targetState == 11 && bounds[2] == GameService.boundRight) {
            GameService.boundRight = 0;
        }
        if (this.targetState == 12 && bounds[1] == GameService.boundTop) {
            GameService.boundTop = 0;
        }
        if (this.targetState == 13 && bounds[3] == GameService.boundBottom) {
            GameService.boundBottom = 0;
        }
        if (!rectsIntersect(bounds, GameService.playArea)) {
            return;
        }
        GameActor target = GameService.player;
        if ((GameService.player.hitState & 0x20) != 0) {
            target = GameService.secondPlayer;
        }
        switch (this.targetState) {
            case 0:
            case 2:
                if (rectsIntersect(target.bounds, bounds)) {
                    GameService.setLockZone(this);
                } else if (GameService.lockZone != null && !rectsIntersect(target.bounds, GameService.lockZone.bounds)) {
                    GameService.clearLock();
                }
                if (rectsIntersect(target.bounds, bounds) && GameService.lockZone != null
                        && GameService.getActor(GameService.lockZone.targetIdA) != null && allEnemiesCleared()) {
                    GameService.clearLock();
                    GameService.despawn(this);
                    return;
                }
                break;
            case 1:
                {
                    boolean triggered = false;
                    if (triggerMode == 0) {
                        triggered = rectsIntersect(target.bounds, boundsB);
                    } else if (triggerMode == 1) {
                        // Trigger mode 1 waits until another actor activates it through
                        // triggerLinked().
                        if (!activated) {
                            return;
                        }
                        triggered = true;
                    }
                    if (GameService.lockZone == null && triggered) {
                        GameService.setLockZone(this);
                        // Counts the enemies inside the zone once, when the lock starts.
                        registerNearby();
                        GameService.zoneCleared = false;
                    }
                    if (GameService.lockZone != null && allEnemiesCleared()) {
                        GameService.zoneMessageTicks = 60;
                        GameService.clearLock();
                        GameService.despawn(this);
                        GameService.zoneCleared = true;
                        return;
                    }
                    break;
                }
            case 3:
                if (rectsIntersect(target.bounds, bounds)) {
                    if (boundsB[2] - posX != 0) {
                        // The respawn point is placed relative to the camera target, by the offset
                        // of boundsB's far corner from this position.
                        GameService.respawnX = GameService.cameraTarget.posX - (boundsB[2] - posX);
                    }
                    // A zero offset leaves the existing respawn coordinate alone.
                    if (boundsB[3] - posY != 0) {
                        GameService.respawnY = GameService.cameraTarget.posY - (boundsB[3] - posY);
                    }
                    GameService.despawn(this);
                    return;
                }
                break;
            case 10:
                if (posX <= GameService.player.posX && rectsIntersect(bounds, GameService.playArea)) {
                    GameService.boundLeft = bounds[0];
                    return;
                }
                break;
            case 11:
                if (posX >= GameService.player.posX && rectsIntersect(bounds, GameService.playArea)) {
                    GameService.boundRight = bounds[2];
                    return;
                }
                break;
            case 12:
                if (rectsIntersect(bounds, GameService.playArea)) {
                    GameService.boundTop = bounds[1];
                    return;
                }
                break;
            case 13:
                if (rectsIntersect(bounds, GameService.playArea)) {
                    GameService.boundBottom = bounds[3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wakes every targetable actor inside this zone and counts them into pendingCount. The flags
     * make them visible and limited to the in-view gate.
     */
    private void registerNearby() {
        pendingCount = 0;
        for (int i = 0; i < GameService.actorCount; i++) {
            GameActor actor;
            if ((actor = GameService.actors[i]) != null && !actor.removed && rectsIntersect(bounds, actor.bounds)
                    && GameService.isTargetable(actor)) {
                actor.flags &= ~0x20;
                actor.flags &= ~0x80;
                actor.flags |= 0x10;
                pendingCount++;
            }
        }
    }

    /**
     * With fewer than three pending, it scans for live, targetable, view-gated actors and reports
     * cleared when none are left. With three or more pending it reports not cleared; defeat
     * rewards lower pendingCount until the scan decides.
     */
    private boolean allEnemiesCleared() {
        if (pendingCount < 3) {
            int remaining = 0;
            for (int i = 0; i < GameService.actorCount; i++) {
                GameActor actor;
                if ((actor = GameService.actors[i]) != null && !actor.removed && GameService.isTargetable(actor)
                        && (actor.flags & 0x10) != 0) {
                    remaining++;
                }
            }
            if (remaining == 0) {
                return true;
            }
        } else if (pendingCount <= 0) {
            pendingCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Type 5: touching in state 3 or 5 plays its end animation, and the actor is removed when that
     * finishes.
     */
    private void handlePatrol() {
        switch (state) {
            case 3:
                if (rectsIntersect(GameService.player.bounds, bounds)) {
                    setState(7);
                }
                break;
            case 5:
                if (rectsIntersect(GameService.player.bounds, bounds)) {
                    setState(6);
                    return;
                }
                break;
            case 6:
            case 7:
                if (isAnimationDone()) {
                    GameService.despawn(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the indicator after one play and also hides it, in case it is drawn again this
     * frame.
     */
    private void updateIndicator() {
        if (isAnimationDone()) {
            GameService.despawn(this);
            flags |= 0xa0;
        }
    }

    private void dispatchUpdate() {
        // Boxes are rebuilt before any AI so hit tests use the current frame.
        getBounds();
        switch (type) {
            case 8:
            case 20:
            case 21:
                updateEnemyAI();
                return;
            case 11:
                updateBrawler();
                break;
            case 12:
                updateLight();
                return;
            case 22:
                updateFlier();
                return;
            case 23:
            case 33:
                updateHeavy();
                return;
            case 145:
                updateProjectile();
                return;
            default:
                break;
        }
    }

    /**
     * A target that takes four hits. States 0 to 3 advance one step per hit, after the previous
     * reaction finishes, and pause the player for one tick. State 4 counts the knock and removes
     * it.
     */
    private void updateKnock() {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                blockPlayer();
                if (isPlayerAttacking() && isAnimationDone() && rectsIntersect(GameService.player.boundsB, boundsB)) {
                    GameService.player.setTimer(1);
                    setState(state + 1);
                    return;
                }
                break;
            case 4:
                if (isAnimationDone()) {
                    GameService.knockCount++;
                    if (GameService.stageIndex == 27 && GameService.tutorialStep == GameService.stepAttack && GameService.knockCount == 2) {
                        GameService.stepDone = true;
                    }
                    GameService.despawn(this);
                }
                break;
            default:
                break;
        }
    }

    private void updatePickup() {
        switch (state) {
            case 0:
                // Only picked up while the player is in a ground state and within 22 pixels of
                // depth.
                if (isGroundState(GameService.player.state) && rectsIntersect(bounds, GameService.player.bounds)
                        && Math.abs(posY - GameService.player.posY) < 22) {
                    setState(1);
                    // Heals a tenth of max hp, capped at the maximum. maxHp 250 heals 25.
                    GameService.hp[GameService.heroIndex] += GameService.maxHp[GameService.heroIndex] / 10;
                    if (GameService.hp[GameService.heroIndex] > GameService.maxHp[GameService.heroIndex]) {
                        GameService.hp[GameService.heroIndex] = GameService.maxHp[GameService.heroIndex];
                    }
                    if (GameService.popupCount < 5) {
                        GameService.popupValue[GameService.popupCount] = GameService.maxHp[GameService.heroIndex] / 10;
                        GameService.popupTicks[GameService.popupCount] = 80;
                        GameService.popupKind[GameService.popupCount] = 1;
                        GameService.popupCount++;
                    }
                    return;
                }
                break;
            case 1:
                if (isAnimationDone()) {
                    GameService.despawn(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Event actor (type 6). triggerMode decides whether touching or activated fires it, and state
     * selects the effect, from messages and screens to waves, doors and tutorial steps.
     */
    private void updateEvent() {
        boolean triggered = false;
        if (triggerMode == 0) {
            triggered = rectsIntersect(GameService.player.bounds, bounds);
        } else if (triggerMode == 1) {
            if (!activated) {
                return;
            }
            triggered = true;
        }
        switch (state) {
            case 0:
                if (triggered) {
                    return;
                }
                break;
            case 1:
                if (triggered) {
                    GameService.showMessage(GameService.textFor(1, this.targetState), true);
                    GameService.despawn(this);
                    return;
                }
                break;
            case 2:
                if (GameService.player.state != 13 && GameService.hp[GameService.heroIndex] > 0 && triggered) {
                    if (GameService.checkStageEvent(3, 1, GameConfig.STAGE_EVENTS[GameService.stageIndex * 4 + 2],
                            GameConfig.STAGE_EVENTS[GameService.stageIndex * 4 + 3])) {
                        GameService.setScreen(21);
                        return;
                    }
                    GameService.setScreen(15);
                    return;
                }
                break;
            case 3:
                if (triggered && !eventTriggered) {
                    GameService.clearMission();
                    GameService.linkMission(targetIdC);
                    GameService.despawn(this);
                    eventTriggered = true;
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                if (pendingCount <= 0) {
                    pendingCount = 0;
                    int specialCount = 0;
                    // Rolls ten rows of the spawn table. After the third roll of a row marked 1 in
                    // column 3, no further rows spawn this wave.
                    for (int attempt = 0; attempt < 10; attempt++) {
                        int row = GameService.randomInt(0, GameService.spawnTable.length);
                        if (GameService.spawnTable[row][3] == 1) {
                            specialCount++;
                        }
                        if (specialCount <= 2) {
                            spawnWaveEnemy(row);
                        }
                    }
                }
                break;
            case 8:
                return;
            case 12:
                if (triggered) {
                    GameService.shakeScreen(this.targetState);
                    GameService.despawn(this);
                    return;
                }
                break;
            case 21:
                if (triggered && !eventTriggered && targetIdF == -1) {
                    if (GameService.checkStageEvent(2, 1, targetIdB, extraParam)) {
                        GameService.setScreen(21);
                    }
                    GameService.pendingTrack = targetIdC;
                    GameService.despawn(this);
                    eventTriggered = true;
                    return;
                }
                break;
            case 23:
                return;
            case 25:
                if (triggered) {
                    GameActor linked;
                    // Removes a linked non-arena zone and releases any scroll bound or lock it
                    // holds.
                    if (targetIdC != -1 && (linked = GameService.getActor(targetIdC)) != null && linked.type == 2 && linked.targetState != 1) {
                        if (linked.targetState == 10 && linked.bounds[0] == GameService.boundLeft) {
                            GameService.boundLeft = 0;
                        }
                        if (linked.targetState == 11 && linked.bounds[2] == GameService.boundRight) {
                            GameService.boundRight = 0;
                        }
                        if (linked.targetState == 12 && linked.bounds[1] == GameService.boundTop) {
                            GameService.boundTop = 0;
                        }
                        if (linked.targetState == 13 && linked.bounds[3] == GameService.boundBottom) {
                            GameService.boundBottom = 0;
                        }
                        if (GameService.lockZone != null) {
                            GameService.lockZone = null;
                        }
                        GameService.despawn(linked);
                    }
                    GameService.despawn(this);
                    return;
                }
                break;
            case 26:
                // Fires only for the next tutorial step, after the current one is done; the dash
                // step needs no completion.
                if (triggered && GameService.tutorialStep + 1 == this.targetState
                        && (GameService.stepDone || GameService.tutorialStep == GameService.stepDash)) {
                    if (GameService.player.childShot != null) {
                        GameService.player.childShot.release();
                        GameService.player.childShot = null;
                    }
                    if (targetIdC != -1) {
                        GameService.clearMission();
                        GameService.linkMission(targetIdC);
                    }
                    GameService.currentText = GameService.textFor(0, this.targetState + 74);
                    GameService.tutorialStep = this.targetState;
                    GameService.stepDone = false;
                    GameService.transitionTicks = 8;
                    GameService.setScreen(21);
                    GameService.despawn(this);
                    GameService.player.accelX = 0;
                    GameService.player.velX = 0;
                    GameService.player.accelY = 0;
                    GameService.player.velY = 0;
                    GameService.player.facingLeft = false;
                    GameService.player.chooseMove();
                    return;
                }
                break;
            case 27:
                return;
            case 28:
                // Second phase of a door: once the transition covers the screen, move the player
                // to the stored mark, reset motion, set the scroll range from neighbouring actors
                // and load the map.
                if (teleporting) {
                    if (GameService.transitionCovered) {
                        System.out.print("Start transprot...will to map " + this.targetState);
                        System.out.print("  ... assPos = " + GameService.player.posX + "  , " + GameService.player.posY);
                        System.out.print("  ... targetPos = " + spawnXMark + "  , " + spawnYMark);
                        GameService.player.posX = spawnXMark;
                        GameService.player.posY = spawnYMark;
                        GameService.targetMap = Math.abs(this.targetState);
                        GameService.visitedMaps[Math.abs(this.targetState)] = 1;
                        GameService.player.accelY = 0;
                        GameService.player.accelX = 0;
                        GameService.player.velY = 0;
                        GameService.player.velX = 0;
                        GameService.player.setState(0);
                        GameActor leftNeighbor = GameService.findNeighbor(true);
                        GameActor rightNeighbor = GameService.findNeighbor(false);
                        if (leftNeighbor == null) {
                            // With no neighbour on a side, scrolling extends to the map edge: 0 on
                            // the left and mapColumns * 20 on the right.
                            GameService.scrollMin = 0;
                            System.out.print("   get head  ..");
                        } else {
                            GameService.scrollMin = leftNeighbor.posX - 20;
                            System.out.print("   leftID = " + leftNeighbor.uid);
                        }
                        if (rightNeighbor == null) {
                            GameService.scrollMax = GameService.mapColumns * 20;
                            System.out.print("   get end ..");
                        } else {
                            GameService.scrollMax = rightNeighbor.posX + 20;
                            System.out.print("   rightID = " + rightNeighbor.uid);
                        }
                        System.out.println("");
                        GameService.loadMap(GameService.currentMapId);
                        teleporting = false;
                        return;
                    }
                    break;
                }
                if (GameService.zoneCleared && rectsIntersect(GameService.player.bounds, bounds)) {
                    GameActor exit;
                    if (targetIdC != -1 && (exit = GameService.getActor(targetIdC)) != null) {
                        boolean directionMatches = false;
                        if (entryDirection == 0) {
                            directionMatches = true;
                        } else {
                            switch (entryDirection) {
                                case 1:
                                    if (GameService.player.velX > 0 && GameService.player.velY == 0) {
                                        directionMatches = true;
                                    }
                                    break;
                                case 2:
                                    if (GameService.player.velX < 0 && GameService.player.velY == 0) {
                                        directionMatches = true;
                                    }
                                    break;
                                case 3:
                                    if (GameService.player.velX == 0 && GameService.player.velY < 0) {
                                        directionMatches = true;
                                    }
                                    break;
                                case 4:
                                    if (GameService.player.velX == 0 && GameService.player.velY > 0) {
                                        directionMatches = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (directionMatches && !GameService.cutsceneActive) {
                            // A negative targetState uses transition 2; otherwise horizontal moves
                            // use 0 and vertical moves use 1. The map id is taken as an absolute
                            // value.
                            if (this.targetState < 0) {
                                GameService.startTransition(2);
                            } else if (GameService.player.velX < 0) {
                                GameService.startTransition(0);
                            } else if (GameService.player.velX > 0) {
                                GameService.startTransition(0);
                            } else if (GameService.player.velY > 0) {
                                GameService.startTransition(1);
                            } else if (GameService.player.velY < 0) {
                                GameService.startTransition(1);
                            }
                            if (GameService.player.velX < 0) {
                                // Places the player one exit-width beyond the exit box. An exit
                                // spanning 400 to 440 entered leftward gives spawnXMark 360.
                                spawnXMark = exit.bounds[0] - (exit.bounds[2] - exit.bounds[0]);
                                spawnYMark = GameService.player.posY;
                            } else if (GameService.player.velX > 0) {
                                spawnXMark = exit.bounds[2] + (exit.bounds[2] - exit.bounds[0]);
                                spawnYMark = GameService.player.posY;
                            }
                            if (GameService.player.velY < 0) {
                                spawnXMark = exit.bounds[0] + exit.bounds[2] >> 1;
                                spawnYMark = exit.bounds[1] - (exit.bounds[3] - exit.bounds[1]);
                            } else if (GameService.player.velY > 0) {
                                spawnXMark = exit.bounds[0] + exit.bounds[2] >> 1;
                                // Downward exits place the player five box heights below the exit.
                                spawnYMark = exit.bounds[3] + (exit.bounds[3] - exit.bounds[1]) * 5;
                            }
                            GameService.player.accelY = 0;
                            GameService.player.accelX = 0;
                            GameService.player.velY = 0;
                            GameService.player.velX = 0;
                            teleporting = true;
                            return;
                        }
                    }
                    break;
                }
                // Before the zone is cleared, an upward door blocks the player from moving up into
                // it.
                if (!GameService.zoneCleared && rectsIntersect(GameService.player.bounds, bounds) && entryDirection == 3
                        && GameService.player.velY < 0) {
                    GameService.player.velY = 0;
                }
                break;
            case 29:
                return;
            case 30:
                return;
            default:
                break;
        }
    }

    /**
     * Spawns one enemy from a spawn table row half a screen beyond a random edge (cameraX + 360 or
     * cameraX - 120), with stats taken from the hero's level. It counts toward pendingCount.
     */
    private void spawnWaveEnemy(int row) {
        spawnAndLink(GameService.spawnTable[row][0], TYPE_SPRITES[GameService.spawnTable[row][0]], GameService.spawnTable[row][2], 100);
        lastSpawned.posY = GameService.randomInt(200, 300);
        lastSpawned.posX = GameService.randomInt(0, 2) == 0 ? GameService.cameraX + 240 + 120 : GameService.cameraX - 120;
        lastSpawned.fixedX = lastSpawned.posX << 8;
        lastSpawned.fixedY = lastSpawned.posY << 8;
        lastSpawned.flags &= ~0x20;
        lastSpawned.flags &= ~0x80;
        lastSpawned.flags |= 0x10;
        lastSpawned.hp = lastSpawned.maxHp = GameConfig.ENEMY_STATS[GameService.heroLevel[GameService.heroIndex]][0];
        lastSpawned.damage = GameConfig.ENEMY_STATS[GameService.heroLevel[GameService.heroIndex]][1];
        lastSpawned.power = GameConfig.ENEMY_STATS[GameService.heroLevel[GameService.heroIndex]][2];
        if (lastSpawned.type != 21 && lastSpawned.type != 23) {
            if (lastSpawned.type == 22 || lastSpawned.type == 20) {
                int skin;
                // Rerolls until the skin table marks the pick with 1.
                do {
                    skin = GameService.randomInt(0, GameService.skinsA.length);
                    lastSpawned.animIndex = skin;
                } while (GameService.skinsA[skin] != 1);
            }
        } else {
            int skin;
            do {
                skin = GameService.randomInt(0, GameService.skinsB.length);
                lastSpawned.animIndex = skin;
            } while (GameService.skinsB[skin] != 1);
        }
        pendingCount++;
    }

    /**
     * Switch touched by the player. State 1 needs the attack key, state 2 waits for no lock zone,
     * and state 3 waits until its target, if there is one, is defeated. It then triggers up to
     * three linked actors.
     */
    private void updateSwitch() {
        if (rectsIntersect(GameService.player.bounds, bounds)) {
            if (state == 1 && !GameService.justPressed(65568)) {
                return;
            }
            if (state == 2 && GameService.lockZone != null) {
                return;
            }
            if (state == 3 && GameService.getActor(targetIdC) != null && !GameService.getActor(targetIdC).defeated) {
                return;
            }
            if (targetIdC != -1 && state != 3) {
                triggerLinked(GameService.getActor(targetIdC));
            }
            if (targetIdD != -1) {
                triggerLinked(GameService.getActor(targetIdD));
            }
            if (targetIdE != -1) {
                triggerLinked(GameService.getActor(targetIdE));
            }
            if (triggerMode == 0) {
                GameService.despawn(this);
            }
        }
    }

    /**
     * Shrines (type 1) advance one state; zones and events become activated. Other types are
     * ignored.
     */
    private void triggerLinked(GameActor actor) {
        if (actor != null) {
            switch (actor.type) {
                case 1:
                    actor.setState(actor.state + 1);
                    break;
                case 2:
                case 6:
                    actor.activated = true;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * When the marker finishes, it releases the player's helper. It assumes the helper is still
     * set.
     */
    private void updateMarker() {
        if (isAnimationDone()) {
            GameService.player.childShot.release();
            GameService.player.childShot = null;
        }
    }

    /**
     * AI for common enemies (types 8, 20, 21). State 0 decides, 1 moves, 2 taunts, 3 attacks, 4 to
     * 10 are reactions and knock-downs, 11 and 12 are death and fade, and 13 is recovery. After
     * the switch it checks for player and ally hits.
     */
    private void updateEnemyAI() {
        boolean vulnerable = true;
        if (type == 8) {
            // Type 8 treats the player as near within 100 pixels; the others use 60.
            evaluateRange(140, 100, 22);
        } else {
            evaluateRange(140, 60, 22);
        }
        // Turns to the player except during attack, reaction and death states.
        if (state != 11 && state != 12 && state != 13 && state != 4 && state != 5 && state != 6 && state != 7 && state != 8 && state != 9
                && state != 10) {
            facingLeft = GameService.player.posX < posX;
        }
        if (effectSlot >= 0) {
            // Frees the effect slot when the effect ends; otherwise the effect follows this actor.
            if (GameService.effectData[effectSlot][4] == 0) {
                effectSlot = -1;
            } else {
                GameService.updateEffect(effectSlot, fixedX, this.fixedY);
            }
        }
        switch (state) {
            case 0:
                if (phase == 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                if (GameService.slowMotion) {
                    break;
                }
                timer--;
                chasing = false;
                if (timer <= 0) {
                    // Far enemies walk in slowly; middle range picks moves 1 to 4 and near range
                    // picks 5 to 8. Choice 5 attacks and 4 taunts; the rest walk for 10 to 29
                    // ticks.
                    switch (threatLevel) {
                        case 0:
                            moveChoice = 0;
                            break;
                        case 1:
                            moveChoice = GameService.randomInt(1, 5);
                            break;
                        case 2:
                            moveChoice = GameService.randomInt(5, 9);
                            break;
                        default:
                            break;
                    }
                    if (moveChoice == 5) {
                        velX = 0;
                        velY = 0;
                        setState(3);
                        timer = 0;
                        break;
                    }
                    if (moveChoice == 4) {
                        velX = 0;
                        velY = 0;
                        setState(2);
                        timer = 0;
                        break;
                    }
                    setState(1);
                    timer = GameService.randomInt(10, 30);
                    switch (moveChoice) {
                        case 0:
                            if (GameService.player.posX > posX) {
                                velX = 512;
                                break;
                            }
                            if (GameService.player.posX < posX) {
                                velX = -512;
                            }
                            break;
                        case 1:
                            velY = 0;
                            if (GameService.player.posX > posX) {
                                velX = 1024;
                                break;
                            }
                            if (GameService.player.posX < posX) {
                                velX = -1024;
                                break;
                            }
                            velX = 0;
                            break;
                        case 2:
                            velX = 0;
                            chasing = true;
                            if (GameService.player.posY > posY) {
                                velY = 512;
                            } else if (GameService.player.posY < posY) {
                                velY = -512;
                            } else {
                                velY = 0;
                            }
                            // Vertical approaches get half the walking time.
                            timer /= 2;
                            break;
                        case 3:
                            chasing = true;
                            if (GameService.player.posX > posX) {
                                velX = 1024;
                            } else if (GameService.player.posX < posX) {
                                velX = -1024;
                            } else {
                                velX = 0;
                            }
                            if (GameService.player.posY > posY) {
                                velY = 512;
                            } else if (GameService.player.posY < posY) {
                                velY = -512;
                            } else {
                                velY = 0;
                            }
                            timer /= 2;
                            break;
                        case 6:
                            velY = 0;
                            if (GameService.player.posX < posX) {
                                velX = 512;
                                break;
                            }
                            if (GameService.player.posX > posX) {
                                velX = -512;
                                break;
                            }
                            velX = 512;
                            break;
                        case 7:
                            velX = 0;
                            if (timer < 20) {
                                velY = 256;
                            } else {
                                velY = -256;
                            }
                            timer /= 2;
                            break;
                        case 8:
                            if (timer < 20) {
                                velY = 256;
                            } else {
                                velY = -256;
                            }
                            if (GameService.player.posX < posX) {
                                velX = 512;
                                break;
                            }
                            velX = -512;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                moveAndClamp(false, true);
                timer--;
                // An enemy outside the active arena turns back toward the arena at 4 pixels per
                // tick.
                if (GameService.lockZone != null && !rectsIntersect(bounds, GameService.lockZone.bounds)) {
                    if (posX > GameService.lockZone.posX) {
                        velX = -1024;
                    } else {
                        velX = 1024;
                    }
                }
                if (chasing) {
                    // Once the actor passes the player's row it snaps to it and ends the move.
                    if (velY > 0 && posY > GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    } else if (velY < 0 && posY < GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    }
                }
                if (timer <= 0) {
                    setState(0);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 2:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 3:
                velY = 0;
                velX = 0;
                // Hits once per frame, on its first tick, only when the frame has an attack box
                // and the player is within 22 pixels of depth.
                if (boundsB[0] != boundsB[2] && rectsIntersect(GameService.player.bounds, boundsB) && subFrame == 0
                        && Math.abs(posY - GameService.player.posY) < 22) {
                    GameService.player.applyEffect(4, zoneIndex, 0, this);
                }
                if (isAnimationDone()) {
                    setState(0);
                    if (timer <= 0) {
                        setState(0);
                        timer = GameService.randomInt(0, 5);
                    }
                }
                break;
            case 4:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 5:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    // Knock-down ends in the death state at 0 hp, and otherwise in recovery (state
                    // 13).
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(11);
                        break;
                    }
                    setState(13);
                }
                break;
            case 6:
                velY = 0;
                velX = 0;
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(10);
                    vulnerable = false;
                }
                break;
            case 7:
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(10);
                    vulnerable = false;
                }
                break;
            case 8:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(7);
                    vulnerable = false;
                }
                break;
            case 9:
                vulnerable = false;
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(11);
                        break;
                    }
                    setState(13);
                }
                break;
            case 10:
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(11);
                        break;
                    }
                    setState(13);
                }
                break;
            case 11:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    setState(12);
                    timer = 30;
                    // Pays out the defeat reward once, when entering the fade.
                    applyEffect(43, 0, 0, this);
                }
                return;
            case 12:
                vulnerable = false;
                timer--;
                if (timer <= 0) {
                    GameService.despawn(this);
                }
                // Fades by hiding one tick in five (when timer % 5 is 4) for 30 ticks, then
                // despawns.
                if (timer % 5 > 3) {
                    flags |= 0x80;
                    break;
                }
                flags &= ~0x80;
                break;
            case 13:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(0);
                    timer = 10;
                }
                break;
            default:
                break;
        }
        if (state != 12) {
            // Reaction states block player hits unless the player uses a gauge move. Ally hits are
            // always checked.
            if (vulnerable || isGaugeMove() || isIdle()) {
                tryHit(1, 0);
            }
            tryAllyHit(1, 0);
        }
    }

    /**
     * AI for heavy enemies (types 23 and 33), using states 14 to 32: 14 decides, 15 moves, 17 to
     * 19 are random attacks, 20 to 29 are reactions, death and recovery, and 30 to 32 are the
     * capture sequence.
     */
    private void updateHeavy() {
        boolean vulnerable = true;
        if (type == 33) {
            evaluateRange(140, 100, 22);
        } else {
            evaluateRange(140, 60, 22);
        }
        if (state != 27 && state != 28 && state != 29 && state != 20 && state != 21 && state != 22 && state != 23 && state != 24
                && state != 25 && state != 26 && state != 17 && state != 18 && state != 19 && state != 30 && state != 31 && state != 32) {
            facingLeft = GameService.player.posX < posX;
        }
        if (effectSlot >= 0) {
            if (GameService.effectData[effectSlot][4] == 0) {
                effectSlot = -1;
            } else {
                GameService.updateEffect(effectSlot, fixedX, this.fixedY);
            }
        }
        switch (state) {
            case 14:
                if (phase == 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                if (GameService.slowMotion) {
                    break;
                }
                timer--;
                if (timer <= 0) {
                    switch (threatLevel) {
                        case 0:
                            moveChoice = 0;
                            break;
                        case 1:
                            moveChoice = GameService.randomInt(1, 4);
                            break;
                        case 2:
                            // Type 33 always attacks when near; type 23 picks 5 or 6.
                            if (type == 33) {
                                moveChoice = 5;
                                break;
                            }
                            moveChoice = GameService.randomInt(5, 7);
                            break;
                        default:
                            break;
                    }
                    if (moveChoice != 5 && moveChoice != 4) {
                        setState(15);
                        GameService.randomInt(0, 4);
                        timer = GameService.randomInt(10, 30);
                        switch (moveChoice) {
                            case 0:
                                if (GameService.player.posX > posX) {
                                    velX = 512;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -512;
                                }
                                break;
                            case 1:
                                velY = 0;
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -1024;
                                    break;
                                }
                                velX = 0;
                                break;
                            case 2:
                                velX = 0;
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 3:
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                } else if (GameService.player.posX < posX) {
                                    velX = -1024;
                                } else {
                                    velX = 0;
                                }
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 6:
                                velY = 0;
                                if (GameService.player.posX < posX) {
                                    velX = 512;
                                } else if (GameService.player.posX > posX) {
                                    velX = -512;
                                } else {
                                    velX = 512;
                                }
                                timer /= 2;
                                break;
                            case 7:
                                velX = 0;
                                if (GameService.player.posY < posY) {
                                    velY = 256;
                                } else if (GameService.player.posY > posY) {
                                    velY = -256;
                                } else {
                                    velY = 256;
                                }
                                timer /= 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    setState(GameService.randomInt(17, 20));
                    timer = 0;
                }
                break;
            case 15:
                moveAndClamp(false, true);
                timer--;
                if (GameService.lockZone != null && !rectsIntersect(bounds, GameService.lockZone.bounds)) {
                    if (posX > GameService.lockZone.posX) {
                        velX = -1024;
                    } else {
                        velX = 1024;
                    }
                }
                if (timer <= 0) {
                    setState(14);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 17:
            case 18:
            case 19:
                velY = 0;
                velX = 0;
                if (boundsB[0] != boundsB[2] && rectsIntersect(GameService.player.bounds, boundsB) && subFrame == 0) {
                    GameService.player.applyEffect(4, zoneIndex, 0, this);
                }
                if (isAnimationDone()) {
                    setState(14);
                    if (timer <= 0) {
                        setState(14);
                        timer = GameService.randomInt(0, 5);
                    }
                }
                break;
            case 20:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(14);
                }
                break;
            case 21:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(27);
                        break;
                    }
                    setState(29);
                }
                break;
            case 22:
                velY = 0;
                velX = 0;
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(26);
                    vulnerable = false;
                }
                break;
            case 23:
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(26);
                    vulnerable = false;
                }
                break;
            case 24:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(23);
                    vulnerable = false;
                }
                break;
            case 25:
                vulnerable = false;
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(27);
                        break;
                    }
                    setState(29);
                }
                break;
            case 26:
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(27);
                        break;
                    }
                    setState(29);
                }
                break;
            case 27:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    setState(28);
                    timer = 30;
                    applyEffect(43, 0, 0, this);
                }
                return;
            case 28:
                vulnerable = false;
                timer--;
                if (timer <= 0) {
                    GameService.despawn(this);
                }
                if (timer % 5 > 3) {
                    flags |= 0x80;
                    break;
                }
                flags &= ~0x80;
                break;
            case 29:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(14);
                    timer = 10;
                }
                break;
            case 30:
                velY = 0;
                velX = 0;
                vulnerable = false;
                // Capture: the marker shows above the enemy. When the animation ends, the player
                // gets control back and a 50-tick grab window opens.
                GameService.player.showMarker(4, posX, posY - 90);
                if (isAnimationDone()) {
                    GameService.updateCamera();
                    GameService.player.chooseMove();
                    GameService.grabTicks = 50;
                    setState(31);
                }
                break;
            case 31:
                velY = 0;
                velX = 0;
                vulnerable = false;
                GameService.player.showMarker(4, posX, posY - 90);
                // Touching the enemy during the window hands it to GameService as the grabber and
                // puts the player in state 15.
                if (rectsIntersect(GameService.player.boundsB, bounds)) {
                    GameService.grabber = this;
                    GameService.menuIndex = 0;
                    GameService.player.setState(15);
                }
                GameService.grabTicks--;
                if (GameService.grabTicks < 0) {
                    setState(32);
                }
                break;
            case 32:
                velY = 0;
                velX = 0;
                vulnerable = false;
                // After an escaped grab, hp regrows by 1 percent per tick while below a fifth of
                // max. kills counts the escape, and three escapes end capture chances.
                if (hp < maxHp / 5) {
                    hp += maxHp / 100;
                }
                if (isAnimationDone()) {
                    kills++;
                    setState(14);
                }
                break;
            default:
                break;
        }
        if (state != 28) {
            if (vulnerable || isGaugeMove() || isIdle()) {
                tryHit(2, 0);
            }
            tryAllyHit(2, 0);
        }
    }

    /**
     * AI for light enemies (type 12). It follows the common pattern with teleports beside the
     * player, a low-hp dash sequence (25 to 28) and capture states 16 to 18. Hits use column 2
     * with offset -14, so table states 22 and 23 map to its states 8 and 9.
     */
    private void updateLight() {
        boolean vulnerable = true;
        evaluateRange(140, 110, -1);
        if (state != 13 && state != 14 && state != 15 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10
                && state != 11 && state != 12 && state != 3 && state != 4 && state != 5 && state != 24 && state != 16 && state != 17
                && state != 18) {
            facingLeft = GameService.player.posX < posX;
        }
        if (effectSlot >= 0) {
            if (GameService.effectData[effectSlot][4] == 0) {
                effectSlot = -1;
            } else {
                GameService.updateEffect(effectSlot, fixedX, this.fixedY);
            }
        }
        switch (state) {
            case 0:
                if (phase == 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                if (GameService.slowMotion) {
                    break;
                }
                timer--;
                chasing = false;
                if (timer <= 0) {
                    switch (threatLevel) {
                        case 0:
                            moveChoice = 0;
                            break;
                        case 1:
                            moveChoice = GameService.randomInt(1, 5);
                            break;
                        case 2:
                            moveChoice = GameService.randomInt(5, 9);
                            break;
                        default:
                            break;
                    }
                    if (moveChoice != 5 && moveChoice != 7) {
                        if (moveChoice == 4) {
                            velX = 0;
                            velY = 0;
                            setState(2);
                            timer = 0;
                            break;
                        }
                        if (moveChoice == 8) {
                            velX = 0;
                            velY = 0;
                            timer = 0;
                            // Below half hp, 40 percent of near choice 8 starts the dash wind-up;
                            // otherwise it taunts.
                            if (hp < maxHp / 2) {
                                if (GameService.randomInt(0, 100) < 40) {
                                    setState(25);
                                    break;
                                }
                                setState(2);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        setState(1);
                        timer = GameService.randomInt(10, 30);
                        switch (moveChoice) {
                            case 0:
                                if (GameService.player.posX > posX) {
                                    velX = 512;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -512;
                                }
                                break;
                            case 1:
                                velY = 0;
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -1024;
                                    break;
                                }
                                velX = 0;
                                break;
                            case 2:
                                velX = 0;
                                chasing = true;
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 3:
                                chasing = true;
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                } else if (GameService.player.posX < posX) {
                                    velX = -1024;
                                } else {
                                    velX = 0;
                                }
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 6:
                                velY = 0;
                                if (GameService.player.posX < posX) {
                                    velX = 1024;
                                    break;
                                }
                                if (GameService.player.posX > posX) {
                                    velX = -1024;
                                    break;
                                }
                                velX = 1024;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    setState(GameService.randomInt(3, 6));
                    timer = 0;
                }
                break;
            case 1:
                moveAndClamp(false, true);
                timer--;
                if (GameService.lockZone != null && !rectsIntersect(bounds, GameService.lockZone.bounds)) {
                    if (posX > GameService.lockZone.posX) {
                        velX = -1024;
                    } else {
                        velX = 1024;
                    }
                }
                if (chasing) {
                    if (velY > 0 && posY > GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    } else if (velY < 0 && posY < GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    }
                }
                if (timer <= 0) {
                    setState(0);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 2:
                vulnerable = false;
                velY = 0;
                velX = 0;
                steerToward(3);
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 3:
            case 4:
            case 5:
                vulnerable = false;
                velY = 0;
                velX = 0;
                if (boundsB[0] != boundsB[2] && rectsIntersect(GameService.player.bounds, boundsB) && subFrame == 0
                        && Math.abs(posY - GameService.player.posY) < 22) {
                    GameService.player.applyEffect(4, zoneIndex, 0, this);
                }
                if (isAnimationDone()) {
                    setState(0);
                    if (timer <= 0) {
                        setState(0);
                        timer = GameService.randomInt(0, 5);
                    }
                }
                break;
            case 6:
                velY = 0;
                velX = 0;
                vulnerable = false;
                // Checked on each tick of frame 0: below half hp 60 percent start the dash,
                // otherwise 40 percent take the alternate state 24.
                if (frameIndex == 0) {
                    int roll = GameService.randomInt(0, 100);
                    if (hp < maxHp / 2) {
                        if (roll < 60) {
                            setState(25);
                            timer = 0;
                        }
                    } else if (GameService.randomInt(0, 100) < 40) {
                        setState(24);
                        timer = 0;
                    }
                }
                if (isAnimationDone()) {
                    setState(0);
                    timer = 0;
                }
                break;
            case 7:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 8:
                velY = 0;
                velX = 0;
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(12);
                    vulnerable = false;
                }
                break;
            case 9:
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(12);
                    vulnerable = false;
                }
                break;
            case 10:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(9);
                    vulnerable = false;
                }
                break;
            case 11:
                vulnerable = false;
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 12:
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 13:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    setState(14);
                    timer = 30;
                    applyEffect(43, 0, 0, this);
                }
                return;
            case 14:
                vulnerable = false;
                timer--;
                if (timer <= 0) {
                    GameService.despawn(this);
                }
                if (timer % 5 > 3) {
                    flags |= 0x80;
                    break;
                }
                flags &= ~0x80;
                break;
            case 15:
                vulnerable = false;
                steerToward(5);
                if (isAnimationDone()) {
                    setState(0);
                    timer = 0;
                }
                break;
            case 16:
                velY = 0;
                velX = 0;
                vulnerable = false;
                GameService.player.showMarker(4, posX, posY - 90);
                if (isAnimationDone()) {
                    GameService.updateCamera();
                    GameService.player.chooseMove();
                    GameService.grabTicks = 50;
                    setState(17);
                }
                break;
            case 17:
                velY = 0;
                velX = 0;
                vulnerable = false;
                GameService.player.showMarker(4, posX, posY - 90);
                if (rectsIntersect(GameService.player.boundsB, bounds)) {
                    GameService.grabber = this;
                    GameService.menuIndex = 0;
                    GameService.player.setState(15);
                }
                GameService.grabTicks--;
                if (GameService.grabTicks < 0) {
                    setState(18);
                }
                break;
            case 18:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (hp < maxHp / 5) {
                    hp += maxHp / 100;
                }
                if (isAnimationDone()) {
                    kills++;
                    setState(0);
                }
                break;
            case 24:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(0);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 25:
                vulnerable = false;
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setState(26);
                    // The dash lasts 100 ticks. It wanders in random bursts every 10 ticks, homes
                    // on the player in its last 30, and stops for the final 2.
                    timer = 100;
                    dashing = true;
                }
                break;
            case 26:
                vulnerable = false;
                moveAndClamp(false, true);
                if (dashing && timer <= 2) {
                    velY = 0;
                    velX = 0;
                } else if (dashing && timer <= 30) {
                    steer(3840, 1024);
                } else if (timer % 10 == 0) {
                    velX = GameService.randomInt(0, 2) > 0 ? 2560 : -2560;
                    velY = GameService.randomInt(0, 2) > 0 ? 512 : -512;
                    // When far from the player it homes in instead of wandering.
                    if (threatLevel == 0) {
                        steer(3840, 1024);
                    }
                }
                timer--;
                if (timer < 0) {
                    // A homing dash ends in an attack, which resumes the dash for 50 non-homing
                    // ticks that finally end in state 28.
                    if (dashing) {
                        setState(27);
                        break;
                    }
                    setState(28);
                }
                break;
            case 27:
                velY = 0;
                velX = 0;
                if (boundsB[0] != boundsB[2] && rectsIntersect(GameService.player.bounds, boundsB) && subFrame == 0
                        && Math.abs(posY - GameService.player.posY) < 22) {
                    GameService.player.applyEffect(4, zoneIndex, 0, this);
                }
                vulnerable = false;
                if (isAnimationDone()) {
                    dashing = false;
                    timer = 50;
                    setState(26);
                }
                break;
            case 28:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(0);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            default:
                break;
        }
        if (state != 14) {
            if (vulnerable || isGaugeMove() || isIdle()) {
                tryHit(2, -14);
            }
            tryAllyHit(2, -14);
        }
    }

    /**
     * On the given frame, or always when frame is -1, it teleports 30 to 79 pixels beside the
     * player on its current side, level with the player.
     */
    private void steerToward(int frame) {
        if (frameIndex == frame || frame == -1) {
            int offset = GameService.randomInt(30, 80);
            if (posX < GameService.player.posX) {
                posX = GameService.player.posX + offset;
            } else {
                posX = GameService.player.posX - offset;
            }
            posY = GameService.player.posY;
        }
    }

    /**
     * Sets velocity toward the player: full speed when farther than speedX >> 8 pixels, otherwise
     * 1 pixel per tick. With speedX 3840 that threshold is 15 pixels. The vertical test uses the
     * same threshold.
     */
    private void steer(int speedX, int speedY) {
        int dx;
        if ((dx = Math.abs(GameService.player.posX - posX)) != 0) {
            if (dx > speedX >> 8) {
                velX = speedX;
            } else {
                velX = 256;
            }
            if (GameService.player.posX < posX) {
                velX = -velX;
            }
        } else {
            velX = 0;
        }
        int dy;
        if ((dy = Math.abs(GameService.player.posY - posY)) != 0) {
            if (dy > speedX >> 8) {
                velY = speedY;
            } else {
                velY = 256;
            }
            if (GameService.player.posY < posY) {
                velY = -velY;
                return;
            }
        } else {
            velY = 0;
        }
    }

    /**
     * AI for fliers (type 22), using states 14 to 27 and hit offset 14. Threat comes from
     * evaluateDistance(), so far fliers choose moves 1 to 3 and nearer ones choose 5 to 8, where 5
     * shoots.
     */
    private void updateFlier() {
        boolean vulnerable = true;
        evaluateDistance();
        if (state != 25 && state != 26 && state != 27 && state != 18 && state != 19 && state != 20 && state != 21 && state != 22
                && state != 23 && state != 24) {
            facingLeft = GameService.player.posX < posX;
        }
        if (effectSlot >= 0) {
            if (GameService.effectData[effectSlot][4] == 0) {
                effectSlot = -1;
            } else {
                GameService.updateEffect(effectSlot, fixedX, this.fixedY);
            }
        }
        switch (state) {
            case 14:
                if (phase == 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                if (GameService.slowMotion) {
                    break;
                }
                timer--;
                chasing = false;
                if (timer <= 0) {
                    switch (threatLevel) {
                        case 0:
                            moveChoice = GameService.randomInt(1, 4);
                            break;
                        case 1:
                            moveChoice = GameService.randomInt(5, 9);
                            break;
                        case 2:
                            moveChoice = GameService.randomInt(5, 9);
                            break;
                        default:
                            break;
                    }
                    if (moveChoice == 5) {
                        velX = 0;
                        velY = 0;
                        setState(17);
                        timer = 0;
                        break;
                    }
                    if (moveChoice == 4) {
                        velX = 0;
                        velY = 0;
                        setState(16);
                        timer = 0;
                        break;
                    }
                    setState(15);
                    timer = GameService.randomInt(10, 30);
                    switch (moveChoice) {
                        case 0:
                            if (GameService.player.posX > posX) {
                                velX = 512;
                                break;
                            }
                            if (GameService.player.posX < posX) {
                                velX = -512;
                            }
                            break;
                        case 1:
                            velY = 0;
                            if (GameService.player.posX > posX) {
                                velX = 1024;
                                break;
                            }
                            if (GameService.player.posX < posX) {
                                velX = -1024;
                                break;
                            }
                            velX = 0;
                            break;
                        case 2:
                            velX = 0;
                            chasing = true;
                            if (GameService.player.posY > posY) {
                                velY = 512;
                            } else if (GameService.player.posY < posY) {
                                velY = -512;
                            } else {
                                velY = 0;
                            }
                            timer /= 2;
                            break;
                        case 3:
                            chasing = true;
                            if (GameService.player.posX > posX) {
                                velX = 1024;
                            } else if (GameService.player.posX < posX) {
                                velX = -1024;
                            } else {
                                velX = 0;
                            }
                            if (GameService.player.posY > posY) {
                                velY = 512;
                            } else if (GameService.player.posY < posY) {
                                velY = -512;
                            } else {
                                velY = 0;
                            }
                            timer /= 2;
                            break;
                        case 6:
                            velY = 0;
                            if (GameService.player.posX < posX) {
                                velX = 512;
                                break;
                            }
                            if (GameService.player.posX > posX) {
                                velX = -1024;
                                break;
                            }
                            velX = 1024;
                            break;
                        case 7:
                            velX = 0;
                            if (timer < 20) {
                                velY = 256;
                            } else {
                                velY = -256;
                            }
                            timer /= 2;
                            break;
                        case 8:
                            if (timer < 20) {
                                velY = 256;
                            } else {
                                velY = -256;
                            }
                            if (GameService.player.posX < posX) {
                                velX = 1024;
                                break;
                            }
                            velX = -1024;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                moveAndClamp(false, true);
                timer--;
                if (GameService.lockZone != null && !rectsIntersect(bounds, GameService.lockZone.bounds)) {
                    if (posX > GameService.lockZone.posX) {
                        velX = -1024;
                    } else {
                        velX = 1024;
                    }
                }
                if (chasing) {
                    if (velY > 0 && posY > GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    } else if (velY < 0 && posY < GameService.player.posY) {
                        velY = 0;
                        posY = GameService.player.posY;
                        timer = 0;
                    }
                }
                if (timer <= 0) {
                    setState(14);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 16:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    setState(14);
                }
                break;
            case 17:
                velY = 0;
                velX = 0;
                // Fires one projectile on the first tick of frame 3, using the type 22 sprite in
                // state 28.
                if (frameIndex == 3 && subFrame == 0) {
                    spawnAndLink(145, TYPE_SPRITES[22], 28, 100);
                }
                if (isAnimationDone()) {
                    setState(14);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 18:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(14);
                }
                break;
            case 19:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(25);
                        break;
                    }
                    setState(27);
                }
                break;
            case 20:
                velY = 0;
                velX = 0;
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(24);
                    vulnerable = false;
                }
                break;
            case 21:
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(24);
                    vulnerable = false;
                }
                break;
            case 22:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(21);
                    vulnerable = false;
                }
                break;
            case 23:
                vulnerable = false;
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(25);
                        break;
                    }
                    setState(27);
                }
                break;
            case 24:
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(25);
                        break;
                    }
                    setState(27);
                }
                break;
            case 25:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    setState(26);
                    timer = 30;
                    applyEffect(43, 0, 0, this);
                }
                return;
            case 26:
                vulnerable = false;
                timer--;
                if (timer <= 0) {
                    GameService.despawn(this);
                }
                if (timer % 5 > 3) {
                    flags |= 0x80;
                    break;
                }
                flags &= ~0x80;
                break;
            case 27:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(14);
                    timer = 10;
                }
                break;
            default:
                break;
        }
        if (state != 26) {
            if (vulnerable || isGaugeMove() || isIdle()) {
                tryHit(1, 14);
            }
            tryAllyHit(1, 14);
        }
    }

    /**
     * AI for brawlers (type 11): they always attack when near, reactions may branch into a counter
     * (state 24), and capture uses states 16 to 18. Hits use column 2 with offset -14.
     */
    private void updateBrawler() {
        boolean vulnerable = true;
        evaluateRange(140, 60, 22);
        if (state != 13 && state != 14 && state != 15 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10
                && state != 11 && state != 12 && state != 16 && state != 17 && state != 18 && state != 3 && state != 4 && state != 5) {
            facingLeft = GameService.player.posX < posX;
        }
        if (effectSlot >= 0) {
            if (GameService.effectData[effectSlot][4] == 0) {
                effectSlot = -1;
            } else {
                GameService.updateEffect(effectSlot, fixedX, this.fixedY);
            }
        }
        switch (state) {
            case 0:
                if (phase == 3) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                velY = 0;
                velX = 0;
                if (GameService.slowMotion) {
                    break;
                }
                timer--;
                if (timer <= 0) {
                    switch (threatLevel) {
                        case 0:
                            moveChoice = 0;
                            break;
                        case 1:
                            moveChoice = GameService.randomInt(1, 4);
                            break;
                        case 2:
                            moveChoice = 5;
                            break;
                        default:
                            break;
                    }
                    if (moveChoice != 5 && moveChoice != 4) {
                        setState(1);
                        GameService.randomInt(0, 4);
                        timer = GameService.randomInt(10, 30);
                        switch (moveChoice) {
                            case 0:
                                if (GameService.player.posX > posX) {
                                    velX = 512;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -512;
                                }
                                break;
                            case 1:
                                velY = 0;
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                    break;
                                }
                                if (GameService.player.posX < posX) {
                                    velX = -1024;
                                    break;
                                }
                                velX = 0;
                                break;
                            case 2:
                                velX = 0;
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 3:
                                if (GameService.player.posX > posX) {
                                    velX = 1024;
                                } else if (GameService.player.posX < posX) {
                                    velX = -1024;
                                } else {
                                    velX = 0;
                                }
                                if (GameService.player.posY > posY) {
                                    velY = 512;
                                } else if (GameService.player.posY < posY) {
                                    velY = -512;
                                } else {
                                    velY = 0;
                                }
                                timer /= 2;
                                break;
                            case 6:
                                velY = 0;
                                if (GameService.player.posX < posX) {
                                    velX = 512;
                                } else if (GameService.player.posX > posX) {
                                    velX = -512;
                                } else {
                                    velX = 512;
                                }
                                timer /= 2;
                                break;
                            case 7:
                                velX = 0;
                                if (GameService.player.posY < posY) {
                                    velY = 256;
                                } else if (GameService.player.posY > posY) {
                                    velY = -256;
                                } else {
                                    velY = 256;
                                }
                                timer /= 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    setState(GameService.randomInt(3, 6));
                    bobOffset = 0;
                    timer = 0;
                }
                break;
            case 1:
                moveAndClamp(false, true);
                timer--;
                if (GameService.lockZone != null && !rectsIntersect(bounds, GameService.lockZone.bounds)) {
                    if (posX > GameService.lockZone.posX) {
                        velX = -1024;
                    } else {
                        velX = 1024;
                    }
                }
                if (timer <= 0) {
                    setState(0);
                    timer = GameService.randomInt(0, 5);
                }
                break;
            case 3:
            case 4:
            case 5:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (boundsB[0] != boundsB[2] && rectsIntersect(GameService.player.bounds, boundsB) && subFrame == 0) {
                    GameService.player.applyEffect(4, zoneIndex, 0, this);
                }
                if (isAnimationDone()) {
                    setState(0);
                    if (timer <= 0) {
                        setState(0);
                        timer = GameService.randomInt(0, 10);
                    }
                }
                break;
            case 6:
                velY = 0;
                velX = 0;
                vulnerable = false;
                // Rolled every tick of the reaction, so the counter usually starts within a few
                // ticks.
                if (GameService.randomInt(0, 100) < 30) {
                    setState(24);
                }
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 7:
                velY = 0;
                velX = 0;
                if (GameService.randomInt(0, 100) < 30) {
                    setState(24);
                }
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 8:
                velY = 0;
                velX = 0;
                vulnerable = true;
                // Each tick of this knock-down has a 3 percent chance to drop a pickup.
                if (GameService.randomInt(0, 100) < 3) {
                    spawnAndLink(101, 32, 0, 0);
                }
                if (isAnimationDone()) {
                    setState(12);
                    vulnerable = false;
                }
                break;
            case 9:
                vulnerable = true;
                if (isAnimationDone()) {
                    setState(12);
                    vulnerable = false;
                }
                break;
            case 10:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(9);
                    vulnerable = false;
                }
                break;
            case 11:
                vulnerable = false;
                velX = 0;
                velY = 0;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 12:
                vulnerable = false;
                if (isAnimationDone()) {
                    if (hp <= 0) {
                        GameService.lastTarget = null;
                        setState(13);
                        break;
                    }
                    setState(15);
                }
                break;
            case 13:
                velY = 0;
                velX = 0;
                if (isAnimationDone()) {
                    velY = 0;
                    velX = 0;
                    setState(14);
                    timer = 30;
                    applyEffect(43, 0, 0, this);
                }
                return;
            case 14:
                vulnerable = false;
                timer--;
                if (timer <= 0) {
                    GameService.despawn(this);
                }
                if (timer % 5 > 3) {
                    flags |= 0x80;
                    break;
                }
                flags &= ~0x80;
                break;
            case 15:
                vulnerable = false;
                if (isAnimationDone()) {
                    setState(0);
                    timer = 10;
                }
                break;
            case 16:
                velY = 0;
                velX = 0;
                vulnerable = false;
                GameService.player.showMarker(4, posX, posY - 90);
                if (isAnimationDone()) {
                    GameService.updateCamera();
                    GameService.player.chooseMove();
                    GameService.grabTicks = 50;
                    setState(17);
                }
                break;
            case 17:
                velY = 0;
                velX = 0;
                vulnerable = false;
                GameService.player.showMarker(4, posX, posY - 90);
                if (rectsIntersect(GameService.player.boundsB, bounds)) {
                    GameService.grabber = this;
                    GameService.menuIndex = 0;
                    GameService.player.setState(15);
                }
                GameService.grabTicks--;
                if (GameService.grabTicks < 0) {
                    setState(18);
                }
                break;
            case 18:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (hp < maxHp / 5) {
                    hp += maxHp / 100;
                }
                if (isAnimationDone()) {
                    kills++;
                    setState(0);
                }
                break;
            case 24:
                velY = 0;
                velX = 0;
                vulnerable = false;
                if (isAnimationDone()) {
                    // The counter ends in attack 5 on 20 percent of rolls and in attack 4
                    // otherwise.
                    if (GameService.randomInt(0, 100) < 20) {
                        setState(5);
                        break;
                    }
                    setState(4);
                }
                break;
            default:
                break;
        }
        if (state != 14) {
            if (vulnerable || isGaugeMove() || isIdle()) {
                tryHit(2, -14);
            }
            tryAllyHit(2, -14);
        }
    }

    /**
     * Hits when its point position is inside the player's box. It is removed once off screen,
     * while its owner is still in view.
     */
    private void updateProjectile() {
        short[] playerBounds = GameService.player.bounds;
        if (posX >= playerBounds[0] && posX <= playerBounds[2] && posY >= playerBounds[1] && posY <= playerBounds[3]) {
            GameService.player.applyEffect(4, zoneIndex, 0, this);
            GameService.despawn(this);
            return;
        }
        if ((posX > GameService.cameraX + 240 || posX < GameService.cameraX) && shotOwner.isInView()) {
            GameService.despawn(this);
        }
    }

    /**
     * Trap hazards (type 24). State 1 is a moving hazard that breaks on contact or off screen; 4
     * to 6, 7 to 9 and 10 to 12 are three warn-then-strike sequences whose last state hurts and
     * shakes the screen before despawning.
     */
    private void updateTrap() {
        getBounds();
        switch (state) {
            case 0:
                return;
            case 1:
                {
                    // Only the lower quarter of the player's box counts as a hit.
                    short[] feet = new short[4];
                    feet[0] = GameService.player.bounds[0];
                    feet[1] = (short) (GameService.player.bounds[1] + (GameService.player.bounds[3] - GameService.player.bounds[1]) * 3 / 4);
                    feet[2] = GameService.player.bounds[2];
                    feet[3] = GameService.player.bounds[3];
                    if (rectsIntersect(boundsB, feet)) {
                        // Damage is a tenth of the hero's current hp, so 150 hp loses 15.
                        // tryHurtHero()'s cooldown limits how often it repeats.
                        damage = GameService.hp[GameService.heroIndex] / 10;
                        GameService.player.applyEffect(4, zoneIndex, 0, this);
                        setState(2);
                        velX = 0;
                        velY = 0;
                    }
                    // The player's attack box breaks the hazard without damage to the player.
                    if (rectsIntersect(bounds, GameService.player.boundsB)) {
                        setState(2);
                        velX = 0;
                        velY = 0;
                    }
                    if (velX > 0 && posX > GameService.cameraX + 240 || velX < 0 && posX < GameService.cameraX) {
                        setState(2);
                        velX = 0;
                        velY = 0;
                        return;
                    }
                    break;
                }
            case 2:
                if (isAnimationDone()) {
                    setState(3);
                    return;
                }
                break;
            case 3:
                GameService.shakeScreen(5);
                if (isAnimationDone()) {
                    GameService.despawn(this);
                    return;
                }
                break;
            case 4:
                if (isAnimationDone()) {
                    setState(5);
                    return;
                }
                break;
            case 5:
                if (isAnimationDone()) {
                    setState(6);
                    return;
                }
                break;
            case 6:
                {
                    short[] feet = new short[4];
                    feet[0] = GameService.player.bounds[0];
                    feet[1] = (short) (GameService.player.bounds[1] + (GameService.player.bounds[3] - GameService.player.bounds[1]) * 3 / 4);
                    feet[2] = GameService.player.bounds[2];
                    feet[3] = GameService.player.bounds[3];
                    if (rectsIntersect(boundsB, feet)) {
                        damage = GameService.hp[GameService.heroIndex] / 10;
                        GameService.player.applyEffect(4, zoneIndex, 0, this);
                    }
                    GameService.shakeScreen(5);
                    if (isAnimationDone()) {
                        GameService.despawn(this);
                        return;
                    }
                    break;
                }
            case 7:
                if (isAnimationDone()) {
                    setState(8);
                    return;
                }
                break;
            case 8:
                if (isAnimationDone()) {
                    setState(9);
                    return;
                }
                break;
            case 9:
                {
                    short[] feet = new short[4];
                    feet[0] = GameService.player.bounds[0];
                    feet[1] = (short) (GameService.player.bounds[1] + (GameService.player.bounds[3] - GameService.player.bounds[1]) * 3 / 4);
                    feet[2] = GameService.player.bounds[2];
                    feet[3] = GameService.player.bounds[3];
                    if (rectsIntersect(boundsB, feet)) {
                        damage = GameService.hp[GameService.heroIndex] / 10;
                        GameService.player.applyEffect(4, zoneIndex, 0, this);
                    }
                    GameService.shakeScreen(5);
                    if (isAnimationDone()) {
                        GameService.despawn(this);
                        return;
                    }
                    break;
                }
            case 10:
                if (isAnimationDone()) {
                    setState(11);
                    return;
                }
                break;
            case 11:
                if (isAnimationDone()) {
                    setState(12);
                    return;
                }
                break;
            case 12:
                {
                    short[] feet = new short[4];
                    feet[0] = GameService.player.bounds[0];
                    feet[1] = (short) (GameService.player.bounds[1] + (GameService.player.bounds[3] - GameService.player.bounds[1]) * 3 / 4);
                    feet[2] = GameService.player.bounds[2];
                    feet[3] = GameService.player.bounds[3];
                    if (rectsIntersect(boundsB, feet)) {
                        damage = GameService.hp[GameService.heroIndex] / 10;
                        GameService.player.applyEffect(4, zoneIndex, 0, this);
                    }
                    GameService.shakeScreen(5);
                    if (isAnimationDone()) {
                        GameService.despawn(this);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Shrine (type 1), in groups of three states. The first shows a marker, triggerLinked() moves
     * it to the second, which animates into the third; when that ends it fully heals the hero and
     * counts mission state 3.
     */
    private void updateShrine() {
        switch (state) {
            case 1:
            case 4:
            case 7:
                if (GameService.stageIndex > 0) {
                    GameService.player.showMarker(4, posX, posY - 55);
                    return;
                }
                break;
            case 2:
            case 5:
            case 8:
                if (isAnimationDone()) {
                    setState(state + 1);
                    return;
                }
                break;
            case 3:
            case 6:
            case 9:
                if (isAnimationDone()) {
                    // Picks one of five stage events, ids 69 to 73, before despawning.
                    int eventId = GameService.randomInt(69, 74);
                    if (GameService.checkStageEvent(2, 0, eventId, eventId)) {
                        GameService.setScreen(21);
                    }
                    GameService.pendingTrack = -1;
                    GameService.despawn(this);
                    if (GameService.currentMission != null && GameService.currentMission.state == 3) {
                        GameService.missionProgress++;
                    }
                    GameService.hp[GameService.heroIndex] = GameService.maxHp[GameService.heroIndex];
                    if (GameService.popupCount < 5) {
                        GameService.popupValue[GameService.popupCount] = GameService.maxHp[GameService.heroIndex];
                        GameService.popupTicks[GameService.popupCount] = 80;
                        GameService.popupKind[GameService.popupCount] = 1;
                        GameService.popupCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawner (type 7), fired once by player contact. State 0 sends four moving hazards stacked 40
     * pixels apart toward the player's side; states 1 to 3 drop spawnCount hazards at random
     * points in its box, starting in states 4, 7 or 10.
     */
    private void updateTrapSpawner() {
        if (rectsIntersect(GameService.player.bounds, bounds)) {
            switch (state) {
                case 0:
                    {
                        if (!GameService.player.facingLeft) {
                            // Facing right, the hazards start at the box's right edge and move
                            // left at 4 pixels per tick; facing left, they mirror.
                            short startX = bounds[2];
                            int baseY = 300 + GameService.cameraY;
                            for (int i = 0; i < 4; i++) {
                                spawnChildAt(24, TYPE_SPRITES[24], 1, startX, baseY - i * 40);
                                lastSpawned.velY = 0;
                                lastSpawned.velX = -1024;
                            }
                            GameService.despawn(this);
                            return;
                        }
                        short startX = bounds[0];
                        int baseY = 300 + GameService.cameraY;
                        for (int i = 0; i < 4; i++) {
                            spawnChildAt(24, TYPE_SPRITES[24], 1, startX, baseY - i * 40);
                            lastSpawned.velY = 0;
                            lastSpawned.velX = 1024;
                        }
                        GameService.despawn(this);
                        return;
                    }
                case 1:
                    for (int i = 0; i < spawnCount; i++) {
                        int x = GameService.randomInt(bounds[0], bounds[2]);
                        int y = GameService.randomInt(bounds[1], bounds[3]);
                        spawnChildAt(24, TYPE_SPRITES[24], 4, x, y);
                    }
                    GameService.despawn(this);
                    return;
                case 2:
                    for (int i = 0; i < spawnCount; i++) {
                        int x = GameService.randomInt(bounds[0], bounds[2]);
                        int y = GameService.randomInt(bounds[1], bounds[3]);
                        spawnChildAt(24, TYPE_SPRITES[24], 7, x, y);
                    }
                    GameService.despawn(this);
                    return;
                case 3:
                    for (int i = 0; i < spawnCount; i++) {
                        int x = GameService.randomInt(bounds[0], bounds[2]);
                        int y = GameService.randomInt(bounds[1], bounds[3]);
                        spawnChildAt(24, TYPE_SPRITES[24], 10, x, y);
                    }
                    GameService.despawn(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only creates a marker when no helper exists, so repeated calls each tick do not restart it.
     */
    public final void showMarker(int startState, int x, int y) {
        if (childShot == null) {
            spawnChildShot(154, 6, startState, 302);
            childShot.posX = x;
            childShot.posY = y;
            childShot.facingLeft = false;
        }
    }

    /**
     * Shifts the four snapshots back one slot and stores the current one first. interval 0 records
     * every call, n every n-th frame.
     */
    public final void recordTrail(int interval) {
        if (trailHistory == null) {
            trailHistory = new int[4][4];
        }
        if (interval == 0 || GameService.frameCounter % interval == 0) {
            for (int i = 3; i > 0; i--) {
                trailHistory[i][0] = trailHistory[i - 1][0];
                trailHistory[i][1] = trailHistory[i - 1][1];
                trailHistory[i][2] = trailHistory[i - 1][2];
                trailHistory[i][3] = trailHistory[i - 1][3];
            }
            trailHistory[0][0] = posX;
            trailHistory[0][1] = posY;
            trailHistory[0][2] = state;
            trailHistory[0][3] = frameIndex;
        }
    }

    /**
     * Draws snapshot index with ghost drawing turned on, then turns it off so later draws of the
     * shared sprite are normal. Low detail skips it.
     */
    public final void drawTrailGhost(int cameraX, int cameraY, int index) {
        if (GameService.lowDetail()) {
            return;
        }
        sprite.ghostMode = true;
        sprite.ghostAlpha = GHOST_ALPHAS[0];
        sprite.drawFrame(graphics, trailHistory[index][2], trailHistory[index][3], trailHistory[index][0], trailHistory[index][1], flags,
                cameraX, cameraY);
        sprite.ghostMode = false;
    }

    /**
     * Fills every slot with the player's position so the follower starts on the player instead of
     * at the origin.
     */
    public static final void initFollowerTrail() {
        if (followerTrail == null) {
            followerTrail = new int[8][2];
        }
        for (int i = 0; i < 8; i++) {
            followerTrail[i][0] = GameService.player.posX;
            followerTrail[i][1] = GameService.player.posY;
        }
    }

    /**
     * Pushes this position into the ring and draws the follower at the position from seven calls
     * ago with the player's flags. Below 5 rage it shows state 20; otherwise it copies the
     * player's state without restarting the animation.
     */
    public final void updateFollower(int cameraX, int cameraY) {
        for (int i = 7; i > 0; i--) {
            followerTrail[i][0] = followerTrail[i - 1][0];
            followerTrail[i][1] = followerTrail[i - 1][1];
        }
        followerTrail[0][0] = posX;
        followerTrail[0][1] = posY;
        GameService.followerActor.posX = followerTrail[7][0];
        GameService.followerActor.posY = followerTrail[7][1];
        GameService.followerActor.flags = GameService.player.flags;
        if (GameService.rage[GameService.heroIndex] < 5) {
            GameService.followerActor.setState(20);
        } else {
            GameService.followerActor.state = GameService.player.state;
        }
        GameService.followerActor.draw(cameraX, cameraY);
        GameService.followerActor.advanceFrame();
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // RC4 key schedule: start from the identity permutation and swap each entry with one
        // chosen by the running sum of the state and cycled key bytes.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiplies by 147 and XORs each byte, walking from the last byte to the first.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished once, so hit times stored before then are 0.
     */
    public static long currentTime() {
        if (finishedCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Each char becomes (c - 1) XOR its position, where the position starts at 0.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 keystream: each byte steps i, mixes j, swaps, and XORs the input with the entry at S[i]
     * + S[j]. The indexes are stored back, so consecutive calls continue one stream.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 state reset
    private final void shaReset() {
        // Loads the five SHA-1 start values and clears the bit count and buffer. The work arrays
        // are reallocated because shaFinish() drops them.
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Writes value big-endian into four bytes.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of a 64-byte block: expand 16 big-endian words to 80, run four rounds
     * of 20 with their own function and constant, and add the result into the state. It also
     * counts the block's 512 bits.
     */
    private void shaProcessBlock(byte[] block, int offset) {
        int[] w = this.shaWords;
        int index = 0;
        while (index < 16) {
            w[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            index++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mixed = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = mixed << 1 | mixed >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = this.shaH3;
        int e = this.shaH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        this.shaH3 += d;
        this.shaH4 += e;
        shaBitCount += 512L;
    }

    /**
     * Pads the buffered tail with 0x80, zeros and the 64-bit big-endian bit length, spilling into
     * an extra block when more than 55 bytes are buffered, then writes the 20-byte digest.
     * Finishing frees the buffers, so a second call only rewrites the digest.
     */
    private final void shaFinish(byte[] out, int offset) {
        byte[] buffer = this.shaBuffer;
        if (buffer != null) {
            int length = this.shaBufferLength;
            // Counts the processed blocks plus the tail. A 20-byte tail after one block gives 512
            // + 160 = 672 bits.
            long bits = shaBitCount + (length << 3);
            buffer[length++] = (byte) -128;
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = (byte) 0;
                }
                shaProcessBlock(buffer, 0);
                length = 0;
            }
            while (length < 56) {
                buffer[length++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bits >> 32));
            putInt(buffer, 60, (int) bits);
            shaProcessBlock(buffer, 0);
            this.shaBuffer = null;
            shaWords = null;
        }
        putInt(out, offset, shaH0);
        putInt(out, offset + 4, shaH1);
        putInt(out, offset + 8, shaH2);
        putInt(out, offset + 12, shaH3);
        putInt(out, offset + 16, shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partly filled buffer first, then hashes whole blocks straight from the input, and
     * keeps the remainder for later.
     */
    private final void shaUpdate(byte[] input, int offset, int length) {
        if (shaBufferLength > 0) {
            int free = 64 - shaBufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, shaBuffer, shaBufferLength, free);
                shaProcessBlock(shaBuffer, 0);
                shaBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            shaProcessBlock(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    private void markFinished() {
        finishedCount++;
    }

    /**
     * Reads a big-endian int, the reverse of putInt().
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    /**
     * Layout: byte 0 must equal formatVersion, bytes 1 to 7 salt the RC4 key SHA-1(salt || key),
     * and the rest is encrypted. The decrypted text ends in a SHA-1 of the 8 header bytes plus the
     * text before it, and starts with a size and a -1 marker before the payload. Any mismatch
     * throws IllegalArgumentException.
     */
    private byte[] decryptResource(byte[] key, byte[] data) {
        int length = data.length;
        // 36 is the smallest valid length: an 8-byte header, 8 bytes of size and marker, and a
        // 20-byte digest.
        if (length >= 36 && data[0] == formatVersion) {
            shaReset();
            shaUpdate(data, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(data, 8, plain, 0, length - 8);
            shaReset();
            shaUpdate(data, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                // Payload length is the total minus 36. The result array is allocated with the
                // stored size.
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from two decoded 8-character strings. Any failure, including a failed
     * check, returns null.
     */
    private byte[] loadResource() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("626<3d@6").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(":1aa8856").getBytes(), 0, key, 8, 8);
            return decryptResource(key, resourceData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts the resource, turns the first 80 bytes into 20 decimal strings in codes, and makes
     * the splash image from the rest. Any failure, including a null result from loadResource(),
     * ends the MIDlet.
     */
    private void initSplash() {
        try {
            resourceData = loadResource();
            int offset = 0;
            for (int i = 0; i < codes.length; i++) {
                codes[i] = new StringBuffer().append("")
                        .append((resourceData[offset] & 0xff) << 24 | (resourceData[offset + 1] & 0xff) << 16
                        | (resourceData[offset + 2] & 0xff) << 8 | resourceData[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(resourceData, 80, resourceData.length - 80);
            resourceData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            resourceData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Hands control to the game MIDlet once the splash time is over.
     */
    public void finishSplash() {
        ((cMidlet) midlet).startGame();
        ((cMidlet) midlet).showMenu();
    }

    private void tick() {}

    /**
     * Splash constructor: 64 ms frames for 2048 ms. The resource is decrypted before the canvas
     * becomes current, so the first paint already has the image.
     */
    public GameActor(MIDlet owner, int mode) {
        frameMs = 64;
        runDuration = 2048L;
        elapsed = 0L;
        midlet = owner;
        initSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Repaints the splash at a fixed pace until 2048 ms of shown time pass; elapsed only grows
     * while the canvas is shown and ends at exactly 2048. It then marks the splash finished and
     * hands over, ignoring exceptions from the hand-over.
     */
    public void run() {
        while (elapsed < runDuration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - startTime);
                if (spent < frameMs) {
                    try {
                        Thread.sleep(frameMs - spent);
                    } catch (Exception e) {}
                    elapsed += (long) frameMs;
                    continue;
                }
                elapsed += (long) frameMs;
            }
        }
        markFinished();
        try {
            finishSplash();
        } catch (Exception e) {}
    }

    /**
     * Starts run() on its own thread, so the caller returns at once.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Before the splash ends, each paint transforms one more codes entry, clears to black and
     * centres the image (anchor 3 is horizontal plus vertical centre). After the splash ends it
     * paints nothing.
     */
    public void paint(Graphics screen) {
        if (finishedCount < 1) {
            if (decodeIndex < 20) {
                codes[decodeIndex] = decodeString(codes[decodeIndex]);
                decodeIndex++;
            }
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16777215);
            if (splashImage != null) {
                screen.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * Compares the stored value with hashString(codes[15]) minus elapsed. After a full splash run
     * elapsed is 2048.
     */
    public static boolean isTampered() {
        return expectedCodeHash != hashString(codes[15]) - elapsed;
    }
}
