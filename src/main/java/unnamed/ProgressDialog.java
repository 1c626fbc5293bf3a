package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page painter AppManager holds: the colours and form controls PageView draws with, the line
 * spacing of the page font, and whether the focused element is shown (off while another layer,
 * tab selection or text selection has the keys).
 */
public final class ProgressDialog {
    public boolean darkMode;
    public Image radioIcon;
    private boolean enabled = true;
    private int fontSize = Config2.fontSize;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** The page font size code (Config2.getFont); the line spacing follows it. */
    public final void setFontSize(int size) {
        fontSize = size;
    }

    /** Pixels added to the font height for one page line: 2, or 4 from the large size up. */
    public final int lineHeight() {
        return fontSize >= Config2.FONT_LARGE ? 4 : 2;
    }

    /** Borders and element backgrounds are left out in dark mode. */
    public final boolean isPlain() {
        return darkMode;
    }

    public final int getBackground() {
        return Fonts.colors[0];
    }

    public final int darkBackground() {
        return Fonts.colors[0];
    }

    public final int foregroundColor() {
        return Fonts.colors[1];
    }

    public final int linkColor() {
        return Fonts.colors[13];
    }

    public final int selectionColor() {
        return Fonts.colors[28];
    }

    public final int selectionTextColor() {
        return Fonts.colors[2];
    }

    public final int matchColor() {
        return Fonts.colors[27];
    }

    public final int activeMatchColor() {
        return Fonts.colors[4];
    }

    /**
     * Text colour of a page text or link, shaded to the brightness level: the visited-link colour,
     * the page's own colour (a link's only while focus is hidden), or the link colour for links
     * (focused: PageView sets it for every focusable element) and the marked link (drawable),
     * whether focus is shown or not.
     */
    public final int resolveColor(int color, boolean focused, boolean visited, boolean drawable, boolean active, boolean directDraw, boolean windowless) {
        if (visited) {
            color = Fonts.colors[15];
        } else if (color == Integer.MIN_VALUE || focused && active) {
            color = drawable || focused ? linkColor() : foregroundColor();
        }
        return MediaUtil.scaleColor(color, Config2.shadeLevel);
    }

    /** Focus fill (focused and shown) or page background for a cell; border colour with border set. */
    public final int shadeColor(boolean border, boolean windowless, boolean shaded, boolean focused) {
        if (focused && enabled) {
            return border ? Fonts.colors[4] : Fonts.colors[3];
        }
        return shaded ? MediaUtil.scaleColor(Fonts.colors[0], Config2.shadeLevel) : Fonts.colors[0];
    }

    public final void drawCaret(Graphics g, int x, int y, int h, boolean active) {
        g.setColor(active ? Fonts.colors[1] : Fonts.colors[15]);
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x + 1, y, x + 1, y + h - 1);
    }

    public final void drawCheckbox(boolean focused, boolean checked, int x, int y, Graphics g) {
        g.setColor(Fonts.colors[0]);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(Fonts.colors[10]);
        g.drawRect(x + 1, y + 1, 13, 13);
        if (checked) {
            g.setColor(Fonts.colors[1]);
            g.drawLine(x + 4, y + 8, x + 7, y + 11);
            g.drawLine(x + 7, y + 11, x + 12, y + 4);
            g.drawLine(x + 4, y + 7, x + 7, y + 10);
            g.drawLine(x + 7, y + 10, x + 12, y + 3);
        }
        if (focused && enabled) {
            Draw.drawFocusRect(x, y, 16, 16, g);
        }
    }

    /** A skin menu button (element type 50): text centred; isNext marks an unfolded menu. */
    public final void drawButton(String text, byte mode, boolean focused, boolean isNext, int x, int y, int w, int h, Graphics g, byte fontSize) {
        Draw.drawButton(focused && enabled, x, y, w, h, text == null ? "" : text + (isNext ? " -" : " +"), g);
    }

    public final void drawToggle(int x, int y, int w, int h, Graphics g) {
        g.setColor(Fonts.colors[10]);
        g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
    }

    /** An image, or with none yet a frame with the alt text, clipped to clip. */
    public final void drawImageSlot(Graphics g, Image img, String alt, byte fontSize, int x, int y, int w, int h, Rect clip) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip.x, clip.y, clip.width, clip.height);
        }
        g.clipRect(x, y, w, h);
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(Fonts.colors[10]);
            g.drawRect(x, y, w - 1, h - 1);
            if (alt != null) {
                g.setFont(Config2.getFont(fontSize));
                g.setColor(Fonts.colors[1]);
                g.drawString(alt, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public final void drawOptionBox(int x, int y, int w, int h, Graphics g) {
        g.setColor(Fonts.colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(Fonts.colors[4]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawChoicePlain(char[] text, boolean selected, int x, int y, int w, int h, Graphics g) {
        if (selected) {
            g.setColor(Fonts.colors[28]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(selected ? Fonts.colors[2] : Fonts.colors[1]);
        g.drawChars(text, 0, text.length, x + 2, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChoice(char[] text, int style, boolean selected, int x, int y, int w, int h, int padding, Graphics g) {
        if (!selected && style != 0) {
            g.setColor(style);
            g.fillRect(x, y, w, h);
        }
        drawChoicePlain(text, selected, x, y, w, h, g);
    }

    public final void drawSearchBox(int x, int y, int w, int h, Graphics g) {
        g.setColor(Fonts.colors[23]);
        g.fillRect(x, y, w, h);
    }

    /** The address (kind 10) or search (kind 11) bar of the start page: a field with its hint. */
    public final void drawInput(String hint, int x, int y, int w, int h, boolean focused, Graphics g, int fontHeight) {
        g.setColor(Fonts.colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(focused ? Fonts.colors[4] : Fonts.colors[10]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(Fonts.colors[15]);
        g.drawString(hint, x + 3, y + (h - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** A text area: the wrapped lines, each row extra pixels taller than the font. */
    public final void drawWrapped(Vector lines, Font font, int x, int y, int w, int h, int extra, Graphics g) {
        g.setColor(Fonts.colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(Fonts.colors[10]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(font);
        g.setColor(Fonts.colors[1]);
        int rowY = y + extra / 2;
        for (int i = 0; lines != null && i < lines.size() && rowY < y + h; i++) {
            g.drawString((String) lines.elementAt(i), x + 2, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += font.getHeight() + extra;
        }
    }
}
