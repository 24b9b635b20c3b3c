package hit.db2sql;

import hit.db2.Db2Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Test only: the one connection whose licence check is passed over, so that the tests can reach
 * the server stand-in. Nothing outside the tests skips the check.
 */
public class LicensedTestConnection extends Db2Connection
{
  public LicensedTestConnection(String url, Properties properties) throws SQLException
  {
    super(new Db2Driver(), new ConnectionSettings(url, properties));
  }

  /** As the DataSources build it: the URL, the user's properties and their extended options (or null). */
  public LicensedTestConnection(String url, Properties properties, Properties extendedOptions) throws SQLException
  {
    super(new Db2Driver(), url, properties, extendedOptions);
  }

  protected void checkLicense()
  {
  }
}
