/*
 * Parses a track header from a stream in fixed order; an exception silently stops parsing, so
 * fields not yet read keep their defaults.
 */
import java.io.DataInputStream;

public class TrackHeader {

    int width;
    int height;
    byte pointCount;
    short[] xs;
    short[] ys;
    byte flags;

    public TrackHeader(DataInputStream in) {
        try {
            readFields(in);
        } catch (Exception e) {}
    }

    private void readFields(DataInputStream in) throws Exception {
        width = in.readShort();
        height = in.readShort();
        pointCount = in.readByte();
        xs = new short[pointCount];
        ys = new short[pointCount];
        // Points arrive interleaved: x then y per point.
        for (int i = 0; i < pointCount; i++) {
            xs[i] = in.readShort();
            ys[i] = in.readShort();
        }
        flags = in.readByte();
    }
}
