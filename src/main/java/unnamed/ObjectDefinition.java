package unnamed;

/**
 * Message type 80. It carries no fields; the phone-book exchange does not use it.
 */
public class ObjectDefinition extends TypedMessage {
    public ObjectDefinition() {
        super((byte) 80);
    }
}
