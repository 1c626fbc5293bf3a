package unnamed;

import java.util.Vector;

/**
 * A page document: the header record's geometry and attributes, the page buffer that every
 * element of the page reads its attributes from, and the lists ByteTagParser fills.
 */
public class Header extends Element {

    /** The page buffer: the whole byte document the elements point into. */
    public byte[] data;
    /** The page's scrollable content height (the header record's height). */
    public int contentHeight;
    /** The page title (header attribute 155, or a WML card title). */
    public String title;
    /** Background RGB (header attribute 8). */
    public int backgroundColor = 0xFFFFFF;
    public short marker;
    public byte delimiter;
    /** 1 for a WML page. */
    public byte pageType;
    /** FormOption entries of the header and records with marker 58. */
    public Vector options = new Vector();
    /** The page's elements in document order. */
    public ByteArrayBuilder items = new ByteArrayBuilder();
    /** WmlCard forms and cards. */
    public ByteArrayBuilder cards = new ByteArrayBuilder();
    /** Homepage card nodes (type 51) of category "104", filled from the server per card. */
    public Vector dynamicNodes = new Vector();
    /** Homepage card nodes (type 51) of category "108", the templates. */
    public Vector templateNodes = new Vector();
    /** The links whose text matched a keyword best, all with the same target. */
    public Vector formItems = new Vector();
    /** Meta headers of the page (HttpHeader name and value). */
    public Vector headers = new Vector();
    /** Link relations of the page (HttpHeader). */
    public Vector links = new Vector();

    public Header() {
        super(null);
        source = this;
    }

    /** The first element whose name (attribute 127) is the id, or null. */
    public final Element findById(String id) {
        for (int i = 0; i < items.size(); i++) {
            Element e = (Element) items.get(i);
            if (id.equals(e.getString((short) 127))) {
                return e;
            }
        }
        return null;
    }

    /** Takes the page buffer, which may have grown since the last call. */
    public final void load(byte[] data) {
        this.data = data;
    }
}
