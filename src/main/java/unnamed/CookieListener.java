/*
 * Single-method callback that passes an integer event identifier together with a MenuItem.
 */
package unnamed;

public interface CookieListener{
	void onEvent(int eventId, MenuItem item);
}
