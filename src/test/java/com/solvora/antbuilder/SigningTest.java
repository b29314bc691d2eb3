/*
 * Checks the signing properties field and its pick button, the home-folder translation, and a full
 * signed build. The first test clicks through library and signing choices and checks that both
 * widgets are enabled together. It then loads saved files to check that the same rule applies at
 * start. The last test makes a keystore with keytool in the parent of the working folder and picks
 * its info file through the modal file chooser. It then runs Ant and looks for the signature entry
 * in the jar.
 */
package com.solvora.antbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Job 7: the signing properties file, its field, its folder button, and its use by Ant. */
class SigningTest extends Fixture {
    /**
     * The field and its pick button must always be enabled or disabled together.
     */
    static void assertSigningFieldEnabled(Main main, boolean enabled, String when) throws Exception {
        assertEquals(enabled, ((JComponent) widget(main, "projectSignInfoFile")).isEnabled(), when);
        assertEquals(enabled, ((JComponent) widget(main, "projectSignInfoPick")).isEnabled(), when);
    }

    @Test
    void fieldIsEnabledOnlyWhenSigningNeedsIt() throws Exception {
        Main main = start();
        assertSigningFieldEnabled(main, false, "at start");
        // Each pair is a click and the expected state: referencing alone is off; signing libraries
        // turns it on; merging turns it off; projectSignX turns it on; noLibraries keeps it on
        // through projectSignX; a second projectSignX turns it off.
        Object[][] clicks = {
            {"projectReferenceLibs", false}, {"projectSignL", true}, {"projectRepackageLibs", false},
            {"projectSignX", true}, {"noLibraries", true}, {"projectSignX", false},
        };
        for (Object[] step : clicks) {
            edt(() -> click(main, (String) step[0]));
            assertSigningFieldEnabled(main, (Boolean) step[1], "after " + step[0]);
        }
        // With no libraries chosen, signing libraries cannot be chosen either.
        assertEquals(false, ((JComponent) widget(main, "projectSignL")).isEnabled());

        // The same rule applies at start: referenced libraries with sign-libraries enable the
        // field, and merged ones do not.
        write(".antbuildrc", "libraries=reference\nsign-libraries=true\n");
        assertSigningFieldEnabled(start(), true, "loaded referenced libraries to sign");
        write(".antbuildrc", "libraries=internalize\nsign-libraries=true\n");
        assertSigningFieldEnabled(start(), false, "loaded merged libraries");
    }

    @Test
    void homeReferencesBecomeAntsUserHome() throws Exception {
        Main main = start();
        // A leading ~/ and ${HOME} anywhere become ${user.home}; a ~ that does not start the path
        // is kept.
        assertEquals("${user.home}/keys/info", call(main, "translate", "~/keys/info"));
        assertEquals("a/${user.home}/k", call(main, "translate", "a/${HOME}/k"));
        assertEquals("a/~/k", call(main, "translate", "a/~/k"));
    }

    @Test
    void fileChosenInParentFolderSignsTheJarInAnt() throws Exception {
        File parent = CWD.getParentFile();
        // The parent folder is not emptied between tests, so an old keystore is deleted and
        // keytool makes a new one.
        File keystore = new File(parent, "signing-test.jks");
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret",
                "-alias", "signer", "-dname", "CN=Test", "-keyalg", "RSA", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File info = new File(parent, ".keystore-info");
        // The keys name the keystore, its password, the alias and the key password; the signed jar
        // at the end shows the build used them.
        Files.writeString(info.toPath(), "keystore-file=" + keystore.getPath()
                + "\nkeystore-pass=secret\nkey-alias=signer\nkey-pass=secret\n");
        write("src/app/App.java", "package app; public class App { }");

        Main main = start();
        edt(() -> click(main, "projectSignX"));
        // invokeLater, not edt, because the chooser is modal: waiting for the click would block
        // until the dialog closed.
        SwingUtilities.invokeLater(() -> {
            try {
                click(main, "projectSignInfoPick");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        JFileChooser[] chooser = new JFileChooser[1];
        // Polls for the showing dialog, whose first content component is taken as the chooser.
        await(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    chooser[0] = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
            return chooser[0] != null;
        });
        edt(() -> {
            // The chooser must open in the parent folder; canonical files make the compare ignore
            // path spelling.
            assertEquals(parent.getCanonicalFile(), chooser[0].getCurrentDirectory().getCanonicalFile());
            chooser[0].setSelectedFile(info);
            chooser[0].approveSelection();
        });
        JTextField field = widget(main, "projectSignInfoFile");
        // The field is filled only after the modal chooser returns on the event thread, so the
        // test waits for it.
        await(() -> !field.getText().isEmpty());
        assertEquals(info.getPath(), field.getText());

        accept(main, () -> type(main, "projectMain", "app.App"));
        ant("jar");
        try (JarFile jar = new JarFile(new File(CWD, "example.jar"))) {
            // jarsigner names the signature file after the upper-cased alias, here "signer".
            assertNotNull(jar.getEntry("META-INF/SIGNER.SF"));
        }
    }
}
