// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): the DB2 catalog
// tables the driver's DatabaseMetaData reads, filled from Derby's own metadata.
package hit.db2server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derby forbids a SYSIBM schema, so the catalog tables live as declared temporary tables in
 * Derby's SESSION schema, one set per connection, with only the columns the driver reads. Before
 * a statement that names SYSIBM.table runs, each table it names is filled afresh from Derby's
 * metadata, and the name is rewritten to SESSION.table.
 */
final class Catalog {
    /**
     * Each column named before N gets the type VARCHAR(128) and a trailing comma, so each table's
     * last column spells out its own type instead of using N.
     */
    private static final String N = " VARCHAR(128), ";
    /**
     * The column lists are in declaration order, and the inserts below that use VALUES with no
     * column list depend on that order: SYSCOLUMNS takes 11 values, SYSINDEXES 7, SYSRELS 8,
     * SYSKEYCOLUSE 5, SYSPROCPARMS 7.
     */
    private static final Map<String, String> TABLES = Map.of(
            "SYSTABLES", "CREATOR" + N + "NAME" + N + "TYPE CHAR(1), REMARKS" + N + "BASE_SCHEMA" + N + "BASE_NAME VARCHAR(128)",
            "SYSCOLUMNS", "TBCREATOR" + N + "TBNAME" + N + "NAME" + N + "COLTYPE" + N + "LONGLENGTH INTEGER,"
                    + " SCALE SMALLINT, NULLS CHAR(1), REMARKS" + N + "COLNO SMALLINT, CODEPAGE SMALLINT, KEYSEQ SMALLINT",
            "SYSINDEXES", "CREATOR" + N + "NAME" + N + "TBCREATOR" + N + "TBNAME" + N + "COLNAMES VARCHAR(2000),"
                    + " COLCOUNT SMALLINT, UNIQUERULE CHAR(1)",
            "SYSRELS", "CREATOR" + N + "TBNAME" + N + "RELNAME" + N + "REFTBCREATOR" + N + "REFTBNAME" + N
                    + "REFKEYNAME" + N + "UPDATERULE CHAR(1), DELETERULE CHAR(1)",
            "SYSKEYCOLUSE", "CONSTNAME" + N + "TBCREATOR" + N + "TBNAME" + N + "COLNAME" + N + "COLSEQ SMALLINT",
            "SYSTABAUTH", "TCREATOR" + N + "TTNAME" + N + "GRANTOR" + N + "GRANTEE" + N + "ALTERAUTH CHAR(1),"
                    + " DELETEAUTH CHAR(1), INDEXAUTH CHAR(1), INSERTAUTH CHAR(1), SELECTAUTH CHAR(1), UPDATEAUTH CHAR(1)",
            "SYSPROCEDURES", "PROCSCHEMA" + N + "PROCNAME" + N + "REMARKS" + N + "RESULT_SETS SMALLINT",
            "SYSPROCPARMS", "PROCSCHEMA" + N + "PROCNAME" + N + "PARMNAME" + N + "PARM_MODE VARCHAR(5),"
                    + " TYPENAME" + N + "LENGTH INTEGER, SCALE SMALLINT");
    /**
     * Matches only the keys of TABLES, ignoring case and allowing spaces around the dot. Group 1
     * is the table name as written, so "from sysibm . systables" yields "systables". The closing
     * \b keeps a longer name such as SYSIBM.SYSTABLESX from matching.
     */
    private static final Pattern NAME = Pattern.compile("(?i)\\bSYSIBM\\s*\\.\\s*(" + String.join("|", TABLES.keySet()) + ")\\b");
    /**
     * Callers must alias Derby's table as T, because the join reads T.SCHEMAID.
     */
    private static final String SCHEMA_OF = " JOIN SYS.SYSSCHEMAS S ON T.SCHEMAID = S.SCHEMAID";

    /** Fills the catalog tables sql names and returns sql reading them from SESSION. */
    static String prepare(Connection db, String sql) throws SQLException {
        Matcher m = NAME.matcher(sql);
        Set<String> named = new HashSet<>();
        while (m.find()) named.add(m.group(1).toUpperCase());
        // Statements that name no catalog table come back unchanged, and Derby is not touched.
        if (named.isEmpty()) return sql;
        // Every statement that names a table refills it, so the rows follow Derby's current
        // schema, including tables created since the last fill.
        for (String table : named) fill(db, table);
        // replaceAll scans again from the start and keeps the name as written. For example,
        // "sysibm.systables" becomes "SESSION.systables", which Derby resolves the same way
        // because unquoted identifiers ignore case.
        return m.replaceAll("SESSION.$1");
    }

    private static void fill(Connection db, String table) throws SQLException {
        try (Statement st = db.createStatement()) {
            try {
                // The table is emptied first so that a refill does not duplicate rows. Any failure
                // is taken to mean the table does not exist. If the DECLARE then fails too, its
                // exception goes to the caller.
                st.executeUpdate("DELETE FROM SESSION." + table);
            } catch (SQLException e) { // not declared on this connection yet, or dropped by a rollback
                // ON COMMIT PRESERVE ROWS keeps the filled rows when the statement that reads them
                // commits.
                st.executeUpdate("DECLARE GLOBAL TEMPORARY TABLE SESSION." + table + " (" + TABLES.get(table)
                        + ") ON COMMIT PRESERVE ROWS NOT LOGGED");
            }
            DatabaseMetaData md = db.getMetaData();
            // SYSPROCPARMS is the only key left, so it takes the default branch. Each branch fills
            // only its own table.
            switch (table) {
                case "SYSTABLES":
                    // Only CREATOR, NAME and TYPE are filled here. synonyms sets the BASE columns
                    // afterwards, and REMARKS stays null.
                    st.executeUpdate("INSERT INTO SESSION.SYSTABLES (CREATOR, NAME, TYPE) SELECT S.SCHEMANAME, T.TABLENAME,"
                            + " T.TABLETYPE FROM SYS.SYSTABLES T" + SCHEMA_OF);
                    synonyms(db, st);
                    return;
                case "SYSTABAUTH": // Derby has no ALTER and INDEX privileges
                    st.executeUpdate("INSERT INTO SESSION.SYSTABAUTH SELECT S.SCHEMANAME, T.TABLENAME, P.GRANTOR, P.GRANTEE,"
                            + " 'N', P.DELETEPRIV, 'N', P.INSERTPRIV, P.SELECTPRIV, P.UPDATEPRIV FROM SYS.SYSTABLEPERMS P"
                            + " JOIN SYS.SYSTABLES T ON P.TABLEID = T.TABLEID" + SCHEMA_OF);
                    return;
                case "SYSCOLUMNS": columns(db, md); return;
                case "SYSINDEXES": indexes(db, md); return;
                case "SYSRELS": case "SYSKEYCOLUSE": relations(db, md, table); return;
                case "SYSPROCEDURES": procedures(db, st); return;
                default: parameters(db, md);
            }
        }
    }

    /** Derby's tables of the given types as {schema, name}. */
    private static List<String[]> tables(DatabaseMetaData md, String... types) throws SQLException {
        List<String[]> list = new ArrayList<>();
        // Columns 2 and 3 are JDBC's TABLE_SCHEM and TABLE_NAME. Asking only for "TABLE" leaves
        // out Derby's system tables and views.
        try (ResultSet rs = md.getTables(null, null, "%", types)) {
            while (rs.next()) list.add(new String[] { rs.getString(2), rs.getString(3) });
        }
        return list;
    }

    /** DB2's COLTYPE: bit data is the character type with CODEPAGE 0; TIMESTAMP is TIMESTMP. */
    private static void columns(Connection db, DatabaseMetaData md) throws SQLException {
        Map<String, Integer> keySeqs = new HashMap<>();
        // The map is keyed by "schema.table.column" and holds KEY_SEQ, column 5 of getPrimaryKeys.
        // Columns in no primary key get 0 at the KEYSEQ insert.
        for (String[] t : tables(md, "TABLE"))
            try (ResultSet rs = md.getPrimaryKeys(null, t[0], t[1])) {
                while (rs.next()) keySeqs.put(t[0] + '.' + t[1] + '.' + rs.getString(4), rs.getInt(5));
            }
        try (ResultSet rs = md.getColumns(null, null, "%", "%");
             PreparedStatement ins = db.prepareStatement("INSERT INTO SESSION.SYSCOLUMNS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            while (rs.next()) {
                String type = rs.getString(6);
                // Both flags are taken before the rewrite below removes FOR BIT DATA. For example,
                // "CHAR () FOR BIT DATA" becomes "CHAR" with CODEPAGE 0, while "LONG VARCHAR"
                // becomes "LONGVAR" with CODEPAGE UTF8.
                boolean bits = type.endsWith("FOR BIT DATA"), chars = type.contains("CHAR");
                // The replacement with parentheses runs first so that they go as well; if the
                // shorter one ran first, " ()" would remain.
                type = type.replace(" () FOR BIT DATA", "").replace(" FOR BIT DATA", "").replace("LONG VARCHAR", "LONGVAR")
                        .replace("TIMESTAMP", "TIMESTMP");
                ins.setString(1, rs.getString(2));
                ins.setString(2, rs.getString(3));
                ins.setString(3, rs.getString(4));
                ins.setString(4, type);
                ins.setInt(5, rs.getInt(7));
                ins.setInt(6, rs.getInt(9));
                // A column whose nullability Derby reports as unknown reads as 'N'.
                ins.setString(7, rs.getInt(11) == DatabaseMetaData.columnNullable ? "Y" : "N");
                ins.setString(8, rs.getString(12));
                // COLNO counts from zero: JDBC's ORDINAL_POSITION 1 is stored as 0.
                ins.setInt(9, rs.getInt(17) - 1);
                // Only character types without bit data get a code page. Numbers, dates and bit
                // data all get 0.
                ins.setInt(10, chars && !bits ? SqlData.UTF8 : 0);
                ins.setInt(11, keySeqs.getOrDefault(rs.getString(2) + '.' + rs.getString(3) + '.' + rs.getString(4), 0));
                ins.executeUpdate();
            }
        }
    }

    /**
     * One row per index of a table (Derby's system tables left out); COLNAMES lists its columns,
     * each after + (ascending) or - (descending).
     */
    private static void indexes(Connection db, DatabaseMetaData md) throws SQLException {
        try (PreparedStatement ins = db.prepareStatement("INSERT INTO SESSION.SYSINDEXES VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (String[] t : tables(md, "TABLE"))
                try (ResultSet rs = md.getIndexInfo(null, t[0], t[1], false, true)) {
                    String index = null, names = "";
                    int count = 0;
                    boolean unique = false;
                    // The loop handles an index once the next row shows a different name, or once
                    // the rows run out; this is why rs.next() is read at the top of each turn. For
                    // example, rows (IX1,A), (IX1,D desc), (IX2,C) insert IX1 with "+A-D" and
                    // count 2, then IX2 with "+C" and count 1. A table with no index inserts
                    // nothing.
                    for (boolean more = rs.next(); ; more = rs.next()) {
                        if (index != null && (!more || !index.equals(rs.getString(6)))) {
                            // The index is recorded under its table's schema as its creator.
                            ins.setString(1, t[0]);
                            ins.setString(2, index);
                            ins.setString(3, t[0]);
                            ins.setString(4, t[1]);
                            ins.setString(5, names);
                            ins.setInt(6, count);
                            ins.setString(7, unique ? "U" : "D");
                            ins.executeUpdate();
                            names = "";
                            count = 0;
                        }
                        if (!more) break;
                        index = rs.getString(6);
                        // NON_UNIQUE false marks a unique index, giving UNIQUERULE 'U'; otherwise
                        // it is 'D'.
                        unique = !rs.getBoolean(4);
                        // A null ASC_OR_DESC counts as ascending.
                        names += ("D".equals(rs.getString(10)) ? "-" : "+") + rs.getString(9);
                        count++;
                    }
                }
        }
    }

    /**
     * SYSRELS: one row per foreign key; SYSKEYCOLUSE: the columns of each foreign key and of the
     * key it references, by position. Rules: JDBC's cascade, restrict, set null, no action as C, R, N, A.
     */
    private static void relations(Connection db, DatabaseMetaData md, String table) throws SQLException {
        // getImportedKeys returns one row per foreign-key column. The SYSRELS row is the same for
        // every column of one key, so the set turns it into one row per key. It also keeps a
        // referenced key's columns once when several foreign keys point to them, and it inserts
        // rows in the order they were first seen.
        Set<List<String>> rows = new LinkedHashSet<>();
        for (String[] t : tables(md, "TABLE"))
            try (ResultSet rs = md.getImportedKeys(null, t[0], t[1])) {
                while (rs.next()) {
                    if (table.equals("SYSRELS"))
                        rows.add(List.of(rs.getString(6), rs.getString(7), rs.getString(12), rs.getString(2), rs.getString(3),
                                rs.getString(13), "CRNA".substring(rs.getInt(10), rs.getInt(10) + 1),
                                "CRNA".substring(rs.getInt(11), rs.getInt(11) + 1)));
                    else {
                        // The referenced key's column (PK_NAME, schema, table, column) is stored
                        // with KEY_SEQ as COLSEQ.
                        rows.add(List.of(rs.getString(13), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(9)));
                        // The foreign key's column is stored under the same KEY_SEQ, which pairs
                        // the two keys' columns by position.
                        rows.add(List.of(rs.getString(12), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9)));
                    }
                }
            }
        String marks = table.equals("SYSRELS") ? "?, ?, ?, ?, ?, ?, ?, ?" : "?, ?, ?, ?, ?";
        try (PreparedStatement ins = db.prepareStatement("INSERT INTO SESSION." + table + " VALUES (" + marks + ")")) {
            for (List<String> row : rows) {
                for (int i = 0; i < row.size(); i++) ins.setString(i + 1, row.get(i));
                ins.executeUpdate();
            }
        }
    }

    /** A synonym (TYPE 'A') names its table in BASE_SCHEMA and BASE_NAME, as Derby's "schema"."table". */
    private static void synonyms(Connection db, Statement st) throws SQLException {
        // Group 1 is the quoted schema and group 2 the quoted table. A doubled quote inside either
        // stands for one quote.
        Pattern base = Pattern.compile("\"((?:[^\"]|\"\")*)\"\\.\"((?:[^\"]|\"\")*)\"");
        try (ResultSet rs = st.executeQuery("SELECT S.SCHEMANAME, T.ALIAS, T.ALIASINFO FROM SYS.SYSALIASES T" + SCHEMA_OF
                + " WHERE T.ALIASTYPE = 'S'");
             PreparedStatement upd = db.prepareStatement("UPDATE SESSION.SYSTABLES SET BASE_SCHEMA = ?, BASE_NAME = ?"
                     + " WHERE CREATOR = ? AND NAME = ?")) {
            while (rs.next()) {
                Matcher m = base.matcher(rs.getString(3));
                // ALIASINFO not in the quoted "schema"."table" form is skipped, leaving
                // BASE_SCHEMA and BASE_NAME null.
                if (!m.matches()) continue;
                // Undoing the doubled quotes turns "APP"."T""X" into schema APP and table T"X.
                upd.setString(1, m.group(1).replace("\"\"", "\""));
                upd.setString(2, m.group(2).replace("\"\"", "\""));
                // The update reaches the synonym's own row in SYSTABLES, which the insert in fill
                // has just copied from Derby.
                upd.setString(3, rs.getString(1));
                upd.setString(4, rs.getString(2));
                upd.executeUpdate();
            }
        }
    }

    /** RESULT_SETS: the DYNAMIC RESULT SETS of the routine's Derby declaration. */
    private static void procedures(Connection db, Statement st) throws SQLException {
        // Only the first DYNAMIC RESULT SETS clause in a procedure's ALIASINFO is read.
        Pattern sets = Pattern.compile("DYNAMIC RESULT SETS (\\d+)");
        try (ResultSet rs = st.executeQuery("SELECT S.SCHEMANAME, T.ALIAS, T.ALIASINFO FROM SYS.SYSALIASES T" + SCHEMA_OF
                + " WHERE T.ALIASTYPE = 'P'");
             PreparedStatement ins = db.prepareStatement("INSERT INTO SESSION.SYSPROCEDURES VALUES (?, ?, NULL, ?)")) {
            while (rs.next()) {
                Matcher m = sets.matcher(rs.getString(3));
                ins.setString(1, rs.getString(1));
                ins.setString(2, rs.getString(2));
                // A procedure whose declaration has no such clause records 0 result sets.
                ins.setInt(3, m.find() ? Integer.parseInt(m.group(1)) : 0);
                ins.executeUpdate();
            }
        }
    }

    /** LENGTH: characters of a character type, precision of a decimal, bytes of any other. */
    private static void parameters(Connection db, DatabaseMetaData md) throws SQLException {
        try (ResultSet rs = md.getProcedureColumns(null, null, "%", "%");
             PreparedStatement ins = db.prepareStatement("INSERT INTO SESSION.SYSPROCPARMS VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            while (rs.next()) {
                // The columns read from getProcedureColumns are 2 schema, 3 procedure, 4
                // parameter, 5 mode, 7 TYPE_NAME, 8 PRECISION, 9 LENGTH and 10 SCALE.
                String type = rs.getString(7);
                int mode = rs.getInt(5);
                ins.setString(1, rs.getString(2));
                ins.setString(2, rs.getString(3));
                ins.setString(3, rs.getString(4));
                // Any mode other than in or out is stored as INOUT.
                ins.setString(4, mode == DatabaseMetaData.procedureColumnIn ? "IN"
                        : mode == DatabaseMetaData.procedureColumnOut ? "OUT" : "INOUT");
                ins.setString(5, type);
                // For example, VARCHAR(20) stores 20 from PRECISION and DECIMAL(10,2) stores 10
                // with SCALE 2, while INTEGER stores JDBC's LENGTH in bytes.
                ins.setInt(6, type.contains("CHAR") || type.equals("DECIMAL") || type.equals("NUMERIC") ? rs.getInt(8) : rs.getInt(9));
                ins.setInt(7, rs.getInt(10));
                ins.executeUpdate();
            }
        }
    }
}
