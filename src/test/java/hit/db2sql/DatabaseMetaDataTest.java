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
  /** Derby records GRANTs only under SQL authorization, read when this class's database boots. */
  @BeforeAll
  static void sqlAuthorization()
  {
    System.setProperty("derby.database.sqlAuthorization", "true");
  }

  @AfterAll
  static void noSqlAuthorization()
  {
    System.clearProperty("derby.database.sqlAuthorization");
  }

  /** A procedure for the catalog only; it is never called. */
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
  void dump() throws Exception
  {
    try (Connection c = connect("")) {
      Statement st = c.createStatement();
      st.executeUpdate("CREATE TABLE MDP (ID INTEGER NOT NULL, K SMALLINT NOT NULL, NAME VARCHAR(20),"
          + " BITS CHAR(4) FOR BIT DATA, AMOUNT DECIMAL(9,2), TS TIMESTAMP, F DOUBLE, PRIMARY KEY (ID, K))");
      st.executeUpdate("CREATE TABLE MDC (CID INTEGER NOT NULL PRIMARY KEY, PID INTEGER, PK SMALLINT,"
          + " CONSTRAINT MDFK FOREIGN KEY (PID, PK) REFERENCES MDP ON DELETE CASCADE)");
      st.executeUpdate("CREATE INDEX MDIX ON MDC (PID)");
      st.executeUpdate("CREATE VIEW MDV AS SELECT ID FROM MDP");
      st.executeUpdate("GRANT SELECT, INSERT ON MDP TO JOE");
      st.executeUpdate("CREATE PROCEDURE MDPROC (IN A INTEGER, OUT B VARCHAR(20), INOUT D DECIMAL(9,2))"
          + " LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'hit.db2sql.DatabaseMetaDataTest.proc' DYNAMIC RESULT SETS 1");
      DatabaseMetaData md = c.getMetaData();
      System.out.println(rows(md.getTables(null, "APP", "MD%", null), 1, 2, 3, 4, 5));
      System.out.println(rows(md.getTables(null, "APP", "MD%", new String[] {"VIEW"}), 1, 2, 3, 4, 5));
      System.out.println(rows(md.getSchemas(), 1));
      System.out.println(rows(md.getColumns(null, "APP", "MDP", null), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18));
      System.out.println(rows(md.getPrimaryKeys(null, "APP", "MDP"), 1, 2, 3, 4, 5, 6));
      System.out.println(rows(md.getImportedKeys(null, "APP", "MDC"), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
      System.out.println(rows(md.getExportedKeys(null, "APP", "MDP"), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
      System.out.println(rows(md.getCrossReference(null, "APP", "MDP", null, "APP", "MDC"), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
      System.out.println(rows(md.getIndexInfo(null, "APP", "MDC", false, false), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
      System.out.println(rows(md.getBestRowIdentifier(null, "APP", "MDP", 0, false), 1, 2, 3, 4, 5, 6, 7, 8));
      System.out.println(rows(md.getProcedures(null, "APP", "MD%"), 1, 2, 3, 4, 5, 6, 7, 8));
      System.out.println(rows(md.getProcedureColumns(null, "APP", "MDPROC", null), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
      System.out.println(rows(md.getTablePrivileges(null, "APP", "MDP"), 1, 2, 3, 4, 5, 6, 7));
      System.out.println(rows(md.getColumnPrivileges(null, "APP", "MDP", "ID"), 1, 2, 3, 4, 5, 6, 7, 8));
      System.out.println(rows(md.getCatalogs(), 1));
      System.out.println(rows(md.getTableTypes(), 1));
      System.out.println(rows(md.getTypeInfo(), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18));
      System.out.println(rows(md.getVersionColumns(null, "APP", "MDP"), 1));
      System.out.println(md.getURL() + " " + md.getUserName() + " " + md.getDatabaseProductName() + " "
          + md.getDatabaseProductVersion() + " " + md.getDriverName() + " " + md.getDriverVersion() + " "
          + md.getDatabaseMajorVersion() + " " + md.getDatabaseMinorVersion());
    }
  }
}
