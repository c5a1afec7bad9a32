package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A window for viewing a chart representing data in a row of a table.
 *
 */
public class RowChartView extends JFrame {
    private JTable table;
    private Map<Integer, String> columns;
    private JFreeChart chart;
    private ChartPanel chartPanel;
    private int currentRow;
    BalfButton backButton = new BalfButton("Previous", 15);
    BalfButton nextButton = new BalfButton("Next", 15);

    /**
     * Constructs a RowChartView window.
     *
     * @param table the JTable containing the data.
     * @param columns a map of column index to column name.
     * @param chartTitle the title of the chart.
     */
    public RowChartView(JTable table, Map<Integer, String> columns, String chartTitle) {
        this.table = table;
        this.columns = columns;
        // The chart starts from the table's selected view row, so a row should be selected first.
        // getSelectedRow returns -1 when none is. View indexes match getValueAt and
        // setRowSelectionInterval.
        this.currentRow = table.getSelectedRow();

        backButton.disableDarkMode();
        nextButton.disableDarkMode();
        // Set up key bindings for keyboard input
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK), "Next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "Back");
        actionMap.put("Next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextButton.doClick();
            }
        });
        actionMap.put("Back", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                backButton.doClick();
            }
        });



        setTitle(chartTitle);
        setSize(600, 450);
        setLocationRelativeTo(null); // Center the window on the screen
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Initial dataset for the selected row
        DefaultCategoryDataset dataset = buildDataset(currentRow);

        // Create chart
        chart = ChartFactory.createBarChart(
                chartTitle,
                "Category",
                "",
                dataset
        );

        styleChart(chart, dataset);

        chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(580, 370));

        // Navigation buttons


        backButton.addActionListener(e -> {
            // Stops at the first row; there is no wrap-around.
            if (currentRow > 0) {
                currentRow--;
                // Keeps the table selection in step with the row being charted.
                table.setRowSelectionInterval(currentRow, currentRow);
                updateChart();
            }
        });

        nextButton.addActionListener(e -> {
            // Stops at the last row; there is no wrap-around.
            if (currentRow < table.getRowCount() - 1) {
                currentRow++;
                table.setRowSelectionInterval(currentRow, currentRow);
                updateChart();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chartPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private DefaultCategoryDataset buildDataset(int rowIndex) {
        Map<String, Integer> categoryValues = new HashMap<>();
        // The map keys are table column indexes and the values are category names. Null or blank
        // cells are skipped, so that category disappears from the bar chart.
        for (int i : columns.keySet()) {
            Object value = table.getValueAt(rowIndex, i);
            if (value != null && !value.toString().trim().isEmpty()) {
                // Two indexes mapped to the same name keep only the last value read. HashMap order
                // is unspecified, so the bar order is too.
                categoryValues.put(columns.get(i), HelperFunctions.stringToInteger(value.toString()));
            }
        }
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Map.Entry<String, Integer> entry : categoryValues.entrySet()) {
            dataset.addValue(entry.getValue(), "Count", entry.getKey());
        }
        return dataset;
    }

    private void updateChart() {
        DefaultCategoryDataset newDataset = buildDataset(currentRow);
        // Update the chart data
        chart.getCategoryPlot().setDataset(newDataset);
        // This replaces the constructor's title. The row number is the zero-based view index, so
        // the third row shows "Row 2".
        chart.setTitle("Row " + currentRow);
        setTitle("Row " + currentRow);
    }

    /**
     * Flat bars with value labels, each series in one of five colours. ColumnChartView styles its
     * chart the same way.
     */
    static void styleChart(JFreeChart chart, DefaultCategoryDataset dataset) {
        // Style chart like bar chart
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setDrawBarOutline(false);
        renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setDefaultItemLabelsVisible(true);

        // Set colors for each bar / series
        Color[] colours = {
                new Color(94, 14, 143),
                new Color(255, 128, 0),
                new Color(40, 75, 99),
                new Color(120, 120, 120),
                new Color(72, 213, 253)
        };
        // Every value goes into the single series "Count", so usually only colours[0] is used. The
        // modulo wraps the colours for more than five series, e.g. series 6 uses colours[0].
        for (int i = 0; i < dataset.getRowCount(); i++) {
            renderer.setSeriesPaint(i, colours[i % colours.length]);
        }
    }

    /**
     * Shows the RowChartView window for the specified table and columns.
     *
     * @param table the JTable containing the data.
     * @param columns a map of column index to column name.
     */
    public static void showChart(JTable table, Map<Integer, String> columns) {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            RowChartView frame = new RowChartView(table, columns, "Row " + table.getSelectedRow());
            frame.setVisible(true);
        });
    }
}
