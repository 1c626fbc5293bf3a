/*
 * Stores an element's attributes as tag-value bytes in data, read from offset for length bytes.
 * getBoolean and readString walk that stream: read a tag, skip its size, then on a match decode
 * the value by the operand kind ByteTagParser gives, or else skip the operand and continue. encode
 * builds such bytes from a table of tag strings and value strings. layoutItems turns the row-based
 * layout of a Header's items into pixel positions, splitting wrapped text into child nodes built
 * with encode, and adds enabled items to the shared static visibleItems.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** TLV-encoded record used for element metadata. */
public final class TlvNode extends Element {
    /**
     * Copying from another TlvNode shares this array instead of duplicating it.
     */
    public byte[] data;
    public byte kind = 0;
    /** Which of the node's variants a dynamic node shows next (PageController.highlightMatches). */
    public int cycleIndex;

    /**
     * Pixel height of one layout row, the default font height plus 12, fixed when the class loads.
     */
    public static int lineHeight = Fonts.getDefaultFont().getHeight() + 12;
    /**
     * Removed from each side of a full-width text item.
     */
    private static int padding = 4;
    /**
     * Static and appended by every layoutItems call; nothing here clears it.
     */
    public static Vector visibleItems = new Vector();

    public TlvNode(Header header) {
        super(header);
    }

    /**
     * The buffer is read from index 0 to its end; a null buffer leaves length as set by the
     * superclass.
     */
    public TlvNode(Header x, byte[] buf)
    {
        super(x);
        data = buf;
        offset = 0;

        if (data != null) {
            length = data.length;
        }
    }

    /**
     * Kinds 4, 2 and 1 are true when the int, unsigned short or byte is nonzero. Kind 0 is true
     * only for a one-byte value that is nonzero. A matching tag of another kind is skipped and the
     * scan goes on; a missing tag gives false.
     */
    public final boolean getBoolean(short key) {
        int pos = offset;
        int end = offset + length;

        while (pos < end) {
            short tag = ByteTagParser.readTag(data, pos);
            pos += ByteTagParser.tagSize(data, pos);

            if (key == tag) {
                byte bType = ByteTagParser.operandKind(key);
                switch (bType) {
                case 4:
                    if (ByteTagParser.readInt(data, pos) != 0) {
                        return true;
                    } else {
                        return false;
                    }
                case 2:
                    if (ByteTagParser.readUnsignedShort(data, pos) != 0) {
                        return true;
                    } else {
                        return false;
                    }
                case 1:
                    if (data[pos] != 0) {
                        return true;
                    } else {
                        return false;
                    }
                case 0:
                    int l = ByteTagParser.readLength(data, pos);
                    pos += ByteTagParser.lengthPrefixSize(data, pos);

                    if (l == 1) {
                        if (data[pos] != 0) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                default:
                    break;
                }
            }

            int vSize = ByteTagParser.operandSize(data, tag, pos);
            pos += vSize;
        }

        return false;
    }

    /**
     * Only kind-0 keys are searched; others return null at once. A match returns "" when hasValue
     * is true, otherwise the value decoded as UTF-8. It returns "" if that encoding is unsupported
     * and null if the tag is absent.
     */
    public final String readString(short key, boolean hasValue) {
        String value;
        int oType = ByteTagParser.operandKind(key);

        if (oType != 0) {
            return null;
        }

        for (int pos = offset; pos < offset + length;) {
            short tag = ByteTagParser.readTag(data, pos);
            pos += ByteTagParser.tagSize(data, pos);

            if (key == tag) {
                if (hasValue) {
                    return "";
                }

                int l = ByteTagParser.readLength(data, pos);
                pos += ByteTagParser.lengthPrefixSize(data, pos);
                value = "";

                try {
                    value = new String(data, pos, l, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                return value;
            }

            int vSize = ByteTagParser.operandSize(data, tag, pos);
            pos += vSize;
        }

        return null;
    }

    /**
     * Type 50 with key 157 always gives 0; other lookups scan all of data from index 0, not just
     * the offset and length window.
     */
    public final int getInt(short key) {
        int v;

        if (type == 50 && key == 157) {
            v = 0;
        } else {
            v = ByteTagParser.findIntAttribute(type, key, 0, data.length, data);
        }

        return v;
    }

    /**
     * From a TlvNode, data and kind are taken as they are. From any other Element, the element's
     * byte slice is copied out of its source into a new array starting at 0. Children are rebuilt
     * as TlvNodes on their own source header and copied recursively.
     */
    public final void copyFrom(Element x) {
        super.copyFrom(x);

        if (x instanceof TlvNode) {
            TlvNode y = (TlvNode) x;
            data = y.data;
            kind = y.kind;
        } else {
            byte[] buf = new byte[x.length];
            System.arraycopy(x.source.data, x.offset, buf, 0, buf.length);
            data = buf;
            offset = 0;
        }

        if (x.children != null) {
            children = new TlvNode[x.children.length];

            for (int i = 0; i < x.children.length; i++) {
                TlvNode c = new TlvNode(x.children[i].source);
                c.copyFrom(x.children[i]);
                children[i] = c;
            }
        }
    }

    /**
     * Writes each entry as one tag byte, only the low 8 bits of the parsed key, then the value in
     * the form its operand kind needs. Hashtable key order is not defined, so neither is field
     * order. Numbers that fail to parse throw NumberFormatException, which is not caught; an
     * IOException returns null.
     */
    public static byte[] encode(Hashtable table) {
        ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(arrayStream);

        try {
            Enumeration e = table.keys();

            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                short op = Short.parseShort(k + "");
                String v = (String) table.get(k);

                byte[] buf;

                dOut.writeByte(op);
                byte bType = ByteTagParser.operandKind(op);

                switch (bType) {
                case 4:
                    dOut.writeInt(Integer.parseInt(v));
                    break;

                case 2:
                    dOut.writeShort(Integer.parseInt(v));
                    break;

                case 1:
                    dOut.writeByte(Integer.parseInt(v));
                    break;

                // Strings are written as byte 255, a four-byte length and the UTF-8 bytes, so "Hi"
                // takes seven bytes after the tag.
                case 0:
                    buf = v.getBytes("UTF-8");
                    int l = buf.length;
                    dOut.writeByte(255);
                    dOut.writeInt(l);
                    dOut.write(buf);
                    break;

                case 3:
                    dOut.writeByte(255);
                    dOut.writeInt(Integer.parseInt(v));
                }
            }

            arrayStream.flush();
            return arrayStream.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                dOut.close();
            } catch (Exception e) {
            }
            try {
                arrayStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Widths and x values from 1001 to 1100 are percentages of Config2.scale, and values above
     * 1100 are pixels plus 1100. With scale 240, 1050 gives 120 and 1150 gives 50. Each y starts
     * as a one-based row number and ends as pixels, with heights 1001, 1002 and 1003 marking
     * derived heights. The result is the total height in pixels, lineHeight times the last row
     * after added lines.
     */
    public static int layoutItems(Header header) {
        // The last item's row, taken before any shifting, so items must not be empty.
        int maxY = ((Element) header.items.get(header.items.size() - 1)).y;
        ByteArrayBuilder b1 = new ByteArrayBuilder();
        Hashtable atts = new Hashtable();

        for (int i = 0; i < header.items.size(); i++) {
            Element x = (Element) header.items.get(i);
            int w = x.width;

            if (w > 1000) {
                if (w <= 1100) {
                    w = (w - 1000) * Config2.scale / 100;
                } else {
                    w -= 1100;
                }
            }

            if ((w == Config2.scale) && (x.type == 3)) {
                w -= 2 * padding;
            }

            if (x.x > 1000) {
                if (x.x <= 1100) {
                    x.x = (x.x - 1000) * Config2.scale / 100;
                } else {
                    x.x -= 1100;
                }
            }

            // Height 1001 is derived. A text item wrapped into several lines gets one child per
            // line carrying attribute 155, its text, and attribute 7 when nonzero. The child's y
            // is lineHeight*(row+j-1), so a row-3 item with lineHeight 30 places its lines at 60
            // and 90.
            if (x.height == 1001) {
                if (x.type == 3) {
                    String s = x.getString((short) 155);
                    Vector v = MediaUtil.wrapText(s, Fonts.getDefaultFont(), w, -1);

                    if (v.size() > 1) {
                        x.children = new TlvNode[v.size()];

                        for (int j = 0; j < v.size(); j++) {
                            atts.clear();
                            String v1 = new String((char[]) v.elementAt(j));
                            atts.put("155", v1);

                            if (x.getInt((short) 7) != 0) {
                                atts.put(7 + "", x.getInt((short) 7) + "");
                            }

                            TlvNode z = new TlvNode(header, encode(atts));
                            int w2 = Fonts.getDefaultFont().stringWidth(v1);
                            z.x = x.x;
                            z.width = w2;
                            z.height = lineHeight;
                            z.y = lineHeight * (x.y + j - 1);
                            z.type = 3;
                            x.children[j] = z;
                        }

                        // Extra lines grow the total and the item's height.
                        maxY += v.size() - 1;

                        x.height = (lineHeight * v.size());

                        for (int j = i + 1; j < header.items.size(); j++) {
                            // Items on the wrapped item's own row keep their row, and later rows
                            // move down by the extra lines.
                            if (((Element) header.items.get(j)).y != x.y) {
                                ((Element) header.items.get(j)).y += v.size() - 1;
                            }
                        }
                    } else {
                        x.height = lineHeight;
                    }
                }

                // Attribute 12 equal to 2 centres the item within its first row; otherwise it sits
                // at the top of the row.
                if (x.getInt((short) 12) == 2) {
                    x.y = ((x.y - 1) * lineHeight + (lineHeight - x.height) / 2);
                } else {
                    x.y = ((x.y - 1) * lineHeight);
                }

                if (b1.size() > 0) {
                    // The run of 1002 items collected earlier is treated as the items just before
                    // this one; they take this item's height and have their rows turned into
                    // pixels.
                    for (int j = 1; j <= b1.size(); j++) {
                        ((Element) header.items.get(i - j)).height = x.height;
                        ((Element) header.items.get(i - j)).y = ((((Element) header.items.get(i - j)).y - 1) * lineHeight);
                    }

                    b1.clear();
                }
            } else if (x.height == 1002) {
                // A run of consecutive 1002 items is collected once, then resolved at the next
                // 1001 item.
                if (b1.size() == 0) {
                    for (int j = i; (j < header.items.size()) &&
                             (((Element) header.items.get(j)).height == 1002); j++) {
                        b1.add(header.items.get(j));
                    }
                }
            } else if (x.height == 1003) {
                // Height 1003 depends on the previous item, so it cannot be first. With font
                // height 18 and lineHeight 30, the margin is 6. Next to a previous item 60 tall,
                // this item is 24 tall and offset 18 into its row; otherwise its height is the
                // previous item's height minus 6.
                if (((Element) header.items.get(i - 1)).height > lineHeight) {
                    x.height = (lineHeight - (lineHeight -
                                              Fonts.getDefaultFont().getHeight()) / 2);
                    x.y = ((x.y - 1) * lineHeight + (((Element) header.items
                                                      .get(i - 1)).height - x.height) / 2);
                } else {
                    x.height = (((Element) header.items.get(i - 1)).height - (lineHeight -
                                                                              Fonts.getDefaultFont().getHeight()) /
                                2);
                    x.y = ((x.y - 1) * lineHeight + (lineHeight - x.height) / 2);
                }
            } else {
                // Fixed pixel heights are centred in their row.
                x.y = ((x.y - 1) * lineHeight + (lineHeight - x.height) / 2);
            }

            // The converted width is stored only now, after the wrapping above used it.
            x.width = w;

            if (x.isEnabled()) {
                visibleItems.addElement(x);
            }
        }

        return lineHeight * maxY;
    }
}
