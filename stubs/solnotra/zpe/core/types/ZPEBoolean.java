// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A true/false value.
 */
public class ZPEBoolean implements ZPEType {

  private final boolean value;

  public ZPEBoolean(boolean value) {
    this.value = value;
  }

  /**
   * The true value.
   */
  public static ZPEBoolean TRUE() {
    return new ZPEBoolean(true);
  }

  public boolean toBoolean() {
    return value;
  }

  @Override
  public String toString() {
    return Boolean.toString(value);
  }
}
