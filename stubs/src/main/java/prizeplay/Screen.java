/*
 * Stand-in for the screens of the outside "prizeplay" engine (not this program's code): a menu, the
 * game view, scrolling credits and the about box, each painted through the game's host callbacks
 * (background, header, menu boxes, board). A screen shows a message it is sent for two seconds.
 */
package prizeplay;

import javax.microedition.lcdui.Graphics;

import unnamed.Mahjong;

public class Screen
{
    /** The event objects the engine hands to the game's onScreenEvent. */
    public static final Object startEvent = new Object(), refreshEvent = new Object();
    public static Object[] screens;
    public static int current;
    static final int MENU = 0, GAME = 1, CREDITS = 2, ABOUT = 3, HEADER = 18, TOP = 24, BAR = 14;

    String message;
    long messageUntil;

    /** One tick of the screen's loop. */
    public void run()
    {
    }

    /** Shows the message on this screen for two seconds; a failure is marked with "!". */
    public void onMessage(boolean ok, String message, boolean isReportError)
    {
        this.message = ok ? message : "! " + message;
        messageUntil = System.currentTimeMillis() + 2000;
    }

    /** Stops the current screen: back to the menu. */
    public static void stop()
    {
        show(MENU);
    }

    static void show(int screen)
    {
        current = screen;
        ((Screen) screens[screen]).shown();
    }

    void shown()
    {
    }

    void paint(Graphics g)
    {
    }

    void key(int code)
    {
    }

    void paintMessage(Graphics g)
    {
        if (message != null && System.currentTimeMillis() < messageUntil)
            box(g, Engine.canvas.getHeight() / 2, message, false);
    }

    /** One line in a menu box of the game, centred across the screen. */
    static void box(Graphics g, int y, String text, boolean selected)
    {
        Engine.host.drawMenuBox(g, Engine.width - Engine.boxImage.getWidth() >> 1, y, new String[]{text},
                selected, Engine.boxImage, Engine.font, -1);
    }

    /** The game's background over the whole screen, then its header. */
    static void paintBackground(Graphics g)
    {
        Engine.host.onScreenEvent(g, 0, Engine.width, Engine.canvas.getHeight(), Style.backgroundEvent);
        Engine.host.paintHeader(g, 0, HEADER);
    }

    /** The soft key bar from y down, in the engine's gradient, with the two labels. */
    static void paintBar(Graphics g, int y, String left, String right)
    {
        int bottom = Engine.canvas.getHeight() - 1;
        for (int x = 0; x < Engine.width; ++x)
        {
            g.setColor(Engine.gradient[x]);
            g.drawLine(x, y, x, bottom);
        }
        g.setColor(Style.useCustomColors ? Style.darkColor : Style.frameColor);
        g.drawLine(0, y, Engine.width - 1, y);
        y += bottom - y + 1 - Engine.font.getHeight() >> 1;
        Engine.font.drawString(g, 2, y, left, 0);
        Engine.font.drawString(g, Engine.width - 2, y, right, 2);
    }

    /** The title box, the items in one box from getItemY(1), and the selected item drawn apart. */
    static class Menu extends Screen
    {
        int selected = 1;

        void paint(Graphics g)
        {
            paintBackground(g);
            Mahjong host = Engine.host;
            int x = Engine.width - Engine.boxImage.getWidth() >> 1;
            host.drawMenuBox(g, x, TOP, new String[]{host.getMenuItems()[0]}, false, Engine.boxImage,
                    Engine.font, -1);
            String[] items = new String[Ui.EXIT + 1];
            System.arraycopy(Ui.labels, 0, items, 0, items.length);
            host.drawMenuBox(g, x, TOP + host.getItemY(1), items, false, Engine.boxImage, Engine.font, -1);
            host.drawMenuBox(g, x, TOP + host.getItemY(selected), new String[]{items[selected - 1]}, true,
                    Engine.boxImage, Engine.font, -1);
            int y = TOP + host.getItemY(items.length + 1) + 8;
            Engine.font.drawString(g, Engine.width >> 1, y, host.getExtraText(), 1);
            paintBar(g, Engine.canvas.getHeight() - BAR, Ui.labels[Ui.SELECT], Ui.labels[Ui.EXIT]);
        }

        void key(int code)
        {
            int count = Ui.EXIT + 1;
            if (code == 3)
                selected = selected > 1 ? selected - 1 : count;
            else if (code == 4)
                selected = selected < count ? selected + 1 : 1;
            else if (code == 5)
                Engine.exit();
            else if (code == 6)
            {
                int item = selected - 1;
                if (item == Ui.NEW_GAME)
                {
                    Engine.host.resetState();
                    ++Session.leftCounter;
                }
                if (item == Ui.PLAY || item == Ui.NEW_GAME)
                    show(GAME);
                else if (item == Ui.CREDITS)
                    show(CREDITS);
                else if (item == Ui.ABOUT)
                    show(ABOUT);
                else
                    Engine.exit();
            }
        }
    }

    /** The board, then the soft key bar below it; * pauses, and the board's leave key saves. */
    static class Game extends Screen
    {
        void shown()
        {
            Backdrop.redrawAll = true;
        }

        void paint(Graphics g)
        {
            Engine.host.paintGame(g);
            paintBar(g, Engine.height, Ui.labels[Ui.PAUSE_KEY], Ui.labels[Ui.BACK]);
        }

        void key(int code)
        {
            if (code == 9)
                Engine.pause();
            else if (!Backdrop.handleKey(code))
                Engine.leaveGame();
        }
    }

    /** The logo and the credit lines, scrolling up below the header; any soft key or clear leaves. */
    static class Credits extends Screen
    {
        int scrollY;

        void shown()
        {
            scrollY = Engine.canvas.getHeight();
        }

        public void run()
        {
            String[] lines = Engine.host.getCredits();
            if (--scrollY + Engine.logoImage.getHeight() + 8 + 12 * lines.length < TOP)
                shown();
        }

        void paint(Graphics g)
        {
            paintBackground(g);
            int bottom = Engine.canvas.getHeight() - BAR;
            g.setClip(0, HEADER + 1, Engine.width, bottom - HEADER - 1);
            Engine.host.drawCenteredImage(g, Engine.logoImage, scrollY);
            int y = scrollY + Engine.logoImage.getHeight() + 8, middle = Engine.width >> 1;
            String[] lines = Engine.host.getCredits();
            for (int i = 0; i < lines.length; ++i)
            {
                String line = lines[i];
                if (line.startsWith("* "))
                    Backdrop.drawString(g, middle, y += 6, line.substring(2), 1, Style.textColor);
                else if (line.startsWith("- "))
                    Backdrop.drawString(g, middle, y, line.substring(2), 1, Style.textColor);
                else
                    Backdrop.drawString(g, middle, y, line, 1, Style.frameColor);
                y += 10;
            }
            g.setClip(0, 0, Engine.width, bottom + BAR);
            paintBar(g, bottom, null, Ui.labels[Ui.BACK]);
        }

        void key(int code)
        {
            if (code >= 5 && code <= 7)
                show(MENU);
        }
    }

    /** The game's menu items (name, version, its line, session info) in one box. */
    static class About extends Screen
    {
        void paint(Graphics g)
        {
            paintBackground(g);
            Engine.host.drawMenuBox(g, Engine.width - Engine.boxImage.getWidth() >> 1, TOP,
                    Engine.host.getMenuItems(), false, Engine.boxImage, Engine.font, -1);
            paintBar(g, Engine.canvas.getHeight() - BAR, null, Ui.labels[Ui.BACK]);
        }

        void key(int code)
        {
            if (code >= 5 && code <= 7)
                show(MENU);
        }
    }
}
