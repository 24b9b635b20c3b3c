package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import org.junit.jupiter.api.Test;

/**
 * The jobs on the stand-in's v8 profile (SQL08020, SQLAM 7), where the driver takes its db2v81
 * paths: SQLCA and SQLDARD in their SQLAM 7 forms, QRYINSID, parameters described at prepare.
 */
class V8ProfileTest extends V8StandInTestBase
{
  @Test
  void coreJobsReadTheV8Layouts() throws Exception
  {
    try (Connection c = connect("")) {
      // the driver reports own updates visible exactly when it took the db2v81 paths
      assertTrue(c.getMetaData().ownUpdatesAreVisible(ResultSet.TYPE_FORWARD_ONLY));
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE V8CORE (I INTEGER NOT NULL, S SMALLINT, B BIGINT, D DECIMAL(9,2), F DOUBLE,"
          + " C CHAR(3), V VARCHAR(20), DT DATE, TS TIMESTAMP)");
      st.executeUpdate("INSERT INTO V8CORE VALUES (1, -2, 3000000000, 1234.56, 2.25, 'ab', 'h\u00e9',"
          + " '2024-02-29', '2024-02-29 13:14:15.123456')");
      st.executeUpdate("INSERT INTO V8CORE (I) VALUES (2)");
      ResultSet rs = st.executeQuery("SELECT I, S, B, D, F, C, V AS LABEL, DT, TS FROM V8CORE ORDER BY I");
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(9, md.getColumnCount());
      assertEquals("LABEL", md.getColumnName(7));
      assertEquals(Types.DECIMAL, md.getColumnType(4));
      assertEquals(9, md.getPrecision(4));
      assertEquals(2, md.getScale(4));
      assertEquals(20, md.getPrecision(7));
      // table and schema come from the SQLDXGRP, which only the v8 SQLDA carries
      assertEquals("V8CORE", md.getTableName(7));
      assertEquals("APP", md.getSchemaName(7));
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals(-2, rs.getShort(2));
      assertEquals(3000000000L, rs.getLong(3));
      assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(4));
      assertEquals(2.25, rs.getDouble(5));
      assertEquals("ab ", rs.getString(6));
      assertEquals("h\u00e9", rs.getString(7));
      assertEquals(Date.valueOf("2024-02-29"), rs.getDate(8));
      assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(9));
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
      for (int i = 2; i <= 9; i++)
        assertNull(rs.getObject(i), "column " + i);
      assertFalse(rs.next());
      assertEquals(2, st.executeUpdate("UPDATE V8CORE SET V = 'x' WHERE I < 3"));
      assertEquals(0, st.executeUpdate("DELETE FROM V8CORE WHERE I > 5"));
      // an empty result: the first row of the first block is the +100 SQLCA
      assertFalse(st.executeQuery("SELECT I FROM V8CORE WHERE I > 5").next());

      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM V8NOSUCH"));
      assertEquals(-204, e.getErrorCode());
      assertEquals("42704", e.getSQLState());
      assertTrue(e.getMessage().contains("V8NOSUCH"), e.getMessage());
      e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO V8CORE (I) VALUES (NULL)"));
      assertEquals("23502", e.getSQLState());
      // an error met at a row: the SQLCA in the row stream, in its v8 form
      ResultSet failing = st.executeQuery("SELECT 10 / (2 - I) FROM V8CORE");
      assertTrue(failing.next());
      assertEquals(10, failing.getInt(1));
      // (HitResultSet.fetchRow passes on the row error's message only)
      assertEquals("Attempt to divide by zero.", assertThrows(SQLException.class, failing::next).getMessage());
      // the connection still serves after the errors
      assertEquals(2, st.executeUpdate("DELETE FROM V8CORE"));
    }
  }

  @Test
  void preparedInsertCommitRollbackAndBlocks() throws Exception
  {
    try (Connection c = connect(";fetch_block_size=1")) {
      c.createStatement().executeUpdate("CREATE TABLE V8TX (I INTEGER, V VARCHAR(40))");
      c.setAutoCommit(false);
      PreparedStatement insert = c.prepareStatement("INSERT INTO V8TX VALUES (?, ?)");
      insert.setInt(1, -1);
      insert.setString(2, "rolled back");
      insert.executeUpdate();
      c.rollback();
      // after the end of a unit of work a db2v81 connection prepares the statement again
      for (int i = 0; i < 300; i++) {
        insert.setInt(1, i);
        insert.setString(2, "row number " + i);
        insert.executeUpdate();
        if (i % 100 == 0)
          c.commit();
      }
      c.commit();
      // 300 rows of ~20 bytes in blocks of 1 KB: CNTQRY carries the QRYINSID of OPNQRYRM
      PreparedStatement query = c.prepareStatement("SELECT I, V FROM V8TX WHERE I >= ? ORDER BY I");
      query.setInt(1, -5);
      ResultSet rs = query.executeQuery();
      int n = 0;
      while (rs.next()) {
        assertEquals(n, rs.getInt(1));
        assertEquals("row number " + n, rs.getString(2));
        n++;
      }
      assertEquals(300, n);
      // two cursors of two statements open at once, each continued by its own QRYINSID
      ResultSet a = query.executeQuery();
      ResultSet b = c.createStatement().executeQuery("SELECT I FROM V8TX ORDER BY I DESC");
      for (int i = 0; i < 300; i++) {
        assertTrue(a.next());
        assertTrue(b.next());
        assertEquals(i, a.getInt(1));
        assertEquals(299 - i, b.getInt(1));
      }
      assertFalse(a.next());
      assertFalse(b.next());
    }
  }

  @Test
  void parameterMetaDataDescribesTheParameters() throws Exception
  {
    try (Connection c = connect(";auto_type_conversion=YES")) {
      c.createStatement().executeUpdate(
          "CREATE TABLE V8PMD (I INTEGER NOT NULL, D DECIMAL(12,4), V VARCHAR(12), TS TIMESTAMP)");
      ParameterMetaData md = c.prepareStatement("INSERT INTO V8PMD VALUES (?, ?, ?, ?)").getParameterMetaData();
      assertEquals(4, md.getParameterCount());
      int[] types = { Types.INTEGER, Types.DECIMAL, Types.VARCHAR, Types.TIMESTAMP };
      int[] precisions = { 10, 12, 12, 26 };
      for (int i = 1; i <= 4; i++) {
        assertEquals(types[i - 1], md.getParameterType(i), "parameter " + i);
        assertEquals(precisions[i - 1], md.getPrecision(i), "parameter " + i);
        // Derby describes every parameter as nullable
        assertEquals(ParameterMetaData.parameterNullable, md.isNullable(i), "parameter " + i);
      }
      assertEquals(4, md.getScale(2));
      assertEquals("DECIMAL", md.getParameterTypeName(2));
      // a query: the prepare answers its columns, the describe its parameters
      PreparedStatement query = c.prepareStatement("SELECT V, TS FROM V8PMD WHERE D > ? AND I = ?");
      assertEquals(2, query.getMetaData().getColumnCount());
      md = query.getParameterMetaData();
      assertEquals(2, md.getParameterCount());
      assertEquals(Types.DECIMAL, md.getParameterType(1));
      assertEquals(Types.INTEGER, md.getParameterType(2));
      // nothing to describe without parameters
      assertEquals(0, c.prepareStatement("DELETE FROM V8PMD").getParameterMetaData().getParameterCount());
      // a prepare error reaches the caller through the SQLDARD's SQLCA
      SQLException e = assertThrows(SQLException.class, () -> c.prepareStatement("INSERT INTO V8NOSUCH VALUES (?)"));
      assertEquals(-204, e.getErrorCode());
    }
    // without auto_type_conversion the driver does not ask for the parameters
    try (Connection c = connect(";defer_pps=NO")) {
      assertEquals(0, c.prepareStatement("INSERT INTO V8PMD VALUES (?, ?, ?, ?)").getParameterMetaData()
          .getParameterCount());
    }
  }

  @Test
  void autoTypeConversionConvertsInTheDriver() throws Exception
  {
    try (Connection c = connect(";auto_type_conversion=YES")) {
      c.createStatement().executeUpdate("CREATE TABLE V8CONV (K INTEGER, D DECIMAL(12,10), V VARCHAR(30))");
      PreparedStatement insert = c.prepareStatement("INSERT INTO V8CONV VALUES (?, ?, ?)");
      insert.setString(1, "1");
      // a float for a DECIMAL parameter goes out as the decimal its text shows, not the float
      insert.setFloat(2, 0.1f);
      insert.setInt(3, 7);
      assertEquals(1, insert.executeUpdate());
      // a text that is no INTEGER fails in the setter, before anything is sent
      assertThrows(NumberFormatException.class, () -> insert.setString(1, "4x"));
      SQLException e = assertThrows(SQLException.class, () -> insert.setDate(1, Date.valueOf("2024-01-01")));
      assertEquals("07006", e.getSQLState());
      PreparedStatement byTime = c.prepareStatement("SELECT K FROM V8CONV WHERE CURRENT TIMESTAMP < ?");
      assertEquals("07006", assertThrows(SQLException.class, () -> byTime.setLong(1, 1L)).getSQLState());
      insert.setTimestamp(3, Timestamp.valueOf("2024-01-02 03:04:05.5"));
      insert.setString(1, null);
      assertEquals(1, insert.executeUpdate());
    }
    try (Connection c = connect("")) {
      PreparedStatement insert = c.prepareStatement("INSERT INTO V8CONV VALUES (?, ?, ?)");
      insert.setInt(1, 2);
      insert.setFloat(2, 0.1f);
      insert.setString(3, "plain");
      assertEquals(1, insert.executeUpdate());
      // unconverted, the text reaches the server, which refuses it at execution
      insert.setString(1, "4x");
      assertEquals("22018", assertThrows(SQLException.class, insert::executeUpdate).getSQLState());
      ResultSet rs = c.createStatement().executeQuery("SELECT K, D, V FROM V8CONV ORDER BY V");
      assertTrue(rs.next());
      assertNull(rs.getObject(1));
      assertEquals("2024-01-02 03:04:05.5", rs.getString(3));
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals(new BigDecimal("0.1000000000"), rs.getBigDecimal(2));
      assertEquals("7", rs.getString(3));
      assertTrue(rs.next());
      // the REAL the driver sent without conversion: Derby stores the float's binary value
      assertNotEquals(new BigDecimal("0.1000000000"), rs.getBigDecimal(2));
      assertEquals("plain", rs.getString(3));
    }
  }

  /** Described as a CLOB, an ASCII stream that gives fewer bytes per call than asked is read whole. */
  @Test
  void asciiStreamIntoAClobIsReadWhole() throws Exception
  {
    String text = LobTest.text(5000);
    try (Connection c = connect(";auto_type_conversion=YES")) {
      c.createStatement().executeUpdate("CREATE TABLE V8CLOB (C CLOB(1M))");
      PreparedStatement insert = c.prepareStatement("INSERT INTO V8CLOB VALUES (?)");
      insert.setAsciiStream(1, new java.io.FilterInputStream(new java.io.ByteArrayInputStream(text.getBytes())) {
        @Override
        public int read(byte[] b, int off, int len) throws java.io.IOException
        {
          return super.read(b, off, Math.min(len, 1000));
        }
      }, text.length());
      insert.executeUpdate();
      ResultSet rs = c.createStatement().executeQuery("SELECT C FROM V8CLOB");
      assertTrue(rs.next());
      assertEquals(text, rs.getString(1));
    }
  }

  @Test
  void longLobsAreWrittenAndReadBack() throws Exception
  {
    LobTest.longLobsRoundTrip();
  }
}
