package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Owner callbacks for a page; createScene passes one Host into each new PageController.
 */
public interface Host {
    boolean isLoaded(String id);
    void reset();

    void setItems(int id, Vector titles);

    void addEntry(String key, String id, boolean visited, String label, int index);

    void clearAll();

    void refreshView();

    void flushCache();

    void setBounds(int x, int y, int w, int h);

    void showMessage(String text);

    void setText(int id, String value);

    void openUrl(String url);

    void removeItem(String id);

    void finish();

    void storeData(String key, String value, String op, Hashtable taskGroups);

    void deleteEntry(String urlKey, String id);

    boolean isBusy();

    boolean checkEntry(String key, String id);

    void applyRegion(Rect region);

    void pause();

    void resume();

    void dispose();

    void renameEntry(String id, String value);

    void setFlag(String key, boolean enabled);

    void setNumber(String code, int num);

    void setLabel(int id, String value);

    void repaint2();

    void setList(Vector titles);

    void hideAll();

    void showAll();

    void focusElement(Element view);

    void sendCommand(String cmd);

    void setEnabled(boolean e);
}
