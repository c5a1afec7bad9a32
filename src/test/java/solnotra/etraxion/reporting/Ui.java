package solnotra.etraxion.reporting;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens the Report Builder window, finds its menu items, and answers the modal dialogs that a menu
 * item opens (file choosers get a file, questions get "Yes"/"OK").
 */
class Ui {

  static ReportBuilderMain openWindow() throws Exception {
    AtomicReference<ReportBuilderMain> app = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> app.set(new ReportBuilderMain(20)));
    return app.get();
  }

  static DataTable table(ReportBuilderMain app) throws Exception {
    java.lang.reflect.Field f = ReportBuilderMain.class.getDeclaredField("table");
    f.setAccessible(true);
    return (DataTable) f.get(app);
  }

  static AbstractButton find(Container root, String text) {
    for (Component c : root.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton b = find((Container) c, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * Clicks the menu item with this text on the event thread, answering each modal dialog it opens: a file chooser
   * is given the file, any other dialog gets its "Yes" or "OK" button pressed.
   */
  static void click(ReportBuilderMain app, String text, File file) throws Exception {
    AbstractButton item = find(app.getRootPane(), text);
    Thread answerer = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          Thread.sleep(100);
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
              if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                answer((JDialog) w, file);
              }
            }
          });
        } catch (InterruptedException e) {
          return;
        } catch (Exception ignored) {
        }
      }
    });
    answerer.setDaemon(true);
    answerer.start();
    SwingUtilities.invokeAndWait(item::doClick);
    answerer.interrupt();
  }

  private static void answer(JDialog dialog, File file) {
    JFileChooser chooser = findChooser(dialog.getContentPane());
    if (chooser != null) {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
      return;
    }
    AbstractButton yes = find(dialog.getContentPane(), "Yes");
    if (yes == null) {
      yes = find(dialog.getContentPane(), "OK");
    }
    if (yes != null) {
      yes.doClick();
    }
  }

  private static JFileChooser findChooser(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof JFileChooser) {
        return (JFileChooser) c;
      }
      if (c instanceof Container) {
        JFileChooser f = findChooser((Container) c);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }
}
