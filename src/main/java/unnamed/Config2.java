package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Static holder of the runtime settings and properties: device and client identity, server
 * address lists ("9" lite/sync, "10" broker), search and service links, fonts by size code,
 * splash data and the flags the screens share. The server lists default to the system property
 * browser.server (+ "/lite" or "/broker").
 */
public final class Config2
{
    // ---- browse settings saved by BrowserController in db3 ----
    public static byte displayMode;
    public static byte retryLimit = Config.retries;
    public static boolean simpleMode;
    public static boolean autoSave = true;
    public static boolean showImages = true;
    public static boolean enableHistory = true;
    public static boolean enablePopups = true;
    public static boolean allowCookies = true;
    /** Cookies are stored and sent (CookieManager); allowCookies is the scroll-buffer setting. */
    public static boolean cookiesEnabled = true;
    public static boolean allowJs = true;
    public static boolean allowPlugins = true;
    public static boolean allowMedia = true;
    public static boolean incognito;
    public static boolean autoRefresh = true;
    public static short fontSize = 4;
    public static short depth = Config.depth;
    public static short cacheLimit = 20;
    private static boolean splitView;

    // ---- display ----
    public static final byte FONT_NORMAL = 4;
    public static final byte FONT_LARGE = 8;
    public static byte zoomLevel = 10;
    public static boolean isHighEnd;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int contentWidth = 240;
    public static int scale = 240;
    private static int layoutHeight;
    private static short viewHeight;
    public static int fontId;
    public static int screenType;
    /** Colour scale of page colours for MediaUtil.scaleColor: 1 to 10 for 10% to 100%. */
    public static byte shadeLevel = 10;
    public static int accentColor = 0x3366cc;
    public static byte templateFontSize = 4;
    public static boolean imageMode;
    public static boolean simpleInput;
    public static boolean directTyping;
    public static boolean touchMode;
    public static boolean noConfirm;
    public static boolean pageScroll;
    public static boolean fixedLineHeight;
    public static boolean useBuffer = true;
    public static boolean fullKeyboard;
    public static boolean showTextures;
    public static byte controlMode;
    private static Font[] fonts = new Font[3];

    // ---- state flags ----
    public static boolean hasSeenIntro;
    public static boolean restartRequested;
    public static boolean dirtyConfig;
    public static boolean loadingFlag;
    public static boolean homeHintShown;
    public static boolean keepInput;
    public static boolean homeReloaded;
    public static boolean templatesReady;
    public static boolean debugStats;
    public static boolean offlineMode;
    public static boolean memoryProbe;
    /** Splash menu states: a holiday logo can be enabled / a logo is in use / one can be saved. */
    public static boolean cacheEnabled;
    public static boolean noticeEnabled;
    public static boolean splashEnabled;
    public static boolean accountEnabled = true;
    public static boolean loginDone;
    public static int cacheLevel = -1;
    public static int cachedResource;
    public static long loginTime;
    public static long nextTime;
    public static boolean fatal;
    private static String lastUrl;
    private static long startTime = System.currentTimeMillis();

    // ---- lists the server or the pages supply ----
    public static Vector externalSchemes;
    public static Vector blockedWords;
    public static Vector cacheEnabled2;
    public static Vector hotWords;
    public static boolean hotEnabled = true;
    public static boolean hotLoaded;
    public static boolean pending;
    public static Hashtable sessionMap;
    public static Hashtable settingsMap;
    public static Hashtable pendingHomepage;
    public static Hashtable homepageEntries;
    public static Vector itemList;
    public static boolean itemListEnabled = true;
    private static Vector mainTabs;
    private static int hotPageCount = -1;
    private static String campaign;
    private static byte[] sessionData;
    private static Hashtable serverLists = new Hashtable();
    private static Hashtable serverIndex = new Hashtable();
    private static Hashtable sources = new Hashtable();

    // ---- splash ----
    public static byte[] splashData;
    public static int splashSize;
    public static SplashConfig splashConfig;

    // ---- identity, keys and sync ----
    public static String appVersion = "300001";
    public static String clientVersion = "3.0";
    public static String appId = "mini3";
    public static byte platform = 1;
    public static String channel = "0";
    public static byte settingKey;
    public static byte clientFlag;
    public static byte retryCount;
    public static String authToken = "";
    public static String region = "";
    public static boolean useProxy;
    public static boolean compress;
    public static String token = "";
    public static String userAgent = "MIDP-2.0";
    public static String clientId = "";
    public static String sessionId;
    public static byte currentState;
    public static byte idleState;
    public static byte syncStatus;
    public static boolean syncPending;
    public static boolean needsConfig = true;
    public static boolean configChecked;
    public static boolean thumbnailEnabled;
    private static LiteResponse thumbnailConfig;
    public static boolean bookmarkSyncEnabled = true;
    public static boolean bookmarksSynced;
    public static long serverTimeOffset;
    public static byte[][] cookies = new byte[3][];
    /** Key of the broker exchange (RequestBuilder encrypts, ResponseParser decrypts) and of stored passwords. */
    public static byte[] cipherKey = "mb3.broker.key.1".getBytes();
    /** Key of the key seed sent with the lite request, and of the lite request body. */
    public static byte[] keyCipherKey = "mb3.seed.key.002".getBytes();
    public static byte[] requestCipherKey = "mb3.lite.key.003".getBytes();
    public static byte[] keySeed = "mb3-client-seed".getBytes();

    /** Minimum splash display time, in seconds. */
    public static final class SplashConfig
    {
        public int durationSeconds;
    }

    private Config2() {
    }

    /** Reads the settings kept in db3 that are not read by their own screens. */
    public static void load() {
        RecordStoreDb store = RecordStoreDb.getDb3Store();
        char[] id = store.getChars(524290);
        sessionId = id == null ? null : new String(id);
        char[] c = store.getChars(65540);
        campaign = c == null ? null : new String(c);
        serverTimeOffset = store.getLong(524307);
        for (int i = 0; i < 3; i++) {
            cookies[i] = store.getBytes(524303 + i);
        }
        byte[] links = store.getBytes(524350);
        if (links != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(links));
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    String[][] pair = new String[2][in.readInt()];
                    for (int i = 0; i < pair[0].length; i++) {
                        pair[0][i] = in.readUTF();
                        pair[1][i] = in.readUTF();
                    }
                    sources.put(key, pair);
                }
            } catch (Exception e) {
            }
        }
        noticeEnabled = splashEnabled = store.getBytes(524352) != null;
        Runtime rt = Runtime.getRuntime();
        isHighEnd = rt.totalMemory() > 2000000L;
    }

    // ---------------- server lists ----------------

    /** The current server URL of list "9" (lite/sync) or "10" (broker). */
    public static String getProperty(String key) {
        Vector list = (Vector) serverLists.get(key);
        if (list != null && list.size() > 0) {
            Integer i = (Integer) serverIndex.get(key);
            return (String) list.elementAt(i == null ? 0 : i.intValue());
        }
        String base = System.getProperty("browser.server");
        if (base == null || base.length() == 0) {
            base = "http://server.browser.example";
        }
        if ("9".equals(key)) {
            return base + "/lite";
        }
        if ("10".equals(key)) {
            return base + "/broker";
        }
        return null;
    }

    /** Replaces server list key with the server's list; an empty list keeps the current one. */
    public static void setEntries(String key, Vector urls) {
        if (urls != null && urls.size() > 0) {
            serverLists.put(key, urls);
            serverIndex.put(key, new Integer(0));
        }
    }

    /**
     * Moves list key past a failed URL and returns how many servers remain after the current
     * one; 0 or less means no other server is left to try.
     */
    public static int computeDelay(String key, String failedUrl) {
        Vector list = (Vector) serverLists.get(key);
        if (list == null || list.size() == 0) {
            return 0;
        }
        Integer n = (Integer) serverIndex.get(key);
        int i = n == null ? 0 : n.intValue();
        if (failedUrl != null && failedUrl.startsWith((String) list.elementAt(i)) && i + 1 < list.size()) {
            serverIndex.put(key, new Integer(++i));
        }
        return list.size() - 1 - i;
    }

    // ---------------- search sources and service links ----------------

    public static void saveLinks(String key, String[] names, String[] urls) {
        sources.put(key, new String[][]{names, urls});
    }

    /** Writes every saved link list to db3. */
    public static void persistLinks() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(sources.size());
            Enumeration e = sources.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String[][] pair = (String[][]) sources.get(key);
                out.writeUTF(key);
                out.writeInt(pair[0].length);
                for (int i = 0; i < pair[0].length; i++) {
                    out.writeUTF(pair[0][i] == null ? "" : pair[0][i]);
                    out.writeUTF(pair[1][i] == null ? "" : pair[1][i]);
                }
            }
            RecordStoreDb store = RecordStoreDb.getDb3Store();
            store.putBytes(524350, bos.toByteArray());
            store.save();
        } catch (Exception e) {
        }
    }

    private static String[][] sourcesOf(String key) {
        String[][] pair = (String[][]) sources.get(key);
        if (pair != null) {
            return pair;
        }
        if ("0".equals(key)) {
            return new String[][]{{"\u7f51\u9875", "\u70ed\u8bcd"}, {Config.searchUrl, Config.hotSearchUrl + "&key="}};
        }
        String url = "3".equals(key) ? "http://www.browser.example/"
                : "4".equals(key) ? "http://feedback.browser.example/"
                : "6".equals(key) ? "http://www.browser.example/about" : Config.urlBase;
        return new String[][]{{""}, {url}};
    }

    public static String[] getSourceNames(String key) {
        return sourcesOf(key)[0];
    }

    public static String[] getSourcePrefixes(String key) {
        return sourcesOf(key)[1];
    }

    public static String getServiceUrl(String key) {
        return sourcesOf(key)[1][0];
    }

    public static String[] getKeywords() {
        if (hotWords == null) {
            return null;
        }
        String[] words = new String[hotWords.size()];
        hotWords.copyInto(words);
        return words;
    }

    // ---------------- values the lite server sends ----------------

    public static void setSessionData(byte[] data) {
        sessionData = data;
    }

    public static void setCampaign(String value) {
        campaign = value;
    }

    public static void setMainTabs(Vector tabs) {
        mainTabs = tabs;
    }

    /** Keeps the hot words (the values of the header map) for the start page. */
    public static void setHotList(int pageCount, Hashtable headers) {
        hotPageCount = pageCount;
        Vector words = new Vector();
        Vector keys = new Vector();
        Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            Object k = e.nextElement();
            int j = 0;
            while (j < keys.size() && keyOrder(keys.elementAt(j)) <= keyOrder(k)) {
                j++;
            }
            keys.insertElementAt(k, j);
        }
        for (int p = 0; p < keys.size(); p++) {
            Object o = headers.get(keys.elementAt(p));
            if (o instanceof String) {
                words.addElement(o);
            } else if (o instanceof Vector) {
                // The lite reply maps each page index to its list of words.
                for (int i = 0; i < ((Vector) o).size(); i++) {
                    words.addElement(((Vector) o).elementAt(i));
                }
            }
        }
        hotWords = words;
        hotLoaded = false;
    }

    /** Sort position of a page index key; keys that are not numbers go last. */
    private static long keyOrder(Object key) {
        try {
            return Long.parseLong(key.toString().trim());
        } catch (NumberFormatException ex) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Keeps the server's start logo when it fits (available): the image in db3 524352, and its
     * name (locale), version (region) and display seconds (ttl) in db3 524351.
     */
    public static void applyThumbnails(LiteResponse response, boolean available) {
        if (!available) {
            return;
        }
        thumbnailConfig = response;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(response.locale == null ? "" : response.locale);
            out.writeUTF(response.region == null ? "" : response.region);
            out.writeInt(response.ttl);
            RecordStoreDb store = RecordStoreDb.getDb3Store();
            store.putBytes(524351, bos.toByteArray());
            store.putBytes(524352, response.thumbnailData);
            store.save();
            cacheEnabled = true;
        } catch (Exception e) {
        }
    }

    /** The stored start logo's description, or null when there is none. */
    public static LiteResponse getThumbnailConfig() {
        byte[] b;
        if (thumbnailConfig == null && (b = RecordStoreDb.getDb3Store().getBytes(524351)) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                LiteResponse r = new LiteResponse();
                r.locale = in.readUTF();
                r.region = in.readUTF();
                r.ttl = in.readInt();
                thumbnailConfig = r;
            } catch (Exception e) {
            }
        }
        return thumbnailConfig;
    }

    /**
     * Saves a new start page (page bytes in "db5p") with its session id, and the homepage cookie
     * map with its stamp under key 9999 in "db5i".
     */
    public static void saveSession(byte state, byte[] page, String id, int flags, Hashtable map) {
        currentState = state;
        sessionId = id;
        RecordStoreDb.writeFirstRecord(page, "db5p", 1);
        Hashtable table = map == null ? new Hashtable() : map;
        table.put(new Integer(9999), MediaUtil.intToBytes(flags));
        RecordStoreDb.writeFirstRecord(MediaUtil.serializeHashtable(table), "db5i", 1);
        table.remove(new Integer(9999));
        RecordStoreDb store = RecordStoreDb.getDb3Store();
        store.putChars(524290, id.toCharArray());
        store.save();
    }

    /** The start page: the one the server sent last, else the bundled /homepage. */
    public static byte[] getDefaultConfig() {
        byte[] page = RecordStoreDb.readFirstRecord("db5p", 1);
        return page != null && page.length > 0 ? page : MediaUtil.readResource("/homepage");
    }

    public static byte encodeState(byte state) {
        return state;
    }

    /** A cookie value for slot kind (0 cookie, 1 digest, 2 key): kind, version and the client id. */
    public static byte[] buildCookie(byte kind, byte version, String id) {
        return new StringBuffer().append(kind).append('|').append(version).append('|')
                .append(id == null ? "" : id).toString().getBytes();
    }

    public static void refreshClientInfo() {
        userAgent = getUserAgent();
    }

    // ---------------- device identity ----------------

    private static String prop(String name) {
        String v = System.getProperty(name);
        return v == null ? "" : v;
    }

    public static String getModel() {
        return prop("microedition.platform");
    }

    public static String getVersion() {
        return prop("microedition.profiles");
    }

    public static String getVendor() {
        String p = getModel();
        int i = p.indexOf('/');
        return i > 0 ? p.substring(0, i) : p;
    }

    public static String getLocale() {
        return prop("microedition.locale");
    }

    public static String getPlatform() {
        return prop("microedition.configuration");
    }

    public static String getCarrier() {
        return prop("wireless.messaging.sms.smsc");
    }

    public static String getMcc() {
        return prop("mcc");
    }

    public static String getMnc() {
        return prop("mnc");
    }

    public static String getDeviceId() {
        String imei = prop("com.nokia.mid.imei");
        return imei.length() > 0 ? imei : clientId;
    }

    public static String getUserAgent() {
        return getModel().length() > 0 ? getModel() + " " + userAgent : userAgent;
    }

    public static byte[] getData() {
        return sessionData;
    }

    public static String getSetting(byte key) {
        if (settingsMap == null) {
            return null;
        }
        return (String) settingsMap.get(new Integer(key));
    }

    public static String formatTabInfo(String info, String title) {
        return new StringBuffer().append(info).append(title == null ? "" : " " + title).toString();
    }

    public static long getStartTime() {
        return startTime;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int getMode() {
        return System.getProperty("microedition.jtwi.version") != null ? 1 : 0;
    }

    // ---------------- hosts and files ----------------

    /** True for the hosts of the service itself (Config's *.browser.example hosts and the servers). */
    public static boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.endsWith(".browser.example") || host.equals(Dispatcher.getHost(getProperty("10")))
                || host.equals(Dispatcher.getHost(getProperty("9")));
    }

    public static boolean isTrackedDomain(String domain) {
        return domain != null && domain.toLowerCase().endsWith("browser.example");
    }

    public static boolean isShareEnabled() {
        return true;
    }

    public static boolean hasStorage() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** True when the path ends with an extension the browser does not show itself. */
    public static boolean isDownloadable(String path) {
        if (path == null) {
            return false;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return false;
        }
        String ext = path.substring(dot + 1).toLowerCase();
        return !(ext.equals("htm") || ext.equals("html") || ext.equals("wml") || ext.equals("xhtml")
                || ext.equals("php") || ext.equals("jsp") || ext.equals("asp") || ext.equals("aspx")
                || ext.equals("cgi") || ext.equals("do") || ext.equals("shtml"));
    }

    public static String getResourcePath() {
        return lastUrl;
    }

    public static void setLastUrl(String url) {
        lastUrl = url;
    }

    /** Enables the stored holiday logo as the splash; -1 when there is none. */
    public static int clearCache() {
        if (RecordStoreDb.getDb3Store().getBytes(524352) == null) {
            return -1;
        }
        cacheEnabled = false;
        noticeEnabled = true;
        splashEnabled = true;
        return 0;
    }

    /** Restores the default splash by dropping the stored logo. */
    public static void openNotice() {
        RecordStoreDb store = RecordStoreDb.getDb3Store();
        store.remove(524351);
        store.remove(524352);
        store.save();
        thumbnailConfig = null;
        cacheEnabled = false;
        noticeEnabled = false;
        splashEnabled = false;
    }

    public static void setControlMode(byte mode) {
        controlMode = mode;
    }

    public static void setTextEntry(boolean on) {
        directTyping = on;
    }

    public static void setSplitView(boolean on) {
        splitView = on;
    }

    public static boolean isSplitView() {
        return splitView;
    }

    public static int getSkinIndex() {
        return RecordStoreDb.getDb3Store().getInt(65538);
    }

    // ---------------- splash ----------------

    /** Loads the start logo the server sent (see applyThumbnails) and its display time. */
    public static void loadSplash() {
        splashData = RecordStoreDb.getDb3Store().getBytes(524352);
        splashSize = splashData == null ? 0 : splashData.length;
        LiteResponse logo = getThumbnailConfig();
        splashConfig = null;
        if (logo != null && logo.ttl > 0) {
            splashConfig = new SplashConfig();
            splashConfig.durationSeconds = logo.ttl;
        }
    }

    public static void releaseSplash() {
        splashData = null;
    }

    // ---------------- fonts and layout ----------------

    /** The system font of size code size: below 4 small, below 8 medium, else large. */
    public static Font getFont(int size) {
        int i = size < FONT_NORMAL ? 0 : size < FONT_LARGE ? 1 : 2;
        if (fonts[i] == null) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    i == 0 ? Font.SIZE_SMALL : i == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        }
        return fonts[i];
    }

    public static byte getFontHeight(int size) {
        return (byte) getFont(size).getHeight();
    }

    /** Vertical offset of the glyphs inside a line of size code size. */
    public static int textOffset(byte size) {
        return 0;
    }

    /** Mean character width of the current font, used to estimate how many characters fit. */
    public static byte getCharWidth() {
        int w = getFont(fontSize).charWidth('\u4e2d');
        return (byte) (w > 0 ? w : 12);
    }

    /** Height left for the page on a w x h screen, given the bar font height. */
    public static int computeLayoutHeight(int w, int h, int fontHeight) {
        contentWidth = w;
        scale = w;
        return h - 2 * (fontHeight + 4);
    }

    public static void setLayoutHeight(int height) {
        layoutHeight = height;
    }

    public static void setViewSize(short width, short height) {
        contentWidth = width;
        viewHeight = height;
    }
}
