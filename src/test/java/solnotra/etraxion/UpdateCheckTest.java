/*
 * Serves a written version.json through UpdateServer on a local port and points
 * eTraxion.UPDATE_PATH at it. It then checks that checkForUpdate reports an update for a build one
 * above the running build, and none for the same build.
 */
package solnotra.etraxion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import updateserver.UpdateServer;

class UpdateCheckTest {

  @TempDir
  Path dir;

  /**
   * Writes a version file whose number and build_version both carry the given build, then returns
   * checkForUpdate's answer against it; finally stops the server even when the check throws.
   */
  private boolean checkAgainst(String build) throws Exception {
    Path version = dir.resolve("version.json");
    Files.writeString(version, "{\"number\":\"1.1.3." + build + "\",\"major_version\":\"1.1\",\"minor_version\":\"3\","
            + "\"build_version\":\"" + build + "\",\"name\":\"Cotton\"}");
    // Port 0 lets the system pick a free port, which is read back from getAddress.
    HttpServer server = UpdateServer.start(0, version);
    try {
      eTraxion.UPDATE_PATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.php";
      return eTraxion.checkForUpdate();
    } finally {
      server.stop(0);
    }
  }

  @Test
  void aNewerBuildIsAnUpdateAndTheSameVersionIsNot() throws Exception {
    assertTrue(checkAgainst("" + (eTraxion.getBuildVersion() + 1)));
    assertFalse(checkAgainst("" + eTraxion.getBuildVersion()));
  }
}
