/*
 * Runs the phone book MIDlet against a sync server on port 8804 as one scenario. Tests run in name
 * order, and each depends on the screen, focus and stored contacts the previous one left behind.
 * The focused menu item decides the job: in these tests index 0 backs up, 1 restores and 2 exits.
 * Results are checked through the server's stored backups, the PIM contact list and the alert
 * texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.motorola.pim.Contact;
import com.motorola.pim.ContactList;

import harness.Phone;
import server.SyncServer;

/** The phone book's jobs, in order, through the MIDlet against the stand-in server and store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookJobsTest {
    static SyncServer server = new SyncServer();
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        server.start(8804);
        phone = Phone.start("com.tarsin.tarchive.phonebook.MIDlet");
    }

    /**
     * Waits up to ten seconds for the menu canvas, since each job ends by returning to it after an
     * alert.
     */
    static MenuCanvas menu() {
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 10000));
        return (MenuCanvas) phone.current();
    }

    static ContactList list() throws Exception {
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, "Contacts");
    }

    static Contact contact(String name) throws Exception {
        // Contacts without field 105 are skipped before it is read, so an entry with no value
        // there does not break the search.
        for (java.util.Enumeration e = list().items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            if (c.countValues(105) > 0 && c.getString(105, 0).equals(name)) return c;
        }
        return null;
    }

    @Test
    public void a_launchShowsTheMenu() {
        assertEquals(0, menu().findFocusableIndex(16));
    }

    @Test
    public void b_arrowsMoveTheFocus() {
        MenuCanvas menu = menu();
        phone.press(Phone.DOWN);
        assertTrue(phone.waitFor(() -> menu.findFocusableIndex(16) == 1, 5000));
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        // LEFT leaves the focus; the first UP goes back to the first item and the second wraps to
        // the last.
        assertTrue(phone.waitFor(() -> menu.findFocusableIndex(16) == 2, 5000));
        phone.press(Phone.DOWN);
        // DOWN from the last item wraps to the first, so backup is focused when the next test
        // presses FIRE.
        assertTrue(phone.waitFor(() -> menu.findFocusableIndex(16) == 0, 5000));
    }

    @Test
    public void c_backupSendsCategoriesThenContacts() {
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> server.backups.get("demo") != null, 15000));
        List<SyncCommand> sent = server.backups.get("demo");
        // Categories come first, then contacts; Dan Brown, sixth, is sent with list type 2.
        assertEquals("[Family, Work, Ann Smith, Bob Jones, Carol Lee, Dan Brown]", sent.toString());
        assertEquals(2, ((ContactRecord) sent.get(5)).listType.intValue());
        assertTrue(phone.waitFor(() -> phone.current() instanceof Alert, 10000));
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 10000));
    }

    @Test
    public void d_restoreBringsBackWhatWasChangedOrDeleted() throws Exception {
        // Deleting Bob, changing Ann's number and renaming Work gives the restore three kinds of
        // change to undo.
        list().removeContact(contact("Bob Jones"));
        Contact ann = contact("Ann Smith");
        ann.removeValue(115, 0);
        ann.addString(115, 0, "000");
        list().renameCategory("Work", "Job");
        // DOWN focuses restore, and the focus stays there for the next test.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> phone.current() instanceof Alert, 15000));
        assertEquals("Restore done.", ((Alert) phone.current()).getString());
        assertEquals("+44 20 7946 0002", contact("Bob Jones").getString(115, 0));
        assertEquals("+44 20 7946 0001", contact("Ann Smith").getString(115, 0));
        assertEquals("[Family, Work]", java.util.Arrays.toString(list().getCategories()));
        assertEquals("Work", contact("Bob Jones").getCategories()[0]);
        // Dan Brown comes back with a value above 50 in field 16777223.
        assertTrue(contact("Dan Brown").getInt(16777223, 0) > 50);
    }

    @Test
    public void e_errorsShowTheCatalogsTexts() throws Exception {
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 5000));
        ((pimstub.MemoryPIM) PIM.getInstance()).load("list=Contacts\nphone=2\nsim=2\ncategories=8\ncategory=Unfiled\n");
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> phone.current() instanceof Alert, 15000));
        assertEquals("The phone memory is full: the contact Carol Lee does not fit. Make room, or move items to the SIM memory.",
                ((Alert) phone.current()).getString());
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 5000));
        // With the server's backups cleared, the same restore reports that no backup exists for
        // demo.
        server.backups.clear();
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> phone.current() instanceof Alert, 15000));
        assertEquals("There is no backup for demo.", ((Alert) phone.current()).getString());
    }

    @Test
    public void f_exitLeaves() {
        // Dismisses the alert left by the previous test before the menu can be used.
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(phone.waitFor(() -> phone.current() instanceof MenuCanvas, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Passes once the MIDlet is destroyed or the host no longer holds a BaseMidlet.
        assertTrue(phone.waitFor(() -> phone.destroyed() || !(phone.midlet() instanceof BaseMidlet), 5000));
    }
}
