// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui;

import javax.swing.JOptionPane;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the look-and-feel state shared by every window: system UI, dark mode and the theme.
 */
public class BalfLafManager {

  /**
   * Called with the new state each time dark mode is switched.
   */
  public interface DarkModeListener {
    void darkModeChanged(boolean enabled);
  }

  private static BalfLafManager instance;

  private boolean systemUI = false;
  private boolean darkMode = false;
  private UITheme theme;
  private final List<DarkModeListener> darkModeListeners = new ArrayList<>();
  private final List<Consumer<UITheme>> themeListeners = new ArrayList<>();

  /**
   * Gets the single instance.
   *
   * @return the manager
   */
  public static synchronized BalfLafManager getInstance() {
    if (instance == null) {
      instance = new BalfLafManager();
    }
    return instance;
  }

  /**
   * Sets whether windows use the plain system look instead of their own title bar and footer.
   *
   * @param useSystemUI true for the system look
   */
  public void setSystemUI(boolean useSystemUI) {
    systemUI = useSystemUI;
  }

  /**
   * @return true when the system look is used
   */
  public boolean isSystemUI() {
    return systemUI;
  }

  /**
   * @return true when dark mode is on
   */
  public boolean isDarkModeEnabled() {
    return darkMode;
  }

  /**
   * Switches dark mode on or off and tells every dark-mode listener.
   *
   * @param on the new state
   */
  public void toggleDarkMode(boolean on) {
    darkMode = on;
    for (DarkModeListener l : new ArrayList<>(darkModeListeners)) {
      l.darkModeChanged(on);
    }
  }

  /**
   * Adds a listener called on every dark-mode change.
   *
   * @param listener the listener
   */
  public void addDarkModeListener(DarkModeListener listener) {
    darkModeListeners.add(listener);
  }

  /**
   * @return the current theme, or null when there is none
   */
  public UITheme getTheme() {
    return theme;
  }

  /**
   * Sets or clears (null) the current theme and applies it to the windows.
   *
   * @param theme the theme or null
   */
  public void setTheme(UITheme theme) {
    this.theme = theme;
    for (Consumer<UITheme> l : new ArrayList<>(themeListeners)) {
      l.accept(theme);
    }
  }

  /**
   * Adds a listener called with the theme (or null) whenever it is set; windows use it to recolour.
   *
   * @param listener the listener
   */
  public void addThemeListener(Consumer<UITheme> listener) {
    themeListeners.add(listener);
  }

  /**
   * @return false: this replacement has no experimental features
   */
  public boolean isUsingExperimentalFeatures() {
    return false;
  }

  /**
   * @return the background colour of input widgets in dark mode
   */
  public Color getDarkColorInputBackground() {
    return new Color(60, 63, 65);
  }

  /**
   * Shows a modal message box.
   *
   * @param parent  the parent component
   * @param message the message
   * @param title   the title
   */
  public static void showAlert(Component parent, String message, String title) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Asks a modal yes/no question.
   *
   * @param parent  the parent component
   * @param message the question
   * @param title   the title
   * @return true when the answer is yes
   */
  public static boolean showConfirm(Component parent, String message, String title) {
    return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }
}
