/*
 * Shows a paged, nestable on-screen menu of BookMarkItem entries for a GameCanvas host and drives
 * it from key and pointer events. updateSize works out the selection, pageSize and bounds from the
 * items and the screen size, paint draws this menu and then each open child over it, and the input
 * handlers move the selection, scroll topIndex and activate items. Submenus are linked through
 * child and parent: openChild hangs a POP_UP menu off the deepest open menu, and input is offered
 * to the child before its parent. Activating an item that is not a folder hides the whole chain
 * and reports the item's index, with its tag or -1, to the item's owner through onCommand. Since
 * pageSize starts at 0, updateSize has to run after the items are added and before pointer input
 * or painting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level of a menu chain, holding its items, the selected row, its scroll position and its
 * links to an open child and to the parent it hangs from.
 */
public class Menu {

	/**
	 * Style codes: POP_UP menus close on the LEFT game action, and only a POP_UP menu is attached
	 * by openChild. Paint and updateSize also test for a style value of 2.
	 */
	private static final int DROP_DOWN = 0;
	private static final int POP_UP = 1;

	/**
	 * Event type codes matched against InputEvent.getEventType. For the command type, wParam
	 * carries the key code. For the pen types, wParam is the x coordinate and lParam is the y
	 * coordinate.
	 */
	private static final int EVT_CMD = 257;
	private static final int EVT_PEN_DOWN = 260;
	private static final int EVT_PEN_MOVE = 261;
	private static final int EVT_PEN_UP = 262;

	/**
	 * Indices into the Fonts.colors palette, read fresh on each paint.
	 */
	private static final int MENU_BG_COLOR = 7;
	private static final int MENU_TEXT_COLOR = 8;
	private static final int MENU_TEXT_COLOR_SELECTED = 9;
	private static final int MENU_TEXT_COLOR_DISABLED = 10;
	private static final int MENU_BORDER_COLOR = 48;
	private static final int MENU_BG_COLOR_SELECTED = 49;
	private static final int MENU_BG_COLOR_HEIGHTLIGHT_BORDER = 50;
	private static final int MENU_ARROW_LINE_COLOR = 52;
	private static final int MENU_ARROW_BG_COLOR = 53;
	private static final int MENU_ARROW_BG_COLOR_DISABLE = 54;

	private int style = DROP_DOWN;
	/**
	 * Position comes from setPosition or openChild and size from updateSize. Paint may shrink the
	 * width so that the menu stays on screen.
	 */
	private Rect bounds;
	private Vector items;
	/**
	 * Index into items of the highlighted row. It is set to -1 when the pen goes down outside the
	 * menu.
	 */
	private int selected;
	/**
	 * Index of the first visible row. The rows shown are topIndex up to topIndex + pageSize - 1,
	 * limited by the item count.
	 */
	private int topIndex;
	private boolean visible = true;
	private GameCanvas host;
	private int paddingX = 6;
	/**
	 * Vertical padding grows with the configured font id, so larger fonts get more spacing between
	 * rows.
	 */
	private int paddingY = 2 + Config2.fontId;
	/**
	 * Side length of the folder triangle and the height reserved for each scroll arrow band, set
	 * once in the constructor.
	 */
	private int arrowSize;
	/**
	 * Open submenu, if any. Key and pointer input reach it first, and paint draws it after this
	 * menu.
	 */
	private Menu child;
	private Menu parent;
	/**
	 * Text placed between the number prefix and the item name, both when painting and when
	 * measuring widths.
	 */
	private String separator = ".";
	/// 鼠标是否按下
	private boolean pressed;
	/**
	 * Rows that fit on one page, chosen by updateSize. When the item count exceeds it, the scroll
	 * arrow bands are drawn.
	 */
	private byte pageSize;

	/**
	 * Builds a DROP_DOWN menu.
	 */
	public Menu(GameCanvas host) {
		this(host,DROP_DOWN);
	}

	public Menu(GameCanvas host, int style) {
		this.host = host;
		this.style = style;
		bounds = new Rect();
		items = new Vector();
		// Half the font height minus 2, bumped to the next even number. For example, a height of
		// 15 gives 7 - 2 = 5, which becomes 6, and a height of 16 gives 6 unchanged.
		arrowSize = Config2.getFont(Config2.fontId).getHeight() / 2 - 2;
		if ((arrowSize % 2) == 1) {
			arrowSize++;
		}
	}

	/**
	 * Only appends the item and always reports success. Bounds and pageSize stay as they are until
	 * updateSize runs again.
	 */
	public final boolean addItem(BookMarkItem item) {
		items.addElement(item);
		return true;
	}

	/**
	 * Key commands go to handleKey and its result is dropped. Pen events return handlePointer's
	 * result, and any other event type reports true.
	 */
	public final boolean handleEvent(InputEvent event) {
		switch (event.getEventType()) {
		case EVT_CMD:
			handleKey(event.wParam);
			break;
		case EVT_PEN_DOWN:
		case EVT_PEN_MOVE:
		case EVT_PEN_UP:
			return handlePointer(event);
		}
		return true;
	}

	/**
	 * Offers the event to the open child first. It stops here only if the child took it and is
	 * still attached, because hiding the child inside its own handling clears this menu's child
	 * link. A pen-down outside the child returns false, so the press falls through to this menu.
	 */
	private boolean handlePointer(InputEvent pe) {
		if (child != null) {
			if (child.handlePointer(pe) && child != null) {
				return true;
			}
		}
		
		// When scrolling is needed, 4 * paddingY + 2 * arrowSize is taken off the height for the
		// arrow bands before it is split into rows. For example, a height of 100 with paddingY 3
		// and arrowSize 6 leaves 76, and with pageSize 4 each row is 19 high.
		boolean arrow = items.size() > pageSize;
		int itemHeight = (bounds.height - (arrow?4*paddingY+2*arrowSize:0))/pageSize;
		int currentSelected = selected;
		if (EVT_PEN_DOWN == pe.getEventType()) {
			if (bounds.contains(pe.wParam, pe.lParam)) {
				pressed = true;
				host.addRedrawArea(bounds.x, bounds.y, bounds.width, bounds.height);
				// Maps the pen y to a row below the top arrow band, then offsets by topIndex. For
				// example, bounds.y 50, y 90 and a band of 6 + 6 give (90 - 50 - 12) / 19 = 1,
				// which becomes row 3 when topIndex is 2. A press in the bottom band is clamped to
				// the last visible row.
				currentSelected = (pe.lParam - bounds.y - (arrow?(arrowSize + 2*paddingY):0)) / itemHeight + topIndex;
				if(currentSelected > topIndex + pageSize - 1) {
					currentSelected = topIndex + pageSize - 1;
				}
			} else {
				// A press outside the menu clears the selection and returns false, so that a
				// parent menu or the host can handle the press.
				selected = -1;
				return false;
			}
		} else if (EVT_PEN_UP == pe.getEventType()) {
			// currentSelected still holds selected here, so a selection cleared by an earlier
			// outside press makes the release close this menu.
			if (currentSelected < 0) { // 点击非菜单区域
			    setVisible(false);
			    Menu.this.host.addRedrawArea(bounds.x, bounds.y, bounds.width, bounds.height);
			}
			// Activates only when the press started inside, the release lands inside, and the
			// release is on the same row as the selection made at pen-down. Dragging to another
			// row before lifting does nothing.
			if (pressed && bounds.contains(pe.wParam, pe.lParam)) {
				int tmpSelected = (pe.lParam - bounds.y - (arrow?(arrowSize + 2*paddingY):0))/itemHeight + topIndex;
				if(tmpSelected == currentSelected) {
					activateCurrent();
					host.addRedrawArea(bounds.x, bounds.y, bounds.width, bounds.height);
				}
			}
			pressed = false;
		}

		// Positions past the last item leave the selection unchanged but still count as handled.
		if (currentSelected < 0 || currentSelected >= items.size()) {
			return true;
		}

		BookMarkItem item = (BookMarkItem) items.elementAt(currentSelected);
		// Hidden items can never become the selection by pointer.
		if (item != null && !item.isHidden()) {
			this.selected = currentSelected;
		}
		return true;
	}

	/**
	 * Returns false when the menu is hidden or empty. While a child is open, every key goes to the
	 * child and this level returns false.
	 */
	private boolean handleKey(int keyCode) {
		if (!visible || items.size() == 0) {
			return false;
		}
		if (child != null) {
			child.handleKey(keyCode);
			return false;
		}

		boolean redraw = false;
		// The host's fire key closes this menu without activating anything. The FIRE game action
		// handled further down activates the selected item instead.
		if (host.isFireKey(keyCode)) {
			setVisible(false);
			redraw = true;
		} else if (GameCanvas.isDigitOrSpecialKey(keyCode)) {
			BookMarkItem item;

			// 非数字特殊键处理
			for (int i = 0; i < items.size(); i++) {
				item = (BookMarkItem) items.elementAt(i);
				if (keyCode == item.count) {
					activateItem(item);
					return true;
				}
			}

			switch (keyCode) {
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Maps KEY_NUM1..KEY_NUM9 to rows 0..8 and KEY_NUM0 to row 9, since (0 - 1 + 10) %
				// 10 = 9. This matches the (i + 1) % 10 prefixes that paint draws.
				int newSelected = (keyCode - Canvas.KEY_NUM0 - 1 + 10) % 10;
				if (items.size() > newSelected && newSelected >= 0) {
					BookMarkItem bmi;
					if (!(bmi = (BookMarkItem) items.elementAt(newSelected))
							.isHidden()) {
						selected = newSelected;
						// Scrolls so that the chosen row becomes the bottom visible row, which
						// works out to topIndex = selected - pageSize + 1. For example, row 7 with
						// pageSize 5 sets topIndex to 3, showing rows 3 through 7.
						if (selected >= pageSize + topIndex) {
							topIndex += selected - pageSize + 1 - topIndex;
						}
						if (selected < topIndex) {
							// A row above the page becomes the new top row.
							topIndex -= topIndex - selected;
						}
						activateItem(bmi);
					}
					// A redraw is requested even when the digit named a hidden item and nothing
					// was selected.
					redraw = true;
				}
				break;
			}
		} else {
			int event = host.getGameAction(keyCode);
			if (!visible) {
				return redraw;
			}

			switch (event) {
			// LEFT closes only a POP_UP submenu. In a DROP_DOWN menu it is ignored.
			case Canvas.LEFT:
				if (style == POP_UP) {
					setVisible(false);
					redraw = true;
				}
				break;
			case Canvas.UP:
				// Moving up from the first row wraps to the last item and shows the final page.
				// For example, 12 items with pageSize 5 give topIndex 7.
				if (selected > 0) {
					selected--;
					if (selected < topIndex) {
						topIndex--;
					}
				} else {
					selected = items.size() - 1;
					topIndex = Math.max(0, items.size() - pageSize);
				}
				BookMarkItem item = (BookMarkItem) items.elementAt(selected);
				// Lands on a hidden item and repeats the same key to skip past it. The
				// allItemsDisabled check stops the recursion when every item is hidden, so the
				// loop cannot spin forever.
				if (item.isHidden() && !allItemsDisabled()) {
					handleKey(keyCode);
				}
				redraw = true;
				break;
			// RIGHT opens folders only. activateItem leaves the chain visible for a folder and
			// hands it to the owner.
			case Canvas.RIGHT:
				BookMarkItem bmi = (BookMarkItem) items.elementAt(selected);
				if (bmi.isFolder()) {
					activateItem(bmi);
					redraw = true;
				}
				break;
			case Canvas.DOWN:
				// Moving down past the last row wraps to the first row and resets the scroll.
				if (selected < items.size() - 1) {
					selected++;
					if (selected > topIndex + pageSize - 1) {
						topIndex++;
					}
				} else {
					selected = 0;
					topIndex = 0;
				}
				item = (BookMarkItem) items.elementAt(selected);
				if (item.isHidden() && !allItemsDisabled()) {
					handleKey(keyCode);
				}
				redraw = true;
				break;
			// FIRE activates the selected row. Hidden rows are ignored inside activateItem.
			case Canvas.FIRE:
				Menu.this.activateItem((BookMarkItem) items
						.elementAt(Menu.this.selected));
				redraw = true;
				break;
			}
		}

		// The whole menu rectangle is queued for repaint, not just the rows that changed.
		if (redraw) {
			host.addRedrawArea(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		return redraw;
	}

	/**
	 * Walks to the deepest open submenu and activates its selected row, so that menu's selected
	 * index must point at an existing item.
	 */
	public final void activateCurrent() {
		Menu m = Menu.this;
		while (m.child != null) {
			m = m.child;
		}
		m.activateItem((BookMarkItem) m.items.elementAt(m.selected));
	}

	/**
	 * A hidden item does nothing. A folder keeps the chain open so that its owner can attach a
	 * child.
	 */
	private void activateItem(BookMarkItem item) {
		if (item.isHidden()) {
			return;
		}

		if (!item.isFolder()) {
			// Hides this menu and every ancestor. The parent is saved before setVisible(false),
			// because that call clears the parent link.
			for (Menu m = Menu.this; m != null;) {
				Menu p = m.parent;
				m.setVisible(false);
				m = p;
			}
		}
		Updatable owner;
		if ((owner = item.owner) != null) {
			// A locked item passes its tag to the owner along with its index. Any other item
			// passes -1 instead.
			if (item.isLocked()) {
				owner.onCommand(item.index, item.tag); // Level
			} else {
				owner.onCommand(item.index, -1); // None
			}
		}
	}

	/**
	 * Draws this menu and then each child down the chain, so every submenu is painted over its
	 * parent.
	 */
	public final void paint(Graphics g) {
		Menu menu = this;
		while (true) {
			int color = Fonts.colors[MENU_TEXT_COLOR];
			int colorSelected = Fonts.colors[MENU_TEXT_COLOR_SELECTED];
			int colorDisabled = Fonts.colors[MENU_TEXT_COLOR_DISABLED];
			int colorBorder = Fonts.colors[MENU_BORDER_COLOR];
			int colorBgSelected = Fonts.colors[MENU_BG_COLOR_SELECTED];
			int colorHeightLightBorder = Fonts.colors[MENU_BG_COLOR_HEIGHTLIGHT_BORDER];
			int colorBg = Fonts.colors[MENU_BG_COLOR];

			g.setFont(Fonts.getFont());

			int left = menu.bounds.x;
			int top = menu.bounds.y;
			// Shrinks the stored width, not just the drawn width, so that the menu ends at the
			// screen's right edge.
			if (menu.bounds.width + left > menu.host.getScreenBounds().width) {
				menu.bounds.width = menu.host.getScreenBounds().width
						- left;
			}
			g.setColor(colorBg);
			g.fillRect(menu.bounds.x, menu.bounds.y, menu.bounds.width,
					menu.bounds.height);
			// With screen type 10 or image mode on, the background image is stretched over the
			// filled rectangle.
			if (Config2.screenType == 10 || Config2.imageMode) {
				Image img = Fonts.images[3];

				Draw.drawImage(img, menu.bounds.x, menu.bounds.y,
						menu.bounds.width, menu.bounds.height, false, false, g);
			}
			g.setColor(colorBorder);
			Draw.drawFrame(menu.bounds.x, menu.bounds.y, menu.bounds.width,
					menu.bounds.height, g);
			// Row pitch is the font height plus paddingY. The highlight and text start paddingY
			// below each row's y.
			int itemHeight = Fonts.getFont().getHeight()
					+ menu.paddingY;
			// When the items do not fit on one page, separator lines are drawn 8 px below the top
			// and 9 px above the bottom, and the up and down arrows are placed in those bands.
			if (menu.items.size() > menu.pageSize) {
				g.setColor(Fonts.colors[MENU_ARROW_LINE_COLOR]);
				// 箭头区域分隔线
				g.drawLine(menu.bounds.x + 1, menu.bounds.y + 8,
						menu.bounds.x + menu.bounds.width - 2,
						menu.bounds.y + 8);
				g.drawLine(menu.bounds.x + 1, menu.bounds.y + menu.bounds.height - 9,
						menu.bounds.x + menu.bounds.width - 2,
						menu.bounds.y + menu.bounds.height - 9);

				menu.paintArrow(true, g);
				menu.paintArrow(false, g);
			}
			// The last page may be short, so the loop stops at the item count.
			int end = Math.min(menu.topIndex + menu.pageSize, menu.items.size());
			for (int i = menu.topIndex; i < end; i++) {
				// Rows start one paddingY below the top and move down a further 6 px when the
				// arrow band is present.
				int y = top + menu.paddingY + (i - menu.topIndex)
						* itemHeight
						+ ((menu.items.size() > menu.pageSize) ? 6 : 0);
				BookMarkItem item = (BookMarkItem) menu.items
						.elementAt(i);
				// The highlight box is inset 3 px on each side and drawn only when the selected
				// row is not hidden.
				if (i == menu.selected && !item.isHidden()) {
					Draw.drawBox(left + 3, y + menu.paddingY,
							menu.bounds.width - 6, itemHeight
									- menu.paddingY, colorBgSelected,
							colorHeightLightBorder, 1, false, g);
					if (Config2.screenType == 10 || Config2.imageMode) {
						Image img = Fonts.images[4];
						Draw.drawImage(img, left + 3, y + menu.paddingY,
								menu.bounds.width - 6, itemHeight - menu.paddingY,
								true, false, g);
					}
				}

				StringBuffer sb = new StringBuffer();
				// A hidden row uses the disabled color even when it is the selected row.
				if (item.isHidden()) {
					g.setColor(colorDisabled);
				} else if (i == menu.selected) {
					g.setColor(colorSelected);
				} else {
					g.setColor(color);
				}
				// An unlocked item with a nonzero count shows that count as a character, and any
				// other item shows (i + 1) % 10. For example, the tenth row shows 0 and the
				// eleventh row shows 1.
				if (!item.isLocked()) {
					char count = (char) item.count;
					if (count != 0) {
						sb.append(count).append(menu.separator);
					} else {
						sb.append((i + 1) % 10).append(menu.separator);
					}
				} else {
					// Locked items in a style 2 menu are drawn without a number prefix.
					if (menu.style != 2) {
						sb.append((i + 1) % 10).append(menu.separator);
					}
				}
				// Text space is the width less the side padding, and less arrowSize for folders,
				// which keeps room for the triangle. Longer labels are cut to fit.
				int maxWidth = menu.bounds.width - 2 * menu.paddingX;
				if (item.isFolder()) {
					maxWidth -= menu.arrowSize;
				}
				String text = MediaUtil.truncateText(
				        sb.append(item.name).toString(), maxWidth,
						Fonts.getFont(), Config2.getCharWidth());
				Fonts.drawText(text, menu.paddingX + left, y + menu.paddingY, Graphics.TOP|Graphics.LEFT, g);
				if (item.isFolder()) { // 画箭头
					// A right-pointing triangle: a vertical edge at x that is arrowSize tall, with
					// its tip arrowSize / 2 to the right at mid-height, centered in the row.
					int x = left + menu.bounds.width - menu.arrowSize - 1;
					int top2 = y + (itemHeight - menu.arrowSize) / 2 - 1 + menu.paddingY;
					int left2 = x;
					int bottom = top2 + menu.arrowSize;
					int mid = top2 + (bottom - top2) / 2;
					int right = x + menu.arrowSize / 2;
					g.fillTriangle(x, top2, left2, bottom, right, mid);
				}
				// flag 4: separator line below the item
				if ((item.flags & 4) != 0) {
					g.setColor(colorBorder);
					g.drawLine(left + 3, y + itemHeight, left
							+ menu.bounds.width - 4, y + itemHeight);
				}
			}

			// Stops after the deepest open menu has been drawn.
			if (menu.child == null) {
				break;
			}
			menu = menu.child;
		}
	}

	private void paintArrow(boolean upper, Graphics g) {
		// Each arrow is a triangle 8 px wide and 4 px tall, centered horizontally in its band.
		int midX = bounds.x + bounds.width / 2;
		int leftX = midX - 4;
		int rightX = midX + 4;
		if (upper) {
			int topY = bounds.y + 2;
			int bottomY = topY + 4;
			// The up arrow uses the enabled color only when rows are hidden above the page.
			if (topIndex > 0) {
				g.setColor(Fonts.colors[MENU_ARROW_BG_COLOR]);
			} else {
				g.setColor(Fonts.colors[MENU_ARROW_BG_COLOR_DISABLE]);
			}
			g.fillTriangle(midX, topY, leftX, bottomY, rightX, bottomY);
		} else {
			// The down arrow uses the enabled color only when rows lie past the current page.
			if (topIndex + pageSize < items.size()) {
				g.setColor(Fonts.colors[MENU_ARROW_BG_COLOR]);
			} else {
				g.setColor(Fonts.colors[MENU_ARROW_BG_COLOR_DISABLE]);
			}
			int lowerY = bounds.y + bounds.height - 3;
			int upperY = lowerY - 4;
			g.fillTriangle(midX, lowerY, leftX, upperY, rightX, upperY);
		}
	}

	/**
	 * Moves the menu without changing its size. Width and height come from updateSize.
	 */
	public final void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	/**
	 * Returns the live Rect, so changes made by the caller move or resize the menu itself.
	 */
	public final Rect getBounds() {
		return bounds;
	}

	public final boolean getVisible() {
		return visible;
	}

	public final void setVisible(boolean v) {
		// An empty menu cannot be opened, and the call leaves it hidden.
		if (v && items.size() == 0) {
			// when there's nothing in the menu,
			// don't open it.
			return;
		}
		// Only a real change resets the selection and scroll to the top. This reset also overrides
		// the first-visible-row choice made by updateSize.
		if (v != visible) {
			selected = 0;
			topIndex = 0;
			// Hiding a submenu unhooks it from its parent, so the parent stops routing input to it
			// and stops painting it.
			if (!v && parent != null) {
				parent.child = null;
				parent = null;
			}
			visible = v;
		}
	}

	public final int getItemCount() {
		return items.size();
	}

	public final int getWidth() {
		return bounds.width;
	}

	public final int getHeight2() {
		return bounds.height;
	}

	public final void updateSize() {
		Menu m = Menu.this;
		// Starts the selection on the first item that is not hidden. If all items are hidden, it
		// falls back to row 0.
		if (!allItemsDisabled()) {
			for (int i = 0; i < m.items.size(); i++) {
				BookMarkItem item = (BookMarkItem) m.items.elementAt(i);
				if (!item.isHidden()) {
					m.selected = i;
					break;
				}
			}
		} else {
			m.selected = 0;
		}

		Font f = Fonts.getFont();
		int wordHeight = f.getHeight();
		int itemHeight = wordHeight + m.paddingY;
		// Full height: one row pitch per item plus four paddingY margins. This is compared with
		// the screen height less the bottom and top bars.
		int maxHeight = items.size() * itemHeight + 4 * m.paddingY;
		// 获取当前添加选项的最大高度
		if (maxHeight > host.getScreenBounds().height
		        - Draw.barHeight - Draw.TOP_BAR) { // 菜单的长度超出一个屏幕心的范围
			// Too tall to fit, so rows are dropped one at a time, starting from one fewer than the
			// item count, until the height with the 2 * arrowSize bands fits. For example, pitch
			// 20, paddingY 3, arrowSize 6 and 150 px available settle at pageSize 6: 120 + 12 + 12
			// = 144.
			pageSize = (byte) (items.size() - 1);
			while (pageSize > 0) {
				bounds.height = pageSize * itemHeight + 4 * m.paddingY + 2*m.arrowSize;
				if (bounds.height <= host.getScreenBounds().height
						- Draw.barHeight - Draw.TOP_BAR) {
					break;
				}
				--pageSize;
			}
		} else {
			// Everything fits, so each item gets its own row and no arrow band is drawn.
			bounds.height = maxHeight;
			pageSize = (byte) items.size();
		}
		// Width starts at the side padding and grows to the widest label.
		bounds.width = m.paddingX << 1;
		
		for (int i = 0; i < items.size(); i++) {
			BookMarkItem item = (BookMarkItem) items.elementAt(i);
			String text = item.name;
			BookMarkItem bookMarkItem;
			// Builds the label with the same prefix rules as paint, so the measured width matches
			// the text that is drawn.
			if (!item.isLocked()) {
				char count = (char) item.count;
				if (count != 0) {
					text = new StringBuffer().append(count).append(m.separator).append(text).toString();
				} else {
					text = new StringBuffer().append((i + 1) % 10).append(m.separator).append(text).toString();
				}
			} else {
				if (m.style != 2) {
					text = new StringBuffer().append((i + 1) % 10).append(m.separator).append(text).toString();
				}
			}
			// Label width plus side padding plus 2 px. Folders also add arrowSize for the
			// triangle.
			int width = (m.paddingX << 1) + f.stringWidth(text) + 2;
			if ((bookMarkItem = item).isFolder()) {
				width += m.arrowSize;
			}

			if (width > m.bounds.width) {
				m.bounds.width = width;
			}
		}

		// The width is capped at the smaller of 10 * getCharWidth() (ten characters) and the screen width minus 10.
		// Longer labels are truncated when painted.
		int meanLen = Math.min(10 * Config2.getCharWidth(),
				host.getScreenBounds().width - 10);
		if (m.bounds.width > meanLen) {
			m.bounds.width = meanLen;
		}
	}

	public final void openChild(Menu menu, int index) {
		// Finds the deepest open menu, which becomes the parent of the new submenu.
		Menu ancestor = Menu.this;
		while (ancestor.child != null) {
			ancestor = ancestor.child;
		}
		int i;
		BookMarkItem parentItem = null;
		// Searches for the item whose index matches. If none matches, parentItem is left at the
		// last item checked, so it is null only when the menu has no items.
		for (i = 0; i < ancestor.items.size(); i++) {
			BookMarkItem item = (BookMarkItem) ancestor.items.elementAt(i);
			if ((parentItem = item).index == index) {
				break;
			}
		}

		// Only a POP_UP menu is attached. updateSize runs on it here, before its size is used to
		// place it.
		if (menu.style == POP_UP && parentItem != null) {
			ancestor.child = menu;
			ancestor.child.updateSize();
			menu.parent = ancestor;

			// The child overlaps the parent's right edge by 4 px.
			int left = ancestor.bounds.x + ancestor.bounds.width - 4;
			// Lines the child up with the parent row's screen position, using the same row pitch
			// and 6 px arrow offset that paint uses.
			int top = ancestor.bounds.y
			        + (ancestor.items.indexOf(parentItem) - ancestor.topIndex)
					* (Fonts.getFont().getHeight() + ancestor.paddingY)
					+ ((ancestor.items.size() > ancestor.pageSize) ? 6 : 0);
			// Pushed up if it would run below the bottom bar.
			if (top + menu.bounds.height > ancestor.host.getScreenBounds().height
			        - Draw.barHeight) {
				top = ancestor.host.getScreenBounds().height
				        - Draw.barHeight - menu.bounds.height;
			}
			// Pulled left to stay 2 px inside the screen's right edge. The clamp to 4 below then
			// keeps it off the left edge.
			if (left + menu.bounds.width > ancestor.host.getScreenBounds().width - 2) {
				left = ancestor.host.getScreenBounds().width - 2 - menu.bounds.width;
			}

			if (left < 4) {
				left = 4;
			}
			menu.setPosition(left, top);
			ancestor.host.addRedrawArea(menu.bounds.x, menu.bounds.y,
					menu.bounds.width, menu.bounds.height);
		}
	}

	public final boolean hitTest(Rect rect) {
		// True if the rectangle touches this menu or any open submenu below it.
		for (Menu m = Menu.this; m != null; m = m.child) {
			if (m.bounds.intersects(rect)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes only the deepest open menu. Because that unhooks it from its parent, repeated calls
	 * close one level at a time.
	 */
	public final void hideChain() {
		if (child != null) {
			child.hideChain();
		} else {
			setVisible(false);
		}
	}

	/**
	 * True for an empty list as well as for a list where every item is hidden.
	 */
	private boolean allItemsDisabled() {
		boolean b = true;
		for (int i = 0; i < items.size(); i++) {
			if (!((BookMarkItem) items.elementAt( i)).isHidden()) {
				b = false;
				break;
			}
		}
		return b;
	}

	/**
	 * Leaves every field at its default, with no host, bounds or item list.
	 */
	private Menu() {
	}

	/**
	 * Static lookup from a numeric caption id to a fixed text string.
	 */
	public static String getCaption(int id) {
		String c = "";
		// Ids without a case keep c at its initial value. Some entries contain embedded line
		// breaks.
		switch (id) {
		case 0:
			c = "\u786e\u5b9a";
			break;
		case 1:
			c = "\u8fd4\u56de";
			break;
		case 2:
			c = "\u53d6\u6d88";
			break;
		case 3:
			c = "\u9000\u51fa";
			break;
		case 4:
			c = "\u9009\u62e9";
			break;
		case 5:
			c = "\u4fdd\u5b58\u8bbe\u7f6e";
			break;
		case 6:
			c = "\u6062\u590d\u9ed8\u8ba4";
			break;
		case 8:
			c = "\u6253\u5f00";
			break;
		case 9:
			c = "\u590d\u5236";
			break;
		case 10:
			c = "\u6e05\u7a7a\u8f93\u5165";
			break;
		case 11:
			c = "\u5386\u53f2\u8f93\u5165";
			break;
		case 15:
			c = "\u5173\u95ed";
			break;
		case 18:
			c = "\u7c98\u8d34";
			break;
		case 19:
			c = "\u641c\u7d22";
			break;
		case 20:
			c = "\u7a7a\u767d\u9875";
			break;
		case 21:
			c = "\u83dc\u5355";
			break;
		case 22:
			c = "\u540e\u9000";
			break;
		case 24:
			c = "\u6e05\u9664";
			break;
		case 26:
			c = "\u8bf7\u8f93\u5165\u5173\u952e\u5b57";
			break;
		case 27:
			c = "\u63d0\u9192";
			break;
		case 28:
			c = "\u60a8\u70b9\u51fb\u7684\u94fe\u63a5\u662f\u4e00\u4e2a\u4e0b\u8f7d\u94fe\u63a5\uff0c\u4e0b\u8f7d\u8fc7\u7a0b\u4e2d\u624b\u673a\u53ef\u80fd\u4f1a\u81ea\u52a8\u5173\u95ed\u7a0b\u5e8f\uff0c\u60a8\u662f\u5426\u8981\u7ee7\u7eed\u4e0b\u8f7d\uff1f";
			break;
		case 35:
			c = "\u6253\u5f00";
			break;
		case 36:
			c = "\u5b58\u4e3a\u4e66\u7b7e";
			break;
		case 37:
			c = "\u5bfc\u822a";
			break;
		case 39:
			c = "\u6d4f\u89c8\u8bbe\u7f6e";
			break;
		case 40:
			c = "\u5e2e\u52a9";
			break;
		case 41:
			c = "\u4e66\u7b7e";
			break;
		case 42:
			c = "\u8d77\u59cb\u9875";
			break;
		case 44:
			c = "\u5386\u53f2\u8bb0\u5f55";
			break;
		case 45:
			c = "\u5237\u65b0";
			break;
		case 47:
			c = "\u4e0b\u6eda\u5c4f";
			break;
		case 54:
			c = "\u590d\u5236\u672c\u9875\u6587\u672c";
			break;
		case 55:
			c = "\u590d\u5236\u672c\u9875\u7f51\u5740";
			break;
		case 56:
			c = "\u590d\u5236\u9009\u4e2d\u7f51\u5740";
			break;
		case 60:
			c = "\u9519\u8bef";
			break;
		case 61:
			c = "\u5b57\u6570\u6709\u9650\uff0c\u5df2\u622a\u65ad";
			break;
		case 62:
			c = "\u63d0\u793a";
			break;
		case 63:
			c = "\u70b9\u51fb\u786e\u5b9a\u8fdb\u884c\u7248\u672c\u5347\u7ea7\uff0c\u6b64\u64cd\u4f5c\u4f1a\u9020\u6210\u672c\u8f6f\u4ef6\u9000\u51fa\uff0c\u8fdb\u5165\u4e0b\u8f7d\u5347\u7ea7\u6d41\u7a0b\u3002";
			break;
		case 66:
			c = "\u60a8\u8f93\u5165\u7684\u5185\u5bb9\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01";
			break;
		case 73:
			c = "\u4e0d\u6b63\u786e\uff01";
			break;
		case 74:
			c = "\u662f\u5426\u5220\u9664\u9009\u4e2d\u7684\u4e66\u7b7e\uff1f";
			break;
		case 77:
			c = "\u60a8\u7684\u4e66\u7b7e\u5b58\u50a8\u5df2\u6ee1\uff0c\u8bf7\u8fd4\u56de\u4e66\u7b7e\u5217\u8868\u5220\u9664\u4e66\u7b7e\u3002";
			break;
		case 78:
			c = "\u4e66\u7b7e\u540d\u91cd\u590d\uff0c\u662f\u5426\u8986\u76d6\uff1f";
			break;
		case 79:
			c = "\u8f6c\u5230";
			break;
		case 80:
			c = "\u5220\u9664";
			break;
		case 81:
			c = "\u65b0\u5efa";
			break;
		case 82:
			c = "\u7f16\u8f91";
			break;
		case 83:
			c = "\u4e66\u7b7e\u540d\u79f0";
			break;
		case 84:
			c = "\u4e66\u7b7e\u7f51\u5740";
			break;
		case 85:
			c = "\u4fee\u6539\u4e66\u7b7e";
			break;
		case 86:
			c = "\u4fdd\u5b58";
			break;
		case 87:
			c = "\u5220\u9664\u5168\u90e8";
			break;
		case 88:
			c = "\u786e\u5b9a\u662f\u5426\u5220\u9664\u5168\u90e8\u5386\u53f2\u8bb0\u5f55\uff1f";
			break;
		case 89:
			c = "\u7f51\u9875\u5386\u53f2\u8bbf\u95ee\u8bb0\u5f55";
			break;
		case 90:
			c = "\u6ca1\u6709\u5386\u53f2\u8bb0\u5f55";
			break;
		case 94:
			c = "\u62e8\u6253\u7535\u8bdd";
			break;
		case 96:
			c = "\u60a8\u6253\u5f00\u7684\u6d4f\u89c8\u7a97\u53e3\u6570\u91cf\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\uff0c\u70b9\u51fb\u201c\u5173\u95ed\u201d\u6309\u94ae\u5c06\u5173\u95ed\u5176\u5b83\u5f00\u542f\u7a97\u53e3\u3002";
			break;
		case 97:
			c = "\u7a97\u53e3";
			break;
		case 98:
			c = "\u5728\u65b0\u7a97\u53e3\u6253\u5f00";
			break;
		case 101:
			c = "\u5173\u95ed\u5f53\u524d\u7a97\u53e3";
			break;
		case 102:
			c = "\u5173\u95ed\u6240\u6709\u7a97\u53e3";
			break;
		case 103:
			c = "\u6dfb\u81f3\u4e66\u7b7e";
			break;
		case 104:
			c = "\u5185\u5b58\u6d41\u91cf\u7edf\u8ba1";
			break;
		case 105:
			c = "\u672c\u6b21\u6d41\u91cf\uff1a";
			break;
		case 108:
			c = "\u6e05\u7a7a\u6240\u6709\u7684\u6d41\u91cf\u7edf\u8ba1\uff0c\u6570\u636e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f";
			break;
		case 109:
			c = "\u6ce8\uff1a\u6d41\u91cf\u6570\u636e\u4ec5\u4f9b\u53c2\u8003";
			break;
		case 110:
			c = "\u6e05\u7a7a";
			break;
		case 111:
			c = "\u7d2f\u8ba1\u6d41\u91cf\uff1a";
			break;
		case 112:
			c = "\u4e0a\u6b21\u6d41\u91cf\uff1a";
			break;
		case 113:
			c = "\u7edf\u8ba1\u8d77\u59cb\u4e8e\uff1a";
			break;
		case 114:
			c = "\u5e2e\u52a9\u8bf4\u660e";
			break;
		case 115:
			c = "\u5b98\u65b9\u7f51\u7ad9";
			break;
		case 116:
			c = "\u53cd\u9988\u5efa\u8bae";
			break;
		case 117:
			c = "\u5185\u5b58\u6d41\u91cf\u7edf\u8ba1";
			break;
		case 118:
			c = "\u68c0\u67e5\u66f4\u65b0";
			break;
		case 119:
			c = "\u5173\u4e8e";
			break;
		case 120:
			c = "\n\u793a\u4f8b\u516c\u53f8  \u7248\u6743\u6240\u6709\nCopyright (C) 2012 Example.\nAll Rights Reserved.\n\n\u6b64\u7248\u672c\u9002\u7528\u4e8eJava\u5e73\u53f0\u7684\u7cfb\u5217\u624b\u673a\uff0c\u5bf9\u4e8e\u5728\u5176\u5b83\u5e73\u53f0\u4e0a\u4f7f\u7528\u672c\u8f6f\u4ef6\uff0c\u51fa\u73b0\u7684\u4efb\u4f55\u95ee\u9898\uff0c\u793a\u4f8b\u516c\u53f8\u4e0d\u627f\u62c5\u8d23\u4efb\u3002\u672c\u8f6f\u4ef6\u7684\u4e0b\u8f7d\u3001\u5b89\u88c5\u548c\u4f7f\u7528\u5b8c\u5168\u514d\u8d39\uff0c\u793a\u4f8b\u516c\u53f8\u4e0d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\uff0c\u4e0b\u8f7d\u8fc7\u7a0b\u4e2d\u4ea7\u751f\u7684GPRS\u6570\u636e\u6d41\u91cf\u8d39\u7528\uff0c\u7531\u8fd0\u8425\u5546\u6536\u53d6\u3002\u672c\u8f6f\u4ef6\u7684\u5b89\u88c5\u4f7f\u7528\u53d7\u300a\u793a\u4f8b\u624b\u673aQQ\u6d4f\u89c8\u5668\u8f6f\u4ef6\u8bb8\u53ef\u670d\u52a1\u534f\u8bae\u300b\u7684\u7ea6\u675f\u3002\n\n\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000";
			break;
		case 121:
			c = "\u8bf7\u8f93\u5165\u5730\u5740\uff1a";
			break;
		case 122:
			c = "\u7a97\u53e3\u5217\u8868";
			break;
		case 124:
			c = "\u8be6\u60c5";
			break;
		case 126:
			c = "\u6e05\u9664\u8bb0\u5f55";
			break;
		case 132:
			c = "\u6e05\u9664\u8bb0\u5f55\u6210\u529f\uff01";
			break;
		case 133:
			c = "\u8bbe\u7f6e";
			break;
		case 134:
			c = "\u66f4\u6362\u76ae\u80a4";
			break;
		case 136:
			c = "\u4e0a\u6eda\u5c4f";
			break;
		case 138:
			c = "\u81f3\u9875\u9996";
			break;
		case 139:
			c = "\u81f3\u9875\u5c3e";
			break;
		case 140:
			c = "\u5411\u5de6\u5207\u6362";
			break;
		case 141:
			c = "\u5411\u53f3\u5207\u6362";
			break;
		case 142:
			c = "\u524d\u8fdb";
			break;
		case 143:
			c = "\u53d6\u6d88\u5168\u5c4f";
			break;
		case 144:
			c = "\u5168\u5c4f\u663e\u793a";
			break;
		case 149:
			c = "\u4f7f\u7528";
			break;
		case 155:
			c = "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0...";
			break;
		case 156:
			c = "\u60a8\u5df2\u5b89\u88c5\u6700\u65b0\u7248\u672c,\u4e0d\u9700\u8981\u66f4\u65b0\u3002";
			break;
		case 157:
			c = "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
			break;
		case 161:
			c = "\u67e5\u770b\u8be6\u60c5";
			break;
		case 162:
			c = "\u590d\u5236\u9009\u4e2d\u6587\u5b57";
			break;
		case 163:
			c = "\u590d\u5236\u56fe\u7247\u7f51\u5740";
			break;
		case 166:
			c = "\u6807\u51c6\u914d\u8272";
			break;
		case 167:
			c = "\u591c\u95f4\u6a21\u5f0f";
			break;
		case 168:
			c = "\u672a\u6dfb\u52a0\u4e66\u7b7e";
			break;
		case 171:
			c = "\u662f\u5426\u5168\u90e8\u9009\u9879\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e?";
			break;
		case 172:
			c = "\u540c\u610f";
			break;
		case 173:
			c = "\u5173\u95ed\u5176\u5b83\u7a97\u53e3";
			break;
		case 176:
			c = "\u4e0a\u79fb";
			break;
		case 177:
			c = "\u4e0b\u79fb";
			break;
		case 178:
			c = "\u79fb\u81f3\u9876\u90e8";
			break;
		case 179:
			c = "\u79fb\u81f3\u5e95\u90e8";
			break;
		case 180:
			c = "\u79fb\u52a8";
			break;
		case 181:
			c = "\u68c0\u67e5\u7f51\u7edc";
			break;
		case 182:
			c = "\u68c0\u67e5\u7f51\u7edc\u4e2d";
			break;
		case 183:
			c = "\u68c0\u67e5\u7f51\u7edc\u6b63\u5e38";
			break;
		case 184:
			c = "\u7f51\u7edc\u4e0d\u53ef\u7528";
			break;
		case 186:
			c = "\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1\uff0c\u4fdd\u5b58\u4e66\u7b7e\u5931\u8d25\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406\u78c1\u76d8\u6570\u636e";
			break;
		case 187:
			c = "\u4fdd\u5b58\u4e66\u7b7e\u5931\u8d25\uff0c\u60a8\u7684\u624b\u673a\u53ef\u80fd\u662f\u672a\u652f\u6301\u7684\u673a\u578b";
			break;
		case 188:
			c = "\u8f7d\u5165\u4e2d";
			break;
		case 196:
			c = "\u5de5\u5177";
			break;
		case 197:
			c = "\u6253\u5f00\u4e66\u7b7e";
			break;
		case 200:
			c = "\u975e\u5e38\u62b1\u6b49\uff0c\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u6587\u4ef6\u4e0a\u4f20\u529f\u80fd\u3002";
			break;
		case 201:
			c = "\u7f51\u7edc\u521d\u59cb\u5316";
			break;
		case 202:
			c = "\u603b\u5185\u5b58: ";
			break;
		case 203:
			c = "\u53ef\u7528\u5185\u5b58: ";
			break;
		case 204:
			c = "QQ\u6d88\u606f\u76d2";
			break;
		case 207:
			c = "\u60a8\u662f\u5426\u786e\u8ba4\u8981\u6e05\u9664\u8fd9\u4e9b\u8bb0\u5f55\uff1f ";
			break;
		case 211:
			c = "\u4fdd\u5b58\u56fe\u7247";
			break;
		case 212:
			c = "\u672a\u77e5";
			break;
		case 213:
			c = "\u6587\u4ef6\u540d\u79f0:";
			break;
		case 215:
			c = "\u5927\u5c0f";
			break;
		case 216:
			c = "\u4fdd\u5b58\u76ee\u5f55:";
			break;
		case 217:
			c = "\u6d4f\u89c8";
			break;
		case 218:
			c = "\u4e0b\u8f7d";
			break;
		case 219:
			c = "\u672a\u6dfb\u52a0\u8d26\u53f7";
			break;
		case 220:
			c = "\u4fdd\u5b58\u8d26\u53f7";
			break;
		case 221:
			c = "\u4fee\u6539\u8d26\u53f7";
			break;
		case 222:
			c = "\u6807\u9898";
			break;
		case 223:
			c = "\u7528\u6237\u540d";
			break;
		case 224:
			c = "\u5bc6\u7801";
			break;
		case 225:
			c = "\u667a\u80fd\u8d26\u53f7";
			break;
		case 226:
			c = "\u76f4\u63a5\u8f93\u5165";
			break;
		case 227:
			c = "\u662f\u5426\u5c06\u8d26\u53f7\u4fdd\u5b58\u81f3\u667a\u80fd\u8d26\u53f7\u5217\u8868\uff1f\u89e3\u51b3\u91cd\u65b0\u8f93\u5165\u7528\u6237\u540d\u548c\u5bc6\u7801\u7684\u70e6\u607c\u3002";
			break;
		case 228:
			c = "\u5b9a\u65f6\u5237\u65b0";
			break;
		case 229:
			c = "\u60a8\u8bbe\u7f6e\u7684\u65f6\u95f4\u8fc7\u77ed\uff0c\u8bf7\u8bbe\u7f6e20\u79d2\u4ee5\u4e0a";
			break;
		case 230:
			c = "\u53d6\u6d88\u5b9a\u65f6\u5237\u65b0";
			break;
		case 231:
			c = "\u786e\u5b9a\u662f\u5426\u5220\u9664\u9009\u4e2d\u7684\u8d26\u53f7\uff1f";
			break;
		case 232:
			c = "\u8d26\u53f7\u6807\u9898\u91cd\u590d\uff0c\u662f\u5426\u8986\u76d6\uff1f";
			break;
		case 233:
			c = "\u60a8\u7684\u8d26\u53f7\u6570\u91cf\u5df2\u6ee1\uff0c\u8bf7\u8fd4\u56de\u667a\u80fd\u8d26\u53f7\u5217\u8868\u5220\u9664\u3002";
			break;
		case 234:
			c = "\u60a8\u5f53\u524d\u6d4f\u89c8\u9875\u9762\u4e2d\u6ca1\u6709\u8d26\u53f7\u8f93\u5165\u533a\u57df\u3002";
			break;
		case 235:
			c = "\u4e66\u7b7e\u540c\u6b65";
			break;
		case 236:
			c = "\u5b89\u88c5";
			break;
		case 237:
			c = "\u4fdd\u5b58\u8d26\u53f7";
			break;
		case 239:
			c = "\u9009\u62e9\u667a\u80fd\u8d26\u53f7";
			break;
		case 240:
			c = "\u5168\u90e8\u667a\u80fd\u8d26\u53f7";
			break;
		case 241:
			c = "\u4e2a\u4eba\u4e2d\u5fc3";
			break;
		case 242:
			c = "\u8d44\u8baf\u4e13\u533a";
			break;
		case 243:
			c = "\u64cd\u4f5c\u63d0\u793a";
			break;
		case 244:
			c = "\u81ea\u7531\u590d\u5236";
			break;
		case 245:
			c = "\u5f00\u59cb";
			break;
		case 246:
			c = "\u5b8c\u6210";
			break;
		case 247:
			c = "\u5fae\u535a\u5206\u4eab";
			break;
		case 248:
			c = "\u79bb\u7ebf\u4e0b\u8f7d";
			break;
		case 249:
			c = "\u4e91U\u76d8";
			break;
		case 250:
			c = "\u526a\u8d34\u677f";
			break;
		case 251:
			c = "\u7c98\u8d34\u6587\u672c\u683c\u5f0f\u9519\u8bef\uff0c\u7c98\u8d34\u5931\u8d25\uff01";
			break;
		case 252:
			c = "\u526a\u8d34\u677f\u4e3a\u7a7a";
			break;
		case 253:
			c = "\u77ed\u4fe1\u5206\u4eab";
			break;
		case 254:
			c = "\u624b\u673a";
			break;
		case 255:
			c = "\u62e8\u6253\u7535\u8bdd";
			break;
		case 256:
			c = "\u53d1\u9001\u77ed\u4fe1";
			break;
		case 257:
			c = "\u77ed\u4fe1\u5185\u5bb9";
			break;
		case 258:
			c = "\u7535\u8bdd\u53f7\u7801";
			break;
		case 259:
			c = "\u4eae\u5ea6\u8c03\u8282";
			break;
		case 261:
			c = "\u786e\u5b9a\u5220\u9664\u6240\u6709\u590d\u5236\u5185\u5bb9\uff1f";
			break;
		case 262:
			c = "\u5feb\u6377\u83dc\u5355";
			break;
		case 263:
			c = "\u5411\u4e0a\u79fb\u52a8";
			break;
		case 264:
			c = "\u5411\u4e0b\u79fb\u52a8";
			break;
		case 265:
			c = "\u4e0b\u4e00\u9875";
			break;
		case 266:
			c = "\u5bfc\u5165";
			break;
		case 267:
			c = "\u6587\u4ef6\u8d85\u8fc71M\u53ef\u80fd\u4e0a\u4f20\u5931\u8d25";
			break;
		case 268:
			c = "\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f\uff01";
			break;
		case 269:
			c = "\u6d4f\u89c8\u8bbe\u7f6e\u4fdd\u5b58\u6210\u529f\uff01";
			break;
		case 270:
			c = "\u4e66\u7b7e\u4fdd\u5b58\u6210\u529f\uff01\u5efa\u8bae\u4e66\u7b7e\u540c\u6b65";
			break;
		case 273:
			c = "\u4e3e\u62a5\u7f51\u7ad9";
			break;
		case 274:
			c = "\u6e29\u99a8\u63d0\u793a\uff1a\u6d4f\u89c8\u5668\u53ef\u4e3a\u60a8\u5b9a\u65f6\u63d0\u9192\u6700\u65b0\u7684QQ\u3001\u5fae\u535a\u3001\u5bb6\u56ed\u3001\u90ae\u7bb1\u6d88\u606f\uff0c\u8bf7\u5728\u201c\u83dc\u5355-\u8bbe\u7f6e-\u6d88\u606f\u63d0\u9192\u201d\u4e2d\u8bbe\u7f6e\u3002";
			break;
		case 278:
			c = "\u6d88\u606f\u63d0\u9192\u8bbe\u7f6e";
			break;
		case 282:
			c = "\u6d88\u606f\u63d0\u9192\u8bbe\u7f6e";
			break;
		case 283:
			c = "\u60a8\u5f53\u524d\u8fd8\u672a\u767b\u5f55\u4e2a\u4eba\u4e2d\u5fc3\uff0c\u65e0\u6cd5\u5f00\u542f\u6b64\u529f\u80fd\u3002\u662f\u5426\u73b0\u5728\u767b\u5f55?";
			break;
		case 284:
			c = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u53ef\u80fd\u5b57\u6570\u8fc7\u591a\u6216\u4fe1\u53f7\u4e0d\u597d";
			break;
		case 285:
			c = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
			break;
		case 286:
			c = "\u63d0\u793a\uff1a\r\n1.\u8be5\u529f\u80fd\u53ea\u4ea7\u751f\u666e\u901a\u77ed\u4fe1\u7684\u8d39\u7528\r\n2.\u6587\u5b57\u8fc7\u591a\uff0c\u53ef\u80fd\u4f1a\u53d1\u9001\u5931\u8d25";
			break;
		case 287:
			c = "\u7535\u8bdd\u62e8\u6253\u5931\u8d25";
			break;
		case 288:
			c = "\u6d4f\u89c8\u6587\u4ef6";
			break;
		case 289:
			c = "\u76ee\u5f55";
			break;
		case 290:
			c = "\u6839\u76ee\u5f55";
			break;
		case 291:
			c = "\u76ee\u5f55\u540d\u79f0";
			break;
		case 293:
			c = "\u9009\u62e9\u76ee\u5f55";
			break;
		case 294:
			c = "\u79fb\u81f3\u76ee\u5f55";
			break;
		case 295:
			c = "\u5df2\u5b58\u5728";
			break;
		case 296:
			c = "\u76ae\u80a4\u7ba1\u7406";
			break;
		case 297:
			c = "\u66f4\u591a\u76ae\u80a4";
			break;
		case 298:
			c = "\u76ee\u5f55\u4e2d\u6240\u6709\u7684\u4e66\u7b7e\u90fd\u5c06\u88ab\u5220\u9664\uff0c\u786e\u8ba4\u5220\u9664\u76ee\u5f55\uff1f";
			break;
		case 299:
			c = "\u76ae\u80a4\u5217\u8868\u5df2\u6ee1\uff0c\u8bf7\u8fdb\u5165\u76ae\u80a4\u7ba1\u7406\u9875\u9762\u5220\u9664\u76ae\u80a4";
			break;
		case 300:
			c = "\u6362\u80a4\u6210\u529f";
			break;
		case 301:
			c = "\u6362\u80a4\u5931\u8d25";
			break;
		case 302:
			c = "\u95ea\u5c4f\u8bbe\u7f6e";
			break;
		case 303:
			c = "\u542f\u7528\u8282\u65e5\u95ea\u5c4f";
			break;
		case 304:
			c = "\u8bbe\u7f6e\u6210\u529f";
			break;
		case 305:
			c = "\u8bbe\u7f6e\u5931\u8d25";
			break;
		case 306:
			c = "\u4fdd\u5b58\u95ea\u5c4f";
			break;
		case 307:
			c = "(\u6b63\u5728\u4f7f\u7528)";
			break;
		case 308:
			c = "\u9ed8\u8ba4\u76ae\u80a4\u4e0d\u80fd\u5220\u9664";
			break;
		case 309:
			c = "\u786e\u5b9a\u5220\u9664\u9009\u4e2d\u7684\u76ae\u80a4\uff1f";
			break;
		case 310:
			c = "\u8be5\u76ae\u80a4\u6b63\u5728\u4f7f\u7528\u4e2d\uff0c\u5220\u9664\u540e\u4f1a\u542f\u7528\u6807\u51c6\u914d\u8272\u76ae\u80a4\uff0c\u786e\u5b9a\u5220\u9664\uff1f";
			break;
		case 311:
			c = "\u76f8\u540c\u7684\u76ae\u80a4\u5df2\u5728\u672c\u5730\u5217\u8868\u4e2d\uff0c\u662f\u5426\u8986\u76d6\uff1f";
			break;
		case 312:
			c = "\u5728\u540e\u53f0\u6253\u5f00";
			break;
		case 314:
			c = "\u6062\u590d\u9ed8\u8ba4\u95ea\u5c4f";
			break;
		case 315:
			c = "\u4fdd\u5b58\u7f51\u9875";
			break;
		case 316:
			c = "\u5b58\u81f3\u4e91U\u76d8";
			break;
		case 317:
			c = "\u66f4\u591a\u8be6\u60c5";
			break;
		case 318:
			c = "\u56fe\u7247\u6d4f\u89c8";
			break;
		case 319:
			c = "\u4e0b\u4e00\u5f20";
			break;
		case 320:
			c = "[4\u952e]";
			break;
		case 321:
			c = "\u4e0a\u4e00\u5f20";
			break;
		case 322:
			c = "[1\u952e]";
			break;
		case 324:
			c = "\u62cd\u7167";
			break;
		case 325:
			c = "\u91cd\u62cd";
			break;
		case 326:
			c = "\u5931\u8d25";
			break;
		case 327:
			c = "\u6444\u50cf\u5934\u542f\u52a8\u5931\u8d25\uff01";
			break;
		case 328:
			c = "\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u5173\u95ed\u4e0d\u9700\u8981\u7684\u7a97\u53e3\uff01";
			break;
		case 329:
			c = "\u4fdd\u5b58";
			break;
		case 330:
			c = "\u7f51\u5740: ";
			break;
		case 331:
			c = "\u6587\u4ef6\u4f4d\u7f6e: ";
			break;
		case 332:
			c = "\u6587\u4ef6\u72b6\u6001: ";
			break;
		case 333:
			c = "\u5b8c\u6210";
			break;
		case 334:
			c = "\u672a\u5b8c\u6210";
			break;
		case 335:
			c = "\u5df2\u4e0b\u8f7d: ";
			break;
		case 336:
			c = "\u6587\u4ef6\u5927\u5c0f: ";
			break;
		case 337:
			c = "\u65ad\u70b9\u7eed\u4f20: ";
			break;
		case 338:
			c = "\u670d\u52a1\u5668\u652f\u6301";
			break;
		case 339:
			c = "\u6b63\u5728\u4e0b\u8f7d";
			break;
		case 340:
			c = "\u4e0b\u8f7d\u4e2d";
			break;
		case 341:
			c = "\u6682\u505c";
			break;
		case 342:
			c = "\u7b49\u5f85";
			break;
		case 343:
			c = "\u4e0b\u8f7d\u5b8c\u6210";
			break;
		case 346:
			c = "\u4e0b\u8f7d\u7ba1\u7406";
			break;
		case 350:
			c = "\u6587\u4ef6\u5df2\u7ecf\u5b58\u5728\u4e8e\u4e0b\u8f7d\u7ba1\u7406\u4e2d\uff0c\u662f\u5426\u8981\u91cd\u65b0\u4e0b\u8f7d?";
			break;
		case 352:
			c = "\u91cd\u65b0\u4e0b\u8f7d";
			break;
		case 353:
			c = "\u4efb\u52a1\u8be6\u60c5";
			break;
		case 355:
			c = "\u662f\u5426\u5220\u9664\u5f53\u524d\u4efb\u52a1?";
			break;
		case 356:
			c = "\u662f\u5426\u8981\u91cd\u65b0\u4e0b\u8f7d?";
			break;
		case 357:
			c = "\u4efb\u52a1\u5217\u8868\u5df2\u6ee1\uff0c\u8bf7\u624b\u52a8\u5220\u9664\u4efb\u52a1\u540e\u91cd\u65b0\u4e0b\u8f7d";
			break;
		case 358:
			c = "\u7ee7\u7eed";
			break;
		case 359:
			c = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5220\u9664\u5176\u5b83\u6587\u4ef6\u540e\uff0c\u91cd\u65b0\u4e0b\u8f7d\u3002";
			break;
		case 360:
			c = "\u91cd\u547d\u540d";
			break;
		case 364:
			c = "\u63d0\u793a:\n\u6587\u4ef6\u540d\u79f0\u4e0d\u80fd\u542b\u6709\u4e0b\u5217\u4efb\u4f55\u5b57\u7b26\u4e4b\u4e00\uff1a<>\\/:*?|\"";
			break;
		case 365:
			c = "\u63d0\u793a:\n\u6587\u4ef6\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\uff01";
			break;
		case 366:
			c = "\u4e0a\u4f20\u5230\u4e91U\u76d8";
			break;
		case 367:
			c = "\u6253\u5f00/\u5173\u95ed";
			break;
		case 368:
			c = "\u672c\u5730";
			break;
		case 369:
			c = "\u62cd\u7167";
			break;
		case 370:
			c = "\u5b58\u81f3\u7f51\u7edc\u8bb0\u4e8b\u672c";
			break;
		case 371:
			c = "\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u4e0b\u8f7d\uff0c\u8bf7\u4f7f\u7528\u5b89\u88c5\u6216\u6253\u5f00";
			break;
		case 372:
			c = "\u64cd\u4f5c\u5931\u8d25\uff0c\u5efa\u8bae\u4fee\u6539\u6587\u4ef6\u7ba1\u7406\u6743\u9650\uff0c\u66f4\u6539\u4fdd\u5b58\u8def\u5f84\u6216\u63d2\u5165\u5185\u5b58\u5361\u3002";
			break;
		case 373:
			c = "\u521b\u5efa\u6587\u4ef6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u540d\uff0c\u4fdd\u5b58\u8def\u5f84\u7684\u6b63\u786e\u6027";
			break;
		case 374:
			c = "\u6d4f\u89c8\u5668\u4e0d\u652f\u6301\u6253\u5f00\u8be5\u7c7b\u578b\u7684\u6587\u4ef6\uff0c\u8bf7\u9000\u51fa\u6d4f\u89c8\u5668\uff0c\u518d\u6253\u5f00\u76ee\u6807\u6587\u4ef6";
			break;
		case 375:
			c = "\u590d\u5236\u7f51\u5740";
			break;
		case 376:
			c = "\u5feb\u6377\u952e\u8bbe\u7f6e";
			break;
		case 377:
			c = "\u542f\u7528";
			break;
		case 378:
			c = "\u7981\u7528";
			break;
		case 379:
			c = "\u8f93\u5165\u7f51\u5740";
			break;
		case 380:
			c = "\u6253\u5f00\u8d77\u59cb\u9875";
			break;
		case 381:
			c = "\u56fe\u7247\u5f00\u5173";
			break;
		case 382:
			c = "\u5c0f\u8bf4\u4e13\u533a";
			break;
		case 383:
			c = "\u6d4f\u89c8\u76ee\u5f55";
			break;
		case 384:
			c = "\u91cd\u547d\u540d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u540d\u7684\u6b63\u786e\u6027";
			break;
		case 385:
			c = "\u5411\u4e0a\u7ffb\u9875";
			break;
		case 386:
			c = "\u5411\u4e0b\u7ffb\u9875";
			break;
		case 387:
			c = "\u53f3\u5207\u7a97\u53e3";
			break;
		case 388:
			c = "\u5de6\u5207\u7a97\u53e3";
			break;
		case 389:
			c = "\u5168\u5c4f\u5207\u6362";
			break;
		case 390:
			c = "\u663e\u793a\u56fe\u7247";
			break;
		case 391:
			c = "\u5c4f\u853d\u56fe\u7247";
			break;
		case 392:
			c = "\u9875\u9762\u5c5e\u6027";
			break;
		case 393:
			c = "\u9875\u5185\u67e5\u627e";
			break;
		case 394:
			c = "\u4e0b\u4e00\u4e2a";
			break;
		case 395:
			c = "\u65e0\u5339\u914d\u9879";
			break;
		case 398:
			c = "\u6d88\u606f\u76d2\u5b50";
			break;
		case 399:
			c = "\u786e\u5b9a\u9000\u51fa\u6d4f\u89c8\u5668?";
			break;
		case 400:
			c = "\u4fdd\u5b58\u5f53\u524d\u6d4f\u89c8\u7684\u9875\u9762";
			break;
		case 402:
			c = " \u221a";
			break;
		case 403:
			c = "\u540c\u65f6\u5220\u9664\u672c\u5730\u6587\u4ef6";
			break;
		case 407:
			c = "\n\u5f53\u524d\u5df2\u5f00\u542f\u65e0\u75d5\u6d4f\u89c8";
			break;
		case 411:
			c = "\u4f4d\u7f6e\u4fe1\u606f";
			break;
		case 412:
			c = "\u662f\u5426\u4e0a\u62a5\u5f53\u524d\u4f4d\u7f6e\u4fe1\u606f\u83b7\u5f97\u66f4\u597d\u4f53\u9a8c?";
			break;
		case 415:
			c = "\u5df2\u5b58\u7f51\u9875";
			break;
		case 416:
			c = "\u4fdd\u5b58\u7f51\u9875\u6210\u529f!";
			break;
		case 417:
			c = "\u5b58\u81f3\u672c\u5730";
			break;
		case 418:
			c = "\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25";
			break;
		case 419:
			c = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5220\u9664\u5176\u5b83\u6587\u4ef6\u540e\uff0c\u91cd\u65b0\u4fdd\u5b58\u3002";
			break;
		case 426:
			c = "\u70ed\u8bcd";
			break;
		case 427:
			c = "\u4e66\u7b7e\u540c\u6b65\u53ef\u8ba9\u60a8\u4e66\u7b7e\u4e0d\u4e22\u5931\uff0c\u60a8\u662f\u5426\u4f7f\u7528\u8be5\u529f\u80fd\uff1f";
			break;
		case 428:
			c = "\u68c0\u6d4b\u5230\u672c\u5730\u4e66\u7b7e\u4e0e\u4e91\u7aef\u6709\u5dee\u5f02\uff0c\u662f\u5426\u5c06\u672c\u5730\u4e66\u7b7e\u4fdd\u7559\u5e76\u540c\u6b65\uff1f";
			break;
		case 429:
			c = "\u672c\u5730\u548c\u7f51\u7edc\u4e66\u7b7e\u5df2\u540c\u6b65\u66f4\u65b0\uff01";
			break;
		case 430:
			c = "\u540c\u6b65\u5931\u8d25";
			break;
		case 431:
			c = "\u60a8\u5df2\u767b\u5f55\uff0c\u540e\u7eed\u53ef\u8fdb\u884c\u4e66\u7b7e\u540c\u6b65";
			break;
		case 432:
			c = "\u6ce8\u9500\u6210\u529f\uff01\u672c\u5730\u4e66\u7b7e\u5c06\u6062\u590d\u81f3\u767b\u5f55\u524d\u7684\u72b6\u6001";
			break;
		case 433:
			c = "\u6b63\u5728\u540c\u6b65\u4e2d...";
			break;
		case 434:
			c = "\u60a8\u7684\u4e66\u7b7e\u53d8\u66f4\u9891\u7e41\uff0c\u662f\u5426\u4f7f\u7528\u4e66\u7b7e\u540c\u6b65\uff0c\u9632\u6b62\u4e22\u5931\uff1f";
			break;
		case 435:
			c = "\u662f\u5426\u5220\u9664\u8be5\u4e66\u7b7e\uff1f\u540e\u671f\u540c\u6b65\u65f6\uff0c\u8be5\u4e66\u7b7e\u7684\u7f51\u7edc\u5907\u4efd\u4e5f\u5c06\u540c\u6b65\u5220\u9664\uff01";
			break;
		case 436:
			c = "\u80cc\u666f\u989c\u8272";
			break;
		}

		// Returns the text for a listed id, or the initial value of c for any other id.
		return c;
	}
}
