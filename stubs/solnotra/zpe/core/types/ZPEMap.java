// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map of values in insertion order. Keys are equal when their text is equal; iterating gives
 * the keys.
 */
public class ZPEMap implements ZPEType, Iterable<ZPEType> {

  private final Map<String, ZPEType> keys = new LinkedHashMap<>();
  private final Map<String, ZPEType> values = new LinkedHashMap<>();

  public void put(ZPEType key, ZPEType value) {
    keys.putIfAbsent(key.toString(), key);
    values.put(key.toString(), value);
  }

  /**
   * The value for the key, or null when the key is missing.
   */
  public ZPEType get(ZPEType key) {
    return values.get(key.toString());
  }

  public boolean containsKey(ZPEType key) {
    return values.containsKey(key.toString());
  }

  public int size() {
    return values.size();
  }

  public Set<ZPEType> keySet() {
    return new LinkedHashSet<>(keys.values());
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return keySet().iterator();
  }

  /**
   * The entries' text in braces, e.g. "{a=1}".
   */
  @Override
  public String toString() {
    return values.toString();
  }
}
