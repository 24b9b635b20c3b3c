package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2compression.LzCodec;
import hit.db2server.CodecProxy;
import hit.db2server.Db2StandInServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;

/**
 * The transport options from a connection's start: alternate servers, sysplex reconnect and
 * disconnect_on_ioe, ssl=yes, options=http and codec framing through a proxy.
 */
class TransportOptionsTest extends StandInTestBase
{
  static LicensedTestConnection open(int port, String options) throws SQLException
  {
    Properties properties = new Properties();
    properties.setProperty("user", USER);
    properties.setProperty("password", PASSWORD);
    // Options are appended straight after the database name, so each options string starts with
    // ';'.
    return new LicensedTestConnection("jdbc:db2://127.0.0.1:" + port + "/TESTDB" + options, properties);
  }

  static int value(Connection c) throws SQLException
  {
    ResultSet rs = c.createStatement().executeQuery("VALUES 42");
    assertTrue(rs.next());
    return rs.getInt(1);
  }

  static Db2StandInServer start(String name) throws Exception
  {
    return Db2StandInServer.start(0, folder.resolve(name).toFile(), USER, PASSWORD, "default");
  }

  /** A loopback port where nothing listens. */
  static int downPort() throws Exception
  {
    // The socket closes when the try block ends, which leaves the returned port with no listener.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }

  @Test
  void alternateServersTakeOverWhenTheFirstIsDown() throws Exception
  {
    int down = downPort();
    try (LicensedTestConnection c = open(down,
        ";connection_timeout=2;alternate_servers=127.0.0.1:" + down + ",127.0.0.1:" + server.getPort())) {
      assertEquals(server.getPort(), c.socket.getPort());
      assertEquals(42, value(c));
    }
    SQLException e = assertThrows(SQLException.class,
        () -> open(down, ";connection_timeout=2;alternate_servers=127.0.0.1:" + down));
    // When no listed server answers, the failure carries SQLSTATE 08001.
    assertEquals("08001", e.getSQLState());
  }

  @Test
  void sysplexReconnectsToTheNextServerAfterAnIoError() throws Exception
  {
    Db2StandInServer first = start("first");
    first.sysplex.put(new InetSocketAddress("127.0.0.1", first.getPort()), 3);
    first.sysplex.put(new InetSocketAddress("127.0.0.1", downPort()), 2);
    first.sysplex.put(new InetSocketAddress("127.0.0.1", server.getPort()), 1);
    try (Connection c = open(first.getPort(), ";reconnect_sysplex=yes;connection_timeout=2")) {
      assertEquals(42, value(c));
      first.close();
      // the read meets the end of the stream, and disconnect_on_ioe (yes) closes the socket
      assertThrows(SQLException.class, () -> value(c));
      // the next send fails: the driver tries the other servers of the SRVLST by priority
      SQLException e = assertThrows(SQLException.class, () -> value(c));
      // The reconnect is reported through this SQLException, yet the connection works on the very
      // next call.
      assertTrue(e.getMessage().contains("Reconnected to database at 127.0.0.1:" + server.getPort()), e.getMessage());
      assertEquals(42, value(c));
    }
  }

  @Test
  void anIoErrorClosesTheSocketOnlyWithDisconnectOnIoe() throws Exception
  {
    // The list names a live second server, but neither connection sets reconnect_sysplex, so
    // neither connection moves to it.
    Db2StandInServer dying = start("dying");
    dying.sysplex.put(new InetSocketAddress("127.0.0.1", dying.getPort()), 1);
    dying.sysplex.put(new InetSocketAddress("127.0.0.1", server.getPort()), 1);
    LicensedTestConnection closing = open(dying.getPort(), "");
    LicensedTestConnection keeping = open(dying.getPort(), ";disconnect_on_ioe=no");
    dying.close();
    assertThrows(SQLException.class, () -> value(closing));
    assertTrue(closing.socket.isClosed());
    // without reconnect_sysplex the closed socket stays closed
    SQLException e = assertThrows(SQLException.class, () -> value(closing));
    assertFalse(e.getMessage().contains("Reconnected"), e.getMessage());
    assertThrows(SQLException.class, () -> value(keeping));
    assertFalse(keeping.socket.isClosed());
    // Both connections were opened outside try-with-resources, so they are closed here by hand.
    closing.close();
    keeping.close();
  }

  @Test
  void sslAcceptsTheServerOnlyByItsFingerprint() throws Exception
  {
    Path dir = folder.resolve("tls");
    dir.toFile().mkdirs();
    // The bc:c extension marks the ca key as a certificate authority, which then signs the
    // server's request below.
    keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Test CA", "-ext", "bc:c");
    keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1");
    keytool(dir, "-certreq", "-alias", "server", "-file", "server.csr");
    keytool(dir, "-gencert", "-alias", "ca", "-infile", "server.csr", "-outfile", "server.crt");
    char[] password = "secret".toCharArray();
    KeyStore made = KeyStore.getInstance(dir.resolve("ks.p12").toFile(), password);
    Certificate issued = CertificateFactory.getInstance("X.509")
        .generateCertificate(Files.newInputStream(dir.resolve("server.crt")));
    KeyStore serverKey = KeyStore.getInstance("PKCS12");
    serverKey.load(null, null);
    // The server presents a chain of its CA-signed certificate followed by the CA certificate.
    serverKey.setKeyEntry("server", made.getKey("server", password), password,
        new Certificate[] {issued, made.getCertificate("ca")});
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(serverKey, password);
    SSLContext context = SSLContext.getInstance("TLS");
    // With no trust managers, the server does not check the client.
    context.init(keys.getKeyManagers(), null, null);
    Db2StandInServer tls = Db2StandInServer.start(context.getServerSocketFactory(), 0, dir.toFile(), USER, PASSWORD,
        "default");
    try {
      // The fingerprint is SHA-256 over the certificate's DER encoding, written as hex.
      String serverFp = fingerprint("SHA-256", issued);
      try (Connection c = open(tls.getPort(), ";ssl=yes;server_cert_fingerprint=" + serverFp)) {
        assertEquals(42, value(c));
      }
      // the CA's SHA-1 fingerprint, and the server certificate signed by it
      try (Connection c = open(tls.getPort(), ";ssl=yes;ca_cert_fingerprint=" + fingerprint("SHA-1", made.getCertificate("ca")))) {
        assertEquals(42, value(c));
      }
      // the CA's fingerprint does not name the server's own certificate
      SQLException e = assertThrows(SQLException.class, () -> open(tls.getPort(),
          ";ssl=yes;server_cert_fingerprint=" + fingerprint("SHA-256", made.getCertificate("ca"))));
      // A fingerprint matching no certificate makes the connection fail with 08001.
      assertEquals("08001", e.getSQLState());
    } finally {
      tls.close();
    }
  }

  static void keytool(Path dir, String command, String... args) throws Exception
  {
    // The -J option is passed to keytool's own JVM. Every call shares ks.p12 with the password
    // secret, the same one the test uses to open the store.
    List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-J-XX:TieredStopAtLevel=1", command, "-keystore", "ks.p12", "-storepass", "secret", "-noprompt"));
    line.addAll(List.of(args));
    Process p = new ProcessBuilder(line).directory(dir.toFile()).redirectErrorStream(true).start();
    // Output is read before waitFor so the process cannot stall on a full pipe, and it becomes the
    // failure message.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  static String fingerprint(String algorithm, Certificate certificate) throws Exception
  {
    // HexFormat.of() writes lower-case hex with no separators.
    return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
  }

  @Test
  void httpPreambleComesBeforeDrda() throws Exception
  {
    try (Connection c = connect(";options=http")) {
      assertEquals(42, value(c));
    }
  }

  @Test
  void codecsNamedInOptionsFrameEveryBlock() throws Exception
  {
    // The proxy applies LzCodec on both sides between the client and the shared server. The
    // options string names the same codec class, so every block is framed through it.
    CodecProxy proxy = CodecProxy.start(server.getPort(), new LzCodec(), new LzCodec());
    try (Connection c = open(proxy.getPort(), ";options=secure java.lang.String hit.db2compression.LzCodec")) {
      c.createStatement().executeUpdate("CREATE TABLE CODEC1 (V VARCHAR(200))");
      // The 175 characters fit in VARCHAR(200), and reading them back whole shows the framed
      // blocks arrived intact.
      String text = "framed ".repeat(25);
      c.createStatement().executeUpdate("INSERT INTO CODEC1 VALUES ('" + text + "')");
      ResultSet rs = c.createStatement().executeQuery("SELECT V FROM CODEC1");
      assertTrue(rs.next());
      assertEquals(text, rs.getString(1));
    } finally {
      proxy.close();
    }
  }
}
