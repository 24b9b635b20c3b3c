package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CALL on the v8 profile: the CALL text is prepared on a section like any statement, and the
 * execute reply carries the OUT values and the procedure's result sets, each continued by its own
 * QRYINSID. The procedures are those of CallableStatementTest.
 */
class V8CallTest extends V8StandInTestBase
{
  @BeforeAll
  static void defineProcedures() throws Exception
  {
    CallableStatementTest.defineProcedures();
  }

  @Test
  void statementCallReturnsTheProcedureResultSets() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      assertTrue(st.execute("CALL TWO_SETS()"));
      ResultSet rs = st.getResultSet();
      assertEquals("TOP", rs.getMetaData().getColumnName(2));
      assertTrue(rs.next());
      assertEquals(1024, rs.getInt(1));
      assertEquals("x".repeat(90), rs.getString("TOP"));
      assertFalse(rs.next());
      // about 100 KB: several query blocks
      assertTrue(st.getMoreResults());
      rs = st.getResultSet();
      for (int k = 1023; k >= 0; k--) {
        assertTrue(rs.next());
        assertEquals(k, rs.getInt(1));
      }
      assertFalse(rs.next());
      assertFalse(st.getMoreResults());
    }
  }

  @Test
  void preparedCallReadsOutParametersAndResultSets() throws Exception
  {
    try (Connection c = connect("")) {
      CallableStatement cs = CallableStatementTest.typesCall(c, 11);
      assertFalse(cs.execute());
      assertEquals(new BigDecimal("12.25"), cs.getBigDecimal(3));
      assertEquals("H\u00c911", cs.getString(4));
      assertEquals(2.75, cs.getDouble(5));
      assertEquals(Date.valueOf("2024-03-10"), cs.getDate(6));
      assertEquals("big", cs.getString(7));
      cs.setInt(1, 7);
      cs.execute();
      assertNull(cs.getString(7));
      assertTrue(cs.wasNull());

      cs = c.prepareCall("CALL TWO_SETS()");
      ResultSet rs = cs.executeQuery();
      assertTrue(rs.next());
      assertEquals(1024, rs.getInt("N"));
      // a second execution: the first one's result sets are gone, the new ones read
      assertTrue(cs.execute());
      assertTrue(cs.getMoreResults());
      assertTrue(cs.getResultSet().next());
      assertEquals(1023, cs.getResultSet().getInt(1));
    }
  }

  @Test
  void preparedCallDescribesAndConvertsItsParameters() throws Exception
  {
    try (Connection c = connect("")) {
      // on v8 a CALL is always described, with or without auto_type_conversion
      CallableStatement cs = c.prepareCall("{call ADD_PROC(?, ?, ?)}");
      ParameterMetaData md = cs.getParameterMetaData();
      assertEquals(3, md.getParameterCount());
      assertEquals(Types.INTEGER, md.getParameterType(3));
      // so text for an INTEGER parameter is converted in the driver
      cs.setString(1, "40");
      cs.setString(2, "2");
      cs.registerOutParameter(3, Types.INTEGER);
      cs.execute();
      assertEquals(42, cs.getInt(3));
    }
  }

  @Test
  void failedCallsReportTheServerError() throws Exception
  {
    try (Connection c = connect("")) {
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("CALL NO_SUCH_PROC()"));
      assertEquals(-440, e.getErrorCode());
      assertEquals("42884", e.getSQLState());
      assertTrue(e.getMessage().contains("NO_SUCH_PROC"), e.getMessage());
      // prepareCall prepares at once on v8
      e = assertThrows(SQLException.class, () -> c.prepareCall("CALL NO_SUCH_PROC()"));
      assertEquals(-440, e.getErrorCode());
      // the procedure fails at run time (a null string)
      CallableStatement cs = c.prepareCall("CALL TYPES_PROC(?, ?, ?, ?, ?, ?, ?)");
      cs.setInt(1, 1);
      cs.setNull(2, Types.VARCHAR);
      cs.setBigDecimal(3, BigDecimal.ONE);
      assertEquals("38000", assertThrows(SQLException.class, cs::execute).getSQLState());
      // the connection still serves
      cs.setString(2, "a");
      cs.execute();
    }
  }

  @Test
  void acspCommitsBothCallPaths() throws Exception
  {
    ConnectionOptionsTest.acspCommits(true);
  }
}
