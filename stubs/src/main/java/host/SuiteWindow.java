package host;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;

/**
 * Part of the run set-up, not of the program: opens MicroEmulator's window on the suite's JAD, as
 * org.microemu.app.Main does. MicroEmulator 2.0.4's launcher re-opens the JAD it was started
 * with on every Start, which resets the list and always starts MIDlet-1; once the list is shown,
 * the JAD's address is forgotten here, so Start runs the MIDlet that is selected.
 */
public final class SuiteWindow {
    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        Field entries = Launcher.class.getDeclaredField("midletEntries");
        instance.setAccessible(true);
        url.setAccessible(true);
        entries.setAccessible(true);
        for (int i = 0; i < 600; i++) {
            Object common = instance.get(null);
            Vector<?> list = (Vector<?>) entries.get(null);
            if (common != null && url.get(common) != null && list != null && !list.isEmpty()) {
                url.set(common, null);
                return;
            }
            Thread.sleep(100);
        }
    }
}
