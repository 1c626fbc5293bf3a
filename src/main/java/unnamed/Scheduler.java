/*
 * Keeps the items under lock and, about every 100 ms, counts each one's width down by the real
 * time passed. Items that reach zero are collected, then reloaded or removed, and fired once the
 * lock is released.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs timed MenuItems on one thread: each item fires its owner's onEvent(posX, item) when its
 * interval (startX ms) has run down; frames counts the firings left (negative repeats for good).
 */
public final class Scheduler implements Runnable {
    public final Object lock = new Object();
    public Vector tasks = new Vector();
    private Thread thread;
    private boolean running = true;
    private static final int STEP = 100;

    public Scheduler() {
        // The constructor starts the thread, so the scheduler is live as soon as it is built.
        thread = new Thread(this);
        thread.start();
    }

    public final void schedule(MenuItem item) {
        if (item == null) {
            return;
        }
        synchronized (lock) {
            // width holds the time left, so each newly scheduled item starts from its full
            // interval.
            item.width = item.startX;
            tasks.addElement(item);
        }
    }

    /** Drops the items whose title equals key. */
    public final void cancel(String key) {
        synchronized (lock) {
            // Walking backwards keeps removals from shifting items that have not been checked yet.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                MenuItem item = (MenuItem) tasks.elementAt(i);
                if (key == null ? item.title == null : key.equals(item.title)) {
                    tasks.removeElementAt(i);
                }
            }
        }
    }

    public final void close() {
        // The loop stops after its current sleep and firings; the thread is not joined.
        running = false;
        synchronized (lock) {
            tasks.removeAllElements();
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
            }
            long now = System.currentTimeMillis();
            // Measuring the elapsed time keeps intervals right when sleep overruns: startX 250
            // goes 150, 50, then -50, so it fires on the third tick.
            int passed = (int) (now - last);
            last = now;
            Vector due = new Vector();
            synchronized (lock) {
                for (int i = 0; i < tasks.size(); i++) {
                    MenuItem item = (MenuItem) tasks.elementAt(i);
                    item.width -= passed;
                    if (item.width <= 0) {
                        due.addElement(item);
                        // A count of 1 fires once; a starting count of 0 or below never reaches
                        // zero, so the item repeats.
                        if (--item.frames == 0) {
                            tasks.removeElementAt(i--);
                        } else {
                            item.width = item.startX;
                        }
                    }
                }
            }
            // Owners run outside the lock, and a throwing owner is caught so it does not end the
            // loop.
            for (int i = 0; i < due.size(); i++) {
                MenuItem item = (MenuItem) due.elementAt(i);
                try {
                    if (item.owner != null) {
                        item.owner.onEvent(item.posX, item);
                    }
                } catch (Throwable t) {
                }
            }
        }
    }
}
