package unnamed;

/**
 * The game object Mahjong hands to the engine at init. The engine reaches nothing of it.
 */
public class MahjongGame
{
}
