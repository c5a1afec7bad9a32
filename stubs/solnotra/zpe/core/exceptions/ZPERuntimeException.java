// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.exceptions;

/**
 * An error while running script code.
 */
public class ZPERuntimeException extends Exception {
  public ZPERuntimeException(String message) {
    super(message);
  }
}
