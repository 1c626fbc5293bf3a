package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One page of a browser session. Its routing keys sit in the dispatcher under the page key
 * "groupName#frameName".
 */
public final class BrowserPage {
  public byte state = -1;
  public String sessionKey;

  public Header host;

  public boolean loaded;
  public boolean ready;
  public boolean done;

  public String groupName;

  public int depth;
  public boolean locked;

  public Hashtable listeners = new Hashtable(8);

  public boolean needsRefresh;
  public Options options;
  public boolean disposed;

  String title;
  public Vector items;

  public String currentUrl;
  public byte mode = (byte)-1;
  public String label;

  public String homeUrl;
  public String frameName;

  // Pending cache keys for cancel support
  private Vector pendingKeys = new Vector();

  public int flags;

  /** Set when the page was reached by going back in history; selects the onenterbackward action. */
  public boolean navigatedBack;

  // Time in milliseconds after which this page expires
  protected long expiresAt;

  public BrowserPage() {
    new Vector();
    items = new Vector();
    sessionKey = MediaUtil.nextTokenString();
    // The expiry is fixed at construction: the creation time plus Timeouts.pageLifetime.
    expiresAt = System.currentTimeMillis() + Config.maxAge;
  }


  public final boolean isDone() {
    return done;
  }

  /** Mark page as done. If just completed, set needsRefresh. */
  public final void finish(boolean complete) {
    // Only the first call sets done, and needsRefresh when complete. Later calls return without changing
    // anything, whatever the argument.
    if (done) return; // already done, no change
    done = true;
    if (complete) {
      needsRefresh = true;
    }
  }

  /**
   * Navigate to a new URL: stores it on the page and sends a request
   * for it with the page's group and session keys.
   */
  public final void navigate(String url) {
    // Null or empty URLs are ignored. A whitespace-only URL passes this check and is stored as ""
    // after trimming. host must be set before calling.
    if (url == null || url.length() == 0) return;
    url = url.trim();
    host.title = url;
    currentUrl = url;

    Vector info = new Vector(2);
    // The request payload order is URL first, then frame name.
    info.addElement(url);
    info.addElement(frameName);
    CacheManager.getInstance().session.emit(513, groupName, sessionKey, info, 5);
  }

  /** Snapshot of this page's state. */
  public final RequestInfo snapshot() {
    RequestInfo snap = new RequestInfo();
    snap.item = host;
    snap.priority = state;
    snap.title = currentUrl;
    snap.url = homeUrl;
    snap.path = frameName;
    snap.host = title;
    snap.body = options;
    snap.mode = mode;
    snap.secure = done;
    return snap;
  }

  /** Close this browser completely. */
  public final void close() {
    disposed = true;
    if (listeners != null) {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
        // Every listener value must be an HttpRequest, or this cast throws.
        HttpRequest entry = (HttpRequest)e.nextElement();
        entry.cancel();
      }
    }
    if (items != null) {
      items.removeAllElements();
    }
    // Routing keys are removed after the listeners are cancelled and the items cleared.
    flushPending();
  }

  /** Clear all pending keys from the pending keys list and remove from routing index. */
  private void flushPending() {
    Context storage = CacheManager.getInstance().storage;
    ResourceStore d = storage.dispatcher;
    // The page key is built without data, so it has no hash part. It must match the key used in
    // registerRequest and cancelPending, or removals miss.
    String pageKey = buildKey(groupName, frameName, null);
    for (int i = 0; i < pendingKeys.size(); i++) {
      d.removeKey(pageKey, (String)pendingKeys.elementAt(i));
    }
    pendingKeys.removeAllElements();
  }

  /**
   * Scan storage index for entries whose URLs match the URL of the given
   * request. Each match is added to the pending keys, registered under
   * this page's key, and its order is added to the request's orders.
   */
  public final synchronized void registerRequest(HttpRequest context) {
    Context storage = CacheManager.getInstance().storage;
    ResourceStore dispatcher = storage.dispatcher;

    String browserUrl = Dispatcher.normalizeUrl(context.url, "http://");

    // Clear old pending keys first, then scan and add new ones
    flushPending();

    HttpRequest ctx = context;
    Vector index = ctx.orders;

    // Scan all entries for URL matches
    Enumeration entries = dispatcher.entries.elements();
    while (entries != null && entries.hasMoreElements()) {
      CacheEntry entry = (CacheEntry)entries.nextElement();
      if (entry.urls == null) continue;

      for (int i = 0; i < entry.urls.size(); i++) {
        String url = (String)entry.urls.elementAt(i);
        String normalized = Dispatcher.normalizeUrl(url, "http://");
        // URLs are compared case-insensitively after normalizing. The break adds each entry at
        // most once, even when several of its URLs match.
        if (normalized != null && normalized.equalsIgnoreCase(browserUrl)) {
          // Found matching entry - add specific URI
          pendingKeys.addElement(entry.key);
          dispatcher.addKey(buildKey(this.groupName, frameName, null), entry.key);
          // ctx.orders must be non-null. Each matching entry's order is appended as a Short.
          index.addElement(new Short(entry.order));
          break;
        }
      }
    }
  }

  /**
   * Removes from the routing index every pending key that is not
   * referenced by a link element of the page, then clears the pending keys.
   */
  public final synchronized void cancelPending() {
    if (pendingKeys == null || pendingKeys.size() <= 0) return;

    // Mark which pending keys are referenced by the page's elements
    boolean[] referenced = new boolean[pendingKeys.size()];
    for (int j = 0; j < host.items.size(); j++) {
      Element c = (Element)host.items.get(j);
      if (c.type == 36) {
        String uri = c.getString((short)148);
        if (uri != null && uri.length() > 0 && pendingKeys.contains(uri)) {
          int idx = pendingKeys.indexOf(uri);
          referenced[idx] = true;
        }
      }
    }

    // Keys not referenced by the page should be cleaned
    String pageKey = buildKey(this.groupName, frameName, null);
    Context storage = CacheManager.getInstance().storage;
    ResourceStore d = storage.dispatcher;

    for (int i = 0; i < pendingKeys.size(); i++) {
      if (!referenced[i]) {
        String key = (String)pendingKeys.elementAt(i);
        d.removeKey(pageKey, key);
      }
    }
    // Referenced keys stay registered in the dispatcher; only the local list is emptied.
    pendingKeys.removeAllElements();
  }


  /** Build a route key. Format: "groupName#frameName", plus "#hash" of the data when data is given. */
  public static String buildKey(String groupName, String frameName, byte[] data) {
    // A null group becomes "", while a null frameName is appended as "null". Example: ("g", "f",
    // null) gives "g#f". With data, the hash of its hex string is appended, and it may be
    // negative, as in "g#f#-123".
    if (groupName == null) groupName = "";
    StringBuffer sb = new StringBuffer(200);
    if (data != null && data.length > 0) {
      int hash = MediaUtil.bytesToHex(data).hashCode();
      sb.append(groupName).append('#').append(frameName).append('#').append(hash);
    } else {
      sb.append(groupName).append('#').append(frameName);
    }
    return sb.toString();
  }
}
