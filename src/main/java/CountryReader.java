/*
 * Parses countries and their cities from a CSV source, in a fixed order of calls. readCount()
 * first reads a one-field record giving the number of countries. readCountries(count) then reads
 * that many country records, each followed by its city records. Any record without exactly the
 * expected number of fields, and any number that fails to parse, ends in a RuntimeException
 * carrying the cause's text.
 */
import java.io.IOException;

public final class CountryReader {


    private CsvReader reader;

    public CountryReader(CsvReader reader) {
        this.reader = reader;
    }

    public final int readCount() throws IOException {
        String[] values = new String[1];
        int read = reader.readRecord(values);
        if (read != 1) throw new RuntimeException("Unexpected number of properties at line ");
        int count = Integer.parseInt(values[0]);
        return count;
    }

    public final PageInfo[] readCountries(int count) {
        // One 4-slot buffer is reused for every record, and country records fill only the first
        // three slots.
        String[] values = new String[4];
        int read;
        int id;
        String country;
        PageInfo[] countries = new PageInfo[count];
        int cnt = 0;
        int cityCount;
        City[] cities;
        PageInfo countryInfo;
        for (int i = 0; i < count; i++) {
            try {
                read = reader.readRecord(values);
                // Country record fields are id, name and city count.
                if (read != 3) {
                    throw new RuntimeException("Unexpected number of properties at line ");
                }
                id = Integer.parseInt(values[0]);
                cityCount = Integer.parseInt(values[2]);
                country = values[1];
                cities = new City[cityCount];
                for (int j = 0; j < cities.length; j++) {
                    try {
                        read = reader.readRecord(values);
                        if (read != 4) {
                            throw new RuntimeException("Unexpected number of properties at line ");
                        }

                        // City record fields are id, latitude, longitude and name. The second City
                        // argument is always 0.
                        City city = new City(Integer.parseInt(values[0]), 0, Double.parseDouble(values[1]),
                                Double.parseDouble(values[2]), values[3]);
                        cities[j] = city;
                    }
                    catch (Exception ex) {
                        // The outer catch wraps this again, so a city error message begins with
                        // the country error text.
                        throw new RuntimeException("Error reading property file " + ex);
                    }
                }
                countryInfo = new PageInfo(id, country, null, null);
                // cnt always equals i here, since each pass either stores a country or throws.
                countries[cnt] = countryInfo;
                countryInfo.setPages(cities);
                cnt++;
            }
            catch (Exception ex) {
                throw new RuntimeException("Error reading country file " + ex);
            }
        }
        return countries;
    }
}
