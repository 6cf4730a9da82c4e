package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item drawn on a MenuCanvas. An item with a command can take the focus; its flags tell which
 * keys reach it: 1 up, 2 down, 4 left, 8 right, 16 FIRE, 32 act as soon as it is focused.
 */
public abstract class CanvasItem {
	protected int x, y, width, height;
	private int dirtyX, dirtyY, dirtyWidth, dirtyHeight;
	private Command command;
	private int flags;
	private boolean focused;

	protected CanvasItem(int x, int y, int width, int height, Command command, int flags) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.command = command;
		this.flags = flags;
	}

	public final Command getCommand() {
		return this.command;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final boolean isFocused() {
		return this.focused;
	}

	public final boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public abstract void paint(Graphics g);

	/**
	 * Moves or resizes the item; a null keeps that value. The dirty area covers the old and the
	 * new place.
	 */
	public final void setBounds(Integer x, Integer y, Integer width, Integer height) {
		int oldX = this.x, oldY = this.y, oldRight = this.x + this.width, oldBottom = this.y + this.height;
		if (x != null) this.x = x.intValue();
		if (y != null) this.y = y.intValue();
		if (width != null) this.width = width.intValue();
		if (height != null) this.height = height.intValue();
		this.dirtyX = Math.min(oldX, this.x);
		this.dirtyY = Math.min(oldY, this.y);
		this.dirtyWidth = Math.max(oldRight, this.x + this.width) - this.dirtyX;
		this.dirtyHeight = Math.max(oldBottom, this.y + this.height) - this.dirtyY;
	}

	public final int getDirtyX() {
		return this.dirtyX;
	}

	public final int getDirtyY() {
		return this.dirtyY;
	}

	public final int getDirtyWidth() {
		return this.dirtyWidth;
	}

	public final int getDirtyHeight() {
		return this.dirtyHeight;
	}

	/** Nothing in the items depends on whether the canvas is shown. */
	public final void setShown(boolean shown) {
	}

	/** Draws lines of text (split at '\n') from the item's top left corner. */
	protected final void drawText(Graphics g, String text, int color, int left) {
		if (text == null) return;
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(color);
		int top = this.y + 2;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) end = text.length();
			g.drawString(text.substring(start, end), left, top, Graphics.TOP | Graphics.LEFT);
			top += font.getHeight();
			start = end + 1;
		}
	}
}
