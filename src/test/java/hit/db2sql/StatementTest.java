package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class StatementTest extends StandInTestBase
{
  @Test
  void queryReadsEveryColumnTypeAndNulls() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE TYPES1 (I INTEGER NOT NULL, S SMALLINT, B BIGINT, D DECIMAL(9,2), R REAL,"
          + " F DOUBLE, C CHAR(5), V VARCHAR(20), DT DATE, TM TIME, TS TIMESTAMP)");
      // 3000000000 is beyond the int range, so B must be read as a long. 'ab' goes into CHAR(5)
      // and comes back blank-padded as "ab   ".
      st.executeUpdate("INSERT INTO TYPES1 VALUES (1, 2, 3000000000, 1234.56, 1.5, 2.25, 'ab',"
          + " 'hello', '2024-02-29', '13:14:15', '2024-02-29 13:14:15.123456')");
      st.executeUpdate("INSERT INTO TYPES1 (I) VALUES (2)");
      ResultSet rs = st.executeQuery("SELECT * FROM TYPES1 ORDER BY I");
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(11, md.getColumnCount());
      String[] names = {"I", "S", "B", "D", "R", "F", "C", "V", "DT", "TM", "TS"};
      int[] types = {Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.DECIMAL, Types.REAL, Types.DOUBLE,
          Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP};
      for (int i = 0; i < types.length; i++) {
        assertEquals(names[i], md.getColumnName(i + 1));
        assertEquals(types[i], md.getColumnType(i + 1), names[i]);
      }
      // Precision and scale come from the declared DECIMAL(9,2), CHAR(5) and VARCHAR(20), which
      // are columns 4, 7 and 8.
      assertEquals(9, md.getPrecision(4));
      assertEquals(2, md.getScale(4));
      assertEquals(5, md.getPrecision(7));
      assertEquals(20, md.getPrecision(8));
      assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
      assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
      // unwrap returns the same object for its own interface and refuses an unrelated one with
      // SQLException.
      assertSame(md, md.unwrap(ResultSetMetaData.class));
      assertThrows(SQLException.class, () -> md.unwrap(Connection.class));
      assertTrue(rs.next());
      assertEquals(1, rs.getInt("I"));
      assertEquals(2, rs.getInt(2));
      assertEquals(3000000000L, rs.getLong(3));
      assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(4));
      assertEquals(1.5f, rs.getFloat(5));
      assertEquals(2.25, rs.getDouble(6));
      assertEquals("ab   ", rs.getString(7));
      assertEquals("hello", rs.getString("V"));
      assertEquals(Date.valueOf("2024-02-29"), rs.getDate(9));
      assertEquals(Time.valueOf("13:14:15"), rs.getTime(10));
      assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(11));
      assertEquals("hello", rs.getObject(8));
      // findColumn ignores case: lower-case "v" still finds column V at 8.
      assertEquals(8, rs.findColumn("v"));
      // getString on a DECIMAL keeps both scale digits, and on a DATE it gives the ISO form.
      assertEquals("1234.56", rs.getString(4));
      assertEquals("2024-02-29", rs.getString(9));
      assertEquals(Date.valueOf("2024-02-29"), rs.getObject(9));
      assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getObject(11));
      for (int i : new int[] {5, 9, 10, 11}) // the class that getObject makes
        assertEquals(rs.getObject(i).getClass().getName(), md.getColumnClassName(i), names[i - 1]);
      // wasNull reports only the last getter, here the non-null timestamp read in the loop.
      assertFalse(rs.wasNull());
      assertTrue(rs.next());
      for (int i = 2; i <= 11; i++) {
        assertNull(rs.getObject(i), "column " + i);
        assertTrue(rs.wasNull());
      }
      // A primitive getter returns 0 for SQL null, while the object getters return null.
      assertEquals(0, rs.getInt(2));
      assertNull(rs.getString(8));
      assertNull(rs.getBigDecimal(4));
      assertNull(rs.getDate(9));
      // Only the two inserted rows exist.
      assertFalse(rs.next());
    }
  }

  @Test
  void gettersConvertSignedValuesAndRefuseBadColumns() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE CONV1 (S SMALLINT, I INTEGER, B BIGINT, D DECIMAL(9,2), F DOUBLE,"
          + " R REAL, V VARCHAR(10), TM TIME, TS TIMESTAMP)");
      st.executeUpdate("INSERT INTO CONV1 VALUES (-2, -7, -3000000000, -0.05, -1.5E10, 0.25, '42',"
          + " '01:02:03', '2001-02-03 04:05:06.000007')");
      ResultSet rs = st.executeQuery("SELECT * FROM CONV1");
      // Before the first next() the cursor is on no row, so a getter fails with SQLSTATE S1002.
      SQLException e = assertThrows(SQLException.class, () -> rs.getInt(1));
      assertEquals("S1002", e.getSQLState());
      assertTrue(rs.next());
      assertEquals(-2, rs.getShort(1));
      // getObject maps SMALLINT to Integer and BIGINT to Long (below), following the JDBC type
      // mapping.
      assertEquals(Integer.valueOf(-2), rs.getObject(1));
      assertEquals("-7", rs.getString(2));
      assertEquals(-3000000000L, rs.getObject(3));
      assertEquals("-3000000000", rs.getString(3));
      assertEquals(new BigDecimal("-0.05"), rs.getBigDecimal(4));
      assertEquals("-0.05", rs.getString(4));
      // Rescaling -0.05 to one digit rounds the half away from zero, giving -0.1 rather than -0.0.
      assertEquals(new BigDecimal("-0.1"), rs.getBigDecimal(4, 1));
      assertEquals(-1.5E10, rs.getDouble(5));
      // getLong on the DOUBLE -1.5E10 yields the exact whole number -15000000000.
      assertEquals(-15000000000L, rs.getLong(5));
      assertEquals("0.25", rs.getString(6));
      // getInt parses the VARCHAR text '42'.
      assertEquals(42, rs.getInt(7));
      assertEquals("01:02:03", rs.getString(8));
      assertEquals(Time.valueOf("01:02:03"), rs.getObject(8));
      assertEquals("2001-02-03 04:05:06.000007", rs.getString(9));
      // The fraction .000007 seconds is 7 microseconds, which is 7000 nanoseconds.
      assertEquals(7000, rs.getTimestamp(9).getNanos());
      // the stored time read in a zone an hour east of the JVM's is an hour earlier here
      Calendar east = Calendar.getInstance(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 3600000, "EAST"));
      assertEquals(Timestamp.valueOf("2001-02-03 03:05:06.000007"), rs.getTimestamp(9, east));
      // The table has nine columns, so index 10 is out of range.
      assertThrows(SQLException.class, () -> rs.getInt(10));
      assertThrows(SQLException.class, () -> rs.findColumn("NOPE"));
      // Unlike findColumn above, a getter by an unknown name returns null instead of throwing.
      assertNull(rs.getString("NOPE"));
      // executeQuery refuses a statement that yields no result set, and executeUpdate refuses a
      // query.
      assertThrows(SQLException.class, () -> st.executeQuery("DELETE FROM CONV1"));
      assertThrows(SQLException.class, () -> st.executeUpdate("SELECT * FROM CONV1"));
    }
  }

  @Test
  void fetchesMoreRowsThanOneQueryBlock() throws Exception
  {
    // about 100 KB of rows: several query blocks (a Statement asks for 32 KB blocks)
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      String pad = "x".repeat(90);
      st.executeUpdate("CREATE TABLE MANY1 (N INTEGER, T VARCHAR(100))");
      st.executeUpdate("INSERT INTO MANY1 VALUES (0, '" + pad + "')");
      // Each pass copies every existing row with N shifted by k. For k = 1, 2, 4 … 512 that is ten
      // doublings, so 1 row becomes 1024 rows with N from 0 to 1023, each value once.
      for (int k = 1; k < 1024; k *= 2)
        st.executeUpdate("INSERT INTO MANY1 SELECT N + " + k + ", T FROM MANY1");
      ResultSet rs = st.executeQuery("SELECT N, T FROM MANY1 ORDER BY N");
      int n = 0;
      while (rs.next()) {
        assertEquals(n, rs.getInt(1));
        assertEquals(pad, rs.getString(2));
        n++;
      }
      assertEquals(1024, n);
      rs = st.executeQuery("SELECT N, T FROM MANY1 ORDER BY N DESC");
      for (int i = 0; i < 10; i++) assertTrue(rs.next());
      // In descending order the tenth row is 1023 − 9 = 1014.
      assertEquals(1014, rs.getInt(1));
      rs = st.executeQuery("SELECT COUNT(*) FROM MANY1 WHERE N >= 1000");
      assertTrue(rs.next());
      // N from 1000 to 1023 gives 24 rows.
      assertEquals(24, rs.getInt(1));
      assertFalse(rs.next());
      // An empty result returns false on the first next().
      assertFalse(st.executeQuery("SELECT N FROM MANY1 WHERE N < 0").next());
    }
  }

  @Test
  void updateCountsAndExecute() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE UPD1 (K INTEGER, V INTEGER)");
      st.executeUpdate("INSERT INTO UPD1 VALUES (1, 0)");
      // A multi-row insert counts every row it adds. A DELETE that matches nothing counts 0.
      assertEquals(2, st.executeUpdate("INSERT INTO UPD1 VALUES (2, 0), (3, 0)"));
      assertEquals(0, st.executeUpdate("DELETE FROM UPD1 WHERE K > 10"));
      assertTrue(st.execute("SELECT K FROM UPD1 ORDER BY K"));
      ResultSet rs = st.getResultSet();
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      // While the current result is a result set, getUpdateCount is -1.
      assertEquals(-1, st.getUpdateCount());
      // execute returns false for the DELETE, and its count of 1 is the row with K = 3.
      assertFalse(st.execute("DELETE FROM UPD1 WHERE K = 3"));
      assertEquals(1, st.getUpdateCount());
      assertNull(st.getResultSet());
      // Once no result is left, getMoreResults returns false and the update count becomes -1.
      assertFalse(st.getMoreResults());
      assertEquals(-1, st.getUpdateCount());
    }
  }

  @Test
  void batchStopsOrContinues() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      // The primary key makes the third batch entry fail as a duplicate.
      st.executeUpdate("CREATE TABLE BAT1 (K INTEGER PRIMARY KEY)");
      st.addBatch("INSERT INTO BAT1 VALUES (1)");
      st.addBatch("INSERT INTO BAT1 VALUES (2), (3)");
      st.addBatch("INSERT INTO BAT1 VALUES (1)");
      st.addBatch("INSERT INTO BAT1 VALUES (4)");
      // By default the batch stops at the first failure. The counts cover the two entries that ran
      // plus EXECUTE_FAILED for the failing one, the fourth entry never runs, and the error code
      // is the duplicate-key SQLCODE -803.
      BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
      assertArrayEquals(new int[] {1, 2, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
      assertEquals(-803, e.getErrorCode());
      st.clearBatch();
      // VALUES returns a result set, so the batch is refused as a whole with null counts, and the
      // INSERT of 9 never runs.
      st.addBatch("VALUES 1");
      st.addBatch("INSERT INTO BAT1 VALUES (9)");
      e = assertThrows(BatchUpdateException.class, st::executeBatch);
      assertNull(e.getUpdateCounts());
      ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM BAT1");
      assertTrue(rs.next());
      // Rows 1, 2 and 3 are all that remain: neither the 4 nor the 9 was inserted.
      assertEquals(3, rs.getInt(1));
    }
    // This is a new connection, but BAT1 and its rows 1, 2 and 3 are still there from the first.
    try (Connection c = connect(";continue_execute_batch=yes")) {
      Statement st = c.createStatement();
      st.addBatch("INSERT INTO BAT1 VALUES (5)");
      st.addBatch("INSERT INTO BAT1 VALUES (1)");
      st.addBatch("SELECT K FROM BAT1");
      st.addBatch("DELETE FROM BAT1 WHERE K >= 3");
      BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
      // Trace: 5 is inserted (1), the duplicate 1 fails, the SELECT fails because it yields rows,
      // and the DELETE with K >= 3 removes 3 and 5 (2).
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED, 2}, e.getUpdateCounts());
      // The failed run still emptied the batch, so running it again yields no counts.
      assertArrayEquals(new int[0], st.executeBatch());
    }
  }

  @Test
  void escapesRunOnTheServer() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE ESC1 (D DATE, TS TIMESTAMP, S VARCHAR(10))");
      // The {d} and {ts} escapes give the literals, and the nine-digit .250000000 fraction reads
      // back below as .25.
      st.executeUpdate("INSERT INTO ESC1 VALUES ({d '2004-08-16'}, {ts '2004-08-16 17:52:16.250000000'}, 'abc')");
      // NULLIF turns 'abc' into null, so ifnull yields 'none'. The stored 2004 timestamp is
      // earlier than now(), so the row passes the filter.
      ResultSet rs = st.executeQuery("SELECT D, TS, {fn left(S, 2)}, {fn ifnull(NULLIF(S, 'abc'), 'none')},"
          + " {fn ucase(S)}, {fn abs(-3)} FROM ESC1 WHERE D = {d '2004-08-16'} AND TS < {fn now()}");
      assertTrue(rs.next());
      assertEquals(Date.valueOf("2004-08-16"), rs.getDate(1));
      assertEquals(Timestamp.valueOf("2004-08-16 17:52:16.25"), rs.getTimestamp(2));
      assertEquals("ab", rs.getString(3));
      assertEquals("none", rs.getString(4));
      assertEquals("ABC", rs.getString(5));
      assertEquals(3, rs.getInt(6));
    }
  }

  @Test
  void sqlErrorsCarrySqlcodeAndSqlstate() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NO_SUCH_TABLE"));
      // An unknown table gives SQLCODE -204 with SQLSTATE 42704, whether it is a query or an
      // update.
      assertEquals(-204, e.getErrorCode());
      assertEquals("42704", e.getSQLState());
      e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE NO_SUCH_TABLE SET A = 1"));
      assertEquals(-204, e.getErrorCode());
      st.executeUpdate("CREATE TABLE DUP1 (K INTEGER PRIMARY KEY)");
      st.executeUpdate("INSERT INTO DUP1 VALUES (1)");
      e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO DUP1 VALUES (1)"));
      // A duplicate key gives SQLCODE -803 with SQLSTATE 23505.
      assertEquals(-803, e.getErrorCode());
      assertEquals("23505", e.getSQLState());
    }
  }
}
