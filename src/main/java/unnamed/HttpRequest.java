package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One request and, once answered, its response: what to fetch (type, url, method, headers, body),
 * the keys that route the answer back to its page (groupName, sessionKey, requestId) and what came
 * back (responseCode, headers, the received bytes).
 */
public final class HttpRequest {
    /**
     * 50 page (becomes 55), 52 image, 54 file info, 56 download, 57 download start, 58 tip, 100
     * lite RPC, 101 homepage.
     */
    public int type;
    public String url;
    /** The url of the current hop; prepare resets it to url, a redirect moves it on. */
    public String requestUrl;
    public String displayUrl;
    /** The url as the request was created, before normalizing. */
    public String originalUrl;
    /** The document url a page is shown under (the url, or the broker's CurUrl). */
    public String content;
    public String groupName;
    public String sessionKey;
    public String requestId;
    /** Numeric key of this request, used by RequestBuilder for its per-request meta. */
    public String requestKey;
    public String pendingKey;
    public String pageKey;
    public String serviceId;
    public String method = "GET";
    public Hashtable headers = new Hashtable();
    public Hashtable userHeaders;
    public byte[] body;
    public int priority;
    public boolean cacheable;
    public boolean cacheFlag;
    public boolean showProgress = true;
    public boolean secure;
    public boolean qAuth;
    public boolean persistent;
    public boolean multipart;
    public boolean countRetry;
    public boolean rawBody;
    public boolean background;
    public String tag;
    public byte settingKey;
    public BrokerSimplifiedRequest brokerRequest;
    /** Set to drop the request; a communicator skips or aborts it. */
    public boolean cancelled;
    /** A background prefetch: its answer is kept for a later page instead of shown. */
    public boolean closed;
    public boolean partial;
    public long startTime = System.currentTimeMillis();
    public Vector orders = new Vector();

    // JS event requests (BrokerJSRequest)
    public int[] paramIds;
    public byte[][] paramValues;

    // homepage channel requests (type 101)
    public short[] codes;
    public Vector extraItems;
    public int count;
    public ResponseData responseData;

    // response
    /** The HTTP code, or on failure the HTTP or 6000-6005 code; -1 while pending. */
    public int responseCode = -1;
    public long contentLength;
    public long bytesRead;
    public long size;
    public String contentType;
    public byte cacheTag;
    public byte mode = -1;
    public Options options;
    /** True while more data of this response is to come. */
    public boolean cached;
    public boolean done;
    public byte[] data;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** The data is the part of the body taken by the last prepareSession (not set whole by setData). */
    private boolean taken;

    public HttpRequest(int type, String url, byte[] body) {
        this.type = type;
        this.url = this.requestUrl = this.displayUrl = this.originalUrl = this.content = url;
        this.body = body;
        this.requestKey = String.valueOf(MediaUtil.nextId() & 0x7fff);
    }

    public HttpRequest(String url) {
        this(50, url, null);
    }

    public final void setUrl(String url) {
        this.url = this.requestUrl = this.displayUrl = this.content = url;
    }

    public final void setHeader(String name, String value) {
        if (name == null) {
            return;
        }
        String old = findName(name);
        if (old != null) {
            headers.remove(old);
        }
        if (value != null) {
            headers.put(name, value);
        }
    }

    /** Header names match ignoring case. */
    public final String getHeader(String name) {
        String key = findName(name);
        return key == null ? null : (String) headers.get(key);
    }

    private String findName(String name) {
        if (name == null || headers == null) {
            return null;
        }
        if (headers.containsKey(name)) {
            return name;
        }
        Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** Starts an attempt: back at the first url, nothing received, the transport's headers added. */
    public final void prepare() {
        requestUrl = url;
        pendingKey = url + "#" + requestKey;
        bytesRead = 0;
        done = false;
        data = null;
        taken = false;
        buffer.reset();
        if (userHeaders != null) {
            Enumeration e = userHeaders.keys();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                if (getHeader(k) == null) {
                    setHeader(k, (String) userHeaders.get(k));
                }
            }
        }
    }

    /** The next server to try after a network failure. */
    public final void setHint(String hint) {
        if (hint != null && hint.length() > 0) {
            url = hint;
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    /** Appends received bytes; more tells whether the response goes on. */
    public final void writeBody(byte[] b, int off, int len, boolean more) {
        if (b != null && len > 0) {
            buffer.write(b, off, len);
        }
        cached = more;
    }

    /** Sets the whole received data at once. */
    public final void setData(byte[] d, boolean more) {
        data = d;
        taken = false;
        buffer.reset();
        cached = more;
    }

    /**
     * Takes the bytes received since the last call as the request's data (none when nothing came
     * since); a rawBody request keeps the whole body instead, each part added to the data before it.
     */
    public final void prepareSession() {
        if (buffer.size() > 0 || taken && !rawBody) {
            byte[] b = buffer.toByteArray();
            if (rawBody && data != null) {
                byte[] all = new byte[data.length + b.length];
                System.arraycopy(data, 0, all, 0, data.length);
                System.arraycopy(b, 0, all, data.length, b.length);
                b = all;
            }
            data = b;
            buffer.reset();
            size = data.length;
            taken = true;
        }
    }

    public final byte[] getData() {
        return data;
    }

    /** Takes the data received since the last call (see prepareSession) and returns it. */
    public final byte[] getBody() {
        prepareSession();
        return data;
    }
}
