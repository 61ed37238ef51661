/*
 * Stand-in for sun.tools.jar.SignatureFile, which JDK 17 no longer has.
 * Patched into jdk.jartool (see pom.xml).
 */
package sun.tools.jar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A jar signature file (META-INF/*.SF): a main section and one section
 * per signed entry, in manifest syntax.
 */
public class SignatureFile {

    private Manifest sections;

    /**
     * @param bytes the text of the signature file
     * @exception IOException if it is not in manifest syntax
     */
    public SignatureFile(byte[] bytes) throws IOException {
	sections = new Manifest(new ByteArrayInputStream(bytes));
    }

    /**
     * The section of the named entry, e.g. "pkg/Foo.class", or null if
     * the signature file does not list it.
     */
    public Attributes getEntry(String name) {
	return sections.getAttributes(name);
    }
}
