/*
 * Loads a resource file of numbered key=value lines into this table, with Integer keys. The file
 * is picked as a base file or a variant of it, chosen from a comma-separated parameter string, and
 * can be decrypted on the fly. Values are trimmed strings, or raw bytes when they name another
 * resource. Typed getters parse entries as hex colours, ints or image paths. Images load once into
 * an array spanning a fixed id range, and format fills numbered {n} placeholders.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class StringBundle extends Hashtable {

	private String params;
	private String variant;
	private int baseIndex;
	private Image[] images;

	public StringBundle(
			String param,
			String baseFileVariant,
			String defaultVariant,
			String baseFile,
			int imageIdFrom,
			int imageIdTo,
			byte[] decryptKey) throws IOException {

		this(param, baseFileVariant, defaultVariant, baseFile, decryptKey);
		this.baseIndex = imageIdFrom;
		// The id range is inclusive. For example, ids 10 to 14 give five slots, and the slot for
		// an id is that id minus 10. Every image is loaded here at construction.
		this.images = new Image[imageIdTo - imageIdFrom + 1];
		for (int resId = imageIdFrom; resId <= imageIdTo; resId++) {
			getImage(resId);
		}
	}

	public StringBundle(
			String param,
			String baseFileVariant,
			String defaultVariant,
			String baseFile,
			byte[] decryptKey) throws IOException {

		this.params = param;
		load(baseFileVariant, defaultVariant, baseFile, decryptKey);
	}

	public final Style getColor(int resid) {
		// The value is read as hexadecimal, so "FF0000" gives 16711680.
		return new Style(Integer.parseInt(getString(resid), 16));
	}

	public final Image getImage(int resId) throws IOException {
		Image image = null;
		if (resId != -1) {
			// The id must lie within the range given to the image constructor, and the stored
			// string is used as the image's resource path.
			int index = resId - this.baseIndex;
			if (this.images[index] == null) {
				this.images[index] = Image.createImage(getString(resId));
			}
			image = this.images[index];
		}
		return image;
	}

	public final int getInt(int resid) {
		return Integer.parseInt(getString(resid));
	}

	public final String getVariant() {
		return this.variant;
	}

	public final String format(int resid, Object[] params) {
		String pattern = getString(resid);
		if (pattern != null && params != null) {
			StringBuffer buffer = new StringBuffer();
			int lastStart = 0;
			int i;
			// For example, "{0} of {1}" with params {"3", null} gives "3 of {1}". Placeholders
			// that are null, out of range or not numbers are copied back unchanged, and a { with
			// no closing } is kept as is.
			while ((i = pattern.indexOf('{', lastStart)) != -1) {
				buffer.append(pattern.substring(lastStart, i));
				int j = pattern.indexOf('}', i + 1);
				if (j != -1) {
					boolean valued = false;
					String pos = pattern.substring(i + 1, j);
					try {
						int argIndex = Integer.parseInt(pos.trim());
						if (argIndex < params.length && params[argIndex] != null) {
							buffer.append(params[argIndex]);
							valued = true;
						}
					}
					catch (NumberFormatException e) {
					}
					if (!valued) {
						buffer.append('{').append(pos).append('}');
					}
					lastStart = j + 1;
				}
				else {
					buffer.append('{');
					lastStart = i + 1;
				}
			}
			if (lastStart < pattern.length()) {
				buffer.append(pattern.substring(lastStart));
			}
			pattern = buffer.toString();
		}
		return pattern;
	}

	private final byte[] readResource(String resource) throws IOException {
		byte[] buffer = null;
		InputStream is = null;
		is = getClass().getResourceAsStream(resource);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (is != null) {
				byte[] temp = new byte[2048];
				int numOfRead = 0;
				// Copies the stream in 2048-byte chunks until read reports end of stream.
				while ((numOfRead = is.read(temp)) >= 0) {
					baos.write(temp, 0, numOfRead);
				}
				buffer = baos.toByteArray();
			}
			else {
				// A missing resource raises code 151 with its name as argument, the same code load
				// uses for a missing file.
				throw new AppException(151, null, new Object[] { resource });
			}
		}
		finally {
			if (is != null) is.close();
			baos.close();
		}
		return buffer;
	}

	public final String getString(int resId) {
		return resId == -1 ? null : (String) get(new Integer(resId));
	}

	public final void load(String baseFileVariant, String defaultVariant, String baseFile, byte[] decryptKey) throws IOException {
		String path;
		if (baseFileVariant == null) path = baseFile;
		else {
			// Only the part of the variant key before the first underscore is searched for, as
			// "name=". For example, key "lang_x" with params "a=1,lang=en" yields variant "en" and
			// the path baseFile + "_en".
			String variantKey = baseFileVariant.indexOf('_') == -1 ? baseFileVariant : baseFileVariant
					.substring(0, baseFileVariant.indexOf('_'));
			variantKey += '=';
			if (this.params.indexOf(variantKey) != -1) {
				int start = this.params.indexOf(variantKey) + variantKey.length();
				int end = this.params.indexOf(',', start);
				this.variant = end == -1 ? this.params.substring(start) : this.params.substring(start, end);
			}
			// With no match the default variant is used. If there is neither, the path is the base
			// file alone.
			if (this.variant == null) this.variant = defaultVariant;
			String suffix = this.variant == null ? "" : "_" + this.variant;
			path = baseFile + suffix;
		}

		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) throw new AppException(151, null, new Object[] { path });

		if (decryptKey != null) {
			in = Rc4Cipher.rc4Stream(in, 2048, decryptKey);
		}

		InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
		try {

			char[] chars = new char[2048];

			int count = 0;
			int state;
			// Characters build up until CR or LF, and the buffer doubles when full. A CRLF pair
			// therefore also ends an empty line, which parseLine skips.
			while ((state = inputStreamReader.read()) != -1) {
				if (((char) state != '\n') && ((char) state != '\r')) {
					if (count == chars.length) {
						char[] longer = new char[count * 2];
						System.arraycopy(chars, 0, longer, 0, count);
						chars = longer;
					}
					chars[count++] = (char) state;
				}

				else {
					parseLine(new String(chars, 0, count));
					count = 0;
				}
			}
			// the last line may end without a newline
			parseLine(new String(chars, 0, count));

		}
		catch (Exception e) {
			// Any failure while reading or parsing, including a key that is not a number, is
			// rethrown as code 150 with the cause attached.
			throw new AppException(150, e, null);
		}
		finally {
			inputStreamReader.close();
		}

	}

	private final void parseLine(String line) throws IOException {
		// Blank lines, lines starting with #, and lines without = add nothing.
		if ((line.length() != 0) && (!line.startsWith("#"))) {
			int equalsPos = line.indexOf('=');
			if (equalsPos != -1) {
				String key = line.substring(0, equalsPos);
				String value = line.substring(equalsPos + 1);
				Integer ikey = Integer.valueOf(key.trim());
				value = value.trim();
				if (value.startsWith("@")) {
					// A value starting with @ names a resource, and that resource's bytes are
					// stored under the key instead of a string.
					put(ikey, readResource(value.substring(1)));
				}
				else {
					// A leading \@ escapes the marker and leaves a literal @ at the start of the
					// value.
					if (value.startsWith("\\@")) {
						value = value.substring(1);
					}
					// Since each value sits on one trimmed line, | stands for a newline and ^ for
					// a space.
					value = value.replace('|', '\n');
					value = value.replace('^', ' ');
					put(ikey, value);
				}
			}
		}
	}
}
