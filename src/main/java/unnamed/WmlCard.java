package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** A form or WML card: where and how its fields are sent, and the fields themselves. */
public class WmlCard {

    public int id;
    /** 0 form, 1 go, 2 prev, 3 refresh. */
    public byte kind;
    public String url;
    /** 0 POST, 1 GET. */
    public byte method;
    public boolean sticky;
    public boolean sendReferer;
    /** The form's enctype (attribute 103): "multipart/form-data" for a multipart POST. */
    public String contentType;
    /** The multipart boundary with its leading "--", set by writeBody. */
    public String boundary;
    /** The card's inputs, choice groups and postfields, in document order. */
    public Vector members = new Vector();

    /** The value an option sends: its value, else its text. */
    public static String getOptionValue(ChoiceOption option) {
        return option.value != null ? option.value : option.text;
    }

    /**
     * The successful fields of the card as pairs of name and value: text, password, hidden and
     * textarea fields, ticked checkboxes and radios, the chosen options of selects, postfields,
     * and the pressed submit button. Disabled fields and fields without a name are left out.
     */
    private Vector pairs(TextMessage2 submit) {
        Vector pairs = new Vector();
        for (int i = 0; i < members.size(); i++) {
            Object member = members.elementAt(i);
            if (member instanceof TextMessage2) {
                TextMessage2 field = (TextMessage2) member;
                if (field.name == null || field.flagC) {
                    continue;
                }
                String value = field.text == null ? "" : field.text;
                switch (field.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 9:
                    case 12:
                        break;
                    case 3:
                    case 4:
                        if (!field.checked) {
                            continue;
                        }
                        if (value.length() == 0) {
                            value = "on";
                        }
                        break;
                    default:
                        if (field != submit) {
                            continue;
                        }
                }
                pairs.addElement(new String[] {field.name, value});
            } else if (member instanceof ChoiceGroup2) {
                ChoiceGroup2 group = (ChoiceGroup2) member;
                if (group.name == null || group.disabled) {
                    continue;
                }
                for (int j = 0; j < group.options.size(); j++) {
                    Object option = group.options.elementAt(j);
                    if (option instanceof ChoiceOption
                            && (group.multiple ? ((ChoiceOption) option).selected : j == group.selected)) {
                        pairs.addElement(new String[] {group.name, getOptionValue((ChoiceOption) option)});
                    }
                }
            } else if (member instanceof Element && ((Element) member).getInt((short) 12) == 99) {
                Element field = (Element) member;
                String name = field.getString((short) 127);
                if (name != null) {
                    String value = field.getString((short) 160);
                    pairs.addElement(new String[] {name, value == null ? "" : value});
                }
            }
        }
        return pairs;
    }

    /** The fields as name=value&... with each name and value URL-encoded in the charset (UTF-8 when null). */
    public String buildQuery(TextMessage2 submit, String charset) {
        Vector pairs = pairs(submit);
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < pairs.size(); i++) {
            String[] pair = (String[]) pairs.elementAt(i);
            if (i > 0) {
                query.append('&');
            }
            query.append(encode(pair[0], charset)).append('=').append(encode(pair[1], charset));
        }
        return query.toString();
    }

    private static String encode(String s, String charset) {
        byte[] b;
        try {
            b = s.getBytes(charset == null || charset.length() == 0 ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            try {
                b = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e2) {
                b = s.getBytes();
            }
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /**
     * Writes the fields as a multipart/form-data body, a file field as its chosen file's bytes
     * (TextMessage2.rawBytes: a snapshot, or read here from the chosen file). Returns 1 when
     * written, 2 when a file is over 100K, 3 when a chosen file was not read, 5 when it would not
     * open.
     */
    public int writeBody(HttpRequest request, ByteArrayOutputStream out, TextMessage2 submit) {
        boundary = "--" + Long.toString(System.currentTimeMillis(), 16);
        try {
            for (int i = 0; i < members.size(); i++) {
                Object member = members.elementAt(i);
                if (member instanceof TextMessage2 && ((TextMessage2) member).kind == 2) {
                    TextMessage2 file = (TextMessage2) member;
                    if (file.name == null || file.flagC || file.text == null || file.text.length() == 0) {
                        continue;
                    }
                    if (file.rawBytes == null) {
                        // A file chosen in FileBrowser (the field's text is its URL) is read now.
                        int handle = FileStore.openFile(file.text, "", 1);
                        if (handle == -1) {
                            return 5;
                        }
                        try {
                            long size = FileStore.fileSize(handle);
                            if (size > 100 * 1024) {
                                FileStore.closeFile(handle);
                                return 2;
                            }
                            file.rawBytes = new byte[(int) size];
                            FileStore.openInputStream(handle).readFully(file.rawBytes);
                        } catch (Exception e) {
                            file.rawBytes = null;
                        }
                        FileStore.closeFile(handle);
                    }
                    if (file.rawBytes == null) {
                        return 3;
                    }
                    if (file.rawBytes.length > 100 * 1024) {
                        return 2;
                    }
                    String fileName = file.text.substring(file.text.lastIndexOf('/') + 1);
                    out.write((boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name + "\"; filename=\""
                            + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    out.write(file.rawBytes);
                    out.write("\r\n".getBytes());
                }
            }
            Vector pairs = pairs(submit);
            for (int i = 0; i < pairs.size(); i++) {
                String[] pair = (String[]) pairs.elementAt(i);
                Object member = findMember(pair[0]);
                if (member instanceof TextMessage2 && ((TextMessage2) member).kind == 2) {
                    continue;
                }
                out.write((boundary + "\r\nContent-Disposition: form-data; name=\"" + pair[0] + "\"\r\n\r\n" + pair[1] + "\r\n")
                        .getBytes("UTF-8"));
            }
            out.write((boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            return 3;
        }
        return 1;
    }

    private Object findMember(String name) {
        for (int i = 0; i < members.size(); i++) {
            Object member = members.elementAt(i);
            if (member instanceof TextMessage2 && name.equals(((TextMessage2) member).name)) {
                return member;
            }
        }
        return null;
    }

    /** Ticks the radio and clears the card's other radios of the same name. */
    public void select(TextMessage2 radio) {
        for (int i = 0; i < members.size(); i++) {
            Object member = members.elementAt(i);
            if (member instanceof TextMessage2) {
                TextMessage2 field = (TextMessage2) member;
                if (field.kind == 4 && field.name != null && field.name.equalsIgnoreCase(radio.name)) {
                    field.checked = false;
                }
            }
        }
        radio.checked = true;
    }

    /** Puts every field back to the value the page came with. */
    public void reset() {
        for (int i = 0; i < members.size(); i++) {
            Object member = members.elementAt(i);
            if (member instanceof TextMessage2) {
                TextMessage2 field = (TextMessage2) member;
                if (field.kind == 3 || field.kind == 4) {
                    String state = field.getString((short) 83);
                    field.checked = state != null && state.toLowerCase().equals("checked");
                } else if (field.kind == 0 || field.kind == 1 || field.kind == 12) {
                    String text = field.getString((short) 160);
                    field.text = text == null ? "" : text;
                }
            } else if (member instanceof ChoiceGroup2) {
                ChoiceGroup2 group = (ChoiceGroup2) member;
                group.selected = group.initialSelected;
                for (int j = 0; j < group.options.size(); j++) {
                    Object option = group.options.elementAt(j);
                    if (option instanceof ChoiceOption) {
                        ((ChoiceOption) option).selected = ((ChoiceOption) option).defaultChecked;
                    }
                }
            }
        }
    }
}
