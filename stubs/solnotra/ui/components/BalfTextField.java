// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JTextField;
import java.awt.Color;
import java.awt.Graphics;

/**
 * A text field with an optional placeholder.
 */
public class BalfTextField extends JTextField {

  private String placeholder;

  /**
   * @param foreground the text colour
   */
  public BalfTextField(Color foreground) {
    super();
    setForeground(foreground);
  }

  /**
   * @param columns    the width in columns
   * @param foreground the text colour
   */
  public BalfTextField(int columns, Color foreground) {
    super(columns);
    setForeground(foreground);
  }

  /**
   * Sets the grey hint shown while the field is empty.
   *
   * @param text the hint
   */
  public void setPlaceholder(String text) {
    placeholder = text;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Placeholder.paint(this, g, placeholder);
  }
}
