import javax.microedition.lcdui.Graphics;

/**
 * The game's animation: three balls roll across the screen while media 4 plays, then the
 * menu opens again (state 12). Any key ends it early.
 */
final class Animation {
	
	// How long the animation runs, the length of media 4, in ms
	static final int LENGTH = 3000;
	
	static boolean redraw = true;
	
	final int width;
	final int height;
	long startTime;
	int elapsed;
	
	Animation(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	void start() {
		startTime = System.currentTimeMillis();
		elapsed = 0;
		// The animation has no soft keys: any key ends it.
		GameCanvas.setLeftLabel("");
		GameCanvas.setRightLabel("");
		Sound.playEffect(Resources.getMedia(4));
	}
	
	void update() {
		if (GameCanvas.keyState != 0) {
			GameCanvas.setState(12);
		}
	}
	
	void tick(long time) {
		elapsed = (int) (time - startTime);
		redraw = true;
		if (elapsed >= LENGTH) {
			GameCanvas.setState(12);
		}
	}
	
	void paint(Graphics g) {
		if (!redraw) {
			return;
		}
		redraw = false;
		g.setClip(0, 0, width, height);
		g.setColor(0x101040);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < 3; i++) {
			// Each ball starts a little later and bounces as it rolls.
			int t = Math.max(0, elapsed - i * 300);
			int x = -20 + t * (width + 40) / LENGTH;
			int phase = (t / 5) % 120;
			int y = height / 2 + 30 - (phase < 60 ? phase : 120 - phase);
			g.setColor(0xC09000);
			g.fillArc(x - 10, y - 10, 20, 20, 0, 360);
			g.setColor(0xFFE060);
			g.fillArc(x - 6, y - 8, 10, 10, 0, 360);
		}
	}
}
