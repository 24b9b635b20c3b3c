package hit.db2example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The README's example: loads the driver, prints its version line and connects through
 * DriverManager to a DB2 server (such as the stand-in). Without a licence the driver refuses the
 * connection, and the example prints the licence exception's message.
 *
 * <p>Arguments: host port database user password (defaults 127.0.0.1 50000 TESTDB db2user secret).
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    String host = args.length > 0 ? args[0] : "127.0.0.1";
    String port = args.length > 1 ? args[1] : "50000";
    String database = args.length > 2 ? args[2] : "TESTDB";
    String user = args.length > 3 ? args[3] : "db2user";
    String password = args.length > 4 ? args[4] : "secret";

    Class.forName("hit.db2.Db2Driver");
    String url = "jdbc:db2://" + host + ":" + port + "/" + database;
    hit.db2.Db2Driver.main(new String[0]); // the version line

    try (Connection connection = DriverManager.getConnection(url, user, password))
    {
      DatabaseMetaData metaData = connection.getMetaData();
      System.out.println("Connected to " + url + ": " + metaData.getDatabaseProductName() + " "
          + metaData.getDatabaseProductVersion());
    }
    catch (SQLException e)
    {
      System.out.println("No connection: " + e.getMessage());
    }
  }
}
