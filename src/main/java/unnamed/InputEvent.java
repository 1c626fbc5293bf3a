/*
 * Holds an event type code and two public int parameters. The type can be changed after
 * construction.
 */
package unnamed;

/** Event with a type code and two int parameters. */
public final class InputEvent {
    public InputEvent(int i) {
        eventType = i;
    }

    private int eventType;

    public int wParam;

    public int lParam;

    public final int getEventType() {
        return eventType;
    }

    public final void setEventType(int i) {
        eventType = i;
    }

    /**
     * Formats the event as text, for example {eType=3, wParam=0, lParam=7}.
     */
    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("{eType=").append(eventType);
        stringbuffer.append(", wParam=").append(wParam);
        stringbuffer.append(", lParam=").append(lParam);
        stringbuffer.append("}");
        return stringbuffer.toString();
    }
}
