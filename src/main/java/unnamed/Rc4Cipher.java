package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Would decrypt a hidden bundle. The program hides some of its resources, and no decoder for them
 * is written: the bundles ship as plain text and load with no key, so this only refuses.
 */
public class Rc4Cipher {
    public static InputStream rc4Stream(InputStream in, int bufferSize, byte[] key) throws IOException {
        throw new IOException("no decoder");
    }
}
