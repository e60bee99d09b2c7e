import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: puts the AARs' classes on the class paths, compiles
 * the app's and the libraries' resources with aapt (v1) into R and a resource package, and writes
 * the test config Robolectric reads.
 * Arguments: project directory, build directory, framework-res.apk.
 */
public class BuildResources {
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path frameworkRes = Path.of(args[2]);
        Path aars = target.resolve("aars");
        Path libraryRes = target.resolve("aar-res");
        deleteTree(libraryRes);
        List<String> packages = new ArrayList<>();
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkRes.toString(),
            "-S", project.resolve("src/main/res").toString()));
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        for (String scope : new String[] {"compile", "runtime", "test"}) {
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            Path classesOut = target.resolve("test".equals(scope) ? "test-classes" : "classes");
            try (Stream<Path> files = Files.list(dir)) {
                for (Path aar : files.sorted().toList()) {
                    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                    String pkg = unpackAar(aar, classesOut, libraryRes.resolve(name));
                    if (!"test".equals(scope) && pkg != null && !packages.contains(pkg)) {
                        packages.add(pkg);
                        Path res = libraryRes.resolve(name).resolve("res");
                        if (Files.isDirectory(res)) {
                            command.add("-S");
                            command.add(res.toString());
                        }
                    }
                }
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("kcb.ap_");
        command.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
            + "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    /** Expands classes.jar and libs/*.jar into classesOut, res/ and the manifest into resOut; returns the package. */
    private static String unpackAar(Path aar, Path classesOut, Path resOut) throws IOException {
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    expandJar(new ZipInputStream(new NonClosing(zip)), classesOut);
                } else if (name.equals("AndroidManifest.xml")) {
                    String manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) {
                        pkg = m.group(1);
                    }
                } else if (name.startsWith("res/")) {
                    Path out = resOut.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.readAllBytes();
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        String text = new String(bytes, StandardCharsets.UTF_8)
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        bytes = text.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                }
            }
        }
        return pkg;
    }

    private static void expandJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path file = out.resolve(entry.getName()).normalize();
            Files.createDirectories(file.getParent());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            jar.transferTo(bytes);
            Files.write(file, bytes.toByteArray());
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : paths.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(path);
            }
        }
    }

    /** Keeps the outer AAR stream open while a nested jar is read from it. */
    private static final class NonClosing extends java.io.FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
