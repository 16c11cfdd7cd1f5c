/*
 * Loads a tile grid from a resource: a short width, a short height, then width * height tile bytes
 * in row-major order. getTile reads this grid. If the resource is missing or truncated, the
 * exception is swallowed and the tiles may stay null.
 */
import java.io.DataInputStream;

public class TileMap
{

    public TileMap(String s)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
            readTiles(datainputstream);
            datainputstream.close();
        }
        catch (Exception exception) { }
    }

    private void readTiles(DataInputStream datainputstream)
        throws Exception
    {
        width = datainputstream.readShort();
        height = datainputstream.readShort();
        tiles = new byte[width * height];
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
                tiles[j + i * width] = datainputstream.readByte();

        }

    }

    // Coordinates outside the map are clamped to the nearest edge tile.
    public byte getTile(int i, int j)
    {
        if (i < 0)
            i = 0;
        else
        if (i >= width)
            i = width - 1;
        if (j < 0)
            j = 0;
        else
        if (j >= height)
            j = height - 1;
        return tiles[i + j * width];
    }

    short width;
    short height;
    byte tiles[];
}
