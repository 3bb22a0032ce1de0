/*
 * Checks the CreateManifest program, which writes META-INF/MANIFEST.MF in its working folder with
 * a version one above the Implementation-Version found in the manifest of the jar it runs from.
 * Each run goes through MainTest.runJava in a fresh temporary folder. The program's printed output
 * is joined in front of the written manifest, so one string shows both the messages and the
 * result.
 */
package com.brirodor.cucrt;

import static org.junit.Assert.assertTrue;

import com.brirodor.cucrt.test.MainTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateManifestTest {
    /**
     * Path of the compiled class inside a jar, the same as under target/classes, so the class must
     * be compiled before this test runs.
     */
    private static final String CLASS = "com/brirodor/cucrt/CreateManifest.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String createManifest(String classPath) throws Exception {
        File dir = tmp.newFolder();
        // The folder is made here so the program can write META-INF/MANIFEST.MF into it;
        // assertTrue fails the test if mkdir does not create it.
        assertTrue(new File(dir, "META-INF").mkdir());
        String out = MainTest.runJava(dir, classPath, CreateManifest.class.getName());
        // Printed output comes first, so an error message from the program shows up at the start
        // of the returned text.
        return out + new String(Files.readAllBytes(new File(dir, "META-INF/MANIFEST.MF").toPath()), "UTF-8");
    }

    /**
     * Builds a jar that holds only the CreateManifest class and a manifest with the given
     * Implementation-Version, then runs the program with that jar as its only class path.
     */
    private String createManifestFromJar(String version) throws Exception {
        Manifest earlier = new Manifest();
        earlier.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        earlier.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        File jar = new File(tmp.newFolder(), "cucrtj.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), earlier);
        out.putNextEntry(new JarEntry(CLASS));
        out.write(Files.readAllBytes(new File("target/classes", CLASS).toPath()));
        out.close();
        return createManifest(jar.getAbsolutePath());
    }

    @Test
    public void writesTheNextVersionFromAnEarlierJar() throws Exception {
        // "41, ..." should give "42, ", the number before the comma plus one.
        String manifest = createManifestFromJar("41, 2013-01-01 10:00");
        assertTrue(manifest, manifest.startsWith("Manifest-Version: 1.0\n"
                + "Created-By: Example Vendor Ltd - cucrtj - build timestamp: "));
        assertTrue(manifest, manifest.contains("\nImplementation-Version: 42, "));
        assertTrue(manifest, manifest.contains("\nImplementation-Vendor: Example Vendor Ltd\n"));
        assertTrue(manifest, manifest.endsWith("\nMain-Class: com/brirodor/cucrt/test/Main\n"));

        // Run from target/classes there is no jar manifest to read, so the program prints an error
        // and starts again from 0.
        manifest = createManifest(new File("target/classes").getAbsolutePath());
        assertTrue(manifest, manifest.startsWith("Error: Implementation-Version is not available.\n"));
        assertTrue(manifest, manifest.contains("\nImplementation-Version: 0, "));

        // An empty number before the comma fails to parse, and the version falls back to 0.
        manifest = createManifestFromJar(", 2013-01-01 10:00");
        assertTrue(manifest, manifest.startsWith("NumberFormatException: "));
        assertTrue(manifest, manifest.contains("\nImplementation-Version: 0, "));
    }
}
