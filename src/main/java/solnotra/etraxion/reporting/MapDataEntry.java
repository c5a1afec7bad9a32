/*
 * Supplies the entry form that NewColumnEditorDialog opens to add or update one row of its
 * value-lookup table; the caller shows it, then reads isConfirmed and the two fields once it has
 * closed.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * A modal dialog for a single key and value. OK sets confirmed; the getters return the field text
 * either way, so a caller checks isConfirmed first.
 */
public class MapDataEntry extends BalfDialog {
  private final BalfTextField keyField;
  private final BalfTextField valueField;
  private final Map<String, String> keyValueMap = new LinkedHashMap<>();

  /**
   * Only the OK handler sets this; Cancel disposes the dialog and leaves it false.
   */
  private boolean confirmed = false;

  public MapDataEntry(JFrame owner) {
    super(owner, "Add Key-Value Pairs", true);
    this.setTitleBarColours(new Color(40, 75, 99), Color.white);

    BalfPanel content = new BalfPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Two label-and-field rows in a 2 by 2 grid, filled left to right.
    BalfPanel inputPanel = new BalfPanel(new GridLayout(2, 2, 5, 5));
    inputPanel.add(new BalfLabel("Key:", Color.black));
    keyField = new BalfTextField(15, Color.black);
    inputPanel.add(keyField);

    inputPanel.add(new BalfLabel("Value:", Color.black));
    valueField = new BalfTextField(15, Color.black);
    inputPanel.add(valueField);

    content.add(inputPanel, BorderLayout.NORTH);

    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> {
      // Set before dispose so the flag is already true when the caller resumes after the dialog
      // closes.
      confirmed = true;
      dispose();
    });

    BalfPanel buttonPanel = new BalfPanel();
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dispose());
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    content.add(buttonPanel, BorderLayout.SOUTH);

    this.setContentPane(content);
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  /**
   * Returns the text as typed, untrimmed; the caller does the trimming and empty checks.
   */
  public String getKey(){
    return keyField.getText();
  }

  public String getValue(){
    return valueField.getText();
  }
}
