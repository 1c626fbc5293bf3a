package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The one pool of HttpCommunicator threads. Requests wait in a task queue by priority; results
 * go to the listener registered for their kind: 1 pages (CacheManager), 2 lite/sync RPCs (type
 * 100), 3 downloads (type 56). It also counts the bytes sent and received and knows, from a probe
 * of the server, whether the network can be reached.
 */
public final class HttpTransport {
    private static HttpTransport instance;
    private static final Object lock = new Object();
    private static long bytesSent;
    private static long bytesRead;
    private static int sessionId;
    private static int cachedId;
    private static long lastActivity;
    private static int pending;
    private static int mode = 1;
    private static boolean connected;
    private static boolean probing;
    private static boolean probed;
    private static Hashtable userHeaders = new Hashtable();

    public CookieManager cookieManager = CookieManager.getInstance();
    public int retryCount;
    private final TaskQueue queue = new TaskQueue();
    private final RequestBuilder builder = new RequestBuilder();
    private final Notifier2[] listeners = new Notifier2[4];
    private final Vector workers = new Vector();
    private final int minThreads;
    private final int maxThreads;
    private boolean running;
    private boolean active = true;
    private boolean finished;
    private String sessionKey;

    private HttpTransport(int minThreads, int maxThreads) {
        this.minThreads = minThreads < 1 ? 1 : minThreads;
        this.maxThreads = maxThreads < this.minThreads ? this.minThreads : maxThreads;
    }

    /** The pool, made on the first call: create, open and getInstance all return it. */
    public static synchronized HttpTransport create(int minThreads, int maxThreads) {
        if (instance == null) {
            instance = new HttpTransport(minThreads, maxThreads);
        }
        return instance;
    }

    public static HttpTransport getInstance() {
        return create(Config.minThreads, 10);
    }

    /**
     * Starts the workers: one at normal priority serving page requests (priority 5 and up), the
     * others serving every request. A first probe of the network runs alongside.
     */
    public final synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        for (int i = 0; i < minThreads; i++) {
            HttpCommunicator worker = new HttpCommunicator(this);
            worker.setPriority(i == 0 ? Thread.NORM_PRIORITY : Thread.NORM_PRIORITY - 1);
            workers.addElement(worker);
            worker.start();
        }
        startProbe(false);
    }

    public final void register(byte id, Notifier2 listener) {
        if (id > 0 && id < listeners.length) {
            listeners[id] = listener;
        }
    }

    /** Removes a listener wherever it is registered. */
    public final void handleKey(Notifier2 listener) {
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener) {
                listeners[i] = null;
            }
        }
    }

    /** Stops the pool: the workers end after their current request. */
    public final void selectPrevious() {
        running = false;
        for (int i = 0; i < workers.size(); i++) {
            queue.enqueue(null, Integer.MAX_VALUE, true, 0);
        }
    }

    /** Queues a request; page requests (priority 5) go before downloads and RPCs. */
    public final void send(HttpRequest request) {
        if (request == null) {
            return;
        }
        request.startTime = System.currentTimeMillis();
        queue.enqueue(request, request.priority, false, 0);
        synchronized (this) {
            // Another worker is added while requests wait, up to two more than the minimum.
            if (running && queue.size() > 1 && workers.size() < maxThreads && workers.size() < minThreads + 2) {
                HttpCommunicator worker = new HttpCommunicator(this);
                worker.setPriority(Thread.NORM_PRIORITY - 1);
                workers.addElement(worker);
                worker.start();
            }
        }
    }

    public final void setSessionKey(String key) {
        sessionKey = key;
    }

    /** Cancels the queued and running requests of a page session. */
    public final void cancelSession(String key) {
        if (key == null) {
            return;
        }
        Vector tasks = queue.tasks();
        for (int i = 0; i < tasks.size(); i++) {
            HttpRequest r = (HttpRequest) tasks.elementAt(i);
            if (r != null && key.equals(r.sessionKey)) {
                r.cancel();
            }
        }
        for (int i = 0; i < workers.size(); i++) {
            HttpCommunicator w = (HttpCommunicator) workers.elementAt(i);
            if (key.equals(w.lastKey)) {
                w.aborted = true;
            }
        }
    }

    /** Cancels the queued requests of a group (tab). */
    public final void cancelRequest(String group) {
        if (group == null) {
            return;
        }
        Vector tasks = queue.tasks();
        for (int i = 0; i < tasks.size(); i++) {
            HttpRequest r = (HttpRequest) tasks.elementAt(i);
            if (r != null && group.equals(r.groupName)) {
                r.cancel();
            }
        }
    }

    /** Switched off, the workers take no new requests until it is switched on again. */
    public final void setActive(boolean active) {
        synchronized (lock) {
            this.active = active;
            lock.notifyAll();
        }
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** Housekeeping, every two seconds: idle held connections are closed. */
    public final void tick() {
        for (int i = 0; i < workers.size(); i++) {
            ((HttpCommunicator) workers.elementAt(i)).checkTimeout();
        }
    }

    /** Hands a transport packet (kind 2: code, [request, data]) to the listener of its request. */
    final void dispatch(Packet packet, int priority) {
        HttpRequest request = (HttpRequest) packet.items.elementAt(0);
        Object data = packet.items.size() > 1 ? packet.items.elementAt(1) : null;
        Notifier2 listener = listeners[request.type == 56 ? 3 : request.type == 100 ? 2 : 1];
        if (listener == null) {
            return;
        }
        if (packet.status == 1000) {
            listener.dispatchResource(request);
        } else if (data instanceof String) {
            listener.onRequestFailed(packet.status, request, (String) data);
        } else {
            listener.onRequestDone(packet.status, request, (Vector) data);
        }
    }

    // ---- what the communicators ask of their owner ----

    static boolean isRunning(HttpTransport owner) {
        return owner.running;
    }

    static TaskQueue getTaskQueue(HttpTransport owner) {
        synchronized (lock) {
            while (owner.running && !owner.active) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        return owner.queue;
    }

    static String getRequestKey(HttpTransport owner) {
        return owner.sessionKey;
    }

    static RequestBuilder getRequestBuilder(HttpTransport owner) {
        return owner.builder;
    }

    static HttpTransport getDispatcher(HttpTransport owner) {
        return owner;
    }

    static boolean isFinishedFlag(HttpTransport owner) {
        return owner.finished;
    }

    /**
     * Opens the connection for one hop of a request: its method, its headers and, for direct
     * requests, the cookies stored for the url.
     */
    static HttpConnection openConnection(HttpTransport owner, HttpRequest request, int session, boolean withCookies, boolean persistent) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(request.requestUrl, Connector.READ_WRITE, true);
        c.setRequestMethod("POST".equals(request.method) ? HttpConnection.POST : HttpConnection.GET);
        Enumeration e = request.headers.keys();
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            c.setRequestProperty(k, (String) request.headers.get(k));
        }
        if (!persistent) {
            c.setRequestProperty("Connection", "close");
        }
        if (withCookies && request.type != 55 && request.type != 101) {
            Object cookie = owner.cookieManager.getCookies(request.requestUrl).get("Cookie");
            if (cookie != null && request.getHeader("Cookie") == null) {
                c.setRequestProperty("Cookie", cookie.toString());
            }
        }
        synchronized (lock) {
            pending++;
        }
        return c;
    }

    static void resetSession(HttpTransport owner, int session) {
        synchronized (lock) {
            if (pending > 0) {
                pending--;
            }
            sessionId = session;
        }
    }

    /** A reply (ok) or a network failure for url: it tells whether the network is up. */
    static void handleUrlResult(HttpTransport owner, String url, boolean ok) {
        setConnected(ok);
        probed = true;
    }

    // ---- network probe ----

    /** One connection to the broker server: does it answer? */
    static boolean probe(HttpTransport owner, int probeMode) {
        String url = Config2.getProperty("10");
        if (url == null) {
            return false;
        }
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(url, Connector.READ, true);
            return c.getResponseCode() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    static void applyMode(HttpTransport owner, int newMode) {
        mode = newMode;
    }

    static int getDefaultMode() {
        return mode;
    }

    static int nextMode(int current) {
        return current == 1 ? 2 : 1;
    }

    static void setConnected(boolean ok) {
        connected = ok;
    }

    public static boolean isConnected() {
        return connected;
    }

    static Object getLock() {
        return lock;
    }

    static void setProbing(boolean on) {
        probing = on;
        if (!on) {
            probed = true;
        }
    }

    private static void startProbe(boolean alternate) {
        synchronized (lock) {
            if (probing) {
                return;
            }
            probing = true;
            probed = false;
        }
        new Thread(new RetryTask(getInstance(), alternate ? Boolean.TRUE : Boolean.FALSE)).start();
    }

    /** Allowing nothing starts a new check of the network (the network check screen). */
    public static void setAllowed(boolean allowed) {
        if (!allowed) {
            startProbe(false);
        }
    }

    /** The check has finished and the network answered. */
    public static boolean isBlocked() {
        return probed && !probing && connected;
    }

    /** False once a check has found no network. */
    public static boolean isAvailable() {
        return probing || !probed || connected;
    }

    // ---- counters and session state ----

    static int getSessionId() {
        return sessionId;
    }

    static void setCachedId(int id) {
        cachedId = id;
    }

    static void setLastActivity(long time) {
        lastActivity = time;
    }

    static Hashtable getUserHeaders() {
        return userHeaders;
    }

    static boolean isKeepAlive() {
        return false;
    }

    static void markBusy(boolean busy) {
        if (busy) {
            lastActivity = System.currentTimeMillis();
        }
    }

    static int getPendingCount() {
        return pending;
    }

    /** The bytes sent so far. */
    public static long currentTime() {
        return bytesSent;
    }

    static synchronized void addBytesSent(long n) {
        bytesSent += n;
    }

    /** The bytes received so far. */
    public static long totalBytes() {
        return bytesRead;
    }

    static synchronized void setBytesRead(long n) {
        bytesRead = n;
    }
}
