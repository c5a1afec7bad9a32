// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JTextField;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The search box of a title bar or menu bar, with an optional placeholder.
 */
public class BalfSearchBox extends JTextField {

  private String placeholder;

  /**
   * An empty search box.
   */
  public BalfSearchBox() {
    super(20);
  }

  /**
   * Sets the grey hint shown while the box is empty.
   *
   * @param text the hint
   */
  public void setPlaceholder(String text) {
    placeholder = text;
    repaint();
  }

  /**
   * A preferred size set before the box was laid out may carry a height of 0; the box keeps its own height then.
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    int own = getUI().getPreferredSize(this).height;
    if (d.height < own) {
      d = new Dimension(d.width, own);
    }
    return d;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Placeholder.paint(this, g, placeholder);
  }
}
