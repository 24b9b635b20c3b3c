/*
 * Publishes the driver's version numbers and accepted subprotocols on top of Db2Driver2, and
 * builds each connection as a Db2Connection from a ConnectionSettings.
 */
package hit.db2;

import hit.db2sql.Db2Driver2;
import hit.db2sql.Db2Connection;
import hit.db2sql.ConnectionSettings;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DESCRIPTION: - the public version of the DB2 driver
 */
public class Db2Driver extends hit.db2sql.Db2Driver2 {
	// ------------------------------------------------------------------------------------
	static {

		// Creates one instance as soon as the class is initialized, for example by Class.forName;
		// the constructor body is empty, so any effect comes from Db2Driver2's constructor.
		new Db2Driver();

	}

	public static final int majorVersion = 3;
	public static final int minorVersion = 57;
	public static final int buildVersion = 144;
	public static final boolean liteVersion = false;

	public static final int PROD_HSJDBCDB2_V350 = 144;
	public static final int productID = PROD_HSJDBCDB2_V350;

	/**
	 * Prints "HIT JDBC/DB2 - Version 3.57 build 144" from the three constants.
	 */
	public static void main(String[] args) {
		System.out.println("HIT JDBC/DB2 - Version " + majorVersion + "." + minorVersion + " build " + buildVersion);
	}

	public Db2Driver()
	{
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/*
	 * Accepts both the "hit-db2" and the "db2" subprotocol names.
	 */
	public boolean handlesSubprotocol(String subprotocol) {
		// Matches case-insensitively, so "DB2" also passes; a null subprotocol yields false.
		return "hit-db2".equalsIgnoreCase(subprotocol) || "db2".equalsIgnoreCase(subprotocol);
	}

	public Connection newConnection(ConnectionSettings connSettings) throws SQLException {
		return new Db2Connection(this, connSettings);
	}

}
