package solnotra.etraxion.reporting;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * A small floating window previewing the options of the selected map or comment-bank cell. Each
 * option shows its key with the text it gives for the selected row, the cell's current key is
 * marked, and choosing an option writes its key into the cell.
 */
public class MapViewSelector extends JDialog {
    private final DataTable table;
    private final JPanel optionsPanel = new JPanel(new GridLayout(0, 1, 0, 4));

    /**
     * Constructs a MapViewSelector window.
     *
     * @param owner the main window.
     * @param table the table whose selected cell the options are for.
     * @param options each key of the column's map with its text for the selected row.
     * @param selected the index of the cell's current key in the map's key order, or -1.
     */
    public MapViewSelector(ReportBuilderMain owner, DataTable table, HashMap<String, String> options, int selected) {
        super(owner, "Map Preview");
        this.table = table;

        // It floats beside the table without taking the keyboard focus from it.
        setType(Type.UTILITY);
        setFocusableWindowState(false);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(optionsPanel), BorderLayout.CENTER);

        setOptions(options, selected);

        setSize(380, 420);
        // Near the top right corner of the main window.
        setLocation(owner.getX() + owner.getWidth() - getWidth() - 40, owner.getY() + 100);
    }

    /**
     * Replaces the listed options.
     *
     * @param options each key of the column's map with its text for the selected row.
     * @param selected the index of the cell's current key in the map's key order, or -1.
     */
    public void setOptions(HashMap<String, String> options, int selected) {
        optionsPanel.removeAll();
        ButtonGroup group = new ButtonGroup();

        // The HashMap has no order, so the keys are listed in the order of the selected column's
        // map, the order selected counts in.
        ZPEMap map = (ZPEMap) table.getColumnData().get(table.getSelectedColumn()).getJsonData();

        int index = 0;
        for (ZPEType k : map) {
            String key = k.toString();
            JToggleButton option = new JToggleButton("<html><div style='width:280px'><b>" + escapeHtml(key)
                    + "</b><br>" + escapeHtml(options.get(key)) + "</div></html>");
            option.setHorizontalAlignment(JToggleButton.LEFT);
            option.setActionCommand(key);
            option.setSelected(index == selected);
            option.addActionListener(e -> choose(key));
            group.add(option);
            optionsPanel.add(option);
            index++;
        }

        optionsPanel.revalidate();
        optionsPanel.repaint();
    }

    private void choose(String key) {
        // The key goes in through the cell's own dropdown editor, as picking it there would: an
        // edit in progress takes it too, and a comment-bank cell draws a comment for it.
        if (table.editCellAt(table.getSelectedRow(), table.getSelectedColumn())) {
            JComboBox<?> comboBox = (JComboBox<?>) ((DefaultCellEditor) table.getCellEditor()).getComponent();
            comboBox.setSelectedItem(key);

            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
        }
    }

    private static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
