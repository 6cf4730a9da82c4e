/*
 * Turns the device's contact lists into outgoing sync commands. openLists counts categories and
 * contacts over all lists for getTotalCount and leaves the first list open. nextCommand then
 * yields one CategoryRecord per category of that list, followed by ContactRecords. Contacts are
 * read in two passes: the first walks the list's enumeration and keeps those whose class matches
 * the phone type, setting aside the UIDs of the others in recordIds; the second fetches those UIDs
 * one by one. Category names are kept in entryMap so that the field reader can refer to them from
 * contacts.
 */
package unnamed;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactReader extends ReadSessionBase {
    private static final int TYPE_PHONE = 0;
    private static final int TYPE_INDEXED = 2;
    private static final int TYPE_SIM = 1;

    /**
     * Categories over all lists, summed in openLists for getTotalCount.
     */
    private int categoryCount;
    /**
     * Contacts over all lists after openLists. When the second pass starts it is replaced by the
     * length of recordIds, and it bounds recordIndex in both passes.
     */
    private int recordCount;
    private String[] categories;
    /**
     * Maps each original category name to an ItemMapping carrying its command's ID. nextCategory
     * fills it, and it is passed to the field reader for every contact.
     */
    private Hashtable entryMap;
    private int categoryIndex;
    private int recordIndex;
    private ContactList contactList;
    private Enumeration items;
    private Contact currentContact;
    /**
     * Index of currentContact. It is -1 after a reset, so a request for index 0 fetches a new
     * contact.
     */
    private int currentIndex;
    /**
     * 1 when a list name lacks "sim", 2 when it contains it or once the second pass starts; copied
     * into every record sent.
     */
    private Integer listType;
    private int pendingCount;
    /**
     * UIDs of contacts whose stored type is 2.
     */
    private Vector idList;
    /**
     * Capacity reported by getMaxRecords(0) for the first list; a UID above it marks a contact as
     * SIM.
     */
    private int maxRecords;
    private int encoding;
    private String[] listNames;
    /**
     * UIDs set aside in the first pass for the second. The array is sized by getNumberRecords(1)
     * of the first list, and idCount slots are filled.
     */
    private int[] recordIds;
    private int idCount;
    private int retryCount;

    public ContactReader(Session session, Message response, int mappingId, boolean includeIds, int startIndex, AbstractRequest parent) {
        super(session, response, mappingId, includeIds, startIndex, parent);

        categoryCount = 0;
        recordCount = 0;
    }

    @Override
    public final void closeLists() throws IOException {
        // Only the current list is closed here; openList has already closed each earlier one. A
        // failure is reported as error 100.
        try {
            if (contactList != null) {
                contactList.close();
            }
        } catch (PIMException e) {
            throw new ProtocolException(100, e, null);
        }
    }

    @Override
    public final void openLists() throws IOException {
        try {
            encoding = 0;
            pendingCount = 0;

            listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            // Each openList call closes the previous list and resets the cursors, so only the two
            // sums survive this loop.
            for (int i = 0; i < listNames.length; i++) {
                openList(listNames[i]);

                categoryCount += categories.length;
                recordCount += contactList.getNumberRecords(2);
            }

            if (listNames.length > 0) {
                // Reopening the first list makes it current, with its categories and enumeration
                // reset for nextCommand.
                openList(listNames[0]);
            }

            maxRecords = contactList.getMaxRecords(0);
            idList = new Vector();
            recordIds = new int[contactList.getNumberRecords(1)];

            return;
        } catch (PIMException e) {
            throw new ProtocolException(101, e, null);
        }
    }

    /**
     * Contact, category and type 100 commands get 1 plus retryCount, which nextCommand resets to 0
     * before each command. Any other type raises error 1 with the type as its argument.
     */
    @Override
    public final int getStatusCode(SyncCommand command) throws ProtocolException {
        switch (command.getType()) {
        case 70:
        case 75:
        case 100:
            return 1 + retryCount;
        }

        throw new ProtocolException(1,
                null, new Object[] { new Integer(command.getType()) });
    }

    @Override
    public final int getTotalCount() throws ProtocolException {
        return categoryCount + recordCount;
    }

    @Override
    public final boolean shouldSendSnapshot(DualEntryTable syncInfo) throws ProtocolException {
        boolean sendSnapshot = false;
        ContactList contactList = null;
        int count = 0;

        // Each list is opened read-only and closed at once. The scan stops at the first list with
        // records, so count is 0 afterwards only if every list is empty or there are no lists.
        String[] listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

        for (int i = 0; i < listNames.length; i++) {
            try {
                contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
                count = contactList.getNumberRecords(2);
            } catch (PIMException e) {
                throw new ProtocolException(102, e, null);
            } finally {
                if (contactList != null) {
                    try {
                        contactList.close();
                    } catch (PIMException e1) {
                    }
                }
            }

            if (count > 0) {
                break;
            }
        }

        // Example: all lists are empty and the table holds 3 entries, 1 of them type 75; 3 minus 1
        // is 2, so a snapshot is sent. A table holding only type 75 entries gives none.
        if (count == 0 && !syncInfo.isEmpty() && ((syncInfo.size() - syncInfo.countType((byte) 75)) > 0)) {
            sendSnapshot = true;
        }

        return sendSnapshot;
    }

    private final SyncCommand nextCategory() throws ProtocolException {
        CategoryRecord command = null;
        // Returns null once every category of the current list has been sent, which makes
        // nextCommand move on to contacts.
        if (categoryIndex < categories.length) {
            command = new CategoryRecord();
            try {
                String categoryName = categories[categoryIndex];

                // The command carries the sanitized name and is flagged when that differs, while
                // entryMap keeps the original name that contacts use.
                command.name = sanitize(categoryName);
                if (!command.name.equals(categoryName)) {
                    command.setNameChanged(true);
                }

                command.listType = listType;

                ItemMapping itemMapping = new ItemMapping(command.getId(), false, false);
                entryMap.put(categoryName, itemMapping);
                categoryIndex++;

                // An interrupt during this pause is wrapped into error 105, like any other failure
                // here.
                Thread.sleep(50L);
            } catch (Exception e) {
                throw new ProtocolException(105, e, null);
            }
        }

        return command;
    }

    private final SyncCommand nextContactCommand() throws IOException, InterruptedException {
        ContactRecord rec = null;

        if (recordIndex < recordCount) {
            // TYPE_PHONE walks the enumeration; TYPE_SIM reads the set-aside UIDs by position.
            int desiredType = listType.intValue() == 1 ? TYPE_PHONE : TYPE_SIM;

            try {
                Contact contact;
                // recordIndex advances on every contact tried, so a skipped contact is not offered
                // again. The loop ends when getContactAt has no contact for the index.
                while ((contact = getContactAt(desiredType, recordIndex++)) != null) {
                    // A contact with no value for 16777216 counts as TYPE_PHONE.
                    int contactType = (contact.countValues(16777216) > 0) ? contact.getInt(16777216, 0) : TYPE_PHONE;
                    int contactUID = contact.getInt(16777223, 0);

                    int contactTypeClass;

                    if (contactType == TYPE_INDEXED) {
                        // Type 2 contacts are only collected here; neither pass builds a record
                        // for them.
                        idList.addElement(new Integer(contactUID));
                    } else {
                        // the stored type is corrected by where the UID lies relative to the list's capacity
                        if (contactType == TYPE_PHONE && contactUID > maxRecords) {
                            contactTypeClass = TYPE_SIM;
                        } else if (contactType == TYPE_SIM && contactUID <= maxRecords) {
                            contactTypeClass = TYPE_PHONE;
                        } else {
                            contactTypeClass = contactType;
                        }

                        if (contactTypeClass != desiredType) {
                            // kept for the second pass
                            recordIds[idCount++] = contactUID;
                        } else {
                            rec = new ContactRecord();
                            rec.listType = listType;

                            // begin and end bracket the field reads so the session can fill the
                            // record using the category mappings, encoding and list names.
                            FieldAccessor lookup = (ContactLookup) getSession();
                            lookup.begin(contact, rec, entryMap, encoding, listNames);

                            int[] fieldIds = contact.getFields();
                            for (int j = 0; j < fieldIds.length; j++) {
                                switch (fieldIds[j]) {
                                case 100:
                                case 104:
                                    rec.addresses = lookup.readField(contact, rec, fieldIds[j], rec.addresses, contactList, encoding);
                                    break;
                                case 103:
                                    rec.emails = lookup.readList(contact, rec, 103, rec.emails, contactList, encoding);
                                    break;
                                case 108:
                                    rec.notes = lookup.readList(contact, rec, 108, rec.notes, contactList, encoding);
                                    break;
                                case 115:
                                    rec.phones = lookup.readList(contact, rec, 115, rec.phones, contactList, encoding);
                                    break;
                                case 118:
                                    rec.urls = lookup.readList(contact, rec, 118, rec.urls, contactList, encoding);
                                    break;
                                case 101:
                                    // Adds the default zone's raw offset; ContactWriter subtracts
                                    // the same offset when it writes the date back.
                                    rec.birthDate = new Date(contact.getDate(101, 0) + TimeZone.getDefault().getRawOffset());
                                    break;
                                case 107:
                                    rec.nickname = lookup.readString(contact, rec, fieldIds[j]);
                                    break;
                                case 117:
                                    rec.localId = lookup.readString(contact, rec, fieldIds[j]);
                                    break;
                                // These fields are not copied; 16777216 and 16777223 were already
                                // read above as the type and the UID.
                                case 102:
                                case 105:
                                case 106:
                                case 16777216:
                                case 16777220:
                                case 16777223:
                                    break;
                                default:
                                    // Every field not listed above is appended to extraFields.
                                    rec.extraFields = lookup.readList(contact, rec, fieldIds[j], rec.extraFields, contactList, encoding);
                                    break;
                                }
                            }
                            lookup.end(contact, rec, contactList, encoding);

                            // Returns after the first matching contact, with recordIndex already
                            // past it for the next call.
                            return rec;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted pause, becomes error 106.
                throw new ProtocolException(106, e, null);
            }
        }

        return rec;
    }

    private final Contact getContactAt(int desiredType, int index) throws InterruptedException {
        Contact contact = null;

        switch (desiredType) {
        // The enumeration advances at most once per new index. Asking again for the same index
        // returns the cached contact without using up another item; past its end there is none.
        case TYPE_PHONE:
            if (index < recordCount) {
                if (index != currentIndex) {
                    if (items.hasMoreElements()) {
                        currentContact = (Contact) items.nextElement();
                        currentIndex = index;
                    } else {
                        currentContact = null;
                    }
                }

                contact = currentContact;
            }
            break;
        case TYPE_SIM:
            // The index is bounded by the array length, not by idCount.
            if (index < recordIds.length) {
                int uid = recordIds[index];

                if (index != currentIndex) {
                    currentContact = ((ContactLookup) getSession()).getContact(contactList, uid);
                    currentIndex = index;
                }

                contact = currentContact;
            }
            break;
        case TYPE_INDEXED:
            if (index < idList.size()) {
                int contactID = ((Integer) idList.elementAt(index)).intValue();

                // Unlike the other two cases, nothing is cached, so every call fetches the contact
                // again.
                contact = ((ContactLookup) getSession()).getContact(contactList, contactID);
            }
            break;
        }

        // The pause also happens when no contact is found.
        Thread.sleep(50L);

        return contact;
    }

    @Override
    public final SyncCommand nextCommand() throws IOException, InterruptedException {

        SyncCommand nextCommand = null;

        // The loop runs at most twice with a null result: once for the phone pass and once after
        // switching to the second pass.
        do {
            retryCount = 0;

            nextCommand = nextCategory();
            if (nextCommand == null) {
                nextCommand = nextContactCommand();
            }

            if (nextCommand == null) {
                // End of data: null is returned when the pass that just ran was not the phone
                // pass.
                if (listType.intValue() != 1) {
                    break;
                }

                // second pass over the contacts set aside in the first one
                listType = new Integer(2);
                recordIndex = 0;
                // The second pass is bounded by the length of recordIds, and the reset index
                // forces a fresh fetch.
                recordCount = recordIds.length;
                currentContact = null;
                currentIndex = -1;
            }
        } while (nextCommand == null);

        return nextCommand;
    }

    /**
     * Makes listName the current list, closing the previous one, and resets every cursor used by
     * nextCategory and nextContactCommand.
     */
    private final void openList(String listName) throws PIMException {
        if (contactList != null) {
            contactList.close();
        }

        contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
        // A name containing "sim" in any letter case gives list type 2.
        listType = (listName.toLowerCase().indexOf("sim") == -1) ? new Integer(1) : new Integer(2);
        categories = contactList.getCategories();

        int validCategories = categories.length;
        for (int i = 0; i < categories.length; i++) {
            // Categories whose ID is 1 are dropped. Example: 4 names with one of them ID 1 give a
            // 3-element array in the original order.
            if (contactList.getCategoryIDByName(categories[i]) == 1) {
                categories[i] = null;
                validCategories--;
            }
        }

        if (validCategories != categories.length) {
            int index = 0;
            String[] tmp = new String[validCategories];

            for (int i = 0; i < categories.length; i++) {
                if (categories[i] != null) {
                    tmp[index++] = categories[i];
                }
            }

            categories = tmp;
        }

        categoryIndex = 0;
        recordIndex = 0;
        idCount = 0;
        // A fresh map per list, so nextContactCommand only sees the categories of the list it
        // reads.
        entryMap = new Hashtable();
        items = contactList.items();
        currentContact = null;
        currentIndex = -1;
    }
}
