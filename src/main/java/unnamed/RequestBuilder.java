/*
 * Turns an outgoing HttpRequest into a serialized broker request that is posted to a broker URL
 * taken from configuration. buildSimplifiedRequest picks one of three request kinds and sets
 * device fields. It then calls fillRequestInfo to add identity, a rebuilt HTTP header block and
 * cookies, with encryption when the URL's protocol type is 5. serializeObject encodes the result
 * and wrapPostRequest wraps it in a POST. buildPushRequest follows the same path for an ad push
 * request, parseSprResponse decodes a reply, transferStream streams a request's file or cached
 * bytes, and resetPending clears a parser kept in the pending table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Builds broker requests and parses their responses. */
public final class RequestBuilder {
    /**
     * RequestMeta objects keyed by the request key; buildSimplifiedRequest reads them for charset
     * and version, and nothing in this class stores into it.
     */
    Hashtable cache = new Hashtable();
    CookieManager cookieStore = CookieManager.getInstance();
    /**
     * ResponseParser objects keyed by URL; resetPending removes an entry and clears it.
     */
    Hashtable pending = new Hashtable();

    /**
     * Copies the priority, cache, security, auth and broker fields of the original request so the
     * new request is handled the same way, while its target becomes configuration property "10"
     * and its body becomes the serialized payload.
     */
    private static HttpRequest wrapPostRequest(HttpRequest request, byte[] payload)
    {
        String postUrl = Config2.getProperty("10");

        // A protocol type of 5 selects the broker URL with "s" appended.
        boolean isHttps = Dispatcher.getProtocolType(request.url) == 5;

        if (isHttps) {
            postUrl = postUrl + "s";
        }

        HttpRequest postRequest = new HttpRequest(request.type, postUrl, payload);
        postRequest.priority = request.priority;
        postRequest.cacheFlag = request.cacheFlag;
        postRequest.secure = request.secure;
        postRequest.qAuth = request.qAuth;
        postRequest.brokerRequest = request.brokerRequest;
        postRequest.method = "POST";
        postRequest.setHeader("Content-Type", "text/xml");

        return postRequest;
    }

    private void fillRequestInfo(BrokerSimplifiedRequest brokerRequest, HttpRequest httpRequest, RequestMeta requestMeta) {
        brokerRequest.appId = Config2.appId;
        brokerRequest.platform = Config2.platform;
        brokerRequest.deviceKey = Config2.getDeviceId();
        brokerRequest.channel = Config2.channel;

        // A setting is sent only when one exists for the configured key, and the key is then
        // recorded on the HTTP request as well.
        byte keyId = Config2.settingKey;

        if (Config2.getSetting(keyId) != null) {
            brokerRequest.settingValue = Config2.getSetting(keyId);
            httpRequest.settingKey = keyId;
        }

        brokerRequest.clientFlag = Config2.clientFlag;

        // A zero or negative retry count is sent as 0.
        if (Config2.retryCount > 0) {
            brokerRequest.retryLimit = Config2.retryCount;
        } else {
            brokerRequest.retryLimit = 0;
        }

        // Under protocol type 5 the URL and later the header block are encrypted with
        // Config2.cipherKey in mode 1 and then Base64-encoded; both use the one Cipher created
        // here.
        boolean encrypted = Dispatcher.getProtocolType(httpRequest.url) == 5;
        Cipher nonceCipher = null;

        if (encrypted) {
            nonceCipher = new Cipher();
            brokerRequest.encryptMode = 1;
            byte[] urlBytes = httpRequest.url.getBytes();
            byte[] encData = nonceCipher.process(Config2.cipherKey, urlBytes, 1);
            Base64Codec base64 = new Base64Codec();
            brokerRequest.url = base64.encode(encData);
        } else {
            brokerRequest.url = httpRequest.url;
        }

        // The header block is rebuilt as raw HTTP/1.1 request text with path "/", since the real
        // URL travels in its own field.
        brokerRequest.protocolVersion = 6;
        StringBuffer headerBuf = new StringBuffer();
        headerBuf.append(httpRequest.method).append(" / HTTP/1.1\r\n");

        // POST requests get a Content-Length, for example "Content-Length: 12" for a 12-byte body,
        // or 0 when there is no body.
        if ("POST".equals(httpRequest.method)) {
            byte[] postData = httpRequest.body;

            if (postData != null) {
                headerBuf.append("Content-Length").append(": ").append(String.valueOf(postData.length)).append("\r\n");
            } else {
                headerBuf.append("Content-Length").append(": ").append("0").append("\r\n");
            }
        }

        Enumeration headerKeys = httpRequest.headers.keys();

        while (headerKeys.hasMoreElements()) {
            String k = (String) headerKeys.nextElement();
            String v = httpRequest.getHeader(k);
            headerBuf.append(k).append(": ").append(v).append("\r\n");
        }

        // The Q-AUTH header is added only for requests that ask for it.
        if (httpRequest.qAuth) {
            headerBuf.append("Q-AUTH").append(": ").append(Config2.authToken).append("\r\n");
        }

        String userAgent = Config2.getUserAgent();

        if (userAgent != null && userAgent.length() > 0) {
            headerBuf.append("User-Agent").append(": ").append(userAgent).append("\r\n");
        }

        // Cookies are looked up by the target URL, and each of Cookie and QCookie becomes a header
        // only when present.
        Hashtable cookieInfo = cookieStore.getCookies(httpRequest.url);
        Object cookie = cookieInfo.get("Cookie");

        if (cookie != null) {
            headerBuf.append("Cookie").append(": ").append(cookie.toString()).append("\r\n");
        }

        Object qCookie = cookieInfo.get("QCookie");

        if (qCookie != null) {
            headerBuf.append("QCookie").append(": ").append(qCookie.toString()).append("\r\n");
        }

        // The blank line ends the header block as HTTP requires.
        headerBuf.append("\r\n");

        if (encrypted) {
            byte[] plain = nonceCipher.process(Config2.cipherKey, headerBuf.toString().getBytes(), 1);
            Base64Codec base64 = new Base64Codec();
            brokerRequest.headers = base64.encode(plain);
        } else {
            brokerRequest.headers = headerBuf.toString();
        }

        // Falls back to "utf-8" when no cached RequestMeta or no charset is available.
        if (requestMeta != null && requestMeta.charset != null && requestMeta.charset.length() > 0) {
            brokerRequest.charset = requestMeta.charset;
        } else {
            brokerRequest.charset = "utf-8";
        }

        if (Config.debugFlag) {
            brokerRequest.debugMode = 1;
        } else {
            brokerRequest.debugMode = 0;
        }

        brokerRequest.region = Config2.region;
        // 0x80000000 marks "no code"; otherwise the bits above the low byte give netType and the
        // low byte gives netSubtype, so 0x0203 yields 2 and 3.
        int netCode = MediaUtil.takeCacheCode(httpRequest.originalUrl);

        if (netCode != 0x80000000) {
            brokerRequest.netType = (netCode >> 8);
            brokerRequest.netSubtype = (netCode & 0xff);
        }

        // The proxy flag is set only when proxying is enabled and the target host is not on the
        // allowed list.
        if (Config2.useProxy && !Config2.isAllowedHost(Dispatcher.getHost(httpRequest.url))) {
            brokerRequest.useProxy = 1;
        } else {
            brokerRequest.useProxy = 0;
        }

        // The request id must be a decimal int, or NumberFormatException propagates to the caller.
        brokerRequest.requestId = Integer.parseInt(httpRequest.requestId);

        byte cFlag = Config2.compress ? (byte) 1 : (byte) 0;
        brokerRequest.compress = cFlag;
    }

    /**
     * Encodes obj under objName, used as both command and service. The sequence number is sId
     * parsed as an int, or a fresh MediaUtil.nextId() when sId is null. On IOException it returns
     * null, which callers pass on as the payload.
     */
    private static byte[] serializeObject(String sId, String objName, Object obj)
    {
        ObjectReader reader = new ObjectReader();
        reader.setCommand(objName);
        int id;

        if (sId != null) {
            id = Integer.parseInt(sId);
        } else {
            id = MediaUtil.nextId();
        }

        reader.setSequence(id);
        reader.setService(objName);

        byte[] result = null;

        try {
            reader.writeObject(objName, obj);
            result = reader.toByteArray();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Calls prepareSession, then decodes the request's data as UTF-8 into a ResponseData under
     * "SPRsp", storing it on the request. It returns a one-element array holding the request
     * itself, or null after printing the trace if decoding throws.
     */
    public static Object[] parseSprResponse(HttpRequest a_Request)
    {
        Object[] result = new Object[1];

        a_Request.prepareSession();

        try {
            ObjectReader oReader = new ObjectReader();
            oReader.setEncoding("UTF-8");
            oReader.load(a_Request.data);
            a_Request.responseData = (ResponseData) oReader.readObject(new ResponseData(), "SPRsp");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        result[0] = a_Request;
        return result;
    }

    /**
     * Fills an AdsRequest from configuration and the request, serializes it as "SPush" and wraps
     * it in a broker POST.
     */
    public final HttpRequest buildPushRequest(HttpRequest request) {
        AdsRequest adsReq = new AdsRequest();
        adsReq.data = Config2.getData();
        adsReq.model = Config2.getModel();
        adsReq.width = 1;
        adsReq.token = Config2.token;
        adsReq.locale = Config2.getLocale();
        adsReq.version = "";
        adsReq.count = request.count;
        adsReq.channel = "";
        // Cookies come from the host of Config.userUrl rather than the request URL, and only
        // QCookie is used, appended to the initially empty channel.
        Hashtable cookieInfo = cookieStore.getCookies("http://" + Dispatcher.getHost(Config.userUrl));
        Object qCookie = cookieInfo.get("QCookie");

        if (qCookie != null) {
            adsReq.channel = adsReq.channel + qCookie.toString();
        }

        adsReq.sizes = request.codes;

        // Extra items are appended one by one to the ad request's existing tags vector.
        if (request.extraItems != null) {
            for (int i = 0; i < request.extraItems.size(); i++) {
                adsReq.tags.addElement(request.extraItems.elementAt(i));
            }
        }

        adsReq.adKind = 6;
        adsReq.deviceKey = Config2.getDeviceId();
        byte keyId = Config2.settingKey;

        if (Config2.getSetting(keyId) != null) {
            adsReq.settingValue = Config2.getSetting(keyId);
            request.settingKey = keyId;
        }

        adsReq.appId = Config2.appId;
        adsReq.platform = Config2.platform;
        byte[] payload = serializeObject(request.serviceId, "SPush", adsReq);
        return wrapPostRequest(request, payload);
    }

    /**
     * Picks the request kind from the request. A BrokerRequestType header of "BrokerJSRequest",
     * compared without case, gives type 1 with batched blocks. An attached brokerRequest gives
     * type 2, streamed. Anything else gives type 0, a plain request.
     */
    public final HttpRequest buildSimplifiedRequest(HttpRequest httpRequest) {
        String taskId = httpRequest.requestKey;
        String isBrokerReq = httpRequest.getHeader("BrokerRequestType");
        String eventCode = httpRequest.getHeader("cJSEvent");
        String nodeId = httpRequest.getHeader("iJSNode");
        RequestMeta requestMeta = (RequestMeta) cache.get(taskId);
        BrokerSimplifiedRequest brokerRequest;

        if (isBrokerReq != null && isBrokerReq.equalsIgnoreCase("BrokerJSRequest")) {
            brokerRequest = new BrokerSimplifiedRequest();
            brokerRequest.type = 1;

            // cJSEvent and iJSNode must be numeric when present, or parsing throws
            // NumberFormatException.
            if (eventCode != null && eventCode.length() > 0) {
                brokerRequest.subType = Byte.parseByte(eventCode);
            }

            if (nodeId != null && nodeId.length() > 0) {
                brokerRequest.subCount = Integer.parseInt(nodeId);
            }

            brokerRequest.subIndexes = httpRequest.paramIds;
            boolean encrypt = Dispatcher.getProtocolType(httpRequest.url) == 5;

            if (encrypt) {
                Cipher batchCipher = new Cipher();
                // encBatch is a separate array, so the request's own bodies stay as they are.
                byte[][] encBatch = new byte[httpRequest.paramValues.length][];

                for (int i = 0; i < httpRequest.paramValues.length; i++) {
                    encBatch[i] = batchCipher.process(Config2.cipherKey, httpRequest.paramValues[i], 1);
                }

                brokerRequest.encryptMode = 1;
                brokerRequest.subBlocks = encBatch;
            } else {
                brokerRequest.subBlocks = httpRequest.paramValues;
            }
        } else if (httpRequest.brokerRequest != null) {
            brokerRequest = httpRequest.brokerRequest;
            brokerRequest.type = 2;

            // A file is opened only when no handle is open yet, a path is set and storage is
            // available; its size becomes the total streamed size.
            if (brokerRequest.fileHandle < 0 && brokerRequest.filePath != null) {
                if (Config2.hasStorage()) {
                    brokerRequest.fileHandle = FileStore.openFile(brokerRequest.filePath, "", 1);
                    brokerRequest.fileSize = (int) FileStore.fileSize(brokerRequest.fileHandle);
                }
            }

            // This header must be set before fillRequestInfo runs below, because that is where the
            // header block is built from the request's headers.
            httpRequest.setHeader("Cache-Control", "no-cache");
            brokerRequest.streaming = 1;
            brokerRequest.totalSize = brokerRequest.fileSize;

            if ("POST".equals(httpRequest.method)) {
                if (httpRequest.body != null) {
                    brokerRequest.body = httpRequest.body;
                }
            }
        } else {
            brokerRequest = new BrokerSimplifiedRequest();
            brokerRequest.type = 0;

            if ("POST".equals(httpRequest.method)) {
                if (httpRequest.body != null) {
                    boolean encrypt = Dispatcher.getProtocolType(httpRequest.url) == 5;

                    if (encrypt) {
                        Cipher bodyCipher = new Cipher();
                        brokerRequest.encryptMode = 1;
                        byte[] encrypted = bodyCipher.process(Config2.cipherKey, httpRequest.body, 1);
                        brokerRequest.body = encrypted;
                    } else {
                        brokerRequest.body = httpRequest.body;
                    }
                }
            } else if (httpRequest.body == null) {
                // A bodiless non-POST to the user or sync index URL becomes a POST with body
                // "lbmnum=" plus the folder count, such as "lbmnum=4". The HTTP request itself is
                // changed too, so fillRequestInfo writes POST and a Content-Length.
                if (httpRequest.originalUrl.startsWith(Config.userUrl) || httpRequest.originalUrl.startsWith(Config.syncIndexUrl)) {
                    StringBuffer query = new StringBuffer();
                    query.append("lbmnum=").append(ActiveScreen.countFolders());
                    brokerRequest.body = query.toString().getBytes();
                    httpRequest.body = brokerRequest.body;
                    httpRequest.method = "POST";
                }
            }
        }

        // All five locals name the same BrokerSimplifiedRequest, so every write below goes into
        // one object.
        BrokerSimplifiedRequest payloadStruct = brokerRequest;
        RequestMeta metaSnapshot = requestMeta;
        String taskKey = taskId;
        BrokerSimplifiedRequest bodyPayload = brokerRequest;
        BrokerSimplifiedRequest coreData = brokerRequest;

        coreData.data = Config2.getData();
        bodyPayload.model = Config2.getModel();
        // The request key must parse as an int and is then narrowed to a short, so 40000 becomes
        // -25536.
        bodyPayload.width = (short) Integer.parseInt(taskKey);
        bodyPayload.token = Config2.token;
        bodyPayload.locale = Config2.getLocale();

        // Version is sent only when RequestMeta is cached for this key.
        if (metaSnapshot != null) {
            bodyPayload.version = metaSnapshot.version;
        }

        // Runs after the branches above because it reads the method, body and headers those
        // branches may have changed.
        fillRequestInfo(brokerRequest, httpRequest, requestMeta);
        byte[] payload = serializeObject(httpRequest.serviceId, "Simplified", payloadStruct);
        return wrapPostRequest(httpRequest, payload);
    }

    /**
     * Writes the broker request's body to the communicator's output, either its cached bytes in
     * one write or its file read in Config.bufferSize chunks. It returns the bytes written, -1 on
     * IOException, or the count so far on any other Throwable.
     */
    public static int transferStream(HttpRequest request, HttpCommunicator communicator) {
        int totalTransferred = 0;

        try {
            BrokerSimplifiedRequest brokerReq = request.brokerRequest;

            if (brokerReq.cachedBytes != null) {
                totalTransferred = brokerReq.cachedBytes.length;
                communicator.outputStream.write(brokerReq.cachedBytes, 0, totalTransferred);
            } else {
                InputStream fileInput = FileStore.openInputStream(brokerReq.fileHandle);

                if (fileInput != null) {
                    if (communicator.outputStream != null) {
                        byte[] buf = new byte[Config.bufferSize];
                        int bytesRead;

                        // Stops at end of file, on a read of 0 bytes, or when the communicator
                        // reports the request cancelled.
                        while ((bytesRead = fileInput.read(buf)) > 0 && !communicator.isCancelled(request)) {
                            communicator.outputStream.write(buf, 0, bytesRead);
                            totalTransferred += bytesRead;
                            Vector progressInfo = new Vector(1);
                            // Progress is sent as message 5001 in whole kilobytes by integer
                            // division, so 5000 of 20000 bytes reports "4" of "19".
                            progressInfo.addElement(String.valueOf(totalTransferred / 1024));
                            progressInfo.addElement(String.valueOf(brokerReq.fileSize / 1024));
                            communicator.postMessage(5001, request, progressInfo);
                        }
                    }
                }
            }

            return totalTransferred;
        } catch (IOException ioEx) {
            return -1;
        } catch (Throwable t) {
            return totalTransferred;
        } finally {
            // When the body came from a file, the handle is closed and reset to -1 whatever the
            // outcome, so a later build opens the file afresh.
            if (request.brokerRequest != null) {
                if (request.brokerRequest.cachedBytes == null) {
                    FileStore.closeFile(request.brokerRequest.fileHandle);
                    request.brokerRequest.fileHandle = -1;
                }
            }
        }
    }

    /**
     * Takes the parser for url out of the pending table, clears its buffers, counters and
     * references, and sets its state to 2. The parser is not put back, and an unknown url does
     * nothing.
     */
    public final void resetPending(String url) {
        ResponseParser parser = (ResponseParser) pending.remove(url);

        if (parser != null) {
            ResponseParser p = parser;
            parser.maxLength = 0;
            p.totalRead = 0;
            p.position = 0;
            p.carry = null;
            p.request = null;
            p.segmentRead = 0;
            p.headerVectors = null;
            p.transferResponse = null;
            p.currentBlock = null;
            p.pendingImage = null;
            p.pendingFrame = null;
            p.output.clear();
            p.state = 2;
        }
    }
}
