package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message strip laid over a screen. Type 0 is a pop-up note that the next key or pointer press
 * closes (and, when autoClose is set, closes after 3 s); type 1 is a strip with two choices (left,
 * right) that takes input first and keeps the choice in result (1 left, 2 right, 0 none).
 */
public class OverlayMenu {
    public Rect bounds = new Rect();
    public boolean visible = true;
    public byte type;
    public int result;
    private final String message;
    private final String left;
    private final String right;
    private final boolean autoClose;
    private final long shownAt = System.currentTimeMillis();
    private Vector lines;

    public OverlayMenu(byte type, String message, String left, String right, boolean autoClose) {
        this.type = type;
        this.message = message;
        this.left = left;
        this.right = right;
        this.autoClose = autoClose;
        onBoundsChanged();
    }

    /** Recomputes the size for the screen width. */
    public final void onBoundsChanged() {
        Font f = Fonts.getFont();
        int w = GameCanvas.getInstance().getScreenBounds().width;
        this.lines = MediaUtil.wrapText(this.message, f, w - 12, 3);
        int rows = this.lines.size() + (this.type == 1 ? 1 : 0);
        this.bounds.width = w;
        this.bounds.height = rows * (f.getHeight() + 2) + 8;
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    /** A key or pointer press (BaseScreen.onEvent) closes a type 0 pop-up. */
    public final void onInput() {
        if (this.type == 0 && this.visible) {
            this.visible = false;
            GameCanvas.getInstance().redrawAll();
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.autoClose && System.currentTimeMillis() - this.shownAt > 3000L) {
            this.visible = false;
            GameCanvas.getInstance().redrawAll();
            return;
        }
        Font f = Fonts.getFont();
        int lh = f.getHeight() + 2;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setFont(f);
        Draw.drawBox(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, Fonts.colors[7], Fonts.colors[48], 1, false, g);
        g.setColor(Fonts.colors[8]);
        for (int i = 0; i < this.lines.size(); i++) {
            char[] line = (char[]) this.lines.elementAt(i);
            g.drawChars(line, 0, line.length, this.bounds.x + 6, this.bounds.y + 4 + i * lh, 20);
        }
        if (this.type == 1) {
            int y = this.bounds.y + 4 + this.lines.size() * lh;
            Fonts.drawText(this.left, this.bounds.x + 6, y, 20, g);
            Fonts.drawText(this.right, this.bounds.x + this.bounds.width - 6, y, 24, g);
        }
        g.setClip(cx, cy, cw, ch);
        if (this.autoClose) {
            GameCanvas.getInstance().addDirtyRect(this.bounds);
        }
    }

    /** A tap on a type 1 strip picks the half it falls in; true when the strip took the event. */
    public final boolean onEvent(InputEvent event) {
        if (this.type != 1 || !this.visible || !this.bounds.contains(event.wParam, event.lParam)) {
            return false;
        }
        if (event.getEventType() == 262) {
            this.result = event.wParam < this.bounds.x + this.bounds.width / 2 ? 1 : 2;
            this.visible = false;
            GameCanvas.getInstance().redrawAll();
        }
        return true;
    }

    /** Commands 23/24 (left/right) pick a choice of a type 1 strip; true when taken. */
    public final boolean handleKey(int command) {
        if (this.type != 1 || !this.visible || command != 23 && command != 24) {
            return false;
        }
        this.result = command == 23 ? 1 : 2;
        this.visible = false;
        GameCanvas.getInstance().redrawAll();
        return true;
    }
}
