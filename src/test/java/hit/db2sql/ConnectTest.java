/*
 * Tests the basic connection cycle. A connection runs a query and closes, and a wrong password is
 * refused with SQL state 08001. A query fails when its packages are neither created automatically
 * nor bound under the named collection.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ConnectTest extends StandInTestBase
{
  @Test
  void connectsCreatesPackagesRunsSqlAndCloses() throws Exception
  {
    Connection connection = connect("");
    assertFalse(connection.isClosed());
    ResultSet rs = connection.createStatement().executeQuery("VALUES 42");
    assertTrue(rs.next());
    assertEquals(42, rs.getInt(1));
    connection.close();
    assertTrue(connection.isClosed());
  }

  @Test
  void wrongPasswordIsRefused()
  {
    // The two-argument connect sends the given password in place of the test's own.
    SQLException e = assertThrows(SQLException.class, () -> connect("", "wrong"));
    assertEquals("08001", e.getSQLState());
  }

  @Test
  void packagesThatWereNeverBoundAreUnknownToTheServer() throws Exception
  {
    // The connect itself succeeds; the error shows at the first statement, which needs a package
    // from the collection NOSUCH.
    Connection connection = connect(";auto_create_packages=NO;package_collection_id=NOSUCH");
    SQLException e = assertThrows(SQLException.class,
        () -> connection.createStatement().executeQuery("VALUES 1"));
    assertEquals(-805, e.getErrorCode());
    connection.close();
  }
}
