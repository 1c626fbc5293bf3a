/*
 * Provides an address-entry screen in which the user types a URL or search text, picks from
 * generated suggestions or a short list of recent addresses, and opens the result through the
 * browser controller. Text typed into the keypad field is turned into a suggestion list: a search
 * row first, then completions and matches from several stored lists. An integer mode decides which
 * part owns the keys: 0 the text field, 1 the suggestion list, 2 the history list. The
 * recent-address list is static, shared by every instance, loaded from the settings store once,
 * and saved again after each change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class UrlSearchScreen extends BaseScreen implements Updatable, CommandListener {
   private BrowserController browser;
   private static int lineHeight;
   /**
    * Computes both row metrics at class load, as lineHeight plus 4 px of padding; a 16 px font
    * gives rows of 20 px. show() recomputes them, since the font can change.
    */
   private static int rowHeight = (lineHeight = Fonts.getFont().getHeight()) + 4;
   private static int indicatorWidth = Fonts.getFont().stringWidth("ABC") + 2;
   private KeypadTextField input;
   private Rect bounds2;
   /**
    * 0 means the text field has focus, 1 means a suggestion row is selected, and 2 means a history
    * row is selected; setMode is the only place that keeps focus and selection in step with it.
    */
   private int mode = 0;
   /**
    * Row 0 always holds the search-prefixed text; the rows after it are the address completions in
    * the order they were added.
    */
   private Vector suggestions;
   private boolean suggestionsEnabled = true;
   /**
    * Time of the last key the field accepted; together with searchPending it drives the two-second
    * idle check in onDestroy.
    */
   private long lastEditTime;
   private boolean searchPending;
   /**
    * -1 means nothing is selected (mode 0); in modes 1 and 2 it indexes the suggestion or history
    * rows.
    */
   private int selectedIndex = -1;
   /**
    * Display-ready copies of the leading suggestions, cut to the rows that fit; null hides the
    * suggestion list.
    */
   private String[] visibleSuggestions;
   /**
    * Most recent address first, at most 10 entries; being static, it lives across screen
    * instances.
    */
   private static Vector history;
   private String[] visibleHistory;
   private RecordStoreDb settings = RecordStoreDb.getDb3Store();
   private Image icon = null;
   /**
    * Text the suggestions were last built from, so a rebuild happens only after the text changes.
    */
   private String lastQuery = null;
   private TextBox textBox = new TextBox("输入", "", 512, 0);
   private Command confirmCommand = new Command("完成", 1, 1);
   private Command backCommand;
   private Command clearCommand;

   UrlSearchScreen(BrowserController browser) {
      super(browser.midlet);
      this.backCommand = new Command(Menu.getCaption(1), 2, 2);
      this.clearCommand = new Command(Menu.getCaption(10), 1, 3);
      icon = MediaUtil.loadImageSafe("/icon.png");
      this.icon = Draw.scaleImage(icon, 20, 20);
      this.browser = browser;
      this.input = new KeypadTextField("", 512, 1);
      this.input.setDirectTyping(Config2.directTyping);
      this.onBoundsChanged();
      this.input.setFocused(true);
      this.input.setText("");
      this.selectedIndex = -1;
      this.suggestions = new Vector();
      // Only the first instance creates and fills the shared list; later instances reuse it
      // without reading the store again.
      if (history == null) {
         history = new Vector();
         this.loadHistory();
      }

   }

   /**
    * Runs the idle check and then rebuilds the suggestions only when the field text differs from
    * lastQuery; repeated calls with unchanged text do nothing beyond the cache flush and the idle
    * check.
    */
   public final void onDestroy() {
      this.flushCache();
      if (this.input == null) {
         ;
      } else {
         long idleTimer;
         // Once a search is pending and two seconds have passed with the field focused, the
         // pending flag and the host's long wait are cleared.
         if (this.input.isFocused() && (idleTimer = System.currentTimeMillis() - this.lastEditTime) > 2000L) {
            if (this.searchPending) {
               this.searchPending = false;
               this.lastEditTime = System.currentTimeMillis();
               this.host.clearLongWait();
            }
         }

         String urlInput;
         if ((urlInput = this.input.getText()) != null && !urlInput.equals(this.lastQuery)) {
            this.lastQuery = urlInput;
            this.suggestions.removeAllElements();
            Vector urlSuggestions = this.suggestions;
            // the first entry always searches for the typed text
            this.suggestions.addElement("搜索:" + urlInput);
            String norm;
            // Input that is still a prefix of the scheme, including empty input or "ht", gets the
            // bare scheme as a completion.
            if ("http://".startsWith(norm = urlInput.toLowerCase())) {
               urlSuggestions.addElement("http://");
            }

            if (!norm.startsWith("http://") && !"http://".startsWith(norm) && !"hotpre://".startsWith(norm) && !"dttp://".startsWith(norm) && !"https://".startsWith(norm)) {
               norm = "http://" + norm;
            }

            if (norm.endsWith(".")) {
               urlSuggestions.addElement(norm + "com");
               urlSuggestions.addElement(norm + "cn");
               urlSuggestions.addElement(norm + "com.cn");
               urlSuggestions.addElement(norm + "net");
               urlSuggestions.addElement(norm + "org");
            }

            // A single typed "w" expands to the two common host starts.
            if (norm.equals("http://w")) {
               urlSuggestions.addElement("http://wap.");
               urlSuggestions.addElement("http://www.");
            }

            int listHeight;
            if (this.suggestionsEnabled) {
               String pref = "";
               // pref is the part after the scheme, used to match stored entries that carry no
               // scheme; norm is the full prefix matched against entries that do.
               if (norm.startsWith("http://")) {
                  pref = norm.substring("http://".length());
               } else if (!pref.startsWith("http")) {
                  pref = norm;
                  norm = "http://" + norm;
               }

               // Four sources are searched in a fixed order, and each call stops once the list
               // holds eight entries, so earlier sources win the space.
               Vector visited = ActiveScreen.getHomeEntries();
               Vector bookmarks = ActiveScreen.getItems();
               Vector favorites = ActiveScreen.loadSearchHistory();
               if (visited != null) {
                  addMatches(visited, urlSuggestions, pref, norm, 2);
               }

               if (bookmarks != null) {
                  addMatches(bookmarks, urlSuggestions, pref, norm, 4);
               }

               if (favorites != null) {
                  addMatches(favorites, urlSuggestions, pref, norm, 1);
               }

               if (history != null) {
                  addMatches(history, urlSuggestions, pref, norm, 3);
               }
            }

            this.suggestions = urlSuggestions;
            // Space for rows is the body height minus the title row, the field and a 2 px gap;
            // with a body of 240, rows of 20 and a field of 24, (240-20-24-2)/20 = 9 rows fit,
            // capped by the number of suggestions.
            listHeight = this.bounds2.height - rowHeight - this.input.getBounds().height - 2;
            this.visibleSuggestions = new String[Math.min(listHeight / rowHeight, this.suggestions.size())];

            for(int i = 0; i < this.visibleSuggestions.length; ++i) {
               int max = this.input.getBounds().width - 6;
               if (i == 0) {
                  // The search row is cut by character width, while the address rows are shortened
                  // to the pixel width; both stay within the field width minus 6.
                  this.visibleSuggestions[i] = MediaUtil.truncateText((String)this.suggestions.elementAt(i), max, Fonts.getFont(), Config2.getCharWidth());
               } else {
                  this.visibleSuggestions[i] = MediaUtil.shortenText((String)this.suggestions.elementAt(i), Fonts.getFont(), max);
               }
            }

         }
      }
   }

   private static void addMatches(Vector source, Vector target, String hostPart, String fullPrefix, int mode) {
      for(int i = 0; i < source.size() && target.size() <= 7; ++i) {
         String cmp = "";
         switch(mode) {
         case 1:
            cmp = ((String[])((String[])source.elementAt(i)))[1];
            break;
         case 2:
            cmp = ((String[])((String[])source.elementAt(i)))[1];
            break;
         case 3:
            cmp = (String)source.elementAt(i);
            break;
         case 4:
            cmp = ((BookMarkMessage)source.elementAt(i)).url;
         }

         String lower;
         // Only the entry is lowercased for the match; the original casing is what gets added.
         if ((lower = cmp.toLowerCase()).startsWith(fullPrefix) && !fullPrefix.equals(cmp) && target.indexOf(cmp) < 0) {
            target.addElement(cmp);
         } else if (!lower.startsWith("http://") && lower.startsWith(hostPart) && !cmp.equals(hostPart) && target.indexOf(hostPart) < 0 && target.indexOf("http://" + cmp) < 0) {
            target.addElement("http://" + cmp);
         }
      }

   }

   /**
    * bounds2 is the body between the top bar and the bottom bar; the field sits one row below its
    * top, inset 4 px on each side.
    */
   public final void onBoundsChanged() {
      super.onBoundsChanged();
      this.bounds2 = new Rect(this.bounds.x, this.bounds.y + Draw.TOP_BAR, this.bounds.width, this.bounds.height - Draw.TOP_BAR - Draw.barHeight);
      this.input.setBounds(this.bounds2.x + 4, this.bounds2.y + rowHeight, this.bounds2.width - 8);
   }

   public final void show() {
      // Font metrics must be refreshed before onBoundsChanged, because the field position and the
      // history row count depend on rowHeight.
      lineHeight = Fonts.getFont().getHeight();
      rowHeight = lineHeight + 4;
      this.input.setFont(Fonts.getFont());
      indicatorWidth = Fonts.getFont().stringWidth("ABC") + 2;
      this.onBoundsChanged();
      this.buildVisibleHistory();
      this.lastEditTime = System.currentTimeMillis();
      this.host.showScreen(this, true);
   }

   /**
    * Returns the screen to plain typing with an empty field and no selection, then asks the host
    * to pop any screen shown over it.
    */
   private void resetInput() {
      this.input.setText("");
      this.input.setFocused(true);
      this.mode = 0;
      this.selectedIndex = -1;
      this.host.popScreenIfNeeded();
   }

   /**
    * Two rows are reserved, one for the title and one for the history heading; with a body of 240,
    * rows of 20 and a field of 24, (240-40-24-2)/20 = 8 rows fit. Each entry is cut 26 px narrower
    * than the field, leaving room for the icon.
    */
   private void buildVisibleHistory() {
      int maxRows;
      maxRows = Math.min((this.bounds2.height - (rowHeight << 1) - this.input.getBounds().height - 2) / rowHeight, history.size());
      this.visibleHistory = new String[maxRows];

      for(int i = 0; i < maxRows; ++i) {
         this.visibleHistory[i] = MediaUtil.truncateText((String)history.elementAt(i), this.input.getBounds().width - 26, Fonts.getFont(), Config2.getCharWidth());
      }

   }

   /**
    * Builds the option menu; items that do not apply get flag 2: input from the platform when it
    * is unavailable, copy and clear when the field is empty or a history row is selected, and
    * delete-entry unless a history row is selected.
    */
   protected final void onBack() {
      this.topMenu = new Menu(this.host, 0);
      String url = this.input.getText().trim();
      byte disableFlag = 0;
      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(8), 63, this, disableFlag));
      if (!Platform.getInstance().isAvailable()) {
         disableFlag = 2;
      }

      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(18), 66, this, disableFlag));
      disableFlag = 0;
      if (url == null || url.length() == 0 || this.mode == 2) {
         disableFlag = 2;
      }

      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(9), 65, this, disableFlag));
      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(10), 64, this, disableFlag));
      disableFlag = 0;
      if (history.size() == 0 || this.selectedIndex == -1 || this.mode == 0) {
         disableFlag = 2;
      }

      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(80), 213, this, disableFlag));
      this.topMenu.addItem(new BookMarkItem(Menu.getCaption(1), 67, this, 0));
      this.topMenu.updateSize();
   }

   /**
    * Draws the icon, if one loaded, as a square of its own height centred in the row; the text
    * starts 4 px after it, or 4 px from x with no icon.
    */
   private void paintLabel(String title, int x, int y, int height, Graphics g) {
      int ix = x;
      if (this.icon != null) {
         int iheight = this.icon.getHeight();
         Draw.drawIcon(this.icon, x, y + (height - iheight) / 2, 0, 0, iheight, iheight, g);
         ix = x + iheight;
      }

      ix += 4;
      Fonts.drawText(title, ix, y + (height - lineHeight) / 2, 20, g);
   }

   /**
    * While the keypad is up every pointer event goes to it; otherwise only event type 260 is
    * handled, and taps are mapped to rows by their y position.
    */
   protected final void onPointerAction(InputEvent event) {
      if (this.input.isFinished()) {
         this.input.handlePointer(event);
      } else {
         int px = event.wParam;
         int py = event.lParam;
         if (260 == event.getEventType()) {
            if (this.input.getBounds().contains(px, py)) {
               if (this.mode != 0) {
                  this.setMode(0);
                  return;
               }

               // Tapping the field while it already has focus opens the full-screen text box
               // instead.
               this.showInputBox();
               return;
            }

            // Rows are counted from the top of the list area; when that top is 70 and rows are 20
            // px, a tap at y = 95 gives row 1.
            int index = this.bounds2.y + rowHeight + this.input.getBounds().height + 2;
            int lastIndex = 0;
            if (py > index) {
               int pitch = (py - index) / rowHeight;
               if (this.visibleSuggestions != null && this.visibleSuggestions.length > 0 && !this.input.getText().equals("") && this.input.getText().length() != 0) {
                  // Row 0 of the suggestions is the search row: its prefix is stripped and the
                  // text handed to the browser after the field is reset.
                  if (pitch == 0) {
                     this.resetInput();
                     String t;
                     String result = (t = (String)this.suggestions.elementAt(pitch)).substring("搜索:".length());
                     result = result.trim();
                     this.browser.addHistoryUrl(result);
                  } else if (pitch < this.visibleSuggestions.length) {
                     this.input.setText((String)this.suggestions.elementAt(pitch));
                     return;
                  }
               }

               // rows below the suggestions belong to the history list
               lastIndex = pitch - 1;
               // lastIndex maps the row to a history entry, one row below the heading; with no
               // history, only the fixed default address sits at lastIndex 0.
               if (lastIndex < 0 || this.visibleHistory == null || this.visibleHistory.length <= 0) {
                  if (lastIndex == 0) {
                     this.input.setText("http://3g.qq.com");
                     this.setMode(0);
                  }
               } else if (lastIndex < this.visibleHistory.length) {
                  this.input.setText((String)history.elementAt(lastIndex));
                  this.setMode(0);
                  return;
               }

            }
         }
      }
   }

   /**
    * Gives the key to the field first; when the field takes it, the edit time is recorded and a
    * search is marked pending. Keys it does not take fall through to navigation: digit keys
    * refocus the field, action 8 opens the text box or submits, and action 6 moves down into the
    * suggestions, or the history when none are shown.
    */
   private void handleKey(int keyCode) {
      if (this.input.isFocused()) {
         if (this.input.getLength() == 0 || this.input.getText().trim().equalsIgnoreCase("")) {
            this.visibleSuggestions = null;
         }

         // The right key on an empty field resets the screen rather than editing.
         if (this.input.getLength() <= 0 && this.host.isRightKey(keyCode)) {
            this.resetInput();
         } else if (this.input.handleKeyPress(keyCode)) {
            this.lastEditTime = System.currentTimeMillis();
            this.searchPending = true;
            this.host.requestLongWait();
            return;
         }
      }

      int action = this.host.getGameAction(keyCode);
      if (GameCanvas.isDigitOrSpecialKey(keyCode)) {
         this.input.setFocused(true);
      } else if (action == 8) {
         if (Config2.directTyping) {
            this.showInputBox();
         } else {
            this.onCommand(63, -1);
         }
      } else if (action != 1) {
         if (action == 6) {
            this.input.setFocused(false);
            this.selectedIndex = 0;
            if (this.visibleSuggestions != null && this.visibleSuggestions.length > 0) {
               this.setMode(1);
            } else {
               this.setMode(2);
            }
         }
      }
   }

   /**
    * Modes 1 and 2 have the same side effects: the field loses focus, the first row is selected
    * and the host's long wait is cleared.
    */
   private void setMode(int newMode) {
      if (newMode == 0) {
         this.selectedIndex = -1;
         this.input.setFocused(true);
      } else if (newMode == 2) {
         this.input.setFocused(false);
         this.selectedIndex = 0;
         this.host.clearLongWait();
      } else if (newMode == 1) {
         this.input.setFocused(false);
         this.selectedIndex = 0;
         this.host.clearLongWait();
      }

      this.mode = newMode;
   }

   public final void onCommand(int id, int index) {
      super.onCommand(id, index);
      String url;
      switch(id) {
      // Takes the address from the field in modes 0 and 1; in mode 2 it takes the selected history
      // entry, or the fixed default when the history is empty.
      case 63:
         if (this.mode != 2) {
            url = this.input.getText().trim();
         } else if (this.selectedIndex == 0 && history.isEmpty() && this.mode == 2) {
            url = "http://3g.qq.com";
         } else {
            url = (String)history.elementAt(this.selectedIndex);
         }

         if (url != null && url.length() >= 8) {
            String norm = url.substring(0, 8).toLowerCase();
            if (norm.startsWith("http://")) {
               url = "http://" + url.substring(7);
            }

            if (norm.startsWith("https://")) {
               url = "https://" + url.substring(8);
            }

            if (url.length() >= 14 && url.substring(0, 14).equalsIgnoreCase("http://http://")) {
               url = "http://" + url.substring(14);
            }

            if (url.length() >= 15 && url.substring(0, 15).equalsIgnoreCase("http://https://")) {
               url = "https://" + url.substring(15);
            }

            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("page://") && !url.startsWith("hotpre://")) {
               url = "http://" + url;
            }
         }

         if (Dispatcher.isValidUrl(url)) {
            if (!Config2.incognito) {
               // most recent first, at most 10 entries
               index = indexOfHistory(url);
               if (index != -1) {
                  history.removeElementAt(index);
               }

               history.insertElementAt(url, 0);
               if (history.size() > 10) {
                  history.removeElementAt(history.size() - 1);
               }

               this.saveHistory();
            }

            this.resetInput();
            boolean isCached;
            // The address is passed to the media cache only when openLink returns true.
            if (isCached = this.browser.openLink(url, false)) {
               MediaUtil.cacheCode(MediaUtil.mediaFlags, (byte)1, url);
            }
         } else {
            // Text that fails the URL check goes to the browser through addHistoryUrl, the same
            // call used for search text.
            this.resetInput();
            this.browser.addHistoryUrl(url);
         }
         break;
      case 64:
         this.input.setText("");
         this.visibleSuggestions = null;
         break;
      case 65:
         String text = this.input.getText();
         Platform.getInstance().setClipboard(text);
         this.showPopup(Menu.getCaption(268), false);
         break;
      case 66:
         Platform.getInstance().openInput(this.input, this.browser);
         break;
      case 67:
         this.input.setText("");
         this.resetInput();
         break;
      case 93:
         this.input.backspace();
         break;
      case 94:
         // Row 0 is the search row, so its prefix is stripped before the text goes into the field.
         if (this.selectedIndex == 0) {
            String t;
            String result = (t = (String)this.suggestions.elementAt(this.selectedIndex)).substring("搜索:".length()).trim();
            this.input.setText(result);
         } else {
            this.input.setText((String)this.suggestions.elementAt(this.selectedIndex));
         }

         this.setMode(0);
         break;
      case 95:
         this.visibleSuggestions = null;
         this.setMode(0);
         break;
      // After closing the other tabs there is no break, so the code runs on into case 99, clearing
      // the ticker and flushing the cache.
      case 98:
         this.browser.tabManager.closeOtherItems();
      case 99:
         this.ticker = null;
         this.flushCache();
         break;
      case 101:
         this.input.insertSymbol();
         this.flushCache();
         break;
      case 102:
         this.input.finished = false;
         this.flushCache();
         break;
      // Deletes the selected history entry, saves the list and rebuilds the visible rows, then
      // moves the selection back one place, never below 0.
      case 213:
         index = this.selectedIndex;
         if (UrlSearchScreen.history.size() != 0) {
            UrlSearchScreen.history.removeElementAt(index);
            UrlSearchScreen.this.saveHistory();
            UrlSearchScreen.this.buildVisibleHistory();
         }

         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }

         this.flushCache();
      }

   }

   /**
    * A new box is built each time, so it starts with the field's current text; it allows 512
    * characters and uses MIDP constraint 0, which accepts any text.
    */
   private void showInputBox() {
      this.textBox = new TextBox("输入", this.input.getText(), 512, 0);
      this.textBox.addCommand(this.confirmCommand);
      this.textBox.addCommand(this.clearCommand);
      this.textBox.addCommand(this.backCommand);
      this.textBox.setCommandListener(this);
      this.host.showScreen(this.textBox, true);
   }

   /**
    * Confirm copies the box text into the field and returns to typing mode, Back only pops the
    * box, and Clear empties the box in place.
    */
   public final void commandAction(Command c, Displayable d) {
      if (c.equals(this.confirmCommand)) {
         this.input.setText(this.textBox.getString());
         this.setMode(0);
         this.host.popScreenIfNeeded();
      } else if (c.equals(this.backCommand)) {
         this.host.popScreenIfNeeded();
      } else if (c.equals(this.clearCommand)) {
         ((TextBox)d).setString("");
      }

   }

   /**
    * Paints from the top down: header, body fill, title row, field, history heading and history
    * rows, then the suggestion list over the history area and the keypad last, so each later part
    * covers what is beneath it.
    */
   public final void paintBody(Graphics g) {
      Draw.drawHeader(Menu.getCaption(379), this.bounds, 0, g);
      Graphics gx = g;
      UrlSearchScreen me = this;
      gx.setColor(Fonts.colors[0]);
      gx.fillRect(me.bounds2.x, me.bounds2.y, me.bounds2.width, me.bounds2.height);
      gx.setColor(Fonts.colors[1]);
      int row = me.bounds2.y;
      String s;
      Fonts.drawText(Menu.getCaption(121), me.bounds2.x + 4, row + (rowHeight - lineHeight) / 2, 20, gx);
      row += rowHeight;
      if (me.mode == 0) {
         int rowWidth = me.input.getBounds().width;
         // The case indicator (abc, ABC or 123) is drawn at the right end of the title row only
         // while the field is focused and direct typing is off.
         if (me.input.isFocused() && !Config2.directTyping) {
            // input mode indicator at the right end of the title row
            int caseCode;
            s = "";
            if ((caseCode = me.input.getCaseMode()) == 1) {
               s = "abc";
            } else if (caseCode == 2) {
               s = "ABC";
            } else if (caseCode == 0) {
               s = "123";
            }

            int indX;
            indX = me.bounds2.x + rowWidth - indicatorWidth - 2;
            gx.setColor(Fonts.colors[0]);
            gx.fillRect(indX, row - rowHeight + 1, indicatorWidth + 4, rowHeight - 4);
            gx.setColor(Fonts.colors[15]);
            gx.drawRect(indX, row - rowHeight + 1, indicatorWidth + 3, rowHeight - 3);
            gx.setColor(Fonts.colors[1]);
            Fonts.drawText(s, indX + (indicatorWidth + 4) / 2, row - rowHeight + (rowHeight - lineHeight) / 2, 17, gx);
         }
      }

      me.input.paint(me.mode == 0, gx);
      int ix;
      ix = row + (me.input.getBounds().height + 2);
      gx.setColor(Fonts.colors[1]);
      Fonts.drawText(Menu.getCaption(11), me.bounds2.x + 4, ix + (rowHeight - lineHeight) / 2, 20, gx);
      Graphics listG = gx;
      int rowDecl = ix + rowHeight;
      UrlSearchScreen me1 = me;
      if (me1.visibleHistory != null) {
         int visRows;
         // With no history, a single row holding the fixed default address is drawn, and it shows
         // as selected in mode 2.
         if ((visRows = me1.visibleHistory.length) == 0) {
            if (me1.mode == 2) {
               Draw.drawSelection(me1.bounds2.x + 4, rowDecl, me1.bounds2.width - 8, rowHeight, listG);
               listG.setColor(16777215);
            } else {
               listG.setColor(Fonts.colors[1]);
            }

            me1.paintLabel("http://3g.qq.com", me1.bounds2.x + 4, rowDecl, rowHeight, listG);
            rowDecl += rowHeight;
         } else {
            // Stops at the bottom of the body even when more history rows exist; each row is cut
            // again to the body width minus 8 before it is drawn.
            for(int i = 0; rowDecl + rowHeight < me1.bounds2.y + me1.bounds2.height && i < visRows; rowDecl += rowHeight) {
               if (me1.mode == 2 && i == me1.selectedIndex) {
                  Draw.drawSelection(me1.bounds2.x + 4, rowDecl, me1.bounds2.width - 8, rowHeight, listG);
                  listG.setColor(Fonts.colors[2]);
               } else {
                  listG.setColor(Fonts.colors[1]);
               }

               me1.visibleHistory[i] = MediaUtil.truncateText(me1.visibleHistory[i], me1.bounds2.width - 8, Fonts.getFont(), Config2.getCharWidth());
               me1.paintLabel(me1.visibleHistory[i], me1.bounds2.x + 4, rowDecl, rowHeight, listG);
               ++i;
            }
         }
      }

      s = me.input.getText();
      // The list appears only in modes 0 and 1, with non-blank text and built rows; it starts at
      // the history heading's y, so it covers that area.
      if ((me.mode == 0 || me.mode == 1) && s != null && s.trim().length() > 0 && me.visibleSuggestions != null && me.suggestions.size() > 0) {
         Rect b;
         b = me.input.getBounds();
         Draw.drawList(me.visibleSuggestions, Fonts.getFont(), me.selectedIndex, b.x, ix, b.width, gx);
      }

      if (this.input.isFinished()) {
         this.input.paintKeypad(g);
      }

   }

   /**
    * Chooses the soft keys by priority: an open menu, then the keypad, then a focused field
    * (Delete while it has text, otherwise Back), then suggestion mode, then the default pair.
    */
   protected final void updateSoftKeys() {
      if (super.topMenu != null) {
         super.leftSoftKey = new BookMarkItem(Menu.getCaption(4), 89, this, 0);
         super.rightSoftKey = new BookMarkItem(Menu.getCaption(2), 88, this, 0);
      } else if (this.input.isFinished()) {
         super.leftSoftKey = new BookMarkItem(Menu.getCaption(4), 101, this, 0);
         super.rightSoftKey = new BookMarkItem(Menu.getCaption(2), 102, this, 0);
      } else if (this.input.isFocused()) {
         super.leftSoftKey = new BookMarkItem(Menu.getCaption(21), 87, this, 0);
         if (this.input.getLength() > 0) {
            super.rightSoftKey = new BookMarkItem(Menu.getCaption(24), 93, this, 0);
         } else {
            super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 67, this, 0);
         }
      } else if (this.mode == 1) {
         super.leftSoftKey = new BookMarkItem(Menu.getCaption(4), 94, this, 0);
         super.rightSoftKey = new BookMarkItem(Menu.getCaption(2), 95, this, 0);
      } else {
         super.leftSoftKey = new BookMarkItem(Menu.getCaption(21), 87, this, 0);
         super.rightSoftKey = new BookMarkItem(Menu.getCaption(1), 67, this, 0);
      }
   }

   /**
    * Handles only event type 257 and dispatches it by mode; the cache is flushed after each key so
    * the next paint shows the change.
    */
   protected final void onKeyAction(InputEvent ev) {
      final int eventType = ev.getEventType();
      if (eventType == 257) {
         if (this.mode == 0) {
            if (this.input.finished) {
               this.input.handleAction(ev.wParam);
            } else {
               this.handleKey(ev.wParam);
            }
         } else if (this.mode == 2) {
            int keyCode = ev.wParam;
            UrlSearchScreen me = this;
            int action;
            if ((action = this.host.getGameAction(keyCode)) == 1) {
                // Moving up past the first history row hands focus back to the field.
                if (me.selectedIndex > 0) --me.selectedIndex; else me.setMode(0);
            } else if (action == 6) {
                if (me.visibleHistory != null && me.selectedIndex < me.visibleHistory.length - 1) ++me.selectedIndex;
            } else if (action == 8) {
                if (history.size() > 0) me.input.setText((String)history.elementAt(me.selectedIndex)); else me.input.setText("http://3g.qq.com");
                me.setMode(0);
            }
         } else if (this.mode == 1) {
            int keyCode = ev.wParam;
            UrlSearchScreen me = this;
            int action = this.host.getGameAction(keyCode);
            // The fire key hides the suggestions; menu and digit keys return to the field and are
            // handled there as typing.
            if (me.host.isFireKey(keyCode)) {
                me.visibleSuggestions = null;
                me.setMode(0);
            } else if (!me.host.isMenuKey(keyCode) && !GameCanvas.isDigitOrSpecialKey(keyCode)) {
                if (action == 8) {
                    // Choosing the search row pops any screen on top, passes the text without its
                    // prefix to the browser and resets the field.
                    if (me.selectedIndex == 0) {
                        me.host.popScreenIfNeeded();
                        String t = (String)me.suggestions.elementAt(me.selectedIndex);
                        String result = t.substring("搜索:".length());
                        me.browser.addHistoryUrl(result);
                        me.resetInput();
                    } else {
                        me.input.setText((String)me.suggestions.elementAt(me.selectedIndex));
                        me.setMode(0);
                    }
                } else if (action == 1) {
                    if (me.selectedIndex <= 0) me.setMode(0); else --me.selectedIndex;
                } else if (action == 6 && me.visibleSuggestions != null && me.selectedIndex < me.visibleSuggestions.length - 1) {
                    ++me.selectedIndex;
                }
            } else {
                me.setMode(0);
                me.handleKey(keyCode);
            }
         }

         this.flushCache();
      }
   }

   /**
    * Exact, case-sensitive linear search; returns -1 when the address is not in the list.
    */
   private static int indexOfHistory(String url) {
      for(int i = 0; i < history.size(); ++i) {
         String line;
         if ((line = (String)history.elementAt(i)).equals(url)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Writes each non-null entry with writeUTF and stores three values: a presence flag, the count
    * written and the bytes. An exception stops the loop and leaves the count and bytes of the
    * entries already written. With no entries, the flag and count are cleared and the old bytes
    * are left in place.
    */
   private void saveHistory() {
      int written = 0;
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

      try {
         for(int i = 0; i < history.size(); ++i) {
            String item;
            if ((item = (String)history.elementAt(i)) != null) {
               dataOutputStream.writeUTF(item);
               ++written;
            }
         }

         byteArrayOutputStream.flush();
         dataOutputStream.close();
         byteArrayOutputStream.close();
      } catch (Exception err) {
      }

      // stored as a present flag, an entry count and the UTF-encoded entries
      if (written > 0) {
         this.settings.putBoolean(131073, true);
         this.settings.putInt(131074, written);
         this.settings.putBytes(131075, byteArrayOutputStream.toByteArray());
      } else {
         this.settings.putBoolean(131073, false);
         this.settings.putInt(131074, 0);
      }
   }

   /**
    * Reads only when the flag is set, the count is positive and the bytes are non-empty; it reads
    * exactly that many strings, so a failed read keeps the entries read before it.
    */
   private void loadHistory() {
      boolean present;
      int count;
      if ((present = this.settings.getBoolean(131073)) && (count = this.settings.getInt(131074)) > 0) {
         byte[] data;
         if ((data = this.settings.getBytes(131075)) != null && data.length != 0) {
            try {
               DataInputStream stream = MediaUtil.toDataInputStream(data);

               for(int i = 0; i < count; ++i) {
                  history.addElement(stream.readUTF());
               }

               stream.close();
            } catch (Exception ignored) {
            }
         }
      }
   }

   /**
    * Empties only the list in memory; the stored copy is left alone until the next save.
    */
   public static void clearHistory() {
      if (history != null) {
         history.removeAllElements();
      }
   }
}
