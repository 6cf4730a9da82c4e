/**
 * The player's game values, set to their start values before the menu opens.
 */
final class GameData {
	
	// Animation rounds played since the start
	static int rounds;
	
	static void init() {
		rounds = 0;
	}
}
