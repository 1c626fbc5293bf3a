package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The page cache's shared state: the image store (dispatcher), the stored page documents
 * (fetcher), the cache mode and the group (tab) being shown.
 */
public final class Context {
    private static Context instance;
    public int cacheMode;
    public PageLoader2 settings;
    public ResourceStore dispatcher = new ResourceStore();
    public ResourceStore fetcher = new ResourceStore();
    private String url;
    /** The referrer each group's page was loaded from. */
    private Hashtable referrers = new Hashtable();

    public static Context getInstance() {
        if (instance == null) {
            instance = new Context();
        }
        return instance;
    }

    public final void setMode(int mode) {
        changeMode(mode, true);
    }

    /** Records the mode; without force an explicit mode 1 (set by the user) is kept. */
    public final void changeMode(int mode, boolean force) {
        if (force || cacheMode != 1) {
            cacheMode = mode;
        }
    }

    /** The group (tab) being shown. */
    public final void setUrl(String url) {
        this.url = url;
    }

    public final void remove(String group) {
        fetcher.removeGroup(group);
        referrers.remove(group);
    }

    public final void saveSetting(String group, String referrer) {
        if (group != null && referrer != null) {
            referrers.put(group, referrer);
        }
    }

    /**
     * Low memory: level 2 and up drops the images and the documents stored for groups other than
     * the one being shown.
     */
    public final void notifyMemory(int level, boolean force) {
        if (level >= 2) {
            dispatcher.removeGroup(null);
            Enumeration e = fetcher.entries.elements();
            while (e.hasMoreElements()) {
                CacheEntry entry = (CacheEntry) e.nextElement();
                if (url == null || !url.equals(entry.group)) {
                    fetcher.entries.remove(entry.key);
                }
            }
        }
        changeMode(level, force);
        System.gc();
    }
}
