package hit.db2sql;

import static hit.db2sql.XaTest.count;
import static hit.db2sql.XaTest.insert;
import static hit.db2sql.XaTest.xaConnection;
import static hit.db2sql.XaTest.xid;
import static org.junit.jupiter.api.Assertions.*;

import hit.db2server.Db2StandInServer;
import java.sql.Connection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.jupiter.api.Test;

/** Sync point style, XA=YES (Db2XADataSource): Db2XaResource2 with Db2DrdaXaConnection and the XA log. */
class XaSyncPointTest extends StandInTestBase
{
  /**
   * Each connection built with these options names the same log file, so records of several XA
   * connections share one log.
   */
  private static String options()
  {
    return ";xa_log_file=" + folder.resolve("xa.log");
  }

  @Test
  void branchesCommitAndRollBack() throws Exception
  {
    XAConnection xac = xaConnection("XA", options());
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE SP1 (ID INT)");
      XAResource res = xac.getXAResource();
      // The XA flag selects Db2XaResource2, whereas XaTest's XAMGR flag gets Db2XaResource.
      assertInstanceOf(Db2XaResource2.class, res);
      Connection c = xac.getConnection();
      // With autocommit on, each insert would end its own unit of work instead of staying in the
      // branch.
      c.setAutoCommit(false);
      Xid x1 = xid(11), x2 = xid(12), x3 = xid(13);
      res.start(x1, XAResource.TMNOFLAGS);
      insert(c, "SP1", 1);
      res.end(x1, XAResource.TMSUCCESS);
      // A branch that wrote a row prepares to XA_OK, not XA_RDONLY, so the two-phase commit that
      // follows has work to carry out.
      assertEquals(XAResource.XA_OK, res.prepare(x1));
      res.commit(x1, false);
      assertEquals(1, count(reader, "SP1"));

      res.start(x2, XAResource.TMNOFLAGS);
      insert(c, "SP1", 2);
      res.end(x2, XAResource.TMSUCCESS);
      res.prepare(x2);
      res.rollback(x2);
      assertEquals(1, count(reader, "SP1"));
      // After a prepared branch is rolled back, the test expects the log search to answer -1, no
      // record for x2.
      assertEquals(-1, XaLog.findRecordByXid(x2));

      res.start(x3, XAResource.TMNOFLAGS);
      insert(c, "SP1", 3);
      res.end(x3, XAResource.TMSUCCESS);
      // A one-phase commit needs no prepare: the row count goes from 1 to 2.
      res.commit(x3, true);
      assertEquals(2, count(reader, "SP1"));
    }
    finally
    {
      xac.close();
    }
  }

  /** A branch ended with TMFAIL stays rollback-only when it is joined and ended with TMSUCCESS. */
  @Test
  void failedBranchStaysRollbackOnlyWhenJoined() throws Exception
  {
    XAConnection xac = xaConnection("XA", options());
    try (Connection reader = connect(""))
    {
      reader.createStatement().executeUpdate("CREATE TABLE SP4 (ID INT)");
      XAResource res = xac.getXAResource();
      Connection c = xac.getConnection();
      c.setAutoCommit(false);
      Xid x1 = xid(31), x2 = xid(32);
      res.start(x1, XAResource.TMNOFLAGS);
      insert(c, "SP4", 1);
      res.end(x1, XAResource.TMFAIL);
      res.start(x1, XAResource.TMJOIN);
      res.end(x1, XAResource.TMSUCCESS);
      // The rejoined branch keeps the failure of its first end, so prepare is refused with
      // XAER_PROTO and only rollback remains.
      assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> res.prepare(x1)).errorCode);
      res.rollback(x1);
      assertEquals(0, count(reader, "SP4"));

      // The same connection takes a fresh branch after the rolled back one.
      res.start(x2, XAResource.TMNOFLAGS);
      insert(c, "SP4", 2);
      res.end(x2, XAResource.TMSUCCESS);
      res.commit(x2, true);
      assertEquals(1, count(reader, "SP4"));
    }
    finally
    {
      xac.close();
    }
  }

  /**
   * The commit meets the restarted server's closed connection (XAER_RMFAIL, logged as commit
   * pending); recover on a new connection resyncs the branch, whose commit the server carries out
   * and reports, so the branch is listed as heuristically committed until it is forgotten.
   */
  @Test
  void restartBetweenPrepareAndCommitIsResynced() throws Exception
  {
    XAConnection xac = xaConnection("XA", options());
    XAResource res = xac.getXAResource();
    Connection c = xac.getConnection();
    c.createStatement().executeUpdate("CREATE TABLE SP2 (ID INT)");
    c.setAutoCommit(false);
    Xid x = xid(14);
    res.start(x, XAResource.TMNOFLAGS);
    insert(c, "SP2", 1);
    res.end(x, XAResource.TMSUCCESS);
    res.prepare(x);
    // The port is kept so that the new server listens where the still open XA connection and the
    // later ones connect; the shared folder keeps the prepared data.
    int port = server.getPort();
    server.close();
    server = Db2StandInServer.start(port, folder.toFile(), USER, PASSWORD, "default");
    // The old connection's socket belongs to the closed server, so the second phase fails with
    // XAER_RMFAIL.
    assertEquals(XAException.XAER_RMFAIL, assertThrows(XAException.class, () -> res.commit(x, false)).errorCode);

    XAConnection again = xaConnection("XA", options());
    try (Connection reader = connect(""))
    {
      XAResource recovery = again.getXAResource();
      // In this style a scan start alone answers null; the XIDs come with TMENDRSCAN.
      assertNull(recovery.recover(XAResource.TMSTARTRSCAN));
      Xid[] recovered = recovery.recover(XAResource.TMENDRSCAN);
      assertEquals(1, recovered.length);
      assertTrue(XAResourceBase.sameXid(x, recovered[0]));
      // The row is already visible before any commit through recovery: the server committed the
      // branch during the resync.
      assertEquals(1, count(reader, "SP2"));
      // Since the server already committed, the commit reports XA_HEURCOM instead of succeeding
      // quietly.
      assertEquals(XAException.XA_HEURCOM, assertThrows(XAException.class, () -> recovery.commit(x, false)).errorCode);
      recovery.forget(x);
      // After forget the branch is no longer listed, and the scan answers null again.
      assertNull(recovery.recover(XAResource.TMENDRSCAN));
    }
    finally
    {
      again.close();
      xac.close();
    }
  }

  @Test
  void rollbackOfAnUnpreparedBranchLeavesOtherLogRecords() throws Exception
  {
    XAConnection a = xaConnection("XA", options());
    // Two XA connections, each with its own resource, write into the same log file.
    XAConnection b = xaConnection("XA", options());
    try (Connection setup = connect(""))
    {
      setup.createStatement().executeUpdate("CREATE TABLE SP3 (ID INT)");
      XAResource resA = a.getXAResource(), resB = b.getXAResource();
      Connection cA = a.getConnection(), cB = b.getConnection();
      cA.setAutoCommit(false);
      cB.setAutoCommit(false);
      Xid x1 = xid(21), x2 = xid(22), x3 = xid(23);
      resA.start(x1, XAResource.TMNOFLAGS);
      insert(cA, "SP3", 1);
      resA.end(x1, XAResource.TMSUCCESS);
      resA.prepare(x1);
      resA.commit(x1, false);
      // the block x1 freed holds x2's record now
      resB.start(x2, XAResource.TMNOFLAGS);
      insert(cB, "SP3", 2);
      resB.end(x2, XAResource.TMSUCCESS);
      resB.prepare(x2);
      // x3 is started and ended on A with no work and never prepared, so its rollback has no
      // prepared record of its own.
      resA.start(x3, XAResource.TMNOFLAGS);
      resA.end(x3, XAResource.TMSUCCESS);
      resA.rollback(x3);
      // The rollback of x3 must not remove x2's record, which lies in the block that x1's commit
      // freed.
      assertTrue(XaLog.findRecordByXid(x2) > 0);
      resB.commit(x2, false);
      assertEquals(-1, XaLog.findRecordByXid(x2));
    }
    finally
    {
      a.close();
      b.close();
    }
  }
}
