package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The connection to the sync server: its URL, the user and the server's session id. One exchange
 * is an HTTP POST of a header Message and a body, answered by a header Message and a body.
 */
public class StateTracker {
    private String url;
    private String user;
    private String sessionId;

    public StateTracker(String url, String user) {
        this.url = url;
        this.user = user;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Forgets the server's session. */
    public final void reset() {
        sessionId = null;
    }

    public final byte[] exchange(int code, byte[] body) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(request);
        writer.writeMessage(new Message(code, 0, sessionId, user, null));
        writer.write(body);
        writer.flush();

        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(request.toByteArray());
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                reply.write(buffer, 0, count);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            connection.close();
        }
    }
}
