/*
 * Checks how StringBundle picks its text file and reads its entries. The variant comes from the
 * name=value list in the first argument, else from the default, and the tests expect the file at
 * the base path plus an underscore and the variant. Entries are number=text lines, and the tests
 * cover file entries, escapes, placeholders, comment lines and a last line without a newline.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StringBundleTest {

    @Test
    public void theVariantComesFromTheParamsElseTheDefault() throws Exception {
        // The params have no lang_GB and the default is de, yet the variant is en, the value of
        // lang in the params.
        StringBundle named = new StringBundle("skin=blue,lang=en,", "lang_GB", "de", "/unnamed/texts", null);
        assertEquals("en", named.getVariant());
        assertEquals("Backup", named.getString(107));
        assertEquals("en", new StringBundle("skin=blue,", "lang", "en", "/unnamed/texts", null).getVariant());
        // A last pair with no trailing comma is still read.
        assertEquals("en", new StringBundle("skin=blue,lang=en", "lang", "de", "/unnamed/texts", null).getVariant());
        // With no params, key or default, the variant stays null and the base path is read as
        // given.
        StringBundle plain = new StringBundle(null, null, null, "/unnamed/errors_en", null);
        assertNull(plain.getVariant());
        assertEquals("The file {0} is missing.", plain.getString(151));
    }

    @Test
    public void atEntriesLoadTheirFileAndEscapesAndFormatWork() throws Exception {
        // Files go under the test classes root so the bundle finds them as resources; for example
        // /bundletest/b with variant xx reads b_xx.
        File dir = new File(new File(StringBundleTest.class.getResource("/").toURI()), "bundletest");
        dir.mkdirs();
        Files.write(new File(dir, "blob").toPath(), new byte[] { 1, 2 });
        Files.write(new File(dir, "b_xx").toPath(),
                "# comment\n1=@/bundletest/blob\n2=\\@x|y^z\n3= a{0}b{1}{x}{5}{ \n4=@/bundletest/none\n".getBytes("UTF-8"));
        try {
            // Entry 4 names a file that does not exist, so loading fails with 150, caused by 151
            // whose first argument is that path.
            new StringBundle("lang=xx,", "lang", "en", "/bundletest/b", null);
            fail();
        } catch (AppException e) {
            assertEquals(150, e.getCode());
            assertEquals(151, ((AppException) e.getCause()).getCode());
            assertEquals("/bundletest/none", ((AppException) e.getCause()).getArgs()[0]);
        }
        Files.write(new File(dir, "b_xx").toPath(), "1=@/bundletest/blob\n2=\\@x|y^z\n3= a{0}b{1}{x}{5}{ \n".getBytes("UTF-8"));
        StringBundle bundle = new StringBundle("lang=xx,", "lang", "en", "/bundletest/b", null);
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) bundle.get(1));
        // A backslash keeps a leading @ literal, | becomes a newline and ^ a space.
        assertEquals("@x\ny z", bundle.getString(2));
        // Only {0} is replaced; the null argument leaves {1} as written, {x}, {5} and the unclosed
        // { stay too, and the space after = is dropped.
        assertEquals("aAb{1}{x}{5}{", bundle.format(3, new Object[] { "A", null }));
        // With null arguments the text comes back unformatted.
        assertEquals("a{0}b{1}{x}{5}{", bundle.format(3, null));
    }

    @Test
    public void theLastLineNeedsNoNewline() throws Exception {
        File dir = new File(new File(StringBundleTest.class.getResource("/").toURI()), "bundletest");
        dir.mkdirs();
        Files.write(new File(dir, "c_xx").toPath(), "1=one\n2=two".getBytes("UTF-8"));
        assertEquals("two", new StringBundle("lang=xx,", "lang", "en", "/bundletest/c", null).getString(2));
    }
}
