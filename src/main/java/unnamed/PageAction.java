package unnamed;

/** A page's pending action: 1 timer fetch, 2 on-enter-forward, 3 on-enter-backward. */
public final class PageAction {
    public byte kind;
    public String url;
    /** The card's method: 0 posts data, 1 gets. */
    public byte state;
    public byte[] data;

    public PageAction(byte kind, String url) {
        this.kind = kind;
        this.url = url;
    }
}
