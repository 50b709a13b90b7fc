/*
 * Prepares Android resources and library classes so the app can be compiled and run under
 * Robolectric without the Android build tools. main lists the AAR files and unpacks each one. It
 * copies the classes of each AAR's classes.jar and libs jars into the class path folder, and
 * collects each AAR's res folder and manifest package for a single aapt call. That call writes the
 * R sources and a resource package. The Robolectric config that points at them is written only
 * after aapt succeeds. unzip is the extractor for every archive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin): unzips each AAR that Maven copied to target/aars, puts its
 * classes on the class path (target/classes), makes R for the app and every library with Debian's
 * aapt, and writes the config that tells Robolectric where the manifest and resources are.
 * Arguments: the project folder and its target folder.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path aars = target.resolve("aars");
        Path classes = target.resolve("classes");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path resourceApk = target.resolve("resources.ap_");
        Path rSources = target.resolve("generated-sources/r");
        Files.createDirectories(rSources);

        // The app's own res folder is the first -S argument; the loop below appends each library's
        // res folder after it.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rSources.toString(), "-F", resourceApk.toString(), "-S", project.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        Pattern packagePattern = Pattern.compile("package=\"([^\"]+)\"");

        List<Path> aarFiles;
        try (Stream<Path> files = Files.list(aars)) {
            // Sorting by path gives the same order of -S arguments and of copies into classes on
            // every run.
            aarFiles = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aarFiles) {
            String name = aar.getFileName().toString();
            // Drops the four-character .aar suffix, so foo-1.0.aar unpacks into aars/foo-1.0.
            Path dir = aars.resolve(name.substring(0, name.length() - 4));
            unzip(Files.newInputStream(aar), dir);
            Path jar = dir.resolve("classes.jar");
            // unzip replaces existing files, so a later jar overwrites any class of the same path
            // already in classes.
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> jars = Files.list(libs)) {
                    for (Path lib : jars.toList()) unzip(Files.newInputStream(lib), classes);
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
            }
            Matcher matcher = packagePattern.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // Only the first package attribute counts. A package already collected, or a manifest
            // without one, adds nothing.
            if (matcher.find() && !packages.contains(matcher.group(1))) packages.add(matcher.group(1));
        }
        command.add("--extra-packages");
        // The collected packages are joined by colons (a and b give a:b), so aapt also writes an R
        // class for each library package; with no AAR the value is empty.
        command.add(String.join(":", packages));

        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit stops the build before the config is written, and the message holds the
        // whole command.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + resourceApk + "\n"
                + "android_custom_package=com.melvenex.thecopyme\n");
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // normalize folds .. away, so an entry such as ../x lands outside dir; the next
                // check skips it, as it does every META-INF entry.
                Path out = dir.resolve(entry.getName()).normalize();
                if (!out.startsWith(dir) || entry.getName().startsWith("META-INF/")) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes, because the zip stream ends at each
                    // entry's boundary.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
