package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5/J6/J7/J10 at page level, in the running program: a tab (ImageBrowserScreen, the page's Host)
 * added to the main window as BrowserController.openTabOrUrl adds one, its page (contentList) driven by the tab's own key
 * and pointer handling as ListScreen hands events on (an event the tab leaves runs the key's
 * command), its text editor answered through the tab's OK command, and painted as ListScreen
 * paints its tab (which commits a loaded page). Pages come through the broker stand-in from a
 * local origin server. The tab stays in the background, so only the test drives and paints it.
 */
public class PageControllerTest {

    static final String SITE = "http://site.example";
    static final Vector received = new Vector();
    static final Hashtable hits = new Hashtable();
    static final Hashtable pages = new Hashtable();
    static ImageBrowserScreen tab;
    static PageController pc;
    static Image screen;
    static Graphics g = null;

    @BeforeClass
    public static void start() throws Exception {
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
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start(com.qq.main.MainMidlet.class.getName());
        ListScreen window = Emu.firstStart();
        // A tab as BrowserController.openTabOrUrl adds one.
        tab = new ImageBrowserScreen("", window.controller);
        window.addItem(tab);
        pc = tab.contentList;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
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

    /** Paints the tab until the page at path shows. */
    static void waitForPage(final String path) {
        assertTrue("page " + path, Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                tab.paint(g);
                return pc.currentState.header != null && pc.currentState.url != null
                        && pc.currentState.url.indexOf(path) > 0 && pc.mode == 101;
            }
        }, 15000));
    }

    static void load(String path) {
        pc.loadUrl(SITE + path);
        waitForPage(path);
    }

    /** A key as ListScreen hands it to its tab: a key the tab leaves runs its command on the tab. */
    static void key(int code, int action) {
        InputEvent e = new InputEvent(257);
        e.wParam = code;
        e.lParam = action;
        int command = Fonts.mapKey(code) == -1 ? Fonts.mapKey(action) : Fonts.mapKey(code);
        if (!tab.onEvent(e) && command != -1) {
            tab.onCommand(command, -1);
        }
    }

    static void fire() {
        key(-5, 8);
    }

    static void down() {
        key(-2, 6);
    }

    /** A tap (press and release) on the element, in the tab's coordinates. */
    static void tap(Element e) {
        Rect r = e.getBounds();
        for (int type = 260; type <= 262; type += 2) {
            InputEvent ev = new InputEvent(type);
            ev.wParam = r.x + 2;
            ev.lParam = tab.bounds.y + r.y + pc.currentState.scrollY + 2;
            tab.onEvent(ev);
        }
    }

    /** Moves focus down with the down key until an element matching the test has it. */
    static Element focusDown(int type, int kind) {
        for (int i = 0; i < 30; i++) {
            Element e = pc.currentState.focusItem;
            if (e != null && e.type == type && (kind < 0 || e instanceof TextMessage2 && ((TextMessage2) e).kind == kind)) {
                return e;
            }
            down();
        }
        fail("no focusable element of type " + type);
        return null;
    }

    /** Fire on the focused text field opens the tab's editor (empty); OK puts text into the field. */
    static void edit(String text) throws Exception {
        fire();
        assertTrue("editor opened", Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.current() instanceof TextBox;
            }
        }, 5000));
        TextBox box = (TextBox) Emu.current();
        assertEquals("", box.getString());
        box.setString(text);
        Field ok = ImageBrowserScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        tab.commandAction((Command) ok.get(null), box);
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
        // The page's image follows it and is painted from the loader's cache.
        assertTrue("image", Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                tab.paint(g);
                return pc.currentState.params.get(SITE + "/i.png") instanceof Image;
            }
        }, 15000));
        Element link = focusDown(3, -1);
        assertEquals(SITE + "/b.html", link.getString((short) 110));
        fire();
        waitForPage("/b.html");
        // "0", the back key.
        key('0', 0);
        waitForPage("/a.html");
        // The followed link is remembered by its place in the page, so the re-shown page marks it.
        assertNotNull(pc.currentState.nameIndex.get(new Integer(pc.currentState.focusItem.offset)));
        // The same link tapped loads the page again.
        tap(pc.currentState.focusItem);
        waitForPage("/b.html");
    }

    /** Links keep the link colour while the page focus is hidden, as in a new or restored tab's tab-select mode. */
    @Test
    public void linksShowTheLinkColourWhileFocusIsHidden() {
        load("/a.html");
        final Element link = focusDown(3, -1);
        AppManager.getProject().setEnabled(false);
        try {
            pc.refresh();
            assertTrue(Emu.waitFor(new Emu.Cond() {
                public boolean ok() {
                    tab.paint(g);
                    Rect r = link.getBounds();
                    int[] px = new int[r.width * r.height];
                    screen.getRGB(px, 0, r.width, r.x, r.y + pc.currentState.scrollY, r.width, r.height);
                    for (int i = 0; i < px.length; i++) {
                        if ((px[i] & 0xFFFFFF) == Fonts.colors[13]) {
                            return true;
                        }
                    }
                    return false;
                }
            }, 5000));
        } finally {
            AppManager.getProject().setEnabled(true);
        }
    }

    @Test
    public void formSendsFieldsByGet() throws Exception {
        received.removeAllElements();
        load("/get.html");
        focusDown(30, 0);
        edit("hi there");
        focusDown(15, 3);
        fire();
        focusDown(22, -1);
        fire();
        assertEquals(102, pc.mode);
        down();
        fire();
        focusDown(21, -1);
        fire();
        assertEquals("GET q=hi+there&c=1&s=y ", submitted());
        waitForPage("/submit");
    }

    @Test
    public void formSendsFieldsByPost() throws Exception {
        received.removeAllElements();
        load("/post.html");
        focusDown(30, 0);
        edit("abc");
        focusDown(21, -1);
        fire();
        assertEquals("POST null p=abc", submitted());
        waitForPage("/submit");
    }

    /** Find and timed refresh, as BrowserController runs them on the current tab's page. */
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
}
