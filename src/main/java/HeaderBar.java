/*
 * Draws a coloured title bar barWidth pixels wide. When the title is too wide it slides in from
 * the right edge, then scrolls left in a loop. With arrows, a 10-pixel strip at each end holds an
 * arrow that lightens while pressed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HeaderBar {

	private String title;
	private boolean needsScroll;
	private Font font;
	/**
	 * Pixels the title is shifted left; negative while it slides in from the right.
	 */
	private int scrollOffset;
	private int barWidth;
	private int textWidth;
	private int scrollStep;
	private boolean arrowsVisible;
	private volatile boolean leftPressed;
	private volatile boolean rightPressed;
	
	public HeaderBar(String title, int barWidth, boolean scrolling) {
		this(title, barWidth, scrolling, false);
	}
	
	public HeaderBar(String title, int barWidth, boolean scrolling, boolean arrows) {
		super();
		this.title = title;
		this.needsScroll = scrolling;
		this.font = Assets.getFontForSize("Header");
		this.textWidth = this.font.stringWidth(this.title);
		this.arrowsVisible = arrows;
		this.barWidth = barWidth;
		// resetScroll recomputes needsScroll from the widths, replacing the scrolling argument.
		this.resetScroll();
	}

	public void pressLeft() {
		leftPressed = true;
	}
	
	public void releaseLeft() {
		leftPressed = false;
	}
	
	public void pressRight() {
		rightPressed = true;
	}
	
	public void releaseRight() {
		rightPressed = false;
	}
	
	public void resetScroll() {
		this.scrollOffset = -barWidth;
		// Scrolling is needed once the text plus padding exceeds barWidth: 20 with arrows for
		// their two 10-pixel strips, 2 without. An offset of -barWidth starts the text just past
		// the right edge.
		this.needsScroll = ((this.textWidth + ((arrowsVisible) ? 20 : 2)) > barWidth);
	}
	
	public void setTitle(String title) {
		this.title = title;
		this.textWidth = this.font.stringWidth(this.title);
		this.resetScroll();
	}
	
	public int getHeight() {
		return this.font.getHeight() + 3;
	}
	
	public void draw(Graphics g) {
		drawBar(g);
	}
	
	public void drawBar(Graphics g) {
		g.setFont(this.font);
		// Runs each draw while scrolling is needed or the slide-in has not reached 0. While
		// negative, the offset moves by a third of its distance, e.g. -120 to -80 to -54. When
		// that third rounds to 0 it moves by 1, and once past textWidth it restarts at -barWidth.
		if (this.needsScroll || this.scrollOffset != 0) {
			if (this.scrollOffset >= this.textWidth) {
				this.scrollOffset = -barWidth;
			} else {
				this.scrollStep = (-this.scrollOffset) / 3;
				this.scrollOffset += ((this.scrollOffset <= 15 && this.scrollStep > 0) ? this.scrollStep : 1);
			}
		}

		g.setColor(215, 140, 45);
		g.fillRect(0, 0, barWidth, this.font.getHeight() + 2);
		g.setColor(247, 174, 115);
		g.drawLine(0, this.font.getHeight() + 2, barWidth, this.font.getHeight() + 2);
		g.setColor(181, 87, 11);
		g.drawLine(0, this.font.getHeight() + 3, barWidth, this.font.getHeight() + 3);
		
		g.setColor(255, 255, 255);
		if (arrowsVisible) {
			// The text is drawn first, then the end strips are refilled in the bar colour so the
			// arrows sit on plain background over the scrolled text.
			g.drawString(this.title, 10 - this.scrollOffset, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(215, 140, 45);
			g.fillRect(0, 0, 10, this.font.getHeight() + 1);
			g.fillRect(barWidth - 10, 0, 10, this.font.getHeight() + 1);
			g.setColor((leftPressed) ? 247 : 255, (leftPressed) ? 174 : 255, (leftPressed) ? 115 : 255);
			g.fillTriangle(1, (this.getHeight() >> 1), 8, (this.getHeight() >> 1) - 5, 8, (this.getHeight() >> 1) + 5);
			g.setColor((rightPressed) ? 247 : 255, (rightPressed) ? 174 : 255, (rightPressed) ? 115 : 255);
			g.fillTriangle(barWidth - 1, (this.getHeight() >> 1), barWidth - 8, (this.getHeight() >> 1) - 5, barWidth - 8, (this.getHeight() >> 1) + 5);
		} else {
			g.drawString(this.title, 2 - this.scrollOffset, 2, Graphics.TOP | Graphics.LEFT);
		}
	}
		
}
