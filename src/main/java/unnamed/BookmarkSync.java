/*
 * Builds encrypted sync requests for a mobile client, sends them through an HttpConnector, and
 * applies the decoded replies to app settings, stored data, bookmarks and on-screen alerts. Each
 * outgoing "getLite" request carries a bitmask type built from the bits 1, 2, 4, 8, 32 and 64,
 * which selects the request fields to fill. The same mask is kept in requestType and later decides
 * which reply sections onResponse applies, so every reply is read against the most recently sent
 * type. Bookmark sync runs separately: syncBookmarks sends the local list with pending edits, and
 * mergeBookmarks folds the server's changes back in, resending or retrying when needed. An image
 * URL in a reply starts a second download whose bytes come back through onResponse's first branch,
 * matched by URL against pendingResponse.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class BookmarkSync implements ActionHost {
    /**
     * Set by reply modes 1 and 2 and cleared by mode 0, by showError and by clearRedirectUrl;
     * callers read it through getRedirectUrl.
     */
    private String redirectUrl;
    /**
     * Reset to false on every successful type-2 reply and set to true only when the reply mode is
     * 2.
     */
    private boolean needRefresh;
    /**
     * Bitmask of the last request sent; onResponse, onFailure and showError all interpret replies
     * by this value, so a newer request changes how an older reply is read.
     */
    private int requestType;
    private HttpConnector connector;
    private AppCanvas canvas;
    private Host navigator;
    /**
     * Last state byte passed to sendRequest or fillRequest; it is handed to AppConfig.applyConfig
     * when a type-4 reply brings a new payload.
     */
    private byte state = AppConfig.defaultState;
    private DataStore store = DataStore.getInstance();
    private static BookmarkSync instance;
    /**
     * Static so it outlives a single reply: copyItems records the server's level here, and the
     * next type-64 request sends it back when AppConfig.fullSync is set.
     */
    private static int lastLevel = 0;
    /**
     * Counts consecutive bookmark replies with no children; mergeBookmarks resets it after a
     * successful merge or after giving up.
     */
    private int retryCount;
    /**
     * True when a first-time merge left local entries in pendingItems that still need to be
     * uploaded by buildBookmarkRequest.
     */
    private boolean hasPending = false;
    private Vector pendingItems;
    /**
     * Set once an image download is submitted and never cleared inside this class, so each
     * instance starts at most one image download.
     */
    private boolean imageRequested = false;
    /**
     * Holds the image fields of the reply that started the download; its imageUrl is how the later
     * image response is recognised.
     */
    private ServerResponse pendingResponse;

    /**
     * Only the first call creates the singleton; later calls ignore their arguments and return the
     * existing instance.
     */
    public static BookmarkSync init(AppCanvas aCanvas, HttpConnector aConnector, Host aNavigator) {
        if (instance == null) {
            instance = new BookmarkSync(aCanvas, aConnector, aNavigator);
        }
        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static BookmarkSync getInstance() {
        return instance;
    }

    private BookmarkSync(AppCanvas aCanvas, HttpConnector aConnector, Host aNavigator) {
        this.canvas = aCanvas;
        this.connector = aConnector;
        this.navigator = aNavigator;
        // Registers this object with the connector under id 2; the ActionHost methods below
        // (onResponse, onFailure, onSuccess) are where replies enter.
        aConnector.register((byte) 2, this);
    }

    /**
     * Writes the server's image host list to settings. imageNames must hold at least as many
     * entries as imageUrls, or elementAt throws and onResponse's catch ends processing.
     */
    private void downloadImages(ServerResponse serverResponse) {
        if (serverResponse.imageUrls != null && serverResponse.imageUrls.size() > 0) {
            int size = serverResponse.imageUrls.size();
            String[] strArr = new String[size];
            String[] strArr2 = new String[size];
            for (int i = 0; i < size; i++) {
                strArr[i] = (String) serverResponse.imageNames.elementAt(i);
                strArr2[i] = (String) serverResponse.imageUrls.elementAt(i);
                if (!strArr2[i].startsWith("http://") && !strArr2[i].startsWith("https://")) {
                    strArr2[i] = new StringBuffer().append("http://").append(strArr2[i]).toString();
                }
            }
            AppConfig.saveHosts("0", strArr, strArr2);
            AppConfig.save();
            // This version is read back in fillRequest as imageVersion, which tells the server
            // which image list the client already holds.
            this.store.put(524294, serverResponse.version);
        }
    }

    /**
     * Handles two kinds of reply. A downloaded image is recognised by its URL matching
     * pendingResponse; anything else is decoded as a length-prefixed packet holding either a
     * ServerResponse or a bookmark SyncItem.
     */
    public final void onResponse(HttpRequest http) {
        byte[] body;
        // The body is only read here when a pending image request exists and its URL matches,
        // which avoids treating a normal packet as image data.
        if (this.pendingResponse != null && this.pendingResponse.imageUrl != null && this.pendingResponse.imageUrl.equals(http.url)
                && (body = http.getBody()) != null && body.length > 0) {
            this.pendingResponse.imageData = body;
            ServerResponse serverResponse = this.pendingResponse;
            int length = body.length;
            int area = ((Displayable) this.canvas).getWidth() * ((Displayable) this.canvas).getHeight();
            int freeMemory = this.store.getFreeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            boolean z;
            // decided from free memory, screen area and image size
            if (freeMemory - 30720 > length && (totalMemory >= 819200L || CodecUtil.hasEnoughMemory())) {
                if (area <= 76800 && length <= 20480) {
                    z = true;
                } else if (area > 76800 && length <= 30720) {
                    z = true;
                } else {
                    z = false;
                }
            } else {
                z = false;
            }
            // The image branch returns here without touching requestType-driven processing or
            // calling canvas.update.
            AppConfig.applyResponse(serverResponse, z);
            return;
        }
        byte[] body3 = http.getBody();
        // At least 4 bytes are needed for the length prefix read at offset 0.
        if (body3 != null && body3.length >= 4) {
            try {
                int packetLength = CodecUtil.readLength(body3, 0);
                // A declared length that is negative or larger than the body ends processing
                // silently; otherwise only the first packetLength bytes are decoded.
                if (packetLength < 0 || packetLength > body3.length) {
                    return;
                }
                byte[] bArr = new byte[packetLength];
                System.arraycopy(body3, 0, bArr, 0, bArr.length);
                int intValue;
                ServerResponse serverResponse2;
                ObjectStream objectStream = new ObjectStream();
                objectStream.read(bArr);
                Integer num = (Integer) objectStream.readObject(new Integer(-1), "");
                // A status of 0 means a lite response follows under the tag "stLiteRsp"; any other
                // status or a missing one falls through to decoding a bookmark reply under the tag
                // "rsp".
                if (num == null || num.intValue() != 0) {
                    intValue = 0;
                    serverResponse2 = null;
                } else {
                    intValue = num.intValue();
                    serverResponse2 = (ServerResponse) objectStream.readObject(new ServerResponse(), "stLiteRsp");
                    // Status becomes 2 on a decoded response; cancelSync sets 1 before sending and
                    // onFailure sets 0.
                    AppConfig.status = (byte) 2;
                }
                if (serverResponse2 == null) {
                    SyncItem syncItem3 = new SyncItem();
                    syncItem3.type = 2;
                    SyncItem syncItem4 = (SyncItem) objectStream.readObject(syncItem3, "rsp");
                    if (syncItem4 == null) {
                        // Only replies whose request reports a null Q-UA header reach showError;
                        // syncBookmarks sets that header on its requests, while sendRequest does
                        // not.
                        if (http.getHeader("Q-UA") == null) {
                            showError();
                        }
                        return;
                    }
                    mergeBookmarks(syncItem4);
                    return;
                }
                // Bit 64 replaces the server item list; copyItems also records the level sent back
                // by the next full request.
                if ((this.requestType & 64) == 64) {
                    AppConfig.serverItems = copyItems(serverResponse2);
                }
                // Bit 1 applies session data: the session id, the decoded name, the clock offset,
                // two server URLs and up to three images, each image stored only when non-empty.
                if ((this.requestType & 1) == 1 && intValue == 0 && serverResponse2 != null) {
                    AppConfig.setSessionId(serverResponse2.sessionId);
                    String decodeString = CodecUtil.decodeString(serverResponse2.textBytes, 0, serverResponse2.textBytes.length);
                    if (!(decodeString == null || decodeString.length() == 0)) {
                        AppConfig.setName(decodeString);
                        this.store.put(65540, decodeString.toCharArray());
                    }
                    // serverTime is in seconds. For example, a local clock of 1000005000 ms and a
                    // serverTime of 1000000 give an offset of 5000 ms.
                    AppConfig.timeOffset = System.currentTimeMillis() - (serverResponse2.serverTime * 1000L);
                    this.store.put(524307, AppConfig.timeOffset);
                    // Setting "9" is the URL that sendRequest and syncBookmarks post to, so later
                    // requests go to the server this reply names.
                    AppConfig.setString("9", serverResponse2.serverUrl);
                    AppConfig.setString("10", serverResponse2.altUrl);
                    // Store key 524308 acts as a once-only flag: the alert shows when it reads 0,
                    // and it is then set to 1.
                    if (0 == this.store.getInt(524308)) {
                        this.navigator.showAlert(0, Strings.get(40), ResourceIds.ICON_SYNC);
                        this.store.put(524308, 1);
                    }
                    if (serverResponse2.image0 != null && serverResponse2.image0.length > 0) {
                        AppConfig.images[0] = serverResponse2.image0;
                        this.store.put(524303, serverResponse2.image0);
                    }
                    if (serverResponse2.image1 != null && serverResponse2.image1.length > 0) {
                        AppConfig.images[1] = serverResponse2.image1;
                        this.store.put(524304, serverResponse2.image1);
                    }
                    if (serverResponse2.image2 != null && serverResponse2.image2.length > 0) {
                        AppConfig.images[2] = serverResponse2.image2;
                        this.store.put(524305, serverResponse2.image2);
                    }
                }
                if ((this.requestType & 4) == 4) {
                    if (intValue == 0 && serverResponse2 != null) {
                        AppConfig.loaded = true;
                        // The payload is applied only when the reply carries a cookie that differs
                        // from the current one and a non-empty payload; otherwise the request
                        // queue is reset and any cached server items are shown.
                        if (serverResponse2.cookie == null || serverResponse2.cookie.equals(AppConfig.cookie) || serverResponse2.payload == null || serverResponse2.payload.length <= 0) {
                            RequestQueue.getInstance().reset((String) null, (Vector) null);
                            if (AppConfig.serverItems != null && AppConfig.serverItems.size() > 0) {
                                this.navigator.showItems(AppConfig.serverItems);
                            }
                        } else {
                            int i;
                            AppConfig.applyConfig(this.state, serverResponse2.payload, serverResponse2.cookie, serverResponse2.checksum, serverResponse2.hashKey);
                            AppConfig.dirty = false;
                            // The stored key hash comes from entry 9999 of the decoded "db5i"
                            // file, or 0 when the file is missing.
                            byte[] readKeyFile = DataStore.readKeyFile("db5i", 1);
                            if (readKeyFile != null) {
                                i = ByteUtil.toInt((byte[]) CodecUtil.decode(readKeyFile, true).get(new Integer(9999)), 0);
                            } else {
                                i = 0;
                            }
                            // Verification is skipped when the checksum is -1 or when a non-zero
                            // stored hash already equals it; every other case calls
                            // Host.verifyKey.
                            if (serverResponse2.checksum != -1 && !(i != 0 && i == serverResponse2.checksum)) {
                                Host.verifyKey(serverResponse2.hashKey);
                            }
                            this.navigator.showContent(serverResponse2.payload);
                        }
                        downloadImages(serverResponse2);
                        // put's boolean result gates the rest: extraInfo and the in-memory extras
                        // are updated only after the extras were stored.
                        if (serverResponse2.extras != null && serverResponse2.extras.size() > 0 && this.store.put(524296, serverResponse2.extras)) {
                            this.store.put(524295, serverResponse2.extraInfo);
                            AppConfig.setExtras(serverResponse2.extras);
                        }
                        // Group data is applied only when groupId is not -1 and groupData is
                        // present; its cache version and last-sync values are what fillRequest
                        // sends next time.
                        if (!(serverResponse2.groupId == -1 || serverResponse2.groupData == null)) {
                            this.store.put(524346, serverResponse2.cacheVersion);
                            this.store.put(524297, serverResponse2.lastSync);
                            this.store.put(524319, serverResponse2.quota);
                            AppConfig.setGroup(serverResponse2.groupId, serverResponse2.groupData);
                        }
                    }
                    // A pending sync clears PageCache.pendingItems and queues a check request
                    // under the key "-1".
                    if (AppConfig.syncPending) {
                        PageCache.pendingItems = null;
                        HttpRequest checkRequest = new HttpRequest(ResourceIds.REQUEST_SYNC_CHECK);
                        RequestQueue.getInstance().send("-1", checkRequest);
                    }
                }
                if ((this.requestType & 2) == 2) {
                    if (intValue == 0 && serverResponse2 != null) {
                        // i2 is 1 only for a lone refresh (requestType exactly 2, as sent by
                        // refresh), which is the only case that shows alerts for mode 0 and for
                        // unknown modes.
                        int i2 = this.requestType == 2 ? 1 : 0;
                        ServerResponse serverResponse4 = serverResponse2;
                        this.needRefresh = false;
                        // Mode 3 turns into mode 1 for a lone refresh and into mode 0 otherwise,
                        // then falls into the checks below.
                        if (3 == serverResponse4.mode) {
                            if (i2 != 0) {
                                serverResponse4.mode = (byte) 1;
                            } else {
                                serverResponse4.mode = (byte) 0;
                            }
                        }
                        if (serverResponse4.mode == 0) {
                            this.redirectUrl = null;
                            if (i2 != 0) {
                                this.navigator.showAlert(Strings.get(156), 1, Host.ALERT_ERROR);
                            }
                        } else if (serverResponse4.mode == 1) {
                            this.redirectUrl = serverResponse4.redirectUrl;
                            this.navigator.showAlert(serverResponse4.message, 1, Host.ALERT_INFO);
                        } else if (serverResponse4.mode == 2) {
                            this.needRefresh = true;
                            this.redirectUrl = serverResponse4.redirectUrl;
                            this.navigator.showAlert(serverResponse4.message, 1, Host.ALERT_WARNING);
                        } else if (i2 != 0) {
                            showError();
                        }
                        ((Canvas) this.canvas).repaint();
                    } else {
                        showError();
                    }
                }
                // Bit 8 starts an image download only when the reply has a URL and none was
                // started before; the copied fields are applied once the image bytes return.
                if ((this.requestType & 8) == 8 && serverResponse2.imageUrl != null && serverResponse2.imageUrl.length() > 0 && !this.imageRequested) {
                    this.pendingResponse = new ServerResponse();
                    this.pendingResponse.imageSeq = serverResponse2.imageSeq;
                    this.pendingResponse.imageFlag = serverResponse2.imageFlag;
                    this.pendingResponse.imageKind = serverResponse2.imageKind;
                    this.pendingResponse.imageSize = serverResponse2.imageSize;
                    this.pendingResponse.imageHash = serverResponse2.imageHash;
                    this.pendingResponse.imageLimit = serverResponse2.imageLimit;
                    this.pendingResponse.imageUrl = serverResponse2.imageUrl;
                    HttpRequest httpRequest = new HttpRequest(100, serverResponse2.imageUrl, null);
                    httpRequest.retries = 5;
                    httpRequest.setHeader("Content-Type", "image");
                    httpRequest.requestId = String.valueOf(CodecUtil.nextId());
                    if (this.connector != null) {
                        this.connector.submit(httpRequest);
                        this.imageRequested = true;
                    }
                }
                // Reached only when no exception occurred; any exception above ends processing
                // silently, leaving the earlier updates in place.
                this.canvas.update();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Merges the server's bookmark changes into the locally stored list (store section 6). A reply
     * with no children leads to a resend, with at most two retries when an alert screen is
     * showing.
     */
    private synchronized void mergeBookmarks(SyncItem syncItem) {
        if (syncItem.children != null && syncItem.children.size() != 0) {
            for (int i3 = 0; i3 < syncItem.children.size(); i3++) {
                SyncItem syncItem2 = (SyncItem) syncItem.children.elementAt(i3);
                syncItem2.type = 3;
                // Only group 1 is merged; other children just get their type set to 3.
                if (syncItem2.group == 1) {
                    int i2;
                    Vector load = DataStore.getBookmarkStore().load((byte) 6);
                    Vector vector = new Vector();
                    for (i2 = 0; i2 < load.size(); i2++) {
                        vector.addElement((SyncItem) load.elementAt(i2));
                    }
                    for (i2 = 0; i2 < syncItem2.groupItems.size(); i2++) {
                        SyncItem syncItem3 = (SyncItem) syncItem2.groupItems.elementAt(i2);
                        syncItem3.type = 5;
                        // With a non-zero local revision, ops 0 and 1 replace a match and op 2
                        // deletes it. A match is the same id, or the same title, path and
                        // parentId. Op 0 with no match is appended once the scan reaches the last
                        // entry. With revision 0 the local list is unsynced, so only op 0
                        // additions are applied.
                        if (AppConfig.bookmarkRevision != 0) {
                            if (syncItem3.op == 0 || syncItem3.op == 1 || syncItem3.op == 2) {
                                for (int i4 = 0; i4 < vector.size(); i4++) {
                                    SyncItem syncItem4 = (SyncItem) vector.elementAt(i4);
                                    boolean z = syncItem4.id == syncItem3.item.id || (syncItem4.title.equals(syncItem3.item.title) && syncItem4.path.equals(syncItem3.item.path) && syncItem4.parentId == syncItem3.item.parentId);
                                    if (z && (syncItem3.op == 1 || syncItem3.op == 0)) {
                                        vector.setElementAt(syncItem3.item, i4);
                                        break;
                                    } else if (!z && syncItem3.op == 0 && i4 == vector.size() - 1) {
                                        vector.addElement(syncItem3.item);
                                        break;
                                    } else if (z && syncItem3.op == 2) {
                                        vector.removeElementAt(i4);
                                        break;
                                    }
                                }
                                // The scan above does nothing on an empty list, so additions and
                                // updates into an empty list are appended here.
                                if (vector.size() == 0 && (syncItem3.op == 0 || syncItem3.op == 1)) {
                                    vector.addElement(syncItem3.item);
                                }
                            }
                        } else if (syncItem3.op == 0) {
                            vector.addElement(syncItem3.item);
                        }
                    }
                    int i5 = 0;
                    for (i2 = 0; i2 < vector.size(); i2++) {
                        if (((SyncItem) vector.elementAt(i2)).status == 1) {
                            i5++;
                        }
                    }
                    // keep at most 50 entries with status 1, dropping them from the end
                    i2 = vector.size();
                    // For example, with 52 entries of status 1, the loop walks back from the end
                    // and removes the last two such entries, skipping entries with other statuses.
                    while (i5 > 50) {
                        SyncItem syncItem5 = (SyncItem) vector.elementAt(i2 - 1);
                        if (syncItem5.status == 1) {
                            vector.removeElement(syncItem5);
                            i5--;
                        }
                        i2--;
                    }
                    // The old revision is kept in j, because j == 0 (a first sync) selects the
                    // branches below after the revision has been replaced by the server's.
                    long j = AppConfig.bookmarkRevision;
                    AppConfig.bookmarkRevision = syncItem2.revision;
                    Vector load2 = DataStore.getBookmarkStore().load((byte) 2);
                    Bookmarks bookmarks = new Bookmarks(this.navigator, 4, 41, 0);
                    boolean z2 = false;
                    // On a first sync, Bookmarks.apply fills pendingItems with local entries still
                    // to upload and returns true when there are any; the merged list is then taken
                    // from Bookmarks.getBookmarks.
                    if (j == 0) {
                        this.pendingItems = new Vector();
                        boolean apply = bookmarks.apply(vector, false, this.pendingItems);
                        vector = Bookmarks.getBookmarks();
                        if (apply) {
                            z2 = apply;
                        } else {
                            Bookmarks.pendingOps = null;
                            this.pendingItems = null;
                            this.hasPending = false;
                            z2 = apply;
                        }
                    }
                    int i6 = 0;
                    int size = load2.size();
                    // A single stored entry whose id is 819087957 is not counted, so size becomes
                    // 0; the same adjustment is applied to the merged list below.
                    if (size == 1) {
                        i6 = 0;
                        while (i6 < load2.size()) {
                            i5 = ((SyncItem) load2.elementAt(i6)).id == 819087957 ? size - 1 : size;
                            i6++;
                            size = i5;
                        }
                    }
                    int size2 = vector.size();
                    if (size2 == 1) {
                        i2 = 0;
                        while (i2 < vector.size()) {
                            i5 = ((SyncItem) vector.elementAt(i2)).id == 819087957 ? size2 - 1 : size2;
                            i2++;
                            size2 = i5;
                        }
                    }
                    // A first sync that finds local entries stores the merged list and asks the
                    // user through a prompt alert instead of applying it.
                    if (size > 0 && j == 0) {
                        Bookmarks.bookmarkList = vector;
                        if (z2) {
                            this.hasPending = true;
                        }
                        this.navigator.showAlert(Strings.get(428), 3, Host.ALERT_PROMPT);
                        ((Canvas) this.canvas).repaint();
                    } else if (j == 0 && size == 0 && size2 == 0) {
                        Screen currentScreen = this.canvas.getCurrentScreen();
                        if (currentScreen instanceof AlertScreen) {
                            ((AlertScreen) currentScreen).show(Strings.get(431), false);
                        }
                    } else {
                        // Every other case uploads any pending local entries without a busy
                        // message, then applies the merged list.
                        if (z2) {
                            syncBookmarks(false);
                        }
                        bookmarks.apply(vector, true, null);
                    }
                    AppConfig.bookmarksChanged = true;
                    // The pending-op table is kept only when an upload is still owed.
                    if (!z2) {
                        Bookmarks.pendingOps = null;
                    }
                    Host.pendingCount = 0;
                    this.retryCount = 0;
                }
            }
            return;
        }
        Screen currentScreen2;
        // For example, the first two empty replies resend and raise retryCount to 1 and then 2; a
        // third empty reply while an alert screen is showing gives up and resets the count. If no
        // alert screen is showing, retries continue.
        if (this.retryCount >= 2 && (currentScreen2 = this.canvas.getCurrentScreen()) instanceof AlertScreen) {
            AlertScreen alertScreen = (AlertScreen) currentScreen2;
            AppConfig.busy = false;
            alertScreen.show(Strings.get(430), false);
            this.retryCount = 0;
            return;
        }
        syncBookmarks(true);
        this.retryCount++;
    }

    /**
     * Fills the display, cookie and cached-version fields for a type-4 request; any exception
     * leaves the request partly filled and is ignored.
     */
    private void fillRequest(SyncRequest syncRequest, byte b) {
        try {
            this.state = b;
            // Any state other than the idle state drops the cookie from memory and from store key
            // 524290, so the request goes out with an empty cookie.
            if (b != AppConfig.idleState) {
                AppConfig.cookie = null;
                this.store.remove(524290);
            }
            syncRequest.protocol = (byte) 3;
            // For example, a width of 240 and a colour depth of 16 give 2 * (239 / 16) = 2 * 14 =
            // 28.
            syncRequest.pages = (byte) (2 * ((AppConfig.screenWidth - 1) / AppConfig.getColorDepth()));
            if (AppConfig.cookie == null || AppConfig.cookie.length() <= 0) {
                syncRequest.cookie = "";
            } else {
                syncRequest.cookie = AppConfig.cookie;
            }
            syncRequest.width = AppConfig.screenWidth;
            syncRequest.height = AppConfig.screenHeight;
            syncRequest.depth = AppConfig.getColorDepth();
            syncRequest.clientKey = AppConfig.clientKey;
            syncRequest.url = AppConfig.getUrl(AppConfig.defaultState);
            syncRequest.clientType = (byte) 6;
            syncRequest.sdk = 1;
            // The store returns -1 for a missing value, which is sent as 0 here and for the three
            // values below.
            syncRequest.imageVersion = this.store.getInt(524294);
            if (-1 == syncRequest.imageVersion) {
                syncRequest.imageVersion = 0;
            }
            syncRequest.extraInfo = this.store.getInt(524295);
            if (-1 == syncRequest.extraInfo) {
                syncRequest.extraInfo = 0;
            }
            syncRequest.cacheVersion = this.store.getInt(524346);
            if (syncRequest.cacheVersion == -1) {
                syncRequest.cacheVersion = 0;
            }
            syncRequest.lastSync = this.store.getInt(524297);
            if (syncRequest.lastSync == -1) {
                syncRequest.lastSync = 0;
            }
            // A 21-byte flag array with ones at indexes 0, 6 to 11, and 20; all other flags are 0.
            syncRequest.features = new byte[21];
            syncRequest.features[0] = (byte) 1;
            for (byte b2 = (byte) 6; b2 <= (byte) 11; b2++) {
                syncRequest.features[b2] = (byte) 1;
            }
            syncRequest.features[20] = (byte) 1;
            syncRequest.quota = this.store.getInt(524319);
            byte[] readKeyFile = DataStore.readKeyFile("db5i", 1);
            int i = 0;
            if (readKeyFile != null) {
                i = ByteUtil.toInt((byte[]) CodecUtil.decode(readKeyFile, true).get(new Integer(9999)), 0);
            }
            syncRequest.keyHash = i;
        } catch (Exception e) {
        }
    }

    /**
     * Builds, serialises, encrypts and posts one request whose type bits select the content. The
     * type is saved in requestType before sending, so replies are read against it.
     */
    private void sendRequest(int i, byte b) {
        this.state = b;
        try {
            // Without fullSync, type 111 (bits 64+32+8+4+2+1) is reduced to 47, which drops bit 64
            // and the level request.
            int i2 = (i != 111 || AppConfig.fullSync) ? i : 47;
            this.requestType = i2;
            SyncRequest syncRequest = new SyncRequest();
            syncRequest.type = i2;
            syncRequest.account = AppConfig.getAccount();
            syncRequest.userAgent = AppConfig.userAgent;
            syncRequest.deviceId = AppConfig.getDeviceId();
            syncRequest.screenSize = AppConfig.getScreenSize();
            syncRequest.lang = AppConfig.language;
            syncRequest.platform = AppConfig.platform;
            syncRequest.locale = AppConfig.getLocale();
            syncRequest.model = AppConfig.getModel();
            // An empty app id or channel is sent as 0; a non-numeric value makes parseInt throw,
            // and the outer catch then sends nothing.
            syncRequest.appId = AppConfig.getAppId().equals("") ? 0 : Integer.parseInt(AppConfig.getAppId());
            syncRequest.channel = AppConfig.getChannel().equals("") ? 0 : Integer.parseInt(AppConfig.getChannel());
            if ((i2 & 1) == 1) {
                SyncRequest syncRequest2 = syncRequest;
                try {
                    // interleave the seed bytes with random filler before encrypting
                    Random random = new Random();
                    // For example, a seed {s0, s1} becomes {s0, r0, s1, r1}, where each r is the
                    // low byte of a random value.
                    byte[] bArr = new byte[(AppConfig.seed.length << 1)];
                    for (int i3 = 0; i3 < AppConfig.seed.length; i3++) {
                        bArr[i3 << 1] = AppConfig.seed[i3];
                        bArr[(i3 << 1) + 1] = (byte) Math.abs(random.nextInt());
                    }
                    syncRequest2.encryptedKey = new Encryptor().encrypt(bArr, AppConfig.key2);
                    syncRequest2.keyType = (byte) 0;
                    // Each image is requested only when none is stored under its key yet;
                    // onResponse stores the server's copies under the same keys.
                    byte[] bytes = this.store.getBytes(524303);
                    if (bytes == null || bytes.length == 0) {
                        syncRequest2.image0 = AppConfig.getImage((byte) 0, (byte) 2, AppConfig.clientKey);
                    }
                    bytes = this.store.getBytes(524304);
                    if (bytes == null || bytes.length == 0) {
                        syncRequest2.image1 = AppConfig.getImage((byte) 1, (byte) 2, AppConfig.clientKey);
                    }
                    bytes = this.store.getBytes(524305);
                    if (bytes == null || bytes.length == 0) {
                        syncRequest2.image2 = AppConfig.getImage((byte) 2, (byte) 2, AppConfig.clientKey);
                    }
                } catch (Exception e) {
                }
            }
            if ((i2 & 4) == 4) {
                fillRequest(syncRequest, b);
            }
            if ((i2 & 8) == 8) {
                SyncRequest syncRequest3 = syncRequest;
                try {
                    ServerResponse response = AppConfig.getResponse();
                    if (response != null) {
                        syncRequest3.imageSize = response.imageSize;
                        syncRequest3.imageHash = response.imageHash;
                    }
                } catch (Exception e2) {
                }
            }
            if ((i2 & 32) == 32) {
                String referrer = Host.getReferrer();
                if (!(referrer == null || referrer.equals(""))) {
                    syncRequest.extra = referrer;
                }
                // Appends usage time, login status, a bookmark-sync flag and a bookmark-count
                // bucket as query-style pairs to any referrer.
                syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&usetime=").append(DataStore.getInstance().getLong(65559)).toString();
                String token = Account.getInstance().getToken();
                if (token == null || token.equals("")) {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&ac_login_st=0").toString();
                } else {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&ac_login_st=1").toString();
                }
                // The bookmark store is loaded before bookmarkRevision is read, so the bm_st flag
                // is checked after that load.
                DataStore.getBookmarkStore().load((byte) 6);
                if (AppConfig.bookmarkRevision > 0) {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&bm_st=0").toString();
                } else {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&bm_st=1").toString();
                }
                int count = Bookmarks.getCount();
                // Counts of 0 to 5 report bucket 1, 6 to 20 report bucket 2, and 21 or more report
                // bucket 3.
                if (count < 6) {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&bm_num=1").toString();
                } else if (count <= 5 || count >= 21) {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&bm_num=3").toString();
                } else {
                    syncRequest.extra = new StringBuffer().append(syncRequest.extra).append("&bm_num=2").toString();
                }
                this.navigator.refreshView();
                AppConfig.usageReported = true;
            }
            if ((i2 & 64) == 64 && AppConfig.fullSync) {
                syncRequest.level = lastLevel;
            }
            ByteWriter byteWriter = new ByteWriter();
            syncRequest.write(byteWriter);
            byte[] toByteArray = byteWriter.toByteArray();
            toByteArray = new Encryptor().encrypt(toByteArray, AppConfig.key);
            // Wraps the encrypted body in a "getLite" packet with a fresh id and posts it to the
            // URL from setting "9", with gzip, the secure flag and five retries.
            byte[] encodePacket = encodePacket("getLite", CodecUtil.nextId(), "lite", "cb", toByteArray);
            if (encodePacket != null && encodePacket.length > 0) {
                String valueOf = String.valueOf(CodecUtil.nextId());
                HttpRequest httpRequest = new HttpRequest(100, AppConfig.getString("9"), encodePacket);
                httpRequest.method = "POST";
                httpRequest.retries = 5;
                httpRequest.setHeader("Content-Type", "text/xml");
                httpRequest.gzip = true;
                httpRequest.secure = true;
                httpRequest.requestId = valueOf;
                if (this.connector != null) {
                    this.connector.submit(httpRequest);
                }
            }
        } catch (Exception e3) {
        }
    }

    public final void refresh() {
        // A lone type-2 request is the only one for which onResponse and showError show refresh
        // alerts.
        sendRequest(2, (byte) AppConfig.defaultState);
    }

    /**
     * Writes a header name, request id, category and one object under the given tag; returns null
     * if any write throws.
     */
    private static byte[] encodePacket(String str, int reqId, String category, String action, Object payload) {
        byte[] bArr;
        try {
            ObjectStream os = new ObjectStream();
            os.writeHeader(str);
            os.writeInt(reqId);
            os.writeString(category);
            os.writeObject(action, payload);
            bArr = os.toByteArray();
        } catch (Exception e) {
            bArr = null;
        }
        return bArr;
    }

    /**
     * Posts the bookmark request built below. The optional busy text is shown only when the
     * current screen is an alert screen, and the Q-UA header sent here is what onResponse checks
     * before reporting errors.
     */
    public final synchronized void syncBookmarks(boolean showBusy) {
        if (showBusy) {
            Screen currentScreen = this.canvas.getCurrentScreen();
            if (currentScreen instanceof AlertScreen) {
                ((AlertScreen) currentScreen).show(Strings.get(433), false);
            }
        }
        byte[] encodePacket = encodePacket("syncBookMark", CodecUtil.nextId(), "bookmark", "req", buildBookmarkRequest());
        HttpRequest httpRequest = new HttpRequest(100, AppConfig.getString("9"), encodePacket);
        httpRequest.method = "POST";
        httpRequest.retries = 5;
        httpRequest.setHeader("Content-Type", "application/multipart-formdata");
        httpRequest.setHeader("Q-UA", AppConfig.userAgent);
        httpRequest.gzip = true;
        httpRequest.secure = false;
        httpRequest.requestId = String.valueOf(CodecUtil.nextId());
        if (this.connector != null) {
            this.connector.submit(httpRequest);
        }
    }

    /**
     * Builds the nested bookmark request: a root holding account info (device settings and account
     * token) and a payload with one group-1 bookmark section. Returns null when there is no
     * account token.
     */
    private synchronized SyncItem buildBookmarkRequest() {
        SyncItem syncItem = new SyncItem();
        syncItem.type = 1;
        SyncItem syncItem2 = new SyncItem();
        syncItem2.type = 4;
        AppConfig.prepare();
        SyncItem syncItem3 = new SyncItem();
        syncItem3.type = 7;
        syncItem3.nickname = "";
        syncItem3.account = AppConfig.getAccount();
        syncItem3.userAgent = AppConfig.userAgent;
        syncItem3.deviceId = AppConfig.getDeviceId();
        syncItem3.extra1 = "";
        syncItem3.extra2 = "";
        syncItem3.locale = AppConfig.getLocale();
        syncItem3.language = AppConfig.language;
        syncItem3.platform = AppConfig.platform;
        syncItem3.screenSize = AppConfig.getScreenSize();
        syncItem3.model = AppConfig.getModel();
        syncItem3.extra3 = "";
        syncItem3.appId = (short) (AppConfig.getAppId().equals("") ? 0 : Integer.parseInt(AppConfig.getAppId()));
        syncItem3.channel = (short) (AppConfig.getChannel().equals("") ? 0 : Integer.parseInt(AppConfig.getChannel()));
        syncItem2.settings = syncItem3;
        syncItem2.profile = new SyncItem();
        syncItem2.profile.type = 6;
        syncItem2.accountName = Account.getInstance().getToken();
        if (syncItem2.accountName == null) {
            return null;
        }
        syncItem2.accountType = (byte) 1;
        syncItem.accountInfo = syncItem2;
        SyncItem syncItem6 = new SyncItem();
        syncItem6.type = 2;
        SyncItem syncItem4 = new SyncItem();
        syncItem4.type = 3;
        syncItem4.group = 1;
        // The bookmark store is loaded only for a zero revision, and the revision is checked again
        // after that load; if it is still zero, groupItems is null and no entries are sent.
        if (AppConfig.bookmarkRevision == 0) {
            DataStore.getBookmarkStore().load((byte) 6);
        }
        if (AppConfig.bookmarkRevision != 0) {
            Enumeration keys;
            SyncItem syncItem5;
            SyncItem syncItem9;
            Integer num;
            if (Bookmarks.pendingOps != null) {
                // deleted entries are sent with their id only
                keys = Bookmarks.pendingOps.keys();
                while (keys.hasMoreElements()) {
                    syncItem9 = new SyncItem();
                    syncItem9.type = 5;
                    num = (Integer) keys.nextElement();
                    Byte b = (Byte) Bookmarks.pendingOps.get(num);
                    // Only deletions are sent in this loop, as id-only entries with empty title
                    // and path and parentId 819087957.
                    if (b.byteValue() == (byte) 2) {
                        SyncItem syncItem10 = new SyncItem();
                        syncItem10.id = num.intValue();
                        syncItem10.title = "";
                        syncItem10.path = "";
                        syncItem10.parentId = 819087957;
                        syncItem9.item = syncItem10;
                        syncItem9.op = b.byteValue();
                        syncItem4.groupItems.addElement(syncItem9);
                    }
                }
                // After a first sync that left entries to upload, each pending item with a
                // recorded op is sent in full with that op.
                if (this.hasPending) {
                    for (int i = 0; i < this.pendingItems.size(); i++) {
                        syncItem5 = (SyncItem) this.pendingItems.elementAt(i);
                        keys = Bookmarks.pendingOps.keys();
                        while (keys.hasMoreElements()) {
                            syncItem9 = new SyncItem();
                            syncItem9.type = 5;
                            num = (Integer) keys.nextElement();
                            if (syncItem5.id == num.intValue()) {
                                syncItem9.item = syncItem5;
                                syncItem9.op = ((Byte) Bookmarks.pendingOps.get(num)).byteValue();
                                syncItem4.groupItems.addElement(syncItem9);
                                break;
                            }
                        }
                    }
                }
            }
            Vector bookmarks = Bookmarks.getBookmarks();
            for (int i = 0; i < bookmarks.size(); i++) {
                syncItem5 = (SyncItem) bookmarks.elementAt(i);
                SyncItem syncItem11;
                // A current bookmark with a pending op is sent in full with that op; any other
                // bookmark is sent as an id, status and parentId summary with op 3. For example,
                // bookmark 7 with no pending op becomes an op-3 entry with id 7 and empty title
                // and path.
                if (Bookmarks.pendingOps != null && Bookmarks.pendingOps.containsKey(new Integer(syncItem5.id))) {
                    keys = Bookmarks.pendingOps.keys();
                    while (keys.hasMoreElements()) {
                        syncItem11 = new SyncItem();
                        syncItem11.type = 5;
                        num = (Integer) keys.nextElement();
                        if (syncItem5.id == num.intValue()) {
                            syncItem11.item = syncItem5;
                            syncItem11.op = ((Byte) Bookmarks.pendingOps.get(num)).byteValue();
                            syncItem4.groupItems.addElement(syncItem11);
                            break;
                        }
                    }
                } else {
                    syncItem11 = new SyncItem();
                    syncItem11.type = 5;
                    SyncItem syncItem7 = new SyncItem();
                    syncItem7.id = syncItem5.id;
                    syncItem7.status = syncItem5.status;
                    syncItem7.parentId = syncItem5.parentId;
                    syncItem7.title = "";
                    syncItem7.path = "";
                    syncItem11.item = syncItem7;
                    syncItem11.op = (byte) 3;
                    syncItem4.groupItems.addElement(syncItem11);
                }
            }
        } else {
            syncItem4.groupItems = null;
        }
        syncItem4.revision = AppConfig.bookmarkRevision;
        syncItem4.time = 0L;
        syncItem6.children.addElement(syncItem4);
        syncItem.payload = syncItem6;
        return syncItem;
    }

    /**
     * Has an effect only for a lone refresh (requestType 2): it shows the error alert and clears
     * the redirect URL.
     */
    private void showError() {
        if (this.requestType == 2) {
            this.navigator.showAlert(Strings.get(157), 3, Host.ALERT_ERROR);
            ((Canvas) this.canvas).repaint();
            this.redirectUrl = null;
        }
    }

    public final void clearRedirectUrl() {
        this.redirectUrl = null;
    }

    public final String getRedirectUrl() {
        return this.redirectUrl;
    }

    /**
     * For types 111 and 47 (cancelSync's request) the status is reset to 0; a failed lone refresh
     * shows the error alert; other types are ignored.
     */
    public final void onFailure(int statusCode, HttpRequest httpReq, String message) {
        if (this.requestType == 111 || this.requestType == 47) {
            AppConfig.status = (byte) 0;
        } else if (this.requestType == 2) {
            showError();
        }
    }

    public final void onSuccess(int statusCode, HttpRequest httpReq, Vector responseHeaders) {
    }

    public final boolean isNeedRefresh() {
        return this.needRefresh;
    }

    public final void cancelSync() {
        // Status 1 marks the request as sent; onResponse sets 2 on a decoded reply and onFailure
        // sets 0.
        AppConfig.status = (byte) 1;
        sendRequest(111, (byte) AppConfig.defaultState);
    }

    public final void requestRefresh() {
        // Does nothing in the idle state; otherwise sends type 4, which through fillRequest clears
        // the cookie because defaultState differs from idleState.
        if (AppConfig.defaultState != AppConfig.idleState) {
            AppConfig.refreshing = false;
            sendRequest(4, (byte) AppConfig.defaultState);
        }
    }

    /**
     * Returns null when the reply has no items, leaving lastLevel unchanged; otherwise copies the
     * items into a new Vector with doubled capacity and records the reply's level.
     */
    private static Vector copyItems(ServerResponse serverResponse) {
        Vector items = serverResponse.items;
        if (items == null) {
            return null;
        }
        Vector vector = new Vector(items.size() << 1);
        for (int i = 0; i < items.size(); i++) {
            vector.addElement(items.elementAt(i));
        }
        lastLevel = serverResponse.level;
        return vector;
    }
}
