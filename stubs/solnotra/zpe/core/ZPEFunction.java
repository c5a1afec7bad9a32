// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A script function. The stand-in language has no functions of its own, so run() throws: running
 * one needs the real engine.
 */
public class ZPEFunction implements ZPEType, ZPEPropertyWrapper {

  private final List<String> parameterNames = new ArrayList<>();
  private final HashMap<String, ZPEType> parameters = new HashMap<>();

  /**
   * The declared parameter names.
   */
  public List<String> getParameterNames() {
    return parameterNames;
  }

  /**
   * Declares a parameter (type code 120 = number).
   */
  public void addParameter(String name, byte type) {
    parameterNames.add(name);
  }

  /**
   * Binds an argument before run().
   */
  public void setParameter(String name, ZPEType value) {
    parameters.put(name, value);
  }

  /**
   * Always throws: the stand-in cannot run script functions.
   */
  public ZPEType run() throws ZPERuntimeException {
    throw new ZPERuntimeException("Script functions need the real ZPE engine.");
  }
}
