package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fonts, the skin (colour table and images) and the key-to-action map shared by every screen.
 * Skins 0 to 2 are built in (standard, night, eye care); downloaded skins follow from 3.
 */
public final class Fonts {
    /** Colour roles: 0 background, 1 text, 2 selected text, 3/4 focus fill and border, 5/6 soft-key bar and its text, 7-10 and 48-54 menu, 11/12 header and its text, 27 status text, 28 selection. */
    private static final int[] STANDARD = {
        0xFFFFFF, 0x000000, 0xFFFFFF, 0xE6F0FF, 0x3C78C8, 0x2A5C9A, 0xFFFFFF, 0xF4F6FA,
        0x000000, 0xFFFFFF, 0x9A9A9A, 0x3A6EA5, 0xFFFFFF, 0x0000CC, 0x000000, 0x808080,
        0xFFFFFF, 0x000000, 0xF0F0F0, 0x5A7AA0, 0x3C78C8, 0x000000, 0x666666, 0xDDDDDD,
        0x0000FF, 0x3C78C8, 0x7F9DB9, 0xFFFF99, 0x3C78C8, 0xEEF3FA, 0xD5E1F0, 0x7F9DB9,
        0x000000, 0xC8D6EA, 0xA9BFDD, 0x7F9DB9, 0x2A5C9A, 0x6A9AD8, 0x3C78C8, 0xFFFFFF,
        0x3C78C8, 0x5A7AA0, 0xFFFFFF, 0x000000, 0xE0E0E0, 0x9A9A9A, 0x000000, 0x000000,
        0x5A7AA0, 0x3C78C8, 0x2A5C9A, 0xCC0000, 0xB0B8C8, 0x3C78C8, 0xC8C8C8, 0x000000};
    public static int[] colors = STANDARD;
    public static Image[] images = new Image[5];
    public static Font font;
    public static Font defaultFont;
    public static Font keypadFont = Font.getFont(0, 1, 0);
    public static Font titleFont = Font.getFont(0, 1, 16);
    public static Font bigFont = Font.getFont(0, 0, 16);
    public static Font textFont = Font.getFont(0, 0, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    /** Names of the downloaded skins (index 3 upward). */
    private static Vector skins = new Vector();
    private static int fontSize;
    private static int selected;
    private static int repeats;
    /** Key codes ('0'-'9' 48-57, '*' 42, the clear key -8) and MIDP game actions (1 up, 6 down, 2 left, 5 right, 8 fire), with the command each one runs. */
    private static final int[] KEYS = {1, 6, 2, 5, 8, 50, 56, 52, 54, 53, 51, 57, 49, 55, 48, 42, -8};
    private static final int[] ACTIONS = {25, 26, 23, 24, 50, 25, 26, 23, 24, 50, 20, 19, 22, 21, 97, 10, 97};

    static {
        setStyle(0);
    }

    private Fonts() {
    }

    /** The interface font. */
    public static Font getFont() {
        return font;
    }

    /** The font of form controls. */
    public static Font defaultFont() {
        return defaultFont;
    }

    /** -1 small, 0 medium, 1 large. */
    public static void setStyle(int size) {
        fontSize = size;
        font = Font.getFont(0, 0, size < 0 ? 8 : size > 0 ? 16 : 0);
        defaultFont = font;
        Draw.applyFont(size);
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }

    public static void drawChar(char c, int x, int y, int anchor, Graphics g) {
        g.drawChar(c, x, y, anchor);
    }

    public static int getDefaultIndex() {
        return 0;
    }

    public static int getSelected() {
        return selected;
    }

    public static boolean isValidIndex(int index) {
        return index >= 0 && index < 3 + skins.size();
    }

    /** Applies skin index (0 standard, 1 night, 2 eye care); an unknown index keeps the current skin. */
    public static void setSelected(int index) {
        if (!isValidIndex(index)) {
            return;
        }
        selected = index;
        int[] c = new int[STANDARD.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = index == 1 ? 0xFFFFFF - STANDARD[i] : STANDARD[i];
        }
        if (index == 2) {
            c[0] = 0xC7EDCC;
            c[7] = 0xD8F0DA;
        }
        colors = c;
        for (int i = 1; i < images.length; i++) {
            try {
                images[i] = Image.createImage("/skin" + i + ".png");
            } catch (Exception e) {
                images[i] = null;
            }
        }
    }

    /** Removes a downloaded skin (index 3 upward); the skin in use stays selected when an earlier one goes. */
    public static void removeSkin(int index) {
        skins.removeElementAt(index - 3);
        if (selected > index) {
            selected--;
        }
    }

    /** The names of the downloaded skins, or null when there are none. */
    public static Object[] getCustomItems() {
        if (skins.size() == 0) {
            return null;
        }
        Object[] names = new Object[skins.size()];
        skins.copyInto(names);
        return names;
    }

    /** The command a key code or game action runs, or -1. */
    public static int mapKey(int key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] == key) {
                return ACTIONS[i];
            }
        }
        return -1;
    }

    /** The keypad key ('0'-'9', '*', '#') that runs an action, or 255. */
    public static char getKeyChar(int action) {
        for (int i = 0; i < KEYS.length; i++) {
            if (ACTIONS[i] == action && GameCanvas.isDigitOrSpecialKey(KEYS[i])) {
                return (char) KEYS[i];
            }
        }
        return (char) 255;
    }

    /** Counts the repeats of a held navigation key. */
    public static void onKeyRepeat() {
        repeats++;
    }

    public static void endKeyRepeat() {
        repeats = 0;
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }
}
