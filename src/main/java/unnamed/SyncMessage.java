package unnamed;

import java.util.Hashtable;

/**
 * A message of the sync protocol. The type byte is the one MessageFactoryImpl maps to the class.
 */
public interface SyncMessage {
    public abstract byte getType();

    /**
     * The value kept with the message in the sync table, or null. The algorithms table may be null.
     */
    public abstract Object getValue(Hashtable algorithms);
}
