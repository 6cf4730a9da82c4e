/*
 * Paints an optional background fill, then the image and the focus cursor, both centred in the
 * bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image centred in its area, with the cursor image over it while it has the focus.
 */
public class PictureItem extends CanvasItem {
	private Style style;
	private Image image;
	private Image cursor;

	public PictureItem(int x, int y, int width, int height, Style style, Style focusStyle, int columns, Image image, int flags, MenuCommand command, int decoration, Image cursor) {
		super(x, y, width, height, command, flags);
		this.style = style;
		this.image = image;
		this.cursor = cursor;
	}

	public void paint(Graphics g) {
		// Without a style the background is left unpainted.
		if (this.style != null) {
			g.setColor(this.style.getColor());
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		// Integer division: x 10 and width 41 give cx 10 + 20 = 30.
		int cx = this.x + this.width / 2, cy = this.y + this.height / 2;
		if (this.image != null) g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
		// Drawn after the image, so the cursor lies on top of it.
		if (isFocused() && this.cursor != null) g.drawImage(this.cursor, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
	}
}
