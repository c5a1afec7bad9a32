// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.zpe.gui.editor;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * A plain code editor: a code area, a Run button, and the printed output.
 */
public class ZPEEditor {

  /**
   * Opens the editor window. The flag is not used.
   */
  public static void StartEditor(boolean flag) {
    JFrame frame = new JFrame("ZPE Editor");
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    JTextArea code = new JTextArea();
    code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    JTextArea output = new JTextArea();
    output.setEditable(false);
    output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

    JButton run = new JButton("Run");
    run.addActionListener(e -> {
      // Captures what the code prints while it runs.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream original = System.out;
      System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
      String error = "";
      try {
        ZPEKit.interpret(new ZPERuntimeEnvironment(), code.getText(), new ZPEType[]{}, false, new HashMap<>(), false);
      } catch (Exception ex) {
        error = "Error: " + ex.getMessage();
      } finally {
        System.setOut(original);
      }
      output.setText(buffer.toString(StandardCharsets.UTF_8) + error);
    });

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(code), new JScrollPane(output));
    split.setResizeWeight(0.75);
    frame.getContentPane().add(split, BorderLayout.CENTER);
    frame.getContentPane().add(run, BorderLayout.SOUTH);
    frame.setSize(700, 500);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }
}
