/*
 * Generates an Ant build file named _build.xml in the working directory from the project settings
 * passed to buildXML. Along the way it creates or removes the matching project directories on disk
 * and can seed skeleton Java sources. buildXML streams the XML in one fixed top-to-bottom pass:
 * properties first, then the optional condition and path, then the targets. Each option flag
 * decides both which fragments are written and which directories exist. Skeleton files come from
 * processTemplate, which reads a classpath template line by line and passes each line through
 * performReplacements to fill in ${KEY} placeholders. The three methods share no state other than
 * the file system.
 */
package com.solvora.antbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and no fields, so each buildXML call works solely from its arguments
 * and the constants on Main.
 */
class BuildXMLWriter {

    /**
     * Writes the complete build file in one call and throws IOException from the writer. For
     * projectLibs, an empty string means no libraries, "reference" lists them in the manifest
     * Class-Path, and "internalize" unpacks them into the archive. Any other non-empty value still
     * defines lib-dir and the libraries path. The path arguments become Ant property values and
     * also name the directories created or removed here.
     */
    static void buildXML(String projectName, boolean isWAR, String projectFile, String projectMain,
            String projectSVer, String projectTVer, String projectLibs, boolean projectImages, boolean projectSources, boolean projectEtc, boolean projectHelp,
            boolean projectCheckSum, boolean projectSignExecutable, boolean projectSignLibraries, String signInfoFile,
            String projectLog,String projectSkeleton, boolean projectJAXB, String pathSrc, String pathLib, String pathImg, String pathHelp, String pathEtc, String pathBuild) throws IOException {

        // Used for the archive property and for every target description; for example projectFile
        // "tool" gives "tool.jar", or "tool.war" when isWAR is true.
        final String execExt = isWAR ? ".war" : ".jar";

        // The relative name resolves against the process's working directory, and FileWriter
        // replaces any earlier file there.
        Writer writer = new FileWriter("_build.xml");
        // basedir "." makes every ${...-dir} path in the generated file relative to where Ant is
        // started, and the default target is compile.
        writer.write(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Main.EOLN
                + "<!--" + "\t" + "************************************************************" + Main.EOLN
                + "\t" + "Ant 1.6 (or later) Project Build File for: " + projectName + Main.EOLN
                + "\t" + "Constructed with AntBuilder " + Main.VERSION + " (" + Main.VERDATE + ")" + Main.EOLN
                + "\t" + "See http://builder-tools.example/products/antbuilder/" + Main.EOLN
                + "\t" + "************************************************************ -->" + Main.EOLN
                + "<project name=\"" + projectName + "\" default=\"compile\" basedir=\".\">" + Main.EOLN
                + "\t<property name=\"build-dir\" value=\"" + pathBuild + "\"/>" + Main.EOLN
        );
        writer.write(
                "\t<property name=\"src-dir\"   value=\"" + pathSrc + "\"/>" + Main.EOLN
        );

        // Each File is built once and reused for both creating and removing its directory; the
        // JAXB directory is always the fixed name "jaxb", not taken from a parameter.
        File srcDir = new File(pathSrc);
        File libDir = new File(pathLib);
        File imgDir = new File(pathImg);
        File helpDir = new File(pathHelp);
        File etcDir = new File(pathEtc);
        File jaxbDir = new File("jaxb");

        // A failed creation is only logged and writing goes on; the exists() check below then
        // skips skeleton generation.
        if (!srcDir.exists() && !srcDir.mkdirs()) {
            System.err.println("Failed to create source directory: " + pathSrc);
        }
        // Skeleton code is generated only when the source directory exists and the choice is not
        // entry 0 of Main.SOURCE_GENERATION. Entries 1 and 2 pick a template set; any other value
        // creates the package directories but writes no files.
        if (srcDir.exists() && !Main.SOURCE_GENERATION[0].equals(projectSkeleton)) {
            // For projectMain "com.acme.App", lastDot is 8, so packageName is "com.acme",
            // mainClass is "App", and files go under src/com/acme.
            int lastDot = projectMain.lastIndexOf(".");
            String packageName;
            // With no dot, the fallback package is used, and because lastDot + 1 is 0, mainClass
            // below becomes the whole projectMain.
            if (lastDot < 0) {
                packageName = "net.example.project";
            } else {
                packageName = projectMain.substring(0, lastDot);
            }
            File topDir;
            // packageName is empty only when the last dot is the first character, as in ".App";
            // the files then go straight into srcDir.
            if (packageName.length() > 0) {
                // Each package segment becomes a nested directory; java.io.File accepts "/" as a
                // separator on every platform.
                topDir = new File(srcDir, packageName.replace(".", "/"));
                topDir.mkdirs();
            } else {
                topDir = srcDir;
            }
            String mainClass = projectMain.substring(lastDot + 1);
            // The keys match the ${...} placeholders that performReplacements fills in each
            // template line.
            Map<String,String> parameters = new HashMap<>();
            parameters.put("PROJECT_NAME", projectName);
            parameters.put("PACKAGE_NAME", packageName);
            parameters.put("MAIN_CLASS", mainClass);
            // Three files are written; any that already exist are left untouched, because
            // processTemplate skips existing output.
            if (Main.SOURCE_GENERATION[1].equals(projectSkeleton)) {
                File guiDir = new File(topDir, "gui");
                guiDir.mkdirs();
                File mainFile = new File(topDir, mainClass + ".java");
                File guiFile = new File(guiDir, "GUI.java");
                File swingWorkerFile = new File(guiDir, "JListBuilder.java");
                processTemplate("etc/swing-main.template", mainFile, parameters);
                processTemplate("etc/swing-gui.template", guiFile, parameters);
                processTemplate("etc/swing-jlistbuilder.template", swingWorkerFile, parameters);
            } else if (Main.SOURCE_GENERATION[2].equals(projectSkeleton)) {
                File guiDir = new File(topDir, "gui");
                guiDir.mkdirs();
                File mainFile = new File(topDir, mainClass + ".java");
                File guiFile = new File(guiDir, "GUI.java");
                processTemplate("etc/javafx-main.template", mainFile, parameters);
                processTemplate("etc/javafx-gui.template", guiFile, parameters);
            }
        }
        // Each optional directory is handled the same way. When enabled, its property is written
        // and the directory is created. When disabled, a delete is tried, but File.delete only
        // removes an empty directory, so user files survive and only a message is printed.
        if (projectLibs.length() > 0) {
            writer.write(
                    "\t<property name=\"lib-dir\"   value=\"" + pathLib + "\"/>" + Main.EOLN
            );
            if (!libDir.exists() && !libDir.mkdirs()) {
                System.err.println("Failed to create library directory: " + pathLib);
            }
        } else {
            if (libDir.exists() && !libDir.delete()) {
                System.err.println("Could not clean up unwanted library directory (not empty?): " + pathLib);
            }
        }
        // The image directory follows the same pattern as the library directory above.
        if (projectImages) {
            writer.write(
                    "\t<property name=\"img-dir\"   value=\"" + pathImg + "\"/>" + Main.EOLN
            );
            if (!imgDir.exists() && !imgDir.mkdirs()) {
                System.err.println("Failed to create images directory: " + pathImg);
            }
        } else {
            if (imgDir.exists() && !imgDir.delete()) {
                System.err.println("Could not clean up unwanted images directory (not empty?): " + pathImg);
            }
        }
        if (projectEtc) {
            writer.write(
                    "\t<property name=\"etc-dir\"   value=\"" + pathEtc + "\"/>" + Main.EOLN
            );
            if (!etcDir.exists() && !etcDir.mkdirs()) {
                System.err.println("Failed to create miscellaneous directory: " + pathEtc);
            }
        } else {
            if (etcDir.exists() && !etcDir.delete()) {
                System.err.println("Could not clean up unwanted miscellaneous directory ( not empty?): " + pathEtc);
            }
        }
        if (projectHelp) {
            writer.write(
                    "\t<property name=\"help-dir\"  value=\"" + pathHelp + "\"/>" + Main.EOLN
            );
            if (!helpDir.exists() && !helpDir.mkdirs()) {
                System.err.println("Failed to create help directory: " + pathHelp);
            }
        } else {
            if (helpDir.exists() && !helpDir.delete()) {
                System.err.println("Could not clean up unwanted help directory (not empty?): " + pathHelp);
            }
        }
        // The JAXB property points at the fixed directory "jaxb", unlike the others, which take
        // their values from path arguments.
        if (projectJAXB) {
            writer.write(
                    "\t<property name=\"jaxb-dir\"  value=\"jaxb\"/>" + Main.EOLN
            );
            if (!jaxbDir.exists() && !jaxbDir.mkdirs()) {
                System.err.println("Failed to create jaxb directory: jaxb");
            }
        } else {
            if (jaxbDir.exists() && !jaxbDir.delete()) {
                System.err.println("Could not clean up unwanted jaxb directory (not empty?): jaxb");
            }
        }

        // The target JVM version is not set here but inside compile, so that the jarN targets can
        // set it before compile runs.
        writer.write(
                "\t<property name=\"jdoc-path\" value=\"jdoc\"/>" + Main.EOLN
                + "\t<property name=\"archive\"   value=\"" + projectFile + execExt + "\"/>" + Main.EOLN
                + "\t<property name=\"tar-file\"  value=\"" + projectFile + ".tar\"/>" + Main.EOLN
                + "\t<property name=\"source\"    value=\"" + projectSVer + "\"/>" + Main.EOLN
                + Main.EOLN
        );
        // The loaded file supplies the keystore-file, keystore-pass, key-alias and key-pass
        // properties used by the signjar tasks in the jar and webstart targets.
        if (projectSignExecutable) {
            writer.write(
                      "\t<!-- The following file must provide information about the" + Main.EOLN
                    + "\t     keystore. Unless you really know what you're doing," + Main.EOLN
                    + "\t     the keystore should be completely outside the project" + Main.EOLN
                    + "\t     directory. You do not want to distribute it, and you" + Main.EOLN
                    + "\t     do not want to commit it into the repository. This" + Main.EOLN
                    + "\t     information should be supplied individually by the" + Main.EOLN
                    + "\t     person or entity building the code. If the keystore" + Main.EOLN
                    + "\t     fell into someone else's hands, they could sign and" + Main.EOLN
                    + "\t     distribute any and all code as if you had done so." + Main.EOLN + Main.EOLN
                    + "\t     The following four keys must be defined (as key=value" + Main.EOLN
                    + "\t     pairs) in the " + signInfoFile + " file:" + Main.EOLN
                    + "\t          keystore-file   The Java Keystore File" + Main.EOLN
                    + "\t          keystore-pass   The password for the keystore" + Main.EOLN
                    + "\t          key-alias       The alias for the signing key" + Main.EOLN
                    + "\t          key-pass        The password for the signing key" + Main.EOLN
                    + "-->" + Main.EOLN
                    +     "\t<property file=\"" + signInfoFile + "\"/>" + Main.EOLN + Main.EOLN
            );
        }
        // The flag is set only when ${src-dir}/generated holds no .java files, and
        // erroronmissingdir="false" makes a missing directory count as empty. This top-level
        // condition is evaluated once when Ant loads the file, which is why clean sets the flag
        // itself after deleting the generated files.
        if (projectJAXB) {
            writer.write(
                      "\t<condition property=\"generated-files-are-missing\">" + Main.EOLN
                    + "\t\t<not>" + Main.EOLN
                    + "\t\t\t<and>" + Main.EOLN
                    + "\t\t\t\t<resourcecount when=\"greater\" count=\"0\">" + Main.EOLN
                    + "\t\t\t\t\t<fileset dir=\"${src-dir}/generated\" includes=\"*.java\" erroronmissingdir=\"false\"/>" + Main.EOLN
                    + "\t\t\t\t</resourcecount>" + Main.EOLN
                    + "\t\t\t</and>" + Main.EOLN
                    + "\t\t</not>" + Main.EOLN
                    + "\t</condition>" + Main.EOLN + Main.EOLN
            );
        }
        // The libraries path is defined only here. Every classpathref="libraries" and the
        // pathconvert refid below are guarded by conditions that imply a non-empty projectLibs, so
        // the reference always resolves.
        if (projectLibs.length() > 0) {
            writer.write(
                      "\t<path id=\"libraries\">" + Main.EOLN
                    + "\t\t<fileset dir=\"${lib-dir}\">" + Main.EOLN
                    + "\t\t\t<include name=\"**/*.jar\"/>" + Main.EOLN
                    + "\t\t\t<include name=\"**/*.zip\"/>" + Main.EOLN
                    + "\t\t</fileset>" + Main.EOLN
                    + "\t</path>" + Main.EOLN + Main.EOLN
            );
        }
        // jar itself depends on clean as well, but Ant runs each target only once per invocation,
        // so all cleans a single time.
        writer.write(
                "\t<target name=\"all\" depends=\"clean,jar,docs\" description=\"Cleans project and then builds the " + projectFile + execExt + " and the JavaDocs\"/>" + Main.EOLN + Main.EOLN
        );
        // .manifest is deleted because the jar target updates it in place with mode="update";
        // without this, attributes from an earlier build would carry into the next one.
        writer.write(
                "\t<target name=\"clean\" description=\"Removes files that are rebuilt during compilation\">" + Main.EOLN
                + "\t\t<delete dir=\"${build-dir}\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                + "\t\t<delete file=\".manifest\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
        );
        if (projectJAXB) {
            writer.write(
                      "\t\t<!--" + Main.EOLN
                    + "\t\t\twipe out the dynamically built files, too, but" + Main.EOLN
                    + "\t\t\tensure that they are rebuilt even if we found" + Main.EOLN
                    + "\t\t\tthem initially and set a flag that they were" + Main.EOLN
                    + "\t\t\tnot missing: now they are!" + Main.EOLN
                    + "\t\t-->" + Main.EOLN
                    + "\t\t<delete dir=\"${src-dir}/generated\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t\t<property name=\"generated-files-are-missing\" value=\"\"/>" + Main.EOLN
            );
        }
        writer.write(
                "\t</target>" + Main.EOLN + Main.EOLN
                + "\t<target name=\"cleanall\" depends=\"clean\" description=\"Cleans GNU/Emacs backup files, too\">" + Main.EOLN
                + "\t\t<delete dir=\"${jdoc-path}\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                + "\t\t<delete><!-- cleanup gnuemacs backup files -->" + Main.EOLN
                + "\t\t\t<fileset dir=\".\" defaultexcludes=\"false\">" + Main.EOLN
                + "\t\t\t\t<include name=\"*~\"/>" + Main.EOLN
                + "\t\t\t</fileset>" + Main.EOLN
                + "\t\t\t<fileset dir=\"${src-dir}\" defaultexcludes=\"false\">" + Main.EOLN
                + "\t\t\t\t<include name=\"*~\"/>" + Main.EOLN
                + "\t\t\t\t<include name=\"**/*~\"/>" + Main.EOLN
                + "\t\t\t</fileset>" + Main.EOLN
        );
        // These nested filesets are emitted only when their directory property was written above;
        // otherwise the literal text ${etc-dir} or ${help-dir} would reach Ant.
        if (projectEtc) {
            writer.write(
                      "\t\t\t<fileset dir=\"${etc-dir}\" defaultexcludes=\"false\">" + Main.EOLN
                    + "\t\t\t\t<include name=\"**/*~\"/>" + Main.EOLN
                    + "\t\t\t</fileset>" + Main.EOLN
            );
        }
        if (projectHelp) {
            writer.write(
                      "\t\t\t<fileset dir=\"${help-dir}\" defaultexcludes=\"false\">" + Main.EOLN
                    + "\t\t\t\t<include name=\"**/*~\"/>" + Main.EOLN
                    + "\t\t\t</fileset>" + Main.EOLN
            );
        }
        // The checksum file names here match the fileext values used by the checksum tasks in the
        // jar target.
        writer.write(
                      "\t\t</delete>" + Main.EOLN
                    + "\t\t<delete file=\"${archive}\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t\t<delete file=\"${tar-file}\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t\t<delete file=\"${archive}.md5\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t\t<delete file=\"${archive}.sha1\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t\t<delete file=\"${archive}.sha256\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
        );
        // With JAXB, compile runs jaxb-generated first so that the generated sources exist before
        // javac scans src-dir.
        if (projectJAXB) {
            writer.write(
                "\t<target name=\"compile\" depends=\"jaxb-generated\" description=\"Compiles the project into " + pathBuild + "/\">" + Main.EOLN
            );
        } else {
            writer.write(
                "\t<target name=\"compile\" description=\"Compiles the project into " + pathBuild + "/\">" + Main.EOLN
            );
        }
        // Because an Ant property cannot be overwritten once set, this value is only a default: a
        // target value set earlier, by a jarN target through antcall, wins.
        writer.write(
                "\t\t<property name=\"target\" value=\"" + projectTVer + "\"/>" + Main.EOLN
        );
        writer.write(
                "\t\t<echo message=\"Compiling Java ${source} sources for ${target} JVM\"/>" + Main.EOLN
        );
        // These are created at compile time so that a fresh checkout still has the directories the
        // libraries fileset and the image references point at.
        if (projectLibs.length() > 0) {
            writer.write(
                      "\t\t<mkdir  dir=\"${lib-dir}\"/>" + Main.EOLN
            );
        }
        if (projectImages) {
            writer.write(
                      "\t\t<mkdir  dir=\"${img-dir}\"/>" + Main.EOLN
            );
        }
        writer.write(
                "\t\t<mkdir  dir=\"${build-dir}\"/>" + Main.EOLN
                + "\t\t<javac  srcdir=\"${src-dir}\"" + Main.EOLN
                + "\t\t\tdestdir=\"${build-dir}\"" + Main.EOLN
                + "\t\t\tsource=\"${source}\"" + Main.EOLN
                + "\t\t\ttarget=\"${target}\"" + Main.EOLN
        );
        // Added only when projectLibs is non-empty, since that is the only case in which the
        // libraries path is defined.
        if (projectLibs.length() > 0) {
            writer.write(
                "\t\t\tclasspathref=\"libraries\"" + Main.EOLN
            );
        }
        // includeantruntime="false" keeps Ant's own jars off the compile classpath, and
        // -Xlint:all,-serial turns on every lint warning except the serialVersionUID one.
        writer.write(
                        "\t\t\tdeprecation=\"true\"" + Main.EOLN
                        + "\t\t\tincludeantruntime=\"false\"" + Main.EOLN
                        + "\t\t\tdebug=\"true\">" + Main.EOLN
                        + "\t\t\t<compilerarg value=\"-Xlint:all,-serial\"/>" + Main.EOLN
                        + "\t\t</javac>" + Main.EOLN
                        + "\t</target>" + Main.EOLN + Main.EOLN
        );

        // here: begin building the JAR/WAR file:

        writer.write(
                "\t<target name=\"jar\" depends=\"clean,compile\" description=\"Constructs the " + projectFile + execExt + " file\">" + Main.EOLN
                + "\t\t<tstamp>" + Main.EOLN
                + "\t\t\t<format property=\"TODAY\" pattern=\"yyyy-MMM-dd HH:mm:ss Z\"/>" + Main.EOLN
                + "\t\t</tstamp>" + Main.EOLN
        );
        // Turns the libraries path into a space-separated list with forward slashes. The map
        // strips the ${user.dir}/ prefix, so /work/proj/lib/a.jar becomes lib/a.jar when Ant runs
        // from /work/proj, which is the relative form Class-Path needs.
        if ("reference".equals(projectLibs)) {
            writer.write(
                "\t\t<pathconvert	dirsep=\"/\"" + Main.EOLN
                        + "\t\t\t\tpathsep=\" \"" + Main.EOLN
                        + "\t\t\t\tproperty=\"jar-libs\"" + Main.EOLN
                        + "\t\t\t\trefid=\"libraries\"" + Main.EOLN
                        + "\t\t\t\tsetonempty=\"true\">" + Main.EOLN
                        + "\t\t\t<map from=\"${user.dir}/\" to=\"\"/>" + Main.EOLN
                        + "\t\t</pathconvert>" + Main.EOLN
            );
        }
        // The manifest is built into .manifest; because jar depends on clean, which deletes that
        // file, each run starts from an empty manifest.
        writer.write(
                "\t\t<manifest file=\".manifest\" mode=\"update\">" + Main.EOLN
                + "\t\t\t<attribute name=\"Main-Class\" value=\"" + projectMain + "\"/>" + Main.EOLN
        );
        // This assumes a splash.png in the image directory. The archive stores images under the
        // same ${img-dir}/ path, so the attribute resolves inside it.
        if (projectImages) {
            writer.write(
                "\t\t\t<attribute name=\"SplashScreen-Image\" value=\"${img-dir}/splash.png\"/>" + Main.EOLN
            );
        }
        // Written under the same "reference" check as the pathconvert above, so ${jar-libs} is
        // always defined when this attribute uses it.
        if ("reference".equals(projectLibs)) {
            writer.write(
                "\t\t\t<attribute name=\"Class-Path\" value=\"${jar-libs}\"/>" + Main.EOLN
            );
        }
        // The version is always "1.0" followed by the build time that the tstamp above put into
        // TODAY.
        writer.write(
                  "\t\t\t<attribute name=\"Implementation-Title\" value=\"" + projectName + "\"/>" + Main.EOLN
                + "\t\t\t<attribute name=\"Implementation-Version\" value=\"1.0 (${TODAY})\"/>" + Main.EOLN
                + "\t\t</manifest>" + Main.EOLN
        );

        // Unpacks every library jar and zip into the compiled classes directory, so their classes
        // are packed together with the project's own.
        if ("internalize".equals(projectLibs)) {
            writer.write(
                      "\t\t<unzip dest=\"${build-dir}\">" + Main.EOLN
                    + "\t\t\t<fileset dir=\"${lib-dir}\">" + Main.EOLN
                    + "\t\t\t\t<include name=\"**/*.zip\"/>" + Main.EOLN
                    + "\t\t\t\t<include name=\"**/*.jar\"/>" + Main.EOLN
                    + "\t\t\t</fileset>" + Main.EOLN
                    + "\t\t</unzip>" + Main.EOLN
            );
        }
        // The WAR needs a web.xml at the project root. Ant's war task places the classes directory
        // under WEB-INF/classes and the lib directory under WEB-INF/lib. Each zipfileset prefix
        // keeps its directory name inside the archive, except JAXB files, whose empty prefix puts
        // them at the root. whenempty="fail" stops the build if nothing is added.
        if (isWAR) {
            writer.write(
                      "\t\t<war      destfile=\"${archive}\"" + Main.EOLN
                    + "\t\t\tmanifest=\".manifest\"" + Main.EOLN
                    + "\t\t\twebxml=\"web.xml\"" + Main.EOLN
                    + "\t\t\twhenempty=\"fail\"" + Main.EOLN
                    + "\t\t\tindex=\"false\"><!-- index='false' allows external JARs to be found -->" + Main.EOLN
                    + "\t\t\t<classes	dir=\"${build-dir}\"/>" + Main.EOLN
            );
            if (projectLibs.length() > 0) {
                writer.write(
                        "\t\t\t<lib		dir=\"${lib-dir}\"/>" + Main.EOLN
                );
            }
            if (projectImages) {
                writer.write(
                          "\t\t\t<zipfileset	dir=\"${img-dir}\"" + Main.EOLN
                        + "\t\t\t\t\tprefix=\"${img-dir}\"/>" + Main.EOLN
                );
            }
            if (projectEtc) {
                writer.write(
                          "\t\t\t<zipfileset	dir=\"${etc-dir}\"" + Main.EOLN
                        + "\t\t\t\t\tprefix=\"${etc-dir}\"/>" + Main.EOLN
                );
            }
            if (projectHelp) {
                writer.write(
                          "\t\t\t<zipfileset	dir=\"${help-dir}\"" + Main.EOLN
                        + "\t\t\t\t\tprefix=\"${help-dir}\"/>" + Main.EOLN
                );
            }
            if (projectJAXB) {
                writer.write(
                          "\t\t\t<zipfileset	dir=\"${jaxb-dir}\"" + Main.EOLN
                        + "\t\t\t\t\tprefix=\"\"/>" + Main.EOLN
                );
            }
            writer.write(
                      "\t\t</war>" + Main.EOLN + Main.EOLN
            );
        } else {
            // An unpacked library may carry a "src" directory. Moving it to lib-src keeps it apart
            // from the project's own sources, and the jar then includes it only when sources are
            // requested. When no library carries one, the move only logs a warning.
            if (projectSources && "internalize".equals(projectLibs)) {
                writer.write(
                        "\t\t<move file=\"${build-dir}/src\" tofile=\"${build-dir}/lib-src\" failonerror=\"false\"/>" + Main.EOLN
                );
            }
            // Only .class files are taken from build-dir, so non-class resources unpacked from
            // internalized libraries are left out. FXML files, LICENSE.TXT and README.text come
            // from the project root.
            writer.write(
                      "\t\t<jar    jarfile=\"${archive}\"" + Main.EOLN
                    + "\t\t\tmanifest=\".manifest\"" + Main.EOLN
                    + "\t\t\twhenempty=\"fail\"" + Main.EOLN
                    + "\t\t\tindex=\"false\"><!-- index='false' allows external JARs to be found -->" + Main.EOLN
                    + "\t\t\t<fileset dir=\"${build-dir}\" includes=\"**/*.class\"/>" + Main.EOLN
                    + "\t\t\t<fileset dir=\".\" includes=\"*.fxml\"/>" + Main.EOLN
                    + "\t\t\t<fileset dir=\".\" includes=\"LICENSE.TXT\"/>" + Main.EOLN
                    + "\t\t\t<fileset dir=\".\" includes=\"README.text\"/>" + Main.EOLN
            );
            // Project sources keep their ${src-dir}/ path inside the jar. The lib-src fileset
            // matches only when the move above found a library source directory.
            if (projectSources) {
                writer.write(
                          "\t\t\t<fileset dir=\".\" includes=\"${src-dir}/**/*.java\"/>" + Main.EOLN
                );
                writer.write(
                          "\t\t\t<fileset dir=\"${build-dir}\" includes=\"lib-src/**/*.java\"/>" + Main.EOLN
                );
                writer.write(
                          "\t\t\t<fileset dir=\".\" includes=\"build.xml\"/>" + Main.EOLN
                );
            }
            if (projectEtc) {
                writer.write(
                          "\t\t\t<fileset dir=\".\">" + Main.EOLN
                        + "\t\t\t\t<include name=\"${etc-dir}/*\"/>" + Main.EOLN
                        + "\t\t\t\t<include name=\"${etc-dir}/**/*\"/>" + Main.EOLN
                        + "\t\t\t</fileset>" + Main.EOLN
                );
            }
            // The first include matches the help directory entry itself, and the second matches
            // everything below it.
            if (projectHelp) {
                writer.write(
                          "\t\t\t<fileset dir=\".\">" + Main.EOLN
                        + "\t\t\t\t<include name=\"${help-dir}\"/>" + Main.EOLN
                        + "\t\t\t\t<include name=\"${help-dir}/**/*\"/>" + Main.EOLN
                        + "\t\t\t</fileset>" + Main.EOLN
                );
            }
            if (projectJAXB) {
                writer.write(
                        "\t\t\t<fileset dir=\".\">" + Main.EOLN
                        + "\t\t\t\t<include name=\"${jaxb-dir}/**\"/>" + Main.EOLN
                        + "\t\t\t</fileset>" + Main.EOLN
                );
            }
            // Only .png, .jpeg and .gif files directly in the image directory are packed, not its
            // subdirectories.
            if (projectImages) {
                writer.write(
                           "\t\t\t<fileset dir=\".\">" + Main.EOLN
                           + "\t\t\t\t<include name=\"${img-dir}/*.png\"/>" + Main.EOLN
                           + "\t\t\t\t<include name=\"${img-dir}/*.jpeg\"/>" + Main.EOLN
                           + "\t\t\t\t<include name=\"${img-dir}/*.gif\"/>" + Main.EOLN
                           + "\t\t\t</fileset>" + Main.EOLN
                );
            }
            writer.write(
                      "\t\t</jar>" + Main.EOLN
            );

            // The signed jar is written to a dot-prefixed copy and then moved over the archive, so
            // the archive is never rewritten in place. lazy="true" skips signing a jar that is
            // already signed.
            if (projectSignExecutable) {
                writer.write(
                          "\t\t<signjar jar=\"${archive}\"" + Main.EOLN
                        + "\t\t\t signedjar=\".${archive}\"" + Main.EOLN
                        + "\t\t\t keystore=\"${keystore-file}\"" + Main.EOLN
                        + "\t\t\t storepass=\"${keystore-pass}\"" + Main.EOLN
                        + "\t\t\t alias=\"${key-alias}\"" + Main.EOLN
                        + "\t\t\t keypass=\"${key-pass}\"" + Main.EOLN
                        + "\t\t\t lazy=\"true\"/>" + Main.EOLN
                );
                writer.write(
                        "\t\t<move file=\".${archive}\" tofile=\"${archive}\"/>" + Main.EOLN
                );
            }
        }
        // Runs for both WAR and JAR builds, after any signing, so the final archive is the one
        // marked executable.
        writer.write(
                  "\t\t<chmod perm=\"+x\" type=\"file\" file=\"${archive}\"/>" + Main.EOLN
        );
        // Writes three checksum files beside the archive in the form "{0} *{1}", meaning checksum,
        // space, asterisk, then file name. forceOverwrite replaces checksums left from an earlier
        // archive.
        if (projectCheckSum) {
            writer.write(
                      "\t\t<checksum" + Main.EOLN
                    + "\t\t\tfile=\"${archive}\"" + Main.EOLN
                    + "\t\t\tpattern=\"{0} *{1}\"" + Main.EOLN
                    + "\t\t\talgorithm=\"MD5\"" + Main.EOLN
                    + "\t\t\tfileext=\".md5\"" + Main.EOLN
                    + "\t\t\tforceOverwrite=\"yes\"/>" + Main.EOLN
            );
            writer.write(
                      "\t\t<checksum" + Main.EOLN
                    + "\t\t\tfile=\"${archive}\"" + Main.EOLN
                    + "\t\t\tpattern=\"{0} *{1}\"" + Main.EOLN
                    + "\t\t\talgorithm=\"SHA1\"" + Main.EOLN
                    + "\t\t\tfileext=\".sha1\"" + Main.EOLN
                    + "\t\t\tforceOverwrite=\"yes\"/>" + Main.EOLN
            );
            writer.write(
                      "\t\t<checksum" + Main.EOLN
                    + "\t\t\tfile=\"${archive}\"" + Main.EOLN
                    + "\t\t\tpattern=\"{0} *{1}\"" + Main.EOLN
                    + "\t\t\talgorithm=\"SHA-256\"" + Main.EOLN
                    + "\t\t\tfileext=\".sha256\"" + Main.EOLN
                    + "\t\t\tforceOverwrite=\"yes\"/>" + Main.EOLN
            );
        }
        writer.write(
                "\t</target>" + Main.EOLN + Main.EOLN
        );

        // webstart exists only when signing is enabled, since it relies on the keystore properties
        // loaded above. It copies the archive into jws/ and, in "reference" mode with library
        // signing enabled, signs every library jar into jws/ too. lazy="false" re-signs those jars
        // on every run.
        if (projectSignExecutable) {
            writer.write(
                      "\t<target name=\"webstart\" depends=\"clean,jar\" description=\"Constructs the " + projectFile + execExt + " and signs it" + ("reference".equals(projectLibs)&&projectSignLibraries?", and all referenced libraries, too":"") + "\">" + Main.EOLN
                    + "\t\t<mkdir dir=\"jws\"/>" + Main.EOLN
                    + "\t\t<copy file=\"${archive}\" tofile=\"jws/${archive}\"/>" + Main.EOLN
            );
            if ("reference".equals(projectLibs)&&projectSignLibraries) {
                writer.write(
                          "\t\t<signjar keystore=\"${keystore-file}\"" + Main.EOLN
                        + "\t\t\t storepass=\"${keystore-pass}\"" + Main.EOLN
                        + "\t\t\t alias=\"${key-alias}\"" + Main.EOLN
                        + "\t\t\t keypass=\"${key-pass}\"" + Main.EOLN
                        + "\t\t\t destDir=\"jws\"" + Main.EOLN
                        + "\t\t\t lazy=\"false\">" + Main.EOLN
                        + "\t\t\t<fileset dir=\"${lib-dir}\">" + Main.EOLN
                        + "\t\t\t\t<include name=\"**/*.jar\"/>" + Main.EOLN
                        + "\t\t\t</fileset>" + Main.EOLN
                        + "\t\t</signjar>" + Main.EOLN
                );
            }
            writer.write(
                      "\t\t<chmod perm=\"+x\" type=\"file\" file=\"jws/${archive}\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        // The archive name is ${tar-file}.gz, which is projectFile plus ".tar.gz". Every entry
        // sits under a projectFile/ prefix, with the building user as owner and a group named
        // after projectFile. This first set uses mode 750 so the archive and launchers stay
        // executable.
        writer.write(
                "\t<target name=\"dist\" depends=\"clean,jar\" description=\"Builds a distribution in " + projectFile + ".tar.gz" + (projectSources?" INCLUDING source code":"") + "\">" + Main.EOLN
                + "\t\t<tar    tarfile=\"${tar-file}.gz\"" + Main.EOLN
                + "\t\t\tlongfile=\"gnu\"" + Main.EOLN
                + "\t\t\tcompression=\"gzip\">" + Main.EOLN
                + "\t\t\t<tarfileset	dir=\".\"" + Main.EOLN
                + "\t\t\t\t\tprefix=\"" + projectFile + "\"" + Main.EOLN
                + "\t\t\t\t\tmode=\"750\"" + Main.EOLN
                + "\t\t\t\t\tdirmode=\"750\"" + Main.EOLN
                + "\t\t\t\t\tusername=\"${user.name}\"" + Main.EOLN
                + "\t\t\t\t\tgroup=\"" + projectFile + "\">" + Main.EOLN
                + "\t\t\t\t<include name=\"${archive}\"/>" + Main.EOLN
        );
        // The launchers are expected to be named projectFile and projectFile.bat at the project
        // root; if they are missing, the includes simply match nothing.
        writer.write(
                  "\t\t\t\t<include name=\"" + projectFile + "\"/>" + Main.EOLN
                + "\t\t\t\t<include name=\"" + projectFile + ".bat\"/>" + Main.EOLN
                + "\t\t\t</tarfileset>" + Main.EOLN
        );
        // This read-only set, mode 640, is written only if libraries, images or help are enabled.
        // The JAXB include sits inside it, so JAXB files reach the tarball only when one of those
        // three is also on.
        if (projectLibs.length() > 0 || projectImages || projectHelp) {
            writer.write(
                    "\t\t\t<tarfileset	dir=\".\"" + Main.EOLN
                    + "\t\t\t\t\tprefix=\"" + projectFile + "\"" + Main.EOLN
                    + "\t\t\t\t\tmode=\"640\"" + Main.EOLN
                    + "\t\t\t\t\tdirmode=\"750\"" + Main.EOLN
                    + "\t\t\t\t\tusername=\"${user.name}\"" + Main.EOLN
                    + "\t\t\t\t\tgroup=\"" + projectFile + "\">" + Main.EOLN
            );
            if (projectLibs.length() > 0) {
                writer.write(
                        "\t\t\t\t<include name=\"${lib-dir}/**\"/>" + Main.EOLN
                );
            }
            if (projectImages) {
                writer.write(
                        "\t\t\t\t<include name=\"${img-dir}/**\"/>" + Main.EOLN
                );
            }
            if (projectHelp) {
                writer.write(
                          "\t\t\t\t<include name=\"${help-dir}/*\"/>" + Main.EOLN
                        + "\t\t\t\t<include name=\"${help-dir}/**/*\"/>" + Main.EOLN
                );
            }
            if (projectJAXB) {
                writer.write(
                          "\t\t\t\t<include name=\"${jaxb-dir}/**\"/>" + Main.EOLN
                );
            }
            writer.write(
                    "\t\t\t</tarfileset>" + Main.EOLN
            );
        }
        // "*.od?" uses the single-character wildcard, so it matches any three-letter extension
        // starting with "od".
        writer.write(
                  "\t\t\t<tarfileset	dir=\".\"" + Main.EOLN
                + "\t\t\t\t\tprefix=\"" + projectFile + "\"" + Main.EOLN
                + "\t\t\t\t\tmode=\"640\"" + Main.EOLN
                + "\t\t\t\t\tdirmode=\"750\"" + Main.EOLN
                + "\t\t\t\t\tusername=\"${user.name}\"" + Main.EOLN
                + "\t\t\t\t\tgroup=\"" + projectFile + "\">" + Main.EOLN
                + "\t\t\t\t<include name=\"README.text\"/>" + Main.EOLN
                + "\t\t\t\t<include name=\"*.od?\"/>" + Main.EOLN
                + "\t\t\t\t<include name=\"*.pdf\"/>" + Main.EOLN
        );
        // With sources enabled, the build file and every .java file under the source directory are
        // also distributed.
        if (projectSources) {
            writer.write(
                      "\t\t\t\t<include name=\"build.xml\"/>" + Main.EOLN
                    + "\t\t\t\t<include name=\"${src-dir}/*.java\"/>" + Main.EOLN
                    + "\t\t\t\t<include name=\"${src-dir}/**/*.java\"/>" + Main.EOLN
            );
        }
        writer.write(
                ""
                + "\t\t\t</tarfileset>" + Main.EOLN
                + "\t\t</tar>" + Main.EOLN
                + "\t</target>" + Main.EOLN + Main.EOLN
        );

        // The docs target deletes and recreates the output directory on every run, so no pages
        // from an earlier run remain.
        writer.write(
                  "\t<target name=\"docs\" description=\"Builds the JavaDoc in jdoc/\">" + Main.EOLN
                + "\t\t<delete dir=\"${jdoc-path}\" verbose=\"false\" quiet=\"true\"/>" + Main.EOLN
                + "\t\t<mkdir  dir=\"${jdoc-path}\"/>" + Main.EOLN
                + "\t\t<javadoc        sourcepath=\"${src-dir}\"" + Main.EOLN
        );
        // The libraries classpath lets javadoc resolve library types that the sources use.
        if (projectLibs.length() > 0) {
            writer.write(
                  "\t\t\t\tclasspathref=\"libraries\"" + Main.EOLN
            );
        }
        // overview="package.html" expects that file at the project root, and protected="true"
        // documents protected and public members.
        writer.write(
                  "\t\t\t\tdestdir=\"${jdoc-path}\"" + Main.EOLN
                + "\t\t\t\tprotected=\"true\"" + Main.EOLN
                + "\t\t\t\tauthor=\"true\"" + Main.EOLN
                + "\t\t\t\tversion=\"true\"" + Main.EOLN
                + "\t\t\t\tuse=\"true\"" + Main.EOLN
                + "\t\t\t\tcharset=\"UTF-8\"" + Main.EOLN
                + "\t\t\t\tsplitindex=\"false\"" + Main.EOLN
                + "\t\t\t\tbreakiterator=\"true\"" + Main.EOLN
                + "\t\t\t\tdoctitle=\"Documentation for '" + projectName + "'\"" + Main.EOLN
                + "\t\t\t\toverview=\"package.html\"" + Main.EOLN
                + "\t\t\t\twindowtitle=\"" + projectName + "\">" + Main.EOLN
                + "\t\t\t<link href=\"http://java.sun.com/j2se/1.5.0/docs/api/\"/>" + Main.EOLN
                + "\t\t\t<fileset dir=\"${src-dir}\">" + Main.EOLN
                + "\t\t\t\t<include name=\"*.java\"/>" + Main.EOLN
                + "\t\t\t\t<include name=\"**/*.java\"/>" + Main.EOLN
                + "\t\t\t</fileset>" + Main.EOLN
                + "\t\t</javadoc>" + Main.EOLN
                + "\t</target>" + Main.EOLN + Main.EOLN
        );
        // A log target is written only for "git" or "svn"; any other projectLog value adds none.
        // Output goes to a temporary file that is moved to ChangeLog and converted to CRLF line
        // endings, with any trailing end-of-file character removed. The macrodef passes -M,
        // --name-status, --graph and --full-history to git log, plus any args given by the caller.
        if ("git".equals(projectLog)) {
            writer.write(
                      "\t<target name=\"log\" description=\"Generate the " + projectFile + ".log from git's repository\">" + Main.EOLN
                    + "\t\t<git    command=\"log\" output=\".git-output\"/>" + Main.EOLN
                    + "\t\t<move   file=\".git-output\" tofile=\"ChangeLog\"/>" + Main.EOLN
                    + "\t\t<fixcrlf srcdir=\".\" includes=\"ChangeLog\" eol=\"crlf\" eof=\"remove\"/>" + Main.EOLN
                    + "\t\t<echo   message=\"Created file 'ChangeLog'\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN
                    + "\t<macrodef name=\"git\">" + Main.EOLN
                    +       "\t\t<attribute name=\"command\"/>" + Main.EOLN
                    +       "\t\t<attribute name=\"dir\" default=\"\"/>" + Main.EOLN
                    +       "\t\t<attribute name=\"output\" default=\".git-output\"/>" + Main.EOLN
                    +       "\t\t<element name=\"args\" optional=\"true\"/>" + Main.EOLN
                    +       "\t\t<sequential>" + Main.EOLN
                    +       "\t\t\t<echo message=\"git @{command}\"/>" + Main.EOLN
                    +       "\t\t\t<exec executable=\"git\" dir=\"@{dir}\" output=\"@{output}\">" + Main.EOLN
                    +       "\t\t\t\t<arg value=\"@{command}\"/>" + Main.EOLN
                    +       "\t\t\t\t<arg value=\"-M\"/>" + Main.EOLN
                    +       "\t\t\t\t<arg value=\"--name-status\"/>" + Main.EOLN
                    +       "\t\t\t\t<arg value=\"--graph\"/>" + Main.EOLN
                    +       "\t\t\t\t<arg value=\"--full-history\"/>" + Main.EOLN
                    +       "\t\t\t\t<args/>" + Main.EOLN
                    +       "\t\t\t</exec>" + Main.EOLN
                    +       "\t\t</sequential>" + Main.EOLN
                    +       "\t</macrodef>" + Main.EOLN
            );
        } else if ("svn".equals(projectLog)) {
            // The svn variant runs "svn log -v -r HEAD:1", which lists every revision, newest
            // first, together with the paths it changed.
            writer.write(
                      "\t<target name=\"log\" description=\"Generate the " + projectFile + ".log from svn's repository\">" + Main.EOLN
                    +       "\t\t<svn    command=\"log\" output=\".svn-output\"/>" + Main.EOLN
                    +       "\t\t<move   file=\".svn-output\" tofile=\"ChangeLog\"/>" + Main.EOLN
                    +       "\t\t<fixcrlf srcdir=\".\" includes=\"ChangeLog\" eol=\"crlf\" eof=\"remove\"/>" + Main.EOLN
                    +       "\t\t<echo   message=\"Created file 'ChangeLog'\"/>" + Main.EOLN
                    +       "\t</target>" + Main.EOLN
                    +       "\t<macrodef name=\"svn\">" + Main.EOLN
                    + "\t\t<attribute name=\"command\"/>" + Main.EOLN
                    + "\t\t<attribute name=\"dir\" default=\"\"/>" + Main.EOLN
                    + "\t\t<attribute name=\"output\" default=\".svn-output\"/>" + Main.EOLN
                    + "\t\t<element name=\"args\" optional=\"true\"/>" + Main.EOLN
                    + "\t\t<sequential>" + Main.EOLN
                    + "\t\t\t<echo message=\"svn @{command}\"/>" + Main.EOLN
                    + "\t\t\t<exec executable=\"svn\" dir=\"@{dir}\" output=\"@{output}\">" + Main.EOLN
                    + "\t\t\t\t<arg value=\"@{command}\"/>" + Main.EOLN
                    + "\t\t\t\t<arg value=\"-v\"/>" + Main.EOLN
                    + "\t\t\t\t<arg value=\"-r\"/>" + Main.EOLN
                    + "\t\t\t\t<arg value=\"HEAD:1\"/>" + Main.EOLN
                    + "\t\t\t\t<args/>" + Main.EOLN
                    + "\t\t\t</exec>" + Main.EOLN
                    + "\t\t</sequential>" + Main.EOLN
                    + "\t</macrodef>" + Main.EOLN
            );
        }

        // xjc compiles ${jaxb-dir}/nodeList.xsd into package "generated" under src-dir, the same
        // directory the condition above checks. failifexecutionfails="false" lets the build go on
        // when xjc cannot be started.
        if (projectJAXB) {
            writer.write(
                          "\t<target name=\"jaxb-generated\" if=\"generated-files-are-missing\">" + Main.EOLN
                   +      "\t\t<exec     executable=\"xjc\" failifexecutionfails=\"false\">" + Main.EOLN
                   +      "\t\t\t<arg value=\"${jaxb-dir}/nodeList.xsd\"/>" + Main.EOLN
                   +      "\t\t\t<arg value=\"-d\"/><arg value=\"${src-dir}\"/>" + Main.EOLN
                   +      "\t\t\t<arg value=\"-p\"/><arg value=\"generated\"/>" + Main.EOLN
                   +      "\t\t</exec>" + Main.EOLN
                   +      "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        // The test compares strings character by character, so a jarN target is written for each N
        // at or above the source version. For projectSVer "1.6", "1.4".compareTo("1.6") is -2 and
        // "1.5" gives -1, so only jar6, jar7 and jar8 are written.
        if ("1.4".compareTo(projectSVer)>=0) {
            writer.write(
                    "\t<target name=\"jar4\" description=\"Builds the " + projectFile + execExt + " for Java 1.4\">" + Main.EOLN
                    +       "\t\t<property name=\"target\" value=\"1.4\"/>" + Main.EOLN
            );
                // antcall runs jar in a child project that inherits the target property set just
                // above, so compile's own property task cannot replace it.
                writer.write(
                    "\t\t<antcall target=\"jar\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        if ("1.5".compareTo(projectSVer)>=0) {
            writer.write(
                    "\t<target name=\"jar5\" description=\"Builds the " + projectFile + execExt + " for Java 1.5\">" + Main.EOLN
                    +       "\t\t<property name=\"target\" value=\"1.5\"/>" + Main.EOLN
            );
                writer.write(
                    "\t\t<antcall target=\"jar\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        if ("1.6".compareTo(projectSVer)>=0) {
            writer.write(
                    "\t<target name=\"jar6\" description=\"Builds the " + projectFile + execExt + " for Java 1.6\">" + Main.EOLN
                    +       "\t\t<property name=\"target\" value=\"1.6\"/>" + Main.EOLN
            );
                writer.write(
                    "\t\t<antcall target=\"jar\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        if ("1.7".compareTo(projectSVer)>=0) {
            writer.write(
                    "\t<target name=\"jar7\" description=\"Builds the " + projectFile + execExt + " for Java 1.7\">" + Main.EOLN
                    +       "\t\t<property name=\"target\" value=\"1.7\"/>" + Main.EOLN
            );
            writer.write(
                    "\t\t<antcall target=\"jar\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }
        if ("1.8".compareTo(projectSVer)>=0) {
            writer.write(
                    "\t<target name=\"jar8\" description=\"Builds the " + projectFile + execExt + " for Java 1.8\">" + Main.EOLN
                    +       "\t\t<property name=\"target\" value=\"1.8\"/>" + Main.EOLN
            );
            writer.write(
                    "\t\t<antcall target=\"jar\"/>" + Main.EOLN
                    + "\t</target>" + Main.EOLN + Main.EOLN
            );
        }

        // The closing tag is written last; the file is complete only after the close below.
        writer.write(
                "</project>" + Main.EOLN
        );
        writer.flush();
        writer.close();
    }

    /**
     * Reads the template through Main's class loader, so templates are looked up on the classpath
     * under names such as etc/swing-main.template. Failures are reported as warnings and never
     * thrown.
     */
    private static void processTemplate(String templateName, File outputFile, Map<String,String> parameters) {
        // An existing file is never overwritten, so rerunning the generator keeps any sources the
        // user has edited.
        if (!outputFile.exists()) {
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                // getResourceAsStream returns null for a missing template, and InputStreamReader
                // rejects null with a NullPointerException. That exception is caught below, and
                // because the output file is opened only afterwards, no empty file is left behind.
                ClassLoader cl = Main.class.getClassLoader();
                in = new BufferedReader(
                        new InputStreamReader(
                                cl.getResourceAsStream(templateName)));
                // Creates or truncates the output file; if it cannot be opened, a
                // FileNotFoundException, which is an IOException, goes to the second catch.
                out = new PrintWriter(outputFile);
                String s;
                // readLine drops each line terminator and println adds the platform's own, so the
                // output uses the host's line endings whatever the template contains.
                while ((s = in.readLine()) != null) {
                    s = performReplacements(s, parameters);
                    out.println(s);
                }
                out.flush();
            } catch (NullPointerException x) {
                System.err.println("WARNING: Failed to find template: " + templateName);
            } catch (IOException x) {
                System.err.println("WARNING: Failed to create skeleton source file: " + x);
            } finally {
                // The output is closed before the input; an error closing the input is ignored,
                // since the output has already been written by then.
                if (out != null) out.close();
                if (in != null) try {
                    in.close();
                } catch (IOException x) { }
            }
        }
    }

    /**
     * Each pass finds the first "${" in the current string and the next "}" after it, then
     * replaces the whole placeholder with the value, or with nothing if the key is unknown. For
     * example, "package ${PACKAGE_NAME};" with "com.acme" finds pos 8 and end 22, giving "package
     * com.acme;". Scanning restarts from the beginning of the rewritten string each time. An
     * unclosed "${" ends the loop and leaves the rest of the line unchanged.
     */
    private static String performReplacements(String s, Map<String,String> parameters) {
        int pos;
        while ((pos = s.indexOf("${")) > -1) {
            int end = s.indexOf("}", pos + 2);
            if (end < 0) break;
            String key = s.substring(pos+2, end);
            String val = parameters.get(key);
            s = s.substring(0,pos) + (val==null?"":val) + s.substring(end+1);
        }
        return s;
    }
}
