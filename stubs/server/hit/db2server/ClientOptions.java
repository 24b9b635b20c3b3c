// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): what the stand-in does
// with the connection options a client sends (EXTNAM, the CCSID of TYPDEFOVR, the package
// consistency token) and the CURRENT FUNCTION PATH register, which Derby lacks.
package hit.db2server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One session's options and registers; public for Derby, which calls currentPath(). */
public final class ClientOptions {
    /** SET [CURRENT] [FUNCTION] PATH [=] names */
    private static final Pattern SET_PATH = Pattern.compile(
            "(?is)\\s*SET\\s+(?:CURRENT\\s+)?(?:FUNCTION\\s+)?PATH\\s*=?\\s*(.*?)\\s*");
    /** the register where an SQL text reads it */
    private static final Pattern PATH_REGISTER = Pattern.compile("(?i)\\bCURRENT(?:\\s+FUNCTION)?\\s+PATH\\b|\\bCURRENT_PATH\\b");
    /** the options of the session served by this thread (Derby calls currentPath() in it) */
    private static final ThreadLocal<ClientOptions> SESSION = new ThreadLocal<>();

    /** CCSID of the character data the stand-in returns: the client's (TYPDEFOVR) if it named one */
    int dataCcsid = SqlData.UTF8;
    /** CURRENT FUNCTION PATH: DB2's system path until the client sets it */
    private String path = "\"SYSIBM\",\"SYSFUN\",\"SYSPROC\",\"SYSIBMADM\"";

    /** EXCSAT: keeps the client's EXTNAM (its job name) in the server's list. */
    void excsat(Ddm.Obj cmd, Db2StandInServer server) {
        SESSION.set(this);
        Ddm.Obj extnam = cmd.param(0x115E);
        if (extnam != null) server.jobNames.add(extnam.str().trim());
    }

    /** The character columns (described in the stand-in's UTF-8) in the session's data CCSID. */
    void toDataCcsid(SqlData.Col[] cols) {
        for (SqlData.Col c : cols) if (c.ccsid == SqlData.UTF8) c.ccsid = dataCcsid;
    }

    /** SET CURRENT FUNCTION PATH, to be carried out at EXCSQLSTT; null for any other statement. */
    Runnable own(String sql) {
        Matcher m = SET_PATH.matcher(sql);
        if (!m.matches()) return null;
        return () -> path = pathOf(m.group(1));
    }

    /** The path names as DB2 keeps them: each double-quoted, comma-separated. */
    private String pathOf(String names) {
        List<String> list = new ArrayList<>();
        for (String n : names.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            n = n.trim();
            if (PATH_REGISTER.matcher(n).matches()) list.add(path);
            else if (n.startsWith("\"")) list.add(n);
            else list.add('"' + n.toUpperCase() + '"');
        }
        return String.join(",", list);
    }

    /**
     * An SQL text that reads CURRENT FUNCTION PATH reads the function DB2STANDIN.CURRENT_PATH()
     * instead, made in the Derby database on first use.
     */
    String readRegisters(String sql, String derbyUrl) throws SQLException {
        Matcher m = PATH_REGISTER.matcher(sql);
        if (!m.find()) return sql;
        try (Connection c = DriverManager.getConnection(derbyUrl)) {
            c.createStatement().execute("CREATE FUNCTION DB2STANDIN.CURRENT_PATH() RETURNS VARCHAR(2048)"
                    + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME '" + ClientOptions.class.getName() + ".currentPath'");
        } catch (SQLException e) {
            if (!"X0Y68".equals(e.getSQLState())) throw e; // made before
        }
        return m.replaceAll("DB2STANDIN.CURRENT_PATH()");
    }

    public static String currentPath() {
        return SESSION.get().path;
    }

    /** The consistency token of a PKGNAMCT or PKGNAMCSN (8 bytes after RDBNAM, RDBCOLID, PKGID). */
    static String token(byte[] pkgnam) {
        return new String(pkgnam, 54, 8, Ddm.charset(500));
    }

    /** A package bound with a consistency token answers only a PKGNAMCSN naming the same token. */
    static boolean sameToken(Session.Pkg bound, byte[] csn) {
        return bound.token == null || bound.token.equals(token(csn));
    }
}
