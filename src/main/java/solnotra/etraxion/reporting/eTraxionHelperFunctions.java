package solnotra.etraxion.reporting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Static helpers for the eTraxion database files (SQLite) and for CSV import and export.
 *
 * A database file holds four tables: macros (name and code), settings (template, title and
 * primary_key), column_definitions (one row per column, keyed by its position) and cells (one row
 * per cell, keyed by row position and column position).
 */
public final class eTraxionHelperFunctions {

  private eTraxionHelperFunctions() {
  }

  /**
   * Opens a SQLite connection to the file, creating the file when it is missing. The default
   * rollback journal is kept, so a closed database is one self-contained file.
   */
  public static Connection getConnection(String dbPath) throws SQLException {
    return DriverManager.getConnection("jdbc:sqlite:" + dbPath);
  }

  /**
   * Creates the tables that are missing.
   */
  public static void initialiseDatabase(Connection conn) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS macros (macro_id TEXT PRIMARY KEY, code TEXT)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS settings (name TEXT PRIMARY KEY, value TEXT)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS column_definitions (id TEXT, name TEXT, type TEXT, data TEXT, "
          + "formatting TEXT, display_order INTEGER PRIMARY KEY, hidden INTEGER)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS cells (row_index INTEGER, display_order INTEGER, value TEXT, "
          + "PRIMARY KEY (row_index, display_order))");
    }
  }

  /**
   * Returns the saved value, or "" when the key is absent.
   */
  public static String getSetting(Connection conn, String key) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement("SELECT value FROM settings WHERE name = ?")) {
      stmt.setString(1, key);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next() && rs.getString("value") != null) {
          return rs.getString("value");
        }
      }
    }
    return "";
  }

  public static void saveSetting(Connection conn, String key, String value) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)")) {
      stmt.setString(1, key);
      stmt.setString(2, value);
      stmt.executeUpdate();
    }
  }

  /**
   * Replaces the saved macros with the given name to code map.
   */
  public static void saveMacros(Connection conn, Map<String, String> macros) throws SQLException {
    try (Statement clear = conn.createStatement(); PreparedStatement stmt = conn.prepareStatement("INSERT INTO macros (macro_id, code) VALUES (?, ?)")) {
      clear.executeUpdate("DELETE FROM macros");
      for (Map.Entry<String, String> macro : macros.entrySet()) {
        stmt.setString(1, macro.getKey());
        stmt.setString(2, macro.getValue());
        stmt.executeUpdate();
      }
    }
  }

  /**
   * Returns the saved columns in display order, each marked clean. A column that was hidden when
   * saved comes back as a visible one.
   */
  public static ArrayList<DataTable.DataColumn> getColumns(Connection conn) throws SQLException {
    ArrayList<DataTable.DataColumn> columns = new ArrayList<>();
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM column_definitions ORDER BY display_order")) {
      while (rs.next()) {
        DataTable.DataColumn column = new DataTable.DataColumn(rs.getString("id"));
        column.setName(rs.getString("name"));
        column.setTypeFromString(rs.getString("type"));
        column.setData(rs.getString("data"));
        column.setFormattingRules(rs.getString("formatting"));
        column.setDisplayOrder(rs.getInt("display_order"));
        column.markClean();
        columns.add(column);
      }
    }
    return columns;
  }

  /**
   * Fills the table from the database and returns the saved title. Change tracking and the undo
   * monitor are off while it fills, so the opened file has no unsaved changes and no undo step.
   * The template goes into parent.template.
   */
  public static String loadGenericTableData(Connection conn, ReportBuilderMain parent, DefaultTableModel model, DataTable table) throws SQLException {
    table.setTrackingChanges(false);
    parent.monitorForUndo = false;
    try {
      ArrayList<DataTable.DataColumn> columns = getColumns(conn);

      Map<Integer, Integer> positions = new HashMap<>();
      String[] names = new String[columns.size()];
      for (int c = 0; c < columns.size(); c++) {
        positions.put(columns.get(c).getDisplayOrder(), c);
        names[c] = columns.get(c).getName();
      }

      int rowCount = 1;
      try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT MAX(row_index) FROM cells")) {
        if (rs.next()) {
          rowCount = Math.max(1, rs.getInt(1) + 1);
        }
      }

      // Comment-bank cells are set after the columns are installed, through loadCommentBankCell.
      Object[][] data = new Object[rowCount][columns.size()];
      List<Object[]> commentBankCells = new ArrayList<>();
      try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT row_index, display_order, value FROM cells")) {
        while (rs.next()) {
          int row = rs.getInt("row_index");
          Integer c = positions.get(rs.getInt("display_order"));
          if (c == null) {
            continue;
          }
          if (columns.get(c).getType() == DataTable.ColumnType.COMMENT_BANK) {
            commentBankCells.add(new Object[]{row, c, rs.getString("value")});
          } else {
            data[row][c] = rs.getString("value");
          }
        }
      }

      table.clearAcceptedCommentBankComments();
      model.setDataVector(data, names);
      table.updateColumns(columns);

      for (Object[] cell : commentBankCells) {
        table.loadCommentBankCell(table.convertRowIndexToView((Integer) cell[0]), (Integer) cell[1], (String) cell[2]);
      }

      ArrayList<String> primaryKey = new ArrayList<>();
      for (String k : getSetting(conn, "primary_key").split(",")) {
        if (!k.trim().isEmpty()) {
          primaryKey.add(k.trim());
        }
      }
      table.setPrimaryKeyColumns(primaryKey, false);

      parent.template = getSetting(conn, "template");

      table.clearUpdatedRows();
      return getSetting(conn, "title");
    } finally {
      table.setTrackingChanges(true);
      parent.monitorForUndo = true;
    }
  }

  /**
   * Writes the whole table: the title, the primary key, the column definitions and the cells of
   * every non-blank model row. Visible columns are saved in view order, then the hidden ones.
   */
  public static void saveCellsTableFullRebuild(String title, DataTable table, Connection conn, ArrayList<DataTable.DataColumn> columns) throws SQLException {
    // Each saved column with the model column holding its cells
    ArrayList<DataTable.DataColumn> saved = new ArrayList<>();
    ArrayList<Integer> modelColumns = new ArrayList<>();
    for (DataTable.DataColumn column : columns) {
      if (!column.isHidden() && !column.isRemoved() && saved.size() < table.getColumnCount()) {
        modelColumns.add(table.getColumnModel().getColumn(saved.size()).getModelIndex());
        saved.add(column);
      }
    }
    int visibleCount = saved.size();

    // Hidden columns are out of the column data and the view, but their cells stay in the model.
    ArrayList<Integer> hiddenKeys = new ArrayList<>(table.hiddenColumns.keySet());
    Collections.sort(hiddenKeys);
    for (int key : hiddenKeys) {
      if (table.hiddenColumnData.get(key) != null) {
        saved.add(table.hiddenColumnData.get(key));
        modelColumns.add(table.hiddenColumns.get(key).getModelIndex());
      }
    }

    conn.setAutoCommit(false);

    try (Statement clear = conn.createStatement()) {
      clear.executeUpdate("DELETE FROM column_definitions");
      clear.executeUpdate("DELETE FROM cells");
    }

    try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO column_definitions (id, name, type, data, formatting, display_order, hidden) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
      for (int c = 0; c < saved.size(); c++) {
        DataTable.DataColumn column = saved.get(c);
        stmt.setString(1, column.getId());
        stmt.setString(2, column.getName());
        stmt.setString(3, column.getTypeAsString());
        stmt.setString(4, column.getData());
        stmt.setString(5, column.getFormattingRules());
        stmt.setInt(6, c);
        stmt.setInt(7, c < visibleCount ? 0 : 1);
        stmt.executeUpdate();
      }
    }

    TableModel model = table.getModel();
    try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO cells (row_index, display_order, value) VALUES (?, ?, ?)")) {
      int rowIndex = 0;
      for (int m = 0; m < model.getRowCount(); m++) {
        if (table.rowIsBlank(m)) {
          continue;
        }

        for (int c = 0; c < saved.size(); c++) {
          Object value = model.getValueAt(m, modelColumns.get(c));
          stmt.setInt(1, rowIndex);
          stmt.setInt(2, c);
          if (c < visibleCount) {
            stmt.setString(3, table.serialiseCellValue(m, c, value));
          } else {
            stmt.setString(3, value == null ? null : value.toString());
          }
          stmt.executeUpdate();
        }
        rowIndex++;
      }
    }

    saveSetting(conn, "title", title);
    saveSetting(conn, "primary_key", String.join(",", table.getPrimaryKeyColumns()));

    conn.commit();
    conn.setAutoCommit(true);
  }

  /**
   * Appends the rows of a CSV file (RFC 4180) to the model. The header row names the columns, and
   * fields under a header that matches no model column are left out. Returns false when the file
   * cannot be read or no header matches a column.
   */
  public static boolean importFromCsv(String path, DefaultTableModel model) {
    String text;
    try {
      text = Files.readString(Paths.get(path), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return false;
    }

    if (text.startsWith("\uFEFF")) {
      text = text.substring(1);
    }

    ArrayList<ArrayList<String>> records = parseCsv(text);
    if (records.isEmpty()) {
      return false;
    }

    ArrayList<String> header = records.get(0);
    int[] targets = new int[header.size()];
    boolean matched = false;
    for (int i = 0; i < header.size(); i++) {
      targets[i] = -1;
      for (int c = 0; c < model.getColumnCount(); c++) {
        if (model.getColumnName(c).trim().equalsIgnoreCase(header.get(i).trim())) {
          targets[i] = c;
          matched = true;
          break;
        }
      }
    }

    if (!matched) {
      return false;
    }

    // The rows go straight after the last row that holds data.
    while (model.getRowCount() > 0 && modelRowIsBlank(model, model.getRowCount() - 1)) {
      model.removeRow(model.getRowCount() - 1);
    }

    for (int r = 1; r < records.size(); r++) {
      ArrayList<String> record = records.get(r);
      Object[] row = new Object[model.getColumnCount()];
      for (int i = 0; i < record.size() && i < targets.length; i++) {
        if (targets[i] > -1) {
          row[targets[i]] = record.get(i);
        }
      }
      model.addRow(row);
    }

    return true;
  }

  private static boolean modelRowIsBlank(TableModel model, int row) {
    for (int c = 0; c < model.getColumnCount(); c++) {
      Object value = model.getValueAt(row, c);
      if (value != null && !value.toString().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Splits RFC 4180 text into records of fields. Quoted fields may hold commas, line breaks and
   * doubled quotes. Empty lines are skipped.
   */
  private static ArrayList<ArrayList<String>> parseCsv(String text) {
    ArrayList<ArrayList<String>> records = new ArrayList<>();
    ArrayList<String> record = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean inQuotes = false;
    boolean fieldStarted = false;

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (inQuotes) {
        if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (ch == '"') {
          inQuotes = false;
        } else {
          field.append(ch);
        }
      } else if (ch == '"') {
        inQuotes = true;
        fieldStarted = true;
      } else if (ch == ',') {
        record.add(field.toString());
        field.setLength(0);
        fieldStarted = true;
      } else if (ch == '\r' || ch == '\n') {
        if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++;
        }
        if (fieldStarted || field.length() > 0) {
          record.add(field.toString());
          records.add(record);
        }
        record = new ArrayList<>();
        field.setLength(0);
        fieldStarted = false;
      } else {
        field.append(ch);
      }
    }

    if (fieldStarted || field.length() > 0) {
      record.add(field.toString());
      records.add(record);
    }

    return records;
  }

  /**
   * Returns the table as CSV: a header of the column names in view order, then one line per
   * non-blank model row. Fields holding a comma, a quote or a line break are quoted.
   */
  public static String toCSV(DataTable table) {
    StringBuilder csv = new StringBuilder();

    for (int c = 0; c < table.getColumnCount(); c++) {
      if (c > 0) {
        csv.append(',');
      }
      csv.append(csvField(String.valueOf(table.getColumnModel().getColumn(c).getHeaderValue())));
    }
    csv.append("\r\n");

    TableModel model = table.getModel();
    for (int m = 0; m < model.getRowCount(); m++) {
      if (table.rowIsBlank(m)) {
        continue;
      }
      for (int c = 0; c < table.getColumnCount(); c++) {
        if (c > 0) {
          csv.append(',');
        }
        Object value = model.getValueAt(m, table.getColumnModel().getColumn(c).getModelIndex());
        csv.append(csvField(value == null ? "" : value.toString()));
      }
      csv.append("\r\n");
    }

    return csv.toString();
  }

  private static String csvField(String value) {
    if (value.contains(",") || value.contains("\"") || value.contains("\r") || value.contains("\n")) {
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    return value;
  }
}
