/*
 * Supplies a fixed default for every setting in Db2BaseConfig and does nothing in
 * initializeConnection. Each value sits in a protected field that its getter returns unchanged, so
 * a subclass can replace any default by assigning the field. Yes/no switches are held as "YES" or
 * "NO" and numbers as decimal text.
 */
package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DESCRIPTION: - serves as default configuration
 */
public class Db2DefaultConfig implements Db2BaseConfig {

    /**
     * Field initializers run before this body, so reconnectSysplex, streamAsClob and queryTimeout
     * end up with the same values they are declared with; only alternateServers gets its value
     * from here.
     */
    public Db2DefaultConfig() {
        alternateServers = "";
        reconnectSysplex = "NO";

        streamAsClob = "NO";
        queryTimeout = "0";

    }

    /**
     * Nothing to initialize by default.
     */
    public void initializeConnection(Connection conn) throws SQLException {

    }

    /**
     * Has no initializer; it is set to an empty string by the constructor above, which every
     * subclass constructor reaches through super().
     */
    protected String alternateServers;

    public String getAlternateServers() {
        return alternateServers;
    }

    protected String appendCreateTable = "";

    public String getAppendCreateTable() {
        return appendCreateTable;
    }

    protected String applicationServer = "";

    public String getApplicationServer() {
        return applicationServer;
    }

    protected String autoCreatePackages = "YES";

    public String getAutoCreatePackages() {
        return autoCreatePackages;
    }

    protected String autoTypeConversion = "NO"; // yes-no

    public String getAutoTypeConversion() {
        return autoTypeConversion;
    }

    protected String batchExecuteContinue = "NO"; // yes-no

    public String getBatchExecuteContinue() {
        return batchExecuteContinue;
    }

    /**
     * Holds a string representation of the CA Certificate Finger-print.
     */
    protected String CACertFingerPrString = "";

    /**
     * Returns the field CACertFingerPrString; the getter and field names differ, so a subclass
     * changing this value must assign that field.
     */
    public String getCACertFingerPrint() {
        return CACertFingerPrString;
    }

    protected String catalogQualifier = "";

    public String getCatalogQualifier() {
        return catalogQualifier;
    }

    /**
     * Starts as "0"; like every numeric setting here it is a String and is not checked to be a
     * number.
     */
    protected String ccsid = "0";

    public String getCcsid() {
        return ccsid;
    }

    protected String connectionOptions = "";

    public String getConnectionOptions() {
        return connectionOptions;
    }

    protected String connectionTimeout = "0";

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Starts as the fixed text "ABCD1234" for every instance until a subclass assigns another
     * value.
     */
    protected String consistencyToken = "ABCD1234";

    public String getConsistencyToken() {
        return consistencyToken;
    }

    protected String currentFunctionPath = "";

    public String getCurrentFunctionPath() {
        return currentFunctionPath;
    }

    protected String currentSQLID = "";

    public String getCurrentSQLID() {
        return currentSQLID;
    }

    /**
     * Given as the name of the java.sql.Connection constant, not as its int value.
     */
    protected String defaultTransactionIsolation = "TRANSACTION_READ_COMMITTED";

    public String getDefaultTransactionIsolation() {
        return defaultTransactionIsolation;
    }

    protected String deferPPS = "YES";

    public String getDeferPPS() {
        return deferPPS;
    }

    protected String disconnectOnIOE = "YES";

    public String getDisconnectOnIOE() {
        return disconnectOnIOE;
    }

    protected String fetchBlockSize = "32";

    public String getFetchBlockSize() {
        return fetchBlockSize;
    }

    protected String holdCursor = "NO";

    public String getHoldCursor() {
        return holdCursor;
    }

    protected String jobName = "DB2JDBC";

    public String getJobName() {
        return jobName;
    }

    protected String licenseKey = "";

    public String getLicenseKey() {
        return licenseKey;
    }

    protected String packageCollectionId = "";

    public String getPackageCollectionId() {
        return packageCollectionId;
    }

    // isolation level = No commit
    protected String packageNameHoldIsoLvlNON = "HITJ25H0";

    /**
     * The hold names here and the plain names below differ only in their seventh character, H
     * against C, and share a last digit per isolation level: NON 0, RUN 1, RCM 2, RPR 3, SER 4.
     */
    public String getPackageNameHoldIsoLvlNON() {
        return packageNameHoldIsoLvlNON;
    }

    // isolation level = Cursor stability
    protected String packageNameHoldIsoLvlRCM = "HITJ25H2";

    public String getPackageNameHoldIsoLvlRCM() {
        return packageNameHoldIsoLvlRCM;
    }

    // isolation level = Read stability
    protected String packageNameHoldIsoLvlRPR = "HITJ25H3";

    public String getPackageNameHoldIsoLvlRPR() {
        return packageNameHoldIsoLvlRPR;
    }

    // isolation level = Read Uncommited
    protected String packageNameHoldIsoLvlRUN = "HITJ25H1";

    public String getPackageNameHoldIsoLvlRUN() {
        return packageNameHoldIsoLvlRUN;
    }

    // isolation level = Repeatable read
    protected String packageNameHoldIsoLvlSER = "HITJ25H4";

    public String getPackageNameHoldIsoLvlSER() {
        return packageNameHoldIsoLvlSER;
    }

    // isolation level = No commit
    protected String packageNameIsoLvlNON = "HITJ25C0";

    public String getPackageNameIsoLvlNON() {
        return packageNameIsoLvlNON;
    }

    // isolation level = Cursor stability
    protected String packageNameIsoLvlRCM = "HITJ25C2";

    public String getPackageNameIsoLvlRCM() {
        return packageNameIsoLvlRCM;
    }

    // isolation level = Read stability
    protected String packageNameIsoLvlRPR = "HITJ25C3";

    public String getPackageNameIsoLvlRPR() {
        return packageNameIsoLvlRPR;
    }

    // isolation level = Read Uncommited
    protected String packageNameIsoLvlRUN = "HITJ25C1";

    public String getPackageNameIsoLvlRUN() {
        return packageNameIsoLvlRUN;
    }

    // isolation level = Repeatable read
    protected String packageNameIsoLvlSER = "HITJ25C4";

    public String getPackageNameIsoLvlSER() {
        return packageNameIsoLvlSER;
    }

    /**
     * Empty string by default, not null, as with every other field that has an initializer.
     */
    protected String password = "";

    public String getPassword() {
        return password;
    }

    /**
     * Starts as "446", held as text like the other numeric settings.
     */
    protected String portNumber = "446";

    public String getPortNumber() {
        return portNumber;
    }

    protected String queryTimeout = "0";

    public String getQueryTimeout() {
        return queryTimeout;
    }

    protected String rdbName = "";

    public String getRdbName() {
        return rdbName;
    }

    protected String reconnectSysplex = "NO";

    public String getReconnectSysplex() {
        return reconnectSysplex;
    }

    protected String recordStaticSqlFile = "";

    public String getRecordStaticSqlFile() {
        return recordStaticSqlFile;
    }

    protected String remoteMonitorAddress = "";

    public String getRemoteMonitorAddress() {
        return remoteMonitorAddress;
    }

    protected String removeSQLWhiteSpaces = "NO";

    public String getRemoveSQLWhiteSpaces() {
        return removeSQLWhiteSpaces;
    }

    protected String removeTralingBlanks = "NO";

    public String getRemoveTralingBlanks() {
        return removeTralingBlanks;
    }

    protected String searchSchema = "";

    public String getSearchSchema() {
        return searchSchema;
    }

    /**
     * Holds a string representation of the Server Certificate Finger-print.
     */
    protected String serverCertFingerPrString = "";

    /**
     * Like getCACertFingerPrint, reads a field whose name ends in PrString rather than Print.
     */
    public String getServerCertFingerPrint() {
        return serverCertFingerPrString;
    }

    protected String serverName = "";

    public String getServerName() {
        return serverName;
    }

    /**
     * Set to "NO" both here and again in the constructor.
     */
    protected String streamAsClob = "NO";

    public String getStreamAsClob() {
        return streamAsClob;
    }

    protected String traceFile = "";

    public String getTraceFile() {
        return traceFile;
    }

    /**
     * Starts as "5", held as text like the other numeric settings.
     */
    protected String traceLevel = "5";

    public String getTraceLevel() {
        return traceLevel;
    }

    protected String useSSL = "NO";

    public String getUseSSL() {
        return useSSL;
    }

    protected String useStaticSqlFile = "";

    public String getUseStaticSqlFile() {
        return useStaticSqlFile;
    }

    protected String user = "";

    public String getUser() {
        return user;
    }

    protected String xaLogFile = "";

    /**
     * Reads xaLogFile, the lowercase field behind the upper-case XA getter; empty by default.
     */
    public String getXALogFile() {
        return xaLogFile;
    }
}
