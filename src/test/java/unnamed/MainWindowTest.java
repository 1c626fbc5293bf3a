package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main window (issue 6) from the MIDlet's start in MicroEmulator, with the broker stand-in
 * serving pages of site.example from a temp folder; each test drives key and command events.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
    static BrowserController bc;
    static ListScreen ls;

    @BeforeClass
    public static void boot() throws Exception {
        File site = File.createTempFile("site", "");
        site.delete();
        site.mkdirs();
        page(site, "a.html", "<html><head><title>Page A</title></head><body><p>alpha words</p>"
                + "<a href='b.html'>to b</a></body></html>");
        page(site, "search", "<html><head><title>Results</title></head><body>found</body></html>");
        page(site, "b.html", "<html><head><title>Page B</title></head><body><p>bravo</p></body></html>");
        page(site, "pic.html", "<html><head><title>Pic</title></head><body><a href='b.html'><img src='pic.png' alt='red'></a></body></html>");
        java.nio.file.Files.write(new File(site, "pic.png").toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        new File(site, "open").mkdirs();
        new File(site, "minihelp").mkdirs();
        page(site, "minihelp/mini30_help.html", "<html><head><title>Help</title></head><body>help</body></html>");
        page(site, "open/s", "<html><head><title>Shared</title></head><body>ok</body></html>");
        System.setProperty("stub.origin", site.getAbsolutePath());
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start(com.qq.main.MainMidlet.class.getName());
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return CookieManager.controller != null && CookieManager.controller.tabManager != null
                        && GameCanvas.getInstance().getCurrentScreen() == CookieManager.controller.tabManager;
            }
        }, 60000));
        bc = CookieManager.controller;
        ls = bc.tabManager;
        // Soft keys as BrowserController.initialize sets them on devices that report them; here they
        // keep the letter keys from being taken for soft keys.
        GameCanvas.leftKeyCode = -6;
        GameCanvas.rightKeyCode = -7;
        Emu.firstStart();
    }

    static void page(File dir, String name, String html) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(html.getBytes("UTF-8"));
        out.close();
    }

    /** One key press at the pace of a user, so the canvas's 10-event queue never drops one. */
    static void key(int code) throws Exception {
        Emu.key(code);
        Thread.sleep(120);
    }

    /** Presses a soft key once it carries command id (the screen sets its soft keys as it paints). */
    static void softKey(final int code, final int id) throws Exception {
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return (code == -6 ? ls.leftSoftKey : ls.rightSoftKey).index == id;
            }
        }, 5000));
        key(code);
    }

    static void command(int id) throws Exception {
        ls.onCommand(id, -1);
        Emu.sync();
        Thread.sleep(120);
    }

    static boolean titleIs(final int tab, final String title) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return title.equals(ls.itemAt(tab).contentList.currentBaseUrl());
            }
        }, 15000);
    }

    /** cmd 8, the address typed on the keypad field, "open" (cmd 63) from its menu. */
    static void openTyped(String address) throws Exception {
        command(8);
        assertTrue(GameCanvas.getInstance().getCurrentScreen() instanceof UrlSearchScreen);
        for (int i = 0; i < address.length(); i++) {
            key(address.charAt(i));
        }
        key(-6);
        key(-5);
    }

    @Test
    public void j01StartShowsHomeTab() {
        assertTrue(ls.itemCount() >= 1);
        assertEquals(0, ls.selectedIndex);
        // Tab 0 starts under caption 42 and shows the start page (its title replaces the caption).
        String title = ls.itemAt(0).getTitle();
        assertTrue(title.equals(Menu.getCaption(42)) || title.equals(ls.itemAt(0).contentList.currentBaseUrl()));
        // ... showing the start page (/homepage until a config sync brings another): its links.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                java.util.Vector v = ls.itemAt(0).contentList.currentState.items;
                return v.size() > 0 && ((Element) v.elementAt(0)).getString((short) 110) != null;
            }
        }, 15000));
    }

    @Test
    public void j04EnteredAddressOpensInNewTab() throws Exception {
        int at = ls.selectedIndex + 1;
        openTyped("site.example/a.html");
        assertTrue(titleIs(at, "Page A"));
        assertEquals(at, ls.selectedIndex);
        assertEquals("http://site.example/a.html", ls.currentItem().contentList.currentUrl());
    }

    @Test
    public void j06FollowLinkThenBackAndForward() throws Exception {
        openTyped("site.example/a.html");
        final int tab = ls.selectedIndex;
        assertTrue(titleIs(tab, "Page A"));
        // The first page a run shows may bring the one-time tip (caption 274); OK closes it.
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return ls.ticker != null;
            }
        }, 1500);
        if (ls.ticker != null && ls.ticker.getId() == BrowserController.bookmarkId) {
            softKey(-6, 98);
        }
        // A new tab opens in tab-select mode; the down key leaves it, with the link focused.
        key(-2);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return !ls.selectMode && ls.currentItem().contentList.currentState.focusItem != null;
            }
        }, 5000));
        key(-5);
        assertTrue(titleIs(tab, "Page B"));
        // The right soft key turns into "back" (cmd 97) once the page with a history is painted.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return ls.rightSoftKey.index == 97;
            }
        }, 5000));
        key(-7);
        assertTrue(titleIs(tab, "Page A"));
        ls.currentItem().onCommand(10, -1);
        assertTrue(titleIs(tab, "Page B"));
    }

    /** A private Command of the controller, the way its form's soft key would deliver it. */
    static Command commandOf(String name) throws Exception {
        java.lang.reflect.Field f = BrowserController.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(bc);
    }

    @Test
    public void j08SearchFormOpensResults() throws Exception {
        int at = ls.selectedIndex + 1;
        command(35);
        Form form = (Form) Emu.current();
        ((TextField) form.get(0)).setString("alpha");
        bc.commandAction(commandOf("goCommand"), form);
        assertTrue(titleIs(at, "Results"));
        assertEquals(Config.searchUrl + "alpha", ls.itemAt(at).contentList.currentUrl());
    }

    @Test
    public void j09TabsSwitchAndClose() throws Exception {
        int tabs = ls.itemCount();
        bc.openLink("http://site.example/b.html", true);
        assertEquals(tabs + 1, ls.itemCount());
        final ImageBrowserScreen back = ls.itemAt(ls.selectedIndex + 1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return "Page B".equals(back.getTitle());
            }
        }, 15000));
        int from = ls.selectedIndex;
        command(52);
        assertEquals(from + 1, ls.selectedIndex);
        command(51);
        assertEquals(from, ls.selectedIndex);
        command(52);
        command(53);
        assertEquals(tabs, ls.itemCount());
    }

    /**
     * cmd 156 at 10% shades the page's background and link colours to a tenth (MediaUtil.scaleColor
     * at Config2.shadeLevel), 100% restores them; db3 keeps the level.
     */
    @Test
    public void j10BrightnessShadesThePage() throws Exception {
        openTyped("site.example/a.html");
        assertTrue(titleIs(ls.selectedIndex, "Page A"));
        int link = AppManager.getProject().linkColor();
        ls.onCommand(156, 0);
        assertEquals(1, RecordStoreDb.getDb3Store().getInt(65541));
        java.util.Map dim = pageColours();
        assertEquals(MediaUtil.scaleColor(0xFFFFFF, (byte) 1), mostFrequent(dim));
        assertTrue(dim.containsKey(MediaUtil.scaleColor(link, (byte) 1)));
        assertFalse(dim.containsKey(link));
        ls.onCommand(156, 5);
        java.util.Map full = pageColours();
        assertEquals(0xFFFFFF, mostFrequent(full));
        assertTrue(full.containsKey(link));
    }

    /** Opens pic.html and moves the focus down from the tab strip onto its picture. */
    static void openPictureFocused() throws Exception {
        openTyped("site.example/pic.html");
        assertTrue(titleIs(ls.selectedIndex, "Pic"));
        key(-2);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                Element focus = ls.currentItem().contentList.currentState.focusItem;
                return !ls.selectMode && focus != null && focus.type == 36;
            }
        }, 5000));
    }

    /** J11: image browse mode (cmd 161) on a focused picture; key 0 steps the level down, and the page shows it after cmd 162. */
    @Test
    public void j11ImageBrowseKeyZeroStepsBrightness() throws Exception {
        openPictureFocused();
        ls.currentItem().onCommand(161, -1);
        assertTrue(ls.currentItem().imageMode);
        key('0');
        assertEquals(8, RecordStoreDb.getDb3Store().getInt(65541));
        command(162);
        assertFalse(ls.currentItem().imageMode);
        assertEquals(MediaUtil.scaleColor(0xFFFFFF, (byte) 8), mostFrequent(pageColours()));
        ls.onCommand(156, 5);
    }

    /** Pixel counts by colour of the current tab's page area, as the main window paints it. */
    static java.util.Map pageColours() {
        final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        Emu.display().callSerially(new Runnable() {
            public void run() {
                ls.paint(shot.getGraphics());
            }
        });
        Emu.sync();
        Rect page = ls.currentItem().bounds;
        int[] px = new int[page.width * page.height];
        shot.getRGB(px, 0, page.width, page.x, page.y, page.width, page.height);
        java.util.Map counts = new java.util.HashMap();
        for (int i = 0; i < px.length; i++) {
            Integer n = (Integer) counts.get(px[i] & 0xFFFFFF);
            counts.put(px[i] & 0xFFFFFF, n == null ? 1 : n + 1);
        }
        return counts;
    }

    static int mostFrequent(java.util.Map counts) {
        Object best = null;
        for (Object c : counts.keySet()) {
            if (best == null || (Integer) counts.get(c) > (Integer) counts.get(best)) {
                best = c;
            }
        }
        return (Integer) best;
    }

    @Test
    public void j10FindInPage() throws Exception {
        openTyped("site.example/a.html");
        assertTrue(titleIs(ls.selectedIndex, "Page A"));
        command(206);
        assertEquals(3, ListScreen.getState());
        TextBox box = (TextBox) Emu.current();
        box.setString("alpha");
        bc.commandAction(commandOf("saveTextCommand"), box);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return PageController.hasSearchMatches();
            }
        }, 5000));
        command(207);
        assertEquals(0, ListScreen.getState());
    }

    /** J12: share page (cmd 146) opens Config.shareUrl, its own query kept, with the tab's title and address. */
    @Test
    public void j11SharePageSendsTitleAndAddress() throws Exception {
        openTyped("site.example/a.html");
        assertTrue(titleIs(ls.selectedIndex, "Page A"));
        command(146);
        assertTrue(titleIs(ls.selectedIndex, "Shared"));
        assertEquals(Config.shareUrl + "&title=Page%20A&addr=http%3A%2F%2Fsite.example%2Fa.html",
                ls.currentItem().contentList.currentUrl());
    }

    /** J12: share image (cmd 133) on a focused picture posts its address to Config.shareUrl; the reply opens in a tab. */
    @Test
    public void j12ShareImagePostsItsAddress() throws Exception {
        openPictureFocused();
        command(133);
        assertTrue(titleIs(ls.selectedIndex, "Shared"));
        java.lang.reflect.Field entry = PageController.class.getDeclaredField("currentEntry");
        entry.setAccessible(true);
        HttpRequest2 post = (HttpRequest2) entry.get(ls.currentItem().contentList);
        assertEquals(Config.shareUrl, post.url);
        assertTrue(new String(post.postData, "UTF-8").endsWith("&image=http%3A%2F%2Fsite.example%2Fpic.png"));
    }

    @Test
    public void j99ExitSavesAndRestartRestoresTheTabs() throws Exception {
        final java.util.Vector urls = new java.util.Vector();
        for (int i = 1; i < ls.itemCount(); i++) {
            urls.addElement(ls.itemAt(i).contentList.currentUrl());
        }
        command(37);
        assertEquals(BrowserController.exitConfirmId, ls.ticker.getId());
        softKey(-6, 98);
        // db9 is one RMS record: a count, then (key, length, bytes) entries. Key 2 is the number of
        // saved tabs and the pairs from key 4 hold their pages.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return db9().get(new Integer(2)) != null;
            }
        }, 10000));
        java.util.Hashtable entries = db9();
        assertTrue(((byte[]) entries.get(new Integer(2)))[0] >= 1);
        String saved = new String((byte[]) entries.get(new Integer(4)), "ISO-8859-1")
                + new String((byte[]) entries.get(new Integer(5)), "ISO-8859-1");
        assertTrue(saved.indexOf("site.example/a.html") >= 0);
        // What the next start reads: BrowserController.restoreState hands each saved pair to
        // addTab (state record second, page record first), which rebuilds the tab's page. A second
        // start in this JVM can't show it: the program keeps closed stores in statics
        // (RecordStoreDb's store cache, ActiveScreen.storage) that a phone's fresh VM never has.
        int before = ls.itemCount();
        java.lang.reflect.Method addTab = BrowserController.class.getDeclaredMethod("addTab",
                new Class[] {byte[].class, byte[].class, boolean.class});
        addTab.setAccessible(true);
        addTab.invoke(bc, new Object[] {entries.get(new Integer(5)), entries.get(new Integer(4)), Boolean.TRUE});
        assertEquals(before + 1, ls.itemCount());
        assertEquals(urls.elementAt(0), ls.itemAt(before).contentList.currentUrl());
    }

    @Test
    public void j99zTheNextStartCountsThisRunsTrafficAsTheLastSession() throws Exception {
        // The next start in a fresh VM: HttpTransport's counters at 0, db3 read back from RMS, then
        // the start's stats step.
        long sent = HttpTransport.currentTime();
        long read = HttpTransport.totalBytes();
        assertTrue(read > 0);
        Object[] fresh = {HttpTransport.class, "bytesSent", new Long(0), HttpTransport.class, "bytesRead", new Long(0),
                RecordStoreDb.class, "db3Store", null, ActiveScreen.class, "storage", null};
        for (int i = 0; i < fresh.length; i += 3) {
            java.lang.reflect.Field f = ((Class) fresh[i]).getDeclaredField((String) fresh[i + 1]);
            f.setAccessible(true);
            f.set(null, i < 9 ? fresh[i + 2] : RecordStoreDb.getDb3Store());
        }
        ActiveScreen.loadStats();
        assertEquals(sent, HttpTransport.currentTime());
        assertEquals(read, HttpTransport.totalBytes());
        java.lang.reflect.Field last = ActiveScreen.class.getDeclaredField("statA");
        last.setAccessible(true);
        assertFalse("0KB".equals(last.get(null)));
    }

    static java.util.Hashtable db9() throws Exception {
        java.util.Hashtable entries = new java.util.Hashtable();
        byte[] record = RecordStoreDb.readFirstRecord("db9", 1);
        if (record == null) {
            return entries;
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
        for (int n = in.readInt(); n > 0; n--) {
            int k = in.readInt();
            byte[] v = new byte[in.readInt()];
            in.readFully(v);
            entries.put(new Integer(k), v);
        }
        return entries;
    }
}
