/*
 * Wraps one physical Db2Connection as a PooledConnection that hands out one ProxyConnection handle
 * at a time and caches prepared statements in a fixed number of slots. Parallel arrays indexed by
 * slot hold the SQL text, the result set options, the auto-key flag, the statement and the slot
 * state. Each caching prepareStatement overload goes through prepareCached, and returnStatement
 * later puts a slotted statement back as CACHED. close releases the cached statements before it
 * closes the physical connection.
 */
package hit.db2sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Pooled connection that keeps a cache of prepared statements.
 */
public class Db2PooledConnection implements PooledConnection
{
  private ProxyConnection connection;
  protected Db2Connection physicalConnection;
  /**
   * Connection event listeners; the fire methods iterate over a clone, so a listener may add or
   * remove listeners during its callback.
   */
  private Vector listeners;
  /**
   * Number of statement slots; a negative constructor argument becomes 0, which leaves the slot
   * arrays null and turns caching off.
   */
  private int poolSize;

  /**
   * Index of a statement that owns no slot; checkIndex accepts it besides 0 to poolSize-1.
   */
  public static int NO_INDEX = -999;
  /**
   * Stored for every option an overload does not take, so a cached statement matches only a call
   * that passes the same values in the same places.
   */
  public static int UNSET = -999;
  /**
   * Slot states: IN_USE is lent out, CACHED holds an idle open statement, FREE holds nothing to
   * reuse.
   */
  public static int IN_USE = 1;
  public static int CACHED = 2;
  public static int FREE = 3;

  /**
   * Statement kinds set by the prepareStatement overload; cacheStatement uses them to pick the
   * PreparedStatementWrapper constructor.
   */
  public static int TYPE_BASIC = 1;
  public static int TYPE_RESULT_SET = 2;
  public static int TYPE_RESULT_SET_CONCURRENCY = 3;
  public static int TYPE_AUTO_KEYS = 4;

  private int[] resultSetTypes;
  private int[] resultSetConcurrencies;
  private int[] resultSetHoldabilities;
  private int[] autoKeys;
  private int[] slotStates;
  private String[] sqlTexts;
  private PreparedStatement[] statements;
  /**
   * Last slot chosen for eviction; starting at -1 makes the first search begin at slot 0.
   */
  private int roundRobinIndex = -1;

  public Db2PooledConnection(Db2Connection connection, int pool_size) {
    connection.logMessage("hit.db2sql.Db2PooledConnection("+connection+","+pool_size+")");
    this.physicalConnection = connection;
    this.poolSize = pool_size;
    if (pool_size < 0) this.poolSize = 0;
    this.listeners = new Vector();
    initSlots();
  }
  public void addConnectionEventListener(ConnectionEventListener listener) {
    if (listener == null) throw new NullPointerException("listener");
    listeners.addElement(listener);
  }
  /**
   * Closes this PooledConnection object and the underlying physical connection.
   * Cached statements are released first.
   */
  public void close() throws SQLException {
    // Statements are released first, so their close calls still reach an open physical connection.
    closeCachedStatements();
    // A second close releases statements again but returns here without closing the physical
    // connection or touching the handle.
    if (physicalConnection.isClosed()) return;
    physicalConnection.close();
    /* ProxyConnection is now invalid */
    if (connection != null) connection.invalidate();
    if (connection!=null) connection=null;
  }
  /**
   * Verify that the statement object being closed was borrowed form the pool.
   * Do not physically close the handle but reuse it for other purposes.
   * Otherwise, destroy it like a normal statement.
   */
  public synchronized void returnStatement(PreparedStatementWrapper sw) throws SQLException {
    int id = sw.getId();
    // Throws for any index other than a slot or NO_INDEX.
    checkIndex(id);
    if (id != NO_INDEX) {
      if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Prepared statement handle closed, put statement back to cache");
      // A slotted statement stays open and becomes available to prepareCached; only the wrapper's
      // resources are released.
      slotStates[id] = CACHED;
      sw.releaseResources();
    } else {
      if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Prepared statement physical close");
      // A statement with NO_INDEX was never cached, so it is closed for real.
      sw.closeInternal();
    }
  }
  /**
   * Builds a wrapper of the requested kind and, when index names a slot, records its statement and
   * options there and marks the slot IN_USE. checkStatementType rejects unknown kinds first, so
   * one of the branches below always assigns statement.
   */
  private synchronized PreparedStatement cacheStatement(int sType,int index,String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability,int autoKeysValue) throws SQLException {
    checkIndex(index);
    checkStatementType(sType);
    PreparedStatementWrapper statement = null;
    if ( sType == TYPE_BASIC ) {
      statement = new PreparedStatementWrapper(this,index,sql);
    } else if ( sType == TYPE_RESULT_SET ) {
      statement = new PreparedStatementWrapper(this,index,sql,resultSetType,resultSetConcurrency);
    } else if ( sType == TYPE_RESULT_SET_CONCURRENCY ) {
      statement = new PreparedStatementWrapper(this,index,sql,resultSetType,resultSetConcurrency,resultSetHoldability);
    } else if ( sType == TYPE_AUTO_KEYS ) {
      statement = new PreparedStatementWrapper(this,index,sql,autoKeysValue);
    }
    if (index != NO_INDEX) {
      // An evicted CACHED slot still holds an open statement, which is closed before being
      // overwritten; errors are ignored because the slot is reused anyway.
      if (slotStates[index] == CACHED) {
        Statement stmt = statements[index];
        if (stmt != null ) {
          try { stmt.close(); } catch (Exception e) { }
        }
      }
      // The slot keeps the raw statement, not the wrapper, and a reuse in prepareCached wraps it
      // again.
      statements[index] = statement.getStatement();
      sqlTexts[index] = sql;
      resultSetTypes[index] = resultSetType;
      resultSetConcurrencies[index] = resultSetConcurrency;
      resultSetHoldabilities[index] = resultSetHoldability;
      autoKeys[index] = autoKeysValue;
      slotStates[index] = IN_USE;
    }
    return statement;
  }
  /**
   * Notifies every listener registered when the call starts, in registration order.
   */
  public void fireConnectionClosed(ConnectionEvent ce) {
    Vector listCopy = (Vector) listeners.clone();
    for (int i=0; i<listCopy.size(); i++) {
      ConnectionEventListener listener = (ConnectionEventListener)listCopy.elementAt(i);
      listener.connectionClosed( ce );
    }
  }
  public void fireConnectionErrorOccurred(ConnectionEvent ce) {
    Vector listCopy = (Vector) listeners.clone();
    for (int i=0; i<listCopy.size(); i++) {
      ((ConnectionEventListener)listCopy.elementAt(i)).connectionErrorOccurred( ce );
    }
  }
  /**
   * Creates and returns a Connection object that is a handle for the physical connection that this PooledConnection object represents.
   * Each Db2PooledConnection object may have only one open connection at a time. Before this method returns a new connection,
   * any existing handle is invalidated.
   */
  public Connection getConnection() throws SQLException {
    // Only one handle is valid at a time: the previous ProxyConnection is invalidated before the
    // new one replaces it.
    if (connection != null) connection.invalidate();
    connection = new ProxyConnection(this,physicalConnection);
    return connection;
  }
  /**
   * Counts slots holding nothing; prepareCached uses it only for its trace message.
   */
  private synchronized int countFreeSlots() {
    int free = 0;
    for (int i = 0; i < poolSize;i++) {
      if (slotStates[i]==FREE) free++;
    }
    return free;
  }
  private synchronized int findFreeSlot() {
    int index = -1;
    for (int i = 0; i < poolSize;i++) {
      if (slotStates[i]==FREE) {
        index = i;
        break;
      }
    }
    return index;
  }
  /**
   * Picks the next CACHED slot after the last eviction, wrapping to the start. Example with
   * poolSize 4, roundRobinIndex 2 and only slot 1 CACHED: the index becomes 3, slot 3 is not
   * CACHED, the second loop scans 0 to 2, returns 1 and stores 1 as roundRobinIndex. Returns -1
   * when no slot is CACHED or poolSize is 0.
   */
  private synchronized int findRoundRobinSlot() {
    int index = -1;
    roundRobinIndex++;
    if ( poolSize > 0 ) {
      roundRobinIndex = (roundRobinIndex % poolSize );
      int start = roundRobinIndex;
      for (int i = start; i < poolSize;i++) {
        if (slotStates[i]==CACHED) {
          index = i;
          roundRobinIndex = i;
          break;
        }
      }
      if (index == -1 && roundRobinIndex !=0) {
        for (int i = 0; i < roundRobinIndex;i++) {
          if (slotStates[i]==CACHED) {
            index = i;
            roundRobinIndex = i;
            break;
          }
        }
      }
    }
    return index;
  }
  public int getPoolSize() {
    return this.poolSize;
  }
  protected Db2Connection getPhysicalConnection() {
    return physicalConnection;
  }
  /**
   * Marks the slot lent out so no other caller reuses it until returnStatement.
   */
  private synchronized PreparedStatement takeStatement(int index) {
    PreparedStatement result = statements[index];
    slotStates[index] = IN_USE;
    return result;
  }
  private synchronized PreparedStatement prepareCached(int sType,String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability,int autoKeysValue) throws SQLException {
    PreparedStatement result = null;
    // The count includes IN_USE slots as well as CACHED ones.
    if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Number of prepared statements cached: "+(poolSize - countFreeSlots()));
    // Linear search of the cached, currently unused statements for a match.
    for (int i = 0; i < poolSize;i++) {
      // Order: reuse an unused cached statement with equal parameters, else fill a free slot, else
      // evict a CACHED slot, else return an uncached statement. SQL text is compared exactly.
      if (slotStates[i]==CACHED && (matchesCached(i,sql,resultSetType,resultSetConcurrency,resultSetHoldability,autoKeysValue))) {
        result = takeStatement(i);
        if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Found a cached prepare statement at index: "+i+" ["+sql+"]");
        // The slot index in the wrapper is what returnStatement later uses to mark the slot CACHED
        // again.
        return new PreparedStatementWrapper(this,i,result);
      }
    }
    // We will either return a new statement or an existing one
    // based on the maxPrepared statements and free statement
    // slots
    if (result == null) {
      int index = NO_INDEX;
      if ( ( index = findFreeSlot() ) != -1 ) {
        // There is no cached prepared statement that matches the requested
        // sql text, but there is room in our cache, so attempt to create a
        // new cached prepared statement and return that.
        if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Put new prepared statement in cache");
        // The new statement takes the first free slot and is marked IN_USE by cacheStatement.
        result = cacheStatement(sType,index,sql,resultSetType,resultSetConcurrency,resultSetHoldability,autoKeysValue);
      } else if ( ( index = findRoundRobinSlot() ) != -1 ) {
        if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Replace new prepared statement in cache");
        // Evicting a CACHED slot closes its old statement inside cacheStatement.
        result = cacheStatement(sType,index,sql,resultSetType,resultSetConcurrency,resultSetHoldability,autoKeysValue);
      } else {
        if (physicalConnection.getTraceLevel()>=5) physicalConnection.logMessage("Maximum number of statements limit reached, return normal statement");
        // Reached when every slot is IN_USE or poolSize is 0: no slot changes and the unwrapped
        // statement is returned.
        result = ((PreparedStatementWrapper)cacheStatement(sType,NO_INDEX,sql,resultSetType,resultSetConcurrency,resultSetHoldability,autoKeysValue)).getStatement();
      }
    }
    return result;
  }
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareCached(TYPE_BASIC,sql,UNSET,UNSET,UNSET,UNSET);
  }
  public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys) throws SQLException {
    return prepareCached(TYPE_AUTO_KEYS,sql,UNSET,UNSET,UNSET,autoGeneratedKeys);
  }
  public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency) throws SQLException {
    return prepareCached(TYPE_RESULT_SET,sql,resultSetType,resultSetConcurrency,UNSET,UNSET);
  }
  public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException {
    return prepareCached(TYPE_RESULT_SET_CONCURRENCY,sql,resultSetType,resultSetConcurrency,resultSetHoldability,UNSET);
  }
  /**
   * Column-index and column-name variants skip the cache and prepare directly on the physical
   * connection.
   */
  public PreparedStatement prepareStatement(String sql,int[] columnIndexes) throws SQLException {
    return physicalConnection.prepareStatement(sql,columnIndexes);
  }
  public PreparedStatement prepareStatement(String sql,String[] columnNames) throws SQLException {
    return physicalConnection.prepareStatement(sql,columnNames);
  }
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    if (listener == null) throw new NullPointerException("listener");
    listeners.removeElement(listener);
  }
  /**
   * Statement event listeners are accepted and dropped; no statement events are fired.
   */
  public void addStatementEventListener(StatementEventListener listener) {
  }
  public void removeStatementEventListener(StatementEventListener listener) {
  }
  private synchronized void checkStatementType(int type) throws SQLException {
    if ( (type != Db2PooledConnection.TYPE_BASIC) && (type != Db2PooledConnection.TYPE_RESULT_SET) && (type != Db2PooledConnection.TYPE_RESULT_SET_CONCURRENCY) && (type != Db2PooledConnection.TYPE_AUTO_KEYS) ) {
      throw new Db2SqlException("Invalid Prepared Statement Constructor!");
    }
  }
  /**
   * Accepts a slot index from 0 to poolSize-1 or NO_INDEX; anything else, including -1 from the
   * find methods, throws.
   */
  private synchronized void checkIndex(int index) throws SQLException {
    if ( (index >= 0) && (index < poolSize) ) {
      return;
    } else if ( index == NO_INDEX ) {
      return;
    }
    throw new SQLException("Invalid Prepared Statement Pool Index!");
  }
  /**
   * With poolSize 0 the arrays stay null, and every loop over slots runs zero times. sqlTexts
   * stays null for FREE slots, which matchesCached never reads because it is only called for
   * CACHED slots.
   */
  private void initSlots() {
    if ( poolSize > 0 ) {
      resultSetTypes = new int[poolSize];
      resultSetConcurrencies = new int[poolSize];
      resultSetHoldabilities = new int[poolSize];
      autoKeys = new int[poolSize];
      slotStates = new int[poolSize];
      sqlTexts = new String[poolSize];
      statements = new PreparedStatement[poolSize];
      for (int i = 0; i < poolSize; i++) {
        resultSetTypes[i] = UNSET;
        resultSetConcurrencies[i] = UNSET;
        resultSetHoldabilities[i] = UNSET;
        autoKeys[i] = UNSET;
        resultSetTypes[i] = UNSET;
        slotStates[i] = FREE;
      }
    }
  }
  /**
   * Returns true if the physical connection is missing or has reported an I/O error.
   */
  public boolean isBroken() {
    // Broken means there is no physical connection or it has kept an I/O error.
    boolean invalid = physicalConnection == null || physicalConnection.lastIoException != null;
    if ( invalid == true ) {
      DriverManager.println("BAD ["+physicalConnection+"]["+physicalConnection.lastIoException+"]");
    }
    return invalid;
  }
  /**
   * The SQL text must be exactly equal, case and whitespace included, and all four options must
   * equal the stored values.
   */
  private synchronized boolean matchesCached(int index, String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability,int autoKeysValue) {
    boolean result = false;
    if ( sqlTexts[index].equals(sql) &&
         ( resultSetTypes[index] == resultSetType ) &&
         ( resultSetConcurrencies[index] == resultSetConcurrency ) &&
         ( resultSetHoldabilities[index] == resultSetHoldability ) &&
         ( autoKeys[index] == autoKeysValue ) ) {
      result = true;
    }
    return result;
  }
  /**
   * Both idle and lent-out statements are released and their slots set FREE; close errors are
   * ignored so one failing statement does not stop the rest.
   */
  protected synchronized void closeCachedStatements() {
    for (int i = 0; i < poolSize; i++) {
      if ( slotStates[i] == CACHED || slotStates[i] == IN_USE ) {
        // on a broken connection the statements are only released, not closed
        if (isBroken()) {
          slotStates[i] = FREE;
        } else {
          try { statements[i].close(); } catch (SQLException se) { }
          slotStates[i] = FREE;
        }
      }
    }
  }
}
