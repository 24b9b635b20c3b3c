/*
 * Creates XA connections and lets the data source be stored in and rebuilt from JNDI.
 * getXAConnection rebuilds the URL with the inherited constructURL, opens a Db2Connection with the
 * extended option XAMGR=YES and wraps it in an XaPooledConnection. getReference and
 * getObjectInstance form a round trip through the string from getAllValues.
 */
package hit.db2;

import hit.db2sql.Db2Connection;
import hit.db2sql.XaPooledConnection;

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

/**
 * XADataSource whose connections are opened with the
 * extended option XAMGR=YES.
 * 
 */
public class Db2V8XADataSource extends Db2DataSource 
    implements XADataSource {

  public Object getObjectInstance(Object refObj, Name name,
          Context nameCtx, Hashtable env) 
          throws Exception {
    traceOutThread("getObjectInstance(Object@"+Integer.toHexString(refObj.hashCode())+")");
    Object obj = null;
    // Any object that is not a Reference naming this exact class yields null, which JNDI takes as
    // this factory declining it.
    if (refObj instanceof javax.naming.Reference) {
        Reference ref = (Reference)refObj;
        if (ref.getClassName().equals("hit.db2.Db2V8XADataSource")) {
            Db2DataSource ds = new Db2V8XADataSource();
            // The "ref" address holds the string that getReference stored from getAllValues, and
            // setAllValues restores the properties from it.
            ds.setAllValues((String)ref.get("ref").getContent());
            obj = ds;
            traceOutThread("getObjectInstance returned "+obj);
        }
    }
    return obj;
  }

  public Reference getReference() throws NamingException {
      traceOutThread("getReference()");
      return new Reference("hit.db2.Db2V8XADataSource",
              new StringRefAddr("ref",getAllValues()), "hit.db2.Db2V8XADataSource",null);
  }

  public XAConnection getXAConnection() throws SQLException {
      constructURL();
      return getXAConnection(null,null);
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException {
    traceOutThread("getXAConnection(user,password)");
    // The URL is rebuilt on every call, so property changes made after an earlier connection still
    // take effect.
    constructURL();
    XAConnection xac;
    Properties p = new Properties();
    // A null user or password adds no property, so only what the URL carries is used.
    if (user != null) p.put("user",user);
    if (password != null) p.put("password",password);
    Properties extendedOptions = new Properties();
    extendedOptions.put("XAMGR", "YES");
    Db2Connection conn =
      new Db2Connection(Db2DataSource.driver,getURL(),p,extendedOptions);
    xac = new XaPooledConnection(conn);
    traceOutThread("returned XAConnection "+xac);
    return xac;
  }

}
