/*
 * Stand-in for a JDK 8's platform classes (rt.jar), which can't be had here: javac 8 needs them as
 * its boot class path. This program copies the release-8 entries of the running JDK's
 * lib/ct.sym (those whose first path segment contains the character 8, such as
 * 87/java.base/java/lang/Object.sig) to <outdir>/java/lang/Object.class and so on, and sets each
 * class file's major version to 52 (Java 8).
 *
 * Run: java stubs/Java8Platform.java <outdir>
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Java8Platform {

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: java stubs/Java8Platform.java <outdir>");
      System.exit(2);
    }
    Path out = Paths.get(args[0]);
    Path ctSym = Paths.get(System.getProperty("java.home"), "lib", "ct.sym");
    int count = 0;
    try (ZipFile zip = new ZipFile(ctSym.toFile())) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        String[] parts = entry.getName().split("/", 3);
        // parts: release letters, module, class path
        if (entry.isDirectory() || parts.length < 3 || !parts[0].contains("8")
            || !parts[2].endsWith(".sig")) {
          continue;
        }
        byte[] bytes;
        try (InputStream in = zip.getInputStream(entry)) {
          bytes = in.readAllBytes();
        }
        bytes[6] = 0x00;
        bytes[7] = 0x34;
        Path target = out.resolve(parts[2].substring(0, parts[2].length() - ".sig".length()) + ".class");
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        count++;
      }
    }
    System.out.println("Java8Platform: wrote " + count + " class files to " + out);
  }
}
