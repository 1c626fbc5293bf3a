package unnamed;

/** Another name of GameCanvas.isDigitOrSpecialKey used by the callers. */
public final class KeyUtil {
    private KeyUtil() {
    }

    public static boolean isDigitOrSpecialKey(int keyCode) {
        return GameCanvas.isDigitOrSpecialKey(keyCode);
    }
}
