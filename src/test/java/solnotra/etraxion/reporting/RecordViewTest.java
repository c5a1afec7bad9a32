/*
 * Checks that the record view dialog edits the record it has stepped to and leaves other records'
 * list values alone. The table gets a text column and a list column, with Ann/A in row 0 and Bob
 * with a blank grade added as row 1. The dialog opens on row 0, moves on with Next and retypes the
 * name. The table is read only after the event-thread block returns and the dialog is disposed.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * Job 34: Record View shows and edits one record at a time.
 */
class RecordViewTest {

  @Test
  void editingARecordKeepsItsOwnDropdownValue() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = Ui.table(app);
    Ui.onEdt(() -> {
      Ui.addColumn(table, "Name", "TEXT", "");
      Ui.addColumn(table, "Grade", "LIST", "[\"A\",\"B\"]");
      table.setValueAt("Ann", 0, 0);
      table.setValueAt("A", 0, 1);
      ((DefaultTableModel) table.getModel()).addRow(new Object[]{"Bob", ""});
      table.changeSelection(0, 0, false, false);

      RecordViewDialog dialog = new RecordViewDialog(app, table);
      Ui.find(dialog.getContentPane(), AbstractButton.class, "Next").doClick();
      // With null text, find returns the first JTextField in depth-first order, which this test
      // takes to be the Name field.
      Ui.find(dialog.getContentPane(), JTextField.class, null).setText("Bobby");
      dialog.dispose();
      return null;
    });

    assertEquals("Bobby", table.getValueAt(1, 0));
    // Bob's grade must stay "" rather than take the "A" that the list showed for Ann before Next.
    assertEquals("", table.getValueAt(1, 1));
    assertEquals("A", table.getValueAt(0, 1));
    app.dispose();
  }
}
