package unnamed;

/**
 * A colour that a screen item is drawn with.
 */
public class Style {
	private int color;

	public Style(int rgb) {
		this.color = rgb;
	}

	public final int getColor() {
		return this.color;
	}
}
