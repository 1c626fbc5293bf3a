/*
 * Runnable that sleeps three seconds and then calls ListScreen.stopLoading(screen, false). It then
 * repaints a strip one Draw.lineHeight tall, as wide as the screen, just above the screen's
 * bounds. An interrupt only ends the wait early.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class DelayedRepaint implements Runnable {
    DelayedRepaint(ListScreen screen) {
        listScreen = screen;
    }

    private final ListScreen listScreen;

    public final void run() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
        }

        ListScreen.stopLoading(this.listScreen, false);
        Canvas canvas = (Canvas) GameCanvas.getInstance();
        canvas.repaint(0, this.listScreen.bounds.y - Draw.lineHeight, this.listScreen.bounds.width, Draw.lineHeight);
    }
}
