package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menu items of the Report Builder window, clicked as a user clicks them.
 */
class ReportBuilderMenuTest {

  @TempDir
  Path dir;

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
    SwingUtilities.invokeAndWait(() -> table.setColumnSelectionInterval(0, 0));

    Ui.click(app, "Delete Selected Column(s)", null);

    assertEquals(1, table.getColumnCount());
    assertEquals("Surname", table.getColumnName(0));
    app.dispose();
  }

  @Test
  void undoInTheEditMenuRevertsACellEdit() throws Exception {
    ReportBuilderMain app = Ui.openWindow();
    DataTable table = tableWith(app, "Name");
    SwingUtilities.invokeAndWait(() -> {
      table.setValueAt("Ann", 0, 0);
      table.changeSelection(0, 0, false, false);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
      table.setValueAt("Bob", 0, 0);
    });

    Ui.click(app, "Undo Cell Edit", null);

    assertEquals("Ann", table.getValueAt(0, 0));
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
      table.setColumnSelectionInterval(0, 0);
    });

    Ui.click(app, "Convert subject pronoun to object pronoun", null);

    assertEquals("him", table.getValueAt(0, 0));
    assertEquals("her", table.getValueAt(1, 0));
    assertEquals("them", table.getValueAt(2, 0));
    app.dispose();
  }

  @Test
  void columnConfigurationKeepsFormattingOnTheWayBack() throws Exception {
    String rules = "[{\"rule\":\">= 70\",\"theme\":\"success\",\"priority\":0}]";
    String config = dir.resolve("columns.json").toString();

    ReportBuilderMain exporter = Ui.openWindow();
    DataTable source = tableWith(exporter, "Score");
    source.getColumnData().get(0).setFormattingRules(rules);
    Ui.click(exporter, "Export Columns to Configuration File", config);
    exporter.dispose();

    ReportBuilderMain importer = Ui.openWindow();
    Ui.click(importer, "Import Columns from Configuration File", config);
    DataTable table = Ui.table(importer);

    assertEquals("Score", table.getColumnName(0));
    assertEquals(rules, table.getColumnData().get(0).getFormattingRules());
    assertEquals(1, table.getColumnData().get(0).getFormatRules().size());
    importer.dispose();
  }
}
