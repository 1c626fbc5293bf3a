/*
 * Runs a download queue as a list screen: items live in a shared Vector, are read from a record
 * store on first use and written back after each change, newest first, with at most 50 kept. Only
 * one item downloads at a time; startNextDownload sends its first request through HttpTransport,
 * dispatchResource appends each response body to the item's output stream and requests the next
 * range until the item is complete or failed, then moves to the next queued item. Key and pointer
 * events move the selection and open a context submenu whose entries come back into onCommand as
 * command ids. setItem must run before painting or event handling, since it loads the items and
 * creates the static queue panel every other method uses.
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
import javax.microedition.lcdui.TextField;

public final class BrowseScreen extends ImageBrowserScreen
        implements Notifier2, CommandListener {
  /**
   * Incremented for each request and used as its requestId, so dispatchResource can drop bodies
   * that belong to a request other than activeRequest.
   */
  private static int requestCounter = 0;
  /**
   * Shared by every instance and created lazily by ensureLoaded; index 0 holds the newest item,
   * because addItem inserts at the front.
   */
  public static Vector items = null;
  // 任务列表
  private static ListPanel queue = null;
  /**
   * Item the delete, detail and context-menu actions work on; onCommand sets it from the
   * selection, and handleDone and retryCurrent read it.
   */
  public ListItem currentItem;
  /**
   * Set by command 189 just before the upload page opens; buildQueryBytes reads it once and clears
   * it.
   */
  public static ListItem pendingItem;
  /**
   * The one request in flight; a new request replaces it, and dispatchResource ignores bodies
   * whose requestId differs from it.
   */
  private HttpRequest activeRequest = null;
  /**
   * Item that the current request writes into; dispatchResource and onRequestFailed update this
   * item's counters and state.
   */
  private ListItem downloadingItem = null;
  private BrowserController navigator2;
  private ListScreen host3;
  /**
   * commandAction tells the commands apart by comparing against these instances; detailsCommand,
   * on the details form, copies the item's URL to the clipboard.
   */
  private Command detailsCommand = new Command(Menu.getCaption(375), Command.SCREEN, 1);
  private Command browseCommand = new Command(Menu.getCaption(18), Command.SCREEN, 2);
  private Command saveCommand = new Command(Menu.getCaption(0), Command.SCREEN, 1);
  private Command backCommand2 = new Command(Menu.getCaption(1), Command.BACK, 1);
  private Command clearCommand2 = new Command(Menu.getCaption(10), Command.SCREEN, 3);
  private TextBox urlBox;
  public static Image[] icons;

  /**
   * Copies the host's content rectangle for the bounds; the queue panel is not built until
   * setItem.
   */
  public BrowseScreen(BrowserController navigator,
                      String title,
                      ListScreen host3) {
    super(title, navigator);
    this.navigator2 = navigator;
    this.host3 = host3;
    this.bounds = new Rect(host3.contentRect);
  }

  /**
   * True only outside select mode; onEvent checks it before opening the context menu.
   */
  public boolean canScrollImage() {
    if (!this.item.selectMode) {
      return true;
    }
    return false;
  }

  /**
   * Clears the area with the first font colour, then lets the queue panel draw the rows over it.
   */
  public void paint(Graphics g) {
    g.setColor(Fonts.colors[0]);
    g.fillRect(0, 0, this.bounds.width, this.bounds.height);
    queue.paint(g);
  }

  /**
   * Routes a raw key code into onCommand as a command id with no parent (-1).
   */
  public void handleKey(int key) {
    onCommand(key, -1);
  }

  /**
   * Pushes the new bounds to the queue panel and recomputes its metrics so the row layout matches
   * the new size.
   */
  public void setBounds2(int x, int y, int w, int h) {
    this.bounds.set(x, y, w, h);
    queue.setArea(this.bounds);
    queue.refreshMetrics();
  }

  /**
   * Handles command ids sent by submenu entries, keys and alerts; ids 183 to 186 are swallowed,
   * and ids not listed go to the superclass.
   */
  public void onCommand(int commandId, int parentId) {
    Widget screen;
    switch (commandId) {
      case 183:
        return;
      case 184:
        return;
      case 185:
        return;
      case 186:
        return;
      // Opens a rename box prefilled with the selected file name; the limit is 100 plus the name
      // length, so "a.mp3" gives 105 and a null name gives 100.
      case 188: {
        ListItem e = (ListItem) queue.getSelectedItem();
        int max = 100;
        if (e.fileName != null) {
          max = 100 + e.fileName.length();
        }
        this.urlBox = null;
        this.urlBox = new TextBox(Menu.getCaption(360),
                e.fileName,
                max,
                TextField.ANY);
        this.urlBox.addCommand(saveCommand);
        this.urlBox.addCommand(backCommand2);
        this.urlBox.addCommand(browseCommand);
        this.urlBox.addCommand(clearCommand2);
        this.urlBox.setCommandListener(this);
        this.host.showScreen(urlBox);
        return;
      }
      // Builds a read-only details form; the received line shows the smaller of total and
      // received, so total 1000 and received 1200 shows "1000 B".
      case 174: {
        ListItem e1 = (ListItem) queue.getSelectedItem();
        Form f = new Form(Menu.getCaption(353));
        StringItem item0 = new StringItem(Menu.getCaption(213), e1.fileName);
        StringItem item00 = new StringItem(Menu.getCaption(330), e1.url);
        StringItem item01 = new StringItem(Menu.getCaption(331), e1.folder);
        String strState = Menu.getCaption(334);
        if (e1.state == 3) {
          strState = Menu.getCaption(333);
        }
        StringItem stateItem = new StringItem(Menu.getCaption(332), strState);
        StringItem item2 = new StringItem(Menu.getCaption(336),
                (e1.total) + " B");
        StringItem item3 = new StringItem(Menu.getCaption(335),
                ((e1.total < e1.received)
                        ? e1.total
                        : e1.received)
                        + " B");
        StringItem item4 = new StringItem(Menu.getCaption(337),
                Menu.getCaption(338));
        f.append(item0);
        f.append(item00);
        f.append(item01);
        f.append(stateItem);
        f.append(item2);
        f.append(item3);
        f.append(item4);
        f.addCommand(this.backCommand2);
        f.addCommand(this.detailsCommand);
        f.setCommandListener(this);
        this.host.showScreen(f);
        return;
      }
      // 181 puts the selected item back in the queue; 171 lets the panel act on the selected row.
      case 181:
        resetCurrent();
        return;
      case 171:
        queue.activateSelected();
        return;
      // Only a state-3 item can be handed on: it is kept in pendingItem and the upload URL opens
      // in tab 1, where buildQueryBytes supplies the file path.
      case 189: {
        ListItem selected = (ListItem) queue.getSelectedItem();
        if (selected.state == 3) {
          pendingItem = selected;
          String url = Config.uploadUrl;
          this.navigator2.openTabOrUrl(1, null, url);
        }
        return;
      }
      // Asks for confirmation of the delete through an alert on the current screen; when that
      // screen is not a BaseScreen, the switch breaks and nothing further happens.
      case 173:
        this.currentItem = (ListItem) queue.getSelectedItem();
        if ((screen = host.getCurrentScreen()) instanceof BaseScreen) {
          ((BaseScreen) screen).ticker = new Alert2(this.host, Menu.getCaption(356), 1, BrowserController.captureId, true);
          return;
        }
        break;
      case 191:
        host.popScreenIfNeeded();
        return;
      // getCurrentState gives -1 when nothing is selected, so the alert is shown only for a
      // selected item whose state is neither -1 nor -2.
      case 172:
        if (getCurrentState() != -2 && getCurrentState() != -1) {
          this.currentItem = (ListItem) queue.getSelectedItem();
          if ((screen = host.getCurrentScreen()) instanceof BaseScreen) {
            ((BaseScreen) screen).ticker = new Alert2(this.host, Menu.getCaption(355), 6, BrowserController.pageLoadId, true, Menu.getCaption(403));
          }
          return;
        }
        break;
      // Wraps the selection: from the first row it jumps to the last, from any other row to the
      // first.
      case 212:
        if (queue.selectedIndex == 0) {
          queue.selectLast();
          return;
        }
        queue.selectFirst();
        return;
      // Opens the context menu only when no submenu is open, select mode is off, the selection has
      // a usable state and the list has rows; otherwise the id goes to the superclass.
      case 144:
        if (((BaseScreen) this.item).subMenu == null
                && !this.item.selectMode
                && getCurrentState() != -2 && getCurrentState() != -1
                && queue.getItemCount() > 0) {
          this.currentItem = (ListItem) queue.getSelectedItem();
          BrowseScreen thisScreen = this;
          int state = getCurrentState();
          ((BaseScreen) thisScreen.item).subMenu = new Menu(thisScreen.host);
          Menu subMenu = ((BaseScreen) thisScreen.item).subMenu;
          int s = queue.selectedIndex;
          // The first entry depends on state: 3 and 0 or 1 both send 171 with different captions,
          // and any other state sends 181 to queue the item again; the fourth argument of each
          // entry also varies with state.
          if (state == 3) {
            BookMarkItem h = new BookMarkItem(Menu.getCaption(8),
                    171,
                    thisScreen,
                    0);
            subMenu.addItem(h);
          } else if (state == 1 || state == 0) {
            BookMarkItem h = new BookMarkItem(Menu.getCaption(341),
                    171,
                    thisScreen,
                    0);
            subMenu.addItem(h);
          } else {
            BookMarkItem h = new BookMarkItem(Menu.getCaption(358),
                    181,
                    thisScreen,
                    (state == 2 || state == 4) ? 0 : 2);
            subMenu.addItem(h);
          }
          BookMarkItem detailsItem = new BookMarkItem(Menu.getCaption(80),
                  172,
                  thisScreen,
                  (state >= 0) ? 0 : 2);
          subMenu.addItem(detailsItem);
          BookMarkItem deleteItem = new BookMarkItem(Menu.getCaption(352),
                  173,
                  thisScreen,
                  (state == 3 || state == 4) ? 0 : 2);
          subMenu.addItem(deleteItem);
          BookMarkItem openItem = new BookMarkItem(Menu.getCaption(366),
                  189,
                  thisScreen,
                  (state == 3) ? 0 : 2);
          subMenu.addItem(openItem);
          // Right-aligns the menu 20 pixels from the edge and lines it up with the selected row;
          // for example, itemHeight 30, s 5 and topIndex 3 give TOP_BAR + 60.
          if (subMenu.getItemCount() > 0) {
            subMenu.updateSize();
            int x1 = ((Displayable) thisScreen.host).getWidth()
                    - subMenu.getWidth() - 20;
            int y1 = Draw.TOP_BAR
                    + (s - queue.topIndex) * ListPanel.itemHeight;
            // The first row gets an extra half-row offset.
            if (s == 0) {
              y1 += ListPanel.itemHeight / 2;
            }
            // Moves the menu up when its bottom would cover the bottom bar, so it ends exactly at
            // screen height minus barHeight.
            if (y1 + subMenu.getHeight2()
                    > thisScreen.host.getScreenBounds().height
                    - Draw.barHeight) {
              y1 = thisScreen.host.getScreenBounds().height
                      - Draw.barHeight
                      - subMenu.getHeight2();
            }
            subMenu.setPosition(x1, y1);
            thisScreen.host.repaint();
          }
          return;
        }
        super.onCommand(commandId, parentId);
        return;
      default:
        super.onCommand(commandId, parentId);
    }

  }

  /**
   * Loads the items, builds the queue panel at this screen's bounds and registers this screen with
   * HttpTransport under the byte 3, so transfer callbacks reach it before the superclass setup
   * runs.
   */
  public void setItem(ListScreen e) {
    BrowseScreen thisScreen = this;
    ensureLoaded();
    queue = new ListPanel(thisScreen.navigator2, thisScreen);
    Rect r = new Rect(0,
            thisScreen.bounds.y,
            thisScreen.bounds.width,
            thisScreen.bounds.height);
    queue.setArea(r);
    HttpTransport.getInstance().register((byte) 3, this);
    super.setItem(e);
    AppManager.getProject().setEnabled(false);
    this.contentList.setBusy(true);
  }

  /**
   * Event types from 260 up go to the queue panel and are always consumed; type 257 is a key
   * press, and anything not handled here falls through to the superclass.
   */
  public boolean onEvent(InputEvent e) {
    // Rebases the coordinate onto the panel; with bounds.y 40, an lParam of 100 becomes 60.
    int touchY = e.lParam - this.bounds.y;
    if (e.getEventType() >= 260) {
      // Pointer events below the last row plus the top bar are consumed but not forwarded.
      if (e.lParam < queue.contentHeight + Draw.TOP_BAR) {
        e.lParam = touchY;
        queue.onPointerAction(e);
      }
      return true;
    }
    boolean consumed = false;
    if (e.getEventType() == 257) {
      BrowseScreen thisScreen = this;
      InputEvent event = e;
      // The menu key opens the detail alert (172) when the list is in focus with rows, or sends 53
      // to the item when it is in select mode.
      if (thisScreen.host.isMenuKey(event.wParam)) {
        if (!thisScreen.item.selectMode && queue.getItemCount() > 0) {
          thisScreen.onCommand(172, -1);
          consumed = true;
          return consumed;
        } else if (thisScreen.item.selectMode) {
          thisScreen.item.onCommand(53, -1);
          consumed = true;
          return consumed;
        }
      }
      if (event.lParam == 6) {
        queue.selectNext();
        thisScreen.flushCache();
        consumed = true;
      } else if (event.lParam == 1) {
        if (queue.selectedIndex == 0) {
          thisScreen.pause(true);
        } else {
          queue.selectPrevious();
        }
        thisScreen.flushCache();
        consumed = true;
      } else if (event.lParam == 8) {
        queue.activateSelected();
        thisScreen.flushCache();
        consumed = true;
      } else {
        // The wParam mapping wins, and lParam is tried only when wParam maps to -1.
        int keycode = Fonts.mapKey(event.wParam);
        if (keycode == -1) {
          keycode = Fonts.mapKey(event.lParam);
        }
        switch (keycode) {
          case 23:
          case 25:
            if (queue.selectedIndex == 0) {
              thisScreen.pause(true);
            } else {
              queue.selectPrevious();
            }
            thisScreen.flushCache();
            consumed = true;
            break;
          case 26:
          case 24:
            queue.selectNext();
            thisScreen.flushCache();
            consumed = true;
            break;
          // With an empty list or the top row selected, the selection resets to row 0, the
          // scrollbar is hidden and focus leaves the list; otherwise the selection jumps to the
          // first row.
          case 22:
            if (queue.getItemCount() == 0
                    || queue.selectedIndex == 0) {
              queue.selectIndex(0);
              queue.scrollbarShown = false;
              thisScreen.pause(true);
              thisScreen.flushCache();
              consumed = true;
            } else {
              queue.selectFirst();
              thisScreen.flushCache();
              consumed = true;
            }
            break;
          // 21 and 19 move the selection without setting consumed, so the same event also reaches
          // super.onEvent.
          case 21:
            queue.selectLast();
            thisScreen.flushCache();
            break;
          case 20:
            if (queue.getItemCount() == 0
                    || queue.selectedIndex <= 0) {
              queue.selectIndex(0);
              queue.scrollbarShown = false;
              thisScreen.pause(true);
              thisScreen.flushCache();
              consumed = true;
            } else {
              queue.pageUp();
              thisScreen.flushCache();
              consumed = true;
            }
            break;
          case 19:
            queue.pageUp();
            thisScreen.flushCache();
            break;
          // Key codes 10 and 2 are swallowed here.
          case 10:
            return true;
          case 2:
            return true;
          // Mapping comes from wParam alone; 144 opens the context menu when no submenu is open
          // and select mode is off.
          default:
            keycode = Fonts.mapKey(event.wParam);
            if (keycode == 144) {
              if (((BaseScreen) thisScreen.item).subMenu == null) {
                if (thisScreen.canScrollImage()) {
                  thisScreen.onCommand(keycode, -1);
                  consumed = true;
                }
              }
            }
        }
      }
    }
    if (consumed) {
      return true;
    }
    return super.onEvent(e);
  }

  /**
   * Redraws only while this screen is the item's current one, so transfer progress on a hidden
   * screen does not trigger a repaint.
   */
  public void flushCache() {
    if (this.item.currentItem() == this) {
      super.flushCache();
    }
  }

  /**
   * At the cap of 50 the last (oldest) entry is dropped before the new one goes in at index 0, so
   * 50 items stay 50; the queue is then saved, reloaded and started if idle.
   */
  public void addItem(ListItem item) {
    if (items.size() == 50) {
      items.removeElementAt(items.size() - 1);
    }
    items.insertElementAt(item, 0);
    BrowseScreen.saveItems();
    ListPanel.firstGroupOpen = true;
    queue.setItems(items);
    queue.selectIndex(0);
    startNextDownload();
  }

  /**
   * Only checks the count; canAddItem also looks at whether the entry that would be evicted is
   * still pending.
   */
  public static boolean isFull() {
    if (items.size() >= 50) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sends the next range request for an item that is already downloading, for continuation chunks
   * and retries; it changes neither the item's state nor its stream, and does nothing once the
   * item is complete.
   */
  private void startDownload(ListItem e) {
    // 如果未完成
    if (!e.isComplete()) {
      // 建立一个请求
      HttpRequest r1 = new HttpRequest(56, e.url, null);
      // Files larger than 300 KB are fetched in pieces. For example, with received = 0 and total = 1000000
      // the header is "bytes=0-307200". When fewer than 307200 bytes remain, the range ends at c.
      if (e.total > (300 * 1024)) {
        // 大文件分段请求
        String s = null;
        if (((e.received + (300 * 1024)) < e.total)) {
          s = ("bytes=" + e.received) + ("-" + (e.received + (300 * 1024)));
        } else {
          s = ("bytes=" + e.received) + ("-" + e.total);
        }
        r1.setHeader("range", s);
      } else if (e.received > 0) {
        // A small file with partial data asks for the rest with an open range; for example,
        // received 5000 sends "bytes=5000-".
        r1.setHeader("range", "bytes=" + e.received + "-");
      }
      // Each request gets a fresh id, so bodies from any earlier request for the same item fail
      // the requestId check in dispatchResource.
      r1.persistent = true;
      r1.priority = 1;
      requestCounter++;
      r1.requestId = requestCounter + "";
      r1.setHeader("Accept",
              "application/vnd.wap.xhtml+xml, "
                      + "application/xml, "
                      + "text/vnd.wap.wml, text/html, "
                      + "application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, "
                      + "image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
      // A referer is sent only when it holds non-blank text.
      if (e.referer != null
              && !e.referer.trim().equals("")) {
        r1.setHeader("Referer", e.referer);
      }
      // 记录当前请求和任务
      activeRequest = r1;
      // Both fields are set before send, because the response handlers read downloadingItem and
      // compare against activeRequest.
      this.downloadingItem = e;
      HttpTransport.getInstance().send(r1);
    }
  }

  //开始下载下一个
  public void startNextDownload() {
    // Starts nothing while any item is in state 1, so at most one download runs; otherwise the
    // state-0 item nearest the end of the list, the oldest, becomes state 1.
    ListItem e = findItemByState(1); // 正在下载?
    if (e == null) {
      e = findItemByState(0);
      if (e != null) {
        e.state = 1;
        // Closes the stream of a different item that was downloading before, so only the new item
        // keeps an open stream.
        if (this.downloadingItem != e && this.downloadingItem != null) {
          this.downloadingItem.closeStream();
        }
        HttpRequest r1 = new HttpRequest(56, e.url, null);
        // rangeSupported is cleared in onHeaders on code 6009, after which retries go out with no range
        // header.
        if (e.rangeSupported) {
          if (e.total > (300 * 1024)) {
            String s = null;
            if (((e.received + (300 * 1024)) < e.total)) {
              s = ("bytes=" + e.received) + ("-" + (e.received + (300 * 1024)));
            } else {
              s = ("bytes=" + e.received) + ("-" + e.total);
            }
            r1.setHeader("range", s);
          } else if (e.received > 0) {
            r1.setHeader("range",
                    "bytes=" + e.received + "-");
          }
        }
        r1.persistent = true;
        r1.priority = 1;
        requestCounter++;
        r1.requestId = requestCounter + "";
        // The empty Content-Length header goes only on an item's first request; the chunk requests
        // from startDownload omit it.
        r1.setHeader("Content-Length", "0");
        r1.setHeader("Accept",
                "application/vnd.wap.xhtml+xml, "
                        + "application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, "
                        + "image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, "
                        + "video/*, audio/*, */*;q=0.6");
        if (e.referer != null && !e.referer.trim().equals("")) {
          r1.setHeader("Referer", e.referer);
        }
        this.activeRequest = r1;
        this.downloadingItem = e;
        // With nothing received and no pause, startFresh is called; else startResume, before the
        // request is submitted.
        if (e.pauseCount == 0 && e.received == 0) {
          e.startFresh();
        } else {
          e.startResume();
        }
        HttpTransport.getInstance().send(r1);
      }
    }
    // Saves on every call, even when no download started.
    saveItems();
  }

  // 从末尾开始查找匹配状态的任务
  private static ListItem findItemByState(int state) {
    // Scans from the end, so the oldest match wins; entries in state -1 or -2 are never returned.
    for (int i = items.size() - 1; i >= 0; i--) {
      ListItem e = (ListItem) items.elementAt(i);
      if (e.state != -1 && e.state != -2) {
        if (e.state == state) {
          return e;
        }
      }
    }
    return null;
  }

  /**
   * Removes the selected row; with cancel set it also stops a running download (state 1 becomes
   * 2), closes the stream unless the item finished, and deletes the file.
   */
  public void handleDone(boolean cancel) {
    if (cancel) {
      if (this.currentItem.state == 1) {
        this.currentItem.state = 2;
        cancelActiveRequest();
      }
      if (this.currentItem.state != 3) {
        this.currentItem.closeStream();
      }
      FileStore.deleteFile(currentItem.fileName,
              currentItem.folder);
    }
    // Captured before removal: if the last row was removed, the selection moves to the new last
    // row instead of past the end.
    boolean lastExr = queue.isLastSelected();
    queue.removeSelected();
    saveItems();
    if (lastExr) {
      queue.selectIndex(queue.getItemCount() - 1);
    }
    // Starts another download only when none is running, then rebuilds the panel at the same
    // index.
    if (findItemByState(1) == null) {
      startNextDownload();
    }
    rebuildQueue(2, queue.selectedIndex);
    flushCache();
  }

  /**
   * Hands focus back to the item by turning on select mode and setting its state byte to 3.
   */
  private void pause(boolean cancel) {
    this.item.selectMode = true;
    this.item.setState((byte) 3);
  }

  /**
   * -1 means nothing is selected; callers treat -1 and -2 alike as having no item to act on.
   */
  public static int getCurrentState() {
    if (queue.getSelectedItem() == null) {
      return -1;
    }
    return ((ListItem) queue.getSelectedItem()).state;
  }

  /**
   * Complete (3) or failed (4) items restart from byte 0 with their file deleted. Any other state
   * keeps received, so the download resumes.
   */
  public void retryCurrent() {
    ListItem e = this.currentItem;
    if (e.state == 3 || e.state == 4) {
      FileStore.deleteFile(e.fileName, e.folder);
      e.received = 0;
    }
    e.state = 0;
    e.retryCount = 0;
    // Queues the item and rebuilds the panel with the top row selected; the item starts only when
    // no download is running.
    startNextDownload();
    rebuildQueue(1, 0);
  }

  /**
   * Does nothing before the first request, since activeRequest is still null then.
   */
  public void cancelActiveRequest() {
    if (this.activeRequest != null) {
      this.activeRequest.cancel();
    }
  }

  /**
   * Drops the cached icons so the next loadIcons call, from updateState, reads them again.
   */
  public void refresh() {
    if (icons != null) {
      for (int j = 0; j < icons.length; j++) {
        icons[j] = null;
      }
      icons = null;
    }
    host3.updateDisplay();
  }

  public void updateState() {
    loadIcons();
    AppManager.getProject().setEnabled(false);
  }

  /**
   * Queues the selected item again with its retry count reset; unlike retryCurrent it keeps
   * received and the file, so the download resumes.
   */
  public void resetCurrent() {
    ListItem item = (ListItem) queue.getSelectedItem();
    if (item != null) {
      item.state = 0;
      item.retryCount = 0;
      startNextDownload();
    }
  }

  /**
   * Below 50 items it is always true; at 50 it refuses when the last entry is in state 0, 1 or 2,
   * because addItem would evict that unfinished item.
   */
  public static boolean canAddItem() {
    if (items.size() >= 50) {
      ListItem e = (ListItem) items.lastElement();
      if (e.state == 2 || e.state == 1 || e.state == 0) {
        return false;
      }
    }
    return true;
  }

  // 各种命令动作
  public void commandAction(Command c, Displayable d) {
    if (c.equals(this.saveCommand)) {
      ListItem e = (ListItem) queue.getSelectedItem();
      String url = this.urlBox.getString();
      // Compares trimmed text, so " a.mp3 " against "a.mp3" counts as unchanged and no rename is
      // tried.
      if (url.trim().equals(e.fileName)) {
        this.host.popScreenIfNeeded();
        return;
      }
      boolean vaild = FileStore.isValidName(url.trim());
      // A blank name gets caption 365 and any other invalid name caption 364.
      if (!vaild) {
        if (url.trim().equals("")) {
          ((BaseScreen) this.item).ticker = new Alert2(this.host,
                  Menu.getCaption(365),
                  1,
                  BrowserController.mediaDialogId,
                  true);
        } else {
          ((BaseScreen) this.item).ticker = new Alert2(this.host,
                  Menu.getCaption(364),
                  1,
                  BrowserController.mediaDialogId,
                  true);
        }
        this.host.popScreenIfNeeded();
        return;
      }
      boolean ret = FileStore.renameFile(e.fileName,
              e.folder, this.urlBox.getString().trim());
      if (ret) {
        // Only the selected item is updated. note is cleared along with the new name.
        for (int i = 0; i < items.size(); i++) {
          ListItem ex = (ListItem) items.elementAt(i);
          if (ex == e) {
            ex.fileName = this.urlBox.getString().trim();
            ex.note = "";
            items.setElementAt(ex, i);
            break;
          }
        }
        BrowseScreen.saveItems();
        ListPanel.secondGroupOpen = true;
        // The rebuilt panel sits at TOP_BAR and, unlike rebuildQueue, keeps no selected index.
        queue = new ListPanel(this.navigator2, this);
        Rect r = new Rect(0, Draw.TOP_BAR, this.bounds.width, this.bounds.height);
        queue.setArea(r);
        queue.flushCache();
      } else {
        ((BaseScreen) this.item).ticker = new Alert2(this.host,
                Menu.getCaption(384),
                1,
                BrowserController.mediaDialogId,
                true);
      }
      this.host.popScreenIfNeeded();
      return;
    } else if (c.equals(this.backCommand2)) {
      this.host.popScreenIfNeeded();
      return;
    } else if (c.equals(this.detailsCommand)) {
      ListItem f = (ListItem) queue.getSelectedItem();
      // Copies the selected item's URL to the platform clipboard and shows a confirming popup.
      Platform.getInstance().setClipboard(f.url);
      this.item.showPopup(Menu.getCaption(268), false);
      this.host.popScreenIfNeeded();
    } else if (c.equals(this.browseCommand)) {
      // Opens the platform's own input for the rename box only when the platform reports it
      // available.
      if (Platform.getInstance().isAvailable()) {
        Platform.getInstance().openInput(this.urlBox, this.navigator2);
      }
    } else if (c.equals(this.clearCommand2)) {
      this.urlBox.setString("");
    }
  }

  public static ListPanel getQueue() {
    return queue;
  }

  /**
   * One-shot: returns "qfilepath=" followed by the encoded folder joined to the file name, e.g.
   * "/d/" and "a.zip" give "/d/a.zip", then clears pendingItem so a second call returns null.
   */
  public static byte[] buildQueryBytes() {
    if (pendingItem == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    String unzipUrl = pendingItem.folder + pendingItem.fileName;
    sb.append("qfilepath=")
            .append(Dispatcher.encodeUrl(unzipUrl, true));
    byte[] bs = sb.toString().getBytes();
    pendingItem = null;
    return bs;
  }

  /**
   * Replaces the static panel at TOP_BAR; type 2 restores the given index, and types 0, 1 or any
   * other value select row 0.
   */
  private void rebuildQueue(int type, int index) {
    queue = new ListPanel(this.navigator2, this);
    Rect r = new Rect(0, Draw.TOP_BAR, this.bounds.width, this.bounds.height);
    queue.setArea(r);
    int s = 0;
    if (type == 0) {
      s = 0;
    } else if (type == 1) {
      s = 0;
    } else if (type == 2) {
      s = index;
    }
    queue.selectIndex(s);
    queue.flushCache();
  }

  /**
   * Handles one response body. An empty body re-requests the same range for an unfinished matching
   * item; otherwise stale bodies are dropped, the size is settled, the bytes are written, and the
   * item completes, fails or asks for its next chunk. Any exception is swallowed.
   */
  public void dispatchResource(HttpRequest req) {
    try {
      byte[] imgData = req.getBody();
      if (imgData == null || imgData.length == 0) {
        if (!req.cancelled) {
          if (this.downloadingItem.state != 3
                  && this.downloadingItem.state != 2
                  && this.downloadingItem.state != 4) {
            if (req.requestId == this.activeRequest.requestId) {
              startDownload(this.downloadingItem);
            }
          }
        }
        return;
      }
      if (this.activeRequest == null
              || !(this.activeRequest.requestId.equals(req.requestId))) {
        return;
      }
      if (this.downloadingItem == null) {
        return;
      }
      // The first chunk of an item with unknown size takes Content-Length, e.g. 307201 for a first
      // 300 KB range; a missing or unparsable header leaves total at 0.
      if (this.downloadingItem.total == 0) {
        String conentLength = this.activeRequest.getHeader("Content-Length");
        try {
          this.downloadingItem.total = Integer.parseInt(conentLength);
        } catch (Exception e) {
        }
      }
      String conentLength = this.activeRequest.getHeader("Content-Length");
      String contentRange = req.getHeader("Content-Range");
      // After a pause (pauseCount > 0) the stored total is kept.
      if (conentLength != null && !conentLength.trim().equals("")) {
        if (this.downloadingItem.pauseCount == 0) {
          // Before any pause the total comes from the part after "/" in Content-Range. For
          // example, "bytes 0-307200/1000000" gives total = 1000000. A value that fails to parse
          // leaves total unchanged.
          if (contentRange != null) {
            int index = contentRange.indexOf("/");
            if (index > 0) {
              conentLength = contentRange.substring(index + 1);
            }
          }
          try {
            this.downloadingItem.total = Integer.parseInt(conentLength);
          } catch (Exception e) {
          }
        }
      }
      // Only a state-1 item takes bytes, so a chunk that arrives after a cancel is dropped; for
      // example, a full first chunk moves received from 0 to 307201.
      if (imgData.length > 0) {
        if (this.downloadingItem.state == 1) {
          ListItem target = this.downloadingItem;
          byte[] chunk = imgData;
          try {
            if (target.outputStream == null) {
              throw new IOException("dos == null,can't write");
            }
            target.outputStream.write(chunk, 0, chunk.length);
            target.received += chunk.length;
          } catch (Exception ex) {
            target.state = 4;
          }
          flushCache();
        }
      }
      // Completion is checked before failure, so a write error on the final chunk still counts as
      // complete when isComplete holds.
      if (this.downloadingItem.isComplete()) {
        this.downloadingItem.closeStream();
        this.downloadingItem.state = 3;
        startNextDownload();
        rebuildQueue(0, 0);
        return;
      }
      if (this.downloadingItem.state == 4) {
        this.downloadingItem.closeStream();
        this.activeRequest.cancel();
        startNextDownload();
        return;
      }
      // When no total is known after a chunk (total still 0), the bytes received so far are taken as
      // the whole file and the item is marked complete.
      if (!req.cancelled) {
        if (this.downloadingItem.total == 0) {
          this.downloadingItem.closeStream();
          this.downloadingItem.total = this.downloadingItem.received;
          this.downloadingItem.state = 3;
          startNextDownload();
          rebuildQueue(0, 0);
          return;
        }
      }
      // Requests the range that starts at the new received count.
      if (!req.cancelled) {
        if (this.downloadingItem.state != 3
                && this.downloadingItem.state != 2
                && this.downloadingItem.state != 4) {
          startDownload(this.downloadingItem);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Retries an unfinished item up to 3 times. retryCount is reset only when the user retries the
   * item. After that the item moves to state 4 and the next one starts.
   */
  public void onRequestFailed(int errCode, HttpRequest req, String errMsg) {
    // Acts only while bytes are missing or the size is unknown; the fourth failure in a row finds
    // retryCount at 3 and marks the item failed.
    if (this.downloadingItem.received != this.downloadingItem.total
            || this.downloadingItem.total == 0) {
      if (this.downloadingItem.retryCount < 3) {
        this.downloadingItem.retryCount++;
        startDownload(this.downloadingItem);
      } else {
        this.downloadingItem.state = 4;
        this.downloadingItem.closeStream();
        startNextDownload();
        flushCache();
      }
    }
  }

  /**
   * Only code 6009 is handled: the same URL is requested again with no range header under a new
   * id, so bodies from the old request are ignored.
   */
  public void onRequestDone(int code, HttpRequest request, Vector response) {
    if (code == 6009) {
      this.downloadingItem.rangeSupported = false;
      // The whole file comes again, so it is written from byte 0.
      this.downloadingItem.received = 0;
      this.downloadingItem.startFresh();
      HttpRequest r2 = new HttpRequest(56, this.downloadingItem.url, null);
      // The old request's header table is reused as is, so removing "range" also changes the old
      // request's table.
      Hashtable t = request.headers;
      if (t == null) {
        r2.headers.clear();
      } else {
        t.remove("range");
        r2.headers = t;
      }
      r2.persistent = true;
      r2.priority = 1;
      requestCounter++;
      r2.requestId = requestCounter + "";
      r2.setHeader("Accept",
              "application/vnd.wap.xhtml+xml, "
                      + "application/xml, text/vnd.wap.wml, text/html, "
                      + "application/xhtml+xml, "
                      + "image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, "
                      + "image/*;q=0.6, video/*, audio/*, */*;q=0.6");
      this.activeRequest = r2;
      HttpTransport.getInstance().send(r2);
    }
  }

  /**
   * Expects a 4-byte item count, then per item a 4-byte record length, name, URL, received bytes,
   * total bytes, state, pause count and path. Each string is read as a 4-byte length followed by its
   * bytes.
   */
  private static void loadItems(byte[] bs) {
    int offset = 0;
    int count = MediaUtil.readInt(bs, offset);
    offset += 4;
    for (int i = 0; i < count; i++) {
      ListItem e = new ListItem();
      // The record length moves offset to the next record, so bytes after the folder string are
      // skipped; one-byte name, URL and folder make a 31-byte record.
      int itemTotalSize = MediaUtil.readInt(bs, offset);
      offset += 4;
      int startIndex = offset;
      int urlLength = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.fileName = ListItem.readString(startIndex, urlLength, bs);
      startIndex += urlLength;
      int displayUrlLength = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.url = ListItem.readString(startIndex, displayUrlLength, bs);
      startIndex += displayUrlLength;
      e.received = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.total = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.state = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.pauseCount = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      int pathLength = MediaUtil.readInt(bs, startIndex);
      startIndex += 4;
      e.folder = ListItem.readString(startIndex, pathLength, bs);
      offset += itemTotalSize;
      // Items are appended in stored order, so index 0 stays the newest after a reload.
      items.addElement(e);
    }
  }

  /**
   * Writes the layout loadItems reads, under the key ensureLoaded uses; entries in state -1 or -2
   * are left out of both the count and the records, and any error is swallowed.
   */
  public static void saveItems() {
    try {
      if (items == null) {
        return;
      }
      ByteArrayBuilder b = new ByteArrayBuilder((byte) 1);
      int count = 0;
      for (int i = 0; i < items.size(); i++) {
        int state = ((ListItem) items.elementAt(i)).state;
        if (state != -1 && state != -2) {
          count++;
        }
      }
      b.write(MediaUtil.intToBytes(count), 0, 4);
      for (int i = 0; i < items.size(); i++) {
        ListItem e = (ListItem) items.elementAt(i);
        if (e.state == -1) {
          continue;
        } else if (e.state == -2) {
          continue;
        }
        ByteArrayBuilder b2 = new ByteArrayBuilder((byte) 1);
        ListItem.writeString(e.fileName, b2);
        ListItem.writeString(e.url, b2);
        ListItem.writeInt(e.received, b2);
        ListItem.writeInt(e.total, b2);
        // States 0 and 1 are stored as 2, so after a reload nothing is queued or marked as
        // downloading until the user acts.
        if (e.state == 1 || e.state == 0) {
          ListItem.writeInt(2, b2);
        } else {
          ListItem.writeInt(e.state, b2);
        }
        ListItem.writeInt(e.pauseCount, b2);
        ListItem.writeString(e.folder, b2);
        byte[] bs = b2.toByteArray();
        // A length prefix before each record lets loadItems skip to the next one.
        b.write(MediaUtil.intToBytes(bs.length), 0, 4);
        b.write(bs, 0, bs.length);
      }
      byte[] data = b.toByteArray();
      RecordStoreDb.getDb3Store().putRaw(65558, data);
    } catch (Exception e) {
    }
  }

  /**
   * Loads the items when needed and matches URLs exactly; a null url throws.
   */
  public static boolean containsUrl(String url) {
    ensureLoaded();
    for (int i = 0; i < items.size(); i++) {
      ListItem e = (ListItem) items.elementAt(i);
      if (url.equals(e.url)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads five 16x16 icons from one sheet, using the small variant when font selection 1 is
   * active; an icon that fails to load stays null.
   */
  private static void loadIcons() {
    if (icons == null) {
      int littleScreen = 0;
      if (Fonts.getSelected() == 1) {
        littleScreen = 1;
      }
      icons = new Image[5];
      for (int i = 0; i < 5; i++) {
        try {
          icons[i] = Draw.loadIcon("/download.png",
                  i,
                  littleScreen,
                  16,
                  16);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Only the first call reads the store and loads the icons; later calls return at once, so icons
   * cleared by refresh come back through updateState.
   */
  private static void ensureLoaded() {
    if (items == null) {
      items = new Vector();
      byte[] bs = RecordStoreDb.getDb3Store().getBytes(65558);
      if (bs != null) {
        loadItems(bs);
      }
      loadIcons();
    }
  }
}
