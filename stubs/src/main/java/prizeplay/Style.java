/*
 * Stand-in for the colour settings of the outside "prizeplay" engine (not this program's code).
 */
package prizeplay;

public class Style
{
    /** The event object the engine hands to the game's onScreenEvent to paint a background. */
    public static final Object backgroundEvent = new Object();
    public static int textColor = 0xFFFFFF, backgroundColor, frameColor;
    /** When set, the engine's own boxes use the light, dark and accent colours. */
    public static boolean useCustomColors;
    public static int lightColor, darkColor, accentColor;

    public static void setColors(int text, int background, int frame)
    {
        textColor = text;
        backgroundColor = background;
        frameColor = frame;
    }
}
