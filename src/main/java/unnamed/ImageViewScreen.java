/*
 * Shows a page through a content view and can switch to a full-screen viewer for the page's
 * already downloaded images, with an optional overlay bar stacked above the content. Key, touch
 * and command input arrives in handleEvent and onCommand. These either change the image viewer
 * state (imageNames, imageIndex, imageOffsetY, currentImage) or pass the input on to contentView,
 * parentPage or navigator. Download callbacks in onStatusUpdate set progress and statusText, which
 * paintProgress draws. attachPage sets parentPage and creates contentView, and most handlers use
 * both without null checks. The overlay's height shifts painting, touch coordinates and content
 * size, and onErrorCode can leave a navigation for tick to run later.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ImageViewScreen extends Screen implements ViewListener, CommandListener2, CommandListener, Payment {

    /**
     * Receives navigation, page-opening and visit-recording requests from this screen.
     */
    private BrowserController navigator;
    /**
     * Created in attachPage through DownloadManager.createPage. Every non-image key, touch and
     * command is forwarded here.
     */
    public PageContent contentView;
    /**
     * Transfer percentage set by onStatusUpdate. The value -1 is the idle state: onCommand 212
     * acts only then, and paintProgress draws no fill because a negative product never passes its
     * > 0 test.
     */
    public int progress = -1;

    private String statusText;
    /**
     * Set by the connect status codes and cleared once a non-zero total size arrives. While it is
     * set, paintProgress advances progress by itself.
     */
    private boolean connectionFailed;

    /**
     * Shared by every instance and matched with equals in commandAction. In MIDP, type 2 is
     * Command.BACK and type 1 is Command.SCREEN. The last argument orders the commands by
     * priority.
     */
    private static Command backCommand = new Command(StringTable.get(1), 2, 2);
    private static Command okCommand = new Command(StringTable.get(0), 1, 1);

    /**
     * Added to the text box only when AdBlocker reports that it is enabled.
     */
    private static Command saveCommand = new Command(StringTable.get(18), 1, 3);

    private static Command clearCommand = new Command(StringTable.get(10), 1, 4);
    /**
     * Navigation that onErrorCode could not run because this screen was not the parent's current
     * page. tick consumes it once and resets both fields.
     */
    private String pendingUrl = null;
    private int pendingAction = -1;
    private Overlay overlay;
    /**
     * Set when a touch lands inside the overlay or a back action starts on it. tick reads it to
     * decide whether the cache view is shown or hidden.
     */
    private boolean overlayPending;
    private String title;
    /**
     * The value -1 means no image is selected. navigateImage wraps the index at both ends.
     */
    private int imageIndex = -1;//index in imageNames
    protected PageHost parentPage;
    protected boolean viewingImage;
    /**
     * Vertical shift added when drawing the image. Key and drag scrolling keep it at or below 4
     * and, once scrolled down, at or above -maxScroll - 4.
     */
    private int imageOffsetY;
    /**
     * Cleared on every image change so that paint fetches the image again for the new index.
     */
    private Image currentImage;
    private String cachedText;
    private boolean textDirty = true; // 标题变化后需要重新渲染
    private byte cachedMode;
    /**
     * cachedText, cachedMode and cachedKey together form the cache that getRenderedText checks
     * before wrapping the title again.
     */
    private short cachedKey; // 上一次渲染时的 key
    private int touchStartX = 0, touchStartY = 0;
    /**
     * Bit tested and set in the stored tip flags by showFirstUseTip.
     */
    private int tipFlagMask = 1;
    /**
     * Image sources gathered by command 161, kept in page order and without duplicates.
     */
    private Vector imageNames = new Vector();
    /**
     * Image height minus viewport height, recomputed only by canScroll and only while currentImage
     * is loaded. Otherwise it keeps its last value.
     */
    private int maxScroll = 0;

    public ImageViewScreen(String title, BrowserController navigator) {
        this.title = title;
        this.navigator = navigator;
    }

    /**
     * Never returns null, so callers such as getRenderedText can wrap the result directly.
     */
    public final String getTitle() {
        if(title == null) {
            return "";
        }
        return title;
    }


    public final void onEnter() {

    }

    /**
     * Sends a raw key through the command switch with flag -1. The swipe in handleEvent uses this
     * to reach command 163.
     */
    public void onKeyCode(int keyCode) {
        this.onCommand(keyCode, -1);
    }

    /**
     * A mode-1 overlay sees the event first and ends handling if it consumes it. The rest uses a y
     * measured from the top of the content area, so the content view and image viewer never see
     * overlay pixels.
     */
    public boolean handleEvent(KeyEvent event) {
        boolean handled = false;
        if(this.overlay != null && this.overlay.mode == 1) {
            // For type 260, a point inside the overlay marks it pending. A point outside clears
            // the pending mark and shows the cache view again.
            if(event.getType() == 260) {
                if(this.overlay.viewport.contains(event.x, event.y)) {
                    this.overlayPending = true;
                } else {
                    this.overlayPending = false;
                    CacheStore cache;
                    (cache = DownloadManager.getCache()).show(true);
                }
            }

            if(handled = this.overlay.handleKey(event)) {
                return true;
            }
        }

        // y relative to the content area below the overlay
        int localY = event.y - super.viewport.y;
        if(this.overlay != null) {
            localY -= this.overlay.viewport.height;
        }

        switch(event.getType()) {
            // In image mode every key is consumed. x values 49 and 52 change image only when
            // Settings.keyNav is on, y 2 and 5 change image, and y 1 and 6 scroll by 20 px.
            case 257: {
                KeyEvent event1 = event;
                ImageViewScreen screen = this;
                boolean consumed;
                if(screen.viewingImage) {
                    if(event1.x == 49 && Settings.keyNav) {
                        screen.navigateImage(164);
                    }

                    if(event1.x == 52 && Settings.keyNav) {
                        screen.navigateImage(163);
                    }

                    if(event1.y == 1 || event1.y == 6 || event1.y == 2 || event1.y == 5) {
                        int y = event1.y;
                        ImageViewScreen screen1 = screen;
                        // canScroll refreshes maxScroll from the loaded image, so it has to run
                        // before the maxScroll checks below.
                        boolean scrollable = screen.canScroll();
                        if(y == 2) {
                            screen1.navigateImage(164);
                        } else if(y == 5) {
                            screen1.navigateImage(163);
                        } else {
                            // Scrolling up cannot pass the top margin. From -30 the offset becomes
                            // -10, but from -10 it would be 10, which is >= 0, so it is set to 4.
                            if(y == 1 && scrollable && screen1.maxScroll > 0) {
                                screen1.imageOffsetY += 20;
                                if(screen1.imageOffsetY >= 0) {
                                    screen1.imageOffsetY = 4;
                                }
                            }

                            // Scrolling down stops past the bottom. With maxScroll 100 and offset
                            // -80, the new value -100 gives 100 + (-100) <= 0, so the offset
                            // becomes -104.
                            if(y == 6 && scrollable && screen1.maxScroll > 0) {
                                screen1.imageOffsetY -= 20;
                                if(screen1.maxScroll + screen1.imageOffsetY <= 0) {
                                    screen1.imageOffsetY = -screen1.maxScroll - 4;
                                }
                            }

                            screen1.requestRedraw();
                        }
                    }

                    if(event1.x == 48) {
                        screen.navigator.cycleTextSize();
                        screen.requestRedraw();
                    }

                    consumed = true;
                } else if(screen.contentView.mode == 101) {
                    // Without key navigation, x 53 is rewritten to y 8 so that it reaches
                    // handleKeyCancel below.
                    if(!Settings.keyNav && 53 == event1.x) {
                        event1.y = 8;
                    }

                    if(event1.y == 8) {
                        consumed = screen.contentView.handleKeyCancel();
                    } else if(((Screen) screen).host.isMenuKey(event1.x)) {
                        PageDisplay display = screen.parentPage;
                        display.command(53, -1);
                        consumed = true;
                    } else if(((Screen) screen).host.isBackKey(event1.x)) {
                        if(screen.contentView.isScrollable()) {
                            screen.contentView.toggleView();
                        }

                        consumed = true;
                    } else {
                        consumed = false;
                    }
                } else {
                    // Modes other than 102 and 103 fall through with no action, yet the key still
                    // counts as consumed.
                    switch(screen.contentView.mode) {
                        case 102:
                            if(event1.y == 8) {
                                screen.contentView.zoomOut();
                            } else {
                                screen.contentView.keyAt(event1.y);
                            }
                            break;
                        case 103:
                            if(event1.y == 8) {
                                screen.contentView.scrollToBottom();
                            } else if(((Screen) screen).host.isMenuKey(event1.x)) {
                                screen.contentView.scrollToTop();
                            } else {
                                screen.contentView.keyPressed(event1.x, event1.y);
                            }
                    }

                    consumed = true;
                }

                handled = consumed;
                break;
            }
            // In image mode only the start point is stored, in content-local coordinates. The next
            // two event types measure from it.
            case 260:
                if(this.viewingImage) {
                    this.touchStartX = event.x;
                    this.touchStartY = localY;
                } else {
                    handled = this.contentView.pressAt(event.x, localY);
                }
                break;
            default:
                break;
            case 261:
                // Scrolls by the change since the previous event and then moves the reference
                // point. From y 50 to 80 the offset rises by 30, and from 0 that is clamped to 4.
                if(this.viewingImage) {
                    int y = localY;
                    ImageViewScreen screen = this;
                    if(screen.canScroll()) {
                        int delta = y - screen.touchStartY;
                        screen.imageOffsetY += delta;
                        if(screen.imageOffsetY > 4) {
                            screen.imageOffsetY = 4;
                        }

                        if(screen.imageOffsetY + screen.maxScroll < 0) {
                            screen.imageOffsetY = -screen.maxScroll - 4;
                        }

                        screen.touchStartY = y;
                        screen.requestRedraw();
                    }
                } else {
                    handled = this.contentView.dragAt(event.x, localY);
                }
                break;
            case 262:
                if(this.viewingImage) {
                    // a wide horizontal swipe shows the next image
                    if(Math.abs(event.x - this.touchStartX) > super.viewport.width / 3) {
                        this.onKeyCode(163);
                    }

                    // Zeroing the start point means a later drag without a new start measures from
                    // the top-left of the content area.
                    this.touchStartX = 0;
                    this.touchStartY = 0;
                } else {
                    handled = this.contentView.releaseAt(event.x, localY);
                }
        }

        return handled;
    }

    public void paint(Graphics g) {
        int offset = 0;

        // The overlay is drawn untranslated at the top. The content is then shifted down by its
        // height, and every return path below undoes that shift.
        if(this.overlay != null) {
            offset = 0 + this.overlay.viewport.height;
            this.overlay.paint(g);
        }

        g.translate(0, offset);
        if(viewingImage) {
            g.setColor(0);
            g.fillRect(0, 0, super.viewport.width, super.viewport.height);
            String url;
            // Loads the image lazily, only when none is cached and the index is inside the list.
            // The page's image cache is tried first and DownloadManager.loadImage second, and a
            // null name leaves the image null.
            if(currentImage == null && imageIndex < imageNames.size() && imageIndex >= 0) {
                int index = imageIndex;
                ImageViewScreen screen = this;
                Image image = null;
                if((url = (String) screen.imageNames.elementAt(index)) != null && (image = (Image) screen.contentView.display.imageCache.get(url)) == null) {
                    image = DownloadManager.loadImage(url);
                }

                currentImage = image;
            }

            // With no image, only the black background drawn above remains.
            if(currentImage == null) {
                g.translate(0, -offset);
                return;
            }

            // Centres the image and clamps negative offsets to 0. A 200x500 image on 240x320 gives
            // x 20 and y -90, which becomes 0, so a tall image starts at its top and moves only by
            // imageOffsetY.
            int x = (super.viewport.width - currentImage.getWidth()) / 2;
            int y = (super.viewport.height - currentImage.getHeight()) / 2;
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            Viewport clip = new Viewport(0, 0, super.viewport.width, super.viewport.height);
            Layout.drawImage(currentImage, g, x, y + imageOffsetY, clip);
            g.setColor(Device.palette[14]);
            if(currentImage.getHeight() > super.viewport.height) {
                // The thumb is two-thirds of the viewport tall and is positioned with integer
                // steps. With offset -100, image height 500 and viewport 320: 100*100/180 = 55,
                // then 55*106/100 = 58.
                int scrollHeight = (super.viewport.height << 1) / 3;
                int scrollY = -imageOffsetY * 100 / (currentImage.getHeight() - super.viewport.height) * (super.viewport.height / 3) / 100;
                int scrollX = super.viewport.width - 4;
                g.fillRoundRect(scrollX, scrollY, 4, scrollHeight, 4, 4);
            }
        } else {
            this.contentView.draw(g);
        }

        g.translate(0, -offset);
    }

    public void onHide() {
        this.contentView.hide();
    }

    public void tick() {
        // Parent mode 0 sets ByteUtil.mode to 2 each time this runs, before the content view
        // updates.
        if(this.parentPage.mode == 0) {
            ByteUtil.mode = 2;
        }
        this.contentView.update();
        // Unless the parent is in state 3, a pending overlay hides the cache view. Otherwise
        // hideOverlay clears the pending mark and shows it.
        if(this.parentPage.state != 3) {
            if(this.overlay != null && this.overlayPending) {
                CacheStore cache;
                (cache = DownloadManager.getCache()).show(false);
            } else {
                this.hideOverlay();
            }
        }

        // Runs a navigation stored by onErrorCode. Code 5014 selects the error entry type and 5013
        // the normal page type, matching onErrorCode's immediate path.
        if(this.pendingAction != -1 && this.pendingUrl != null) {
            int type = BrowserController.PAGE_ENTRY_TYPE;
            if(this.pendingAction == 5014) {
                type = BrowserController.ERROR_TYPE;
            }

            this.navigator.openPageAt(this.pendingUrl, 1, type);
            this.pendingUrl = null;
            this.pendingAction = -1;
        }

    }

    public final void attachContentView() {
        DownloadManager.attach(this.contentView);
    }

    /**
     * Every command first goes to a mode-1 overlay, which can consume it. Every case that ends in
     * a break then reaches the dispatch at the end of the method, so the final Layout update
     * always runs.
     */
    public void onCommand(int commandId, int flag) {
        boolean consumed;
        if(this.overlay != null && this.overlay.mode == 1 && (consumed = this.overlay.handleKey(commandId))) {
            return;
        }

        switch(commandId) {
            case 2:
                // Page-up does nothing while the parent page is in mode 0.
                if(this.parentPage.getMode() != 0) {
                    this.contentView.pageUp();
                }
                break;
            case 10:
                if(this.contentView.hasSelection()) {
                    Layout.dispatch((byte) 10, 3);
                }

                // Only dropCount values 0 and 1 record a visit label. Other values record nothing.
                if(this.navigator.dropCount == 0) {
                    this.navigator.recordVisit("otherforward");
                } else if(this.navigator.dropCount == 1) {
                    this.navigator.recordVisit("mforward");
                }
                break;
            case 19:
                // While the parent page is busy, this key cancels the load instead of moving. A
                // result of -1 from the move means nothing changed, so nothing is dispatched.
                if(this.parentPage.busy) {
                    this.parentPage.cancel();
                } else if(-1 != this.contentView.moveUp()) {
                    Layout.dispatch((byte) 4, 3);
                }
                break;
            case 20:
                if(!this.parentPage.busy && -1 != this.contentView.findLink(false)) {
                    Layout.dispatch((byte) 3, 3);
                }
                break;
            case 21:
                if(this.parentPage.busy) {
                    this.parentPage.cancel();
                } else {
                    this.contentView.moveLeft();
                }
                break;
            case 22:
                if(!this.parentPage.busy) {
                    this.contentView.moveRight();
                }
                break;
            case 23:
                if(!this.parentPage.busy && -1 != this.contentView.findPrevItem()) {
                    Layout.dispatch((byte) 1, 10);
                }
                break;
            case 24:
                if(this.parentPage.busy) {
                    this.parentPage.cancel();
                } else if(-1 != this.contentView.findNextItem()) {
                    Layout.dispatch((byte) 2, 10);
                }
                break;
            case 25:
                if(!this.parentPage.busy) {
                    MediaItem entry = this.contentView.prevEntry();
                    int fontHeight = Settings.getFont(Settings.fontSize).getHeight();
                    // With key navigation, if the previous entry is missing or lies wholly above
                    // the top, a link is searched for instead of scrolling. Top -60, height 30 and
                    // font 16 give -14 < 0.
                    if(Settings.keyNav && (entry == null || entry.top + entry.heightPx + fontHeight < 0)) {
                        this.contentView.findLink(true);
                        break;
                    }

                    int scrolled;
                    if((scrolled = this.contentView.scrollPrev()) != -1) {
                        Layout.dispatch((byte) 14, 8);
                    }
                }
                break;
            case 26:
                if(this.parentPage.busy) {
                    this.parentPage.cancel();
                } else {
                    MediaItem entry1 = this.contentView.nextEntry();
                    int fontHeight1 = Settings.getFont(Settings.fontSize).getHeight();
                    // The same test at the bottom edge. With viewport height 320, an entry at top
                    // 340 with font 16 gives 324 > 320, so the move goes to the content view
                    // instead of scrolling.
                    if(Settings.keyNav && (entry1 == null || entry1.top - fontHeight1 > super.viewport.height)) {
                        this.contentView.moveUp();
                        break;
                    }

                    int scrolled1;
                    if((scrolled1 = this.contentView.scrollNext()) != -1) {
                        Layout.dispatch((byte) 15, 8);
                    }
                }
                break;
            case 30:
                this.openUrl(this.contentView.getUrl());
                break;
            case 31:
                this.openUrl(this.contentView.getPath());
                break;
            case 32:
                this.openUrl(this.contentView.current().link);
                break;
            case 33:
                String selected;
                // Only a non-null selection passes this screen and the navigator to AdBlocker. The
                // selected text itself is not passed.
                if((selected = this.contentView.getSelectedText()) != null) {
                    AdBlocker.getInstance().process(this, this.navigator);
                }
                break;
            case 50:
            case 159:
                MediaItem item;
                if((item = this.contentView.current()) != null && item.link != null) {
                    // Command 159 opens the link in a new window and 50 in the same one. The item
                    // is marked read, and in parent mode 0 ByteUtil is told, only if openTarget
                    // reports success.
                    boolean inNewWindow = commandId == 159;
                    boolean opened;
                    if((opened = this.navigator.openTarget(item.link, inNewWindow)) && this.parentPage.mode == 0) {
                        ByteUtil.navigate((byte) 2, (byte) 0, item.link);
                    }

                    if(opened) {
                        this.contentView.markRead();
                    }

                    if(inNewWindow) {
                        if(this.navigator.dropCount == 1) {
                            this.navigator.recordVisit("mbopen");
                        } else if(this.navigator.dropCount == 3) {
                            this.navigator.recordVisit("fbopen");
                        }
                    }
                }
                break;
            case 72:
                this.openUrl(this.contentView.current().text);
                break;
            case 73:
                this.openUrl(this.contentView.current().source);
                break;
            case 92:
                this.contentView.scrollToBottom();
                break;
            case 93:
                this.contentView.scrollToTop();
                break;
            case 94:
                this.contentView.zoomOut();
                break;
            case 95:
                this.contentView.zoomIn();
                break;
            case 96:
                this.contentView.clear();
                this.progress = -1;
                super.host.popScreen();
                break;
            case 97:
                if(this.contentView.toggleView()) {
                    Layout.dispatch((byte) 6, 2);
                }
                break;
            case 111:
                MediaItem current = this.contentView.current();
                // In image mode the shown image's source is loaded with an empty title and size 0.
                // Otherwise the current item's text, source and size are used.
                if(this.viewingImage) {
                    String name = "";
                    if(this.imageIndex >= 0 && this.imageIndex < this.imageNames.size()) {
                        name = (String) this.imageNames.elementAt(this.imageIndex);
                    }

                    if(name != null && name.length() > 0) {
                        this.parentPage.load((byte) 1, "", name, 0L, -1, null);
                    }
                } else {
                    this.parentPage.load((byte) 1, current.text, current.source, current.size, -1, null);
                }
                break;
            case 115:
                this.parentPage.load((byte) 4, this.contentView.getBaseUrl(), this.contentView.getPath(), 0L, this.parentPage.getMode(), null);
                break;
            default:
                break;
            case 119:
                this.contentView.toggleOverview();
                break;
            case 161: {
                // collect the page's larger images that are already downloaded
                ImageViewScreen screen = this;
                // resetImageState empties the list before viewing starts, so the list is rebuilt
                // from scratch on every entry.
                resetImageState();
                screen.viewingImage = true;
                if(screen.contentView.display != null && screen.contentView.display.elements != null) {
                    int count = screen.contentView.display.elements.size();
                    for(int i = 0; i < count; ++i) {
                        PageElement element;
                        if((element = (PageElement) screen.contentView.display.elements.elementAt(i)) != null && element.tag == 36) {
                            // Attribute 148 is preferred and attribute 110 is the fallback when
                            // 148 is missing or empty. Focus matching below uses the same rule.
                            String primary = element.getAttribute((short) 148);
                            String fallback = element.getAttribute((short) 110);
                            String src;
                            if((src = primary != null && primary.length() > 0 ? primary : fallback) != null && src.length() > 0) {
                                byte[] data;
                                if((data = DownloadManager.readBytes(src)) != null && data.length > 0) {
                                    // Only non-empty downloaded data counts, and only if either
                                    // side is over 32 px. A 40x20 image is kept and a 32x32 one is
                                    // skipped.
                                    if(element.width > 32 || element.height > 32) {
                                        boolean found = false;

                                        // A linear scan with equals keeps only the first
                                        // occurrence of each source.
                                        for(int j = 0; j < screen.imageNames.size(); ++j) {
                                            String known;
                                            if((known = (String) screen.imageNames.elementAt(j)) != null && src.equals(known)) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if(!found) {
                                            screen.imageNames.addElement(src);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                boolean hasFocus = screen.contentView.display != null && screen.contentView.display.focusElement != null;
                String primary = hasFocus ? screen.contentView.display.focusElement.getAttribute((short) 148) : null;
                String fallback = hasFocus ? screen.contentView.display.focusElement.getAttribute((short) 110) : null;
                String focused;
                // The focused element selects the starting image only when it has tag 36 and its
                // source is in the list. Otherwise the index is -1 and the status reads 0/N.
                if((focused = primary != null && primary.length() > 0 ? primary : fallback) != null && ((PageElement) screen.contentView.display.focusElement).tag == 36) {
                    screen.imageIndex = screen.imageNames.indexOf(focused);
                } else {
                    screen.imageIndex = -1;
                }

                Layout.showStatus("" + (screen.imageIndex + 1) + "/" + screen.getImageCount(), -1L);
                break;
            }
            case 163:
                navigateImage(163);
                break;
            case 164:
                navigateImage(164);
                break;
            case 212:
                // Acts only while no transfer is in progress. Nested content moves right, while
                // top-level content moves left and refreshes.
                if(this.progress < 0) {
                    if(this.contentView.display != null && this.contentView.display.depth != 0) {
                        this.contentView.moveRight();
                    } else if(this.contentView.display != null) {
                        this.contentView.moveLeft();
                        this.contentView.refresh();
                    }

                    DownloadManager.getCache().show(false);
                }
                break;
            case 216:
                MediaItem target;
                // The source is preferred and the link is the fallback. Items of type 2 load as
                // kind 3 and all others as kind 2.
                String address = (target = this.contentView.current()).source != null && target.source.length() > 0 ? target.source : target.link;
                byte kind = 2;
                if(target.type == 2) {
                    kind = 3;
                }

                this.parentPage.load((byte) kind, target.text, address, 0L, -1, null);
                break;
        }

        MediaItem last;
        // Items of types 4, 5 and 6 request a different Layout update from all other items, which
        // get the general one.
        if((last = this.contentView.current()) != null && (last.type == 6 || last.type == 5 || last.type == 4)) {
            Layout.dispatch((byte) 5, 1);
            return;
        }
        Layout.dispatch((byte) 11, Integer.MAX_VALUE);

    }

    private void openUrl(String url) {
        // A null address is ignored. Otherwise the address goes to AdBlocker and the parent moves
        // to string-table entry 268.
        if(url == null) {
            return;
        }
        AdBlocker.getInstance().process(url);
        this.navigateTo(StringTable.get(268), false);
    }

    public final void goBack() {
        super.host.refresh();
    }

    /**
     * Codes 510, 710 and 600 leave the switch and reach the connect message at the end. Other
     * codes return from inside their case.
     */
    public final void onStatusUpdate(int code, Vector stack) {
        String prefix = "";
        switch(code) {
            case 510:
            case 710:
                break;
            case 511:
            // Resets the counter to 0K at the start of a transfer.
            case 711: {
                String msg = "接收数据 0K";
                this.progress = 0;
                this.statusText = msg;
                return;
            }
            case 512:
            case 602:
            case 701:
            case 712:
                // Updates only while a transfer is active. When a non-zero total is given, the
                // percentage is received*100/total: "30" of "120" gives 25. Skipping a total of
                // "0" keeps the division from dividing by zero.
                if(this.progress >= 0 && stack != null) {
                    String title;
                    if(code == 602) {
                        title = "下载: ";
                    } else if(code == 701) {
                        title = "上传: ";
                    } else {
                        title = "接收数据 ";
                    }

                    String msg = title + stack.elementAt(0) + "K";
                    String total;
                    if(stack.size() > 1 && (total = (String) stack.elementAt(1)) != null && !total.equals("0")) {
                        msg = msg + "/" + stack.elementAt(1) + "K";
                        this.connectionFailed = false;
                        this.progress = 100 * Integer.parseInt((String) stack.elementAt(0)) / Integer.parseInt((String) stack.elementAt(1));
                    }
                    this.statusText = msg;
                    return;
                }
                return;
            case 513: {
                // Marks the wrapped title dirty so that getRenderedText wraps the new title even
                // if the font and key are unchanged.
                String title1 = (String) stack.elementAt(0);
                ImageViewScreen screen = this;
                this.textDirty = true;
                screen.title = title1;
                return;
            }
            case 515:
                this.progress = 0;
                this.statusText = "接收图片";
                return;
            case 516:
                if(stack != null) {
                    this.statusText = "接收图片 " + stack.elementAt(0) + "张";
                    return;
                }
                return;
            case 518:
            case 603:
            case 713: {
                this.progress = -1;
                MenuPage menu;
                // On completion, if a menu page not in menuMode 1 is on top, the parent page is
                // shown first. The host then pops the screen.
                if(super.host.currentScreen() instanceof MenuPage && 1 != (menu = (MenuPage) super.host.currentScreen()).menuMode) {
                    super.host.showPage(this.parentPage, true);
                }

                super.host.popScreen();
                return;
            }
            case 519:
                this.parentPage.cancel();
                return;
            case 600:
                prefix = "下载: ";
                break;
            case 601: {
                String msg = "下载: 0K";
                this.progress = 0;
                this.statusText = msg;
                return;
            }
            case 801:
                return;
            default:
                return;
        }

        // Reached by connect codes. Setting connectionFailed makes paintProgress advance the bar
        // on its own until real size data clears the flag.
        String msg = prefix + "连接网络";
        this.progress = 0;
        this.statusText = msg;
        this.connectionFailed = true;
        super.host.onConnectionFailed();

    }

    public final boolean tryOpen(String path) {
        return this.navigator.openTarget(path, false);
    }

    /**
     * Every redraw request in this class goes through host.popScreen.
     */
    public void requestRedraw() {
        super.host.popScreen();
    }

    /**
     * The command argument becomes the TextBox title and textBoxTitle becomes its initial
     * contents. A maxSize of 0 or less falls back to 256, and longer contents are cut to the
     * limit, since TextBox rejects text longer than its maximum size.
     */
    public final void showTextInput(String command, String textBoxTitle, boolean isExternal, String inputType, int maxSize) {
        int flags2 = 256;
        if(maxSize > 0) {
            flags2 = maxSize;
        }

        int flags;
        // The check uses the character 'n' (code 110). The value 2 is TextField.NUMERIC.
        if(inputType != null && inputType.toLowerCase().indexOf(110) != -1) {
            flags = 2;
        } else {
            flags = 0;
        }

        if(isExternal) {
            // In MIDP, 0x10000 is the TextField.PASSWORD modifier. It is combined with the NUMERIC
            // or ANY constraint chosen above.
            flags |= 0x10000;
        }

        if(command == null) {
            command = "";
        }

        if(textBoxTitle == null) {
            textBoxTitle = "";
        }

        if(textBoxTitle.length() > flags2) {
            textBoxTitle = textBoxTitle.substring(0, flags2);
        }

        Displayable node = new TextBox(command, textBoxTitle, flags2, flags);
        ((TextBox) node).addCommand(okCommand);
        ((TextBox) node).addCommand(backCommand);
        ((TextBox) node).addCommand(clearCommand);
        if(AdBlocker.getInstance().isEnabled()) {
            ((TextBox) node).addCommand(saveCommand);
        }

        ((TextBox) node).setCommandListener(this);
        super.host.pushDisplayable(node, true);
    }

    public final void showNotice(String url) {
        this.navigator.showEditBox(url);
    }

    public final void onErrorCode(int action, String url) {
        // The progress bar is reset for any code. Only 5013 and 5014 navigate, and they navigate
        // now only if this screen is the parent's current page. Otherwise the navigation is stored
        // for tick.
        this.progress = -1;
        if(action == 5014 || action == 5013) {
            if(this.parentPage.currentPage() == this) {
                int code = BrowserController.PAGE_ENTRY_TYPE;
                if(action == 5014) {
                    code = BrowserController.ERROR_TYPE;
                }

                this.navigator.openPageAt(url, 1, code);
            } else {
                this.pendingAction = action;
                this.pendingUrl = url;
            }

            super.host.popScreen();
        }
    }

    public final void onBackPressed() {
        DownloadManager.getCache().show(false);
        // A mode-1 overlay goes to state 1 and is marked pending. Without one, the parent page
        // switches to panel 3.
        if(this.overlay != null && this.overlay.mode == 1) {
            this.overlayPending = true;
            this.overlay.state = 1;
            this.requestRedraw();
        } else {
            this.parentPage.setPanel(3);
        }
    }

    public final void showInfoMessage(String message) {
        this.navigator.openPageAt(message, 1, BrowserController.PAGE_ENTRY_TYPE);
    }

    public final void showErrorMessage(String message) {
        this.navigator.openPageAt(message, 1, BrowserController.PAGE_ENTRY_TYPE);
    }

    public final void dismiss() {
        this.parentPage.setVisible(false);
    }

    public final void pauseNavigation() {
        this.navigator.showCookies();
    }

    public final void resumeNavigation() {
        this.navigator.showSearchForm();
    }

    /**
     * Back closes the dialog. OK inserts the typed text into the content view and then closes it.
     * Save passes the text box to AdBlocker. Clear empties the box but keeps it open.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command.equals(backCommand)) {
            super.host.closeDialog();
        } else if(command.equals(okCommand)) {
            this.contentView.insertText(((TextBox) displayable).getString());
            super.host.closeDialog();
        } else if(command.equals(saveCommand)) {
            AdBlocker.getInstance().process(displayable, this.navigator);
        } else if(command.equals(clearCommand)) {
            ((TextBox) displayable).setString("");
        }

    }

    /**
     * The overlay is laid out again and pinned to the new top before the content is resized,
     * because the content height subtracts the overlay's new height.
     */
    public void onBoundsChanged(int x, int y, int width, int height) {
        super.onBoundsChanged(x, y, width, height);
        if(this.overlay != null) {
            this.overlay.relayout();
            this.overlay.setPosition(0, super.viewport.y);
        }

        this.contentView.resize(width, height, this.overlay == null ? 0 : this.overlay.viewport.height);
    }

    public void attachPage(PageHost host) {
        this.parentPage = host;
        // The viewport is built from the host's bounds. The content view is created to fill it,
        // minus the overlay height or 0 when there is no overlay.
        super.viewport = new Viewport(host.bounds);
        this.contentView = DownloadManager.createPage(this, super.viewport.width, super.viewport.height, this.overlay == null ? 0 : this.overlay.viewport.height);
        Layout.invalidate(true);
    }

    public final void loadContent(String base, String path) {
        if(this.contentView != null) {
            // Passing null data makes the content view load from the address built from base and
            // path.
            this.contentView.loadBytes(UrlUtil.buildUrl(base, path), (byte[]) null);
        }
    }

    public final void loadBytes(String url, byte[] data) {
        if(this.contentView != null) {
            this.contentView.loadBytes(url, data);
        }
    }

    public final void submitRequest(String title, String url, String size, Hashtable params) {
        this.progress = -1;
        // An unparsable size is treated as 0. Online requests go to the page stack and offline
        // ones to plain navigation, and the host pops the screen either way.
        if(Settings.isOnline()) {
            long port = 0L;

            try {
                port = Long.parseLong(size);
            } catch (Exception e) {
            }

            this.navigator.pageStack.submit((byte) 2, title, url, port, -1, params);
        } else {
            this.navigator.navigate(url);
        }

        super.host.popScreen();
    }

    public final void openLink(String title, String url) {
        // Null and one fixed address are skipped. Any other address is registered with ReloadTask
        // and then synced.
        if(url != null && !url.equals("tencent://homepage/")) {
            ReloadTask.register(title, url);
            ReloadTask.sync(title, url);
        }
    }

    public final void forwardTouch(int x, int y, int width, int height) {
        // Reverses the conversion in handleEvent by adding back the viewport top and overlay
        // height. With y 100, top 20 and overlay 30, the host gets 150.
        int screenY = super.viewport.y + y;
        if(this.overlay != null) {
            screenY += this.overlay.viewport.height;
        }

        super.host.dispatchTouch(x, screenY, width, height);
    }

    public final boolean hidePopup() {
        // Returns false when the feature is off or no bookmarks are stored after loading them.
        // Otherwise it hides the parent page and returns true.
        if(!Settings.adEnabled) {
            return false;
        } else {
            Bookmarks.load();
            if(Bookmarks.entries.size() == 0) {
                return false;
            } else {
                this.parentPage.setVisible(false);
                return true;
            }
        }
    }

    public final boolean validateEntry(String name, String url) {
        if(!Settings.adEnabled) {
            return false;
        } else {
            int index;
            // An entry already present in Bookmarks returns false without a message. A new one
            // opens an alert with string 227 and returns true.
            if((index = Bookmarks.indexOf(name, url)) >= 0) {
                return false;
            } else {
                this.navigator.openPageAt(StringTable.get(227), 4, BrowserController.ALERT_TYPE);
                return true;
            }
        }
    }

    public final int getChecksum(byte[] data) {
        return BrowserController.parseShortCount(data);
    }

    public final void openMenu() {
        PageDisplay display = this.parentPage;
        display.command(128, -1);
    }

    public final void notifyParent() {
        this.parentPage.reset();
    }

    public final void appendInput(String text) {
        String selected = this.contentView.getSelectedText();
        boolean inserted;
        // Any current selection is placed before the new text: selection "ab" plus "c" inserts
        // "abc". The parent navigates only if the insert succeeds.
        if(inserted = this.contentView.insertText((selected == null ? "" : selected) + text)) {
            this.parentPage.goTo(StringTable.get(61), false);
        }

    }

    public final void saveContent(String name, String value) {
        this.navigator.startThread(name, value, this.navigator);
    }

    public final void handleBack() {
        // A mode-1 overlay is set to state 0 and marked pending only while the cache view is
        // hidden. Otherwise the pending mark is cleared and the cache shown.
        if(this.overlay != null && this.overlay.mode == 1 && !DownloadManager.getCache().isShown()) {
            this.overlay.state = 0;
            this.overlayPending = true;
        } else {
            this.hideOverlay();
        }
    }

    public final void hideOverlay() {
        this.overlayPending = false;
        CacheStore cache;
        (cache = DownloadManager.getCache()).show(true);
    }

    public final void clearOverlay() {
        this.overlayPending = false;
        if(this.overlay != null) {
            this.overlay.state = -1;
        }
    }

    public final void navigateTo(String text, boolean flag) {
        this.parentPage.goTo(text, flag);
    }

    public final void showOverlay(int kind, String text) {
        // A positive kind creates an overlay, in mode 2 for kind 1 and mode 1 for larger kinds,
        // and shrinks the content by its height. Zero or negative removes the overlay and gives
        // the full height back.
        if(kind > 0) {
            byte mode = 1;
            if(kind == 1) {
                mode = 2;
            }

            this.overlay = new Overlay((byte) mode, text, this.parentPage, this, false);
            this.overlay.setPosition(0, super.viewport.y);
            this.contentView.resize(super.viewport.width, super.viewport.height, this.overlay.viewport.height);
        } else {
            this.overlay = null;
            this.contentView.resize(super.viewport.width, super.viewport.height, 0);
        }

    }

    public final void resetView() {
        // The encoded path is saved as the start page before the overlay is removed. With no
        // overlay left, handleBack always takes its hideOverlay branch.
        Settings.setStartPage(Encoder.encode(this.contentView.getPath()));
        this.overlay = null;
        this.contentView.resize(super.viewport.width, super.viewport.height, 0);
        this.handleBack();
        this.requestRedraw();
    }

    public final void paintProgress(int x, int y, int w, int h, Graphics g) {
        // Draws nothing until a status message exists, so progress alone never shows a bar.
        if(this.statusText == null) {
            return;
        } else {
            String text = this.statusText + "...";
            Font font = Device.getFont();
            g.setFont(font);
            String fitted = ByteUtil.truncate(text, w, font, Settings.getColors());
            int frameColor = Device.palette[19];
            g.setColor(Device.palette[18]);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(frameColor);
            Layout.drawFrame(x, y, w, h, g);
            int filled;
            // Fill width is progress*(w-4)/100. At 50% with w 104 this is 50, and the filled
            // rectangle is drawn 2 px narrower.
            if((filled = this.progress * (w - 4) / 100) > 0) {
                g.setColor(Device.palette[25]);
                g.fillRect(x + 1, y + 1, filled - 2, h - 2);
            }

            int textColor = Device.palette[20];
            int edgeColor = Device.palette[21];
            int edgeColor2 = Device.palette[22];
            g.setColor(edgeColor);
            g.drawLine(x + filled - 1, y + 1, x + filled - 1, y + h - 2);
            g.setColor(edgeColor2);
            g.drawLine(x + filled, y + 1, x + filled, y + h - 2);
            g.setColor(textColor);
            Device.drawText(fitted.toString(), x + 3, y + (h - font.getHeight()) / 2, 20, g);
            Viewport savedClip = ByteUtil.saveClip(g);
            g.setClip(x, y, filled, h);
            ByteUtil.restoreClip(savedClip, g);
            // While the connection is marked failed, each call adds 4 until the value reaches 96.
            // From 0 it goes 4, 8 and so on up to 96, and then stops.
            if(this.progress < 96 && this.connectionFailed) {
                this.progress += 4;
            }
        }
    }

    public final void showFirstUseTip() {
        int tipFlags;
        // The tip shows only while its bit is clear in the stored flags. The bit is then written
        // back, so the tip appears once.
        if(((tipFlags = RecordStore.getInstance().getInt(524327)) &
                this.tipFlagMask) == 0) {
            String tip = StringTable.get(274);
            this.navigator.openPageAt(tip, 1, BrowserController.NOTICE_TYPE);
            RecordStore.getInstance().putInt(524327, tipFlags | this.tipFlagMask);
        }
    }

    public final void showMessageWithType(String message, int type) {
        byte style = 1;
        // Option messages use style 4 and every other type uses style 1.
        if(type == BrowserController.OPTION_TYPE) {
            style = 4;
        }

        this.navigator.openPageAt(message, style, type);
    }

    /**
     * Leaves image mode and empties the list. Command 161 calls this before it fills the list
     * again.
     */
    public final void resetImageState() {
        this.viewingImage = false;
        this.imageIndex = -1;
        this.imageOffsetY = 0;
        this.currentImage = null;
        this.imageNames.removeAllElements();
    }

    public final int getImageCount() {
        return this.imageNames.size();
    }

    /**
     * Moves one image forward or back with wraparound and drops the loaded image and scroll. With
     * three images, 2 goes to 0 and 0 goes to 2. With an empty list the index stays outside the
     * list, so paint draws only the background.
     */
    private void navigateImage(int direction) {
        switch(direction) {
            case 163:
                ++this.imageIndex;
                this.currentImage = null;
                this.imageOffsetY = 0;
                if(this.imageIndex >= this.getImageCount()) {
                    this.imageIndex = 0;
                }
                break;
            case 164:
                --this.imageIndex;
                this.currentImage = null;
                this.imageOffsetY = 0;
                if(this.imageIndex < 0) {
                    this.imageIndex = this.getImageCount() - 1;
                }
        }

        Layout.showStatus("" + (this.imageIndex + 1) + "/" + this.getImageCount(), -1L);
        this.requestRedraw();
    }

    /**
     * Has a side effect: when an image is loaded, maxScroll is refreshed from its height.
     * Scrolling is allowed only when the image is taller than the viewport.
     */
    private boolean canScroll() {
        boolean scroll = false;
        if(this.currentImage != null) {
            this.maxScroll = this.currentImage.getHeight() - super.viewport.height;
        }

        if(this.maxScroll > 0) {
            scroll = true;
        }

        return scroll;
    }

    public final void openHomePage() {
        this.navigator.showPageSize(1);
    }

    public final void handleResult(Vector results) {
        this.navigator.finishLoad(this, results);
    }

    public final void flushStorage() {
        this.navigator.showSnapshot();
    }

    public final void onDataReceived(byte[] data) {
        this.navigator.loadSession(data);
    }

    public final void releaseOverlay() {
        // The parent's popup is hidden and then dropped, so a second call does nothing.
        if(this.parentPage != null && ((PageDisplay) this.parentPage).popup != null) {
            ((PageDisplay) this.parentPage).popup.show(false);
            ((PageDisplay) this.parentPage).popup = null;
        }

    }

    /**
     * Returns the cached wrapped title unless one of the listed conditions forces a new wrap,
     * which then updates all four cache fields together.
     */
    public final String getRenderedText(short x) {
        // 判定是否需要重新渲染：
        // 1. 缓存为空 (首次调用)
        // 2. 字号模式变了
        // 3. key 变了
        // 4. 或者标题本身变了 (textDirty)
        if (this.cachedText == null || this.cachedMode != Settings.fontSize || this.cachedKey != x || this.textDirty) {
            String title = this.getTitle();
            this.cachedText = ByteUtil.wrapText(title, x, Device.getFont(), Settings.getColors());
            this.cachedMode = Settings.fontSize;
            this.cachedKey = x; // 记录当前的 key
            this.textDirty = false;
        }

        return this.cachedText;
    }
}
