package solnotra.etraxion;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the folder of an opened file and prints a line whenever that file changes on disk. It
 * is a daemon thread, so it never keeps the program open.
 */
public class FileWatcherThread extends Thread
{

  private final Path folder;
  private final Path fileName;

  /**
   * A WatchService can only watch folders, so the folder is watched and only events for the
   * file's name are reported.
   *
   * @param folder the folder holding the file
   * @param file   the path of the file
   */
  public FileWatcherThread(Path folder, String file)
  {
    this.folder = folder;
    this.fileName = Paths.get(file).getFileName();
    setDaemon(true);
  }

  @Override
  public void run()
  {
    try (WatchService watcher = FileSystems.getDefault().newWatchService())
    {
      // Replacing the file (as a save through a temporary file does) shows up as a create.
      folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

      while (true)
      {
        WatchKey key = watcher.take();

        // One write can raise several events at once; they give one line.
        boolean changed = false;
        for (WatchEvent<?> event : key.pollEvents())
        {
          if (fileName.equals(event.context()))
          {
            changed = true;
          }
        }

        if (changed)
        {
          System.out.println("The file " + folder.resolve(fileName) + " has changed on disk.");
        }

        // The key is no longer valid once the folder is gone.
        if (!key.reset())
        {
          return;
        }
      }
    }
    catch (IOException | InterruptedException e)
    {
      // The watch ends.
    }
  }
}
