/*
 * Draws one menu entry, swapping its background, label and text colour while the entry has the
 * focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu entry: shows its command's short label, and the long label while it has the focus.
 */
public class MenuWidget extends CanvasItem {
	private Style style;
	private Style focusStyle;
	private int padding;

	/**
	 * Only the bounds, the command and the key bindings reach CanvasItem; the two styles and the
	 * padding are kept for paint.
	 */
	public MenuWidget(
			MessageCatalog controller,
			MenuCanvas canvas,
			int x,
			int y,
			int width,
			int height,
			int divider,
			int padding,
			int minStyleBits,
			Style style,
			Style focusStyle,
			int keyBindings,
			int maxLines,
			MenuCommand command,
			int actionId) {
		super(x, y, width, height, command, keyBindings);
		this.style = style;
		this.focusStyle = focusStyle;
		this.padding = padding;
	}

	public void paint(Graphics g) {
		Style background = isFocused() ? this.focusStyle : this.style;
		// A null style leaves the background unfilled.
		if (background != null) {
			g.setColor(background.getColor());
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		MenuCommand command = (MenuCommand) getCommand();
		// Focused text is white, other text black, each indented by the padding.
		drawText(g, isFocused() ? command.getLongLabel() : command.getLabel(), isFocused() ? 0xffffff : 0, this.x + this.padding);
	}
}
