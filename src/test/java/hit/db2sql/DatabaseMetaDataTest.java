package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData on the stand-in's catalog, which Derby's metadata fills. */
class DatabaseMetaDataTest extends StandInTestBase
{
  /**
   * Tables, keys, indexes, a view, a synonym, a grant and a procedure in APP. Derby records GRANTs only under
   * SQL authorization, which it reads when this class's database boots.
   */
  @BeforeAll
  static void createObjects() throws Exception
  {
    System.setProperty("derby.database.sqlAuthorization", "true");
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE MDP (ID INTEGER NOT NULL, K SMALLINT NOT NULL, NAME VARCHAR(20),"
          + " BITS CHAR(4) FOR BIT DATA, AMOUNT DECIMAL(9,2), TS TIMESTAMP, PRIMARY KEY (ID, K))");
      st.executeUpdate("CREATE TABLE MDC (CID INTEGER NOT NULL PRIMARY KEY, PID INTEGER, PK SMALLINT,"
          + " CONSTRAINT MDFK FOREIGN KEY (PID, PK) REFERENCES MDP ON DELETE CASCADE)");
      st.executeUpdate("CREATE UNIQUE INDEX MDIX ON MDC (PID)");
      st.executeUpdate("CREATE VIEW MDV AS SELECT ID FROM MDP");
      st.executeUpdate("CREATE SYNONYM SYNMDC FOR MDC");
      st.executeUpdate("CREATE TABLE \"MdMixed\" (X INTEGER)");
      st.executeUpdate("CREATE TABLE MD\u00dc (X INTEGER)");
      st.executeUpdate("CREATE INDEX MDPIX ON MDP (AMOUNT DESC, NAME)");
      st.executeUpdate("GRANT SELECT, INSERT ON MDP TO JOE");
      st.executeUpdate("CREATE PROCEDURE MDPROC (IN A INTEGER, OUT B VARCHAR(20), INOUT D DECIMAL(9,2))"
          + " LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'hit.db2sql.DatabaseMetaDataTest.proc'"
          + " DYNAMIC RESULT SETS 1");
    }
  }

  @AfterAll
  static void noSqlAuthorization()
  {
    System.clearProperty("derby.database.sqlAuthorization");
  }

  /** The procedure the catalog lists; it is never called. */
  public static void proc(int a, String[] b, BigDecimal[] d, ResultSet[] rs)
  {
  }

  /** The rows of rs, each the given columns joined by '|'. */
  static List<String> rows(ResultSet rs, int... columns) throws SQLException
  {
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (int c : columns)
        row.append(row.length() == 0 ? "" : "|").append(rs.getString(c));
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void tablesSchemasCatalogsAndTypes() throws Exception
  {
    try (Connection c = connect("")) {
      DatabaseMetaData md = c.getMetaData();
      ResultSet rs = md.getTables(null, "APP", "md%", null);
      assertEquals("TABLE_NAME", rs.getMetaData().getColumnName(3));
      assertTrue(rs.next());
      assertEquals("TESTDB", rs.getString("TABLE_CAT"));
      assertEquals("APP", rs.getString("TABLE_SCHEM"));
      assertEquals("MDC", rs.getString("TABLE_NAME"));
      assertEquals("TABLE", rs.getString("TABLE_TYPE"));
      // a name of non-ASCII characters, longer in bytes than in chars
      assertEquals(List.of("MDP|TABLE", "MD\u00dc|TABLE", "MDV|VIEW"), rows(rs, 3, 4));
      assertEquals(List.of("MDV"), rows(md.getTables(null, "APP", "MD%", new String[] {"VIEW"}), 3));
      assertEquals(List.of("MDC", "MDP", "MD\u00dc"), rows(md.getTables(null, "APP", "MD_", new String[] {"TABLE"}), 3));
      // a quoted name keeps its case and is matched exactly
      assertEquals(List.of("MdMixed"), rows(md.getTables(null, "APP", "\"MdMixed\"", null), 3));
      assertEquals(List.of(), rows(md.getTables(null, "APP", "NOSUCH%", null), 3));
      // the search escape makes an underscore match itself alone
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE ESC.A_B (X INTEGER)");
      st.executeUpdate("CREATE TABLE ESC.AXB (X INTEGER)");
      String escape = md.getSearchStringEscape();
      assertEquals(List.of("A_B"), rows(md.getTables(null, "ESC", "A" + escape + "_B", null), 3));

      assertTrue(rows(md.getSchemas(), 1).containsAll(List.of("APP", "SYS")));
      assertEquals(List.of("TESTDB"), rows(md.getCatalogs(), 1));
      assertEquals(List.of("TABLE", "VIEW"), rows(md.getTableTypes(), 1));
    }
  }

  @Test
  void columnsKeysAndIndexes() throws Exception
  {
    try (Connection c = connect("")) {
      DatabaseMetaData md = c.getMetaData();
      // name, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NULLABLE, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE
      assertEquals(List.of(
          "ID|4|INTEGER|10|0|0|0|1|NO",
          "K|5|SMALLINT|5|0|0|0|2|NO",
          "NAME|12|VARCHAR|20|0|1|20|3|YES",
          "BITS|-2|CHAR() FOR BIT DATA|4|0|1|4|4|YES",
          "AMOUNT|3|DECIMAL|9|2|1|0|5|YES",
          "TS|93|TIMESTAMP|26|6|1|0|6|YES"),
          rows(md.getColumns(null, "APP", "MDP", null), 4, 5, 6, 7, 9, 11, 16, 17, 18));
      assertEquals(List.of("MDP|ID|1", "MDP|K|2"), rows(md.getPrimaryKeys(null, "APP", "mdp"), 3, 4, 5));

      // indexes by column count: the two unique one-column indexes, then the foreign key's
      List<String> indexes = rows(md.getIndexInfo(null, "APP", "MDC", false, false), 4, 6, 8, 9);
      assertEquals(4, indexes.size());
      assertTrue(indexes.contains("0|MDIX|1|PID"), indexes.toString());
      assertTrue(indexes.get(2).startsWith("1|") && indexes.get(2).endsWith("|1|PID"), indexes.toString());
      assertTrue(indexes.get(3).startsWith("1|") && indexes.get(3).endsWith("|2|PK"), indexes.toString());
      assertEquals(2, rows(md.getIndexInfo(null, "APP", "MDC", true, false), 6).size());
      // ORDINAL_POSITION follows the index's keys, not the table's columns
      List<String> keys = rows(md.getIndexInfo(null, "APP", "MDP", false, false), 6, 8, 9);
      assertTrue(keys.containsAll(List.of("MDPIX|1|AMOUNT", "MDPIX|2|NAME")), keys.toString());

      // the unique index with fewest columns; SCOPE echoes the caller's
      assertEquals(List.of("2|ID|4|INTEGER|10|1", "2|K|5|SMALLINT|5|1"),
          rows(md.getBestRowIdentifier(null, "APP", "MDP", DatabaseMetaData.bestRowSession, false), 1, 2, 3, 4, 5, 8));
      assertEquals(List.of(), rows(md.getBestRowIdentifier(null, "APP", "MDV", 0, true), 2));
      assertEquals(List.of(), rows(md.getVersionColumns(null, "APP", "MDP"), 2));
    }
  }

  @Test
  void foreignKeys() throws Exception
  {
    try (Connection c = connect("")) {
      DatabaseMetaData md = c.getMetaData();
      // PK table, column, FK table, column, KEY_SEQ, UPDATE_RULE (no action), DELETE_RULE (cascade), FK_NAME
      List<String> expected = List.of("MDP|ID|MDC|PID|1|3|0|MDFK", "MDP|K|MDC|PK|2|3|0|MDFK");
      ResultSet rs = md.getImportedKeys(null, "APP", "mdc");
      assertEquals("FKCOLUMN_NAME", rs.getMetaData().getColumnName(8));
      assertEquals(expected, rows(rs, 3, 4, 7, 8, 9, 10, 11, 12));
      assertEquals(expected, rows(md.getExportedKeys(null, "APP", "MDP"), 3, 4, 7, 8, 9, 10, 11, 12));
      assertEquals(expected, rows(md.getCrossReference(null, "APP", "MDP", null, "APP", "MDC"), 3, 4, 7, 8, 9, 10, 11, 12));
      // both key names are the constraints' own; the parent's is the primary key
      rs = md.getImportedKeys(null, "APP", "MDC");
      assertTrue(rs.next());
      assertEquals("TESTDB", rs.getString("PKTABLE_CAT"));
      assertNotNull(rs.getString("PK_NAME"));
      assertEquals(DatabaseMetaData.importedKeyNotDeferrable, rs.getShort("DEFERRABILITY"));
      // a synonym (an alias) finds its table's keys under the name asked for
      assertEquals(List.of("MDP|SYNMDC|PID", "MDP|SYNMDC|PK"), rows(md.getImportedKeys(null, "APP", "SYNMDC"), 3, 7, 8));
    }
  }

  @Test
  void proceduresAndPrivileges() throws Exception
  {
    try (Connection c = connect("")) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals(List.of("TESTDB|APP|MDPROC|" + DatabaseMetaData.procedureReturnsResult),
          rows(md.getProcedures(null, "APP", "MD%"), 1, 2, 3, 8));
      // name, COLUMN_TYPE (in, out, in-out), DATA_TYPE, TYPE_NAME, LENGTH, SCALE
      assertEquals(List.of("A|1|4|INTEGER|4|0", "B|4|12|VARCHAR|20|0", "D|2|3|DECIMAL|9|2"),
          rows(md.getProcedureColumns(null, "APP", "MDPROC", null), 4, 5, 6, 7, 9, 10));

      assertEquals(List.of("MDP|APP|JOE|INSERT,SELECT"), rows(md.getTablePrivileges(null, "APP", "MDP"), 3, 4, 5, 6));
      assertEquals(List.of("MDP|NAME|APP|JOE|INSERT,SELECT"),
          rows(md.getColumnPrivileges(null, "APP", "MDP", "NAME"), 3, 4, 5, 6, 7));
    }
  }

  @Test
  void answersWithoutQuery() throws Exception
  {
    try (Connection c = connect("")) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals(url(""), md.getURL());
      assertEquals(USER, md.getUserName());
      assertEquals("QDB2/LINUX", md.getDatabaseProductName());
      assertEquals("SQL07010", md.getDatabaseProductVersion());
      assertEquals(7, md.getDatabaseMajorVersion());
      assertEquals(1, md.getDatabaseMinorVersion());
      assertEquals("hit.db2.Db2Driver", md.getDriverName());
      assertEquals(md.getDriverMajorVersion() + "." + md.getDriverMinorVersion(), md.getDriverVersion());
      // without db2v81: no savepoints, no updatable result sets, own changes not visible
      assertFalse(md.supportsSavepoints());
      assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
      assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
      assertFalse(md.ownUpdatesAreVisible(ResultSet.TYPE_FORWARD_ONLY));
      assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
      assertEquals(10, md.getMaxUserNameLength());
      assertEquals(120, md.getMaxColumnsInOrderBy());
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
      assertEquals(14, rows(md.getTypeInfo(), 1).size());
      ResultSet types = md.getTypeInfo();
      assertTrue(types.next());
      assertEquals("VARCHAR() FOR BIT DATA", types.getString("TYPE_NAME"));
      assertEquals(Types.VARBINARY, types.getInt("DATA_TYPE"));
      assertEquals(32739, types.getInt("PRECISION"));
      assertEquals("VARCHAR", types.getString("LOCAL_TYPE_NAME"));
    }
  }

  @Test
  void searchSchemaAndCatalogQualifier() throws Exception
  {
    try (Connection c = connect("")) {
      // without search_schema a null schema means the user's, where nothing was created
      assertEquals(List.of(), rows(c.getMetaData().getPrimaryKeys(null, null, "MDP"), 4));
      // and a null schema pattern matches every schema
      assertEquals(List.of("APP|MDC"), rows(c.getMetaData().getTables(null, null, "MDC", null), 2, 3));
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE CATQ.SYSTABLES (CREATOR VARCHAR(128), NAME VARCHAR(128), TYPE CHAR(1), REMARKS VARCHAR(254))");
      st.executeUpdate("INSERT INTO CATQ.SYSTABLES VALUES ('OTHER', 'ELSEWHERE', 'V', 'from CATQ')");
      st.executeUpdate("CREATE TABLE OTHER.MDC (I INTEGER)");
    }
    try (Connection c = connect(";search_schema=app")) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals(List.of("MDP|ID", "MDP|K"), rows(md.getPrimaryKeys(null, null, "MDP"), 3, 4));
      // null and % both narrow to the search schema
      assertEquals(List.of("APP|MDC"), rows(md.getTables(null, null, "MDC", null), 2, 3));
      assertEquals(List.of("APP|MDC"), rows(md.getTables(null, "%", "MDC", null), 2, 3));
    }
    try (Connection c = connect(";catalog_qualifier=catq")) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals(List.of("OTHER|ELSEWHERE|VIEW|from CATQ"), rows(md.getTables(null, "OTHER", null, null), 2, 3, 4, 5));
      // the key queries name SYSIBM themselves
      assertEquals(2, rows(md.getImportedKeys(null, "APP", "MDC"), 8).size());
    }
  }
}
