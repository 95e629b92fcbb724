// Build step run by Maven (exec-maven-plugin) in generate-sources: Maven puts no AAR on a class path,
// so this unpacks each AAR listed by maven-dependency-plugin (target/aars-main.txt, aars-test.txt),
// copies its classes into target/classes (test-only AARs into target/test-classes), packs the
// project's and the AARs' resources with Debian's aapt, writes the R classes of the app and of every
// library package, and tells Robolectric where the manifest and resources are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs once per build as a single static main; the order of steps matters, because aapt needs the
 * unpacked res folders and the ids overlay, and the R classes need aapt's merged R.txt.
 */
public class AarBuild {
    /**
     * Set at the start of main and read by list and unpack, so neither helper may run before main
     * has assigned them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder and args[1] the framework resource package passed to aapt
        // with -I; with fewer than two arguments this throws ArrayIndexOutOfBoundsException.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String frameworkRes = args[1];
        List<String> mainAars = list("aars-main.txt"), testAars = list("aars-test.txt");
        // An AAR named in both lists is dropped from the test list, so it is unpacked once, into
        // target/classes.
        testAars.removeAll(mainAars);
        // Insertion-ordered maps keep the unpack order, which later fixes the order of the -S
        // folders. rTxts is keyed "package@aarName".
        Map<String, Path> resDirs = new LinkedHashMap<>();
        Map<String, Path> rTxts = new LinkedHashMap<>();
        for (String aar : mainAars) unpack(aar, target.resolve("classes"), resDirs, rTxts);
        for (String aar : testAars) unpack(aar, target.resolve("test-classes"), resDirs, rTxts);

        // aapt 10 wants every id that a layout names with @id declared first.
        StringBuilder ids = new StringBuilder("<resources>\n");
        Set<String> seen = new HashSet<>();
        // An R.txt line such as "int id toolbar 0x7f0a0001" splits into four tokens with "id"
        // second, so it adds an item named toolbar. Styleable lines have more tokens and are
        // skipped, and seen keeps a name that appears in several AARs to a single item.
        for (Path r : rTxts.values())
            for (String line : Files.readAllLines(r)) {
                String[] p = line.split(" ");
                if (p.length == 4 && p[1].equals("id") && seen.add(p[2]))
                    ids.append("<item type=\"id\" name=\"").append(p[2]).append("\"/>\n");
            }
        // The file goes into a values folder because aapt wants a res folder layout, and the -S
        // option later names its parent, ids-overlay.
        Path idsDir = target.resolve("aar/ids-overlay/values");
        Files.createDirectories(idsDir);
        Files.writeString(idsDir.resolve("ids.xml"), ids.append("</resources>\n"));

        Path rOut = target.resolve("r-txt");
        Files.createDirectories(rOut);
        // aapt takes the first match among -S folders from left to right, so the project's own
        // src/main/res wins over AAR resources. --auto-add-overlay lets the later folders add
        // resources the project lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch",
                "-0", "", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs.values()) cmd.addAll(List.of("-S", res.toString()));
        cmd.addAll(List.of("-S", idsDir.getParent().toString()));
        if (Files.isDirectory(base.resolve("src/main/assets")))
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // -J writes R.java and --output-text-symbols writes R.txt into target/r-txt, and -F writes
        // the packed resources that Robolectric is pointed at below.
        cmd.addAll(List.of("-J", rOut.toString(), "--output-text-symbols", rOut.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build log, and a non-zero exit stops the build
        // before any R class is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R classes: the app package gets every symbol, each library package those of its own R.txt.
        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rOut.resolve("R.txt"))) {
            // The limit of 4 keeps a styleable array value such as "{ 0x7f010001, 0x7f010002 }"
            // whole in s[3]. The key is "type name", for example "id toolbar", and a repeated key
            // keeps the last line.
            String[] s = line.split(" ", 4);
            merged.put(s[1] + " " + s[2], line);
        }
        Path gen = target.resolve("generated-sources/r");
        writeR(gen, manifestPackage(Files.readString(base.resolve("src/main/AndroidManifest.xml"))), merged.keySet(), merged);
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Map.Entry<String, Path> e : rTxts.entrySet()) {
            // Every AAR that declares the same package shares one set, so the package gets one R
            // class with the union of their symbols. The TreeMap writes packages in sorted order.
            Set<String> keys = byPackage.computeIfAbsent(e.getKey().split("@")[0], k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(e.getValue())) {
                String[] s = line.split(" ", 4);
                // Each entry is "type name", a tab, then the AAR's own line; writeR looks up the
                // first half and falls back to the second.
                if (s.length == 4) keys.add(s[1] + " " + s[2] + "\t" + line);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) writeR(gen, e.getKey(), e.getValue(), merged);

        // Robolectric reads this properties file from the test class path, which is why it is
        // written under target/test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + manifestPackage(Files.readString(base.resolve("src/main/AndroidManifest.xml"))) + "\n");
    }

    static List<String> list(String name) throws IOException {
        String s = Files.readString(target.resolve(name)).trim();
        // Entries are split on File.pathSeparator, which is ':' on Unix and ';' on Windows. An
        // empty file gives an empty list, and the list is mutable because main calls removeAll on
        // it.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    static String manifestPackage(String manifest) {
        // Returns the first package="..." attribute in the text, or null when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    static void unpack(String aar, Path classes, Map<String, Path> resDirs, Map<String, Path> rTxts) throws IOException {
        // replace removes every ".aar" in the file name, not just the suffix.
        String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
        Path dir = target.resolve("aar").resolve(name);
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The nested jar is read as a stream straight from the outer zip, with no
                    // temporary file.
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            // Classes, and the .kotlin_module files through which Kotlin finds top-level functions.
                            if (c.isDirectory() || !(c.getName().endsWith(".class") || c.getName().endsWith(".kotlin_module"))) continue;
                            Path out = classes.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            // Files.copy reads only the current entry, because ZipInputStream
                            // stops at each entry's end. REPLACE_EXISTING lets a later AAR
                            // overwrite a class of the same name and lets the build run again.
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only res/values*.xml files are rewritten. For example, <attr
                    // name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>, and <id name="x"/> becomes <item type="id"
                    // name="x"/>.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        // aapt 10 reads neither <id name="x"/> nor a format on an android: attribute.
                        String xml = new String(data, "UTF-8")
                                .replaceAll("<id name=", "<item type=\"id\" name=")
                                .replace("</id>", "</item>")
                                .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                        data = xml.getBytes("UTF-8");
                    }
                    Files.write(out, data);
                }
            }
        }
        Path manifest = dir.resolve("AndroidManifest.xml");
        // An AAR without a manifest contributes classes only; its res folder and R.txt are not
        // registered.
        if (!Files.exists(manifest)) return;
        String pkg = manifestPackage(Files.readString(manifest));
        if (Files.isDirectory(dir.resolve("res"))) resDirs.put(name, dir.resolve("res"));
        // An empty R.txt is not registered, so its package gets no R class from this AAR.
        if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) rTxts.put(pkg + "@" + name, dir.resolve("R.txt"));
    }

    static void writeR(Path gen, String pkg, Collection<String> keys, Map<String, String> merged) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String key : keys) {
            String k = key.split("\t")[0];
            // own is null for keys without a tab, which are the app's keys, all taken from merged.
            String[] own = key.contains("\t") ? key.split("\t")[1].split(" ", 4) : null;
            String line = merged.get(k);
            String[] s = line != null ? line.split(" ", 4) : own;
            // A symbol missing from aapt's output keeps its own name but gets 0, or an empty
            // array. For example, "int[] styleable Foo {...}" becomes "public static int[] Foo =
            // new int[] { };".
            String value = line != null ? s[3] : (s[0].equals("int[]") ? "{ }" : "0");
            // The TreeMap groups fields into one nested class per resource type, written in sorted
            // order.
            StringBuilder b = types.computeIfAbsent(s[1], t -> new StringBuilder());
            b.append("    public static ").append(s[0]).append(' ').append(s[2]).append(" = ")
                    .append(s[0].equals("int[]") ? "new int[] " : "").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // For example, package com.example.lib is written to
        // generated-sources/r/com/example/lib/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.append("}\n"));
    }
}
