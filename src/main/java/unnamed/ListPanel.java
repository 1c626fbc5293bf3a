/*
 * Shows the download entries from BrowseScreen.items as a scrollable list in two groups. setItems
 * rebuilds `items` as a state -1 header, then every entry not in state 3 (only while
 * firstGroupOpen), then a state -2 header, then the state-3 entries (only while secondGroupOpen).
 * Key and pointer navigation move selectedIndex and keep topIndex in view through selectIndex and
 * clampTopIndex. activateSelected changes the selected entry's state and calls back into
 * browseScreen. Row metrics are static, so all panels share them, and refreshMetrics recomputes
 * them when Config.getVersion changes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel extends Widget {
	private Vector items;
	/**
	 * Number of full item rows that fit in bounds; paint draws one more row than this.
	 */
	private int visibleCount;
	/**
	 * Y of the last press or applied drag step, or -1 when no press is in progress.
	 */
	private int dragStartY;
	protected int topIndex;
	protected int selectedIndex;
	protected boolean scrollbarShown;
	/**
	 * Time of the first paint with the scrollbar shown, or -1 when no fade is being timed.
	 */
	private long fadeStartTime;
	public static int itemHeight;
	public static int headerHeight;
	private static int scrollMargin;
	/**
	 * Config version the static metrics were computed for.
	 */
	private static byte themeVersion = Config.getVersion();
	public static boolean firstGroupOpen;
	public static boolean secondGroupOpen;
	private BrowseScreen browseScreen;
	public int contentHeight;
	/**
	 * Set once a drag moves at least one item height, so the release does not activate the row.
	 */
	private boolean dragged;
	
	public ListPanel(BrowserController host, BrowseScreen repository) {
		super(host.midlet);
		dragStartY = -1;
		fadeStartTime = -1L;
		browseScreen = repository;
		if(items == null) {
			items = new Vector();
		}
		if(BrowseScreen.items.size() != 0) {
			Object v[] = new Object[BrowseScreen.items.size()];
			BrowseScreen.items.copyInto(v);
			for(int i=0; i<v.length; i++) {
				items.addElement(v[i]);
			}
		}
		// Passing this panel's own vector is workable because setItems copies the entries into
		// group vectors before it clears `items`.
		setItems(items);
	}

	public final void setArea(Rect newBounds) {
		bounds = new Rect(newBounds);
		updateVisibleCount();
		selectedIndex = 0;
		topIndex = 0;
	}

	/**
	 * Example with font height 12: itemHeight 32, headerHeight 24, scrollMargin 16. The
	 * visibleCount set from bounds is replaced at once by updateVisibleCount.
	 */
	public final void refreshMetrics() {
		if(ListPanel.themeVersion != Config.getVersion()) {
			itemHeight = 8 + (Fonts.getFont().getHeight() << 1);
			headerHeight = 12 + Fonts.getFont().getHeight();
			scrollMargin = 2 * (Fonts.getFont().getHeight() - 4);
			visibleCount = bounds.height / itemHeight;
			updateVisibleCount();
			selectedIndex = 0;
			topIndex = 0;
			ListPanel.themeVersion = Config.getVersion();
		}
	}

	public final void selectPrevious() {
		// When the list is empty or the selection is already at 0, the else branch resets both
		// indices to 0.
		if(items.size() != 0 && selectedIndex > 0) {
			selectedIndex--;
			if(selectedIndex < 0) {
				selectedIndex = 0;
			}
			// Scrolls up one row once the selection comes within two rows of the top.
			if(selectedIndex < topIndex + 2 && topIndex > 0) {
				topIndex--;
			}
		} else {
			selectedIndex = 0;
			topIndex = 0;
		}

		if(items.size() > visibleCount) {
			scrollbarShown = true;
		}
	}

	public final void selectNext() {
		final int n = items.size() - 1;
		if(selectedIndex < n) {
			selectedIndex++;
		}

		if(selectedIndex > 0 && items.size() > visibleCount) {
			scrollbarShown = true;
		}
		
		selectIndex(selectedIndex);
	}

	public final void onPointerAction(InputEvent pe) {
		// Sums the heights of the rows before the state -2 header, which gives the pixel height of
		// the first group block.
		int y = 0;
		for(int i=0; i<items.size(); i++) {
			ListItem listItem = (ListItem) items.elementAt(i);
			if(listItem.state == -2) {
				break;
			}
			if(listItem.state == -1) {
				y += headerHeight;
			}
			else {
				y += itemHeight;
			}
		}
		
		int selectionY = 0;
		// Adds the header/item height difference once, or twice past the first group, so dividing
		// by itemHeight maps taps over the shorter header rows to row indices; with 32 and 24,
		// that adds 8 or 16.
		if(pe.lParam + (topIndex * itemHeight) > y) {
			selectionY = pe.lParam - Draw.TOP_BAR + ((itemHeight - headerHeight) << 1);
		}
		else {
			selectionY = pe.lParam - Draw.TOP_BAR + ((itemHeight - headerHeight));
		}
		
		// 260: pressed, 261: dragged, 262: released
		if(260 == pe.getEventType()) {
			if(pe.lParam <= 0) {
				return;
			}
			final int pressedIndex;
			// An index equal to visibleCount is still accepted, which covers the extra partial row
			// that paint draws.
			if((pressedIndex = selectionY / itemHeight) > visibleCount) {
				return;
			}

			if(topIndex + pressedIndex < items.size()) {
				selectedIndex = topIndex + pressedIndex;
				dragStartY = pe.lParam;
				host.redrawAll();
			}
		}
		else if(261 == pe.getEventType()) {
			// Moves smaller than one item height are ignored without updating dragStartY, so small
			// moves add up until they pass that threshold.
			if(Math.abs(pe.lParam - dragStartY) < itemHeight) {
				return;
			}

			dragged = true;
			if(items.size() > visibleCount) {
				// Moving the pointer up gives a positive count, which scrolls down; integer
				// division drops the remainder.
				final int itemsDragged = (dragStartY - pe.lParam) / itemHeight;
				topIndex += itemsDragged;
				if(topIndex + visibleCount > items.size()) {
					topIndex = items.size() - visibleCount;
				}

				if(topIndex + visibleCount == items.size()) {
					final int n;
					// At the end of the list, the view steps back one row when bounds plus two
					// margins is taller than visibleCount + 1 rows.
					if((n = bounds.height + 2 * scrollMargin - (visibleCount + 1) * itemHeight) > 0) {
						topIndex--;
					}
				}

				if(topIndex < 0) {
					topIndex = 0;
				}

				dragStartY = pe.lParam;
				host.redrawAll();
				scrollbarShown = true;
			}
		}
		else if(262 == pe.getEventType()) {
			// Activates only for a tap without a drag that is released on the row selected by the
			// press.
			if(!dragged && selectionY / itemHeight == selectedIndex - topIndex) {
				clampTopIndex();
				activateSelected();
			}	

			dragStartY = -1;
			dragged = false;
		}
	}

	public final void activateSelected() {
		ListItem listItem;
		// State 1 and state 0 both move to 2. State 2 moves to 3 when the entry is fully received
		// with a nonzero total, and to 0 otherwise. Headers toggle their group's open flag, state
		// 3 sends command 194, and state 4 resets the current entry. Branches that don't return,
		// state 1 among them, end by calling startNextDownload and redrawing.
		if((listItem = (ListItem) items.elementAt(selectedIndex)).state == 1) {
			listItem.pauseCount++;
			listItem.state = 2;
			browseScreen.startNextDownload();
			host.redrawAll();
		}
		else if(listItem.state == 0) {
			listItem.pauseCount++;
			listItem.state = 2;
		}
		else if(listItem.state == 2) {
			if(listItem.received == listItem.total && listItem.total != 0) {
				listItem.state = 3;
				// Regrouping moves the finished entry under the second header.
				setItems(BrowseScreen.items);
				host.redrawAll();
			}
			else {
				listItem.state = 0;
			}
		}
		else {
			if(listItem.state == -1) {
				ListPanel.firstGroupOpen = !ListPanel.firstGroupOpen;
				setItems(BrowseScreen.items);
				host.redrawAll();
				return;
			}
			if(listItem.state == -2) {
				ListPanel.secondGroupOpen = !ListPanel.secondGroupOpen;
				setItems(BrowseScreen.items);
				host.redrawAll();
				return;
			}
			if(listItem.state == 3) {
				browseScreen.item.onCommand(194, -1);
				return;
			}
			if(listItem.state == 4) {
				browseScreen.resetCurrent();
			}
		}
		browseScreen.startNextDownload();
		host.redrawAll();
	}

	public final void paint(Graphics g) {
		int scrollbarY = 0;
		if(items.size() > 0) {
			for(int i=0; i<items.size(); i++) {
				ListItem listItem = (ListItem) items.elementAt(i);
				// Totals the heights of the rows above topIndex; the result is the scrollbar
				// position.
				if(topIndex > i) {
					if(listItem.state != -1 && listItem.state != -2) {
						scrollbarY += ListPanel.itemHeight;
					}
					else {
						scrollbarY += ListPanel.headerHeight;
					}
				}
				// Draws the rows from topIndex to topIndex + visibleCount inclusive.
				if(i < topIndex || i - topIndex >= visibleCount + 1) {
					continue;
				}

				final int top = i - topIndex;
				int itemY = 0;
				// Non-header rows are placed as if one header lies above them, and state-3 rows as
				// if two do. With top 3, item 32 and header 24, this gives 88 and 80.
				if(listItem.state != -1) {
					if(listItem.state == 3) {
						itemY += ListPanel.itemHeight * (top - 2) + (ListPanel.headerHeight << 1);
					}
					else {
						itemY += ListPanel.itemHeight * (top - 1) + ListPanel.headerHeight;
					}
				}

				if(i == topIndex + 1) {
					if(listItem.state == -2) {
						if(itemY < ListPanel.headerHeight) {
							scrollbarY += ListPanel.headerHeight - itemY;
						}
					}
					else {
						if(itemY < ListPanel.itemHeight && itemY != ListPanel.headerHeight) {
							scrollbarY += ListPanel.itemHeight - itemY;
						}
					}
				}

				Image icon = null;
				if(BrowseScreen.icons != null) {
					// Icon index by state: 0→4, 1→1, 2→3, 3→0, 4→2, and any other state→0.
					icon = BrowseScreen.icons[((listItem.state == 0) ? 4 : ((listItem.state == 1) ? 1 : ((listItem.state == 2) ? 3 : ((listItem.state == 3) ? 0 : ((listItem.state == 4) ? 2 : 0)))))];
				}
				Draw.drawItem(g, listItem.fileName, listItem.received, listItem.total, selectedIndex == i && browseScreen.canScrollImage(), itemY, bounds.width, (listItem.state == -2 || listItem.state == -1) ? ListPanel.headerHeight : ListPanel.itemHeight, icon, listItem);
			}
		}
		if(scrollbarShown) {
			Draw.drawScrollbar(scrollbarY, items.size() * ListPanel.itemHeight - ListPanel.scrollMargin, bounds.width, 0, bounds.height, g);
			final long currentTime = System.currentTimeMillis();
			browseScreen.applyRegion(bounds);
			// The scrollbar hides on the first paint that comes more than 500 ms after timing
			// started.
			if(fadeStartTime == -1L) {
				fadeStartTime = currentTime;
			}
			else if(currentTime - fadeStartTime > 500L) {
				fadeStartTime = -1L;
				scrollbarShown = false;
			}
		}
	}

	public final void removeSelected() {
		ListItem selectedItem = browseScreen.currentItem;
		// Removes the entry from this panel by object, but from BrowseScreen.items by the first
		// fileName match. Group header counts are not recomputed here.
		items.removeElement(selectedItem);
		for(int i=0; i<BrowseScreen.items.size(); i++) {
			ListItem listItem;
			if((listItem = (ListItem) BrowseScreen.items.elementAt(i)).fileName.equals(selectedItem.fileName)) {
				BrowseScreen.items.removeElementAt(i);
				break;
			}
		}
	}

	public final Object getSelectedItem() {
		if(items.size() == 0 || selectedIndex == -1) {
			return null;
		}
		return (ListItem) items.elementAt(selectedIndex);
	}

	public final int getItemCount() {
		return items.size();
	}

	/**
	 * No empty check is needed: the index clamps at 0, and selectIndex clamps topIndex.
	 */
	public final void pageUp() {
		selectedIndex -= visibleCount;
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		selectIndex(selectedIndex);
	}

	public final void pageDown() {
		if(items.size() <= 0) {
			return;
		}
		selectedIndex += visibleCount;
		final int n = items.size() - 1;
		if(selectedIndex > n) {
			selectedIndex = n;
		}
		selectIndex(selectedIndex);
	}

	public final void selectFirst() {
		selectIndex(0);
	}

	public final void selectLast() {
		final int size;
		if((size = items.size()) <= 0) {
			return;
		}
		selectIndex(size - 1);
	}

	public final void selectIndex(int index) {
		selectedIndex = index;

		if(topIndex > index) {
			topIndex = index;
		}

		// Example: visibleCount 5, topIndex 0, index 7 gives 7-5+1=3, then 2.
		if(index >= topIndex + visibleCount) {
			topIndex = index - visibleCount + 1;
			topIndex--;
		}

		clampTopIndex();

		// This can go negative when there are fewer items than visibleCount; the next check then
		// sets it to 0.
		if(topIndex + visibleCount > items.size()) {
			topIndex = items.size() - visibleCount;
		}

		if(topIndex < 0) {
			topIndex = 0;
		}
	}

	public final void setItems(Vector newItems) {
		if(newItems == null) {
			return;
		}

		int first = 0;
		int second = 0;
		Vector firstVector = new Vector();
		Vector secondVector = new Vector();
		final Enumeration enumeration = newItems.elements();
		while(enumeration.hasMoreElements()) {
			ListItem listItem;
			if((listItem = (ListItem) enumeration.nextElement()).state == -1 || listItem.state == -2) {
				continue;
			}
			if(listItem.state == 3) {
				first++;
				firstVector.addElement(listItem);
			}
			else {
				second++;
				secondVector.addElement(listItem);
			}
		}

		if(items != null) {
			items.removeAllElements();
		}
		else {
			return;
		}
		
		ListItem listItem = new ListItem();
		listItem.state = -1;
		listItem.count = second;
		items.addElement(listItem);
		if(ListPanel.firstGroupOpen) {
			final Enumeration enumeration2 = secondVector.elements();
			while(enumeration2.hasMoreElements()) {
				final ListItem next = (ListItem) enumeration2.nextElement();
				items.addElement(next);
			}
		}
		listItem = new ListItem();
		listItem.state = -2;
		listItem.count = first;
		items.addElement(listItem);
		if(ListPanel.secondGroupOpen) {
			final Enumeration enumeration2 = firstVector.elements();
			while(enumeration2.hasMoreElements()) {
				final ListItem next2 = (ListItem) enumeration2.nextElement();
				items.addElement(next2);
			}
		}

		if(items.size() > 0) {
			// The two header rows use headerHeight, and every other row uses itemHeight.
			contentHeight = ((items.size() - 2) * ListPanel.itemHeight) + (ListPanel.headerHeight << 1);
		}

		if(items.size() < visibleCount) {
			topIndex = 0;
		}
	}

	public final boolean isLastSelected() {
		if(selectedIndex == items.size() - 1) {
			return true;
		}
		return false;
	}

	public final void flushCache() {
		host.redrawAll();
	}
	
	private void updateVisibleCount() {
		visibleCount = bounds.height / ListPanel.itemHeight;
		// Example: height 200 and itemHeight 32 give 6 rows; 6*32 + (32-16) = 208 > 200, so the
		// count becomes 5.
		if((visibleCount * ListPanel.itemHeight + (ListPanel.itemHeight - scrollMargin)) > bounds.height) {
			visibleCount--;
		}
	}

	private void clampTopIndex() {
		// Keeps at least one row above a selection that is not the first row.
		if(selectedIndex != 0 && topIndex >= selectedIndex) {
			topIndex = selectedIndex - 1;
		}
	}

	static {
		// Same formulas as refreshMetrics, applied once when the class loads.
		ListPanel.itemHeight = 8 + (Fonts.getFont().getHeight() << 1);
		ListPanel.headerHeight = 12 + Fonts.getFont().getHeight();
		ListPanel.scrollMargin = 2 * (Fonts.getFont().getHeight() - 4);
	}
}
