package solnotra.etraxion.reporting;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import solnotra.etraxion.eTraxion;
import solnotra.ui.components.BalfSearchBox;

/**
 * Test helper: opens the Report Builder window as the start does, finds its menu items, and answers the modal
 * dialogs that an action opens (a file chooser gets a path, a password prompt a password, other dialogs the button
 * named by the answer, or "Yes"/"OK").
 */
class Ui {

  static ReportBuilderMain openWindow() throws Exception {
    new File(eTraxion.INSTALL_PATH).mkdirs(); // eTraxion.start makes it before any window opens
    return onEdt(() -> new ReportBuilderMain(20));
  }

  static DataTable table(ReportBuilderMain app) throws Exception {
    java.lang.reflect.Field f = ReportBuilderMain.class.getDeclaredField("table");
    f.setAccessible(true);
    return (DataTable) f.get(app);
  }

  static void addColumn(DataTable table, String name, String type, String data) {
    DataTable.DataColumn column = new DataTable.DataColumn("");
    column.setName(name);
    column.setTypeFromString(type);
    column.setData(data);
    table.addColumnData(column);
  }

  /**
   * Types the text into the window's search box, as a user does.
   */
  static void search(ReportBuilderMain app, String text) throws Exception {
    onEdt(() -> {
      BalfSearchBox box = find(app.getRootPane(), BalfSearchBox.class, null);
      box.setText(text);
      for (KeyListener l : box.getKeyListeners()) {
        l.keyReleased(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
      }
      return null;
    });
  }

  /**
   * Runs the code on the event thread and waits for its result.
   */
  static <T> T onEdt(Callable<T> code) throws Exception {
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = code.call();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Clicks the window's menu item with this text, answering the dialogs it opens.
   */
  static List<String> click(ReportBuilderMain app, String text, String answer) throws Exception {
    AbstractButton item = find(app.getRootPane(), AbstractButton.class, text);
    return answering(answer, () -> {
      item.doClick();
      return null;
    });
  }

  /**
   * Runs the action on the event thread while each modal dialog it opens is answered; gives the dialogs' titles.
   */
  static List<String> answering(String answer, Callable<?> action) throws Exception {
    List<String> titles = new CopyOnWriteArrayList<>();
    Thread answerer = new Thread(() -> {
      try {
        while (true) {
          Thread.sleep(50);
          for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
              Dialog d = (Dialog) w;
              titles.add(d.getTitle());
              SwingUtilities.invokeAndWait(() -> answer(d, answer));
              while (d.isShowing()) {
                Thread.sleep(20);
              }
            }
          }
        }
      } catch (Exception stopped) {
      }
    });
    answerer.setDaemon(true);
    answerer.start();
    try {
      onEdt(action);
    } finally {
      answerer.interrupt();
      answerer.join();
    }
    return titles;
  }

  private static void answer(Dialog dialog, String answer) {
    JFileChooser chooser = find(dialog, JFileChooser.class, null);
    JPasswordField password = find(dialog, JPasswordField.class, null);
    AbstractButton button = answer == null ? null : find(dialog, AbstractButton.class, answer);
    if (button == null) {
      button = find(dialog, AbstractButton.class, "Yes");
    }
    if (chooser != null) {
      chooser.setSelectedFile(new File(answer));
      chooser.approveSelection();
      return;
    }
    if (password != null) {
      password.setText(answer);
    }
    if (button == null) {
      button = find(dialog, AbstractButton.class, "OK");
    }
    if (button != null) {
      button.doClick();
    } else {
      dialog.dispose();
    }
  }
}
