/*
 * Keeps an ordered list of page screens shown as tabs, paints the current page under a title strip
 * with up to three tab headers, and routes commands, keys and pointer events to the tabs or to the
 * shared controller. Menu items, soft keys and shortcuts all end up as numeric command ids.
 * onCommand acts on those ids directly, hands them to the controller, or opens submenus that
 * buildSubMenu assembles. Input first passes through the static state field (0 normal, 1 and 2
 * text selection, 3 search), which is shared by every instance, and only then reaches the current
 * page. layoutMode picks a collapsed strip (1), the normal strip (2) or tab-selection mode (3).
 * Layout changes must go through setLayoutMode so that contentRect, the page bounds and selectMode
 * stay in step; firstVisibleIndex must be kept so the selected tab stays inside the three visible
 * slots.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tab host screen: BaseScreen supplies menus, tickers, soft keys and painting hooks, and Updatable
 * lets menu items built here report their command ids back to onCommand.
 */
public final class ListScreen
extends BaseScreen
implements Updatable {
    /**
     * Tab pages in display order. Index 0 is the first tab, which removeItem and the close-all
     * paths never remove; the initial capacity of 5 is only a starting size, since the Vector
     * grows as needed.
     */
    private Vector items = new Vector(5);

    /**
     * True while the tab strip rather than the page has focus; setLayoutMode(3) sets it, while
     * modes 1 and 2 and exitSelectMode clear it, and painting colours and key handling both branch
     * on it.
     */
    public boolean selectMode;

    /**
     * 1 collapses the strip to an 8 pixel band, 2 shows the normal strip, and 3 gives the strip
     * focus. Starting at 3 makes the first onBoundsChanged reserve the full title bar height.
     */
    public int layoutMode = 3;

    /**
     * Full-screen choice from command 1. exitSelectMode and pointer handling return to layout 1
     * when it is true and to layout 2 otherwise, and it is copied to Config2.simpleMode.
     */
    public boolean selected;

    /**
     * Index of the current tab; -1 before any tab is chosen, in which case currentIndex returns -1
     * and currentItem returns null.
     */
    public int selectedIndex = -1;

    /**
     * Area handed to every page by layoutItems. setLayoutMode changes only its y and height, while
     * onBoundsChanged replaces it entirely.
     */
    public Rect contentRect;

    /**
     * Strip height, font height plus 6 pixels, so a 14 pixel font gives a 20 pixel strip.
     * onBoundsChanged recomputes it when the screen size changes.
     */
    public int titleBarHeight = Fonts.getFont().getHeight() + 6;

    /**
     * Static, so it is shared by all instances; selectedTabX writes the horizontal step between
     * tab anchors here each time it runs.
     */
    private static int sharedCounter;

    /**
     * Index of the tab in the leftmost visible slot. Painting, the arrow colours, pointer hit
     * tests and the tab navigation methods all read it, and they keep it in a range that lets up
     * to three tabs show.
     */
    private int firstVisibleIndex = 0;

    public BrowserController controller;

    /**
     * Small icon loaded on first paint and drawn before the title of any tab whose page reports
     * busy; it stays null if loading fails, and then no icon is drawn.
     */
    private Image scrollIcon;

    /**
     * Time of the last progress-bar repaint, used by updateDisplay to limit those repaints to one
     * per 100 ms.
     */
    private long lastRepaintTime;

    /**
     * Hit area of the strip in screen coordinates, from the origin across the content width and
     * titleBarHeight tall; a press inside it starts tab dragging instead of reaching the page.
     */
    private Rect touchArea = new Rect();

    /**
     * True from a press inside the strip until the matching release; drag events then scroll the
     * strip instead of reaching the page.
     */
    private boolean dragging = false;

    /**
     * X of the last press or drag anchor, or -1 when none; the swipe check runs only while it is
     * above 0.
     */
    private int pressX = -1;

    /**
     * Y of the press, used to reject swipes that move too far vertically.
     */
    private int pressY = -1;

    /**
     * Width of the arrow zone at the left end of the strip, matching the 7 pixel arrow drawn
     * there; taps inside it move one tab back.
     */
    private int leftMargin = 7;

    /**
     * Width of the right arrow zone; taps inside it move one tab forward.
     */
    private int rightMargin = 7;

    /**
     * Tab list popup opened by command 68; while it is non-null, paintBody asks it to show the tab
     * list on every paint.
     */
    public ActiveScreen popupMenu = null;

    /**
     * Set by handleSpecialEvent and cleared through stopLoading; while it is true, paintOverlays
     * does not take its early return for the collapsed layout.
     */
    private boolean loading = false;

    /**
     * Save or download dialog. It is painted over the soft keys and gets first claim on input
     * while its isFinished() returns true.
     */
    public DownloadScreen dialog2 = null;

    /**
     * Whether the strip already had focus when the current press began; together with
     * pressedSelectedIndex this tells a tap on the current tab apart from a tab change.
     */
    private boolean wasSelectMode = false;

    /**
     * Tab that was current when the press began; compared on release with the tab current at that
     * point.
     */
    private int pressedSelectedIndex = -1;

    /**
     * Static mode shared by every instance: 0 normal, 1 cursor placed for selecting text (command
     * 125), 2 text range being selected (startSelection), 3 in-page search (command 206).
     */
    public static byte state = 0;

    /**
     * Reused by paintFocused to read the clip, so no rectangle is allocated on each paint.
     */
    private Rect clipRect = new Rect();

    /**
     * Reused by paintBody to read the clip before deciding whether the strip needs repainting.
     */
    private Rect drawClip = new Rect();

    /**
     * Set once a swipe has fired a back or forward command and cleared on release, so each gesture
     * sends at most one such command.
     */
    private boolean swiping = false;

    /**
     * Builds the screen with an empty tab list and computes the first layout.
     */
    public ListScreen(GameCanvas canvas) {
        super(canvas);
        clearBackground = true;
        // Runs after the super constructor so that host is available for the screen size.
        onBoundsChanged();
    }

    /**
     * Recomputes the strip height and contentRect for the current layoutMode. On a 240x320 screen
     * with a 20 pixel strip and a 30 pixel bar, layout 2 or 3 gives (0, 20, 240, 270) and layout 1
     * gives (0, 8, 240, 312).
     */
    public void onBoundsChanged() {
        titleBarHeight = Fonts.getFont().getHeight() + 6;
        // Layout 1 leaves only the 8 pixel band at the top and no bottom bar.
        if (layoutMode == 1) {
            contentRect = new Rect(0, 8,
                    host.getScreenBounds().width,
                    host.getScreenBounds().height - 8);
        } else {
            contentRect = new Rect(0, titleBarHeight,
                    host.getScreenBounds().width,
                    host.getScreenBounds().height - titleBarHeight - Draw.barHeight);
        }
        // The strip's hit area follows the new content width, so pointer hit tests match the
        // freshly painted tabs.
        touchArea.set(0, 0, contentRect.width, titleBarHeight);
        // Pushes the new rectangle to every page and to any open dialog; without this call, pages
        // would keep their old bounds.
        layoutItems();
    }

    public void updateBounds(boolean visible) {
        super.updateBounds(visible);
    }

    /**
     * Comes back to this screen with no leftover text selection in the current page.
     */
    public void onShow(boolean remove) {
        super.onShow(remove);
        currentItem().contentList.clearSelection();
    }

    /**
     * Paints the current page shifted below the strip, then repaints the strip only when the clip
     * reaches it. Nothing is painted while no tab is current.
     */
    protected void paintBody(Graphics graphics) {
        ImageBrowserScreen screen;
        if ((screen = currentItem()) != null) {
            // Height of the top band: 8 pixels when collapsed, otherwise the strip height.
            int y = (layoutMode != 1) ? titleBarHeight : 8;
            // Page coordinates start at the top of the content area, and the translation is undone
            // straight after the page paints.
            graphics.translate(0, y);
            screen.paint(graphics);
            graphics.translate(0, -y);

            Rect clip = drawClip;
            // Copies the graphics clip into drawClip; a repaint limited to the page area then
            // skips all strip drawing.
            MediaUtil.readClipInto(graphics, clip);
            if (MediaUtil.rectsIntersect(clip.x, clip.y, clip.width, clip.height,
                    0, 0, bounds.width, y)) {
                if (layoutMode != 1) {
                    // tab strip with scroll arrows on both sides
                    int margin = 7;
                    // With a single tab there are no arrows, and the tab header starts at the left
                    // edge.
                    if (items.size() < 2) {
                        margin = 0;
                    } else {
                        drawArrow(false, selectMode, 0, graphics);
                        drawArrow(true, selectMode, ((Displayable) host).getWidth() - 7, graphics);
                    }

                    // Loaded once and kept in the field; the thumbnail arguments are passed
                    // through unchanged.
                    if (scrollIcon == null)
                        scrollIcon = MediaUtil.loadThumbnail("/mtt.png", 2, 0, 12, 12);

                    int x = margin;
                    int size = items.size();
                    // At most three headers are ever shown.
                    int visibleItemCount = Math.min(size, 3);

                    int itemWidth;
                    // A lone tab takes half the width. Five tabs on a 240 pixel screen with 7
                    // pixel margins give (240 - 14) / 3 = 75 pixels each.
                    if (size < 2)
                        itemWidth = (((Displayable) host).getWidth() - margin * 2) / 2;
                    else
                        itemWidth = (((Displayable) host).getWidth() - margin * 2) / visibleItemCount;

                    // Walks the visible slots from firstVisibleIndex; the modulo keeps the index
                    // inside the list, and the loop stops early if a slot has no page.
                    for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleItemCount; i++) {
                        int index = i % size;
                        ImageBrowserScreen item;
                        if ((item = itemAt(index)) == null)
                            break;
                        // The last slot takes whatever width is left, so rounding does not leave a
                        // gap: with 75 pixel slots, x reaches 157 after two tabs, and the last tab
                        // gets 240 - 7 - 157 = 76.
                        if (i == firstVisibleIndex + visibleItemCount - 1)
                            itemWidth = ((Displayable) host).getWidth() - margin - x;
                        int textColor;
                        // The current tab gets highlight colours, which differ depending on
                        // whether it is the only visible tab and whether the strip has focus.
                        if (index == currentIndex()) {
                            if (1 == visibleItemCount)
                                textColor = selectMode ? Fonts.colors[23] : Fonts.colors[43];
                            else
                                textColor = selectMode ? Fonts.colors[23] : Fonts.colors[24];
                            drawTab(x, itemWidth, graphics, true, selectMode, true, true);
                        } else {
                            textColor = Fonts.colors[43];
                            drawTab(x, itemWidth, graphics, false, selectMode, true, true);
                        }
                        // Busy pages show the icon before their title, and the title then has less
                        // room.
                        boolean favorite = scrollIcon != null && item.contentList.busy;
                        int iconWidth = 0;
                        if (favorite)
                            iconWidth = scrollIcon.getWidth();
                        graphics.setColor(textColor);
                        // Requests a title cut to fit the slot less 4 pixels of padding and the
                        // icon width.
                        String text = item.getCachedText((short) (itemWidth - 4 - iconWidth));
                        graphics.setFont(Fonts.getFont());
                        // Centres the title, icon and 2 pixel gap as one block: a 75 pixel slot at
                        // x = 7 with a 40 pixel title and no icon puts the text at 7 + (75 - 40 -
                        // 0 - 2) / 2 = 23.
                        int textX = x + (itemWidth - graphics.getFont().stringWidth(text) - iconWidth - 2) / 2;
                        if (favorite)
                            Draw.drawImage(scrollIcon, graphics, textX, (titleBarHeight - iconWidth) / 2, null);
                        if (text != null)
                            Fonts.drawText(text, textX + iconWidth + 2,
                                    (titleBarHeight - Fonts.getFont().getHeight()) / 2, 20, graphics);
                        x += itemWidth;
                    }
                    // With several tabs visible, two coloured lines under the strip separate it
                    // from the page; their colours change while the strip has focus.
                    if (visibleItemCount > 1) {
                        int startColor = Fonts.colors[30];
                        int midColor = Fonts.colors[32];
                        if (selectMode) {
                            startColor = Fonts.colors[38];
                            midColor = Fonts.colors[36];
                        }
                        graphics.setColor(startColor);
                        graphics.drawLine(0, titleBarHeight - 2, ((Displayable) host).getWidth(), titleBarHeight - 2);
                        graphics.setColor(midColor);
                        graphics.drawLine(0, titleBarHeight - 1, ((Displayable) host).getWidth(), titleBarHeight - 1);
                    }
                } else {
                    // collapsed title bar: a small triangle in the middle
                    graphics.setColor(0);
                    // The collapsed layout draws an 8 pixel black band with a small triangle, 1 to
                    // 9 pixels wide over rows 2 to 6, centred on the screen.
                    graphics.fillRect(0, 0, ((Displayable) host).getWidth(), 8);
                    graphics.setColor(Fonts.colors[2]);
                    int startX = ((Displayable) host).getWidth() / 2;
                    graphics.drawLine(startX, 2, startX, 2);
                    graphics.drawLine(startX - 1, 3, startX + 1, 3);
                    graphics.drawLine(startX - 2, 4, startX + 2, 4);
                    graphics.drawLine(startX - 3, 5, startX + 3, 5);
                    graphics.drawLine(startX - 4, 6, startX + 4, 6);
                }
            }

            // While the tab popup is open, it is redrawn over the page, and a hint appears when
            // there is more than one tab.
            if (popupMenu != null) {
                popupMenu.showTabList();
                if (items.size() > 1)
                    Draw.showHint((byte) 19, 1);
            }
        }
    }

    /**
     * In the collapsed layout with no loading flag, menu, ticker or progress, only the open dialog
     * is moved to sit on the bottom of the content area, and the base overlays are skipped. This
     * needs a current tab.
     */
    public void paintOverlays(Graphics graphics) {
        ImageBrowserScreen screen = currentItem();
        if (layoutMode == 1 && !loading && topMenu == null
                && subMenu == null && ticker == null
                && screen.loadProgress < 0) {
            if (dialog != null)
                dialog.setPosition(0, contentRect.y + contentRect.height - dialog.bounds.height);
            return;
        }
        // Any open menu, ticker or running load keeps hint 11 up with no time limit before the
        // base class paints its overlays.
        if (topMenu != null || subMenu != null || ticker != null
                || screen.loadProgress >= 0)
            Draw.showHint((byte) 11, Integer.MAX_VALUE);
        super.paintOverlays(graphics);
    }

    /**
     * After the base soft keys, draws a page's load progress between the two soft key captions,
     * and then the save dialog on top.
     */
    public void paintSoftKeys(Graphics graphics) {
        super.paintSoftKeys(graphics);
        ImageBrowserScreen screen;
        if ((screen = currentItem()).loadProgress >= 0 && ticker == null) {
            // The bar spans the screen width minus both caption widths and 20 pixels of spacing:
            // with a 240 pixel screen and two 40 pixel captions, it starts at x = 50 and is 140
            // pixels wide.
            int width = ((Displayable) host).getWidth() - Fonts.getFont().stringWidth(Menu.getCaption(24)) - 20
                    - Fonts.getFont().stringWidth(Menu.getCaption(21));
            screen.drawProgressBar(Fonts.getFont().stringWidth(Menu.getCaption(21)) + 10,
                    host.getScreenBounds().height - Draw.barHeight, width, Draw.barHeight, graphics);
        }
        // The save dialog is painted last, so it covers the soft key row.
        if (dialog2 != null && dialog2.isFinished())
            dialog2.paint(graphics);
    }

    /**
     * Central command dispatcher: the base class sees every id first, then the switch acts. Most
     * cases return; those that break fall out at the end. view is read up front, so a current tab
     * is needed.
     */
    public void onCommand(int commandId, int index) {
        super.onCommand(commandId, index);
        // Content list of the current page; many cases below read its URL, title or selection.
        PageController view = currentItem().contentList;
        switch (commandId) {
        case 1:
            // Full screen only toggles while the current tab is not ready. The new value is
            // written to Config2.simpleMode and saved.
            if (!currentItem().imageMode) {
                // selected means full screen. Leaving it restores layout 2 with hint 17; entering
                // it switches to layout 1, may show the key hint for command 143 and counts a
                // visit keyed by touchMode.
                if (selected) {
                    selected = false;
                    setLayoutMode(2);
                    Draw.showHint((byte) 17, 1);
                } else {
                    selected = true;
                    setLayoutMode(1);
                    String hint;
                    if ((hint = Draw.getKeyHint(commandId, (short) 143)) != null)
                        showPopup(hint, false);
                    if (controller.touchMode == 0) {
                        controller.incrementVisit("othfs");
                    } else if (controller.touchMode == 1) {
                        controller.incrementVisit("mfs");
                    }
                }
                Config2.simpleMode = selected;
                BrowserController.saveSettings();
                return;
            }
            break;
        case 3:
        case 27:
            // Sets the shared media flag before opening these two submenus.
            MediaUtil.mediaFlags = 1;
            // topMenu must already be open, since these ids are chosen from inside it; the submenu
            // hangs off it under the same id.
            topMenu.openChild(buildSubMenu(commandId), commandId);
            return;
        case 4:
            // Work for the remaining ids is delegated to the controller.
            controller.runCheckTask();
            return;
        case 5:
        case 17:
        case 18:
        case 49:
        case 69:
        case 71:
        case 108:
        case 140:
        case 141:
        case 152:
            topMenu.openChild(buildSubMenu(commandId), commandId);
            return;
        case 7:
            controller.startSyncTask(1);
            return;
        case 8:
            controller.startTask();
            return;
        case 9:
            selectTab(0);
            return;
        case 16:
            return;
        case 28:
            controller.runQuery();
            return;
        case 29: {
            // Collects the page's base URL, URL and title for the post task.
            String title = view.currentBaseUrl();
            String url = view.currentUrl();
            String current = view.currentTitle();
            if (url != null && current != null) {
                String normalized = Dispatcher.normalizeUrl(url, "http://");
                String normalizedCurrent = Dispatcher.normalizeUrl(current, "http://");
                if (normalized != null && normalized.equalsIgnoreCase(normalizedCurrent)) {
                    url = current;
                }
            }
            controller.runPostTask(title, url);
            return;
        }
        case 35:
            controller.showAddressForm();
            return;
        case 36:
            scrollToTab(0);
            return;
        case 37:
            // Exit question as a type 5 alert tagged exitConfirmId; onDialogConfirm ends the
            // application when it is confirmed.
            ticker = new Alert2(host, Menu.getCaption(399), 5,
                    BrowserController.exitConfirmId, true);
            return;
        case 51:
            // Tab switching needs at least two tabs and is ignored on image-mode pages.
            if (itemCount() > 1 && !currentItem().imageMode) {
                previousTab();
                setLayoutMode(layoutMode);
                return;
            }
            break;
        case 52:
            if (itemCount() > 1 && !currentItem().imageMode) {
                nextTab();
                setLayoutMode(layoutMode);
                return;
            }
            break;
        case 53:
            // Closes the current tab, then moves the strip one slot left to fill the gap, clamped
            // at 0. It moves back if that would put the selected tab more than two slots past the
            // first visible one.
            removeItem(selectedIndex);
            // Example: with firstVisibleIndex 1 and the tab at index 2 closed, the strip restarts
            // at 0.
            firstVisibleIndex--;
            if (firstVisibleIndex < 0)
                firstVisibleIndex = 0;
            if (selectedIndex - firstVisibleIndex > 2) {
                firstVisibleIndex++;
            }
            if (controller.touchMode == 0) {
                controller.incrementVisit("othcp");
                return;
            }
            if (controller.touchMode == 1) {
                controller.incrementVisit("mcp");
                return;
            }
            if (controller.touchMode == 2) {
                controller.incrementVisit("jcp");
                return;
            }
            if (controller.touchMode == 3) {
                controller.incrementVisit("fcp");
                return;
            }
            break;
        case 54:
            closeAllButFirst();
            return;
        case 57:
            // State is saved before the MIDlet is destroyed, because nothing runs after
            // notifyDestroyed.
            controller.saveState();
            host.getMidlet().notifyDestroyed();
            return;
        case 58: {
            String url = Config2.getServiceUrl("3");
            controller.openLink(url, false);
            return;
        }
        case 59: {
            String url = Config2.getServiceUrl("4");
            controller.openLink(url, false);
            return;
        }
        case 60:
            ActiveScreen.refreshStats(controller);
            return;
        case 61:
            ticker = new Alert2(host, Menu.getCaption(155), 4,
                    BrowserController.settingsId, true);
            controller.navigator.sendPing();
            return;
        case 62:
            controller.showAbout();
            return;
        case 68:
            if (!currentItem().imageMode) {
                // Opens the tab list popup, remembering the current tab; paintBody keeps it
                // visible while the field is set.
                popupMenu = new ActiveScreen(controller, 3, 122, this, selectedIndex);
                updateSoftKeys();
                return;
            }
            break;
        case 70:
            controller.runUpdate();
            return;
        case 78:
            // Closes every tab except the first and the current one, then shows the strip from its
            // start.
            closeOtherItems();
            firstVisibleIndex = 0;
            return;
        case 86:
            controller.showTabPage();
            return;
        case 98:
            onDialogConfirm();
            return;
        case 99: {
            int id;
            // Cancel answer for the current ticker: each id triggers its own follow-up, and the
            // ticker is then cleared and the screen redrawn.
            if ((id = ticker.getId()) == BrowserController.downloadId) {
                controller.navigator.clearPendingUrl();
            } else if (id == BrowserController.uploadId) {
                controller.saveSettings();
            } else if (id == BrowserController.idleTimeoutId) {
                Config2.loginDone = true;
            } else if (id == BrowserController.historyId) {
                controller.runQuery();
            } else if (id == BrowserController.sslId) {
                ActiveScreen bookmarks = new ActiveScreen(controller, 4, 41, 0);
                bookmarks.mergeItems(ActiveScreen.syncedBookmarks, true, null);
                if (ActiveScreen.pendingOps != null && ActiveScreen.pendingOps.size() > 0) {
                    controller.navigator.sendBookmarks(false);
                }
            }
            ticker = null;
            host.redrawAll();
            return;
        }
        case 109:
            // The first use shows an explanatory alert tagged historyId and remembers that it was
            // shown; later uses run the query straight away.
            if (!Config2.homeHintShown) {
                controller.showAlert(Menu.getCaption(427), 3, BrowserController.historyId);
                Config2.homeHintShown = true;
                return;
            }
            controller.runQuery();
            return;
        case 110:
            controller.showPrivacy(1);
            return;
        case 111: {
            // Save image: opens a type 1 save dialog for the focused entry's text, URL and length.
            // The entry must exist, which the menus check through canSaveImage.
            ListEntry entry = currentItem().contentList.getSelectedItemInfo();
            openFileDialog((byte) 1, entry.text, entry.url, entry.contentLength, -1, null);
            return;
        }
        case 112:
            dialog2.setFinished(false);
            // Confirming the dialog writes a file only in modes 1, 5 and 6; a non-zero result from
            // saveToFile shows a fixed failure alert, and zero shows a success popup.
            if (dialog2.mode == 1 || dialog2.mode == 5 || 6 == dialog2.mode) {
                int result;
                if ((result = dialog2.saveToFile()) != 0) {
                    controller.showAlert("\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u4ee5\u4e0b\u53ef\u80fd\u539f\u56e0\uff1a\u5b58\u50a8\u8def\u5f84\u662f\u5426\u6b63\u786e\u3001\u5b58\u50a8\u7a7a\u95f4\u662f\u5426\u5df2\u6ee1\u3001\u6216\u6587\u4ef6\u540d\u662f\u5426\u6b63\u786e",
                            1, BrowserController.mediaDialogId);
                } else {
                    showPopup("\u4fdd\u5b58\u6210\u529f\uff01", false);
                }
            }
            // The dialog is dropped whether or not saving happened.
            dialog2 = null;
            host.redrawAll();
            return;
        case 113:
            dialog2.setFinished(false);
            dialog2 = null;
            host.redrawAll();
            return;
        case 115:
            openFileDialog((byte) 4, view.currentBaseUrl(), view.currentTitle(), 0L, currentIndex(), null);
            return;
        case 116:
            controller.showTimeoutDialog();
            return;
        case 117:
            view.stopTimer();
            return;
        case 118: {
            PageController page;
            String[] info = (page = currentItem().contentList).fieldValues();
            // Upload name is the page's base URL, a hyphen and the first field value; the first
            // two field values follow as arguments.
            controller.startUploadTask(page.currentBaseUrl() + "-" + info[0], info[0], info[1]);
            return;
        }
        case 121:
            // An index of 0 or more picks a quick entry row, whose elements 1 and 2 go to the
            // permission check; -1 runs a refresh instead.
            if (index >= 0) {
                String[] link = (String[]) ActiveScreen.quickEntries.elementAt(index);
                controller.checkPermission(link[1], link[2]);
                return;
            }
            controller.runRefreshTask();
            return;
        case 122:
            controller.showStatusPage(1);
            controller.incrementVisit("bm_en1");
            return;
        case 123:
            controller.showHelpPage(1);
            return;
        case 124:
            controller.showTermsPage();
            return;
        case 125:
            // Starts selection with only a cursor (state 1). The page's focus is restored, the
            // strip loses focus, the page refreshes, the project flag is disabled, and a visit is
            // counted for menu, shortcut or context-menu origins.
            state = 1;
            Draw.showHint((byte) 12, 1);
            view.restoreFocus();
            exitSelectMode();
            currentItem().refresh();
            AppManager.getProject().setEnabled(false);
            if (controller.touchMode == 1) {
                controller.incrementVisit("mfc");
                return;
            }
            if (controller.touchMode == 2) {
                controller.incrementVisit("jfc");
                return;
            }
            if (controller.touchMode == 3) {
                controller.incrementVisit("ffc");
                return;
            }
            break;
        case 126:
            exitSelection();
            host.redrawAll();
            return;
        case 127:
            showContextMenu(false);
            host.redrawAll();
            return;
        case 128:
            startSelection();
            host.redrawAll();
            return;
        case 129: {
            // The selected text is read before exitSelection, because exiting clears the
            // selection.
            String text = view.focusRectText();
            exitSelection();
            controller.addHistoryUrl(text);
            return;
        }
        case 130: {
            String text = view.focusRectText();
            exitSelection();
            Platform.getInstance().setClipboard(text);
            showPopup(Menu.getCaption(268), false);
            return;
        }
        case 131: {
            String text = view.focusRectText();
            exitSelection();
            controller.saveFile(text, null, null, -1);
            return;
        }
        case 132:
        case 134:
            // Downloads the page itself, preferring the canonical link when the page has one.
            if (view.isCanonicalSet()) {
                controller.saveFile(view.currentBaseUrl(), view.canonicalLink(), null, -1);
                return;
            }
            controller.saveFile(view.currentBaseUrl(), view.currentUrl(), null, -1);
            return;
        case 133: {
            ListEntry entry = view.getSelectedItemInfo();
            controller.saveFile(entry.text, entry.url, entry.image, 1);
            return;
        }
        case 135:
            controller.showLicense();
            return;
        case 136: {
            Platform platform;
            if ((platform = Platform.getInstance()).isAvailable()) {
                platform.openInput(null, controller);
                return;
            }
            showPopup(Menu.getCaption(252), false);
            return;
        }
        case 137:
            controller.showCallBox(null);
            return;
        case 138:
            controller.showSendForm(null);
            return;
        case 139: {
            String text = view.focusRectText();
            exitSelection();
            controller.showSendForm(text);
            return;
        }
        case 143:
            controller.runLoadTask();
            return;
        case 144:
            if (!currentItem().imageMode) {
                showContextMenu(true);
                return;
            }
            break;
        case 145: {
            String text = view.focusRectText();
            exitSelection();
            controller.showCallBox(MediaUtil.normalizePhoneNumber(text));
            return;
        }
        case 146: {
            // Share link: adds "?title=" when the base has no query yet, "&title=" otherwise, then
            // "&addr="; on the first tab, title and address stay null.
            StringBuffer buffer = new StringBuffer(Config.shareUrl);
            String title = null;
            String url = null;
            if (currentIndex() != 0) {
                title = view.currentBaseUrl();
                url = view.currentTitle();
            }
            buffer.append(Config.shareUrl.indexOf('?') < 0 ? "?title=" : "&title=").append(Dispatcher.encodeUrl(title, true))
                    .append("&addr=").append(Dispatcher.encodeUrl(url, true));
            controller.openLink(buffer.toString(), false);
            return;
        }
        case 147:
            controller.showHistoryList();
            return;
        case 148:
            controller.showReport();
            return;
        case 153: {
            // A result of -1 picks caption 305 for the popup; any other result keeps caption 304.
            int result = Config2.clearCache();
            String message = Menu.getCaption(304);
            if (result == -1) {
                message = Menu.getCaption(305);
            }
            showPopup(message, false);
            return;
        }
        case 154:
            // The splash image can be saved only when a size above 0 is known.
            if (Config2.splashSize > 0) {
                openFileDialog((byte) 5, "splash.png", null, Config2.splashSize, -1, null);
                return;
            }
            break;
        case 155:
            Config2.openNotice();
            return;
        case 156:
            if (index >= 0) {
                // A chosen menu row indexes zoomLevels; a plain key press (index -1) cycles to the
                // next level. Each route counts its own visit.
                controller.setZoom(controller.zoomLevels[index]);
                Draw.showHint((byte) 18, 1);
                controller.incrementVisit("mba");
                return;
            }
            controller.cycleZoom();
            controller.incrementVisit("othba");
            return;
        case 157:
            controller.setMode(index);
            Draw.showHint((byte) 18, 1);
            if (controller.touchMode == 1) {
                controller.incrementVisit("mups");
                return;
            }
            if (controller.touchMode == 2) {
                controller.incrementVisit("jups");
                return;
            }
            break;
        case 162:
            // Leaves the page's image mode, clears the status line and refreshes the soft keys.
            currentItem().reset();
            Draw.showStatus(null, 0L);
            updateSoftKeys();
            host.redrawAll();
            return;
        case 166:
            controller.startCamera(1);
            return;
        case 171:
        case 172:
        case 173:
        case 174:
        case 181:
        case 183:
        case 184:
        case 185:
        case 186:
        case 188:
        case 189:
        case 191:
            // Page-level actions listed here are forwarded to the current page, without an index.
            currentItem().onCommand(commandId, -1);
            return;
        case 176: {
            ImageBrowserScreen screen;
            // Passes the checkbox state of the closing ticker to a BrowseScreen page.
            if ((screen = currentItem()) instanceof BrowseScreen) {
                ((BrowseScreen) screen).handleDone(ticker.checked);
            }
            ticker = null;
            return;
        }
        case 178: {
            ticker = null;
            ImageBrowserScreen screen;
            if ((screen = currentItem()) instanceof BrowseScreen) {
                ((BrowseScreen) screen).retryCurrent();
                return;
            }
            break;
        }
        case 180:
            ticker = null;
            host.redrawAll();
            return;
        case 190:
            controller.showBrowseTab(1);
            return;
        case 192:
            controller.shareItem(currentItem(), 192);
            return;
        case 193:
            controller.startCamera(2);
            return;
        case 194: {
            ticker = null;
            host.redrawAll();
            ImageBrowserScreen screen;
            if ((screen = currentItem()) instanceof BrowseScreen) {
                // Builds a file URI from the selected queue item's folder and name and asks the
                // Content Handler API registry to open it.
                ListItem item = (ListItem) BrowseScreen.getQueue().getSelectedItem();
                String uri = new StringBuffer().append(item.folder).append(item.fileName).toString();
                // Both an Exception and an Error from the registry lead to the same alert, caption
                // 374; either way the method ends afterwards.
                try {
                    Registry.getRegistry("com.qq.main.MainMidlet").invoke(new Invocation(uri));
                } catch (Exception e) {
                    ticker = new Alert2(host, Menu.getCaption(374), 1,
                            BrowserController.mediaDialogId, true);
                } catch (Error err) {
                    ticker = new Alert2(host, Menu.getCaption(374), 1,
                            BrowserController.mediaDialogId, true);
                    return;
                }
            }
            break;
        }
        case 195: {
            String text = view.focusRectText();
            exitSelection();
            controller.sendText(text);
            return;
        }
        case 196:
            // Answers an alert shown inside the save dialog. For the duplicate URL alert, it
            // starts the download and drops the dialog when download() returns true; other alerts
            // are only dismissed.
            if (dialog2 != null && dialog2.alert != null) {
                if (dialog2.alert.getId() == BrowserController.duplicateUrlId) {
                    dialog2.alert = null;
                    if (dialog2.download()) {
                        dialog2 = null;
                    }
                } else {
                    dialog2.alert = null;
                }
                ((Canvas) host).repaint();
                return;
            }
            break;
        case 197:
            if (dialog2 != null && dialog2.alert != null) {
                dialog2.alert = null;
                dialog2.dismiss();
                dialog2 = null;
                ((Canvas) host).repaint();
                return;
            }
            break;
        case 201:
            controller.runWorker();
            return;
        case 202:
            controller.showUpdatePage(1);
            return;
        case 204:
            // Switches between control mode 0 and Config.altMode, then rebuilds the UI; a visit is
            // counted only when the result is mode 0.
            Config2.setControlMode(Config2.controlMode == 0 ? Config.altMode : (byte) 0);
            controller.refreshUi();
            if (Config2.controlMode == 0) {
                controller.incrementVisit("jcp");
                return;
            }
            break;
        case 205:
            if (controller.touchMode == 2) {
                controller.incrementVisit("jpf");
            } else if (controller.touchMode == 3) {
                controller.incrementVisit("fpf");
            }
            controller.showPageInfo();
            return;
        case 206:
            setState((byte) 3);
            exitSelectMode();
            currentItem().refresh();
            AppManager.getProject().setEnabled(false);
            controller.showSearchBox();
            return;
        case 207:
            exitReadMode();
            updateSoftKeys();
            return;
        case 208:
            onReadModeAction();
            return;
        case 215:
            controller.shareItem(currentItem(), 215);
            break;
        default:
            return;
        }
    }

    /**
     * Moves from cursor placement (state 1) to range selection (state 2). The page's focus is
     * saved, the strip loses focus, and the project flag is disabled.
     */
    private void startSelection() {
        state = 2;
        currentItem().contentList.saveFocus();
        selectMode = false;
        AppManager.getProject().setEnabled(false);
    }

    /**
     * Leaves selection or search and clears the page's selection and the status line; it does
     * nothing in state 0. The project flag comes back on only when the strip does not have focus.
     */
    public void exitSelection() {
        if (state != 0) {
            state = 0;
            currentItem().contentList.clearSelection();
            AppManager.getProject().setEnabled(!selectMode);
            Draw.showStatus(null, 0L);
        }
    }

    /**
     * Ends search (state 3) by clearing the page's search. Unlike exitSelection, it leaves the
     * project flag and the status line alone.
     */
    private void exitReadMode() {
        if (state != 0) {
            state = 0;
            currentItem().contentList.clearSearch();
        }
    }

    /**
     * Moves the page to its next search match; the soft key for it appears only while matches
     * exist.
     */
    private void onReadModeAction() {
        currentItem().contentList.showMatch();
    }

    /**
     * id is read before dialog is cleared, because the branches below need it. The update notices
     * skip every branch and show the open dialog; the exit question ends the application.
     */
    private void onDialogConfirm() {
        // Read first, because the ticker is cleared before the id-specific branches run.
        int id = ticker.getId();
        // Type 5 is an input alert; its text becomes the remembered input value unless
        // Config2.keepInput is set, and settings are saved either way.
        if (ticker.getType() == 5) {
            if (!Config2.keepInput)
                BrowserController.inputValue = ticker.text;
            controller.saveSettings();
        }
        ticker = null;
        host.redrawAll();
        if (id != BrowserController.downloadId
                && id != BrowserController.uploadId && id != BrowserController.exitConfirmId) {
            if (id == BrowserController.settingsId) {
                controller.navigator.clearPendingUrl();
                return;
            }
            if (id == BrowserController.wifiId) {
                closeOtherItems();
                firstVisibleIndex = 0;
                return;
            }
            if (id == BrowserController.idleTimeoutId) {
                PageController page;
                String[] info = (page = currentItem().contentList).fieldValues();
                controller.startUploadTask(page.currentBaseUrl() + "-" + info[0], info[0], info[1]);
                Config2.loginDone = true;
                return;
            }
            if (id == BrowserController.networkErrorId) {
                controller.showTabPage();
                return;
            }
            if (id == BrowserController.sslWarningId) {
                controller.finishAddFavorite(true);
                return;
            }
            if (id == BrowserController.timeoutId) {
                controller.resetSettings();
                return;
            }
            if (id == BrowserController.cacheClearId) {
                controller.openLink(Config.infoUrl, false);
                return;
            }
            if (id == BrowserController.sslId) {
                // merge the stored bookmarks with the synchronized ones
                Vector allMarks = RecordStoreDb.getDb1Store().loadItems((byte) 2);
                // Stored marks in merged order, with count tracking how many priority 1 marks it
                // holds.
                Vector sorted = new Vector();
                int count = 0;
                BookMarkMessage found = null;
                // Each stored mark, except those carrying the fixed resultCode constant, is
                // matched against the synchronized list.
                outer: for (int i = 0; i < allMarks.size(); i++) {
                    BookMarkMessage s;
                    if ((s = (BookMarkMessage) allMarks.elementAt(i)).resultCode != 819087957) {
                        int g = 0;
                        while (g < ActiveScreen.syncedBookmarks.size()) {
                            BookMarkMessage s1 = (BookMarkMessage) ActiveScreen.syncedBookmarks.elementAt(g);
                            // A priority 2 mark matches on equal URL alone. Any other mark matches
                            // on equal resultCode, or on equal URL, title and retryCount together.
                            if (s.priority == 2 ? !s.url.equals(s1.url)
                                    : s.resultCode != s1.resultCode
                                    && (!s.url.equals(s1.url) || !s.title.equals(s1.title) || s.retryCount != s1.retryCount)) {
                                // Remembers a priority 2 mark that shares a resultCode with a
                                // synchronized one but has a different URL; it is removed from the
                                // result after the loop.
                                if (s.priority == 2 && s.resultCode == s1.resultCode && !s.url.equals(s1.url)) {
                                    found = s;
                                }
                                g++;
                                continue;
                            }
                            // On a match, the stored copy is kept and the synchronized copy is
                            // removed, so each synchronized mark is matched once.
                            sorted.addElement(s);
                            if (s1.priority == 1)
                                count++;
                            ActiveScreen.syncedBookmarks.removeElement(s1);
                            continue outer;
                        }
                        // Stored marks with no synchronized match are recorded as pending with
                        // operation 0 and kept.
                        ActiveScreen.recordPending(s.resultCode, (byte) 0);
                        sorted.addElement(s);
                        if (s.priority == 1)
                            count++;
                    }
                }
                if (found != null)
                    sorted.removeElement(found);
                // Synchronized marks with no stored match are appended. Once 50 priority 1 marks
                // are present, only priority 2 marks are added: starting from 48, two more
                // priority 1 marks get in and the rest are dropped.
                for (int i = 0; i < ActiveScreen.syncedBookmarks.size(); i++) {
                    BookMarkMessage s = (BookMarkMessage) ActiveScreen.syncedBookmarks.elementAt(i);
                    if (count >= 50) {
                        if (s.priority == 2)
                            sorted.addElement(s);
                    } else {
                        sorted.addElement(s);
                        if (s.priority == 1)
                            count++;
                    }
                }
                ActiveScreen bookmp = new ActiveScreen(controller, 4, 41, 0);
                // If nothing survived the merge, the stored list is used unchanged.
                if (sorted.size() == 0)
                    sorted = allMarks;
                bookmp.mergeItems(sorted, false, null);
                controller.navigator.sendBookmarks(true);
                ticker = null;
                return;
            }
            // Camera and history confirmations open the status page; any other id in this group
            // does nothing more.
            if (id == BrowserController.cameraId
                    || id == BrowserController.historyId) {
                controller.showStatusPage(1);
            }
            return;
        }
        // Of the three skipped ids, the download and upload ones open the file dialog and the exit
        // question ends the application.
        if (id != BrowserController.exitConfirmId) {
            controller.showOpenDialog();
            return;
        }
        controller.exit();
    }

    /**
     * Sets both soft keys from the current state, dialogs and page. The first matching rule wins,
     * and each branch returns as soon as its keys are set.
     */
    protected void updateSoftKeys() {
        if (leftSoftKey == null)
            leftSoftKey = new BookMarkItem(Menu.getCaption(21), 87, this, 0);
        else
            leftSoftKey.set(Menu.getCaption(21), 87, this, 0);
        if (rightSoftKey == null)
            rightSoftKey = new BookMarkItem(Menu.getCaption(21), 87, this, 0);
        // The right key is hidden first, so branches that never set it leave it hidden.
        rightSoftKey.visible = false;
        // Cursor placement: the left key starts range selection (128) and the right key cancels
        // (126).
        if (state == 1) {
            leftSoftKey.set(Menu.getCaption(245), 128, this, 0);
            rightSoftKey.set(Menu.getCaption(2), 126, this, 0);
            return;
        }
        // Range selection: an open submenu takes the menu keys; otherwise the left key opens the
        // selection's context menu (127).
        if (state == 2) {
            if (subMenu != null) {
                leftSoftKey.set(Menu.getCaption(4), 90, this, 0);
                rightSoftKey.set(Menu.getCaption(2), 91, this, 0);
                return;
            }
            leftSoftKey.set(Menu.getCaption(246), 127, this, 0);
            rightSoftKey.set(Menu.getCaption(2), 126, this, 0);
            return;
        }
        // Search: the right key always ends the search (207); the left key moves to the next match
        // (208) only when the page has matches.
        if (state == 3) {
            rightSoftKey.set(Menu.getCaption(1), 207, this, 0);
            currentItem();
            if (PageController.hasSearchMatches()) {
                leftSoftKey.set(Menu.getCaption(394), 208, this, 0);
                return;
            }
        } else {
            leftSoftKey.set(Menu.getCaption(21), 87, this, 0);
            // On the first tab, the right key becomes command 109.
            if (selectedIndex == 0) {
                rightSoftKey.set(Menu.getCaption(41), 109, this, 0);
            }
            // An open save dialog without an inner alert gets confirm (112) and cancel (113) in
            // modes 1, 5 and 6. Other modes only get a close key on the right, with the left key
            // hidden.
            if (dialog2 != null && dialog2.isFinished()) {
                if (dialog2.alert == null) {
                    if (dialog2.mode != 1 && dialog2.mode != 5 && 6 != dialog2.mode) {
                        leftSoftKey.visible = false;
                        rightSoftKey.set(Menu.getCaption(1), 113, this, 0);
                        return;
                    }
                    leftSoftKey.set(Menu.getCaption(0), 112, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 113, this, 0);
                    return;
                }
                // A low memory alert inside the dialog gets only a confirm key (196); a duplicate
                // URL alert also gets cancel (197).
                if (dialog2.alert.getId() == BrowserController.memoryLowId) {
                    leftSoftKey.set(Menu.getCaption(0), 196, this, 0);
                    return;
                }
                if (dialog2.alert.getId() == BrowserController.duplicateUrlId) {
                    leftSoftKey.set(Menu.getCaption(0), 196, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 197, this, 0);
                    return;
                }
            } else if (ticker != null) {
                // Ticker defaults: confirm is 98, and cancel is 99 except for types 1 and 3, which
                // hide it. Known ids then override the captions or commands.
                leftSoftKey.set(Menu.getCaption(0), 98, this, 0);

                int type;
                if ((type = ticker.getType()) != 1 && type != 3) {
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else {
                    rightSoftKey.visible = false;
                }

                int id;
                if ((id = ticker.getId()) == BrowserController.downloadId) {
                    leftSoftKey.set(Menu.getCaption(161), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (id == BrowserController.uploadId) {
                    leftSoftKey.set(Menu.getCaption(161), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(3), 99, this, 0);
                } else if (id == BrowserController.wifiId) {
                    leftSoftKey.set(Menu.getCaption(15), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (id == BrowserController.networkErrorId) {
                    leftSoftKey.set(Menu.getCaption(181), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.captureId) {
                    leftSoftKey.set(Menu.getCaption(0), 178, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.permissionDeniedId) {
                    leftSoftKey.set(Menu.getCaption(0), 180, this, 0);
                    rightSoftKey.visible = false;
                } else if (ticker.getId() == BrowserController.snapshotId) {
                    leftSoftKey.set(Menu.getCaption(0), 194, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.pageLoadId) {
                    leftSoftKey.set(Menu.getCaption(0), 176, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.mediaDialogId) {
                    leftSoftKey.set(Menu.getCaption(0), 99, this, 0);
                    rightSoftKey.visible = false;
                } else if (ticker.getId() == BrowserController.timeoutId) {
                    leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.cacheClearId) {
                    leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else if (ticker.getId() == BrowserController.sslId) {
                    leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                } else {
                    // Ids not listed above keep the defaults; camera and history set the same pair
                    // explicitly.
                    if (ticker.getId() != BrowserController.historyId) {
                        if (ticker.getId() == BrowserController.cameraId) {
                            leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                            rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                        }
                        return;
                    }
                    leftSoftKey.set(Menu.getCaption(0), 98, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 99, this, 0);
                }
            } else {
                // With no dialog, open menus take the keys first; a BrowseScreen page puts close
                // tab (53) on the right.
                if (topMenu != null) {
                    leftSoftKey.set(Menu.getCaption(4), 89, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 88, this, 0);
                    return;
                }
                if (subMenu != null) {
                    leftSoftKey.set(Menu.getCaption(4), 90, this, 0);
                    rightSoftKey.set(Menu.getCaption(2), 91, this, 0);
                    return;
                }
                if (currentItem() instanceof BrowseScreen) {
                    rightSoftKey.set(Menu.getCaption(15), 53, this, 0);
                    return;
                }
                ImageBrowserScreen item;
                // While loading, the right key is a stop command owned by the page (96). Content
                // list modes 103 and 102 get their own page-owned pairs, and mode 101 offers back
                // (97) when there is history and the tab is not the first.
                if ((item = currentItem()).loadProgress >= 0) {
                    rightSoftKey.set(Menu.getCaption(2), 96, item, 0);
                } else if (item.contentList.mode != 101) {
                    if (item.contentList.mode == 103) {
                        leftSoftKey.set(Menu.getCaption(0), 92, item, 0);
                        rightSoftKey.set(Menu.getCaption(24), 93, item, 0);
                    } else if (item.contentList.mode == 102) {
                        leftSoftKey.set(Menu.getCaption(4), 94, item, 0);
                        rightSoftKey.set(Menu.getCaption(2), 95, item, 0);
                    }
                } else if (item.contentList.hasPrevEntry() && selectedIndex != 0) {
                    rightSoftKey.set(Menu.getCaption(22), 97, item, 0);
                }
                // Image mode overrides the right key with its exit command (162).
                if (item.imageMode) {
                    rightSoftKey.set(Menu.getCaption(1), 162, this, 0);
                }
            }
        }
    }

    /**
     * While the current page loads, the run loop is woken on every call, and only the bottom bar
     * is repainted, at most once per 100 ms; lastRepaintTime starts at 0, so the first call
     * repaints. Otherwise the whole screen is redrawn.
     */
    public void updateDisplay() {
        if (currentItem() != null && currentItem().loadProgress >= 0) {
            host.wakeRunLoop();
            long currentTime;
            // Calls at t, t+40 and t+120 ms repaint at t and t+120 only.
            if ((currentTime = System.currentTimeMillis()) - lastRepaintTime > 100L) {
                host.addRedrawArea(0, host.getScreenBounds().height - Draw.barHeight,
                        host.getScreenBounds().width, Draw.barHeight);
                lastRepaintTime = currentTime;
            }
            return;
        }
        host.redrawAll();
    }

    /**
     * Draws one 7 pixel arrow cell as an open-sided tab piece, then a 4 column triangle pointing
     * away from the tabs.
     */
    private void drawArrow(boolean right, boolean selectMode, int startX, Graphics graphics) {
        drawTab(startX, 7, graphics, false, selectMode, right, !right);

        // greyed out when there is nothing more to scroll to
        int arrowColor = Fonts.colors[39];
        // Each arrow is greyed when there is nothing to scroll to: the right one when no tab lies
        // beyond the three visible, and the left one when the strip starts at 0.
        if (right && items.size() <= firstVisibleIndex + 3) {
            arrowColor = Fonts.colors[51];
        } else if (!right && firstVisibleIndex <= 0) {
            arrowColor = Fonts.colors[51];
        }
        graphics.setColor(arrowColor);
        if (right) {
            // Right arrow columns run from startX + 2 to startX + 5, with heights 7, 5, 3 and 1
            // around the middle of the strip, so the triangle points right.
            int left = startX + 7 - 2 - 2 - 1;
            for (int i = 0; i < 4; i++)
                graphics.drawLine(left + i, titleBarHeight / 2 - 3 + i,
                        left + i, titleBarHeight / 2 - 3 + 6 - i);
            return;
        }
        // Left arrow columns run from startX + 1, with heights 1, 3, 5 and 7, so the triangle
        // points left.
        int left = startX + 2 - 1;
        for (int i = 0; i < 4; i++)
            graphics.drawLine(left + i, titleBarHeight / 2 - i, left + i,
                    titleBarHeight / 2 + i);
    }

    /**
     * Paints one tab background: a top line, a vertical gradient, an optional texture, then a
     * frame or only top and bottom lines, with colours chosen from the active and focus flags.
     */
    private void drawTab(int startX, int width,
            Graphics graphics, boolean active,
            boolean selectMode, boolean left, boolean right) {
        int height = titleBarHeight - 2;

        int normalStroke = Fonts.colors[35];
        int activeStroke = Fonts.colors[42];
        int middleStroke = Fonts.colors[33];
        int tapStroke = Fonts.colors[34];
        Image texture = Fonts.images[1];
        // The active tab while the strip has focus uses the focus palette and texture 2.
        if (active && selectMode) {
            normalStroke = Fonts.colors[36];
            activeStroke = Fonts.colors[40];
            middleStroke = Fonts.colors[37];
            tapStroke = Fonts.colors[38];
            if (width > ((Displayable) host).getWidth() / 2) {
                height = titleBarHeight;
            }
            texture = Fonts.images[2];
        } else if (width > ((Displayable) host).getWidth() / 2) {
            height = titleBarHeight;
        } else if (active) {
            normalStroke = Fonts.colors[31];
            activeStroke = Fonts.colors[41];
            middleStroke = Fonts.colors[29];
            tapStroke = Fonts.colors[30];
            texture = null;
        }

        // Top highlight at y = 1, and the gradient fills from y = 2 over height - 3 rows.
        graphics.setColor(activeStroke);
        graphics.drawLine(startX, 1, startX + width, 1);
        Draw.fillGradient(startX, 2, width, height - 3, middleStroke, tapStroke, 1, false, graphics);
        // The texture is skipped on 7 pixel pieces, such as the arrow cells, and drawn only for
        // screen type 10 or when textures are turned on.
        if (width > 7 && (Config2.screenType == 10 || Config2.showTextures)) {
            Draw.drawImage(texture, startX, 2, width, height - 3, true, true, graphics);
        }
        graphics.setColor(normalStroke);

        // A full tab gets a whole frame, and an active narrow tab also gets a bottom line in its
        // tap colour.
        if (left && right) {
            Draw.drawFrame(startX, 0, width, height, graphics);
            if (active && width <= ((Displayable) host).getWidth() / 2) {
                graphics.setColor(tapStroke);
                graphics.drawLine(startX + 1, height - 1, startX + width - 2, height - 1);
            }
            return;
        }
        // Arrow pieces pass only one side flag and get just top and bottom lines, which leaves the
        // side facing the tabs open.
        graphics.drawLine(startX, 0, startX + width, 0);
        graphics.drawLine(startX, height - 1, startX + width, height - 1);
    }

    /**
     * Builds the main menu for the back key, with three variants: media controls for a
     * BrowseScreen page, image actions in image mode, and the normal list of submenus. Each item
     * passes 0 when it applies and 2 when it cannot.
     */
    protected void onBack() {
        // A fresh menu is built on every call, replacing any previous topMenu.
        topMenu = new Menu(host);
        if (currentItem() instanceof ImageBrowserScreen) {
            ImageBrowserScreen item = currentItem();
            // Media menu: all six items start disabled, and the player status from BrowseScreen
            // enables some of them and picks the first item's caption.
            if (!selectMode && item instanceof BrowseScreen) {
                int[] oState = {2, 2, 2, 2, 2, 2};
                String label = Menu.getCaption(8);
                int status;
                // Status -1 or -2 enables only the first item, with caption 367. Status 3 enables
                // all six. Status 1 and 2 enable items 0, 1 and 4, and status 4 enables 0, 1, 3
                // and 4. Status 0 enables 0, 1 and 4, and any other status leaves all disabled.
                if ((status = BrowseScreen.getCurrentState()) != -1 && status != -2) {
                    if (status == 3) {
                        oState[0] = 0;
                        oState[1] = 0;
                        oState[2] = 0;
                        oState[3] = 0;
                        oState[4] = 0;
                        oState[5] = 0;
                    } else if (status != 2 && status != 1) {
                        if (status == 4) {
                            label = Menu.getCaption(358);
                            oState[0] = 0;
                            oState[1] = 0;
                            oState[3] = 0;
                            oState[4] = 0;
                        } else if (status == 0) {
                            oState[0] = 0;
                            oState[1] = 0;
                            oState[4] = 0;
                        }
                    } else {
                        oState[0] = 0;
                        oState[1] = 0;
                        if (status == 2) {
                            label = Menu.getCaption(358);
                        } else {
                            label = Menu.getCaption(341);
                        }
                        oState[4] = 0;
                    }
                } else {
                    oState[0] = 0;
                    label = Menu.getCaption(367);
                }
                // The first item's command is 171 for status 0, 1, 3, -1 and -2, and 181
                // otherwise; status 0 also forces caption 341.
                if (status != 3 && status != -2 && status != -1) {
                    if (status == 0) {
                        topMenu.addItem(new BookMarkItem(Menu.getCaption(341), 171, this, oState[0]));
                    } else if (status == 1) {
                        topMenu.addItem(new BookMarkItem(label, 171, this, oState[0]));
                    } else {
                        topMenu.addItem(new BookMarkItem(label, 181, this, oState[0]));
                    }
                } else {
                    topMenu.addItem(new BookMarkItem(label, 171, this, oState[0]));
                }
                topMenu.addItem(new BookMarkItem(Menu.getCaption(80), 172, this, oState[1]));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(360), 188, this, oState[2]));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(352), 173, this, oState[3]));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(353), 174, this, oState[4]));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(366), 189, this, oState[5]));
            } else if (item.imageMode) {
                boolean fullKeyboard = Config2.fullKeyboard;
                int readState = item.getImageCount() > 1 ? 0 : 2;
                topMenu.addItem(new BookMarkItem(fullKeyboard
                        ? Menu.getCaption(319) + Menu.getCaption(320)
                        : Menu.getCaption(319), 163, item, readState));
                topMenu.addItem(new BookMarkItem(fullKeyboard
                        ? Menu.getCaption(321) + Menu.getCaption(322)
                        : Menu.getCaption(321), 164, item, readState));
                int saveState = 0;
                ListEntry entry = currentItem().contentList.getSelectedItemInfo();
                // Save is disabled unless canSaveImage accepts the focused entry.
                if (!canSaveImage(entry)) {
                    saveState = 2;
                }
                topMenu.addItem(new BookMarkItem(Menu.getCaption(211), 111, item, saveState));
            } else {
                // Normal page: items in state 1 open submenus, because onCommand answers their ids
                // by calling buildSubMenu.
                topMenu.addItem(new BookMarkItem(Menu.getCaption(41), 27, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(35), 3, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(97), 49, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(196), 108, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(37), 17, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(133), 69, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(40), 5, this, 1));
                topMenu.addItem(new BookMarkItem(Menu.getCaption(3), 37, this, 0));
            }
        }
        topMenu.updateSize();
        // Marks the menu as opened from the back key, so later visit counters can tell it apart
        // from keys (0), shortcuts (2) and context menus (3).
        controller.touchMode = 1;
        PageController page;
        // A hint appears when the page has a focused entry and is not in image mode.
        if (!selectMode && (page = currentItem().contentList) != null
                && page.getSelectedItemInfo() != null && !currentItem().imageMode)
            Draw.showHint((byte) 16, 1);
    }

    /**
     * Builds the submenu for a top menu id, with items enabled (0) or disabled (2) by the state of
     * the page, tab or settings. Unknown ids give an empty menu.
     */
    private Menu buildSubMenu(int type) {
        Menu menu = new Menu(host, 1);
        PageController view = currentItem().contentList;
        ImageBrowserScreen is = currentItem();
        switch (type) {
        // Items here need no checks and are always enabled.
        case 3: {
            menu.addItem(new BookMarkItem(Menu.getCaption(42), 36, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(19), 35, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(379), 8, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(44), 7, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(225), 121, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(241), 124, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(249), 135, this, 0));
            break;
        }
        case 5: {
            menu.addItem(new BookMarkItem(Menu.getCaption(114), 57, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(115), 58, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(116), 59, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(117), 60, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(118), 61, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(181), 86, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(273), 146, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(119), 62, this, 0));
            break;
        }
        // Navigation items are owned by the current page, which receives their commands.
        case 17: {
            String label = MediaUtil.getKeyLabel((short) 45, 2);
            int itemState = 0;
            // Reload is disabled on a BrowseScreen page and while a load runs.
            if (currentItem() instanceof BrowseScreen || is.loadProgress >= 0) {
                itemState = 2;
            }
            menu.addItem(new BookMarkItem(label, 2, currentItem(), itemState));
            // Forward is enabled only when there is a next entry and no load is running.
            int scrollState = 2;
            if (view.hasNextEntry()) {
                scrollState = 0;
                if (is.loadProgress >= 0) {
                    scrollState = 2;
                }
            }
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 142, 10), 10, currentItem(), scrollState));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 138, 22), 22, currentItem(), 0));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 139, 21), 21, currentItem(), 0));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 136, 20), 20, currentItem(), 0));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 47, 19), 19, currentItem(), 0));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 262, 144), 144, this, 0));
            break;
        }
        // Copy options depend on the focused entry and on the project flag being enabled.
        case 18: {
            ProgressDialog progress = AppManager.getProject();
            ListEntry entry = view.getSelectedItemInfo();
            int textState = 0;
            if (entry == null || entry.text == null || entry.text.length() <= 0 || !progress.isEnabled()) {
                textState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(162), 72, currentItem(), textState));
            int srcState = 0;
            // Copying a source needs an entry of type 1 or 2 with a source.
            if (entry == null || entry.type != 1 && entry.type != 2 || entry.src == null || !progress.isEnabled()) {
                srcState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(56), 32, currentItem(), srcState));
            int linkState = 0;
            if (entry == null || entry.type != 2 || entry.url == null || entry.url.length() == 0
                    || entry.url.startsWith("vendor://") || !progress.isEnabled()) {
                linkState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(163), 73, currentItem(), linkState));
            int pageState = 0;
            if (view.currentUrl() == null || view.currentTitle() == null) {
                pageState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(55), 31, currentItem(), pageState));
            int contentState = 0;
            if (!view.hasDocument()) {
                contentState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(54), 30, currentItem(), contentState));
            break;
        }
        // Page options: bookmark and title entries are disabled on the first tab, on a
        // BrowseScreen page, or without a URL or base URL.
        case 27: {
            menu.addItem(new BookMarkItem(Menu.getCaption(197), 109, this, 0));
            int bookmarkState = 0;
            if (selectedIndex == 0 || currentItem() instanceof BrowseScreen || null == view.currentUrl()) {
                bookmarkState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(36), 29, this, bookmarkState));
            menu.addItem(new BookMarkItem(Menu.getCaption(235), 122, this, 0));
            int titleState = 0;
            if (selectedIndex == 0 || currentItem() instanceof BrowseScreen
                    || view.currentBaseUrl() == null || "".equals(view.currentBaseUrl())) {
                titleState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(315), 115, currentItem(), titleState));
            menu.addItem(new BookMarkItem(Menu.getCaption(415), 215, this, 0));
            break;
        }
        // Tab options: image source items are enabled only outside tab-selection mode and when the
        // focused entry has a source.
        case 49: {
            int srcState = 2;
            ListEntry entry = view.getSelectedItemInfo();
            if (layoutMode != 3 && entry != null && entry.src != null && entry.src.length() > 0) {
                srcState = 0;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(98), 50, currentItem(), srcState));
            menu.addItem(new BookMarkItem(Menu.getCaption(312), 159, currentItem(), srcState));
            int closeState = 0;
            if (selectedIndex == 0) {
                closeState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(101), 53, this, closeState));
            int closeAllState = 0;
            // Close all needs more than two tabs, and the tab switch items need at least two.
            if (itemCount() <= 2) {
                closeAllState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(102), 54, this, closeAllState));
            int switchState = 0;
            if (itemCount() < 2) {
                switchState = 2;
            }
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 140, 51), 51, this, switchState));
            if (itemCount() < 2) {
                switchState = 2;
            }
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 141, 52), 52, this, switchState));
            // The shortcut worker is created on first use so its key for command 68 can be shown.
            if (controller.worker == null) {
                controller.worker = new ActiveScreen(controller, 1, 376, 0);
            }
            char key = controller.worker.keyChar(68);
            String label;
            // With default shortcuts off, the key label comes from MediaUtil; a blank key means no
            // shortcut and shows the plain caption; otherwise the caption gets the key appended in
            // brackets.
            if (!ActiveScreen.defaultOn) {
                label = MediaUtil.getKeyLabel((short) 122, 68);
            } else if (key == ' ') {
                label = Menu.getCaption(122);
            } else {
                label = new StringBuffer().append(Menu.getCaption(122)).append("[#").append(key)
                        .append("\u952e]").toString();
            }
            menu.addItem(new BookMarkItem(label, 68, this, 0));
            break;
        }
        // Settings: the full-screen item's label shows the current choice, and the timer item
        // stops the timer (117) while the page is busy, or opens the timeout dialog (116)
        // otherwise.
        case 69: {
            String label;
            if (selected) {
                label = MediaUtil.getKeyLabel((short) 143, 1);
            } else {
                label = MediaUtil.getKeyLabel((short) 144, 1);
            }
            menu.addItem(new BookMarkItem(label, 1, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(134), 71, this, 1));
            menu.addItem(new BookMarkItem(MediaUtil.getKeyLabel((short) 259, 141), 141, this, 1));
            menu.addItem(new BookMarkItem(Menu.getCaption(39), 4, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(302), 152, this, 1));
            // Without a title, or on the home page, the timeout item is shown but disabled.
            if (view.currentTitle() != null && !"vendor://homepage/".equalsIgnoreCase(view.currentTitle())) {
                if (view.busy) {
                    menu.addItem(new BookMarkItem(Menu.getCaption(230), 117, this, 0));
                } else {
                    menu.addItem(new BookMarkItem(Menu.getCaption(228), 116, this, 0));
                }
            } else {
                menu.addItem(new BookMarkItem(Menu.getCaption(228), 116, this, 2));
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(278), 143, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(376), 201, this, 0));
            break;
        }
        // Theme list: the tag holds the theme index, built-in themes use 0 to 2, custom names
        // start at 3, and the active one gets caption 402 appended.
        case 71: {
            int sel = Fonts.getSelected();
            BookMarkItem item = new BookMarkItem(Menu.getCaption(166) + (sel == 0 ? Menu.getCaption(402) : ""),
                    157, this, 8);
            item.tag = 0;
            menu.addItem(item);
            item = new BookMarkItem(Menu.getCaption(167) + (sel == 1 ? Menu.getCaption(402) : ""),
                    157, this, 8);
            item.tag = 1;
            menu.addItem(item);
            item = new BookMarkItem("\u62a4\u773c\u6a21\u5f0f" + (sel == 2 ? Menu.getCaption(402) : ""),
                    157, this, 8);
            item.tag = 2;
            menu.addItem(item);
            Object[] names;
            if ((names = Fonts.getCustomItems()) != null && names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null) {
                        // A null custom name is skipped, but its index still counts, so tags keep
                        // matching the theme numbers.
                        item = new BookMarkItem((String) names[i] + (sel == i + 3 ? Menu.getCaption(402) : ""),
                                157, this, 8);
                        item.tag = (byte) (i + 3);
                        menu.addItem(item);
                    }
                }
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(296), 147, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(297), 148, this, 0));
            break;
        }
        // Tools: selection is disabled without a document or during a load.
        case 108: {
            int selectState = 0;
            if (!view.hasDocument() || is != null && is.loadProgress >= 0) {
                selectState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(244), 125, this, selectState));
            menu.addItem(new BookMarkItem(Menu.getCaption(9), 18, this, 1));
            ListEntry entry = view.getSelectedItemInfo();
            // Any exception from the platform check skips the item altogether.
            try {
                if (Platform.getInstance().isAvailable() && entry != null && (entry.type == 4 || entry.type == 5)) {
                    menu.addItem(new BookMarkItem(Menu.getCaption(18), 33, currentItem(), 0));
                } else {
                    menu.addItem(new BookMarkItem(Menu.getCaption(18), 33, currentItem(), 2));
                }
            } catch (Exception ex) {
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(250), 136, this, 0));
            int downloadState = 2;
            int downloadCommand = 132;
            // Whether the page path is downloadable, used by the download item below.
            boolean downloadable = Config2.isDownloadable(Dispatcher.extractPath(view.currentUrl()));
            if (selectMode) {
                if (selectedIndex != 0 && (view.hasCanonicalLink() || downloadable)) {
                    downloadState = 0;
                    downloadCommand = 134;
                }
            } else if (entry != null) {
                if (entry.type == 2) {
                    if (entry.url != null && !entry.url.startsWith("vendor://")) {
                        downloadState = 0;
                        downloadCommand = 133;
                    } else {
                        downloadState = 2;
                    }
                } else if (view.hasCanonicalLink() || downloadable) {
                    downloadState = 0;
                }
                if (is.loadProgress >= 0) {
                    downloadState = 2;
                }
            } else if (view.hasCanonicalLink() || downloadable) {
                downloadState = 0;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(247), downloadCommand, this, downloadState));
            int saveState = 0;
            if (entry == null || entry.url == null || entry.url.startsWith("vendor://") || !canSaveImage(entry)) {
                saveState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(211), 111, currentItem(), saveState));
            menu.addItem(new BookMarkItem(Menu.getCaption(126), 70, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(346), 190, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(254), 140, this, 1));
            // Reader mode is disabled on BrowseScreen pages and during a load.
            int readerState = 0;
            if (currentItem() instanceof BrowseScreen || is.loadProgress >= 0) {
                readerState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(393), 206, this, readerState));
            break;
        }
        case 140: {
            menu.addItem(new BookMarkItem(Menu.getCaption(255), 137, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(256), 138, this, 0));
            menu.addItem(new BookMarkItem(Menu.getCaption(324), 166, this, 0));
            break;
        }
        case 141:
            // One item per zoom level, tagged with its index. A level value of 10 prints as
            // "100%", since "0%" is appended to the stored value.
            for (int i = 0; i < controller.zoomLevels.length; i++) {
                BookMarkItem item = new BookMarkItem(
                        new StringBuffer().append(controller.zoomLevels[i]).append("0%").toString(),
                        156, this, 8);
                item.tag = (byte) i;
                menu.addItem(item);
            }
            break;
        case 152: {
            int cacheState = 0;
            if (!Config2.cacheEnabled) {
                cacheState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(303), 153, this, cacheState));
            int noticeState = 0;
            if (!Config2.noticeEnabled) {
                noticeState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(314), 155, this, noticeState));
            int splashState = 0;
            // The splash item stays enabled if either the cache or the splash option is on.
            if (!Config2.cacheEnabled && !Config2.splashEnabled) {
                splashState = 2;
            }
            menu.addItem(new BookMarkItem(Menu.getCaption(306), 154, this, splashState));
            break;
        }
        default:
            break;
        }
        return menu;
    }

    /**
     * Handles key presses (type 257) in order: the '#' shortcut menu, strip navigation, selection
     * and search keys, the page, and finally key-mapped commands. lParam carries MIDP game
     * actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
     */
    protected void onKeyAction(InputEvent event) {
        boolean handled = false;
        // Key code 35 is '#'; the shortcut menu needs default shortcuts on, normal state and a
        // page that is not in image mode.
        if (257 == event.getEventType()) {
            // '#' opens the menu of the user's shortcut keys
            if (ActiveScreen.defaultOn && 35 == event.wParam && state == 0
                    && !currentItem().imageMode && currentItem() instanceof ImageBrowserScreen) {
                ImageBrowserScreen item;
                // Content list mode 102 swallows '#' without opening anything.
                if ((item = currentItem()).contentList.mode == 102) {
                    return;
                }
                subMenu = new Menu(host, 2);
                PageController view = currentItem().contentList;
                ImageBrowserScreen is = currentItem();
                if (view == null) {
                    return;
                }
                ListEntry entry = view.getSelectedItemInfo();
                // Each row is an int array holding the command id, a count and a caption id, in
                // the worker's sorted order.
                Vector array = controller.worker.sortedKeys();
                for (int i = 0; i < array.size(); i++) {
                    int[] shortcut = (int[]) array.elementAt(i);
                    int itemState = 0;
                    String text = Menu.getCaption(shortcut[2]);
                    int command = shortcut[0];
                    Updatable listener = this;
                    // Enables each shortcut by the same rules the matching submenu uses; some ids
                    // also switch the listener to the current page.
                    switch (command) {
                    case 2:
                        if (currentItem() instanceof BrowseScreen || is.loadProgress >= 0) {
                            itemState = 2;
                        }
                        listener = currentItem();
                        break;
                    case 29:
                        itemState = 0;
                        if (!(currentItem() instanceof BrowseScreen) && selectedIndex != 0
                                && null != view.currentUrl()) {
                            break;
                        }
                        itemState = 2;
                        break;
                    case 50:
                        if (currentItem() instanceof ImageBrowserScreen && !selectMode && entry != null
                                && entry.src != null && entry.src.length() != 0
                                && (1 == entry.type || entry.type == 2)) {
                            itemState = 0;
                        } else {
                            itemState = 2;
                        }
                        listener = currentItem();
                        break;
                    case 53:
                        itemState = selectedIndex == 0 ? 2 : 0;
                        break;
                    case 54:
                        itemState = items.size() < 2 ? 2 : 0;
                        break;
                    case 78:
                        if (selectedIndex != 0 && items.size() < 3
                                || selectedIndex == 0 && items.size() < 2) {
                            itemState = 2;
                        }
                        break;
                    case 111:
                        if (!selectMode && entry != null && entry.type == 2) {
                            if (entry.url != null && !entry.url.startsWith("vendor://")) {
                                itemState = 0;
                            } else {
                                itemState = 2;
                            }
                        } else {
                            itemState = 2;
                        }
                        listener = currentItem();
                        break;
                    case 115:
                        if (selectedIndex != 0 && !(currentItem() instanceof BrowseScreen)
                                && view.currentBaseUrl() != null && !"".equals(view.currentBaseUrl())) {
                            break;
                        }
                        itemState = 2;
                        break;
                    case 125:
                        if (view.hasDocument() && !(currentItem() instanceof BrowseScreen) && is.loadProgress < 0) {
                            break;
                        }
                        itemState = 2;
                        break;
                    // Download shortcut: chooses between page (132), link (133) and strip-focus
                    // (134) downloads with the same rules as the tools submenu.
                    case 203: {
                        String netUrl = Dispatcher.extractPath(view.currentUrl());
                        itemState = 2;
                        if (selectMode) {
                            if (selectedIndex != 0 && (view.hasCanonicalLink() || Config2.isDownloadable(netUrl))) {
                                itemState = 0;
                                command = 134;
                            }
                        } else if (entry != null) {
                            if (entry.type == 2) {
                                command = 133;
                                if (entry.url != null && !entry.url.startsWith("vendor://")) {
                                    itemState = 0;
                                } else {
                                    itemState = 2;
                                }
                            } else if (view.hasCanonicalLink() || Config2.isDownloadable(netUrl)) {
                                itemState = 0;
                                command = 132;
                            }
                        } else if (view.hasCanonicalLink() || Config2.isDownloadable(netUrl)) {
                            itemState = 0;
                            command = 132;
                        }
                        if (is.loadProgress >= 0) {
                            itemState = 2;
                        }
                        break;
                    }
                    case 204:
                        itemState = currentItem() instanceof BrowseScreen ? 2 : 0;
                        text = Menu.getCaption(Config2.controlMode == 0 ? 390 : 391);
                        break;
                    case 205:
                        if (selectedIndex != 0 && !(currentItem() instanceof BrowseScreen)) {
                            break;
                        }
                        itemState = 2;
                        break;
                    case 206:
                        if (!(currentItem() instanceof BrowseScreen) && is.loadProgress < 0) {
                            break;
                        }
                        itemState = 2;
                        break;
                    default:
                        break;
                    }
                    // Keeps the shortcut's count on the menu item.
                    BookMarkItem menuItem = new BookMarkItem(text, command, listener, itemState);
                    if (menuItem != null) {
                        menuItem.count = shortcut[1];
                        subMenu.addItem(menuItem);
                    }
                }
                // The menu is centred horizontally, clamped at x = 0, and placed 4 pixels into the
                // content area; an empty result drops the menu.
                if (subMenu.getItemCount() > 0) {
                    subMenu.updateSize();
                    int xPosition;
                    if ((xPosition = (host.getScreenBounds().width - subMenu.getWidth()) / 2) < 0) {
                        xPosition = 0;
                    }
                    subMenu.setPosition(xPosition, contentRect.y + 4);
                    host.redrawAll();
                    controller.touchMode = 2;
                    return;
                }
                subMenu = null;
                return;
            }

            // With the strip focused, left and right change tabs, down returns focus to the page,
            // and fire, or '5' on a non-full keyboard, opens the tab context menu.
            if (selectMode) {
                if (2 == event.lParam) {
                    handled = true;
                    previousTab();
                } else if (5 == event.lParam) {
                    handled = true;
                    nextTab();
                } else if (6 == event.lParam) {
                    exitSelectMode();
                    handled = true;
                } else if (event.lParam == 8 || 53 == event.wParam && !Config2.fullKeyboard) {
                    showContextMenu(true);
                    handled = true;
                }
            }

            // Selection states take arrow keys for the page cursor, and fire either opens the
            // selection menu (state 2) or starts the range (state 1); no other handler sees the
            // key.
            if (state == 2 || state == 1) {
                PageController v = currentItem().contentList;
                if (event.lParam != 2 && event.lParam != 5 && event.lParam != 1 && event.lParam != 6) {
                    if (event.lParam == 8) {
                        if (state == 2) {
                            showContextMenu(false);
                        } else if (state == 1) {
                            startSelection();
                            host.redrawAll();
                        }
                    }
                } else {
                    v.handleKey(event.lParam);
                }
                if (state == 2) {
                    showSelectionCount();
                }
                return;
            }
            // Search state: left and right scroll a step, up and down scroll a page, and the match
            // counter is refreshed after each key.
            if (state == 3) {
                PageController v = currentItem().contentList;
                if (event.lParam == 2) {
                    v.scrollUp(false);
                } else if (event.lParam == 5) {
                    v.scrollDownStep();
                } else if (event.lParam == 1) {
                    v.scrollUpPage();
                } else if (event.lParam == 6) {
                    v.scrollDownPage();
                }
                Draw.showStatus(currentItem().contentList.matchCounter(), -1L);
                return;
            }

            // Records that the last action came from a key, for visit counting.
            controller.touchMode = 0;

            // The page gets the key next; only if it declines is the key code, and then the game
            // action, mapped to a command.
            if (!handled) {
                handled = currentItem().onEvent(event);
            }
            if (!handled) {
                int command;
                if ((command = Fonts.mapKey(event.wParam)) == -1) {
                    command = Fonts.mapKey(event.lParam);
                }
                if (command != -1) {
                    runCommand(command);
                    return;
                }
            }
        }
    }

    /**
     * Shows the length of the selected text between two fixed strings, with no time limit.
     */
    private void showSelectionCount() {
        Draw.showStatus("\u9009\u4e2d" + currentItem().contentList.focusRectText().length() + "\u5b57",
                -1L);
    }

    /**
     * The save dialog gets events first while it is showing, and is dropped once handling makes
     * isFinished() false; unhandled events go to the base class.
     */
    public boolean handleTopLayer(InputEvent event) {
        boolean handled = false;
        if (dialog2 != null && dialog2.isFinished()) {
            handled = dialog2.handleEvent(event);
            if (!dialog2.isFinished()) {
                dialog2 = null;
            }
        }
        if (!handled)
            handled = super.handleTopLayer(event);
        return handled;
    }

    /**
     * Search mode ignores mapped commands; otherwise both this screen and the current page receive
     * the same id.
     */
    protected void runCommand(int id) {
        if (state != 3) {
            onCommand(id, -1);
            currentItem().onCommand(id, -1);
        }
    }

    /**
     * Pointer handling in normal state on non-image pages: 260 press, 261 drag, 262 release.
     * Presses in the strip pick or scroll tabs, horizontal swipes over the page go back or
     * forward, and everything else reaches the page.
     */
    protected void onPointerAction(InputEvent event) {
        boolean handled = false;
        if (state == 0 && !currentItem().imageMode) {
            int type;
            // Event type 264 is rewritten to 261 for the page, but the local type keeps 264, so
            // none of the branches below act on it.
            if ((type = event.getEventType()) == 264)
                event.setEventType(261);
            if (260 == type) {
                // pressed
                pressX = event.wParam;
                pressY = event.lParam;
                wasSelectMode = false;
                // A press in the strip gives it focus (layout 3) and remembers the focus and tab
                // from before the press.
                if (touchArea.contains(event.wParam, event.lParam)) {
                    dragging = true;
                    handled = true;
                    wasSelectMode = selectMode;
                    pressedSelectedIndex = selectedIndex;
                    setLayoutMode(3);
                    int visibleItemCount;
                    // Hit tests run only with two or more tabs; the arrow zones move one tab when
                    // there is room to scroll.
                    if ((visibleItemCount = Math.min(items.size(), 3)) >= 2) {
                        if (event.wParam < touchArea.x + leftMargin) {
                            if (firstVisibleIndex > 0)
                                previousTab();
                        } else if (event.wParam > touchArea.x + touchArea.width - rightMargin) {
                            if (firstVisibleIndex + 3 < items.size()) {
                                nextTab();
                            }
                        } else {
                            // Slot hit test: with 240 pixels, 7 pixel margins and three slots,
                            // itemWidth is 75, so x = 100 gives (100 - 7) / 75 = 1, which selects
                            // firstVisibleIndex + 1.
                            int itemWidth = (touchArea.width - leftMargin - rightMargin) / visibleItemCount;
                            int visIndex = (event.wParam - touchArea.x - leftMargin) / itemWidth;
                            selectTab(firstVisibleIndex + visIndex);
                        }
                    }
                }
            } else if (261 == type) {
                // dragged
                if (dragging) {
                    handled = true;
                    if (items.size() > 1) {
                        int visibleItemCount = Math.min(items.size(), 3);
                        int itemWidth = (touchArea.width - leftMargin - rightMargin) / visibleItemCount;
                        // Dragging more than one slot width shifts the strip by whole slots
                        // against the drag. From 200 to 110, the distance is 90 and 90 / 75 = 1,
                        // so the strip moves one tab on.
                        if (Math.abs(event.wParam - pressX) > itemWidth) {
                            int visIndex = (pressX - event.wParam) / itemWidth;
                            firstVisibleIndex += visIndex;
                            // The strip stays between 0 and size - 3, and the anchor moves to the
                            // current point, so the next shift is measured from here.
                            if (firstVisibleIndex + 3 > items.size()) {
                                firstVisibleIndex = items.size() - 3;
                            }
                            if (firstVisibleIndex < 0)
                                firstVisibleIndex = 0;
                            pressX = event.wParam;
                            host.redrawAll();
                        }
                    }
                } else if (pressX > 0) {
                    // horizontal swipe over the page switches back or forward
                    if (items.size() > 1
                            && Math.abs(event.wParam - pressX) > host.getScreenBounds().width / 3
                            && Math.abs(event.lParam - pressY) < host.getScreenBounds().height / 4
                            && !swiping) {
                        // A swipe needs more than a third of the screen width horizontally and
                        // less than a quarter of its height vertically; rightward sends command 97
                        // and leftward sends 10 to the page.
                        swiping = true;
                        if (event.wParam > pressX) {
                            currentItem().onCommand(97, -1);
                        } else {
                            currentItem().onCommand(10, -1);
                        }
                    }
                }
            } else if (262 == type) {
                // released
                if (swiping) {
                    // Release ends a swipe and any strip drag, and clears the press anchor after a
                    // drag.
                    handled = true;
                    swiping = false;
                }
                if (dragging) {
                    pressX = -1;
                    pressY = -1;
                    handled = true;
                    dragging = false;
                    // Tapping the tab that was already current while the strip had focus sends 212
                    // to the page.
                    if (wasSelectMode && pressedSelectedIndex == selectedIndex) {
                        currentItem().onCommand(212, -1);
                    }
                }
            }
        }
        // Events not consumed and not in the strip first return focus from the strip to the
        // remembered layout, then reach the page, and refresh the selection count in state 2.
        if (!handled && !touchArea.contains(event.wParam, event.lParam)) {
            if (selectMode) {
                if (selected)
                    setLayoutMode(1);
                else
                    setLayoutMode(2);
            }
            currentItem().onEvent(event);
            if (state == 2)
                showSelectionCount();
        }
    }

    /**
     * Moves to the next tab, wrapping from the last to the first. With five tabs,
     * firstVisibleIndex 0 and current 2, the new tab 3 moves the strip to start at 1.
     */
    private boolean nextTab() {
        int size = items.size();
        int index = currentIndex();
        if (currentIndex() >= 0 && currentIndex() <= size - 1 && size != 0) {
            if (index < size - 1) {
                index++;
                if (index >= firstVisibleIndex + 3) {
                    firstVisibleIndex = index - 3 + 1;
                }
            } else {
                // Wrapping to the first tab also resets the strip to the start.
                index = 0;
                firstVisibleIndex = 0;
            }
            boolean changed;
            if (changed = scrollToTab(index)) {
                // Hint 8 is shown only when the selection actually changed.
                Draw.showHint((byte) 8, 1);
            }
            return changed;
        }
        return false;
    }

    /**
     * Moves to the previous tab, wrapping from the first to the last, with the strip pulled back
     * so the tab shows.
     */
    private boolean previousTab() {
        int size = items.size();
        int index;
        if ((index = currentIndex()) >= 0 && index <= size - 1 && size != 0) {
            if (index > 0) {
                index--;
                if (index < firstVisibleIndex) {
                    firstVisibleIndex = index;
                }
            } else {
                // Wrapping with five tabs selects index 4 and starts the strip at 2; with fewer
                // than three tabs, the start clamps to 0.
                index = size - 1;
                firstVisibleIndex = size - 3;
                if (firstVisibleIndex < 0) {
                    firstVisibleIndex = 0;
                }
            }
            boolean changed;
            if (changed = scrollToTab(index)) {
                Draw.showHint((byte) 7, 1);
            }
            return changed;
        }
        return false;
    }

    /**
     * Ignores indexes outside the list and returns false for them.
     */
    public boolean selectTab(int index) {
        if (index >= 0 && index < items.size()) {
            return scrollToTab(index);
        }
        return false;
    }

    /**
     * Slides the three-slot window so the target tab is visible, then selects it.
     */
    public boolean scrollToTab(int index) {
        if (firstVisibleIndex > index) {
            firstVisibleIndex = index;
        }
        if (index >= firstVisibleIndex + 3) {
            firstVisibleIndex = index - 3 + 1;
        }
        // When fewer than three tabs would remain from the window start, it moves back one: with
        // five tabs and a start of 3, it becomes 2.
        if (items.size() - firstVisibleIndex < 3 && items.size() >= 3) {
            if (firstVisibleIndex > 0) {
                firstVisibleIndex--;
            } else {
                index = 2;
            }
        }
        return setSelectedIndex(index);
    }

    /**
     * Returns the x anchor of the current tab's slot for placing the tab menu, or 0 when fewer
     * than two tabs are visible or the current tab is off screen; showContextMenu centres the menu
     * on 0.
     */
    private int selectedTabX() {
        int totalItems;
        int visibleItems;
        if ((visibleItems = Math.min(totalItems = items.size(), 3)) > 1) {
            // Step between anchors is half of (width - 16) divided among the gaps: a 240 pixel
            // width with three visible tabs gives 224 / 2 / 2 = 56, starting at x + 9.
            sharedCounter = (bounds.width - 16) / 2 / (visibleItems - 1);
            int selectedX = bounds.x + 8 + 1;
            for (int i = firstVisibleIndex; i < visibleItems + firstVisibleIndex; i++) {
                if (i % totalItems == currentIndex())
                    return selectedX;
                selectedX += sharedCounter;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Applies a layout only when it differs from the current one, adjusting contentRect, strip
     * focus and the pages, then relayouts and redraws.
     */
    public void setLayoutMode(int mode) {
        if (mode != layoutMode) {
            ProgressDialog progress = AppManager.getProject();
            switch (mode) {
            // Collapsed: content starts 8 pixels down and runs to the bottom of the screen.
            case 1:
                contentRect.y = 8;
                contentRect.height = host.getScreenBounds().height - 8;
                selectMode = false;
                currentItem().updateState();
                break;

            // Normal strip: content sits between the strip and the bottom bar, and this screen is
            // brought to the front if it is not current.
            case 2:
                contentRect.y = titleBarHeight;
                contentRect.height = host.getScreenBounds().height - titleBarHeight - Draw.barHeight;
                if (!host.getCurrentScreen().equals(this))
                    host.showScreen(this, false);
                selectMode = false;
                currentItem().updateState();
                break;

            // Strip focus: disables the project flag, refreshes every page, brings this screen
            // forward and shows hint 11 with no time limit.
            case 3:
                contentRect.y = titleBarHeight;
                contentRect.height = host.getScreenBounds().height - titleBarHeight - Draw.barHeight;
                progress.setEnabled(false);
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    itemAt(i).refresh();
                }
                if (!host.getCurrentScreen().equals(this))
                    host.showScreen(this, false);
                Draw.showHint((byte) 11, Integer.MAX_VALUE);
                selectMode = true;
                break;

            default:
                break;
            }

            // Page bounds are pushed before layoutMode is stored; layoutItems reads only
            // contentRect, so the order does not change the result.
            layoutItems();
            layoutMode = mode;
            host.redrawAll();
        }
    }

    /**
     * Builds and places a context menu. State 2 lists selection actions; selectCurTab lists either
     * entry actions or tab actions; otherwise quick actions are offered for a visible focused
     * entry. Nothing opens during a load.
     */
    public void showContextMenu(boolean selectCurTab) {
        if (currentItem().loadProgress >= 0)
            return;
        // A BrowseScreen page that can scroll its image handles command 144 itself instead.
        if (currentItem() instanceof BrowseScreen && ((BrowseScreen) currentItem()).canScrollImage()) {
            ((BrowseScreen) currentItem()).onCommand(144, -1);
            return;
        }
        subMenu = new Menu(host, 2);
        int textState = 0;
        int startX = 0;
        int startY = 0;
        PageController view = currentItem().contentList;
        ProgressDialog progress = AppManager.getProject();
        ListEntry mail = view.getSelectedItemInfo();
        // Selection actions are enabled only when the selection holds text, and calling is enabled
        // only when the text yields a phone number.
        if (state == 2) {
            String str;
            if ((str = view.focusRectText()) == null || str.length() <= 0) {
                textState = 2;
            }
            subMenu.addItem(new BookMarkItem(Menu.getCaption(9), 130, this, textState));
            subMenu.addItem(new BookMarkItem(Menu.getCaption(19), 129, this, textState));
            subMenu.addItem(new BookMarkItem(Menu.getCaption(247), 131, this, textState));
            subMenu.addItem(new BookMarkItem(Menu.getCaption(253), 139, this, textState));
            subMenu.addItem(new BookMarkItem(Menu.getCaption(370), 195, this, textState));
            int linkState = 0;
            if (MediaUtil.normalizePhoneNumber(str) == null) {
                linkState = 2;
            }
            subMenu.addItem(new BookMarkItem(Menu.getCaption(94), 145, this, linkState));
            int[] posdef;
            // The menu opens below the selection rectangle, at its x and at y plus height.
            startX = (posdef = view.focusRect())[0];
            startY = posdef[1] + posdef[2];
        } else if (selectCurTab) {
            int index;
            // Entry actions need a focused entry overlapping the content area and no strip focus;
            // otherwise the tab actions below are used.
            if ((index = selectedIndex) >= 0 && view != null && mail != null
                    && isEntryVisible(mail) && layoutMode != 3) {
                byte entryType;
                if ((entryType = mail.type) == 1) {
                    int srcState = 0;
                    if (mail.src == null || mail.src.length() == 0) {
                        srcState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(98), 50, currentItem(), srcState));
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(312), 159, currentItem(), srcState));
                    int closeState = 0;
                    if (index == 0) {
                        closeState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(101), 53, this, closeState));
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(244), 125, this, 0));
                    int copyState = 0;
                    if (mail.src == null || !progress.isEnabled()) {
                        copyState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(56), 32, currentItem(), copyState));
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(250), 136, this, 0));
                    int downloadState = 0;
                    String netUrl = Dispatcher.extractPath(view.currentUrl());
                    if (!view.hasCanonicalLink() && !Config2.isDownloadable(netUrl)) {
                        downloadState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(247), 132, this, downloadState));
                    int saveState = 0;
                    // Saving is disabled on the first tab or without storage.
                    if (index == 0 || !Config2.hasStorage()) {
                        saveState = 2;
                    }
                    ListEntry focused = view.getSelectedItemInfo();
                    // Uses the entry's URL, or its source when the URL is empty; a known file
                    // extension offers a file download (216) instead of saving the page (115).
                    String rawUrl = focused.url != null && focused.url.length() > 0 ? focused.url : focused.src;
                    if (MediaUtil.getFileTypeByExtension(MediaUtil.extractFileName(rawUrl)) > 0) {
                        subMenu.addItem(new BookMarkItem("\u4e0b\u8f7d\u6587\u4ef6", 216, currentItem(), saveState));
                    } else {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(315), 115, currentItem(), saveState));
                    }
                } else if (entryType == 2) {
                    int srcState = 0;
                    if (mail.src == null || mail.src.length() == 0) {
                        srcState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(98), 50, currentItem(), srcState));
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(312), 159, currentItem(), srcState));
                    int closeState = 0;
                    if (index == 0) {
                        closeState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(101), 53, this, closeState));
                    int linkState = 0;
                    if (mail == null || mail.url == null || mail.url.length() == 0
                            || mail.url.startsWith("vendor://")) {
                        linkState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(163), 73, currentItem(), linkState));
                    int copyState = 0;
                    if (mail.src == null || !progress.isEnabled()) {
                        copyState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(56), 32, currentItem(), copyState));
                    int saveState = 0;
                    if (mail == null || mail.url == null || mail.url.startsWith("vendor://") || !canSaveImage(mail)) {
                        saveState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(211), 111, currentItem(), saveState));
                    int viewState = 2;
                    String rawUrl = mail.url != null && mail.url.length() > 0 ? mail.url : mail.src;
                    // Viewing the image needs a loaded image, a non-empty address and a size over
                    // 32 pixels in either dimension.
                    if (mail.image != null && rawUrl != null && rawUrl.length() > 0
                            && (mail.width > 32 || mail.height > 32)) {
                        viewState = 0;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(318), 161, currentItem(), viewState));
                    int originalState = 0;
                    if (mail == null || mail.url == null || mail.url.startsWith("vendor://") || !Config2.hasStorage()) {
                        originalState = 2;
                    }
                    subMenu.addItem(new BookMarkItem("\u4e0b\u8f7d\u539f\u56fe", 216, currentItem(), originalState));
                    int downloadState = 0;
                    if (mail == null || mail.url == null || mail.url.startsWith("vendor://")) {
                        downloadState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(247), 133, this, downloadState));
                } else if (entryType == 4 || entryType == 6 || entryType == 5) {
                    // Form entries on a tab other than the first, with the canonical flag set, get
                    // two extra items; the second needs both field values to be non-empty.
                    if (selectedIndex != 0 && view.isCanonicalSet2()) {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(239), 121, this, 0));
                        String[] title = view.fieldValues();
                        int contactState = 0;
                        if (title[0] == null || title[0].length() == 0
                                || title[1] == null || title[1].length() == 0) {
                            contactState = 2;
                        }
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(237), 118, this, contactState));
                    }
                    int copyState = 0;
                    // Copying text is disabled for type 5 entries, for empty text and while the
                    // project flag is off.
                    if (mail.text == null || mail.text.equals("") || !progress.isEnabled() || entryType == 5) {
                        copyState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(9), 72, currentItem(), copyState));
                    if (Platform.getInstance().isAvailable()) {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(18), 33, currentItem(), 0));
                    } else {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(18), 33, currentItem(), 2));
                    }
                    int closeState = 0;
                    if (index == 0) {
                        closeState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(101), 53, this, closeState));
                    int closeAllState = 0;
                    if (itemCount() <= 2) {
                        closeAllState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(102), 54, this, closeAllState));
                }
                // Entry menus open at the entry's bottom-right corner.
                startX = mail.x + mail.width;
                startY = mail.y + mail.height;
            } else {
                int closeState = 0;
                if (index == 0) {
                    closeState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(101), 53, this, closeState));
                int closeOthersState = 0;
                // Close others needs at least one tab beyond the first and the current one: three
                // tabs when the current one is not the first, two when it is.
                if (index != 0 && itemCount() < 3 || index == 0 && itemCount() < 2) {
                    closeOthersState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(173), 78, this, closeOthersState));
                int closeAllState = 0;
                if (itemCount() <= 2) {
                    closeAllState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(102), 54, this, closeAllState));
                if (view.currentTitle() != null && !"vendor://homepage/".equalsIgnoreCase(view.currentTitle())) {
                    if (view.busy) {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(230), 117, this, 0));
                    } else {
                        subMenu.addItem(new BookMarkItem(Menu.getCaption(228), 116, this, 0));
                    }
                }
                int selectState = 0;
                if (!view.hasDocument()) {
                    selectState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(244), 125, this, selectState));
                int downloadState = 0;
                String netUrl = Dispatcher.extractPath(view.currentUrl());
                if (selectedIndex == 0 || !view.hasCanonicalLink() && !Config2.isDownloadable(netUrl)) {
                    downloadState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(247), 134, this, downloadState));
                int saveState = 0;
                if (index == 0 || !Config2.hasStorage() || !view.hasDocument()) {
                    saveState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(315), 115, this, saveState));
                int actionState = 0;
                if (selectedIndex == 0 || currentItem() instanceof BrowseScreen) {
                    actionState = 2;
                }
                subMenu.addItem(new BookMarkItem(Menu.getCaption(392), 205, this, actionState));
                // Tab menus open under the current tab's anchor at the top of the content area, or
                // centred when there is no anchor.
                if ((startX = selectedTabX()) == 0) {
                    startX = contentRect.x + (contentRect.width - subMenu.getWidth()) / 2;
                }
                startY = 0;
                // A reload item is added only after any pointer use has been recorded.
                if (GameCanvas.getInstance().lastPointerX != -1) {
                    int extraState = 0;
                    if (currentItem() instanceof BrowseScreen || currentItem().loadProgress >= 0) {
                        extraState = 2;
                    }
                    subMenu.addItem(new BookMarkItem(Menu.getCaption(45), 2, currentItem(), extraState));
                }
            }
        } else if (view != null && mail != null && isEntryVisible(mail)) {
            // Type 7 entries get two share-style items; other entries get a page item, a heading
            // (state 4) and up to three quick entries tagged with their index.
            if (mail.type == 7) {
                subMenu.addItem(new BookMarkItem(Menu.getCaption(368), 192, this, 0));
                subMenu.addItem(new BookMarkItem(Menu.getCaption(369), 193, this, 0));
            } else {
                subMenu.addItem(new BookMarkItem(Menu.getCaption(226), 119, currentItem(), 0));
                subMenu.addItem(new BookMarkItem(Menu.getCaption(240), 121, this, 4));
                int count = ActiveScreen.quickEntries.size() > 3 ? 3 : ActiveScreen.quickEntries.size();
                for (int i = 0; i < count; i++) {
                    String name = ((String[]) ActiveScreen.quickEntries.elementAt(i))[1];
                    BookMarkItem bookmark = new BookMarkItem(name, 121, this, 8);
                    bookmark.tag = (byte) i;
                    subMenu.addItem(bookmark);
                }
            }
            startX = mail.x + mail.width;
            startY = mail.y + mail.height;
        }

        // Positions the menu in screen coordinates and keeps it on screen; an empty menu is
        // dropped.
        if (subMenu.getItemCount() > 0) {
            subMenu.updateSize();
            int x = startX + contentRect.x;
            int y = startY + contentRect.y;
            // Too far right moves it left with 5 pixels to spare: with a 240 pixel content width
            // and a 100 pixel menu, x = 180 becomes 135.
            if (x + subMenu.getWidth() > contentRect.width) {
                x = contentRect.width - subMenu.getWidth() - 5;
            }
            // The menu is lifted to end above the bottom bar.
            if (y + subMenu.getHeight2() > host.getScreenBounds().height - Draw.barHeight) {
                y = host.getScreenBounds().height - Draw.barHeight - subMenu.getHeight2();
            }
            // A menu that would sit under the top bar while the page is scrolled is moved just
            // below it.
            if (y < Math.abs(view.currentState.scrollY) && y < Draw.TOP_BAR) {
                y = Draw.TOP_BAR + 2;
            }
            subMenu.setPosition(x, y);
            host.redrawAll();
            controller.touchMode = 3;
            return;
        }
        subMenu = null;
    }

    /**
     * True when the entry, in content coordinates, overlaps the rows from 0 to contentRect.height;
     * false for null.
     */
    private boolean isEntryVisible(ListEntry item) {
        if (item == null)
            return false;
        int top;
        if ((top = item.y) < contentRect.height && top + item.height > 0)
            return true;
        return false;
    }

    public boolean handleSpecialEvent(InputEvent e) {
        boolean handled;
        // In the collapsed layout with no right soft key, the right key sets loading, redraws and
        // starts a DelayedRepaint thread; every other event goes to the base class.
        if (257 == e.getEventType() && host.isRightKey(e.wParam) && layoutMode == 1
                && rightSoftKey == null) {
            handled = true;
            loading = true;
            host.redrawAll();
            new Thread(new DelayedRepaint(this)).start();
        } else {
            handled = super.handleSpecialEvent(e);
        }
        return handled;
    }

    /**
     * Opens the save dialog with a decoded URL, optional headers, size and data id;
     * setFinished(true) is what makes painting and input treat it as showing.
     */
    public void openFileDialog(byte type, String text, String url,
            long len, int index, Hashtable table) {
        dialog2 = new DownloadScreen(type, this, text, Dispatcher.decodeText(url, true), controller);
        dialog2.headers = table;
        dialog2.fileSize = len;
        dialog2.dataId = index;
        dialog2.setFinished(true);
        host.redrawAll();
    }

    /**
     * Opens a type 6 dialog whose size is the byte length; the bytes are attached after the dialog
     * exists.
     */
    public void openDataDialog(String url, byte[] data) {
        openFileDialog((byte) 6, url, null, data.length, -1, null);
        dialog2.data = data;
    }

    /**
     * Repaints the save dialog when it overlaps the clip, and otherwise defers to the base class.
     */
    public boolean paintFocused(Graphics graphics) {
        Rect clip = clipRect;
        MediaUtil.readClipInto(graphics, clip);
        if (dialog2 != null && ((Widget) dialog2).bounds.intersects(clip)) {
            dialog2.paint(graphics);
            return true;
        }
        if (super.paintFocused(graphics))
            return true;
        return false;
    }

    /**
     * An image can be saved only with storage, the project flag enabled, a URL and a known
     * resource size above 0.
     */
    private static boolean canSaveImage(ListEntry item) {
        if (item == null)
            return false;
        return Config2.hasStorage() && AppManager.getProject().isEnabled()
                && item.url != null && AppManager.getResourceSize(item.url) > 0L;
    }

    public static byte getState() {
        return state;
    }

    /**
     * Writes the static field, so the new state applies to every instance.
     */
    public void setState(byte state) {
        ListScreen.state = state;
    }

    /**
     * Appends a page unless it is already present, in which case it returns -1; otherwise it links
     * the page to this screen and returns the new index.
     */
    public synchronized int addItem(ImageBrowserScreen screen) {
        if (items.contains(screen))
            return -1;
        items.addElement(screen);
        screen.setItem(this);
        return items.size() - 1;
    }

    /**
     * Inserts a page unless it is already present. Inserting at or before the current tab shifts
     * the selection by one so the same page stays current: with current 2, inserting at 1 makes it
     * 3.
     */
    public synchronized void insertItem(ImageBrowserScreen screen, int index) {
        if (items.contains(screen))
            return;
        items.insertElementAt(screen, index);
        screen.setItem(this);
        if (selectedIndex < 0)
            return;
        if (index <= selectedIndex)
            scrollToTab(selectedIndex + 1);
    }

    /**
     * Removes a tab other than the first, disposing it first, then keeps the selection on a valid
     * tab and brings it into view.
     */
    public boolean removeItem(int index) {
        int total = items.size();
        // the first tab is never removed
        if (index < total && index > 0) {
            itemAt(index).dispose();
            items.removeElementAt(index);
            // Selection past the new end falls to the last tab, and removing an earlier tab shifts
            // it down: with four tabs and current 3, closing 3 leaves current 2.
            if (--total > 0) {
                if (selectedIndex >= total)
                    selectedIndex = total - 1;
                else if (index < selectedIndex)
                    selectedIndex--;
            }
            scrollToTab(selectedIndex);
            currentItem().updateState();
            return true;
        }
        return false;
    }

    /**
     * Changes the current tab under the lock, then refreshes the old page and updates the new one
     * outside it; returns false, and changes nothing, for an out-of-range index.
     */
    private boolean setSelectedIndex(int index) {
        int oldIndex = selectedIndex;
        ImageBrowserScreen oldScreen;
        ImageBrowserScreen newScreen;
        synchronized (this) {
            if (index < 0 || index > items.size() - 1)
                return false;
            oldScreen = currentItem();
            selectedIndex = index;
            newScreen = currentItem();
        }
        if (oldIndex != index && oldScreen != null)
            oldScreen.refresh();
        if (oldIndex != index && newScreen != null)
            newScreen.updateState();
        host.redrawAll();
        return true;
    }

    /**
     * Returns -1 whenever selectedIndex is outside the list.
     */
    public int currentIndex() {
        if (selectedIndex >= 0 && selectedIndex <= items.size() - 1)
            return selectedIndex;
        return -1;
    }

    /**
     * Synchronized with the list changes; returns null when no tab is current.
     */
    public synchronized ImageBrowserScreen currentItem() {
        if (selectedIndex >= 0 && selectedIndex <= items.size() - 1)
            return (ImageBrowserScreen) items.elementAt(selectedIndex);
        return null;
    }

    public int itemCount() {
        return items.size();
    }

    public synchronized ImageBrowserScreen itemAt(int index) {
        if (index >= 0 && index <= items.size() - 1)
            return (ImageBrowserScreen) items.elementAt(index);
        return null;
    }

    public void setSelectMode(boolean select) {
        selectMode = select;
    }

    /**
     * Gives every page the content rectangle and lets an open dialog relayout.
     */
    public void layoutItems() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            itemAt(i).setBounds2(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
        }
        if (dialog != null) {
            dialog.onBoundsChanged();
        }
    }


    /**
     * Closes every tab except the first and the current one, walking backwards so removals do not
     * shift tabs still to be visited, then reselects the current page at its new index.
     */
    public void closeOtherItems() {
        int total = items.size();
        ImageBrowserScreen current = currentItem();
        ImageBrowserScreen item;
        for (int i = total - 1; i > 0; i--) {
            if ((item = itemAt(i)) != current) {
                item.dispose();
                items.removeElement(item);
            }
        }
        scrollToTab(items.indexOf(current));
    }

    /**
     * Closes every tab except the first, from the end backwards, then selects the first.
     */
    private void closeAllButFirst() {
        for (int i = items.size() - 1; i > 0; i--) {
            itemAt(i).dispose();
            items.removeElementAt(i);
        }
        scrollToTab(0);
        setLayoutMode(layoutMode);
    }

    /**
     * Returns from strip focus to full screen or the normal strip, as selected says, and tells the
     * current page.
     */
    public void exitSelectMode() {
        if (selected)
            setLayoutMode(1);
        else
            setLayoutMode(2);
        selectMode = false;
        currentItem().updateState();
    }

    /**
     * Clears the loading flag of the given screen; the boolean argument is not read, and the
     * method returns false.
     */
    static boolean stopLoading(ListScreen screen, boolean value) {
        screen.loading = false;
        return false;
    }
}
