/*
 * Acts as a process-wide hub for page engines: one eagerly built instance holds every
 * PageController made by createScene, the one marked current, the shared PageView screen, a
 * ProgressDialog and a lock flag, and most static methods act on that instance. Other work is
 * passed on to the CacheManager and PageLoader2 singletons, such as init, cache-mode switches,
 * cookie resets and loads by URL. serialize and deserialize move a batch of cached resources out
 * and back in as one byte array encoded by MediaUtil; serialize with true works on keys first
 * queued through addPending.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AppManager {

    /**
     * Every PageController registered by createScene, in creation order; exitMode and
     * countElements walk it and removeScene takes entries out.
     */
    Vector scenes;
    /**
     * Resource keys queued by addPending; created lazily and dropped again after serialize(true).
     */
    private Vector pendingNames;
    private PageController currentScene;
    /**
     * Built when the class loads, so getInstance and the static accessors never meet a null
     * instance.
     */
    private static AppManager instance = new AppManager();

    private Screen screen = new PageView();

    private ProgressDialog project = new ProgressDialog();

    private boolean locked;

    private AppManager() {
        this.scenes = new Vector(0);
    }

    public static void pulse() {
        CacheManager.getInstance().init();
    }

    public static void releaseResources() {
        CacheManager cm = CacheManager.getInstance();
        if (cm.taskQueue != null) {
            cm.taskQueue.handleKey(cm.parent);
            cm.taskQueue.selectPrevious();
        }
        if (cm.scheduler != null) {
            cm.scheduler.close();
        }
        if (cm.session != null) {
            cm.session.clearAll();
        }
    }

    public static AppManager getInstance() {
        return instance;
    }

    public final static Screen getScreen() {
        return instance.screen;
    }

    public static void setProject(ProgressDialog ctx) {
        instance.project = ctx;
        // Repaints only when a current scene exists, so the project may be set before any scene is
        // current.
        if (instance.currentScene != null) {
            instance.currentScene.repaintIfCurrent();
        }
    }



    public static ProgressDialog getProject() {
        return instance.project;
    }

    /**
     * The application lock; PageController lifts it while it shows the upload-finished notice
     * and then restores it.
     */
    public static boolean isLocked() {
        return instance.locked;
    }

    public static void setLocked(boolean locked) {
        instance.locked = locked;
    }

    /**
     * 0 while free memory is above Config.freeMemoryThreshold, 1 below it, 2 below
     * Config.usableMemoryThreshold.
     */
    public static int getMemoryLevel() {
        long free = Runtime.getRuntime().freeMemory();
        // The usable check comes first, so level 2 wins whenever free memory is under both limits;
        // free memory between the two limits gives 1.
        return free < Config.usableMemoryThreshold ? 2 : free < Config.freeMemoryThreshold ? 1 : 0;
    }




    /**
     * The view size is set before the engine is added to the list; the engine is not made current
     * here.
     */
    public static PageController createScene(Host owner, int width, int height, int depth) {
        PageController engine = new PageController(owner);
        engine.setViewSize(width, height, depth);
        instance.scenes.addElement(engine);
        return engine;
    }

    static void setCurrentScene(PageController engine) {
        instance.currentScene = engine;
    }

    static PageController getCurrentScene() {
        return instance.currentScene;
    }

    public static void setRunning(boolean flag) {
        CacheManager cm = CacheManager.getInstance();
        cm.autoLoad = flag;
    }

    /**
     * Clears the history of every registered scene, then switches the cache mode: 1 for mode 1,
     * and 2 for any other value, including 0.
     */
    public static void exitMode(int mode) {
        int count = instance.scenes.size();
        for (int i = 0; i < count; i++) {
            ((PageController) instance.scenes.elementAt(i)).clearHistory();
        }
        if (mode == 1) {
            CacheManager cm = CacheManager.getInstance();
            cm.setCacheMode(1);
        } else {
            CacheManager cm = CacheManager.getInstance();
            cm.setCacheMode(2);
        }
    }

    /**
     * Resets only the task queue's cookie manager, and does nothing when the queue or its manager
     * is absent.
     */
    public static void saveScene() {
        CacheManager cm = CacheManager.getInstance();
        if (cm.taskQueue != null && cm.taskQueue.cookieManager != null) {
            cm.taskQueue.cookieManager.reset();
        }
    }

    public static Image loadImage(String url) {
        return PageLoader2.getInstance().loadImage(url);
    }

    /**
     * Reports the byte count of the entry the resource loader already holds for url, or 0 when url
     * is null, no entry exists or it has no bytes; nothing is fetched.
     */
    public static long getResourceSize(String url) {
        PageLoader2 loader = PageLoader2.getInstance();
        if (url != null) {
            long size = 0L;
            CacheEntry entry;
            if ((entry = loader.resourceLoader.getEntry(url)) != null && entry.bytes != null) {
                size = entry.bytes.length;
            }
            return size;
        }
        return 0L;
    }

    public static byte[] loadBytes(String url) {
        return PageLoader2.getInstance().loadBytes(url);
    }

    /**
     * Destroys the engine before it leaves the list; the current-scene reference is not cleared
     * even if it is this engine.
     */
    public static void removeScene(PageController engine) {
        if (instance.scenes == null) {
            return;
        }
        engine.destroy();
        instance.scenes.removeElement(engine);
    }

    public static void setScreenPaused(boolean flag) {
        instance.screen.setBufferEnabled(flag);
    }

    public static boolean isScreenActive() {
        return instance.screen.isBufferEnabled();
    }

    /**
     * Sums the history sizes and subtracts one per scene: histories of 3 and 1 entries give 4 - 2
     * = 2.
     */
    public static int countElements() {
        int total = 0;
        for (int i = 0; i < instance.scenes.size(); i++) {
            total += ((PageController) instance.scenes.elementAt(i)).history.size();
        }
        return total - instance.scenes.size();
    }

    /**
     * Queues a key for the next serialize(true); null keys and keys already queued are ignored.
     */
    final void addPending(String uid) {
        if (this.pendingNames == null) {
            this.pendingNames = new Vector();
        }
        if (uid != null && !this.pendingNames.contains(uid)) {
            this.pendingNames.addElement(uid);
        }
    }

    /**
     * With marker null, a table is built from the pending keys when flag is true, otherwise from
     * the current scene's visited ids, which then needs a current scene. Each key whose bytes
     * PageLoader2 can load is stored under that key, and misses are skipped. A marker supplied by
     * the caller is encoded as given.
     */
    public final byte[] serialize(boolean flag, Hashtable marker) {
        if (this.pendingNames == null) {
            this.pendingNames = new Vector(0);
        }
        if (marker == null) {
            marker = new Hashtable();
            Enumeration keys = flag ? this.pendingNames.elements() : this.currentScene.visitedIds.elements();
            while (keys.hasMoreElements()) {
                String cacheKey = (String) keys.nextElement();
                byte[] cached = PageLoader2.getInstance().loadBytes(cacheKey);
                if (cached != null) {
                    marker.put(cacheKey, cached);
                }
            }
        }
        // With flag true, every scene's history is cleared and the cache mode becomes 2 before the
        // table is encoded.
        if (flag) {
            exitMode(2);
        }
        if (marker != null) {
            try {
                return MediaUtil.serializeHashtable(marker);
            } finally {
                // The pending queue is emptied even when encoding throws, so the keys of a failed
                // export are not carried into the next one.
                if (flag) {
                    this.pendingNames.removeAllElements();
                    this.pendingNames = null;
                }
            }
        }
        return null;
    }

    /**
     * Decodes a table written by serialize; null bytes give an empty table. With deep true each
     * entry's bytes go back to PageLoader2 under the key's string form.
     */
    public static Hashtable deserialize(byte[] bytes, boolean deep) {
        Hashtable mail = new Hashtable();
        if (bytes != null) {
            mail = MediaUtil.deserializeHashtable(bytes, false);
        }
        if (deep) {
            Enumeration keys = mail.keys();
            while (keys.hasMoreElements()) {
                Object keyObj = keys.nextElement();
                byte[] contents = (byte[]) mail.get(keyObj);
                PageLoader2 loader = PageLoader2.getInstance();
                loader.sendData(null, String.valueOf(keyObj), contents, false);
            }
        }

        return mail;

    }

}
