package unnamed;

/**
 * Message type 101. It carries no fields; the phone-book exchange does not use it.
 */
public class SyncSuspend extends TypedMessage {
    public SyncSuspend() {
        super((byte) 101);
    }
}
