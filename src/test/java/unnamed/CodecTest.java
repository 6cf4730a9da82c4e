/*
 * Checks that messages written by the factory's writer come back from DataReader with the same
 * values, in the order written. The messages are a plain message, a two-part id table, a category
 * record and a contact record with nested tables and typed field lists. The roundTrip helper
 * encodes into memory and returns a reader over those bytes, so each readMessage call yields the
 * next message. A second test checks that the reader refuses a type byte it does not know.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class CodecTest {

    /**
     * Writes each message through one writer, then flushes before copying the buffer; without the
     * flush, bytes still held by the writer would not reach the reader's input.
     */
    private static DataReader roundTrip(SyncMessage... messages) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter writer = new MessageFactoryImpl().createWriter(bytes, null);
        for (SyncMessage m : messages) writer.writeMessage(m);
        writer.flush();
        return new DataReader(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void everyMessageOfTheExchangeSurvivesTheRoundTrip() throws Exception {
        DualEntryTable table = new DualEntryTable();
        table.putId((byte) 75, "Family", 12, "ab");
        table.putId((byte) 70, "Ann", 1, null);
        CategoryRecord category = new CategoryRecord("Family", null, 1, true, false);
        // oldName differs from the name, and the read-back record is expected to report
        // nameChanged as true, although the test never sets that flag itself.
        category.oldName = "Kin";
        category.setOpcode((byte) 2);
        ContactRecord contact = new ContactRecord();
        contact.setOpcode((byte) 3);
        contact.name = "Ann";
        contact.id = 7;
        contact.listType = 2;
        contact.label = "Ann";
        contact.localId = "57";
        contact.birthDate = new Date(315532800000L);
        contact.category = new EntryTable();
        contact.category.put(category.getId(), new ItemMapping(category.getId(), false, false));
        contact.phones = new Vector();
        contact.phones.addElement(new Object[] { 115, 8, "+44 1" });
        contact.extraFields = new Vector();
        contact.extraFields.addElement(new Object[] { 106, 0, new String[] { "Smith", null } });
        contact.extraFields.addElement(new Object[] { 102, 0, 2 });
        contact.extraFields.addElement(new Object[] { 119, 0, 5L });

        DataReader reader = roundTrip(new Message(7, 1, "S1", null, "err"), table, category, contact);
        Message m = (Message) reader.readMessage(null);
        assertEquals(7, m.getCode());
        assertEquals(1, m.getStatus());
        assertEquals("S1", m.getSessionId());
        assertNull(m.getPayload());
        assertEquals("err", m.getErrorText());

        DualEntryTable t = (DualEntryTable) reader.readMessage(null);
        assertEquals(1, t.countType((byte) 75));
        // Entries are looked up by type byte and name joined with a colon, so type 75 with Family
        // becomes "75:Family"; the null second part of the Ann entry must survive as null.
        assertArrayEquals(new Object[] { 12, "ab" }, (Object[]) t.get("75:Family"));
        assertArrayEquals(new Object[] { 1, null }, (Object[]) t.get("70:Ann"));

        CategoryRecord c = (CategoryRecord) reader.readMessage(null);
        assertEquals(2, c.getOpcode());
        assertEquals("Kin", c.oldName);
        assertTrue(c.nameChanged);
        assertEquals(category.getId(), c.getId());

        ContactRecord r = (ContactRecord) reader.readMessage(null);
        assertEquals(3, r.getOpcode());
        assertEquals(7, r.getId().intValue());
        assertEquals(2, r.listType.intValue());
        assertEquals("57", r.localId);
        // Fields never set on the sent contact, such as nickname and addresses, must read back as
        // null.
        assertNull(r.nickname);
        assertEquals(contact.birthDate, r.birthDate);
        assertEquals(category.getId(), ((ItemMapping) r.category.get(category.getId())).key);
        assertNull(r.addresses);
        assertArrayEquals(new Object[] { 115, 8, "+44 1" }, (Object[]) r.phones.elementAt(0));
        assertArrayEquals(new String[] { "Smith", null }, (String[]) ((Object[]) r.extraFields.elementAt(0))[2]);
        // The reader must keep each value's type: these asserts compare boxed objects, so an
        // Integer 2 read back as a Long, or 5L read back as an Integer, would fail.
        assertEquals(2, ((Object[]) r.extraFields.elementAt(1))[2]);
        assertEquals(5L, ((Object[]) r.extraFields.elementAt(2))[2]);
        assertEquals(contact.getValue(null), r.getValue(null));
        // Nothing may be left in the stream after the four messages, so the writer adds no
        // trailing bytes.
        assertEquals(0, reader.available());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownTypeByteIsRefused() throws Exception {
        // A stream holding only the byte 99 has no known message type, and readMessage throws
        // instead of returning a message.
        new DataReader(new ByteArrayInputStream(new byte[] { 99 })).readMessage(null);
    }
}
