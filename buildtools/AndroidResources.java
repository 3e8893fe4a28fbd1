/*
 * Prepares resources and classes so the Android app can be built and tested by plain Maven. main
 * first jetifies the support AARs. It then walks every AAR in the aars folder: it copies the
 * .class files from its jars into the classes folder, rewrites its res XML for aapt and collects
 * its manifest package. The per-AAR res folders and packages build up one aapt command line in a
 * list, so aapt runs only after the loop. The resource APK that aapt writes is then recorded in a
 * properties file for Robolectric, with the manifest and assets paths.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by maven-antrun-plugin with the jetifier on its class
 * path: java -cp JETIFIER AndroidResources.java BASEDIR TARGET
 * 1. jetifies the support-library AARs in TARGET/support-aars into TARGET/aars;
 * 2. unpacks each AAR's classes into TARGET/classes and its res into TARGET/aar-res, with the text
 *    fixes that Debian's aapt v1 needs;
 * 3. runs aapt once: R.java for the app and every AAR package, and the resource APK;
 * 4. writes the test_config.properties through which Robolectric finds the app.
 */
public class AndroidResources {

    /**
     * Captures the value of a package="..." attribute; main calls find once, so only the first
     * match counts, e.g. package="androidx.core" gives group 1 androidx.core.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing id element with optional whitespace before the slash; group 1 is the
     * name that the rewrite keeps.
     */
    private static final Pattern ID_ITEM = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches one attr opening tag up to its first '>', self-closing or not, so only the tag's
     * attributes are rewritten and never its body.
     */
    private static final Pattern ATTR = Pattern.compile("<attr [^>]*>");

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder that holds src/main, and args[1] is the build output
        // folder.
        File base = new File(args[0]);
        File target = new File(args[1]);
        File aars = new File(target, "aars");
        File classes = new File(target, "classes");
        File aarRes = new File(target, "aar-res");
        File gen = new File(target, "generated-sources/r");

        Set<FileMapping> mappings = new HashSet<>();
        // listFiles returns null when support-aars is missing; the loop then adds no mappings, and
        // the jetifier step is skipped.
        File[] supportAars = new File(target, "support-aars").listFiles();
        for (File aar : supportAars == null ? new File[0] : supportAars) {
            mappings.add(new FileMapping(aar, new File(aars, "jetified-" + aar.getName())));
        }
        if (!mappings.isEmpty()) {
            // Runs only when at least one AAR was found, with a processor built from the
            // jetifier's default config.
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null).transform(mappings, true);
        }

        // With several -S folders, aapt gives the leftmost match precedence, so the app's own res
        // comes first and wins; --auto-add-overlay still adds resources that exist only in the
        // AARs' folders, which are appended later.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-S", new File(base, "src/main/res").getPath()));
        // Keeps packages in AAR listing order and drops duplicates, so --extra-packages names each
        // package once.
        Set<String> packages = new LinkedHashSet<>();
        // Every file in aars is treated as an AAR, whether it was jetified or not.
        for (File aar : aars.listFiles()) {
            // Strips a trailing .aar, e.g. jetified-core.aar becomes jetified-core, which names
            // the AAR's folder under aar-res.
            String name = aar.getName().replaceAll("\\.aar$", "");
            File res = new File(aarRes, name + "/res");
            // Clears the output of an earlier build, so a resource dropped from an AAR does not
            // linger and reach aapt.
            deleteTree(res.toPath());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Both classes.jar and any jar under libs/ go into the same classes folder; a
                    // later jar's class overwrites one of the same name.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        // Keeps the entry path under the AAR's folder, e.g. res/values/values.xml
                        // goes to aar-res/<name>/res/values/values.xml, inside the res folder
                        // checked below.
                        File out = new File(aarRes, name + "/" + path);
                        out.getParentFile().mkdirs();
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Only XML is decoded as UTF-8 and rewritten; images and other files are
                        // copied byte for byte.
                        if (path.endsWith(".xml")) {
                            data = fixForAapt(path, new String(data, StandardCharsets.UTF_8))
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out.toPath(), data);
                    } else if (path.equals("AndroidManifest.xml")) {
                        // aapt writes an extra R.java for this package; a manifest without a
                        // package attribute adds nothing.
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(),
                                StandardCharsets.UTF_8));
                        if (m.find()) {
                            packages.add(m.group(1));
                        }
                    }
                }
            }
            // The res folder exists only if at least one res/ entry was written, so an AAR without
            // resources adds no -S.
            if (res.isDirectory()) {
                aapt.add("-S");
                aapt.add(res.getPath());
            }
        }
        gen.mkdirs();
        // -I takes the framework resources from a fixed system path, -J is where R.java goes, and
        // the packages are joined with colons, e.g. "a.b:c.d".
        aapt.addAll(List.of("-A", new File(base, "src/main/assets").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.getPath(),
                "--extra-packages", String.join(":", packages),
                "-F", new File(target, "resources.ap_").getPath()));
        // inheritIO shows aapt's output in the build log, and a nonzero exit code stops the build
        // with an exception.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test class path,
        // which test-classes is part of.
        File config = new File(target, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Absolute paths let the file work from any working folder; the custom package gives
        // Robolectric the app's package name for R.
        Files.writeString(config.toPath(),
                "android_resource_apk=" + new File(target, "resources.ap_").getAbsolutePath() + "\n"
                        + "android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml").getAbsolutePath() + "\n"
                        + "android_merged_assets=" + new File(base, "src/main/assets").getAbsolutePath() + "\n"
                        + "android_custom_package=net.raltenix.fluidsynthmidi\n");
    }

    /**
     * aapt v1 reads no id element, no format on a redeclared android: attribute, and no
     * reference to an id that is not declared where it is used.
     */
    private static String fixForAapt(String path, String xml) {
        // Both rewrites apply only to files under res/values*.
        if (path.startsWith("res/values")) {
            // Turns <id name="x"/> into <item type="id" name="x"/>.
            xml = ID_ITEM.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // Only tags that name an android: attribute lose their format, e.g. <attr
            // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>;
            // quoteReplacement keeps any $ or \ in the tag literal.
            return ATTR.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(m.group().contains("name=\"android:")
                    ? m.group().replaceAll("\\s+format=\"[^\"]*\"", "") : m.group()));
        }
        // In layouts and other XML, each "@id/ reference becomes "@+id/, which declares the id
        // where it is used; references in single quotes are left as they are.
        return xml.replace("\"@id/", "\"@+id/");
    }

    private static void unpackJar(InputStream in, File dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            // Skips folders and any entry that is not a class file; each class is written to its
            // package path under dir, overwriting any earlier copy.
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }
                File out = new File(dir, entry.getName());
                out.getParentFile().mkdirs();
                // On a ZipInputStream, readAllBytes reads only the current entry.
                Files.write(out.toPath(), jar.readAllBytes());
            }
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (var walk = Files.walk(path)) {
                // In reverse order a child's longer path sorts before its parent, so each folder
                // is already empty when it is deleted; the results of delete are ignored.
                walk.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
