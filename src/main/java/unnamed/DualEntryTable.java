package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Message type 10: the sync table. Each applied command is kept under its type and name, with its
 * id and value (Object[] {Integer id, value}).
 */
public class DualEntryTable extends Hashtable implements SyncMessage {

    public final byte getType() {
        return 10;
    }

    public Object getValue(Hashtable algorithms) {
        return null;
    }

    public final void putId(byte type, String name, int id, Object value) {
        put(type + ":" + name, new Object[] { new Integer(id), value });
    }

    public final int countType(byte type) {
        int count = 0;
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            if (((String) keys.nextElement()).startsWith(type + ":")) {
                count++;
            }
        }
        return count;
    }
}
