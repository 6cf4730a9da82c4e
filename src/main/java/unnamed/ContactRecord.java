package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Message type 70: one contact. The field groups are Vectors of Object[] {Integer field, Integer
 * attributes, value}, the value being a String, String[], Integer or Long.
 */
public class ContactRecord extends SyncCommand {
    public Integer listType;
    public boolean delete;
    public String label;
    public String localId;
    public String nickname;
    public Date birthDate;
    public EntryTable category;
    public Vector addresses;
    public Vector emails;
    public Vector notes;
    public Vector phones;
    public Vector urls;
    public Vector extraFields;

    public ContactRecord() {
        super((byte) 70);
    }

    public String toString() {
        return label != null ? label : name;
    }
}
