// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
// The author's online message service cannot be had either, so this stand-in checks nothing and shows nothing.
package solnotra.ui;

import javax.swing.JFrame;

/**
 * Stand-in for the author's message service: shows nothing.
 */
public class BalfMessageChecker {

  /**
   * Does nothing: there is no message service to ask.
   *
   * @param parent  the window a message would be shown over
   * @param appName the application name
   */
  public static void checkForMessage(JFrame parent, String appName) {
  }
}
