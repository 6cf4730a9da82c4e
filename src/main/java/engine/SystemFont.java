/*
 * Draws text with a device Font in a fixed colour, and reports a configured line height rather
 * than the font's own. Measuring and drawing both use the Font, so aligned text ends where it is
 * measured to end.
 */
package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SystemFont extends TextRenderer
{
    Font font;
    int colour, lineHeight;
    
    public SystemFont(Font font, int colour, int lineHeight)
    {
        this.font = font;
        this.colour = colour;
        this.lineHeight = lineHeight;
        // The inherited spaceWidth comes from the font's own space width, for callers that treat
        // both renderers alike.
        this.spaceWidth = font.stringWidth(" ");
    }

    public final int drawText(Graphics graphics, String text, int drawX, int drawY, int alignment)
    {
        return drawTextClipped(graphics, text, drawX, drawY, alignment, false);
    }

    public final int drawTextClipped(Graphics graphics, String text, int drawX, int drawY, int alignment, boolean useOldClip)
    {
        // Store initial clip values
        int oldClipX = graphics.getClipX(), oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth(), oldClipHeight = graphics.getClipHeight();
        
        // Measure the text for alignment
        int width = measureWidth(text);
        
        // 0 centres the text on drawX, 1 right-aligns it
        if(alignment == 0) drawX -= width / 2;
        else if(alignment == 1) drawX -= width;
        
        graphics.setFont(font);
        graphics.setColor(colour);
        graphics.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        
        // Example: width 40, centred on 100, draws at 80 and returns 120.
        return drawX + width;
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
        return font.stringWidth(text);
    }
    
}
