/*
 * Singleton bookkeeping for pages, their in-flight requests, cached responses and per-session
 * loaders. Pages are stored by groupName, each request by requestId in an index pointing at its
 * page, and cached responses and their chains in two more tables. Each table group has its own
 * lock object, and the loader table is guarded by this object's monitor. init must run once before
 * setUrl, releaseEntry or removeEntry with task cancelling, because it creates the storage
 * context, notifier, transport and scheduler. onEvent performs housekeeping: the sync backoff,
 * loader and page expiry, and request timeouts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheManager implements CookieListener, Notifier2
{
    private static CacheManager instance;
    public HttpTransport taskQueue;
    public Scheduler scheduler;
    public Notifier session;
    public CacheManager parent;
    String url;
    public boolean autoLoad;
    private boolean initialized;
    /**
     * Copied from Config.timeout at construction and handed to the storage context in init.
     */
    private int cacheMode;
    private int maxThreads;
    /**
     * Cached responses by key, guarded by pageLock together with pageResources.
     */
    private Hashtable resourceCache;
    /**
     * Vectors of HttpRequest by key; totalResourceSize finds them through a cached request's
     * pageKey.
     */
    Hashtable pageResources;
    /**
     * Pages by groupName, guarded by entryLock.
     */
    private Hashtable entriesByUrl;
    /**
     * Maps a requestId to the page whose listeners table holds that request, guarded by
     * resourceLock.
     */
    private Hashtable resourceIndex;
    private Object resourceLock;
    Object pageLock;
    private Object entryLock;
    Context storage;
    private PageLoader2 settings;
    /**
     * Time of the last 888 report; it starts at 0, so the first onEvent reports.
     */
    private long lastReportTime;
    private int tickCount;
    /**
     * Number of ticks between syncs, doubled after each sync in onEvent.
     */
    private int cleanInterval;
    /**
     * One PageLoader per sessionKey, guarded by this object's monitor in getDispatcherFor,
     * expireEntry and the scan in onEvent.
     */
    private Hashtable loaders;
    /**
     * Scratch lists that onEvent clears and refills, so that items found under a lock are handled
     * after the lock is released.
     */
    private ByteArrayBuilder expiredKeys;
    private ByteArrayBuilder expiredPages;
    private ByteArrayBuilder expiredRequests;

    private CacheManager()
    {
        // Config values are read once here, so later changes to them do not reach an existing
        // instance.
        autoLoad = Config.enablePrefetch;
        cacheMode = Config.timeout;
        maxThreads = Config.maxThreads;
        resourceCache = new Hashtable(8);
        pageResources = new Hashtable(8);
        entriesByUrl = new Hashtable(8);
        resourceIndex = new Hashtable(8);
        resourceLock = new Object();
        pageLock = new Object();
        entryLock = new Object();
        tickCount = 0;
        cleanInterval = 1;
        expiredPages = new ByteArrayBuilder();
        loaders = new Hashtable(maxThreads);
        expiredKeys = new ByteArrayBuilder();
        expiredRequests = new ByteArrayBuilder();
    }

    public static CacheManager getInstance()
    {
        if (instance == null)
        {
            instance = new CacheManager();
        }
        return instance;
    }

    public final void init()
    {
        // A second call returns at once, which keeps a second transport and scheduler from being
        // created.
        if (initialized)
        {
            return;
        }
        initialized = true;
        storage = Context.getInstance();
        storage.cacheMode = cacheMode;
        session = new Notifier();
        session.start();
        taskQueue = HttpTransport.create(Config.minThreads, 10);
        scheduler = new Scheduler();
        // parent is this same singleton, and it is registered with the transport for type 1.
        parent = getInstance();
        settings = PageLoader2.getInstance();
        settings.refreshSettings();
        storage.settings = settings;
        // HttpTransport.create may give null; then no queue is started, and later methods check
        // for that and skip the transport.
        if (taskQueue != null)
        {
            taskQueue.start();
            taskQueue.register((byte)1, parent);
        }
        // The scheduled item carries this object, and onEvent receives such items.
        MenuItem menuItem = new MenuItem(hashCode(), (byte)1, 2000, 0x80000001, this);
        scheduler.schedule(menuItem);
    }

    protected final Context getStorage()
    {
        return storage;
    }

    /**
     * Clears every cached response first. Mode 1 maps to 1 and any other mode to 2, so 0 or 3 both
     * set mode 2. Before init, storage is null and only the clear happens.
     */
    public final void setCacheMode(int mode)
    {
        clearResources();
        if (storage != null)
        {
            if (mode == 1)
            {
                storage.setMode(1);
                return;
            } else
            {
                storage.setMode(2);
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * storage is used without a null check, so init must have run. When no page is registered
     * under newUrl, the session and the transport get a null key.
     */
    public final void setUrl(String newUrl)
    {
        url = newUrl;
        String sessionKey = null;
        storage.setUrl(newUrl);
        BrowserPage page = findEntry(newUrl);
        if (page != null)
        {
            sessionKey = String.valueOf(page.sessionKey);
        }
        if (session != null)
        {
            session.sessionKey = sessionKey;
        }
        if (taskQueue != null)
        {
            taskQueue.setSessionKey(sessionKey);
        }
    }

    protected final BrowserPage findEntry(String key)
    {
        if (key == null)
        {
            return null;
        }
        BrowserPage page;
        synchronized (entryLock)
        {
            if (entriesByUrl.containsKey(key))
            {
                page = (BrowserPage)entriesByUrl.get(key);
            } else
            {
                page = null;
            }
        }
        return page;
    }

    /**
     * Matches on sessionKey, not groupName, by scanning every page, and returns the first match or
     * null.
     */
    protected final BrowserPage findEntryByUrl(String sessionKey)
    {
        if (sessionKey == null)
        {
            return null;
        }
        synchronized (entryLock)
        {
            Enumeration enumeration = entriesByUrl.elements();
            BrowserPage page;
            do
            {
                if (!enumeration.hasMoreElements())
                {
                    return null;
                }
                page = (BrowserPage)enumeration.nextElement();
            } while (!sessionKey.equals(page.sessionKey));
            return page;
        }
    }

    /**
     * Removes the first page whose sessionKey matches, deleting it by that page's groupName; it
     * returns null in every case.
     */
    private BrowserPage removeEntryByUrl(String sessionKey)
    {
        if (sessionKey == null)
        {
            return null;
        }
        BrowserPage page = null;
        synchronized (entryLock)
        {
            boolean found = false;
            Enumeration enumeration = entriesByUrl.elements();
            while (enumeration.hasMoreElements())
            {
                page = (BrowserPage)enumeration.nextElement();
                if (sessionKey.equals(page.sessionKey))
                {
                    found = true;
                    break;
                }
            }
            if (page != null && found)
            {
                entriesByUrl.remove(page.groupName);
            }
            return null;
        }
    }

    /**
     * A page with the same groupName replaces the earlier one.
     */
    protected final String addEntry(BrowserPage page)
    {
        synchronized (entryLock)
        {
            entriesByUrl.put(page.groupName, page);
        }
        return page.groupName;
    }

    private BrowserPage takeEntry(String key)
    {
        if (key == null)
        {
            return null;
        }
        BrowserPage page;
        synchronized (entryLock)
        {
            page = (BrowserPage)entriesByUrl.remove(key);
        }
        return page;
    }

    /**
     * Tears a page down in this order: its scheduled tasks if asked, its entry, its request index
     * entries, transport work for its session, its loader, and then the page itself. It returns
     * the same page, or null for null.
     */
    protected final BrowserPage removeEntry(BrowserPage page, boolean cancelTasks)
    {
        if (page == null)
        {
            return null;
        }
        String sessionKey = page.sessionKey;
        if (cancelTasks)
        {
            Scheduler taskScheduler = getInstance().scheduler;
            if (sessionKey != null)
            {
                // Drop every scheduled task that belongs to this session
                synchronized (taskScheduler.lock)
                {
                    for (int i = 0; i < taskScheduler.tasks.size(); i++)
                    {
                        if (sessionKey.equals(((MenuItem)taskScheduler.tasks.elementAt(i)).caption))
                        {
                            taskScheduler.tasks.removeElementAt(i);
                            // Stepping back rechecks the slot that the next task has shifted into,
                            // so adjacent matching tasks are not skipped.
                            i--;
                        }
                    }
                }
            }
        }
        removeEntryByUrl(sessionKey);
        if (sessionKey != null)
        {
            synchronized (resourceLock)
            {
                // Keys are collected first and removed afterwards, so the table does not change
                // while its key enumeration is in use.
                Vector matches = new Vector(1, 1);
                Enumeration keys = resourceIndex.keys();
                while (keys.hasMoreElements())
                {
                    String resourceKey = (String)keys.nextElement();
                    if (sessionKey.equals(((BrowserPage)resourceIndex.get(resourceKey)).sessionKey))
                    {
                        matches.addElement(resourceKey);
                    }
                }
                for (int i = 0; i < matches.size(); i++)
                {
                    String resourceKey = (String)matches.elementAt(i);
                    resourceIndex.remove(resourceKey);
                }
            }
        }
        if (getInstance().taskQueue != null)
        {
            getInstance().taskQueue.cancelSession(sessionKey);
        }
        expireEntry(sessionKey);
        page.close();
        return page;
    }

    /**
     * Releases by groupName: it cancels scheduled work for the key, drops index entries whose page
     * has that groupName, then takes and closes the page. When no page is registered, the key is
     * passed to the transport as a request to cancel.
     */
    protected final BrowserPage releaseEntry(String key)
    {
        if (key == null)
        {
            return null;
        }
        getInstance().scheduler.cancel(key);
        if (key != null)
        {
            synchronized (resourceLock)
            {
                Vector matches = new Vector(1, 1);
                Enumeration keys = resourceIndex.keys();
                while (keys.hasMoreElements())
                {
                    String resourceKey = (String)keys.nextElement();
                    if (key.equals(((BrowserPage)resourceIndex.get(resourceKey)).groupName))
                    {
                        matches.addElement(resourceKey);
                    }
                }
                for (int i = 0; i < matches.size(); i++)
                {
                    String resourceKey = (String)matches.elementAt(i);
                    resourceIndex.remove(resourceKey);
                }
            }
        }
        BrowserPage page = takeEntry(key);
        if (page != null)
        {
            if (getInstance().taskQueue != null)
            {
                getInstance().taskQueue.cancelSession(page.sessionKey);
            }
            expireEntry(page.sessionKey);
            page.close();
        } else if (taskQueue != null)
        {
            taskQueue.cancelRequest(key);
        }
        return page;
    }

    /**
     * Looks up in two steps: requestId to page through resourceIndex, then the page's listeners
     * table to the request.
     */
    protected final HttpRequest findResource(String resourceKey)
    {
        if (resourceKey == null)
        {
            return null;
        }
        synchronized (resourceLock)
        {
            BrowserPage page = (BrowserPage)resourceIndex.get(resourceKey);
            if (page != null)
            {
                return (HttpRequest)page.listeners.get(resourceKey);
            } else
            {
                return null;
            }
        }
    }

    /**
     * Registers the request under its requestId in both resourceIndex and the listeners of the
     * page named by key. With no such page it returns null and stores nothing; otherwise it
     * returns the request's sessionKey.
     */
    protected final String attachResource(String key, HttpRequest request)
    {
        BrowserPage page = findEntry(key);
        if (page == null)
        {
            return null;
        }
        String resourceKey = request.requestId;
        synchronized (resourceLock)
        {
            resourceIndex.put(resourceKey, page);
            page.listeners.put(resourceKey, request);
        }
        return request.sessionKey;
    }

    protected final HttpRequest detachResource(String resourceKey)
    {
        if (resourceKey == null)
        {
            return null;
        }
        synchronized (resourceLock)
        {
            BrowserPage page = (BrowserPage)resourceIndex.remove(resourceKey);
            if (page != null)
            {
                return (HttpRequest)page.listeners.remove(resourceKey);
            } else
            {
                return null;
            }
        }
    }

    /**
     * A key already in pageResources loses both its chain and its cached response before the new
     * response is stored, so the key keeps no old chain.
     */
    protected final void putResource(String key, HttpRequest request)
    {
        if (key == null)
        {
            return;
        }
        if (pageResources.containsKey(key))
        {
            removeResource(key);
        }
        synchronized (pageLock)
        {
            resourceCache.put(key, request);
        }
    }

    protected final HttpRequest getResource(String key)
    {
        if (key == null)
        {
            return null;
        }
        HttpRequest request;
        synchronized (pageLock)
        {
            request = (HttpRequest)resourceCache.get(key);
        }
        return request;
    }

    protected final Vector getResourceChain(String key)
    {
        if (key == null)
        {
            return null;
        }
        Vector chain;
        synchronized (pageLock)
        {
            chain = (Vector)pageResources.get(key);
        }
        return chain;
    }

    protected final void removeResource(String key)
    {
        if (key == null)
        {
            return;
        }
        synchronized (pageLock)
        {
            resourceCache.remove(key);
            pageResources.remove(key);
        }
    }

    public final void clearResources()
    {
        synchronized (pageLock)
        {
            resourceCache.clear();
            pageResources.clear();
        }
    }

    /**
     * Sums each cached request's size plus the sizes in the chain stored under its pageKey. For
     * example, a cached request of 100 whose chain holds 20 and 30 adds 150.
     */
    public final long totalResourceSize()
    {
        long total = 0L;
        synchronized (pageLock)
        {
            Enumeration enumeration = resourceCache.elements();
            while (enumeration.hasMoreElements())
            {
                HttpRequest request = (HttpRequest)enumeration.nextElement();
                total += request.size;
                Vector chain;
                if ((chain = (Vector)pageResources.get(request.pageKey)) != null)
                {
                    for (int i = 0; i < chain.size(); i++)
                    {
                        total += ((HttpRequest)chain.elementAt(i)).size;
                    }
                }
            }
        }
        return total;
    }

    public final void onEvent(int id, MenuItem menuItem)
    {
        // Reports at most once per 60 seconds.
        if (System.currentTimeMillis() - lastReportTime > 60000L)
        {
            lastReportTime = System.currentTimeMillis();
            session.emit(888, "1", "0", null, 5);
        }
        expiredRequests.clear();
        expiredPages.clear();
        long now = System.currentTimeMillis();
        // Ticks are counted only while syncStatus is 0 and the transport reports a connection.
        if (Config2.syncStatus == 0 && HttpTransport.isConnected())
        {
            tickCount++;
            if (tickCount % cleanInterval == 0)
            {
                tickCount = 0;
                // Double the interval between syncs, capped below 2048 ticks
                if (cleanInterval << 1 < 2048)
                {
                    cleanInterval = cleanInterval << 1;
                }
                // Trace: with an interval of 1, the first tick syncs and the interval becomes 2;
                // later syncs come every 2, 4, 8 ticks and so on. At 1024 doubling would reach
                // 2048, which is not below the cap, so the interval stays 1024.
                SyncManager.getInstance().startSync();
            }
        }
        long loaderNow = System.currentTimeMillis();
        if (loaders != null && loaders.size() > 0)
        {
            expiredKeys.clear();
            // Expired keys are collected under the monitor and expired afterwards through
            // expireEntry, which removes them from loaders.
            synchronized (this)
            {
            Enumeration enumeration = loaders.keys();
            do
            {
                if (!enumeration.hasMoreElements())
                {
                    break;
                }
                String key = (String)enumeration.nextElement();
                if (loaderNow > ((PageLoader)loaders.get(key)).getExpireTime())
                {
                    expiredKeys.add(key);
                }
            } while (true);
            }
            for (int j = 0; j < expiredKeys.size(); j++)
            {
                expireEntry((String)expiredKeys.get(j));
            }
        }
        if (taskQueue != null)
        {
            taskQueue.tick();
        }
        // A page past expiresAt is collected whole. Only pages still alive have their requests
        // checked against Config.cacheTimeout; with 480000, a request started nine minutes ago is
        // collected.
        synchronized (entryLock)
        {
            Enumeration pages = entriesByUrl.elements();
            while (pages.hasMoreElements())
            {
                BrowserPage page = (BrowserPage)pages.nextElement();
                if (now > page.expiresAt)
                {
                    expiredPages.add(page);
                    continue;
                }
                Enumeration requests = page.listeners.elements();
                while (requests.hasMoreElements())
                {
                    HttpRequest request = (HttpRequest)requests.nextElement();
                    if (now - request.startTime > Config.cacheTimeout)
                    {
                        expiredRequests.add(request);
                    }
                }
            }
        }
        // Teardown runs after the scan because removeEntry changes entriesByUrl, which the scan
        // above enumerates.
        for (int i = 0; i < expiredPages.size(); i++)
        {
            BrowserPage page = (BrowserPage)expiredPages.get(i);
            // Each expired page is finished, announced with event 5003, reported as cancelled if
            // done, then removed together with its scheduled tasks.
            page.finish(true);
            session.emit(5003, page.groupName, page.sessionKey, (String)null, 5);
            if (page.done)
            {
                PageLoader.getInstance().reportCancel(page);
            }
            removeEntry(page, true);
        }
        for (int j = 0; j < expiredRequests.size(); j++)
        {
            // A timed-out request gets error event 5002 before it is cancelled.
            HttpRequest request = (HttpRequest)expiredRequests.get(j);
            PageLoader.getInstance().dispatchErrorEvent(5002, request, (String)null);
            request.cancel();
        }
    }

    /**
     * Type 101 goes to the shared PageLoader and skips the per-session loaders. For other types,
     * isNew means the loader was just created when the type is 55, and is always true for any
     * other type. A new dispatch switches storage to mode 2 before the loader handles the
     * response.
     */
    public final void dispatchResource(HttpRequest request)
    {
        if (request == null)
        {
            return;
        }
        request.prepareSession();
        if (request.type == 101)
        {
            PageLoader.getInstance().handleResponse(request, false, false);
            return;
        }
        Object dispatch[];
        if ((dispatch = getDispatcherFor(request)) != null)
        {
            PageLoader loader = (PageLoader)dispatch[0];
            boolean isNew;
            boolean notCached;
            if (request.type == 55)
            {
                isNew = ((Boolean)dispatch[1]).booleanValue();
                notCached = ((Boolean)dispatch[2]).booleanValue();
            } else
            {
                isNew = true;
                notCached = ((Boolean)dispatch[2]).booleanValue();
            }
            if (isNew)
            {
                storage.changeMode(2, false);
            }
            loader.handleResponse(request, isNew, notCached);
            return;
        } else
        {
            return;
        }
    }

    public final void onRequestDone(int event, HttpRequest request, Vector vector)
    {
        PageLoader.getInstance().dispatchEvent(event, request, vector);
    }

    public final void onRequestFailed(int event, HttpRequest request, String message)
    {
        PageLoader.getInstance().dispatchErrorEvent(event, request, message);
    }

    // Returns the session's loader, whether it was just created, and whether the request is not cached
    private synchronized Object[] getDispatcherFor(HttpRequest request)
    {
        // Runs under the same monitor as expireEntry and the onEvent scan, so a loader cannot be
        // created and expired at once.
        Object dispatch[] = new Object[3];
        boolean notCached;
        if (request.cached)
        {
            notCached = false;
        } else
        {
            notCached = true;
        }
        String sessionKey = request.sessionKey;
        boolean created;
        PageLoader loader;
        // sessionKey must be non-null, since Hashtable rejects null keys. An unknown key gets a
        // fresh loader with its expiry renewed.
        if (loaders.containsKey(sessionKey))
        {
            created = false;
            loader = (PageLoader)loaders.get(sessionKey);
        } else
        {
            created = true;
            loader = new PageLoader();
            loader.renewExpiry();
            loaders.put(sessionKey, loader);
        }
        dispatch[0] = loader;
        dispatch[1] = new Boolean(created);
        dispatch[2] = new Boolean(notCached);
        return dispatch;
    }

    /**
     * Removes the session's loader and calls keepAlive on it; an unknown or null key does nothing.
     */
    protected final synchronized void expireEntry(String sessionKey)
    {
        if (sessionKey == null)
        {
            return;
        }
        if (loaders.containsKey(sessionKey))
        {
            PageLoader loader = (PageLoader)loaders.remove(sessionKey);
            loader.keepAlive();
        }
    }

}
