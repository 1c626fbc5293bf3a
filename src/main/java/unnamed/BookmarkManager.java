/*
 * Runs a multi-purpose list screen whose layout, menus and key handling are chosen by screenType.
 * It covers a folder tree of bookmarks, recent pages, named shortcuts, a key-binding table, pages
 * built from resources for settings, clearing data and notifications, and a statistics page.
 * Bookmarks live in one static flat Vector of SyncItem in which a folder is followed directly by
 * its descendants. Rows on screen carry an item's id, parent id, title and url as properties 224,
 * 225, 155 and 110, and indexOfItem maps a row back to its entry. Each edit changes the vector,
 * rebuilds or shifts the affected rows and persists through DataStore; once AppConfig.lastSync is
 * non-zero it also records id changes in pendingOps. Nested forms are entered with pushHistory and
 * left with popHistory, which swap the page and restore screenType and titleId.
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

/**
 * Extends AlertScreen, whose menu, popupMenu, dialog, leftCommand and rightCommand fields this
 * class fills in buildLeftMenu, showContextMenu and buildCommands, and whose onAction it extends.
 * It also listens for the commands of the folder-name TextBox opened by showTextBox.
 */
public final class BookmarkManager extends AlertScreen implements CommandListener {
    private Host host;
    private Task task;
    private NavigatorImpl navigator;
    public ListView listView;
    /**
     * Left inset of every row; row widths subtract it on both sides, so a row spans
     * AppConfig.contentWidth minus twice this value.
     */
    private int margin = 8;
    /**
     * One row is one font line plus 6 pixels. All y arithmetic for inserting, removing and moving
     * rows assumes every row has exactly this height, and shiftItems recomputes the same step from
     * the font.
     */
    private int rowHeight = Fonts.font().getHeight() + 6;
    /**
     * Running y of the next row to be created. The make helpers place a row at it and most advance
     * it by rowHeight, so prepare and clearList reset it to 0 before a list is built from the top.
     */
    private int y = 0;
    /**
     * Dialog type ids for the reset-settings and clear-data confirmations; buildCommands maps them
     * to actions 200 and 218 on the left soft key, so that mapping depends on no other dialog
     * using these type values.
     */
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    /**
     * Choice controls of the settings page, looked up by key in loadSettings. Each value is an
     * index into the control's items; loadSettings writes AppConfig into these indexes and action
     * 209 reads them back.
     */
    private Setting option57;
    private Setting option58;
    private Setting option59;
    private Setting option145;
    private Setting option148;
    private Setting option199;
    private Setting option275;
    private Setting option208;
    private Setting option238;
    private Setting option243;
    private Setting option271;
    private Setting option396;
    private Setting option426;
    /**
     * Set only by the single-argument constructor and returned by instance().
     */
    private static BookmarkManager instance;
    /**
     * Copy of mainScreen.restored taken in prepare; leave writes it back and, when it was set,
     * also calls setLoading(false) on the current Theme.
     */
    private boolean savedFlag;
    /**
     * Rows of the notify page found by key in showNotify: four check boxes ticked from
     * RequestQueue notifyIds 101, 102, 106 and 107, and notifyE, a numeric field for the interval
     * that several handlers set back to 5 when it is empty or zero.
     */
    private FieldRow notifyA;
    private FieldRow notifyB;
    private FieldRow notifyC;
    private FieldRow notifyD;
    private FieldRow notifyE;
    private RequestQueue connection;
    /**
     * Labels of the source navigator's entries, shown by showSourceList for type 3 and kept in
     * step with the navigator when an entry is removed.
     */
    private Vector itemNames;
    /**
     * Chooses layout, menus, soft keys and key handling. pushHistory stores it on the page as a
     * decimal string tag and popHistory parses it back, so a nested form can return to the list it
     * came from.
     */
    public int screenType;
    private int titleId;
    public static boolean keypadMode = true;
    /**
     * Key bindings as int[]{action id, key character code, label text id}, in the order of
     * defaultKeyMap; key 32, a space, marks an action that has no key.
     */
    private Vector keyMap = null;
    /**
     * How many rows at the top of the keypad page are editable bindings; rows past it are fixed
     * hints. syncKeyLabels and swapKey only touch rows below this count.
     */
    private int keyMapCount;
    /**
     * One String[]{label, key character} per keypad row, editable rows first; swapKey edits the
     * second column and syncKeyLabels copies it back into keyMap.
     */
    private Vector keyLabels;
    /**
     * Row selected on the first paint; for type 3 it is also the entry handed back to the main
     * screen by leave.
     */
    public int selectedIndex = 0;
    private NavigatorImpl sourceNavigator;
    /**
     * Dialog type ids passed to MessageBox and compared in onDialogResult to decide what a
     * confirmation does: delete the selection, or overwrite an existing entry with the same name.
     */
    private static final int REQUEST_DELETE = MessageBox.nextId();
    private static final int REQUEST_EDIT = MessageBox.nextId();
    /**
     * Bookmark id to pending operation byte. Call sites record 0 for a newly added id, 1 for an id
     * whose item changed in place and 2 for an id that was removed; recordPending merges repeated
     * records for one id.
     */
    public static Hashtable pendingOps;
    /**
     * All bookmarks and folders in one flat list ordered as a tree walk, each folder followed
     * directly by all its descendants. moveRange, removeRun and indexOfFolderEnd scan forward from
     * a folder and stop at the first non-descendant, so every change has to keep descendants
     * contiguous.
     */
    private static Vector bookmarks;
    /**
     * Index after which checkAdd inserted the latest folder, the end of the last top-level folder
     * block; the Back command reads the new folder at insertPos + 1.
     */
    private int insertPos = -1;
    /**
     * Set when a folder is moved or deleted, or an item is moved into another folder, and not set
     * back to false afterwards. While set, moves rearrange bookmarks through moveRange so
     * descendants travel with their folder, and removeRun only removes anything while it is set.
     */
    private boolean dirty;
    // 819087957 is the id of the root folder
    private static int pendingId = 819087957;
    /**
     * Pages left behind by pushHistory, newest last; popHistory restores the top one. Created
     * lazily, so it is null until the first nested form opens.
     */
    private Vector historyStack;
    /**
     * Recent pages as String[]{title, url}, newest first and at most 50, loaded lazily from
     * history store slot 1.
     */
    private static Vector recentList;
    /**
     * Byte passed to CodecUtil.save when a recent entry opened from type 9 succeeds; only the type
     * 9 setup assigns it.
     */
    private int sourceKind = 1;
    /**
     * Shortcuts as String[]{name, url, extra}, held to 50 by saveShortcut, stored in bookmark
     * store slot 5 and loaded lazily by ensureShortcuts.
     */
    public static Vector shortcuts;
    private static Command cmdCancel = new Command(Menu.text(1), 2, 2);
    /**
     * cmdOk and cmdBack share label and priority but are separate objects; showTextBox attaches
     * cmdOk when the box opens with a name (rename) and cmdBack when it opens empty (create), and
     * commandAction tells them apart.
     */
    private static Command cmdOk = new Command(Menu.text(0), 1, 1);
    private static Command cmdBack = new Command(Menu.text(0), 1, 1);
    private static Command cmdBrowse = new Command(Menu.text(18), 1, 3);
    private static Command cmdClear = new Command(Menu.text(10), 1, 4);
    /**
     * Area filled by CodecUtil.paint on each paint; the title bar is drawn only when it contains
     * the screen's top-left corner.
     */
    private Rect clip = new Rect();
    private static final int REQUEST_RESET = MessageBox.nextId();
    /**
     * Height of one line on the statistics page: the space between the top and bottom gaps split
     * into nine slots. Set by the type 2 constructor and read only by paint.
     */
    private static int lineHeight;
    /**
     * Readings of HttpConnector.nowMillis() and uptime() taken by resetStats (base) and by
     * initStats or resetStats at start (session); openStats subtracts them from fresh readings to
     * build startedText and totalText.
     */
    private static long baseTimeA;
    private static long baseTimeB;
    private static long sessionA;
    private static long sessionB;
    /**
     * Preformatted statistics values drawn by paint for type 2; initStats, resetStats and
     * openStats fill them, so they stay empty until one of those runs.
     */
    private static String elapsedText = "";
    private static String startedText = "";
    private static String totalText = "";
    private static String sizeText = "";
    private static DataStore store = DataStore.instance();
    public static Vector extraList;
    /**
     * History entries as String[]{key, value, score}, the score kept as decimal text, ordered by
     * descending score and capped at 20 by addUrlHistory; stored in DataStore slot 65557.
     */
    private static Vector urlHistory;
    /**
     * Whether the scores were already scaled down in this run; addUrlHistory does it once, on its
     * first call.
     */
    private static boolean urlHistoryScaled = false;

    public static BookmarkManager instance() {
        return instance;
    }

    /**
     * Only this constructor publishes the instance returned by instance().
     */
    public BookmarkManager(Host host) {
        super(host.display);
        this.host = host;
        instance = this;
    }

    /**
     * Sets per-type state before a show call: type 2 sizes the statistics lines, type 1 loads
     * saved key bindings over the defaults, types 4 and 7 load bookmarks and drop the root entry,
     * and type 9 keeps sourceKind. Other types need nothing here.
     */
    public BookmarkManager(Host host, int screenType, int titleId, int sourceKind) {
        super(host.display);
        this.host = host;
        this.screenType = screenType;
        this.titleId = titleId;
        if (screenType == 2) {
            // Type 2 draws directly in paint without a list, so it only needs the display bounds
            // and the line height.
            this.bounds = this.display.currentBounds();
            // Example: a bounds height of 320 with both gaps 20 leaves 280, giving lines of 31
            // pixels.
            lineHeight = (this.bounds.height - Painter.bottomGap - Painter.topGap) / 9;
            return;
        }
        if (screenType == 1 && this.keyMap == null) {
            BookmarkManager manager = this;
            // Defaults first, so actions missing from the saved data keep their default keys, and
            // label ids, which are not stored, always come from here.
            this.keyMap = defaultKeyMap();
            // Slot 65554 holds what saveKeyMapTo writes: keypadMode, a count, then that many pairs
            // of action id and key code. With no stored data the defaults stay.
            byte[] data = DataStore.instance().readBytes(65554);
            if (data != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream stream1 = new DataInputStream(stream);
                try {
                    keypadMode = stream1.readBoolean();
                    int count = stream1.readInt();
                    int i1 = 0;
                    while (i1 < count) {
                        int action = stream1.readInt();
                        int key = stream1.readInt();
                        // Saved action 147 is applied to action 157; 147 does not occur in
                        // defaultKeyMap.
                        if (action == 147) {
                            action = 157;
                        }
                        int found = 0;
                        int i3 = 0;
                        // Looks up the action in keyMap; the pair index advances once per pair
                        // whether the action is found or not, so pairs with unknown actions are
                        // skipped.
                        while (true) {
                            if (i3 < manager.keyMap.size()) {
                                if (action != ((int[]) manager.keyMap.elementAt(i3))[0]) {
                                    i3++;
                                    continue;
                                }
                                found = 1;
                            }
                            if (found != 0) {
                                // Any entry already holding this key is cleared to 32 first, so
                                // after the assignment below the key is bound to this action
                                // alone. Example: the saved pair (157, 49) clears action 8's
                                // default '1' and then binds '1' to 157.
                                for (int i4 = 0; i4 < manager.keyMap.size(); i4++) {
                                    if (key == ((int[]) manager.keyMap.elementAt(i4))[1]) {
                                        ((int[]) manager.keyMap.elementAt(i4))[1] = 32;
                                    }
                                }
                                for (int i4 = 0; i4 < manager.keyMap.size(); i4++) {
                                    if (((int[]) manager.keyMap.elementAt(i4))[0] == action) {
                                        ((int[]) manager.keyMap.elementAt(i4))[1] = key;
                                        break;
                                    }
                                }
                            }
                            i1++;
                            break;
                        }
                    }
                } catch (Exception e1) {
                    try {
                        stream1.close();
                        stream.close();
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                } catch (Throwable e1) {
                    try {
                        stream1.close();
                        stream.close();
                    } catch (Exception e2) {
                    }
                    throw e1;
                }
                try {
                    stream1.close();
                    stream.close();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
        } else {
            if (screenType == 4 || screenType == 7) {
                // Loads bookmarks on first use; the list is static, so later screens reuse it.
                ensureLoaded();
                // Removes the root folder's own entry if the stored list has one, so rows show
                // only real items; the folder chooser draws its own synthetic root row instead.
                for (int i1 = 0; i1 < bookmarks.size(); i1++) {
                    SyncItem item;
                    if ((item = (SyncItem) bookmarks.elementAt(i1)).id == 819087957) {
                        bookmarks.removeElementAt(i1);
                    }
                }
                return;
            }
            if (screenType == 9) {
                // Only the recent list records which kind of source it was opened for.
                this.sourceKind = sourceKind;
            }
        }
    }

    /**
     * Type 3 picker over the entries of source, titled with text 122; selected is both the marked
     * row and the row selected on first paint.
     */
    public BookmarkManager(Host host, int i1, int i2, NavigatorImpl source, int selected) {
        super(host.display);
        this.host = host;
        this.screenType = 3;
        this.titleId = 122;
        this.selectedIndex = selected;
        this.sourceNavigator = source;
        this.itemNames = new Vector();
        for (int i3 = 0; i3 < source.count(); i3++) {
            this.itemNames.addElement(source.get(i3).label());
        }
    }

    /**
     * Shows the shortcut list: one row per entry, or a placeholder, with the page height set to
     * entries times rowHeight so scrolling covers them all.
     */
    public final void showShortcuts() {
        this.prepare();
        ensureShortcuts();
        this.buildShortcutList();
        this.listView.page.height = shortcuts.size() * this.rowHeight;
        this.listView.page.content.contentHeight = shortcuts.size() * this.rowHeight;
        this.listView.page.update();
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Shows the shortcut form with name, url and extra fields pre-filled from the arguments; the
     * page gets tag 13, the screen type of the new-shortcut form.
     */
    public final void showEditor(String s, String s1, String s2) {
        this.prepare();
        ensureShortcuts();
        this.addEditorFields(s, s1, s2);
        this.listView.page.screenTag = "13";
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Shows the recent list; loadRecent must run before buildRecentList, which reads recentList,
     * and bookmarks are loaded as well.
     */
    public final void showRecent() {
        this.prepare();
        loadRecent();
        ensureLoaded();
        this.buildRecentList();
        this.listView.page.height = recentList.size() * this.rowHeight;
        this.listView.page.content.contentHeight = recentList.size() * this.rowHeight;
        this.listView.page.update();
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Shows the bookmark form with title and url pre-filled; the folder button appears unless
     * screenType is 5.
     */
    public final void showEditorFields(String s, String s1) {
        this.prepare();
        this.addFields(this.listView.page, s, s1);
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Appends the bookmark form to page: title label and field (up to 256 characters), url label
     * and field (up to 1024) and, except in the edit type 5, a folder label and a button. The
     * layout then holds rows 0 to 5 and fields 0 to 2, the positions case 158 uses when it
     * replaces the button with the chosen folder's name.
     */
    private void addFields(HistoryEntry page, String s, String s1) {
        ListItem titleLabel = this.makeLabel(Menu.text(83), page);
        page.content.layout.add(titleLabel);
        FieldRow titleField = this.makeField(s, 256, (byte) 0, page);
        page.content.layout.add(titleField);
        page.fields.addElement(titleField);
        ListItem urlLabel = this.makeLabel(Menu.text(84), page);
        page.content.layout.add(urlLabel);
        FieldRow urlField = this.makeField(s1, 1024, (byte) 0, page);
        page.content.layout.add(urlField);
        page.fields.addElement(urlField);
        if (this.screenType != 5) {
            ListItem folderLabel = this.makeLabel(Menu.text(289), page);
            page.content.layout.add(folderLabel);
            ListItem folderButton = this.makeButton(Menu.text(290), page);
            page.content.layout.add(folderButton);
            page.fields.addElement(folderButton);
        }
        // Height comes from listView.page's layout; every caller passes listView.page, so it
        // matches the page being filled.
        page.height = this.rowHeight * this.listView.page.content.layout.size();
        page.content.contentHeight = this.rowHeight * this.listView.page.content.layout.size();
    }

    /**
     * Fills the folder chooser: a synthetic root row, then every folder directly under the root,
     * indented by 10 pixels. The row whose id equals folderId becomes the selection, so the item's
     * current folder shows as chosen. Only one level of folders can be picked.
     */
    private void addFolderList(HistoryEntry page, int folderId) {
        int x = this.margin;
        SyncItem root;
        (root = new SyncItem()).title = "\u6839\u76ee\u5f55";
        root.url = "";
        root.kind = 2;
        // The root id lets case 158 set pendingId back to the root when this row is chosen.
        root.id = 819087957;
        root.parentId = 0;
        ListItem rootRow = this.makeItemRow(x, root);
        page.content.layout.add(rootRow);
        page.fields.addElement(rootRow);
        x += 10;
        for (int i2 = 0; i2 < bookmarks.size(); i2++) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i2)).parentId == 819087957 && item.kind == 2) {
                ListItem row = this.makeItemRow(x, item);
                if (item.id == folderId) {
                    page.selectedEntry = row;
                    // The layout size before the add is the index this row is about to take.
                    page.selectedIndex = page.content.layout.size();
                }
                page.content.layout.add(row);
                page.fields.addElement(row);
            }
        }
        page.height = page.content.layout.size() * this.rowHeight;
        page.content.contentHeight = page.content.layout.size() * this.rowHeight;
    }

    public final void showRootList() {
        this.prepare();
        this.buildRootList();
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Lists the items directly under the root, one row each; the contents of a folder are inserted
     * later by moveNext when the folder is opened.
     */
    private void buildRootList() {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", Menu.text(168));
        ListEntry placeholder = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable));
        // With no bookmarks a text placeholder takes the first slot and the page grows by one row
        // to show it.
        if (bookmarks.size() <= 0) {
            placeholder.type = 3;
            placeholder.x = this.margin;
            placeholder.y = this.y + this.navigator.width / 2;
            this.listView.page.content.layout.add(placeholder);
            this.listView.page.content.contentHeight += this.rowHeight;
            this.listView.page.height += this.rowHeight;
            return;
        }
        for (int i1 = 0; i1 < bookmarks.size(); i1++) {
            SyncItem item;
            // normalizeItem can move an orphan link to the root before the parent test, so such a
            // link is listed here.
            normalizeItem(item = (SyncItem) bookmarks.elementAt(i1));
            if (item.parentId == 819087957) {
                this.listView.page.content.layout.add(this.makeSyncRow(item));
                this.listView.page.content.contentHeight += this.rowHeight;
                this.listView.page.height += this.rowHeight;
                this.y += this.rowHeight;
            }
        }
        this.listView.page.update();
    }

    /**
     * Moves an orphan link, one whose parent id matches no entry, to the root and gives it a new
     * id from its url and the root id. Once a sync has happened, the old id is recorded as removed
     * and the new id as added. The root entry, folders and links already under the root are left
     * as they are.
     */
    private static void normalizeItem(SyncItem item) {
        if (item.id != 819087957 && item.kind != 2 && item.parentId != 819087957) {
            for (int i1 = 0; i1 < bookmarks.size(); i1++) {
                SyncItem other = (SyncItem) bookmarks.elementAt(i1);
                if (item.parentId == other.id) {
                    return;
                }
            }
            item.parentId = 819087957;
            int oldId = item.id;
            item.id = nextFreeId(item.url, 819087957, null);
            if (AppConfig.lastSync != 0L) {
                recordPending(oldId, (byte) 2);
                recordPending(item.id, (byte) 0);
            }
            return;
        }
    }

    /**
     * Chooser row of type 28678 carrying the folder's id in 224 and parent in 225, from which case
     * 158 reads the chosen folder; it advances y.
     */
    private ListItem makeItemRow(int x, SyncItem item) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", item.title);
        hashtable.put("224", new StringBuffer().append(item.id).append("").toString());
        hashtable.put("225", new StringBuffer().append(item.parentId).append("").toString());
        ListItem row;
        (row = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 28678;
        row.x = x;
        row.y = this.y;
        row.width = AppConfig.contentWidth - 2 * this.margin;
        row.height = this.rowHeight;
        this.y += this.rowHeight;
        return row;
    }

    /**
     * Static text row placed half the navigator width below the running y; it takes one row
     * height.
     */
    private ListItem makeLabel(String s, HistoryEntry page) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", s);
        ListItem row;
        (row = new ListItem(page.content, ListItem.fromTable(hashtable))).type = 3;
        row.x = this.margin;
        row.y = this.y + this.navigator.width / 2;
        this.y += this.rowHeight;
        hashtable.clear();
        return row;
    }

    private ListItem makeButton(String s, HistoryEntry page) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", s);
        ListItem row;
        (row = new ListItem(page.content, ListItem.fromTable(hashtable))).type = 28677;
        row.x = this.margin;
        row.y = this.y;
        row.width = AppConfig.contentWidth - 2 * this.margin;
        row.height = this.rowHeight;
        this.y += this.rowHeight;
        return row;
    }

    /**
     * Editable text row; property 123 holds the maximum length as text, e.g. 256 for titles and
     * 1024 for urls, and the row takes one row height.
     */
    private FieldRow makeField(String value, int maxLength, byte inputMode, HistoryEntry page) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("123", new StringBuffer().append(maxLength).append("").toString());
        FieldRow field;
        (field = new FieldRow(page.content, ListItem.fromTable(hashtable))).type = 30;
        field.inputMode = inputMode;
        field.x = this.margin;
        field.y = this.y;
        field.width = AppConfig.contentWidth - 2 * this.margin;
        field.height = this.rowHeight;
        field.value = value;
        this.y += this.rowHeight;
        return field;
    }

    /**
     * Row for one bookmark item: folders get type 28675 and links 28676, the types the menus,
     * delete and move code test. Property 226 holds the folder's child count at creation, so a
     * folder row is rebuilt whenever its children change. It does not advance y; callers place it.
     */
    private ListItem makeSyncRow(SyncItem item) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", item.title);
        hashtable.put("110", item.url);
        hashtable.put("224", new StringBuffer().append(item.id).append("").toString());
        hashtable.put("225", new StringBuffer().append(item.parentId).append("").toString());
        hashtable.put("226", new StringBuffer().append(countChildren(item.id)).append("").toString());
        ListItem row = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable));
        if (item.kind == 2) {
            row.type = 28675;
        } else {
            row.type = 28676;
        }
        row.x = this.margin;
        row.y = this.y;
        row.width = AppConfig.contentWidth - (this.margin << 1);
        row.height = this.rowHeight;
        row.wrap = false;
        return row;
    }

    /**
     * Counts direct children only, by a full scan of bookmarks.
     */
    private static int countChildren(int parentId) {
        int count = 0;
        for (int i3 = 0; i3 < bookmarks.size(); i3++) {
            if (parentId == ((SyncItem) bookmarks.elementAt(i3)).parentId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Type 3 list: rows inset by 11 pixels, the row at selectedIndex given align 3, then shown
     * with a height that fits every entry.
     */
    public final void showSourceList() {
        this.prepare();
        Hashtable hashtable = new Hashtable();
        for (int i1 = 0; i1 < this.itemNames.size(); i1++) {
            hashtable.put("155", this.itemNames.elementAt(i1));
            ListItem row;
            (row = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 28674;
            row.x = this.margin + 11;
            row.y = this.y;
            row.width = AppConfig.contentWidth - 11 - 2 * this.margin;
            row.height = this.rowHeight;
            if (i1 == this.selectedIndex) {
                row.align = 3;
            }
            this.listView.page.content.layout.add(row);
            this.y += this.rowHeight;
            hashtable.clear();
        }
        this.listView.page.height = this.itemNames.size() * this.rowHeight;
        this.listView.page.content.contentHeight = this.itemNames.size() * this.rowHeight;
        this.listView.page.update();
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Builds the keypad page: one editable row per keyMap entry followed by eleven fixed hint
     * rows, then shows it.
     */
    public final void showKeypad() {
        this.prepare();
        // Rows below keyMapCount are the editable bindings; swapKey and syncKeyLabels rely on
        // their order matching keyMap.
        this.keyMapCount = this.keyMap.size();
        Vector keys = this.keyMap;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < keys.size(); i1++) {
            int labelId = ((int[]) keys.elementAt(i1))[2];
            int key = ((int[]) keys.elementAt(i1))[1];
            // An unbound action shows its key 32 as a space.
            vector.addElement(new String[]{Menu.text(labelId), String.valueOf((char) key)});
        }
        // The fixed hints differ with option145Enabled; both sets pair the keys 1 to 9, 0 and '*'
        // with texts.
        if (AppConfig.option145Enabled) {
            vector.addElement(new String[]{Menu.text(385), "1"});
            vector.addElement(new String[]{Menu.text(142), "2"});
            vector.addElement(new String[]{Menu.text(138), "3"});
            vector.addElement(new String[]{Menu.text(386), "4"});
            vector.addElement(new String[]{Menu.text(262), "5"});
            vector.addElement(new String[]{Menu.text(139), "6"});
            vector.addElement(new String[]{Menu.text(388), "7"});
            vector.addElement(new String[]{Menu.text(45), "8"});
            vector.addElement(new String[]{Menu.text(387), "9"});
            vector.addElement(new String[]{Menu.text(259), "0"});
            vector.addElement(new String[]{Menu.text(389), "*"});
        } else {
            vector.addElement(new String[]{Menu.text(262), "1"});
            vector.addElement(new String[]{Menu.text(263), "2"});
            vector.addElement(new String[]{Menu.text(387), "3"});
            vector.addElement(new String[]{Menu.text(385), "4"});
            vector.addElement(new String[]{Menu.text(0), "5"});
            vector.addElement(new String[]{Menu.text(386), "6"});
            vector.addElement(new String[]{Menu.text(22), "7"});
            vector.addElement(new String[]{Menu.text(264), "8"});
            vector.addElement(new String[]{Menu.text(142), "9"});
            vector.addElement(new String[]{Menu.text(42), "0"});
            vector.addElement(new String[]{Menu.text(45), "*"});
        }
        this.keyLabels = vector;
        Hashtable hashtable = new Hashtable();
        int stringWidth = Fonts.font().stringWidth("#");
        for (int i1 = 0; i1 < this.keyLabels.size(); i1++) {
            String[] ss = (String[]) this.keyLabels.elementAt(i1);
            int keyX;
            // Editable row: a '#' marker, then a one-character field with inputMode 14 showing the
            // bound key, centred in the row; since rowHeight is one font height plus 6, the field
            // sits 3 pixels below the row top.
            if (i1 < this.keyMapCount) {
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
                hashtable.put("155", "#");
                ListEntry hashRow;
                (hashRow = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
                hashRow.x = this.margin;
                hashRow.y = this.y;
                hashRow.width = stringWidth;
                hashRow.height = this.rowHeight;
                this.listView.page.content.layout.add(hashRow);
                // The key column starts after the marker: margin plus 4 plus the width of '#'.
                keyX = this.margin + 4 + stringWidth;
                hashtable.clear();
                hashtable.put("123", "1");
                FieldRow field;
                (field = new FieldRow(this.listView.page.content, ListItem.fromTable(hashtable))).type = 30;
                field.inputMode = 14;
                field.x = keyX;
                field.y = this.y + (this.rowHeight - Fonts.font().getHeight()) / 2;
                field.value = ss[1];
                field.width = Fonts.font().getHeight();
                field.height = Fonts.font().getHeight();
                this.listView.page.content.layout.add(field);
                this.listView.page.fields.addElement(field);
            } else {
                // Fixed rows show their key as plain text in the same column, so both kinds line
                // up.
                keyX = this.margin + 4 + stringWidth;
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
                hashtable.put("155", ss[1]);
                ListEntry keyRow;
                (keyRow = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
                keyRow.x = keyX;
                keyRow.y = this.y;
                keyRow.width = stringWidth;
                keyRow.height = this.rowHeight;
                this.listView.page.content.layout.add(keyRow);
            }
            hashtable.clear();
            // Label column: key column plus margin plus 20, i.e. 40 + w with margin 8 and marker
            // width w.
            int labelX = keyX + (this.margin + 20);
            hashtable.put("155", ss[0]);
            // Labels use colors[10] for fixed hint rows, and for every row while keypadMode is
            // off.
            if (i1 >= this.keyMapCount || !keypadMode) {
                hashtable.put("7", new StringBuffer().append(Fonts.colors[10]).append("").toString());
            }
            ListEntry labelRow;
            (labelRow = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
            labelRow.x = labelX;
            labelRow.y = this.y;
            labelRow.width = Fonts.font().stringWidth(ss[0]);
            labelRow.height = this.rowHeight;
            this.listView.page.content.layout.add(labelRow);
            this.y += this.rowHeight;
        }
        this.listView.page.height = this.keyLabels.size() * this.rowHeight;
        this.listView.page.content.contentHeight = this.keyLabels.size() * this.rowHeight;
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Closes this screen: clears the Host page flags and AppConfig.editing, releases the list,
     * goes back on the display and repaints the main screen; for type 3 it first selects
     * selectedIndex there. Handlers call it as their last step on this screen.
     */
    public final void leave() {
        Host.editorShown = false;
        Host.errorShown = false;
        Host.loadingShown = false;
        AppConfig.editing = false;
        if (this.savedFlag) {
            Theme.current().setLoading(false);
        }
        Theme.release(this.listView);
        this.host.display.back();
        if (this.screenType == 3) {
            this.host.mainScreen.current = null;
            this.host.mainScreen.selectKey(this.selectedIndex);
            this.host.mainScreen.currentFrame().view.setCursor(this.bounds.width, this.bounds.height, 2 * Painter.topGap);
            Painter.setImage(null, 0L);
        }
        // Restores the flag copied in prepare.
        this.host.mainScreen.restored = this.savedFlag;
        this.host.mainScreen.currentFrame().view.invalidate();
        this.host.mainScreen.currentFrame().view.repaint();
        if (this.host.mainScreen.mode == 1) {
            this.host.mainScreen.refreshMode();
        }
        this.refresh();
    }

    /**
     * Starts a new empty page: a new navigator, task and list view sized to the display between
     * the gaps, or for type 3 to a panel fitted to the entries. pushHistory and popHistory call
     * it, so the page saved on historyStack is kept while a new one is built; y is reset so rows
     * start at the top.
     */
    private void prepare() {
        this.y = 0;
        this.navigator = new NavigatorImpl(this.display);
        this.task = new Task("", this.host);
        if (this.screenType != 3) {
            this.bounds = this.display.currentBounds();
            this.task.bounds = new Rect(0, Painter.topGap, ((Displayable) this.display).getWidth(),
                    ((Displayable) this.display).getHeight() - Painter.topGap - Painter.bottomGap);
            this.listView = this.task.view = Theme.createList(this.task, ((Displayable) this.host.display).getWidth(),
                    ((Displayable) this.host.display).getHeight() - Painter.topGap - Painter.bottomGap, 0);
        } else {
            int size = this.itemNames.size();
            // Type 3 shrinks its panel when the entries fit and anchors it at the bottom. Example:
            // bounds height 320, gaps 20 and rowHeight 20 hold 14 rows; with 3 entries the panel
            // becomes 3 × 20 + 40 = 100 high at y 220 on a 320-pixel display.
            if (size < (this.bounds.height - Painter.bottomGap - Painter.topGap) / this.rowHeight) {
                this.bounds.height = size * this.rowHeight + Painter.bottomGap + Painter.topGap;
                this.bounds.y = this.display.currentBounds().height - this.bounds.height;
            }
            // The list area is the panel minus the title and bottom gaps; paint translates by this
            // y when drawing type 3.
            Rect area = new Rect(0, this.bounds.y + Painter.topGap, this.bounds.width,
                    this.bounds.height - Painter.bottomGap - Painter.topGap);
            this.task.bounds = new Rect(area);
            this.listView = this.task.view = Theme.createList(this.task, area.width, area.height, 0);
        }
        this.task.navigator = this.navigator;
        // Remembered so leave can restore it.
        this.savedFlag = this.host.mainScreen.restored;
        this.task.navigator.restored = false;
        // A list without content gets an empty ContentView at offset 0 as wide as the bounds, so
        // rows can be added to it.
        if (this.listView.page.content == null) {
            HistoryEntry page = this.listView.page;
            this.listView.page.topOffset = 0;
            page.leftOffset = 0;
            this.listView.page.content = new ContentView();
            this.listView.page.content.width = this.bounds.width;
        }
    }

    /**
     * Builds the settings page from /browseSetting once and finds its controls by key; each call
     * then copies AppConfig into their value indexes. Boolean options map enabled to 0 and
     * disabled to 1, matching action 209, which reads value 0 as enabled.
     */
    private void loadSettings() {
        if (this.task == null) {
            BookmarkManager manager = this;
            manager.prepare();
            manager.loadPage("/browseSetting");
            manager.option57 = (Setting) manager.listView.page.content.get("57");
            manager.option58 = (Setting) manager.listView.page.content.get("58");
            manager.option59 = (Setting) manager.listView.page.content.get("59");
            manager.option145 = (Setting) manager.listView.page.content.get("145");
            manager.option148 = (Setting) manager.listView.page.content.get("148");
            manager.option199 = (Setting) manager.listView.page.content.get("199");
            manager.option275 = (Setting) manager.listView.page.content.get("275");
            manager.option208 = (Setting) manager.listView.page.content.get("208");
            manager.option238 = (Setting) manager.listView.page.content.get("238");
            manager.option243 = (Setting) manager.listView.page.content.get("243");
            manager.option271 = (Setting) manager.listView.page.content.get("271");
            manager.option396 = (Setting) manager.listView.page.content.get("396");
            manager.option426 = (Setting) manager.listView.page.content.get("426");
        }
        this.option57.value = AppConfig.option57Value;
        this.option58.value = AppConfig.option58Value;
        this.option59.value = (byte) (AppConfig.option59Enabled ? 0 : 1);
        this.option145.value = (byte) (AppConfig.option145Enabled ? 0 : 1);
        this.option148.value = (byte) (AppConfig.option148Enabled ? 0 : 1);
        // Maps the stored number to an item index: 10, 20, 50, 100 and 200 give 0 to 4 and 0 gives
        // 5; any other value leaves the index as it was. Action 209 converts back by parsing the
        // chosen item's key, so the round trip needs the items to carry these numbers in this
        // order.
        switch (AppConfig.option199Value) {
            case 0:
                this.option199.value = 5;
                break;
            case 10:
                this.option199.value = 0;
                break;
            case 20:
                this.option199.value = 1;
                break;
            case 50:
                this.option199.value = 2;
                break;
            case 100:
                this.option199.value = 3;
                break;
            case 200:
                this.option199.value = 4;
                break;
            default:
                break;
        }
        // Same scheme for option 275: -1, 2, 5 and 10 give indexes 0 to 3.
        switch (AppConfig.option275Value) {
            case -1:
                this.option275.value = 0;
                break;
            case 2:
                this.option275.value = 1;
                break;
            case 5:
                this.option275.value = 2;
                break;
            case 10:
                this.option275.value = 3;
                break;
            default:
                break;
        }
        this.option208.value = (byte) (AppConfig.option208Enabled ? 0 : 1);
        this.option238.value = (byte) (AppConfig.option238Enabled ? 0 : 1);
        this.option243.value = (byte) (AppConfig.option243Enabled ? 0 : 1);
        this.option271.value = (byte) (AppConfig.option271Enabled ? 0 : 1);
        this.option396.value = (byte) (AppConfig.option396Enabled ? 0 : 1);
        this.option426.value = (byte) (AppConfig.option426Enabled ? 0 : 1);
    }

    /**
     * Row spacing is static on ListItem, so each page sets it before building: font height plus 12
     * here, plus 6 for the clear and notify pages.
     */
    public final void showSettings() {
        ListItem.rowSpacing = Fonts.font().getHeight() + 12;
        this.loadSettings();
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Builds the clear-data page from /clearPage on the first call only; collectFlags later reads
     * its check boxes in field order for action 218.
     */
    public final void showClearPage() {
        ListItem.rowSpacing = Fonts.font().getHeight() + 6;
        if (this.task == null) {
            BookmarkManager manager = this;
            manager.prepare();
            manager.loadPage("/clearPage");
        }
        this.host.display.show(this, false);
    }

    /**
     * Builds the notify page once: ticks the check boxes whose codes appear in RequestQueue
     * notifyIds and fills notifyE, in numeric mode n, with the stored interval, or 5 when that is
     * 0.
     */
    public final void showNotify() {
        ListItem.rowSpacing = Fonts.font().getHeight() + 6;
        this.connection = RequestQueue.get();
        if (this.task == null) {
            BookmarkManager manager = this;
            manager.prepare();
            manager.loadPage("/msgNotifySetting");
            manager.notifyA = (FieldRow) manager.listView.page.content.get("280");
            manager.notifyB = (FieldRow) manager.listView.page.content.get("279");
            manager.notifyC = (FieldRow) manager.listView.page.content.get("414");
            manager.notifyD = (FieldRow) manager.listView.page.content.get("425");
            if (manager.connection.notifyIds != null) {
                for (int i1 = 0; i1 < manager.connection.notifyIds.size(); i1++) {
                    switch (((Integer) manager.connection.notifyIds.elementAt(i1)).intValue()) {
                        case 101:
                            manager.notifyA.checked = true;
                            break;
                        case 102:
                            manager.notifyB.checked = true;
                            break;
                        case 106:
                            manager.notifyC.checked = true;
                            break;
                        case 107:
                            manager.notifyD.checked = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            manager.notifyE = (FieldRow) manager.listView.page.content.get("423");
            manager.notifyE.mode = "n";
            manager.notifyE.value = new StringBuffer().append(manager.connection.notifyInterval != 0 ? manager.connection.notifyInterval : 5).append("").toString();
        }
        this.listView.invalidate();
        this.host.display.show(this, true);
    }

    /**
     * Opens a TextBox of at most 256 characters for a folder name, with s as its title and s1 as
     * initial text. A non-empty s1 means renaming, so cmdOk is attached; an empty one means
     * creating, so cmdBack is. Browse is offered only when FileBrowser is ready.
     */
    private void showTextBox(String s, String s1, int i1, int i2) {
        Displayable displayable = new TextBox(s, s1, 256, 0);
        if (!s1.equals("") && s1 != null) {
            displayable.addCommand(cmdOk);
        } else {
            displayable.addCommand(cmdBack);
        }
        displayable.addCommand(cmdCancel);
        displayable.addCommand(cmdClear);
        if (FileBrowser.instance().isReady()) {
            displayable.addCommand(cmdBrowse);
        }
        displayable.setCommandListener(this);
        this.host.display.show(displayable, true);
    }

    /**
     * Handles the folder-name box: Cancel returns, Ok renames the selected folder, Browse and
     * Clear act on the box, and Back creates a folder and inserts its row.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(cmdCancel)) {
            this.host.display.back();
            return;
        }
        if (command.equals(cmdOk)) {
            TextBox box;
            String string;
            // A blank name leaves the box open with nothing changed.
            if ((string = (box = (TextBox) displayable).getString()) == null || string.trim().length() <= 0) {
                return;
            }
            int itemIndex = indexOfItem(this.listView.page.selectedEntry);
            SyncItem item = (SyncItem) bookmarks.elementAt(itemIndex);
            int existing;
            // Renaming is refused only when another folder with that name sits under the same
            // parent; finding the folder itself (existing == itemIndex) is allowed.
            if ((existing = idByTitle(string, item.parentId, 2)) < 0 || existing == itemIndex) {
                item.title = string;
                // After a sync the rename is recorded as an in-place change and counted; once
                // Host.warnCount reaches 3 the current alert screen gets the retry prompt and the
                // count restarts.
                if (AppConfig.lastSync != 0L) {
                    recordPending(item.id, (byte) 1);
                    Host.warnCount++;
                    Screen current = this.display.currentScreen();
                    if (Host.warnCount >= 3 && current instanceof AlertScreen) {
                        AlertScreen screen;
                        (screen = (AlertScreen) current).dialog = new MessageBox(this.display, Menu.text(434), 3, Host.RETRY_ID, true);
                        Host.warnCount = 0;
                    }
                }
                this.persist(false);
                this.host.display.back();
                ListItem row;
                (row = this.makeSyncRow(item)).y = this.listView.page.selectedEntry.y;
                this.listView.page.content.layout.set(this.listView.page.selectedIndex, row);
                this.listView.page.fields.setElementAt(row, this.listView.page.selectedIndex);
                this.listView.page.selectedEntry = row;
                this.listView.repaint();
                return;
            }
            // Duplicate name: shows a message built from texts 289 and 295 and returns from the
            // box.
            this.showMessage(new StringBuffer().append(Menu.text(289)).append(Menu.text(295)).toString(), false);
            this.display.back();
        } else {
            if (command.equals(cmdBrowse)) {
                FileBrowser.instance().open(displayable, this.host);
                return;
            }
            if (command.equals(cmdClear)) {
                ((TextBox) displayable).setString("");
                return;
            }
            if (command.equals(cmdBack)) {
                // checkAdd validates the name and inserts the folder into bookmarks; the row is
                // added only when that succeeded.
                boolean added = this.checkAdd(((TextBox) displayable).getString());
                this.host.display.back();
                if (added) {
                    // The new folder goes right after the last folder row and any child rows shown
                    // under it, mirroring checkAdd, which places it after the last top-level
                    // folder block. With no folder row it goes first.
                    int folderIndex = this.lastLinkIndex();
                    ListEntry row = this.makeSyncRow((SyncItem) bookmarks.elementAt(this.insertPos + 1));
                    int offset = 0;
                    if (this.listView.page.fields.size() <= 0) {
                        this.clearList();
                    }
                    if (folderIndex == -1) {
                        row.y = 0;
                        folderIndex = 0;
                    } else {
                        ListEntry last;
                        Vector children;
                        // When the last folder shows children, the insert point moves past them.
                        // Example: last folder row at 2 with three child rows gives offset 4, so
                        // the new row goes to index 6 at the y just below the last child.
                        if ((children = childRows((last = (ListEntry) this.listView.page.content.layout.get(folderIndex)).intProp((short) 224), true, this.listView.page)).size() > 0) {
                            last = (ListEntry) children.elementAt(children.size() - 1);
                            offset = 0 + children.size();
                        }
                        row.y = last.y + this.rowHeight;
                        offset++;
                    }
                    this.listView.page.content.layout.insert(folderIndex + offset, row);
                    this.listView.page.fields.insertElementAt(row, folderIndex + offset);
                    // Every row after the new one moves down one row to make space.
                    for (int i2 = folderIndex + offset + 1; i2 < this.listView.page.content.layout.size(); i2++) {
                        ListEntry following = (ListEntry) this.listView.page.content.layout.get(i2);
                        following.y += this.rowHeight;
                    }
                    this.listView.page.height += this.rowHeight;
                    this.listView.page.content.contentHeight += this.rowHeight;
                    this.listView.page.selectedEntry = row;
                    this.listView.page.selectedIndex = folderIndex + offset;
                    this.listView.repaint();
                }
            }
        }
    }

    public final void applyPrefs() {
        this.host.savePrefs();
        Host.applySettings();
    }

    /**
     * Type 2 draws the statistics page directly; other types draw the title bar and the list below
     * it.
     */
    protected final void paint(Graphics graphics) {
        if (this.screenType == 2) {
            try {
                graphics.setColor(Fonts.colors[0]);
                graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                Painter.draw(Menu.text(104), this.bounds.x, this.bounds.y, this.bounds.width, Painter.height, graphics);
                graphics.setFont(Fonts.font());
                // Each line is vertically centred in a slot of lineHeight.
                int i1 = this.bounds.y + Painter.topGap;
                int height = Fonts.font().getHeight();
                graphics.setColor(Fonts.colors[1]);
                Fonts.drawText(new StringBuffer().append(Menu.text(105)).append(startedText).toString(), this.bounds.x + 5,
                        i1 + (lineHeight - height) / 2, 20, graphics);
                int i2 = i1 + lineHeight;
                Fonts.drawText(new StringBuffer().append(Menu.text(112)).append(elapsedText).toString(), this.bounds.x + 5,
                        i2 + (lineHeight - height) / 2, 20, graphics);
                int i3 = i2 + lineHeight;
                Fonts.drawText(new StringBuffer().append(Menu.text(111)).append(totalText).toString(), this.bounds.x + 5,
                        i3 + (lineHeight - height) / 2, 20, graphics);
                int i4 = i3 + lineHeight;
                Fonts.drawText(new StringBuffer().append(Menu.text(113)).append(sizeText).toString(), this.bounds.x + 5,
                        i4 + (lineHeight - height) / 2, 20, graphics);
                int i5 = i4 + lineHeight;
                // A garbage collection is requested before the memory readings; the slot at i5
                // stays empty, leaving a gap before the memory lines.
                System.gc();
                int i6 = i5 + lineHeight;
                Fonts.drawText(new StringBuffer().append(Menu.text(202)).append(Runtime.getRuntime().totalMemory() / 1024L)
                        .append("KB").toString(), this.bounds.x + 5, i6 + (lineHeight - height) / 2, 20, graphics);
                int i7 = i6 + lineHeight;
                Fonts.drawText(new StringBuffer().append(Menu.text(203)).append(Runtime.getRuntime().freeMemory() / 1024L)
                        .append("KB").toString(), this.bounds.x + 5, i7 + (lineHeight - height) / 2, 20, graphics);
                int i8 = i7 + lineHeight;
                // Free space of the DataStore, formatted by formatSize.
                Fonts.drawText(new StringBuffer().append("\u7a0b\u5e8f\u53ef\u7528\u7a7a\u95f4: ").append(formatSize((long) store.freeSpace()))
                        .toString(), this.bounds.x + 5, i8 + (lineHeight - height) / 2, 20, graphics);
                // The last text sits in the bottom slot above the bottom gap, independent of the
                // lines above it.
                int i9 = this.bounds.y + this.bounds.height - Painter.bottomGap - lineHeight;
                Fonts.drawText(Menu.text(109), this.bounds.x + 4, i9 + (lineHeight - height) / 2, 20, graphics);
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        CodecUtil.paint(graphics, this.clip);
        Theme.current().setLoading(true);
        // On the first paint with fields present, the entry at selectedIndex is selected and
        // scrolled into view.
        if (this.listView.page.selectedEntry == null && this.listView.page.fields.size() > 0) {
            this.listView.page.selectedEntry = (ListEntry) this.listView.page.fields.elementAt(this.selectedIndex);
            this.listView.page.selectedIndex = this.selectedIndex;
            this.scrollIntoView(this.listView.page.selectedEntry);
        }
        // The title bar is redrawn only when the clip covers the top-left corner; the Host page
        // flags pick fixed titles, otherwise titleId is used.
        if (this.clip.contains(this.bounds.x, this.bounds.y)) {
            if (Host.editorShown) {
                Painter.draw(Menu.text(39), 0, 0, this.bounds.width, Painter.height, graphics);
            } else if (Host.errorShown) {
                Painter.draw(Menu.text(126), 0, 0, this.bounds.width, Painter.height, graphics);
            } else if (Host.loadingShown) {
                Painter.draw(Menu.text(282), 0, 0, this.bounds.width, Painter.height, graphics);
            } else {
                Painter.draw(Menu.text(this.titleId), 0, this.task.bounds.y - Painter.topGap, this.bounds.width, Painter.height, graphics);
            }
        }
        // Type 3 draws its list at the task's own y, since its panel may sit lower than the title
        // gap.
        if (this.screenType == 3) {
            graphics.translate(0, this.task.bounds.y);
            this.listView.draw(graphics);
            graphics.translate(0, -this.task.bounds.y);
            return;
        }
        graphics.translate(0, Painter.topGap);
        this.listView.draw(graphics);
        graphics.translate(0, -Painter.topGap);
    }

    /**
     * Fills the left menu for the current state: with Host.editorShown it offers actions 209 and
     * 210, the keypad page 198 to 200, the recent list 43, 56, 55, 44 and 211 when it has entries,
     * and the bookmark (4) and shortcut (11) lists their own sets. Other states get no menu.
     */
    protected final void buildLeftMenu() {
        if (Host.editorShown) {
            super.menu = new Menu(this.display);
            super.menu.add(new MenuItem(Menu.text(5), 209, this, 0));
            super.menu.add(new MenuItem(Menu.text(6), 210, this, 0));
            super.menu.showAll();
            return;
        }
        if (this.screenType == 1) {
            super.menu = new Menu(this.display);
            super.menu.add(new MenuItem(Menu.text(377), 198, this, 0));
            super.menu.add(new MenuItem(Menu.text(378), 199, this, keypadMode ? 0 : 2));
            super.menu.add(new MenuItem(Menu.text(6), 200, this, 0));
            super.menu.showAll();
            return;
        }
        if (this.screenType != 4 && this.screenType != 11) {
            int size;
            if (this.screenType == 9 && (size = recentList.size()) > 0) {
                super.menu = new Menu(this.display);
                super.menu.add(new MenuItem(Menu.text(35), 43, this, 0));
                super.menu.add(new MenuItem(Menu.text(103), 56, this, 0));
                super.menu.add(new MenuItem(Menu.text(80), 55, this, 0));
                super.menu.add(new MenuItem(Menu.text(87), 44, this, 0));
                super.menu.add(new MenuItem(Menu.text(1), 211, this, 0));
                super.menu.showAll();
            }
            return;
        }
        super.menu = new Menu(this.display);
        int i1 = 0;
        if (this.screenType == 4) {
            // The open items get state 2 instead of 0 when there are no bookmarks or a folder row
            // is selected.
            if (bookmarks.size() <= 0 || this.listView.page.selectedEntry.type == 28675) {
                i1 = 2;
            }
            super.menu.add(new MenuItem(Menu.text(79), 38, this, i1));
            super.menu.add(new MenuItem(Menu.text(312), 159, this, i1));
            super.menu.add(new MenuItem(Menu.text(81), 39, this, 1));
        } else if (this.screenType == 11) {
            if (shortcuts.size() <= 0) {
                i1 = 2;
            }
            super.menu.add(new MenuItem(Menu.text(0), 120, this, i1));
            super.menu.add(new MenuItem(Menu.text(81), 39, this, 0));
        }
        int i2 = 0;
        // Edit and delete get state 2 on an empty list; the move submenu (84) gets 2 then and 1
        // otherwise.
        if (this.screenType == 4 && bookmarks.size() <= 0 || this.screenType == 11 && shortcuts.size() <= 0) {
            i2 = 2;
        }
        super.menu.add(new MenuItem(Menu.text(82), 41, this, i2));
        super.menu.add(new MenuItem(Menu.text(80), 42, this, i2));
        int i3 = 1;
        if (this.screenType == 4 && bookmarks.size() <= 0 || this.screenType == 11 && shortcuts.size() <= 0) {
            i3 = 2;
        }
        super.menu.add(new MenuItem(Menu.text(180), 84, this, i3));
        if (this.screenType == 4) {
            super.menu.add(new MenuItem(Menu.text(235), 122, this, 0));
        }
        super.menu.showAll();
    }

    /**
     * Builds submenus: 39 offers a new link (149) or a new folder (150); 84 offers the four moves,
     * up and top in state 2 when canMoveUp fails and down and bottom when canMoveDown fails, plus,
     * outside type 11, choose-folder and open, both in state 2 for folder rows.
     */
    private Menu makeMenu(int i1) {
        Menu subMenu = new Menu(this.display, 1);
        switch (i1) {
            case 39:
                {
                    subMenu.add(new MenuItem(Menu.text(41), 149, this, 0));
                    subMenu.add(new MenuItem(Menu.text(289), 150, this, 0));
                    break;
                }
            case 84:
                {
                    Menu target = subMenu;
                    BookmarkManager manager = this;
                    int index;
                    if ((index = this.listView.page.selectedIndex) >= 0) {
                        int i2 = 0;
                        int i3 = 0;
                        if (!manager.canMoveUp()) {
                            i2 = 2;
                        }
                        if (!manager.canMoveDown()) {
                            i3 = 2;
                        }
                        String s = CodecUtil.string((short) 176, 80);
                        target.add(new MenuItem(s, 80, manager, i2));
                        String s1 = CodecUtil.string((short) 177, 81);
                        target.add(new MenuItem(s1, 81, manager, i3));
                        target.add(new MenuItem(Menu.text(178), 82, manager, i2));
                        target.add(new MenuItem(Menu.text(179), 83, manager, i3));
                        if (manager.screenType != 11) {
                            int i4 = 0;
                            if (manager.listView.page.selectedEntry.type == 28675) {
                                i4 = 2;
                            }
                            target.add(new MenuItem(Menu.text(294), 151, manager, i4));
                            int i5 = 0;
                            if (manager.listView.page.selectedEntry.type == 28675) {
                                i5 = 2;
                            }
                            target.add(new MenuItem(Menu.text(312), 159, manager, i5));
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return subMenu;
    }

    /**
     * Sets both soft keys, checking in priority order: an open dialog, the left menu, a popup, the
     * Host page flags, then screenType. The first matching state decides.
     */
    protected final void buildCommands() {
        if (super.leftCommand == null) {
            super.leftCommand = new MenuItem(Menu.text(21), 87, this, 0);
        } else {
            super.leftCommand.set(Menu.text(21), 87, this, 0);
        }
        if (super.rightCommand != null) {
            super.rightCommand.enabled = false;
        } else {
            super.rightCommand = new MenuItem(Menu.text(1), 211, this, 0);
        }
        if (super.dialog != null) {
            int count = super.dialog.count();
            // Retry dialog: left confirms (98), right dismisses (99).
            if (super.dialog.type() == Host.RETRY_ID) {
                super.leftCommand.set(Menu.text(0), 98, this, 0);
                super.rightCommand.set(Menu.text(2), 99, this, 0);
            } else if (count == 1 || count == 3) {
                super.rightCommand.enabled = false;
            } else {
                super.rightCommand.set(Menu.text(2), 99, this, 0);
            }
            // The left key routes MODE_ONE dialogs to 200 and MODE_TWO dialogs to 218; every other
            // dialog goes to 98, onDialogResult.
            if (super.dialog.type() == MODE_ONE) {
                super.leftCommand.set(Menu.text(0), 200, this, 0);
            } else {
                if (super.dialog.type() != MODE_TWO) {
                    super.leftCommand.set(Menu.text(0), 98, this, 0);
                    return;
                }
                super.leftCommand.set(Menu.text(0), 218, this, 0);
            }
        } else {
            if (super.menu != null) {
                super.leftCommand.set(Menu.text(4), 89, this, 0);
                super.rightCommand.set(Menu.text(2), 88, this, 0);
                return;
            }
            if (super.popupMenu != null) {
                super.leftCommand.set(Menu.text(4), 90, this, 0);
                super.rightCommand.set(Menu.text(2), 91, this, 0);
                return;
            }
            if (Host.errorShown) {
                super.leftCommand.set(Menu.text(24), 217, this, 0);
                super.rightCommand.set(Menu.text(1), 211, this, 0);
                return;
            }
            if (Host.loadingShown) {
                // While Host.loadingShown is set, focus 103 gives commit and cancel keys for the
                // field being edited; otherwise left runs 219, which saves notifyE.
                if (this.listView.focus == 103) {
                    super.leftCommand.set(Menu.text(0), 92, this, 0);
                    super.rightCommand.set(Menu.text(24), 93, this, 0);
                    return;
                }
                super.leftCommand.set(Menu.text(86), 219, this, 0);
                super.rightCommand.set(Menu.text(1), 211, this, 0);
                return;
            }
            if (this.screenType == 3) {
                super.leftCommand.set(Menu.text(4), 114, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 211, this, 0);
                return;
            }
            if (this.screenType == 2) {
                super.leftCommand = new MenuItem(Menu.text(110), 100, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 0, this, 0);
                return;
            }
            if (this.screenType == 7 || this.screenType == 12) {
                super.leftCommand = new MenuItem(Menu.text(86), 85, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 211, this, 0);
                return;
            }
            if (this.screenType == 6) {
                loadRecent();
                if (recentList.size() > 0 && ((FieldRow) this.listView.page.fields.elementAt(0)).value.equals("")
                        && ((FieldRow) this.listView.page.fields.elementAt(1)).value.equals("http://")) {
                    super.leftCommand = new MenuItem(Menu.text(266), 142, this, 0);
                } else {
                    super.leftCommand = new MenuItem(Menu.text(86), 85, this, 0);
                }
                super.rightCommand = new MenuItem(Menu.text(1), 53, this, 0);
                return;
            }
            if (this.screenType == 8) {
                super.leftCommand = new MenuItem(Menu.text(0), 158, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 53, this, 0);
                return;
            }
            if (this.screenType == 5 || this.screenType == 13 || this.screenType == 14) {
                super.leftCommand = new MenuItem(Menu.text(86), 85, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 53, this, 0);
                return;
            }
            if (this.screenType == 9) {
                // An empty recent list has no left key.
                if (recentList == null || recentList.size() <= 0) {
                    super.leftCommand = null;
                }
                super.rightCommand.set(Menu.text(1), 211, this, 0);
                return;
            }
            if (this.screenType == 10) {
                super.leftCommand.set(Menu.text(0), 43, this, 0);
                super.rightCommand = new MenuItem(Menu.text(1), 53, this, 0);
                return;
            }
            // Focus 102 gives keys that open and close the focused control.
            if (this.listView.focus == 102) {
                super.leftCommand.set(Menu.text(4), 94, this, 0);
                super.rightCommand.set(Menu.text(2), 95, this, 0);
                return;
            }
            super.leftCommand.set(Menu.text(21), 87, this, 0);
            super.rightCommand.set(Menu.text(1), 211, this, 0);
        }
    }

    /**
     * Handles key events of type 257; type 2 ignores keys.
     */
    protected final void keyPressed(PointerEvent event) {
        if (this.screenType == 2) {
            return;
        }
        int i1 = 0;
        if (257 == event.getType()) {
            // While Host.loadingShown is set and a field row is selected, an empty or zero notifyE
            // is set back to 5.
            if (event.detail == 8 && Host.loadingShown && this.listView.page.selectedEntry.type == 30 && (this.notifyE.value.equals("") || Short.parseShort(this.notifyE.value) == 0)) {
                this.notifyE.value = "5";
            }
            if ((event.detail == 6 || event.detail == 1) && Host.loadingShown && this.listView.page.selectedEntry.type == 30) {
                if (this.notifyE.value.equals("") || Short.parseShort(this.notifyE.value) == 0) {
                    this.notifyE.value = "5";
                }
                this.listView.repaint();
            }
            // Keypad page: a digit key assigns itself to the selected binding, swapping with any
            // row that had it; a shortcut key clears the binding to a space. Shortcut keys and
            // codes 49, 51, 52 and 54 stop here so the list does not also act on them.
            if (this.screenType == 1) {
                if (KeyUtil.isNumeric(event.code)) {
                    this.swapKey(event.code, this.listView.page.selectedIndex);
                    this.listView.repaint();
                } else if (this.display.isShortcut(event.code)) {
                    this.swapKey(32, this.listView.page.selectedIndex);
                    this.listView.repaint();
                }
                if (this.display.isShortcut(event.code) || event.code == 49 || event.code == 52 || event.code == 51 || event.code == 54) {
                    return;
                }
            }
            // Type 3: code 49 removes the selected entry from the navigator and the labels, except
            // entry 0, then closes and sends action 68 to the main screen.
            if (this.screenType == 3 && event.code == 49) {
                int index;
                if ((index = this.listView.page.selectedIndex) == 0) {
                    return;
                }
                this.sourceNavigator.remove(index);
                this.itemNames.removeElementAt(index);
                if (index != this.selectedIndex && index != 0) {
                    this.listView.page.selectedIndex = this.selectedIndex;
                }
                // Keeps selectedIndex on the same entry. Example: selected 3, removing 1 gives 2;
                // removing the selected last entry also steps back one.
                if (index < this.selectedIndex || this.selectedIndex >= this.itemNames.size()) {
                    this.selectedIndex--;
                }
                this.leave();
                AlertScreen mainScreen = this.host.mainScreen;
                int action = 68;
                NavigatorImpl mainNavigator = (NavigatorImpl) mainScreen;
                mainScreen.onAction(action, -1);
                return;
            }
            // With option145Enabled, codes 50 and 56 move the selection up and down in lists 4 and
            // 11; a move that is not possible falls through to normal handling.
            if (this.screenType == 4 || this.screenType == 11) {
                if (AppConfig.option145Enabled && event.code == 50) {
                    if (this.canMoveUp()) {
                        this.moveUp(false);
                        return;
                    }
                } else if (AppConfig.option145Enabled && event.code == 56 && this.canMoveDown()) {
                    this.moveDown(false);
                    return;
                }
            }
            // A shortcut key deletes in lists 4 and 11 (action 42 opens the confirmation) and
            // removes the entry in list 9 (action 55); with Host.loadingShown and a field row
            // selected it goes to the task.
            if (this.display.isShortcut(event.code)) {
                if (this.screenType != 4 && this.screenType != 11) {
                    if (this.screenType == 9) {
                        this.onAction(55, -1);
                        return;
                    }
                    if (Host.loadingShown && this.listView.page.selectedEntry.type == 30) {
                        this.task.handleEvent(event);
                    }
                    return;
                }
                this.onAction(42, -1);
                return;
            }
            // Other keys go to the task first; if it does not take them, the code, or else the
            // detail, is mapped and offered to showContextMenu, then to the task's key handler
            // unless it is 2, 97 or 10.
            boolean handled = this.task.handleEvent(event);
            this.refresh();
            if (!handled) {
                int key;
                if ((key = Fonts.mapKey(event.code)) == -1) {
                    key = Fonts.mapKey(event.detail);
                }
                if (key != -1) {
                    this.showContextMenu(key);
                    if (key != 2 && key != 97 && key != 10) {
                        this.task.handleKey(key);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Repeated keys go to the task, except on type 2 or when detail is at most topGap; with
     * Host.loadingShown, notifyE is set to 5 if empty or zero and input is committed.
     */
    protected final void keyRepeated(PointerEvent event) {
        if (this.screenType == 2) {
            return;
        }
        if (event.detail <= Painter.topGap) {
            return;
        }
        this.task.handleEvent(event);
        this.refresh();
        if (Host.loadingShown) {
            if (this.notifyE.value.equals("") || Short.parseShort(this.notifyE.value) == 0) {
                this.notifyE.value = "5";
            }
            this.listView.commitInput();
        }
    }

    /**
     * For key 144 on a non-empty bookmark or shortcut list with no popup open, builds a popup with
     * the four moves, their states from canMoveUp and canMoveDown, plus choose-folder and open for
     * non-shortcut rows. It sits at mid-screen below the selected row and is pulled back inside
     * the view.
     */
    protected final void showContextMenu(int i1) {
        if (i1 == 144 && super.popupMenu == null
                && (bookmarks != null && bookmarks.size() > 0 && this.screenType == 4 || this.screenType == 11 && shortcuts != null && shortcuts.size() > 0)) {
            BookmarkManager manager = this;
            super.popupMenu = new Menu(manager.display, 2);
            ListEntry selected = manager.listView.page.selectedEntry;
            if ((manager.screenType == 4 || manager.screenType == 11) && (selected.type == 28676 || selected.type == 28675 || selected.type == 28680)) {
                int i2 = 0;
                int i3 = 0;
                if (!manager.canMoveUp()) {
                    i2 = 2;
                }
                if (!manager.canMoveDown()) {
                    i3 = 2;
                }
                String s = CodecUtil.string((short) 176, 80);
                manager.popupMenu.add(new MenuItem(s, 80, manager, i2));
                String s1 = CodecUtil.string((short) 177, 81);
                manager.popupMenu.add(new MenuItem(s1, 81, manager, i3));
                manager.popupMenu.add(new MenuItem(Menu.text(178), 82, manager, i2));
                manager.popupMenu.add(new MenuItem(Menu.text(179), 83, manager, i3));
                if (selected.type != 28680) {
                    int i4 = 0;
                    if (manager.listView.page.selectedEntry.type == 28675) {
                        i4 = 2;
                    }
                    manager.popupMenu.add(new MenuItem(Menu.text(294), 151, manager, i4));
                    int i5 = 0;
                    if (manager.listView.page.selectedEntry.type == 28675) {
                        i5 = 2;
                    }
                    manager.popupMenu.add(new MenuItem(Menu.text(312), 159, manager, i5));
                }
            }
            if (manager.popupMenu.size() > 0) {
                manager.popupMenu.showAll();
                // Clamping example: view width 240, popup width 150, x 120 would end at 270, so x
                // becomes 240 - 150 - 5 = 85.
                int menuX = 0 + (manager.navigator.viewRect.x + ((Displayable) manager.display).getWidth() / 2);
                int menuY = 0 + (manager.navigator.viewRect.y + selected.y + manager.listView.page.topOffset + manager.rowHeight);
                if (menuX + manager.popupMenu.width() > manager.navigator.viewRect.width) {
                    menuX = manager.navigator.viewRect.width - manager.popupMenu.width() - 5;
                }
                // A popup that would reach below the bottom gap is moved up to end there.
                if (menuY + manager.popupMenu.height() > manager.display.currentBounds().height - Painter.bottomGap) {
                    menuY = manager.display.currentBounds().height - Painter.bottomGap - manager.popupMenu.height();
                }
                manager.popupMenu.setPosition(menuX, menuY);
                manager.display.repaint();
                manager.host.menuState = 3;
                return;
            }
            // An empty popup is discarded.
            manager.popupMenu = null;
        }
    }

    /**
     * Runs AlertScreen's handling first, then the action for id i1. Cases return when done; a
     * break leaves the screen unchanged, as when the list is empty or the state does not suit the
     * action.
     */
    public final void onAction(int i1, int i2) {
        super.onAction(i1, i2);
        switch (i1) {
            case 0:
                this.display.back();
                return;
            case 38:
                // Opens the selected link's url; only a successful open is logged and saved to
                // CodecUtil.logChannel.
                if (bookmarks.size() > 0) {
                    this.leave();
                    String s = this.listView.page.selectedEntry.stringProp((short) 110);
                    boolean opened;
                    if (opened = this.host.openBookmark(s, false)) {
                        this.host.logEvent("bm_use");
                        CodecUtil.save(CodecUtil.logChannel, (byte) 2, s);
                    }
                    return;
                }
                break;
            case 39:
                if (this.screenType == 4) {
                    super.menu.showSub(this.makeMenu(i1), i1);
                    return;
                }
                if (this.screenType == 11) {
                    // In the shortcut list, add pushes the list and shows the new-shortcut form
                    // (type 13).
                    this.pushHistory("11");
                    this.screenType = 13;
                    this.titleId = 220;
                    this.prepare();
                    this.addEditorFields("", "", "");
                    this.listView.page.screenTag = "13";
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
                break;
            case 41:
                {
                    ListEntry selected;
                    // Edit depends on the row: a folder opens the rename box, a link opens the
                    // edit form (type 5) over the pushed list, and a shortcut opens the edit form
                    // (type 14).
                    if ((selected = this.listView.page.selectedEntry).type == 28675) {
                        this.showTextBox(Menu.text(291), selected.stringProp((short) 155), 256, 0);
                        return;
                    }
                    if (selected.type == 28676) {
                        this.pushHistory("4");
                        this.screenType = 5;
                        this.titleId = 85;
                        this.addFields(this.listView.page, selected.stringProp((short) 155), selected.stringProp((short) 110));
                        this.listView.invalidate();
                        this.host.display.show(this, false);
                        return;
                    }
                    if (selected.type == 28680) {
                        this.pushHistory("11");
                        this.screenType = 14;
                        this.titleId = 221;
                        this.showEditor(selected.stringProp((short) 155), selected.stringProp((short) 110), selected.stringProp((short) 160));
                        this.host.display.back();
                        return;
                    }
                    break;
                }
            case 42:
                {
                    // Confirmation text: 435 for a link after a sync, 298 for a folder, 231 for a
                    // shortcut, 74 otherwise.
                    int messageId = 74;
                    if (AppConfig.lastSync > 0L && this.listView.page.selectedEntry.type == 28676) {
                        messageId = 435;
                    } else if (this.listView.page.selectedEntry.type == 28675) {
                        messageId = 298;
                    } else if (this.listView.page.selectedEntry.type == 28680) {
                        messageId = 231;
                    }
                    super.dialog = new MessageBox(this.host.display, Menu.text(messageId), 2, REQUEST_DELETE, true);
                    return;
                }
            case 43:
                // Type 9 opens the selected recent url and records it under sourceKind; type 10
                // copies its title and url into the form it was picked for and returns to that
                // form.
                if (this.screenType == 9) {
                    String s;
                    if ((s = this.listView.page.selectedEntry.stringProp((short) 110)) != null && s.length() > 0) {
                        this.leave();
                        boolean opened;
                        if (opened = this.host.openBookmark(s, false)) {
                            CodecUtil.save((byte) this.sourceKind, (byte) 3, s);
                        }
                    }
                    return;
                }
                if (this.screenType == 10) {
                    String s = this.listView.page.selectedEntry.stringProp((short) 155);
                    String s1 = this.listView.page.selectedEntry.stringProp((short) 110);
                    HistoryEntry previous;
                    ((FieldRow) (previous = this.popHistory()).fields.elementAt(0)).value = s;
                    ((FieldRow) previous.fields.elementAt(1)).value = s1;
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
                break;
            case 44:
                // Clearing the recent list asks first; a confirmed REQUEST_DELETE in type 9
                // removes every entry.
                super.dialog = new MessageBox(this.display, Menu.text(88), 2, REQUEST_DELETE, true);
                return;
            case 53:
                {
                    this.popHistory();
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
            case 55:
                // Removes one recent entry and its row. If the list becomes empty the placeholder
                // is built; otherwise rows below move up and the selection stays at the same
                // index, or on the last row when the end was removed.
                if (recentList.size() > 0) {
                    int index = this.listView.page.selectedIndex;
                    recentList.removeElementAt(index);
                    this.listView.page.content.layout.remove(index);
                    if (recentList.size() <= 0) {
                        this.clearList();
                        this.buildRecentList();
                        this.listView.repaint();
                        return;
                    }
                    if (index >= recentList.size()) {
                        index = recentList.size() - 1;
                    } else {
                        for (int i3 = index; i3 < this.listView.page.content.layout.size(); i3++) {
                            ListEntry following = (ListEntry) this.listView.page.content.layout.get(i3);
                            following.y -= this.rowHeight;
                        }
                    }
                    this.listView.page.selectedEntry = (ListEntry) this.listView.page.content.layout.get(index);
                    this.listView.page.selectedIndex = index;
                    this.listView.page.height -= this.rowHeight;
                    this.listView.page.content.contentHeight -= this.rowHeight;
                    this.listView.page.update();
                    this.listView.page.clampScroll();
                    this.listView.repaint();
                    return;
                }
                break;
            case 56:
                // Turns the selected recent entry into a new-bookmark form (type 6) pre-filled
                // with its title and url, pushing the list with tag 9.
                if (recentList.size() > 0) {
                    ListEntry selected;
                    if ((selected = this.listView.page.selectedEntry) != null) {
                        this.pushHistory("9");
                        this.screenType = 6;
                        this.titleId = 36;
                        this.addFields(this.listView.page, selected.stringProp((short) 155), selected.stringProp((short) 110));
                        this.listView.invalidate();
                        this.host.display.show(this, false);
                    }
                    return;
                }
                break;
            case 80:
                this.moveUp(false);
                return;
            case 81:
                this.moveDown(false);
                return;
            case 82:
                this.moveToTop();
                return;
            case 83:
                this.moveToBottom();
                return;
            case 84:
                super.menu.showSub(this.makeMenu(i1), i1);
                return;
            case 85:
                {
                    // Saves a form. Bookmark forms (5, 6, 7) go through saveBookmark and shortcut
                    // forms (12, 13, 14) through saveShortcut; on failure a dialog is already set
                    // and the form stays.
                    if (this.screenType != 12 && this.screenType != 13 && this.screenType != 14) {
                        if (this.screenType != 7 && this.screenType != 6 && this.screenType != 5) {
                            break;
                        }
                        // pendingId is read before saveBookmark, which resets it to the root, so
                        // rebuildRow still knows the folder the link went into.
                        int folderId = pendingId;
                        String title = ((FieldRow) this.listView.page.fields.elementAt(0)).value;
                        String url = ((FieldRow) this.listView.page.fields.elementAt(1)).value;
                        int index = -1;
                        // In edit mode the item index comes from the row selected on the pushed
                        // list page.
                        if (this.screenType == 5) {
                            HistoryEntry previous;
                            index = indexOfItem((previous = (HistoryEntry) this.historyStack.elementAt(this.historyStack.size() - 1)).selectedEntry);
                        }
                        boolean saved;
                        if (saved = this.saveBookmark(index, title, url)) {
                            if (this.screenType != 7 && this.screenType != 6) {
                                if (this.screenType == 5) {
                                    this.host.logEvent("bm_edit");
                                }
                            } else {
                                this.host.logEvent("bm_new");
                            }
                            // Edit: the row on the restored list is replaced in place with one
                            // built from the saved item.
                            if (this.screenType == 5) {
                                HistoryEntry previous = this.popHistory();
                                ListEntry row;
                                (row = this.makeSyncRow((SyncItem) bookmarks.elementAt(index))).y = previous.selectedEntry.y;
                                row.x = previous.selectedEntry.x;
                                previous.content.layout.set(previous.selectedIndex, row);
                                previous.fields.setElementAt(row, previous.selectedIndex);
                                this.listView.page.selectedEntry = row;
                            } else {
                                // Type 7 returns here; persist, run inside saveBookmark, has
                                // already closed the screen for it.
                                if (this.screenType != 6) {
                                    return;
                                }
                                this.popHistory();
                                // A form opened from the recent list returns there, which has no
                                // bookmark rows to update; from the tree, the folder's rows are
                                // rebuilt with the new link.
                                if (this.screenType != 9) {
                                    this.rebuildRow(folderId, this.listView.page);
                                }
                            }
                            this.listView.invalidate();
                            this.host.display.show(this, false);
                        }
                        return;
                    }
                    String name = ((FieldRow) this.listView.page.fields.elementAt(0)).value;
                    String url = ((FieldRow) this.listView.page.fields.elementAt(1)).value;
                    String extra = ((FieldRow) this.listView.page.fields.elementAt(2)).value;
                    int index = -1;
                    // In edit mode the row index on the pushed list equals the shortcut's index,
                    // since shortcut rows and entries share order.
                    if (this.screenType == 14) {
                        HistoryEntry previous;
                        index = (previous = (HistoryEntry) this.historyStack.elementAt(this.historyStack.size() - 1)).selectedIndex;
                    }
                    boolean saved;
                    if (saved = this.saveShortcut(index, name, url, extra)) {
                        // Type 12 closes the screen after saving.
                        if (this.screenType == 12) {
                            this.leave();
                            return;
                        }
                        if (this.screenType == 14) {
                            HistoryEntry previous = this.popHistory();
                            ListEntry row;
                            (row = this.makeShortcutRow(name, url, extra)).y = previous.selectedEntry.y;
                            row.x = previous.selectedEntry.x;
                            this.listView.page.selectedEntry = row;
                            this.listView.page.content.layout.set(this.listView.page.selectedIndex, row);
                            this.listView.page.fields.setElementAt(row, this.listView.page.selectedIndex);
                            this.listView.invalidate();
                            this.host.display.show(this, false);
                            return;
                        }
                        HistoryEntry previous = this.popHistory();
                        String[] ss;
                        (ss = new String[3])[0] = name;
                        ss[1] = url;
                        ss[2] = extra;
                        ItemList items = previous.content.layout;
                        ListEntry row = this.makeShortcutRow(name, url, extra);
                        // A new shortcut row goes below the last row; for the first shortcut the
                        // placeholder is cleared and the row starts at y 2.
                        if (shortcuts.size() > 1) {
                            row.y = ((ListEntry) items.get(items.size() - 1)).y + this.rowHeight;
                        } else {
                            this.clearList();
                            row.y = 2;
                        }
                        items.add(row);
                        previous.fields.addElement(row);
                        previous.selectedEntry = row;
                        previous.selectedIndex = items.size() - 1;
                        previous.height += this.rowHeight;
                        previous.content.contentHeight += this.rowHeight;
                        this.scrollIntoView(row);
                        this.listView.invalidate();
                        this.host.display.show(this, false);
                    }
                    return;
                }
            case 92:
                // Commit first sets an empty or zero notifyE to 5.
                if (this.notifyE.value.equals("") || Short.parseShort(this.notifyE.value) == 0) {
                    this.notifyE.value = "5";
                }
                this.listView.commitInput();
                return;
            case 93:
                this.listView.cancelInput();
                return;
            case 94:
                this.listView.openFocused();
                return;
            case 95:
                this.listView.closeFocused();
                return;
            case 98:
                this.onDialogResult();
                return;
            case 99:
                super.dialog = null;
                this.refresh();
                return;
            case 100:
                super.dialog = new MessageBox(this.display, Menu.text(108), 2, REQUEST_RESET, true);
                return;
            case 114:
                // Type 3: keeps the chosen row as selectedIndex, which leave hands to the main
                // screen.
                this.selectedIndex = this.listView.page.selectedIndex;
                this.leave();
                return;
            case 120:
                // Applies the selected shortcut's url and extra through Host.addShortcut; on
                // success the screen closes, otherwise an error dialog shows.
                if (shortcuts.size() > 0) {
                    String[] ss = (String[]) shortcuts.elementAt(this.listView.page.selectedIndex);
                    if (this.host.addShortcut(ss[1], ss[2])) {
                        this.leave();
                        return;
                    }
                    super.dialog = new MessageBox(this.display, Menu.text(234), 1, Host.CANCEL_ID, true);
                }
                break;
            case 122:
                this.leave();
                this.host.showView(1);
                this.host.logEvent("bm_en2");
                return;
            // Picks a recent page for the new-bookmark form: the form is pushed with tag 6 and the
            // recent rows shown as type 10, which returns to the form through case 43.
            case 142:
                this.pushHistory("6");
                this.buildRecentList();
                this.screenType = 10;
                this.titleId = 89;
                this.listView.page.update();
                this.listView.page.height = recentList.size() * this.rowHeight;
                this.listView.page.content.contentHeight = recentList.size() * this.rowHeight;
                this.listView.invalidate();
                this.host.display.show(this, false);
                return;
            case 149:
                {
                    int count;
                    if ((count = countBookmarks()) >= 50) {
                        super.dialog = new MessageBox(this.display, Menu.text(77), 1, Host.CANCEL_ID, true);
                        return;
                    }
                    if (this.historyStack == null) {
                        this.historyStack = new Vector();
                    }
                    this.listView.page.screenTag = "4";
                    this.listView.page.titleTag = new StringBuffer().append(this.titleId).append("").toString();
                    this.historyStack.addElement(this.listView.page);
                    this.prepare();
                    this.y = 0;
                    this.addFields(this.listView.page, "", "http://");
                    this.screenType = 6;
                    this.titleId = 81;
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
            case 150:
                // New folder: the name box opens empty, so its Back command creates one.
                this.showTextBox(Menu.text(291), "", 256, 0);
                return;
            case 151:
                {
                    // Choose-folder: pushes the current page and shows the folder chooser (type 8)
                    // with the item's current parent preselected.
                    int parentId = this.listView.page.selectedEntry.intProp((short) 225);
                    this.pushHistory(new StringBuffer().append(this.screenType).append("").toString());
                    this.addFolderList(this.listView.page, parentId);
                    this.screenType = 8;
                    this.titleId = 293;
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
            // Folder chosen in the chooser: pendingId takes its id. Back in a form, the folder
            // button shows the chosen name; back in the tree (type 4), the selected item moves
            // into that folder and the rows are rebuilt.
            case 158:
                {
                    String s = this.listView.page.selectedEntry.stringProp((short) 155);
                    pendingId = this.listView.page.selectedEntry.intProp((short) 224);
                    HistoryEntry previous = this.popHistory();
                    if (this.screenType != 4) {
                        // In the form the button is layout row 5 and field 2, the positions
                        // addFields gives it.
                        if (!s.equals(previous.selectedEntry.stringProp((short) 155))) {
                            ListItem row;
                            (row = this.makeButton(s, this.listView.page)).y = previous.selectedEntry.y;
                            this.listView.page.content.layout.set(5, row);
                            this.listView.page.fields.setElementAt(row, 2);
                            this.listView.page.selectedEntry = row;
                        }
                    } else {
                        ListEntry selected = previous.selectedEntry;
                        // Choosing the current folder changes nothing.
                        if (pendingId == selected.intProp((short) 225)) {
                            pendingId = 819087957;
                            this.listView.repaint();
                            return;
                        }
                        this.dirty = true;
                        SyncItem item;
                        if ((item = (SyncItem) bookmarks.elementAt(indexOfItem(selected))).parentId != pendingId) {
                            int existing;
                            // A link with the same title already in the target folder blocks the
                            // move, and the tree is shown again unchanged.
                            if ((existing = idByTitle(item.title, pendingId, 1)) >= 0) {
                                this.showMessage(new StringBuffer().append(Menu.text(41)).append(Menu.text(295)).toString(), false);
                                pendingId = 819087957;
                                this.listView.invalidate();
                                this.host.display.back();
                                this.host.display.show(this, true);
                                return;
                            }
                            // The item and its descendants move to the end of the target folder's
                            // block, and the item gets a new id from its url (link) or title
                            // (folder) and the new parent; after a sync this is recorded as a
                            // removal plus an addition.
                            int folderEnd = indexOfFolderEnd(pendingId, item.kind == 2);
                            this.moveRange(indexOfItem(selected), folderEnd + 1);
                            int oldId = item.id;
                            item.id = nextFreeId(item.kind == 1 ? item.url : item.title, pendingId, null);
                            if (AppConfig.lastSync != 0L) {
                                recordPending(oldId, (byte) 2);
                                recordPending(item.id, (byte) 0);
                            }
                        }
                        int previousIndex = previous.selectedIndex;
                        int rowIndex;
                        // rowIndex is the row of the item's old parent folder or, for a top-level
                        // item, the selected row; the rows around it are rebuilt below.
                        if ((rowIndex = this.indexOfSyncRow(item)) == -1) {
                            rowIndex = previousIndex;
                        }
                        // The new parent is stored before persisting and before the rows are
                        // built, so every new row shows the moved state.
                        item.parentId = pendingId;
                        this.persist(false);
                        ItemList rebuilt = new ItemList();
                        int newIndex = 0;
                        int targetIndex = this.indexOfKey(pendingId);
                        ListEntry movedRow = (ListEntry) previous.content.layout.get(rowIndex);
                        int rowY = 2;
                        int count = 0;
                        // Target without a row (the root): rows before the old parent are kept,
                        // the parent and its remaining children are rebuilt, later rows follow,
                        // and the moved item's row goes last, matching its place at the end of the
                        // root block, and becomes the selection.
                        if (targetIndex == -1) {
                            for (int i6 = 0; i6 < rowIndex; i6++) {
                                rebuilt.add((ListEntry) previous.content.layout.get(i6));
                                rowY += this.rowHeight;
                            }
                            ListItem row;
                            (row = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(movedRow)))).y = rowY;
                            rebuilt.add(row);
                            int nextY = rowY + this.rowHeight + this.layoutSub(row.intProp((short) 224), row.x, row.y, rebuilt, previous) * this.rowHeight;
                            // Later rows start after the old parent's former children and are
                            // stacked from nextY.
                            for (int i7 = rowIndex + childRows(movedRow.intProp((short) 224), true, previous).size() + 1; i7 < previous.content.layout.size(); i7++) {
                                ListEntry following;
                                (following = (ListEntry) previous.content.layout.get(i7)).y = nextY + count * this.rowHeight;
                                rebuilt.add(following);
                                count++;
                            }
                            int lastY = nextY + (count - 1) * this.rowHeight;
                            ListItem movedItemRow;
                            (movedItemRow = this.makeSyncRow(item)).y = lastY + this.rowHeight;
                            rebuilt.add(movedItemRow);
                            newIndex = rebuilt.size() - 1;
                        } else {
                            ListEntry targetRow = (ListEntry) previous.content.layout.get(targetIndex);
                            // Target below: rows before the old parent, the rebuilt parent with
                            // its remaining children, the rows up to the target, then the rebuilt
                            // target with its children, whose last row, the moved item, is
                            // selected, then the rest.
                            if (targetIndex > rowIndex) {
                                for (int i6 = 0; i6 < rowIndex; i6++) {
                                    rebuilt.add((ListEntry) previous.content.layout.get(i6));
                                    rowY += this.rowHeight;
                                }
                                // When the moved row was the item's own top-level row, indexOfItem
                                // no longer matches it after its id and parent changed, so that
                                // row is dropped and the item appears only under the target.
                                if (indexOfItem(movedRow) != -1) {
                                    ListItem row;
                                    (row = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(movedRow)))).y = rowY;
                                    rebuilt.add(row);
                                    rowY = rowY + this.rowHeight + this.layoutSub(row.intProp((short) 224), row.x, row.y, rebuilt, previous) * this.rowHeight;
                                }
                                Vector movedChildren = childRows(movedRow.intProp((short) 224), true, previous);
                                Vector targetChildren = childRows(targetRow.intProp((short) 224), true, previous);
                                for (int i6 = rowIndex + movedChildren.size() + 1; i6 < targetIndex; i6++) {
                                    ListEntry following;
                                    (following = (ListEntry) previous.content.layout.get(i6)).y = rowY + count * this.rowHeight;
                                    rebuilt.add(following);
                                    count++;
                                }
                                int lastY = rowY + (count - 1) * this.rowHeight;
                                ListItem targetItemRow;
                                (targetItemRow = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(targetRow)))).y = lastY + this.rowHeight;
                                rebuilt.add(targetItemRow);
                                int nextY = lastY + this.rowHeight;
                                int childCount = this.layoutSub(targetItemRow.intProp((short) 224), targetItemRow.x, targetItemRow.y, rebuilt, previous);
                                newIndex = rebuilt.size() - 1;
                                int tailY = nextY + childCount * this.rowHeight;
                                int tailCount = 1;
                                for (int i10 = targetIndex + 1 + targetChildren.size(); i10 < previous.content.layout.size(); i10++) {
                                    ListEntry following;
                                    (following = (ListEntry) previous.content.layout.get(i10)).y = tailY + tailCount * this.rowHeight;
                                    rebuilt.add(following);
                                    tailCount++;
                                }
                            } else if (targetIndex < rowIndex) {
                                for (int i6 = 0; i6 < targetIndex; i6++) {
                                    rebuilt.add((ListEntry) previous.content.layout.get(i6));
                                    rowY += this.rowHeight;
                                }
                                ListItem targetItemRow;
                                (targetItemRow = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(targetRow)))).y = rowY;
                                rebuilt.add(targetItemRow);
                                int nextY = rowY + this.rowHeight;
                                int childCount = this.layoutSub(targetItemRow.intProp((short) 224), targetItemRow.x, targetItemRow.y, rebuilt, previous);
                                newIndex = rebuilt.size() - 1;
                                Vector targetChildren = childRows(targetRow.intProp((short) 224), true, previous);
                                Vector movedChildren = childRows(movedRow.intProp((short) 224), true, previous);
                                int tailY = nextY + childCount * this.rowHeight;
                                for (int i8 = targetIndex + targetChildren.size() + 1; i8 < rowIndex; i8++) {
                                    ListEntry following;
                                    (following = (ListEntry) previous.content.layout.get(i8)).y = tailY;
                                    rebuilt.add(following);
                                    tailY += this.rowHeight;
                                }
                                if (indexOfItem(movedRow) != -1) {
                                    ListItem row;
                                    (row = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(movedRow)))).y = tailY;
                                    rebuilt.add(row);
                                    tailY = tailY + this.rowHeight + this.layoutSub(row.intProp((short) 224), row.x, row.y, rebuilt, previous) * this.rowHeight;
                                }
                                for (int i8 = rowIndex + 1 + movedChildren.size(); i8 < previous.content.layout.size(); i8++) {
                                    ListEntry following;
                                    (following = (ListEntry) previous.content.layout.get(i8)).y = tailY + count * this.rowHeight;
                                    rebuilt.add(following);
                                    count++;
                                }
                            }
                        }
                        // The chooser is done, so pendingId goes back to the root before the
                        // rebuilt list is installed with heights recomputed from its row count.
                        pendingId = 819087957;
                        this.listView.page.content.layout = rebuilt;
                        this.listView.page.selectedIndex = newIndex;
                        this.listView.page.selectedEntry = (ListEntry) rebuilt.get(newIndex);
                        this.listView.page.height = rebuilt.size() * this.rowHeight;
                        this.listView.page.content.contentHeight = rebuilt.size() * this.rowHeight;
                        this.listView.page.update();
                        this.scrollIntoView(this.listView.page.selectedEntry);
                        this.listView.repaint();
                    }
                    this.listView.invalidate();
                    this.host.display.show(this, false);
                    return;
                }
            case 159:
                // Second open action: opens the url with the flag set and logs a success; a failed
                // open closes the screen. Folders have an empty url and do nothing.
                if (bookmarks.size() > 0) {
                    String s = this.listView.page.selectedEntry.stringProp((short) 110);
                    if (!"".equals(s)) {
                        boolean opened;
                        if (opened = this.host.openBookmark(s, true)) {
                            this.host.logEvent("bm_use");
                            CodecUtil.save(CodecUtil.logChannel, (byte) 2, s);
                            break;
                        }
                        this.leave();
                    }
                    return;
                }
                break;
            case 198:
                // Keypad mode choices: set keypadMode, copy the edited keys back into keyMap,
                // store them and close.
                keypadMode = true;
                this.syncKeyLabels();
                saveKeyMapTo(this.keyMap);
                this.leave();
                return;
            case 199:
                keypadMode = false;
                this.syncKeyLabels();
                saveKeyMapTo(this.keyMap);
                this.leave();
                return;
            case 200:
                // Reset: outside the keypad page, loads default settings, saves them and refreshes
                // the settings controls; on the keypad page, restores and stores the default
                // bindings.
                if (this.screenType != 1) {
                    super.dialog = null;
                    this.listView.setCursor(this.bounds.width, this.bounds.height, 2 * Painter.topGap);
                    this.refresh();
                    this.host.loadDefaults();
                    this.host.savePrefs();
                    this.loadSettings();
                    return;
                }
                this.resetKeyMap();
                saveKeyMapTo(this.keyMap);
                return;
            case 209:
                // Copies the settings controls back into AppConfig, saves and applies them, closes
                // and shows a confirmation. Switching option 58 to 0 from another value is logged.
                AppConfig.option57Value = this.option57.value;
                if (AppConfig.option58Value != this.option58.value && this.option58.value == 0) {
                    this.host.logEvent("othcp");
                }
                AppConfig.option58Value = this.option58.value;
                AppConfig.option59Enabled = this.option59.value == 0;
                AppConfig.option145Enabled = this.option145.value == 0;
                AppConfig.option148Enabled = this.option148.value == 0;
                // Numeric options take the key of the chosen item, parsed as a short, reversing
                // loadSettings' mapping.
                AppConfig.option199Value = Short.parseShort(((NamedItem) this.option199.items.elementAt(this.option199.value)).key);
                AppConfig.option275Value = Short.parseShort(((NamedItem) this.option275.items.elementAt(this.option275.value)).key);
                if (this.option208.value == 0) {
                    AppConfig.option208Enabled = true;
                } else {
                    AppConfig.option208Enabled = false;
                }
                AppConfig.option238Enabled = this.option238.value == 0;
                AppConfig.option243Enabled = this.option243.value == 0;
                AppConfig.option271Enabled = this.option271.value == 0;
                AppConfig.option396Enabled = this.option396.value == 0;
                AppConfig.option426Enabled = this.option426.value == 0;
                this.applyPrefs();
                this.leave();
                this.host.mainScreen.showMessage(Menu.text(269), false);
                return;
            case 210:
                super.dialog = new MessageBox(this.display, Menu.text(171), 2, MODE_ONE, true);
                return;
            case 211:
                this.leave();
                return;
            case 217:
                super.dialog = new MessageBox(this.display, Menu.text(207), 2, MODE_TWO, true);
                return;
            // Clear data: each checked box triggers one reset; the flags are indexed by field
            // order on the clear page.
            case 218:
                {
                    super.dialog = null;
                    boolean[] flags;
                    if ((flags = this.collectFlags())[0]) {
                        clearRecent();
                    }
                    if (flags[1]) {
                        Theme.setMode(1);
                    }
                    if (flags[2]) {
                        FileBrowser.instance().reset();
                    }
                    if (flags[3]) {
                        resetUrlHistory();
                    }
                    if (flags[6]) {
                        clearAll();
                    }
                    if (flags[4]) {
                        Theme.reset();
                    }
                    if (flags[5]) {
                        Host.refreshAll();
                    }
                    if (flags[7]) {
                        clearShortcuts();
                    }
                    if (flags[8]) {
                        this.host.resetApp();
                    }
                    this.leave();
                    this.host.mainScreen.showMessage(Menu.text(132), false);
                    return;
                }
            case 219:
                // Saves notification settings: an empty or zero interval is stored as 5, together
                // with the check-box states.
                if (this.notifyE.value.equals("")) {
                    this.notifyE.value = "5";
                }
                this.notifyE.value = Short.parseShort(this.notifyE.value) == 0 ? "5" : this.notifyE.value;
                Host.saveOrders(this.notifyE.value, this.collectFlags());
                this.leave();
                return;
            default:
                break;
        }
    }

    /**
     * Tags the current page with the screen type and title as text, pushes it and starts a new
     * page with prepare; the caller sets the new screenType and titleId afterwards.
     */
    private void pushHistory(String screenTag) {
        if (this.historyStack == null) {
            this.historyStack = new Vector();
        }
        this.listView.page.screenTag = screenTag;
        this.listView.page.titleTag = new StringBuffer().append(this.titleId).append("").toString();
        this.historyStack.addElement(this.listView.page);
        this.prepare();
    }

    /**
     * Restores the newest pushed page: prepare makes a fresh task and list, then the saved page is
     * put back into it with its screen type and title. Callers must have pushed first; an empty
     * stack makes elementAt throw.
     */
    private HistoryEntry popHistory() {
        HistoryEntry previous = (HistoryEntry) this.historyStack.elementAt(this.historyStack.size() - 1);
        this.historyStack.removeElementAt(this.historyStack.size() - 1);
        this.prepare();
        this.screenType = Integer.parseInt(previous.screenTag);
        this.titleId = Integer.parseInt(previous.titleTag);
        this.listView.page = previous;
        return previous;
    }

    /**
     * Checked states of the page's fields in field order; callers index the result by the row
     * order of the loaded page.
     */
    private boolean[] collectFlags() {
        boolean[] flags = new boolean[this.listView.page.fields.size()];
        for (int i1 = 0; i1 < flags.length; i1++) {
            flags[i1] = ((FieldRow) this.listView.page.fields.elementAt(i1)).checked;
        }
        return flags;
    }

    /**
     * Builds a page from a resource: CodecUtil.encode turns the path into bytes that ContentView
     * loads and ByteUtil parses, then the page takes that content, the static ListItem.rowGap as
     * its field list, and the summed row height.
     */
    private void loadPage(String s) {
        byte[] data = CodecUtil.encode(s);
        DocumentHolder holder;
        (holder = new DocumentHolder()).content = new ContentView();
        holder.content.load(data);
        ByteUtil parser;
        (parser = new ByteUtil(holder, holder.content, false)).parse(data);
        int height = ListItem.totalHeight(holder.content);
        this.listView.page.content = holder.content;
        this.listView.page.fields = ListItem.rowGap;
        this.listView.page.height = height;
        this.listView.page.content.contentHeight = height;
    }

    /**
     * Default bindings: twelve actions bound to '#', the digits 0 to 9 and '*', then seventeen
     * actions with no key (32). Saved data only changes keys, so this order and the label ids
     * always come from here.
     */
    private static Vector defaultKeyMap() {
        Vector vector;
        (vector = new Vector(27)).addElement(new int[]{68, 35, 122});
        vector.addElement(new int[]{35, 48, 19});
        vector.addElement(new int[]{8, 49, 379});
        vector.addElement(new int[]{109, 50, 197});
        vector.addElement(new int[]{29, 51, 36});
        vector.addElement(new int[]{36, 52, 380});
        vector.addElement(new int[]{53, 53, 101});
        vector.addElement(new int[]{125, 54, 244});
        vector.addElement(new int[]{204, 55, 381});
        vector.addElement(new int[]{157, 56, 134});
        vector.addElement(new int[]{136, 57, 250});
        vector.addElement(new int[]{190, 42, 346});
        vector.addElement(new int[]{50, 32, 98});
        vector.addElement(new int[]{70, 32, 126});
        vector.addElement(new int[]{54, 32, 102});
        vector.addElement(new int[]{78, 32, 173});
        vector.addElement(new int[]{111, 32, 211});
        vector.addElement(new int[]{7, 32, 44});
        vector.addElement(new int[]{124, 32, 241});
        vector.addElement(new int[]{135, 32, 249});
        vector.addElement(new int[]{123, 32, 242});
        vector.addElement(new int[]{202, 32, 382});
        vector.addElement(new int[]{203, 32, 247});
        vector.addElement(new int[]{110, 32, 398});
        vector.addElement(new int[]{121, 32, 225});
        vector.addElement(new int[]{206, 32, 393});
        vector.addElement(new int[]{205, 32, 392});
        vector.addElement(new int[]{115, 32, 315});
        vector.addElement(new int[]{2, 32, 45});
        return vector;
    }

    /**
     * Returns the key character bound to action 68, '#' with the defaults.
     */
    public final char keyAt(int i1) {
        for (int i2 = 0; i2 <= this.keyMap.size(); i2++) {
            if (68 == ((int[]) this.keyMap.elementAt(i2))[0]) {
                return (char) ((int[]) this.keyMap.elementAt(i2))[1];
            }
        }
        return ' ';
    }

    /**
     * Bindings to a digit, '*' or '#', in keypad order; insertSorted leaves out the rest.
     */
    public final Vector keyMapVector() {
        Vector vector = new Vector(12);
        for (int i1 = 0; i1 < this.keyMap.size(); i1++) {
            this.insertSorted(vector, (int[]) this.keyMap.elementAt(i1));
        }
        return vector;
    }

    // Keeps the vector sorted by key, with '*' and '#' after the digits.
    private void insertSorted(Vector vector, int[] is) {
        int key;
        int code = key = is[1];
        int isKey = 0;
        // Only digits, '*' and '#' are kept; other keys, including the unbound 32, are dropped.
        if (48 <= code && 57 >= code || code == 42 || code == 35) {
            isKey = 1;
        }
        if (isKey == 0) {
            return;
        }
        // Rank: digits keep their codes 48 to 57, '*' (42) becomes 92 and '#' (35) becomes 95. The
        // scan from the end inserts after the last lower rank, e.g. with ranks 49 and 92 present,
        // '#' goes after both and '0' goes first.
        int shifted = 42 == key ? key + 50 : key;
        int rank = 35 == shifted ? shifted + 60 : shifted;
        for (int i6 = vector.size() - 1; i6 >= 0; i6--) {
            int otherKey = ((int[]) vector.elementAt(i6))[1];
            int otherShifted = 42 == otherKey ? otherKey + 50 : otherKey;
            int otherRank;
            if ((otherRank = 35 == otherShifted ? otherShifted + 60 : otherShifted) < rank) {
                vector.insertElementAt(is, i6 + 1);
                return;
            }
        }
        vector.insertElementAt(is, 0);
    }

    /**
     * Restores default bindings and updates the label and field of each editable row, then selects
     * the first row; case 200 stores the result.
     */
    private void resetKeyMap() {
        this.keyMap = defaultKeyMap();
        for (int i1 = 0; i1 < this.keyMap.size(); i1++) {
            ((String[]) this.keyLabels.elementAt(i1))[1] = String.valueOf((char) ((int[]) this.keyMap.elementAt(i1))[1]);
            ((FieldRow) this.listView.page.fields.elementAt(i1)).value = String.valueOf((char) ((int[]) this.keyMap.elementAt(i1))[1]);
        }
        this.listView.page.selectedIndex = 0;
        this.listView.page.selectedEntry = (ListEntry) this.listView.page.fields.elementAt(0);
        this.listView.repaint();
    }

    /**
     * Writes keypadMode, the entry count and each action and key to slot 65554, the format the
     * type 1 constructor reads. A write error leaves the slot unchanged.
     */
    private static void saveKeyMapTo(Vector vector) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            stream1.writeBoolean(keypadMode);
            stream1.writeInt(vector.size());
            for (int i1 = 0; i1 < vector.size(); i1++) {
                int[] is = (int[]) vector.elementAt(i1);
                stream1.writeInt(is[0]);
                stream1.writeInt(is[1]);
            }
            stream.flush();
            DataStore.instance().putBytes(65554, stream.toByteArray());
        } catch (Exception e1) {
            try {
                stream1.close();
                stream.close();
                return;
            } catch (Exception e2) {
                return;
            }
        } catch (Throwable e1) {
            try {
                stream1.close();
                stream.close();
            } catch (Exception e2) {
            }
            throw e1;
        }
        try {
            stream1.close();
            stream.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Copies the first character of each editable row's key text back into keyMap, so edits made
     * through swapKey are what gets saved.
     */
    private void syncKeyLabels() {
        for (int i1 = 0; i1 < this.keyMapCount; i1++) {
            ((int[]) this.keyMap.elementAt(i1))[1] = ((String[]) this.keyLabels.elementAt(i1))[1].charAt(0);
        }
    }

    /**
     * Assigns key i1 to row i2. If another editable row already holds that key, it takes row i2's
     * old key, so keys swap instead of duplicating; a space clears the row without swapping.
     * Example: rows A '1' and B '2', pressing '2' on A leaves A '2' and B '1'.
     */
    private void swapKey(int i1, int i2) {
        String s = String.valueOf((char) i1);
        String s1 = ((String[]) this.keyLabels.elementAt(i2))[1];
        if (s.equals(s1)) {
            return;
        }
        if (!s.equals(" ")) {
            for (int i3 = 0; i3 < this.keyMapCount; i3++) {
                if (s.equals(((String[]) this.keyLabels.elementAt(i3))[1])) {
                    ((String[]) this.keyLabels.elementAt(i3))[1] = s1;
                    ((FieldRow) this.listView.page.fields.elementAt(i3)).value = s1;
                    break;
                }
            }
        }
        ((String[]) this.keyLabels.elementAt(i2))[1] = s;
        ((FieldRow) this.listView.page.fields.elementAt(i2)).value = s;
    }

    /**
     * Loads statistics at startup. Without the stored flag it resets; otherwise it takes session
     * readings, formats the difference between the current sum of readings and the sum stored last
     * time as elapsedText, and stores the new sum for next time.
     */
    public static void initStats() {
        boolean initialized = store.getBoolean(262149);
        long lastTotal = store.getLong(262153);
        baseTimeA = store.getLong(262150);
        baseTimeB = store.getLong(262151);
        long firstUse;
        sizeText = CodecUtil.format(firstUse = store.getLong(262152));
        if (!initialized) {
            resetStats();
            return;
        }
        sessionA = HttpConnector.nowMillis();
        sessionB = HttpConnector.uptime();
        long total;
        elapsedText = formatSize((total = sessionA + sessionB) - lastTotal);
        store.putLong(262153, total);
    }

    /**
     * Starts statistics afresh: base and session readings are taken now, the texts show zero,
     * sizeText shows AppConfig.defaultTime(), and the flag, readings and their sum are stored for
     * initStats.
     */
    private static void resetStats() {
        baseTimeA = HttpConnector.nowMillis();
        baseTimeB = HttpConnector.uptime();
        sessionA = HttpConnector.nowMillis();
        sessionB = HttpConnector.uptime();
        startedText = formatSize(0L);
        totalText = formatSize(0L);
        elapsedText = formatSize(0L);
        long now;
        sizeText = CodecUtil.format(now = AppConfig.defaultTime());
        store.putBoolean(262149, true);
        store.putLong(262150, sessionA);
        store.putLong(262151, sessionB);
        store.putLong(262152, now);
        store.putLong(262153, baseTimeA + baseTimeB);
    }

    /**
     * Shows the statistics page with startedText from the readings since this session began and
     * totalText from those since the last reset.
     */
    public static void openStats(Host host) {
        BookmarkManager manager = new BookmarkManager(host, 2, 117, 0);
        long l = HttpConnector.nowMillis() - sessionA;
        long l1;
        long l2;
        startedText = formatSize(l2 = (l1 = HttpConnector.uptime() - sessionB) + l);
        long l3 = HttpConnector.nowMillis() - baseTimeA;
        long l4;
        long l5;
        totalText = formatSize(l5 = (l4 = HttpConnector.uptime() - baseTimeB) + l3);
        host.display.show(manager, true);
    }

    /**
     * Formats a byte count: B below 1024, KB with one truncated decimal below 100 KB, whole KB
     * below 1 MB, MB with two decimals below 10 MB and one decimal above; zero and negative give
     * 0KB.
     */
    private static String formatSize(long l) {
        StringBuffer buffer = new StringBuffer();
        if (l <= 0L) {
            buffer.append("0KB");
        } else if (l < 1024L) {
            buffer.append(l).append("B");
        } else if (l < 102400L) {
            // Tenths come from the remainder over 103, about a tenth of 1024. Example: 1536 gives
            // 1 and 512 / 103 = 4, so 1.4KB.
            long l1 = l % 1024L / 103L;
            buffer.append(l / 1024L).append('.');
            buffer.append(l1).append("KB");
        } else if (l < 1048576L) {
            buffer.append(l / 1024L).append("KB");
        } else if (l < 10485760L) {
            // Hundredths over 10486, padded to two digits: 1572864 gives 1.49MB and 1100000 gives
            // 1.04MB.
            long l1 = l % 1048576L / 10486L;
            buffer.append(l / 1048576L).append('.');
            if (l1 < 10L) {
                buffer.append("0");
            }
            buffer.append(l1).append("MB");
        } else {
            // Tenths over 104858: 15728640 gives 15.0MB.
            buffer.append(l / 1048576L).append('.').append(l % 1048576L / 104858L).append("MB");
        }
        return buffer.toString();
    }

    /**
     * Opens or closes the selected folder: if a next row exists and is indented further, the
     * folder is open and its rows are removed; otherwise its children are inserted below it.
     */
    public final void moveNext() {
        if (this.listView.page.selectedIndex + 1 >= this.listView.page.content.layout.size()) {
            this.shiftItems(false, this.listView.page.selectedEntry);
            return;
        }
        ListEntry next = (ListEntry) this.listView.page.content.layout.get(this.listView.page.selectedIndex + 1);
        if (this.listView.page.selectedEntry.x >= next.x) {
            this.shiftItems(false, this.listView.page.selectedEntry);
            return;
        }
        this.shiftItems(true, this.listView.page.selectedEntry);
    }

    /**
     * collapse true removes the rows whose parent property is the folder's id; false builds rows
     * for the folder's direct children, indented 10 pixels and stacked below it. Rows after the
     * folder move by the total height, e.g. three children shift them by three steps.
     */
    private void shiftItems(boolean collapse, ListEntry folderRow) {
        int step = Fonts.font().getHeight() + 6;
        ItemList rebuilt = new ItemList();
        ItemList items;
        int folderIndex = (items = this.listView.page.content.layout).indexOf(folderRow);
        for (int i2 = 0; i2 <= folderIndex; i2++) {
            rebuilt.add(items.get(i2));
        }
        int shift = 0;
        Vector children = childRows(folderRow.intProp((short) 224), collapse, this.listView.page);
        for (int i3 = 0; i3 < children.size(); i3++) {
            if (collapse) {
                shift -= step;
                // Removing from items as it goes means the loop below starts right after the
                // folder, at the first row that followed the children.
                items.remove(items.indexOf(children.elementAt(i3)));
            } else {
                ListEntry child = this.makeSyncRow((SyncItem) children.elementAt(i3));
                shift += step;
                child.x = folderRow.x + 10;
                child.y = folderRow.y + step * (i3 + 1);
                child.width -= 10;
                rebuilt.add(child);
            }
        }
        for (int i3 = folderIndex + 1; i3 < items.size(); i3++) {
            ListEntry following = (ListEntry) items.get(i3);
            following.y += shift;
            rebuilt.add(following);
        }
        this.listView.page.content.layout = rebuilt;
        this.listView.page.height += shift;
        this.listView.page.clampScroll();
        this.listView.page.update();
        this.listView.repaint();
    }

    /**
     * Layout index of the row whose id property equals id, or -1.
     */
    private int indexOfKey(int id) {
        for (int i2 = 0; i2 < this.listView.page.content.layout.size(); i2++) {
            ListEntry row;
            if ((row = (ListEntry) this.listView.page.content.layout.get(i2)).intProp((short) 224) == id) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Moves the selection above its previous sibling. In the tree, the rows swap together with any
     * child rows and bookmarks follows; in the shortcut list, rows and entries swap and are saved.
     */
    private void moveUp(boolean z) {
        ListEntry selected = this.listView.page.selectedEntry;
        ListEntry previousRow = null;
        int index = this.listView.page.selectedIndex;
        ItemList items = this.listView.page.content.layout;
        int i1;
        int newIndex = i1 = this.listView.page.selectedIndex - 1;
        if (this.screenType == 4) {
            int itemIndex = indexOfItem(selected);
            // Walks up to the nearest row at the same indent, the previous sibling; callers check
            // canMoveUp first.
            for (; i1 >= 0 && (previousRow = (ListEntry) items.get(i1)).x != selected.x; i1--) {
            }
            newIndex = this.layoutMove(selected, previousRow, index, i1, items, 0);
            this.listView.page.update();
            int previousItemIndex = indexOfItem(previousRow);
            Object previousItem = bookmarks.elementAt(previousItemIndex);
            if (selected.type == 28675 || previousRow.type == 28675) {
                this.dirty = true;
            }
            // Without dirty, the entry is swapped with the one just before it in bookmarks; with
            // dirty, its whole block moves in front of the nearest earlier entry that shares its
            // parent.
            if (this.dirty) {
                SyncItem item = (SyncItem) bookmarks.elementAt(itemIndex);
                int i3;
                SyncItem other;
                for (i3 = itemIndex - 1; i3 >= 0 && (other = (SyncItem) bookmarks.elementAt(i3)).parentId != item.parentId; i3--) {
                }
                this.moveRange(itemIndex, i3);
            } else {
                bookmarks.setElementAt(bookmarks.elementAt(itemIndex), itemIndex - 1);
                bookmarks.setElementAt(previousItem, itemIndex);
            }
            this.persist(false);
        } else if (this.screenType == 11) {
            int oldY = selected.y;
            ListEntry other = (ListEntry) items.get(i1);
            selected.y = other.y;
            items.set(i1, selected);
            this.listView.page.fields.setElementAt(selected, i1);
            other.y = oldY;
            items.set(index, other);
            this.listView.page.fields.setElementAt(other, index);
            Object moved = shortcuts.elementAt(index);
            shortcuts.setElementAt(shortcuts.elementAt(i1), index);
            shortcuts.setElementAt(moved, i1);
            this.saveShortcuts();
        }
        this.listView.page.selectedIndex = newIndex;
        this.listView.page.selectedEntry = (ListEntry) items.get(newIndex);
        this.scrollIntoView(this.listView.page.selectedEntry);
        this.listView.repaint();
    }

    /**
     * Rearranges rows for moving moved, with its visible child rows, to index to next to target,
     * and returns the index to select. Modes: 0 up, 1 down (called with the lower sibling as
     * moved), 3 to top, 4 to bottom.
     */
    private int layoutMove(ListEntry moved, ListEntry target, int from, int to, ItemList items, int mode) {
        Vector movedChildren = childRows(moved.intProp((short) 224), true, this.listView.page);
        Vector targetChildren = childRows(target.intProp((short) 224), true, this.listView.page);
        // Bottom: the block is removed, rows that followed it up to the end of the group move up
        // by the block height, and the block is reinserted at to with its children below it.
        if (mode == 4) {
            int distance = to - from - movedChildren.size();
            items.remove(from);
            if (movedChildren.size() > 0) {
                for (int i5 = 0; i5 < movedChildren.size(); i5++) {
                    items.remove(from);
                }
            }
            for (int i5 = from; i5 < from + distance + targetChildren.size(); i5++) {
                ListEntry row = (ListEntry) items.get(i5);
                row.y -= (movedChildren.size() + 1) * this.rowHeight;
            }
            moved.y += (distance + targetChildren.size()) * this.rowHeight;
            items.insert(to, moved);
            if (movedChildren.size() > 0) {
                for (int i5 = 0; i5 < movedChildren.size(); i5++) {
                    ListEntry child;
                    (child = (ListEntry) movedChildren.elementAt(i5)).y = moved.y + (i5 + 1) * this.rowHeight;
                    items.insert(to + i5 + 1, child);
                }
            }
            return from + distance;
        }
        // Other modes put moved at to with target's y, place its children right after, then push
        // target and its children below the moved block.
        items.remove(from);
        moved.y = target.y;
        items.insert(to, moved);
        if (movedChildren.size() > 0) {
            for (int i4 = 0; i4 < movedChildren.size(); i4++) {
                ListEntry child;
                (child = (ListEntry) movedChildren.elementAt(i4)).y = moved.y + (i4 + 1) * this.rowHeight;
                items.remove(from + i4 + 1);
                items.insert(to + i4 + 1, child);
            }
        }
        target.y = moved.y + (movedChildren.size() + 1) * this.rowHeight;
        if (targetChildren.size() > 0) {
            for (int i4 = 0; i4 < targetChildren.size(); i4++) {
                ListEntry child;
                (child = (ListEntry) targetChildren.elementAt(i4)).y = target.y + (i4 + 1) * this.rowHeight;
            }
        }
        // To top also shifts the rows between the new block and the old position down by the block
        // height.
        if (mode == 3) {
            for (int i4 = to + movedChildren.size() + 1 + targetChildren.size() + 1; i4 < from + movedChildren.size() + 1; i4++) {
                ListEntry row = (ListEntry) items.get(i4);
                row.y += (movedChildren.size() + 1) * this.rowHeight;
            }
        }
        // Down returns where the originally selected row (target here) ended up. Example:
        // selection at 2 with one child and lower sibling at 4 with three children: 4 - (1 - 3) =
        // 6 = 2 + 3 + 1.
        if (mode == 1) {
            if (targetChildren.size() >= movedChildren.size()) {
                return from - (targetChildren.size() - movedChildren.size());
            }
            return from + (movedChildren.size() - targetChildren.size());
        }
        return to;
    }

    /**
     * Moves the selection below its next sibling. In the tree this is done by moving the next
     * sibling's block in front of the selection; bookmarks then swaps neighbours or, with dirty,
     * moves the block past the next sibling and its descendants.
     */
    private void moveDown(boolean z) {
        ListEntry selected = this.listView.page.selectedEntry;
        int index = this.listView.page.selectedIndex;
        ListEntry nextRow = null;
        int i1 = index + 1;
        ItemList items = this.listView.page.content.layout;
        if (this.screenType == 4) {
            int itemIndex = indexOfItem(selected);
            // Finds the next row at the same indent, skipping the selection's child rows.
            for (; i1 < items.size() && (nextRow = (ListEntry) items.get(i1)).x != selected.x; i1++) {
            }
            index = this.layoutMove(nextRow, selected, i1, index, items, 1);
            this.listView.page.update();
            Object nextItem = bookmarks.elementAt(itemIndex + 1);
            if (selected.type == 28675 || nextRow.type == 28675) {
                this.dirty = true;
            }
            if (this.dirty) {
                SyncItem item = (SyncItem) bookmarks.elementAt(itemIndex);
                int i2;
                // Finds the next entry with the same parent, then extends past its contiguous
                // descendants, so the block lands after that sibling's whole subtree.
                for (i2 = itemIndex + 1; i2 < bookmarks.size(); i2++) {
                    SyncItem sibling;
                    if ((sibling = (SyncItem) bookmarks.elementAt(i2)).parentId == item.parentId) {
                        for (int i3 = i2 + 1; i3 < bookmarks.size(); i3++) {
                            SyncItem following = (SyncItem) bookmarks.elementAt(i3);
                            if (!isDescendant(sibling.id, following, bookmarks)) {
                                break;
                            }
                            i2 = i3;
                        }
                        break;
                    }
                }
                this.moveRange(itemIndex, i2 + 1);
            } else {
                bookmarks.setElementAt(bookmarks.elementAt(itemIndex), itemIndex + 1);
                bookmarks.setElementAt(nextItem, itemIndex);
            }
            this.persist(false);
        } else if (this.screenType == 11) {
            int oldY = selected.y;
            ListEntry other = (ListEntry) items.get(i1);
            selected.y = other.y;
            items.set(i1, selected);
            this.listView.page.fields.setElementAt(selected, i1);
            other.y = oldY;
            items.set(index, other);
            this.listView.page.fields.setElementAt(other, index);
            Object moved = shortcuts.elementAt(index);
            shortcuts.setElementAt(shortcuts.elementAt(i1), index);
            shortcuts.setElementAt(moved, i1);
            index = i1;
            this.saveShortcuts();
        }
        this.listView.page.selectedIndex = index;
        this.listView.page.selectedEntry = (ListEntry) this.listView.page.content.layout.get(index);
        this.scrollIntoView(this.listView.page.selectedEntry);
        this.listView.repaint();
    }

    /**
     * Moves the selection to the first position among its siblings.
     */
    private void moveToTop() {
        int index = this.listView.page.selectedIndex;
        ListEntry selected = this.listView.page.selectedEntry;
        ItemList items = this.listView.page.content.layout;
        if (this.screenType == 4) {
            int itemIndex = indexOfItem(this.listView.page.selectedEntry);
            int i1;
            // Walks up to the first row with a smaller indent (the parent) and steps back one, the
            // first sibling's row; at the top of the list that is row 0.
            for (i1 = index - 1; i1 >= 0; i1--) {
                ListEntry row;
                if ((row = (ListEntry) items.get(i1)).x < selected.x) {
                    i1++;
                    break;
                }
            }
            if (i1 < 0) {
                i1 = 0;
            }
            ListEntry target = (ListEntry) items.get(i1);
            index = this.layoutMove(selected, target, index, i1, items, 3);
            if (selected.type == 28675 || target.type == 28675) {
                this.dirty = true;
            }
            if (this.dirty) {
                SyncItem item = (SyncItem) bookmarks.elementAt(itemIndex);
                int parentIndex = -1;
                // With dirty, the block moves right after its parent entry, or to index 0 for a
                // top-level item (parentIndex -1).
                for (int i3 = itemIndex - 1; i3 >= 0; i3--) {
                    SyncItem other;
                    if ((other = (SyncItem) bookmarks.elementAt(i3)).id == item.parentId) {
                        parentIndex = i3;
                        break;
                    }
                }
                this.moveRange(itemIndex, parentIndex + 1);
            } else if (bookmarks.size() > 0 && itemIndex > 0) {
                Object moved = bookmarks.elementAt(itemIndex);
                bookmarks.removeElementAt(itemIndex);
                bookmarks.insertElementAt(moved, 0);
            }
            this.persist(false);
        } else if (this.screenType == 11) {
            // Shortcut list: the selection takes row 0's y and rows 0 to index - 1 move down one
            // row.
            selected.y = ((ListEntry) items.get(0)).y;
            items.remove(index);
            items.insert(0, selected);
            for (int i1 = 1; i1 <= index; i1++) {
                ListEntry row = (ListEntry) items.get(i1);
                row.y += this.rowHeight;
            }
            Object moved = shortcuts.elementAt(index);
            shortcuts.removeElementAt(index);
            shortcuts.insertElementAt(moved, 0);
            index = 0;
            this.saveShortcuts();
        }
        this.listView.page.update();
        this.listView.page.selectedIndex = index;
        this.listView.page.selectedEntry = (ListEntry) items.get(index);
        this.scrollIntoView(this.listView.page.selectedEntry);
        this.listView.repaint();
    }

    /**
     * Moves the selection to the last position among its siblings.
     */
    private void moveToBottom() {
        int index = this.listView.page.selectedIndex;
        ListEntry selected = this.listView.page.selectedEntry;
        ItemList items = this.listView.page.content.layout;
        if (this.screenType == 4) {
            int i1 = index + 1;
            int itemIndex = indexOfItem(selected);
            // Walks down to the first row with a smaller indent and steps back one, the last row
            // of the sibling group; at the end of the list, the last row.
            for (; i1 < items.size(); i1++) {
                ListEntry row;
                if ((row = (ListEntry) items.get(i1)).x < selected.x) {
                    i1--;
                    break;
                }
            }
            if (i1 >= items.size()) {
                i1 = items.size() - 1;
            }
            ListEntry target = (ListEntry) items.get(i1);
            index = this.layoutMove(selected, target, index, i1, items, 4);
            if (selected.type == 28675 || target.type == 28675) {
                this.dirty = true;
            }
            if (this.dirty) {
                SyncItem item;
                // With dirty, the block moves right after the end of its parent's block.
                this.moveRange(itemIndex, indexOfFolderEnd((item = (SyncItem) bookmarks.elementAt(itemIndex)).parentId, false) + 1);
            } else if (bookmarks.size() > 0 && itemIndex < bookmarks.size() - 1) {
                Object moved = bookmarks.elementAt(itemIndex);
                bookmarks.removeElementAt(itemIndex);
                bookmarks.addElement(moved);
            }
            this.persist(false);
        } else if (this.screenType == 11) {
            // Shortcut list: the selection takes the last row's y and the rows after it move up
            // one row.
            int lastIndex = items.size() - 1;
            selected.y = ((ListEntry) items.get(lastIndex)).y;
            items.remove(index);
            for (int i2 = index; i2 < lastIndex; i2++) {
                ListEntry row = (ListEntry) items.get(i2);
                row.y -= this.rowHeight;
            }
            items.add(selected);
            Object moved = shortcuts.elementAt(index);
            shortcuts.removeElementAt(index);
            shortcuts.addElement(moved);
            index = lastIndex;
            this.saveShortcuts();
        }
        this.listView.page.update();
        this.listView.page.selectedIndex = index;
        this.listView.page.selectedEntry = (ListEntry) items.get(index);
        this.scrollIntoView(this.listView.page.selectedEntry);
        this.listView.repaint();
    }

    /**
     * Adjusts the page's topOffset so row is visible. A row too low is brought up to end at the
     * bottom: with task height 200, topGap 20 and y 250, topOffset becomes 200 - 20 - 250 = -70. A
     * row above the visible area sets topOffset to task.bounds.y - topGap, which is 0 when the
     * task starts at topGap; type 3 is not scrolled up.
     */
    private void scrollIntoView(ListEntry row) {
        if (row.y + this.rowHeight > this.task.bounds.height) {
            this.listView.page.topOffset -= row.y - this.task.bounds.height + Painter.topGap + this.listView.page.topOffset;
            return;
        }
        if (row.y + this.listView.page.topOffset < this.task.bounds.y && this.screenType != 3) {
            this.listView.page.topOffset += this.task.bounds.y - this.listView.page.topOffset - Painter.topGap;
        }
    }

    // Copies the item at from and its descendants to position to, then removes the old copies.
    private synchronized void moveRange(int from, int to) {
        int size = bookmarks.size();
        int target = to;
        int start = from;
        Object moved = bookmarks.elementAt(start);
        // When the block moves towards the front, each insert shifts the source one place right,
        // so the loop steps twice to reach the next original entry.
        int skip = start > target ? 1 : 0;
        for (int i6 = start; i6 < bookmarks.size(); i6++) {
            SyncItem item = (SyncItem) bookmarks.elementAt(i6);
            // Copying stops at the first entry that is not a descendant of the moved item, the end
            // of its block.
            if (i6 != start && !isDescendant(((SyncItem) moved).id, item, bookmarks)) {
                break;
            }
            bookmarks.insertElementAt(item, target);
            target++;
            if (skip != 0) {
                i6++;
            }
        }
        // For a move to the front the originals now start later by the number of copies inserted;
        // removeRun, with moved set so no removal is recorded, deletes them, and it only does so
        // while dirty is set.
        if (from > to) {
            from += bookmarks.size() - size;
        }
        this.removeRun(from, true);
    }

    /**
     * Updates the tree rows after a new link was saved into folderId; the link is the last entry
     * of that folder's block, or the last entry overall. A top-level link gets a row appended at
     * the end; a link in a shown folder rebuilds the folder row with its new child count and its
     * child rows, shifts later rows by the change in child count and selects the last child.
     */
    private void rebuildRow(int folderId, HistoryEntry page) {
        int folderEnd;
        SyncItem item;
        if ((folderEnd = indexOfFolderEnd(folderId, false)) < 0) {
            item = (SyncItem) bookmarks.elementAt(bookmarks.size() - 1);
        } else {
            item = (SyncItem) bookmarks.elementAt(folderEnd);
        }
        ListEntry row = this.makeSyncRow(item);
        int rowIndex = this.indexOfSyncRow(item);
        int count = page.content.layout.size();
        if (rowIndex == -1) {
            // The first bookmark replaces the placeholder: the list is cleared and the row starts
            // at y 2.
            if (bookmarks.size() == 1) {
                page.content.layout.clear();
                page.height = 0;
                page.content.contentHeight = 0;
                page.topOffset = 0;
                row.y = 2;
                page.selectedIndex = 0;
            } else {
                row.y = ((ListEntry) page.content.layout.get(count - 1)).y + this.rowHeight;
                page.selectedIndex = count;
            }
            page.content.layout.add(row);
            page.fields.addElement(row);
            page.content.contentHeight += this.rowHeight;
            page.height += this.rowHeight;
            page.selectedEntry = row;
        } else {
            ItemList rebuilt = new ItemList();
            ListEntry folderRow = (ListEntry) page.content.layout.get(rowIndex);
            for (int i2 = 0; i2 < rowIndex; i2++) {
                rebuilt.add((ListEntry) page.content.layout.get(i2));
            }
            ListItem newFolderRow;
            (newFolderRow = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(folderRow)))).y = folderRow.y;
            rebuilt.add(newFolderRow);
            int childCount = this.layoutSub(folderRow.intProp((short) 224), folderRow.x, folderRow.y, rebuilt, page);
            int newIndex = rebuilt.size() - 1;
            Vector children = childRows(folderRow.intProp((short) 224), true, page);
            for (int i3 = rowIndex + children.size() + 1; i3 < count; i3++) {
                ListEntry following = (ListEntry) page.content.layout.get(i3);
                following.y += (childCount - children.size()) * this.rowHeight;
                rebuilt.add(following);
            }
            page.content.layout = rebuilt;
            page.selectedEntry = (ListEntry) rebuilt.get(newIndex);
            page.selectedIndex = newIndex;
            page.content.contentHeight += (childCount - children.size()) * this.rowHeight;
            page.height += (childCount - children.size()) * this.rowHeight;
            page.update();
        }
        this.scrollIntoView(page.selectedEntry);
    }

    /**
     * Adds rows for every direct child of parentId, indented 10 pixels and stacked from one row
     * below y, and returns how many were added.
     */
    private int layoutSub(int parentId, int x, int y, ItemList items, HistoryEntry page) {
        int count = 0;
        int childX = x + 10;
        int childY = y + this.rowHeight;
        Vector children = childRows(parentId, false, page);
        for (int i7 = 0; i7 < children.size(); i7++) {
            ListEntry row;
            (row = this.makeSyncRow((SyncItem) children.elementAt(i7))).x = childX;
            row.y = childY;
            row.width -= 10;
            items.add(row);
            childY += this.rowHeight;
            count++;
        }
        return count;
    }

    /**
     * Index of the first row whose id is an ancestor of item, normally its parent folder's row;
     * items directly under the root give -1, as no row stands for the root.
     */
    private int indexOfSyncRow(SyncItem item) {
        if (item == null) {
            return -1;
        }
        for (int i1 = 0; i1 < this.listView.page.content.layout.size(); i1++) {
            ListEntry row;
            if (isDescendant((row = (ListEntry) this.listView.page.content.layout.get(i1)).intProp((short) 224), item, bookmarks)) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Adjusts the layout after rows were removed at index and returns the index to select. When
     * the removed item sat in a shown folder (folderIndex), the folder row is rebuilt for its new
     * child count and rows from the selection on move up one row; otherwise rows from index move
     * by shift. The page height changes by shift either way.
     */
    private int adjustLayout(int index, int shift, int folderIndex) {
        ItemList items = this.listView.page.content.layout;
        int newIndex = index;
        if (index >= items.size()) {
            newIndex = items.size() - 1;
        }
        if (folderIndex != -1) {
            ListEntry folderRow;
            if ((folderRow = (ListEntry) items.get(folderIndex)).type == 28675) {
                ListEntry row;
                (row = this.makeSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(folderRow)))).y = folderRow.y;
                row.x = folderRow.x;
                items.set(folderIndex, row);
                if (newIndex == folderIndex || newIndex == items.size() - 1) {
                    newIndex++;
                }
                for (int i5 = newIndex; i5 < items.size(); i5++) {
                    ListEntry following = (ListEntry) items.get(i5);
                    following.y -= this.rowHeight;
                }
            }
        } else {
            for (int i5 = newIndex; i5 < items.size(); i5++) {
                if (index <= items.size() - 1) {
                    ((ListEntry) items.get(i5)).y += shift;
                }
            }
        }
        if (newIndex >= items.size()) {
            newIndex = items.size() - 1;
        }
        this.listView.page.update();
        this.listView.page.content.contentHeight += shift;
        this.listView.page.height += shift;
        this.listView.page.clampScroll();
        this.listView.repaint();
        return newIndex;
    }

    /**
     * Direct children of parentId, in order: rows on page whose parent property matches (fromRows)
     * or bookmark entries whose parentId matches.
     */
    private static Vector childRows(int parentId, boolean fromRows, HistoryEntry page) {
        Vector vector = new Vector();
        if (!fromRows) {
            for (int i2 = 0; i2 < bookmarks.size(); i2++) {
                SyncItem item;
                if ((item = (SyncItem) bookmarks.elementAt(i2)).parentId == parentId) {
                    vector.addElement(item);
                }
            }
        } else {
            for (int i2 = 0; i2 < page.content.layout.size(); i2++) {
                ListItem row;
                if ((row = (ListItem) page.content.layout.get(i2)).intProp((short) 225) == parentId) {
                    vector.addElement(row);
                }
            }
        }
        return vector;
    }

    /**
     * Empties the page: rows, fields, heights, scroll, selection, and y back to 0.
     */
    private void clearList() {
        this.listView.page.content.layout.clear();
        this.listView.page.fields.removeAllElements();
        this.listView.page.height = 0;
        this.listView.page.content.contentHeight = 0;
        this.listView.page.topOffset = 0;
        this.listView.page.selectedEntry = null;
        this.y = 0;
    }

    /**
     * Acts on the confirmed dialog by its type: REQUEST_RESET resets statistics, REQUEST_DELETE
     * deletes the selection, REQUEST_EDIT overwrites a same-named entry, Host.CANCEL_ID closes the
     * dialog, Host.RETRY_ID leaves and opens the bookmark page.
     */
    private void onDialogResult() {
        if (super.dialog.type() == REQUEST_RESET) {
            resetStats();
            super.dialog = null;
            this.display.repaint();
            return;
        }
        ListEntry selected = this.listView.page.selectedEntry;
        int index = this.listView.page.selectedIndex;
        if (super.dialog.type() == REQUEST_DELETE) {
            if (this.screenType == 9) {
                // Type 9 deletion clears the whole recent list and shows the placeholder.
                recentList.removeAllElements();
                this.clearList();
                this.buildRecentList();
                super.dialog = null;
                this.display.repaint();
                this.listView.repaint();
                return;
            }
            if (this.screenType == 11) {
                // Removes the shortcut and its row; rows below move up and the selection stays in
                // range, or the placeholder is shown when none remain.
                shortcuts.removeElementAt(index);
                ItemList items = this.listView.page.content.layout;
                if (shortcuts.size() <= 0) {
                    this.clearList();
                    this.buildShortcutList();
                } else {
                    for (int i1 = index + 1; i1 < items.size(); i1++) {
                        ListEntry following = (ListEntry) items.get(i1);
                        following.y -= this.rowHeight;
                    }
                    items.remove(index);
                    this.listView.page.fields.removeElementAt(index);
                    this.listView.page.height -= this.rowHeight;
                    this.listView.page.content.contentHeight -= this.rowHeight;
                    if (index >= items.size()) {
                        index = items.size() - 1;
                    }
                    this.listView.page.selectedIndex = index;
                    this.listView.page.selectedEntry = (ListEntry) items.get(index);
                }
                super.dialog = null;
                this.saveShortcuts();
                this.display.repaint();
                this.listView.repaint();
                return;
            }
            // Tree: the row goes first; folderRowIndex is the row of the item's parent folder, or
            // -1 at the top level.
            this.listView.page.content.layout.remove(index);
            int folderRowIndex = this.indexOfSyncRow((SyncItem) bookmarks.elementAt(indexOfItem(selected)));
            // A link is removed alone; after a sync its id is recorded as removed and counted.
            if (selected.type == 28676) {
                SyncItem item = (SyncItem) bookmarks.elementAt(indexOfItem(selected));
                bookmarks.removeElementAt(indexOfItem(selected));
                if (AppConfig.lastSync != 0L) {
                    recordPending(item.id, (byte) 2);
                    Host.warnCount++;
                }
                if (bookmarks.size() <= 0) {
                    this.clearList();
                    this.buildRootList();
                } else {
                    int newIndex = this.adjustLayout(index, -this.rowHeight, folderRowIndex);
                    this.listView.page.selectedEntry = (ListEntry) this.listView.page.content.layout.get(newIndex);
                    this.listView.page.selectedIndex = newIndex;
                }
                this.host.logEvent("bm_del");
            } else if (selected.type == 28675) {
                Vector children;
                if ((children = childRows(selected.intProp((short) 224), true, this.listView.page)).size() > 0) {
                    Vector rows = children;
                    BookmarkManager manager = this;
                    if (rows != null) {
                        for (int i1 = 0; i1 < rows.size(); i1++) {
                            ListEntry row = (ListEntry) rows.elementAt(i1);
                            int rowIndex = manager.listView.page.content.layout.indexOf(row);
                            manager.listView.page.content.layout.remove(rowIndex);
                        }
                    }
                }
                this.dirty = true;
                this.removeRun(indexOfItem(selected), false);
                if (bookmarks.size() <= 0) {
                    this.clearList();
                    this.buildRootList();
                } else {
                    int newIndex = this.adjustLayout(index, -(this.rowHeight * (children.size() + 1)), folderRowIndex);
                    this.listView.page.selectedIndex = newIndex;
                    this.listView.page.selectedEntry = (ListEntry) this.listView.page.content.layout.get(newIndex);
                }
            }
            super.dialog = null;
            this.persist(false);
            Screen current;
            // After a sync, once the count reaches 3 the current alert screen gets the retry
            // prompt and the count restarts.
            if (AppConfig.lastSync != 0L && (current = this.display.currentScreen()) instanceof AlertScreen) {
                AlertScreen screen = (AlertScreen) current;
                if (Host.warnCount >= 3) {
                    screen.dialog = new MessageBox(this.display, Menu.text(434), 3, Host.RETRY_ID, true);
                    Host.warnCount = 0;
                }
            }
        } else if (super.dialog.type() == REQUEST_EDIT) {
            if (this.screenType != 12 && this.screenType != 13 && this.screenType != 14) {
                BookmarkManager manager = this;
                String title = ((FieldRow) this.listView.page.fields.elementAt(0)).value;
                String url = ((FieldRow) manager.listView.page.fields.elementAt(1)).value;
                SyncItem item;
                // Overwrite: the link with this title in folder pendingId takes the new url, with
                // the same id rule as saveBookmark; in edit mode the folder is the edited link's own.
                int folderId = pendingId;
                if (this.screenType == 5) {
                    folderId = ((HistoryEntry) this.historyStack.elementAt(this.historyStack.size() - 1)).selectedEntry
                            .intProp((short) 225);
                }
                // Looks up the entry with this title in that folder; saveBookmark raises this
                // dialog only after finding one.
                int oldId = (item = (SyncItem) bookmarks.elementAt(idByTitle(title, folderId, 1))).id;
                item.title = title;
                String oldUrl = item.url;
                item.url = url;
                int previousId = item.id;
                item.id = nextFreeId(item.url, item.parentId, null);
                // After a sync, a changed url is recorded as removal plus addition; an unchanged
                // url keeps the old id and is recorded as an in-place change.
                if (AppConfig.lastSync != 0L) {
                    if (!oldUrl.equals(item.url)) {
                        recordPending(previousId, (byte) 2);
                        recordPending(item.id, (byte) 0);
                    } else {
                        recordPending(previousId, (byte) 1);
                        item.id = previousId;
                    }
                }
                // When the form was pushed over a list, the row there is found by the old id and
                // rebuilt, and the list is shown again; otherwise the screen closes.
                if (manager.historyStack != null && manager.historyStack.size() > 0) {
                    HistoryEntry previous;
                    ItemList items = (previous = manager.popHistory()).content.layout;
                    int rowIndex;
                    if ((rowIndex = manager.indexOfKey(oldId)) != -1) {
                        ListEntry oldRow = (ListEntry) items.get(rowIndex);
                        ListEntry row;
                        (row = manager.makeSyncRow(item)).x = oldRow.x;
                        row.y = oldRow.y;
                        items.set(rowIndex, row);
                        previous.fields.setElementAt(row, rowIndex);
                    }
                    previous.selectedEntry = (ListEntry) items.get(previous.selectedIndex);
                    manager.host.display.back();
                    manager.listView.invalidate();
                    manager.host.display.show(manager, true);
                } else {
                    manager.leave();
                }
                // persist(true) may show a confirmation or error on whichever screen is now
                // current.
                manager.persist(true);
                pendingId = 819087957;
            } else {
                BookmarkManager manager = this;
                String[] ss;
                (ss = new String[3])[0] = ((FieldRow) manager.listView.page.fields.elementAt(0)).value;
                ss[1] = ((FieldRow) manager.listView.page.fields.elementAt(1)).value;
                ss[2] = ((FieldRow) manager.listView.page.fields.elementAt(2)).value;
                // The shortcut with the typed name is overwritten with the form's three values.
                int rowIndex = shortcutIndex(ss[0]);
                shortcuts.setElementAt(ss, rowIndex);
                if (manager.historyStack != null && manager.historyStack.size() > 0) {
                    int previousType = manager.screenType;
                    HistoryEntry previous;
                    ItemList items;
                    ListEntry oldRow = (ListEntry) (items = (previous = manager.popHistory()).content.layout).get(rowIndex);
                    ListItem row;
                    (row = manager.makeShortcutRow(ss[0], ss[1], ss[2])).y = oldRow.y;
                    items.set(rowIndex, row);
                    previous.fields.setElementAt(row, rowIndex);
                    previous.selectedEntry = (ListEntry) items.get(previous.selectedIndex);
                    // An edited shortcut renamed onto another one: the edited original, still at
                    // the selected index, is removed with its row and the rows below move up.
                    if (previousType == 14 && previous.selectedIndex != rowIndex) {
                        items.remove(previous.selectedIndex);
                        shortcuts.removeElementAt(previous.selectedIndex);
                        for (int i1 = previous.selectedIndex; i1 < items.size(); i1++) {
                            ListEntry following = (ListEntry) items.get(i1);
                            following.y -= manager.rowHeight;
                        }
                        if (previous.selectedIndex >= items.size()) {
                            previous.selectedIndex = items.size() - 1;
                        }
                        previous.selectedEntry = (ListEntry) items.get(previous.selectedIndex);
                        previous.update();
                        previous.height -= manager.rowHeight;
                        previous.content.contentHeight -= manager.rowHeight;
                    }
                    manager.listView.repaint();
                } else {
                    manager.leave();
                }
                manager.saveShortcuts();
            }
            super.dialog = null;
        } else if (super.dialog.type() == Host.CANCEL_ID) {
            super.dialog = null;
        } else if (super.dialog.type() == Host.RETRY_ID) {
            // Leaves and opens the bookmark page at ResourceIds.bookmarksUrl.
            this.leave();
            this.host.openPage(1, Menu.text(235), ResourceIds.bookmarksUrl);
            super.dialog = null;
        }
        this.display.repaint();
        this.listView.repaint();
    }

    /**
     * Index of the last row of type 28675, a folder row, or -1; the Back command inserts a new
     * folder after it.
     */
    private int lastLinkIndex() {
        int found = -1;
        for (int i2 = 0; i2 < this.listView.page.content.layout.size(); i2++) {
            ListEntry row;
            if ((row = (ListEntry) this.listView.page.content.layout.get(i2)).type == 28675) {
                found = i2;
            }
        }
        return found;
    }

    /**
     * With dirty set, removes the entry at start and its contiguous descendants from bookmarks,
     * back to front so earlier indexes stay valid, and adds their number to Host.warnCount. When
     * moved is false and a sync has happened, each removed id is recorded as removed. Without
     * dirty nothing happens.
     */
    private void removeRun(int start, boolean moved) {
        if (this.dirty) {
            SyncItem item = (SyncItem) bookmarks.elementAt(start);
            if (AppConfig.lastSync != 0L && !moved) {
                recordPending(item.id, (byte) 2);
            }
            Vector vector;
            (vector = new Vector()).addElement(new Integer(start));
            for (int i2 = start + 1; i2 < bookmarks.size(); i2++) {
                SyncItem following = (SyncItem) bookmarks.elementAt(i2);
                if (!isDescendant(item.id, following, bookmarks)) {
                    break;
                }
                if (AppConfig.lastSync != 0L && !moved) {
                    recordPending(following.id, (byte) 2);
                }
                vector.addElement(new Integer(i2));
            }
            for (int i2 = vector.size() - 1; i2 >= 0; i2--) {
                bookmarks.removeElementAt((Integer) vector.elementAt(i2));
            }
            Host.warnCount += vector.size();
            return;
        }
    }

    /**
     * Creates a top-level folder named title. A blank name shows a dialog and a duplicate
     * top-level folder name a message; otherwise the folder is inserted after the last top-level
     * folder block, given an id from title and the root, recorded after a sync, counted and saved.
     */
    private synchronized boolean checkAdd(String title) {
        if (title != null && title.trim().length() > 0) {
            if (idByTitle(title, 819087957, 2) >= 0) {
                this.showMessage(new StringBuffer().append(Menu.text(289)).append(Menu.text(295)).toString(), false);
                return false;
            }
            this.insertPos = indexOfFolderEnd(819087957, true);
            SyncItem item;
            (item = new SyncItem()).id = nextFreeId(title, 819087957, null);
            item.parentId = 819087957;
            item.title = title;
            item.kind = 2;
            item.url = "";
            bookmarks.insertElementAt(item, this.insertPos + 1);
            if (AppConfig.lastSync != 0L) {
                recordPending(item.id, (byte) 0);
                Screen current;
                if (++Host.warnCount >= 3 && (current = this.display.currentScreen()) instanceof AlertScreen) {
                    AlertScreen screen;
                    (screen = (AlertScreen) current).dialog = new MessageBox(this.display, Menu.text(434), 3, Host.RETRY_ID, true);
                    Host.warnCount = 0;
                }
            }
            this.persist(false);
            return true;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer(16)).append(Menu.text(291)).append(Menu.text(73));
        super.dialog = new MessageBox(this.display, buffer.toString(), 1, Host.CANCEL_ID, true);
        return false;
    }

    /**
     * Index of the last entry of folderId's block, or -1. Scanning from the end, it finds the last
     * entry that is folderId itself or its direct child (a folder, if foldersOnly); if that is a
     * folder, it extends over its contiguous descendants. Example: [F, child of F, link], F and
     * link under the root: with foldersOnly, F matches and the result is 1.
     */
    private static int indexOfFolderEnd(int folderId, boolean foldersOnly) {
        int found = -1;
        int i3 = bookmarks.size() - 1;
        while (i3 >= 0) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i3)).parentId != folderId && item.id != folderId || (!foldersOnly || item.kind != 2) && foldersOnly) {
                i3--;
                continue;
            }
            found = i3;
            if (item.kind == 2 && item.id != folderId) {
                for (int i4 = i3 + 1; i4 < bookmarks.size(); i4++) {
                    SyncItem following = (SyncItem) bookmarks.elementAt(i4);
                    if (!isDescendant(item.id, following, bookmarks)) {
                        return found;
                    }
                    found = i4;
                }
            }
            break;
        }
        return found;
    }

    /**
     * True when ancestorId is on item's parent chain, starting with its direct parent; false as
     * soon as a parent id matches no entry in vector. Example: item under folder 5, which is under
     * the root: ancestor root gives true, ancestor 9 gives false.
     */
    private static boolean isDescendant(int ancestorId, SyncItem item, Vector vector) {
        boolean z = false;
        int parentId = item.parentId;
        while (parentId != ancestorId) {
            int i2;
            for (i2 = 0; i2 < vector.size(); i2++) {
                SyncItem parent;
                if ((parent = (SyncItem) vector.elementAt(i2)).id == parentId) {
                    parentId = parent.parentId;
                    break;
                }
            }
            if (i2 == vector.size()) {
                return z;
            }
        }
        z = true;
        return z;
    }

    /**
     * Bookmarks index of the entry a row stands for, matched on id, parent id, title and url
     * together; -1 once any of them changed after the row was built.
     */
    private static int indexOfItem(ListEntry row) {
        for (int i1 = 0; i1 < bookmarks.size(); i1++) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i1)).id == row.intProp((short) 224) && item.parentId == row.intProp((short) 225)
                    && item.title.equals(row.stringProp((short) 155)) && item.url.equals(row.stringProp((short) 110))) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * For the tree, true when an earlier row has the same parent property before the parent's own
     * row is reached; for shortcuts, true for any index above 0.
     */
    private boolean canMoveUp() {
        int index;
        if ((index = this.listView.page.selectedIndex) < 0) {
            return false;
        }
        boolean z = false;
        if (this.screenType == 4) {
            ListEntry selected = this.listView.page.selectedEntry;
            ListEntry sibling = null;
            for (int i1 = index - 1; i1 >= 0; i1--) {
                ListEntry row;
                if ((row = (ListEntry) this.listView.page.content.layout.get(i1)).intProp((short) 225) == selected.intProp((short) 225)) {
                    sibling = row;
                    break;
                }
                if (row.intProp((short) 224) == selected.intProp((short) 225)) {
                    break;
                }
            }
            return sibling != null;
        }
        if (this.screenType == 11) {
            int size;
            z = (size = shortcuts.size()) > 0 && index > 0;
        }
        return z;
    }

    /**
     * For the tree, true when a later row, within the count of fields, has the same parent
     * property; for shortcuts, when the index is not the last.
     */
    private boolean canMoveDown() {
        int index;
        if ((index = this.listView.page.selectedIndex) < 0) {
            return false;
        }
        boolean z = false;
        if (this.screenType == 4) {
            ListEntry selected = this.listView.page.selectedEntry;
            ListEntry sibling = null;
            for (int i1 = index + 1; i1 < this.listView.page.fields.size(); i1++) {
                ListEntry row;
                if ((row = (ListEntry) this.listView.page.content.layout.get(i1)).intProp((short) 225) == selected.intProp((short) 225)) {
                    sibling = row;
                    break;
                }
            }
            return sibling != null;
        }
        if (this.screenType == 11) {
            int size;
            z = (size = shortcuts.size()) > 0 && index < size - 1;
        }
        return z;
    }

    /**
     * Loads bookmarks once. The slot depends on the account: 6 when a token is present and a sync
     * has happened, 2 otherwise; persist and clearAll choose by the same test. Ids are then
     * checked by fixIds and, if anything changed, saved back and committed.
     */
    private static void ensureLoaded() {
        if (bookmarks == null) {
            bookmarks = DataStore.bookmarkStore().load((byte) 6);
            String s;
            boolean changed;
            if ((s = Account.instance().token()) != null && s.length() > 0 && AppConfig.lastSync > 0L) {
                if (changed = fixIds(null)) {
                    DataStore.bookmarkStore().save(bookmarks, (byte) 6);
                }
            } else {
                bookmarks = DataStore.bookmarkStore().load((byte) 2);
                if (changed = fixIds(null)) {
                    DataStore.bookmarkStore().save(bookmarks, (byte) 2);
                }
            }
            if (changed) {
                DataStore.bookmarkStore().commit();
            }
        }
    }

    /**
     * Takes items as the bookmark list, recomputes ids (collecting changed items), then rebuilds
     * the order: each top-level entry is kept, a top-level folder followed by every link nested
     * anywhere below it, and links whose parent entry is missing are kept where they fall; other
     * entries, nested folders among them, are left out. The result is saved to slot 6 and
     * syncPending cleared. With notify, a message shows, open bookmark pages reload and an open
     * tree is rebuilt.
     */
    public final synchronized boolean importSync(Vector items, boolean notify, Vector changedItems) {
        BookmarkManager.bookmarks = items;
        boolean changed = fixIds(changedItems);
        Vector current = BookmarkManager.bookmarks;
        Vector filtered = new Vector();
        for (int i1 = 0; i1 < current.size(); i1++) {
            SyncItem item;
            if ((item = (SyncItem) current.elementAt(i1)).parentId == 819087957) {
                filtered.addElement(item);
                if (item.kind == 2) {
                    for (int i2 = 0; i2 < current.size(); i2++) {
                        SyncItem child;
                        if ((child = (SyncItem) current.elementAt(i2)).kind != 2 && isDescendant(item.id, child, current)) {
                            filtered.addElement(child);
                        }
                    }
                }
            } else if (item.id != 819087957 && item.kind != 2 && !hasChildWith(item, current)) {
                filtered.addElement(item);
            }
        }
        BookmarkManager.bookmarks = filtered;
        DataStore.bookmarkStore().save(BookmarkManager.bookmarks, (byte) 6);
        DataStore.bookmarkStore().commit();
        AppConfig.syncPending = false;
        if (notify) {
            Screen currentScreen;
            if ((currentScreen = this.display.currentScreen()) instanceof AlertScreen) {
                AlertScreen screen;
                (screen = (AlertScreen) currentScreen).showMessage(Menu.text(429), false);
            }
            for (int i1 = 0; i1 < this.host.mainScreen.count(); i1++) {
                Task openTask;
                if ((openTask = this.host.mainScreen.get(i1)) != null && openTask.view != null && openTask.view.page != null && openTask.view.page.url != null
                        && openTask.view.page.url.indexOf(ResourceIds.bookmarksUrl) >= 0) {
                    openTask.view.reload();
                }
            }
            BookmarkManager manager;
            if (this.host.display.currentScreen() instanceof BookmarkManager && (manager = (BookmarkManager) this.host.display.currentScreen()).screenType == 4) {
                this.host.display.back();
                this.showRootList();
            }
        }
        return changed;
    }

    /**
     * True when some entry's id equals item's parentId, that is, when item's parent is present.
     */
    private static boolean hasChildWith(SyncItem item, Vector vector) {
        for (int i1 = 0; i1 < vector.size(); i1++) {
            SyncItem other = (SyncItem) vector.elementAt(i1);
            if (item.parentId == other.id) {
                return true;
            }
        }
        return false;
    }

    // Recomputes ids and parents when stored link ids no longer match their url hash.
    private static boolean fixIds(Vector changedItems) {
        // A link's id passes if it lies between its hash and hash + 50, the room nextFreeId's
        // collision steps can take. Example: hash 1000 accepts 1000 to 1050; 1051 or 990 starts a
        // rebuild of all ids.
        int mismatch = 0;
        for (int i2 = 0; i2 < bookmarks.size(); i2++) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i2)).kind == 1) {
                int expected = hashId(new StringBuffer().append(item.url).append("+").append(item.parentId).toString());
                if (item.id != expected && (item.id > expected + 50 || item.id < expected)) {
                    mismatch = 1;
                    break;
                }
            }
        }
        if (mismatch != 0) {
            // The rebuild flattens the tree: every link goes under the top-level folder it sits
            // in, by the id that folder will receive, or under the root; when two links end up
            // with one id, the first is kept.
            Vector rebuilt = new Vector();
            int[] is = new int[bookmarks.size()];
            int i2 = 0;
            l2: for (int i3 = 0; i3 < bookmarks.size(); i3++) {
                SyncItem item;
                int oldId = (item = (SyncItem) bookmarks.elementAt(i3)).id;
                if (item.kind == 1) {
                    item.parentId = nextParent(item);
                    item.id = hashId(new StringBuffer().append(item.url).append("+").append(item.parentId).toString());
                    if (AppConfig.lastSync != 0L) {
                        recordPending(oldId, (byte) 2);
                        recordPending(item.id, (byte) 0);
                        if (changedItems != null) {
                            changedItems.addElement(item);
                        }
                    }
                    for (int i4 = 0; i4 < rebuilt.size(); i4++) {
                        SyncItem other;
                        if ((other = (SyncItem) rebuilt.elementAt(i4)).id == item.id) {
                            continue l2;
                        }
                    }
                    rebuilt.addElement(item);
                } else if (item.kind == 2 && item.parentId == 0 && oldId != 819087957 && !"root".equals(item.title)) {
                    // For each top-level folder the second pass restores, remembers how many links were rebuilt before
                    // it, so the second pass can put it back in front of the links that followed
                    // it.
                    is[i2++] = rebuilt.size();
                }
            }
            // Second pass: each folder with parent 0, other than the root entry and one titled
            // root, moves under the root with id hash(title + "+" + root) and is inserted at its
            // remembered link count plus the folders already inserted. Example: link, folder, link
            // records 1 for the folder, so it lands at index 1.
            int i3 = 0;
            for (int i4 = 0; i4 < bookmarks.size(); i4++) {
                SyncItem item;
                int oldId = (item = (SyncItem) bookmarks.elementAt(i4)).id;
                if (item.kind == 2 && item.parentId == 0 && oldId != 819087957 && !"root".equals(item.title)) {
                    item.parentId = 819087957;
                    item.id = hashId(new StringBuffer().append(item.title).append("+").append(819087957).toString());
                    if (AppConfig.lastSync != 0L) {
                        recordPending(oldId, (byte) 2);
                        recordPending(item.id, (byte) 0);
                        if (changedItems != null) {
                            changedItems.addElement(item);
                        }
                    }
                    rebuilt.insertElementAt(item, is[i3] + i3++);
                }
            }
            // An empty rebuild leaves the list as it was; true is returned whenever a mismatch was
            // found.
            if (rebuilt.size() > 0) {
                bookmarks = rebuilt;
            }
            return true;
        }
        return false;
    }

    /**
     * Parent id a link gets in the rebuild: walking up from its parent, the id computed as
     * hash(title + "+" + root) for the last folder found before reaching 0, the root or a missing
     * id, which is the id that folder receives in fixIds' second pass; the root when the parent is
     * already 0 or the root.
     */
    private static int nextParent(SyncItem item) {
        int parentId = item.parentId;
        int result = 819087957;
        int i2;
        do {
            i2 = 0;
            if (parentId == 0 || parentId == 819087957) {
                return result;
            }
            for (; i2 < bookmarks.size(); i2++) {
                SyncItem parent;
                if ((parent = (SyncItem) bookmarks.elementAt(i2)).id == parentId) {
                    parentId = parent.parentId;
                    result = hashId(new StringBuffer().append(parent.title).append("+").append(819087957).toString());
                    break;
                }
            }
        } while (i2 != bookmarks.size());
        return result;
    }

    /**
     * Merges a new operation for id with one already pending: added then removed cancels out,
     * removed then added becomes changed (1), and any other pair keeps the newest. Example: 0 then
     * 2 removes the key; 2 then 0 stores 1; 1 then 2 stores 2.
     */
    public static void recordPending(int id, byte b) {
        if (pendingOps == null) {
            pendingOps = new Hashtable();
        }
        if (pendingOps.containsKey(new Integer(id))) {
            byte byteValue;
            if ((byteValue = ((Byte) pendingOps.get(new Integer(id))).byteValue()) == 0 && b == 2) {
                pendingOps.remove(new Integer(id));
                return;
            }
            if (byteValue == 2 && b == 0) {
                pendingOps.put(new Integer(id), new Byte((byte) 1));
                return;
            }
            pendingOps.remove(new Integer(id));
        }
        pendingOps.put(new Integer(id), new Byte(b));
    }

    /**
     * Id for text under parentId: the hash of text + "+" + parentId, stepped up past ids already
     * used in vector, which defaults to bookmarks.
     */
    public static int nextFreeId(String s, int parentId, Vector vector) {
        int hash = hashId(new StringBuffer().append(s).append("+").append(parentId).toString());
        if (vector == null) {
            vector = bookmarks;
        }
        int free;
        return free = nextFree(hash, vector);
    }

    /**
     * Increments id until no entry in vector has it, restarting the scan after each step. Example:
     * with 1000 and 1001 taken, 1000 gives 1002.
     */
    private static int nextFree(int id, Vector vector) {
        l1:
        while (true) {
            int size = vector.size();
            for (int i2 = 0; i2 < size; i2++) {
                SyncItem item;
                if ((item = (SyncItem) vector.elementAt(i2)).id == id) {
                    id++;
                    continue l1;
                }
            }
            return id;
        }
    }

    /**
     * One-at-a-time hash over the UTF-8 bytes, added as signed values, with the platform encoding
     * used if UTF-8 is unavailable. A result of 0 becomes 1, any other is returned as its absolute
     * value.
     */
    private static int hashId(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            bytes = s.getBytes();
        }
        int i1 = 0;
        for (int i2 = 0; i2 < bytes.length; i2++) {
            int i3;
            int i4;
            i1 = (i4 = (i3 = i1 + bytes[i2]) + (i3 << 10)) ^ i4 >>> 6;
        }
        int i2;
        int i3;
        int i4;
        if ((i4 = (i3 = (i2 = i1 + (i1 << 3)) ^ i2 >>> 11) + (i3 << 15)) == 0) {
            return 1;
        }
        return Math.abs(i4);
    }

    /**
     * Creates (index -1) or edits the link at index. Checks run in order: blank title, invalid
     * url, the 50-link limit for new links, then a same-titled link in the target folder, which
     * opens the REQUEST_EDIT overwrite dialog. Each failure sets a dialog and returns false;
     * success persists with a message and resets pendingId.
     */
    private synchronized boolean saveBookmark(int index, String title, String url) {
        if (title != null && title.trim().length() > 0) {
            if (url != null) {
                url = url.trim();
            }
            if (url != null && url.startsWith("http://http://")) {
                url = url.substring(7);
            }
            if (!UrlUtil.isValid(url)) {
                StringBuffer buffer;
                (buffer = new StringBuffer(16)).append(Menu.text(84)).append(Menu.text(73));
                super.dialog = new MessageBox(this.display, buffer.toString(), 1, Host.CANCEL_ID, true);
                return false;
            }
            int count;
            if (index == -1 && (count = countBookmarks()) >= 50) {
                super.dialog = new MessageBox(this.display, Menu.text(77), 1, Host.CANCEL_ID, true);
                return false;
            }
            int folderId = index == -1 ? pendingId : ((SyncItem) bookmarks.elementAt(index)).parentId;
            int existing = idByTitle(title, folderId, 1);
            // Editing a link while keeping its own title is allowed; any other match is a
            // conflict.
            if (index == -1 && existing != -1 || index != -1 && existing != -1 && existing != index) {
                super.dialog = new MessageBox(this.display, Menu.text(78), 2, REQUEST_EDIT, true);
                return false;
            }
            if (index == -1) {
                SyncItem item;
                (item = new SyncItem()).title = title;
                item.url = url;
                // The new link's id comes from url and folder, and it is placed at the end of the
                // folder's block, or appended when the folder has none.
                item.id = nextFreeId(url, pendingId, null);
                item.parentId = pendingId;
                item.kind = 1;
                int folderEnd;
                if ((folderEnd = indexOfFolderEnd(pendingId, false)) >= 0) {
                    bookmarks.insertElementAt(item, folderEnd + 1);
                } else {
                    bookmarks.addElement(item);
                }
                if (AppConfig.lastSync != 0L) {
                    recordPending(item.id, (byte) 0);
                }
            } else {
                SyncItem item;
                (item = (SyncItem) bookmarks.elementAt(index)).title = title;
                String oldUrl = item.url;
                item.url = url;
                int oldId = item.id;
                // The id is recomputed from the new url; after a sync, an unchanged url restores
                // the old id and is recorded as an in-place change, a changed one as removal plus
                // addition.
                item.id = nextFreeId(item.url, item.parentId, null);
                bookmarks.setElementAt(item, index);
                if (AppConfig.lastSync != 0L) {
                    if (!oldUrl.equals(item.url)) {
                        recordPending(oldId, (byte) 2);
                        recordPending(item.id, (byte) 0);
                    } else {
                        recordPending(oldId, (byte) 1);
                        item.id = oldId;
                    }
                }
            }
            this.persist(true);
            pendingId = 819087957;
            return true;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer(16)).append(Menu.text(83)).append(Menu.text(73));
        super.dialog = new MessageBox(this.display, buffer.toString(), 1, Host.CANCEL_ID, true);
        return false;
    }

    /**
     * Number of links (kind 1), loading bookmarks first; folders do not count toward the limit of
     * 50.
     */
    public static int countBookmarks() {
        ensureLoaded();
        int count = 0;
        int size = bookmarks.size();
        for (int i2 = 0; i2 < size; i2++) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i2)).kind == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Saves bookmarks to slot 6 or 2 by the same test as ensureLoaded and commits; a failed commit
     * counts as result 5. Type 7 closes here. On an alert screen, errors show text 186 for result
     * 3 and 187 otherwise; with notify, success shows text 270, or after a sync the retry prompt
     * once Host.warnCount reaches 3.
     */
    private synchronized void persist(boolean notify) {
        String s;
        short result;
        if ((s = Account.instance().token()) != null && s.length() > 0 && AppConfig.lastSync > 0L) {
            result = DataStore.bookmarkStore().save(bookmarks, (byte) 6);
        } else {
            result = DataStore.bookmarkStore().save(bookmarks, (byte) 2);
        }
        boolean committed;
        if (result == 0 && !(committed = DataStore.bookmarkStore().commit())) {
            result = 5;
        }
        if (this.screenType == 7) {
            this.leave();
        }
        Screen current;
        if ((current = this.display.currentScreen()) instanceof AlertScreen) {
            AlertScreen screen = (AlertScreen) current;
            if (result != 0) {
                if (result == 3) {
                    screen.dialog = new MessageBox(this.display, Menu.text(186), 1, Host.CANCEL_ID, true);
                    return;
                }
                screen.dialog = new MessageBox(this.display, Menu.text(187), 1, Host.CANCEL_ID, true);
                return;
            }
            if (notify) {
                if (AppConfig.lastSync != 0L) {
                    if (++Host.warnCount >= 3) {
                        screen.dialog = new MessageBox(this.display, Menu.text(434), 3, Host.RETRY_ID, true);
                        Host.warnCount = 0;
                        return;
                    }
                    screen.showMessage(Menu.text(270), false);
                    return;
                }
                screen.showMessage(Menu.text(270), false);
            }
        }
    }

    /**
     * First index of an entry with this kind, parent and exact title, or -1.
     */
    private static int idByTitle(String s, int parentId, int kind) {
        int found = -1;
        for (int i4 = 0; i4 < bookmarks.size(); i4++) {
            SyncItem item;
            if ((item = (SyncItem) bookmarks.elementAt(i4)).kind == kind && item.parentId == parentId && s.equals(item.title)) {
                found = i4;
                break;
            }
        }
        return found;
    }

    /**
     * Removes every bookmark; with an account token and a past sync each id is first recorded as
     * removed. The empty list is saved to the slot ensureLoaded would read and committed.
     */
    private static void clearAll() {
        ensureLoaded();
        String s;
        if ((s = Account.instance().token()) != null && s.length() > 0 && AppConfig.lastSync > 0L) {
            for (int i1 = 0; i1 < bookmarks.size(); i1++) {
                SyncItem item;
                recordPending((item = (SyncItem) bookmarks.elementAt(i1)).id, (byte) 2);
            }
        }
        bookmarks.removeAllElements();
        if (s != null && s.length() > 0 && AppConfig.lastSync > 0L) {
            DataStore.bookmarkStore().save(bookmarks, (byte) 6);
        } else {
            DataStore.bookmarkStore().save(bookmarks, (byte) 2);
        }
        DataStore.bookmarkStore().commit();
    }

    public static Vector getItems() {
        return bookmarks;
    }

    /**
     * Recent rows of type 28679 carrying title and url, one per entry; an empty list shows
     * placeholder text instead.
     */
    private void buildRecentList() {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", Menu.text(90));
        ListEntry placeholder = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable));
        if (recentList.size() <= 0) {
            placeholder.type = 3;
            placeholder.x = this.margin;
            placeholder.y = this.y + this.navigator.width / 2;
            this.listView.page.content.layout.add(placeholder);
            this.listView.page.content.contentHeight += this.rowHeight;
            this.listView.page.height += this.rowHeight;
            return;
        }
        hashtable.clear();
        for (int i1 = 0; i1 < recentList.size(); i1++) {
            String[] ss = (String[]) recentList.elementAt(i1);
            hashtable.put("155", ss[0]);
            hashtable.put("110", ss[1]);
            ListEntry row;
            (row = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 28679;
            row.x = this.margin;
            row.y = this.y;
            row.width = AppConfig.contentWidth - (this.margin << 1);
            row.height = this.rowHeight;
            this.y += this.rowHeight;
            this.listView.page.content.layout.add(row);
            hashtable.clear();
        }
    }

    /**
     * Loads recent pages from history store slot 1 the first time.
     */
    private static void loadRecent() {
        if (recentList == null) {
            recentList = DataStore.historyStore().load((byte) 1);
        }
    }

    public static Vector recentItems() {
        loadRecent();
        return recentList;
    }

    /**
     * Stores the recent list only if it was loaded.
     */
    public static void saveRecent() {
        if (recentList == null) {
            return;
        }
        DataStore.historyStore().save(recentList, (byte) 1);
    }

    /**
     * Puts a page at the front of the recent list. An empty url is ignored and a null title
     * becomes a fixed text. An entry with the same url, or else the same title, is removed first,
     * so each appears once; a new entry into a full list drops the oldest, 50 entries being cut to
     * 49 before the insert.
     */
    public static void addRecent(String s, String s1) {
        if (recentList == null) {
            loadRecent();
        }
        if (s1 != null && s1.length() != 0) {
            if (s == null) {
                s = "\u65e0\u6807\u9898";
            }
            String[] ss;
            (ss = new String[2])[0] = s;
            ss[1] = s1;
            int size = recentList.size();
            int byUrl;
            if ((byUrl = findRecent(ss[1], 1)) != -1) {
                recentList.removeElementAt(byUrl);
                recentList.insertElementAt(ss, 0);
                return;
            }
            int byTitle;
            if ((byTitle = findRecent(ss[0], 0)) != -1) {
                recentList.removeElementAt(byTitle);
                recentList.insertElementAt(ss, 0);
                return;
            }
            if (size >= 50) {
                for (int i1 = size - 1; i1 >= 49; i1--) {
                    recentList.removeElementAt(i1);
                }
            }
            recentList.insertElementAt(ss, 0);
            return;
        }
    }

    /**
     * Index of the first entry whose title (column 0) or url (any other column) equals s.
     */
    private static int findRecent(String s, int column) {
        for (int i2 = 0; i2 < recentList.size(); i2++) {
            String s1;
            if (column == 0) {
                s1 = ((String[]) recentList.elementAt(i2))[0];
            } else {
                s1 = ((String[]) recentList.elementAt(i2))[1];
            }
            if (s1.equals(s)) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Empties the recent list in memory; saveRecent stores it.
     */
    private static void clearRecent() {
        if (recentList == null) {
            loadRecent();
        }
        recentList.removeAllElements();
    }

    /**
     * Raises the score of entry s by 100 or adds it with score 100. Before the first change in a
     * run every stored score is scaled to 80 percent, e.g. 250 to 200, so older scores weigh less.
     * An s equal to a fixed text is skipped, and a new entry into a full list of 20 drops the
     * last, lowest-scored one.
     */
    public static void addUrlHistory(String s, String s1) {
        loadUrlHistory();
        if (s.equals("\u9519\u8bef\u63d0\u793a")) {
            return;
        }
        if (!urlHistoryScaled) {
            for (int i1 = 0; i1 < urlHistory.size(); i1++) {
                String[] ss;
                (ss = (String[]) urlHistory.elementAt(i1))[2] = new StringBuffer().append(Integer.parseInt(ss[2]) * 80 / 100)
                        .append("").toString();
            }
            urlHistoryScaled = true;
        }
        int existing = findUrl(s);
        int score = 100;
        if (existing != -1) {
            String[] ss = (String[]) urlHistory.elementAt(existing);
            // Example: an entry scaled to 200 becomes 300 and is reinserted by its new score.
            score = 100 + Integer.parseInt(ss[2]);
            urlHistory.removeElementAt(existing);
        } else if (urlHistory.size() >= 20) {
            urlHistory.removeElementAt(urlHistory.size() - 1);
        }
        String[] ss = {s, s1, new StringBuffer().append(score).append("").toString()};
        int position = urlInsertPos(score);
        urlHistory.insertElementAt(ss, position);
    }

    // Binary search over the list, which is sorted by descending score.
    private static int urlInsertPos(int score) {
        int low = 0;
        int high = urlHistory.size() - 1;
        while (low <= high) {
            int mid = low + high >> 1;
            String[] ss;
            if (Integer.parseInt((ss = (String[]) urlHistory.elementAt(mid))[2]) > score) {
                low = mid + 1;
                continue;
            }
            // Returns the index of an entry with an equal score, so the new entry goes before it;
            // otherwise low is the insertion point. Example: scores 300, 200, 100 and score 150
            // end with low 2.
            if (Integer.parseInt(ss[2]) >= score) {
                return mid;
            }
            high = mid - 1;
        }
        return low;
    }

    /**
     * Index of the entry whose first column equals s, or -1.
     */
    private static int findUrl(String s) {
        int size = urlHistory.size();
        for (int i1 = 0; i1 < size; i1++) {
            if (s.equals(((String[]) urlHistory.elementAt(i1))[0])) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Loads the history once from slot 65557: a count, then three UTF strings per entry. Without
     * stored data it starts with the home entry at score 100; a read error keeps the entries read
     * so far.
     */
    public static Vector loadUrlHistory() {
        l1: {
            if (urlHistory == null) {
                urlHistory = new Vector();
                byte[] data;
                if ((data = DataStore.instance().readBytes(65557)) == null) {
                    String[] ss = {Menu.text(241), ResourceIds.homeUrl, "100"};
                    if (urlHistory.indexOf(ss) == -1) {
                        urlHistory.insertElementAt(ss, 0);
                    }
                    return urlHistory;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream stream1 = new DataInputStream(stream);
                try {
                    int count = stream1.readInt();
                    for (int i1 = 0; i1 < count; i1++) {
                        String[] ss;
                        (ss = new String[3])[0] = stream1.readUTF();
                        ss[1] = stream1.readUTF();
                        ss[2] = stream1.readUTF();
                        urlHistory.insertElementAt(ss, i1);
                    }
                } catch (Exception e1) {
                    try {
                        stream1.close();
                        stream.close();
                        break l1;
                    } catch (IOException e2) {
                        IOException e3 = e2;
                        e2.printStackTrace();
                        break l1;
                    }
                } catch (Throwable e1) {
                    try {
                        stream1.close();
                        stream.close();
                    } catch (IOException e2) {
                        IOException e3 = e2;
                        e2.printStackTrace();
                    }
                    throw e1;
                }
                try {
                    stream1.close();
                    stream.close();
                } catch (IOException e1) {
                    IOException e2 = e1;
                    e1.printStackTrace();
                }
            }
        }
        return urlHistory;
    }

    /**
     * Writes the history to slot 65557 in the format loadUrlHistory reads; after a write error the
     * bytes written so far are stored.
     */
    public static void saveUrlHistory() {
        Vector history = BookmarkManager.urlHistory;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        l1: {
            IOException e1;
            l2: {
                try {
                    try {
                        stream1.writeInt(history.size());
                        for (int i1 = 0; i1 < history.size(); i1++) {
                            String[] ss = (String[]) history.elementAt(i1);
                            stream1.writeUTF(ss[0]);
                            stream1.writeUTF(ss[1]);
                            stream1.writeUTF(ss[2]);
                        }
                    } catch (Exception e2) {
                        Exception e3 = e2;
                        e2.printStackTrace();
                        break l2;
                    }
                } catch (Throwable e2) {
                    try {
                        stream1.close();
                        stream.close();
                    } catch (IOException e3) {
                        e1 = e3;
                        e3.printStackTrace();
                    }
                    throw e2;
                }
                try {
                    stream1.close();
                    stream.close();
                    break l1;
                } catch (IOException e2) {
                    IOException e3 = e2;
                    e2.printStackTrace();
                    break l1;
                }
            }
            try {
                stream1.close();
                stream.close();
            } catch (IOException e2) {
                e1 = e2;
                e2.printStackTrace();
            }
        }
        DataStore.instance().writeBytes(65557, stream.toByteArray());
    }

    /**
     * Empties the history and puts the home entry back with score 100.
     */
    private static void resetUrlHistory() {
        if (urlHistory == null) {
            loadUrlHistory();
        }
        urlHistory.removeAllElements();
        String[] ss = {Menu.text(241), ResourceIds.homeUrl, "100"};
        if (urlHistory.indexOf(ss) == -1) {
            urlHistory.insertElementAt(ss, 0);
        }
    }

    /**
     * Appends the shortcut form: labels and fields for name (256 characters), url and extra (1024
     * each, extra with inputMode 1), each pair adding two rows to the page height. Fields 0 to 2
     * are what case 85 and onDialogResult read.
     */
    private void addEditorFields(String s, String s1, String s2) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", Menu.text(222));
        ListEntry nameLabel;
        (nameLabel = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
        nameLabel.x = this.margin;
        nameLabel.y = this.y;
        nameLabel.width = AppConfig.contentWidth - (this.margin << 1);
        nameLabel.height = this.rowHeight;
        this.listView.page.content.layout.add(nameLabel);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
        hashtable.clear();
        this.y += this.rowHeight;
        FieldRow nameField = this.makeField(s, 256, (byte) 0, this.listView.page);
        this.listView.page.content.layout.add(nameField);
        this.listView.page.fields.addElement(nameField);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
        hashtable.put("155", Menu.text(223));
        ListEntry urlLabel;
        (urlLabel = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
        urlLabel.x = this.margin;
        urlLabel.y = this.y;
        urlLabel.width = AppConfig.contentWidth - (this.margin << 1);
        urlLabel.height = this.rowHeight;
        this.listView.page.content.layout.add(urlLabel);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
        hashtable.clear();
        this.y += this.rowHeight;
        FieldRow urlField = this.makeField(s1, 1024, (byte) 0, this.listView.page);
        this.listView.page.content.layout.add(urlField);
        this.listView.page.fields.addElement(urlField);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
        hashtable.put("155", Menu.text(224));
        ListEntry extraLabel;
        (extraLabel = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 3;
        extraLabel.x = this.margin;
        extraLabel.y = this.y;
        extraLabel.width = AppConfig.contentWidth - (this.margin << 1);
        extraLabel.height = this.rowHeight;
        this.listView.page.content.layout.add(extraLabel);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
        hashtable.clear();
        this.y += this.rowHeight;
        FieldRow extraField = this.makeField(s2, 1024, (byte) 1, this.listView.page);
        this.listView.page.content.layout.add(extraField);
        this.listView.page.fields.addElement(extraField);
        this.listView.page.height += this.rowHeight;
        this.listView.page.content.contentHeight += this.rowHeight;
    }

    /**
     * One row per shortcut, or a placeholder text row when there are none.
     */
    private void buildShortcutList() {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", Menu.text(219));
        ListEntry placeholder = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable));
        if (shortcuts.size() <= 0) {
            placeholder.type = 3;
            placeholder.x = this.margin;
            placeholder.width = AppConfig.contentWidth - (this.margin << 1);
            placeholder.height = this.rowHeight;
            this.listView.page.content.layout.add(placeholder);
            this.listView.page.content.contentHeight += this.rowHeight;
            this.listView.page.height += this.rowHeight;
            return;
        }
        hashtable.clear();
        for (int i1 = 0; i1 < shortcuts.size(); i1++) {
            String[] ss = (String[]) shortcuts.elementAt(i1);
            ListItem row = this.makeShortcutRow(ss[0], ss[1], ss[2]);
            this.listView.page.content.layout.add(row);
        }
    }

    /**
     * Shortcut row of type 28680 carrying name, url and extra as properties 155, 110 and 160; it
     * advances y.
     */
    private ListItem makeShortcutRow(String s, String s1, String s2) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("155", s);
        hashtable.put("110", s1);
        hashtable.put("160", s2);
        ListItem row;
        (row = new ListItem(this.listView.page.content, ListItem.fromTable(hashtable))).type = 28680;
        row.x = this.margin;
        row.y = this.y;
        row.width = AppConfig.contentWidth - (this.margin << 1);
        row.height = this.rowHeight;
        this.y += this.rowHeight;
        return row;
    }

    /**
     * Index of the shortcut named s, or -1; saveShortcut keeps names unique.
     */
    private static int shortcutIndex(String s) {
        for (int i1 = 0; i1 < shortcuts.size(); i1++) {
            String s1;
            if ((s1 = ((String[]) shortcuts.elementAt(i1))[0]).equals(s)) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Index of the shortcut with url s and extra s1, loading shortcuts first, or -1.
     */
    public static int findShortcutIndex(String s, String s1) {
        ensureShortcuts();
        int size = shortcuts.size();
        for (int i1 = 0; i1 < size; i1++) {
            String[] ss = (String[]) shortcuts.elementAt(i1);
            if (s.equals(ss[1]) && s1.equals(ss[2])) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Creates (index -1) or replaces the shortcut at index after checking, in order, name, url and
     * extra for blanks, the limit of 50 for new entries, and a name used by another shortcut,
     * which opens the REQUEST_EDIT overwrite dialog. Saves on success.
     */
    private synchronized boolean saveShortcut(int index, String s, String s1, String s2) {
        StringBuffer buffer = new StringBuffer(16);
        if (s != null && s.trim().length() > 0) {
            if (s1 != null && s1.trim().length() > 0) {
                if (s2 != null && s2.trim().length() > 0) {
                    buffer = null;
                } else {
                    buffer.append(Menu.text(224));
                }
            } else {
                buffer.append(Menu.text(223));
            }
        } else {
            buffer.append(Menu.text(222));
        }
        if (buffer != null) {
            buffer.append(Menu.text(73));
            super.dialog = new MessageBox(this.display, buffer.toString(), 1, Host.CANCEL_ID, true);
            return false;
        }
        if (index == -1 && shortcuts.size() >= 50) {
            super.dialog = new MessageBox(this.display, Menu.text(233), 1, Host.CANCEL_ID, true);
            return false;
        }
        int existing = shortcutIndex(s);
        if (index == -1 && existing != -1 || index != -1 && existing != -1 && existing != index) {
            super.dialog = new MessageBox(this.display, Menu.text(232), 2, REQUEST_EDIT, true);
            return false;
        }
        String[] ss;
        (ss = new String[3])[0] = s;
        ss[1] = s1;
        ss[2] = s2;
        if (index == -1) {
            shortcuts.addElement(ss);
        } else {
            shortcuts.setElementAt(ss, index);
        }
        this.saveShortcuts();
        return true;
    }

    /**
     * Saves shortcuts to slot 5 and commits; a failed commit counts as result 5, and any failure
     * sets an error dialog, text 186 for result 3 and 187 otherwise.
     */
    private synchronized void saveShortcuts() {
        short result;
        boolean committed;
        if ((result = DataStore.bookmarkStore().save(shortcuts, (byte) 5)) == 0 && !(committed = DataStore.bookmarkStore().commit())) {
            result = 5;
        }
        if (result != 0) {
            if (result == 3) {
                super.dialog = new MessageBox(this.display, Menu.text(186), 1, Host.CANCEL_ID, true);
                return;
            }
            super.dialog = new MessageBox(this.display, Menu.text(187), 1, Host.CANCEL_ID, true);
        }
    }

    /**
     * Loads shortcuts from bookmark store slot 5 the first time.
     */
    public static void ensureShortcuts() {
        if (shortcuts == null) {
            shortcuts = DataStore.bookmarkStore().load((byte) 5);
        }
    }

    /**
     * Removes every shortcut and saves and commits the empty list.
     */
    private static void clearShortcuts() {
        ensureShortcuts();
        shortcuts.removeAllElements();
        DataStore.bookmarkStore().save(shortcuts, (byte) 5);
        DataStore.bookmarkStore().commit();
    }
}
