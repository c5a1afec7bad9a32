// Stand-in for the author's solnotra.helpers library (cannot be had): a plain replacement that uses java.awt.Desktop where supported and does nothing elsewhere.
package solnotra.helpers;

import java.awt.Desktop;

/**
 * macOS application menu hooks, through java.awt.Desktop.
 */
public class macOS {

  private static boolean supports(Desktop.Action action) {
    return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
  }

  /**
   * Installs the application menu's About handler.
   */
  public static void addAboutDialog(Runnable handler) {
    if (supports(Desktop.Action.APP_ABOUT)) {
      Desktop.getDesktop().setAboutHandler(e -> handler.run());
    }
  }

  /**
   * Installs the application menu's Preferences handler.
   */
  public static void addPreferencesDialog(Runnable handler) {
    if (supports(Desktop.Action.APP_PREFERENCES)) {
      Desktop.getDesktop().setPreferencesHandler(e -> handler.run());
    }
  }

  /**
   * Installs the Quit handler; the handler itself ends the program.
   */
  public static void addQuitHandler(Runnable handler) {
    if (supports(Desktop.Action.APP_QUIT_HANDLER)) {
      Desktop.getDesktop().setQuitHandler((e, response) -> {
        handler.run();
        // Reached only when the handler did not end the program.
        response.cancelQuit();
      });
    }
  }

  /**
   * java.awt.Desktop cannot change the application menu, so this does nothing.
   */
  public static void setAllowMenuMutation(boolean allow) {
  }

  /**
   * java.awt.Desktop cannot change the application menu, so this does nothing.
   */
  public static void addApplicationMenuSeparator() {
  }

  /**
   * java.awt.Desktop cannot change the application menu, so this does nothing.
   */
  public static void addApplicationMenuItem(String text, Runnable action) {
  }
}
