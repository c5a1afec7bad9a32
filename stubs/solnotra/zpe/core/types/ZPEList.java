// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of values.
 */
public class ZPEList implements ZPEType, Iterable<ZPEType> {

  private final List<ZPEType> items = new ArrayList<>();

  public void add(ZPEType value) {
    items.add(value);
  }

  public ZPEType get(int index) {
    return items.get(index);
  }

  public int size() {
    return items.size();
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return items.iterator();
  }

  /**
   * The items' text in brackets, e.g. "[0, 2]".
   */
  @Override
  public String toString() {
    return items.toString();
  }
}
