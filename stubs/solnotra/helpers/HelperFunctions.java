// Stand-in for the author's solnotra.helpers library (cannot be had): plain Java replacements with only the members eTraxion calls.
package solnotra.helpers;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * General helper functions used across eTraxion.
 */
public class HelperFunctions {

  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  /**
   * Signals a command-line flag without its value. generateArgumentMap keeps such a flag as a bare
   * switch instead, so it does not throw this.
   */
  public static class NoArgumentValueProvided extends Exception {
    public NoArgumentValueProvided(String message) {
      super(message);
    }
  }

  /**
   * Maps the command-line arguments: each argument starting with "-" becomes a key, and its value
   * is the next argument when that one is not a flag (otherwise ""). So "--version --json" gives
   * the keys "--version" and "--json".
   */
  public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-")) {
        String key = args[i];
        String value = "";
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          value = args[i + 1];
          i++;
        }
        map.put(key, value);
      }
    }
    return map;
  }

  /**
   * True when running on macOS.
   */
  public static boolean isMac() {
    return System.getProperty("os.name", "").toLowerCase().contains("mac");
  }

  /**
   * True when the operating system uses a dark appearance; false where that cannot be known.
   */
  public static boolean isDarkMode() {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.contains("mac")) {
      return runCommand("defaults", "read", "-g", "AppleInterfaceStyle").trim().equalsIgnoreCase("dark");
    } else if (os.contains("win")) {
      return runCommand("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme").contains("0x0");
    } else {
      return runCommand("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("dark");
    }
  }

  /**
   * Runs a short system query and returns what it printed, or "" when it cannot be run.
   */
  private static String runCommand(String... command) {
    try {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      if (!p.waitFor(3, TimeUnit.SECONDS)) {
        p.destroy();
        return "";
      }
      return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException | InterruptedException e) {
      return "";
    }
  }

  /**
   * Prints n empty lines.
   */
  public static void printBlankLines(int n) {
    for (int i = 0; i < n; i++) {
      System.out.println();
    }
  }

  /**
   * Loads a properties file.
   */
  public static Properties readProperties(String path) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
    }
    return p;
  }

  /**
   * A whole number read from text, or 0 when the text is not a number. "3.0" gives 3.
   */
  public static int stringToInteger(String s) {
    if (s == null) {
      return 0;
    }
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return (int) stringToDouble(s);
    }
  }

  /**
   * A number read from text, or 0 when the text is not a number.
   */
  public static double stringToDouble(String s) {
    if (s == null) {
      return 0;
    }
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Opens the URL in the desktop browser. Throws where there is no desktop browser.
   */
  public static void openWebsite(String url) throws URISyntaxException, IOException {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      throw new IOException("No desktop browser is available.");
    }
    Desktop.getDesktop().browse(new URI(url));
  }

  /**
   * The text of a classpath resource such as "/files/etraxion_changelog.txt".
   */
  public static String getResource(String path) throws IOException {
    try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
      if (in == null) {
        throw new IOException("Resource not found: " + path);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The first installed font family of a list of common sans-serif fonts, or the logical
   * "SansSerif" font when none is installed.
   */
  public static String getBestAvailableFont(boolean flag) {
    List<String> installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    for (String name : new String[]{"Instrument Sans", "Segoe UI", "Helvetica Neue", "Ubuntu", "Noto Sans", "DejaVu Sans", "Liberation Sans", "Arial"}) {
      if (installed.contains(name)) {
        return name;
      }
    }
    return Font.SANS_SERIF;
  }

  /**
   * The per-user application data folder for sub (e.g. ~/.local/share/sub on Linux,
   * ~/Library/Application Support/sub on macOS, %APPDATA%\sub on Windows), or the fallback when the
   * base folder is unknown. The folder is not created.
   */
  public static File getAppDataDirectory(String sub, String fallback) {
    String os = System.getProperty("os.name", "").toLowerCase();
    String home = System.getProperty("user.home");
    String base = null;
    if (os.contains("win")) {
      base = System.getenv("APPDATA");
    } else if (os.contains("mac")) {
      base = home == null ? null : home + "/Library/Application Support";
    } else {
      String xdg = System.getenv("XDG_DATA_HOME");
      base = xdg != null && !xdg.isEmpty() ? xdg : home == null ? null : home + "/.local/share";
    }
    if (base == null) {
      return new File(fallback);
    }
    return new File(base, sub);
  }

  /**
   * Pads s with spaces, or cuts it, to exactly length characters.
   */
  public static String padString(String s, int length) {
    StringBuilder sb = new StringBuilder(s == null ? "" : s);
    while (sb.length() < length) {
      sb.append(' ');
    }
    return sb.substring(0, length);
  }

  /**
   * Encrypts the bytes with AES/GCM under the key; the random IV is stored in front.
   */
  public static byte[] writeEncryptedObject(byte[] data, String key) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(data);
    byte[] out = new byte[IV_LENGTH + encrypted.length];
    System.arraycopy(iv, 0, out, 0, IV_LENGTH);
    System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
    return out;
  }

  /**
   * Decrypts what writeEncryptedObject made. A wrong key or damaged data throws
   * (the GCM tag does not match).
   */
  public static byte[] readEncryptedObject(byte[] data, String key) throws GeneralSecurityException {
    if (data.length < IV_LENGTH) {
      throw new GeneralSecurityException("The data is not encrypted.");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
    return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
  }

  /**
   * The key text hashed with SHA-256, so a key of any characters gives a valid AES key.
   */
  private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(hash, "AES");
  }
}
