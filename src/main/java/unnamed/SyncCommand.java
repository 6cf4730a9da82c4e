package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A command that changes one item: its name, id and opcode (1 sent from the phone, 2 and 3 write,
 * 4 delete).
 */
public abstract class SyncCommand extends TypedMessage {
    public String name;
    public Integer id;
    private byte opcode;

    protected SyncCommand(byte type) {
        super(type);
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public final byte getOpcode() {
        return opcode;
    }

    public final void setOpcode(byte opcode) {
        this.opcode = opcode;
    }

    /**
     * A fingerprint of the encoded command, kept in the sync table.
     */
    public Object getValue(Hashtable algorithms) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataWriter(bytes).writeMessage(this);
        } catch (IOException e) {
            return null;
        }
        byte[] data = bytes.toByteArray();
        int hash = 0;
        for (int i = 0; i < data.length; i++) {
            hash = 31 * hash + data[i];
        }
        return Integer.toHexString(hash);
    }

    public String toString() {
        return name;
    }
}
