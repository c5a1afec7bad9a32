// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

/**
 * The engine's build information and log.
 */
public class ZPE {

  /**
   * The engine's build number.
   */
  public static int getBuildVersion() {
    return 1;
  }

  /**
   * The engine's build date.
   */
  public static String getBuildDate() {
    return "01-07-2026";
  }

  /**
   * The engine's build time.
   */
  public static String getBuildTime() {
    return "00:00:00";
  }

  /**
   * Prints the message.
   */
  public static void log(String message) {
    System.out.println(message);
  }
}
