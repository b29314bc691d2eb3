/*
 * Runs the real main with stderr captured to check the banner, then finds the Main frame among the
 * open frames. It checks the title, the tab titles, the icon sizes and the default values of the
 * fields and buttons. The tab pane is found as an ancestor of the projectName field.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Job 1: the start shows the banner and the window with its defaults and icons. */
class StartTest extends Fixture {
    @Test
    void mainPrintsBannerAndShowsWindowWithDefaults() throws Exception {
        // The empty invokeAndWait waits for what main put on the event thread before it, so the
        // window exists before stderr is restored and the frames are searched.
        String banner = stderrOf(() -> {
            Main.main(new String[0]);
            SwingUtilities.invokeAndWait(() -> { });
        });
        assertTrue(banner.contains("AntBuilder 1.23 (13-Jul-2013)"), banner);

        Main main = null;
        for (Frame frame : Frame.getFrames()) if (frame instanceof Main) main = (Main) frame;
        assertEquals("AntBuilder 1.23", main.getTitle());
        assertTrue(main.isShowing());

        // The tabs are reached through projectName's ancestors.
        JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class,
                widget(main, "projectName"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
        assertEquals(List.of("Main", "Other", "Paths", "JAXB"), titles);

        // Accept, Cancel and the signing pick button each carry a 16-pixel icon.
        for (String button : new String[] {"accept", "cancel", "projectSignInfoPick"})
            assertEquals(16, ((AbstractButton) widget(main, button)).getIcon().getIconWidth());

        List<String> texts = new ArrayList<>();
        for (String field : new String[] {"projectName", "projectFile", "projectMain", "projectSVer",
                "pathSrc", "pathLib", "pathImg", "pathHelp", "pathEtc", "pathBuild"})
            texts.add(((JTextField) widget(main, field)).getText());
        // The default source version is the running Java's specification version, for example "17"
        // on Java 17.
        String version = System.getProperty("java.specification.version");
        assertEquals(List.of("Example Project", "example", "net.example.project.Main", version,
                "src", "lib", "img", "help", "etc", ".build"), texts);
        assertEquals("None", ((JComboBox<?>) widget(main, "projectSkeleton")).getSelectedItem());
        assertTrue(((AbstractButton) widget(main, "noLibraries")).isSelected());
        assertTrue(((AbstractButton) widget(main, "noLogs")).isSelected());
        assertFalse(((AbstractButton) widget(main, "projectWAR")).isSelected());
        // The signing field starts disabled, since no signing is chosen.
        assertFalse(((JTextField) widget(main, "projectSignInfoFile")).isEnabled());
    }
}
