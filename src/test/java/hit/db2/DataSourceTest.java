/*
 * Tests the driver's DataSource classes. Each of six kinds builds the same URL from its bean
 * properties, and comes back as the same class with the same values after a Reference round trip
 * through NamingManager. A Db2PooledDataSource reaches its pool data source through the JNDI name
 * it was given. Every connection path of every kind fails with a licence message while a local
 * listener, the target of each path, sees no connection. allKinds makes fresh instances on each
 * call, so settings made in one test never reach another.
 */
package hit.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DataSourceTest {

  /**
   * A new instance of each kind on every call, in a fixed order: the refusal test casts by index,
   * so the order must not change.
   */
  private static List<Db2DataSource> allKinds() {
    return List.of(new Db2DataSource(), new Db2ConnectionPoolDataSource(), new Db2XADataSource(),
        new Db2V8XADataSource(), new Db2WLSXADataSource(), new Db2WLSV8XADataSource());
  }

  @Test
  void urlIsBuiltFromTheSettingsAndSurvivesTheJndiRoundTrip() throws Exception {
    for (Db2DataSource ds : allKinds()) {
      ds.setServerName("dbhost");
      ds.setPortNumber(5000);
      // A comma in the database name starts a further option: the expected URL turns
      // SAMPLE,ccsid=1208 into rdbname=SAMPLE;ccsid=1208.
      ds.setDatabaseName("SAMPLE,ccsid=1208");
      ds.setUser("alice");
      ds.setPassword("pw");
      ds.setConnectOptions("hold_cursor=yes");
      ds.setDescription("\"trace_level=5\"");
      ds.constructURL();
      // Only the two WLS kinds take the quoted description as a URL option, so for them alone the
      // expected URL ends in ;trace_level=5.
      String wls = ds instanceof Db2WLSXADataSource || ds instanceof Db2WLSV8XADataSource ? ";trace_level=5" : "";
      String url = "jdbc:db2://dbhost:5000;rdbname=SAMPLE;ccsid=1208;user=alice;password=pw;hold_cursor=yes" + wls;
      assertEquals(url, ds.getURL(), ds.getClass().getName());

      Reference ref = ds.getReference();
      // NamingManager hands the Reference to the factory it names; the class check below shows
      // each kind is rebuilt as itself and not as the base class.
      Db2DataSource back = (Db2DataSource) NamingManager.getObjectInstance(ref, null, null, null);
      assertSame(ds.getClass(), back.getClass());
      back.constructURL();
      assertEquals(url, back.getURL());
      assertEquals(ds.getAllValues(), back.getAllValues());
    }
    // A Reference that names some other factory class is not answered here, so null comes back.
    assertNull(new Db2DataSource().getObjectInstance(new Reference("other.Factory"), null, null, null));
    Db2DataSource bare = new Db2DataSource();
    bare.constructURL();
    // With nothing set, the URL holds only the host localhost, with no port and no options.
    assertEquals("jdbc:db2://localhost", bare.getURL(), "unset properties stay out of the URL");
  }

  @Test
  void pooledDataSourceRoundTripLooksTheSameNameUp() throws Exception {
    Context ctx = defaultContext();
    Db2ConnectionPoolDataSource pool = new Db2ConnectionPoolDataSource();
    // The pool data source is bound under a name, and the pooled data source reaches it only by
    // looking that name up.
    ctx.rebind("jdbc/roundTrip", pool);
    Db2PooledDataSource ds = new Db2PooledDataSource();
    ds.setDataSourceName("jdbc/roundTrip");
    ds.setMaxPoolSize(4);
    ds.setMinPoolSize(2);
    ds.setInitialPoolSize(1);
    ds.setMaxStatements(3);
    // setMaxStatements on the pooled data source shows up on the looked-up pool data source, so
    // the bind above has to come before the name is set.
    assertEquals(3, pool.getMaxStmt(), "maxStatements reaches the pool data source");

    Db2PooledDataSource back = (Db2PooledDataSource) NamingManager.getObjectInstance(ds.getReference(), null, null, null);
    // assertSame: the rebuilt object looks the name up again and gets the very instance that was
    // bound.
    assertSame(pool, back.getPoolDataSource());
    assertEquals(ds.getAllValues(), back.getAllValues());
  }

  /** Every DataSource's own way to a connection meets the licence refusal before any socket opens. */
  @Test
  void everyDataSourcePathIsRefusedBeforeAnySocketOpens() throws Exception {
    // Port 0 lets the system pick a free port; the 300 ms timeout bounds how long the final accept
    // waits.
    try (ServerSocket listener = new ServerSocket(0)) {
      listener.setSoTimeout(300);
      List<Db2DataSource> kinds = allKinds();
      for (Db2DataSource ds : kinds) {
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(listener.getLocalPort());
        ds.setDatabaseName("SAMPLE");
      }
      // Index 1 of allKinds is the Db2ConnectionPoolDataSource; binding it gives the pooled data
      // source something to look up.
      Db2ConnectionPoolDataSource pool = (Db2ConnectionPoolDataSource) kinds.get(1);
      defaultContext().rebind("jdbc/refused", pool);
      Db2PooledDataSource pooled = new Db2PooledDataSource();
      pooled.setDataSourceName("jdbc/refused");
      List<Executable> paths = List.of(
          () -> kinds.get(0).getConnection("db2user", "secret"),
          () -> pool.getPooledConnection(),
          () -> ((Db2XADataSource) kinds.get(2)).getXAConnection(),
          () -> ((Db2V8XADataSource) kinds.get(3)).getXAConnection("db2user", "secret"),
          () -> ((Db2WLSXADataSource) kinds.get(4)).getXAConnection(),
          () -> ((Db2WLSV8XADataSource) kinds.get(5)).getXAConnection(),
          () -> pooled.getConnection("db2user", "secret"));
      // Each path is checked on its own; assertThrows also fails the test if a path returns
      // normally.
      for (Executable path : paths) {
        SQLException e = assertThrows(SQLException.class, path);
        assertTrue(e.getMessage().contains("license"), e.getMessage());
      }
      // Every path was pointed at this port, so accept timing out shows that none of them
      // connected.
      assertThrows(SocketTimeoutException.class, listener::accept);
    }
  }

  /**
   * An InitialContext made by the factory class named in its environment; both tests that bind
   * call this helper.
   */
  private static Context defaultContext() throws Exception {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "hit.jndi.jdbccontext.JDBCNameContextFactory");
    return new InitialContext(env);
  }
}
