package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5/J6/J7/J10 at page level: a PageController driven as ImageBrowserScreen drives it (keys: down
 * scrollDownPage, fire handleBackKey, popup keys handleMenuKey/selectPrevOption; taps:
 * pointerPressed/pointerReleased; the text editor's OK: setInputText; painting commits a loaded
 * page), loading pages through the broker stand-in from a local origin server.
 */
public class PageControllerTest {

    static final String SITE = "http://site.example";
    static final Vector received = new Vector();
    static final Hashtable hits = new Hashtable();
    static final Hashtable pages = new Hashtable();
    static PageController pc;
    static String editorText;
    static Graphics g = null;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        pages.put("/a.html", "<html><head><title>A</title></head><body><p>First page with words</p>"
                + "<p><a href=\"/b.html\">to second</a></p><p>needle here</p><img src=\"/i.png\" alt=\"pic\"></body></html>");
        pages.put("/b.html", "<html><head><title>B</title></head><body><p>Second page</p></body></html>");
        pages.put("/get.html", "<html><head><title>G</title></head><body><form action=\"/submit\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"\"><input type=\"checkbox\" name=\"c\" value=\"1\">"
                + "<select name=\"s\"><option value=\"x\">X</option><option value=\"y\">Y</option></select>"
                + "<input type=\"submit\" value=\"Go\"></form></body></html>");
        pages.put("/post.html", "<html><head><title>P</title></head><body><form action=\"/submit\" method=\"post\">"
                + "<input type=\"text\" name=\"p\" value=\"\"><input type=\"submit\" value=\"Send\"></form></body></html>");
        pages.put("/submit", "<html><head><title>S</title></head><body><p>Thanks</p></body></html>");
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        origin.createContext("/", PageControllerTest::serve);
        origin.start();
        System.setProperty("stub.origin", "http://127.0.0.1:" + origin.getAddress().getPort());
        HttpServer broker = stub.StubServer.start(0);
        System.setProperty("browser.server", "http://127.0.0.1:" + broker.getAddress().getPort());
        AppManager.pulse();
        pc = AppManager.createScene(new TestHost(), 240, 300, 0);
        pc.close();
        g = Image.createImage(240, 300).getGraphics();
    }

    static void serve(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) {
                body.write(c);
            }
            String path = ex.getRequestURI().getPath();
            Integer n = (Integer) hits.get(path);
            hits.put(path, new Integer(n == null ? 1 : n.intValue() + 1));
            if (path.equals("/submit")) {
                received.addElement(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body.toString("UTF-8"));
            }
            if (path.equals("/i.png")) {
                byte[] png = java.util.Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
                return;
            }
            String html = (String) pages.get(path);
            byte[] out = (html == null ? "" : html).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(html == null ? 404 : 200, out.length);
            OutputStream o = ex.getResponseBody();
            o.write(out);
            o.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /** Paints (which commits a loaded page, as the tab's repaint does) until the page at url shows. */
    static void waitForPage(final String path) {
        assertTrue("page " + path, Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                pc.paint(g);
                return pc.currentState.header != null && pc.currentState.url != null
                        && pc.currentState.url.indexOf(path) > 0 && pc.mode == 101;
            }
        }, 15000));
    }

    static void load(String path) {
        pc.loadUrl(SITE + path);
        waitForPage(path);
    }

    /** Moves focus down with the down key until an element matching the test has it. */
    static Element focusDown(int type, int kind) {
        for (int i = 0; i < 30; i++) {
            Element e = pc.currentState.focusItem;
            if (e != null && e.type == type && (kind < 0 || e instanceof TextMessage2 && ((TextMessage2) e).kind == kind)) {
                return e;
            }
            pc.scrollDownPage();
        }
        fail("no focusable element of type " + type);
        return null;
    }

    static String submitted() {
        assertTrue("form reached the server", Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return received.size() > 0;
            }
        }, 15000));
        return (String) received.elementAt(received.size() - 1);
    }

    @Test
    public void linkLoadsAndBackReturns() {
        load("/a.html");
        assertEquals("A", pc.currentState.header.title);
        // The page's image came with it and is painted from the loader's cache.
        assertTrue(pc.currentState.params.get(SITE + "/i.png") instanceof Image);
        Element link = focusDown(3, -1);
        assertEquals(SITE + "/b.html", link.getString((short) 110));
        pc.handleBackKey();
        waitForPage("/b.html");
        assertTrue(pc.hasPrevEntry());
        pc.goBack();
        waitForPage("/a.html");
        // The followed link is remembered by its place in the page, so the re-shown page marks it.
        assertNotNull(pc.currentState.nameIndex.get(new Integer(pc.currentState.focusItem.offset)));
        // The same link tapped (press and release on it) loads the page again.
        Rect r = pc.currentState.focusItem.getBounds();
        pc.pointerPressed(r.x + 2, r.y + pc.currentState.scrollY + 2);
        pc.pointerReleased(r.x + 2, r.y + pc.currentState.scrollY + 2);
        waitForPage("/b.html");
    }

    @Test
    public void formSendsFieldsByGet() {
        received.removeAllElements();
        load("/get.html");
        focusDown(30, 0);
        editorText = null;
        pc.handleBackKey();
        assertEquals("editor opened", "", editorText);
        pc.setInputText("hi there");
        focusDown(15, 3);
        pc.handleBackKey();
        focusDown(22, -1);
        pc.handleBackKey();
        assertEquals(102, pc.mode);
        pc.handleMenuKey(6);
        pc.selectPrevOption();
        focusDown(21, -1);
        pc.handleBackKey();
        assertEquals("GET q=hi+there&c=1&s=y ", submitted());
        waitForPage("/submit");
    }

    @Test
    public void formSendsFieldsByPost() {
        received.removeAllElements();
        load("/post.html");
        focusDown(30, 0);
        pc.handleBackKey();
        pc.setInputText("abc");
        focusDown(21, -1);
        pc.handleBackKey();
        assertEquals("POST null p=abc", submitted());
    }

    @Test
    public void findMovesToTheMatch() {
        load("/a.html");
        pc.searchText("needle");
        assertTrue(PageController.hasSearchMatches());
        Element match = (Element) pc.currentState.header.items.get(pc.currentState.matchStartItem);
        assertTrue(match.getString((short) 155).indexOf("needle") >= 0);
        pc.clearSearch();
    }

    @Test
    public void timedRefreshReloads() {
        load("/b.html");
        final int before = ((Integer) hits.get("/b.html")).intValue();
        pc.setBusy2(1);
        try {
            assertTrue("reloaded by the timer", Emu.waitFor(new Emu.Cond() {
                public boolean ok() {
                    return ((Integer) hits.get("/b.html")).intValue() > before;
                }
            }, 5000));
        } finally {
            pc.stopTimer();
        }
    }

    /** The page's owner as ImageBrowserScreen plays it; the editor records what it was opened with. */
    static class TestHost implements Host {
        public boolean isLoaded(String id) { return false; }
        public void reset() {}
        public void setItems(int id, Vector titles) {}
        public void addEntry(String key, String id, boolean visited, String label, int index) { editorText = id; }
        public void clearAll() {}
        public void refreshView() {}
        public void flushCache() {}
        public void setBounds(int x, int y, int w, int h) {}
        public void showMessage(String text) {}
        public void setText(int id, String value) {}
        public void openUrl(String url) {}
        public void removeItem(String id) {}
        public void finish() {}
        public void storeData(String key, String value, String op, Hashtable taskGroups) {}
        public void deleteEntry(String urlKey, String id) {}
        public boolean isBusy() { return false; }
        public boolean checkEntry(String key, String id) { return false; }
        public void applyRegion(Rect region) {}
        public void pause() {}
        public void resume() {}
        public void dispose() {}
        public void renameEntry(String id, String value) {}
        public void setFlag(String key, boolean enabled) {}
        public void setNumber(String code, int num) {}
        public void setLabel(int id, String value) {}
        public void repaint2() {}
        public void setList(Vector titles) {}
        public void hideAll() {}
        public void showAll() {}
        public void focusElement(Element view) {}
        public void sendCommand(String cmd) {}
        public void setEnabled(boolean e) {}
    }
}
