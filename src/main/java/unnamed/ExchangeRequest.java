package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A request that asks the server and applies its reply: the header Message first, then the body
 * through startRequest, receiveData and finishRequest, with the lists open.
 */
public abstract class ExchangeRequest extends AbstractRequest {
    private int mappingId;
    private int index;
    private StateTracker connection;
    private Message response;
    private Object result;
    private int ackCount;

    /**
     * mappingId is the request code sent in the header; index is the message id of the progress
     * text.
     */
    public ExchangeRequest(Session session, int mappingId, boolean includeIds, int index, AbstractRequest parent) {
        super(session, parent);
        this.mappingId = mappingId;
        this.index = index;
    }

    public final StateTracker getConnection() {
        return connection;
    }

    public final Message getResponse() {
        return response;
    }

    public final Object getResult() {
        return result;
    }

    public final void setResult(Object result) {
        this.result = result;
    }

    /** A preset progress text; none is set here. */
    public String getDescription() {
        return null;
    }

    public final int getAckCount() {
        return ackCount;
    }

    public final void incrementAck() {
        ackCount++;
    }

    public final int getIndex() {
        return index;
    }

    /** Shows the progress for one received message; text names the item, if any. */
    public final void sendRequest(int id, String text, int status, int count) throws IOException, InterruptedException {
        showProgress(text == null ? getDescription() : getDescription() + "\n" + text);
    }

    public final void finishReceive() throws IOException, InterruptedException {
        showProgress(getDescription());
    }

    public abstract void startRequest() throws IOException, InterruptedException;

    public abstract void receiveData(byte[] data) throws IOException, InterruptedException;

    public abstract void finishRequest() throws IOException;

    protected final void exchange(StateTracker connection) throws Exception {
        this.connection = connection;
        ackCount = 0;
        openLists();
        try {
            DataReader reader = new DataReader(new ByteArrayInputStream(connection.exchange(mappingId, new byte[0])));
            response = (Message) reader.readMessage(null);
            byte[] body = new byte[reader.available()];
            reader.readFully(body);
            startRequest();
            receiveData(body);
            finishRequest();
        } finally {
            closeLists();
        }
    }
}
