/*
 * Builds a JDBC connection URL from string bean properties and opens a Db2Connection on the shared
 * Db2Driver. It also stores and restores itself through JNDI as a Reference. Unset properties hold
 * the marker "n-u-l-l": the setters store it for null, and the getters turn it back into null or
 * 0. getConnection rebuilds the URL from the current properties on every call, so setters affect
 * only connections opened after them.
 */
package hit.db2;

import hit.db2sql.Db2Connection;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/**
 * Base of the driver's data sources. The bean properties are kept as strings; a property that was
 * never set holds "n-u-l-l" (see nnnb) and is left out of the URL built by constructURL. For the
 * naming service the properties travel as one string (getAllValues / setAllValues) in the "ref"
 * address of the Reference.
 */
public class Db2DataSource implements DataSource, Referenceable, ObjectFactory, Serializable {

  /** The one driver instance all data sources connect through. */
  protected static Db2Driver driver = new Db2Driver();

  /**
   * Stays null until constructURL runs; getURL returns whatever the last build produced.
   */
  protected String url = null;
  /**
   * Starts as "localhost" instead of the marker, so the URL always has a host unless the value is
   * replaced.
   */
  protected String serverName = "localhost";
  /**
   * Kept as a string so the marker can stand for "no port"; setPortNumber(0) stores "0", which
   * then appears as ":0".
   */
  protected String portNumber = "n-u-l-l";
  protected String databaseName = "n-u-l-l";
  protected String user = "n-u-l-l";
  protected String password = "n-u-l-l";
  protected String connectOptions = "n-u-l-l";
  /**
   * These two use plain null for unset; only getAllValues and setAllValues map them to and from
   * the marker.
   */
  protected String dataSourceName = null;
  protected String description = null;

  /**
   * Transient, so a deserialized data source has no writer and traces to the DriverManager log.
   */
  private transient PrintWriter logWriter = null;
  private int loginTimeout = 0;

  /**
   * Writes a trace line, tagged with the current thread, to the log writer of this data source
   * or, when none is set, to the DriverManager log.
   */
  protected void traceOutThread(String s) {
    // For example, getReference on thread "main" gives "[hitdb2][main]
    // hit.db2.Db2DataSource.getReference()"; getClass() names the subclass when one is used.
    String line = "[hitdb2][" + Thread.currentThread().getName() + "] " + getClass().getName() + "." + s;
    if (logWriter != null) {
      logWriter.println(line);
      logWriter.flush();
    }
    else
      DriverManager.println(line);
  }

  /**
   * "n-u-l-l" for null, else the string itself.
   */
  protected static String nnnb(String s) {
    return (s == null) ? "n-u-l-l" : s;
  }

  /**
   * Produce the connection URL from the data source properties:
   * jdbc:db2://server[:port][;rdbname=database][;user=..][;password=..][;options].
   */
  public void constructURL() {
      url = "jdbc:db2://" + serverName;
      if (!portNumber.equals("n-u-l-l")) url += ":" + String.valueOf(portNumber);
      if (!databaseName.equals("n-u-l-l")) {
          // Commas become ';', so database "A,x=1" yields ";rdbname=A;x=1".
          String dbName = databaseName.replace(',',';');
          url += ";rdbname=" + dbName;
      }
      if (!user.equals("n-u-l-l")) url += ";user=" + user;
      if (!password.equals("n-u-l-l")) url += ";password=" + password;
      if (!connectOptions.equals("n-u-l-l")) url += ";" + connectOptions;
  }

  public String getURL() {
    return url;
  }

  /**
   * The properties as one string, separated by "+", in the order setAllValues reads them.
   */
  public String getAllValues() {
    // With the defaults this gives
    // "localhost+n-u-l-l+n-u-l-l+n-u-l-l+n-u-l-l+n-u-l-l+n-u-l-l+n-u-l-l". The field order here
    // must match the token order in setAllValues.
    return nnnb(serverName) + "+"
         + nnnb(portNumber) + "+"
         + nnnb(databaseName) + "+"
         + nnnb(user) + "+"
         + nnnb(password) + "+"
         + nnnb(connectOptions) + "+"
         + nnnb(dataSourceName) + "+"
         + nnnb(description);
  }

  public void setAllValues(String values) throws NamingException {
    StringTokenizer st = new StringTokenizer(values, "+");
    // The first six tokens are stored as read, marker included, because these fields use the
    // marker for unset anyway.
    serverName = st.nextToken();
    portNumber = st.nextToken();
    databaseName = st.nextToken();
    user = st.nextToken();
    password = st.nextToken();
    connectOptions = st.nextToken();
    String s;
    // The marker is not copied into these two fields, so they keep their current value (null on a
    // fresh instance).
    if (!(s = st.nextToken()).equals("n-u-l-l")) dataSourceName = s;
    if (!(s = st.nextToken()).equals("n-u-l-l")) description = s;
  }

  public Reference getReference() throws NamingException {
    traceOutThread("getReference()");
    // This class is named as both the object class and its own factory, so a JNDI lookup calls
    // getObjectInstance on a new Db2DataSource.
    return new Reference("hit.db2.Db2DataSource",
            new StringRefAddr("ref", getAllValues()), "hit.db2.Db2DataSource", null);
  }

  public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env)
          throws Exception {
    traceOutThread("getObjectInstance(Object@" + Integer.toHexString(refObj.hashCode()) + ")");
    Object obj = null;
    // Returning null for anything other than a Reference to this class follows the ObjectFactory
    // contract and lets the naming service try other factories.
    if (refObj instanceof Reference) {
      Reference ref = (Reference) refObj;
      if (ref.getClassName().equals("hit.db2.Db2DataSource")) {
        Db2DataSource ds = new Db2DataSource();
        ds.setAllValues((String) ref.get("ref").getContent());
        obj = ds;
        traceOutThread("getObjectInstance returned " + obj);
      }
    }
    return obj;
  }

  public Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  public Connection getConnection(String user, String password) throws SQLException {
    traceOutThread("getConnection(user,password)");
    // The URL is rebuilt first so the new connection sees the current property values.
    constructURL();
    Properties props = new Properties();
    // These arguments go into the Properties only when non-null; getConnection() passes nulls, so
    // it relies on any user and password carried in the URL.
    if (user != null) props.put("user", user);
    if (password != null) props.put("password", password);
    Connection conn = new Db2Connection(driver, getURL(), props, null);
    traceOutThread("returned Connection " + conn);
    return conn;
  }

  // ___________________ bean properties ___________________

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = nnnb(serverName);
  }

  public int getPortNumber() {
    // An unset port reads as 0.
    return portNumber.equals("n-u-l-l") ? 0 : Integer.parseInt(portNumber);
  }

  public void setPortNumber(int portNumber) {
    this.portNumber = String.valueOf(portNumber);
  }

  public String getDatabaseName() {
    return databaseName.equals("n-u-l-l") ? null : databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = nnnb(databaseName);
  }

  public String getUser() {
    return user.equals("n-u-l-l") ? null : user;
  }

  public void setUser(String user) {
    this.user = nnnb(user);
  }

  public String getPassword() {
    return password.equals("n-u-l-l") ? null : password;
  }

  public void setPassword(String password) {
    this.password = nnnb(password);
  }

  public String getConnectOptions() {
    return connectOptions.equals("n-u-l-l") ? null : connectOptions;
  }

  public void setConnectOptions(String connectOptions) {
    this.connectOptions = nnnb(connectOptions);
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) throws NamingException {
    this.dataSourceName = dataSourceName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  // ___________________ javax.sql.DataSource ___________________

  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    logWriter = out;
  }

  public int getLoginTimeout() throws SQLException {
    return loginTimeout;
  }

  public void setLoginTimeout(int seconds) throws SQLException {
    loginTimeout = seconds;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns this object itself, for example for DataSource.class or Referenceable.class; any
    // other interface is an error.
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
