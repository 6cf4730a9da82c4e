/*
 * Builds a record of the given class with its no-argument constructor, then lets the record read
 * its own fields from the bytes or stream. Instantiation failures return null; read errors
 * propagate, and so does the cast error for a class that is not a StreamLoader.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectLoader {
	
	public static StreamLoader loadFromBytes(Class recordClass, byte[] recordData) throws IOException {
		return loadFromStream(recordClass, new DataInputStream(new ByteArrayInputStream(recordData)));
	}

	public static StreamLoader loadFromStream(Class recordClass, DataInputStream in) throws IOException {
		StreamLoader record = null;
		try {
			record = (StreamLoader) recordClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}

		record.readFrom(in);			
		return record;		
	}
	
}
