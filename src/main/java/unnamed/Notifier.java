package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page event pump: events posted by the loaders are queued and handed, on this thread, to the
 * listener (PageController) registered under the event's group. A String payload (or none, for error codes)
 * goes to onEvent; 101/104/105/107 carry one object and go to onStateChanged2; the rest go to
 * onStateChange.
 */
public final class Notifier extends Thread {
    /** The session of the page being shown. */
    public String sessionKey;
    /** Group (page id) to its listener (a PageController). */
    public Hashtable browser = new Hashtable();
    private final Vector queue = new Vector();
    private boolean running = true;

    public final void register(String group, TaskListener controller) {
        if (group != null && controller != null) {
            browser.put(group, controller);
        }
    }

    public final void unregister(TaskListener controller) {
        Enumeration e = browser.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (browser.get(key) == controller) {
                browser.remove(key);
            }
        }
    }

    public final void clearAll() {
        browser.clear();
        synchronized (queue) {
            queue.removeAllElements();
            running = false;
            queue.notifyAll();
        }
    }

    /** Posts an event for the page of group; priority 5 is normal, higher goes first. */
    public final void emit(int code, String group, String sessionKey, Object payload, int priority) {
        Object[] event = new Object[] { new Integer(code), group, sessionKey, payload };
        synchronized (queue) {
            if (priority > 5) {
                queue.insertElementAt(event, 0);
            } else {
                queue.addElement(event);
            }
            queue.notifyAll();
        }
    }

    /**
     * Posts a state or progress event that only its latest value matters for: one still queued
     * with the same code, group and session is replaced instead of a second one queued.
     */
    public final void emitSilent(int code, String group, String sessionKey, Object payload, int priority) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                Object[] e = (Object[]) queue.elementAt(i);
                if (((Integer) e[0]).intValue() == code && same(e[1], group) && same(e[2], sessionKey)) {
                    e[3] = payload;
                    return;
                }
            }
        }
        emit(code, group, sessionKey, payload, priority);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public final void run() {
        while (running) {
            Object[] event;
            synchronized (queue) {
                while (running && queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                event = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                deliver(((Integer) event[0]).intValue(), (String) event[1], (String) event[2], event[3]);
            } catch (Throwable t) {
            }
        }
    }

    private void deliver(int code, String group, String key, Object payload) {
        TaskListener controller = group == null ? null : (TaskListener) browser.get(group);
        if (controller == null) {
            return;
        }
        if (payload instanceof String || payload == null && code >= 5000) {
            controller.onEvent(code, key, (String) payload);
        } else if (code == 101 || code == 104 || code == 105 || code == 107) {
            Vector v = (Vector) payload;
            controller.onStateChanged2(code, key, v != null && v.size() > 0 ? v.elementAt(0) : null, v);
        } else {
            controller.onStateChange(code, (Vector) payload);
        }
    }
}
