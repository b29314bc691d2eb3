/*
 * Checks that .antbuildrc brings saved choices back at the next start. The first test fills every
 * text field and check box of one window by reflection, saves, starts a second window in the same
 * folder, and compares each declared field of the two windows. The second test writes the file by
 * hand with older key names and an unknown key. It then checks the widgets those keys map to and
 * the warning on stderr.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Job 4: a start in a folder holding .antbuildrc shows the saved choices again. */
class RestoreTest extends Fixture {
    /**
     * Reduces each widget kind to a comparable value; fields that are not widgets give null on
     * both windows, so they compare equal.
     */
    static Object state(Object widget) {
        if (widget instanceof JTextField) return ((JTextField) widget).getText();
        if (widget instanceof AbstractButton) return ((AbstractButton) widget).isSelected();
        if (widget instanceof JComboBox) return ((JComboBox<?>) widget).getSelectedItem();
        return null;
    }

    @Test
    void everySavedChoiceIsShownAtTheNextStart() throws Exception {
        Main first = start();
        edt(() -> {
            for (Field field : Main.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object widget = field.get(first);
                // The field's own name makes each text distinct, so a value restored into the
                // wrong field fails the comparison.
                if (widget instanceof JTextField) ((JTextField) widget).setText(field.getName() + "-saved");
                // Only check boxes are selected here; other buttons are left to the clicks below.
                if (widget instanceof JCheckBox) ((JCheckBox) widget).setSelected(true);
            }
            click(first, "projectReferenceLibs");
            click(first, "projectSvn");
            ((JComboBox<?>) widget(first, "projectSkeleton")).setSelectedItem(Main.SOURCE_GENERATION[2]);
            // Only save is called, so only .antbuildrc is written, with no build file.
            call(first, "save");
        });

        // The second window starts in the same working folder and so reads the file just saved.
        Main second = start();
        for (Field field : Main.class.getDeclaredFields()) {
            field.setAccessible(true);
            // The field name as message shows which choice failed to come back.
            assertEquals(state(field.get(first)), state(field.get(second)), field.getName());
        }
    }

    @Test
    void olderKeysAreUnderstoodAndUnknownKeysOnlyWarn() throws Exception {
        // Older names: repackage-libs selects projectRepackageLibs, git-support selects
        // projectGit, and create-skeleton=true picks SOURCE_GENERATION[1].
        write(".antbuildrc", "repackage-libs=true\ngit-support=true\ncreate-skeleton=true\n");
        Main older = start();
        assertTrue(((AbstractButton) widget(older, "projectRepackageLibs")).isSelected());
        assertTrue(((AbstractButton) widget(older, "projectGit")).isSelected());
        assertEquals(Main.SOURCE_GENERATION[1], ((JComboBox<?>) widget(older, "projectSkeleton")).getSelectedItem());

        // Here include-lib selects projectReferenceLibs and create-skeleton=false picks
        // SOURCE_GENERATION[0]; project-name comes after the unknown key, so reading must go on
        // past it.
        write(".antbuildrc", "include-lib=true\nsvn-support=true\ncreate-skeleton=false\n"
                + "no-such-key=1\nproject-name=After\n");
        // An array holder lets the lambda hand the new window out.
        Main[] started = new Main[1];
        String err = stderrOf(() -> started[0] = start());
        assertTrue(err.contains("Unrecognized property in file '.antbuildrc': no-such-key"), err);
        assertTrue(((AbstractButton) widget(started[0], "projectReferenceLibs")).isSelected());
        assertTrue(((AbstractButton) widget(started[0], "projectSvn")).isSelected());
        assertEquals(Main.SOURCE_GENERATION[0], ((JComboBox<?>) widget(started[0], "projectSkeleton")).getSelectedItem());
        assertEquals("After", ((JTextField) widget(started[0], "projectName")).getText());
    }
}
