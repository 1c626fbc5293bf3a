/*
 * Response struct filled by onClose: it keeps the name, code, message and size, reads tags 3–6 and
 * 8 and discards them, parses tag 10 into an Options, and keeps the flag from tag 11.
 */
package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends RequestHandler
{
    public String name;
    public short code;
    public String message;
    public int size;
    public Options payload;
    public byte flag;

    public BrokerTransferResponse()
    {
        name = "";
        code = 0;
        message = "";
        size = 0;
        payload = null;
        flag = 0;
    }

    public final String getName()
    {
        return "MTT.BrokerTransferResponse";
    }

    public final void onClose(ByteBuffer in)
        throws IOException
    {
        // Tags 0–7 are read with the flag set to true, and tags 8, 10 and 11 with it set to false.
        name = in.readString(0, true);
        code = (short)(int)in.readLong(1, true);
        message = in.readString(2, true);
        in.readLong(3, true);
        in.readString(4, true);
        in.readLong(5, true);
        in.readString(6, true);
        size = (int)in.readLong(7, true);
        in.readString(8, false);
        // A fresh Options is passed to readObject as the template, and the object returned
        // replaces it.
        payload = new Options();
        payload = (Options)in.readObject(payload, 10, false);
        flag = (byte)(int)in.readLong(11, false);
    }
}
