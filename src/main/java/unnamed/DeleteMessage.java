package unnamed;

/**
 * Message type 60. It carries no fields; the phone-book exchange does not use it.
 */
public class DeleteMessage extends TypedMessage {
    public DeleteMessage() {
        super((byte) 60);
    }
}
