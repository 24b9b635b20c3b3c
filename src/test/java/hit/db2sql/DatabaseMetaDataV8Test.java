/*
 * Checks that a connection on the v8 profile reports major version 8, minor version 2, savepoints
 * and forward-only updatable result sets. It then reads column metadata in the db2v81 descriptor
 * layout and a foreign key the server returns, using rows from DatabaseMetaDataTest to join chosen
 * columns with '|'.
 */
package hit.db2sql;

import static hit.db2sql.DatabaseMetaDataTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.List;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData on the v8 profile: the db2v81 answers and the db2v81 descriptor layout. */
class DatabaseMetaDataV8Test extends V8StandInTestBase
{
  @Test
  void v8AnswersAndLayouts() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE V8P (ID INTEGER NOT NULL PRIMARY KEY, AMOUNT DECIMAL(9,2))");
      // V8C's PID references V8P's primary key ID, which gives getImportedKeys its single row with
      // KEY_SEQ 1.
      st.executeUpdate("CREATE TABLE V8C (PID INTEGER REFERENCES V8P)");
      DatabaseMetaData md = c.getMetaData();
      assertEquals("SQL08020", md.getDatabaseProductVersion());
      assertEquals(8, md.getDatabaseMajorVersion());
      assertEquals(2, md.getDatabaseMinorVersion());
      assertTrue(md.supportsSavepoints());
      assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
      assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
      assertTrue(md.ownDeletesAreVisible(ResultSet.TYPE_FORWARD_ONLY));
      // a result the driver builds in the db2v81 descriptor layout
      ResultSet rs = md.getColumns(null, "APP", "V8P", null);
      assertEquals("COLUMN_SIZE", rs.getMetaData().getColumnName(7));
      // Columns 4, 5, 7 and 9 are name, DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS, so DECIMAL(9,2)
      // reads as 3|9|2.
      assertEquals(List.of("ID|4|10|0", "AMOUNT|3|9|2"), rows(rs, 4, 5, 7, 9));
      // and one the server answers
      assertEquals(List.of("V8P|ID|V8C|PID|1"), rows(md.getImportedKeys(null, "APP", "V8C"), 3, 4, 7, 8, 9));
    }
  }
}
