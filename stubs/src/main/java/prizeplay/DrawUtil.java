/*
 * Stand-in for the drawing helpers of the outside "prizeplay" engine (not this program's code).
 */
package prizeplay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil
{
    public static int makeColor(int r, int g, int b)
    {
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Fills out with colours running per channel from the first colour to the second. */
    public static void fillGradient(int from, int to, int[] out)
    {
        int last = out.length - 1;
        for (int i = 0; i <= last; ++i)
        {
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
                c |= (last == 0 ? a : a + (b - a) * i / last) << shift;
            }
            out[i] = c;
        }
    }

    /** Copies the w x h region at srcX,srcY of img to x,y. */
    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h)
    {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
