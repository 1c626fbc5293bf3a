/*
 * Shows and maintains the browser history and a separate weighted usage list, both held in static
 * Vectors shared by every instance. History entries are {title, url} arrays loaded lazily from
 * list storage slot 1. addEntry moves or inserts an entry at the front and saves at once, while
 * deletions made on screen only mark the screen dirty until flushDirty writes them. Choosing an
 * entry either opens its url through the Browser (kind 1) or hands its title and url to a
 * SelectionCallback (kind 2). Usage records come from record 65557, are decayed once per run, are
 * reweighted by recordUsage and are kept sorted by descending weight.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HistoryScreen extends MenuScreen implements CommandHandler {
	/**
	 * Id of the clear-all confirmation dialog; case 98 compares the dialog's result with it before
	 * clearing.
	 */
	private static final int resultCode = Dialog.nextId();
	
	private static Vector history;
	// записи {название, значение, вес}, по убыванию веса
	private static Vector usageRecords;
	
	/**
	 * Set by on-screen deletions and clears, and reset by flushDirty once the history is saved.
	 */
	private boolean dirty = false;
	private Browser store;
	private SelectionCallback callback;
	private byte kind;
	/**
	 * Passed to Utils.execute when an opened entry loads.
	 */
	private int mode = 1;
	private ListView historyList = null;
	/**
	 * Set after the first decay pass, so weights decay only once for as long as the class stays
	 * loaded.
	 */
	private static boolean sorted = false;
	
    public HistoryScreen(Browser s, int mode, byte kind, SelectionCallback c) {
    	super(s.manager);
    	this.mode = mode;
    	this.kind = kind;
    	store = s;
    	callback = c;
    	// History has to be loaded before the list view is made, because the view is built over
    	// the same shared Vector.
    	loadHistory();
    	historyList = new ListView(history, this, Menu.label(90));
    }
    
    public static Vector getHistory() {
    	loadHistory();
    	return history;
    }
    
    /**
     * Saves pending changes only when s is false and something changed, then clears the flag.
     */
    public final void flushDirty(boolean s) {
		if (!s && dirty) {
			saveHistory();
			dirty = false;
		}
	}
    
	public final void showList() {
		manager.show(this, true);
		// The list takes the full width and the height between the title bar's top offset and its
		// bottom offset.
		Rect f = new Rect(0, TitleBar.topOffset, bounds.width, bounds.height - TitleBar.bottomOffset - TitleBar.topOffset);
		historyList.setBounds(f);
	}
	
    private static void loadHistory() {
    	if (history == null) {
    		history = Storage.getListStorage().loadList((byte)1);
    	}
    }
    
    /**
     * Items are added and prepared only when the history is not empty.
     */
    protected final void buildMenu() {
    	menu = new Menu(manager);
    	int size = history.size();
    	if (size>0) {
	    	menu.add(new MenuCommand(Menu.label(35), 43, this, 0));
	    	menu.add(new MenuCommand(Menu.label(103), 56, this, 0));
	    	menu.add(new MenuCommand(Menu.label(80), 55, this, 0));
	    	menu.add(new MenuCommand(Menu.label(87), 44, this, 0));
	    	menu.add(new MenuCommand(Menu.label(1), 45, this, 0));
	    	menu.prepare();
    	}
    }
    protected final void updateSoftKeys() {
    	leftCommand = null;
		rightCommand = null;
		// While a dialog is open, the left key confirms (98) and the right key cancels (99).
		// Dialog types 1 and 3 get no cancel key.
		if (dialog != null) {
			int t = dialog.getType();
			if (t!=1 && t!=3) {
				rightCommand = new MenuCommand(Menu.label(2), 99, this, 0);
			} else {
				rightCommand = null;
			}
			leftCommand = new MenuCommand(Menu.label(0), 98, this, 0);
		} else if (menu != null) {
			// Commands 89 and 88 have no case in this class's switch; they are left to
			// super.handleCommand.
			leftCommand = new MenuCommand(Menu.label(4), 89, this, 0);
			rightCommand = new MenuCommand(Menu.label(2), 88, this, 0);
		} else {
			if (history.size() > 0) {
				// The left key opens the entry for kind 1 and selects it for kind 2. When the
				// history is empty there is no left key.
				if (kind == 1) {
					leftCommand = new MenuCommand(Menu.label(21), 87, this, 0);
				} else if (kind == 2) {
					leftCommand = new MenuCommand(Menu.label(0), 142, this, 0); 
				}
			}
			rightCommand = new MenuCommand(Menu.label(1), 45, this, 0);
		}
    }
    protected final void paint(Graphics g) {
		g.setColor(Style.colors[0]);
		g.fillRect(0, 0, bounds.width, bounds.height);
		TitleBar.draw(Menu.label(89), 0, 0, bounds.width, TitleBar.height, g);
		historyList.paint(g);
	}
    public final void handleCommand(int cmd, int type) {
    	// super.handleCommand runs first for every command; the switch only adds this screen's own
    	// ids.
    	super.handleCommand(cmd, type);
    	
		switch (cmd) {
			case 43:
			case 114:
				if (kind == 1) {
					// An empty url does nothing. Otherwise the screen is left before store.open,
					// and Utils.execute runs only if opening succeeds.
					String v = getEntry(historyList.getSelectedIndex(), true);
					if (v==null || v.length()==0) {
						return;
					}
					manager.back();
					boolean result = store.open(v, false);
					if (result) {
						Utils.execute((byte)mode, (byte)3, v);
					}
				} else if (kind == 2) {
					if (callback != null) {
						// The callback receives the title first and the url second.
						callback.onSelected(getEntry(historyList.getSelectedIndex(), false), getEntry(historyList.getSelectedIndex(), true));
					}
					manager.back();
				}
				return;
			case 44:
				// Only opens the confirmation dialog; the actual clear happens in case 98.
				dialog = new Dialog(manager, Menu.label(88), 2, resultCode, true);
				return;
			case 45:
				manager.back();
				return;
			case 55:
				if (history.size() > 0) {
					// Removal only sets dirty; the change reaches storage through flushDirty.
					historyList.removeSelected();
					dirty = true;
					manager.repaint();
				}
				return;
			case 56:
				if (history.size() > 0) {
					// A record that does not hold exactly two strings is not edited.
					String a[] = (String[])(history.elementAt(historyList.getSelectedIndex()));
					if (a!=null && a.length==2) {
						store.edit(a[0], a[1]);
					}
				}
				return;
			case 98:
				int t = dialog.getResult();
				dialog = null;
				manager.repaint();

				// The history is cleared only when the dialog returns resultCode, and that clear
				// is saved later by flushDirty.
				if (t==resultCode) {
					history.removeAllElements();
					dirty = true;
				}
				return;
			case 99:
				dialog = null;
				manager.repaint();
				return;
			case 142:
				if (callback != null) {
					callback.onSelected(getEntry(historyList.getSelectedIndex(), false), getEntry(historyList.getSelectedIndex(), true));
				}
				manager.back();
				return;
		}
	}
    protected final void handleKey(InputEvent e) {
		historyList.handleKey(e);
	}
	protected final void handleEvent(InputEvent e) {
		int type = e.getType();

		// Only events of type 257 are handled. The right soft key runs the current right command,
		// the clear key deletes the selected entry, and every other key goes to the list.
		if (type == 257) {
			if (manager.isRightSoftKey(e.code)) {
				if (rightCommand != null) {
					MenuCommand c = rightCommand;
					c.handler.handleCommand(c.id, -1); 
				}
			} else if (manager.isClearKey(e.code)) {
				handleCommand(55, -1);
			} else {
				historyList.handleEvent(e);
			}
		}
	}
	
	/**
	 * Returns the title (url false) or the url (url true) of the entry at index. It returns ""
	 * when the history is missing or empty, or when the record is not a two-string array.
	 */
	private static String getEntry(int index, boolean url) {
		if (history==null || history.size() == 0) {
			return "";
		}
		String o = "";
		String a[] = (String[])(history.elementAt(index));
		if (a!=null && a.length==2) {
			o = a[(url)?1:0];
		}
		return o;
	}
	
	private static void saveHistory() {
		Storage.getListStorage().saveList(history, (byte)1);
	}
	
	/**
	 * Ставит запись в начало истории. Запись с тем же адресом или тем же названием
	 * заменяется, всего хранится не больше 50 записей.
	 */
	public static void addEntry(String data, String url) {
		if (history == null) {
			loadHistory();
		}
		// An empty url adds nothing, and a null title is replaced by a fixed placeholder.
		if (url==null || url.length()==0) {
			return;
		} else if (data==null) {
			data = "\u65e0\u6807\u9898";
		}
		String[] entry = new String[2];
		entry[0] = data;
		entry[1] = url;
		int size = history.size();
		int index = -1;
		// A matching url is looked up first, then a matching title. Either match is removed and
		// the new entry placed at the front, so the size does not grow.
		index = indexOfEntry(entry[1], 1);
		if (index != -1) {
			history.removeElementAt(index);
			history.insertElementAt(entry, 0);
			saveHistory();
			return;
		}
		index = indexOfEntry(entry[0], 0);
		if (index != -1) {
			history.removeElementAt(index);
			history.insertElementAt(entry, 0);
			saveHistory();
			return;
		}
		
		// The list is trimmed to 49 before the insert: with 52 entries, indices 51, 50 and 49 are
		// removed, which leaves 50 after the insert.
		if (size >= 50) {
			for (int s = size-1; s >= 49; s--) {
				history.removeElementAt(s);
			}
		}
		history.insertElementAt(entry, 0);
		saveHistory();
	}

	// поиск по названию (index == 0) или по адресу
	private static int indexOfEntry(String entry, int index) {
		// Returns the first position whose title (index 0) or url field equals entry, or -1.
		for (int i = 0; i < history.size(); i++) {
			String value;
			if (index==0) {
				value = ((String[])history.elementAt(i))[0];
			} else {
				value = ((String[])history.elementAt(i))[1];
			}
			if (value.equals(entry)) {
				return i;
			}
		}
		return -1;
	}
	
	public static void clearHistory() {
		if (history==null) {
			loadHistory();
		}
		// Unlike clearing on screen, this saves at once.
		history.removeAllElements();
		saveHistory();
	}
	
	
	public static void recordUsage(String recordId, String image) {
		loadUsageRecords();
		// The list is loaded first because it is static and created lazily; one fixed record id is
		// never recorded.
		if (recordId.equals("\u9519\u8bef\u63d0\u793a")) return;
		
        // один раз за запуск веса всех записей уменьшаются до 80%
        if (!HistoryScreen.sorted) {
	        for (int i = 0; i < usageRecords.size(); i++) {
	        	String[] record = (String[])usageRecords.elementAt(i);
	        	// The decay uses integer arithmetic: 250 becomes 200, and 1 becomes 0.
	        	record[2] = ((Integer.parseInt(record[2])*80/100) + "");
	        }
	        HistoryScreen.sorted = true;   
        }
        int index = indexOfUsage(recordId);
        int order = 100;
        // A new id starts at weight 100, and when 20 records already exist the last one, which has
        // the lowest weight, is dropped. A known id is removed and reinserted with 100 plus its
        // decayed weight.
        if (index==-1) {
        	if (usageRecords.size()>=20) {
        		usageRecords.removeElementAt(usageRecords.size()-1);
        	}
		} else {
			String[] record = (String[])usageRecords.elementAt(index);
			order = 100 + Integer.parseInt(record[2]);
			usageRecords.removeElementAt(index);
		}
		String[] record = new String[3];
        record[0] = recordId;
        record[1] = image;
        record[2] = order + "";
        index = findInsertIndex(order);
        usageRecords.insertElementAt(record, index);
        saveUsageRecords(usageRecords);
	}
	
	// двоичный поиск места по убыванию веса
	private static int findInsertIndex(int order) {
		// Example: with weights 300, 150, 100, 50 and order 120, mid 1 (150) moves start to 2 and
		// mid 2 (100) moves end to 1, so 2 is returned, between 150 and 100. An equal weight
		// returns its own index, so the new record goes ahead of it.
		int start=0;
        int end=usageRecords.size()-1;
        while (start <= end) {
            int mid = (start + end) >> 1;
            String[] midValue = (String[])usageRecords.elementAt(mid);
            if (Integer.parseInt(midValue[2]) > order) {
                start=mid+1;
            } else if (Integer.parseInt(midValue[2]) < order) {
                end=mid-1;
            } else {
                return mid;
            }
        }
        return start;
	}
	
	private static int indexOfUsage(String key) {
		// A linear search by record id that returns -1 when the id is absent.
		int index = -1;
		int size = usageRecords.size();
		for (int i = 0; i < size; i++) {
			String[] record = (String[])usageRecords.elementAt(i);
			if (key.equals(record[0])) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public static Vector loadUsageRecords() {
		// Reads record 65557 once: an int count, then three UTF strings per record. If nothing is
		// stored, only a default home-page record with weight 100 is created, and it is not saved
		// here.
		if (usageRecords == null) {
			usageRecords = new Vector();
			byte [] data = Storage.getRecordStorage().read(65557);
			if (data==null) {
				String[] record = new String[3];
				record[0] = Menu.label(241);
				record[1] = AppInfo.homePage;
				record[2] = "100";
				int position = usageRecords.indexOf(record);
				if (position == -1) {
					usageRecords.insertElementAt(record, 0);
				}
				return usageRecords;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				int size = dis.readInt();
				for (int i=0; i < size; i++) {
					String[] record = new String[3];
					record[0] = dis.readUTF();
					record[1] = dis.readUTF();
					record[2] = dis.readUTF();
					usageRecords.insertElementAt(record, i);
				}
			} catch(Exception ex) {
				// при ошибке остаются уже прочитанные записи
			} finally {
				try {
					dis.close();
					bais.close();
				} catch (IOException ex1) {
					ex1.printStackTrace();
				}			
			}
		}
		
		return usageRecords;
	}
	
	/**
	 * Writes the same layout that loadUsageRecords reads. Whatever bytes were written are stored
	 * even after an exception.
	 */
	private static void saveUsageRecords(Vector usageRecords) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try {
        	dout.writeInt(usageRecords.size());
	        for (int i = 0; i < usageRecords.size(); i++) {
	        	String[] record = (String[])usageRecords.elementAt(i);
	        	
	        	dout.writeUTF(record[0]);
	            dout.writeUTF(record[1]);
	            dout.writeUTF(record[2]);
	        }
        } catch (Exception ex) {
        	ex.printStackTrace();
		} finally {
			 try {
				 dout.close();
				 out.close();
			 } catch (IOException ex) {
				ex.printStackTrace();
			 }
        }
		Storage.getRecordStorage().write(65557, out.toByteArray());
	}

	/**
	 * Replaces all usage records with the single default home-page record and saves the result.
	 */
	public static void resetUsageRecords() {
		if (usageRecords == null) {
			loadUsageRecords();
		}
		usageRecords.removeAllElements();
		
		String[] record = new String[3];
        record[0] = Menu.label(241);
        record[1] = AppInfo.homePage;
        record[2] = "100";
        int position = usageRecords.indexOf(record);
        if (position == -1) {
	        usageRecords.insertElementAt(record, 0);
        }
		
		saveUsageRecords(usageRecords);
	}
    
}
