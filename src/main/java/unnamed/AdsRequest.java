/*
 * Request struct with two wire layouts chosen by type: type 1 is the ad request with four ints
 * under tags 0–3, and any other type is the push request. getName and onOpen both branch on type.
 * onOpen writes the chosen layout into a ByteBuffer, and onClose reads only the push layout back
 * into the same fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class AdsRequest extends RequestHandler
{
    public String channel;
    public short screenWidth;
    public byte type;
    public int x;
    public int y;
    public int z;
    public int w;
    public String model;
    public String version;
    public short width;
    public String token;
    public String locale;
    public byte data[];
    public int count;
    public Vector tags;
    public short seq;
    public byte experiment;
    public byte extra[];
    public short screenHeight;
    public short sizes[];
    // Client values RequestBuilder fills that the push struct has no tag for.
    public byte adKind;
    public String deviceKey;
    public String settingValue;
    public String appId;
    public byte platform;

    /**
     * Type 0 selects the push layout, and the screen defaults to 240x320.
     */
    public AdsRequest()
    {
        type = 0;
        locale = "";
        tags = new Vector();
        extra = new byte[0];
        screenWidth = 240;
        screenHeight = 320;
    }

    public final String getName()
    {
        if (type == 1)
        {
            return "MTT.AdsReq";
        } else
        {
            return "MTT.BrokerSimplifiedPushRequest";
        }
    }

    public final void onOpen(ByteBuffer out)
        throws IOException
    {
        // Type 1 carries only the four ad request values
        if (type == 1)
        {
            out.write(x, 0);
            out.write(y, 1);
            out.write(z, 2);
            out.write(w, 3);
            return;
        }
        // Tag 0 is written as a zero byte here, and onClose does not read it back.
        out.write((byte)0, 0);
        out.write(data, 1);
        out.write(token, 2);
        out.write(model, 3);
        out.write(version, 4);
        out.write(width, 5);
        out.write(locale, 6);
        out.write(channel, 11);
        out.write(count, 12);
        out.write(sizes, 13);
        // A null tags vector writes no tag 14, and an experiment of 0 writes no tag 16, so those
        // tags are absent from such a stream.
        if (tags != null)
        {
            out.write(tags, 14);
        }
        out.write(seq, 15);
        if (experiment != 0)
        {
            out.write(experiment, 16);
        }
        out.write(extra, 17);
        out.write(screenWidth, 18);
        out.write(screenHeight, 19);
    }

    /** Reads the push layout onOpen writes (the broker's side). */
    public final void onClose(ByteBuffer in)
        throws IOException
    {
        data = (byte[])in.readBytes((byte)0, 1, false);
        token = in.readString(2, false);
        model = in.readString(3, false);
        version = in.readString(4, false);
        width = (short)in.readLong(5, false);
        locale = in.readString(6, false);
        channel = in.readString(11, false);
        count = (int)in.readLong(12, false);
        // The single Short in the vector is the element template passed to readVector, so tag 13
        // is read as a list of shorts.
        Vector codes = new Vector();
        codes.addElement(new Short((short)0));
        codes = in.readVector(codes, 13, false);
        // A null result becomes an empty array, so a stream without tag 13 leaves sizes with
        // length 0 rather than null.
        sizes = new short[codes == null ? 0 : codes.size()];
        for (int i = 0; i < sizes.length; i++)
        {
            sizes[i] = ((Short)codes.elementAt(i)).shortValue();
        }
        // An empty byte array is the template here, so tag 14 is read as a list of byte arrays.
        Vector blobs = new Vector();
        blobs.addElement(new byte[0]);
        tags = in.readVector(blobs, 14, false);
        seq = (short)in.readLong(15, false);
        experiment = (byte)in.readLong(16, false);
        extra = (byte[])in.readBytes((byte)0, 17, false);
        screenWidth = (short)in.readLong(18, false);
        screenHeight = (short)in.readLong(19, false);
    }
}
