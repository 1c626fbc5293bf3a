package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: boots MicroEmulator 2.0.4 in this JVM (headless, 240x320 screen, record stores in memory, JSR-75
 * FileConnection "file:///root1/..." on the temp folder Emu.fsRoot), loading the MIDlet with the
 * system class loader so tests and program share the same classes and statics.
 *
 *   Emu.start();                             // once per JVM: RecordStore and FileConnection work
 *   Emu.start("com.qq.main.MainMidlet");     // boot the program (replaces a running other MIDlet)
 *   Emu.midlet(), Emu.display(), Emu.current()   // reach the MIDlet, its Display, current screen
 *   Emu.key(-5); Emu.pointer(10, 20, 0);     // key press+release; pointer 0 press, 1 drag, 2 release;
 *                                            // both return once the event has been handled
 *   Emu.platformRequests                     // URLs the program passed to platformRequest
 *   Emu.waitFor(cond, ms)                    // poll until a condition holds
 */
public final class Emu
{
    public static File fsRoot;
    public static final List platformRequests = new ArrayList();
    private static Common common;

    /** A MIDlet that does nothing, used when a test needs only the platform services. */
    public static class Idle extends MIDlet
    {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public interface Cond
    {
        boolean ok() throws Exception;
    }

    public static synchronized void start() {
        start(Idle.class.getName());
    }

    /**
     * Boots the emulator with midletClass, or, when it already runs another MIDlet, destroys that
     * one and starts midletClass in its place (record stores and files are kept).
     */
    public static synchronized void start(final String midletClass) {
        if (common != null) {
            if (midlet() != null && midlet().getClass().getName().equals(midletClass)) {
                return;
            }
            try {
                if (midlet() != null) {
                    MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
                }
                Field f = Common.class.getDeclaredField("midletClassOrUrl");
                f.setAccessible(true);
                f.set(common, midletClass);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            common.initMIDlet(true);
            waitForMidlet(midletClass);
            return;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            fsRoot = File.createTempFile("emufs", "");
            fsRoot.delete();
            new File(fsRoot, "root1").mkdirs();
            fsRoot.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new Common(context);
        Map fs = new HashMap();
        fs.put("fsRoot", fsRoot.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add(midletClass);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        waitForMidlet(midletClass);
    }

    private static void waitForMidlet(final String midletClass) {
        waitFor(new Cond() {
            public boolean ok() {
                return midlet() != null && midlet().getClass().getName().equals(midletClass);
            }
        }, 10000);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Display display() {
        return Display.getDisplay(midlet());
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void key(int code) {
        displayAccess().keyPressed(code);
        displayAccess().keyReleased(code);
        sync();
    }

    /** Waits until the events sent so far (and the repaints they caused) have been handled. */
    public static void sync() {
        final boolean[] done = new boolean[1];
        display().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor(new Cond() {
            public boolean ok() {
                return done[0];
            }
        }, 5000);
    }

    public static void pointer(int x, int y, int kind) {
        if (kind == 0) {
            displayAccess().pointerPressed(x, y);
        } else if (kind == 1) {
            displayAccess().pointerDragged(x, y);
        } else {
            displayAccess().pointerReleased(x, y);
        }
        sync();
    }

    /**
     * After Emu.start("com.qq.main.MainMidlet") with the stand-ins: waits until the first start is
     * over, i.e. the main window is up and the first sync with the lite stand-in has opened the
     * help tab (first use) and brought the update notice, then cancels that notice (right soft key,
     * command 99). Tests that follow see no tab or dialog turn up on their own. Returns the window.
     */
    public static ListScreen firstStart() {
        final ListScreen[] ls = new ListScreen[1];
        boolean synced = waitFor(new Cond() {
            public boolean ok() {
                ls[0] = CookieManager.controller.tabManager;
                return Config2.syncStatus == 2 && ls[0].itemCount() == 2 && ls[0].ticker != null
                        && ls[0].ticker.getId() == BrowserController.downloadId
                        && ls[0].rightSoftKey != null && ls[0].rightSoftKey.index == 99;
            }
        }, 60000);
        if (!synced) {
            throw new AssertionError("first start: sync, help tab and update notice");
        }
        key(-7);
        if (!waitFor(new Cond() {
            public boolean ok() {
                return ls[0].ticker == null;
            }
        }, 5000)) {
            throw new AssertionError("update notice not cancelled");
        }
        return ls[0];
    }

    /** Polls cond every 20 ms until it holds; false after ms milliseconds. */
    public static boolean waitFor(Cond cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                if (cond.ok()) {
                    return true;
                }
            } catch (Exception e) {
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
