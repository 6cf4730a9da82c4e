/*
 * Runs a phone-book backup MIDlet. initialize builds an error bundle and a text bundle, then a
 * menu canvas with an image, a text field and one button per MENU entry. A command or Select picks
 * an action: Backup starts a ContactReader with request code SEND and Restore a ContactWriter with
 * code RECEIVE. Each runs on a new thread against the StateTracker made from Phonebook-Url and
 * Phonebook-User, and ends in an info alert or an error alert over the menu. The same object
 * serves those requests as their session, keeping the sync table in a field and in record 1 of the
 * "phonebook" record store. It is also their contact access, turning each contact value into an
 * Object[] {field, attributes, value} entry and adding such entries back to contacts.
 */
package com.tarsin.tarchive.phonebook;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AbstractRequest;
import unnamed.AppException;
import unnamed.BaseMidlet;
import unnamed.CategoryRecord;
import unnamed.ContactLookup;
import unnamed.ContactReader;
import unnamed.ContactRecord;
import unnamed.ContactWriter;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.DualEntryTable;
import unnamed.EntryTable;
import unnamed.ItemMapping;
import unnamed.MenuCanvas;
import unnamed.MenuCommand;
import unnamed.MessageCatalog;
import unnamed.ScreenView;
import unnamed.Session;
import unnamed.StateTracker;
import unnamed.StringBundle;

/**
 * The phone-book backup: it loads the texts, shows the menu (Backup, Restore, Exit) and runs the
 * requests against the sync server named by the Phonebook-Url property. It is also their session
 * (the sync table kept in RMS), their catalog of texts and their access to the phone's contacts.
 */
public class MIDlet extends BaseMidlet implements Session, MessageCatalog, ContactLookup {
    /** Menu command ids; the labels are 100+id and 150+id. */
    private static final int SELECT = 1, EXIT = 4, BACKUP = 7, RESTORE = 8;
    /**
     * The order here is the order of the buttons, so the index of the focused button maps straight
     * to an action id in executeAction; reordering this array reorders the menu.
     */
    private static final int[] MENU = { BACKUP, RESTORE, EXIT };
    /** Request codes sent in the header. */
    private static final int SEND = 1, RECEIVE = 2;
    private static final int TEXTS_FROM = 220, TEXTS_TO = 220;

    private StringBundle texts;
    private StringBundle errors;
    private MenuCanvas menu;
    /**
     * Built once in initialize and handed to every request, so Backup and Restore threads share
     * it.
     */
    private StateTracker connection;
    /**
     * Null until getTable or setTable fills it; after that getTable no longer reads the record
     * store.
     */
    private DualEntryTable table;
    private String version;
    private String payload;

    /** Stands for a hidden literal: no decoder is written, the argument comes back as it is. */
    public static String decodeString(String text) {
        return text;
    }

    protected void initialize() throws Exception {
        String options = getAppProperty("Phonebook-Options");
        // errors is set before texts. handleError and getMessageCatalog test both for null, so a
        // failure while they are built still shows an alert, with the raw exception text and no
        // title.
        this.errors = new StringBundle(options, "lang", "en", "/unnamed/errors", null);
        this.texts = new StringBundle(options, "lang", "en", "/unnamed/texts", TEXTS_FROM, TEXTS_TO, null);
        this.connection = new StateTracker(getAppProperty("Phonebook-Url"), getAppProperty("Phonebook-User"));

        // Layout in pixels: image at y 4, 40 high; text field at y 48, 20 high; buttons from y 76,
        // each 26 high and 30 apart. With three entries the last button spans y 136 to 162.
        MenuCanvas canvas = new MenuCanvas(this, null, this.texts.getColor(210));
        int width = canvas.getWidth();
        canvas.addImageItem(0, 4, width, 40, null, null, 0, this.texts.getImage(220), 0, -1, 0, null);
        canvas.addTextField(0, 48, width, 20, this.texts.getColor(211), null, null, 0, this.texts.getString(209), 0, 0, 0, 0, 8, -1, 0);
        for (int i = 0; i < MENU.length; i++) {
            // Each button carries its MENU id and flag 16; executeAction passes the same flag 16
            // to findFocusableIndex.
            canvas.addWidget(8, 76 + i * 30, width - 16, 26, 0, 6, 0, this.texts.getColor(213), this.texts.getColor(212), 1 | 2 | 16, 1, MENU[i], 0);
        }
        // Select on the canvas arrives as SELECT, which executeAction turns into the action of the
        // focused button.
        canvas.setActionId(new Integer(SELECT), null);
        canvas.addCommand(MenuCommand.create(this, SELECT, null));
        canvas.addCommand(MenuCommand.create(this, EXIT, null));
        this.menu = canvas;
        getDisplay().setCurrent(canvas);
    }

    public MessageCatalog getMessageCatalog() {
        // Callers get null until the error bundle is loaded.
        return this.errors == null ? null : this;
    }

    // MessageCatalog

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Select runs the focused menu entry; Backup and Restore run on their own thread, and the
     * screen is set not busy when they end.
     */
    public void executeAction(int actionId, Object[] args) throws Exception {
        // commandAction passes the displayable, so view is set only when that displayable is a
        // ScreenView. Its busy flag is cleared on every path below.
        final ScreenView view = args != null && args[0] instanceof ScreenView ? (ScreenView) args[0] : null;
        if (actionId == SELECT) {
            // Example: focus on the second button gives index 1, so MENU[1] = RESTORE. No focused
            // entry gives -1, which matches no action and falls to the last branch, which only
            // clears busy.
            int index = this.menu.findFocusableIndex(16);
            actionId = index == -1 ? -1 : MENU[index];
        }
        final AbstractRequest request;
        final int done;
        if (actionId == BACKUP) {
            request = new ContactReader(this, null, SEND, false, 205, null);
            // done is the text id shown on success: 206 after Backup, 207 after Restore.
            done = 206;
        } else if (actionId == RESTORE) {
            request = new ContactWriter(this, RECEIVE, false, 204, null);
            done = 207;
        } else {
            // EXIT still clears the busy flag after notifyDestroyed. Any other id only clears it.
            if (actionId == EXIT) notifyDestroyed();
            if (view != null) view.setBusy(false);
            return;
        }
        // The request runs off the caller's thread, so commandAction returns at once. The thread
        // reads the final copies of request, done and view.
        new Thread() {
            public void run() {
                try {
                    request.run(MIDlet.this.connection);
                    Alert alert = new Alert(null, getMessage(done), null, AlertType.INFO);
                    // The success alert shows for 1.5 seconds, then the menu returns.
                    alert.setTimeout(1500);
                    getDisplay().setCurrent(alert, MIDlet.this.menu);
                } catch (Throwable e) {
                    // Catching Throwable sends every failure, errors included, to an alert over
                    // the menu. The finally block clears busy even then.
                    handleError(e, MIDlet.this.menu);
                } finally {
                    if (view != null) view.setBusy(false);
                }
            }
        }.start();
    }

    /** Menu commands run as actions; the Exit of a failed start ends the MIDlet. */
    public void commandAction(Command command, Displayable displayable) {
        // Only MenuCommand carries an action id. Any other command goes to BaseMidlet.
        if (command instanceof MenuCommand) {
            try {
                executeAction(((MenuCommand) command).getId(), new Object[] { displayable });
            } catch (Exception e) {
                handleError(e, this.menu);
            }
        } else {
            super.commandAction(command, displayable);
        }
    }

    public void handleError(Throwable error, Displayable next) {
        String text;
        // An AppException is turned into text through the error catalog. Any other throwable uses
        // its message, or toString when that is null, wrapped in error template 0 once the bundle
        // is loaded.
        if (error instanceof AppException) {
            text = getErrorMessage((AppException) error);
        } else {
            String detail = error.getMessage() != null ? error.getMessage() : error.toString();
            text = this.errors == null ? detail : this.errors.format(0, new Object[] { detail });
        }
        // The title comes from text 208 only once the texts are loaded. The alert stays until the
        // user dismisses it.
        Alert alert = new Alert(this.texts == null ? null : getMessage(208), text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Return target: the given screen, else the menu, else whatever is current. When all are
        // null the alert is shown with nothing to return to.
        Displayable back = next != null ? next : this.menu != null ? this.menu : getDisplay().getCurrent();
        if (back == null) getDisplay().setCurrent(alert);
        else getDisplay().setCurrent(alert, back);
    }

    public String getErrorMessage(AppException error) {
        String text = this.errors.format(error.getCode(), error.getArgs());
        // When the catalog has no text for the code, the exception's own message is used.
        return text != null ? text : error.getMessage();
    }

    public String getString(int id) {
        return this.texts.getString(id);
    }

    public String getMessage(int id) {
        return this.texts.getString(id);
    }

    public String getMessage(int id, Object[] args) {
        return this.texts.format(id, args);
    }

    public String getMessage(String key) throws IOException {
        // Reads a JAD/manifest property, not a bundle text.
        return getAppProperty(key);
    }

    // Session: the sync table lives in the record store "phonebook", record 1.

    public void setTable(DualEntryTable table) throws IOException {
        // The cache is updated before the write, so getTable returns the new table in this run
        // even if saving throws.
        this.table = table;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataWriter(bytes).writeMessage(table);
        byte[] data = bytes.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore("phonebook", true);
            // In a new store the first addRecord gets id 1, since RMS ids start at 1. Later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // RecordStoreException is rethrown as IOException carrying its text, so callers see
            // one exception type.
            throw new IOException(e.toString());
        }
    }

    public DualEntryTable getTable() throws IOException {
        if (this.table == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("phonebook", true);
                // Lazy load: an empty store yields a new empty DualEntryTable. Otherwise record 1
                // is parsed with DataReader.readMessage and cast.
                this.table = store.getNumRecords() == 0 ? new DualEntryTable()
                        : (DualEntryTable) new DataReader(new ByteArrayInputStream(store.getRecord(1))).readMessage(null);
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
        }
        return this.table;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    // ContactLookup and FieldAccessor

    public Contact getContact(ContactList list, int uid) {
        try {
            Enumeration items = list.items();
            while (items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                // Linear scan of every contact, comparing the first value of field 16777223 with
                // uid. Contacts without that field are skipped.
                if (contact.countValues(16777223) > 0 && contact.getInt(16777223, 0) == uid) return contact;
            }
        } catch (PIMException e) {
        }
        // A PIMException while iterating ends the search and is reported as not found.
        return null;
    }

    /**
     * The device name of the category with the record's id, else with its old name's id. Remove
     * drops the mapping.
     */
    public String findCategory(Hashtable categoryMap, PIMList list, CategoryRecord rec, boolean remove) throws PIMException {
        // categoryMap is keyed by list name; each value maps a category id Integer to its device
        // name.
        Hashtable names = (Hashtable) categoryMap.get(list.getName());
        if (names == null) return null;
        Integer id = rec.getId();
        String name = (String) names.get(id);
        // When the record's own id is missing and it has an old name, the id is rebuilt from
        // oldName with the same list type and looked up again.
        if (name == null && rec.oldName != null) {
            id = new CategoryRecord(rec.oldName, null, rec.listType, false, false).getId();
            name = (String) names.get(id);
        }
        // Removes whichever id matched, so a second lookup of the same category with remove
        // returns null.
        if (name != null && remove) names.remove(id);
        return name;
    }

    public PIMList openList(Hashtable listsByType, PIMList defaultList, Integer listType) throws PIMException {
        PIMList list = (PIMList) listsByType.get(listType);
        // A list type with no entry in listsByType falls back to defaultList.
        return list != null ? list : defaultList;
    }

    /**
     * Sets the id (the UID), the name and label, and the categories; the names (105, 106) and the
     * class (102) travel in extraFields.
     */
    public void begin(Contact contact, ContactRecord rec, Hashtable entryMap, int encoding, String[] listNames) {
        // The id is the first value of field 16777223, or 0 when the contact has none.
        rec.id = new Integer(contact.countValues(16777223) > 0 ? contact.getInt(16777223, 0) : 0);
        String name = null;
        if (contact.countValues(105) > 0) {
            name = contact.getString(105, 0);
        } else if (contact.countValues(106) > 0) {
            String[] parts = contact.getStringArray(106, 0);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                // Non-null parts are joined with single spaces. Example: {"Ann", null, "Lee"}
                // gives "Ann Lee".
                if (parts[i] != null) joined.append(joined.length() > 0 ? " " : "").append(parts[i]);
            }
            name = joined.toString();
        }
        // With neither name field, the id's text stands as the name, e.g. "0".
        rec.name = name != null ? name : rec.id.toString();
        rec.label = rec.name;
        rec.category = new EntryTable();
        String[] categories = contact.getCategories();
        for (int i = 0; i < categories.length; i++) {
            // Only categories found in entryMap are kept, keyed by the mapping's key.
            ItemMapping mapping = (ItemMapping) entryMap.get(categories[i]);
            if (mapping != null) rec.category.put(mapping.key, mapping);
        }
        // Values of 105, 106 and 102 are appended in that order to any extraFields already
        // present.
        rec.extraFields = readList(contact, rec, 105, rec.extraFields, null, encoding);
        rec.extraFields = readList(contact, rec, 106, rec.extraFields, null, encoding);
        rec.extraFields = readList(contact, rec, 102, rec.extraFields, null, encoding);
    }

    public Vector readField(Contact contact, ContactRecord rec, int field, Vector current, javax.microedition.pim.ContactList list, int encoding) {
        // readList uses neither rec, list nor encoding, so readField returns the same list
        // readList builds.
        return readList(contact, rec, field, current, list, encoding);
    }

    /** Appends each value of the field as Object[] {field, attributes, value}. */
    public Vector readList(Contact contact, ContactRecord rec, int field, Vector current, javax.microedition.pim.ContactList list, int encoding) {
        // An existing vector is appended to, so repeated calls accumulate entries.
        if (current == null) current = new Vector();
        for (int i = 0; i < contact.countValues(field); i++) {
            Object value;
            // dataType picks the getter. The attributes are kept with the value, so writing back
            // restores them.
            switch (dataType(field)) {
            case PIMItem.STRING_ARRAY:
                value = contact.getStringArray(field, i);
                break;
            case PIMItem.INT:
                value = new Integer(contact.getInt(field, i));
                break;
            case PIMItem.DATE:
                value = new Long(contact.getDate(field, i));
                break;
            default:
                value = contact.getString(field, i);
            }
            current.addElement(new Object[] { new Integer(field), new Integer(contact.getAttributes(field, i)), value });
        }
        return current;
    }

    public String readString(Contact contact, ContactRecord rec, int field) {
        // Only the first value; null when the field is empty.
        return contact.countValues(field) > 0 ? contact.getString(field, 0) : null;
    }

    public void end(Contact contact, ContactRecord rec, javax.microedition.pim.ContactList list, int encoding) {
    }

    public void writeField(javax.microedition.pim.ContactList list, Contact contact, int field, Vector values) {
        writeList(list, contact, field, values);
    }

    public void writeList(javax.microedition.pim.ContactList list, Contact contact, int field, Vector values) {
        // Only entries whose field equals the requested one are added. A null vector adds nothing.
        // Values are added beside those the contact already has.
        for (int i = 0; values != null && i < values.size(); i++) {
            Object[] entry = (Object[]) values.elementAt(i);
            if (((Integer) entry[0]).intValue() == field) addValue(contact, entry);
        }
    }

    public void writeString(Contact contact, int field, int attributes, String value) {
        if (value != null) contact.addString(field, attributes, value);
    }

    public void writeRest(javax.microedition.pim.ContactList list, Contact contact, int[] supported, Vector extra) {
        for (int i = 0; extra != null && i < extra.size(); i++) {
            Object[] entry = (Object[]) extra.elementAt(i);
            // An entry is added once for each time its field appears in supported.
            for (int j = 0; j < supported.length; j++) {
                if (supported[j] == ((Integer) entry[0]).intValue()) addValue(contact, entry);
            }
        }
    }

    public void finish(Contact contact, ContactRecord rec, javax.microedition.pim.ContactList list) {
    }

    private static void addValue(Contact contact, Object[] entry) {
        int field = ((Integer) entry[0]).intValue();
        int attributes = ((Integer) entry[1]).intValue();
        Object value = entry[2];
        // The class of the stored value picks the adder, mirroring dataType in readList. Anything
        // other than String[], Integer or Long is cast to String.
        if (value instanceof String[]) contact.addStringArray(field, attributes, (String[]) value);
        else if (value instanceof Integer) contact.addInt(field, attributes, ((Integer) value).intValue());
        else if (value instanceof Long) contact.addDate(field, attributes, ((Long) value).longValue());
        else contact.addString(field, attributes, (String) value);
    }

    /** The JSR-75 data type of the contact fields this program reads. */
    private static int dataType(int field) {
        // Fields not listed are read and written as plain strings.
        switch (field) {
        case 100:
        case 106:
            return PIMItem.STRING_ARRAY;
        case 101:
            return PIMItem.DATE;
        case 102:
        case 16777216:
        case 16777220:
        case 16777223:
            return PIMItem.INT;
        default:
            return PIMItem.STRING;
        }
    }
}
