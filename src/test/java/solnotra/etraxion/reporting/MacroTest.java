/*
 * Runs ZPE macro code against a DataTable through a TableObject bound to the name Table, and
 * captures System.out to check what each statement prints. One test uses a plain table. The other
 * sorts the rows in descending order and moves a column before running the macro, and asserts
 * which model cells change.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Job 44: a macro acts on the table through the "Table" object.
 */
class MacroTest {

  /**
   * Binds the table and runs the macro as ReportBuilderMain.runMacro does; gives what it printed.
   */
  private static String run(DataTable table, String code) throws Exception {
    // This environment is handed to TableObject; the script itself runs in a second, fresh
    // environment.
    ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(3);
    Map<String, ZPEType> vars = new HashMap<>();
    // The vars map makes the TableObject visible to the script under the name Table.
    vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));

    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream original = System.out;
    // Each statement's printed result is captured in a buffer; the original stream is restored in
    // finally even if interpretation throws.
    System.setOut(new PrintStream(printed, true));
    try {
      ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
    } finally {
      System.setOut(original);
    }
    // Trimmed, with carriage returns removed, so the expected text can use \n on any platform.
    return printed.toString().trim().replace("\r", "");
  }

  @Test
  void macroWritesAndReadsCellsAndRemovesARow() throws Exception {
    DefaultTableModel model = new DefaultTableModel(new Object[][]{{"Ann", "7"}, {"Ben", "8"}}, new Object[]{"Name", "Score"});
    DataTable table = new DataTable(model);

    String printed = run(table, "Table.write_cell(1, 1, \"Done\")\n"
        + "Table.read_cell(1, 1)\n"
        + "Table.remove_row(0)\n");

    assertEquals(1, model.getRowCount());
    assertEquals("Ben", model.getValueAt(0, 0));
    assertEquals("Done", model.getValueAt(0, 1).toString());
    // Each statement prints its result: true for the write, Done for the read, and true for the
    // removal.
    assertEquals("true\nDone\ntrue", printed);
  }

  @Test
  void aMacroWritesTheCellItReadsWhileTheTableIsSortedAndItsColumnsMoved() throws Exception {
    DefaultTableModel model = new DefaultTableModel(new Object[][]{{"Ann", "7"}, {"Ben", "8"}}, new Object[]{"Name", "Score"});
    DataTable table = new DataTable(model);
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
    table.setRowSorter(sorter);
    table.moveColumn(1, 0);

    String printed = run(table, "Table.write_cell(0, 1, \"Done\")\n"
        + "Table.read_cell(0, 1)\n"
        + "Table.empty_cell(1, 0)\n");

    assertEquals("true\nDone\ntrue", printed);
    assertEquals("Ann", model.getValueAt(0, 0));
    // Emptying leaves null in the model cell; Ann and Score 8 are untouched.
    assertNull(model.getValueAt(1, 0));
    assertEquals("8", model.getValueAt(1, 1));
  }
}
