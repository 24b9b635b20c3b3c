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
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection options: trace, remote monitor, and the options Db2Connection reads at connect. */
class ConnectionOptionsTest extends StandInTestBase
{
  @TempDir
  Path dir;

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
    stopTracing();
    return Files.readAllLines(file);
  }

  /** The bytes of the request dumps ("> " lines) of a trace, in order. */
  private static byte[] sent(List<String> trace)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String line : trace) {
      int at = line.indexOf("]> ");
      if (at < 0) continue;
      String hex = line.substring(at + 3).replace(" ", "");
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
    assertEquals(0, sent(calls).length);

    List<String> dumps = trace(4);
    Charset ebcdic = Charset.forName("IBM500");
    byte[] dumped = sent(dumps);
    assertTrue(contains(dumped, USER.getBytes(ebcdic)));
    assertFalse(contains(dumped, PASSWORD.getBytes(ebcdic)));
    assertFalse(dumps.stream().anyMatch(l -> l.endsWith("SEND SECCHK")));

    List<String> all = trace(5);
    assertTrue(all.stream().anyMatch(l -> l.endsWith("SEND SECCHK")));
    assertFalse(all.stream().anyMatch(l -> l.contains(PASSWORD)));
  }

  @Test
  void remoteMonitorHearsConnectEachStatementAndDisconnect() throws Exception
  {
    try (DatagramSocket monitor = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      monitor.setSoTimeout(5000);
      try {
        Connection c = connect(";remote_monitor_address=127.0.0.1:" + monitor.getLocalPort());
        c.createStatement().executeUpdate("CREATE TABLE MONITORED (I INTEGER)");
        c.close();
      } finally {
        RemoteMonitor.socket.close();
        RemoteMonitor.socket = null;
      }
      int[] types = {2, 1, 3};
      long sequence = -1, id = -1;
      for (int type : types) {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        monitor.receive(p);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
        assertEquals(p.getLength(), in.readInt());
        assertEquals(RemoteMonitor.startTime, in.readLong());
        long seq = in.readLong();
        assertTrue(seq > sequence);
        sequence = seq;
        assertEquals(type, in.readInt());
        assertEquals(type == 3 ? 0 : 1, in.readInt());
        long connectionId = in.readLong();
        assertTrue(id < 0 || id == connectionId);
        id = connectionId;
        in.readLong();
        assertEquals(type == 2 ? 0 : 1, in.readLong());
        if (type == 1) {
          byte[] sql = new byte[in.readInt()];
          in.readFully(sql);
          assertEquals("CREATE TABLE MONITORED (I INTEGER)", new String(sql));
        }
        assertEquals(0, in.available());
      }
    }
  }
}
