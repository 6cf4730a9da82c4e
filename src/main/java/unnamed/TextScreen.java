/*
 * Wraps an LCDUI Form that holds an optional image and one StringItem whose text can be changed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * A screen that shows a text: the splash and the progress of a request.
 */
public class TextScreen {
	private Form form;
	private StringItem item;

	public TextScreen(String title, String text, Image image, Command command) {
		this.form = new Form(title);
		// Appended first, so the image appears above the text.
		if (image != null) this.form.append(image);
		this.item = new StringItem(null, text);
		this.form.append(this.item);
		if (command != null) this.form.addCommand(command);
	}

	public final Displayable getDisplayable() {
		return this.form;
	}

	/**
	 * Changes the StringItem in place, so the form updates without being rebuilt.
	 */
	public final void setText(String text) {
		this.item.setText(text);
	}
}
