// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;

/**
 * The footer of a window: a text on the left and a status text on the right.
 */
public class BalfFooter extends JPanel {

  private final JLabel text = new JLabel(" ");
  private final JLabel status = new JLabel(" ");

  /**
   * @param background the background
   * @param foreground the text colour
   */
  public BalfFooter(Color background, Color foreground) {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
    add(text, BorderLayout.WEST);
    add(status, BorderLayout.EAST);
    setColours(background, foreground);
  }

  /**
   * @param html the main (left) text, may be HTML
   */
  public void setText(String html) {
    text.setText(html);
  }

  /**
   * @param text the status (right) text
   */
  public void setStatusText(String text) {
    status.setText(text);
  }

  /**
   * @param background the background
   * @param foreground the text colour
   */
  public void setColours(Color background, Color foreground) {
    setBackground(background);
    text.setForeground(foreground);
    status.setForeground(foreground);
  }
}
