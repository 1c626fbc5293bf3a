package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ring-shaped off-screen image PageView paints a page into. Image row (sy + offset) % height
 * holds screen row sy, so scrolling only moves offset and repaints the exposed strip (dirty).
 */
public final class ScrollBuffer {
    public int x, y, width, height;
    public int offset;
    public int bgColor;
    public Image image;
    public Graphics graphics;
    // The part still to repaint, in view coordinates; null when the image is up to date.
    public Rect dirty;
    public Rect viewRect = new Rect();
    public Rect scrollRect = new Rect();
    public Rect tempRect = new Rect();

    /**
     * A new image of the given size, wholly dirty. A size of 0 keeps no image until the next reset.
     */
    public final void reset(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (width > 0 && height > 0) {
            image = Image.createImage(width, height);
            graphics = image.getGraphics();
        } else {
            image = null;
            graphics = null;
        }
        clear();
    }

    /**
     * Restarts the ring at offset 0 and marks the whole view dirty.
     */
    public final void clear() {
        offset = 0;
        dirty = new Rect(x, y, width, height);
    }

    /**
     * Narrows the graphics' current clip to the part to repaint and fills it with the background
     * colour, so the rest of the image keeps what was painted before.
     */
    public final void fillBackground() {
        graphics.clipRect(dirty.x, dirty.y, dirty.width, dirty.height);
        graphics.setColor(bgColor);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * True when the rect (view coordinates) overlaps the view and the part to repaint.
     */
    public final boolean isVisible(int rx, int ry, int rw, int rh) {
        if (!MediaUtil.rectsIntersect(rx, ry, rw, rh, x, y, width, height)) {
            return false;
        }
        return dirty == null || MediaUtil.rectsIntersect(rx, ry, rw, rh, dirty.x, dirty.y, dirty.width, dirty.height);
    }
}
