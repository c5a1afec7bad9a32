package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Job 44: a macro acts on the table through the "Table" object.
 */
class MacroTest {

  @Test
  void macroWritesAndReadsCellsAndRemovesARow() throws Exception {
    DefaultTableModel model = new DefaultTableModel(new Object[][]{{"Ann", "7"}, {"Ben", "8"}}, new Object[]{"Name", "Score"});
    DataTable table = new DataTable(model);

    // Bound and run as ReportBuilderMain.runMacro does.
    ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(3);
    Map<String, ZPEType> vars = new HashMap<>();
    vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
    String code = "Table.write_cell(1, 1, \"Done\")\n"
        + "Table.read_cell(1, 1)\n"
        + "Table.remove_row(0)\n";

    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream original = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
    } finally {
      System.setOut(original);
    }

    assertEquals(1, model.getRowCount());
    assertEquals("Ben", model.getValueAt(0, 0));
    assertEquals("Done", model.getValueAt(0, 1).toString());
    assertEquals("true\nDone\ntrue", printed.toString().trim().replace("\r", ""));
  }
}
