/*
 * Modal dialog that lists a JTable's columns as checkboxes and reports which ones were ticked.
 * setup adds one checkbox per column, skipping columns whose editor is a DefaultCellEditor
 * wrapping a JComboBox unless allowMaps is true, and records each checkbox under its column index.
 * OK copies the ticked columns into an index-to-name map in table order; Cancel sets the result to
 * null, and closing the window any other way leaves the initial empty map, all read through
 * getSelectedColumns after the dialog closes.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
* A simple dialog class for selecting columns.
*/
public class ColumnSelectionDialog extends BalfDialog{
  
  /**
   * Column indices to pre-tick; left null by the first constructor, so every box starts unticked.
   */
  private ArrayList<Integer> currentColumns;
  private Map<Integer, String> selectedColumns = new LinkedHashMap<>();
  /**
   * Insertion order follows the table, so OK yields the columns left to right.
   */
  private final Map<Integer, JCheckBox> indexToCheckBox = new LinkedHashMap<>();
  
  /** 
  * Creates a dialog listing the columns of the table
  */
  public ColumnSelectionDialog(String message, JFrame parent, JTable table, boolean allowMaps){
      super(parent, "Select Columns", true);
    this.setTitleBarColours(new Color(40,75,99), Color.white);
    this.setSize(new Dimension(400, 600));
    this.setLocationRelativeTo(parent);

    setup(message, parent, table, allowMaps);
  }
  
  /** 
  * Creates a dialog listing the columns of the table, pre-selecting the given column indices
  */
  public ColumnSelectionDialog(String message, JFrame parent, JTable table, ArrayList<Integer> currentColumns, boolean allowMaps){
      super(parent, "Select Columns to Include", true);
    this.setTitleBarColours(new Color(40,75,99), Color.white);
    this.setSize(new Dimension(400, 600));
    this.setLocationRelativeTo(parent);
    this.currentColumns = currentColumns;
    
    setup(message, parent, table, allowMaps);
  }

  private void setup(String message, JFrame parent, JTable table, boolean allowMaps){
    BalfPanel content = new BalfPanel(new BorderLayout());

    BalfLabel instruction = new BalfLabel(message, Color.black);
    instruction.setBorder(BorderFactory.createEmptyBorder(20, 10, 15, 10));
    content.add(instruction, BorderLayout.NORTH);

    // Main panel with checkboxes (BoxLayout)
    BalfPanel checkboxPanel = new BalfPanel();
    checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));

    for (int i = 0; i < table.getColumnCount(); i++) {
        TableCellEditor editor = table.getColumnModel().getColumn(i).getCellEditor();
        // Columns edited through a combo box are skipped unless allowMaps is true; shown boxes
        // keep the table's index numbering, so skipped columns leave gaps in the keys.
        if (editor instanceof DefaultCellEditor) {
            DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
            Component comp = defaultEditor.getComponent();

            if (comp instanceof JComboBox) {
                if(!allowMaps){
                    continue;
                }
            }
        }

        String colName = table.getColumnName(i);
        DarkModeCapableCheckBoxItem checkBox = new DarkModeCapableCheckBoxItem(colName, true);
        checkBox.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14));
        // Overrides the ticked state passed to the constructor: a box is ticked only if its index
        // is in currentColumns.
        checkBox.setSelected((currentColumns != null) && currentColumns.contains(i));
        checkboxPanel.add(checkBox);
        indexToCheckBox.put(i, checkBox);
    }

    // Scroll pane for long lists
    BalfScrollbarPane scrollPane = new BalfScrollbarPane(checkboxPanel);

    content.add(scrollPane, BorderLayout.CENTER);

    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
    BalfButton okButton = new BalfButton("OK", 0);
    BalfButton cancelButton = new BalfButton("Cancel", 0);

      okButton.addActionListener(e -> {
          // A fresh map on each OK keeps earlier results from mixing in.
          selectedColumns = new LinkedHashMap<>();

          for (Map.Entry<Integer, JCheckBox> entry : indexToCheckBox.entrySet()) {
              if (entry.getValue().isSelected()) {
                  selectedColumns.put(entry.getKey(), entry.getValue().getText());
              }
          }

          this.dispose();
      });

    cancelButton.addActionListener(e -> {
        selectedColumns = null;
        this.dispose();
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    content.add(buttonPanel, BorderLayout.SOUTH);

    this.setSubmitButton(okButton);
    this.setContentPane(content);
  }

  public Map<Integer, String> getSelectedColumns(){
    return selectedColumns;
  }

  /**
   * Transparent checkbox whose text turns white when dark mode is switched on and black when it is
   * switched off.
   */
  private static class DarkModeCapableCheckBoxItem extends JCheckBox{

    public DarkModeCapableCheckBoxItem(String text, boolean selected){
      super(text, selected);
      this.setOpaque(false);

      BalfLafManager.getInstance().addDarkModeListener(enabled -> {
          if(enabled){
              this.setForeground(Color.white);
          }
          else{
              this.setForeground(Color.black);
          }
      });
    }

  }
  
}
