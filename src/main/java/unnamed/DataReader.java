/*
 * Decodes one message from a stream in a fixed field order: a type byte picks an empty message
 * from a factory, and the class of that message decides which fields follow. Optional strings are
 * written as a boolean presence flag followed by UTF text. Counts and markers tell empty apart
 * from absent. Nothing on the wire separates fields, so changing any read shifts every field after
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Decodes the messages DataWriter encodes; the type byte picks the class through a MessageFactory.
 */
public class DataReader extends DataInputStream {

    public DataReader(InputStream input) {
        super(input);
    }

    /**
     * Reads one message. A null factory means MessageFactoryImpl.
     */
    public final SyncMessage readMessage(MessageFactory factory) throws IOException {
        SyncMessage message = (factory == null ? new MessageFactoryImpl() : factory).createMessage(readByte());
        if (message instanceof Message) {
            Message m = (Message) message;
            m.code = readInt();
            m.status = readInt();
            m.sessionId = readText();
            m.payload = readText();
            m.errorText = readText();
        } else if (message instanceof DualEntryTable) {
            DualEntryTable table = (DualEntryTable) message;
            for (int n = readInt(); n > 0; n--) {
                String key = readUTF();
                Integer id = new Integer(readInt());
                table.put(key, new Object[] { id, readText() });
            }
        } else if (message instanceof ItemMapping) {
            readMapping((ItemMapping) message);
        } else if (message instanceof SyncCommand) {
            SyncCommand command = (SyncCommand) message;
            command.setOpcode(readByte());
            command.name = readText();
            // A CategoryRecord carries no id on the wire, so getId later derives one from listType
            // and name.
            if (command instanceof CategoryRecord) {
                CategoryRecord rec = (CategoryRecord) command;
                rec.oldName = readText();
                rec.listType = new Integer(readInt());
                rec.delete = readBoolean();
                rec.nameChanged = readBoolean();
            } else {
                command.id = new Integer(readInt());
            }
            // This test runs after the id is read, so a contact reads opcode, name and id first,
            // then these fields.
            if (command instanceof ContactRecord) {
                ContactRecord rec = (ContactRecord) command;
                rec.listType = new Integer(readInt());
                rec.delete = readBoolean();
                rec.label = readText();
                rec.localId = readText();
                rec.nickname = readText();
                long birth = readLong();
                // Long.MIN_VALUE marks a missing birth date and becomes null. Any other value is
                // read as milliseconds for Date.
                rec.birthDate = birth == Long.MIN_VALUE ? null : new Date(birth);
                int count = readInt();
                // A negative count leaves category null, while 0 gives an empty table.
                if (count >= 0) {
                    rec.category = new EntryTable();
                    for (int i = 0; i < count; i++) {
                        ItemMapping mapping = readMapping(new ItemMapping());
                        rec.category.put(mapping.key, mapping);
                    }
                }
                rec.addresses = readValues();
                rec.emails = readValues();
                rec.notes = readValues();
                rec.phones = readValues();
                rec.urls = readValues();
                rec.extraFields = readValues();
            }
        }
        return message;
    }

    private ItemMapping readMapping(ItemMapping mapping) throws IOException {
        mapping.key = new Integer(readInt());
        mapping.remote = readBoolean();
        mapping.shared = readBoolean();
        return mapping;
    }

    private String readText() throws IOException {
        // Returns null when the presence flag is false, and no UTF text follows it then.
        return readBoolean() ? readUTF() : null;
    }

    private Vector readValues() throws IOException {
        int count = readInt();
        // As with categories, a negative count means absent (null) and 0 means an empty Vector.
        if (count < 0) {
            return null;
        }
        Vector values = new Vector();
        for (int i = 0; i < count; i++) {
            Integer field = new Integer(readInt());
            Integer attributes = new Integer(readInt());
            Object value;
            // The tag picks the value type: 1 is a String[] whose length comes first and whose
            // elements are each optional text, 2 is an Integer, 3 is a Long, and any other tag is
            // one optional text.
            switch (readByte()) {
            case 1:
                String[] parts = new String[readInt()];
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = readText();
                }
                value = parts;
                break;
            case 2:
                value = new Integer(readInt());
                break;
            case 3:
                value = new Long(readLong());
                break;
            default:
                value = readText();
            }
            values.addElement(new Object[] { field, attributes, value });
        }
        return values;
    }
}
