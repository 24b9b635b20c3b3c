/*
 * Tests connection options by their effects: trace files at levels 1, 4 and 5, datagrams sent to a
 * remote monitor, and options read at connect such as job_name, current_function_path,
 * consistency_token, application_server and acsp. The trace helpers pull the hex request dumps out
 * of a trace file, so the bytes sent can be searched.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection options: trace, remote monitor, and the options Db2Connection reads at connect. */
public class ConnectionOptionsTest extends StandInTestBase
{
  @TempDir
  Path dir;

  /**
   * Tracing sets DriverManager's log writer, which is global; closing and clearing it after each
   * test keeps later tests from writing into an old file.
   */
  @AfterEach
  void stopTracing()
  {
    if (DriverManager.getLogWriter() != null) {
      DriverManager.getLogWriter().close();
      DriverManager.setLogWriter(null);
    }
  }

  /** Connects with trace_file and trace_level, runs a query and closes; returns the trace. */
  private List<String> trace(int level) throws Exception
  {
    Path file = dir.resolve("trace" + level + ".log");
    try (Connection c = connect(";trace_file=" + file + ";trace_level=" + level)) {
      ResultSet rs = c.createStatement().executeQuery("VALUES 1");
      assertTrue(rs.next());
    }
    // The writer is closed before the file is read, so every line has reached the file.
    stopTracing();
    return Files.readAllLines(file);
  }

  /** The bytes of the request dumps ("> " lines) of a trace, in order. */
  private static byte[] sent(List<String> trace)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String line : trace) {
      // A dump line carries its hex after "]> "; any other line yields an empty string and adds
      // nothing.
      int at = line.indexOf("]> ");
      String hex = at < 0 ? "" : line.substring(at + 3).replace(" ", "");
      if (!hex.matches("[0-9A-Fa-f]*")) continue; // another thread's log line, not a dump
      // Two hex digits make one byte; an odd digit left at the end is dropped.
      for (int i = 0; i + 1 < hex.length(); i += 2)
        out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
    }
    return out.toByteArray();
  }

  private static boolean contains(byte[] a, byte[] part)
  {
    outer:
    for (int i = 0; i + part.length <= a.length; i++) {
      for (int j = 0; j < part.length; j++)
        if (a[i + j] != part[j]) continue outer;
      return true;
    }
    return false;
  }

  @Test
  void traceIsWrittenAtItsLevelsWithRequestDumpsAndTheMaskedPassword() throws Exception
  {
    List<String> calls = trace(1);
    assertTrue(calls.stream().anyMatch(l -> l.endsWith("createStatement()")));
    // At level 1 only calls are traced, with no request dumps.
    assertEquals(0, sent(calls).length);

    List<String> dumps = trace(4);
    Charset ebcdic = Charset.forName("IBM500");
    byte[] dumped = sent(dumps);
    // The dumps hold the user name in the charset the test encodes with, but never the password's
    // bytes.
    assertTrue(contains(dumped, USER.getBytes(ebcdic)));
    assertFalse(contains(dumped, PASSWORD.getBytes(ebcdic)));
    // SEND SECCHK lines appear only from level 5 upward.
    assertFalse(dumps.stream().anyMatch(l -> l.endsWith("SEND SECCHK")));

    List<String> all = trace(5);
    assertTrue(all.stream().anyMatch(l -> l.endsWith("SEND SECCHK")));
    // Even at level 5 the password text is absent from every line.
    assertFalse(all.stream().anyMatch(l -> l.contains(PASSWORD)));
  }

  @Test
  void remoteMonitorHearsConnectEachStatementAndDisconnect() throws Exception
  {
    try (DatagramSocket monitor = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      monitor.setSoTimeout(5000);
      try {
        // With this option each connect, statement and disconnect sends one datagram to the
        // monitor port, which gives the three packets read below.
        Connection c = connect(";remote_monitor_address=127.0.0.1:" + monitor.getLocalPort());
        c.createStatement().executeUpdate("CREATE TABLE MONITORED (I INTEGER)");
        c.close();
      } finally {
        // RemoteMonitor keeps its socket in a static field; closing and clearing it makes later
        // connections open a new one.
        RemoteMonitor.socket.close();
        RemoteMonitor.socket = null;
      }
      // each packet: length, start time, sequence, type, connections open, connection id,
      // requests of all connections, statements of this connection, then a statement's SQL text
      long[][] head = new long[3][];
      for (int i = 0; i < 3; i++) {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        monitor.receive(p);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
        assertEquals(p.getLength(), in.readInt());
        assertEquals(RemoteMonitor.startTime, in.readLong());
        head[i] = new long[] {in.readLong(), in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readLong()};
        if (i == 1) {
          byte[] sql = new byte[in.readInt()];
          in.readFully(sql);
          assertEquals("CREATE TABLE MONITORED (I INTEGER)", new String(sql));
        }
        // Nothing may follow the fields read above, so the packet length must match exactly.
        assertEquals(0, in.available());
      }
      assertArrayEquals(new long[] {2, 1, 3}, new long[] {head[0][1], head[1][1], head[2][1]});
      // Sequence numbers rise across the three packets.
      assertTrue(head[0][0] < head[1][0] && head[1][0] < head[2][0]);
      assertEquals(head[0][2], head[1][2]);
      // The count of open connections is one lower in the last packet, sent at disconnect.
      assertEquals(head[0][2] - 1, head[2][2]);
      assertEquals(head[0][3], head[1][3]);
      assertEquals(head[0][3], head[2][3]);
      // Statements of this connection: 0 at connect, 1 after the CREATE, and still 1 at close.
      assertArrayEquals(new long[] {0, 1, 1}, new long[] {head[0][5], head[1][5], head[2][5]});
    }
  }

  @Test
  void optionsReadAtConnectActAsTheCodeSays() throws Exception
  {
    try (Connection c = connect(";job_name=NIGHTLY;current_function_path=SYSIBM, myfuncs;consistency_token=token001")) {
      // job_name is the EXTNAM of EXCSAT
      List<String> jobs = server.jobNames();
      assertEquals("NIGHTLY", jobs.get(jobs.size() - 1));
      // current_function_path is set on the new session
      ResultSet rs = c.createStatement().executeQuery("VALUES CURRENT FUNCTION PATH");
      assertTrue(rs.next());
      // The path was given as "SYSIBM, myfuncs"; the server returns each name quoted and
      // upper-cased.
      assertEquals("\"SYSIBM\",\"MYFUNCS\"", rs.getString(1));
    }
    // consistency_token names the packages bound under it: another token finds none
    try (Connection c = connect(";auto_create_packages=NO;consistency_token=TOKEN001")) {
      // TOKEN001 differs from the earlier token001 only in case, yet the packages bound under that
      // token are found with auto-creation off.
      assertTrue(c.createStatement().executeQuery("VALUES 1").next());
    }
    try (Connection c = connect(";auto_create_packages=NO")) {
      // Without the token no matching package exists, and auto-creation is off, so the query
      // fails.
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("VALUES 1"));
      assertEquals(-805, e.getErrorCode());
    }
    // application_server=WAS: recover(TMNOFLAGS) answers nothing, without reading the XA log;
    // elsewhere recover refuses the flags it does not scan with
    try (Connection c = connect(";application_server=WAS")) {
      assertNull(new XaPooledConnection((Db2Connection) c).getXAResource().recover(XAResource.TMNOFLAGS));
    }
    try (Connection c = connect("")) {
      XAException e = assertThrows(XAException.class,
          () -> new XaPooledConnection((Db2Connection) c).getXAResource().recover(XAResource.TMFAIL));
      assertEquals(XAException.XAER_INVAL, e.errorCode);
    }
  }

  public static void addRow(ResultSet[] rows) throws SQLException
  {
    // Runs as the procedure body on the caller's session: it inserts one row, then returns the row
    // count as a result set.
    Connection c = DriverManager.getConnection("jdbc:default:connection");
    c.createStatement().executeUpdate("INSERT INTO ACSP_ROWS VALUES (1)");
    rows[0] = c.createStatement().executeQuery("SELECT COUNT(*) FROM ACSP_ROWS");
  }

  /** acsp: under autocommit, a CALL that returns result sets is committed only with acsp=yes */
  @Test
  void acspCommitsACallThatReturnsResultSets() throws Exception
  {
    acspCommits(false);
  }

  /** Each CALL through prepareCall (and, with statementToo, Statement.execute) adds a row. */
  static void acspCommits(boolean statementToo) throws Exception
  {
    try (Connection c = connect("")) {
      // Table and procedure are created on a connection of their own and stay in place for the
      // acsp connections below.
      c.createStatement().executeUpdate("CREATE TABLE ACSP_ROWS (K INTEGER)");
      c.createStatement().executeUpdate("CREATE PROCEDURE ADD_ROW () LANGUAGE JAVA PARAMETER STYLE JAVA"
          + " MODIFIES SQL DATA DYNAMIC RESULT SETS 1 EXTERNAL NAME 'hit.db2sql.ConnectionOptionsTest.addRow'");
    }
    for (String acsp : new String[] { "no", "yes" })
      try (Connection c = connect(";acsp=" + acsp)) {
        assertTrue(c.prepareCall("CALL ADD_ROW()").execute());
        if (statementToo)
          assertTrue(c.createStatement().execute("CALL ADD_ROW()"));
      }
    try (Connection c = connect("")) {
      ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ACSP_ROWS");
      assertTrue(rs.next());
      // Only the acsp=yes connection's rows remain: 1 with one CALL per connection, 2 when
      // Statement.execute adds a second CALL.
      assertEquals(statementToo ? 2 : 1, rs.getInt(1));
    }
  }
}
