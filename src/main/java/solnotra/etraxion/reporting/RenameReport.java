/*
 * Asks for a new report name in a modal dialog, with the field prefilled from the current name. OK
 * stores the trimmed text and Cancel or closing the window stores null; either way the dialog is
 * then disposed. showRenameDialog blocks until the dialog closes and returns that stored value.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class RenameReport extends BalfDialog {

  /**
   * Stays null unless OK is pressed.
   */
  private String newName = null;
  private final BalfTextField nameField;

  public RenameReport(JFrame parent, String currentName) {
    super(parent, "Rename", true);
    setTitleBarColours(new Color(40, 75, 99), Color.white);

    BalfPanel content = new BalfPanel(new BorderLayout());

    BalfLabel label = new BalfLabel("Enter new name:", Color.black);
    nameField = new BalfTextField(20, Color.black);
    // A null current name shows as an empty field.
    nameField.setText(currentName != null ? currentName : "");

    BalfPanel inputPanel = new BalfPanel(new BorderLayout(5, 5));
    inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    inputPanel.add(label, BorderLayout.NORTH);
    inputPanel.add(nameField, BorderLayout.CENTER);

    BalfButton okButton = new BalfButton("OK", 0);
    BalfButton cancelButton = new BalfButton("Cancel", 0);

    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    content.add(inputPanel, BorderLayout.CENTER);
    content.add(buttonPanel, BorderLayout.SOUTH);

    setSubmitButton(okButton);

    okButton.addActionListener(e -> {
      // Surrounding spaces are dropped, so "  Term 1 " becomes "Term 1". A field of only spaces
      // gives "" rather than null.
      newName = nameField.getText().trim();
      dispose();
    });

    cancelButton.addActionListener(e -> {
      newName = null;
      dispose();
    });
    setContentPane(content);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing from the title bar counts as cancelling.
        newName = null;
      }
    });
  }

  public String getNewName() {
    return newName;
  }

  public static String showRenameDialog(JFrame parent, String currentName) {
    RenameReport dialog = new RenameReport(parent, currentName);
    dialog.setVisible(true);
    // Returns null when cancelled, otherwise the trimmed name, which may be empty.
    return dialog.getNewName();
  }
}
