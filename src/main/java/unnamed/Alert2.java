package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box drawn just above the soft-key bar of a BaseScreen. The screen's soft keys answer
 * it (commands 98/99); the box itself scrolls long text and, in style 6, toggles a check box.
 * Styles 1 and 3 have no cancel key; style 6 shows a check box under the text.
 */
public class Alert2 {
    private static int lastId = 0;
    public String text;
    private final int style;
    private final int kind;
    private final GameCanvas host;
    private final String checkLabel;
    /** The state of the style 6 check box. */
    public boolean checked;
    private boolean active = true;
    private Vector lines;
    private int topLine;
    private int visibleLines;

    public Alert2(GameCanvas host, String text, int style, int kind, boolean active) {
        this(host, text, style, kind, active, null);
    }

    public Alert2(GameCanvas host, String text, int style, int kind, boolean active, String checkLabel) {
        this.host = host;
        this.text = text;
        this.style = style;
        this.kind = kind;
        this.active = active;
        this.checkLabel = checkLabel;
        host.redrawAll();
    }

    /** A new alert kind id, distinct from every earlier one. */
    public static synchronized int nextId() {
        return ++lastId;
    }

    public final int getId() {
        return this.kind;
    }

    public final int getType() {
        return this.style;
    }

    /** Painted with the active frame only while active. */
    public final void update(boolean active) {
        this.active = active;
    }

    /** Paints the box with its bottom edge at bottom. */
    public final void paint(int bottom, Graphics g) {
        Font f = Fonts.getFont();
        int w = this.host.getScreenBounds().width;
        int lh = f.getHeight() + 2;
        if (this.lines == null) {
            this.lines = MediaUtil.wrapText(this.text, f, w - 12, -1);
        }
        int maxLines = Math.max(1, (bottom - Draw.TOP_BAR) / lh - 2);
        this.visibleLines = Math.min(this.lines.size(), maxLines);
        int rows = this.visibleLines + (this.checkLabel != null ? 1 : 0);
        int h = rows * lh + 10;
        int y = bottom - h;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, y, w, h);
        g.setFont(f);
        Draw.drawBox(0, y, w, h, Fonts.colors[7], this.active ? Fonts.colors[4] : Fonts.colors[48], 0, false, g);
        g.setColor(Fonts.colors[8]);
        for (int i = 0; i < this.visibleLines && this.topLine + i < this.lines.size(); i++) {
            char[] line = (char[]) this.lines.elementAt(this.topLine + i);
            g.drawChars(line, 0, line.length, 6, y + 5 + i * lh, 20);
        }
        if (this.checkLabel != null) {
            int top = y + 5 + this.visibleLines * lh;
            int box = f.getHeight() - 4;
            g.drawRect(6, top + 2, box, box);
            if (this.checked) {
                g.fillRect(8, top + 4, box - 3, box - 3);
            }
            g.drawString(this.checkLabel, 10 + box, top, 20);
        }
        Draw.drawScrollbar(this.topLine * lh, this.lines.size() * lh, w - 1, y + 5, this.visibleLines * lh, g);
        g.setClip(cx, cy, cw, ch);
    }

    /** Up/down (keys 2/8) scroll the text; fire, '5' or a tap on the box toggles the check box. */
    public final void handleEvent(InputEvent event) {
        if (event.getEventType() == 257) {
            int action = event.lParam;
            if ((action == 1 || event.wParam == 50) && this.topLine > 0) {
                this.topLine--;
            } else if ((action == 6 || event.wParam == 56) && this.lines != null
                    && this.topLine + this.visibleLines < this.lines.size()) {
                this.topLine++;
            } else if ((action == 8 || event.wParam == 53) && this.checkLabel != null) {
                this.checked = !this.checked;
            }
            this.host.redrawAll();
        } else if (event.getEventType() == 262 && this.checkLabel != null) {
            this.checked = !this.checked;
            this.host.redrawAll();
        }
    }
}
