package unnamed;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import java.util.Hashtable;

import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Finds contacts by UID and categories by id in the phone's lists.
 */
public interface ContactLookup extends FieldAccessor {
    public abstract Contact getContact(ContactList list, int uid);

    public abstract String findCategory(Hashtable categoryMap, PIMList list, CategoryRecord rec, boolean remove) throws PIMException;
}
