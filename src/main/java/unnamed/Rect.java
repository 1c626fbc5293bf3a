package unnamed;

/** A rectangle: left, top, width and height. */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Rect(Rect other) {
        setFrom(other);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setFrom(Rect other) {
        set(other.x, other.y, other.width, other.height);
    }

    /** True when the two rectangles overlap. */
    public final boolean intersects(Rect r) {
        return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
    }

    /** True when the point lies inside, the right and bottom edges excluded. */
    public final boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
