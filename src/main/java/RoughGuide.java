import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The city guide's MIDlet: it builds the screens, walks the levels (country map, a country's
 * city map, a city's categories, a category's map, a place) and tells of failed downloads.
 */
public final class RoughGuide extends MIDlet
{
    private Display display;
    private ResourceManager resources;

    /**
     * The language the texts and data were loaded in.
     */
    private String region;

    private ChapterScreen chapterScreen;
    private PoiScreen countryScreen;
    private CategoryScreen categoryScreen;
    private PoiScreen categoryMapScreen;
    private DetailScreen detailScreen;
    private HelpScreen helpScreen;
    private AboutScreen aboutScreen;

    /**
     * The screen shown last, and whether the place was opened straight from the categories.
     */
    private Screen shown;
    private boolean singlePlace;

    protected void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
            Config.setMidlet(this);
            Prefs.load();
            region = Prefs.getRegion();
            resources = ResourceManager.getInstance();
            // A host that starts the guide again without reloading its classes keeps the
            // manager, whose loader the last exit stopped.
            resources.startLoader();
            Repainter.start();
            if (Prefs.canGoBack())
            {
                showScreen(0);
            }
            else
            {
                showLanguages();
            }
        }
        else
        {
            resources.startLoader();
            Repainter.start();
        }
    }

    protected void pauseApp()
    {
        Repainter.stop();
        resources.stopLoader();
    }

    protected void destroyApp(boolean unconditional)
    {
        Repainter.stop();
        if (resources != null)
        {
            resources.stopLoader();
        }
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Goes on after a language was chosen or the terms were accepted: a new language reloads the
     * texts and data; then the help pages and terms until they are accepted, else the country map.
     */
    public void showScreen(int screen)
    {
        if (shown == helpScreen && helpScreen != null)
        {
            Prefs.accept();
        }
        if (!Prefs.getRegion().equals(region))
        {
            region = Prefs.getRegion();
            leave();
            resources.reload();
            chapterScreen = null;
            countryScreen = null;
            categoryScreen = null;
            categoryMapScreen = null;
            detailScreen = null;
            helpScreen = null;
            aboutScreen = null;
        }
        if (Prefs.isAccepted())
        {
            show(level(-1));
        }
        else
        {
            showHelp();
        }
    }

    /**
     * The country map, which needs the terms accepted; without them the guide closes.
     */
    public void showMain()
    {
        if (Prefs.isAccepted())
        {
            show(level(-1));
        }
        else
        {
            exit();
        }
    }

    public void back()
    {
        showMain();
    }

    public void showHelp()
    {
        if (helpScreen == null)
        {
            helpScreen = new HelpScreen(this, resources);
        }
        helpScreen.showFirstPage();
        show(helpScreen);
    }

    public void showAbout()
    {
        if (aboutScreen == null)
        {
            aboutScreen = new AboutScreen(this);
        }
        show(aboutScreen);
    }

    public void showLanguages()
    {
        leave();
        display.setCurrent(new LanguageScreen(this));
    }

    public void openChapter(int countryId)
    {
        resources.setSlot(0, countryId);
        ((TileMapCanvas) level(0)).reset();
        show(countryScreen);
    }

    /**
     * A city from the country map, or a place from a category's map.
     */
    public void selectItem(int id)
    {
        if (shown == countryScreen)
        {
            resources.setSlot(1, id);
            ((CategoryScreen) level(1)).resetSelection();
            show(categoryScreen);
        }
        else if (shown == categoryMapScreen)
        {
            openPlace(id);
        }
    }

    /**
     * Opens a category (a city-tagged id); a category with a single place opens that place.
     */
    public void showCategory(int categoryId)
    {
        resources.setSlot(2, categoryId);
        singlePlace = resources.checkSinglePlace(categoryId);
        if (singlePlace)
        {
            Category category = (Category) resources.getResource(ResourceManager.DOC, categoryScreen);
            openPlace(category.getItems()[0].getId());
        }
        else
        {
            ((TileMapCanvas) level(2)).reset();
            show(categoryMapScreen);
        }
    }

    private void openPlace(int placeId)
    {
        resources.setSlot(3, placeId);
        show(level(3));
    }

    /**
     * One level up, dropping any download under way.
     */
    public void goBack()
    {
        resources.clearJobs();
        int position = shown.getPosition();
        if (position == 3 && singlePlace)
        {
            position = 2;
        }
        if (position == 1)
        {
            categoryScreen.releaseImages();
            categoryScreen.clearCategories();
        }
        show(level(position - 1));
    }

    public void openUrl(String url)
    {
        try
        {
            platformRequest(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A download failed with the code: the user is told, then sees the screen again, from which
     * Back goes on.
     */
    public void resourceUnavailable(int code)
    {
        Alert alert = new Alert(null, Config.getMessage("DOWNLOAD_FAILED") + " (" + code + ")", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, (Displayable) shown);
    }

    /**
     * The screen of a level (as Screen.getPosition gives it), built when first asked for.
     */
    private Screen level(int position)
    {
        switch (position)
        {
            case -1:
                if (chapterScreen == null)
                {
                    chapterScreen = new ChapterScreen(this, resources);
                }
                return chapterScreen;
            case 0:
                if (countryScreen == null)
                {
                    countryScreen = new PoiScreen(this, resources, 0);
                }
                return countryScreen;
            case 1:
                if (categoryScreen == null)
                {
                    categoryScreen = new CategoryScreen(this, resources);
                }
                return categoryScreen;
            case 2:
                if (categoryMapScreen == null)
                {
                    categoryMapScreen = new PoiScreen(this, resources, 2);
                }
                return categoryMapScreen;
            default:
                if (detailScreen == null)
                {
                    detailScreen = new DetailScreen(this, resources);
                }
                return detailScreen;
        }
    }

    private void show(Screen next)
    {
        leave();
        shown = next;
        next.load();
        display.setCurrent((Displayable) next);
    }

    private void leave()
    {
        if (shown != null)
        {
            shown.unload();
            shown = null;
        }
    }
}
