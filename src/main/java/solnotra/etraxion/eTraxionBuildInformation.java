package solnotra.etraxion;

/**
 * A representation of the build information for the eTraxion platform.
 */
class eTraxionBuildInformation
{

  //<editor-fold desc="Details of the build">

  /**
   * The date the build was made.
   */
  static String date = "01-07-2026";

  /**
   * The time the build was made.
   **/
  static String time = "10:47:43";

  /**
   * The version number of the build.
   **/
  static String build = "2961";

  //</editor-fold>


}
