/*
 * Checks CSV export and import through the window menu items. Data with commas, quotes and a line
 * break, exported from one window, must import unchanged into another window with the same
 * columns. A CSV whose headers match no column is refused. The cells helper is also used by other
 * tests to read a table as rows of view-order values.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvTest {

  @TempDir
  Path dir;

  /**
   * Reads through the table by view row and view column, so sorting and column moves show in the
   * result.
   */
  static List<List<Object>> cells(DataTable table) {
    List<List<Object>> rows = new ArrayList<>();
    for (int r = 0; r < table.getRowCount(); r++) {
      List<Object> row = new ArrayList<>();
      for (int c = 0; c < table.getColumnCount(); c++) {
        row.add(table.getValueAt(r, c));
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * Opens a window and adds Name and Note TEXT columns; the new table already holds one row.
   */
  static ReportBuilderMain windowWithNameAndNote() throws Exception {
    ReportBuilderMain rbm = Ui.openWindow();
    Ui.onEdt(() -> {
      Ui.addColumn(Ui.table(rbm), "Name", "TEXT", "");
      Ui.addColumn(Ui.table(rbm), "Note", "TEXT", "");
      return null;
    });
    return rbm;
  }

  @Test
  void exportedDataImportsBackIntoAnEmptyTableOfTheSameColumns() throws Exception {
    String csv = dir.resolve("data.csv").toString();

    ReportBuilderMain rbm = windowWithNameAndNote();
    List<List<Object>> expected = Ui.onEdt(() -> {
      DataTable table = Ui.table(rbm);
      ((DefaultTableModel) table.getModel()).addRow(new Object[2]);
      table.setValueAt("Ann", 0, 0);
      table.setValueAt("likes, commas", 0, 1);
      table.setValueAt("Bob", 1, 0);
      // The quotes and the embedded newline exercise CSV quoting.
      table.setValueAt("says \"hi\"\nand more", 1, 1);
      return cells(table);
    });
    // Ui.click answers the file prompt with the path and returns the dialog titles, ending with
    // Success.
    assertEquals(List.of("Export Data to CSV", "Success"), Ui.click(rbm, "Export Data to CSV", csv));

    ReportBuilderMain empty = windowWithNameAndNote();
    assertEquals(List.of("Import from CSV", "Success"), Ui.click(empty, "Import Data from CSV", csv));
    assertEquals(expected, Ui.onEdt(() -> cells(Ui.table(empty))));
  }

  @Test
  void aCsvNamingNoKnownColumnIsRefused() throws Exception {
    Path csv = dir.resolve("other.csv");
    // CRLF line endings; neither header matches Name or Note.
    Files.writeString(csv, "Colour,Size\r\nred,big\r\n");

    ReportBuilderMain rbm = windowWithNameAndNote();
    assertEquals(List.of("Import from CSV", "Failure"), Ui.click(rbm, "Import Data from CSV", csv.toString()));
    // Only the starting row remains, so nothing was imported.
    assertEquals(1, Ui.onEdt(() -> Ui.table(rbm).getRowCount()));
  }
}
