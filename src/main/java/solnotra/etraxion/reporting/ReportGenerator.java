package solnotra.etraxion.reporting;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Fills report templates from table rows and writes the Word outputs.
 * <p>
 * A placeholder is <code>${Column}</code>, where Column is the column's header text. <code>${!Column}</code>
 * capitalises the first letter of the value and <code>${?Column}</code> makes it lower case. A placeholder
 * naming no column is left as written.
 */
public final class ReportGenerator {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([!?]?)([^}]*)}");

  private ReportGenerator() {
  }

  /**
   * Produces the report of one row.
   *
   * @param template the report template
   * @param row the view row, or -1 for none
   * @param table the table
   * @param columnData the visible columns, in view order
   * @return the filled template, or "" when there is no template or no row
   */
  public static String produceIndividualReport(String template, int row, DataTable table, ArrayList<DataTable.DataColumn> columnData) {
    if (template == null || template.isEmpty() || row < 0) {
      return "";
    }
    return parseTemplate(template, table, row, parseColumnData(columnData));
  }

  /**
   * Gives each column's parsed JSON data by view column index. Columns without data are left out.
   *
   * @param columnData the visible columns, in view order
   * @return view column index to the column's JSON data
   */
  public static HashMap<Integer, ZPEType> parseColumnData(ArrayList<DataTable.DataColumn> columnData) {
    HashMap<Integer, ZPEType> parsed = new HashMap<>();
    for (int i = 0; i < columnData.size(); i++) {
      ZPEType json = columnData.get(i).getJsonData();
      if (json != null) {
        parsed.put(i, json);
      }
    }
    return parsed;
  }

  /**
   * Replaces every placeholder in the text with the row's value of that column. A map column gives
   * the map value of the cell's key and a comment-bank column the accepted comment; both are
   * filled as templates themselves.
   *
   * @param text the template
   * @param table the table
   * @param row the view row
   * @param parsedColumnData the result of {@link #parseColumnData(ArrayList)}
   * @return the filled text
   */
  public static String parseTemplate(String text, DataTable table, int row, HashMap<Integer, ZPEType> parsedColumnData) {
    if (text == null) {
      return "";
    }

    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();

    while (m.find()) {
      int col = table.findColumn(m.group(2));
      String value;

      if (col == -1) {
        value = m.group();
      } else {
        value = columnValue(table, row, col, parsedColumnData);

        if (m.group(1).equals("!") && !value.isEmpty()) {
          value = value.substring(0, 1).toUpperCase() + value.substring(1);
        } else if (m.group(1).equals("?")) {
          value = value.toLowerCase();
        }
      }

      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    m.appendTail(out);

    return out.toString();
  }

  private static String columnValue(DataTable table, int row, int col, HashMap<Integer, ZPEType> parsedColumnData) {
    Object cell = table.getValueAt(row, col);
    String cellText = cell == null ? "" : cell.toString();

    switch (table.getColumnData().get(col).getType()) {
      case MAP: {
        ZPEType data = parsedColumnData.get(col);
        ZPEType mapValue = data instanceof ZPEMap ? ((ZPEMap) data).get(new ZPEString(cellText)) : null;
        return mapValue == null ? cellText : parseTemplate(mapValue.toString(), table, row, parsedColumnData);
      }
      case COMMENT_BANK: {
        String comment = table.getAcceptedCommentBankComment(row, col);
        return comment == null ? "" : parseTemplate(comment, table, row, parsedColumnData);
      }
      default:
        return cellText;
    }
  }

  /**
   * Writes one Word document holding every non-blank row's report, each under a heading made of
   * the selected columns' values. Failures to write are reported on the console.
   *
   * @param template the report template
   * @param table the table
   * @param output the .docx file to write
   * @param selectedColumns view column index to header text of the heading columns
   * @param columnData the visible columns, in view order
   */
  public static void exportTableToWord(String template, DataTable table, File output, Map<Integer, String> selectedColumns, ArrayList<DataTable.DataColumn> columnData) {
    try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(output)) {
      for (int row = 0; row < table.getRowCount(); row++) {
        if (table.rowIsBlank(table.convertRowIndexToModel(row))) {
          continue;
        }

        XWPFRun heading = doc.createParagraph().createRun();
        heading.setBold(true);
        heading.setFontSize(14);
        heading.setText(joinValues(table, row, new ArrayList<>(selectedColumns.keySet())));

        for (String line : produceIndividualReport(template, row, table, columnData).split("\n", -1)) {
          doc.createParagraph().createRun().setText(line);
        }
      }
      doc.write(out);
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Mail merge: fills the .docx template once for every non-blank row and saves each copy as
   * <code>&lt;prepend&gt; &lt;name&gt;.docx</code>, where the name is the values of the name columns.
   *
   * @param templatePath the .docx template
   * @param outputPath the output folder
   * @param table the table
   * @param columnData the visible columns, in view order
   * @param folderPerRecord whether each file goes into a folder named after the record
   * @param prepend the text put before the name in the file name
   * @param nameColumns the view columns whose values name the files
   * @throws IOException when no template was chosen or a file cannot be read or written
   */
  public static void generateIndividualReports(String templatePath, String outputPath, DataTable table, ArrayList<DataTable.DataColumn> columnData, boolean folderPerRecord, String prepend, ArrayList<Integer> nameColumns) throws IOException {
    if (templatePath == null) {
      throw new IOException("No template was chosen.");
    }

    HashMap<Integer, ZPEType> parsed = parseColumnData(columnData);

    for (int row = 0; row < table.getRowCount(); row++) {
      if (table.rowIsBlank(table.convertRowIndexToModel(row))) {
        continue;
      }

      String name = joinValues(table, row, nameColumns);
      File folder = new File(outputPath);
      if (folderPerRecord) {
        folder = new File(outputPath, name);
        folder.mkdirs();
      }

      try (InputStream in = new FileInputStream(templatePath); XWPFDocument doc = new XWPFDocument(in)) {
        fillBody(doc, table, row, parsed);
        try (OutputStream out = new FileOutputStream(new File(folder, (prepend + " " + name).trim() + ".docx"))) {
          doc.write(out);
        }
      }
    }
  }

  private static String joinValues(DataTable table, int row, List<Integer> columns) {
    StringBuilder s = new StringBuilder();
    for (int col : columns) {
      if (col < table.getColumnCount()) {
        Object value = table.getValueAt(row, col);
        s.append(value == null ? "" : value).append(" ");
      }
    }
    return s.toString().trim();
  }

  private static void fillBody(IBody body, DataTable table, int row, HashMap<Integer, ZPEType> parsed) {
    for (XWPFParagraph p : body.getParagraphs()) {
      fillParagraph(p, table, row, parsed);
    }
    for (XWPFTable t : body.getTables()) {
      for (XWPFTableRow r : t.getRows()) {
        for (XWPFTableCell cell : r.getTableCells()) {
          fillBody(cell, table, row, parsed);
        }
      }
    }
  }

  /**
   * Word often splits a placeholder over several runs, so the runs' texts are joined to find the
   * placeholders. Each filled value goes into the run where its placeholder starts, in that run's
   * formatting, and the rest of the placeholder is cut from the runs after it.
   */
  private static void fillParagraph(XWPFParagraph p, DataTable table, int row, HashMap<Integer, ZPEType> parsed) {
    List<XWPFRun> runs = p.getRuns();
    String[] texts = new String[runs.size()];
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < texts.length; i++) {
      texts[i] = runs.get(i).getText(0) == null ? "" : runs.get(i).getText(0);
      joined.append(texts[i]);
    }

    ArrayList<int[]> matches = new ArrayList<>();
    Matcher m = PLACEHOLDER.matcher(joined);
    while (m.find()) {
      matches.add(new int[]{m.start(), m.end()});
    }
    if (matches.isEmpty()) {
      return;
    }

    // Replacing from the last placeholder back keeps the earlier offsets valid.
    for (int k = matches.size() - 1; k >= 0; k--) {
      int start = matches.get(k)[0];
      int end = matches.get(k)[1];
      String value = parseTemplate(joined.substring(start, end), table, row, parsed);

      int offset = 0;
      for (int i = 0; i < texts.length; i++) {
        int len = texts[i].length();
        if (offset + len > start && offset < end) {
          String before = start > offset ? texts[i].substring(0, start - offset) : "";
          String after = end < offset + len ? texts[i].substring(end - offset) : "";
          texts[i] = before + (start >= offset ? value : "") + after;
        }
        offset += len;
      }
      joined.replace(start, end, value);
    }

    for (int i = 0; i < texts.length; i++) {
      if (!texts[i].equals(runs.get(i).getText(0) == null ? "" : runs.get(i).getText(0))) {
        runs.get(i).setText(texts[i], 0);
      }
    }
  }
}
