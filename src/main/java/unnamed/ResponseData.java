/*
 * Writes the reply as two ByteBuffer fields, tag 0 a vector of byte arrays and tag 1 a table of
 * string keys to byte arrays; onClose reads them back using sample values that tell ByteBuffer the
 * element types.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** The "SPRsp" reply to a homepage channel request: page documents and a table of named bytes. */
public final class ResponseData extends RequestHandler {

    public Vector parts;
    public Hashtable table;

    public final String getName() {
        return "MTT.BrokerSimplifiedPushResponse";
    }

    public final void onOpen(ByteBuffer out) throws IOException {
        out.write(parts, 0);
        out.writeTable(table, 1);
    }

    public final void onClose(ByteBuffer in) throws IOException {
        // The single empty byte array only marks the element type readVector should decode.
        Vector partSample = new Vector();
        partSample.addElement(new byte[0]);
        parts = in.readVector(partSample, 0, false);
        Hashtable tableSample = new Hashtable();
        tableSample.put("", new byte[0]);
        table = in.readTable(tableSample, 1, false);
    }
}
