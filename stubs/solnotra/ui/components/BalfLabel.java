// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JLabel;
import java.awt.Color;

/**
 * A label.
 */
public class BalfLabel extends JLabel {

  /**
   * @param text       the text
   * @param foreground the text colour
   */
  public BalfLabel(String text, Color foreground) {
    super(text);
    setForeground(foreground);
  }
}
