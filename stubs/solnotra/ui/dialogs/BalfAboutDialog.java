// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.dialogs;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

/**
 * An about box: the logo, the message and an extra button beside Close.
 */
public class BalfAboutDialog extends BalfDialog {

  /**
   * @param parent      the owner
   * @param appName     the application name
   * @param message     the message, lines separated by \n
   * @param extraButton a button shown beside Close
   * @param logo        the logo
   * @param background  the background
   * @param foreground  the text colour
   */
  public BalfAboutDialog(JFrame parent, String appName, String message, JButton extraButton, ImageIcon logo, Color background, Color foreground) {
    super(parent, "About " + appName, true);
    setTitleBarColours(background, foreground);

    JPanel content = new JPanel(new BorderLayout(10, 10));
    content.setBackground(background);
    content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

    content.add(new JLabel(logo), BorderLayout.NORTH);

    JTextArea text = new JTextArea(message);
    text.setEditable(false);
    text.setOpaque(false);
    text.setForeground(foreground);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    content.add(text, BorderLayout.CENTER);

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    buttons.add(extraButton);
    buttons.add(closeButton);
    content.add(buttons, BorderLayout.SOUTH);

    setContentPane(content);
    setSubmitButton(closeButton);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }
}
