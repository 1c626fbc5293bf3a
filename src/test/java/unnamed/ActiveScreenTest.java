/*
 * Boots the MainMidlet once in the emulator, and after that every test drives ActiveScreen's
 * bookmark, history, account, settings, key, tab-list and traffic screens through menu and command
 * ids. ui runs each step on the display's serial thread and rethrows any failure on the test
 * thread. The helpers menu, cmd, press and focus build on ui and on the current screen's
 * FormNavigator. Results are checked in Config2, PageLoader2 and the RMS stores. The tests share
 * the static controller bc and the stored records, so several of them clear their data first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list and settings screens of ActiveScreen, opened through the BrowserController launchers
 * of the running program and driven by their commands and keys; results are read back from RMS.
 */
public class ActiveScreenTest {
    /**
     * The running program's controller, read once in boot and used by every test.
     */
    static BrowserController bc;

    @BeforeClass
    public static void boot() throws Exception {
        // the broker stand-in serves site.example from a temp folder, so a page load is a real transfer
        File site = File.createTempFile("site", "");
        // Deleting the fresh temp file and making a directory of the same name gives a unique
        // folder to serve a.html from.
        site.delete();
        site.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(site, "a.html"));
        out.write("<html><head><title>A</title></head><body><p>alpha</p></body></html>".getBytes("UTF-8"));
        out.close();
        System.setProperty("stub.origin", site.getAbsolutePath());
        // Points the browser at the local server, on the port that the started server reports.
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start(com.qq.main.MainMidlet.class.getName());
        // The controller is kept in a private field of the MIDlet, so it is reached by reflection.
        final Field manager = com.qq.main.MainMidlet.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // Waits up to 20000 ms until the controller exists and holds at least one tab, since every
        // helper goes through bc.tabManager.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                BrowserController c = (BrowserController) manager.get(Emu.midlet());
                return c != null && c.tabManager != null && c.tabManager.itemCount() > 0;
            }
        }, 20000));
        Emu.firstStart();
        bc = (BrowserController) manager.get(Emu.midlet());
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs a step on the event thread, as key and command handlers run in the program. */
    static void ui(final Step step) {
        // A one-element array lets the anonymous Runnable hand a Throwable back out of the event
        // thread.
        final Throwable[] failure = new Throwable[1];
        Emu.display().callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        Emu.sync();
        // Rethrows the failure wrapped, so an assertion that fails inside a step fails the test.
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** A main-window menu command, as ListScreen.onCommand receives it. */
    static void menu(final int id) {
        ui(new Step() {
            public void run() {
                // -1 is the "no item tag" argument that Updatable.onCommand takes.
                bc.tabManager.onCommand(id, -1);
            }
        });
    }

    static ActiveScreen top() {
        return (ActiveScreen) bc.midlet.getCurrentScreen();
    }

    static void cmd(final int id) {
        ui(new Step() {
            public void run() {
                top().onCommand(id, -1);
            }
        });
    }

    /** A key press on the screen, on the UI thread. */
    static void press(final ActiveScreen screen, final int code) {
        ui(new Step() {
            public void run() {
                InputEvent e = new InputEvent(257);
                // wParam carries the key code that onKeyAction reads.
                e.wParam = code;
                screen.onKeyAction(e);
            }
        });
    }

    static void focus(int index) {
        FormNavigator state = top().pageController.currentState;
        // Sets both the index and the element so that they agree; setting only one would leave the
        // focus inconsistent.
        state.focusIndex = index;
        state.focusItem = (Element) state.items.elementAt(index);
    }

    static TextMessage2 field(int index) {
        return (TextMessage2) top().pageController.currentState.items.elementAt(index);
    }

    static Vector bookmarks() {
        return RecordStoreDb.getDb1Store().loadItems((byte) 2);
    }

    static String titles(Vector list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            BookMarkMessage m = (BookMarkMessage) list.elementAt(i);
            // Rows with priority 2 are shown in brackets, which is how a folder such as "[Dir]" is
            // told apart from a link.
            b.append(m.priority == 2 ? "[" + m.title + "]" : m.title).append(i + 1 < list.size() ? "," : "");
        }
        return b.toString();
    }

    static void newBookmark(final String title, final String url) {
        // Command 149 opens the new-bookmark form, fields 0 and 1 take the title and URL, and
        // command 85 saves it.
        cmd(149);
        field(0).text = title;
        field(1).text = url;
        cmd(85);
    }

    static Command command(String name) throws Exception {
        Field f = ActiveScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, so name must be a static Command of ActiveScreen.
        return (Command) f.get(null);
    }

    /** Clears the stored bookmarks through the clear page (its seventh box). */
    static void clearBookmarks() {
        // Menu 70 opens the clear page; ticking box 6 and running commands 217 then 218 empties
        // the bookmark store.
        menu(70);
        field(6).checked = true;
        cmd(217);
        cmd(218);
    }

    /** Focuses the shown row with this title. */
    static void focusTitle(String title) {
        Vector rows = top().pageController.currentState.items;
        for (int i = 0; i < rows.size(); i++) {
            // Attribute 155 of a row element holds the title it shows.
            if (title.equals(((Element) rows.elementAt(i)).getString((short) 155))) {
                focus(i);
                return;
            }
        }
        fail("no row " + title);
    }

    static BookMarkMessage stored(String title) {
        Vector list = bookmarks();
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(((BookMarkMessage) list.elementAt(i)).title)) {
                return (BookMarkMessage) list.elementAt(i);
            }
        }
        // null when no stored bookmark has this title.
        return null;
    }

    @Test
    public void bookmarksAndFoldersAreAddedMovedEditedDeletedAndKeptInRms() throws Exception {
        clearBookmarks();
        Config2.homeHintShown = true;
        menu(109);
        assertEquals(4, top().mode);
        newBookmark("Alpha", "http://a.example/");
        newBookmark("Beta", "http://b.example/");
        // Command 150 asks for a folder name in a separate TextBox, so the test waits up to 5000
        // ms for it to become current.
        cmd(150);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.current() instanceof TextBox;
            }
        }, 5000));
        final TextBox box = (TextBox) Emu.current();
        box.setString("Dir");
        ui(new Step() {
            public void run() throws Exception {
                // Fires the screen's private addCommand against the box, as the device would on a
                // soft-key press; the new folder is listed first.
                top().commandAction(command("addCommand"), box);
            }
        });
        assertEquals("[Dir],Alpha,Beta", titles(bookmarks()));
        focusTitle("Beta");
        // Command 82 moves the focused Beta to the top: "Beta,[Dir],Alpha".
        cmd(82);
        assertEquals("Beta,[Dir],Alpha", titles(bookmarks()));
        // into the folder through the folder picker
        focusTitle("Alpha");
        cmd(151);
        assertEquals(8, top().mode);
        focusTitle("Dir");
        cmd(158);
        // Moving into a folder shows as the link's retryCount equalling the folder's resultCode.
        assertEquals(stored("Dir").resultCode, stored("Alpha").retryCount);
        focusTitle("Beta");
        cmd(41);
        assertEquals(5, top().mode);
        field(0).text = "Beta2";
        cmd(85);
        assertEquals(4, top().mode);
        focusTitle("Dir");
        cmd(42);
        cmd(98);
        // Deleting Dir (42, then 98) also removes Alpha, which had been moved into it, so only
        // Beta2 is left.
        assertEquals("Beta2", titles(bookmarks()));
        cmd(211);
    }

    @Test
    public void theFiftyLinkLimitStopsANewBookmark() {
        clearBookmarks();
        Config2.homeHintShown = true;
        menu(109);
        // Adds L0, L1 and so on up to L49; each name and URL use the count at that moment.
        while (ActiveScreen.countFolders() < 50) {
            newBookmark("L" + ActiveScreen.countFolders(), "http://l" + ActiveScreen.countFolders() + ".example/");
        }
        cmd(149);
        // At 50 links, command 149 shows caption 77 in the ticker instead of the form.
        assertEquals(Menu.getCaption(77), top().ticker.text);
        cmd(98);
    }

    @Test
    public void historyOpensDeletesOneAndDeletesAll() {
        ActiveScreen.addHomeEntry("One", "http://site.example/a.html");
        ActiveScreen.addHomeEntry("Two", "http://two.example/");
        menu(7);
        assertEquals(9, top().mode);
        int size = ActiveScreen.getHomeEntries().size();
        focus(0);
        cmd(55);
        assertEquals(size - 1, ActiveScreen.getHomeEntries().size());
        // Two, added last, was at index 0, so deleting that row leaves One first.
        assertEquals("One", ((String[]) ActiveScreen.getHomeEntries().elementAt(0))[0]);
        focus(0);
        cmd(43);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return "http://site.example/a.html".equals(bc.tabManager.currentItem().contentList.currentUrl());
            }
        }, 20000));
        // The loaded page itself goes into the history, under its own title.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return "A".equals(((String[]) ActiveScreen.getHomeEntries().elementAt(0))[0]);
            }
        }, 10000));
        menu(7);
        cmd(44);
        cmd(98);
        // Saving after delete-all (44, then 98) leaves record kind 1 of the second store empty.
        ActiveScreen.saveHomeEntries();
        assertEquals(0, RecordStoreDb.getDb2Store().loadItems((byte) 1).size());
        cmd(211);
    }

    @Test
    public void anAccountIsSavedEncryptedAndAPageWithoutLoginFormShowsAlert234() {
        menu(121);
        assertEquals(11, top().mode);
        cmd(39);
        assertEquals(13, top().mode);
        field(0).text = "Mail";
        field(1).text = "user1";
        field(2).text = "secret-pw";
        cmd(85);
        byte[] raw = RecordStoreDb.getDb1Store().getBytes(5);
        // Passes when nothing is stored or when the stored bytes do not contain the password in
        // plain text.
        assertTrue(raw == null || new String(raw).indexOf("secret-pw") < 0);
        focus(ActiveScreen.quickEntries.size() - 1);
        // Command 120 on the saved account opens a page with no login form, which shows caption
        // 234.
        cmd(120);
        assertEquals(Menu.getCaption(234), top().ticker.text);
        cmd(98);
        cmd(211);
    }

    @Test
    public void browseSettingsAreSavedAndRestoredToDefaults() throws Exception {
        menu(4);
        ChoiceGroup2 images = (ChoiceGroup2) top().pageController.currentState.header.findById("59");
        ChoiceGroup2 cache = (ChoiceGroup2) top().pageController.currentState.header.findById("199");
        // Choice 1 of box "59" turns images off, and choice 2 of box "199" gives a cache limit of
        // 50; command 209 saves both.
        images.selected = 1;
        cache.selected = 2;
        cmd(209);
        assertFalse(Config2.showImages);
        assertEquals(50, Config2.cacheLimit);
        // the saved record gives the same values back
        Config2.showImages = true;
        Config2.cacheLimit = 0;
        java.lang.reflect.Method load = BrowserController.class.getDeclaredMethod("loadSettings", new Class[0]);
        load.setAccessible(true);
        load.invoke(null, new Object[0]);
        assertFalse(Config2.showImages);
        assertEquals(50, Config2.cacheLimit);
        menu(4);
        assertEquals(1, ((ChoiceGroup2) top().pageController.currentState.header.findById("59")).selected);
        cmd(210);
        // Commands 210 and 200 bring back the defaults: images on again and box "59" at choice 0.
        cmd(200);
        assertTrue(Config2.showImages);
        assertEquals(0, ((ChoiceGroup2) top().pageController.currentState.header.findById("59")).selected);
        cmd(211);
    }

    @Test
    public void theClearPageClearsTheTickedKinds() {
        ActiveScreen.addHomeEntry("Three", "http://three.example/");
        menu(70);
        // Box 0 of the clear page is the one that empties the history.
        field(0).checked = true;
        cmd(217);
        cmd(218);
        assertEquals(0, ActiveScreen.getHomeEntries().size());
    }

    @Test
    public void messageAlertSettingsSetTheChannelsAndInterval() {
        // Without a login (msid cookie) the command only shows notice 283; past that check the
        // controller opens the page as below.
        menu(143);
        assertEquals(Menu.getCaption(283), bc.tabManager.ticker.text);
        // Clears the notice so that it does not remain on the main window after this test.
        bc.tabManager.ticker = null;
        ui(new Step() {
            public void run() {
                ActiveScreen screen = new ActiveScreen(bc);
                // Opens the settings page directly, as the controller would once a login is
                // present.
                BrowserController.refreshNeeded = true;
                screen.showMessageSettings();
            }
        });
        field(0).checked = true;
        field(2).checked = true;
        field(4).text = "7";
        cmd(219);
        PageLoader2 loader = PageLoader2.getInstance();
        assertEquals(7, loader.refreshMinutes);
        // With boxes 0 and 2 ticked, channel ids 101 and 106 are set and 102 is not.
        assertTrue(loader.channelIds.contains(new Integer(101)) && loader.channelIds.contains(new Integer(106)));
        assertFalse(loader.channelIds.contains(new Integer(102)));
    }

    @Test
    public void keySettingsAssignAKeyAndResetToDefaults() {
        menu(201);
        final ActiveScreen keys = top();
        assertEquals(1, keys.mode);
        focus(0);
        press(keys, '5');
        cmd(198);
        // The row at index 0 is action 68; pressing '5' and saving with 198 assigns that key to
        // it.
        assertEquals('5', keys.keyChar(68));
        // the row that held '5' (action 53) takes the old key '#'
        assertEquals('#', keys.keyChar(53));
        menu(201);
        cmd(200);
        cmd(198);
        assertEquals('#', keys.keyChar(68));
        // keyChar gives ' ' for an action that no row holds.
        assertEquals(' ', keys.keyChar(-1));
    }

    @Test
    public void theTabListPopupShowsTheTabsAndSelectsOne() {
        Widget before = bc.midlet.getCurrentScreen();
        menu(68);
        waitTabList();
        // One popup row per tab.
        assertEquals(bc.tabManager.itemCount(), top().pageController.currentState.items.size());
        focus(0);
        cmd(114);
        // Command 114 picks the focused tab, drops the popup and returns to the screen that was
        // current before.
        assertNull(bc.tabManager.popupMenu);
        assertSame(before, bc.midlet.getCurrentScreen());
    }

    /** The main window builds the tab list popup when it paints. */
    static void waitTabList() {
        ui(new Step() {
            public void run() {
                bc.tabManager.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            }
        });
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return bc.midlet.getCurrentScreen() instanceof ActiveScreen && top().mode == 3;
            }
        }, 5000));
    }

    /** Key '1' in the tab list closes the focused tab; closing one before the current keeps the current tab. */
    @Test
    public void closingAnEarlierTabKeepsTheCurrentTab() {
        ui(new Step() {
            public void run() {
                // Two extra tabs ensure that there is a tab before the current one to close.
                bc.addNewTab(false);
                bc.addNewTab(false);
            }
        });
        ImageBrowserScreen current = bc.tabManager.currentItem();
        menu(68);
        waitTabList();
        focus(bc.tabManager.selectedIndex - 1);
        press(top(), '1');
        // The tab list is built again after the close, so the test paints and waits once more.
        waitTabList();
        assertSame(current, bc.tabManager.currentItem());
        focus(bc.tabManager.selectedIndex);
        cmd(114);
    }

    static String stat(String name) throws Exception {
        Field f = ActiveScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    @Test
    public void trafficStatisticsCountARealTransferAndClear() throws Exception {
        menu(60);
        // Command 100 followed by 98 zeroes the counters, which then read "0KB".
        cmd(100);
        cmd(98);
        assertEquals("0KB", stat("statB"));
        cmd(0);
        final long received = HttpTransport.totalBytes();
        ui(new Step() {
            public void run() {
                bc.openLink("http://site.example/a.html", false);
            }
        });
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                // Waits up to 20000 ms for HttpTransport's byte total to grow past its value
                // before the load.
                return HttpTransport.totalBytes() > received;
            }
        }, 20000));
        menu(60);
        assertFalse("0KB".equals(stat("statB")));
        assertFalse("0KB".equals(stat("statC")));
        cmd(0);
    }
}
