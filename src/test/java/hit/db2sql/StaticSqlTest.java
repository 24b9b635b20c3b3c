/*
 * Shows the static SQL cycle. A connection with record_static_sql writes the SQL it prepares into
 * a Java source file. The test fills in that file's placeholders and compiles it onto the test
 * classpath. Using the class before it is bound fails with -805, bind_static_sql binds it, and
 * use_static_sql then runs prepared statements from its package. The three SQL constants are
 * shared, so the text prepared later matches the recorded text exactly.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2.Db2StaticSql;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

class StaticSqlTest extends StandInTestBase
{
  static final String QUERY = "SELECT V FROM STAT1 WHERE I = ?";
  static final String INSERT = "INSERT INTO STAT1 VALUES (?, ?)";
  /**
   * Holds a double-quoted identifier and a backslash, characters the recorded source has to escape
   * inside Java string literals before it will compile.
   */
  static final String QUOTED = "SELECT \"V\" FROM STAT1 WHERE V <> 'a\\b'";

  /** record_static_sql, then the user's part: name the class and package, compile it. */
  @Test
  void recordedClassCompilesIsBoundAndRunsOnItsSections() throws Exception
  {
    Path file = folder.resolve("Recorded.java");
    try (LicensedTestConnection c = connect(";record_static_sql=" + file)) {
      c.createStatement().executeUpdate("CREATE TABLE STAT1 (I INT, V VARCHAR(20))");
      PreparedStatement ins = c.prepareStatement(INSERT);
      ins.setInt(1, 1);
      ins.setString(2, "one");
      ins.executeUpdate();
      PreparedStatement q = c.prepareStatement(QUERY);
      q.setInt(1, 1);
      q.executeQuery().close();
      c.prepareStatement(QUOTED).executeQuery().close();
    }
    // The class name replaces its placeholder and is passed later to bind_static_sql and
    // use_static_sql. The package name STATPKG is checked against packageId below.
    String source = Files.readString(file).replace("<CLASS NAME>", "StaticSqlRecorded")
        .replace("<PACKAGE NAME>", "STATPKG").replace("<PACKAGE COLLECTION ID>", "STATCOL");
    // Compiles into the directory this test class was loaded from, so StaticSqlRecorded can then
    // be found on the test classpath.
    Path classes = Path.of(StaticSqlTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path java = folder.resolve("StaticSqlRecorded.java");
    Files.writeString(java, source);
    String driverClasses = new File(Db2StaticSql.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // run returns 0 when compilation succeeds, and the source is shown as the failure message
    // otherwise.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", driverClasses, "-d", classes.toString(), java.toString()), source);

    SQLException unbound = assertThrows(SQLException.class, () -> {
      try (LicensedTestConnection c = connect(";use_static_sql=StaticSqlRecorded")) {
        PreparedStatement q = c.prepareStatement(QUERY);
        q.setInt(1, 1);
        q.executeQuery();
      }
    });
    // Before any bind the server has no such package, so the query fails with SQLCODE -805.
    assertEquals(-805, unbound.getErrorCode(), unbound.getMessage());

    try (LicensedTestConnection c = connect(";bind_static_sql=StaticSqlRecorded;current_function_path=SYSIBM, myfuncs")) {
      // the session's settings after the bind still run on the connection's own packages
      ResultSet rs = c.createStatement().executeQuery("VALUES CURRENT FUNCTION PATH");
      assertTrue(rs.next());
      // The function path comes back with each name quoted and upper-cased, so myfuncs becomes
      // "MYFUNCS".
      assertEquals("\"SYSIBM\",\"MYFUNCS\"", rs.getString(1));
    }
    try (LicensedTestConnection c = connect(";use_static_sql=StaticSqlRecorded")) {
      Db2PreparedStatement ins = (Db2PreparedStatement) c.prepareStatement(INSERT);
      // packageId is padded, so it is trimmed before comparing. This statement runs from the
      // recorded package STATPKG.
      assertEquals("STATPKG", ins.packageId.trim());
      ins.setInt(1, 2);
      ins.setString(2, "two");
      // The insert and the query both run through the bound sections, and the row with 2 is read
      // back.
      assertEquals(1, ins.executeUpdate());
      Db2PreparedStatement q = (Db2PreparedStatement) c.prepareStatement(QUERY);
      q.setInt(1, 2);
      ResultSet rs = q.executeQuery();
      assertTrue(rs.next());
      assertEquals("two", rs.getString(1));
      assertFalse(rs.next());
    }
  }
}
