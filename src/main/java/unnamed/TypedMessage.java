package unnamed;

import java.util.Hashtable;

/**
 * A message that carries nothing but its type byte; the base of the other message classes.
 */
public class TypedMessage implements SyncMessage {
    private byte type;

    public TypedMessage(byte type) {
        this.type = type;
    }

    public final byte getType() {
        return type;
    }

    public Object getValue(Hashtable algorithms) {
        return null;
    }
}
