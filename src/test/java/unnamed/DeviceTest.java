/*
 * Boots the whole MIDlet in MicroEmulator against a local origin and the stub.StubServer broker,
 * then drives the SMS, call, camera and clipboard jobs through their menu commands, as a user
 * would. boot must run first: it sets stub.sms to a temporary outbox file, starts the origin
 * (which records every POST in posts), and waits until the midlet's manager field holds a
 * controller with at least one tab. All tests share this one running program, its controller, the
 * outbox and the posts vector. Helpers press commands by caption, wait for a screen type, read the
 * outbox or read the main window's popup text, and the tests assert on these.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device jobs from their menu commands in the running program: SMS (J30) through the messaging
 * stand-in, call (J31), camera (J32) through the camera stand-in, clipboard paste in the SMS form (J33).
 */
public class DeviceTest
{
    /**
     * Every text sent through the SMS connection lands in this file, named by stub.sms; sent reads
     * it back whole.
     */
    static File outbox;
    /**
     * Taken by reflection from the midlet's manager field once boot finds it set.
     */
    static BrowserController controller;
    /** Bodies POSTed to the local origin. */
    static final Vector posts = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        // MicroEmulator finds the SMS stand-in by name; naming it here compiles it along with the test.
        assertNotNull(org.microemu.cldc.sms.Connection.class);
        outbox = File.createTempFile("sms", ".txt");
        outbox.deleteOnExit();
        System.setProperty("stub.sms", outbox.getPath());
        // Backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int c; (c = in.read()) != -1;) {
                    body.write(c);
                }
                if ("POST".equals(ex.getRequestMethod())) {
                    posts.addElement(ex.getRequestURI() + "\n" + body.toString("ISO-8859-1"));
                }
                // Every path gets the same page, so sms.html and tel.html both show one sms: link
                // and one tel: link.
                byte[] page = ("<html><head><title>Dev</title></head><body>"
                        + "<p><a href=\"sms:10010?body=from-link\">text us</a></p><p><a href=\"tel:10000\">call us</a></p></body></html>").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        server.start();
        System.setProperty("stub.origin", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("browser.server", "http://127.0.0.1:" + stub.StubServer.start(0).getAddress().getPort());
        Emu.start(com.qq.main.MainMidlet.class.getName());
        // Polls up to 20 seconds, reading the manager field each time, until the controller and a
        // tab list with at least one item exist.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                Field f = Emu.midlet().getClass().getDeclaredField("manager");
                f.setAccessible(true);
                controller = (BrowserController) f.get(Emu.midlet());
                return controller != null && controller.tabManager != null && controller.tabManager.itemCount() > 0;
            }
        }, 20000));
        Emu.firstStart();
    }

    /** Presses the command with caption id on the screen shown now, as the user does. */
    static void press(int caption) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        Displayable d = Emu.current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Commands are matched by their label text against Menu.getCaption, and only the first
            // match is pressed; Emu.sync follows so the action is processed before the caller goes
            // on.
            if (c.getLabel().equals(Menu.getCaption(caption))) {
                Emu.displayAccess().commandAction(c, d);
                Emu.sync();
                return;
            }
        }
        throw new AssertionError("no command " + caption + " on " + d);
    }

    /**
     * Waits up to 5 seconds for the current screen to be an instance of type; the assertion
     * message is the class name.
     */
    static Displayable shown(final Class type) {
        assertTrue(type.getName(), Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return type.isInstance(Emu.current());
            }
        }, 5000));
        return Emu.current();
    }

    static String sent() throws IOException {
        return new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
    }

    static boolean waitSent(final String message) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return sent().indexOf(message) >= 0;
            }
        }, 5000);
    }

    /** The text of the main window's popup notice. */
    static String popup() throws Exception {
        // The dialog is read from tabManager seen as BaseScreen; with no dialog the result is
        // null, which never equals a caption in waitPopup.
        OverlayMenu dialog = ((BaseScreen) controller.tabManager).dialog;
        if (dialog == null) {
            return null;
        }
        Field f = OverlayMenu.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(dialog);
    }

    static boolean waitPopup(final int caption) {
        return Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                // The popup counts only when its message equals the caption text for the given id
                // exactly.
                return Menu.getCaption(caption).equals(popup());
            }
        }, 5000);
    }

    /** J30: cmd 138's form sends the number and text through the messaging stand-in; caption 285. */
    @Test
    public void smsFormSendsTheMessage() throws Exception {
        // Command 138 opens the SMS form, whose field 0 is the number and field 1 the text.
        controller.tabManager.onCommand(138, -1);
        Form form = (Form) shown(Form.class);
        ((TextField) form.get(0)).setString("10086");
        ((TextField) form.get(1)).setString("hello phone");
        press(256);
        // The outbox line layout is To: number, newline, text, newline.
        assertTrue(waitSent("To: 10086\nhello phone\n"));
        assertTrue(waitPopup(285));
        // the release of the soft key that sent it reaches the main window and leaves the notice up
        InputEvent release = new InputEvent(258);
        release.wParam = -6;
        controller.tabManager.onEvent(release);
        assertTrue(controller.tabManager.dialog.visible);
    }

    /** J30: an empty number sends nothing and shows caption 284. */
    @Test
    public void smsWithoutNumberFails() throws Exception {
        // Field 0, the number, is left empty, so pressing 256 must not write the text to the
        // outbox.
        controller.tabManager.onCommand(138, -1);
        Form form = (Form) shown(Form.class);
        ((TextField) form.get(1)).setString("never sent");
        press(256);
        assertTrue(waitPopup(284));
        assertTrue(sent().indexOf("never sent") < 0);
    }

    /** J30: an sms: link on a page sends its number and body at once. */
    @Test
    public void smsLinkSends() throws Exception {
        final PageController page = controller.tabManager.currentItem().contentList;
        page.loadUrl("http://dev.example/sms.html");
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                // Waits for the page URL to contain sms.html and for mode 101.
                return page.currentState.url != null && page.currentState.url.indexOf("sms.html") > 0 && page.mode == 101;
            }
        }, 15000));
        // Scrolls at most ten times until some item has focus; the back key with the link focused
        // must send the SMS.
        for (int i = 0; i < 10 && page.currentState.focusItem == null; i++) {
            page.scrollDownPage();
        }
        page.handleBackKey();
        assertTrue(waitSent("To: 10010\nfrom-link\n"));
    }

    /** J33: the SMS form's paste command puts a copied text into its text field. */
    @Test
    public void smsFormPastesTheClipboard() throws Exception {
        Platform.getInstance().setClipboard("copied words");
        controller.tabManager.onCommand(138, -1);
        Form form = (Form) shown(Form.class);
        TextField text = (TextField) form.get(1);
        // The first press opens a List of choices and the second press picks from it; the text
        // then sits in field 1 and the form is current again, and command 2 closes it.
        press(18);
        shown(javax.microedition.lcdui.List.class);
        press(18);
        assertEquals("copied words", text.getString());
        assertTrue(Emu.current() == form);
        press(2);
    }

    /** J8, J31: 返回 (search form) and 取消 (call box) picked from MicroEmulator's soft-key menu close their screen. */
    @Test
    public void aCommandFromTheSoftKeyMenuClosesItsScreen() throws Exception {
        // Pairs of a command that opens a screen and the caption id to pick from the soft-key
        // menu: 35 with 1, then 137 with 2.
        int[] forms = {35, 1, 137, 2};
        for (int i = 0; i < forms.length; i += 2) {
            controller.tabManager.onCommand(forms[i], -1);
            Displayable form = shown(javax.microedition.lcdui.Screen.class);
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            // Wraps each command of the screen for MicroEmulator's command manager, then CMD_MENU
            // opens the soft-key menu as a List.
            org.microemu.device.impl.ui.CommandManager menu = org.microemu.device.impl.ui.CommandManager.getInstance();
            Vector commands = (Vector) m.invoke(form);
            Vector items = new Vector();
            for (int j = 0; j < commands.size(); j++) {
                items.addElement(new org.microemu.device.impl.ui.CommandImplUI((Command) commands.elementAt(j)));
            }
            menu.updateCommands(items);
            menu.commandAction(org.microemu.device.impl.ui.CommandManager.CMD_MENU);
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) shown(javax.microedition.lcdui.List.class);
            // Selects the entry whose text matches the caption, and the assertion confirms it is
            // selected before SELECT_COMMAND is sent.
            for (int j = 0; j < list.size(); j++) {
                if (list.getString(j).equals(Menu.getCaption(forms[i + 1]))) {
                    list.setSelectedIndex(j, true);
                }
            }
            assertEquals(Menu.getCaption(forms[i + 1]), list.getString(list.getSelectedIndex()));
            Emu.displayAccess().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
            // The screen is closed once the GameCanvas is shown again.
            shown(GameCanvas.class);
        }
    }

    /** J31: cmd 137's call box dials tel:, and with an empty number shows caption 287. */
    @Test
    public void callBoxDialsOrRefusesAnEmptyNumber() throws Exception {
        // The call box opens with an empty number, so command 255 must leave caption 287 in the
        // static Draw.status field instead of dialing.
        controller.tabManager.onCommand(137, -1);
        press(255);
        Field status = Draw.class.getDeclaredField("status");
        status.setAccessible(true);
        assertEquals(Menu.getCaption(287), status.get(null));
        controller.tabManager.onCommand(137, -1);
        ((javax.microedition.lcdui.TextBox) shown(javax.microedition.lcdui.TextBox.class)).setString("10010");
        press(255);
        // Emu.platformRequests collects the URLs handed to platformRequest, so dialing shows up
        // there as tel:10010.
        assertTrue(Emu.platformRequests.contains("tel:10010"));
    }

    /** J31: a tel: link opens the call box with its number, which dials it. */
    @Test
    public void telLinkOpensTheCallBox() throws Exception {
        // The page is loaded in a freshly added tab.
        assertTrue(controller.addNewTab(false));
        final PageController page = controller.tabManager.currentItem().contentList;
        page.loadUrl("http://dev.example/tel.html");
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return page.currentState.url != null && page.currentState.url.indexOf("tel.html") > 0 && page.mode == 101;
            }
        }, 15000));
        // Scrolls at most ten times until the focused item's attribute 110 is tel:10000, so the
        // back key acts on the call link.
        for (int i = 0; i < 10 && (page.currentState.focusItem == null || !"tel:10000".equals(page.currentState.focusItem.getString((short) 110))); i++) {
            page.scrollDownPage();
        }
        page.handleBackKey();
        // The call box opens with the number from the link already filled in.
        assertEquals("10000", ((javax.microedition.lcdui.TextBox) shown(javax.microedition.lcdui.TextBox.class)).getString());
        press(255);
        assertTrue(Emu.platformRequests.contains("tel:10000"));
    }

    /** J32: cmd 166 previews, snaps a picture, and uploads it to Config.imageShareUrl's origin. */
    @Test
    public void cameraSnapsAndUploads() throws Exception {
        controller.tabManager.onCommand(166, -1);
        Form form = (Form) shown(Form.class);
        assertTrue(form.get(0) instanceof ImageItem);
        Image preview = ((ImageItem) form.get(0)).getImage();
        // Command 324 replaces the preview image with a new picture object.
        press(324);
        Image photo = ((ImageItem) form.get(0)).getImage();
        assertNotNull(photo);
        assertFalse(photo == preview);
        // Command 247 uploads; the test waits up to 15 seconds for the origin to record a POST.
        press(247);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return posts.size() > 0;
            }
        }, 15000));
        String post = (String) posts.lastElement();
        // The upload goes to /fileupload/s with aid=image_share on the origin.
        assertTrue(post, post.startsWith("/fileupload/s?aid=image_share\n"));
        // The multipart body carries the JPEG picture.
        assertTrue(post.indexOf("name=\"image_file\"") > 0 && post.indexOf("\r\n\r\n\u00ff\u00d8") > 0);
    }

    /** J32: retake, then save hands the new picture to the main window's file dialog. */
    @Test
    public void cameraRetakesAndSaves() throws Exception {
        controller.tabManager.onCommand(166, -1);
        Form form = (Form) shown(Form.class);
        // Command 324 snaps, 325 returns to a preview with an ImageItem, 324 snaps again, and 329
        // saves.
        press(324);
        press(325);
        assertTrue(((Form) Emu.current()).get(0) instanceof ImageItem);
        press(324);
        Image photo = ((ImageItem) ((Form) Emu.current()).get(0)).getImage();
        press(329);
        // The saved bytes are handed to the main window's dialog2, and they must decode to an
        // image as wide as the last photo.
        byte[] saved = controller.tabManager.dialog2.data;
        assertNotNull(saved);
        Image again = Image.createImage(saved, 0, saved.length);
        assertEquals(photo.getWidth(), again.getWidth());
    }
}
