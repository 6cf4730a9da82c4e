package host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.launcher.Launcher;

/**
 * Part of the run set-up, not of the program: opens MicroEmulator's window on the suite's JAD, as
 * org.microemu.app.Main does. MicroEmulator 2.0.4's launcher re-opens the JAD it was started
 * with on every Start, which resets the list and always starts MIDlet-1; once the list is shown,
 * the JAD's address is forgotten here, so Start runs the MIDlet that is selected. Each Start then
 * loads that MIDlet's classes anew, as a phone starts each MIDlet in a new VM.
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
            Common common = (Common) instance.get(null);
            Vector<?> list = (Vector<?>) entries.get(null);
            if (common != null && url.get(common) != null && list != null && !list.isEmpty()) {
                startFresh(common);
                return;
            }
            Thread.sleep(100);
        }
    }

    /**
     * From now on the launcher's Start runs the selected MIDlet, of the launcher's list, on classes
     * loaded in a new MIDlet class loader of the host's, over the jar or folder that holds them.
     */
    public static void startFresh(final Common common) throws ReflectiveOperationException {
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        Field entries = Launcher.class.getDeclaredField("midletEntries");
        final Method loader = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
        url.setAccessible(true);
        entries.setAccessible(true);
        loader.setAccessible(true);
        url.set(common, null);
        @SuppressWarnings("unchecked")
        Vector<MIDletEntry> list = (Vector<MIDletEntry>) entries.get(null);
        for (int i = 0; i < list.size(); i++) {
            final String name = list.get(i).getMIDletClass().getName();
            list.set(i, new MIDletEntry(list.get(i).getName(), list.get(i).getMIDletClass()) {
                public Class<?> getMIDletClass() {
                    try {
                        MIDletClassLoader classes = (MIDletClassLoader) loader.invoke(common, true);
                        classes.addClassURL(name);
                        return classes.loadClass(name);
                    } catch (Exception e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            });
        }
    }
}
