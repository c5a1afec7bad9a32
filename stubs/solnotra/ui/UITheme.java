// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A theme: the colours of the title bar, menu bar and footer, kept in a plain properties file of
 * {@code #RRGGBB} values under the keys TITLE_BAR_BACKGROUND, TITLE_BAR_FOREGROUND, MENU_BAR_BACKGROUND,
 * MENU_BAR_FOREGROUND, FOOTER_BACKGROUND and FOOTER_FOREGROUND. A missing key keeps the window's own colour.
 */
public class UITheme {

  private final Properties colours;

  private UITheme(Properties colours) {
    this.colours = colours;
  }

  /**
   * Reads a theme file.
   *
   * @param path the file
   * @return the theme
   * @throws IOException when the file cannot be read
   */
  public static UITheme loadFromFile(String path) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
    }
    return new UITheme(p);
  }

  /**
   * Writes the theme to a file.
   *
   * @param path the file
   * @throws IOException when the file cannot be written
   */
  public void saveToFile(String path) throws IOException {
    try (OutputStream out = new FileOutputStream(path)) {
      colours.store(out, null);
    }
  }

  /**
   * Gets a colour of the theme.
   *
   * @param key the key, e.g. TITLE_BAR_BACKGROUND
   * @return the colour, or null when the theme does not set it
   */
  public Color getColour(String key) {
    String v = colours.getProperty(key);
    return v == null ? null : Color.decode(v.trim());
  }
}
