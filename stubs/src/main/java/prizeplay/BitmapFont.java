/*
 * Stand-in for the bitmap font of the outside "prizeplay" engine (not this program's code): it
 * draws with the font sheet that Backdrop decodes, in the text colour of Style.
 */
package prizeplay;

import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
    /** align 0 puts the left edge at x, 1 centres on x, 2 puts the right edge at x; null draws nothing. */
    public void drawString(Graphics g, int x, int y, String s, int align)
    {
        Backdrop.drawString(g, x, y, s, align, Style.textColor);
    }

    public int getHeight()
    {
        return 8;
    }
}
