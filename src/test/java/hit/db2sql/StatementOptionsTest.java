/*
 * Checks five connection options against the server from StandInTestBase, mostly by comparing a
 * connection opened without an option to one opened with it. The helpers first and run send plain
 * statements. sleep backs a Derby Java function that lets a query run for a chosen time, so
 * query_timeout can be observed. Tables made by one connection are seen by the next within a test,
 * because every connection reaches the same database.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/**
 * The connection options that act on statements: current_sqlid, remove_trailing_blanks,
 * remove_sql_white_spaces, append_create_table and query_timeout.
 */
public class StatementOptionsTest extends StandInTestBase
{
  /** Body of the Derby function QT_SLEEP, a query that runs as long as the test asks. */
  public static int sleep(int millis) throws InterruptedException
  {
    // Sleeps on the thread that runs the query, then returns its argument so the query's value
    // shows the call completed.
    Thread.sleep(millis);
    return millis;
  }

  /**
   * Returns the first column of the first row as a string and fails the test when there is no row;
   * both statement and result set are closed.
   */
  private static String first(Connection c, String sql) throws SQLException
  {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      assertTrue(rs.next());
      return rs.getString(1);
    }
  }

  /**
   * Executes the statements in order on one Statement. The first one that fails throws, and the
   * rest are not run.
   */
  private static void run(Connection c, String... sql) throws SQLException
  {
    try (Statement st = c.createStatement())
    {
      for (String s : sql)
        st.executeUpdate(s);
    }
  }

  @Test
  void currentSqlIdQualifiesUnqualifiedNames() throws Exception
  {
    try (Connection c = connect(""))
    {
      run(c, "CREATE SCHEMA APPS", "CREATE TABLE APPS.SQLID_T (A INT)", "INSERT INTO APPS.SQLID_T VALUES (7)");
      // Without current_sqlid the unqualified name is resolved in the user's default schema, where
      // the table does not exist.
      assertEquals(-204, assertThrows(SQLException.class, () -> first(c, "SELECT A FROM SQLID_T")).getErrorCode());
    }
    try (Connection c = connect(";current_sqlid=APPS"))
    {
      assertEquals("7", first(c, "SELECT A FROM SQLID_T"));
    }
    // A SQL id the server refuses is only logged: the connection opens in the default schema.
    try (Connection c = connect(";current_sqlid=NOSUCH"))
    {
      assertEquals("7", first(c, "SELECT A FROM APPS.SQLID_T"));
      assertEquals(-204, assertThrows(SQLException.class, () -> first(c, "SELECT A FROM SQLID_T")).getErrorCode());
    }
  }

  @Test
  void removeTrailingBlanksTrimsCharValues() throws Exception
  {
    try (Connection c = connect(""))
    {
      run(c, "CREATE TABLE RTB_T (C CHAR(6), V VARCHAR(6), N INT)", "INSERT INTO RTB_T VALUES ('ab', 'cd  ', 5)");
      // Without the option, CHAR(6) comes back padded to six characters and VARCHAR keeps the
      // blanks it was stored with.
      assertEquals("ab    ", first(c, "SELECT C FROM RTB_T"));
      assertEquals("cd  ", first(c, "SELECT V FROM RTB_T"));
    }
    try (Connection c = connect(";remove_trailing_blanks=yes");
        ResultSet rs = c.createStatement().executeQuery("SELECT C, V, ' a\t ', N FROM RTB_T"))
    {
      assertTrue(rs.next());
      assertEquals("ab", rs.getString("C"));
      assertEquals("cd", rs.getString(2));
      assertEquals(" a\t", rs.getString(3)); // only blanks go, and only at the end
      assertEquals("5", rs.getString(4));
    }
  }

  @Test
  void removeSqlWhiteSpacesSendsTheTextOnOneLine() throws Exception
  {
    String bad = "VALUES 1\nFROM";
    try (Connection c = connect(""))
    {
      assertTrue(assertThrows(SQLException.class, () -> first(c, bad)).getMessage().contains("line 2, column 1"));
    }
    try (Connection c = connect(";remove_sql_white_spaces=yes"))
    {
      // Derby reports where it stopped: the newline reached it as a blank.
      assertTrue(assertThrows(SQLException.class, () -> first(c, bad)).getMessage().contains("line 1, column 10"));
    }
  }

  @Test
  void removeSqlWhiteSpacesKeepsQuotedText() throws Exception
  {
    try (Connection c = connect(";remove_sql_white_spaces=yes"))
    {
      run(c, "CREATE TABLE RSW_T (A INT)", "INSERT INTO RSW_T VALUES (1)");
      // Inside quotes the tab, the newline and the doubled quote survive, and the doubled quote
      // reads back as one quote. Only the CR LF outside the quotes is replaced.
      assertEquals("it's\ta\nb", first(c, "VALUES\r\n'it''s\ta\nb'"));
      // The tab inside the quoted identifier stays, so the column label is x, tab, y.
      try (PreparedStatement ps = c.prepareStatement("SELECT A\tAS \"x\ty\"\nFROM RSW_T WHERE A = ?"))
      {
        ps.setInt(1, 1);
        ResultSet rs = ps.executeQuery();
        assertEquals("x\ty", rs.getMetaData().getColumnLabel(1));
        assertTrue(rs.next());
      }
      // the text Derby was given
      try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM SYSCS_DIAG.STATEMENT_CACHE WHERE SQL_TEXT = ?"))
      {
        // The expected text has each tab and newline outside quotes turned into one blank. A count
        // of 1 shows Derby cached exactly that text.
        ps.setString(1, "SELECT A AS \"x\ty\" FROM RSW_T WHERE A = ?");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
      }
    }
  }

  @Test
  void appendCreateTableAddsTheClause() throws Exception
  {
    // The clause reaches the server: Derby creates a table from a query only WITH NO DATA.
    try (Connection c = connect(""))
    {
      run(c, "CREATE TABLE ACT_T (A INT)");
      // Without the option the copy statement lacks WITH NO DATA, and Derby refuses it.
      assertThrows(SQLException.class, () -> run(c, "CREATE TABLE ACT_COPY AS SELECT A FROM ACT_T"));
    }
    try (Connection c = connect(";append_create_table=WITH NO DATA"))
    {
      run(c, "CREATE TABLE ACT_COPY AS SELECT A FROM ACT_T");
      assertEquals("0", first(c, "SELECT COUNT(*) FROM ACT_COPY"));
    }
  }

  @Test
  void appendCreateTableLeavesOtherStatementsAlone() throws Exception
  {
    try (Connection c = connect(";append_create_table=IN USERSPACE1"))
    {
      // Nothing is appended to a table that names its tablespace (DB2, and the stand-in, refuse a
      // second IN) nor to other statements.
      run(c, "CREATE TABLE ACT_OWN (A INT) IN USERSPACE2", "INSERT INTO ACT_OWN VALUES (4)",
          "CREATE INDEX ACT_OWN_I ON ACT_OWN (A)", "UPDATE ACT_OWN SET A = 5");
      assertEquals("5", first(c, "SELECT A FROM ACT_OWN"));
    }
  }

  @Test
  void queryTimeoutEndsALongQuery() throws Exception
  {
    try (Connection c = connect(""))
    {
      run(c, "CREATE FUNCTION QT_SLEEP(MS INT) RETURNS INT PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA"
          + " EXTERNAL NAME 'hit.db2sql.StatementOptionsTest.sleep'");
    }
    try (Connection c = connect(";query_timeout=1"))
    {
      // A 10 ms query finishes inside query_timeout=1.
      assertEquals("10", first(c, "VALUES QT_SLEEP(10)"));
      long start = System.nanoTime();
      // A 3000 ms query is cut off early: its cause is a SocketTimeoutException, and it must fail
      // within 2.5 seconds, well before the sleep ends.
      SQLException e = assertThrows(SQLException.class, () -> first(c, "VALUES QT_SLEEP(3000)"));
      assertInstanceOf(SocketTimeoutException.class, e.getCause());
      assertTrue(System.nanoTime() - start < 2_500_000_000L);
    }
    // A statement's own timeout replaces the option's.
    try (Connection c = connect(";query_timeout=1"); Statement st = c.createStatement())
    {
      // With the statement's own timeout set to 0, a 1500 ms query completes even though the
      // option alone stopped a longer one.
      st.setQueryTimeout(0);
      try (ResultSet rs = st.executeQuery("VALUES QT_SLEEP(1500)"))
      {
        assertTrue(rs.next());
        assertEquals(1500, rs.getInt(1));
      }
    }
  }
}
