/**
 * Player settings.
 */
public final class Prefs {
    /**
     * When set, each cell part draws the tile that follows its own (SpriteData.drawCellPart).
     */
    public static boolean flipEnabled = false;
}
