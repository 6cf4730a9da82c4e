/*
 * Checks the backup and restore rules on the MIDlet's own session, driving ContactReader and
 * ContactWriter directly over a contact list reseeded by each test. The seed gives three
 * categories and five contacts whose ids and stored flags disagree on purpose. Helpers build
 * contact and category commands, open a writer on the current list, and turn a rejected command
 * into its ProtocolException code. A last test drives a MenuCanvas built by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.Test;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import harness.Phone;
import pimstub.MemoryPIM;

/** The rules the backup and restore rest on, run on the MIDlet's own session and catalog. */
public class PhoneBookRulesTest {
    static Phone phone;
    static Session session;
    /**
     * Store seed: phone=10, sim=5, room for 4 categories, and five contacts whose ids are 1, 2, 3,
     * 11 and 12.
     */
    static final String STORE = "list=Contacts\nphone=10\nsim=5\ncategories=4\ncategory=Unfiled\ncategory=Family\ncategory=Work\n"
            + "contact=1;Family;105=Ann;115=1;16777216=0\ncontact=2;Unfiled;105=Bob;115=2;16777216=1\n"
            + "contact=12;;105=Cy;115=3;16777216=0\ncontact=11;Work;105=Di;115=4;16777216=1\ncontact=3;;105=Ed;115=5\n";

    @BeforeClass
    public static void start() {
        phone = Phone.start("com.tarsin.tarchive.phonebook.MIDlet");
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 10000));
        session = (Session) phone.midlet();
    }

    static ContactList list(String seed) throws Exception {
        if (seed != null) ((MemoryPIM) PIM.getInstance()).load(seed);
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, "Contacts");
    }

    static Contact find(String name) throws Exception {
        for (Enumeration e = list(null).items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            if (c.getString(105, 0).equals(name)) return c;
        }
        return null;
    }

    static ContactWriter writer() throws Exception {
        // openLists must run before any handleCommand, so the helper does both.
        ContactWriter writer = new ContactWriter(session, 2, false, 204, null);
        writer.openLists();
        return writer;
    }

    static ContactRecord contact(int opcode, String name, int listType, String localId) {
        ContactRecord rec = new ContactRecord();
        rec.setOpcode((byte) opcode);
        // Name and label share the value, and field 105 carries it too, which is the field find
        // compares.
        rec.name = rec.label = name;
        rec.listType = listType;
        rec.localId = localId;
        rec.extraFields = new java.util.Vector();
        rec.extraFields.addElement(new Object[] { 105, 0, name });
        return rec;
    }

    static CategoryRecord category(int opcode, String name, String oldName) {
        CategoryRecord rec = new CategoryRecord(name, null, 1, false, false);
        rec.oldName = oldName;
        rec.setOpcode((byte) opcode);
        return rec;
    }

    /**
     * Returns the code of the ProtocolException the command throws; a command that succeeds fails
     * the test.
     */
    static int error(ContactWriter writer, SyncCommand command) throws Exception {
        try {
            writer.handleCommand(command);
        } catch (ProtocolException e) {
            return e.getCode();
        }
        fail();
        return 0;
    }

    @Test
    public void theReaderSendsCategoriesThenPhoneThenSimContactsWithoutTheReservedCategory() throws Exception {
        list(STORE);
        ContactReader reader = new ContactReader(session, null, 1, false, 205, null);
        reader.openLists();
        // Two categories, as Unfiled is not sent, plus five contacts.
        assertEquals(2 + 5, reader.getTotalCount());
        List<String> sent = new ArrayList<String>();
        SyncCommand command;
        while ((command = reader.nextCommand()) != null) {
            // The list type follows the id, not the stored flag: ids 1 to 3 give type 1, and ids
            // 11 and 12 give type 2.
            sent.add(command + (command instanceof ContactRecord ? ":" + ((ContactRecord) command).listType : ""));
            if ("Ann".equals(command.getName())) {
                ContactRecord ann = (ContactRecord) command;
                assertEquals("1", ann.localId);
                // The key of Ann's category mapping equals the id of a separately built Family
                // record.
                assertEquals(category(0, "Family", null).getId(), ((ItemMapping) ann.category.elements().nextElement()).key);
            }
        }
        reader.closeLists();
        // Bob is stored as SIM but lies in the phone range, Cy the other way round.
        assertEquals("[Family, Work, Ann:1, Bob:1, Ed:1, Cy:2, Di:2]", sent.toString());
    }

    @Test
    public void theWriterKeepsIdsInTheirRangeAndUpdatesInPlace() throws Exception {
        list(STORE);
        ContactWriter writer = writer();
        // Updating Ann within her own range keeps id 1 and returns true; the command carries no
        // field 115, so the stored one is removed.
        assertTrue(writer.handleCommand(contact(2, "Ann", 1, "1")));
        assertEquals(1, find("Ann").getInt(16777223, 0));
        assertEquals(0, find("Ann").countValues(115));
        // Di arrives with list type 1 although her id 11 lies above 10, so she gets a new id of at
        // most 10.
        writer.handleCommand(contact(3, "Di", 1, "11"));
        assertTrue(find("Di").getInt(16777223, 0) <= 10);
        // Ed, id 3, asks for list type 2 and moves above 10; Cy, already above 10, keeps id 12.
        writer.handleCommand(contact(2, "Ed", 2, "3"));
        assertTrue(find("Ed").getInt(16777223, 0) > 10);
        writer.handleCommand(contact(2, "Cy", 2, "12"));
        assertEquals(12, find("Cy").getInt(16777223, 0));
        // Still five records, so none of the four commands added an entry.
        assertEquals(5, list(null).getNumberRecords(2));
    }

    @Test
    public void theWriterRenamesAndDeletes() throws Exception {
        list(STORE);
        ContactWriter writer = writer();
        writer.handleCommand(category(2, "Kin", "Family"));
        assertArrayEquals(new String[] { "Kin" }, find("Ann").getCategories());
        // Renaming Kin onto the existing Work leaves only Unfiled and Work, and Ann ends with no
        // category.
        writer.handleCommand(category(2, "Work", "Kin"));
        assertEquals("[Unfiled, Work]", Arrays.toString(list(null).getCategories()));
        assertEquals(0, find("Ann").getCategories().length);
        assertTrue(!writer.handleCommand(category(4, "Work", null)));
        CategoryRecord unfiled = category(2, "Unfiled", null);
        unfiled.delete = true;
        // Deleting Unfiled leaves the list with no categories at all.
        writer.handleCommand(unfiled);
        assertEquals(0, list(null).getCategories().length);
        // Opcode 4 on a contact returns false, yet Ann is gone afterwards along with the deleted
        // Bob, leaving 3 of the 5 records.
        assertTrue(!writer.handleCommand(contact(4, "Ann", 1, "1")));
        ContactRecord bob = contact(2, "Bob", 1, "2");
        bob.delete = true;
        writer.handleCommand(bob);
        assertNull(find("Ann"));
        assertNull(find("Bob"));
        assertEquals(3, list(null).getNumberRecords(2));
    }

    @Test
    public void theWriterReportsErrors163To167() throws Exception {
        list(STORE);
        // 163 for a local id that is not a number, 164 for opcode 9, 165 for a category name that
        // is only a space.
        assertEquals(163, error(writer(), contact(2, "X", 1, "x1")));
        assertEquals(164, error(writer(), contact(9, "X", 1, null)));
        assertEquals(165, error(writer(), category(2, " ", null)));
        // Seven more contacts take ids 4 to 10, so together with ids 1 to 3 every id up to 10 is
        // used.
        list(STORE + "contact=4;;105=F;16777216=0\ncontact=5;;105=G\ncontact=6;;105=H\ncontact=7;;105=I\n"
                + "contact=8;;105=J\ncontact=9;;105=K\ncontact=10;;105=L\n");
        ContactWriter writer = writer();
        try {
            // Zed asks for list type 1 with no local id and finds no free id, which raises 166;
            // the catalog text names the contact.
            writer.handleCommand(contact(2, "Zed", 1, null));
            fail();
        } catch (ProtocolException e) {
            assertEquals(166, e.getCode());
            assertEquals("The phone memory is full: the contact Zed does not fit. Make room, or move items to the SIM memory.",
                    ((MessageCatalog) session).getErrorMessage(e));
        }
        // Club becomes the fourth category, the limit, and the same writer is reused after Zed's
        // failure; Team is one over, and its error names both the category and the limit.
        writer.handleCommand(category(2, "Club", null));
        try {
            writer.handleCommand(category(2, "Team", null));
            fail();
        } catch (ProtocolException e) {
            assertEquals("Team: the phone memory holds at most 4 categories.", ((MessageCatalog) session).getErrorMessage(e));
        }
    }

    @Test
    public void theMenuMovesTheFocusAlongTheItemsThatTakeTheKey() throws Exception {
        MenuCanvas menu = new MenuCanvas((MessageCatalog) session, null, null);
        // Three widgets at y 0, 10 and 20; all have bits 2 and 16, and only the first and third
        // have bit 1.
        menu.addWidget(0, 0, 10, 10, 0, 0, 0, null, null, 1 | 2 | 16, 1, 7, 0);
        menu.addWidget(0, 10, 10, 10, 0, 0, 0, null, null, 2 | 16, 1, 8, 0);
        menu.addWidget(0, 20, 10, 10, 0, 0, 0, null, null, 1 | 2 | 16, 1, 4, 0);
        int[] keys = { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP };
        // DOWN steps through all three and wraps; UP from the third goes straight to the first,
        // passing the middle one; LEFT leaves the focus unchanged.
        int[] focus = { 1, 2, 0, 2, 0, 0, 2, 0, 1, 0 };
        for (int i = 0; i < keys.length; i++) {
            menu.keyPressed(keys[i]);
            assertEquals("after key " + i, focus[i], menu.findFocusableIndex(16));
        }
    }
}
