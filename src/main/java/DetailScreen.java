import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Screen class for the detail view in RoughGuide.
 */
public final class DetailScreen extends Canvas implements CommandListener, Screen {
	/**
	 *  System command to go back to the previous screen.
	 */
	private Command backCommand;
	/**
	 *  Command to activate the currently focused item.
	 */
	private Command primaryCommand;
	/**
	 *  Command to activate the other item.
	 */
	private Command secondaryCommand;
	/**
	 *  Command to activate the zoom screen.
	 */
	private Command zoomCommand;
	/**
	 * Map command currently offered; points to either mapCommand or mapPrimary, depending on
	 * focus.
	 */
	private Command mainCommand;
	/**
	 *  Constant for the making a call command.
	 */
	private Command callCommand;
	private Command callPrimary;
	/**
	 *  Constant for the open a webpage command
	 */
	private Command webCommand;
	private Command webPrimary;

	/**
	 * The ITEM variants are used for the focused link and the SCREEN variants for the other links.
	 */
	private Command mapCommand, mapPrimary;

	/**
	 *  Rough Guide master
	 */
	private RoughGuide guide;
	/**
	 *  Header bar containing the POI name in the zoomed level
	 */
	private HeaderBar infoPanel;

	/**
	 *  Resource manager instance used to load resource for this screen
	 */
	private ResourceManager loader;

	/**
	 *  Progress bar for resource downloads.
	 */
	private ProgressOverlay progressBar;

	/**
	 *  Scroll offset in pixels
	 */
	private int scrollY;
	/**
	 * Horizontal pan of the zoomed image, kept within plus or minus maxScrollX.
	 */
	private int scrollX;
	/**
	 *  Height of display
	 */
	private int screenHeight;
	private int screenWidth;

	/**
	 *  The key code that we want to use instead of fire. Anything like
	 *  call or menu select.
	 */
	private int selectKeyCode = Config.getCallKey();

	/**
	 *  Focused link: 0 map, 1 call, 2 web, -1 none.
	 */
	private int focus;

	/**
	 *  POI to be displayed.
	 */
	private Place poi;

	/**
	 *  Sprite to store the zoomed image.
	 */
	private Image sprite;

	/**
	 *  States whether we overflow the display at the top or bottom.
	 */
	private static boolean overflowBottom;
	/**
	 * These flags are static and are set during paint, so key handling acts on the most recent
	 * paint.
	 */
	private static boolean overflowTop;

	/**
	 *  Index of the current zoom level.
	 */
	private int zoomLevel;

	private int maxScrollX;
	private int maxScrollY;

	/**
	 * Index 0 is the text view and every higher index is a map zoom; the last index is 9.
	 */
	private static float[] zoomScales = {0, 1.5f, 5, 12.5f, 30, 170, 400, 1600, 3200, 24000};
	private static float currentScale;

	public static String formatScale() {
		return Float.toString(currentScale);
	}

	/**
	 *  Text and line constants to make things more efficient.
	 */
	private final static Font textFont = Assets.getFontForSize("Text");
	private final static int lineHeight = textFont.getHeight();

	/**
	 *  Constructor for the DetailScreen object.
	 *
	 * @param  guide             Rough Guide master class.
	 * @param  resourceProvider  Resource manager instance for the data source.
	 */
	public DetailScreen(final RoughGuide guide, final ResourceManager resourceProvider) {
		this.loader = resourceProvider;
		// The header height sets where text begins, two pixels below it.
		infoPanel = new HeaderBar("", getWidth(), false);
		screenHeight = getHeight();
		this.screenWidth = getWidth();
		scrollY = infoPanel.getHeight() + 2;
		this.guide = guide;
		backCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
		// Zoom when in detail...
		zoomCommand = new Command(Config.getMessage("ZOOM"), Command.ITEM, 1);

		mapCommand = new Command(Config.getMessage("MAP"), Command.ITEM, 1);
		mapPrimary = new Command(Config.getMessage("MAP"), Command.SCREEN, 1);

		callCommand = new Command(Config.getMessage("CALL"), Command.ITEM, 1);
		callPrimary = new Command(Config.getMessage("CALL"), Command.SCREEN, 1);

		webCommand = new Command(Config.getMessage("WEB"), Command.ITEM, 1);
		// webPrimary has priority 2, so it is listed after the priority 1 commands.
		webPrimary = new Command(Config.getMessage("WEB"), Command.SCREEN, 2);

		addCommand(backCommand);
		this.setCommandListener(this);
	}


	/**
	 *  Gets the current POI and formats the details for display. Sets up the focus
	 *  as well so that we can see the phone number and press the correct button.
	 */
	private void loadContent() {
		// Commands are rebuilt from scratch on every load, leaving only back until content
		// arrives.
		removeAllCommands();

		if (zoomLevel > 0) {

			// Slot 6 holds the zoomed image; null means it is still loading, and only back stays
			// available.
			sprite = (Image) loader.getResource(ResourceManager.PLACE_MAP, this);
			
			Assets.debugLog("mapmode");
			if (sprite == null) {
				Assets.debugLog("Resetting sprite");
				Assets.showHourglass();

				return;
			} else {
				// The image is drawn centred, so each side can pan by half the overflow. For
				// example, a 400 wide image on a 240 wide screen gives maxScrollX 80.
				maxScrollX = (sprite.getWidth() - screenWidth) >> 1;
				maxScrollY = (sprite.getHeight() - (screenHeight - infoPanel.getHeight())) >> 1;
				scrollY = 0;
				scrollX = 0;
				// At the deepest zoom the zoom command is removed.
				if (zoomLevel == zoomScales.length - 1) {
					removeZoomCommand();

				} else {
					addZoomCommand();

				}
			}
		} else {

			lines = null;
			System.gc();
			scrollY = infoPanel.getHeight() + 2;
			// Slot 9 holds the Place; null keeps the hourglass visible.
			poi = (Place) loader.getResource(ResourceManager.PLACE, this);
			if (poi != null) {
				infoPanel.setTitle(poi.getName());

				final StringBuffer buf = new StringBuffer(100);
				buf.append(poi.getDescription());
				buf.append("\n");
				appendLine(buf, poi.getCode());
				appendLine(buf, poi.getOpeningHours());

				// Wraps to the screen width minus 10 pixels for both the first and the later
				// lines.
				lines = TextUtil.wrap(buf.toString(), textFont, getWidth() - 10, getWidth() - 10);

				// Starts with no focus; each later step may override the one before it. The call
				// focus needs getPhoneNumber text, and the web focus is taken only when nothing else
				// has the focus.
				focus = -1;
				if (poi.hasMap()) {
					setMapFocus();
				}
				if (poi.getPhoneNumber() != null && !poi.getPhoneNumber().equals("") && (hasPhoneLinkRoom() || focus != 0)) {
					setCallFocus();
				}
				if (poi.getWebAddress() != null && !poi.getWebAddress().equals("") && focus == -1) {
					setWebFocus();
				}
				Assets.hourglassSprite.setVisible(false);
			} else {
				Assets.hourglassSprite.setVisible(true);
			}
		}
	}



	/**
	 *  Makes the primary command visible since we have a number.
	 */
	private void addPrimaryCommand() {
		try {
			this.addCommand(primaryCommand);
		} catch (Exception iae) {
		}
	}


	private void addMainCommand() {
		try {
			this.addCommand(mainCommand);
		} catch (Exception iae) {
		}
	}


	private void addZoomCommand() {
		try {
			this.addCommand(zoomCommand);
		} catch (Exception iae) {
		}
	}


	/**
	 *  Makes the secondary command visible since we have a valid url which can be
	 *  visited.
	 */
	private void addSecondaryCommand() {
		try {
			this.addCommand(secondaryCommand);
		} catch (Exception iae) {
		}
	}


	/**
	 *  Removes the primary command since the number is no longer valid.
	 */
	private void removePrimaryCommand() {
		try {
			this.removeCommand(primaryCommand);
		} catch (Exception iae) {
		}
	}


	/**
	 *  Removes the secondary command since the url is missing.
	 */
	private void removeSecondaryCommand() {
		try {
			this.removeCommand(secondaryCommand);
		} catch (Exception iae) {
		}
	}


	private void removeMainCommand() {
		try {
			this.removeCommand(mainCommand);
		} catch (Exception iae) {
		}
	}


	private void removeZoomCommand() {
		try {
			this.removeCommand(zoomCommand);
		} catch (Exception iae) {
		}
	}


	private void removeAllCommands() {
		removeSecondaryCommand();
		removePrimaryCommand();
		removeMainCommand();
		removeZoomCommand();
	}


	/**
	 *  Web site has the focus - assign the options button, assign number to
	 *  function key
	 */
	private void setWebFocus() {
		removeAllCommands();
		// The focused link's command becomes ITEM type and the others SCREEN type; focus is set
		// before the commands are added again.
		mainCommand = mapPrimary;
		primaryCommand = callPrimary;
		secondaryCommand = webCommand;
		focus = 2;
		addAvailableCommands();
	}


	/**
	 *  Call number has the focus - assign the options button
	 */
	private void setCallFocus() {
		removeAllCommands();
		mainCommand = mapPrimary;
		primaryCommand = callCommand;
		secondaryCommand = webPrimary;
		focus = 1;
		addAvailableCommands();
	}


	/**
	 *  Map link has the focus
	 */
	private void setMapFocus() {
		removeAllCommands();
		mainCommand = mapCommand;
		primaryCommand = callPrimary;
		secondaryCommand = webPrimary;
		focus = 0;
		addAvailableCommands();
	}


	/**
	 *  Adds available commands
	 */
	private void addAvailableCommands() {
		// The call command depends on getPhoneNumber, the web command on getWebAddress, and the map
		// command on hasMap.
		if (poi.getPhoneNumber() != null && !poi.getPhoneNumber().equals("")) {
			addPrimaryCommand();
		}
		if (poi.getWebAddress() != null && !poi.getWebAddress().equals("")) {
			addSecondaryCommand();
		}
		if (poi.hasMap()) {
			addMainCommand();
		}
	}


	/**
	 *  Appends a line of text to the buffer as long as the text is not null or
	 *  empty.
	 *
	 * @param  buffer  Buffer to append the string to.
	 * @param  line    Line of text to be appened to the buffer.
	 */
	private static void appendLine(final StringBuffer buffer, final String line) {
		// Empty or null parts are skipped, so no blank lines appear for missing fields.
		if (line != null && !line.equals("")) {
			buffer.append("\n");
			buffer.append(line);
		}
	}


	/**
	 *  Reset the repainter listener so we can update the screen.
	 */
	public final void showNotify() {
		Repainter.setListener(this);
	}


	/**
	 *  Wrapped lines of the detail text.
	 */
	String[] lines;


	/**
	 *  Paints the contents of the element.
	 *
	 * @param  g  Graphics instance used for painting.
	 */
	public final void paint(final Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (isContentReady()) {
			if (zoomLevel > 0) {
				// The image is centred in the area below the header and shifted by the scroll
				// offsets.
				g.drawImage(sprite, (getWidth() >> 1) + scrollX, ((screenHeight - infoPanel.getHeight()) >> 1) + scrollY + infoPanel.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
			} else {
				overflowTop = false;
				overflowBottom = false;
				g.setFont(textFont);
				g.setColor(0x000000);
				if (lines != null) {
					// lineIndex is a field so the link painters continue after the last text line
					// drawn. Lines above the header are skipped; the first line that would reach
					// the bottom stops the loop.
					for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {

						if (scrollY + ((lineIndex * lineHeight)) < infoPanel.getHeight()) {
							overflowTop = true;
						} else if (scrollY + ((lineIndex + 1) * lineHeight) >= screenHeight) {
							overflowBottom = true;
							break;
						} else {

							g.drawString(lines[lineIndex], 2, scrollY + ((lineIndex * lineHeight)), Graphics.TOP | Graphics.LEFT);
						}

					}

					// The phone link is painted before the web link, so the web link sits on the
					// line after it.
					paintPhoneLink(g);
					paintWebLink(g);
				} else {
					Assets.paintHourglass(g);
				}

				if (overflowBottom) {
					g.setColor(0xD78C2D);
					// A downward triangle at the bottom right shows that more text lies below.
					g.fillTriangle(screenWidth - 8, screenHeight - 8, screenWidth, screenHeight - 8, screenWidth - 4, screenHeight);
				}
				if (overflowTop) {
					g.setColor(0xD78C2D);
					// An upward triangle just below the header shows that text is hidden above.
					g.fillTriangle(screenWidth - 8, infoPanel.getHeight() + (10), screenWidth, infoPanel.getHeight() + (10),
									screenWidth - 4, infoPanel.getHeight() + 2);
				}
			}
		} else {
			if (progressBar != null) {
				progressBar.paint(g, this);
			}

			Assets.paintHourglass(g);
		}

		infoPanel.draw(g);
	}


	/**
	 *  Index of the next line to paint.
	 */
	int lineIndex;


	/**
	 *  Paints the phone link if we rendered more than one line and there is a link
	 *  available.
	 *
	 * @param  g  Graphics instance used for painting.
	 */
	private void paintPhoneLink(final Graphics g) {
		if (poi.getPhoneNumber() != null && !poi.getPhoneNumber().equals("")) {
			// check for bounds using font
			if (scrollY + ((lineIndex + 1) * lineHeight) < screenHeight) {
				if (focus == 1) {
					g.setColor(0xB5570B);
					// The highlight box extends one pixel above and below the line and is two
					// pixels wider than the text.
					g.fillRect(2, scrollY + lineIndex * lineHeight - 1,
									textFont.stringWidth(poi.getPhoneNumber()) + 2, lineHeight + 2);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x000000);
				}
				g.drawString(this.poi.getPhoneNumber(), 3, scrollY + lineIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
				lineIndex++;
			} else {
				overflowBottom = true;
			}
		}
	}


	/**
	 *  Returns true if we have a phone link and that it is visible.
	 *
	 * @return    true if there is room to render otherwise false.
	 */
	private boolean hasPhoneLinkRoom() {
		if (poi.getPhoneNumber() != null && !poi.getPhoneNumber().equals("")) {
			// check for bounds using font
			if (scrollY + ((lines.length + 1) * lineHeight) < screenHeight) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}


	/**
	 *  Returns true if we have room to paint the web link on the that last line of
	 *  text (i.e. when there is no phone link and text will fit in that space).
	 *
	 * @return    true if there is room to render otherwise false.
	 */

	private boolean hasWebLinkRoom() {
		if (poi.getWebAddress() == null || poi.getWebAddress().equals("")) {
			return false;
		}
		if (poi.getPhoneNumber() != null && !poi.getPhoneNumber().equals("")) {
			// With a phone link the web link needs two extra lines of room, otherwise one.
			if (scrollY + ((lines.length + 2) * lineHeight) < screenHeight) {
				return true;
			} else {
				return false;
			}
		}
		if (scrollY + ((lines.length + 1) * lineHeight) < screenHeight) {
			return true;
		} else {
			return false;
		}

	}


	/**
	 *  Paints the web link if we rendered more than one line and there is a link
	 *  available.
	 *
	 * @param  g  Graphics instance used for painting.
	 */
	private void paintWebLink(final Graphics g) {
		if (poi.getWebAddress() != null && !poi.getWebAddress().equals("")) {
			if (scrollY + ((lineIndex + 1) * lineHeight) < screenHeight) {
				if (focus == 2) {

					g.setColor(0xB5570B);
					g.fillRect(2, scrollY + lineIndex * lineHeight - 1,
									textFont.stringWidth(poi.getWebAddress()) + 2, lineHeight + 2);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x000000);
				}

				g.drawString(this.poi.getWebAddress(), 3, scrollY + lineIndex * lineHeight, Graphics.LEFT | Graphics.TOP);
				lineIndex++;
			} else {
				overflowBottom = true;
			}
		}

	}


	/**
	 *  Deal with key repeats.
	 *
	 * @param  keyCode  Code of the key.
	 */
	protected final void keyRepeated(final int keyCode) {
		// A held key repeats the press, so scrolling continues while it is down.
		keyPressed(keyCode);
	}


	/**
	 *  If we get a number then call it. If the function key was pressed then we'll
	 *  progress to the appropriate screen. If we're scrolling then process this
	 *  event first.
	 *
	 * @param  keyCode  Code of the keypressed.
	 */
	protected final void keyPressed(final int keyCode) {
		if (zoomLevel > 0) {

			switch (getGameAction(keyCode)) {
				case UP:
					// Zoomed images pan 2 pixels per press. Up moves the image down, and the
					// offset is clamped to the pan limit.
					scrollY += 2;
					if (Math.abs(scrollY) > maxScrollY) {
						scrollY = maxScrollY;
					}
					break;

				case LEFT:
					scrollX += 2;
					if (Math.abs(scrollX) > maxScrollX) {
						scrollX = maxScrollX;
					}
					break;

				case RIGHT:
					scrollX -= 2;
					if (Math.abs(scrollX) > maxScrollX) {
						scrollX = -maxScrollX;
					}
					break;

				case DOWN:
					scrollY -= 2;
					if (Math.abs(scrollY) > maxScrollY) {
						scrollY = -maxScrollY;
					}
					break;
				default:
					break;
			}

		} else if (lines != null) {
			// The configured call key is checked before game actions and dials only when the call
			// link has focus. Keys do nothing while the place is still loading.
			if (keyCode == selectKeyCode) {
				if (focus == 1) {
					dialPhone();
				}
			} else {
				switch (getGameAction(keyCode)) {
					case UP:
						// Scrolls back one line only if the last paint hid text above. Focus then
						// prefers phone, then web, then map.
						if (overflowTop) {
							scrollY += lineHeight;
						}

						if (hasPhoneLinkRoom()) {
							if (focus != 1) {
								setCallFocus();
							}
						} else if (hasWebLinkRoom()) {
							if (focus != 2) {
								setWebFocus();
							}
						} else if (poi.hasMap() && focus != 0) {
							setMapFocus();
						}
						break;

					case FIRE:
						if (focus == 1) {
							dialPhone();
						} else if (focus == 2) {
							openWebsite();
						} else if (focus == 0 && zoomLevel < zoomScales.length - 1) {

							// Zooming in drops the cached slot 6 image, so loadContent fetches the
							// image for the new level.
							zoomLevel += 1;
							currentScale = zoomScales[zoomLevel];
							sprite = null;
							loader.clearSlot(ResourceManager.PLACE_MAP);
							scrollY = 0;
							scrollX = 0;
							loadContent();
						}
						break;

					case DOWN:
						// Down prefers the web link, then the phone link, and falls back to the
						// map.
						if (overflowBottom) {
							scrollY -= lineHeight;
						}
						if (hasWebLinkRoom()) {
							if (focus != 2) {
								setWebFocus();
							}
						} else {
							if (hasPhoneLinkRoom()) {
								if (focus != 1) {
									setCallFocus();
								}
							} else if (poi.hasMap()) {
								setMapFocus();
							}
						}
						break;
					default:
						break;
				}
			}
		}

	}


	/**
	 *  Handle command events. We can call or go back.
	 *
	 * @param  c  Type of menu command that was selected, i.e. back or call.
	 * @param  s  Screen that the command event was issued on.
	 */

	public final void commandAction(final Command c, final Displayable s) {
		if (c == backCommand) {
			// Back from any zoom level returns straight to the text view, not one level up.
			if (zoomLevel > 0) {
				zoomLevel = 0;
				loadContent();
			} else {
				guide.goBack();
			}
		} else if (c == mapCommand || c == mapPrimary || (c == zoomCommand && sprite != null)) {

			if (zoomLevel < zoomScales.length - 1) {
				zoomLevel += 1;
				currentScale = zoomScales[zoomLevel];
				sprite = null;
				loader.clearSlot(ResourceManager.PLACE_MAP);
				scrollY = 0;
				scrollX = 0;
				loadContent();
			}
			else {
				guide.selectItem(0);
			}

		} else if (c == callCommand || c == callPrimary) {
			dialPhone();
		} else if (c == webCommand || c == webPrimary) {
			// The URL is built from getWebAddress; the phone number comes from getPhoneNumber.
			guide.openUrl("http://" + poi.getWebAddress());
		}
	}


	private void dialPhone() {
		guide.openUrl("tel:" + poi.getPhoneNumber());
	}


	private void openWebsite() {
		guide.openUrl("http://" + poi.getWebAddress());
	}


	/**
	 *  Loads the content.
	 *
	 * @param  resource  The resource constant that has arrived.
	 */

	public final void resourceLoaded(final int resource) {
		progressBar = null;
		loadContent();
	}


	/**
	 *  Passes a failed download's code on to the guide.
	 *
	 * @param  code  The failed download's code
	 */
	public final void resourceUnavailable(final int code) {
		guide.resourceUnavailable(code);
	}


	/**
	 *  Loading is complete when we have a poi object with details.
	 *
	 * @return    The ready value
	 */
	private boolean isContentReady() {
		if (zoomLevel > 0) {
			if (sprite != null) {
				return true;
			} else {
				return false;
			}
		}

		// A Place without details still counts as not ready.
		if (poi == null || !poi.hasDetails()) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 *  Handle a refresh call from the repaint thread.
	 */
	public final void refresh() {
		repaint();
	}


	/**
	 *  Gets the position of the current page in the hierarchy.
	 *
	 * @return    The position value
	 */
	public final int getPosition() {
		// The detail screen is position 3 in the hierarchy.
		return 3;
	}


	/**
	 *  We have a download so update the progress bar.
	 *
	 * @param  resourceType  Resource constant of the download.
	 * @param  contentType   Passed on to the overlay, which does not use it.
	 * @param  stage         1 while connecting, 2 while the data arrives.
	 * @param  percent       How much of the data has arrived.
	 */
	public final void showProgress(int resourceType, final int contentType, final int stage, int percent) {
		progressBar = ProgressOverlay.obtain(resourceType, contentType, stage, percent);
		repaint();
	}


	/**
	 *  Handles loading resources and setting the state.
	 */
	public final void load() {
		Assets.showHourglass();
		loadContent();
	}


	/**
	 *  Clears up resources that are not needed by this screen.
	 */
	public final void unload() {
		sprite = null;
		// Frees the zoomed image both here and in the loader's slot 6.
		loader.clearSlot(ResourceManager.PLACE_MAP);
	}
}
