/*
 * Runs an application's start-up on its own thread. It first shows a text screen built around an
 * application property, then calls the owner's initialize method.
 */
package unnamed;

import com.tarsin.tarchive.phonebook.MIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LauncherTask implements Runnable {

	private BaseMidlet owner;

	public LauncherTask(BaseMidlet midlet) {
		this.owner = midlet;
	}

	public final void run() {

		String sProps = MIDlet.decodeString("") + this.owner.getAppProperty(MIDlet.decodeString("")) +
				MIDlet.decodeString("");

		Displayable splashScreen = new TextScreen(null, sProps, null, null).getDisplayable();
		Display.getDisplay(this.owner).setCurrent(splashScreen);

		try {
			this.owner.initialize();
		}
		catch (Exception exception) {
			// The text screen gets an exit command, with the owner as listener, only when
			// initialization throws, so the user can leave the failed start.
			splashScreen.setCommandListener(this.owner);
			splashScreen.addCommand(new Command(MIDlet.decodeString(""), Command.EXIT, 1));
			if (this.owner.getMessageCatalog() != null) this.owner.getMessageCatalog().handleError(exception, null);
		}
	}
}
