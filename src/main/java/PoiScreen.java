import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Provides a screen on which POIs can be selected.
 */
public final class PoiScreen extends TileMapCanvas implements CommandListener, Screen {
	/**
	 *  The command to select a poi and progress to details screen
	 */
	private Command selectCommand;
	/**
	 *  The command which returns the previously displayed screen.
	 */
	private Command backCommand;
	/**
	 *  The rough guide instance associated with this screen.
	 */
	private RoughGuide guide;
	/**
	 *  A panel to display hints and the city name.
	 */
	private HeaderBar infoPanel;

	/**
	 *  Data source from which to load the map and poi data.
	 */
	private ResourceManager dataSource;
	/**
	 *  An array of pois for the city being displayed. This will only be filled
	 *  in on the country level.
	 */
	private Object[] pois;
	/**
	 *  Progress overlay instance for downloads.
	 */
	private ProgressOverlay progressBar;
	/**
	 *  Image for the whole city.
	 */
	private static Image mapImage;
	/**
	 *  State from the RoughGuide master; 0 shows the country with its cities.
	 */
	private int mode;
	/**
	 *  Bounding box around the current target.
	 */
	int[] boundingBox = new int[4];

	/**
	 *  Constructor for the PoiScreen object.
	 *
	 * @param  guide       The rough guide instance associated with this screen
	 * @param  dataSource  Data source from which to load the map and poi data.
	 * @param  state       State of RoughGuide master
	 */
	public PoiScreen(final RoughGuide guide, final ResourceManager dataSource, final int state) {
		super(false);
		this.dataSource = dataSource;
		infoPanel = new HeaderBar("", getWidth(), true, false);
		mode = state;
		this.setBottomMargin(infoPanel.getHeight());
		this.guide = guide;
		backCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
		selectCommand = new Command(Config.getMessage("SELECT"), Command.ITEM, 1);
		addCommand(backCommand);
		this.setCommandListener(this);
	}


	/**
	 *  Gets a map for the current view.
	 */
	private void loadMap() {
		// Centres the hourglass sprite on the screen, e.g. on a 240x320 canvas with a 16x16 sprite
		// it sits at (112, 152).
		Assets.hourglassSprite.setPosition((getWidth() >> 1) - (Assets.hourglassSprite.getWidth() >> 1), (getHeight() >> 1) - (Assets.hourglassSprite.getHeight() >> 1));
		try {
			// The map is slot 2 in country mode and slot 1 otherwise. A null result means the image
			// is not available yet, so the screen keeps showing the hourglass.
			mapImage = (Image) dataSource.getResource(isCountryMode() ? ResourceManager.COUNTRY_MAP : ResourceManager.MAP, this);
			if (mapImage != null) {
				// Country mode takes its map metrics from the current country; the other mode takes
				// them from the data source itself.
				final double[] mecators = isCountryMode() ? dataSource.getCurrentCountry().getMapMetrics() : dataSource.getMapMetrics();
				setMapping(mecators[0], mecators[1], mecators[2], mecators[3], mapImage);
				// The bounds depend on the mapping set just above and on the current index, so
				// this has to follow setMapping.
				this.cellBounds = computeBounds();
				this.refreshSelection();
				Assets.hourglassSprite.setVisible(false);
				// Outside country mode this reads pois.length, so pois must already be loaded when
				// the map arrives. Any exception here is printed by the catch below and leaves the
				// state as it was.
				if (!isCountryMode() && pois.length > 1) {
					// A header built with the last flag set replaces the plain one only when there
					// is more than one poi to step through with left and right.
					infoPanel = new HeaderBar("", getWidth(), true, true);
				}
				infoPanel.setTitle(getDescription());
				
			
				infoPanel.resetScroll();
				addSelectCommand();
			} else {
				// Without a map there is nothing to select, so the select command is withdrawn
				// until a later loadMap succeeds.
				removeSelectCommand();
				Assets.hourglassSprite.setVisible(true);
			}

		} catch (Exception e) {
			// Any exception is printed and then swallowed, so a failed load leaves the hourglass
			// showing.
			e.printStackTrace();
			return;
		}
	}


	/**
	 *  Makes the select command visible since we have selectable pois.
	 */
	private void addSelectCommand() {
		try {
			// MIDP ignores adding a command that is already present, so repeated calls are
			// harmless. Exceptions are dropped.
			this.addCommand(selectCommand);
		} catch (Exception iae) {
		}
	}


	/**
	 *  Removes the select command since we no longer have valid pois.
	 */
	private void removeSelectCommand() {
		try {
			// MIDP ignores removing a command that is not present.
			this.removeCommand(selectCommand);
		} catch (Exception iae) {
		}
	}


	/**
	 *  Loads the current set of POIs.
	 */
	private void loadPois() {
		// Slot 8 holds the category; null means it is not loaded yet, and pois stays null so
		// isReady stays false.
		final Category cat = (Category) (dataSource.getResource(ResourceManager.DOC, this));
		
		if (cat == null) {
			pois = null;
		} else {
			// The category is tied to the city in slot 1 before its items are read.
			cat.assignCity(dataSource.getSlotId(1));
			pois = cat.getItems();
		}
	}


	/**
	 *  Gets the countryMode attribute of the PoiScreen object
	 *
	 * @return    The countryMode value
	 */
	private boolean isCountryMode() {
		// Mode 0 is the country view with its cities. In that mode pois holds City objects;
		// otherwise it holds Place objects.
		return mode == 0;
	}


	/**
	 *  Drops the loaded map and, outside the country mode, the loaded pois.
	 */
	public final void releaseMap() {
		// mapImage is static and shared by every PoiScreen, so clearing it here affects all of
		// them.
		mapImage = null;
		dataSource.clearSlot(isCountryMode() ? ResourceManager.COUNTRY_MAP : ResourceManager.MAP);
		if (!isCountryMode()) {
			pois = null;
			dataSource.clearSlot(ResourceManager.DOC);
		}
	}


	/**
	 *  Reset the repainter listener so we can update the screen.
	 */
	public final void showNotify() {
		Repainter.setListener(this);
	}


	/**
	 *  Gets the description of the current POI.
	 *
	 * @return    The description.
	 */
	private String getDescription() {
		Assets.debugLog("target = " + super.currentIndex);
		Assets.debugLog("m_poi = " + pois.length);
		// An index past the end gives a fallback text instead of throwing. pois itself must not be
		// null here.
		if (super.currentIndex >= pois.length) {
			return " description not found";
		} else if (isCountryMode()) {
			final City city = (City) pois[super.currentIndex];
			return dataSource.getCurrentCountry().getTitle() + " - " + city.getName();
		} else {
			final Place poi = (Place) pois[super.currentIndex];
			return poi.getName();
		}
	}


	/**
	 *  Process a paint request.
	 *
	 * @param  g  Graphics instance.
	 */
	public final void paint(final Graphics g) {
		// The order matters: background first, then the map, the inactive city markers, the
		// selected marker on top, and the header last so it overlays the map.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (isReady()) {
			drawCell(mapImage, g);
			if (isCountryMode()) {
				paintPois(g);
			}

			this.drawAt(targetX(), targetY(), Assets.poiImage, g);
		} else if (progressBar != null) {
			progressBar.paint(g, this);
		}

		Assets.paintHourglass(g);
		infoPanel.draw(g);
	}


	/**
	 *  Paints the pois for the current selection.
	 *
	 * @param  g  Graphics 
	 */
	private void paintPois(final Graphics g) {
		for (int i = 0; i < pois.length; i++) {
			drawAt(((City) pois[i]).getMapX(), ((City) pois[i]).getMapY(), Assets.poiInactiveImage, g);
		}
	}


	/**
	 *  Deal with key repeats.
	 *
	 * @param  keyCode  Code of the key.
	 */
	protected final void keyRepeated(final int keyCode) {
		// A held key behaves like repeated releases, so the selection keeps stepping while the key
		// is down.
		keyReleased(keyCode);
	}


	/**
	 *  Moves between the pois with left and right outside the country mode.
	 *
	 * @param  keyCode  Key code in the press.
	 */
	protected final void keyPressed(final int keyCode) {
		if (!isReady()) {
			return;
		}

		switch (getGameAction(keyCode)) {
			case LEFT:
				// Outside country mode, left and right change the index on press and only animate
				// the header. The header text is updated on release.
				if (!isCountryMode() && pois != null && pois.length > 1) {
					infoPanel.pressLeft();
					previousIndex();
				}
				break;
			case RIGHT:
				if (!isCountryMode() && pois != null && pois.length > 1) {
					infoPanel.pressRight();
					nextIndex();
				}
				break;

			default:
				break;
		}

		repaint();
		serviceRepaints();
	}


	/**
	 *  Moves the selection or selects the current poi.
	 *
	 * @param  keyCode  Code of the key.
	 */
	protected final void keyReleased(final int keyCode) {
		if (isReady()) {
			switch (getGameAction(keyCode)) {
				case FIRE:
					Assets.debugLog("Fire pressed");
					if (isCountryMode()) {
						// FIRE selects by id, using City in country mode and Place otherwise;
						// isReady above guarantees pois is set.
						guide.selectItem(((City) pois[super.currentIndex]).getId());

					} else {
						guide.selectItem(((Place) pois[super.currentIndex]).getId());
					}
					break;
				case LEFT:
					if (isCountryMode()) {
						// Country mode moves spatially to the nearest city in the pressed
						// direction. Nothing changes if no candidate is found.
						if (findNextPoi(super.currentIndex, Canvas.LEFT)) {
							refreshSelection();
							updateInfo();
						}
					} else {
						if (pois != null && pois.length > 1) {
							infoPanel.releaseLeft();
							updateInfo();
						}
					}
					break;
				case RIGHT:
					if (isCountryMode()) {
						if (findNextPoi(super.currentIndex, Canvas.RIGHT)) {
							updateInfo();
							refreshSelection();
						}
					} else {
						if (pois != null && pois.length > 1) {
							infoPanel.releaseRight();
							updateInfo();
						}
					}
					break;
				case DOWN:
					if (isCountryMode() && findNextPoi(super.currentIndex, Canvas.DOWN)) {
						updateInfo();
						refreshSelection();
					}

					break;
				case UP:
					if (isCountryMode() && findNextPoi(super.currentIndex, Canvas.UP)) {
						updateInfo();
						refreshSelection();
					}

					break;

				default:
					break;
			}
		}

		repaint();
	}


	/**
	 *  Update the info display on the top of the screen.
	 */
	private void updateInfo() {
		infoPanel.setTitle(getDescription());
		infoPanel.resetScroll();
	}


	/**
	 *  Process an event from one of our commands.
	 *
	 * @param  c  Command that was pressed.
	 * @param  s  Screen that generated the event.
	 */
	public final void commandAction(final Command c, final Displayable s) {
		if (c == backCommand) {
			guide.goBack();
		} else if (c == selectCommand && isReady()) {
			// The select command acts only once isReady is true, so pois and the map are both
			// present.
			if (isCountryMode()) {
				guide.selectItem(((City) pois[super.currentIndex]).getId());
			} else {
				guide.selectItem(((Place) pois[super.currentIndex]).getId());
			}
		}
	}


	/**
	 *  Gets the CellBounds parameter of the PoiScreen object
	 *
	 * @return             The CellBounds value
	 */
	protected final int[] computeBounds() {
		Assets.debugLog("Getting current bounding box");
		final int xpos = toPixelX(targetY());
		final int ypos = toPixelY(targetX());
		Assets.debugLog("xpos = " + xpos + "ypos=" + ypos);
		// A box of 10 pixels around the target
		boundingBox[0] = xpos - 10;
		boundingBox[1] = ypos - 10;

		boundingBox[2] = (xpos + 10);
		boundingBox[3] = (ypos + 10);

		return boundingBox;
	}


	/**
	 *  Gets the targetX attribute of the PoiScreen object
	 *
	 * @return    The targetX value
	 */
	private double targetX() {
		if (isCountryMode()) {
			final City city = (City) pois[super.currentIndex];
			return city.getMapX();
		} else {
			// Outside country mode only Place entries have coordinates; any other entry is placed
			// at 0. This branch returns latitude and targetY returns longitude.
			if (pois[super.currentIndex]instanceof Place) {
				final Place p = (Place) pois[super.currentIndex];
				return p.getLatitude();
			}
			return 0;
		}
	}


	/**
	 *  Gets the targetY attribute of the PoiScreen object
	 *
	 * @return    The targetY value
	 */
	private double targetY() {
		if (isCountryMode()) {
			final City city = (City) pois[super.currentIndex];
			return city.getMapY();
		} else {
			if (pois[super.currentIndex]instanceof Place) {
				final Place p = (Place) pois[super.currentIndex];
				return p.getLongitude();
			}
			return 0;
		}
	}


	/**
	 *  Gets the number of cells in this map. This will be the number of pois in
	 *  city mode.
	 *
	 * @return    The number of cells.
	 */
	protected final int cellCount() {
		// Requires pois to be non-null.
		return pois.length;
	}


	/**
	 *  Takes a resource that the loader has delivered.
	 *
	 * @param  resource  The resource constant that has arrived.
	 */
	public final void resourceLoaded(final int resource) {
		progressBar = null;

		// Only DOC, the resource loadPois reads, reloads the pois, before the map that
		// reads them. Other resources only retry the map.
		if (resource == ResourceManager.DOC) {
			loadPois();
		}
		loadMap();
		repaint();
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
	 *  Loading is complete when both the map image and the pois are loaded.
	 *
	 * @return    The ready value
	 */
	private boolean isReady() {
		// Both the map and the pois must be present before painting, key handling or commands take
		// effect.
		if (mapImage == null || pois == null) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 *  Refresh handles moving the selected poi.
	 */
	public final void refresh() {
		if (isReady()) {
			// Called about every 50 ms from the Repainter thread; movement steps only once
			// everything is loaded.
			this.stepMove();
		}

		repaint();
	}


	/**
	 *  Gets the position of the current page in the menu hierarchy.
	 *
	 * @return    The position value
	 */
	public final int getPosition() {
		// Position in the hierarchy: 0 for the country view, 2 for the city view.
		if (isCountryMode()) {
			return 0;
		} else {
			return 2;
		}
	}


	public final void showProgress(final int resourceType, final int contentType, final int stage, final int percent) {
		// The overlay replaces any earlier one and is shown until resourceLoaded clears it.
		progressBar = ProgressOverlay.obtain(resourceType, contentType, stage, percent);
		
		Assets.debugLog("Resource progress type: " + resourceType);
		repaint();
	}



	/**
	 *  Handles loading resources and setting any state.
	 */
	public final void load() {
		Assets.showHourglass();
		// All state is reset before loading so nothing from the previous city survives.
		infoPanel = new HeaderBar("", getWidth(), true, false);
		mapImage = null;
		pois = null;
		progressBar = null;

		// The pois are fetched before the title and the map, because getDescription and loadMap
		// both read them.
		if (isCountryMode()) {
			pois = dataSource.getPois();
		} else {
			Assets.debugLog("about to load - get the first poi");
			loadPois();

		}

		// If no pois have arrived yet, the title falls back to the current city name.
		infoPanel.setTitle(pois == null ? dataSource.getCurrentCity().getName() : getDescription());
		infoPanel.resetScroll();
		loadMap();
		// The view offset is reset only after loadMap has set the new mapping.
		super.positionX = 0;
		super.positionY = 0;
	}


	/**
	 *  Clears up resources which are not required by this screen.
	 */
	public final void unload() {
		mapImage = null;
		pois = null;
		// Only country mode also drops its map slot and data; the other mode keeps slots 1 and 8
		// cached.
		if (isCountryMode()) {
			releaseMap();
		}
	}


	/**
	 *  Gets the nearest poi as if it was the one we wanted.
	 *
	 * @param  target     Currently selected poi.
	 * @param  direction  Direction we want to go in.
	 * @return            true if another poi was found.
	 */
	private boolean findNextPoi(final int target, final int direction) {
		int found = -1;
		double closestDistance = 0;
		System.out.println("start of search");
		// The first entry in the right half-plane is always taken. After that, a nearer entry
		// replaces it only if it also passes the axis ratio test.
		final double centreX = ((City) pois[target]).getMapX();
		final double centreY = ((City) pois[target]).getMapY();

		System.out.println("start of search begin loop length = " + pois.length);
		for (int i = 0; i < pois.length; i++) {

			System.out.println("checking element " + i);
			if (i != target) {
				double currentDistance = 0.0d;
				// Up and down compare mapX and left and right compare mapY, so mapX is the
				// vertical axis here. Entries on the boundary line qualify.
				if (direction == Canvas.UP && ((City) pois[i]).getMapX() >= centreX) {

					currentDistance = distanceSquared(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY());
					if (found == -1 || ((currentDistance < closestDistance) && isMostlyHorizontal(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY()))) {
						closestDistance = currentDistance;
						found = i;
					}

				} else if (direction == Canvas.DOWN && ((City) pois[i]).getMapX() <= centreX) {

					currentDistance = distanceSquared(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY());
					if (found == -1 || ((currentDistance < closestDistance) && isMostlyHorizontal(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY()))) {
						closestDistance = currentDistance;
						found = i;
					}

				} else if (direction == Canvas.LEFT && ((City) pois[i]).getMapY() <= centreY) {

					currentDistance = distanceSquared(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY());
					if (found == -1 || ((currentDistance < closestDistance) && isMostlyVertical(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY()))) {
						closestDistance = currentDistance;
						found = i;
					}

				} else if (direction == Canvas.RIGHT && ((City) pois[i]).getMapY() >= centreY) {

					currentDistance = distanceSquared(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY());
					if (found == -1 || ((currentDistance < closestDistance) && isMostlyVertical(centreX, centreY, ((City) pois[i]).getMapX(), ((City) pois[i]).getMapY()))) {
						closestDistance = currentDistance;
						found = i;
					}
				}
			}
		}

		if (found != -1) {
			super.currentIndex = found;
			return true;
		}

		return false;

	}


	/**
	 *  Gets the distanceSquared attribute of the PoiScreen object
	 *
	 * @param  x1  Description of Parameter
	 * @param  y1  Description of Parameter
	 * @param  x2  Description of Parameter
	 * @param  y2  Description of Parameter
	 * @return     The distanceSquared value
	 */
	private static double distanceSquared(final double x1, final double y1, final double x2, final double y2) {
		// Squared distance is enough for comparing, so no square root is taken.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}


	/**
	 *  Gets the mostlyHorizontal attribute of the PoiScreen object
	 *
	 * @param  x1  x1
	 * @param  y1  y1
	 * @param  x2  x2
	 * @param  y2  y2
	 * @return     The mostlyHorizontal value
	 */
	private static boolean isMostlyHorizontal(final double x1, final double y1, final double x2, final double y2) {
		// True when the x difference is more than 0.6 times the y difference, e.g. dx 3 and dy 4
		// gives 0.75. Equal y gives Infinity, which is true; two identical points give NaN, which
		// is false.
		return ((Math.abs(x1 - x2) / Math.abs(y1 - y2)) > 0.6);
	}


	/**
	 *  Gets the mostlyVertical attribute of the PoiScreen object
	 *
	 * @param  x1  Description of Parameter
	 * @param  y1  Description of Parameter
	 * @param  x2  Description of Parameter
	 * @param  y2  Description of Parameter
	 * @return     The mostlyVertical value
	 */
	private static boolean isMostlyVertical(final double x1, final double y1, final double x2, final double y2) {
		// The mirror of isMostlyHorizontal with the axes swapped; equal x gives Infinity, which is
		// true.
		return ((Math.abs(y1 - y2) / Math.abs(x1 - x2)) > 0.6);
	}
}
