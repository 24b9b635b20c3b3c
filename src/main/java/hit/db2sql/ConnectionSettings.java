package hit.db2sql;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The parsed form of a connection URL plus the caller's properties.
 *
 * URL form: jdbc:&lt;subprotocol&gt;://host[:port][/database][;key=value]*, for example
 * "jdbc:db2://myhost:446/MYDB;rdbname=MYDB;trace_level=5". The key=value pairs of the URL and the
 * passed properties are merged into one Properties object; a key present in both takes the value
 * of the passed properties.
 */
public class ConnectionSettings
{
  private String url;
  private String subprotocol = null;
  private String serverName = null;
  private int portNumber = -1;
  private String databaseName = null;
  private Properties properties = new Properties();

  public ConnectionSettings(String url, Properties info)
  {
    this.url = url;
    if (url != null) parseUrl(url);
    if (info != null) {
      // propertyNames also lists the defaults of the passed properties
      for (Enumeration e = info.propertyNames(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        if (key instanceof String) {
          String value = info.getProperty((String) key);
          if (value != null) properties.put(key, value);
        }
      }
    }
  }

  private void parseUrl(String url)
  {
    // jdbc:<subprotocol>:<subname>
    if (!url.regionMatches(true, 0, "jdbc:", 0, 5)) return;
    int colon = url.indexOf(':', 5);
    if (colon < 0) return;
    subprotocol = url.substring(5, colon);

    String subname = url.substring(colon + 1);
    String options = null;
    int semi = subname.indexOf(';');
    if (semi >= 0) {
      options = subname.substring(semi + 1);
      subname = subname.substring(0, semi);
    }

    // //host[:port][/database]
    if (subname.startsWith("//")) {
      String hostPart = subname.substring(2);
      int slash = hostPart.indexOf('/');
      if (slash >= 0) {
        String db = hostPart.substring(slash + 1).trim();
        if (db.length() > 0) databaseName = db;
        hostPart = hostPart.substring(0, slash);
      }
      int portColon = hostPart.indexOf(':');
      if (portColon >= 0) {
        String port = hostPart.substring(portColon + 1).trim();
        hostPart = hostPart.substring(0, portColon);
        if (port.length() > 0) {
          try {
            portNumber = Integer.parseInt(port);
          }
          catch (NumberFormatException e) {
            portNumber = -1;
          }
        }
      }
      hostPart = hostPart.trim();
      if (hostPart.length() > 0) serverName = hostPart;
    }

    // ;key=value pairs
    if (options != null) {
      StringTokenizer st = new StringTokenizer(options, ";");
      while (st.hasMoreTokens()) {
        String pair = st.nextToken();
        int eq = pair.indexOf('=');
        String key = (eq < 0) ? pair.trim() : pair.substring(0, eq).trim();
        String value = (eq < 0) ? "" : pair.substring(eq + 1);
        if (key.length() > 0) properties.put(key, value);
      }
    }
  }

  /**
   * The subprotocol of the URL ("db2" for jdbc:db2://...), or null when the URL has none.
   */
  public String getSubprotocol()
  {
    return subprotocol;
  }

  /**
   * The URL pairs merged with the passed properties.
   */
  public Properties getProperties()
  {
    return properties;
  }

  public String getDatabaseName()
  {
    return databaseName;
  }

  public String getServerName()
  {
    return serverName;
  }

  /**
   * The port of the URL, or -1 when it has none.
   */
  public int getPortNumber()
  {
    return portNumber;
  }

  public String getUrl()
  {
    return url;
  }

  public String getUserName()
  {
    return properties.getProperty("user");
  }
}
