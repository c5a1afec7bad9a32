// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.windows;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

/**
 * An undecorated window with the logo and texts, shown for a while at start-up.
 */
public class BalfSplashScreen extends JWindow {

  /**
   * @param title       the title
   * @param appName     the application name
   * @param copyright   the copyright line
   * @param loadingText the loading text
   * @param logo        the logo
   * @param background  the background
   * @param icon        the window icon, or null
   */
  public BalfSplashScreen(String title, String appName, String copyright, String loadingText, ImageIcon logo, Color background, ImageIcon icon) {
    JPanel content = new JPanel(new BorderLayout(10, 10));
    content.setBackground(background);
    content.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

    JLabel name = new JLabel(appName, logo, SwingConstants.CENTER);
    name.setHorizontalTextPosition(SwingConstants.CENTER);
    name.setVerticalTextPosition(SwingConstants.BOTTOM);
    name.setFont(name.getFont().deriveFont(Font.BOLD, 28f));
    name.setForeground(Color.white);
    content.add(name, BorderLayout.CENTER);

    JPanel texts = new JPanel(new GridLayout(0, 1));
    texts.setOpaque(false);
    for (String s : new String[]{loadingText, copyright}) {
      JLabel l = new JLabel(s, SwingConstants.CENTER);
      l.setForeground(Color.white);
      texts.add(l);
    }
    content.add(texts, BorderLayout.SOUTH);

    setContentPane(content);
    if (icon != null) {
      setIconImage(icon.getImage());
    }
    setSize(450, 300);
    setLocationRelativeTo(null);
  }

  /**
   * Shows the splash for the given time, then closes it. Off the event thread the call returns once it is closed.
   *
   * @param millis the time in milliseconds
   * @throws InterruptedException when the wait is interrupted
   */
  public void showFor(int millis) throws InterruptedException {
    setVisible(true);
    if (SwingUtilities.isEventDispatchThread()) {
      Timer timer = new Timer(millis, e -> dispose());
      timer.setRepeats(false);
      timer.start();
    } else {
      Thread.sleep(millis);
      dispose();
    }
  }
}
