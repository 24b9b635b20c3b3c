/*
 * Tests the driver class: the version line that main prints, its registration with DriverManager
 * and the URL prefixes it accepts, and how getPropertyInfo merges URL options with a Properties
 * object. It also checks that, without a licence, DriverManager.getConnection fails while a local
 * listener sees no connection.
 */
package hit.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class Db2DriverTest {

  @Test
  void mainPrintsTheVersionLine() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failing main cannot leave
    // later tests writing into the buffer.
    System.setOut(new PrintStream(buffer, true));
    try {
      Db2Driver.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("HIT JDBC/DB2 - Version 3.57 build 144", buffer.toString().trim());
  }

  @Test
  void registersItselfAndAcceptsOnlyItsSubprotocols() throws Exception {
    // Loading the class runs its static registration with DriverManager.
    Class.forName("hit.db2.Db2Driver");
    Driver driver = DriverManager.getDriver("jdbc:db2://localhost:446/SAMPLE");
    assertTrue(driver instanceof Db2Driver);
    // A second prefix, jdbc:hit-db2:, reaches the same driver class.
    assertSame(Db2Driver.class, DriverManager.getDriver("jdbc:hit-db2://localhost/SAMPLE").getClass());
    // The prefix check ignores case, a foreign subprotocol is refused, and so is a URL without the
    // jdbc: prefix.
    assertTrue(driver.acceptsURL("JDBC:DB2://host"));
    assertFalse(driver.acceptsURL("jdbc:derby:memory:x"));
    assertFalse(driver.acceptsURL("db2://host"));
  }

  @Test
  void propertyInfoMergesUrlAndProperties() throws Exception {
    Properties props = new Properties();
    props.setProperty("user", "alice");
    props.setProperty("fetch_block_size", "32");
    DriverPropertyInfo[] info = new Db2Driver().getPropertyInfo(
        "jdbc:db2://dbhost:5000/SAMPLE;rdbname=SAMPLE;fetch_block_size=8;hold_cursor=yes", props);
    // 43 entries, and since the map below also ends with 43 keys, no property name is reported
    // twice.
    assertEquals(43, info.length);
    Map<String, DriverPropertyInfo> byName = new HashMap<>();
    for (DriverPropertyInfo p : info) {
      byName.put(p.name, p);
    }
    assertEquals(43, byName.size());
    assertEquals("alice", byName.get("user").value);
    assertEquals("SAMPLE", byName.get("rdbname").value);
    // fetch_block_size is 8 in the URL and 32 in the Properties, so the reported value 32 shows
    // which one wins.
    assertEquals("32", byName.get("fetch_block_size").value, "the Properties win over the URL");
    assertTrue(byName.get("password").required);
  }

  @Test
  void withoutLicenceGetConnectionFailsBeforeAnySocketOpens() throws Exception {
    Class.forName("hit.db2.Db2Driver");
    try (ServerSocket listener = new ServerSocket(0)) {
      // The 300 ms timeout bounds the accept below; the timeout firing is the evidence that the
      // refusal came before any connect.
      listener.setSoTimeout(300);
      String url = "jdbc:db2://127.0.0.1:" + listener.getLocalPort() + "/SAMPLE;rdbname=SAMPLE";
      SQLException e = assertThrows(SQLException.class,
          () -> DriverManager.getConnection(url, "db2user", "secret"));
      assertTrue(e.getMessage().contains("license"), e.getMessage());
      assertThrows(SocketTimeoutException.class, listener::accept);
    }
  }
}
