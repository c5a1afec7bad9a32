/*
 * Builds one-row DataTables on the event dispatch thread with a TEXT column and then a CALCULATED
 * one. It checks the calculated cell as its source cell changes, and when the source cannot be
 * evaluated.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * Job 42: a calculated column evaluates its expression from the row's values.
 */
class CalculatedColumnTest {

  @Test
  void computesFromItsRowAndFollowsAnEdit() throws Exception {
    // Results go into an array because the lambda can only write through an effectively final
    // local; the assertions run after invokeAndWait returns.
    Object[] shown = new Object[2];
    SwingUtilities.invokeAndWait(() -> {
      DataTable table = new DataTable(new DefaultTableModel(1, 0));
      Ui.addColumn(table, "Score", "TEXT", "");
      table.setValueAt("7", 0, 0);
      // With Score = 7 the cell reads 14; after Score is set to 8 the same cell reads 16, without
      // re-adding the column.
      Ui.addColumn(table, "Total", "CALCULATED", "Score * 2");
      shown[0] = table.getValueAt(0, 1);
      table.setValueAt("8", 0, 0);
      shown[1] = table.getValueAt(0, 1);
    });
    assertEquals("14", String.valueOf(shown[0]));
    assertEquals("16", String.valueOf(shown[1]));
  }

  @Test
  void showsErrorForAnExpressionItCannotEvaluate() throws Exception {
    Object[] shown = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      DataTable table = new DataTable(new DefaultTableModel(1, 0));
      Ui.addColumn(table, "Name", "TEXT", "");
      table.setValueAt("Ann", 0, 0);
      // Name holds Ann, which is not a number, so the calculated cell shows !ERROR.
      Ui.addColumn(table, "Total", "CALCULATED", "Name * 2");
      shown[0] = table.getValueAt(0, 1);
    });
    assertEquals("!ERROR", shown[0]);
  }
}
