/*
 * Part of the broker stand-in (see Broker.java): turns an HTML page into the page record format
 * the browser's ByteTagParser reads (notes/protocol.md 3.4-3.6): a "TQBL" header record with the
 * title, then one record per wrapped text line, link, image and form control, laid out for a
 * 240-pixel wide screen; an element with a data-channel attribute becomes a homepage channel slot.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Walks the body depth first, gathering inline text and link pieces in a buffer that flush wraps
 * into lines whenever a block, line break, image, form or control starts, while the field y tracks
 * the next free row and every record is appended to one shared buffer. encode writes the header
 * only after the walk because the page height it carries is the final y plus the margin. An
 * instance keeps y, the record buffer, the form counter and the used image list across calls, so
 * each instance serves one encode. Widths come from width, which counts 8 pixels per ASCII
 * character and 14 per other one.
 */
public class PageEncoder {
    static final int WIDTH = 240, MARGIN = 4, LINE = 18, FIELD = 22;

    /** An image the page shows: its absolute url, filled in by the caller with bytes and size. */
    public static class Image {
        public String url;
        public byte[] bytes;
        public int width, height;
    }

    /** Fetches an image for the page (null when it cannot be had). */
    public interface ImageSource {
        Image get(String url);
    }

    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final List<Object[]> line = new ArrayList<>(); // pieces of the paragraph: {text, href}
    private final ImageSource images;
    public final List<Image> used = new ArrayList<>();
    private int y = MARGIN, formId;

    public PageEncoder(ImageSource images) {
        this.images = images;
    }

    /** The page document for doc, whose links and images are made absolute against its base uri. */
    public byte[] encode(Document doc) {
        walk(doc.body(), null);
        flush();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('T'); out.write('Q'); out.write('B'); out.write('L'); out.write(0); out.write(1);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        varint(head, 0); varint(head, 0); varint(head, WIDTH); varint(head, y + MARGIN);
        str(head, 155, doc.title());
        tag(out, 33); bytes(out, head.toByteArray());
        byte[] body = records.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void walk(Element e, String href) {
        if (e == null) {
            return;
        }
        for (Node n : e.childNodes()) {
            if (n instanceof TextNode) {
                String t = ((TextNode) n).text();
                if (t.trim().length() > 0 || !line.isEmpty()) { // a blank between pieces still spaces them
                    line.add(new Object[] {t, href});
                }
                continue;
            }
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            String tag = c.tagName();
            if (c.hasAttr("data-channel")) { // a homepage channel slot (type 51, kind 104) its cards fill
                flush();
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                str(a, 218, "104");
                str(a, 219, c.attr("data-channel"));
                str(a, 220, "0");
                record(51, MARGIN, y, WIDTH - 2 * MARGIN, 0, a);
                continue;
            }
            switch (tag) {
                case "script": case "style": case "head": case "title":
                    break;
                case "br":
                    flush();
                    break;
                case "a":
                    walk(c, c.hasAttr("href") ? c.absUrl("href") : href);
                    break;
                case "img":
                    image(c, href);
                    break;
                case "form":
                    flush();
                    form(c);
                    walk(c, href);
                    flush();
                    break;
                case "input": case "select": case "textarea": case "button":
                    flush();
                    control(c);
                    break;
                default:
                    boolean block = c.isBlock();
                    if (block) {
                        flush();
                    }
                    walk(c, href);
                    if (block) {
                        flush();
                    }
            }
        }
    }

    /** Lays the collected text and link pieces out as wrapped lines, one record per piece and line. */
    private void flush() {
        int x = MARGIN;
        boolean any = false;
        for (Object[] p : line) {
            String href = (String) p[1];
            StringBuilder run = new StringBuilder();
            int runX = x;
            for (String word : ((String) p[0]).replace('\u00a0', ' ').split("(?<= )")) {
                if (word.length() == 0) {
                    continue;
                }
                if (x + width(word.trim()) > WIDTH - MARGIN && x > MARGIN) {
                    piece(run.toString(), href, runX);
                    run.setLength(0);
                    y += LINE;
                    x = runX = MARGIN;
                    if (word.trim().length() == 0) {
                        continue;
                    }
                }
                run.append(word);
                x += width(word);
                any = true;
            }
            piece(run.toString(), href, runX);
        }
        line.clear();
        if (any) {
            y += LINE;
        }
    }

    private void piece(String text, String href, int x) {
        text = text.trim();
        if (text.length() == 0) {
            return;
        }
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        if (href != null) {
            b1(a, 12, 2);
            str(a, 110, href);
        }
        str(a, 155, text);
        record(3, x, y, width(text), LINE, a);
    }

    private void image(Element c, String href) {
        String src = c.absUrl("src");
        if (src.length() == 0) {
            return;
        }
        Image img = images.get(src);
        if (img == null) {
            line.add(new Object[] {c.hasAttr("alt") ? c.attr("alt") : "[img]", href});
            return;
        }
        flush();
        int w = img.width, h = img.height;
        if (w > WIDTH - 2 * MARGIN) {
            h = h * (WIDTH - 2 * MARGIN) / w;
            w = WIDTH - 2 * MARGIN;
        }
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        str(a, 148, src);
        if (c.hasAttr("alt")) {
            str(a, 72, c.attr("alt"));
        }
        if (href != null) {
            str(a, 110, href);
        }
        record(36, MARGIN, y, Math.max(w, 1), Math.max(h, 1), a);
        used.add(img);
        y += h + 2;
    }

    /** The form card: action, method, enctype and the id its controls point to. It has no geometry. */
    private void form(Element f) {
        formId++;
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        b1(a, 12, 33);
        str(a, 110, f.hasAttr("action") ? f.absUrl("action") : f.baseUri());
        str(a, 125, f.attr("method").length() > 0 ? f.attr("method").toLowerCase() : "get");
        if (f.hasAttr("enctype")) {
            str(a, 103, f.attr("enctype").toLowerCase());
        }
        num(a, 201, formId);
        record(8, 0, 0, 0, 0, a);
    }

    private void control(Element c) {
        String tag = c.tagName(), type = c.attr("type").toLowerCase();
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        if (tag.equals("select")) {
            b1(a, 12, 72);
            str(a, 127, c.attr("name"));
            if (c.hasAttr("multiple")) {
                str(a, 126, "multiple");
            }
            num(a, 201, formId);
            String longest = "";
            for (Element o : c.select("option")) {
                b1(a, 12, 64);
                if (o.hasAttr("selected")) {
                    str(a, 144, "selected");
                }
                str(a, 155, o.hasAttr("value") ? o.attr("value") : o.text());
                str(a, 160, o.text());
                longest = o.text().length() > longest.length() ? o.text() : longest;
            }
            record(22, MARGIN, y, Math.min(width(longest) + 20, WIDTH - 2 * MARGIN), FIELD, a);
            y += FIELD + 2;
            return;
        }
        int kind, type0 = 30, w = WIDTH - 2 * MARGIN, h = FIELD;
        String value = tag.equals("textarea") ? c.text() : c.attr("value");
        if (tag.equals("button") || type.equals("submit") || type.equals("button")) {
            kind = 7;
            type0 = 21;
            if (tag.equals("button")) {
                value = c.text();
            }
            if (value.length() == 0) {
                value = "Submit";
            }
            w = width(value) + 12;
        } else if (type.equals("reset")) {
            kind = 8;
            type0 = 21;
            value = value.length() == 0 ? "Reset" : value;
            w = width(value) + 12;
        } else if (type.equals("checkbox") || type.equals("radio")) {
            kind = type.equals("checkbox") ? 3 : 4;
            type0 = 15;
            w = h = 16;
            if (c.hasAttr("checked")) {
                str(a, 83, "checked");
            }
        } else if (type.equals("file")) {
            kind = 2;
            type0 = 19;
        } else if (type.equals("hidden")) {
            kind = 9;
            w = h = 0;
        } else {
            kind = type.equals("password") ? 1 : 0;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        b1(all, 12, 48);
        str(all, 157, new String(new char[] {(char) kind}));
        if (c.hasAttr("name")) {
            str(all, 127, c.attr("name"));
        }
        str(all, 160, value);
        num(all, 201, formId);
        byte[] more = a.toByteArray();
        all.write(more, 0, more.length);
        record(type0, MARGIN, y, w, h, all);
        if (h > 0) {
            y += h + 2;
        }
    }

    /** Rough pixel width: 6 for ASCII, 12 for other characters. */
    static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 128 ? 8 : 14;
        }
        return w;
    }

    // ---- the record format

    private void record(int type, int x, int y, int w, int h, ByteArrayOutputStream attrs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (type != 8) {
            varint(body, x); varint(body, y); varint(body, w); varint(body, h);
        }
        byte[] a = attrs.toByteArray();
        body.write(a, 0, a.length);
        tag(records, type);
        bytes(records, body.toByteArray());
    }

    static void tag(ByteArrayOutputStream o, int tag) {
        if (tag > 255) {
            o.write(0xFF);
        }
        o.write(tag & 0xFF);
    }

    static void length(ByteArrayOutputStream o, int n) {
        if (n < 255) {
            o.write(n);
        } else {
            o.write(0xFF);
            o.write(n >>> 24); o.write(n >>> 16); o.write(n >>> 8); o.write(n);
        }
    }

    static void bytes(ByteArrayOutputStream o, byte[] b) {
        length(o, b.length);
        o.write(b, 0, b.length);
    }

    static void varint(ByteArrayOutputStream o, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            o.write(0x80 | (v >>> shift) & 0x7F);
        }
        o.write(v & 0x7F);
    }

    static void str(ByteArrayOutputStream o, int tag, String s) {
        tag(o, tag);
        bytes(o, (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    static void b1(ByteArrayOutputStream o, int tag, int v) {
        tag(o, tag);
        o.write(v);
    }

    static void num(ByteArrayOutputStream o, int tag, int v) {
        tag(o, tag);
        length(o, v);
    }
}
