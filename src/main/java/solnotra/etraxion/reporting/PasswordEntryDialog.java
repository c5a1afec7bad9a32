/*
 * Asks the user for a password in a modal dialog and reports whether it was confirmed. The
 * constructor builds a labelled password field above right-aligned OK and Cancel buttons. OK sets
 * the confirmed flag before disposing. Cancel or closing the window clears the flag. The static
 * helper shows the dialog and reads the flag once the dialog has closed.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfPasswordField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PasswordEntryDialog extends BalfDialog {

  private final BalfPasswordField passwordField;
  /**
   * Starts false, so a dialog that is closed any way other than OK counts as unconfirmed.
   */
  private boolean confirmed = false;

  public PasswordEntryDialog(JFrame parent) {
    super(parent, "Enter Password", true);
    passwordField = new BalfPasswordField(Color.black);
    setTitleBarColours(new Color(40, 75, 99), Color.white);

    BalfPanel content = new BalfPanel(new BorderLayout());

    BalfLabel label = new BalfLabel("Password:", Color.black);
    passwordField.setPlaceholder("Enter a password");

    BalfPanel inputPanel = new BalfPanel(new BorderLayout(5, 5));
    inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    inputPanel.add(label, BorderLayout.NORTH);
    inputPanel.add(passwordField, BorderLayout.CENTER);

    BalfButton okButton = new BalfButton("OK", 0);
    BalfButton cancelButton = new BalfButton("Cancel", 0);

    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    content.add(inputPanel, BorderLayout.CENTER);
    content.add(buttonPanel, BorderLayout.SOUTH);

    setSubmitButton(okButton);

    okButton.addActionListener(e -> {
      confirmed = true;
      dispose();
    });

    cancelButton.addActionListener(e -> {
      confirmed = false;
      dispose();
    });

    JPanel outer = new JPanel(new BorderLayout());
    outer.add(content, BorderLayout.CENTER);

    setContentPane(outer);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Covers closing from the title bar, which neither button's listener sees.
        confirmed = false;
      }
    });
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public String getPassword() {
    // The field's characters are turned into a new String, so the text can still be read after the
    // dialog has been disposed.
    return new String(passwordField.getPassword());
  }

  public static String showPasswordDialog(JFrame parent) {
    PasswordEntryDialog dialog = new PasswordEntryDialog(parent);
    // The dialog is modal, so this call blocks until OK, Cancel or the window close ends it.
    dialog.setVisible(true);
    // Null means cancelled. A confirmed empty field gives "" instead, so callers can tell the two
    // apart.
    return dialog.isConfirmed() ? dialog.getPassword() : null;
  }
}
