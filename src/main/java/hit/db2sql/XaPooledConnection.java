package hit.db2sql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Pooled connection whose physical connection was opened for XA. The XA resource is made on the
 * first getXAResource call and kept: with XAMGR=YES (isXaManaged) it is a Db2XaResource, whose
 * branches are Db2XaBranch; with XA=YES (isXa) a Db2XaResource2, whose branches are
 * Db2DrdaXaConnection, logged in the XaLog and resynchronized on recover.
 */
public class XaPooledConnection extends Db2PooledConnection implements XAConnection
{
  private XAResource xaResource = null;

  public XaPooledConnection(Db2Connection connection)
  {
    super(connection, 0);
  }

  public synchronized XAResource getXAResource() throws SQLException
  {
    if (xaResource == null) {
      try {
        if (physicalConnection.isXaManaged())
          xaResource = new Db2XaResource(physicalConnection);
        else
          xaResource = new Db2XaResource2(physicalConnection);
      }
      catch (Db2XaException e) {
        throw new Db2SqlException(e);
      }
    }
    return xaResource;
  }
}
