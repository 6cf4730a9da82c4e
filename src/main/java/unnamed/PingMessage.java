package unnamed;

/**
 * Message type 85. It carries no fields; the phone-book exchange does not use it.
 */
public class PingMessage extends TypedMessage {
    public PingMessage() {
        super((byte) 85);
    }
}
