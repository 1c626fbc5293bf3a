/*
 * Turns HTTP responses for browser pages into page state, cached data and numeric status events.
 * handleResponse sorts each response by its type code and feeds page markup through the shared
 * incremental parser in parseContent. processPageCards then turns parsed timer and navigation
 * elements into page actions, which processPendingResources schedules or fetches at once, and
 * applyMetaHeaders acts on the Content-Type and Refresh headers recorded on the last chunk.
 * dispatchEvent and dispatchErrorEvent translate transport progress and error codes for pages
 * looked up by session key in the CacheManager. handleHomepageData and splitMessages parse a
 * homepage reply into grouped nodes and message counts, merging them with pending homepage data
 * held in Config2. Every result leaves through statusReporter.emit or emitSilent as an event code
 * with a Vector or String payload.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance, created lazily by getInstance, holds the parser state and the expiry deadline that
 * every handled response shares.
 */
public final class PageLoader {
    /**
     * Comes from CacheManager.getInstance(), as sharedStore does; this reference is used for page
     * and tracked-request lookups and removal, while sharedStore supplies storage, scheduler,
     * session and entry expiry.
     */
    private CacheManager cacheStore;
    private static PageLoader instance;
    private CacheManager sharedStore;
    /**
     * Receives image bytes from type 52 responses and the homepage tables, each stored under a key
     * with a checksum.
     */
    private ResourceStore resourceStore;
    /**
     * Holds the per-page CacheEntry objects that storeResponse creates or updates in place.
     */
    private ResourceStore entryCache;
    /**
     * The multiplication comes before the division, so a maxAge of 40000 gives 40000 * 5 / 4 =
     * 50000, a quarter longer than maxAge.
     */
    private static long refreshIntervalMs = Config.maxAge * 5 / 4;
    /**
     * Sends follow-up requests: the referenced label when a page finishes, and forward or backward
     * navigations from processPendingResources.
     */
    private PageLoader2 notifier;
    /**
     * Receives the timer MenuItems that processPendingResources builds from page actions.
     */
    private Scheduler taskScheduler;
    /**
     * The parser and the page it was built for are read and replaced only under lock; parseContent
     * compares parserPage by identity to decide whether parsing can resume.
     */
    private ByteTagParser htmlParser;
    private BrowserPage parserPage;
    /**
     * Absolute deadline in milliseconds, set to the current time plus refreshIntervalMs by the
     * constructor and by renewExpiry.
     */
    private long expireTime;
    /**
     * Guards htmlParser and parserPage, which every parseContent call shares, including the call
     * that splitMessages makes for homepage data.
     */
    private final Object lock;
    /**
     * All events leave through this session object; emit and emitSilent take an event code, group
     * name, session key, payload and the constant 5.
     */
    private Notifier statusReporter;

    /**
     * The store, scheduler and session references are read once here, so a later reassignment of
     * those CacheManager fields is not seen by this instance.
     */
    protected PageLoader() {
        this.lock = new Object();
        this.sharedStore = CacheManager.getInstance();
        this.resourceStore = this.sharedStore.storage.dispatcher;
        this.entryCache = this.sharedStore.storage.fetcher;
        this.taskScheduler = this.sharedStore.scheduler;
        this.statusReporter = this.sharedStore.session;
        this.cacheStore = CacheManager.getInstance();
        this.notifier = PageLoader2.getInstance();
        this.expireTime = System.currentTimeMillis() + PageLoader.refreshIntervalMs;
    }

    /**
     * The instance is created on the first call and returned unchanged afterwards; creating it
     * also sets the first expiry deadline.
     */
    protected static PageLoader getInstance() {
        if (PageLoader.instance == null) {
            PageLoader.instance = new PageLoader();
        }
        return PageLoader.instance;
    }

    /**
     * With the current time at 1000 and an interval of 50000, the deadline becomes 51000.
     */
    public final void renewExpiry() {
        this.expireTime = System.currentTimeMillis() + PageLoader.refreshIntervalMs;
    }

    /**
     * Has the same effect as renewExpiry.
     */
    public final void keepAlive() {
        this.renewExpiry();
    }

    /**
     * Handles one response chunk: closed requests, homepage data (101), page markup (55), images
     * (52), downloads (54, 57) and tips (58). restart forces a fresh parser and lastChunk marks
     * the final chunk. Each branch leaves by breaking to a label, and the block after that label
     * decides whether the page is reported as canceled, whether it is removed from the cache and
     * whether event 5009 follows. release records whether the page should be removed on the exits
     * where removal depends on it.
     */
    public final void handleResponse(final HttpRequest httpRequest, final boolean restart, final boolean lastChunk) {
        boolean release = false;
        String requestUrl = null;
        BrowserPage browserPage = null;
        // A null request returns at once, with no event and without the closing pause.
        if (httpRequest == null) {
            try {
                if (httpRequest != null) {
                    this.statusReporter.emit(5009, null, httpRequest.sessionKey, "", 5);
                }
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
        // Every exit path runs its own cleanup below its label.
        completed: {
            failed: {
                outOfMemory: {
                    closedDone: {
                        homepageDone: {
                            noPage: {
                                noResource: {
                                    downloadDone: {
                                        downloadStartDone: {
                                            tipDone: {
                                                pageDone: {
                                                    try {
                                                        try {
                                                            // requestUrl is set before anything can fail, so
                                                            // each cleanup block can send event 5009 with the
                                                            // request's group name.
                                                            requestUrl = httpRequest.groupName;
                                                            // A closed request updates no page. A type 55
                                                            // response is stored with putResource and announced
                                                            // as event 801 with its url and Referer. A type 52
                                                            // response is queued under its group. In both cases
                                                            // the session entry is expired before leaving
                                                            // through closedDone, which sends 5009.
                                                            if (httpRequest.closed) {
                                                                if (httpRequest.type == 55) {
                                                                    this.cacheStore.putResource(httpRequest.groupName, httpRequest);
                                                                    final String referer = httpRequest.getHeader("Referer");
                                                                    this.reportNotice(httpRequest.groupName, httpRequest.sessionKey, httpRequest.url, referer);
                                                                }
                                                                else if (httpRequest.type == 52) {
                                                                    final CacheManager manager = this.cacheStore;
                                                                    final String url = httpRequest.groupName;
                                                                    if (url != null) {
                                                                        // The lookup, append and put all run under pageLock,
                                                                        // so two closed type 52 responses for one group
                                                                        // cannot each start a new Vector and lose the
                                                                        // other's entry.
                                                                        synchronized (manager.pageLock) {
                                                                            Vector pending;
                                                                            if (manager.pageResources.containsKey(url)) {
                                                                                pending = (Vector)manager.pageResources.get(url);
                                                                            }
                                                                            else {
                                                                                pending = new Vector();
                                                                            }
                                                                            pending.addElement(httpRequest);
                                                                            manager.pageResources.put(url, pending);
                                                                        }
                                                                    }
                                                                }
                                                                this.sharedStore.expireEntry(httpRequest.sessionKey);
                                                                break closedDone;
                                                            }
                                                            // Type 101 replies carry homepage data and belong to
                                                            // no cached page, so they skip the page lookup and
                                                            // its cleanup.
                                                            if (httpRequest.type == 101) {
                                                                this.handleHomepageData(httpRequest);
                                                                break homepageDone;
                                                            }
                                                            // When no page exists for the session key, the entry
                                                            // is expired and the request ends through noPage,
                                                            // which sends 5009 but removes nothing.
                                                            if ((browserPage = this.cacheStore.findEntryByUrl(httpRequest.sessionKey)) == null) {
                                                                this.sharedStore.expireEntry(httpRequest.sessionKey);
                                                                break noPage;
                                                            }
                                                            final HttpRequest pendingRequest;
                                                            // On the final chunk the tracked request is
                                                            // detached; earlier chunks only look it up, which
                                                            // keeps it available to later chunks and to
                                                            // dispatchEvent.
                                                            if (lastChunk) {
                                                                pendingRequest = this.cacheStore.detachResource(httpRequest.requestId);
                                                            }
                                                            else {
                                                                pendingRequest = this.cacheStore.findResource(httpRequest.requestId);
                                                            }
                                                            // Types 55 and 57 are processed only while their
                                                            // request is still tracked; otherwise they end
                                                            // through noResource without touching the page.
                                                            if (pendingRequest == null && (httpRequest.type == 55 || httpRequest.type == 57)) {
                                                                break noResource;
                                                            }
                                                            // The options and mode are copied onto the page for
                                                            // every type that reaches this point.
                                                            browserPage.options = httpRequest.options;
                                                            browserPage.mode = httpRequest.mode;
                                                            if (httpRequest.type == 55) {
                                                                // A disposed page is neither parsed nor reported on
                                                                // here, though the shared tail below still marks it
                                                                // for release.
                                                                if (!browserPage.disposed) {
                                                                    browserPage.frameName = httpRequest.content;
                                                                    browserPage.state = httpRequest.cacheTag;
                                                                    int length = 0;
                                                                    byte[] bytes;
                                                                    // getData is preferred and getBody is the fallback;
                                                                    // when both are null, length stays 0, which prevents
                                                                    // storeResponse and the incremental card processing
                                                                    // from running.
                                                                    if (httpRequest.getData() != null) {
                                                                        bytes = httpRequest.getData();
                                                                    }
                                                                    else {
                                                                        bytes = httpRequest.getBody();
                                                                    }
                                                                    if (bytes != null) {
                                                                        length = bytes.length;
                                                                    }
                                                                    // The parser resumes on each chunk unless restart is
                                                                    // set; on the last chunk it sets needsRefresh and
                                                                    // may set the page label.
                                                                    this.parseContent(browserPage, bytes, restart, lastChunk);
                                                                    // Content-Type and Refresh are recorded only after
                                                                    // the last chunk is parsed, so applyMetaHeaders sees
                                                                    // them once the page is done.
                                                                    if (lastChunk && browserPage.host != null) {
                                                                        addMetaHeader(browserPage.host, httpRequest, "Content-Type");
                                                                        addMetaHeader(browserPage.host, httpRequest, "Refresh");
                                                                    }
                                                                    // needsRefresh is set by parseContent on the final
                                                                    // chunk. Pending work is canceled, and an unlocked
                                                                    // page gets event 512 with the kilobytes read; 5000
                                                                    // bytes gives "4".
                                                                    if (browserPage.needsRefresh) {
                                                                        browserPage.cancelPending();
                                                                        if (!browserPage.locked) {
                                                                            final Vector vector = new Vector<String>(1);
                                                                            vector.addElement(String.valueOf(httpRequest.bytesRead / 1024L));
                                                                            this.statusReporter.emitSilent(512, httpRequest.groupName, httpRequest.sessionKey, vector, 5);
                                                                        }
                                                                    }
                                                                    if (browserPage != null && !browserPage.disposed) {
                                                                        // On the last chunk, a page with parsed items goes
                                                                        // to processPageCards, after finish(true) when
                                                                        // locked; a page with no items shows error 5008.
                                                                        // Earlier chunks that carried data are processed
                                                                        // incrementally.
                                                                        if (lastChunk) {
                                                                            this.statusReporter.emitSilent(514, browserPage.groupName, browserPage.sessionKey, null, 5);
                                                                            if (browserPage.host != null && browserPage.host.items != null
                                                                                    && browserPage.host.items.size() > 0) {
                                                                                if (browserPage.locked) {
                                                                                    browserPage.finish(true);
                                                                                    this.processPageCards(browserPage);
                                                                                }
                                                                                else {
                                                                                    this.processPageCards(browserPage);
                                                                                }
                                                                            }
                                                                            else {
                                                                                this.showErrorMessage(browserPage, 5008);
                                                                            }
                                                                        }
                                                                        else if (length > 0) {
                                                                            this.processPageCards(browserPage);
                                                                        }
                                                                    }
                                                                    // This debug-only event 515 marks a final chunk
                                                                    // whose request is not done.
                                                                    if (Config2.debugStats && !browserPage.locked && lastChunk && !httpRequest.done) {
                                                                        this.statusReporter.emitSilent(515, browserPage.groupName, browserPage.sessionKey, null, 5);
                                                                    }
                                                                    if (length > 0) {
                                                                        this.storeResponse(browserPage, httpRequest);
                                                                    }
                                                                }
                                                            }
                                                            else if (httpRequest.type == 52) {
                                                                // Image bytes are stored under a key built from the
                                                                // page's group and frame names. A present
                                                                // wImgCacheFNV header supplies the checksum; a
                                                                // non-numeric value throws into the Exception
                                                                // handler.
                                                                final String buildKey = BrowserPage.buildKey(browserPage.groupName, browserPage.frameName, null);
                                                                final String content = httpRequest.content;
                                                                final byte[] bytes = httpRequest.getData();
                                                                short checksum = 0;
                                                                final String header;
                                                                if ((header = httpRequest.getHeader("wImgCacheFNV")) != null && header.length() > 0) {
                                                                    checksum = Short.parseShort(header);
                                                                }
                                                                this.resourceStore.store(buildKey, content, checksum, bytes);
                                                                // flags counts the resources stored for this page
                                                                // and is sent in event 101 with the resource
                                                                // content.
                                                                ++browserPage.flags;
                                                                if (Config2.debugStats) {
                                                                    final Vector vector = new Vector<String>(2);
                                                                    vector.addElement(String.valueOf(browserPage.flags));
                                                                    vector.addElement(String.valueOf(browserPage.flags));
                                                                    this.statusReporter.emitSilent(516, browserPage.groupName, browserPage.sessionKey, vector, 5);
                                                                }
                                                                final Vector vector = new Vector<String>(3);
                                                                vector.addElement(httpRequest.content);
                                                                vector.addElement(String.valueOf(browserPage.flags));
                                                                vector.addElement(String.valueOf(browserPage.flags));
                                                                this.statusReporter.emit(101, browserPage.groupName, browserPage.sessionKey, vector, 5);
                                                            }
                                                            else {
                                                                // A type 54 download finishes and releases the page,
                                                                // then sends event 1004 with a file name resolved
                                                                // from the content and Content-Disposition. The
                                                                // downloadDone cleanup removes the page whatever
                                                                // release says and sends 5009.
                                                                if (httpRequest.type == 54) {
                                                                    release = true;
                                                                    browserPage.finish(true);
                                                                    final String content = httpRequest.content;
                                                                    final String fileName = MediaUtil.resolveFileName(content, httpRequest.getHeader("Content-Disposition"));
                                                                    final String fileSize = httpRequest.getHeader("FileSIZE");
                                                                    final String referer = httpRequest.getHeader("Referer");
                                                                    this.reportPageInfo(requestUrl, httpRequest.sessionKey, content, fileName, fileSize, referer);
                                                                    break downloadDone;
                                                                }
                                                                // Types 57 and 58 leave through labels whose cleanup
                                                                // only reports cancellation for a done page; the
                                                                // page stays cached and no 5009 is sent.
                                                                if (httpRequest.type == 57) {
                                                                    this.notifyDownloadStart(browserPage, httpRequest, lastChunk);
                                                                    break downloadStartDone;
                                                                }
                                                                if (httpRequest.type == 58) {
                                                                    this.reportTip(httpRequest);
                                                                    break tipDone;
                                                                }
                                                            }
                                                            // This tail is shared by type 55, type 52 and any
                                                            // type not handled above.
                                                            if (browserPage.disposed) {
                                                                release = true;
                                                            }
                                                            // The page is finished here only when the request
                                                            // reports done on its last chunk; otherwise isDone
                                                            // below reflects earlier state.
                                                            if (httpRequest.done && lastChunk) {
                                                                browserPage.finish(true);
                                                                if (Config2.debugStats) {
                                                                    final Vector vector = new Vector<String>(2);
                                                                    vector.addElement(String.valueOf(browserPage.flags));
                                                                    vector.addElement(String.valueOf(browserPage.flags));
                                                                    this.statusReporter.emitSilent(517, browserPage.groupName, browserPage.sessionKey, vector, 5);
                                                                }
                                                            }
                                                            // A done page is released. Its pending label is sent
                                                            // once and then cleared, so a later call cannot send
                                                            // it again, and its queued timers and navigations
                                                            // are run. If nothing was scheduled, event 1005
                                                            // reports the current URL and frame name.
                                                            if (browserPage.isDone()) {
                                                                release = true;
                                                                if (!browserPage.disposed) {
                                                                    if (browserPage.label != null && !browserPage.locked) {
                                                                        final String label = browserPage.label;
                                                                        this.notifier.sendReferencedRequest(browserPage.groupName, browserPage.sessionKey, label, browserPage.homeUrl);
                                                                        browserPage.label = null;
                                                                    }
                                                                    if (!this.processPendingResources(browserPage)) {
                                                                        final Vector vector = new Vector<String>(2);
                                                                        vector.addElement(browserPage.currentUrl);
                                                                        vector.addElement(browserPage.frameName);
                                                                        this.statusReporter.emit(1005, requestUrl, httpRequest.sessionKey, vector, 5);
                                                                    }
                                                                }
                                                            }
                                                            // On normal completion the block after pageDone
                                                            // reports cancellation for a done page and removes
                                                            // the page only when release is set; unlike most
                                                            // exits, it sends no 5009.
                                                            break pageDone;
                                                        }
                                                        catch (Exception ex) {
                                                            // A failure while handling page markup shows error
                                                            // 5009 on the page and releases it; for other types
                                                            // the page is removed only if release was already
                                                            // set.
                                                            if (httpRequest != null && httpRequest.type == 55) {
                                                                release = true;
                                                                this.showErrorMessage(browserPage, 5009);
                                                            }
                                                            break failed;
                                                        }
                                                        catch (OutOfMemoryError error) {
                                                            // Storage is told through notifyMemory(2, true), and
                                                            // the outOfMemory cleanup removes the page whether
                                                            // or not release was set.
                                                            release = true;
                                                            CacheManager.getInstance().getStorage().notifyMemory(2, true);
                                                            break outOfMemory;
                                                        }
                                                        catch (Throwable t) {}
                                                    }
                                                    catch (Throwable t) {
                                                        try {
                                                            if (browserPage != null) {
                                                                if (browserPage.isDone()) {
                                                                    this.reportCancel(browserPage);
                                                                }
                                                                if (release) {
                                                                    if (browserPage.disposed) {
                                                                        this.cacheStore.removeEntry(browserPage, true);
                                                                    }
                                                                    else {
                                                                        this.cacheStore.removeEntry(browserPage, false);
                                                                    }
                                                                }
                                                            }
                                                            if (httpRequest != null) {
                                                                this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                                                            }
                                                        }
                                                        catch (Exception ex) {}
                                                        throw t;
                                                    }
                                                    // This is reached only when the inner catch-all
                                                    // swallowed an error other than Exception or
                                                    // OutOfMemoryError, because the try body always
                                                    // leaves by a break. The page is removed
                                                    // unconditionally here.
                                                    try {
                                                        if (browserPage != null) {
                                                            if (browserPage.isDone()) {
                                                                this.reportCancel(browserPage);
                                                            }
                                                            if (browserPage.disposed) {
                                                                this.cacheStore.removeEntry(browserPage, true);
                                                            }
                                                            else {
                                                                this.cacheStore.removeEntry(browserPage, false);
                                                            }
                                                        }
                                                        if (httpRequest != null) {
                                                            this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                                                        }
                                                        break completed;
                                                    }
                                                    catch (Exception ex) {
                                                        break completed;
                                                    }
                                                }
                                                // Each cleanup runs inside its own try, so an
                                                // exception from reportCancel, removeEntry or emit
                                                // is dropped rather than escaping handleResponse.
                                                try {
                                                    if (browserPage != null) {
                                                        if (browserPage.isDone()) {
                                                            this.reportCancel(browserPage);
                                                        }
                                                        if (release) {
                                                            if (browserPage.disposed) {
                                                                this.cacheStore.removeEntry(browserPage, true);
                                                            }
                                                            else {
                                                                // removeEntry receives the page's disposed flag as
                                                                // its second argument on every cleanup path.
                                                                this.cacheStore.removeEntry(browserPage, false);
                                                            }
                                                        }
                                                    }
                                                    break completed;
                                                }
                                                catch (Exception ex) {
                                                    break completed;
                                                }
                                            }
                                            // The tipDone and downloadStartDone exits leave the
                                            // page cached and return without the closing pause.
                                            try {
                                                if (browserPage != null && browserPage.isDone()) {
                                                    this.reportCancel(browserPage);
                                                }
                                                return;
                                            }
                                            catch (Exception ex) {
                                                return;
                                            }
                                        }
                                        try {
                                            if (browserPage != null && browserPage.isDone()) {
                                                this.reportCancel(browserPage);
                                            }
                                            return;
                                        }
                                        catch (Exception ex) {
                                            return;
                                        }
                                    }
                                    // The downloadDone exit always removes the page and then sends
                                    // 5009.
                                    try {
                                        if (browserPage != null) {
                                            if (browserPage.isDone()) {
                                                this.reportCancel(browserPage);
                                            }
                                            if (browserPage.disposed) {
                                                this.cacheStore.removeEntry(browserPage, true);
                                            }
                                            else {
                                                this.cacheStore.removeEntry(browserPage, false);
                                            }
                                        }
                                        if (httpRequest != null) {
                                            this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                                        }
                                        return;
                                    }
                                    catch (Exception ex) {
                                        return;
                                    }
                                }
                                // The noResource and noPage exits report cancellation for a done
                                // page and send 5009, but they never remove the page.
                                try {
                                    if (browserPage != null && browserPage.isDone()) {
                                        this.reportCancel(browserPage);
                                    }
                                    if (httpRequest != null) {
                                        this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                                    }
                                    return;
                                }
                                catch (Exception ex) {
                                    return;
                                }
                            }
                            try {
                                if (browserPage != null && browserPage.isDone()) {
                                    this.reportCancel(browserPage);
                                }
                                if (httpRequest != null) {
                                    this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                                }
                                return;
                            }
                            catch (Exception ex) {
                                return;
                            }
                        }
                        // On the homepageDone and closedDone exits no page was looked up, so these
                        // only send 5009.
                        try {
                            if (httpRequest != null) {
                                this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                            }
                            return;
                        }
                        catch (Exception ex) {
                            return;
                        }
                    }
                    try {
                        if (httpRequest != null) {
                            this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                        }
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                // The outOfMemory exit removes the page even when release is false.
                try {
                    if (browserPage != null) {
                        if (browserPage.isDone()) {
                            this.reportCancel(browserPage);
                        }
                        if (browserPage.disposed) {
                            this.cacheStore.removeEntry(browserPage, true);
                        }
                        else {
                            this.cacheStore.removeEntry(browserPage, false);
                        }
                    }
                    if (httpRequest != null) {
                        this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                    }
                    break completed;
                }
                catch (Exception ex) {
                    break completed;
                }
            }
            // The failed exit removes the page only when release is set, sends 5009, then falls
            // through to the pause.
            try {
                if (browserPage != null) {
                    if (browserPage.isDone()) {
                        this.reportCancel(browserPage);
                    }
                    if (release) {
                        if (browserPage.disposed) {
                            this.cacheStore.removeEntry(browserPage, true);
                        }
                        else {
                            this.cacheStore.removeEntry(browserPage, false);
                        }
                    }
                }
                if (httpRequest != null) {
                    this.statusReporter.emit(5009, requestUrl, httpRequest.sessionKey, "", 5);
                }
            }
            catch (Exception ex) {}
        }
        // Only exits that break out of completed pause for 5 ms: normal completion, the
        // swallowed-error path, out of memory and failure. Every other path returns first, and an
        // interrupt during the pause is ignored.
        try {
            Thread.sleep(5L);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Event 107 carries "", the q-nkey value, the tip ("" when missing) and the content when
     * q-nkey is present; without q-nkey it carries only "".
     */
    private void reportTip(final HttpRequest httpRequest) {
        final Vector vector = new Vector();
        final String header = httpRequest.getHeader("q-nkey");
        String tip = httpRequest.getHeader("q-tip");
        if (tip == null) {
            tip = "";
        }
        if (header != null) {
            vector.addElement("");
            vector.addElement(header);
            vector.addElement(tip);
            vector.addElement(httpRequest.content);
        }
        else {
            vector.addElement("");
        }
        this.statusReporter.emit(107, httpRequest.groupName, httpRequest.sessionKey, vector, 5);
    }

    /**
     * A disposed page gets nothing. Progress event 712 is in kilobytes, so 2048 bytes read of
     * 10240 gives "2" and "10". The final chunk also finishes the page and sends 713 with the same
     * values. Every chunk's data then goes out as event 105 in a RequestInfo that carries the
     * final flag and the request id.
     */
    private void notifyDownloadStart(final BrowserPage browserPage, final HttpRequest httpRequest, final boolean finish) {
        if (browserPage.disposed) {
            return;
        }
        final Vector vector = new Vector<String>(2);
        vector.addElement(String.valueOf(httpRequest.bytesRead / 1024L));
        vector.addElement(String.valueOf(httpRequest.contentLength / 1024L));
        this.statusReporter.emitSilent(712, browserPage.groupName, browserPage.sessionKey, vector, 5);
        if (finish) {
            browserPage.finish(true);
            this.statusReporter.emitSilent(713, browserPage.groupName, browserPage.sessionKey, vector, 5);
        }
        final RequestInfo requestInfo = new RequestInfo();
        requestInfo.bytes = httpRequest.getData();
        requestInfo.secure = finish;
        requestInfo.referrer = httpRequest.requestId;
        final Vector vector2 = new Vector<Object>(3);
        vector2.addElement(requestInfo);
        this.statusReporter.emit(105, browserPage.groupName, browserPage.sessionKey, vector2, 5);
    }

    /**
     * Translates a transport event for a tracked request into a page event code and sends it
     * silently.
     */
    public final void dispatchEvent(int eventCode, final HttpRequest httpRequest, Vector vector) {
        if (httpRequest == null) {
            return;
        }
        // Only events for a request that is still tracked and has a cached page pass; findResource
        // leaves the request tracked, so further events can follow.
        if (this.cacheStore.findResource(httpRequest.requestId) == null) {
            return;
        }
        final BrowserPage browserPage = this.cacheStore.findEntryByUrl(httpRequest.sessionKey);
        if (browserPage == null) {
            return;
        }
        final int type = httpRequest.type;
        // 5000 becomes 511 and 5002 becomes 512 only for type 55 and are otherwise dropped. 5001
        // becomes 701 for any type and 5003 is always dropped. 5005 becomes 108 with the content
        // as default payload, and 5006 becomes 109 with an empty payload.
        switch (eventCode) {
            case 5000: {
                if (type == 55) {
                    eventCode = 511;
                    break;
                }
                return;
            }
            case 5001: {
                eventCode = 701;
                break;
            }
            case 5002: {
                if (type == 55) {
                    eventCode = 512;
                    break;
                }
                return;
            }
            case 5003: {
                return;
            }
            case 5005: {
                eventCode = 108;
                if (vector == null) {
                    final String content = httpRequest.content;
                    vector = new Vector();
                    vector.addElement(content);
                }
                break;
            }
            case 5006: {
                eventCode = 109;
                vector = new Vector();
                break;
            }
            // Any other code is sent unchanged with the caller's payload.
            default:
                break;
        }
        // The disposed check comes after the mapping, so a disposed page receives no event
        // whatever the code.
        if (browserPage.disposed) {
            return;
        }
        this.statusReporter.emitSilent(eventCode, httpRequest.groupName, httpRequest.sessionKey, vector, 5);
    }

    /**
     * Handles a transport error for a tracked request by showing, reporting and possibly dropping
     * its page.
     */
    public final void dispatchErrorEvent(final int code, final HttpRequest httpRequest, final String message) {
        if (httpRequest == null) {
            return;
        }
        // An error ends the request, so the request is detached; an error for a request that is no
        // longer tracked is ignored.
        if (this.cacheStore.detachResource(httpRequest.requestId) == null) {
            return;
        }
        final BrowserPage browserPage = this.cacheStore.findEntryByUrl(httpRequest.sessionKey);
        if (browserPage == null) {
            return;
        }
        int errorCode = code;
        // Codes 6000 to 6005 all become 5001; for example 6003 is sent as 5001, while 7000 passes
        // unchanged.
        switch (code) {
            case 6000:
            case 6001:
            case 6002:
            case 6003:
            case 6004:
            case 6005: {
                errorCode = 5001;
                break;
            }
            default:
                break;
        }
        final int type = httpRequest.type;
        switch (type) {
            // Only page markup requests show an error page. A server response code of 404 is shown
            // as 404; with a response code of -1, the mapped error code is shown instead.
            case 55: {
                int shownCode;
                if (httpRequest.responseCode >= 0) {
                    shownCode = httpRequest.responseCode;
                }
                else {
                    shownCode = errorCode;
                }
                this.showErrorMessage(browserPage, shownCode);
                break;
            }
            default:
                break;
        }
        this.statusReporter.emit(errorCode, httpRequest.groupName, httpRequest.sessionKey, message, 5);
        // A page whose done field is set is reported as canceled; the page is removed for types 55
        // and 57 always, and for other types only when done.
        if (browserPage.done) {
            this.reportCancel(browserPage);
        }
        if (type != 55 && type != 57) {
            if (!browserPage.done) {
                return;
            }
        }
        this.cacheStore.removeEntry(browserPage, true);
    }

    /**
     * Saves the parsed page data for an unlocked page as a CacheEntry, keyed by group, content and
     * possibly the body.
     */
    protected final void storeResponse(final BrowserPage browserPage, final HttpRequest httpRequest) {
        if (browserPage.locked) {
            return;
        }
        // For a loaded page, the Referer header is saved as a setting under the page's group.
        if (browserPage.loaded) {
            final String referer = httpRequest.getHeader("Referer");
            this.sharedStore.storage.saveSetting(browserPage.groupName, referer);
        }
        byte[] buf = null;
        // The body becomes part of the key only when content equals contentType ignoring case;
        // otherwise the key uses the group and content alone.
        if (httpRequest.content.equalsIgnoreCase(httpRequest.contentType)) {
            buf = httpRequest.body;
        }
        final String buildKey = BrowserPage.buildKey(browserPage.groupName, httpRequest.content, buf);
        byte[] bytes = null;
        // The bytes stored are the host's parsed data, not the raw response; they stay null when
        // the page has no host.
        if (browserPage.host != null) {
            bytes = browserPage.host.data;
        }
        CacheEntry cacheEntry;
        // A missing entry is created with kind 1 and added to the cache; an existing entry is
        // updated in place with the new etag and bytes.
        if ((cacheEntry = this.entryCache.getEntry(buildKey)) == null) {
            cacheEntry = new CacheEntry((byte)1, browserPage.groupName, buildKey, httpRequest.content, bytes);
            cacheEntry.etag = httpRequest.cacheTag;
            this.entryCache.putEntry(cacheEntry);
            return;
        }
        cacheEntry.etag = httpRequest.cacheTag;
        cacheEntry.bytes = bytes;
    }

    /**
     * The parser lives in a field shared by all calls, so parsing is serialized on lock. Without
     * restart, the existing parser is reused and resumes from its saved position only if it was
     * created for the same page; otherwise a new parser is created for this page.
     */
    private void parseContent(final BrowserPage browserPage, final byte[] array, final boolean restart, final boolean complete) {
        synchronized (this.lock) {
            // A fresh parser is bound to the page's host, and an empty Header is created first if
            // needed; parserPage records the owner for the identity check on the next call.
            if (this.htmlParser == null || restart || this.parserPage != browserPage) {
                if (browserPage.host == null) {
                    browserPage.host = new Header();
                }
                this.htmlParser = new ByteTagParser(browserPage, browserPage.host, CacheManager.getInstance().autoLoad);
                this.parserPage = browserPage;
            }
            // The chunk is loaded into the host, and the parser runs over the host's data from its
            // saved position.
            browserPage.host.load(array);
            this.htmlParser.parseRecords(browserPage.host.data);
            // On the final chunk the parser's selectedValue becomes the page label, resolved
            // against the frame name; handleResponse later sends it as a referenced request.
            if (complete) {
                browserPage.needsRefresh = true;
                if (this.htmlParser.selectedValue != null) {
                    browserPage.label = Dispatcher.resolveUrl(this.htmlParser.selectedValue, browserPage.frameName);
                }
            }
            // Resetting headerParsed and resumePosition makes a later parse that reuses this
            // parser start from the beginning.
            if (complete) {
                browserPage.needsRefresh = true;
                this.htmlParser.headerParsed = false;
                this.htmlParser.resumePosition = 0;
            }
        }
    }

    /** A header of the reply becomes one of the page's meta headers, which applyMetaHeaders reads. */
    private static void addMetaHeader(final Header host, final HttpRequest httpRequest, final String name) {
        // A header that is absent from the reply adds nothing.
        final String value = httpRequest.getHeader(name);
        if (value != null) {
            final HttpHeader header = new HttpHeader();
            header.name = name;
            header.value = value;
            host.headers.addElement(header);
        }
    }

    /**
     * Event 1004 carries content, file name, file size and referer in that order, and any of them
     * may be null.
     */
    private void reportPageInfo(final String url, final String sessionKey, final String content, final String fileName, final String fileSize, final String referer) {
        final Vector vector = new Vector<String>(2);
        vector.addElement(content);
        vector.addElement(fileName);
        vector.addElement(fileSize);
        vector.addElement(referer);
        this.statusReporter.emit(1004, url, sessionKey, vector, 5);
    }

    /**
     * Collects timer and navigation actions from the parsed elements into the page's items, then
     * sends a page snapshot as event 104.
     */
    protected final void processPageCards(final BrowserPage browserPage) {
        if (browserPage.disposed) {
            return;
        }
        // Elements are scanned only after the final chunk has set needsRefresh; calls for earlier
        // chunks only send the snapshot.
        if (browserPage.needsRefresh && browserPage.host != null && browserPage.host.items != null) {
            for (int i = 0; i < browserPage.host.items.size(); ++i) {
                final Element element = (Element)browserPage.host.items.get(i);
                final int tag = element.getInt((short)12);
                switch (element.type) {
                    case 8: {
                        // For tag 100, attribute 157 names the event: "ontimer" gives action kind
                        // 1, "onenterforward" gives kind 2, and any other value leaves the switch
                        // and skips the element.
                        if (tag == 100) {
                            final String event;
                            if ((event = element.getString((short)157)) != null) {
                                final String trimmed;
                                byte kind;
                                if ((trimmed = event.trim()).equalsIgnoreCase("ontimer")) {
                                    kind = 1;
                                }
                                else {
                                    if (!trimmed.equalsIgnoreCase("onenterforward")) {
                                        break;
                                    }
                                    kind = 2;
                                }
                                final int cardId;
                                // Integer.MIN_VALUE is treated as no card id. Only the first card
                                // with a matching id is used, and a card without a url yields no
                                // action.
                                if ((cardId = element.getInt((short)201)) != Integer.MIN_VALUE && browserPage.host.cards != null) {
                                    for (int j = 0; j < browserPage.host.cards.size(); ++j) {
                                        final WmlCard wmlCard = (WmlCard)browserPage.host.cards.get(j);
                                        if (cardId == wmlCard.id) {
                                            if (wmlCard.url != null) {
                                                final String url = wmlCard.url;
                                                final PageAction pageAction = new PageAction(kind, url);
                                                pageAction.state = wmlCard.kind;
                                                // For card kind 0, a form query built from the card
                                                // with an empty Hashtable is UTF-8 encoded and
                                                // attached as the action's data.
                                                if (wmlCard.kind == 0) {
                                                    pageAction.data = MediaUtil.encodeUtf8(FormNavigator.buildQuery(wmlCard, new Hashtable(0), true));
                                                }
                                                browserPage.items.addElement(pageAction);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // For tag 95, attribute 156 sets the page URL only when none is set yet.
                        // Attributes 184, 198 and 197 add actions of kinds 1, 2 and 3
                        // respectively.
                        if (tag == 95) {
                            final String url = element.getString((short)156);
                            if (browserPage.currentUrl == null || browserPage.currentUrl.length() == 0) {
                                browserPage.navigate(url);
                            }
                            final String timerUrl;
                            if ((timerUrl = element.getString((short)184)) != null) {
                                final PageAction pageAction = new PageAction((byte)1, timerUrl);
                                browserPage.items.addElement(pageAction);
                            }
                            final String forwardUrl;
                            if ((forwardUrl = element.getString((short)198)) != null) {
                                final PageAction pageAction = new PageAction((byte)2, forwardUrl);
                                browserPage.items.addElement(pageAction);
                            }
                            final String backwardUrl;
                            if ((backwardUrl = element.getString((short)197)) != null) {
                                final PageAction pageAction = new PageAction((byte)3, backwardUrl);
                                browserPage.items.addElement(pageAction);
                            }
                            break;
                        }
                        // For tag 103, depth is read from attribute 160; a missing or non-numeric
                        // value throws out of this method.
                        if (tag == 103) {
                            browserPage.depth = Integer.parseInt(element.getString((short)160).trim());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // The snapshot goes out on every call for a page that is not disposed.
        final Vector vector = new Vector<Object>(2);
        vector.addElement(browserPage.snapshot());
        this.statusReporter.emit(104, browserPage.groupName, browserPage.sessionKey, vector, 5);
    }

    /**
     * Sent silently as event 801; the caller passes the request url as the contentType argument.
     */
    protected final void reportNotice(final String url, final String key, final String contentType, final String referer) {
        final Vector vector = new Vector<String>(2);
        vector.addElement(contentType);
        vector.addElement(referer);
        this.statusReporter.emitSilent(801, url, key, vector, 5);
    }

    /**
     * Event 518 carries the frame name of a page that is done.
     */
    protected final void reportCancel(final BrowserPage browserPage) {
        final Vector vector = new Vector<String>(1);
        vector.addElement(browserPage.frameName);
        this.statusReporter.emitSilent(518, browserPage.groupName, browserPage.sessionKey, vector, 5);
    }

    /**
     * Runs the page's queued actions and returns whether anything was fetched or an enabled timer
     * was scheduled; false makes handleResponse send event 1005.
     */
    private boolean processPendingResources(final BrowserPage browserPage) {
        if (browserPage == null) {
            return false;
        }
        final Vector vector = new Vector(1);
        boolean scheduled = false;
        if (browserPage.items != null && browserPage.items.size() > 0) {
            // Relative action URLs are resolved against the frame name, or against a fixed default
            // base when there is none.
            final String frameName = browserPage != null && browserPage.frameName != null ? browserPage.frameName : "http://portal.example/";
            for (int i = 0; i < browserPage.items.size(); ++i) {
                final PageAction pageAction = (PageAction)browserPage.items.elementAt(i);
                switch (pageAction.kind) {
                    // A timer becomes a MenuItem with depth * 100 in the position where
                    // applyMetaHeaders puts its refresh delay; depth 3 gives 300. The item is
                    // enabled only for depth below 10, and URLs starting with "#" are skipped.
                    case 1: {
                        final int depth = browserPage.depth;
                        final MenuItem menuItem = new MenuItem(pageAction.hashCode(), (byte)1, depth * 100, 1, PageLoader2.getInstance());
                        menuItem.title = browserPage.groupName;
                        menuItem.caption = browserPage.sessionKey;
                        if (!pageAction.url.startsWith("#")) {
                            menuItem.description = Dispatcher.resolveUrl(pageAction.url, frameName);
                            menuItem.hint = browserPage.homeUrl;
                            menuItem.state = pageAction.state;
                            menuItem.payload = pageAction.data;
                            if (depth < 10) {
                                menuItem.enabled = true;
                            }
                            vector.addElement(menuItem);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        // Kind 2 runs when the page was not navigated back and kind 3 when it was;
                        // the target is fetched immediately with the frame as Referer and counts
                        // as scheduled.
                        if (pageAction.url != null && (pageAction.kind == 2 ? !browserPage.navigatedBack : browserPage.navigatedBack)) {
                            final HttpRequest httpRequest = new HttpRequest(55, Dispatcher.resolveUrl(pageAction.url, frameName), null);
                            httpRequest.setHeader("Referer", frameName);
                            this.notifier.fetchPageInternal(browserPage.groupName, httpRequest, true, true);
                            scheduled = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The items are cleared after the scan, so each action runs only once.
            browserPage.items.removeAllElements();
            // Every collected item is scheduled, but only an enabled one makes the result true; at
            // depth 12 the item is scheduled and the result can still be false.
            if (vector.size() > 0) {
                for (int j = 0; j < vector.size(); ++j) {
                    final MenuItem menuItem2 = (MenuItem)vector.elementAt(j);
                    if (menuItem2.enabled) {
                        scheduled = true;
                    }
                    this.taskScheduler.schedule(menuItem2);
                }
            }
        }
        // Meta headers are applied even when there were no actions, and their refresh items do not
        // affect the return value.
        this.applyMetaHeaders(browserPage);
        return scheduled;
    }

    /**
     * Consumes the page's recorded Content-Type and Refresh headers; handled headers are removed
     * from the list.
     */
    private void applyMetaHeaders(final BrowserPage browserPage) {
        if (browserPage.host != null && browserPage.host.headers != null) {
            for (int i = 0; i < browserPage.host.headers.size(); ++i) {
                final HttpHeader httpHeader = (HttpHeader)browserPage.host.headers.elementAt(i);
                if ("Content-Type".equalsIgnoreCase(httpHeader.name)) {
                    final String value = httpHeader.value;
                    final String param = "charset";
                    String charset;
                    // For "text/vnd.wap.wml; charset=UTF-8" the prefix is "charset=", found at
                    // index 19, so the value runs from 27 to the next ';' (59) or the end, giving
                    // "UTF-8". '=' is 61.
                    if (value != null && param != null) {
                        String found = null;
                        final String lowerValue = value.toLowerCase();
                        final String lowerParam = param.toLowerCase();
                        final String prefix = lowerParam.indexOf(61) > 0 ? lowerParam
                                : new StringBuffer().append(lowerParam).append('=').toString();
                        final int index;
                        // index must be above 0, so a value that starts with "charset=" yields no
                        // charset; the slice comes from the original value, so its case is kept.
                        if ((index = lowerValue.indexOf(prefix)) > 0) {
                            final int start = index + prefix.length();
                            int end;
                            if ((end = value.indexOf(59, start)) < 0) {
                                end = value.length();
                            }
                            if ((found = value.substring(start, end).trim()) != null && found.length() <= 0) {
                                found = null;
                            }
                        }
                        charset = found;
                    }
                    else {
                        charset = null;
                    }
                    // The charset becomes the page title only when no title is set, so the first
                    // Content-Type that carries a charset wins.
                    if (charset != null) {
                        if (browserPage.title == null) {
                            browserPage.title = charset.trim();
                        }
                    }
                }
                else {
                    // Headers with other names are skipped and stay in the list.
                    if (!"Refresh".equalsIgnoreCase(httpHeader.name)) {
                        continue;
                    }
                    if (httpHeader.value != null) {
                        // "5;url=next.wml" gives a delay of 5000 and the target "next.wml",
                        // resolved against homeUrl or a default base. A first part that does not
                        // parse leaves the header in place and schedules nothing.
                        final String[] parts = MediaUtil.splitString(httpHeader.value, ";");
                        int delay = 0;
                        String target = null;
                        if (parts.length > 0) {
                            try {
                                delay = Integer.parseInt(parts[0]) * 1000;
                            }
                            catch (NumberFormatException ex) {
                                continue;
                            }
                        }
                        if (parts.length >= 2) {
                            if (null != parts[1] && MediaUtil.regionMatchesIgnoreCase(target = parts[1].trim(), "url=")) {
                                target = target.substring(4);
                            }
                            // A missing or empty url part makes the refresh target the page's own
                            // frame.
                            if (target == null || target.length() == 0) {
                                target = browserPage.frameName;
                            }
                        }
                        else {
                            target = browserPage.frameName;
                        }
                        final MenuItem menuItem = new MenuItem(httpHeader.hashCode(), (byte)1, delay, 1, PageLoader2.getInstance());
                        menuItem.title = browserPage.groupName;
                        menuItem.caption = browserPage.sessionKey;
                        menuItem.description = Dispatcher.resolveUrl(target, (browserPage != null && browserPage.homeUrl != null) ? browserPage.homeUrl : "http://portal.example/");
                        menuItem.hint = browserPage.homeUrl;
                        menuItem.enabled = true;
                        CacheManager.getInstance().scheduler.schedule(menuItem);
                    }
                }
                // The handled header is removed, and i is stepped back so the header that moves
                // into its slot is not skipped; a Refresh header with a null value is removed
                // without scheduling anything.
                browserPage.host.headers.removeElementAt(i--);
            }
        }
    }

    /**
     * Finishes the page and sends an error text for it: event 5014 for code 6001, event 5013
     * otherwise.
     */
    private void showErrorMessage(final BrowserPage browserPage, final int errorCode) {
        if (browserPage == null) {
            return;
        }
        browserPage.finish(true);
        final StringBuffer sb = new StringBuffer();
        sb.append("错误提示\n");
        int code;
        if (errorCode == 6001) {
            sb.append("您的网络连接错误，请尝试检查网络。\n");
            code = 5014;
        }
        else {
            // Code 6005 gets the cache-shortage hint unless cacheLevel is -1, offline mode is off
            // and exactly one scene exists, with no scene list counted as zero; in that case it
            // gets the generic text.
            if (errorCode == 6005 && (Config2.cacheLevel != -1 || Config2.offlineMode
                    || (AppManager.getInstance().scenes != null ? AppManager.getInstance().scenes.size() : 0) != 1)) {
                sb.append("缓存不足，请尝试关闭其他浏览窗口，或在\"浏览设置\"中关闭屏幕缓存和减少缓存页数。\n");
                code = 5013;
            }
            else {
                // The generic text lists the code followed by several possible causes.
                sb.append("错误代码：").append(errorCode).append("\n");
                sb.append("可能原因：").append("\n");
                sb.append("*网络繁忙，请稍后再试 ").append("\n");
                sb.append("*网址输入不正确").append("\n");
                sb.append("*网页域名无法解析").append("\n");
                sb.append("*找不到请求的网页或文件").append("\n");
                code = 5013;
            }
        }
        this.statusReporter.emit(code, browserPage.groupName, browserPage.sessionKey, sb.toString(), 5);
    }

    /**
     * Returns the deadline last set by the constructor or renewExpiry.
     */
    protected final long getExpireTime() {
        return this.expireTime;
    }

    /**
     * Splits a homepage reply into grouped nodes and message counts, merges pending homepage
     * groups from Config2, saves a snapshot and sends the result.
     */
    private void handleHomepageData(final HttpRequest httpRequest) {
        final ResponseData response = httpRequest.responseData;
        byte[] bytes = (byte[])response.parts.elementAt(0);
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        final Hashtable hashtable = new Hashtable();
        this.splitMessages(bytes, hashtable, vector);
        // A reply whose first code is 108 only sends the parsed table as event 902 when it is
        // non-empty; it saves nothing and leaves the Config2 pending fields as they are.
        if (httpRequest.codes[0] == 108) {
            if (hashtable.size() > 0) {
                vector2.addElement(hashtable);
                this.statusReporter.emitSilent(902, httpRequest.groupName, httpRequest.sessionKey, vector2, 5);
            }
            return;
        }
        // With nothing pending, the reply is saved as received.
        if (Config2.pendingHomepage == null && Config2.homepageEntries == null) {
            RecordStoreDb.saveSnapshot(bytes, response.table);
        }
        else {
            int remaining;
            // total is the larger group count; for example, 3 pending groups and 2 parsed groups
            // give total = remaining = 3.
            final int total = remaining = Config2.pendingHomepage.size() >= hashtable.size() ? Config2.pendingHomepage.size() : hashtable.size();
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                final Vector nodes = (Vector)hashtable.get(key);
                for (int i = 0; i < nodes.size(); ++i) {
                    final TlvNode node = (TlvNode)nodes.elementAt(i);
                    // A parsed group whose node has attribute 160 equal to "0" and that also
                    // exists in the pending data is replaced by the pending nodes, and each such
                    // replacement lowers remaining by one.
                    if ("0".equals(node.getString((short)160)) && Config2.pendingHomepage.containsKey(key)) {
                        hashtable.put(key, (Vector)Config2.pendingHomepage.get(key));
                        --remaining;
                        break;
                    }
                }
            }
            // When every group was replaced (2 pending, 2 parsed, 2 replaced) the pending entries
            // become the table and no snapshot is saved. With some replaced (total 3, remaining 2)
            // the table is re-serialized, the pending data and its store are cleared, and the new
            // bytes are saved. With none replaced, the original bytes are saved.
            if (remaining == 0) {
                response.table = Config2.homepageEntries;
            }
            else if (total != remaining) {
                bytes = MediaUtil.serializeTable(hashtable, response.table, Config2.homepageEntries);
                Config2.pendingHomepage.clear();
                Config2.homepageEntries.clear();
                RecordStoreDb.getDb10Store().reset();
            }
            if (remaining != 0) {
                RecordStoreDb.saveSnapshot(bytes, response.table);
            }
        }
        // Message counts collected by splitMessages go out as event 1006.
        if (vector.size() > 0) {
            this.statusReporter.emitSilent(1006, httpRequest.groupName, httpRequest.sessionKey, vector, 5);
        }
        // Each table entry is stored under a fixed homepage key with checksum 1, and then the
        // groups and content go out as event 901.
        if (hashtable.size() > 0) {
            final Enumeration keys2 = response.table.keys();
            while (keys2.hasMoreElements()) {
                final String key = (String)keys2.nextElement();
                final byte[] array = (byte[])response.table.get(key);
                this.resourceStore.store("tencent://homepage/", key, (short)1, array);
            }
            vector2.addElement(hashtable);
            vector2.addElement(httpRequest.content);
            this.statusReporter.emitSilent(901, httpRequest.groupName, httpRequest.sessionKey, vector2, 5);
        }
        // Both pending fields are cleared on every path except the early return for code 108.
        Config2.pendingHomepage = null;
        Config2.homepageEntries = null;
    }

    /**
     * Parses homepage bytes with a throwaway page, attaches the elements that follow each TlvNode
     * as its children, groups nodes by attribute 219 into the hashtable, and adds message counts
     * to vector.
     */
    public final void splitMessages(final byte[] data, final Hashtable hashtable, final Vector vector) {
        boolean hasCounts = false;
        final ByteArrayBuilder pending = new ByteArrayBuilder();
        final BrowserPage browserPage = new BrowserPage();
        // This replaces the shared htmlParser with one bound to a throwaway page. A later
        // parseContent call for another page creates its own parser.
        this.parseContent(browserPage, data, true, true);
        // The items are walked from last to first, so the non-node elements pending at a node are
        // the ones that follow it, in reverse order.
        final ByteArrayBuilder elements = browserPage.host.items;
        final short[] counts = { 1, 0 };
        for (int i = elements.size() - 1; i >= 0; --i) {
            final Object value = elements.get(i);
            if (value instanceof TlvNode) {
                final int size = pending.size();
                final Element node = (TlvNode)value;
                if (size > 0) {
                    node.children = new Element[size];
                    // A node with category "108" gets its children reversed back into document
                    // order and is stored under "108" as the node itself, not a Vector; the walk
                    // stops there, and no counts are added.
                    if ("108".equals(node.getString((short)218))) {
                        int n = 0;
                        for (int j = size - 1; n < size; --j, ++n) {
                            node.children[n] = (Element)pending.get(j);
                        }
                        hashtable.put("108", node);
                        return;
                    }
                    // Other nodes keep the collected order, and the pending list is cleared so the
                    // next node starts empty.
                    for (int k = 0; k < size; ++k) {
                        node.children[k] = (Element)pending.get(k);
                    }
                    pending.clear();
                }
                final String content = node.getString((short)160);
                final String category = node.getString((short)218);
                final String group = node.getString((short)219);
                // A node with content that is not "0", or with no group, counts as a message count
                // when it has a category and no group. Otherwise it is appended to its group's
                // Vector, keeping the order of the backward walk.
                if (content != null && (!content.equals("0") || group == null)) {
                    if (category != null && group == null) {
                        // The category must parse as an int; a non-numeric value throws out of
                        // splitMessages.
                        Integer.parseInt(node.getString((short)218));
                        final short[] msgCounts;
                        if ((msgCounts = parseMessageCount(content)) != null) {
                            // The counts add up in a short: "OffLineMsgNum=3" and
                            // "mailUnreadNum=2" give {1, 5}, and sums above 32767 wrap.
                            counts[1] += msgCounts[1];
                        }
                        hasCounts = true;
                    }
                }
                else {
                    Vector nodes;
                    if (!hashtable.containsKey(group)) {
                        nodes = new Vector();
                    }
                    else {
                        nodes = (Vector)hashtable.get(group);
                    }
                    nodes.addElement(node);
                    hashtable.put(group, nodes);
                }
            }
            else {
                pending.add(value);
            }
        }
        // The counts are added whenever a count node was seen, even if none of its content parsed.
        if (hasCounts && vector != null) {
            vector.addElement(counts);
        }
    }

    /**
     * Parses "name=number" into {1, number} for four accepted names, compared ignoring case.
     * "newMentionedNum=4" gives {1, 4}, while "foo=4", "mailUnreadNum=x" and a string without "="
     * give null. The number is parsed before the name is checked.
     */
    private static short[] parseMessageCount(final String s) {
        final short[] array = new short[2];
        final String[] splitString;
        if ((splitString = MediaUtil.splitString(s, "=")).length < 2) {
            return null;
        }
        try {
            array[1] = Short.parseShort(splitString[1]);
        }
        catch (Exception ex) {
            return null;
        }
        if (!"OffLineMsgNum".equalsIgnoreCase(splitString[0]) && !"newMentionedNum".equalsIgnoreCase(splitString[0]) && !"OfflineHomeMsgNum".equalsIgnoreCase(splitString[0]) && !"mailUnreadNum".equalsIgnoreCase(splitString[0])) {
            return null;
        }
        array[0] = 1;
        return array;
    }
}
