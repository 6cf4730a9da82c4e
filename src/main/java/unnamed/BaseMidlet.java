package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the application once: LauncherTask shows the splash and calls initialize. Its Exit
 * command (after a failed start) ends the MIDlet.
 */
public abstract class BaseMidlet extends javax.microedition.midlet.MIDlet implements CommandListener {
	private boolean started;

	protected void startApp() {
		if (!this.started) {
			this.started = true;
			new Thread(new LauncherTask(this)).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT) notifyDestroyed();
	}

	/** Loads the texts and shows the first screen. */
	protected abstract void initialize() throws Exception;

	/** Null until initialize has loaded the texts. */
	public abstract MessageCatalog getMessageCatalog();
}
