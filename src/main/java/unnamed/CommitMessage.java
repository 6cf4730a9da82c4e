package unnamed;

/**
 * Message type 82. It carries no fields; the phone-book exchange does not use it.
 */
public class CommitMessage extends TypedMessage {
    public CommitMessage() {
        super((byte) 82);
    }
}
