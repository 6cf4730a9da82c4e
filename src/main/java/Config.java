/*
 * Loads the app's configuration. Messages, countries and categories come from per-region CSV
 * resources under /resources/config. Country overlays and the nav grid come from fixed resource
 * paths. Single values come from the MIDlet's application properties, falling back to an in-memory
 * cache. setMidlet must run before any property is read. loadCountries must run before
 * loadNavGrid, because the grid stores positions in the array it returns.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Caches material that may be used by various screens.
 */
public final class Config
{
    /**
     * clearCaches empties these tables, whose locks the readers hold. Messages then reload on the
     * next getMessage.
     */
    private static Hashtable cache = new Hashtable(), messages = new Hashtable();
    /**
     * getProperty dereferences this field, so a read before setMidlet throws NullPointerException.
     */
    private static RoughGuide midlet;

    public static void clearCaches()
    {
        // Emptying the messages table makes the next getMessage reload the whole message file.
        cache.clear();
        messages.clear();
        System.gc();
    }

    public static String getProperty(String key)
    {
        String entry;

        // An application property wins over a cached value under the same key; the cache is
        // consulted only when the property is absent.
        if ((entry = midlet.getAppProperty(key)) != null)
        {
            return entry;
        }
        synchronized (cache)
        {
            return (String) cache.get(key);
        }
    }

    public static void putCache(String key, Object val)
    {
        synchronized (cache)
        {
            cache.put(key, val);
        }
    }

    public static String getMessage(String mesKey)
    {
        synchronized (messages)
        {
            // The file is loaded lazily while the lock is held, so two first callers cannot load
            // it twice. If the file yields no two-field lines, the table stays empty and every
            // call reloads it. A missing key returns null.
            if (messages.isEmpty())
            {
                loadMessages(messages, getConfigPath("Messages"));
            }
            return (String) messages.get(mesKey);
        }
    }

    private static void loadMessages(Hashtable messageSet, String fileName)
    {
        // The path begins with a slash, so the lookup is absolute whichever class performs it.
        InputStream in = messageSet.getClass().getResourceAsStream(fileName);

        if (in == null)
        {
            throw new RuntimeException(new StringBuffer().append("Resource ").append(fileName).append(" not found").toString());
        }
        CsvReader reader = new CsvReader(in);
        // Each line is a key=value record.
        reader.setDelimiter("=");
        try
        {
            int num;
            String[] row = new String[2];
            while ((num = reader.readRecord(row)) != -1)
            {
                // Records that do not split into exactly two fields are skipped.
                if (num == 2)
                {
                    messageSet.put(row[0], row[1]);
                }
            }
        }
        catch (Exception e)
        {
            // Any read failure surfaces as a RuntimeException that names the file.
            throw new RuntimeException(new StringBuffer().append("Error reading config file: ").append(fileName).toString());
        }
        finally
        {
            try
            {
                reader.close();
                System.gc();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Countries are read first, then the overlay file fills in each one's bounds and map metrics. An
     * error in either phase aborts with a RuntimeException.
     */
    public static synchronized PageInfo[] loadCountries()
    {
        Assets.debugLog("Reading countries");

        String configFile;
        PageInfo[] countries;
        CsvReader reader = null;

        try
        {
            // For region R this opens /resources/config/R/Country_R.
            configFile = getConfigPath("Country");
            reader = openResource(configFile);
            CountryReader countryReader = new CountryReader(reader);

            // The count comes first, then that many country records are read.
            int count = countryReader.readCount();
            countries = countryReader.readCountries(count);
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer().append("Error reading country configuration: ").append(e)
                    .toString());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                    // Clearing the reader means the overlay phase's finally block skips it if
                    // opening the overlay file fails.
                    reader = null;
                    System.gc();
                }
                catch (IOException e)
                {
                }
            }
        }

        try
        {
            Assets.debugLog("Reading country overlays");
            // For example, a nominal height of 320 gives
            // /resources/images/320/Country_Overlays_320. If the property is missing, StringBuffer
            // appends the text null.
            configFile = new StringBuffer().append("/resources/images/").append(Config.getNominalScreenHeight())
                    .append("/Country_Overlays_").append(Config.getNominalScreenHeight()).toString();

            reader = openResource(configFile);
            String[] rec = new String[12];

            int index;
            while ((reader.readRecord(rec)) != -1)
            {
                // The first field is a country id, which is mapped to its array position. An
                // unknown id throws and aborts the load through the catch below.
                index = findCountryIndex(countries, Integer.parseInt(rec[0]));
                parseOverlay(countries, rec, index);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer().append("Error reading overlay configuration: ").append(e)
                    .toString());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                    System.gc();
                }
                catch (IOException e)
                {
                }
            }
        }
        return countries;
    }

    /**
     * Returns the array position of the country whose getIndex equals the id, not the id itself.
     */
    private static int findCountryIndex(PageInfo[] countries, int id)
    {
        for (int i = 0; i < countries.length; i++)
        {
            if (countries[i].getIndex() == id)
            {
                return i;
            }
        }
        // This exception propagates into the caller's catch, which rewraps it.
        throw new RuntimeException(new StringBuffer().append("Country ").append(id).append(" not found").toString());
    }

    private static void parseOverlay(PageInfo[] countries, String[] rec, int index)
    {
        // Fields 1 to 6 are integers. A bad value throws NumberFormatException outside the inner
        // try, and loadCountries wraps it.
        int x = Integer.parseInt(rec[1]);
        int y = Integer.parseInt(rec[2]);
        int tileX = Integer.parseInt(rec[3]);
        int tileY = Integer.parseInt(rec[4]);
        int width = Integer.parseInt(rec[5]);
        int height = Integer.parseInt(rec[6]);
        // Order in the array: the position, the tile's position, then width and height.
        countries[index].setBounds(new int[]{x, y, tileX, tileY, width, height});

        // Fields 7 to 10 are doubles. The error message reports the array position, not the
        // country id.
        try
        {
            double top = Double.parseDouble(rec[7]);
            double left = Double.parseDouble(rec[8]);
            double bottom = Double.parseDouble(rec[9]);
            double right = Double.parseDouble(rec[10]);
            countries[index].setMapMetrics(new double[]{top, left, bottom, right});
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer().append("exception on reading county coords for county ")
                    .append(index).append(" exception is").append(e).toString());
        }
    }

    /**
     * The first record gives the width and height. Each following record is one row of country
     * ids, stored as array positions in grid[row][column], so countries must come from
     * loadCountries.
     */
    public static synchronized int[][] loadNavGrid(PageInfo[] countries)
    {
        Assets.debugLog("Reading country nav grid");
        CsvReader reader = null;
        int[][] grid;

        try
        {
            reader = openResource("/resources/config/Country_Nav");

            String[] rec = new String[2];
            reader.readRecord(rec);
            int width = Integer.parseInt(rec[0]);
            int height = Integer.parseInt(rec[1]);
            grid = new int[height][width];
            // The record buffer is resized so each row reads exactly width fields.
            rec = new String[width];
            // Input that ends early leaves the remaining rows at zero, which is position 0 in
            // countries.
            for (int i = 0; i < height && (reader.readRecord(rec) != -1); i++)
            {
                for (int j = 0; j < width; j++)
                {
                    grid[i][j] = findCountryIndex(countries, Integer.parseInt(rec[j]));
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer().append("Error reading country nav: ").append(e).toString());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                    System.gc();
                }
                catch (IOException e)
                {
                }
            }
        }

        return grid;
    }

    /**
     * Reads the region's category file through CategoryReader and wraps any failure in a
     * RuntimeException.
     */
    public static synchronized IdName[] loadCategories()
    {
        IdName[] cats;
        CsvReader reader = null;

        try
        {
            String catFileName = getConfigPath("Category");
            reader = openResource(catFileName);
            CategoryReader catReader = new CategoryReader(reader);
            cats = catReader.readCategories();
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer().append("Error reading category configuration: ").append(e)
                    .toString());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                    System.gc();
                }
                catch (IOException e)
                {
                }
            }
        }

        return cats;
    }

    private static CsvReader openResource(String name)
    {
        // A missing resource fails at once with a named error instead of returning a reader over
        // nothing.
        InputStream in = name.getClass().getResourceAsStream(name);
        if (in == null)
        {
            throw new RuntimeException(new StringBuffer().append("Resource ").append(name).append(" not found").toString());
        }
        return new CsvReader(in);
    }

    private static String getConfigPath(String name)
    {
        // For example, name Category with region R gives /resources/config/R/Category_R.
        return new StringBuffer().append("/resources/config/").append(getRegion()).append("/").append(name).append('_')
                .append(getRegion()).toString();
    }

    public static String getServerUrl()
    {
        return getProperty("ServerURL");
    }

    public static String getHelpUrl()
    {
        return getProperty("HelpURL");
    }

    public static String getRegion()
    {
        return Prefs.getRegion();
    }

    public static String getVersion()
    {
        return getProperty("MIDlet-Version");
    }

    public static String getScreenWidth()
    {
        return getProperty("ScreenWidth");
    }

    public static String getScreenHeight()
    {
        return getProperty("ScreenHeight");
    }

    public static String getNominalScreenHeight()
    {
        return getProperty("NomScnHt");
    }

    public static void setMidlet(RoughGuide newMidlet)
    {
        midlet = newMidlet;
    }

    public static int getCatGridHeight()
    {
        try
        {
            // A missing property passes null to parseInt, which throws NumberFormatException, so
            // the default of 40 is used. The other grid getters fall back the same way.
            return Integer.parseInt(getProperty("CatGridHt"));
        }
        catch (NumberFormatException e)
        {
        }
        return 40;
    }

    public static int getCatGridWidth()
    {
        try
        {
            return Integer.parseInt(getProperty("CatGridWd"));
        }
        catch (NumberFormatException e)
        {
        }
        return 50;
    }

    public static int getCatGridSpacer()
    {
        try
        {
            return Integer.parseInt(getProperty("CatGridSpacer"));
        }
        catch (NumberFormatException e)
        {
        }
        return 6;
    }

    public static int getCatGridYSpacer()
    {
        try
        {
            return Integer.parseInt(getProperty("CatGridYSpacer"));
        }
        catch (NumberFormatException e)
        {
        }
        return 0;
    }

    public static int getCallKey()
    {
        try
        {
            return Integer.parseInt(getProperty("CALL_KEY"));
        }
        catch (NumberFormatException e)
        {
        }
        // Used when CALL_KEY is missing or not a number.
        return -10;
    }

}
