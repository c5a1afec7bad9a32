/*
 * Modal Swing dialog that edits one DataTable column: its display name and, by column kind, a card
 * holding list items, key/value pairs, a calculation text or banded comments. The constructor
 * builds the form and five cards in a CardLayout, then loadExistingColumnData selects the matching
 * combo entry, fills that card from the column's parsed data and shows it. Import reads a text
 * file line by line into the card for the column's type. On Save, saveData serialises the active
 * card to a JSON-style string, a new DataColumn built from it goes to dataTable.editColumnData,
 * and the saved and comment-bank-changed flags are set for the caller to read after the dialog
 * closes.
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
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ColumnInfoEditorDialog extends BalfDialog {
    private final JDialog _frame;
    private final String columnName;
    private final BalfTextField columnNameField = new BalfTextField(Color.black);
    /**
     * Item order matters: loadExistingColumnData selects by index 0 to 4, so reordering these
     * entries changes which type a loaded column gets. The value strings double as CardLayout card
     * names and as the argument to setTypeFromString.
     */
    private final BalfComboBox<ColumnTypeItem> columnTypeCombo = new BalfComboBox<>(new ColumnTypeItem[]{
            new ColumnTypeItem("Text", "TEXT"),
            new ColumnTypeItem("Dropdown List", "LIST"),
            new ColumnTypeItem("Value Lookup", "MAP"),
            new ColumnTypeItem("Calculated Column", "CALCULATED"),
            new ColumnTypeItem("Comment Bank", "COMMENT_BANK")
    });

    /**
     * Pairs the label shown in the combo, via toString, with the type key used for card lookup and
     * serialisation.
     */
    private static class ColumnTypeItem {
        private final String display;
        private final String value;

        public ColumnTypeItem(String display, String value) {
            this.display = display;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    // Holds one card per column type, for editing the column's data
    private final BalfPanel columnDataPanel = new BalfPanel(new CardLayout());
    /**
     * One-based position written to the saved column: the constructor stores columnNumber + 1, so
     * column index 0 is saved with display order 1.
     */
    int displayOrder;

    // Card panels for each column type
    private final BalfPanel textPanel = new BalfPanel();
    private final BalfTextArea calculateTextField = new BalfTextArea("", Color.black);
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final BalfTable mapTable = new BalfTable(
            new DefaultTableModel(
                    new Object[]{"Display Name", "Value"}, 0));
    private final BalfTable commentBankTable = new BalfTable(
        new DefaultTableModel(
            new Object[]{"Band", "Comment"}, 0));

    private BalfButton importButton;
    private boolean saved = false;
    private boolean commentBankDataChanged = false;

    /**
     * Null data is stored as an empty string so the equals check on save never meets null; used
     * only to decide commentBankDataChanged.
     */
    private final String originalColumnData;

    JFrame parent;

    public ColumnInfoEditorDialog(JFrame parent, DataTable dataTable, String columnName, int columnNumber, DataTable.DataColumn columnData) {
        super(parent, "Edit Column Info", true);
        this.setTitleBarColours(new Color(40,75,99), Color.white);

        BalfPanel content = new BalfPanel(new BorderLayout());
        this.parent = parent;
        this._frame = this;
        this.displayOrder = columnNumber + 1;
        this.columnName = columnName;
        this.originalColumnData = columnData.getData() == null ? "" : columnData.getData();
        columnNameField.setText(columnName);

        // Form panel with GridBagLayout for alignment
        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        // Each form row increments gridy before adding its widgets, so the name, type and data
        // rows sit at grid rows 1, 2 and 3.
        gbc.gridy = 0;

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Name:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Type:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);
        // The type is shown but locked, so the column keeps the type it was loaded with;
        // programmatic selection in loadExistingColumnData still sets it.
        columnTypeCombo.setEnabled(false);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Data:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);

        content.add(formPanel, BorderLayout.CENTER);

        // Text (no extra UI)
        this.textPanel.add(new BalfLabel("No extra configuration needed.", Color.black));

        // List
        JList<String> listBox = new JList<>(listModel);
        BalfPanel listPanel = new BalfPanel(new BorderLayout());
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);
        this.columnTypeCombo.setFocusable(false);

        BalfButton addItemBtn = new BalfButton("Add Item", 30);
        addItemBtn.addActionListener(e -> {
            String input = JOptionPane.showInputDialog(this, "Add new list item:");
            // Cancelled (null) or blank input is dropped and stored items are trimmed, so " a " is
            // kept as "a"; duplicates are allowed.
            if (input != null && !input.trim().isEmpty()) {
               listModel.addElement(input.trim());
            }
        });
        listPanel.add(addItemBtn, BorderLayout.SOUTH);

        // Map
        BalfPanel mapPanel = createMapPanel();

        // Calculated
        BalfPanel calculatedPanel = new BalfPanel(new BorderLayout());
        BalfScrollbarPane calculateScrollPane = new BalfScrollbarPane(calculateTextField);
        calculatedPanel.add(calculateScrollPane, BorderLayout.CENTER);

        BalfPanel commentBankPanel = createCommentBankPanel();

        // Card names must equal the ColumnTypeItem values, because switchColumnDataPanel shows
        // cards by those strings.
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");
        columnDataPanel.add(calculatedPanel, "CALCULATED");
        columnDataPanel.add(commentBankPanel, "COMMENT_BANK");

        // Hook up combo box to change panel
        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());

        // Load existing data
        loadExistingColumnData(columnData);

        // Buttons
        BalfPanel buttonPanel = new BalfPanel();
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfButton cancelButton = new BalfButton("Cancel", 30);
        this.importButton = new BalfButton("Import", 30);

        this.setSubmitButton(saveButton);

        cancelButton.addActionListener(e -> dispose());
        saveButton.addActionListener(e -> {
            // Serialises the active card before dispose, while the widgets still hold the edited
            // values.
            String savedColumnData = saveData();
            // On save, use the field for type, and columnData for the rest
            DataTable.DataColumn data = new DataTable.DataColumn(columnNameField.getText().toLowerCase().replace(" ", ""));
            data.setName(columnNameField.getText());
            data.setDisplayOrder(this.displayOrder);
            // getSelectedColumnType falls back to TEXT, so this check never sees null.
            data.setTypeFromString(Objects.requireNonNull(getSelectedColumnType()));
            // Formatting rules are carried over unchanged from the column being edited.
            data.setFormattingRules(columnData.getFormattingRules());
            data.setData(savedColumnData);

            dataTable.editColumnData(columnNumber, data);
            saved = true;
            // True only for a column that was already a comment bank and whose serialised text
            // differs from the text it was opened with, compared as exact strings.
            commentBankDataChanged = columnData.getType() == DataTable.ColumnType.COMMENT_BANK
                    && !savedColumnData.equals(originalColumnData);
            dispose();
        });

        importButton.addActionListener(e -> importColumnData(columnData));

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);

        // Sets Import's state once the button exists: enabled for MAP, LIST and COMMENT_BANK
        // columns.
        importButton.setEnabled(columnData.getType() == DataTable.ColumnType.MAP || columnData.getType() == DataTable.ColumnType.LIST || columnData.getType() == DataTable.ColumnType.COMMENT_BANK);
        content.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(content);
        pack();
        // Keeps the dialog at least 620 by 430 pixels, larger only if pack computed a bigger size.
        setSize(Math.max(getWidth(), 620), Math.max(getHeight(), 430));

        setLocationRelativeTo(parent);
    }

    /**
     * Read after the modal dialog closes; stays false when it is closed by Cancel or the window.
     */
    public boolean wasSaved() {
        return saved;
    }

    public boolean wasCommentBankDataChanged() {
        return commentBankDataChanged;
    }

    /**
     * Builds the Value Lookup card: a display-name-to-value table with add and delete buttons.
     */
    private BalfPanel createMapPanel() {
        BalfPanel mapPanel = new BalfPanel(new BorderLayout());

        JScrollPane mapScrollPane = new JScrollPane(mapTable);

        BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {
            MapDataEntry mapD = new MapDataEntry(parent);
            openDialog(mapD, 400, 200);
            String k = mapD.getKey();
            String v = mapD.getValue();

            // Cancelled entries and entries with an empty key or value are ignored.
            if(!mapD.isConfirmed() || k.isEmpty() || v.isEmpty()){
                return;
            }

            DefaultTableModel m = (DefaultTableModel)mapTable.getModel();
            // Keys stay unique: an existing key, matched exactly after trimming, has its value
            // replaced, otherwise a row is appended. Adding A=1 then A=2 leaves a single row A=2.
            int row = findKeyRow(k.trim());
            if(row == -1){ // doesn't exist so we can add it
                m.addRow(new Object[]{k.trim(), v.trim()});
            }
            else{
                mapTable.setValueAt(v.trim(), row, 1);
            }
        });

        BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);
        deleteMapItemBtn.addActionListener(e -> {
            DefaultTableModel m = (DefaultTableModel)mapTable.getModel();
            int[] rows = mapTable.getSelectedRows();
            // Rows are removed from the highest index down so each removal leaves the lower
            // indices still to be removed unchanged; with selection [1, 3], row 3 goes first, then
            // row 1.
            Arrays.sort(rows);

            for(int i = rows.length - 1; i >= 0; i--){
                m.removeRow(rows[i]);
            }
        });

        BalfPanel mapButtons = new BalfPanel();
        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        mapPanel.add(mapScrollPane, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        return mapPanel;
    }

    /**
     * Builds the Comment Bank card; the band chosen in the combo (1 to 4) when a comment is added
     * tags that row.
     */
    private BalfPanel createCommentBankPanel() {
        BalfPanel panel = new BalfPanel(new BorderLayout());

        BalfPanel buttons = new BalfPanel();
        BalfComboBox<String> bandCombo = new BalfComboBox<>(new String[]{"1", "2", "3", "4"});
        BalfButton addCommentBtn = new BalfButton("Add Comment", 15);
        addCommentBtn.addActionListener(e -> {
            BalfTextArea input = new BalfTextArea(6, 35, Color.black);
            input.setLineWrap(true);
            input.setWrapStyleWord(true);
            int result = JOptionPane.showConfirmDialog(this, new JScrollPane(input),
                "Add comment for band " + bandCombo.getSelectedItem(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Cancelled or blank comments are skipped; the band is stored as the combo's String
            // item, which buildCommentBankJson compares through toString.
            if(result == JOptionPane.OK_OPTION && !input.getText().trim().isEmpty()){
                DefaultTableModel model = (DefaultTableModel)commentBankTable.getModel();
                model.addRow(new Object[]{bandCombo.getSelectedItem(), input.getText().trim()});
            }
        });

        BalfButton deleteCommentBtn = new BalfButton("Delete Comment(s)", 15);
        deleteCommentBtn.addActionListener(e -> {
            DefaultTableModel model = (DefaultTableModel)commentBankTable.getModel();
            int[] rows = commentBankTable.getSelectedRows();
            Arrays.sort(rows);
            for(int i = rows.length - 1; i >= 0; i--){
                model.removeRow(rows[i]);
            }
        });

        buttons.add(new BalfLabel("Band:", Color.black));
        buttons.add(bandCombo);
        buttons.add(addCommentBtn);
        buttons.add(deleteCommentBtn);

        panel.add(new JScrollPane(commentBankTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);

        return panel;
    }

    private void switchColumnDataPanel() {
        String selected = getSelectedColumnType();
        if (selected == null) selected = "TEXT";
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        cl.show(columnDataPanel, selected);
        // importButton is still null when the constructor's loadExistingColumnData call reaches
        // here, because the button is created afterwards.
        if (importButton != null) {
            importButton.setEnabled(!selected.equals("TEXT") && !selected.equals("CALCULATED"));
        }
    }

    /**
     * Chooses the combo index matching the item order (LIST 1, MAP 2, CALCULATED 3, COMMENT_BANK
     * 4, anything else TEXT 0) and fills that card; the closing switchColumnDataPanel call makes
     * the shown card follow the combo selection.
     */
    private void loadExistingColumnData(DataTable.DataColumn columnData) {
        // Show correct panel
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        cl.show(columnDataPanel, columnData.getTypeAsString());

        // Load data into appropriate panel
        if (columnData.getType() == DataTable.ColumnType.MAP) {
            this.columnTypeCombo.setSelectedIndex(2);
            ZPEType d = columnData.getJsonData();
            // Treats the parsed data as a ZPEMap whose iterated elements are keys, looking each up
            // for its value; keys or values that are not ZPEString make the casts throw.
            for(ZPEType i : (ZPEMap)d){
                ZPEString key = (ZPEString)i;
                ZPEString value = (ZPEString)((ZPEMap) d).get(key);
                ((DefaultTableModel) mapTable.getModel()).addRow(new Object[]{key, value});
            }
        } else if (columnData.getType() == DataTable.ColumnType.LIST) {
            this.columnTypeCombo.setSelectedIndex(1);
            loadExistingListData(columnData);
        } else if (columnData.getType() == DataTable.ColumnType.CALCULATED) {
            this.columnTypeCombo.setSelectedIndex(3);
            calculateTextField.setText(columnData.getData());
        } else if (columnData.getType() == DataTable.ColumnType.COMMENT_BANK) {
            this.columnTypeCombo.setSelectedIndex(4);
            loadExistingCommentBankData(columnData);
        }
        else{
            this.columnTypeCombo.setSelectedIndex(0);
        }

        switchColumnDataPanel();
    }

    private void loadExistingListData(DataTable.DataColumn columnData) {
        try {
            ZPEType d = columnData.getJsonData();
            // Data that is not a parsed list leaves the list empty, and any exception while
            // reading it is swallowed so the dialog still opens.
            if(d instanceof ZPEList){
                for(ZPEType item : (ZPEList)d){
                    listModel.addElement(item.toString());
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads a map keyed "1" to "4", each holding a list of comments; rows are added band by band,
     * so the table comes out grouped in ascending band order and other keys are ignored.
     */
    private void loadExistingCommentBankData(DataTable.DataColumn columnData) {
        try {
            ZPEType d = columnData.getJsonData();
            if(!(d instanceof ZPEMap)){
                return;
            }

            ZPEMap map = (ZPEMap)d;
            for(int band = 1; band <= 4; band++){
                ZPEType listValue = map.get(new ZPEString(String.valueOf(band)));
                if(listValue instanceof ZPEList){
                    for(ZPEType comment : (ZPEList)listValue){
                        ((DefaultTableModel)commentBankTable.getModel()).addRow(new Object[]{String.valueOf(band), comment.toString()});
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Adds each non-blank line of a chosen .txt file to the card matching the column's type: MAP
     * lines become key/value rows, COMMENT_BANK lines go to importCommentBankLine, and any other
     * type adds the trimmed line as a list item.
     */
    private void importColumnData(DataTable.DataColumn columnData) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open File");

        // Filter for txt files only
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files (*.txt)","txt");
        fileChooser.setFileFilter(filter);

        int result = fileChooser.showOpenDialog(null);
        if(result == JFileChooser.APPROVE_OPTION){
            File selectedFile = fileChooser.getSelectedFile();
            try {
                String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());
                // \R matches any line break (\n, \r\n or \r), so files with any line-ending style
                // split into the same lines.
                for(String line : fileString.split("\\R")){
                    if(line.trim().isEmpty()){
                        continue;
                    }

                    if(columnData.getType() == DataTable.ColumnType.MAP){
                        // Splits at the first colon only, so "A: High: 90" imports key "A" with
                        // value "High: 90"; lines with no colon are skipped, and existing keys are
                        // overwritten.
                        String[] values = line.split(":", 2);
                        if(values.length < 2){
                            continue;
                        }

                        DefaultTableModel m = (DefaultTableModel)mapTable.getModel();
                        int row = findKeyRow(values[0].trim());
                        if(row == -1){ // doesn't exist so we can add it
                            m.addRow(new Object[]{values[0].trim(), values[1].trim()});
                        }
                        else{
                            mapTable.setValueAt(values[1].trim(), row, 1);
                        }
                    }
                    else if(columnData.getType() == DataTable.ColumnType.COMMENT_BANK){
                        importCommentBankLine(line);
                    }
                    else{
                        listModel.addElement(line.trim());
                    }
                }
            } catch (IOException ex) {
                // Only the file read can throw IOException here, so on failure nothing from the
                // file has been added.
                JOptionPane.showMessageDialog(this, "Could not read the file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Accepts "band: comment" lines whose band is exactly 1 to 4 after trimming; "2: Good effort"
     * adds a band 2 row, while "5: x", "x" and "3:" are skipped.
     */
    private void importCommentBankLine(String line){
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
            ((DefaultTableModel)commentBankTable.getModel()).addRow(new Object[]{band, comment});
        }
    }

    /**
     * Serialises the data entered for the selected column type and returns it.
     * @return The column data as a string
     */
    public String saveData(){
        // TEXT, or any type not matched below, produces an empty string.
        StringBuilder data = new StringBuilder();
        if(Objects.equals(getSelectedColumnType(), "LIST")){
            // LIST becomes a JSON array of escaped strings, e.g. items a and b give ["a","b"]; an
            // empty list gives [].
            data.append("[");
            for(int i = 0; i < listModel.getSize(); i++){
                String item = listModel.getElementAt(i);
                data.append("\"").append(escapeJson(item)).append("\"");
                if(i + 1 < listModel.getSize()){
                    data.append(",");
                }
            }
            data.append("]");
        }
        else if(Objects.equals(getSelectedColumnType(), "MAP")){
            // MAP becomes a JSON object in table row order, e.g. rows A=1 and B=2 give {"A" :
            // "1","B" : "2"}.
            data.append("{");
            for(int i = 0; i < mapTable.getRowCount(); i++){
                data.append("\"").append(escapeJson(mapTable.getValueAt(i, 0).toString())).append("\" : ");
                data.append("\"").append(escapeJson(mapTable.getValueAt(i, 1).toString())).append("\"");
                if(i + 1 < mapTable.getRowCount()){
                    data.append(",");
                }
            }
            data.append("}");
        }
        else if(Objects.equals(getSelectedColumnType(), "CALCULATED")){
            // Calculated text is stored raw, without escaping.
            data.append(calculateTextField.getText());
        }
        else if(Objects.equals(getSelectedColumnType(), "COMMENT_BANK")){
            data.append(buildCommentBankJson());
        }

        return data.toString();
    }

    /**
     * Writes all four bands, empty ones as [], scanning the whole table once per band; rows (2,
     * "Good") and (1, "Poor") give {"1" : ["Poor"],"2" : ["Good"],"3" : [],"4" : []}. Rows with a
     * null cell or a band outside 1 to 4 are left out.
     */
    private String buildCommentBankJson(){
        StringBuilder data = new StringBuilder();
        data.append("{");
        for(int band = 1; band <= 4; band++){
            if(band > 1){
                data.append(",");
            }
            data.append("\"").append(band).append("\" : [");
            boolean first = true;
            for(int row = 0; row < commentBankTable.getRowCount(); row++){
                Object bandValue = commentBankTable.getValueAt(row, 0);
                Object commentValue = commentBankTable.getValueAt(row, 1);
                if(bandValue == null || commentValue == null || !bandValue.toString().equals(String.valueOf(band))){
                    continue;
                }

                if(!first){
                    data.append(",");
                }
                data.append("\"").append(escapeJson(commentValue.toString())).append("\"");
                first = false;
            }
            data.append("]");
        }
        data.append("}");
        return data.toString();
    }

    private String escapeJson(String value){
        if(value == null){
            return "";
        }

        // Backslashes are escaped first so the backslashes added for quotes and control characters
        // are not doubled again; other control characters pass through unchanged.
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Returns the first row whose key column equals key exactly (case-sensitive), or -1.
     */
    private int findKeyRow(String key){
        for(int i = 0; i < mapTable.getRowCount(); i++){
          String v = mapTable.getValueAt(i, 0).toString();
          if(v.equals(key)){
            return i;
          }
        }
        return -1;
    }

    /**
     * Falls back to TEXT when nothing, or something other than a ColumnTypeItem, is selected, so
     * callers always get a type string.
     */
    private String getSelectedColumnType() {
        Object selected = columnTypeCombo.getSelectedItem();
        if (selected instanceof ColumnTypeItem) {
            return ((ColumnTypeItem) selected).getValue();
        }
        return "TEXT";
    }
}
