package com.solvora.antbuilder;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs each test in an emptied working folder (target/work, set by Surefire) and disposes the
 * windows it opened. Main's widgets and private steps are reached by reflection, as the program
 * reaches them from its own handlers.
 */
abstract class Fixture {
    static final File CWD = new File(System.getProperty("user.dir"));

    @BeforeEach
    void emptyWorkingFolder() throws IOException {
        // Everything under the folder is deleted, so any other folder is refused.
        if (!CWD.getPath().endsWith("target" + File.separator + "work"))
            throw new IllegalStateException("not under target/work: " + CWD);
        try (Stream<Path> all = Files.walk(CWD.toPath())) {
            // Reverse order deletes children before their parents, so each folder is empty when
            // its turn comes. The folder itself stays.
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(CWD.toPath()))
                    .forEach(p -> p.toFile().delete());
        }
    }

    @AfterEach
    void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) frame.dispose();
        });
    }

    /** Builds Main's window as main() does, on the event thread. */
    static Main start() throws Exception {
        Main main = new Main(new String[0]);
        // Main is a Runnable. invokeAndWait returns only after the window is built on the event
        // thread.
        SwingUtilities.invokeAndWait(main);
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T> T widget(Main main, String name) throws Exception {
        // Only Main's own declared fields are searched. The unchecked cast fails at the caller, as
        // a ClassCastException, when the type is wrong.
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(main);
    }

    /** Presses a button or check box of Main's as the user does. */
    static void click(Main main, String name) throws Exception {
        ((AbstractButton) widget(main, name)).doClick();
    }

    static void type(Main main, String name, String text) throws Exception {
        ((JTextComponent) widget(main, name)).setText(text);
    }

    /** Makes the choices on the event thread, then writes the files as Accept does, without its exit. */
    static void accept(Main main, Action choices) throws Exception {
        edt(() -> {
            choices.run();
            call(main, "buildXML");
            call(main, "save");
        });
    }

    /** Calls one of Main's private methods (static ones with a null main). */
    static Object call(Main main, String name, Object... args) throws Exception {
        for (Method method : Main.class.getDeclaredMethods()) {
            // The first method with the right name and argument count wins. Argument types are not
            // compared, so overloads of equal count are ambiguous.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // An exception from the method arrives wrapped in InvocationTargetException.
                return method.invoke(main, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the event thread, where Swing's handlers run. */
    static void edt(Action action) throws Exception {
        // A checked exception of the action is kept here and rethrown on the test's thread as
        // itself, not wrapped by invokeAndWait.
        Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                thrown[0] = ex;
            }
        });
        if (thrown[0] != null) throw thrown[0];
    }

    /** Gives back what the action wrote to stderr. */
    static String stderrOf(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // System.err is put back even when the action throws.
            System.setErr(err);
        }
        return captured.toString();
    }

    /** Waits up to ten seconds for the condition, which the event thread is to make true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // This tries 100 times at 100 ms. On timeout it returns quietly, and the caller's
        // assertion reports the failure.
        for (int wait = 0; !condition.getAsBoolean() && wait < 100; wait++) Thread.sleep(100);
    }

    /** Runs Child in a new JVM in the folder named by the action; gives its exit status. */
    static int child(String action) throws Exception {
        File folder = new File(CWD, action);
        folder.mkdirs();
        // The child gets the same java, class path and preferences root, so its stored geometry
        // lands where ExitTest reads it. It runs in its own folder.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), Child.class.getName(), action)
                .directory(folder).inheritIO().start();
        // A child still running after a minute is killed, so a hang fails the test instead of
        // blocking it.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(action + " did not end the program");
        }
        return process.exitValue();
    }

    /** Runs the given targets of the working folder's _build.xml through Ant. */
    static void ant(String... targets) {
        File buildFile = new File(CWD, "_build.xml");
        Project project = new Project();
        project.setUserProperty("ant.file", buildFile.getAbsolutePath());
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        // Only warnings and errors from Ant are printed.
        logger.setMessageOutputLevel(Project.MSG_WARN);
        project.addBuildListener(logger);
        project.init();
        // Surefire's own "basedir" system property would otherwise win over the file's basedir.
        project.setBasedir(CWD.getPath());
        ProjectHelper.configureProject(project, buildFile);
        // Targets run in the given order. A failing target throws and stops the rest.
        for (String target : targets) project.executeTarget(target);
    }

    /** Writes a file under the working folder, with its parent folders. */
    static File write(String path, String text) throws IOException {
        File file = new File(CWD, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static String read(String path) throws IOException {
        return Files.readString(new File(CWD, path).toPath());
    }
}
