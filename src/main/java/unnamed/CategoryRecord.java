package unnamed;

/**
 * Message type 75: a category of a contact list. Its id is derived from the name and the list
 * type, the same on the phone and on the server.
 */
public class CategoryRecord extends SyncCommand {
    public String oldName;
    public Integer listType;
    public boolean delete;
    public boolean nameChanged;

    public CategoryRecord() {
        super((byte) 75);
    }

    public CategoryRecord(String name, Integer id, Integer listType, boolean nameChanged, boolean delete) {
        this();
        this.name = name;
        this.id = id;
        this.listType = listType;
        this.nameChanged = nameChanged;
        this.delete = delete;
    }

    public Integer getId() {
        if (id == null) {
            int type = listType == null ? 0 : listType.intValue();
            id = new Integer((type * 31 + (name == null ? 0 : name.hashCode())) & 0x7fffffff);
        }
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }
}
