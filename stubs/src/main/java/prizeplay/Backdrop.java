/*
 * Stand-in for the board module of the outside "prizeplay" engine (not this program's code; the
 * real module is not available). It decodes the tables it is given: a 1-bpp font sheet (one bit
 * stream, row-major, least significant bit of each int first, cells for the codes 0x20-0xFF) and
 * two 2-bpp icons with their ARGB palettes (index 0 transparent). Nothing says what the real board
 * shows, so this one draws a plain fill, the decoded font sheet and the two icons. It uses
 * nothing but MIDP.
 */
package prizeplay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Backdrop
{
    /** Set by a caller that needs the whole board drawn again; paint clears it. */
    public static boolean redrawAll;

    static int boardW, boardH, cellW, cellH, sheetW, sheetH;
    static boolean[] sheet;
    static Image[] icons;
    static int[] sheetColors = new int[4];
    static Image[] sheetImages = new Image[4];

    /**
     * Keeps the board size and decodes the font sheet (cells of cellWidth x cellHeight for the
     * codes from 0x20 on) and the two icons (pixel k is bits k*2 and k*2+1 of the stream, an index
     * into the palette). The icon count and the last flag are not used.
     */
    public static void build(int iconCount, int boardWidth, int boardHeight, int[] fontBits,
            int cellWidth, int cellHeight, int sheetWidth, int sheetHeight,
            int[] icon1, int[] palette1, int icon1W, int icon1H,
            int[] icon2, int[] palette2, int icon2W, int icon2H, boolean flag)
    {
        boardW = boardWidth;
        boardH = boardHeight;
        cellW = cellWidth;
        cellH = cellHeight;
        sheetW = sheetWidth;
        sheetH = sheetHeight;
        sheet = new boolean[sheetWidth * sheetHeight];
        for (int i = 0; i < sheet.length; ++i)
            sheet[i] = (fontBits[i >> 5] >>> (i & 31) & 1) != 0;
        sheetImages = new Image[4];
        icons = new Image[]{icon(icon1, palette1, icon1W, icon1H), icon(icon2, palette2, icon2W, icon2H)};
        redrawAll = true;
    }

    static Image icon(int[] bits, int[] palette, int w, int h)
    {
        int[] rgb = new int[w * h];
        for (int k = 0; k < rgb.length; ++k)
            rgb[k] = palette[bits[k >> 4] >>> 2 * (k & 15) & 3];
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The font sheet in one colour, set bits opaque; the last four colours are kept. */
    static Image sheetImage(int color)
    {
        color |= 0xFF000000;
        for (int i = 0; i < sheetImages.length; ++i)
            if (sheetImages[i] != null && sheetColors[i] == color)
                return sheetImages[i];
        int[] rgb = new int[sheet.length];
        for (int i = 0; i < rgb.length; ++i)
            rgb[i] = sheet[i] ? color : 0;
        System.arraycopy(sheetImages, 0, sheetImages, 1, 3);
        System.arraycopy(sheetColors, 0, sheetColors, 1, 3);
        sheetColors[0] = color;
        return sheetImages[0] = Image.createRGBImage(rgb, sheetW, sheetH, true);
    }

    /** Width of s in pixels: a fixed advance of one cell per character. */
    public static int stringWidth(String s)
    {
        return s == null ? 0 : s.length() * cellW;
    }

    /**
     * Draws s with the decoded font; align 0 puts the left edge at x, 1 centres on x, 2 puts the
     * right edge at x. 0xB7 and 0xB8 draw the first and the second icon. Nothing is drawn before
     * build or for null.
     */
    public static void drawString(Graphics g, int x, int y, String s, int align, int color)
    {
        if (sheet == null || s == null)
            return;
        if (align == 1)
            x -= stringWidth(s) >> 1;
        else if (align == 2)
            x -= stringWidth(s);
        Image img = sheetImage(color);
        for (int i = 0; i < s.length(); ++i, x += cellW)
        {
            int c = s.charAt(i);
            if (c == 0xB7 || c == 0xB8)
                g.drawImage(icons[c - 0xB7], x, y, Graphics.TOP | Graphics.LEFT);
            else if (c > 0x20 && c <= 0xFF)
                g.drawRegion(img, (c - 0x20) % (sheetW / cellW) * cellW,
                        (c - 0x20) / (sheetW / cellW) * cellH, cellW, cellH, 0,
                        x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the whole board (boardW x boardH at 0,0) on every call, so also on the first one and
     * after redrawAll was set: fill, font sheet, and the two icons below it.
     */
    public static void paint(Graphics g)
    {
        redrawAll = false;
        g.setColor(0x0B4D2E);
        g.fillRect(0, 0, boardW, boardH);
        if (sheet == null)
            return;
        int sx = boardW - sheetW >> 1, sy = 18, y = sy + sheetH + 6;
        g.drawImage(sheetImage(0xF0E6C8), sx, sy, Graphics.TOP | Graphics.LEFT);
        g.drawImage(icons[0], (boardW >> 1) - 4, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(icons[1], (boardW >> 1) + 4, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One key (0 none, 1-4 left/right/up/down, 5 right soft, 6 left soft or fire, 7 clear, 8 #,
     * 100-109 digits). Returns false on the right soft key to leave the board, else true.
     */
    public static boolean handleKey(int code)
    {
        return code != 5;
    }
}
