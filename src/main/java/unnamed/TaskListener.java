package unnamed;

import java.util.Vector;

/**
 * A page registered with the session (CacheManager.session.register(pageId, listener)); the
 * session hands it the events addressed to that page id.
 */
public interface TaskListener {

    /**
     * Events with only values: 518 page finished (values[0] = location), 901/902 dynamic nodes.
     */
    void onStateChange(int event, Vector values);

    /**
     * Events with an object: 101 image arrived (obj = url), 104 document built and 105 upload
     * done (obj = RequestInfo), 107 unread counts (values).
     */
    void onStateChanged2(int event, String key, Object obj, Vector values);

    /**
     * Events with two strings: 5006 request cancelled, others carry the request id in key.
     */
    void onEvent(int event, String key, String value);
}
