/**
 * The player's game values. The game's code keeps none, so there is nothing to set up yet.
 */
final class GameData {
	
	static void init() {
	}
}
