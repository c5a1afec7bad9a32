// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core.interfaces;

/**
 * A scope that script objects live in.
 */
public interface ZPEPropertyWrapper {
}
