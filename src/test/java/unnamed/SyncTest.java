package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's server side (J24-J26) through the SyncManager BrowserController creates, against
 * the lite/sync stand-in (stubs/stub/Lite.java, data in stubs/lite) on the stand-in server.
 */
public class SyncTest {
    static BrowserController controller;
    static String base;

    @BeforeClass
    public static void boot() throws Exception {
        base = "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort();
        System.setProperty("browser.server", base);
        Emu.start(com.qq.main.MainMidlet.class.getName());
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                Field f = Emu.midlet().getClass().getDeclaredField("manager");
                f.setAccessible(true);
                controller = (BrowserController) f.get(Emu.midlet());
                return controller != null && controller.navigator != null && Config2.syncStatus == 2;
            }
        }, 20000));
        Emu.firstStart();
    }

    static Alert2 ticker() {
        return controller.tabManager.ticker;
    }

    static boolean waitTicker(final String text) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return ticker() != null && text.equals(ticker().text);
            }
        }, 10000);
    }

    /** Signs in on the sign-in stand-in the way a page is fetched: its form sets the msid cookie. */
    static void signIn(final String user) {
        HttpRequest post = new HttpRequest(Config.bookmarkUrl);
        post.body = MediaUtil.encodeUtf8("user=" + user);
        BrokerFetchTest.fetch("91", post, new BrokerFetchTest.Events());
        assertEquals("u-" + user, CookieManager.getInstance().getMsid());
    }

    /** A device that has never synced: no bookmarks, no revision, nothing pending. */
    static void newClient() throws Exception {
        Config2.loginTime = 0;
        ActiveScreen.pendingOps = null;
        RecordStoreDb db1 = RecordStoreDb.getDb1Store();
        db1.putItems(new Vector(), (byte) 2);
        db1.putItems(new Vector(), (byte) 6);
        db1.save();
        Field f = ActiveScreen.class.getDeclaredField("bookMarks");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Saves a bookmark as the user does (cmd 29 opens the form, cmd 85 saves it). */
    static void addBookmark(String title, String url) {
        controller.runPostTask(title, url);
        ((ActiveScreen) controller.midlet.getCurrentScreen()).onCommand(85, -1);
    }

    static boolean has(Vector marks, String title) {
        for (int i = 0; marks != null && i < marks.size(); i++) {
            if (title.equals(((BookMarkMessage) marks.elementAt(i)).title)) {
                return true;
            }
        }
        return false;
    }

    static boolean serverHas(String msid, String title) {
        stub.Lite.Account a = (stub.Lite.Account) stub.Lite.accounts.get(msid);
        return a != null && has(new Vector(a.marks.values()), title);
    }

    /** Syncs and waits until the reply is merged (the revision moves on). */
    static void sync() {
        long before = Config2.loginTime;
        controller.navigator.sendBookmarks(true);
        merged(before);
    }

    static void merged(final long before) {
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Config2.loginTime > before;
            }
        }, 10000));
        // The merge runs on in SyncManager's lock after the revision is set.
        synchronized (controller.navigator) {
        }
    }

    @Test
    public void startConfigIsApplied() throws Exception {
        assertTrue(Config2.hotWords.contains("football"));
        assertTrue(Config2.sessionId.startsWith("start-"));
        assertTrue(new String(RecordStoreDb.readFirstRecord("db5p", 1), "UTF-8").indexOf("Bookmark sync") >= 0);
        // The server lists now come from the reply, whatever the setting says.
        System.setProperty("browser.server", "http://127.0.0.1:1");
        try {
            assertEquals(base + "/lite", Config2.getProperty("9"));
            assertEquals(base + "/broker", Config2.getProperty("10"));
        } finally {
            System.setProperty("browser.server", base);
        }
    }

    /** The addresses of the links the start page (tab 0) shows. */
    static Vector startLinks() {
        Vector shown = new Vector();
        ByteArrayBuilder items = controller.tabManager.itemAt(0).contentList.currentState.header.items;
        for (int i = 0; i < items.size(); i++) {
            shown.addElement(((Element) items.get(i)).getString((short) 110));
        }
        return shown;
    }

    static boolean startShows(final Vector links) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return startLinks().containsAll(links);
            }
        }, 15000);
    }

    /**
     * Each word of hotwords.txt shows on the start page, linked to its search: at the first start,
     * and at a later one, whose stored start page is built before its sync brings the words.
     */
    @Test
    public void startPageShowsEveryHotWord() throws Exception {
        final Vector words = new Vector();
        for (Object w : java.nio.file.Files.readAllLines(new java.io.File("stubs/lite/hotwords.txt").toPath())) {
            if (!((String) w).startsWith("#")) {
                words.addElement(Config.searchUrl + w);
            }
        }
        assertTrue(startShows(words));
        Config2.hotWords = null;
        controller.applyConfig(null);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return !startLinks().contains(words.elementAt(0));
            }
        }, 15000));
        controller.navigator.startSync();
        assertTrue(startShows(words));
    }

    @Test
    public void updateCheckShowsTheNotice() {
        controller.navigator.clearPendingUrl();
        controller.tabManager.onCommand(61, -1);
        assertTrue(waitTicker("A new version is available."));
        assertEquals(BrowserController.downloadId, ticker().getId());
        assertEquals("http://update.browser.example/mini.jad", controller.navigator.getPendingUrl());
    }

    /** Confirming the optional update's notice shows the open dialog (caption 62); its other command goes back. */
    @Test
    public void confirmedUpdateNoticeShowsTheOpenDialog() throws Exception {
        controller.tabManager.onCommand(61, -1);
        assertTrue(waitTicker("A new version is available."));
        controller.tabManager.onCommand(98, -1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.current() instanceof Form && Menu.getCaption(62).equals(Emu.current().getTitle());
            }
        }, 5000));
        Field home = BrowserController.class.getDeclaredField("homeCommand");
        home.setAccessible(true);
        controller.commandAction((Command) home.get(controller), Emu.current());
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.current() == GameCanvas.getInstance() && Emu.midlet() != null;
            }
        }, 5000));
    }

    @Test
    public void failedUpdateCheckShowsItsAlert() {
        Vector dead = new Vector();
        dead.addElement("http://127.0.0.1:1/lite");
        Config2.setEntries("9", dead);
        try {
            controller.tabManager.onCommand(61, -1);
            assertTrue(waitTicker(Menu.getCaption(157)));
        } finally {
            Vector live = new Vector();
            live.addElement(base + "/lite");
            Config2.setEntries("9", live);
        }
    }

    /** The start's config request (BC's startSync) carries the update check: its notice shows too. */
    @Test
    public void startShowsTheUpdateNotice() {
        controller.navigator.clearPendingUrl();
        controller.navigator.startSync();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return "http://update.browser.example/mini.jad".equals(controller.navigator.getPendingUrl())
                        && "A new version is available.".equals(ticker().text);
            }
        }, 10000));
    }

    /** With the lite server stopped, the sync its page starts (cmd 122) fails, is resent twice, then tip 430. */
    @Test
    public void stoppedServerEndsBookmarkSyncInTip430() throws Exception {
        signIn("erin");
        Vector dead = new Vector();
        dead.addElement("http://127.0.0.1:1/lite");
        Config2.setEntries("9", dead);
        try {
            controller.navigator.sendBookmarks(true);
            final Field message = OverlayMenu.class.getDeclaredField("message");
            message.setAccessible(true);
            assertTrue(Emu.waitFor(new Emu.Cond() {
                public boolean ok() throws Exception {
                    OverlayMenu tip = ((BaseScreen) controller.midlet.getCurrentScreen()).dialog;
                    return tip != null && Menu.getCaption(430).equals(message.get(tip));
                }
            }, 10000));
        } finally {
            Vector live = new Vector();
            live.addElement(base + "/lite");
            Config2.setEntries("9", live);
        }
    }

    @Test
    public void bookmarksTravelBetweenDevices() throws Exception {
        signIn("alice");
        newClient();
        sync();
        addBookmark("Alpha", "http://www.site.example/alpha");
        sync();
        assertTrue(serverHas("u-alice", "Alpha"));
        newClient();
        sync();
        assertTrue(has(ActiveScreen.getItems(), "Alpha"));
        assertTrue(has(RecordStoreDb.getDb1Store().loadItems((byte) 6), "Alpha"));
    }

    /** A reply lost on the way: the device asks again from its old revision and gets its marks back. */
    @Test
    public void changesAlreadyHeldAreNotDuplicated() throws Exception {
        signIn("carol");
        newClient();
        sync();
        addBookmark("Alpha", "http://www.site.example/a");
        addBookmark("Gamma", "http://www.site.example/g");
        long before = Config2.loginTime;
        sync();
        Config2.loginTime = before;
        sync();
        int copies = 0;
        for (int i = 0; i < ActiveScreen.getItems().size(); i++) {
            if ("Gamma".equals(((BookMarkMessage) ActiveScreen.getItems().elementAt(i)).title)) {
                copies++;
            }
        }
        assertEquals(1, copies);
    }

    @Test
    public void firstSyncAsksToMergeLocalBookmarks() throws Exception {
        signIn("bob");
        newClient();
        sync();
        addBookmark("Cloud", "http://www.site.example/cloud");
        sync();
        newClient();
        addBookmark("Local", "http://www.site.example/local");
        sync();
        assertTrue(waitTicker(Menu.getCaption(428)));
        long before = Config2.loginTime;
        controller.tabManager.onCommand(98, -1);
        merged(before);
        assertTrue(serverHas("u-bob", "Local"));
        assertTrue(has(ActiveScreen.getItems(), "Cloud"));
        assertTrue(has(ActiveScreen.getItems(), "Local"));
    }

    /**
     * The start page's channel slots show their cards from the start, and a poll (the refresh
     * timer firing) brings a card added to channels.txt onto the page in place of the old ones.
     */
    @Test
    public void channelCardsRefresh() throws Exception {
        final Vector today = new Vector();
        today.addElement("http://news.browser.example/today");
        assertTrue(startShows(today));
        java.io.File data = java.nio.file.Files.createTempDirectory("lite").toFile();
        for (String f : new String[] {"start.html", "hotwords.txt", "update.properties", "channels.txt"}) {
            java.nio.file.Files.copy(new java.io.File("stubs/lite", f).toPath(), new java.io.File(data, f).toPath());
        }
        java.nio.file.Files.write(new java.io.File(data, "channels.txt").toPath(),
                "101|Breaking|http://news.browser.example/breaking\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        System.setProperty("stub.data", data.getPath());
        try {
            PageLoader2 loader = PageLoader2.getInstance();
            Vector channels = new Vector();
            channels.addElement(new Integer(101));
            channels.addElement(new Integer(106));
            loader.setChannels(channels, 1);
            // What the refresh timer does when it fires.
            loader.lastActivityTime = System.currentTimeMillis();
            loader.onEvent(channels.hashCode(), null);
            Vector breaking = new Vector();
            breaking.addElement("http://news.browser.example/breaking");
            assertTrue(startShows(breaking));
            assertEquals(startLinks().indexOf(today.elementAt(0)), startLinks().lastIndexOf(today.elementAt(0)));
            assertTrue(new String(RecordStoreDb.getDb10Store().getBytes(1), "UTF-8").indexOf("2 new messages") >= 0);
        } finally {
            System.clearProperty("stub.data");
        }
    }
}
