// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

/**
 * The environment scripts run in.
 */
public class ZPERuntimeEnvironment {

  final int permissionLevel;
  final ZPEFunction globalFunction = new ZPEFunction();

  public ZPERuntimeEnvironment() {
    this(0);
  }

  /**
   * An environment whose scripts may call methods needing up to this permission level.
   */
  public ZPERuntimeEnvironment(int permissionLevel) {
    this.permissionLevel = permissionLevel;
  }
}
