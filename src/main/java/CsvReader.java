import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads delimited UTF-8 text records line by line.
 */

public final class CsvReader {

	private char[] buffer = new char[2048]; // Buffer will expand as needed
	private int pos = 0;                    // Current position in buffer
	private int lineLength;                 // Length of the line in buffer
	private int lineStart = 0;              // Start position of the line
	private int bufferEnd = 0;              // End position of data in buffer
	private Reader reader;

	/* Characters that separate the fields of a record. */
	private String delimiter = ",";

	public CsvReader(InputStream inputStream) {
		try {
			// When available() reports content, the whole stream is copied into memory and read
			// from there.
			byte[] bytes = new byte[inputStream.available()];
			if (bytes.length > 0) {
				ByteArrayOutputStream content = new ByteArrayOutputStream(bytes.length);
				for (int count; (count = inputStream.read(bytes)) != -1; ) {
					content.write(bytes, 0, count);
				}
				inputStream = new ByteArrayInputStream(content.toByteArray());
			}
			
			// If either exception is caught, reader stays null.
			reader = new InputStreamReader(inputStream, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Assets.debugLog("UTF-8 not supported, default encoding: " + System.getProperty("microedition.encoding"));
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads a line and stores it in the character buffer. If the line is longer
	 * than the current buffer, the buffer is expanded. The starting position
	 * and length of the line within the buffer are saved.
	 */
	private int readLine() throws IOException {

		lineLength = 0;
		// Empty lines are skipped, so a "\r\n" pair yields one line. The '\r' ends the line, and
		// the '\n' then gives an empty line that is passed over.
		while (lineLength == 0) {

			lineStart = pos;

			// Read until a new-line character is found in the buffer,
			// the buffer is filled up, or there are no more characters
			// to be read from the underlying reader.
			char ch = 0;
			while (ch != '\r' && ch != '\n') {

				if (pos >= bufferEnd) {

					// We have read to the end of the buffer so we'll
					// have to read some more characters.

					if (lineStart == 0 && pos >= buffer.length) {

						// The buffer is filled and no line-terminator was
						// found, so expand the buffer

						char[] newBuffer = new char[buffer.length + 2048];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						buffer = newBuffer;

					} else if (pos - lineStart > 0) {

						// Some characters have already been read, but not a
						// full line. Copy those characters to the beginning
						// of the buffer.

						System.arraycopy(buffer, lineStart, buffer, 0, pos - lineStart);

					}

					// After this the partial line starts at 0 and pos is its length, so the read
					// appends after it.
					pos = pos - lineStart;
					lineStart = 0;

					// Fill the current buffer.
					bufferEnd = reader.read(buffer, pos, buffer.length - pos);

					if (bufferEnd == -1) {
						// There are no more characters to be read; a last line without a
						// line-terminator is still returned.
						if (pos == 0) {
							return -1;
						}
						bufferEnd = pos;
						lineLength = pos;
						return lineLength;
					}

					// Recalculate bufferEnd to be a real length of the buffer
					bufferEnd = bufferEnd + pos;
				}

				ch = buffer[pos++];

			}

			// Discard the line-terminator and move the buffer position start
			// of the next line.

			lineLength = pos - lineStart - 1; 

		}

		return lineLength;

	}

	/**
	 * Breaks the current line into the strings array. If there are more tokens
	 * in the original string than fit into the array, the excess tokens are
	 * discarded.
	 * 
	 * @return the number of fields found, or -1 on end of stream.
	 */
	public final int readRecord(String[] strings) throws IOException {

		if (readLine() == -1) {
			return -1;
		}

		int field = 0;
		// This shadows the field pos, so the read position for the next readRecord is left
		// untouched.
		int pos = lineStart;

		while (pos < lineStart + lineLength && field < strings.length) {

			// Scan forward until either the end of line or a character
			// in the delimiter list.

			int start = pos;
			// Every character of delimiter separates fields, so ",;" splits on either.
			while (delimiter.indexOf(buffer[pos++]) == -1) {

				if (pos >= lineStart + lineLength) {
					// At end of line, the extra increment makes pos-start-1 include the last
					// character. For "a,b" this yields "a" and "b", while "a," yields only "a".
					pos++;
					break;
				}

			}

			// Save the field
			strings[field++] = new String(buffer, start, pos - start - 1);

		}

		return field;
	}

	/**
	 * Closes the underlying reader.
	 */
	public final void close() throws IOException {
		reader.close();
	}

	public final void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

}
