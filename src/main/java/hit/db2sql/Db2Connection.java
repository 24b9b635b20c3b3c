/*
 * Opens a JDBC connection to a DB2 server and keeps the state that its statements share. The
 * constructors that take settings or a URL run connect(). connect() reads every option in
 * loadConfig, where connection properties win over a Db2BaseConfig object's defaults, and then
 * opens a plain, HTTP-prefixed, alternate-server or SSL socket and wraps it in a
 * NetworkConnection. initializeFrom then picks the package name, sets session registers and may
 * start the static SQL recorder. Statements borrow 1-based section numbers from 256-entry flag
 * arrays guarded by statementLock. Transaction and isolation work goes through short-lived
 * ConnectionAttempt objects, and savepoints run as plain SQL on a temporary Statement.
 */
package hit.db2sql;

import hit.db2.Db2BaseConfig;
import hit.db2.Db2DefaultConfig;
import hit.db2.Db2Driver;
import hit.db2.Db2StaticSql;
import hit.db2net.NetworkConnection;
import hit.license.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Db2Connection
    extends Db2Connection2
{
  /**
   * Newest output stream in the chain built by attachSection. close() and reconnect() reset it to
   * null, so the next attached stream writes straight to the socket again.
   */
  private Db2OutputStream sectionChainHead = null;
  private Db2InputStream  sectionCounterRef = null;

  /**
   * Guards the sectionInUse, sectionPrepared and sectionAvailable arrays. Every method that reads
   * or writes them synchronizes on this object.
   */
  protected Object statementLock = new Object();
  protected Object sectionLock = new Object();

  /**
   * Set from the "ccsid" property in loadConfig. 0 passes validation, and any other value must
   * satisfy CharsetUtil.isValidCcsid or loadConfig fails.
   */
  protected int ccsid;
  protected boolean configured;
  /**
   * Kept within 1..32 by loadConfig: any value outside that range becomes 32.
   */
  protected int fetchBlockSize;
  protected boolean holdCursor;
  protected boolean useSsl;
  protected String serverFingerprint;
  protected String caCertFingerprint;
  protected String connectionOptions;

  protected boolean closed = false;
  private int connectionId = 1;

  /**
   * Per-section flags indexed by section number minus one. allocateSectionNumber only hands out
   * the first 246 slots, but the range checks in the other section methods accept numbers up to
   * 256.
   */
  private boolean sectionInUse[];
  private boolean sectionPrepared[];

  /**
   * Read through isBatchContinue(). It comes from the continue_execute_batch option, whose default
   * is NO.
   */
  protected boolean batchExecuteContinue;
  private boolean removeTrailingBlanks = false;
  private boolean autoTypeConversion = false;
  private boolean removeSqlWhiteSpaces = false;
  /**
   * Filled in loadConfig from reconnect_sysplex, which defaults to NO, so this initializer only
   * holds until configuration runs.
   */
  boolean reconnectSysplex = true;
  boolean sysplexReconnectEnabled = false;

  ErrorStatus clientState = new ErrorStatus();
  /**
   * Entries are String arrays. reconnect() reads index 2 as an integer priority and passes indexes
   * 0 and 1 on to connectToServers as host and optional port.
   */
  ArrayList alternateServerList = null;
  boolean streamAsClob = false;
  int defaultQueryTimeout = 0;

  /**
   * Indexed like sectionInUse. It is only changed through setSectionAvailable and
   * setAllSectionsAvailable, and reconnect() reallocates it.
   */
  private boolean sectionAvailable[];

  /**
   * Per-connection statement total, bumped by incrementCounter and read through getCounter.
   */
  private long statementCount = 0;
  String packageName;
  String consistencyToken;
  String rdbName;
  String packageCollectionId;
  int zeroCounter = 0;

  String serverType;
  String externalName;
  String serverName;
  int agentLevel;
  int tcpipLevel;
  int sqlamLevel;
  int rdbLevel;
  int ccsidManagerLevel;
  int securityManagerLevel;
  int syncPointManagerLevel;
  int resyncManagerLevel;
  int xaManagerLevel;
  int platform;
  int severityCode;
  int securityCheckCode;
  String productId;
  String serverUserId;
  String serverRdbName;
  String serverReleaseLevel = "";
  // the statement text RemoteMonitor reports with TYPE_STATEMENT; Db2Statement.prepareAndSend sets it
  String lastSql = "";
  /**
   * Server reply fields. The shown code only declares them.
   */
  int ccsidSbcLength, ccsidSbcCodepoint, ccsidSbc, errorCodepoint,
      syntaxErrorCode;
  String serverDiagnostic;

  protected String catalogQualifier;
  protected String searchSchema;
  protected String traceFile;
  protected int connectionTimeout;
  protected String transactionIsolationName;

  /**
   * Nothing in the shown code reads or writes this flag.
   */
  protected boolean configMarker = false;

  boolean quoteSqlId;

  protected int serverVersionNumber;
  protected Properties clientProperties;
  protected boolean xaEnabled = false;
  protected boolean xaManaged = false;
  protected String applicationServer;

  protected boolean acspEnabled;
  protected boolean deferPps;
  protected boolean db2v81 = false;

  /**
   * Created in connect() only when the XA client property is YES and XAMGR is not.
   */
  ByteBlock xaSyncLog;
  ByteBlock clientSyncLog;

  protected String xaLogFile;

  protected boolean autoCreatePackages;

  protected String configClass;
  Db2BaseConfig config;

  protected String recordStaticSqlFile;
  protected PrintWriter staticSqlWriter = null;
  protected Vector staticSqlRecords = null;
  protected String staticSqlClassName;
  protected boolean staticSqlBound = false;
  protected boolean staticSqlUsed = false;
  protected Db2StaticSql staticSql = null;

  /**
   * Character set used by initClientSyncLog for every field of the client sync log.
   */
  protected int ccsidManager = 500;

  /**
   * Default package names for the five isolation levels without cursor hold. loadConfig replaces
   * each one with the config's value when that value is non-blank, upper-cased and padded to 18
   * characters.
   */
  protected String packageNameIsoNon = "HITJ25C0";

  protected String packageNameIsoRun = "HITJ25C1";

  protected String packageNameIsoRcm = "HITJ25C2";

  protected String packageNameIsoRpr = "HITJ25C3";

  protected String packageNameIsoSer = "HITJ25C4";

  /**
   * Same defaults for the hold-cursor packages. getPackageName chooses from this group when
   * holdCursor is true.
   */
  protected String packageNameHoldNon = "HITJ25H0";

  protected String packageNameHoldRun = "HITJ25H1";

  protected String packageNameHoldRcm = "HITJ25H2";

  protected String packageNameHoldRpr = "HITJ25H3";

  protected String packageNameHoldSer = "HITJ25H4";

  String serverHost;
  int serverPortNumber;

  /**
   * Both register values come from properties or the config and are trimmed, never null.
   * initSession skips a SET for either one when it is empty.
   */
  protected String currentSqlId;
  protected String currentFunctionPath;
  /**
   * Defaults to YES in loadConfig. The shown code only reads it for loadConfig's trace listing.
   */
  protected boolean disconnectOnIoe;
  /**
   * loadConfig stores null rather than an empty string when the option is blank.
   */
  protected String appendCreateTable;
  protected String jobNameProperty;
  protected String alternateServers;

  protected boolean closing = false;
  /**
   * Assigned either directly or by SocketConnector, which connectToServers then checks for null to
   * detect a timed-out or failed attempt.
   */
  protected Socket socket = null;

  /**
   * Holds the failure recorded by SocketConnector. connectToServers uses it as the exception
   * message and falls back to "Connection timeout" when it is null.
   */
  protected Exception connectException = null;
  protected boolean ccsidMbcReceived = false;
  protected boolean qdb2Server = false;

  // param for custom ccsid
  protected int customCcsid = 0;


/**
 * Settings come already parsed, so the connection is opened at once. The session field is set
 * before connect() runs because loadConfig reads its properties.
 */
public Db2Connection(Db2Driver2 paramDriver, ConnectionSettings paramSettings) throws SQLException {
		super(paramDriver, paramSettings);
		this.session = paramSettings;
		connect(paramDriver);
	}

  /**
   * Leaves the connection unopened: connect() is not called, so the fields that loadConfig fills
   * and the section arrays stay unset.
   */
  public Db2Connection(Db2Driver2 paramDriver, String paramString, int paramInt)
      throws IOException
  {
    super(paramDriver, paramString, paramInt);
  }

  /**
   * The URL is parsed with the user properties through the driver. A null result means the driver
   * rejected it and gives "Invalid URL".
   */
  public Db2Connection(Db2Driver2 paramDriver, String paramString, Properties paramUserProps, Properties paramClientProps)
      throws SQLException
  {
    super(paramDriver, paramString, paramUserProps, paramClientProps);

    // keep the password out of the log
    Properties loggedUserProps = paramUserProps;
    if (paramUserProps != null && paramUserProps.getProperty("password") != null)
    {
      loggedUserProps = (Properties) paramUserProps.clone();
      loggedUserProps.setProperty("password", "****");
    }

    DriverManager.println(
          "[hitdb2][" + Thread.currentThread().getName() + "]"
        + " new connection ("
        + paramDriver
        + ", "
        + paramString
        + ", "
        + loggedUserProps
        + ", "
        + paramClientProps + ")");

    // client properties may carry the XA and XAMGR flags read in connect()
    clientProperties = paramClientProps;


    session = paramDriver.parseUrl(paramString, paramUserProps);

    if (session == null)
    {
      throw new SQLException("Invalid URL: \"" + paramString + "\"");
    }

    connect(paramDriver);
  }


  /**
   * Sets the current SQL id and function path on the new session.
   * The attempt is closed only when both steps have been tried.
   */
  protected synchronized void initSession(ConnectionSettings paramProps)
      throws SQLException
  {
    // Stays false if ConnectionAttempt creation or initialize throws. In that case the finally
    // block drops the attempt without closing it.
    boolean succeeded = false;
    ConnectionAttempt curAttempt = null;
    try
    {
    	curAttempt = new ConnectionAttempt(this);
      logTraceWithArgument("created " + curAttempt, this);

      curAttempt.initialize(paramProps);

      try
      {
        // quoteSqlId wraps the id in single quotes unless it already starts with one. For example,
        // MYID becomes 'MYID', while 'MYID' is sent unchanged.
        if (currentSqlId.length() > 0)
        {
          String str1 = currentSqlId;
          if (quoteSqlId) {
            if (str1.charAt(0) != '\'')
              str1 = "'" + str1 + "'";
          }
          curAttempt.executeUpdate("SET CURRENT SQLID=" + str1);
        }
      }
      catch (Exception ex)
      {
        // Failures to set either register are logged only, so the session still opens with the
        // server's default SQL id or function path.
        DriverManager.println("[hitdb2]"
                              + " Failed to set current sqlid: " + currentSqlId
                              + ", exception: " + ex);
      }

      try
      {
        if (currentFunctionPath.length() > 0)
        {
          curAttempt.executeUpdate(
              "SET CURRENT FUNCTION PATH=" + currentFunctionPath);
        }
      }
      catch (Exception ex)
      {
        DriverManager.println("[hitdb2]"
                              + " Failed to set current function path: "
                              + currentFunctionPath + ", exception: " + ex);
      }

      succeeded = true;
    }
    finally
    {
      if (curAttempt != null)
      {
        if (succeeded)
    	    curAttempt.close();
        curAttempt = null;
      }
    }
  }

  /**
   * Formats boolean options as yes or no for the trace listing in loadConfig.
   */
  protected String yesNo(boolean paramBoolean)
  {
    return paramBoolean ? "yes" : "no";
  }

  public synchronized void close()
      throws SQLException
  {
    logTrace("close()" + "(connection id:" + super.connectionId + ")");

    // The static SQL writer is finished before the closed check, so the generated class file gets
    // its closing braces even if the connection was already closed.
    if (staticSqlWriter != null)
    {
      staticSqlWriter.println("    }");
      staticSqlWriter.println("}");
      staticSqlWriter.close();
      staticSqlWriter = null;
    }

    if (isClosed()) return;

    // Runs once per open connection, because the early return above skips the count for an already
    // closed connection.
    Db2Connection2.decrementOpenCount();

    logTrace("NUMBER OF CONNECTIONS REMAINS OPENED: " + Db2Connection2.getOpenCount());

    RemoteMonitor.sendMessage(this, RemoteMonitor.TYPE_DISCONNECT);

    // Drops the section stream chain and cached metadata before the superclass closes the session.
    sectionCounterRef = null;
    sectionChainHead = null;
    metaData = null;
    super.close();
  }

  public Statement createStatement()
      throws SQLException
  {
    logTrace("createStatement()");
    complainIfClosed();
    Db2Statement stmt = new Db2Statement(this);
    logTrace("returned Statement " + stmt.toString());
    return stmt;
  }

  public Statement createStatement(int type, int concurrency)
      throws SQLException
  {
    logTrace("createStatement(" + type + "," + concurrency + ")");
    complainIfClosed();
    Db2Statement stmt = new Db2Statement(this, type, concurrency);
    logTrace("returned Statement " + stmt.toString());
    return stmt;
  }

  public Statement createStatement(int type, int concurrency, int holdability)
      throws SQLException
  {
    logTrace("createStatement(" + type + "," + concurrency + ","
             + holdability + ")");
    complainIfClosed();
    // JDBC holdability becomes a boolean, and only HOLD_CURSORS_OVER_COMMIT counts as holding.
    // Every other value, such as CLOSE_CURSORS_AT_COMMIT, maps to false.
    Db2Statement stmt = new Db2Statement(this, type, concurrency,
                                         holdability ==
                                         ResultSet.HOLD_CURSORS_OVER_COMMIT);
    logTrace("returned Statement " + stmt.toString());
    return stmt;
  }


  /**
   * Blank or null val0 is replaced by def0, and the result is always trimmed, so def0 must be
   * non-null whenever val0 is blank. For example, (" ", "446") gives "446" and (" 50 ", "446")
   * gives "50".
   */
  protected String trimOrDefault(String val0, String def0) {
    if (val0 == null || val0.trim().length() == 0)
      val0 = def0;
    return val0.trim();
  }

  /**
   * The name comes from SavepointImpl, even when null is passed in from setSavepoint().
   */
  private Savepoint createSavepoint(String name) throws SQLException {
    SavepointImpl savepoint = new SavepointImpl(name);
     executeSql("SAVEPOINT " + savepoint.getName() +
       " UNIQUE ON ROLLBACK RETAIN CURSORS ON ROLLBACK RETAIN LOCKS");
     return savepoint;
   }

  protected synchronized void finishTransaction(boolean commit) throws SQLException {
    int i = getTraceLevel();
    if (i >= 5)
      logTrace("DOCOMMIT(" + commit + ")");
    complainIfClosed();
    // Under XA or a managed transaction the request is ignored and nothing is sent to the server.
    if (isXaOrManaged()) {
      return;
    }
    ConnectionAttempt curAttempt = null;
    try {
      // endTransaction gets its own attempt, which is always closed here whether the commit or
      // rollback succeeds or throws.
      curAttempt = new ConnectionAttempt(this);
      curAttempt.endTransaction(commit);
    }
    finally {
      if (curAttempt != null) {
        curAttempt.close();
        curAttempt = null;
      }
    }
  }

  /**
   * Used for the savepoint statements. The Statement is closed only when execute returns normally.
   */
  protected void executeSql(String sql) throws SQLException {
    Statement stmt = createStatement();
    stmt.execute(sql);
    stmt.close();
  }

  public synchronized void finalize()
      throws Throwable
  {
    // Only a connection that finished connect() or reconnect() is closed, so a half-built object
    // skips close().
    if (initialized)
    {
      logTrace("finalize()");
      close();
    }
    super.finalize();
  }

  protected int getDriverVersionOffset()
      throws SQLException
  {
    // Returns the number of currently open connections tracked by Db2Connection2.
    return Db2Connection2.getOpenCount();
  }

  protected int allocateSectionNumber()
      throws SQLException
  {
    // Finds the lowest free slot among the first 246 and marks it in use. The returned section
    // number is the slot plus one: with slots 0 and 1 taken, slot 2 is claimed and 3 is returned.
    synchronized (statementLock)
    {
      for (int i = 0; i < 246; i++)
      {
        if (!sectionInUse[i])
        {
          sectionInUse[i] = true;
          return i + 1;
        }
      }
    }
    // Reached only when all 246 slots are in use. releaseSection frees a slot.
    throw new SQLException(
        "[GETCURSOR] Exceeded maximum number of SQL statements in package (246)");
  }

  protected long getCounter()
  {
    return statementCount;
  }

  public int getHoldability()
      throws SQLException
  {
    // Reports the connection-wide holdCursor flag, which loadConfig, setHoldability and
    // use_static_sql can set.
    return holdCursor ? ResultSet.HOLD_CURSORS_OVER_COMMIT :
        ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public DatabaseMetaData getMetaData()
      throws SQLException
  {
    complainIfClosed();
    // Built lazily on first request and reused until close() clears it.
    if (metaData == null)
    {
      metaData = new DB2DatabaseMetaData(this, (Db2Driver)this.driver);
    }

    logTrace("getMetaData() returns " + metaData);

    return metaData;
  }

  protected String getPackageName(boolean holdCursor)
  {
    String suffix;

    // The hold flag picks the package group and the isolation level picks the member. For example,
    // hold with TRANSACTION_READ_COMMITTED gives packageNameHoldRcm.
    if (holdCursor)
    {
      switch (isolationLevel)
      {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
          suffix = packageNameHoldRun;
          break;
        case Connection.TRANSACTION_READ_COMMITTED:
          suffix = packageNameHoldRcm;
          break;
        case Connection.TRANSACTION_REPEATABLE_READ:
          suffix = packageNameHoldRpr;
          break;
        case Connection.TRANSACTION_SERIALIZABLE:
          suffix = packageNameHoldSer;
          break;
        // Any value that is not one of the four levels, including TRANSACTION_NONE, falls back to
        // the NON package.
        default: // TRANSACTION_NONE
          suffix = packageNameHoldNon;
      }
    }
    else
    {
      switch (isolationLevel)
      {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
          suffix = packageNameIsoRun;
          break;
        case Connection.TRANSACTION_READ_COMMITTED:
          suffix = packageNameIsoRcm;
          break;
        case Connection.TRANSACTION_REPEATABLE_READ:
          suffix = packageNameIsoRpr;
          break;
        case Connection.TRANSACTION_SERIALIZABLE:
          suffix = packageNameIsoSer;
          break;
        default: // TRANSACTION_NONE
          suffix = packageNameIsoNon;
      }
    }

    // Returned padded to 18 characters by Db2Util.padRight.
    return Db2Util.padRight(suffix, 18);
  }

  protected int getLicenseType()
  {
    // loadConfig logs this value as the product id.
    return 0x90;
  }

  /**
   * Connects to the primary server, or else to the first reachable server of
   * the list of alternate servers (name, optional port).
   *
   * @throws Exception if no server could be reached
   */
  void connectToServers(ArrayList alternateServersList, int connectionTimeout,
                                String hostName, int portNum) throws Exception {
    // When no alternate connects, the exception is thrown from the catch block so it reaches the
    // caller.
    String alternateServer = null;
    int alternatePort = portNum;
    try {
      // A null host throws straight into the catch block. That skips the primary server and goes
      // directly to the alternate list, which is how reconnect() uses this method.
      if (hostName == null)
        throw new Exception("dummy");
      // A timeout of 0 makes a blocking Socket. Otherwise the timeout is taken as seconds and
      // passed to SocketConnector in milliseconds, so 30 becomes 30000.
      if (connectionTimeout == 0)
        socket = new Socket(hostName, alternatePort);
      else {
        new SocketConnector().connect(this, hostName, alternatePort,
                                           connectionTimeout * 1000);
        // SocketConnector reports success by setting this.socket. A null socket afterwards counts
        // as failure.
        if (socket == null)
          throw new Exception(connectException == null ?
              "Connection timeout" : connectException.toString());
      }
      return;
    } catch (Exception e) {
      // The primary failure is logged only when a primary was actually given.
      if (hostName != null)
        logMessage("Failed to connect to primary server " + hostName + ":" +
                      portNum +", exception: " + e);
      int i;
      for (i = 0; i < alternateServersList.size(); i++) {
        String[] nameAndPort = (String[]) alternateServersList.get(i);
        alternateServer = nameAndPort[0];
        // An entry without a port uses the primary port. For example, with port 446, [h2, null] is
        // tried at h2:446 and [h3, 5000] at h3:5000.
        if (nameAndPort[1] == null)
          alternatePort = portNum;
        else
          alternatePort = Integer.parseInt(nameAndPort[1]);
        logMessage("Attempting to connect to " +
                      alternateServer + ":" + alternatePort + "...");
        try {
          if (connectionTimeout == 0)
            socket = new Socket(alternateServer, alternatePort);
          else {
            new SocketConnector().connect(this, alternateServer, alternatePort,
                                               connectionTimeout * 1000);
            if (socket == null)
              throw new Exception(connectException == null ?
                  "Connection timeout" : connectException.toString());
          }
          logMessage("Connected to " + alternateServer + ":" + alternatePort);
          hostName = alternateServer;
          portNum = alternatePort;
          // Stops at the first alternate that connects and leaves this.socket pointing to it.
          break;
        } catch (Exception e2) {
          logTrace("Failed to connect to alternate server " + alternateServer +
                   ":" + alternatePort + ", exception: " + e2);
          continue;
        }
      }
      // i equals the list size only when the loop ran to the end without a break, so every
      // alternate failed.
      if (i == alternateServersList.size())
        throw new Exception("Failed to connect to any server");
      return;
    }
  }

  /**
   * Matching ignores case. Null is not accepted, and any unrecognised name falls back to
   * READ_COMMITTED.
   */
  protected int toIsolationLevel(String isolationStr)
  {
    if (isolationStr.equalsIgnoreCase("TRANSACTION_READ_COMMITTED")) {
      return Connection.TRANSACTION_READ_COMMITTED;
    }
    else if (isolationStr.equalsIgnoreCase("TRANSACTION_READ_UNCOMMITTED")) {
      return Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    else if (isolationStr.equalsIgnoreCase("TRANSACTION_NONE")) {
      return Connection.TRANSACTION_NONE;
    }
    else if (isolationStr.equalsIgnoreCase("TRANSACTION_REPEATABLE_READ")) {
      return Connection.TRANSACTION_REPEATABLE_READ;
    }
    else if (isolationStr.equalsIgnoreCase("TRANSACTION_SERIALIZABLE")) {
      return Connection.TRANSACTION_SERIALIZABLE;
    }

    return Connection.TRANSACTION_READ_COMMITTED;
  }

  protected void incrementCounter()
  {
    // Counts the request three ways: in the driver-wide total, in this connection's
    // statementCount, and as a monitor message.
    Db2Connection2.incrementRequests();

    statementCount++;

    RemoteMonitor.sendMessage(this, RemoteMonitor.TYPE_STATEMENT);
  }

  protected void initClientSyncLog() {

    if (getTraceLevel() >= 5)
      logMessage("INITCLIENTSYNCLOG ccsidMgr: " + ccsidManager
              );
    // Replaces any earlier log object, so each call rebuilds every field from scratch.
    clientSyncLog = new ByteBlock();
    // This local shadows the ccsid field: all fields of the sync log are encoded with
    // ccsidManager, not with the connection's ccsid.
    int ccsid = ccsidManager;

    try {
      // The local host name is fitted to exactly 18 characters for rdbName. tcpHost later gets the
      // same name with its padding trimmed.
      String clientName = Db2Util.padOrTruncate(InetAddress.getLocalHost().getHostName(), 18, 18);
      clientSyncLog.rdbName = CharsetUtil.encode(ccsid, clientName.toCharArray());
      String connName = "HITJDBCXALOG";
      clientSyncLog.logName = CharsetUtil.encode(ccsid,
          Db2Util.padRight(connName, 18).toCharArray());
      clientSyncLog.logTimestamp = CharsetUtil.encode(ccsid,
                                           "200203121300001234".toCharArray());
      clientSyncLog.connectionToken = CharsetUtil.encode(ccsid, "ABCD".toCharArray());
      byte[] ipBytes = InetAddress.getLocalHost().getAddress();
      // Six bytes: the first four bytes of the local address followed by two bytes set to 1. Only
      // the first four bytes of a longer address are copied.
      clientSyncLog.ipAddress = new byte[6];
      System.arraycopy(ipBytes, 0, clientSyncLog.ipAddress, 0, 4);
      clientSyncLog.ipAddress[4] = 1;
      clientSyncLog.ipAddress[5] = 1;
      clientSyncLog.ipAddress = CharsetUtil.encodeBytes(ccsid, clientSyncLog.ipAddress);
      clientSyncLog.tcpHost = CharsetUtil.encode(ccsid,
                                             clientName.trim().
                                             toCharArray());
    }
    catch (Exception e) {
      // Failures are printed rather than thrown, so the sync log may be only partly filled when
      // connect() goes on to open the XA log.
      e.printStackTrace();
    }
  }

  protected void openStaticSqlRecorder() throws SQLException
  {
    try
    {
      // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f, and the three substrings drop the dashes
      // to form an 8-digit yyyymmdd consistency token.
      String time = new Timestamp(new Date().getTime()).toString();
      String time2 = time.substring( 0, 4) +
                     time.substring( 5, 7) +
                     time.substring( 8,10);

      // Opening the file truncates any earlier recording. close() appends the closing braces that
      // finish the class.
      staticSqlWriter = new PrintWriter(
          new FileOutputStream(recordStaticSqlFile));

      staticSqlWriter.println("// " + recordStaticSqlFile);
      staticSqlWriter.println("// Generated " + time);
      staticSqlWriter.println("");
      staticSqlWriter.println("import java.lang.*;");
      staticSqlWriter.println("import java.util.*;");
      staticSqlWriter.println("");
      // The angle-bracket placeholders are written as literal text in the generated source.
      staticSqlWriter.println(
          "public class <CLASS NAME> extends hit.db2.Db2StaticSql");
      staticSqlWriter.println("{");

      staticSqlWriter.println("    public <CLASS NAME>()");
      staticSqlWriter.println("    {");
      staticSqlWriter.println("        super();");
      staticSqlWriter.println("");
      staticSqlWriter.println(
          "        setPackageName(\"<PACKAGE NAME>\");");
      staticSqlWriter.println(
          "        setPackageCollectionId(\"<PACKAGE COLLECTION ID>\");");
      staticSqlWriter.println(
          "        setDefaultQualifier(\"\");");
      staticSqlWriter.println("        setConsToken(\""+ time2 +"\");");
      // Writes the hold and isolation settings in force when recording starts, so they match the
      // packages used while recording.
      staticSqlWriter.println("        setHoldCursor("
                              + holdCursor + ");");
      staticSqlWriter.println(
          "        setTransactionIsolation(java.sql.Connection."
          + transactionIsolationName + ");");

      staticSqlWriter.flush();
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * Static and synchronized, so handshakes from all connections run one at a time. The request
   * line is followed by two CR LF pairs to end the header.
   */
  private static synchronized void sendHttpHandshake(Socket socket) throws IOException {
	    DataOutputStream dataOutStream = new DataOutputStream(socket.getOutputStream());
	    dataOutStream.writeBytes("GET / HTTP/1.0 Accept: */* Connection: Keep-Alive");
	    dataOutStream.writeByte(13);
	    dataOutStream.writeByte(10);
	    dataOutStream.writeByte(13);
	    dataOutStream.writeByte(10);
	    DataInputStream dataInStream = new DataInputStream(socket.getInputStream());
	    // Skips the reply by reading until two CR LF pairs have been seen, which need not be
	    // adjacent. The stream is then positioned after them for the network connection.
	    for (int i = 2; i > 0; ) {
	      if (dataInStream.readByte() == 13 && dataInStream.readByte() == 10)
	        i--;
	    }
	  }

  /**
   * The property wins, then defaultValue1, then defaultValue2 when defaultValue1 is blank. For
   * example, with trace_level unset and a blank config value, "5" gives 5. A non-numeric value
   * throws NumberFormatException.
   */
  protected int getIntProperty(Properties props, String key, String defaultValue1, String defaultValue2) {
    String value =  props.getProperty(key, trimOrDefault(defaultValue1, defaultValue2));
    return Integer.parseInt(value);
  }

  public boolean isSqlAutoConvert() {

    return autoTypeConversion;
  }

  public boolean isBatchContinue() {
    return batchExecuteContinue;
  }

  protected boolean isQdb2Server() {
    return qdb2Server;
  }

  protected boolean isSectionPrepared(int sectionNumber) {
    synchronized (statementLock) {
      // Out-of-range numbers, including 0 and negatives, read as not prepared instead of failing
      // on the array.
      if (sectionNumber <= 0 || sectionNumber > 256)
        return false;
      return sectionPrepared[sectionNumber - 1];
    }
  }

  protected boolean isSectionAvailable(int sectionNumber) {
    synchronized (statementLock) {
      if (sectionNumber > 0 && sectionNumber <= 256)
        return sectionAvailable[sectionNumber - 1];
      return false;
    }
  }


  protected boolean isServerAtLeastV7() {
    // QDB2 servers qualify from version 6000. Any other server type needs more than 8000, so 8000
    // gives false and 8001 gives true.
    if (serverType.equals("QDB2") && serverVersionNumber >= 6000)
      return true;
    if (serverVersionNumber > 8000)
      return true;
    return false;
  }

  protected boolean isNt() {
    return (serverType.equals("QDB2/NT") || serverType.equals("QDB2/NT64"));
  }

  protected boolean isUnixLike() {
    if (
      serverType.equals("QDB2/NT") ||
      serverType.equals("QDB2/6000") ||
      serverType.equals("QDB2/SUN") ||
      serverType.equals("QDB2/SUN64") ||
      serverType.equals("QDB2/LINUX") ||
      serverType.equals("QDB2/LINUX390") ||
      serverType.equals("QDB2/AIX64") ||
      serverType.equals("QDB2/NT64") ||
      serverType.equals("QDB2/LINUXIA64"))
      return true;
    return false;
  }

  protected boolean isSectionFree(int sectionNumber) {
    synchronized (statementLock) {
      // Turns the 1-based section number into a slot index. The check then ignores the caller's
      // own slot and returns true only if no other of the first 246 slots is in use.
      sectionNumber--;


      for (int i = 0; i < 246; i++) {
        if (sectionNumber != i && sectionInUse[i])
          return false;
      }


      return true;
    }
  }

  protected boolean isAix() {
    if (serverType.equals("QDB2/6000") || serverType.equals("QDB2/AIX64"))
      return true;
    return false;
  }

  public boolean isRemoveBlanks() {

    return removeTrailingBlanks;
  }

  public boolean isRemoveWhiteSpaces() {
    return removeSqlWhiteSpaces;
  }

  protected boolean isSolaris() {
    if (serverType.equals("QDB2/SUN") || serverType.equals("QDB2/SUN64"))
      return true;
    return false;
  }

  protected boolean isQdb2V81() {
    // This is true only for a QDB2 server and only when the db2v81 option was set.
    if (qdb2Server && db2v81)
      return true;

    return false;
  }


  protected boolean isVse() {
    return (serverType.equals("QSQLDS/VM") || serverType.equals("QSQLDS/VSE"));
  }

  protected boolean isWas() {
    // applicationServer comes trimmed from the application_server option, and the match is exact
    // and case-sensitive.
    if (applicationServer.equals("WAS"))
      return true;
    return false;
  }

  public boolean isXa() {
    return xaEnabled;
  }

  /**
   * True under either XA mode. finishTransaction and setTransactionIsolation use it to avoid local
   * commits.
   */
  public boolean isXaOrManaged() {
    return (xaEnabled || xaManaged);
  }

  public boolean isXaManaged() {
    return xaManaged;
  }

  protected void initializeFrom(Db2Connection2 other, ConnectionSettings props) throws SQLException {
    // Order matters: the package name must be set before initSession, because the session's
    // statements run under that package.
    super.initializeFrom(other, props);

    updatePackageName();
    initSession(props);
    // recordStaticSqlFile is empty unless record_static_sql was set and use_static_sql was not,
    // since loadConfig clears it in that case.
    if (recordStaticSqlFile.length() > 0)
    {
      staticSqlRecords = new Vector();

      openStaticSqlRecorder();
    }

  }

  void connect(Db2Driver2 driver) throws SQLException {
    // Must run first: it fills the host, options and SSL settings used below and allocates the
    // section arrays.
    loadConfig();       // set up instance variables to control the connect
    checkLicense();
    boolean http = false;
    if (clientProperties != null) {
      String xa = clientProperties.getProperty("XA");
      String xaMgr = clientProperties.getProperty("XAMGR");
      // XAMGR=YES takes priority. XA=YES only enables client-side XA, with its sync log, when
      // XAMGR is not YES.
      if (xaMgr != null && xaMgr.equalsIgnoreCase("YES"))
        xaManaged = true;
      else if (xa != null && xa.equalsIgnoreCase("YES")) {
        xaEnabled = true;
        xaSyncLog = new ByteBlock();
      }

    }


    if (connectionOptions != null) {
      // Only the presence of an "http" token matters here. Tokens are split on spaces, commas and
      // line breaks, and the scan stops at the first match.
      StringTokenizer st = new StringTokenizer(connectionOptions, " ,\t\n\r");
      for (boolean more = st.hasMoreTokens(); more; ) {
        String token = st.nextToken();
        if (token.equalsIgnoreCase("http")) {
          http = true;
          break;
        }
        more = st.hasMoreTokens();

      }

    }

    try {

      if (!useSsl) {
        ArrayList alternateServersList = null;
        if (alternateServers.length() > 0)
          alternateServersList = Db2Util.
              parseNameValuePairs(alternateServers);
        // Without alternate_servers the host is dialled directly with no timeout, and
        // connection_timeout is only honoured through connectToServers.
        if (alternateServersList == null)
          socket = new Socket(serverHost, serverPortNumber);
        else {
          connectToServers(alternateServersList, connectionTimeout,
                           serverHost, serverPortNumber);
        }
        // In HTTP mode the request and reply header are exchanged before any DB2 traffic uses the
        // socket.
        if (http)
          sendHttpHandshake(socket);
      }
      else {
        String sslPkgName = "hit.db2sql.Db2PhaosSSL";
        try {
          // The SSL socket class is loaded by name, so the code compiles and runs without it
          // unless ssl is enabled. Its static makeSocket takes host, port and both fingerprints as
          // Properties.
          Class cls = Class.forName(sslPkgName);
          Class p = Class.forName("java.util.Properties");
          Method m = cls.getMethod("makeSocket", new Class[] {
                                   p});
          Object parameterList[] = {
              new Properties()};
          Properties prop = (Properties) (parameterList[0]);
          prop.setProperty("host", serverHost);
          prop.setProperty("port", String.valueOf(serverPortNumber));
          prop.setProperty("server_fingerprint", serverFingerprint);
          prop.setProperty("ca_fingerprint", caCertFingerprint);
          socket = (Socket) m.invoke(null, parameterList);
        }
        catch (InvocationTargetException e) {
          DriverManager.println(e.getTargetException().getMessage());
          throw new SQLException(e.getTargetException().getMessage(), "58030", -99999);
        }
        catch (Exception e) {
          DriverManager.println("Failed to connect (" + e + ").");
          throw new SQLException("Failed to connect (" + e + ").", "58030", -99999);
        }
      }
    }
    catch (Exception e) {
      // Any failure in this block, including the SQLExceptions thrown by the SSL branch, reaches
      // the caller rewrapped with SQLState 08001.
      String error = "Cannot open a socket on host: " + serverHost +
                              ", port: " + serverPortNumber +
                              " (Exception: " + e + ").";

      throw new SQLException(error, "08001", -99999);
    }

    try {
      logMessage("Connected to " +
          socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
      socketHandler = new NetworkConnection(socket, connectionOptions);
      // Runs the session setup against this same connection: package name, session registers and
      // static SQL recorder.
      initializeFrom(this, session);
    }
    catch (IOException e) {
      throw new SQLException("Failed to create socket extras (" + e + ").", "58030", -99999);
    }

    if (isXa()) {
      try {
        initClientSyncLog();
        logMessage("XA LOG FILE: " + xaLogFile);
        // The XA log is opened after the session is up. A failure here is reported with SQLState
        // 58031.
        XaLog.open(xaLogFile);
      }
      catch (Exception e) {
        DriverManager.println(
            "[hitdb2] Failed to open XA log file: \"" + xaLogFile +
            "\". " + e.getMessage());
        throw new Db2SqlException("Failed to open XA log file: \"" +
            xaLogFile + "\" " + e.getMessage(), "58031", -99999);
      }
    }

    // A connection id is assigned only after every earlier step succeeded. initialized is set just
    // before the config hook, so finalize() will close the connection even if the hook throws.
    super.connectionId = Db2Connection2.incrementTotalOpened();
    logTrace("OPEN CONNECTION #" + Db2Connection2.getOpenCount() + " - " + toString()
                           + " (connection id:" + super.connectionId + ")");
    RemoteMonitor.sendMessage(this, RemoteMonitor.TYPE_CONNECT);
    initialized = true;
    try {
      config.initializeConnection(this);
    }
    catch (SQLException e) {
      if (getTraceLevel() > 0) {
        logTrace("Exception while calling " +
            "initializeConnection()");
      }
      throw e;
    }
  }

  /**
   * Falls back to defaultValue when value is blank, then trims, pads to length and upper-cases.
   * For example, a blank config value with "HITJ25C0" gives that name padded to 18.
   */
  protected String trimUpperFixed(String value, String defaultValue, int length) {
    if (value == null || value.trim().length() == 0) {
      value = defaultValue;
    }

    value = Db2Util.padRight(value.trim(), length);
    return value.toUpperCase();
  }

  protected String getFixedProperty(Properties props, String key, String defaultValue, int length) {
    // Property or default, trimmed and upper-cased, then padded by Db2Util.padRight to the fixed
    // field length.
    defaultValue = props.getProperty(key, defaultValue).trim().toUpperCase();
    return Db2Util.padRight(defaultValue, length);
  }

  protected void loadConfig() throws SQLException {
    Properties props = super.session.getProperties();
    configClass = props.getProperty("config_class", "").trim();
    String propRdbname = getTrimmedProperty(props, "rdbname", "");
    // An rdbname starting with @ names the config class when config_class is not given. For
    // example, "@a.b.Cfg" loads a.b.Cfg.
    if (propRdbname.startsWith("@") && configClass.length() == 0) {
      configClass = propRdbname.trim().substring(1);
    }
    if (configClass.length() > 0) {
      try {

          config = (Db2BaseConfig) Class.forName(configClass).newInstance();
        }

      catch (Exception e) {
        throw new SQLException(
            "Failed to load config class: \"" + configClass + "\" " +
            e.getMessage(), "58031", -99999);
      }
    }
    else
      config = new Db2DefaultConfig();

    // With the @ form, the database name must come from the config class. Otherwise the rdbname
    // property wins over the config's value.
    if (propRdbname.startsWith("@")) {
      rdbName = Db2Util.padRight(config.getRdbName().trim().toUpperCase(), 18);
    }
    else {
      rdbName = getFixedProperty(props, "rdbname", config.getRdbName(), 18);
    }
    String defaultRdb = super.session.getDatabaseName();
    // A blank name falls back to the database name from the parsed URL, upper-cased.
    if (rdbName.trim().length() == 0 && defaultRdb != null) {
      rdbName = Db2Util.padRight(defaultRdb.toUpperCase(), 18);
    }

    traceFile = getTrimmedProperty(props, "trace_file", config.getTraceFile());
    // Trace settings are read before anything else is logged. A negative level is treated as 0,
    // which turns tracing off.
    traceLevel = getIntProperty(props, "trace_level", config.getTraceLevel(), "5");
    if (traceLevel < 0)
      traceLevel = 0;
    // A trace file is opened only when no DriverManager log writer exists yet, so an application's
    // own writer is kept.
    if (DriverManager.getLogWriter() == null && traceFile.length() > 0 && traceLevel != 0) {
      try {
        DriverManager.setLogWriter(new PrintWriter(new FileOutputStream(traceFile)));
      }
      catch (Exception e) {
        throw new SQLException(e.getMessage());
      }
    }
    String remoteAddress = getTrimmedProperty(props, "remote_monitor_address", config.getRemoteMonitorAddress());
    if (remoteAddress.length() > 0)
    {
      try {

        // A monitor that cannot be reached is only logged, and the connection proceeds without
        // monitoring.
        if(RemoteMonitor.connect(remoteAddress)){
          logTrace("WILL SENT INFO TO REMOTE MONITOR AT " + remoteAddress);
        }

      }
      catch (Exception e) {
        DriverManager.println("[hitdb2] Failed to connect to "+
            "remote monitor address: " + remoteAddress + ", exception: " + e);
      }
    }

    serverHost = trimOrDefault(super.session.getServerName(), config.getServerName());
    serverPortNumber = super.session.getPortNumber();
    // A negative port from the URL means none was given. The config port is used next, and 446
    // when that is blank too.
    if(serverPortNumber < 0)
      serverPortNumber = Integer.parseInt(trimOrDefault(config.getPortNumber(), "446"));


    licenseKey = getUpperProperty(props, "license", config.getLicenseKey());

    userId = getProperty(props, "user", config.getUser());
    password = getProperty(props, "password", config.getPassword());

    autoCreatePackages = getYesProperty(props, "auto_create_packages", config.getAutoCreatePackages(), "YES");
    packageCollectionId = getFixedProperty(props, "package_collection_id", config.getPackageCollectionId(), 18);
    consistencyToken = getFixedProperty(props, "consistency_token", trimOrDefault(config.getConsistencyToken(), "ABCD1234"), 8);

    packageNameIsoNon = trimUpperFixed(config.getPackageNameIsoLvlNON(), packageNameIsoNon, 18);
    packageNameIsoRun = trimUpperFixed(config.getPackageNameIsoLvlRUN(), packageNameIsoRun, 18);
    packageNameIsoRcm = trimUpperFixed(config.getPackageNameIsoLvlRCM(), packageNameIsoRcm, 18);
    packageNameIsoRpr = trimUpperFixed(config.getPackageNameIsoLvlRPR(), packageNameIsoRpr, 18);
    packageNameIsoSer = trimUpperFixed(config.getPackageNameIsoLvlSER(), packageNameIsoSer, 18);

    holdCursor = getYesProperty(props, "hold_cursor", config.getHoldCursor(), "NO");
    removeSqlWhiteSpaces = getYesProperty(props, "remove_sql_white_spaces", config.getRemoveSQLWhiteSpaces(), "NO");

    packageNameHoldNon = trimUpperFixed(config.getPackageNameHoldIsoLvlNON(), packageNameHoldNon, 18);
    packageNameHoldRun = trimUpperFixed(config.getPackageNameHoldIsoLvlRUN(), packageNameHoldRun, 18);
    packageNameHoldRcm = trimUpperFixed(config.getPackageNameHoldIsoLvlRCM(), packageNameHoldRcm, 18);
    packageNameHoldRpr = trimUpperFixed(config.getPackageNameHoldIsoLvlRPR(), packageNameHoldRpr, 18);
    packageNameHoldSer = trimUpperFixed(config.getPackageNameHoldIsoLvlSER(), packageNameHoldSer, 18);

    ccsid = getIntProperty(props, "ccsid", config.getCcsid(), "0");

    fetchBlockSize = getIntProperty(props, "fetch_block_size",  config.getFetchBlockSize(), "32");

    useSsl = getYesProperty(props, "ssl", config.getUseSSL(), "NO");
    serverFingerprint = getUpperProperty(props, "server_cert_fingerprint", config.getServerCertFingerPrint());
    caCertFingerprint = getUpperProperty(props, "ca_cert_fingerprint", config.getCACertFingerPrint());
    batchExecuteContinue = getYesProperty(props, "continue_execute_batch", config.getBatchExecuteContinue(), "NO");
    removeTrailingBlanks = getYesProperty(props, "remove_trailing_blanks", config.getRemoveTralingBlanks(), "NO");
    // Repeats the read at 1072 with the same key and default, so the value is unchanged.
    removeSqlWhiteSpaces = getYesProperty(props, "remove_sql_white_spaces", config.getRemoveSQLWhiteSpaces(), "NO");
    autoTypeConversion = getYesProperty(props, "auto_type_conversion", config.getAutoTypeConversion(), "NO");

    deferPps = getYesProperty(props, "defer_pps", config.getDeferPPS(), "YES");


    catalogQualifier = getUpperProperty(props, "catalog_qualifier", config.getCatalogQualifier());
    searchSchema = getUpperProperty(props, "search_schema", config.getSearchSchema());
    connectionTimeout =getIntProperty(props, "connection_timeout", config.getConnectionTimeout(), "0");
    transactionIsolationName = getUpperPropertyWithDefault(props,
        "transaction_isolation", config.getDefaultTransactionIsolation(),
        "TRANSACTION_READ_COMMITTED");
    connectionOptions = getTrimmedProperty(props, "options", config.getConnectionOptions());

    applicationServer = getTrimmedProperty(props, "application_server", config.getApplicationServer());
    acspEnabled = props.getProperty("acsp", "NO").trim().toUpperCase().startsWith("Y");

    // Read straight from the properties with no config fallback, unlike use_static_sql below.
    staticSqlClassName = props.getProperty("bind_static_sql", "").trim();
    // bind_static_sql loads the class and prints its settings; ConnectionAttempt.initialize binds
    // its package. use_static_sql below may then replace staticSql with another class.
    if (staticSqlClassName.length() != 0)
    {
      try
      {

          staticSql = (Db2StaticSql) Class.forName(staticSqlClassName).newInstance();

      }
      catch (Exception e)
      {
        throw new SQLException("Failed to load static sql class: \"" +
                               staticSqlClassName + "\" " + e.getMessage(), "58031", -99999);
      }

      staticSqlBound = true;

      // Print properties
      System.out.println("Rdbname:               " + rdbName);
      System.out.println("Package Collection ID: " + staticSql.getPackageCollectionId());
      System.out.println("Package Name:          " + staticSql.getPackageName());
      System.out.println("Default Qualifier:     " + staticSql.getDefaultQualifier());
      System.out.println("Consistency Token:     " + staticSql.getConsToken());
      System.out.println("Hold Cursor:           " + staticSql.getHoldCursor());
      System.out.println("Transaction Isolation: " + staticSql.getTransactionIsolation());

    }

    // staticSqlClassName is overwritten here, so the trace listing shows the use_static_sql value.
    // When set, this class also decides holdCursor.
    staticSqlClassName = getTrimmedProperty(props, "use_static_sql", config.getUseStaticSqlFile());
    if (staticSqlClassName.length() != 0)
    {
      try
      {

          staticSql = (Db2StaticSql) Class.forName(staticSqlClassName).
              newInstance();

      }
      catch (Exception e)
      {
        throw new SQLException("Failed to load static sql class: \"" +
                               staticSqlClassName + "\" " + e.getMessage(), "58031", -99999);
      }

      staticSqlUsed = true;
      holdCursor = staticSql.getHoldCursor();
    }

    recordStaticSqlFile = getTrimmedProperty(props, "record_static_sql", config.getRecordStaticSqlFile());
    // Recording and replaying static SQL exclude each other. When recording is on, automatic type
    // conversion is forced on.
    if (staticSqlUsed && recordStaticSqlFile.length() > 0)
    {
      logMessage("Option \"record_static_sql\" is ignored because " +
              "\"use_static_sql\" is set");
      recordStaticSqlFile = "";
    }
    else if (recordStaticSqlFile.length() > 0)
    {
      autoTypeConversion = true;
    }

    db2v81 = getYesProperty(props, "db2v81", "", "NO");

    if (rdbName.trim().length() == 0)
      throw new SQLException("Missing required parameter: RDBNAME");

    String tmp = "";
    try {
      // The system property is the last fallback before the built-in path. A SecurityException
      // leaves tmp as "".
      tmp = System.getProperty("hit.db2.xa_log_file");
      if (tmp == null)
        tmp = "";
    }
    catch (Exception e) {

    }
    // Resolution order: xa_log_file property, then the config value, then the hit.db2.xa_log_file
    // system property, then "/hitdb2xa.log".
    xaLogFile = getTrimmedProperty(props, "xa_log_file", trimOrDefault(config.getXALogFile(), tmp));

    if (xaLogFile.length() == 0)
      xaLogFile = "/hitdb2xa.log";

    if (packageCollectionId.trim().length() == 0) {
      try {
        // With the system property missing, getProperty returns null and toUpperCase throws. The
        // catch then falls back to the 18-character rdbName.
        packageCollectionId = Db2Util.padRight(System.getProperty("hit.db2.package_collection_id").toUpperCase(), 18);
      }
      catch (Exception e) {
        packageCollectionId = rdbName;
      }
    }

    if (ccsid != 0 && !CharsetUtil.isValidCcsid(ccsid))
      throw new SQLException("CCSID: " + ccsid + " is not valid. " +
                             "Valid CCSIDs are: " + CharsetUtil.getValidCcsids());

    // For example, 0 or 64 become 32, while 16 is kept.
    if (fetchBlockSize < 1 || fetchBlockSize > 32)
      fetchBlockSize = 32;

    currentSqlId = getTrimmedProperty(props, "current_sqlid", config.getCurrentSQLID());
    currentFunctionPath = getTrimmedProperty(props, "current_function_path", config.getCurrentFunctionPath());
    disconnectOnIoe = getYesProperty(props, "disconnect_on_ioe", config.getDisconnectOnIOE(), "YES");
    appendCreateTable = getTrimmedProperty(props, "append_create_table", config.getAppendCreateTable());
    if (appendCreateTable.length() == 0)
      appendCreateTable = null;

    jobNameProperty = getTrimmedProperty(props, "job_name", config.getJobName());
    alternateServers = getTrimmedProperty(props, "alternate_servers", config.getAlternateServers());

    // The custom CCSID is set on CharsetUtil when it is non-zero.
    customCcsid = getIntProperty(props, "custom_ccsid", "0", "0");
    if (customCcsid != 0)
      CharsetUtil.setCustomCcsid(customCcsid);

      reconnectSysplex = getYesProperty(props, "reconnect_sysplex", config.getReconnectSysplex(), "NO");
      streamAsClob = getYesProperty(props, "stream_as_clob", config.getStreamAsClob(), "NO");
      defaultQueryTimeout = getIntProperty(props, "query_timeout", config.getQueryTimeout(), "0");

    configured = true;

    // The isolation name becomes the JDBC level, and unknown names give READ_COMMITTED. Every
    // connection starts in auto-commit mode.
    isolationLevel = toIsolationLevel(transactionIsolationName);
    autoCommit = true;

    // Fresh section arrays, all false, are created on each configuration.
    sectionInUse = new boolean[256];
    sectionPrepared = new boolean[256];
    sectionAvailable = new boolean[256];

    // Enable client property tracing
    int tracingOn = getTraceLevel();
    // The listing below is written only when tracing is on. Missing permission to read a system
    // property skips the environment lines.
    if (tracingOn > 0) {
      logTrace(new java.util.Date().toString());
      try {
        logMessage("Operating Systems:  " +System.getProperty("os.name"));
        logMessage("OS Version:         " +System.getProperty("os.version"));
        logMessage("OS Architecture:    " +System.getProperty("os.arch"));
        logMessage("Java Version:       " +System.getProperty("java.version"));
        logMessage("Java Vendor:        " +System.getProperty("java.vendor"));
        logMessage("Java Class Version: " +System.getProperty("java.class.version"));
        logMessage("Java Class Path:    " +System.getProperty("java.class.path"));
      }
      catch (java.lang.SecurityException e) {
      }

      logMessage("URL: " +super.session.getUrl());
      logMessage("config_class            : \"" + configClass + "\"");
      logMessage("server_name             : \"" + serverHost + "\"");
      logMessage("port_number             : " + serverPortNumber);
      logMessage("rdbname                 : \"" + rdbName +"\"");
      logMessage("auto_create_packages    : " + yesNo(autoCreatePackages));
      logMessage("collection id           : \"" +packageCollectionId +"\"");
      logMessage("ccsid                   : " + ccsid);
      logMessage("fetch_block_size        : " +fetchBlockSize);
      logMessage("job_name                : \"" + jobNameProperty + "\"");
      logMessage("alternate_servers       : \"" + alternateServers + "\"");
      logMessage("max section number      : 256");
      logMessage("procedure section#      : 10");
      logMessage("consistency token       : \"" + consistencyToken + "\"");
      logMessage("options                 : \"" + connectionOptions + "\"");
      logMessage("hold_cursor             : " + yesNo(holdCursor));
      logMessage("ssl                     : " + yesNo(useSsl));
      logMessage("server cert fingerp     : \"" + serverFingerprint + "\"");
      logMessage("ca cert fingerprint     : \""+caCertFingerprint+"\"");
      logMessage("catalog_qualifier       : " + catalogQualifier);
      logMessage("search_schema           : " + searchSchema);
      logMessage("trace_file              : " + traceFile);
      logMessage("trace_level             : " + traceLevel);
      logMessage("record_static_sql       : " + recordStaticSqlFile);
      logMessage("use_static_sql          : " + staticSqlClassName);
      logMessage("connection_timeout      : " + connectionTimeout);
      logMessage("query_timeout           : "+defaultQueryTimeout);
      logMessage("transaction_isolation   : "+isolationLevel);
      logMessage("disconnect_on_ioe       : "+yesNo(disconnectOnIoe));
      logMessage("current_sqlid           : " + currentSqlId);
      logMessage("current_function_path   : "+currentFunctionPath);
      logMessage("batch_execute_stop      : "+yesNo(batchExecuteContinue));
      logMessage("remove_trailing_blanks  : "+yesNo(removeTrailingBlanks));
      logMessage("remove_sql_white_spaces : "+yesNo(removeSqlWhiteSpaces));
      logMessage("auto_type_conversion    : " +yesNo(autoTypeConversion));
      logMessage("application_server      : " + applicationServer);
      logMessage("acsp                    : " + yesNo(acspEnabled));
      logMessage("defer_pps               : " + yesNo(deferPps));
      logMessage("append_create_table     : " + appendCreateTable);
      if (customCcsid != 0)
        logMessage("custom_ccsid            : "+customCcsid);
      logMessage("reconnect_sysplex       : " + reconnectSysplex);
      logMessage("stream_as_clob          : " + streamAsClob);
      logMessage("product id              : " + getLicenseType());
      logMessage("license                 : " + LicenseManager.getLicenseList());
      logMessage("driver version          : 3.57 build 144");
    }
  }

  public CallableStatement prepareCall(String sql)
      throws SQLException
  {
    logTrace("prepareCall(\"" + sql + "\")");
    complainIfClosed();
    // The statement is built right away with the SQL. Whatever the constructor does with it stays
    // inside Db2CallableStatement.
    Db2CallableStatement stmt = new Db2CallableStatement(this, sql);
    logTrace("returned CallableStatement " + stmt.toString());
    return stmt;
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency)
      throws SQLException
  {
    logTrace("prepareCall(\"" + sql + "\"" + type + ","
             + concurrency + ")");
    complainIfClosed();
    Db2CallableStatement stmt = new Db2CallableStatement(this, sql, type,
        concurrency);
    logTrace("returned CallableStatement " + stmt.toString());
    return stmt;
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
      throws SQLException
  {
    logTrace("prepareCall(\"" + sql + "\"" + type + ","
             + concurrency + "," + holdability + ")");
    complainIfClosed();
    // Holdability maps to a boolean as in createStatement: only HOLD_CURSORS_OVER_COMMIT holds.
    Db2CallableStatement stmt = new Db2CallableStatement(this, sql, type,
        concurrency, holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    logTrace("returned CallableStatement " + stmt.toString());
    return stmt;
  }

  public PreparedStatement prepareStatement(String sql)
      throws SQLException
  {
    logTrace("prepareStatement(\"" + sql + "\")");
    complainIfClosed();
    Db2PreparedStatement stmt = new Db2PreparedStatement(this, sql);
    logTrace("returned PreparedStatement " + stmt.toString());
    return stmt;
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
      throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency)
      throws SQLException
  {
    logTrace("prepareStatement(\"" + sql + "\"," + type + ","
             + concurrency + ")");
    complainIfClosed();
    Db2PreparedStatement stmt = new Db2PreparedStatement(this, sql, type,
        concurrency);
    logTrace("returned PreparedStatement " + stmt.toString());
    return stmt;
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
      throws SQLException
  {
    logTrace("prepareStatement(\"" + sql + "\"," + type + ","
             + concurrency + "," + holdability + ")");
    complainIfClosed();
    Db2PreparedStatement stmt =
        new Db2PreparedStatement(this, sql, type, concurrency,
                                 holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    logTrace("returned PreparedStatement " + stmt.toString());
    return stmt;
  }

  public PreparedStatement prepareStatement(String sql, int columnIndexes[])
      throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public PreparedStatement prepareStatement(String sql, String columnNames[])
      throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  void reconnect() throws Exception {

    // Only reached with an open socket. An empty alternate list returns without reconnecting.
    String hostName = socket.getInetAddress().getHostAddress();
    int portNum = socket.getPort();
    if (alternateServerList.size() == 0)
      return;
    // order the alternate servers by descending priority
    ArrayList alternateServerList2 = new ArrayList();
    Object[] tmp = alternateServerList.toArray();
    // Selection sort by priority: each pass takes the highest remaining entry, and >= makes the
    // later entry win a tie. For example, priorities a=1, b=3, c=3 give the order c, b, a.
    do {
      int currentHighestPriority = -1;
      int priorityIndex = 0;
      String[] nameAndPort2 = new String[3];
      for (int i = 0; i < tmp.length; i++) {
        if (tmp[i] != null) {
          String[] nameAndPort = (String[]) tmp[i];
          int priority = Integer.parseInt(nameAndPort[2]);
          if (priority >= currentHighestPriority) {
            currentHighestPriority = priority;
            priorityIndex = i;
            nameAndPort2[0] = nameAndPort[0];
            nameAndPort2[1] = nameAndPort[1];
            nameAndPort2[2] = nameAndPort[2];
          }
        }
      }
      alternateServerList2.add(nameAndPort2);
      // Clearing the picked entry removes it from later passes. Each pass adds one entry, so the
      // loop ends after one pass per server.
      tmp[priorityIndex] = null;
    }
    while (alternateServerList2.size() < tmp.length);
    try {
      // A null host makes connectToServers skip the primary and try only the sorted list.
      connectToServers(alternateServerList2, connectionTimeout, null, 0);
    } catch (Exception e) {
      String m=e.getMessage();
      throw new SQLException(m,"08001",-99999);
     }
    // TCP connection reinitialized. Now deal with db2 internals
    clientState = new ErrorStatus();
    sectionChainHead = null;
    try {
      logMessage("Connected to " +
          socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
      socketHandler = new NetworkConnection(socket, connectionOptions);
      initializeFrom(this, session);
    }
    catch (IOException e) {
      throw new SQLException("Failed to create socket extras (" + e + ").", "58030", -99999);
    }

    logTrace("RECONNECTED CONNECTION - " + toString()
             + " (connection id:" + super.connectionId + ")");
    RemoteMonitor.sendMessage(this, RemoteMonitor.TYPE_CONNECT);
    initialized = true;
    try {
      config.initializeConnection(this);
    }
    catch (SQLException e) {
      if (getTraceLevel() > 0) {
        logTrace("Exception while calling " +
            "initializeConnection()");
      }
      throw e;
    }

    // Section flags are cleared last, so a statement's section state from the old server is not
    // trusted on the new one.
    sectionInUse = new boolean[256];
    sectionPrepared = new boolean[256];
    sectionAvailable = new boolean[256];
  }



  protected void attachSection(Db2OutputStream dataOut) {
    // The first stream, or one already at the head, writes directly to the socket. Any other
    // stream is passed to the current head's link, and then becomes the new head.
    if (sectionChainHead == null || sectionChainHead == dataOut) {
      dataOut.out = socketHandler.getOutputStream();
    } else
      sectionChainHead.link(dataOut);
    sectionChainHead = dataOut;
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    logTrace("releaseSavepoint(" + savepoint + ")");
    if (savepoint == null) {
      throw new SQLException("Null savepoint");
    }
    // The savepoint must come from this driver, or the cast throws ClassCastException. An
    // invalidated savepoint is rejected before any SQL is sent.
    SavepointImpl hSavepoint = (SavepointImpl) savepoint;
    if (!hSavepoint.isValid()) {
      throw new SQLException("Savepoint no longer active");
    }
    executeSql("RELEASE SAVEPOINT " + hSavepoint.getName());
    // Marked invalid only after the RELEASE succeeded. If executeSql throws, the savepoint stays
    // usable.
    hSavepoint.setValid(false);
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    logTrace("rollback(" + savepoint + ")");
    if (savepoint == null) {
      throw new SQLException("Null savepoint");
    }
    SavepointImpl hSavepoint = (SavepointImpl) savepoint;
    if (!hSavepoint.isValid()) {
      throw new SQLException("Savepoint no longer active");
    }
    executeSql("ROLLBACK WORK TO SAVEPOINT " + hSavepoint.getName());
    // The savepoint is invalidated after rolling back to it, so it cannot be used twice.
    hSavepoint.setValid(false);
  }

  public void setAutoCommit(boolean commit) throws SQLException {
    logTrace("call setAutoCommit(" + commit + ")");
    complainIfClosed();
    // Only the local flag is changed. No SQL or commit is sent here.
    autoCommit = commit;
  }

  protected void setAllSectionsPrepared(boolean prepared) {
    synchronized (statementLock) {
      for (int i = 0; i < 256; i++)
        sectionPrepared[i] = prepared;

    }
  }

  protected void setSectionPrepared(int sectionNumber, boolean prepared) {
    synchronized (statementLock) {
      if (sectionNumber > 0 && sectionNumber <= 256)
        sectionPrepared[sectionNumber - 1] = prepared;
    }
  }

  public void setHoldability(int holdability) throws SQLException {
    // Changing holdability switches the connection to the matching package group.
    holdCursor = (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    updatePackageName();
  }

  protected void updatePackageName() {
    // The choice depends on holdCursor and isolationLevel, so it must be redone after either
    // changes.
    packageName = getPackageName(holdCursor);
    logMessage("SET PACKAGE NAME \"" + packageName + "\"");
  }

  protected void setAllSectionsAvailable(boolean available) {
    synchronized (statementLock) {
      for (int i = 0; i < 256; i++)
        sectionAvailable[i] = available;

    }
  }

  protected void setSectionAvailable(int sectionNumber, boolean available) {
    synchronized (statementLock) {
      if (sectionNumber > 0 && sectionNumber <= 256)
        sectionAvailable[sectionNumber - 1] = available;
    }
  }

  public Savepoint setSavepoint() throws SQLException {
    logTrace("setSavepoint()");
    complainIfClosed();
    return createSavepoint(null);
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    logTrace("setSavepoint(" + name + ")");
    complainIfClosed();
    if (name == null) {
      throw new Db2SqlException("savepoint name cannot be null");
    }
    return createSavepoint(name);
  }

  public synchronized void setTransactionIsolation(int isolation) throws SQLException {
    logTrace("setTransactionIsolation(" + isolation + ")");
    complainIfClosed();
    // Asking for the level already in force does nothing, so nothing is committed.
    if (isolationLevel == isolation) {
      return;
    }
    if (!isXaOrManaged()) {
      // Outside XA, pending work is committed before the switch. Under XA the transaction
      // manager's transaction is left alone.
      commit();
    }
    // Without auto-created packages, only the package name is switched. This assumes the packages
    // for the new level already exist on the server.
    if (!autoCreatePackages) {
      isolationLevel = isolation;
      updatePackageName();
      return;
    }
    ConnectionAttempt curAttempt = null;
    try {
    	curAttempt = new ConnectionAttempt(this);

      // Set before createPackages, so the packages are created for the new level.
      isolationLevel = isolation;

      curAttempt.createPackages();
    }
    finally {
      if (curAttempt != null) {
        curAttempt.close();
        curAttempt = null;
      }
    }
  }

  protected String getTrimmedProperty(Properties properties, String key, String val2)
  {
    if (val2 == null)
    {
      val2 = "";
    }
    // A null default becomes "", so the result is never null.
    return properties.getProperty(key, val2).trim();
  }

  protected String getUpperProperty(Properties prop, String val0, String val1) {
    if (val1 == null) {
      val1 = "";
    }
    // Like getTrimmedProperty but upper-cased. For example, " abc " becomes "ABC".
    return prop.getProperty(val0, val1).trim().toUpperCase();
  }

  protected String getUpperPropertyWithDefault(Properties prop, String val0, String val1, String val2) {
    // A blank val1 is replaced by val2 before the property lookup, so the result is never blank
    // unless the property itself is.
    return getUpperProperty(prop, val0, trimOrDefault(val1, val2));
  }

  protected void releaseSection(int sectionNumber)
  {
    synchronized (statementLock)
    {
      if (sectionNumber > 0 && sectionNumber <= 256)
      {
        // Freeing a section also clears its prepared flag, so the next holder has to prepare
        // again. Out-of-range numbers are ignored.
        sectionInUse[sectionNumber - 1] = false;

        sectionPrepared[sectionNumber - 1] = false;
      }
    }
  }

  protected String getProperty(Properties props, String key, String defaultValue)
  {
    // An empty property value counts as missing and returns defaultValue, which may be null.
    String value = props.getProperty(key, "");

    if (value.length() == 0)
    {
      return defaultValue;
    }
    return value;
  }

  protected boolean getYesProperty(Properties p, String vk, String val1, String val2) {
    // Any value starting with Y counts as yes, ignoring case, so "yes", "y" and "Y1" are all true.
    // For example, unset with a blank config value and val2 "NO" gives false.
    return p.getProperty(vk, trimOrDefault(val1, val2)).trim().toUpperCase().startsWith("Y");
  }


}
