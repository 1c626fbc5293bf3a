/*
 * Builds one "getLite" request whose int bitmask picks the sections to ask for, encrypts it, sends
 * it through the connection manager, then decodes the reply and applies each requested section to
 * AppState, SettingsStore and the navigator. Bit 1 carries identity and host queries, 2 an update
 * check, 4 pages with links, layout and host list, 8 the logo, 32 usage stats, and 64 extra pages.
 * A single instance is made by create and fetched by init. sendRequest stores the mask in
 * requestFlags, and handleResponse, showFailure and onError read it later, so each reply is read
 * against the flags of the latest send.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class NetworkManager implements ConnectionListener {
    private AppMidlet midlet;
    private ConnectionManager connectionManager;
    private PageNavigator navigator;
    /**
     * Set once by create; init returns null until then.
     */
    private static NetworkManager instance;
    private String url;
    /**
     * Overwritten by every sendRequest and fillPageRequest, then passed to AppState.loadPages when
     * the reply brings new pages.
     */
    private byte requestMode = AppState.currentMode;
    private int requestFlags;
    private SettingsStore settings;
    /**
     * True only after a reply with updateType 2, and reset at the start of every successful bit-2
     * reply.
     */
    private boolean pendingReload;
    /**
     * Static, set by extractPages from the last reply, and sent back in the next request that has
     * bit 64 while extra pages are enabled.
     */
    private static int extraPagesVersion;

    /**
     * Only the first call builds the object and registers it with the connection manager; later
     * calls ignore their arguments.
     */
    public static NetworkManager create(
        AppMidlet midlet,
        ConnectionManager connectionManager,
        PageNavigator navigator
        ){
        if (instance == null) {
            instance = new NetworkManager(midlet, connectionManager, navigator);
        }
        return instance;
    }
    public static NetworkManager init(){
        return instance;
    }
    private NetworkManager(
        AppMidlet midlet,
        ConnectionManager connectionManager,
        PageNavigator navigator
        ){

        this.settings = SettingsStore.getInstance();
        this.midlet = midlet;
        this.connectionManager = connectionManager;
        this.navigator = navigator;
        this.connectionManager.register((byte) 2, this);
    }

    private void storeLinks(LiteResponse response) {
        if (response.linkUrls != null && response.linkUrls.size() > 0) {
            String[] urls = new String[response.linkUrls.size()];
            String[] titles = new String[response.linkUrls.size()];

            for(int i = 0; i < urls.length; ++i) {
                titles[i] = (String)response.linkTitles.elementAt(i);
                urls[i] = (String)response.linkUrls.elementAt(i);
                if (!urls[i].startsWith("http://") && !urls[i].startsWith("https://")) {
                    urls[i] = new StringBuffer().append("http://").append(urls[i]).toString();
                }
            }

            AppState.setLinks("0", titles, urls);
            AppState.commitLinks();
            this.settings.put(524294, response.linksVersion);
        }
    }

    public final void handleResponse(HttpRequest request) {
        byte[] data;
        // At least 4 bytes are needed for the length prefix; a null or shorter reply is dropped
        // without any message.
        if ((data = request.getResponseData()) != null && data.length >= 4) {
            try {
                // the packet starts with its total length
                int packetLength = CodecUtil.readInt(data, 0);
                // With 120 bytes received and a prefix of 100, only the first 100 are decoded; a
                // prefix of 130 or a negative one drops the reply.
                if (packetLength < 0 || packetLength > data.length) {
                    return;
                }
                byte[] packet = new byte[packetLength];
                System.arraycopy(data, 0, packet, 0, packet.length);
                DataStream stream = new DataStream();
                stream.decode(packet);
                Integer result = (Integer)stream.get(new Integer(-1), "");
                int status = 0;
                LiteResponse response = null;
                // Only result 0 decodes a response, so past the null check below status is 0 and
                // response is non-null; any other code ends in showFailure.
                if (result != null && result.intValue() == 0) {
                    status = result.intValue();
                    response = (LiteResponse)stream.get(new LiteResponse(), "stLiteRsp");
                    // Goes with requestAll, which sets 1, and onError, which sets 0 for full
                    // requests.
                    AppState.liteState = 2;
                }

                if (response == null) {
                    this.showFailure();
                    return;
                }
                if ((this.requestFlags & 64) == 64) {
                    // Replaces the previous extra pages, with null when the reply has none.
                    AppState.extraPages = extractPages(response);
                }
                String nickname;
                if ((this.requestFlags & 1) == 1 && status == 0 && response != null) {
                    AppState.setUserInfo(response.userInfo);
                    nickname = CodecUtil.decodeString(response.nicknameData, 0, response.nicknameData.length);
                    if (nickname != null && nickname.length() != 0) {
                        AppState.setNickname(nickname);
                        this.settings.put(65540, nickname.toCharArray());
                    }
                    // serverTime is in seconds. With a local clock of 1,000,500 ms and serverTime
                    // 1000, the offset is 1,000,500 − 1,000,000 = 500 ms.
                    long serverMillis = response.serverTime * 1000L;
                    AppState.serverTimeOffset = System.currentTimeMillis() - serverMillis;
                    this.settings.put(524307, AppState.serverTimeOffset);
                    AppState.setHost("9", response.liteHost);
                    AppState.setHost("10", response.backupHost);
                    // The notice appears while the stored value is 0, and writing 1 keeps it from
                    // showing again.
                    if (0 == this.settings.getInt(524308)) {
                        this.navigator.showNotice(0, StringTable.get(40), MessageIds.FIRST_RUN);
                        this.settings.put(524308, 1);
                    }

                    // Each list is replaced only when non-empty. The persisted copies make later
                    // sendRequest calls skip the matching host query.
                    if (response.primaryHosts != null && response.primaryHosts.length > 0) {
                        AppState.hostLists[0] = response.primaryHosts;
                        this.settings.put(524303, response.primaryHosts);
                    }

                    if (response.secondaryHosts != null && response.secondaryHosts.length > 0) {
                        AppState.hostLists[1] = response.secondaryHosts;
                        this.settings.put(524304, response.secondaryHosts);
                    }

                    if (response.tertiaryHosts != null && response.tertiaryHosts.length > 0) {
                        AppState.hostLists[2] = response.tertiaryHosts;
                        this.settings.put(524305, response.tertiaryHosts);
                    }
                }

                if ((this.requestFlags & 4) == 4) {
                    if (status == 0 && response != null) {
                        AppState.pagesReceived = true;
                        // New pages load only when the version differs and data is present.
                        // Otherwise the page list is reset and any extra pages already held are
                        // shown.
                        if (response.pagesVersion != null && !response.pagesVersion.equals(AppState.pagesVersion) && response.pageData != null && response.pageData.length > 0) {
                            AppState.loadPages(this.requestMode, response.pageData, response.pagesVersion, response.sessionStamp, response.sessionData);
                            AppState.pagesFromCache = false;
                            int storedStamp = 0;
                            byte[] record = null;
                            Hashtable table;
                            // The same stamp that fillPageRequest sends, read from record "db5i"
                            // index 1 under key 9999. A stored 0 and reply 5 saves the session,
                            // stored 5 and reply 5 skips it, and a reply of -1 never saves.
                            if ((record = SettingsStore.readRecord("db5i", 1)) != null) {
                                table = CodecUtil.parseTable(record, true);
                                storedStamp = ByteReader.readInt((byte[])table.get(new Integer(9999)), 0);
                            }

                            if (response.sessionStamp != -1 && (storedStamp == 0 || storedStamp != response.sessionStamp)) {
                                PageNavigator.saveSession(response.sessionData);
                            }

                            this.navigator.showPages(response.pageData);
                        } else {
                            UiController.getInstance().showPageList((String)null, (Vector)null);
                            if (AppState.extraPages != null && AppState.extraPages.size() > 0) {
                                this.navigator.showExtraPages(AppState.extraPages);
                            }
                        }

                        this.storeLinks(response);
                        boolean layoutStored;
                        // The layout version is written only when the layout itself was stored, so
                        // a failed write leaves the old version to be sent again.
                        if (response.pageLayout != null && response.pageLayout.size() > 0 && (layoutStored = this.settings.put(524296, response.pageLayout))) {
                            this.settings.put(524295, response.pageLayoutVersion);
                            AppState.setPageLayout(response.pageLayout);
                        }

                        // A hostListType of -1 means no list. The three values saved here are
                        // echoed back by fillPageRequest.
                        if (response.hostListType != -1 && response.hostList != null) {
                            this.settings.put(524346, response.hostListVersion);
                            this.settings.put(524297, response.hostListStamp);
                            this.settings.put(524319, response.hostListRevision);
                            AppState.setHostList(response.hostListType, response.hostList);
                        }
                    }
                }
                if ((this.requestFlags & 2) == 2) {
                    if (status != 0 || response == null) {
                        this.showFailure();
                    }else {
                        // a request with only this flag set was started by the user
                        boolean manualCheck = false;
                        // Only requestStartup sends exactly 2; requestAll's 111 also has bit 2 but
                        // counts as automatic, so it stays quiet on "no update" and on failure.
                        if (this.requestFlags == 2) {
                            manualCheck = true;
                        }

                        this.pendingReload = false;
                        // Type 3 becomes an optional update (1) for a manual check and "no update"
                        // (0) otherwise.
                        if (3 == response.updateType) {
                            if (manualCheck) {
                                response.updateType = 1;
                            } else {
                                response.updateType = 0;
                            }
                        }

                        // 0 clears url, 1 offers updateUrl, and 2 also sets pendingReload for a
                        // forced update; any other type reports failure only on a manual check.
                        if (response.updateType == 0) {
                            this.url = null;
                            if (manualCheck) {
                                this.navigator.showMessage(StringTable.get(156), 1, PageNavigator.PAGE_ENTRY_TYPE);
                            }
                        } else if (response.updateType == 1) {
                            this.url = response.updateUrl;
                            this.navigator.showMessage(response.updateMessage, 1, PageNavigator.PAGE_UPDATE_TYPE);
                        } else if (response.updateType == 2) {
                            this.pendingReload = true;
                            this.url = response.updateUrl;
                            this.navigator.showMessage(response.updateMessage, 1, PageNavigator.PAGE_FORCED_UPDATE_TYPE);
                        } else if (manualCheck) {
                            this.showFailure();
                        }

                        ((Canvas)this.midlet).repaint();
                    }
                }

                int logoSize;
                if ((this.requestFlags & 8) == 8) {
                    logoSize = response.logoData != null ? response.logoData.length : 0;
                    if (logoSize > 0) {
                        // With a 240x320 screen the area is 76800, so the cap is 20480 bytes: a
                        // 25000-byte logo is passed with storeLogo false. Free store space must
                        // also exceed the logo by more than 30720 bytes, and the heap must be at
                        // least 819200 bytes or hasLargeHeap true.
                        int screenArea = ((Displayable)this.midlet).getWidth() * ((Displayable)this.midlet).getHeight();
                        int freeSpace = this.settings.getFreeSpace();
                        long totalMemory = Runtime.getRuntime().totalMemory();
                        boolean storeLogo;
                        if (freeSpace - 30720 > logoSize && (totalMemory >= 819200L || CodecUtil.hasLargeHeap())) {
                            if (screenArea <= 76800 && logoSize <= 20480) {
                                storeLogo = true;
                            } else if (screenArea > 76800 && logoSize <= 30720) {
                                storeLogo = true;
                            } else {
                                storeLogo = false;
                            }
                        } else {
                            storeLogo = false;
                        }
                        AppState.setLogo(response, storeLogo);
                    }
                }

                // Reached after every decoded reply whatever the flags; an exception anywhere
                // above skips it.
                this.midlet.onDataUpdated();
                return;
            } catch (Exception e) {
                return;
            }

        } else {
            return;
        }
    }

    /**
     * Called only by sendRequest for bit 4. If an exception occurs partway, the packet keeps the
     * fields set so far.
     */
    private void fillPageRequest(RequestPacket packet, byte mode) {
        try {
            this.requestMode = mode;
            // After a mode change the cached pages version is dropped, so the request carries an
            // empty pagesVersion.
            if (mode != AppState.cachedMode) {
                AppState.pagesVersion = null;
                this.settings.remove(524290);
            }

            packet.pageRequestType = 3;
            // currentPage 7 with 5 items per page gives 2*((7−1)/5) = 2, and page 1 gives 0. A
            // zero items-per-page throws here and leaves the rest of the packet unset.
            packet.pageOffset = (byte)(2 * ((AppState.currentPage - 1) / AppState.getItemsPerPage()));
            if (AppState.pagesVersion != null && AppState.pagesVersion.length() > 0) {
                packet.pagesVersion = AppState.pagesVersion;
            } else {
                packet.pagesVersion = "";
            }

            packet.currentPage = AppState.currentPage;
            packet.totalPages = AppState.totalPages;
            packet.itemsPerPage = AppState.getItemsPerPage();
            packet.accountKey = AppState.accountKey;
            packet.modeValue = AppState.getModeValue(AppState.currentMode);
            packet.protocolVersion = 6;
            packet.pageFormat = 1;
            packet.linksVersion = this.settings.getInt(524294);
            // A stored -1 is sent as 0; the same applies to the next two versions and the stamp.
            if (-1 == packet.linksVersion) {
                packet.linksVersion = 0;
            }

            packet.pageLayoutVersion = this.settings.getInt(524295);
            if (-1 == packet.pageLayoutVersion) {
                packet.pageLayoutVersion = 0;
            }

            packet.hostListVersion = this.settings.getInt(524346);
            if (packet.hostListVersion == -1) {
                packet.hostListVersion = 0;
            }

            packet.hostListStamp = this.settings.getInt(524297);
            if (packet.hostListStamp == -1) {
                packet.hostListStamp = 0;
            }

            // Indices 0, 6 through 11, and 20 are 1, and all the others stay 0.
            packet.features = new byte[21];
            packet.features[0] = 1;

            for(int i = 6; i <= 11; ++i) {
                packet.features[i] = 1;
            }

            packet.features[20] = 1;
            packet.hostListRevision = this.settings.getInt(524319);
            // Same stamp source as handleResponse, so the server sees the session stamp this
            // client holds.
            byte[] record = SettingsStore.readRecord("db5i", 1);
            int storedStamp = 0;
            Hashtable table;
            if (record != null) {
                table = CodecUtil.parseTable(record, true);
                storedStamp = ByteReader.readInt((byte[])table.get(new Integer(9999)), 0);
            }

            packet.sessionStamp = storedStamp;
        } catch (Exception e) {
        }

    }

    private void sendRequest(int flags, byte mode) {
        this.requestMode = mode;

        try {
            // 111 is bits 1+2+4+8+32+64. 47 is the same without 64, used when extra pages are
            // disabled, and onError checks for both values.
            if (flags == 111 && !AppState.extraPagesEnabled) {
                flags = 47;
            }

            // Set before sending so the reply is matched to these flags; a second send before the
            // reply arrives overwrites them.
            this.requestFlags = flags;
            RequestPacket packet = new RequestPacket();
            packet.flags = flags;
            packet.clientId = AppState.getClientId();
            packet.clientVersion = AppState.clientVersion;
            packet.deviceModel = AppState.getDeviceModel();
            packet.language = AppState.getLanguage();
            packet.channel = AppState.channel;
            packet.platform = AppState.platform;
            packet.userAgent = AppState.getUserAgent();
            packet.deviceId = AppState.getDeviceId();
            // An empty code becomes 0. A non-numeric one throws, and the outer catch ends the call
            // with nothing sent.
            packet.regionCode = AppState.getRegionCode().equals("") ? 0 : Integer.parseInt(AppState.getRegionCode());
            packet.operatorCode = AppState.getOperatorCode().equals("") ? 0 : Integer.parseInt(AppState.getOperatorCode());
            byte[] buffer = null;
            Random random;
            byte[] bytes;
            CipherEncoder encoder;
            if ((flags & 1) == 1) {
                try {
                    random = new Random();
                    // every identity byte is followed by a random padding byte before encryption
                    bytes = new byte[AppState.identity.length << 1];

                    for(int i = 0; i < AppState.identity.length; ++i) {
                        bytes[i << 1] = AppState.identity[i];
                        bytes[(i << 1) + 1] = (byte)Math.abs(random.nextInt());
                    }

                    encoder = new CipherEncoder();
                    packet.encryptedIdentity = encoder.encrypt(bytes, AppState.identityKey);
                    packet.identityType = 0;
                    // Host queries are built only for lists not yet persisted; handleResponse
                    // stores them once received.
                    if ((buffer = this.settings.getBytes(524303)) == null || buffer.length == 0) {
                        packet.primaryHostQuery = AppState.buildHostQuery((byte)0, (byte)2, AppState.accountKey);
                    }

                    if ((buffer = this.settings.getBytes(524304)) == null || buffer.length == 0) {
                        packet.secondaryHostQuery = AppState.buildHostQuery((byte)1, (byte)2, AppState.accountKey);
                    }

                    if ((buffer = this.settings.getBytes(524305)) == null || buffer.length == 0) {
                        packet.tertiaryHostQuery = AppState.buildHostQuery((byte)2, (byte)2, AppState.accountKey);
                    }
                } catch (Exception e) {
                }
            }


            if ((flags & 4) == 4) {
                this.fillPageRequest(packet, mode);
            }

            if ((flags & 8) == 8) {
                try {
                    LiteResponse cachedLogo;
                    if ((cachedLogo = AppState.getCachedLogo()) != null) {
                        packet.logoName = cachedLogo.logoName;
                        packet.logoVersion = cachedLogo.logoVersion;
                    }
                } catch (Exception e) {
                }
            }

            if ((flags & 32) == 32) {
                if (PageNavigator.getStatsQuery() != null && PageNavigator.getStatsQuery().length() > 0) {
                    packet.statsQuery = PageNavigator.getStatsQuery();
                }

                // The stored use time is appended after any pending stats query, and saveHistory
                // runs only when bit 32 is sent.
                packet.statsQuery = new StringBuffer().append(packet.statsQuery).append("usetime=").append(SettingsStore.getInstance().getValue(65559)).append("&").toString();
                this.navigator.saveHistory();
            }

            if ((flags & 64) == 64 && AppState.extraPagesEnabled) {
                packet.extraPagesVersion = extraPagesVersion;
            }

            // The packet is serialized, encrypted with packetKey, then wrapped as a "getLite" call
            // to servant "lite" under key "cb".
            PacketWriter writer = new PacketWriter();
            packet.writeTo(writer);
            bytes = writer.toByteArray();
            encoder = new CipherEncoder();
            buffer = encoder.encrypt(bytes, AppState.packetKey);
            if ((buffer = buildRequest("getLite", CodecUtil.nextRequestId(), "lite", "cb", buffer)) != null && buffer.length > 0) {
                // nextRequestId is called again, so the tag differs from the id inside the body.
                String requestTag = String.valueOf(CodecUtil.nextRequestId());
                HttpRequest request;
                (request = new HttpRequest(100, AppState.getHost("9"), buffer)).method = "POST";
                request.retryCount = 5;
                request.setHeader("Content-Type", "text/xml");
                request.silent = true;
                request.rawResponse = true;
                request.tag = requestTag;
                // With no connection manager the request is built but never sent.
                if (this.connectionManager != null) {
                    this.connectionManager.send(request);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sends bit 2 alone, which handleResponse and showFailure treat as a user-started check.
     */
    public final void requestStartup() {
        this.sendRequest(2, AppState.currentMode);
    }

    /**
     * Returns null on any encoding exception, and sendRequest then sends nothing.
     */
    private static byte[] buildRequest(String functionName, int requestId, String servantName, String key, Object value) {
        byte[] result;
        try {
            DataStream stream;
            (stream = new DataStream()).setFunctionName(functionName);
            stream.setRequestId(requestId);
            stream.setServantName(servantName);
            stream.put(key, value);
            result = stream.encode();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Acts only for a request of exactly bit 2; failures of other requests show nothing.
     */
    private void showFailure() {
        if (this.requestFlags == 2) {
            this.navigator.showMessage(StringTable.get(157), 3, PageNavigator.PAGE_ENTRY_TYPE);
            ((Canvas)this.midlet).repaint();
            this.url = null;
        }

    }

    public final void clearUrl() {
        this.url = null;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * A failed full request resets liteState to 0, a failed manual check shows the failure
     * message, and any other request's error is ignored.
     */
    public final void onError(int code, HttpRequest request, String message) {
        if (this.requestFlags == 111 || this.requestFlags == 47) {
            AppState.liteState = 0;
        } else if (this.requestFlags == 2) {
            this.showFailure();
        }

    }

    public final void onData(int code, HttpRequest request, Vector items) {
    }

    public final boolean isPendingReload() {
        return this.pendingReload;
    }

    /**
     * liteState goes to 1 here, to 2 on a decoded reply and to 0 on error.
     */
    public final void requestAll() {
        AppState.liteState = 1;
        this.sendRequest(111, AppState.currentMode);
    }

    /**
     * Sends nothing while the current mode matches the cached one.
     */
    public final void requestPages() {
        if (AppState.currentMode != AppState.cachedMode) {
            AppState.pagesUpToDate = false;
            this.sendRequest(4, AppState.currentMode);
        }

    }

    /**
     * Returns a separate Vector with the same elements and updates the static version only when
     * extra pages are present. A null list returns null and keeps the old version.
     */
    private static Vector extractPages(LiteResponse response) {
        Vector pages;
        if ((pages = response.extraPages) == null) {
            return null;
        } else {
            Vector copy = new Vector(pages.size() << 1);

            for(int i = 0; i < pages.size(); ++i) {
                copy.addElement(pages.elementAt(i));
            }

            extraPagesVersion = response.extraPagesVersion;
            return copy;
        }
    }
}
