package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

/**
 * Modal dialog showing the distinct values of each column for multi-selection. Read the choices
 * with getSelectedFilters after it closes.
 */
public class ReportFilterWindow extends BalfDialog {

  /**
   * The key is the table's model column index, as the filter's entries read it. A column gets an
   * entry only once its selection has changed, and clearing every selection leaves an empty set.
   */
  private final Map<Integer, Set<String>> selectedFilters = new HashMap<>();

  public ReportFilterWindow(JFrame parent, JTable table) {
    super(parent, "Select Filters", true);
		setTitleBarColours(new Color(40, 75, 99), Color.white);

    BalfPanel content = new BalfPanel(new BorderLayout());
    BalfPanel centerPanel = new BalfPanel(new GridLayout(0, 1, 10, 10));

    // Loop through columns and get unique values
    for (int col = 0; col < table.getColumnCount(); col++) {
      String colName = table.getColumnName(col);

      // Skip columns that are edited with a combo box
      TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();
      // Columns edited through a combo box get no filter list, so they never appear in
      // selectedFilters.
      if (editor instanceof DefaultCellEditor defaultEditor) {

        if (defaultEditor.getComponent() instanceof JComboBox) {
          continue;
        }
      }

      BalfPanel filterPanel = new BalfPanel(new BorderLayout());
      filterPanel.setBorder(BorderFactory.createTitledBorder(colName));

      // Get unique values from table rows
      Set<String> uniqueValues = new TreeSet<>();
      // Values are compared as strings. The TreeSet sorts them and removes duplicates, and null
      // cells are left out.
      for (int row = 0; row < table.getRowCount(); row++) {
        Object value = table.getValueAt(row, col);
        if (value != null) {
          uniqueValues.add(value.toString());
        }
      }

      // Create JList for selection
      JList<String> valueList = new JList<>(uniqueValues.toArray(new String[0]));
      valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      JScrollPane scrollPane = new JScrollPane(valueList);

      filterPanel.add(scrollPane, BorderLayout.CENTER);
      centerPanel.add(filterPanel);

      final int modelCol = table.convertColumnIndexToModel(col);
      valueList.addListSelectionListener(e -> {
        // Records only the settled selection, not each step of a drag.
        if (!e.getValueIsAdjusting()) {
          selectedFilters.put(modelCol, new HashSet<>(valueList.getSelectedValuesList()));
        }
      });
    }

    content.add(new JScrollPane(centerPanel), BorderLayout.CENTER);

    BalfButton applyButton = new BalfButton("Apply Filter", 15);
    applyButton.addActionListener(e -> {
      this.setVisible(false);
      this.dispose();
    });

    BalfPanel bottomPanel = new BalfPanel();
    bottomPanel.add(applyButton);

		BalfButton clearFilterButton = new BalfButton("Clear Filter", 15);

		clearFilterButton.addActionListener(e -> {
			// With no picks left, the filter that is applied after the dialog closes lets every row
			// through.
			selectedFilters.clear();
			this.setVisible(false);
			this.dispose();
			}
		);

		bottomPanel.add(clearFilterButton);

    content.add(bottomPanel, BorderLayout.SOUTH);

    setContentPane(content);
  }

  public Map<Integer, Set<String>> getSelectedFilters() {
    // Returns the dialog's own map, not a copy.
    return selectedFilters;
  }
}
