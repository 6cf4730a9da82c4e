/*
 * Holds a replaceable text and paints it at its left edge plus the padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text drawn in its style's colour.
 */
public class TextItem extends CanvasItem {
	private Style style;
	private String text;
	private int padding;

	public TextItem(int x, int y, int width, int height, Style style, Style tabStyles, Style itemStyle, int line, String text, int autoSwitch, int inputType, int imgRef, int row, int padding, MenuCommand command, int flags) {
		// Only the bounds, the command and the flags go to CanvasItem; the style, text and padding
		// are kept for paint.
		super(x, y, width, height, command, flags);
		this.style = style;
		this.text = text;
		this.padding = padding;
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public void paint(Graphics g) {
		// A null style draws in black (0); text given to setText shows at the next paint.
		drawText(g, this.text, this.style == null ? 0 : this.style.getColor(), this.x + this.padding);
	}
}
