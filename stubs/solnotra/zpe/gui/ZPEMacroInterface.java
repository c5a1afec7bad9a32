// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * The macro editor: the saved macros, a code area, and Run, "Add as macro" and "Save macro".
 */
public class ZPEMacroInterface extends JFrame {

  /**
   * Told the code when "Add as macro" is pressed.
   */
  public interface AddAsMacroButtonClickedListener {
    void addAsMacro(String code);
  }

  /**
   * Told the selected macro's name and the code when "Save macro" is pressed.
   */
  public interface SaveMacroButtonClickedListener {
    void saveMacro(String currentName, String code);
  }

  private final ZPERuntimeEnvironment env;
  private final ZPEObject[] objects;
  private final HashMap<String, String> macros;
  private final List<AddAsMacroButtonClickedListener> addListeners = new ArrayList<>();
  private final List<SaveMacroButtonClickedListener> saveListeners = new ArrayList<>();
  private Runnable traverseAction;

  private final DefaultListModel<String> macroNames = new DefaultListModel<>();
  private final JList<String> macroList = new JList<>(macroNames);
  private final JTextArea codeArea = new JTextArea();
  private final JLabel status = new JLabel(" ");

  /**
   * A macro editor whose code runs with each object bound under its id; macros maps names to
   * code.
   */
  public ZPEMacroInterface(ZPERuntimeEnvironment env, ZPEObject[] objects, HashMap<String, String> macros) {
    super("ZPE Macro Interface");
    this.env = env;
    this.objects = objects;
    this.macros = macros;

    codeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    macroList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    macroList.addListSelectionListener(e -> {
      String name = macroList.getSelectedValue();
      if (!e.getValueIsAdjusting() && name != null && macros.containsKey(name)) {
        codeArea.setText(macros.get(name));
      }
    });
    JScrollPane listScroll = new JScrollPane(macroList);
    listScroll.setPreferredSize(new Dimension(180, 0));

    JButton run = new JButton("Run");
    run.addActionListener(e -> runCode());
    JButton add = new JButton("Add as macro");
    add.addActionListener(e -> {
      for (AddAsMacroButtonClickedListener l : new ArrayList<>(addListeners)) {
        l.addAsMacro(codeArea.getText());
      }
      refreshMacros();
    });
    JButton save = new JButton("Save macro");
    save.addActionListener(e -> {
      String name = macroList.getSelectedValue();
      if (name == null) {
        status.setText("Select a macro to save.");
        return;
      }
      for (SaveMacroButtonClickedListener l : new ArrayList<>(saveListeners)) {
        l.saveMacro(name, codeArea.getText());
      }
      refreshMacros();
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(run);
    buttons.add(add);
    buttons.add(save);
    JPanel south = new JPanel(new BorderLayout());
    south.add(status, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.EAST);

    getContentPane().add(listScroll, BorderLayout.WEST);
    getContentPane().add(new JScrollPane(codeArea), BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        refreshMacros();
      }
    });
    refreshMacros();
    setSize(750, 450);
  }

  /**
   * Lists the saved macros by name, keeping the selection.
   */
  private void refreshMacros() {
    String selected = macroList.getSelectedValue();
    macroNames.clear();
    for (String name : new TreeSet<>(macros.keySet())) {
      macroNames.addElement(name);
    }
    if (selected != null) {
      macroList.setSelectedValue(selected, true);
    }
  }

  /**
   * Interprets the code with each object bound under its id, then runs the traverse action.
   */
  private void runCode() {
    Map<String, ZPEType> vars = new HashMap<>();
    for (ZPEObject o : objects) {
      if (o instanceof ZPEStructure) {
        vars.put(((ZPEStructure) o).getId(), o);
      }
    }
    try {
      ZPEKit.interpret(env, codeArea.getText(), new ZPEType[]{}, false, vars, false);
      status.setText("Done.");
    } catch (Exception ex) {
      status.setText("Error: " + ex.getMessage());
    } finally {
      if (traverseAction != null) {
        traverseAction.run();
      }
    }
  }

  /**
   * Adds a listener told the code when "Add as macro" is pressed.
   */
  public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener l) {
    addListeners.add(l);
  }

  /**
   * Adds a listener told the selected macro's name and the code when "Save macro" is pressed.
   */
  public void addSaveMacroButtonListener(SaveMacroButtonClickedListener l) {
    saveListeners.add(l);
  }

  /**
   * Sets what runs after the code has run, e.g. repainting the table.
   */
  public void setTraverseAction(Runnable r) {
    this.traverseAction = r;
  }
}
