/*
 * Checks how GameActor turns one hand-built SpriteData frame into bounding rectangles and screen
 * pixels, both facing right and mirrored. setUp places the actor at (50, 40) and calls step().
 * Each test then reads the rectangles, or draws into a fresh 100 x 100 image through the static
 * GameActor.graphics. After changing facingLeft, the tests call step() again before reading
 * results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private GameActor actor;

    /**
     * One frame offset by (3, 2) shows a cell whose one part, offset by (1, 1), is a 4 x 2 tile
     * with a red left column.
     */
    @Before
    public void setUp() {
        SpriteData sprite = Host.pack(2);
        sprite.frameData = new byte[]{0, 2, 3, 2, 0};
        sprite.cellInfo = new short[]{0, 1, 1, 0};
        sprite.tileWidth = new byte[]{4};
        sprite.tileHeight = new byte[]{2};
        int[] pixels = {RED, BLUE, BLUE, BLUE, RED, BLUE, BLUE, BLUE};
        // The tile goes in the first image slot. Its red left column is what lets the draw test
        // tell a mirrored tile from an unmirrored one.
        sprite.images[0][0] = Image.createRGBImage(pixels, 4, 2, false);
        actor = new GameActor();
        actor.type = 13;
        actor.sprite = sprite;
        actor.setState(0);
        actor.posX = 50;
        actor.posY = 40;
        actor.step();
    }

    @Test
    public void frameRectsAreTheCellBoxesMovedByTheFrameAndMirroredWithTheActor() {
        assertArrayEquals(new short[]{43, -18, 63, 42}, actor.getBounds());
        assertArrayEquals(new short[]{53, -8, 93, 12}, actor.boundsB);
        assertArrayEquals(new short[]{43, -18, 63, 42}, actor.boundsC);
        actor.facingLeft = true;
        actor.step();
        // Mirroring reflects each box about posX 50 and keeps the y values: the first box becomes
        // 2*50-63 = 37 to 2*50-43 = 57, and the second becomes 100-93 = 7 to 100-53 = 47.
        assertArrayEquals(new short[]{37, -18, 57, 42}, actor.getBounds());
        assertArrayEquals(new short[]{7, -8, 47, 12}, actor.boundsB);
        // A box past the cell's count is empty.
        short[] rect = new short[4];
        actor.sprite.fillCellRect(rect, 0, 2, 0, 0, 0);
        assertArrayEquals(new short[4], rect);
    }

    @Test
    public void tileRectIsTheTileAtTheActor() {
        actor.subFrame = -1;
        // With subFrame -1 the box is the 4 x 2 tile itself, measured from the actor's position:
        // 50+4 = 54 and 40+2 = 42.
        assertArrayEquals(new short[]{50, 40, 54, 42}, actor.getBounds());
    }

    @Test
    public void drawingPlacesTheTileOnScreenAndMirrorsIt() {
        Image target = Image.createImage(100, 100);
        GameActor.graphics = target.getGraphics();
        actor.draw(10, 0);
        // The asserted red pixel fits 50 - 10 + 3 + 1 = 44 across and 40 + 2 + 1 = 43 down, from
        // the frame and part offsets.
        assertEquals(RED, Host.pixel(target, 44, 43));
        assertEquals(BLUE, Host.pixel(target, 47, 44));
        target = Image.createImage(100, 100);
        GameActor.graphics = target.getGraphics();
        actor.facingLeft = true;
        actor.step();
        actor.draw(10, 0);
        // Mirrored, the tile spans x 32 to 35, so blue starts at 32 and the red column moves to
        // 35.
        assertEquals(BLUE, Host.pixel(target, 32, 43));
        assertEquals(RED, Host.pixel(target, 35, 44));
        // A tile drawn on its own lands at the actor's position.
        target = Image.createImage(100, 100);
        GameActor.graphics = target.getGraphics();
        actor.subFrame = -1;
        actor.flags = 0;
        actor.draw(10, 0);
        assertEquals(RED, Host.pixel(target, 50, 41));
    }
}
