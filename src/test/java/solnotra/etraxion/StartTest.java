/*
 * Launches the main class in a child JVM, built from this JVM's java.home and class path, with
 * --version --json, then checks the exit status and the version, name and build fields in the
 * printed JSON.
 */
package solnotra.etraxion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The start as a user runs it: the main class in its own process (start ends with System.exit).
 */
class StartTest {

  @Test
  void versionJsonPrintsTheVersionFields() throws Exception {
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "solnotra.etraxion.eTraxion", "--version", "--json")
            .redirectErrorStream(true).start();
    // All output is read before waitFor, which drains the merged stdout and stderr pipe so the
    // child cannot block on a full buffer.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

    assertEquals(0, p.waitFor());
    assertTrue(out.contains("\"version\":\"1.1.3.2961\""), out);
    assertTrue(out.contains("\"name\":\"Cotton\""), out);
    assertTrue(out.contains("\"build\":2961"), out);
  }
}
