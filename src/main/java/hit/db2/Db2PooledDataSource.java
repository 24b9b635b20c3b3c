package hit.db2;

import hit.db2sql.Db2PooledConnection;
import hit.db2sql.Db2SqlException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 * Data source that pools connections obtained from a Db2ConnectionPoolDataSource,
 * which is looked up by JNDI name (see setDataSourceName).
 */
public class Db2PooledDataSource extends Db2DataSource implements ConnectionEventListener {
  /**
   * Context used by setDataSourceName to look up the Db2ConnectionPoolDataSource.
   */
  Context initialContext = null;       // InitialContext
  private Db2ConnectionPoolDataSource poolDataSource = null;

  /**
   * Each pooled connection sits in one of these two lists. getConnection only creates one while
   * their combined size is below maxPoolSize.
   */
  private Vector availableConnections = new Vector();   // pooled connections (available)
  private Vector activeConnections = new Vector();      // pooled connections (busy)
  private Hashtable credentials = new Hashtable();      // pooled connection -> the user and password it was opened with
  
  // Connection pool related variables

  /** Number of pooled connections created by the first getConnection call. */
  protected int initialPoolSize = 2; 
  
  /**
   * In connectionClosed, a closed connection is dropped once available plus active exceeds this
   * value and at least one connection is still active.
   */
  protected int minPoolSize = 5;       // pool size up to which closed connections are recycled
  protected int maxPoolSize = 10;      // maximum number of connections in pool
  protected int maxStatements = 0;     // maximum number of statements per pooled connection, passed to the pool data source
  protected int maxIdleTime = 0;       // maximum idle time for a pooled connection 
  protected int propertyCycle = 0;
  
  /**
   * Set by the first getConnection, so the initial pool is built once with that call's
   * credentials. Nothing shown resets it.
   */
  protected boolean isInitPoolCreated = false;

  /**
   * Method Db2PooledDataSource
   * 
   * Constructor uses the hit.jndi.jdbccontext.JDBCNameContextFactory naming context.
   * A call to setDataSourceName() is expected before connections are requested.
   * 
   */
  public Db2PooledDataSource() throws NamingException {
    // An empty factory name makes the next constructor pick the default JDBCNameContextFactory.
    this("");
  } 

  /**
   * Method Db2PooledDataSource
   * Constructor sets JNDI namespace context in which to find a Db2ConnectionPoolDataSource object.
   * 
   * @param factory : initial context factory class name; null or empty selects the default factory
   */
  public Db2PooledDataSource(String factory) throws NamingException {
    traceOutThread("hit.db2.Db2PooledDataSource(\"" + factory + "\")");
    Hashtable env = new Hashtable();
    if ((factory == null) || (factory.length() == 0)) 
      factory = "hit.jndi.jdbccontext.JDBCNameContextFactory";
    env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
    this.initialContext = new InitialContext(env);
  }

  /**
   * Method Db2PooledDataSource
   * 
   * Constructor sets the JNDI namespace context used to find a Db2ConnectionPoolDataSource object.
   * 
   * @param env : a java.util.Hashtable
   */
  public Db2PooledDataSource(Hashtable env) throws NamingException {
    traceOutThread("hit.db2.Db2PooledDataSource(java.util.Hashtable)");
    this.initialContext = new InitialContext(env);
  }

  /**
   * Method Db2PooledDataSource
   * 
   * Constructor.
   * 
   * @param initialContext : a javax.naming.Context (e.g. the InitialContext)
   */
  public Db2PooledDataSource(Context initialContext) throws NamingException {
    traceOutThread("hit.db2.Db2PooledDataSource(Context)");
    this.initialContext = initialContext;
  }

  /**
   * Called when the logical connection of a Db2PooledConnection is closed.
   * 
   * The closed Db2PooledConnection is placed back in the connection pool,
   * unless the pool has more than the minimum number of Db2PooledConnection objects
   * or the connection has to be closed. In that case it is closed and dropped.
   */
  public void connectionClosed(ConnectionEvent event) {
    // The event source must be a Db2PooledConnection; any other source throws ClassCastException.
    Db2PooledConnection source = (Db2PooledConnection)event.getSource();
    traceOutThread("connectionClosed(" + source + ")");
    try {
      // With min 5, 4 available plus 2 active is 6 > 5, so the connection is closed. With 3 plus 2
      // it is 5, so it is recycled. isBroken() forces closing whatever the counts.
      if (((availableConnections.size() + activeConnections.size()) > getMinPoolSize()
        && activeConnections.size() > 0)
        || source.isBroken()) {
        // Removed first, so that a close that throws does not keep it in the active list.
        synchronized (activeConnections) {
          activeConnections.removeElement(source);         // remove it from the active list
        }
        credentials.remove(source);
        source.close();                                    // close the Db2PooledConnection
        traceOutThread("REMOVE closed connection from pool");
      } else {
        synchronized (availableConnections) {
          availableConnections.addElement(source);         // move it to the available list
        }
        synchronized (activeConnections) {
          activeConnections.removeElement(source);         // remove it from the active list
        }
        traceOutThread("RECYCLE closed connection back to pool");
      }
      traceOutThread("Pool info, active: " + activeConnections.size()
                   + ", avail: " + availableConnections.size()
                   + ", max: " + getMaxPoolSize());
    } 
    catch (SQLException sqle) { 
      System.err.println(sqle); 
    }
  }

  /**
   * Called when a pooled connection reports an error. The connection is
   * closed, removed from the active list, and the error is printed.
   */
  public void connectionErrorOccurred(ConnectionEvent event) {
    Db2PooledConnection source = (Db2PooledConnection)event.getSource();
    traceOutThread("connectionErrorOccurred(" + source + ") - close the connection");
    try {
      // After an error the connection is always closed and dropped, never recycled, whatever the
      // pool size.
      synchronized (activeConnections) {
        activeConnections.removeElement(source);
      }
      credentials.remove(source);
      source.close();
      // The event may carry no exception, in which case "null" is printed.
      SQLException sqle = event.getSQLException();
      System.err.println(sqle);
    } 
    catch (SQLException sqle) { 
      System.err.println(sqle); 
    }
  }

  /**
   * Create the initial pool of Db2PooledConnection objects.
   */
  private void createInitialPool(String user, String password) throws SQLException {
    Db2PooledConnection pConn;
    // Clamping overwrites the stored initial size: initial 12 with max 10 stores and creates 10.
    if (getInitialPoolSize() > getMaxPoolSize()) 
      this.setInitialPoolSize(getMaxPoolSize());
    traceOutThread("Creating initial pool of " + getInitialPoolSize() + " connections...");
    for (int i=0; i < getInitialPoolSize(); i++) {
      // Credentials are used only when both are non-null. Otherwise the pool data source's default
      // getPooledConnection() is called.
      if (user != null && password != null) {
        pConn = (Db2PooledConnection)poolDataSource.getPooledConnection(user,password);
      } else {
        pConn = (Db2PooledConnection)poolDataSource.getPooledConnection();
      }
      // Registering this listener is what routes close and error events back into the pool lists.
      pConn.addConnectionEventListener(this);
      credentials.put(pConn, credentialsOf(user,password));
      synchronized (availableConnections) {
        availableConnections.addElement(pConn);
      }
    }
  }

  /**
   * The credentials a pooled connection is opened with: both given, or else neither (the pool
   * data source's own).
   */
  private static Object credentialsOf(String user, String password) {
    return (user != null && password != null) ? Arrays.asList(user, password) : Arrays.asList();
  }
  
  /**
   * 
   * @return the number of Db2PooledConnection objects in use
   */
  public int getActiveConnectionCount() {
    return activeConnections.size();
  }

  public String getAllValues() {
      StringBuffer buffer = new StringBuffer();
      // Field order must match the token order read by setAllValues. Values are split on "+", so
      // no value may contain "+".
      buffer.append(nnnb(dataSourceName)+"+"
                   +nnnb(description)+"+"
                   +nnnb(String.valueOf(maxPoolSize))+"+"
                   +nnnb(String.valueOf(minPoolSize))+"+"
                   +nnnb(String.valueOf(initialPoolSize))+"+"
                   +nnnb(String.valueOf(maxStatements))+"+"
                   +nnnb(String.valueOf(maxIdleTime))+"+"
                   +nnnb(String.valueOf(propertyCycle)));
      return buffer.toString();
  }

  /**
   * 
   * @return the number of Db2PooledConnection objects available in the connection pool
   */
  public int getAvailableConnectionCount() {
    return availableConnections.size();
  }

  /**
   * Get a Connection by using default user and password.
   * 
   * If there are connections in the pool, the existing Db2PooledConnection 
   * is removed from the available pool.
   * 
   * If there are no available connections and the pool has not reached its maximum, 
   * instantiate a new instance.
   * 
   */
  public Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  /**
   * Get a Connection by using user and password.
   * 
   * If there are connections in the pool, the existing Db2PooledConnection 
   * is removed from the available pool.
   * 
   * If there are no available connections and the pool has not reached its maximum, 
   * instantiate a new instance.
   * 
   */
  public Connection getConnection(String user, String password) throws SQLException {
    traceOutThread("getConnection(user,password)");
    // setDataSourceName must have been called first, because it sets poolDataSource.
    if (poolDataSource == null) 
      throw new Db2SqlException("A Db2ConnectionPoolDataSource object has not been set (by setDataSourceName)");
    synchronized (availableConnections) {
      if (isInitPoolCreated == false) {
        createInitialPool(user,password);
        isInitPoolCreated = true;
      }
    }
    Connection conn = null;
    Db2PooledConnection pConn = null;
    traceOutThread("Pool info, active: " + activeConnections.size()
                 + ", avail: " + availableConnections.size()
                 + ", max: " + getMaxConnections());
    // Takes the first element opened with the same user and password. Recycled connections are
    // appended, so the longest-waiting one is reused first.
    synchronized (availableConnections) {
      for (int i = 0; pConn == null && i < availableConnections.size(); i++)
        if (credentials.get(availableConnections.elementAt(i)).equals(credentialsOf(user,password)))
          pConn = (Db2PooledConnection)availableConnections.elementAt(i);
      availableConnections.removeElement(pConn);
    }
    if (pConn != null) {
      synchronized (activeConnections) {
        activeConnections.addElement(pConn);
      }
      conn = pConn.getConnection();
      traceOutThread("Reuse from pool this connection: " + conn);
    } else { // no available connection for these credentials
      // With max 10, no available connection and 10 active, no connection is created and an
      // exception is thrown. getMaxConnections and getMaxPoolSize read the same field.
      if ((availableConnections.size() + activeConnections.size()) < getMaxPoolSize()) {
        traceOutThread("getting a new Db2PooledConnection...");
        if (user != null && password != null) {
          pConn = (Db2PooledConnection)poolDataSource.getPooledConnection(user,password);
        } else {
          pConn = (Db2PooledConnection)poolDataSource.getPooledConnection();
        }
        pConn.addConnectionEventListener(this);
        credentials.put(pConn, credentialsOf(user,password));
        synchronized (activeConnections) {
          activeConnections.addElement(pConn);
        }
        conn = pConn.getConnection();
        traceOutThread("Created new pooled connection: " + conn);
      } else { // reached limits
        traceOutThread("Pooled connection limit reached: " + getMaxConnections());
        throw new Db2SqlException("Pooled connection limit reached: " + getMaxConnections());
      }
    }
    traceOutThread("Pool info, active: " + activeConnections.size()
                 + ", avail: " + availableConnections.size()
                 + ", max: " + getMaxPoolSize());
    return conn;
  }

  
  public int getInitialPoolSize() {
    traceOutThread("getInitialPoolSize()");
    return initialPoolSize;
  }

  /**
   * @return maxPoolSize (default 10)
   */
  public int getMaxConnections() {
      return maxPoolSize;
  }

  /**
   * get maximum idle time for Db2PooledConnection objects
   * @return maxIdleTime
   */
  public int getMaxIdleTime() {
    traceOutThread("getMaxIdleTime()");
    return maxIdleTime;
  }

  public int getMaxPoolSize() {
    traceOutThread("getMaxPoolSize()");
    return maxPoolSize;
  }
 
  public int getMaxStatements() {
    traceOutThread("getMaxStatements()");
    return maxStatements;
  }
 
  public int getMinPoolSize() {
    traceOutThread("getMinPoolSize()");
    return minPoolSize;
  }
  
  public Object getObjectInstance(Object refObj, Name name,
          Context nameCtx, Hashtable env) 
          throws Exception {
    traceOutThread("getObjectInstance(Object@"+Integer.toHexString(refObj.hashCode())+")");
    Object obj = null;
    if (refObj instanceof javax.naming.Reference) {
        Reference ref = (Reference)refObj;
        // The class name must match the one written by getReference; any other reference yields
        // null.
        if (ref.getClassName().equals("hit.db2.Db2PooledDataSource")) {
            // The no-arg constructor uses the default naming factory, so setAllValues looks up the
            // data source name in that context.
            Db2PooledDataSource ds = new Db2PooledDataSource();
            ds.setAllValues((String)ref.get("ref").getContent());
            return ds;
        }
    }
    return obj;
  }

  /**
   * Same as the minimum pool size.
   * @return minPoolSize
   */
  public int getOptimalConnections() {
    return minPoolSize;
  }

  public Db2ConnectionPoolDataSource getPoolDataSource() {
    traceOutThread("getPoolDataSource() returned " + poolDataSource);
    return poolDataSource;
  }

  /**
   * get property propertyCycle
   * @return propertyCycle
   */
  public int getPropertyCycle() {
    traceOutThread("getPropertyCycle()");
    return propertyCycle;
  }

  public Reference getReference() throws NamingException {
      traceOutThread("getReference()");
      return new Reference("hit.db2.Db2PooledDataSource",
              new StringRefAddr("ref",getAllValues()), "hit.db2.Db2PooledDataSource",null);
  }

  public void setAllValues(String values) throws NamingException {
    // Reads the eight tokens in getAllValues order; fewer tokens throw NoSuchElementException. A
    // token equal to "n-u-l-l" leaves that field at its default. The data source name comes first
    // so that setMaxStatements below can forward its value to the looked-up pool data source.
    StringTokenizer st = new StringTokenizer(values,"+");
      String token;
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setDataSourceName(token);
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setDescription(token);
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setMaxPoolSize(Integer.parseInt(token));
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setMinPoolSize(Integer.parseInt(token));
      if (!(token=st.nextToken()).equals("n-u-l-l")) {
        setInitialPoolSize(Integer.parseInt(token));
      }
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setMaxStatements(Integer.parseInt(token));
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setMaxIdleTime(Integer.parseInt(token));
      if (!(token=st.nextToken()).equals("n-u-l-l")) 
        setPropertyCycle(Integer.parseInt(token));
  }

  /**
   * Set the JNDI lookup reference string for the Db2ConnectionPoolDataSource to use.
   * 
   * @param dataSourceName: full JNDI name, e.g. "jdbc/testPooledDS1"
   */
  public void setDataSourceName(String dataSourceName) throws NamingException {
    this.dataSourceName = dataSourceName;
    // The name is stored before the lookup, so it stays set even if the lookup throws. The bound
    // object must be a Db2ConnectionPoolDataSource or a ClassCastException follows.
    this.poolDataSource = (Db2ConnectionPoolDataSource)initialContext.lookup(this.dataSourceName);
  }
  
  public void setInitialPoolSize(int initialPoolSize) {
    traceOutThread("setInitialPoolSize(" + initialPoolSize + ")");
    // Values of zero or less are ignored here and in the other size setters. setMaxStatements
    // alone also accepts zero.
    if (initialPoolSize > 0) this.initialPoolSize = initialPoolSize;
  }

  public void setMaxConnections(int maxConnections) {
    if (maxConnections > 0) this.maxPoolSize = maxConnections;
  }
  
  public void setMaxIdleTime(int maxIdleTime) {
    traceOutThread("setMaxIdleTime(" + maxIdleTime + ")");
    if (maxIdleTime > 0) this.maxIdleTime = maxIdleTime;
  }
  
  public void setMaxPoolSize(int maxPoolSize) {
    traceOutThread("setMaxPoolSize(" + maxPoolSize + ")");
    if (maxPoolSize > 0) this.maxPoolSize = maxPoolSize;
  }
 
  public void setMaxStatements(int maxStatements) {
    traceOutThread("setMaxStatements(" + maxStatements + ")");
    if (maxStatements >= 0) this.maxStatements = maxStatements;
    // Forwards the current value even when the argument was rejected. Before setDataSourceName,
    // only the field is stored.
    if (poolDataSource != null) poolDataSource.setMaxStmt(getMaxStatements());
  }
 
  public void setMinPoolSize(int minPoolSize) {
    traceOutThread("setMinPoolSize(" + minPoolSize + ")");
    if (minPoolSize > 0) this.minPoolSize = minPoolSize;
  }
  
  /** Same as setting the minimum pool size.
   * @param minPoolSize, the new minimum pool size
   */
  public void setOptimalConnections(int minPoolSize) {
    if (minPoolSize > 0) this.minPoolSize = minPoolSize;
  } 
  
  /**
   * set property propertyCycle
   * @param propertyCycle
   */
  public void setPropertyCycle(int propertyCycle) {
    traceOutThread("setPropertyCycle(" + propertyCycle + ")");
    if (propertyCycle > 0) this.propertyCycle = propertyCycle;
  }

}
