package unnamed;

/**
 * Level, score and best score of the game; Mahjong hands them to the engine as the save data.
 */
public final class GameState
{
    public static int level = 1, score, highScore;

    /**
     * Start values for a new game. The high score is kept, and takes the score of the game that
     * ends here if that is higher.
     */
    public static void reset()
    {
        if (score > highScore)
            highScore = score;
        level = 1;
        score = 0;
    }
}
