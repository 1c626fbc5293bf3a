package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * In-memory store of CacheEntries by key: the images of the open pages and the stored page
 * documents. refs maps a page key to the entry keys that page uses.
 */
public final class ResourceStore {
    public Hashtable entries = new Hashtable();
    private Hashtable refs = new Hashtable();

    /** Stores an image (or other resource) loaded by the page under pageKey ("group#pageUrl"). */
    public final void store(String pageKey, String url, short order, byte[] data) {
        if (url == null || data == null) {
            return;
        }
        CacheEntry entry;
        synchronized (entries) {
            if ((entry = (CacheEntry) entries.get(url)) == null) {
                entries.put(url, entry = new CacheEntry((byte) 2, pageKey.indexOf('#') < 0 ? pageKey : pageKey.substring(0, pageKey.indexOf('#')), url, url, data));
            }
            entry.bytes = data;
            entry.image = null;
            entry.order = order;
            String pageUrl = pageKey.substring(pageKey.indexOf('#') + 1);
            if (!entry.urls.contains(pageUrl)) {
                entry.urls.addElement(pageUrl);
            }
        }
        addKey(pageKey, url);
    }

    public final CacheEntry getEntry(String key) {
        return key == null ? null : (CacheEntry) entries.get(key);
    }

    public final void putEntry(CacheEntry entry) {
        entries.put(entry.key, entry);
    }

    public final boolean isFetchable(String key) {
        return key != null && entries.containsKey(key);
    }

    /** The decoded image of an entry, or null when there is none or it does not decode. */
    public final Image loadImage(String key) {
        CacheEntry entry = getEntry(key);
        if (entry == null || entry.bytes == null) {
            return null;
        }
        if (entry.image == null) {
            try {
                entry.image = Image.createImage(entry.bytes, 0, entry.bytes.length);
            } catch (Exception e) {
                return null;
            }
        }
        return entry.image;
    }

    public final void addKey(String pageKey, String key) {
        synchronized (entries) {
            Vector keys = (Vector) refs.get(pageKey);
            if (keys == null) {
                refs.put(pageKey, keys = new Vector(4));
            }
            if (!keys.contains(key)) {
                keys.addElement(key);
            }
        }
    }

    /** Drops a page's use of an entry; an entry no page uses any more is removed. */
    public final void removeKey(String pageKey, String key) {
        synchronized (entries) {
            Vector keys = (Vector) refs.get(pageKey);
            if (keys != null) {
                keys.removeElement(key);
                if (keys.size() == 0) {
                    refs.remove(pageKey);
                }
            }
            Enumeration e = refs.elements();
            while (e.hasMoreElements()) {
                if (((Vector) e.nextElement()).contains(key)) {
                    return;
                }
            }
            entries.remove(key);
        }
    }

    /** Removes the entries of a group (a tab); all of them when group is null. */
    public final void removeGroup(String group) {
        synchronized (entries) {
            Enumeration e = entries.elements();
            while (e.hasMoreElements()) {
                CacheEntry entry = (CacheEntry) e.nextElement();
                if (group == null || group.equals(entry.group)) {
                    entries.remove(entry.key);
                }
            }
            if (group == null) {
                refs.clear();
            }
        }
    }
}
