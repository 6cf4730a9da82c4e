/*
 * Draws a canvas made of positioned items, which are painted in the order they were added. Items
 * created with a command also join a separate focus list, and the first such item starts out
 * focused. Arrow keys move focus to items carrying the matching direction flag. Fire or focus can
 * trigger an item's command, and commands are routed to controller actions by their id. A table
 * keyed by string lets callers store plain values or reach items stored under a key, to read text
 * or move them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas implements CommandListener, ScreenView {

	/**
	 * This screen is passed to the action when no default command id is set.
	 */
	private Displayable screen;

	private MessageCatalog controller;

	/**
	 * Holds the items that have a command, in order of addition. It is null until the first such
	 * item arrives, and while it is null all key handling is skipped.
	 */
	private Vector focusItems;

	private Hashtable attributes;

	private Vector items = new Vector();

	/**
	 * This flag is set by the first handled command and never cleared in this class, so later
	 * commands are ignored until setBusy(false) is called.
	 */
	private boolean busy;

	private Integer defaultCommandId;

	private String title;

	private Integer titleId;

	private Integer actionId;

	public MenuCanvas(MessageCatalog controller, Displayable screen, Style style) {
		super();
		// A null screen is replaced by whatever the controller's display currently shows, unless
		// there is no controller.
		this.screen = screen != null || controller == null ? screen : controller.getDisplay().getCurrent();
		this.controller = controller;

        // The style label is added first, so it covers the whole canvas and paints beneath every
        // later item.
        if (style != null) addLabel(0, 0, getWidth(), getHeight(), style, null, 0);

		if (controller != null) setCommandListener(this);
	}

	public final MenuWidget addWidget(
			int x,
			int y,
			int width,
			int height,
			int divider,
			int padding,
			int minStyleBits,
			Style style,
			Style focusStyle,
			int keyBindings,
			int maxLines,
			int commandId,
			int actionId) {
		MenuWidget widget = new MenuWidget(
				this.controller,
				this,
				x,
				y,
				width,
				height,
				divider,
				padding,
				minStyleBits,
				style,
				focusStyle,
				keyBindings,
				maxLines,
				this.createCommand(commandId),
				actionId);
		addItem(widget);
		return widget;
	}

	public final TextItem addTextField(
			int x,
			int y,
			int width,
			int height,
			Style style,
			Style tabStyles,
			Style itemStyle,
			int line,
			String text,
			int autoSwitch,
			int inputType,
			int imgRef,
			int row,
			int pad,
			int commandId,
			int sizeMode) {
		TextItem textField = new TextItem(
				x, y, width, height, style, tabStyles, itemStyle, line, text, autoSwitch, inputType, imgRef, row, pad, this.createCommand(commandId), sizeMode);
		addItem(textField);
		return (TextItem) textField;
	}

	public final void addRegion(int x, int y, int width, int height, Style style, int id) {
		try {
			addItem(new RegionItem(x, y, width, height, style, id));
		}
		catch (AppException e) {
			// Turns the checked AppException into an unchecked one that carries the controller's
			// message text.
			throw new RuntimeException(this.controller.getErrorMessage(e));
		}
	}

	public final void setAttribute(String key, Object value) {
		getAttributes().put(key, value);
	}

	public final PictureItem addImageItem(
			int x,
			int y,
			int width,
			int height,
			Style style,
			Style maxTextLen,
			int colCount,
			Image image,
			int actionSelection,
			int commandId,
			int decoration,
			Image cursorImage) {
		PictureItem imgItem = new PictureItem(
				x, y, width, height, style, maxTextLen, colCount, image, actionSelection, this.createCommand(commandId), decoration, cursorImage);

		addItem(imgItem);
		return imgItem;
	}

	public final void addLabel(int x, int y, int width, int height, Style style, Style disabledStyle, int actionSelection) {
		addItem(new LabelItem(x, y, width, height, style, disabledStyle, actionSelection, null, 0));
	}

	/**
	 * Every item is painted, but only items with a command can receive focus.
	 */
	private final void addItem(CanvasItem newItem) {
		this.items.addElement(newItem);
		if (newItem.getCommand() != null) {
			if (this.focusItems == null) {
				this.focusItems = new Vector();
				// Focusing the first focusable item gives findFocusableIndex and moveFocus a
				// starting point.
				newItem.setFocused(true);
			}
			this.focusItems.addElement(newItem);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands are ignored while busy, and also when they come from another displayable.
		if (this.busy || !equals(displayable)) return;

		setBusy(true);
		// A command that is not a MenuCommand gets id -1 and falls through to the controller's own
		// listener.
		int id = command instanceof MenuCommand ? ((MenuCommand) command).getId() : -1;
		try {
			switch (id) {
				case 0:
				case 6:
					// Back (0) and cancel (6) run the default command id with this canvas as
					// argument. Otherwise they run their own id with the remembered screen.
					if (this.defaultCommandId != null) {
						this.controller.executeAction(this.defaultCommandId.intValue(), new Object[] { this });
					}
					else {
						this.controller.executeAction(((MenuCommand) command).getId(), new Object[] { this.screen });
					}
					break;
				case 1:
				case 2:
				case 3:
				case 5:
					// Ids 1, 2, 3 and 5 all run the single action id set through setActionId, with
					// this canvas as argument.
					this.controller.executeAction(this.actionId.intValue(), new Object[] { this });
					break;

				default:
					this.controller.commandAction(command, displayable);
					break;
			}
		}
		catch (Throwable e) {
			// Any error, including one thrown inside an action, goes to the controller instead of
			// the key or command caller.
			this.controller.handleError(e, null);
		}
	}

	private final MenuCommand createCommand(int commandId) {
		return MenuCommand.create(this.controller, commandId, null);
	}

	public final String getLabel() {
		return null;
	}

	private final Hashtable getAttributes() {
		if (this.attributes == null) this.attributes = new Hashtable();
		return this.attributes;
	}

	/**
	 * Returns the focus-list position of the first focused item, or -1 if nothing is focused. With
	 * a nonzero flag it also returns -1 when the focused item lacks that flag.
	 */
	public final int findFocusableIndex(int flag) {
		if (this.focusItems != null) for (int i = 0; i < this.focusItems.size(); i++) {
			CanvasItem item = (CanvasItem) this.focusItems.elementAt(i);
			if (item.isFocused() && (flag == 0 || item.hasFlag(flag))) return i;
		}
		return -1;
	}

	/**
	 * A text item returns its current text and any other value its toString. A missing key gives
	 * an empty string.
	 */
	public final String getText(String key) {
		Object value = getAttributes().get(key);
		if (value instanceof TextItem) return ((TextItem) value).getText();
		return value == null ? "" : value.toString();
	}

	public final void hideNotify() {
		super.hideNotify();

		notifyVisibility(false);
	}

	private final void repaintItem(CanvasItem item) {
		if (isShown()) {
			repaint(item.getX(), item.getY(), item.getWidth(), item.getHeight());
		}
	}

	public final void keyPressed(int keyCode) {
		if (this.focusItems != null) {
			// map game actions to focus direction flags
			int keyState = 0;
			switch (getGameAction(keyCode)) {
				case LEFT:
					keyState = 4;
					break;
				case RIGHT:
					keyState = 8;
					break;
				case UP:
					keyState = 1;
					break;
				case DOWN:
					keyState = 2;
					break;
			}
			if (keyState != 0) moveFocus(keyState);
		}
	}

	public final void keyReleased(int keyCode) {
		if (this.focusItems != null) {
			if (getGameAction(keyCode) == FIRE) {
				// Only a focused item carrying flag 16 runs its command when fire is released.
				int index = findFocusableIndex(16);
				if (index != -1) {
					CanvasItem selectedItem = (CanvasItem) this.focusItems.elementAt(index);
					commandAction(selectedItem.getCommand(), this);
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		// A held key moves focus on each repeat, just like a fresh press.
		keyPressed(keyCode);
	}

	public final void paint(Graphics g) {
		Enumeration e = this.items.elements();
		while (e.hasMoreElements()) {
			((CanvasItem) e.nextElement()).paint(g);
		}
	}

	private final void moveFocus(int keyState) {
		int currentIndex = 0, nextIndex = -1;
		CanvasItem currentItem = null;
		currentIndex = findFocusableIndex(0);
		// down and right search forward, the other directions backward; both wrap around
		if (keyState == 2 || keyState == 8) {
			for (int index = currentIndex + 1; index < this.focusItems.size(); index++) {
				if (((CanvasItem) this.focusItems.elementAt(index)).hasFlag(keyState)) {
					nextIndex = index;
					break;
				}
			}
			// This second loop wraps the search. For example, with four focus items, current index
			// 3 and down pressed, the forward loop finds nothing, so indexes 0 to 3 are checked.
			if (nextIndex == -1) for (int index = 0; index <= currentIndex; index++) {
				if (((CanvasItem) this.focusItems.elementAt(index)).hasFlag(keyState)) {
					nextIndex = index;
					break;
				}
			}
		}
		else {
			for (int index = currentIndex - 1; index >= 0; index--) {
				if (((CanvasItem) this.focusItems.elementAt(index)).hasFlag(keyState)) {
					nextIndex = index;
					break;
				}
			}
			// When nothing is focused, currentIndex is -1. The first backward loop then does not
			// run, and this one scans the whole list from the end down to 0.
			if (nextIndex == -1) for (int index = this.focusItems.size() - 1; index >= Math.max(currentIndex, 0); index--) {
				if (((CanvasItem) this.focusItems.elementAt(index)).hasFlag(keyState)) {
					nextIndex = index;
					break;
				}
			}
		}

		// Focus changes only when a different item was found. The old item is unfocused and both
		// items are repainted.
		if (nextIndex != -1 && currentIndex != nextIndex) {
			if (currentIndex != -1) {
				currentItem = (CanvasItem) this.focusItems.elementAt(currentIndex);
				currentItem.setFocused(false);
				repaintItem(currentItem);
			}

			currentItem = (CanvasItem) this.focusItems.elementAt(nextIndex);
			currentItem.setFocused(true);
			repaintItem(currentItem);
			// Flag 32 makes an item run its command as soon as it gains focus.
			if (currentItem.hasFlag(32)) commandAction(currentItem.getCommand(), this);
		}
	}

	public final void setActionId(Integer selectedActionId, String title) {
		this.actionId = selectedActionId;
	}

	public final synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	public final void setTitleId(Integer pageTitleId) {
		this.titleId = pageTitleId;
	}

	public final void setTitle(String title2) {
		this.title = title2;
	}

	public final void setDefaultCommandId(Integer commandId) {
		this.defaultCommandId = commandId;
	}

	/**
	 * Only keys that hold a canvas item are moved. The repaint covers the dirty rectangle the item
	 * reports after setBounds.
	 */
	public final void setItemBounds(String key, Integer x, Integer y, Integer width, Integer height) {
		Object value = getAttributes().get(key);
		if (value instanceof CanvasItem) {
			CanvasItem item = (CanvasItem) value;
			item.setBounds(x, y, width, height);

			if (isShown()) repaint(item.getDirtyX(), item.getDirtyY(), item.getDirtyWidth(), item.getDirtyHeight());
		}
	}

	/**
	 * A text item is updated in place and repainted. For any other key, the string replaces the
	 * stored value.
	 */
	public final void setText(String key, String value2) {
		Object value = getAttributes().get(key);
		if (value instanceof TextItem) {
			TextItem textField = (TextItem) value;
			textField.setText(value2);

			repaintItem(textField);
		}
		else {
			setAttribute(key, value2);
		}
	}

	/**
	 * Tells every item whether the canvas is on screen, and is called from both showNotify and
	 * hideNotify.
	 */
	private final void notifyVisibility(boolean visible) {
		Enumeration e = this.items.elements();
		while (e.hasMoreElements()) {
			((CanvasItem) e.nextElement()).setShown(visible);
		}
	}

	public final void showNotify() {
		super.showNotify();

		notifyVisibility(true);
	}
}
