/*
 * Checks that nativeSQL rewrites JDBC escape clauses into DB2 SQL: date, time and timestamp
 * literals, scalar functions, procedure calls and LIKE escapes. Braces inside quoted literals
 * stay, and surrounding whitespace and a final ';' are removed.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.Connection;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class NativeSqlTest {

  private void assertNative(String expected, String sql) throws Exception {
    // A null driver, host and port are given; only nativeSQL is called on the connection.
    Connection connection = new Db2Connection((Db2Driver2) null, "localhost", 446);
    assertEquals(expected, connection.nativeSQL(sql));
  }

  @Test
  void translatesDateTimeAndTimestampEscapes() throws Exception {
    assertNative("select * from t where d = '2004-08-16'",
        "select * from t where d = {d '2004-08-16'};");
    assertNative("values '17:52:16'", "values {t '17:52:16'}");
    // Nine fraction digits are cut to six; in the lines below, none or three are padded with zeros
    // to six.
    assertNative("values '2004-08-16-17.52.16.123456'", "values {ts '2004-08-16 17:52:16.123456789'}");
    assertNative("values '2004-08-16-17.52.16.000000'", "values {TS '2004-08-16 17:52:16'}");
    assertNative("values '2004-08-16-17.52.16.123000'", "values {ts '2004-08-16 17:52:16.123'}");
  }

  @Test
  void translatesFunctionsCallsAndLikeEscapes() throws Exception {
    assertNative("values CURRENT TIMESTAMP", "values {fn now()}");
    assertNative("values (LN(100)/LN(10))", "values {fn log10(100)}");
    assertNative("values ATAN2(-1,0)", "values {fn atan2(-1, 0)}");
    // left(s, n) becomes SUBSTR(s,1,n); the comma inside the nested substr call is not taken as a
    // separator.
    assertNative("values SUBSTR(substr(a,2,3),1,2)", "values {fn left(substr(a,2,3), 2)}");
    assertNative("values SUBSTR('x,y',1,1)", "values {fn left('x,y', 1)}");
    assertNative("values SUBSTR(TRANSLATE(a),1,2)", "values {fn left({fn ucase(a)}, 2)}");
    // The translation must finish within five seconds for a literal that holds %1.
    assertTimeoutPreemptively(Duration.ofSeconds(5),
        () -> assertNative("values TRANSLATE('%1')", "values {fn ucase('%1')}"));
    assertNative("call proc(?, ?)", "{call proc(?, ?)}");
    assertNative("select a from t where a like 'x\\_%' escape '\\'",
        "select a from t where a like 'x\\_%' {escape '\\'}");
  }

  @Test
  void leavesBracesInLiteralsAndTrims() throws Exception {
    assertNative("select '{d x}' from t", "\t  select '{d x}' from t;");
    assertNative("select 1 from t", "select 1 from t");
  }
}
