/*
 * Stand-in for the label table of the outside "prizeplay" engine (not this program's code): the
 * engine's own words come from the game's text slots.
 */
package prizeplay;

public class Ui
{
    /** Slots: play, new game, credits, about, exit, select, back, paused, saved, save failed, pause key. */
    public static final int PLAY = 0, NEW_GAME = 1, CREDITS = 2, ABOUT = 3, EXIT = 4, SELECT = 5, BACK = 6,
            PAUSED = 7, SAVED = 8, SAVE_FAILED = 9, PAUSE_KEY = 10;
    public static String[] labels = new String[11];

    /** Takes the labels again from the game, after its texts are (re)loaded. */
    public static void refresh()
    {
        String[] slots = Engine.host.getTextSlots();
        for (int i = 0; i < labels.length; ++i)
            labels[i] = i < slots.length ? slots[i] : null;
    }
}
