import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound of the game's data files, played through the phone's media player. A phone without
 * sound output plays nothing, and the game goes on.
 */
final class Clip {
	
	final String file;
	Player player;
	boolean playing;
	
	Clip(String file) {
		this.file = file;
	}
	
	void play(boolean loop) {
		playing = true;
		try {
			if (player == null) {
				player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/x-wav");
			}
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Throwable e) {
			// no sound output on this phone
		}
	}
	
	void stop() {
		playing = false;
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable e) { }
	}
	
	/**
	 * Stops the sound and winds it back to its start.
	 */
	void reset() {
		stop();
		try {
			if (player != null) {
				player.setMediaTime(0);
			}
		} catch (Throwable e) { }
	}
}
