// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): scrollable and
// updatable cursors of the v8 profile, on Derby's scrollable and updatable result sets.
package hit.db2server;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cursor attributes (SQLATTR), server-side scrolling (CNTQRY QRYSCRORN) and positioned statements. */
final class Scrolling {
    static final int SQLATTR = 0x2450, QRYROWNBR = 0x213D, QRYATTSCR = 0x2149, QRYATTUPD = 0x2150,
            QRYSCRORN = 0x2152, QRYRTNDTA = 0x2155, QRYROWSET = 0x2156;
    /** UPDATE/DELETE on a (three-part) table name WHERE CURRENT OF a cursor */
    private static final Pattern POSITIONED = Pattern.compile(
            "(?is)\\s*(UPDATE|DELETE\\s+FROM)\\s+(\\S+)(\\s(?:.*\\s)?WHERE\\s+CURRENT\\s+OF\\s+)(\\w+)\\s*");

    private Scrolling() {
    }

    /**
     * Derby's result set type and concurrency for the cursor attributes of PRPSQLSTT's SQLATTR
     * ("INSENSITIVE SCROLL", "SENSITIVE STATIC SCROLL FOR UPDATE", " FOR UPDATE"). Derby's
     * scrollable cursors are all insensitive.
     */
    static int[] cursorType(List<Ddm.Obj> objs, int ccsid) {
        Ddm.Obj o = Ddm.find(objs, SQLATTR);
        String attr = o == null ? "" : new String(o.data, 5, o.data.length - 6, Ddm.charset(ccsid)).toUpperCase();
        return new int[] { attr.contains("SCROLL") ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
                attr.contains("FOR UPDATE") ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY };
    }

    /**
     * A positioned UPDATE or DELETE names the cursor CURn of section n: it goes to Derby against
     * the name of that section's open Derby cursor (the statement's own package first), and a
     * three-part table name loses its first part (the catalog, which Derby does not name).
     */
    static String positioned(String sql, Map<String, Session.Section> sections, String key) {
        Matcher m = POSITIONED.matcher(sql);
        if (!m.matches() || !m.group(4).toUpperCase().startsWith("CUR")) return sql;
        String n = m.group(4).substring(3), pkg = key.substring(0, key.indexOf('#'));
        Session.Section cursor = sections.get(pkg + "#" + n);
        for (Map.Entry<String, Session.Section> e : sections.entrySet())
            if ((cursor == null || cursor.rs == null) && e.getKey().endsWith("#" + n)) cursor = e.getValue();
        if (cursor == null || cursor.rs == null) return sql; // Derby reports the unknown cursor
        String[] parts = m.group(2).split("\\.");
        String table = parts.length == 3 ? parts[1] + "." + parts[2] : m.group(2);
        try {
            return m.group(1) + " " + table + m.group(3) + "\"" + cursor.rs.getCursorName() + "\"";
        } catch (SQLException e) {
            return sql; // the cursor closed meanwhile: Derby reports it
        }
    }

    /** v8 OPNQRYRM: whether the cursor scrolls, and whether it updates (QRYATTUPD 4), from Derby's cursor. */
    static void attributes(Ddm.Buf rm, ResultSet rs, boolean v8) throws SQLException {
        if (!v8) return;
        rm.field(QRYATTSCR, new byte[] { (byte) (rs.getType() == ResultSet.TYPE_FORWARD_ONLY ? 0xF0 : 0xF1) });
        rm.field(QRYATTUPD, new byte[] { (byte) (rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE ? 4 : 1) });
    }

    /**
     * OPNQRY of a scrollable cursor: its first rowset (QRYROWSET rows). The cursor stays open at
     * its end, which a +100 SQLCA marks when the rowset is cut short. False for other cursors.
     */
    static boolean open(Session s, int corr, Ddm.Obj cmd, Session.Section sec) throws SQLException {
        if (sec.rs.getType() == ResultSet.TYPE_FORWARD_ONLY) return false;
        s.replies.object(corr, Session.QRYDTA, rows(s, sec.rs, sec.cols, rowset(cmd)));
        return true;
    }

    /**
     * CNTQRY with QRYSCRORN on a scrollable cursor: absolute (2) to QRYROWNBR, then a rowset of
     * rows, or none when QRYRTNDTA is false; after the last row (3), answered by a +100 SQLCA
     * whose SQLERRD(1) and SQLERRD(2) hold the result's row count. False without QRYSCRORN.
     */
    static boolean fetch(Session s, int corr, Ddm.Obj cmd, Session.Section sec) throws SQLException {
        Ddm.Obj orient = cmd.param(QRYSCRORN), rtn = cmd.param(QRYRTNDTA), nbr = cmd.param(QRYROWNBR);
        if (orient == null) return false;
        ResultSet rs = sec.rs;
        if (orient.u8() == 3) {
            int count = rs.last() ? rs.getRow() : 0;
            rs.afterLast();
            byte[] ca = SqlData.sqlca(100, "02000", null, 0, s.rdbName, s.server.prdid, true);
            ByteBuffer.wrap(ca).putInt(19, count).putInt(23, count); // SQLERRD(1), SQLERRD(2)
            s.replies.object(corr, Session.QRYDTA, ca);
            return true;
        }
        long row = nbr == null ? 1 : ByteBuffer.wrap(nbr.data).getLong();
        boolean on = rs.absolute((int) row);
        if (rtn != null && rtn.u8() == 0xF0) // positioned only: a null row
            s.replies.object(corr, Session.QRYDTA, on ? new byte[] { (byte) 0xFF, (byte) 0xFF }
                    : SqlData.endOfData(s.server.prdid, true));
        else
            s.replies.object(corr, Session.QRYDTA, rows(s, on ? rs : null, sec.cols, rowset(cmd)));
        return true;
    }

    /**
     * An updatable forward-only cursor sends one row at a time (fixed row protocol), so that
     * Derby's cursor stays on the row a positioned UPDATE or DELETE names.
     */
    static boolean fixedRow(ResultSet rs) {
        try {
            return rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;
        } catch (SQLException e) {
            return false;
        }
    }

    private static int rowset(Ddm.Obj cmd) {
        Ddm.Obj o = cmd.param(QRYROWSET);
        return o == null ? 1 : o.i32();
    }

    /** Up to n rows from the current one on (rs null: none), then +100 if the rows ran out. */
    private static byte[] rows(Session s, ResultSet rs, SqlData.Col[] cols, int n) throws SQLException {
        Ddm.Buf b = new Ddm.Buf();
        boolean first = rs != null && rs.getRow() > 0;
        for (int i = 0; i < n; i++) {
            if (rs == null || !(first || rs.next())) {
                b.bytes(SqlData.endOfData(s.server.prdid, true));
                break;
            }
            first = false;
            b.bytes(SqlData.row(rs, cols));
        }
        return b.array();
    }
}
