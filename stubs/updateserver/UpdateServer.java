// Stand-in for eTraxion's update server (cannot be had): serves the version JSON from a file on a loopback port,
// so that Help > Check For Updates can be pointed at this machine with -Detraxion.update.url=http://127.0.0.1:PORT/
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer
{

  /**
   * Starts the server on 127.0.0.1. Port 0 picks a free port; the bound port is printed and returned by getAddress().
   */
  public static HttpServer start(int port, Path versionFile) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange ->
    {
      byte[] body = Files.readAllBytes(versionFile);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + versionFile);
    return server;
  }

  /**
   * Usage: UpdateServer PORT VERSION_JSON_FILE
   */
  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]), Path.of(args[1]));
  }
}
