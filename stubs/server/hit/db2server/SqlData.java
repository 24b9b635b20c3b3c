// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): SQLCA, SQLDA,
// FD:OCA descriptors and row/parameter data, built from Derby's answers.
package hit.db2server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** DB2 wire forms of SQL data (default profile: big-endian, 18-byte RDBNAME, 4-byte lengths). */
final class SqlData {
    static final int UTF8 = 1208;

    /** One column or parameter as DB2 describes it. */
    static final class Col {
        String name = "", base = "", table = "", schema = "";
        int drda, sqlType, length, precision, scale, ccsid;
        boolean nullable;

        /** FD:OCA length: precision and scale for DECIMAL, 4 for a BLOB or CLOB locator, else the byte length */
        int fdocaLength() { return (drda & ~1) == 0x0E ? precision << 8 | scale : (drda & ~3) == 0x18 ? 4 : length; }
    }

    static Col col(int jdbc, int precision, int scale, boolean nullable) {
        Col c = new Col();
        c.nullable = nullable;
        int n = Math.max(1, Math.min(precision, 32700));
        switch (jdbc) {
            case Types.INTEGER: set(c, 0x02, 496, 4, 0); break;
            case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN: case Types.BIT:
                set(c, 0x04, 500, 2, 0); break;
            case Types.BIGINT: set(c, 0x16, 492, 8, 0); break;
            case Types.DECIMAL: case Types.NUMERIC:
                set(c, 0x0E, 484, precision / 2 + 1, 0);
                c.precision = precision;
                c.scale = scale;
                break;
            case Types.REAL: set(c, 0x0C, 480, 4, 0); break;
            case Types.DOUBLE: case Types.FLOAT: set(c, 0x0A, 480, 8, 0); break;
            case Types.CHAR: set(c, 0x30, 452, n, UTF8); break;
            case Types.LONGVARCHAR: set(c, 0x34, 456, n, UTF8); break;
            case Types.BINARY: set(c, 0x26, 452, n, 0xFFFF); break;
            case Types.VARBINARY: set(c, 0x28, 448, n, 0xFFFF); break;
            case Types.LONGVARBINARY: set(c, 0x2A, 456, n, 0xFFFF); break;
            case Types.DATE: set(c, 0x20, 384, 10, UTF8); break;
            case Types.TIME: set(c, 0x22, 388, 8, UTF8); break;
            case Types.TIMESTAMP: set(c, 0x24, 392, 26, UTF8); break;
            case Types.BLOB: set(c, 0x18, 404, precision, 0xFFFF); break; // rows carry locators
            case Types.CLOB: set(c, 0x1A, 408, precision, UTF8); break;
            default: set(c, 0x32, 448, n, UTF8); break;
        }
        return c;
    }

    private static void set(Col c, int drda, int sqlType, int length, int ccsid) {
        c.drda = drda | (c.nullable ? 1 : 0);
        c.sqlType = sqlType | (c.nullable ? 1 : 0);
        c.length = length;
        c.ccsid = ccsid;
    }

    static Col[] columns(ResultSetMetaData md) throws SQLException {
        Col[] cols = new Col[md == null ? 0 : md.getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = col(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1),
                    md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
            cols[i].name = md.getColumnLabel(i + 1);
            cols[i].base = java.util.Objects.toString(md.getColumnName(i + 1), "");
            cols[i].table = java.util.Objects.toString(md.getTableName(i + 1), "");
            cols[i].schema = java.util.Objects.toString(md.getSchemaName(i + 1), "");
        }
        return cols;
    }

    static Col[] parameters(ParameterMetaData md) throws SQLException {
        Col[] cols = new Col[md == null ? 0 : md.getParameterCount()];
        for (int i = 0; i < cols.length; i++)
            cols[i] = col(md.getParameterType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1),
                    md.isNullable(i + 1) != ParameterMetaData.parameterNoNulls);
        return cols;
    }

    // ---- SQLCA ----

    /** The DB2 SQLCODE for a Derby SQLState. */
    static int sqlCode(SQLException e) {
        String s = String.valueOf(e.getSQLState());
        switch (s) {
            case "42X05": case "42Y55": return -204;
            case "23505": return -803;
            case "22001": return -302;
            case "3B001": return -880;
            case "3B501": return -881;
            case "0F001": return -423;
            case "42Y03": return -440; // no routine by that name
            default: return -1;
        }
    }

    /** The DB2 SQLSTATE going with sqlCode(e). */
    static String sqlState(SQLException e) {
        switch (sqlCode(e)) {
            case -204: return "42704";
            case -440: return "42884";
            default: return e.getSQLState() == null ? "58004" : e.getSQLState();
        }
    }

    /** A null SQLCA: success without further detail. */
    static byte[] okSqlca() { return new byte[] { (byte) 0xFF }; }

    /**
     * A full SQLCA (SQLCAGRP with SQLCAXGRP); errd3 is the row count. The message goes in
     * SQLERRMSG_m. v8 (SQLAM 7): the RDBNAME follows SQLWARN with a 2-byte length, and a null
     * SQLDIAGGRP ends the SQLCA.
     */
    static byte[] sqlca(int code, String state, String msg, int errd3, String rdbName, String errProc, boolean v8) {
        Ddm.Buf b = new Ddm.Buf().u8(0).i32(code).fixed(state, 5, UTF8).fixed(errProc, 8, UTF8).u8(0);
        if (!v8) b.fixed(rdbName, 18, UTF8);
        b.i32(0).i32(0).i32(errd3).i32(0).i32(0).i32(0);
        for (int i = 0; i < 11; i++) b.u8(' ');
        if (v8) b.u16(rdbName.getBytes(Ddm.charset(UTF8)).length).str(rdbName, UTF8);
        byte[] m = msg == null ? new byte[0] : msg.getBytes(Ddm.charset(UTF8));
        if (m.length > 32000) m = java.util.Arrays.copyOf(m, 32000);
        b.u16(m.length).bytes(m).u16(0);
        if (v8) b.u8(0xFF);
        return b.array();
    }

    /** The SQLCA for a Derby exception. */
    static byte[] sqlca(SQLException e, String rdbName, String errProc, boolean v8) {
        return sqlca(sqlCode(e), sqlState(e), e.getMessage(), 0, rdbName, errProc, v8);
    }

    /** The SQLCA after an execution: row count, +100 on Derby's "no row" warning. */
    static byte[] sqlca(int count, SQLWarning w, String rdbName, String errProc, boolean v8) {
        for (; w != null; w = w.getNextWarning())
            if ("02000".equals(w.getSQLState()))
                return sqlca(100, "02000", w.getMessage(), Math.max(count, 0), rdbName, errProc, v8);
        return sqlca(0, "00000", null, Math.max(count, 0), rdbName, errProc, v8);
    }

    /** The row stream's end: an SQLCA with SQLCODE +100 (null SQLCAXGRP) in place of a row. */
    static byte[] endOfData(String errProc, boolean v8) {
        Ddm.Buf b = new Ddm.Buf().u8(0).i32(100).fixed("02000", 5, UTF8).fixed(errProc, 8, UTF8).u8(0xFF);
        return (v8 ? b.u8(0xFF) : b).array();
    }

    // ---- SQLDA and FD:OCA ----

    /**
     * SQLDARD: an SQLCA, then the column count and one SQLDA entry per column. v8 (SQLAM 7): an
     * SQLDHGRP (null after an error) before the count; per column an 8-byte length, the
     * SQLDOPTGRP indicator and SQLUNNAMED, and after the names a null SQLUDTGRP and an SQLDXGRP
     * (key member, updatable, generated, then the RDB name (empty: Derby names no catalog),
     * correlation, base table, schema and column name, each with a 4-byte length).
     */
    static byte[] sqldard(byte[] sqlca, Col[] cols, boolean v8) {
        Ddm.Buf b = new Ddm.Buf().bytes(sqlca);
        if (v8 && sqlca[0] != 0) b.u8(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0);
        else if (v8) b.u8(0xFF);
        return sqlda(b, cols, v8, v8).array();
    }

    /**
     * The column count and one SQLDA entry per column, as SQLDARD and the v8 SQLCINRD write them;
     * without dxgrp (SQLCINRD) the v8 SQLDXGRP is null.
     */
    static Ddm.Buf sqlda(Ddm.Buf b, Col[] cols, boolean v8, boolean dxgrp) {
        b.u16(cols.length);
        for (Col c : cols) {
            b.u16(c.precision).u16(c.scale);
            (v8 ? b.i64(c.length) : b.i32(c.length)).u16(c.sqlType).u16(c.ccsid);
            if (v8) b.u8(0).u16(0);
            byte[] name = c.name.getBytes(Ddm.charset(UTF8));
            b.u16(name.length).bytes(name);
            b.u16(0).u16(0).u16(0).u16(0).u16(0); // label, and four empty fields
            if (v8 && !dxgrp) b.u8(0xFF).u8(0xFF);
            else if (v8) {
                b.u8(0xFF).u8(0).u16(0).u16(0).u16(0);
                for (String x : new String[] { "", "", c.table, c.schema, c.base })
                    b.i32(x.getBytes(Ddm.charset(UTF8)).length).str(x, UTF8);
            }
        }
        return b;
    }

    /** QRYDSC: the row's GDA (84 columns per triplet), SQLCADTA and SQLDTARD RLO triplets. */
    static byte[] qrydsc(Col[] cols) {
        Ddm.Buf b = new Ddm.Buf();
        for (int i = 0; i < cols.length || i == 0; i += 84) {
            int n = Math.min(84, cols.length - i);
            b.u8(3 * (n + 1)).u8(i == 0 ? 0x76 : 0x7F).u8(i == 0 ? 0xD0 : 0x00);
            for (int j = i; j < i + n; j++) b.u8(cols[j].drda).u16(cols[j].fdocaLength());
        }
        b.u8(9).u8(0x71).u8(0xE0).u8(0x54).u16(1).u8(0xD0).u16(1);
        b.u8(6).u8(0x71).u8(0xF0).u8(0xE0).u16(0);
        return b.array();
    }

    // ---- rows ----

    /** One row: SQLCAGRP null indicator, group indicator, then each column. */
    static byte[] row(ResultSet rs, Col[] cols) throws SQLException {
        Ddm.Buf b = new Ddm.Buf().u8(0xFF).u8(0);
        for (int i = 0; i < cols.length; i++) {
            Col c = cols[i];
            int k = i + 1;
            int type = c.drda & ~1;
            Object probe = type == 0x26 || type == 0x28 || type == 0x2A ? rs.getBytes(k) : rs.getObject(k);
            if (c.nullable) {
                b.u8(probe == null ? 0xFF : 0);
                if (probe == null) continue;
            }
            switch (type) {
                case 0x02: b.i32(rs.getInt(k)); break;
                case 0x04: b.u16(rs.getShort(k)); break;
                case 0x16: b.i64(rs.getLong(k)); break;
                case 0x0E: b.bytes(pack(rs.getBigDecimal(k), c.precision, c.scale)); break;
                case 0x0C: b.i32(Float.floatToIntBits(rs.getFloat(k))); break;
                case 0x0A: b.i64(Double.doubleToLongBits(rs.getDouble(k))); break;
                case 0x30: b.fixed(rs.getString(k), c.length, c.ccsid); break;
                case 0x26: b.bytes(java.util.Arrays.copyOf(rs.getBytes(k), c.length)); break;
                case 0x28: case 0x2A: {
                    byte[] a = rs.getBytes(k);
                    b.u16(a.length).bytes(a);
                    break;
                }
                case 0x18: case 0x1A: b.i32(Lobs.locator(probe)); break;
                case 0x20: b.str(rs.getDate(k).toString(), c.ccsid); break;
                case 0x22: b.str(rs.getTime(k).toString().replace(':', '.'), c.ccsid); break;
                case 0x24: {
                    Timestamp t = rs.getTimestamp(k);
                    b.str(String.format("%tY-%<tm-%<td-%<tH.%<tM.%<tS.%06d", t, t.getNanos() / 1000), c.ccsid);
                    break;
                }
                default: {
                    byte[] a = rs.getString(k).getBytes(Ddm.charset(c.ccsid));
                    b.u16(a.length).bytes(a);
                }
            }
        }
        return b.array();
    }

    /** Packed decimal of precision p: p/2+1 bytes, sign nibble C or D. */
    static byte[] pack(BigDecimal v, int p, int s) {
        int bytes = p / 2 + 1;
        String digits = v.setScale(s, java.math.RoundingMode.HALF_UP).unscaledValue().abs().toString();
        StringBuilder d = new StringBuilder();
        for (int i = digits.length(); i < 2 * bytes - 1; i++) d.append('0');
        d.append(digits).append(v.signum() < 0 ? 'D' : 'C');
        byte[] a = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            a[i] = (byte) (Character.digit(d.charAt(2 * i), 16) << 4 | Character.digit(d.charAt(2 * i + 1), 16));
        return a;
    }

    static BigDecimal unpack(byte[] a, int off, int len, int scale) {
        StringBuilder d = new StringBuilder();
        for (int i = off; i < off + len; i++) d.append(String.format("%02X", a[i] & 0xFF));
        char sign = d.charAt(d.length() - 1);
        BigInteger u = new BigInteger(d.substring(0, d.length() - 1));
        return new BigDecimal(sign == 'D' ? u.negate() : u, scale);
    }

    // ---- parameters (SQLDTA = FDODSC + FDODTA) ----

    /** The values an FDODSC describes (its GDA triplets): each its DRDA type and FD:OCA length. */
    static List<int[]> types(Ddm.Obj dsc) {
        List<int[]> types = new ArrayList<>();
        byte[] d = dsc == null ? new byte[0] : dsc.data;
        for (int off = 0; off + 2 < d.length; ) {
            int len = d[off] & 0xFF, kind = d[off + 1] & 0xFF;
            if (kind == 0x76 || kind == 0x7F)
                for (int i = off + 3; i + 2 < off + len; i += 3)
                    types.add(new int[] { d[i] & 0xFF, (d[i + 1] & 0xFF) << 8 | d[i + 2] & 0xFF });
            off += Math.max(len, 3);
        }
        return types;
    }

    /**
     * Sets ps's parameters from an SQLDTA's FDODSC (descriptor) and FDODTA (data); ccsid is the
     * requester's CCSID for character data; LOB values come from the command's EXTDTA objects.
     */
    static void bind(PreparedStatement ps, Ddm.Obj sqldta, int ccsid, java.util.Iterator<byte[]> extdta) throws SQLException {
        if (sqldta == null) return;
        Ddm.Obj dsc = sqldta.param(0x0010), dta = sqldta.param(0x147A);
        if (dsc == null || dta == null) return;
        List<int[]> types = types(dsc);
        byte[] v = dta.data;
        int p = 1; // past the group's null indicator
        for (int i = 0; i < types.size(); i++) {
            int type = types.get(i)[0], len = types.get(i)[1];
            if ((type & 1) != 0 && (v[p++] & 0xFF) >= 0x80) {
                ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
                continue;
            }
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(v, p, v.length - p);
            Object x;
            switch (type & ~1) {
                case 0x02: x = bb.getInt(); p += 4; break;
                case 0x04: x = bb.getShort(); p += 2; break;
                case 0x16: x = bb.getLong(); p += 8; break;
                case 0x0C: x = bb.getFloat(); p += 4; break;
                case 0x0A: x = bb.getDouble(); p += 8; break;
                case 0x0E: {
                    int n = (len >> 8) / 2 + 1;
                    x = unpack(v, p, n, len & 0xFF);
                    p += n;
                    break;
                }
                case 0xC8: case 0xCA: x = Lobs.param(type, bb.getInt(), extdta, ccsid); p += 4; break;
                case 0x20: case 0x22: case 0x24:
                    x = dateTime(type & ~1, new String(v, p, len, Ddm.charset(ccsid)));
                    p += len;
                    break;
                default: { // varying character or binary: 2-byte length, then the bytes
                    int n = (v[p] & 0xFF) << 8 | v[p + 1] & 0xFF;
                    p += 2;
                    x = (type & ~1) == 0x28 || (type & ~1) == 0x2A ? java.util.Arrays.copyOfRange(v, p, p + n)
                            : new String(v, p, n, Ddm.charset(ccsid));
                    p += n;
                }
            }
            ps.setObject(i + 1, x);
        }
    }

    /** DB2 date/time strings (yyyy-mm-dd, hh.mm.ss, yyyy-mm-dd-hh.mm.ss.ffffff) as JDBC values. */
    private static Object dateTime(int type, String s) {
        String t = s.trim();
        switch (type) {
            case 0x20: return java.sql.Date.valueOf(t);
            case 0x22: return java.sql.Time.valueOf(t.replace('.', ':'));
            default: return Timestamp.valueOf(t.substring(0, 10) + " " + t.substring(11, 19).replace('.', ':') + t.substring(19));
        }
    }
}
