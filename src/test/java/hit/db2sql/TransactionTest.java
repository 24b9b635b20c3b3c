package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class TransactionTest extends StandInTestBase
{
  /**
   * Ids 1 to 100 are both the inserted rows and the expected order that readAcrossCommit returns.
   */
  private static final List<Integer> ROWS = IntStream.rangeClosed(1, 100).boxed().toList();

  /** The single INT of a one-row result, which is closed. */
  private static int first(ResultSet rs) throws SQLException
  {
    // try (rs) closes the result set even when the assertion fails.
    try (rs)
    {
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }

  private static int count(Connection connection, String table) throws SQLException
  {
    try (Statement statement = connection.createStatement())
    {
      return first(statement.executeQuery("SELECT COUNT(*) FROM " + table));
    }
  }

  private static void execute(Connection connection, String sql) throws SQLException
  {
    try (Statement statement = connection.createStatement())
    {
      statement.execute(sql);
    }
  }

  @Test
  void autoCommitCommitAndRollback() throws Exception
  {
    try (Connection writer = connect(""); Connection reader = connect(""))
    {
      assertTrue(writer.getAutoCommit());
      execute(writer, "CREATE TABLE TX_AUTO (ID INT)");
      execute(writer, "INSERT INTO TX_AUTO VALUES (1)");
      assertEquals(1, count(reader, "TX_AUTO"));

      writer.setAutoCommit(false);
      assertFalse(writer.getAutoCommit());
      execute(writer, "INSERT INTO TX_AUTO VALUES (2)");
      // the reader waits on the uncommitted row until the writer commits
      CompletableFuture<Integer> seen = CompletableFuture.supplyAsync(() -> {
        try
        {
          return count(reader, "TX_AUTO");
        }
        catch (SQLException e)
        {
          throw new IllegalStateException(e);
        }
      });
      // The half-second pause gives the reader time to reach the lock. A finished future would
      // mean it was not blocked.
      Thread.sleep(500);
      assertFalse(seen.isDone());
      writer.commit();
      // After the commit the blocked count completes with 2. The 20-second limit stops the test
      // from hanging.
      assertEquals(2, seen.get(20, TimeUnit.SECONDS));

      execute(writer, "INSERT INTO TX_AUTO VALUES (3)");
      assertEquals(3, count(writer, "TX_AUTO"));
      // The rollback drops row 3 for the writer, and the reader never saw it.
      writer.rollback();
      assertEquals(2, count(writer, "TX_AUTO"));
      assertEquals(2, count(reader, "TX_AUTO"));
    }
  }

  @Test
  void savepoints() throws Exception
  {
    try (Connection connection = connect(""))
    {
      execute(connection, "CREATE TABLE TX_SAVE (ID INT)");
      connection.setAutoCommit(false);
      execute(connection, "INSERT INTO TX_SAVE VALUES (1)");
      Savepoint named = connection.setSavepoint("BEFORE_TWO");
      execute(connection, "INSERT INTO TX_SAVE VALUES (2)");
      Savepoint unnamed = connection.setSavepoint();
      execute(connection, "INSERT INTO TX_SAVE VALUES (3)");
      // Rolling back to the unnamed savepoint undoes only row 3, so rows 1 and 2 remain.
      connection.rollback(unnamed);
      assertEquals(2, count(connection, "TX_SAVE"));
      // Releasing a savepoint keeps its work, and the commit makes both rows final.
      connection.releaseSavepoint(named);
      connection.commit();
      assertEquals(2, count(connection, "TX_SAVE"));
    }
  }

  @Test
  void savepointRules() throws Exception
  {
    try (Connection connection = connect(""))
    {
      // Null and blank names are refused even while auto-commit is still on.
      assertThrows(SQLException.class, () -> connection.setSavepoint(null));
      assertThrows(SQLException.class, () -> connection.setSavepoint("  "));
      connection.setAutoCommit(false);
      Savepoint named = connection.setSavepoint("A");
      Savepoint unnamed = connection.setSavepoint();
      // A named savepoint has no id and an unnamed one has no name. Each refuses the other's
      // getter.
      assertThrows(SQLException.class, named::getSavepointId);
      assertThrows(SQLException.class, unnamed::getSavepointName);
      // names are unique within the transaction (UNIQUE)
      assertEquals(-881, assertThrows(SQLException.class, () -> connection.setSavepoint("A")).getErrorCode());
      // a rollback to A drops the later savepoint on the server, though the client still holds it
      connection.rollback(named);
      // SQLCODE -880 means the server no longer knows that savepoint.
      assertEquals(-880, assertThrows(SQLException.class, () -> connection.rollback(unnamed)).getErrorCode());
      // the client refuses a savepoint it rolled back to or released, without asking the server
      assertEquals("Savepoint no longer active",
          assertThrows(SQLException.class, () -> connection.rollback(named)).getMessage());
      Savepoint released = connection.setSavepoint("B");
      connection.releaseSavepoint(released);
      // The second release is refused on the client, so there is no SQLCODE and the error code is
      // 0.
      assertEquals(0, assertThrows(SQLException.class, () -> connection.releaseSavepoint(released)).getErrorCode());
      // a commit ends the savepoint on the server; the refused release leaves it active on the client
      Savepoint ended = connection.setSavepoint("C");
      connection.commit();
      assertEquals(-880, assertThrows(SQLException.class, () -> connection.releaseSavepoint(ended)).getErrorCode());
      // Because the refused release left C active on the client, the rollback also reaches the
      // server and gets -880.
      assertEquals(-880, assertThrows(SQLException.class, () -> connection.rollback(ended)).getErrorCode());
    }
  }

  @Test
  void isolationLevel() throws Exception
  {
    try (Connection writer = connect(""); Connection reader = connect(""))
    {
      // A new connection starts at READ_COMMITTED.
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, reader.getTransactionIsolation());
      execute(writer, "CREATE TABLE TX_ISO (ID INT)");
      writer.setAutoCommit(false);
      execute(writer, "INSERT INTO TX_ISO VALUES (1)");
      // uncommitted read: the reader sees the writer's pending row, without waiting for it
      reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, reader.getTransactionIsolation());
      assertEquals(1, count(reader, "TX_ISO"));
      // The rollback removes the pending row, so the reader counts 0 again.
      writer.rollback();
      assertEquals(0, count(reader, "TX_ISO"));
    }
  }

  @Test
  void isolationRules() throws Exception
  {
    try (Connection writer = connect(""); Connection reader = connect("");
        Connection serializable = connect(";transaction_isolation=transaction_serializable");
        Connection misspelled = connect(";transaction_isolation=READ_UNCOMMITTED"))
    {
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, serializable.getTransactionIsolation());
      // The value is matched against the full constant name regardless of case. READ_UNCOMMITTED
      // without its prefix matches nothing and leaves the READ_COMMITTED default.
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, misspelled.getTransactionIsolation());
      execute(writer, "CREATE TABLE TX_ISO2 (ID INT)");

      // statements made before the switch run at the new level too
      Statement statement = reader.createStatement();
      PreparedStatement prepared = reader.prepareStatement("SELECT COUNT(*) FROM TX_ISO2");
      assertEquals(0, first(prepared.executeQuery()));
      writer.setAutoCommit(false);
      execute(writer, "INSERT INTO TX_ISO2 VALUES (1)");
      reader.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      // The statement prepared before the switch now sees the writer's uncommitted row.
      assertEquals(1, first(prepared.executeQuery()));
      assertEquals(1, first(statement.executeQuery("SELECT COUNT(*) FROM TX_ISO2")));

      // the current level again does nothing; another level commits the pending work first
      writer.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      // Trace: setting the level the writer already had committed nothing, so the rollback drops
      // row 1 and the count is 0. Switching to REPEATABLE_READ then commits row 2 first, so the
      // next rollback leaves the count at 1.
      writer.rollback();
      assertEquals(0, count(reader, "TX_ISO2"));
      execute(writer, "INSERT INTO TX_ISO2 VALUES (2)");
      writer.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      writer.rollback();
      assertEquals(1, count(reader, "TX_ISO2"));
      // 3 is not one of the Connection isolation constants (0, 1, 2, 4, 8), so it is refused.
      assertThrows(SQLException.class, () -> writer.setTransactionIsolation(3));
    }
    // without auto_create_packages only the package name switches: a package never bound is unknown
    try (Connection unbound = connect(";auto_create_packages=NO"))
    {
      // TRANSACTION_NONE selects a package that was never bound, so the next query fails with
      // -805. Switching back to READ_COMMITTED returns to a bound package, which sees the
      // committed row 2.
      unbound.setTransactionIsolation(Connection.TRANSACTION_NONE);
      assertEquals(-805, assertThrows(SQLException.class, () -> count(unbound, "TX_ISO2")).getErrorCode());
      unbound.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      assertEquals(1, count(unbound, "TX_ISO2"));
    }
  }

  @Test
  void holdability() throws Exception
  {
    try (Connection held = connect(";hold_cursor=YES"); Connection connection = connect(""))
    {
      assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, held.getHoldability());
      // Three CHAR(254) columns plus the id make the 770-byte rows described on readAcrossCommit.
      // The 100 rows span three 32K blocks, so fetching past the first block needs the cursor to
      // survive the commit.
      execute(held, "CREATE TABLE TX_HOLD (ID INT, A CHAR(254) DEFAULT '', B CHAR(254) DEFAULT '', "
          + "C CHAR(254) DEFAULT '')");
      execute(held, "INSERT INTO TX_HOLD (ID) VALUES "
          + ROWS.stream().map(id -> "(" + id + ")").collect(Collectors.joining(", ")));
      held.setAutoCommit(false);
      assertEquals(ROWS, readAcrossCommit(held.createStatement()));

      connection.setAutoCommit(false);
      assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, connection.getHoldability());
      connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
      assertEquals(ROWS, readAcrossCommit(connection.createStatement()));
      connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
      // With CLOSE_CURSORS_AT_COMMIT the commit closes the cursor, and fetching rows beyond the
      // first block throws.
      assertThrows(SQLException.class, () -> readAcrossCommit(connection.createStatement()));
      // a statement's own holdability wins over the connection's
      assertEquals(ROWS, readAcrossCommit(connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT)));
    }
  }

  /** Reads the first row, commits, then the rest: rows of 770 bytes come 42 to a 32K block. */
  private static List<Integer> readAcrossCommit(Statement statement) throws SQLException
  {
    try (statement; ResultSet rs = statement.executeQuery("SELECT ID, A, B, C FROM TX_HOLD ORDER BY ID"))
    {
      List<Integer> ids = new ArrayList<>();
      assertTrue(rs.next());
      ids.add(rs.getInt(1));
      // Committing between the first row and the rest is what tests holdability.
      statement.getConnection().commit();
      while (rs.next())
        ids.add(rs.getInt(1));
      return ids;
    }
  }
}
