/*
 * Unlike JSR-75's PIMItem, no binary or boolean value accessors are declared here.
 */
package javax.microedition.pim;

/**
 * Stand-in for JSR-75's PIMItem (the members the phone book calls).
 */
public interface PIMItem {
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    int[] getFields();

    int countValues(int field);

    int getAttributes(int field, int index);

    int getInt(int field, int index);

    long getDate(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addInt(int field, int attributes, int value);

    void addDate(int field, int attributes, long value);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void removeValue(int field, int index);

    String[] getCategories();

    void addToCategory(String category) throws PIMException;

    void removeFromCategory(String category);

    void commit() throws PIMException;
}
