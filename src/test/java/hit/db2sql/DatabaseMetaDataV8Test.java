package hit.db2sql;

import hit.db2server.Db2StandInServer;
import org.junit.jupiter.api.BeforeAll;

class DatabaseMetaDataV8Test extends DatabaseMetaDataTest
{
  @BeforeAll
  static void startServer() throws Exception
  {
    server = Db2StandInServer.start(0, folder.toFile(), USER, PASSWORD, "v8");
  }
}
