/*
 * Runs a download queue screen: a static vector of DownloadRequest items is shown as a list with a
 * header and rows for unfinished items, then a header and rows for completed items. The vector
 * holds at most 50 items and is persisted to DataStore record 65558. startNextDownload starts
 * nothing while an item is in state 1; otherwise it marks a waiting item active and sends its
 * request. onHttpResponse appends each body to the item's output and then asks startDownload for
 * the next byte range, finishes the item, or marks it failed and starts the next one. Keys,
 * runAction, the context menu and LCDUI commands change item state, replace the affected row and
 * save the vector. ensureItemsLoaded must run before the static lookups, because items stays null
 * until then.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public final class DownloadListScreen extends Task implements HttpListener, CommandListener
{
	/**
	 * Most recent request sent for downloadingItem; onHttpResponse ignores responses whose
	 * requestId differs from it, and stopActiveRequest cancels it.
	 */
	private HttpRequest activeRequest = null;
	/**
	 * Shared by all instances and incremented before each send, so every request gets a new
	 * numeric id string.
	 */
	private static int requestCounter = 0;
	/**
	 * Item whose response loop is running; startNextDownload closes it when it switches to a
	 * different item.
	 */
	private DownloadRequest downloadingItem = null;
	/**
	 * Header row height, 12 plus the font height; a 14-pixel font gives 26. It is recomputed in
	 * enter and on status 7000 so that a font change is picked up.
	 */
	private static int itemHeight = 12 + Fonts.defaultFont().getHeight();
	/**
	 * Item row height, 8 plus twice the font height; a 14-pixel font gives 36.
	 */
	private static int rowHeight = 8 + (Fonts.defaultFont().getHeight()<<1);
	private Host Browser;
	/**
	 * Entries that rebuildList appends after both sections, shifted so that they follow the last
	 * row.
	 */
	public static ItemList lastLayout = null;
	/**
	 * Set when status 7000 defers its relayout; enter or rebuildList then copy
	 * AppState.savedLayout into lastLayout and clear the flag.
	 */
	private static boolean needsRelayout = false;
	/**
	 * Target of removeSelected and resumeSelected; set by actions 144, 172 and 173 from the
	 * selected row.
	 */
	private DownloadRequest selectedItem;
	/**
	 * Newest item at index 0 (addItem inserts there, loadItems appends in stored order); null
	 * until ensureItemsLoaded.
	 */
	private static Vector items = null;
	/**
	 * Initial values for the expanded flag of unfinished and completed rows when the current list
	 * offers none; addItem clears newestFirst.
	 */
	public static boolean newestFirst = true;
	public static boolean oldestFirst = true;
	/**
	 * Rename box created by action 188 and read by commandAction when OK is chosen.
	 */
	private TextBox urlBox;
	private NavigatorImpl  controller;
	/**
	 * These commands are shared by the details form and the rename box; commandAction tells them
	 * apart with equals.
	 */
	private Command infoCommand = new Command(Strings.get(375),Command.SCREEN,1);
	private Command browseCommand = new Command(Strings.get(18),Command.SCREEN,2);
	private Command okCommand = new Command(Strings.get(0),Command.SCREEN,1);
	private Command backCommand = new Command(Strings.get(1),Command.BACK,1);
	private Command clearCommand = new Command(Strings.get(10),Command.SCREEN,3);
	public static Image[] icons;
	/**
	 * Set by action 189 for a completed item and consumed once by buildExportQuery.
	 */
	public static DownloadRequest exportItem;

	/**
	 * Keeps the host and navigator for later calls and takes its bounds from the navigator's
	 * screen bounds; enter later uses bounds.width as the content viewport.
	 */
	public DownloadListScreen(Host browser, String cookie, NavigatorImpl controller)
	{
		super(cookie, browser);
		this.Browser = browser;
		this.controller = controller;
		this.bounds = new Rect(controller.screenBounds);
	}

	/**
	 * Passes -1 as the parameter, the same value onKeyEvent uses.
	 */
	public final void runAction(int actionId)
	{
		runAction(actionId, -1);
	}

	public final void runAction(int actionId, int param)
	{
		// Case 144 has no break, so when neither of its branches returns it continues into default
		// and goes to the superclass.
		switch (actionId) {
			case 144:
			{
				// Header rows store -1 or -2 under key 229 (see makeHeaderEntry), so only item
				// rows open the context menu, and only when no menu is showing and the screen is
				// inactive.
				ListEntry entry3 = listView.listState.selectedEntry;
				if (((AlertScreen)screen).menu==null && screen.active==false && entry3.getInt((short)229)!=-2 && entry3.getInt((short)229)!=-1) {
					selectedItem = findItemForEntry(entry3);
					showContextMenu();
					return;
				}
				if (((AlertScreen)screen).menu==null && screen.active==true) {
					screen.runAction(144,param);
					return;
				}
			}
			// otherwise handled like any other action
			default:
				super.runAction(actionId, param);
				break;
			case 171:
				// On an item row, action 171 advances the item's state; on a header row or an
				// entry of type 49 or 50 it only turns off list scrolling.
				if (listView.listState.selectedEntry.type != 28681 && listView.listState.selectedEntry.type != 49 && listView.listState.selectedEntry.type != 50) {
					advanceItemState();
					return;
				}
				this.listView.setScrollable(false);
				return;
			case 172:
			{
				int status;
				// Only item rows open the question dialog; a header row drops out of the switch
				// and does nothing.
				if ((status = listView.listState.selectedEntry.getInt((short)229)) != -2 && status != -1) {
					selectedItem = findItemForEntry(listView.listState.selectedEntry);
					Screen current;
					if ((current = display.currentScreen()) instanceof AlertScreen) {
						((AlertScreen) current).dialog = new MessageBox(display, Strings.get(355), 6, Host.ICON_QUESTION, true, Strings.get(403));
					}
					return;
				}
				break;
			}
			case 173:
			{
				// Records the selected item before showing the info dialog, so a later action on
				// the dialog knows its target.
				selectedItem = findItemForEntry(listView.listState.selectedEntry);
				Screen current;
				if ((current = display.currentScreen()) instanceof AlertScreen) {
					((AlertScreen) current).dialog = new MessageBox(display, Strings.get(356), 1, Host.ICON_INFO, true);
					return;
				}
				break;
			}
			case 174:
			{
				DownloadListScreen  downloadListScreen = this;
				ListEntry e = listView.listState.selectedEntry;
				// Builds an LCDUI details form from the selected row's stored strings; its back
				// and info commands come back to commandAction through this listener.
				Form f = new Form(Strings.get(353));
				StringItem locPath = new StringItem(Strings.get(213), e.getString((short)155));
				StringItem locName = new StringItem(Strings.get(330), e.getString((short)110));
				StringItem locSize = new StringItem(Strings.get(331), e.getString((short)230));
				String status = Strings.get(334);
				if (e.getInt((short)229) == 3) {
					status = Strings.get(333);
				}
				StringItem locStatus = new StringItem(Strings.get(332), status);
				StringItem locReceivedSize = new StringItem(Strings.get(336),
						new StringBuffer().append("").append(e.getInt((short)228)).append(" B").toString());
				// Shows the smaller of fields 228 and 227, which makeItemEntry fills with
				// totalSize and downloaded; for 500000 and 120000 the line reads "120000 B".
				StringItem locCreatedTime = new StringItem(Strings.get(335),
						new StringBuffer().append("")
						.append(e.getInt((short)228) < e.getInt((short)227) ? e.getInt((short)228)
						: e.getInt((short)227)).append(" B").toString());
				StringItem locFlush = new StringItem(Strings.get(337), Strings.get(338));
				f.append(locPath);
				f.append(locName);
				f.append(locSize);
				f.append(locStatus);
				f.append(locReceivedSize);
				f.append(locCreatedTime);
				f.append(locFlush);
				f.addCommand(downloadListScreen.backCommand);
				f.addCommand(downloadListScreen.infoCommand);
				f.setCommandListener(downloadListScreen);
				downloadListScreen.display.show(f);
				return;
			}
			case 181:
				retryFailed();
				return;
			case 188:
			{
				DownloadRequest a = findItemForEntry(listView.listState.selectedEntry);
				// Allows 100 characters beyond the current name, so a 12-character name gives 112;
				// a null name gives 100 and an empty box.
				int maxLength = 100;
				if(a.fileName!=null){
					maxLength = 100+a.fileName.length();
				}
				this.urlBox = null;
				this.urlBox = new TextBox(Strings.get(360), a.fileName, maxLength, 0);
				this.urlBox.addCommand(this.okCommand);
				this.urlBox.addCommand(this.backCommand);
				this.urlBox.addCommand(this.browseCommand);
				this.urlBox.addCommand(this.clearCommand);
				this.urlBox.setCommandListener(this);
				display.show(this.urlBox);
				return;
			}
			case 189:
			{
				DownloadRequest downloadRequest = findItemForEntry(listView.listState.selectedEntry);
				// Export is offered only for completed items (state 3); the item is kept in
				// exportItem for buildExportQuery before the list page opens.
				if(downloadRequest.state==3){
					exportItem = downloadRequest;
					String url = ResourceIds.listUrl;
					Browser.openUrl(1, null, url);
				}
				return;
			}
			case 191:
				display.goBack();
				return;
		}
	}

	/**
	 * Moves the selected item one step: running or waiting becomes paused; paused becomes waiting;
	 * a fully received paused item becomes complete; a complete item sends action 194 to the
	 * navigator; a failed one is retried. The first three cases end by refreshing and calling
	 * startNextDownload, which may start the item just queued.
	 */
	public final void advanceItemState()
	{
		ListEntry entry = listView.listState.selectedEntry;
		DownloadRequest item = findItemForEntry(entry);
		if (item.state == 1) { // downloading: pause it
			// Counting the pause makes startNextDownload call resume instead of begin when the
			// item restarts.
			item.startCount++;
			item.state = 2;
			// The new row must replace the old one in both content.items and entries and become
			// selectedEntry, or the three views disagree; this relies on selected being the same
			// index in both lists.
			ListItem entry2 = makeItemEntry(item.fileName, item.url, item.downloaded, item.totalSize, item.state, item.folder, listView.listState.selectedEntry.top);
			listView.listState.content.items.set(listView.listState.selected, entry2);
			listView.listState.entries.setElementAt(entry2, listView.listState.selected);
			listView.listState.selectedEntry = entry2;
			// Cancelling the request stops its response loop, since onHttpResponse only requests
			// another range while the item is not paused.
			stopActiveRequest();
			display.refresh();
		} else if (item.state == 0) { // waiting: pause it
			item.startCount++;
			item.state = 2;
			ListItem entry2 = makeItemEntry(item.fileName, item.url, item.downloaded, item.totalSize, item.state, item.folder, listView.listState.selectedEntry.top);
			listView.listState.content.items.set(listView.listState.selected, entry2);
			listView.listState.entries.setElementAt(entry2, listView.listState.selected);
			listView.listState.selectedEntry = entry2;
		} else if (item.state == 2) { // paused
			// A totalSize of 0 means the size is unknown, so such an item is always queued again;
			// 500 of 500 bytes instead counts as complete.
			if (item.downloaded!=item.totalSize || item.totalSize==0) {
				// not finished yet: queue again
				item.state = 0;
				ListItem entry2 = makeItemEntry(item.fileName, item.url, item.downloaded, item.totalSize, item.state, item.folder, listView.listState.selectedEntry.top);
				listView.listState.content.items.set(listView.listState.selected, entry2);
				listView.listState.entries.setElementAt(entry2, listView.listState.selected);
				listView.listState.selectedEntry = entry2;
			} else {
				item.state = 3; // complete
				// Completion moves the row into the other section, so the whole list is rebuilt
				// instead of one row being replaced.
				rebuildList(items, listView.listState.selected, false);
				display.refresh();
			}
		} else {
			if (item.state == 3) {
				((NavigatorImpl) screen).runAction(194, -1);
				return;
			}
			if (item.state == 4) {
				retryFailed();
				listView.refresh();
				return;
			}
		}
		listView.refresh();
		startNextDownload();
	}

	/**
	 * Loads the items and registers for HTTP events before the superclass enter, then prepares the
	 * list content and rebuilds it with the first entry selected.
	 */
	public final void enter(NavigatorImpl activity)
	{
		ensureItemsLoaded();
		// Registers this screen in listener slot 3 of the shared connector, which delivers the
		// onHttp callbacks below.
		HttpConnector.get().setListener((byte) 3, this);

		super.enter(activity);

		listView.redraw(true);
		listView.listState.title = Strings.get(346);
		// The content view is created only on the first entry; its width comes from the bounds
		// copied in the constructor.
		if(listView.listState.content == null){
			listView.listState.scrollY = 0;
			listView.listState.scrollX = 0;
			listView.listState.content = new ContentView();
			listView.listState.content.viewport = bounds.width;
		}
		
		// A single stats request is submitted under id "-1" while no saved layout exists;
		// AppConfig.statsSent stops it from being sent again.
		if(AppState.savedLayout==null){
			if(!AppConfig.statsSent){
				AppConfig.statsSent = true;
				HttpRequest req = new HttpRequest(ResourceIds.statsUrl);
				RequestQueue.get().submit("-1", req);
			}
		}
		// Heights are recomputed from the current font before the rebuild, so rows are laid out at
		// the current size.
		itemHeight = 12 + Fonts.defaultFont().getHeight();
		rowHeight = 8 + (Fonts.defaultFont().getHeight()<<1);
		if(needsRelayout){
			needsRelayout = false;
			lastLayout = AppState.savedLayout;
		}
		rebuildList(items, 0, false);
		
	}
	/**
	 * Header row: key 203 holds the label, 204 the item count and 229 the queue type (rebuildList
	 * passes -1 and -2). rebuildList later reads 204 from the first header to find where the
	 * completed rows start.
	 */
	private ListItem makeHeaderEntry(String label, int count, int y, int queueType)
	{
		Hashtable data = new Hashtable();
		data.put("203", label);
		data.put("204", new StringBuffer().append(count).append("").toString());
		data.put("229", new StringBuffer().append(queueType).append("").toString());
		ListItem entry = new ListItem(listView.listState.content, ListItem.fromMap(data));
		entry.type = 28681;
		entry.state = 0;
		entry.top = y;
		entry.textColor = AppConfig.defaultColor;
		entry.height = itemHeight;
		return entry;
	}

	/**
	 * Item row: every value is stored as a string, with key 155 holding the file name that
	 * findItemForEntry and indexOfEntry match on. Callers pass the file name, url, downloaded,
	 * totalSize, state and folder, which go under 155, 110, 227, 228, 229 and 230.
	 */
	private ListItem makeItemEntry(String location, String name, int bytesDone, int totalSize, int state, String savePath, int y)
	{
		Hashtable data = new Hashtable();
		data.put("155", location);
		data.put("110", name);
		data.put("227", new StringBuffer().append(bytesDone).append("").toString());
		data.put("228", new StringBuffer().append(totalSize).append("").toString());
		data.put("229", new StringBuffer().append(state).append("").toString());
		data.put("230", new StringBuffer().append(savePath).append("").toString());
		ListItem entry = new ListItem(listView.listState.content, ListItem.fromMap(data));
		entry.type = 28682;
		entry.state = 0;
		entry.top = y;
		entry.textColor = AppConfig.defaultColor;
		entry.height = rowHeight;
		return entry;
	}

	public final boolean onKeyEvent(KeyEvent event)
	{
		int actionId;
		if (event.getType() == 257) {
			// MIDP key codes 55 and 57 ('7' and '9') page the list only when AppConfig.keysEnabled
			// is set; 48 ('0') and 42 ('*') forward actions 156 and 1 to the navigator.
			if (event.keyCode == 55 && AppConfig.keysEnabled) {
				this.screen.previousPage();
				return true;
			}
			if (event.keyCode == 57 && AppConfig.keysEnabled) {
				this.screen.nextPage();
				return true;
			}
			if (event.keyCode == 48) {
				((NavigatorImpl) screen).runAction(156, -1);
				return true;
			}
			if (event.keyCode == 42) {
				((NavigatorImpl) screen).runAction(1, -1);
				return true;
			}
			// Any key that the display itself handles also triggers action 172 on the selected
			// row.
			if (display.handleKey(event.keyCode)) {
				runAction(172, -1);
				return true;
			}
		}
		// Modifier 8 on an item row toggles its state before the superclass sees the event.
		if (event.modifier == 8 && listView.listState.selectedEntry.type == 28682) {
			advanceItemState();
			return true;
		}
		if (super.onKeyEvent(event))
			return true;
        
        // Keys the superclass left unhandled are mapped to actions; the nine ids listed below are
        // not consumed, so the method returns false for them.
        actionId = Fonts.actionFor(event.keyCode);
        if(actionId != -1)
        {
            if(actionId == 144 && ((AlertScreen) screen).menu == null && screen.active == false)
            {
                showContextMenu();
            }
            
			if (actionId != 2 && actionId != 22 && actionId != 21 && actionId != 23 && actionId != 24 && actionId != 25 && actionId != 26 && actionId != 20 && actionId != 19) {
				runAction(actionId, -1);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds the context menu for an item row from the status under key 229, passing passive 0 or
	 * 2 to each entry. For a paused item (status 2) the entries are 181 with passive 0, 172 with
	 * 0, 173 with 2 and 189 with 2; a complete item gets 171 first and passive 0 on all four.
	 */
	private void showContextMenu()
	{
		ListEntry entry = listView.listState.selectedEntry;
		if (entry.type != 28681 && entry.type!=50 && entry.type!=49) {
			((AlertScreen) screen).menu = new Strings(((Screen) this).display);
			int yu = listView.listState.selected;
			int status = entry.getInt((short)229);
			int passive = 2;
			if (status == 3) {
				((AlertScreen) screen).menu.add(new MenuItem(Strings.get(8), 171, this, 0));
			} else {
				if (status == 1 || status == 0) {
					((AlertScreen) screen).menu.add(new MenuItem(Strings.get(341), 171, this, 0));
				} else {
					if (status == 2 || status == 4) {
						passive = 0;
					}
					((AlertScreen) screen).menu.add(new MenuItem(Strings.get(358), 181, this, passive));
				}
			}
			passive = 2;
			if (status >= 0) {
				passive = 0;
			}
			((AlertScreen) screen).menu.add(new MenuItem(Strings.get(80), 172, this, passive));
			
			passive = 2;
			if (status == 3 || status == 4) {
				passive = 0;
			}
			((AlertScreen) screen).menu.add(new MenuItem(Strings.get(352), 173, this, passive));
			
			passive = 2;
			if (status == 3) {
				passive = 0;
			}
			((AlertScreen)screen).menu.add(new MenuItem(Strings.get(366), 189, this, passive));
			
			if (((AlertScreen) screen).menu.size() > 0) {
				((AlertScreen) screen).menu.layout();
				// The menu sits 20 pixels from the right edge, two thirds of a row below the row's
				// top; with rowHeight 36 that is 24 pixels, and the first row adds half a row, 18,
				// more.
				int x = ((Displayable) ((Screen) this).display).getWidth() - ((AlertScreen) screen).menu.width() - 5 * 4;
				int y = Painter.topPad + entry.top + (rowHeight << 1) / 3 + listView.listState.scrollY;
				if (yu == 0) {
					y += rowHeight / 2;
				}
				// If the menu would pass the viewport's bottom padding, it is moved up so that its
				// bottom rests on that limit.
				if (y + ((AlertScreen) screen).menu.height() > ((Screen) this).display.viewport().height - Painter.bottomPad) {
					y = ((Screen) this).display.viewport().height - Painter.bottomPad - ((AlertScreen) screen).menu.height();
				}
				((AlertScreen) screen).menu.setPosition(x, y);
				((Screen) this).display.refresh();
			}
		}
	}

	/**
	 * When the list holds 50 items the last one, which is the oldest, is dropped before the new
	 * item goes to index 0, so the size never passes 50. Rebuilding with wasAtTop set shows the
	 * unfinished rows, and the vector is saved before the next download is considered.
	 */
	public final void addItem(DownloadRequest request)
	{
		StateStore.get().setDirty(true);
		if (items.size() == 50) {
			items.removeElementAt(items.size()-1);
		}
		items.insertElementAt(request, 0);
		newestFirst = false;
		rebuildList(items, 0, true);
		saveItems();
		startNextDownload();
	}

	/**
	 * Rebuilds every row from the item vector: unfinished items under the first header, completed
	 * ones under the second, then lastLayout's entries shifted to follow them. Each section's
	 * expanded flag is carried over from the current list where possible, and the selection is
	 * restored after clamping.
	 */
	private void rebuildList(Vector items, int prevSelected, boolean wasAtTop)
	{
		if (items == null) {
			return;
		}
		// Any open menu, overlay or dialog is closed, since it refers to rows that are about to be
		// replaced.
		if (((AlertScreen) screen).menu != null || screen.overlay != null || ((AlertScreen) screen).dialog != null) {
			((AlertScreen) screen).menu = null;
			screen.overlay = null;
			((AlertScreen) screen).dialog = null;
			((Screen) this).display.refresh();
		}
		Vector completedItems = new Vector();
		Vector queuedItems = new Vector();
		int queuedCount = 0;
		int completedCount = 0;
		Enumeration enumeration = items.elements();
		while (enumeration.hasMoreElements()) {
			DownloadRequest request = (DownloadRequest) enumeration.nextElement();
			if (request.state == 3) {
				completedItems.addElement(request);
				completedCount++;
			} else {
				queuedItems.addElement(request);
				queuedCount++;
			}
		}
		ItemList contentView = new ItemList();

		// Starts with the height of the two header rows.
		int height = itemHeight << 1;
		
		contentView.add(makeHeaderEntry(Strings.get(339), queuedItems.size(), 0, -1));
		boolean isCollapsed = newestFirst;
		ListEntry existingEntry;
		// Keeps the unfinished section's previous flag from index 1, the first row under the first
		// header, when that is an item row; content must already exist, which enter ensures.
		if(queuedCount>0 && listView.listState.content.items.size()>0 && (existingEntry = (ListEntry)listView.listState.content.items.get(1)).type==28682){
			isCollapsed = existingEntry.expanded;	
		}
		if(wasAtTop){
			isCollapsed = false;	
		}
		
		int y = 0+itemHeight;
		for (int i = 0; i < queuedCount; i++) {
			DownloadRequest request = (DownloadRequest) queuedItems.elementAt(i);
			ListItem item = makeItemEntry(request.fileName, request.url, request.downloaded, request.totalSize, request.state, request.folder, y);
			item.expanded = isCollapsed;
			contentView.add(item);
			y += rowHeight;
			
		}
		// When collapsed, rows add no height and y returns to just below the first header, so the
		// completed header takes the place of the hidden rows.
		if (isCollapsed) {
			y = itemHeight;
		}else{
			height += queuedCount * rowHeight;
		}
		
		contentView.add(makeHeaderEntry(Strings.get(343), completedItems.size(), y, -2));
		isCollapsed = oldestFirst;
		// The first completed row sits at the first header's count plus 2: with 3 unfinished
		// items, index 0 is a header, 1 to 3 are rows, 4 is the second header and 5 is the row
		// read here.
		if(completedCount>0 && listView.listState.content.items.size()>0){
			ListEntry lll = (ListEntry)listView.listState.content.items.get(0);
			int some = lll.getInt((short)204);
			ListEntry existingEntry2 = some+2<listView.listState.content.items.size() ? (ListEntry)listView.listState.content.items.get(some+2) : null;
			if(existingEntry2!=null && existingEntry2.type==28682){
				isCollapsed = existingEntry2.expanded;
			}
		}
		y += itemHeight;

		for (int i = 0; i < completedCount; i++) {
			DownloadRequest request = (DownloadRequest) completedItems.elementAt(i);
			ListItem item = makeItemEntry(request.fileName, request.url, request.downloaded, request.totalSize, request.state, request.folder, y);
			item.expanded = isCollapsed;
			contentView.add(item);
			y += rowHeight;
		}
		if (!isCollapsed) {
			height += completedCount * rowHeight;
		}else{
			// With the completed rows collapsed, y moves back to just below the second header,
			// where the appended lastLayout entries will begin.
			y -= completedCount*rowHeight;
		}
		if (needsRelayout && lastLayout==null) {
			needsRelayout = false;
			lastLayout = AppState.savedLayout;
		}
		// Saved entries are moved so that the first one's top equals y, and their children move
		// with them. Collapsed type-49 entries and type-50 entries add to the scroll height.
		if(lastLayout!=null){
			ItemList oldLayout = lastLayout;
			ListEntry ele0 = (ListEntry)oldLayout.get(0);
			ListEntry last = (ListEntry)oldLayout.get(oldLayout.size()-1);
			ListEntry last2 = (ListEntry)oldLayout.get(oldLayout.size()-2);
			// The gap between the last two saved entries, for example a top of 230 after an entry
			// at 200 with height 26 gives 4; this needs at least two saved entries.
			int yConst = last.top - last2.top - last2.height;
			int offset = 0;
			
			if(ele0.top!=y){
				offset = y - ele0.top;
			}
			
			for (int i = 0; i < oldLayout.size(); i++) {
				ListEntry entry = (ListEntry) oldLayout.get(i);
				entry.top += offset;
				if(entry.children!=null && entry.children.length>0){
					for(int u=0;u<entry.children.length;++u){
						entry.children[u].top += offset;
					}
				}
				if(entry.type==49 && !entry.expanded){
					height+=entry.height + yConst;
				}
				// A type-50 entry adds a header height plus one more pixel when the entry after it
				// is not expanded; it reads i+1, so a type-50 entry is expected not to be the last
				// one.
				if(entry.type==50){
					height += itemHeight;
					ListEntry next = (ListEntry) oldLayout.get(i+1);
					if(!next.expanded){
						++height;
					}
				}
				contentView.add(entry);
			}
		}
		
		
		// Example with itemHeight 26, rowHeight 36, two unfinished and one completed row, both
		// expanded and nothing saved: 52 + 72 + 36 + 26 = 186.
		height+=itemHeight; // for the bottom part
		listView.listState.content.items = contentView;
		listView.listState.relayout();
		listView.listState.content.contentHeight = height;
		listView.listState.scrollHeight = height;
		// Only a request for the first entry resets scrolling; other rebuilds keep the current
		// scroll position.
		if (prevSelected == 0) {
			listView.listState.scrollY = 0;
		}
		listView.listState.reset();
		// A selection beyond the new end moves to the last entry; if no entries remain it becomes
		// -1 and selectedEntry is left unchanged.
		if (prevSelected >= listView.listState.entries.size()) {
			prevSelected = listView.listState.entries.size() - 1;
		}
		listView.listState.selected = prevSelected;
		if(prevSelected>=0){
			listView.listState.selectedEntry = (ListEntry) listView.listState.entries.elementAt(prevSelected);
		}
		listView.refresh();
	}

	/**
	 * Reports the 50-item cap that addItem keeps; items must already be loaded.
	 */
	public static boolean isFull()
	{
		if (items.size() >= 50) {
			return true;
		}
		return false;
	}

	/**
	 * Requests the next part of the item, setting it as downloadingItem and the new request as
	 * activeRequest. Files over 300 KB are fetched in ranges of 300*1024 bytes; smaller partial
	 * files ask for everything after the bytes they already have.
	 */
	private void startDownload(DownloadRequest request)
	{
		if (request.isComplete()) {
			return;
		}
		HttpRequest httpRequest = new HttpRequest(56, request.url, null);
		if (request.totalSize > 300*1024) {
			String rangeHeader;
			// Downloaded 0 of 1000000 gives "bytes=0-307200"; downloaded 400000 of 500000 gives
			// "bytes=400000-500000"; a 200000-byte file with 1200 bytes received gives
			// "bytes=1200-".
			if (request.downloaded + 300*1024  < request.totalSize) {
				rangeHeader = new StringBuffer().append("bytes=").append(request.downloaded).append("-").append((request.downloaded + 300*1024 )).toString();
			} else {
				rangeHeader = new StringBuffer().append("bytes=").append(request.downloaded).append("-").append(request.totalSize).toString();
			}
			httpRequest.setHeader("range", rangeHeader);
		} else if (request.downloaded > 0) {
			httpRequest.setHeader("range", new StringBuffer().append("bytes=").append(request.downloaded).append("-").toString());
		}
		httpRequest.cookie = request.cookie;
		httpRequest.keepAlive = true;
		httpRequest.mode = 1;
		requestCounter++;
		httpRequest.requestId = new StringBuffer().append(requestCounter).append("").toString();
		httpRequest.setHeader("Accept",
				"application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
		if (request.referer != null && !request.referer.trim().equals(""))
			httpRequest.setHeader("Referer", request.referer);
		activeRequest = httpRequest;
		downloadingItem = request;
		HttpConnector.get().send(httpRequest);
	}

	/**
	 * Starts nothing while an item is running; otherwise it marks the waiting item found by
	 * findItemByState as running, replaces its row, and sends its request with begin or resume.
	 * The vector is saved on every path.
	 */
	private void startNextDownload()
	{
		if (findItemByState(1) != null) {
			saveItems();
			return;
		}
		DownloadRequest nextWaiting = findItemByState(0);
		if (nextWaiting == null) {
			saveItems();
			return;
		}
		nextWaiting.state = 1;
		// The row is found by file name in content.items; its top and expanded flag carry over to
		// the new row.
		int index = indexOfEntry(nextWaiting.fileName);
		ListEntry entry = (ListEntry) listView.listState.content.items.get(index);
		int top = entry.top;
		ListItem updatedEntry = makeItemEntry(nextWaiting.fileName, nextWaiting.url, nextWaiting.downloaded, nextWaiting.totalSize, nextWaiting.state, nextWaiting.folder, top);
		updatedEntry.expanded = entry.expanded;
		listView.listState.content.items.set(index, updatedEntry);
		listView.listState.relayout();
		if (listView.listState.selectedEntry.type == 28682
				&& listView.listState.selectedEntry.getString((short)155).equals(nextWaiting.fileName)) {
			listView.listState.selectedEntry = updatedEntry;
		}
		listView.refresh();
		// Closes the previous item's output when the loop moves to a different item.
		if (downloadingItem != nextWaiting && downloadingItem != null) {
			downloadingItem.close();
		}
		HttpRequest httpRequest = new HttpRequest(56, nextWaiting.url, null);
		// A range is sent only while the item is resumable; onHttpHeaders clears that flag on
		// status 6009.
		if (nextWaiting.resumable) {
			if (nextWaiting.totalSize > 300*1024 ) {
				String rangeHeader;
				if (nextWaiting.downloaded +300*1024 < nextWaiting.totalSize) {
					rangeHeader = new StringBuffer().append("bytes=").append(nextWaiting.downloaded).append("-").append((nextWaiting.downloaded +300*1024 )).toString();
				} else {
					rangeHeader = new StringBuffer().append("bytes=").append(nextWaiting.downloaded).append("-").append(nextWaiting.totalSize).toString();
				}
				httpRequest.setHeader("range", rangeHeader);
			} else {
				if(nextWaiting.downloaded>0){
					String r = new StringBuffer().append("bytes=").append(nextWaiting.downloaded).append("-").toString();
					httpRequest.setHeader("range", r);
				}
			}
		}
		httpRequest.cookie = nextWaiting.cookie;
		httpRequest.keepAlive = true;
		httpRequest.mode = 1;
		requestCounter++;
		httpRequest.requestId = new StringBuffer().append(requestCounter).append("").toString();
		httpRequest.setHeader("Content-Length", "0");
		httpRequest.setHeader("Accept",
				"application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
		if (nextWaiting.referer != null && nextWaiting.referer.trim().equals("") == false) {
			httpRequest.setHeader("Referer", nextWaiting.referer);
		}
		activeRequest = httpRequest;
		downloadingItem = nextWaiting;
		// The first start calls begin; after a pause has raised startCount, resume is called
		// instead.
		if (nextWaiting.startCount == 0) {
			nextWaiting.begin();
		} else {
			nextWaiting.resume();
		}
		HttpConnector.get().send(httpRequest);
		saveItems();
	}

	/**
	 * Scans from the end and skips states -1 and -2, so it returns the match nearest the end;
	 * because addItem inserts at index 0, that is the earliest added.
	 */
	private static DownloadRequest findItemByState(int state)
	{
		for (int i = items.size() - 1; i >= 0; i--) {
			DownloadRequest request = (DownloadRequest) items.elementAt(i);
			if (request.state == -1 || request.state == -2)
				continue;
			if (request.state == state)
				return request;
		}
		return null;
	}

	/**
	 * Removes selectedItem from the vector and the list; with deleteFile set it first pauses a
	 * running item, cancels its request, closes an unfinished output and deletes the file.
	 * Afterwards the next waiting item may start.
	 */
	public final void removeSelected(boolean deleteFile)
	{
		if (deleteFile) {
			if (selectedItem.state == 1) {
				selectedItem.state = 2;
				stopActiveRequest();
			}
			if (selectedItem.state != 3)
				selectedItem.close();
			FileOps.delete(selectedItem.fileName, selectedItem.folder);
		}
		int selected = listView.listState.selected;
		for (int i = 0; i < items.size(); i++) {
			DownloadRequest request = (DownloadRequest) items.elementAt(i);
			// Items are matched by file name, and only the first match is removed.
			if (request.fileName.equals(selectedItem.fileName)) {
				items.removeElementAt(i);
				break;
			}
		}
		rebuildList(items, selected, false);
		saveItems();
		if (findItemByState(1) == null) {
			startNextDownload();
		}
	}

	/**
	 * A complete or failed item restarts from byte 0 after its file is deleted; any other item
	 * keeps its progress and is simply queued again.
	 */
	public final void resumeSelected()
	{
		DownloadRequest request = selectedItem;
		if (request.state == 3 || request.state == 4) {
			FileOps.delete(request.fileName, request.folder);
			request.downloaded = 0;
		}
		request.state = 0;
		rebuildList(items, 0, false);
		startNextDownload();
	}

	/**
	 * Does nothing until a first request has been sent.
	 */
	private void stopActiveRequest()
	{
		if (activeRequest != null) {
			activeRequest.cancel();
		}
	}

	public final void onHide() {
		controller.reload();
	}

	public final void onResume()
	{
		super.onResume();
		loadIcons();
		listView.refresh();
	}

	/**
	 * Resetting attempts gives the item a full new set of retries in onHttpError; its row is
	 * replaced at the selected index in both lists.
	 */
	private void retryFailed()
	{
		DownloadRequest request = findItemForEntry(listView.listState.selectedEntry);
		if (request == null)
			return;
		request.state = 0;
		request.attempts = 0;
		ListItem updatedEntry = makeItemEntry(request.fileName, request.url, request.downloaded, request.totalSize, request.state, request.folder, listView.listState.selectedEntry.top);
		listView.listState.entries.setElementAt(updatedEntry, listView.listState.selected);
		listView.listState.content.items.set(listView.listState.selected, updatedEntry);
		listView.listState.selectedEntry = updatedEntry;
		listView.refresh();
		startNextDownload();
	}

	/**
	 * Static lookup that matches key 155 against each item's file name and returns null when none
	 * matches; items must be loaded.
	 */
	public static DownloadRequest findItemForEntry(ListEntry entry)
	{
		String location = entry.getString((short)155);
		DownloadRequest found = null;
		for (int i = 0; i < items.size(); i++) {
			found = (DownloadRequest) items.elementAt(i);
			if (found.fileName.equals(location)) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Position in content.items of the row holding this file name, or -1; callers use the result
	 * directly as an index.
	 */
	private int indexOfEntry(String location)
	{
		for (int i = 0; i < listView.listState.content.items.size(); i++) {
			
			ListEntry entry = (ListEntry) this.listView.listState.content.items.get(i);
			if (location.equals(entry.getString((short) 155))) {
				return i;
			}
			
		}
		return -1;
	}

	/**
	 * A full list accepts a new item unless its last element, the one addItem would drop, is
	 * paused, running or waiting.
	 */
	public static boolean canAddItem()
	{
		boolean canAdd = true;
		if (items.size() >= 50) {
			DownloadRequest lastItem = (DownloadRequest) items.lastElement();
			if (lastItem.state == 2 || lastItem.state == 1 || lastItem.state == 0) {
				canAdd = false;
			}
		}
		return canAdd;
	}

	public final void commandAction(Command command, Displayable src)
	{
		// OK applies the rename: an unchanged name just closes the box, and an invalid one shows
		// warning 365 when empty or 364 otherwise.
		if (command.equals(okCommand)) {
			ListEntry entry = this.listView.listState.selectedEntry;
			if(this.urlBox.getString().trim().equals(entry.getString((short) 155))){
				this.display.goBack();
				return;
			}
			
			boolean validName = FileOps.isValidName(this.urlBox.getString().trim());
			
			if(!validName){
				if(this.urlBox.getString().trim().equals("")){
					((AlertScreen) this.screen).dialog = new MessageBox(this.display, Strings.get(365), 1,  Host.ICON_WARNING, true);
				} else {
					((AlertScreen) this.screen).dialog = new MessageBox(this.display, Strings.get(364), 1,  Host.ICON_WARNING, true);
				}
				this.display.goBack();
				return;
			}
			
			// After a successful rename, the item with the same name and folder takes the new
			// name, the vector is saved and the row is rebuilt with the new name; a failed rename
			// shows warning 384.
			boolean isSuccessful = FileOps.rename(entry.getString((short)155), entry.getString((short)230), this.urlBox.getString().trim());
			if(isSuccessful){
				
				for(int u=0; u<items.size(); ++u){
					DownloadRequest fre = (DownloadRequest) items.elementAt(u);
					if(fre.fileName.equals(entry.getString((short)155)) && fre.folder.equals(entry.getString((short)230))){
						fre.fileName = this.urlBox.getString().trim();
						items.setElementAt(fre, u);
						break;
					}
				}
				
				saveItems();
				
				ListItem requestEntry = makeItemEntry(this.urlBox.getString().trim(), entry.getString((short)110), entry.getInt((short)227), entry.getInt((short)228), entry.getInt((short)229), entry.getString((short)230), entry.top);
				// The index is looked up by the old name, which the row still holds until this
				// replacement.
				this.listView.listState.content.items.set(indexOfEntry(entry.getString((short)155)), requestEntry);
				this.listView.listState.selectedEntry = requestEntry;
				this.listView.listState.entries.setElementAt(requestEntry, this.listView.listState.selected);
				
			} else {
				((AlertScreen) this.screen).dialog = new MessageBox(this.display, Strings.get(384), 1,  Host.ICON_WARNING, true);
			}
			
			
			this.display.goBack();
			this.listView.refresh();
		} else if (command.equals(backCommand)) {
			this.display.goBack();
		} else if(command.equals(infoCommand)){
			// The info command passes the item's url to the file browser and shows message 268.
			DownloadRequest dq = findItemForEntry(this.listView.listState.selectedEntry);
			FileBrowser.get().select(dq.url);
			this.showMessage(Strings.get(268), false);
			this.display.goBack();
		} else if (command.equals(browseCommand)) { // file browse
			// Browse opens the file browser for the rename box only when FileBrowser reports it
			// open.
			if(FileBrowser.get().isOpen()){
				FileBrowser.get().show(this.urlBox, this.Browser);
			}
		} else if (command.equals(clearCommand)) {
			this.urlBox.setString("");
		}
	}

	/**
	 * One-shot request body: returns null without an export item, otherwise "qfilepath=" followed
	 * by the encoded folder and file name joined without a separator, and clears exportItem.
	 */
	public static byte[] buildExportQuery()
	{
		if (exportItem == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();

		String filePath = new StringBuffer().append(exportItem.folder).append(exportItem.fileName).toString();

		buf.append("qfilepath=").append(UrlUtil.encode(filePath, true));

		byte[] data = buf.toString().getBytes();
		exportItem = null;
		return data;
	}

	/**
	 * Handles each response body in turn: it fills in an unknown size, writes the bytes, updates
	 * the row, and then finishes, fails, or requests the next range. Any exception is swallowed,
	 * so a fault leaves the item in its current state.
	 */
	public final void onHttpResponse(HttpRequest request)
	{
		try {
			request.finish();
			byte[] respData = request.body;
			// An empty body restarts the same range only if the request was not cancelled, the
			// item is still running or waiting, and this is the active request.
			if (respData == null || respData.length == 0) {
				if (request.cancelled == false) {
					if (downloadingItem.state != 3 && downloadingItem.state != 2 && downloadingItem.state != 4) {
						if (request.requestId == activeRequest.requestId) {
							startDownload(downloadingItem);
						}
					}
				}
				return;
			}
			// Responses from superseded requests are dropped here.
			if (activeRequest == null || !activeRequest.requestId.equals(request.requestId) || downloadingItem == null) {
				return;
			}
			// An unknown size is taken from the active request's Content-Length; an unparsable
			// value leaves it at 0.
			if (downloadingItem.totalSize == 0) {
				String contentLength = activeRequest.header("Content-Length");
				try {
					downloadingItem.totalSize = Integer.parseInt(contentLength);
				} catch (Exception e) {
				}
			}
			String contentLength = activeRequest.header("Content-Length");
			String contentRange = request.header("Content-Range");
			// On the first start a ranged reply's Content-Length covers only that part, so the
			// total after '/' is used instead: "bytes 0-307200/500000" gives 500000.
			if (contentLength != null && !contentLength.trim().equals("") && downloadingItem.startCount == 0) {
				if (contentRange != null) {
					int slashPos = contentRange.indexOf("/");
					if (slashPos > 0) {
						contentLength = contentRange.substring(slashPos + 1);
					}
				}
				try {
					downloadingItem.totalSize = Integer.parseInt(contentLength);
				} catch (Exception e) {
				}
			}
			if (respData.length > 0) {
				if (downloadingItem.state == 1) {
					DownloadRequest item = downloadingItem;
					try {
						// A missing output or a failed write marks the item failed (4); that state
						// is handled after the row update.
						if (item.output == null) {
							throw new IOException("dos == null,can't write");
						}
						item.output.write(respData, 0, respData.length);
						item.downloaded += respData.length;
					} catch (Exception e) {
						item.state = 4;
					}
					// The row is replaced to show the new byte count, keeping its top and expanded
					// flag, and stays selected if it was.
					int entry = indexOfEntry(downloadingItem.fileName);
					int top = ((ListEntry) listView.listState.content.items.get(entry)).top;
					ListItem updatedEntry = makeItemEntry(downloadingItem.fileName, downloadingItem.url, downloadingItem.downloaded,
							downloadingItem.totalSize, downloadingItem.state, downloadingItem.folder, top);
					updatedEntry.expanded = ((ListEntry) listView.listState.content.items.get(entry)).expanded;
					listView.listState.content.items.set(entry, updatedEntry);
					listView.listState.relayout();
					if (downloadingItem.fileName.equals(listView.listState.selectedEntry.getString((short)155))) {
						listView.listState.selectedEntry = updatedEntry;
					}
					this.listView.refresh();
				}
			}
			// A complete item is closed and set to 3; the next download starts and the list is
			// rebuilt so that the row moves to the completed section.
			if (downloadingItem.isComplete()) {
				downloadingItem.close();
				downloadingItem.state = 3;
				startNextDownload();
				rebuildList(items, listView.listState.selected, false);
				return;
			}
			if (downloadingItem.state == 4) {
				downloadingItem.close();
				activeRequest.cancel();
				startNextDownload();
				return;
			}
			// With the size still unknown, any body that was not cancelled ends the download, and
			// totalSize becomes the bytes received.
			if (!request.cancelled && downloadingItem.totalSize == 0) {
				downloadingItem.close();
				downloadingItem.totalSize = downloadingItem.downloaded;
				downloadingItem.state = 3;
				startNextDownload();
				rebuildList(items, listView.listState.selected, false);
				return;
			}
			// Otherwise the loop continues with the next range unless the item was paused,
			// finished or failed.
			if (request.cancelled == false) {
				if (downloadingItem.state != 3 && downloadingItem.state != 2 && downloadingItem.state != 4) {
					startDownload(downloadingItem);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void onHttpError(int errorCode, HttpRequest request, String errorMsg)
	{
		// Errors are ignored once downloaded equals a known totalSize. Otherwise the item gets at most
		// three retries: attempts counts 0, 1 and 2 before each retry, and the fourth error marks
		// it failed.
		if (downloadingItem.downloaded != downloadingItem.totalSize || downloadingItem.totalSize == 0) {
			if (downloadingItem.attempts < 3) {
				downloadingItem.attempts++;
				startDownload(downloadingItem);
				return;
			}
			// Once the retries are used up, the item is closed and marked failed, its row is
			// replaced in place, and the next waiting item starts.
			downloadingItem.state = 4;
			downloadingItem.close();
			int entryIndex = indexOfEntry(downloadingItem.fileName);
			ListEntry oldEntry = (ListEntry) listView.listState.content.items.get(entryIndex);
			ListItem updatedEntry = makeItemEntry(downloadingItem.fileName, downloadingItem.url, downloadingItem.downloaded, downloadingItem.totalSize,
					downloadingItem.state, downloadingItem.folder, oldEntry.top);
			updatedEntry.expanded = oldEntry.expanded;
			if (downloadingItem.fileName.equals(listView.listState.selectedEntry.getString((short)155))) {
				listView.listState.selectedEntry = updatedEntry;
			}
			listView.listState.content.items.set(entryIndex, updatedEntry);
			listView.listState.relayout();
			startNextDownload();
			listView.refresh();
		}
	}

	public final void onHttpHeaders(int statusCode, HttpRequest request, Vector headers)
	{
		// Status 6009 makes the item non-resumable and resends it at once, reusing the original
		// headers minus "range" under a new request id.
		if (statusCode == 6009) {
			downloadingItem.resumable = false;
			HttpRequest retryRequest = new HttpRequest(56, downloadingItem.url, null);
			Hashtable requestHeaders;
			(requestHeaders = request.headers).remove("range");
			if (requestHeaders == null) {
				retryRequest.headers.clear();
			} else {
				retryRequest.headers = requestHeaders;
			}
			retryRequest.cookie = downloadingItem.cookie;
			retryRequest.keepAlive = true;
			retryRequest.mode = 1;
			requestCounter++;
			retryRequest.requestId = new StringBuffer().append(requestCounter).append("").toString();
			retryRequest.setHeader("Accept",
					"application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
			activeRequest = retryRequest;
			HttpConnector.get().send(retryRequest);
		}
		// Status 7000 recomputes row heights and collapses every saved type-50 entry that lacks
		// flag 202. The saved layout is then either deferred or appended below the current rows.
		if (statusCode == 7000) {
			int selected = display.getSelection();
			int originalItemHeight = itemHeight;
			int originalRowHeight = rowHeight;
			itemHeight = 12 + Fonts.defaultFont().getHeight();
			rowHeight = 8 + (Fonts.defaultFont().getHeight()<<1);
			ItemList currentItems = listView.listState.content.items;
			ItemList savedItems = AppState.savedLayout;
			ListEntry headerEntry;
			boolean expandState;
			for (int i = 0; i < savedItems.size(); i++) {
				headerEntry = (ListEntry) savedItems.get(i);
				if (headerEntry.type == 50 && (expandState = headerEntry.hasFlag((short)202)) == false) {
					collapseSection(headerEntry);
				}
			}
			// If the list already holds more than the two headers plus one row per item, saved
			// entries are only resized and the merge is deferred through needsRelayout; the old
			// heights return when there is a selection.
			if(currentItems.size()-2>items.size()){
				shiftLayout(0, savedItems, false);
				needsRelayout = true;
				if(selected!=-1){
					itemHeight = originalItemHeight;
					rowHeight = originalRowHeight;
				}
				return;
			}else{
				// Otherwise the saved entries are moved to start just below the last entry: a last
				// row at 160 with rowHeight 36 gives 196, so a first saved top of 40 shifts by
				// 156.
				ListEntry lastEntry = (ListEntry) listView.listState.entries.elementAt(listView.listState.entries.size()-1);
				int tooo = 0;
				if(lastEntry.type==28682){
					tooo = lastEntry.top+rowHeight;
				}else{
					tooo = lastEntry.top+itemHeight;
				}
				int unit = tooo - ((ListEntry)savedItems.get(0)).top;
				shiftLayout(unit, savedItems, true);
				lastLayout = savedItems;
				listView.listState.relayout();
				// Scroll height counts four header-height entries and the last one, and gives
				// every other entry a row height.
				int countF = (listView.listState.entries.size() - 4 - 1);
				listView.listState.content.contentHeight = (4 * itemHeight + rowHeight * countF + itemHeight);
				listView.listState.scrollHeight = (4 * itemHeight + rowHeight * countF + itemHeight);
				listView.refresh();
			}
		}
	}

	/**
	 * Moves each saved entry and its children down by addendum plus the growth of earlier type-50
	 * entries, resized to itemHeight; a type-50 entry of height 20 with itemHeight 26 pushes later
	 * entries 6 more. With adding set the entries are also appended to the current content.
	 */
	private void shiftLayout(int addendum, ItemList savedItems, boolean adding)
	{
		int addedHeight=0;
		for (int i = 0; i < savedItems.size(); i++) {
			ListEntry currentEntry = (ListEntry) savedItems.get(i);
			ListEntry savedEntry = currentEntry;
			savedEntry.top += (addendum + addedHeight);
			if(savedEntry.children!=null && savedEntry.children.length>0){
				for(int q=0; q<savedEntry.children.length;++q){
					savedEntry.children[q].top += (addendum + addedHeight);
				}
			}
			if (savedEntry.type == 50) {
				addedHeight = addedHeight + (itemHeight - savedEntry.height);
				savedEntry.state = 0;
				savedEntry.textColor = AppConfig.defaultColor;
				savedEntry.height = itemHeight;
			}
			if(adding)
				listView.listState.content.items.add(savedEntry);
		}
	}

	/**
	 * Sets expanded on the rows between the header and header plus its count, the flag rebuildList
	 * treats as collapsed. Later entries then move up by the gap between the header's bottom and
	 * the next entry's bounds: header top 100, height 26 and next y 250 give 124. An entry must
	 * follow the section.
	 */
	private static void collapseSection(ListEntry e)
	{
		ItemList list = e.owner.items;
		int start = list.indexOf(e);
		int end = start + e.getInt((short)204);
		for (int k = start + 1; k <= end && k < list.size(); k++) {
			ListEntry entry = (ListEntry) list.get(k);
			entry.expanded = true;
		}
		ListEntry nextEntry = (ListEntry) list.get(end + 1);
		Rect bounds = nextEntry.bounds();
		// move everything after the section up by the space it used
		int qu = bounds.y - e.top - e.height;
		for (int k = end + 1; k < list.size(); k++) {
			ListEntry entry = (ListEntry) list.get(k);
			entry.top -= qu;
			if(entry.children!=null){
				for(int z=0; z<entry.children.length; z++){
					entry.children[z].top -= qu;
				}
			}
		}
	}

	/**
	 * Reads a 4-byte count, then that many records, each a 4-byte length followed by the file
	 * name, url, downloaded, totalSize, state, startCount and folder, with each string preceded by
	 * its length.
	 */
	private static void loadItems(byte[] data)
	{
		int offset = 0;
		int entryCount = CodecUtil.readInt(data, 0);
		offset += 4;
		for (int i = 0; i < entryCount; i++) {
			DownloadRequest newRequest = new DownloadRequest();
			int entryLength = CodecUtil.readInt(data, offset);
			offset += 4;
			int pos = offset;
			int locationLen = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.fileName = DownloadRequest.readString(pos, locationLen, data);
			pos += locationLen;
			int nameLen = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.url = DownloadRequest.readString(pos, nameLen, data);
			pos += nameLen;
			newRequest.downloaded = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.totalSize = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.state = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.startCount = CodecUtil.readInt(data, pos);
			pos += 4;
			int pathLen = CodecUtil.readInt(data, pos);
			pos += 4;
			newRequest.folder = DownloadRequest.readString(pos, pathLen, data);
			// Moves on by the stored record length, so each record is read from its own start
			// whatever its fields consumed.
			offset += entryLength;
			items.addElement(newRequest);
		}
	}

	/**
	 * Writes the format loadItems reads into a buffer, skipping items in states -1 and -2, and
	 * stores it under record 65558; any exception is swallowed, leaving the previous record.
	 */
	public static void saveItems()
	{
		try {
			if (items == null)
				return;
			ItemList output = new ItemList((byte) 1);
			output.write(CodecUtil.toBytes(items.size()), 0, 4);
			int i = 0;
			for (; i < items.size(); i++) {
				DownloadRequest request = (DownloadRequest) items.elementAt(i);
				if (request.state == -1 || request.state == -2)
					continue;
				ItemList tempBuffer = new ItemList((byte) 1);
				DownloadRequest.writeString(request.fileName, tempBuffer);
				DownloadRequest.writeString(request.url, tempBuffer);
				DownloadRequest.writeInt(request.downloaded, tempBuffer);
				DownloadRequest.writeInt(request.totalSize, tempBuffer);
				// running and waiting downloads are stored as paused
				if (request.state == 1 || request.state == 0) {
					DownloadRequest.writeInt(2, tempBuffer);
				} else {
					DownloadRequest.writeInt(request.state, tempBuffer);
				}
				DownloadRequest.writeInt(request.startCount, tempBuffer);
				DownloadRequest.writeString(request.folder, tempBuffer);
				byte[] entryData = tempBuffer.toByteArray();
				output.write(CodecUtil.toBytes(entryData.length), 0, 4);
				output.write(entryData, 0, entryData.length);
			}
			byte[] buffer = output.toByteArray();
			DataStore.get().write(65558, buffer);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the items if needed and reports whether any item has exactly this url.
	 */
	public static boolean containsUrl(String url)
	{
		ensureItemsLoaded();
		for (int i = 0; i < items.size(); i++) {
			DownloadRequest request = (DownloadRequest) items.elementAt(i);
			if (url.equals(request.url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads five 16x16 images from /download.png once, using the high-resolution variant when the
	 * screen mode is 1; an image that fails to load leaves its slot null.
	 */
	private static void loadIcons()
	{
		if (icons == null) {
			int screenMode = Fonts.screenMode();
			boolean hiRes = screenMode == 1;
			icons = new Image[5];
			for (int i = 0; i < 5; i++) {
				try {
					icons[i] = Painter.loadImage("/download.png", i, hiRes ? 1 : 0, 16, 16);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Loads items lazily on first use, and loads the icons at the same time; later calls return at
	 * once.
	 */
	private static void ensureItemsLoaded()
	{
		if (items == null) {
			items = new Vector();
			byte[] savedData = DataStore.get().read(65558);
			if (savedData != null)
				loadItems(savedData);
			loadIcons();
		}
	}
}
