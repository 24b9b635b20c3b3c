package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import org.junit.jupiter.api.Test;

/** Scrollable result sets on the default profile: the driver scrolls over the rows it has read. */
class ScrollableResultSetTest extends StandInTestBase
{
  @Test
  void clientScrollsInsensitiveResultSet() throws Exception
  {
    try (Connection c = connect(";fetch_block_size=1")) {
      Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      st.executeUpdate("CREATE TABLE SCROLL1 (I INTEGER NOT NULL, V VARCHAR(200))");
      for (int i = 1; i <= 40; i++)
        st.executeUpdate("INSERT INTO SCROLL1 VALUES (" + i + ", '" + "x".repeat(100) + "')");
      assertNull(c.getWarnings());
      // 40 rows of ~100 bytes: the driver reads further blocks as the cursor moves on
      ResultSet rs = st.executeQuery("SELECT I, V FROM SCROLL1 ORDER BY I");
      assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
      assertTrue(rs.isBeforeFirst());
      // isLast on the last row read reads one more, and the cursor's row stays current
      assertTrue(rs.next());
      assertFalse(rs.isLast());
      assertEquals(1, rs.getInt(1));
      assertTrue(rs.absolute(25));
      assertEquals(25, rs.getInt(1));
      assertEquals(25, rs.getRow());
      assertTrue(rs.relative(-20));
      assertEquals(5, rs.getInt(1));
      assertTrue(rs.previous());
      assertEquals(4, rs.getInt(1));
      assertTrue(rs.first());
      assertTrue(rs.isFirst());
      assertFalse(rs.previous());
      assertTrue(rs.isBeforeFirst());
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      // a negative row counts from the end, which reads the rest
      assertTrue(rs.absolute(-2));
      assertEquals(39, rs.getInt(1));
      assertFalse(rs.isLast());
      assertTrue(rs.last());
      assertTrue(rs.isLast());
      assertEquals(40, rs.getRow());
      assertFalse(rs.next());
      assertTrue(rs.isAfterLast());
      assertEquals(0, rs.getRow());
      rs.beforeFirst();
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      rs.afterLast();
      assertTrue(rs.previous());
      assertEquals(40, rs.getInt(1));
      assertFalse(rs.absolute(41));
      assertTrue(rs.isAfterLast());
      assertThrows(SQLException.class, () -> rs.absolute(0));
      // a forward-only result set refuses to scroll
      ResultSet fwd = c.createStatement().executeQuery("SELECT I FROM SCROLL1");
      assertThrows(SQLException.class, fwd::first);
      // with a row limit the rows up to it are read before the cursor goes past them
      st.setMaxRows(15);
      ResultSet limited = st.executeQuery("SELECT I FROM SCROLL1 ORDER BY I");
      assertTrue(limited.absolute(10));
      assertTrue(limited.last());
      assertEquals(15, limited.getInt(1));
      assertTrue(limited.absolute(-5));
      assertEquals(11, limited.getInt(1));
      limited.afterLast();
      assertTrue(limited.isAfterLast());
    }
  }

  @Test
  void downgradedTypeAndConcurrencyWarn() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, st.getResultSetType());
      assertEquals(ResultSet.CONCUR_READ_ONLY, st.getResultSetConcurrency());
      SQLWarning w = c.getWarnings();
      assertTrue(w.getMessage().startsWith("Updatable result set is not supported"), w.getMessage());
      assertTrue(w.getNextWarning().getMessage().startsWith("Scroll sensitive result set is not supported"));
      c.clearWarnings();
      ResultSet rs = st.executeQuery("VALUES 1, 2");
      assertTrue(rs.last());
      assertEquals(2, rs.getInt(1));
      assertThrows(SQLException.class, () -> rs.updateInt(1, 5));
      assertNull(c.getWarnings());
    }
  }
}
