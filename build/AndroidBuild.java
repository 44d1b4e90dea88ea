/*
 * Turns the AARs that Maven copied into folders the build can use, and drives aapt twice to
 * produce R sources and a resource APK. main owns the whole flow and assembles one aapt argument
 * list. unpackClasses, unpackRes and manifestPackage add each AAR's classes, res folder and
 * package to that list. aapt then runs once to learn the type ids it picks, writePublicXml pins
 * those ids, and aapt runs again with that extra res folder. The test config file points at the
 * second pass's outputs, and every write replaces any file already at the same path.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build step that no Maven plugin does: unpacks the AARs that Maven copied to target/aar
 * (classes into target/classes, test-only ones into target/test-classes), prepares their res/
 * folders for Debian's aapt, runs aapt to make R and the resource APK, and writes the
 * test_config.properties that Robolectric reads. Run as: java build/AndroidBuild.java BASEDIR
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        // -f lets aapt overwrite earlier outputs, and -m makes it write each R.java under its
        // package's folders inside the -J directory, which is why the first-pass R is later read
        // from a package path.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString(), "-A", base.resolve("src/main/assets").toString()));
        // aapt v1 knows no navigation folder: it skips res/navigation, whose graphs are compiled as
        // xml resources (R.xml.nav_graph) from a copy in target/nav-res/xml.
        Path navRes = target.resolve("nav-res"), nav = base.resolve("src/main/res/navigation");
        // Created even when there are no graphs, because this folder is always passed to aapt with
        // -S below.
        Files.createDirectories(navRes.resolve("xml"));
        List<Path> graphs = List.of();
        // The list stays empty when the app has no navigation folder, and the try closes the
        // directory stream.
        if (Files.isDirectory(nav)) try (Stream<Path> s = Files.list(nav)) { graphs = s.collect(Collectors.toList()); }
        for (Path graph : graphs)
            Files.copy(graph, navRes.resolve("xml").resolve(graph.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        // The patterns are separated by colons; the final <dir>navigation entry is what drops
        // folders of that name from every -S root.
        command.addAll(List.of("-S", navRes.toString(), "--ignore-assets",
                "!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>navigation"));
        List<String> packages = new ArrayList<>();
        // Test-only AARs give classes to test-classes only; their res folders and packages are
        // never handed to aapt.
        for (Path aar : list(target.resolve("aar-test"))) unpackClasses(aar, testClasses);
        for (Path aar : list(target.resolve("aar"))) {
            unpackClasses(aar, classes);
            // For example, appcompat.aar has its resources unpacked to
            // target/aar-res/appcompat/res.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path res = resRoot.resolve(name).resolve("res");
            // Only AARs that wrote at least one resource file add a -S folder.
            if (unpackRes(aar, res)) command.addAll(List.of("-S", res.toString()));
            String pkg = manifestPackage(aar);
            // Each package is kept once, in sorted AAR order. androidx.cardview is left out
            // because its R class is a source file in src/main/java that writePublicXml reads, and
            // a generated copy would be a second class of the same name.
            if (pkg != null && !pkg.equals("androidx.cardview") && !packages.contains(pkg)) packages.add(pkg);
        }
        // aapt writes an R.java for each listed package, carrying the same ids as the app's R.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        // First pass: the ids aapt picks on its own; second pass: the cardview ids of the first
        // commit's androidx/cardview/R.java fixed through a generated public.xml.
        Path first = target.resolve("r-first-pass");
        // The -J option exists only in the copy that aapt() builds, so the shared list carries no
        // output options into the second pass.
        aapt(command, "-J", first.toString());
        Path publicRes = target.resolve("public-res");
        // Needs both R files: the cardview one for the fixed ids, and the app's first-pass one for
        // the first entry of every type.
        writePublicXml(base.resolve("src/main/java/androidx/cardview/R.java"),
                first.resolve("com/sollatix/checkinbeauty/R.java"), publicRes.resolve("values/public.xml"));
        // Added after the first pass, so only the second run sees public.xml.
        command.addAll(List.of("-S", publicRes.toString()));
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        // Uses the same arguments plus public.xml; this run writes the R sources that get compiled
        // and the packed resources file.
        aapt(command, "-J", gen.toString(), "-F", apk.toString());
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Two key=value lines in properties form, with the paths written as Path.toString gives
        // them.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\n");
    }

    /**
     * Runs aapt on a copy of the command with the output options appended, so the caller's list is
     * left unchanged. out[1] must be the folder that follows -J; it is created first because aapt
     * writes into it. inheritIO sends aapt's messages to this process's console, and any non-zero
     * exit stops the build with an exception.
     */
    static void aapt(List<String> command, String... out) throws Exception {
        List<String> c = new ArrayList<>(command);
        c.addAll(List.of(out));
        Files.createDirectories(Paths.get(out[1]));
        if (new ProcessBuilder(c).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * aapt v1 wants attr as the first type it fills, and the fixed ids put attr at type 4: so every
     * other type gets a fixed type id too (anchored by its first entry), leaving types 1 to 3 empty.
     */
    static void writePublicXml(Path cardviewR, Path firstR, Path out) throws IOException {
        // Maps each type name to its [name, id] pairs, in the order the types appear in cardview's
        // R.java.
        Map<String, List<String[]>> fixed = new LinkedHashMap<>();
        String cls = null;
        for (String line : Files.readAllLines(cardviewR)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher v = Pattern.compile("^\\s*(\\w+) = (\\d+);").matcher(line);
            // A field line counts only after a class line has set cls. Style names turn
            // underscores back into dots, the form public.xml needs, so a field A_B becomes A.B.
            if (c.find()) cls = c.group(1);
            else if (v.find()) fixed.computeIfAbsent(cls, k -> new ArrayList<>()).add(new String[]{
                    cls.equals("style") ? v.group(1).replace('_', '.') : v.group(1), v.group(2)});
        }
        // Ids 1 to 3 start out taken, so no free type is given any of them.
        Set<Integer> used = new HashSet<>(List.of(1, 2, 3));
        // The type id is the middle byte of the first fixed entry: 0x7f040000 appears as
        // 2130968576 in R.java, and (2130968576 >> 16) & 0xff gives 4.
        for (List<String[]> entries : fixed.values()) used.add((Integer.parseInt(entries.get(0)[1]) >> 16) & 0xff);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Matches one type class of the first-pass R.java up to its first field whose id ends in
        // 0000, which is entry 0 of that type. [^}]*? keeps the match inside that class body, and
        // the pattern expects no spaces around the =.
        Matcher m = Pattern.compile("static final class (\\w+) \\{[^}]*?public static final int (\\w+)=0x7f[0-9a-f]{2}0000;").matcher(Files.readString(firstR));
        // Each type that is not fixed takes the lowest free type id. With the only fixed type at
        // 4, the first three free types get 5, 6 and 7.
        int next = 1;
        while (m.find()) {
            // Fixed types are written below with their full ids, so they get no anchor here.
            if (fixed.containsKey(m.group(1))) continue;
            while (used.contains(next)) next++;
            used.add(next);
            // Pins only the type's first entry, at entry index 0 of the chosen type id.
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", m.group(1), m.group(2), next));
        }
        // Every cardview field is pinned at its exact id from R.java, printed as eight hex digits.
        fixed.forEach((type, entries) -> entries.forEach(e -> xml.append(String.format(
                "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, e[0], Integer.parseInt(e[1])))));
        Files.createDirectories(out.getParent());
        // The file lists the anchors of free types first, then all fixed entries.
        Files.writeString(out, xml.append("</resources>\n"));
    }

    /**
     * Sorting keeps the AAR order the same on every run, and with it the order of -S folders,
     * extra packages and overwrites. A missing folder counts as having no AARs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Extracts classes.jar and libs/*.jar of an AAR into the given class folder. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        // Only classes.jar and jars directly under libs/ are read; each nested jar is streamed
        // from the AAR without being written out.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        // Files.copy reads the ZipInputStream only up to the end of the current
                        // entry, so each loop step copies one file.
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Skipping META-INF keeps jar manifests and signature files out of the
                            // class folder; directories are created from file paths instead.
                            if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                            Path f = out.resolve(c.getName());
                            Files.createDirectories(f.getParent());
                            // A file already there, whether from an earlier AAR in sorted order or
                            // a previous run, is replaced.
                            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** Extracts res/ with the rewrites aapt v1 needs; false when the AAR has no resources. */
    static boolean unpackRes(Path aar, Path out) throws IOException {
        boolean any = false;
        // Finds a -vN qualifier anywhere in the folder name, ended by a dash or the end of the
        // name.
        Pattern api = Pattern.compile("-v(\\d+)(-|$)");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory() || !n.startsWith("res/")) continue;
                // For res/values/values.xml the folder is values.
                String folder = n.split("/")[1];
                Matcher m = api.matcher(folder);
                // Folders qualified above 29 are left out: values-v30 is skipped, drawable-v29 and
                // values-v21 are kept, and unqualified folders always pass.
                if (m.find() && Integer.parseInt(m.group(1)) > 29) continue;
                // substring(4) drops the leading res/, so the file keeps its folder and name under
                // out.
                Path f = out.resolve(n.substring(4));
                Files.createDirectories(f.getParent());
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Only XML text is rewritten; images and other files are copied byte for byte.
                if (n.endsWith(".xml")) {
                    String s = new String(data, "UTF-8");
                    if (folder.startsWith("values")) s = fixValues(s);
                    // In layouts every "@id/ reference becomes "@+id/, so the layout itself
                    // declares each id it refers to.
                    if (folder.startsWith("layout")) s = s.replace("\"@id/", "\"@+id/");
                    data = s.getBytes("UTF-8");
                }
                Files.write(f, data);
                // Set for any written file, so an AAR whose only res folders are above v29 yields
                // false.
                any = true;
            }
        }
        return any;
    }

    /**
     * Rewrites a values file's text. Each <id name=.../> element becomes the <item type="id">
     * form. Inside each declare-styleable block, the format attribute is dropped from attrs named
     * android:..., whichever of name or format comes first. For example, <attr
     * name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>. Attrs
     * outside declare-styleable keep their format.
     */
    static String fixValues(String s) {
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String block = m.group().replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // quoteReplacement keeps any $ or \ in the block literal instead of reading them as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(block));
        }
        // Copies the text after the last block, or the whole input if no block was found.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads the AAR's AndroidManifest.xml as UTF-8 text and returns the first package attribute.
     * Returns null when the manifest or the attribute is missing, and main then skips that AAR.
     */
    static String manifestPackage(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) return null;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
            return m.find() ? m.group(1) : null;
        }
    }
}
