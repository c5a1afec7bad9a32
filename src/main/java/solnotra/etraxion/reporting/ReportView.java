package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

/**
 * A dialog for viewing report content.
 *
 */
public class ReportView extends JDialog {

    private final BalfTextArea textArea;
    private final JDialog dialog = this;

    /**
     * Constructs a ReportView dialog.
     *
     * @param parent the parent ReportBuilderMain instance.
     * @param content the report content to display.
     */
    public ReportView(ReportBuilderMain parent, String content) {
        setTitle("View Report");
        setSize(600, 500);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setFocusable(false);

        textArea = new BalfTextArea(content, Color.black);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(textArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(scrollPane, BorderLayout.CENTER);

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // This runs only when the window frame is closed, not on other dispose() calls. It
                // clears the parent's linkedReporter reference to this view.
                parent.linkedReporter = null;
                dispose();
            }
        });
    }

    /**
     * Sets the content to be displayed in the text area.
     *
     * @param content the report content.
     */
    public void setContent(String content) {
        textArea.setText(content);
        // Replacing the text can leave the view scrolled down. Resetting the caret shows the
        // report from the top.
        textArea.setCaretPosition(0);
    }

}
