/*
 * Holds texts as UTF-8 bytes and decodes one into a new String on every getter call. If UTF-8 were
 * unsupported, a getter would return an empty string. The arrays must be set through the full
 * constructor, since decoding a null array throws NullPointerException.
 */
import java.io.UnsupportedEncodingException;

public final class Translation {

	private byte[] titleBytes;
	private byte[] nameBytes;
	private byte[] descriptionBytes;
	private byte[] hintBytes;
	private byte[] noteBytes;
	private boolean marked;
	
	public Translation() {}

	/**
	 * Stores the given arrays themselves, so later changes to those arrays show in the getters.
	 */
	public Translation(byte[] title, byte[] name, byte[] description, byte[] name2, byte[] hint, byte[] note, boolean marked) {
		super();
		this.titleBytes = title;
		this.nameBytes = name;
		this.descriptionBytes = description;
		this.hintBytes = hint;
		this.noteBytes = note;
		this.marked = marked;
	}
	
	public String getTitle() {
		try {
			return new String(titleBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getDescription() {
		try {
			return new String(descriptionBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean isMarked() {
		return marked;
	}

	public String getName() {
		try {
			return new String(nameBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getNote() {
		try {
			return new String(noteBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getHint() {
		try {
			return new String(hintBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

}
