/*
 * Drives ReportBuilderMain windows through the Ui helper to check column operations: renaming,
 * inserting, deleting, hiding and showing columns, undo and redo of deletions, and filtering and
 * searching. Table work runs on the EDT inside Ui.onEdt, and menu actions with their dialogs go
 * through Ui.click. The headers helper checks each time that the DataColumn list stays in the same
 * order as the headers on screen. The text helper turns cells into strings so they compare with
 * expected lists. Several tests save to a temporary file and reopen it in a second window to check
 * the stored columns and cells.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renaming, inserting, deleting, hiding and filtering columns.
 */
class ColumnsTest {

  /**
   * JUnit gives each test a fresh temporary directory for its .db files.
   */
  @TempDir
  Path dir;

  /**
   * A window with Forename, Surname, Score and Grade (a list), and three pupils.
   */
  private static ReportBuilderMain pupils() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(app);
      for (String name : new String[]{"Forename", "Surname", "Score"}) {
        Ui.addColumn(table, name, "TEXT", "");
      }
      // LIST data is a JSON array of the allowed values; later tests check that Grade keeps its
      // combo-box editor.
      Ui.addColumn(table, "Grade", "LIST", "[\"A\",\"B\",\"C\"]");
      DefaultTableModel model = (DefaultTableModel) table.getModel();
      // A new window's table starts with one row, which is removed so that only the three pupils
      // remain.
      model.removeRow(0);
      model.addRow(new Object[]{"Alice", "Benn", "72", "A"});
      model.addRow(new Object[]{"Bob", "Smith", "60", "B"});
      model.addRow(new Object[]{"Cy", "Dunn", "55", "C"});
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Forename")), false);
      return null;
    });
    return app;
  }

  /**
   * The headers on screen, after checking that the column data follows them.
   */
  private static List<String> headers(DataTable table) {
    List<String> headers = new ArrayList<>();
    for (int c = 0; c < table.getColumnCount(); c++) {
      headers.add(table.getColumnModel().getColumn(c).getHeaderValue().toString());
    }
    List<String> data = new ArrayList<>();
    table.getColumnData().forEach(d -> data.add(d.getName()));
    // Fails at once if the column data and the visible order have drifted apart, for example after
    // a move or a hide.
    assertEquals(headers, data);
    return headers;
  }

  @Test
  void aRenameSurvivesInsertAndDeleteColumn() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(app);
      Ui.addColumn(table, "Score", "TEXT", "");
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Total", "CALCULATED", "Score * 2");
      // A DataColumn carrying only a new name is passed to editColumnData for column 1, which
      // renames Name to Pupil.
      DataTable.DataColumn renamed = new DataTable.DataColumn("");
      renamed.setName("Pupil");
      table.editColumnData(1, renamed);

      // Adding a column after the rename must keep Pupil and leave Total's formula reading Score.
      Ui.addColumn(table, "Extra", "TEXT", "");
      assertEquals(List.of("Score", "Pupil", "Total", "Extra"), headers(table));
      table.setValueAt("7", 0, 0);
      // Score 7 times 2 gives 14 in Total, view column 2.
      assertEquals("14", String.valueOf(table.getValueAt(0, 2)));

      // Deleting Extra at index 3 must keep Total's CALCULATED type and its live formula: Score 8
      // then gives 16.
      table.deleteColumn(3);
      assertEquals(List.of("Score", "Pupil", "Total"), headers(table));
      assertEquals("CALCULATED", table.getColumnData().get(2).getTypeAsString());
      table.setValueAt("8", 0, 0);
      assertEquals("16", String.valueOf(table.getValueAt(0, 2)));
      // The same DataColumn object is renamed again and reapplied. Column 1 is then selected so
      // that the Edit Column Data dialog opens on it.
      renamed.setName("Learner");
      table.editColumnData(1, renamed);
      table.changeSelection(0, 1, false, false);
      return null;
    });
    // Edit Column Data saved untouched keeps the new name
    Ui.click(app, "Edit Column Data", "Save");
    assertEquals(List.of("Score", "Learner", "Total"), headers(Ui.table(app)));
    app.dispose();
  }

  @Test
  void insertAndDeleteColumnAfterADragOrWhileAColumnIsHidden() throws Exception {
    String path = dir.resolve("columns.db").toString();
    ReportBuilderMain app = pupils();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Total", "CALCULATED", "Score * 2");
      // Moving Grade from view 3 to the front makes the view order differ from the model order, so
      // the insert and deletes that follow must map through the column model.
      table.moveColumn(3, 0);
      Ui.addColumn(table, "Note", "TEXT", "");
      assertEquals(List.of("Grade", "Forename", "Surname", "Score", "Total", "Note"), headers(table));
      // Selects view column 1, Forename, for the delete that follows.
      table.changeSelection(0, 1, false, false);
      return null;
    });
    // Ui.click runs the menu item and answers its confirmation with Yes.
    Ui.click(app, "Delete Selected Column(s)", "Yes");
    Ui.onEdt(() -> {
      // Surname hidden for an insert, and again for a delete
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      Ui.addColumn(table, "Extra", "TEXT", "");
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      // Selects the column the second delete removes; the expected headers afterwards show Surname
      // back at index 1 and Note gone.
      table.changeSelection(0, 3, false, false);
      return null;
    });
    Ui.click(app, "Delete Selected Column(s)", "Yes");
    // Total is Score * 2, so 72 gives 144, and Extra is empty; Forename and Note are gone from
    // every row.
    List<List<String>> cells = List.of(List.of("A", "Benn", "72", "144", ""), List.of("B", "Smith", "60", "120", ""),
        List.of("C", "Dunn", "55", "110", ""));
    Ui.onEdt(() -> {
      assertEquals(List.of("Grade", "Surname", "Score", "Total", "Extra"), headers(table));
      assertEquals(cells, text(table));
      // Grade must still use a combo-box editor after the moves, hides and deletes.
      assertTrue(((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).getComponent() instanceof JComboBox);
      // Forename, the earlier key, has been deleted, so Surname is made the key before saving.
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Surname")), false);
      return app.saveFile(path);
    });
    ReportBuilderMain opened = Ui.openWindow();
    Ui.onEdt(() -> {
      // The reopened file must hold the same cells, which shows that the deletions were stored.
      opened.openFile(path);
      assertEquals(cells, text(Ui.table(opened)));
      return null;
    });
    app.dispose();
    opened.dispose();
  }

  @Test
  void deletedColumnsComeBackWithUndoAndGoAgainWithRedo() throws Exception {
    ReportBuilderMain app = pupils();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Total", "CALCULATED", "Score * 2");
      // Moving Forename to the front gives Surname, Forename, Score, Grade, Total, so view columns
      // 2 and 3 are Score and Grade.
      table.moveColumn(1, 0);
      // Score and Grade, in one step
      table.changeSelection(0, 2, false, false);
      table.changeSelection(0, 3, false, true);
      // The template uses Total, whose formula reads Score, one of the columns deleted below.
      app.template = "${Total}";
      return null;
    });
    // The Report View follows the selection while the columns go
    Ui.click(app, "Open Report View", null);
    Ui.click(app, "Delete Selected Column(s)", "Yes");
    assertEquals(List.of("Surname", "Forename", "Total"), headers(table));

    // Undo must put Score and Grade back in their old places, with their cells, Total's values,
    // and Grade's LIST type and editor.
    Ui.click(app, "Undo Remove Columns(s)", null);
    Ui.onEdt(() -> {
      assertEquals(List.of("Surname", "Forename", "Score", "Grade", "Total"), headers(table));
      assertEquals(List.of(List.of("Benn", "Alice", "72", "A", "144"), List.of("Smith", "Bob", "60", "B", "120"),
          List.of("Dunn", "Cy", "55", "C", "110")), text(table));
      assertEquals("LIST", table.getColumnData().get(3).getTypeAsString());
      assertTrue(((DefaultCellEditor) table.getColumnModel().getColumn(3).getCellEditor()).getComponent() instanceof JComboBox);
      return null;
    });

    // Redo removes both columns again in one step.
    Ui.click(app, "Redo Remove Columns(s)", null);
    assertEquals(List.of("Surname", "Forename", "Total"), headers(table));
    app.dispose();
  }

  /**
   * Cells are turned into strings with String.valueOf, so a null cell would compare as "null".
   */
  private static List<List<String>> text(DataTable table) {
    List<List<String>> rows = new ArrayList<>();
    CsvTest.cells(table).forEach(row -> rows.add(row.stream().map(String::valueOf).toList()));
    return rows;
  }

  @Test
  void hiddenColumnsKeepTheirCellsAndComeBackInPlace() throws Exception {
    String path = dir.resolve("hidden.db").toString();
    ReportBuilderMain app = pupils();
    DataTable table = Ui.table(app);
    List<String> all = List.of("Forename", "Surname", "Score", "Grade");

    Ui.onEdt(() -> {
      // One by one: Surname, then Score, which has taken its place
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      assertEquals(List.of("Forename", "Grade"), headers(table));
      // Saves while two columns are hidden.
      return app.saveFile(path);
    });
    ReportBuilderMain opened = Ui.openWindow();
    Ui.onEdt(() -> {
      opened.openFile(path);
      DataTable reopened = Ui.table(opened);
      // The reopened file lists the hidden columns after the visible ones, and their cells are
      // kept.
      assertEquals(List.of("Forename", "Grade", "Surname", "Score"), headers(reopened));
      assertEquals(List.of(List.of("Alice", "A", "Benn", "72"), List.of("Bob", "B", "Smith", "60"),
          List.of("Cy", "C", "Dunn", "55")), CsvTest.cells(reopened));

      // showAllHiddenColumns acts on the first window, whose hidden columns must come back in
      // their original positions.
      table.showAllHiddenColumns();
      assertEquals(all, headers(table));

      // Two at once
      table.changeSelection(0, 1, false, false);
      table.changeSelection(0, 2, false, true);
      table.hideSelectedColumns();
      table.showAllHiddenColumns();
      assertEquals(all, headers(table));

      // After a drag
      table.moveColumn(3, 0);
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      assertEquals(List.of("Grade", "Surname", "Score"), headers(table));
      table.showAllHiddenColumns();
      // Forename returns to the position it was hidden from in the dragged order, after Grade, not
      // to model index 0.
      assertEquals(List.of("Grade", "Forename", "Surname", "Score"), headers(table));
      return null;
    });
    app.dispose();
    opened.dispose();
  }

  @Test
  void filterPicksAndSearchesReadTheRightColumns() throws Exception {
    ReportBuilderMain app = pupils();
    DataTable table = Ui.table(app);

    // With Surname hidden, the second list is Score's, model column 2
    Map<Integer, Set<String>> picks = Ui.onEdt(() -> {
      table.changeSelection(0, 1, false, false);
      table.hideSelectedColumn();
      ReportFilterWindow window = new ReportFilterWindow(app, table);
      List<JList<?>> lists = new ArrayList<>();
      collectLists(window.getContentPane(), lists);
      // Picking item 2 of that list must give a filter on model column 2 with the value 72.
      lists.get(1).setSelectedIndex(2);
      return window.getSelectedFilters();
    });
    // Filters are keyed by model column index, not by view index.
    assertEquals(Map.of(2, Set.of("72")), picks);

    // Clear Filter leaves the search box working, and "ends with" is a query on its own
    Ui.click(app, "Filter", "Clear Filter");
    assertNotNull(table.getRowSorter());
    // Benn and Dunn end with n and Smith does not, which leaves Alice and Cy in view rows 0 and 1.
    Ui.search(app, "Surname ends with n");
    assertEquals(List.of("Alice", "Cy"), Ui.onEdt(() -> List.of(table.getValueAt(0, 0), table.getValueAt(1, 0))));
    assertEquals(2, table.getRowCount());
    app.dispose();
  }

  /**
   * Walks the component tree depth first and collects JLists in getComponents order; the filter
   * test relies on this order to reach the second list.
   */
  private static void collectLists(Container root, List<JList<?>> lists) {
    for (Component c : root.getComponents()) {
      if (c instanceof JList) {
        lists.add((JList<?>) c);
      } else if (c instanceof Container) {
        collectLists((Container) c, lists);
      }
    }
  }
}
