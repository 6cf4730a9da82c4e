package unnamed;

/**
 * Message type 81. It carries no fields; the phone-book exchange does not use it.
 */
public class MapMessage extends TypedMessage {
    public MapMessage() {
        super((byte) 81);
    }
}
