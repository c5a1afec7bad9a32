// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JTextArea;
import java.awt.Color;

/**
 * A text area.
 */
public class BalfTextArea extends JTextArea {

  /**
   * @param text       the text
   * @param foreground the text colour
   */
  public BalfTextArea(String text, Color foreground) {
    super(text);
    setForeground(foreground);
  }

  /**
   * @param rows       the rows
   * @param columns    the columns
   * @param foreground the text colour
   */
  public BalfTextArea(int rows, int columns, Color foreground) {
    super(rows, columns);
    setForeground(foreground);
  }
}
