/*
 * Stand-in for the text reader of the outside "prizeplay" engine (not this program's code): a text
 * resource at the jar root holds its strings one after the other as DataOutputStream.writeUTF
 * records.
 */
package prizeplay;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextResource
{
    static DataInputStream in;

    /** Opens the resource "/" + name; the strings are then read in order with readString. */
    public static void open(String name)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException e)
        {
        }
        InputStream stream = TextResource.class.getResourceAsStream("/" + name);
        in = stream == null ? null : new DataInputStream(stream);
    }

    /** The next string, or "" when the resource is missing or at its end. */
    public static String readString()
    {
        try
        {
            if (in != null)
                return in.readUTF();
        }
        catch (IOException e)
        {
        }
        return "";
    }
}
