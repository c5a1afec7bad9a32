/*
 * Builds a two-row table whose Grade column is of MAP type, selects Bob's grade and opens a
 * MapViewSelector on the same pairs. It then clicks the option whose action command is B and
 * checks that the key B, not its text, is written into the selected cell.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class MapViewSelectorTest {

    /**
     * Searches the component tree depth first for a button whose action command equals the key,
     * and returns null when none matches.
     */
    private static AbstractButton option(Container root, String key) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && key.equals(((AbstractButton) c).getActionCommand())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container && option((Container) c, key) != null) {
                return option((Container) c, key);
            }
        }
        return null;
    }

    @Test
    void choosingAnOptionWritesItsKeyIntoTheSelectedCell() throws Exception {
        AtomicReference<Object> cell = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            DataTable table = new DataTable(new DefaultTableModel(
                    new Object[][]{{"Ann", "A"}, {"Bob", "A"}}, new Object[]{"Name", "Grade"}));
            DataTable.DataColumn name = new DataTable.DataColumn("name");
            name.setName("Name");
            DataTable.DataColumn grade = new DataTable.DataColumn("grade");
            grade.setName("Grade");
            grade.setType(DataTable.ColumnType.MAP);
            // The column's MAP data holds the same pairs as the map passed to the selector below.
            grade.setData("{\"A\": \"Excellent work.\", \"B\": \"Good work.\"}");
            table.updateColumns(new ArrayList<>(List.of(name, grade)));
            // Row 1, column 1 is Bob's grade, which holds A before the click.
            table.changeSelection(1, 1, false, false);

            MapViewSelector selector = new MapViewSelector(new ReportBuilderMain(20), table,
                    new HashMap<>(Map.of("A", "Excellent work.", "B", "Good work.")), 0);
            option(selector.getContentPane(), "B").doClick();

            cell.set(table.getValueAt(1, 1));
        });

        // The cell holds the key B, not the text Good work.
        assertEquals("B", cell.get());
    }
}
