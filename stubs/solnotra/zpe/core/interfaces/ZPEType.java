// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.interfaces;

/**
 * Common type of every script value. toString() gives the value's plain text.
 */
public interface ZPEType {
}
