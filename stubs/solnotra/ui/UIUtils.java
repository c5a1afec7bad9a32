// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui;

import javax.swing.UIManager;
import java.awt.Color;

/**
 * UI helpers.
 */
public class UIUtils {

  /**
   * @return the selection colour of the look and feel
   */
  public static Color getAccentColour() {
    Color c = UIManager.getColor("Table.selectionBackground");
    if (c == null) {
      return new Color(0, 120, 215);
    }
    return new Color(c.getRGB());
  }
}
