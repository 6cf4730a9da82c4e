package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An area filled with its style's colour; a region needs a style (error 152).
 */
public class RegionItem extends CanvasItem {
	private Style style;

	public RegionItem(int x, int y, int width, int height, Style style, int id) throws AppException {
		super(x, y, width, height, null, 0);
		if (style == null) throw new AppException(152, null, new Object[] { new Integer(id) });
		this.style = style;
	}

	public void paint(Graphics g) {
		g.setColor(this.style.getColor());
		g.fillRect(this.x, this.y, this.width, this.height);
	}
}
