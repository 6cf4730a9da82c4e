/*
 * Holds a place's id, coordinates and name, plus optional translated details, all filled from a
 * binary stream by readFrom(). Every accessor and readFrom() are synchronized on the instance, so
 * reads cannot interleave with a load in progress. The detail getters read from the details
 * object, which stays null unless the stream's flag was set. Callers should check hasDetails()
 * before using them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Place implements StreamLoader {
    private int id;
    private double latitude;
    private double longitude;
    private String name;

    private Translation details;

    public synchronized String getCode() {
        return details.getTitle();
    }

    public synchronized boolean hasDetails() {
        if (details != null) return true;
        return false;
    }

    public synchronized String getDescription() {
        return details.getDescription();
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getOpeningHours() {
        return details.getName();
    }

    public synchronized String getPhoneNumber() {
        return details.getNote();
    }

    public synchronized String getWebAddress() {
        return details.getHint();
    }

    public synchronized boolean hasMap() {
        return details.isMarked();
    }

    /**
     * Field order must match the writer: int id, two doubles, the UTF name, then a flag. When the
     * flag is true, six UTF strings and a boolean follow.
     */
    public synchronized void readFrom(DataInputStream istream) throws IOException {
            id = istream.readInt();
            latitude = istream.readDouble();
            longitude = istream.readDouble();
            name = istream.readUTF();
        if (istream.readBoolean()) {
            String title = istream.readUTF();
            String trName = istream.readUTF();
            String description = istream.readUTF();
            String unused = istream.readUTF();
            String webAddress = istream.readUTF();
            String phoneNumber = istream.readUTF();
            boolean marked = istream.readBoolean();
            // Each string is re-encoded to UTF-8 bytes for Translation, in the order read.
            details = new Translation(title.getBytes("UTF-8"),
                                      trName.getBytes("UTF-8"),
                                      description.getBytes("UTF-8"),
                                      unused.getBytes("UTF-8"),
                                      webAddress.getBytes("UTF-8"),
                                      phoneNumber.getBytes("UTF-8"), marked);
        }
            System.gc();
    }

    /**
     * Always returns null, whatever the arguments.
     */
    public StreamLoader create(int dummy, int dummy2) {
       return null;
    }
}
