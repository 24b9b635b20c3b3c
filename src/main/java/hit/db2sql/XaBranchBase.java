/*
 * Holds a branch's state and its owning resource, and supplies no-op XA operations that
 * Db2XaBranch overrides to send requests to the server. release closes the inherited statement
 * streams and rewraps any I/O failure as an XA exception.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

/**
 * Base of the XA branch operations; the default operations do nothing.
 */
public class XaBranchBase extends Db2Statement {

	// 0 = no unit of work, 1 = started, 2 = ended, 4 = prepared, 11 = suspended
	int state = 0;
	XAResourceBase resource;
	UowId uowId;
	BranchLogEntry logEntry;

	public XaBranchBase(XAResourceBase resource) throws SQLException {
		super(resource.environment);
		this.resource = resource;
	}

	public void release() throws Db2XaException {
		try{
			super.closeStreams();
		}catch(IOException e){
			throw new Db2XaException(e);
		}
	}

	public void commitOnePhase(Xid xid) throws Db2XaException {}
	public void commit(Xid xid) throws Db2XaException {}
	public void end(Xid xid, int flags) throws Db2XaException {}
	public void forget(Xid xid) throws Db2XaException {}
	/**
	 * Returns 0, the value of XAResource.XA_OK, so Db2XaResource.prepare moves the branch to the
	 * prepared state.
	 */
	public int prepare(Xid xid) throws Db2XaException {return 0;}
	public Xid[] recover(int flags) throws Db2XaException {return null;}
	public void rollback(Xid xid) throws Db2XaException {}
	public void start(Xid xid, int flags) throws Db2XaException {}	
}
