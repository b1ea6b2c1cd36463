/*
 * Prepares an Android app for a build that runs outside the Android toolchain. It first mirrors
 * the app's sources, minus an exclusion list, into a tree of links. It then unpacks the Java
 * classes of every AAR into the main classes directory and copies each AAR's resources, patching
 * values XML. A single aapt run links those resources with the app's own. The R.java files aapt
 * writes are compiled with the in-process javac, and a properties file points Robolectric at the
 * packaged resources and manifest. main drives the whole sequence and shares the seen map and
 * clash list with extractJar.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Run by Maven (exec-maven-plugin, phase generate-sources) with Java's single-file source launcher.
 * For every AAR that maven-dependency-plugin copied into aarDir (deleted afterwards, so that a changed
 * dependency set never leaves stale AARs behind):
 *   - classes.jar and libs/*.jar are extracted into target/classes, which is on the Kotlin, javac
 *     and Surefire class paths (what the previous run extracted is removed first);
 *   - res/ is copied to target/aar/NAME/res (patched where aapt 10 / API 29 cannot link it).
 * Then Debian's aapt links the app's and all libraries' resources against framework-res.apk into
 * target/resources.ap_, writes R.java for the app and every library package (same ids as that
 * table), the R classes are compiled into target/classes, and test_config.properties tells
 * Robolectric where the resource table and manifest are.
 *
 * Last, the app's sources less those named in the exclusion list (one path a line, relative to the
 * source dir; # starts a comment) are linked into srcOut, the build's source directory.
 *
 * args: aarDir workDir classesDir testClassesDir manifest appResDir frameworkResApk srcDir exclusions srcOut
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        Path aarDir = Path.of(args[0]), work = Path.of(args[1]), classes = Path.of(args[2]);
        Path testClasses = Path.of(args[3]), manifest = Path.of(args[4]), appRes = Path.of(args[5]);
        String frameworkRes = args[6];
        linkSources(Path.of(args[7]), Path.of(args[8]), Path.of(args[9]));
        Path libs = work.resolve("aar"), gen = work.resolve("generated-sources/r"), apk = work.resolve("resources.ap_");
        Files.createDirectories(classes);
        Path extracted = work.resolve("aar/extracted.txt");   // what the last run put into target/classes
        // Only files listed by the previous run are deleted, so anything else in the classes
        // directory is left alone; emptied directories stay behind.
        if (Files.exists(extracted)) for (String f : Files.readAllLines(extracted)) Files.deleteIfExists(classes.resolve(f));

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", frameworkRes, "-M", manifest.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }        // app first: it wins
        Path appAssets = appRes.resolveSibling("assets");
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        // A TreeSet keeps the --extra-packages list sorted and names a package shared by several
        // AARs only once.
        Set<String> packages = new TreeSet<>();
        Map<String, String> seen = new TreeMap<>();   // file extracted into target/classes -> first AAR
        List<String> clashes = new ArrayList<>();
        List<Path> aars;
        // Sorting fixes, from run to run, both the order of the library -S directories and which
        // AAR counts as first in seen.
        try (var s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = libs.resolve(name).resolve("res");
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Only classes.jar and jars directly under libs/ are unpacked; a jar in a
                    // deeper folder matches neither test.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        extractJar(zip.getInputStream(e), classes, name, seen, clashes);
                    } else if (n.startsWith("res/")) {
                        Path out = libs.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // Only XML under res/values* is patched; layouts, drawables and every
                        // other file are copied byte for byte.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = patch(bytes);
                        Files.write(out, bytes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The package is the first package attribute found in the manifest text,
                        // read as UTF-8; without one, pkg stays null.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // An AAR with no resources, or whose package could not be read, adds no -S directory
            // and gets no R class, though its classes were still extracted.
            if (Files.isDirectory(res) && pkg != null) {
                cmd.add("-S"); cmd.add(res.toString());
                packages.add(pkg);
            }
        }
        Files.createDirectories(extracted.getParent());
        // The list is written before aapt runs, so after an aapt failure the next run can still
        // remove what was just extracted.
        Files.write(extracted, seen.keySet());
        Files.createDirectories(gen);
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failing aapt throws before the AARs are deleted, and the message carries the full
        // command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "--release", "17"));
        try (var s = Files.walk(gen)) { s.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString())); }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R.java failed");

        // The absolute paths keep the file valid whatever working directory the tests run in.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n");
        for (Path aar : aars) Files.delete(aar);      // consumed: the next run copies exactly the current set again
        // The +1 counts the app's own R alongside the library packages.
        System.out.println("AarPrep: " + aars.size() + " AARs, R classes for " + (packages.size() + 1) + " packages");
        if (!clashes.isEmpty()) System.out.println("AarPrep: WARNING " + clashes.size() + " entries in more than one AAR, e.g. "
                + clashes.subList(0, Math.min(3, clashes.size())));
    }

    static void linkSources(Path src, Path list, Path out) throws IOException {
        Set<String> exclues = new HashSet<>();
        if (Files.exists(list)) for (String l : Files.readAllLines(list)) {
            // Everything from the first # to the end of the line is dropped, so a/B.kt # old
            // becomes a/B.kt; a blank line adds nothing.
            l = l.replaceAll("#.*", "").trim();
            if (!l.isEmpty()) exclues.add(l);
        }
        if (Files.exists(out)) try (var s = Files.walk(out)) {
            // In reverse sorted order, children are deleted before their directory, and out itself
            // goes last; links are removed without touching their targets.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        int n = 0;
        try (var s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // Relative paths use / on every platform so they can equal the exclusion entries,
                // which must name the exact whole path, not a directory or prefix.
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                if (exclues.contains(rel)) continue;
                Path to = out.resolve(rel);
                Files.createDirectories(to.getParent());
                Files.createSymbolicLink(to, f.toAbsolutePath());
                n++;
            }
        }
        System.out.println("AarPrep: " + n + " sources, " + exclues.size() + " left out (" + list.getFileName() + ")");
    }

    /** aapt 10 (API 29) is older than the aapt2 that built these AARs: rewrite what it cannot read or link. */
    static byte[] patch(byte[] xml) {
        String s = new String(xml, StandardCharsets.UTF_8);
        String t = s
            // aapt2's short form of an id resource
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            // attributes newer than API 29: a declare-styleable entry <attr name="android:lStar"/> becomes the
            // local attribute android_lStar, so the generated field keeps its name (..._android_lStar)
            .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // When neither rewrite applies, the input array itself is returned, so the file keeps its
        // exact bytes.
        return t.equals(s) ? xml : t.getBytes(StandardCharsets.UTF_8);
    }

    static void extractJar(InputStream in, Path dest, String from, Map<String, String> seen, List<String> clashes)
            throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                // seen keeps the first AAR to supply a name, but the copy below still overwrites
                // the file on disk, so the last AAR in sorted order wins.
                String first = seen.putIfAbsent(n, from);
                // Repeats within one AAR, such as classes.jar and a libs jar, and clashing
                // non-class files are not reported.
                if (first != null && !first.equals(from) && (n.endsWith(".class") || n.endsWith(".kotlin_module")))
                    clashes.add(n + " in " + first + " and " + from);   // two AARs, one class: a version skew
                Path out = dest.resolve(n).normalize();
                // An entry whose normalized path leaves dest, such as one starting with ../, is
                // not written.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the stream only to the end of the current entry, which leaves
                // it ready for getNextEntry.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
