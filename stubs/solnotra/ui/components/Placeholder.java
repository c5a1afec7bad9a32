// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.text.JTextComponent;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * Draws a grey hint in a text field while it is empty.
 */
final class Placeholder {

  private Placeholder() {
  }

  static void paint(JTextComponent field, Graphics g, String text) {
    if (text == null || field.getDocument().getLength() > 0) {
      return;
    }
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(Color.GRAY);
    g2.setFont(field.getFont());
    FontMetrics fm = g2.getFontMetrics();
    Insets in = field.getInsets();
    g2.drawString(text, in.left, (field.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    g2.dispose();
  }
}
