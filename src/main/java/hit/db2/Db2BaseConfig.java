/*
 * Declares the driver's settings as getters that all return String, plus a hook that receives a
 * java.sql.Connection and may throw SQLException.
 */
package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Configuration values used by the DB2 driver.
 */
public interface Db2BaseConfig {

    public String getAlternateServers();

    public String getAppendCreateTable();

    public String getApplicationServer();

    public String getAutoCreatePackages();

    public String getAutoTypeConversion();

    public String getBatchExecuteContinue();

    public String getCACertFingerPrint();

    public String getCatalogQualifier();

    /**
     * Numeric settings such as this one, the port and the timeouts are typed as String too; the
     * default implementation returns values like "0" and "446".
     */
    public String getCcsid();

    public String getConnectionOptions();

    public String getConnectionTimeout();

    public String getConsistencyToken();

    public String getCurrentFunctionPath();

    public String getCurrentSQLID();

    /**
     * Returns the isolation level as text rather than as an int constant; the default
     * implementation returns the constant's name, "TRANSACTION_READ_COMMITTED".
     */
    public String getDefaultTransactionIsolation();

    public String getDeferPPS();

    public String getDisconnectOnIOE();

    public String getFetchBlockSize();

    public String getHoldCursor();

    public String getJobName();

    public String getLicenseKey();

    public String getPackageCollectionId();

    /**
     * The ten package-name getters come in two sets of five, with and without Hold in the name,
     * each set having one getter per isolation suffix NON, RCM, RPR, RUN and SER.
     */
    public String getPackageNameHoldIsoLvlNON();

    public String getPackageNameHoldIsoLvlRCM();

    public String getPackageNameHoldIsoLvlRPR();

    public String getPackageNameHoldIsoLvlRUN();

    public String getPackageNameHoldIsoLvlSER();

    public String getPackageNameIsoLvlNON();

    public String getPackageNameIsoLvlRCM();

    public String getPackageNameIsoLvlRPR();

    public String getPackageNameIsoLvlRUN();

    public String getPackageNameIsoLvlSER();

    public String getPassword();

    public String getPortNumber();

    public String getQueryTimeout();

    public String getRdbName();

    public String getReconnectSysplex();

    public String getRecordStaticSqlFile();

    public String getRemoteMonitorAddress();

    public String getRemoveSQLWhiteSpaces();

    public String getRemoveTralingBlanks();

    public String getSearchSchema();

    public String getServerCertFingerPrint();

    public String getServerName();

    public String getStreamAsClob();

    public String getTraceFile();

    public String getTraceLevel();

    public String getUseSSL();

    public String getUseStaticSqlFile();

    public String getUser();

    public String getXALogFile();

    /**
     * Called on the JDBC connection after it was made.
     */
    void initializeConnection(Connection conn) throws SQLException;

}
