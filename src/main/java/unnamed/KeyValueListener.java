/*
 * Callback that receives one key and its value per onPair call.
 */
package unnamed;

public interface KeyValueListener {

    void onPair(String key, String value);
}
