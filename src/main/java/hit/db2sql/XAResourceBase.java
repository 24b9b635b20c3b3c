/*
 * Holds the state and helpers that every XA resource here shares: one static Hashtable mapping
 * each XID to its branch object, visible to all instances, plus a resource manager ID taken from a
 * global counter in the constructor. The XAResource methods that carry no logic here return 0,
 * null, false or nothing, and a subclass such as Db2XAResource supplies the real work. Branch
 * lookup goes through Hashtable and so through the Xid's own equals and hashCode, while sameXid
 * compares format ID and bytes.
 */
package hit.db2sql;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class implements the interface javax.transaction.xa.XAResource.
 */
public class XAResourceBase implements XAResource {

    // Map of Xid -> branch
    static Hashtable contextsByXid = new Hashtable();
    /**
     * Guards nextResourceManagerId so that constructors running at the same time each take a
     * distinct value.
     */
    static Object idLock = new Object();
    /**
     * Each new resource takes the current value and increments it, so IDs rise by one per
     * instance.
     */
    static int nextResourceManagerId = 40961;

    /**
     * Static branch log shared by all instances; while it is null, ensureNotActive treats every
     * XID as not logged.
     */
    static BranchLogEntry[] branches = null;
    int reserved = 0;

    Db2Connection environment;

    /*
     * Resource manager ID, compared by isSameRM
     */
    int rmId;

    /**
     * XID bound to this resource by a new start; the subclass compares incoming XIDs against it to
     * pick the default branch.
     */
    Xid currentXid = null;
    XaBranchBase defaultBranch = null;
    boolean rollbackOnly = false;

    public XAResourceBase(Db2Connection environment) throws Db2XaException {
        this.environment = environment;

        synchronized (idLock) {
            rmId = nextResourceManagerId++;

            if (environment.getTraceLevel() >= 5)
                environment.logTraceWithArgument("NEW RESOURCE MANAGER ID: "
                        + rmId, this);
        }
    }

    /**
     * Throws a heuristic completion exception if the given XID is recorded
     * in the branch log.
     */
    public synchronized void ensureNotActive(Xid xid) throws Db2XaException {
        if (branches == null)
            return;

        int branchIndex = indexOfBranch(branches, xid);
        if (branchIndex < 0)
            return;

        // A logged entry with state 31 reports a heuristic commit; any other logged state reports
        // a heuristic rollback.
        if (branches[branchIndex].state == 31)
            throw new Db2XaException(Db2XaException.XA_HEURCOM);
        throw new Db2XaException(Db2XaException.XA_HEURRB);
    }

    public void checkXid(Xid xid) throws Db2XaException {
        if (xid == null)
            throw new Db2XaException("[hitdb2] Null XID", Db2XaException.XAER_INVAL);
    }

    public void commit(Xid xid, boolean onePhase) throws Db2XaException {
    }

    /**
     * Equal only when format ID, global transaction ID and branch qualifier all match by content;
     * a null on either side gives false, so two null XIDs never count as the same.
     */
    public static boolean sameXid(Xid xid1, Xid xid2) {
        if (xid1 == null || xid2 == null)
            return false;

        if (xid1.getFormatId() != xid2.getFormatId())
            return false;

        byte[] gtid1 = xid1.getGlobalTransactionId();
        byte[] gtid2 = xid2.getGlobalTransactionId();

        if (!Db2Util.bytesEqual(gtid1, gtid2))
            return false;

        byte[] bq1 = xid1.getBranchQualifier();
        byte[] bq2 = xid2.getBranchQualifier();

        if (!Db2Util.bytesEqual(bq1, bq2))
            return false;

        return true;
    }

    /**
     * A null array, an empty array, or an array whose every slot is null all give true.
     */
    static synchronized boolean allNull(Object[] ary) {
        if (ary == null)
            return true;

        for (int i = 0; i < ary.length; i++)
            if (ary[i] != null)
                return false;

        return true;
    }

    public void end(Xid xid, int flags) throws Db2XaException {
    }

    /**
     * Linear scan that skips null slots and returns the first match by content, or -1 when the set
     * or the XID is null or nothing matches.
     */
    static synchronized int indexOfBranch(BranchLogEntry[] set, Xid xid) {
        if (set == null || xid == null)
            return -1;

        for (int i = 0; i < set.length; i++)
            if (set[i] != null)
                if (sameXid(set[i].xid, xid))
                    return i;

        return -1;
    }

    public synchronized void forget(Xid xid) throws Db2XaException {
    }

    /**
     * Only exact single values match, so a combined value such as TMSTARTRSCAN | TMENDRSCAN, or
     * any unknown value, gives an empty name.
     */
    public static String flagName(int flag) {
        switch (flag) {
        case XAResource.TMNOFLAGS:
            return "TMNOFLAGS";
        case XAResource.TMRESUME:
            return "TMRESUME";
        case XAResource.TMSUCCESS:
            return "TMSUCCESS";
        case XAResource.TMSUSPEND:
            return "TMSUSPEND";
        case XAResource.TMFAIL:
            return "TMFAIL";
        case XAResource.TMJOIN:
            return "TMJOIN";
        case XAResource.TMONEPHASE:
            return "TMONEPHASE";
        case XAResource.TMENDRSCAN:
            return "TMENDRSCAN";
        case XAResource.TMSTARTRSCAN:
            return "TMSTARTRSCAN";
        default:
            return "";
        }
    }

    /**
     * Hashtable.get matches by the key's equals and hashCode, not by sameXid, so it can differ
     * from hasBranch for an XID of another Xid class.
     */
    static XaBranchBase findBranch(Xid xid) {
        return (XaBranchBase) contextsByXid.get(xid);
    }

    public int getTransactionTimeout() throws Db2XaException {
        return 0;
    }

    /**
     * Scans every key and compares by content with sameXid, so the cost grows with the number of
     * registered branches.
     */
    static boolean hasBranch(Xid xid) {
        Enumeration enumerator = contextsByXid.keys();
        while (enumerator.hasMoreElements())
            if (sameXid((Xid) enumerator.nextElement(), xid))
                return true;
        return false;
    }

    public boolean isSameRM(XAResource resource) throws Db2XaException {
        if (environment.getTraceLevel() >= 2)
            environment.logTraceWithArgument("isSameRM(" + resource + ")", this);

        if (resource == null)
            return false;

        if (!(resource instanceof XAResourceBase))
            return false;

        if (environment.getTraceLevel() >= 5)
            environment.logTraceWithArgument(((XAResourceBase) resource).rmId
                    + " = " + this.rmId + " ?", this);

        return ((XAResourceBase) resource).rmId == this.rmId;
    }

    public int prepare(Xid xid) throws Db2XaException {
        return 0;
    }

    /**
     * Replaces any branch already stored under an equal key; Hashtable rejects a null key or a
     * null value with NullPointerException.
     */
    static void registerBranch(Xid xid, XaBranchBase context) {
        contextsByXid.put(xid, context);
    }

    public Xid[] recover(int flags) throws Db2XaException {
        return null;
    }

    static void unregisterBranch(Xid xid) {
        contextsByXid.remove(xid);
    }

    public void rollback(Xid xid) throws Db2XaException {
    }

    public boolean setTransactionTimeout(int seconds) throws Db2XaException {
        if (environment.getTraceLevel() >= 2)
            environment.logTraceWithArgument(
                    "setTransactionTimeout() always returns false", this);

        return false;
    }

    public void start(Xid xid, int flags) throws Db2XaException {
    }

    public String toString() {
        return this.getClass().getName() + "[ResMgrID=" + this.rmId + "]";
    }

    /**
     * Builds the text shown in trace lines: format ID, then the global transaction ID and branch
     * qualifier in hex, joined by dashes.
     */
    public static String xidToString(Xid xid) {
        if (xid == null)
            return "[Null XID]";
        else
            return "[XID " + xid.getFormatId() + "-"
                    + Db2Util.bytesToHexString(xid.getGlobalTransactionId())
                    + "-" + Db2Util.bytesToHexString(xid.getBranchQualifier())
                    + "]";
    }

}
