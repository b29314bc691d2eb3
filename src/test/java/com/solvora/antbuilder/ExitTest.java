/*
 * Checks Cancel and the close button through child JVMs, because both end the program with
 * System.exit. Each child runs in its own new folder, and that folder must still be empty
 * afterwards. The child's stored geometry is read straight from the Preferences file. It is then
 * passed to the private static positionWindow on a new frame to show that the child's bounds come
 * back. A third test calls positionWindow in this JVM with malformed strings and with null.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: Cancel and the close button write nothing and exit with 1; Cancel keeps the geometry. */
class ExitTest extends Fixture {
    /**
     * This is where the file-based Preferences store keeps this package's user node, under the
     * userRoot that child() passes on to the child JVM.
     */
    static final Path PREFS_FILE = Path.of(System.getProperty("java.util.prefs.userRoot"),
            ".java/.userPrefs/com/solvora/antbuilder/prefs.xml");

    /**
     * The value that a fresh start reads: this JVM's own Preferences cache does not see what
     * another JVM stored, so the store's file under -Djava.util.prefs.userRoot is read instead.
     */
    static String storedGeometry() throws Exception {
        if (!Files.exists(PREFS_FILE)) return null;
        // Yields null both when the file is missing and when it has no window-main-xywh entry.
        Matcher entry = Pattern.compile("key=\"window-main-xywh\" value=\"([^\"]*)\"")
                .matcher(Files.readString(PREFS_FILE));
        return entry.find() ? entry.group(1) : null;
    }

    @Test
    void cancelWritesNothingAndKeepsGeometryForNextStart() throws Exception {
        // Deleting first means any value found can only come from this child.
        Files.deleteIfExists(PREFS_FILE);
        assertEquals(1, child("cancel"));
        assertEquals(0, new File(CWD, "cancel").list().length);

        JFrame next = new JFrame();
        // Passing a null main works because positionWindow is static.
        call(null, "positionWindow", next, storedGeometry());
        Dimension screen = next.getToolkit().getScreenSize();
        // Child set these bounds, so on a 1920x1080 screen the restored frame must be (480, 270,
        // 960, 540).
        assertEquals(new Rectangle(screen.width / 4, screen.height / 4, screen.width / 2, screen.height / 2),
                next.getBounds());
    }

    @Test
    void closeWritesNothingAndStoresNoGeometry() throws Exception {
        Files.deleteIfExists(PREFS_FILE);
        assertEquals(1, child("close"));
        assertEquals(0, new File(CWD, "close").list().length);
        assertNull(storedGeometry());
    }

    @Test
    void positionWindowKeepsBoundsForBadStringsAndAppliesMinimum() throws Exception {
        JFrame frame = new JFrame();
        Rectangle bounds = new Rectangle(10, 20, 300, 200);
        // A non-number, a fraction above 1, and only three parts each leave the frame's bounds as
        // they were.
        for (String bad : new String[] {"0.1,0.2,abc,0.4", "0.1,0.2,1.5,0.4", "0.1,0.2,0.3"}) {
            frame.setBounds(bounds);
            call(null, "positionWindow", frame, bad);
            assertEquals(bounds, frame.getBounds(), bad);
        }
        // Commas and whitespace both separate the four parts; zero sizes are raised to the 160x100
        // minimum.
        call(null, "positionWindow", frame, "0, 0\t0 0");
        assertEquals(new Rectangle(0, 0, 160, 100), frame.getBounds());

        Dimension screen = frame.getToolkit().getScreenSize();
        // With null, a width past the screen is cut to the screen width and height 40 is raised to
        // 100. The expected y still uses 40: on a 1080-high screen, (1080-40)*0.3333 is 346.6,
        // giving 346.
        frame.setSize(screen.width + 50, 40);
        call(null, "positionWindow", frame, null);
        assertEquals(new Rectangle(25, (int) ((screen.height - 40) * 0.3333), screen.width, 100),
                frame.getBounds());
    }
}
