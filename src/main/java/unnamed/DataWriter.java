/*
 * Turns sync messages into bytes on the wrapped stream. writeMessage picks the field layout by the
 * message's class, checked in the order Message, DualEntryTable, ItemMapping, SyncCommand.
 * writeText, writeMapping and writeValues are the shared encodings for optional strings, category
 * links and multi-value contact fields. The order of writes below is the byte layout, so a reader
 * must follow it field for field.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Encodes messages: the type byte, then the fields of the message. DataReader decodes them.
 */
public class DataWriter extends DataOutputStream {

    public DataWriter(OutputStream output) {
        super(output);
    }

    public final void writeMessage(SyncMessage message) throws IOException {
        // Written before any class check, so a message of an unlisted class, such as DeleteMessage
        // (type 60), comes out as this one byte alone.
        writeByte(message.getType());
        if (message instanceof Message) {
            Message m = (Message) message;
            writeInt(m.code);
            writeInt(m.status);
            writeText(m.sessionId);
            writeText(m.payload);
            writeText(m.errorText);
        } else if (message instanceof DualEntryTable) {
            DualEntryTable table = (DualEntryTable) message;
            // The count comes first so the reader knows how many key, id and value triples follow;
            // an empty table writes just 0.
            writeInt(table.size());
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each entry is the Object[] {Integer id, value} that putId stores; entry[0] must
                // be a non-null Integer, and entry[1] a String or null.
                Object[] entry = (Object[]) table.get(key);
                // Keys use plain writeUTF with no presence flag, since Hashtable keys are never
                // null.
                writeUTF(key);
                writeInt(((Integer) entry[0]).intValue());
                writeText((String) entry[1]);
            }
        } else if (message instanceof ItemMapping) {
            writeMapping((ItemMapping) message);
        } else if (message instanceof SyncCommand) {
            SyncCommand command = (SyncCommand) message;
            writeByte(command.getOpcode());
            writeText(command.name);
            // A CategoryRecord writes its old name, list type and two flags in the place where
            // other commands write their id, so the two layouts differ after the name.
            if (command instanceof CategoryRecord) {
                CategoryRecord rec = (CategoryRecord) command;
                writeText(rec.oldName);
                // Here and for the id below, null is written as 0, which gives the same bytes as a
                // real 0.
                writeInt(rec.listType == null ? 0 : rec.listType.intValue());
                writeBoolean(rec.delete);
                writeBoolean(rec.nameChanged);
            } else {
                writeInt(command.id == null ? 0 : command.id.intValue());
            }
            if (command instanceof ContactRecord) {
                ContactRecord rec = (ContactRecord) command;
                writeInt(rec.listType == null ? 0 : rec.listType.intValue());
                writeBoolean(rec.delete);
                writeText(rec.label);
                writeText(rec.localId);
                writeText(rec.nickname);
                // Long.MIN_VALUE marks no birth date; any real date is written as its getTime()
                // milliseconds.
                writeLong(rec.birthDate == null ? Long.MIN_VALUE : rec.birthDate.getTime());
                // -1 marks a null category table and 0 an empty one; each element must be an
                // ItemMapping.
                writeInt(rec.category == null ? -1 : rec.category.size());
                if (rec.category != null) {
                    Enumeration e = rec.category.elements();
                    while (e.hasMoreElements()) {
                        writeMapping((ItemMapping) e.nextElement());
                    }
                }
                // The six multi-value fields go in this fixed order, each with its own count.
                writeValues(rec.addresses);
                writeValues(rec.emails);
                writeValues(rec.notes);
                writeValues(rec.phones);
                writeValues(rec.urls);
                writeValues(rec.extraFields);
            }
        }
    }

    private void writeMapping(ItemMapping mapping) throws IOException {
        // key must not be null, since intValue() is called on it; each flag then takes one byte.
        writeInt(mapping.key.intValue());
        writeBoolean(mapping.remote);
        writeBoolean(mapping.shared);
    }

    private void writeText(String text) throws IOException {
        // A presence flag comes before the text: null writes the single byte 0, while "ab" writes
        // 1, the two-byte length 2, then the bytes of a and b, so 5 bytes in all.
        writeBoolean(text != null);
        if (text != null) {
            writeUTF(text);
        }
    }

    /**
     * Each value is written as field, attributes, a kind byte (0 text, 1 text array, 2 int, 3 date)
     * and the value.
     */
    private void writeValues(Vector values) throws IOException {
        // -1 for a null vector; each entry's field and attributes must be non-null Integers.
        writeInt(values == null ? -1 : values.size());
        for (int i = 0; values != null && i < values.size(); i++) {
            Object[] entry = (Object[]) values.elementAt(i);
            writeInt(((Integer) entry[0]).intValue());
            writeInt(((Integer) entry[1]).intValue());
            Object value = entry[2];
            // Anything that is not a String[], Integer or Long falls through to kind 0 and is cast
            // to String, so a null value writes kind 0 and then a false flag.
            if (value instanceof String[]) {
                String[] parts = (String[]) value;
                writeByte(1);
                writeInt(parts.length);
                // Parts go through writeText, so null parts are allowed.
                for (int j = 0; j < parts.length; j++) {
                    writeText(parts[j]);
                }
            } else if (value instanceof Integer) {
                writeByte(2);
                writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                writeByte(3);
                writeLong(((Long) value).longValue());
            } else {
                writeByte(0);
                writeText((String) value);
            }
        }
    }
}
