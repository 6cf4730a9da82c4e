/*
 * Maps each message type byte to a new, empty message of its class, and wraps an output stream in
 * a plain DataWriter.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

public class MessageFactoryImpl implements MessageFactory {

    @Override
    public final DataWriter createWriter(OutputStream output, Hashtable algorithms) {
        // The algorithms table is not used; the writer gets only the stream.
        return new DataWriter(output);
    }

    @Override
    public final SyncMessage createMessage(byte type) throws IllegalArgumentException {
        SyncMessage message;

        switch (type) {
        case 10:
            // Type 10 is the table that AbstractSyncSession.receiveData installs as its sync
            // table.
            message = new DualEntryTable();
            break;
        case 30:
            message = new Message();
            break;
        case 60:
            message = new DeleteMessage();
            break;
        case 70:
            message = new ContactRecord();
            break;
        case 75:
            message = new CategoryRecord();
            break;
        case 76:
            message = new ItemMapping();
            break;
        case 80:
            message = new ObjectDefinition();
            break;
        case 81:
            message = new MapMessage();
            break;
        case 82:
            message = new CommitMessage();
            break;
        case 83:
        case 84:
        case 86:
        case 87:
            // Four types share one class, which is given the type byte it was made for.
            message = new TypedMessage(type);
            break;
        case 85:
            message = new PingMessage();
            break;
        case 100:
            message = new SyncAlert();
            break;
        case 101:
            message = new SyncSuspend();
            break;
        default:
            // Any other byte throws with no detail message.
            throw new IllegalArgumentException();
        }

        return message;
    }
}
