// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): one client
// connection, its command dispatcher and its bridge to embedded Derby.
package hit.db2server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves one DRDA connection: reads each request chain, answers every command in it. */
final class Session implements Runnable {
    // DDM code points
    static final int EXCSAT = 0x1041, ACCSEC = 0x106D, SECCHK = 0x106E, ACCRDB = 0x2001, BGNBND = 0x2002,
            BNDSQLSTT = 0x2004, CLSQRY = 0x2005, CNTQRY = 0x2006, DSCSQLSTT = 0x2008, ENDBND = 0x2009,
            EXCSQLSTT = 0x200B, OPNQRY = 0x200C, PRPSQLSTT = 0x200D, RDBCMM = 0x200E, RDBRLLBCK = 0x200F;
    static final int EXCSATRD = 0x1443, ACCSECRD = 0x14AC, SECCHKRM = 0x1219, ACCRDBRM = 0x2201, OPNQRYRM = 0x2205,
            OPNQFLRM = 0x2212, QRYNOPRM = 0x2202, ENDQRYRM = 0x220B, ENDUOWRM = 0x220C,
            CMDNSPRM = 0x1250, SQLCARD = 0x2408, SQLDARD = 0x2411, QRYDSC = 0x241A, QRYDTA = 0x241B;
    static final int SVRCOD = 0x1149, RDBNAM = 0x2110, PKGNAMCSN = 0x2113, PKGNAMCT = 0x2112, SQLSTT = 0x2414,
            SQLDTA = 0x2412, QRYBLKSZ = 0x2114, QRYINSID = 0x215B;

    final Db2StandInServer server;
    private final Socket socket;
    final Ddm.Replies replies = new Ddm.Replies();
    private Connection db;
    private Xa xa;
    String rdbName = "";
    /** the requester's CCSID for SQL text and character parameters (TYPDEFOVR of ACCRDB) */
    private int clientCcsid = 500;
    /** package being bound */
    private String bindName;
    private Pkg binding;
    /** prepared sections by package name and section number */
    private final Map<String, Section> sections = new HashMap<>();
    private final Calls calls = new Calls(replies, sections);
    /** SAVEPOINT, ROLLBACK TO SAVEPOINT, RELEASE SAVEPOINT: the verb and the savepoint name */
    private static final Pattern SAVEPOINT_SQL = Pattern.compile(
            "\\s*(SAVEPOINT|ROLLBACK(?:\\s+WORK)?\\s+TO\\s+SAVEPOINT|RELEASE(?:\\s+TO)?\\s+SAVEPOINT)\\s+(\"[^\"]+\"|\\w+).*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** Derby's savepoints of this session by name */
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    /** queries opened in this session, numbering their QRYINSIDs */
    private long queries;
    private final ClientOptions options = new ClientOptions();

    /** A bound package: its isolation level (JDBC) and its sections' texts. */
    static final class Pkg {
        int isolation = Connection.TRANSACTION_READ_COMMITTED;
        String token;
        final Map<Integer, String> sections = new HashMap<>();
    }

    /** A section's Derby statement and its open cursor, if any. */
    static final class Section {
        PreparedStatement ps;
        SQLException error;
        Matcher savepoint;
        /** a statement the stand-in carries out itself at EXCSQLSTT */
        Runnable own;
        ResultSet rs;
        SqlData.Col[] cols;
        byte[] pending;
        boolean ended;
        /** QRYINSID of the open query (v8), which CNTQRY and CLSQRY echo */
        byte[] insid;

        void close() {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException e) {
                // already gone
            }
            rs = null;
            ps = null;
        }
    }

    Session(Db2StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Transport.answerHttp(in, out);
            for (List<Ddm.Dss> chain; (chain = Ddm.readChain(in)) != null; ) {
                serve(chain);
                replies.flush(out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            for (Section sec : sections.values()) sec.close();
            if (db != null) {
                try {
                    db.rollback();
                    db.close();
                } catch (SQLException e) {
                    // database already shut down
                }
            }
            server.ended(this);
        }
    }

    void kill() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** Splits the chain into commands (RQSDSS plus the OBJDSSs after it) and answers each. */
    private void serve(List<Ddm.Dss> chain) throws IOException {
        for (int i = 0; i < chain.size(); i++) {
            Ddm.Dss dss = chain.get(i);
            List<Ddm.Obj> objs = Ddm.objects(dss.data, 0, dss.data.length);
            Ddm.Obj cmd = objs.remove(0);
            while (i + 1 < chain.size() && chain.get(i + 1).type() == 3) {
                Ddm.Dss o = chain.get(++i);
                objs.addAll(Ddm.objects(o.data, 0, o.data.length));
            }
            try {
                dispatch(dss.corr, cmd, objs);
            } catch (SQLException e) {
                replies.object(dss.corr, SQLCARD, sqlca(e));
            }
        }
    }

    private void dispatch(int corr, Ddm.Obj cmd, List<Ddm.Obj> objs) throws SQLException {
        switch (cmd.cp) {
            case EXCSAT: excsat(corr, cmd); xa = Xa.of(cmd, replies, socket, server); return;
            case ACCSEC:
                replies.reply(corr, ACCSECRD, new Ddm.Buf().u16Field(0x11A2, 3));
                return;
            case SECCHK: secchk(corr, cmd); return;
            case ACCRDB: accrdb(corr, cmd); if (xa != null) xa.accessed(corr, rdbName); return;
            case BGNBND: {
                bindName = packageName(cmd.param(PKGNAMCT).data);
                binding = new Pkg();
                int[] levels = { 1, 2, 4, 8, 1 }; // PKGISOLVL: UR, CS, RS, RR, NC
                binding.isolation = levels[cmd.param(0x2124).u16() - 0x2441];
                binding.token = ClientOptions.token(cmd.param(PKGNAMCT).data);
                ok(corr);
                return;
            }
            case BNDSQLSTT: {
                byte[] csn = cmd.param(PKGNAMCSN).data;
                binding.sections.put(section(csn), sqlText(objs));
                ok(corr);
                return;
            }
            case ENDBND:
                server.packages.put(bindName, binding);
                ok(corr);
                return;
            case RDBCMM: case RDBRLLBCK: endUow(corr, cmd.cp == RDBCMM); return;
            case Xa.SYNCCTL: case Xa.SYNCRSY: if (xa != null) { xa.serve(corr, cmd, objs); return; } break;
        }
        Ddm.Obj csnObj = cmd.param(PKGNAMCSN);
        if (csnObj == null) { // not a command on a package section: not served
            replies.reply(corr, CMDNSPRM, new Ddm.Buf().u16Field(SVRCOD, 8).u16Field(0x000C, cmd.cp));
            return;
        }
        byte[] csn = csnObj.data;
        String pkg = packageName(csn);
        Pkg bound = server.packages.get(pkg);
        if ((bound == null || !ClientOptions.sameToken(bound, csn)) && cmd.cp != CLSQRY) { // never bound (under this token): -805, as DB2 answers
            byte[] ca = SqlData.sqlca(-805, "51002", rdbName + "." + pkg.replace(' ', '.'), 0, rdbName, server.prdid, server.v8);
            if (cmd.cp == OPNQRY)
                replies.reply(corr, OPNQFLRM, new Ddm.Buf().u16Field(SVRCOD, 8).field(RDBNAM, rdbBytes()));
            replies.object(corr, cmd.cp == PRPSQLSTT || cmd.cp == DSCSQLSTT ? SQLDARD : SQLCARD,
                    cmd.cp == PRPSQLSTT || cmd.cp == DSCSQLSTT ? SqlData.sqldard(ca, new SqlData.Col[0], server.v8) : ca);
            return;
        }
        if (cmd.cp == EXCSQLSTT && cmd.param(Calls.PRCNAM) != null) { // CALL through section 247/248
            calls.call(corr, cmd, pkg, objs, db, server, rdbName, clientCcsid);
            return;
        }
        String key = pkg + "#" + section(csn);
        if (bound != null && cmd.cp != PRPSQLSTT) StaticSections.prepareBound(db, sections, key, bound.sections.get(section(csn)), options);
        if (cmd.cp == EXCSQLSTT && Calls.prepared(sections.get(key))) { // v8: CALL prepared on this section
            calls.callPrepared(corr, cmd, pkg, sections.get(key), objs, server, rdbName, clientCcsid);
            return;
        }
        switch (cmd.cp) {
            case PRPSQLSTT: prepare(corr, cmd, key, bound, objs); return;
            case DSCSQLSTT: describe(corr, cmd, sections.get(key)); return;
            case EXCSQLSTT: if (!Lobs.execute(replies, corr, section(csn), objs)) execute(corr, sections.get(key), objs); return;
            case OPNQRY: open(corr, cmd, sections.get(key), objs); return;
            case CNTQRY: fetch(corr, cmd, sections.get(key)); return;
            case CLSQRY: {
                Section sec = sections.get(key);
                if (sec != null && sec.rs != null && sameQuery(cmd, sec)) {
                    sec.rs.close();
                    sec.rs = null;
                }
                ok(corr);
                return;
            }
        }
    }

    // ---- connect ----

    private void excsat(int corr, Ddm.Obj cmd) {
        options.excsat(cmd, server);
        Ddm.Buf levels = new Ddm.Buf();
        Ddm.Obj mgr = cmd.param(0x1404);
        for (int i = 0; mgr != null && i + 3 < mgr.data.length; i += 4) {
            int m = (mgr.data[i] & 0xFF) << 8 | mgr.data[i + 1] & 0xFF;
            int level = (mgr.data[i + 2] & 0xFF) << 8 | mgr.data[i + 3] & 0xFF;
            levels.u16(m).u16(m == 0x2407 ? server.sqlam : m == 0x14CC ? 500 : level);
        }
        replies.reply(corr, EXCSATRD, new Ddm.Buf().field(0x1404, levels)
                .strField(0x1147, "QDB2/LINUX").strField(0x115E, "DB2STANDIN")
                .strField(0x116D, "STANDIN").strField(0x115A, server.prdid));
    }

    private void secchk(int corr, Ddm.Obj cmd) {
        Ddm.Obj user = cmd.param(0x11A0), password = cmd.param(0x11A1);
        boolean secure = user != null && password != null && server.user.equals(user.str())
                && server.password.equals(password.str());
        replies.reply(corr, SECCHKRM, new Ddm.Buf().u16Field(SVRCOD, secure ? 0 : 8)
                .field(0x11A4, new byte[] { (byte) (secure ? 0 : 0x0F) }));
    }

    private void accrdb(int corr, Ddm.Obj cmd) throws SQLException {
        rdbName = cmd.param(RDBNAM).str().trim();
        Ddm.Obj ovr = cmd.param(0x0035);
        Ddm.Obj sbc = ovr == null ? null : ovr.param(0x119C);
        if (sbc != null) clientCcsid = options.dataCcsid = sbc.u16();
        db = xa != null ? xa.open(server.derbyUrl(rdbName)) : DriverManager.getConnection(server.derbyUrl(rdbName));
        db.setAutoCommit(false);
        replies.reply(corr, ACCRDBRM, Transport.srvlst(server, new Ddm.Buf().u16Field(SVRCOD, 0).strField(0x112E, server.prdid)
                .strField(0x002F, "QTDSQLASC")
                .field(0x0035, new Ddm.Buf().u16Field(0x119C, 1208).u16Field(0x119D, 1200))));
    }

    // ---- SQL ----

    private void prepare(int corr, Ddm.Obj cmd, String key, Pkg bound, List<Ddm.Obj> objs) {
        Section sec = sections.remove(key);
        if (sec != null) sec.close();
        sec = new Section();
        sections.put(key, sec);
        String text = bound.sections.get(section(cmd.param(PKGNAMCSN).data));
        boolean hold = text != null && text.toUpperCase().contains("WITH HOLD");
        byte[] ca = SqlData.okSqlca();
        try { // the package's isolation level; the client commits before it switches packages
            if (db.getTransactionIsolation() != bound.isolation) db.setTransactionIsolation(bound.isolation);
        } catch (SQLException e) {
            // Derby keeps the level while held cursors are open
        }
        String sql = Scrolling.positioned(sqlText(objs), sections, key);
        int[] type = Scrolling.cursorType(objs, clientCcsid);
        Matcher m = SAVEPOINT_SQL.matcher(sql);
        if (m.matches()) { // carried out at EXCSQLSTT
            sec.savepoint = m;
            sec.cols = new SqlData.Col[0];
        } else if ((sec.own = options.own(sql)) != null) {
            sec.cols = new SqlData.Col[0];
        } else try {
            sql = options.readRegisters(sql, server.derbyUrl(rdbName));
            sec.ps = sql.trim().toUpperCase().startsWith("CALL") ? db.prepareCall(sql) // v8: CALL through a section
                    : db.prepareStatement(Catalog.prepare(db, upperForTranslate(dropTablespaces(sql))), type[0], type[1],
                    hold ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT);
            sec.cols = SqlData.columns(sec.ps.getMetaData());
            options.toDataCcsid(sec.cols);
        } catch (SQLException e) {
            sec.error = e;
            sec.cols = new SqlData.Col[0];
            ca = sqlca(e);
        }
        Ddm.Obj rtn = cmd.param(0x2116);
        if (rtn != null && rtn.u8() == 0xF1)
            replies.object(corr, SQLDARD, SqlData.sqldard(ca, sec.cols, server.v8));
        else
            replies.object(corr, SQLCARD, ca);
    }

    /**
     * DSCSQLSTT: an odd TYPSQLDA (1 standard, 3 light, 5 extended input SQLDA) describes the
     * input parameters, an even one or none the result columns.
     */
    private void describe(int corr, Ddm.Obj cmd, Section sec) throws SQLException {
        if (sec == null || sec.error != null) {
            replies.object(corr, SQLDARD, SqlData.sqldard(notPrepared(sec), new SqlData.Col[0], server.v8));
            return;
        }
        Ddm.Obj typ = cmd.param(0x2146);
        boolean input = typ != null && (typ.u8() & 1) == 1;
        replies.object(corr, SQLDARD, SqlData.sqldard(SqlData.okSqlca(),
                input ? SqlData.parameters(sec.ps.getParameterMetaData()) : sec.cols, server.v8));
    }

    private void execute(int corr, Section sec, List<Ddm.Obj> objs) {
        if (sec == null || sec.error != null) {
            replies.object(corr, SQLCARD, notPrepared(sec));
            return;
        }
        byte[] ca;
        try {
            if (sec.savepoint != null) {
                savepoint(sec.savepoint);
                replies.object(corr, SQLCARD, SqlData.okSqlca());
                return;
            }
            if (sec.own != null) {
                sec.own.run();
                replies.object(corr, SQLCARD, SqlData.okSqlca());
                return;
            }
            SqlData.bind(sec.ps, Ddm.find(objs, SQLDTA), clientCcsid, Lobs.extdta(objs, server.v8));
            if (sec.ps.execute()) sec.ps.getResultSet().close();
            ca = SqlData.sqlca(sec.ps.getUpdateCount(), sec.ps.getWarnings(), rdbName, server.prdid, server.v8);
        } catch (SQLException e) {
            ca = sqlca(e);
        }
        replies.object(corr, SQLCARD, ca);
    }

    private void open(int corr, Ddm.Obj cmd, Section sec, List<Ddm.Obj> objs) throws SQLException {
        byte[] ca = null;
        if (sec == null || sec.error != null) {
            ca = notPrepared(sec);
        } else {
            try {
                if (sec.rs != null) sec.rs.close();
                sec.rs = null;
                SqlData.bind(sec.ps, Ddm.find(objs, SQLDTA), clientCcsid, Lobs.extdta(objs, server.v8));
                sec.rs = sec.ps.executeQuery();
                sec.pending = null;
                sec.ended = false;
            } catch (SQLException e) {
                ca = sqlca(e);
            }
        }
        if (ca != null) {
            replies.reply(corr, OPNQFLRM, new Ddm.Buf().u16Field(SVRCOD, 8).field(RDBNAM, rdbBytes()));
            replies.object(corr, SQLCARD, ca);
            return;
        }
        Ddm.Buf rm = new Ddm.Buf().u16Field(SVRCOD, 0).u16Field(0x2102, 0x2417);
        sec.insid = new Ddm.Buf().i64(++queries).array();
        if (server.v8) rm.field(QRYINSID, sec.insid);
        Scrolling.attributes(rm, sec.rs, server.v8);
        replies.reply(corr, OPNQRYRM, rm);
        replies.object(corr, QRYDSC, SqlData.qrydsc(sec.cols));
        if (!Scrolling.open(this, corr, cmd, sec)) block(corr, sec, blockSize(cmd));
    }

    private void fetch(int corr, Ddm.Obj cmd, Section sec) throws SQLException {
        if (sec == null || sec.rs == null || !sameQuery(cmd, sec)) {
            replies.reply(corr, QRYNOPRM, new Ddm.Buf().u16Field(SVRCOD, 8).field(RDBNAM, rdbBytes())
                    .field(PKGNAMCSN, cmd.param(PKGNAMCSN).data));
            return;
        }
        if (!Scrolling.fetch(this, corr, cmd, sec)) block(corr, sec, blockSize(cmd));
    }

    /**
     * One QRYDTA block of whole rows. An SQLCA stands in place of a row for the end (+100) or an
     * error; then ENDQRYRM and an SQLCARD follow (+100 at the end, null after an error, which the
     * client meets at the failing row).
     */
    private void block(int corr, Section sec, int size) {
        Ddm.Buf b = new Ddm.Buf();
        boolean failed = false;
        while (!sec.ended && (b.n == 0 || !Scrolling.fixedRow(sec.rs))) {
            byte[] row = sec.pending;
            if (row == null) {
                try {
                    row = sec.rs.next() ? SqlData.row(sec.rs, sec.cols) : SqlData.endOfData(server.prdid, server.v8);
                } catch (SQLException e) {
                    row = sqlca(e);
                    failed = true;
                }
            }
            if (b.n > 0 && b.n + row.length > size && !failed) {
                sec.pending = row;
                break;
            }
            sec.pending = null;
            b.bytes(row);
            sec.ended = row[0] == 0;
        }
        replies.object(corr, QRYDTA, b.array());
        if (sec.ended) {
            try {
                sec.rs.close();
            } catch (SQLException e) {
                // closed already
            }
            sec.rs = null;
            replies.reply(corr, ENDQRYRM, new Ddm.Buf().u16Field(SVRCOD, failed ? 8 : 4).field(RDBNAM, rdbBytes()));
            replies.object(corr, SQLCARD, failed ? SqlData.okSqlca() : SqlData.sqlca(100, "02000", null, 0, rdbName, server.prdid, server.v8));
        }
    }

    /**
     * Carries out a savepoint statement on Derby's JDBC savepoints, which nest (Derby's SQL ones do
     * not). Derby refuses a name in use (3B501) and a savepoint released or rolled past (3B001).
     */
    private void savepoint(Matcher m) throws SQLException {
        String verb = m.group(1).toUpperCase(), name = m.group(2);
        name = name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
        if (verb.equals("SAVEPOINT")) {
            savepoints.put(name, db.setSavepoint(name));
            return;
        }
        Savepoint sp = savepoints.get(name);
        if (sp == null) throw new SQLException("SAVEPOINT " + name + " does not exist", "3B001");
        if (verb.startsWith("ROLLBACK")) db.rollback(sp);
        else db.releaseSavepoint(sp);
    }

    private void endUow(int corr, boolean commit) throws SQLException {
        if (commit) db.commit(); else db.rollback();
        Lobs.endUow();
        for (Section sec : sections.values()) // Derby closed the cursors that were not held
            if (sec.rs != null && sec.rs.isClosed()) sec.rs = null;
        replies.reply(corr, ENDUOWRM, new Ddm.Buf().u16Field(SVRCOD, 4).field(0x2115, new byte[] { (byte) (commit ? 1 : 2) })
                .field(RDBNAM, rdbBytes()));
        ok(corr);
    }

    // ---- helpers ----

    private void ok(int corr) { replies.object(corr, SQLCARD, SqlData.okSqlca()); }

    private byte[] sqlca(SQLException e) { return SqlData.sqlca(e, rdbName, server.prdid, server.v8); }

    /** The error of a section whose prepare failed, or -514 (not prepared) for an unknown section. */
    private byte[] notPrepared(Section sec) {
        if (sec != null && sec.error != null) return sqlca(sec.error);
        return SqlData.sqlca(-514, "26501", "section not prepared", 0, rdbName, server.prdid, server.v8);
    }

    /** v8: the QRYINSID a CNTQRY or CLSQRY echoes names the section's open query. */
    private boolean sameQuery(Ddm.Obj cmd, Section sec) {
        Ddm.Obj id = cmd.param(QRYINSID);
        return !server.v8 || id != null && java.util.Arrays.equals(id.data, sec.insid);
    }

    private byte[] rdbBytes() { return new Ddm.Buf().fixed(rdbName, 18, 500).array(); }

    private static int blockSize(Ddm.Obj cmd) {
        Ddm.Obj o = cmd.param(QRYBLKSZ);
        return Math.min(o == null ? 32767 : o.i32(), Ddm.MAX_DATA);
    }

    /** Collection and package of a PKGNAMCT/PKGNAMCSN (RDBNAM, RDBCOLID, PKGID: 18 bytes each). */
    private static String packageName(byte[] pkgnam) {
        String s = new String(pkgnam, 18, 36, Ddm.charset(500));
        return s.substring(0, 18).trim() + " " + s.substring(18).trim();
    }

    /** The section number at the end of a PKGNAMCSN (after RDBNAM, RDBCOLID, PKGID and the token). */
    static int section(byte[] csn) {
        return (csn[csn.length - 2] & 0xFF) << 8 | csn[csn.length - 1] & 0xFF;
    }

    /**
     * DB2's tablespace clauses at the end of a CREATE TABLE (IN ts, INDEX IN ts, LONG IN ts), which
     * Derby has no use for and can't parse, are dropped; any other text goes to Derby as it is.
     */
    static String dropTablespaces(String sql) {
        return sql.replaceFirst("(?is)^(\\s*CREATE\\s+TABLE\\s.*?)\\s+IN\\s+\\w+(\\s+INDEX\\s+IN\\s+\\w+)?(\\s+LONG\\s+IN\\s+\\w+)?\\s*$", "$1");
    }

    /**
     * DB2's one-argument TRANSLATE(x), the upper-casing that the driver's {fn UCASE(x)} becomes,
     * runs as Derby's UPPER(x); TRANSLATE with more arguments stays as it is.
     */
    static String upperForTranslate(String sql) {
        Matcher m = Pattern.compile("(?i)\\bTRANSLATE\\s*\\(").matcher(sql);
        StringBuilder out = new StringBuilder(sql);
        while (m.find()) {
            int depth = 1, i = m.end();
            boolean oneArgument = true;
            for (; i < sql.length() && depth > 0; i++) {
                char ch = sql.charAt(i);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                else if (ch == ',' && depth == 1) oneArgument = false;
            }
            if (oneArgument) out.replace(m.start(), m.start() + 9, "UPPER    ");
        }
        return out.toString();
    }

    /**
     * SQLSTT: a 4-byte length and the text (default profile), or a null indicator, a 4-byte
     * length, the text and a 0xFF (the extended form); the text is in the requester's CCSID.
     */
    private String sqlText(List<Ddm.Obj> objs) {
        Ddm.Obj o = Ddm.find(objs, SQLSTT);
        if (o == null) return "";
        byte[] d = o.data;
        int off = o.i32() == d.length - 4 ? 4 : 5;
        int len = (d[off - 4] & 0xFF) << 24 | (d[off - 3] & 0xFF) << 16 | (d[off - 2] & 0xFF) << 8 | d[off - 1] & 0xFF;
        return new String(d, off, Math.min(len, d.length - off), Ddm.charset(clientCcsid));
    }
}
