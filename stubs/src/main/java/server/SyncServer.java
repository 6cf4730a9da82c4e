package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.CategoryRecord;
import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.DualEntryTable;
import unnamed.Message;
import unnamed.SyncCommand;
import unnamed.SyncMessage;

/**
 * Stand-in for the phone book's sync server, on 127.0.0.1 (port 8804 by default, as suite.jad's
 * Phonebook-Url says). A POST to /sync carries a header Message (code 1 backup, 2 restore; the
 * payload names the user) and a body of messages. A backup replaces what the server keeps for the
 * user; a restore is answered with a full reset (code 7), the sync table, the categories and then
 * the contacts, each as a write (opcode 2). A request it cannot serve gets an error Message
 * (code 14) with its text in the body.
 */
public class SyncServer {
    /** What each user's last backup sent: categories, then contacts. */
    public final Map<String, List<SyncCommand>> backups = new ConcurrentHashMap<String, List<SyncCommand>>();
    private int sessions;

    public static void main(String[] args) throws IOException {
        new SyncServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8804);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/sync", this::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(reply);
        try (InputStream in = exchange.getRequestBody()) {
            DataReader reader = new DataReader(new ByteArrayInputStream(readAll(in)));
            Message request = (Message) reader.readMessage(null);
            String user = request.getPayload();
            String session = request.getSessionId() != null ? request.getSessionId() : "S" + (++sessions);
            if (user == null || user.isEmpty()) {
                fail(out, session, "No user is named.");
            } else if (request.getCode() == 1) {
                List<SyncCommand> categories = new ArrayList<SyncCommand>(), contacts = new ArrayList<SyncCommand>();
                while (reader.available() > 0) {
                    SyncMessage message = reader.readMessage(null);
                    if (message instanceof SyncCommand) {
                        (message instanceof CategoryRecord ? categories : contacts).add((SyncCommand) message);
                    }
                }
                categories.addAll(contacts);
                backups.put(user, categories);
                out.writeMessage(new Message(0, 0, session, null, null));
            } else if (request.getCode() == 2) {
                List<SyncCommand> backup = backups.get(user);
                if (backup == null) {
                    fail(out, session, "There is no backup for " + user + ".");
                } else {
                    out.writeMessage(new Message(7, 0, session, null, null));
                    DualEntryTable table = new DualEntryTable();
                    for (SyncCommand command : backup) {
                        command.setOpcode((byte) 0);
                        table.putId(command.getType(), command.getName(), command.getId().intValue(), command.getValue(null));
                    }
                    out.writeMessage(table);
                    for (SyncCommand command : backup) {
                        command.setOpcode((byte) 2);
                        out.writeMessage(command);
                    }
                }
            } else {
                fail(out, session, "Request " + request.getCode() + " is unknown.");
            }
        } catch (RuntimeException | IOException e) {
            reply.reset();
            fail(out, null, "The request could not be read: " + e);
        }
        out.flush();
        byte[] bytes = reply.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static void fail(DataWriter out, String session, String text) throws IOException {
        out.writeMessage(new Message(0, 0, session, null, null));
        out.writeMessage(new Message(14, 0, session, null, text));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
