// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): LOB locators, the
// LENGTH and SUBSTR sections 257-261 computed on a locator's value, LOB parameters from EXTDTA.
package hit.db2server;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** LOB values handed out as locators in rows, kept per session (each session is one thread). */
final class Lobs {
    static final int EXTDTA = 0x146C;
    private static final AtomicInteger LAST = new AtomicInteger();
    /** the session's LOB values by locator; CLOBs in UTF-8, the CCSID their columns announce */
    private static final ThreadLocal<Map<Integer, byte[]>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** A new locator for a Blob or Clob value read from Derby. */
    static int locator(Object lob) throws SQLException {
        byte[] v;
        if (lob instanceof Blob) v = ((Blob) lob).getBytes(1, (int) ((Blob) lob).length());
        else v = ((Clob) lob).getSubString(1, (int) ((Clob) lob).length()).getBytes(Ddm.charset(SqlData.UTF8));
        int locator = LAST.incrementAndGet();
        VALUES.get().put(locator, v);
        return locator;
    }

    /** The unit of work ended: its locators are freed, as DB2 frees them at commit and rollback. */
    static void endUow() {
        VALUES.get().clear();
    }

    /**
     * EXCSQLSTT on the LOB sections: 257-259 LENGTH(locator), 260 SUBSTR of a BLOB and 261 of a
     * CLOB (locator, position, length). The answer is an SQLDTARD, for SUBSTR with the bytes in an
     * EXTDTA. False for any other section.
     */
    static boolean execute(Ddm.Replies replies, int corr, int section, List<Ddm.Obj> objs) throws SQLException {
        if (section < 257 || section > 261) return false;
        byte[] d = Ddm.find(objs, Session.SQLDTA).param(0x147A).data;
        boolean substr = section >= 260;
        // the values end the FDODTA: locator, and for SUBSTR position and length
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(d, d.length - (substr ? 12 : 4), substr ? 12 : 4);
        int locator = in.getInt();
        byte[] v = VALUES.get().get(locator);
        if (v == null) throw new SQLException("locator " + locator + " is not valid", "0F001");
        if (substr) {
            int pos = in.getInt(), len = in.getInt();
            if (pos < 1 || len < 0 || pos - 1 + len > v.length)
                throw new SQLException("SUBSTR(" + pos + ", " + len + ") out of range", "22011");
            v = java.util.Arrays.copyOfRange(v, pos - 1, pos - 1 + len);
        }
        // one column (INTEGER, or the LOB with a 4-byte length), the SQLCA and the row group
        SqlData.Col col = new SqlData.Col();
        col.drda = substr ? (section == 260 ? 0xC8 : 0xCA) : 0x02;
        col.length = substr ? 0x8004 : 4;
        byte[] dsc = SqlData.qrydsc(new SqlData.Col[] { col });
        Ddm.Buf dta = new Ddm.Buf().u8(0xFF).u8(0).i32(v.length);
        replies.object(corr, Calls.SQLDTARD, new Ddm.Buf().field(0x0010, dsc).field(0x147A, dta).array());
        if (substr) replies.object(corr, EXTDTA, v);
        return true;
    }

    /**
     * The values of a command's EXTDTA objects, in the order of its LOB parameters. On v8 each value
     * follows a null-indicator byte (0xFF: NULL, given as null).
     */
    static Iterator<byte[]> extdta(List<Ddm.Obj> objs, boolean v8) {
        List<byte[]> list = new ArrayList<>();
        for (Ddm.Obj o : objs) {
            if (o.cp != EXTDTA) continue;
            if (!v8) list.add(o.data);
            else list.add((o.data[0] & 0xFF) == 0xFF ? null : java.util.Arrays.copyOfRange(o.data, 1, o.data.length));
        }
        return list.iterator();
    }

    /** A BLOB (bytes) or CLOB (text in ccsid) parameter of length n; its bytes are the next EXTDTA value. */
    static Object param(int type, int n, Iterator<byte[]> extdta, int ccsid) {
        byte[] v = n == 0 ? new byte[0] : extdta.next();
        return v == null || (type & ~1) == 0xC8 ? v : new String(v, Ddm.charset(ccsid));
    }
}
