import engine.BitmapFont;
import engine.SystemFont;
import engine.TextRenderer;
import engine.GameCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Menu theme built from "name=value" setting lines whose fields are separated by '¬'. The four
 * image vectors are parallel: entry n of each describes the same extra image.
 */
public final class UiTheme
{
    Image background;
    Image headerBg; 
    Image arrowDownNormal, arrowDownSelect, arrowUpNormal, arrowUpSelect;
    Image arrowRightNormal, arrowRightSelect;
    
    Vector images, imageIds;
    Vector imageFrames, imageFrameMillis;
    
    int backgroundColour;
    
    TextRenderer mainFont, titleFont, menuFont,
                 menuSelectedFont, footerFont, linkFont;
    
    /** Creates the menu theme, loading its images and fonts as described by
      * the given setting lines. */
    public UiTheme(GameCanvas canvas, Vector lines, int backgroundColour) throws Exception
    {
        // Every image below is required. A missing resource makes Image.createImage throw and
        // stops construction.
        this.backgroundColour = backgroundColour;
            
        headerBg = Image.createImage("/header_bg.png");
        background = Image.createImage("/background.png");

        arrowRightSelect = Image.createImage("/arrow_right_select.png");
        arrowRightNormal = Image.createImage("/arrow_right_normal.png");
        
        arrowUpSelect = Image.createImage("/arrow_up_select.png");
        arrowDownSelect = Image.createImage("/arrow_down_select.png");
        arrowUpNormal = Image.createImage("/arrow_up_normal.png");
        arrowDownNormal = Image.createImage("/arrow_down_normal.png");
        
        images = new Vector();
        imageIds = new Vector();
        imageFrames = new Vector();
        imageFrameMillis = new Vector();
        
        for(int i = 0; i < lines.size(); i++)
        {
            String line;
            
            // An "addImage" line holds path, id, frame count and ms per frame. Fewer fields throw
            // ArrayIndexOutOfBoundsException, and non-numeric values throw
            // NumberFormatException. The path is used as given, unlike font images, which get a
            // leading "/".
            if((line = (String)lines.elementAt(i)).startsWith("addImage¬"))
            {
                String vals[] = UiTheme.splitValues(line);
            
                images.addElement(Image.createImage(vals[1]));
                imageIds.addElement(vals[2]);
                imageFrames.addElement(new Integer(Integer.parseInt(vals[3])));
                imageFrameMillis.addElement(new Integer(Integer.parseInt(vals[4])));
            }
        }
        
        // Fonts load after the images. Any missing font setting throws from findSetting.
        loadFonts(lines);
    }

    /** Loads the fonts required for this Theme.  These can be either system
      * fonts, or Bitmap images for custom fonts. */
    final void loadFonts(Vector lines) throws Exception
    {
        mainFont = createFont("mainFont", lines);
        titleFont = createFont("titleFont", lines);
        menuFont = createFont("menuFont", lines);
        menuSelectedFont = createFont("menuSelectedFont", lines);
        footerFont = createFont("footerFont", lines);
        linkFont = createFont("linkFont", lines);
    }
    
    /** Creates a TextRenderer from the matching settings in the provided lines
     * @param name is the setting name, e.g. "titleFont", or "menuFont" */
    private static TextRenderer createFont(String name, Vector lines) throws IOException
    {
        // A value ending in ".png" names a bitmap font. Its other settings are keyed by the whole
        // value, e.g. "menu.png" reads "menu.pngChars", "menu.pngWidth", "menu.pngHeight" and
        // "menu.pngWhiteSpace".
        String font, chars = null;

        if((font = UiTheme.findSetting(name, lines)).endsWith(".png"))
        {
            int charWidth[], charHeight, whiteSpace, charStarts[], glyphWidths[];

            chars = UiTheme.findSetting(font + "Chars", lines);
            // Needs at least one width per listed character, in the same order.
            charWidth = parseIntList(UiTheme.findSetting(font + "Width", lines));
            charHeight = Integer.parseInt(UiTheme.findSetting(font + "Height",
                                          lines));
            whiteSpace = Integer.parseInt(UiTheme.findSetting(font
                                          + "WhiteSpace", lines));

            // The glyph tables are indexed by character code minus 33 and are
            // sized from the last listed character
            glyphWidths = new int[(256 + chars.charAt(chars.length() - 1)) % 256];
            charStarts = new int[glyphWidths.length];

            int start = 0;
            // Example: Chars "!AB" with widths "3¬5¬4" gives tables of 66 entries (sized from
            // 'B'), with starts 0, 3 and 8 at indexes 0, 32 and 33. A character below 33, or one
            // whose code minus 33 is at or past the table size, throws
            // ArrayIndexOutOfBoundsException.
            for(int i = 0; i < chars.length(); i++)
            {
                // Record the width of this character and where it starts in the Image
                int glyph = chars.charAt(i) - 33;
                glyphWidths[glyph] = charWidth[i];
                charStarts[glyph] = start;
                // Glyphs sit side by side in the strip image in listed order, so each start is the
                // sum of the widths before it.
                start += charWidth[i];
            }
            
            return new BitmapFont(Image.createImage("/" + font),
                                  glyphWidths, charStarts, whiteSpace, charHeight);
        }
        else
        {
            // This is a System font
            String vals[] = splitValues(font);

            // System font fields are: bold flag ("t" in either case), size ("1" small, "2" medium,
            // anything else large), hex colour and line height, e.g. "t¬2¬FF0000¬14".
            return new SystemFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                                               vals[0].toLowerCase().equals("t")
                                               ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                                               vals[1].equals("1") ? Font.SIZE_SMALL
                                               : vals[1].equals("2") ? Font.SIZE_MEDIUM
                                               : Font.SIZE_LARGE), 
                                  UiTheme.parseHexColour(vals[2]),
                                  Integer.parseInt(vals[3]));
        }
    }
    
    /** Splits a String into an array of Integers from a list field, e.g.
      * input: "26¬4¬45¬32¬45¬32¬45", returns int[]{26, 4, 45, ...} */
    private static int[] parseIntList(String list)
    {
        // count the number of values
        int count = 1;
        // There is one more value than there are separators, so "" yields one empty field and
        // parseInt throws NumberFormatException.
        for(int i = 0; i < list.length(); i++)
            if(list.charAt(i) == '¬') count++;

        int vals[] = new int[count];
        int start = 0;
        
        for(int i = 0; i < vals.length - 1; i++)
        {
            vals[i] = Integer.parseInt(list.substring(start, list.indexOf("¬", start)));
            start = list.indexOf("¬", start) + 1;
        }
        
        vals[vals.length - 1] = Integer.parseInt(list.substring(start));
        
        return vals;
    }
    
    /**
     * Returns exactly the given number of fields. The last field takes the rest of the line,
     * separators included. Too few separators make indexOf return -1, and substring then throws.
     */
    private static String[] splitFields(String line, int fields)
    {
        int start = 0;
        String vals[] = new String[fields];
        
        for (int i = 0; i < vals.length - 1; i++) {
            vals[i] = line.substring(start, line.indexOf('¬', start));
            start = line.indexOf('¬', start) + 1;
        }

        vals[vals.length - 1] = line.substring(start);
        return vals;
    }
    
    /** Splits a String into an array of booleans from a list field, e.g.
      * input: "t¬f¬t¬t¬f¬t¬f", returns boolean[]{true, false, true, ...} */
    public static boolean[] parseBooleans(String list)
    {
        // count the number of values
        int count = 0, i = 0;
        // The loop ends when indexOf returns -1, which makes the expression 0. Only an exact
        // lowercase "t" reads as true.
        while ((i = list.indexOf('¬', i) + 1) > 0) {
            count++;
        }
        count++;

        boolean vals[] = new boolean[count]; 
        // count is reused here as the start of the current field.
        for(i = 0, count = 0; i < vals.length - 1; i++)
        {
            vals[i] = list.substring(count, list.indexOf('¬', count)).equals("t");
            count = list.indexOf('¬', count) + 1;
        }
        
        vals[vals.length - 1] = list.substring(count).equals("t");
        
        return vals;
    }
    
    /** Splits a String into multiple values
      * input: "An apple¬red¬speckled", returns string[3] */
    public static String[] splitValues(String list)
    {
        // count the number of values
        int count = 0, i = 0;
        // Example: "a¬¬b" gives three fields with an empty middle one. A line with no separator
        // gives one field.
        while ((i = list.indexOf('¬', i) + 1) > 0) {
            count++;
        }
        return splitFields(list, count + 1);
    }
    
    /**
     * Parses hex digits of either case into an int, e.g. "FF0000" gives 0xFF0000 and "" gives 0.
     * Digits beyond eight shift the leading ones out of the int.
     */
    static int parseHexColour(String hexRgb)
    {
        int i = 0;
        
        for(int p = 0; p < hexRgb.length(); p++)
        {
            byte c = (byte)hexRgb.charAt(p);
            
            // Lowercase letters become uppercase, then 'A'-'F' (65-70) drop to 58-63. Every
            // accepted digit then equals '0' (48) plus its value.
            if(c > 96) c -= 32;
            if(c > 64) c -= 7;
            if(c < 48 || c > 63) throw new RuntimeException("Invalid hex colour: " + hexRgb);
            
            i = (i * 16) + c - 48;
        }
        
        return i;
    }

    /** Finds the value of a setting with a given name */
    static String findSetting(String name, Vector lines) 
    {
        // The appended "=" stops a name from matching a longer setting name with the same prefix.
        // Later lines override earlier ones, and a missing setting throws RuntimeException.
        name += "=";
        
        // We want the last assigned value, so search backwards
        for(int i = lines.size() - 1; i >= 0; i--)
        {
            String str;
            
            if((str = (String)lines.elementAt(i)).startsWith(name))
                return str.substring(name.length());
        }
        
        throw new RuntimeException("Unable to find " + name);
    }
    
    /** Parses the text file at the given path, and returns its lines as
     * trimmed Strings in a new Vector.
     * @throws a NullPointerException if the filename is not found. */
    static Vector readLines(String filepath) throws IOException
    {
        // getResourceAsStream on String's class resolves relative names against that class's
        // package, so paths need a leading "/". The stream is read twice: once to count bytes for
        // the buffer, and once to fill it.
        InputStream ins = filepath.getClass().getResourceAsStream(filepath);
        
        int count = 0;
        while(ins.read() != -1) { count++; }
        ins.close();
        
        Vector vals = new Vector();
        byte buffer[] = new byte[count];
        ins = filepath.getClass().getResourceAsStream(filepath);
        int read = 0, n;
        // A stream may return fewer bytes than asked for, so reads go on until the buffer is full.
        while(read < count && (n = ins.read(buffer, read, count - read)) > 0) read += n;
        
        int start = 0;
        // Text after the last newline byte is never added, so the file must end with a newline.
        // Splitting on single bytes keeps UTF-8 characters such as '¬' intact, because no
        // multi-byte sequence contains a byte below 128.
        for(int p = 0; p < read; p++)
        {
            switch(buffer[p])
            {
                case 10:
                    vals.addElement(new String(buffer, start, p - start, "UTF8").trim());
                    start = p + 1;
                    break;
                case 13:
                    // A carriage return becomes a space that trim() then removes, so CRLF files
                    // read the same as LF files.
                    buffer[p] = 32;
                    break;
                // The newline written here is not split on, because this position has already been
                // passed. GameCanvas.wrapText later breaks lines at it.
                case 124:
                    // '|' becomes a newline within the line's text
                    buffer[p] = 10;
                    break;
            }				
        }
        
        ins.close();
        System.gc();
        
        return vals;
    } 
    
}
