/*
 * Main window of a spreadsheet-like report editor. The constructor loads GUI settings, builds the
 * menus, and wires a DataTable over a DefaultTableModel with a shared TableRowSorter. It then
 * attaches listeners for searching, clipboard, undo, macros, reports and file input and output.
 * Data enters through openFile (a .db file, or a .pdb file decrypted to a temporary database), is
 * edited in the table, and leaves through saveFile, CSV export or JSON structure export. Shared
 * state such as currentFile, password, template, macros and guiProperties links the handlers.
 * Programmatic table changes must clear monitorForUndo first, or the model listener records them
 * as single cell edits.
 */
package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.helpers.macOS;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.BalfMessageChecker;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.ui.dialogs.BalfPropertiesManager;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.gui.editor.ZPEChangelogDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The report builder main.
 *
 */
public class ReportBuilderMain extends BalfWindow {

  /**
   * This stores all the output lines for the output viewer.
   */
  private final static List<String> outputLines = new ArrayList<>();
  /**
   * The viewer for generating output.
   */
  static OutputViewer outputViewer;
  /**
   * The Show map preview.
   */
  BalfMenuBar.CheckBoxMenuItem showMapPreview;
  /**
   * Custom menu bar built in the constructor; at the end it is either converted to a native
   * JMenuBar (Mac menubar mode) or attached with setMenu.
   */
  private BalfMenuBar menuBar;
  /**
   * Collects cell edits, pastes, column deletions and row removals; the Edit menu items and the
   * table's Ctrl/Cmd-Z and Ctrl/Cmd-Y bindings both drive it, and updateUndoMenuItem mirrors its
   * state into the menu labels.
   */
  private final UndoManager undoManager = new UndoManager();
  /**
   * The Table.
   */
  private DataTable table;
  /**
   * The Table model.
   */
  private DefaultTableModel tableModel;
  /**
   * Alias of this for lambdas and anonymous classes that need the window as the parent of alerts
   * and dialogs.
   */
  private final BalfWindow _frame = this;
  private BalfMenuBar.CheckBoxMenuItem darkModeItem;
  /**
   * Enabled only while at least one column is selected, and disabled again whenever a file is
   * opened.
   */
  private BalfContextMenu.MenuItem hideColumnContextItem;
  /**
   * The Undo menu item.
   */
  BalfMenuBar.MenuItem undoMenuItem;
  /**
   * Enabled and relabelled by updateUndoMenuItem according to whether the undo manager can redo.
   */
  BalfMenuBar.MenuItem redoMenuItem;
  /**
   * Cut and Copy in both menus follow the column selection: they are enabled only while at least
   * one column is selected.
   */
  private BalfMenuBar.MenuItem cutItem;
  private BalfMenuBar.MenuItem copyItem;
  /**
   * The duplicate items start disabled and are enabled only while more than one row is selected.
   */
  private BalfMenuBar.MenuItem duplicateUpMenuItem;
  private BalfMenuBar.MenuItem duplicateDownMenuItem;
  private BalfContextMenu.MenuItem cutItemContextItem;
  private BalfContextMenu.MenuItem copyItemContextItem;
  /**
   * Hide starts disabled until a column is selected; show-all is enabled once a column has been
   * hidden and is reset to disabled when a file is opened.
   */
  private BalfMenuBar.MenuItem hideColumnItem;
  private BalfMenuBar.MenuItem showAllHiddenColumnsItem;
  /**
   * The Recent files manager.
   */
  RecentFilesManager recentFilesManager;

  /**
   * A local reference to the current file.
   */
  String currentFile = null;
  /**
   * The Border colour.
   */
  Color borderColor = new Color(30, 60, 80);

  /**
   * The map preview window.
   */
  MapViewSelector floatingOptionsWindow;
  /**
   * The Linked reporter.
   */
  ReportView linkedReporter = null;
  /**
   * logoFull is the mac icon scaled to 100x100 for the changelog dialog; logoMain is a 200x200
   * image for the About dialog.
   */
  ImageIcon logoFull;
  ImageIcon logoMain;
  /**
   * The Template.
   */
  String template = "";
  /**
   * The File menu.
   */
  BalfMenuBar.Menu fileMenu;
  /**
   * The Recent files.
   */
  BalfMenuBar.Menu recentFiles;
  /**
   * The recent items menu shown in the taskbar menu.
   */
  Menu recentItems;
  /**
   * In-memory copy of gui.properties; handlers change it with setProperty and persist it with
   * saveGUISettings.
   */
  Properties guiProperties = new Properties();
  /**
   * Gate for saveGUISettings, which writes nothing while this is false; setProperty sets it, as
   * does a missing properties file at startup.
   */
  boolean propertiesChanged = false;
  /**
   * The Scroll pane.
   */
  BalfScrollbarPane scrollPane;

  /**
   * Created only on Mac, so it stays null elsewhere; every use of it is inside an isMac check.
   */
  BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;

  /**
   * Defaults to false and is set from the USE_MAC_MENUBAR property; it decides whether the menu
   * bar becomes a native JMenuBar at the end of the constructor.
   */
  boolean useMacMenuBar;

  /**
   * The Password.
   */
  private String password;
  /**
   * Macro name to macro source code; filled by loadMacros and the macro editor, cleared by New,
   * and written into the database by saveFile.
   */
  HashMap<String, String> macros = new HashMap<>();
  /**
   * Where a chosen UI theme is saved; if the file exists at startup, the theme is loaded and
   * applied.
   */
  String themePath = eTraxion.INSTALL_PATH + "theme.blt";
  /**
   * Set first in the constructor; PasteUndoableEdit gets it so it can switch monitorForUndo off
   * while it replays changes.
   */
  ReportBuilderMain _this;
  /**
   * The hover preview window and its HTML pane are built lazily on the first
   * showReportPreviewPopup call and then reused for every later preview.
   */
  private JWindow hoverReportPreviewWindow;
  private JEditorPane hoverReportPreviewPane;

  /**
   * Created on the first opening of the macro editor and reused afterwards, so its add and save
   * listeners are registered only once.
   */
  ZPEMacroInterface macroInterface;

  /**
   * The Macros menu.
   */
  BalfMenuBar.Menu macrosMenu;

  /**
   * Returns the window's displayability as text, for example "true" once the window has been
   * shown.
   */
  @Override
  public String toString() {
    return "" + this.isDisplayable();
  }

  /**
   * Instantiates a new Report builder main.
   *
   * @param rounding the rounding
   */
  public ReportBuilderMain(int rounding) {
    // The base window takes the title, the corner rounding, the title bar background and
    // foreground colours, and the standard icon scaled to 20x20 pixels.
    super("eTraxion :: Report Builder", rounding, new Color(40, 75, 99), Color.white, new ImageIcon(eTraxion.standardIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));
    // The whole setup runs inside one try that catches Throwable, so a startup failure is reported
    // in an alert and the window is still made visible afterwards.
    try {
      _this = this;

      String path = eTraxion.INSTALL_PATH + "gui.properties";
      File guiFile = new File(path);
      // On first run there is no settings file, so an empty Properties is written with
      // propertiesChanged set; without this, saveGUISettings would skip the write and the read
      // below would fail.
      if (!guiFile.exists()) {
        propertiesChanged = true;
        saveGUISettings(new Properties());
      }
      try {
        // If reading fails, guiProperties keeps the empty Properties from its field initialiser,
        // so every later containsKey check simply finds nothing.
        guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
      } catch (IOException e1) {
      }

      if (HelperFunctions.isMac() && useMacMenuBar) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
      }

      setTitle("eTraxion :: Report Builder");

      // Menu bar

      if (BalfLafManager.getInstance().isSystemUI()) {
        // System UI mode uses a light grey menu bar with black text; otherwise the menu bar
        // matches the dark blue title bar.
        menuBar = new BalfMenuBar(new Color(240, 240, 240), Color.black);
      } else {
        menuBar = new BalfMenuBar(new Color(40, 75, 99), Color.white);
      }

      fileMenu = new BalfMenuBar.Menu("File", menuBar);
      recentFiles = new BalfMenuBar.Menu("Recent files", menuBar);
      // Recent files is shown faded while it has no entries.
      recentFiles.setFadedOnNoItems(true);
      // AWT menu for the taskbar popup; updateRecentFiles fills it in step with the Swing
      // recentFiles menu.
      recentItems = new Menu("Recent Items");

      getContentPane().setBackground(borderColor);
      getContentPane().setMinimumSize(new Dimension(600, 400));

      // Only the exact text "true" turns the Mac menubar on; any other value turns it off.
      if (guiProperties.containsKey("USE_MAC_MENUBAR")) {
        useMacMenuBar = guiProperties.get("USE_MAC_MENUBAR").toString().equals("true");
      }

      if (useMacMenuBar) {
        useMacMenuBar(menuBar);
      }

      setMenu(menuBar);
      getMenu().setPaneColour(new Color(5, 78, 159));

      // Buttons on the title bar

      if (!BalfLafManager.getInstance().isSystemUI()) {

        setTitleBarText("Untitled"); // Place a label on the banner for the file name

        // A double click on the file name label opens the folder that holds currentFile, if there
        // is one. Any other click opens the rename dialog. The label text matters beyond display,
        // because saveFile passes it as the table name when it writes the database.
        getTitleBar().setTitleBarLabelListener(e -> {
          if (e.getClickCount() == 2) {
            if (currentFile != null) {
              File folder = new File(currentFile).getParentFile();
              if (Desktop.isDesktopSupported()) {
                try {
                  Desktop.getDesktop().open(folder);
                } catch (IOException e2) {
                }
              }
            }
          } else {
            String renamed = RenameReport.showRenameDialog(this, getTitleBar().getLabelText());
            if (renamed != null) {
              getTitleBar().setLabelText(renamed);
            }
          }
        });

        // Closing from the custom title bar first stores the window geometry through closeUp, then
        // lets exitEvent offer to save before the process ends.
        getTitleBar().setCloseListener(e -> {
          closeUp();
          exitEvent();
          System.exit(0);
        });

      }

      URL bigLogoUrl = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
      // These asserts only check anything when the JVM runs with assertions enabled; otherwise a
      // missing resource gives a null URL.
      assert bigLogoUrl != null;

      // Scaled from the mac icon, not from the resource looked up just above.
      logoFull = new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(100, 100, Image.SCALE_SMOOTH));

      URL miniLogoUrl = ReportBuilderMain.class.getResource("/files/etraxion_mini_shadow.png");
      assert miniLogoUrl != null;
      logoMain = new ImageIcon(new ImageIcon(miniLogoUrl).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));
      if (HelperFunctions.isMac()) {
        setIconImage(eTraxion.macIcon.getImage());
      } else {
        setIconImage(eTraxion.standardIcon.getImage());
      }

      // Taskbar icon support varies by platform and desktop, so any failure here is ignored and
      // startup continues.
      try {
        if (Taskbar.isTaskbarSupported()) {
          var taskbar = Taskbar.getTaskbar();
          if (HelperFunctions.isMac()) {
            taskbar.setIconImage(eTraxion.macIcon.getImage());
          } else {
            taskbar.setIconImage(eTraxion.standardIcon.getImage());
          }
        }
      } catch (Exception e1) {
        // Ignore
      }

      try {
        // Switches to the platform look and feel with antialiased text; failures leave the
        // previous look and feel in place.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        UIManager.put("swing.aatext", Boolean.TRUE);
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
      } catch (Exception e1) {
      }

      // The platform menu shortcut modifier, Command on macOS and Ctrl elsewhere, used for most
      // accelerators below.
      int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
      setSize(800, 600);
      // Closing through the native frame exits the process directly; the custom title bar close
      // button goes through closeUp and exitEvent instead.
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      setLocationRelativeTo(null);

      // DARK_MODE "true" forces dark mode and "system" follows the operating system setting; any
      // other value turns it off. The key is ignored entirely in system UI mode or when it is
      // absent.
      if (guiProperties.containsKey("DARK_MODE") && !BalfLafManager.getInstance().isSystemUI()) {
        if (guiProperties.get("DARK_MODE").equals("true")) {
          switchOnDarkMode(); //Turn on dark mode if it was set
        } else if (guiProperties.get("DARK_MODE").equals("system")) {
          if (HelperFunctions.isDarkMode()) {
            switchOnDarkMode(); //Turn on dark mode if the system uses it
          } else {
            switchOffDarkMode();
          }
        } else {
          switchOffDarkMode(); //Turn off dark mode if it was not set
        }
      }

      BalfMessageChecker.checkForMessage(this, "eTraxion");

      readStandardProperties(guiProperties);

      BalfMenuBar.MenuItem newItem = new BalfMenuBar.MenuItem("New", menuBar);
      newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
      BalfMenuBar.MenuItem openItem = new BalfMenuBar.MenuItem("Open", menuBar);
      openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));

      BalfMenuBar.MenuItem importDataFromCsv = new BalfMenuBar.MenuItem("Import Data from CSV", menuBar);
      BalfMenuBar.MenuItem importStructureFromConfigurationFile = new BalfMenuBar.MenuItem("Import Columns from Configuration File", menuBar);
      BalfMenuBar.MenuItem importStructureFromExistingDatabaseFile = new BalfMenuBar.MenuItem("Import Structure from Existing Database File", menuBar);

      BalfMenuBar.MenuItem saveItem = new BalfMenuBar.MenuItem("Save", menuBar);
      saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
      BalfMenuBar.MenuItem saveAsItem = new BalfMenuBar.MenuItem("Save As", menuBar);
      saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey | KeyEvent.SHIFT_DOWN_MASK));

      BalfMenuBar.MenuItem exportDataToCsv = new BalfMenuBar.MenuItem("Export Data to CSV", menuBar);
      exportDataToCsv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));
      BalfMenuBar.MenuItem exportStructureToConfigurationFile = new BalfMenuBar.MenuItem("Export Columns to Configuration File", menuBar);
      BalfMenuBar.MenuItem passwordProtect = new BalfMenuBar.MenuItem("Password Protect", menuBar);
      BalfMenuBar.MenuItem editeTraxionProperties = new BalfMenuBar.MenuItem("Edit eTraxion Properties", menuBar);

      BalfMenuBar.MenuItem exitItem = new BalfMenuBar.MenuItem("Exit", menuBar);
      // Command-Q on Mac and Alt-F4 elsewhere, although on Mac the Exit item is not added to the
      // File menu; the quit handler registered later covers that case instead.
      if (HelperFunctions.isMac()) {
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifierKey));
      } else {
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));
      }

      // Recent file paths are kept in etraxion.props in the install folder.
      recentFilesManager = new RecentFilesManager(eTraxion.INSTALL_PATH + "/etraxion.props", "eTraxion");

      BalfMenuBar.Menu importMenu = new BalfMenuBar.Menu("Import", menuBar);
      importMenu.add(importDataFromCsv);
      importMenu.add(importStructureFromConfigurationFile);
      importMenu.add(importStructureFromExistingDatabaseFile);

      BalfMenuBar.Menu exportMenu = new BalfMenuBar.Menu("Export", menuBar);
      exportMenu.add(exportDataToCsv);
      exportMenu.add(exportStructureToConfigurationFile);

      fileMenu.add(newItem);
      fileMenu.add(new BalfMenuBar.Separator(menuBar));
      fileMenu.add(openItem);
      fileMenu.add(recentFiles);
      fileMenu.add(importMenu);
      fileMenu.add(new BalfMenuBar.Separator(menuBar));

      fileMenu.add(saveItem);
      fileMenu.add(saveAsItem);

      fileMenu.add(exportMenu);

      fileMenu.add(new BalfMenuBar.Separator(menuBar));
      fileMenu.add(passwordProtect);
      // On Mac the properties and exit items are left out of the File menu, because the
      // application menu handlers registered further down provide preferences and quit.
      if (!HelperFunctions.isMac()) {
        fileMenu.add(new BalfMenuBar.Separator(menuBar));
        fileMenu.add(editeTraxionProperties);
        fileMenu.add(new BalfMenuBar.Separator(menuBar));

        fileMenu.add(exitItem);
      }
      menuBar.add(fileMenu);

      // Must run after recentFilesManager exists and the recentFiles and recentItems menus are
      // built, because it fills both of them.
      updateRecentFiles();

      BalfMenuBar.Menu editMenu = new BalfMenuBar.Menu("Edit", menuBar);
      undoMenuItem = new BalfMenuBar.MenuItem("Undo", menuBar);
      undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));
      redoMenuItem = new BalfMenuBar.MenuItem("Redo", menuBar);
      redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));
      cutItem = new BalfMenuBar.MenuItem("Cut", menuBar);
      cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
      copyItem = new BalfMenuBar.MenuItem("Copy", menuBar);
      copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
      BalfMenuBar.MenuItem pasteItem = new BalfMenuBar.MenuItem("Paste", menuBar);
      pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
      BalfMenuBar.MenuItem findItem = new BalfMenuBar.MenuItem("Find", menuBar);
      findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));
      BalfMenuBar.MenuItem emojis = new BalfMenuBar.MenuItem("Emojis", menuBar);
      if (HelperFunctions.isMac()) {
        // Control-Command-Space on Mac and Ctrl-Shift-E elsewhere open the emoji picker for the
        // selected cell.
        emojis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.META_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));
      } else {
        emojis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
      }

      editMenu.add(undoMenuItem);
      editMenu.add(redoMenuItem);
      editMenu.add(new BalfMenuBar.Separator(menuBar));
      editMenu.add(cutItem);
      editMenu.add(copyItem);
      editMenu.add(pasteItem);
      editMenu.add(new BalfMenuBar.Separator(menuBar));
      editMenu.add(findItem);
      editMenu.add(new BalfMenuBar.Separator(menuBar));
      editMenu.add(emojis);

      menuBar.add(editMenu);

      BalfMenuBar.Menu viewMenu = new BalfMenuBar.Menu("View", menuBar);
      BalfMenuBar.CheckBoxMenuItem showRowSelection = new BalfMenuBar.CheckBoxMenuItem("Show Row Selection", menuBar);
      BalfMenuBar.CheckBoxMenuItem showColumnSelection = new BalfMenuBar.CheckBoxMenuItem("Show Column Selection", menuBar);
      BalfMenuBar.CheckBoxMenuItem enableRowFocus = new BalfMenuBar.CheckBoxMenuItem("Enable Row Focus", menuBar);

      showMapPreview = new BalfMenuBar.CheckBoxMenuItem("Show Map Previews", menuBar);

      darkModeItem = new BalfMenuBar.CheckBoxMenuItem("Dark Mode", menuBar);
      // The check state mirrors whatever dark mode setting was applied from the properties earlier
      // in the constructor.
      if (BalfLafManager.getInstance().isDarkModeEnabled()) {
        darkModeItem.setSelected(true);
      }

      BalfMenuBar.CheckBoxMenuItem useSystemUiMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use System UI", menuBar);
      if (BalfLafManager.getInstance().isSystemUI()) {
        useSystemUiMenuItem.setSelected(true);
      }

      BalfMenuBar.MenuItem chooseATheme = new BalfMenuBar.MenuItem("Choose a Theme", menuBar);
      hideColumnItem = new BalfMenuBar.MenuItem("Hide Column(s)", menuBar);
      hideColumnItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
      // Hide starts disabled until the column selection listener sees a selected column; show-all
      // waits until something has been hidden.
      hideColumnItem.setEnabled(false);
      showAllHiddenColumnsItem = new BalfMenuBar.MenuItem("Show All Hidden Column(s)", menuBar);
      showAllHiddenColumnsItem.setEnabled(false);

      BalfMenuBar.MenuItem filterItem = new BalfMenuBar.MenuItem("Filter", menuBar);

      viewMenu.add(showRowSelection);
      viewMenu.add(showColumnSelection);
      viewMenu.add(enableRowFocus);
      viewMenu.add(new BalfMenuBar.Separator(menuBar));
      viewMenu.add(showMapPreview);
      viewMenu.add(new BalfMenuBar.Separator(menuBar));
      // Dark mode and theme choice only apply to the custom UI, so they are left out of the menu
      // in system UI mode.
      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(darkModeItem);
      }
      viewMenu.add(useSystemUiMenuItem);
      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(chooseATheme);
      }
      if (HelperFunctions.isMac()) {
        useMacMenuBarMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use Mac Menubar", menuBar);
        if (useMacMenuBar) {
          useMacMenuBarMenuItem.setSelected(true);
        }
      }
      if (HelperFunctions.isMac()) {
        viewMenu.add(useMacMenuBarMenuItem);
      }
      viewMenu.add(new BalfMenuBar.Separator(menuBar));
      viewMenu.add(hideColumnItem);
      viewMenu.add(showAllHiddenColumnsItem);
      viewMenu.add(new BalfMenuBar.Separator(menuBar));
      viewMenu.add(filterItem);


      menuBar.add(viewMenu);

      BalfMenuBar.Menu reporting = new BalfMenuBar.Menu("Reporting", menuBar);
      BalfMenuBar.MenuItem openReportTemplateItem = new BalfMenuBar.MenuItem("Open Report Template Editor", menuBar);
      BalfMenuBar.MenuItem generateAllReportItem = new BalfMenuBar.MenuItem("Generate List of Reports", menuBar);
      generateAllReportItem.setToolTipText("Generate all reports. Use this feature to generate a single list of everyone's reports.");

      BalfMenuBar.MenuItem mailMergeReports = new BalfMenuBar.MenuItem("Mail Merge Reports", menuBar);
      mailMergeReports.setToolTipText("Create a mail merge of reports. Use this feature to generate an individual report for each person.");

      // Starts unchecked; the row selection listener reads it each time to decide whether to show
      // the hover preview.
      BalfMenuBar.CheckBoxMenuItem useReportPreviewPopups = new BalfMenuBar.CheckBoxMenuItem("Use Report Preview Popups", menuBar);
      BalfMenuBar.MenuItem openReportView = new BalfMenuBar.MenuItem("Open Report View", menuBar);

      BalfMenuBar.Menu bankReportMenu = new BalfMenuBar.Menu("Comment Bank Comments", menuBar);

      BalfMenuBar.MenuItem regenerateAllCommentBankCommentsItem = new BalfMenuBar.MenuItem("Regenerate All", menuBar);
      BalfMenuBar.MenuItem regenerateCommentBankCommentsItem = new BalfMenuBar.MenuItem("Regenerate For This Row", menuBar);
      BalfMenuBar.MenuItem recordViewMenuItem = new BalfMenuBar.MenuItem("Open Record View", menuBar);

      reporting.add(openReportTemplateItem);
      reporting.add(generateAllReportItem);
      reporting.add(new BalfMenuBar.Separator(menuBar));
      reporting.add(mailMergeReports);
      reporting.add(new BalfMenuBar.Separator(menuBar));
      reporting.add(useReportPreviewPopups);
      reporting.add(openReportView);
      reporting.add(new BalfMenuBar.Separator(menuBar));
      reporting.add(bankReportMenu);
      reporting.add(new BalfMenuBar.Separator(menuBar));
      reporting.add(recordViewMenuItem);

      bankReportMenu.add(regenerateAllCommentBankCommentsItem);
      bankReportMenu.add(regenerateCommentBankCommentsItem);

      menuBar.add(reporting);

      BalfMenuBar.Menu tableMenu = new BalfMenuBar.Menu("Table", menuBar);
      BalfMenuBar.MenuItem editColumnData = new BalfMenuBar.MenuItem("Edit Column Data", menuBar);
      editColumnData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierKey));
      tableMenu.add(editColumnData);

      BalfMenuBar.MenuItem insertColumn = new BalfMenuBar.MenuItem("Insert Column", menuBar);
      insertColumn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey));

      tableMenu.add(insertColumn);
      BalfMenuBar.MenuItem deleteSelectedColumnsItem = new BalfMenuBar.MenuItem("Delete Selected Column(s)", menuBar);
      tableMenu.add(deleteSelectedColumnsItem);
      deleteSelectedColumnsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, modifierKey | KeyEvent.SHIFT_DOWN_MASK));

      tableMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem addNewEntryItem = new BalfMenuBar.MenuItem("Add New Entry", menuBar);
      addNewEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));
      tableMenu.add(addNewEntryItem);

      BalfMenuBar.MenuItem removeSelectedEntriesItem = new BalfMenuBar.MenuItem("Remove Selected Entries", menuBar);
      removeSelectedEntriesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
      tableMenu.add(removeSelectedEntriesItem);

      tableMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem setPrimaryKeyItem = new BalfMenuBar.MenuItem("Set Primary Key", menuBar);
      tableMenu.add(setPrimaryKeyItem);

      tableMenu.add(new BalfMenuBar.Separator(menuBar));

      duplicateUpMenuItem = new BalfMenuBar.MenuItem("Duplicate up", menuBar);
      duplicateUpMenuItem.setEnabled(false);
      tableMenu.add(duplicateUpMenuItem);
      duplicateUpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));

      duplicateDownMenuItem = new BalfMenuBar.MenuItem("Duplicate down", menuBar);
      duplicateDownMenuItem.setEnabled(false);
      tableMenu.add(duplicateDownMenuItem);
      duplicateDownMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));

      tableMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem conditionalFormatting = new BalfMenuBar.MenuItem("Conditional Formatting", menuBar);
      tableMenu.add(conditionalFormatting);

      menuBar.add(tableMenu);

      BalfMenuBar.Menu toolsMenu = new BalfMenuBar.Menu("Tools", menuBar);
      BalfMenuBar.MenuItem macroEditorItem = new BalfMenuBar.MenuItem("Open ZPE Macro Interface Editor", menuBar);
      toolsMenu.add(macroEditorItem);

      toolsMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.Menu usefulTools = new BalfMenuBar.Menu("Useful tools", menuBar);
      BalfMenuBar.MenuItem sexToPronoun = new BalfMenuBar.MenuItem("Convert sex to pronoun", menuBar);
      usefulTools.add(sexToPronoun);

      BalfMenuBar.MenuItem subjectPronounToObjectPronoun = new BalfMenuBar.MenuItem("Convert subject pronoun to object pronoun", menuBar);
      usefulTools.add(subjectPronounToObjectPronoun);

      toolsMenu.add(usefulTools);

      BalfMenuBar.Menu pluginsMenu = new BalfMenuBar.Menu("Plugins", menuBar);
      pluginsMenu.setFadedOnNoItems(true);
      toolsMenu.add(pluginsMenu);

      macrosMenu = new BalfMenuBar.Menu("Macros", menuBar);
      macrosMenu.setFadedOnNoItems(true);
      toolsMenu.add(macrosMenu);

      toolsMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem generateChartOnColumnDataItem = new BalfMenuBar.MenuItem("Generate Chart on Column Data", menuBar);
      BalfMenuBar.MenuItem generateChartOnRowDataItem = new BalfMenuBar.MenuItem("Generate Chart on Row Data", menuBar);

      toolsMenu.add(generateChartOnColumnDataItem);
      toolsMenu.add(generateChartOnRowDataItem);

      menuBar.add(toolsMenu);

      BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);
      BalfMenuBar.MenuItem showOutputViewerItem = new BalfMenuBar.MenuItem("Show Output Viewer", menuBar);

      helpMenu.add(showOutputViewerItem);

      helpMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem aboutItem = new BalfMenuBar.MenuItem("About", menuBar);
      // About appears in Help unless the app runs on Mac with the native menubar, where the
      // application menu's About handler replaces it.
      if (!HelperFunctions.isMac() || !useMacMenuBar) {
        helpMenu.add(aboutItem);
        helpMenu.add(new BalfMenuBar.Separator(menuBar));
      }

      BalfMenuBar.MenuItem openProgramFolder = new BalfMenuBar.MenuItem("Open eTraxion Folder", menuBar);
      // Errors opening the install folder, for example when Desktop is unsupported, are ignored.
      openProgramFolder.addActionListener(e -> {
        try {
          Desktop.getDesktop().open(new File(eTraxion.INSTALL_PATH));
        } catch (Exception e2) {

        }
      });
      helpMenu.add(openProgramFolder);

      helpMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit my website", menuBar);
      helpMenu.add(websiteItem);

      BalfMenuBar.MenuItem goToProgramTrackerMenuItem = new BalfMenuBar.MenuItem("Go to eTraxion Tracker", menuBar);
      goToProgramTrackerMenuItem.addActionListener(e -> {
        try {
          HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/tracker/");
        } catch (Exception e2) {

        }
      });
      helpMenu.add(goToProgramTrackerMenuItem);

      BalfMenuBar.MenuItem provideFeedbackItem = new BalfMenuBar.MenuItem("Provide Feedback", menuBar);
      helpMenu.add(provideFeedbackItem);
      provideFeedbackItem.addActionListener(e -> {
        try {
          HelperFunctions.openWebsite("https://www.author-site.example/contact/?subject=etraxion%20Feedback");
        } catch (URISyntaxException | IOException ex) {
          BalfLafManager.showAlert(_frame, "Could not load the website.", "Failure");
        }
      });

      // Adds check for update feature
      BalfMenuBar.MenuItem checkForUpdate = new BalfMenuBar.MenuItem("Check For Updates", menuBar);
      helpMenu.add(checkForUpdate);
      checkForUpdate.addActionListener(e -> {
        // Reports only whether an update exists; this code does not download or install anything.
        if (eTraxion.checkForUpdate()) {
          BalfLafManager.showAlert(_frame, "An update is available.", "Update");
        } else {
          BalfLafManager.showAlert(_frame, "No updates are available right now.", "Update");
        }
      });

      helpMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem changeLogView = new BalfMenuBar.MenuItem("View changelog", menuBar);
      helpMenu.add(changeLogView);
      changeLogView.addActionListener(e -> {
        String changelog;
        try {
          // If the bundled changelog cannot be read, an empty text is shown rather than an error.
          changelog = HelperFunctions.getResource("/files/etraxion_changelog.txt");
        } catch (Exception ex) {
          changelog = "";
        }

        // Embeds the changelog dialog's content in a modal JOptionPane with the large logo and an
        // empty options array, so the pane shows no buttons.
        JOptionPane op = new JOptionPane(new ZPEChangelogDialog(_frame, changelog, "eTraxion changelog").getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, logoFull, new String[]{});
        JDialog dlg = op.createDialog(this, "eTraxion changelog");
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setVisible(true); // blocks until user brings dialog down...

      });

      helpMenu.add(new BalfMenuBar.Separator(menuBar));

      BalfMenuBar.MenuItem saveDemoConfig = new BalfMenuBar.MenuItem("Save demo config", menuBar);
      // Copies the bundled demo configuration into a JSON file the user picks. If the resource
      // cannot be read, the alert appears and data stays empty, so the chosen file is then written
      // with no content.
      saveDemoConfig.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showSaveDialog(this, "Save Demo Config", new FileNameExtensionFilter("JSON files (*.json)", "json"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
          String data = "";
          try {
            data = HelperFunctions.getResource("/files/demoConfig.config");
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "Could not load the demo config file.", "Failure");
          }

          try {
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), data, false);
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "Could not save the demo config file.", "Failure");
          }
        }
      });

      helpMenu.add(saveDemoConfig);

      menuBar.add(helpMenu);

      if (HelperFunctions.isMac()) {
        try {
          // On Mac, About, Preferences and Quit in the application menu are routed to this
          // window's methods; any failure to install them is ignored.
          macOS.addAboutDialog(this::showAbout);
          macOS.addPreferencesDialog(this::editeTraxionSettings);
          macOS.addQuitHandler(this::exitEvent);
        } catch (Exception e1) {
          // Do nothing
        }
      }

      String[] columnHeaders = {};
      // The table starts with one blank row and no columns, and columns are added later by imports
      // or by opening a file.
      tableModel = new DefaultTableModel(1, columnHeaders.length);
      tableModel.setColumnIdentifiers(columnHeaders);
      table = new DataTable(tableModel);
      table.getTableHeader().setReorderingAllowed(true);
      // This one sorter is shared by the search box, the Filter window and the footer status, so a
      // search filter and a Filter window filter replace each other.
      TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
      table.setRowSorter(sorter);

      // Shows the hover report preview for the selected row, but only when previews are enabled, a
      // non-blank template exists, the row index is valid and the row is not blank. The popup is
      // anchored at the row's right edge, half a row down. For example, a row rectangle at (0,72)
      // of width 120 and height 24 gives a screen point at the table's screen origin plus
      // (120,84).
      table.getSelectionModel().addListSelectionListener(e -> {
        // Skips the intermediate events fired while a selection drag is still in progress.
        if (e.getValueIsAdjusting()) {
          return;
        }

        if (!useReportPreviewPopups.isSelected() || template == null || template.trim().isEmpty()) {
          hideReportPreviewPopup();
          return;
        }

        int viewRow = table.getSelectedRow();
        if (viewRow < 0 || viewRow >= table.getRowCount()) {
          hideReportPreviewPopup();
          return;
        }

        int modelRow = table.convertRowIndexToModel(viewRow);
        if (table.rowIsBlank(modelRow)) {
          hideReportPreviewPopup();
          return;
        }

        // The report is built from the view row index, while the blank check above uses the model
        // row.
        String report = ReportGenerator.produceIndividualReport(template, viewRow, table, table.getColumnData());
        Rectangle rowRect = table.getCellRect(viewRow, 0, true);
        Point screenLocation = rowRect.getLocation();
        SwingUtilities.convertPointToScreen(screenLocation, table);
        screenLocation.x += rowRect.width;
        screenLocation.y += Math.max(0, rowRect.height / 2);
        showReportPreviewPopup(report, screenLocation);
      });

      // Add search box
      BalfSearchBox searchBox;
      // The search box sits in the custom title bar when one exists, and in the menu bar in system
      // UI mode, which has no title bar.
      if (getTitleBar() != null) {
        searchBox = getTitleBar().addSearchBox();
      } else {
        searchBox = menuBar.addSearchBox();
      }

      searchBox.setPreferredSize(new Dimension(300, searchBox.getHeight()));
      searchBox.setPlaceholder("Search for something");
      searchBox.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          // Filters on every key release using the trimmed text, and an empty box removes the row
          // filter.
          String s = searchBox.getText().trim();
          try {
            if (s.isEmpty()) {
              sorter.setRowFilter(null);
            } else if (s.toUpperCase().contains(" AND ") || s.toUpperCase().contains(" OR ") || s.matches("^.+\\s*(>=|<=|>|<|=|!)\\s*.+$") || s.toLowerCase().contains(" starts with ") || s.toLowerCase().contains(" ends with ")) {
              sorter.setRowFilter(new RowFilter<>() {
                @Override
                public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                  return matchesQuery(entry, s);
                }
              });
            } else {
              // Plain search matches the text anywhere in any cell, case-insensitively;
              // Pattern.quote makes characters such as "." or "(" match literally.
              sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(s)));
            }
          } catch (Exception ex) {
            // A failing filter is only printed, and the previous filter stays in place.
            System.out.println(ex.getMessage());
          }
        }
      });

      // Set a bunch of key listeners for common operations (copy/delete etc.) to work on the table
      InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      // Bindings go into the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they fire while the table
      // or one of its children, such as a cell editor, has focus.
      ActionMap am = table.getActionMap();

      // This handles 'cut'

      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");
      // Ctrl/Cmd-S was just bound to "none", an action name with no entry in the action map, which
      // disables any table binding for it so the Save accelerator gets the key; Ctrl/Cmd-X maps to
      // Cut.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");
      am.put("Cut", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Cut copies the selection to the clipboard and then clears the selected cells.
          table.copyTableSelectionToClipboard();
          table.deleteSelectedCells();
        }
      });

      // Handle copies

      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
      am.put("Copy", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          table.copyTableSelectionToClipboard();
        }
      });

      // Handle pasting

      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
      am.put("Paste", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Undo monitoring is off during the paste so the model listener does not record each
          // pasted cell on its own; the returned before/after list becomes one PasteUndoableEdit
          // instead.
          monitorForUndo = false;
          List<DataTable.CellChange> changes = table.pasteClipboardIntoTable();
          undoManager.addEdit(new PasteUndoableEdit(table, changes, _this));
          updateUndoMenuItem();
          monitorForUndo = true;
        }
      });

      // Handle opening find
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Find");
      am.put("Find", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Reuses the Find menu item's handler, so the key and the menu open the same dialog.
          findItem.doClick();
        }
      });

      // The preview popup uses absolute screen coordinates, so it is hidden on resize rather than
      // left in the wrong place.
      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          hideReportPreviewPopup();
        }
      });

      // Columns keep their own widths and the scroll pane scrolls sideways instead of squeezing
      // them.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // Disable auto-resizing

      // Cell, row and column selection are all enabled, with multiple intervals, so rectangular
      // multi-cell selections work for copy, cut, delete and duplicate.
      table.setCellSelectionEnabled(true);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(true); // Allows column-wise selection
      table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      table.setIntercellSpacing(new Dimension(0, 0));
      Font headerFont = UIManager.getFont("TableHeader.font");
      Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14); // Customize font

      table.setFont(customFont);
      // Row height is the font size plus 10, which is 24 pixels for the 14-point font.
      table.setRowHeight(customFont.getSize() + 10);
      table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14)); // Bold headers
      table.getTableHeader().setPreferredSize(new Dimension(0, 50));
      table.getTableHeader().setReorderingAllowed(true);
      table.getTableHeader().setDefaultRenderer(new DataTable.HeaderRenderer(table));
      BalfPanel mainContent = new BalfPanel(new BorderLayout());

      // Add table to the scroll pane for column labels
      scrollPane = new BalfScrollbarPane();
      scrollPane.setViewportView(table);
      mainContent.add(scrollPane, BorderLayout.CENTER);

      scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));

      add(mainContent, BorderLayout.CENTER);

      // Each saved view toggle is restored only if its key exists, and only the exact text "true"
      // turns it on.
      if (guiProperties.containsKey("ROW_SELECTION")) {
        showRowSelection.setSelected(guiProperties.get("ROW_SELECTION").equals("true"));
        table.setRowHighlight(showRowSelection.isSelected());
      }

      if (guiProperties.containsKey("COLUMN_SELECTION")) {
        showColumnSelection.setSelected(guiProperties.get("COLUMN_SELECTION").equals("true"));
        table.setColumnHighlight(showColumnSelection.isSelected());
      }

      if (guiProperties.containsKey("ENABLE_ROW_FOCUS")) {
        enableRowFocus.setSelected(guiProperties.get("ENABLE_ROW_FOCUS").equals("true"));
        table.setRowFocusMode(enableRowFocus.isSelected());
      }

      if (!BalfLafManager.getInstance().isSystemUI()) {
        getFooter().setText("<html>&copy; A Morgan 2025 - 2026 version 1.1.3 (<em>Cotton</em>) build " + eTraxion.getBuildVersion() + "</html>");
      }

      // Where the taskbar supports a menu, it gets an item to open a reports file plus the recent
      // items menu; unsupported platforms throw and are ignored.
      try {
        if (Taskbar.isTaskbarSupported()) {
          Taskbar taskbar = Taskbar.getTaskbar();

          if (taskbar.isSupported(Taskbar.Feature.MENU)) {
            PopupMenu taskbarMenu = new PopupMenu();

            MenuItem openReports = new MenuItem("Open Reports file");
            openReports.addActionListener(e -> {
              // Setting always-on-top and then clearing it brings the window in front of others
              // before the open dialog appears.
              _frame.setAlwaysOnTop(true);
              _frame.toFront();
              _frame.requestFocus();
              _frame.setAlwaysOnTop(false);
              openFrom();
            });
            taskbarMenu.add(openReports);

            taskbarMenu.add(recentItems);
            taskbar.setMenu(taskbarMenu);
          }
        }
      } catch (Exception e) {
        //Swallow error exception.
      }

      // Right-click menu for the table, with its own fixed light colours.
      BalfContextMenu popupMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50), new Color(230, 230, 230), new Color(174, 174, 174));
      cutItemContextItem = new BalfContextMenu.MenuItem("Cut", popupMenu);
      copyItemContextItem = new BalfContextMenu.MenuItem("Copy", popupMenu);
      popupMenu.add(cutItemContextItem);
      popupMenu.add(copyItemContextItem);
      popupMenu.add(new BalfContextMenu.Separator(popupMenu));

      BalfContextMenu.MenuItem deleteItemContextItem = new BalfContextMenu.MenuItem("Delete Row", popupMenu);
      hideColumnContextItem = new BalfContextMenu.MenuItem("Hide column", popupMenu);
      popupMenu.add(deleteItemContextItem);
      popupMenu.add(hideColumnContextItem);

      // When the column selection settles, this refreshes the map preview and linked report, and
      // enables hide, cut and copy only while a column is selected. It enables the duplicate items
      // only while more than one row is selected.
      table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          updateReporter();

          hideColumnItem.setEnabled(table.getSelectedColumnCount() > 0);
          hideColumnContextItem.setEnabled(table.getSelectedColumnCount() > 0);

          cutItem.setEnabled(table.getSelectedColumnCount() > 0);
          copyItem.setEnabled(table.getSelectedColumnCount() > 0);

          cutItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
          copyItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);

          duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 1);
          duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 1);
        }
      });

      // Add selection listener
      table.getSelectionModel().addListSelectionListener(e -> {
        // A row selection also refreshes the reporter, but only when a row is actually selected.
        if (!e.getValueIsAdjusting()) {
          int selectedRow = table.getSelectedRow();
          if (selectedRow != -1) {
            updateReporter();
          }
        }
      });

      table.getSelectionModel().addListSelectionListener(e -> {

      });
      // New asks to save first only when the table has changes. Yes saves to currentFile, or
      // through Save As when there is none; No discards; Cancel or closing the dialog keeps
      // everything as it is.
      newItem.addActionListener(e -> {

        if (table.hasChanges()) {
          int result = JOptionPane.showConfirmDialog(this, "Do you want to save your changes?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);
          if (result == JOptionPane.YES_OPTION) {
            if (currentFile != null) {
              saveFile(currentFile);
            } else {
              saveAs();
            }
          } else if (result != JOptionPane.NO_OPTION) {
            return; // Cancelled, so the table stays as it is
          }
        }

        // Empty data and empty headers remove all rows and columns; the macros map is cleared with
        // them, and currentFile is reset so the next Save asks for a path.
        tableModel.setDataVector(new Object[][]{}, new Object[]{});
        macros.clear();

        getTitleBar().setLabelText("Untitled");
        currentFile = null;
      });
      openItem.addActionListener(e -> openFrom());

      importDataFromCsv.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(this, "Import from CSV", new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
          String filePath = selectedFile.getAbsolutePath();
          // The CSV helper writes straight into the table model, and the result flag only chooses
          // the alert text.
          boolean res = eTraxionHelperFunctions.importFromCsv(filePath, tableModel);
          table.autoResizeColumnWidths();

          if (res) {
            BalfLafManager.showAlert(_frame, "Data imported successfully.", "Success");
          } else {
            BalfLafManager.showAlert(_frame, "Could not import data from the CSV file.", "Failure");
          }
        }

        // Runs whether or not a file was chosen.
        table.removeToLastRow();
      });

      // Takes only the structure from another database: its column definitions, its template
      // setting and its macros. The table is cleared first and no rows are copied; an SQLException
      // is rethrown unchecked.
      importStructureFromExistingDatabaseFile.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(this, "Open Existing eTraxion Database", new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
          String filePath = selectedFile.getAbsolutePath();
          if (!new File(filePath).exists()) {
            BalfLafManager.showAlert(_frame, "File not found.", "Error");
            return;
          }

          // try-with-resources closes the connection even when reading the columns or settings
          // fails.
          try (Connection dbConn = eTraxionHelperFunctions.getConnection(filePath)) {
            ArrayList<DataTable.DataColumn> cols = eTraxionHelperFunctions.getColumns(dbConn);
            String templateSetting = eTraxionHelperFunctions.getSetting(dbConn, "template");

            loadMacros(dbConn);

            tableModel.setDataVector(new Object[][]{}, new Object[]{});
            getTitleBar().setLabelText("Untitled");

            for (DataTable.DataColumn c : cols) {
              table.addColumnData(c);
            }

            // Apply the template
            template = templateSetting;

          } catch (SQLException ex) {
            throw new RuntimeException(ex);
          }
        }
      });

      // Reads a JSON structure of the form {"columns": {"0": {name, type, data?, formatting?},
      // ...}, "settings": {template, primary_key}}. Each column's identifier is its name
      // lowercased with spaces removed, so "First Name" becomes "firstname". Display order follows
      // the iteration order of the columns map.
      importStructureFromConfigurationFile.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(this, "Open Structure Configuration", new FileNameExtensionFilter("JSON files (*.json)", "json"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
          String s = null;
          try {
            s = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath(), "utf-8");
            ZPEMap map = (ZPEMap) ZPEKit.jsonDecode(s, false);
            if (map.containsKey(new ZPEString("columns"))) {
              ZPEMap columnData = (ZPEMap) map.get(new ZPEString("columns"));

              int pos = 0;
              for (ZPEType key : columnData) {
                ZPEMap columnJson = (ZPEMap) columnData.get(key);

                DataTable.DataColumn column = new DataTable.DataColumn(columnJson.get(new ZPEString("name")).toString().toLowerCase().replace(" ", ""));
                column.setName(columnJson.get(new ZPEString("name")).toString());
                column.setTypeFromString(columnJson.get(new ZPEString("type")).toString());
                column.setDisplayOrder(pos);

                // The optional data and formatting entries are copied only when the key is present
                // with a non-null value.
                if (columnJson.containsKey(new ZPEString("data")) && columnJson.get(new ZPEString("data")) != null) {
                  column.setData(columnJson.get(new ZPEString("data")).toString());
                }

                if (columnJson.containsKey(new ZPEString("formatting")) && columnJson.get(new ZPEString("formatting")) != null) {
                  column.setFormattingRules(columnJson.get(new ZPEString("formatting")).toString());
                }

                table.addColumnData(column);

                pos++;
              }

              // Reload and resize run once after all columns are added, not once per column.
              table.reload();

              table.autoResizeColumnWidths();

              if (map.containsKey(new ZPEString("settings"))) {
                ZPEMap settings = (ZPEMap) map.get(new ZPEString("settings"));
                if (settings.containsKey(new ZPEString("template"))) {
                  // Turns escaped sequences back into control characters. The two-character \r\n
                  // pair is handled first so it becomes a single newline rather than a carriage
                  // return followed by a newline; for example "Dear\nParent" written with a
                  // backslash-n becomes two lines.
                  template = settings.get(new ZPEString("template")).toString().replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
                }

                if (settings.containsKey(new ZPEString("primary_key"))) {
                  ArrayList<String> primaryKeys = new ArrayList<>();
                  // Keys are comma-separated and trimmed, with blanks dropped, so "id, surname,"
                  // gives [id, surname].
                  for (String k : settings.get(new ZPEString("primary_key")).toString().split(",")) {
                    if (!k.trim().isEmpty()) {
                      primaryKeys.add(k.trim());
                    }
                  }
                  table.setPrimaryKeyColumns(primaryKeys, false);
                }
              }
            }
          } catch (IOException | MalformedJSONException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Error");
          }
        }
      });

      // Save writes to the current file and reports success only when saveFile returns true; with
      // no current file it goes through Save As.
      saveItem.addActionListener(e -> {
        if (currentFile != null) {
          if (saveFile(currentFile)) {
            BalfLafManager.showAlert(_frame, "Successfully saved file.", "Success");
          }
        } else {
          saveAs();
        }
      });
      saveAsItem.addActionListener(e -> saveAs());

      exportDataToCsv.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showSaveDialog(this, "Export Data to CSV", new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
          // The CSV text is built from the table before writing; a write failure is shown with the
          // exception message.
          String out = eTraxionHelperFunctions.toCSV(table);

          try {
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), out, false);
            BalfLafManager.showAlert(_frame, "Successfully exported data to CSV.", "Success");
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Error. The export was unsuccessful.");
          }
        }
      });

      // Writes the inverse of the structure import. Primary keys are joined with ", ", which the
      // import splits on commas and trims again. Columns are keyed "0", "1" and so on in
      // getColumnData order, and only the structure, template and formatting are written, never
      // the row data.
      exportStructureToConfigurationFile.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showSaveDialog(this, "Export Structure to File", new FileNameExtensionFilter("JSON files (*.json)", "json"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {

          ZenithJSONParser parser = new ZenithJSONParser();

          ZPEMap root = new ZPEMap();
          ZPEMap settings = new ZPEMap();

          StringBuilder primaryKeyJson = new StringBuilder();
          for (String k : table.getPrimaryKeyColumns()) {
            if (primaryKeyJson.length() > 0) {
              primaryKeyJson.append(", ");
            }
            primaryKeyJson.append(k);
          }

          settings.put(new ZPEString("primary_key"), new ZPEString(primaryKeyJson.toString()));
          String templateText = template == null ? "" : template;
          // Backslashes are doubled first, then CR, LF and tab become two-character escapes, so a
          // newline in the template is stored as a backslash followed by n.
          settings.put(new ZPEString("template"), new ZPEString(templateText.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t")));

          root.put(new ZPEString("settings"), settings);

          ZPEMap columns = new ZPEMap();

          int colId = 0;

          for (DataTable.DataColumn col : table.getColumnData()) {
            ZPEMap column = new ZPEMap();
            column.put(new ZPEString("name"), new ZPEString(col.getName()));
            column.put(new ZPEString("type"), new ZPEString(col.getTypeAsString()));
            if (col.getData() != null) {
              column.put(new ZPEString("data"), new ZPEString(col.getData()));
            }
            if (col.getFormattingRules() != null) {
              column.put(new ZPEString("formatting"), new ZPEString(col.getFormattingRules()));
            }

            columns.put(new ZPEString("" + colId++), column);
          }

          root.put(new ZPEString("columns"), columns);

          String output = parser.jsonEncode(root);

          try {
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), output, false);
            BalfLafManager.showAlert(_frame, "Exported to JSON File", "Success");
          } catch (IOException ex) {
            throw new RuntimeException(ex);
          }
        }
      });

      // The password is kept only when the dialog is confirmed; while it is set, saveFile writes
      // an encrypted .pdb file instead of a plain .db.
      passwordProtect.addActionListener(e -> {
        PasswordEntryDialog dialog = new PasswordEntryDialog(this);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
          password = dialog.getPassword();
        }
      });

      editeTraxionProperties.addActionListener(e -> editeTraxionSettings());

      exitItem.addActionListener(e -> {
        closeUp();
        exitEvent();
      });

      // The menu action and the keyboard Undo both refresh the menu labels afterwards, even when
      // there was nothing to undo.
      undoMenuItem.addActionListener(e -> {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
        updateUndoMenuItem();
      });

      redoMenuItem.addActionListener(e -> {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
        updateUndoMenuItem();
      });

      cutItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
        table.deleteSelectedCells();
      });

      copyItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
      });

      // Paste from the menu runs the table's Paste action, so it gets the same single-step undo
      // handling as the keyboard shortcut.
      pasteItem.addActionListener(e -> am.get("Paste").actionPerformed(e));

      findItem.addActionListener(e -> {
        FindReplaceDialog findDialog = new FindReplaceDialog(this, table);

        openDialog(findDialog, 600, 500);
      });

      // Needs a selected cell; it starts editing that cell if it is not already being edited and
      // opens the emoji window on the editor, which must be a text component.
      emojis.addActionListener(e -> {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();

        if (row == -1 || col == -1) {
          BalfLafManager.showAlert(_frame, "You must select a text cell first.", "No cell selected");
          return;
        }

        if (!table.isEditing()) {
          table.editCellAt(row, col);
        }

        Component editorComponent = table.getEditorComponent();

        if (editorComponent instanceof JTextComponent) {
          JTextComponent textComponent = (JTextComponent) editorComponent;
          textComponent.requestFocusInWindow();

          openEmojiWindow(textComponent);
        } else {
          BalfLafManager.showAlert(_frame, "The selected cell does not use a text editor.", "Invalid cell editor");
        }
      });

      // Each view toggle applies its effect to the table at once, stores the new state as "true"
      // or "false", and writes the settings file.
      showColumnSelection.addActionListener(e -> {
        table.setColumnHighlight(showColumnSelection.isSelected());
        setProperty("COLUMN_SELECTION", "" + showColumnSelection.isSelected());
        saveGUISettings(guiProperties);
      });

      showRowSelection.addActionListener(e -> {
        table.setRowHighlight(showRowSelection.isSelected());
        setProperty("ROW_SELECTION", "" + showRowSelection.isSelected());
        saveGUISettings(guiProperties);
      });

      enableRowFocus.addActionListener(e -> {
        table.setRowFocusMode(enableRowFocus.isSelected());
        setProperty("ENABLE_ROW_FOCUS", "" + enableRowFocus.isSelected());
        saveGUISettings(guiProperties);
      });

      // The menu stores only "true" or "false", so choosing it replaces a previous "system"
      // setting.
      darkModeItem.addActionListener(e -> {
        BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
        setProperty("DARK_MODE", "" + darkModeItem.isSelected());
        saveGUISettings(guiProperties);
      });

      // The system UI choice is stored but only read at startup, hence the restart notice.
      useSystemUiMenuItem.addActionListener(e -> {
        setProperty("USE_SYSTEM_UI", "" + useSystemUiMenuItem.isSelected());
        saveGUISettings(guiProperties);
        BalfLafManager.showAlert(_frame, "This will happen on the next start.", "System UI");
      });

      // Acts as a toggle. With a theme active it removes the theme and deletes the saved theme
      // file. Otherwise it loads one through a dialog and saves it to themePath, so it is
      // reapplied at the next start.
      chooseATheme.addActionListener(e -> {
        if (BalfLafManager.getInstance().getTheme() != null) {
          BalfLafManager.getInstance().setTheme(null);
          File themeFile = new File(themePath);
          if (themeFile.exists()) {
            themeFile.delete();
          }
          chooseATheme.setText("Choose a Theme");
        } else {
          UITheme theme = openThemeUsingDialog();
          if (theme != null) {
            BalfLafManager.showAlert(_frame, "Theme loaded.", "Success");
            chooseATheme.setText("Remove current Theme");
            try {
              theme.saveToFile(themePath);
            } catch (IOException e2) {

            }
          } else {
            BalfLafManager.showAlert(_frame, "Failed to load.", "Error");
          }
        }
      });

      if (HelperFunctions.isMac()) {
        // The item is disabled after one change because the menubar mode only changes on restart.
        useMacMenuBarMenuItem.addActionListener(e -> {
          setProperty("USE_MAC_MENUBAR", Boolean.toString(useMacMenuBarMenuItem.isSelected()));
          useMacMenuBarMenuItem.setEnabled(false);
          saveGUISettings(guiProperties);
          BalfLafManager.showAlert(_frame, "This will happen on the next start.", "macOS Menubar");
        });
      }

      // Hides every selected column and enables show-all so the hidden columns can be brought
      // back.
      hideColumnItem.addActionListener(e -> {
        if (table.getSelectedColumnCount() > 0) {
          table.hideSelectedColumns();
          showAllHiddenColumnsItem.setEnabled(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must selected at least one column.", "Invalid column selection");
        }
      });

      showAllHiddenColumnsItem.addActionListener(e -> {
        table.showAllHiddenColumns();
      });

      filterItem.addActionListener(e -> {

        // The filter window builds a map from column index to accepted text values, read back from
        // the window once the dialog call returns.
        hideReportPreviewPopup();
        ReportFilterWindow filterWindow = new ReportFilterWindow(this, table);
        openDialog(filterWindow, 500, 600);

        // Apply the selected filters
        Map<Integer, Set<String>> filters = filterWindow.getSelectedFilters();

        // A row passes only if, for every filtered column, its value's text is in that column's
        // accepted set; a null cell fails. For example, the filter {2: {"A","B"}} drops a row
        // whose column 2 holds "C". An empty map accepts every row.
        RowFilter<Object, Object> filter = new RowFilter<>() {
          @Override
          public boolean include(Entry<?, ?> entry) {
            // Check each column in the filter map
            for (Map.Entry<Integer, Set<String>> filterEntry : filters.entrySet()) {
              Object value = entry.getValue(filterEntry.getKey());
              if (value == null || !filterEntry.getValue().contains(value.toString())) {
                return false; // Exclude the row if it doesn't match this column's filter
              }
            }
            return true; // Include the row if it matches all filters
          }
        };

        // Replaces any search box filter on the shared sorter, and the footer notes whether a
        // filter is active.
        sorter.setRowFilter(filter);

        if (getFooter() != null) {
          if (!filters.isEmpty()) {
            getFooter().setStatusText("Filter applied");
          } else {
            getFooter().setStatusText("");
          }
        }
      });

      openReportTemplateItem.addActionListener(e -> {
        // The editor is given the current header names in view order, so reordered or renamed
        // columns appear as the user sees them.
        String[] headers = new String[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
          headers[i] = table.getColumnName(i);
        }

        hideReportPreviewPopup();
        openDialog(new ReportTemplateEditor(this, headers), 600, 400);
      });

      generateAllReportItem.addActionListener(e -> {
        generateReports();
      });

      mailMergeReports.addActionListener(e -> {
        hideReportPreviewPopup();
        openDialog(new MailMergeDialog(this, table), 600, 400);
      });

      useReportPreviewPopups.addActionListener(e -> {
        if (!useReportPreviewPopups.isSelected()) {
          hideReportPreviewPopup();
        }
      });

      openReportView.addActionListener(e -> {
        openReportView();
      });

      // Regenerates the random comment text for every comment bank column, then repaints the table
      // and refreshes the preview windows; the visible band in each cell is kept, as the prompt
      // says.
      regenerateAllCommentBankCommentsItem.addActionListener(e -> {
        int result = JOptionPane.showConfirmDialog(this, "This will regenerate the randomly selected comments for all comment bank columns."
            + "\n\nThe visible band/number selected in each cell will not change."
            + "\n\nContinue?", "Regenerate Comment Bank Comments", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
          int regenerated = table.regenerateCommentBankComments();
          table.repaint();
          updateReporter();
          BalfLafManager.showAlert(this, regenerated + " comment bank comment(s) regenerated.", "Regenerate Comment Bank Comments");
        }
      });

      regenerateCommentBankCommentsItem.addActionListener(e -> {
        // Needs a selected row; that view row index is passed to the regeneration call.
        if (table.getSelectedRow() == -1) {
          BalfLafManager.showAlert(_frame, "You must select a row to regenerate the comment bank comments.", "Invalid selection");
          return;
        }

        int result = JOptionPane.showConfirmDialog(this, "This will regenerate the randomly selected comments for all comment bank columns."
            + "\n\nThe visible band/number selected in each cell will not change."
            + "\n\nContinue?", "Regenerate Comment Bank Comments", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
          int regenerated = table.regenerateCommentBankCommentsForRow(table.getSelectedRow());
          table.repaint();
          updateReporter();
          BalfLafManager.showAlert(this, regenerated + " comment bank comment(s) regenerated.", "Regenerate Comment Bank Comments");
        }
      });

      editColumnData.addActionListener(e -> {
        if (table.getSelectedColumn() > -1) {
          hideReportPreviewPopup();
          // The selected view column index is also used as the index into getColumnData.
          ColumnInfoEditorDialog c = new ColumnInfoEditorDialog(this, table, table.getColumnData().get(table.getSelectedColumn()).getName(), table.getSelectedColumn(), table.getColumnData().get(table.getSelectedColumn()));
          c.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          c.setVisible(true);

          // Comments are regenerated only when the dialog saved and reported a change to the
          // comment bank data.
          if (c.wasSaved() && c.wasCommentBankDataChanged()) {
            table.regenerateCommentBankComments();
          }
        } else {
          BalfLafManager.showAlert(_frame, "No column selected.", "Error");
        }
      });

      //Opens a dialog to insert a new column
      insertColumn.addActionListener(e -> {
        hideReportPreviewPopup();
        NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
        c.setVisible(true);
      });

      deleteSelectedColumnsItem.addActionListener(e -> {
        if (table.getSelectedColumn() > -1) {

          List<DataTable.DataColumn> removedColumns = new ArrayList<>();
          // Selected columns form a range from getSelectedColumn over getSelectedColumnCount
          // entries. For example, a start of 2 with a count of 3 gives an end of 5, and the loop
          // below collects the headers of view columns 4, 3 and 2.
          final int lastColumnEnd = table.getSelectedColumn() + table.getSelectedColumnCount();
          final int firstColumn = table.getSelectedColumn();

          // By header, as a delete brings hidden columns back into view
          List<Object> selectedHeaders = new ArrayList<>();
          // Headers are collected before any deletion, because deleting shifts indices; each
          // header is looked up again with getColumnIndex just before its own delete.
          for (int i = lastColumnEnd; i > firstColumn; i--) {
            selectedHeaders.add(table.getColumnModel().getColumn(i - 1).getHeaderValue());
          }
          // Calculated columns recompute on a delete, which is no cell edit of its own
          monitorForUndo = false;
          // Every column gets its own confirmation; declined columns stay and are absent from
          // removedColumns, so undo restores exactly the ones that went.
          for (Object header : selectedHeaders) {
            boolean result = BalfLafManager.showConfirm(_frame, "Are you sure that you want to delete the column " + header + "?", "Confirm column deletion");
            if (result) {
              int column = table.getColumnModel().getColumnIndex(header);
              removedColumns.add(table.getColumnData().get(column));
              table.deleteColumn(column);
            }
          }
          monitorForUndo = true;

          // The undo edit is added after the loop, holding the DataColumn objects that were
          // removed.
          undoManager.addEdit(new AbstractUndoableEdit() {
            @Override
            public void undo() throws CannotUndoException {
              super.undo();
              monitorForUndo = false;
              // The last deleted comes back first, into the table it was deleted from
              for (int i = removedColumns.size() - 1; i >= 0; i--) {
                // Undo re-adds the columns in reverse order of deletion; redo deletes them again
                // by name, and both suppress cell-edit recording while they rebuild.
                table.readdDeletedColumn(removedColumns.get(i));
              }
              table.reload();
              monitorForUndo = true;
              updateUndoMenuItem();
            }

            @Override
            public void redo() throws CannotRedoException {
              super.redo();
              monitorForUndo = false;
              for (DataTable.DataColumn c : removedColumns) {
                table.deleteColumnByName(c.getName());
              }
              table.reload();
              monitorForUndo = true;
              updateUndoMenuItem();
            }

            @Override
            public String getPresentationName() {
              return "Remove Columns(s)";
            }
          });
          updateUndoMenuItem();
        } else {
          BalfLafManager.showAlert(_frame, "No column selected.", "Error");
        }
      });

      // Ctrl/Cmd-Shift-Backspace in the table triggers the delete-columns menu item, so the
      // confirmations and undo step are the same.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK), "DeleteColumns");
      am.put("DeleteColumns", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          deleteSelectedColumnsItem.doClick();
        }
      });

      addNewEntryItem.addActionListener(e -> {
        // New rows hold nulls in every column, and the view scrolls to the last row so the new
        // entry is visible.
        tableModel.addRow(new Object[tableModel.getColumnCount()]);
        table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
      });

      // Removes the selected rows as one undoable step. View rows become model rows, are sorted
      // ascending and removed from the highest down, so each removal leaves the lower indices
      // valid. For example, selected model rows 2, 5 and 7 are removed as 7, then 5, then 2.
      removeSelectedEntriesItem.addActionListener(e -> {

        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
          BalfLafManager.showAlert(_frame, "You must select an entry first", "Select an entry");
          return;
        }

        List<Object[]> removedRows = new ArrayList<>();
        List<Integer> removedRowIndexes = new ArrayList<>();
        List<Map<Integer, String>> removedComments = new ArrayList<>();

        // The model rows, removed from the highest down
        int[] modelRows = Arrays.stream(selectedRows).map(table::convertRowIndexToModel).sorted().toArray();
        for (int i = modelRows.length - 1; i >= 0; i--) {
          int row = modelRows[i];

          // Copy the existing row
          int columnCount = tableModel.getColumnCount();
          // A copy of each cell value is kept for undo before the row is removed from the model.
          Object[] rowData = new Object[columnCount];

          for (int j = 0; j < columnCount; j++) {
            rowData[j] = tableModel.getValueAt(row, j);
          }

          removedRows.add(rowData);
          removedRowIndexes.add(row);

          // Remove the row, its comments first so the views see the rest in place
          removedComments.add(table.removeCommentBankRow(row));
          // The row's comment bank entries are removed before the model row, matching the order
          // the views expect.
          tableModel.removeRow(row);
        }

        undoManager.addEdit(new AbstractUndoableEdit() {
          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            // Undo walks the lists backwards, reinserting rows 2, 5 and 7 in ascending order so
            // each lands back at its original index together with its comments; redo walks
            // forwards, removing 7, 5 and 2 again.
            for (int i = removedRows.size() - 1; i >= 0; i--) {
              table.insertCommentBankRow(removedRowIndexes.get(i), removedComments.get(i));
              tableModel.insertRow(removedRowIndexes.get(i), removedRows.get(i));
            }
            updateUndoMenuItem();
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            for (int i = 0; i < removedRowIndexes.size(); i++) {
              table.removeCommentBankRow(removedRowIndexes.get(i));
              tableModel.removeRow(removedRowIndexes.get(i));
            }
            updateUndoMenuItem();
          }

          @Override
          public String getPresentationName() {
            return "Remove Entries(s)";
          }
        });
        updateUndoMenuItem();
      });

      // For each selected column, the value in the last selected row is copied upward into every
      // selected row. For example, with rows 3 to 6 selected, row 6's value is written into rows
      // 6, 5, 4 and 3.
      duplicateUpMenuItem.addActionListener(e -> {
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[table.getSelectedRows().length - 1];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = table.getSelectedRows().length - 1; row >= 0; row--) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }

      });

      // The mirror of duplicate up: the first selected row's value is copied into each later
      // selected row of every selected column.
      duplicateDownMenuItem.addActionListener(e -> {
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[0];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = 1; row < table.getSelectedRows().length; row++) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }
      });

      conditionalFormatting.addActionListener(e -> {
        // The format rule editor works on exactly one column, which is passed with its column
        // data.
        if (table.getSelectedColumnCount() == 1) {
          hideReportPreviewPopup();
          String name = table.getColumnName(table.getSelectedColumn());
          FormatRuleEditor dlg = new FormatRuleEditor(this, name, table.getColumnData().get(table.getSelectedColumn()));
          dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          dlg.setSize(800, 500);
          dlg.setLocationRelativeTo(_this);
          dlg.setVisible(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must select a column", "Error");
        }
      });

      // Named reference to this window for the macro lambdas below, where this would be ambiguous.
      ReportBuilderMain owner = this;

      // Opens the macro editor. The environment made here is shared by the Table and Window
      // objects given to every macro this editor creates.
      macroEditorItem.addActionListener(e -> {
        hideReportPreviewPopup();

        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(3);

        // Add-as-macro asks for a name and a trigger type. A BUTTON macro becomes a Macros menu
        // item and is stored in macros, so saveFile persists it. A TABLE_CHANGED macro becomes a
        // model listener that runs on every UPDATE event and is not put into the macros map.
        ZPEMacroInterface.AddAsMacroButtonClickedListener addMacroListener = code -> {
          String name = JOptionPane.showInputDialog("Enter the macro name:", "");

          MacroTypeDialog dialog = new MacroTypeDialog(_frame);
          openDialog(dialog, 300, 200);

          if (dialog.isConfirmed()) {
            MacroTypeDialog.MacroType type = dialog.getSelectedType();

            if (type == MacroTypeDialog.MacroType.BUTTON) {
              try {
                BalfMenuBar.MenuItem b = new BalfMenuBar.MenuItem(name, menuBar);
                b.addActionListener(em -> {
                  try {
                    Map<String, ZPEType> vars = new HashMap<>();
                    vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
                    vars.put("Window", new WindowObject(environment, ZPEKit.getGlobalFunction(environment), this));
                    // Macros go through runMacro, which runs them on the background executor and
                    // drops a request while another macro is still running.
                    runMacro(code, vars);
                  } catch (Exception ex) {
                    BalfLafManager.showAlert(_frame, ex.getMessage(), "Error");
                  }
                });
                macrosMenu.add(b);
              } catch (Exception ex) {
                BalfLafManager.showAlert(owner, ex.getMessage(), "Error");
              }
              macros.put(name, code);
            } else if (type == MacroTypeDialog.MacroType.TABLE_CHANGED) {
              table.getModel().addTableModelListener(event -> {
                if (event.getType() == TableModelEvent.UPDATE) {
                  try {
                    Map<String, ZPEType> vars = new HashMap<>();
                    vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
                    vars.put("Window", new WindowObject(environment, ZPEKit.getGlobalFunction(environment), owner));
                    runMacro(code, vars);
                  } catch (Exception exc) {
                    BalfLafManager.showAlert(owner, exc.getMessage(), "Error");
                  }
                }
              });
            }
          }
        };

        // Save from the editor asks for the trigger type again. For BUTTON, it replaces the
        // listeners of the Macros menu component whose text matches the macro name and updates the
        // stored code. For TABLE_CHANGED, it adds another model listener alongside any earlier
        // ones.
        ZPEMacroInterface.SaveMacroButtonClickedListener saveMacroListener = (currentName, code) -> {

          MacroTypeDialog dialog = new MacroTypeDialog(_frame);
          openDialog(dialog, 300, 200);

          if (dialog.isConfirmed()) {
            MacroTypeDialog.MacroType type = dialog.getSelectedType();

            if (type == MacroTypeDialog.MacroType.BUTTON) {
              for (Component c : macrosMenu.getComponents()) {
                if (c instanceof BalfButton) {
                  BalfButton b = (BalfButton) c;
                  if (b.getText().equals(currentName)) {
                    for (ActionListener al : b.getActionListeners()) {
                      b.removeActionListener(al);
                    }

                    b.addActionListener(e3 -> {
                      try {
                        Map<String, ZPEType> vars = new HashMap<>();
                        vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
                        vars.put("Window", new WindowObject(environment, ZPEKit.getGlobalFunction(environment), owner));
                        runMacro(code, vars);
                      } catch (Exception ex) {
                        BalfLafManager.showAlert(owner, ex.getMessage(), "Error");
                      }
                    });
                    break;
                  }
                }
              }
              macros.put(currentName, code);
            } else if (type == MacroTypeDialog.MacroType.TABLE_CHANGED) {
              table.getModel().addTableModelListener(event -> {
                if (event.getType() == TableModelEvent.UPDATE) {
                  try {
                    Map<String, ZPEType> vars = new HashMap<>();
                    vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
                    vars.put("Window", new WindowObject(environment, ZPEKit.getGlobalFunction(environment), owner));
                    runMacro(code, vars);
                  } catch (Exception exc) {
                    BalfLafManager.showAlert(owner, exc.getMessage(), "Error");
                  }
                }
              });
            }
          }
        };

        // The first opening builds the interface with Table and Window objects and the current
        // macros map; later openings only toggle always-on-top to bring the existing window
        // forward.
        if (macroInterface == null) {
          macroInterface = new ZPEMacroInterface(environment, new ZPEObject[]{new TableObject(environment, ZPEKit.getGlobalFunction(environment), table), new WindowObject(environment, ZPEKit.getGlobalFunction(environment), owner)}, macros);
          macroInterface.addAddNewMacroButtonListener(addMacroListener);
          macroInterface.addSaveMacroButtonListener(saveMacroListener);
        }
        else {
          macroInterface.setAlwaysOnTop(true);
          macroInterface.setAlwaysOnTop(false);
        }

        // After the editor steps through a macro, the table is invalidated and repainted so
        // changes made by the macro show up.
        macroInterface.setTraverseAction(new Runnable() {
          @Override
          public void run() {
            table.invalidate();
            table.repaint();
          }
        });

        macroInterface.setVisible(true);
        macroInterface.setLocationRelativeTo(this);
      });

      // Rewrites the selected column in view order: "m" or "male" becomes "he" and "f" or "female"
      // becomes "she", ignoring case; any other value is left unchanged.
      sexToPronoun.addActionListener(e -> {
        int col = table.getSelectedColumn();
        for (int i = 0; i < table.getRowCount(); i++) {
          Object v = table.getValueAt(i, col);
          if (v != null) {
            if (v.toString().equalsIgnoreCase("m") || v.toString().equalsIgnoreCase("male")) {
              table.setValueAt("he", i, col);
            } else if (v.toString().equalsIgnoreCase("f") || v.toString().equalsIgnoreCase("female")) {
              table.setValueAt("she", i, col);
            }
          }
        }
      });

      // Maps subject pronouns to object pronouns in the selected column: he to him, she to her,
      // they to them, ignoring case, and leaves anything else alone.
      subjectPronounToObjectPronoun.addActionListener(e -> {
        int col = table.getSelectedColumn();
        for (int i = 0; i < table.getRowCount(); i++) {
          Object v = table.getValueAt(i, col);
          if (v != null) {
            if (v.toString().equalsIgnoreCase("he")) {
              table.setValueAt("him", i, col);
            } else if (v.toString().equalsIgnoreCase("she")) {
              table.setValueAt("her", i, col);
            } else if (v.toString().equalsIgnoreCase("they")) {
              table.setValueAt("them", i, col);
            }
          }
        }
      });

      setPrimaryKeyItem.addActionListener(e -> setPrimaryKey());

      generateChartOnColumnDataItem.addActionListener(e -> {
        hideReportPreviewPopup();
        // Charts the selected view column under its current header name.
        ColumnChartView.showChart(table, table.getSelectedColumn(), table.getColumnName(table.getSelectedColumn()));
      });

      generateChartOnRowDataItem.addActionListener(e -> {

        ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select the columns to generate a chart on:", this, table, true);
        dialog.setVisible(true);

        // A null result means the dialog was cancelled, so no chart is drawn.
        Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
        if (selectedColumns != null) {
          RowChartView.showChart(table, selectedColumns);
        }
      });

      recordViewMenuItem.addActionListener(e -> {
        hideReportPreviewPopup();
        RecordViewDialog rvd = new RecordViewDialog(this, table);
        rvd.setVisible(true);
        // The record view gets its 700x600 size after it has been made visible.
        rvd.setSize(new Dimension(700, 600));
      });

      websiteItem.addActionListener(e -> {
        try {
          HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
        } catch (URISyntaxException | IOException ex) {
          throw new RuntimeException(ex);
        }
      });

      showOutputViewerItem.addActionListener(e -> {
        // Each use builds a new viewer over the shared static list of output lines.
        outputViewer = new OutputViewer(outputLines);
        outputViewer.setVisible(true);
      });

      aboutItem.addActionListener(e -> {
        hideReportPreviewPopup();
        showAbout();
      });

      if (!BalfLafManager.getInstance().isSystemUI()) {

        // Generate Reports and Open Template Editor are also offered as title bar buttons, but
        // only in the custom UI, which has a title bar.
        BalfTitleBar.rightPanelButton generateReports = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/reports.png"))));
        generateReports.setToolTipText("Generate Reports");
        generateReports.addActionListener(e -> generateReports());
        getTitleBar().addRightButton(generateReports);

        BalfTitleBar.rightPanelButton openTemplateEditor = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/template.png"))));
        openTemplateEditor.setToolTipText("Open template editor");
        openTemplateEditor.addActionListener(e -> {
          String[] headers = new String[table.getColumnCount()];
          for (int i = 0; i < table.getColumnCount(); i++) {
            headers[i] = table.getColumnName(i);
          }
          openDialog(new ReportTemplateEditor(this, headers), 600, 400);
        });
        getTitleBar().addRightButton(openTemplateEditor);

      }

      cutItemContextItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
        table.deleteSelectedCells();
      });

      copyItemContextItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
      });

      // Deletes only the first selected row, converted to its model index, with its comment bank
      // entries removed first as in Remove Selected Entries.
      deleteItemContextItem.addActionListener(e -> {
        int selectedRow = table.getSelectedRow();
        if (selectedRow != -1) {
          int modelRow = table.convertRowIndexToModel(selectedRow);
          table.removeCommentBankRow(modelRow);
          ((DefaultTableModel) table.getModel()).removeRow(modelRow); // Remove selected row
        }
      });

      hideColumnContextItem.addActionListener(e -> {
        if (table.getSelectedColumnCount() > 0) {
          table.hideSelectedColumn();
          showAllHiddenColumnsItem.setEnabled(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must selected a column.", "Invalid column selection");
        }

      });

      // The popup check runs on both press and release because platforms differ in which of the
      // two events counts as the popup trigger.
      table.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          showPopup(e);
        }

        private void showPopup(MouseEvent e) {
          if (e.isPopupTrigger()) {
            // Select the row under the right-click
            int row = table.rowAtPoint(e.getPoint());

            // A right-click on a row selects just that row; a right-click below the last row
            // clears the selection.
            if (row >= 0 && row < table.getRowCount()) {
              table.setRowSelectionInterval(row, row); // Select only the right-clicked row
            } else {
              table.clearSelection(); // Deselect if right-clicked on empty space
            }

            popupMenu.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      });

      // Quick entry for combo box cells. Typing a digit n selects item n-1, so "2" picks the
      // second option, while 0 or a number beyond the list changes nothing. The key is consumed
      // either way so it never lands in the editor.
      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
          char keyChar = e.getKeyChar();

          if (Character.isDigit(keyChar)) {
            int selectedRow = table.getSelectedRow();
            int selectedCol = table.getSelectedColumn();

            if (selectedRow != -1 && selectedCol != -1) {
              table.editCellAt(selectedRow, selectedCol);
              Component editor = table.getEditorComponent();

              if (editor instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) editor;
                int index = Character.getNumericValue(keyChar);
                if (index > 0 && index <= comboBox.getItemCount()) {
                  comboBox.setSelectedIndex(index - 1);
                }

                comboBox.requestFocusInWindow();
                e.consume(); // Prevents the number from appearing in the editor or being typed into it
              }
            }
          } else if (Character.isAlphabetic(keyChar)) {
            String code = ("" + keyChar).toUpperCase();

            int selectedRow = table.getSelectedRow();
            int selectedCol = table.getSelectedColumn();

            if (selectedRow != -1 && selectedCol != -1) {
              table.editCellAt(selectedRow, selectedCol);
              Component editor = table.getEditorComponent();

              if (editor instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) editor;

                // Every item starting with the typed letter is selected in turn, so the last match
                // wins; with options Apple, Avocado and Banana, typing "a" leaves Avocado
                // selected.
                int index = 0;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                  Object item = comboBox.getItemAt(i);
                  if (item != null) {
                    String str = item.toString();
                    // Does the combo item start with the code?
                    if (str.toLowerCase().startsWith(code.toLowerCase())) {
                      comboBox.setSelectedIndex(index);
                    }
                  }
                  index++;
                }

                comboBox.requestFocusInWindow();
                e.consume(); // Prevents the letter from appearing in the editor or being typed into it
              }

            }
          }
        }
      });

      // Delete or Backspace clears every selected cell while no cell is being edited. Each cell's
      // old value goes into previousValueHolder just before it is set to null, so the synchronous
      // model update listener records the correct before value for each undo step. Meta
      // combinations are excluded so the delete-columns shortcut is not swallowed here.
      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {

          if (table.isEditing()) {
            return;
          }

          if (!e.isMetaDown() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            int[] selectedRows = table.getSelectedRows();
            int[] selectedCols = table.getSelectedColumns();

            for (int row : selectedRows) {
              for (int col : selectedCols) {
                previousValueHolder[0] = table.getValueAt(row, col);
                table.setValueAt(null, row, col);
              }
            }
            e.consume();
          }

        }
      });

      // When the selection settles, the table menu items are enabled to match it. In the custom UI
      // the footer shows the selected row's id, prefixed with "Filter Applied" while the shared
      // sorter has any row filter.
      table.getSelectionModel().addListSelectionListener(
          e -> {
            if (!e.getValueIsAdjusting()) {
              int selectedRow = table.getSelectedRow();
              int selectedCol = table.getSelectedColumn();

              // Update menu items

              editColumnData.setEnabled(selectedCol > -1);
              deleteSelectedColumnsItem.setEnabled(selectedCol != -1);
              removeSelectedEntriesItem.setEnabled(selectedRow != -1);
              duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 1);
              duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 1);

              // Update footer
              if (!BalfLafManager.getInstance().isSystemUI()) {
                if (selectedRow != -1) {
                  if (sorter.getRowFilter() == null) {
                    getFooter().setStatusText("🔑 " + table.getRowId(selectedRow));
                  } else {
                    getFooter().setStatusText("Filter Applied | " + "🔑 " + table.getRowId(selectedRow));
                  }
                }
              }
            }
          });

      // Installs the undo listeners once the table, model and menu items all exist.
      startUndoService();

      // A theme saved earlier through Choose a Theme is reapplied, and the menu item switches to
      // its remove wording; load errors are ignored.
      if (new File(themePath).exists()) {
        try {
          setTheme(UITheme.loadFromFile(themePath));
          chooseATheme.setText("Remove current Theme");
        } catch (Exception e) {
        }
      }

      // On Mac with the native menubar the custom bar is converted to a JMenuBar; otherwise it is
      // attached again, as it was near the start.
      if (HelperFunctions.isMac() && useMacMenuBar) {
        setJMenuBar(menuBar.toJMenuBar());
      } else {
        setMenu(menuBar);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      BalfLafManager.showAlert(_frame, t.toString(), "Startup error");
    }

    // Runs even after a caught startup error, so the window appears in whatever state setup
    // reached.
    setVisible(true);
    if (BalfLafManager.getInstance().isUsingExperimentalFeatures()) {
      addCustomMacApplicationMenuItems();
    }
  }

  /**
   * Matches a search query made of conditions joined by AND / OR.
   */
  private boolean matchesQuery(RowFilter.Entry<? extends TableModel, ? extends Integer> entry, String query) {
    // Split by OR first (lowest precedence)
    String[] orParts = query.split("(?i)\\s+OR\\s+");
    // OR has the lowest precedence: the query is split on OR first, and each part is true only if
    // all its AND clauses hold. For example, "Mark > 50 AND Set = A OR Name = Lee" matches rows
    // with Mark above 50 in set A, plus any row named Lee. Parentheses are not supported.
    for (String orPart : orParts) {
      // Each OR part may contain AND clauses
      boolean andResult = true;
      String[] andParts = orPart.split("(?i)\\s+AND\\s+");
      for (String andPart : andParts) {
        // The first failing clause ends that AND group early.
        if (!matchesCondition(entry, andPart.trim())) {
          andResult = false;
          break;
        }
      }
      if (andResult) {
        return true; // OR part matched
      }
    }
    return false;
  }

  /**
   * Match a single condition like: Column OP Value. Supported OPs: starts with, ends with, >=, <=, >, <, =, !
   */
  private boolean matchesCondition(RowFilter.Entry<? extends TableModel, ? extends Integer> entry, String condition) {
    // The lazy column group stops at the first " starts with ", so "Name starts with Jo" checks
    // column Name against "Jo" and matches "John" whatever the case.
    Matcher startsWithMatcher = Pattern.compile("^(.+?)\\s+(?i:starts with)\\s+(.+)$").matcher(condition);
    if (startsWithMatcher.matches()) {
      String columnName = startsWithMatcher.group(1).trim();
      String target = startsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = entry.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        // Columns are looked up by model column name, ignoring case; an unknown name makes the
        // condition false rather than raising an error.
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) {
        return false;
      }

      String cellText = entry.getStringValue(columnIndex).trim();
      return cellText.toLowerCase().startsWith(target.toLowerCase());
    }

    // Same shape as starts with, testing the end of the trimmed cell text instead.
    Matcher endsWithMatcher = Pattern.compile("^(.+?)\\s+(?i:ends with)\\s+(.+)$").matcher(condition);
    if (endsWithMatcher.matches()) {
      String columnName = endsWithMatcher.group(1).trim();
      String target = endsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = entry.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) {
        return false;
      }

      String cellText = entry.getStringValue(columnIndex).trim();
      return cellText.toLowerCase().endsWith(target.toLowerCase());
    }

    // Regex to extract column name, operator, and value with support for >= and <=

    Matcher matcher = Pattern.compile("^(.+?)\\s*(>=|<=|>|<|=|!)\\s*(.+)$").matcher(condition);

    // The lazy column group takes text up to the first operator character, and at that position
    // ">=" and "<=" are tried before ">" and "<". So "Mark>=50" parses as Mark, >=, 50, and "!"
    // means not equal, as in "Grade ! C".
    if (!matcher.matches()) {
      return false; // Malformed condition
    }

    String columnName = matcher.group(1).trim();
    String operator = matcher.group(2).trim();
    String target = matcher.group(3).trim();

    // Get column index by name (case-insensitive)
    int columnIndex = -1;
    TableModel model = entry.getModel();
    for (int i = 0; i < model.getColumnCount(); i++) {
      if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
        columnIndex = i;
        break;
      }
    }

    if (columnIndex == -1) {
      return false; // Column not found
    }

    // Get cell value from entry
    String cellText = entry.getStringValue(columnIndex).trim();

    // Try numeric comparison if possible
    Double cellNumber = tryParseDouble(cellText);
    // The comparison is numeric only when both the cell and the target parse as numbers, so "7.0"
    // = "7" holds because both become 7.0.
    Double targetNumber = tryParseDouble(target);

    if (cellNumber != null && targetNumber != null) {
      switch (operator) {
        case ">":
          return cellNumber > targetNumber;
        case ">=":
          return cellNumber >= targetNumber;
        case "<":
          return cellNumber < targetNumber;
        case "<=":
          return cellNumber <= targetNumber;
        case "=":
          return cellNumber.equals(targetNumber);
        case "!":
          return !cellNumber.equals(targetNumber);
      }
    }

    // Non-numeric fallback (string matching)
    switch (operator) {
      // For text, only = and ! apply, ignoring case; ordering operators on text fall through and
      // the condition is false.
      case "=":
        return cellText.equalsIgnoreCase(target);
      case "!":
        return !cellText.equalsIgnoreCase(target);
    }

    return false; // Invalid or unsupported operation for non-numeric values
  }

  /**
   * Try parse double.
   *
   * @param value the value
   * @return the double
   */
  private Double tryParseDouble(String value) {
    // Returns null instead of throwing for non-numeric or empty text, which sends matchesCondition
    // to its text comparison; forms such as "1e3" still parse.
    try {
      return Double.parseDouble(value);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Add custom mac application menu items.
   */
  private void addCustomMacApplicationMenuItems() {
    // Does nothing off Mac. The items are added through a 750 ms one-shot Swing timer, which
    // delays them until after the window has been shown.
    if (!HelperFunctions.isMac()) {
      return;
    }

    macOS.setAllowMenuMutation(true);
    Timer timer = new Timer(750, e -> {
      macOS.addApplicationMenuSeparator();
      macOS.addApplicationMenuItem("Go to author-site.example", () -> {
        try {
          HelperFunctions.openWebsite("https://www.author-site.example/projects/zpe/");
        } catch (Exception ex) {
          BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
        }
      });
      macOS.addApplicationMenuItem("Contact Alex Morgan", () -> {
        try {
          HelperFunctions.openWebsite("https://www.author-site.example/contact/");
        } catch (Exception ex) {
          BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
        }
      });

      macOS.addApplicationMenuSeparator();
    });

    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Update recent files.
   */
  private void updateRecentFiles() {
    // Both recent file menus are emptied and rebuilt from the manager's current list, so repeated
    // calls never duplicate entries.
    recentItems.removeAll();
    recentFiles.removeAll();
    for (String filePath : recentFilesManager.getRecentFiles()) {
      BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(filePath, menuBar);
      MenuItem menuItem = new MenuItem(filePath);

      item.addActionListener(e -> {
        // Picking an entry records it again and opens it; openFile itself also records the path
        // and rebuilds these menus.
        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
      });

      menuItem.addActionListener(e -> {
        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
      });
      recentFiles.add(item);
      recentItems.add(menuItem);
    }
  }

  /**
   * Sets each item's enabled state and label from the undo manager. The manager's "Undo " prefix
   * is stripped and added again, so an edit named Cell Edit shows as "Undo Cell Edit". The null
   * checks cover calls made before the items exist.
   */
  private void updateUndoMenuItem() {
    if (undoMenuItem == null) {
      return;
    }

    if (undoManager.canUndo()) {
      undoMenuItem.setEnabled(true);
      undoMenuItem.setText("Undo " + undoManager.getUndoPresentationName().replace("Undo ", ""));
    } else {
      undoMenuItem.setEnabled(false);
      undoMenuItem.setText("Undo");
    }

    if (redoMenuItem == null) {
      return;
    }

    if (undoManager.canRedo()) {
      redoMenuItem.setEnabled(true);
      redoMenuItem.setText("Redo " + undoManager.getRedoPresentationName().replace("Redo ", ""));
    } else {
      redoMenuItem.setEnabled(false);
      redoMenuItem.setText("Redo");
    }
  }

  /**
   * Single worker thread for runMacro, so macros run off the event dispatch thread and one after
   * another.
   */
  private final ExecutorService macroExecutor = Executors.newSingleThreadExecutor();
  private boolean suppressMacroEvents = false;
  /**
   * Set while a macro runs; runMacro's compare-and-set drops new requests until the running one
   * finishes.
   */
  private final AtomicBoolean macroRunning = new AtomicBoolean(false);

  /**
   * Start undo service.
   */
  private void startUndoService() {
    // A key or mouse press on the table stores the selected cell's current value before any
    // editing starts. The model listener below reads that value as the before state when the
    // change arrives.
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row != -1 && col != -1) {
          previousValueHolder[0] = table.getValueAt(row, col);
        }
      }
    });

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row != -1 && col != -1) {
          previousValueHolder[0] = table.getValueAt(row, col);
        }
      }
    });

    // Records an undoable Cell Edit for a single-cell UPDATE at valid model coordinates, only
    // while monitorForUndo is set and only when the value really changed. Whole-row events, whose
    // column is -1, and header events are skipped. For example, editing "B" to "C" stores before B
    // and after C, and undo writes B back.
    tableModel.addTableModelListener(e -> {
      if (e.getType() == TableModelEvent.UPDATE) {

        int row = e.getFirstRow();
        int col = e.getColumn();

        if (monitorForUndo && row >= 0 && col >= 0 && row < tableModel.getRowCount() && col < tableModel.getColumnCount()) {
          Object newValue = tableModel.getValueAt(row, col);
          Object oldValue = previousValueHolder[0];

          if (!Objects.equals(oldValue, newValue)) {
            undoManager.addEdit(new AbstractUndoableEdit() {
              final Object before = oldValue;
              final Object after = newValue;

              @Override
              public void undo() throws CannotUndoException {
                super.undo();
                // Replaying an edit turns monitoring off so the write does not record a fresh undo
                // step of its own.
                monitorForUndo = false;
                tableModel.setValueAt(before, row, col);
                monitorForUndo = true;
              }

              @Override
              public void redo() throws CannotRedoException {
                super.redo();
                monitorForUndo = false;
                tableModel.setValueAt(after, row, col);
                monitorForUndo = true;
              }

              @Override
              public String getPresentationName() {
                return "Cell Edit";
              }
            });

            updateUndoMenuItem();
          }
        }
      }
    });

    InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = table.getActionMap();

    // Keyboard undo and redo in the table behave exactly like the Edit menu items and refresh
    // their labels.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Undo");
    am.put("Undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
        updateUndoMenuItem();
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Redo");
    am.put("Redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
        updateUndoMenuItem();
      }
    });

    // Undo and Redo start disabled, as nothing has been done yet
    updateUndoMenuItem();
  }

  /**
   * Package visible so PasteUndoableEdit can reach it through its window reference; every place
   * that clears it sets it back to true when done.
   */
  boolean monitorForUndo = true;
  /**
   * A single shared slot for the value a cell held before its next edit, written by the press
   * listeners and the delete handler and read by the model listener.
   */
  private final Object[] previousValueHolder = new Object[1];

  /**
   * After a successful save the recent list records currentFile, which saveFile may have changed
   * to a .pdb path, rather than the path that was chosen.
   */
  private void saveAs() {
    File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"), new Color(40, 75, 99), Color.white, "eTraxion", null);

    if (selectedFile != null) {
      String fullPath = selectedFile.getAbsolutePath();
      if (saveFile(fullPath)) {
        recentFilesManager.addRecentFile(currentFile);
        updateRecentFiles();
        BalfLafManager.showAlert(_frame, "Successfully saved file.", "Success");
      }
    }
  }

  private void editeTraxionSettings() {
    try {
      // The dialog edits gui.properties on disk; afterwards guiProperties is read again so later
      // setProperty calls build on the edited values.
      BalfPropertiesManager dialog = new BalfPropertiesManager(this, HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties"), new File(eTraxion.INSTALL_PATH + "/gui.properties"));
      openDialog(dialog, 800, 500);
      guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
    } catch (IOException ex) {
      BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the eTraxion properties file.", "Error");
    }
  }

  /**
   * If there are changes and the user confirms, the file is saved to currentFile or through Save
   * As; otherwise it exits without saving. In both cases the process ends here.
   */
  private void exitEvent() {
    // Prompt for saving changes
    if (table.hasChanges()) {
      boolean result = BalfLafManager.showConfirm(this, "Do you want to save your changes?", "Save Changes");

      if (result) {

        if (currentFile != null) {
          saveFile(currentFile);
        } else {
          saveAs();
        }
      }
    }
    System.exit(0);
  }

  /**
   * Builds the About text from this program's build version, date and time and those of the ZPE
   * runtime, and shows it with a website button and the 200-pixel logo.
   */
  private void showAbout() {
    String msg = "";
    msg += "eTraxion version 1.1.3." + (eTraxion.getBuildVersion()) + " [Cotton]\n";
    msg += "Built on: " + eTraxion.getBuildDate() + " at " + eTraxion.getBuildTime() + "\n";
    msg += "Copyright Alex Morgan 2025 - 2026\n";
    msg += "\n";
    msg += "Powered by: \n";
    msg += "ZPE version 1.14.7." + (ZPE.getBuildVersion()) + " [Bishopgate]\n";
    msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
    msg += "Copyright Alex Morgan 2011 - 2026";
    msg += "\n\nFor more information visit\nhttps://www.author-site.example/projects/education/etraxion/";

    BalfButton btnVisitWebsiteButton = new BalfButton("Visit website", 15);
    btnVisitWebsiteButton.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
      } catch (Exception ex) {
        BalfLafManager.showAlert(_frame, "Could not open the author-site.example website", "Failure");
      }
    });

    openDialog(new BalfAboutDialog(this, "eTraxion", msg, btnVisitWebsiteButton, logoMain, new Color(40, 75, 99), Color.white), 600, 600);
  }

  private void switchOnDarkMode() {
    BalfLafManager.getInstance().toggleDarkMode(true);
  }

  private void switchOffDarkMode() {
    BalfLafManager.getInstance().toggleDarkMode(false);
  }

  /**
   * Generate reports.
   */
  void generateReports() {
    // The preview popup is hidden first so it does not cover the dialogs.
    hideReportPreviewPopup();
    // Ask for the location of the generated document
    File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"), new Color(40, 75, 99), Color.white, "eTraxion", null);

    if (selectedFile != null) {
      String fullPath = selectedFile.getAbsolutePath();
      // After a .docx path is chosen, the user picks the columns to include; a null selection
      // means the dialog was cancelled.
      ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, table, true);
      dialog.setVisible(true);

      Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
      if (selectedColumns != null) {
        // The Word file is written with the current template and then opened in the desktop's
        // default application where supported; open errors are ignored.
        ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns, table.getColumnData());
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().open(new File(fullPath));
          } catch (IOException e) {
          }
        }
      } else {
        BalfLafManager.showAlert(_frame, "No columns were picked.", "Failure");
      }
    }
  }

  /**
   * One undo step for a whole paste, holding the before and after value of each changed cell as
   * returned by pasteClipboardIntoTable.
   */
  private static class PasteUndoableEdit extends AbstractUndoableEdit {

    private final DataTable table;
    private final List<DataTable.CellChange> changes;
    private ReportBuilderMain rb;

    PasteUndoableEdit(DataTable table, List<DataTable.CellChange> changes, ReportBuilderMain rb) {
      this.table = table;
      this.changes = changes;
      this.rb = rb;
    }

    @Override
    public void undo() throws CannotUndoException {
      super.undo();
      apply(false);
    }

    @Override
    public void redo() throws CannotRedoException {
      super.redo();
      apply(true);
    }

    /**
     * Writes each change's before value for undo, or its after value for redo, straight into the
     * model in list order. Monitoring is switched off so these writes are not recorded again, and
     * the finally block turns it back on even if a write throws.
     */
    private void apply(boolean redo) {
      TableModel model = table.getModel();
      rb.monitorForUndo = false;
      try {
        for (DataTable.CellChange change : changes) {
          model.setValueAt(redo ? change.after : change.before, change.row, change.col);
        }
      } finally {
        rb.monitorForUndo = true;
      }
    }

    @Override
    public String getPresentationName() {
      return "Paste";
    }
  }

  /**
   * Shows the linked report for the selected view row, or the text "No row selected". The
   * ReportView is created once and then only updated, and updateReporter keeps it current as the
   * selection changes.
   */
  private void openReportView() {
    String report = "No row selected";
    if (table.getSelectedRow() > -1) {
      report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
    }

    if (linkedReporter == null) {
      linkedReporter = new ReportView(this, report);
      linkedReporter.setVisible(true);
    } else {
      linkedReporter.setContent(report);
      linkedReporter.setVisible(true);
    }
  }

  /**
   * Replaces both the Macros menu and the macros map with the rows of the database's macros table,
   * using the macro_id and code columns. If the query fails, for example because the table does
   * not exist, the error is printed and both stay empty.
   */
  private void loadMacros(Connection dbConn) {
    macrosMenu.removeAll();
    macros.clear();
    try (Statement stmt = dbConn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM macros")) {
      ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(3);
      while (rs.next()) {
        String macroName = rs.getString("macro_id");
        String code = rs.getString("code");

        BalfMenuBar.MenuItem b = new BalfMenuBar.MenuItem(macroName, menuBar);

        b.addActionListener(e -> {
          try {
            Map<String, ZPEType> vars = new HashMap<>();
            vars.put("Table", new TableObject(environment, ZPEKit.getGlobalFunction(environment), table));
            vars.put("Window", new WindowObject(environment, ZPEKit.getGlobalFunction(environment), this));

            // Macros loaded from a file run synchronously on the event dispatch thread, not
            // through runMacro's single-macro executor.
            ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
          } catch (Exception ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Error");
          }
        });
        macrosMenu.add(b);

        macros.put(macroName, code);
      }
    } catch (SQLException e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * A cancelled chooser returns null and nothing is opened.
   */
  private void openFrom() {
    File selectedFile = BalfFileChooser.showOpenDialog(this, "Open eTraxion Database", new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"), new Color(40, 75, 99), Color.white, "eTraxion", null);

    if (selectedFile != null) {
      openFile(selectedFile.getAbsolutePath());
    }
  }

  /**
   * A missing path returns quietly. A .db file is loaded directly and clears any password. A .pdb
   * file asks for a password, decrypts it into tmp.db in the install folder with the password
   * padded to 16, loads from there and deletes the temporary file in a finally block. It keeps the
   * password so saving writes it back encrypted.
   */
  void openFile(String filePath) {
    if (!new File(filePath).exists()) {
      return;
    }
    String name = null;
    try {
      if (filePath.endsWith(".db")) {
        try (Connection conn = eTraxionHelperFunctions.getConnection(filePath)) {
          eTraxionHelperFunctions.initialiseDatabase(conn);
          loadMacros(conn);
          // The loader fills the model and the table and returns the stored table name, which
          // becomes the title bar label.
          name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
          password = null;
        }
      } else if (filePath.endsWith(".pdb")) {
        String tmpPassword = "";
        PasswordEntryDialog dialog = new PasswordEntryDialog(null);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
          tmpPassword = dialog.getPassword();
        } else {
          // Cancelling the password prompt abandons the open before anything is read.
          return;
        }

        File tmpFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");
        try {
          byte[] content = FileHelperFunctions.readFile(filePath);
          byte[] decrypted = (byte[]) HelperFunctions.readEncryptedObject(content, HelperFunctions.padString(tmpPassword, 16));
          FileHelperFunctions.writeByteFile(tmpFile.getAbsolutePath(), decrypted);

          try (Connection conn = eTraxionHelperFunctions.getConnection(tmpFile.getAbsolutePath())) {
            eTraxionHelperFunctions.initialiseDatabase(conn);
            loadMacros(conn);
            name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
            password = tmpPassword;
          }
        } finally {
          if (tmpFile.exists()) {
            tmpFile.delete();
          }
        }
      } else {
        // Any other extension is refused with an alert, and the current table is left untouched.
        BalfLafManager.showAlert(_frame, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.");
        return;
      }

      table.autoResizeColumnWidths();
      table.removeToLastRow();

      if (name != null && getTitleBar() != null) {
        getTitleBar().setLabelText(name);
      }

      // A watcher thread is started on the file's parent folder for this file.
      FileWatcherThread watcher = new FileWatcherThread(Paths.get(new File(filePath).getParent()), filePath);
      watcher.start();

      // Update recent files
      recentFilesManager.addRecentFile(filePath);
      // Hidden-column state from the previous file is cleared and its menu items disabled, since
      // the new file shows all columns.
      updateRecentFiles();

      hideColumnContextItem.setEnabled(false);
      hideColumnItem.setEnabled(false);
      showAllHiddenColumnsItem.setEnabled(false);

      table.clearHiddenColumns();
      table.reload();

      // currentFile is set only after every earlier step succeeds; any exception leaves the
      // previous value and is shown in an alert.
      currentFile = filePath;
    } catch (Exception e) {
      // Handle file reading error here
      BalfLafManager.showAlert(this, "Error opening file: " + e.getMessage(), "Error opening file.");
    }
  }

  /**
   * The dialog opens with the current key columns preselected by index; a cancelled or empty
   * choice leaves the key unchanged, otherwise the picked column names replace it.
   */
  private void setPrimaryKey() {
    ArrayList<Integer> selected = new ArrayList<>();

    for (String s : table.getPrimaryKeyColumns()) {
      selected.add(table.findColumn(s));
    }

    ColumnSelectionDialog c = new ColumnSelectionDialog("Select the keys to compose the unique key from:", this, table, selected, false);
    c.setVisible(true);
    ArrayList<String> selectedColumns = new ArrayList<>();
    if (c.getSelectedColumns() != null && !c.getSelectedColumns().isEmpty()) {
      for (Map.Entry<Integer, String> col : c.getSelectedColumns().entrySet()) {
        selectedColumns.add(col.getValue());
      }
      table.setPrimaryKeyColumns(selectedColumns, false);
    }
  }

  /**
   * Save file boolean.
   *
   * @param fullPath the full path
   * @return the boolean
   */
  boolean saveFile(String fullPath) {
    // A table without columns is not saved. If there is no primary key yet, the user is asked to
    // choose one before writing.
    if (table.getColumnData().isEmpty()) {
      BalfLafManager.showAlert(_frame, "Error saving the file as there is nothing in it.", "Error saving file");
      return false;
    }

    if (table.getPrimaryKeyColumns() == null || table.getPrimaryKeyColumns().isEmpty()) {
      // Set the primary key
      setPrimaryKey();
    }

    File targetFile = new File(fullPath);
    // Data is first written to a temporary database beside the target, or to tmp.db in the install
    // folder when encrypting, so a failed write does not damage the existing file.
    File tempFile = new File(fullPath + ".tmp"); // Always save to temp file first
    if (password != null) {
      tempFile = new File(eTraxion.INSTALL_PATH + "/tmp.db"); // Unencrypted temp file before encryption
    }

    if (tempFile.exists()) {
      // A leftover temporary file from an earlier attempt is deleted, so the rebuild starts from
      // an empty database.
      tempFile.delete(); // Remove any stale temp if present
    }

    try (Connection conn = eTraxionHelperFunctions.getConnection(tempFile.getAbsolutePath())) {
      eTraxionHelperFunctions.initialiseDatabase(conn);

      // Writes the full table, including hidden columns, under the title bar label as its name,
      // and then saves the macros and the template setting.
      eTraxionHelperFunctions.saveCellsTableFullRebuild(getTitleBar().getLabelText(), table, conn, table.getFullColumnData());

      eTraxionHelperFunctions.saveMacros(conn, macros);
      eTraxionHelperFunctions.saveSetting(conn, "template", template);
    } catch (SQLException e) {
      // Handle any exceptions that may occur during the save operation
      BalfLafManager.showAlert(_frame, "SQL exception " + e.getMessage(), "Error saving file.");
      return false;
    }

    // Detect if we need to encrypt the file we are saving to
    if (password != null) {
      // With a password, the plain temporary database is read, encrypted and written to the path
      // with ".db" replaced by ".pdb", and the plain copy is deleted whether or not this succeeds.
      // For example, "reports.db" is written as "reports.pdb", while a path already ending in .pdb
      // is kept as it is.
      try {
        byte[] content = FileHelperFunctions.readFile(tempFile.getAbsolutePath());
        byte[] encrypted = HelperFunctions.writeEncryptedObject(content, HelperFunctions.padString(password, 16));
        FileHelperFunctions.writeByteFile(fullPath.replace(".db", ".pdb"), encrypted);

        tempFile.delete(); // Remove the unencrypted temp file
        currentFile = fullPath.replace(".db", ".pdb");
        table.clearUpdatedRows();
        return true;
      } catch (Exception e) {
        tempFile.delete();
        BalfLafManager.showAlert(_frame, "Could not write the protected file: " + e.getMessage(), "Error saving file");
        return false;
      }
    } else {
      try {
        // Without a password, the temporary file replaces the target with an atomic move; where
        // the file system refuses that, a plain replacing move is tried, and on failure the
        // original file is left in place.
        Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception atomicFailed) {
        try {
          // Fallback if atomic move not supported
          Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
          BalfLafManager.showAlert(_frame, "Could not replace the old file: " + e.getMessage(), "Error saving file");
          return false;
        }
      }
    }
    // Once a save succeeds, the table's record of changed rows is cleared.
    currentFile = fullPath;
    table.clearUpdatedRows();
    return true;
  }

  /**
   * Keeps the two helper windows in step with the selection. The map preview appears only when
   * previews are on and the selected cell's editor wraps a MapComboBox or BankComboBox; every
   * other case hides it. The linked report, once opened, is refreshed for the selected row.
   */
  private void updateReporter() {

    int selectedRow = table.getSelectedRow();
    int selectedCol = table.getSelectedColumn();

    if (selectedRow != -1 && selectedCol != -1 && showMapPreview != null && showMapPreview.isSelected()) {
      // Get the cell editor for the selected cell
      TableColumn column = table.getColumnModel().getColumn(selectedCol);
      // The editor comes from the selected view column, and the same index is used to look up its
      // DataColumn.
      TableCellEditor editor = column.getCellEditor();

      if (editor instanceof DefaultCellEditor) {
        Component comp = ((DefaultCellEditor) editor).getComponent();

        if (comp instanceof DataTable.MapComboBox || comp instanceof DataTable.BankComboBox) {
          JComboBox<String> comboBox = (JComboBox<String>) comp;

          int selected = -1;

          DataTable.DataColumn d = table.getColumnData().get(selectedCol);
          ZPEMap data = (ZPEMap) d.getJsonData();

          for (int i = 0; i < data.size(); i++) {
            try {
              // Finds the combo item equal to the cell's text, within the first data.size() items;
              // a null cell or an item that cannot be compared is skipped, and selected stays -1
              // when nothing matches.
              String v = Objects.requireNonNull(table.getValueAt(selectedRow, selectedCol)).toString();

              if (comboBox.getItemAt(i).equals(v)) {
                selected = i;
                break;
              }
            } catch (Exception e) {

            }
          }
          // This is a MapComboBox

          HashMap<String, String> colData = new HashMap<>();

          // Each option key is mapped to its template text expanded for the selected row, so the
          // preview shows the final wording of every choice.
          HashMap<Integer, ZPEType> parsedColumnData = ReportGenerator.parseColumnData(table.getColumnData());

          for (ZPEType s : data) {
            colData.put(s.toString(), ReportGenerator.parseTemplate(data.get(s).toString(), table, table.getSelectedRow(), parsedColumnData));
          }

          // Show the FloatingOptionsWindow
          if (floatingOptionsWindow == null) {
            // The MapViewSelector is created once and later only given new options and a new
            // selection.
            floatingOptionsWindow = new MapViewSelector(this, table, colData, selected);
          } else {
            floatingOptionsWindow.setOptions(colData, selected);
          }
          floatingOptionsWindow.setVisible(true);
          floatingOptionsWindow.setAlwaysOnTop(true);
        } else {
          if (floatingOptionsWindow != null) {
            floatingOptionsWindow.setVisible(false);
          }
        }
      } else {
        if (floatingOptionsWindow != null) {
          floatingOptionsWindow.setVisible(false);
        }
      }
    } else {
      if (floatingOptionsWindow != null) {
        floatingOptionsWindow.setVisible(false);
      }
    }

    if (linkedReporter != null) {
      String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
      if (linkedReporter != null) {
        linkedReporter.setContent(report);
        if (!linkedReporter.isVisible()) {
          linkedReporter.setVisible(true);
        }
      }
    }

  }

  /**
   * This function saves the properties to disk.
   *
   * @param props the props
   */
  public void saveGUISettings(Properties props) {
    // Writes gui.properties only when propertiesChanged is set, and leaves the flag set
    // afterwards; write errors are only logged.
    if (propertiesChanged) {
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      try (OutputStream output = new FileOutputStream(path)) {
        // save properties to the install folder
        props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");

      } catch (Exception e) {
        ZPE.log("Error saving GUI settings. " + e.getMessage());
      }
    }
  }

  /**
   * This function is called before the program closes and saves the current properties.
   */
  public void closeUp() {
    // Stores the normal frame size and position as decimal text, for example "600.0", plus whether
    // the window is maximised, and then writes the settings file.
    setProperty("HEIGHT", "" + _frame.getNormalFrameSize().getHeight());
    setProperty("WIDTH", "" + _frame.getNormalFrameSize().getWidth());
    setProperty("XPOS", "" + _frame.getNormalFrameLocation().getX());
    setProperty("YPOS", "" + _frame.getNormalFrameLocation().getY());

    if (isMaximised()) {
      setProperty("MAXIMISED", "true");
    } else {
      setProperty("MAXIMISED", "false");
    }
    saveGUISettings(guiProperties);
  }

  /**
   * Updates the value of the property locally. To commit the changes, you must call saveGUISettings([properties file]).
   *
   * @param name  the name
   * @param value the value
   */
  public void setProperty(String name, String value) {
    guiProperties.setProperty(name, value);
    propertiesChanged = true;
  }

  /**
   * The preview is a transparent JWindow that cannot take focus, so keyboard focus stays in the
   * table while it is shown. Its rounded white panel and scrolling HTML pane are built only once.
   */
  private void showReportPreviewPopup(String report, Point screenLocation) {
    if (hoverReportPreviewWindow == null) {
      hoverReportPreviewWindow = new JWindow(this);
      hoverReportPreviewWindow.setFocusableWindowState(false);
      hoverReportPreviewWindow.setAlwaysOnTop(false);
      hoverReportPreviewWindow.setBackground(new Color(0, 0, 0, 0));

      JPanel roundedPanel = new JPanel(new BorderLayout()) {
        @Override
        protected void paintComponent(Graphics g) {
          Graphics2D g2 = (Graphics2D) g.create();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          int arc = 18;
          g2.setColor(Color.WHITE);
          // Fill and outline are drawn one pixel inside the panel so the rounded border is not
          // clipped at the right and bottom edges.
          g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.setColor(new Color(200, 200, 200));
          g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.dispose();
        }
      };
      roundedPanel.setOpaque(false);
      roundedPanel.setBorder(BorderFactory.createEmptyBorder(14, 18, 18, 22));

      hoverReportPreviewPane = new JEditorPane();
      hoverReportPreviewPane.setContentType("text/html");
      hoverReportPreviewPane.setEditable(false);
      hoverReportPreviewPane.setOpaque(false);
      hoverReportPreviewPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      hoverReportPreviewPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      hoverReportPreviewPane.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));

      JScrollPane scrollPane = new JScrollPane(hoverReportPreviewPane);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.getVerticalScrollBar().setOpaque(false);
      scrollPane.getHorizontalScrollBar().setOpaque(false);
      scrollPane.setPreferredSize(new Dimension(520, 170));
      roundedPanel.add(scrollPane, BorderLayout.CENTER);

      hoverReportPreviewWindow.setContentPane(roundedPanel);
    }

    hoverReportPreviewPane.setText(toHtmlReportPreview(report));
    // Resetting the caret scrolls the preview back to the top of each new report.
    hoverReportPreviewPane.setCaretPosition(0);

    hoverReportPreviewWindow.pack();
    // Size follows the content with padding, limited to 360 to 560 pixels wide and 90 to 260 high.
    // A 300x40 report therefore gives a 360x90 window, and a very long one is capped at 260 pixels
    // high and scrolls.
    int preferredWidth = Math.min(560, Math.max(360, hoverReportPreviewPane.getPreferredSize().width + 40));
    int preferredHeight = Math.min(260, Math.max(90, hoverReportPreviewPane.getPreferredSize().height + 36));
    hoverReportPreviewWindow.setSize(preferredWidth, preferredHeight);

    // The popup sits 16 pixels right of and below the anchor, and flips to the left or above when
    // it would leave the screen. For example, on a screen 1920 pixels wide, an anchor at x=1800
    // with a 400-pixel popup is placed at 1800-400-16=1384.
    int x = screenLocation.x + 16;
    int y = screenLocation.y + 16;
    GraphicsConfiguration gc = getGraphicsConfiguration();
    if (gc != null) {
      Rectangle screenBounds = gc.getBounds();
      Dimension popupSize = hoverReportPreviewWindow.getSize();
      if (x + popupSize.width > screenBounds.x + screenBounds.width) {
        x = screenLocation.x - popupSize.width - 16;
      }
      if (y + popupSize.height > screenBounds.y + screenBounds.height) {
        y = screenLocation.y - popupSize.height - 16;
      }
    }
    hoverReportPreviewWindow.setLocation(x, y);
    hoverReportPreviewWindow.setVisible(true);
  }

  /**
   * Safe to call before any preview exists; it only hides the window and keeps it for reuse.
   */
  private void hideReportPreviewPopup() {
    if (hoverReportPreviewWindow != null) {
      hoverReportPreviewWindow.setVisible(false);
    }
  }

  /**
   * Plain text reports are escaped with & first so the entities added afterwards are not escaped
   * again, and line breaks become <br>. For example, "a<b" on one line and "c" on the next becomes
   * "a&lt;b<br>c". A report that already starts with <html is inserted as it is.
   */
  private String toHtmlReportPreview(String report) {
    if (report == null) {
      report = "";
    }
    boolean alreadyHtml = report.trim().toLowerCase().startsWith("<html");
    if (!alreadyHtml) {
      report = report.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
    return "<html><body style='font-family:\"Instrument Sans\", sans-serif; font-size:12px; color:#2b2b2b; margin:0; padding:0;'>"
        + "<div style='line-height:1.35;'>" + report + "</div>"
        + "</body></html>";
  }

  /**
   * Run a ZPE macro on a background thread; only one macro runs at a time.
   */
  private void runMacro(String code, Map<String, ZPEType> vars) {
    // If a macro is still running, the new request is dropped without any message. Otherwise the
    // flag is set and the code runs on the single worker thread. Errors are shown through
    // invokeLater on the event dispatch thread, and the finally block clears the flag whether the
    // macro succeeds or fails.
    if (!macroRunning.compareAndSet(false, true)) {
      return; // Another macro is currently running
    }

    macroExecutor.submit(() -> {
      try {
        ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
      } catch (Exception e) {
        SwingUtilities.invokeLater(() -> BalfLafManager.showAlert(_frame, e.getMessage(), "Error"));
      } finally {
        macroRunning.set(false);
      }
    });
  }

}
