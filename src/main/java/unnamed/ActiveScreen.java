/*
 * Drives one screen of the browser that serves many pages, chosen by the integer mode: a
 * key-binding editor, a traffic statistics page, a tab picker, the bookmark tree with folders, the
 * home and quick-entry lists, their add and edit forms, and the browse, clear and message settings
 * pages. Most show methods call initLayout to get a fresh scene, fill its FormNavigator header
 * with TlvNode rows whose tagged fields carry titles, urls and ids, then close the controller and
 * push the screen. Key, pointer, soft-key and menu input mostly end in onCommand, whose numeric
 * actions edit the static bookmark, home, quick-entry and search-history lists and store them
 * through RecordStoreDb. Nested forms save the enclosing state on navStack with pushNavEntry and
 * return to it with popNavEntry. Bookmark changes made while Config2.loginTime is nonzero are also
 * noted in pendingOps through recordPending.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class ActiveScreen extends BaseScreen implements CommandListener {
    /**
     * Browser whose midlet, tab manager and settings this screen reads and changes; closeScreen
     * hands control back to its current tab.
     */
    private BrowserController browser;
    /**
     * Holds the scene built by initLayout; its bounds give the visible list area that
     * ensureVisible and the mode 3 paint offset rely on.
     */
    private ImageBrowserScreen imageScreen;
    /**
     * Recreated by every initLayout call; only its title bar height, content rectangle and
     * selectMode are used here, to place labels and the context menu.
     */
    private ListScreen listScreen;
    /**
     * Scene of the current page; currentState.header.items holds every row in display order and
     * currentState.items only the focusable ones. Every initLayout call replaces it, so anything
     * to keep must be saved with pushNavEntry first.
     */
    public PageController pageController;
    /**
     * Left margin of the rows; full-width rows are Config2.contentWidth minus twice this value
     * wide.
     */
    private int itemX = 8;
    /**
     * Height of one row, font height plus 6; scrollToItem computes the same figure locally, so
     * both move rows by the same step.
     */
    private int rowHeight = Fonts.getFont().getHeight() + 6;
    /**
     * Y position for the next row; the builders that place rows at rowY advance it by rowHeight,
     * and initLayout and clearItems set it back to 0.
     */
    private int rowY = 0;
    /**
     * Alert ids compared with ticker.getId() in updateSoftKeys: an alert with id KIND_ONE routes
     * the left soft key to action 200 and one with KIND_TWO to action 218.
     */
    private static int KIND_ONE = 1;
    private static int KIND_TWO = 2;
    /**
     * Choice groups of the browse settings page, looked up once by their ids after the page
     * resource is loaded; for the yes/no ones option 0 stands for a true Config2 flag and option 1
     * for false.
     */
    private ChoiceGroup2 checkDefaultOpen;
    private ChoiceGroup2 checkShowMessage;
    private ChoiceGroup2 checkTlsEnabled;
    private ChoiceGroup2 checkLoadImages;
    private ChoiceGroup2 checkAutoSave;
    private ChoiceGroup2 checkDownloadMode;
    private ChoiceGroup2 checkSortOrder;
    private ChoiceGroup2 checkUseHttp;
    private ChoiceGroup2 checkDeleteConfirm;
    private ChoiceGroup2 checkEncodingHint;
    private ChoiceGroup2 checkReturnHomepage;
    private ChoiceGroup2 checkUseDraft;
    private ChoiceGroup2 checkReloadNotice;
    /**
     * Set only by the single-argument constructor, so getCurrent returns null until that
     * constructor has run.
     */
    private static ActiveScreen current;
    /**
     * Value of tabManager.selectMode when initLayout last ran; closeScreen writes it back, and
     * paintBody's project enabling is undone on close only when it was true.
     */
    private boolean savedFlag;
    /**
     * Check switches and the minutes field of the message settings page; switchE's text is put
     * back to "5" whenever it is found empty or zero.
     */
    private TextMessage2 switchA;
    private TextMessage2 switchB;
    private TextMessage2 switchC;
    private TextMessage2 switchD;
    private TextMessage2 switchE;
    /**
     * Message settings source; its channelIds tick the switches and its refreshMinutes fills the
     * minutes field when the page is first built.
     */
    private PageLoader2 loader;
    /**
     * Tab titles copied from the source list in mode 3; removals are applied to both so the
     * indexes stay aligned.
     */
    private Vector itemNames;
    /**
     * Page kind; the code treats 1 as the key editor, 2 as statistics, 3 as the tab picker, 4 as
     * the bookmark tree, 5, 6 and 7 as bookmark forms, 8 as the folder picker, 9 as the home list,
     * 10 as the home picker, 11 as the quick-entry list and 12 to 14 as quick-entry forms.
     */
    public int mode;
    /**
     * Caption id drawn in the title bar; pushNavEntry saves it as text with the page state and
     * popNavEntry parses it back.
     */
    private int titleId;
    /**
     * Whether the custom key bindings are on; it is the first value of the stored key record, and
     * the key editor greys the action names when it is false.
     */
    public static boolean defaultOn = true;
    /**
     * Key bindings as {action id, key code, text id}; built only in mode 1, from the defaults
     * overlaid with the stored record.
     */
    private Vector keyMap = null;
    /**
     * Number of editable rows in the key editor, equal to the key map size; rows from this index
     * on are fixed shortcut rows.
     */
    private int keyCount;
    /**
     * Rows {caption, key string} of the key editor; the first keyCount rows follow the edits until
     * applyKeyRows copies them into keyMap.
     */
    private Vector keyRows;
    /**
     * Row focused when a page first paints; in mode 3 it is the tab to select when the screen
     * closes.
     */
    public int selectedIndex = 0;
    private ListScreen sourceList;
    /**
     * Alert ids: A confirms a delete and B confirms overwriting an entry with the same title;
     * handleConfirm dispatches on them.
     */
    private static final int ALERT_TYPE_A = Alert2.nextId();
    private static final int ALERT_TYPE_B = Alert2.nextId();
    /**
     * Pending changes for synchronisation, Integer id to Byte operation, merged by recordPending.
     */
    public static Hashtable pendingOps;
    /**
     * Bookmarks and folders in one list, kept so that a folder's descendants follow it directly.
     * resultCode is an entry's own id, retryCount its parent's id, and priority 2 marks a folder
     * (url empty) while 1 marks a bookmark.
     */
    private static Vector bookMarks;
    /**
     * Index after which addFolder placed the newest folder; commandAction reads entry insertAfter
     * + 1 to build that folder's row.
     */
    private int insertAfter = -1;
    /**
     * Once true, moves use moveRangeTo, which carries a folder's descendants along, instead of
     * swapping two entries, and removeRange only acts while it is true. Set when a folder takes
     * part in a move or delete and never cleared for this instance.
     */
    private boolean dirtyFlag;
    /** Id of the root bookmark folder. */
    private static final int NONE_ID = 819087957;
    /**
     * Folder chosen in the folder picker for the next save or move; saveBookmark, handleConfirm
     * and moveToSelectedFolder set it back to the root id after use.
     */
    private static int targetFolderId = NONE_ID;
    /**
     * Saved page states of the enclosing pages, innermost last; each carries its mode tag in
     * pageKey and its caption id in title.
     */
    private Vector navStack;
    /**
     * Visited pages as {title, url}, newest first, held to 50 entries by addHomeEntry.
     */
    private static Vector homeEntries;
    /**
     * Kind passed to MediaUtil.cacheCode when a home entry is opened in mode 9.
     */
    private int sourceKind = 1;
    /**
     * Quick entries as {title, url, extra}; saveQuickEntry refuses a new one once there are 50.
     */
    public static Vector quickEntries;
    /**
     * Text box commands; saveCommand and addCommand share a caption, and showTextBox adds only one
     * of them so commandAction can tell a rename from a new folder.
     */
    private static Command backCommand = new Command(Menu.getCaption(1), 2, 2);
    private static Command saveCommand = new Command(Menu.getCaption(0), 1, 1);
    private static Command addCommand = new Command(Menu.getCaption(0), 1, 1);
    private static Command infoCommand = new Command(Menu.getCaption(18), 1, 3);
    private static Command clearCommand = new Command(Menu.getCaption(10), 1, 4);
    /**
     * Clip of the current paint, filled by MediaUtil.readClipInto; the title bar is redrawn only
     * when the clip covers the screen's top-left corner.
     */
    private Rect clipRect = new Rect();
    private static final int ALERT_TYPE_C = Alert2.nextId();
    /**
     * Height of one of the nine rows of the statistics page, set by the mode 2 constructor.
     */
    private static int statRowHeight;
    /**
     * Counter baselines: A and B are taken at the last statistics reset, C and D at the last
     * loadStats or reset, and refreshStats subtracts them from the current counter values.
     */
    private static long startTimeA;
    private static long startTimeB;
    private static long startTimeC;
    private static long startTimeD;
    /**
     * Formatted statistics text: statB covers the counters since C and D, statC since A and B,
     * statA the growth between two loads, and statD the stored start time.
     */
    private static String statA = "";
    private static String statB = "";
    private static String statC = "";
    private static String statD = "";
    /**
     * Store of the statistics values; the key map and search history use the same getDb3Store
     * store.
     */
    private static RecordStoreDb storage = RecordStoreDb.getDb3Store();
    public static Vector syncedBookmarks;
    /**
     * Search history as {keyword, url, score text}, sorted by descending score and held to 20
     * entries.
     */
    private static Vector searchHistory;
    /**
     * Becomes true at the first addSearchEntry of the run, so stored scores decay only once per
     * run.
     */
    private static boolean historyFixed = false;

    /**
     * Null until an instance has been built with the single-argument constructor.
     */
    public static ActiveScreen getCurrent() {
        return current;
    }

    /**
     * Leaves mode at 0 and builds no page; it is the only constructor that records the instance in
     * current.
     */
    public ActiveScreen(BrowserController browser) {
        super(browser.midlet);
        this.browser = browser;
        current = this;
    }

    /**
     * Prepares per-mode data only; the rows are built later by the matching show method. Mode 2
     * just sizes the statistics rows, mode 1 loads the key map, modes 4 and 7 load the bookmarks
     * and mode 9 keeps sourceKind.
     */
    public ActiveScreen(BrowserController browser, int mode, int titleId, int sourceKind) {
        super(browser.midlet);
        this.browser = browser;
        this.mode = mode;
        this.titleId = titleId;
        if (mode == 2) {
            this.bounds = this.host.getScreenBounds();
            // Nine rows share the space between the title bar and the soft-key bar: four traffic
            // rows, a blank row, three memory and storage rows and the footer. With 300 pixels
            // available each row is 33 high.
            statRowHeight = (this.bounds.height - Draw.barHeight - Draw.TOP_BAR) / 9;
            return;
        }
        // keyMap is always null at this point, so the defaults are built and then overlaid with
        // the record that saveKeyMap writes.
        if (mode == 1 && this.keyMap == null) {
            this.keyMap = defaultKeyMap();
            // Record layout: boolean defaultOn, int count, then count pairs of action id and key
            // code; text ids are not stored and come from the defaults.
            byte[] bytes = RecordStoreDb.getDb3Store().getBytes(65554);
            if (bytes != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // A read error part way leaves the pairs applied so far in place and the remaining
                // actions on their defaults.
                try {
                    defaultOn = dataStream.readBoolean();
                    int count = dataStream.readInt();
                    for (int i = 0; i < count; i++) {
                        int action = dataStream.readInt();
                        int key = dataStream.readInt();
                        // A stored action 147 is applied to action 157.
                        if (action == 147) {
                            action = 157;
                        }
                        // Pairs whose action is not in the default map are skipped.
                        boolean known = false;
                        for (int j = 0; j < this.keyMap.size(); j++) {
                            if (action == ((int[]) this.keyMap.elementAt(j))[0]) {
                                known = true;
                                break;
                            }
                        }
                        if (known) {
                            // the key moves to this action, so free it from any other one
                            for (int j = 0; j < this.keyMap.size(); j++) {
                                if (key == ((int[]) this.keyMap.elementAt(j))[1]) {
                                    ((int[]) this.keyMap.elementAt(j))[1] = 32;
                                }
                            }
                            // Worked case: the stored pair (36, '0') first turns the default
                            // holder of '0', action 35, into a space, then gives '0' to action 36.
                            for (int j = 0; j < this.keyMap.size(); j++) {
                                if (((int[]) this.keyMap.elementAt(j))[0] == action) {
                                    ((int[]) this.keyMap.elementAt(j))[1] = key;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    try {
                        dataStream.close();
                        byteStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            // Modes 4 and 7 work on the shared bookmark list, so it is loaded here before any form
            // or tree uses it.
            if (mode == 4 || mode == 7) {
                loadBookmarks();
                for (int i = 0; i < bookMarks.size(); i++) {
                    BookMarkMessage bookMarkMessage = (BookMarkMessage) bookMarks.elementAt(i);
                    // Entries whose own id equals the root folder id are removed from the shared
                    // list.
                    if (bookMarkMessage.resultCode == NONE_ID) {
                        bookMarks.removeElementAt(i);
                    }
                }
                return;
            }
            if (mode == 9) {
                this.sourceKind = sourceKind;
            }
        }
    }

    /**
     * Tab picker constructor: the mode and title arguments are ignored and mode 3 with caption 122
     * is used.
     */
    public ActiveScreen(BrowserController browser, int ignoredMode, int ignoredTitle, ListScreen sourceList,
            int selectedIndex) {
        super(browser.midlet);
        this.browser = browser;
        this.mode = 3;
        this.titleId = 122;
        this.selectedIndex = selectedIndex;
        this.sourceList = sourceList;
        this.itemNames = new Vector();
        // Titles are copied now so the picker can draw and shrink its popup without asking the
        // source list again.
        for (int i = 0; i < sourceList.itemCount(); i++) {
            this.itemNames.addElement(sourceList.itemAt(i).getTitle());
        }
    }

    /**
     * Shows the quick-entry list (mode 11). initLayout has to come first because it creates the
     * pageController the rows are added to.
     */
    public final void showQuickEntries() {
        initLayout();
        loadQuickEntries();
        buildQuickRows();
        // Heights follow the entry count; an empty list gets one label from buildQuickRows but a
        // height of 0.
        this.pageController.currentState.totalHeight = quickEntries.size() * this.rowHeight;
        this.pageController.currentState.header.contentHeight = quickEntries.size() * this.rowHeight;
        this.pageController.currentState.refresh();
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Shows the three-field quick-entry form filled with the given values; quickEntries is loaded
     * first because the later save checks titles against it.
     */
    public final void showQuickEntryForm(String title, String url, String extra) {
        initLayout();
        loadQuickEntries();
        fillUrlFields(title, url, extra);
        // The state is tagged with mode 13 in case it is later pushed on navStack.
        this.pageController.currentState.pageKey = "13";
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Shows the home list (mode 9); bookmarks are loaded too because action 56 turns a home entry
     * into a new bookmark.
     */
    public final void showHomeEntries() {
        initLayout();
        loadHomeEntries();
        loadBookmarks();
        buildHomeRows();
        this.pageController.currentState.totalHeight = homeEntries.size() * this.rowHeight;
        this.pageController.currentState.header.contentHeight = homeEntries.size() * this.rowHeight;
        this.pageController.currentState.refresh();
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Shows the title/url/folder form used when adding a bookmark from outside the list.
     */
    public final void showBookmarkForm(String title, String url) {
        initLayout();
        fillEntryFields(this.pageController.currentState, title, url);
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Adds labelled title (max 256) and url (max 1024) fields, plus a folder row unless editing
     * (mode 5). Header rows end up as: title label 0, field 1, url label 2, field 3, folder label
     * 4, folder row 5, and items as title 0, url 1, folder row 2; onCommand 85 and
     * moveToSelectedFolder rely on these indexes.
     */
    private void fillEntryFields(FormNavigator state, String title, String url) {
        TlvNode titleLabel = createLabel(Menu.getCaption(83), state);
        state.header.items.add(titleLabel);
        TextMessage2 titleField = createField(title, 256, (byte) 0, state);
        state.header.items.add(titleField);
        state.items.addElement(titleField);
        TlvNode urlLabel = createLabel(Menu.getCaption(84), state);
        state.header.items.add(urlLabel);
        TextMessage2 urlField = createField(url, 1024, (byte) 0, state);
        state.header.items.add(urlField);
        state.items.addElement(urlField);
        if (this.mode != 5) {
            TlvNode folderLabel = createLabel(Menu.getCaption(289), state);
            state.header.items.add(folderLabel);
            TlvNode folderRow = createHeaderLabel(Menu.getCaption(290), state);
            state.header.items.add(folderRow);
            state.items.addElement(folderRow);
        }
        // Heights count labels too: six header rows give six row heights.
        state.totalHeight = this.rowHeight * this.pageController.currentState.header.items.size();
        state.header.contentHeight = this.rowHeight * this.pageController.currentState.header.items.size();
    }

    /**
     * Lists the root pseudo-folder and every folder directly under the root, indented, and focuses
     * the row whose id is selectedId.
     */
    private void fillFolders(FormNavigator state, int selectedId) {
        int x = this.itemX;
        BookMarkMessage root = new BookMarkMessage();
        // Pseudo-entry standing for the root folder: its own id is the root id, so picking it sets
        // targetFolderId to the root id.
        root.title = "\u6839\u76ee\u5f55";
        root.url = "";
        root.priority = 2;
        root.resultCode = NONE_ID;
        root.retryCount = 0;
        TlvNode rootRow = createBookmarkRow(x, root);
        state.header.items.add(rootRow);
        state.items.addElement(rootRow);
        x += 10;
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMarkMessage folder = (BookMarkMessage) bookMarks.elementAt(i);
            // Only folders whose parent is the root appear; deeper folders are not offered.
            if (folder.retryCount == NONE_ID && folder.priority == 2) {
                TlvNode folderRow = createBookmarkRow(x, folder);
                if (folder.resultCode == selectedId) {
                    state.focusItem = folderRow;
                    // The index is the header size before the add, which is this row's header
                    // index; the header holds only rows here, so it matches the items index too.
                    state.focusIndex = state.header.items.size();
                }
                state.header.items.add(folderRow);
                state.items.addElement(folderRow);
            }
        }
        state.totalHeight = state.header.items.size() * this.rowHeight;
        state.header.contentHeight = state.header.items.size() * this.rowHeight;
    }

    /**
     * Shows the bookmark tree (mode 4) with only its root-level entries; folders open through
     * toggleFolder.
     */
    public final void showBookmarks() {
        initLayout();
        buildBookMarkItems();
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Builds one row per root-level entry, or a single label when the list is empty.
     */
    private void buildBookMarkItems() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", Menu.getCaption(168));
        Element emptyLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        if (bookMarks.size() <= 0) {
            emptyLabel.type = 3;
            emptyLabel.x = this.itemX;
            emptyLabel.y = this.rowY + this.listScreen.titleBarHeight / 2;
            this.pageController.currentState.header.items.add(emptyLabel);
            this.pageController.currentState.header.contentHeight += this.rowHeight;
            this.pageController.currentState.totalHeight += this.rowHeight;
            return;
        }
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMarkMessage bookMarkMessage = (BookMarkMessage) bookMarks.elementAt(i);
            // Re-parenting runs before the root check, so an entry whose folder is missing moves
            // to the root and is shown.
            assignUniqueId(bookMarkMessage);
            if (bookMarkMessage.retryCount == NONE_ID) {
                this.pageController.currentState.header.items.add(createItemRow(bookMarkMessage));
                this.pageController.currentState.header.contentHeight += this.rowHeight;
                this.pageController.currentState.totalHeight += this.rowHeight;
                this.rowY += this.rowHeight;
            }
        }
        // Refresh runs only in the filled case; the empty case has already returned.
        this.pageController.currentState.refresh();
    }

    /** Moves an entry whose parent folder no longer exists to the root folder. */
    private static void assignUniqueId(BookMarkMessage bookMarkMessage) {
        // Applies to non-folder entries that are not under the root and whose own id is not the
        // root id; if any entry's own id equals their parent id they are left alone.
        if (bookMarkMessage.resultCode != NONE_ID && bookMarkMessage.priority != 2
                && bookMarkMessage.retryCount != NONE_ID) {
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMarkMessage other = (BookMarkMessage) bookMarks.elementAt(i);
                if (bookMarkMessage.retryCount == other.resultCode) {
                    return;
                }
            }
            bookMarkMessage.retryCount = NONE_ID;
            int oldId = bookMarkMessage.resultCode;
            // The new id comes from the url under the root, bumped past ids already in use; the
            // old id is noted as deleted and the new one as added.
            bookMarkMessage.resultCode = findOrCreateId(bookMarkMessage.url, NONE_ID, null);
            if (Config2.loginTime != 0L) {
                recordPending(oldId, (byte) 2);
                recordPending(bookMarkMessage.resultCode, (byte) 0);
            }
        }
    }

    /**
     * Builds a folder-picker row (type 28678) at rowY with title, own id and parent id tags, and
     * advances rowY.
     */
    private TlvNode createBookmarkRow(int x, BookMarkMessage bookMarkMessage) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", bookMarkMessage.title);
        hashtable.put("224", new StringBuffer().append(bookMarkMessage.resultCode).append("").toString());
        hashtable.put("225", new StringBuffer().append(bookMarkMessage.retryCount).append("").toString());
        TlvNode row = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        row.type = 28678;
        row.x = x;
        row.y = this.rowY;
        row.width = Config2.contentWidth - 2 * this.itemX;
        row.height = this.rowHeight;
        this.rowY += this.rowHeight;
        return row;
    }

    /**
     * Builds a caption row at rowY offset by half the title bar height, and advances rowY.
     */
    private TlvNode createLabel(String text, FormNavigator state) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", text);
        TlvNode label = new TlvNode(state.header, TlvNode.encode(hashtable));
        label.type = 3;
        label.x = this.itemX;
        label.y = this.rowY + this.listScreen.titleBarHeight / 2;
        this.rowY += this.rowHeight;
        hashtable.clear();
        return label;
    }

    /**
     * Builds the folder row of a bookmark form (type 28677), full width at rowY; fillEntryFields
     * adds it to items so it takes focus.
     */
    private TlvNode createHeaderLabel(String text, FormNavigator state) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", text);
        TlvNode label = new TlvNode(state.header, TlvNode.encode(hashtable));
        label.type = 28677;
        label.x = this.itemX;
        label.y = this.rowY;
        label.width = Config2.contentWidth - 2 * this.itemX;
        label.height = this.rowHeight;
        this.rowY += this.rowHeight;
        return label;
    }

    /**
     * Builds a text field at rowY whose tag "123" holds the maximum length and whose kind is the
     * input mode, and advances rowY.
     */
    private TextMessage2 createField(String text, int maxLength, byte inputMode, FormNavigator state) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("123", new StringBuffer().append(maxLength).append("").toString());
        TextMessage2 field = new TextMessage2(state.header, TlvNode.encode(hashtable));
        field.type = 30;
        field.kind = inputMode;
        field.x = this.itemX;
        field.y = this.rowY;
        field.width = Config2.contentWidth - 2 * this.itemX;
        field.height = this.rowHeight;
        field.text = text;
        this.rowY += this.rowHeight;
        return field;
    }

    /**
     * Tags: "155" title, "110" url, "224" own id, "225" parent id, "226" number of direct
     * children; the rest of the class reads rows back through these. Folders get type 28675 and
     * bookmarks 28676. rowY is not advanced, so callers set or step y themselves.
     */
    private TlvNode createItemRow(BookMarkMessage bookMarkMessage) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", bookMarkMessage.title);
        hashtable.put("110", bookMarkMessage.url);
        hashtable.put("224", new StringBuffer().append(bookMarkMessage.resultCode).append("").toString());
        hashtable.put("225", new StringBuffer().append(bookMarkMessage.retryCount).append("").toString());
        hashtable.put("226", new StringBuffer().append(countWithId(bookMarkMessage.resultCode)).append("").toString());
        TlvNode row = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        if (bookMarkMessage.priority == 2) {
            row.type = 28675;
        } else {
            row.type = 28676;
        }
        row.x = this.itemX;
        row.y = this.rowY;
        row.width = Config2.contentWidth - (this.itemX << 1);
        row.height = this.rowHeight;
        row.resolved = false;
        return row;
    }

    /**
     * Counts entries whose parent is parentId, that is direct children only; a folder with a
     * subfolder holding two bookmarks counts 1.
     */
    private static int countWithId(int parentId) {
        int count = 0;
        for (int i = 0; i < bookMarks.size(); i++) {
            if (parentId == ((BookMarkMessage) bookMarks.elementAt(i)).retryCount) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows one row per tab title, indented 11 pixels, with the selected tab's row marked by kind
     * 3.
     */
    public final void showTabList() {
        initLayout();
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < this.itemNames.size(); i++) {
            hashtable.put("155", this.itemNames.elementAt(i));
            TlvNode row = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
            row.type = 28674;
            row.x = this.itemX + 11;
            row.y = this.rowY;
            row.width = Config2.contentWidth - 11 - 2 * this.itemX;
            row.height = this.rowHeight;
            if (i == this.selectedIndex) {
                row.kind = 3;
            }
            this.pageController.currentState.header.items.add(row);
            this.rowY += this.rowHeight;
            // The table is reused for every row, so it is emptied after each encode.
            hashtable.clear();
        }
        this.pageController.currentState.totalHeight = this.itemNames.size() * this.rowHeight;
        this.pageController.currentState.header.contentHeight = this.itemNames.size() * this.rowHeight;
        this.pageController.currentState.refresh();
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Shows the key editor (mode 1): one editable row per key map entry, then fixed shortcut rows
     * whose caption and key are listed here.
     */
    public final void showKeySettings() {
        initLayout();
        this.keyCount = this.keyMap.size();
        Vector keys = this.keyMap;
        Vector rows = new Vector();
        for (int i = 0; i < keys.size(); i++) {
            // Index 2 is the caption id and index 1 the key code shown as a character, so 35 shows
            // as "#".
            int textId = ((int[]) keys.elementAt(i))[2];
            int key = ((int[]) keys.elementAt(i))[1];
            rows.addElement(new String[] { Menu.getCaption(textId), String.valueOf((char) key) });
        }
        // The fixed shortcut list depends on Config2.allowJs, which also lets '2' and '8' move
        // entries in the lists.
        if (Config2.allowJs) {
            rows.addElement(new String[] { Menu.getCaption(385), "1" });
            rows.addElement(new String[] { Menu.getCaption(142), "2" });
            rows.addElement(new String[] { Menu.getCaption(138), "3" });
            rows.addElement(new String[] { Menu.getCaption(386), "4" });
            rows.addElement(new String[] { Menu.getCaption(262), "5" });
            rows.addElement(new String[] { Menu.getCaption(139), "6" });
            rows.addElement(new String[] { Menu.getCaption(388), "7" });
            rows.addElement(new String[] { Menu.getCaption(45), "8" });
            rows.addElement(new String[] { Menu.getCaption(387), "9" });
            rows.addElement(new String[] { Menu.getCaption(259), "0" });
            rows.addElement(new String[] { Menu.getCaption(389), "*" });
        } else {
            rows.addElement(new String[] { Menu.getCaption(262), "1" });
            rows.addElement(new String[] { Menu.getCaption(263), "2" });
            rows.addElement(new String[] { Menu.getCaption(387), "3" });
            rows.addElement(new String[] { Menu.getCaption(385), "4" });
            rows.addElement(new String[] { Menu.getCaption(0), "5" });
            rows.addElement(new String[] { Menu.getCaption(386), "6" });
            rows.addElement(new String[] { Menu.getCaption(22), "7" });
            rows.addElement(new String[] { Menu.getCaption(264), "8" });
            rows.addElement(new String[] { Menu.getCaption(142), "9" });
            rows.addElement(new String[] { Menu.getCaption(42), "0" });
            rows.addElement(new String[] { Menu.getCaption(45), "*" });
        }
        this.keyRows = rows;
        Hashtable hashtable = new Hashtable();
        // Width of "#" fixes the key column: keys start at itemX + 4 + this width on every row.
        int stringWidth = Fonts.getFont().stringWidth("#");
        for (int i = 0; i < this.keyRows.size(); i++) {
            String[] row = (String[]) this.keyRows.elementAt(i);
            int keyX;
            // Editable rows get a grey "#" prefix and a one-character field (max length "1", kind
            // 14) holding the current key.
            if (i < this.keyCount) {
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
                hashtable.put("155", "#");
                Element hashLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
                hashLabel.type = 3;
                hashLabel.x = this.itemX;
                hashLabel.y = this.rowY;
                hashLabel.width = stringWidth;
                hashLabel.height = this.rowHeight;
                this.pageController.currentState.header.items.add(hashLabel);
                keyX = this.itemX + 4 + stringWidth;
                hashtable.clear();
                hashtable.put("123", "1");
                TextMessage2 keyField = new TextMessage2(this.pageController.currentState.header,
                        TlvNode.encode(hashtable));
                keyField.type = 30;
                keyField.kind = 14;
                keyField.x = keyX;
                keyField.y = this.rowY + (this.rowHeight - Fonts.getFont().getHeight()) / 2;
                keyField.text = row[1];
                keyField.width = Fonts.getFont().getHeight();
                keyField.height = Fonts.getFont().getHeight();
                this.pageController.currentState.header.items.add(keyField);
                this.pageController.currentState.items.addElement(keyField);
            } else {
                keyX = this.itemX + 4 + stringWidth;
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
                hashtable.put("155", row[1]);
                Element keyLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
                keyLabel.type = 3;
                keyLabel.x = keyX;
                keyLabel.y = this.rowY;
                keyLabel.width = stringWidth;
                keyLabel.height = this.rowHeight;
                this.pageController.currentState.header.items.add(keyLabel);
            }
            hashtable.clear();
            // Action names start itemX + 20 pixels after the key column.
            int labelX = keyX + (this.itemX + 20);
            hashtable.put("155", row[0]);
            // Names are grey on fixed rows, and on every row while bindings are off.
            if (i >= this.keyCount || !defaultOn) {
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
            }
            Element nameLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
            nameLabel.type = 3;
            nameLabel.x = labelX;
            nameLabel.y = this.rowY;
            nameLabel.width = Fonts.getFont().stringWidth(row[0]);
            nameLabel.height = this.rowHeight;
            this.pageController.currentState.header.items.add(nameLabel);
            this.rowY += this.rowHeight;
        }
        this.pageController.currentState.totalHeight = this.keyRows.size() * this.rowHeight;
        this.pageController.currentState.header.contentHeight = this.keyRows.size() * this.rowHeight;
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Leaves the page: clears the loading flags, removes the scene, pops this screen and refreshes
     * the current tab. In mode 3 the chosen tab is selected and resized first.
     */
    public final void closeScreen() {
        BrowserController.loadRequested = false;
        BrowserController.updateRequested = false;
        BrowserController.refreshNeeded = false;
        Config2.loadingFlag = false;
        if (this.savedFlag) {
            // paintBody enables the project on every paint; it is disabled here only if selectMode
            // was on when the page opened.
            AppManager.getProject().setEnabled(false);
        }
        AppManager.removeScene(this.pageController);
        this.browser.midlet.popScreenIfNeeded();
        if (this.mode == 3) {
            this.browser.tabManager.popupMenu = null;
            this.browser.tabManager.selectTab(this.selectedIndex);
            this.browser.tabManager.currentItem().contentList.setViewSize(this.bounds.width, this.bounds.height,
                    2 * Draw.TOP_BAR);
            Draw.showStatus(null, 0L);
        }
        // Puts back the selectMode saved by initLayout.
        this.browser.tabManager.selectMode = this.savedFlag;
        this.browser.tabManager.currentItem().contentList.close();
        this.browser.tabManager.currentItem().contentList.refresh();
        if (this.browser.tabManager.state == 1) {
            this.browser.tabManager.exitSelection();
        }
        this.flushCache();
    }

    /**
     * Creates a fresh list, browser screen and scene, so the previous currentState is dropped
     * unless pushNavEntry saved it. Outside mode 3 the list fills the screen between the bars; in
     * mode 3 it is a popup sized to the tabs.
     */
    private void initLayout() {
        this.rowY = 0;
        this.listScreen = new ListScreen(this.host);
        this.imageScreen = new ImageBrowserScreen("", this.browser);
        if (this.mode != 3) {
            this.bounds = this.host.getScreenBounds();
            this.imageScreen.bounds = new Rect(0, Draw.TOP_BAR, ((Displayable) this.host).getWidth(),
                    ((Displayable) this.host).getHeight() - Draw.TOP_BAR - Draw.barHeight);
            this.pageController = this.imageScreen.contentList = AppManager.createScene(this.imageScreen,
                    ((Displayable) this.browser.midlet).getWidth(),
                    ((Displayable) this.browser.midlet).getHeight() - Draw.TOP_BAR - Draw.barHeight, 0);
        } else {
            int size = this.itemNames.size();
            // Shrinks the popup when the tabs need fewer rows than fit. With 20-pixel rows and
            // 20-pixel bars in a 320-pixel frame, 14 rows fit; 3 tabs give a height of 100 and y
            // of screen height minus 100, so the popup sits at the bottom.
            if (size < (this.bounds.height - Draw.barHeight - Draw.TOP_BAR) / this.rowHeight) {
                this.bounds.height = size * this.rowHeight + Draw.barHeight + Draw.TOP_BAR;
                this.bounds.y = this.host.getScreenBounds().height - this.bounds.height;
            }
            Rect listRect = new Rect(0, this.bounds.y + Draw.TOP_BAR, this.bounds.width,
                    this.bounds.height - Draw.barHeight - Draw.TOP_BAR);
            this.imageScreen.bounds = new Rect(listRect);
            this.pageController = this.imageScreen.contentList = AppManager.createScene(this.imageScreen,
                    listRect.width, listRect.height, 0);
        }
        this.imageScreen.item = this.listScreen;
        // Saved here so closeScreen can restore it; the list's own selectMode is switched off for
        // this page.
        this.savedFlag = this.browser.tabManager.selectMode;
        this.imageScreen.item.selectMode = false;
        // A header is created only when the new scene has none, with no spacing and at scroll 0.
        if (this.pageController.currentState.header == null) {
            FormNavigator state = this.pageController.currentState;
            this.pageController.currentState.scrollY = 0;
            state.spacing = 0;
            this.pageController.currentState.header = new Header();
            this.pageController.currentState.header.width = this.bounds.width;
        }
    }

    /**
     * On the first call builds the browse settings page and finds its choice groups; every call
     * then copies the Config2 values into their selections.
     */
    private void loadSettingsValues() {
        if (this.imageScreen == null) {
            initLayout();
            loadBrowserSetting("/browseSetting");
            this.checkDefaultOpen = (ChoiceGroup2) this.pageController.currentState.header.findById("57");
            this.checkShowMessage = (ChoiceGroup2) this.pageController.currentState.header.findById("58");
            this.checkTlsEnabled = (ChoiceGroup2) this.pageController.currentState.header.findById("59");
            this.checkLoadImages = (ChoiceGroup2) this.pageController.currentState.header.findById("145");
            this.checkAutoSave = (ChoiceGroup2) this.pageController.currentState.header.findById("148");
            this.checkDownloadMode = (ChoiceGroup2) this.pageController.currentState.header.findById("199");
            this.checkSortOrder = (ChoiceGroup2) this.pageController.currentState.header.findById("275");
            this.checkUseHttp = (ChoiceGroup2) this.pageController.currentState.header.findById("208");
            this.checkDeleteConfirm = (ChoiceGroup2) this.pageController.currentState.header.findById("238");
            this.checkEncodingHint = (ChoiceGroup2) this.pageController.currentState.header.findById("243");
            this.checkReturnHomepage = (ChoiceGroup2) this.pageController.currentState.header.findById("271");
            this.checkUseDraft = (ChoiceGroup2) this.pageController.currentState.header.findById("396");
            this.checkReloadNotice = (ChoiceGroup2) this.pageController.currentState.header.findById("426");
        }
        this.checkDefaultOpen.selected = Config2.displayMode;
        this.checkShowMessage.selected = Config2.retryLimit;
        this.checkTlsEnabled.selected = (byte) (Config2.showImages ? 0 : 1);
        this.checkLoadImages.selected = (byte) (Config2.allowJs ? 0 : 1);
        this.checkAutoSave.selected = (byte) (Config2.autoSave ? 0 : 1);
        // Cache limits 10, 20, 50, 100 and 200 select options 0 to 4 and 0 selects option 5; any
        // other value leaves the selection as it is. Action 209 reverses this by parsing the
        // chosen option's value.
        switch (Config2.cacheLimit) {
            case 0:
                this.checkDownloadMode.selected = 5;
                break;
            case 10:
                this.checkDownloadMode.selected = 0;
                break;
            case 20:
                this.checkDownloadMode.selected = 1;
                break;
            case 50:
                this.checkDownloadMode.selected = 2;
                break;
            case 100:
                this.checkDownloadMode.selected = 3;
                break;
            case 200:
                this.checkDownloadMode.selected = 4;
                break;
            default:
                break;
        }
        // Depth -1 selects option 0 and 2, 5 and 10 select options 1 to 3; other values keep the
        // current selection.
        switch (Config2.depth) {
            case -1:
                this.checkSortOrder.selected = 0;
                break;
            case 2:
                this.checkSortOrder.selected = 1;
                break;
            case 5:
                this.checkSortOrder.selected = 2;
                break;
            case 10:
                this.checkSortOrder.selected = 3;
                break;
            default:
                break;
        }
        this.checkUseHttp.selected = (byte) (Config2.allowCookies ? 0 : 1);
        this.checkDeleteConfirm.selected = (byte) (Config2.allowMedia ? 0 : 1);
        this.checkEncodingHint.selected = (byte) (Config2.allowPlugins ? 0 : 1);
        this.checkReturnHomepage.selected = (byte) (Config2.enableHistory ? 0 : 1);
        this.checkUseDraft.selected = (byte) (Config2.autoRefresh ? 0 : 1);
        this.checkReloadNotice.selected = (byte) (Config2.enablePopups ? 0 : 1);
    }

    /**
     * The static TlvNode.lineHeight is set before the page may be built; browse settings use font
     * height + 12, the other two pages + 6.
     */
    public final void showBrowseSettings() {
        TlvNode.lineHeight = Fonts.getFont().getHeight() + 12;
        loadSettingsValues();
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Builds the clear-data page once; its check boxes are read in order by readFlags for action
     * 218.
     */
    public final void showClearPage() {
        TlvNode.lineHeight = Fonts.getFont().getHeight() + 6;
        if (this.imageScreen == null) {
            initLayout();
            loadBrowserSetting("/clearPage");
        }
        this.browser.midlet.showScreen(this, false);
    }

    /**
     * Builds the message settings page once: channel ids 101, 102, 106 and 107 tick switches A to
     * D, and the minutes field shows refreshMinutes, or 5 when that is 0.
     */
    public final void showMessageSettings() {
        TlvNode.lineHeight = Fonts.getFont().getHeight() + 6;
        this.loader = PageLoader2.getInstance();
        if (this.imageScreen == null) {
            initLayout();
            loadBrowserSetting("/msgNotifySetting");
            this.switchA = (TextMessage2) this.pageController.currentState.header.findById("280");
            this.switchB = (TextMessage2) this.pageController.currentState.header.findById("279");
            this.switchC = (TextMessage2) this.pageController.currentState.header.findById("414");
            this.switchD = (TextMessage2) this.pageController.currentState.header.findById("425");
            if (this.loader.channelIds != null) {
                for (int i = 0; i < this.loader.channelIds.size(); i++) {
                    switch (((Integer) this.loader.channelIds.elementAt(i)).intValue()) {
                        case 101:
                            this.switchA.checked = true;
                            break;
                        case 102:
                            this.switchB.checked = true;
                            break;
                        case 106:
                            this.switchC.checked = true;
                            break;
                        case 107:
                            this.switchD.checked = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            this.switchE = (TextMessage2) this.pageController.currentState.header.findById("423");
            // Format "n" is set on the minutes field; the value is later parsed as a short.
            this.switchE.format = "n";
            this.switchE.text = new StringBuffer()
                    .append(this.loader.refreshMinutes != 0 ? this.loader.refreshMinutes : 5).append("").toString();
        }
        this.pageController.close();
        this.browser.midlet.showScreen(this, true);
    }

    /**
     * Opens a system text box for a folder name; a non-empty starting text means a rename
     * (saveCommand), an empty one a new folder (addCommand). The info command is added only when
     * the platform reports it available.
     */
    private void showTextBox(String title, String text, int maxSize, int constraints) {
        Displayable textBox = new TextBox(title, text, maxSize, constraints);
        if (!text.equals("") && text != null) {
            textBox.addCommand(saveCommand);
        } else {
            textBox.addCommand(addCommand);
        }
        textBox.addCommand(backCommand);
        textBox.addCommand(clearCommand);
        if (Platform.getInstance().isAvailable()) {
            textBox.addCommand(infoCommand);
        }
        textBox.setCommandListener(this);
        this.browser.midlet.showScreen(textBox, true);
    }

    /**
     * Handles the folder-name text box: back pops it, clear empties it, info opens the platform
     * input, save renames the focused folder and add creates a root folder and inserts its row.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand)) {
            this.browser.midlet.popScreenIfNeeded();
            return;
        }
        if (command.equals(saveCommand)) {
            TextBox box = (TextBox) displayable;
            String name = box.getString();
            // A blank name leaves the text box open and changes nothing.
            if (name == null || name.trim().length() <= 0) {
                return;
            }
            int index = indexOfBookmark(this.pageController.currentState.focusItem);
            BookMarkMessage folder = (BookMarkMessage) bookMarks.elementAt(index);
            // Another folder in the same parent with this name blocks the rename; finding the
            // folder itself is allowed.
            int existing = findBookmarkIndex(name, folder.retryCount, 2);
            if (existing < 0 || existing == index) {
                folder.title = name;
                if (Config2.loginTime != 0L) {
                    recordPending(folder.resultCode, (byte) 1);
                    // Every third noted change shows the prompt alert with id cameraId on the
                    // current screen and restarts the count; handleConfirm opens the sync index
                    // page when it is confirmed.
                    BrowserController.sessionCount++;
                    Widget currentScreen = this.host.getCurrentScreen();
                    if (BrowserController.sessionCount >= 3 && currentScreen instanceof BaseScreen) {
                        ((BaseScreen) currentScreen).ticker = new Alert2(this.host, Menu.getCaption(434), 3,
                                BrowserController.cameraId, true);
                        BrowserController.sessionCount = 0;
                    }
                }
                persistBookmarks(false);
                this.browser.midlet.popScreenIfNeeded();
                // The renamed folder gets a new row at the old row's y, replacing it in both
                // header and items at the focus index.
                TlvNode row = createItemRow(folder);
                row.y = this.pageController.currentState.focusItem.y;
                this.pageController.currentState.header.items.set(this.pageController.currentState.focusIndex, row);
                this.pageController.currentState.items.setElementAt(row,
                        this.pageController.currentState.focusIndex);
                this.pageController.currentState.focusItem = row;
                this.pageController.refresh();
                return;
            }
            // Duplicate name: a popup combines two captions and the text box is popped.
            this.showPopup(new StringBuffer().append(Menu.getCaption(289)).append(Menu.getCaption(295)).toString(), false);
            this.host.popScreenIfNeeded();
        } else {
            if (command.equals(infoCommand)) {
                Platform.getInstance().openInput(displayable, this.browser);
                return;
            }
            if (command.equals(clearCommand)) {
                ((TextBox) displayable).setString("");
                return;
            }
            if (command.equals(addCommand)) {
                boolean added = addFolder(((TextBox) displayable).getString());
                this.browser.midlet.popScreenIfNeeded();
                if (added) {
                    // The new row goes after the last folder row and that folder's visible
                    // children. Example: folder at row 0 with two children shown at rows 1 and 2;
                    // offset becomes 3, the row is inserted at 3 one row below the second child,
                    // and rows from 4 on move down.
                    int lastFolder = findInsertIndex2();
                    Element row = createItemRow((BookMarkMessage) bookMarks.elementAt(this.insertAfter + 1));
                    int offset = 0;
                    // An empty list shows only its label, which is removed before the first real
                    // row is inserted.
                    if (this.pageController.currentState.items.size() <= 0) {
                        clearItems();
                    }
                    // No folder row shown yet: the new folder becomes the first row.
                    if (lastFolder == -1) {
                        row.y = 0;
                        lastFolder = 0;
                    } else {
                        Element anchor = (Element) this.pageController.currentState.header.items.get(lastFolder);
                        Vector children = layoutChildren2(anchor.getInt((short) 224), true,
                                this.pageController.currentState);
                        if (children.size() > 0) {
                            anchor = (Element) children.elementAt(children.size() - 1);
                            offset = 0 + children.size();
                        }
                        row.y = anchor.y + this.rowHeight;
                        offset++;
                    }
                    this.pageController.currentState.header.items.insert(lastFolder + offset, row);
                    this.pageController.currentState.items.insertElementAt(row, lastFolder + offset);
                    for (int i = lastFolder + offset + 1; i < this.pageController.currentState.header.items.size(); i++) {
                        Element below = (Element) this.pageController.currentState.header.items.get(i);
                        below.y += this.rowHeight;
                    }
                    this.pageController.currentState.totalHeight += this.rowHeight;
                    this.pageController.currentState.header.contentHeight += this.rowHeight;
                    this.pageController.currentState.focusItem = row;
                    this.pageController.currentState.focusIndex = lastFolder + offset;
                    this.pageController.refresh();
                }
            }
        }
    }

    /**
     * Applies the new settings to the browser UI, then stores them.
     */
    public final void applySettings() {
        this.browser.refreshUi();
        BrowserController.saveSettings();
    }

    /**
     * Mode 2 draws the statistics text directly; other modes draw the title bar and then the scene
     * below it.
     */
    protected final void paintBody(Graphics graphics) {
        if (this.mode == 2) {
            try {
                graphics.setColor(Fonts.colors[0]);
                graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                Draw.drawBanner(Menu.getCaption(104), this.bounds.x, this.bounds.y, this.bounds.width, Draw.TOP_BAR,
                        graphics);
                graphics.setFont(Fonts.getFont());
                int y = this.bounds.y + Draw.TOP_BAR;
                int height = Fonts.getFont().getHeight();
                graphics.setColor(Fonts.colors[1]);
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(105)).append(statB).toString(), this.bounds.x + 5,
                        y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(112)).append(statA).toString(), this.bounds.x + 5,
                        y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(111)).append(statC).toString(), this.bounds.x + 5,
                        y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(113)).append(statD).toString(), this.bounds.x + 5,
                        y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                // The collector runs before the memory rows so the free-memory figure reflects it.
                System.gc();
                // one empty row before the memory figures
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(202)).append(Runtime.getRuntime().totalMemory() / 1024L)
                        .append("KB").toString(), this.bounds.x + 5, y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append(Menu.getCaption(203)).append(Runtime.getRuntime().freeMemory() / 1024L)
                        .append("KB").toString(), this.bounds.x + 5, y + (statRowHeight - height) / 2, 20, graphics);
                y += statRowHeight;
                Fonts.drawText(new StringBuffer().append("\u7a0b\u5e8f\u53ef\u7528\u7a7a\u95f4: ")
                        .append(formatSize((long) storage.getSizeAvailable())).toString(), this.bounds.x + 5,
                        y + (statRowHeight - height) / 2, 20, graphics);
                // The footer caption sits on the last row above the soft-key bar.
                int footerY = this.bounds.y + this.bounds.height - Draw.barHeight - statRowHeight;
                Fonts.drawText(Menu.getCaption(109), this.bounds.x + 4, footerY + (statRowHeight - height) / 2, 20, graphics);
            } catch (Throwable ex) {
            }
            return;
        }
        MediaUtil.readClipInto(graphics, this.clipRect);
        AppManager.getProject().setEnabled(true);
        // The first paint with no focus focuses row selectedIndex and scrolls it into view.
        if (this.pageController.currentState.focusItem == null
                && this.pageController.currentState.items.size() > 0) {
            this.pageController.currentState.focusItem = (Element) this.pageController.currentState.items
                    .elementAt(this.selectedIndex);
            this.pageController.currentState.focusIndex = this.selectedIndex;
            ensureVisible(this.pageController.currentState.focusItem);
        }
        // Loading, update and refresh captions replace the page title while their flags are set.
        if (this.clipRect.contains(this.bounds.x, this.bounds.y)) {
            if (BrowserController.loadRequested) {
                Draw.drawBanner(Menu.getCaption(39), 0, 0, this.bounds.width, Draw.TOP_BAR, graphics);
            } else if (BrowserController.updateRequested) {
                Draw.drawBanner(Menu.getCaption(126), 0, 0, this.bounds.width, Draw.TOP_BAR, graphics);
            } else if (BrowserController.refreshNeeded) {
                Draw.drawBanner(Menu.getCaption(282), 0, 0, this.bounds.width, Draw.TOP_BAR, graphics);
            } else {
                Draw.drawBanner(Menu.getCaption(this.titleId), 0, this.imageScreen.bounds.y - Draw.TOP_BAR,
                        this.bounds.width, Draw.TOP_BAR, graphics);
            }
        }
        // In mode 3 the scene is drawn at the popup's list offset; other modes draw it below the
        // title bar.
        if (this.mode == 3) {
            graphics.translate(0, this.imageScreen.bounds.y);
            this.pageController.paint(graphics);
            graphics.translate(0, -this.imageScreen.bounds.y);
            return;
        }
        graphics.translate(0, Draw.TOP_BAR);
        this.pageController.paint(graphics);
        graphics.translate(0, -Draw.TOP_BAR);
    }

    /**
     * Builds the options menu for the page. Key editor, settings-load and home list get fixed
     * menus; the bookmark tree (mode 4) and quick-entry list (mode 11) get open, add, edit, delete
     * and move entries, with state 2 set on entries that have nothing to act on.
     */
    protected final void onBack() {
        if (BrowserController.loadRequested) {
            super.topMenu = new Menu(this.host);
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(5), 209, this, 0));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(6), 210, this, 0));
            super.topMenu.updateSize();
            return;
        }
        if (this.mode == 1) {
            super.topMenu = new Menu(this.host);
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(377), 198, this, 0));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(378), 199, this, defaultOn ? 0 : 2));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(6), 200, this, 0));
            super.topMenu.updateSize();
            return;
        }
        if (this.mode != 4 && this.mode != 11) {
            if (this.mode == 9 && homeEntries.size() > 0) {
                super.topMenu = new Menu(this.host);
                super.topMenu.addItem(new BookMarkItem(Menu.getCaption(35), 43, this, 0));
                super.topMenu.addItem(new BookMarkItem(Menu.getCaption(103), 56, this, 0));
                super.topMenu.addItem(new BookMarkItem(Menu.getCaption(80), 55, this, 0));
                super.topMenu.addItem(new BookMarkItem(Menu.getCaption(87), 44, this, 0));
                super.topMenu.addItem(new BookMarkItem(Menu.getCaption(1), 211, this, 0));
                super.topMenu.updateSize();
            }
            return;
        }
        super.topMenu = new Menu(this.host);
        int openState = 0;
        if (this.mode == 4) {
            // Open is given state 2 when there are no bookmarks or the focused row is a folder.
            if (bookMarks.size() <= 0 || this.pageController.currentState.focusItem.type == 28675) {
                openState = 2;
            }
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(79), 38, this, openState));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(312), 159, this, openState));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(81), 39, this, 1));
        } else if (this.mode == 11) {
            if (quickEntries.size() <= 0) {
                openState = 2;
            }
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(0), 120, this, openState));
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(81), 39, this, 0));
        }
        int editState = 0;
        // Edit and delete get state 2 when the list has nothing in it; move does likewise,
        // starting from state 1.
        if (this.mode == 4 && bookMarks.size() <= 0 || this.mode == 11 && quickEntries.size() <= 0) {
            editState = 2;
        }
        super.topMenu.addItem(new BookMarkItem(Menu.getCaption(82), 41, this, editState));
        super.topMenu.addItem(new BookMarkItem(Menu.getCaption(80), 42, this, editState));
        int moveState = 1;
        if (this.mode == 4 && bookMarks.size() <= 0 || this.mode == 11 && quickEntries.size() <= 0) {
            moveState = 2;
        }
        super.topMenu.addItem(new BookMarkItem(Menu.getCaption(180), 84, this, moveState));
        if (this.mode == 4) {
            super.topMenu.addItem(new BookMarkItem(Menu.getCaption(235), 122, this, 0));
        }
        super.topMenu.updateSize();
    }

    /**
     * Builds the submenu for action 39 (add bookmark 149 or folder 150) or 84 (move up, down, top,
     * bottom and, outside mode 11, move to folder 151 and open 159).
     */
    private Menu buildSubMenu(int actionCode) {
        Menu menu = new Menu(this.host, 1);
        switch (actionCode) {
            case 39:
                menu.addItem(new BookMarkItem(Menu.getCaption(41), 149, this, 0));
                menu.addItem(new BookMarkItem(Menu.getCaption(289), 150, this, 0));
                break;
            case 84:
                // No move entries are added when nothing is focused.
                if (this.pageController.currentState.focusIndex >= 0) {
                    int upState = 0;
                    int downState = 0;
                    if (!canMoveUp()) {
                        upState = 2;
                    }
                    if (!canMoveDown()) {
                        downState = 2;
                    }
                    String upLabel = MediaUtil.getKeyLabel((short) 176, 80);
                    menu.addItem(new BookMarkItem(upLabel, 80, this, upState));
                    String downLabel = MediaUtil.getKeyLabel((short) 177, 81);
                    menu.addItem(new BookMarkItem(downLabel, 81, this, downState));
                    menu.addItem(new BookMarkItem(Menu.getCaption(178), 82, this, upState));
                    menu.addItem(new BookMarkItem(Menu.getCaption(179), 83, this, downState));
                    if (this.mode != 11) {
                        int folderState = 0;
                        if (this.pageController.currentState.focusItem.type == 28675) {
                            folderState = 2;
                        }
                        menu.addItem(new BookMarkItem(Menu.getCaption(294), 151, this, folderState));
                        int openState = 0;
                        if (this.pageController.currentState.focusItem.type == 28675) {
                            openState = 2;
                        }
                        menu.addItem(new BookMarkItem(Menu.getCaption(312), 159, this, openState));
                    }
                }
                break;
            default:
                break;
        }
        return menu;
    }

    /**
     * Sets the two soft keys. An open alert decides first, then an open top menu or submenu, then
     * the update and refresh flags, and finally the mode; later checks are skipped once one
     * applies.
     */
    protected final void updateSoftKeys() {
        if (super.leftSoftKey == null) {
            super.leftSoftKey = new BookMarkItem(Menu.getCaption(21), 87, this, 0);
        } else {
            super.leftSoftKey.set(Menu.getCaption(21), 87, this, 0);
        }
        if (super.rightSoftKey != null) {
            super.rightSoftKey.visible = false;
        } else {
            super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 211, this, 0);
        }
        if (super.ticker != null) {
            int style = super.ticker.getType();
            // The prompt alert with id cameraId gets its own confirm and cancel actions; other
            // alerts hide the right key for styles 1 and 3.
            if (super.ticker.getId() == BrowserController.cameraId) {
                super.leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                super.rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
            } else if (style == 1 || style == 3) {
                super.rightSoftKey.visible = false;
            } else {
                super.rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
            }
            // The left key of an alert confirms through 200 for KIND_ONE, 218 for KIND_TWO and 98
            // for any other id.
            if (super.ticker.getId() == KIND_ONE) {
                super.leftSoftKey.set(Menu.getCaption(0), 200, this, 0);
            } else {
                if (super.ticker.getId() != KIND_TWO) {
                    super.leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                    return;
                }
                super.leftSoftKey.set(Menu.getCaption(0), 218, this, 0);
            }
        } else {
            if (super.topMenu != null) {
                super.leftSoftKey.set(Menu.getCaption(4), 89, this, 0);
                super.rightSoftKey.set(Menu.getCaption(2), 88, this, 0);
                return;
            }
            if (super.subMenu != null) {
                super.leftSoftKey.set(Menu.getCaption(4), 90, this, 0);
                super.rightSoftKey.set(Menu.getCaption(2), 91, this, 0);
                return;
            }
            if (BrowserController.updateRequested) {
                super.leftSoftKey.set(Menu.getCaption(24), 217, this, 0);
                super.rightSoftKey.set(Menu.getCaption(1), 211, this, 0);
                return;
            }
            if (BrowserController.refreshNeeded) {
                if (this.pageController.mode == 103) {
                    super.leftSoftKey.set(Menu.getCaption(0), 92, this, 0);
                    super.rightSoftKey.set(Menu.getCaption(24), 93, this, 0);
                    return;
                }
                super.leftSoftKey.set(Menu.getCaption(86), 219, this, 0);
                super.rightSoftKey.set(Menu.getCaption(1), 211, this, 0);
                return;
            }
            if (this.mode == 3) {
                super.leftSoftKey.set(Menu.getCaption(4), 114, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 211, this, 0);
                return;
            }
            if (this.mode == 2) {
                super.leftSoftKey = new BookMarkItem(Menu.getCaption(110), 100, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 0, this, 0);
                return;
            }
            if (this.mode == 7 || this.mode == 12) {
                super.leftSoftKey = new BookMarkItem(Menu.getCaption(86), 85, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 211, this, 0);
                return;
            }
            if (this.mode == 6) {
                loadHomeEntries();
                if (homeEntries.size() > 0
                        && ((TextMessage2) this.pageController.currentState.items.elementAt(0)).text.equals("")
                        && ((TextMessage2) this.pageController.currentState.items.elementAt(1)).text
                                .equals("http://")) {
                    super.leftSoftKey = new BookMarkItem(Menu.getCaption(266), 142, this, 0);
                } else {
                    super.leftSoftKey = new BookMarkItem(Menu.getCaption(86), 85, this, 0);
                }
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 53, this, 0);
                return;
            }
            if (this.mode == 8) {
                super.leftSoftKey = new BookMarkItem(Menu.getCaption(0), 158, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 53, this, 0);
                return;
            }
            if (this.mode == 5 || this.mode == 13 || this.mode == 14) {
                super.leftSoftKey = new BookMarkItem(Menu.getCaption(86), 85, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 53, this, 0);
                return;
            }
            if (this.mode == 9) {
                // The home list drops the left key when it is empty.
                if (homeEntries == null || homeEntries.size() <= 0) {
                    super.leftSoftKey = null;
                }
                super.rightSoftKey.set(Menu.getCaption(1), 211, this, 0);
                return;
            }
            if (this.mode == 10) {
                super.leftSoftKey.set(Menu.getCaption(0), 43, this, 0);
                super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 53, this, 0);
                return;
            }
            if (this.pageController.mode == 102) {
                super.leftSoftKey.set(Menu.getCaption(4), 94, this, 0);
                super.rightSoftKey.set(Menu.getCaption(2), 95, this, 0);
                return;
            }
            super.leftSoftKey.set(Menu.getCaption(21), 87, this, 0);
            super.rightSoftKey.set(Menu.getCaption(1), 211, this, 0);
        }
    }

    /**
     * Handles key events of type 257: fixes an empty minutes field, edits key bindings in mode 1,
     * closes tabs in mode 3, moves entries with '2' and '8' in lists, turns the menu key into
     * delete, and passes the rest to the browser screen and then the key mapping.
     */
    protected final void onKeyAction(InputEvent event) {
        if (this.mode == 2) {
            return;
        }
        if (257 == event.getEventType()) {
            // Leaving the minutes field with an empty or zero value sets it to "5" before the key
            // is handled.
            if (event.lParam == 8 && BrowserController.refreshNeeded
                    && this.pageController.currentState.focusItem.type == 30
                    && (this.switchE.text.equals("") || Short.parseShort(this.switchE.text) == 0)) {
                this.switchE.text = "5";
            }
            if ((event.lParam == 6 || event.lParam == 1) && BrowserController.refreshNeeded
                    && this.pageController.currentState.focusItem.type == 30) {
                if (this.switchE.text.equals("") || Short.parseShort(this.switchE.text) == 0) {
                    this.switchE.text = "5";
                }
                this.pageController.refresh();
            }
            if (this.mode == 1) {
                // In the key editor a digit, '*' or '#' becomes the focused action's key, and the
                // menu key clears it to a space.
                if (GameCanvas.isDigitOrSpecialKey(event.wParam)) {
                    setKey(event.wParam, this.pageController.currentState.focusIndex);
                    this.pageController.refresh();
                } else if (this.host.isMenuKey(event.wParam)) {
                    setKey(32, this.pageController.currentState.focusIndex);
                    this.pageController.refresh();
                }
                // The menu key and '1', '4', '3' and '6' are consumed here; other keys, such as
                // navigation, carry on below.
                if (this.host.isMenuKey(event.wParam) || event.wParam == 49 || event.wParam == 52 || event.wParam == 51
                        || event.wParam == 54) {
                    return;
                }
            }
            // '1' closes the focused tab unless it is the first. Example: four tabs with tab 2
            // selected; closing tab 1 makes the selection 1. Closing tab 3 while it is selected
            // leaves three tabs, so the selection drops to 2.
            if (this.mode == 3 && event.wParam == 49) {
                int focusIndex = this.pageController.currentState.focusIndex;
                if (focusIndex == 0) {
                    return;
                }
                this.sourceList.removeItem(focusIndex);
                this.itemNames.removeElementAt(focusIndex);
                if (focusIndex != this.selectedIndex && focusIndex != 0) {
                    this.pageController.currentState.focusIndex = this.selectedIndex;
                }
                if (focusIndex < this.selectedIndex || this.selectedIndex >= this.itemNames.size()) {
                    this.selectedIndex--;
                }
                closeScreen();
                this.browser.tabManager.onCommand(68, -1);
                return;
            }
            if (this.mode == 4 || this.mode == 11) {
                // With Config2.allowJs, '2' moves the focused entry up and '8' down; when the move
                // is not possible the key is handled as usual.
                if (Config2.allowJs && event.wParam == 50) {
                    if (canMoveUp()) {
                        moveUp(false);
                        return;
                    }
                } else if (Config2.allowJs && event.wParam == 56 && canMoveDown()) {
                    moveDown(false);
                    return;
                }
            }
            // The menu key deletes: directly in the home list (55), through a confirmation (42) in
            // the bookmark and quick-entry lists.
            if (this.host.isMenuKey(event.wParam)) {
                if (this.mode != 4 && this.mode != 11) {
                    if (this.mode == 9) {
                        onCommand(55, -1);
                        return;
                    }
                    if (BrowserController.refreshNeeded && this.pageController.currentState.focusItem.type == 30) {
                        this.imageScreen.onEvent(event);
                    }
                    return;
                }
                onCommand(42, -1);
                return;
            }
            // Keys the browser screen does not take are mapped from wParam, or from lParam when
            // that gives -1; actions 2, 97 and 10 go only to onStateChanged.
            boolean handled = this.imageScreen.onEvent(event);
            this.flushCache();
            if (!handled) {
                int keyAction = Fonts.mapKey(event.wParam);
                if (keyAction == -1) {
                    keyAction = Fonts.mapKey(event.lParam);
                }
                if (keyAction != -1) {
                    onStateChanged(keyAction);
                    if (keyAction != 2 && keyAction != 97 && keyAction != 10) {
                        this.imageScreen.handleKey(keyAction);
                    }
                }
            }
        }
    }

    /**
     * Pointer events on the title bar are ignored; others go to the browser screen, and an empty
     * or zero minutes field is set to "5" before editing is cancelled.
     */
    protected void onPointerAction(InputEvent event) {
        if (this.mode == 2) {
            return;
        }
        if (event.lParam <= Draw.TOP_BAR) {
            return;
        }
        this.imageScreen.onEvent(event);
        this.flushCache();
        if (BrowserController.refreshNeeded) {
            if (this.switchE.text.equals("") || Short.parseShort(this.switchE.text) == 0) {
                this.switchE.text = "5";
            }
            this.pageController.cancelEdit();
        }
    }

    /**
     * Action 144 opens a context menu with the move entries for a focused bookmark, folder or
     * quick-entry row, if the list has entries and no submenu is open.
     */
    protected final void onStateChanged(int action) {
        if (action == 144 && super.subMenu == null
                && (bookMarks != null && bookMarks.size() > 0 && this.mode == 4
                        || this.mode == 11 && quickEntries != null && quickEntries.size() > 0)) {
            super.subMenu = new Menu(this.host, 2);
            Element focusItem = this.pageController.currentState.focusItem;
            if ((this.mode == 4 || this.mode == 11)
                    && (focusItem.type == 28676 || focusItem.type == 28675 || focusItem.type == 28680)) {
                int upState = 0;
                int downState = 0;
                if (!canMoveUp()) {
                    upState = 2;
                }
                if (!canMoveDown()) {
                    downState = 2;
                }
                String upLabel = MediaUtil.getKeyLabel((short) 176, 80);
                super.subMenu.addItem(new BookMarkItem(upLabel, 80, this, upState));
                String downLabel = MediaUtil.getKeyLabel((short) 177, 81);
                super.subMenu.addItem(new BookMarkItem(downLabel, 81, this, downState));
                super.subMenu.addItem(new BookMarkItem(Menu.getCaption(178), 82, this, upState));
                super.subMenu.addItem(new BookMarkItem(Menu.getCaption(179), 83, this, downState));
                // Quick-entry rows (type 28680) get no move-to-folder or open entries.
                if (focusItem.type != 28680) {
                    int folderState = 0;
                    if (this.pageController.currentState.focusItem.type == 28675) {
                        folderState = 2;
                    }
                    super.subMenu.addItem(new BookMarkItem(Menu.getCaption(294), 151, this, folderState));
                    int openState = 0;
                    if (this.pageController.currentState.focusItem.type == 28675) {
                        openState = 2;
                    }
                    super.subMenu.addItem(new BookMarkItem(Menu.getCaption(312), 159, this, openState));
                }
            }
            if (super.subMenu.getItemCount() > 0) {
                super.subMenu.updateSize();
                // The menu starts at half the screen width, one row below the focused row on
                // screen, then is pulled left to fit the content width and up to stay above the
                // soft-key bar.
                int x = 0 + (this.listScreen.contentRect.x + ((Displayable) this.host).getWidth() / 2);
                int y = 0 + (this.listScreen.contentRect.y + focusItem.y + this.pageController.currentState.scrollY
                        + this.rowHeight);
                if (x + super.subMenu.getWidth() > this.listScreen.contentRect.width) {
                    x = this.listScreen.contentRect.width - super.subMenu.getWidth() - 5;
                }
                if (y + super.subMenu.getHeight2() > this.host.getScreenBounds().height - Draw.barHeight) {
                    y = this.host.getScreenBounds().height - Draw.barHeight - super.subMenu.getHeight2();
                }
                super.subMenu.setPosition(x, y);
                this.host.redrawAll();
                this.browser.touchMode = 3;
                return;
            }
            // A menu that got no items is dropped.
            super.subMenu = null;
        }
    }

    /**
     * Runs a menu, soft-key or key action after the base class has handled it; each case returns,
     * and those that break fall out without effect.
     */
    public final void onCommand(int action, int arg) {
        super.onCommand(action, arg);
        switch (action) {
            case 0:
                this.host.popScreenIfNeeded();
                return;
            // Opens the focused bookmark and closes the page; a successful open is counted and
            // cached.
            case 38:
                if (bookMarks.size() > 0) {
                    closeScreen();
                    String url = this.pageController.currentState.focusItem.getString((short) 110);
                    boolean opened = this.browser.openLink(url, false);
                    if (opened) {
                        this.browser.incrementVisit("bm_use");
                        MediaUtil.cacheCode(MediaUtil.mediaFlags, (byte) 2, url);
                    }
                    return;
                }
                break;
            case 39:
                if (this.mode == 4) {
                    super.topMenu.openChild(buildSubMenu(action), action);
                    return;
                }
                // Quick-entry list: saves its state and shows an empty quick-entry form as mode
                // 13.
                if (this.mode == 11) {
                    pushNavEntry("11");
                    this.mode = 13;
                    this.titleId = 220;
                    initLayout();
                    fillUrlFields("", "", "");
                    this.pageController.currentState.pageKey = "13";
                    this.pageController.close();
                    this.browser.midlet.showScreen(this, false);
                    return;
                }
                break;
            case 41: {
                Element focusItem = this.pageController.currentState.focusItem;
                // Folders are renamed in a text box, bookmarks edited in the mode 5 form and quick
                // entries in the mode 14 form; each nested page saves the list state first.
                if (focusItem.type == 28675) {
                    showTextBox(Menu.getCaption(291), focusItem.getString((short) 155), 256, 0);
                    return;
                }
                if (focusItem.type == 28676) {
                    pushNavEntry("4");
                    this.mode = 5;
                    this.titleId = 85;
                    fillEntryFields(this.pageController.currentState, focusItem.getString((short) 155),
                            focusItem.getString((short) 110));
                    this.pageController.close();
                    this.browser.midlet.showScreen(this, false);
                    return;
                }
                if (focusItem.type == 28680) {
                    pushNavEntry("11");
                    this.mode = 14;
                    this.titleId = 221;
                    showQuickEntryForm(focusItem.getString((short) 155), focusItem.getString((short) 110),
                            focusItem.getString((short) 160));
                    // showQuickEntryForm pushes this screen again, so the extra copy is popped.
                    this.browser.midlet.popScreenIfNeeded();
                    return;
                }
                break;
            }
            case 42: {
                // Caption of the delete question follows the focused row type; the delete runs in
                // handleConfirm when ALERT_TYPE_A is confirmed.
                int textId = 74;
                if (Config2.loginTime > 0L && this.pageController.currentState.focusItem.type == 28676) {
                    textId = 435;
                } else if (this.pageController.currentState.focusItem.type == 28675) {
                    textId = 298;
                } else if (this.pageController.currentState.focusItem.type == 28680) {
                    textId = 231;
                }
                super.ticker = new Alert2(this.browser.midlet, Menu.getCaption(textId), 2, ALERT_TYPE_A, true);
                return;
            }
            case 43:
                // In mode 9 a home entry with a url is opened; in mode 10 its title and url fill
                // the form the picker was opened from.
                if (this.mode == 9) {
                    String url = this.pageController.currentState.focusItem.getString((short) 110);
                    if (url != null && url.length() > 0) {
                        closeScreen();
                        boolean opened = this.browser.openLink(url, false);
                        if (opened) {
                            MediaUtil.cacheCode((byte) this.sourceKind, (byte) 3, url);
                        }
                    }
                    return;
                }
                if (this.mode == 10) {
                    String title = this.pageController.currentState.focusItem.getString((short) 155);
                    String url = this.pageController.currentState.focusItem.getString((short) 110);
                    FormNavigator previous = popNavEntry();
                    ((TextMessage2) previous.items.elementAt(0)).text = title;
                    ((TextMessage2) previous.items.elementAt(1)).text = url;
                    this.pageController.close();
                    this.browser.midlet.showScreen(this, false);
                    return;
                }
                break;
            case 44:
                super.ticker = new Alert2(this.host, Menu.getCaption(88), 2, ALERT_TYPE_A, true);
                return;
            case 53:
                // Returns to the saved enclosing page without saving.
                popNavEntry();
                this.pageController.close();
                this.browser.midlet.showScreen(this, false);
                return;
            // Deletes the focused home entry at once. A removed middle row moves the rows below it
            // up one; a removed last row moves focus to the new last row; an emptied list is
            // rebuilt with its empty label.
            case 55:
                if (homeEntries.size() > 0) {
                    int index = this.pageController.currentState.focusIndex;
                    homeEntries.removeElementAt(index);
                    this.pageController.currentState.header.items.remove(index);
                    if (homeEntries.size() <= 0) {
                        clearItems();
                        buildHomeRows();
                        this.pageController.refresh();
                        return;
                    }
                    if (index >= homeEntries.size()) {
                        index = homeEntries.size() - 1;
                    } else {
                        for (int i = index; i < this.pageController.currentState.header.items.size(); i++) {
                            Element below = (Element) this.pageController.currentState.header.items.get(i);
                            below.y -= this.rowHeight;
                        }
                    }
                    this.pageController.currentState.focusItem = (Element) this.pageController.currentState.header.items
                            .get(index);
                    this.pageController.currentState.focusIndex = index;
                    this.pageController.currentState.totalHeight -= this.rowHeight;
                    this.pageController.currentState.header.contentHeight -= this.rowHeight;
                    this.pageController.currentState.refresh();
                    this.pageController.currentState.clampScroll();
                    this.pageController.refresh();
                    return;
                }
                break;
            case 56:
                // Opens the new bookmark form (mode 6) filled with the focused home entry; saving
                // returns to the home list.
                if (homeEntries.size() > 0) {
                    Element focusItem = this.pageController.currentState.focusItem;
                    if (focusItem != null) {
                        pushNavEntry("9");
                        this.mode = 6;
                        this.titleId = 36;
                        fillEntryFields(this.pageController.currentState, focusItem.getString((short) 155),
                                focusItem.getString((short) 110));
                        this.pageController.close();
                        this.browser.midlet.showScreen(this, false);
                    }
                    return;
                }
                break;
            case 80:
                moveUp(false);
                return;
            case 81:
                moveDown(false);
                return;
            case 82:
                moveTop();
                return;
            case 83:
                moveBottom();
                return;
            case 84:
                super.topMenu.openChild(buildSubMenu(action), action);
                return;
            case 85: {
                // Saves the open form: modes 5, 6 and 7 save a bookmark, modes 12, 13 and 14 a
                // quick entry; other modes do nothing.
                if (this.mode != 12 && this.mode != 13 && this.mode != 14) {
                    if (this.mode != 7 && this.mode != 6 && this.mode != 5) {
                        break;
                    }
                    // Read before saveBookmark, which sets targetFolderId back to the root id, so
                    // rebuildAt still knows the chosen folder.
                    int folderId = targetFolderId;
                    String title = ((TextMessage2) this.pageController.currentState.items.elementAt(0)).text;
                    String url = ((TextMessage2) this.pageController.currentState.items.elementAt(1)).text;
                    int index = -1;
                    // In edit mode the saved list state's focused row identifies the bookmark
                    // being edited.
                    if (this.mode == 5) {
                        FormNavigator previous = (FormNavigator) this.navStack.elementAt(this.navStack.size() - 1);
                        index = indexOfBookmark(previous.focusItem);
                    }
                    boolean saved = saveBookmark(index, title, url);
                    if (saved) {
                        if (this.mode != 7 && this.mode != 6) {
                            if (this.mode == 5) {
                                this.browser.incrementVisit("bm_edit");
                            }
                        } else {
                            this.browser.incrementVisit("bm_new");
                        }
                        // After an edit the list row is rebuilt from the saved entry at the old
                        // row's place.
                        if (this.mode == 5) {
                            FormNavigator previous = popNavEntry();
                            Element row = createItemRow((BookMarkMessage) bookMarks.elementAt(index));
                            row.y = previous.focusItem.y;
                            row.x = previous.focusItem.x;
                            previous.header.items.set(previous.focusIndex, row);
                            previous.items.setElementAt(row, previous.focusIndex);
                            this.pageController.currentState.focusItem = row;
                        } else {
                            // Mode 7 stops here because persistBookmarks has already closed the
                            // page.
                            if (this.mode != 6) {
                                return;
                            }
                            popNavEntry();
                            // A mode 6 form opened from the bookmark tree rebuilds the target
                            // folder's rows; one opened from the home list does not.
                            if (this.mode != 9) {
                                rebuildAt(folderId, this.pageController.currentState);
                            }
                        }
                        this.pageController.close();
                        this.browser.midlet.showScreen(this, false);
                    }
                    return;
                }
                String title = ((TextMessage2) this.pageController.currentState.items.elementAt(0)).text;
                String url = ((TextMessage2) this.pageController.currentState.items.elementAt(1)).text;
                String extra = ((TextMessage2) this.pageController.currentState.items.elementAt(2)).text;
                int index = -1;
                if (this.mode == 14) {
                    FormNavigator previous = (FormNavigator) this.navStack.elementAt(this.navStack.size() - 1);
                    index = previous.focusIndex;
                }
                boolean saved = saveQuickEntry(index, title, url, extra);
                if (saved) {
                    if (this.mode == 12) {
                        closeScreen();
                        return;
                    }
                    if (this.mode == 14) {
                        FormNavigator previous = popNavEntry();
                        Element row = createQuickRow(title, url, extra);
                        row.y = previous.focusItem.y;
                        row.x = previous.focusItem.x;
                        this.pageController.currentState.focusItem = row;
                        this.pageController.currentState.header.items.set(this.pageController.currentState.focusIndex,
                                row);
                        this.pageController.currentState.items.setElementAt(row,
                                this.pageController.currentState.focusIndex);
                        this.pageController.close();
                        this.browser.midlet.showScreen(this, false);
                        return;
                    }
                    FormNavigator previous = popNavEntry();
                    String[] entry = new String[3];
                    entry[0] = title;
                    entry[1] = url;
                    entry[2] = extra;
                    ByteArrayBuilder items = previous.header.items;
                    Element row = createQuickRow(title, url, extra);
                    // A first entry replaces the empty label and is placed at y 2; later entries
                    // go one row below the last.
                    if (quickEntries.size() > 1) {
                        row.y = ((Element) items.get(items.size() - 1)).y + this.rowHeight;
                    } else {
                        clearItems();
                        row.y = 2;
                    }
                    items.add(row);
                    previous.items.addElement(row);
                    previous.focusItem = row;
                    previous.focusIndex = items.size() - 1;
                    previous.totalHeight += this.rowHeight;
                    previous.header.contentHeight += this.rowHeight;
                    ensureVisible(row);
                    this.pageController.close();
                    this.browser.midlet.showScreen(this, false);
                }
                return;
            }
            case 92:
                // Leaving the minutes field: an empty or zero value becomes "5" before editing is
                // cancelled.
                if (this.switchE.text.equals("") || Short.parseShort(this.switchE.text) == 0) {
                    this.switchE.text = "5";
                }
                this.pageController.cancelEdit();
                return;
            case 93:
                this.pageController.deleteChar();
                return;
            case 94:
                this.pageController.selectPrevOption();
                return;
            case 95:
                this.pageController.selectNextOption();
                return;
            case 98:
                handleConfirm();
                return;
            case 99:
                super.ticker = null;
                this.flushCache();
                return;
            case 100:
                super.ticker = new Alert2(this.host, Menu.getCaption(108), 2, ALERT_TYPE_C, true);
                return;
            case 114:
                this.selectedIndex = this.pageController.currentState.focusIndex;
                closeScreen();
                return;
            case 120:
                // Runs the focused quick entry; the page closes when the browser accepts it,
                // otherwise an alert shows.
                if (quickEntries.size() > 0) {
                    String[] entry = (String[]) quickEntries.elementAt(this.pageController.currentState.focusIndex);
                    if (this.browser.checkPermission(entry[1], entry[2])) {
                        closeScreen();
                        return;
                    }
                    super.ticker = new Alert2(this.host, Menu.getCaption(234), 1, BrowserController.bookmarkId, true);
                }
                break;
            case 122:
                closeScreen();
                this.browser.showStatusPage(1);
                this.browser.incrementVisit("bm_en2");
                return;
            case 142:
                // Opens the home picker (mode 10) over the new bookmark form; choosing an entry
                // fills the form (action 43).
                pushNavEntry("6");
                buildHomeRows();
                this.mode = 10;
                this.titleId = 89;
                this.pageController.currentState.refresh();
                this.pageController.currentState.totalHeight = homeEntries.size() * this.rowHeight;
                this.pageController.currentState.header.contentHeight = homeEntries.size() * this.rowHeight;
                this.pageController.close();
                this.browser.midlet.showScreen(this, false);
                return;
            case 149: {
                // countFolders counts priority 1 entries; at 50 no new bookmark form is opened.
                if (countFolders() >= 50) {
                    super.ticker = new Alert2(this.host, Menu.getCaption(77), 1, BrowserController.bookmarkId, true);
                    return;
                }
                if (this.navStack == null) {
                    this.navStack = new Vector();
                }
                // Saves the tree state like pushNavEntry, then opens an empty new bookmark form as
                // mode 6.
                this.pageController.currentState.pageKey = "4";
                this.pageController.currentState.title = new StringBuffer().append(this.titleId).append("")
                        .toString();
                this.navStack.addElement(this.pageController.currentState);
                initLayout();
                this.rowY = 0;
                fillEntryFields(this.pageController.currentState, "", "http://");
                this.mode = 6;
                this.titleId = 81;
                this.pageController.close();
                this.browser.midlet.showScreen(this, false);
                return;
            }
            case 150:
                showTextBox(Menu.getCaption(291), "", 256, 0);
                return;
            case 151: {
                // Opens the folder picker with the focused entry's current folder pre-focused.
                int parentId = this.pageController.currentState.focusItem.getInt((short) 225);
                pushNavEntry(new StringBuffer().append(this.mode).append("").toString());
                fillFolders(this.pageController.currentState, parentId);
                this.mode = 8;
                this.titleId = 293;
                this.pageController.close();
                this.browser.midlet.showScreen(this, false);
                return;
            }
            case 158:
                moveToSelectedFolder();
                return;
            case 159:
                if (bookMarks.size() > 0) {
                    String url = this.pageController.currentState.focusItem.getString((short) 110);
                    if (!"".equals(url)) {
                        boolean opened = this.browser.openLink(url, true);
                        if (opened) {
                            this.browser.incrementVisit("bm_use");
                            MediaUtil.cacheCode(MediaUtil.mediaFlags, (byte) 2, url);
                            break;
                        }
                        closeScreen();
                    }
                    return;
                }
                break;
            case 198:
                // Both choices copy the edited keys into the map and store them with the chosen
                // defaultOn.
                defaultOn = true;
                applyKeyRows();
                saveKeyMap(this.keyMap);
                closeScreen();
                return;
            case 199:
                defaultOn = false;
                applyKeyRows();
                saveKeyMap(this.keyMap);
                closeScreen();
                return;
            case 200:
                // Outside the key editor, action 200 resets the browser settings and reloads the
                // page's selections; in it, the key bindings return to their defaults and are
                // stored.
                if (this.mode != 1) {
                    super.ticker = null;
                    this.pageController.setViewSize(this.bounds.width, this.bounds.height, 2 * Draw.TOP_BAR);
                    this.flushCache();
                    this.browser.resetSettings();
                    this.browser.refreshUi();
                    loadSettingsValues();
                    return;
                }
                resetKeys();
                saveKeyMap(this.keyMap);
                return;
            case 209:
                // Copies every selection back into Config2; option values of the cache and depth
                // groups are parsed as numbers, so option 2 of the cache group gives 50.
                Config2.displayMode = this.checkDefaultOpen.selected;
                // A change of this setting to option 0 is counted.
                if (Config2.retryLimit != this.checkShowMessage.selected && this.checkShowMessage.selected == 0) {
                    this.browser.incrementVisit("othcp");
                }
                Config2.retryLimit = this.checkShowMessage.selected;
                Config2.showImages = this.checkTlsEnabled.selected == 0;
                Config2.allowJs = this.checkLoadImages.selected == 0;
                Config2.autoSave = this.checkAutoSave.selected == 0;
                Config2.cacheLimit = Short.parseShort(
                        ((ChoiceOption) this.checkDownloadMode.options.elementAt(this.checkDownloadMode.selected)).value);
                Config2.depth = Short.parseShort(
                        ((ChoiceOption) this.checkSortOrder.options.elementAt(this.checkSortOrder.selected)).value);
                if (this.checkUseHttp.selected == 0) {
                    Config2.allowCookies = true;
                } else {
                    Config2.allowCookies = false;
                }
                Config2.allowMedia = this.checkDeleteConfirm.selected == 0;
                Config2.allowPlugins = this.checkEncodingHint.selected == 0;
                Config2.enableHistory = this.checkReturnHomepage.selected == 0;
                Config2.autoRefresh = this.checkUseDraft.selected == 0;
                Config2.enablePopups = this.checkReloadNotice.selected == 0;
                applySettings();
                closeScreen();
                this.browser.tabManager.showPopup(Menu.getCaption(269), false);
                return;
            case 210:
                super.ticker = new Alert2(this.host, Menu.getCaption(171), 2, KIND_ONE, true);
                return;
            case 211:
                closeScreen();
                return;
            case 217:
                super.ticker = new Alert2(this.host, Menu.getCaption(207), 2, KIND_TWO, true);
                return;
            case 218: {
                super.ticker = null;
                // Flags follow the order of the clear page's check boxes; each ticked box clears
                // one kind of data.
                boolean[] flags = readFlags();
                if (flags[0]) {
                    clearHomeEntries();
                }
                if (flags[1]) {
                    AppManager.exitMode(1);
                }
                if (flags[2]) {
                    Platform.getInstance().refreshState();
                }
                if (flags[3]) {
                    resetSearchHistory();
                }
                if (flags[6]) {
                    clearBookMarks();
                }
                if (flags[4]) {
                    AppManager.saveScene();
                }
                if (flags[5]) {
                    BrowserController.clearTaskData();
                }
                if (flags[7]) {
                    clearQuickEntries();
                }
                if (flags[8]) {
                    this.browser.resetSettings();
                }
                closeScreen();
                this.browser.tabManager.showPopup(Menu.getCaption(132), false);
                return;
            }
            case 219:
                // The minutes text becomes "5" when empty or zero before being handed over with
                // the switch states.
                if (this.switchE.text.equals("")) {
                    this.switchE.text = "5";
                }
                this.switchE.text = Short.parseShort(this.switchE.text) == 0 ? "5" : this.switchE.text;
                BrowserController.setBlockedTypes(this.switchE.text, readFlags());
                closeScreen();
                return;
            default:
                break;
        }
    }

    /** Handles the folder chosen in the folder list (mode 8). */
    private void moveToSelectedFolder() {
        // From a bookmark form (mode other than 4) the choice only updates the folder row and
        // targetFolderId. From the tree it moves the focused entry, with its descendants, into the
        // chosen folder and rebuilds the affected rows.
        String title = this.pageController.currentState.focusItem.getString((short) 155);
        targetFolderId = this.pageController.currentState.focusItem.getInt((short) 224);
        FormNavigator previous = popNavEntry();
        if (this.mode != 4) {
            if (!title.equals(previous.focusItem.getString((short) 155))) {
                TlvNode row = createHeaderLabel(title, this.pageController.currentState);
                row.y = previous.focusItem.y;
                // Header index 5 and items index 2 are the folder row of fillEntryFields.
                this.pageController.currentState.header.items.set(5, row);
                this.pageController.currentState.items.setElementAt(row, 2);
                this.pageController.currentState.focusItem = row;
            }
        } else {
            Element moved = previous.focusItem;
            // Choosing the folder the entry is already in only clears the choice.
            if (targetFolderId == moved.getInt((short) 225)) {
                targetFolderId = NONE_ID;
                this.pageController.refresh();
                return;
            }
            // Set so moveRangeTo's removeRange step acts and the entry's descendants move with it.
            this.dirtyFlag = true;
            BookMarkMessage bookmark = (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(moved));
            if (bookmark.retryCount != targetFolderId) {
                // A bookmark with the same title already in the target folder blocks the move with
                // a popup.
                int duplicate = findBookmarkIndex(bookmark.title, targetFolderId, 1);
                if (duplicate >= 0) {
                    this.showPopup(new StringBuffer().append(Menu.getCaption(41)).append(Menu.getCaption(295)).toString(), false);
                    targetFolderId = NONE_ID;
                    this.pageController.close();
                    this.browser.midlet.popScreenIfNeeded();
                    this.browser.midlet.showScreen(this, true);
                    return;
                }
                // The entry and its subtree go after the target folder's last entry, then it gets
                // a new id from its url (bookmark) or title (folder) under the target folder.
                int insertAt = findInsertIndex(targetFolderId, bookmark.priority == 2);
                moveRangeTo(indexOfBookmark(moved), insertAt + 1);
                int oldId = bookmark.resultCode;
                bookmark.resultCode = findOrCreateId(bookmark.priority == 1 ? bookmark.url : bookmark.title,
                        targetFolderId, null);
                if (Config2.loginTime != 0L) {
                    recordPending(oldId, (byte) 2);
                    recordPending(bookmark.resultCode, (byte) 0);
                }
            }
            int focusIndex = previous.focusIndex;
            // The first row that is an ancestor of the entry, that is its old folder's row, found
            // before retryCount changes; a root-level entry has none and its own focused row is
            // used.
            int movedRow = findBookmarkRowIndex(bookmark);
            if (movedRow == -1) {
                movedRow = focusIndex;
            }
            bookmark.retryCount = targetFolderId;
            persistBookmarks(false);
            ByteArrayBuilder rebuilt = new ByteArrayBuilder();
            ByteArrayBuilder items = previous.header.items;
            int newFocus = 0;
            int targetRow = indexOfItemAt(targetFolderId);
            Element movedItem = (Element) items.get(movedRow);
            int y = 2;
            int tailCount = 0;
            // Target is the root: rows before the old folder are kept, the old folder is rebuilt
            // with its remaining children, the rows after its old children follow, and the moved
            // entry is appended as the last row and focused.
            if (targetRow == -1) {
                for (int i = 0; i < movedRow; i++) {
                    rebuilt.add((Element) items.get(i));
                    y += this.rowHeight;
                }
                TlvNode movedNode = createItemRow((BookMarkMessage) bookMarks.elementAt(indexOfBookmark(movedItem)));
                movedNode.y = y;
                rebuilt.add(movedNode);
                int nextY = y + this.rowHeight
                        + layoutChildren(movedNode.getInt((short) 224), movedNode.x, movedNode.y, rebuilt, previous)
                                * this.rowHeight;
                for (int i = movedRow + layoutChildren2(movedItem.getInt((short) 224), true, previous).size()
                        + 1; i < items.size(); i++) {
                    Element tail = (Element) items.get(i);
                    tail.y = nextY + tailCount * this.rowHeight;
                    rebuilt.add(tail);
                    tailCount++;
                }
                int lastY = nextY + (tailCount - 1) * this.rowHeight;
                TlvNode bookmarkNode = createItemRow(bookmark);
                bookmarkNode.y = lastY + this.rowHeight;
                rebuilt.add(bookmarkNode);
                newFocus = rebuilt.size() - 1;
            } else {
                Element targetItem = (Element) items.get(targetRow);
                // Target below the old folder: rows up to the old folder, the rebuilt old folder
                // and its children, the rows between, then the rebuilt target with its children,
                // whose last child gets focus, and the rows after it.
                if (targetRow > movedRow) {
                    for (int i = 0; i < movedRow; i++) {
                        rebuilt.add((Element) items.get(i));
                        y += this.rowHeight;
                    }
                    // A root-level entry's own row no longer matches its changed ids, so it is
                    // dropped instead of rebuilt.
                    if (indexOfBookmark(movedItem) != -1) {
                        TlvNode movedNode = createItemRow(
                                (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(movedItem)));
                        movedNode.y = y;
                        rebuilt.add(movedNode);
                        y = y + this.rowHeight
                                + layoutChildren(movedNode.getInt((short) 224), movedNode.x, movedNode.y, rebuilt,
                                        previous) * this.rowHeight;
                    }
                    Vector movedChildren = layoutChildren2(movedItem.getInt((short) 224), true, previous);
                    Vector targetChildren = layoutChildren2(targetItem.getInt((short) 224), true, previous);
                    for (int i = movedRow + movedChildren.size() + 1; i < targetRow; i++) {
                        Element between = (Element) items.get(i);
                        between.y = y + tailCount * this.rowHeight;
                        rebuilt.add(between);
                        tailCount++;
                    }
                    int lastY = y + (tailCount - 1) * this.rowHeight;
                    TlvNode targetNode = createItemRow(
                            (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(targetItem)));
                    targetNode.y = lastY + this.rowHeight;
                    rebuilt.add(targetNode);
                    int afterTarget = lastY + this.rowHeight;
                    int childCount = layoutChildren(targetNode.getInt((short) 224), targetNode.x, targetNode.y,
                            rebuilt, previous);
                    newFocus = rebuilt.size() - 1;
                    int tailY = afterTarget + childCount * this.rowHeight;
                    int offset = 1;
                    for (int i = targetRow + 1 + targetChildren.size(); i < items.size(); i++) {
                        Element tail = (Element) items.get(i);
                        tail.y = tailY + offset * this.rowHeight;
                        rebuilt.add(tail);
                        offset++;
                    }
                } else if (targetRow < movedRow) {
                    for (int i = 0; i < targetRow; i++) {
                        rebuilt.add((Element) items.get(i));
                        y += this.rowHeight;
                    }
                    TlvNode targetNode = createItemRow(
                            (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(targetItem)));
                    targetNode.y = y;
                    rebuilt.add(targetNode);
                    int afterTarget = y + this.rowHeight;
                    int childCount = layoutChildren(targetNode.getInt((short) 224), targetNode.x, targetNode.y,
                            rebuilt, previous);
                    newFocus = rebuilt.size() - 1;
                    Vector targetChildren = layoutChildren2(targetItem.getInt((short) 224), true, previous);
                    Vector movedChildren = layoutChildren2(movedItem.getInt((short) 224), true, previous);
                    int nextY = afterTarget + childCount * this.rowHeight;
                    for (int i = targetRow + targetChildren.size() + 1; i < movedRow; i++) {
                        Element between = (Element) items.get(i);
                        between.y = nextY;
                        rebuilt.add(between);
                        nextY += this.rowHeight;
                    }
                    if (indexOfBookmark(movedItem) != -1) {
                        TlvNode movedNode = createItemRow(
                                (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(movedItem)));
                        movedNode.y = nextY;
                        rebuilt.add(movedNode);
                        nextY = nextY + this.rowHeight
                                + layoutChildren(movedNode.getInt((short) 224), movedNode.x, movedNode.y, rebuilt,
                                        previous) * this.rowHeight;
                    }
                    for (int i = movedRow + 1 + movedChildren.size(); i < items.size(); i++) {
                        Element tail = (Element) items.get(i);
                        tail.y = nextY + tailCount * this.rowHeight;
                        rebuilt.add(tail);
                        tailCount++;
                    }
                }
            }
            targetFolderId = NONE_ID;
            this.pageController.currentState.header.items = rebuilt;
            this.pageController.currentState.focusIndex = newFocus;
            this.pageController.currentState.focusItem = (Element) rebuilt.get(newFocus);
            // Every row counts once, so the height is the row count times rowHeight.
            this.pageController.currentState.totalHeight = rebuilt.size() * this.rowHeight;
            this.pageController.currentState.header.contentHeight = rebuilt.size() * this.rowHeight;
            this.pageController.currentState.refresh();
            ensureVisible(this.pageController.currentState.focusItem);
            this.pageController.refresh();
        }
        this.pageController.close();
        this.browser.midlet.showScreen(this, false);
    }

    /**
     * Saves the current page state, tagged with the mode to return to and the caption id as text,
     * then builds a fresh scene for the nested page.
     */
    private void pushNavEntry(String modeTag) {
        if (this.navStack == null) {
            this.navStack = new Vector();
        }
        this.pageController.currentState.pageKey = modeTag;
        this.pageController.currentState.title = new StringBuffer().append(this.titleId).append("").toString();
        this.navStack.addElement(this.pageController.currentState);
        initLayout();
    }

    /**
     * Returns to the last saved page state. initLayout runs first because it replaces
     * pageController, whose currentState then becomes the saved state; mode and titleId are parsed
     * back from its tags.
     */
    private FormNavigator popNavEntry() {
        FormNavigator state = (FormNavigator) this.navStack.elementAt(this.navStack.size() - 1);
        this.navStack.removeElementAt(this.navStack.size() - 1);
        initLayout();
        this.mode = Integer.parseInt(state.pageKey);
        this.titleId = Integer.parseInt(state.title);
        this.pageController.currentState = state;
        return state;
    }

    /**
     * One flag per focusable item, in page order; the clear and message pages hold only check
     * boxes there.
     */
    private boolean[] readFlags() {
        boolean[] flags = new boolean[this.pageController.currentState.items.size()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = ((TextMessage2) this.pageController.currentState.items.elementAt(i)).checked;
        }
        return flags;
    }

    /**
     * Reads a page resource, parses it into a new header and lays it out; TlvNode.visibleItems is
     * read after layoutItems, which the page's focusable items come from.
     */
    private void loadBrowserSetting(String path) {
        byte[] data = MediaUtil.readResource(path);
        BrowserPage elementStore = new BrowserPage();
        elementStore.host = new Header();
        elementStore.host.load(data);
        ByteTagParser parser = new ByteTagParser(elementStore, elementStore.host, false);
        parser.parseRecords(data);
        int height = TlvNode.layoutItems(elementStore.host);
        this.pageController.currentState.header = elementStore.host;
        this.pageController.currentState.items = TlvNode.visibleItems;
        this.pageController.currentState.totalHeight = height;
        this.pageController.currentState.header.contentHeight = height;
    }

    /** Entries are { action id, key code, text id }. */
    private static Vector defaultKeyMap() {
        // Twelve actions start on '#', '0' to '9' and '*'; the remaining seventeen start
        // unassigned on a space.
        Vector vector = new Vector(27);
        vector.addElement(new int[] { 68, 35, 122 });
        vector.addElement(new int[] { 35, 48, 19 });
        vector.addElement(new int[] { 8, 49, 379 });
        vector.addElement(new int[] { 109, 50, 197 });
        vector.addElement(new int[] { 29, 51, 36 });
        vector.addElement(new int[] { 36, 52, 380 });
        vector.addElement(new int[] { 53, 53, 101 });
        vector.addElement(new int[] { 125, 54, 244 });
        vector.addElement(new int[] { 204, 55, 381 });
        vector.addElement(new int[] { 157, 56, 134 });
        vector.addElement(new int[] { 136, 57, 250 });
        vector.addElement(new int[] { 190, 42, 346 });
        vector.addElement(new int[] { 50, 32, 98 });
        vector.addElement(new int[] { 70, 32, 126 });
        vector.addElement(new int[] { 54, 32, 102 });
        vector.addElement(new int[] { 78, 32, 173 });
        vector.addElement(new int[] { 111, 32, 211 });
        vector.addElement(new int[] { 7, 32, 44 });
        vector.addElement(new int[] { 124, 32, 241 });
        vector.addElement(new int[] { 135, 32, 249 });
        vector.addElement(new int[] { 123, 32, 242 });
        vector.addElement(new int[] { 202, 32, 382 });
        vector.addElement(new int[] { 203, 32, 247 });
        vector.addElement(new int[] { 110, 32, 398 });
        vector.addElement(new int[] { 121, 32, 225 });
        vector.addElement(new int[] { 206, 32, 393 });
        vector.addElement(new int[] { 205, 32, 392 });
        vector.addElement(new int[] { 115, 32, 315 });
        vector.addElement(new int[] { 2, 32, 45 });
        return vector;
    }

    /**
     * Key character bound to an action, or a space when the action is not in the map.
     */
    public final char keyChar(int action) {
        for (int i = 0; i < this.keyMap.size(); i++) {
            if (action == ((int[]) this.keyMap.elementAt(i))[0]) {
                return (char) ((int[]) this.keyMap.elementAt(i))[1];
            }
        }
        return ' ';
    }

    /**
     * Bound entries in key order; entries on a space or any key other than a digit, '*' or '#' are
     * left out.
     */
    public final Vector sortedKeys() {
        Vector vector = new Vector(12);
        for (int i = 0; i < this.keyMap.size(); i++) {
            insertSorted(vector, (int[]) this.keyMap.elementAt(i));
        }
        return vector;
    }

    /** Inserts a key entry ordered by key, digits first, then '*' and '#'. */
    private void insertSorted(Vector vector, int[] entry) {
        int key = entry[1];
        boolean mapped = false;
        if (48 <= key && 57 >= key || key == 42 || key == 35) {
            mapped = true;
        }
        if (!mapped) {
            return;
        }
        // '*' (42) ranks as 92 and '#' (35) as 95, both above '9' (57), so digits sort first, then
        // '*', then '#'.
        int starOrder = 42 == key ? key + 50 : key;
        int order = 35 == starOrder ? starOrder + 60 : starOrder;
        // Scans from the end for the first lower rank and inserts after it, so equal keys keep
        // their insertion order.
        for (int i = vector.size() - 1; i >= 0; i--) {
            int otherKey = ((int[]) vector.elementAt(i))[1];
            int otherStarOrder = 42 == otherKey ? otherKey + 50 : otherKey;
            int otherOrder = 35 == otherStarOrder ? otherStarOrder + 60 : otherStarOrder;
            if (otherOrder < order) {
                vector.insertElementAt(entry, i + 1);
                return;
            }
        }
        vector.insertElementAt(entry, 0);
    }

    /**
     * Restores the default bindings and shows them in the editable rows; the first key map entries
     * line up with the first keyRows and items.
     */
    private void resetKeys() {
        this.keyMap = defaultKeyMap();
        for (int i = 0; i < this.keyMap.size(); i++) {
            ((String[]) this.keyRows.elementAt(i))[1] = String.valueOf((char) ((int[]) this.keyMap.elementAt(i))[1]);
            ((TextMessage2) this.pageController.currentState.items.elementAt(i)).text = String
                    .valueOf((char) ((int[]) this.keyMap.elementAt(i))[1]);
        }
        this.pageController.currentState.focusIndex = 0;
        this.pageController.currentState.focusItem = (Element) this.pageController.currentState.items
                .elementAt(0);
        this.pageController.refresh();
    }

    /**
     * Writes defaultOn, the entry count and each action/key pair into the record the constructor
     * reads; errors are dropped and nothing is stored.
     */
    private static void saveKeyMap(Vector vector) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeBoolean(defaultOn);
            dataStream.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                int[] entry = (int[]) vector.elementAt(i);
                dataStream.writeInt(entry[0]);
                dataStream.writeInt(entry[1]);
            }
            byteStream.flush();
            RecordStoreDb.getDb3Store().putBytes(65554, byteStream.toByteArray());
        } catch (Exception ex) {
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies the first character of each edited row back into the key map; called before
     * saveKeyMap.
     */
    private void applyKeyRows() {
        for (int i = 0; i < this.keyCount; i++) {
            ((int[]) this.keyMap.elementAt(i))[1] = ((String[]) this.keyRows.elementAt(i))[1].charAt(0);
        }
    }

    /**
     * Sets a row's key. If another editable row already holds that key, the two swap: with '#' on
     * row 0 and '0' on row 1, pressing '0' on row 0 leaves '0' on row 0 and '#' on row 1. A space
     * is never swapped, so several actions may stay unassigned.
     */
    private void setKey(int key, int row) {
        String value = String.valueOf((char) key);
        String current = ((String[]) this.keyRows.elementAt(row))[1];
        if (value.equals(current)) {
            return;
        }
        if (!value.equals(" ")) {
            for (int i = 0; i < this.keyCount; i++) {
                if (value.equals(((String[]) this.keyRows.elementAt(i))[1])) {
                    ((String[]) this.keyRows.elementAt(i))[1] = current;
                    ((TextMessage2) this.pageController.currentState.items.elementAt(i)).text = current;
                    break;
                }
            }
        }
        ((String[]) this.keyRows.elementAt(row))[1] = value;
        ((TextMessage2) this.pageController.currentState.items.elementAt(row)).text = value;
    }

    public static void loadStats() {
        // statA is the traffic since the total stored at the previous load, and that total is
        // stored again here. Session figures count from startTimeC/D, set here; lifetime figures
        // count from startTimeA/B. HttpTransport's counters are lifetime figures: saveState stores
        // them at exit and they carry on from there.
        HttpTransport.addBytesSent(storage.getLong(262154));
        HttpTransport.setBytesRead(HttpTransport.totalBytes() + storage.getLong(262155));
        boolean initialized = storage.getBoolean(262149);
        long lastTotal = storage.getLong(262153);
        startTimeA = storage.getLong(262150);
        startTimeB = storage.getLong(262151);
        long firstStart = storage.getLong(262152);
        statD = MediaUtil.formatDateTime(firstStart);
        // The first run, with no stored statistics, starts fresh baselines instead.
        if (!initialized) {
            resetStats();
            return;
        }
        startTimeC = HttpTransport.currentTime();
        startTimeD = HttpTransport.totalBytes();
        // Sum of both counters now; statA is its growth over the sum stored at the previous load.
        long total = startTimeC + startTimeD;
        statA = formatSize(total - lastTotal);
        storage.putLong(262153, total);
    }

    /**
     * Starts all four baselines at the current counters, shows zero traffic, and stores the
     * baselines, start time and counter sum with the initialised flag set.
     */
    private static void resetStats() {
        startTimeA = HttpTransport.currentTime();
        startTimeB = HttpTransport.totalBytes();
        startTimeC = HttpTransport.currentTime();
        startTimeD = HttpTransport.totalBytes();
        statB = formatSize(0L);
        statC = formatSize(0L);
        statA = formatSize(0L);
        long startTime = Config2.getStartTime();
        statD = MediaUtil.formatDateTime(startTime);
        storage.putBoolean(262149, true);
        storage.putLong(262150, startTimeC);
        storage.putLong(262151, startTimeD);
        storage.putLong(262152, startTime);
        storage.putLong(262153, startTimeA + startTimeB);
    }

    /**
     * Builds the statistics page after computing its traffic text: statB from the C and D
     * baselines and statC from the A and B baselines, each the sum of both counters' growth.
     */
    public static void refreshStats(BrowserController browserController) {
        ActiveScreen statsScreen = new ActiveScreen(browserController, 2, 117, 0);
        long sessionSent = HttpTransport.currentTime() - startTimeC;
        long sessionReceived = HttpTransport.totalBytes() - startTimeD;
        statB = formatSize(sessionReceived + sessionSent);
        long totalSent = HttpTransport.currentTime() - startTimeA;
        long totalReceived = HttpTransport.totalBytes() - startTimeB;
        statC = formatSize(totalReceived + totalSent);
        browserController.midlet.showScreen(statsScreen, true);
    }

    /**
     * Formats bytes: under 1024 as bytes, then KB with one decimal under 100 KB, whole KB under 1
     * MB, MB with two decimals under 10 MB and one above. Examples: 1536 gives "1.4KB", 200000
     * "195KB", 1100000 "1.04MB", 2500000 "2.38MB".
     */
    private static String formatSize(long size) {
        StringBuffer buffer = new StringBuffer();
        if (size <= 0L) {
            buffer.append("0KB");
        } else if (size < 1024L) {
            buffer.append(size).append("B");
        } else if (size < 102400L) {
            // Decimal digit of the KB remainder: 512 / 103 gives 4.
            long fraction = size % 1024L / 103L;
            buffer.append(size / 1024L).append('.');
            buffer.append(fraction).append("KB");
        } else if (size < 1048576L) {
            buffer.append(size / 1024L).append("KB");
        } else if (size < 10485760L) {
            long fraction = size % 1048576L / 10486L;
            buffer.append(size / 1048576L).append('.');
            // Two-digit decimals are padded, so a remainder giving 4 prints as ".04".
            if (fraction < 10L) {
                buffer.append("0");
            }
            buffer.append(fraction).append("MB");
        } else {
            buffer.append(size / 1048576L).append('.').append(size % 1048576L / 104858L).append("MB");
        }
        return buffer.toString();
    }

    /**
     * Collapses the focused folder when the next row is indented further, which means its children
     * are shown; otherwise, or on the last row, expands it.
     */
    public final void toggleFolder() {
        if (this.pageController.currentState.focusIndex + 1 >= this.pageController.currentState.header.items.size()) {
            scrollToItem(false, this.pageController.currentState.focusItem);
            return;
        }
        Element next = (Element) this.pageController.currentState.header.items
                .get(this.pageController.currentState.focusIndex + 1);
        if (this.pageController.currentState.focusItem.x >= next.x) {
            scrollToItem(false, this.pageController.currentState.focusItem);
            return;
        }
        scrollToItem(true, this.pageController.currentState.focusItem);
    }

    /** Collapses (true) or expands (false) the children of a folder row. */
    private void scrollToItem(boolean collapse, Element folder) {
        // Same step as rowHeight, so shifted rows line up with the rest.
        int lineHeight = Fonts.getFont().getHeight() + 6;
        ByteArrayBuilder rebuilt = new ByteArrayBuilder();
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        int index = items.indexOf(folder);
        for (int i = 0; i <= index; i++) {
            rebuilt.add((Element) items.get(i));
        }
        int shift = 0;
        // Collapse removes the folder's shown direct-child rows; expand builds one indented row
        // per child entry under the folder. Either way the rows below move by the same amount.
        Vector children = layoutChildren2(folder.getInt((short) 224), collapse, this.pageController.currentState);
        for (int i = 0; i < children.size(); i++) {
            if (collapse) {
                shift -= lineHeight;
                items.remove(items.indexOf(children.elementAt(i)));
            } else {
                Element child = createItemRow((BookMarkMessage) children.elementAt(i));
                shift += lineHeight;
                child.x = folder.x + 10;
                child.y = folder.y + lineHeight * (i + 1);
                child.width -= 10;
                rebuilt.add(child);
            }
        }
        // Rows after the folder are shifted by the net change and copied in; when collapsing the
        // child rows are already gone.
        for (int i = index + 1; i < items.size(); i++) {
            Element below = (Element) items.get(i);
            below.y += shift;
            rebuilt.add(below);
        }
        this.pageController.currentState.header.items = rebuilt;
        this.pageController.currentState.totalHeight += shift;
        this.pageController.currentState.clampScroll();
        this.pageController.currentState.refresh();
        this.pageController.refresh();
    }

    /**
     * Header index of the row whose own id tag equals id, or -1.
     */
    private int indexOfItemAt(int id) {
        for (int i = 0; i < this.pageController.currentState.header.items.size(); i++) {
            Element row = (Element) this.pageController.currentState.header.items.get(i);
            if (row.getInt((short) 224) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the focused entry above its previous sibling. In the tree the sibling is the nearest
     * earlier row with the same indent; in the quick list it is simply the row above. Both the
     * rows and the stored list are updated and saved.
     */
    private void moveUp(boolean ignored) {
        Element focusItem = this.pageController.currentState.focusItem;
        Element neighbour = null;
        int index = this.pageController.currentState.focusIndex;
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        int target = this.pageController.currentState.focusIndex - 1;
        int newIndex = target;
        if (this.mode == 4) {
            int bookmarkIndex = indexOfBookmark(focusItem);
            // Steps back over rows of other indents, that is the previous sibling's children, to
            // reach the sibling row.
            for (; target >= 0 && (neighbour = (Element) items.get(target)).x != focusItem.x; target--) {
            }
            newIndex = moveItemIn(focusItem, neighbour, index, target, items, 0);
            this.pageController.currentState.refresh();
            int neighbourIndex = indexOfBookmark(neighbour);
            Object neighbourBookmark = bookMarks.elementAt(neighbourIndex);
            if (focusItem.type == 28675 || neighbour.type == 28675) {
                this.dirtyFlag = true;
            }
            // With a folder involved the entry and its descendants are moved before the previous
            // entry with the same parent; otherwise the two neighbouring entries swap.
            if (this.dirtyFlag) {
                BookMarkMessage moved = (BookMarkMessage) bookMarks.elementAt(bookmarkIndex);
                int insertAt;
                for (insertAt = bookmarkIndex - 1; insertAt >= 0
                        && ((BookMarkMessage) bookMarks.elementAt(insertAt)).retryCount != moved.retryCount; insertAt--) {
                }
                moveRangeTo(bookmarkIndex, insertAt);
            } else {
                bookMarks.setElementAt(bookMarks.elementAt(bookmarkIndex), bookmarkIndex - 1);
                bookMarks.setElementAt(neighbourBookmark, bookmarkIndex);
            }
            persistBookmarks(false);
        } else if (this.mode == 11) {
            int y = focusItem.y;
            Element above = (Element) items.get(target);
            focusItem.y = above.y;
            items.set(target, focusItem);
            this.pageController.currentState.items.setElementAt(focusItem, target);
            above.y = y;
            items.set(index, above);
            this.pageController.currentState.items.setElementAt(above, index);
            Object entry = quickEntries.elementAt(index);
            quickEntries.setElementAt(quickEntries.elementAt(target), index);
            quickEntries.setElementAt(entry, target);
            saveQuickEntries();
        }
        this.pageController.currentState.focusIndex = newIndex;
        this.pageController.currentState.focusItem = (Element) items.get(newIndex);
        ensureVisible(this.pageController.currentState.focusItem);
        this.pageController.refresh();
    }

    /**
     * Moves the row at {@code from} (with its child rows) to {@code to}; kind 0 and 1 swap with
     * a sibling, 3 moves to the top and 4 to the bottom. Returns the new focus index.
     */
    private int moveItemIn(Element moving, Element other, int from, int to, ByteArrayBuilder items, int kind) {
        Vector movingChildren = layoutChildren2(moving.getInt((short) 224), true, this.pageController.currentState);
        Vector otherChildren = layoutChildren2(other.getInt((short) 224), true, this.pageController.currentState);
        if (kind == 4) {
            // Rows between the moving group and the last sibling's end move up by the group
            // height, and the group moves down by their height.
            int span = to - from - movingChildren.size();
            items.remove(from);
            if (movingChildren.size() > 0) {
                for (int i = 0; i < movingChildren.size(); i++) {
                    items.remove(from);
                }
            }
            for (int i = from; i < from + span + otherChildren.size(); i++) {
                Element row = (Element) items.get(i);
                row.y -= (movingChildren.size() + 1) * this.rowHeight;
            }
            moving.y += (span + otherChildren.size()) * this.rowHeight;
            items.insert(to, moving);
            if (movingChildren.size() > 0) {
                for (int i = 0; i < movingChildren.size(); i++) {
                    Element child = (Element) movingChildren.elementAt(i);
                    child.y = moving.y + (i + 1) * this.rowHeight;
                    items.insert(to + i + 1, child);
                }
            }
            return from + span;
        }
        items.remove(from);
        moving.y = other.y;
        items.insert(to, moving);
        if (movingChildren.size() > 0) {
            for (int i = 0; i < movingChildren.size(); i++) {
                Element child = (Element) movingChildren.elementAt(i);
                child.y = moving.y + (i + 1) * this.rowHeight;
                // Each child is removed from just after the group's old place and inserted after
                // the moved row, one by one.
                items.remove(from + i + 1);
                items.insert(to + i + 1, child);
            }
        }
        other.y = moving.y + (movingChildren.size() + 1) * this.rowHeight;
        if (otherChildren.size() > 0) {
            for (int i = 0; i < otherChildren.size(); i++) {
                Element child = (Element) otherChildren.elementAt(i);
                child.y = other.y + (i + 1) * this.rowHeight;
            }
        }
        // Moving to the top also pushes down the rows between the first sibling's group and the
        // old place.
        if (kind == 3) {
            for (int i = to + movingChildren.size() + 1 + otherChildren.size() + 1; i < from + movingChildren.size()
                    + 1; i++) {
                Element row = (Element) items.get(i);
                row.y += (movingChildren.size() + 1) * this.rowHeight;
            }
        }
        // Kind 1 comes from moveDown, which moves the lower sibling up; the result is the focused
        // row's new index. Example: focused row 0 without children and a lower sibling with two
        // children: the sibling moves to 0, its children to 1 and 2, and 3 is returned.
        if (kind == 1) {
            if (otherChildren.size() >= movingChildren.size()) {
                return from - (otherChildren.size() - movingChildren.size());
            }
            return from + (movingChildren.size() - otherChildren.size());
        }
        return to;
    }

    /**
     * Moves the focused entry below its next sibling by moving that sibling, with its rows, above
     * it; the quick list swaps with the row below.
     */
    private void moveDown(boolean ignored) {
        Element focusItem = this.pageController.currentState.focusItem;
        int index = this.pageController.currentState.focusIndex;
        Element neighbour = null;
        int target = index + 1;
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        if (this.mode == 4) {
            int bookmarkIndex = indexOfBookmark(focusItem);
            for (; target < items.size() && (neighbour = (Element) items.get(target)).x != focusItem.x; target++) {
            }
            index = moveItemIn(neighbour, focusItem, target, index, items, 1);
            this.pageController.currentState.refresh();
            Object nextBookmark = bookMarks.elementAt(bookmarkIndex + 1);
            if (focusItem.type == 28675 || neighbour.type == 28675) {
                this.dirtyFlag = true;
            }
            // With a folder involved the entry and its descendants go after the next entry with
            // the same parent and that entry's descendants; otherwise the two neighbours swap.
            if (this.dirtyFlag) {
                BookMarkMessage moved = (BookMarkMessage) bookMarks.elementAt(bookmarkIndex);
                int last;
                for (last = bookmarkIndex + 1; last < bookMarks.size(); last++) {
                    BookMarkMessage sibling = (BookMarkMessage) bookMarks.elementAt(last);
                    if (sibling.retryCount == moved.retryCount) {
                        for (int i = last + 1; i < bookMarks.size(); i++) {
                            BookMarkMessage next = (BookMarkMessage) bookMarks.elementAt(i);
                            if (!isDescendant(sibling.resultCode, next, bookMarks)) {
                                break;
                            }
                            last = i;
                        }
                        break;
                    }
                }
                moveRangeTo(bookmarkIndex, last + 1);
            } else {
                bookMarks.setElementAt(bookMarks.elementAt(bookmarkIndex), bookmarkIndex + 1);
                bookMarks.setElementAt(nextBookmark, bookmarkIndex);
            }
            persistBookmarks(false);
        } else if (this.mode == 11) {
            int y = focusItem.y;
            Element below = (Element) items.get(target);
            focusItem.y = below.y;
            items.set(target, focusItem);
            this.pageController.currentState.items.setElementAt(focusItem, target);
            below.y = y;
            items.set(index, below);
            this.pageController.currentState.items.setElementAt(below, index);
            Object entry = quickEntries.elementAt(index);
            quickEntries.setElementAt(quickEntries.elementAt(target), index);
            quickEntries.setElementAt(entry, target);
            index = target;
            saveQuickEntries();
        }
        this.pageController.currentState.focusIndex = index;
        this.pageController.currentState.focusItem = (Element) this.pageController.currentState.header.items.get(index);
        ensureVisible(this.pageController.currentState.focusItem);
        this.pageController.refresh();
    }

    /**
     * Moves the focused entry to the first place among its siblings. The first sibling row is the
     * one after the nearest less-indented row above, or row 0 at the root.
     */
    private void moveTop() {
        int index = this.pageController.currentState.focusIndex;
        Element focusItem = this.pageController.currentState.focusItem;
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        if (this.mode == 4) {
            int bookmarkIndex = indexOfBookmark(this.pageController.currentState.focusItem);
            int first;
            for (first = index - 1; first >= 0; first--) {
                Element row = (Element) items.get(first);
                if (row.x < focusItem.x) {
                    first++;
                    break;
                }
            }
            if (first < 0) {
                first = 0;
            }
            Element top = (Element) items.get(first);
            index = moveItemIn(focusItem, top, index, first, items, 3);
            if (focusItem.type == 28675 || top.type == 28675) {
                this.dirtyFlag = true;
            }
            // With a folder involved the entry and its descendants go right after their parent
            // entry, or to index 0 at the root; otherwise the entry alone moves to the front of
            // the list.
            if (this.dirtyFlag) {
                BookMarkMessage moved = (BookMarkMessage) bookMarks.elementAt(bookmarkIndex);
                int parentIndex = -1;
                for (int i = bookmarkIndex - 1; i >= 0; i--) {
                    BookMarkMessage candidate = (BookMarkMessage) bookMarks.elementAt(i);
                    if (candidate.resultCode == moved.retryCount) {
                        parentIndex = i;
                        break;
                    }
                }
                moveRangeTo(bookmarkIndex, parentIndex + 1);
            } else if (bookMarks.size() > 0 && bookmarkIndex > 0) {
                Object bookmark = bookMarks.elementAt(bookmarkIndex);
                bookMarks.removeElementAt(bookmarkIndex);
                bookMarks.insertElementAt(bookmark, 0);
            }
            persistBookmarks(false);
        } else if (this.mode == 11) {
            focusItem.y = ((Element) items.get(0)).y;
            items.remove(index);
            items.insert(0, focusItem);
            for (int i = 1; i <= index; i++) {
                Element row = (Element) items.get(i);
                row.y += this.rowHeight;
            }
            Object entry = quickEntries.elementAt(index);
            quickEntries.removeElementAt(index);
            quickEntries.insertElementAt(entry, 0);
            index = 0;
            saveQuickEntries();
        }
        this.pageController.currentState.refresh();
        this.pageController.currentState.focusIndex = index;
        this.pageController.currentState.focusItem = (Element) items.get(index);
        ensureVisible(this.pageController.currentState.focusItem);
        this.pageController.refresh();
    }

    /**
     * Moves the focused entry to the last place among its siblings: the last row before the next
     * less-indented row, or the last row of the list.
     */
    private void moveBottom() {
        int index = this.pageController.currentState.focusIndex;
        Element focusItem = this.pageController.currentState.focusItem;
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        if (this.mode == 4) {
            int last = index + 1;
            int bookmarkIndex = indexOfBookmark(focusItem);
            for (; last < items.size(); last++) {
                Element row = (Element) items.get(last);
                if (row.x < focusItem.x) {
                    last--;
                    break;
                }
            }
            if (last >= items.size()) {
                last = items.size() - 1;
            }
            Element bottom = (Element) items.get(last);
            index = moveItemIn(focusItem, bottom, index, last, items, 4);
            if (focusItem.type == 28675 || bottom.type == 28675) {
                this.dirtyFlag = true;
            }
            // With a folder involved the entry and its descendants go after the last entry of
            // their folder's subtree; otherwise the entry alone moves to the end of the list.
            if (this.dirtyFlag) {
                BookMarkMessage moved = (BookMarkMessage) bookMarks.elementAt(bookmarkIndex);
                moveRangeTo(bookmarkIndex, findInsertIndex(moved.retryCount, false) + 1);
            } else if (bookMarks.size() > 0 && bookmarkIndex < bookMarks.size() - 1) {
                Object bookmark = bookMarks.elementAt(bookmarkIndex);
                bookMarks.removeElementAt(bookmarkIndex);
                bookMarks.addElement(bookmark);
            }
            persistBookmarks(false);
        } else if (this.mode == 11) {
            int lastIndex = items.size() - 1;
            focusItem.y = ((Element) items.get(lastIndex)).y;
            items.remove(index);
            for (int i = index; i < lastIndex; i++) {
                Element row = (Element) items.get(i);
                row.y -= this.rowHeight;
            }
            items.add(focusItem);
            Object entry = quickEntries.elementAt(index);
            quickEntries.removeElementAt(index);
            quickEntries.addElement(entry);
            index = lastIndex;
            saveQuickEntries();
        }
        this.pageController.currentState.refresh();
        this.pageController.currentState.focusIndex = index;
        this.pageController.currentState.focusItem = (Element) items.get(index);
        ensureVisible(this.pageController.currentState.focusItem);
        this.pageController.refresh();
    }

    /**
     * Scrolls so the element is on screen: a row whose bottom passes the view height sets scrollY
     * to view height minus TOP_BAR minus its y, and a row above the view top sets scrollY to the
     * view's y minus TOP_BAR, which is 0 outside mode 3.
     */
    private void ensureVisible(Element element) {
        if (element.y + this.rowHeight > this.imageScreen.bounds.height) {
            this.pageController.currentState.scrollY -= element.y - this.imageScreen.bounds.height + Draw.TOP_BAR
                    + this.pageController.currentState.scrollY;
            return;
        }
        if (element.y + this.pageController.currentState.scrollY < this.imageScreen.bounds.y && this.mode != 3) {
            this.pageController.currentState.scrollY += this.imageScreen.bounds.y
                    - this.pageController.currentState.scrollY - Draw.TOP_BAR;
        }
    }

    /** Copies the bookmark at {@code from} and its descendants to {@code to}, then drops the originals. */
    private synchronized void moveRangeTo(int from, int to) {
        int size = bookMarks.size();
        int insertAt = to;
        int start = from;
        Object moved = bookMarks.elementAt(start);
        boolean backwards = start > insertAt;
        for (int i = start; i < bookMarks.size(); i++) {
            BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
            if (i != start && !isDescendant(((BookMarkMessage) moved).resultCode, entry, bookMarks)) {
                break;
            }
            bookMarks.insertElementAt(entry, insertAt);
            insertAt++;
            // Moving backwards, each insertion shifts the originals right by one, so the extra
            // increment steps over that shift to the next original.
            if (backwards) {
                i++;
            }
        }
        // Originals after a backward move sit further right by the number of copies made, so their
        // index is shifted before removal.
        if (from > to) {
            from += bookMarks.size() - size;
        }
        removeRange(from, true);
    }

    /**
     * After a bookmark is added to folderId, shows it. At the root its row is appended (or, if it
     * is the only bookmark, replaces the empty label at y 2); in a folder, the folder row is
     * rebuilt with all its children shown and the last child focused.
     */
    private void rebuildAt(int folderId, FormNavigator state) {
        int index = findInsertIndex(folderId, false);
        BookMarkMessage bookmark;
        if (index < 0) {
            bookmark = (BookMarkMessage) bookMarks.elementAt(bookMarks.size() - 1);
        } else {
            bookmark = (BookMarkMessage) bookMarks.elementAt(index);
        }
        Element row = createItemRow(bookmark);
        int folderRow = findBookmarkRowIndex(bookmark);
        int count = state.header.items.size();
        if (folderRow == -1) {
            if (bookMarks.size() == 1) {
                state.header.items.clear();
                state.totalHeight = 0;
                state.header.contentHeight = 0;
                state.scrollY = 0;
                row.y = 2;
                state.focusIndex = 0;
            } else {
                // Appended below the current last row.
                row.y = ((Element) state.header.items.get(count - 1)).y + this.rowHeight;
                state.focusIndex = count;
            }
            state.header.items.add(row);
            state.items.addElement(row);
            state.header.contentHeight += this.rowHeight;
            state.totalHeight += this.rowHeight;
            state.focusItem = row;
        } else {
            ByteArrayBuilder rebuilt = new ByteArrayBuilder();
            Element folder = (Element) state.header.items.get(folderRow);
            for (int i = 0; i < folderRow; i++) {
                rebuilt.add((Element) state.header.items.get(i));
            }
            TlvNode folderNode = createItemRow((BookMarkMessage) bookMarks.elementAt(indexOfBookmark(folder)));
            folderNode.y = folder.y;
            rebuilt.add(folderNode);
            // Children are rebuilt from the data, and rows after the folder's old children shift
            // by the change in child count.
            int childCount = layoutChildren(folder.getInt((short) 224), folder.x, folder.y, rebuilt, state);
            int newFocus = rebuilt.size() - 1;
            Vector oldChildren = layoutChildren2(folder.getInt((short) 224), true, state);
            for (int i = folderRow + oldChildren.size() + 1; i < count; i++) {
                Element below = (Element) state.header.items.get(i);
                below.y += (childCount - oldChildren.size()) * this.rowHeight;
                rebuilt.add(below);
            }
            state.header.items = rebuilt;
            state.focusItem = (Element) rebuilt.get(newFocus);
            state.focusIndex = newFocus;
            state.header.contentHeight += (childCount - oldChildren.size()) * this.rowHeight;
            state.totalHeight += (childCount - oldChildren.size()) * this.rowHeight;
            state.refresh();
        }
        ensureVisible(state.focusItem);
    }

    /**
     * Appends one row per direct child entry of parentId, indented 10 pixels and 10 narrower,
     * starting one row below the parent; returns how many were added.
     */
    private int layoutChildren(int parentId, int parentX, int parentY, ByteArrayBuilder target, FormNavigator state) {
        int count = 0;
        int x = parentX + 10;
        int y = parentY + this.rowHeight;
        Vector children = layoutChildren2(parentId, false, state);
        for (int i = 0; i < children.size(); i++) {
            Element child = createItemRow((BookMarkMessage) children.elementAt(i));
            child.x = x;
            child.y = y;
            child.width -= 10;
            target.add(child);
            y += this.rowHeight;
            count++;
        }
        return count;
    }

    /**
     * Header index of the first row that is an ancestor of the entry, usually its folder row; -1
     * for a null entry or one at the root.
     */
    private int findBookmarkRowIndex(BookMarkMessage bookMarkMessage) {
        if (bookMarkMessage == null) {
            return -1;
        }
        for (int i = 0; i < this.pageController.currentState.header.items.size(); i++) {
            Element row = (Element) this.pageController.currentState.header.items.get(i);
            if (isDescendant(row.getInt((short) 224), bookMarkMessage, bookMarks)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fixes rows after a delete at removed. Under a shown folder the folder row is rebuilt to
     * update its child count and the rows below move up one row; otherwise rows from the removed
     * index move by shift. Returns the index to focus, clamped to the last row.
     */
    private int removeAndShift(int removed, int shift, int folderRow) {
        ByteArrayBuilder items = this.pageController.currentState.header.items;
        int index = removed;
        if (removed >= items.size()) {
            index = items.size() - 1;
        }
        if (folderRow != -1) {
            Element folder = (Element) items.get(folderRow);
            if (folder.type == 28675) {
                Element refreshed = createItemRow((BookMarkMessage) bookMarks.elementAt(indexOfBookmark(folder)));
                refreshed.y = folder.y;
                refreshed.x = folder.x;
                items.set(folderRow, refreshed);
                // When the deleted row was the folder's only remaining neighbour below, focus and
                // the shift start one row further.
                if (index == folderRow || index == items.size() - 1) {
                    index++;
                }
                for (int i = index; i < items.size(); i++) {
                    Element below = (Element) items.get(i);
                    below.y -= this.rowHeight;
                }
            }
        } else {
            for (int i = index; i < items.size(); i++) {
                if (removed <= items.size() - 1) {
                    ((Element) items.get(i)).y += shift;
                }
            }
        }
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        this.pageController.currentState.refresh();
        this.pageController.currentState.header.contentHeight += shift;
        this.pageController.currentState.totalHeight += shift;
        this.pageController.currentState.clampScroll();
        this.pageController.refresh();
        return index;
    }

    /** Children of a folder, as bookmarks ({@code fromRows} false) or as shown rows. */
    private static Vector layoutChildren2(int parentId, boolean fromRows, FormNavigator state) {
        Vector vector = new Vector();
        if (!fromRows) {
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMarkMessage bookMarkMessage = (BookMarkMessage) bookMarks.elementAt(i);
                if (bookMarkMessage.retryCount == parentId) {
                    vector.addElement(bookMarkMessage);
                }
            }
        } else {
            for (int i = 0; i < state.header.items.size(); i++) {
                TlvNode row = (TlvNode) state.header.items.get(i);
                if (row.getInt((short) 225) == parentId) {
                    vector.addElement(row);
                }
            }
        }
        return vector;
    }

    /**
     * Empties the page: all rows, focusable items, heights, scroll and focus, and rowY restarts at
     * 0.
     */
    private void clearItems() {
        this.pageController.currentState.header.items.clear();
        this.pageController.currentState.items.removeAllElements();
        this.pageController.currentState.totalHeight = 0;
        this.pageController.currentState.header.contentHeight = 0;
        this.pageController.currentState.scrollY = 0;
        this.pageController.currentState.focusItem = null;
        this.rowY = 0;
    }

    /**
     * Runs the confirmed alert: C resets statistics, A deletes the focused entry, B overwrites an
     * entry with the same title, the prompt alert opens the sync index page and bookmarkId alerts
     * only close.
     */
    private void handleConfirm() {
        if (super.ticker.getId() == ALERT_TYPE_C) {
            resetStats();
            super.ticker = null;
            this.host.redrawAll();
            return;
        }
        Element focusItem = this.pageController.currentState.focusItem;
        int focusIndex = this.pageController.currentState.focusIndex;
        if (super.ticker.getId() == ALERT_TYPE_A) {
            // In the home list ALERT_TYPE_A clears all entries.
            if (this.mode == 9) {
                homeEntries.removeAllElements();
                clearItems();
                buildHomeRows();
                super.ticker = null;
                this.host.redrawAll();
                this.pageController.refresh();
                return;
            }
            if (this.mode == 11) {
                // Deletes a quick entry: later rows move up one row and focus stays at the same
                // index, or the new last row.
                quickEntries.removeElementAt(focusIndex);
                ByteArrayBuilder items = this.pageController.currentState.header.items;
                if (quickEntries.size() <= 0) {
                    clearItems();
                    buildQuickRows();
                } else {
                    for (int i = focusIndex + 1; i < items.size(); i++) {
                        Element below = (Element) items.get(i);
                        below.y -= this.rowHeight;
                    }
                    items.remove(focusIndex);
                    this.pageController.currentState.items.removeElementAt(focusIndex);
                    this.pageController.currentState.totalHeight -= this.rowHeight;
                    this.pageController.currentState.header.contentHeight -= this.rowHeight;
                    if (focusIndex >= items.size()) {
                        focusIndex = items.size() - 1;
                    }
                    this.pageController.currentState.focusIndex = focusIndex;
                    this.pageController.currentState.focusItem = (Element) items.get(focusIndex);
                }
                super.ticker = null;
                saveQuickEntries();
                this.host.redrawAll();
                this.pageController.refresh();
                return;
            }
            // The row goes first, then the parent folder's row index is looked up so
            // removeAndShift can refresh its child count.
            this.pageController.currentState.header.items.remove(focusIndex);
            int folderRow = findBookmarkRowIndex((BookMarkMessage) bookMarks.elementAt(indexOfBookmark(focusItem)));
            // A bookmark is removed by itself, noted as deleted and counted.
            if (focusItem.type == 28676) {
                BookMarkMessage removed = (BookMarkMessage) bookMarks.elementAt(indexOfBookmark(focusItem));
                bookMarks.removeElementAt(indexOfBookmark(focusItem));
                if (Config2.loginTime != 0L) {
                    recordPending(removed.resultCode, (byte) 2);
                    BrowserController.sessionCount++;
                }
                if (bookMarks.size() <= 0) {
                    clearItems();
                    buildBookMarkItems();
                } else {
                    int next = removeAndShift(focusIndex, -this.rowHeight, folderRow);
                    this.pageController.currentState.focusItem = (Element) this.pageController.currentState.header.items
                            .get(next);
                    this.pageController.currentState.focusIndex = next;
                }
                this.browser.incrementVisit("bm_del");
            } else if (focusItem.type == 28675) {
                Vector children = layoutChildren2(focusItem.getInt((short) 224), true,
                        this.pageController.currentState);
                if (children.size() > 0) {
                    for (int i = 0; i < children.size(); i++) {
                        Element child = (Element) children.elementAt(i);
                        int childIndex = this.pageController.currentState.header.items.indexOf(child);
                        this.pageController.currentState.header.items.remove(childIndex);
                    }
                }
                this.dirtyFlag = true;
                removeRange(indexOfBookmark(focusItem), false);
                if (bookMarks.size() <= 0) {
                    clearItems();
                    buildBookMarkItems();
                } else {
                    int next = removeAndShift(focusIndex, -(this.rowHeight * (children.size() + 1)), folderRow);
                    this.pageController.currentState.focusIndex = next;
                    this.pageController.currentState.focusItem = (Element) this.pageController.currentState.header.items
                            .get(next);
                }
            }
            super.ticker = null;
            persistBookmarks(false);
            Widget currentScreen;
            if (Config2.loginTime != 0L && (currentScreen = this.host.getCurrentScreen()) instanceof BaseScreen) {
                BaseScreen baseScreen = (BaseScreen) currentScreen;
                if (BrowserController.sessionCount >= 3) {
                    baseScreen.ticker = new Alert2(this.host, Menu.getCaption(434), 3, BrowserController.cameraId, true);
                    BrowserController.sessionCount = 0;
                }
            }
        } else if (super.ticker.getId() == ALERT_TYPE_B) {
            if (this.mode != 12 && this.mode != 13 && this.mode != 14) {
                String title = ((TextMessage2) this.pageController.currentState.items.elementAt(0)).text;
                String url = ((TextMessage2) this.pageController.currentState.items.elementAt(1)).text;
                // Overwrite confirmed: the existing bookmark with this title in the target folder
                // (the edited entry's own folder in edit mode) takes the form's url.
                int folderId = targetFolderId;
                // In edit mode the bookmark's own folder is taken from the list state's focused
                // row.
                if (this.mode == 5) {
                    folderId = ((FormNavigator) this.navStack.elementAt(this.navStack.size() - 1)).focusItem
                            .getInt((short) 225);
                }
                BookMarkMessage bookmark = (BookMarkMessage) bookMarks
                        .elementAt(findBookmarkIndex(title, folderId, 1));
                int oldId = bookmark.resultCode;
                bookmark.title = title;
                String oldUrl = bookmark.url;
                bookmark.url = url;
                int previousId = bookmark.resultCode;
                // The overwritten bookmark gets the form's url and a new id from it; with
                // Config2.loginTime nonzero an unchanged url keeps the old id and is noted as a
                // change.
                bookmark.resultCode = findOrCreateId(bookmark.url, bookmark.retryCount, null);
                if (Config2.loginTime != 0L) {
                    if (!oldUrl.equals(bookmark.url)) {
                        recordPending(previousId, (byte) 2);
                        recordPending(bookmark.resultCode, (byte) 0);
                    } else {
                        recordPending(previousId, (byte) 1);
                        bookmark.resultCode = previousId;
                    }
                }
                if (this.navStack != null && this.navStack.size() > 0) {
                    FormNavigator previous = popNavEntry();
                    ByteArrayBuilder items = previous.header.items;
                    // The old id locates the overwritten bookmark's row in the list state, which
                    // is rebuilt in place when shown.
                    int row = indexOfItemAt(oldId);
                    if (row != -1) {
                        Element old = (Element) items.get(row);
                        Element updated = createItemRow(bookmark);
                        updated.x = old.x;
                        updated.y = old.y;
                        items.set(row, updated);
                        previous.items.setElementAt(updated, row);
                    }
                    previous.focusItem = (Element) items.get(previous.focusIndex);
                    this.browser.midlet.popScreenIfNeeded();
                    this.pageController.close();
                    this.browser.midlet.showScreen(this, true);
                } else {
                    closeScreen();
                }
                persistBookmarks(true);
                targetFolderId = NONE_ID;
            } else {
                String[] entry = new String[3];
                entry[0] = ((TextMessage2) this.pageController.currentState.items.elementAt(0)).text;
                entry[1] = ((TextMessage2) this.pageController.currentState.items.elementAt(1)).text;
                entry[2] = ((TextMessage2) this.pageController.currentState.items.elementAt(2)).text;
                // The quick entry with the same title is overwritten with the form values.
                int row = findQuickIndex(entry[0]);
                quickEntries.setElementAt(entry, row);
                if (this.navStack != null && this.navStack.size() > 0) {
                    int previousMode = this.mode;
                    FormNavigator previous = popNavEntry();
                    ByteArrayBuilder items = previous.header.items;
                    Element old = (Element) items.get(row);
                    TlvNode updated = createQuickRow(entry[0], entry[1], entry[2]);
                    updated.y = old.y;
                    items.set(row, updated);
                    previous.items.setElementAt(updated, row);
                    previous.focusItem = (Element) items.get(previous.focusIndex);
                    // When editing another entry into this title, that edited entry is removed, so
                    // the overwritten one stands for both; rows below move up.
                    if (previousMode == 14 && previous.focusIndex != row) {
                        items.remove(previous.focusIndex);
                        quickEntries.removeElementAt(previous.focusIndex);
                        for (int i = previous.focusIndex; i < items.size(); i++) {
                            Element below = (Element) items.get(i);
                            below.y -= this.rowHeight;
                        }
                        if (previous.focusIndex >= items.size()) {
                            previous.focusIndex = items.size() - 1;
                        }
                        previous.focusItem = (Element) items.get(previous.focusIndex);
                        previous.refresh();
                        previous.totalHeight -= this.rowHeight;
                        previous.header.contentHeight -= this.rowHeight;
                    }
                    this.pageController.refresh();
                } else {
                    closeScreen();
                }
                saveQuickEntries();
            }
            super.ticker = null;
        } else if (super.ticker.getId() == BrowserController.bookmarkId) {
            super.ticker = null;
        } else if (super.ticker.getId() == BrowserController.cameraId) {
            closeScreen();
            this.browser.openTabOrUrl(1, Menu.getCaption(235), Config.syncIndexUrl);
            super.ticker = null;
        }
        this.host.redrawAll();
        this.pageController.refresh();
    }

    /** Index of the last folder row, or -1. */
    private int findInsertIndex2() {
        int index = -1;
        for (int i = 0; i < this.pageController.currentState.header.items.size(); i++) {
            Element row = (Element) this.pageController.currentState.header.items.get(i);
            if (row.type == 28675) {
                index = i;
            }
        }
        return index;
    }

    /** Removes the folder at {@code index} and everything below it. */
    private void removeRange(int index, boolean keepPending) {
        // Only acts while dirtyFlag is true. Descendants are the entries directly after the
        // folder; indexes are removed from the highest down so lower ones stay valid.
        if (this.dirtyFlag) {
            BookMarkMessage folder = (BookMarkMessage) bookMarks.elementAt(index);
            if (Config2.loginTime != 0L && !keepPending) {
                recordPending(folder.resultCode, (byte) 2);
            }
            Vector indexes = new Vector();
            indexes.addElement(new Integer(index));
            for (int i = index + 1; i < bookMarks.size(); i++) {
                BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
                if (!isDescendant(folder.resultCode, entry, bookMarks)) {
                    break;
                }
                if (Config2.loginTime != 0L && !keepPending) {
                    recordPending(entry.resultCode, (byte) 2);
                }
                indexes.addElement(new Integer(i));
            }
            for (int i = indexes.size() - 1; i >= 0; i--) {
                bookMarks.removeElementAt(((Integer) indexes.elementAt(i)).intValue());
            }
            // Each removed entry counts toward the prompt shown after three changes.
            BrowserController.sessionCount += indexes.size();
        }
    }

    /**
     * Creates a root folder with the given name after the last root folder and its subtree;
     * returns false for a blank name (alert) or a name already used by a root folder (popup).
     */
    private synchronized boolean addFolder(String name) {
        if (name != null && name.trim().length() > 0) {
            if (findBookmarkIndex(name, NONE_ID, 2) >= 0) {
                this.showPopup(new StringBuffer().append(Menu.getCaption(289)).append(Menu.getCaption(295)).toString(), false);
                return false;
            }
            this.insertAfter = findInsertIndex(NONE_ID, true);
            BookMarkMessage folder = new BookMarkMessage();
            // The id comes from the name under the root, bumped past ids in use.
            folder.resultCode = findOrCreateId(name, NONE_ID, null);
            folder.retryCount = NONE_ID;
            folder.title = name;
            folder.priority = 2;
            folder.url = "";
            bookMarks.insertElementAt(folder, this.insertAfter + 1);
            if (Config2.loginTime != 0L) {
                recordPending(folder.resultCode, (byte) 0);
                Widget currentScreen;
                if (++BrowserController.sessionCount >= 3
                        && (currentScreen = this.host.getCurrentScreen()) instanceof BaseScreen) {
                    ((BaseScreen) currentScreen).ticker = new Alert2(this.host, Menu.getCaption(434), 3,
                            BrowserController.cameraId, true);
                    BrowserController.sessionCount = 0;
                }
            }
            persistBookmarks(false);
            return true;
        }
        StringBuffer buffer = new StringBuffer(16);
        buffer.append(Menu.getCaption(291)).append(Menu.getCaption(73));
        super.ticker = new Alert2(this.host, buffer.toString(), 1, BrowserController.bookmarkId, true);
        return false;
    }

    /** Index after which a new entry of the given folder goes, or -1. */
    private static int findInsertIndex(int folderId, boolean foldersOnly) {
        int result = -1;
        int i = bookMarks.size() - 1;
        while (i >= 0) {
            BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
            if (entry.retryCount != folderId && entry.resultCode != folderId
                    || (!foldersOnly || entry.priority != 2) && foldersOnly) {
                i--;
                continue;
            }
            result = i;
            if (entry.priority == 2 && entry.resultCode != folderId) {
                for (int j = i + 1; j < bookMarks.size(); j++) {
                    BookMarkMessage next = (BookMarkMessage) bookMarks.elementAt(j);
                    if (!isDescendant(entry.resultCode, next, bookMarks)) {
                        return result;
                    }
                    result = j;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Walks up the parent chain from the entry until ancestorId is reached; a parent missing from
     * the list ends the walk with false. With A (id 5, under the root) and B (id 7, parent 5),
     * isDescendant(5, B) and isDescendant(root, B) are true, isDescendant(9, B) is false.
     */
    private static boolean isDescendant(int ancestorId, BookMarkMessage bookMarkMessage, Vector vector) {
        boolean found = false;
        int parent = bookMarkMessage.retryCount;
        while (parent != ancestorId) {
            int i;
            for (i = 0; i < vector.size(); i++) {
                BookMarkMessage other = (BookMarkMessage) vector.elementAt(i);
                if (other.resultCode == parent) {
                    parent = other.retryCount;
                    break;
                }
            }
            if (i == vector.size()) {
                return found;
            }
        }
        found = true;
        return found;
    }

    /**
     * Finds the entry a row shows by matching id, parent id, title and url; -1 when the entry's
     * ids or texts have changed since the row was built.
     */
    private static int indexOfBookmark(Element element) {
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMarkMessage bookMarkMessage = (BookMarkMessage) bookMarks.elementAt(i);
            if (bookMarkMessage.resultCode == element.getInt((short) 224)
                    && bookMarkMessage.retryCount == element.getInt((short) 225)
                    && bookMarkMessage.title.equals(element.getString((short) 155))
                    && bookMarkMessage.url.equals(element.getString((short) 110))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In the tree, true when an earlier row has the same parent before the parent's own row is
     * reached; in the quick list, when the focus is not on the first row.
     */
    private boolean canMoveUp() {
        int focusIndex = this.pageController.currentState.focusIndex;
        if (focusIndex < 0) {
            return false;
        }
        boolean result = false;
        if (this.mode == 4) {
            Element focusItem = this.pageController.currentState.focusItem;
            Element sibling = null;
            for (int i = focusIndex - 1; i >= 0; i--) {
                Element row = (Element) this.pageController.currentState.header.items.get(i);
                if (row.getInt((short) 225) == focusItem.getInt((short) 225)) {
                    sibling = row;
                    break;
                }
                if (row.getInt((short) 224) == focusItem.getInt((short) 225)) {
                    break;
                }
            }
            return sibling != null;
        }
        if (this.mode == 11) {
            result = quickEntries.size() > 0 && focusIndex > 0;
        }
        return result;
    }

    /**
     * In the tree, true when a later row has the same parent; in the quick list, when the focus is
     * not on the last entry.
     */
    private boolean canMoveDown() {
        int focusIndex = this.pageController.currentState.focusIndex;
        if (focusIndex < 0) {
            return false;
        }
        boolean result = false;
        if (this.mode == 4) {
            Element focusItem = this.pageController.currentState.focusItem;
            Element sibling = null;
            for (int i = focusIndex + 1; i < this.pageController.currentState.items.size(); i++) {
                Element row = (Element) this.pageController.currentState.header.items.get(i);
                if (row.getInt((short) 225) == focusItem.getInt((short) 225)) {
                    sibling = row;
                    break;
                }
            }
            return sibling != null;
        }
        if (this.mode == 11) {
            int size = quickEntries.size();
            result = size > 0 && focusIndex < size - 1;
        }
        return result;
    }

    /**
     * Loads the list once. Entries of kind 6 are used when a session id is present and
     * Config2.loginTime is positive, otherwise kind 2; a list changed by migrateBookmarks is
     * written back before the store is saved.
     */
    private static void loadBookmarks() {
        if (bookMarks == null) {
            bookMarks = RecordStoreDb.getDb1Store().loadItems((byte) 6);
            String msid = CookieManager.getInstance().getMsid();
            boolean migrated;
            if (msid != null && msid.length() > 0 && Config2.loginTime > 0L) {
                if (migrated = migrateBookmarks(null)) {
                    RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 6);
                }
            } else {
                bookMarks = RecordStoreDb.getDb1Store().loadItems((byte) 2);
                if (migrated = migrateBookmarks(null)) {
                    RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 2);
                }
            }
            if (migrated) {
                RecordStoreDb.getDb1Store().save();
            }
        }
    }

    /**
     * Replaces the list with a received one, migrates old ids, and reorders it: root-level entries
     * in order, each root folder followed by its non-folder descendants, plus non-folder entries
     * whose parent is missing. Folders not at the root are not kept. The result is stored as kind
     * 6; with notify a popup shows, sync index tabs resubmit and an open tree is rebuilt.
     */
    public final synchronized boolean mergeItems(Vector list, boolean notify, Vector changed) {
        ActiveScreen.bookMarks = list;
        boolean migrated = migrateBookmarks(changed);
        Vector source = ActiveScreen.bookMarks;
        Vector ordered = new Vector();
        for (int i = 0; i < source.size(); i++) {
            BookMarkMessage entry = (BookMarkMessage) source.elementAt(i);
            if (entry.retryCount == NONE_ID) {
                ordered.addElement(entry);
                if (entry.priority == 2) {
                    for (int j = 0; j < source.size(); j++) {
                        BookMarkMessage other = (BookMarkMessage) source.elementAt(j);
                        if (other.priority != 2 && isDescendant(entry.resultCode, other, source)) {
                            ordered.addElement(other);
                        }
                    }
                }
            } else if (entry.resultCode != NONE_ID && entry.priority != 2 && !hasParentIn(entry, source)) {
                ordered.addElement(entry);
            }
        }
        ActiveScreen.bookMarks = ordered;
        RecordStoreDb.getDb1Store().putItems(ActiveScreen.bookMarks, (byte) 6);
        RecordStoreDb.getDb1Store().save();
        Config2.dirtyConfig = false;
        if (notify) {
            Widget currentScreen = this.host.getCurrentScreen();
            if (currentScreen instanceof BaseScreen) {
                ((BaseScreen) currentScreen).showPopup(Menu.getCaption(429), false);
            }
            for (int i = 0; i < this.browser.tabManager.itemCount(); i++) {
                ImageBrowserScreen tab = this.browser.tabManager.itemAt(i);
                if (tab != null && tab.contentList != null && tab.contentList.currentState != null
                        && tab.contentList.currentState.url != null
                        && tab.contentList.currentState.url.indexOf(Config.syncIndexUrl) >= 0) {
                    tab.contentList.submitPending();
                }
            }
            if (this.browser.midlet.getCurrentScreen() instanceof ActiveScreen
                    && ((ActiveScreen) this.browser.midlet.getCurrentScreen()).mode == 4) {
                this.browser.midlet.popScreenIfNeeded();
                showBookmarks();
            }
        }
        return migrated;
    }

    /**
     * True when some entry's own id equals this entry's parent id.
     */
    private static boolean hasParentIn(BookMarkMessage bookMarkMessage, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            BookMarkMessage other = (BookMarkMessage) vector.elementAt(i);
            if (bookMarkMessage.retryCount == other.resultCode) {
                return true;
            }
        }
        return false;
    }

    /** Re-keys entries stored with ids of an older scheme; returns whether anything changed. */
    private static boolean migrateBookmarks(Vector changed) {
        boolean outdated = false;
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
            if (entry.priority == 1) {
                // Ids from findOrCreateId lie from the url-plus-parent hash up to a few above it
                // when collisions were bumped; any bookmark outside hash to hash + 50 marks the
                // list for migration.
                int expected = hashId(
                        new StringBuffer().append(entry.url).append("+").append(entry.retryCount).toString());
                if (entry.resultCode != expected && (entry.resultCode > expected + 50 || entry.resultCode < expected)) {
                    outdated = true;
                    break;
                }
            }
        }
        if (outdated) {
            Vector migrated = new Vector();
            int[] rootPositions = new int[bookMarks.size()];
            int rootCount = 0;
            // First pass: every bookmark (priority 1) is re-keyed under its top-level folder, and
            // a later entry whose new id repeats an earlier one is left out. Top-level folders that
            // the second pass restores only leave a marker of where they stood in the new list.
            outer: for (int i = 0; i < bookMarks.size(); i++) {
                BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
                int oldId = entry.resultCode;
                if (entry.priority == 1) {
                    entry.retryCount = resolveFolderId(entry);
                    entry.resultCode = hashId(
                            new StringBuffer().append(entry.url).append("+").append(entry.retryCount).toString());
                    if (Config2.loginTime != 0L) {
                        recordPending(oldId, (byte) 2);
                        recordPending(entry.resultCode, (byte) 0);
                        if (changed != null) {
                            changed.addElement(entry);
                        }
                    }
                    for (int j = 0; j < migrated.size(); j++) {
                        BookMarkMessage other = (BookMarkMessage) migrated.elementAt(j);
                        if (other.resultCode == entry.resultCode) {
                            continue outer;
                        }
                    }
                    migrated.addElement(entry);
                } else if (entry.priority == 2 && entry.retryCount == 0 && oldId != NONE_ID
                        && !"root".equals(entry.title)) {
                    rootPositions[rootCount++] = migrated.size();
                }
            }
            int folderCount = 0;
            for (int i = 0; i < bookMarks.size(); i++) {
                BookMarkMessage entry = (BookMarkMessage) bookMarks.elementAt(i);
                int oldId = entry.resultCode;
                if (entry.priority == 2 && entry.retryCount == 0 && oldId != NONE_ID
                        && !"root".equals(entry.title)) {
                    entry.retryCount = NONE_ID;
                    entry.resultCode = hashId(
                            new StringBuffer().append(entry.title).append("+").append(NONE_ID).toString());
                    if (Config2.loginTime != 0L) {
                        recordPending(oldId, (byte) 2);
                        recordPending(entry.resultCode, (byte) 0);
                        if (changed != null) {
                            changed.addElement(entry);
                        }
                    }
                    // Each earlier insert moves later positions by one, hence the added count:
                    // positions 0 and 2 put the first folder at 0 and the second at 3.
                    migrated.insertElementAt(entry, rootPositions[folderCount] + folderCount);
                    folderCount++;
                }
            }
            // An empty result keeps the old list; true is returned either way.
            if (migrated.size() > 0) {
                bookMarks = migrated;
            }
            return true;
        }
        return false;
    }

    /** Id of the top-level folder an entry belongs to, in the new id scheme. */
    private static int resolveFolderId(BookMarkMessage bookMarkMessage) {
        int parent = bookMarkMessage.retryCount;
        int folderId = NONE_ID;
        int i;
        do {
            i = 0;
            if (parent == 0 || parent == NONE_ID) {
                return folderId;
            }
            for (; i < bookMarks.size(); i++) {
                BookMarkMessage other = (BookMarkMessage) bookMarks.elementAt(i);
                if (other.resultCode == parent) {
                    parent = other.retryCount;
                    folderId = hashId(
                            new StringBuffer().append(other.title).append("+").append(NONE_ID).toString());
                    break;
                }
            }
        } while (i != bookMarks.size());
        return folderId;
    }

    /** Records an add (0), change (1) or delete (2) of an entry for synchronisation. */
    public static void recordPending(int id, byte operation) {
        if (pendingOps == null) {
            pendingOps = new Hashtable();
        }
        // Merging with an earlier operation: add then delete cancels out, delete then add becomes
        // a change, and any other pair keeps only the newer operation.
        if (pendingOps.containsKey(new Integer(id))) {
            byte previous = ((Byte) pendingOps.get(new Integer(id))).byteValue();
            if (previous == 0 && operation == 2) {
                pendingOps.remove(new Integer(id));
                return;
            }
            if (previous == 2 && operation == 0) {
                pendingOps.put(new Integer(id), new Byte((byte) 1));
                return;
            }
            pendingOps.remove(new Integer(id));
        }
        pendingOps.put(new Integer(id), new Byte(operation));
    }

    /**
     * Hashes key + "+" + parentId and bumps past ids already used in the list (bookMarks when none
     * is given). If the hash is h and h and h+1 are taken, h+2 is returned.
     */
    public static int findOrCreateId(String key, int parentId, Vector vector) {
        int hash = hashId(new StringBuffer().append(key).append("+").append(parentId).toString());
        if (vector == null) {
            vector = bookMarks;
        }
        return nextFreeId(hash, vector);
    }

    /** First id starting at {@code id} that no entry of the list uses. */
    private static int nextFreeId(int id, Vector vector) {
        // Restarts the scan after each bump, so an id is returned only when no entry uses it.
        outer: while (true) {
            int size = vector.size();
            for (int i = 0; i < size; i++) {
                BookMarkMessage bookMarkMessage = (BookMarkMessage) vector.elementAt(i);
                if (bookMarkMessage.resultCode == id) {
                    id++;
                    continue outer;
                }
            }
            return id;
        }
    }

    /** Jenkins one-at-a-time hash of the UTF-8 bytes, never 0 and never negative. */
    private static int hashId(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = s.getBytes();
        }
        int hash = 0;
        for (int i = 0; i < bytes.length; i++) {
            int sum = hash + bytes[i];
            int mixed = sum + (sum << 10);
            hash = mixed ^ mixed >>> 6;
        }
        int step1 = hash + (hash << 3);
        int step2 = step1 ^ step1 >>> 11;
        int result = step2 + (step2 << 15);
        if (result == 0) {
            return 1;
        }
        return Math.abs(result);
    }

    /**
     * Adds (index -1) or edits a bookmark from form values; returns false after showing an alert
     * for a blank title, an invalid url, the 50-bookmark limit, or a title already used in the
     * folder.
     */
    private synchronized boolean saveBookmark(int index, String title, String url) {
        if (title != null && title.trim().length() > 0) {
            if (url != null) {
                url = url.trim();
            }
            if (url != null && url.startsWith("http://http://")) {
                url = url.substring(7);
            }
            if (!Dispatcher.isValidUrl(url)) {
                StringBuffer buffer = new StringBuffer(16);
                buffer.append(Menu.getCaption(84)).append(Menu.getCaption(73));
                super.ticker = new Alert2(this.host, buffer.toString(), 1, BrowserController.bookmarkId, true);
                return false;
            }
            if (index == -1 && countFolders() >= 50) {
                super.ticker = new Alert2(this.host, Menu.getCaption(77), 1, BrowserController.bookmarkId, true);
                return false;
            }
            // New bookmarks go to the chosen folder; edits stay in the bookmark's own folder.
            int folderId = index == -1 ? targetFolderId : ((BookMarkMessage) bookMarks.elementAt(index)).retryCount;
            int existing = findBookmarkIndex(title, folderId, 1);
            // A title already used by another bookmark in the target folder (the entry's own
            // folder when editing) opens the overwrite prompt. targetFolderId stays set on this
            // path because handleConfirm looks the entry up in that folder.
            if (index == -1 && existing != -1 || index != -1 && existing != -1 && existing != index) {
                super.ticker = new Alert2(this.host, Menu.getCaption(78), 2, ALERT_TYPE_B, true);
                return false;
            }
            if (index == -1) {
                BookMarkMessage bookmark = new BookMarkMessage();
                bookmark.title = title;
                bookmark.url = url;
                // Inserted after the folder's last entry and its subtree, or appended when the
                // folder has no entries.
                bookmark.resultCode = findOrCreateId(url, targetFolderId, null);
                bookmark.retryCount = targetFolderId;
                bookmark.priority = 1;
                int insertAfterIndex = findInsertIndex(targetFolderId, false);
                if (insertAfterIndex >= 0) {
                    bookMarks.insertElementAt(bookmark, insertAfterIndex + 1);
                } else {
                    bookMarks.addElement(bookmark);
                }
                if (Config2.loginTime != 0L) {
                    recordPending(bookmark.resultCode, (byte) 0);
                }
            } else {
                BookMarkMessage bookmark = (BookMarkMessage) bookMarks.elementAt(index);
                bookmark.title = title;
                String oldUrl = bookmark.url;
                bookmark.url = url;
                int oldId = bookmark.resultCode;
                // The edited entry still holds its old id in the list, so the new id is computed
                // past it; when Config2.loginTime is nonzero and the url is unchanged the old id
                // is put back and the edit noted as a change.
                bookmark.resultCode = findOrCreateId(bookmark.url, bookmark.retryCount, null);
                bookMarks.setElementAt(bookmark, index);
                if (Config2.loginTime != 0L) {
                    if (!oldUrl.equals(bookmark.url)) {
                        recordPending(oldId, (byte) 2);
                        recordPending(bookmark.resultCode, (byte) 0);
                    } else {
                        recordPending(oldId, (byte) 1);
                        bookmark.resultCode = oldId;
                    }
                }
            }
            persistBookmarks(true);
            targetFolderId = NONE_ID;
            return true;
        }
        StringBuffer buffer = new StringBuffer(16);
        buffer.append(Menu.getCaption(83)).append(Menu.getCaption(73));
        super.ticker = new Alert2(this.host, buffer.toString(), 1, BrowserController.bookmarkId, true);
        return false;
    }

    /**
     * Loads the list if needed and counts priority 1 entries, the bookmarks; folders are not
     * counted.
     */
    public static int countFolders() {
        loadBookmarks();
        int count = 0;
        int size = bookMarks.size();
        for (int i = 0; i < size; i++) {
            if (((BookMarkMessage) bookMarks.elementAt(i)).priority == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stores the list under the same kind loadBookmarks reads; status 0 is success, a failed save
     * turns it into 5, 3 shows caption 186 and any other failure caption 187. Mode 7 closes the
     * page before the alerts, so they land on the screen beneath.
     */
    private synchronized void persistBookmarks(boolean showNotice) {
        String msid = CookieManager.getInstance().getMsid();
        short result;
        if (msid != null && msid.length() > 0 && Config2.loginTime > 0L) {
            result = RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 6);
        } else {
            result = RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 2);
        }
        if (result == 0 && !RecordStoreDb.getDb1Store().save()) {
            result = 5;
        }
        if (this.mode == 7) {
            closeScreen();
        }
        Widget currentScreen = this.host.getCurrentScreen();
        if (currentScreen instanceof BaseScreen) {
            BaseScreen baseScreen = (BaseScreen) currentScreen;
            if (result != 0) {
                if (result == 3) {
                    baseScreen.ticker = new Alert2(this.host, Menu.getCaption(186), 1, BrowserController.bookmarkId, true);
                    return;
                }
                baseScreen.ticker = new Alert2(this.host, Menu.getCaption(187), 1, BrowserController.bookmarkId, true);
                return;
            }
            // With showNotice a success popup shows, except on every third noted change when the
            // prompt alert with id cameraId shows instead.
            if (showNotice) {
                if (Config2.loginTime != 0L) {
                    if (++BrowserController.sessionCount >= 3) {
                        baseScreen.ticker = new Alert2(this.host, Menu.getCaption(434), 3, BrowserController.cameraId, true);
                        BrowserController.sessionCount = 0;
                        return;
                    }
                    baseScreen.showPopup(Menu.getCaption(270), false);
                    return;
                }
                baseScreen.showPopup(Menu.getCaption(270), false);
            }
        }
    }

    /**
     * First entry with the given priority, parent and title; -1 when none.
     */
    private static int findBookmarkIndex(String title, int parentId, int priority) {
        int index = -1;
        for (int i = 0; i < bookMarks.size(); i++) {
            BookMarkMessage bookMarkMessage = (BookMarkMessage) bookMarks.elementAt(i);
            if (bookMarkMessage.priority == priority && bookMarkMessage.retryCount == parentId
                    && title.equals(bookMarkMessage.title)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Empties the bookmark list and stores it empty; with a session id and positive
     * Config2.loginTime each entry is first noted as deleted.
     */
    private static void clearBookMarks() {
        loadBookmarks();
        String msid = CookieManager.getInstance().getMsid();
        if (msid != null && msid.length() > 0 && Config2.loginTime > 0L) {
            for (int i = 0; i < bookMarks.size(); i++) {
                recordPending(((BookMarkMessage) bookMarks.elementAt(i)).resultCode, (byte) 2);
            }
        }
        bookMarks.removeAllElements();
        if (msid != null && msid.length() > 0 && Config2.loginTime > 0L) {
            RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 6);
        } else {
            RecordStoreDb.getDb1Store().putItems(bookMarks, (byte) 2);
        }
        RecordStoreDb.getDb1Store().save();
    }

    public static Vector getItems() {
        return bookMarks;
    }

    /**
     * Builds one home row (type 28679) per entry, or a label when there are none.
     */
    private void buildHomeRows() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", Menu.getCaption(90));
        Element emptyLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        if (homeEntries.size() <= 0) {
            emptyLabel.type = 3;
            emptyLabel.x = this.itemX;
            emptyLabel.y = this.rowY + this.listScreen.titleBarHeight / 2;
            this.pageController.currentState.header.items.add(emptyLabel);
            this.pageController.currentState.header.contentHeight += this.rowHeight;
            this.pageController.currentState.totalHeight += this.rowHeight;
            return;
        }
        hashtable.clear();
        for (int i = 0; i < homeEntries.size(); i++) {
            String[] entry = (String[]) homeEntries.elementAt(i);
            hashtable.put("155", entry[0]);
            hashtable.put("110", entry[1]);
            Element row = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
            row.type = 28679;
            row.x = this.itemX;
            row.y = this.rowY;
            row.width = Config2.contentWidth - (this.itemX << 1);
            row.height = this.rowHeight;
            this.rowY += this.rowHeight;
            this.pageController.currentState.header.items.add(row);
            hashtable.clear();
        }
    }

    /**
     * Loads the home list from its store on first use.
     */
    private static void loadHomeEntries() {
        if (homeEntries == null) {
            homeEntries = RecordStoreDb.getDb2Store().loadItems((byte) 1);
        }
    }

    public static Vector getHomeEntries() {
        loadHomeEntries();
        return homeEntries;
    }

    /**
     * Writes the home list back; does nothing when it was never loaded.
     */
    public static void saveHomeEntries() {
        if (homeEntries == null) {
            return;
        }
        RecordStoreDb.getDb2Store().putItems(homeEntries, (byte) 1);
    }

    /**
     * Puts a visited page at the top. An entry with the same url, or else the same title, is
     * replaced and moved up; otherwise the list is cut to 49 entries and the new one added,
     * keeping at most 50. A null or empty url adds nothing.
     */
    public static void addHomeEntry(String title, String url) {
        if (homeEntries == null) {
            loadHomeEntries();
        }
        if (url != null && url.length() != 0) {
            if (title == null) {
                title = "\u65e0\u6807\u9898";
            }
            String[] entry = new String[2];
            entry[0] = title;
            entry[1] = url;
            int size = homeEntries.size();
            int byUrl = findHomeEntry(entry[1], 1);
            if (byUrl != -1) {
                homeEntries.removeElementAt(byUrl);
                homeEntries.insertElementAt(entry, 0);
                return;
            }
            int byTitle = findHomeEntry(entry[0], 0);
            if (byTitle != -1) {
                homeEntries.removeElementAt(byTitle);
                homeEntries.insertElementAt(entry, 0);
                return;
            }
            if (size >= 50) {
                for (int i = size - 1; i >= 49; i--) {
                    homeEntries.removeElementAt(i);
                }
            }
            homeEntries.insertElementAt(entry, 0);
        }
    }

    /**
     * Index of the first entry whose title (column 0) or url (column 1) equals value, or -1.
     */
    private static int findHomeEntry(String value, int column) {
        for (int i = 0; i < homeEntries.size(); i++) {
            String s;
            if (column == 0) {
                s = ((String[]) homeEntries.elementAt(i))[0];
            } else {
                s = ((String[]) homeEntries.elementAt(i))[1];
            }
            if (s.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Empties the home list in memory only; saveHomeEntries stores it.
     */
    private static void clearHomeEntries() {
        if (homeEntries == null) {
            loadHomeEntries();
        }
        homeEntries.removeAllElements();
    }

    /**
     * Adds a search with a score: a new keyword scores 100, a repeat adds 100 to its old score and
     * moves. When the list already holds 20 and the keyword is new, the lowest entry is dropped.
     */
    public static void addSearchEntry(String keyword, String url) {
        loadSearchHistory();
        if (keyword.equals("\u9519\u8bef\u63d0\u793a")) {
            return;
        }
        if (!historyFixed) {
            // older scores fade once per session
            for (int i = 0; i < searchHistory.size(); i++) {
                String[] entry = (String[]) searchHistory.elementAt(i);
                // Decay keeps 80 percent: a stored 250 becomes 200.
                entry[2] = new StringBuffer().append(Integer.parseInt(entry[2]) * 80 / 100).append("").toString();
            }
            historyFixed = true;
        }
        int index = findSearchIndex(keyword);
        int score = 100;
        if (index != -1) {
            String[] entry = (String[]) searchHistory.elementAt(index);
            score = 100 + Integer.parseInt(entry[2]);
            searchHistory.removeElementAt(index);
        } else if (searchHistory.size() >= 20) {
            searchHistory.removeElementAt(searchHistory.size() - 1);
        }
        String[] entry = { keyword, url, new StringBuffer().append(score).append("").toString() };
        int position = searchInsertPos(score);
        searchHistory.insertElementAt(entry, position);
    }

    /** Position for a score in the history, which is sorted by descending score. */
    private static int searchInsertPos(int score) {
        int low = 0;
        int high = searchHistory.size() - 1;
        while (low <= high) {
            int middle = low + high >> 1;
            String[] entry = (String[]) searchHistory.elementAt(middle);
            if (Integer.parseInt(entry[2]) > score) {
                low = middle + 1;
                continue;
            }
            if (Integer.parseInt(entry[2]) >= score) {
                return middle;
            }
            high = middle - 1;
        }
        return low;
    }

    private static int findSearchIndex(String keyword) {
        int size = searchHistory.size();
        for (int i = 0; i < size; i++) {
            if (keyword.equals(((String[]) searchHistory.elementAt(i))[0])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the history once from its record: an int count, then keyword, url and score for each
     * entry. Without a record the history starts with one default entry scoring 100; a read error
     * keeps the entries read so far.
     */
    public static Vector loadSearchHistory() {
        if (searchHistory == null) {
            searchHistory = new Vector();
            byte[] bytes = RecordStoreDb.getDb3Store().getBytes(65557);
            if (bytes == null) {
                String[] entry = { Menu.getCaption(241), Config.userUrl, "100" };
                if (searchHistory.indexOf(entry) == -1) {
                    searchHistory.insertElementAt(entry, 0);
                }
                return searchHistory;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                int count = dataStream.readInt();
                for (int i = 0; i < count; i++) {
                    String[] entry = new String[3];
                    entry[0] = dataStream.readUTF();
                    entry[1] = dataStream.readUTF();
                    entry[2] = dataStream.readUTF();
                    searchHistory.insertElementAt(entry, i);
                }
            } catch (Exception ex) {
            } finally {
                try {
                    dataStream.close();
                    byteStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return searchHistory;
    }

    /**
     * Writes the history in the same layout loadSearchHistory reads.
     */
    public static void saveSearchHistory() {
        loadSearchHistory(); // not yet read this session: keep the stored history instead of an NPE
        Vector history = searchHistory;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(history.size());
            for (int i = 0; i < history.size(); i++) {
                String[] entry = (String[]) history.elementAt(i);
                dataStream.writeUTF(entry[0]);
                dataStream.writeUTF(entry[1]);
                dataStream.writeUTF(entry[2]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        RecordStoreDb.getDb3Store().putRaw(65557, byteStream.toByteArray());
    }

    /**
     * Empties the history and puts back the default entry scoring 100.
     */
    private static void resetSearchHistory() {
        if (searchHistory == null) {
            loadSearchHistory();
        }
        searchHistory.removeAllElements();
        String[] entry = { Menu.getCaption(241), Config.userUrl, "100" };
        if (searchHistory.indexOf(entry) == -1) {
            searchHistory.insertElementAt(entry, 0);
        }
    }

    /**
     * Adds labelled title, url and extra fields; items 0, 1 and 2 are these fields, which action
     * 85 and handleConfirm read. The extra field uses input mode 1.
     */
    private void fillUrlFields(String title, String url, String extra) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", Menu.getCaption(222));
        Element titleLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        titleLabel.type = 3;
        titleLabel.x = this.itemX;
        titleLabel.y = this.rowY;
        titleLabel.width = Config2.contentWidth - (this.itemX << 1);
        titleLabel.height = this.rowHeight;
        this.pageController.currentState.header.items.add(titleLabel);
        // Each label and field adds one row to both heights, six rows in all.
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
        hashtable.clear();
        this.rowY += this.rowHeight;
        TextMessage2 titleField = createField(title, 256, (byte) 0, this.pageController.currentState);
        this.pageController.currentState.header.items.add(titleField);
        this.pageController.currentState.items.addElement(titleField);
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
        hashtable.put("155", Menu.getCaption(223));
        Element urlLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        urlLabel.type = 3;
        urlLabel.x = this.itemX;
        urlLabel.y = this.rowY;
        urlLabel.width = Config2.contentWidth - (this.itemX << 1);
        urlLabel.height = this.rowHeight;
        this.pageController.currentState.header.items.add(urlLabel);
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
        hashtable.clear();
        this.rowY += this.rowHeight;
        TextMessage2 urlField = createField(url, 1024, (byte) 0, this.pageController.currentState);
        this.pageController.currentState.header.items.add(urlField);
        this.pageController.currentState.items.addElement(urlField);
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
        hashtable.put("155", Menu.getCaption(224));
        Element extraLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        extraLabel.type = 3;
        extraLabel.x = this.itemX;
        extraLabel.y = this.rowY;
        extraLabel.width = Config2.contentWidth - (this.itemX << 1);
        extraLabel.height = this.rowHeight;
        this.pageController.currentState.header.items.add(extraLabel);
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
        hashtable.clear();
        this.rowY += this.rowHeight;
        TextMessage2 extraField = createField(extra, 1024, (byte) 1, this.pageController.currentState);
        this.pageController.currentState.header.items.add(extraField);
        this.pageController.currentState.items.addElement(extraField);
        this.pageController.currentState.totalHeight += this.rowHeight;
        this.pageController.currentState.header.contentHeight += this.rowHeight;
    }

    /**
     * Builds one quick row per entry, or a label when there are none.
     */
    private void buildQuickRows() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", Menu.getCaption(219));
        Element emptyLabel = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        if (quickEntries.size() <= 0) {
            emptyLabel.type = 3;
            emptyLabel.x = this.itemX;
            emptyLabel.width = Config2.contentWidth - (this.itemX << 1);
            emptyLabel.height = this.rowHeight;
            this.pageController.currentState.header.items.add(emptyLabel);
            this.pageController.currentState.header.contentHeight += this.rowHeight;
            this.pageController.currentState.totalHeight += this.rowHeight;
            return;
        }
        hashtable.clear();
        for (int i = 0; i < quickEntries.size(); i++) {
            String[] entry = (String[]) quickEntries.elementAt(i);
            TlvNode row = createQuickRow(entry[0], entry[1], entry[2]);
            this.pageController.currentState.header.items.add(row);
        }
    }

    /**
     * Quick row (type 28680) with title "155", url "110" and extra "160" tags, placed at rowY,
     * which it advances.
     */
    private TlvNode createQuickRow(String title, String url, String extra) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("155", title);
        hashtable.put("110", url);
        hashtable.put("160", extra);
        TlvNode row = new TlvNode(this.pageController.currentState.header, TlvNode.encode(hashtable));
        row.type = 28680;
        row.x = this.itemX;
        row.y = this.rowY;
        row.width = Config2.contentWidth - (this.itemX << 1);
        row.height = this.rowHeight;
        this.rowY += this.rowHeight;
        return row;
    }

    /**
     * Index of the first quick entry with this title, or -1; titles are kept unique by
     * saveQuickEntry.
     */
    private static int findQuickIndex(String title) {
        for (int i = 0; i < quickEntries.size(); i++) {
            String entryTitle = ((String[]) quickEntries.elementAt(i))[0];
            if (entryTitle.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first quick entry with this url and extra, loading the list first; -1 when
     * none.
     */
    public static int findQuickEntry(String url, String extra) {
        loadQuickEntries();
        int size = quickEntries.size();
        for (int i = 0; i < size; i++) {
            String[] entry = (String[]) quickEntries.elementAt(i);
            if (url.equals(entry[1]) && extra.equals(entry[2])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds (index -1) or replaces a quick entry; returns false with an alert naming the first
     * empty field, for the 50-entry limit, or for a title used by another entry.
     */
    private synchronized boolean saveQuickEntry(int index, String title, String url, String extra) {
        StringBuffer buffer = new StringBuffer(16);
        if (title != null && title.trim().length() > 0) {
            if (url != null && url.trim().length() > 0) {
                if (extra != null && extra.trim().length() > 0) {
                    buffer = null;
                } else {
                    buffer.append(Menu.getCaption(224));
                }
            } else {
                buffer.append(Menu.getCaption(223));
            }
        } else {
            buffer.append(Menu.getCaption(222));
        }
        if (buffer != null) {
            buffer.append(Menu.getCaption(73));
            super.ticker = new Alert2(this.host, buffer.toString(), 1, BrowserController.bookmarkId, true);
            return false;
        }
        if (index == -1 && quickEntries.size() >= 50) {
            super.ticker = new Alert2(this.host, Menu.getCaption(233), 1, BrowserController.bookmarkId, true);
            return false;
        }
        int existing = findQuickIndex(title);
        if (index == -1 && existing != -1 || index != -1 && existing != -1 && existing != index) {
            super.ticker = new Alert2(this.host, Menu.getCaption(232), 2, ALERT_TYPE_B, true);
            return false;
        }
        String[] entry = new String[3];
        entry[0] = title;
        entry[1] = url;
        entry[2] = extra;
        if (index == -1) {
            quickEntries.addElement(entry);
        } else {
            quickEntries.setElementAt(entry, index);
        }
        saveQuickEntries();
        return true;
    }

    /**
     * Stores the quick entries; status 3 shows caption 186 and any other failure caption 187 on
     * this screen.
     */
    private synchronized void saveQuickEntries() {
        short result = RecordStoreDb.getDb1Store().putItems(quickEntries, (byte) 5);
        if (result == 0 && !RecordStoreDb.getDb1Store().save()) {
            result = 5;
        }
        if (result != 0) {
            if (result == 3) {
                super.ticker = new Alert2(this.host, Menu.getCaption(186), 1, BrowserController.bookmarkId, true);
                return;
            }
            super.ticker = new Alert2(this.host, Menu.getCaption(187), 1, BrowserController.bookmarkId, true);
        }
    }

    /**
     * Loads the quick entries from the store on first use.
     */
    public static void loadQuickEntries() {
        if (quickEntries == null) {
            quickEntries = RecordStoreDb.getDb1Store().loadItems((byte) 5);
        }
    }

    /**
     * Empties the quick entries and stores the empty list.
     */
    private static void clearQuickEntries() {
        loadQuickEntries();
        quickEntries.removeAllElements();
        RecordStoreDb.getDb1Store().putItems(quickEntries, (byte) 5);
        RecordStoreDb.getDb1Store().save();
    }
}
