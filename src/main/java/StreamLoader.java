/*
 * Objects read from a data stream, with a factory taking type and id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public interface StreamLoader {
    void readFrom(DataInputStream istream) throws IOException;

    StreamLoader create(int objectType, int objectId);

}
