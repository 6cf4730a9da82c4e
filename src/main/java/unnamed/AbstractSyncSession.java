/*
 * Runs one sync exchange against the session's shared DualEntryTable. startRequest loads the table
 * from the session, and on response code 7 it empties the table, resets the connection and lets
 * the subclass wipe its data through runSync. receiveData decodes incoming messages and hands each
 * SyncCommand to the subclass's handleCommand. finishRequest writes the table back to the session.
 * All three share the syncInfo field, so startRequest has to run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class AbstractSyncSession extends ExchangeRequest {
    private DualEntryTable syncInfo;
    private boolean hasHeader;

    public AbstractSyncSession(Session session, int mappingId, boolean includeIds, int startIndex, AbstractRequest parent) {
        super(session, mappingId, includeIds, startIndex, parent);
    }

    public final void finishRequest() throws IOException {
        Session session = getSession();
        StateTracker connection = getConnection();
        Message response = getResponse();

        // The table is stored back before the response code is checked, so it is saved on both
        // branches.
        session.setTable(syncInfo);
        connection.setSessionId(response.getSessionId());

        if (response.getCode() == 20) {
            session.setVersion(((MessageCatalog) session).getMessage("MIDlet-Version"));
        } else {
            if (response.getPayload() != null) {
                session.setPayload(response.getPayload());
            }

            if (response.getStatus() == 0) {
                this.setParent(null);
            }
        }

        // The result is cleared on every path, so a later startRequest finds no DualEntryTable
        // there and keeps the session's table.
        this.setResult(null);
    }

    public final void startRequest() throws IOException, InterruptedException {
        if (getResult() instanceof DualEntryTable) {
            getSession().setTable((DualEntryTable) getResult());
        }

        syncInfo = getSession().getTable();

        if (getResponse().getCode() == 7) {
            syncInfo.clear();
            getConnection().reset();
            runSync();
        }
    }

    public abstract void runSync() throws IOException, InterruptedException;

    public final String getDescription() {
        String description = super.getDescription();
        if (description == null) {
            int itemCount = getAckCount();
            // A table header read in receiveData was counted as an ack but is not an item; with 5
            // acks and a header, the text gets 4.
            int headerOffset = hasHeader ? 1 : 0;

            description = ((MessageCatalog) getSession()).getMessage(getIndex(), new Object[] { new Integer(itemCount - headerOffset) });
        }

        return description;
    }

    public final void receiveData(byte[] data) throws IOException, InterruptedException {
        DataReader reader = new DataReader(new ByteArrayInputStream(data));
        try {
            int status = getResponse().getStatus();

            while (reader.available() > 0) {
                SyncMessage message = reader.readMessage(null);
                // Every decoded message is counted before its kind is checked, including headers
                // and errors.
                incrementAck();

                if (message instanceof SyncCommand) {
                    sendRequest(-1, message.toString(), status, getAckCount());

                    // Only commands the subclass reports as applied are recorded in the table,
                    // under their type, name, ID and value.
                    if (handleCommand((SyncCommand) message)) {
                        syncInfo.putId(message.getType(), ((SyncCommand) message).getName(), ((SyncCommand) message).getId().intValue(), message.getValue(null));
                    }
                } else if (message instanceof DualEntryTable) {
                    sendRequest(-1, null, status, getAckCount());

                    // A table sent by the peer replaces the one loaded in startRequest, and
                    // commands read after it are recorded into it.
                    this.syncInfo = (DualEntryTable) message;
                    this.hasHeader = true;
                } else if (message instanceof Message) {
                    Message errorMessage = (Message) message;
                    if (errorMessage.getCode() == 14) {
                        throw new IOException(errorMessage.getErrorText());
                    }
                }

                message = null;

                Thread.sleep(50);
            }
        } finally {
            reader.close();
        }

        // finishReceive runs only when every message was read without an exception, while the
        // reader is closed either way.
        finishReceive();
    }

    public abstract boolean handleCommand(SyncCommand command) throws IOException, InterruptedException;
}
