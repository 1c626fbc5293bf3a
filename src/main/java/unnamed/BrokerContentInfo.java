/*
 * Holds one broker content record and moves it to and from a ByteBuffer field by field, each field
 * under its own numeric tag. onOpen writes the nine fields under tags 0 to 7 and 9, with tag 8
 * unused, and onClose reads them back under the same tags. Tags 0 to 6 are read with the flag true
 * and tags 7 and 9 with false.
 */
package unnamed;

import java.io.IOException;

/** Broker content info record, serialized field by field with numeric tags. */
public final class BrokerContentInfo extends RequestHandler {

    public final String getName() {
        return "MTT.BrokerContentInfo";
    }

    private short requestType;

    private byte priority;

    public byte status;

    private short version;

    public String title;

    public String url;

    public int count;

    public short pageIndex;

    public byte mode;

    public final void onOpen(ByteBuffer g)
        throws IOException {
        g.write(requestType, 0);
        g.write(priority, 1);
        g.write(status, 2);
        g.write(version, 3);
        g.write(title, 4);
        g.write(url, 5);
        g.write(count, 6);
        g.write(pageIndex, 7);
        g.write(mode, 9);
    }

    public final void onClose(ByteBuffer g)
        throws IOException {
        // Each numeric field is read as a long and then narrowed by casts, so only its low bits
        // are kept: a stored 300 becomes 44 in a byte field.
        requestType = (short) (int) g.readLong(0, true);
        priority = (byte) (int) g.readLong(1, true);
        status = (byte) (int) g.readLong(2, true);
        version = (short) (int) g.readLong(3, true);
        title = g.readString(4, true);
        url = g.readString(5, true);
        count = (int) g.readLong(6, true);
        pageIndex = (short) (int) g.readLong(7, false);
        mode = (byte) (int) g.readLong(9, false);
    }
}
