/*
 * Plain data holder for one menu entry: position, a kind byte, frame count, a listener reference,
 * and public text, enabled and state fields.
 */
package unnamed;

public final class MenuItem {
    int posX;
    byte kind;
    int startX;
    int width;
    int frames = 1;
    CookieListener owner;
    public String title;
    public String caption;
    public String description;
    public boolean enabled;
    public String hint;
    public byte state = 1;
    public byte[] payload;

    public MenuItem(int posX, byte kind, int startX,
            int frames, CookieListener owner) {
        this.kind = kind;
        this.posX = posX;
        // Width starts equal to startX, since both take the constructor's third argument.
        this.width = startX;
        this.startX = startX;
        this.frames = frames;
        this.owner = owner;
    }
}
