package unnamed;

import java.util.Vector;

/**
 * A blocking queue of tasks with priorities. A taker asks for a minimum priority and may name a
 * session key whose requests it takes first.
 */
public final class TaskQueue {
    private final Vector tasks = new Vector();
    private final Vector levels = new Vector();

    /** Queues a task; atFront puts it before others of its priority. A positive delay waits first. */
    public final void enqueue(Object task, int priority, boolean atFront, long delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
        synchronized (tasks) {
            int i = 0;
            while (i < tasks.size() && (((Integer) levels.elementAt(i)).intValue() > priority
                    || !atFront && ((Integer) levels.elementAt(i)).intValue() == priority)) {
                i++;
            }
            tasks.insertElementAt(task, i);
            levels.insertElementAt(new Integer(priority), i);
            tasks.notifyAll();
        }
    }

    /**
     * Takes the first task of at least the given priority, a request of the given session first.
     * Waits up to timeout ms (0 waits until one comes); null when none came.
     */
    public final Object pollTask(int level, Object key, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (tasks) {
            while (true) {
                int found = -1;
                for (int i = 0; i < tasks.size() && ((Integer) levels.elementAt(i)).intValue() >= level; i++) {
                    Object t = tasks.elementAt(i);
                    if (found < 0) {
                        found = i;
                    }
                    if (key != null && t instanceof HttpRequest && key.equals(((HttpRequest) t).sessionKey)) {
                        found = i;
                        break;
                    }
                }
                if (found >= 0) {
                    Object t = tasks.elementAt(found);
                    tasks.removeElementAt(found);
                    levels.removeElementAt(found);
                    return t;
                }
                long wait = timeout > 0 ? end - System.currentTimeMillis() : 0;
                if (timeout > 0 && wait <= 0) {
                    return null;
                }
                try {
                    tasks.wait(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    /** Drops the queued tasks that a compared key matches (ObjectComparator.compareByDate == 0). */
    public final void push(Object key) {
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Object t = tasks.elementAt(i);
                if (t instanceof ObjectComparator && ((ObjectComparator) t).compareByDate(t, key) == 0) {
                    tasks.removeElementAt(i);
                    levels.removeElementAt(i);
                }
            }
        }
    }

    /** The queued tasks, for a caller that marks some of them. */
    final Vector tasks() {
        synchronized (tasks) {
            Vector copy = new Vector(tasks.size());
            for (int i = 0; i < tasks.size(); i++) {
                copy.addElement(tasks.elementAt(i));
            }
            return copy;
        }
    }

    public final int size() {
        return tasks.size();
    }
}
