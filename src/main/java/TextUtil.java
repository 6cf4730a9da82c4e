import javax.microedition.lcdui.Font;

/**
 * Text helpers: delimiter splitting and width-aware line wrapping.
 */
public final class TextUtil {
	
	/**
	 * Splits on every occurrence of separator, keeping empty fields: "a,,b" gives {"a", "", "b"},
	 * "a," gives {"a", ""}. Input with no separator is returned alone, so "" gives {""}.
	 */
	public static String[] split(String inputString, char separator) {
		char[] chars = inputString.toCharArray();
		int start = 0;
		ObjectList buffer = null;
		for (int i = 0; i < chars.length; ++i) {
			char cursor = chars[i];
			if (cursor == separator) {
				if (buffer == null) {
					buffer = new ObjectList();
				}
				buffer.add(new String(chars, start, i - start));
				start = i + 1;
			}
		}
		if (buffer == null) {
			return new String[] { inputString };
		}
		// The text after the last separator always becomes the final field.
		buffer.add(new String(chars, start, chars.length - start));
		return (String[]) buffer.toArray(new String[buffer.size()]);
	}

	/**
	 * Simple word wrapper that respects explicit <code>\n</code> line breaks and an available pixel width.
	 */
	public static String[] wrap(String inputString, Font referenceFont, int firstLineWidth, int nextLineWidth) {
		// A non-positive width cannot hold any text, so the input comes back unwrapped as one row.
		if ((firstLineWidth <= 0) || (nextLineWidth <= 0)) {
			Assets.debugLog("INVALID LINE WIDTH FOR SPLITTING " + firstLineWidth + " / " + nextLineWidth + " ( for string " + inputString + ")");
			return new String[] { inputString };
		}
		int newLine = inputString.indexOf('\n');
		boolean enterNewLine = newLine != -1;
		int labelWidth = referenceFont.stringWidth(inputString);

		// A single character is never split, even when it is wider than the line.
		if ((labelWidth <= firstLineWidth && !enterNewLine) || 
			inputString.length() <= 1) {
			return new String[] { inputString };
		} else {
			ObjectList layoutList = new ObjectList();
			if (!enterNewLine) {
				breakIntoLines(inputString, referenceFont, labelWidth, firstLineWidth, nextLineWidth, layoutList);
			} else {
				int startIndex = 0;
				char[] chars = inputString.toCharArray();
				for (int i = 0; i < chars.length; ++i) {
					char cursor = chars[i];
					boolean lastStep = (i == chars.length - 1);
					// Each '\n' ends a segment, and so does the last character, which is kept in
					// its segment unless it is a '\n'.
					if (cursor == '\n' || lastStep) {
						String currentSubString = (lastStep && cursor != '\n') ? new String(chars, startIndex, i + 1 - startIndex) : new String(chars, startIndex, i - startIndex);
						int subStringWidth = referenceFont.stringWidth(currentSubString);
						if (subStringWidth <= firstLineWidth) {
							layoutList.add(currentSubString);
						} else {
							breakIntoLines(currentSubString, referenceFont, subStringWidth, firstLineWidth, nextLineWidth, layoutList);
						}
						startIndex = i + 1;
						// Only the first segment gets firstLineWidth; every later row uses
						// nextLineWidth.
						firstLineWidth = nextLineWidth;
					}
				}
			}
			Assets.debugLog("Wrapped [" + inputString + "] into " + layoutList.size() + " rows.");
			return (String[]) layoutList.toArray(new String[layoutList.size()]);
		}
	}
	
	/**
	 * Delegates to buildWordLines; inputStringWidth is not consulted.
	 */
	private static void breakIntoLines(String referenceString, Font referenceFont, int inputStringWidth, int firstLineWidth, int nextLineWidth, ObjectList layoutList) {
		// try not to break words but if any can't fit on one line, break that
		buildWordLines(referenceString, referenceFont, firstLineWidth, nextLineWidth, layoutList);
	}
	
	/**
	 * Breaks at the last space or tab seen on the current row and drops that whitespace character.
	 * A row with no whitespace is cut mid-word instead.
	 */
	private static void buildWordLines(String referenceString, Font referenceFont, int firstLineWidth, int nextLineWidth, ObjectList layoutList) {
		char[] str = referenceString.toCharArray();
		int startIndex = 0;
		int latestSpaceCandidate = -1;
		for (int i = 0; i < str.length; ++i) {
			char cursor = str[i];
			int substringWidth = referenceFont.substringWidth(referenceString, startIndex, i - startIndex);
			
			if (cursor == '\n') {
				layoutList.add(new String(str, startIndex, i - startIndex));
				latestSpaceCandidate = -1;
				startIndex = i + 1;
				firstLineWidth = nextLineWidth; // all further line breaks are based on this
				i = startIndex;
			} else if (substringWidth >= firstLineWidth) {
				if (latestSpaceCandidate == -1) {
					// Hard break: the row ends before the character at i-1, and that character
					// starts the next row; a character wider than the row stays alone on its row.
					if (i - startIndex > 1) {
						--i;
					}
					layoutList.add(new String(str, startIndex, i - startIndex));
					startIndex = i;
				} else {
					layoutList.add(new String(str, startIndex, latestSpaceCandidate - startIndex));
					startIndex = latestSpaceCandidate + 1;
					latestSpaceCandidate = -1;
				}
				firstLineWidth = nextLineWidth;
			} else if (cursor == ' ' || cursor == '\t'){
				latestSpaceCandidate = i;
			}
		}
		layoutList.add(new String(str, startIndex, str.length - startIndex));
	}
	
}
