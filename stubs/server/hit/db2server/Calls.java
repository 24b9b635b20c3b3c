// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): CALL through the bound
// sections 247/248 (EXCSQLSTT with PRCNAM), carried out as CALL proc(?, ...) on Derby.
package hit.db2server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers a CALL: SQLDTARD (one column per CALL argument, IN ones null) when OUTEXP asks for the
 * output, else SQLCARD; a procedure's DYNAMIC RESULT SETS go out as RSLSETRM (one PKGNAMCSN each,
 * which CNTQRY then names), SQLRSLRD, and per result set OPNQRYRM, SQLCINRD and QRYDSC. Their rows
 * are fetched with CNTQRY from sections numbered callSection * 100 + n. v8 also runs a CALL
 * prepared on an ordinary section (Statement.execute("CALL ...") and prepareCall).
 */
final class Calls {
    static final int PRCNAM = 0x2138, OUTEXP = 0x2111, PKGSNLST = 0x2139;
    static final int RSLSETRM = 0x2219, SQLCINRD = 0x240B, SQLRSLRD = 0x240E, SQLDTARD = 0x2413;

    private final Ddm.Replies replies;
    private final Map<String, Session.Section> sections;
    /** Derby's statement of the last CALL in each "package#section", kept while its result sets are read */
    private final Map<String, CallableStatement> open = new HashMap<>();
    /** QRYINSIDs of the result sets' queries (v8) */
    private long instances;

    Calls(Ddm.Replies replies, Map<String, Session.Section> sections) {
        this.replies = replies;
        this.sections = sections;
    }

    void call(int corr, Ddm.Obj cmd, String pkg, List<Ddm.Obj> objs, Connection db, Db2StandInServer server,
            String rdbName, int ccsid) throws SQLException {
        byte[] csn = cmd.param(Session.PKGNAMCSN).data;
        int section = Session.section(csn);
        String bound = server.packages.get(pkg).sections.get(section);
        if (bound == null || !bound.startsWith("CALL :H")) { // not a section bound for CALL
            replies.object(corr, Session.SQLCARD, SqlData.sqlca(-514, "26501", "section " + section + " is not a CALL section",
                    0, rdbName, server.prdid, server.v8));
            return;
        }
        CallableStatement old = open.remove(pkg + "#" + section);
        if (old != null) old.close();

        Ddm.Obj sqldta = Ddm.find(objs, Session.SQLDTA);
        int n = sqldta == null ? 0 : SqlData.types(sqldta.param(0x0010)).size();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) marks.append(i == 0 ? "?" : ", ?");
        CallableStatement cs;
        try {
            cs = db.prepareCall("CALL " + cmd.param(PRCNAM).str().trim() + "(" + marks + ")");
        } catch (SQLException e) { // an unknown procedure: -440
            replies.object(corr, Session.SQLCARD, SqlData.sqlca(e, rdbName, server.prdid, server.v8));
            return;
        }
        open.put(pkg + "#" + section, cs);
        Ddm.Obj outexp = cmd.param(OUTEXP);
        run(corr, csn, pkg, cs, objs, outexp != null && outexp.u8() == 0xF1, server, rdbName, ccsid);
    }

    /** True for a section whose text is a CALL (prepared with prepareCall), which EXCSQLSTT runs here (v8). */
    static boolean prepared(Session.Section sec) {
        return sec != null && sec.ps instanceof CallableStatement;
    }

    /**
     * v8: EXCSQLSTT of a section prepared from CALL text. No OUTEXP comes; the OUT values go back
     * whenever the procedure has OUT or INOUT parameters.
     */
    void callPrepared(int corr, Ddm.Obj cmd, String pkg, Session.Section sec, List<Ddm.Obj> objs,
            Db2StandInServer server, String rdbName, int ccsid) throws SQLException {
        run(corr, cmd.param(Session.PKGNAMCSN).data, pkg, (CallableStatement) sec.ps, objs, null,
                server, rdbName, ccsid);
    }

    /**
     * Runs cs with the values of the SQLDTA and EXTDTAs and answers: RSLSETRM, SQLDTARD (outexp; null: when there
     * are OUT or INOUT parameters) or SQLCARD, SQLRSLRD, then per result set OPNQRYRM (v8: with its
     * QRYINSID), SQLCINRD and QRYDSC.
     */
    private void run(int corr, byte[] csn, String pkg, CallableStatement cs, List<Ddm.Obj> objs, Boolean outexp,
            Db2StandInServer server, String rdbName, int ccsid) throws SQLException {
        int section = Session.section(csn);
        for (int i = 1; sections.remove(pkg + "#" + (section * 100 + i)) != null; i++) { /* closed with the statement */ }
        ParameterMetaData md = cs.getParameterMetaData();
        int n = md.getParameterCount();
        int[] modes = new int[n];
        SqlData.Col[] cols = new SqlData.Col[n];
        List<ResultSet> sets = new ArrayList<>();
        try {
            for (int i = 1; i <= n; i++) {
                modes[i - 1] = md.getParameterMode(i);
                cols[i - 1] = SqlData.col(md.getParameterType(i), md.getPrecision(i), md.getScale(i), true);
                if (modes[i - 1] != ParameterMetaData.parameterModeIn)
                    cs.registerOutParameter(i, md.getParameterType(i), md.getScale(i));
                if (outexp == null && modes[i - 1] != ParameterMetaData.parameterModeIn) outexp = true;
            }
            SqlData.bind(inputs(cs, modes), Ddm.find(objs, Session.SQLDTA), ccsid, Lobs.extdta(objs, server.v8));
            for (boolean rs = cs.execute(); rs; rs = cs.getMoreResults(Statement.KEEP_CURRENT_RESULT))
                sets.add(cs.getResultSet());
        } catch (SQLException e) {
            replies.object(corr, Session.SQLCARD, SqlData.sqlca(e, rdbName, server.prdid, server.v8));
            return;
        }

        if (!sets.isEmpty()) {
            Ddm.Buf list = new Ddm.Buf();
            for (int i = 1; i <= sets.size(); i++) {
                byte[] rsCsn = csn.clone();
                rsCsn[csn.length - 2] = (byte) ((section * 100 + i) >> 8);
                rsCsn[csn.length - 1] = (byte) (section * 100 + i);
                list.field(Session.PKGNAMCSN, rsCsn);
            }
            replies.reply(corr, RSLSETRM, new Ddm.Buf().u16Field(Session.SVRCOD, 0).field(PKGSNLST, list));
        }
        if (Boolean.TRUE.equals(outexp))
            replies.object(corr, SQLDTARD, new Ddm.Buf().field(0x0010, descriptor(cols))
                    .field(0x147A, SqlData.row(outputs(cs, modes), cols)).array());
        else
            replies.object(corr, Session.SQLCARD, SqlData.sqlca(0, cs.getWarnings(), rdbName, server.prdid, server.v8));
        if (sets.isEmpty()) return;

        Ddm.Buf rslrd = new Ddm.Buf().u16(sets.size());
        for (int i = 0; i < sets.size(); i++) { // locator, mixed and single-byte cursor name, row count
            byte[] name = String.valueOf(sets.get(i).getCursorName()).getBytes(Ddm.charset(SqlData.UTF8));
            rslrd.i32(i + 1).u16(0).u16(name.length).bytes(name).i32(0);
        }
        replies.object(corr, SQLRSLRD, rslrd.array());
        for (int i = 0; i < sets.size(); i++) {
            Session.Section sec = new Session.Section();
            sec.rs = sets.get(i);
            sec.cols = SqlData.columns(sec.rs.getMetaData());
            sections.put(pkg + "#" + (section * 100 + i + 1), sec);
            Ddm.Buf rm = new Ddm.Buf().u16Field(Session.SVRCOD, 0).u16Field(0x2102, 0x2417);
            if (server.v8) rm.field(Session.QRYINSID, sec.insid = new Ddm.Buf().i64(++instances).array());
            replies.reply(corr, Session.OPNQRYRM, rm);
            replies.object(corr, SQLCINRD, server.v8 ? SqlData.sqlda(new Ddm.Buf().u8(0xFF), sec.cols, true, false).array() : columns(sec.cols));
            replies.object(corr, Session.QRYDSC, descriptor(sec.cols));
        }
    }

    /** SQLCINRD: per column its name (twice: name and label) and four empty fields. */
    private static byte[] columns(SqlData.Col[] cols) {
        Ddm.Buf cinrd = new Ddm.Buf().u16(cols.length);
        for (SqlData.Col c : cols) {
            byte[] name = c.name.getBytes(Ddm.charset(SqlData.UTF8));
            cinrd.u16(name.length).bytes(name).u16(name.length).bytes(name).u16(0).u16(0).u16(0).u16(0);
        }
        return cinrd.array();
    }

    /**
     * An FD:OCA descriptor whose character and date/time columns name their CCSID: an MDD and an
     * SDA triplet define a local type (0x80 | the DRDA type) with the column's CCSID, since these
     * descriptors come without an SQLDA that would carry it.
     */
    private static byte[] descriptor(SqlData.Col[] cols) {
        Ddm.Buf b = new Ddm.Buf();
        Set<Integer> defined = new HashSet<>();
        SqlData.Col[] local = cols.clone();
        for (int i = 0; i < cols.length; i++) {
            SqlData.Col c = cols[i];
            if (c.ccsid == 0 || c.ccsid == 0xFFFF) continue;
            local[i] = new SqlData.Col();
            local[i].drda = 0x80 | c.drda;
            local[i].length = c.length;
            if (defined.add(local[i].drda))
                b.u8(7).u8(0x78).u8(0).u8(5).u8(1).u8(1).u8(c.drda)
                        .u8(12).u8(0x70).u8(local[i].drda).u8(0x10).u16(0).u16(c.ccsid).u8(1).u8(0).u16(0);
        }
        return b.bytes(SqlData.qrydsc(local)).array();
    }

    /** cs as SqlData.bind sees it: values for OUT parameters are not set. */
    private static PreparedStatement inputs(CallableStatement cs, int[] modes) {
        return (PreparedStatement) Proxy.newProxyInstance(Calls.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
                (p, m, a) -> m.getName().startsWith("set") && modes[(Integer) a[0] - 1] == ParameterMetaData.parameterModeOut
                        ? null : invoke(m, cs, a));
    }

    /** cs's parameters as one row for SqlData.row; IN parameters read as null. */
    private static ResultSet outputs(CallableStatement cs, int[] modes) {
        return (ResultSet) Proxy.newProxyInstance(Calls.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (p, m, a) -> modes[(Integer) a[0] - 1] == ParameterMetaData.parameterModeIn ? null
                        : invoke(CallableStatement.class.getMethod(m.getName(), m.getParameterTypes()), cs, a));
    }

    private static Object invoke(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
