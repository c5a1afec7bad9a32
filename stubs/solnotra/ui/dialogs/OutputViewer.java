// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.dialogs;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A window listing output lines. While a viewer is open, every line printed to System.out is also added to its
 * list and shown; it still reaches the console.
 */
public class OutputViewer extends JFrame {

  private static final List<OutputViewer> OPEN = new ArrayList<>();
  private static PrintStream console;
  private static PrintStream tee;

  private final List<String> lines;
  private final JTextArea area = new JTextArea();

  /**
   * @param lines the lines to show; printed lines are added to it while the viewer is open
   */
  public OutputViewer(List<String> lines) {
    super("Output Viewer");
    this.lines = lines;
    for (String line : lines) {
      area.append(line + "\n");
    }
    area.setEditable(false);
    add(new JScrollPane(area));
    setSize(700, 400);
    setLocationRelativeTo(null);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        open(OutputViewer.this);
      }

      @Override
      public void windowClosed(WindowEvent e) {
        close(OutputViewer.this);
      }
    });
  }

  private static synchronized void open(OutputViewer viewer) {
    if (OPEN.isEmpty()) {
      console = System.out;
      tee = new PrintStream(new LineTee(console), true, Charset.defaultCharset());
      System.setOut(tee);
    }
    OPEN.add(viewer);
  }

  private static synchronized void close(OutputViewer viewer) {
    OPEN.remove(viewer);
    if (OPEN.isEmpty() && System.out == tee) {
      System.setOut(console);
    }
  }

  /**
   * Adds a printed line to the lists of the open viewers (each list once) and shows it. Runs on the event thread.
   */
  private static void deliver(String line) {
    List<OutputViewer> viewers;
    synchronized (OutputViewer.class) {
      viewers = new ArrayList<>(OPEN);
    }
    Set<List<String>> added = Collections.newSetFromMap(new IdentityHashMap<>());
    for (OutputViewer v : viewers) {
      if (added.add(v.lines)) {
        v.lines.add(line);
      }
      v.area.append(line + "\n");
    }
  }

  /**
   * Passes every byte on to the console and cuts the bytes into lines for the viewers.
   */
  private static class LineTee extends OutputStream {

    private final PrintStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    LineTee(PrintStream out) {
      this.out = out;
    }

    @Override
    public synchronized void write(int b) {
      out.write(b);
      if (b == '\n') {
        String line = buffer.toString(Charset.defaultCharset());
        buffer.reset();
        String shown = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        SwingUtilities.invokeLater(() -> deliver(shown));
      } else {
        buffer.write(b);
      }
    }

    @Override
    public void flush() {
      out.flush();
    }
  }
}
