/*
 * Keeps a persistent list of up to 50 downloads and runs the screen that shows them. The items
 * live in the static Vector downloadItems. ensureLoaded reads them from record 65558 the first
 * time they are needed, and saveItems writes them back after each change. An ItemQueue built over
 * this page paints the list, tracks the selected row and handles its keys and touches.
 * scheduleNext starts a state-0 item only when no item is in state 1. handleResponse writes each
 * body to the item's stream and then asks for the next range, marks the item state 3, or stops it
 * with state 4. onError and onHeaders resend or restart the same item, and user input goes through
 * handleEvent and onCommand into menus, alerts and LCDUI screens whose commands reach
 * commandAction.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

/**
 * The item list, the queue view, the icons and the pending item are static and shared by every
 * instance, while the request in flight and the item it belongs to are per instance.
 */
public final class DownloadPage extends ImageViewScreen implements PageListener, CommandListener {
    /**
     * Set only in command 189 for a completed item, and cleared by takePendingPayload, so it is
     * consumed at most once.
     */
    public static Download pendingItem;
    /**
     * Captured when the item menu opens or an alert is raised; onResult and restartItem act on it
     * later, even if the highlighted row has changed since.
     */
    public Download selectedItem;
    private BrowserController navigator2;
    /**
     * Together with downloadingItem, identifies the transfer in flight; handleResponse drops
     * bodies whose id does not match this request.
     */
    private HttpRequest currentRequest = null;
    private Download downloadingItem = null;
    private static ItemQueue itemQueue = null;
    /**
     * Incremented before every request is sent and turned into its string id, which gives each
     * request a distinct id across all instances.
     */
    private static int requestCounter = 0;
    private PageHost host;
    private Command openCommand = new Command(StringTable.get(375), 1, 1);
    private Command browseCommand = new Command(StringTable.get(18), 1, 2);
    private Command okCommand2 = new Command(StringTable.get(0), 1, 1);
    private Command cancelCommand = new Command(StringTable.get(1), 2, 1);
    private Command clearCommand2 = new Command(StringTable.get(10), 1, 3);
    /**
     * Newest first, because addItem inserts at index 0; at most 50 entries; null until
     * ensureLoaded runs.
     */
    public static Vector downloadItems = null;
    private TextBox nameBox;
    /**
     * Five 16x16 frames filled by loadIcons, released in onHide and loaded again by tick.
     */
    public static Image[] statusIcons;

    public DownloadPage(BrowserController navigator2, String title, PageHost host) {
        super(title, navigator2);
        this.navigator2 = navigator2;
        this.host = host;
        // The viewport starts as the host's bounds; onBoundsChanged replaces it later.
        this.viewport = new Viewport(host.bounds);
    }

    public final boolean canScroll() {
        // Scrolling and the item menu are allowed only while the parent page is not busy.
        if(!super.parentPage.busy) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // Clears the parent's dirty flag, fills the viewport with the first device colour, then
        // lets the queue draw the rows; itemQueue must already exist, which attachPage ensures.
        super.parentPage.dirty = false;
        graphics.setColor(Device.colors[0]);
        graphics.fillRect(0, 0, this.viewport.width, this.viewport.height);
        itemQueue.paint(graphics);
    }

    public final void onKeyCode(int code) {
        // A raw key code is treated as a command code with arg -1, so key 144 opens the item menu
        // just as command 144 does.
        onCommand(code, -1);
    }

    public final void onBoundsChanged(int x, int y, int width, int height) {
        // Stores the new bounds, passes them to the queue, and has the queue recompute its layout
        // for the new size.
        this.viewport.set(x, y, width, height);
        itemQueue.setViewport(this.viewport);
        itemQueue.updateLayout();
    }

    /**
     * Central dispatcher for menu and command codes. Codes that are not handled here, and a 144
     * whose preconditions fail, fall through to the superclass.
     */
    public final void onCommand(int code, int arg) {
        Display display2;
        String message;
        int budgetState;
        int y;
        DownloadPage self = this;
        switch (code) {
            case 144 :
                // The menu opens only when no menu is showing, the page is idle, the current row
                // holds an item whose state is not -1 or -2 (budgetState also returns -1 when
                // there is no item), and the queue is not empty. Otherwise there is no break, so
                // control falls into default.
                if(((PageDisplay) super.parentPage).menu == null && !super.parentPage.busy && budgetState() != -2 && budgetState() != -1 && itemQueue.size() > 0) {
                    self.selectedItem = (Download) itemQueue.current();
                    ((PageDisplay) self.parentPage).menu = new StringTable(self.display);
                    // Row index of the current item, kept to place the menu next to that row.
                    y = itemQueue.index();
                    budgetState = budgetState();
                    int flag;
                    // The first entry depends on state: 3 gives code 171, 1 or 0 gives code 171
                    // with another label, and anything else gives retry code 181, whose flag is 0
                    // only for states 2 and 4.
                    if(budgetState == 3) {
                        flag = 0;
                        ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(8), 171, self, flag));
                    } else if(budgetState == 1 || budgetState == 0) {
                        flag = 0;
                        ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(341), 171, self, flag));
                    } else {
                        if(budgetState == 2 || budgetState == 4) {
                            flag = 0;
                        } else {
                            flag = 2;
                        }
                        ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(358), 181, self, flag));
                    }
                    // Flag 2 is used only for states below zero that are not -1 or -2, since those
                    // two were already rejected above.
                    if(budgetState < 0) {
                        flag = 2;
                    } else {
                        flag = 0;
                    }
                    ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(80), 172, self, flag));
                    // Branch for states other than 3 and 4; entries 173 and 189 are both added
                    // with flag 2.
                    if(budgetState != 3 && budgetState != 4) {
                        flag = 2;
                        ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(352), 173, self, flag));
                        // Inside this branch budgetState is never 3, so this test always yields
                        // flag 2.
                        if(budgetState != 3) {
                            flag = 2;
                        } else {
                            flag = 0;
                        }
                        ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(366), 189, self, flag));
                        if(((PageDisplay) self.parentPage).menu.count() > 0) {
                            ((PageDisplay) self.parentPage).menu.layout();
                            // budgetState is reused as the menu's x position, right aligned with
                            // 20 pixels to spare: a display 240 wide and a menu 100 wide give x =
                            // 120.
                            budgetState = self.display.getWidth() - ((PageDisplay) self.parentPage).menu.width() - 20;
                            // Menu top follows the row: topMargin 20, row 5, first visible row 3
                            // and rowHeight 30 give 20 + 2*30 = 80.
                            int itemy = Layout.topMargin + (y - itemQueue.firstVisible()) * itemQueue.rowHeight;
                            // On the first row the menu is moved down by half a row; with
                            // rowHeight 30 that adds 15.
                            if(y == 0) {
                                itemy += itemQueue.rowHeight / 2;
                            }
                            // Clamps the menu so its bottom stays above the bottom margin:
                            // viewport height 320, bottomMargin 20 and menu height 120 limit the
                            // top to 180.
                            if(itemy + ((PageDisplay) self.parentPage).menu.height() > self.display.getViewport().height - Layout.bottomMargin) {
                                itemy = self.display.getViewport().height - Layout.bottomMargin - ((PageDisplay) self.parentPage).menu.height();
                            }
                            ((PageDisplay) self.parentPage).menu.setPosition(budgetState, itemy);
                            self.display.redraw();
                        }
                        return;
                    }
                    // States 3 and 4 reach here: entry 173 is enabled, and entry 189 is enabled
                    // only for state 3.
                    flag = 0;
                    ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(352), 173, self, flag));
                    if(budgetState != 3) {
                        flag = 2;
                    } else {
                        flag = 0;
                    }
                    ((PageDisplay) self.parentPage).menu.add(new MenuItem(StringTable.get(366), 189, self, flag));
                    // Places the menu the same way as the branch above.
                    if((((PageDisplay) self.parentPage).menu.count() > 0)) {
                        ((PageDisplay) self.parentPage).menu.layout();
                        budgetState = self.display.getWidth() - ((PageDisplay) self.parentPage).menu.width() - 20;
                        int itemy = Layout.topMargin + (y - itemQueue.firstVisible()) * itemQueue.rowHeight;
                        if (y == 0) {
                            itemy += itemQueue.rowHeight / 2;
                        }
                        if(itemy + ((PageDisplay) self.parentPage).menu.height() > self.display.getViewport().height - Layout.bottomMargin) {
                            itemy = self.display.getViewport().height - Layout.bottomMargin - ((PageDisplay) self.parentPage).menu.height();
                        }
                        ((PageDisplay) self.parentPage).menu.setPosition(budgetState, itemy);
                        self.display.redraw();
                    }
                    return;
                }
            // Also reached from case 144 when its guard fails, since that case has no break.
            default :
                super.onCommand(code, arg);
                return;
            case 171 :
                // Code 171 empties the queue view.
                itemQueue.clear();
                break;
            case 172 :
                // Only when a real item is selected: stores it for onResult and shows a warning
                // alert on the current page, if that page is a PageDisplay.
                if(budgetState() != -2 && budgetState() != -1) {
                    self.selectedItem = (Download) itemQueue.current();
                    if((display2 = self.display.currentPage()) instanceof PageDisplay) {
                        ((PageDisplay) display2).alert = new AlertPage(self.display, StringTable.get(355), 6, BrowserController.WARNING_TYPE, true, StringTable.get(403));
                    }
                }
                break;
            case 173 :
                // Unlike 172, no state check is made before the info alert is raised for the
                // current item.
                self.selectedItem = (Download) itemQueue.current();
                if((display2 = self.display.currentPage()) instanceof PageDisplay) {
                    ((PageDisplay) display2).alert = new AlertPage(self.display, StringTable.get(356), 1, BrowserController.INFO_TYPE, true);
                }
                break;
            case 174 :
                // Code 174 builds a details form for the current item and shows it; its cancel and
                // open commands come back through commandAction.
                Download item7 = (Download) itemQueue.current();
                message = StringTable.get(353);
                Form form = new Form(message);
                StringItem item = new StringItem(StringTable.get(213), item7.name);
                StringItem item1 = new StringItem(StringTable.get(330), item7.url);
                StringItem item2 = new StringItem(StringTable.get(331), item7.dir);
                String value = StringTable.get(334);
                // The status line uses string 333 only for state 3; every other state shows 334.
                if(item7.state == 3) {
                    value = StringTable.get(333);
                }
                StringItem item3 = new StringItem(StringTable.get(332), value);
                StringItem item4 = new StringItem(StringTable.get(336), new StringBuffer().append("").append(item7.total).append(" B").toString());
                // Downloaded bytes are capped at the total: total 1000 and done 1200 show "1000
                // B".
                StringItem item5 = new StringItem(StringTable.get(335), new StringBuffer().append("").append(item7.total < item7.done ? item7.total : item7.done).append(" B").toString());
                StringItem item6 = new StringItem(StringTable.get(337), StringTable.get(338));
                form.append(item);
                form.append(item1);
                form.append(item2);
                form.append(item3);
                form.append(item4);
                form.append(item5);
                form.append(item6);
                form.addCommand(self.cancelCommand);
                form.addCommand(self.openCommand);
                form.setCommandListener(self);
                self.display.show(form);
                break;
            case 181 :
                // Code 181 resets the current item through retryCurrent.
                self.retryCurrent();
                break;
            // Codes 183 to 186 are consumed here and do nothing, so they never reach the
            // superclass.
            case 183 :
                break;
            case 184 :
                break;
            case 185 :
                break;
            case 186 :
                break;
            case 188 :
                Download item9 = (Download) itemQueue.current();
                // The rename box allows 100 characters more than the current name: a 12-character
                // name gives a limit of 112.
                int budget = 100;
                if(item9.name != null) {
                    budget += item9.name.length();
                }
                // A fresh TextBox is built on each rename, with the four commands that
                // commandAction handles.
                self.nameBox = null;
                self.nameBox = new TextBox(StringTable.get(360), item9.name, budget, 0);
                self.nameBox.addCommand(self.okCommand2);
                self.nameBox.addCommand(self.cancelCommand);
                self.nameBox.addCommand(self.browseCommand);
                self.nameBox.addCommand(self.clearCommand2);
                self.nameBox.setCommandListener(self);
                self.display.show(self.nameBox);
                break;
            case 189 :
                itemQueue.index();
                Download item10 = (Download) itemQueue.current();
                // Only a completed item (state 3) is handed over: it is stored in pendingItem and
                // the navigator shows the download message; takePendingPayload turns it into a
                // request body later.
                if(item10.state == 3) {
                    pendingItem = item10;
                    message = Constants.DOWNLOAD_MESSAGE;
                    self.navigator2.showMessage(1, null, message);
                    break;
                }
                break;
            case 191 :
                // Code 191 leaves the screen and returns without passing the code on.
                self.display.popScreen();
                return;
            case 212 :
                // Code 212 on the first row acts on every item through cancelAll; on any other row
                // only the selected item is paused.
                if(itemQueue.index() == 0) {
                    itemQueue.cancelAll();
                } else {
                    itemQueue.pauseSelected();
                }
                break;
        }
    }

    /**
     * Loads the list if needed, then replaces the static queue with a new one for this page, so a
     * page attached later takes over the shared queue.
     */
    public final void attachPage(PageHost page) {
        DownloadPage self = this;
        ensureLoaded();
        itemQueue = new ItemQueue(self);
        Viewport viewport = new Viewport(0, self.viewport.x, self.viewport.width, self.viewport.height);
        itemQueue.setViewport(viewport);
        // Registers this page with the Renderer under key 3 before the superclass attach.
        Renderer.getInstance().setListener((byte) 3, self);
        super.attachPage(page);
        // Download handling in the DownloadManager is switched off while this page is shown; tick
        // does the same again.
        DownloadManager.getInstance().setActive(false);
        super.contentView.setActive(true);
    }

    public final boolean handleEvent(KeyEvent event) {
        boolean handled;
        // Offset of the event value from the viewport's x, used as the touch coordinate.
        int x = event.value - this.viewport.x;
        // Types 260 and above are touch events; they are always consumed, but only those inside
        // the list height plus the top margin reach the queue.
        if(event.getType() >= 260) {
            if(event.value < itemQueue.contentHeight + Layout.topMargin) {
                event.value = x;
                itemQueue.handleTouch(event);
            }
            return true;
        }
        // Only type 257 is handled below; every other type goes to the superclass.
        if(event.getType() != 257) {
            return super.handleEvent(event);
        }
        // The menu key opens the delete-style alert (172) for the current item when idle; while
        // busy it sends command 53 to the parent page instead.
        if(this.display.isMenuKey(event.code)) {
            if(!this.parentPage.busy && itemQueue.size() > 0) {
                this.onCommand(172, -1);
                return true;
            }
            if(this.parentPage.busy) {
                this.parentPage.dispatchCommand(53, -1);
                return true;
            }
        }
        int action;
        // When the key code maps to no action, the event value is tried instead.
        if((action = Device.keyAction(event.code)) == -1) {
            action = Device.keyAction(event.value);
        }
        // only the navigation keys below are blocked while the page is busy
        boolean checkBusy = true;
        switch (action) {
            // Actions 2 and 10 are swallowed.
            case 2:
            case 10:
                return true;
            case 19:
            case 21:
                break;
            case 20:
            case 23:
            case 25:
                // On a row below the first, these actions go to the busy check and the queue; on
                // the first row or an empty list they select row 0, mark the page busy and redraw.
                if(itemQueue.size() != 0 && itemQueue.index() > 0) {
                    break;
                }
                itemQueue.select(0);
                this.suspendTask(true);
                this.requestRedraw();
                return true;
            case 22:
                // Same as above, but only for an empty list or the first row.
                if(itemQueue.size() == 0 || itemQueue.index() == 0) {
                    itemQueue.select(0);
                    this.suspendTask(true);
                    this.requestRedraw();
                    return true;
                }
                break;
            default:
                checkBusy = false;
                break;
        }
        // The busy check applies only to the listed actions; any other action skips it.
        if(checkBusy && this.parentPage.busy) {
            return super.handleEvent(event);
        }
        // Action 144 opens the item menu if none is open and the page can scroll; any other key
        // goes to the queue, and unhandled keys go to the superclass.
        if(Device.keyAction(event.code) == 144) {
            if(((PageDisplay) this.parentPage).menu == null && this.canScroll()) {
                this.onCommand(144, -1);
                handled = true;
            } else {
                handled = false;
            }
        } else {
            handled = itemQueue.handleKey(event);
        }
        if(handled) {
            return true;
        }
        return super.handleEvent(event);
    }

    public final void requestRedraw() {
        // Skips the redraw while another screen of the parent page is on top.
        if(super.parentPage.currentScreen() == this) {
            super.requestRedraw();
        }
    }

    public final void addItem(Download item) {
        // With 50 items the last one, which is the oldest, is dropped first, so inserting keeps
        // the size at 50.
        if(downloadItems.size() == 50) {
            downloadItems.removeElementAt(downloadItems.size() - 1);
        }
        downloadItems.insertElementAt(item, 0);
        // The change is saved, the queue is pointed at the new list with the new item selected,
        // and scheduleNext starts it only if nothing is in state 1.
        saveItems();
        ItemQueue.listChanged = true;
        itemQueue.setItems(downloadItems);
        itemQueue.select(0);
        scheduleNext();
    }

    public static boolean isFull() {
        // Same 50-item limit as addItem; canAddItem applies the softer rule.
        if(downloadItems.size() >= 50) {
            return true;
        }
        return false;
    }

    /**
     * Requests the next chunk of an unfinished item. When total exceeds 307200, the range ends at
     * done + 307200 or at total, whichever comes first. For example, done 400000 and total 500000
     * gives "bytes=400000-500000". Smaller files with done > 0 get an open-ended range.
     */
    private void startDownload(Download item) {
        String range;
        if(!item.isDone()) {
            // Resends the item's URL. Unlike scheduleNext, it does not check resumable, reopen the
            // file or add a Content-Length header.
            HttpRequest request = new HttpRequest(56, item.url, null);
            // large files are fetched in ranges of at most 307200 bytes
            if(item.total > 307200) {
                if(item.done + 307200 < item.total) {
                    range = new StringBuffer().append("bytes=").append(item.done).append("-").append(item.done + 307200).toString();
                } else {
                    range = new StringBuffer().append("bytes=").append(item.done).append("-").append(item.total).toString();
                }
                request.setHeader("range", range);
            } else if(item.done > 0) {
                request.setHeader("range", new StringBuffer().append("bytes=").append(item.done).append("-").toString());
            }
            request.cookies = item.cookies;
            request.keepAlive = true;
            request.priority = 1;
            // Each request gets a new id, so a late response to an earlier request no longer
            // matches currentRequest.
            requestCounter++;
            request.id = new StringBuffer().append(requestCounter).append("").toString();
            request.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            if(item.referer != null && !item.referer.trim().equals("")) {
                request.setHeader("Referer", item.referer);
            }
            // These two fields are what handleResponse and onError check against.
            this.currentRequest = request;
            this.downloadingItem = item;
            Renderer.getInstance().send(request);
        }
    }

    public final void scheduleNext() {
        Download pending;
        Download next;
        String range;
        // Nothing starts while an item is in state 1. Otherwise the state-0 item nearest the end
        // of the list, which is the earliest added, moves to state 1.
        if((pending = findItemByState(1)) == null && (next = findItemByState(0)) != null) {
            next.state = 1;
            // Closes the stream of the previous item when a different item takes over.
            if(this.downloadingItem != next && this.downloadingItem != null) {
                this.downloadingItem.close();
            }
            HttpRequest request = new HttpRequest(56, next.url, null);
            // A range header is sent only for resumable items, using the same chunking as
            // startDownload: done 100000 and total 200000 give "bytes=100000-".
            if(next.resumable) {
                if(next.total > 307200) {
                    if(next.done + 307200 < next.total) {
                        range = new StringBuffer().append("bytes=").append(next.done).append("-").append(next.done + 307200).toString();
                    } else {
                        range = new StringBuffer().append("bytes=").append(next.done).append("-").append(next.total).toString();
                    }
                    request.setHeader("range", range);
                } else if(next.done > 0) {
                    request.setHeader("range", new StringBuffer().append("bytes=").append(next.done).append("-").toString());
                }
            }
            request.cookies = next.cookies;
            request.keepAlive = true;
            request.priority = 1;
            requestCounter++;
            request.id = new StringBuffer().append(requestCounter).append("").toString();
            request.setHeader("Content-Length", "0");
            request.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            if(next.referer != null && !next.referer.trim().equals("")) {
                request.setHeader("Referer", next.referer);
            }
            this.currentRequest = request;
            this.downloadingItem = next;
            // Type 0 items reopen their file with open; other types use openAppend.
            if(next.type == 0) {
                next.open();
            } else {
                next.openAppend();
            }
            Renderer.getInstance().send(request);
        }
        // Saves on every call, even when no item was started.
        saveItems();
    }

    private static Download findItemByState(int state) {
        // Scans from the end, so among matching items the one added earliest wins; states -1 and
        // -2 never match.
        for(int i = downloadItems.size() - 1; i >= 0; i--) {
            Download item;
            if((item = (Download) downloadItems.elementAt(i)).state != -1 && item.state != -2 && item.state == state) {
                return item;
            }
        }
        return null;
    }

    public final void onResult(boolean success) {
        DownloadPage self;
        // On success, a running item is moved to state 2 and its request cancelled, any stream not
        // already closed by completion is closed, and the file is deleted.
        if(success) {
            self = this;
            if(self.selectedItem.state == 1) {
                self.selectedItem.state = 2;
                self.cancelCurrentRequest();
            }
            if(self.selectedItem.state != 3) {
                self.selectedItem.close();
            }
            UrlUtil.deleteFile(self.selectedItem.name, self.selectedItem.dir);
        }
        self = this;
        // Whether or not success is true, the current entry is removed and the list saved. When
        // the removed row was the last, the selection moves to the new last row.
        boolean wasLast = itemQueue.isLastSelected();
        itemQueue.removeCurrent();
        saveItems();
        if(wasLast) {
            itemQueue.select(itemQueue.size() - 1);
        }
        // A new download is started only if none is running; the queue is then rebuilt, keeping
        // the current index.
        if(findItemByState(1) == null) {
            self.scheduleNext();
        }
        self.reloadList(2, itemQueue.index());
        self.requestRedraw();
    }

    private void suspendTask(boolean z) {
        // Marks the parent page busy and puts it in state 3; the argument is not read.
        super.parentPage.busy = true;
        super.parentPage.setState(3);
    }

    public static int budgetState() {
        // Returns -1 when there is no current item, the same value as the excluded state -1, so
        // callers treat both alike.
        if(itemQueue.current() == null) {
            return -1;
        }
        return ((Download) itemQueue.current()).state;
    }

    public final void restartItem() {
        Download selected = this.selectedItem;
        // Finished (3) or failed (4) items lose their file and start from zero; other items keep
        // done, so the next request resumes from there.
        if(selected.state == 3 || selected.state == 4) {
            UrlUtil.deleteFile(selected.name, selected.dir);
            selected.done = 0;
        }
        // The item is queued again; scheduleNext starts it only if nothing is running, and the
        // list is rebuilt with row 0 selected.
        selected.state = 0;
        this.scheduleNext();
        this.reloadList(1, 0);
    }

    public final void cancelCurrentRequest() {
        // Does nothing when no request has been sent yet.
        if(this.currentRequest != null) {
            this.currentRequest.cancel();
        }
    }

    public final void onHide() {
        // Drops the icon images, then releases the host.
        if(statusIcons != null) {
            for(int i = 0; i < statusIcons.length; i++) {
                statusIcons[i] = null;
            }
            statusIcons = null;
        }
        this.host.release();
    }

    public final void tick() {
        // Reloads the icons if onHide dropped them and keeps the DownloadManager inactive.
        loadIcons();
        DownloadManager.getInstance().setActive(false);
    }

    public final void retryCurrent() {
        Download item;
        // Resets state and the retry count used by onError; the item starts now only if no other
        // item is in state 1.
        if((item = (Download) itemQueue.current()) != null) {
            item.state = 0;
            item.retries = 0;
            scheduleNext();
        }
    }

    public static boolean canAddItem() {
        boolean result = true;
        // A full list refuses new items only when its last, oldest entry is in state 0, 1 or 2,
        // because addItem would drop that entry to make room.
        if(downloadItems.size() >= 50) {
            Download last;
            if ((last = (Download) downloadItems.lastElement()).state == 2 || last.state == 1 || last.state == 0) {
                result = false;
            }
        }
        return result;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Rename confirmation: an unchanged trimmed name just closes the box, and an invalid name
        // shows alert 365 if it is empty or 364 otherwise.
        if(((Object) command).equals(okCommand2)) {
            Download item = (Download) itemQueue.current();
            String newName;
            if((newName = nameBox.getString()).trim().equals(item.name)) {
                display.popScreen();
                return;
            }
            if(!UrlUtil.isValid(newName.trim())) {
                if(newName.trim().equals("")) {
                    ((PageDisplay) super.parentPage).alert = new AlertPage(display, StringTable.get(365), 1, BrowserController.PAGE_ENTRY_TYPE, true);
                } else {
                    ((PageDisplay) super.parentPage).alert = new AlertPage(display, StringTable.get(364), 1, BrowserController.PAGE_ENTRY_TYPE, true);
                }
                display.popScreen();
                return;
            }
            // The file is renamed on storage first; the list entry is updated only if that
            // succeeds, and alert 384 is shown if it fails.
            if(UrlUtil.rename(item.name, item.dir, nameBox.getString().trim())) {
                for(int i = 0; i < downloadItems.size(); i++) {
                    Download item2;
                    // Only the entry that is the current item is renamed.
                    if((item2 = (Download) downloadItems.elementAt(i)) == item) {
                        item2.name = nameBox.getString().trim();
                        item2.note = "";
                        downloadItems.setElementAt(item2, i);
                        break;
                    }
                }
                // Saves the new name, then rebuilds the shared queue so the row shows it.
                saveItems();
                ItemQueue.reloadPending = true;
                itemQueue = new ItemQueue(this);
                Viewport viewport = new Viewport(0, Layout.topMargin, this.viewport.width, this.viewport.height);
                itemQueue.setViewport(viewport);
                itemQueue.refresh();
            } else {
                ((PageDisplay) super.parentPage).alert = new AlertPage(display, StringTable.get(384), 1, BrowserController.PAGE_ENTRY_TYPE, true);
            }
            display.popScreen();
            return;
        }
        if(((Object) command).equals(cancelCommand)) {
            display.popScreen();
            return;
        }
        if(((Object) command).equals(openCommand)) {
            Download item = (Download) itemQueue.current();
            // The open command adds the item's URL to the AdBlocker's blocked list before
            // navigating to the page named by string 268.
            AdBlocker.getInstance().addBlocked(item.url);
            navigateTo(StringTable.get(268), false);
            display.popScreen();
            return;
        }
        if(((Object) command).equals(browseCommand)) {
            // The browse command opens the picker for the name box only when the AdBlocker is
            // enabled; otherwise it does nothing.
            if(AdBlocker.getInstance().isEnabled()) {
                AdBlocker.getInstance().showPicker(nameBox, navigator2);
                return;
            }
        } else if(((Object) command).equals(clearCommand2)) {
            // Empties the name box without closing it.
            nameBox.setString("");
        }
    }

    public static ItemQueue getQueue() {
        return itemQueue;
    }

    public static byte[] takePendingPayload() {
        // Returns null when nothing is pending.
        if(pendingItem == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        // The full path is the directory followed by the name, so "/a/" and "b.mp3" give
        // "/a/b.mp3" before encoding.
        String s = new StringBuffer().append(pendingItem.dir).append(pendingItem.name).toString();
        buffer.append("qfilepath=").append(Encoder.encode(s, true));
        // The body is encoded with the platform default charset, and pendingItem is cleared so the
        // item is sent only once.
        byte[] bytes = buffer.toString().getBytes();
        pendingItem = null;
        return bytes;
    }

    private void reloadList(int mode, int arg) {
        // Each rebuild creates a new queue with its top at the layout's top margin.
        itemQueue = new ItemQueue(this);
        Viewport viewport = new Viewport(0, Layout.topMargin, this.viewport.width, this.viewport.height);
        itemQueue.setViewport(viewport);
        int select = 0;
        // Modes 0 and 1, and any unknown mode, select row 0; mode 2 selects arg.
        if(mode == 0) {
            select = 0;
        } else if(mode == 1) {
            select = 0;
        } else if(mode == 2) {
            select = arg;
        }
        itemQueue.select(select);
        itemQueue.refresh();
    }

    public final void handleResponse(HttpRequest response) {
        int indexOf;
        String s;
        try {
            // finish is called before the body is read.
            response.finish();

            byte[] body;

            // An empty body stops when the response is at eof, when the item is in state 2, 3 or
            // 4, or when the id is not the current request's; otherwise the same range is
            // requested again.
            if((body = response.body) == null || body.length == 0) {
                if(response.eof || this.downloadingItem.state == 3 || this.downloadingItem.state == 2 || this.downloadingItem.state == 4 || response.id != this.currentRequest.id) {
                    return;
                }
                this.startDownload(this.downloadingItem);
                return;
            } else if(this.currentRequest == null || !this.currentRequest.id.equals(response.id) || this.downloadingItem == null) {
                return;
            }

            // An unknown total is taken from the request's Content-Length header; a missing or
            // non-numeric value leaves it 0.
            if(this.downloadingItem.total == 0) {
                String length = this.currentRequest.getHeader("Content-Length");
                try {
                    this.downloadingItem.total = Integer.parseInt(length);
                } catch(Exception ignored) {
                }
            }

            // For type 0 items, the size after "/" in Content-Range is preferred: "bytes
            // 0-307200/500000" gives total 500000.
            s = this.currentRequest.getHeader("Content-Length");
            String range = response.getHeader("Content-Range");
            if(s != null && !s.trim().equals("") && this.downloadingItem.type == 0) {
                if (range != null && (indexOf = range.indexOf("/")) > 0) {
                    s = range.substring(indexOf + 1);
                }
                try {
                    this.downloadingItem.total = Integer.parseInt(s);
                } catch (Exception ignored) {
                }
            }

            // Bytes are written only while the item is in state 1. A missing stream or a write
            // error sets state 4, and done grows by the body length only after a successful write.
            if(body.length > 0 && this.downloadingItem.state == 1) {
                Download item = this.downloadingItem;
                byte[] bs1 = body;
                Download item1 = item;
                try {
                    if (item1.stream == null) {
                        throw new IOException("dos == null,can't write");
                    }
                    item1.stream.write(bs1, 0, bs1.length);
                    item1.done += bs1.length;
                } catch (Exception e) {
                    item1.state = 4;
                }
                requestRedraw();
            }

            // A finished item is closed, marked 3, the next item is started, and the list is
            // rebuilt.
            if(this.downloadingItem.isDone()) {
                this.downloadingItem.close();
                this.downloadingItem.state = 3;
                scheduleNext();
                reloadList(0, 0);
                return;
            }

            // A write failure closes the item, cancels its request and moves the queue on.
            if(this.downloadingItem.state == 4) {
                this.downloadingItem.close();
                this.currentRequest.cancel();
                scheduleNext();
                return;
            }

            // the server finished without announcing a length: treat what arrived as complete
            if(!response.eof && this.downloadingItem.total == 0) {
                this.downloadingItem.close();
                this.downloadingItem.total = this.downloadingItem.done;
                this.downloadingItem.state = 3;
                scheduleNext();
                reloadList(0, 0);
                return;
            }

            // Otherwise the next chunk is requested from the updated done, as long as the response
            // is not at eof and the item is still active.
            if(!response.eof && this.downloadingItem.state != 3 && this.downloadingItem.state != 2 && this.downloadingItem.state != 4) {
                startDownload(this.downloadingItem);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Nothing is done when done equals a known total. Otherwise the same range is retried up to 3 times.
     * After that the item is set to state 4 and the queue moves on.
     */
    public final void onError(int code, HttpRequest response, String message) {
        // done equal to a non-zero total means the item is already complete, so the error is
        // ignored.
        if(downloadingItem.total != 0 && downloadingItem.done == downloadingItem.total) {
            return;
        }
        // retries is reset only by retryCurrent, so the three attempts are counted across the
        // whole life of the item.
        if(downloadingItem.retries < 3) {
            downloadingItem.retries++;
            startDownload(downloadingItem);
            return;
        }
        downloadingItem.state = 4;
        downloadingItem.close();
        scheduleNext();
        requestRedraw();
    }

    public final void onHeaders(int code, HttpRequest response, Vector headers) {
        // Only code 6009 is handled. The partial file is deleted, done is reset to 0 and the file
        // reopened, and the item is marked not resumable so scheduleNext sends no range for it
        // later.
        if(code == 6009) {
            downloadingItem.resumable = false;
            downloadingItem.close();
            UrlUtil.deleteFile(downloadingItem.name, downloadingItem.dir);
            downloadingItem.done = 0;
            if(downloadingItem.type == 0) {
                downloadingItem.open();
            } else {
                downloadingItem.openAppend();
            }
            HttpRequest request = new HttpRequest(56, downloadingItem.url, null);
            Hashtable headersTable;
            (headersTable = response.headers).remove("range");
            Hashtable hashtable = headersTable;
            HttpRequest request2 = request;
            if(hashtable == null) {
                request2.headers.clear();
            } else {
                request2.headers = hashtable;
            }
            request.cookies = downloadingItem.cookies;
            request.keepAlive = true;
            request.priority = 1;
            requestCounter++;
            request.id = new StringBuffer().append(requestCounter).append("").toString();
            request.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            // The new request becomes current, so responses to the earlier request no longer
            // match.
            currentRequest = request;
            Renderer.getInstance().send(request);
        }
    }

    // record layout: count, then per item its length followed by name, url, done, total, state, type and dir
    private static void loadItems(byte[] data) {
        // Starts with the item count stored as a 4-byte int at offset 0.
        int offset = 0;
        int count = ByteUtil.readInt(data, 0);
        offset += 4;

        for(int i = 0; i < count; i++) {
            Download item = new Download();
            // Each record starts with its own length. A record with a 5-byte name, a 10-byte URL
            // and a 3-byte dir takes 4+5+4+10+16+4+3 = 46 bytes.
            int recordLen = ByteUtil.readInt(data, offset);
            offset += 4;

            int pos = offset;
            byte[] bs2 = data;
            Download item2 = item;

            int nameLen = ByteUtil.readInt(bs2, pos);
            pos += 4;
            item2.name = Download.readString(pos, nameLen, bs2);
            int pos2 = pos + nameLen;

            int urlLen = ByteUtil.readInt(bs2, pos2);
            pos2 += 4;
            item2.url = Download.readString(pos2, urlLen, bs2);
            int pos3 = pos2 + urlLen;

            item2.done = ByteUtil.readInt(bs2, pos3);
            pos3 += 4;
            item2.total = ByteUtil.readInt(bs2, pos3);
            pos3 += 4;
            item2.state = ByteUtil.readInt(bs2, pos3);
            pos3 += 4;
            item2.type = ByteUtil.readInt(bs2, pos3);
            pos3 += 4;

            int dirLen = ByteUtil.readInt(bs2, pos3);
            pos3 += 4;
            item2.dir = Download.readString(pos3, dirLen, bs2);

            // The offset moves by the stored record length, not by the bytes parsed, so each
            // record is located by its length field.
            offset += recordLen;
            // Items are appended in stored order, so the newest-first order is kept.
            DownloadPage.downloadItems.addElement(item);
        }
    }

    public static void saveItems() {
        try {
            if(downloadItems == null) {
                return;
            }
            // Items in state -1 or -2 are counted out here and skipped in the second loop, so the
            // header count matches the records written.
            int kept = 0;
            for(int i = 0; i < downloadItems.size(); i++) {
                Download counted = (Download) downloadItems.elementAt(i);
                if(counted.state != -1 && counted.state != -2) {
                    kept++;
                }
            }
            ByteWriter listWriter;
            (listWriter = new ByteWriter((byte) 1)).write(ByteUtil.toBytes(kept), 0, 4);
            for(int i = 0; i < downloadItems.size(); i++) {
                Download item;
                if((item = (Download) downloadItems.elementAt(i)).state != -1 && item.state != -2) {
                    Download item2 = item;
                    ByteWriter itemWriter = new ByteWriter((byte) 1);

                    Download.writeString(item2.name, itemWriter);
                    Download.writeString(item2.url, itemWriter);
                    Download.writeInt(item2.done, itemWriter);

                    Download.writeInt(item2.total, itemWriter);
                    // running or queued downloads are stored as paused
                    if(item2.state != 1 && item2.state != 0) {
                        Download.writeInt(item2.state, itemWriter);
                    } else {
                        Download.writeInt(2, itemWriter);
                    }

                    Download.writeInt(item2.type, itemWriter);
                    Download.writeString(item2.dir, itemWriter);

                    // Each record is prefixed with its length, which is what loadItems uses to
                    // move to the next record.
                    byte[] bs = itemWriter.toByteArray();

                    listWriter.write(ByteUtil.toBytes(bs.length), 0, 4);
                    listWriter.write(bs, 0, bs.length);
                }
            }
            byte[] bs = listWriter.toByteArray();
            // Stored under the same record key that ensureLoaded reads; any exception is swallowed
            // and the previous record stays as it was.
            RecordStore.getInstance().write(65558, bs);
        } catch (Exception ignored) {}
    }

    public static boolean containsUrl(String url) {
        // Loads the list first, since this static check can run before any page is attached.
        ensureLoaded();
        for(int i = 0; i < downloadItems.size(); i++) {
            // Exact, case-sensitive match on the stored URL.
            if(url.equals(((Download) downloadItems.elementAt(i)).url)) {
                return true;
            }
        }
        return false;
    }

    private static void loadIcons() {
        if(statusIcons == null) {
            // Device type 1 selects the dark variant of the icon sheet.
            int dark = Device.getDeviceType() == 1 ? 1 : 0;
            statusIcons = new Image[5];

            for(int i = 0; i < 5; i++) {
                try {
                    // Frame i of /download.png; a frame that fails to load stays null and the rest
                    // still load.
                    statusIcons[i] = Layout.loadImage("/download.png", i, dark != 0 ? 1 : 0, 16, 16);
                } catch (Exception ignored) {}
            }
        }
    }

    private static void ensureLoaded() {
        // Runs only while the list is null: it creates the Vector, fills it from the saved record
        // if one exists, and loads the icons.
        if(downloadItems == null) {
            downloadItems = new Vector();
            byte[] bs;
            if((bs = RecordStore.getInstance().read(65558)) != null) {
                loadItems(bs);
            }
            loadIcons();
        }
    }
}
