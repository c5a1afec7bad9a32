// Stand-in for the author's solnotra.parsers.json library (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.parsers.json;

/**
 * Thrown when text is not valid JSON.
 */
public class MalformedJSONException extends Exception {
  public MalformedJSONException(String message) {
    super(message);
  }
}
