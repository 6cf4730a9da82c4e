/*
 * Draws text from one image strip that holds every glyph side by side. Each glyph is drawn by
 * clipping to its cell and shifting the whole strip left by the glyph's offset, so only that glyph
 * shows at drawX. Byte codes from 33 upward index the tables at code minus 33, and a space
 * advances by spaceWidth. Any other byte is skipped. measureWidth follows the same rules, so
 * alignment matches what is drawn.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends TextRenderer
{
    Image glyphImage;
    int lineHeight, imageHeight;
    int glyphOffsets[] /* Positions of each glyph in the Image */,
        glyphWidths[] /* Width of each glyph, in pixels */;

    public BitmapFont(Image img, int glyphWidths[], int glyphOffsets[],
                      int spaceWidth, int lineHeight)
    {
        this.glyphImage = img;
        this.glyphWidths = glyphWidths;
        this.spaceWidth = spaceWidth;
        this.lineHeight = lineHeight;
        this.glyphOffsets = glyphOffsets;

        // The clip height is the full image height, not lineHeight, so every glyph shows its whole
        // column of the strip.
        imageHeight = img.getHeight();
    }

    public final int drawText(Graphics graphics, String text, int drawX, int drawY, int alignment)
    {
        return drawTextClipped(graphics, text, drawX, drawY, alignment, false);
    }

    public final int drawTextClipped(Graphics graphics, String text, int drawX, int drawY, int alignment, boolean useOldClip)
    {
        // Each byte of the platform-encoded text is looked up as its own character code, so a
        // character encoded as several bytes is handled byte by byte.
        byte chars[] = text.getBytes();

        // Store initial clip values
        int oldClipX = graphics.getClipX(), oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth(), oldClipHeight = graphics.getClipHeight();

        // 0 centres the text on drawX, 1 right-aligns it
        if(alignment == 0) drawX -= measureWidth(text) / 2;
        else if(alignment == 1) drawX -= measureWidth(text);
        
        for(int p = 0; p < chars.length; p++)
        {
            // Get the character, so its value is 0-255, rather than -128 - 127
            int c = (chars[p] + 256) % 256;
            
            if(c == 32) drawX += spaceWidth;
            else if(c > 32 && c < (glyphWidths.length + 33))
            {
                // With useOldClip the glyph cell is intersected with the caller's clip, so glyphs
                // outside it are hidden. Otherwise the cell replaces the clip. Example: a glyph at
                // offset 40, width 6, drawn at x 10 puts the strip at x -30, so clip 10 to 16
                // shows strip columns 40 to 45.
                if(useOldClip) {
                    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    graphics.clipRect(drawX, drawY, glyphWidths[c - 33], imageHeight);
                }
                else graphics.setClip(drawX, drawY, glyphWidths[c - 33], imageHeight);
                graphics.drawImage(glyphImage, drawX - glyphOffsets[c - 33], drawY, Graphics.TOP | Graphics.LEFT);
                drawX += glyphWidths[c - 33];
            }
        }
        
        // Restore original clip
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        // The returned x is the right edge of the drawn text, after any alignment shift.
        return drawX;
    }
    
    public final int drawTextAligned(Graphics g, String text, int drawX, int drawY, boolean leftAligned)
    {
        // -1 draws left-aligned, 0 centred
        return drawText(g, text, drawX, drawY, 
                        leftAligned ? -1 : 0);
    }
    
    public final int getLineHeight()
    {
        return lineHeight;
    }
    
    public final int measureWidth(String text)
    {
        int width = 0;
        byte chars[] = text.getBytes();

        for(int i = 0; i < chars.length; i++)
        {
            // Get the character, so its value is 0-255, rather than -128 - 127
            int c = (chars[i] + 256) % 256;
            
            if(c == 32) width += spaceWidth;
            else if(c > 32 && c < (glyphWidths.length + 33))
                width += glyphWidths[c - 33];
        }

        return width;
    }
    
}
