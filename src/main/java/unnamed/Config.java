/*
 * Static, mutable settings that other classes read. For example, CacheManager's constructor copies
 * enablePrefetch, timeout and maxThreads, its init passes minThreads to the transport, and its
 * housekeeping compares request age with cacheTimeout.
 */
package unnamed;

public final class Config
{
    public static boolean enabled = true;
    public static boolean enableCache = true;
    public static byte retries = 3;
    public static byte depth = 20;
    public static int bufferSize = 5120;
    /**
     * CacheManager copies this into autoLoad when the instance is built.
     */
    public static boolean enablePrefetch = true;
    /**
     * In milliseconds: 480000 is eight minutes, after which CacheManager.onEvent times out a
     * request on a live page.
     */
    public static int cacheTimeout = 480000;
    public static int maxAge = 600000;
    /**
     * Used as the initial capacity of CacheManager's loader table.
     */
    public static int maxThreads = 5;
    /**
     * Passed as the first argument of HttpTransport.create in CacheManager.init.
     */
    public static int minThreads = 2;
    public static boolean enableSync = true;
    public static boolean enableHistory = true;
    public static int bufferLimit = 2048;
    /**
     * Copied into CacheManager.cacheMode and from there into the storage context's cacheMode.
     */
    public static short timeout = 30;
    public static short retryDelay = 5;
    public static short maxRedirects = 2;
    public static long maxCacheSize = 307200L;
    public static long maxDiskCache = 307200L;
    public static long minCacheSize = 153600L;
    public static String urlBase = "http://portal.browser.example/index.jsp";
    public static String bookmarkUrl = "http://bookmarks.browser.example/browser_wapapp/bookmark";
    public static String userUrl = "http://user.browser.example/u";
    public static String syncIndexUrl = "http://bookmarks.browser.example/sync/index";
    public static String syncSettingUrl = "http://bookmarks.browser.example/sync/setting";
    public static String infoUrl = "http://info.browser.example/t";
    public static String novelUrl = "http://novel.browser.example/n";
    public static String shareUrl = "http://share.browser.example/open/s?aid=qshare";
    public static String imageShareUrl = "http://upload.browser.example:8080/fileupload/s?aid=image_share";
    public static String reportUrl = "http://security.browser.example/Security/report.jsp";
    public static String wapUrl = "http://nd.browser.example/wap2";
    public static String uploadUrl = "http://nd.browser.example/wap2?action=upload";
    public static String fetchNewUrl = "http://nd.browser.example/u?action=fetchnew";
    public static String skinUrl = "http://skin.browser.example/skin/s?action=index";
    public static String helpUrl = "http://res.browser.example/minihelp/mini30_help.html";
    public static String fetchPicUrl = "http://nd.browser.example/u?action=fetchpagepic";
    public static String mailLoginUrl = "http://mail.browser.example/cgi-bin/login";
    public static String searchUrl = "http://search.browser.example/search?&st=hot&g_f=1887&key=";
    public static String hotSearchUrl = "http://search.browser.example/top10/index.jsp?channel=kw_newsword&g_f=1886";
    /** Pages under this address repaint when their zone closes. */
    public static String lastZoneUrl = "http://portal.browser.example/zone";
    public static boolean debugFlag = false;
    public static boolean defaultFlag = true;
    public static short defaultLimit = 20;
    public static byte altMode = 1;
    public static int memoryLevelLimit = 1;
    public static long freeMemoryThreshold = 512000L;
    public static long usableMemoryThreshold = 256000L;

    /** Changes whenever the UI font changes, so lists know to recompute their metrics. */
    public static byte getVersion() {
        // Gives 0 when no font is set, otherwise the font height cut to a byte, so a height of 300
        // becomes 44.
        return Fonts.getFont() == null ? 0 : (byte) Fonts.getFont().getHeight();
    }
}
