/*
 * Extends the DB2 data source so it can be bound in JNDI and can hand out XA-capable pooled
 * connections. getReference packs every setting from getAllValues into one string address named
 * "ref". getObjectInstance reads that string back into a new instance through setAllValues when
 * the reference names this class. getXAConnection builds the URL, opens a physical Db2Connection
 * with an internal XA flag and wraps it in an XaPooledConnection.
 */
package hit.db2;

import hit.db2sql.XaPooledConnection;
import hit.db2sql.Db2Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class Db2XADataSource extends Db2DataSource implements XADataSource {
  /**
   * Returns null for anything that is not a Reference naming this class, so a JNDI lookup can try
   * other factories.
   */
  public Object getObjectInstance(Object ref,Name name,Context nameCtx,Hashtable env) throws Exception {
    traceOutThread("getObjectInstance(Object@"+Integer.toHexString(ref.hashCode())+")");
    if ((ref instanceof Reference)) {
      Reference r =(Reference)ref;
      if (r.getClassName().equals("hit.db2.Db2XADataSource")) {
        Db2DataSource result = new Db2XADataSource();
        String values =(String)r.get("ref").getContent();
        // values contains the result of the getAllValues call
        // feed values into the new object
        result.setAllValues(values);
        traceOutThread("getObjectInstance returned "+result);
        return result;
      }
    }
    return null;
  }
  public Reference getReference() throws NamingException {
    traceOutThread("getReference()");
    return new Reference( "hit.db2.Db2XADataSource", new StringRefAddr("ref",getAllValues()), "hit.db2.Db2XADataSource", null);
  }
  public XAConnection getXAConnection() throws SQLException {
    constructURL();
    return getXAConnection(null, null);
  }
  public XAConnection getXAConnection(String user,String password) throws SQLException {
    traceOutThread("getXAConnection(user,password)");
    constructURL();
    Properties props = new Properties();
    // A null user or password is left out of the properties instead of being stored.
    if (user!=null) props.put("user",user);
    if (password!=null) props.put("password",password);
    Properties intern = new Properties();
    // This internal property set is kept apart from the credentials and marks the physical
    // connection as XA.
    intern.put("XA", "YES");
    // connect to database via physical DB2 connection
    Db2Connection pConn = new Db2Connection(Db2DataSource.driver,getURL(),props,intern);
    XaPooledConnection pc = new XaPooledConnection(pConn);
    traceOutThread("returned XAConnection "+pc);
    return pc;
  }
}
