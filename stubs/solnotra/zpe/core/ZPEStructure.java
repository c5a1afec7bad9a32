// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

import java.util.HashMap;

/**
 * A named script object whose methods are written in Java and registered with addNativeMethod.
 */
public class ZPEStructure extends ZPEObject {

  private final HashMap<String, ZPEObjectNativeMethod> nativeMethods = new HashMap<>();
  private String id;

  /**
   * A structure called name, living in env under the parent scope.
   */
  protected ZPEStructure(ZPERuntimeEnvironment env, ZPEPropertyWrapper parent, String name) {
    this.id = name;
  }

  /**
   * Sets the name scripts use for this object.
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * The name scripts use for this object.
   */
  public String getId() {
    return id;
  }

  /**
   * Makes the method callable from scripts as id.name(...).
   */
  public void addNativeMethod(String name, ZPEObjectNativeMethod method) {
    nativeMethods.put(name, method);
  }

  /**
   * The method registered under name, or null.
   */
  public ZPEObjectNativeMethod getNativeMethod(String name) {
    return nativeMethods.get(name);
  }
}
