// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.exceptions;

/**
 * Stops a running script.
 */
public class ExitHalt extends Exception {
  public ExitHalt(String message) {
    super(message);
  }
}
