package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The page painter AppManager holds for all scenes (PageView): paints a FormNavigator, keeps an
 * optional scroll buffer in step with scrolling, and takes dirty rects to repaint.
 */
public interface Screen {
    void paint(Graphics g, FormNavigator doc);

    void scrollBy(int yoffset);

    void applyRect(Rect r);

    void setSize(int width, int height);

    void setBufferEnabled(boolean enabled);

    boolean isBufferEnabled();
}
