/*
 * Runs a worker thread that takes HTTP requests from the transport's task queue, sends each one,
 * and reports every outcome as a Packet through the transport's dispatcher. run loops while the
 * transport is running and calls fetch for each request. fetch follows up to five redirects,
 * writes POST bodies and uploads, maps failures to status codes, and may call itself again to
 * retry. For 200/206 answers it calls readResponse, which streams the body, unpacks compressed
 * content and dispatches results in chunks. The fields connection, inputStream and outputStream
 * carry the open exchange between these methods, and closeConnection is the only place they are
 * released. The fields aborted, lastKey and lastActivityTime feed isCancelled and checkTimeout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Worker thread: takes HttpRequest objects from the transport's task queue,
 * performs the HTTP exchange (following redirects, WAP fallback)
 * and dispatches the received data.
 */
final class HttpCommunicator extends Thread {

    /**
     * Session key of the request being fetched. run clears it before each poll, so checkTimeout
     * reads null as idle.
     */
    String  lastKey;
    String  lastUrl;
    /**
     * Reset at the start of each task; when set, isCancelled reports true and fetch's error path
     * sends no failure packet.
     */
    boolean aborted;

    private final HttpTransport owner;   // outer object
    /**
     * Reset to true for each task; fetch's network-error path retries only while it is set and
     * clears it to limit further retries.
     */
    private boolean retryAllowed;
    private HttpConnection connection;
    private DataInputStream inputStream;
    OutputStream outputStream;
    /**
     * Stamped by run at task start and end and zeroed by closeConnection; checkTimeout measures
     * idle time from it.
     */
    private long lastActivityTime;

    HttpCommunicator(HttpTransport transport) {
        this.owner = transport;
        this.lastKey = null;
        this.lastUrl = null;
        this.aborted = false;
        this.retryAllowed = true;
        this.connection = null;
        this.inputStream = null;
        this.outputStream = null;
        this.lastActivityTime = 0;
    }

    // --------------------------------------------------------
    // Thread.run()
    // --------------------------------------------------------
    public final void run() {
        // Any Throwable from one task is swallowed below, so only stopping the transport ends this
        // thread.
        while (HttpTransport.isRunning(owner)) {
            try {
                this.aborted = false;
                this.retryAllowed = true;
                this.lastKey = null;
                this.lastUrl = null;

                // Wait for a task
                HttpRequest req = null;
                // Threads at normal priority pass that priority to the queue, all others pass 0,
                // so differently prioritized workers can poll for different work.
                if (this.getPriority() == Thread.NORM_PRIORITY) {
                    req = (HttpRequest) HttpTransport.getTaskQueue(owner).pollTask(Thread.NORM_PRIORITY, 
                                                    HttpTransport.getRequestKey(owner), 0L);
                } else {
                    req = (HttpRequest) HttpTransport.getTaskQueue(owner).pollTask(
                                                    0, 
                                                    HttpTransport.getRequestKey(owner), 0L);
                }

                // Skip cancelled requests
                if (req.cancelled) {
                    continue;
                }

                // Check memory before fetching
                MediaUtil.isMemoryAvailable();

                this.aborted = false;
                this.lastKey = req.sessionKey;
                this.lastUrl = req.url;
                this.lastActivityTime = Config2.currentTimeMillis();

                // Perform fetch
                fetch(req, true);

                this.lastActivityTime = Config2.currentTimeMillis();

            } catch (Throwable t) {
                // Swallow - keep the download thread alive
            }
        }
    }

    // --------------------------------------------------------
    // fetch(HttpRequest req, boolean allowWmlFallback)
    // --------------------------------------------------------
    private void fetch(HttpRequest req, boolean allowWmlFallback) {
        // Stays empty; it is sent as the message item of the failure packet.
        String statusMessage = "";
        int statusCode = 0;
        // Cleared only after a 200/206 body has been read, so every other exit reaches the error
        // handling below.
        boolean failed = true;

        // Captured once so that a session change during the exchange can be detected after the
        // response code arrives.
        int sessionId = HttpTransport.getSessionId();
        int redirectCount = 0;
        String usedUrl = null;
        boolean networkError = false;

        try {
            HttpTransport.setLastActivity(System.currentTimeMillis());

            // Merge user headers
            req.userHeaders = HttpTransport.getUserHeaders();

            // Prepare the request
            req.prepare();

            // Each pass is one hop; a 301/302 rewrites req.requestUrl and loops, any other code
            // breaks out.
            while (true) {
                // Blocked word filter
                if (Config2.blockedWords != null) {
                    // Substring match anywhere in the URL; a hit posts 5005 and returns, so no
                    // failure packet is sent, though the finally block still runs.
                    Enumeration e = Config2.blockedWords.elements();
                    while (e.hasMoreElements()) {
                        String bw = (String) e.nextElement();
                        if (req.requestUrl.indexOf(bw) != -1) {
                            postMessage(5005, req, null);
                            return;
                        }
                    }
                }

                // Check for cancellation
                if (isCancelled(req)) {
                    // Thrown as IOException, so it takes the network-error path, but the error
                    // handling checks isCancelled first and returns quietly.
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + req.displayUrl);
                }

                // Build the request
                boolean persistentConn = true;
                // Only types 55 and 101 are rebuilt; all other types are sent as they are.
                HttpRequest builtReq = req;

                // Type 55 is rebuilt as a simplified request on a non-persistent connection, type
                // 101 as a push request; other types are sent as they are.
                if (req.type == 55) {
                    builtReq = HttpTransport.getRequestBuilder(owner).buildSimplifiedRequest(req);
                    persistentConn = false;
                } else if (req.type == 101) {
                    builtReq = HttpTransport.getRequestBuilder(owner).buildPushRequest(req);
                }

                // The URL actually sent, later passed to Config2.computeDelay when deciding on a
                // retry.
                usedUrl = builtReq.requestUrl;

                // Close previous connection
                closeConnection(HttpTransport.isKeepAlive());

                // Open connection
                this.connection = HttpTransport.openConnection(owner, builtReq, sessionId, true, persistentConn);
                if (this.connection == null) {
                    throw new IOException("get http connection fail.");
                }

                // For POST: send body
                if (builtReq.method.equals("POST")) {
                    // Content-Length counts the body plus any positive upload size from
                    // builtReq.brokerRequest, e.g. a 200-byte body with a 5000-byte file gives
                    // 5200, since the file is streamed after the body.
                    byte[] reqBody = builtReq.body;
                    if (reqBody != null) {
                        // Body length plus the size of an attached upload
                        int contentLength = 0;
                        if (builtReq.body != null) {
                            contentLength = builtReq.body.length;
                            if (builtReq.brokerRequest != null && builtReq.brokerRequest.fileSize > 0) {
                                contentLength += builtReq.brokerRequest.fileSize;
                            }
                        }
                        connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
                        // Kept in the field so closeConnection can close it.
                        outputStream = ((OutputConnection)this.connection).openOutputStream();
                        outputStream.write(reqBody);
                        // The transport adds the bytes to its count.
                        HttpTransport.addBytesSent(reqBody.length);
                    } else {
                        connection.setRequestProperty("Content-Length", "0");
                    }
                    // If there's a file to upload
                    if (req.brokerRequest != null) {
                        // The upload is taken from req, not builtReq. A byte count of zero or less
                        // is a failure; the plain Exception below is caught as Throwable, giving
                        // 6000 with no retry.
                        int fileBytes = RequestBuilder.transferStream(req, this);
                        if (fileBytes > 0) {
                            HttpTransport.addBytesSent(fileBytes);
                        } else {
                            throw new Exception("http send file fail.");
                        }
                    }
                }

                // Get response code
                int responseCode = this.connection.getResponseCode();
                statusCode = responseCode;
                req.responseCode = responseCode;

                // Check for cancellation
                if (isCancelled(req)) {
                    throw new Exception("HttpCommunicator closed or msg caceled! url=" + req.displayUrl);
                }

                // Notify receiving started (first hop only)
                if (redirectCount == 0) {
                    // Posted only on the first hop, so redirects do not repeat the start notice.
                    postMessage(5000, req, null);
                }
                HttpTransport.markBusy(true);

                // Session tracking
                if (HttpTransport.getPendingCount() == 0 || HttpTransport.getSessionId() != sessionId) {
                    HttpTransport.resetSession(owner, sessionId);
                    HttpTransport.setCachedId(sessionId);
                }

                HttpTransport.handleUrlResult(owner, req.requestUrl, true);

                // Also taken once five redirects have been followed: a sixth 301/302 is neither
                // 200 nor 206, so it breaks with failed still true and the 3xx code as status.
                if ((responseCode != 302 && responseCode != 301) || redirectCount >= 5) {
                    // Range request answered with 200/416 - cancel
                    String rangeHeader;
                    // A type 56 request that carries a Range header but gets 200 or 416 instead of
                    // 206 posts 6009 with Boolean false and returns without a failure packet.
                    if ((responseCode == 200 || responseCode == 416) && req.type == 56
                            && (rangeHeader = req.getHeader("range")) != null && rangeHeader.length() > 0) {
                        Vector cancelData = new Vector();
                        cancelData.addElement(new Boolean(false));
                        postMessage(6009, req, cancelData);
                        return;
                    }

                    // Handle 200/206 (success / partial content)
                    if (responseCode == 200 || responseCode == 206) {
                        // readResponse may itself refetch for WML; either way a normal return
                        // counts as success here.
                        readResponse(this.connection, req, allowWmlFallback);
                        failed = false;
                    }
                    // Codes such as 404 break with failed still true, and the HTTP code becomes
                    // the reported status.
                    break;
                }

                // Handle redirect (302/301)
                String newUrl = this.connection.getHeaderField("Location");
                // Cookies set by the redirect response are stored before the next hop.
                owner.cookieManager.saveConnectionCookies(req.requestUrl, this.connection);
                if (newUrl == null) {
                    throw new IOException("Redirect failed!");
                }
                // Closes here only when keep-alive is off; otherwise the close at the top of the
                // loop handles it.
                closeConnection(!HttpTransport.isKeepAlive());
                // A relative Location is resolved against the URL that produced the redirect.
                String resolvedUrl = Dispatcher.resolveUrl(newUrl, req.requestUrl);
                req.setHeader("Referer", req.requestUrl);
                req.requestUrl = resolvedUrl;
                // The next hop is always sent as GET, with the old URL as Referer.
                req.method = "GET";
                redirectCount++;
            }

        } catch (IllegalArgumentException e) {
            // Status codes: 6003 for illegal arguments (including a bad Content-Length, since
            // NumberFormatException is one), 6001 for connection or I/O errors, 6004 for security,
            // 6005 for memory, 6000 for anything else.
            statusCode = 6003;
        } catch (ConnectionNotFoundException e) {
            // Caught before IOException, so, unlike other I/O errors, it does not report the URL
            // as failed to the transport.
            networkError = true;
            statusCode = 6001;
        } catch (IOException e) {
            networkError = true;
            statusCode = 6001;
            HttpTransport.handleUrlResult(owner, req.requestUrl, false);
        } catch (SecurityException e) {
            statusCode = 6004;
        } catch (OutOfMemoryError e) {
            Context.getInstance().notifyMemory(2, true);
            statusCode = 6005;
        } catch (Throwable t) {
            statusCode = 6000;
        } finally {
            // Runs on every exit, including the blocked-word and range returns; with keep-alive
            // on, the connection stays open for the next fetch or for checkTimeout.
            closeConnection(!HttpTransport.isKeepAlive());
        }

        // Error handling
        try {
            // Reached on any failure; cancelled or aborted requests end silently.
            if (failed && !this.aborted) {
                if (isCancelled(req)) {
                    return; // Cancelled message or communicator
                }

                if (networkError) {
                    // Only network errors are retried: type 100 uses hint "9", type 56 is never
                    // retried, and every other type uses "10".
                    String hintPrefix = null;
                    if (req.type == 100) {
                        hintPrefix = "9";
                    } else if (req.type != 56) {
                        hintPrefix = "10";
                    }

                    if (hintPrefix != null) {
                        // The delay only decides whether retrying stays allowed; no wait happens
                        // here.
                        int delay = Config2.computeDelay(hintPrefix, usedUrl);
                        if (retryAllowed) {
                            // With "9", a positive delay keeps retrying allowed for a later
                            // failure, and a zero or negative one allows just this retry. With
                            // "10", retryAllowed is cleared, so the type gets one retry per task.
                            if (delay <= 0) {
                                retryAllowed = false;
                            }
                            if ("9".equals(hintPrefix)) {
                                req.setHint(Config2.getProperty("9"));
                                if (req.countRetry) {
                                    owner.retryCount++;
                                }
                            } else if ("10".equals(hintPrefix)) {
                                retryAllowed = false;
                            }
                            // The retry reruns the whole exchange on the same request; its own
                            // outcome is reported, so this call returns at once.
                            fetch(req, allowWmlFallback);
                            return;
                        }
                    }
                }

                // Failure is reported twice: a 5003 message, then a packet whose code is the final
                // status and whose items are the request and the status message.
                postMessage(5003, req, null);
                req.responseCode = statusCode;

                Packet packet = new Packet((byte) 2, statusCode, req.url, req.sessionKey, null);
                packet.addItem(req);
                packet.addItem(statusMessage);
                HttpTransport.getDispatcher(owner).dispatch(packet, Thread.NORM_PRIORITY);

                // After a failure, a set finished flag on the transport marks the owner finished.
                if (HttpTransport.isFinishedFlag(owner)) {
                    owner.setFinished(true);
                    return;
                }
            }
        } catch (Throwable t) {
        }
    }

    // --------------------------------------------------------
    // readResponse(HttpConnection conn, HttpRequest req, boolean allowWmlFallback)
    // Read response data from connection
    // --------------------------------------------------------
    private void readResponse(HttpConnection conn, HttpRequest req, boolean allowWmlFallback) throws IOException {
        // Flag fetch requests made while an msid is set and no next time is scheduled
        int msidIndex = req.requestUrl.indexOf(Config.fetchNewUrl);
        // A fetch to Config.fetchNewUrl made while a non-empty msid is held and Config2.nextTime
        // is 0 posts 5006 and sets Config2.fatal; the body is still read.
        String msid = CookieManager.getInstance().getMsid();
        if (msidIndex >= 0 && msid != null && msid.length() > 0 && Config2.nextTime == 0) {
            postMessage(5006, req, null);
            Config2.fatal = true;
        }

        // Local monitor used only for the 200 ms pause when a read returns no bytes.
        Object lock = new Object();
        String contentType = ((ContentConnection)conn).getType();

        try {
            // A missing content type becomes "", so the WML checks below simply fail.
            String ct = (contentType == null) ? "" : contentType.toLowerCase();

            // Handle WML/WMLC
            if (allowWmlFallback && (ct.indexOf("text/vnd.wap.wml") != -1 ||
                                     ct.indexOf("application/vnd.wap.wmlc") != -1)) {
                // The connection is closed whatever the keep-alive setting, and the refetch passes
                // false, so a second WML answer is read as ordinary data instead of looping.
                closeConnection(true);
                fetch(req, false);
                return;
            }

            // Save response headers from connection
            try {
                // A failure while copying headers is swallowed, so missing headers never stop the
                // body read.
                req.setHeader("Content-Type", ct);
                String cacheControl = conn.getHeaderField("cache-control");
                if (cacheControl != null) {
                    req.setHeader("cache-control", cacheControl);
                }
                req.setHeader("last-modified", Long.toString(conn.getLastModified()));
                req.setHeader("Content-Length", conn.getHeaderField("Content-Length"));
                req.setHeader("Content-Disposition", conn.getHeaderField("Content-Disposition"));
                req.setHeader("Content-Range", conn.getHeaderField("Content-Range"));
            } catch (Exception e) {}

            // Save cookies
            owner.cookieManager.saveConnectionCookies(req.requestUrl, conn);

            // Read content-length
            String lenStr = conn.getHeaderField("Content-Length");
            if (lenStr != null && lenStr.length() > 0) {
                // A non-numeric value throws NumberFormatException, which fetch reports as 6003.
                req.contentLength = Integer.parseInt(lenStr);
            }

            // Open input stream
            this.inputStream = ((InputConnection)conn).openDataInputStream();
            byte[] buf = new byte[1024]; // 1KB read buffer
            boolean gzipFlag = false;

            // Decode compressed content
            InputStream readStream = this.inputStream;
            InflaterStream inflaterStream = null;

            String encoding = conn.getHeaderField("Content-Encoding");
            if (encoding != null && encoding.length() > 0) {
                // Any non-empty Content-Encoding value routes reads through InflaterStream.
                inflaterStream = new InflaterStream(this.inputStream, 1024, 1, true);
                readStream = inflaterStream;
                gzipFlag = true;
            }

            ByteArrayBuilder chunkBuffer = null;
            boolean isEof;

            // Read loop
            do {
                // Check for cancellation
                if (isCancelled(req)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + req.displayUrl);
                }

                // Read bytes
                int bytesRead = readStream.read(buf);
                // Only -1 ends the loop; a 0 result waits and reads again.
                isEof = bytesRead < 0;

                // Check for cancellation again
                if (isCancelled(req)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url=" + req.displayUrl);
                }

                // Handle no data (would block)
                if (bytesRead == 0) {
                    synchronized (lock) {
                        try {
                            lock.wait(200L);
                        } catch (InterruptedException e) {}
                    }
                } else {
                    // Track bytes
                    if (bytesRead > 0) {
                        if (gzipFlag) {
                            // With compressed content the count is the inflater's total output,
                            // not a sum of reads.
                            req.bytesRead = inflaterStream.getBytesOut();
                        } else {
                            req.bytesRead += (long) bytesRead;
                        }
                    }

                    // Process data
                    boolean hasMoreData = !isEof;
                    Object[] resultList = null; // result array

                    // Type 55 collects data in chunkBuffer and hands it to a ResponseParser only
                    // once Config.bufferSize bytes are held or the stream has ended.
                    if (req.type == 55) {
                        // Streaming parse mode
                        if (chunkBuffer == null) {
                            chunkBuffer = new ByteArrayBuilder((byte)1, Config.bufferSize);
                            chunkBuffer.ensureCapacity(512);
                        }
                        if (bytesRead > 0) {
                            chunkBuffer.write(buf, 0, bytesRead);
                        }
                        // Only process when buffer is full or data is complete
                        if (hasMoreData && chunkBuffer.size() < Config.bufferSize) {
                            // In a do-while, continue jumps to the !isEof test, so reading simply
                            // resumes.
                            continue;
                        }
                        // Requests that are not partial keep filling the buffer past the threshold
                        // and are parsed once, at end of stream.
                        if (req.partial || !hasMoreData) {
                            byte[] chunk = chunkBuffer.toByteArray();
                            if (!hasMoreData) {
                                chunkBuffer.clear();
                                chunkBuffer = null;
                            } else {
                                // With more data coming, compact keeps the builder for the next
                                // chunk; at the end it is cleared and dropped.
                                chunkBuffer.compact();
                            }

                            // Get or create response parser
                            RequestBuilder rb = HttpTransport.getRequestBuilder(owner);
                            ResponseParser rp = null;
                            int chunkLen = chunk.length;
                            // One parser per pendingKey lives in rb.pending across chunks, so
                            // parsing state survives between reads until resetPending in the
                            // finally block.
                            if (rb.pending.containsKey(req.pendingKey)) {
                                rp = (ResponseParser)rb.pending.get(req.pendingKey);
                            } else {
                                rp = new ResponseParser();
                                rb.pending.put(req.pendingKey, rp);
                            }

                            // Parse chunk
                            Object[] parsed = rp.processChunk(req, chunk, 0, chunkLen, hasMoreData);
                            BrokerTransferResponse transferResp = rp.transferResponse;

                            // Store parsed response in request
                            if (transferResp != null && transferResp.payload != null) {
                                req.options = transferResp.payload;
                            }
                            if (transferResp != null) {
                                req.cacheTag = transferResp.flag;
                            }

                            // Cache results once the data is complete
                            if (!hasMoreData) {
                                if (transferResp != null) {
                                    RequestMeta transferEntry = new RequestMeta();
                                    transferEntry.charset = transferResp.name;
                                    transferEntry.version = transferResp.message;
                                    rb.cache.put(req.requestKey, transferEntry);
                                }
                                // Save parsed header groups to the cookie store
                                Vector[] headerGroups = rp.headerVectors;
                                if (headerGroups != null) {
                                    rb.cookieStore.saveCookies(req.requestUrl, headerGroups);
                                }

                                // The last parsed request is marked done; if the parser yielded
                                // nothing, req itself is wrapped and marked done so completion
                                // still gets dispatched.
                                if (parsed != null && parsed.length > 0) {
                                    ((HttpRequest)parsed[parsed.length - 1]).done = true;
                                } else {
                                    parsed = new Object[1];
                                    req.done = true;
                                    parsed[0] = req;
                                }
                            }
                            resultList = parsed;

                            // Can be null only while more data remains; it ends the read early.
                            if (resultList == null) {
                                break;
                            }
                        }
                    } else {
                        // Non-streaming mode: append to request buffer
                        req.writeBody(buf, 0, bytesRead, hasMoreData);
                        resultList = new Object[1];
                        resultList[0] = req;
                        // Waits until the buffer reaches Config.bufferSize or the stream ends.
                        if (hasMoreData && req.buffer.size() < Config.bufferSize) {
                            continue; // Buffer not full, keep reading
                        }
                    }

                    // Process results and send progress
                    if (req.partial || !hasMoreData) {
                        // For service requests, parse response when done
                        if (req.type == 101) {
                            // Type 101 dispatches nothing until the whole body is in and has been
                            // parsed.
                            if (hasMoreData) {
                                continue; // Still receiving
                            }
                            RequestBuilder.parseSprResponse(req);
                        }

                        Vector progressInfo = new Vector(1);
                        // Progress is whole kilobytes, e.g. 2500 bytes gives "2".
                        progressInfo.addElement(String.valueOf(req.bytesRead / 1024L));
                        if (bytesRead > 0) {
                            // At end of stream bytesRead is -1, so the final pass dispatches
                            // results but posts no progress message.
                            postMessage(5002, req, progressInfo);
                        }

                        // Dispatch results
                        if (resultList != null) {
                            for (int i = 0; i < resultList.length; i++) {
                                HttpRequest resultReq = (HttpRequest)resultList[i];
                                // Each result goes out as its own packet with code 1000.
                                Packet packet = new Packet((byte) 2, 1000,
                                    resultReq.url, resultReq.sessionKey, null);
                                packet.addItem(resultReq);
                                HttpTransport.getDispatcher(owner).dispatch(packet, Thread.NORM_PRIORITY);
                            }
                            try {
                                // A 5 ms pause after each batch of dispatches.
                                Thread.sleep(5L);
                            } catch (InterruptedException e) {}
                        }
                    }

                    // Update total bytes read
                    if (!hasMoreData) {
                        inflaterStream = null;
                        // The request's byte count is added to the transport total once, at end of
                        // stream.
                        HttpTransport.setBytesRead(HttpTransport.totalBytes() + req.bytesRead);
                    }
                }
            } while (!isEof);
        } finally {
            // Cleanup
            try {
                // The parser entry is removed even when reading failed or was cancelled.
                if (HttpTransport.getRequestBuilder(owner) != null) {
                    HttpTransport.getRequestBuilder(owner).resetPending(req.pendingKey);
                }
            } catch (Exception e) {}
        }
    }

    // --------------------------------------------------------
    // isCancelled(HttpRequest req)
    // --------------------------------------------------------
    protected final boolean isCancelled(HttpRequest req) {
        // True once the transport stops, this worker is aborted, or the request itself is
        // cancelled.
        if (!HttpTransport.isRunning(owner) || this.aborted || req.cancelled) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------
    // closeConnection(boolean closeAll)
    // --------------------------------------------------------
    private void closeConnection(boolean closeAll) {
        // Callers pass keep-alive flags directly, so false leaves everything open.
        if (!closeAll) {
            return;
        }
        System.currentTimeMillis();
        // Zeroing stops checkTimeout from acting on an already closed connection.
        this.lastActivityTime = 0;
        // Each close error is swallowed and the field is nulled regardless, so one failing stream
        // never blocks releasing the others.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            } finally {
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            } finally {
                outputStream = null;
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            } finally {
                connection = null;
            }
        }
    }

    // --------------------------------------------------------
    // postMessage(int msgId, HttpRequest req, Vector data)
    // --------------------------------------------------------
    protected final void postMessage(int msgId, HttpRequest req, Vector data) {
        // Items are the request followed by the data vector, which may be null.
        Packet packet = new Packet((byte) 2, msgId, req.url, req.sessionKey, null);
        packet.addItem(req);
        packet.addItem(data);
        HttpTransport.getDispatcher(owner).dispatch(packet, Thread.NORM_PRIORITY);
    }

    // --------------------------------------------------------
    // checkTimeout()
    // --------------------------------------------------------
    protected final void checkTimeout() {
        // Closes only a connection left open by keep-alive while the worker is idle, when more
        // than 900000 ms (15 minutes) have passed since the last activity.
        if (connection != null && this.lastKey == null &&
            this.lastActivityTime > 0 && 
            Config2.currentTimeMillis() - this.lastActivityTime > 900000L) {
            // Force socket close on timeout
            closeConnection(true);
        }
    }
}
