// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

/**
 * The title bar of a window: icon and title, a clickable label, search boxes, buttons on the right and a close button
 * (in system-UI mode only the label, search boxes and buttons).
 */
public class BalfTitleBar extends JPanel {

  /**
   * Called when the label is clicked.
   */
  public interface LabelListener {
    void labelClicked(MouseEvent e);
  }

  /**
   * A small icon button for the right-hand side of the title bar.
   */
  public static class rightPanelButton extends JButton {

    /**
     * @param icon the icon
     */
    public rightPanelButton(ImageIcon icon) {
      super(icon);
      setFocusable(false);
      setContentAreaFilled(false);
      setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }
  }

  private final JLabel titleLabel;
  private final JLabel label = new JLabel();
  private final JPanel centre = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
  private final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
  private final JButton closeButton = new JButton("\u2715");
  private LabelListener labelListener;
  private ActionListener closeListener;
  private MouseEvent pendingClick;
  private final Timer clickTimer;

  /**
   * @param title      the window title
   * @param background the background
   * @param foreground the text colour
   * @param icon       the window icon, or null
   */
  public BalfTitleBar(String title, Color background, Color foreground, ImageIcon icon) {
    super(new BorderLayout());
    titleLabel = new JLabel(title, icon, JLabel.LEFT);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
    left.setOpaque(false);
    left.add(titleLabel);
    left.add(label);
    centre.setOpaque(false);
    right.setOpaque(false);

    closeButton.setFocusable(false);
    closeButton.setContentAreaFilled(false);
    closeButton.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    closeButton.addActionListener(e -> {
      if (closeListener != null) {
        closeListener.actionPerformed(e);
      } else {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
          w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
      }
    });
    right.add(closeButton);

    add(left, BorderLayout.WEST);
    add(centre, BorderLayout.CENTER);
    add(right, BorderLayout.EAST);
    if (BalfLafManager.getInstance().isSystemUI()) {
      // The system frame shows the title and the close button; the bar keeps the label and the search box.
      titleLabel.setVisible(false);
      closeButton.setVisible(false);
    } else {
      setColours(background, foreground);
    }

    // One click is passed on only once no second click followed, so a double click is not also taken as a single one.
    Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    clickTimer = new Timer(interval instanceof Integer ? (Integer) interval : 400, e -> labelListener.labelClicked(pendingClick));
    clickTimer.setRepeats(false);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (labelListener == null) {
          return;
        }
        if (e.getClickCount() >= 2) {
          clickTimer.stop();
          labelListener.labelClicked(e);
        } else {
          pendingClick = e;
          clickTimer.restart();
        }
      }
    });
  }

  /**
   * @param listener called with the MouseEvent when the label is clicked
   */
  public void setTitleBarLabelListener(LabelListener listener) {
    labelListener = listener;
  }

  /**
   * @param listener called when the close button is pressed
   */
  public void setCloseListener(ActionListener listener) {
    closeListener = listener;
  }

  /**
   * @return the close listener, or null
   */
  public ActionListener getCloseListener() {
    return closeListener;
  }

  /**
   * @return the label's text
   */
  public String getLabelText() {
    return label.getText();
  }

  /**
   * @param text the label's text
   */
  public void setLabelText(String text) {
    label.setText(text);
  }

  /**
   * Places a new search box in the middle of the title bar.
   *
   * @return the search box
   */
  public BalfSearchBox addSearchBox() {
    BalfSearchBox box = new BalfSearchBox();
    centre.add(box);
    revalidate();
    return box;
  }

  /**
   * Adds a button on the right, before the close button.
   *
   * @param b the button
   */
  public void addRightButton(rightPanelButton b) {
    right.add(b, right.getComponentCount() - 1);
    revalidate();
  }

  /**
   * @param background the background
   * @param foreground the text colour
   */
  public void setColours(Color background, Color foreground) {
    setBackground(background);
    titleLabel.setForeground(foreground);
    label.setForeground(foreground);
    closeButton.setForeground(foreground);
  }
}
