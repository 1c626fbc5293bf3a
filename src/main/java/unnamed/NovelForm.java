package unnamed;

/**
 * The novel reader's pending form: when set, opening Config.novelUrl posts it as the body.
 */
public final class NovelForm {
    /** The form's query text (name=value&...), or null when there is none. */
    public static String current;

    private NovelForm() {
    }

    public static byte[] encode() {
        return MediaUtil.encodeUtf8(current);
    }
}
