/*
 * Applies incoming contact and category commands to the device's contact lists. openLists opens
 * every list read-write, keyed by list type 1 or 2, and builds per-list maps from category ID to
 * device category name. handleCommand routes writes to writeContact or writeCategory and deletes
 * to deleteContact or deleteCategory; each of these resolves its target list through the session
 * from the record's list type. Two ID maps link the UID a record asked for with the UID the device
 * assigned, and getMappedContact uses them when such a contact is written again. runSync empties
 * every list when the base class gets a full-reset response.
 */
package unnamed;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public class ContactWriter extends AbstractSyncSession {
    /**
     * Device UID mapped to the UID the record requested, for contacts whose committed UID differed
     * from the request.
     */
    private Hashtable localToRemoteIds;
    /**
     * The reverse of localToRemoteIds.
     */
    private Hashtable remoteToLocal;
    /**
     * List type 1 or 2 mapped to its open list; a later list of the same type replaces the earlier
     * one here.
     */
    private Hashtable listsByType;
    /**
     * The first list the platform names; it is passed with listsByType whenever the session
     * resolves a list.
     */
    private PIMList defaultList;
    /**
     * List name mapped to a table from category ID to device category name.
     */
    private Hashtable categoryMap;
    /**
     * Sum of getMaxRecords(0) over all lists; UIDs 1 to this value belong to list type 1.
     */
    private int maxContacts;
    /**
     * Sum of getMaxRecords(1) over all lists; UIDs above maxContacts, up to the combined total,
     * belong to type 2.
     */
    private int maxSimContacts;

    public ContactWriter(Session session, int mappingId, boolean includeIds, int startIndex, AbstractRequest parent) {
        super(session, mappingId, includeIds, startIndex, parent);
    }

    public final void closeLists() throws IOException {
        try {
            // Every list opened for writing is closed, and a failure is reported as error 160.
            Enumeration lists = listsByType.elements();
            while (lists.hasMoreElements()) {
                ((PIMList) lists.nextElement()).close();
            }
        } catch (PIMException e) {
            throw new ProtocolException(160, e, null);
        }
    }

    public final void openLists() throws IOException {
        PIMList writeList = null;
        try {
            listsByType = new Hashtable();
            categoryMap = new Hashtable();
            localToRemoteIds = new Hashtable();
            remoteToLocal = new Hashtable();

            // One record is reused to compute each category's ID from its sanitized name and list
            // type; setId(null) clears the previous ID before getId is called.
            CategoryRecord tmpRec = new CategoryRecord();

            String[] listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            for (int i = 0; i < listNames.length; i++) {
                writeList = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listNames[i]);

                Integer listType = (listNames[i].toLowerCase().indexOf("sim") == -1) ? new Integer(1) : new Integer(2);
                listsByType.put(listType, writeList);

                if (i == 0) {
                    defaultList = writeList;
                }

                Hashtable categories = new Hashtable();
                String[] categoryNames = writeList.getCategories();
                for (int j = 0; j < categoryNames.length; j++) {
                    tmpRec.name = sanitize(categoryNames[j]);
                    tmpRec.listType = listType;
                    tmpRec.setId(null);
                    categories.put(tmpRec.getId(), categoryNames[j]);
                }

                categoryMap.put(listNames[i], categories);

                // Limits are summed over all lists. With 500 phone and 250 SIM contacts, writeContact
                // takes IDs 1..500 for listType 1 and 501..750 otherwise.
                maxContacts += ((ContactList) writeList).getMaxRecords(0);
                maxSimContacts += ((ContactList) writeList).getMaxRecords(1);
            }
        } catch (PIMException e) {
            throw new ProtocolException(161, e, null);
        } finally {
            writeList = null;
        }
    }

    /**
     * Empties an existing contact before writeContact rewrites it.
     */
    private final void clearContactFields(PIMList contactList, Contact contact) {
        int[] fields = contact.getFields();
        for (int i = 0; i < fields.length; i++) {
            int field = fields[i];
            // Field 117 holds the local ID that ContactReader reads back and 16777223 holds the
            // UID, so both survive; fields the list does not support are left alone.
            if (field != 117 &&
                    field != 16777223 &&
                    contactList.isSupportedField(field)) {
                // Values are removed from the last index down, so each removal leaves the indices
                // still to be removed unchanged.
                for (int j = contact.countValues(field) - 1; j >= 0; j--) {
                    contact.removeValue(field, j);
                }
            }
        }

        // All category memberships are dropped too; writeContact adds back at most one.
        String[] cats = contact.getCategories();
        for (int i = 0; i < cats.length; i++) {
            contact.removeFromCategory(cats[i]);
        }
    }

    /**
     * Maps a PIM failure to a user-facing error: 167 when the category limit is reached, 166 when
     * the store is full, and 165 otherwise.
     */
    private final ProtocolException buildListError(PIMException e, String label, ContactList contactList, Integer listType, int itemTextId) {
        boolean categoryError = false;
        boolean storeError = false;

        if (e.getReason() == PIMException.MAX_CATEGORIES_EXCEEDED) {
            categoryError = true;
        } else if (e.getReason() == PIMException.GENERAL_ERROR) {
            try {
                if (listType.intValue() == 1) {
                    storeError = (contactList.getNumberRecords(0) >= maxContacts) ? true : false;
                } else {
                    storeError = (contactList.getNumberRecords(1) >= maxSimContacts) ? true : false;
                }
            } catch (PIMException e1) {
                storeError = true;
            }
        }

        ProtocolException pe;

        if (categoryError) {
            pe = new ProtocolException(167,
                    e,
                    new Object[] {
                            label,
                            ((MessageCatalog)getSession()).getMessage((listType.intValue() == 1) ? 200 : 201),
                            new Integer(contactList.maxCategories())
                    });
        } else if (storeError) {
            // The arguments name this list type first and the other type last; itemTextId selects the
            // item text (202 category, 203 contact).
            pe = new ProtocolException(166,
                    e,
                    new Object[] {
                            label,
                            ((MessageCatalog)getSession()).getMessage((listType.intValue() == 1) ? 200 : 201),
                            ((MessageCatalog)getSession()).getMessage(itemTextId),
                            ((MessageCatalog)getSession()).getMessage((listType.intValue() == 2) ? 200 : 201)
                    });
        } else {
            // Any other reason gives error 165, with only the label as argument.
            pe = new ProtocolException(165, e, new Object[] { label });
        }

        return pe;
    }

    /**
     * startRequest calls this on response code 7. Each open list loses all of its categories and
     * contacts, and its category map is replaced by an empty one so that later lookups find no
     * stale IDs.
     */
    public final void runSync() throws IOException, InterruptedException {
        try {
            Enumeration lists = listsByType.elements();

            while (lists.hasMoreElements()) {
                ContactList list = (ContactList) lists.nextElement();
                String[] categoryNames = list.getCategories();

                categoryMap.put(list.getName(), new Hashtable());

                for (int i = 0; i < categoryNames.length; i++) {
                    // Per the PIM API, true also deletes items left with no category.
                    list.deleteCategory(categoryNames[i], true);
                    Thread.sleep(50L);
                }

                Enumeration items = list.items();
                while (items.hasMoreElements()) {
                    list.removeContact((Contact) items.nextElement());
                    Thread.sleep(5L);
                }
            }
        } catch (PIMException e) {
            throw new ProtocolException(162, e, null);
        }
    }

    private final void deleteCategory(CategoryRecord rec) throws PIMException, InterruptedException {
        PIMList contactList = ((ContactLookup)getSession()).openList(listsByType, defaultList, rec.listType);
        String name = ((ContactLookup)getSession()).findCategory(categoryMap, contactList, rec, true);
        if (name != null) {
            // Per the PIM API, false keeps the items that were in the category.
            contactList.deleteCategory(name, false);
        }
        Thread.sleep(50);
    }

    private final void deleteContact(ContactRecord rec) throws PIMException, InterruptedException {
        if (rec.localId != null) {
            // localId is parsed as a number; a non-numeric value throws, and handleCommand reports
            // that as error 163.
            deleteContactById((ContactList) ((ContactLookup)getSession()).openList(listsByType, defaultList, rec.listType), Integer.valueOf(rec.localId), rec.label);
        }
    }

    /**
     * Nothing happens when the ID is null or no contact has that UID.
     */
    private final void deleteContactById(ContactList contactList, Integer id, String label) throws PIMException {
        if (id != null) {
            Contact contact = ((ContactLookup)getSession()).getContact(contactList, id.intValue());
            if (contact != null) {
                contactList.removeContact(contact);
            }
        }
    }

    /**
     * Returns the device name of the first local mapping whose key is in this list's category map.
     * It returns null when the record has no category or none of its mappings match.
     */
    private final String findCategoryName(PIMList contactList, EntryTable category) throws PIMException {
        String name = null;

        if (category != null) {
            Hashtable categoryMap = (Hashtable)this.categoryMap.get(contactList.getName());
            Enumeration localCats = category.elements();
            while (localCats.hasMoreElements()) {
                ItemMapping itemMap = (ItemMapping) localCats.nextElement();
                if (!itemMap.remote) {
                    name = (String) categoryMap.get(itemMap.key);
                    if (name != null) {
                        break;
                    }
                }
            }
        }

        return name;
    }

    private final void importContact(ContactList contactList, Contact contact) throws PIMException {
        Contact imported = null;

        if (contact != null) {
            // importContact adds a new item to the list, so the copy gets its own UID once it is
            // committed.
            imported = (Contact) contactList.importContact(contact);
            imported.commit();

            int localId = contact.getInt(16777223, 0);
            int remoteId = imported.getInt(16777223, 0);

            // Moves the mapping from the old UID to the imported one. Example: with 37 mapped to 0
            // and an import that yields 52, localToRemoteIds gets 52 to 0 and remoteToLocal gets 0
            // to 52.
            Integer idMapping = (Integer) localToRemoteIds.remove(new Integer(localId));
            if (idMapping != null) {
                localToRemoteIds.put(new Integer(remoteId), idMapping);
                remoteToLocal.put(idMapping, new Integer(remoteId));
            }
        }
    }

    private final Contact getMappedContact(ContactList contactList, int uid) throws PIMException {
        Contact contact = null;

        // Only IDs that are keys of localToRemoteIds go through importContact. The contact
        // returned is the one fetched by that ID.
        Integer idMapping = (Integer) localToRemoteIds.get(new Integer(uid));
        if (idMapping != null) {
            contact = ((ContactLookup)getSession()).getContact(contactList, uid);
            importContact(contactList, contact);
        }

        return contact;
    }

    @Override
    public final boolean handleCommand(SyncCommand cmd) throws IOException, InterruptedException {
        boolean applied = false;
        byte opCode = cmd.getOpcode();

        cmd.setOpcode((byte) 0);

        try {
            switch (opCode) {
            // Writes return true, so the base class records the command in its table; type 100 is
            // accepted with no change.
            case 2:
            case 3:
                switch (cmd.getType()) {
                case 70:
                    writeContact((ContactRecord) cmd);
                    break;
                case 75:
                    writeCategory((CategoryRecord) cmd);
                    break;
                case 100:
                    break;
                default:
                    throw new ProtocolException(1, null, new Object[] { new Integer(cmd.getType()) });
                }
                applied = true;
                break;
            // Deletes return false, so nothing is recorded for them.
            case 4:
                switch (cmd.getType()) {
                case 70:
                    deleteContact((ContactRecord) cmd);
                    break;
                case 75:
                    deleteCategory((CategoryRecord) cmd);
                    break;
                case 100:
                    break;
                default:
                    throw new ProtocolException(1, null, new Object[] { new Integer(cmd.getType()) });
                }
                break;
            default:
                throw new ProtocolException(164, null, new Object[] { new Byte(opCode) });
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e1) {
            throw new ProtocolException(163, e1, null);
        }

        return applied;
    }

    /**
     * Adds, renames or deletes a category in the list chosen by the record's list type.
     */
    private final void writeCategory(CategoryRecord rec) throws PIMException, InterruptedException, ProtocolException {
        if (rec.delete) {
            deleteCategory(rec);
        } else {
            PIMList contactList = ((ContactLookup)getSession()).openList(listsByType, defaultList, rec.listType);

            String name = ((ContactLookup)this.getSession()).findCategory(categoryMap, contactList, rec, false);
            // When no category matches, it is added and its name is stored under the record's ID;
            // a failure uses item text 202 in buildListError.
            if (name == null) {
                try {
                    contactList.addCategory(rec.name);
                } catch (PIMException e) {
                    throw buildListError(e, rec.name, (ContactList) contactList, rec.listType, 202);
                }

                ((Hashtable) categoryMap.get(contactList.getName())).put(rec.getId(), rec.name);
            } else {
                // A different device name means a rename. The map entry under the ID computed from
                // oldName is replaced by one under the record's own ID.
                if (!rec.name.equals(name)) {
                    contactList.renameCategory(name, rec.name);

                    Hashtable categoryMap = (Hashtable) this.categoryMap.get(contactList.getName());
                    categoryMap.remove(new CategoryRecord(rec.oldName, null, rec.listType, false, false).getId());
                    categoryMap.put(rec.getId(), rec.name);
                } else if (rec.oldName != null) {
                    deleteCategory(new CategoryRecord(rec.oldName, null, rec.listType, false, false));
                }
            }

            Thread.sleep(50L);
        }
    }

    /**
     * Creates or rewrites a contact from the record and commits it, then maps the requested UID to
     * the UID the device assigned.
     */
    private final void writeContact(ContactRecord rec) throws Exception {
        Contact currentContact = null;

        if (rec.delete) {
            deleteContact(rec);
        } else {
            ContactLookup lookup = (ContactLookup)getSession();
            ContactList contactList = (ContactList) lookup.openList(listsByType, defaultList, rec.listType);
            // 0 for a phone record and 1 otherwise; this value goes into field 16777216, so
            // ContactReader reads the same class back.
            int desiredType = (rec.listType.intValue() == 1) ? 0 : 1;
            int localId = 0;

            if (rec.localId != null) {
                localId = Integer.parseInt(rec.localId);
                if (localId > 0) {
                    // an ID outside the range of the target list cannot be reused there
                    if ((desiredType == 0 && localId > maxContacts) || (desiredType == 1 && localId <= maxContacts) || (desiredType == 1 && localId > maxContacts + maxSimContacts)) {

                        // The contact under the out-of-range ID is removed and a new one is
                        // created. With maxContacts 500 and maxSimContacts 250, ID 620 is kept for
                        // listType 2 but replaced for listType 1.
                        deleteContactById(contactList, new Integer(localId), rec.label);
                        localId = 0;
                    }
                }
            }

            try {
                if (localId > 0) {
                    // A UID that earlier committed under a different ID is reimported first.
                    // Otherwise the contact is fetched by UID, and when neither step finds one a
                    // new contact is created.
                    currentContact = getMappedContact(contactList, localId);
                    if (currentContact == null) {
                        currentContact = lookup.getContact(contactList, localId);
                    }
                }

                if (currentContact == null) {
                    currentContact = (Contact) contactList.createContact();
                } else {
                    // An existing contact is emptied so that only the record's values remain after
                    // the writes below.
                    clearContactFields(contactList, currentContact);
                }

                // Only fields the list supports are written, in the order the list reports them.
                int[] supportedFields = contactList.getSupportedFields();

                try {
                    for (int i = 0; i < supportedFields.length; i++) {
                        switch (supportedFields[i]) {
                        case 100:
                        case 104:
                            lookup.writeField(contactList, currentContact, supportedFields[i], rec.addresses);
                            break;
                        case 103:
                            lookup.writeList(contactList, currentContact, 103, rec.emails);
                            break;
                        case 108:
                            lookup.writeList(contactList, currentContact, 108, rec.notes);
                            break;
                        case 115:
                            lookup.writeList(contactList, currentContact, 115, rec.phones);
                            break;
                        case 118:
                            lookup.writeList(contactList, currentContact, 118, rec.urls);
                            break;
                        case 101:
                            if (rec.birthDate != null) {
                                // Subtracting the default zone's raw offset reverses the addition
                                // ContactReader makes.
                                currentContact.addDate(101, 0, rec.birthDate.getTime() - TimeZone.getDefault().getRawOffset());
                            }
                            break;
                        case 107:
                            lookup.writeString(currentContact, 107, 0, rec.nickname);
                            break;
                        case 16777216:
                            currentContact.addInt(16777216, 0, desiredType);
                            break;
                        }
                    }

                    // writeRest gets the full supported-field list together with extraFields;
                    // finish then completes the record-specific part.
                    lookup.writeRest(contactList, currentContact, supportedFields, rec.extraFields);

                    lookup.finish(currentContact, rec, contactList);
                } catch (FieldFullException e2) {
                }

                String category = findCategoryName(contactList, rec.category);
                if (category != null) {
                    currentContact.addToCategory(category);
                }

                // The commit fixes the UID read next; a new contact requested with 0 receives a
                // fresh UID.
                currentContact.commit();

                Integer realLocalId = new Integer(currentContact.getInt(16777223, 0));
                Integer requestedId = new Integer(localId);

                // Example: a request for 0 that commits as 37 sets remoteToLocal 0 to 37 and
                // localToRemoteIds 37 to 0, so a later write to 37 goes through getMappedContact.
                if (!realLocalId.equals(requestedId)) {
                    remoteToLocal.put(requestedId, realLocalId);
                    localToRemoteIds.put(realLocalId, requestedId);
                }
            } catch (PIMException e1) {
                // PIM failures here use item text 203 in buildListError.
                throw buildListError(e1, rec.label, contactList, rec.listType, 203);
            }

            Thread.sleep(50);
        }
    }
}
