// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.dialogs;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.Color;
import java.awt.Component;
import java.io.File;

/**
 * File and folder choosers. Each returns the chosen file, or null when the user cancels.
 */
public class BalfFileChooser {

  /**
   * Asks for a file to open.
   *
   * @param parent         the parent
   * @param title          the title
   * @param filter         the file filter, or null
   * @param background     the background (the chooser keeps its own look)
   * @param foreground     the text colour (the chooser keeps its own look)
   * @param appName        the application name
   * @param startDirectory the folder to start in, or null for the default
   * @return the file, or null
   */
  public static File showOpenDialog(Component parent, String title, FileNameExtensionFilter filter, Color background, Color foreground, String appName, File startDirectory) {
    JFileChooser chooser = chooser(title, filter, startDirectory);
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return chooser.getSelectedFile();
  }

  /**
   * Asks for a file to save to. When the typed name lacks the filter's extension, it is added.
   *
   * @param parent         the parent
   * @param title          the title
   * @param filter         the file filter, or null
   * @param background     the background (the chooser keeps its own look)
   * @param foreground     the text colour (the chooser keeps its own look)
   * @param appName        the application name
   * @param startDirectory the folder to start in, or null for the default
   * @return the file, or null
   */
  public static File showSaveDialog(Component parent, String title, FileNameExtensionFilter filter, Color background, Color foreground, String appName, File startDirectory) {
    JFileChooser chooser = chooser(title, filter, startDirectory);
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    File file = chooser.getSelectedFile();
    if (filter != null && !filter.accept(file)) {
      file = new File(file.getPath() + "." + filter.getExtensions()[0]);
    }
    return file;
  }

  /**
   * Asks for a folder.
   *
   * @param parent     the parent
   * @param title      the title
   * @param background the background (the chooser keeps its own look)
   * @param foreground the text colour (the chooser keeps its own look)
   * @param appName    the application name
   * @return the folder, or null
   */
  public static File showFolderDialog(Component parent, String title, Color background, Color foreground, String appName) {
    JFileChooser chooser = chooser(title, null, null);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showDialog(parent, "Select") != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return chooser.getSelectedFile();
  }

  private static JFileChooser chooser(String title, FileNameExtensionFilter filter, File startDirectory) {
    JFileChooser chooser = new JFileChooser(startDirectory);
    chooser.setDialogTitle(title);
    if (filter != null) {
      chooser.setFileFilter(filter);
    }
    return chooser;
  }
}
