// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.zpe.gui.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog whose content pane shows a changelog text.
 */
public class ZPEChangelogDialog extends JDialog {

  public ZPEChangelogDialog(JFrame owner, String text, String title) {
    super(owner, title);
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    scroll.setPreferredSize(new Dimension(600, 400));
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(scroll, BorderLayout.CENTER);
    pack();
  }
}
