/*
 * Checks the sources written by the skeleton choice. chooseSkeleton picks an entry and runs
 * accept. assertFilledAndCompiles checks that no placeholder is left and compiles the files for
 * Java 8. The Swing skeleton is also built with Ant, and its Main is run from example.jar in this
 * JVM to count the entries of the window's list. The JavaFX skeleton is compiled against the
 * JavaFX jars found on the test class path, and a last test checks that an existing source is
 * kept.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Job 3: "Create skeleton" writes sources from the etc/*.template resources. */
class SkeletonTest extends Fixture {
    /**
     * Package folders of the default main class net.example.project.Main.
     */
    static final String TOP = "src/net/example/project/";

    static void chooseSkeleton(Main main, int choice) throws Exception {
        accept(main, () -> ((JComboBox<?>) widget(main, "projectSkeleton"))
                .setSelectedItem(Main.SOURCE_GENERATION[choice]));
    }

    /** Checks the placeholders were filled, then compiles the sources for Java 8. */
    static void assertFilledAndCompiles(String classPath, String... sources) throws Exception {
        // Compiled for Java 8 into classes8, apart from the folders the build uses.
        List<String> args = new ArrayList<>(List.of("-source", "8", "-target", "8",
                "-d", new File(CWD, "classes8").getPath(), "-cp", classPath));
        for (String source : sources) {
            String text = read(TOP + source);
            // A leftover "${" would be a placeholder that was not filled.
            assertFalse(text.contains("${"), source);
            assertTrue(text.contains("package net.example.project"), source);
            args.add(new File(CWD, TOP + source).getPath());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    static String jarOf(Class<?> type) throws Exception {
        // The jar or folder that the class was loaded from.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    void swingSkeletonCompilesAndItsJarShowsTheFilledList() throws Exception {
        chooseSkeleton(start(), 1);
        // An empty class path: the Swing skeleton needs only the JDK.
        assertFilledAndCompiles("", "Main.java", "gui/GUI.java", "gui/JListBuilder.java");
        assertTrue(read(TOP + "gui/GUI.java").contains("\"Example Project\""));

        ant("jar");
        // The loader's parent is the system class loader, so the skeleton's classes come from
        // example.jar, and its window opens in this JVM, where disposeWindows closes it.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(CWD, "example.jar").toURI().toURL()});
        loader.loadClass("net.example.project.Main").getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]);
        int[] entries = new int[1];
        // Polls until the window titled with the project name shows at least three list entries;
        // the assertion after it then requires exactly three.
        await(() -> {
            for (Frame frame : Frame.getFrames())
                if (frame.isShowing() && "Example Project".equals(frame.getTitle()))
                    entries[0] = ((JList<?>) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0))
                            .getViewport().getView()).getModel().getSize();
            return entries[0] >= 3;
        });
        assertEquals(3, entries[0]);
    }

    @Test
    void javafxSkeletonCompilesAgainstJavaFX() throws Exception {
        chooseSkeleton(start(), 2);
        // The JavaFX skeleton has no JListBuilder.
        assertFalse(new File(CWD, TOP + "gui/JListBuilder.java").exists());
        // One class from each of the javafx.base, javafx.graphics and javafx.controls modules
        // locates its jar for the class path.
        assertFilledAndCompiles(String.join(File.pathSeparator,
                jarOf(javafx.beans.Observable.class), jarOf(javafx.application.Application.class),
                jarOf(javafx.scene.control.Label.class)), "Main.java", "gui/GUI.java");
        assertTrue(read(TOP + "gui/GUI.java").contains("setTitle(\"Example Project\")"));
    }

    @Test
    void existingSourceIsKeptAndNoneWritesNoSource() throws Exception {
        // A Main.java that already exists stays as written, while the other skeleton files are
        // still created.
        write(TOP + "Main.java", "// mine\n");
        chooseSkeleton(start(), 1);
        assertEquals("// mine\n", read(TOP + "Main.java"));
        assertTrue(new File(CWD, TOP + "gui/GUI.java").exists());

        // Called directly to start the second case from an empty folder within the same test.
        emptyWorkingFolder();
        chooseSkeleton(start(), 0);
        // Accept still creates src, but the None choice puts nothing in it.
        assertEquals(0, new File(CWD, "src").list().length);
    }
}
