package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import org.junit.jupiter.api.Test;

/**
 * Scrollable and updatable result sets on the v8 profile: the server scrolls (CNTQRY with
 * QRYSCRORN and QRYROWNBR) and the driver changes rows through WHERE CURRENT OF its cursor.
 */
class V8ScrollingTest extends V8StandInTestBase
{
  @Test
  void serverScrollsInRowsets() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      st.executeUpdate("CREATE TABLE V8SCROLL (I INTEGER NOT NULL, V VARCHAR(10))");
      for (int i = 1; i <= 10; i++)
        st.executeUpdate("INSERT INTO V8SCROLL VALUES (" + i + ", 'r" + i + "')");
      // rowsets of 3 rows: every move out of the rows held fetches the rowset around the target
      st.setFetchSize(3);
      ResultSet rs = st.executeQuery("SELECT I, V FROM V8SCROLL ORDER BY I");
      assertTrue(rs.isBeforeFirst());
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertTrue(rs.absolute(7));
      assertEquals("r7", rs.getString(2));
      assertEquals(7, rs.getRow());
      assertTrue(rs.previous());
      assertEquals(6, rs.getInt(1));
      assertTrue(rs.relative(-4));
      assertEquals(2, rs.getInt(1));
      assertTrue(rs.relative(3));
      assertEquals(5, rs.getInt(1));
      // the row count came from the positioning after the last row
      assertTrue(rs.last());
      assertTrue(rs.isLast());
      assertEquals(10, rs.getInt(1));
      assertTrue(rs.first());
      assertTrue(rs.isFirst());
      assertEquals(1, rs.getInt(1));
      // rows that do not exist
      assertFalse(rs.absolute(11));
      assertTrue(rs.isAfterLast());
      assertEquals(0, rs.getRow());
      assertFalse(rs.absolute(-11));
      assertTrue(rs.isBeforeFirst());
      rs.afterLast();
      assertTrue(rs.previous());
      assertEquals(10, rs.getInt(1));
      assertFalse(rs.next());

      // maxRows caps the rows scrolled through
      st.setMaxRows(4);
      rs = st.executeQuery("SELECT I FROM V8SCROLL ORDER BY I");
      assertTrue(rs.last());
      assertEquals(4, rs.getInt(1));
      // an empty result has no rows to move to
      rs = st.executeQuery("SELECT I FROM V8SCROLL WHERE I > 10");
      assertFalse(rs.next());
      assertFalse(rs.first());
      assertFalse(rs.isBeforeFirst());
    }
  }

  @Test
  void updatableCursorChangesRowsWhereCurrentOf() throws Exception
  {
    try (Connection c = connect("")) {
      c.createStatement().executeUpdate("CREATE TABLE V8UPD (I INTEGER NOT NULL, V VARCHAR(10))");
      PreparedStatement insert = c.prepareStatement("INSERT INTO V8UPD VALUES (?, ?)");
      for (int i = 1; i <= 5; i++) {
        insert.setInt(1, i);
        insert.setString(2, "r" + i);
        insert.executeUpdate();
      }
      c.setAutoCommit(false);
      // an insensitive updatable cursor becomes sensitive, with a warning
      Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      assertEquals(ResultSet.TYPE_SCROLL_SENSITIVE, st.getResultSetType());
      assertTrue(c.getWarnings().getMessage().startsWith("Scroll insensitive updatable"));
      st.setFetchSize(2);
      ResultSet rs = st.executeQuery("SELECT I, V FROM V8UPD");
      assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
      assertTrue(rs.absolute(4));
      rs.updateString(2, "four");
      rs.updateInt(1, 40);
      // the rowset fetch left the server's cursor on row 5: the driver moves it back to row 4
      rs.updateRow();
      assertTrue(rs.absolute(3));
      rs.deleteRow();
      assertNull(rs.getObject(1));
      assertThrows(SQLException.class, rs::deleteRow);
      assertTrue(rs.first());
      rs.updateString(2, "dropped");
      rs.cancelRowUpdates();
      rs.updateRow();
      assertEquals("Inserting row is not supported", assertThrows(SQLException.class, rs::insertRow).getMessage());
      rs.afterLast();
      assertThrows(SQLException.class, rs::updateRow);
      c.commit();

      ResultSet check = c.createStatement().executeQuery("SELECT I, V FROM V8UPD ORDER BY I");
      String[] expected = { "1 r1", "2 r2", "5 r5", "40 four" };
      for (String row : expected) {
        assertTrue(check.next());
        assertEquals(row, check.getInt(1) + " " + check.getString(2));
      }
      assertFalse(check.next());

      // forward only: the server's cursor stays on the driver's row
      rs = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT I, V FROM V8UPD");
      while (rs.next())
        if (rs.getInt(1) == 2)
          rs.deleteRow();
        else {
          rs.updateInt(1, rs.getInt(1) * 100);
          rs.updateRow();
        }
      c.commit();
      check = c.createStatement().executeQuery("SELECT SUM(I), COUNT(*) FROM V8UPD");
      assertTrue(check.next());
      assertEquals(4600, check.getInt(1));
      assertEquals(3, check.getInt(2));
      // Derby can't update an ordered result: the server answers a read-only cursor
      ResultSet ordered = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)
          .executeQuery("SELECT I FROM V8UPD ORDER BY I");
      assertTrue(ordered.next());
      assertEquals("Columns of this result set are not updatable.",
          assertThrows(SQLException.class, () -> ordered.updateInt(1, 1)).getMessage());
    }
  }
}
