/**
 * Plays the menu's music and the animation's effects, unless the "snd" record turned them off.
 * Only one sound plays at a time.
 */
final class Sound {
	
	static boolean musicOn = true;
	static boolean effectsOn = true;
	static Clip current;
	
	static void disableMusic() {
		musicOn = false;
	}
	
	static void disableEffects() {
		effectsOn = false;
	}
	
	static void playMusic(Clip clip) {
		if (musicOn) {
			play(clip, true);
		}
	}
	
	static void playEffect(Clip clip) {
		if (effectsOn) {
			play(clip, false);
		}
	}
	
	private static void play(Clip clip, boolean loop) {
		stop();
		current = clip;
		clip.play(loop);
	}
	
	static void stop() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}
}
