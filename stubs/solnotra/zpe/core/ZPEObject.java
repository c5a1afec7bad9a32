// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script object.
 */
public class ZPEObject implements ZPEType {
}
