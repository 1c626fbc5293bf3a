package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The RPC packet: a command (function) name, a sequence (request id), a service (servant) name
 * and values stored by key, each encoded with ByteBuffer at tag 0. Encoded as a 4-byte big-endian
 * length that counts itself, then ByteBuffer fields 4 sequence, 5 service, 6 command and 7 the
 * map of key to value bytes.
 */
public class ObjectReader {

    private String command = "";
    private int sequence;
    private String service = "";
    private Hashtable values = new Hashtable();
    private String encoding = "UTF-8";

    public void setCommand(String command) {
        this.command = command;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Stores the encoded value under the key. */
    public void writeObject(String key, Object value) throws IOException {
        ByteBuffer out = new ByteBuffer();
        out.encoding = encoding;
        out.writeValue(value, 0);
        values.put(key, out.toByteArray());
    }

    public byte[] toByteArray() throws IOException {
        ByteBuffer out = new ByteBuffer();
        out.encoding = encoding;
        out.write(sequence, 4);
        out.write(service, 5);
        out.write(command, 6);
        out.writeTable(values, 7);
        byte[] body = out.toByteArray();
        byte[] packet = new byte[body.length + 4];
        for (int i = 0; i < 4; i++) {
            packet[i] = (byte) (packet.length >> (24 - 8 * i));
        }
        System.arraycopy(body, 0, packet, 4, body.length);
        return packet;
    }

    /** Decodes a packet; bytes beyond its length prefix are ignored. */
    public void load(byte[] data) throws IOException {
        int size = data.length < 4 ? -1
                : (data[0] << 24) | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        if (size < 4 || size > data.length) {
            throw new IOException("packet size " + size);
        }
        ByteBuffer in = new ByteBuffer(data, 4, size);
        in.encoding = encoding;
        sequence = (int) in.readLong(4, false);
        service = in.readString(5, false);
        command = in.readString(6, false);
        Hashtable sample = new Hashtable();
        sample.put("", new byte[0]);
        values = in.readTable(sample, 7, false);
        if (values == null) {
            values = new Hashtable();
        }
    }

    /** The value stored under the key, read as the sample's type (a struct into the sample); null when absent. */
    public Object readObject(Object sample, String key) throws IOException {
        byte[] b = (byte[]) values.get(key);
        if (b == null) {
            return null;
        }
        ByteBuffer in = new ByteBuffer(b, 0);
        in.encoding = encoding;
        return in.readObject(sample, 0, true);
    }
}
