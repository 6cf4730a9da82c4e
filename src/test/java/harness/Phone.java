package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import host.SuiteWindow;

/**
 * Test helper: runs one MIDlet of the suite in MicroEmulator's headless host, inside the test's
 * JVM, on the suite's device (stubs/device/.../suite-device.xml) with the suite's JAD properties. On
 * the first start the MIDlet's classes are the test's own (system class loader), so a test can read
 * their state; a restart loads them anew, and type gives them.
 */
public final class Phone {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, FIRE = -5, CLEAR = -8;

    private final Common common;
    private ClassLoader classes = ClassLoader.getSystemClassLoader();

    private Phone(Common common) {
        this.common = common;
    }

    /** Starts the MIDlet, with any extra launcher options (such as "--rms", "file"). */
    public static Phone start(String midletClass, String... options) {
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        org.microemu.EmulatorContext context = new org.microemu.EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                REQUESTS.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("--appclassloader", "system", "--device", "org/microemu/device/default/suite-device.xml",
                "--propertiesjad", file("suite.jad"), midletClass));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        Phone phone = new Phone(common);
        phone.waitFor(() -> phone.current() != null, 10000);
        // the launcher lists the MIDlet, and its Start runs it on classes loaded anew, as the window's
        try {
            Launcher.addMIDletEntry(new MIDletEntry(midletClass, Class.forName(midletClass)));
            SuiteWindow.startFresh(common);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return phone;
    }

    /**
     * Starts the MIDlet again in the same host after it has ended, as the user does with the
     * launcher's Start: on its classes loaded anew, as a new VM would hold them; its record stores
     * are kept.
     */
    public void restart() {
        common.initMIDlet(true);
        waitFor(() -> current() != null, 10000);
        classes = midlet().getClass().getClassLoader();
    }

    /** The class of that name as the MIDlet's last start loaded it. */
    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, classes);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A field of the object, or a static one of the class as the MIDlet's last start loaded it;
     * private and inherited ones too.
     */
    public Object get(Object target, String name) {
        for (Class<?> c = target instanceof Class ? type(((Class<?>) target).getName()) : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new AssertionError(name);
    }

    /** The URLs the MIDlet has handed to platformRequest. */
    public static final List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private static String file(String path) {
        File f = new File(path);
        for (File dir = new File("").getAbsoluteFile(); !f.exists() && dir != null; dir = dir.getParentFile())
            f = new File(dir, path);
        return f.getAbsolutePath();
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key, as the device's button would (on one display: a key that ends
     *  the MIDlet may drop it before the release). */
    public void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(150);
    }

    /** Runs a command of the current screen, as its soft button would. */
    public void command(javax.microedition.lcdui.Command c) {
        display().commandAction(c, current());
        pause(150);
    }

    /** What the screen shows now, 176x220 ARGB. */
    public BufferedImage screen() {
        display().repaint();
        display().serviceRepaints();
        pause(100);
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(176, 220, BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    /** Waits until the condition holds; false if it still fails after the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) return true;
            } catch (RuntimeException e) {
                // not ready yet
            }
            pause(50);
        }
        return condition.getAsBoolean();
    }

    /** True once the MIDlet has called notifyDestroyed: the host then shows its launcher. */
    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
