/*
 * Checks that row deletes, key clears, undo, reports and saving act on the record the user sees
 * while a search filters the table or a sort reorders it. Each test builds its rows on the event
 * thread through Ui.onEdt, uses Ui.search and Ui.click as a user would, and checks the model
 * directly with names or through rendered reports. Comment-bank cells hold comments that name
 * their own record, so a comment that ends up on the wrong row shows in the report text. One test
 * also saves under a search and a sort, then opens the file in a second window.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows and their comment-bank comments while the table is searched or sorted.
 */
class RowsUnderSearchAndSortTest {

  @TempDir
  Path dir;

  /**
   * Reads column 0 straight from the model in model order, so a search or sort on the view has no
   * effect on the result.
   */
  private static List<Object> names(DataTable table) {
    DefaultTableModel model = (DefaultTableModel) table.getModel();
    Object[] names = new Object[model.getRowCount()];
    for (int r = 0; r < names.length; r++) {
      names[r] = model.getValueAt(r, 0);
    }
    return Arrays.asList(names);
  }

  @Test
  void theRowShownIsTheRowDeleted() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Name", "TEXT", "");
      DefaultTableModel model = (DefaultTableModel) table.getModel();
      model.setValueAt("Ann", 0, 0);
      model.addRow(new Object[]{"Bob"});
      model.addRow(new Object[]{"Cy"});
      model.addRow(new Object[]{"Dee"});
      return null;
    });

    // With Cy the only match, view row 0 is model row 2. Removing must delete Cy, not Ann at model
    // row 0.
    Ui.search(app, "Cy");
    Ui.onEdt(() -> {
      table.changeSelection(0, 0, false, false);
      return null;
    });
    Ui.click(app, "Remove Selected Entries", null);
    assertEquals(List.of("Ann", "Bob", "Dee"), names(table));

    // The context menu's Delete Row, on the row under the right-click
    Ui.search(app, "Dee");
    Ui.onEdt(() -> {
      // A right-button press with the popup-trigger flag at (5,5) falls on view row 0, which after
      // this search is Dee.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
          MouseEvent.BUTTON3));
      return null;
    });
    Ui.click(app, "Delete Row", null);
    assertEquals(List.of("Ann", "Bob"), names(table));
    app.dispose();
  }

  @Test
  void theDeleteKeyClearsTheCellShownAndUndoBringsItBack() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Name", "TEXT", "");
      table.setValueAt("Ann", 0, 0);
      ((DefaultTableModel) table.getModel()).addRow(new Object[]{"Bob"});
      return null;
    });
    Ui.search(app, "Bob");
    Ui.onEdt(() -> {
      table.changeSelection(0, 0, false, false);
      // The key event goes straight to each key listener rather than through the input map, and it
      // should clear Bob's cell, which is view row 0 under the search.
      KeyEvent delete = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
      for (KeyListener l : table.getKeyListeners()) {
        l.keyPressed(delete);
      }
      return null;
    });
    // Bob's cell becomes null while Ann in model row 0 is untouched.
    assertEquals(Arrays.asList("Ann", null), names(table));

    Ui.click(app, "Undo Cell Edit", null);
    assertEquals(List.of("Ann", "Bob"), names(table));
    app.dispose();
  }

  /**
   * Renders one report per view row, because getRowCount counts rows as the view shows them and
   * each index is passed as is.
   */
  private static List<String> reports(DataTable table) throws Exception {
    return Ui.onEdt(() -> {
      List<String> reports = new ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) {
        reports.add(ReportGenerator.produceIndividualReport("${Name}: ${Comment}", r, table, table.getColumnData()));
      }
      return reports;
    });
  }

  @Test
  void commentBankCommentsStayWithTheirRecordWhenRowsAreRemoved() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Comment", "COMMENT_BANK", "{\"1\" : [\"Well done.\"]}");
      String[] names = {"Ann", "Bob", "Cy", "Dee"};
      for (int r = 0; r < names.length; r++) {
        if (r > 0) {
          ((DefaultTableModel) table.getModel()).addRow(new Object[2]);
        }
        table.setValueAt(names[r], r, 0);
        // Each record's comment includes its own name, such as "Cy's own.", so a comment that
        // drifts to another row shows up in the reports.
        table.loadCommentBankCell(r, 1, "{\"band\":\"1\",\"comment\":\"" + names[r] + "'s own.\"}");
      }
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
          MouseEvent.BUTTON3));
      return null;
    });
    // The right-click with no search lands on row 0, so Delete Row removes Ann. Row 1 is then Cy,
    // which Remove Selected Entries takes out.
    Ui.click(app, "Delete Row", null);
    Ui.onEdt(() -> {
      table.changeSelection(1, 0, false, false);
      return null;
    });
    Ui.click(app, "Remove Selected Entries", null);
    assertEquals(List.of("Bob: Bob's own.", "Dee: Dee's own."), reports(table));

    Ui.click(app, "Undo Remove Entries(s)", null);
    // Undo puts only Cy back, between Bob and Dee and with its own comment. Ann stays deleted
    // because only the last removal is undone.
    assertEquals(List.of("Bob: Bob's own.", "Cy: Cy's own.", "Dee: Dee's own."), reports(table));
    app.dispose();
  }

  @Test
  void commentBankCommentsStayWithTheirRecordWhenSorted() throws Exception {
    String path = dir.resolve("sorted.db").toString();
    ReportBuilderMain app = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(app);
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Comment", "COMMENT_BANK", "{\"1\" : [\"Superb work.\"],\"4\" : [\"Must try harder.\"]}");
      ((DefaultTableModel) table.getModel()).addRow(new Object[2]);
      table.setValueAt("Bob", 0, 0);
      table.loadCommentBankCell(0, 1, "{\"band\":\"4\",\"comment\":\"Must try harder.\"}");
      table.setValueAt("Ann", 1, 0);
      table.loadCommentBankCell(1, 1, "{\"band\":\"1\",\"comment\":\"Superb work.\"}");
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);

      // A click on the Name header sorts Ann first
      table.getRowSorter().toggleSortOrder(0);
      // After the ascending sort, view row 0 is Ann with her own comment, even though model row 0
      // is Bob.
      assertEquals("Ann: Superb work.", ReportGenerator.produceIndividualReport("${Name}: ${Comment}", 0, table, table.getColumnData()));
      return null;
    });
    // Saved while a search hides Bob
    Ui.search(app, "Ann");
    // The file is saved while the sort is on and Bob is hidden. The reopened table still has both
    // records in model order, Bob then Ann, each with its own comment.
    assertTrue(Ui.onEdt(() -> app.saveFile(path)));

    ReportBuilderMain opened = Ui.openWindow();
    Ui.onEdt(() -> {
      opened.openFile(path);
      DataTable table = Ui.table(opened);
      assertEquals("Bob: Must try harder.", ReportGenerator.produceIndividualReport("${Name}: ${Comment}", 0, table, table.getColumnData()));
      assertEquals("Ann: Superb work.", ReportGenerator.produceIndividualReport("${Name}: ${Comment}", 1, table, table.getColumnData()));
      return null;
    });
    app.dispose();
    opened.dispose();
  }

  @Test
  void regenerateForThisRowReadsTheRowShownWhenSorted() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Comment", "COMMENT_BANK", "{\"1\" : [\"Well done.\"]}");
      table.setValueAt("Ann", 0, 0);
      // Ann has band 1 but an empty comment, while the added row gets no band at all.
      table.loadCommentBankCell(0, 1, "{\"band\":\"1\",\"comment\":\"\"}");
      ((DefaultTableModel) table.getModel()).addRow(new Object[2]);

      // The blank row sorts first
      table.getRowSorter().toggleSortOrder(0);
      // With the blank row sorted first, view row 1 is Ann.
      table.changeSelection(1, 0, false, false);
      return null;
    });
    // The dialog that the regenerate opens is answered with OK.
    Ui.click(app, "Regenerate For This Row", "OK");
    // Regenerating Ann's row fills in the only comment in band 1, "Well done.".
    assertEquals("Well done.", table.getAcceptedCommentBankComment(1, 1));
    app.dispose();
  }
}
