package unnamed;

/**
 * Level, score and best score of the game; Mahjong hands them to the engine as the save data.
 */
public final class GameState
{
    public static int level = 1, score, highScore;

    /**
     * Start values for a new game; the high score is kept.
     */
    public static void reset()
    {
        level = 1;
        score = 0;
    }
}
