/*
 * Lets the user define a new column for a DataTable and hands the finished DataTable.DataColumn to
 * addColumnData on Save. The type combo drives a CardLayout whose card names equal each type's
 * value string, so choosing a type shows that type's editor: nothing for text, a string list, a
 * key-to-value table, a formula text area or a band-to-comment table. Each editor keeps its own
 * model for the dialog's lifetime, and switching types does not clear them. However, saveData
 * serializes only the model of the type selected at save time, into a JSON-style string. Import
 * reads a .txt file line by line into the same models, using the line format of the currently
 * selected type.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.FileHelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTable;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class NewColumnEditorDialog extends BalfDialog {

    private final JDialog _frame;
    /**
     * Set once in the constructor to one more than the number of existing columns, so with 3
     * existing columns the new one gets order 4.
     */
    int displayOrder;
    private final BalfTextField columnNameField = new BalfTextField(Color.black);
    /**
     * Each item shows its label in the combo and carries the value used both as the card name in
     * columnDataPanel and as the type string passed to setTypeFromString.
     */
    private final BalfComboBox<ColumnTypeItem> columnTypeCombo = new BalfComboBox<>(
            new ColumnTypeItem[] {
                    new ColumnTypeItem("Text", "TEXT"),
                    new ColumnTypeItem("Dropdown List", "LIST"),
                    new ColumnTypeItem("Value Lookup", "MAP"),
                    new ColumnTypeItem("Calculated Column", "CALCULATED"),
                    new ColumnTypeItem("Comment Bank", "COMMENT_BANK")
            });
    /**
     * The card names added in the constructor must match the ColumnTypeItem values exactly,
     * because switchColumnDataPanel shows the card named by the selected value.
     */
    private final BalfPanel columnDataPanel = new BalfPanel(new CardLayout());
    private final BalfPanel textPanel = new BalfPanel(); //no options needed
    private final BalfTextArea calculateTextField = new BalfTextArea("", Color.black);
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * Column 0 holds the lookup key and column 1 its value. Rows added through the add button or
     * import never share a trimmed key, because both paths update an existing row instead of
     * adding a second one.
     */
    private final BalfTable mapTable = new BalfTable(
            new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0)
    );
    /**
     * The band cell holds one of the strings 1 to 4, which buildCommentBankJson compares as text.
     */
    private final BalfTable commentBankTable = new BalfTable(
            new DefaultTableModel(new Object[]{"Band", "Comment"}, 0)
    );

    /**
     * Kept as a field because switchColumnDataPanel enables or disables it; it is still null
     * during the first switch call in the constructor.
     */
    BalfButton importButton;

    public NewColumnEditorDialog(JFrame parent, DataTable dataTable, ArrayList<DataTable.DataColumn> columnData) {
        super(parent, "Add New Column", true);
        this.setTitleBarColours(new Color(40, 75, 99), Color.white);

        this._frame = this;

        BalfPanel content = new BalfPanel(new BorderLayout());

        displayOrder = columnData.size() +1;
        // --- Input panel ---
        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Column name
        gbc.gridx = 0; gbc.gridy = 0;
        // gridy is incremented before each row, so the first row goes at gridy 1; GridBagLayout
        // gives the unused row 0 no height.
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new BalfLabel("Column Name:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        // Column type
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new BalfLabel("Column Type:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);

        // Column data
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new BalfLabel("Column Data:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);
        content.add(formPanel, BorderLayout.CENTER);

        formPanel.setOpaque(false);
        content.setOpaque(false);

        // --- TEXT panel ---
        textPanel.add(new BalfLabel("No extra configuration needed.", Color.black));

        //List panel
        JList<String> listBox = new JList<>(listModel);

        BalfPanel listPanel = new BalfPanel(new BorderLayout());
        listPanel.add(new BalfScrollbarPane(listBox), BorderLayout.CENTER);
        listPanel.setOpaque(false);

        BalfButton addItemBtn = new BalfButton("Add Item", 30);
        addItemBtn.addActionListener(e -> {
            // showInputDialog returns null on Cancel. Null and blank input are ignored, the stored
            // item is trimmed, and duplicate items are allowed.
            String input = JOptionPane.showInputDialog(this, "Add new list item:");
            if (input != null && !input.trim().isEmpty()) {
                listModel.addElement(input.trim());
            }
        });

        listPanel.add(addItemBtn, BorderLayout.SOUTH);

        columnTypeCombo.setFocusable(false);

        //Map panel
        BalfPanel mapPanel = new BalfPanel(new BorderLayout());
        mapPanel.setOpaque(false);

        BalfScrollbarPane mapScrollPane = new BalfScrollbarPane(mapTable);
        BalfPanel mapButtons = new BalfPanel();
        mapButtons.setOpaque(false);
        BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {
            MapDataEntry mapD = new MapDataEntry(parent);
            openDialog(mapD, 400, 200);

            // The fields are read after openDialog returns, and nothing is added unless OK was
            // pressed and both fields are non-empty. The empty test runs before trimming, so a key
            // made only of spaces passes and is stored as an empty string.
            String k = mapD.getKey();
            String v = mapD.getValue();
            if(!mapD.isConfirmed() || k.isEmpty() || v.isEmpty()){
                return;
            }

            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
            // Adds or updates by key: adding A with x and then A with y leaves a single row, A and
            // y.
            int row = findKeyRow(k.trim());
            if(row == -1){
                m.addRow(new Object[] {k.trim(), v.trim()});
            }
            else{
                mapTable.setValueAt(v.trim(), row, 1);
            }

        });

        BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);
        deleteMapItemBtn.addActionListener(e ->{
            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
            int[] rows = mapTable.getSelectedRows();
            // Rows are removed from the highest index down because each removal shifts later rows
            // up. For a selection of rows 1 and 3, removing 3 first and then 1 deletes both,
            // whereas removing 1 first would make the second removal hit the row that was 4.
            Arrays.sort(rows);
            for(int i = rows.length -1; i >=0; i--){
                m.removeRow(rows[i]);
            }
        });

        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        mapPanel.add(mapScrollPane, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        // --- Calculated panel ---
        BalfPanel calculatedPanel = new BalfPanel(new BorderLayout());
        calculatedPanel.add(new BalfScrollbarPane(calculateTextField), BorderLayout.CENTER);
        calculateTextField.setOpaque(false);

        BalfPanel commentBankPanel = createCommentBankPanel();

        // Add panels to cardlayout
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");
        columnDataPanel.add(calculatedPanel, "CALCULATED");
        columnDataPanel.add(commentBankPanel, "COMMENT_BANK");
        commentBankPanel.setOpaque(false);


        // Listen for type changes
        columnTypeCombo.addActionListener((ActionEvent e) -> switchColumnDataPanel());

        // Initialize first panel
        switchColumnDataPanel();

        // --- Buttons panel ---
        BalfPanel buttonPanel = new BalfPanel();
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfButton cancelButton = new BalfButton("Cancel", 30);
        importButton = new BalfButton("Import", 30);

        setSubmitButton(saveButton);

        cancelButton.addActionListener(e -> dispose());
        saveButton.addActionListener(e -> {
            // The column is built from the current field values and handed to the DataTable before
            // the dialog closes.
            dataTable.addColumnData(saveData());
            dispose();

        });

        importButton.addActionListener(e -> importColumnData());

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);

        buttonPanel.setOpaque(false);

        // Starts disabled because the first combo item is Text, which has no import format, and
        // the earlier switch call skipped the button while it was null.
        importButton.setEnabled(false);

        content.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(content);

        // set dialog size
        this.pack();
        // Enforces a minimum of 620 by 430 pixels: a packed size of 500 by 380 becomes 620 by 430,
        // while 700 by 380 becomes 700 by 430.
        this.setSize(Math.max(this.getWidth(), 620), Math.max(this.getHeight(), 430));
        this.setLocationRelativeTo(parent);
    }

    // Combo box item class
    private static class ColumnTypeItem {
        private final String label;
        private final String value;

        public ColumnTypeItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The combo renders items through toString, so users see the label while the code reads
         * the value.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private BalfPanel createCommentBankPanel() {
        BalfPanel panel = new BalfPanel(new BorderLayout());

        BalfPanel buttons = new BalfPanel();
        // The band items are the strings 1 to 4, the same strings importCommentBankLine accepts
        // and buildCommentBankJson looks for.
        BalfComboBox<String> bandCombo = new BalfComboBox<>(new String[] { "1", "2", "3", "4" });
        BalfButton addCommentBtn = new BalfButton("Add Comment", 15);
        addCommentBtn.addActionListener(e -> {
            BalfTextArea input = new BalfTextArea(6, 35, Color.black);
            input.setLineWrap(true);
            input.setWrapStyleWord(true);

            // The wrapping text area, inside a scroll pane, is shown as the message of a confirm
            // dialog. The trimmed comment is added under the band currently selected in the combo,
            // but only on OK and only if the text is not blank.
            int result = JOptionPane.showConfirmDialog(
                    this,
                    new BalfScrollbarPane(input),
                    "Add comment for band " + bandCombo.getSelectedItem(),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
            );

            if (result == JOptionPane.OK_OPTION && !input.getText().trim().isEmpty()) {
                DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
                model.addRow(new Object[] { bandCombo.getSelectedItem(), input.getText().trim() });
            }
        });

        BalfButton deleteCommentBtn = new BalfButton("Delete Comment(s)", 15);
        deleteCommentBtn.addActionListener(e -> {
            DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
            int[] rows = commentBankTable.getSelectedRows();
            // Uses the same descending removal as the lookup table, so earlier removals do not
            // shift the indexes still waiting to be removed.
            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        });

        buttons.add(new BalfLabel("Band:", Color.black));
        buttons.add(bandCombo);
        buttons.add(addCommentBtn);
        buttons.add(deleteCommentBtn);

        panel.add(new BalfScrollbarPane(commentBankTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    // Switch panel based on selected type
    private void switchColumnDataPanel() {
        String selected = getSelectedColumnType();
        if (selected == null) selected = "TEXT";

        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        cl.show(columnDataPanel, selected);

        if(importButton != null){
            // Import is offered only for List, Value Lookup and Comment Bank, the three types that
            // importColumnData has a line format for.
            importButton.setEnabled(!selected.equals("TEXT") && !selected.equals("CALCULATED"));
        }
    }

    private void importColumnData() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open File");

        // Only allow .txt files
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files (*.txt)", "txt");
        fileChooser.setFileFilter(filter);

        int result = fileChooser.showOpenDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try{
                // Only this call can throw the caught IOException, and it runs before any line is
                // processed, so a failed read imports nothing.
                String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());
                // The \R pattern splits on any line-break sequence, including CRLF, and blank or
                // whitespace-only lines are skipped.
                for (String line : fileString.split("\\R")) {
                    if (line.trim().isEmpty()) continue;

                    if(Objects.equals(getSelectedColumnType(), "MAP")){
                        // Splits at the first colon only, so Grade A: 70: top gives the key Grade
                        // A and the value 70: top. Lines with no colon are skipped, and existing
                        // keys are overwritten, as with the add button.
                        String [] values = line.split(":", 2);

                        if (values.length >= 2){
                            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                            int row = findKeyRow(values[0].trim());
                            if(row == -1){
                                m.addRow(new Object[] {values[0].trim(), values[1].trim()});
                            }
                            else{
                                mapTable.setValueAt(values[1].trim(), row, 1);
                            }
                        }
                    }
                    else if(Objects.equals(getSelectedColumnType(), "COMMENT_BANK")){
                        importCommentBankLine(line);
                    }
                    else{
                        // With Text and Calculated excluded by the disabled import button, this
                        // branch handles List, where each non-blank line becomes one trimmed item.
                        listModel.addElement(line.trim());
                    }
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Could not read the file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Parses one import line of the form band: comment; for example, 2: Works well adds band 2
     * with the comment Works well. Lines without a colon, with a band that is not exactly 1 to 4
     * after trimming, or with an empty comment are skipped, and duplicates are not checked.
     */
    private void importCommentBankLine(String line) {
        String[] values = line.split(":", 2);

        if(values.length < 2){
            return;
        }

        String band = values[0].trim();
        String comment = values[1].trim();

        if(!band.equals("1") && !band.equals("2") && !band.equals("3") && !band.equals("4")){
            return;
        }

        if(!comment.isEmpty()){
            DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
            model.addRow(new Object[] {band, comment});
        }
    }

    /**
     * Serializes the selected type's editor into the column data. List gives ["a","b"], Value
     * Lookup gives {"A" : "x","B" : "y"}, Calculated gives the text area unchanged and Comment
     * Bank uses buildCommentBankJson. Text leaves the data as an empty string, and an empty list
     * or lookup table gives [] or {}.
     */
    public DataTable.DataColumn saveData(){
        StringBuilder data = new StringBuilder();

        if(Objects.equals(getSelectedColumnType(), "LIST")){
            data.append("[");

            for(int i = 0; i < listModel.getSize(); i ++){
                String item = listModel.getElementAt(i);

                data.append("\"")
                        .append(escapeJson(item))
                        .append("\"");

                if (i + 1 < listModel.getSize()) {
                    data.append(",");
                }
            }

            data.append("]");
        }
        else if(Objects.equals(getSelectedColumnType(), "MAP")){
            data.append("{");

            for(int i = 0; i< mapTable.getRowCount(); i++){
                data.append("\"")
                        .append(escapeJson(mapTable.getValueAt(i, 0).toString()))
                        .append("\"");

                data.append(" : ");

                data.append("\"")
                        .append(escapeJson(mapTable.getValueAt(i, 1).toString()))
                        .append("\"");

                if(i+1 < mapTable.getRowCount()){
                    data.append(",");
                }
            }

            data.append("}");
        }
        else if(Objects.equals(getSelectedColumnType(), "CALCULATED")){
            data.append(calculateTextField.getText());
        }
        else if (Objects.equals(getSelectedColumnType(), "COMMENT_BANK")) {
            data.append(buildCommentBankJson());
        }

        // The column id is the name lowercased with spaces removed, so Final Grade gives
        // finalgrade, while setName keeps the name as typed. Only the space character is removed,
        // not tabs or other whitespace.
        DataTable.DataColumn column = new DataTable.DataColumn(columnNameField.getText().toLowerCase().replace(" ", ""));

        column.setName(columnNameField.getText());
        column.setTypeFromString(Objects.requireNonNull(getSelectedColumnType()));
        column.setData(data.toString());
        column.setDisplayOrder(this.displayOrder);

        return column;
    }

    /**
     * Always writes all four bands in order, each as an array of that band's comments in table row
     * order, with an empty band written as []. Rows (2, Good), (1, Ok), (2, Great) give {"1" :
     * ["Ok"],"2" : ["Good","Great"],"3" : [],"4" : []}. Rows with a null band or comment are
     * skipped, and a band outside 1 to 4 is never written.
     */
    private String buildCommentBankJson() {
        StringBuilder data = new StringBuilder();
        data.append("{");

        for (int band = 1; band <= 4; band++) {
            if (band > 1) {
                data.append(",");
            }

            data.append("\"").append(band).append("\" : [");

            // Tracks whether a comma is needed before the next comment in this band.
            boolean first = true;

            for (int row = 0; row < commentBankTable.getRowCount(); row++) {
                Object bandValue = commentBankTable.getValueAt(row, 0);
                Object commentValue = commentBankTable.getValueAt(row, 1);

                if (bandValue == null || commentValue == null) {
                    continue;
                }

                if (bandValue.toString().equals(String.valueOf(band))) {
                    if (!first) {
                        data.append(",");
                    }

                    data.append("\"")
                            .append(escapeJson(commentValue.toString()))
                            .append("\"");

                    first = false;
                }
            }

            data.append("]");
        }

        data.append("}");
        return data.toString();
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes, newlines, returns
     * and tabs are not doubled again; a quote becomes backslash-quote and a newline becomes
     * backslash-n. Null gives an empty string, and characters other than these five are left as
     * they are.
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }

        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Returns the index of the first row whose column-0 text equals key exactly
     * (case-sensitive), or -1 if there is none.
     */
    private int findKeyRow(String key){
        // Callers pass a trimmed key and rows added by this class store trimmed keys, so a key
        // typed with surrounding spaces still matches the same row.
        for(int i = 0; i < mapTable.getRowCount(); i ++){
            String v = mapTable.getValueAt(i,0).toString();
            if(v.equals(key)){
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the selected item's value, or TEXT when the selection is not a ColumnTypeItem, such
     * as when nothing is selected, so callers always get a type string.
     */
    private String getSelectedColumnType() {
        Object selected = columnTypeCombo.getSelectedItem();
        if (selected instanceof ColumnTypeItem) {
            return ((ColumnTypeItem) selected).getValue();
        }
        return "TEXT";
    }
}
