/*
 * Round-trips BLOB and CLOB values through a database connection. Values set from Db2Blob,
 * InMemoryClob, streams and byte arrays are inserted, then read back as Blob and Clob objects,
 * byte arrays, strings and streams and compared with the originals. Test data comes from bytes and
 * text, whose patterns make data read from the wrong offset show as a mismatch, and read drains a
 * Reader for comparison. Blob and Clob setters are checked to change only the positions written,
 * and a Clob obtained before a commit is checked to fail afterwards.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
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
  /** n bytes of a pattern that no chunk boundary repeats */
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
    // Reads one char at a time until read returns -1 at end of stream.
    for (int c; (c = r.read()) >= 0; )
      s.append((char) c);
    return s.toString();
  }

  @Test
  void longLobsAreWrittenAndReadBackThroughLocators() throws Exception
  {
    longLobsRoundTrip();
  }

  /** Also run on the v8 profile, whose client sends each LOB value after a null indicator. */
  static void longLobsRoundTrip() throws Exception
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
      // The second row holds SQL NULL in both LOB columns, which the reads at the end expect.
      insert.setBlob(2, (Blob) null);
      insert.setClob(3, (Clob) null);
      assertEquals(1, insert.executeUpdate());

      ResultSet rs = connection.createStatement().executeQuery("SELECT B, C FROM LOB_LONG ORDER BY ID");
      assertTrue(rs.next());
      Blob blob = rs.getBlob(1);
      assertEquals(70000, blob.length());
      // Positions are 1-based, so 34000 bytes from position 32001 are array indexes 32000 up to
      // 65999.
      assertArrayEquals(java.util.Arrays.copyOfRange(data, 32000, 66000), blob.getBytes(32001, 34000));
      assertArrayEquals(data, blob.getBinaryStream().readAllBytes());
      // reads past the end, once the whole value is cached
      assertArrayEquals(java.util.Arrays.copyOfRange(data, 69990, 70000), blob.getBytes(69991, 50));
      Clob clob = rs.getClob(2);
      assertEquals(70000, clob.length());
      assertEquals(text.substring(69990), clob.getSubString(69991, 100));
      assertEquals(text, read(clob.getCharacterStream()));
      // From position 69995, 20 chars are asked but only the last 6 exist.
      assertEquals(text.substring(69994), clob.getSubString(69995, 20));
      // After the Blob and Clob reads, the same columns still read whole through getBytes,
      // getBinaryStream, getString and getCharacterStream.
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

  @Test
  void settersWriteInPlaceAndKeepTheRest() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE LOB_SET (ID INTEGER, B BLOB(1K), C CLOB(1K))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO LOB_SET VALUES (?, ?, ?)");
      insert.setInt(1, 1);
      insert.setBlob(2, new Db2Blob(new byte[] { 1, 2, 3, 4, 5, 6 }));
      insert.setClob(3, new InMemoryClob("abcdef".toCharArray(), 0, 6));
      insert.executeUpdate();
      // Parameter 2 keeps the Blob set for row 1, so only C changes, here to an empty CLOB.
      insert.setInt(1, 2);
      insert.setClob(3, new InMemoryClob(new char[0], 0, 0));
      insert.executeUpdate();
      ResultSet rs = connection.createStatement().executeQuery("SELECT B, C FROM LOB_SET ORDER BY ID");
      assertTrue(rs.next());
      Blob blob = rs.getBlob(1);
      assertEquals(2, blob.setBytes(3, new byte[] { 9, 9 }));
      // Offset 1 and length 1 take just the 7 from the array, written at position 5; bytes 1, 2
      // and 6 stay as inserted.
      assertEquals(1, blob.setBytes(5, new byte[] { 0, 7, 0 }, 1, 1));
      // Ten bytes are asked, but the six-byte value returns only six.
      assertArrayEquals(new byte[] { 1, 2, 9, 9, 7, 6 }, blob.getBytes(1, 10));
      Clob clob = rs.getClob(2);
      // Position 3 replaces 'c' with 'X', and the return is the count of chars written.
      assertEquals(1, clob.setString(3, "X"));
      assertEquals("abXdef", clob.getSubString(1, 10));
      clob.truncate(2);
      assertEquals("ab", clob.getSubString(1, 10));
      assertTrue(rs.next());
      // an empty value
      clob = rs.getClob(2);
      // Writing at position 1 of the empty value extends it to two chars.
      assertEquals(2, clob.setString(1, "hi"));
      assertEquals("hi", clob.getSubString(1, 10));
    }
  }

  @Test
  void streamsBytesAndEmptyOrNonAsciiValuesGoIntoLobColumns() throws Exception
  {
    // without a parameter describe (DB2 7) streams and bytes go inline as LONG VARCHAR (FOR BIT
    // DATA) and VARCHAR FOR BIT DATA; stream_as_clob sends a character stream as a CLOB
    byte[] data = bytes(20000);
    String text = text(20000), accents = "gr\u00fc\u00dfe \u00e0 \u00e9t\u00e9";
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE LOB_W (ID INTEGER, B BLOB(1M), C CLOB(1M))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO LOB_W VALUES (?, ?, ?)");
      insert.setInt(1, 1);
      insert.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
      insert.setCharacterStream(3, new StringReader(text), text.length());
      insert.executeUpdate();
      insert.setInt(1, 2);
      insert.setBytes(2, new byte[] { 1, 2, 3 });
      // The Clob holds non-ASCII letters, checked to come back unchanged.
      insert.setClob(3, new InMemoryClob(accents.toCharArray(), 0, accents.length()));
      insert.executeUpdate();
      insert.setInt(1, 3);
      insert.setBlob(2, new Db2Blob(new byte[0]));
      insert.setClob(3, new InMemoryClob(new char[0], 0, 0));
      insert.executeUpdate();
    }
    String longText = text(100000);
    try (Connection connection = connect(";stream_as_clob=YES")) {
      // Row 4 names only ID and C, so its B is null when read back.
      PreparedStatement insert = connection.prepareStatement("INSERT INTO LOB_W (ID, C) VALUES (?, ?)");
      insert.setInt(1, 4);
      // a Reader that gives fewer chars per call than asked
      insert.setCharacterStream(2, new java.io.FilterReader(new StringReader(longText)) {
        @Override
        public int read(char[] b, int off, int len) throws java.io.IOException
        {
          // At most 1000 chars come per call, so the 100000-char value needs at least 100 reads to
          // be sent whole.
          return super.read(b, off, Math.min(len, 1000));
        }
      }, longText.length());
      insert.executeUpdate();
      ResultSet rs = connection.createStatement().executeQuery("SELECT B, C FROM LOB_W ORDER BY ID");
      assertTrue(rs.next());
      assertArrayEquals(data, rs.getBytes(1));
      assertEquals(text, rs.getString(2));
      assertTrue(rs.next());
      assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
      assertEquals(accents, rs.getString(2));
      assertTrue(rs.next());
      assertEquals(0, rs.getBlob(1).length());
      assertEquals("", rs.getString(2));
      assertTrue(rs.next());
      assertNull(rs.getBytes(1));
      assertEquals(longText, rs.getString(2));
      assertFalse(rs.next());
      PreparedStatement query = connection.prepareStatement(
          "SELECT ID FROM LOB_W WHERE LENGTH(C) = LENGTH(CAST(? AS CLOB(1M)))");
      query.setCharacterStream(1, new StringReader(longText), longText.length());
      ResultSet found = query.executeQuery();
      assertTrue(found.next());
      assertEquals(4, found.getInt(1));

      // a locator lives until the unit of work ends
      connection.setAutoCommit(false);
      ResultSet again = connection.createStatement().executeQuery("SELECT C FROM LOB_W WHERE ID = 2");
      assertTrue(again.next());
      Clob clob = again.getClob(1);
      connection.commit();
      // Using the Clob after the commit fails with error code -423 and SQLSTATE 0F001.
      SQLException e = assertThrows(SQLException.class, clob::length);
      assertEquals(-423, e.getErrorCode());
      assertEquals("0F001", e.getSQLState());
    }
  }
}
