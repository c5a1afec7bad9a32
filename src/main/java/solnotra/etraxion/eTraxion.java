/*
 * Picks a start-up mode from the first command-line argument: -r opens the report builder, -z
 * opens the ZPE editor, --version prints version details as text or JSON and exits, and no
 * arguments shows a splash screen, applies the saved UI preference and then builds the report
 * builder. Before any mode runs, start makes sure the application data directory exists, because
 * the no-argument path keeps gui.properties there. Version strings combine the major and minor
 * constants with the build number read from eTraxionBuildInformation. checkForUpdate compares
 * those same three parts against a JSON document fetched from UPDATE_PATH, keeping the remote
 * values in private static fields.
 */
package solnotra.etraxion;

import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ZPEEditor;

import java.awt.Color;
import java.awt.Taskbar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class eTraxion
{

  public static final String VERSION_NUMBER_MAJOR = "1.1";
  public static final String VERSION_NUMBER_MINOR = "3";
  public static final String VERSION_NAME = "Cotton";
  public static final String VERSION_DATE = "July 2025";
  public static boolean EXPERIMENTAL = false;
  /**
   * Both icons load during class initialization, so if a resource is missing, requireNonNull
   * throws before main runs.
   */
  public static ImageIcon standardIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_mini_shadow.png")));
  public static ImageIcon macIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_macos.png")));
  /**
   * The path always ends in a slash, so file names can be appended directly, as in INSTALL_PATH +
   * "gui.properties".
   */
  public static final String INSTALL_PATH = HelperFunctions.getAppDataDirectory("alexmorgan/etraxion", System.getProperty("user.home") + "/jb/etraxion/").getAbsolutePath() + "/";

  /**
   * The etraxion.update.url system property, passed as a -D option, replaces the default update
   * endpoint.
   */
  static String UPDATE_PATH = System.getProperty("etraxion.update.url", "https://www.alexmorgan.example/projects/education/etraxion/version.php?verbose=true");

  public static void main(String[] args)
  {
    start(args);
  }


  public static void start(String[] args)
  {

    //Make sure the path exists
    File f = new File(INSTALL_PATH);
    if (!f.exists())
    {
      // mkdirs also creates missing parent folders; a message is printed only on success, and a
      // failure is silent.
      if (f.mkdirs())
      {
        System.out.println("Created " + INSTALL_PATH);
      }
    }

    // Every argument starting with "-" becomes a key, and its value is the next argument unless
    // that is a flag too, so bare switches such as --json and --verbose are found. The first
    // argument still selects the mode.
    HashMap<String, String> argv = new HashMap<>();
    try
    {
      // If a flag lacks a required value, the exception is swallowed and argv stays empty, so no
      // flag such as --json or --verbose is seen.
      argv = HelperFunctions.generateArgumentMap(args);
    }
    catch (HelperFunctions.NoArgumentValueProvided ignored)
    {

    }


    // A first argument other than the three recognized modes only sets EXPERIMENTAL and returns
    // without opening anything.
    if (args.length > 0)
    {

      // With no arguments this line is skipped, so EXPERIMENTAL keeps its false default.
      EXPERIMENTAL = argv.containsKey("--experimental");

      if (args[0].equals("-r"))
      {
        System.out.println("Welcome to Alex Morgan's eTraxion application.");
        // These rendering properties are set before the window is built on the event thread, so
        // its text uses antialiasing.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");

        // The window is created inside invokeLater so that Swing components are built on the event
        // dispatch thread.
        SwingUtilities.invokeLater(() ->
        {

          int rounding = 20;
          if (!HelperFunctions.isMac())
          {
            rounding = 20;
          }

          // rounding is the corner radius in pixels handed to the report builder.
          ReportBuilderMain app = new ReportBuilderMain(rounding);
          setToolbar(app);
          app.setVisible(true);
        });

      }
      else if (args[0].equals("-z"))
      {
        SwingUtilities.invokeLater(() -> ZPEEditor.StartEditor(true));
      }
      else if (args[0].equals("--version"))
      {

        // In the JSON form, build is written as a number and every other field as a string; with
        // build "2961", version becomes "1.1.3.2961".
        if (argv.containsKey("--json"))
        {
          ZenithJSONParser parser = new ZenithJSONParser();

          ZPEMap props = new ZPEMap();

          props.put(new ZPEString("name"), new ZPEString(getVersionName()));
          props.put(new ZPEString("version"), new ZPEString(getVersionNumber()));
          props.put(new ZPEString("date"), new ZPEString(VERSION_DATE));
          props.put(new ZPEString("major_version"), new ZPEString(VERSION_NUMBER_MAJOR));
          props.put(new ZPEString("minor_version"), new ZPEString(VERSION_NUMBER_MINOR));
          props.put(new ZPEString("build"), new ZPENumber(getBuildVersion()));
          props.put(new ZPEString("build_date"), new ZPEString(getBuildDate()));
          props.put(new ZPEString("build_time"), new ZPEString(getBuildTime()));

          System.out.println(parser.jsonEncode(props));
          // The program exits right after printing, so no window is started in version mode.
          System.exit(0);

        }
        else
        {
          // print adds no newline; --verbose follows it with two blank lines and then the detailed
          // table.
          System.out.print("eTraxion version " + ZPEHelperFunctions.setConsoleEffectToCyan(getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(getVersionName()) + "\" " + getVersionDate() + " [" + getBuildDate() + " @ " + getBuildTime() + "]");


          if (argv.containsKey("--verbose"))
          {
            HelperFunctions.printBlankLines(2);

              System.out.println("Package version major                  : " + VERSION_NUMBER_MAJOR);
              System.out.println("Package version minor                  : " + VERSION_NUMBER_MINOR);
              System.out.println("Package build version                  : " + getBuildVersion());
              System.out.println("Package build date/time                : " + getBuildDate() + " @ " + getBuildTime());

              System.out.println("Runtime version name                   : " + VERSION_NAME);
              System.out.println("Runtime date                           : " + VERSION_DATE);
              System.out.println("Zenith Parsing Engine version          : 1.5");

          }



          System.exit(0);
        }


      }


    }
    else
    {
      System.setProperty("awt.useSystemAAFontSettings", "lcd");
      System.setProperty("swing.aatext", "true");
      int rounding = 20; //Default rounding for corners will be 20px
      ImageIcon logo;

      // On a Mac the dock uses a dedicated logo, and elsewhere the standard icon is used; the same
      // choice is made again in setToolbar.
      if (HelperFunctions.isMac())
      {
        logo = macIcon;
      }
      else
      {
        logo = standardIcon;
      }
      String path = INSTALL_PATH + "gui.properties";
      java.util.Properties guiProperties = new java.util.Properties();
      File file = new File(path);
      // An empty properties file is written on first run, so the read below finds a file; if
      // writing fails, the read also fails and guiProperties stays empty.
      if (!file.exists())
      {
        try (FileOutputStream output = new FileOutputStream(path))
        {
          java.util.Properties prop = new java.util.Properties();
          prop.store(output, "");
        }
        catch (IOException e)
        {

        }
      }
      try
      {
        guiProperties = HelperFunctions.readProperties(path);
      }
      catch (IOException e)
      {

      }

      // The preference is applied only when the key exists, and any value except exactly "true"
      // turns the system look and feel off.
      if (guiProperties.containsKey("USE_SYSTEM_UI"))
      {
        boolean useSystemUI = guiProperties.get("USE_SYSTEM_UI").toString().equals("true");
        BalfLafManager.getInstance().setSystemUI(useSystemUI);
      }


      try
      {
        // If the splash screen fails, only the stack trace is printed and start-up goes on to
        // build the main window.
        new BalfSplashScreen("eTraxion", "eTraxion", "Copyright Alex Morgan 2025", "Loading eTraxion",
                new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_white.png"))),
                new Color(40, 75, 99), logo).showFor(1000);


      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      // The report builder is queued on the event thread only after the splash call has returned.
      SwingUtilities.invokeLater(() ->
      {
        ReportBuilderMain app = new ReportBuilderMain(rounding);
        setToolbar(app);
      });
    }
  }


  public static String getVersionNumber()
  {
    // The build number is appended as a third part: major "1.1", minor "3" and build 2961 give
    // "1.1.3.2961".
    return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
  }

  public static int getBuildVersion()
  {
    // The build number is stored as text in eTraxionBuildInformation and is converted here for
    // numeric comparison in checkForUpdate.
    return HelperFunctions.stringToInteger(eTraxionBuildInformation.build);
  }

  public static String getBuildDate()
  {
    return eTraxionBuildInformation.date;
  }

  public static String getBuildTime()
  {
    return eTraxionBuildInformation.time;
  }

  public static String getVersionName()
  {
    return VERSION_NAME;
  }

  public static String getVersionDate()
  {
    return VERSION_DATE;
  }

  /**
   * Sets the taskbar or dock icon to match the platform; any exception is swallowed, so a missing
   * icon never stops start-up.
   */
  public static void setToolbar(ReportBuilderMain app)
  {
    try
    {
      Taskbar taskbar;
      // Support is checked first because Taskbar.getTaskbar throws UnsupportedOperationException
      // on platforms without a taskbar.
      if (Taskbar.isTaskbarSupported())
      {
        taskbar = Taskbar.getTaskbar();
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE))
        {

          if (HelperFunctions.isMac())
          {
            taskbar.setIconImage(macIcon.getImage());
          }
          else
          {
            taskbar.setIconImage(standardIcon.getImage());
          }
        }
      }
    }
    catch (Exception ex)
    {

    }
  }

  /**
   * These fields keep the most recent remote version values; they stay empty strings until a
   * fetched map contains the "number" key.
   */
  private static String updateVersionNumber = "";
  private static String updateVersionNumberMajor = "";
  private static String updateVersionNumberMinor = "";
  private static String updateVersionNumberBuild = "";
  private static String updateVersionName = "";


  /**
   * Returns true when the remote version is newer, comparing major, then minor, then build. For
   * example, remote 1.1/4 against current 1.1/3 gives true, and remote 1.1/3/2961 against build
   * 2961 gives false. Any exception, including a network or parse failure, returns false.
   */
  public static boolean checkForUpdate()
  {

    try
    {
      // urlToJson fetches and parses the document; a result that is not a map returns false at the
      // outer else.
      ZPEType out = ZPEHelperFunctions.urlToJson(UPDATE_PATH);
      if (out instanceof ZPEMap)
      {

        if (((ZPEMap) out).containsKey(new ZPEString("number")))
        {

          ZPEMap results = (ZPEMap) out;
          updateVersionNumber = results.get(new ZPEString("number")).toString();
          updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
          updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
          updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
          updateVersionName = results.get(new ZPEString("name")).toString();
        }


        // The major part is parsed as a double, so "1.2" compares as greater than "1.1".
        double newMajorVersion = HelperFunctions.stringToDouble(updateVersionNumberMajor);
        int newMinorVersion = HelperFunctions.stringToInteger(updateVersionNumberMinor);
        int newBuildVersion = HelperFunctions.stringToInteger(updateVersionNumberBuild);

        double currentMajorVersion = HelperFunctions.stringToDouble(VERSION_NUMBER_MAJOR);
        int currentMinorVersion = HelperFunctions.stringToInteger(VERSION_NUMBER_MINOR);
        int currentBuildVersion = getBuildVersion();


        if (newMajorVersion > currentMajorVersion)
        {
          return true;
        }
        else if (newMajorVersion == currentMajorVersion && newMinorVersion > currentMinorVersion)
        {
          return true;
        }
        else if (newMajorVersion == currentMajorVersion && newMinorVersion == currentMinorVersion && newBuildVersion > currentBuildVersion)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        return false;
      }



    }
    catch (Exception e)
    {
      return false;
    }
  }
}
