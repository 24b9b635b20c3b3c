/*
 * Exercises the driver's prepared statements against the server from StandInTestBase. Each test
 * opens its own connection with connect, creates its own table, and checks that values and counts
 * come back through parameters. The tests cover typed setters, setObject with conversions,
 * setNull, and batches with and without continue_execute_batch. They also cover when the prepare
 * is sent under auto_type_conversion and defer_pps, re-execution while a cursor is open, long
 * values, and a stream that fails while it is read.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class PreparedStatementTest extends StandInTestBase
{
  /**
   * Eleven columns shared by two tests; their order fixes the parameter and column indexes 1 to 11
   * used by the setters and getters below.
   */
  static final String COLUMNS = "(I INTEGER, S SMALLINT, B BIGINT, D DECIMAL(9,2), R REAL, F DOUBLE,"
      + " C CHAR(5), V VARCHAR(20), DT DATE, TM TIME, TS TIMESTAMP)";

  @Test
  void everyTypeIsInsertedAndReadBackThroughParameters() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_TYPES " + COLUMNS);
      PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO PS_TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // Values near the edges of their types: a leap day, microseconds in the timestamp, a long
      // past the int range and a double with a large exponent.
      Date date = Date.valueOf("2024-02-29");
      Time time = Time.valueOf("13:45:07");
      Timestamp stamp = Timestamp.valueOf("2024-02-29 13:45:07.123456");
      insert.setInt(1, -123456789);
      insert.setShort(2, (short) -32000);
      insert.setLong(3, 9000000000000000001L);
      insert.setBigDecimal(4, new BigDecimal("-1234567.89"));
      insert.setFloat(5, 1.5f);
      insert.setDouble(6, -2.25e100);
      insert.setString(7, "abc");
      // The accented characters check that the text survives the conversion both ways.
      insert.setString(8, "h\u00e9llo w\u00f6rld");
      insert.setDate(9, date);
      insert.setTime(10, time);
      insert.setTimestamp(11, stamp);
      assertEquals(1, insert.executeUpdate());

      PreparedStatement query = connection.prepareStatement("SELECT * FROM PS_TYPES WHERE I = ?");
      query.setInt(1, -123456789);
      ResultSet rs = query.executeQuery();
      assertTrue(rs.next());
      assertEquals(-123456789, rs.getInt(1));
      assertEquals(-32000, rs.getShort(2));
      assertEquals(9000000000000000001L, rs.getLong(3));
      assertEquals(new BigDecimal("-1234567.89"), rs.getBigDecimal(4));
      assertEquals(1.5f, rs.getFloat(5));
      assertEquals(-2.25e100, rs.getDouble(6));
      // CHAR(5) pads the three characters with two blanks on the way back.
      assertEquals("abc  ", rs.getString(7));
      assertEquals("h\u00e9llo w\u00f6rld", rs.getString(8));
      assertEquals(date, rs.getDate(9));
      assertEquals(time, rs.getTime(10));
      assertEquals(stamp, rs.getTimestamp(11));
      assertFalse(rs.next());
    }
  }

  @Test
  void setObjectSetNullAndReExecutionWithNewValues() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_OBJ " + COLUMNS);
      PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO PS_OBJ VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // setObject without a type takes the SQL type from each value's Java class. types lists the
      // column types in the same order for the later loops.
      Object[] values = { 7, (short) 8, 9L, new BigDecimal("10.50"), 1.25f, 2.5d, "x", "yz",
          Date.valueOf("2000-01-01"), Time.valueOf("00:00:01"), Timestamp.valueOf("1999-12-31 23:59:59.5") };
      int[] types = { Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.DECIMAL, Types.REAL, Types.DOUBLE,
          Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP };
      for (int i = 0; i < values.length; i++)
        insert.setObject(i + 1, values[i]);
      assertEquals(1, insert.executeUpdate());
      // The second row keeps I = 2 and sets every other column to null. The loop starts at index 1
      // so that parameter 1 keeps its int.
      insert.setInt(1, 2);
      for (int i = 1; i < types.length; i++)
        insert.setNull(i + 1, types[i]);
      insert.executeUpdate();
      // Each value here has a different Java type from its column, and setObject converts it to
      // the given type with scale 2. Strings become numbers, an int becomes CHAR, a BigDecimal
      // becomes VARCHAR, a timestamp becomes DATE, and strings become TIME and TIMESTAMP.
      Object[] converted = { "11", "12", 13, "2.345", "0.5", "-4", 15, new BigDecimal("1.50"),
          Timestamp.valueOf("2001-02-03 04:05:06"), "10:11:12", "2001-02-03 04:05:06.7" };
      for (int i = 0; i < converted.length; i++)
        insert.setObject(i + 1, converted[i], types[i], 2);
      insert.executeUpdate();

      ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM PS_OBJ ORDER BY I DESC");
      assertTrue(rs.next());
      assertEquals(11, rs.getInt(1));
      assertEquals(12, rs.getShort(2));
      assertEquals(13L, rs.getLong(3));
      // "2.345" lands in DECIMAL(9,2) as 2.35, and the int 15 in CHAR(5) reads back padded as "15
      // ".
      assertEquals(new BigDecimal("2.35"), rs.getBigDecimal(4));
      assertEquals(0.5f, rs.getFloat(5));
      assertEquals(-4d, rs.getDouble(6));
      assertEquals("15   ", rs.getString(7));
      assertEquals("1.50", rs.getString(8));
      assertEquals(Date.valueOf("2001-02-03"), rs.getDate(9));
      assertEquals(Time.valueOf("10:11:12"), rs.getTime(10));
      assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.7"), rs.getTimestamp(11));
      assertTrue(rs.next());
      assertEquals(7, rs.getInt(1));
      assertEquals(8, rs.getShort(2));
      assertEquals(9L, rs.getLong(3));
      assertEquals(new BigDecimal("10.50"), rs.getBigDecimal(4));
      assertEquals(1.25f, rs.getFloat(5));
      assertEquals(2.5d, rs.getDouble(6));
      assertEquals("x    ", rs.getString(7));
      assertEquals("yz", rs.getString(8));
      assertEquals(values[8], rs.getDate(9));
      assertEquals(values[9], rs.getTime(10));
      assertEquals(values[10], rs.getTimestamp(11));
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
      // Columns 2 to 11 of the null row read as SQL null, and wasNull confirms each one.
      for (int i = 2; i <= types.length; i++) {
        assertNull(rs.getObject(i), "column " + i);
        assertTrue(rs.wasNull());
      }
      assertFalse(rs.next());
    }
  }

  @Test
  void batchOfPreparedInsertsGivesOneCountPerRow() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_BATCH (ID INTEGER, NAME VARCHAR(10))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_BATCH VALUES (?, ?)");
      for (int i = 1; i <= 3; i++) {
        insert.setInt(1, i);
        insert.setString(2, "n" + i);
        insert.addBatch();
      }
      assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
      PreparedStatement update = connection.prepareStatement("UPDATE PS_BATCH SET NAME = ? WHERE ID >= ?");
      update.setString(1, "a");
      update.setInt(2, 2);
      update.addBatch();
      update.setString(1, "b");
      update.setInt(2, 9);
      update.addBatch();
      // The first update matches IDs 2 and 3, so it counts 2. The second matches nothing and
      // counts 0, which is not a failure.
      assertArrayEquals(new int[] { 2, 0 }, update.executeBatch());
      ResultSet rs = connection.createStatement().executeQuery("SELECT NAME FROM PS_BATCH ORDER BY ID");
      for (String name : new String[] { "n1", "a", "a" }) {
        assertTrue(rs.next());
        assertEquals(name, rs.getString(1));
      }
      assertFalse(rs.next());
    }
  }

  @Test
  void failingBatchRowsAndStatementsOfTheWrongKind() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_FAIL (ID INTEGER NOT NULL PRIMARY KEY)");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_FAIL VALUES (?)");
      // The third row repeats key 1, so the batch stops there with the duplicate-key error code.
      // The counts cover only the two rows run before it, so 3 is never inserted.
      for (int id : new int[] { 1, 2, 1, 3 }) {
        insert.setInt(1, id);
        insert.addBatch();
      }
      BatchUpdateException e = assertThrows(BatchUpdateException.class, insert::executeBatch);
      assertEquals(-803, e.getErrorCode());
      assertArrayEquals(new int[] { 1, 1 }, e.getUpdateCounts());
      insert.clearBatch();
      insert.setInt(1, 2);
      insert.addBatch();
      // After clearBatch the batch holds only key 2, which already exists. When the first row
      // fails, the exception carries no update counts at all.
      e = assertThrows(BatchUpdateException.class, insert::executeBatch);
      assertNull(e.getUpdateCounts());

      // A query cannot run in a batch. In the same way, executeUpdate refuses a query and
      // executeQuery refuses an insert.
      PreparedStatement query = connection.prepareStatement("SELECT ID FROM PS_FAIL WHERE ID > ?");
      query.setInt(1, 0);
      query.addBatch();
      assertThrows(BatchUpdateException.class, query::executeBatch);
      assertThrows(SQLException.class, query::executeUpdate);
      assertThrows(SQLException.class, insert::executeQuery);
    }
    // With continue_execute_batch=YES, the rows after the failing duplicate still run and the
    // failed row counts as EXECUTE_FAILED. The batch is empty afterwards. The table then holds 1,
    // 2, 4 and 5, which is four rows.
    try (Connection connection = connect(";continue_execute_batch=YES")) {
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_FAIL VALUES (?)");
      for (int id : new int[] { 4, 4, 5 }) {
        insert.setInt(1, id);
        insert.addBatch();
      }
      BatchUpdateException e = assertThrows(BatchUpdateException.class, insert::executeBatch);
      assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
      assertArrayEquals(new int[0], insert.executeBatch());
      ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM PS_FAIL");
      assertTrue(rs.next());
      assertEquals(4, rs.getInt(1));
    }
  }

  @Test
  void autoTypeConversionAndDeferPpsDecideWhenThePrepareIsSent() throws Exception
  {
    // auto_type_conversion prepares statements with parameters in prepareStatement, even with
    // defer_pps=YES; the parameters are described only on servers past DB2 8.0 (or DB2 for z/OS),
    // so on this DB2 7 server getParameterMetaData has none and setString goes out as VARCHAR
    try (Connection connection = connect(";auto_type_conversion=YES")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_AUTO (I INTEGER, D DECIMAL(7,3), V VARCHAR(12))");
      // Under auto_type_conversion a statement with parameters is prepared at once. So the missing
      // table fails in prepareStatement with the same code the other cases get at execution.
      SQLException e = assertThrows(SQLException.class,
          () -> connection.prepareStatement("INSERT INTO PS_NOSUCH VALUES (?)"));
      assertEquals(-204, e.getErrorCode());
      // A statement without parameters is still deferred here, so its error comes only when it is
      // executed.
      PreparedStatement withoutParameters = connection.prepareStatement("DELETE FROM PS_NOSUCH");
      assertEquals(-204, assertThrows(SQLException.class, withoutParameters::executeUpdate).getErrorCode());

      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_AUTO VALUES (?, ?, ?)");
      ParameterMetaData md = insert.getParameterMetaData();
      assertEquals(0, md.getParameterCount());
      // The server converts the values: "42" to INTEGER, "-1.5" to DECIMAL(7,3) as -1.500, and 7
      // to VARCHAR as "7".
      insert.setString(1, "42");
      insert.setString(2, "-1.5");
      insert.setInt(3, 7);
      assertEquals(1, insert.executeUpdate());
      ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM PS_AUTO");
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
      assertEquals(new BigDecimal("-1.500"), rs.getBigDecimal(2));
      assertEquals("7", rs.getString(3));
    }
    try (Connection connection = connect("")) {
      // By default the prepare is deferred. Preparing against a missing table succeeds, no
      // metadata is known yet, and the error comes at execution.
      PreparedStatement deferred = connection.prepareStatement("INSERT INTO PS_NOSUCH VALUES (?)");
      assertNull(deferred.getMetaData());
      deferred.setInt(1, 1);
      assertEquals(-204, assertThrows(SQLException.class, deferred::executeUpdate).getErrorCode());
    }
    try (Connection connection = connect(";defer_pps=NO")) {
      // With defer_pps=NO, even a statement without parameters fails in prepareStatement, and
      // result metadata is ready before the first execution.
      SQLException e = assertThrows(SQLException.class, () -> connection.prepareStatement("DELETE FROM PS_NOSUCH"));
      assertEquals(-204, e.getErrorCode());
      PreparedStatement query = connection.prepareStatement("SELECT V FROM PS_AUTO WHERE I = ?");
      assertEquals("V", query.getMetaData().getColumnName(1));
      // Runs the same prepared query twice to check that it stays usable after its first
      // execution.
      for (int i = 0; i < 2; i++) {
        query.setInt(1, 42);
        ResultSet rs = query.executeQuery();
        assertTrue(rs.next());
        assertEquals("7", rs.getString(1));
      }
    }
  }

  @Test
  void queryIsReExecutedWithNewValuesWhileItsCursorIsOpen() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_QUERY (ID INTEGER, GRP CHAR(1))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_QUERY VALUES (?, ?)");
      for (int i = 1; i <= 150; i++) {
        insert.setInt(1, i);
        insert.setString(2, i % 2 == 0 ? "E" : "O");
        insert.executeUpdate();
      }
      // Re-executing with "E" while the cursor for "O" is still open must give a fresh result.
      // After the 75 even IDs from 2 to 150, the loop has moved expected on to 152.
      PreparedStatement query = connection.prepareStatement("SELECT ID FROM PS_QUERY WHERE GRP = ? ORDER BY ID");
      query.setString(1, "O");
      ResultSet rs = query.executeQuery();
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      query.setString(1, "E");
      rs = query.executeQuery();
      int expected = 2;
      for (; rs.next(); expected += 2)
        assertEquals(expected, rs.getInt(1));
      assertEquals(152, expected);

      // more than 84 parameters: the descriptor is written in two groups
      StringBuilder in = new StringBuilder("SELECT COUNT(*) FROM PS_QUERY WHERE ID IN (?");
      for (int i = 1; i < 100; i++)
        in.append(", ?");
      query = connection.prepareStatement(in.append(")").toString());
      // The parameters 3, 6, ..., 300 match the 50 IDs from 3 to 150 that exist.
      for (int i = 1; i <= 100; i++)
        query.setInt(i, i * 3);
      rs = query.executeQuery();
      assertTrue(rs.next());
      assertEquals(50, rs.getInt(1));
    }
  }

  @Test
  void valuesLongerThanOneMessageAreSentInPieces() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_LONG (ID INTEGER, A VARCHAR(30000), B VARCHAR(30000))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_LONG VALUES (?, ?, ?)");
      // a has 29001 characters ending in a non-ASCII one, and b has 29000 digits. Both go out in
      // one execution and must read back unchanged.
      String a = "a".repeat(29000) + "\u00e4", b = "0123456789".repeat(2900);
      insert.setInt(1, 1);
      insert.setString(2, a);
      insert.setString(3, b);
      assertEquals(1, insert.executeUpdate());
      ResultSet rs = connection.createStatement().executeQuery("SELECT A, B FROM PS_LONG");
      assertTrue(rs.next());
      assertEquals(a, rs.getString(1));
      assertEquals(b, rs.getString(2));
    }
  }

  @Test
  void aStreamThatFailsWhileReadFailsItsSetter() throws Exception
  {
    try (Connection connection = connect("")) {
      connection.createStatement().executeUpdate("CREATE TABLE PS_STREAM (A VARCHAR(10), B VARCHAR(10) FOR BIT DATA)");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO PS_STREAM VALUES (?, ?)");
      // The stream throws on its first read. The failure shows in the setter itself, and the
      // SQLException keeps the IOException's message.
      InputStream failing = new InputStream() {
        @Override
        public int read() throws IOException
        {
          throw new IOException("device gone");
        }
      };
      assertEquals("device gone", assertThrows(SQLException.class, () -> insert.setAsciiStream(1, failing, 4)).getMessage());
      assertEquals("device gone", assertThrows(SQLException.class, () -> insert.setBinaryStream(2, failing, 4)).getMessage());
    }
  }
}
