package javax.microedition.pim;

import org.microemu.MIDletBridge;

/**
 * Stand-in for JSR-75's PIM entry point (no JSR-75 implementation is available for
 * MicroEmulator). The contact store behind it is pimstub.MemoryPIM, loaded through the running
 * MIDlet's class loader so that its classes and the vendor interfaces they implement are the
 * MIDlet's own.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        ClassLoader loader = PIM.class.getClassLoader();
        if (MIDletBridge.getCurrentMIDlet() != null) {
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        if (instance == null || instance.getClass().getClassLoader() != loader) {
            try {
                instance = (PIM) Class.forName("pimstub.MemoryPIM", true, loader).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
