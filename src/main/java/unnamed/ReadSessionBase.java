package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A request that reads the phone's items and sends them: every command nextCommand hands out,
 * marked with its status code, goes to the server in one body. The reply's body may hold an error
 * (code 14). The items sent become the session's sync table.
 */
public abstract class ReadSessionBase extends AbstractRequest {
    private Message response;
    private int mappingId;
    private int index;

    /**
     * mappingId is the request code sent in the header; index is the message id of the progress
     * text ({0} of {1}).
     */
    public ReadSessionBase(Session session, Message response, int mappingId, boolean includeIds, int index, AbstractRequest parent) {
        super(session, parent);
        this.response = response;
        this.mappingId = mappingId;
        this.index = index;
    }

    public abstract int getStatusCode(SyncCommand command) throws ProtocolException;

    public abstract int getTotalCount() throws ProtocolException;

    public abstract boolean shouldSendSnapshot(DualEntryTable syncInfo) throws ProtocolException;

    public abstract SyncCommand nextCommand() throws IOException, InterruptedException;

    protected final void exchange(StateTracker connection) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataWriter writer = new MessageFactoryImpl().createWriter(body, null);
        DualEntryTable table = new DualEntryTable();
        MessageCatalog catalog = (MessageCatalog) getSession();

        openLists();
        try {
            int total = getTotalCount();
            int count = 0;
            SyncCommand command;
            while ((command = nextCommand()) != null) {
                Object value = command.getValue(null);
                command.setOpcode((byte) getStatusCode(command));
                writer.writeMessage(command);
                table.putId(command.getType(), command.getName(), command.getId().intValue(), value);
                showProgress(catalog.getMessage(index, new Object[] { new Integer(++count), new Integer(total) }) + "\n" + command);
            }
        } finally {
            closeLists();
        }
        writer.flush();

        DataReader reader = new DataReader(new ByteArrayInputStream(connection.exchange(mappingId, body.toByteArray())));
        response = (Message) reader.readMessage(null);
        while (reader.available() > 0) {
            SyncMessage message = reader.readMessage(null);
            if (message instanceof Message && ((Message) message).getCode() == 14) {
                throw new IOException(((Message) message).getErrorText());
            }
        }
        connection.setSessionId(response.getSessionId());
        getSession().setTable(table);
    }
}
