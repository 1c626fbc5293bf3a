package unnamed;

/**
 * What the menus need of one page element (the focused one, or the next/previous focusable one):
 * its kind, addresses, text and where it sits on screen.
 */
public final class ListEntry {
    /** 0 other, 1 link, 2 image, 4 text field, 5 password field, 7 file field. */
    public byte type;
    /** The link address (attribute 110), null when the element links nowhere. */
    public String src;
    /** An image's address (attribute 148), null for other elements. */
    public String url;
    /** The element's text: link text (155), image alt text (72) or a field's value. */
    public String text;
    /** An image's cached bytes, and their size. */
    public byte[] image;
    public long contentLength;
    /** Bounds on screen. */
    public int x;
    public int y;
    public int width;
    public int height;

    private ListEntry() {
    }

    public static ListEntry of(FormNavigator state, Element item) {
        ListEntry e = new ListEntry();
        e.x = item.x + state.spacing;
        e.y = item.y + state.scrollY;
        e.width = item.width;
        e.height = item.height;
        e.src = item.getString((short) 110);
        if (item.type == 36) {
            e.type = 2;
            e.url = item.getString((short) 148);
            e.text = item.getString((short) 72);
            e.image = AppManager.loadBytes(e.url);
            e.contentLength = AppManager.getResourceSize(e.url);
        } else if (item instanceof TextMessage2) {
            TextMessage2 field = (TextMessage2) item;
            e.type = (byte) (field.kind == 1 ? 5 : field.kind == 2 ? 7 : 4);
            e.text = field.text;
        } else {
            e.text = item.getString((short) 155);
            if (e.src != null) {
                e.type = 1;
            }
        }
        return e;
    }
}
