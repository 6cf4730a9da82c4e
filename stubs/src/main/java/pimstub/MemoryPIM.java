package pimstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

/**
 * Stand-in for the phone's contact store (JSR-75 PIM with the vendor's extension): one contact
 * list kept in memory, seeded from /pimstub/contacts.txt. Phone contacts get UIDs 1..phone, SIM
 * contacts the next sim UIDs; a commit assigns the lowest free UID of the contact's kind (field
 * 16777216) and fails when that memory is full. Categories keep their ids; the first one has id 1.
 */
public class MemoryPIM extends PIM {
    private static final int[] FIELDS = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 115, 117, 118, 16777216, 16777220, 16777223 };

    private Store store;

    public MemoryPIM() throws IOException {
        load(new InputStreamReader(getClass().getResourceAsStream("/pimstub/contacts.txt"), "UTF-8"));
    }

    /** Replaces the store with one read from the seed format. */
    public void load(String seed) throws IOException {
        load(new StringReader(seed));
    }

    private void load(Reader seed) throws IOException {
        Store loaded = new Store();
        BufferedReader in = new BufferedReader(seed);
        for (String line; (line = in.readLine()) != null;) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq == -1) continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            if (key.equals("list")) loaded.name = value;
            else if (key.equals("phone")) loaded.phone = Integer.parseInt(value);
            else if (key.equals("sim")) loaded.sim = Integer.parseInt(value);
            else if (key.equals("categories")) loaded.maxCategories = Integer.parseInt(value);
            else if (key.equals("category")) loaded.categories.put(value, new Integer(++loaded.lastCategoryId));
            else if (key.equals("contact")) {
                String[] parts = value.split(";");
                Item item = new Item(loaded);
                item.addInt(16777223, 0, Integer.parseInt(parts[0]));
                item.addString(117, 0, parts[0]);
                if (parts.length > 1 && parts[1].length() > 0) item.categories.addElement(parts[1]);
                for (int i = 2; i < parts.length; i++) {
                    int f = parts[i].indexOf('=');
                    int field = Integer.parseInt(parts[i].substring(0, f));
                    String text = parts[i].substring(f + 1);
                    switch (dataType(field)) {
                    case PIMItem.STRING_ARRAY: item.addStringArray(field, 0, text.split(",")); break;
                    case PIMItem.DATE: item.addDate(field, 0, Long.parseLong(text)); break;
                    case PIMItem.INT: item.addInt(field, 0, Integer.parseInt(text)); break;
                    default: item.addString(field, 0, text);
                    }
                }
                loaded.contacts.addElement(item);
            }
        }
        store = loaded;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] { store.name } : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !store.name.equals(name)) throw new PIMException("No list " + name, PIMException.GENERAL_ERROR);
        return store;
    }

    static int dataType(int field) {
        switch (field) {
        case 100: case 106: return PIMItem.STRING_ARRAY;
        case 101: return PIMItem.DATE;
        case 102: case 16777216: case 16777220: case 16777223: return PIMItem.INT;
        default: return PIMItem.STRING;
        }
    }

    /** The contact list. */
    static class Store implements ContactList {
        String name = "Contacts";
        int phone = 50, sim = 20, maxCategories = 10, lastCategoryId;
        Hashtable categories = new Hashtable();
        Vector contacts = new Vector();

        public void close() {
        }

        public String getName() {
            return name;
        }

        public String[] getCategories() {
            // in id order
            Vector names = new Vector();
            for (Enumeration e = categories.keys(); e.hasMoreElements();) {
                String category = (String) e.nextElement();
                int at = 0;
                while (at < names.size() && getCategoryIDByName((String) names.elementAt(at)) < getCategoryIDByName(category)) at++;
                names.insertElementAt(category, at);
            }
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        }

        public Enumeration items() {
            return ((Vector) contacts.clone()).elements();
        }

        public void addCategory(String category) throws PIMException {
            if (category == null || category.trim().length() == 0) throw new PIMException("Empty category name", PIMException.GENERAL_ERROR);
            if (categories.containsKey(category)) return;
            if (categories.size() >= maxCategories) throw new PIMException("Too many categories", PIMException.MAX_CATEGORIES_EXCEEDED);
            categories.put(category, new Integer(++lastCategoryId));
        }

        public void deleteCategory(String category, boolean deleteUnassignedItems) {
            if (categories.remove(category) == null) return;
            for (Enumeration e = items(); e.hasMoreElements();) {
                Item item = (Item) e.nextElement();
                if (item.categories.removeElement(category) && deleteUnassignedItems && item.categories.isEmpty()) contacts.removeElement(item);
            }
        }

        public void renameCategory(String currentCategory, String newCategory) throws PIMException {
            Integer id = (Integer) categories.remove(currentCategory);
            // A null new name gives PIMException here, where JSR-75 throws NullPointerException.
            if (id == null || newCategory == null) throw new PIMException("No category " + currentCategory, PIMException.GENERAL_ERROR);
            categories.put(newCategory, id);
            for (int i = 0; i < contacts.size(); i++) {
                Vector cats = ((Item) contacts.elementAt(i)).categories;
                int at = cats.indexOf(currentCategory);
                if (at != -1) cats.setElementAt(newCategory, at);
            }
        }

        public int maxCategories() {
            return maxCategories;
        }

        public boolean isSupportedField(int field) {
            for (int i = 0; i < FIELDS.length; i++) if (FIELDS[i] == field) return true;
            return false;
        }

        public int[] getSupportedFields() {
            return (int[]) FIELDS.clone();
        }

        public javax.microedition.pim.Contact createContact() {
            return new Item(this);
        }

        public javax.microedition.pim.Contact importContact(javax.microedition.pim.Contact contact) {
            Item copy = new Item(this);
            // Only contacts made by this stub can be imported, since any other Contact fails this
            // cast, whereas JSR-75 imports a Contact from any source; the two fields skipped below
            // are the ones commit fills with a new UID.
            Item from = (Item) contact;
            for (Enumeration e = from.values.keys(); e.hasMoreElements();) {
                Integer field = (Integer) e.nextElement();
                if (field.intValue() != 117 && field.intValue() != 16777223) copy.values.put(field, ((Vector) from.values.get(field)).clone());
            }
            copy.categories = (Vector) from.categories.clone();
            return copy;
        }

        public void removeContact(javax.microedition.pim.Contact contact) throws PIMException {
            // A null contact gives PIMException here, where JSR-75 throws NullPointerException.
            if (!contacts.removeElement(contact)) throw new PIMException("Not in the list", PIMException.GENERAL_ERROR);
        }

        public int getNumberRecords(int kind) {
            int count = 0;
            for (int i = 0; i < contacts.size(); i++) {
                int uid = ((Item) contacts.elementAt(i)).uid();
                if (kind == 2 || (kind == 0) == (uid <= phone)) count++;
            }
            return count;
        }

        public int getMaxRecords(int kind) {
            return kind == 0 ? phone : kind == 1 ? sim : phone + sim;
        }

        Item find(int uid) {
            for (int i = 0; i < contacts.size(); i++) if (((Item) contacts.elementAt(i)).uid() == uid) return (Item) contacts.elementAt(i);
            return null;
        }

        public int getCategoryIDByName(String category) {
            Integer id = (Integer) categories.get(category);
            return id == null ? -1 : id.intValue();
        }
    }

    /** A contact: per field a Vector of Object[] {value, Integer attributes}. */
    static class Item implements Contact {
        Store list;
        Hashtable values = new Hashtable();
        Vector categories = new Vector();

        Item(Store list) {
            this.list = list;
        }

        int uid() {
            return countValues(16777223) > 0 ? getInt(16777223, 0) : 0;
        }

        /**
         * In the getters built on this, a field with no values gives NullPointerException and a
         * value of another type gives ClassCastException, where JSR-75 throws
         * IndexOutOfBoundsException and IllegalArgumentException.
         */
        private Object[] value(int field, int index) {
            return (Object[]) ((Vector) values.get(new Integer(field))).elementAt(index);
        }

        private void add(int field, int attributes, Object value) {
            // An unsupported field gives IllegalArgumentException, where JSR-75 throws
            // UnsupportedFieldException. The value's type is not checked against the field, where
            // JSR-75 refuses a value of the wrong type with IllegalArgumentException.
            if (!list.isSupportedField(field)) throw new IllegalArgumentException("Unsupported field " + field);
            Vector v = (Vector) values.get(new Integer(field));
            if (v == null) values.put(new Integer(field), v = new Vector());
            if (v.size() >= (field == 115 ? 3 : field == 103 || field == 100 ? 2 : 1)) throw new FieldFullException("Field " + field + " is full");
            v.addElement(new Object[] { value, new Integer(attributes) });
        }

        public int[] getFields() {
            Vector fields = new Vector();
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                Integer field = (Integer) e.nextElement();
                if (countValues(field.intValue()) > 0) fields.addElement(field);
            }
            int[] result = new int[fields.size()];
            for (int i = 0; i < result.length; i++) result[i] = ((Integer) fields.elementAt(i)).intValue();
            return result;
        }

        public int countValues(int field) {
            Vector v = (Vector) values.get(new Integer(field));
            return v == null ? 0 : v.size();
        }

        public int getAttributes(int field, int index) {
            return ((Integer) value(field, index)[1]).intValue();
        }

        public int getInt(int field, int index) {
            return ((Integer) value(field, index)[0]).intValue();
        }

        public long getDate(int field, int index) {
            return ((Long) value(field, index)[0]).longValue();
        }

        public String getString(int field, int index) {
            return (String) value(field, index)[0];
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(field, index)[0];
        }

        public void addInt(int field, int attributes, int value) {
            add(field, attributes, new Integer(value));
        }

        public void addDate(int field, int attributes, long value) {
            add(field, attributes, new Long(value));
        }

        public void addString(int field, int attributes, String value) {
            add(field, attributes, value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            add(field, attributes, value);
        }

        public void removeValue(int field, int index) {
            ((Vector) values.get(new Integer(field))).removeElementAt(index);
        }

        public String[] getCategories() {
            String[] names = new String[categories.size()];
            categories.copyInto(names);
            return names;
        }

        public void addToCategory(String category) throws PIMException {
            if (!list.categories.containsKey(category)) throw new PIMException("No category " + category, PIMException.GENERAL_ERROR);
            if (!categories.contains(category)) categories.addElement(category);
        }

        public void removeFromCategory(String category) {
            categories.removeElement(category);
        }

        /**
         * Stores the contact. A new one gets the lowest free UID of its memory; a contact with
         * neither a name nor a number is refused.
         */
        public void commit() throws PIMException {
            if (countValues(105) + countValues(106) + countValues(115) == 0) throw new PIMException("Contact has no name or number", PIMException.GENERAL_ERROR);
            if (uid() == 0) {
                boolean onSim = countValues(16777216) > 0 && getInt(16777216, 0) == 1;
                int from = onSim ? list.phone + 1 : 1, to = onSim ? list.phone + list.sim : list.phone;
                int uid = from;
                while (uid <= to && list.find(uid) != null) uid++;
                if (uid > to) throw new PIMException("Memory full", PIMException.GENERAL_ERROR);
                addInt(16777223, 0, uid);
                addString(117, 0, String.valueOf(uid));
            }
            if (!list.contacts.contains(this)) list.contacts.addElement(this);
        }
    }
}
