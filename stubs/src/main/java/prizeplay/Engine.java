/*
 * Stand-in for the outside "prizeplay" game engine (not this program's code; the real engine is not
 * available). It is compiled with the program and calls the game's host object, unnamed.Mahjong,
 * directly. It opens a full-screen canvas, runs the screen loop (one tick of the current screen and
 * a repaint every 50 ms), turns keys into the codes its screens take, and keeps the game's save data
 * and the session counters in the record store named after the game.
 */
package prizeplay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Mahjong;

public class Engine extends Canvas implements Runnable
{
    /** When set, start calls the game's setupBoard before anything else. */
    public static boolean customSetup;
    /** Logical width and height of the game's board area. */
    public static int width, height;
    public static BitmapFont font;
    /** The suite's MIDlet-Version. */
    public static String version;

    static MIDlet midlet;
    static Mahjong host;
    static String name;
    static int[] gradient;
    static Engine canvas;
    static Thread loop;
    static boolean paused;
    static Image boxImage, logoImage;

    /**
     * Keeps the context and begins a new run (start sets it up again); paints nothing. The game
     * object, the application id and the last argument are not used.
     */
    public static void init(MIDlet midlet, Object host, Object game, String name, String appId, int width,
            int height, int slots)
    {
        Engine.midlet = midlet;
        Engine.host = (Mahjong) host;
        Engine.name = name;
        Engine.width = width;
        Engine.height = height;
        font = new BitmapFont();
        version = midlet.getAppProperty("MIDlet-Version");
        canvas = null;
        loop = null;
        paused = false;
    }

    /**
     * First call: the canvas, the board set-up, the screens, the start event and the saved counters.
     * After a pause: the refresh event. Then the canvas is shown and the loop runs.
     */
    public static void start()
    {
        if (canvas == null)
        {
            canvas = new Engine();
            canvas.setFullScreenMode(true);
            if (customSetup)
                host.setupBoard(width, height);
            boxImage = image("/prizeplay/box.png");
            logoImage = image("/prizeplay/logo.png");
            Screen.screens = new Object[]{new Screen.Menu(), new Screen.Game(), new Screen.Credits(),
                new Screen.About()};
            Screen.current = Screen.MENU;
            host.onScreenEvent(null, 0, 0, 0, Screen.startEvent);
            load();
        }
        else if (paused)
            host.onScreenEvent(null, 0, 0, 0, Screen.refreshEvent);
        paused = false;
        Display.getDisplay(midlet).setCurrent(canvas);
        if (loop == null)
        {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    /** Stops the loop; the canvas shows the pause box until start is called again. */
    public static void pause()
    {
        paused = true;
        loop = null;
        if (canvas != null)
            canvas.repaint();
    }

    /** The colours the engine's own bars use, one per x. */
    public static void setGradient(int[] colors)
    {
        gradient = colors;
    }

    static Image image(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            throw new RuntimeException(path);
        }
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            host.runCurrentScreen();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    protected void paint(Graphics g)
    {
        Screen screen = (Screen) Screen.screens[Screen.current];
        screen.paint(g);
        g.setClip(0, 0, getWidth(), getHeight());
        if (paused)
            Screen.box(g, getHeight() / 2 - 30, Ui.labels[Ui.PAUSED], false);
        screen.paintMessage(g);
    }

    /**
     * Codes: 1-4 left/right/up/down, 5 right soft, 6 left soft or fire, 7 clear, 8 #, 9 *, 100-109
     * digits. Any key resumes a paused engine.
     */
    protected void keyPressed(int keyCode)
    {
        int code = keyCode == -21 || keyCode == -6 ? 6 : keyCode == -22 || keyCode == -7 ? 5
            : keyCode == -8 ? 7 : keyCode == '#' ? 8 : keyCode == '*' ? 9
            : keyCode >= '0' && keyCode <= '9' ? 100 + keyCode - '0' : 0;
        if (code == 0)
        {
            int action = 0;
            try
            {
                action = getGameAction(keyCode);
            }
            catch (IllegalArgumentException e)
            {
            }
            code = action == LEFT ? 1 : action == RIGHT ? 2 : action == UP ? 3 : action == DOWN ? 4
                : action == FIRE ? 6 : 0;
        }
        if (code == 0)
            return;
        if (paused)
            start();
        else
            ((Screen) Screen.screens[Screen.current]).key(code);
        repaint();
    }

    /** Leaves the game screen: back to the menu, then the save, whose result the menu shows. */
    static void leaveGame()
    {
        host.stopGame();
        save();
    }

    static void exit()
    {
        save();
        loop = null;
        midlet.notifyDestroyed();
    }

    /** Reads the session counters saved with the game's data. */
    static void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                Session.leftCounter = in.readInt();
                Session.rightCounter = in.readInt();
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            host.onCurrentMessage(false, e.toString(), true);
        }
    }

    /**
     * Writes the counters and the game's save data (count, then the values) as record 1, and tells
     * the current screen how it went.
     */
    static void save()
    {
        try
        {
            int[] data = host.getSaveData();
            ++Session.rightCounter;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Session.leftCounter);
            out.writeInt(Session.rightCounter);
            out.writeInt(data.length);
            for (int i = 0; i < data.length; ++i)
                out.writeInt(data[i]);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            host.onCurrentMessage(true, Ui.labels[Ui.SAVED], false);
        }
        catch (Exception e)
        {
            host.onCurrentMessage(false, Ui.labels[Ui.SAVE_FAILED], true);
        }
    }
}
