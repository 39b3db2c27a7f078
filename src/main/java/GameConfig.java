/**
 * Game tables. Enemy states use the basic AI numbering (5 hurt, 6/7 knocked, 8/9/10 down, 11
 * dying) in column 1 and the heavy AI numbering (the same + 16) in column 2; the other AIs shift
 * these by the offset they pass to tryHit.
 */
public interface GameConfig {
    /**
     * Hero attack states 5, 6, 7, 8, then the keys that continue each of the first three: fire
     * or 5.
     */
    int[] COMBO_TABLE = {5, 6, 7, 8, 65568, 65568, 65568};

    /**
     * Rows of {hero state, column 1 state, column 2 state}: the combo hurts, its finisher, the
     * dash attack and the gauge moves knock down.
     */
    int[][] HIT_REACTIONS = {{5, 5, 21}, {6, 5, 21}, {7, 5, 21}, {8, 6, 22}, {9, 6, 22}, {10, 7, 23}, {11, 7, 23},
            {12, 7, 23}};

    /**
     * The same rows for hits on a knocked enemy; -1 keeps it falling.
     */
    int[][] HIT_REACTIONS_STRONG = {{5, -1, -1}, {6, -1, -1}, {7, -1, -1}, {8, 8, 24}, {9, 8, 24}, {10, 8, 24},
            {11, 8, 24}, {12, 8, 24}};

    /**
     * Rows of {ally state, column 1 state, column 2 state}.
     */
    int[][] ALLY_HIT_REACTIONS = {{5, 6, 22}};

    /**
     * Rows of {hero state, hero pause ticks, enemy pause ticks, screen shake ticks}. The enemy's
     * pause is the shorter, so a held combo still lets its animation run.
     */
    int[][] HIT_PAUSES = {{5, 2, 1, 0}, {6, 2, 1, 0}, {7, 2, 1, 0}, {8, 3, 2, 4}, {9, 3, 2, 4}, {10, 3, 2, 6},
            {11, 4, 3, 8}, {12, 4, 3, 10}};

    /**
     * Four per stage; the last two are the first and last text of group 3 shown when the stage
     * ends.
     */
    int[] STAGE_EVENTS = {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Palette of the scenery sprites, per stage.
     */
    int[] STAGE_PALETTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Item ids; [4] doubles kill points in bonus mode and [5] is the revive charm.
     */
    int[] SPECIAL_ITEMS = {1, 2, 3, 4, 5, 6};

    /**
     * Rows of {hp, damage, power} for spawned enemies, per hero level.
     */
    int[][] ENEMY_STATS = {{40, 6, 10}};
}
