/*
 * Implements the XA resource entry points over one default branch plus branches registered by XID.
 * Each call traces, checks the XID, takes the default branch when the XID equals currentXid and
 * otherwise looks it up with findBranch, checks that branch's state and the flags, then delegates
 * to it. start moves a branch to 1, end to 2 or 11, prepare leaves it at 4 or finishes a read-only
 * one, and commit or rollback reset it to 0 and unregister it; a TMFAIL end sets rollbackOnly,
 * which blocks prepare and commit. recover reads the XA log into branches, which forget clears
 * entry by entry.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

// Branch states used here: 0 idle, 1 started, 2 ended, 4 prepared, 11 suspended
public class Db2XaResource2 extends XAResourceBase
	{	public Db2XaResource2(Db2Connection con) throws Db2XaException
		{	super(con);
			try
			{	this.defaultBranch=new Db2DrdaXaConnection(this);
			}
			catch (SQLException ex)
			{	throw new Db2XaException(ex);
			}
		}


	/**
	 * One-phase commit needs an ended branch (2), two-phase a prepared one (4); the rollback-only
	 * mark is checked before either state test.
	 */
	public void commit(Xid xid, boolean isOnePhase) throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"commit("+xidToString(xid)+", "+isOnePhase+")",this);
			checkXid(xid);
			ensureNotActive(xid);
			XaBranchBase branch;
			int state;

			if (sameXid(currentXid,xid))
			{	branch=defaultBranch;
				state=defaultBranch.state;
			}
			else
			{	branch=findBranch(xid);
				if (branch==null)
					throw new Db2XaException("[hitdb2] Unrecognized commit XID",XAException.XAER_NOTA);
				state=branch.state;
			}
			if (branch.resource.rollbackOnly)
				throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback ("+state+")",
						XAException.XAER_PROTO);
			if (state!=2 && state!=4)
				throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended or prepared ("
					+state+")",XAException.XAER_PROTO);
			if (isOnePhase && state!=2)
				throw new Db2XaException("[hitdb2] Invalid context for one phase commit ("+state+")",
					XAException.XAER_PROTO);
			if (!isOnePhase && state!=4)
				throw new Db2XaException("[hitdb2] Invalid context for commit ("+state+")",
					XAException.XAER_PROTO);

			// The finally block runs even when the branch commit throws, so a failed commit still
			// leaves the branch at 0, clears currentXid and unregisters it.
			try
			{	if (isOnePhase) branch.commitOnePhase(xid);
				else branch.commit(xid);
			}
			finally
			{	if (branch!=null)										// i.e. virgin transaction, new xid
				{	branch.state=0;
					branch.resource.currentXid=null;
				}
				unregisterBranch(xid);
				environment.setAllSectionsPrepared(true);
			}
		}


	/**
	 * Ending is accepted from started, ended or suspended, so ending twice does not fail;
	 * ensureNotActive is not called here.
	 */
	public void end(Xid xid, int flags) throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"end("+xidToString(xid)+", "+flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")",this);
			checkXid(xid);
			XaBranchBase branch;
			int state;

			if (sameXid(currentXid,xid))
			{	branch=defaultBranch;
				state=defaultBranch.state;
			}
			else
			{	branch=findBranch(xid);
				if (branch==null)
					throw new Db2XaException("[hitdb2] Unrecognized end XID",XAException.XAER_NOTA);
				state=branch.state;
			}
			if (state!=1 && state!=2 && state!=11)
				throw new Db2XaException("[hitdb2] Invalid context, transaction branch has not been started ("
						+state+")",XAException.XAER_PROTO);
			// currentXid is cleared by commit, rollback and read-only prepare, so a branch already
			// finished is rejected here.
			if (branch.resource.currentXid==null)
				throw new Db2XaException("[hitdb2] Invalid context, no XID associated with this resource",
					XAException.XAER_PROTO);
			// Only these exact values pass, so a combination such as TMSUCCESS|TMFAIL is rejected
			// and each bit test below matches one flag.
			if (flags!=XAResource.TMSUCCESS && flags!=XAResource.TMFAIL && flags!=XAResource.TMSUSPEND)
				throw new Db2XaException("[hitdb2] Invalid end flags 0x"+Db2Util.intToHex(flags)
					+", valid: TMSUCCESS, TMFAIL or TMSUSPEND",XAException.XAER_INVAL);
			branch.end(xid,flags);
			branch.state=((flags&XAResource.TMSUSPEND)!=0) ? 11 : 2;
			// Kept until a new branch starts, so a later TMSUCCESS end of a joined branch leaves
			// the mark of an earlier TMFAIL.
			branch.resource.rollbackOnly|=((flags&XAResource.TMFAIL)!=0);
			if (branch.resource.rollbackOnly && environment.getTraceLevel()>=3)
					environment.logTraceWithArgument("Mark transaction branch for rollback only",this);
		}


	/**
	 * Works only on the branches array that recover fills.
	 */
	public synchronized void forget(Xid xid) throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"forget("+xidToString(xid)+")",this);
			checkXid(xid);
			if (branches==null) throw new Db2XaException("[hitdb2] Invalid forget XID",XAException.XAER_NOTA);
			int index=indexOfBranch(branches,xid);
			if (index<0) throw new Db2XaException("[hitdb2] Invalid forget XID",XAException.XAER_NOTA);
			int oldstate=branches[index].state;
			// State 0 is set before the log write, so if writeRecord fails the in-memory entry is
			// already 0 but stays in the array.
			branches[index].state=0;
			try
			{	XaLog.writeRecord(branches[index]);
			}
			catch (IOException ex)
			{	throw new Db2XaException("[hitdb2] Error updating log file. "+ex);
			}
			if (environment.getTraceLevel()>=5)
				environment.logTrace("FORGOT "+branches[index].xid);
			// Slots are nulled rather than removed: with two entries, forgetting the first gives
			// [null, b], forgetting the second drops the array, and a further forget gets
			// XAER_NOTA.
			branches[index]=null;
			if (allNull(branches)) branches=null;
		}


	/**
	 * Timeouts are not supported: this reports 0 and setTransactionTimeout refuses every value.
	 */
	public int getTransactionTimeout()
		throws Db2XaException
		{	if (environment.getTraceLevel()>=5) environment.logTraceWithArgument(
					"getTransactionTimeout returns 0",this);
			return 0;
		}


	public boolean isSameRM(javax.transaction.xa.XAResource otherXa) throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"isSameRM("+otherXa+")",this);
			if (otherXa==null) return false;
			if (!(otherXa instanceof Db2XaResource2)) return false;
			if (environment.getTraceLevel()>=5) environment.logTraceWithArgument(
					((Db2XaResource2)otherXa).rmId+" = "+rmId+" ?",this);
			// Only another Db2XaResource2 with the same rmId counts as the same resource manager.
			return (((Db2XaResource2)otherXa).rmId==rmId);
		}


	/**
	 * Only an ended branch (2) without a rollback-only mark may be prepared.
	 */
	public int prepare(Xid xid) throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"prepare("+xidToString(xid)+")",this);
			checkXid(xid);
			ensureNotActive(xid);
			XaBranchBase branch;
			int ret,state;

			if (sameXid(currentXid,xid))
			{	branch=defaultBranch;
				state=defaultBranch.state;
			}
			else
			{	branch=findBranch(xid);
				if (branch==null)
					throw new Db2XaException("[hitdb2] Unrecognized prepare XID",XAException.XAER_NOTA);
				state=branch.state;
			}
			if (state!=2)
				throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended ("
						+state+")",XAException.XAER_PROTO);
			if (branch.resource.rollbackOnly)
					throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback ("
						+state+")",XAException.XAER_PROTO);
			ret= branch.prepare(xid);
			// A read-only branch is finished now and gets no commit, so it is released here; on
			// XA_OK it stays registered at state 4, set by the branch's prepare.
			if (ret==XAResource.XA_RDONLY)
			{	if (environment.getTraceLevel()>=3) environment.logTraceWithArgument(
						"XA_RDONLY: "+ret,this);
				branch.resource.currentXid=null;
				unregisterBranch(xid);
				environment.setAllSectionsPrepared(true);
			}
			if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"prepare() returned "+ret,this);
			return ret;
		}


	public Xid[] recover(int flag)
		throws Db2XaException
		{	if (environment.getTraceLevel()>=2)
			{	environment.logTraceWithArgument(
					"recover("+flag+")",this);
				environment.logTraceWithArgument(
					"recover("+flagName(flag)+" - 0x"+Db2Util.intToHex(flag)+")",this);
			}
			// Resync runs only for exactly one scan flag; a combined TMSTARTRSCAN|TMENDRSCAN
			// equals neither and skips it.
			if ( flag==XAResource.TMSTARTRSCAN || flag==XAResource.TMENDRSCAN)
			{	// Resync box resolved transactions
				BranchLogEntry[] records=null;
				try
				{	records=XaLog.listIncomplete();
				}
				catch (IOException ex)
				{	throw new Db2XaException(ex);
				}
				if (records!=null) for (int i=0; i<records.length; i++)
				{	if (!hasBranch(records[i].xid))		// not yet resolved
					try				// resync
					{	if (environment.getTraceLevel()>=5)
						{	environment.logTraceWithArgument(
								"RESYNC ATTEMPT "+xidToString(records[i].xid),this);
							environment.logTraceWithArgument(
								"RESYNC TO "+records[i].serverInfo.getHostAddress()+":"+
									records[i].serverInfo.getPort(),this);
						}
						ConnectionImpl c=new ConnectionImpl(environment,
								records[i].serverInfo.getHostAddress(), records[i].serverInfo.getPort());
						// branches whose commit request was already sent (5, 21) resync with type 2
						int type= ((records[i].state==21 || records[i].state==5)
								? 2 : 1);
						int serverState= c.resyncUow(type,
							records[i].uowId,records[i].clientInfo,records[i].serverInfo);
							// Hier also passende Rollback/Commmit-Loesung durchfuehren!
						records[i].state=(serverState==2)
							? 31 : 30;
						XaLog.writeRecord(records[i]);
					}
					catch (java.io.IOException ex)
					{	throw new Db2XaException("[hitdb2]"+ex);
					}
			}	}
			// On WAS, TMNOFLAGS returns null and any other flag lists the log; elsewhere
			// TMSTARTRSCAN returns null, only TMNOFLAGS or TMENDRSCAN list it, and other flags
			// throw XAER_INVAL.
			if (environment.isWas())
			{	if (flag==XAResource.TMNOFLAGS)
					return null;
			}
			else
			{	if (flag==XAResource.TMSTARTRSCAN)
					return null;
			}
			if (flag!=XAResource.TMNOFLAGS && flag!=XAResource.TMENDRSCAN && !environment.isWas())
				throw new Db2XaException("[hitdb2] Invalid flag "+flag,XAException.XAER_INVAL);
			// Scan fuer aufgetretene Transaktionen beginnen
			try
			{	branches=XaLog.listRecovery();
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
			// listRecovery replaces the branches array that forget uses; when it finds nothing,
			// null is returned rather than an empty array.
			if (branches==null)
			{	environment.logTraceWithArgument("NO TRANSACTION TO BE RECOVERED",this);
				return null;
			}
			environment.logTraceWithArgument("FOUND "+branches.length+
					" TRANSACTIONS IN HEURISTIC STATE",this);
			Xid[] trans=new Xid[branches.length];
			for (int i=0; i<branches.length; i++) trans[i]=branches[i].xid;
			return trans;
		}


	/**
	 * Accepts ended or prepared branches; unlike commit it does not check the rollback-only mark,
	 * so a branch ended with TMFAIL can be rolled back.
	 */
	public void rollback(Xid xid) throws Db2XaException
		{	if (environment.getTraceLevel()>=2)
				environment.logTraceWithArgument(
					"rollback("+xidToString(xid)+")",this);
			checkXid(xid);
			ensureNotActive(xid);
			XaBranchBase branch;
			int state;

			if (sameXid(currentXid,xid))
			{	branch=defaultBranch;
				state=defaultBranch.state;
			}
			else
			{	branch=findBranch(xid);
				if (branch==null)
					throw new Db2XaException("[hitdb2] Unrecognized rollback XID",XAException.XAER_NOTA);
				state=branch.state;
			}
			if (state!=2 && state!=4)
					throw new Db2XaException(
					"[hitdb2] Invalid context, transaction has not been ended or prepared ("+state+")",
					XAException.XAER_PROTO);

			// As in commit, the branch is reset and unregistered even when the branch rollback
			// throws; this path also marks all sections available.
			try
			{	branch.rollback(xid);
			}
			finally
			{	if (branch!=null)											// i.e. virgin transaction, new xid
				{	branch.state=0;
					branch.resource.currentXid=null;
				}
				unregisterBranch(xid);
				environment.setAllSectionsPrepared(true);
				environment.setAllSectionsAvailable(true);
			}
		}


	public boolean setTransactionTimeout(int sec)
		throws Db2XaException
		{	if (environment.getTraceLevel()>=2) environment.logTraceWithArgument(
					"setTransactionTimeout() always returns false",this);
			return false;
		}


	/**
	 * TMNOFLAGS needs the default branch idle; TMRESUME and a TMJOIN of the current XID only move
	 * an existing branch back to 1 and send nothing; a TMJOIN of any other XID is handled like a
	 * new start when the default branch is idle.
	 */
	public void start(Xid xid, int flags) throws Db2XaException
		{	if (environment.getTraceLevel()>=2)
				environment.logTraceWithArgument(
					"start("+xidToString(xid)+", "+flagName(flags)+
						" - 0x"+Db2Util.intToHex(flags)+")",this);
			checkXid(xid);
			XaBranchBase branch=defaultBranch;
			if (flags==XAResource.TMNOFLAGS)
			{	if (branch.state!=0)
					throw new Db2XaException("[hitdb2] Invalid context, transaction was started already ("
						+branch.state+")",XAException.XAER_PROTO);
			} else
			if (flags==XAResource.TMRESUME)
			{	if (!sameXid(branch.resource.currentXid,xid))
				{	branch=findBranch(xid);
					if (branch==null) throw new Db2XaException("[hitdb2] Unrecognized start resume XID",
						XAException.XAER_NOTA);
				}
				// Resume works only on a suspended branch (11), found by XID when it is not the
				// current one.
				if (branch.state!=11)
					throw new Db2XaException("[hitdb2] Invalid context, transaction was not suspended ("
						+branch.state+")",XAException.XAER_PROTO);
				branch.state=1;
				return;
			} else
			if (flags==XAResource.TMJOIN)
			{	if (sameXid(branch.resource.currentXid,xid))
				{	if (branch.state!=11 && branch.state!=2)
					throw new Db2XaException("[hitdb2] Invalid context, transaction was not ended or suspended ("
					+branch.state+")",XAException.XAER_PROTO);
				branch.state=1;
				return;
				}
				else
				{	if (branch.state!=0)
						throw new Db2XaException("[hitdb2] Invalid context, transaction was started already (flags 0x"
						+Db2Util.intToHex(flags)+")"+" ("+branch.state+")",XAException.XAER_PROTO);
				}
			} // for all others
			else throw new Db2XaException("[hitdb2] Invalid start flags 0x"+Db2Util.intToHex(flags)+
					", valid: TMNOFLAGS",XAException.XAER_INVAL);
			// A new branch is refused with XAER_DUPID when its XID is already in the XA log or
			// registered.
			try
			{	if (XaLog.findRecordByXid(xid)>0 || hasBranch(xid))
					// gleiche Transaktion nochmals gestartet!
					throw new Db2XaException("[hitdb2] duplicate XID (flags 0x"+
							Db2Util.intToHex(flags)+")",XAException.XAER_DUPID);
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
			// The XID is bound before the branch start request. State 1, a cleared rollback-only
			// mark and registration follow only if that request succeeds.
			branch.resource.currentXid=xid;
			// The branch always receives flags 0, since join and resume have returned above.
			branch.start(xid,0);
			branch.state=1;
			branch.resource.rollbackOnly=false;
			registerBranch(xid,branch);
		}
	}
