/*
 * Stand-in for the session part of the outside "prizeplay" engine (not this program's code): the
 * two counters the game's header shows, which the engine keeps in RMS with the save data.
 */
package prizeplay;

public class Session
{
    /** Set by the game before init; nothing in the stand-in reads it. */
    public static int limit;
    /** Games started (shown after the gem icon) and saves made (after the coin icon). */
    public static int leftCounter, rightCounter;

    /** One line about the session for the game's about lines: the phone platform. */
    public static String getInfo()
    {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "phone" : platform;
    }
}
