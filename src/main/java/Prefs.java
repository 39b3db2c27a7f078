/**
 * Player settings.
 */
public final class Prefs {
    /**
     * Draws the tile after each cell part's own, where packs keep a mirrored copy.
     */
    public static boolean flipEnabled = false;
}
