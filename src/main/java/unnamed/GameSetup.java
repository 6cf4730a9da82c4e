package unnamed;

/**
 * The game's set-up variant, chosen once by the MIDlet before the engine starts.
 */
public final class GameSetup
{
    public static int variant;

    public static void configure(int variant)
    {
        GameSetup.variant = variant;
    }
}
