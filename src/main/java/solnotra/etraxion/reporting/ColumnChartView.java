package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A window for viewing a chart of how many rows hold each value of a column of a table.
 *
 */
public class ColumnChartView extends JFrame {
    JFreeChart chart;

    /**
     * Constructs a ColumnChartView window.
     *
     * @param table the DataTable containing the data.
     * @param column the view index of the column to chart.
     * @param chartTitle the title of the chart.
     */
    public ColumnChartView(DataTable table, int column, String chartTitle) {
        setTitle(chartTitle);
        setSize(600, 450);
        setLocationRelativeTo(null); // Center the window on the screen
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        DefaultCategoryDataset dataset = buildDataset(table, column);

        // Create chart
        chart = ChartFactory.createBarChart(
                chartTitle,
                "Value",
                "Count",
                dataset
        );

        RowChartView.styleChart(chart, dataset);

        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(580, 370));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chartPanel, BorderLayout.CENTER);
    }

    private DefaultCategoryDataset buildDataset(DataTable table, int column) {
        // Counts the rows holding each distinct value; null or blank cells are skipped. The bars
        // are in sorted order of the values.
        Map<String, Integer> valueCounts = new TreeMap<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            Object value = table.getValueAt(row, column);
            if (value != null && !value.toString().trim().isEmpty()) {
                valueCounts.merge(value.toString(), 1, Integer::sum);
            }
        }
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Map.Entry<String, Integer> entry : valueCounts.entrySet()) {
            dataset.addValue(entry.getValue(), "Count", entry.getKey());
        }
        return dataset;
    }

    /**
     * Shows the ColumnChartView window for the specified table and column.
     *
     * @param table the DataTable containing the data.
     * @param column the view index of the column to chart.
     * @param title the title of the chart.
     */
    public static void showChart(DataTable table, int column, String title) {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new ColumnChartView(table, column, title).setVisible(true));
    }
}
