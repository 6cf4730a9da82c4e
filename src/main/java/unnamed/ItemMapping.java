package unnamed;

/**
 * Message type 76: links a contact to a category by the category's id.
 */
public class ItemMapping extends TypedMessage {
    public Integer key;
    public boolean remote;
    public boolean shared;

    public ItemMapping() {
        super((byte) 76);
    }

    public ItemMapping(Integer key, boolean remote, boolean shared) {
        this();
        this.key = key;
        this.remote = remote;
        this.shared = shared;
    }
}
