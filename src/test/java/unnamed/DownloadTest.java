/*
 * Drives the booted program end to end for downloads, saved pages and a file upload, against an
 * in-process HttpServer whose handlers record each Range header, can stall later chunks (hold) or
 * answer Range with a plain 200 (ignoreRange), and keep the last posted form body. boot() runs
 * once: it starts that server, then the emulator and the program, and obtains the
 * BrowserController the tests act through, together with the static BrowseScreen download list.
 * Tests run in name order and share the static flags, the download list and the emulated files, so
 * the tests that inspect ranges clear them first and the test that sets ignoreRange resets it in
 * finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Downloads (J27, J28) and saved pages (J29) in the running program, against a file origin on
 * 127.0.0.1 that answers Range requests with 206, or ignores them when told to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest
{
    /** Larger than 300 KB, so BrowseScreen fetches it in Range chunks. */
    static final byte[] FILE = new byte[400000];
    static String origin;
    /**
     * Volatile because the server's handler threads read it while the test thread writes it.
     */
    static volatile boolean ignoreRange;
    /** The Range header of every request, "" for none. */
    static final Vector ranges = new Vector();
    /** While set, a request for a range past the first chunk waits until it is cleared. */
    static volatile boolean hold;
    /**
     * Obtained in boot, either from the running MainMidlet's private field or built directly.
     */
    static BrowserController controller;
    /** The body of the last form posted to /up. */
    static volatile byte[] uploaded;
    /**
     * Fixed image bytes served at /i.png and compared byte for byte with the file saved from the
     * page.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Answers 200 with the body as the given type. */
    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Passing body.length sends a Content-Length, so the client knows where the body ends
        // before the exchange is closed.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @BeforeClass
    public static void boot() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            // A pattern that does not repeat every 256 bytes, so a chunk written at the wrong
            // offset fails assertArrayEquals; for i = 7 it gives 217 + 1 = 218, stored as the byte
            // -38.
            FILE[i] = (byte) (i * 31 + i / 7);
        }
        // Port 0 lets the system choose a free port, read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.bin", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.addElement(range == null ? "" : range);
                int from = 0;
                int to = FILE.length - 1;
                // With ignoreRange set the Range header is still recorded above, but the whole
                // file is sent with 200.
                boolean partial = range != null && !ignoreRange;
                if (partial) {
                    // substring(6) skips "bytes="; for "bytes=307201-" split drops the empty end,
                    // so r has one element and the range runs to the last byte.
                    String[] r = range.substring(6).split("-");
                    from = Integer.parseInt(r[0]);
                    if (r.length > 1) {
                        // Clamps an end past the file, such as 400000, to the last index 399999.
                        to = Math.min(to, Integer.parseInt(r[1]));
                    }
                    // Only requests starting after byte 0 wait, so the first chunk always arrives
                    // and the download stalls on its second.
                    while (hold && from > 0) {
                        sleep(20);
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + FILE.length);
                }
                // The length is to - from + 1, e.g. 0 to 307200 sends 307201 bytes.
                ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
                OutputStream out = ex.getResponseBody();
                out.write(FILE, from, to - from + 1);
                out.close();
            }
        });
        server.createContext("/p.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] page = "<html><head><title>Kept</title></head><body><p>A page kept on the phone</p><img src=\"/i.png\" alt=\"pic\"></body></html>".getBytes("UTF-8");
                reply(ex, "text/html; charset=utf-8", page);
            }
        });
        server.createContext("/i.png", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, "image/png", PNG);
            }
        });
        server.createContext("/up.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] page = ("<html><head><title>Up</title></head><body><form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\">"
                        + "<input type=\"file\" name=\"pic\"><input type=\"submit\" value=\"Send\"></form></body></html>").getBytes("UTF-8");
                reply(ex, "text/html; charset=utf-8", page);
            }
        });
        server.createContext("/up", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                // Reads the request body byte by byte until end of stream, keeping the raw
                // multipart form.
                for (int c; (c = ex.getRequestBody().read()) != -1;) {
                    body.write(c);
                }
                // Volatile write, so the test thread polling for a non-null value sees the
                // finished body.
                uploaded = body.toByteArray();
                byte[] page = "<html><body>Thanks</body></html>".getBytes("UTF-8");
                reply(ex, "text/html; charset=utf-8", page);
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both properties are set before Emu.start, so the program booted afterwards in this JVM
        // can read them.
        System.setProperty("stub.origin", origin);
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start(com.qq.main.MainMidlet.class.getName());
        // When MainMidlet runs, its controller sits in the private field manager and may still be
        // null, so it is read reflectively until set; otherwise a BrowserController is built and
        // initialized on the GameCanvas here.
        if (Emu.midlet().getClass().getName().equals("com.qq.main.MainMidlet")) {
            Emu.waitFor(new Emu.Cond() {
                public boolean ok() throws Exception {
                    Field f = Emu.midlet().getClass().getDeclaredField("manager");
                    f.setAccessible(true);
                    controller = (BrowserController) f.get(Emu.midlet());
                    return controller != null;
                }
            }, 10000);
        } else {
            controller = new BrowserController(GameCanvas.getInstance().setMidlet(Emu.midlet()));
            controller.initialize();
        }
        // Waits up to 20 seconds for the tab manager to exist and hold at least one tab.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return controller.tabManager != null && controller.tabManager.itemCount() > 0;
            }
        }, 20000));
        // Waits for the first sync and the help tab, then cancels the update notice, so no dialog
        // turns up during the tests.
        Emu.firstStart();
        // The dl and pages folders must exist under root1 before dialogs pick them with
        // onFileSelected.
        new File(Emu.fsRoot, "root1/dl").mkdirs();
        new File(Emu.fsRoot, "root1/pages").mkdirs();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static InputEvent key(int code) {
        // The key code travels in wParam; tests pass the event straight to a screen's handler
        // instead of through the emulator.
        InputEvent e = new InputEvent(257);
        e.wParam = code;
        return e;
    }

    static byte[] read(String path) throws IOException {
        File f = new File(Emu.fsRoot, path);
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int n = 0;
        // Loops because one read may return fewer bytes than asked.
        while (n < b.length) {
            n += in.read(b, n, b.length - n);
        }
        in.close();
        return b;
    }

    /** The download dialog of a file link, its folder already chosen. */
    static DownloadScreen dialog(String name) {
        // The file name is appended as a query, so each name gives its own URL while the server
        // still matches /f.bin; reusing a name repeats the URL, which the duplicate test relies
        // on.
        DownloadScreen ds = new DownloadScreen((byte) 2, controller.tabManager, name, origin + "/f.bin?" + name, controller);
        ds.fileSize = FILE.length;
        // Picks root1/dl/ as the folder directly, skipping FileBrowser.
        ds.onFileSelected("dl/", "root1/");
        return ds;
    }

    static ListItem item(final String name) {
        // A one-element array lets the anonymous condition hand back the match, since it can only
        // capture final locals.
        final ListItem[] found = new ListItem[1];
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                for (int i = 0; i < BrowseScreen.items.size(); i++) {
                    ListItem e = (ListItem) BrowseScreen.items.elementAt(i);
                    if (name.equals(e.fileName)) {
                        found[0] = e;
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        return found[0];
    }

    static void waitState(final ListItem e, final int state) {
        // The failure message shows the last state and byte count, to tell a stalled download from
        // a failed one.
        assertTrue("state " + e.state + " bytes " + e.received, Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return e.state == state;
            }
        }, 20000));
    }

    /** Selects the row of e, or else of the header with state header, in the manager's list. */
    static boolean select(Object e, int header) {
        ListPanel queue = BrowseScreen.getQueue();
        for (int i = 0; i < queue.getItemCount(); i++) {
            queue.selectIndex(i);
            // With e null, the row is matched by its state instead, which is how group header rows
            // are found; the cast assumes every row is a ListItem.
            if (queue.getSelectedItem() == e || e == null && ((ListItem) queue.getSelectedItem()).state == header) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the download manager (cmd 190), selects the item's row, opening the finished group
     * first when it is closed, and runs its open/pause/continue command (171).
     */
    static void toggle(ListItem e) {
        controller.tabManager.onCommand(190, -1);
        BrowseScreen manager = (BrowseScreen) controller.tabManager.currentItem();
        if (!select(e, 0) && select(null, -2)) {
            manager.onCommand(171, -1);
            select(e, 0);
        }
        // When e was found at once, this is the only command run on its row.
        manager.onCommand(171, -1);
    }

    /** J27: the folder is picked in FileBrowser, the download is confirmed, the file is written whole. */
    @Test
    public void downloadWritesTheWholeFile() throws Exception {
        // Unlike dialog(), the folder here is still unchosen, so the key presses below must lead
        // through FileBrowser.
        DownloadScreen ds = new DownloadScreen((byte) 2, controller.tabManager, "whole.bin", origin + "/f.bin", controller);
        ds.fileSize = FILE.length;
        ds.handleEvent(key(-3));
        ds.handleEvent(key(-3));
        ds.handleEvent(key(-5));
        // Both checks are needed: the FileBrowser screen is current on the canvas and the canvas
        // itself is shown.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return GameCanvas.getInstance().getCurrentScreen() instanceof FileBrowser && Emu.current() == GameCanvas.getInstance();
            }
        }, 5000));
        FileBrowser browser = (FileBrowser) GameCanvas.getInstance().getCurrentScreen();
        browser.onEvent(key(-5));
        browser.onEvent(key(-6));
        // Firing a folder closes FileBrowser and returns to the dialog.
        assertTrue(!(GameCanvas.getInstance().getCurrentScreen() instanceof FileBrowser));
        ds.handleEvent(key(-4));
        ds.handleEvent(key(-4));
        ds.handleEvent(key(-5));
        ListItem e = item("whole.bin");
        // The chosen folder is kept as a file URL with its trailing slash.
        assertEquals("file:///root1/dl/", e.folder);
        // State 3 is the state this class waits for before reading a finished file.
        waitState(e, 3);
        assertArrayEquals(FILE, read("root1/dl/whole.bin"));
    }

    /** J28: a download paused after its first chunk continues with a Range request. */
    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        // Held so the download stops on its second chunk, giving a moment to pause it.
        hold = true;
        ranges.removeAllElements();
        assertTrue(dialog("resume.bin").download());
        ListItem e = item("resume.bin");
        // Two recorded requests means the held second chunk has been asked for.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return ranges.size() == 2;
            }
        }, 20000));
        toggle(e);
        assertEquals(2, e.state);
        // Releases the held request before the download is continued.
        hold = false;
        sleep(300);
        toggle(e);
        waitState(e, 3);
        // The first chunk covers bytes 0 to 307200 and the resumed request starts at the next
        // byte, 307201; the end 400000 is clamped by the server to 399999.
        assertEquals("bytes=0-307200", ranges.elementAt(0));
        assertEquals("bytes=307201-400000", ranges.lastElement());
        assertArrayEquals(FILE, read("root1/dl/resume.bin"));
    }

    /**
     * An item of unknown size queued behind a running download is fetched whole once that one
     * finishes, and a missing file (404) fails after its retries without holding up the queue.
     */
    @Test
    public void queuedItemsOfUnknownSizeFinish() throws Exception {
        // Holding first.bin on its second chunk keeps it running while second.bin is queued behind
        // it.
        hold = true;
        assertTrue(dialog("first.bin").download());
        ListItem first = item("first.bin");
        DownloadScreen unknown = dialog("second.bin");
        // A size of 0 makes the second item one of unknown size.
        unknown.fileSize = 0;
        assertTrue(unknown.download());
        hold = false;
        waitState(first, 3);
        waitState(item("second.bin"), 3);
        assertArrayEquals(FILE, read("root1/dl/second.bin"));
        // No context matches /missing.bin, so HttpServer answers 404.
        DownloadScreen missing = new DownloadScreen((byte) 2, controller.tabManager, "missing.bin", origin + "/missing.bin", controller);
        missing.onFileSelected("dl/", "root1/");
        assertTrue(missing.download());
        // Queued after the missing file, so finishing it shows the failure did not hold up the
        // queue.
        assertTrue(dialog("after.bin").download());
        // State 4 is the state the failed item is expected to reach.
        waitState(item("missing.bin"), 4);
        waitState(item("after.bin"), 3);
    }

    /**
     * A resumed download whose server answers the Range request with the whole file (6009) is
     * fetched again without Range and written from the start, not after the partial data.
     */
    @Test
    public void serverIgnoringRangeStillGivesTheFile() throws Exception {
        hold = true;
        ranges.removeAllElements();
        assertTrue(dialog("norange.bin").download());
        ListItem e = item("norange.bin");
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return ranges.size() == 2;
            }
        }, 20000));
        toggle(e);
        hold = false;
        sleep(300);
        // Set only after the pause and release, so the first chunk was a real 206 and only the
        // resumed request gets the whole file.
        ignoreRange = true;
        try {
            toggle(e);
            waitState(e, 3);
        } finally {
            ignoreRange = false;
        }
        // The last request carried no Range header, showing the refetch from the start.
        assertEquals("", ranges.lastElement());
        // Equal bytes prove the data were written from offset 0 and not appended after the partial
        // chunk.
        assertArrayEquals(FILE, read("root1/dl/norange.bin"));
    }

    /**
     * J29: the image of a page is saved to a file; the page saved as .rob is listed by FileBrowser
     * and opens again in a new tab.
     */
    @Test
    public void savedPageReopens() throws Exception {
        assertTrue(controller.addNewTab(false));
        final ImageBrowserScreen tab = controller.tabManager.currentItem();
        tab.contentList.loadUrl("http://site.example/p.html");
        assertTrue("page " + tab.contentList.currentState.url, Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                // Both a loaded page body and a URL ending in /p.html are required before saving.
                return tab.contentList.pageBytes() != null && tab.contentList.currentState.url.indexOf("/p.html") > 0;
            }
        }, 15000));
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                // The image must already be in AppManager's cache, since the image dialog saves
                // from there.
                return AppManager.loadBytes("http://site.example/i.png") != null;
            }
        }, 10000));
        // Mode 1 with an empty name; the saved file takes the name i.png from the URL.
        DownloadScreen image = new DownloadScreen((byte) 1, controller.tabManager, "", "http://site.example/i.png", controller);
        image.onFileSelected("pages/", "root1/");
        assertEquals(0, image.saveToFile());
        assertArrayEquals(PNG, read("root1/pages/i.png"));
        DownloadScreen ds = new DownloadScreen((byte) 4, controller.tabManager, "Kept", "http://site.example/p.html", controller);
        // dataId points the save at the selected tab, the one holding the page.
        ds.dataId = controller.tabManager.selectedIndex;
        ds.onFileSelected("pages/", "root1/");
        assertEquals(0, ds.saveToFile());
        // The saved name joins the title Kept and the page's file name with the .rob suffix.
        assertTrue(new File(Emu.fsRoot, "root1/pages/Kept_p.html.rob").exists());
        final int tabs = controller.tabManager.itemCount();
        controller.tabManager.onCommand(215, -1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return GameCanvas.getInstance().getCurrentScreen() instanceof FileBrowser && Emu.current() == GameCanvas.getInstance();
            }
        }, 5000));
        FileBrowser browser = (FileBrowser) GameCanvas.getInstance().getCurrentScreen();
        // Moves down one row and fires it, opening the saved file.
        browser.onEvent(key(-2));
        browser.onEvent(key(-5));
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return controller.tabManager.itemCount() == tabs + 1;
            }
        }, 5000));
        // A reopened page is added as a new tab at the end, at index tabs.
        ImageBrowserScreen reopened = controller.tabManager.itemAt(tabs);
        assertTrue(reopened.contentList.currentState.url.indexOf("/p.html") > 0);
    }

    /** J28: a finished download opens through the content handler (cmd 194), then is deleted with its file. */
    @Test
    public void finishedDownloadOpensThenIsDeleted() throws Exception {
        assertTrue(dialog("open.bin").download());
        ListItem e = item("open.bin");
        waitState(e, 3);
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Opening a file is reported on System.out here, so output is captured and restored in
        // finally even if toggle throws.
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            toggle(e);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("opens file:///root1/dl/open.bin") >= 0);
        // The header pixels are taken before deleting to compare the count drawn afterwards.
        int[] headers = headers();
        ((BrowseScreen) controller.tabManager.currentItem()).onCommand(172, -1);
        Alert2 ask = controller.tabManager.ticker;
        assertEquals(BrowserController.pageLoadId, ask.getId());
        // Ticks the alert's check box before confirming with command 176.
        ask.checked = true;
        controller.tabManager.onCommand(176, -1);
        assertTrue(BrowseScreen.items.indexOf(e) < 0);
        assertTrue(!new File(Emu.fsRoot, "root1/dl/open.bin").exists());
        // the finished group's header row draws its count, one less now
        assertTrue(!java.util.Arrays.equals(headers, headers()));
    }

    /** The manager's two group header rows as drawn, both groups closed. */
    static int[] headers() {
        boolean first = ListPanel.firstGroupOpen;
        boolean second = ListPanel.secondGroupOpen;
        // Closing both groups makes the first two rows the headers, so the image holds only them.
        ListPanel.firstGroupOpen = ListPanel.secondGroupOpen = false;
        ListPanel queue = BrowseScreen.getQueue();
        int selected = queue.selectedIndex;
        // Reassigning the items rebuilds the rows for the changed group flags; it is done again
        // after restoring them.
        queue.setItems(BrowseScreen.items);
        queue.selectIndex(0);
        // A 240-pixel-wide image just tall enough for the two header rows.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 2 * ListPanel.headerHeight);
        queue.paint(shot.getGraphics());
        ListPanel.firstGroupOpen = first;
        ListPanel.secondGroupOpen = second;
        queue.setItems(BrowseScreen.items);
        queue.selectIndex(selected);
        int[] px = new int[240 * 2 * ListPanel.headerHeight];
        shot.getRGB(px, 0, 240, 0, 0, 240, 2 * ListPanel.headerHeight);
        return px;
    }

    /** J27: a link to a file opens the download dialog, not a page; the file is saved whole. */
    @Test
    public void fileLinkOpensTheDownloadDialog() throws Exception {
        // Cleared so the wait below sees only a dialog opened by this link.
        controller.tabManager.dialog2 = null;
        assertTrue(controller.addNewTab(false));
        controller.tabManager.currentItem().contentList.loadUrl(origin + "/f.bin?link");
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return controller.tabManager.dialog2 != null;
            }
        }, 15000));
        DownloadScreen ds = controller.tabManager.dialog2;
        assertEquals(2, ds.mode);
        // The dialog learned the full size from the server's response.
        assertEquals(FILE.length, ds.fileSize);
        ds.onFileSelected("dl/", "root1/");
        Emu.key(-5);
        // The item is named from the URL path, without the query.
        ListItem e = item("f.bin");
        waitState(e, 3);
        assertArrayEquals(FILE, read("root1/dl/f.bin"));
    }

    /** J29, J32: a file field offers choose file and take photo; the file chosen in FileBrowser is posted. */
    @Test
    public void fileFieldPostsTheChosenFile() throws Exception {
        // The first 3000 bytes of FILE, so the posted body can be searched for them.
        byte[] data = java.util.Arrays.copyOf(FILE, 3000);
        java.nio.file.Files.write(new File(Emu.fsRoot, "root1/dl/up.bin").toPath(), data);
        assertTrue(controller.addNewTab(false));
        final ImageBrowserScreen tab = controller.tabManager.currentItem();
        final PageController page = tab.contentList;
        page.loadUrl(origin + "/up.html");
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                // Waits until the upload page is loaded and the tab shows no loading progress.
                return page.currentState.url.endsWith("/up.html") && page.mode == 101 && tab.loadProgress < 0;
            }
        }, 15000));
        InputEvent down = key(-2);
        down.lParam = 6;
        tab.onEvent(down);
        assertEquals(19, page.currentState.focusItem.type);
        page.handleBackKey();
        Menu menu = controller.tabManager.subMenu;
        // The menu of the file field holds two entries, choose file and take photo.
        assertEquals(2, menu.getItemCount());
        menu.activateCurrent();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return GameCanvas.getInstance().getCurrentScreen() instanceof FileBrowser;
            }
        }, 5000));
        FileBrowser browser = (FileBrowser) GameCanvas.getInstance().getCurrentScreen();
        Field files = FileBrowser.class.getDeclaredField("files");
        // The field called timer holds the selected row index.
        Field row = FileBrowser.class.getDeclaredField("timer");
        files.setAccessible(true);
        row.setAccessible(true);
        // From the folder it opens in, down to root1/dl/up.bin: each name is reached with the down key and fired.
        for (String name = ""; !name.equals("up.bin"); browser.onEvent(key(-5))) {
            Vector list = (Vector) files.get(browser);
            // Goes deepest first: up.bin if listed, else dl/, else root1/.
            name = list.contains("up.bin") ? "up.bin" : list.contains("dl/") ? "dl/" : "root1/";
            // Presses down until the wanted name is the selected row, at most once per listed
            // entry.
            for (int i = 0; i < list.size() && !name.equals(list.elementAt(row.getInt(browser))); i++) {
                browser.onEvent(key(-2));
            }
        }
        // Choosing the file puts its file URL into the field's text.
        assertEquals("file:///root1/dl/up.bin", ((TextMessage2) page.currentState.focusItem).text);
        uploaded = null;
        // Moves the focus from the file field to the form's submit control before it is fired.
        page.scrollDownPage();
        assertEquals(21, page.currentState.focusItem.type);
        page.handleBackKey();
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return uploaded != null;
            }
        }, 15000));
        // ISO-8859-1 maps each byte to one char, so the binary file can be found in the body as
        // text.
        String body = new String(uploaded, "ISO-8859-1");
        assertTrue(body.indexOf("name=\"pic\"; filename=\"up.bin\"") > 0);
        assertTrue(body.indexOf(new String(data, "ISO-8859-1")) > 0);
    }

    /** J27: a URL already in the download list is asked about first; confirming downloads it again. */
    @Test
    public void duplicateDownloadAsksThenDownloads() throws Exception {
        assertTrue(dialog("twice.bin").download());
        waitState(item("twice.bin"), 3);
        DownloadScreen again = dialog("twice.bin");
        // Confirming the dialog does not download at once; it raises the duplicate URL alert
        // first.
        again.handleEvent(key(-5));
        assertEquals(BrowserController.duplicateUrlId, again.alert.getId());
        // Clearing the alert and calling download stands for confirming it.
        again.alert = null;
        assertTrue(again.download());
        // twice.bin already exists, so the new file is named twice(1).bin.
        ListItem e = item("twice(1).bin");
        waitState(e, 3);
        assertArrayEquals(FILE, read("root1/dl/twice(1).bin"));
    }
}
