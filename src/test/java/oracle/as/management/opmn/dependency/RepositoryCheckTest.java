/*
 * Tests the repositorycheck main class end to end by starting it as a separate java process with
 * this test's classpath and checking its exit status and merged output. Each test points
 * oracle.oraclehome either at stubs/oraclehome or at the temporary home, where home writes a
 * repository.properties of its own. The first argument acts as a timeout in seconds: failing
 * checks must not exit before that much time has passed.
 */
package oracle.as.management.opmn.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs repositorycheck as its users do, as a child java process, against the example Oracle home
 * in stubs/ or a home of the test's own; the schema checks need stubs/servers.sh to have run.
 */
class RepositoryCheckTest {

  @TempDir
  Path home;

  /**
   * Holds the merged output of the latest run call only, so read it before the next run.
   */
  private String output;

  private int run(String oracleHome, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "oracle.as.management.opmn.dependency.repositorycheck"));
    // Index 1 places the property before the class name, so the child JVM takes it as a system
    // property rather than a program argument.
    if (oracleHome != null)
      command.add(1, "-Doracle.oraclehome=" + oracleHome);
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading all the output before waitFor keeps the child from blocking on a full pipe.
    output = new String(process.getInputStream().readAllBytes());
    return process.waitFor();
  }

  /** Writes the test's own settings and returns its Oracle home. */
  private String home(String settings) throws IOException {
    Files.writeString(home.resolve("repository.properties"), settings);
    return home.toString();
  }

  private String oidHome(int port) throws IOException {
    return home("UseInfrastructure=true\nOIDHost=localhost\nOIDPort=" + port + "\n");
  }

  @Test
  void oidCheckWaitsForTheDirectoryPort() throws Exception {
    int port;
    // Port 0 asks for a free port; the check passes only while this socket listens.
    try (ServerSocket directory = new ServerSocket(0)) {
      port = directory.getLocalPort();
      assertEquals(0, run(oidHome(port), "5", "-infraoidcheck"));
    }
    long start = System.currentTimeMillis();
    // The socket is closed by now, so the check must fail after polling for 1 second.
    assertEquals(1, run(oidHome(port), "1", "-infraoidcheck"));
    assertTrue(System.currentTimeMillis() - start >= 1000, "polls until the timeout");
  }

  @Test
  void homeWithoutInfrastructureHasNothingToWaitFor() throws Exception {
    assertEquals(0, run(home("UseInfrastructure=false\n"), "1", "-infraoidcheck"));
  }

  @Test
  void argumentErrorsPrintTheUsage() throws Exception {
    // These cover a missing check flag, a non-numeric timeout, an unknown flag, and an upper-case
    // flag, which counts as unknown.
    String[][] cases = {{"5"}, {"five", "-infraoidcheck"}, {"5", "-oidcheck"}, {"5", "-SCHEMACHECK", "PORTAL"}};
    for (String[] args : cases) {
      assertEquals(1, run("stubs/oraclehome", args), String.join(" ", args));
      assertTrue(output.contains("Usage:"), output);
    }
    assertEquals(1, run(null, "5", "-infraoidcheck"));
    assertTrue(output.contains("oracle.oraclehome must be defined") && output.contains("Usage:"), output);
  }

  @Test
  void schemaCheckConnectsToTheSchemaDatabase() throws Exception {
    assertEquals(0, run("stubs/oraclehome", "10", "-schemacheck", "PORTAL"), output);
    long start = System.currentTimeMillis();
    assertEquals(1, run("stubs/oraclehome", "1", "-schemacheck", "NOSUCHSCHEMA"));
    assertTrue(System.currentTimeMillis() - start >= 1000, "polls until the timeout");
    int closed;
    // Closing the socket at once leaves a local port with no listener, so connections to it are
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    String settings = Files.readString(Path.of("stubs/oraclehome/repository.properties"));
    start = System.currentTimeMillis();
    // The stub settings are copied into the temporary home with the connection moved to the closed
    // port.
    assertEquals(1, run(home(settings.replace("localhost:5432", "localhost:" + closed)),
        "2", "-schemacheck", "PORTAL"), output);
    assertTrue(System.currentTimeMillis() - start >= 2000, "retries a refused connection until the timeout");
  }

  @Test
  void debugSchemaNamesForceTheOutcomeWithoutSettings() throws Exception {
    // The none directory is never created, so there are no settings; the schema name alone decides
    // the exit status, with no output.
    assertEquals(0, run(home.resolve("none").toString(), "1", "-schemacheck", "NovaScotiaFunPass"));
    assertEquals(1, run(home.resolve("none").toString(), "1", "-schemacheck", "NovaScotiaFunFail"));
    assertTrue(output.isEmpty(), output);
  }
}
