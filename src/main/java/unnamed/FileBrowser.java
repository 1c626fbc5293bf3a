/*
 * Shows a folder's entries as a scrollable list and sends the chosen entry to a FileTarget, either
 * as a name and folder, as file bytes, or as a FileStore open call. openWithFilter, browseFiles
 * and browseTargets set the mode, target and title, then start a thread whose run loads the
 * listing and shows the screen. Key and pointer handlers move the selected index, the first
 * visible row and the horizontal text offset, and paintBody draws from those fields. OK goes
 * through handleOk or activateSelected, and closing goes through clearEntries, which empties the
 * listing and the filter.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable directory listing used for opening, selecting and saving files.
 * The list fills the client area between the title bar and the footer; in
 * multi-select mode each row carries a check mark. Commands are OK/Back; the
 * OK handler switches on the browser mode (0 = save under the current name,
 * 1 = save, 2 = multi-select, 3 = file selector, 4 = path selector,
 * 5 = filtered reader).
 */
public final class FileBrowser extends BaseScreen implements Runnable
{
	// Current folder, shared by all browser instances.
	private static String selectedDir = "";
	
	/**
	 * Entry names as shown: folders end in "/", and ".." is first whenever selectedDir is not the
	 * root "".
	 */
	private Vector   files;
	
	private int mode;
	private int timer;	
	/**
	 * Index of the first visible row; key and drag handlers keep it between 0 and files.size() -
	 * space.
	 */
	private int base;
	
	/**
	 * Set once a move passes a threshold, so the release that follows does not activate the row.
	 */
	private boolean dragging;
	
	/**
	 * Pointer position at the last accepted press, or -1 when none; pointY is moved along during
	 * vertical drags.
	 */
	private int pointX;
	private int pointY;
	/**
	 * Number of leading characters cut from the selected row's name so that a long name can be
	 * scrolled sideways.
	 */
	private int scroll;
	
	// Configured by openWithFilter/browseFiles/browseTargets before the loader
	// thread starts.
	private FileTarget target;
	private String     title;
	/**
	 * Passed as the verb argument to FileStore calls; the constructor sets 3 and
	 * browseFiles/browseTargets set 1.
	 */
	private int        action;
	
	/**
	 * List area: starts below the title bar plus 4 px, leaves 6 px on the right and takes two bar
	 * heights plus 8 px off the height.
	 */
	private Rect  bounds;
	private Vector filter;	
	/**
	 * Number of whole rows that fit in bounds; for example, a 200 px area with 20 px rows gives
	 * 10.
	 */
	private int   space;
	
	private String filename;
	/**
	 * True only from openWithFilter; while false and mode is 0, names pass through
	 * FileStore.uniqueName before reading or writing.
	 */
	private boolean flag;
	// Per-row check marks, sized to the current listing.
	private boolean[] multi;
	
	// Row height in pixels.
	private int  diry;
	// Row selected at the previous input event.
	private int  itemCount;	
	private int  listHeight;
		

	public FileBrowser(GameCanvas midlet)
	{	
		super(midlet);
		
		diry      = Fonts.getFont().getHeight() + 4;
		mode      = -1;
		action    = 3;
		filename  = "";
		
		pointY = -1;
		pointX = -1;
		
		itemCount = 0;
		 
		bounds = new Rect(super.bounds.x, (super.bounds.y + Draw.barHeight + 4),
				(super.bounds.width - 5 - 1),
				(super.bounds.height - Draw.barHeight - Draw.barHeight - 8));
		
		space = (bounds.height / diry);		
		files  = new Vector();		
		filter = new Vector();
		
		listHeight = (super.bounds.height - Draw.barHeight - Draw.barHeight);		
		updateSoftKeys();
	}
	
	/**
	 * Starts the browser in the current folder, lists only .rob files and
	 * hands the content of the chosen file to the target.
	 */
	public final void openWithFilter(FileTarget target, int blitXor, String title, int blitColor)
	{
		mode = 5; filter.addElement(".rob"); 	
		
		selectedDir = DownloadScreen.sharedPath;
		
		this.target = target;
		this.title  = title;
		this.action = 3;
		
		this.flag = true;
		new Thread(this).start();
	}
	

	public final void browseFiles(FileTarget target, String title)
	{	
		this.mode   = 3;	
		this.target = target;
		this.title  = title;
		this.action = 1;		
		
		this.flag = false;
		new Thread(this).start();
	}

	public final void browseTargets(FileTarget target, String title)
	{
		this.mode   = 4;
		this.target = target;
		this.title  = title;
		this.action = 1;		
		
		this.flag = false;
		new Thread(this).start();
	}
	
	/**
	 * The filter is cleared too, because openWithFilter adds ".rob" on every call and would
	 * otherwise collect duplicates.
	 */
	private void clearEntries()
	{
		this.files.removeAllElements();
		this.filter.removeAllElements();			
		host.popScreenIfNeeded();
	}
	
	private boolean readFile(String name, String dir, int verb)
	{	
		byte[] data;
		String info = name;
		
		// The chosen target must also implement DataReceiver; data is handed over only when
		// FileStore returns a non-null array.
		if (!flag && mode == 0)
			info = FileStore.uniqueName(info, dir);
		if (null == (data = FileStore.readFile(info, dir, verb)))
			return false;
		
		((DataReceiver) target).onDataReceived(data);
		return true;
	}
	
	private void writeFile(String name, String dir, int verb)
	{
		String info = name;
		if (!flag && mode == 0)
			info = FileStore.uniqueName(info, dir);
		FileStore.openFile(info, dir, verb);
	}
	
	private void activateSelected()
	{		
		String item;
		
		if (this.files.size() == 0)
			return;
		if (!(item = this.files.elementAt(timer).toString()).endsWith("/") && !item.equals(".."))
		{	
			if (mode == 1)
			{
				writeFile(item, selectedDir, this.action);			
				clearEntries();
				return;
			}
			if (mode == 5)
			{
				if (readFile(item, selectedDir, this.action))
				{
					clearEntries();
					return;
				}
				showPopup(Menu.getCaption(418), false);
				return;
			}
			if (mode == 3)
			{
				target.onFileSelected(item, selectedDir);
				clearEntries();
				return;
			}				
			if (mode == 2)
			{
				if (item.endsWith("/") || item.equals(".."))
				{
					changeDirectory(item, true);
					return;
				}
				multi[timer] = !multi[timer];
			}
			return;
		}
		changeDirectory(item, true);
	}
	
	/**
	 * Event type 260 picks the row under the pointer, 261 handles movement, and 262 ends the
	 * gesture.
	 */
	protected final void onPointerAction(InputEvent event)
	{
		if (260 == event.getEventType())
		{				
			updateSoftKeys();			
			if (event.lParam > bounds.y)
			{			
				int rowIndex;				
				// The row is computed from the offset below the list top; a touch past the last
				// entry leaves the selection as it was.
				if ((rowIndex = ((event.lParam - bounds.y) / diry)) < space
						&& (rowIndex + base) < files.size())
				{
					timer  = rowIndex + base;
					pointY = event.lParam;
					pointX = event.wParam;
				}
				
				// A new selection restarts horizontal scrolling at the start of the name.
				if (itemCount != timer)
				{					
					scroll    = 0;
					itemCount = timer;
				}
			}
		}		
		else if (261 == event.getEventType())
		{
			// pointX stays fixed, so every move event that is 10 px or more from the press shifts
			// the text by one character.
			if (Math.abs(event.wParam - pointX) >= 10)
			{			
				dragging = true;				
				if (event.wParam - pointX < 0)
				{	
					String item = this.files.elementAt(timer).toString();
					String text = item.substring(this.scroll, item.length());
					if (Fonts.getFont().stringWidth(text) > bounds.width - 9 - 16)
					{
						this.scroll++;
					}																								
				}
				else if ((event.wParam - pointX > 0) && (scroll > 0))    			  						
				{    										
					scroll--;
				}				
			}
						
			if (Math.abs(event.lParam - pointY) >= diry)
			{					
				dragging = true;				
				if (files.size() > space)
				{								
					// Rows move by whole row heights; with 20 px rows, dragging up 45 px adds 2 to
					// base, and pointY is then reset so the next move counts from here.
					base += (pointY - event.lParam) / diry;
					
					if (base + space > this.files.size())
					{
						base = (this.files.size() - space);				
					}
					
					if (0 > base)
					{
						base = 0;				
					}
					
					pointY = event.lParam;							
				}
			}
		}
		else if (262 == event.getEventType())
		{
			// Activation needs a release without drag on the row that is already selected.
			if (!dragging && (event.lParam - bounds.y) / diry == timer - base)
			{
				activateSelected();
			}
			pointY = -1;
			pointX = -1;
			
			dragging = false;
		}
		
		host.repaint();	
	}
	
	private boolean loadEntries()
	{		
		Enumeration entries;
		String item;				
		
		if (null == (entries = FileStore.listFiles(selectedDir, true)))
		{
			return false;
		}
		
		// The listing is rebuilt while holding the Vector's lock, because the loader thread and
		// the UI handlers both use it.
		synchronized (this.files)
		{
			this.files.removeAllElements();
						
			if (!(selectedDir.equals("")))
			{
				this.files.addElement("..");
			}
			
			while (entries.hasMoreElements())
			{
				if (!(matchesFilter((item = (String) entries.nextElement()))))
				{
					continue;
				}
								
				this.files.addElement(item);
			}			
		}
					
		// Check marks are reallocated to match the new listing, so any marks from the last folder
		// are dropped.
		this.multi = new boolean[files.size()];		
		return true;
	}
	
	private boolean changeDirectory(String arg, boolean relative)
	{	
		if (!(arg.endsWith("/") || 
				arg.equals("..")))
		{
			return false; 
		}
		
		String prev = selectedDir;
		
		// Going up cuts the last segment: with "a/b/" the search starts at index 2 and finds index
		// 1, giving "a/". With "a/" no earlier slash is found, so the result is the root "".
		if (arg.equals(".."))
		{	
			if (selectedDir.length() > 0)
			{		
				int pos;				
				if ((pos = selectedDir.lastIndexOf('/', selectedDir.length() - 2)) != -1)
				{
					selectedDir = selectedDir.substring(0, pos + 1);
				}
				else
				{					
					selectedDir = "";
				}
			}
		}		
		else
		{
			selectedDir = selectedDir + arg;
		}
		
		base = 0;
		
		timer = 0;
		
		if (loadEntries())
		{
			// When the listing has ".." and at least one other entry, the selection starts on the
			// first real entry.
			if (files.size() > 1 && selectedDir.length() > 0)
			{
				timer = 1;
			}
			return true;
		}
		
		// If the new folder cannot be listed, the old path is restored and the listing is left
		// unchanged.
		selectedDir = prev;		
		return false;		
	}
				
	private boolean matchesFilter(String s)
	{		
		// Folders always pass; in mode 4 only folders are listed.
		boolean folder = ('/' == s.charAt(s.length() - 1)); 
		
		if (!folder && mode == 4)
		{
			return false;
		}
		
		if (folder)
		{
			return true;
		}
		
		if (filter.isEmpty())
		{
			return true;
		}
		
		try
		{			
			int i;
			
			if (0 > (i = s.lastIndexOf('.')))
			{
				return false;
			}				
			
			// The extension is taken from the last dot and lower-cased, so "Track.ROB" matches
			// ".rob", while a name with no dot is rejected while a filter is set.
			if (0 > filter.indexOf(s.toLowerCase().substring(i)))
			{
				return false;
			}
			return true;		
		}
		catch (Exception e)
		{
			return false;
		}
	}
		
	/**
	 * Command 105 is bound to the left soft key and 0 to the right; see updateSoftKeys.
	 */
	public final void onCommand(int cmd, int rc) {
	    switch (cmd) {
	        case 0:
	            clearEntries();
	            break;
	        case 105:
	            handleOk();
	            break;
	        default:
	            break;
	    }
	}

	private void handleOk() {
	    if (this.files.size() == 0) {
	        return;
	    }
	    String tokeName = this.files.elementAt(this.timer).toString();

	    // In the root folder, mode 0 goes to the next branch, fails both its checks and returns
	    // without closing.
	    if (0 == mode && !selectedDir.equals("")) {
	        writeFile(filename, selectedDir, 3);
	    }
	    else if (mode != 1 && mode != 3 && mode != 5) {
	        if (4 == mode)
	        {							
	            if (tokeName.equals(".."))
	            {					
	                changeDirectory(tokeName, true);						
	                host.repaint();
	                return;
	            }
	            // In mode 4 the selected entry, a folder, is passed on directly rather than
	            // opened.
	            target.onFileSelected(tokeName, selectedDir);
	        }
	        else
	        {
	            if (mode != 2)
	            {
	                return;
	            }
	            // Multi-select: write every checked entry.
	            for (int i = 0; i < files.size(); i++)
	            {
	                if (multi[i])
	                {
	                    FileStore.openFile(files.elementAt(i).toString(), selectedDir, action);
	                }
	            }
	        }
	    }
	    else {
	        // In modes 1, 3 and 5 OK on a folder or ".." opens it and keeps the browser open.
	        if (tokeName.endsWith("/") || tokeName.equals(".."))
	        {
	            changeDirectory(tokeName, true);
	            host.repaint();
	            return;
	        }
	        if (mode == 3)
	        {
	            target.onFileSelected(tokeName, selectedDir);
	        }
	        else if (mode == 5)	
	        {
	            // A failed read shows the popup and returns, so the browser stays open and the
	            // user can try another file.
	            if (!(readFile(tokeName, selectedDir, this.action)))
	            {
	                showPopup(Menu.getCaption(418), false);
	                return;
	            }
	        }
	        else
	        {
	            String lower = tokeName.toLowerCase();
	            // Images are not saved from here.
	            if (lower.endsWith(".jpg") || lower.endsWith(".gif") || lower.endsWith(".bmp"))
	            {
	                return;
	            }
	            writeFile(tokeName, selectedDir, action);
	        }
	    }
		
		// Every path that reaches this point closes the browser.
		clearEntries();
	}

	public final void run() {			
		// If the stored folder cannot be listed, browsing starts again from the root.
		if (!(loadEntries()))
		{
			selectedDir = "";			
			loadEntries();
		}
		
		base  = 0;
		timer = 0;
	
		host.showScreen(this, true);
	}
	
	protected final void paintBody(Graphics gc) {
	    gc.setColor(Fonts.colors[0]);
	    gc.fillRect(0, 0, super.bounds.width, super.bounds.height);
	    Draw.drawBanner(title, 0, 0, super.bounds.width, Draw.TOP_BAR, gc);

	    if (files.size() == 0) return;

	    // Save the clip and restrict drawing to the list area.
	    Rect saved = MediaUtil.getClipRect(gc);
	    Font  font = Fonts.getFont();
	    int   fh   = font.getHeight();

	    // The clip is as tall as the whole screen, so the rows are clipped only on the right edge.
	    gc.setClip(this.bounds.x, super.bounds.y, this.bounds.width - 3, super.bounds.height);
	    gc.setFont(font);

	    int rows = this.space;
	    for (int i = this.base; i < this.files.size() && i <= this.base + rows - 1; i++) {
	        // Highlight selected row.
	        if (i == this.timer) {
	            Draw.drawSelection(
	                this.bounds.x,
	                this.bounds.y + (i - base) * diry + 1,
	                this.bounds.width - 1, diry, gc
	            );
	            gc.setColor(Fonts.colors[2]);                               // selected text
	        } else {
	            gc.setColor(Fonts.colors[1]);                               // normal text
	        }

	        String name;
	        if ((name = this.files.elementAt(i).toString()).equals("..")) {
	            name = "..\u4e0a\u7ea7\u76ee\u5f55";
	        }

	        // The selected row scrolls horizontally when it is too wide.
	        if (i == timer) {
	            // Only names at least as wide as the text area are shifted, so a short name always
	            // shows in full.
	            if (font.stringWidth(name) >= this.bounds.width - 9 - 16)
	                name = name.substring(this.scroll, name.length());
	        } else {
	            boolean sel = this.multi[i];
	            gc.setColor(Fonts.colors[1]);
	        }

	        // The x offset leaves room for a 16 px icon column; diry is the font height plus 4, so
	        // (diry - fh) / 2 centres the text with 2 px above it. Anchor 20 is Graphics.TOP |
	        // Graphics.LEFT.
	        Fonts.drawText(
	            name,
	            bounds.x + 3 + 16 + 3,
	            bounds.y + (i - base) * diry + (diry - fh) / 2,
	            20, gc
	        );
	    }

	    // Restore clip and draw scrollbar.
	    gc.setClip(saved.x, saved.y, saved.width, saved.height);
	    // The content height is every row's height plus the remainder of listHeight divided by
	    // diry, and the view height is listHeight.
	    Draw.drawScrollbar(base * diry,
	            this.files.size() * diry + listHeight % diry,
	            super.bounds.width, Draw.barHeight, listHeight, gc);
	}


	
	protected final void onBack()
	{		
	}
	
	protected final void updateSoftKeys() {
	    String tokeName;
		
		// In mode 5 the left label shows caption 8 on a file and caption 4 on a folder or ".."; in
		// other modes it always shows caption 4.
		if (0 != files.size() && mode == 5)
		{
			String item;
			if (!(item = files.elementAt(timer).toString()).endsWith("/") &&
					!item.equals(".."))
			{
				tokeName = Menu.getCaption(8);
			}
			else tokeName = Menu.getCaption(4);	
		}
		else
		{
			tokeName = Menu.getCaption(4);
		}		
		leftSoftKey = new BookMarkItem(tokeName, 105, this, 0);
		rightSoftKey = new BookMarkItem(Menu.getCaption(1), 0, this, 0);
	}
	
	protected final void onKeyAction(InputEvent event)
	{
		if (257 != event.getEventType())
		{
			return;
		}
		
		int keyCode = event.wParam;		
		// The menu key goes up one folder.
		if (host.isMenuKey(keyCode))
		{
			scroll = 0;
			changeDirectory("..", true); 
		}
		else if (51 == keyCode)
		{
			scroll = 0;
			base   = 0;
			timer  = 0;
		}
		else if (54 == keyCode)
		{			
			scroll = 0;			
			int size;			
			// Jumps to the last entry and shows it on the bottom row: with 25 entries and 10 rows,
			// the selected index is 24 and base is 15.
			if ((size = files.size()) > 0)
			{ 
				timer  = size - 1;
				
				base = ((size <= space) ? 0 : ((timer + 1) - space));
			}
		}
		else if (49 == keyCode)
		{	
			scroll = 0;			
			// Moves back one page and clamps at 0; base only changes when the selection goes above
			// it.
			if (0 > (timer -= space))
			{
				timer = 0;
			}
			
			if (base > timer)
			{
				base  = timer;
			}
		}
		else if (52 == keyCode)
		{	
			scroll = 0;
			int size;
			
			if ((size = files.size()) > 0)
			{
				// Moves forward one page, clamped to the last entry; base is set so the page never
				// runs past the end.
				if ((timer += space) > (size - 1))
				{
					timer = (size - 1);
				}				
				base = ((size <= space) ? 0 : (Math.min(timer, size - space)));
			}
		}		
		else switch (host.getGameAction(keyCode))
		{	
			case 1:
			{
				scroll = 0;				
				// Stepping up from the first entry wraps to the last one.
				if (timer > 0)
				{
					if (--timer < base)
					{
						base--;
					}
				}
				else
				{					
					int size;					
					if ((size = files.size()) > 0)
					{
						timer  = (size - 1);
						base = ((size <= space) ? 0 : ((timer + 1) - space));
					}
				}
				
				break;
			}
				
			case 2:
			{	
				if (files.size() == 0)
				{
					break;
				}
				String item = files.elementAt(timer).toString();
				String text = item.substring(scroll, item.length());
	
				// Shifts the name by one more character while the rest is still too wide for the
				// text area.
				if (Fonts.getFont().stringWidth(text) > bounds.width - 9 - 16)    			  						
				{    										
					this.scroll++;
				}	
				
				break;
			}
			
			case 5:
			{
				if (scroll > 0)
				{
					scroll--;
				}
				if (scroll < 0)
				{    				
					scroll = 0;
				}
				
				break;
			}
			
			case 6:
			{
				scroll = 0;
				
				int size = files.size();				
				// Stepping down from the last entry wraps back to the top.
				if (timer < size - 1)
				{
					timer++;
					
					if (timer > ((base + space) - 1))
					{
						base++;
					}
				}
				else
				{
					timer = 0;
					base  = 0;
				}				
				break;
			}
			
			case 8:
			{
				scroll = 0;
				activateSelected();
				break;
			}
			
			default:
				break;
		}
		
		// Records this selection so the next pointer press can tell whether the selection has
		// changed.
		itemCount = timer;
		updateSoftKeys();
		host.repaint();
	}
}
