// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Lists properties as editable key/value rows; Save writes them to the file.
 */
public class BalfPropertiesManager extends BalfDialog {

  /**
   * @param parent     the owner
   * @param properties the properties to list
   * @param file       the file Save writes
   */
  public BalfPropertiesManager(JFrame parent, Properties properties, File file) {
    super(parent, "Properties - " + file.getName(), true);

    DefaultTableModel model = new DefaultTableModel(new Object[]{"Property", "Value"}, 0);
    for (String key : new TreeSet<>(properties.stringPropertyNames())) {
      model.addRow(new Object[]{key, properties.getProperty(key)});
    }
    JTable table = new JTable(model);

    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(e -> {
      if (table.isEditing()) {
        table.getCellEditor().stopCellEditing();
      }
      Properties edited = new Properties();
      for (int i = 0; i < model.getRowCount(); i++) {
        Object key = model.getValueAt(i, 0);
        Object value = model.getValueAt(i, 1);
        if (key != null && !key.toString().trim().isEmpty()) {
          edited.setProperty(key.toString().trim(), value == null ? "" : value.toString());
        }
      }
      try (OutputStream out = new FileOutputStream(file)) {
        edited.store(out, null);
        dispose();
      } catch (IOException ex) {
        BalfLafManager.showAlert(this, "Could not save " + file.getName() + ": " + ex.getMessage(), "Error");
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dispose());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(saveButton);
    buttons.add(cancelButton);

    JPanel content = new JPanel(new BorderLayout());
    content.add(new JScrollPane(table), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }
}
