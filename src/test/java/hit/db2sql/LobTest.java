package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class LobTest extends StandInTestBase
{
  /** 70000 bytes: three 32K chunks to read, three DSS pieces to send */
  static byte[] bytes(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 7 + i / 251);
    return b;
  }

  static String text(int n)
  {
    StringBuilder s = new StringBuilder(n);
    for (int i = 0; i < n; i++)
      s.append((char) ('a' + (i * 7 + i / 26) % 26));
    return s.toString();
  }

  static String read(Reader r) throws Exception
  {
    StringBuilder s = new StringBuilder();
    for (int c; (c = r.read()) >= 0; )
      s.append((char) c);
    return s.toString();
  }

  @Test
  void longLobsAreWrittenAndReadBackThroughLocators() throws Exception
  {
    byte[] data = bytes(70000);
    String text = text(70000);
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE LOB_LONG (ID INTEGER, B BLOB(1M), C CLOB(1M))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO LOB_LONG VALUES (?, ?, ?)");
      insert.setInt(1, 1);
      insert.setBlob(2, new Db2Blob(data));
      insert.setClob(3, new InMemoryClob(text.toCharArray(), 0, text.length()));
      assertEquals(1, insert.executeUpdate());
      insert.setInt(1, 2);
      insert.setBlob(2, (Blob) null);
      insert.setClob(3, (Clob) null);
      assertEquals(1, insert.executeUpdate());

      ResultSet rs = connection.createStatement().executeQuery("SELECT B, C FROM LOB_LONG ORDER BY ID");
      assertTrue(rs.next());
      Blob blob = rs.getBlob(1);
      assertEquals(70000, blob.length());
      assertArrayEquals(java.util.Arrays.copyOfRange(data, 32000, 66000), blob.getBytes(32001, 34000));
      assertArrayEquals(data, blob.getBinaryStream().readAllBytes());
      Clob clob = rs.getClob(2);
      assertEquals(70000, clob.length());
      assertEquals(text.substring(69990), clob.getSubString(69991, 100));
      assertEquals(text, read(clob.getCharacterStream()));
      assertArrayEquals(data, rs.getBytes(1));
      assertArrayEquals(data, rs.getBinaryStream(1).readAllBytes());
      assertEquals(text, rs.getString(2));
      assertEquals(text, read(rs.getCharacterStream(2)));
      assertTrue(rs.next());
      assertNull(rs.getBlob(1));
      assertTrue(rs.wasNull());
      assertNull(rs.getString(2));
      assertFalse(rs.next());
    }
  }
}
