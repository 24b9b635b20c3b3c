package hit.db2sql;

import java.sql.SQLException;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class implements the interface javax.transaction.xa.XAResource.
 *
 * Branch states: 0 none, 1 active, 2 idle (ended), 4 prepared, 11 suspended.
 */
public class Db2XAResource extends XAResourceBase {

   /**
    * Constructor for Db2XAResource.
    * @throws Db2XaException
    */
   public Db2XAResource(Db2Connection environment) throws Db2XaException {
      // The superclass assigns rmId and environment before the default branch is built, so the
      // branch sees a set-up resource.
      super(environment);

      try {
         this.defaultBranch = new Db2XaBranch(this);
      } catch (SQLException e) {
         // An SQLException from building the branch is wrapped so the constructor only throws
         // Db2XaException.
         throw new Db2XaException(e);
      }
   }

   /**
    * Commits a transaction branch.
    *
    * @param xid The <strong>Xid</strong> to be committed
    * @param onePhase <strong>true</strong> for a one phase commit of an ended branch,
    *        <strong>false</strong> for the commit of a prepared branch
    * 
    * @throws Db2XaException if the XID is null, the branch is in an invalid state
    *        or the commit fails
    */
   public void commit(javax.transaction.xa.Xid xid, boolean onePhase) throws Db2XaException {

      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("commit(" + xidToString(xid) + ", " + onePhase + ")", this);

      checkXid(xid);

      XaBranchBase branch = null;
      boolean is_xid_valid = true;

      // The XID bound to this resource uses the default branch
      if (sameXid(this.currentXid, xid))
         branch = this.defaultBranch;
      else if ((branch = findBranch(xid)) == null) {
         is_xid_valid = false;
         branch = this.defaultBranch; // Unknown xid: use the default branch without state checks
      }

      if (is_xid_valid) {
         // rollbackOnly is set by end(TMFAIL) and by a read-only prepare. Such a branch can only
         // be rolled back.
         if (branch.resource.rollbackOnly)
            throw new Db2XaException(
                   "[hitdb2] Invalid context, XID was marked for rollback ("
                          + branch.state + ")", Db2XaException.XAER_PROTO);

         // A one phase commit is accepted only from ended (2), a two phase commit only from
         // prepared (4). For example, state 4 with onePhase true passes this test but is refused
         // just below.
         if (branch.state != 2
                && branch.state != 4)
            throw new Db2XaException(
                   "[hitdb2] Invalid context, transaction has not been ended or prepared ("
                          + branch.state + ")", Db2XaException.XAER_PROTO);

         if (onePhase && branch.state != 2)
            throw new Db2XaException(
                   "[hitdb2] Invalid context for one phase commit ("
                          + branch.state + ")", Db2XaException.XAER_PROTO);

         if (!onePhase && branch.state != 4)
            throw new Db2XaException("[hitdb2] Invalid context for commit ("
                   + branch.state + ")", Db2XaException.XAER_PROTO);
      }

      try {
         if (onePhase)
            branch.commitOnePhase(xid);
         else
            branch.commit(xid);
      } finally {
         // Runs even when the commit throws, so a failed commit leaves no registered branch and
         // the default branch back at state 0, ready for start(). An unknown XID leaves the
         // default branch to its own XID.
         if (is_xid_valid) {
            branch.state = 0;
            branch.resource.currentXid = null;
         }
         unregisterBranch(xid);

         environment.setAllSectionsPrepared(true);
      }
   }

   /**
    * Tells the resource manager to dissociate the resource manager instance from the given transaction branch.
    * 
    * @param xid The <strong>Xid</strong> that identifies the global transaction.
    * @param flags One of the following flags defined in <code>javax.transaction.xa.XAResource</code>
    *        <li><strong>TMFAIL</strong> - transaction was failed, mark for rollback
    *        <li><strong>TMSUCCESS</strong> - transaction branch completed successfully.
    *        <li><strong>TMSUSPEND</strong> - transaction branch will remain in suspended state.
    * 
    * @throws Db2XaException if the XID is unknown, the branch is in an invalid state or the flags are invalid
    */
   public void end(Xid xid, int flags) throws Db2XaException {

      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("end(" + xidToString(xid) + ", " + XAResourceBase.flagName(flags) + " - 0x" + Db2Util.intToHex(flags) + ")", this);

      checkXid(xid);

      XaBranchBase branch = null;

      // The XID bound to this resource uses the default branch
      if (sameXid(this.currentXid, xid))
         branch = this.defaultBranch;
      else if ((branch = findBranch(xid)) == null)
         throw new Db2XaException("[hitdb2] Unrecognized end XID", Db2XaException.XAER_NOTA);

      // A repeated end on an already ended (2) or suspended (11) branch is accepted and just sets
      // the state again.
      if (branch.state != 1
             && branch.state != 2
             && branch.state != 11)
         throw new Db2XaException(
                "[hitdb2] Invalid context, transaction branch has not been started ("
                       + branch.state + ")", Db2XaException.XAER_PROTO);

      if (branch.resource.currentXid == null)
         throw new Db2XaException(
                "[hitdb2] Invalid context, no XID associated with this resource",
                Db2XaException.XAER_PROTO);

      if (flags == XAResource.TMFAIL || flags == XAResource.TMSUCCESS || flags == XAResource.TMSUSPEND) {
         int actual_flags = flags;

         if (flags == XAResource.TMSUSPEND)
            actual_flags = XAResource.TMSUCCESS;

         // The branch is ended on the server, TMSUSPEND as TMSUCCESS, unless a success or
         // suspend finds it ended or suspended already. After TMFAIL the state is 0 and
         // rollbackOnly is set, so prepare and commit refuse the XID and only rollback is accepted.
         if (flags == XAResource.TMFAIL || (branch.state != 2 && branch.state != 11))
            branch.end(xid, actual_flags);
         if (flags == XAResource.TMFAIL) {
            branch.state = 0;
            branch.resource.rollbackOnly = true;
         } else if (flags == XAResource.TMSUSPEND)
            branch.state = 11;
         else
            branch.state = 2;
      } else
         throw new Db2XaException(
                "[hitdb2] Invalid end flags 0x" + Db2Util.intToHex(flags) + ", valid: TMSUCCESS, TMFAIL or TMSUSPEND",
                Db2XaException.XAER_INVAL);

      if (branch.resource.rollbackOnly && environment.getTraceLevel() >= 3)
         environment.logTraceWithArgument("Mark transaction branch for rollback only", this);
   }

   /**
    * Removes information about a transaction branch if it is heuristically completed.
    */
   public synchronized void forget(Xid xid) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("forget(" + xidToString(xid) + ")", this);

      checkXid(xid);

      // Always goes to the default branch, whichever resource the XID was registered under.
      defaultBranch.forget(xid);
   }

   /**
    * Returns the current transaction timeout value.
    */
   public int getTransactionTimeout() throws Db2XaException {
      if (environment.getTraceLevel() >= 5)
         environment.logTraceWithArgument("getTransactionTimeout returns 0",
                this);

      return 0;
   }

   public boolean isSameRM(XAResource resource) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("isSameRM(" + resource + ")", this);

      if (resource == null)
         return false;

      if (!(resource instanceof Db2XAResource))
         return false;

      if (environment.getTraceLevel() >= 5)
         environment.logTraceWithArgument(((Db2XAResource) resource).rmId
                + " = " + this.rmId + " ?", this);

      // Each instance draws its own rmId from a counter, so this is true only for the same
      // resource, as long as the counter has not wrapped.
      return ((Db2XAResource) resource).rmId == this.rmId;
   }

   /**
    * Prepares an ended transaction branch for commit.
    */
   public int prepare(Xid xid) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("prepare(" + xidToString(xid) + ")", this);

      checkXid(xid);

      XaBranchBase branch = null;

      // The XID bound to this resource uses the default branch
      if (sameXid(this.currentXid, xid))
         branch = this.defaultBranch;
      else if ((branch = findBranch(xid)) == null)
         throw new Db2XaException("[hitdb2] Unrecognized prepare XID",
                Db2XaException.XAER_NOTA);

      if (branch.resource.rollbackOnly)
         throw new Db2XaException(
                "[hitdb2] Invalid context, XID was marked for rollback ("
                       + branch.state + ")", Db2XaException.XAER_PROTO);

      if (branch.state != 2)
         throw new Db2XaException(
                "[hitdb2] Invalid context, transaction has not been ended ("
                       + branch.state + ")", Db2XaException.XAER_PROTO);

      int returnCode = branch.prepare(xid);

      // A read-only branch is finished here: it is unregistered and reset. A later commit or
      // rollback of this XID therefore takes the unknown-XID path on the default branch.
      if (returnCode == XAResource.XA_RDONLY) {
         if (environment.getTraceLevel() >= 3)
            environment.logTraceWithArgument("XA_RDONLY: " + returnCode, this);
         branch.resource.rollbackOnly = true;
         branch.state = 0;
         branch.resource.currentXid = null;

         unregisterBranch(xid);

         environment.setAllSectionsPrepared(true);
      }
      else
         branch.state = 4;

      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("prepare() returned " + returnCode,
                this);

      return returnCode;
   }

   public Xid[] recover(int flags) throws Db2XaException {
      if (environment.getTraceLevel() >= 2) {
         environment.logTraceWithArgument("recover(" + flags + ")", this);

         environment.logTraceWithArgument("recover("
                + XAResourceBase.flagName(flags) + " - 0x"
                + Db2Util.intToHex(flags) + ")", this);
      }

      // Unsupported scan flags yield null rather than an exception. TMSTARTRSCAN | TMENDRSCAN
      // is a whole scan in one call.
      if (flags != XAResource.TMSTARTRSCAN && flags != XAResource.TMENDRSCAN
             && flags != XAResource.TMNOFLAGS
             && flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
         return null;
      }

      return this.defaultBranch.recover(flags);
   }

   /**
    * Rollbacks a given transaction.
    */
   public void rollback(Xid xid) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("rollback(" + xidToString(xid) + ")", this);

      checkXid(xid);

      XaBranchBase branch = null;

      boolean is_xid_valid = true;

      // The XID bound to this resource uses the default branch
      if (sameXid(this.currentXid, xid))
         branch = this.defaultBranch;
      else if ((branch = findBranch(xid)) == null) {
         is_xid_valid = false;
         branch = defaultBranch; // Unknown xid: use the default branch without state checks
      }

      // Unless marked rollback-only, a known branch must be ended or prepared. A rollback-only
      // branch is accepted in state 0, which end(TMFAIL) leaves it in.
      if (is_xid_valid)
         if (!branch.resource.rollbackOnly
                && branch.state != 2
                && branch.state != 4)
            throw new Db2XaException(
                   "[hitdb2] Invalid context, transaction has not been ended or prepared ("
                          + branch.state + ")", Db2XaException.XAER_PROTO);

      try {
         // Sent for a branch ended with TMFAIL too: the server keeps it, with its locks, until it
         // is rolled back.
         branch.rollback(xid);
      } finally {
         // Cleanup runs even if the rollback throws, as in commit.
         if (is_xid_valid) {
            branch.state = 0;
            branch.resource.currentXid = null;
         }
         unregisterBranch(xid);

         environment.setAllSectionsPrepared(true);
         environment.setAllSectionsAvailable(true);
      }
   }

   /**
    * Transaction timeouts are not supported; always returns false.
    */
   public boolean setTransactionTimeout(int timeout) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument(
                "setTransactionTimeout() always returns false", this);

      return false;
   }

   /**
    * Start the work on a transaction branch.
    */
   public void start(Xid xid, int flags) throws Db2XaException {
      if (environment.getTraceLevel() >= 2)
         environment.logTraceWithArgument("start(" + xidToString(xid) + ", " + XAResourceBase.flagName(flags) + " - 0x" + Db2Util.intToHex(flags) + ")", this);

      checkXid(xid);

      XaBranchBase branch = this.defaultBranch;

      // TMJOIN is treated like TMNOFLAGS: both need the default branch idle (state 0), so a new
      // branch can start only once the previous one is committed, rolled back or failed.
      if (flags == XAResource.TMNOFLAGS || flags == XAResource.TMJOIN) {
         if (branch.state != 0)
            throw new Db2XaException("[hitdb2] Invalid context, transaction was started already (flags 0x" + Db2Util.intToHex(flags) + ")" + " (" + branch.state + ")", Db2XaException.XAER_PROTO);
      } else if (flags == XAResource.TMRESUME) {
         // A resumed XID that is not the current one must be found in the registry and must be
         // suspended (11).
         if (!sameXid(branch.resource.currentXid, xid)) {
            branch = findBranch(xid);
            if (branch == null)
               throw new Db2XaException("[hitdb2] Unrecognized start resume XID", Db2XaException.XAER_NOTA);
         }
         if (branch.state != 11)
            throw new Db2XaException("[hitdb2] Invalid context, transaction was not suspended (" + branch.state + ")", Db2XaException.XAER_PROTO);
      } else
         throw new Db2XaException("[hitdb2] Invalid start flags 0x" + Db2Util.intToHex(flags) + ", valid: TMNOFLAGS", Db2XaException.XAER_INVAL);

      // Resume does not change currentXid; it joins the branch that end(TMSUSPEND) ended on the
      // server. Only a new start binds the XID to the resource.
      if (flags != XAResource.TMRESUME) {
         branch.resource.currentXid = xid;
         branch.start(xid, flags);
      } else
         branch.start(xid, XAResource.TMJOIN);

      // Every accepted start clears rollbackOnly and (re)registers the XID. For a resume, put()
      // replaces the existing entry.
      branch.state = 1;
      branch.resource.rollbackOnly = false;
      registerBranch(xid, branch);
   }
}
