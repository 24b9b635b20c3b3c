/*
 * Drives branches through the XAMGR style and holds the static helpers that XaSyncPointTest
 * imports: building an XA connection for a flag, making XIDs from a number, counting rows and
 * inserting one. Each test opens XA connections for the flag XAMGR, uses a separate plain
 * connection to count the rows other transactions see, and runs branches through start, end,
 * prepare, commit, rollback, recover and forget. The tests check the outcome codes the resource
 * answers, including the XAException error codes for refused steps, and that a failed or rolled
 * back XID can be started again. One test builds Db2XAResource directly on the pooled connection's
 * physical connection and drives it in the same way.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.jupiter.api.Test;

/** XAMGR style (Db2V8XADataSource): Db2XaResource with Db2XaBranch. */
class XaTest extends StandInTestBase
{
  /**
   * The physical connection behind the licence check, given the flag (XA or XAMGR) that the XA
   * DataSources hand over in their extended options, wrapped as they wrap it.
   */
  static XAConnection xaConnection(String flag, String options) throws SQLException
  {
    // user and password come from the base class and go in the ordinary properties; the XA style
    // is chosen only by the extended option.
    Properties properties = new Properties();
    properties.setProperty("user", USER);
    properties.setProperty("password", PASSWORD);
    Properties extendedOptions = new Properties();
    extendedOptions.setProperty(flag, "YES");
    // The physical connection is wrapped so that getXAResource and getConnection both reach it, as
    // the test code calls them.
    return new XaPooledConnection(new LicensedTestConnection(url(options), properties, extendedOptions));
  }

  static Xid xid(int n)
  {
    // Both the global and branch parts carry n as a byte, so xid(5) built twice holds equal
    // values, which the tests rely on when they pass a fresh XID to end, prepare and commit; n is
    // cast to byte, so xid(256) would equal xid(0).
    return new Db2Xid(4711, new byte[] {(byte) n, 1, 2}, new byte[] {(byte) n});
  }

  static int count(Connection connection, String table) throws SQLException
  {
    // COUNT(*) always gives one row, so a single next suffices; both the statement and its result
    // set are closed before returning.
    try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table))
    {
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }

  static void insert(Connection connection, String table, int n) throws SQLException
  {
    try (Statement st = connection.createStatement())
    {
      st.executeUpdate("INSERT INTO " + table + " VALUES (" + n + ")");
    }
  }

  @Test
  void branchesCommitAndRollBack() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    XAConnection other = xaConnection("XAMGR", "");
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE XA1 (ID INT)");
      XAResource res = xac.getXAResource();
      assertInstanceOf(Db2XaResource.class, res);
      assertTrue(res.isSameRM(res));
      // A second physical connection is a different resource manager, even for the same server.
      assertFalse(res.isSameRM(other.getXAResource()));
      // The resource answers false here, so no timeout is set.
      assertFalse(res.setTransactionTimeout(30));
      Connection c = xac.getConnection();
      c.setAutoCommit(false);

      res.start(xid(1), XAResource.TMNOFLAGS);
      insert(c, "XA1", 1);
      res.end(xid(1), XAResource.TMSUCCESS);
      assertEquals(XAResource.XA_OK, res.prepare(xid(1)));
      res.commit(xid(1), false);
      assertEquals(1, count(reader, "XA1"));

      res.start(xid(2), XAResource.TMNOFLAGS);
      insert(c, "XA1", 2);
      res.end(xid(2), XAResource.TMSUCCESS);
      // A branch that is only ended, not prepared, can be rolled back directly.
      res.rollback(xid(2));
      assertEquals(1, count(reader, "XA1"));

      res.start(xid(3), XAResource.TMNOFLAGS);
      insert(c, "XA1", 3);
      res.end(xid(3), XAResource.TMSUCCESS);
      res.commit(xid(3), true);
      assertEquals(2, count(reader, "XA1"));

      // a failed branch is ended on the server and rolled back by the rollback that follows, so
      // its XID is free again
      res.start(xid(7), XAResource.TMNOFLAGS);
      insert(c, "XA1", 7);
      res.end(xid(7), XAResource.TMFAIL);
      // A branch ended with TMFAIL is rollback-only, so prepare answers XAER_PROTO.
      assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> res.prepare(xid(7))).errorCode);
      res.rollback(xid(7));
      res.start(xid(7), XAResource.TMNOFLAGS);
      res.end(xid(7), XAResource.TMSUCCESS);
      res.rollback(xid(7));
      assertEquals(2, count(reader, "XA1"));
    }
    finally
    {
      xac.close();
      other.close();
    }
  }

  @Test
  void preparedBranchesAreRecoveredAndReadOnlyOnesEnd() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE XA2 (ID INT)");
      XAResource res = xac.getXAResource();
      Connection c = xac.getConnection();
      c.setAutoCommit(false);
      res.start(xid(4), XAResource.TMNOFLAGS);
      // Counting inside the branch reads only, so the branch has no changes to prepare.
      assertEquals(0, count(c, "XA2"));
      res.end(xid(4), XAResource.TMSUCCESS);
      // A read-only branch prepares to XA_RDONLY and is finished by that, so recover lists nothing
      // and no commit follows.
      assertEquals(XAResource.XA_RDONLY, res.prepare(xid(4)));
      // Unlike the sync point style, this recover answers an empty array rather than null.
      assertEquals(0, res.recover(XAResource.TMSTARTRSCAN).length);

      res.start(xid(5), XAResource.TMNOFLAGS);
      insert(c, "XA2", 5);
      res.end(xid(5), XAResource.TMSUCCESS);
      res.prepare(xid(5));
      Xid[] recovered = res.recover(XAResource.TMSTARTRSCAN);
      assertEquals(1, recovered.length);
      assertTrue(XAResourceBase.sameXid(xid(5), recovered[0]));
      // Start and end flags together give the same single prepared branch.
      assertEquals(1, res.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
      // The commit uses the recovered XID object, as a transaction manager would after a crash.
      res.commit(recovered[0], false);
      assertEquals(0, res.recover(XAResource.TMSTARTRSCAN).length);
      assertEquals(1, count(reader, "XA2"));
    }
    finally
    {
      xac.close();
    }
  }

  /** Commit and rollback of an XID unknown here, as recovery sends them, leave the active branch. */
  @Test
  void unknownXidLeavesTheActiveBranch() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE XA3 (ID INT)");
      XAResource res = xac.getXAResource();
      Connection c = xac.getConnection();
      c.setAutoCommit(false);
      res.start(xid(31), XAResource.TMNOFLAGS);
      insert(c, "XA3", 1);
      // XID 32 was never started here, so both commit and rollback answer XAER_NOTA and XID 31
      // stays active and can still be ended.
      assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.commit(xid(32), false)).errorCode);
      assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.rollback(xid(32))).errorCode);
      res.end(xid(31), XAResource.TMSUCCESS);
      assertEquals(XAResource.XA_OK, res.prepare(xid(31)));
      res.commit(xid(31), false);
      assertEquals(1, count(reader, "XA3"));
    }
    finally
    {
      xac.close();
    }
  }

  /** A prepare the server refuses (a deferred unique key broken) raises its rollback code. */
  @Test
  void refusedPrepareRaisesItsCode() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    try (Connection reader = connect(""))
    {
      // The deferred unique check lets both inserts of 1 pass and is applied only when the branch
      // is prepared.
      reader.createStatement().executeUpdate("CREATE TABLE XA5 (ID INT CONSTRAINT XA5U UNIQUE INITIALLY DEFERRED)");
      XAResource res = xac.getXAResource();
      Connection c = xac.getConnection();
      c.setAutoCommit(false);
      res.start(xid(51), XAResource.TMNOFLAGS);
      insert(c, "XA5", 1);
      insert(c, "XA5", 1);
      res.end(xid(51), XAResource.TMSUCCESS);
      // The duplicate key surfaces at prepare as XA_RBINTEGRITY, and the branch is rolled back:
      // the reader counts 0 rows.
      assertEquals(XAException.XA_RBINTEGRITY, assertThrows(XAException.class, () -> res.prepare(xid(51))).errorCode);
      assertEquals(0, count(reader, "XA5"));
    }
    finally
    {
      xac.close();
    }
  }

  /**
   * Db2XAResource, the other resource on the XAMGR branch requests: a suspended branch is resumed,
   * an unknown XID is refused on the side, and the branch is prepared, found and committed; a
   * failed branch is rolled back, so its XID is free again.
   */
  @Test
  void otherResourceEndsItsBranchesOnTheServer() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE XA4 (ID INT)");
      // The resource is built on the same physical connection the pooled connection hands out, so
      // its branches cover inserts made through c.
      XAResource res = new Db2XAResource(((XaPooledConnection) xac).physicalConnection);
      Connection c = xac.getConnection();
      c.setAutoCommit(false);
      res.start(xid(41), XAResource.TMNOFLAGS);
      insert(c, "XA4", 1);
      // The suspended branch is resumed with the same XID, and the row inserted after resuming
      // belongs to it: the count is 2 after commit.
      res.end(xid(41), XAResource.TMSUSPEND);
      res.start(xid(41), XAResource.TMRESUME);
      insert(c, "XA4", 2);
      assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.commit(xid(42), false)).errorCode);
      res.end(xid(41), XAResource.TMSUCCESS);
      assertEquals(XAResource.XA_OK, res.prepare(xid(41)));
      assertEquals(1, res.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
      res.commit(xid(41), false);
      assertEquals(2, count(reader, "XA4"));

      res.start(xid(43), XAResource.TMNOFLAGS);
      insert(c, "XA4", 3);
      // After the failed branch is rolled back, XID 43 is started again, ended and committed in
      // one phase with no work, so the count stays at 2.
      res.end(xid(43), XAResource.TMFAIL);
      res.rollback(xid(43));
      res.start(xid(43), XAResource.TMNOFLAGS);
      res.end(xid(43), XAResource.TMSUCCESS);
      res.commit(xid(43), true);
      assertEquals(2, count(reader, "XA4"));
    }
    finally
    {
      xac.close();
    }
  }

  @Test
  void serverRefusalsCarryTheirXaErrorCode() throws Exception
  {
    XAConnection xac = xaConnection("XAMGR", "");
    XAConnection other = xaConnection("XAMGR", "");
    try
    {
      XAResource res = xac.getXAResource();
      // XID 9 was never started, so commit and forget both answer XAER_NOTA.
      assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.commit(xid(9), false)).errorCode);
      assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.forget(xid(9))).errorCode);
      res.start(xid(6), XAResource.TMNOFLAGS);
      // While XID 6 is active on the first connection, a second connection may not start it, and
      // the server answers XAER_DUPID.
      assertEquals(XAException.XAER_DUPID,
          assertThrows(XAException.class, () -> other.getXAResource().start(xid(6), XAResource.TMNOFLAGS)).errorCode);
      res.end(xid(6), XAResource.TMSUCCESS);
      // The rollback clears XID 6, which has no work, before both connections are closed.
      res.rollback(xid(6));
    }
    finally
    {
      xac.close();
      other.close();
    }
  }
}
