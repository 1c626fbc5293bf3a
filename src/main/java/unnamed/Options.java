package unnamed;

import java.io.IOException;

/** Page info sent with a broker reply: a code, a message and data. */
public final class Options extends RequestHandler {

    public int code;
    public String message;
    public byte[] data;

    public final String getName() {
        return "MTT.PageInfo";
    }

    public final void onOpen(ByteBuffer out) throws IOException {
        out.write(code, 0);
        out.write(message, 1);
        out.write(data, 2);
    }

    public final void onClose(ByteBuffer in) throws IOException {
        code = (int) in.readLong(0, false);
        message = in.readString(1, false);
        data = (byte[]) in.readBytes((byte) 0, 2, false);
    }
}
