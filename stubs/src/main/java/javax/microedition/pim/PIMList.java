/*
 * JSR-75's filtered items, isCategory and field-label members are not declared here.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for JSR-75's PIMList (the members the phone book calls).
 */
public interface PIMList {
    void close() throws PIMException;

    String getName();

    String[] getCategories() throws PIMException;

    Enumeration items() throws PIMException;

    void addCategory(String category) throws PIMException;

    void deleteCategory(String category, boolean deleteUnassignedItems) throws PIMException;

    void renameCategory(String currentCategory, String newCategory) throws PIMException;

    int maxCategories();

    boolean isSupportedField(int field);

    int[] getSupportedFields();
}
