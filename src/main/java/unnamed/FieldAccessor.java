/*
 * Declares the hooks that move values between a PIM Contact and a ContactRecord. begin, readField,
 * readList, readString, end and finish take the Contact together with the record. openList,
 * writeField, writeList, writeString and writeRest put values onto a Contact.
 */
package unnamed;

import com.motorola.pim.Contact;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Copies contact fields between the phone's lists and ContactRecords.
 */
public interface FieldAccessor {
    public abstract void begin(Contact contact, ContactRecord rec, Hashtable entryMap, int encoding, String[] listNames);

    /**
     * readField and readList are handed the field's current Vector and return a Vector for that
     * field.
     */
    public abstract Vector readField(Contact contact, ContactRecord rec, int field, Vector current, ContactList list, int encoding);

    public abstract Vector readList(Contact contact, ContactRecord rec, int field, Vector current, ContactList list, int encoding);

    public abstract String readString(Contact contact, ContactRecord rec, int field);

    public abstract void end(Contact contact, ContactRecord rec, ContactList list, int encoding);

    /**
     * Declared to throw the standard PIMException, so callers must handle it.
     */
    public abstract PIMList openList(Hashtable listsByType, PIMList defaultList, Integer listType) throws PIMException;

    public abstract void writeField(ContactList list, Contact contact, int field, Vector values);

    public abstract void writeList(ContactList list, Contact contact, int field, Vector values);

    /** Writes a text value, if there is one. */
    public abstract void writeString(Contact contact, int field, int attributes, String value);

    public abstract void writeRest(ContactList list, Contact contact, int[] supported, Vector extra);

    public abstract void finish(Contact contact, ContactRecord rec, ContactList list);
}
