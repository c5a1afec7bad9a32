/*
 * Saves ReportBuilderMain windows to database files in a temporary directory and opens them in new
 * windows, checking what comes back. This covers columns of every type with their data and
 * formatting rules, cells, accepted comment bank comments, primary keys, template, macros and
 * title. It also covers password-protected saving, where the file takes a .pdb name, and importing
 * only the column structure and template of another file. Ui.answering answers password prompts
 * and returns the titles of the dialogs shown.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.eTraxion;

class DatabaseFileTest {

  @TempDir
  Path dir;

  /**
   * Renders each column as name|type|data|rules so whole column lists compare as strings; a plain
   * TEXT column gives, for example, Name|TEXT||.
   */
  static List<String> describeColumns(DataTable table) {
    List<String> d = new ArrayList<>();
    for (DataTable.DataColumn c : table.getColumnData()) {
      d.add(c.getName() + "|" + c.getTypeAsString() + "|" + c.getData() + "|" + c.getFormattingRules());
    }
    return d;
  }

  @Test
  void aFullReportSurvivesSaveAndOpen() throws Exception {
    String path = dir.resolve("report.db").toString();

    ReportBuilderMain rbm = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(rbm);
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Grade", "LIST", "[\"A\",\"B\"]");
      Ui.addColumn(table, "Target", "MAP", "{\"Yes\" : \"Well done {Name}\"}");
      // COMMENT_BANK data maps keys to lists of comments; cell 3 is set to 1 below and then
      // accepts Good work, listed under key 1.
      Ui.addColumn(table, "Comment", "COMMENT_BANK", "{\"1\" : [\"Good work\"],\"2\" : [\"Try harder\"]}");
      Ui.addColumn(table, "Total", "CALCULATED", "1 + 2");
      Ui.addColumn(table, "Secret", "TEXT", "");
      // Formatting rules are set directly on Grade as a JSON array of rule, theme and priority.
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

      // Hides Secret, view column 5, so the save includes a hidden column.
      table.changeSelection(0, 5, false, false);
      table.hideSelectedColumns();
      return null;
    });
    List<String> expectedColumns = Ui.onEdt(() -> {
      List<String> d = describeColumns(Ui.table(rbm));
      // The expected list is the visible columns followed by the hidden one, taken from
      // hiddenColumnData and written out as a TEXT column with empty data and rules.
      d.add(Ui.table(rbm).hiddenColumnData.values().iterator().next().getName() + "|TEXT||");
      return d;
    });

    assertTrue(Ui.onEdt(() -> rbm.saveFile(path)));

    ReportBuilderMain opened = Ui.openWindow();
    Ui.onEdt(() -> {
      opened.openFile(path);
      return null;
    });

    Ui.onEdt(() -> {
      DataTable table = Ui.table(opened);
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
      // A file that has just been opened must report no unsaved changes.
      assertFalse(table.hasChanges());
      // Opening records no undo step
      assertFalse(opened.undoMenuItem.isEnabled());
      // currentFile records the opened path, which the password test uses to save back to the same
      // file.
      assertEquals(path, opened.currentFile);
      return null;
    });
  }

  @Test
  void aPasswordProtectedFileOpensOnlyWithItsPassword() throws Exception {
    String path = dir.resolve("secret.db").toString();
    String protectedPath = dir.resolve("secret.pdb").toString();

    ReportBuilderMain rbm = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(rbm);
      Ui.addColumn(table, "Name", "TEXT", "");
      table.setValueAt("Ann", 0, 0);
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
      return null;
    });

    // File > Password Protect
    Ui.answering("s3cret", () -> {
      // Ui.answering supplies s3cret to the prompt that the menu item opens.
      Ui.find(rbm.fileMenu, AbstractButton.class, "Password Protect").doClick();
      return null;
    });
    assertTrue(Ui.onEdt(() -> rbm.saveFile(path)));
    // The save writes the .pdb sibling of the .db path it was given, and no .db file.
    assertTrue(new File(protectedPath).exists());
    assertFalse(new File(path).exists());
    assertEquals(protectedPath, rbm.currentFile);

    // A protected save that cannot be written says so, and leaves no unencrypted copy behind.
    new File(dir.resolve("taken.pdb").toString()).mkdir();
    List<Boolean> saved = new ArrayList<>();
    // Exactly one dialog, Error saving file, appears, and saveFile returns false.
    assertEquals(List.of("Error saving file"), Ui.answering(null, () -> saved.add(rbm.saveFile(dir.resolve("taken.db").toString()))));
    assertEquals(List.of(false), saved);
    assertFalse(new File(eTraxion.INSTALL_PATH + "tmp.db").exists());

    // Opened with its password, then saved again: it must stay protected.
    ReportBuilderMain opened = open(protectedPath, "s3cret", 1);
    assertEquals("Ann", Ui.onEdt(() -> Ui.table(opened).getValueAt(0, 0)));
    assertTrue(Ui.onEdt(() -> opened.saveFile(opened.currentFile)));
    ReportBuilderMain reopened = open(protectedPath, "s3cret", 1);
    assertEquals("Ann", Ui.onEdt(() -> Ui.table(reopened).getValueAt(0, 0)));

    // A wrong password opens nothing, and an alert follows the password prompt.
    ReportBuilderMain refused = open(protectedPath, "wrong", 2);
    assertTrue(Ui.onEdt(() -> Ui.table(refused).getColumnData().isEmpty()));
    assertNull(refused.currentFile);
  }

  /**
   * Opens the file in a new window, answering its password prompt, and checks how many dialogs
   * were shown.
   */
  static ReportBuilderMain open(String path, String password, int dialogs) throws Exception {
    ReportBuilderMain rbm = Ui.openWindow();
    List<String> titles = Ui.answering(password, () -> {
      rbm.openFile(path);
      return null;
    });
    // The titles are shown in the failure message when the count differs.
    assertEquals(dialogs, titles.size(), titles.toString());
    return rbm;
  }

  @Test
  void importStructureBringsTheColumnsAndTemplateOfAnotherFile() throws Exception {
    String path = dir.resolve("source.db").toString();

    ReportBuilderMain source = Ui.openWindow();
    Ui.onEdt(() -> {
      DataTable table = Ui.table(source);
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Grade", "LIST", "[\"A\",\"B\"]");
      table.setValueAt("Ann", 0, 0);
      table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
      source.template = "Dear {Name}";
      return null;
    });
    assertTrue(Ui.onEdt(() -> source.saveFile(path)));

    ReportBuilderMain target = Ui.openWindow();
    // The path answers the file prompt that the menu item opens.
    Ui.click(target, "Import Structure from Existing Database File", path);

    Ui.onEdt(() -> {
      // Name and Grade arrive with their types and Grade's LIST data, and the template follows
      // them.
      assertEquals(List.of("Name|TEXT||", "Grade|LIST|[\"A\",\"B\"]|"), describeColumns(Ui.table(target)));
      assertEquals(List.of("Name", "Grade"), List.of(Ui.table(target).getColumnName(0), Ui.table(target).getColumnName(1)));
      assertEquals("Dear {Name}", target.template);
      return null;
    });
  }
}
