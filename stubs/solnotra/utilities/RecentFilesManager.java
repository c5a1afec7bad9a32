// Stand-in for the author's solnotra.utilities library (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A list of recently used files, most recent first, kept in a properties file.
 */
public class RecentFilesManager {

  private static final int MAX_FILES = 10;
  private static final String KEY = "recent_file_";

  private final String propertiesFilePath;
  private final String appName;
  private final List<String> recentFiles = new ArrayList<>();

  /**
   * Reads the list stored in the properties file, if there is one.
   */
  public RecentFilesManager(String propertiesFilePath, String appName) {
    this.propertiesFilePath = propertiesFilePath;
    this.appName = appName;
    Properties p = new Properties();
    File f = new File(propertiesFilePath);
    if (f.exists()) {
      try (InputStream in = new FileInputStream(f)) {
        p.load(in);
      } catch (IOException e) {
        System.err.println("Could not read recent files: " + e.getMessage());
      }
    }
    for (int i = 0; i < MAX_FILES; i++) {
      String path = p.getProperty(KEY + i);
      if (path != null && !recentFiles.contains(path)) {
        recentFiles.add(path);
      }
    }
  }

  /**
   * The recent files, most recent first.
   */
  public List<String> getRecentFiles() {
    return new ArrayList<>(recentFiles);
  }

  /**
   * Puts the path at the top of the list (once) and stores the list.
   */
  public void addRecentFile(String path) {
    recentFiles.remove(path);
    recentFiles.add(0, path);
    while (recentFiles.size() > MAX_FILES) {
      recentFiles.remove(recentFiles.size() - 1);
    }
    Properties p = new Properties();
    for (int i = 0; i < recentFiles.size(); i++) {
      p.setProperty(KEY + i, recentFiles.get(i));
    }
    try (OutputStream out = new FileOutputStream(propertiesFilePath)) {
      p.store(out, appName + " recent files");
    } catch (IOException e) {
      System.err.println("Could not save recent files: " + e.getMessage());
    }
  }
}
