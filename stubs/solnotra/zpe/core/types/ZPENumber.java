// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A number value.
 */
public class ZPENumber implements ZPEType {

  private final double value;

  public ZPENumber(int value) {
    this.value = value;
  }

  public ZPENumber(double value) {
    this.value = value;
  }

  /**
   * The value as a double.
   */
  public double toDouble() {
    return value;
  }

  /**
   * Whole numbers without a decimal part ("3"), others as Java prints a double ("3.5").
   */
  @Override
  public String toString() {
    if (value == Math.rint(value) && Math.abs(value) < 1e15) {
      return Long.toString((long) value);
    }
    return Double.toString(value);
  }
}
