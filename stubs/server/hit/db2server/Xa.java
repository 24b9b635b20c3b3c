// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): the client's two XA
// dialects, SYNCCTL with XID and XAFLAGS (XAMGR) and the sync point SYNCCTL with UOWID and
// SYNCLOG, and the SYNCRSY resync, carried out on Derby's XA branches (EmbeddedXADataSource).
package hit.db2server;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.apache.derby.jdbc.EmbeddedXADataSource;

/** The XA serving of one session whose EXCSAT names the XA, sync point or resync manager. */
final class Xa {
    static final int SYNCCTL = 0x1055, SYNCRSY = 0x1069;
    static final int SYNCCRD = 0x1248, SYNCRRD = 0x126D, SYNCLOG = 0x106F, SYNCTYPE = 0x1187, XID = 0x1801,
            XAFLAGS = 0x1903, XARETVAL = 0x1904, PRPHRCLST = 0x1905, XIDCNT = 0x1906, UOWID = 0x11AA,
            UOWSTATE = 0x11AC, RSYNCTYP = 0x11EA;
    /** SYNCTYPEs: prepare, migrate, committed, rollback, request commit, forget, new UOW, migrated, end, recover */
    static final int PREPARE = 1, MIGRATE = 2, COMMITTED = 3, ROLLBACK = 4, REQ_COMMIT = 5, FORGET = 6,
            NEW_UOW = 9, MIGRATED = 10, END_UOW = 11, INDOUBT = 12;
    /** the format id of the Derby branch a UOWID names */
    private static final int UOW_FORMAT = 0x44524441;

    private final Db2StandInServer server;
    private final Ddm.Replies replies;
    private final Socket socket;
    private final boolean syncPoint;
    private XAResource res;
    /** sync point: the branch of the unit of work, and whether the session's connection is in it */
    private Xid uow;
    private boolean associated;

    /** A Derby branch id. */
    private record Id(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid {}

    private Xa(Db2StandInServer server, Ddm.Replies replies, Socket socket, boolean syncPoint) {
        this.server = server;
        this.replies = replies;
        this.socket = socket;
        this.syncPoint = syncPoint;
    }

    /** The XA serving of a session whose EXCSAT names XAMGR, SYNCPTMGR or RSYNCMGR, else null. */
    static Xa of(Ddm.Obj excsat, Ddm.Replies replies, Socket socket, Db2StandInServer server) {
        Ddm.Obj mgr = excsat.param(0x1404);
        boolean xa = false, syncPoint = false;
        for (int i = 0; mgr != null && i + 3 < mgr.data.length; i += 4) {
            int m = (mgr.data[i] & 0xFF) << 8 | mgr.data[i + 1] & 0xFF;
            xa |= m == 0x1C01 || m == 0x14C1;
            syncPoint |= m == 0x14C0;
        }
        return xa || syncPoint ? new Xa(server, replies, socket, syncPoint) : null;
    }

    /** The session's Derby connection: the logical connection of a Derby XA connection. */
    Connection open(String derbyUrl) throws SQLException {
        XAConnection xac = dataSource(derbyUrl).getXAConnection();
        res = xac.getXAResource();
        return xac.getConnection();
    }

    private static EmbeddedXADataSource dataSource(String derbyUrl) {
        EmbeddedXADataSource ds = new EmbeddedXADataSource();
        ds.setDatabaseName(derbyUrl.substring("jdbc:derby:".length(), derbyUrl.indexOf(';')));
        ds.setCreateDatabase("create");
        return ds;
    }

    /** After ACCRDBRM, a sync point server names its log: RDBNAM, LOGNAM, LOGTSTMP, CNNTKN, IPADDR, TCPHOST. */
    void accessed(int corr, String rdbName) {
        if (!syncPoint) return;
        byte[] ip = socket.getLocalAddress().getAddress();
        replies.object(corr, SYNCLOG, new Ddm.Buf().field(Session.RDBNAM, new Ddm.Buf().fixed(rdbName, 18, 500))
                .field(0x1184, new Ddm.Buf().fixed("DB2STANDIN", 18, 500))
                .strField(0x1185, String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", System.currentTimeMillis()))
                .field(0x1070, new Ddm.Buf().i32(socket.getPort()))
                .field(0x11E8, new Ddm.Buf().bytes(ip).u16(socket.getLocalPort()))
                .strField(0x11DD, socket.getLocalAddress().getHostAddress()).array());
    }

    void serve(int corr, Ddm.Obj cmd, List<Ddm.Obj> objs) {
        if (cmd.cp == SYNCRSY) resync(corr, cmd, objs);
        else if (syncPoint) syncPoint(corr, cmd.param(SYNCTYPE).u8(), cmd);
        else xaManager(corr, cmd);
    }

    /** XAMGR: each SYNCCTL is one call on the Derby XA resource, answered by its return value. */
    private void xaManager(int corr, Ddm.Obj cmd) {
        Ddm.Obj x = cmd.param(XID), f = cmd.param(XAFLAGS);
        Xid xid = null;
        if (x != null) {
            ByteBuffer b = ByteBuffer.wrap(x.data);
            int format = b.getInt();
            byte[] gtrid = new byte[b.getInt()], bqual = new byte[b.getInt()];
            b.get(gtrid).get(bqual);
            xid = new Id(format, gtrid, bqual);
        }
        int flags = f == null ? XAResource.TMNOFLAGS : f.i32(), rc = 0;
        Ddm.Buf reply = new Ddm.Buf();
        try {
            switch (cmd.param(SYNCTYPE).u8()) {
                case NEW_UOW: res.start(xid, flags); break;
                case END_UOW: res.end(xid, flags); break; // Derby answers a failed end XA_RBROLLBACK
                case PREPARE: rc = res.prepare(xid); break;
                case COMMITTED: res.commit(xid, flags == XAResource.TMONEPHASE); break;
                case ROLLBACK: res.rollback(xid); break;
                case FORGET: res.forget(xid); break;
                case INDOUBT: {
                    Xid[] list = res.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
                    Ddm.Buf xids = new Ddm.Buf().u16Field(XIDCNT, list.length);
                    for (Xid i : list)
                        xids.field(XID, new Ddm.Buf().i32(i.getFormatId()).i32(i.getGlobalTransactionId().length)
                                .i32(i.getBranchQualifier().length).bytes(i.getGlobalTransactionId())
                                .bytes(i.getBranchQualifier()));
                    reply.field(PRPHRCLST, xids);
                }
            }
        } catch (XAException e) {
            rc = e.errorCode;
        }
        replies.reply(corr, SYNCCRD, new Ddm.Buf().field(XARETVAL, new Ddm.Buf().i32(rc)).bytes(reply.array()));
    }

    /**
     * Sync point: new UOW starts the Derby branch its UOWID names and rollback ends it, both
     * unanswered; prepare, migrate, committed and request commit are answered with the SYNCTYPE
     * that follows (request commit or forget for a read-only branch, migrated, forget, committed),
     * or Derby's XA error code.
     */
    private void syncPoint(int corr, int type, Ddm.Obj cmd) {
        int next = 0;
        try {
            if (type == NEW_UOW) {
                uow = uow(cmd.param(UOWID).data);
                res.start(uow, XAResource.TMNOFLAGS);
                associated = true;
                return;
            }
            if (associated) res.end(uow, XAResource.TMSUCCESS);
            associated = false;
            switch (type) {
                case PREPARE: next = res.prepare(uow) == XAResource.XA_RDONLY ? FORGET : REQ_COMMIT; break;
                case MIGRATE: next = MIGRATED; break;
                case COMMITTED: res.commit(uow, false); next = FORGET; break;
                case REQ_COMMIT: res.commit(uow, true); next = COMMITTED; break;
                case ROLLBACK: res.rollback(uow); return;
            }
        } catch (XAException e) {
            if (type == NEW_UOW || type == ROLLBACK) return;
            replies.reply(corr, SYNCCRD, new Ddm.Buf().field(XARETVAL, new Ddm.Buf().i32(e.errorCode)));
            return;
        }
        replies.reply(corr, SYNCCRD, new Ddm.Buf().field(SYNCTYPE, new byte[] { (byte) next }));
    }

    /**
     * SYNCRSY: the requester names the unit of work and its state (2 commit was asked, else not),
     * then its own and this server's SYNCLOG; the server's RDBNAM picks the database, whose
     * in-doubt branch is committed or rolled back, and the state Derby reached is answered. A
     * branch Derby no longer holds ended as the requester says.
     */
    private void resync(int corr, Ddm.Obj cmd, List<Ddm.Obj> objs) {
        Ddm.Buf reply = new Ddm.Buf().field(RSYNCTYP, cmd.param(RSYNCTYP).data);
        Ddm.Obj id = cmd.param(UOWID);
        if (id != null) {
            int state = cmd.param(UOWSTATE).u8();
            Ddm.Obj log = objs.get(objs.size() - 1);
            String db = new String(log.param(Session.RDBNAM).data, Ddm.charset(500)).trim();
            XAConnection xac = null;
            try {
                xac = dataSource(server.derbyUrl(db)).getXAConnection();
                if (state == 2) xac.getXAResource().commit(uow(id.data), false);
                else xac.getXAResource().rollback(uow(id.data));
            } catch (XAException e) {
                if (e.errorCode != XAException.XAER_NOTA) state = 3 - state;
            } catch (SQLException e) {
                state = 3 - state;
            } finally {
                try {
                    if (xac != null) xac.close();
                } catch (SQLException e) {
                    // closed already
                }
            }
            reply.field(UOWID, id.data).field(UOWSTATE, new byte[] { (byte) state });
        }
        replies.reply(corr, SYNCRRD, reply);
    }

    /** The Derby branch of a UOWID (the same bytes in new UOW and resync). */
    private static Xid uow(byte[] uowid) {
        return new Id(UOW_FORMAT, uowid, new byte[] { 1 });
    }
}
