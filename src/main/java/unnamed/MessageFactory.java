/*
 * Makes a writer over an output stream, and an empty message for a type byte.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

public interface MessageFactory {
    public abstract DataWriter createWriter(OutputStream output, Hashtable algorithms);

    public abstract SyncMessage createMessage(byte type) throws IllegalArgumentException;
}
