package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseFileTest {

  @TempDir
  Path dir;

  /**
   * Runs the code on the event thread and waits for it.
   */
  static <T> T onEdt(java.util.concurrent.Callable<T> code) throws Exception {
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

  static DataTable table(ReportBuilderMain rbm) throws Exception {
    Field f = ReportBuilderMain.class.getDeclaredField("table");
    f.setAccessible(true);
    return (DataTable) f.get(rbm);
  }

  static void addColumn(DataTable table, String name, String type, String data) {
    DataTable.DataColumn column = new DataTable.DataColumn("");
    column.setName(name);
    column.setTypeFromString(type);
    column.setData(data);
    table.addColumnData(column);
  }

  static List<String> describeColumns(DataTable table) {
    List<String> d = new ArrayList<>();
    for (DataTable.DataColumn c : table.getColumnData()) {
      d.add(c.getName() + "|" + c.getTypeAsString() + "|" + c.getData() + "|" + c.getFormattingRules());
    }
    return d;
  }

  /**
   * Answers modal dialogs until closed: types the password into a password field and presses OK,
   * and closes any other dialog (an alert). Keeps the titles of the dialogs it answered.
   */
  static class Answerer implements AutoCloseable {
    final List<String> titles = new CopyOnWriteArrayList<>();
    private volatile boolean stop = false;
    private final Thread thread;

    Answerer(String password) {
      thread = new Thread(() -> {
        try {
          while (!stop) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
              if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                Dialog d = (Dialog) w;
                titles.add(d.getTitle());
                SwingUtilities.invokeAndWait(() -> {
                  JPasswordField field = find(d, JPasswordField.class, null);
                  if (field != null) {
                    field.setText(password);
                    find(d, AbstractButton.class, "OK").doClick();
                  } else {
                    d.dispose();
                  }
                });
                while (d.isShowing()) {
                  Thread.sleep(20);
                }
              }
            }
          }
        } catch (Exception ignored) {
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    @Override
    public void close() throws InterruptedException {
      stop = true;
      thread.join();
    }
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

  @Test
  void aFullReportSurvivesSaveAndOpen() throws Exception {
    String path = dir.resolve("report.db").toString();

    ReportBuilderMain rbm = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(rbm);
      addColumn(table, "Name", "TEXT", "");
      addColumn(table, "Grade", "LIST", "[\"A\",\"B\"]");
      addColumn(table, "Target", "MAP", "{\"Yes\" : \"Well done {Name}\"}");
      addColumn(table, "Comment", "COMMENT_BANK", "{\"1\" : [\"Good work\"],\"2\" : [\"Try harder\"]}");
      addColumn(table, "Total", "CALCULATED", "1 + 2");
      addColumn(table, "Secret", "TEXT", "");
      table.getColumnData().get(1).setFormattingRules("[{\"rule\":\"= A\",\"theme\":\"success\",\"priority\":0}]");

      table.setValueAt("Ann", 0, 0);
      table.setValueAt("A", 0, 1);
      table.setValueAt("Yes", 0, 2);
      table.setValueAt("1", 0, 3);
      table.setAcceptedCommentBankComment(0, 3, "Good work");
      table.setValueAt("s1", 0, 5);
      ((javax.swing.table.DefaultTableModel) table.getModel()).addRow(new Object[6]);
      table.setValueAt("Bob", 1, 0);

      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
      rbm.template = "Report for {Name}";
      rbm.macros.put("Hello", "print(\"hi\")");
      rbm.getTitleBar().setLabelText("Year 9 Report");

      table.changeSelection(0, 5, false, false);
      table.hideSelectedColumns();
      return null;
    });
    List<String> expectedColumns = onEdt(() -> {
      List<String> d = describeColumns(table(rbm));
      d.add(table(rbm).hiddenColumnData.values().iterator().next().getName() + "|TEXT||");
      return d;
    });

    assertTrue(onEdt(() -> rbm.saveFile(path)));

    ReportBuilderMain opened = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      opened.openFile(path);
      return null;
    });

    onEdt(() -> {
      DataTable table = table(opened);
      assertEquals("Year 9 Report", opened.getTitleBar().getLabelText());
      assertEquals("Report for {Name}", opened.template);
      assertEquals("print(\"hi\")", opened.macros.get("Hello"));
      assertEquals(List.of("Name"), table.getPrimaryKeyColumns());
      // The hidden column comes back, as a visible one: openFile clears the hidden state.
      assertEquals(expectedColumns, describeColumns(table));
      assertEquals(2, table.getRowCount());
      assertEquals(List.of("Ann", "A", "Yes", "1", "s1"),
          List.of(table.getValueAt(0, 0), table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(0, 5)));
      assertEquals("Good work", table.getAcceptedCommentBankComment(0, 3));
      assertEquals("Bob", table.getValueAt(1, 0));
      assertFalse(table.hasChanges());
      assertEquals(path, opened.currentFile);
      return null;
    });
  }

  @Test
  void aPasswordProtectedFileOpensOnlyWithItsPassword() throws Exception {
    String path = dir.resolve("secret.db").toString();
    String protectedPath = dir.resolve("secret.pdb").toString();

    ReportBuilderMain rbm = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(rbm);
      addColumn(table, "Name", "TEXT", "");
      table.setValueAt("Ann", 0, 0);
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
      return null;
    });

    // File > Password Protect
    try (Answerer a = new Answerer("s3cret")) {
      onEdt(() -> {
        find(rbm.fileMenu, AbstractButton.class, "Password Protect").doClick();
        return null;
      });
    }
    assertTrue(onEdt(() -> rbm.saveFile(path)));
    assertTrue(new File(protectedPath).exists());
    assertFalse(new File(path).exists());

    // Opened with its password, then saved again: it must stay protected.
    ReportBuilderMain opened = open(protectedPath, "s3cret", 1);
    assertEquals("Ann", onEdt(() -> table(opened).getValueAt(0, 0)));
    assertTrue(onEdt(() -> opened.saveFile(opened.currentFile)));
    ReportBuilderMain reopened = open(protectedPath, "s3cret", 1);
    assertEquals("Ann", onEdt(() -> table(reopened).getValueAt(0, 0)));

    // A wrong password opens nothing, and an alert follows the password prompt.
    ReportBuilderMain refused = open(protectedPath, "wrong", 2);
    assertTrue(onEdt(() -> table(refused).getColumnData().isEmpty()));
    assertNull(refused.currentFile);
  }

  /**
   * Opens the file in a new window, answering its password prompt, and checks how many dialogs
   * were shown.
   */
  static ReportBuilderMain open(String path, String password, int dialogs) throws Exception {
    ReportBuilderMain rbm = onEdt(() -> new ReportBuilderMain(20));
    try (Answerer a = new Answerer(password)) {
      onEdt(() -> {
        rbm.openFile(path);
        return null;
      });
      a.close();
      assertEquals(dialogs, a.titles.size(), a.titles.toString());
    }
    return rbm;
  }

  @Test
  void importStructureBringsTheColumnsAndTemplateOfAnotherFile() throws Exception {
    String path = dir.resolve("source.db").toString();

    ReportBuilderMain source = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(source);
      addColumn(table, "Name", "TEXT", "");
      addColumn(table, "Grade", "LIST", "[\"A\",\"B\"]");
      table.setValueAt("Ann", 0, 0);
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
      source.template = "Dear {Name}";
      return null;
    });
    assertTrue(onEdt(() -> source.saveFile(path)));

    // The few lines of File > Import > Import Structure from Existing Database File
    ReportBuilderMain target = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(target);
      try (Connection dbConn = eTraxionHelperFunctions.getConnection(path)) {
        ArrayList<DataTable.DataColumn> cols = eTraxionHelperFunctions.getColumns(dbConn);
        String templateSetting = eTraxionHelperFunctions.getSetting(dbConn, "template");
        ((javax.swing.table.DefaultTableModel) table.getModel()).setDataVector(new Object[][]{}, new Object[]{});
        for (DataTable.DataColumn c : cols) {
          table.addColumnData(c);
        }
        target.template = templateSetting;
      }
      return null;
    });

    onEdt(() -> {
      assertEquals(List.of("Name|TEXT||", "Grade|LIST|[\"A\",\"B\"]|"), describeColumns(table(target)));
      assertEquals(List.of("Name", "Grade"), List.of(table(target).getColumnName(0), table(target).getColumnName(1)));
      assertEquals("Dear {Name}", target.template);
      return null;
    });
  }
}
