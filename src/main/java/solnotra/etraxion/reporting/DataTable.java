/*
 * Provides a Swing grid editor in which each visible column is described by a DataColumn in
 * columnData, whose visible entries are kept in the same order as the on-screen columns. Edits
 * reach the model through setValueAt, which skips unchanged text, re-runs the row's calculated
 * columns through the ZPE runtime and, through the model listener, adds the row to updatedRows
 * while tracking is on. Adding, deleting, hiding and showing columns rebuild the DefaultTableModel
 * or change the column model, then restore the on-screen order, reorder columnData and reattach
 * renderers and editors through resetLook. Because of this, columnData, the column model and the
 * hidden and deleted maps must change together. Comment-bank columns keep a band in the cell and
 * the accepted comment in a side map keyed by model row and column. The nested classes render
 * cells and headers, give the combo editors digit and single-key selection, and blur unselected
 * rows in row focus mode.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.ColourUtils;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Many methods cast the model to DefaultTableModel, including the Tab action, resetLook and the
 * column rebuilds, so the table expects a model of that class.
 */
public class DataTable extends JTable {

    /**
     * Rows in the order they were first recorded, each only once; filled by the model listener and
     * markRowUpdated only while trackingChanges is true, and read through returnUpdatedRows and
     * hasChanges.
     */
    private final LinkedHashSet<Integer> updatedRows = new LinkedHashSet<>();
    /**
     * Maps a row id, as getRowId computes it, to a version counter; a missing entry reads as
     * version 0.
     */
    private final HashMap<Integer, Integer> originalRowVersions = new HashMap<>();

    /**
     * Accepted comment per comment-bank cell, keyed as commentBankKey builds it; the cell itself
     * holds only the band.
     */
    private final HashMap<String, String> acceptedCommentBankComments = new HashMap<>();

    /**
     * Parent component for the paste dialogs.
     */
    DataTable _this = this;

    public DataTable(TableModel t) {
        super(t);
        this.setDoubleBuffered(true);

        // Registered on the model passed in, so a model later set on the table with setModel is
        // not listened to.
        getModel().addTableModelListener(e -> {
            if (!trackingChanges) {
                return;
            }

            // Only UPDATE events count, so row inserts, row deletes and the HEADER_ROW event fired
            // by the structure change in setDataVector are skipped; the rows recorded are the
            // model indices carried by the event.
            if (e.getType() != TableModelEvent.UPDATE || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                return;
            }

            // Records row-level updates only.
            if (e.getFirstRow() == e.getLastRow()) {
                // A single-cell or single-row update, the usual case for a setValueAt.
                updatedRows.add(e.getFirstRow());
            } else {
                // A range update records every row it covers, so an event for rows 2 to 4 adds 2,
                // 3 and 4.
                for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                    updatedRows.add(i);
                }
            }
        });

        // The header renderer colours the selected columns, so the header has to repaint when the
        // column selection changes; it waits until a drag of the selection has finished.
        getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                JTableHeader header = getTableHeader();
                if (header != null) {
                    header.repaint();
                }
                repaint();
            }
        });

        // With both row and column selection turned off, JTable reports no cell as selected to its
        // renderers, so CellRenderer works out selection itself from getSelectedRows and
        // getSelectedColumns; the selection models still move with changeSelection.
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);
        // Renders headers with the colours and selection marks of HeaderRenderer; the header is
        // made non-opaque so the colour painted by the viewport from
        // updateHeaderViewportBackground shows through.
        getTableHeader().setDefaultRenderer(new HeaderRenderer(this));
        getTableHeader().setOpaque(false);

        // The scroll pane is known only after the table is placed in one, so the colour is applied
        // now and again after each hierarchy change, deferred until that change has been
        // completed.
        updateHeaderViewportBackground();
        addHierarchyListener(e -> SwingUtilities.invokeLater(this::updateHeaderViewportBackground));

// Tab on last cell adds new row
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabMoveOrAddRow"
        );
        // Tab moves right along the row, wraps to the first cell of the next row, and on the very
        // last cell appends a blank row and moves to its first cell.
        getActionMap().put("tabMoveOrAddRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit in progress ends first, as in JTable's own actions.
                if (isEditing()) {
                    // Stopping first commits the typed value before the selection moves away from
                    // the cell.
                    getCellEditor().stopCellEditing();
                }
                int row = getSelectedRow();
                int col = getSelectedColumn();

                // With nothing selected, Tab does nothing.
                if (row < 0 || col < 0) {
                    return;
                }

                // Last cell in grid
                if (row == getRowCount() - 1 && col == getColumnCount() - 1) {
                    // addRow pads the row to the model's column count, so a model with more
                    // columns than the view still gets a full row of nulls.
                    DefaultTableModel model = (DefaultTableModel) getModel();
                    model.addRow(new Object[getColumnCount()]); // add blank row
                    // In a 3 by 4 grid, Tab on row 2, column 3 adds row 3 and selects row 3,
                    // column 0.
                    changeSelection(getRowCount() - 1, 0, false, false); // move to first cell of new row
                } else if (col < getColumnCount() - 1) {
                    // For example, row 1, column 0 moves to row 1, column 1.
                    changeSelection(row, col + 1, false, false); // move right
                } else {
                    // On the last column of a row other than the last, such as row 1, column 3 of
                    // four columns, the selection goes to row 2, column 0.
                    changeSelection(row + 1, 0, false, false); // move down and reset to first column
                }
            }
        });

        // Enter moves down
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterMoveDownWrap"
        );

// Shift+Enter moves up
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "enterMoveUpWrap"
        );

// Action: move down, wrap to top if last row
        getActionMap().put("enterMoveDownWrap", new AbstractAction() {
            // Enter moves down one row in the same column and wraps from the last row to row 0.
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit in progress ends first, as in JTable's own actions.
                if (isEditing()) {
                    // Committing first keeps the typed value from being dropped when the selection
                    // changes.
                    getCellEditor().stopCellEditing();
                }
                int row = getSelectedRow();
                int col = getSelectedColumn();
                // With nothing selected, Enter does nothing.
                if (row < 0 || col < 0) {
                    return;
                }

                // On row 9 of 10 rows, Enter goes back to row 0 in the same column.
                if (row == getRowCount() - 1) {
                    changeSelection(0, col, false, false);
                } else {
                    changeSelection(row + 1, col, false, false);
                }
            }
        });

// Action: move up, wrap to bottom if first row
        getActionMap().put("enterMoveUpWrap", new AbstractAction() {
            // Shift+Enter moves up one row in the same column and wraps from row 0 to the last
            // row.
            @Override
            public void actionPerformed(ActionEvent e) {
                // The edit in progress ends first, as in JTable's own actions.
                if (isEditing()) {
                    // Committing first keeps the typed value from being dropped when the selection
                    // changes.
                    getCellEditor().stopCellEditing();
                }
                int row = getSelectedRow();
                int col = getSelectedColumn();
                // With nothing selected, Shift+Enter does nothing.
                if (row < 0 || col < 0) {
                    return;
                }

                // From row 0 of 10 rows the selection wraps to row 9.
                if (row == 0) {
                    changeSelection(getRowCount() - 1, col, false, false);
                } else {
                    changeSelection(row - 1, col, false, false);
                }
            }
        });

        // The listener gets true when dark mode turns on; the header colour depends on the mode as
        // well, so it is applied again and the header repainted.
        BalfLafManager.getInstance().addDarkModeListener(e -> {
            if (e) {
                switchOnDarkMode();
            } else {
                switchOffDarkMode();
            }
            updateHeaderViewportBackground();
            getTableHeader().repaint();
        });

        // Only moves are handled; dragging a header or calling moveColumn updates the display
        // orders and the order of columnData.
        getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // The column model also reports moves whose from and to indices are equal, such as
                // the steps of a drag that stays on one column, and those are skipped.
                if (e.getFromIndex() != e.getToIndex()) {
                    TableColumnModel model = getColumnModel();
                    for (int i = 0; i < model.getColumnCount(); i++) {
                        // Stamps each visible DataColumn with the view index of the header that
                        // has its name.
                        setColumnPosition(model.getColumn(i).getHeaderValue().toString(), i);
                    }
                    // Then rearranges columnData into the new view order, so
                    // getColumnData().get(i) again describes view column i.
                    updateColumnDataBasedOnVisualOrder();
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }
        });

    }

    /**
     * Rebuilds columnData in view order by pairing each header with the first unmatched visible
     * DataColumn of the same name; hidden and removed entries go after them, and a visible entry
     * whose name matches no header is left out of the result.
     */
    private void updateColumnDataBasedOnVisualOrder() {
        List<DataColumn> newOrder = new ArrayList<>();
        List<DataColumn> remaining = new ArrayList<>(columnData);

        for (int viewCol = 0; viewCol < getColumnModel().getColumnCount(); viewCol++) {
            TableColumn tableColumn = getColumnModel().getColumn(viewCol);
            String visibleName = tableColumn.getHeaderValue().toString();

            // Removing each matched entry from remaining lets two columns with the same name pair
            // with one header each.
            Iterator<DataColumn> it = remaining.iterator();
            while (it.hasNext()) {
                DataColumn col = it.next();
                if (!col.isHidden() && !col.isRemoved() && visibleName.equals(col.getName())) {
                    col.setDisplayOrder(viewCol);
                    newOrder.add(col);
                    it.remove();
                    break;
                }
            }
        }

        // Add leftovers (hidden/removed)
        for (DataColumn col : remaining) {
            if (col.isHidden() || col.isRemoved()) {
                newOrder.add(col);
            }
        }

        // The list is refilled in place, so references to it from getFullColumnData keep seeing
        // the current order.
        columnData.clear();
        columnData.addAll(newOrder);
    }

    /**
     * Moves one item so that it lands before the item that was at toIndex; for [a, b, c, d],
     * moving 0 to 3 gives [b, c, a, d], and moving 0 to 4 gives [b, c, d, a].
     */
    public static <T> void moveItem(List<T> list, int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }
        // toIndex may equal the size, which means the end of the list; any other index out of
        // range leaves the list as it is.
        if (fromIndex < 0 || fromIndex >= list.size() || toIndex < 0 || toIndex > list.size()) {
            return;
        }

        T item = list.remove(fromIndex);

        if (fromIndex < toIndex) {
            // Removing an item ahead of the target shifts the target down by one, which this
            // compensates for.
            toIndex -= 1;
        }

        list.add(toIndex, item);
    }

    /**
     * Sets the display order of the first visible column with that name, and does nothing when no
     * column matches.
     */
    private void setColumnPosition(String name, int pos) {
        for (DataColumn col : columnData) {
            if (col.isHidden() || col.isRemoved()) {
                continue;
            }
            if (col.getName().equals(name)) {
                col.setDisplayOrder(pos);
                return;
            }
        }
    }

    /**
     * Names of the columns whose values identify a row; null until setPrimaryKeyColumns is called.
     */
    ArrayList<String> primaryKeyFields;

    /**
     * Returns a new list holding only the key names that are a column of the view right now, or an
     * empty list when no keys are set.
     */
    public ArrayList<String> getPrimaryKeyColumns() {
        ArrayList<String> pks = new ArrayList<>();
        if (primaryKeyFields == null) {
            return pks;
        } else {
            for (String k : primaryKeyFields) {
                if (findColumn(k) > -1) {
                    pks.add(k);
                }
            }
        }

        return pks;
    }

    /**
     * With ignoreCheck the caller's list is kept as the field itself, so later changes to it
     * change the keys; otherwise a new list holds only the names that findColumn finds now.
     */
    public void setPrimaryKeyColumns(ArrayList<String> pk, boolean ignoreCheck) {
        if (ignoreCheck) {
            this.primaryKeyFields = pk;
        } else {
            ArrayList<String> pks = new ArrayList<>();
            for (String k : pk) {
                if (findColumn(k) > -1) {
                    pks.add(k);
                }
            }
            this.primaryKeyFields = pks;
        }
    }

    /**
     * Returns the view index of the first column whose model column name equals the given name, or
     * -1; JTable takes the name from the model, not from the header value that editColumnData
     * changes.
     */
    public int findColumn(String column) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (this.getColumnName(i).equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins the text of the row's key cells in key order and returns the hash of the joined text;
     * keys 12 and 7 give the hash of "127", and with no keys set the result is -1.
     */
    public int getRowId(int row) {
        if (primaryKeyFields == null || primaryKeyFields.isEmpty()) {
            return -1;
        }

        StringBuilder s = new StringBuilder();

        ArrayList<Integer> columns = new ArrayList<>();

        for (String k : primaryKeyFields) {
            columns.add(findColumn(k));
        }

        for (int col : columns) {

            // Key names not in the view give -1 from findColumn and are left out, as is a row
            // beyond the view.
            if (row < getRowCount() && col < getColumnCount() && col > -1) {
                s.append(getValueAt(row, col));
            }
        }

        return s.toString().hashCode();
    }

    /**
     * Dark background behind the cells.
     */
    private void switchOnDarkMode() {
        setBackground(Color.decode("#282D37"));
    }

    /**
     * Light background behind the cells.
     */
    private void switchOffDarkMode() {
        setBackground(Color.decode("#FFFFFF"));
    }

    /**
     * The visible entries lead in view order, so methods that index getColumnData by a view column
     * index rely on that order; hideColumn moves entries out to hiddenColumnData and deleteColumn
     * moves them to the deletion maps.
     */
    private ArrayList<DataColumn> columnData = new ArrayList<>();

    /**
     * A new list on each call holding only entries that are neither hidden nor removed, so element
     * i describes view column i.
     */
    public ArrayList<DataColumn> getColumnData() {
        ArrayList<DataColumn> c = new ArrayList<>();
        for (DataColumn current : columnData) {
            if (!current.isHidden() && !current.isRemoved()) {
                c.add(current);
            }
        }
        return c;
    }

    /**
     * The live list, including hidden and removed entries; changes made through it change the
     * table's column data.
     */
    public ArrayList<DataColumn> getFullColumnData() {
        return columnData;
    }

    public int getUpdatedRowCount() {
        return updatedRows.size();
    }

    /**
     * A copy in the order the rows were first recorded.
     */
    public ArrayList<Integer> returnUpdatedRows() {
        return new ArrayList<>(updatedRows);
    }

    public void clearUpdatedRows() {
        updatedRows.clear();
    }

    /**
     * Negative rows are ignored, and nothing is recorded while tracking is off.
     */
    public void markRowUpdated(int row) {
        if (trackingChanges && row >= 0) {
            updatedRows.add(row);
        }
    }

    /**
     * Only the version stored for rowId is reset, to 0.
     */
    public void setRowId(int row, int rowId) {
        setOriginalRowVersion(rowId, 0);
    }

    public void setOriginalRowVersion(int rowId, int version) {
        originalRowVersions.put(rowId, version);
    }

    public int getOriginalRowVersion(int rowId) {
        Integer version = originalRowVersions.get(rowId);
        return version == null ? 0 : version;
    }

    /**
     * A row id with no stored version goes from 0 to 1.
     */
    public void updateOriginalRowVersion(int rowId) {
        originalRowVersions.put(rowId, getOriginalRowVersion(rowId) + 1);
    }

    public void clearOriginalRowVersions() {
        originalRowVersions.clear();
    }

    /**
     * While false, neither the model listener nor markRowUpdated adds rows to updatedRows.
     */
    private boolean trackingChanges = true;

    public void setTrackingChanges(boolean trackingChanges) {
        this.trackingChanges = trackingChanges;
    }

    public boolean isTrackingChanges() {
        return trackingChanges;
    }

    /**
     * The key is the model "row:column", so model row 3, column 5 gives "3:5". The setter and
     * getter take view indices, so sorting, searching and moving columns keep each comment with
     * its record. Removing or inserting a row goes through removeCommentBankRow and
     * insertCommentBankRow, but deleting a column leaves the later comments at their old indices.
     */
    private String commentBankKey(int row, int column) {
        return row + ":" + column;
    }

    /**
     * Call just before model row "row" is removed, so the events of the removal see the comments
     * in place. Its comments are returned by model column, and the later rows' comments move up
     * one.
     */
    public Map<Integer, String> removeCommentBankRow(int row) {
        // Every model column is checked, including columns the view does not show, so the removed
        // row loses all its comments.
        Map<Integer, String> removed = new HashMap<>();
        for (int column = 0; column < getModel().getColumnCount(); column++) {
            String comment = acceptedCommentBankComments.remove(commentBankKey(row, column));
            if (comment != null) {
                removed.put(column, comment);
            }
        }
        // Once the row's own keys are gone, later rows move up, so removing row 3 turns "5:2" into
        // "4:2" with no clash.
        shiftCommentBankRows(row + 1, -1);
        return removed;
    }

    /**
     * Call just before a row is inserted at model row "row", with the comments
     * removeCommentBankRow gave.
     */
    public void insertCommentBankRow(int row, Map<Integer, String> comments) {
        // Shifting first frees the row's keys, so inserting at row 3 moves "3:1" to "4:1" before
        // the given comments are put at "3:column".
        shiftCommentBankRows(row, 1);
        comments.forEach((column, comment) -> acceptedCommentBankComments.put(commentBankKey(row, column), comment));
    }

    /**
     * Rebuilt into a new map because the keys themselves change; rows before fromRow keep their
     * key, and by is +1 or -1 here.
     */
    private void shiftCommentBankRows(int fromRow, int by) {
        Map<String, String> shifted = new HashMap<>();
        acceptedCommentBankComments.forEach((key, comment) -> {
            String[] rowAndColumn = key.split(":");
            int row = Integer.parseInt(rowAndColumn[0]);
            // Rows at or after fromRow move by "by"; with fromRow 4 and by -1, "4:0" becomes "3:0"
            // and "2:0" stays.
            shifted.put(commentBankKey(row >= fromRow ? row + by : row, Integer.parseInt(rowAndColumn[1])), comment);
        });
        acceptedCommentBankComments.clear();
        acceptedCommentBankComments.putAll(shifted);
    }

    public void setAcceptedCommentBankComment(int row, int column, String comment) {
        // row and column are view indices and are turned into model indices for the key.
        acceptedCommentBankComments.put(commentBankKey(convertRowIndexToModel(row), convertColumnIndexToModel(column)), comment);
    }

    public String getAcceptedCommentBankComment(int row, int column) {
        // Returns null when the cell has no accepted comment.
        return acceptedCommentBankComments.get(commentBankKey(convertRowIndexToModel(row), convertColumnIndexToModel(column)));
    }

    public void clearAcceptedCommentBankComments() {
        acceptedCommentBankComments.clear();
    }

    /**
     * Runs the per-column pass on every view column; columns that are not comment banks count 0.
     */
    public int regenerateCommentBankComments() {
        int regenerated = 0;

        for (int column = 0; column < getColumnCount(); column++) {
            regenerated += regenerateCommentBankCommentsForColumn(column);
        }

        return regenerated;
    }

    /**
     * row is a view index; the blank check reads the model row under it, and a row with no values
     * gets no comments.
     */
    public int regenerateCommentBankCommentsForRow(int row) {
        if (row < 0 || row >= getRowCount()) {
            return 0;
        }

        if (rowIsBlank(convertRowIndexToModel(row))) {
            return 0;
        }

        int regenerated = 0;

        for (int column = 0; column < getColumnCount(); column++) {
            // View column i and getColumnData().get(i) describe the same column.
            DataColumn dataColumn = getColumnData().get(column);

            if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
                continue;
            }

            Object cellValue = getValueAt(row, column);
            // The cell may hold a plain band, a CommentBankValue or its JSON text, and each gives
            // its band.
            String band = extractCommentBankBand(cellValue);

            if (band == null || band.trim().isEmpty()) {
                continue;
            }

            // The trimmed band is the key into the column's bank, so " A " picks from the list
            // under "A".
            String comment = pickRandomComment(dataColumn, band.trim());

            // pickRandomComment returns "" when the band has no list or anything fails, and then
            // the previous comment stays and nothing is counted.
            if (comment != null && !comment.isEmpty()) {
                setAcceptedCommentBankComment(row, column, comment);
                markRowUpdated(row);
                regenerated++;
            }
        }

        return regenerated;
    }

    /**
     * Header colour for the current mode, also used by HeaderRenderer for unselected columns.
     */
    private Color getHeaderBackgroundColour() {
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            return new Color(40, 40, 40);
        } else {
            return new Color(236, 236, 236);
        }
    }

    /**
     * Colours the header and, inside a scroll pane, installs a new column-header viewport that
     * paints the header colour first, since the header itself is not opaque.
     */
    private void updateHeaderViewportBackground() {
        JTableHeader header = getTableHeader();
        Color headerColour = getHeaderBackgroundColour();

        if (header != null) {
            header.setBackground(headerColour);
        }

        // Without a scroll pane ancestor only the header's own background is set.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);

        if (scrollPane != null) {
            // A new viewport on every call, capturing the colour of the mode at that moment.
            scrollPane.setColumnHeader(new JViewport() {
                @Override
                protected void paintComponent(Graphics g) {
                    g.setColor(headerColour);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paintComponent(g);
                }
            });

            // The header must be placed into the new viewport, as replacing the viewport leaves it
            // without a view.
            scrollPane.setColumnHeaderView(header);
            scrollPane.getColumnHeader().setOpaque(false);
            scrollPane.getColumnHeader().setBackground(headerColour);
            scrollPane.getColumnHeader().repaint();
        }
    }

    /**
     * One changed cell from a paste, with model indices and the values before and after.
     */
    public static class CellChange {

        public final int row;
        public final int col;
        public final Object before;
        public final Object after;

        public CellChange(int row, int col, Object before, Object after) {
            this.row = row;
            this.col = col;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * Pastes tab-separated lines from the system clipboard starting at the selected view cell, or
     * at row 0, column 0 when nothing is selected, and returns only the cells whose value changed.
     */
    public List<CellChange> pasteClipboardIntoTable() {
        List<CellChange> changes = new ArrayList<>();

        int startRow = getSelectedRow();
        int startCol = getSelectedColumn();

        if (startRow < 0) {
            startRow = 0;
        }
        if (startCol < 0) {
            startCol = 0;
        }

        try {
            // Clipboard contents that are not text raise UnsupportedFlavorException, which shows
            // the failure dialog and returns no changes.
            String clipboardData = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);

            // \R splits on \r\n, \n or \r, and the -1 limit keeps empty lines, so "a\tb\n" gives
            // ["a\tb", ""] before the trailing entry is dropped.
            String[] rows = clipboardData.split("\\R", -1);

            // Drop the trailing empty line left by a final line break
            if (rows.length > 0 && rows[rows.length - 1].isEmpty()) {
                rows = Arrays.copyOf(rows, rows.length - 1);
            }

            TableModel model = getModel();

            // Columns from the start cell to the right edge of the view; with 5 columns and a
            // start at column 3, 2 are available.
            int availableColumns = getColumnCount() - startCol;
            int maxPasteColumns = 0;

            for (String row : rows) {
                // The -1 limit counts trailing empty cells, so "a\t\t" has 3 cells.
                maxPasteColumns = Math.max(maxPasteColumns, row.split("\t", -1).length);
            }

            // The warning only informs; the paste goes on and the extra cells are dropped by the
            // bounds check.
            if (maxPasteColumns > availableColumns) {
                JOptionPane.showMessageDialog(_this,
                        "The data you are pasting has " + maxPasteColumns + " columns, but only " + availableColumns
                                + " columns are available from the selected cell onwards.\n\nExtra columns will not be pasted.",
                        "Paste Warning", JOptionPane.WARNING_MESSAGE);
            }

            // Grow the table so every pasted row fits
            if (model instanceof DefaultTableModel) {
                DefaultTableModel dtm = (DefaultTableModel) model;
                // Starting at row 8 with 5 lines needs 13 rows, so a 10-row model gets 3 rows of
                // "".
                int requiredRows = startRow + rows.length;

                while (dtm.getRowCount() < requiredRows) {
                    Object[] emptyRow = new Object[dtm.getColumnCount()];
                    Arrays.fill(emptyRow, "");
                    dtm.addRow(emptyRow);
                }
            }

            try {
                for (int i = 0; i < rows.length; i++) {
                    String[] cells = rows[i].split("\t", -1);

                    for (int j = 0; j < cells.length; j++) {
                        // The model cell under the view cell, so a drag, sort or search pastes
                        // into the cells shown. Rows past the view's end are taken as model rows.
                        int row = startRow + i < getRowCount() ? convertRowIndexToModel(startRow + i) : startRow + i;
                        // A cell beyond the right edge of the view gets the model's column count,
                        // which the bounds check then rejects.
                        int col = startCol + j < getColumnCount() ? convertColumnIndexToModel(startCol + j) : model.getColumnCount();

                        if (row < model.getRowCount() && col < model.getColumnCount()) {
                            // Values are read and written straight on the model, so
                            // DataTable.setValueAt and its calculated-column pass are not used,
                            // while the model listener still records each written row.
                            Object before = model.getValueAt(row, col);
                            Object after = cells[j];

                            // Cells that already hold the pasted text are neither written nor
                            // reported.
                            if (!Objects.equals(before, after)) {
                                changes.add(new CellChange(row, col, before, after));
                                model.setValueAt(after, row, col);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            JOptionPane.showMessageDialog(_this, "Failed to paste", "Error", JOptionPane.ERROR_MESSAGE);
        }

        return changes;
    }

    // Track the two coordinates.
    int highlightedRow = -1;
    int highlightedColumn = -1;

    /**
     * Takes effect on the next repaint, as this method does not repaint.
     */
    public void setHighlightedCoordinate(int row, int column) {
        this.highlightedRow = row;
        this.highlightedColumn = column;
    }

    /**
     * View row to the view columns painted green; a column added twice stays green until it has
     * been cleared twice.
     */
    HashMap<Integer, ArrayList<Integer>> highlightedCells = new HashMap<>();

    public void highlightCell(int row, int column) {
        if (!highlightedCells.containsKey(row)) {
            highlightedCells.put(row, new ArrayList<>());
        }
        highlightedCells.get(row).add(column);
        repaint();
    }

    public void clearHighlightedCell(int row, int column) {
        if (highlightedCells.containsKey(row)) {
            // Removes one occurrence of the column, as an Integer object, not by list position.
            highlightedCells.get(row).remove(Integer.valueOf(column));
        }
        repaint();
    }

    /**
     * View rows and columns given the user highlight; all of them share the one colour pair below.
     */
    private final ArrayList<Integer> userHighlightedRows = new ArrayList<>();
    private final ArrayList<Integer> userHighlightedColumns = new ArrayList<>();

    /**
     * Each highlightRow or highlightColumn call replaces the colours of every user-highlighted row
     * and column.
     */
    private Color userHighlightedColor = Color.GREEN;
    private Color userHighlightedBackgroundColor = Color.BLACK;

    /**
     * While true, cells of rows that are not selected are painted blurred.
     */
    private boolean rowFocus = false;

    /**
     * When true, cells of the selected rows get the green band; columnHighlight does the same for
     * selected columns and their headers.
     */
    boolean rowHighlight = false;
    boolean columnHighlight = false;

    public void setRowHighlight(boolean enabled) {
        this.rowHighlight = enabled;
    }

    public void setColumnHighlight(boolean enabled) {
        this.columnHighlight = enabled;
    }

    public void highlightColumn(int column, Color foreground, Color background) {
        userHighlightedColumns.add(column);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;
        repaint();
    }

    public void highlightRow(int row, Color foreground, Color background) {
        userHighlightedRows.add(row);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;

        repaint();
    }

    public void unhighlightColumn(int column) {
        userHighlightedColumns.remove(Integer.valueOf(column));
        repaint();
    }

    public void unhighlightRow(int row) {
        userHighlightedRows.remove(Integer.valueOf(row));
        repaint();
    }

    public void setRowFocusMode(boolean rowFocusMode) {
        rowFocus = rowFocusMode;
        repaint();
    }

    public boolean getRowFocusMode() {
        return rowFocus;
    }

    /**
     * Tells a list column by its editor, which setColumnType installs, so the test follows the
     * editor and not the DataColumn type.
     */
    private static boolean isListComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();

        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof ListComboBox;
        }

        return false;
    }

    /**
     * Tells a map column by its editor, which setColumnType installs.
     */
    private static boolean isMapComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();

        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof MapComboBox;
        }

        return false;
    }

    /**
     * Tells a comment-bank column by its editor, which setColumnType installs.
     */
    private static boolean isBankComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();

        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof BankComboBox;
        }

        return false;
    }

    /**
     * Renders the cell.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {

        /**
         * Supplies the highlight sets, flags and row focus mode read while rendering.
         */
        private final DataTable dataTable;
        /**
         * Set on each call that prepares a cell and read by paintComponent; one renderer serves
         * every cell, so it holds the flag of the cell just prepared.
         */
        private boolean rowSelected = false;

        public CellRenderer(DataTable table) {
            this.dataTable = table;
        }

        /**
         * Colours are applied in layers, each later one overriding the earlier: base stripes, user
         * highlights, the single highlighted cell, highlighted cells, format rules, then
         * selection; comment-bank, map and list columns then return a new label carrying these
         * colours.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // --- Border setup ---
            Color borderColor = BalfLafManager.getInstance().isDarkModeEnabled()
                    ? new Color(51, 51, 51)
                    : Color.LIGHT_GRAY;

            boolean listCell = isListComboBoxColumn(table, column);
            boolean mapCell = isMapComboBoxColumn(table, column);
            boolean bankCell = isBankComboBoxColumn(table, column);

            // Under a DataTable, JTable passes isSelected as false because cell selection is off,
            // so the default colours below are applied and selection is decided further down.
            Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
            );
            if (comp instanceof JLabel) {
                // Force left alignment
                JLabel label = (JLabel) comp;
                label.setHorizontalAlignment(JLabel.LEFT);
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            }

            // --- Default cell colours ---
            if (!isSelected) {
                if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                    // Stripes follow the view row, so rows 0, 2 and 4 get the first colour.
                    comp.setBackground((row % 2 == 0) ? new Color(22, 22, 22) : new Color(0, 0, 0));
                    comp.setForeground(new Color(251, 251, 251));
                } else {
                    comp.setBackground((row % 2 == 0) ? Color.WHITE : new Color(245, 245, 245));
                    comp.setForeground(new Color(31, 31, 31));
                }

                // User highlights are matched by view index.
                if (dataTable.userHighlightedRows.contains(row) || dataTable.userHighlightedColumns.contains(column)) {
                    comp.setForeground(dataTable.userHighlightedColor);
                    comp.setBackground(dataTable.userHighlightedBackgroundColor);
                }
            }

            // --- Row/column highlighting ---
            if (row == dataTable.highlightedRow && column == dataTable.highlightedColumn) {
                // The single highlighted cell overrides the stripes and user highlights, even on a
                // selected row.
                comp.setBackground(new Color(40, 75, 99));
                comp.setForeground(Color.WHITE);
            }

            if (dataTable.highlightedCells.containsKey(row)) {
                ArrayList<Integer> highlightedColumns = dataTable.highlightedCells.get(row);
                // A green cell overrides the single highlighted cell.
                if (highlightedColumns.contains(column)) {
                    comp.setBackground(new Color(52, 197, 72));
                    comp.setForeground(Color.WHITE);
                }
            }

            int[] selectedRows = table.getSelectedRows();
            int[] selectedColumns = table.getSelectedColumns();

            // Selection comes from the selection models, so it works with several rows or columns
            // selected.
            boolean rowSelected = Arrays.stream(selectedRows).anyMatch(r -> r == row);
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);
            this.rowSelected = rowSelected;
            if (table instanceof DataTable) {
                DataTable dt = (DataTable) table;

                // column is a view index into the visible column data; the range check covers a
                // renderer asked for a column the data does not yet list.
                if (column >= 0 && column < dt.getColumnData().size()) {
                    DataColumn colMeta = dt.getColumnData().get(column);

                    // Check if formatting rules exist
                    if (colMeta.getFormattingRules() != null && !colMeta.getFormattingRules().isEmpty()) {
                        // Every matching rule sets the colours in list order, so the last matching
                        // rule decides them.
                        for (FormatRule formatRule : colMeta.formatRules){
                            String rule = formatRule.rule;
                            try {
                                // If value is a number, try condition evaluation
                                if (value != null && (value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?"))) {
                                    double num = Double.parseDouble(value.toString());
                                    // A Double is passed, so a rule such as "=5" compares numbers.
                                    if (evaluateCondition(num, rule)) {
                                        comp.setForeground(formatRule.getForegroundColour());
                                        comp.setBackground(formatRule.getBackgroundColour());
                                    }
                                } else if (value != null) {
                                    // Otherwise evaluate the condition against the text
                                    if (evaluateCondition(value.toString(), rule)) {
                                        comp.setForeground(formatRule.getForegroundColour());
                                        comp.setBackground(formatRule.getBackgroundColour());
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            // Apply highlighting
            if (rowSelected && columnSelected) {
                // The one cell in both a selected row and a selected column gets the accent colour
                // with a text colour readable on it.
                comp.setBackground(UIUtils.getAccentColour());
                comp.setForeground(ColourUtils.getReadableTextColour(UIUtils.getAccentColour()));
            } else if (rowSelected && dataTable.rowHighlight) {
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            } else if (columnSelected && dataTable.columnHighlight) {
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            }

            // Apply consistent border
            Border cellBorder = new MatteBorder(1, 1, 1, 1, borderColor);

            // A new label on each call holds this cell's selection and focus flags for painting
            // its icon and blur, and takes its colours and font from comp.
            if (bankCell) {
                JLabel bankLabel = new BankCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(bankLabel, comp, cellBorder, Font.PLAIN);
                return bankLabel;
            }

            if (mapCell) {
                JLabel mapLabel = new MapCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(mapLabel, comp, cellBorder, Font.PLAIN);
                return mapLabel;
            }

            if (listCell) {
                JLabel listLabel = new DropdownCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(listLabel, comp, cellBorder, Font.PLAIN);
                return listLabel;
            }

            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(cellBorder);
            }

            // Plain text cells return the configured renderer itself with the border set.
            return comp;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // In row focus mode a cell outside the selected rows is blurred.
            if (!rowSelected && dataTable.rowFocus) {
                paintBlurredRenderer(this, g);
            } else {
                // The fill makes the background show even when the label is not opaque.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        }
    }

    /**
     * Renders the header for the table.
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {

        /**
         * The DataTable whose highlight flag and header colour are used; the renderer method's
         * table parameter shadows this field there.
         */
        DataTable table;

        public HeaderRenderer(DataTable table) {
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color borderColor = BalfLafManager.getInstance().isDarkModeEnabled()
                    ? new Color(51, 51, 51)
                    : Color.LIGHT_GRAY;

            // column is a view index, compared with the selected view columns.
            int[] selectedColumns = table.getSelectedColumns();
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (columnSelected) {
                // With column highlighting on, a selected header matches the green band of its
                // cells.
                if (this.table.columnHighlight) {
                    comp.setBackground(new Color(187, 255, 196));
                    comp.setForeground(Color.black);
                    borderColor = Color.decode("#00aa00");
                } else {
                    // Subtle selection colour for headers
                    if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                        comp.setBackground(new Color(92, 92, 92));
                        comp.setForeground(Color.white);
                    } else {
                        comp.setBackground(new Color(220, 220, 220));
                        comp.setForeground(Color.black);
                    }
                }
            } else {
                // Unselected headers use the same colour as the viewport behind them.
                comp.setBackground(this.table.getHeaderBackgroundColour());

                if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                    comp.setForeground(new Color(200, 200, 200));
                } else {
                    comp.setForeground(new Color(51, 51, 51));
                }
            }

            // Border similar to table cells
            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(new LineBorder(borderColor, 1));
            }

            return comp;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The fill makes the header colour show even when the label is not opaque.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * A combo box that cannot be typed into, in which typing a digit n picks item n counted from 1
     * and typing a single character picks the item that equals that character.
     */
    public static class DataTableComboBox extends JComboBox<String> {

        private final DataTable table;

        public DataTableComboBox(String[] items, String selected, DataTable table) {
            super(items);
            this.table = table;
            // The last item equal to selected ends up selected; with null the first item stays
            // selected.
            if (selected != null) {
                for (String item : items) {
                    if (item.equals(selected)) {
                        setSelectedItem(item);
                    }
                }
            }
            setEditable(false);

            // The editor's text is set along with the selection so the two agree.
            JTextField editor = (JTextField) getEditor().getEditorComponent();

            // On the combo itself, as a combo that is not editable never gives its editor focus
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    char keyChar = e.getKeyChar();
                    // Typing 3 with five items selects index 2; 0, or a digit above the item
                    // count, changes nothing but is still consumed.
                    if (Character.isDigit(keyChar)) {
                        int index = Character.getNumericValue(keyChar);
                        if (index > 0 && index <= getItemCount()) {
                            setSelectedIndex(index - 1);
                            editor.setText(getItemAt(index - 1));
                        }
                        e.consume();
                        return;
                    } else if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE
                            || e.getKeyChar() == KeyEvent.VK_DELETE) {
                        // Backspace and Delete only clear the editor's text; the selection stays,
                        // and the focus listener puts the first item back.
                        editor.setText("");
                        return;
                    }

                    // check for an item matching the typed character
                    int matchIndex = -1;
                    // Only items that are exactly the typed character match, such as bands named
                    // "A" or "B".
                    String input = keyChar + "";

                    for (int i = 0; i < getItemCount(); i++) {
                        String item = getItemAt(i);
                        if (item.equals(input)) {
                            matchIndex = i;
                            break;
                        }
                    }

                    if (matchIndex >= 0) {
                        setSelectedIndex(matchIndex);
                        // update editor text to show selected item
                        editor.setText(getItemAt(matchIndex));
                    }
                    // prevent default overwriting
                    e.consume();
                }
            });
            // When the editor loses focus, text that matches no item is replaced by the first
            // item; an empty text after Backspace gives item 0.
            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    String input = editor.getText();
                    boolean matchFound = false;

                    for (int i = 0; i < getItemCount(); i++) {
                        if (getItemAt(i).equals(input)) {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound && getItemCount() > 0) {
                        setSelectedIndex(0);
                        editor.setText(getItemAt(0));
                    }

                    editor.setForeground(Color.BLACK);
                }
            });
        }
    }

    /**
     * Its class marks a comment-bank column to the renderer, which draws the bank icon; the map
     * holds the bank the options came from.
     */
    public static class BankComboBox<S> extends DataTableComboBox {

        private final ZPEMap map;

        public BankComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m) {
            super(items, selectedItem, table);
            map = m;
        }
    }

    /**
     * Its class marks a map column to the renderer, which draws the arrow icon.
     */
    public static class MapComboBox<S> extends DataTableComboBox {

        private final ZPEMap map;

        public MapComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m) {
            super(items, selectedItem, table);
            map = m;
        }

    }

    /**
     * Its class marks a list column to the renderer, which draws the dropdown arrow.
     */
    public static class ListComboBox<S> extends DataTableComboBox {

        private final ZPEList list;

        public ListComboBox(String[] items, String selectedItem, DataTable table, ZPEList l) {
            super(items, selectedItem, table);
            list = l;
        }

    }

    /**
     * Copies the selected view rows and columns as tab-separated lines with a line break after
     * every row, so pasteClipboardIntoTable drops the last empty line and reads the same block
     * back; null cells copy as "".
     */
    public void copyTableSelectionToClipboard() {
        int[] selectedRows = this.getSelectedRows();
        int[] selectedCols = this.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int row : selectedRows) {
            // With columns 1 and 3 selected, each line holds the two cells side by side without
            // the column between them.
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                Object cellValue = this.getValueAt(row, col);
                sb.append(cellValue != null ? cellValue.toString() : "");
                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t"); // Tab between columns
                }
            }
            sb.append("\n"); // New line after each row
        }
        StringSelection selection = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * getTypeAsString and setTypeFromString turn these into text and back.
     */
    public enum ColumnType {
        TEXT,
        LIST,
        MAP,
        CALCULATED,
        COMMENT_BANK
    }

    /**
     * Clears the cells through DataTable.setValueAt, so cells that are already null or "" are
     * skipped and calculated columns of each changed row are recomputed.
     */
    public void deleteSelectedCells() {
        int[] rows = this.getSelectedRows();
        int[] cols = this.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0) {
            return;
        }
        for (int row : rows) {
            for (int col : cols) {
                this.setValueAt(null, row, col);
            }
        }
    }

    /**
     * Metadata of one column; the setters of its content also set changed, which markClean resets.
     */
    public static class DataColumn {

        /**
         * Set from the name whenever setName runs.
         */
        private String id;
        private String name = "";
        private ColumnType type = ColumnType.TEXT;
        /**
         * JSON text of the options for list, map and comment-bank columns, or the expression for a
         * calculated column.
         */
        private String data = "";
        /**
         * The rules as JSON text; formatRules holds them parsed.
         */
        private String formattingRules = "";
        private final ArrayList<FormatRule> formatRules = new ArrayList<>();
        /**
         * View position, also saved by hideColumn and deleteColumn for putting the column back;
         * 9999 while removed.
         */
        private int displayOrder;
        private boolean hidden = false;
        private boolean removed = false;
        /**
         * The name the column had before its first unsaved rename, or "" when there is none.
         */
        private String oldName = "";
        /**
         * The parsed data, read by setColumnType and pickRandomComment.
         */
        private ZPEType jsonData;

        private String sheetId = null;
        /**
         * Display order saved by setRemoved; -1 means none has been saved.
         */
        private int oldDisplayOrder = -1;

        public DataColumn(String id) {
            this.id = id;
        }

        private int originalVersion = 0;
        private boolean changed = false;
        private boolean newlyCreated = false;

        public void setName(String name) {
            this.name = name;
            // A name such as "Total Score" gives the id "totalscore".
            this.id = name.replace(" ", "").toLowerCase();
            this.changed = true;
        }

        public void setType(ColumnType type) {
            this.type = type;
            this.changed = true;
        }

        public void setData(String data) {
            this.data = data;
            this.changed = true;

            ZenithJSONParser parser = new ZenithJSONParser();
            try {
                if (data != null && !data.isEmpty()) {
                    // Empty or unreadable data leaves the previous parsed data in place while the
                    // text changes.
                    this.jsonData = parser.jsonDecode(data, false);
                }
            } catch (Exception ignored) {
            }
        }

        public ZPEType getJsonData() {
            return jsonData;
        }

        /**
         * Reads a JSON list of objects with "rule" and optional "theme" and "priority", replacing
         * all current rules.
         */
        public void setFormattingRules(String formattingRules) {
            this.formattingRules = formattingRules;
            this.changed = true;

            // Cleared first, so malformed JSON leaves the column with no rules.
            formatRules.clear();

            ZenithJSONParser parser = new ZenithJSONParser();
            try {
                if (formattingRules != null && !formattingRules.isEmpty()) {
                    ZPEList rules = (ZPEList) parser.jsonDecode(formattingRules, false);

                    for (ZPEType t : rules) {
                        ZPEMap ruleEntry = (ZPEMap) t;

                        ZPEType themeValue = ruleEntry.get(new ZPEString("theme"));
                        ZPEType priorityValue = ruleEntry.get(new ZPEString("priority"));

                        int priority = 0;

                        if (priorityValue != null) {
                            try {
                                // A priority of "2" gives 2, while "high" or a missing priority
                                // gives 0.
                                priority = Integer.parseInt(priorityValue.toString());
                            } catch (NumberFormatException ignored) {
                                priority = 0;
                            }
                        }

                        FormatRule rule = new FormatRule(
                                ruleEntry.get(new ZPEString("rule")).toString(),
                                themeValue == null ? "neutral" : themeValue.toString(),
                                priority
                        );

                        formatRules.add(rule);
                    }
                }
            } catch (MalformedJSONException ignored) {
            }
        }

        public int getOriginalVersion() {
            return originalVersion;
        }

        public void setOriginalVersion(int originalVersion) {
            this.originalVersion = originalVersion;
        }

        /**
         * Unlike the setters, this does not set changed.
         */
        public void updateOriginalVersion() {
            this.originalVersion++;
        }

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        public boolean isNewlyCreated() {
            return newlyCreated;
        }

        public void setNewlyCreated(boolean newlyCreated) {
            this.newlyCreated = newlyCreated;
        }

        public void setSheetId(String sheetId) {
            this.sheetId = sheetId;
            this.changed = true;
        }

        public void setDisplayOrder(int displayOrder) {
            this.displayOrder = displayOrder;
            this.changed = true;
        }

        /**
         * A display order of 4 is saved and replaced by 9999, then brought back to 4 when
         * restored; removing twice keeps 4, since 9999 is never saved.
         */
        public void setRemoved(boolean removed) {
            this.removed = removed;
            this.changed = true;

            if (removed) {
                if (this.displayOrder != 9999) {
                    this.oldDisplayOrder = this.displayOrder;
                }

                this.displayOrder = 9999;
            } else {
                if (this.oldDisplayOrder != -1) {
                    this.displayOrder = this.oldDisplayOrder;
                }
            }
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
            this.changed = true;
        }

        public void setOldName(String name) {
            this.oldName = name;
            this.changed = true;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ColumnType getType() {
            return type;
        }

        /**
         * Gives the names setTypeFromString accepts, with TEXT for any other type.
         */
        public String getTypeAsString() {
            if (type == ColumnType.MAP) {
                return "MAP";
            } else if (type == ColumnType.LIST) {
                return "LIST";
            } else if (type == ColumnType.CALCULATED) {
                return "CALCULATED";
            } else if (type == ColumnType.COMMENT_BANK) {
                return "COMMENT_BANK";
            }

            return "TEXT";
        }

        public String getData() {
            return data;
        }

        public String getFormattingRules() {
            return formattingRules;
        }

        public ArrayList<FormatRule> getFormatRules() {
            return formatRules;
        }

        public String getSheetId() {
            return sheetId;
        }

        public int getDisplayOrder() {
            return displayOrder;
        }

        public String getOldName() {
            return oldName;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isRemoved() {
            return removed;
        }

        /**
         * Case is ignored, "comment bank" with a space is also taken, and any other text gives
         * TEXT.
         */
        public void setTypeFromString(String type) {
            if (type.equalsIgnoreCase("map")) {
                this.type = ColumnType.MAP;
            } else if (type.equalsIgnoreCase("list")) {
                this.type = ColumnType.LIST;
            } else if (type.equalsIgnoreCase("calculated")) {
                this.type = ColumnType.CALCULATED;
            } else if (type.equalsIgnoreCase("comment_bank") || type.equalsIgnoreCase("comment bank")) {
                this.type = ColumnType.COMMENT_BANK;
            } else {
                this.type = ColumnType.TEXT;
            }

            this.changed = true;
        }

        /**
         * Clears the change flags and the saved old name; display order and version are not
         * touched.
         */
        public void markClean() {
            this.changed = false;
            this.newlyCreated = false;
            this.oldName = "";
        }
    }

    /**
     * One condition with a theme that gives the cell colours, each read for the current light or
     * dark mode.
     */
    public static class FormatRule {

        /**
         * Condition text in the form evaluateCondition reads.
         */
        String rule;
        int priority;
        String theme;

        public FormatRule(String rule, String theme, int priority) {
            this.rule = rule;
            this.priority = priority;
            this.theme = theme == null ? "neutral" : theme;
        }

        /**
         * Read on each paint, so switching mode recolours the cell on its next repaint; an unknown
         * theme gets the neutral colours.
         */
        public Color getForegroundColour() {
            String safeTheme = normalisedTheme();

            switch (safeTheme) {
                case "information":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(170, 210, 245)
                            : new Color(20, 55, 90);

                case "success":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(170, 230, 190)
                            : new Color(30, 90, 55);

                case "focus":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(220, 190, 245)
                            : new Color(75, 45, 100);

                case "warning":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(255, 215, 155)
                            : new Color(125, 80, 20);

                case "concern":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(255, 190, 190)
                            : new Color(120, 45, 45);

                case "neutral":
                default:
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(225, 225, 225)
                            : new Color(40, 40, 40);
            }
        }

        /**
         * Follows the same theme names and mode as getForegroundColour, so the two colours of a
         * theme always belong together.
         */
        public Color getBackgroundColour() {
            String safeTheme = normalisedTheme();

            switch (safeTheme) {
                case "information":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(24, 48, 72)
                            : new Color(225, 238, 250);

                case "success":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(24, 64, 40)
                            : new Color(226, 245, 232);

                case "focus":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(54, 38, 70)
                            : new Color(240, 232, 247);

                case "warning":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(82, 55, 20)
                            : new Color(255, 240, 210);

                case "concern":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(75, 32, 32)
                            : new Color(250, 230, 230);

                case "neutral":
                default:
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(62, 62, 62)
                            : new Color(235, 235, 235);
            }
        }

        /**
         * " Warning " gives "warning" and "In-Focus" gives "in_focus", which no case lists and so
         * counts as neutral.
         */
        private String normalisedTheme() {
            if (theme == null || theme.trim().isEmpty()) {
                return "neutral";
            }

            return theme.trim()
                    .toLowerCase()
                    .replace(" ", "_")
                    .replace("-", "_");
        }

    }

    /**
     * The expression is lowercased and split into "and" groups, each split into "or" parts, and
     * every group needs one true part; with ">= 50 and < 70", 65 gives true and 72 gives false.
     */
    private static boolean evaluateCondition(Object value, String expression) {
        double numericValue = HelperFunctions.stringToDouble(value.toString());

        String[] andChunks = expression.toLowerCase().split("and");

        for (String andChunk : andChunks) {
            andChunk = andChunk.trim();
            boolean orResult = false;

            String[] orChunks = andChunk.split("or");

            for (String orChunk : orChunks) {
                orChunk = orChunk.trim();

                // Two-character operators are tried first so that ">=" is not read as ">" followed
                // by "=".
                if (orChunk.startsWith(">=")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(2).trim());
                    orResult |= numericValue >= operand;
                } else if (orChunk.startsWith("<=")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(2).trim());
                    orResult |= numericValue <= operand;
                } else if (orChunk.startsWith("!=")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(2).trim());
                    orResult |= numericValue != operand;
                } else if (orChunk.startsWith(">")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(1).trim());
                    orResult |= numericValue > operand;
                } else if (orChunk.startsWith("<")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(1).trim());
                    orResult |= numericValue < operand;
                } else if (orChunk.startsWith("=")) {
                    double operand = HelperFunctions.stringToDouble(orChunk.substring(1).trim());
                    // Text values are compared as text ignoring case, so "=a" matches "A".
                    if (value instanceof String) {
                        orResult |= ((String) value).equalsIgnoreCase(orChunk.substring(1).trim());
                    } else {
                        orResult |= numericValue == operand;
                    }
                } else {
                    // Plain number equals
                    double operand = HelperFunctions.stringToDouble(orChunk);
                    // A part with no operator means equals, so "50" matches 50.
                    orResult |= numericValue == operand;
                }
            }

            if (!orResult) {
                return false; // one AND block false -> fail
            }
        }

        return true; // all AND blocks true
    }

    /**
     * row and column are view indices; unchanged text returns early, and other writes also
     * recompute the row's calculated columns.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        Object oldValue = null;

        // Out-of-range indices leave oldValue null and pass straight to JTable.
        if (row >= 0 && row < getRowCount() && column >= 0 && column < getColumnCount()) {
            oldValue = getValueAt(row, column);
        }

        // If nothing actually changed, do not mark the row as updated.
        if (cellValuesAreEquivalent(oldValue, aValue)) {
            return;
        }

        super.setValueAt(aValue, row, column);

        // Writes to calculated columns skip the recompute; evaluateCalculatedColumn writes its
        // result through this method, and without the check it would start the recompute again.
        if (column >= 0 && column < getColumnData().size()
                && getColumnData().get(column).getType() != ColumnType.CALCULATED) {
            onCellUpdated(row);
        }
    }

    /**
     * Compares values by their text, so 5 and "5" are equal, and null equals "".
     */
    private static boolean cellValuesAreEquivalent(Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return true;
        }

        String oldText = oldValue == null ? "" : oldValue.toString();
        String newText = newValue == null ? "" : newValue.toString();

        return oldText.equals(newText);
    }

    private void onCellUpdated(int row) {
        reevaluateRow(row);
    }

    /**
     * Recomputes every calculated view column of the view row from the row's current values.
     */
    private void reevaluateRow(int row) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (getColumnData().get(i).getType() == ColumnType.CALCULATED) {
                evaluateCalculatedColumn(i, row);
            }
        }
    }

    /**
     * Builds the expression by replacing each name of a non-calculated column with that cell's
     * value, then runs it through ZPEKit and writes the result back, or "!ERROR" when running
     * fails; with "Score * 2" and Score "7", the code run is "7 * 2".
     */
    public void evaluateCalculatedColumn(int column, int row) {
        DataColumn c = getColumnData().get(column);
        if (c.getType() == ColumnType.CALCULATED) {
            // Get the expression string
            String expression = c.getData();

            // Collect the row's values from the non-calculated columns
            HashMap<String, Object> variables = new HashMap<>();
            for (int i = 0; i < this.getColumnCount(); i++) {
                // Calculated columns are not substituted, so one calculated column does not read
                // another.
                if (getColumnData().get(i).getType() != ColumnType.CALCULATED) {
                    String name = getColumnData().get(i).getName();
                    Object value = getValueAt(row, i);
                    variables.put(name, value);
                }
            }

            // Substitute each column name in the expression with the row's value
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                // Numbers go in as they are, and text is quoted and escaped, so O"Brien becomes
                // "O\"Brien".
                if (entry.getValue() instanceof Number || entry.getValue() != null && entry.getValue().toString().matches("-?\\d+(\\.\\d+)?")) {
                    expression = expression.replace(entry.getKey(), entry.getValue().toString());
                } else if (entry.getValue() == null) {
                    // A null value removes the name from the expression.
                    expression = expression.replace(entry.getKey(), "");
                } else {
                    // If the value is not a number, we need to wrap it in quotes for the expression
                    expression = expression.replace(entry.getKey(), "\"" + escapeStringLiteral(entry.getValue().toString()) + "\"");
                }
            }

            try {
                this.setValueAt(ZPEKit.runCode(new ZPERuntimeEnvironment(), expression, null), row, column);
            } catch (Exception e) {
                // If there is an error, set the result to error
                this.setValueAt("!ERROR", row, column);
            }
        }
    }

    private static String escapeStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled as well.
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * columnNumber is a view index; the metadata and header change, while the model column keeps
     * its old name, which headerName allows for when the model is rebuilt.
     */
    public void editColumnData(int columnNumber, DataColumn edited) {
        DataColumn target = getColumnData().get(columnNumber);
        String oldName = target.getName();

        target.setName(edited.getName());
        target.setType(edited.getType());
        target.setDisplayOrder(columnNumber);
        target.setData(edited.getData());
        target.setFormattingRules(edited.getFormattingRules());

        // Keep the first name the column had before any unsaved renames
        if (target.getOldName().isEmpty()) {
            // Only the first rename of unsaved changes is remembered, so renaming A to B and then
            // to C keeps "A".
            target.setOldName(oldName);
        }

        TableColumn column = getColumnModel().getColumn(columnNumber);
        column.setHeaderValue(edited.getName());
        getTableHeader().repaint();

        // Reinstalls the editors, so a change of type gets its new editor and calculated columns
        // are computed again.
        resetLook((DefaultTableModel) getModel());
    }

    private void syncColumnDataToVisibleOrder() {
        updateColumnDataBasedOnVisualOrder();
    }

    /**
     * With 4 visible columns the new one gets display order 4, goes to the end of the model and
     * the view, and starts with "" in every row.
     */
    public void addColumnData(DataColumn data) {
        // The rebuild makes a view column for every model column, so hidden columns come back first
        showAllHiddenColumns();

        // Save the visual order before modifying anything else
        syncColumnDataToVisibleOrder();

        // Marked as new and changed for whatever reads the column data.
        data.setNewlyCreated(true);
        data.setChanged(true);
        data.setDisplayOrder(getColumnCount());
        columnData.add(data);
        addColumnSafely(data.getName(), getModel().getColumnCount(), new Object[0]);
        // Widths are worked out again, since the rebuild gives each column new widths.
        autoResizeColumnWidths();
    }

    /**
     * Puts a column into the model at modelColumnIndex, holding the cells by model row, and last
     * into the view. Its DataColumn must already be in the column data.
     */
    private void addColumnSafely(String newColumnName, int modelColumnIndex, Object[] cells) {
        // Get current table model
        DefaultTableModel model = (DefaultTableModel) this.getModel();

        // Get current visual column order
        List<String> visualOrder = visualColumnOrder();

        // Append new column name
        visualOrder.add(newColumnName);

        // Add new column. The rebuild's setDataVector fires a structure change, after which
        // JTable rebuilds every TableColumn in model order. Moves, renderers and editors are lost,
        // hence the steps below. The row listener ignores this event, so no row is marked. Cells
        // beyond the given ones hold "".
        insertColumnIntoModel(modelColumnIndex, newColumnName, cells);

        // Restore visual column order
        restoreVisualColumnOrder(visualOrder);

        // Update metadata based on new visual order
        updateColumnDataBasedOnVisualOrder();

        // Reattach custom cell renderers and editors, matched by position to the restored order
        resetLook(model);
    }

    /**
     * editColumnData renames only the header, so a rebuild of the model takes each column's name
     * from its header, and from the model while the column is out of the view.
     */
    private String headerName(int modelColumn) {
        // The view index is -1 when the model column is not in the view, and then the model's own
        // name is used.
        int viewColumn = convertColumnIndexToView(modelColumn);
        return viewColumn < 0 ? getModel().getColumnName(modelColumn) : getColumnModel().getColumn(viewColumn).getHeaderValue().toString();
    }

    /**
     * The headers in on-screen order.
     */
    private List<String> visualColumnOrder() {
        List<String> visualOrder = new ArrayList<>();
        TableColumnModel currentColumnModel = this.getColumnModel();

        for (int i = 0; i < currentColumnModel.getColumnCount(); i++) {
            visualOrder.add(currentColumnModel.getColumn(i).getHeaderValue().toString());
        }
        return visualOrder;
    }

    /**
     * Moves the first column whose header matches each name into that position, left to right;
     * current [A, B, C, New] with target [C, A, B, New] needs one move of C from 2 to 0.
     */
    private void restoreVisualColumnOrder(List<String> visualOrder) {
        TableColumnModel model = this.getColumnModel();

        for (int targetIndex = 0; targetIndex < visualOrder.size(); targetIndex++) {
            String targetName = visualOrder.get(targetIndex);

            for (int currentIndex = 0; currentIndex < model.getColumnCount(); currentIndex++) {
                String currentName = model.getColumn(currentIndex).getHeaderValue().toString();

                if (targetName.equals(currentName)) {
                    if (currentIndex != targetIndex) {
                        // Every move fires columnMoved, so columnData is reordered each time.
                        this.moveColumn(currentIndex, targetIndex);
                    }
                    break;
                }
            }
        }
    }

    public void reload() {
        // Reapply the renderers and editors and repaint the table
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * One shared renderer is set on every column, and view column i is paired with visible data
     * entry i; columns beyond either list keep what they had.
     */
    void resetLook(DefaultTableModel model) {
        CellRenderer cellRenderer = new CellRenderer(this);

        ArrayList<DataColumn> visibleColumns = getColumnData();

        for (int col = 0; col < getColumnCount() && col < visibleColumns.size(); col++) {
            DataColumn c = visibleColumns.get(col);

            getColumnModel().getColumn(col).setCellRenderer(cellRenderer);

            // Installs the editor for the column's type and, for calculated columns, computes
            // every row.
            setColumnType(c, col);

        }

        this.repaint();

    }

    /**
     * index is a view index; list, map and comment-bank columns get combo editors built from the
     * parsed data, and a wrong or missing parse falls back to a text field.
     */
    private void setColumnType(DataColumn column, int index) {
        if (column.getType() == ColumnType.MAP) {
            try {
                ZPEMap map = (ZPEMap) column.getJsonData();

                String[] dropdownOptions = new String[map.size()];
                int j = 0;

                // The options are the map keys, in the map's key order.
                for (ZPEType key : map.keySet()) {
                    dropdownOptions[j++] = key.toString();
                }

                getColumnModel().getColumn(index)
                        .setCellEditor(new DefaultCellEditor(
                                new MapComboBox(dropdownOptions, null, this, map)));

            } catch (Exception ex) {
                getColumnModel().getColumn(index)
                        .setCellEditor(new DefaultCellEditor(new JTextField()));
            }

        } else if (column.getType() == ColumnType.LIST) {
            try {
                ZPEList list = (ZPEList) column.getJsonData();

                String[] dropdownOptions = new String[list.size()];
                int j = 0;

                // The options are the list items in list order.
                for (ZPEType item : list) {
                    dropdownOptions[j++] = item.toString();
                }

                getColumnModel().getColumn(index)
                        .setCellEditor(new DefaultCellEditor(
                                new ListComboBox(dropdownOptions, null, this, list)));

            } catch (Exception ex) {
                getColumnModel().getColumn(index)
                        .setCellEditor(new DefaultCellEditor(new JTextField()));
            }

        } else if (column.getType() == ColumnType.COMMENT_BANK) {
            try {
                ZPEMap map = (ZPEMap) column.getJsonData();

                String[] dropdownOptions = new String[map.size()];
                int j = 0;

                // The options are the bands, the keys of the bank map.
                for (ZPEType key : map.keySet()) {
                    dropdownOptions[j++] = key.toString();
                }

                BankComboBox<String> combo = new BankComboBox<>(dropdownOptions, null, this, map);

                // Every commit, even of the same band, picks a fresh random comment from the
                // chosen band before the value is stored.
                DefaultCellEditor editor = new DefaultCellEditor(combo) {
                    @Override
                    public boolean stopCellEditing() {
                        // These are view indices, which setAcceptedCommentBankComment turns into
                        // model indices.
                        int row = getEditingRow();
                        int col = getEditingColumn();

                        String band = Objects.toString(combo.getSelectedItem(), "");
                        String comment = pickRandomComment(column, band);

                        if (row >= 0 && col >= 0) {
                            setAcceptedCommentBankComment(row, col, comment);
                            markRowUpdated(row);
                        }

                        // Stores the chosen band in the cell through setValueAt.
                        return super.stopCellEditing();
                    }
                };

                getColumnModel().getColumn(index).setCellEditor(editor);

            } catch (Exception ex) {
                getColumnModel().getColumn(index)
                        .setCellEditor(new DefaultCellEditor(new JTextField()));
            }

        } else if (column.getType() == ColumnType.CALCULATED) {
            // A field that cannot be typed into, so editing a calculated cell changes nothing.
            JTextField label = new JTextField();
            label.setEditable(false);

            getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(label));

            // Immediately evaluate rows
            for (int i = 0; i < getRowCount(); i++) {
                // Every view row is computed each time the look is reset, as reload and resetLook
                // install the editors again.
                evaluateCalculatedColumn(index, i);
            }

        } else {
            getColumnModel().getColumn(index)
                    .setCellEditor(new DefaultCellEditor(new JTextField()));
        }
    }

    /**
     * The bank maps each band to a list of comments; returns one at random, or "" when the band is
     * missing, its value is not a list, the list is empty or any step fails.
     */
    private String pickRandomComment(DataColumn column, String band) {
        try {
            ZPEMap bank = (ZPEMap) column.getJsonData();
            ZPEType value = bank.get(new ZPEString(band));

            if (!(value instanceof ZPEList)) {
                return "";
            }

            ZPEList comments = (ZPEList) value;

            if (comments.isEmpty()) {
                return "";
            }

            int randomIndex = new Random().nextInt(comments.size());
            return comments.get(randomIndex).toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps the given list itself as the column data, so it must list visible columns in view
     * order, then reinstalls renderers and editors.
     */
    public void updateColumns(ArrayList<DataColumn> columnData) {
        this.columnData = columnData;
        this.resetLook((DefaultTableModel) getModel());
    }

    /**
     * Text shaped like {"band":"A","comment":"Good"} gives a CommentBankValue; blank text gives
     * null, and any other text, or JSON that fails to read as a map, is returned as it was given.
     */
    public static Object parseCommentBankCell(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        String trimmed = value.trim();

        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                ZenithJSONParser parser = new ZenithJSONParser();
                ZPEMap map = (ZPEMap) parser.jsonDecode(trimmed, false);

                ZPEType band = map.get(new ZPEString("band"));
                ZPEType comment = map.get(new ZPEString("comment"));

                return new CommentBankValue(
                        band == null ? "" : band.toString(),
                        comment == null ? "" : comment.toString()
                );
            } catch (Exception ignored) {
                return value;
            }
        }

        return value;
    }

    /**
     * A band and the comment chosen for it, as read from saved cell text.
     */
    public static class CommentBankValue {

        public String band;
        public String comment;

        public CommentBankValue(String band, String comment) {
            this.band = band;
            this.comment = comment;
        }

        @Override
        public String toString() {
            // Shows the comment, or the band when there is no comment.
            return comment == null || comment.isEmpty() ? band : comment;
        }

        public String toJson() {
            return toJson(band, comment);
        }

        public static String toJson(String band, String comment) {
            // Band "A" with a null comment gives {"band":"A","comment":""}.
            return "{\"band\":\"" + escapeJson(band) + "\",\"comment\":\"" + escapeJson(comment) + "\"}";
        }

        private static String escapeJson(String value) {
            if (value == null) {
                return "";
            }

            // Backslashes are escaped first so the escapes added after them stay single.
            return value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
        }
    }

    /**
     * row and column are view indices; saved JSON puts the band in the cell and the comment in the
     * side map, and other text goes into the cell with the map left as it is.
     */
    public void loadCommentBankCell(int row, int column, String value) {
        Object parsed = parseCommentBankCell(value);

        if (parsed instanceof CommentBankValue) {
            CommentBankValue cb = (CommentBankValue) parsed;
            setValueAt(cb.band, row, column);
            setAcceptedCommentBankComment(row, column, cb.comment);
        } else {
            setValueAt(value, row, column);
        }
    }

    /**
     * Comment-bank cells save as the JSON that loadCommentBankCell reads back, and a missing
     * accepted comment saves as "". row is a model row, so rows a search hides keep theirs too.
     */
    public String serialiseCellValue(int row, int column, Object cellValue) {
        // column is a view index, used both for the column data and, turned into a model index,
        // for the comment key.
        DataColumn dataColumn = getColumnData().get(column);

        if (dataColumn.getType() == ColumnType.COMMENT_BANK) {
            String band = cellValue == null ? "" : cellValue.toString();
            String comment = acceptedCommentBankComments.get(commentBankKey(row, convertColumnIndexToModel(column)));

            return CommentBankValue.toJson(band, comment);
        }

        return cellValue == null ? null : cellValue.toString();
    }

    public boolean hasChanges() {
        return !updatedRows.isEmpty();
    }

    /**
     * column is a view index; returns how many rows got a new comment, skipping blank rows and
     * cells without a band.
     */
    public int regenerateCommentBankCommentsForColumn(int column) {
        if (column < 0 || column >= getColumnCount()) {
            return 0;
        }

        DataColumn dataColumn = getColumnData().get(column);

        if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
            return 0;
        }

        int regenerated = 0;

        for (int row = 0; row < getRowCount(); row++) {
            // Blank rows are checked by model row, so a sort does not change which rows are
            // skipped.
            if (rowIsBlank(convertRowIndexToModel(row))) {
                continue;
            }

            Object cellValue = getValueAt(row, column);
            String band = extractCommentBankBand(cellValue);

            if (band == null || band.trim().isEmpty()) {
                continue;
            }

            String comment = pickRandomComment(dataColumn, band.trim());

            if (comment != null && !comment.isEmpty()) {
                setAcceptedCommentBankComment(row, column, comment);
                markRowUpdated(row);
                regenerated++;
            }
        }

        return regenerated;
    }

    /**
     * Gives the band from a CommentBankValue, from its JSON text or from plain text, and "" for
     * null.
     */
    private String extractCommentBankBand(Object cellValue) {
        if (cellValue == null) {
            return "";
        }

        if (cellValue instanceof CommentBankValue) {
            return ((CommentBankValue) cellValue).band;
        }

        Object parsed = parseCommentBankCell(cellValue.toString());

        if (parsed instanceof CommentBankValue) {
            return ((CommentBankValue) parsed).band;
        }

        return cellValue.toString();
    }

    /**
     * Drops blank rows from the end of the model, always keeping row 0, and returns the last row
     * index left; with 6 rows of which 4 and 5 are blank it returns 3, and with no rows it returns
     * -1.
     */
    public int removeToLastRow() {
        DefaultTableModel model = (DefaultTableModel) getModel();

        int r = this.getModel().getRowCount() - 1;

        while (r > 0 && rowIsBlank(r)) {
            model.setRowCount(r);
            r--;
        }

        return this.getModel().getRowCount() - 1;

    }

    /**
     * row is a model index; a cell counts as blank when it is null or "", so a cell holding " "
     * does not, and a model with no columns counts every row as blank.
     */
    public boolean rowIsBlank(int row) {
        int rowBlanks = 0;
        for (int c = 0; c < this.getModel().getColumnCount(); c++) {
            Object cellValue = this.getModel().getValueAt(row, c);
            if (cellValue == null || cellValue.toString().isEmpty()) {
                rowBlanks++;
            }
        }

        return rowBlanks == this.getModel().getColumnCount();
    }

    /**
     * Automatically adjusts column widths
     */
    public void autoResizeColumnWidths() {
        for (int col = 0; col < this.getColumnCount(); col++) {
            TableColumn column = this.getColumnModel().getColumn(col);

            // No column is narrower than 60 before padding.
            int width = 60; // minimum

            // The header's renderer measures the header text in the font it is drawn with.
            TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(
                    this, column.getHeaderValue(), false, false, 0, col
            );
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Check all rows for current column
            for (int row = 0; row < this.getRowCount(); row++) {
                TableCellRenderer cellRenderer = this.getCellRenderer(row, col);
                // prepareRenderer sets up the renderer as for painting, so combo labels and format
                // rules count in the width.
                Component comp = this.prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }

            // 60 pixels of padding are added, so a widest cell of 90 gives 150; each call measures
            // every row of every column.
            column.setPreferredWidth(width + 60);
        }
    }

    /**
     * The TableColumn of each deleted column, whose model index tells readdDeletedColumn where it
     * goes back; its entry is removed once it is back.
     */
    HashMap<DataColumn, TableColumn> deletedColumnMap = new HashMap<>();

    /**
     * The cells each deleted column held, by model row.
     */
    HashMap<DataColumn, Object[]> deletedColumnCells = new HashMap<>();

    /**
     * Undoes deleteColumn: the column goes back into the model at the model index its stored
     * TableColumn had, with its cells, and into the view at displayOrder, the view index it was
     * deleted from. Columns deleted together must come back in the reverse order of deletion.
     */
    public void readdDeletedColumn(DataColumn deletedColumn) {
        // Clears the removed flag; the display order is read after it.
        deletedColumn.setRemoved(false);
        int displayOrder = deletedColumn.getDisplayOrder();

        // The rebuild makes a view column for every model column, so hidden columns come back first
        showAllHiddenColumns();
        // The entry has to be in the column data before addColumnSafely, which reorders the data
        // by header.
        columnData.add(deletedColumn);
        // The stored cells are taken out of the map here and go back into the column by model row.
        addColumnSafely(deletedColumn.getName(), deletedColumnMap.get(deletedColumn).getModelIndex(), deletedColumnCells.remove(deletedColumn));

        reload();

        int lastIndex = this.getColumnCount() - 1;

        // The column comes back last in the view and moves to the index it was deleted from;
        // deleted from view 2 of 5, it comes back at 4 and moves to 2.
        this.moveColumn(lastIndex, displayOrder);

        deletedColumnMap.remove(deletedColumn);
    }

    /**
     * Deletes the first view column whose header equals the name; when none does, marks the
     * matching data entries as removed and returns false.
     */
    public boolean deleteColumnByName(String name) {

        for (int i = 0; i < this.getColumnCount(); i++) {
            if (tableHeader.getColumnModel().getColumn(i).getHeaderValue().equals(name)) {
                return deleteColumn(i);
            }
        }

        for (DataColumn datum : columnData) {
            if (datum.getName().equals(name)) {
                datum.setRemoved(true);
            }
        }

        return false;
    }

    /**
     * Rebuilds the model without one column, taking each remaining name from headerName; model
     * columns [A, B, C] without column 1 become [A, C].
     */
    private void removeColumnFromModel(int modelColumnIndex) {
        DefaultTableModel model = (DefaultTableModel) this.getModel();

        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        // Build new data array and corresponding column names
        Object[][] newData = new Object[rowCount][oldColCount - 1];
        Object[] newColumnNames = new Object[oldColCount - 1];

        int newCol = 0;
        for (int oldCol = 0; oldCol < oldColCount; oldCol++) {
            if (oldCol == modelColumnIndex) {
                continue; // Skip removed column
            }

            // Copy column name
            newColumnNames[newCol] = headerName(oldCol);

            // Copy data for this column
            for (int row = 0; row < rowCount; row++) {
                newData[row][newCol] = model.getValueAt(row, oldCol);
            }
            newCol++;
        }

        // Apply new columns and data to the model
        model.setDataVector(newData, newColumnNames);
    }

    /**
     * Rebuilds the model with a column put back at modelColumnIndex, holding the cells by model
     * row. Rows added since the cells were taken get "". As with removeColumnFromModel, renderers
     * and editors have to be applied again afterwards.
     */
    private void insertColumnIntoModel(int modelColumnIndex, String name, Object[] cells) {
        // Inserting into 3 columns at index 1 fills new column 0 from old 0, new 1 from cells, new
        // 2 from old 1 and new 3 from old 2.
        DefaultTableModel model = (DefaultTableModel) this.getModel();

        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        Object[][] newData = new Object[rowCount][oldColCount + 1];
        Object[] newColumnNames = new Object[oldColCount + 1];

        for (int newCol = 0; newCol <= oldColCount; newCol++) {
            // Columns after the insertion point read from one position earlier in the old model.
            int oldCol = newCol < modelColumnIndex ? newCol : newCol - 1;
            newColumnNames[newCol] = newCol == modelColumnIndex ? name : headerName(oldCol);

            for (int row = 0; row < rowCount; row++) {
                if (newCol != modelColumnIndex) {
                    newData[row][newCol] = model.getValueAt(row, oldCol);
                } else {
                    // Rows beyond the stored cells, added since the column was taken out, get "".
                    newData[row][newCol] = row < cells.length ? cells[row] : "";
                }
            }
        }

        model.setDataVector(newData, newColumnNames);
    }

    /**
     * column is a view index. The rebuild makes a view column for every model column, so hidden
     * columns come back first, and the on-screen order is restored after it.
     */
    public boolean deleteColumn(int column) {
        // The identifier follows the column through showAllHiddenColumns, which can change its
        // view index.
        Object identifier = columnModel.getColumn(column).getIdentifier();
        showAllHiddenColumns();
        column = columnModel.getColumnIndex(identifier);

        int actualIndex = 0;
        int i = 0;

        // Walks columnData to the entry for view column "column", counting only visible entries;
        // for column 2 over [visible, removed, visible, visible], i ends at 3.
        while (actualIndex != column && i < columnData.size()) {
            if (!columnData.get(i).isHidden() && !columnData.get(i).isRemoved()) {
                actualIndex++;
            }
            i++;
        }

        // A view index beyond the visible entries deletes nothing.
        if (i >= columnData.size()) {
            return false;
        }

        DataColumn deleted = columnData.get(i);

        int modelColumn = convertColumnIndexToModel(column);
        // Kept for readdDeletedColumn
        deleted.setDisplayOrder(column);
        deletedColumnMap.put(deleted, columnModel.getColumn(column));
        // The cells are read by model row, the form insertColumnIntoModel takes them back in.
        Object[] cells = new Object[getModel().getRowCount()];
        for (int row = 0; row < cells.length; row++) {
            cells[row] = getModel().getValueAt(row, modelColumn);
        }
        deletedColumnCells.put(deleted, cells);

        columnModel.removeColumn(columnModel.getColumn(column));
        // After the view column, as the removal's listeners read the column data of every view column
        columnData.remove(i);
        // Taken after the view column is removed, so the rebuild's new columns can be put back in
        // this order.
        List<String> visualOrder = visualColumnOrder();

        removeColumnFromModel(modelColumn);
        restoreVisualColumnOrder(visualOrder);

        // The rebuild makes new TableColumns, so renderers and editors are installed again.
        this.reload();

        return true;
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        if (e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) e;
            if (mouseEvent.isShiftDown()) {
                TableCellEditor editor = this.getColumnModel().getColumn(column).getCellEditor();
                if (editor instanceof DefaultCellEditor) {
                    DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
                    Component comp = defaultEditor.getComponent();
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        return false; // Do not start editing
                    }
                } else if (editor == null) {
                    return false; // No editor, do not start
                }
            }
        }
        return super.editCellAt(row, column, e);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only allow editing if the cell is both the selected row and column
        return (getSelectedRow() == row && getSelectedColumn() == column);
    }

    /**
     * Keyed in hiding order. Each hidden column's displayOrder is the view position it was hidden
     * from, so Show All puts them back the other way round, each at that position.
     */
    Map<Integer, TableColumn> hiddenColumns = new HashMap<>();
    /**
     * The DataColumn hidden under each key of hiddenColumns, taken out of columnData while hidden.
     */
    Map<Integer, DataColumn> hiddenColumnData = new HashMap<>();


    /**
     * Hides the first selected view column.
     */
    public void hideSelectedColumn() {
        hideColumn(getSelectedColumns()[0]);
    }

    /**
     * Hides from the highest selected index down so lower indices stay valid; the selection is
     * read again each time because hiding a column also drops it from the selection.
     */
    public void hideSelectedColumns() {
        for (int i = columnModel.getSelectedColumnCount() - 1; i >= 0; i--) {
            hideColumn(getSelectedColumns()[i]);
        }
    }

    /**
     * Hides the column at this view index.
     */
    private void hideColumn(int colIndex) {
        TableColumn hiddenColumn = columnModel.getColumn(colIndex);

        // The visible column data follows the on-screen order
        DataColumn data = getColumnData().get(colIndex);
        // The display order saved here is the view index showAllHiddenColumns puts the column back
        // at.
        data.setHidden(true);
        data.setDisplayOrder(colIndex);

        // Remove from the column model
        columnModel.removeColumn(hiddenColumn);

        // Keys count up from the number of columns already hidden, so a larger key means hidden
        // later.
        int key = hiddenColumns.size();
        hiddenColumnData.put(key, data);
        columnData.remove(data);
        hiddenColumns.put(key, hiddenColumn);
    }

    /**
     * Puts each hidden column at the end of the view and moves it to its saved index, in reverse
     * hiding order; hiding view 1 and then view 2 comes back as 2 first and then 1, giving the
     * first order again.
     */
    public void showAllHiddenColumns() {
        // The last hidden column comes back first
        List<Integer> indices = new ArrayList<>(hiddenColumns.keySet());
        indices.sort(Collections.reverseOrder());

        // Re-add columns at their original indices
        for (int index : indices) {
            TableColumn col = hiddenColumns.get(index);
            DataColumn dataCol = hiddenColumnData.get(index);

            addColumn(col);
            // The saved index must be within the current column data, as List.add needs an index
            // from 0 to the size.
            columnData.add(dataCol.getDisplayOrder(), dataCol);
            dataCol.setHidden(false);
            // The move fires columnMoved, which reorders columnData by header as well.
            this.moveColumn(this.getColumnCount() - 1, dataCol.getDisplayOrder());
        }

        // Clear hidden columns map
        hiddenColumns.clear();
        hiddenColumnData.clear();
    }

    public void clearHiddenColumns() {
        hiddenColumns.clear();
    }

    /**
     * Paints a blurred, faded copy of a cell: draws it into an image padded by 16 pixels of
     * background, box-blurs it four times, crops it and lays a translucent fill of the background
     * on top.
     */
    private static void paintBlurredRenderer(JComponent component, Graphics g) {
        int width = component.getWidth();
        int height = component.getHeight();

        if (width <= 0 || height <= 0) {
            return;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = image.createGraphics();

        imageGraphics.setColor(component.getBackground());
        imageGraphics.fillRect(0, 0, width, height);

        // Labels are redrawn through a plain JLabel copy, since painting the label itself would
        // call its paintComponent and end up here again; the custom labels then add their icon.
        if (component instanceof BankCellLabel) {
            BankCellLabel label = (BankCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintBankIcon(imageGraphics);
        } else if (component instanceof DropdownCellLabel) {
            DropdownCellLabel label = (DropdownCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintDropdownIcon(imageGraphics);
        } else if (component instanceof MapCellLabel) {
            MapCellLabel label = (MapCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintMapIcon(imageGraphics);
        } else if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
        } else {
            component.paint(imageGraphics);
        }

        imageGraphics.dispose();

        // Each pass of the 5 by 5 kernel replaces a pixel by the average of 25 pixels.
        float weight = 1.0f / 25f;

        float[] blurKernel = {
            weight, weight, weight, weight, weight,
            weight, weight, weight, weight, weight,
            weight, weight, weight, weight, weight,
            weight, weight, weight, weight, weight,
            weight, weight, weight, weight, weight
        };

        // EDGE_NO_OP leaves the outer 2 pixels of each pass unblurred, which is why the image is
        // padded.
        ConvolveOp blur = new ConvolveOp(new Kernel(5, 5, blurKernel), ConvolveOp.EDGE_NO_OP, null);

        // Four passes spread at most 8 pixels, within the 16 of padding, so the cropped area is
        // fully blurred and its edges blend into background colour.
        int padding = 16;
        BufferedImage paddedImage = new BufferedImage(
                width + padding * 2,
                height + padding * 2,
                BufferedImage.TYPE_INT_ARGB
        );

        Graphics2D paddedGraphics = paddedImage.createGraphics();
        paddedGraphics.setColor(component.getBackground());
        paddedGraphics.fillRect(0, 0, paddedImage.getWidth(), paddedImage.getHeight());
        paddedGraphics.drawImage(image, padding, padding, null);
        paddedGraphics.dispose();

        BufferedImage blurredImage = paddedImage;

        for (int i = 0; i < 4; i++) {
            blurredImage = blur.filter(blurredImage, null);
        }

        BufferedImage croppedBlurredImage = blurredImage.getSubimage(padding, padding, width, height);

        Graphics2D g2 = (Graphics2D) g.create();
        g2.drawImage(croppedBlurredImage, 0, 0, null);

        // An alpha of 140 of 255 lays the background over the blur at about 55 percent, fading the
        // cell.
        g2.setColor(new Color(
                component.getBackground().getRed(),
                component.getBackground().getGreen(),
                component.getBackground().getBlue(),
                140
        ));

        g2.fillRect(0, 0, width, height);
        g2.dispose();
    }

    /**
     * Copies the look of the label used for the blurred copy, so the copy draws like the original.
     */
    private static void copyLabelStyle(JLabel source, JLabel target) {
        target.setOpaque(true);
        target.setBackground(source.getBackground());
        target.setForeground(source.getForeground());
        target.setFont(source.getFont());
        target.setHorizontalAlignment(source.getHorizontalAlignment());
        target.setVerticalAlignment(source.getVerticalAlignment());
        target.setBorder(source.getBorder());
        target.setIcon(source.getIcon());
        target.setIconTextGap(source.getIconTextGap());
    }

    /**
     * A cell label for comment-bank columns that draws a box of three dots at its right edge; its
     * flags are fixed when the renderer creates it for one cell.
     */
    public static class BankCellLabel extends JLabel {

        private final boolean rowSelected;
        private final boolean rowFocus;

        public BankCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Unselected rows in row focus mode are painted blurred; otherwise the text is painted
            // and the icon drawn over it.
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
            } else {
                super.paintComponent(g);
                paintBankIcon(g);
            }
        }

        private void paintBankIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int size = 13;
            // The 13-pixel box sits 8 pixels from the right edge and is centred vertically; a 100
            // by 20 cell puts it at 79, 3.
            int x = getWidth() - size - 8;
            int y = (getHeight() - size) / 2;

            g2.setStroke(new BasicStroke(1.3f));
            g2.setColor(new Color(130, 130, 130));

            // Rounded box with three dots.
            g2.drawRoundRect(x, y, size, size - 2, 5, 5);

            // Three 2-pixel dots at 3, 6 and 9 pixels from the box's left edge, on its middle
            // line.
            int dotY = y + size / 2;
            g2.fillOval(x + 3, dotY - 1, 2, 2);
            g2.fillOval(x + 6, dotY - 1, 2, 2);
            g2.fillOval(x + 9, dotY - 1, 2, 2);

            g2.dispose();
        }
    }

    /**
     * A cell label for list columns that draws a small downward triangle at its right edge.
     */
    public static class DropdownCellLabel extends JLabel {

        private final boolean rowSelected;
        private final boolean rowFocus;

        public DropdownCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
            } else {
                super.paintComponent(g);
                paintDropdownIcon(g);
            }
        }

        private void paintDropdownIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // An 8 by 5 triangle 8 pixels from the right edge; a 100 by 20 cell gives the points
            // 84,7, 92,7 and 88,12.
            int w = 8;
            int h = 5;
            int x = getWidth() - w - 8;
            int y = (getHeight() - h) / 2;

            g2.setColor(new Color(120, 120, 120));

            Polygon arrow = new Polygon();
            arrow.addPoint(x, y);
            arrow.addPoint(x + w, y);
            arrow.addPoint(x + w / 2, y + h);

            g2.fillPolygon(arrow);
            g2.dispose();
        }
    }

    /**
     * Copies the colours and font that CellRenderer set on the default component onto a
     * replacement label, with left alignment and the cell border.
     */
    private static void applyRendererStyle(JLabel label, Component source, Border border, int fontStyle) {
        label.setOpaque(true);
        label.setBackground(source.getBackground());
        label.setForeground(source.getForeground());
        label.setFont(source.getFont().deriveFont(fontStyle));
        label.setHorizontalAlignment(JLabel.LEFT);
        label.setBorder(border);
    }

    /**
     * A cell label for map columns that draws a small right-pointing arrow at its right edge.
     */
    public static class MapCellLabel extends JLabel {

        private final boolean rowSelected;
        private final boolean rowFocus;

        public MapCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
            } else {
                super.paintComponent(g);
                paintMapIcon(g);
            }
        }

        private void paintMapIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The arrow is based 16 pixels from the right edge on the vertical middle; the shaft
            // runs from 6 pixels before that point to 3 past it, and the head meets at 4 past it.
            int x = getWidth() - 16;
            int y = getHeight() / 2;

            g2.setStroke(new BasicStroke(1.6f));
            g2.setColor(new Color(120, 120, 120));

            // Simple arrow: "-->"
            g2.drawLine(x - 6, y, x + 3, y);
            g2.drawLine(x, y - 4, x + 4, y);
            g2.drawLine(x, y + 4, x + 4, y);

            g2.dispose();
        }
    }
}
