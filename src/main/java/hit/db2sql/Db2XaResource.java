package hit.db2sql;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Object of this class represent an object X/Open XA JTA interface.
 */
public class Db2XaResource extends XAResourceBase {

	/**
	 * Create a new Db2XaResource object for the given connection.
	 * 
	 * @param connection - the connection.
	 * @throws Db2XaException - on error.
	 */
	public Db2XaResource(Db2Connection connection) throws Db2XaException {
		super(connection);
		try{
			defaultBranch = new Db2XaBranch(this);
		}catch(SQLException e){
			throw new Db2XaException(e);
		}
	}

	/**
	 * Commit a specific transaction.
	 * 
	 * @param xid -the xid.
	 * @param onePhase - true for one phase commit algorithm.
	 * @throws Db2XaException - on error.
	 */
	public void commit(Xid xid, boolean onePhase) throws Db2XaException {

		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("commit("+XAResourceBase.xidToString(xid)
					+", "+onePhase+")", this);

		checkXid(xid);

		XaBranchBase target = null;
		boolean isKnownXid = true;
		// An XID that is neither current nor registered still goes to the server through the
		// default branch, with none of the state checks below.
		if (XAResourceBase.sameXid(currentXid, xid)) 
			target = this.defaultBranch;
		else if ((target = XAResourceBase.findBranch(xid)) == null) {
			isKnownXid = false;
			target = this.defaultBranch;
		}

		// One-phase commit requires the ended state (2) and two-phase commit requires the prepared
		// state (4). A branch marked rollback-only is refused either way.
		if (isKnownXid == true) {
			// Make sure no rollback only
			if (target.resource.rollbackOnly)
				throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback ("+target.state+")", XAException.XAER_PROTO);

			// Make sure has been ended or prepared
			if ((target.state != 2) && (target.state != 4))
				throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended or prepared ("
						+target.state+")", XAException.XAER_PROTO);

			// Make sure if onePhase != true then is prepared
			if ((onePhase == true) && (target.state != 2))
				throw new Db2XaException("[hitdb2] Invalid context for one phase commit ("+target.state+")", XAException.XAER_PROTO);
			if ((onePhase == false) && (target.state != 4))
				throw new Db2XaException("[hitdb2] Invalid context for commit ("+target.state+")", XAException.XAER_PROTO);
		}

		try {

			if (onePhase)
				target.commitOnePhase(xid);
			else
				target.commit(xid);

		} finally {
			// Cleanup runs even when the server call fails, so the branch is always unregistered
			// and the transaction ended. An unknown XID leaves the default branch to its own XID.
			if (isKnownXid) {
				target.state = 0;
				target.resource.currentXid = null;
			}
			XAResourceBase.unregisterBranch(xid);
			environment.setAllSectionsPrepared(true);
		}
	}

	/**
	 * End the association a RMID to transaction branch for the XID.
	 * @param xid - the xid.
	 * @param flags - the flags: 0x04000000 = TMSUCESS / 0x20000000 = TMFAIL / 0x02000000 = TMSUSPEND.
	 * @throws Db2XaException - on error.
	 */
	public void end(Xid xid, int flags) throws Db2XaException {

		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("end("+XAResourceBase.xidToString(xid)+", "+XAResourceBase.flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")", this);

		checkXid(xid);

		XaBranchBase target = null;
		if (XAResourceBase.sameXid(currentXid, xid)) 
			target = this.defaultBranch;
		else 
			if ((target = XAResourceBase.findBranch(xid)) == null)
				throw new Db2XaException("[hitdb2] Unrecognized end XID", XAException.XAER_NOTA);

		// Make sure that transaction is started, suspended or ended
		if ((target.state != 1) && (target.state != 2) && (target.state != 11))
			throw new Db2XaException("[hitdb2] Invalid context, transaction branch has not been started ("+target.state+")", XAException.XAER_PROTO);
		if (target.resource.currentXid == null)
			throw new Db2XaException("[hitdb2] Invalid context, no XID associated with this resource", XAException.XAER_PROTO);

		if ((flags != XAResource.TMSUCCESS) && (flags != XAResource.TMFAIL) && (flags != XAResource.TMSUSPEND))
			throw new Db2XaException("[hitdb2] Invalid end flags 0x"+Db2Util.intToHex(flags)+", valid: TMSUCCESS, TMFAIL or TMSUSPEND", XAException.XAER_INVAL);

		// Convert TMSUSPEND to TMSUCCESS for XA_END
		int endFlags = flags;
		// The server never receives TMSUSPEND. Suspension is tracked only locally, as state 11.
		if (flags == XAResource.TMSUSPEND)
			endFlags = XAResource.TMSUCCESS;

		// Send XA_END only on failure or when not yet ended or suspended
		if ((flags == XAResource.TMFAIL) || ((target.state != 2) && (target.state != 11))) {
			// XA_END goes to the server once per branch. A repeated success or suspend on an ended
			// or suspended branch only changes local state, while TMFAIL is always sent.
			target.end(xid, endFlags);
		}

		target.state = (flags == XAResource.TMSUSPEND) ? 11 : 2;
		// TMFAIL leaves state 0 and marks the resource rollback-only. Prepare and commit then fail
		// with XAER_PROTO, and only rollback is accepted.
		if (flags == XAResource.TMFAIL) {
			target.state = 0;
			target.resource.rollbackOnly = true;
		}
		if (target.resource.rollbackOnly && environment.getTraceLevel() >= 3)
			environment.logTraceWithArgument("Mark transaction branch for rollback only", this);
	}

	/**
	 * Forget the XID.
	 * @param xid - the xid.
	 * @throws Db2XaException - on error.
	 */
	public synchronized void forget(Xid xid) throws Db2XaException {
		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("forget("+XAResourceBase.xidToString(xid)+")", this);

		checkXid(xid);
		// Forget checks no local state and always uses the default branch.
		defaultBranch.forget(xid);
	}

	/**
	 * Get the transaction timeout value.
	 * @return the value.
	 * @throws Db2XaException - on error.
	 */ 
	public int getTransactionTimeout() throws Db2XaException {
		if (environment.getTraceLevel() >= 5)
			environment.logTraceWithArgument("getTransactionTimeout returns 0", this);
		// A timeout of 0 is always reported, since setTransactionTimeout never stores one.
		return 0;
	}

	/**
	 * Test if it is the same resource manager.
	 * @param xares - an XAResource.
	 * @return true if they are the same RM otherwise false.
	 * @throws Db2XaException - on error.
	 */
	public boolean isSameRM(XAResource xares) throws Db2XaException {
		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("isSameRM("+xares+")", this);

		if (xares == null)
			return false;
		if (!(xares instanceof Db2XaResource))
			return false;

		if (environment.getTraceLevel() >= 5)
			environment.logTraceWithArgument(((Db2XaResource)xares).rmId+" = "+rmId+" ?", this);
		// Only another Db2XaResource can match. The two are the same resource manager when their
		// rmId values are equal.
		return ((Db2XaResource)xares).rmId == this.rmId;
	}

	/**
	 * Prepare 2-phase commit for the XID.
	 * 
	 * @param xid - the xid.
	 * @return the result of the prepare.
	 * @throws Db2XaException - on error.
	 */
	public int prepare(Xid xid) throws Db2XaException {
		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("prepare("+XAResourceBase.xidToString(xid)+")", this);

		checkXid(xid);
		XaBranchBase target = null;
		if (XAResourceBase.sameXid(currentXid, xid)) 
			target = this.defaultBranch;
		else 
			if ((target = XAResourceBase.findBranch(xid)) == null)
				throw new Db2XaException("[hitdb2] Unrecognized prepare XID", XAException.XAER_NOTA);

		// Make sure no rollback only
		if (target.resource.rollbackOnly)
			throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback ("+target.state+")", XAException.XAER_PROTO);

		// Make sure has been ended
		if (target.state != 2)
			throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended ("+target.state+")", XAException.XAER_PROTO);

		// A read-only vote finishes the branch here because it gets no second phase. XA_OK moves
		// it to prepared (4); any other code from the server is raised by the branch.
		int rc = target.prepare(xid);

		// If prepare voted READONLY, remove XID from list
		if (rc == XAResource.XA_RDONLY) {
			if (environment.getTraceLevel() >= 3)
				environment.logTraceWithArgument("XA_RDONLY: "+rc, this);
			// The resource stays marked rollback-only until the next start.
			target.resource.rollbackOnly = true;
			target.state = 0;
			target.resource.currentXid = null;
			XAResourceBase.unregisterBranch(xid);
			environment.setAllSectionsPrepared(true);
		} else
			target.state = 4;

		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("prepare() returned "+rc, this);
		return rc;
	}

	/**
	 * Recover prepared XIDs.
	 * @param flags - the flags: XAResource.TMSTARTRSCAN, XAResource.TMENDRSCAN, XAResource.TMNOFLAGS.
	 * @return the array of XIDs. 
	 * @throws Db2XaException - on error.
	 */
	public Xid[] recover(int flags) throws Db2XaException {

		if (environment.getTraceLevel() >= 2) {
			environment.logTraceWithArgument("recover("+flags+")", this);
			environment.logTraceWithArgument("recover("+XAResourceBase.flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")", this);
		}

		// Flags must equal one of the three values or TMSTARTRSCAN | TMENDRSCAN (a whole scan in
		// one call); any other value returns null rather than an exception.
		if ((flags != XAResource.TMSTARTRSCAN) && (flags != XAResource.TMENDRSCAN) && (flags != XAResource.TMNOFLAGS)
				&& (flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)))
			return null;

		return defaultBranch.recover(flags);
	}

	/**
	 * Rollback a resource.
	 * @param xid - the xid.
	 * @throws Db2XaException - on error.
	 */
	public void rollback(Xid xid) throws Db2XaException {

		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("rollback("+XAResourceBase.xidToString(xid)+")", this);

		checkXid(xid);

		XaBranchBase target = null;

		boolean isKnownXid = true;
		if (XAResourceBase.sameXid(currentXid, xid)) 
			target = this.defaultBranch;
		else
			if ((target = XAResourceBase.findBranch(xid)) == null) {
				isKnownXid = false;
				target = this.defaultBranch;
			}

		// For a rollback-only resource the state check is skipped, so a branch ended with TMFAIL
		// (state 0) can still be rolled back.
		if ((isKnownXid == true) && (target.resource.rollbackOnly == false)) {
			// Make sure has been ended or prepared
			if ((target.state != 2) && (target.state != 4))
				throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended or prepared ("+target.state+")", XAException.XAER_PROTO);
		}

		try{
			// XA_ROLLBACK is sent for a branch ended with TMFAIL too: the server keeps it, with
			// its locks, until it is rolled back.
			target.rollback(xid);
		} finally {
			if (isKnownXid) {
				target.state = 0;
				target.resource.currentXid = null;
			}
			XAResourceBase.unregisterBranch(xid);
			environment.setAllSectionsPrepared(true);
			// Unlike commit, rollback also resets the transaction on the environment.
			environment.setAllSectionsAvailable(true);
		}
	}

	/**
	 * Set the transaction timeout value (not implemented).
	 * @param timeout - the new transaction timeout value in seconds.
	 * @return false (always).
	 * @throws Db2XaException - on failure.
	 */ 
	public boolean setTransactionTimeout(int timeout) throws Db2XaException {
		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("setTransactionTimeout() always returns false", this);
		return false;
	}

	/**
	 * Start work for XID on a specific transaction branch to associate with the RMID. 
	 * 
	 * @param xid - the xid.
	 * @param flags - the flags: 0 = TMNOFLAGS / 0x00200000 = TMJOIN / 0x08000000 = TMRESUME
	 * @throws Db2XaException - on error.
	 */
	public void start(Xid xid, int flags) throws Db2XaException {

		if (environment.getTraceLevel() >= 2)
			environment.logTraceWithArgument("start("+XAResourceBase.xidToString(xid)+
					", "+XAResourceBase.flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")", this);

		checkXid(xid);
		XaBranchBase target = this.defaultBranch;

		// New and joined starts both need the default branch idle (state 0). A resume instead
		// needs a suspended branch (11), looked up by XID unless it is the current one.
		if ((flags == XAResource.TMNOFLAGS) || (flags == XAResource.TMJOIN)) {
			// Make sure this XID has not been started already
			if (target.state != 0)
				throw new Db2XaException("[hitdb2] Invalid context, transaction was started already (flags 0x"+Db2Util.intToHex(flags)+") ("+target.state+")", XAException.XAER_PROTO);
		} else
			if ((flags == XAResource.TMRESUME)) {
				// Look up the branch unless it is the current one
				if (!(XAResourceBase.sameXid(target.resource.currentXid, xid))) {
					if ((target = XAResourceBase.findBranch(xid) ) == null)
						throw new Db2XaException("[hitdb2] Unrecognized start resume XID", XAException.XAER_NOTA);
				}
				// Make sure was suspended for this XID
				if (target.state != 11)
					throw new Db2XaException("[hitdb2] Invalid context, transaction was not suspended ("+target.state+")", XAException.XAER_PROTO);
			} else {
				throw new Db2XaException("[hitdb2] Invalid start flags 0x"+Db2Util.intToHex(flags)+", valid: TMNOFLAGS", XAException.XAER_INVAL);
			}

		// Convert TMRESUME to TMJOIN
		int flow = 0;
		// TMNOFLAGS and TMJOIN both go to the server as 0, and only a resume is sent as TMJOIN.
		if (flags == XAResource.TMRESUME)
			flow = XAResource.TMJOIN;

		// currentXid is set before the server call, so a failed start leaves it holding xid while
		// the state and the registry stay unchanged.
		target.resource.currentXid = xid;
		target.start(xid, flow);
		target.state = 1;
		// A new start clears any rollback-only mark left by an earlier TMFAIL.
		target.resource.rollbackOnly = false;
		XAResourceBase.registerBranch(xid, target);
	}
}
