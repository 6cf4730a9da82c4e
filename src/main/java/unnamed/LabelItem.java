package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An area filled with a colour, with an optional text; it never takes the focus.
 */
public class LabelItem extends CanvasItem {
	private Style style;
	private Style textStyle;
	private String text;

	public LabelItem(int x, int y, int width, int height, Style style, Style textStyle, int flags, String text, int padding) {
		super(x, y, width, height, null, flags);
		this.style = style;
		this.textStyle = textStyle;
		this.text = text;
	}

	public void paint(Graphics g) {
		if (this.style != null) {
			g.setColor(this.style.getColor());
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		drawText(g, this.text, this.textStyle == null ? 0 : this.textStyle.getColor(), this.x + 2);
	}
}
