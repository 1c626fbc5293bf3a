package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Command;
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
        page(site, "b.html", "<html><head><title>Page B</title></head><body><p>bravo</p></body></html>");
        System.setProperty("stub.origin", site.getAbsolutePath());
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start("com.qq.main.MainMidlet");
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

    static void command(int id) throws Exception {
        ls.onCommand(id, -1);
        Emu.sync();
        Thread.sleep(120);
    }

    static boolean titleIs(final int tab, final String title) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return title.equals(ls.itemAt(tab).contentList.getTitle());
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
        assertEquals(Menu.getCaption(42), ls.itemAt(0).getTitle());
    }

    @Test
    public void j04EnteredAddressOpensInNewTab() throws Exception {
        int tabs = ls.itemCount();
        openTyped("site.example/a.html");
        assertTrue(titleIs(tabs, "Page A"));
        assertEquals(tabs, ls.selectedIndex);
        assertEquals("http://site.example/a.html", ls.currentItem().contentList.getRequestUrl());
    }

    @Test
    public void j09TabsSwitchAndClose() throws Exception {
        int tabs = ls.itemCount();
        bc.openLink("http://site.example/b.html", true);
        assertEquals(tabs + 1, ls.itemCount());
        assertTrue(titleIs(ls.selectedIndex + 1, "Page B"));
        int from = ls.selectedIndex;
        command(52);
        assertEquals(from + 1, ls.selectedIndex);
        command(51);
        assertEquals(from, ls.selectedIndex);
        command(52);
        command(53);
        assertEquals(tabs, ls.itemCount());
    }

    @Test
    public void j10FindInPage() throws Exception {
        command(206);
        assertEquals(3, ListScreen.getState());
        TextBox box = (TextBox) Emu.current();
        box.setString("alpha");
        java.lang.reflect.Field f = BrowserController.class.getDeclaredField("saveTextCommand");
        f.setAccessible(true);
        bc.commandAction((Command) f.get(bc), box);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return PageController.hasSearchMatches();
            }
        }, 5000));
        command(207);
        assertEquals(0, ListScreen.getState());
    }

    @Test
    public void j99ExitSavesTheTabs() throws Exception {
        command(37);
        assertEquals(BrowserController.exitConfirmId, ls.ticker.getId());
        key(-6);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.midlet() == null;
            }
        }, 10000));
        // db9 is one RMS record: a count, then (key, length, bytes) entries. Key 2 is the number of
        // saved tabs and the pairs from key 4 hold their pages.
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(RecordStoreDb.readFirstRecord("db9", 1)));
        java.util.Hashtable entries = new java.util.Hashtable();
        for (int n = in.readInt(); n > 0; n--) {
            int k = in.readInt();
            byte[] v = new byte[in.readInt()];
            in.readFully(v);
            entries.put(new Integer(k), v);
        }
        assertTrue(((byte[]) entries.get(new Integer(2)))[0] >= 1);
        String saved = new String((byte[]) entries.get(new Integer(4)), "ISO-8859-1")
                + new String((byte[]) entries.get(new Integer(5)), "ISO-8859-1");
        assertTrue(saved.indexOf("site.example/a.html") >= 0);
    }
}
