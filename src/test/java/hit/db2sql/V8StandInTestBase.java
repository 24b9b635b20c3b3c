package hit.db2sql;

import hit.db2server.Db2StandInServer;
import org.junit.jupiter.api.BeforeAll;

/** As StandInTestBase, with a stand-in of the v8 profile (SQL08020, SQLAM 7: the db2v81 paths). */
abstract class V8StandInTestBase extends StandInTestBase
{
  /** Hides StandInTestBase.startServer. */
  @BeforeAll
  static void startServer() throws Exception
  {
    server = Db2StandInServer.start(0, folder.toFile(), USER, PASSWORD, "v8");
  }
}
