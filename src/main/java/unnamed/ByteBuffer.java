/*
 * Serialises and parses RequestHandler structs in a compact tagged format. A writing buffer
 * (no-argument constructor) appends heads and values to a ByteArrayOutputStream, choosing the
 * smallest number type, and recurses into nested structs through onOpen. A reading buffer walks a
 * window of a byte array: it locates each requested tag with find and decodes it with the
 * type-specific readers. value hands nested structs to onClose on a sub-buffer limited to that
 * struct's bytes. Only one of out and data is set, so each instance works in one direction.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged-field codec of every RequestHandler struct. Each field is a head, (tag << 4) | type or
 * 0xF0 | type followed by a tag byte when the tag is 15 or more, then its value. Types: 0 byte,
 * 1 short, 2 int, 3 long (all big-endian, each number in the smallest that holds it), 6 and 7
 * string with a 1- or 4-byte length, 8 map, 9 list, 10 and 11 struct begin and end, 12 zero,
 * 13 byte array. Lists and maps give their size as a field with tag 0, then their elements with
 * tag 0 (map values with tag 1). A null value writes nothing, so its field is absent. Reads find
 * their tag anywhere among the fields of the current struct.
 */
public class ByteBuffer {

    private ByteArrayOutputStream out;
    private byte[] data;
    /**
     * The read window is data from start up to end, exclusive; pos is the cursor, reset to start
     * by every find.
     */
    private int start;
    private int end;
    private int pos;
    public String encoding = "UTF-8";

    public ByteBuffer() {
        out = new ByteArrayOutputStream();
    }

    /** Reads the fields of data from offset to its end. */
    public ByteBuffer(byte[] data, int offset) {
        this(data, offset, data.length);
    }

    ByteBuffer(byte[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    // ----- writing

    private void head(int type, int tag) {
        // Tags 0 to 14 share the head byte: type 2 with tag 3 is 0x32, while tag 20 takes two
        // bytes, 0xF2 then 0x14.
        if (tag < 15) {
            out.write(tag << 4 | type);
        } else {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    private void raw(long v, int bytes) {
        // Writes the low bytes of v, most significant first: raw(300, 2) gives 0x01 0x2C.
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (v >> (i << 3)));
        }
    }

    public void write(byte v, int tag) throws IOException {
        // Zero costs a single byte, a head of type 12 with no value.
        if (v == 0) {
            head(12, tag);
        } else {
            head(0, tag);
            out.write(v);
        }
    }

    public void write(short v, int tag) throws IOException {
        // Each wider write narrows to the next smaller form when the value fits, so write(300L, t)
        // ends as type 1 with two bytes and write(5L, t) as type 0 with one.
        if (v >= -128 && v <= 127) {
            write((byte) v, tag);
        } else {
            head(1, tag);
            raw(v, 2);
        }
    }

    public void write(int v, int tag) throws IOException {
        if (v >= -32768 && v <= 32767) {
            write((short) v, tag);
        } else {
            head(2, tag);
            raw(v, 4);
        }
    }

    public void write(long v, int tag) throws IOException {
        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            write((int) v, tag);
        } else {
            head(3, tag);
            raw(v, 8);
        }
    }

    public void write(boolean v, int tag) throws IOException {
        write((byte) (v ? 1 : 0), tag);
    }

    public void write(String v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        byte[] b = v.getBytes(encoding);
        // The length counts encoded bytes, not characters, so a short string of multi-byte
        // characters can still need type 7.
        if (b.length > 255) {
            head(7, tag);
            raw(b.length, 4);
        } else {
            head(6, tag);
            out.write(b.length);
        }
        out.write(b, 0, b.length);
    }

    public void write(byte[] v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(13, tag);
        // A bare 0x00 head comes before the length field; bytes and skip consume it with readHead
        // before reading the size.
        head(0, 0);
        write(v.length, 0);
        out.write(v, 0, v.length);
    }

    public void write(Vector v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(9, tag);
        // Only non-null elements are counted, matching writeValue, which writes nothing for null,
        // so the size field equals the number of elements that follow.
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) != null) {
                n++;
            }
        }
        write(n, 0);
        for (int i = 0; i < v.size(); i++) {
            writeValue(v.elementAt(i), 0);
        }
    }

    public void write(int[] v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(9, tag);
        write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            write(v[i], 0);
        }
    }

    public void write(short[] v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(9, tag);
        write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            write(v[i], 0);
        }
    }

    public void write(byte[][] v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(9, tag);
        write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            // Null rows become empty arrays so that the count written above still matches.
            write(v[i] == null ? new byte[0] : v[i], 0);
        }
    }

    public void write(RequestHandler v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(10, tag);
        // The handler writes its own fields into this buffer between the begin head and the end
        // head 0x0B, which always carries tag 0.
        v.onOpen(this);
        head(11, 0);
    }

    public void writeTable(Hashtable v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        head(8, tag);
        write(v.size(), 0);
        for (Enumeration e = v.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Keys go with tag 0 and values with tag 1; a Hashtable holds no null values, so every
            // key is followed by its value.
            writeValue(key, 0);
            writeValue(v.get(key), 1);
        }
    }

    /** Writes a value of any of the types above, boxed numbers included. */
    void writeValue(Object v, int tag) throws IOException {
        if (v instanceof Byte) {
            write(((Byte) v).byteValue(), tag);
        } else if (v instanceof Short) {
            write(((Short) v).shortValue(), tag);
        } else if (v instanceof Integer) {
            write(((Integer) v).intValue(), tag);
        } else if (v instanceof Long) {
            write(((Long) v).longValue(), tag);
        } else if (v instanceof Boolean) {
            write(((Boolean) v).booleanValue(), tag);
        } else if (v instanceof String) {
            write((String) v, tag);
        } else if (v instanceof byte[]) {
            write((byte[]) v, tag);
        } else if (v instanceof Vector) {
            write((Vector) v, tag);
        } else if (v instanceof Hashtable) {
            writeTable((Hashtable) v, tag);
        } else if (v instanceof int[]) {
            write((int[]) v, tag);
        } else if (v instanceof short[]) {
            write((short[]) v, tag);
        } else if (v instanceof byte[][]) {
            write((byte[][]) v, tag);
        } else if (v instanceof RequestHandler) {
            write((RequestHandler) v, tag);
        } else if (v != null) {
            // Any other non-null type fails; null writes nothing.
            throw new IOException("type " + v.getClass().getName());
        }
    }

    // ----- reading

    private int u8() throws IOException {
        // Every read is bounded by end, so a truncated field ends in an IOException instead of
        // reading past the window.
        if (pos >= end) {
            throw new IOException("eof");
        }
        return data[pos++] & 0xFF;
    }

    private long rawRead(int bytes) throws IOException {
        // The byte cast sign-extends the first byte, so numbers come back signed: 0xFF 0xFE read
        // as a two-byte field gives -2.
        long v = (byte) u8();
        for (int i = 1; i < bytes; i++) {
            v = v << 8 | u8();
        }
        return v;
    }

    /** Reads a head at pos; returns type | tag << 8. */
    private int readHead() throws IOException {
        int b = u8();
        int tag = b >> 4;
        if (tag == 15) {
            tag = u8();
        }
        // Example: 0xF2 0x14 gives tag 20 and type 2, returned as 0x1402.
        return tag << 8 | (b & 15);
    }

    /** Finds the field with the tag among this struct's fields; returns its type with pos after its head, or -1. */
    private int find(int tag, boolean required) throws IOException {
        // The scan restarts at start on each call, so fields can be read in any order and the
        // first field with the tag wins; it stops at a struct end head or at end.
        pos = start;
        while (pos < end) {
            int h = readHead();
            if ((h & 0xFF) == 11) {
                break;
            }
            if (h >> 8 == tag) {
                return h & 0xFF;
            }
            skip(h & 0xFF);
        }
        if (required) {
            throw new IOException("missing tag " + tag);
        }
        return -1;
    }

    /**
     * Moves pos past one value whose head is already read. Lists skip each element's head and
     * value in turn, maps skip twice as many for keys and values, and structs skip fields until
     * their end head.
     */
    private void skip(int type) throws IOException {
        switch (type) {
            case 0: pos += 1; break;
            case 1: pos += 2; break;
            case 2: pos += 4; break;
            case 3: pos += 8; break;
            case 6:
            case 7: {
                int n = type == 6 ? u8() : (int) rawRead(4);
                if (n < 0) {
                    throw new IOException("size " + n);
                }
                pos += n;
                break;
            }
            case 8:
            case 9: {
                int n = size() * (type == 8 ? 2 : 1);
                for (int i = 0; i < n; i++) {
                    skip(readHead() & 0xFF);
                }
                break;
            }
            case 10: {
                int h;
                while ((h = readHead() & 0xFF) != 11) {
                    skip(h);
                }
                break;
            }
            case 13: {
                readHead();
                int n = size();
                pos += n;
                break;
            }
            case 11:
            case 12: break;
            default: throw new IOException("type " + type);
        }
        // Fixed-size and string skips move pos without reading, so the bound is checked once
        // afterwards.
        if (pos > end) {
            throw new IOException("eof");
        }
    }

    private long number(int type) throws IOException {
        switch (type) {
            // Type 12 carries no bytes and stands for zero; the others read 1, 2, 4 or 8 signed
            // bytes.
            case 12: return 0;
            case 0: return rawRead(1);
            case 1: return rawRead(2);
            case 2: return rawRead(4);
            case 3: return rawRead(8);
        }
        throw new IOException("not a number: " + type);
    }

    /** A size field (tag 0) at pos. */
    private int size() throws IOException {
        int n = (int) number(readHead() & 0xFF);
        // The size may not exceed the bytes left in the window. Every element takes at least one
        // byte, so this bound also stops a corrupt count from allocating a huge Vector or array.
        if (n < 0 || n > end - pos) {
            throw new IOException("size " + n);
        }
        return n;
    }

    private String string(int type) throws IOException {
        // Any type other than 6 or 7 yields -1 and so raises the same error as a bad length.
        int n = type == 6 ? u8() : type == 7 ? (int) rawRead(4) : -1;
        if (n < 0 || n > end - pos) {
            throw new IOException("not a string: " + type);
        }
        pos += n;
        return new String(data, pos - n, n, encoding);
    }

    private byte[] bytes(int type) throws IOException {
        if (type != 13) {
            throw new IOException("not bytes: " + type);
        }
        // Consumes the bare 0x00 head written before the length.
        readHead();
        int n = size();
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** Reads a value of the sample's type; structs are read into the sample itself. */
    private Object value(Object sample, int type) throws IOException {
        if (sample instanceof RequestHandler) {
            if (type != 10) {
                throw new IOException("not a struct: " + type);
            }
            // pos sits just past the struct's begin head, and after skip(10) it sits just past the
            // end head. The sub-buffer's window therefore holds exactly this struct's fields and
            // its end, and onClose sees no fields of the outer struct.
            int from = pos;
            skip(10);
            ByteBuffer in = new ByteBuffer(data, from, pos);
            in.encoding = encoding;
            ((RequestHandler) sample).onClose(in);
            return sample;
        }
        if (sample instanceof String) {
            return string(type);
        }
        if (sample instanceof byte[]) {
            return bytes(type);
        }
        if (sample instanceof Vector) {
            if (type != 9) {
                throw new IOException("not a list: " + type);
            }
            Vector sv = (Vector) sample;
            // An empty sample gives a null template, which reads every element as a number boxed
            // in Long and fails on any other type.
            Object elem = sv.isEmpty() ? null : sv.elementAt(0);
            int n = size();
            Vector v = new Vector(n);
            for (int i = 0; i < n; i++) {
                // Each element's own head is read and its tag ignored; fresh gives each struct
                // element a new instance.
                v.addElement(value(fresh(elem), readHead() & 0xFF));
            }
            return v;
        }
        if (sample instanceof Hashtable) {
            if (type != 8) {
                throw new IOException("not a map: " + type);
            }
            Hashtable st = (Hashtable) sample;
            Object key = null;
            Object val = null;
            // With several entries, the template is whichever pair the enumeration yields first.
            Enumeration e = st.keys();
            if (e.hasMoreElements()) {
                key = e.nextElement();
                val = st.get(key);
            }
            int n = size();
            Hashtable t = new Hashtable();
            for (int i = 0; i < n; i++) {
                Object k = value(key, readHead() & 0xFF);
                t.put(k, value(fresh(val), readHead() & 0xFF));
            }
            return t;
        }
        // Any other sample, null included, reads a number: a Byte or Short sample truncates, a
        // Boolean is true for any non-zero value, and anything else gives a Long.
        long n = number(type);
        if (sample instanceof Byte) {
            return new Byte((byte) n);
        }
        if (sample instanceof Short) {
            return new Short((short) n);
        }
        if (sample instanceof Integer) {
            return new Integer((int) n);
        }
        if (sample instanceof Boolean) {
            return new Boolean(n != 0);
        }
        return new Long(n);
    }

    /** Each struct element of a list or map gets its own instance. */
    private static Object fresh(Object sample) {
        // Without a new instance, every struct element would be read into the same sample object.
        return sample instanceof RequestHandler ? ((RequestHandler) sample).newInstance() : sample;
    }

    public long readLong(int tag, boolean required) throws IOException {
        int type = find(tag, required);
        // An absent optional field reads as 0, the same as a stored zero.
        return type < 0 ? 0 : number(type);
    }

    public String readString(int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? null : string(type);
    }

    public Object readBytes(byte sample, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? null : bytes(type);
    }

    /** The sample's first element gives the element type; an absent field gives null. */
    public Vector readVector(Vector sample, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? null : (Vector) value(sample, type);
    }

    /** The sample's first entry gives the key and value types; an absent field gives null. */
    public Hashtable readTable(Hashtable sample, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? null : (Hashtable) value(sample, type);
    }

    /**
     * Reads a value of the sample's type: a struct is read into the sample. An absent field gives
     * null.
     */
    public Object readObject(Object sample, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? null : value(sample, type);
    }
}
