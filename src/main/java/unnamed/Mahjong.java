/*
 * MIDlet entry point that sets up the shared engine for this game and supplies its visual and text
 * callbacks. The constructor configures the session and engine, then builds a screen-wide colour
 * array that mirrors a red-to-orange gradient toward the centre. paintHeader, the background
 * branch of onScreenEvent and Engine.setGradient all use that same static array, so it has to be
 * built before any painting. startApp and pauseApp forward the MIDlet lifecycle to Engine. The
 * remaining methods hand the engine GameTexts arrays, save data and menu-box layout, where rows
 * are 10 pixels apart and a single box is 18 pixels tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import prizeplay.Backdrop;
import prizeplay.BitmapFont;
import prizeplay.DrawUtil;
import prizeplay.Engine;
import prizeplay.Screen;
import prizeplay.Session;
import prizeplay.Style;
import prizeplay.Ui;

public class Mahjong extends MIDlet
{
    /**
     * The Session, GameSetup and Engine.customSetup settings are made before Engine.init, and
     * gradientColors is sized from Engine.width only after Engine.init has run.
     */
    public Mahjong()
    {
        Session.limit = 64;
        GameSetup.configure(1);
        Engine.customSetup = true;
        // This MIDlet is passed twice along with a new MahjongGame; none of the public callbacks
        // below is called from inside this class.
        Engine.init(this, this, new MahjongGame(), "mahjong", "YOUR_APP_ID", 176, 204, 11);
        Style.setColors(16777215, 0, 0);
        // Half the screen width, rounded down; for example a width of 176 gives 88 entries.
        int[] halfGradient = new int[Engine.width >> 1];
        // The end colours here are the same ones used later for Style.darkColor and
        // Style.lightColor.
        DrawUtil.fillGradient(DrawUtil.makeColor(255, 71, 41), DrawUtil.makeColor(255, 146, 78), halfGradient);
        // One colour per pixel column; the loop writes entry i and its mirror width - i - 1 with
        // the same value, so both edges get the first colour.
        gradientColors = new int[Engine.width];
        // mirror the half gradient so it runs out from both edges
        for (int i = 0; i < halfGradient.length; ++i)
            gradientColors[i] = gradientColors[gradientColors.length - i - 1] = halfGradient[i];
    }

    public void startApp()
    {
        Engine.start();
    }

    public void pauseApp()
    {
        Engine.pause();
    }

    /**
     * Paints a gradient band, then two text rows: tip and about texts on the first, and the two
     * Session counters on the second.
     */
    public void paintHeader(Graphics g, int y, int height)
    {
        int width = Engine.width, sy = y + height;
        for (int x = 0; x < width; ++x)
        {
            g.setColor(gradientColors[x]);
            // drawLine includes both endpoints, so each column covers y through y + height.
            g.drawLine(x, y, x, sy);
        }
        // Text begins one pixel below the top of the band.
        ++y;
        BitmapFont font = Engine.font;
        // font alignment: 0 left, 1 centre, 2 right
        font.drawString(g, 1, y, GameTexts.tipText, 0);
        // Right-aligned at width - 2 so the text ends two pixels before the edge.
        font.drawString(g, width - 2, y, GameTexts.aboutText, 2);
        // The counter row starts one pixel below the first text row.
        y += font.getHeight() + 1;
        font.drawString(g, 1, y, "\u00b8" + Session.leftCounter, 0);
        font.drawString(g, width - 2, y, "\u00b7" + Session.rightCounter, 2);
    }

    public void paintGame(Graphics g)
    {
        Backdrop.paint(g);
    }

    /**
     * Passes the message result to whichever screen Screen.current selects.
     */
    public void onCurrentMessage(boolean ok, String message, boolean isReportError)
    {
        ((Screen) Screen.screens[Screen.current]).onMessage(ok, message, isReportError);
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void resetState()
    {
        GameState.reset();
    }

    /**
     * A new three-element array on each call, in the order level, score, highScore.
     */
    public int[] getSaveData()
    {
        return new int[]{GameState.level, GameState.score, GameState.highScore};
    }

    public void stopGame()
    {
        Screen.stop();
    }

    /**
     * Returns the static array itself, so menuItems[2] reflects the last loadTexts call.
     */
    public String[] getMenuItems()
    {
        return GameTexts.menuItems;
    }

    public String[] getTextSlots()
    {
        return GameTexts.slotTexts;
    }

    public String[] getCredits()
    {
        return GameTexts.creditLines;
    }

    /**
     * Shift binds looser than minus, so x is (Engine.width - width) / 2; for a 176-wide screen and
     * a 100-wide image that is 38. Returns false in every case.
     */
    public boolean drawCenteredImage(Graphics g, Image image, int scrollY)
    {
        int width = image.getWidth();
        g.drawImage(image, Engine.width - width >> 1, scrollY, Graphics.TOP | Graphics.LEFT);
        return false;
    }

    /**
     * Index 1 gives 21 and index 3 gives 41; the 10-pixel step matches the row pitch in
     * drawMenuBox.
     */
    public int getItemY(int index)
    {
        return (index - 1) * 10 + 18 + 3;
    }

    public void runCurrentScreen()
    {
        ((Screen) Screen.screens[Screen.current]).run();
    }

    /**
     * Events are matched by reference identity against the engine's event objects.
     */
    public void onScreenEvent(Graphics g, int y, int width, int height, Object event)
    {
        if (event == Style.backgroundEvent)
        {
            for (int x = 0; x < width; ++x)
            {
                g.setColor(gradientColors[x]);
                // Covers y through y + height - 1, exactly height rows per column.
                g.drawLine(x, y, x, y + height - 1);
            }
        }
        else if (event == Screen.startEvent)
        {
            // Texts are loaded before Ui.refresh is called, and the custom colours are installed
            // only on this start event.
            GameTexts.loadTexts();
            Ui.refresh();
            Style.useCustomColors = true;
            Engine.setGradient(gradientColors);
            // Light and dark are the gradient's end and start colours; accent reuses light.
            Style.lightColor = DrawUtil.makeColor(255, 146, 78);
            Style.darkColor = DrawUtil.makeColor(255, 71, 41);
            Style.accentColor = Style.lightColor;
        }
        else if (event == Screen.refreshEvent)
        {
            // A refresh reloads texts only and leaves the colour settings as the start event set
            // them.
            GameTexts.loadTexts();
            Ui.refresh();
        }
    }

    public int getButtonWidth(Image closeImage)
    {
        return closeImage.getWidth() - 14;
    }
    
    /**
     * Draws a box sized to the item count from a sprite image and writes one item per 10-pixel
     * row; halign is either -1 for centring or an absolute x position.
     */
    public void drawMenuBox(Graphics g, int x, int y, String[] items,
            boolean selected, Image boxImage,
            BitmapFont font, int halign)
    {
        // Equals the assembled pieces: 6 + 5 * (2n - 1) + 7 = 10n + 8; for n = 3 that is 38 = 18 +
        // 20.
        int height = 18 + (items.length - 1) * 10;
        // The selected look is read from source rows 0 to 17, the unselected look from the 18 rows
        // below it.
        int offsetY = selected? 0 : 18;
        int imageWidth = boxImage.getWidth();
        // One item uses the full 18-row cell unsplit.
        if (items.length == 1)
            DrawUtil.drawRegion(g, boxImage, x, y, 0, offsetY, imageWidth, 18);

        else
        {
            // top edge, repeated middle strips, bottom edge
            int currentY = y;
            DrawUtil.drawRegion(g, boxImage, x, currentY, 0, offsetY, imageWidth, 6);
            currentY += 6;
            // Two 5-pixel strips per item minus one, which keeps the total height equal to the
            // height value above.
            for (int i = 0; i < items.length * 2 - 1; ++i)
            {
                DrawUtil.drawRegion(g, boxImage, x, currentY, 0, offsetY + 6, imageWidth, 5);
                currentY += 5;
            }
            // The bottom edge is read from source rows offset + 11 through offset + 17.
            DrawUtil.drawRegion(g, boxImage, x, currentY, 0, offsetY + 6 + 5, imageWidth, 7);
        }

        // fontY centres the glyphs inside a 10-pixel row, for example 1 for an 8-pixel font;
        // startY works out to y + 4 for any item count, because height - 10n is always 8.
        int fontY = 10 - font.getHeight() >> 1,
            startY = y + (height - items.length * 10 >> 1);
        for (int i = 0; i < items.length; ++i)
        {
            // With -1 each item is centred on the box midpoint; otherwise every item is
            // left-aligned at x = halign.
            if (halign == -1)
                font.drawString(g, x + (imageWidth >> 1), startY + fontY, items[i], 1);

            else
                font.drawString(g, halign, startY + fontY, items[i], 0);
            startY += 10;
        }
    }

    /**
     * Always null.
     */
    public String getExtraText()
    {
        return null;
    }

    /**
     * Static and shared, with one colour per screen column; filled in the constructor.
     */
    static int[] gradientColors;

    /**
     * Forwards the board size and the fixed image and palette data to Backdrop.build; paintGame
     * later draws the result with Backdrop.paint.
     */
    public void setupBoard(int boardWidth, int boardHeight)
    {
        // packed tile image data and its palettes
        Backdrop.build(2, boardWidth, boardHeight,
            new int[]{-2104654336, 806891928, 515, -2046791680, 681304708, -1970923512, 805306369, -1211857408,
                403187904, 100102, 100677632, -1740381568, -502917120, 402716679, -2017460224, 402762854, -133699834,
                100670464, -870063488, -1970923520, 202899649, -2105539072, 805370288, 4293123, 3608, 26214400, 0, 32,
                65258526, 511638011, 58720271, 104021532, 203130630, -1046891728, 1614346688, 1191642931, -1288172517,
                -119488103, 104034416, 2096833411, 2039320, 417333360, -419199437, 857525699, -119488488, -2043471760,
                -842856703, 1100493580, 3733952, 65523486, -1643218693, 58728847, 6172, 0, 0, 402653184, -137896162,
                -1283660343, 136463903, -1640809275, 2096834156, 1728492070, 1993209959, 573475501, 369232907,
                2019812870, -1959435555, 2096832551, -435798478, 1114982497, 812440853, 371592219, 136422918,
                -645052827, 503052271, 1742083966, 1858968567, -1278813821, -1283716879, -1686739169, 4078733, 0, 0, 0,
                -137900257, -1218000485, -260599856, -1649278944, -862326676, -2041997722, 7389281, -940664654,
                205708440, -1058962681, -1849818920, -644298809, -2121855918, 49345, -436020325, 209607064, -1044283196,
                -821886976, 1910032142, -1899619738, 49537, -2081633277, 994193648, -1014921274, 134217728, 0,
                Integer.MIN_VALUE, -33492985, 49164, 50393091, 12609030, -1072955392, 939720704, 1610613504, 198,
                -406335740, 528226547, -121215482, -671073156, 2101031020, -435801242, 1724774595, 812441344, 862329339,
                1489397254, -645896499, 406532204, 1711682428, 1724733638, -406331648, 861936115, 1501980172, 15565, 0,
                58720312, 0, 1610612736, 0, 814088192, 0, 24576, 0, 24707, -137371873, -1220096615, 1619202009,
                -642580480, -845651743, -2028364202, 1097857, 1673583027, -1672054376, -1065253991, -551616264,
                2040030976, 27212414, 4219011, -1008674813, 858534385, 1619202008, 402849792, 0, 983040, 12422, 60,
                134217728, 132120576, 393216, 0, 7168, 434, 31, 905969664, 26279936, 393216, 0, Integer.MIN_VALUE, 912,
                31, 0, 26247168, 393216, 22020099, 0, 433, 65596, 336, 132251648, Integer.MIN_VALUE, 0, 0, 0,
                1724058624, 3, 0, 134217728, 74881, Integer.MIN_VALUE, 0, 612435968, -2147483583, 65559, 0, 14680064,
                1900544, 994, 0, 8286432, 45219861, 0, 4194304, 1376256, 433, 0, 0, 56655872, 0, 0, 0, 0, 25168896,
                8456, 207, 201326712, 563610305, -2129035264, 8650756, 13074432, -2147475216, 147926, 1275068596,
                33030625, 559841280, 11796481, 12667904, -2147475360, 74206, -1946156860, 569902311, 1075216384,
                11796482, 56691712, -2147475360, 294937, 180, 0, 983040, 7864320, 12, 175898624, 0, 1185792, 0,
                536878278, 402653185, 18, 932315136, 147456, 786432, 0, -2147457134, 402653188, 0, 915537920, 294912,
                6144, 0, 1073747142, 234881026, 0, 142344192, 73728, 1536, 0, 0, 2080374784, 537070598, 108916737,
                -1067302132, -2095569872, 1744879620, 75700262, 4731264, -1073543668, -1660523520, -236738738,
                -1893843848, -66985977, 1623294734, 405823680, 1611504438, -1619235837, 1623451599, -574941136,
                1812181006, -507279600, 405823680, 268980385, 506588162, -236730481, 15480, 0, 56, 0, -1023311360,
                805324800, 18974211, 520100864, 73926, 1099701760, 905969666, -473462784, -1188923391, 53480665,
                -645908992, -1006430676, 1826209044, 905970486, 913104768, -1358377981, 53898457, -545233408,
                -1946012564, 1860019988, 1711276983, -473458304, 505575425, 31704975, 13824, 0, 768, 33554432,
                537070598, 100663393, -1067302120, -2095569872, 9437188, 75896832, 4731264, -536870912, 3932257, 245760,
                -1623320576, -302841841, 1737432590, 405823686, -536028749, -1086539365, 1623715807, -642574288,
                1704669196, -507279600, 405823680, -535847106, 1041817075, -1048064097, 12384, 0, 0, 0, -1023311360,
                18432, 18974211, 520093696, 73926, 1099706368, 2, 2048, 503871488, 53477376, -1887436800, -872291385,
                1826208512, 822, 913103232, -1220621309, 53898457, -645922816, -872204692, 1826201088, 822, -473458304,
                50886657, 65523615, 0, 0, 0, 0},
            7, 8, 112, 112,
            new int[]{-1783020204, -378821201, 1430650202, 0},
            new int[]{0, -16766012, -12213505, -328966},
            7, 7,
            new int[]{-1863843772, 1826991333, 201382926, 0},
            new int[]{0, -5440582, -16736433, -16755437},
            7, 7, false);
    }
}
