/*
 * Builds binary page documents by hand from small writers (7-bit varints, tags with an escape
 * byte, one-byte-length blocks) and checks what Header.load followed by ByteTagParser.parseRecords
 * makes of them. page() holds a title header, a text line, a link, an image and a GET form with a
 * text field and a submit button, and choicePage() holds a POST form with a checkbox, two radios
 * and a select. Each test parses into a fresh BrowserPage, then reads the decoded items and form
 * cards and drives buildQuery, edits and reset on them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** A page document in the broker's record format, decoded by ByteTagParser as PageLoader does. */
public class PageDocumentTest {

    /**
     * Writes v big-endian in 7-bit groups, every byte but the last carrying the 0x80 continuation
     * bit, after the while loop skips leading all-zero groups from a 28-bit start. For 300, shifts
     * 28, 21 and 14 give 0 and shift 7 gives 2, so the bytes are 0x82 then 0x2C; 0 becomes the
     * single byte 0x00.
     */
    private static void varint(ByteArrayOutputStream o, int v) {
        int shift = 28;
        while (shift > 0 && (v >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            o.write(0x80 | (v >> shift) & 0x7F);
        }
        o.write(v & 0x7F);
    }

    /**
     * Tags up to 255 take one byte; larger ones get a 0xFF prefix, and write keeps only the low
     * eight bits, so 300 becomes 0xFF 0x2C.
     */
    private static void tag(ByteArrayOutputStream o, int tag) {
        if (tag > 255) {
            o.write(0xFF);
        }
        o.write(tag);
    }

    /** A record or a string attribute: tag, 1-byte length, body. */
    private static void block(ByteArrayOutputStream o, int tag, byte[] body) {
        tag(o, tag);
        // write keeps only the low eight bits, so a body, nested records included, must stay under
        // 256 bytes.
        o.write(body.length);
        o.write(body, 0, body.length);
    }

    private static void text(ByteArrayOutputStream o, int tag, String s) {
        block(o, tag, s.getBytes());
    }

    /**
     * Position and size as four varints in x, y, width, height order; the header's height of 300
     * is read back as contentHeight.
     */
    private static ByteArrayOutputStream geometry(int x, int y, int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, x);
        varint(o, y);
        varint(o, w);
        varint(o, h);
        return o;
    }

    /**
     * A form control record: tag 157 holds the kind byte, 127 the optional name and 160 the
     * initial value, which the tests read back as kind, name and text.
     */
    private static void input(ByteArrayOutputStream doc, int type, int y, int kind, String name, String value) {
        ByteArrayOutputStream r = geometry(0, y, 120, 22);
        r.write(12);
        r.write(48);
        block(r, 157, new byte[] {(byte) kind});
        if (name != null) {
            text(r, 127, name);
        }
        text(r, 160, value);
        r.write(201);
        r.write(1);
        block(doc, type, r.toByteArray());
    }

    static byte[] page() {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write(new byte[] {'T', 'Q', 'B', 'L', 0, 1}, 0, 6);
        ByteArrayOutputStream h = geometry(0, 0, 240, 300);
        text(h, 155, "Title");
        block(doc, 33, h.toByteArray());
        ByteArrayOutputStream r = geometry(4, 10, 100, 18);
        text(r, 155, "Hello");
        block(doc, 3, r.toByteArray());
        r = geometry(4, 30, 20, 18);
        r.write(12);
        r.write(2);
        text(r, 110, "http://h/a");
        text(r, 155, "A");
        block(doc, 3, r.toByteArray());
        r = geometry(4, 50, 16, 16);
        text(r, 148, "http://h/i.png");
        block(doc, 36, r.toByteArray());
        // The form record has no geometry; its 110 string is the target URL, and "get" under 125
        // is read back as method 1.
        r = new ByteArrayOutputStream();
        r.write(12);
        r.write(33);
        text(r, 110, "http://h/s");
        text(r, 125, "get");
        r.write(201);
        r.write(1);
        block(doc, 8, r.toByteArray());
        // Both controls come after the form record, and the test expects each to carry that form's
        // card as payload.
        input(doc, 30, 70, 0, "q", "abc");
        input(doc, 21, 100, 7, null, "Go");
        return doc.toByteArray();
    }

    /** A POST form with a checkbox, two radios and a select, as J7 submits it. */
    static byte[] choicePage() {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write(new byte[] {'T', 'Q', 'B', 'L', 0, 1}, 0, 6);
        block(doc, 33, geometry(0, 0, 240, 200).toByteArray());
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(12);
        r.write(33);
        text(r, 110, "http://h/p");
        text(r, 125, "post");
        r.write(201);
        r.write(1);
        block(doc, 8, r.toByteArray());
        r = geometry(0, 10, 16, 16);
        r.write(12);
        r.write(48);
        block(r, 157, new byte[] {3});
        text(r, 83, "checked");
        text(r, 127, "c");
        text(r, 160, "1");
        r.write(201);
        r.write(1);
        block(doc, 15, r.toByteArray());
        input(doc, 15, 30, 4, "r", "a");
        input(doc, 15, 50, 4, "r", "b");
        r = geometry(0, 70, 100, 20);
        r.write(12);
        r.write(72);
        text(r, 127, "s");
        r.write(201);
        r.write(1);
        // Each option carries its submitted value under 155 and its shown label under 160; a 144
        // attribute marks it selected, which is why the first query has s=v2 and option 1's text
        // is "Two".
        String[][] options = {{"v1", "One", null}, {"v2", "Two", "selected"}};
        for (int i = 0; i < options.length; i++) {
            r.write(12);
            r.write(64);
            text(r, 155, options[i][0]);
            text(r, 160, options[i][1]);
            if (options[i][2] != null) {
                text(r, 144, options[i][2]);
            }
        }
        block(doc, 22, r.toByteArray());
        return doc.toByteArray();
    }

    @Test
    public void formChoicesGoIntoTheQuery() {
        byte[] data = choicePage();
        CacheManager.getInstance().session = new Notifier();
        BrowserPage page = new BrowserPage();
        page.host = new Header();
        page.host.load(data);
        new ByteTagParser(page, page.host, false).parseRecords(data);
        WmlCard card = (WmlCard) page.host.cards.get(0);
        // A "post" form decodes as method 0, against 1 for "get" in the other test.
        assertEquals(0, card.method);
        assertEquals(4, card.members.size());
        ChoiceGroup2 select = (ChoiceGroup2) card.members.elementAt(3);
        assertEquals(2, select.options.size());
        assertEquals("Two", ((ChoiceOption) select.options.elementAt(1)).text);
        // The checked box gives c=1 and the preselected option s=v2; no radio is chosen yet, so r
        // is left out.
        assertEquals("c=1&s=v2", card.buildQuery(null, null));

        TextMessage2 box = (TextMessage2) card.members.elementAt(0);
        box.checked = false;
        card.select((TextMessage2) card.members.elementAt(1));
        card.select((TextMessage2) card.members.elementAt(2));
        select.selected = 0;
        // Selecting radio b after a leaves only r=b, the unchecked box drops c, and select index 0
        // gives v1; reset then brings back the decoded states.
        assertEquals("r=b&s=v1", card.buildQuery(null, null));
        card.reset();
        assertEquals("c=1&s=v2", card.buildQuery(null, null));
    }

    @Test
    public void decodesTitleElementsAndFormCard() {
        byte[] data = page();
        // The title goes out as an event; CacheManager.init creates this pump at start-up.
        CacheManager.getInstance().session = new Notifier();
        BrowserPage page = new BrowserPage();
        page.host = new Header();
        page.host.load(data);
        new ByteTagParser(page, page.host, false).parseRecords(data);
        Header doc = page.host;

        assertEquals("Title", doc.title);
        assertEquals(300, doc.contentHeight);
        // Every record after the header, the form record included, is expected as an item, giving
        // six.
        assertEquals(6, doc.items.size());
        Element line = (Element) doc.items.get(0);
        assertEquals(3, line.type);
        assertEquals("Hello", line.getString((short) 155));
        assertFalse(line.isEnabled());
        Element link = (Element) doc.items.get(1);
        assertEquals("http://h/a", link.getString((short) 110));
        assertTrue(link.isEnabled());
        Element image = (Element) doc.items.get(2);
        assertEquals(36, image.type);
        assertEquals("http://h/i.png", image.getString((short) 148));
        assertEquals(16, image.height);

        assertEquals(1, doc.cards.size());
        WmlCard card = (WmlCard) doc.cards.get(0);
        assertEquals("http://h/s", card.url);
        assertEquals(1, card.method);
        TextMessage2 field = (TextMessage2) doc.items.get(4);
        TextMessage2 submit = (TextMessage2) doc.items.get(5);
        assertEquals(0, field.kind);
        assertEquals("q", field.name);
        assertEquals("abc", field.text);
        assertEquals(7, submit.kind);
        assertSame(card, field.payload);
        assertSame(card, submit.payload);
        assertEquals(2, card.members.size());

        field.text = "a b&c";
        // A space is encoded as '+' and '&' as %26, so "a b&c" yields q=a+b%26c; the nameless
        // submit adds no pair.
        assertEquals("q=a+b%26c", card.buildQuery(submit, "utf-8"));
        card.reset();
        assertEquals("abc", field.text);
    }
}
