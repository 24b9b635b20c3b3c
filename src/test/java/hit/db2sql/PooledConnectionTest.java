/*
 * Checks the driver's pooled-connection layer against the server that StandInTestBase starts.
 * LicensedPoolDataSource builds each Db2PooledConnection on a LicensedTestConnection. The tests
 * take logical handles from it with getConnection, and Events records the listener callbacks so
 * the order and number of closed and error events can be asserted. The tests cover the statement
 * cache, the lifecycle of a handle, an I/O failure, and the size limits of Db2PooledDataSource,
 * which finds its source through a JNDI name.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2.Db2ConnectionPoolDataSource;
import hit.db2.Db2PooledDataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.naming.InitialContext;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.Test;

class PooledConnectionTest extends StandInTestBase
{
  /**
   * Test only: builds its pooled connections as Db2ConnectionPoolDataSource does (the URL of
   * constructURL, the same properties, no extended options, maxStmt), but on a connection opened
   * behind the licence check.
   */
  static class LicensedPoolDataSource extends Db2ConnectionPoolDataSource
  {
    /**
     * maxStmt sizes each pooled connection's statement cache; the first test passes 2 so that the
     * third distinct SQL text forces an eviction.
     */
    LicensedPoolDataSource(int maxStmt)
    {
      setServerName("127.0.0.1");
      setPortNumber(server.getPort());
      setDatabaseName("TESTDB");
      setUser(USER);
      setPassword(PASSWORD);
      setMaxStmt(maxStmt);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
      // constructURL runs before getURL so the URL is built from the server, port and database set
      // in the constructor.
      constructURL();
      Properties info = new Properties();
      if (user != null) info.put("user", user);
      if (password != null) info.put("password", password);
      return new Db2PooledConnection(new LicensedTestConnection(getURL(), info, null), getMaxStmt());
    }
  }

  /**
   * Keeps one entry per event in arrival order. An error entry carries the SQLException's message
   * after "error ", which the I/O failure test matches by prefix.
   */
  static class Events implements ConnectionEventListener
  {
    final List<String> seen = new ArrayList<>();

    public void connectionClosed(ConnectionEvent e) { seen.add("closed"); }

    public void connectionErrorOccurred(ConnectionEvent e) { seen.add("error " + e.getSQLException().getMessage()); }
  }

  /**
   * Prepares, runs and closes one statement, and returns the driver statement under the wrapper so
   * callers can compare cache hits by identity. The query must return at least one row. The close
   * comes before the return so that the next prepare of the same text can reuse the statement.
   */
  private static Db2PreparedStatement cached(Connection c, String sql) throws SQLException
  {
    PreparedStatement ps = c.prepareStatement(sql);
    Db2PreparedStatement driverStatement = (Db2PreparedStatement) ((PreparedStatementWrapper) ps).getStatement();
    try (ResultSet rs = ps.executeQuery()) {
      assertTrue(rs.next());
    }
    ps.close();
    return driverStatement;
  }

  @Test
  void statementCacheReusesTheSameSqlAndEvictsTheOldestPastItsSize() throws Exception
  {
    Db2PooledConnection pc = (Db2PooledConnection) new LicensedPoolDataSource(2).getPooledConnection();
    Connection c = pc.getConnection();
    assertTrue(c instanceof ProxyConnection);
    String a = "VALUES 1", b = "VALUES 2", third = "VALUES 3";
    Db2PreparedStatement first = cached(c, a);
    assertSame(first, cached(c, a), "the same SQL gives the cached statement");
    Db2PreparedStatement second = cached(c, b);
    // With a cache of two, a and b are cached, and preparing the third text evicts a, the oldest.
    // So b is still found, and a comes back as a new statement.
    cached(c, third);
    assertSame(second, cached(c, b));
    assertNotSame(first, cached(c, a), "the oldest was evicted");
    // While open still holds b's statement, a second prepare of b must get another driver
    // statement.
    PreparedStatement open = c.prepareStatement(b);
    assertNotSame(((PreparedStatementWrapper) open).getStatement(), ((PreparedStatementWrapper) c.prepareStatement(b)).getStatement(),
        "a statement in use is not handed out twice");
    open.close();
    // The two texts differ only in a literal's case, so each is its own cache entry. substring(8,
    // 9) takes the quoted letter, for example "x" from "VALUES 'x'".
    for (String sql : new String[] {"VALUES 'x'", "VALUES 'X'"}) {
      try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals(sql.substring(8, 9), rs.getString(1), "SQL that differs in a literal's case is other SQL");
      }
    }
    pc.close();
  }

  @Test
  void closingTheHandleFiresConnectionClosedAndKeepsThePhysicalConnection() throws Exception
  {
    Db2PooledConnection pc = (Db2PooledConnection) new LicensedPoolDataSource(0).getPooledConnection();
    Events events = new Events();
    pc.addConnectionEventListener(events);
    Connection c = pc.getConnection();
    // Closing twice fires connectionClosed once. The handle ends up closed, while the physical
    // connection stays open.
    c.close();
    c.close();
    assertEquals(List.of("closed"), events.seen);
    assertTrue(c.isClosed());
    assertFalse(pc.physicalConnection.isClosed());
    assertThrows(SQLException.class, c::createStatement);
    assertThrows(SQLException.class, () -> c.prepareStatement("VALUES 1"));

    // Each getConnection hands out a new handle and invalidates the one before it, so older
    // refuses statements while newer works.
    Connection older = pc.getConnection();
    Connection newer = pc.getConnection();
    assertThrows(SQLException.class, older::createStatement, "a newer handle invalidates the older one");
    assertTrue(newer.createStatement().executeQuery("VALUES 1").next());
    // Closing the pooled connection closes the physical connection and invalidates the live
    // handle; closing that handle afterwards adds no event.
    pc.close();
    assertTrue(pc.physicalConnection.isClosed());
    assertThrows(SQLException.class, newer::createStatement);
    newer.close();
    assertEquals(List.of("closed"), events.seen, "closing the pooled connection invalidated its handle, whose close fires nothing");
  }

  @Test
  void anIoFailureFiresConnectionErrorOccurred() throws Exception
  {
    Db2PooledConnection pc = (Db2PooledConnection) new LicensedPoolDataSource(0).getPooledConnection();
    Events events = new Events();
    pc.addConnectionEventListener(events);
    Connection c = pc.getConnection();
    // Closing the socket under the physical connection makes the next query fail with an I/O
    // error. The pooled connection then reports itself broken, and the listener sees exactly one
    // event, the error, with no closed event from the later handle close.
    pc.physicalConnection.socket.close();
    assertThrows(SQLException.class, () -> c.createStatement().executeQuery("VALUES 1"));
    assertTrue(pc.isBroken());
    c.close();
    assertEquals(1, events.seen.size());
    assertTrue(events.seen.get(0).startsWith("error"), events.seen.get(0));
    pc.close();
  }

  @Test
  void pooledDataSourceHandsOutAndTakesBackWithinItsSizes() throws Exception
  {
    // Binds a LicensedPoolDataSource under jdbc/pooled through the named JNDI context factory;
    // Db2PooledDataSource looks its source up by that name.
    new InitialContext(new java.util.Hashtable<>(java.util.Map.of(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
        "hit.jndi.jdbccontext.JDBCNameContextFactory"))).rebind("jdbc/pooled", new LicensedPoolDataSource(0));
    Db2PooledDataSource ds = new Db2PooledDataSource();
    ds.setDataSourceName("jdbc/pooled");
    // Two connections are opened up front, two are kept as a minimum, and at most three exist at
    // once. So the fourth concurrent getConnection fails with "limit reached".
    ds.setInitialPoolSize(2);
    ds.setMinPoolSize(2);
    ds.setMaxPoolSize(3);

    Connection c1 = ds.getConnection();
    assertEquals(1, ds.getActiveConnectionCount());
    assertEquals(1, ds.getAvailableConnectionCount(), "the initial pool held two");
    Connection c2 = ds.getConnection();
    Connection c3 = ds.getConnection();
    assertEquals(3, ds.getActiveConnectionCount());
    SQLException e = assertThrows(SQLException.class, ds::getConnection);
    assertTrue(e.getMessage().contains("limit reached"), e.getMessage());

    c1.close(); // 3 > min and others active: closed and dropped
    assertEquals(2, ds.getActiveConnectionCount());
    assertEquals(0, ds.getAvailableConnectionCount());
    c2.close(); // 2 = min: back to the pool
    assertEquals(1, ds.getAvailableConnectionCount());
    Connection again = ds.getConnection();
    assertTrue(again.createStatement().executeQuery("VALUES 1").next());
    assertEquals(0, ds.getAvailableConnectionCount());
    // again goes back to the pool, leaving c3 active. Closing c3 also returns it, since only two
    // connections remain, which gives two available.
    again.close();
    c3.close();
    assertEquals(2, ds.getAvailableConnectionCount());
    // the pooled connections are the data source's user's: another password opens its own, which the server refuses
    assertThrows(SQLException.class, () -> ds.getConnection(USER, "wrong"));
  }
}
