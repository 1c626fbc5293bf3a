/*
 * Starts the emulator, a local origin HTTP server and the broker server from stub.StubServer, and
 * points the program at them through the stub.origin and browser.server system properties. It then
 * fetches pages through PageLoader2 and checks what the parsed page, the origin and a registered
 * listener see. The fetch helper registers an Events listener under a group, starts the fetch,
 * looks up the BrowserPage cached for that group and polls until its done flag is set. The origin
 * handler records every requested path in the shared paths vector and, for /submit, the method,
 * body and Cookie header in static fields read by the POST test. Each test uses its own group
 * name, so pages and listeners stay under separate keys.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages fetched the way PageController fetches them (PageLoader2.fetchPage) through the broker
 * stand-in from a small local origin, and what reaches the page and the origin.
 */
public class BrokerFetchTest {
    /**
     * Holds one title, a text paragraph, a link, an image and a form with six controls in this
     * order: text, password, checkbox, radio, select (second option selected) and submit;
     * pageArrivesDecoded indexes the form members by this order.
     */
    static final String PAGE = "<html><head><title>Hi there</title></head><body><p>Hello world</p>"
            + "<a href='/next'>Next page</a><img src='/pic.png' alt='pic'>"
            + "<form action='/submit' method='post'><input type='text' name='q' value='abc'>"
            + "<input type='password' name='pw'><input type='checkbox' name='c' checked>"
            + "<input type='radio' name='r' value='1'><select name='s'><option value='a'>A</option>"
            + "<option value='b' selected>B</option></select><input type='submit' value='Go'></form></body></html>";
    /** A 1x1 PNG. */
    static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0,
            0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, 96, 0, 2, 0, 0, 5, 0, 1, 122, 94, -85, 63, 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Set by the origin's handler thread on each /submit request, so they always hold only the
     * latest one, which the POST test reads after its fetch is done.
     */
    static String lastMethod, lastBody, lastCookie;
    /**
     * Every request path the origin sees, across all tests; Vector is synchronized, so the handler
     * thread can add while a test polls it with contains.
     */
    static final Vector paths = new Vector();

    /** The events the page of one group receives. */
    static class Events implements TaskListener {
        /**
         * Each callback stores only the event code, so tests can check which codes arrived but not
         * their order, key or values.
         */
        final Vector codes = new Vector();

        public void onStateChange(int event, Vector values) {
            codes.addElement(new Integer(event));
        }

        public void onStateChanged2(int event, String key, Object obj, Vector values) {
            codes.addElement(new Integer(event));
        }

        public void onEvent(int event, String key, String value) {
            codes.addElement(new Integer(event));
        }

        /**
         * Vector.contains uses equals, so a freshly boxed Integer matches a stored code of the
         * same value.
         */
        boolean has(int code) {
            return codes.contains(new Integer(code));
        }
    }

    /**
     * The origin is started and published as stub.origin before the broker server is started, and
     * browser.server is then set to the broker's port.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Emu.start();
        // Port 0 lets the system choose a free port, which is read back for the system property;
        // the backlog is 8.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Only the path is compared, so a query string does not change which branch
                // answers.
                String path = ex.getRequestURI().getPath();
                paths.addElement(path);
                // The default page answers /submit with 200; any unmatched path, /next included,
                // gets this same page but with status 404.
                byte[] body = "<html><head><title>Done</title></head><body>Thanks</body></html>".getBytes("UTF-8");
                int status = 200;
                if (path.equals("/page")) {
                    body = PAGE.getBytes("UTF-8");
                    // Path=/ makes the cookie apply to /submit as well, which
                    // postBodyAndCookieReachOrigin relies on.
                    ex.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
                } else if (path.equals("/refresh")) {
                    // A one second refresh to /next; metaRefreshFiresForTheTarget waits for /next
                    // to appear in paths.
                    body = "<html><head><meta http-equiv='refresh' content='1;url=/next'></head><body>Wait</body></html>".getBytes("UTF-8");
                } else if (path.equals("/pic.png")) {
                    body = PNG;
                } else if (path.equals("/submit")) {
                    lastMethod = ex.getRequestMethod();
                    lastCookie = ex.getRequestHeaders().getFirst("Cookie");
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    // Reads the request body one byte at a time until read returns -1.
                    for (int c; (c = in.read()) >= 0; ) {
                        b.write(c);
                    }
                    lastBody = b.toString("UTF-8");
                } else {
                    status = 404;
                }
                // The type is picked by suffix alone: .png paths get image/png, everything else
                // UTF-8 HTML.
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
                // The exact body length is sent, so the response is not chunked.
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        origin.start();
        System.setProperty("stub.origin", "http://127.0.0.1:" + origin.getAddress().getPort());
        HttpServer broker = stub.StubServer.start(0);
        System.setProperty("browser.server", "http://127.0.0.1:" + broker.getAddress().getPort());
        AppManager.pulse();
    }

    /** Fetches like PageController: a group, a request; returns the page created for it once done. */
    static BrowserPage fetch(String group, HttpRequest request, Events events) {
        // The listener is registered under the group before fetchPage starts, so events raised
        // while the fetch runs can reach it.
        CacheManager.getInstance().session.register(group, events);
        assertNotNull(PageLoader2.getInstance().fetchPage(group, request));
        // The page is looked up by group name, so reusing a group returns the page of the latest
        // fetch for it.
        final BrowserPage page = CacheManager.getInstance().findEntry(group);
        assertNotNull(page);
        // Polls page.done for up to 10 seconds; a fetch that never finishes fails the test here.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return page.done;
            }
        }, 10000));
        return page;
    }

    /**
     * Scans page.host.items in order and returns the first element whose type matches and, unless
     * value is null, whose attribute attr equals value; returns null when none matches.
     */
    static Element find(BrowserPage page, int type, int attr, String value) {
        for (int i = 0; i < page.host.items.size(); i++) {
            Element e = (Element) page.host.items.get(i);
            if (e.type == type && (value == null || value.equals(e.getString((short) attr)))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void pageArrivesDecoded() {
        final Events events = new Events();
        BrowserPage page = fetch("71", new HttpRequest("http://www.site.example/page"), events);
        assertEquals("Hi there", page.host.title);
        assertNotNull(find(page, 3, 155, "Hello world"));
        Element link = find(page, 3, 155, "Next page");
        // The relative href /next comes back resolved against the page URL as an absolute address.
        assertEquals("http://www.site.example/next", link.getString((short) 110));
        assertNotNull(find(page, 36, 148, "http://www.site.example/pic.png"));
        // The image bytes come back at their full length through the broker.
        assertEquals(PNG.length, PageLoader2.getInstance().loadBytes("http://www.site.example/pic.png").length);
        assertEquals(1, page.host.cards.size());
        WmlCard card = (WmlCard) page.host.cards.get(0);
        assertEquals("http://www.site.example/submit", card.url);
        assertEquals(6, card.members.size());
        TextMessage2 q = (TextMessage2) card.members.elementAt(0);
        assertEquals("q", q.name);
        assertEquals("abc", q.text);
        // Member 1 is the password input and member 5 the submit button, following the control
        // order in PAGE.
        assertEquals(1, ((TextMessage2) card.members.elementAt(1)).kind);
        assertTrue(((TextMessage2) card.members.elementAt(2)).checked);
        ChoiceGroup2 select = (ChoiceGroup2) card.members.elementAt(4);
        assertEquals(2, select.options.size());
        assertEquals(1, select.selected);
        assertEquals(7, ((TextMessage2) card.members.elementAt(5)).kind);
        // Events are delivered asynchronously after done is set, so both codes are awaited for up
        // to 5 seconds.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return events.has(104) && events.has(518);
            }
        }, 5000));
    }

    /** Cookies work with the scroll buffer (browse setting 208, Config2.allowCookies) off. */
    @Test
    public void postBodyAndCookieReachOrigin() {
        // Cookies must still be sent with this flag false; it is set back to true at the end of
        // the test.
        Config2.allowCookies = false;
        // Fetching /page first under group 72 makes the origin set sid=abc123, which the POST
        // under the same group must carry.
        fetch("72", new HttpRequest("http://www.site.example/page"), new Events());
        HttpRequest post = new HttpRequest("http://www.site.example/submit");
        // Giving the request a body makes it a POST, as lastMethod checks; the body must reach the
        // origin unchanged.
        post.body = MediaUtil.encodeUtf8("q=hello&c=on");
        BrowserPage page = fetch("72", post, new Events());
        assertEquals("POST", lastMethod);
        assertEquals("q=hello&c=on", lastBody);
        assertNotNull(lastCookie);
        assertTrue(lastCookie.indexOf("sid=abc123") >= 0);
        // /submit answers with the default page, whose body text is Thanks.
        assertNotNull(find(page, 3, 155, "Thanks"));
        Config2.allowCookies = true;
    }

    @Test
    public void missingPageAndUnreachableOriginEndInErrors() {
        final Events missing = new Events();
        // The origin answers /nothing with 404.
        fetch("73", new HttpRequest("http://www.site.example/nothing"), missing);
        final Events unreachable = new Events();
        // Port 1 on the loopback address is used as an origin the fetch cannot reach.
        fetch("74", new HttpRequest("http://127.0.0.1:1/x"), unreachable);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return missing.has(5013) && missing.has(404) && unreachable.has(5013) && unreachable.has(502);
            }
        }, 5000));
    }

    /** A meta refresh of the page fetches its target once the delay is over. */
    @Test
    public void metaRefreshFiresForTheTarget() {
        fetch("75", new HttpRequest("http://www.site.example/refresh"), new Events());
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return paths.contains("/next");
            }
        }, 10000));
    }

    /** The network check (SplashScreen) reads a probe of the broker server: reachable, then not. */
    @Test
    public void networkCheckReportsTheProbe() {
        HttpTransport.setAllowed(false);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return HttpTransport.isBlocked();
            }
        }, 5000));
        String server = System.getProperty("browser.server");
        // Port 1 makes the probe of the broker fail; the finally block restores the address so
        // later tests reach the broker again.
        System.setProperty("browser.server", "http://127.0.0.1:1");
        try {
            HttpTransport.setAllowed(false);
            assertTrue(Emu.waitFor(new Emu.Cond() {
                public boolean ok() {
                    return !HttpTransport.isAvailable();
                }
            }, 5000));
            assertFalse(HttpTransport.isBlocked());
        } finally {
            System.setProperty("browser.server", server);
        }
    }
}
