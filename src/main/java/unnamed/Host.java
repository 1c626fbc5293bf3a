package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Owner callbacks for a page; createScene passes one Host into each new PageController.
 */
public interface Host {
    /** A link to open through the owner instead of this page (after setBusy(true)); true when it did. */
    boolean isLoaded(String id);
    /** A new page was committed: leave image-browse mode. */
    void reset();

    /** Load progress and page events (510-519, 600-603, 701-713, 888) with their values. */
    void setItems(int id, Vector titles);

    /** Opens the text editor: title, text, password, format, maximum length; OK calls setInputText. */
    void addEntry(String key, String id, boolean visited, String label, int index);

    /** The start page's address bar was activated: show the address form. */
    void clearAll();

    /** The start page's search bar was activated: show the search form. */
    void refreshView();

    /** Repaint the whole page area. */
    void flushCache();

    /** Repaint this rect (page view coordinates). */
    void setBounds(int x, int y, int w, int h);

    void showMessage(String text);

    /** Request events (5000 and up, e.g. 5013/5014 errors) with their text. */
    void setText(int id, String value);

    /** A tel: link was activated: the number. */
    void openUrl(String url);

    /** An error message for the user. */
    void removeItem(String id);

    /** Up was pressed with focus already on the first item. */
    void finish();

    /** A link turned out to be a download: name, url, size text, headers. */
    void storeData(String key, String value, String op, Hashtable taskGroups);

    /** A name and address for the owner's entry store (PageController.showMessage(String,String)). */
    void deleteEntry(String urlKey, String id);

    /** Offer saved accounts for the focused login field; true when a list was shown. */
    boolean isBusy();

    /** A login form is about to be sent (name, password); true when the owner takes over. */
    boolean checkEntry(String key, String id);

    /** Repaint this rect (page view coordinates), to be moved into screen coordinates. */
    void applyRegion(Rect region);

    /** Reload the start page's data. */
    void pause();

    /** A file field was activated. */
    void resume();

    /** A reload or start-page build begins: leave text selection. */
    void dispose();

    /** An sms: link was activated: number and body. */
    void renameEntry(String id, String value);

    /** A short notice text; true keeps it until dismissed. */
    void setFlag(String key, boolean enabled);

    /** An alert text with its dialog id. */
    void setNumber(String code, int num);

    /** The page's info code and message (an overlay for code > 0). */
    void setLabel(int id, String value);

    /** The message-zone page was loaded: show its one-time hint. */
    void repaint2();

    /** Unread counts from the start page (event 107). */
    void setList(Vector titles);

    /** The start page's message-box settings link was activated. */
    void hideAll();

    /** The caret is dragged: close the owner's open sub menu. */
    void showAll();

    /** A list row (types 28672-28680) was activated. */
    void focusElement(Element view);

    /** Hand a URL to the platform (platformRequest). */
    void sendCommand(String cmd);

    /** Close the page and return home (false), or re-enable it (true). */
    void setEnabled(boolean e);
}
