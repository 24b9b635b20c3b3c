/*
 * Tests connecting through a configuration class. The URL names a Db2DefaultConfig subclass,
 * either as rdbname=@class or with config_class. The class's fields supply whatever settings the
 * URL leaves out, and its initializeConnection runs on each new connection. Values written in the
 * URL take precedence over the class's fields.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2.Db2DefaultConfig;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ConfigClassTest extends StandInTestBase
{
  /** A site configuration: where the server is, who connects, and a query run on each connect. */
  public static class SiteConfig extends Db2DefaultConfig
  {
    /**
     * Static, so the hook can report which connection it last ran on; the tests compare it with
     * their own connection.
     */
    static Connection initialized;

    public SiteConfig()
    {
      serverName = "127.0.0.1";
      // The server's port is only known at run time, so the constructor reads it.
      portNumber = String.valueOf(server.getPort());
      rdbName = "TESTDB";
      user = USER;
      password = PASSWORD;
      holdCursor = "YES";
      packageNameHoldIsoLvlRCM = "SITEH2";
      searchSchema = "APP";
    }

    public void initializeConnection(Connection conn) throws SQLException
    {
      if (conn.createStatement().executeQuery("VALUES 1").next()) initialized = conn;
    }
  }

  @Test
  void rdbnameAtClassTakesEverythingTheUrlLeavesOutFromTheConfig() throws Exception
  {
    // The URL gives no host, port or options of its own; every setting comes from SiteConfig.
    try (LicensedTestConnection c = new LicensedTestConnection(
        "jdbc:db2://;rdbname=@" + SiteConfig.class.getName(), new Properties())) {
      assertSame(c, SiteConfig.initialized, "initializeConnection ran a query on the new connection");
      assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, c.getHoldability());
      assertEquals("SITEH2", c.packageName.trim());
      // SYSTABLES is not in APP, and searchSchema limits getTables to APP, so nothing is found.
      assertFalse(c.getMetaData().getTables(null, null, "SYSTABLES", null).next(), "only APP is searched");
    }
  }

  @Test
  void theUrlWinsOverConfigClassWhoseUnsetValuesAreTheShippedDefaults() throws Exception
  {
    try (LicensedTestConnection c = connect(";config_class=" + SiteConfig.class.getName() + ";hold_cursor=no")) {
      assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, c.getHoldability());
      // hold_cursor=no in the URL overrides SiteConfig's YES, and the package name becomes the
      // default for that setting, not SiteConfig's SITEH2.
      assertEquals("HITJ25C2", c.packageName.trim(), "Db2DefaultConfig's name for READ COMMITTED");
    }
    SQLException e = assertThrows(SQLException.class, () -> connect(";rdbname=@no.such.Config"));
    assertTrue(e.getMessage().startsWith("Failed to load config class: \"no.such.Config\""), e.getMessage());
  }
}
