/*
 * Holds a page request (URL, method, post data, referer) together with a snapshot of a
 * FormNavigator's view and form values, so the page can be shown again later. saveTo and
 * saveFormTo capture the state, and restoreTo writes it back to a navigator and then discards the
 * captured form values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpRequest2 {
    public String url;
    public String location;
    public String referer;
    public byte[] postData;
    public String method;
    public String key;

    /**
     * These private fields hold navigator values: priority keeps scrollY, maxRetries focusIndex,
     * headers nameIndex, fileIndex lastRow.
     */
    private int priority;
    private int maxRetries;
    private Hashtable headers;
    public Hashtable paramValues;
    public byte type;
    public boolean cacheable;
    /** Set when the history entry must be fetched again rather than restored. */
    public boolean stale;
    private int fileIndex;
    public Options pageInfo;
    public byte[] responseBody;

    /**
     * The defaults are overwritten by the arguments at once; location starts out equal to url.
     */
    public HttpRequest2(String url, byte[] body, String referer, String method) {
    	this.url = "";
    	this.location = "";
    	this.referer = "";
    	this.method = "GET";
    	this.maxRetries = -1;
    	this.headers = null;
    	this.paramValues = null;
    	this.cacheable = false;
    	this.fileIndex = -1;
    	
        this.url = url;
        this.location = url;
        this.postData = body;
        this.referer = referer;
        this.method = method;
    }

    public void saveTo(FormNavigator nav) {
        this.priority = nav.scrollY;
        this.maxRetries = nav.focusIndex;
        this.headers = nav.nameIndex;
        this.type = nav.fontSize;
        this.fileIndex = nav.lastRow;
        // url and location take pageKey and the navigator's url; restoreTo does not write them
        // back.
        this.url = nav.pageKey;
        this.location = nav.url;
        this.key = nav.title;
    }

    public void saveFormTo(Header header) {
        // Values are keyed by item index: kinds 3 and 4 store checked as a Boolean, kinds 0, 1, 2
        // and 12 store text (null becomes ""), and ChoiceGroup2 stores selected. An empty result
        // leaves paramValues null.
        if (header.items != null) {
            this.paramValues = new Hashtable(1);
            int size = header.items.size();
            for (int i = 0; i < size; i++) {
                Element elem = (Element)header.items.get(i);
                if (elem instanceof TextMessage2) {
                    TextMessage2 t = (TextMessage2)elem;
                    if (t.kind == 3 || t.kind == 4) {
                        this.paramValues.put(new Integer(i), new Boolean(t.checked));
                    }
                    if (t.kind == 2 || t.kind == 1 || t.kind == 0 || t.kind == 12) {
                        this.paramValues.put(new Integer(i), t.text == null ? "" : t.text);
                    }
                } else if (elem instanceof ChoiceGroup2) {
                    ChoiceGroup2 cg = (ChoiceGroup2)elem;
                    this.paramValues.put(new Integer(i), new Integer(cg.selected));
                }
            }
            if (this.paramValues.size() <= 0) {
                this.paramValues = null;
            }
        }
    }

    public void restoreTo(FormNavigator nav) {
        nav.scrollY = this.priority;
        nav.focusIndex = this.maxRetries;
        nav.nameIndex = this.headers;
        nav.fontSize = this.type;
        nav.lastRow = this.fileIndex;
        nav.title = this.key;

        // A non-negative fileIndex sets kind 1 on the item at that row.
        if (this.fileIndex >= 0) {
            TextMessage2 t = (TextMessage2)nav.header.items.get(this.fileIndex);
            t.kind = 1;
        }

        // Values are applied by item index, so the header must have the same item layout as when
        // saved; afterwards they are cleared so they apply only once.
        if (this.paramValues != null) {
            Enumeration keys = this.paramValues.keys();
            while (keys.hasMoreElements()) {
                Integer idx = (Integer)keys.nextElement();
                Element elem = (Element)nav.header.items.get(idx.intValue());
                if (elem instanceof TextMessage2) {
                    TextMessage2 t = (TextMessage2)elem;
                    if (t.kind == 3 || t.kind == 4) {
                        t.checked = ((Boolean)this.paramValues.get(idx)).booleanValue();
                    }
                    if (t.kind == 2 || t.kind == 1 || t.kind == 0 || t.kind == 12) {
                        t.text = (String)this.paramValues.get(idx);
                    }
                } else if (elem instanceof ChoiceGroup2) {
                    ChoiceGroup2 cg = (ChoiceGroup2)elem;
                    // Stored as an Integer, narrowed back to a byte.
                    cg.selected = ((Integer)this.paramValues.get(idx)).byteValue();
                }
            }
            this.paramValues = null;
        }
    }
}
