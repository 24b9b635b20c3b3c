package hit.db2sql;

import java.sql.SQLException;

/**
 * The driver's SQLException. Built from an exception, it keeps the cause's message, which callers
 * match against markers such as "HITDB2EOS" and "EOF2".
 */
public class Db2SqlException extends SQLException
{
  public Db2SqlException(String reason)
  {
    super(reason);
  }

  public Db2SqlException(String reason, String sqlState)
  {
    super(reason, sqlState);
  }

  public Db2SqlException(String reason, String sqlState, int vendorCode)
  {
    super(reason, sqlState, vendorCode);
  }

  public Db2SqlException(Exception cause)
  {
    super(cause.getMessage(), cause);
  }
}
