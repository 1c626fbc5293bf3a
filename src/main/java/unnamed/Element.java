/*
 * Models one laid-out node of a page: a rectangle in page coordinates, a type code and a slice,
 * given by offset and length, of its Header's byte array that holds tagged attribute records. The
 * readers walk that slice record by record with ByteTagParser, reading each tag, stepping past it,
 * then either decoding the operand or skipping it by operandSize. isEnabled combines the type,
 * attribute values and two flag bits into a result that it caches in flags. fillBounds and hitTest
 * use the child rectangles, when there are any, in place of the element's own.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class Element {

    public int x;
    public int y;
    public int width;
    public int height;
    public short type;
    /**
     * Start of this element's attribute records inside source.data; the records end at offset +
     * length.
     */
    public int offset;
    public int length;
    public Header source;
    public Element[] children;
    public int id;
    public boolean resolved;
    /**
     * Counter behind id: each new Element takes the next value, starting at 0.
     */
    private static int nextId = 0;
    /**
     * Held weakly, so the attached object can be collected while the element lives; get() then
     * returns null.
     */
    public WeakReference userData = null;
    public static byte FLAG_BIT1 = 1;
    public static byte FLAG_BIT4 = 4;
    public static byte FLAG_BIT8 = 8;
    public static byte FLAG_BIT32 = 32;
    private static byte FLAG_BIT64 = 64;
    private static byte FLAG_BIT2 = 2;
    /**
     * Bits 64 and 2 hold the cached true and false results of isEnabled.
     */
    public byte flags = 0;

    public Element(Header hdr) {
        source = hdr;
        id = nextId++;
    }

    /**
     * Copies geometry, type, resolved, id and the children array reference, so both elements share
     * one array and the same id; source, flags and userData keep their own values.
     */
    public void copyFrom(Element other) {
        x = other.x;
        y = other.y;
        length = other.length;
        offset = other.offset;
        height = other.height;
        children = other.children;
        type = other.type;
        width = other.width;

        resolved = other.resolved;
        id = other.id;
    }

    public final String getString(short tag) {
        return readString(tag, false);
    }

    /**
     * Only tags of operand kind 0, a length-prefixed byte run, can be read; other kinds give null.
     * The first matching record wins. With buf true the call only tests presence and returns an
     * empty string. Otherwise the run is decoded as UTF-8, giving an empty string if the platform
     * lacks that encoding. A missing tag gives null.
     */
    public String readString(short tag, boolean buf) {
        if (ByteTagParser.operandKind(tag) != 0) {
            return null;
        }
        int off = offset;
        byte[] src = source.data;
        int limit = offset + length;
        while (off < limit) {
            short currentTag = ByteTagParser.readTag(src, off);
            off += ByteTagParser.tagSize(src, off);
            if (tag == currentTag) {
                if (buf) {
                    return "";
                }
                int strLen = ByteTagParser.readLength(src, off);
                int strOff = off + ByteTagParser.lengthPrefixSize(src, off);
                String result = "";
                try {
                    result = new String(src, strOff, strLen, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                return result;
            }
            // Skips a non-matching record's operand so the next read starts on a tag.
            off += ByteTagParser.operandSize(src, currentTag, off);
        }
        return null;
    }

    /**
     * Reads the first record with this tag by its operand kind: 4-, 2- and 1-byte values are true
     * when nonzero, and a kind-0 run is true only when it is exactly one nonzero byte. For any
     * other kind the loop moves past the record and keeps looking. A missing tag gives false.
     */
    public boolean getBoolean(short tag) {
        int offset = this.offset;
        byte[] data = source.data;
        int end = this.offset + length;
        while (offset < end) {
            short attr = ByteTagParser.readTag(data, offset);
            offset += ByteTagParser.tagSize(data, offset);
            if (tag == attr) {
                switch (ByteTagParser.operandKind(tag)) {
                    case 4: {
                        return ByteTagParser.readInt(data, offset) != 0;
                    }
                    case 2: {
                        return ByteTagParser.readUnsignedShort(data, offset) != 0;
                    }
                    case 1: {
                        return data[offset] != 0;
                    }
                    case 0: {
                        int len = ByteTagParser.readLength(data, offset);
                        offset += ByteTagParser.lengthPrefixSize(data, offset);
                        if (len == 1) {
                            return data[offset] != 0;
                        }
                        return false;
                    }
                }
            }
            offset += ByteTagParser.operandSize(data, attr, offset);
        }
        return false;
    }

    public int getInt(short tag) {
        return ByteTagParser.findIntAttribute(type, tag, offset, length, source.data);
    }

    /**
     * Resolved elements give false and nothing is cached. Otherwise a cached bit answers at once,
     * and on a first call the type decides. Type 21 is disabled only when attribute 102 reads
     * disabled or true in any case and getInt(200) gives Integer.MIN_VALUE. Type 3 needs attribute
     * 12 equal to 2 or 93, or attribute 200 not equal to Integer.MIN_VALUE. Type 36 needs
     * attribute 148 to contain a dot or slash, so a.b passes and ab fails. Types not listed give
     * false.
     */
    public boolean isEnabled() {
        boolean enabled = false;
        if (!resolved) {
            if ((flags & FLAG_BIT64) == FLAG_BIT64) {
                enabled = true;
            } else if ((flags & FLAG_BIT2) == FLAG_BIT2) {
                enabled = false;
            } else {
                switch (type) {
                    default:
                        break;

                    case 28672:
                        enabled = true;
                        break;

                    case 22:
                    case 23:
                    case 49:
                    case 50:
                    case 28674:
                    case 28675:
                    case 28676:
                    case 28679:
                    case 28680:
                        enabled = true;
                        break;

                    case 21: {
                        String attr = readString((short) 102, false);
                        if (attr != null && (attr.equalsIgnoreCase("disabled") || attr.equalsIgnoreCase("true"))
                                && getInt((short) 200) == Integer.MIN_VALUE) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        break;
                    }

                    case 3: {
                        short kind = (short) getInt((short) 12);
                        if (kind == 2 || kind == 93 || getInt((short) 200) != Integer.MIN_VALUE) {
                            enabled = true;
                        }
                        break;
                    }
                    case 36: {
                        String text = readString((short) 148, false);
                        if (text == null || (text.indexOf(".") == -1 && text.indexOf("/") == -1)) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        break;
                    }
                }
                // cache the result in the flags
                if (enabled) {
                    this.flags |= FLAG_BIT64;
                } else {
                    this.flags = (byte) (this.flags | FLAG_BIT2);
                }
            }
        }
        return enabled;
    }

    /**
     * True only for unresolved elements of type 3 or 49; neither isEnabled nor its cached bits are
     * consulted.
     */
    public final boolean isFocusable() {
        if (!resolved && (type == 3 || type == 49)) {
            return true;
        }
        return false;
    }

    public final void setUserData(Object data) {
        userData = null;
        userData = new WeakReference<Object>(data);
    }

    /**
     * Without children the element's own box is used. With children, the x range covers every
     * child, while y runs from the first child's top to the last child's bottom, so the children
     * are taken to be in top-to-bottom order. Example: children at x 10 width 20 and x 5 width 10
     * give x 5 and width 25.
     */
    public final void fillBounds(Rect result) {
        if (children == null || children.length == 0) {
            result.set(x, y, width, height);

        } else {
            int minX = children[0].x;
            int maxX = children[0].x + children[0].width;
            for (int i = 1; i < children.length; i++) {
                if (children[i].x < minX) {
                    minX = children[i].x;
                }
                if (children[i].x + children[i].width > maxX) {
                    maxX = children[i].x + children[i].width;
                }
            }
            result.set(minX, children[0].y, maxX - minX, (children[children.length - 1].y + children[children.length - 1].height) - children[0].y);
        }
    }

    public final Rect getBounds() {
        Rect result = new Rect();
        fillBounds(result);
        return result;
    }

    /**
     * Reuses and overwrites the caller's temp rect to avoid allocating. The point must lie inside
     * the element's own box and, when there are children, inside at least one child box, so gaps
     * between the children miss.
     */
    public final boolean hitTest(Rect temp, int pt_x, int pt_y) {
        temp.set(x, y, width, height);
        if (!temp.contains(pt_x, pt_y)) {
            return false;
        }
        if (children == null || children.length == 0) {
            return true;
        }
        for (int i = 0; i < children.length; i++) {
            Element child = children[i];
            temp.set(child.x, child.y, child.width, child.height);
            if (temp.contains(pt_x, pt_y)) {
                return true;
            }
        }
        return false;
    }
}
