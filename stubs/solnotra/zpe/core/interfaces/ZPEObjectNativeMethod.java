// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.HashMap;

/**
 * A method of a script object written in Java. The interpreter passes the call's arguments keyed
 * by getParameterNames(), in order; trailing ones may be absent.
 */
public interface ZPEObjectNativeMethod {

  /**
   * The parameter names, in call order.
   */
  String[] getParameterNames();

  /**
   * The parameter types ("number", "string", "mixed", "function").
   */
  String[] getParameterTypes();

  /**
   * Runs the method on the object.
   */
  ZPEType run(HashMap<String, ZPEType> params, ZPEObject self) throws ZPERuntimeException, ExitHalt;

  /**
   * The permission level needed to call the method.
   */
  int getRequiredPermissionLevel();

  /**
   * The method name.
   */
  String getName();

  /**
   * The codes of the types it can return (119 string, 120 number, 121 boolean, 122 list).
   */
  byte[] returnTypes();
}
