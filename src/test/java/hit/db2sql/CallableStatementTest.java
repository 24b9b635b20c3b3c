/*
 * Tests CallableStatement against procedures whose bodies are the public static methods here. Each
 * OUT and INOUT value travels as element 0 of a one-element array, procedure result sets are
 * handed back one after another, and literal arguments change which index each marker takes.
 * defineProcedures creates the table and the procedures once, before any test runs.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CALL through the bound sections 247/248; the procedures are the public static methods below. */
public class CallableStatementTest extends StandInTestBase
{
  public static void typesProc(int a, String s, BigDecimal[] d, String[] t, double[] f, Date[] dt, String[] n)
  {
    // D is INOUT: the incoming 1.25 is read from element 0 and the sum is written back into it.
    d[0] = d[0].add(BigDecimal.valueOf(a));
    t[0] = s.toUpperCase() + a;
    f[0] = a / 4.0;
    // a days after 2024-02-28; with a = 7 this steps over the leap day and gives 2024-03-06.
    dt[0] = new Date(Date.valueOf("2024-02-28").getTime() + a * 86400000L);
    // null when a is 10 or less, so the caller can check wasNull on an OUT value.
    n[0] = a > 10 ? "big" : null;
  }

  public static void addProc(int a, int b, int[] sum)
  {
    sum[0] = a + b;
  }

  public static void twoSets(ResultSet[] first, ResultSet[] second) throws SQLException
  {
    // The default connection is the calling session, so both queries see CALL_ROWS; each array
    // element carries one result set back.
    Connection c = DriverManager.getConnection("jdbc:default:connection");
    first[0] = c.createStatement().executeQuery("SELECT COUNT(*) AS N, MAX(V) AS TOP FROM CALL_ROWS");
    second[0] = c.createStatement().executeQuery("SELECT K, V FROM CALL_ROWS ORDER BY K DESC");
  }

  /** The procedures above and the table TWO_SETS reads (1024 rows), for this class and V8CallTest. */
  @BeforeAll
  static void defineProcedures() throws SQLException
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE CALL_ROWS (K INTEGER, V VARCHAR(100))");
      st.executeUpdate("INSERT INTO CALL_ROWS VALUES (0, '" + "x".repeat(90) + "')");
      // Each pass copies every row with K raised by k, doubling the table: k = 1, 2, 4 up to 512
      // turns 1 row into 1024, with K running 0 to 1023.
      for (int k = 1; k < 1024; k *= 2)
        st.executeUpdate("INSERT INTO CALL_ROWS SELECT K + " + k + ", V FROM CALL_ROWS");
      st.executeUpdate("CREATE PROCEDURE TWO_SETS () LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA"
          + " DYNAMIC RESULT SETS 2 EXTERNAL NAME 'hit.db2sql.CallableStatementTest.twoSets'");
      st.executeUpdate("CREATE PROCEDURE TYPES_PROC (IN A INTEGER, IN S VARCHAR(20),"
          + " INOUT D DECIMAL(9,2), OUT T VARCHAR(40), OUT F DOUBLE, OUT DT DATE, OUT N VARCHAR(10))"
          + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'hit.db2sql.CallableStatementTest.typesProc'");
      st.executeUpdate("CREATE PROCEDURE ADD_PROC (IN A INTEGER, IN B INTEGER, OUT S INTEGER)"
          + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'hit.db2sql.CallableStatementTest.addProc'");
    }
  }

  /** TYPES_PROC prepared with A = a, S = "h\u00e9", D = 1.25 and its OUT parameters registered. */
  static CallableStatement typesCall(Connection c, int a) throws SQLException
  {
    CallableStatement cs = c.prepareCall("{call TYPES_PROC(?, ?, ?, ?, ?, ?, ?)}");
    cs.setInt(1, a);
    cs.setString(2, "h\u00e9");
    cs.setBigDecimal(3, new BigDecimal("1.25"));
    cs.registerOutParameter(3, Types.DECIMAL);
    cs.registerOutParameter(4, Types.VARCHAR);
    cs.registerOutParameter(5, Types.DOUBLE);
    cs.registerOutParameter(6, Types.DATE);
    cs.registerOutParameter(7, Types.VARCHAR);
    return cs;
  }

  @Test
  void callReadsInOutAndInoutParametersOfSeveralTypes() throws Exception
  {
    try (Connection c = connect("")) {
      CallableStatement cs = typesCall(c, 7);
      assertFalse(cs.execute());
      // The incoming 1.25 plus a = 7 gives 8.25.
      assertEquals(new BigDecimal("8.25"), cs.getBigDecimal(3));
      // S upper-cased with a appended; the accented letter must survive the trip to the server and
      // back.
      assertEquals("H\u00c97", cs.getString(4));
      assertFalse(cs.wasNull());
      // 7 / 4.0 = 1.75.
      assertEquals(1.75, cs.getDouble(5));
      assertEquals(Date.valueOf("2024-03-06"), cs.getDate(6));
      assertNull(cs.getString(7));
      assertTrue(cs.wasNull());

      // Running again with a new IN value reuses the registrations; a = 11 now makes N non-null.
      cs.setInt(1, 11);
      assertFalse(cs.execute());
      assertEquals("H\u00c911", cs.getString(4));
      assertEquals("big", cs.getString(7));
      assertFalse(cs.wasNull());
      cs.close();
    }
  }

  @Test
  void procedureResultSetsAreReadOneAfterAnother() throws Exception
  {
    // the second result set holds about 100 KB: several query blocks
    try (Connection c = connect("")) {
      CallableStatement cs = c.prepareCall("CALL TWO_SETS()");
      // true because the CALL returned at least one result set.
      assertTrue(cs.execute());
      ResultSet rs = cs.getResultSet();
      assertEquals("TOP", rs.getMetaData().getColumnName(2));
      assertTrue(rs.next());
      assertEquals(1024, rs.getInt(1));
      // Every row holds 90 x's, so MAX(V) is that string.
      assertEquals("x".repeat(90), rs.getString("TOP"));
      assertFalse(rs.next());
      // Moves to the second result set; under JDBC's default behaviour this also closes the first.
      assertTrue(cs.getMoreResults());
      rs = cs.getResultSet();
      // 1024 rows of about 100 bytes each need several fetches; the keys must keep their
      // descending order across them.
      for (int k = 1023; k >= 0; k--) {
        assertTrue(rs.next());
        assertEquals(k, rs.getInt(1));
      }
      assertFalse(rs.next());
      assertFalse(cs.getMoreResults());
      assertNull(cs.getResultSet());
      // executeQuery runs the CALL again on the same statement and returns its first result set.
      rs = cs.executeQuery();
      assertTrue(rs.next());
      assertEquals(1024, rs.getInt("N"));
    }
  }

  @Test
  void literalArgumentsShiftTheMarkerIndexes() throws Exception
  {
    try (Connection c = connect("")) {
      // The literal 40 takes no marker, so marker 1 is B and marker 2 is S: 40 + 2 = 42.
      CallableStatement cs = c.prepareCall("{call ADD_PROC(40, ?, ?)}");
      cs.setInt(1, 2);
      cs.registerOutParameter(2, Types.INTEGER);
      cs.execute();
      assertEquals(42, cs.getInt(2));
      // executeUpdate runs the CALL once more and reports -1, since the CALL gives no update
      // count.
      assertEquals(-1, cs.executeUpdate());
      assertEquals(Integer.valueOf(42), cs.getObject(2));
      // There are only two markers, so index 3 is refused.
      assertThrows(SQLException.class, () -> cs.getInt(3));
    }
  }

  @Test
  void unknownProceduresAndReturnValueEscapesAreRefused() throws Exception
  {
    try (Connection c = connect("")) {
      // The server's error code and SQL state for the unknown procedure reach the caller
      // unchanged.
      SQLException e = assertThrows(SQLException.class, () -> c.prepareCall("CALL NO_SUCH_PROC()").execute());
      assertEquals(-440, e.getErrorCode());
      assertEquals("42884", e.getSQLState());
      // the driver passes {? = call ...} on as "? = call ...", which is not a CALL
      assertThrows(SQLException.class, () -> c.prepareCall("{? = call ADD_PROC(1, 2, ?)}"));
      // CALL through a Statement is left to v8 servers (V8CallTest)
      e = assertThrows(SQLException.class, () -> c.createStatement().execute("CALL NO_SUCH_PROC()"));
      assertTrue(e.getMessage().contains("does not allow CALL statements"), e.getMessage());
    }
  }
}
