/*
 * Drives the Report Builder window's menu items through Ui.click, which finds the item by its text
 * and answers any modal dialog the click opens. Each test builds its table through tableWith or
 * the model on the event thread, sets a selection, clicks and then checks the model. The cases
 * cover column deletion, undo and redo, key commits, paste under a moved column and a search, the
 * save prompt on New, row duplication, pronoun conversion, and column configuration export and
 * import. Every test disposes its own window at the end.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menu items of the Report Builder window, clicked as a user clicks them.
 */
class ReportBuilderMenuTest {

  /**
   * JUnit injects a fresh temporary folder for each test; only the column configuration test
   * writes a file into it.
   */
  @TempDir
  Path dir;

  /**
   * The columns are added on the event thread in the order given, and invokeAndWait makes sure
   * they exist before the table is returned.
   */
  private static DataTable tableWith(ReportBuilderMain app, String... names) throws Exception {
    DataTable table = Ui.table(app);
    SwingUtilities.invokeAndWait(() -> {
      for (String name : names) {
        Ui.addColumn(table, name, "TEXT", "");
      }
    });
    return table;
  }

  @Test
  void deleteSelectedColumnsRemovesTheFirstColumn() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Forename", "Surname");
    // Only view column 0 is selected, so the deletion should remove Forename and leave Surname as
    // the sole column.
    SwingUtilities.invokeAndWait(() -> table.setColumnSelectionInterval(0, 0));

    Ui.click(app, "Delete Selected Column(s)", null);

    assertEquals(1, table.getColumnCount());
    assertEquals("Surname", table.getColumnName(0));
    app.dispose();
  }

  @Test
  void undoAndRedoInTheEditMenuStepThroughACellEdit() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Name", "Note");
    SwingUtilities.invokeAndWait(() -> {
      table.setValueAt("Ann", 0, 0);
      table.changeSelection(0, 0, false, false);
      // Each press follows a selection change as a user's click would, so the change from Ann to
      // Bob sits between two clicks and is expected to be undone as one cell edit.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
      table.setValueAt("Bob", 0, 0);
      // A click on another cell before the Edit menu
      table.changeSelection(0, 1, false, false);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
    });

    Ui.click(app, "Undo Cell Edit", null);
    assertEquals("Ann", table.getValueAt(0, 0));

    Ui.click(app, "Redo Cell Edit", null);
    assertEquals("Bob", table.getValueAt(0, 0));

    // Ctrl+Z leaves the Edit menu ready to redo
    SwingUtilities.invokeAndWait(() -> table.getActionMap().get("Undo").actionPerformed(null));
    Ui.click(app, "Redo Cell Edit", null);
    assertEquals("Bob", table.getValueAt(0, 0));
    app.dispose();
  }

  /**
   * Presses the key through the table's own key binding.
   */
  private static void press(DataTable table, int key, int modifiers) {
    // The keystroke must be bound in the table's focused input map, or the lookup finds no action;
    // the action then runs as a real key press would, without the table needing focus.
    Object name = table.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(key, modifiers));
    table.getActionMap().get(name).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, ""));
  }

  /**
   * Starts an edit on the selected cell and puts the text in its editor without committing it; the
   * cast holds because every column here is TEXT.
   */
  private static void type(DataTable table, String text) {
    table.editCellAt(table.getSelectedRow(), table.getSelectedColumn());
    ((JTextComponent) table.getEditorComponent()).setText(text);
  }

  @Test
  void tabEnterAndShiftEnterCommitWhatWasTyped() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Forename", "Surname");
    List<Object> committed = Ui.onEdt(() -> {
      TableModel model = table.getModel();
      ((DefaultTableModel) model).addRow(new Object[2]);
      table.changeSelection(0, 0, false, false);
      type(table, "Ann");
      press(table, KeyEvent.VK_TAB, 0);
      Object forename = model.getValueAt(0, 0);
      type(table, "Smith");
      press(table, KeyEvent.VK_ENTER, 0);
      Object surname = model.getValueAt(0, 1);
      type(table, "Jones");
      press(table, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
      // isEditing must be false, which shows that Shift+Enter ended the edit and did not only move
      // the selection.
      return Arrays.asList(forename, surname, model.getValueAt(1, 1), table.isEditing());
    });

    assertEquals(List.of("Ann", "Smith", "Jones", false), committed);
    app.dispose();
  }

  @Test
  void editPasteIsUndoneInOneStep() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Forename", "Surname");
    SwingUtilities.invokeAndWait(() -> {
      ((DefaultTableModel) table.getModel()).addRow(new Object[]{"Bob", "Hull"});
      table.setValueAt("Ann", 0, 0);
      table.setValueAt("Leeds", 0, 1);
      // Two tab-separated rows with a trailing newline. The expected 2x2 result shows the final
      // newline adds no empty row.
      StringSelection copied = new StringSelection("Cy\tMoss\nDee\tYork\n");
      // The selection is its own clipboard owner, as with a normal copy.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copied, copied);
      table.changeSelection(0, 0, false, false);
    });

    Ui.click(app, "Paste", null);
    assertEquals(List.of(List.of("Cy", "Moss"), List.of("Dee", "York")), CsvTest.cells(table));

    // One Undo click must restore all four cells, so the whole paste is a single undo step.
    Ui.click(app, "Undo Paste", null);
    assertEquals(List.of(List.of("Ann", "Leeds"), List.of("Bob", "Hull")), CsvTest.cells(table));
    app.dispose();
  }

  @Test
  void pasteAfterADragAndASearchLandsInTheCellsShown() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "A", "B", "C");
    SwingUtilities.invokeAndWait(() -> {
      table.setValueAt("Ann", 0, 0);
      ((DefaultTableModel) table.getModel()).addRow(new Object[]{"Bob", "", ""});
      // Moving view column 2 to the front gives the view order C, A, B while the model keeps A, B,
      // C.
      table.moveColumn(2, 0);
    });
    // The search leaves only Bob's row visible, so view row 0 is model row 1.
    Ui.search(app, "Bob");
    SwingUtilities.invokeAndWait(() -> {
      StringSelection copied = new StringSelection("x\ty");
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copied, copied);
      table.changeSelection(0, 0, false, false);
    });

    Ui.click(app, "Paste", null);
    TableModel model = table.getModel();
    // Traced through: x lands in view column 0, which is model column C of Bob's row, and y lands
    // in view column 1, which is model column A. Ann's cell in model row 0 stays untouched.
    assertEquals(List.of("Ann", "y", "x"), List.of(model.getValueAt(0, 0), model.getValueAt(1, 0), model.getValueAt(1, 2)));
    app.dispose();
  }

  @Test
  void newKeepsTheTableWhenItsSavePromptIsCancelled() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Name");
    SwingUtilities.invokeAndWait(() -> table.setValueAt("Ann", 0, 0));

    // Ui.click returns the titles of the modal dialogs it answered. Here one "Save Changes" prompt
    // appears, and its Cancel keeps Ann.
    assertEquals(List.of("Save Changes"), Ui.click(app, "New", "Cancel"));
    assertEquals("Ann", table.getValueAt(0, 0));

    // Answering No discards the changes, and New then leaves a table with no columns.
    Ui.click(app, "New", "No");
    assertEquals(0, table.getColumnCount());
    app.dispose();
  }

  @Test
  void duplicateDownAndUpCopyOverARangeOfRows() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Name");
    SwingUtilities.invokeAndWait(() -> {
      DefaultTableModel model = (DefaultTableModel) table.getModel();
      model.setValueAt("Ann", 0, 0);
      model.addRow(new Object[]{"Bob"});
      model.addRow(new Object[]{"Cy"});
      table.changeSelection(0, 0, false, false);
      // The extending call selects rows 0 to 1 from the anchor at row 0, so Duplicate down copies
      // Ann over Bob.
      table.changeSelection(1, 0, false, true);
    });
    Ui.click(app, "Duplicate down", null);
    assertEquals(List.of(List.of("Ann"), List.of("Ann"), List.of("Cy")), CsvTest.cells(table));

    // Extending again from the same anchor selects rows 0 to 2, and Duplicate up copies the bottom
    // value Cy over both rows above.
    SwingUtilities.invokeAndWait(() -> table.changeSelection(2, 0, false, true));
    Ui.click(app, "Duplicate up", null);
    assertEquals(List.of(List.of("Cy"), List.of("Cy"), List.of("Cy")), CsvTest.cells(table));
    app.dispose();
  }

  @Test
  void subjectPronounsBecomeObjectPronouns() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Pronoun");
    SwingUtilities.invokeAndWait(() -> {
      DefaultTableModel model = (DefaultTableModel) table.getModel();
      model.setValueAt("he", 0, 0);
      model.addRow(new Object[]{"She"});
      model.addRow(new Object[]{"they"});
      // The whole column is selected so the conversion covers all three rows.
      table.setColumnSelectionInterval(0, 0);
    });

    Ui.click(app, "Convert subject pronoun to object pronoun", null);

    assertEquals("him", table.getValueAt(0, 0));
    // The capitalised "She" is expected back as a lowercase "her".
    assertEquals("her", table.getValueAt(1, 0));
    assertEquals("them", table.getValueAt(2, 0));
    app.dispose();
  }

  @Test
  void columnConfigurationKeepsFormattingOnTheWayBack() throws Exception {
    // A single formatting rule in JSON, which should come back both as the same text and as one
    // parsed rule.
    String rules = "[{\"rule\":\">= 70\",\"theme\":\"success\",\"priority\":0}]";
    String config = dir.resolve("columns.json").toString();

    ReportBuilderMain exporter = Ui.openWindow();
    DataTable source = tableWith(exporter, "Score");
    source.getColumnData().get(0).setFormattingRules(rules);
    // The answer passed to Ui.click is the path that the helper puts into the file chooser.
    Ui.click(exporter, "Export Columns to Configuration File", config);
    exporter.dispose();

    ReportBuilderMain importer = Ui.openWindow();
    // A separate window imports the file, so nothing can carry over from the exporting window's
    // table.
    Ui.click(importer, "Import Columns from Configuration File", config);
    DataTable table = Ui.table(importer);

    assertEquals("Score", table.getColumnName(0));
    assertEquals(rules, table.getColumnData().get(0).getFormattingRules());
    assertEquals(1, table.getColumnData().get(0).getFormatRules().size());
    importer.dispose();
  }
}
