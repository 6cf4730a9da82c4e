import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The guide's settings, kept across starts in one RMS record: the chosen language, whether the
 * terms were accepted, and the user id sent first in every request.
 */
public final class Prefs
{
    private static final String STORE = "GuidePrefs";

    /**
     * Null until a language is chosen; getRegion then gives the device's language.
     */
    private static String language;

    public static boolean accepted;

    private static String uid;

    /**
     * Reads the record, if there is one.
     */
    public static void load()
    {
        language = null;
        accepted = false;
        uid = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                language = in.readUTF();
                accepted = in.readBoolean();
                uid = in.readUTF();
                if (language.length() == 0)
                {
                    language = null;
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(language == null ? "" : language);
            out.writeBoolean(accepted);
            out.writeUTF(getUid());
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The chosen language code, else the device's language when it is one of the five, else en.
     */
    public static String getRegion()
    {
        if (language != null)
        {
            return language;
        }
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2)
        {
            String code = locale.substring(0, 2).toLowerCase();
            if ("en fr es de it".indexOf(code) != -1)
            {
                return code;
            }
        }
        return "en";
    }

    public static void setLanguage(String code)
    {
        language = code;
        save();
    }

    /**
     * A language was chosen before, so the language screen offers Back instead of Exit.
     */
    public static boolean canGoBack()
    {
        return language != null;
    }

    public static boolean isAccepted()
    {
        return accepted;
    }

    public static void accept()
    {
        accepted = true;
        save();
    }

    public static String getUid()
    {
        if (uid == null)
        {
            uid = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt() & 0xffff, 36);
        }
        return uid;
    }
}
