package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens, the bar heights, and the message and hint shown in the
 * middle of the soft-key bar.
 */
public final class Draw {
    /** Height of the soft-key bar at the bottom. */
    public static int barHeight;
    /** Height of the title bar at the top. */
    public static int TOP_BAR;
    /** Height of one text line with its margins. */
    public static int lineHeight;
    public static boolean doubleBuffered = true;
    private static String status;
    private static long statusEnd;
    private static String hint;
    private static long hintEnd;
    /** Caption of each hint kind (1 to 20); 0 shows nothing. */
    private static final short[] HINTS = {0, 263, 264, 136, 47, 8, 22, 388, 387, 0, 142, 0, 244, 0, 385, 386, 262, 97, 304, 122, 265};
    private static final int[] shownCounts = new int[HINTS.length];

    static {
        applyFont(0);
    }

    private Draw() {
    }

    /** Recomputes the bar heights for the current interface font. */
    public static void applyFont(int size) {
        int h = Fonts.getFont().getHeight();
        barHeight = h + 8;
        TOP_BAR = h + 8;
        lineHeight = h + 6;
    }

    /**
     * Shows a message in the middle of the soft-key bar for the given milliseconds; -1 keeps it
     * until the next message, and null clears it.
     */
    public static void showStatus(String text, long millis) {
        status = text;
        statusEnd = millis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
        requestRepaint(false);
    }

    /**
     * Shows the operation hint of a kind in the middle of the soft-key bar, at most maxTimes times
     * per run; kind 11 clears the hint.
     */
    public static void showHint(byte kind, int maxTimes) {
        if (kind < 0 || kind >= HINTS.length) {
            return;
        }
        if (HINTS[kind] == 0) {
            hint = null;
        } else if (shownCounts[kind] < maxTimes) {
            shownCounts[kind]++;
            hint = Menu.getCaption(HINTS[kind]);
            hintEnd = System.currentTimeMillis() + 1500L;
        }
        requestRepaint(false);
    }

    /** The caption followed by the keypad key that runs the command, or null when no key does. */
    public static String getKeyHint(int command, short caption) {
        char c = Fonts.getKeyChar(command);
        return c == 255 ? null : Menu.getCaption(caption) + "[" + c + "\u952e]";
    }

    /** Repaints the whole screen, or only the soft-key bar. */
    public static void requestRepaint(boolean all) {
        GameCanvas canvas = GameCanvas.getInstance();
        if (all) {
            canvas.redrawAll();
        } else if (canvas.getScreenBounds() != null) {
            canvas.addRedrawArea(0, canvas.getScreenBounds().height - barHeight, canvas.getScreenBounds().width, barHeight);
        }
    }

    /** The soft-key bar: left and right labels, and the message or hint in the middle. */
    public static void drawSoftKeyBar(Rect screen, String left, String right, Graphics g, boolean showTip) {
        int y = screen.y + screen.height - barHeight;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(screen.x, y, screen.width, barHeight);
        fillGradient(screen.x, y, screen.width, barHeight, Fonts.colors[5], Fonts.colors[11], 1, false, g);
        g.setFont(Fonts.getFont());
        g.setColor(Fonts.colors[6]);
        int ty = y + (barHeight - Fonts.getFont().getHeight()) / 2;
        Fonts.drawText(left, screen.x + 3, ty, 20, g);
        Fonts.drawText(right, screen.x + screen.width - 3, ty, 24, g);
        long now = System.currentTimeMillis();
        String middle = null;
        if (status != null && now < statusEnd) {
            middle = status;
        } else if (showTip && hint != null && now < hintEnd) {
            middle = hint;
        }
        if (middle != null) {
            g.setColor(Fonts.colors[27]);
            Fonts.drawText(middle, screen.x + screen.width / 2, ty, 17, g);
        }
        g.setClip(cx, cy, cw, ch);
        if (status != null && now >= statusEnd) {
            status = null;
        }
        if (status != null && statusEnd != Long.MAX_VALUE || hint != null && now < hintEnd) {
            GameCanvas.getInstance().requestBottomRedraw();
        }
    }

    /** Darkens an area by drawing a half-transparent black over it. */
    public static void shade(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = 0x80000000;
        }
        // An RGB image keeps its alpha when drawn; drawRGB on the screen does not blend everywhere.
        Image strip = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(strip, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A title bar with the text centred. */
    public static void drawBanner(String title, int x, int y, int w, int h, Graphics g) {
        fillGradient(x, y, w, h, Fonts.colors[11], Fonts.colors[5], 1, false, g);
        g.setFont(Fonts.getFont());
        g.setColor(Fonts.colors[12]);
        Fonts.drawText(MediaUtil.truncateText(title, w - 4, Fonts.getFont(), Config2.getCharWidth()), x + w / 2,
                y + (h - Fonts.getFont().getHeight()) / 2, 17, g);
    }

    /** The title bar across the top of a screen, moved down by offset. */
    public static void drawHeader(String title, Rect r, int offset, Graphics g) {
        drawBanner(title, r.x, r.y + offset, r.width, TOP_BAR, g);
    }

    /** Fills from the top colour to the bottom colour (direction 1) or left to right (0). */
    public static void fillGradient(int x, int y, int w, int h, int from, int to, int direction, boolean reverse, Graphics g) {
        if (reverse) {
            int t = from;
            from = to;
            to = t;
        }
        int steps = direction == 1 ? h : w;
        for (int i = 0; i < steps; i++) {
            g.setColor(blend(from, to, i, steps));
            if (direction == 1) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    private static int blend(int a, int b, int i, int n) {
        if (n <= 1) {
            return a;
        }
        int r = ((a >> 16 & 255) * (n - 1 - i) + (b >> 16 & 255) * i) / (n - 1);
        int gr = ((a >> 8 & 255) * (n - 1 - i) + (b >> 8 & 255) * i) / (n - 1);
        int bl = ((a & 255) * (n - 1 - i) + (b & 255) * i) / (n - 1);
        return r << 16 | gr << 8 | bl;
    }

    /** An outline in the current colour. */
    public static void drawFrame(int x, int y, int w, int h, Graphics g) {
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A filled box with a border; a nonzero corner cuts the corners, and gradient shades the fill downwards. */
    public static void drawBox(int x, int y, int w, int h, int fill, int border, int corner, boolean gradient, Graphics g) {
        if (gradient) {
            fillGradient(x, y, w, h, fill, blend(fill, 0xFFFFFF, 1, 2), 1, false, g);
        } else {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(border);
        if (corner > 0) {
            g.drawLine(x + corner, y, x + w - 1 - corner, y);
            g.drawLine(x + corner, y + h - 1, x + w - 1 - corner, y + h - 1);
            g.drawLine(x, y + corner, x, y + h - 1 - corner);
            g.drawLine(x + w - 1, y + corner, x + w - 1, y + h - 1 - corner);
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** The background of a focused input box. */
    public static void fillBox(int x, int y, int w, int h, Graphics g) {
        drawBox(x, y, w, h, Fonts.colors[3], Fonts.colors[4], 0, false, g);
    }

    /** The background of a selected list row. */
    public static void drawSelection(int x, int y, int w, int h, Graphics g) {
        drawBox(x, y, w, h, Fonts.colors[28], Fonts.colors[4], 1, false, g);
    }

    /** A focus outline. */
    public static void drawFocusRect(int x, int y, int w, int h, Graphics g) {
        g.setColor(Fonts.colors[4]);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /** A push button with its label centred; focused buttons are filled with the selection colour. */
    public static void drawButton(boolean focused, int x, int y, int w, int h, String label, Graphics g) {
        drawBox(x, y, w, h, focused ? Fonts.colors[28] : Fonts.colors[23], Fonts.colors[15], 1, !focused, g);
        g.setColor(focused ? Fonts.colors[2] : Fonts.colors[1]);
        Font f = g.getFont();
        Fonts.drawText(label, x + w / 2, y + (h - f.getHeight()) / 2, 17, g);
    }

    /** A drop-down box showing the chosen option and an arrow. */
    public static void drawChoiceItem(String text, boolean focused, int x, int y, int w, int h, int arg, Graphics g) {
        drawBox(x, y, w, h, Fonts.colors[0], focused ? Fonts.colors[4] : Fonts.colors[10], 0, false, g);
        int a = h / 4;
        g.setColor(Fonts.colors[1]);
        g.fillTriangle(x + w - 4 - 2 * a, y + h / 2 - a / 2, x + w - 4, y + h / 2 - a / 2, x + w - 4 - a, y + h / 2 + a / 2);
        Font f = g.getFont();
        if (text != null) {
            Fonts.drawText(MediaUtil.truncateText(text, w - 8 - 2 * a, f, Config2.getCharWidth()), x + 3,
                    y + (h - f.getHeight()) / 2, 20, g);
        }
    }

    /**
     * A text field: a box with the text, or the grey hint when it is empty. A password field comes
     * already masked. caret is the caret's character index; focused fills the box in the focus
     * colours; follow shifts the text left so the caret stays inside the box; truncate shortens a
     * long text with an ellipsis instead; editing draws the caret.
     */
    public static void drawField(String text, String hintText, Font f, int x, int y, int w, int h, int caret,
            boolean focused, boolean follow, boolean truncate, boolean editing, Graphics g) {
        if (focused) {
            fillBox(x, y, w, h, g);
        } else {
            drawBox(x, y, w, h, Fonts.colors[0], Fonts.colors[10], 0, false, g);
        }
        boolean empty = text == null || text.length() == 0;
        String s = empty ? hintText : text;
        g.setFont(f);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + 2, y, w - 4, h);
        int caretX = empty ? 0 : f.substringWidth(text, 0, Math.max(0, Math.min(caret, text.length())));
        int shift = follow && caretX > w - 7 ? caretX - (w - 7) : 0;
        int ty = y + (h - f.getHeight()) / 2;
        if (s != null) {
            if (truncate) {
                s = MediaUtil.truncateText(s, w - 6, f, Config2.getCharWidth());
            }
            g.setColor(empty ? Fonts.colors[15] : Fonts.colors[1]);
            g.drawString(s, x + 3 - shift, ty, 20);
        }
        if (editing) {
            g.setColor(Fonts.colors[1]);
            g.drawLine(x + 3 - shift + caretX, ty, x + 3 - shift + caretX, ty + f.getHeight() - 1);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** A vertical scroll bar whose right edge is at right; nothing when everything fits. */
    public static void drawScrollbar(int offset, int total, int right, int y, int h, Graphics g) {
        if (total <= h || total <= 0 || h <= 0) {
            return;
        }
        int x = right - 4;
        g.setColor(Fonts.colors[44]);
        g.fillRect(x, y, 4, h);
        int thumb = Math.max(6, h * h / total);
        int top = y + (h - thumb) * Math.min(Math.abs(offset), total - h) / (total - h);
        g.setColor(Fonts.colors[45]);
        g.fillRect(x, top, 4, thumb);
    }

    /** A list of rows below y; the selected row is highlighted. */
    public static void drawList(String[] rows, Font f, int selected, int x, int y, int w, Graphics g) {
        int rh = f.getHeight() + 4;
        drawBox(x, y, w, rows.length * rh + 2, Fonts.colors[0], Fonts.colors[10], 0, false, g);
        g.setFont(f);
        for (int i = 0; i < rows.length; i++) {
            if (i == selected) {
                drawSelection(x + 1, y + 1 + i * rh, w - 2, rh, g);
                g.setColor(Fonts.colors[2]);
            } else {
                g.setColor(Fonts.colors[1]);
            }
            Fonts.drawText(rows[i], x + 4, y + 1 + i * rh + 2, 20, g);
        }
    }

    /** Fills a rectangle with an image, stretched (tiled when tile is set) and clipped to it. */
    public static void drawImage(Image img, int x, int y, int w, int h, boolean tileX, boolean tileY, Graphics g) {
        if (img == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int iw = img.getWidth(), ih = img.getHeight();
        for (int j = y; j < y + h; j += ih) {
            for (int i = x; i < x + w; i += iw) {
                g.drawImage(img, i, j, 20);
                if (!tileX) {
                    break;
                }
            }
            if (!tileY) {
                break;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws an image at x, y, limited to clip when one is given. */
    public static void drawImage(Image img, Graphics g, int x, int y, Rect clip) {
        if (img == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip.x, clip.y, clip.width, clip.height);
        }
        g.drawImage(img, x, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the w x h part of img that starts at sx, sy. */
    public static void drawIcon(Image img, int x, int y, int sx, int sy, int w, int h, Graphics g) {
        if (img == null) {
            return;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, 0, x, y, 20);
        }
    }

    /** Cuts icon index of row variant out of a strip of w x h icons; null when it cannot be read. */
    public static Image loadIcon(String path, int index, int variant, int w, int h) {
        try {
            Image strip = Image.createImage(path);
            if ((index + 1) * w > strip.getWidth() || (variant + 1) * h > strip.getHeight()) {
                variant = 0;
            }
            return Image.createImage(strip, index * w, variant * h, w, h, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Scales an image to w x h (nearest pixel). */
    public static Image scaleImage(Image src, int w, int h) {
        if (src == null) {
            return null;
        }
        int sw = src.getWidth(), sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out[j * w + i] = in[j * sh / h * sw + i * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * A download row: icon, title and a progress bar of received against total bytes. The group
     * header rows (kind -1 running, -2 finished) show caption 339 or 343 with their count.
     */
    public static void drawItem(Graphics g, String title, long received, long total, boolean selected, int y, int w, int h,
            Image icon, Object item) {
        ListItem row = (ListItem) item;
        if (row.state < 0) {
            title = Menu.getCaption(row.state == -1 ? 339 : 343) + "(" + row.count + ")";
        }
        if (selected) {
            drawSelection(0, y, w, h, g);
        }
        int x = 2;
        if (icon != null) {
            g.drawImage(icon, x, y + (h - icon.getHeight()) / 2, 20);
            x += icon.getWidth() + 2;
        }
        Font f = Fonts.getFont();
        g.setFont(f);
        g.setColor(selected ? Fonts.colors[2] : Fonts.colors[1]);
        Fonts.drawText(MediaUtil.truncateText(title, w - x - 6, f, Config2.getCharWidth()), x, y + 2, 20, g);
        if (total > 0 && h > f.getHeight() + 6) {
            int bw = w - x - 8;
            g.setColor(Fonts.colors[19]);
            g.drawRect(x, y + h - 6, bw, 4);
            g.setColor(Fonts.colors[25]);
            g.fillRect(x + 1, y + h - 5, (int) (bw * Math.min(received, total) / total), 3);
        }
    }

    /** The 7-argument form: border colour first, then fill. */
    public static void drawBox(int x, int y, int w, int h, int border, int fill, Graphics g) {
        drawBox(x, y, w, h, fill, border, 0, false, g);
    }
}
