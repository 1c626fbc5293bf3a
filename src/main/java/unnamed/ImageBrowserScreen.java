/*
 * Presents one browser page inside a host. It routes input events and numeric commands to a
 * PageController (contentList), paints either that page or a full-screen image viewer, and turns
 * network callbacks into status text and a progress percentage. setItem must run before the
 * methods that touch contentList or bounds, because it creates both. Image viewing is a separate
 * mode: command 161 collects the page's image URLs into imageUrls, navigateImage steps through
 * them, and paint loads and caches the current one. An optional OverlayMenu sits at the top,
 * shifting input coordinates, paint translation and the list's view height by its own height.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as the host-facing widget and as the callback target for file, data, command and update
 * notifications. Most callbacks either forward to navigator or item, or update loadProgress,
 * statusText and the image-view fields.
 */
public class ImageBrowserScreen extends Widget implements Host, FileTarget, CommandListener, DataReceiver, Updatable {
  /**
   * Receives alerts, link opening, visit counters and dialogs that this screen does not handle
   * itself.
   */
  private BrowserController navigator;
  /**
   * Created by setItem; until then any method that dereferences it fails.
   */
  public PageController contentList;
  /**
   * Holds -1 while idle and 0..100 while loading; drawProgressBar reads it and adds to it, and
   * several callbacks reset it to -1.
   */
  public int loadProgress;
  /**
   * Text drawn inside the progress bar; drawProgressBar draws nothing while it is null.
   */
  private String statusText;
  /**
   * Set while only a "connecting" status is known; drawProgressBar advances loadProgress by 4 per
   * paint only while this is true.
   */
  private boolean connecting;
  /**
   * The four commands are static, so every TextBox built by addEntry shares the same instances,
   * and commandAction tells them apart with equals.
   */
  private static Command backCommand = new Command(Menu.getCaption(1), Command.BACK, 2);
  private static Command okCommand = new Command(Menu.getCaption(0), Command.SCREEN, 1);
  private static Command infoCommand = new Command(Menu.getCaption(18),
      Command.SCREEN, 3);
  private static Command clearCommand = new Command(Menu.getCaption(10),
      Command.SCREEN, 4);
  /**
   * pendingUrl and pendingAction hold an alert that setText could not show because this screen was
   * not current; updateState shows it and clears both.
   */
  private String pendingUrl;
  private int pendingAction;
  /**
   * When non-null, the overlay is painted above the page, and every y coordinate for input,
   * painting and redraw regions is offset by its height.
   */
  private OverlayMenu overlay;
  /**
   * Records whether the overlay should stay active; updateState and handleMenuBack use it to
   * choose between disabling the project dialog and cancelling the overlay.
   */
  private boolean overlayPending;
  private String title;
  protected ListScreen item;
  
  // 图片显示相关
  protected boolean imageMode ;           // 是否处于图片显示模式
  /**
   * Position in imageUrls; -1 means no current image, and paint draws nothing unless it is within
   * 0..size-1.
   */
  private int imageIndex;                // 当前图片索引
  /**
   * Vertical shift applied when drawing the image; 0 or above shows the top, negative values
   * scroll down, clamped to about -maxScrollY-4..4.
   */
  private int imageOffsetY;              // 图片Y轴偏移量（用于上下移动视野）
  /**
   * Caches the decoded image so paint does not reload it; set to null on every navigation so the
   * next paint fetches the new index.
   */
  private Image currentImage;            // 当前加载的图片
  /**
   * cachedText, cachedTextTheme and cachedTextSize memoise the truncated title in getCachedText;
   * textDirty forces a rebuild after the title changes.
   */
  private String cachedText;
  private byte cachedTextTheme;
  private short cachedTextSize;
  private boolean textDirty;
  /**
   * Records where a touch began in image mode, so the release handler can measure horizontal swipe
   * distance.
   */
  private int touchStartX ;               // 触摸起始X坐标
  private int touchLastY ;               // 上次触摸Y坐标
  /**
   * Bit mask tested against the stored hint flags in repaint2, so each hint bit is shown only
   * once.
   */
  private int hintFlag ;                 // 提示显示标志
  private Vector imageUrls; // 按页面顺序的图片URL列表
  /**
   * Image height minus view height, recomputed by canScrollImage; when it is not positive the
   * image fits and cannot scroll.
   */
  private int maxScrollY ; // 图片最大滚动高度

  /**
   * Puts the screen in its idle state: no load in progress, no pending alert, no selected image
   * and an empty image list. contentList stays null until setItem runs.
   */
  public ImageBrowserScreen(String title, BrowserController navigator) {
    this.loadProgress = -1;
    this.pendingUrl = null;
    this.pendingAction = -1;
    this.imageIndex = -1;
    this.textDirty = true;
    this.touchStartX = 0;
    this.touchLastY = 0;
    this.hintFlag = 1;
    this.imageUrls = new Vector();  // 按页面顺序的Url链接列表
    this.maxScrollY = 0;
    this.title = title;
    this.navigator = navigator;
  }

  public final String getTitle() {
    // Returns the empty string rather than null, so callers such as getCachedText can truncate it
    // without a check.
    return this.title == null ? "" : this.title;
  }

  public final void onBoundsChanged() {
  }

  public void handleKey(int key) {
    // Key input is handled as a command with no argument, using the same switch as menu commands.
    this.onCommand(key, -1);
  }

  /**
   * Returns true when the event was consumed. A type-1 overlay sees every event first and can
   * consume it. For an event of type 260, a point inside the overlay marks it pending and a point
   * outside re-enables the project dialog. The remaining handling depends on imageMode: in image
   * mode touches drag or swipe the picture and keys page or scroll it, otherwise they go to
   * contentList according to its mode.
   */
  public boolean onEvent(InputEvent event) {
    int i = 0;
    if (this.overlay != null && this.overlay.type == 1) {
      if (event.getEventType() == 260) {
        if (this.overlay.bounds.contains(event.wParam, event.lParam)) {
          this.overlayPending = true;
        } else {
          this.overlayPending = false;
          ProgressDialog project = AppManager.getProject();
          project.setEnabled(true);
        }
      }
      boolean rc = this.overlay.onEvent(event);
      if (rc) {
        return true;
      }
    }
    // Converts the screen y into list-relative y by removing this widget's top and, if present,
    // the overlay height above the page.
    int y = event.lParam - this.bounds.y;
    if (this.overlay != null) {
      y -= this.overlay.bounds.height;
    }
    switch (event.getEventType()) {
      case 260:
        if (this.imageMode) {
          // In image mode a press only records the start point; nothing moves until the drag or
          // release events arrive.
          this.touchStartX = event.wParam;
          this.touchLastY = y;
        } else {
          i = this.contentList.pointerPressed(event.wParam, y) ? 1 : 0;
        }
        break;
      case 261:
        if (this.imageMode) {
          // 拖动图片（触摸模式）
          if (this.canScrollImage()) {
            // Drag moves the image by the finger's vertical delta since the previous event.
            // Example: image 500 high, view 300, maxScrollY 200; dragging up 250 px from 0 gives
            // -250, and -250+200 < 0 clamps to -204.
            int deltaY = y - this.touchLastY;
            this.imageOffsetY += deltaY;
            // 限制偏移范围
            if (this.imageOffsetY > 4) {
              this.imageOffsetY = 4; // 到达顶部
            }
            if (this.imageOffsetY + this.maxScrollY < 0) {
              this.imageOffsetY = -this.maxScrollY - 4; // 到达底部
            }
            // Updated after every move, so each drag event applies only its own increment and not
            // the total since the press.
            this.touchLastY = y;
            this.onBoundsChangedCanvas();
          }
        } else {
          i = this.contentList.pointerDragged(event.wParam, y) ? 1 : 0;
        }
        break;
      case 262:
        if (this.imageMode) {
          int releaseX = event.wParam;
          // A release more than a third of the width away horizontally, in either direction,
          // advances to the next image. For a 240-wide view a swipe needs over 80 px; shorter
          // moves count as drags.
          if (Math.abs(releaseX - this.touchStartX) > this.bounds.width / 3) {
            this.handleKey(163);
          }
          this.touchStartX = 0;
          this.touchLastY = 0;
        } else {
          i = this.contentList.pointerReleased(event.wParam, y) ? 1 : 0;
        }
        break;
      case 257: {
        boolean keyHandled;
        // 如果正在显示图片，处理图片浏览
        if (this.imageMode) {
          // 1键作为左键，4键作为右键
          if (event.wParam == 49 && Config2.touchMode) {
            this.navigateImage(164);
          }
          if (event.wParam == 52 && Config2.touchMode) {
            this.navigateImage(163);
          }
          // The lParam values 2 and 5 page between images, and 1 and 6 scroll by 20 px. Scrolling
          // happens only when canScrollImage reports a positive maxScrollY.
          if (event.lParam == 1 || event.lParam == 6 ||
              event.lParam == 2 || event.lParam == 5) {
            int key = event.lParam;
            boolean canScroll = this.canScrollImage();
            if (key == 2) {
              this.navigateImage(164);
            } else if (key == 5) {
              this.navigateImage(163);
            } else {
              if (key == 1 && canScroll && this.maxScrollY > 0) {
                // 向下移动视野（显示上方内容）
                this.imageOffsetY += 20;
                // Scrolling up snaps to 4 as soon as the offset reaches 0, so the top of the image
                // rests 4 px below the view's top.
                if (this.imageOffsetY >= 0) {
                  this.imageOffsetY = 4; // 到达顶部
                }
              }
              if (key == 6 && canScroll && this.maxScrollY > 0) {
                // 向上移动视野（显示下方内容）
                this.imageOffsetY -= 20;
                // Example: maxScrollY 200, offset -190; subtracting 20 gives -210, and 200-210 <=
                // 0, so the offset clamps to -204.
                if (this.maxScrollY + this.imageOffsetY <= 0) {
                  this.imageOffsetY = -this.maxScrollY - 4; // 到达底部
                }
              }
              this.onBoundsChangedCanvas();
            }
          }
          // 0键缩放图片
          if (event.wParam == 48) {
            this.navigator.cycleZoom();
            this.onBoundsChangedCanvas();
          }
          // In image mode every key counts as consumed, so keys never reach contentList while an
          // image is shown.
          keyHandled = true;
        } else if (this.contentList.mode == 101) {
          // Without touch mode, a wParam of 53 is rewritten to lParam 8, so that key takes the
          // handleBackKey path below.
          if (!Config2.touchMode && 53 == event.wParam) {
            event.lParam = 8;
          }
          if (event.lParam == 8) {
            keyHandled = this.contentList.handleBackKey();
          } else if (this.host.isMenuKey(event.wParam)) {
            this.item.onCommand(53, -1);
            keyHandled = true;
          } else if (this.host.isFireKey(event.wParam)) {
            if (this.contentList.hasPrevEntry()) {
              this.contentList.goBack();
            }
            keyHandled = true;
          } else {
            keyHandled = false;
          }
        } else {
          // Modes 102 and 103 route lParam 8 to leaving the option or edit state. Every other key
          // goes to option or text handling, and mode 103 treats the menu key as delete. Any other
          // mode ignores the key, but the event still counts as consumed.
          switch (this.contentList.mode) {
            case 102:
              if (event.lParam == 8) {
                this.contentList.selectPrevOption();
              } else {
                this.contentList.handleMenuKey(event.lParam);
              }
              break;
            case 103:
              if (event.lParam == 8) {
                this.contentList.cancelEdit();
              } else if (this.host.isMenuKey(event.wParam)) {
                this.contentList.deleteChar();
              } else {
                this.contentList.handleTextKey(event.wParam, event.lParam);
              }
              break;
            default:
              break;
          }
          keyHandled = true;
        }
        i = keyHandled ? 1 : 0;
        break;
      }
      default:
        break;
    }

    return i != 0;
  }

  /**
   * Draws the overlay at the top and translates the graphics context down by its height before
   * drawing the page or image. Every exit path undoes the translation, because a Graphics
   * translation persists for later drawing.
   */
  public void paint(Graphics g) {
    int yOffset = 0;
    if (this.overlay != null) {
      yOffset = this.overlay.bounds.height;
      this.overlay.paint(g);
    }

    g.translate(0, yOffset);
    // 图片显示模式
    if (this.imageMode) {
      g.setColor(0x000000); // 默认黑色背景
      g.fillRect(0, 0, this.bounds.width, this.bounds.height); // 清空屏幕
      if (this.currentImage == null) {
        // The image is resolved lazily. It is first looked up in the page state's params table
        // keyed by URL, and loaded through AppManager only when it is absent there.
        if (this.imageIndex < this.imageUrls.size() && this.imageIndex >= 0) {
          Image img = null;
          String imageUrl = (String) this.imageUrls.elementAt(this.imageIndex);
          if (imageUrl != null) {
            img = (Image) this.contentList.currentState.params.get(imageUrl);
            if (img == null) {
              img = AppManager.loadImage(imageUrl);
            }
          }
          this.currentImage = img;
        }
      }

      if (this.currentImage == null) {
        // If no image could be obtained, the black background stays visible. The translation is
        // still reversed before returning.
        g.translate(0, -yOffset);
        return;
      }
      // The image is centred; negative offsets are clamped to 0 so that an image larger than the
      // view is anchored at its top-left, and imageOffsetY then scrolls it.
      int x = (this.bounds.width - this.currentImage.getWidth()) / 2;
      int y = (this.bounds.height - this.currentImage.getHeight()) / 2;

      x = Math.max(x, 0);
      y = Math.max(y, 0);

      Rect clipRect = new Rect(0, 0, this.bounds.width, this.bounds.height);
      Draw.drawImage(this.currentImage, g, x, y + this.imageOffsetY, clipRect);
      g.setColor(Fonts.colors[14]);
      // The scrollbar thumb is two thirds of the view height and travels over the remaining third.
      // Example: view 300, image 500, offset -100 gives 100*100/200 = 50 percent, then 50*100/100
      // = 50 px from the top, with a 200 px thumb.
      if (this.currentImage.getHeight() > this.bounds.height) {
        // 滚动条
        int w = 4;
        int h = this.bounds.height;
        h <<= 1;
        h /= 3;
        int top = -this.imageOffsetY * 100 / (this.currentImage.getHeight() - this.bounds.height);
        top = top * (this.bounds.height / 3) / 100;
        g.fillRoundRect(this.bounds.width - w, top, w, h, 4, 4);
      }

    } else {
      this.contentList.paint(g);
    }

    g.translate(0, -yOffset);
  }

  public void refresh() {
    this.contentList.clearSelection();
  }

  /**
   * Runs when the screen is shown or updated. It refreshes list highlighting, then either keeps a
   * pending overlay with the project dialog disabled or cancels the overlay, and finally shows any
   * alert that setText deferred.
   */
  public void updateState() {
    if (this.item.selectedIndex == 0) {
      MediaUtil.mediaFlags = 2;
    }

    this.contentList.highlightMatches();
    this.contentList.close();
    // layoutMode 3 is the state hideProgress puts the item into. In that mode the overlay and
    // project dialog are left as they are.
    if (this.item.layoutMode != 3) {
      if (this.overlay != null && this.overlayPending) {
        ProgressDialog project = AppManager.getProject();
        project.setEnabled(false);
      } else {
        this.cancelOverlay();
      }
    }

    if (this.pendingAction != -1 && this.pendingUrl != null) {
      int dialogMsg = BrowserController.mediaDialogId;
      // Same choice as in setText: event 5014 uses the network error dialog and other events use
      // the media dialog.
      if (this.pendingAction == 5014) {
        dialogMsg = BrowserController.networkErrorId;
      }

      this.navigator.showAlert(this.pendingUrl, 1, dialogMsg);
      this.pendingUrl = null;
      this.pendingAction = -1;
    }

  }

  public final void releaseList() {
    AppManager.removeScene(this.contentList);
  }

  /**
   * Dispatches a command number to list navigation, clipboard copying, link opening, dialogs or
   * the image viewer. A type-1 overlay can consume the command first. After the switch, every
   * command, including unknown ones, refreshes the bottom hint according to whether the focused
   * item is textual.
   */
  public void onCommand(int command, int arg) {
    if (this.overlay != null && this.overlay.type == 1 && this.overlay.handleKey(command)) {
      return;
    }

    switch (command) {
      case 2:
        if (this.item.currentIndex() != 0) {
          if (((BaseScreen) this.item).subMenu != null) {
            this.host.addRedrawArea(((BaseScreen) this.item).subMenu.getBounds());
          }
          this.contentList.submitPending();
        }
        break;
      case 10:
        if (this.contentList.goForward()) {
          Draw.showHint((byte) 10, 3);
        }
        // Counts the forward action under a different key depending on navigator.touchMode; other
        // modes are not counted.
        if (this.navigator.touchMode == 0) {
          this.navigator.incrementVisit("otherforward");
        } else if (this.navigator.touchMode == 1) {
          this.navigator.incrementVisit("mforward");
        }
        break;
      case 19:
        // Several cases only leave select mode when it is active, instead of performing their
        // navigation. Others do nothing at all while select mode is on.
        if (this.item.selectMode) {
          this.item.exitSelectMode();
        } else if (-1 != this.contentList.scrollDownStep()) {
          Draw.showHint((byte) 4, 3);
        }
        break;
      case 20:
        if (!this.item.selectMode) {
          if (-1 != this.contentList.scrollUp(false)) {
            Draw.showHint((byte) 3, 3);
          }
        }
        break;
      case 21:
        if (this.item.selectMode) {
          this.item.exitSelectMode();
        } else {
          this.contentList.scrollToBottom();
        }
        break;
      case 22:
        if (!this.item.selectMode) {
          this.contentList.scrollToTop();
        }
        break;
      case 23:
        if (!this.item.selectMode) {
          if (-1 != this.contentList.selectPrevious()) {
            Draw.showHint((byte) 1, 10);
          }
        }
        break;
      case 24:
        if (this.item.selectMode) {
          this.item.exitSelectMode();
        } else if (-1 != this.contentList.selectNext()) {
          Draw.showHint((byte) 2, 10);
        }
        break;
      case 25:
        if (!this.item.selectMode) {
          ListEntry entry = this.contentList.nextSelectable();
          int fontHeight = Config2.getFont(Config2.fontId).getHeight();
          // In touch mode, when no selectable entry exists or the next one lies more than a font
          // height outside the view, the list scrolls a small step instead of a full page.
          // noConfirm turns off that check.
          if (Config2.touchMode && (entry == null || entry.y + entry.height + fontHeight < 0)
              && !Config2.noConfirm) {
            this.contentList.scrollUp(true);
          } else if (-1 != this.contentList.scrollUpPage()) {
            Draw.showHint((byte) 14, 8);
          }
        }
        break;
      case 26:
        if (this.item.selectMode) {
          this.item.exitSelectMode();
        } else {
          ListEntry entry = this.contentList.previousSelectable();
          int fontHeight = Config2.getFont(Config2.fontId).getHeight();
          // Mirror of case 25 for downward paging: an entry starting more than a font height below
          // the view also triggers only a single step.
          if (Config2.touchMode && (entry == null || entry.y - fontHeight > this.bounds.height)
              && !Config2.noConfirm) {
            this.contentList.scrollDownStep();
          } else if (-1 != this.contentList.scrollDownPage()) {
            Draw.showHint((byte) 15, 8);
          }
        }
        break;
      case 30:
        this.openUrl2(this.contentList.currentText());
        break;
      case 31:
        this.openUrl2(this.contentList.currentTitle());
        break;
      case 32:
        this.openUrl2(this.contentList.getSelectedItemInfo().src);
        break;
      case 33: {
        String s = this.contentList.currentInputText();
        if (s != null) {
          Platform.getInstance().openInput(this, this.navigator);
        }
        break;
      }
      case 50:
      case 159: {
        ListEntry entry = this.contentList.getSelectedItemInfo();
        if (entry != null && entry.src != null) {
          // Command 159 forces the link into a new tab, while 50 lets the navigator decide. The
          // code cache is written only when the link opened and item.selectedIndex is 0.
          boolean forceNewTab = command == 159;
          boolean opened = this.navigator.openLink(entry.src, forceNewTab);
          if (opened && this.item.selectedIndex == 0) {
            MediaUtil.cacheCode((byte) 2, (byte) 0, entry.src);
          }

          if (opened) {
            this.contentList.clearFocus();
          }
          if (forceNewTab) {
            if (this.navigator.touchMode == 1) {
              this.navigator.incrementVisit("mbopen");
            } else if (this.navigator.touchMode == 3) {
              this.navigator.incrementVisit("fbopen");
            }
          }
        }
        break;
      }
      case 72:
        this.openUrl2(this.contentList.getSelectedItemInfo().text);
        break;
      case 73:
        this.openUrl2(this.contentList.getSelectedItemInfo().url);
        break;
      case 92:
        this.contentList.cancelEdit();
        break;
      case 93:
        this.contentList.deleteChar();
        break;
      case 94:
        this.contentList.selectPrevOption();
        break;
      case 95:
        this.contentList.selectNextOption();
        break;
      case 96:
        this.contentList.flushState();
        this.loadProgress = -1;
        this.host.redrawAll();
        break;
      case 97:
        if (this.contentList.goBack()) {
          Draw.showHint((byte) 6, 2);
        }
        break;
      case 111: {
        ListEntry entry = this.contentList.getSelectedItemInfo();
        // In image mode the save dialog gets the current image URL with an empty name and size 0.
        // Nothing opens if the index is out of range or the URL is empty.
        if (this.imageMode) {
          String imageUrl = "";
          if (this.imageIndex >= 0 && this.imageIndex < this.imageUrls.size()) {
            imageUrl = (String) this.imageUrls.elementAt(this.imageIndex);
          }
          if (imageUrl != null && imageUrl.length() > 0) {
            this.item.openFileDialog((byte) 1, "", imageUrl, 0L, -1, null);
          }
        } else {
          this.item.openFileDialog((byte) 1, entry.text, entry.url,
              entry.contentLength, -1, null);
        }
        break;
      }
      case 115:
        this.item.openFileDialog((byte) 4, this.contentList.currentBaseUrl(), this.contentList.currentTitle(),
            0L, this.item.currentIndex(), null);
        break;
      case 119:
        this.contentList.close2();
        break;
      // Builds the ordered, duplicate-free list of page images. It keeps elements of type 36 whose
      // URL (key 148, falling back to key 110) yields non-empty data and whose width or height
      // exceeds 32. It then selects the focused element's image, so the status shows for example
      // "3/5", or "0/5" when the focus is not in the list.
      case 161: { // 进入图片浏览模式
        // 清空之前的图片列表
        this.reset();
        this.imageMode = true;
        // 先遍历整个页面中的所有图片元素，构建按顺序的图片列表
        if (this.contentList.currentState != null && this.contentList.currentState.items != null) {
          int count = this.contentList.currentState.items.size();
          for (int i = 0; i < count; i++) {
            Element tr = (Element) this.contentList.currentState.items.elementAt(i);
            if (tr != null && tr.type == 36) {
              String url, imgUrl;
              imgUrl = tr.getString((short) 148);
              url = tr.getString((short) 110);
              if (imgUrl == null || imgUrl.length() <= 0) {
                imgUrl = url;
              }
              if (imgUrl != null && imgUrl.length() > 0) {
                byte[] data = AppManager.loadBytes(imgUrl);
                if (data != null && data.length > 0) {
                  if (tr.width > 32 || tr.height > 32) {
                    // 检查是否已在列表中
                    boolean found = false;
                    // Linear search keeps the first occurrence. An image repeated on the page
                    // appears once, at its earliest position.
                    for (int j = 0; j < this.imageUrls.size(); j++) {
                      String m = (String) this.imageUrls.elementAt(j);
                      if (m != null && imgUrl.equals(m)) {
                        found = true;
                        break;
                      }
                    }
                    if (!found) {
                      this.imageUrls.addElement(imgUrl);
                    }
                  }
                }
              }
            }
          }
        }
        String img = null, url;
        if (this.contentList.currentState != null && this.contentList.currentState.focusItem != null) {
          img = this.contentList.currentState.focusItem.getString((short) 148);
          url = this.contentList.currentState.focusItem.getString((short) 110);
          if (img == null || img.length() <= 0) {
            img = url;
          }
        }
        // The focused element's URL counts only when that element is itself an image (type 36).
        // Otherwise no image is selected, and nothing is drawn until the user navigates.
        if (img != null && this.contentList.currentState.focusItem.type == 36) {
          this.imageIndex = this.imageUrls.indexOf(img);
        } else {
          this.imageIndex = -1;
        }
        Draw.showStatus(this.imageIndex + 1 + "/" + this.getImageCount(), -1L);
        break;
      }
      case 163: // 下一张图片
        this.navigateImage(163);
        break;
      case 164: // 上一张图片
        this.navigateImage(164);
        break;
      case 212:
        // Acts only when no load is running. A list scrolled away from the top jumps back to it,
        // and a list already at the top jumps to the bottom and refreshes.
        if (this.loadProgress < 0) {
          if (this.contentList.currentState != null && this.contentList.currentState.scrollY != 0) {
            this.contentList.scrollToTop();
          } else if (this.contentList.currentState != null) {
            this.contentList.scrollToBottom();
            this.contentList.refresh();
          }
          ProgressDialog project = AppManager.getProject();
          project.setEnabled(false);
        }
        break;
      case 216: {
        ListEntry entry = this.contentList.getSelectedItemInfo();
        // Uses the entry's URL, falling back to src when the URL is null or empty. Entries of type
        // 2 are saved with dialog type 3 instead of 2.
        String url = (entry.url == null || entry.url.length() <= 0) ? entry.src : entry.url;
        int favType = 2;
        if (entry.type == 2) {
          favType = 3;
        }
        this.item.openFileDialog((byte) favType, entry.text, url, 0L, -1, null);
        break;
      }
      default:
        break;
    }
    if (this.contentList.isFocusItemTextual()) {
      Draw.showHint((byte) 5, 1);
    } else {
      Draw.showHint((byte) 11, 2147483647);
    }
  }

  /**
   * Copies the given text to the platform clipboard and confirms with popup caption 268. A null
   * link does nothing.
   */
  private void openUrl2(String link) {
    if (link == null) {
      return;
    } else {
      Platform.getInstance().setClipboard(link);
      this.setFlag(Menu.getCaption(268), false);
      return;
    }
  }

  /**
   * Shifts a list-relative region into host coordinates before asking for a redraw: by 8 px in
   * layoutMode 1, or by the item's title bar height otherwise.
   */
  public final void applyRegion(Rect region) {
    if (this.item.layoutMode == 1) {
      region.y += 8;
    } else {
      region.y += this.item.titleBarHeight;
    }

    this.host.addRedrawArea(region);
  }

  /**
   * Turns network and download events into statusText and loadProgress. Start events (510, 600,
   * 710) fall out of the switch into the shared "connecting" block at the end, which sets
   * connecting so drawProgressBar animates progress. Byte-count events replace that animation with
   * a real percentage once a total is known.
   */
  public final void setItems(int event, Vector values) {
    String prefix = "";
    switch (event) {
      case 510:
      case 710:
        break;
      case 511:
      case 711: {
        String text = "接收数据 0K";
        this.loadProgress = 0;
        this.statusText = text;
        return;
      }
      case 512:
      case 602:
      case 701:
      case 712:
        // Counts are ignored unless a load is active (loadProgress >= 0). values[0] is received
        // kilobytes, and an optional values[1] is the total as a string. Example: "30" of "120"
        // gives 30*100/120 = 25 percent and stops the connecting animation.
        if (this.loadProgress >= 0 && values != null) {
          String text;
          if (event == 602) {
            text = "下载: ";
          } else if (event == 701) {
            text = "上传: ";
          } else {
            text = "接收数据 ";
          }

          text = text + values.elementAt(0) + "K";
          String total;
          // A total of "0" or a missing total leaves loadProgress alone, so only the received
          // count is shown.
          if (values.size() > 1 && (total = (String) values.elementAt(1)) != null
              && !total.equals("0")) {
            text = text + "/" + values.elementAt(1) + "K";
            this.connecting = false;
            // Both values are parsed with Integer.parseInt, so they must be decimal integer
            // strings; anything else throws NumberFormatException.
            this.loadProgress = Integer.parseInt((String) values.elementAt(0))
                * 100 / Integer.parseInt((String) values.elementAt(1));
          }

          this.statusText = text;
        }
        return;
      case 513:
        this.textDirty = true;
        // Marking textDirty makes getCachedText rebuild the truncated title at its next call.
        this.title = (String) values.elementAt(0);
        return;
      case 515:
        this.loadProgress = 0;
        this.statusText = "接收图片";
        return;
      case 516:
        if (values != null) {
          this.statusText = "接收图片 " + values.elementAt(0) + "张";
        }
        return;
      case 518:
      case 603:
      case 713:
        // The load is over; under the lock drawProgressBar takes, so a paint running now cannot
        // add its 4% to -1 and leave the tab loading (progress bar and "stop" key) for good.
        synchronized (this) {
        this.connecting = false;
        this.loadProgress = -1;
        }
        // When loading ends while a splash screen is current, the page's item screen replaces it,
        // unless the splash is in mode 1.
        if (this.host.getCurrentScreen() instanceof SplashScreen) {
          SplashScreen splash;
          if (1 != (splash = (SplashScreen) this.host.getCurrentScreen()).mode) {
            this.host.showScreen(this.item, true);
          }
        }
        this.host.redrawAll();
        return;
      case 519:
        this.item.exitSelectMode();
        return;
      case 600:
        prefix = "下载: ";
        break;
      case 601: {
        String text = "下载: 0K";
        this.loadProgress = 0;
        this.statusText = text;
        return;
      }
      case 801:
        return;
      case 888:
        // Refreshes the cached resource code, then repaints only the bottom bar strip of the item
        // rather than the whole screen.
        Config2.cachedResource = MediaUtil.takeCacheCode(Config2.getResourcePath());
        ((Canvas) this.host).repaint(0, this.item.bounds.height - Draw.barHeight,
            this.item.bounds.width, Draw.barHeight);
        return;
      default:
        return;
    }
    String text = prefix + "连接网络";
    this.loadProgress = 0;
    this.statusText = text;
    this.connecting = true;
    this.host.requestBottomRedraw();
  }

  public final boolean isLoaded(String url) {
    return this.navigator.openLink(url, false);
  }

  public void onBoundsChangedCanvas() {
    this.host.redrawAll();
  }

  /**
   * Opens a native TextBox for editing a form field. maxSize falls back to 256 when not positive,
   * and the initial text is cut to that length, because the MIDP TextBox constructor rejects text
   * longer than its maximum size.
   */
  public final void addEntry(String title, String text, boolean password, String mode, int maxSize) {
    int maxLength = 256;
    if (maxSize > 0) {
      maxLength = maxSize;
    }
    int constraints;
    // 模式中含 'n' 时使用数字输入
    if (mode != null && mode.toLowerCase().indexOf(110) != -1) {
      // Constraint 2 is TextField.NUMERIC and 0x10000 is the PASSWORD modifier, combined with a
      // bitwise OR so that a password can also be numeric.
      constraints = 2;
    } else {
      constraints = 0;
    }
    if (password) {
      constraints |= 0x10000;
    }
    if (title == null) {
      title = "";
    }
    if (text == null) {
      text = "";
    }
    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }
    TextBox textBox = new TextBox(title, text, maxLength, constraints);
    textBox.addCommand(okCommand);
    textBox.addCommand(backCommand);
    textBox.addCommand(clearCommand);
    // The info command is added only when the platform reports it is available, so commandAction
    // reaches that branch only in that case.
    if (Platform.getInstance().isAvailable()) {
      textBox.addCommand(infoCommand);
    }
    textBox.setCommandListener(this);
    this.host.showScreen(textBox, true);
  }

  /**
   * Besides showing the popup, one particular caption (number 300) is also counted as a visit.
   */
  public final void setFlag(String key, boolean flag) {
    this.item.showPopup(key, flag);
    if (key.equals(Menu.getCaption(300))) {
      this.navigator.incrementVisit("skn_num");
    }
  }

  public final void showMessage(String text) {
    this.navigator.showAlert(text, 1, BrowserController.mediaDialogId);
  }

  /**
   * Only events 5013 and 5014 raise an alert. Other events merely end loading. If this screen is
   * not the item's current one, the alert is stored for updateState instead of being shown now.
   */
  public final void setText(int event, String url) {
    this.loadProgress = -1;
    if (event == 5014 || event == 5013) {
      if (this.item.currentItem() == this) {
        int dialogMsg = BrowserController.mediaDialogId;
        if (event == 5014) {
          dialogMsg = BrowserController.networkErrorId;
        }
        this.navigator.showAlert(url, 1, dialogMsg);
      } else {
        this.pendingAction = event;
        this.pendingUrl = url;
      }
      this.host.redrawAll();
    }
  }

  /**
   * Disables the project dialog. A type-1 overlay then takes result 1 and stays pending; with no
   * such overlay, the item moves to layout mode 3.
   */
  public final void hideProgress() {
    AppManager.getProject().setEnabled(false);
    if (this.overlay != null && this.overlay.type == 1) {
      this.overlayPending = true;
      this.overlay.result = 1;
      this.onBoundsChangedCanvas();
      return;
    }
    this.item.setLayoutMode(3);
  }

  public final void openUrl(String url) {
    this.navigator.showCallBox(url);
  }

  public final void removeItem(String url) {
    this.navigator.showAlert(url, 1, BrowserController.mediaDialogId);
  }

  public final void finish() {
    this.item.showContextMenu(false);
  }

  public final void clearAll() {
    this.navigator.showAddressForm();
  }

  public final void refreshView() {
    this.navigator.showSearchBox();
  }

  @Override
  public void commandAction(Command command, Displayable displayable) {
    if (command.equals(backCommand)) {
      this.host.popScreenIfNeeded();
    }
    else if (command.equals(okCommand)) {
      this.contentList.setInputText(((TextBox) displayable).getString());
      this.host.popScreenIfNeeded();
    }
    else if (command.equals(infoCommand)) {
      Platform.getInstance().openInput(displayable, this.navigator);
    }
    else if (command.equals(clearCommand)) {
      ((TextBox) displayable).setString("");
    }
  }

  /**
   * After the base class sets the bounds, the overlay is re-laid out and pinned to the new top.
   * The list's view shrinks by the overlay's height so page content starts below it.
   */
  public void setBounds2(int x, int y, int width, int height) {
    super.setBounds2(x, y, width, height);
    if (this.overlay != null) {
      this.overlay.onBoundsChanged();
      this.overlay.setPosition(0, this.bounds.y);
    }
    contentList.setViewSize(width, height,
      this.overlay == null ? 0 : this.overlay.bounds.height);
  }

  /**
   * Must be called before the other methods that use contentList or bounds. It copies the item's
   * content rectangle and creates the list scene at that size, leaving room for any overlay
   * already present.
   */
  public void setItem(ListScreen list) {
    this.item = list;
    this.bounds = new Rect(this.item.contentRect);
    this.contentList = AppManager.createScene(this, this.bounds.width, this.bounds.height,
        this.overlay == null ? 0 : this.overlay.bounds.height);
    Draw.requestRepaint(true);
  }

  public final void onFileSelected(String url, String key) {
    if (this.contentList != null) {
      // A selected file is passed to the list as a form submit result with a URL built from both
      // arguments and no data bytes.
      this.contentList.onFormSubmitResult(FileStore.buildUrl(url, key), (byte[]) null);
    }
  }

  public final void loadData(String url, byte[] data) {
    if (this.contentList != null) {
      this.contentList.onFormSubmitResult(url, data);
    }
  }

  /**
   * Handles a download offer. The size text is parsed, with 0 when it is missing or not numeric.
   * The file dialog opens only while HttpTransport reports a connection; otherwise a notice form
   * is shown for the URL. Loading is always marked as finished.
   */
  public final void storeData(String name, String url, String sizeText, Hashtable properties) {
    this.loadProgress = -1;
    if (HttpTransport.isConnected()) {
      long size = 0L;
      try {
        size = Long.parseLong(sizeText);
      } catch (Exception e) {
      }

      this.navigator.tabManager.openFileDialog((byte) 2, name, url, size, -1, properties);
    } else {
      this.navigator.showNoticeForm(url);
    }

    this.host.redrawAll();
  }

  public final void pause() {
    this.navigator.reloadCurrent();
  }

  public final void deleteEntry(String name, String data) {
    // Any non-null value other than the one excluded homepage string is added to both the home and
    // the search entries.
    if (data != null && !data.equals("tencent://homepage/")) {
      ActiveScreen.addHomeEntry(name, data);
      ActiveScreen.addSearchEntry(name, data);
    }

  }

  /**
   * Maps a list-relative rectangle to host coordinates by adding this widget's top and the overlay
   * height. Only y is adjusted; x and size pass through.
   */
  public final void setBounds(int x, int y, int width, int height) {
    int viewY = this.bounds.y + y;
    if (this.overlay != null) {
      viewY += this.overlay.bounds.height;
    }

    this.host.addRedrawArea(x, viewY, width, height);
  }

  /**
   * Returns true, after opening the item's context menu, only when accounts are enabled and at
   * least one quick entry exists after reloading them.
   */
  public final boolean isBusy() {
    if (!Config2.accountEnabled) {
      return false;
    }

    ActiveScreen.loadQuickEntries();
    Vector favoriteList = ActiveScreen.quickEntries;
    if (favoriteList.size() == 0) {
      return false;
    }

    this.item.showContextMenu(false);
    return true;
  }

  /**
   * Returns true and shows caption 227 only when accounts are enabled and the entry is not yet
   * among the quick entries. An existing entry returns false silently.
   */
  public final boolean checkEntry(String name, String data) {
    if (!Config2.accountEnabled) {
      return false;
    }
    int index = ActiveScreen.findQuickEntry(name, data);
    if (index >= 0) {
      return false;
    }
    this.navigator.showAlert(Menu.getCaption(227), 4, BrowserController.idleTimeoutId);
    return true;
  }

  public final void resume() {
    this.item.onCommand(127, -1);
  }

  public final void dispose() {
    this.item.exitSelection();
  }

  public final void appendAndSave(String text) {
    String current = this.contentList.currentInputText();
    boolean saved;
    if (saved = this.contentList.setInputText(current + text)) {
      this.item.showPopup(Menu.getCaption(61), false);
    }
  }

  public final void renameEntry(String name, String data) {
    this.navigator.runAsync(name, data, this.navigator);
  }

  /**
   * When a type-1 overlay is shown and the project dialog is already disabled, the overlay is kept
   * pending with result 0. In every other case the overlay is cancelled and the dialog re-enabled.
   */
  public final void handleMenuBack() {
    if (this.overlay != null && this.overlay.type == 1) {
      ProgressDialog project;
      if (!(project = AppManager.getProject()).isEnabled()) {
        this.overlay.result = 0;
        this.overlayPending = true;
        return;
      }
    }

    this.cancelOverlay();
  }

  public final void cancelOverlay() {
    this.overlayPending = false;
    ProgressDialog project = AppManager.getProject();
    project.setEnabled(true);
  }

  public final void hideOverlay() {
    this.overlayPending = false;
    if (this.overlay != null) {
      this.overlay.result = -1;
    }

  }

  /**
   * A positive type creates an overlay: type 1 makes an OverlayMenu of type 2, and other positive
   * types make type 1, the kind that intercepts input in onEvent and onCommand. Zero or negative
   * removes it. Either way the list's view height is updated to match.
   */
  public final void setLabel(int type, String text) {
    if (type > 0) {
      int overlayType = 1;
      if (type == 1) {
        overlayType = 2;
      }
      this.overlay = new OverlayMenu((byte) overlayType, text, (String) null, (String) null, false);
      this.overlay.setPosition(0, this.bounds.y);
      contentList.setViewSize(this.bounds.width, this.bounds.height, this.overlay.bounds.height);
    } else {
      this.overlay = null;
      contentList.setViewSize(this.bounds.width, this.bounds.height, 0);
    }
  }

  public final void dismissOverlay() {
    // Saves the current page title, URL-encoded, as the last URL before the overlay is removed and
    // the screen redrawn.
    Config2.setLastUrl(Dispatcher.encodeUrl(this.contentList.currentTitle(), true));
    this.overlay = null;
    contentList.setViewSize(this.bounds.width, this.bounds.height, 0);
    this.handleMenuBack();
    this.onBoundsChangedCanvas();
  }

  /**
   * Draws the status box: background, frame, a filled part proportional to loadProgress, a
   * two-colour divider line and the truncated status text. Example: loadProgress 25 and w 104 give
   * barWidth 25*100/100 = 25.
   */
  public final void drawProgressBar(int x, int y, int w, int h, Graphics g) {
    if (this.statusText == null) {
      return;
    }

    String statusText = this.statusText + "...";
    Font oldFont = Fonts.getFont();
    g.setFont(oldFont);
    String displayStatus = MediaUtil.truncateText(statusText, w, oldFont,
        Config2.getCharWidth());
    int rectColor = Fonts.colors[19];
    g.setColor(Fonts.colors[18]);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(rectColor);
    Draw.drawFrame(x, y, w, h, g);
    int barWidth = this.loadProgress * (w - 4) / 100;
    if (barWidth > 0) {
      g.setColor(Fonts.colors[25]);
      g.fillRect(x + 1, y + 1, barWidth - 2, h - 2);
    }

    int textColor = Fonts.colors[20];
    int lineColor1 = Fonts.colors[21];
    int lineColor2 = Fonts.colors[22];
    g.setColor(lineColor1);
    g.drawLine(x + barWidth - 1, y + 1, x + barWidth - 1, y + h - 2);
    g.setColor(lineColor2);
    g.drawLine(x + barWidth, y + 1, x + barWidth, y + h - 2);
    g.setColor(textColor);
    int textY = y + (h - oldFont.getHeight()) / 2;
    Fonts.drawText(displayStatus.toString(), x + 3, textY, 20, g);
    Rect oldClipRect = MediaUtil.getClipRect(g);
    // The clip is narrowed to the filled width and then immediately restored to its earlier
    // rectangle, so later drawing keeps the caller's clip.
    g.setClip(x, y, barWidth, h);
    MediaUtil.applyClip(oldClipRect, g);
    // Each paint while connecting adds 4 percent, stopping once loadProgress reaches 96, so the
    // bar never shows complete before the load ends. The lock pairs with the end-of-load reset in
    // setItems.
    synchronized (this) {
    if (this.loadProgress < 96 && this.connecting) {
      this.loadProgress += 4;
    }
    }
  }

  public final void repaint2() {
    // Reads a bit set from record key 524327. If the hintFlag bit is clear, the hint is shown and
    // the bit stored. Example: stored 0 and flag 1 show it and store 1; later calls see the bit
    // and skip.
    int hintFlags = RecordStoreDb.getDb3Store().getInt(524327);
    if (((hintFlags & this.hintFlag)) == 0) {
      this.navigator.showAlert(Menu.getCaption(274), 1, BrowserController.bookmarkId);
      RecordStoreDb.getDb3Store().putInt(524327, hintFlags | this.hintFlag);
    }
  }

  public final void setNumber(String text, int dialogId) {
    int level = 1;
    // The home dialog uses alert level 4; every other dialog id uses level 1.
    if (dialogId == BrowserController.homeId) {
      level = 4;
    }

    this.navigator.showAlert(text, level, dialogId);
  }

  // 图片显示相关方法实现

  public final void reset() {
    // Leaves image mode and forgets the list and the position. Case 161 calls this before
    // rebuilding, so images from an earlier page are never kept.
    imageMode = false;
    imageIndex = -1;
    imageOffsetY = 0;
    currentImage = null;
    imageUrls.removeAllElements();
  }

  public final int getImageCount() {
    int count;
    return count = imageUrls.size();
  }

  /**
   * Steps forward for 163 and back for 164, wrapping at both ends. Example: with 5 images, index 4
   * goes forward to 0 and index 0 goes back to 4. Each step drops the cached image and resets the
   * scroll, then updates the "n/count" status and redraws.
   */
  private void navigateImage(int offset) {
    if (offset == 163) {
      this.imageIndex++;
      this.currentImage = null;
      this.imageOffsetY = 0;
      if (this.imageIndex >= this.getImageCount()) {
        this.imageIndex = 0;
      }
    }

    if (offset == 164) {
      this.imageIndex--;
      this.currentImage = null;
      this.imageOffsetY = 0;
      if (this.imageIndex < 0) {
        this.imageIndex = this.getImageCount() - 1;
      }
    }

    Draw.showStatus(this.imageIndex + 1 + "/" + this.getImageCount(), -1L);
    this.onBoundsChangedCanvas();
  }

  // 判断图片是否可以上下滚动
  private boolean canScrollImage() {
    // Refreshes maxScrollY from the loaded image, so its value depends on paint having loaded
    // currentImage. With no image loaded, the previous value is kept.
    boolean tag = false;
    if (this.currentImage != null) {
      this.maxScrollY = this.currentImage.getHeight() - this.bounds.height;
    }
    if (this.maxScrollY > 0) {
      tag = true;
    }
    return tag;
  }

  public final void setList(Vector info) {
    this.navigator.addFavorite(this, info);
  }

  public final void hideAll() {
    this.navigator.runLoadTask();
  }

  public final void onDataReceived(byte[] data) {
    this.navigator.importTab(data);
  }

  public final void showAll() {
    // Hides the item's sub menu and clears the reference, so later code such as the command 2
    // handler sees no sub menu.
    if (this.item != null && ((BaseScreen) this.item).subMenu != null) {
      ((BaseScreen) this.item).subMenu.setVisible(false);
      ((BaseScreen) this.item).subMenu = null;
    }
  }

  public final String getCachedText(short width) {
    // Rebuilds the truncated title only when there is no cached text, the font id or the requested
    // width differs, or the title changed. Otherwise the cached string is returned.
    if (this.cachedText == null || this.cachedTextTheme != Config2.fontId
        || this.cachedTextSize != width || this.textDirty) {
      this.cachedText = MediaUtil.truncateText(this.getTitle(), width,
          Fonts.getFont(), Config2.getCharWidth());
      this.cachedTextTheme = (byte) Config2.fontId;
      this.cachedTextSize = width;
      this.textDirty = false;
    }

    return this.cachedText;
  }

  /**
   * Acts on a tapped element by its type. Type 28672 starts a sync task without touching the
   * current screen. Every other type requires the current screen to be an ActiveScreen. Most types
   * return after one action, while 28674 only updates the selection and then closes the screen
   * like the link types.
   */
  public final void focusElement(Element element) {
    if (element.type == 28672) {
      this.navigator.startSyncTask(1);
      return;
    }
    ActiveScreen activeList = (ActiveScreen) this.host.getCurrentScreen();
    if (element.type == 28674) {
      activeList.selectedIndex = activeList.pageController.currentState.focusIndex;
    }
    if (element.type == 28675) {
      activeList.toggleFolder();
      return;
    }
    if (element.type == 28677) {
      activeList.onCommand(151, -1);
      return;
    }
    if (element.type == 28678) {
      activeList.onCommand(158, -1);
      return;
    }
    if (element.type == 28680) {
      activeList.onCommand(120, -1);
      return;
    }
    if (element.type == 28679 && activeList.mode == 10) {
      activeList.onCommand(43, -1);
      return;
    }

    activeList.closeScreen();
    // Both types 28676 and 28679 open the element's URL from key 110, but only 28676 counts a
    // bookmark use, and only when the link opened.
    if (element.type == 28676 || element.type == 28679) {
      boolean loaded = this.navigator.openLink(element.getString((short) 110), false);
      if (element.type == 28676 && loaded) {
        this.navigator.incrementVisit("bm_use");
      }
    }
  }

  /**
   * Calls setEnabled(false) before handing the URL to the MIDlet's platformRequest. Any Throwable
   * from either call is caught and ignored.
   */
  public final void sendCommand(String url) {
    try {
      this.setEnabled(false);
      this.host.getMidlet().platformRequest(url);
    } catch (Throwable e) {
    }
  }

  public final void setEnabled(boolean enabled) {
    // Disabling goes back in history when the list has a base URL. Otherwise, and on every enable,
    // command 53 is sent to the item. Enabling also resets the item state to 0.
    if (!enabled && this.contentList.currentBaseUrl() != null) {
      this.contentList.goBack();
    } else {
      this.item.onCommand(53, -1);
    }

    if (enabled) {
      this.item.setState((byte) 0);
    }

  }
}
