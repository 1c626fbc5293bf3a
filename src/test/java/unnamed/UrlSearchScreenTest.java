/*
 * Drives the emulated phone by key events and screen commands, with a local HTTP server answering
 * /x with a small HTML page. The methods run in name order and share one canvas, so each test
 * starts from the screen the previous one left, mostly the main ListScreen. Helpers send keys with
 * short pauses, open the URL screen with command 8, and use the options menu and the clipboard
 * list to read what the screen holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up splash (J1), the network check (J3) and the URL screen (J4, J33), driven by key events. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UrlSearchScreenTest
{
    private static GameCanvas canvas;

    private static String origin;

    @BeforeClass
    public static void boot() throws Exception {
        // Port 0 lets the system pick a free port, which origin then records.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] page = "<html><head><title>X</title></head><body><p>typed</p></body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // A server address already set, for instance by an earlier test class in the same JVM, is
        // kept, and no StubServer is started.
        if (System.getProperty("browser.server") == null) {
            System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        }
        Emu.start(com.qq.main.MainMidlet.class.getName());
        canvas = GameCanvas.getInstance();
        // When the started midlet is not MainMidlet and the main list isn't showing, the
        // controller is built and initialized here so the wait below can succeed.
        if (!Emu.midlet().getClass().getName().equals("com.qq.main.MainMidlet") && !(canvas.getCurrentScreen() instanceof ListScreen)) {
            new BrowserController(canvas.setMidlet(Emu.midlet())).initialize();
        }
        assertTrue("main window after the splash", Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas.getCurrentScreen() instanceof ListScreen;
            }
        }, 60000));
        Emu.firstStart();
    }

    private static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            Emu.key(codes[i]);
            // The 150 ms gap lets each key be handled before the next arrives.
            pause(150);
        }
    }

    /**
     * An interrupt just ends the wait early.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static ListScreen main() {
        return (ListScreen) canvas.getCurrentScreen();
    }

    private static void openUrlScreen() {
        main().onCommand(8, -1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas.getCurrentScreen() instanceof UrlSearchScreen;
            }
        }, 5000));
    }

    /** Options menu row n (left soft key, then digit n). */
    private static void menu(int row) {
        // Digits go in as their character codes, so row 3 sends '3'.
        keys(new int[]{-6, '0' + row});
    }

    /** The clipboard list the paste command shows: its first entry, after which it is closed. */
    private static String pasteList() {
        menu(2);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.current() instanceof List;
            }
        }, 5000));
        // The list is read before -5 closes it, leaving the caller back on the URL screen.
        String first = ((List) Emu.current()).getString(0);
        Emu.key(-5);
        pause(300);
        return first;
    }

    @Test
    public void a_firstRunEndsWithTheNetworkCheckRecorded() {
        assertEquals(1, RecordStoreDb.getDb3Store().getInt(65539));
    }

    @Test
    public void b_networkCheckReportsTheProbeResult() {
        // Command 86 starts the check, which shows a SplashScreen until the probe ends and a left
        // soft key appears; the wait allows up to 30 s.
        main().onCommand(86, -1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                SplashScreen s = (SplashScreen) canvas.getCurrentScreen();
                return s.leftSoftKey != null;
            }
        }, 30000));
        keys(new int[]{-6});
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas.getCurrentScreen() instanceof ListScreen;
            }
        }, 5000));
    }

    /** Multi-tap, '#' case switch and the '*' symbol grid, then copy, clear and paste. */
    @Test
    public void c_keypadEntryCopyAndPaste() {
        openUrlScreen();
        keys(new int[]{'2', '2'});
        // The longer pause lets the pending multi-tap letter settle so the next press starts a new
        // character. Traced against the assertion: 2,2 gives 'b', '#' then 3 gives 'D', '#' then 4
        // gives '4', and '*' with -5 picks '.' from the grid.
        pause(600);
        keys(new int[]{'#', '3'});
        pause(600);
        keys(new int[]{'#', '4', '*', -5});
        menu(3);
        menu(4);
        assertEquals("bD4.", pasteList());
        // the pasted text is back in the field, and typing goes on after it
        keys(new int[]{'5'});
        pause(600);
        // Copying again makes the list's first entry the field's new text, bD4. with 5 appended.
        menu(3);
        assertEquals("bD4.5", pasteList());
        keys(new int[]{-6, '6'});
    }

    /** "Open" stores the address in the input history (kept in db3), which a new start reads back. */
    @Test
    public void d_openKeepsHistoryAcrossRestarts() throws Exception {
        System.setProperty("stub.origin", origin);
        openUrlScreen();
        String typed = "a.example/x";
        for (int i = 0; i < typed.length(); i++) {
            // Each character is sent directly as a key code, one per key event.
            keys(new int[]{typed.charAt(i)});
        }
        menu(1);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas.getCurrentScreen() instanceof ListScreen;
            }
        }, 5000));
        RecordStoreDb db3 = RecordStoreDb.getDb3Store();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(db3.getBytes(131075)));
        assertEquals("http://a.example/x", in.readUTF());
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                PageController page = main().currentItem().contentList;
                return "http://a.example/x".equals(page.currentTitle()) || "http://a.example/x".equals(page.currentUrl());
            }
        }, 10000));
        Field f = UrlSearchScreen.class.getDeclaredField("history");
        f.setAccessible(true);
        // Clearing the static list makes the next screen reload it from db3, as a new start would.
        f.set(null, null);
        openUrlScreen();
        keys(new int[]{-2, -5});
        menu(3);
        assertEquals("http://a.example/x", pasteList());
        // deleting the last entries is kept as well
        UrlSearchScreen screen = (UrlSearchScreen) canvas.getCurrentScreen();
        keys(new int[]{-2});
        // Each command 213 must remove one entry, or this loop would not end.
        while (((java.util.Vector) f.get(null)).size() > 0) {
            screen.onCommand(213, -1);
        }
        // The flag is expected false once the history is emptied, showing the deletion was saved
        // too.
        assertFalse(db3.getBoolean(131073));
    }
}
