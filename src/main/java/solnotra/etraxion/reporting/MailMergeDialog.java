/*
 * Collects what is needed to produce one report document per table row from a .docx template: a
 * template path, an output folder, optional name columns, a file-name prefix and a
 * folder-per-record flag. The browse buttons store their results in the templatePath and
 * outputPath fields, and the column picker stores its result in selectedColumns. The Create
 * handler reads all of these when clicked and passes them, with the table, to
 * ReportGenerator.generateIndividualReports. It then opens the output folder in the system file
 * manager where the desktop supports that.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.dialogs.BalfFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MailMergeDialog extends BalfDialog {

  /**
   * Both paths stay null until chosen and go back to null when the matching chooser is cancelled;
   * Create generates nothing while either is null.
   */
  String templatePath;
  String outputPath;
  Color buttonColourDefault;
  BalfButton createButton;
  /**
   * Null means no column choice has been made yet, and Create then falls back to columns 0 and 1.
   * Only the keys, which are table column indexes, are passed on.
   */
  Map<Integer,String> selectedColumns = null;

  public MailMergeDialog(JFrame owner, DataTable table) {
    super(owner, "Mail Merge", true);

    this.setTitleBarColours(new Color(40, 75, 99), Color.white);

    BalfPanel content = new BalfPanel(new BorderLayout());

    BalfPanel contentPanel = new BalfPanel(new BorderLayout(10, 10));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // ===== MIDDLE TOP: Form inputs =====
    BalfPanel formPanel = new BalfPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // Add components
    gbc.gridx = 0;
    gbc.gridy = 0;
    formPanel.add(new BalfLabel("Select template:", Color.black), gbc);
    gbc.gridx = 1;
    BalfButton selectTemplateButton = new BalfButton("Browse...", 30);
    formPanel.add(selectTemplateButton, gbc);

    // The lambda reads the createButton field when the button is clicked, not when the listener is
    // added, so it sees the button assigned further down in this constructor.
    selectTemplateButton.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open template");
      fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));

      int result = fileChooser.showOpenDialog(null);

      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        // Files that are not .docx are ignored
        if(selectedFile.getName().toLowerCase().endsWith(".docx") == false){
          // Returning here leaves any earlier template path and the Create button state as they
          // were.
          return;
        }
        templatePath = selectedFile.getAbsolutePath();
        createButton.setEnabled(true);
      } else {
        // Cancelling the chooser also clears a template chosen earlier.
        templatePath = null;
        createButton.setEnabled(false);
      }
    });

    gbc.gridx = 0;
    gbc.gridy = 1;
    formPanel.add(new BalfLabel("Output folder:", Color.black), gbc);
    gbc.gridx = 1;
    BalfButton selectFolderButton = new BalfButton("Browse...", 30);
    formPanel.add(selectFolderButton, gbc);

    selectFolderButton.addActionListener(e -> {
      File dir = BalfFileChooser.showFolderDialog(this, "Choose save location", new Color(40, 75, 99), Color.white, "eTraxion");

      if(dir != null){
        outputPath = dir.getAbsolutePath();
        // Create is enabled here even if no template has been chosen yet; the Create handler
        // checks both paths before doing anything.
        createButton.setEnabled(true);
      }
      else{
        outputPath = null;
        createButton.setEnabled(false);
      }
    });

    gbc.gridx = 0;
    gbc.gridy = 2;
    formPanel.add(new BalfLabel("Select columns for names:", Color.black), gbc);
    gbc.gridx = 1;
    BalfButton selectColumnsButton = new BalfButton("Pick columns...", 30);
    formPanel.add(selectColumnsButton, gbc);

    gbc.gridx = 0;
    gbc.gridy = 3;
    formPanel.add(new BalfLabel("Prepend to file:", Color.black), gbc);
    gbc.gridx = 1;
    BalfTextField prependField = new BalfTextField(20, Color.black);
    prependField.setPlaceholder("e.g. Computing Report");
    formPanel.add(prependField, gbc);

    contentPanel.add(formPanel, BorderLayout.CENTER);

    // ===== BOTTOM ROW =====
    BalfPanel bottomPanel = new BalfPanel(new BorderLayout());

    // Bottom-left: checkbox
    SpecialCheckbox folderPerRecord = new SpecialCheckbox("Create a folder for each record?");
    bottomPanel.add(folderPerRecord, BorderLayout.WEST);

    // Bottom-middle: action button
    createButton = new BalfButton("Create", 7);
    createButton.addActionListener(e -> {
      System.out.println("Creating mail merge...");
    });

    setSubmitButton(createButton);

    BalfPanel createWrapper = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
    createWrapper.add(createButton);

    bottomPanel.add(createWrapper, BorderLayout.CENTER);

    // Add bottom panel to contentPanel SOUTH
    contentPanel.add(bottomPanel, BorderLayout.SOUTH);

    selectColumnsButton.addActionListener(e -> {
      ColumnSelectionDialog dialog;

      // If we have existing selections, pass them in
      if (selectedColumns != null) {
        // Passing the current keys back in lets earlier choices show as preselected when the
        // picker is reopened.
        ArrayList<Integer> preSelected = new ArrayList<>(selectedColumns.keySet());
        dialog = new ColumnSelectionDialog(
                "Select columns to include in the report:", owner, table, preSelected, false
        );
      } else {
        dialog = new ColumnSelectionDialog(
                "Select columns to include in the report:", owner, table, false
        );
      }

      dialog.setVisible(true);
      // Whatever the dialog reports replaces the previous selection outright.
      selectedColumns = dialog.getSelectedColumns();
    });

    // This listener runs together with the one added earlier, so both fire on each click. Nothing
    // is generated until both a template and an output folder have been chosen.
    createButton.addActionListener(e -> {
      if(outputPath != null && templatePath != null){
        try {
          // Only the map keys, the column indexes, are collected; the map values are not used
          // here.
          ArrayList<Integer> columns = new ArrayList<>();
          if(selectedColumns != null){
            for(Map.Entry<Integer,String> entry : selectedColumns.entrySet()){
              columns.add(entry.getKey());
            }
          }
          else{
            // With no selection, for example when the picker was never opened, the first two table
            // columns are used.
            columns.add(0);
            columns.add(1);
          }
            // The checkbox and prefix field are read at click time, so changes made after earlier
            // clicks are picked up.
            ReportGenerator.generateIndividualReports(templatePath, outputPath, table, table.getColumnData(), folderPerRecord.isSelected(), prependField.getText(), columns);
        } catch (IOException ex) {
          // A failure during generation is rethrown unchecked, so the output folder is not opened
          // afterwards.
          throw new RuntimeException(ex);
        }
        if (Desktop.isDesktopSupported()) {
          try {
            // A failure to open the folder is ignored; the reports already written are unaffected.
            Desktop.getDesktop().open(new File(outputPath));
          } catch (IOException ex) { }
        }
      }
    });

    content.add(contentPanel, BorderLayout.CENTER);
    this.setContentPane(content);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(null);

    this.buttonColourDefault = createButton.getBackground();
  }

  /**
   * Check box whose text colour follows the shared BalfLafManager dark-mode setting: the
   * registered listener sets the text white when dark mode is enabled and black when it is
   * disabled.
   */
  public class SpecialCheckbox extends JCheckBox {
    public SpecialCheckbox(String text){
      super(text);
      BalfLafManager.getInstance().addDarkModeListener(enabled->{
        if(enabled){
          this.setForeground(Color.white);
        }
        else{
          this.setForeground(Color.black);
        }
      });
    }
  }

}
