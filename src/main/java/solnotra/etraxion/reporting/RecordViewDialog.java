/*
 * Edits one row of a DataTable at a time in a modal form, with a live preview of that row's
 * generated report. The constructor builds a label and an input per column and fills them from the
 * current row through updateForm. Only then does it attach listeners that write every field back
 * through saveForm. The shared updating flag stays true while updateForm fills the fields, so
 * those listeners do not save half-loaded values. Previous/Next and Alt+Left/Right move currentRow
 * and the table's selection together, then reload the form.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog box that displays the data entry interface for one record at a time.
 */
public class RecordViewDialog extends BalfDialog {
	/**
	 * Index of the row being shown. The Previous and Next handlers keep it within 0 to
	 * getRowCount()-1.
	 */
	private int currentRow;
	private final DataTable table;
	private final ArrayList<DataTable.DataColumn> columnData;
	/**
	 * Holds one input per column, in column order, so entry i reads from and writes to table
	 * column i.
	 */
	private final List<JComponent> inputFields = new ArrayList<>();
	/**
	 * True only while updateForm is setting field values, so listeners skip saving.
	 */
	boolean updating = false;
	BalfTextArea reportView = new BalfTextArea("", Color.black);
	ReportBuilderMain parent;
	private BalfButton prevButton;
	private BalfButton nextButton;
	/**
	 * Flipped by the Lock Report button, which disables or re-enables the form's text fields and
	 * combo boxes.
	 */
	boolean locked = false;

	public RecordViewDialog(ReportBuilderMain parent, DataTable table) {
		super(parent, "Record View", true);
		setTitleBarColours(new Color(40, 75, 99), Color.white);

		this.table = table;
		this.columnData = table.getColumnData();
		// getSelectedRow gives -1 when nothing is selected, so the dialog then opens on the first
		// row.
		this.currentRow = table.getSelectedRow() != -1 ? table.getSelectedRow() : 0;
		this.parent = parent;
		BalfPanel content = new BalfPanel(new BorderLayout());

		BalfPanel contentPanel = new BalfPanel(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Form panel setup
		BalfPanel formPanel = new BalfPanel(new GridBagLayout());
		formPanel.setMaximumSize(new Dimension(450, Integer.MAX_VALUE));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		gbc.gridx = 0;
		gbc.gridy = 0;

		// The hint takes grid row 0, so each column's label and input sit on grid row i+1.
		formPanel.add(new BalfLabel("Press ALT + Left or ALT + Right to go between records.", Color.black), gbc);

		for (int i = 0; i < columnData.size(); i++) {
			String label = columnData.get(i).getName();
			DataTable.ColumnType type = columnData.get(i).getType();
			BalfLabel jLabel = new BalfLabel(label, Color.black);
			// A fixed 140-pixel label width keeps every input starting at the same x position.
			jLabel.setPreferredSize(new Dimension(140, jLabel.getPreferredSize().height));
			jLabel.setMinimumSize(new Dimension(140, jLabel.getPreferredSize().height));

			gbc.gridy = i+1;
			gbc.weightx = 0;
			formPanel.add(jLabel, gbc);

			JComponent input;

			// MAP, LIST and COMMENT_BANK columns get a combo box whose choices come from the
			// column definition. Every other type gets a text field.
			if (type == DataTable.ColumnType.MAP || type == DataTable.ColumnType.LIST || type == DataTable.ColumnType.COMMENT_BANK) {
				BalfComboBox<String> combo = new BalfComboBox<>();

				try {
					ZPEType data = columnData.get(i).getJsonData();
					if (type == DataTable.ColumnType.MAP) {
						ZPEMap map = (ZPEMap) data;
						// A map offers its keys as choices, a comment bank the fixed choices "1"
						// to "4", and a list each of its items.
						for (ZPEType key : map.keySet()) {
                            combo.addItem(key.toString());
                        }
					} else if (type == DataTable.ColumnType.COMMENT_BANK) {
						combo.addItem("1");
						combo.addItem("2");
						combo.addItem("3");
						combo.addItem("4");
					}
					else {
						ZPEList list = (ZPEList) data;
						for (ZPEType item : list) {
                            combo.addItem(item.toString());
                        }
					}
				}
				catch(Exception e) {
					// Any failure while reading the column's data, such as data that is not the
					// expected map or list, leaves a single "Error" choice.
					combo.addItem("Error");
				}

				combo.setFocusable(false);
				// A selection change saves the whole form first. For a comment bank it then
				// regenerates that row's comments. Finally it refreshes only the report text,
				// leaving the fields as they are.
				combo.addActionListener(e -> {
					if (updating) return;
					try {
						saveForm();
						if(type == DataTable.ColumnType.COMMENT_BANK) {
							table.regenerateCommentBankCommentsForRow(currentRow);
						}
						updateReportOnly();
					} catch (Exception ignored) {}
				});

				input = combo;
			} else if(type == DataTable.ColumnType.CALCULATED) {
				BalfTextField calculated = new BalfTextField(20, Color.black);
				calculated.setEditable(false);
				input = calculated;
			} else {
				input = new BalfTextField(20, Color.black);
			}

			gbc.gridx = 1;
			gbc.weightx = 1.0;
			formPanel.add(input, gbc);
			inputFields.add(input);
			// Resets the column so the next label starts at the left edge again.
			gbc.gridx = 0;
		}

		gbc.gridy++;

		reportView.setLineWrap(true);
		reportView.setEditable(false);
		reportView.setMinimumSize(new Dimension(0, 200));
		reportView.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));

		BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));

		prevButton = new BalfButton("Previous", 7);
		nextButton = new BalfButton("Next", 7);

		BalfPanel topButtons = new BalfPanel(new FlowLayout(FlowLayout.CENTER));

		BalfButton generateButton = new BalfButton("Regenerate Bank Comments", 7);
		generateButton.addActionListener(e -> {
			// After regeneration, updateForm reloads every field and the report from the table.
			table.regenerateCommentBankCommentsForRow(currentRow);
			updateForm(currentRow);
		});

		BalfButton lockButton = new BalfButton("Lock Report", 7);
		lockButton.addActionListener(e -> {
			locked = !locked;

			// Only direct children of the form panel that are text fields or combo boxes are
			// toggled. Labels and buttons stay enabled.
			for (Component c : formPanel.getComponents()) {
				if (c instanceof JTextField || c instanceof JComboBox) {
					c.setEnabled(!locked);
				}
			}
		});

		BalfPanel outerButtons = new BalfPanel();
		outerButtons.setBorder(new EmptyBorder(10, 10, 10, 10));

		prevButton.addActionListener(e -> {
			if (currentRow > 0) {
				currentRow--;
				// Selecting the row keeps the table and the dialog on the same record.
				table.setRowSelectionInterval(currentRow, currentRow);
				updateForm(currentRow);
			}
		});

		nextButton.addActionListener(e -> {
			// On the last row this does nothing; for example, with 5 rows Next stops at index 4.
			if (currentRow < table.getRowCount() - 1) {
				currentRow++;
				table.setRowSelectionInterval(currentRow, currentRow);
				updateForm(currentRow);
			}
		});

		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);


		BalfPanel centerPanel = new BalfPanel();
		centerPanel.setLayout(new BorderLayout()); // Set layout to BorderLayout

		BalfScrollbarPane formScrollPane = new BalfScrollbarPane(formPanel);
		formScrollPane.setPreferredSize(new Dimension(700, 350));
		// Without a horizontal scrollbar, the form has to fit within the scroll pane's width.
		formScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		formScrollPane.getViewport().setPreferredSize(new Dimension(700, 350));

		centerPanel.add(formScrollPane, BorderLayout.NORTH); // Add formScrollPane to the top of centerPanel

		JPanel reportPanel = new JPanel(new BorderLayout());
		reportPanel.setOpaque(false);
		reportPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JScrollPane scrollPane = new JScrollPane(reportView);
		scrollPane.setPreferredSize(new Dimension(400, 150));
		scrollPane.setMinimumSize(new Dimension(100, 150));
		reportPanel.add(scrollPane, BorderLayout.CENTER);

		centerPanel.add(reportPanel, BorderLayout.CENTER);

		topButtons.add(generateButton, BorderLayout.WEST);
		topButtons.add(lockButton, BorderLayout.EAST);

		outerButtons.setLayout(new BorderLayout());
		outerButtons.add(topButtons, BorderLayout.NORTH);
		outerButtons.add(buttonPanel, BorderLayout.SOUTH);

		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(outerButtons, BorderLayout.SOUTH);

		content.add(contentPanel, BorderLayout.CENTER);

		setSubmitButton(nextButton);
		setContentPane(content);
		// The form is filled before pack so sizing reflects real content. It is also filled before
		// the listeners below exist, so this first fill triggers no saves.
		updateForm(currentRow);
		pack();
		setLocationRelativeTo(parent);

		for (int i = 0; i < inputFields.size(); i++) {

			JComponent input = inputFields.get(i);
			if (input instanceof JTextField) {
				((JTextField) input).getDocument().addDocumentListener(new DocumentListener() {

					// Any edit in any text field saves the whole form to currentRow.
					@Override
					public void changedUpdate(DocumentEvent e) {
						if (!updating) {
							saveForm();
						}
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						// setText in updateForm fires a removal and an insertion, which the
						// updating check ignores.
						if (!updating) {
							saveForm();
						}
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						if (!updating) {
							saveForm();
						}
					}
				});
			} else {
				((JComboBox) input).addActionListener(e -> {
					// A combo box selection change also saves the whole form.
					if (!updating) {
						saveForm();
					}
				});
			}

			// Alt+Right or Alt+Left clicks Next or Previous. Consuming the event stops the field
			// from handling the arrow key itself.
			input.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_RIGHT && e.isAltDown()) {
						nextButton.doClick();
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_LEFT && e.isAltDown()) {
						prevButton.doClick();
						e.consume();
					}
				}
			});
		}
	}

	/**
	 * Field values are read from currentRow, while the report uses row. Every caller in this class
	 * passes currentRow, so the two match.
	 */
	private void updateForm(int row) {
		updating = true;

		for (int i = 0; i < inputFields.size(); i++) {
			Object value = table.getValueAt(currentRow, i);
			JComponent field = inputFields.get(i);

			if (field instanceof JTextField) {
				((JTextField) field).setText(value != null ? value.toString() : "");
			} else if (field instanceof JComboBox) {
				// A value that is not among the items leaves no selection, not the last record's
				((JComboBox) field).setSelectedIndex(-1);
				((JComboBox) field).setSelectedItem(value);
			}
		}

		// Builds the preview from the parent window's template and the row's current values.
		String report = ReportGenerator.produceIndividualReport(parent.template, row, table, table.getColumnData());
		reportView.setText(report);
		// For example, on row 0 of 5 Previous is disabled and Next enabled; in a one-row table
		// both are disabled.
		prevButton.setEnabled(currentRow > 0);
		nextButton.setEnabled(currentRow < table.getRowCount() - 1);
		updating = false;
	}

	/**
	 * Rebuilds the preview for currentRow without touching any field, so the combo box that
	 * triggered it keeps its selection.
	 */
	private void updateReportOnly() {
		String report = ReportGenerator.produceIndividualReport(parent.template, currentRow, table, table.getColumnData());
		reportView.setText(report);
	}

	/**
	 * Writes every field back, not only the one that changed. Text fields give their String and
	 * combo boxes their selected item, which is null when nothing is selected.
	 */
	private void saveForm() {
		for (int i = 0; i < inputFields.size(); i++) {
			JComponent field = inputFields.get(i);
			Object value = null;
			if (field instanceof JTextField) {
				value = ((JTextField) field).getText();
			} else if (field instanceof JComboBox) {
				value = ((JComboBox) field).getSelectedItem();
			}
			table.setValueAt(value, currentRow, i);
		}
	}
}
