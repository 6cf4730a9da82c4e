import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen parts: panels that stack their children from top to bottom, text labels,
 * buttons, images, progress bars and a text field for digits. A panel moves its focus between
 * its buttons with UP and DOWN; a list panel scrolls its lines with them instead. The keys are
 * read from GameCanvas.keyState. Every part paints itself again only when needsRepaint is set.
 */
final class Widget {
	
	static final int PANEL = 0;
	static final int LABEL = 1;
	static final int IMAGE = 2;
	static final int BUTTON = 3;
	static final int BAR = 4;
	static final int FIELD = 5;
	
	final int kind;
	int x, y, width, height;
	int bgColor = 0xFFFFFF;
	int fgColor = 0x000000;
	boolean needsRepaint = true;
	
	TextFont font;
	String text = "";
	// The text's lines, one String each
	Vector lines = new Vector();
	int pad;
	Image image;
	
	Widget parent;
	Vector children = new Vector();
	int align = Graphics.HCENTER;
	boolean scrolling;
	int scrollStep;
	int scrollMargin;
	// [0] = how far a list is scrolled, in pixels; [1] = the index of the focused child, or -1
	int[] selection = { 0, -1 };
	
	int barColor, markColor, barStep, barPos;
	int border;
	
	private Widget(int kind, int width, int height) {
		this.kind = kind;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Kind 0 is a plain panel, kind 1 a list that scrolls.
	 */
	static Widget createPanel(int w, int h, int kind) {
		Widget p = new Widget(PANEL, w, h);
		p.scrolling = kind == 1;
		return p;
	}
	
	static Widget createLabel(String s, TextFont font) {
		return createLabel(s, font, 0);
	}
	
	/**
	 * pad is the space left around the text, in pixels.
	 */
	static Widget createLabel(String s, TextFont font, int pad) {
		Widget l = new Widget(LABEL, 0, 0);
		l.font = font;
		l.pad = pad;
		l.setText(s);
		return l;
	}
	
	static Widget createImage(int imageId, int pad) {
		Image img = Resources.getImage(imageId);
		Widget w = new Widget(IMAGE, img.getWidth() + 2 * pad, img.getHeight() + 2 * pad);
		w.image = img;
		w.pad = pad;
		return w;
	}
	
	/**
	 * A button that can have the focus. padX and padY are the space around its text.
	 */
	static Widget createButton(int padX, String s, TextFont font, int padY) {
		Widget b = new Widget(BUTTON, 0, 0);
		b.font = font;
		b.pad = padY;
		b.setText(s);
		b.width = font.stringWidth(s) + 2 * padX + 2;
		return b;
	}
	
	/**
	 * A bar that shows work going on: a mark in the second colour runs along a track in the first,
	 * moving step units on each update.
	 */
	static Widget createProgressBar(int w, int h, int track, int mark, int step) {
		Widget b = new Widget(BAR, w, h);
		b.barColor = track;
		b.markColor = mark;
		b.barStep = step;
		return b;
	}
	
	/**
	 * A box for typing digits, with a border of the given width. The fourth value is not needed
	 * by the field.
	 */
	static Widget createTextField(int w, int h, TextFont font, int n, int bg, int fg, int border) {
		Widget f = new Widget(FIELD, w, h);
		f.font = font;
		f.bgColor = bg;
		f.fgColor = fg;
		f.border = border;
		return f;
	}
	
	void add(Widget child) {
		child.parent = this;
		if (child.kind == LABEL) {
			child.width = width - 4;
		}
		if (child.kind != FIELD) {
			child.bgColor = bgColor;
		}
		children.addElement(child);
		if (child.kind == BUTTON && selection[1] < 0) {
			selection[1] = children.size() - 1;
		}
		layout();
	}
	
	void setAlign(int align) {
		this.align = align;
		needsRepaint = true;
	}
	
	void setScrollStep(int step, int margin) {
		scrollStep = step;
		scrollMargin = margin;
	}
	
	void setText(String s) {
		text = s;
		lines.removeAllElements();
		int start = 0;
		for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(s.substring(start, end));
		}
		lines.addElement(s.substring(start));
		if (font != null) {
			height = lines.size() * font.height + 2 * pad + (kind == BUTTON ? 4 : 0);
		}
		needsRepaint = true;
	}
	
	String getText() {
		return text;
	}
	
	// The height of all children together
	private int contentHeight() {
		int h = 0;
		for (int i = 0; i < children.size(); i++) {
			h += ((Widget) children.elementAt(i)).height;
		}
		return h;
	}
	
	/**
	 * Places the children one below the other: a list from its scrolled top, other panels
	 * centred in their height.
	 */
	void layout() {
		int cy = scrolling ? y - selection[0] : y + Math.max(0, (height - contentHeight()) / 2);
		for (int i = 0; i < children.size(); i++) {
			Widget c = (Widget) children.elementAt(i);
			c.x = align == Graphics.HCENTER ? x + (width - c.width) / 2 : x + 2;
			c.y = cy;
			cy += c.height;
			if (c.kind == PANEL) {
				c.layout();
			}
		}
		needsRepaint = true;
	}
	
	void relayout() {
		layout();
	}
	
	void update() {
		if (kind == BAR) {
			barPos = (barPos + 6 * barStep) % (width + width / 4);
			needsRepaint = true;
		} else if (kind == FIELD) {
			for (int i = 0; i < 10; i++) {
				if (GameCanvas.consumeKey(1 << i)) {
					text += (char) ('0' + i);
					needsRepaint = true;
				}
			}
			if (GameCanvas.consumeKey(0x80000) && text.length() > 0) {
				text = text.substring(0, text.length() - 1);
				needsRepaint = true;
			}
		} else if (kind == PANEL) {
			if (scrolling) {
				int max = Math.max(0, contentHeight() + scrollMargin - height);
				int to = selection[0];
				if (GameCanvas.consumeKey(0x400)) {
					to = Math.max(0, to - scrollStep);
				} else if (GameCanvas.consumeKey(0x1000)) {
					to = Math.min(max, to + scrollStep);
				}
				if (to != selection[0]) {
					selection[0] = to;
					layout();
				}
			} else if (selection[1] >= 0) {
				int to = selection[1];
				if (GameCanvas.consumeKey(0x400)) {
					to = nextButton(-1);
				} else if (GameCanvas.consumeKey(0x1000)) {
					to = nextButton(1);
				}
				if (to != selection[1]) {
					((Widget) children.elementAt(selection[1])).needsRepaint = true;
					((Widget) children.elementAt(to)).needsRepaint = true;
					selection[1] = to;
				}
			}
			for (int i = 0; i < children.size(); i++) {
				((Widget) children.elementAt(i)).update();
			}
		}
	}
	
	// The next button before (-1) or after (1) the focused one; the focused one at either end
	private int nextButton(int dir) {
		for (int i = selection[1] + dir; i >= 0 && i < children.size(); i += dir) {
			if (((Widget) children.elementAt(i)).kind == BUTTON) {
				return i;
			}
		}
		return selection[1];
	}
	
	/**
	 * Paints what needs it: the whole panel after a change of its own, else the children that
	 * changed.
	 */
	void draw(Graphics g) {
		if (needsRepaint || kind != PANEL) {
			if (needsRepaint) {
				drawAll(g);
			}
			return;
		}
		boolean any = false;
		for (int i = 0; i < children.size(); i++) {
			any |= ((Widget) children.elementAt(i)).needsRepaint;
		}
		if (scrolling) {
			if (any) {
				drawAll(g);
			}
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).draw(g);
		}
	}
	
	void drawAt(Graphics g, int x, int y) {
		this.x = x;
		this.y = y;
		drawAll(g);
	}
	
	/**
	 * Paints the whole area and every child.
	 */
	void drawAll(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setColor(bgColor);
		if (kind != BAR && kind != IMAGE) {
			g.fillRect(x, y, width, height);
		}
		switch (kind) {
			case PANEL:
				for (int i = 0; i < children.size(); i++) {
					((Widget) children.elementAt(i)).drawAll(g);
				}
				break;
			case LABEL:
			case BUTTON:
				boolean focused = kind == BUTTON && parent != null && parent.selection[1] >= 0
						&& parent.children.elementAt(parent.selection[1]) == this;
				if (kind == BUTTON) {
					g.setColor(focused ? 0x0000FF : 0xAAAAFF);
					g.fillRoundRect(x, y + 1, width - 1, height - 2, 6, 6);
				}
				int ty = y + pad + (kind == BUTTON ? 2 : 0);
				for (int i = 0; i < lines.size(); i++) {
					String s = (String) lines.elementAt(i);
					int tx = parent != null && parent.align != Graphics.HCENTER && kind == LABEL ? x + pad : x + (width - font.stringWidth(s)) / 2;
					drawText(g, tx, ty, s, focused ? 0xFFFFFF : fgColor);
					ty += font.height;
				}
				break;
			case IMAGE:
				g.drawImage(image, x + pad, y + pad, Graphics.TOP | Graphics.LEFT);
				break;
			case BAR:
				g.setColor(barColor);
				g.fillRect(x, y, width, height);
				g.setColor(markColor);
				g.fillRect(x + barPos - width / 4, y, width / 4, height);
				break;
			case FIELD:
				g.setColor(fgColor);
				for (int i = 0; i < border; i++) {
					g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
				}
				// A text longer than the box shows its end.
				String s = text;
				while (font.stringWidth(s + "|") > width - 4 && s.length() > 0) {
					s = s.substring(1);
				}
				drawText(g, x + 2 + border, y + (height - font.height) / 2, s + "|", fgColor);
				break;
		}
		needsRepaint = false;
		g.setClip(cx, cy, cw, ch);
	}
	
	private void drawText(Graphics g, int x, int y, String s, int color) {
		g.setFont(font.font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
