/*
 * Builds a DataTable of names and grades, installs column metadata through updateColumns with
 * DataColumns named like the model headers, and opens a ColumnChartView on the Grade column. It
 * checks the category dataset the view builds and the label drawn on a bar.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.Test;

class ColumnChartViewTest {

    @Test
    void chartCountsTheRowsHoldingEachValueOfTheColumn() throws Exception {
        AtomicReference<CategoryDataset> dataset = new AtomicReference<>();
        AtomicReference<String> label = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The rows include a blank grade and a null one; the assertions below expect only A
            // and B as categories.
            DataTable table = new DataTable(new DefaultTableModel(
                    new Object[][]{{"Ann", "A"}, {"Bob", "B"}, {"Cal", "A"}, {"Dee", " "}, {null, null}},
                    new Object[]{"Name", "Grade"}));
            DataTable.DataColumn name = new DataTable.DataColumn("name");
            name.setName("Name");
            DataTable.DataColumn grade = new DataTable.DataColumn("grade");
            grade.setName("Grade");
            table.updateColumns(new ArrayList<>(List.of(name, grade)));

            // Column 1 is Grade, and the view counts rows for each value: A is held by Ann and
            // Cal, so its count is 2, and B by Bob, so 1.
            ColumnChartView view = new ColumnChartView(table, 1, "Grade");
            dataset.set(view.chart.getCategoryPlot().getDataset());
            // Each bar carries its count
            label.set(view.chart.getCategoryPlot().getRenderer().getItemLabelGenerator(0, 0).generateLabel(dataset.get(), 0, 0));
            // The view is disposed inside the EDT block; the dataset reference taken above is
            // still read by the assertions below.
            view.dispose();
        });

        assertEquals(List.of("A", "B"), dataset.get().getColumnKeys());
        assertEquals(2, dataset.get().getValue("Count", "A").intValue());
        assertEquals(1, dataset.get().getValue("Count", "B").intValue());
        // The label for series 0, item 0 is the count for A, 2, as text.
        assertEquals("2", label.get());
    }
}
