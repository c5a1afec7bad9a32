// Stand-in for the author's solnotra.helpers library (cannot be had): plain Java replacements with only the members eTraxion calls.
package solnotra.helpers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * File reading and writing helpers.
 */
public class FileHelperFunctions {

  /**
   * Writes text (UTF-8) to the file, appending or replacing its content.
   */
  public static void writeFile(String path, String text, boolean append) throws IOException {
    if (append) {
      Files.writeString(Path.of(path), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } else {
      Files.writeString(Path.of(path), text, StandardCharsets.UTF_8);
    }
  }

  /**
   * The whole file as UTF-8 text.
   */
  public static String readFileAsString(String path) throws IOException {
    return Files.readString(Path.of(path), StandardCharsets.UTF_8);
  }

  /**
   * The whole file as text in the given charset.
   */
  public static String readFileAsString(String path, String charset) throws IOException {
    return Files.readString(Path.of(path), Charset.forName(charset));
  }

  /**
   * The whole file as bytes.
   */
  public static byte[] readFile(String path) throws IOException {
    return Files.readAllBytes(Path.of(path));
  }

  /**
   * Writes the bytes to the file, replacing its content.
   */
  public static void writeByteFile(String path, byte[] data) throws IOException {
    Files.write(Path.of(path), data);
  }
}
