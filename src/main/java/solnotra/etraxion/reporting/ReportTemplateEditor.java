/*
 * Modal dialog for editing the parent's report template text and inserting column placeholders
 * into it. The text area starts with `parent.template`, and the list on the right shows the column
 * headers. Double-clicking a header inserts `${header}` at the caret. Only the Save button writes
 * the edited text back to `parent.template`, after which the dialog disposes itself. The list
 * draws each header through a renderer that picks its colours from selection state and the
 * look-and-feel manager's dark-mode setting.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A dialog for editing a report template.
 *
 */
public class ReportTemplateEditor extends BalfDialog {

    private final BalfTextArea editorArea;
    /**
     * Holds the raw header strings; the HTML wrapping is applied only when drawing, so
     * `getSelectedValue` still returns the plain name.
     */
    private final RenderingJList columnList;

    /**
     * Constructs a ReportTemplateEditor dialog.
     *
     * @param parent the parent ReportBuilderMain instance.
     * @param columnHeaders the column headers to be displayed in the list.
     */
    public ReportTemplateEditor(ReportBuilderMain parent, String[] columnHeaders) {
        super(parent, "Edit Report Template", true);
        setTitleBarColours(new Color(40, 75, 99), Color.white);

        BalfPanel content = new BalfPanel(new BorderLayout());

        setSize(600, 400);
        setLocationRelativeTo(parent);

        // REMINDER LABEL
        BalfLabel reminder = new BalfLabel(
                "<html><p><b>Note:</b> If you put a <code>!</code> in the placeholder it will capitalise the word, whereas a <code>?</code> will make it all lowercase. E.g. <code>${!Forename}</code> will capitalise the first letter of the forename field.</p></html>",
                Color.black
        );
        reminder.setBorder(BorderFactory.createEmptyBorder(20, 20, 15, 20));
        content.add(reminder, BorderLayout.NORTH);

        // TEMPLATE EDITOR
        editorArea = new BalfTextArea("", Color.black);
        editorArea.setLineWrap(true);
        editorArea.setWrapStyleWord(true);
        // The template is copied in once here; later edits reach the parent only through the Save
        // handler.
        editorArea.setText(parent.template);
        BalfScrollbarPane textScrollPane = new BalfScrollbarPane(editorArea);
        textScrollPane.setPreferredSize(new Dimension(350, 300));
        content.add(textScrollPane, BorderLayout.CENTER);

        // COLUMN LIST
        columnList = new RenderingJList(columnHeaders);
        columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BalfScrollbarPane listScrollPane = new BalfScrollbarPane(columnList);
        listScrollPane.setPreferredSize(new Dimension(200, 300));
        content.add(listScrollPane, BorderLayout.EAST);

        // Insert placeholder on double-click
        columnList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click only changes the selection, so placeholders are added only on a
                // double click.
                if (e.getClickCount() == 2) {
                    String selected = columnList.getSelectedValue();
                    // The selected value is null when no list item is selected, and nothing is
                    // inserted then.
                    if (selected != null) {
                        // The placeholder goes in at the caret without replacing any selected
                        // text; with the caret at offset 5, choosing Forename puts `${Forename}`
                        // starting at offset 5.
                        editorArea.insert("${" + selected + "}", editorArea.getCaretPosition());
                    }
                }
            }
        });

        // SAVE BUTTON
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfPanel bottomPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.add(saveButton);
        content.add(bottomPanel, BorderLayout.SOUTH);

        saveButton.addActionListener(e -> {
            // The text is captured before the alert, so the saved value is what the area held when
            // Save was pressed.
            String template = editorArea.getText();
            BalfLafManager.showAlert(parent, "Template saved successfully.", "Success");
            parent.template = template;
            dispose();
        });

        // Everything is added to the panel first, then it becomes the dialog's content pane.
        setContentPane(content);
    }

    /**
     * JList subclass for custom rendering of list items.
     */
    class RenderingJList extends JList<String> {

        /**
         * Constructs a RenderingJList.
         *
         * @param columnHeaders the list items to display.
         */
        public RenderingJList(String[] columnHeaders) {
            super(columnHeaders);
        }

        @Override
        public void updateUI() {
            // The renderer is installed here rather than in the constructor because `JList` calls
            // `updateUI` during its own construction and on look-and-feel changes, which would
            // otherwise reset the renderer.
            super.updateUI();
            setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // The value is wrapped in HTML only to give each row a 4px margin; the default
                    // label text is overwritten.
                    label.setText("<html><p style='margin:4px'>" + value + "</p></html>");
                    // Opacity is needed for the background colours below to be painted.
                    label.setOpaque(true);
                    // Selection colours take priority over the dark-mode and light colours.
                    if (isSelected) {
                        label.setBackground(list.getSelectionBackground());
                        label.setForeground(list.getSelectionForeground());
                    } else if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                        label.setBackground(BalfLafManager.getInstance().getDarkColorInputBackground());
                        label.setForeground(Color.WHITE);
                    } else {
                        label.setBackground(Color.WHITE);
                        label.setForeground(Color.BLACK);
                    }
                    return label;
                }
            });
        }
    }
}
