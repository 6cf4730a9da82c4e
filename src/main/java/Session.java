/**
 * What the game server told at log-in about this phone.
 */
final class Session {
	
	// True when the server knows the phone's number, so registration needs no typing
	static boolean numberKnown;
}
