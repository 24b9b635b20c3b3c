/*
 * Creates XA connections with the extended option XA=YES over a URL that this class builds itself.
 * getXAConnection calls constructURL, which writes the url field from the data source properties,
 * then opens a Db2Connection on getURL and wraps it in an XaPooledConnection. getReference packs
 * the properties into one "ref" string, and getObjectInstance rebuilds an instance from that
 * string.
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
 * Overrides constructURL.
 * Specifies extendedOptions "XA"
 */
public class Db2WLSXADataSource extends Db2DataSource 
    implements XADataSource {

  /**
   * Produce the connection URL from the data source properties.
   * A description enclosed in double quotes is appended as extra options.
   */
  public void constructURL() {
      // Starts from the server name alone. Each later part is added only when its field is not the
      // marker "n-u-l-l", so unset fields leave no empty ";key=" segment.
      url = "jdbc:db2://" + serverName;
      if (!portNumber.equals("n-u-l-l")) url += ":" + String.valueOf(portNumber);
      if (!databaseName.equals("n-u-l-l")) {
          // A database value "SAMPLE,x=1" becomes ";rdbname=SAMPLE;x=1", so commas turn into
          // separate URL options.
          String dbName = databaseName.replace(',',';');
          url += ";rdbname=" + dbName;
      }
      if (!user.equals("n-u-l-l")) url += ";user=" + user;
      if (!password.equals("n-u-l-l")) url += ";password=" + password;
      if (!connectOptions.equals("n-u-l-l")) url += ";" + connectOptions;
      if (description != null) {
          String s = description.trim();
          // Requiring more than 2 characters means a quote pair must enclose at least one
          // character. For example, "\"k=v\"" appends ";k=v".
          if (s.length() > 2) {
              if (s.startsWith("\"") && s.endsWith("\"")) {
                  s = s.substring(1,s.length() - 1);
                  url += ";" + s;
              }
          }
      }
  }

  public Object getObjectInstance(Object refObj, Name name,
          Context nameCtx, Hashtable env) 
          throws Exception {
    traceOutThread("getObjectInstance(Object@"+Integer.toHexString(refObj.hashCode())+")");
    Object obj = null;
    if (refObj instanceof javax.naming.Reference) {
        Reference ref = (Reference)refObj;
        // The class-name check keeps this factory from rebuilding references made for the other
        // data source classes, which yield null.
        if (ref.getClassName().equals("hit.db2.Db2WLSXADataSource")) {
            Db2DataSource ds = new Db2WLSXADataSource();
            ds.setAllValues((String)ref.get("ref").getContent());
            obj = ds;
            traceOutThread("getObjectInstance returned "+obj);
        }
    }
    return obj;
  }

  public Reference getReference() throws NamingException {
      traceOutThread("getReference()");
      return new Reference("hit.db2.Db2WLSXADataSource",
              new StringRefAddr("ref",getAllValues()), "hit.db2.Db2WLSXADataSource",null);
  }

  public XAConnection getXAConnection() throws SQLException {
      constructURL();
      return getXAConnection(null,null);
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException {
    traceOutThread("getXAConnection(user,password)");
    // The URL is rebuilt from the current properties on each call.
    constructURL();
    XAConnection xac;
    Properties p = new Properties();
    if (user != null) p.put("user",user);
    if (password != null) p.put("password",password);
    Properties extendedOptions = new Properties();
    // This key differs from the XAMGR key used by the V8 data sources. A null user or password
    // above simply leaves that property out.
    extendedOptions.put("XA", "YES");
    Db2Connection conn =
      new Db2Connection(Db2DataSource.driver,getURL(),p,extendedOptions);
    xac = new XaPooledConnection(conn);
    traceOutThread("returned XAConnection "+xac);
    return xac;
  }

}
