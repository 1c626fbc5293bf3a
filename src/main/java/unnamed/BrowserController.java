/*
 * Central controller of a multi-tab MIDP browser. initialize builds the canvas environment, sizes
 * limits from available memory, and restores settings, skin, zoom, saved tabs and persisted tables
 * from record stores before it starts the SyncManager. saveState and exit write the same records
 * back in matching formats. Most screens built here (forms, text boxes, the mode list, the camera
 * preview) register this object as their CommandListener, so commandAction is one dispatcher that
 * routes each command into the tab manager, the current tab's PageController or a platform
 * request. Tab 0 is the first tab created at startup and is never persisted; later tabs are stored
 * as record pairs in db9. Some flows keep state in fields between calls: the camera fields across
 * startCamera, takeSnapshot and releaseCamera, the pending favorite across addFavorite and
 * finishAddFavorite, and searchBox and urlField across showing a screen and handling its command.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * 手机QQ浏览器主控制器，负责协调UI、导航和网络同步。
 * 管理多标签页浏览、配置设置、收藏夹和相机功能。
 */
public final class BrowserController implements CommandListener, ItemCommandListener {

    /** 后台导航器 */
    public SyncManager navigator;
    /**
     * Alert ids come from consecutive Alert2.nextId calls. These three run first because static
     * field initializers and the static block execute in textual order, so reordering declarations
     * or adding a nextId call before the block shifts every later id.
     */
    public static final int mediaDialogId = Alert2.nextId();
    public static final int idleTimeoutId = Alert2.nextId();
    public static final int networkErrorId = Alert2.nextId();
    /**
     * Assigned in the static block below, after one id is consumed and discarded.
     */
    public static final int memoryLowId;
    public static final int pageLoadId;
    public static final int downloadId;
    public static final int permissionDeniedId;
    public static final int sslId;
    public static final int cacheClearId;
    public static final int historyId;
    public static final int bookmarkId;
    public static final int homeId;
    public static final int settingsId;
    public static final int uploadId;
    public static final int sslWarningId;
    public static final int duplicateUrlId;
    public static final int timeoutId;
    public static final int exitConfirmId;
    /** 应用程序的主画布 */
    public GameCanvas midlet;
    /** 管理已打开标签页的视图 */
    public ListScreen tabManager;
    /** 返回命令 */
    private Command backCommand = new Command(Menu.getCaption(1), 2, 1);
    /** 打开文本输入法的命令 */
    private Command editCommand = new Command(Menu.getCaption(18), 1, 3);
    /** 关于页面中打开地址的命令 */
    private Command openCommand = new Command(Menu.getCaption(124), 1, 1);
    /** 定时刷新输入框的确认命令 */
    private Command okCommand = new Command(Menu.getCaption(0), 1, 1);
    /** 拨打电话的命令 */
    private Command callCommand = new Command(Menu.getCaption(255), 1, 1);
    /** 发送表单的提交命令 */
    private Command saveCommand = new Command(Menu.getCaption(256), 4, 1);
    /** 发送表单上粘贴到内容字段的命令 */
    private Command editItemCommand = new Command(Menu.getCaption(18), 1, 3);
    /** 确认删除显示模式的命令 */
    private Command deleteCommand = new Command(Menu.getCaption(0), 4, 1);
    /** 重试命令的当前对话框状态 */
    private int dialogState = 0;
    /** 对话框中的确认命令 */
    private static Command retryCommand;
    /** 取消对话框的命令 */
    private static Command cancelCommand;
    /** 等待外部打开的 URL */
    private String pendingUrl = "";
    /** 地址输入字段 */
    private TextField urlField;
    /** 文本输入框 */
    private TextBox searchBox;
    /** 当前选中的搜索源索引 */
    private int currentIndex = 0;
    /**
     * Attached to the address form as its back-type command. commandAction stores the chosen
     * search source before closing the form, unlike backCommand, which only pops the screen.
     */
    private static Command applyCommand;
    /** 转到 URL 的命令 */
    private Command goCommand = new Command(Menu.getCaption(19), 1, 1);
    /** 清除地址字段的命令 */
    private Command clearFieldCommand = new Command(Menu.getCaption(10), 1, 2);
    /**
     * On the address form this copies the typed address to the clipboard and adds inputCommand to
     * that form.
     */
    private Command historyCommand = new Command(Menu.getCaption(9), 1, 3);
    /** 切换文本输入法的命令 */
    private Command inputCommand = new Command(Menu.getCaption(18), 1, 4);
    /** 搜索源选择 */
    private ChoiceGroup sourceChoice;
    /** 在外部打开导航器给出的地址的命令 */
    private Command goUrlCommand = new Command(Menu.getCaption(0), 4, 1);
    /**
     * Offered by showOpenDialog next to goUrlCommand. It exits the application when the navigator
     * still reports a redirect pending; otherwise it only closes the dialog.
     */
    private Command homeCommand = new Command(Menu.getCaption(2), 3, 1);
    /** 清空文本框的命令 */
    private Command resetCommand = new Command(Menu.getCaption(10), 1, 5);
    /** 关闭文本输入框并返回的命令 */
    private Command toggleCommand = new Command(Menu.getCaption(1), 2, 1);
    /** 提交文本输入框内容的命令 */
    private Command saveTextCommand = new Command(Menu.getCaption(0), 1, 0);
    /** 上次提交的文本 */
    private String lastText = "";
    /** 显示模式选择列表 */
    private List historyList;
    /** 选中显示模式的命令 */
    private Command selectCommand = new Command(Menu.getCaption(149), 1, 0);
    /**
     * Explains the selected display mode. The three built-in entries get an info alert; a
     * downloaded entry gets an alert that offers deleteCommand.
     */
    private Command infoCommand = new Command(Menu.getCaption(80), 1, 0);
    /** 相机预览和快照表单 */
    private static Form snapshotForm;
    /** 快照图片字节的缓冲区 */
    private byte[] snapshotBytes;
    /** camera preview player */
    private Player cameraPlayer;
    /** 相机播放器上的视频控制 */
    private VideoControl videoControl;
    /** 拍照后提供的操作模式 */
    private int captureMode = 1;
    /** 关闭相机并返回的命令 */
    private static Command captureCommand;
    /** Capture snapshot command. */
    private static Command snapCommand;
    /** Capture new photo command. */
    private static Command cameraCommand;
    /** 上传快照图片的命令 */
    private static Command uploadCommand;
    /** Send photo action. */
    private static Command sendPhotoCommand;
    /** Attach photo action. */
    private static Command attachPhotoCommand;
    /**
     * Created once in initialize from Config.minThreads and 10, then handed to SyncManager.create.
     */
    public HttpTransport screenSet;
    /** 启动时间 */
    private long startTime = 0L;
    /** 启动时等待用户确认的锁对象 */
    private Object lock = new Object();
    /**
     * Drawn after the command setup in the static block. wifiId is the style of the tab-limit
     * ticker that importTab and addNewTab show.
     */
    public static final int cameraId;
    public static final int snapshotId;
    public static final int captureId;
    public static final int wifiId;
    /** 电话号码输入框 */
    private TextBox editBox;
    /** 发送表单中的内容字段 */
    private TextField titleField;
    /** 发送表单中的号码字段 */
    private TextField urlInputField;
    /** 可循环切换的缩放级别 */
    public final byte[] zoomLevels = new byte[]{1, 2, 4, 6, 8, 10};
    /** Already initialized flag */
    public static boolean started;
    /**
     * Created lazily by openBrowseTab and reused, so the same BrowseScreen object is inserted
     * again whenever no browse tab is present.
     */
    private BrowseScreen favoritesPage = null;
    /**
     * Created in initialize; runWorker recreates it only when it is null.
     */
    public ActiveScreen worker = null;
    /** 关闭页面信息的命令 */
    private Command returnCommand = new Command(Menu.getCaption(1), 2, 1);
    /** 复制当前页面 URL 的命令 */
    private Command copyCommand = new Command(Menu.getCaption(375), 1, 1);
    /** 退出时是否保存标签页 */
    public static boolean cacheEnabled;
    /**
     * When true, saveState persists tabs even with cacheEnabled false or incognito on.
     */
    public boolean modified = false;
    /**
     * Title and key of a favorite request, held with pendingTab from addFavorite until
     * finishAddFavorite uses and clears them.
     */
    private String pendingTitle = null;
    private String pendingKey = null;
    /** 持久化的已确认条目列表 */
    private Vector favorites = new Vector(1);
    private ImageBrowserScreen pendingTab = null;
    /** 访问计数映射 */
    private Hashtable visitCounts = new Hashtable();
    public int touchMode = 0;
    /**
     * Set true by runCheckTask, runUpdate and runLoadTask respectively before they show their
     * ActiveScreen page. Nothing in this class sets them back to false after startup.
     */
    public static boolean loadRequested;
    public static boolean updateRequested;
    public static boolean refreshNeeded;
    /**
     * Read from record 524340 in initialize and written back to the same record by saveState.
     */
    public static int sessionCount;
    /**
     * Text of the last style-5 alert the main window confirmed (ListScreen.onDialogConfirm).
     */
    public static String inputValue;

    static {
        // 跳过一个编号
        Alert2.nextId();
        memoryLowId = Alert2.nextId();
        pageLoadId = Alert2.nextId();
        downloadId = Alert2.nextId();
        permissionDeniedId = Alert2.nextId();
        // 跳过一个编号
        Alert2.nextId();
        sslId = Alert2.nextId();
        cacheClearId = Alert2.nextId();
        historyId = Alert2.nextId();
        bookmarkId = Alert2.nextId();
        homeId = Alert2.nextId();
        settingsId = Alert2.nextId();
        uploadId = Alert2.nextId();
        sslWarningId = Alert2.nextId();
        duplicateUrlId = Alert2.nextId();
        timeoutId = Alert2.nextId();
        exitConfirmId = Alert2.nextId();
        // Commands shared by several screens are static. retryCommand serves the notice form;
        // cancelCommand serves the notice form, the timeout box, the call box and the send form.
        retryCommand = new Command(Menu.getCaption(0), 1, 1);
        cancelCommand = new Command(Menu.getCaption(2), 3, 1);
        applyCommand = new Command(Menu.getCaption(1), 2, 1);
        captureCommand = new Command(Menu.getCaption(1), 2, 1);
        snapCommand = new Command(Menu.getCaption(324), 4, 1);
        cameraCommand = new Command(Menu.getCaption(325), 1, 3);
        uploadCommand = new Command(Menu.getCaption(247), 1, 3);
        sendPhotoCommand = new Command(Menu.getCaption(329), 1, 3);
        attachPhotoCommand = new Command(Menu.getCaption(0), 4, 3);
        cameraId = Alert2.nextId();
        snapshotId = Alert2.nextId();
        captureId = Alert2.nextId();
        wifiId = Alert2.nextId();
        // Every flag starts cleared except cacheEnabled, which restoreState may overwrite from db9
        // record 1.
        started = false;
        cacheEnabled = true;
        loadRequested = false;
        updateRequested = false;
        refreshNeeded = false;
        sessionCount = 0;
    }

    /**
     * Only stores the canvas. tabManager, navigator and screenSet do not exist until initialize
     * has run.
     */
    public BrowserController(GameCanvas midlet) {
        new Command(Menu.getCaption(8), 4, 0);
        this.midlet = midlet;
    }

    /**
     * 初始化应用程序 - 显示启动界面，配置UI环境，
     * 加载标签页、设置和收藏夹，然后启动同步线程。
     */
    public final void initialize() {
        // Any exception reaches the outer catch and ends startup silently; started then stays
        // false and the sync is never started.
        try {
            this.startTime = System.currentTimeMillis();
            this.midlet.start2();
            // The splash is painted before the slower record-store loading that follows.
            SplashScreen splash = new SplashScreen(this, 0);
            this.midlet.showScreen(splash, false);
            this.midlet.waitForPaint();
            Config2.load();
            // Memory is counted in KB from totalMemory. At 900 KB or less on a device not flagged
            // high-end, double buffering is turned off and the buffer limit and minimum thread
            // count are cut.
            long availableMemory = Runtime.getRuntime().totalMemory() / 1024L;
            if (!Config2.isHighEnd && availableMemory <= 900L) {
                Draw.doubleBuffered = false;
                Config.bufferLimit = 1024;
                Config.minThreads = 1;
            } else {
                Draw.doubleBuffered = true;
            }
            // This value also caps open tabs, because addNewTab and importTab refuse once
            // itemCount reaches Config.maxThreads. Example: 1200 KB on a device that is not
            // high-end fails the 2048 and 1536 tests and gets 7; 650 KB gets 3.
            if (Config2.isHighEnd) {
                Config.maxThreads = 21;
            } else if (availableMemory >= 2048L) {
                Config.maxThreads = 16;
            } else if (availableMemory >= 1536L) {
                Config.maxThreads = 11;
            } else if (availableMemory >= 1024L) {
                Config.maxThreads = 7;
            } else if (availableMemory >= 700L) {
                Config.maxThreads = 4;
            } else {
                Config.maxThreads = 3;
            }
            Config2.screenWidth = this.midlet.getScreenBounds().width;
            Config2.screenHeight = this.midlet.getScreenBounds().height;
            // Skin index 0 and any value above 3 keep the current font style.
            switch (Config2.getSkinIndex()) {
                case 1:
                    Fonts.setStyle(-1);
                    break;
                case 2:
                    Fonts.setStyle(1);
                    break;
                case 3:
                    Fonts.setStyle(0);
                    break;
                default:
                    break;
            }
            // When key codes -6 and -7 both report game action 8 (Canvas.FIRE), they become the
            // left and right key codes.
            if (this.midlet.getGameAction(-6) == 8 && this.midlet.getGameAction(-7) == 8) {
                GameCanvas.leftKeyCode = -6;
                GameCanvas.rightKeyCode = -7;
            }
            // Must exist before the navigator is created below, which receives it through
            // capturedScreenSet.
            this.screenSet = HttpTransport.create(Config.minThreads, 10);
            // Layout height depends on the screen size and on the font set by the skin step above,
            // so it has to come after that step.
            Config2.setLayoutHeight(Config2.computeLayoutHeight(
                    this.midlet.getScreenBounds().width,
                    this.midlet.getScreenBounds().height,
                    Fonts.font.getHeight()));
            // A zero in record 65539 shows the first-run splash and blocks this thread on lock
            // until wakeUp is called elsewhere, so the rest of startup waits for it.
            if (RecordStoreDb.getDb3Store().getInt(65539) == 0) {
                SplashScreen firstRunScreen = new SplashScreen(this, 2);
                this.midlet.showScreen(firstRunScreen, false);
                // 等待 wakeUp() 唤醒
                synchronized (this.lock) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            AppManager.pulse();
            ActiveScreen.loadStats();
            HttpTransport capturedScreenSet = this.screenSet;
            BrowserController controller = this;
            // Failures while building the tab manager are swallowed and the later steps still run,
            // although they use tabManager and navigator.
            try {
                // The flag loadSettings returns is ignored here; only its effect on Config2
                // matters.
                loadSettings();
                controller.currentIndex = RecordStoreDb.getDb3Store().getInt(524318);
                controller.tabManager = new ListScreen(controller.midlet);
                // Simple mode starts the tab manager selected with layout 1. Later code checks for
                // layout 1 before it switches to layout 3.
                if (Config2.simpleMode) {
                    controller.tabManager.selected = true;
                    controller.tabManager.layoutMode = 1;
                } else {
                    controller.tabManager.layoutMode = 2;
                }
                controller.tabManager.controller = controller;
                controller.navigator = SyncManager.create(controller.midlet, capturedScreenSet, controller);
                CookieManager.controller = controller;
                // Runs while the tab manager is still empty, so refreshUi skips
                // navigator.startRefresh.
                controller.refreshUi();
                // This becomes tab 0, which applyConfig and setTabList write into and which
                // saveState never persists.
                ImageBrowserScreen firstTab = new ImageBrowserScreen(Menu.getCaption(42), controller);
                controller.tabManager.addItem(firstTab);
                firstTab.contentList.setBusy(true);
                controller.tabManager.setSelectMode(false);
                controller.tabManager.selectTab(0);
            } catch (Exception ex) {
            }
            // Restores the display mode that setMode stores in record 65538.
            Fonts.setSelected(RecordStoreDb.getDb3Store().getInt(65538));
            Config2.zoomLevel = (byte) RecordStoreDb.getDb3Store().getInt(65541);
            char[] homePage;
            if ((homePage = RecordStoreDb.getDb3Store().getChars(524310)) != null && homePage.length > 0) {
                DownloadScreen.sharedPath = new String(homePage);
            }
            // An unset or non-positive zoom falls back to 10, the largest entry of zoomLevels.
            if (Config2.zoomLevel <= 0) {
                Config2.zoomLevel = 10;
            }
            applyZoom(Config2.zoomLevel);
            // Order matters: restored tabs are appended after tab 0 so their indexes match the
            // ones saveState wrote, and applyConfig then loads tab 0.
            loadFavorites();
            restoreState();
            applyConfig(null);
            // Sync starts only after all tabs exist; started marks a completed startup.
            this.navigator.startSync();
            started = true;
            this.worker = new ActiveScreen(this, 1, 376, 0);
            sessionCount = RecordStoreDb.getDb3Store().getInt(524340);
            Config2.hasSeenIntro = RecordStoreDb.getDb3Store().getBoolean(524349);
            // Record 524348 holds the table that saveState writes from ActiveScreen.pendingOps.
            // Without that record, pendingOps is null.
            byte[] rmsData = RecordStoreDb.getDb3Store().getBytes(524348);
            Hashtable keyTypes = new Hashtable();
            keyTypes.put(new Integer(0), new Byte((byte) 0));
            Hashtable stored;
            if (rmsData != null) {
                ByteBuffer buffer = new ByteBuffer(rmsData, 0);
                stored = buffer.readTable(keyTypes, 0, false);
            } else {
                stored = null;
            }
            ActiveScreen.pendingOps = stored;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releases initialize when it is blocked behind the first-run splash; notifyAll wakes every
     * waiter on lock.
     */
    public final void wakeUp() {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * 添加一个用已保存数据恢复的标签页；hidden 为 false 时切换到该标签页。
     */
    private boolean addTab(byte[] data, byte[] snapshotData, boolean hidden) {
        // The arguments are page bytes, then saved state, which is the order restoreState and
        // importTab pass them. A hidden tab is appended without switching to it. The method always
        // returns true.
        ImageBrowserScreen tab;
        tabManager.addItem(tab = new ImageBrowserScreen(Menu.getCaption(20), this));
        tab.contentList.restoreState(data, snapshotData);
        if (!hidden) {
            tabManager.selectTab(tabManager.itemCount() - 1);
        }
        return true;
    }

    /**
     * 从 db9 记录库恢复保存的标签页。
     */
    private void restoreState() {
        try {
            if (!RecordStoreDb.exists("db9")) {
                return;
            }
            // Record 1 holds cacheEnabled, record 2 the tab count and record 3 the selected index.
            // Tab pairs start at record 4 and the AppManager data follows the last pair.
            // recordIndex stays one ahead of the record just read, so it is 4 when the loop
            // starts; two saved tabs use records 4 to 7 and put the AppManager data in 8.
            int recordIndex = 1;
            RecordStoreDb db = RecordStoreDb.getDb9Store();
            recordIndex++;
            cacheEnabled = (db.getBytes(1))[0] == 1;
            db = RecordStoreDb.getDb9Store();
            recordIndex++;
            byte tabCount = (db.getBytes(2))[0];
            db = RecordStoreDb.getDb9Store();
            recordIndex++;
            byte selectedIdx = (db.getBytes(3))[0];
            // Each pair is read in the order saveState writes it. A pair whose second record is
            // missing is skipped, and an exception is logged before the loop moves on.
            for (int i = 0; i < tabCount; ++i) {
                try {
                    byte[] pageData = RecordStoreDb.getDb9Store().getBytes(recordIndex++);
                    byte[] stateData;
                    if ((stateData = RecordStoreDb.getDb9Store().getBytes(recordIndex++)) != null) {
                        addTab(stateData, pageData, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            byte[] historyData;
            if ((historyData = RecordStoreDb.getDb9Store().getBytes(recordIndex)) != null) {
                AppManager.deserialize(historyData, true);
            }
            // Index 0 leaves the first tab showing. Any other index selects that restored tab and
            // puts the tab manager in select mode, with layout 3 unless layout 1 is set.
            if (0 != selectedIdx) {
                tabManager.selectTab(selectedIdx);
                tabManager.selectMode = true;
                AppManager.getProject().setEnabled(false);
                if (1 != tabManager.layoutMode) {
                    tabManager.layoutMode = 3;
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs in every case, including the early return when db9 does not exist.
            RecordStoreDb.getDb9Store().reset();
        }
    }

    /**
     * 从字节数据导入一个标签页。
     */
    public final void importTab(byte[] data) {
        // Reads the layout that serializeTab writes: a length-prefixed saved state,
        // length-prefixed page bytes, then a length-prefixed AppManager block where length 0 means
        // none.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            int length = dataStream.readInt();
            byte[] snapshot = new byte[length];
            dataStream.read(snapshot);
            int dataLen = dataStream.readInt();
            byte[] snapshotData = new byte[dataLen];
            dataStream.read(snapshotData);
            int backUpDataLen = dataStream.readInt();
            byte[] backUpData = null;
            if (backUpDataLen != 0) {
                backUpData = new byte[backUpDataLen];
                dataStream.read(backUpData);
            }
            // The tab limit is checked only after parsing. At the limit the wifiId ticker appears
            // and no tab is added.
            if (tabManager.itemCount() >= Config.maxThreads) {
                ((BaseScreen) tabManager).ticker = new Alert2(midlet, Menu.getCaption(96), 3, wifiId, true);
                return;
            }
            // Page bytes and saved state go to addTab in the order restoreState uses, and the new
            // tab is selected.
            addTab(snapshotData, snapshot, false);
            if (backUpData != null && backUpData.length > 0) {
                AppManager.deserialize(backUpData, true);
            }
            // Like a restored selection, this enters select mode and disables the project, using
            // layout 3 unless layout 1 is set.
            tabManager.selectMode = true;
            AppManager.getProject().setEnabled(false);
            if (1 != tabManager.layoutMode) {
                tabManager.layoutMode = 3;
            }
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 序列化指定索引处标签页的数据，以供后续恢复。
     */
    public final byte[] serializeTab(int index) {
        // Writes the saved state and the page bytes, each as a length followed by the bytes or as
        // -1 when absent, then the AppManager data with 0 meaning none; importTab reads this back.
        // A failure inside the tab part skips the rest of that part, but the AppManager block is
        // still attempted.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            ImageBrowserScreen tab = tabManager.itemAt(index);
            try {
                byte[] snapshot;
                if ((snapshot = tab.contentList.saveState(false)) != null) {
                    dataStream.writeInt(snapshot.length);
                    dataStream.write(snapshot);
                } else {
                    dataStream.writeInt(-1);
                }
                byte[] pageData;
                if ((pageData = tab.contentList.pageBytes()) != null) {
                    dataStream.writeInt(pageData.length);
                    dataStream.write(pageData);
                } else {
                    dataStream.writeInt(-1);
                }
            } catch (Exception e) {
            }
            byte[] histData;
            if ((histData = AppManager.getInstance().serialize(false, null)) != null) {
                dataStream.writeInt(histData.length);
                dataStream.write(histData);
            } else {
                dataStream.writeInt(0);
            }
            dataStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns whatever was written before any failure, which may be an empty array.
        return byteStream.toByteArray();
    }

    /**
     * 将所有活动标签状态和记录保存到RMS，用于应用程序关闭。
     */
    public final void saveState() {
        try {
            // Resources are released and browse items saved before the canvas stops. The db3
            // writes below then record uptime, the session count, transport time, the byte total
            // and the intro flag.
            AppManager.releaseResources();
        } catch (Exception e) {
        }

        BrowseScreen.saveItems();
        if (midlet != null) {
            midlet.stop();
        }

        // Uptime in seconds since startTime was set in initialize; for example, 90500 ms gives 90.
        RecordStoreDb.getDb3Store().putLong(65559, (System.currentTimeMillis() - startTime) / 1000L);
        RecordStoreDb.getDb3Store().putInt(524340, sessionCount);
        RecordStoreDb.getDb3Store().putLong(262154, HttpTransport.currentTime());
        RecordStoreDb.getDb3Store().putLong(262155, HttpTransport.totalBytes());
        RecordStoreDb.getDb3Store().putBoolean(524349, Config2.hasSeenIntro);
        ByteBuffer byteBuffer = new ByteBuffer();
        try {
            // Same record and format that initialize reads back into ActiveScreen.pendingOps. A
            // failure here skips only this record.
            byteBuffer.writeTable(ActiveScreen.pendingOps, 0);
            byte[] byteArray = byteBuffer.toByteArray();
            RecordStoreDb.getDb3Store().putBytes(524348, byteArray);
        } catch (Exception e) {
        }

        RecordStoreDb.getDb4Store().releaseRecords();
        RecordStoreDb.getDb8Store().releaseRecords();
        RecordStoreDb.getDb1Store().releaseRecords();
        ActiveScreen.saveSearchHistory();
        RecordStoreDb.getDb3Store().close();
        CookieManager.getInstance().save();
        ActiveScreen.saveHomeEntries();
        RecordStoreDb.getDb2Store().close();

        try {
            RecordStoreDb db = RecordStoreDb.getDb9Store();
            // recordIndex tracks the next free db9 record. Record 1 is written now and records 2
            // and 3 only when tabs are saved, so the tab pairs start at 4, as restoreState
            // expects.
            int recordIndex = 1;
            recordIndex++;
            db.putRaw(1, new byte[]{(byte) (cacheEnabled ? 1 : 0)});
            // Tabs are saved when modified is set, or when caching is on and incognito is off.
            // Otherwise only record 1 is rewritten.
            if (modified || cacheEnabled && !Config2.incognito) {
                // Tab 0 is never saved, so savedCount starts at tabCount - 1.
                int tabCount = tabManager.itemCount();
                int selected = tabManager.currentIndex();
                int savedCount = tabCount - 1;
                if (tabCount > 1) {
                    // If a browse tab is current, index 0 is stored as the selection, which
                    // restoreState reads as showing the first tab.
                    if (tabManager.currentItem() instanceof BrowseScreen) {
                        selected = 0;
                    }
                    // 去掉无法恢复的标签页
                    for (int i = 1; i < tabCount; ++i) {
                        ImageBrowserScreen tab;
                        // A tab is dropped when it is a browse tab or has no current state or URL.
                        // i steps back so the tab that moves into the same index is checked next.
                        // Example: four tabs with tab 3 selected and tab 1 dropped leave three
                        // tabs, savedCount 2 and a stored selection of 2.
                        if ((tab = tabManager.itemAt(i)) instanceof BrowseScreen || tab.contentList == null
                                || tab.contentList.currentState == null || tab.contentList.currentState.url == null) {
                            tabManager.removeItem(i);
                            if (selected > i) {
                                --selected;
                            }
                            --tabCount;
                            --savedCount;
                            --i;
                        }
                    }
                }

                // The count, the selection and the pairs are written only when at least one
                // restorable tab remains.
                if (savedCount > 0) {
                    recordIndex++;
                    db.putRaw(2, new byte[]{(byte) savedCount});
                    recordIndex++;
                    db.putRaw(3, new byte[]{(byte) selected});

                    for (int i = 1; i < tabCount; ++i) {
                        if (tabManager.itemAt(i) instanceof ImageBrowserScreen) {
                            try {
                                ImageBrowserScreen tab;
                                byte[] stateData;
                                // In each pair the saveState(true) output comes first and the page
                                // bytes second. Once the page bytes are written, the tab's current
                                // state is released and cleared.
                                if ((stateData = (tab = tabManager.itemAt(i)).contentList.saveState(true)) != null) {
                                    db.putRaw(recordIndex++, stateData);
                                }
                                byte[] pageData;
                                if ((pageData = tab.contentList.pageBytes()) != null) {
                                    db.putRaw(recordIndex++, pageData);
                                    tab.contentList.currentState.release();
                                    tab.contentList.currentState = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The AppManager data goes straight after the last pair, where restoreState
                    // looks for it.
                    db.putRaw(recordIndex, AppManager.getInstance().serialize(true, null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        AppManager.exitMode(2);
        RecordStoreDb.getDb9Store().close();
    }

    /**
     * Display address entry form with source selection and navigation controls.
     */
    public final void showAddressForm() {
        // The choice lists the source names Config2 gives for list 0 and preselects currentIndex
        // when it is in range. addHistoryUrl later uses the same index into the source prefixes.
        String[] sourceNames = Config2.getSourceNames("0");
        sourceChoice = new ChoiceGroup("", 1, sourceNames, null);
        if (currentIndex < sourceNames.length) {
            sourceChoice.setSelectedIndex(currentIndex, true);
        }

        // The previous address carries over unless incognito is on. The field is recreated on
        // every call, so the old urlField is only read here.
        String defaultUrl = "";
        if (urlField != null && !Config2.incognito) {
            defaultUrl = urlField.getString();
        }
        Form form = new Form(Menu.getCaption(19));
        urlField = new TextField(Menu.getCaption(26), defaultUrl, 30, 0);
        form.append(urlField);
        form.append(sourceChoice);
        ((Displayable) form).addCommand(applyCommand);
        ((Displayable) form).addCommand(goCommand);
        ((Displayable) form).addCommand(historyCommand);
        // inputCommand is offered only when the platform input helper reports itself available.
        if (Platform.getInstance().isAvailable()) {
            ((Displayable) form).addCommand(inputCommand);
        }
        ((Displayable) form).addCommand(clearFieldCommand);
        ((Displayable) form).setCommandListener(this);
        midlet.showScreen(form, true);
    }

    /**
     * 显示确认表单，确认后在外部打开给定地址。
     */
    public final void showNoticeForm(String url) {
        String noticeTitle = Menu.getCaption(27);
        String noticeContent = Menu.getCaption(28);
        Form form = new Form(noticeTitle);
        ((Displayable) form).addCommand(retryCommand);
        ((Displayable) form).addCommand(cancelCommand);
        form.append(noticeContent);
        ((Displayable) form).setCommandListener(this);
        // dialogState 2004 makes retryCommand open pendingUrl through platformRequest.
        dialogState = 2004;
        midlet.showScreen(form, true);
        pendingUrl = url;
    }

    /**
     * Open a URL in a tab, optionally in a new tab after the current one.
     *
     * @param url    the URL to open
     * @param append if true, open in the tab after the current one without switching
     * @return true on success
     */
    public final boolean openLink(String url, boolean append) {
        // An address containing any configured external scheme substring goes to platformRequest
        // and never gets a tab. The return value then reports whether that request threw.
        if (Config2.externalSchemes != null) {
            Enumeration schemes = Config2.externalSchemes.elements();
            while (schemes.hasMoreElements()) {
                if (url.indexOf((String) schemes.nextElement()) != -1) {
                    try {
                        midlet.getMidlet().platformRequest(url);
                        return true;
                    } catch (Throwable t) {
                        return false;
                    }
                }
            }
        }
        // addNewTab enforces the tab cap and inserts the new tab right after the selected one.
        boolean added = addNewTab(append);
        if (!added) {
            return false;
        }
        ImageBrowserScreen tab = tabManager.currentItem();
        // With append the new tab is not selected, so it is found at selectedIndex + 1 rather than
        // through currentItem.
        if (append) {
            tab = tabManager.itemAt(tabManager.selectedIndex + 1);
        }
        String normalizedUrl = Dispatcher.normalizeUrl(url, "http://");
        PageController controller = tab.contentList;
        controller.loadUrl(normalizedUrl);
        return true;
    }

    /**
     * Add a new browser tab after the current one.
     *
     * @param append if true, do not switch to the new tab
     * @return true on success
     */
    public final boolean addNewTab(boolean append) {
        // At the cap a ticker with style wifiId replaces the tab manager's ticker and nothing else
        // changes. Example: with maxThreads 7 and seven tabs open, the call returns false.
        if (tabManager.itemCount() >= Config.maxThreads) {
            ((BaseScreen) tabManager).ticker = new Alert2(midlet, Menu.getCaption(96), 3, wifiId, true);
            return false;
        }
        ImageBrowserScreen newTab = new ImageBrowserScreen(Menu.getCaption(20), this);
        int insertIndex = tabManager.selectedIndex + 1;
        // Without append the new tab is selected and, unless layout 1 is active, layout 3 is set.
        tabManager.insertItem(newTab, insertIndex);
        if (!append) {
            tabManager.selectTab(insertIndex);
            if (1 != tabManager.layoutMode) {
                tabManager.setLayoutMode(3);
            }
        }
        return true;
    }

    /**
     * Item commands handle only editCommand on text fields, which opens the platform input for
     * that field.
     */
    public final void commandAction(Command command, Item item) {
        if (command.equals(this.editCommand)) {
            if (item instanceof TextField) {
                Platform.getInstance().openInput(item, this);
                return;
            }
        }
    }

    /**
     * Branches are tested in order against command instances. Several commands share a caption
     * (caption 1 is on back, apply, capture, toggle and return), so the instance, not the label,
     * decides the action.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Cancel closes the current screen, clears the tab manager's ticker and redraws. It is
        // tested first because cancelCommand is attached to several screens.
        if (command.equals(cancelCommand)) {
            midlet.popScreenIfNeeded();
            ((BaseScreen) this.tabManager).ticker = null;
            midlet.redrawAll();
            return;
        }

        if (command.equals(this.editCommand)) {
            if (displayable instanceof TextBox) {
                Platform.getInstance().openInput(displayable, this);
            }
        } else if (command.equals(this.editItemCommand)) {
            Platform.getInstance().openInput(this.titleField, this);
        } else if (command.equals(retryCommand)) {
            // Only dialogState 2004, set by showNoticeForm, does anything. If the platform cannot
            // handle pendingUrl, the form stays open.
            switch (dialogState) {
                case 2004:
                    try {
                        midlet.getMidlet().platformRequest(pendingUrl);
                        midlet.popScreenIfNeeded();
                        midlet.redrawAll();
                    } catch (ConnectionNotFoundException e) {
                    }
                    break;
                default:
                    break;
            }
        } else if (command.equals(applyCommand)) {
            // Apply keeps the chosen source for later searches and closes the form without opening
            // anything.
            setSourceIndex(sourceChoice.getSelectedIndex());
            midlet.popScreenIfNeeded();
        } else if (command.equals(goCommand)) {
            if (urlField != null) {
                String input;
                // An empty address shows an info alert and leaves the form open. Otherwise the
                // source is stored first so that addHistoryUrl builds the address with it.
                if ((input = urlField.getString()) == null || input.length() <= 0) {
                    Alert alert = new Alert(Menu.getCaption(60), Menu.getCaption(66), null, AlertType.INFO);
                    midlet.showAlert(alert);
                    return;
                }
                setSourceIndex(sourceChoice.getSelectedIndex());
                midlet.popScreenIfNeeded();
                addHistoryUrl(input);
            }
        } else if (command.equals(clearFieldCommand)) {
            if (urlField != null) {
                urlField.setString("");
            }
        } else if (command.equals(historyCommand)) {
            if (urlField != null) {
                String input;
                if ((input = urlField.getString()) != null && input.length() > 0) {
                    Platform.getInstance().setClipboard(input);
                }
                displayable.addCommand(inputCommand);
            }
        } else if (command.equals(inputCommand)) {
            // ListScreen state 3 routes input to the search box; any other state routes it to the
            // address field.
            if (ListScreen.getState() != 3) {
                if (urlField != null) {
                    Platform.getInstance().openInput(urlField, this);
                }
            } else if (searchBox != null) {
                Platform.getInstance().openInput(searchBox, this);
            }
        } else if (command.equals(backCommand)) {
            midlet.popScreenIfNeeded();
        } else if (command.equals(openCommand)) {
            openLink(Config2.getServiceUrl("6"), false);
            midlet.popScreenIfNeeded();
        } else if (command == homeCommand) {
            // From showOpenDialog: a pending redirect makes this command leave the application.
            if (this.navigator.isRedirectPending()) {
                exit();
                return;
            }
            midlet.popScreenIfNeeded();
        } else if (command == goUrlCommand) {
            String target;
            if ((target = this.navigator.getPendingUrl()) == null) {
                midlet.popScreenIfNeeded();
                return;
            }
            try {
                if (target.indexOf("://") < 0) {
                    target = "http://" + target;
                }
                String absolute = Dispatcher.absoluteUrl(target, true);
                midlet.getMidlet().platformRequest(absolute);
                exit();
            } catch (ConnectionNotFoundException e) {
            }
        } else if (command.equals(this.selectCommand)) {
            // The chosen display mode is stored, then a hint is shown.
            setMode(this.historyList.getSelectedIndex());
            midlet.popScreenIfNeeded();
            Draw.showHint((byte) 18, 1);
        } else if (command.equals(this.okCommand)) {
            String text;
            // The refresh interval must be at least 20 seconds: '15' shows a two-second alert and
            // keeps the box, while '30' goes to the current tab's setBusy2. Non-numeric text is
            // ignored.
            if ((text = ((TextBox) displayable).getString()) != null && text.length() > 0) {
                try {
                    int seconds;
                    if ((seconds = Integer.parseInt(text)) < 20) {
                        Alert alert = new Alert("");
                        alert.setString(Menu.getCaption(229));
                        alert.setTimeout(2000);
                        midlet.showScreen(alert, false);
                        return;
                    }
                    this.tabManager.currentItem().contentList.setBusy2(seconds);
                    midlet.popScreenIfNeeded();
                } catch (Exception e) {
                }
            }
        } else if (command.equals(this.callCommand)) {
            try {
                // The box closes first. A non-empty number is dialed through a tel: request; an
                // empty one shows a two-second status message.
                midlet.popScreenIfNeeded();
                String number = this.editBox.getString();
                if (number != null && number.length() > 0) {
                    String phoneUrl = "tel:" + number;
                    this.midlet.getMidlet().platformRequest(phoneUrl);
                    return;
                }
                Draw.showStatus(Menu.getCaption(287), 2000L);
            } catch (ConnectionNotFoundException e) {
            }
        } else if (command.equals(this.saveCommand)) {
            // Sending runs on a new thread through runAsync, with the number field first and the
            // content field second.
            midlet.popScreenIfNeeded();
            runAsync(this.urlInputField.getString(), this.titleField.getString(), this);
        } else if (command.equals(this.infoCommand)) {
            int selected;
            // Indexes 0 to 2 are the built-in entries that refreshHistory always adds first. They
            // cannot be deleted, so only an info alert appears.
            if ((selected = this.historyList.getSelectedIndex()) < 3) {
                this.midlet.showAlert(new Alert(Menu.getCaption(62), Menu.getCaption(308), null, AlertType.INFO));
                return;
            }
            String message;
            if (selected != Fonts.getSelected()) {
                message = Menu.getCaption(309);
            } else {
                message = Menu.getCaption(310);
            }
            Alert alert = new Alert(Menu.getCaption(62), message, null, AlertType.ERROR);
            alert.addCommand(this.deleteCommand);
            alert.addCommand(this.backCommand);
            alert.setCommandListener(this);
            this.midlet.showAlert(alert);
        } else if (command.equals(this.deleteCommand)) {
            // A downloaded skin is removed and the list rebuilt, only for an index Fonts accepts.
            // Removing the skin in use goes back to the default one.
            int index = this.historyList.getSelectedIndex();
            if (Fonts.isValidIndex(index)) {
                if (index == Fonts.getSelected()) {
                    setMode(-1);
                }
                Fonts.removeSkin(index);
                refreshHistory();
            }
            midlet.popScreenIfNeeded();
        } else if (command.equals(snapCommand)) {
            // A snapshot needs a live preview. takeSnapshot leaves videoControl null, so further
            // presses do nothing until cameraCommand restarts the camera.
            if (this.videoControl != null) {
                takeSnapshot();
            }
        } else if (command.equals(cameraCommand)) {
            startCamera(3);
        } else if (command.equals(uploadCommand)) {
            // Upload opens a new tab that sends the snapshot to Config.imageShareUrl. If memory
            // runs out, full-screen mode returns, the camera is released and a popup is shown
            // instead.
            if (snapshotBytes != null) {
                try {
                    saveFile(null, Config.imageShareUrl, this.snapshotBytes, 0);
                    midlet.popScreenIfNeeded();
                    releaseCamera();
                } catch (OutOfMemoryError e) {
                    ((Canvas) this.midlet).setFullScreenMode(true);
                    midlet.popScreenIfNeeded();
                    releaseCamera();
                    this.tabManager.showPopup(Menu.getCaption(328), false);
                }
            }
        } else if (command.equals(captureCommand)) {
            // Leaving the camera screen releases the player and any snapshot.
            midlet.popScreenIfNeeded();
            releaseCamera();
        } else if (command.equals(sendPhotoCommand)) {
            // Sending passes a generated name and the bytes to the tab manager's data dialog,
            // while attaching, below, loads them into the current tab. Both release the camera
            // afterwards, which clears snapshotBytes.
            if (this.snapshotBytes != null) {
                this.midlet.popScreenIfNeeded();
                this.tabManager.openDataDialog(buildSnapshotName(this.snapshotBytes), this.snapshotBytes);
                this.releaseCamera();
            }
        } else if (command.equals(attachPhotoCommand)) {
            if (this.snapshotBytes != null) {
                ImageBrowserScreen currentTab = this.tabManager.currentItem();
                if (currentTab != null) {
                    currentTab.loadData(buildSnapshotName(this.snapshotBytes), this.snapshotBytes);
                }
                midlet.popScreenIfNeeded();
                this.releaseCamera();
            }
        } else if (command.equals(this.toggleCommand)) {
            // Closing the search box re-enables the project unless the tab manager is in select
            // mode, and resets the tab manager's state to 0.
            AppManager.getProject().setEnabled(!this.tabManager.selectMode);
            this.tabManager.setState((byte) 0);
            this.searchBox = null;
            midlet.popScreenIfNeeded();
            this.midlet.redrawAll();
        } else if (command.equals(saveTextCommand)) {
            // Empty text leaves the box open. The submitted text is kept and prefills the next
            // showSearchBox.
            this.lastText = this.searchBox.getString();
            if ("".equals(this.lastText)) {
                return;
            }
            this.tabManager.currentItem().contentList.searchText(this.lastText);
            this.searchBox = null;
            this.midlet.popScreenIfNeeded();
        } else if (command.equals(returnCommand)) {
            midlet.popScreenIfNeeded();
        } else if (command.equals(copyCommand)) {
            String link;
            // The current page address comes from currentTitle; it is decoded and copied. Nothing
            // happens when there is no address.
            if ((link = this.tabManager.currentItem().contentList.currentTitle()) == null) {
                return;
            }
            String decoded = Dispatcher.decodeText(link, true);
            Platform.getInstance().setClipboard(decoded);
            this.midlet.popScreenIfNeeded();
            this.tabManager.showPopup(Menu.getCaption(268), false);
        } else if (command.equals(resetCommand)) {
            ((TextBox) displayable).setString("");
        }
    }

    /**
     * Set the current source index and persist preference.
     */
    private void setSourceIndex(int index) {
        // Record 524318 is written only on a change; initialize reads that same record into
        // currentIndex.
        if (currentIndex != index) {
            currentIndex = index;
            RecordStoreDb.getDb3Store().putInt(524318, currentIndex);
        }
    }

    /**
     * 保存状态并退出应用程序。
     */
    public final void exit() {
        System.currentTimeMillis();
        // saveState must finish before notifyDestroyed, because it writes the tabs and closes the
        // stores.
        saveState();
        midlet.getMidlet().notifyDestroyed();
    }

    /**
     * Reload the user interface after a configuration change.
     */
    public final void refreshUi() {
        // Pushes the Config2 font size and the autoSave and allowCookies flags into AppManager and
        // Draw, then lays out the tab manager again. With a navigator and at least one tab, the
        // sync refresh restarts too.
        ProgressDialog project = AppManager.getProject();
        project.setFontSize(Config2.fontSize);
        AppManager.setRunning(Config2.autoSave);
        AppManager.setScreenPaused(Config2.allowCookies);
        Draw.applyFont(Fonts.getFontSize());
        this.tabManager.onBoundsChanged();
        midlet.redrawAll();
        if (navigator != null && this.tabManager.itemCount() != 0) {
            navigator.startRefresh();
        }
    }

    /**
     * Display an information dialog about the application (包含版本标题).
     */
    public final void showAbout() {
        Form form = new Form(Menu.getCaption(119));
        Displayable displayable = form;
        // Fixed text followed by caption 120; openCommand then opens service URL 6 in a tab.
        form.append("手机QQ浏览器Mini3.0.0.98" + Menu.getCaption(120));
        displayable.addCommand(backCommand);
        displayable.addCommand(openCommand);
        displayable.setCommandListener(this);
        midlet.showScreen(displayable, true);
    }

    /**
     * 显示在外部打开地址或退出的对话框。
     */
    public final void showOpenDialog() {
        // goUrlCommand opens the navigator's pending address outside the browser and exits;
        // homeCommand closes the dialog or exits, depending on a pending redirect.
        Form form = new Form(Menu.getCaption(62));
        ((Displayable) form).addCommand(goUrlCommand);
        ((Displayable) form).addCommand(homeCommand);
        form.append(Menu.getCaption(63));
        ((Displayable) form).setCommandListener(this);
        midlet.showScreen(form, false);
    }

    /**
     * 将数据载入第一个标签页，并发送 db5i 中保存的条目。
     */
    public final void applyConfig(byte[] bookmark) {
        // Works on tab 0, so the first tab from initialize must exist. A null or empty argument
        // loads Config2's default bytes instead.
        PageController controller = tabManager.itemAt(0).contentList;
        if (bookmark == null || bookmark.length <= 0) {
            bookmark = Config2.getDefaultConfig();
        }

        byte[] profileData;
        // The first db5i record is decoded as a table, its entry under key 9999 is removed and
        // each remaining entry is sent to the page loader before tab 0 loads.
        if ((profileData = RecordStoreDb.readFirstRecord("db5i", 1)) != null) {
            Hashtable cookieMap;
            (cookieMap = MediaUtil.deserializeHashtable(profileData, true)).remove(new Integer(9999));
            sendCookies(cookieMap);
        }

        controller.loadBytes(bookmark);
    }

    /**
     * 在标签管理器上显示提示。
     */
    public final void showAlert(String text, int type, int style) {
        ((BaseScreen) tabManager).ticker = new Alert2(midlet, text, type, style, true);
    }

    /**
     * 显示显示模式选择列表。
     */
    public final void showHistoryList() {
        // refreshHistory fills and marks the list. selectCommand is also the list's select
        // command, so choosing an entry applies it directly.
        historyList = new List(Menu.getCaption(296), 3);
        refreshHistory();
        historyList.setSelectedIndex(Fonts.getSelected(), true);
        ((Displayable) historyList).addCommand(selectCommand);
        ((Displayable) historyList).addCommand(infoCommand);
        ((Displayable) historyList).addCommand(backCommand);
        ((Displayable) historyList).setCommandListener(this);
        historyList.setSelectCommand(selectCommand);
        midlet.showScreen(historyList, true);
    }

    /**
     * Set display mode and persist it when it changes.
     *
     * @param m mode index, or -1 for the default
     */
    public final synchronized void setMode(int m) {
        // -1 maps to the default index from Fonts. Record 65538, which initialize reads back, is
        // written only when the mode actually changes.
        if (m == -1) {
            m = Fonts.getDefaultIndex();
        }
        int prevMode = Fonts.getSelected();
        Fonts.setSelected(m);
        if (prevMode != m) {
            RecordStoreDb.getDb3Store().putInt(65538, m);
        }
    }

    public final void showTabPage() {
        // SplashScreen mode 1 here; initialize uses 0 at startup and 2 on first run.
        SplashScreen screen = new SplashScreen(this, 1);
        midlet.showScreen(screen, true);
    }

    public final void runUpdate() {
        ActiveScreen screen = new ActiveScreen(this);
        // updateRequested is set between building the screen and showing it; runCleanTask opens
        // the same page without setting the flag.
        updateRequested = true;
        screen.showClearPage();
    }

    public final void startSyncTask(int option) {
        // The option argument is not used. restartRequested is set before the home entries are
        // shown.
        Config2.restartRequested = true;
        ActiveScreen task = new ActiveScreen(this, 9, 89, 1);
        task.showHomeEntries();
    }

    public final void runPostTask(String url, String data) {
        ActiveScreen screen = new ActiveScreen(this, 7, 36, 0);
        screen.showBookmarkForm(url, data);
    }

    public final void runCheckTask() {
        ActiveScreen screen = new ActiveScreen(this);
        loadRequested = true;
        screen.showBrowseSettings();
    }

    public final void runCleanTask() {
        ActiveScreen screen = new ActiveScreen(this);
        screen.showClearPage();
    }

    public final void runQuery() {
        ActiveScreen screen = new ActiveScreen(this, 4, 41, 0);
        screen.showBookmarks();
        // Here restartRequested is set only after the bookmark page has been shown.
        Config2.restartRequested = true;
    }

    /**
     * Reload current page from navigator.
     */
    public final void reloadCurrent() {
        navigator.sendBookmarks(true);
    }

    public final void showBrowseTab(int index) {
        // The index argument is not used, and no entry is added.
        openBrowseTab((ListItem) null);
    }

    /**
     * 切换到浏览标签页（不存在时创建），并可向其中加入一个条目。
     */
    public final void openBrowseTab(ListItem entry) {
        // The search runs from the last tab down to index 1, so tab 0 is never taken as the browse
        // tab; found is -1 when there is none.
        int count = tabManager.itemCount();
        int index = tabManager.itemCount() - 1;
        int found;
        while (true) {
            if (index <= 0) {
                found = -1;
                break;
            }
            if (tabManager.itemAt(index) instanceof BrowseScreen) {
                found = index;
                break;
            }
            index--;
        }
        if (found >= 0) {
            ImageBrowserScreen tab = tabManager.itemAt(found);
            if (entry != null) {
                // When the browse list is full, an entry still goes into favoritesPage if
                // canAddItem allows it; otherwise a ticker appears. Either way the browse tab is
                // not selected.
                if (BrowseScreen.isFull()) {
                    if (BrowseScreen.canAddItem()) {
                        favoritesPage.addItem(entry);
                        return;
                    }
                    ((BaseScreen) tabManager).ticker = new Alert2(midlet, Menu.getCaption(357), 2, permissionDeniedId, true);
                    return;
                }
                ((BrowseScreen) tab).addItem(entry);
            }
            tabManager.selectTab(found);
            return;
        }
        // With no browse tab, the cached favoritesPage is created once, appended at the end and
        // selected. Layout 3 applies only when no entry was given, because the entry paths return
        // first.
        if (favoritesPage == null) {
            favoritesPage = new BrowseScreen(this, Menu.getCaption(346), tabManager);
        }
        tabManager.insertItem(favoritesPage, count);
        tabManager.selectTab(count);
        if (entry != null) {
            if (!BrowseScreen.isFull()) {
                favoritesPage.addItem(entry);
                return;
            }
            if (BrowseScreen.canAddItem()) {
                favoritesPage.addItem(entry);
                return;
            }
            ((BaseScreen) tabManager).ticker = new Alert2(midlet, Menu.getCaption(357), 2, permissionDeniedId, true);
            return;
        }
        if (1 != tabManager.layoutMode) {
            tabManager.setLayoutMode(3);
        }
    }

    public final void startTask() {
        UrlSearchScreen task = new UrlSearchScreen(this);
        task.show();
    }

    public final void shareItem(FileTarget item, int type) {
        // With sharing enabled only types 192 and 215 open a file browser, the latter with filter
        // 3; other types do nothing. With sharing disabled a ticker appears.
        if (Config2.isShareEnabled()) {
            if (type == 192) {
                FileBrowser screen = new FileBrowser(midlet);
                screen.browseFiles(item, Menu.getCaption(288));
                return;
            }
            if (type == 215) {
                FileBrowser screen = new FileBrowser(midlet);
                screen.openWithFilter(item, 3, Menu.getCaption(288), 215);
                return;
            }
        } else {
            ((BaseScreen) tabManager).ticker = new Alert2(midlet, Menu.getCaption(200), 1, mediaDialogId, true);
        }
    }

    public static void clearTaskData() {
        // Clears the search screen's history and db3 records 131073 to 131075.
        UrlSearchScreen.clearHistory();
        RecordStoreDb.getDb3Store().remove(131073);
        RecordStoreDb.getDb3Store().remove(131074);
        RecordStoreDb.getDb3Store().remove(131075);
    }

    public final void showPrivacy(int pageId) {
        // pageId is not used. Like the other page helpers, this goes through openTabOrUrl with
        // type 1, which means openLink.
        openTabOrUrl(1, Menu.getCaption(204), Config.urlBase);
    }

    public final void showStatusPage(int statusType) {
        // Before a login time is recorded, an ActiveScreen is constructed and dropped.
        if (Config2.loginTime == 0L) {
            new ActiveScreen(this, 4, 41, 0);
        }

        String msidValue;
        // The sync index page is chosen only when a non-empty msid cookie exists and loginTime is
        // non-zero; otherwise the bookmark page opens.
        if ((msidValue = CookieManager.getInstance().getMsid()) != null && msidValue.length() > 0
                && Config2.loginTime != 0L) {
            openTabOrUrl(1, Menu.getCaption(235), Config.syncIndexUrl);
            return;
        }
        openTabOrUrl(1, Menu.getCaption(235), Config.bookmarkUrl);
    }

    public final void showHelpPage(int pageId) {
        openTabOrUrl(1, Menu.getCaption(242), Config.infoUrl);
    }

    public final void showUpdatePage(int pageId) {
        openTabOrUrl(1, Menu.getCaption(382), Config.novelUrl);
    }

    /**
     * openType 为 0 时在新标签页中打开，否则按普通链接打开。
     */
    public final void openTabOrUrl(int openType, String title, String url) {
        // Type 0 appends a tab at the end without the tab cap check and without selecting it.
        // Every call in this class passes 1, which goes through openLink and its cap.
        if (openType == 0) {
            ImageBrowserScreen tab = new ImageBrowserScreen(title, this);
            tabManager.addItem(tab);
            tab.contentList.loadUrl(url);
            this.midlet.redrawAll();
            return;
        }
        openLink(url, false);
    }

    public final void runRefreshTask() {
        ActiveScreen screen = new ActiveScreen(this, 11, 225, 0);
        screen.showQuickEntries();
        Config2.restartRequested = true;
    }

    public final void startUploadTask(String url, String filename, String fileData) {
        ActiveScreen screen = new ActiveScreen(this, 12, 220, 0);
        screen.showQuickEntryForm(url, filename, fileData);
    }

    public final boolean checkPermission(String domain, String url) {
        // Returns whatever the current tab's setFieldValues reports for the two strings.
        ImageBrowserScreen tab = tabManager.currentItem();
        PageController controller = tab.contentList;
        return controller.setFieldValues(domain, url);
    }

    /**
     * 显示定时刷新间隔（秒）的输入框。
     */
    public final void showTimeoutDialog() {
        // A numeric box of up to 5 characters, prefilled with 30; okCommand enforces the 20-second
        // minimum.
        Displayable box = new TextBox(Menu.getCaption(228) + "(秒)", "30", 5, 2);
        box.addCommand(okCommand);
        box.addCommand(resetCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        midlet.showScreen(box, false);
    }

    public final void showTermsPage() {
        openTabOrUrl(1, null, Config.userUrl);
    }

    public final void showLicense() {
        openTabOrUrl(1, null, Config.wapUrl);
    }

    /**
     * 用当前搜索源前缀拼出完整地址并在新标签页中打开。
     *
     * @param input raw URL or search query
     * @return true on success
     */
    public final boolean addHistoryUrl(String input) {
        // The input is URL-encoded and appended to the prefix of the selected source, so with
        // currentIndex 1 the second prefix is used. The result is cached with code 7 before
        // opening and taken back out of the cache if openLink fails, for example at the tab cap.
        String encodedInput = Dispatcher.encodeUrl(input, true);
        String[] sourcePrefixes = Config2.getSourcePrefixes("0");
        String fullUrl = sourcePrefixes[currentIndex] + encodedInput;
        MediaUtil.cacheCode(MediaUtil.mediaFlags, (byte) 7, fullUrl);
        boolean opened;
        if (!(opened = openLink(fullUrl, false))) {
            MediaUtil.takeCacheCode(fullUrl);
        }
        return opened;
    }

    /**
     * 在新标签页中上传数据。
     */
    public final void saveFile(String name, String url, byte[] data, int pageId) {
        // Proceeds only when a tab could be added. addNewTab(false) selects the new tab, so
        // currentItem is that tab.
        if (addNewTab(false)) {
            ImageBrowserScreen tab = tabManager.currentItem();
            tab.contentList.handleResponse(name, url, data, pageId);
        }
    }

    /**
     * 在新标签页中发布文本。
     */
    public final void sendText(String content) {
        // Same pattern as saveFile: the new, selected tab publishes the text.
        if (addNewTab(false)) {
            ImageBrowserScreen tab = tabManager.currentItem();
            tab.contentList.postToPublish(content);
        }
    }

    public final void showSearchBox() {
        // The box reopens with the last submitted text, and saveTextCommand searches the current
        // tab for it.
        searchBox = new TextBox(Menu.getCaption(393), lastText, 512, 0);
        ((Displayable) searchBox).addCommand(saveTextCommand);
        ((Displayable) searchBox).addCommand(toggleCommand);
        ((Displayable) searchBox).addCommand(resetCommand);
        if (Platform.getInstance().isAvailable()) {
            ((Displayable) searchBox).removeCommand(inputCommand);
            ((Displayable) searchBox).addCommand(inputCommand);
        }
        ((Displayable) searchBox).setCommandListener(this);
        midlet.showScreen(searchBox, true);
    }

    /**
     * Show phone call input dialog.
     */
    public final void showCallBox(String phone) {
        // A null number becomes empty; the box is a 32-character phone-number field.
        if (phone == null) {
            phone = "";
        }
        editBox = new TextBox(Menu.getCaption(255), phone, 32, 3);
        ((Displayable) editBox).addCommand(callCommand);
        ((Displayable) editBox).addCommand(cancelCommand);
        ((Displayable) editBox).addCommand(resetCommand);
        ((Displayable) editBox).setCommandListener(this);
        midlet.showScreen(editBox, true);
    }

    /**
     * 显示带号码和内容字段的发送表单。
     */
    public final void showSendForm(String title) {
        Form form = new Form(Menu.getCaption(256));
        if (title == null) {
            title = "";
        }
        // The content field holds the given text plus room for 512 more characters. The number
        // field is a 32-character phone-number field.
        titleField = new TextField(Menu.getCaption(257), title, title.length() + 512, 0);
        urlInputField = new TextField(Menu.getCaption(258), "", 32, 3);
        if (Platform.getInstance().isAvailable()) {
            ((Displayable) form).addCommand(editItemCommand);
        }
        form.append(urlInputField);
        form.append(titleField);
        form.append(Menu.getCaption(286));
        ((Displayable) form).addCommand(saveCommand);
        ((Displayable) form).addCommand(cancelCommand);
        ((Displayable) form).setCommandListener(this);
        midlet.showScreen(form, true);
    }

    public final void runAsync(String token, String urlStr, BrowserController controller) {
        // SmsSender runs on its own thread, so the command handler returns at once.
        new Thread(new SmsSender(this, token, urlStr, controller)).start();
    }

    /**
     * Cycle to the previous zoom level.
     */
    public final void cycleZoom() {
        // Finds the index of the current zoom and steps back one with wraparound. Example: zoom 10
        // is index 5 and (5 + 6 - 1) % 6 = 4 gives 8; zoom 1 wraps to 10. A zoom not in the table
        // leaves the index at 6, which also gives 10.
        int currentIndex;
        for (currentIndex = 0; currentIndex < zoomLevels.length
                && zoomLevels[currentIndex] != Config2.zoomLevel; ++currentIndex) {
        }

        int nextIndex = (currentIndex + zoomLevels.length - 1) % zoomLevels.length;
        setZoom(zoomLevels[nextIndex]);
    }

    /**
     * Set zoom level to specified value, persist preference, refresh display.
     */
    public final void setZoom(byte level) {
        // Nothing happens for the current level. Otherwise the level is stored in record 65541 and
        // applied, and the current tab is refreshed and repainted.
        if (level != Config2.zoomLevel) {
            Config2.zoomLevel = level;
            RecordStoreDb.getDb3Store().putInt(65541, Config2.zoomLevel);
            applyZoom(Config2.zoomLevel);
            PageController controller = tabManager.currentItem().contentList;
            controller.refresh();
            ((Canvas) this.midlet).repaint();
        }
    }

    private static void applyZoom(byte level) {
        // Font size is taken from Config2.zoomLevel, not from level, so callers set the two equal
        // first. The level also scales page colours (MediaUtil.scaleColor reads Config2.shadeLevel).
        Config2.shadeLevel = level;
        ProgressDialog project = AppManager.getProject();
        project.setFontSize(Config2.zoomLevel);
    }

    public final void runLoadTask() {
        // Without an msid cookie for Config.userUrl, a ticker with style cacheClearId appears and
        // no page opens.
        if (!MediaUtil.hasMsidCookie(null, Config.userUrl)) {
            showAlert(Menu.getCaption(283), 3, cacheClearId);
            return;
        }
        ActiveScreen screen = new ActiveScreen(this);
        refreshNeeded = true;
        screen.showMessageSettings();
    }

    public static void setBlockedTypes(String codeStr, boolean[] flags) {
        PageLoader2 loader = PageLoader2.getInstance();
        // A null string does nothing, and a non-numeric one is ignored. Values of 0 or below
        // become 5, and flags 0 to 3 add channels 101, 102, 106 and 107. Example: "0" with {true,
        // false, true, false} sets channels 101 and 106 with interval 5.
        if (codeStr != null) {
            try {
                short timerInterval = Short.parseShort(codeStr);
                Vector handlers = new Vector(4);
                if (timerInterval <= 0) {
                    timerInterval = 5;
                }
                if (flags[0]) {
                    handlers.addElement(new Integer(101));
                }
                if (flags[1]) {
                    handlers.addElement(new Integer(102));
                }
                if (flags[2]) {
                    handlers.addElement(new Integer(106));
                }
                if (flags[3]) {
                    handlers.addElement(new Integer(107));
                }
                loader.setChannels(handlers, timerInterval);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 读取保存的设置，返回记录中的第一个标志。
     */
    private static boolean loadSettings() {
        // Fields are read in exactly the order saveSettings writes them, so both methods must
        // change together. A read failure keeps the values read so far and leaves the rest of
        // Config2 unchanged.
        boolean isFreshInstall = false;
        byte[] data = RecordStoreDb.getDb3Store().getBytes(65537);
        if (data != null && data.length > 0) {
            DataInputStream dis = MediaUtil.toDataInputStream(data);
            try {
                isFreshInstall = dis.readBoolean();
                int mode;
                // Display modes above 2 fall back to 0.
                Config2.displayMode = (mode = dis.readInt()) > 2 ? (byte) 0 : (byte) mode;
                Config2.retryLimit = dis.readByte();
                Config2.simpleMode = dis.readBoolean();
                Config2.autoSave = dis.readBoolean();
                // This flag is read and discarded; saveSettings always writes true in its place.
                dis.readBoolean();
                Config2.showImages = dis.readBoolean();
                Config2.enableHistory = dis.readBoolean();
                Config2.enablePopups = dis.readBoolean();
                Config2.fontSize = dis.readShort();
                Config2.depth = dis.readShort();
                Config2.setSplitView(dis.readBoolean());
                Config2.allowCookies = dis.readBoolean();
                Config2.allowJs = dis.readBoolean();
                Config2.allowPlugins = dis.readBoolean();
                Config2.allowMedia = dis.readBoolean();
                Config2.cacheLimit = dis.readShort();
                Config2.incognito = dis.readBoolean();
                Config2.autoRefresh = dis.readBoolean();
            } catch (Exception e) {
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // saveSettings always writes true first, so this is true once settings have been saved and
        // false when no record exists.
        return isFreshInstall;
    }

    /**
     * Reset all settings to defaults and save.
     */
    public final void resetSettings() {
        // Split view is not touched, so saveSettings stores its current value.
        Config2.displayMode = 0;
        Config2.retryLimit = Config.retries;
        Config2.autoSave = true;
        Config2.enablePopups = true;
        Config2.enableHistory = true;
        Config2.fontSize = 4;
        Config2.showImages = true;
        Config2.simpleMode = false;
        Config2.depth = (short) Config.depth;
        Config2.cacheLimit = Config.defaultLimit;
        Config2.allowCookies = true;
        Config2.allowJs = true;
        Config2.allowPlugins = true;
        Config2.allowMedia = true;
        Config2.incognito = false;
        Config2.autoRefresh = true;
        saveSettings();
    }

    /**
     * Save all settings to persistent storage.
     */
    public static void saveSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // The leading flag is always true, and loadSettings returns it.
            dataStream.writeBoolean(true);
            dataStream.writeInt(Config2.displayMode);
            dataStream.writeByte(Config2.retryLimit);
            dataStream.writeBoolean(Config2.simpleMode);
            dataStream.writeBoolean(Config2.autoSave);
            dataStream.writeBoolean(true);
            dataStream.writeBoolean(Config2.showImages);
            dataStream.writeBoolean(Config2.enableHistory);
            dataStream.writeBoolean(Config2.enablePopups);
            dataStream.writeShort(Config2.fontSize);
            dataStream.writeShort(Config2.depth);
            dataStream.writeBoolean(Config2.isSplitView());
            dataStream.writeBoolean(Config2.allowCookies);
            dataStream.writeBoolean(Config2.allowJs);
            dataStream.writeBoolean(Config2.allowPlugins);
            dataStream.writeBoolean(Config2.allowMedia);
            dataStream.writeShort(Config2.cacheLimit);
            dataStream.writeBoolean(Config2.incognito);
            dataStream.writeBoolean(Config2.autoRefresh);
            byteStream.flush();
            RecordStoreDb.getDb3Store().putBytes(65537, byteStream.toByteArray());
            RecordStoreDb.getDb3Store().save();
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            try {
                byteStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 重新填充显示模式列表并标记当前模式。
     */
    private void refreshHistory() {
        // Built-in entries occupy indexes 0 to 2, and non-null custom skins follow in order.
        if (historyList == null) {
            historyList = new List("", 3);
        }

        historyList.deleteAll();
        historyList.append(Menu.getCaption(166), null);
        historyList.append(Menu.getCaption(167), null);
        historyList.append("护眼模式", null);
        int selected = Fonts.getSelected();
        Object[] customItems;
        if ((customItems = Fonts.getCustomItems()) != null) {
            for (int i = 0; i < customItems.length; ++i) {
                if (customItems[i] != null) {
                    historyList.append((String) customItems[i], null);
                }
            }
        }

        // The active entry gets caption 307 appended to its text and is selected.
        historyList.set(selected, historyList.getString(selected) + Menu.getCaption(307), null);
        historyList.setSelectedIndex(selected, true);
    }

    public final void showFaq() {
        openTabOrUrl(1, null, Config.helpUrl);
    }

    public final void showReport() {
        openLink(Config.skinUrl, false);
    }

    /**
     * 关闭相机并释放快照。
     */
    private void releaseCamera() {
        // Each step checks or clears its field, so calling again after a release does nothing
        // more; exceptions are swallowed.
        try {
            if (cameraPlayer != null) {
                cameraPlayer.close();
                cameraPlayer = null;
            }
            videoControl = null;
            snapshotBytes = null;
            if (snapshotForm != null) {
                snapshotForm.deleteAll();
                snapshotForm = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 依次尝试各编码获取快照，成功后在表单中显示图片。
     */
    private void takeSnapshot() {
        int result = 0;
        // null asks for the default encoding; fixed encodings and sizes follow until one yields
        // bytes that Image.createImage accepts.
        String[] encodings = {null, "encoding=png", "encoding=jpg", "encoding=jpeg",
                "encoding=png&width=320&height=240", "encoding=jpeg&width=320&height=240"};
        ImageItem item = null;
        // result holds the outcome of the last attempt: 0 for success, 1 for an exception, 2 for
        // out of memory.
        for (int i = 0; i < encodings.length; i++) {
            try {
                snapshotBytes = videoControl.getSnapshot(encodings[i]);
                Image image = Image.createImage(snapshotBytes, 0, snapshotBytes.length);
                item = new ImageItem("", image, 3, "");
                result = 0;
                break;
            } catch (Exception e) {
                result = 1;
            } catch (OutOfMemoryError e) {
                result = 2;
            }
        }
        // The player closes after any attempt, so a new snapshot needs startCamera again.
        if (cameraPlayer != null) {
            cameraPlayer.close();
            cameraPlayer = null;
        }
        videoControl = null;
        if (result == 0) {
            // Item 0 is the preview, and it is replaced by the captured image.
            snapshotForm.delete(0);
            snapshotForm.append(item);
            ((Displayable) snapshotForm).removeCommand(snapCommand);
            // Mode 1 offers send and upload, mode 2 offers attach and other modes offer neither;
            // cameraCommand is always added so the user can retake.
            if (1 == captureMode) {
                ((Displayable) snapshotForm).addCommand(sendPhotoCommand);
                ((Displayable) snapshotForm).addCommand(uploadCommand);
            } else if (2 == captureMode) {
                ((Displayable) snapshotForm).addCommand(attachPhotoCommand);
            }
            ((Displayable) snapshotForm).addCommand(cameraCommand);
        } else {
            releaseCamera();
            ((Canvas) midlet).setFullScreenMode(true);
            midlet.popScreenIfNeeded();
        }
        if (1 == result) {
            tabManager.showPopup(Menu.getCaption(324) + Menu.getCaption(326) + "!", false);
            return;
        }
        if (2 == result) {
            tabManager.showPopup(Menu.getCaption(328), false);
        }
    }

    /**
     * 打开相机预览；mode 为 3 时保留上次的模式。
     */
    public final void startCamera(int mode) {
        // Mode 3 keeps the last captureMode, so a retake offers the same actions.
        if (3 != mode) {
            captureMode = mode;
        }
        releaseCamera();
        snapshotForm = new Form(Menu.getCaption(324));
        try {
            try {
                cameraPlayer = Manager.createPlayer("capture://image");
            } catch (Exception e) {
            }
            if (cameraPlayer == null) {
                cameraPlayer = Manager.createPlayer("capture://video");
            }
            cameraPlayer.realize();
            cameraPlayer.prefetch();
            videoControl = (VideoControl) cameraPlayer.getControl("VideoControl");
            // Without a VideoControl the form shows no preview, and snapCommand then does nothing.
            if (videoControl != null) {
                Item item = (Item) videoControl.initDisplayMode(0, null);
                videoControl.setDisplaySize(GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
                snapshotForm.append(item);
            }
            cameraPlayer.start();
            ((Displayable) snapshotForm).addCommand(captureCommand);
            ((Displayable) snapshotForm).addCommand(snapCommand);
            ((Displayable) snapshotForm).setCommandListener(this);
            // The form is set directly on the Display instead of going through showScreen.
            GameCanvas.getInstance().getDisplay().setCurrent(snapshotForm);
        } catch (Exception e) {
            // Exceptions and OutOfMemoryError both release the camera and restore full-screen
            // mode; they differ only in the popup caption, 327 or 328.
            releaseCamera();
            ((Canvas) midlet).setFullScreenMode(true);
            midlet.popScreenIfNeeded();
            tabManager.showPopup(Menu.getCaption(327), false);
        } catch (OutOfMemoryError e) {
            releaseCamera();
            ((Canvas) midlet).setFullScreenMode(true);
            midlet.popScreenIfNeeded();
            tabManager.showPopup(Menu.getCaption(328), false);
        }
    }

    private static String buildSnapshotName(byte[] data) {
        // Null data gives null; otherwise the name is a fixed prefix followed by MediaUtil.digest
        // of the bytes.
        if (data == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("QQBrowser_IMG").append(MediaUtil.digest(data));
        return buffer.toString();
    }

    public final void runWorker() {
        // Reuses the worker created in initialize and creates one with the same arguments when it
        // is missing.
        if (worker != null) {
            worker.showKeySettings();
            return;
        }
        worker = new ActiveScreen(this, 1, 376, 0);
        worker.showKeySettings();
    }

    /**
     * 显示当前页面的标题、地址和大小。
     */
    public final void showPageInfo() {
        Form form = new Form(Menu.getCaption(392));
        ((Displayable) form).addCommand(returnCommand);
        ((Displayable) form).addCommand(copyCommand);
        String title = this.tabManager.currentItem().getTitle();
        // currentTitle supplies the page address here and in copyCommand. A null address shows as
        // empty and a null size as 0.
        String rawUrl = this.tabManager.currentItem().contentList.currentTitle();
        String pageUrl = Dispatcher.decodeText(rawUrl, true);
        String pageSize = this.tabManager.currentItem().contentList.pageSizeKb();

        if (pageUrl == null) {
            pageUrl = "";
        }
        if (pageSize == null) {
            pageSize = "0";
        }

        form.append("标题：" + title);
        form.append("页面地址：" + pageUrl);
        form.append("页面大小：" + pageSize + "K");
        this.midlet.showScreen(form);
        ((Displayable) form).setCommandListener(this);
    }

    /**
     * Load the saved entries from persistent storage.
     */
    private void loadFavorites() {
        // The format is an int count followed by that many UTF strings, as saveFavorites writes
        // them. Entries are appended to the current vector, and a truncated record keeps the ones
        // already read.
        byte[] data = RecordStoreDb.getDb3Store().getBytes(65555);
        if (data == null) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            int count = dataStream.readInt();
            for (int i = 0; i < count; ++i) {
                favorites.addElement(dataStream.readUTF());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Remove all saved entries.
     */
    public final void clearFavorites() {
        // The empty list is written back, so the stored count becomes 0.
        favorites.removeAllElements();
        favorites = new Vector(1);
        saveFavorites();
    }

    /**
     * Store the saved entries persistently.
     */
    private void saveFavorites() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(favorites.size());
            for (int i = 0; i < favorites.size(); ++i) {
                dataStream.writeUTF((String) favorites.elementAt(i));
            }
        } catch (Exception e) {
        }
        // putRaw runs even after a write failure and stores whatever was written.
        RecordStoreDb.getDb3Store().putRaw(65555, byteStream.toByteArray());
    }

    /**
     * 记下请求；若键尚未保存则先显示提示，否则直接完成。
     */
    public final void addFavorite(ImageBrowserScreen tab, Vector tabList) {
        String message = null;
        this.pendingTab = tab;
        // Only a three-element list sets the pending title, message and key. The key is compared
        // after normalizeKey, ignoring case.
        if (tabList.size() == 3) {
            this.pendingTitle = (String) tabList.elementAt(0);
            message = Dispatcher.decodeText((String) tabList.elementAt(1), true);
            this.pendingKey = (String) tabList.elementAt(2);
        }

        String normalizedKey = Dispatcher.normalizeKey(this.pendingKey);
        boolean isNewKey = true;
        int count = favorites.size();
        for (int i = 0; i < count; ++i) {
            if (normalizedKey.equalsIgnoreCase((String) favorites.elementAt(i))) {
                isNewKey = false;
                break;
            }
        }
        // A key not yet stored shows an alert with style sslWarningId and leaves the request
        // pending for finishAddFavorite. A known key finishes at once without storing anything.
        if (isNewKey) {
            // An empty message falls back to caption 412.
            if (message.length() == 0) {
                message = Menu.getCaption(412);
            }
            showAlert(message, 1, sslWarningId);
            return;
        }
        finishAddFavorite(false);
    }

    /**
     * 完成待处理的请求，addKey 为 true 时先保存该键。
     *
     * @param addKey whether to store the pending key
     */
    public final void finishAddFavorite(boolean addKey) {
        // With addKey true the normalized key is appended and the list saved, so later addFavorite
        // calls for that key finish without the alert.
        if (addKey) {
            String normalizedKey = Dispatcher.normalizeKey(this.pendingKey);
            favorites.addElement(normalizedKey);
            this.saveFavorites();
        }

        String model = Config2.getModel();
        String version = Config2.getVersion();
        String vendor = Config2.getVendor();
        String locale;
        String combinedInfo;
        // Device info is model, version, vendor and locale joined by commas, or 'na' when the
        // locale is empty.
        if ((locale = Config2.getLocale()).length() > 0) {
            combinedInfo = model + "," + version + "," + vendor + "," + locale;
        } else {
            combinedInfo = "na";
        }
        String info = Config2.formatTabInfo(combinedInfo, this.pendingTitle);
        this.pendingTab.contentList.reportCellId(info, this.pendingKey);
        // The pending fields are cleared after the report, so each request is completed once.
        this.pendingTitle = null;
        this.pendingKey = null;
        this.pendingTab = null;
    }

    /**
     * Increment the visit count for a key.
     */
    public final void incrementVisit(String host) {
        // Null or empty hosts are ignored. Counts start from 0, so a first visit stores 1, and the
        // whole table is rewritten to record 65556 on every visit.
        if (host == null || host.length() == 0) {
            return;
        }
        Integer current = (Integer) visitCounts.get(host);
        int count = 0;
        if (current != null) {
            count = current.intValue();
        }
        ++count;
        visitCounts.put(host, new Integer(count));
        saveVisitCounts();
    }

    /**
     * Persist visit counts to storage.
     */
    public final synchronized void saveVisitCounts() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // Layout: the entry count, then each host as UTF followed by its int count;
        // formatVisitCounts reads the same layout.
        int size = visitCounts.size();
        try {
            dataStream.writeInt(size);
            Enumeration keys = visitCounts.keys();
            while (keys.hasMoreElements()) {
                String host = (String) keys.nextElement();
                Integer counts = (Integer) visitCounts.get(host);
                dataStream.writeUTF(host);
                dataStream.writeInt(counts.intValue());
            }
            dataStream.flush();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        RecordStoreDb.getDb3Store().putRaw(65556, byteStream.toByteArray());
    }

    /**
     * Format saved visit counts as key=count pairs joined by '&'.
     */
    public static String formatVisitCounts() {
        byte[] data = RecordStoreDb.getDb3Store().getBytes(65556);
        if (data == null) {
            return "";
        }
        // Pairs are joined with '&' and the trailing '&' is trimmed, so counts a=2 and b=1 give
        // 'a=2&b=1', in the order the record holds them. A read failure returns an empty string
        // because result is only assigned after the loop; a missing record also gives an empty
        // string.
        String result = "";
        StringBuffer sb = new StringBuffer();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            int size = dataStream.readInt();
            for (int i = 0; i < size; ++i) {
                String host = dataStream.readUTF();
                int visits = dataStream.readInt();
                sb.append(host).append('=').append(visits).append('&');
            }
            result = sb.toString();
            if (result != null && result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * 将表中的每个条目交给页面加载器。
     */
    public static void sendCookies(Hashtable cookieTable) {
        // Each key's value is cast to a byte array and sent to the page loader under the key's
        // string form, with the same fixed address and the flag false.
        Enumeration cookieNames = cookieTable.keys();
        while (cookieNames.hasMoreElements()) {
            Object cookieKey = cookieNames.nextElement();
            byte[] encodedCookies = (byte[]) cookieTable.get(cookieKey);
            PageLoader2 loader = PageLoader2.getInstance();
            loader.sendData("tencent://homepage/", cookieKey.toString(), encodedCookies, false);
        }
    }

    /**
     * Append entries to the first tab.
     */
    public final void setTabList(Vector entries) {
        // Appends to tab 0, the same tab applyConfig loads.
        PageController controller = tabManager.itemAt(0).contentList;
        controller.appendItems(entries);
    }
}
