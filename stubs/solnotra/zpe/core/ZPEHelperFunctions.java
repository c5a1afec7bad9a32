// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Console and web helpers.
 */
public class ZPEHelperFunctions {

  /**
   * The text in ANSI cyan.
   */
  public static String setConsoleEffectToCyan(String s) {
    return "\u001B[36m" + s + "\u001B[0m";
  }

  /**
   * The text in ANSI italics.
   */
  public static String setConsoleEffectToItalic(String s) {
    return "\u001B[3m" + s + "\u001B[0m";
  }

  /**
   * Fetches the URL with an HTTP GET and decodes the body as JSON.
   */
  public static ZPEType urlToJson(String url) throws IOException, InterruptedException, MalformedJSONException {
    HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() / 100 != 2) {
      throw new IOException("HTTP " + response.statusCode() + " from " + url);
    }
    return new ZenithJSONParser().jsonDecode(response.body(), false);
  }
}
