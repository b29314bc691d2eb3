/*
 * Presents a tabbed Swing form of build options for an Ant project and restores the last choices
 * from a .antbuildrc file in the working directory. On Accept it passes the options to
 * BuildXMLWriter to produce _build.xml, then saves them back and exits. main creates the frame and
 * queues run on the event thread. run builds all widgets, wires the listeners, calls load,
 * recomputes which signing controls are enabled, and restores window bounds kept in user
 * Preferences as screen fractions. The option widgets are the shared state: load writes them, save
 * and buildXML read them, and the radio and checkbox listeners keep the signing controls' enabled
 * flags in line with the library choice.
 */
package com.solvora.antbuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Serves as both the window and its own handler: run builds the form on the event thread,
 * actionPerformed handles the Accept and Cancel buttons and both signing checkboxes, and the
 * WindowListener methods handle the close box and initial focus.
 */
class Main extends JFrame
        implements Runnable, ActionListener, WindowListener
{
    /* -----------------------------------------------------------------------
     * Constants
     */
    public static final String VERSION = "1.23";
    public static final String VERDATE = "13-Jul-2013";
    /**
     * Line ending written after every line of .antbuildrc, so the file follows the host platform's
     * convention; load reads it back with readLine, which accepts any of the usual line endings.
     */
    public static final String EOLN = System.getProperty("line.separator");

    /**
     * Items of the skeleton combo box. save writes the chosen item's text verbatim, and load
     * selects that text back directly, so renaming an entry stops older stored values from
     * matching. load also maps the values true and false to the items at indices 1 and 0.
     */
    public static final String[] SOURCE_GENERATION = {
        "None", "Swing (Java 1.5+)", "JavaFX (Java 1.8+)"
    };

    /* -----------------------------------------------------------------------
     * Options
     */
    private JTextField   projectName;
    /**
     * The option widgets below also act as the program's settings model: load sets them from
     * .antbuildrc, save writes them back, and buildXML reads them to generate the build file.
     */
    private JCheckBox    projectWAR;
    private JTextField   projectFile;
    private JTextField   projectMain;
    private JTextField   projectSVer;
    private JTextField   projectTVer;
    /**
     * These three radio buttons share one ButtonGroup built in run, so at most one library mode is
     * selected at a time; buildXML and save encode the choice as internalize, reference or an
     * empty string.
     */
    private JRadioButton projectRepackageLibs;
    private JRadioButton projectReferenceLibs;
    private JRadioButton noLibraries;
    private JCheckBox    projectImg;
    private JCheckBox    projectSrc;
    private JCheckBox    projectEtc;
    private JCheckBox    projectHelp;
    private JCheckBox    projectChkSum;
    /**
     * Nothing disables the executable-signing box, but the library-signing box is enabled only
     * while referenced libraries are selected; the properties field and its picker follow whether
     * either kind of signing is in effect.
     */
    private JCheckBox    projectSignX;
    private JCheckBox    projectSignL;
    private JTextField   projectSignInfoFile;
    private JButton      projectSignInfoPick;
    /**
     * Log-source radio buttons, grouped with noLogs in run; buildXML and save encode the choice as
     * git, svn or an empty string.
     */
    private JRadioButton projectGit;
    private JRadioButton projectSvn;
    private JRadioButton noLogs;
    private JComboBox<String> projectSkeleton;
    private JCheckBox    projectJAXB;

    /**
     * Directory names passed to BuildXMLWriter exactly as typed, with defaults of src, lib, img,
     * help, etc and .build set in run.
     */
    private JTextField   pathSrc;
    private JTextField   pathLib;
    private JTextField   pathImg;
    private JTextField   pathHelp;
    private JTextField   pathEtc;
    private JTextField   pathBuild;

    private JButton      accept;
    private JButton      cancel;

    /**
     * Command-line arguments. Unused.
     */
    private final String[] args;

    /* -----------------------------------------------------------------------
     * mainline program code
     */
    public static void main(String[] args) {
        // Only the frame object is created here. All widgets are built in run, which invokeLater
        // executes on the event dispatch thread, while this thread goes on to print the banner to
        // standard error.
        Main main = new Main(args);
        SwingUtilities.invokeLater(main);
        /* - */
        System.err.println("AntBuilder " + VERSION + " (" + VERDATE + ")");
        System.err.println("Copyright (C) 2009-2013 Jane Example");
        System.err.println("All rights reserved.");
        System.err.println();
        System.err.println("Home page: http://antbuilder.example/antbuilder.html");
        System.err.println();
        System.err.println("AntBuilder is licensed under the GNU General Public License v3+");
        System.err.println("A copy of the the license (LICENSE.TXT) is available inside the");
        System.err.println("antbuilder.jar file, along with AntBuilder's source code and the");
        System.err.println("means to reproduce the software (Note: .jar files are .zip files)");
    }

    /* -----------------------------------------------------------------------
     * construction
     */
    Main(String[] args) {
        // The constructor only sets the title; every widget field stays null until run executes,
        // so run must come before any other use of the frame.
        super("AntBuilder " + VERSION);
        this.args = args;
    }

    /**
     * Runs once on the event thread: builds the widgets and tabs, sets defaults, attaches
     * listeners, loads .antbuildrc, fixes the enabled states and shows the frame. The order
     * matters because load needs the widgets to exist, and the enablement pass needs the loaded
     * values.
     */
    public void run() {
        // Each Form collects one tab's rows of label and control, added through addRow.
        Form optMain = new Form();
        Form optMisc = new Form();
        Form optJAXB = new Form();
        Form optPath = new Form();

        // Both Java version fields start at the running JVM's specification version, such as 1.8
        // or 17, unless load replaces them.
        String curJavaVersion = System.getProperty("java.specification.version");

        projectName         = new JTextField();
        projectWAR          = new JCheckBox("Build a WAR instead of a JAR");
        projectFile         = new JTextField();
        projectMain         = new JTextField();
        projectSVer         = new JTextField(curJavaVersion);
        projectTVer         = new JTextField(curJavaVersion);
        projectRepackageLibs    = new JRadioButton("Merge libraries into executable");
        projectReferenceLibs    = new JRadioButton("Reference libraries in Class-Path");
        projectImg          = new JCheckBox("Include img/* (image files) in executable");
        projectEtc          = new JCheckBox("Include etc/* (miscellaneous files) in executable");
        projectHelp         = new JCheckBox("Include help/* (help files) in executable");
        projectSrc          = new JCheckBox("Include src/* (source code) in executable");
        projectSignX        = new JCheckBox("Sign JAR (required for Applets & Webstart)");
        projectSignL        = new JCheckBox("Sign libraries");
        projectSignInfoFile = new JTextField();
        projectGit          = new JRadioButton("Build project.log file from Git log");
        projectSvn          = new JRadioButton("Build project.log file from SVN log");
        projectSkeleton     = new JComboBox<>(SOURCE_GENERATION);
        projectJAXB         = new JCheckBox("Build JAXB-related files");
        projectChkSum       = new JCheckBox("Create MD5, SHA1, and SHA-256 Checksum files");

        pathSrc             = new JTextField();
        pathLib             = new JTextField();
        pathImg             = new JTextField();
        pathHelp            = new JTextField();
        pathEtc             = new JTextField();
        pathBuild           = new JTextField();

        /*
         * Choose No Libraries by default
         */
        noLibraries = new JRadioButton("No libraries", true);
        // Grouping makes selecting one radio button clear the others; the listeners attached
        // further down also adjust the signing controls whenever one of these buttons is chosen.
        ButtonGroup references = new ButtonGroup();
        references.add(projectRepackageLibs);
        references.add(projectReferenceLibs);
        references.add(noLibraries);

        noLogs = new JRadioButton("No project.log file", true);
        ButtonGroup logs = new ButtonGroup();
        logs.add(projectGit);
        logs.add(projectSvn);
        logs.add(noLogs);

        // Defaults shown on a first run; load overwrites each one that .antbuildrc names.
        projectName.setText("Example Project");
        projectFile.setText("example");
        projectMain.setText("net.example.project.Main");
        /*
         * Images and sources are not included by default.
         */
        projectImg.setSelected(false);
        projectSrc.setSelected(false);

        // Path defaults are relative directory names, which load may replace.
        pathSrc.setText("src");
        pathLib.setText("lib");
        pathImg.setText("img");
        pathHelp.setText("help");
        pathEtc.setText("etc");
        pathBuild.setText(".build");

        // Captured so the anonymous listener can use the frame as the file dialog's parent.
        final JFrame myFrame = this;
        // Icons are looked up under img/ on the class path through this class's loader, so the
        // image files must be packaged there.
        final ClassLoader classLoader = getClass().getClassLoader();

        projectSignInfoPick = new JButton(new ImageIcon(classLoader.getResource("img/folder.png")));
        projectSignInfoPick.setMargin(new Insets(0, 0, 0, 0));
        // The picker button fills the signing properties field with the chosen file's path;
        // nothing changes if the dialog is cancelled or closed.
        projectSignInfoPick.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int pick = chooser.showOpenDialog(myFrame);
                if (pick == JFileChooser.APPROVE_OPTION)
                    projectSignInfoFile.setText(chooser.getSelectedFile().getPath());
            }
            // A single chooser instance is kept, so a later opening starts in the directory last
            // browsed. Its initializer shows hidden files and starts in the parent of the working
            // directory, which suits a properties file kept beside the project rather than inside
            // it.
            private final JFileChooser chooser = new JFileChooser() {
                { /* instance initializer */
                    setDialogTitle("Project Signing Properties File");
                    setFileHidingEnabled(false);
                    File cwd = new File(System.getProperty("user.dir"));
                    setCurrentDirectory(cwd.getAbsoluteFile().getParentFile());
                }
            };
        });
        JPanel signingPropertiesPanel = new JPanel(new BorderLayout());

        signingPropertiesPanel.add("Center", projectSignInfoFile);
        signingPropertiesPanel.add("East", projectSignInfoPick);

        // Each row pairs a label from mkLabel, whose mnemonic moves focus to the given component,
        // with the control itself.
        optMain.addRow(mkLabel("Project name:", 'n', projectName),    projectName);
        optMain.addRow(mkLabel("Executable:",   'x', projectFile),    projectFile);
        optMain.addRow(mkLabel("Main Class:",   'M', projectMain),    projectMain);
        optMain.addRow(mkLabel("Java Source Version:", 'S', projectSVer),    projectSVer);
        optMain.addRow(mkLabel("Java Target Version:", 'T', projectTVer),    projectTVer);
        optMain.addRow(mkLabel("Create skeleton:", 'k', projectSkeleton), projectSkeleton);
        optMain.addRow(mkLabel("Images:",       'i', projectImg),     projectImg);
        optMain.addRow(mkLabel("Miscellaneous:", 'l', projectEtc),    projectEtc);
        optMain.addRow(mkLabel("Help files:",   'H', projectHelp),    projectHelp);
        optMain.addRow(mkLabel("Sources:",      'u', projectSrc),     projectSrc);
        optMain.addRow(mkLabel("Package:",      'g', projectWAR),     projectWAR);

        optMisc.addRow(mkLabel("Libraries (.jar/.zip):", 'L', projectRepackageLibs), projectRepackageLibs);
        // Empty labels keep the follow-on radio buttons aligned in the control column under the
        // first one.
        optMisc.addRow(new JLabel(""),                                 projectReferenceLibs);
        optMisc.addRow(new JLabel(""),                                 noLibraries);
        optMisc.addRow(mkLabel("Sign JAR:",             'S', projectSignX),         projectSignX);
        optMisc.addRow(mkLabel("Re-sign Libraries:",    'R', projectSignL),         projectSignL);
        // The label targets the text field, while the row shows the panel that holds both the
        // field and the picker button.
        optMisc.addRow(mkLabel("Signing Properties:",   'g', projectSignInfoFile),  signingPropertiesPanel);
        optMisc.addRow(mkLabel("Checksum Files:",       'h', projectChkSum), projectChkSum);
        optMisc.addRow(mkLabel("Project log source",    'o', projectGit), projectGit);
        optMisc.addRow(new JLabel(""),                                 projectSvn);
        optMisc.addRow(new JLabel(""),                                 noLogs);

        optJAXB.addRow(mkLabel("Include JAXB:", 'X', projectJAXB), projectJAXB);

        optPath.addRow(mkLabel("Source directory:", 'S', pathSrc),   pathSrc);
        optPath.addRow(mkLabel("Library directory:", 'L', pathLib),   pathLib);
        optPath.addRow(mkLabel("Images directory:", 'I', pathImg),   pathImg);
        optPath.addRow(mkLabel("Help directory:",  'H', pathHelp),  pathHelp);
        optPath.addRow(mkLabel("Miscellaneous directory:",  'l', pathEtc),  pathEtc);
        optPath.addRow(mkLabel("Build directory:",  'B', pathBuild), pathBuild);
        /*
         * action buttons
         */
        accept =  new JButton("Accept", new ImageIcon(classLoader.getResource("img/accept.png")));
        accept.setMnemonic('A');

        cancel =  new JButton("Cancel", new ImageIcon(classLoader.getResource("img/cancel.png")));
        cancel.setMnemonic('C');

        // Right-aligned flow layout places Accept and Cancel at the lower right, under the tabs.
        JPanel cmd = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cmd.add(accept);
        cmd.add(cancel);

        /*
         * tabs
         */
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add("North", optMain);

        JPanel miscPanel = new JPanel(new BorderLayout());
        miscPanel.add("North", optMisc);

        JPanel jaxbPanel = new JPanel(new BorderLayout());
        jaxbPanel.add("North", optJAXB);

        JPanel pathPanel = new JPanel(new BorderLayout());
        pathPanel.add("North", optPath);

        // Tab mnemonics are set by tab index in the order the tabs are added, so inserting a tab
        // means renumbering the setMnemonicAt calls.
        JTabbedPane tab = new JTabbedPane();
        tab.addTab("Main", mainPanel);
        tab.addTab("Other", miscPanel);
        tab.addTab("Paths", pathPanel);
        tab.addTab("JAXB", jaxbPanel);
        tab.setMnemonicAt(0, 'M');
        tab.setMnemonicAt(1, 'O');
        tab.setMnemonicAt(2, 'P');
        tab.setMnemonicAt(3, 'J');

        /*
         * Layout
         */
        JPanel root = new JPanel(new BorderLayout());
        root.add(tab, BorderLayout.CENTER);
        root.add(cmd, BorderLayout.SOUTH);

        getContentPane().add(root);

        /*
         * tool tips
         */
        projectName.setToolTipText(
                "Name of your project in the build.xml");
        // Tooltip text starting with <html> is rendered as HTML, so <br> breaks lines and the
        // lists and code tags format.
        projectFile.setToolTipText(
                "<html>The name of the executable file to be<br>" +
                "generated. The filename extension is<br>" +
                "determined by the 'type' of executable<br>" +
                "(i.e. .jar or .war)");
        projectWAR.setToolTipText(
                "<html>If you don't know why you might want a<br>" +
                "WAR file, then stick to JAR files, instead.");
        projectMain.setToolTipText(
                "<html>The fully qualified class name of your<br>" +
                "application's entry point. This becomes<br>" +
                "the value of the Main-Class property in<br>" +
                "JAR's manifest.");
        projectSrc.setToolTipText(
                "<html>Free Software and Open Source Software<br>" +
                "may want to ship the source code directly<br>" +
                "in the executable.<br><br>" +
                "For proprietary software, avoid checking<br>" +
                "this option.");
        projectRepackageLibs.setToolTipText(
                "<html>Transfers the contents of .jar and .zip files<br>" +
                "from the lib/ directory into your executable.<br><br>" +
                "This makes for a single executable without<br>" +
                "external dependencies.");
        projectReferenceLibs.setToolTipText(
                "<html>References .jar and .zip files in the lib/<br>" +
                "directory using the Class-Path property<br>" +
                "in the JAR's manifest.<br><br>" +
                "These become external dependencies<br>" +
                "for your project. You need to ship these<br>" +
                "files along with your software, possibly<br>" +
                "by referencing them in a .jnlp file and<br>" +
                "serving them from your server.");
        noLibraries.setToolTipText(
                "No libraries are used explicitly.");
        projectSVer.setToolTipText(
                "<html>The version of your source code. If you use<br>" +
                "generics then that will be at least 1.5; if<br>" +
                "you use try-with-resources, diamond operator,<br>" +
                "String in switch/case, etc. then you want to<br>" +
                "set this at least to 1.7<br><br>" +
                "If you use a later compiler than this version<br>" +
                "you may see the compiler complain thus:<br>" +
                "'bootstrap class path not set in conjuection<br>" +
                "with -source …'; this means that your<br>" +
                "current libraries offer classes and methods<br>" +
                "that earlier sources may not have had yet,<br>" +
                "and the compiler cannot help you unless you<br>" +
                "provide a 'bootclasspath' argument to the<br>" +
                "Ant javac target with the full path to the<br>" +
                "older rt.jar file.<br><br>" +
                "Your target version must be at least as high<br>" +
                "as the source version.");
        projectTVer.setToolTipText(
                "<html>To reach the most people, you want this to be as<br>" +
                "low as possible, but no lower than your source<br>" +
                "code version. Compiler/JVM performance reasons<br>" +
                "are probably the only reason to set this to a<br>" +
                "higher value.<br><br>" +
                "The version you select here will be the default,<br>" +
                "but you can arbitrarily target higher versions,<br>" +
                "too. If your target is '1.7' you can invoke Ant<br>" +
                "with a jar8 target, instead, to compile with a<br>" +
                "Java 8 compiler (provided that you have that).");
        projectSignX.setToolTipText(
                "<html>Digitally sign the JAR file. This is required<br>" +
                "for applications delivered via Java Webstart.<br><br>" +
                "Ensure that the signature information<br>" +
                "is available in the 'Signing property file'");
        projectSignL.setToolTipText(
                "<html>Digitally sign .jar files in lib/<br><br>" +
                "If you deliver your software with Java Web Start,<br>" +
                "externally referenced libraries also need to be<br>" +
                "digitally signed if your software needs access to<br>" +
                "local resources.<br><br>" +
                "Additionally, many (most? all?) implementations of<br>" +
                "Java Web Start require that the executable and<br>" +
                "the libraries are signed with the <em>same</em> key.<br><br>" +
                "Ensure that signature information is available in<br>" +
                "the 'Signing property file' (see below)");
        projectSignInfoFile.setToolTipText(
                "<html>This file must provide these properties:<br>" +
                "<ol><li>keystore-file<li>keystore-pass<li>key-alias<li>key-pass</ol>" +
                "Do NOT keep this file with your project as<br>" +
                "the passwords are likely sensitive data!<br>" +
                "Example: <tt>../.keystore-info</tt>");
        projectChkSum.setToolTipText(
                "<html>Checksum files are used traditionally to<br>" +
                "verify the integrity of a transmitted file.<br>" +
                "Verification would go like this:<br><br>" +
                "<code>md5sum -c myproj.jar.md5</code><br>" +
                "<code>sha1sum -c myproj.jar.sha1</code><br>" +
                "<code>sha256sum -c myproj.jar.sha256</code>");
        projectGit.setToolTipText(
                "<html>The 'ant log' target generates a .log file thus:<br>" +
                "<code>git -M --name-status --graph --fullhistory</code><br>");
        projectSvn.setToolTipText(
                "<html>The 'ant log' target generates a .log file thus:<br>" +
                "<code>svn -v -r HEAD:1</code>");
        noLogs.setToolTipText(
                "No 'log' target is generated");
        projectSkeleton.setToolTipText(
                "<html>Create skeleton source files in src/<br>" +
                "to get you started on your project.<br><br>" +
                "The code is nicely documented, and<br>" +
                "you can always delete the files again<br>" +
                "if you didn't want them. Your own<br>" +
                "files will never be altered.<br><br>" +
                "You must ensure that the source and<br>" +
                "target versions match the generated<br>" +
                "code, otherwise compilation will fail.");
        projectJAXB.setToolTipText(
                "<html>This is here only because it was useful on one<br>" +
                "project. It's essentially unsupported but may<br>" +
                "be useful to some. Look at the <code>build.xml</code> to<br>" +
                "find out what all this option does.");
        accept.setToolTipText(
                "<html>Save settings and write<br>the _build.xml file.");
        cancel.setToolTipText(
                "<html>Forget all changes, write<br>nothing, and exit.");

        /*
         * actions
         */
        addWindowListener(this);
        // The close box does nothing by itself; windowClosing below exits the process instead.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        accept.addActionListener(this);
        cancel.addActionListener(this);

        // Merging libraries leaves library signing disabled, so the signing properties controls
        // then depend only on whether the executable is signed.
        projectRepackageLibs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (projectRepackageLibs.isSelected())
                    projectReferenceLibs.setSelected(false);
                // Library signing is disabled whatever this button's state, unlike the referencing
                // listener below, which checks selection.
                projectSignL.setEnabled(false);
                if (projectSignX.isSelected()) {
                    projectSignInfoFile.setEnabled(true);
                    projectSignInfoPick.setEnabled(true);
                } else {
                    projectSignInfoFile.setEnabled(false);
                    projectSignInfoPick.setEnabled(false);
                }
            }
        });
        // Referencing libraries is the only mode that enables library signing. The properties
        // controls stay enabled if either signing box is checked, and are disabled only when
        // neither is.
        projectReferenceLibs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (projectReferenceLibs.isSelected()) {
                    projectRepackageLibs.setSelected(false);
                    projectSignL.setEnabled(true);
                } else {
                    projectSignL.setEnabled(false);
                }
                if (!projectSignX.isSelected() && !projectSignL.isSelected()) {
                    projectSignInfoFile.setEnabled(false);
                    projectSignInfoPick.setEnabled(false);
                } else {
                    projectSignInfoFile.setEnabled(true);
                    projectSignInfoPick.setEnabled(true);
                }
            }
        });
        // No libraries disables library signing in the same way as merging, leaving the properties
        // controls tied to executable signing.
        noLibraries.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                projectSignL.setEnabled(false);
                if (projectSignX.isSelected()) {
                    projectSignInfoFile.setEnabled(true);
                    projectSignInfoPick.setEnabled(true);
                } else {
                    projectSignInfoFile.setEnabled(false);
                    projectSignInfoPick.setEnabled(false);
                }
            }
        });
        // Both signing checkboxes route to actionPerformed, which applies one shared enablement
        // rule.
        projectSignX.addActionListener(this);
        projectSignL.addActionListener(this);

        // Loading comes after the listeners are attached, but setSelected fires no action events,
        // so the enabled states are computed explicitly right after.
        load();

        // Same rule the listeners keep. The properties field and picker are enabled when the
        // executable is signed, or when library signing is checked while libraries are referenced.
        // For example, a saved file with sign-libraries=true but libraries=internalize leaves them
        // disabled.
        projectSignL.setEnabled(projectReferenceLibs.isSelected());
        if (projectSignX.isSelected()
        ||  projectSignL.isSelected() && projectReferenceLibs.isSelected())
        {
            projectSignInfoFile.setEnabled(true);
            projectSignInfoPick.setEnabled(true);
        } else {
            projectSignInfoFile.setEnabled(false);
            projectSignInfoPick.setEnabled(false);
        }
        /*
         * position and show
         */
        pack();
        // Bounds that shutdown stored under this key are restored; when there are none, get
        // returns null and the window is centred horizontally.
        positionWindow(this, prefs.get("window-main-xywh", null));
        setVisible(true);
    }

    /**
     * Builds a right-aligned label; a null mnemonic or target is skipped, though every caller here
     * passes both.
     */
    private static JLabel mkLabel(String text, Character mnemonic, JComponent labelFor) {
        JLabel label = new JLabel(text, SwingConstants.TRAILING);
        if (mnemonic != null)
            label.setDisplayedMnemonic(mnemonic);
        if (labelFor != null)
            label.setLabelFor(labelFor);
        return label;
    }

    /**
     * <p>Positions the specified frame to the location and dimensions found in
     * <i>xywh</i>, where every value is a fraction (0 to 1) of the screen's
     * dimensions; e.g. the string "0.1,0.2,0.7,0.6" would position the window
     * to a width/height of 0.7/0.6 (i.e. 70%/60%) at 0.1/0.2 (10%/20%) of the
     * screen. An incomplete or invalid string leaves the frame's bounds as
     * they are.</p>
     * <p>If <i>xywh</i> is <b>null</b>, the screen's width and height, or the
     * frame's width and height, will be used - whichever is smaller - and
     * the location will default to be horizontally centered and positioned about
     * a third of the way from the top.</p>
     * <p>The frame is never made smaller than 160x100.</p>
     */
    private static void positionWindow(Window frame, String xywh) {
        Dimension screenDim = frame.getToolkit().getScreenSize();
        Rectangle windowDim = frame.getBounds();

        if (xywh != null) {
            // Commas, spaces and tabs all separate values, so "0.1, 0.2" yields two tokens and no
            // empty ones.
            StringTokenizer t = new StringTokenizer(xywh, ", \t");
            double[] dims = new double[4];
            int n = 0;
            while (n < 4 && t.hasMoreTokens()) {
                try {
                    double d = Double.parseDouble(t.nextToken());
                    // A value outside 0 to 1 or an unparsable token stops reading, which leaves n
                    // below four, so the stored bounds are ignored.
                    if (d < 0 || d > 1) break;

                    dims[n++] = d;
                } catch (Exception ex) {
                    break;
                }
            }
            // The bounds are applied only when all four values are in range. For example,
            // 0.1,0.2,0.7,0.6 on a 1920x1080 screen gives x 192, y 216, width 1344 and height 648.
            // Values past the fourth are ignored.
            if (n >= 4) {
                windowDim.x      = (int) (screenDim.width  * dims[0]);
                windowDim.y      = (int) (screenDim.height * dims[1]);
                windowDim.width  = (int) (screenDim.width  * dims[2]);
                windowDim.height = (int) (screenDim.height * dims[3]);
            }
        } else {
            // For an 800x600 window on a 1920x1080 screen this gives x 560 and y 159 (480 times
            // 0.3333, truncated). Math.abs turns the difference positive when the window is larger
            // than the screen, and the size is then cut to the screen.
            int x = (int) (Math.abs(screenDim.width  - windowDim.width) * 0.5);
            int y = (int) (Math.abs(screenDim.height - windowDim.height) * 0.3333);
            int w = Math.min(screenDim.width , windowDim.width);
            int h = Math.min(screenDim.height, windowDim.height);

            windowDim.x      = x;
            windowDim.y      = y;
            windowDim.width  = w;
            windowDim.height = h;
        }

        // The minimum size is applied in every case, including when stored bounds were ignored.
        if (windowDim.width < 160) windowDim.width = 160;
        if (windowDim.height < 100) windowDim.height = 100;

        frame.setBounds(windowDim);
    }
    /**
     * <p>Returns a "X,Y,W,H" representation of the <i>frame</i>, each value
     * being a fraction of the screen's dimensions. This is the complement to
     * {@code positionWindow(frame, xywh)}.</p>
     */
    public static String getXYWH(Window frame) {
        Dimension screenDim = frame.getToolkit().getScreenSize();
        Rectangle windowDim = frame.getBounds();

        // Casting to double avoids integer division; for x 192 on a 1920-pixel screen the stored
        // value is 0.1.
        double x = (double) windowDim.x      / screenDim.width;
        double y = (double) windowDim.y      / screenDim.height;
        double w = (double) windowDim.width  / screenDim.width;
        double h = (double) windowDim.height / screenDim.height;

        // Values are joined with plain commas in Double.toString form, which positionWindow's
        // tokenizer and parseDouble read back.
        return "" + x + "," + y + "," + w + "," + h;
    }

    /**
     * <p>Loads this direcotry's .antbuildrc file to reload your previous
     * choices of a previous session. You can disregard this file and safely
     * delete it if you wish to have a pristine start.</p>
     */
    private void load() {
        BufferedReader reader = null;
        try {
            // The file is read relative to the process's working directory, so each directory the
            // tool is started in keeps its own choices.
            reader = new BufferedReader(new FileReader(".antbuildrc"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped, and so are lines without an
                // equals sign.
                if (line.length() == 0 || line.charAt(0) == '#') continue;

                int eqPos = line.indexOf("=");
                if (eqPos < 0) continue;

                // Only the key is trimmed; the value keeps its spaces, so "project-name = X" sets
                // the name to " X".
                String field = line.substring(0, eqPos).trim();
                String value = line.substring(eqPos + 1);

                // Keys are applied in file order, so when a key repeats, the later line decides
                // the widget's state.
                if (field.equals("project-name")) {
                    projectName.setText(value);
                } else if (field.equals("project-is-war")) {
                    projectWAR.setSelected("true".equals(value));

                } else if (field.equals("executable-file")) {
                    projectFile.setText(value);

                } else if (field.equals("main-class")) {
                    projectMain.setText(value);

                } else if (field.equals("default-source-version")) {
                    projectSVer.setText(value);

                } else if (field.equals("default-java-version")) {
                    projectTVer.setText(value);

                } else if (field.equals("repackage-libs")) {
                    // The keys repackage-libs, include-lib, git-support and svn-support are read
                    // here but never written by save, which stores libraries and log-support
                    // instead.
                    projectRepackageLibs.setSelected("true".equals(value));

                } else if (field.equals("include-lib")) {
                    projectReferenceLibs.setSelected("true".equals(value));

                } else if (field.equals("libraries")) {
                    // Any value other than internalize or reference selects No libraries,
                    // including the empty string that save writes for that choice.
                    if ("internalize".equals(value)) {
                        projectRepackageLibs.setSelected(true);
                    } else if ("reference".equals(value)) {
                        projectReferenceLibs.setSelected(true);
                    } else {
                        noLibraries.setSelected(true);
                    }

                } else if (field.equals("include-img")) {
                    projectImg.setSelected("true".equals(value));

                } else if (field.equals("include-src")) {
                    projectSrc.setSelected("true".equals(value));

                } else if (field.equals("include-etc")) {
                    projectEtc.setSelected("true".equals(value));

                } else if (field.equals("include-help")) {
                    projectHelp.setSelected("true".equals(value));

                } else if (field.equals("checksum-executable")) {
                    projectChkSum.setSelected("true".equals(value));

                } else if (field.equals("sign-executable")) {
                    projectSignX.setSelected("true".equals(value));

                }else if (field.equals("sign-properties-file")) {
                    projectSignInfoFile.setText(value);

                } else if (field.equals("sign-libraries")) {
                    projectSignL.setSelected("true".equals(value));

                } else if (field.equals("git-support")) {
                    projectGit.setSelected("true".equals(value));

                } else if (field.equals("svn-support")) {
                    projectSvn.setSelected("true".equals(value));

                } else if (field.equals("log-support")) {
                    // Mirrors the libraries key: git or svn selects that source, and anything
                    // else, including the empty string save writes, selects no log.
                    if ("git".equals(value)) {
                        projectGit.setSelected(true);
                    } else if ("svn".equals(value)) {
                        projectSvn.setSelected(true);
                    } else {
                        noLogs.setSelected(true);
                    }

                } else if (field.equals("create-skeleton")) {
                    // true and false map to the first two skeleton items. Any other text is
                    // selected as it stands, and text that is not in the list leaves a
                    // non-editable combo's selection unchanged.
                    if ("true".equals(value)) {
                        projectSkeleton.setSelectedItem(Main.SOURCE_GENERATION[1]);
                    } else if ("false".equals(value)) {
                        projectSkeleton.setSelectedItem(Main.SOURCE_GENERATION[0]);
                    } else {
                        projectSkeleton.setSelectedItem(value);
                    }

                } else if (field.equals("jaxb-support")) {
                    projectJAXB.setSelected("true".equals(value));

                } else if (field.equals("path-src")) {
                    pathSrc.setText(value);
                } else if (field.equals("path-lib")) {
                    pathLib.setText(value);
                } else if (field.equals("path-img")) {
                    pathImg.setText(value);
                } else if (field.equals("path-help")) {
                    pathHelp.setText(value);
                } else if (field.equals("path-etc")) {
                    pathEtc.setText(value);
                } else if (field.equals("path-build")) {
                    pathBuild.setText(value);

                } else {
                    // Unknown keys only produce a warning, and reading continues with the next
                    // line.
                    System.err.println("Warning: Unrecognized property in file '.antbuildrc': " + field);
                }
            }
        } catch (FileNotFoundException ex) {
            // no previous choices; keep the defaults
        } catch (IOException ex) {
            // Other read errors stop the loop but keep whatever lines were applied before the
            // failure.
            System.err.println("Warning: Failed to read file '.antbuildrc': " + ex.getMessage());
        } finally {
            // Errors while closing are ignored, since everything needed has already been read.
            if (reader != null) try {
                reader.close();
            } catch (IOException ex) {
                ;
            }
        }
    }

    /**
     * Rewrites .antbuildrc from the current widget state, using key names that load recognises. It
     * is called only after buildXML succeeds, and a write failure only prints a warning.
     */
    private void save() {
        Writer writer = null;

        try {
            // FileWriter replaces any existing file, so a failure partway through leaves only the
            // lines written so far.
            writer = new FileWriter(".antbuildrc");

            writer.write("# This file stores the choices you made in AntBuilder." + EOLN);
            writer.write("# It simplifies rebuilding Ant's build.xml file if you" + EOLN);
            writer.write("# wish to adjust your choices at a later time but it's" + EOLN);
            writer.write("# not critical to keep around if you really don't want" + EOLN);
            writer.write("# to keep it; be careful of modifying it by hand." + EOLN + EOLN);

            writer.write("project-name=" + projectName.getText() + EOLN);
            writer.write("project-is-war=" + projectWAR.isSelected() + EOLN);
            writer.write("executable-file=" + projectFile.getText() + EOLN);
            writer.write("main-class=" + projectMain.getText() + EOLN);
            writer.write("default-source-version=" + projectSVer.getText() + EOLN);
            writer.write("default-java-version=" + projectTVer.getText() + EOLN);

            // Encoded the same way buildXML encodes it; the empty value reads back as No
            // libraries.
            writer.write("libraries=" + (
                projectRepackageLibs.isSelected() ? "internalize" :
                projectReferenceLibs.isSelected() ? "reference" : ""
                ) + EOLN);

            writer.write("include-img=" + projectImg.isSelected() + EOLN);
            writer.write("include-src=" + projectSrc.isSelected() + EOLN);
            writer.write("include-etc=" + projectEtc.isSelected() + EOLN);
            writer.write("include-help=" + projectHelp.isSelected() + EOLN);
            writer.write("checksum-executable=" + projectChkSum.isSelected() + EOLN);
            writer.write("log-support=" + (
                projectGit.isSelected() ? "git":
                projectSvn.isSelected() ? "svn" : ""
                ) + EOLN);

            // Writes the item's text, which load selects back directly.
            writer.write("create-skeleton=" + projectSkeleton.getSelectedItem() + EOLN);

            writer.write("sign-executable=" + projectSignX.isSelected() + EOLN);
            // Written from the check alone, even while the box is disabled, so the check survives
            // a switch of library mode into the next session.
            writer.write("sign-libraries=" + projectSignL.isSelected() + EOLN);
            writer.write("sign-properties-file=" + projectSignInfoFile.getText() + EOLN);

            writer.write("jaxb-support=" + projectJAXB.isSelected() + EOLN);

            writer.write("path-src=" + pathSrc.getText() + EOLN);
            writer.write("path-lib=" + pathLib.getText() + EOLN);
            writer.write("path-img=" + pathImg.getText() + EOLN);
            writer.write("path-help=" + pathHelp.getText() + EOLN);
            writer.write("path-etc=" + pathEtc.getText() + EOLN);
            writer.write("path-build=" + pathBuild.getText() + EOLN);

            // load treats the #eof trailer as a comment and skips it.
            writer.write(EOLN + "#eof" + EOLN);
            writer.flush();
        } catch (IOException ex) {
            System.err.println("Warning: Unable to save current choices to file '.antbuildrc': " + ex.getMessage());
        } finally {
            if (writer != null) try {
                writer.close();
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Gathers every option into one BuildXMLWriter.buildXML call; its IOException propagates to
     * actionPerformed, which then shows the window again.
     */
    private void buildXML() throws IOException {
        String signInfoFile = projectSignInfoFile.getText();
        // Library signing is passed only when its box is both checked and enabled, so a check left
        // from referenced libraries is dropped in other modes; the properties path goes through
        // translate first.
        BuildXMLWriter.buildXML(projectName.getText(),
                projectWAR.isSelected(),
                projectFile.getText(),
                projectMain.getText(),
                projectSVer.getText(),
                projectTVer.getText(),
                projectRepackageLibs.isSelected() ? "internalize" :
                    projectReferenceLibs.isSelected() ? "reference" : "",
                projectImg.isSelected(),
                projectSrc.isSelected(),
                projectEtc.isSelected(),
                projectHelp.isSelected(),
                projectChkSum.isSelected(),
                projectSignX.isSelected(),
                projectSignL.isSelected() && projectSignL.isEnabled(),
                translate(signInfoFile),
                projectGit.isSelected() ? "git" :
                    projectSvn.isSelected() ? "svn" : "",
                (String) projectSkeleton.getSelectedItem(),
                projectJAXB.isSelected(),
                pathSrc.getText(),
                pathLib.getText(),
                pathImg.getText(),
                pathHelp.getText(),
                pathEtc.getText(),
                pathBuild.getText());
    }

    /**
     * Translates any user-specified  directory references into ${} tokens as
     * used by Ant
     */
    private String translate(String value) {
        // A leading ~/ keeps its slash, so ~/keys/info becomes ${user.home}/keys/info.
        if (value.startsWith("~/"))
            value = "${user.home}" + value.substring(1);
        // Only the first ${HOME} is replaced, and 7 is that token's length; for example
        // x/${HOME}/k becomes x/${user.home}/k.
        int homeIndex = value.indexOf("${HOME}");
        if (homeIndex >= 0)
            value = value.substring(0, homeIndex) + "${user.home}" + value.substring(homeIndex + 7);
        return value;
    }

    /**
     * Hides the window and remembers its position and size; the user's
     * choices are not saved.
     */
    private void shutdown() {
        setVisible(false);
        // Stored under the key that run reads at startup, as fractions produced by getXYWH.
        prefs.put("window-main-xywh", getXYWH(this));
    }

    /**
     * Accept hides the window, writes _build.xml, prints the success banner, saves settings and
     * exits with status 0. If writing fails, the stack trace is printed and the window reappears
     * for another try. Only Cancel stores the window bounds, through shutdown.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == accept) {
            /*
             * (re-)build the _build.xml file
             */
            setVisible(false);
            try {
                buildXML();
                System.err.println(SUCCESS_MESSAGE);
                save();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                setVisible(true);
            }
        } else if (source == cancel) {
            /*
             * exit without writing anything
             */
            shutdown();
            System.exit(1);
        } else if (source == projectSignX) {
            // Disables the properties controls only when the executable is unsigned and library
            // signing is unchecked or disabled; any other combination enables them.
            if (!projectSignX.isSelected() && (!projectSignL.isSelected() || !projectSignL.isEnabled())) {
                projectSignInfoFile.setEnabled(false);
                projectSignInfoPick.setEnabled(false);
            } else {
                projectSignInfoFile.setEnabled(true);
                projectSignInfoPick.setEnabled(true);
            }
        } else if (source == projectSignL) {
            // Applies the same rule as the executable checkbox, so toggling either box gives the
            // same result.
            if (!projectSignX.isSelected() && (!projectSignL.isSelected() || !projectSignL.isEnabled())) {
                projectSignInfoFile.setEnabled(false);
                projectSignInfoPick.setEnabled(false);
            } else {
                projectSignInfoFile.setEnabled(true);
                projectSignInfoPick.setEnabled(true);
            }
        }
    }

    /**
     * Reached through the close box because of DO_NOTHING_ON_CLOSE; it exits with status 1 without
     * storing settings or the window bounds.
     */
    public void windowClosing(WindowEvent e) {
        setVisible(false);
        System.exit(1);
    }
    public void windowClosed(WindowEvent e) {
        ;
    }
    /**
     * Puts the cursor in the project name field once the window first appears.
     */
    public void windowOpened(WindowEvent e) {
        projectName.requestFocusInWindow();
    }
    public void windowIconified(WindowEvent e) {
        ;
    }
    public void windowDeiconified(WindowEvent e) {
        ;
    }
    public void windowActivated(WindowEvent e) {
        ;
    }
    public void windowDeactivated(WindowEvent e) {
        ;
    }

    /*
     * helpful resources
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);
    /**
     * Banner printed to standard error after buildXML succeeds and before save runs; its lines end
     * with a newline character rather than EOLN.
     */
    private static final String SUCCESS_MESSAGE = "+-----------------------------------------------------------------------+"  + '\n' +
                                                  "| Successfully (re)created the file _build.xml (note the underscore)    |" + '\n' +
                                                  "| To use it as the default you need to copy/move/rename it to build.xml |" + '\n' +
                                                  "| You may want to test it first with a command like 'ant -f _build.xml' |" + '\n' +
                                                  "+-----------------------------------------------------------------------+" + '\n';
}
