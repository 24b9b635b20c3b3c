/*
 * A JDBC Driver that registers itself with DriverManager when it is constructed. acceptsURL and
 * connect both go through parseUrl, which wraps the URL and properties in ConnectionSettings and
 * keeps them only when handlesSubprotocol accepts the subprotocol. connect passes accepted
 * settings to newConnection. getPropertyInfo reports 43 connection properties with their current
 * values. In this class handlesSubprotocol returns false and newConnection returns null, so no
 * connection is produced unless a subclass overrides them.
 */
package hit.db2sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Db2Driver2 implements Driver {

    public Db2Driver2()
    {
        // Every new instance registers itself, so constructing the driver is enough to make
        // DriverManager consider it.
        boolean registered = true;
        try {
            DriverManager.registerDriver(this);
        }
        catch (Throwable t) {
            // Any Throwable from the first attempt, an Error included, leads to exactly one retry.
            registered = false;
        }
        if (! registered) {
            // Try a little harder...
            try {
                // The retry catches only Exception. Its failure is printed to standard error and
                // construction still completes, but an Error thrown here propagates out of the
                // constructor.
                DriverManager.registerDriver(this);
            }
            catch (Exception ex) {
                System.err.println("DriverManager.registerDriver(" +
                                   this.getClass().getName() +
                                   ") raised " + ex);
            }
        }
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        // True only when parseUrl returns settings. No properties are passed, since only the
        // subprotocol is tested.
        return (parseUrl(url, null) != null);
    }
  
    public Connection connect(String url, Properties properties) throws SQLException
    {
        ConnectionSettings settings = parseUrl(url, properties);
        // Returning null follows the Driver contract for a URL the driver does not handle, so
        // DriverManager goes on to other drivers. DriverManager.println writes only when a log
        // writer is set.
        if (settings == null){
            DriverManager.println("[hitdb2]" +
                                  this.getClass().getName() + ".connect - " +
                                  "cannot handle this url: \"" + url + "\"");
            return null;
        }
        else{
            return newConnection(settings);
        }
    }
    
    public int getMajorVersion()
    {
        // Together with getMinorVersion this reports version 1.0.
        return 1;
    }
    
    public int getMinorVersion()
    {
        return 0;
    }
    
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties)
    {  
        // This path does not go through parseUrl, so property info is produced even for URLs this
        // driver rejects.
        ConnectionSettings settings = new ConnectionSettings(url, properties);
        Properties properties1 = settings.getProperties();

        // The size must match the entries filled below, indexes 0 to 42. Adding a property means
        // raising 43 and using the next index; otherwise the array ends with a null slot or the
        // assignment throws ArrayIndexOutOfBoundsException.
        DriverPropertyInfo[] properties_info = new DriverPropertyInfo[43];
        // Each value is whatever properties1 holds for the key, or null when it is absent. Only
        // user, password and rdbname are marked required, and nothing here checks that they are
        // present.
        properties_info[0] = new DriverPropertyInfo("user",
                                                    properties1.getProperty("user"));
        properties_info [0].description = "Required: user login id";
        properties_info[0].required = true;

        properties_info[1] = new DriverPropertyInfo("password",
                                                    properties1.getProperty("password"));
        properties_info [1].description = "Required: user login password";
        properties_info[1].required = true;

        properties_info[2] = new DriverPropertyInfo("options",
                                                    properties1.getProperty("options"));
        properties_info [2].description = "Optional: Compression and-or encryption classes that should be used while communicating with the dbProxyPlus (or secure for default classes), for example: 'secure'. See the proxy's documentation for more details.";
        properties_info[2].required = false;

        properties_info[3] = new DriverPropertyInfo("license",
                                                    properties1.getProperty("license"));
        properties_info [3].description = "Optional: The serial number that should be used to run the software, for example: '000000-000-000-XX-0000-000-0000'. You can find the serial number on the distribution letter.";
        properties_info[3].required = false;

        properties_info[4] = new DriverPropertyInfo("rdbname",
                                                    properties1.getProperty("rdbname"));
        properties_info [4].description = "Required: RDBNAME";
        properties_info[4].required = true;

        properties_info[5] = new DriverPropertyInfo("package_collection_id",
                                                    properties1.getProperty("package_collection_id"));
        properties_info [5].description = "Optional: COLLECTION ID for package";
        properties_info[5].required = false;

        properties_info[6] = new DriverPropertyInfo("ccsid",
                                                    properties1.getProperty("ccsid"));
        properties_info [6].description = "Required: The COLLECTION ID where the package will be created";
        properties_info[6].required = false;

        // Numeric and yes/no options are reported as the raw strings held in the properties. When
        // a key is absent, no default named in a description is filled in.
        properties_info[7] = new DriverPropertyInfo("fetch_block_size",
                                                    properties1.getProperty("fetch_block_size"));
        properties_info [7].description = "Optional: size of the block to fetch in K (default is 16)";
        properties_info[7].required = false;

        properties_info[8] = new DriverPropertyInfo("hold_cursor",
                                                    properties1.getProperty("hold_cursor"));
        properties_info [8].description = "Optional: hold cursor on commit (default is no)";
        properties_info[8].required = false;

        properties_info[9] = new DriverPropertyInfo("ssl",
                                                    properties1.getProperty("ssl"));
        properties_info [9].description = "Optional: use SSL connection (default is no)";
        properties_info[9].required = false;

        properties_info[10] = new DriverPropertyInfo("server_cert_fingerprint",
                                                    properties1.getProperty("server_cert_fingerprint"));
        properties_info [10].description = "Optional: server certificate fingerprint";
        properties_info[10].required = false;

        properties_info[11] = new DriverPropertyInfo("ca_cert_fingerprint",
                                                    properties1.getProperty("ca_cert_fingerprint"));
        properties_info [11].description = "Optional: root CA certificate fingerprint";
        properties_info[11].required = false;

        properties_info[12] = new DriverPropertyInfo("trace_file",
                                                    properties1.getProperty("trace_file"));
        properties_info [12].description = "Optional: name of output file containing the trace";
        properties_info[12].required = false;

        properties_info[13] = new DriverPropertyInfo("catalog_qualifier",
                                                    properties1.getProperty("catalog_qualifier"));
        properties_info [13].description = "Optional: catalog qualifier to use for database metadata functions";
        properties_info[13].required = false;

        properties_info[14] = new DriverPropertyInfo("search_schema",
                                                    properties1.getProperty("search_schema"));
        properties_info [14].description = "Optional: restrict database metadata functions using this schema or owner";
        properties_info[14].required = false;

        properties_info[15] = new DriverPropertyInfo("connection_timeout",
                                                    properties1.getProperty("connection_timeout"));
        properties_info [15].description = "Optional: timeout value for establishing a connection to server (in seconds)";
        properties_info[15].required = false;

        properties_info[16] = new DriverPropertyInfo("transaction_isolation",
                                                    properties1.getProperty("transaction_isolation"));
        properties_info [16].description = "Optional: default transaction isolation level";
        properties_info[16].required = false;

        properties_info[17] = new DriverPropertyInfo("continue_execute_batch",
                                                    properties1.getProperty("continue_execute_batch"));
        properties_info [17].description = "Optional: if on, batch execute will continue execute even failure occur";
        properties_info[17].required = false;

        properties_info[18] = new DriverPropertyInfo("auto_type_conversion",
                                                    properties1.getProperty("auto_type_conversion"));
        properties_info [18].description = "Optional: if on, auto type conversion for modified stataments will perform";
        properties_info[18].required = false;

        properties_info[19] = new DriverPropertyInfo("remove_trailing_blanks",
                                                    properties1.getProperty("remove_trailing_blanks"));
        properties_info [19].description = "Optional: if on, will remove trailing blanks from strings return";
        properties_info[19].required = false;

        properties_info[20] = new DriverPropertyInfo("xa_log_file",
                                                    properties1.getProperty("xa_log_file"));
        properties_info [20].description = "Optional: override the default location of the log file for XA";
        properties_info[20].required = false;

        properties_info[21] = new DriverPropertyInfo("application_server",
                                                    properties1.getProperty("application_server"));
        properties_info [21].description = "Optional: the type  of the application server using the driver, e.g. WAS, WLS, SS";
        properties_info[21].required = false;

        properties_info[22] = new DriverPropertyInfo("acsp",
                                                    properties1.getProperty("acsp"));
        properties_info [22].description = "Optional: auto commit store procedure";
        properties_info[22].required = false;

        properties_info[23] = new DriverPropertyInfo("defer_pps",
                                                    properties1.getProperty("defer_pps"));
        properties_info [23].description = "Optional: defer prepare statements";
        properties_info[23].required = false;

        properties_info[24] = new DriverPropertyInfo("config_class",
                                                    properties1.getProperty("config_class"));
        properties_info [24].description = "Optional: name of class that contains default driver configuration";
        properties_info[24].required = false;

        properties_info[25] = new DriverPropertyInfo("auto_create_packages",
                                                    properties1.getProperty("auto_create_packages"));
        properties_info [25].description = "Optional: enable/disable automatic packages checking and creation";
        properties_info[25].required = false;

        properties_info[26] = new DriverPropertyInfo("record_static_sql",
                                                    properties1.getProperty("record_static_sql"));
        properties_info [26].description = "Optional: name of output file containing the recorded SQLs";
        properties_info[26].required = false;

        properties_info[27] = new DriverPropertyInfo("bind_static_sql",
                                                    properties1.getProperty("bind_static_sql"));
        properties_info [27].description = "Optional: name of class file containing static sqls to be bound";
        properties_info[27].required = false;

        properties_info[28] = new DriverPropertyInfo("use_static_sql",
                                                    properties1.getProperty("use_static_sql"));
        properties_info [28].description = "Optional: name of class file containing static sqls to be used";
        properties_info[28].required = false;

        properties_info[29] = new DriverPropertyInfo("trace_level",
                                                    properties1.getProperty("trace_level"));
        properties_info [29].description = "Optional: trace detail level (number 0 to 10)";
        properties_info[29].required = false;

        properties_info[30] = new DriverPropertyInfo("remote_monitor_address",
                                                    properties1.getProperty("remote_monitor_address"));
        properties_info [30].description = "Optional: <address>:<port> where remote monitoring application is listening";
        properties_info[30].required = false;

        properties_info[31] = new DriverPropertyInfo("remove_sql_white_spaces",
                                                    properties1.getProperty("remove_sql_white_spaces"));
        properties_info [31].description = "Optional: if on, will remove white spaces from sql statements";
        properties_info[31].required = false;

        properties_info[32] = new DriverPropertyInfo("consistency_token",
                                                    properties1.getProperty("consistency_token"));
        properties_info [32].description = "Optional: name of the consistency token to use with the packages";
        properties_info[32].required = false;

        properties_info[33] = new DriverPropertyInfo("current_sqlid",
                                                    properties1.getProperty("current_sqlid"));
        properties_info [33].description = "Optional: current sqlid";
        properties_info[33].required = false;

        properties_info[34] = new DriverPropertyInfo("current_function_path",
                                                    properties1.getProperty("current_function_path"));
        properties_info [34].description = "Optional: current function path";
        properties_info[34].required = false;

        properties_info[35] = new DriverPropertyInfo("disconnect_on_ioe",
                                                    properties1.getProperty("disconnect_on_ioe"));
        properties_info [35].description = "Optional: disconnect on io exception";
        properties_info[35].required = false;

        properties_info[36] = new DriverPropertyInfo("append_create_table",
                                                    properties1.getProperty("append_create_table"));
        properties_info [36].description = "Optional: append the specified value to create table statements";
        properties_info[36].required = false;

        properties_info[37] = new DriverPropertyInfo("job_name",
                                                    properties1.getProperty("job_name"));
        properties_info [37].description = "Optional: name to identify the jdbc job or connection to the database";
        properties_info[37].required = false;

        properties_info[38] = new DriverPropertyInfo("alternate_servers",
                                                    properties1.getProperty("alternate_servers"));
        properties_info [38].description = "Optional: failed over alternater servers";
        properties_info[38].required = false;

        properties_info[39] = new DriverPropertyInfo("custom_ccsid",
                                                    properties1.getProperty("custom_ccsid"));
        properties_info [39].description = "Optional: the ccsid that will be converted using a customized table";
        properties_info[39].required = false;

        properties_info[40] = new DriverPropertyInfo("reconnect_sysplex",
                                                    properties1.getProperty("reconnect_sysplex"));
        properties_info [40].description = "Optional: automatically reconnect when a connection fails in the sysplex";
        properties_info[40].required = false;

        properties_info[41] = new DriverPropertyInfo("stream_as_clob",
                                                    properties1.getProperty("stream_as_clob"));
        properties_info [41].description = "Optional: treat the parameter of setCharacterStream as a clob";
        properties_info[41].required = false;

        properties_info[42] = new DriverPropertyInfo("query_timeout",
                                                    properties1.getProperty("query_timeout"));
        properties_info [42].description = "Optional: default query timeout (in seconds)";
        properties_info[42].required = false;

        // A new array is built on every call, so callers own the returned entries.
        return properties_info;
    }
    
    /**
     * Returning false makes parseUrl reject every URL, so in this class acceptsURL is false and
     * connect returns null; front is not used.
     */
    public boolean handlesSubprotocol(String front)
    {
        return false;
    }
    
    public boolean jdbcCompliant()
    {
        return true;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // A caller asking for a java.util.logging parent logger always gets
        // SQLFeatureNotSupportedException; connect logs through DriverManager.println instead.
        throw new SQLFeatureNotSupportedException();
    }

    // The base implementation creates no connection.
    public Connection newConnection(ConnectionSettings settings) throws SQLException {
        // connect returns this value unchanged, so a URL accepted by parseUrl would still yield a
        // null connection here.
        Connection conn = null;
        return conn;
    }
    
    // Returns the parsed settings if this driver handles the URL's
    // subprotocol, otherwise null.
    public ConnectionSettings parseUrl(String url, Properties properties) {
        // ConnectionSettings is built before the subprotocol test, so every call parses the URL,
        // even when the result is then discarded.
        ConnectionSettings settings = new ConnectionSettings(url, properties);

        String dbStr = settings.getSubprotocol();
        // A null subprotocol is rejected before handlesSubprotocol is asked, so that method never
        // receives null.
        return ((dbStr != null) && handlesSubprotocol(dbStr)) ? settings : null;
    }
    
}
