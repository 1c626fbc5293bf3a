package unnamed;

/** Receives the command of a menu item or soft key: its id and the item's tag (-1 for none). */
public interface Updatable {
    void onCommand(int id, int arg);
}
