/*
 * Stand-in for the JNDI provider of another product, which can't be had here. Db2PooledDataSource
 * names this factory as its default initial context factory. The stand-in keeps one in-memory
 * name space per JVM, shared by every context it hands out.
 */
package hit.jndi.jdbccontext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JDBCNameContextFactory implements InitialContextFactory
{
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
  {
    return new JDBCNameContext(environment);
  }
}
