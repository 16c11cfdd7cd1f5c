/*
 * Wraps an LCDUI Sprite over a grid-shaped image. It keeps the current frame as a column and row,
 * plus a stored position. paint converts these back into the Sprite's linear frame number and
 * draws at that position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite
    implements GameData
{

    public void setPosition2(int i, int j)
    {
        posX = i;
        posY = j;
    }

    /**
     * A linear frame number is split into a column and a row. With 4 columns, frame 9 becomes
     * column 1, row 2.
     */
    public void setFrame(int i)
    {
        frameCol = i % columns;
        frameRow = i / columns;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    /**
     * Without a frame size, the whole image is treated as a single frame.
     */
    public AnimatedSprite(Image image)
    {
        init(image, image.getWidth(), image.getHeight());
    }

    public AnimatedSprite(Image image, int i, int j)
    {
        init(image, i, j);
    }

    protected void init(Image image, int i, int j)
    {
        width = image.getWidth();
        height = image.getHeight();
        sprite = new Sprite(image, i, j);
        // Integer division drops any partial frame at the right or bottom edge of the image.
        columns = width / i;
        rows = height / j;
        frameWidth = i;
        frameHeight = j;
        xOffsets = new short[columns];
        yOffsets = new short[rows];
        for (int k = 0; k < columns; k++)
            xOffsets[k] = (short)(k * i);

        for (int l = 0; l < rows; l++)
            yOffsets[l] = (short)(l * j);

    }

    public void paint(Graphics g)
    {
        paintAt(g, posX - offset, posY - offset, frameWidth, frameHeight, xOffsets[frameCol], yOffsets[frameRow]);
    }

    private void paintAt(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        // The column and row are recombined as frameCol + frameRow * columns, which gives back the
        // number passed to setFrame.
        sprite.setFrame(frameCol + frameRow * columns);
        sprite.setTransform(transform);
        sprite.setPosition(i, j);
        sprite.paint(g);
    }

    private Sprite sprite;
    private int transform = 0;
    private int columns = 0;
    private int rows = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private short xOffsets[];
    private short yOffsets[];
    private int frameCol = 0;
    private int frameRow = 0;
    private int posX = 0;
    private int posY = 0;
    private int anchor = 0;
    private int offset = 0;
    public int width = 0;
    public int height = 0;
}
