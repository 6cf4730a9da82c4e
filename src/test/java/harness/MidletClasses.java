package harness;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Java agent of the tests: the suite's classes (target/classes) are rewritten as MicroEmulator's
 * MIDlet class loader rewrites them (resource look-ups, threads), so that under Phone's system
 * class loader they behave as they do in the host. The Java SE stand-ins (servers, javax.*) are
 * left as they are, as the host leaves them, and so are the classes a MIDlet class loader of the
 * host's loads (and rewrites) itself.
 */
public final class MidletClasses implements ClassFileTransformer {
    public static void premain(String options, Instrumentation instrumentation) {
        MIDletResourceLoader.classLoader = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new MidletClasses());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null
                || name.startsWith("server/")
                || name.startsWith("host/") || name.startsWith("javax/")
                || !domain.getCodeSource().getLocation().getPath().endsWith("/target/classes/"))
            return null;
        InstrumentationConfig config = new InstrumentationConfig();
        config.setEnhanceThreadCreation(true);
        return ClassPreprocessor.instrument(new ByteArrayInputStream(bytes), config);
    }
}
