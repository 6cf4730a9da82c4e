import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font with the colour it is drawn in. Text is placed by its top-left corner.
 */
final class TextFont {
	
	final Font font;
	final int color;
	final int height;
	// The widest character, so that a text of n characters fits in n × charWidth pixels
	final int charWidth;
	
	TextFont(int style, int color) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
		this.color = color;
		height = font.getHeight();
		charWidth = font.charWidth('W');
	}
	
	int stringWidth(String s) {
		return font.stringWidth(s);
	}
	
	void drawString(Graphics g, int x, int y, String s) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
