package unnamed;

import java.util.Vector;

/** A listener the transport hands its requests' results to. */
public interface Notifier2 {
    /** Data arrived (code 1000). */
    void dispatchResource(HttpRequest request);

    /** Progress and state codes, with their data. */
    void onRequestDone(int code, HttpRequest request, Vector data);

    /** The request failed: an HTTP code or 6000-6005, with a message. */
    void onRequestFailed(int code, HttpRequest request, String message);
}
