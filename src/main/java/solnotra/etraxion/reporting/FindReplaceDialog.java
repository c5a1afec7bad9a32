/*
 * A modal dialog that finds text in the cells of a DataTable and replaces it, either in the
 * selected cell or across the whole table. Find Next scans row by row, left to right, resuming
 * after the last hit stored in lastRow and lastCol. It selects and highlights the matching cell,
 * and after reporting no more matches it starts again from the top. Replace acts only on the
 * current selection, so it usually follows Find Next. Replace All sweeps every cell and reports a
 * count. All three read case sensitivity from the Match case checkbox.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FindReplaceDialog extends BalfDialog {

	private final DataTable table;
	private final BalfTextField searchField;
	private final BalfTextField replaceField;
	private final JCheckBox matchCase;

	private final BalfButton findNextButton;
	private final BalfButton replaceButton;
	private final BalfButton replaceAllButton;

	/**
	 * Search cursor holding the cell of the last match; a lastCol of -1 makes the scan of lastRow
	 * begin at column 0, so 0 and -1 mean the start of the table.
	 */
	private int lastRow = 0;
	private int lastCol = -1;

	private JFrame frame;

	public FindReplaceDialog(JFrame parent, DataTable table) {
		super(parent, "Find & Replace", true);
		this.setTitleBarColours(new Color(40, 75, 99), Color.white);
		this.table = table;
		this.frame = parent;
		BalfPanel content = new BalfPanel(new BorderLayout());

		searchField = new BalfTextField(15, Color.black);
		replaceField = new BalfTextField(15, Color.black);
		matchCase = new JCheckBox("Match case");
		findNextButton = new BalfButton("Find Next", 15);
		replaceButton = new BalfButton("Replace", 15);
		replaceAllButton = new BalfButton("Replace All", 15);

		BalfPanel fieldPanel = new BalfPanel(new GridLayout(3, 2, 5, 5));
		fieldPanel.add(new BalfLabel("Find:", Color.black));
		fieldPanel.add(searchField);
		fieldPanel.add(new BalfLabel("Replace with:", Color.black));
		fieldPanel.add(replaceField);
		fieldPanel.add(matchCase);

		BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(findNextButton);
		buttonPanel.add(replaceButton);
		buttonPanel.add(replaceAllButton);

		setSubmitButton(findNextButton);

		content.add(fieldPanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);

		findNextButton.addActionListener((var e) -> findNext());
		replaceButton.addActionListener((var e) -> replace());
		replaceAllButton.addActionListener((var e) -> replaceAll());

		setContentPane(content);
	}

	/**
	 * This is a substring test, not a whole-cell comparison; with Match case off both sides are
	 * lowercased, so the search "tot" matches the cell "Total".
	 */
	private boolean isMatch(String cellValue, String searchText) {
		return matchCase.isSelected()
				? cellValue.contains(searchText)
				: cellValue.toLowerCase().contains(searchText.toLowerCase());
	}

	private void findNext() {
		String searchText = searchField.getText();
		if (searchText.isEmpty()) return;

		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();

		for (int row = lastRow; row < rowCount; row++) {
			// Only the row of the last match resumes after lastCol; later rows start at column 0.
			// For example, after a hit at (2,3) the next call checks (2,4) onward, then (3,0).
			for (int col = (row == lastRow ? lastCol + 1 : 0); col < colCount; col++) {
				Object val = table.getValueAt(row, col);
				// Null cells are skipped, and other values are compared by their toString text.
				if (val != null && isMatch(val.toString(), searchText)) {
					table.changeSelection(row, col, false, false);
					table.setHighlightedCoordinate(row, col);
					lastRow = row;
					lastCol = col;
					return;
				}
			}
		}

		// If no match found in remaining portion, reset to top
		JOptionPane.showMessageDialog(this, "No more matches found.", "Find", JOptionPane.INFORMATION_MESSAGE);
		// The next Find Next starts again at (0,0), so the search wraps only after the message has
		// been shown.
		lastRow = 0;
		lastCol = -1;
	}

	private void replace() {
		int row = table.getSelectedRow();
		int col = table.getSelectedColumn();

		// With no selected cell, shown as -1, nothing is replaced.
		if (row == -1 || col == -1) return;

		Object val = table.getValueAt(row, col);
		if (val == null) return;

		String search = searchField.getText();
		String replace = replaceField.getText();
		String cellText = val.toString();

		if (search.isEmpty()) return;

		if (isMatch(cellText, search)) {
			// Every occurrence in the cell is replaced, not just the first. The case-insensitive
			// path builds a (?iu) regex with Unicode case folding, quotes the search text so
			// characters like . or * are literal, and quotes the replacement so $ and \ are
			// inserted as typed.
			String updated = matchCase.isSelected()
					? cellText.replace(search, replace)
					: cellText.replaceAll("(?iu)" + java.util.regex.Pattern.quote(search), java.util.regex.Matcher.quoteReplacement(replace));
			table.setValueAt(updated, row, col);
		}
	}

	private void replaceAll() {
		String search = searchField.getText();
		String replace = replaceField.getText();

		if (search.isEmpty()) return;

		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();

		int replacements = 0;

		// Replace All does not move the Find Next cursor.
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				Object val = table.getValueAt(row, col);
				if (val != null && isMatch(val.toString(), search)) {
					String updated = matchCase.isSelected()
							? val.toString().replace(search, replace)
							: val.toString().replaceAll("(?iu)" + java.util.regex.Pattern.quote(search), java.util.regex.Matcher.quoteReplacement(replace));
					table.setValueAt(updated, row, col);
					// This counts changed cells, not occurrences, so a cell with three hits adds
					// one.
					replacements++;
				}
			}
		}
		BalfLafManager.showAlert(frame, (replacements + " replacements made."), "Replacements made");
	}

	/**
	 * Returns the search cursor to the table start, so the next Find Next begins at row 0, column
	 * 0.
	 */
	public void reset() {
		lastRow = 0;
		lastCol = -1;
	}

}
