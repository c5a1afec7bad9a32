/*
 * Shows a dialog for editing a column's formatting rules in a three-column table (rule text, style
 * name, priority) and writes them back to the column as JSON on Save. The table model is the
 * working copy: rows are loaded once in the constructor, changed by Remove and by the add/edit
 * sub-dialog, and read back only by the Save handler, so Cancel discards everything. Styles come
 * from a fixed palette. The table holds each style's display name, which is turned into its theme
 * key on save and back from it on load. Painting colours depend on dark mode, which is checked
 * again on every colour lookup.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTable;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class FormatRuleEditor extends BalfDialog {

	/**
	 * The sub-dialog's save handler writes into the model that feeds this table, so a Remove or
	 * Edit button acts on whatever row is currently selected here.
	 */
	private BalfTable ruleTable;
	/**
	 * Each row is {rule text, style display name, priority}; the column order 0, 1, 2 is relied on
	 * by the Save handler and by the sub-dialog's prefill and write-back.
	 */
	private DefaultTableModel model;
	/**
	 * Supplies the rules shown on open and receives the JSON-encoded list when Save is pressed.
	 */
	private final DataTable.DataColumn columnData;
	/**
	 * Used as the owner of each add/edit sub-dialog.
	 */
	private final JFrame parent;

	/**
	 * One palette entry: a display name shown to the user, a theme key stored in the saved JSON,
	 * and the light-mode text and fill colours; dark-mode colours are chosen by theme key in the
	 * preview colour methods.
	 */
	private static class NeutralColour {
		final String name;
		final String theme;
		final Color foreground;
		final Color background;

		NeutralColour(String name, String theme, Color foreground, Color background) {
			this.name = name;
			this.theme = theme;
			this.foreground = foreground;
			this.background = background;
		}
	}

	/**
	 * Order matters: index 0 (Neutral) is the fallback for any unknown name or theme, and index 2
	 * (Success) is the preselected style for a new rule.
	 */
	private static final NeutralColour[] NEUTRAL_COLOURS = new NeutralColour[]{
			new NeutralColour("Neutral", "neutral", new Color(40, 40, 40), new Color(235, 235, 235)),
			new NeutralColour("Information", "information", new Color(20, 55, 90), new Color(225, 238, 250)),
			new NeutralColour("Success", "success", new Color(30, 90, 55), new Color(226, 245, 232)),
			new NeutralColour("Focus", "focus", new Color(75, 45, 100), new Color(240, 232, 247)),
			new NeutralColour("Warning", "warning", new Color(125, 80, 20), new Color(255, 240, 210)),
			new NeutralColour("Concern", "concern", new Color(120, 45, 45), new Color(250, 230, 230))
	};

	public FormatRuleEditor(JFrame parent, String columnName, DataTable.DataColumn columnData) {
		super(parent, "Edit Formatting Rules for " + columnName, true);
		setTitleBarColours(new Color(40, 75, 99), Color.white);
		this.columnData = columnData;
		this.parent = parent;

		BalfPanel content = new BalfPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// No cell is editable in place, so every change goes through the sub-dialog or the Remove
		// button.
		model = new DefaultTableModel(new String[]{"Rule", "Style", "Priority"}, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		ruleTable = new BalfTable(model);
		ruleTable.setRowHeight(28);
		ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Recolours each cell from the light or dark table palette, with a separate pair for the
		// selected row.
		ruleTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
														   boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (isSelected) {
					setBackground(getTableSelectionBackgroundColour());
					setForeground(getTableSelectionForegroundColour());
				} else {
					setBackground(getTableBackgroundColour());
					setForeground(getTableForegroundColour());
				}
				return this;
			}
		});
		// Column 1 gets its own renderer so the style name is drawn inside a box in that style's
		// colours.
		ruleTable.getColumnModel().getColumn(1).setCellRenderer(new StylePreviewCellRenderer());

		// Each stored theme is shown by its display name; a null or unknown theme appears as
		// Neutral. Any exception stops the loop and the dialog opens with only the rows added
		// before it.
		try {
			for (int i = 0; i < columnData.getFormattingRules().length(); i++) {
				DataTable.FormatRule formatRule = columnData.getFormatRules().get(i);
				NeutralColour style = findStyleByTheme(formatRule.theme);

				model.addRow(new Object[]{formatRule.rule, style.name, formatRule.priority});
			}
		} catch (Exception ignored) {
		}

		JScrollPane scrollPane = new JScrollPane(ruleTable);
		scrollPane.getViewport().setBackground(getTableBackgroundColour());
		scrollPane.setBackground(getTableBackgroundColour());
		content.add(scrollPane, BorderLayout.CENTER);

		BalfPanel buttonBar = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonBar.setOpaque(false);

		BalfButton addRule = new BalfButton("Add Rule", 0);
		BalfButton editRule = new BalfButton("Edit Selected", 0);
		BalfButton removeRule = new BalfButton("Remove Selected", 0);
		BalfButton save = new BalfButton("Save", 0);
		BalfButton cancel = new BalfButton("Cancel", 0);

		setSubmitButton(save);

		addRule.addActionListener(e -> showAddRuleDialog());

		editRule.addActionListener(e -> {
			int row = ruleTable.getSelectedRow();
			if (row != -1) {
				showEditRuleDialog(row);
			}
		});

		removeRule.addActionListener(e -> {
			int row = ruleTable.getSelectedRow();
			// Removal only changes the model; the column is untouched until Save.
			if (row != -1) {
				model.removeRow(row);
			}
		});

		// Builds one map per row, turning the style name back into its theme key. The priority
		// round-trips through its string form, for example 5 becomes "5" and then 5 again.
		save.addActionListener(e -> {
			ZPEList output = new ZPEList();

			for (int index = 0; index < model.getRowCount(); index++) {
				String rule = model.getValueAt(index, 0).toString();
				String styleName = model.getValueAt(index, 1).toString();
				int priority = Integer.parseInt(model.getValueAt(index, 2).toString());
				NeutralColour style = findStyleByName(styleName);

				ZPEMap ruleMap = new ZPEMap();
				ruleMap.put(new ZPEString("rule"), new ZPEString(rule));
				ruleMap.put(new ZPEString("theme"), new ZPEString(style.theme));
				ruleMap.put(new ZPEString("priority"), new ZPENumber(priority));
				output.add(ruleMap);
			}

			ZenithJSONParser parser = new ZenithJSONParser();
			// The encoded list replaces the column's rules as a single JSON string, and the dialog
			// then closes.
			columnData.setFormattingRules(parser.jsonEncode(output));

			dispose();
		});

		cancel.addActionListener(e -> dispose());

		buttonBar.add(addRule);
		buttonBar.add(editRule);
		buttonBar.add(removeRule);
		buttonBar.add(save);
		buttonBar.add(cancel);

		content.add(buttonBar, BorderLayout.SOUTH);

		setContentPane(content);
	}

	private void showAddRuleDialog() {
		showRuleDialog("Add New Formatting Rule", -1);
	}

	private void showEditRuleDialog(int row) {
		showRuleDialog("Edit Formatting Rule", row);
	}

	/**
	 * Row -1 means add: the fields start empty with priority 0 and Success selected. Any other row
	 * prefills the fields from that row and writes the result back to the same row. The
	 * one-element array holds the chosen style so the swatch listeners and the save lambda can all
	 * change and read it.
	 */
	private void showRuleDialog(String title, int row) {
		BalfDialog dialog = new BalfDialog(parent, title, true);
		dialog.setTitleBarColours(new Color(40, 75, 99), Color.white);

		JTextField ruleField = new JTextField(row == -1 ? "" : model.getValueAt(row, 0).toString());
		JTextField priorityField = new JTextField(row == -1 ? "0" : model.getValueAt(row, 2).toString());
		NeutralColour[] selectedColour = new NeutralColour[]{
				row == -1 ? NEUTRAL_COLOURS[2] : findStyleByName(model.getValueAt(row, 1).toString())
		};

		PreviewLabel preview = new PreviewLabel();
		updatePreview(preview, selectedColour[0]);

		BalfPanel swatchPanel = new BalfPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
		swatchPanel.setOpaque(false);

		for (NeutralColour colour : NEUTRAL_COLOURS) {
			JPanel dot = createColourDot(colour, selectedColour, preview, swatchPanel);
			swatchPanel.add(dot);
		}

		BalfPanel formPanel = new BalfPanel(new GridBagLayout());
		formPanel.setOpaque(false);
		formPanel.setBorder(BorderFactory.createEmptyBorder(14, 20, 12, 20));

		addFormRow(formPanel, 0, "Rule:", ruleField);
		addFormRow(formPanel, 1, "Priority:", priorityField);
		addFormRow(formPanel, 2, "Style:", swatchPanel);

		BalfPanel outerPanel = new BalfPanel(new BorderLayout(10, 10));
		outerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		outerPanel.add(formPanel, BorderLayout.CENTER);

		BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		BalfButton saveButton = new BalfButton(row == -1 ? "Add" : "Save", 0);
		BalfButton cancelButton = new BalfButton("Cancel", 0);

		dialog.setSubmitButton(saveButton);

		saveButton.addActionListener(e -> {
			String rule = ruleField.getText().trim();
			String priorityText = priorityField.getText().trim();

			// A blank or whitespace-only rule is ignored and the sub-dialog stays open.
			if (rule.isEmpty()) {
				return;
			}

			int priority;
			// Text that is not a whole number, such as "high" or "2.5", is saved as priority 0.
			try {
				priority = Integer.parseInt(priorityText);
			} catch (NumberFormatException ex) {
				priority = 0;
			}

			if (row == -1) {
				model.addRow(new Object[]{rule, selectedColour[0].name, priority});
			} else {
				model.setValueAt(rule, row, 0);
				model.setValueAt(selectedColour[0].name, row, 1);
				model.setValueAt(priority, row, 2);
			}

			dialog.dispose();
		});

		cancelButton.addActionListener(e -> dialog.dispose());

		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);

		BalfPanel bottomPanel = new BalfPanel(new BorderLayout(10, 10));
		bottomPanel.setOpaque(false);
		bottomPanel.add(preview, BorderLayout.CENTER);
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

		outerPanel.add(bottomPanel, BorderLayout.SOUTH);

		dialog.setContentPane(outerPanel);
		dialog.pack();
		// Packs to the preferred size, then enforces a minimum of 480 by 260.
		dialog.setSize(Math.max(dialog.getWidth(), 480), Math.max(dialog.getHeight(), 260));
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * Places a bold label in grid column 0 and the field in column 1; weightx 1 with horizontal
	 * fill makes the field take the spare width.
	 */
	private void addFormRow(BalfPanel panel, int row, String labelText, Component field) {
		BalfLabel label = new BalfLabel(labelText, getTableForegroundColour());
		label.setFont(label.getFont().deriveFont(Font.BOLD, 15f));

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.WEST;
		labelConstraints.insets = new Insets(6, 0, 6, 20);

		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.gridx = 1;
		fieldConstraints.gridy = row;
		fieldConstraints.weightx = 1;
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.insets = new Insets(6, 0, 6, 0);

		panel.add(label, labelConstraints);
		panel.add(field, fieldConstraints);
	}

	/**
	 * A click stores this colour in the shared selection, updates the preview and repaints the
	 * whole swatch panel, so the dot that was selected before loses its ring.
	 */
	private JPanel createColourDot(NeutralColour colour, NeutralColour[] selectedColour,
								   PreviewLabel preview, JPanel swatchPanel) {
		ColourDot dot = new ColourDot(colour, selectedColour);

		dot.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				selectedColour[0] = colour;
				updatePreview(preview, colour);
				swatchPanel.repaint();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				dot.setHovering(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				dot.setHovering(false);
			}
		});

		return dot;
	}

	private void updatePreview(PreviewLabel preview, NeutralColour colour) {
		preview.setStyle(colour);
		preview.setText(colour.name + " Preview");
	}

	/**
	 * Matches theme keys case-insensitively, so "Warning" and "warning" give the same entry; a
	 * null or unmatched key gives Neutral.
	 */
	private NeutralColour findStyleByTheme(String theme) {
		if (theme == null) {
			return NEUTRAL_COLOURS[0];
		}

		for (NeutralColour colour : NEUTRAL_COLOURS) {
			if (colour.theme.equalsIgnoreCase(theme)) {
				return colour;
			}
		}

		return NEUTRAL_COLOURS[0];
	}

	/**
	 * Matches display names exactly and case-sensitively; an unmatched name gives Neutral.
	 */
	private NeutralColour findStyleByName(String name) {
		for (NeutralColour colour : NEUTRAL_COLOURS) {
			if (colour.name.equals(name)) {
				return colour;
			}
		}

		return NEUTRAL_COLOURS[0];
	}

	/**
	 * A circular swatch that compares its own entry by identity with the shared selection to
	 * decide whether to draw the selection ring.
	 */
	private static class ColourDot extends JPanel {

		private final NeutralColour colour;
		private final NeutralColour[] selectedColour;
		private boolean hovering = false;

		ColourDot(NeutralColour colour, NeutralColour[] selectedColour) {
			this.colour = colour;
			this.selectedColour = selectedColour;

			setOpaque(false);
			setPreferredSize(new Dimension(22, 22));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText(colour.name);
		}

		void setHovering(boolean hovering) {
			this.hovering = hovering;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Hover grows the circle from 15 to 17 pixels; in the preferred 22-pixel box it starts
			// at offset (22-15)/2 = 3 normally and 2 when hovered.
			int size = hovering ? 17 : 15;
			int x = (getWidth() - size) / 2;
			int y = (getHeight() - size) / 2;

			g2.setColor(getPreviewBackgroundColour(colour));
			g2.fillOval(x, y, size, size);

			g2.setStroke(new BasicStroke(1.5f));
			g2.setColor(getPreviewForegroundColour(colour));
			g2.drawOval(x, y, size, size);

			// A second outline is drawn over the first: a thick ring when selected, a brighter
			// ring when hovered, or the plain outline otherwise.
			if (selectedColour[0] == colour) {
				g2.setStroke(new BasicStroke(2.5f));
				g2.setColor(isDarkMode() ? Color.white : new Color(40, 75, 99));
			} else if (hovering) {
				g2.setStroke(new BasicStroke(2f));
				g2.setColor(getPreviewForegroundColour(colour).brighter());
			} else {
				g2.setStroke(new BasicStroke(1.5f));
				g2.setColor(getPreviewForegroundColour(colour));
			}

			g2.drawOval(x, y, size, size);
			g2.dispose();
		}
	}

	/**
	 * One instance renders every style cell, so the style and selected flag set for a cell are
	 * used by the paint that immediately follows.
	 */
	private class StylePreviewCellRenderer extends JLabel implements TableCellRenderer {

		private NeutralColour style = NEUTRAL_COLOURS[0];
		private boolean selected;

		StylePreviewCellRenderer() {
			setOpaque(false);
			setHorizontalAlignment(CENTER);
			setFont(getFont().deriveFont(Font.BOLD, 13f));
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean hasFocus, int row, int column) {
			// A null cell value is looked up as an empty name, which falls back to Neutral.
			style = findStyleByName(value == null ? "" : value.toString());
			selected = isSelected;
			setText(style.name);
			setForeground(getPreviewForegroundColour(style));
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Clears the whole cell to the table colour, then draws a box inset 5 pixels left and
			// right and 4 pixels top and bottom; a 28-pixel row gives a box 20 pixels tall.
			g2.setColor(selected ? getTableSelectionBackgroundColour() : getTableBackgroundColour());
			g2.fillRect(0, 0, getWidth(), getHeight());

			int x = 5;
			int y = 4;
			int width = getWidth() - 10;
			int height = getHeight() - 8;

			g2.setColor(getPreviewBackgroundColour(style));
			g2.fillRect(x, y, width, height);

			g2.setStroke(new BasicStroke(selected ? 2f : 1f));
			g2.setColor(selected ? getPreviewForegroundColour(style).brighter() : getPreviewForegroundColour(style));
			g2.drawRect(x, y, width - 1, height - 1);

			g2.dispose();

			// The label text is painted last so it appears on top of the custom box; the label is
			// not opaque, so this call does not clear the box.
			super.paintComponent(g);
		}
	}

	/**
	 * The large sample under the sub-dialog's form, repainted in the chosen style whenever a
	 * swatch is clicked.
	 */
	private static class PreviewLabel extends JLabel {

		private NeutralColour style = NEUTRAL_COLOURS[0];

		PreviewLabel() {
			setOpaque(false);
			setHorizontalAlignment(CENTER);
			setFont(getFont().deriveFont(Font.BOLD, 15f));
			setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
		}

		void setStyle(NeutralColour style) {
			this.style = style;
			setForeground(getPreviewForegroundColour(style));
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(getPreviewBackgroundColour(style));
			g2.fillRect(0, 0, getWidth(), getHeight());

			g2.setColor(getPreviewForegroundColour(style));
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

			g2.dispose();

			super.paintComponent(g);
		}
	}

	/**
	 * Looked up on every call, so all colours follow the current look-and-feel setting at the next
	 * repaint.
	 */
	private static boolean isDarkMode() {
		return BalfLafManager.getInstance().isDarkModeEnabled();
	}

	private static Color getTableBackgroundColour() {
		return isDarkMode() ? new Color(43, 43, 43) : Color.white;
	}

	private static Color getTableForegroundColour() {
		return isDarkMode() ? new Color(230, 230, 230) : new Color(30, 30, 30);
	}

	private static Color getTableGridColour() {
		return isDarkMode() ? new Color(65, 65, 65) : new Color(220, 220, 220);
	}

	private static Color getTableHeaderBackgroundColour() {
		return isDarkMode() ? new Color(50, 50, 50) : new Color(245, 245, 245);
	}

	private static Color getTableSelectionBackgroundColour() {
		return isDarkMode() ? new Color(65, 82, 98) : new Color(215, 232, 245);
	}

	private static Color getTableSelectionForegroundColour() {
		return isDarkMode() ? Color.white : new Color(20, 40, 55);
	}

	/**
	 * In light mode this returns the stored colour. In dark mode it picks a lighter tint by theme
	 * key, and any key not listed gets the neutral grey.
	 */
	private static Color getPreviewForegroundColour(NeutralColour colour) {
		if (!isDarkMode()) {
			return colour.foreground;
		}

		switch (colour.theme) {
			case "information":
				return new Color(170, 210, 245);
			case "success":
				return new Color(170, 230, 190);
			case "focus":
				return new Color(220, 190, 245);
			case "warning":
				return new Color(255, 215, 155);
			case "concern":
				return new Color(255, 190, 190);
			case "neutral":
			default:
				return new Color(225, 225, 225);
		}
	}

	private static Color getPreviewBackgroundColour(NeutralColour colour) {
		if (!isDarkMode()) {
			return colour.background;
		}

		switch (colour.theme) {
			case "information":
				return new Color(24, 48, 72);
			case "success":
				return new Color(24, 64, 40);
			case "focus":
				return new Color(54, 38, 70);
			case "warning":
				return new Color(82, 55, 20);
			case "concern":
				return new Color(75, 32, 32);
			case "neutral":
			default:
				return new Color(62, 62, 62);
		}
	}
}
