/*
 * Shows a map with the selected chapter highlighted and its wrapped title framed by four arrows,
 * and moves the selection across a grid with the arrow keys. The grid comes from the resource
 * manager's block index and the cells from its country list. The inherited grid methods move
 * currentIndex, after which layoutText rewraps the title. Images load through load(), either at
 * once or later through resourceLoaded, and until both are present paint shows an hourglass and
 * keys are ignored. Both images are static, so every instance shares them and unload() drops them
 * for all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen on which the user picks a chapter with the arrow keys.
 */
public final class ChapterScreen extends TileMapCanvas implements CommandListener, Screen {

	/**
	 * Exit, help, language and about are added in the constructor. cmdSelect is added only once
	 * both images exist, and load() removes it again.
	 */
	private Command cmdExit;
	private Command cmdSelect;
	private Command cmdHelp;
	private Command cmdLang;
	private Command cmdAbout;
	
	private RoughGuide guide;
	/**
	 * Static, so shared by every instance; imagesLoaded checks both, and releaseImages nulls both
	 * and clears their resource slots.
	 */
	private static Image backgroundImage;
	private static Image tileImage;
	private ResourceManager resources;
	
	/**
	 * Set in keyPressed, cleared in keyReleased and read by paint to light the matching arrow and
	 * tint the title; volatile so paint sees the latest write.
	 */
	private volatile boolean downPressed;
	private volatile boolean upPressed;
	private volatile boolean rightPressed;
	private volatile boolean leftPressed;

	/**
	 * Holds left, top, right, bottom of the current chapter; computeBounds refills and returns
	 * this same array, so a returned value changes on the next call.
	 */
	int[] cursorBounds = new int[4]; // temp value for the currently acting bounds
	/**
	 * Passed to setGrid; layout[2][0] gives the starting cell.
	 */
	int[][] layout;

	/**
	 * Indexed by the grid's currentIndex; each entry's own getIndex is what openChapter receives.
	 */
	private PageInfo[] chapters;
	/**
	 * Title of the current chapter as wrapped by layoutText; maxLineWidth is its widest line in
	 * pixels and places the right, up and down arrows.
	 */
	private String[] lines;
	private int maxLineWidth;
	private static final Font font = Assets.getFontForSize("EuroMap");
	/**
	 * Spacing of the title rows, also used to place the arrows.
	 */
	private static final int lineHeight = font.getHeight();
	
	public ChapterScreen(RoughGuide guide, ResourceManager resources) {
		super();
		this.guide = guide;
		this.resources = resources;
		
		this.cmdExit = new Command(Config.getMessage("EXIT"), Command.EXIT, 1);
		this.cmdSelect = new Command(Config.getMessage("SELECT"), Command.OK, 1);
		this.cmdHelp = new Command(Config.getMessage("HELP"), Command.HELP, 1);
		this.cmdLang = new Command(Config.getMessage("LANG"), Command.SCREEN, 2);
		this.cmdAbout = new Command(Config.getMessage("ABOUT"), Command.SCREEN, 3);
		this.addCommand(cmdExit);
		this.addCommand(cmdHelp);
		this.addCommand(cmdLang);
		this.addCommand(cmdAbout);
		this.chapters = this.resources.getCountries();
		this.layout = this.resources.getBlockIndex();

		setGrid(this.layout, 0, 2);
		this.setCommandListener(this);
		// computeBounds and layoutText both read the chapter at currentIndex, so currentIndex must
		// be set before them.
		currentIndex = layout[2][0];
		cellBounds = computeBounds();
		layoutText();
	}
	
	private void loadImages() {
		// fetchResource may return null; resourceLoaded then refetches the slot and completes the load.
		if (backgroundImage == null) {
			backgroundImage = (Image) resources.fetchResource(ResourceManager.EUROPE_MAP, 0, this);
		}
		
		if (tileImage == null) {
			tileImage = (Image) resources.fetchResource(ResourceManager.BLOCKS, 0, this);
		}
			
		if (tileImage == null || backgroundImage == null) {
			Assets.showHourglass();
			// Centres the hourglass at half the canvas size minus half the sprite size, e.g. width
			// 176 and sprite width 32 gives x 72.
			Assets.hourglassSprite.setPosition(((this.getWidth() >> 1) - (Assets.hourglassSprite.getWidth() >> 1)), ((this.getHeight() >> 1) - (Assets.hourglassSprite.getHeight() >> 1)));
		} else {
			repaint();
			// Any exception from addCommand is ignored; select appears only once both images are
			// present.
			try {
				this.addCommand(cmdSelect);
			} catch (Exception e) {
				// do nothing
			}
		}
	}
	
	private void releaseImages() {
		// Nulling the statics makes imagesLoaded false for every instance, so paint shows the
		// hourglass until load() runs again.
		backgroundImage = null;
		tileImage = null;
		resources.clearSlot(ResourceManager.EUROPE_MAP);
		resources.clearSlot(ResourceManager.BLOCKS);
	}
	
	public void showNotify() {
		// Each time the canvas is shown it registers itself with Repainter as listener.
		Repainter.setListener(this);
	}
	
	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(font);
		g.setColor(0xff, 0, 0);
		
		if (imagesLoaded()) {
			if (backgroundImage != null) {
				drawCell(backgroundImage, g);
			}
			
			PageInfo chapter = currentChapter();
			if (tileImage != null) {
				// -1 in bounds[2] or bounds[3] means no tile region for this chapter, so only its
				// outline is drawn in black; otherwise the tileImage region at (bounds[2],
				// bounds[3]) sized bounds[4] by bounds[5] is drawn at (bounds[0], bounds[1]).
				if (chapter.getBounds()[2] == -1 ||
					chapter.getBounds()[3] == -1) {
					g.setColor(0, 0, 0);
					drawBounds(g);
				} else {
					drawRegionAt(tileImage, chapter.getBounds()[2], chapter.getBounds()[3],
						chapter.getBounds()[4], chapter.getBounds()[5], 0, 
						chapter.getBounds()[0], chapter.getBounds()[1],
						Graphics.TOP | Graphics.LEFT, g);		
				}
			} else {
				g.setColor(0, 0, 0);
				drawBounds(g);
			}

			g.setColor(0, 0, 0);
			// Draws the title nine times at x 13..15 and y 11..13 around the final position (14,
			// 12), leaving a 1-pixel black outline under the coloured text drawn next.
			for (int i = 1; i < 4; i++) {
				for (int j = 1; j < 4; j++) {
					for (int k = 0; k < lines.length; k++) {
						g.drawString(lines[k],
								i + 12,
								j + (k * lineHeight) + 10,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// The title is orange (240, 127, 36) while any arrow key is held, white otherwise.
			g.setColor((leftPressed || rightPressed || upPressed || downPressed) ? 240 : 255, 
					(leftPressed || rightPressed || upPressed || downPressed) ? 127 : 255,
					(leftPressed || rightPressed || upPressed || downPressed) ? 36 : 255);
			for (int k = 0; k < lines.length; k++) {
				g.drawString(lines[k],
						14,
						12 + (k * lineHeight),
						Graphics.TOP | Graphics.LEFT);
			}			
			
			// Left and right arrows sit at the vertical middle of the text block: with lineHeight
			// 12 and two lines, y = 12 + 12 = 24. The right arrow's base at maxLineWidth + 18
			// clears the text end at 14 + maxLineWidth by 4 pixels.
			drawArrow(g, 0, ((lineHeight * lines.length) >> 1) + 12, 10, Canvas.LEFT, leftPressed);
			drawArrow(g, maxLineWidth + 28, ((lineHeight * lines.length) >> 1) + 12, 10, Canvas.RIGHT, rightPressed);
			drawArrow(g, (maxLineWidth >> 1) + 4 + 10, 0, 10, Canvas.UP, upPressed);
			// The tip lies 12 pixels below the last row, so the 10-pixel-high arrow's base is 2
			// pixels under the text.
			drawArrow(g, (maxLineWidth >> 1) + 14, 12 + (lineHeight * lines.length) + 12, 10, Canvas.DOWN, downPressed);
			
		} else {
			Assets.paintHourglass(g);
		}
	}
	
	/**
	 * Draws a black triangle with its tip at (x, y) and its base size pixels away, then a triangle
	 * 1 pixel inside it, orange when pressed and white otherwise, leaving a black border. Codes
	 * other than the four directions draw nothing.
	 */
	private static void drawArrow(Graphics g, int x, int y, int size, int code, boolean pressed) {
		switch (code) {
		case Canvas.UP:
			g.setColor(0, 0, 0);
			g.fillTriangle(x, y, x - (size >> 1), y + size, x + (size >> 1), y + size);
			g.setColor((pressed) ? 240 : 255, (pressed) ? 127 : 255, (pressed) ? 36 : 255);
			g.fillTriangle(x, y + 1, x + 1 - (size >> 1), y + size - 1, x + (size >> 1) - 1, y + size - 1);
			break;
		case Canvas.LEFT:
			g.setColor(0, 0, 0);
			g.fillTriangle(x, y, x + size, y - (size >> 1), x + size, y + (size >> 1));
			g.setColor((pressed) ? 240 : 255, (pressed) ? 127 : 255, (pressed) ? 36 : 255);
			g.fillTriangle(x + 1, y, x + size - 1, y - (size >> 1) + 1, x + size - 1, y + (size >> 1) - 1);
			break;
		case Canvas.RIGHT:
			g.setColor(0, 0, 0);
			g.fillTriangle(x, y, x - size, y - (size >> 1), x - size, y + (size >> 1));
			g.setColor((pressed) ? 240 : 255, (pressed) ? 127 : 255, (pressed) ? 36 : 255);
			g.fillTriangle(x - 1, y, x - size + 1, y - (size >> 1) + 1, x - size + 1, y + (size >> 1) - 1);
			break;
		case Canvas.DOWN:
			g.setColor(0, 0, 0);
			g.fillTriangle(x, y, x - (size >> 1), y - size, x + (size >> 1), y - size);
			g.setColor((pressed) ? 240 : 255, (pressed) ? 127 : 255, (pressed) ? 36 : 255);
			g.fillTriangle(x, y - 1, x + 1 - (size >> 1), y - size + 1, x + (size >> 1) - 1, y - size + 1);
			break;
		}
	}
	
    protected final void keyRepeated(int keyCode) {
        // Auto-repeat counts as repeated presses, so holding an arrow keeps stepping through the
        // grid.
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
    	if (imagesLoaded()) {
    		// Each key moves along the grid in its own direction and sets its own flag. For
    		// example, LEFT calls moveLeft and sets leftPressed, which lights the left-pointing
    		// arrow.
    		switch (getGameAction(keyCode)) {
    		case Canvas.UP:
    			moveUp();
				layoutText();
    			upPressed = true;
    			break;
    		case Canvas.DOWN:
    			moveDown();
    			layoutText();
    			downPressed = true;
    			break;
    		case Canvas.RIGHT:
    			moveRight();
    			layoutText();
    			rightPressed = true;
    			break;
    		case Canvas.LEFT:
    			moveLeft();
    			layoutText();
    			leftPressed = true;
    			break;
    		}
    		// serviceRepaints makes the move visible before the handler returns.
    		this.repaint();
    		this.serviceRepaints();
    	}
    }
    
    protected final void keyReleased(int keyCode) {
    	if (imagesLoaded()) {
    		switch (getGameAction(keyCode)) {
    		case Canvas.UP:
    			upPressed = false;
    			break;
    		case Canvas.DOWN:
    			downPressed = false;
    			break;
    		case Canvas.RIGHT:
    			rightPressed = false;
    			break;
    		case Canvas.LEFT:
    			leftPressed = false;
    			break;
    		// FIRE acts only on release; keyPressed does nothing for it but repaint.
    		case Canvas.FIRE:
    			openSelected();
    			break;
    		}
        	this.repaint();
    	}
    }
    	
    private void openSelected() {
    	if (imagesLoaded()) {
    		// Maps the grid position to the chapter's own index before handing it to the guide.
    		guide.openChapter(chapters[this.currentIndex].getIndex());
    	}
    }
        
	public void commandAction(Command cmd, Displayable displayable) {
		// cmdSelect is present only while both images are loaded, and openSelected checks them
		// again.
		if (cmd == cmdExit) {
			guide.exit();
		} else if (cmd == cmdSelect) {
			openSelected();
		} else if (cmd == cmdHelp) {
			guide.showHelp();
		} else if (cmd == cmdLang) {
			guide.showLanguages();
		} else if (cmd == cmdAbout) {
			guide.showAbout();
		}
		repaint();
	}
	
	/**
	 * Turns the chapter's x, y (bounds[0], bounds[1]) and width, height (bounds[4], bounds[5])
	 * into edges: x 40, y 30, w 20, h 10 gives 40, 30, 60, 40.
	 */
	protected final int[] computeBounds() {
		int[] currentBounds = currentChapter().getBounds();
		cursorBounds[0] = currentBounds[0];
		cursorBounds[1] = currentBounds[1];
		cursorBounds[2] = cursorBounds[0] + currentBounds[4];
		cursorBounds[3] = cursorBounds[1] + currentBounds[5];
		return cursorBounds;
	}
	
	protected final int cellCount() {
		// One grid cell per chapter.
		return this.chapters.length;
	}
	
	public void resourceLoaded(int code) {
		// Only the slot named by code is refetched and the other keeps what it holds, so the
		// select command is added when the second of the two arrives.
		if (code == ResourceManager.EUROPE_MAP) {
			backgroundImage = (Image) resources.fetchResource(ResourceManager.EUROPE_MAP, 0, this);
		}
		if (code == ResourceManager.BLOCKS) {
			tileImage = (Image) resources.fetchResource(ResourceManager.BLOCKS, 0, this);
		}
		if (imagesLoaded()) {
			repaint();
			try {
				this.addCommand(cmdSelect);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Logs, then passes the code on when a guide is set.
	 */
	public void resourceUnavailable(int code) {
		Assets.debugLog("resource unavailable");
		if (guide != null) {
			guide.resourceUnavailable(code);
		}
	}
	
	/**
	 * Static because the images are static: the answer is the same for every instance.
	 */
	private static boolean imagesLoaded() {
		return (tileImage != null && backgroundImage != null);
	}
	
	private PageInfo currentChapter() {
		return chapters[this.currentIndex];
	}
	
	private void layoutText() {
		// The text is drawn from x 14 and the right arrow's tip 14px after the widest line, so
		// lines up to width - 29 keep the tip on screen.
		this.lines = TextUtil.wrap(currentChapter().getTitle(), 
				font, 
				this.getWidth() - 29,
				this.getWidth() - 29);
		this.maxLineWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			this.maxLineWidth = Math.max(this.maxLineWidth, font.stringWidth(lines[i]));
		}
	}
	
	public void refresh() {
		// Once both images are loaded it advances the inherited movement by one step; otherwise it
		// repaints so the hourglass is redrawn.
		if (imagesLoaded()) {
			stepMove();
		} else {
			repaint();
		}
	}
	
	/**
	 * Not tied to a position, so this always returns -1.
	 */
	public int getPosition() {
		return -1;
	}

	public void showProgress(int resource, int contentType, int stage, int percent) {
	}
	
	public void load() {
		try {
			// cmdSelect is removed first so it stays hidden until loadImages or resourceLoaded
			// finds both images; exceptions from removeCommand are ignored.
			this.removeCommand(cmdSelect);
		} catch (Exception e) {
			// do nothing
		}
		loadImages();	
	}

	public void unload() {
		releaseImages();
		// Asks the VM to reclaim the released images.
		System.gc();
	}
	
}
