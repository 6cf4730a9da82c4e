import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It shows the GameCanvas and starts its thread, which loads everything and
 * runs the game until the canvas ends it. The client and build values come from the suite's JAD.
 */
public class Main extends MIDlet {
	
	static Main instance;
	
	GameCanvas canvas;
	
	public Main() {
		instance = this;
	}
	
	protected void startApp() {
		// startApp runs again on every resume, but the canvas and its thread are made once.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			GameCanvas.resume();
		}
	}
	
	protected void pauseApp() {
		GameCanvas.pause();
	}
	
	public void destroyApp(boolean unconditional) {
		Sound.stop();
		Network.close();
	}
	
	// An application property of the suite's JAD, or null when it is not set
	static String getProperty(String name) {
		return instance == null ? null : instance.getAppProperty(name);
	}
	
	static String getClientId() {
		return getProperty("Client-Id");
	}
	
	static String getBuildNumber() {
		return getProperty("Build-Number");
	}
	
	/**
	 * Null when the JAD names no device tag.
	 */
	static String getDeviceTag() {
		return getProperty("Device-Tag");
	}
	
	static String getVersion() {
		return getProperty("MIDlet-Version");
	}
}
