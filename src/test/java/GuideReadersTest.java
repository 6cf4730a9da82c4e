/*
 * Feeds in-memory UTF-8 text to CsvReader, and to the CountryReader and CategoryReader built on
 * it, then checks each parsed record and that malformed input makes a reader throw. Every case
 * builds its reader through csv(). The error cases go through assertFails, which passes when the
 * action throws any Exception.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The bundled files' readers: CsvReader's records, CountryReader and CategoryReader with their
 * error paths.
 */
public class GuideReadersTest {

    /**
     * Encodes as UTF-8, so a character such as é reaches the reader as a multi-byte sequence that
     * it must decode back into one char.
     */
    static CsvReader csv(String text) throws Exception {
        return new CsvReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void csvSplitsOnEveryDelimiterCharacterAndDropsExcessFields() throws Exception {
        // With ",;" as the delimiter, ';' and ',' both split, so "a;b,c" gives three fields. With
        // "=" alone, "key=va,lue" gives 2 fields and keeps the comma. "x,y,z" read into a 2-slot
        // array returns 2 and drops z. "a," returns 1, so an empty last field is not counted. The
        // end of input gives -1.
        CsvReader reader = csv("a;b,c\nkey=va,lue\nx,y,z\na,\n");
        // The delimiter can change between calls, and it applies to the next readRecord.
        reader.setDelimiter(",;");
        String[] row = new String[3];
        assertEquals(3, reader.readRecord(row));
        assertArrayEquals(new String[] {"a", "b", "c"}, row);
        reader.setDelimiter("=");
        assertEquals(2, reader.readRecord(row));
        assertEquals("va,lue", row[1]);
        reader.setDelimiter(",");
        String[] two = new String[2];
        assertEquals(2, reader.readRecord(two));
        assertArrayEquals(new String[] {"x", "y"}, two);
        assertEquals(1, reader.readRecord(two));
        assertEquals("a", two[0]);
        assertEquals(-1, reader.readRecord(two));
    }

    @Test
    public void csvReadsCrLfAndLongLines() throws Exception {
        StringBuilder longField = new StringBuilder();
        // Builds 5000 letters cycling a to z, so one field is far longer than the other lines and
        // must still come back whole.
        for (int i = 0; i < 5000; i++) {
            longField.append((char) ('a' + i % 26));
        }
        CsvReader reader = csv("1,2\r\n\r\n" + longField + ",end\r\n3,\u00e9\r\n");
        String[] row = new String[2];
        assertEquals(2, reader.readRecord(row));
        assertArrayEquals(new String[] {"1", "2"}, row);
        // The empty CRLF line between records is skipped: this call returns the long line, not an
        // empty record.
        assertEquals(2, reader.readRecord(row));
        assertEquals(longField.toString(), row[0]);
        assertEquals("end", row[1]);
        assertEquals(2, reader.readRecord(row));
        assertArrayEquals(new String[] {"3", "\u00e9"}, row);
        assertEquals(-1, reader.readRecord(row));
    }

    @Test
    public void csvReadsAStreamThatReportsPartOfItsBytesUpToALastLineWithoutBreak() throws Exception {
        // available() of a sequence reports only its first part, as a network stream may.
        CsvReader reader = new CsvReader(new java.io.SequenceInputStream(
                new ByteArrayInputStream("1,a\n".getBytes("UTF-8")), new ByteArrayInputStream("2,b\n3,c".getBytes("UTF-8"))));
        // A SequenceInputStream's available() counts only the first part's 4 bytes, yet all three
        // records must arrive, including "3,c", which has no line break.
        String[] row = new String[2];
        for (String id : new String[] {"1", "2", "3"}) {
            assertEquals(2, reader.readRecord(row));
            assertEquals(id, row[0]);
        }
        assertEquals(-1, reader.readRecord(row));
    }

    @Test
    public void countryReaderReadsCountriesWithTheirCities() throws Exception {
        // The first line is the country count. Each country line is id, name and a city count,
        // followed by that many city lines of id, two numbers and name. Germany's count of 0
        // yields an empty array, not null.
        CountryReader reader = new CountryReader(csv("2\n1,Spain,2\n41,40.4,-3.7,Madrid\n42,41.4,2.2,Barcelona\n5,Germany,0\n"));
        assertEquals(2, reader.readCount());
        PageInfo[] countries = reader.readCountries(2);
        assertEquals("Spain", countries[0].getTitle());
        assertEquals(42, countries[0].getPages()[1].getId());
        // The third field of a city line is what getMapY returns.
        assertEquals(-3.7, countries[0].getPages()[0].getMapY(), 0);
        assertEquals(0, countries[1].getPages().length);
    }

    @Test
    public void countryReaderRejectsBadRecords() throws Exception {
        // In order: empty input has no count, a country line lacks its city count, a city's number
        // field is "north", and 2 cities are declared but only 1 follows.
        assertFails(() -> new CountryReader(csv("")).readCount());
        assertFails(() -> new CountryReader(csv("1,Spain\n")).readCountries(1));
        assertFails(() -> new CountryReader(csv("1,Spain,1\n41,north,-3.7,Madrid\n")).readCountries(1));
        assertFails(() -> new CountryReader(csv("1,Spain,2\n41,40.4,-3.7,Madrid\n")).readCountries(1));
    }

    @Test
    public void categoryReaderReadsIdsAndNamesAndRejectsBadRecords() throws Exception {
        // A count line, then one id,name record per category; cats[1] is the second record.
        IdName[] cats = new CategoryReader(csv("2\n1,Sights\n3,Restaurants\n")).readCategories();
        assertEquals(3, cats[1].getId());
        assertEquals("Restaurants", cats[1].getName());
        // In order: a record with an id but no name, a non-numeric id, and a non-numeric count.
        assertFails(() -> new CategoryReader(csv("2\n1,Sights\n3\n")).readCategories());
        assertFails(() -> new CategoryReader(csv("1\nx,Sights\n")).readCategories());
        assertFails(() -> new CategoryReader(csv("two\n")).readCategories());
    }

    /**
     * Unlike Runnable, its run may throw checked exceptions, so the lambdas can call the throwing
     * readers directly.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Only Exceptions count as the expected failure; an Error such as a JUnit AssertionError
     * passes through.
     */
    static void assertFails(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            return;
        }
        fail("no error");
    }
}
