// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Objects;

/**
 * A text value. Equal to another ZPEString with the same text.
 */
public class ZPEString implements ZPEType {

  private final String value;

  public ZPEString(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ZPEString && Objects.equals(value, ((ZPEString) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  /**
   * The plain text.
   */
  @Override
  public String toString() {
    return value;
  }
}
