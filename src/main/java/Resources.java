import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's data files and records: the texts of strs.txt, the images and sounds by id, the
 * fonts, and the records kept in the phone's record stores.
 *
 * strs.txt holds sections, each starting with a line "[n]". Section 0 holds ids 0 to 24, the
 * start-up choice of the five options. Sections 1 to 5 hold the texts of each option, one line
 * per id from 25 on, in the order of the constants below. "\n" in a line stands for a line break.
 */
public class Resources implements Runnable {
	
	// Ids of the texts that every option's section holds
	static final int LABEL_OK = 25;
	static final int LABEL_EXIT = 26;
	static final int LABEL_RETRY = 27;
	static final int LABEL_ACCEPT = 28;
	static final int LABEL_SEND = 29;
	static final int MSG_ENTER_NUMBER = 30;
	static final int MSG_LOGIN_FAILED = 31;
	static final int MSG_INVALID_INPUT = 32;
	static final int MSG_REGISTERING = 33;
	static final int MSG_CONNECTING = 34;
	static final int MSG_DISCONNECTED = 35;
	static final int ERROR_CODE_LABEL = 36;
	static final int ERR_501 = 37;
	static final int ERR_530 = 38;
	static final int ERR_5XX = 39;
	static final int ERR_601 = 40;
	static final int ERR_602 = 41;
	static final int ERR_603 = 42;
	static final int ERR_604 = 43;
	static final int ERR_620 = 44;
	static final int ERR_621 = 45;
	static final int ERR_622 = 46;
	static final int ERR_651 = 47;
	static final int ERR_701 = 48;
	static final int ERR_702 = 49;
	static final int ERR_GENERIC = 50;
	static final int NUMBER_TITLE = 51;
	static final int NUMBER_PROMPT = 52;
	static final int TEXT_TERMS = 53;
	static final int TEXT_HELP = 54;
	static final int TEXT_ABOUT = 55;
	static final int TEXT_RULES = 56;
	static final int TEXT_VERSION = 57;
	static final int TEXT_STATUS = 58;
	static final int TEXT_EXTRA = 59;
	static final int TEXT_OPTIONS = 60;
	// (61 to 70 are the menu's own texts, see Menu.) Sections 1 to 5 start at this id.
	static final int SECTION_START = 25;
	
	static TextFont dialogFont;
	static TextFont softkeyFont;
	static TextFont bodyFont;
	
	static String[] termsLines;
	static String[] helpLines;
	static String[] aboutLines;
	static String[] rulesLines;
	static String[] versionLines;
	static String[] statusLines;
	static String[] optionLines;
	
	static boolean loadComplete = false;
	
	static String[] strings;
	static Hashtable images;
	static Hashtable media;
	
	// The ids of every image and sound the game shows or plays
	static final int[] imageIds = { 11, 17, 18, 19 };
	static final int[] mediaIds = { 4 };
	
	static void init() {
		images = new Hashtable();
		media = new Hashtable();
		loadComplete = false;
		// Dialogs are black and the softkey bar dark, so their texts are white.
		dialogFont = new TextFont(Font.STYLE_PLAIN, 0xFFFFFF);
		softkeyFont = new TextFont(Font.STYLE_BOLD, 0xFFFFFF);
		bodyFont = new TextFont(Font.STYLE_PLAIN, 0x000000);
	}
	
	/**
	 * Reads one section of a text file into the table. The first load empties the table, later
	 * ones add to it.
	 */
	static void loadStrings(String file, int section, boolean first) {
		if (first) {
			strings = new String[100];
		}
		String text = readText("/" + file);
		int id = section == 0 ? 0 : SECTION_START;
		boolean inSection = false;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			start = end + 1;
			if (line.startsWith("[") && line.endsWith("]")) {
				if (inSection) {
					break;
				}
				inSection = line.equals("[" + section + "]");
			} else if (inSection) {
				strings[id++] = unescape(line);
			}
		}
	}
	
	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				b.append('\n');
				i++;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
	
	private static String readText(String name) {
		try {
			InputStream in = Resources.class.getResourceAsStream(name);
			byte[] buf = new byte[4096];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Gives every id that the loaded sections left out an empty text.
	 */
	static void initStrings() {
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] == null) {
				strings[i] = "";
			}
		}
	}
	
	static String getString(int id) {
		return strings[id];
	}
	
	/**
	 * Breaks s at each sep and wraps each part at cols characters, between words where it can.
	 * Mode 1 drops the spaces at the start of a line, mode 0 keeps the text as written. There is
	 * always at least one line.
	 */
	static String[] wrapText(String s, int cols, String sep, int mode) {
		Vector out = new Vector();
		int start = 0;
		for (;;) {
			int end = s.indexOf(sep, start);
			String part = s.substring(start, end < 0 ? s.length() : end);
			do {
				if (mode == 1) {
					while (part.startsWith(" ")) {
						part = part.substring(1);
					}
				}
				int cut = part.length();
				if (cut > cols) {
					cut = part.lastIndexOf(' ', cols);
					if (cut <= 0) {
						cut = cols;
					}
				}
				out.addElement(part.substring(0, cut));
				part = part.substring(cut);
				if (part.startsWith(" ")) {
					part = part.substring(1);
				}
			} while (part.length() > 0);
			if (end < 0) {
				break;
			}
			start = end + sep.length();
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}
	
	static Image getImage(int id) {
		Image img = (Image) images.get(new Integer(id));
		if (img == null) {
			try {
				img = Image.createImage("/img" + id + ".png");
			} catch (Exception e) {
				img = Image.createImage(1, 1);
			}
			images.put(new Integer(id), img);
		}
		return img;
	}
	
	static Clip getMedia(int id) {
		Clip clip = (Clip) media.get(new Integer(id));
		if (clip == null) {
			clip = new Clip("/med" + id + ".wav");
			media.put(new Integer(id), clip);
		}
		return clip;
	}
	
	/**
	 * The first record of the named record store, or null when there is none.
	 */
	static byte[] loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	static void saveRecord(String name, byte[] d, int off, int len) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(d, off, len);
			} else {
				rs.setRecord(1, d, off, len);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// the phone's store is full or closed: the game goes on without the record
		}
	}
	
	/**
	 * Gives a panel the game's look: black text on white.
	 */
	static void applyStyle(Widget panel) {
		panel.bgColor = 0xFFFFFF;
		panel.fgColor = 0x000000;
	}
	
	/**
	 * Loads every image and sound, so that the game never waits for one later.
	 */
	public void run() {
		for (int i = 0; i < imageIds.length; i++) {
			getImage(imageIds[i]);
		}
		for (int i = 0; i < mediaIds.length; i++) {
			getMedia(mediaIds[i]);
		}
		loadComplete = true;
	}
}
