/*
 * Checks that the files written by Accept drive a real Ant build. project() compiles a one-class
 * library into lib/dep.jar and writes an app class that needs it. Each test then sets widgets
 * through Fixture's reflective helpers and writes _build.xml and .antbuildrc with accept. Some
 * tests run targets in this JVM with ant and open the jar; others read the XML text and the
 * folders. The last test starts a child JVM, because Accept's exit would otherwise end the test
 * run.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Job 2: Accept writes _build.xml and .antbuildrc, sets up the folders, and the file runs in Ant. */
class BuildFileTest extends Fixture {
    /** A one-class project that uses one library jar, in the working folder. */
    static void project() throws Exception {
        // Kept out of src, so Dep.class can reach example.jar only by way of lib/dep.jar, which
        // the merge and reference tests then check.
        File depSource = write("dep-src/dep/Dep.java",
                "package dep; public class Dep { public static String name() { return \"dep\"; } }");
        File depClasses = new File(CWD, "dep-classes");
        // Null streams make javac use the standard ones; 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", depClasses.getPath(), depSource.getPath()));
        new File(CWD, "lib").mkdir();
        // This is java.util.spi.ToolProvider, the in-process jar tool, not the javax.tools one
        // imported above; "-C dir ." stores the classes at the jar root, so the entry is
        // dep/Dep.class.
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "cf", new File(CWD, "lib/dep.jar").getPath(), "-C", depClasses.getPath(), "."));
        // App calls dep.Dep.name(), so the build can only compile it with lib/dep.jar on the class
        // path.
        write("src/app/App.java", "package app; public class App {"
                + " public static void main(String[] a) { System.out.println(dep.Dep.name()); } }");
    }

    @Test
    void mergedLibrariesWithSourcesGiveOneJarInAnt() throws Exception {
        project();
        Main main = start();
        accept(main, () -> {
            type(main, "projectMain", "app.App");
            click(main, "projectRepackageLibs");
            click(main, "projectSrc");
            click(main, "projectChkSum");
        });
        // The merge choice is saved under the key value "internalize".
        assertTrue(read(".antbuildrc").contains("libraries=internalize"));

        // The jar is named example.jar because the default project file field is "example".
        ant("jar");
        try (JarFile jar = new JarFile(new File(CWD, "example.jar"))) {
            assertEquals("app.App", jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
            // Dep.class shows the library was merged in, and src/app/App.java shows the projectSrc
            // choice added the sources.
            for (String entry : List.of("app/App.class", "dep/Dep.class", "src/app/App.java"))
                assertNotNull(jar.getEntry(entry), entry);
        }
        // One checksum file per algorithm is expected beside the jar.
        for (String sum : List.of(".md5", ".sha1", ".sha256"))
            assertTrue(new File(CWD, "example.jar" + sum).exists(), sum);
    }

    @Test
    void referencedLibrariesAndJar8ForSourceVersion8() throws Exception {
        project();
        Main main = start();
        accept(main, () -> {
            type(main, "projectMain", "app.App");
            type(main, "projectSVer", "1.8");
            type(main, "projectTVer", "1.8");
            click(main, "projectReferenceLibs");
        });

        ant("jar8");
        try (JarFile jar = new JarFile(new File(CWD, "example.jar"))) {
            // A referenced library is listed in Class-Path by its path relative to the jar, and
            // its classes are not copied in.
            assertEquals("lib/dep.jar", jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH));
            assertNull(jar.getEntry("dep/Dep.class"));
            try (InputStream in = jar.getInputStream(jar.getEntry("app/App.class"))) {
                // In a class file, bytes 0-3 are the magic number, 4-5 the minor version and 6-7
                // the major version, so byte 7 is 52 when the class targets Java 8.
                assertEquals(52, in.readNBytes(8)[7], "class file version of Java 8");
            }
        }
    }

    @Test
    void branchesOfTheBuildFileAndFolders() throws Exception {
        // img is empty and help holds a file, so the two cases of removing unchosen folders can be
        // told apart.
        new File(CWD, "img").mkdir();
        write("help/index.html", "kept");
        Main main = start();
        accept(main, () -> {
            type(main, "projectSVer", "1.6");
            click(main, "projectWAR");
            click(main, "projectEtc");
        });
        String xml = read("_build.xml");
        // Choosing WAR swaps the jar element for a war element.
        assertTrue(xml.contains("<war ") && !xml.contains("<jar "));
        // With source version 1.6, the loop over 4..8 expects jar6, jar7 and jar8 and no jar4 or
        // jar5: only targets at or above the source version are written.
        for (int version = 4; version <= 8; version++)
            assertEquals(version >= 6, xml.contains("<target name=\"jar" + version + "\""), "jar" + version);
        // With signing left off, none of the signing parts appear.
        assertFalse(xml.contains("<property file=") || xml.contains("signjar") || xml.contains("webstart"));
        assertFalse(new File(CWD, "img").exists(), "unchosen empty folder removed");
        assertTrue(new File(CWD, "help/index.html").exists(), "unchosen folder with files kept");
        assertTrue(new File(CWD, "etc").isDirectory(), "chosen folder created");

        // The same window is used again, so clicking projectWAR a second time turns WAR off and
        // brings the jar element back.
        accept(main, () -> {
            type(main, "projectSVer", "17");
            click(main, "projectWAR");
            click(main, "projectSignX");
        });
        xml = read("_build.xml");
        assertTrue(xml.contains("<jar ") && !xml.contains("<war "));
        // With source version 17, jar8 is below it and is left out.
        assertFalse(xml.contains("<target name=\"jar8\""));
        // After projectSignX is clicked, the property file, signjar and webstart parts all appear.
        assertTrue(xml.contains("<property file=") && xml.contains("signjar") && xml.contains("webstart"));
    }

    @Test
    void acceptButtonWritesFilesAndExitsWithZero() throws Exception {
        // The child runs in CWD/accept, so the files land there, and Accept ends that JVM with
        // status 0.
        assertEquals(0, child("accept"));
        for (String written : List.of("_build.xml", ".antbuildrc", "src"))
            assertTrue(new File(CWD, "accept/" + written).exists(), written);
    }
}
