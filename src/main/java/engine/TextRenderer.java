package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Base for the bitmap and system fonts. Alignment 0 centres, 1 right-aligns, and anything else
 * left-aligns.
 */
public abstract class TextRenderer
{
    /**
     * Each subclass sets this in its constructor; GameCanvas.wrapText reads it.
     */
    int spaceWidth;
    
    /** Draws one line of text starting at the given top-left coordinates.
      * The text does not wrap to the next line.  The returned value is the
      * end X position of the drawn text, in case another line needs to be
      * drawn.
      * @param alignment 0 centres the text on drawX, 1 right-aligns it, and
      * any other value (e.g. -1) left-aligns it. */
    public abstract int drawText(Graphics g, String text, int drawX, int drawY,
            int alignment);
    
    /**
     * Behaves like drawText. When the last argument is true, BitmapFont keeps the glyphs within
     * the caller's current clip.
     */
    public abstract int drawTextClipped(Graphics g, String text, int drawX, int drawY,
            int alignment, boolean drawInBounds);

    /** Draws one line of text starting at the given top-left coordinates.
      * The text does not wrap to the next line.  The returned value is the
      * end X position of the drawn text, in case another line needs to be
      * drawn.  This method is simply a convenience function for
      * drawText().
      * @param leftAligned If true, the text will be drawn left-justified
      * to the given coordinates, otherwise it will be middle-justified. */
    public abstract int drawTextAligned(Graphics g, String text, int drawX, int drawY, 
                                        boolean leftAligned);
    
    /** The height of a line of text, in pixels */
    public abstract int getLineHeight();
    
    /** Measure the width of a string, if it were to be drawn.
      * @return the width of the string, in pixels. */
    public abstract int measureWidth(String text);
}
