package hit.db2sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This class is a container for generic methods shared by the handler classes.<p>
 */
public class BaseHandler {
  // Used to assign each instance a unique Integer.
  private static int availableUnique =0;    // (also used in the provided static method below)
  /**
   * Ids start at 1 and are handed out under the class lock, so concurrent constructors get
   * distinct values.
   */
  protected int unique;                     // every instance has its own.

  protected SQLWarning  warnings        = null;  	// first warning reported or null
  protected boolean     closed  		= false;   	// the object is closed
  protected boolean     initialized 	= false;   	// member data is initialized
  protected int			cursor			= 0;

  /**
   * Called by each subclass constructor.
   */
  BaseHandler() {
    // assign unique Instance ID
    assignUnique(this);
  }
  /**
   * Adds the warning to the warning list, in case another warning already exists.
   */
  protected void appendWarning(SQLWarning warning) {
    DriverManager.println("[hitdb2] appendWarning("+warning+")");
    // setNextWarning adds to the end of the chain, so warnings keep the order in which they were
    // reported.
    if (warnings != null) warnings.setNextWarning(warning);
    else warnings =warning;
  }
  /**
   * Provide the given object with an unique ID. This allows for separate identification of various object instances.
   */
  static synchronized void assignUnique(BaseHandler object) {
    object.unique = ++availableUnique;
  }
  /**
   * Clears the warnings list. After this call, getWarnings() will return null until
   * a new warning is reported.
   */
  public void clearWarnings() throws SQLException {
    warnings =null;
  }
  /**
   * Clears the warnings and marks this object as closed.
   */
  public synchronized void close() throws SQLException {
    // Closing again is harmless; it only clears warnings and sets the flag.
    clearWarnings();
    closed =true;
  }
  /**
   * Check if this object was closed() before, and if so, throw a message.
   */
  protected synchronized void complainIfClosed() throws SQLException {
    // Once close() has run, this always throws; nothing here resets closed.
    if (closed) throw new SQLException("This object was closed() and cannot be used anymore.");
  }
  /**
   * The first warning reported is returned.
   * Subsequent warnings are chained to the SQLWarning returned by this method.
   */
  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }
  /**
   * Returns true if this object is closed, otherwise false.
   */
  public synchronized boolean isClosed() {
    return closed;
  }
}
