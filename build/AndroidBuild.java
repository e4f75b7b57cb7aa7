// The Android part of the Maven build, run by the pom before Kotlin compiles (there is no Android
// SDK here): unpacks the AARs that maven-dependency-plugin copied, links the app's res with theirs
// through Debian's aapt, writes R for the app and for each library package, compiles those R
// classes, and relocates the kotlin-android-extensions compiler plugin for the unshaded compiler.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Holds no state: main runs each step once in a fixed order, and the helpers only read and write
 * files under the target folder of args[0].
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources resolve without
     * being packaged.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Path resApk = target.resolve("resources.ap_");

        // Runs apart from the AAR work: it reads the plugin jar under target/tools and writes the
        // relocated copy beside it.
        relocatePlugin(target.resolve("tools/kotlin-android-extensions.jar"),
                target.resolve("tools/kotlin-android-extensions-relocated.jar"));

        // Library classes go to the main output, test-only libraries (androidx.test) to the tests'.
        List<Path> resDirs = new ArrayList<>();
        // Maps a manifest package to its R.txt; an AAR with the same package as an earlier one in
        // sorted order replaces that entry.
        Map<String, Path> libraryRs = new HashMap<>();
        for (Path aar : list(target.resolve("aars"))) {
            Path dir = unpackAar(aar, target.resolve("aar"), classes);
            Path res = dir.resolve("res");
            // Only non-empty res folders are rewritten and passed to aapt as extra -S inputs.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                fixLibraryRes(res);
                resDirs.add(res);
            }
            Path rTxt = dir.resolve("R.txt");
            // A library with a missing or empty R.txt gets no R class of its own.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                libraryRs.put(manifestPackage(dir.resolve("AndroidManifest.xml")), rTxt);
            }
        }
        // Test AARs only add classes to test-classes; their res and R.txt are never linked.
        for (Path aar : list(target.resolve("aars-test"))) {
            unpackAar(aar, target.resolve("aar"), target.resolve("test-classes"));
        }

        Path rDir = target.resolve("r");
        Files.createDirectories(rDir);
        Files.createDirectories(gen);
        // -m with -J writes the app's R.java under its package path, and --output-text-symbols
        // puts R.txt in target/r for the library step. --auto-add-overlay lets library res add
        // resources the app lacks. The app's res is the first -S, so aapt's left-to-right
        // precedence lets it win on clashes.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-J", gen.toString(), "--output-text-symbols", rDir.toString(),
                "-F", resApk.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // A nonzero exit stops the build before any library R is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Every library keeps its own R: its R.txt names its symbols, the app's gives their ids.
        Map<String, String> ids = new HashMap<>();
        // A line is type, class, name, value, e.g. int id toolbar 0x7f0a0001; the limit of 4 keeps
        // a spaced int[] value such as { 0x1, 0x2 } whole. The key is class plus name, e.g. "id
        // toolbar", and maps to the whole app line.
        for (String line : Files.readAllLines(rDir.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], line);
        }
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, Path> lib : libraryRs.entrySet()) {
            // Package a.b writes gen/a/b/R.java.
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, rJava(lib.getKey(), Files.readAllLines(lib.getValue()), ids));
            sources.add(file.toString());
        }
        // The app's R.java was written by aapt at a fixed path, which must match the package in
        // the app's manifest.
        sources.add(gen.resolve("com/elrevia/elrevia/R.java").toString());

        List<String> javac = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "-d", classes.toString()));
        javac.addAll(sources);
        // Null streams make javac use System.in, out and err. The R classes land in target/classes
        // beside the unpacked library classes.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting makes the AAR order, and so which duplicate package wins, the same for the
            // same files; a missing folder gives an empty list.
            return s.sorted().collect(Collectors.toList());
        }
    }

    /** Unzips the AAR and its classes.jar and libs/*.jar into the class folder. */
    static Path unpackAar(Path aar, Path into, Path classes) throws IOException {
        // Only a trailing .aar is stripped, so foo.aar unpacks to aar/foo.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = into.resolve(name);
        unzip(Files.newInputStream(aar), dir);
        // classes.jar and every .jar in libs/ merge into one class folder, where later jars
        // overwrite same-named files; a missing classes.jar is skipped.
        List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
        jars.addAll(list(dir.resolve("libs")));
        for (Path jar : jars) {
            if (Files.exists(jar) && jar.toString().endsWith(".jar")) unzip(Files.newInputStream(jar), classes);
        }
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Skips entries whose normalized path leaves dir, and jar manifests and signature
                // files, which would overwrite one another in the merged folder.
                if (!out.startsWith(dir) || e.getName().matches("META-INF/.*\\.(SF|RSA|DSA|MF)")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The three rewrites that aapt 10 needs in the libraries' res. */
    static void fixLibraryRes(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // DOTALL and the lazy .*? make each match exactly one declare-styleable block, even across
        // lines.
        Pattern styleable = Pattern.compile("(<declare-styleable.*?</declare-styleable>)", Pattern.DOTALL);
        for (Path xml : xmls) {
            String text = Files.readString(xml, StandardCharsets.UTF_8);
            // First rewrite: <id name="x"/> becomes <item type="id" name="x"/>.
            String fixed = text.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            Matcher m = styleable.matcher(fixed);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Second rewrite, inside styleables only: an android: attr loses its format in
                // either attribute order. For example, <attr name="android:textSize"
                // format="dimension"/> becomes <attr name="android:textSize"/>.
                String block = m.group(1)
                        .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                // quoteReplacement keeps any $ or backslash in the block literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(block));
            }
            m.appendTail(sb);
            fixed = sb.toString();
            // Third rewrite, in layout and layout-* folders: "@id/ becomes "@+id/, which declares
            // the id where it is used.
            if (xml.getParent().getFileName().toString().startsWith("layout")) {
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            if (!fixed.equals(text)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." in the manifest text; a manifest without one stops the
        // build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** R.java for one library: the symbols of its R.txt with the ids of the app's R.txt. */
    static String rJava(String pkg, List<String> symbols, Map<String, String> ids) {
        // TreeMap orders the nested type classes by name.
        Map<String, StringBuilder> types = new java.util.TreeMap<>();
        for (String line : symbols) {
            String[] f = line.split(" ", 4);
            String linked = ids.get(f[1] + " " + f[2]);
            // Symbols missing from the app's link are left out.
            if (linked == null) continue;
            String[] l = linked.split(" ", 4);
            // Type and value come from the app's line. An int[] has its braces stripped and
            // rewrapped, so an empty { } gives {  }, which is still a valid initializer.
            String value = l[0].equals("int[]") ? "{ " + l[3].replaceAll("[{}]", "").trim() + " }" : l[3];
            // Example: library line int id toolbar 0x7f0a0001 and app line int id toolbar
            // 0x7f0b0042 give public static final int toolbar = 0x7f0b0042; in class id.
            types.computeIfAbsent(f[1], t -> new StringBuilder())
                    .append("    public static final ").append(l[0]).append(' ').append(f[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }

    /** The plugin is built for the shaded compiler; kotlin-maven-plugin runs the unshaded one. */
    static void relocatePlugin(Path in, Path out) throws IOException {
        String from = "org/jetbrains/kotlin/com/intellij/";
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Maps org/jetbrains/kotlin/com/intellij/X to com/intellij/X; other names pass
                // unchanged.
                return name.startsWith(from) ? "com/intellij/" + name.substring(from.length()) : name;
            }
        };
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                byte[] bytes = zip.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 keep the existing frames and max sizes, which stay valid because
                    // only names change.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // Directory entries were dropped above, and each file gets a fresh entry with only
                // its name; non-class files are copied byte for byte.
                jar.putNextEntry(new ZipEntry(e.getName()));
                jar.write(bytes);
                jar.closeEntry();
            }
        }
    }
}
