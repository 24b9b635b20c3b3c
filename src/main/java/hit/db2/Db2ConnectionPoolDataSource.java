/*
 * Extends Db2DataSource so that it also hands out pooled connections and can be stored in and
 * restored from a JNDI naming context. getReference packs all settings into one string under the
 * address type "ref", and getObjectInstance reads that string back into a fresh instance through
 * setAllValues. Each getPooledConnection call rebuilds the URL, then wraps a new Db2Connection
 * together with maxStmt in a Db2PooledConnection.
 */
package hit.db2;

import hit.db2sql.Db2PooledConnection;
import hit.db2sql.Db2Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * An implementation of javax.sql.ConnectionPoolDataSource.
 */
public class Db2ConnectionPoolDataSource extends Db2DataSource implements ConnectionPoolDataSource {
	/**
	 * Passed to every Db2PooledConnection made here; stays 0 unless a subclass or a class in this
	 * package calls setMaxStmt.
	 */
	private int maxStmt = 0;

	protected int getMaxStmt() {
		return maxStmt;
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {

		traceOutThread("getObjectInstance(Object@" + Integer.toHexString(obj.hashCode()) + ")");

		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;

			/* Only references to this class are resolved */
			if (ref.getClassName().equals("hit.db2.Db2ConnectionPoolDataSource")) {
				// Built as the pooled subclass so the restored object keeps both behaviours; a
				// reference to any other class name falls through to null.
				Db2DataSource ds = new Db2ConnectionPoolDataSource();

				RefAddr addr = ref.get("ref");
				ds.setAllValues((String) addr.getContent());

				traceOutThread("getObjectInstance returned " + ds);

				return ds;
			}
		}
		return null;
	}

	public PooledConnection getPooledConnection() throws SQLException {
		constructURL();
		return getPooledConnection(null, null);
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {

		traceOutThread("getPooledConnection(user,password)");

		constructURL();
		Properties info = new Properties();
		// A null user or password is left out of the properties rather than stored, since
		// Properties, being a Hashtable, rejects null values.
		if (user != null)
			info.put("user", user);
		if (password != null)
			info.put("password", password);
		Db2PooledConnection newConn = new Db2PooledConnection(
				new Db2Connection(Db2DataSource.driver, this.getURL(), info, null), maxStmt);

		traceOutThread("returned PooledConnection " + newConn);

		return newConn;
	}

	/**
	 * Used within the context of Naming and Directory Interface.
	 */
	public Reference getReference() throws NamingException {

		traceOutThread("getReference()");

		return new Reference("hit.db2.Db2ConnectionPoolDataSource", new StringRefAddr("ref", getAllValues()),
				"hit.db2.Db2ConnectionPoolDataSource", null);

	}

	protected void setMaxStmt(int maxStmt) {
		this.maxStmt = maxStmt;
	}

}
