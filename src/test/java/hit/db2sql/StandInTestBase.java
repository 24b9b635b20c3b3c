package hit.db2sql;

import hit.db2server.Db2StandInServer;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the DB2 server stand-in on a free loopback port with a fresh Derby folder for each test
 * class, and opens connections to it through the test-only licensed connection.
 */
abstract class StandInTestBase
{
  static final String USER = "db2user";
  static final String PASSWORD = "secret";

  @TempDir
  static Path folder;
  static Db2StandInServer server;

  @BeforeAll
  static void startServer() throws Exception
  {
    server = Db2StandInServer.start(0, folder.toFile(), USER, PASSWORD, "default");
  }

  @AfterAll
  static void stopServer()
  {
    server.close();
  }

  static String url(String options)
  {
    return "jdbc:db2://127.0.0.1:" + server.getPort() + "/TESTDB" + options;
  }

  /** Opens a connection as USER; options are URL pairs such as ";ccsid=1208". */
  static LicensedTestConnection connect(String options) throws SQLException
  {
    return connect(options, PASSWORD);
  }

  static LicensedTestConnection connect(String options, String password) throws SQLException
  {
    Properties properties = new Properties();
    properties.setProperty("user", USER);
    properties.setProperty("password", password);
    return new LicensedTestConnection(url(options), properties);
  }
}
