/*
 * Checks ReportGenerator's template filling and its output to Word. buildTable gives each test the
 * same three-row table with text, map and comment-bank columns. The first two rows hold Ada and
 * Bob, and the last row is blank. Results are checked as plain strings or as paragraph and
 * table-cell text that Apache POI reads back from the written .docx files. The last test drives
 * MailMergeDialog's Create button with no template chosen and expects the output folder to stay
 * empty.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportGeneratorTest {

  @TempDir
  Path dir;

  /**
   * Builds the table as ReportBuilderMain does: an empty one-row model, then the columns one by one,
   * then rows, with comment-bank cells loaded as the saved JSON. The last row is left blank.
   */
  private static DataTable buildTable() {
    DefaultTableModel model = new DefaultTableModel(1, 0);
    model.setColumnIdentifiers(new String[]{});
    DataTable table = new DataTable(model);

    String[][] columns = {
        {"Name", "text", ""},
        {"Surname", "text", ""},
        {"Pronoun", "text", ""},
        {"Effort", "map", "{\"Good\" : \"${Name} works hard.\",\"Poor\" : \"${!Pronoun} must try harder.\"}"},
        {"Teacher Comment", "comment_bank", "{\"A\" : [\"Well done, ${Name}.\"],\"B\" : [\"Keep going.\"]}"}};
    for (String[] c : columns) {
      Ui.addColumn(table, c[0], c[1], c[2]);
    }
    table.reload();

    // The model already has one row, so these two calls make three rows. The loop below fills only
    // rows 0 and 1, and only the four plain columns.
    model.addRow(new Object[model.getColumnCount()]);
    model.addRow(new Object[model.getColumnCount()]);
    Object[][] rows = {{"Ada", "Lovelace", "she", "Good"}, {"Bob", "Smith", "he", "Poor"}};
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < rows[r].length; c++) {
        table.setValueAt(rows[r][c], r, c);
      }
    }
    // Comment-bank cells are loaded as JSON holding the band and the accepted comment text, and
    // the comment may itself contain placeholders.
    table.loadCommentBankCell(0, 4, "{\"band\":\"A\",\"comment\":\"Well done, ${Name}.\"}");
    table.loadCommentBankCell(1, 4, "{\"band\":\"B\",\"comment\":\"Keep going.\"}");
    return table;
  }

  private static List<String> paragraphs(File docx) throws Exception {
    try (InputStream in = new FileInputStream(docx); XWPFDocument doc = new XWPFDocument(in)) {
      return doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.toList());
    }
  }

  @Test
  void templateFillsEveryKindOfPlaceholder() {
    DataTable table = buildTable();
    // Worked through for row 0: Name gives Ada, ! capitalises she to She, ? lowercases Ada to ada,
    // and Effort maps Good to a template that is filled again as "Ada works hard.". The accepted
    // comment has its ${Name} filled too, and the unknown placeholder stays as written.
    String report = ReportGenerator.produceIndividualReport(
        "${Name}: ${!Pronoun} (${?Name}). ${Effort} ${Teacher Comment} ${Unknown}", 0, table, table.getColumnData());
    assertEquals("Ada: She (ada). Ada works hard. Well done, Ada. ${Unknown}", report);
  }

  @Test
  void listOfReportsIsWrittenToWord() throws Exception {
    DataTable table = buildTable();
    File out = dir.resolve("reports.docx").toFile();
    // A LinkedHashMap keeps the column order, so each record's first paragraph is Name then
    // Surname, as in "Ada Lovelace".
    Map<Integer, String> selected = new LinkedHashMap<>();
    selected.put(0, "Name");
    selected.put(1, "Surname");

    ReportGenerator.exportTableToWord("${Effort}\n${Teacher Comment}", table, out, selected, table.getColumnData());

    // Only two records appear, so the blank third row adds no paragraphs. Each template line
    // becomes its own paragraph.
    assertEquals(Arrays.asList("Ada Lovelace", "Ada works hard.", "Well done, Ada.",
        "Bob Smith", "He must try harder.", "Keep going."), paragraphs(out));
  }

  @Test
  void mailMergeWritesOneFilledDocumentPerRow() throws Exception {
    DataTable table = buildTable();
    File template = dir.resolve("template.docx").toFile();
    try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(template)) {
      XWPFParagraph p = doc.createParagraph();
      // The placeholder is split across two runs, so the replacement has to join run text before
      // it matches.
      p.createRun().setText("Report for ${Na");
      p.createRun().setText("me}: ");
      p.createRun().setText("${Effort}");
      // A placeholder inside a table cell must be filled as well as those in body paragraphs.
      doc.createTable(1, 1).getRow(0).getCell(0).setText("${Teacher Comment}");
      doc.write(out);
    }
    File outFolder = dir.resolve("out").toFile();
    outFolder.mkdir();

    // Only rows 0 and 1 are listed. The expected file names are the title followed by each row's
    // Name and Surname.
    ReportGenerator.generateIndividualReports(template.getAbsolutePath(), outFolder.getAbsolutePath(), table,
        table.getColumnData(), false, "Computing Report", new ArrayList<>(Arrays.asList(0, 1)));

    assertEquals(2, outFolder.list().length);
    assertEquals("Report for Bob: He must try harder.",
        paragraphs(new File(outFolder, "Computing Report Bob Smith.docx")).get(0));
    try (InputStream in = new FileInputStream(new File(outFolder, "Computing Report Ada Lovelace.docx"));
         XWPFDocument doc = new XWPFDocument(in)) {
      assertEquals("Report for Ada: Ada works hard.", doc.getParagraphs().get(0).getText());
      assertEquals("Well done, Ada.", doc.getTables().get(0).getRow(0).getCell(0).getText());
    }
  }

  @Test
  void mailMergeCreatesNothingUntilATemplateIsChosen() throws Exception {
    DataTable table = buildTable();
    File outFolder = dir.resolve("out").toFile();
    outFolder.mkdir();

    MailMergeDialog dialog = Ui.onEdt(() -> new MailMergeDialog(null, table));
    dialog.outputPath = outFolder.getAbsolutePath(); // the output folder chosen, and no template
    Ui.onEdt(() -> {
      Ui.find(dialog.getContentPane(), AbstractButton.class, "Create").doClick();
      return null;
    });

    // The folder is still empty after Create, so nothing was written when no template was chosen.
    assertEquals(0, outFolder.list().length);
  }
}
