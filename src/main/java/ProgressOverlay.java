/*
 * Draws a download progress box centred below the hourglass. obtain reuses one shared instance and
 * overwrites its fields with the latest values, so any caller still holding it sees the change.
 * paint always draws a title, then a connecting line for stage 1 or a percentage bar for stage 2.
 * Any other stage shows only the title.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay box showing connecting / progress bar
 */
public final class ProgressOverlay
{
    private int downloadType;
    private int stage, percent;
    private int topOffset;

    private ProgressOverlay()
    {
        // Half the hourglass height plus 4 pixels places the text just below an hourglass centred
        // on the screen. This is computed once, on the first obtain, so Assets.hourglassSprite
        // must exist by then.
        topOffset = (Assets.hourglassSprite.getHeight() >> 1) + 4;
    }

    private static final Font font = Assets.getFontForSize("Progress");
    /**
     * The font and its height are fixed once, when the class is initialized.
     */
    private static final int fontHeight = font.getHeight();

    private static ProgressOverlay instance = null;

    public static ProgressOverlay obtain(int retrievalType, int contentType, int fileStage, int filePercent)
    {
        if (instance == null)
        {
            // Created lazily on the first request, then reused for every later one.
            instance = new ProgressOverlay();
        }
        instance.downloadType = retrievalType;
        instance.stage = fileStage;
        instance.percent = filePercent;
        return instance;
    }

    public final void paint(Graphics g, Displayable canvas)
    {
        int y, x;
        String str;

        // Draw "Downloading" title, map types are 1 and 6
        str = Config.getMessage("DOWNLOADING_" + ((downloadType == ResourceManager.MAP
                        || downloadType == ResourceManager.PLACE_MAP) ? "MAP" : "DATA"));
        g.setFont(font);
        g.setColor(0xD78C2D);
        // The title's top edge sits topOffset pixels below the vertical centre of the canvas.
        y = topOffset + (canvas.getHeight() >> 1);
        x = canvas.getWidth() >> 1;
        g.drawString(str, x, y, Graphics.HCENTER | Graphics.TOP);

        switch (stage)
        {
            case 1:
                // Draw "Connecting to Server" line
                str = Config.getMessage("CONNECTING");
                y += fontHeight + 2;
                g.drawString(str, x, y, Graphics.HCENTER | Graphics.TOP);
                break;

            case 2:
                // calculate bar width
                final int barHeight = 8;
                // The bar is 70% of the canvas width. For example, a width of 240 gives 168, and
                // barX = 120 - 84 = 36 centres it.
                int barWidth = (int) (canvas.getWidth() * 0.7);

                // draw progress bar below the title
                int barY = y + fontHeight + 2;
                int barX = x - (barWidth >> 1);

                // draw background bar
                g.setColor(0xE6E6E6);
                g.fillRoundRect(barX, barY, barWidth, barHeight, 4, 4);
                g.setColor(0xABABAB);
                g.drawRoundRect(barX, barY, barWidth - 1, barHeight - 1, 4, 4);
                g.drawLine(barX + 1, barY + barHeight - 1, barX + barWidth - 2, barY + barHeight - 1);

                // The filled width scales with percent; for example, 168 * 50 / 100 = 84.
                int barMid = barWidth * percent / 100;
                g.setColor(0xFFFFFF);
                g.drawLine(barX + 1, barY + 1, barX + barWidth - 2, barY + 1);

                // draw foreground bar
                g.setColor(0xD78C2D);
                g.fillRoundRect(barX, barY, barMid, barHeight, 4, 4);
                g.setColor(0xB5570B);
                g.drawRoundRect(barX, barY, barMid - 1, barHeight - 1, 4, 4);
                g.drawLine(barX + 1, barY + barHeight - 1, barX + barMid - 2, barY + barHeight - 1);
                g.setColor(0xF7AE73);
                g.drawLine(barX + 1, barY + 1, barX + barMid - 2, barY + 1);

                // draw "x%" label, centered below bar
                g.setColor(0xD78C2D);
                str = "" + percent + "%";
                y = canvas.getHeight() >> 1;
                // Recomputed from the centre: the bar's top (title + fontHeight + 2), plus
                // barHeight, plus 2, places the label 2 pixels below the bar.
                y += topOffset + fontHeight + 4 + barHeight;
                x = canvas.getWidth() >> 1;
                g.drawString(str, x, y, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }
}
