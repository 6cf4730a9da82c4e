/*
 * Parses category id and name pairs from a CSV source. A first one-field record gives the count,
 * then readRecords fills that many IdName entries from two-field records. Any bad record stops the
 * whole read with a RuntimeException.
 */
import java.io.IOException;

/**
 * Reads Category data from flat files packaged with the Midlet.
 */
public final class CategoryReader
{
    /**
     * Methods will read from this reader.
     */
    protected CsvReader source;


    public CategoryReader(CsvReader source)
    {
        this.source = source;
    }

    public final IdName[] readCategories()
            throws IOException
    {
        // Read number of categories
        String[] count = new String[1];
        source.readRecord(count);
        // A count that is not a number throws NumberFormatException to the caller.
        int num = Integer.parseInt(count[0]);

        IdName[] res = new IdName[num];
        // Each category record has exactly two fields: the numeric id, then the name.
        readRecords(res, 2);
        return res;
    }

    private static Object parseCategory(String[] rec)
    {
        int id = Integer.parseInt(rec[0]);
        String name = rec[1];
        return new IdName(id, name);
    }

    private void readRecords(Object[] results, int fields)
    {
        String[] rec = new String[fields];

        for (int i = 0; i < results.length; ++i)
        {
            try
            {
                // Running out of input also fails here, because the reader's end-of-input result
                // does not equal the field count.
                if (source.readRecord(rec) != fields)
                {
                    throw new RuntimeException("Unexpected number of properties at line ");
                }
                results[i] = parseCategory(rec);
            }

            catch (Exception e)
            {
                // Parse failures and field-count mismatches both end up wrapped in one
                // RuntimeException, and the rest of the array stays unfilled.
                throw new RuntimeException(new StringBuffer().append("Error reading property file ").append(e).toString());
            }
        }
    }

}
