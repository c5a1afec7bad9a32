// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JPasswordField;
import java.awt.Color;
import java.awt.Graphics;

/**
 * A password field with an optional placeholder.
 */
public class BalfPasswordField extends JPasswordField {

  private String placeholder;

  /**
   * @param foreground the text colour
   */
  public BalfPasswordField(Color foreground) {
    super();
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
