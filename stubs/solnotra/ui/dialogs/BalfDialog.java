// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import java.awt.Color;

/**
 * A dialog with a coloured title strip above its content (left out in system-UI mode).
 */
public class BalfDialog extends JDialog {

  private final JLabel titleLabel;
  private final JMenuBar titleStrip = new JMenuBar();

  /**
   * @param parent the owner, or null
   * @param title  the title
   * @param modal  whether it blocks until closed
   */
  public BalfDialog(JFrame parent, String title, boolean modal) {
    super(parent, title, modal);
    titleLabel = new JLabel(title);
    titleLabel.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
    titleStrip.add(titleLabel);
    if (!BalfLafManager.getInstance().isSystemUI()) {
      setJMenuBar(titleStrip);
    }
  }

  @Override
  public void setTitle(String title) {
    super.setTitle(title);
    if (titleLabel != null) {
      titleLabel.setText(title);
    }
  }

  /**
   * Shows or hides the dialog. A dialog shown before it was ever sized is packed and centred on its owner first.
   *
   * @param b true to show
   */
  @Override
  public void setVisible(boolean b) {
    if (b && getWidth() == 0 && getHeight() == 0) {
      pack();
      setLocationRelativeTo(getOwner());
    }
    super.setVisible(b);
  }

  /**
   * @param background the background of the title strip
   * @param foreground the text colour of the title strip
   */
  public void setTitleBarColours(Color background, Color foreground) {
    titleStrip.setBackground(background);
    titleLabel.setForeground(foreground);
  }

  /**
   * Makes Enter press the button.
   *
   * @param b the button
   */
  public void setSubmitButton(JButton b) {
    getRootPane().setDefaultButton(b);
  }

  /**
   * Sizes a dialog, centres it on this one and shows it; a modal dialog blocks until it is closed.
   *
   * @param dialog the dialog
   * @param width  the width
   * @param height the height
   */
  public void openDialog(JDialog dialog, int width, int height) {
    dialog.setSize(width, height);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }
}
