import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The category screen displays the categories of the current city as images
 * in a 3-column wide grid.
 * <p/>
 * Left and right keys select one image back or forward respectively. The up and
 * down keys move to the previous or next three items.
 * <p/>
 * As the user moves from one category to another, the name of the current category is
 * displayed next to the name of the city at the top of the screen.
 * <p/>
 * Pressing fire or [select] opens the selected category; [back] leaves the screen.
 */
public final class CategoryScreen extends Canvas implements CommandListener, Screen
{
    /**
     * Each frame image holds one row of the category sheet. The index is a position in
     * categoryDefs, and there are 12 rows.
     */
    private Image[] frameImages = new Image[12];
    private Image sheet;
    private Sprite[] sprites = new Sprite[12];
    private Command selectCommand, backCommand;
    private RoughGuide guide;
    private HeaderBar statusBar;

    private ProgressOverlay overlay;
    private ResourceManager resources;
    private City city;

    int gridHeight = Config.getCatGridHeight();
    int gridWidth = Config.getCatGridWidth();
    int gridSpacer = Config.getCatGridSpacer();
    int gridYSpacer = Config.getCatGridYSpacer();

    /**
     * Maps a display slot to a categoryDefs index, which is also the sprite index. Its parallel
     * array, categories, is indexed by the same slot.
     */
    int[] visibleIndexes = null;
    int slot, column, row;

    IdName[] categoryDefs;

    /**
     * Frame 0 is the left half of a frame image and is the idle look. Frame 1 is the right half
     * and is the highlighted look.
     */
    private static final int[] idleFrames = {0};
    private static final int[] selectedFrames = {1};


    public CategoryScreen(RoughGuide guide, ResourceManager resourceManager)
    {
        this.guide = guide;
        resources = resourceManager;

        categoryDefs = resources.getCategories();

        statusBar = new HeaderBar("", getWidth(), true);
        backCommand = new Command(Config.getMessage("BACK"), Command.BACK, 1);
        selectCommand = new Command(Config.getMessage("SELECT"), Command.OK, 1);
        selected = 0;

        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Work out which category images to display based on the categories available.
     */
    private void matchCategories(Category[] cats)
    {
        // Slots follow the order of categoryDefs, not the order received from the city data.
        visibleIndexes = new int[cats.length];
        categories = new Category[cats.length];

        Assets.debugLog("Catlistlength = " + cats.length);
        int dispIdx = 0;

        for (int i = 0; i < categoryDefs.length; i++)
        {
            for (int j = 0; j < cats.length; j++)
            {
                // Compares only the low 8 bits, because city category ids carry the city id above
                // them.
                if (Category.getCategoryId(cats[j].getId()) == categoryDefs[i].getId())
                {
                    categories[dispIdx] = cats[j];
                    visibleIndexes[dispIdx++] = i;
                    break;
                }
            }
        }
        // Categories without a definition take no slot, so the slots end at the last match;
        // categories is read only at a slot's index.
        int[] matchedIndexes = new int[dispIdx];
        System.arraycopy(visibleIndexes, 0, matchedIndexes, 0, dispIdx);
        visibleIndexes = matchedIndexes;
    }

    private void loadSheet()
    {
        // Hourglass fixed at screen center
        Assets.hourglassSprite.setPosition((getWidth() >> 1) - (Assets.hourglassSprite.getWidth() >> 1),
                (getHeight() >> 1) - (Assets.hourglassSprite.getHeight() >> 1));

        if (sheet == null)
        {
            // slot 3 holds the category image sheet
            sheet = (Image) resources.fetchResource(ResourceManager.ICONS, 0, this);
            if (sheet != null)
            {
                for (int i = 0; i < sprites.length; i++)
                {
                    // Each frame image is two cells wide and one row high. Drawing the sheet
                    // shifted up by i rows copies row i; with gridHeight 40, row 3 starts at sheet
                    // y 120.
                    frameImages[i] = Image.createImage(gridWidth * 2, gridHeight);
                    Graphics g = frameImages[i].getGraphics();
                    g.drawImage(sheet, 0, -i * gridHeight, Graphics.TOP | Graphics.LEFT);
                    // Frame size gridWidth by gridHeight splits the image into exactly two frames,
                    // idle and selected.
                    sprites[i] = new Sprite(frameImages[i], gridWidth, gridHeight);
                }
            }
            else
            {
                Assets.hourglassSprite.setVisible(true);
            }
        }
    }

    private void loadCity()
    {
        Assets.debugLog("City = " + city);
        // slot 7 holds the current city data
        CityData cityData = (CityData) resources.fetchResource(ResourceManager.CITY, city.getId(), this);
        if (cityData != null)
        {
            matchCategories(cityData.getCategories());
            // selected must already be within the new city's slot count, because it indexes
            // visibleIndexes.
            statusBar.setTitle(categoryDefs[visibleIndexes[selected]].getName() + " - " + city.getName());
        }
        else
        {
            // A null categories keeps hasCategories false, so paint shows the hourglass and keys
            // are ignored until the data arrives.
            categories = null;
            Assets.hourglassSprite.setVisible(true);
            statusBar.setTitle(city.getName());
        }
        statusBar.resetScroll();
    }

    /**
     * Release the category images
     */
    public final void releaseImages()
    {
        sheet = null;
        for (int i = 0; i < sprites.length; i++)
        {
            frameImages[i] = null;
            sprites[i] = null;
        }
        // Freeing slot 3 makes the next loadSheet fetch the sheet again.
        resources.clearSlot(ResourceManager.ICONS);
    }

    public final void clearCategories()
    {
        categories = null;
        resources.clearSlot(ResourceManager.CITY);
    }

    private void addSelectCommand()
    {
        // Any exception from adding the command is discarded, so repeated calls are tolerated.
        try
        {
            addCommand(selectCommand);
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    private void removeSelectCommand()
    {
        try
        {
            removeCommand(selectCommand);
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    public final void showNotify()
    {
        Repainter.setListener(this);
    }

    private void positionSprites()
    {
        // The x position is gridSpacer + column * gridWidth + gridSpacer. With width 50 and spacer
        // 6, the columns fall at x 12, 62 and 112. Rows step by gridHeight + gridYSpacer below the
        // status bar.
        for (slot = 0, column = 0, row = 0; slot < visibleIndexes.length; slot++)
        {
            // Lay out the images in rows of three below the status bar
            sprites[visibleIndexes[slot]].setPosition(
                    gridSpacer + ((column * gridWidth) + gridSpacer),
                    statusBar.getHeight() + 1 + (row * (gridHeight + gridYSpacer))
            );
            // Every sprite is reset to idle first, so only the selected one ends up highlighted.
            sprites[visibleIndexes[slot]].setFrameSequence(idleFrames);

            // Increase column and row as  necessary
            if (++column == 3)
            {
                column = 0;
                row++;
            }
        }

        // Highlight the selected sprite
        sprites[visibleIndexes[selected]].setFrameSequence(selectedFrames);
        Assets.debugLog("END OF PRE RENDER");
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (hasCategories())
        {
            for (slot = 0, column = 0, row = 0; slot < visibleIndexes.length; slot++)
            {
                sprites[visibleIndexes[slot]].paint(g);
            }
            // And paint the selection last
            sprites[visibleIndexes[selected]].paint(g);
        }
        else
        {
            if (overlay != null)
            {
                overlay.paint(g, this);
            }
            Assets.paintHourglass(g);
        }
        statusBar.draw(g);
    }

    protected final void keyPressed(int keyCode)
    {
        // Keys do nothing until both the sheet and the city categories are loaded.
        if (!hasCategories())
        {
            return;
        }
        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
                sprites[visibleIndexes[selected]].setFrameSequence(idleFrames);
                // Up and down clamp at the first and last slot. With 7 slots, Down from slot 5
                // stops at slot 6.
                selected -= 3;
                if (selected < 0)
                {
                    selected = 0;
                }
                updateStatus();
                sprites[visibleIndexes[selected]].setFrameSequence(selectedFrames);
                break;

            case Canvas.DOWN:
                sprites[visibleIndexes[selected]].setFrameSequence(idleFrames);
                selected += 3;
                if (selected >= visibleIndexes.length)
                {
                    selected = visibleIndexes.length - 1;
                }
                updateStatus();
                sprites[visibleIndexes[selected]].setFrameSequence(selectedFrames);
                break;

            case Canvas.LEFT:
                sprites[visibleIndexes[selected]].setFrameSequence(idleFrames);
                selected--;
                // Left and right wrap around the ends instead of clamping.
                if (selected < 0)
                {
                    selected = visibleIndexes.length - 1;
                }
                updateStatus();
                sprites[visibleIndexes[selected]].setFrameSequence(selectedFrames);
                break;

            case Canvas.RIGHT:
                sprites[visibleIndexes[selected]].setFrameSequence(idleFrames);
                selected++;
                if (selected == visibleIndexes.length)
                {
                    selected = 0;
                }
                updateStatus();
                sprites[visibleIndexes[selected]].setFrameSequence(selectedFrames);
                break;

            // open the selected category
            case Canvas.FIRE:
                // categories is indexed by display slot, in step with visibleIndexes.
                guide.showCategory(categories[selected].getId());
                break;
        }
    }

    private void updateStatus()
    {
        statusBar.setTitle(categoryDefs[visibleIndexes[selected]].getName() + " - " + city.getName());
        statusBar.resetScroll();
    }

    private Category[] categories;
    private int selected;

    public final void resetSelection()
    {
        selected = 0;
    }


    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            guide.goBack();
        }
        else if (c == selectCommand)
        {
            if (hasCategories())
            {
                // open the category selected in this screen
                guide.showCategory(categories[selected].getId());
            }
        }
    }

    /**
     * Called when the resource in the given slot may have become available.
     */
    public final void resourceLoaded(int resource)
    {
        // Any arrival drops the progress overlay. The grid is set up only once both resources are
        // present.
        overlay = null;
        if (resource == ResourceManager.ICONS)
        {
            loadSheet();
        }
        else if (resource == ResourceManager.CITY)
        {
            loadCity();
        }
        if (hasCategories())
        {
            positionSprites();
            addSelectCommand();
        }
    }

    /**
     * Passes the value on to the midlet.
     */
    public final void resourceUnavailable(int code)
    {
        guide.resourceUnavailable(code);
    }

    private boolean hasCategories()
    {
        // All 12 sprites are created together, so sprites[0] stands for the whole sheet being
        // loaded.
        return (sprites[0] != null && categories != null);
    }

    public final void refresh()
    {
        super.repaint();
    }

    public final int getPosition()
    {
        return 1;
    }

    /**
     * Show download progress
     */
    public final void showProgress(int downloadType, int contentType, int stage, int percent)
    {
        // Every screen that shows progress shares the same overlay instance.
        overlay = ProgressOverlay.obtain(downloadType, contentType, stage, percent);
        super.repaint();
    }

    /**
     * Show the hourglass and load the current city's categories
     */
    public final void load()
    {
        // Clearing first makes paint show the hourglass. city must be set before loadCity, which
        // reads its id.
        categories = null;
        overlay = null;
        Repainter.setListener(this);
        statusBar.setTitle(resources.getCurrentCity().getName());
        Assets.showHourglass();
        city = resources.getCurrentCity();

        // Select is withheld until categories exist, so the command never acts on an empty grid.
        removeSelectCommand();

        // The sheet and the city data are both requested, because hasCategories needs both.
        loadSheet();
        loadCity();

        if (hasCategories())
        {
            positionSprites();
            addSelectCommand();
        }
    }

    /**
     * Drop the categories and the image sheet
     */
    public final void unload()
    {
        categories = null;
        sheet = null;
        // Note: sprites are unloaded in releaseImages()
    }
}
