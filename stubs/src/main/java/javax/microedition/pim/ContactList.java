package javax.microedition.pim;

/**
 * Stand-in for JSR-75's ContactList (the members the phone book calls).
 */
public interface ContactList extends PIMList {
    Contact createContact();

    Contact importContact(Contact contact);

    void removeContact(Contact contact) throws PIMException;
}
