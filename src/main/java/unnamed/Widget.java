/*
 * Abstract base for components drawn on a GameCanvas, holding the host canvas and a bounds
 * rectangle. Subclasses implement paint and override the empty hooks. updateBounds copies changed
 * screen bounds through setBounds2, which then calls onBoundsChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	/**
	 * The canvas constructor replaces this default; the no-arg constructor keeps it and leaves
	 * bounds null.
	 */
	public GameCanvas host = GameCanvas.getInstance();
	public Rect bounds;

	public Widget(GameCanvas canvas) {
		this.host = canvas;
		this.bounds = new Rect(canvas.getScreenBounds());
		// Copies the screen bounds and then zeroes x and y, keeping the screen size at origin 0,0.
		Rect rect = this.bounds;
		int y = 0;
		this.bounds.y = y;
		rect.x = y;
	}

	public void onShow(boolean show) {
	}

	public void updateBounds(boolean flag) {
		Rect rect;
		// Does nothing when bounds is null or already equal to the screen bounds; otherwise it
		// fires onBoundsChanged through setBounds2.
		if (this.host != null
				&& (rect = this.host.getScreenBounds()) != null && this.bounds != null && !rect.equals(this.bounds)) {
			this.bounds.set(rect.x, rect.y, rect.width, rect.height);
			this.setBounds2(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		}
	}

	public boolean onEvent(InputEvent event) {
		// Returns false by default; subclasses override it to handle input.
		return false;
	}

	protected abstract void paint(Graphics g);

	public void onDestroy() {
	}

	public void onBoundsChanged() {
	}

	public void setBounds2(int x, int y, int width, int height) {
		this.bounds.set(x, y, width, height);
		this.onBoundsChanged();
	}

	public void flushCache() {
		// Asks the host canvas to redraw everything.
		this.host.redrawAll();
	}

	public Widget(){

	}

}
