package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.DatabaseFileTest.addColumn;
import static solnotra.etraxion.reporting.DatabaseFileTest.onEdt;
import static solnotra.etraxion.reporting.DatabaseFileTest.table;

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

  @Test
  void exportedDataImportsBackIntoAnEmptyTableOfTheSameColumns() throws Exception {
    Path csv = dir.resolve("data.csv");

    ReportBuilderMain rbm = onEdt(() -> new ReportBuilderMain(20));
    List<List<Object>> expected = onEdt(() -> {
      DataTable table = table(rbm);
      addColumn(table, "Name", "TEXT", "");
      addColumn(table, "Note", "TEXT", "");
      ((DefaultTableModel) table.getModel()).addRow(new Object[2]);
      table.setValueAt("Ann", 0, 0);
      table.setValueAt("likes, commas", 0, 1);
      table.setValueAt("Bob", 1, 0);
      table.setValueAt("says \"hi\"\nand more", 1, 1);
      // File > Export Data to CSV
      Files.writeString(csv, eTraxionHelperFunctions.toCSV(table));
      return cells(table);
    });

    ReportBuilderMain empty = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(empty);
      addColumn(table, "Name", "TEXT", "");
      addColumn(table, "Note", "TEXT", "");
      // File > Import Data from CSV
      assertTrue(eTraxionHelperFunctions.importFromCsv(csv.toString(), (DefaultTableModel) table.getModel()));
      table.removeToLastRow();
      assertEquals(expected, cells(table));
      return null;
    });
  }

  @Test
  void aCsvNamingNoKnownColumnIsRefused() throws Exception {
    Path csv = dir.resolve("other.csv");
    Files.writeString(csv, "Colour,Size\r\nred,big\r\n");

    ReportBuilderMain rbm = onEdt(() -> new ReportBuilderMain(20));
    onEdt(() -> {
      DataTable table = table(rbm);
      addColumn(table, "Name", "TEXT", "");
      assertFalse(eTraxionHelperFunctions.importFromCsv(csv.toString(), (DefaultTableModel) table.getModel()));
      assertEquals(1, table.getRowCount());
      return null;
    });
  }
}
