package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * One bound parameter of a prepared or callable statement: its JDBC type, its value and the sizes
 * the SQLDTA descriptor needs. An updatable result set also keeps the values given to its update
 * methods here and reads them back through the getters.
 *
 * getRawBytes() gives the data bytes that follow the null indicator in the SQLDTA, in the form the
 * FD:OCA descriptor of Db2PreparedStatement.buildParamDescriptors names for getType(): integers
 * big-endian (SMALLINT 2, INTEGER 4, BIGINT 8 bytes), REAL and DOUBLE as big-endian IEEE floats of
 * 4 and 8 bytes, DECIMAL packed with getPrecision() digits, character data in the parameter's
 * CCSID, DATE, TIME and TIMESTAMP as the character strings yyyy-mm-dd, hh.mm.ss and
 * yyyy-mm-dd-hh.mm.ss.ffffff. LOB data is sent apart as EXTDTA (sendLobData).
 */
class Db2Parameter {

    /** 1-based parameter index the value was set for */
    int index;
    /** java.sql.Types code; the descriptor and the value bytes follow it */
    int sqlType;
    /** DB2 SQLTYPE (nullable form) of the descriptor type, written by dumpParamInfo */
    int db2SqlType;
    /**
     * Byte length of the value; for DECIMAL and NUMERIC the precision (count of digits), for
     * BLOB and CLOB the LOB length.
     */
    int length;
    int scale;
    /** DECIMAL and NUMERIC: the digits of the unscaled value, without sign */
    String digits;
    int ccsid;
    int displaySize;
    /** A placeholder for a ? marker that has no value yet */
    boolean undefined = false;

    /** the value, null for SQL NULL */
    Object value;
    /** calendar given with a DATE, TIME or TIMESTAMP value, or null */
    Calendar calendar;

    private boolean paramSet = false;
    private boolean outputRegistered = false;

    /**
     * An unset parameter: holds the place of a ? marker until a value or an output registration
     * replaces it.
     */
    Db2Parameter(int index) {
        this.index = index;
        undefined = true;
        sqlType = Types.NULL;
    }

    /**
     * An output registration without a value.
     */
    Db2Parameter(int index, int sqlType, int scale, int length, int ccsid, int platform) {
        this.index = index;
        this.scale = scale;
        this.length = length;
        this.ccsid = ccsid;
        displaySize = length;
        setType(sqlType);
    }

    private Db2Parameter(int index, int sqlType, int length, Object value, int ccsid) {
        this.index = index;
        this.length = length;
        this.value = value;
        this.ccsid = ccsid;
        displaySize = length;
        setType(sqlType);
    }

    Db2Parameter(int index, boolean x, boolean isNull, int platform) throws IOException {
        this(index, Types.BIT, 2, isNull ? null : Boolean.valueOf(x), 0);
    }

    Db2Parameter(int index, byte x, boolean isNull, int platform) throws IOException {
        this(index, Types.TINYINT, 2, isNull ? null : Byte.valueOf(x), 0);
    }

    Db2Parameter(int index, short x, boolean isNull, int platform) throws IOException {
        this(index, Types.SMALLINT, 2, isNull ? null : Short.valueOf(x), 0);
    }

    Db2Parameter(int index, int x, boolean isNull, int platform) throws IOException {
        this(index, Types.INTEGER, 4, isNull ? null : Integer.valueOf(x), 0);
    }

    Db2Parameter(int index, long x, boolean isNull, int platform) throws IOException {
        this(index, Types.BIGINT, 8, isNull ? null : Long.valueOf(x), 0);
    }

    Db2Parameter(int index, float x, boolean isNull, int platform) throws IOException {
        this(index, Types.REAL, 4, isNull ? null : Float.valueOf(x), 0);
    }

    Db2Parameter(int index, double x, boolean isNull, int platform) throws IOException {
        this(index, Types.DOUBLE, 8, isNull ? null : Double.valueOf(x), 0);
    }

    /**
     * A negative scale is brought to 0. The precision is the digit count of the unscaled value,
     * at least the scale: 0.05 becomes DECIMAL(2,2) with digits "05".
     */
    Db2Parameter(int index, BigDecimal x, int platform) throws IOException {
        this(index, Types.DECIMAL, 0, x, 0);
        if (x != null) {
            if (x.scale() < 0)
                x = x.setScale(0);
            value = x;
            scale = x.scale();
            digits = x.unscaledValue().abs().toString();
            length = Math.max(digits.length(), scale);
            displaySize = length + 2;
        }
    }

    Db2Parameter(int index, String x, int ccsid, int platform) throws IOException {
        this(index, Types.VARCHAR, 0, x, ccsid);
        if (x != null)
            length = displaySize = CharsetUtil.encode(ccsid, x.toCharArray()).length;
    }

    Db2Parameter(int index, byte[] x, int platform) throws IOException {
        this(index, Types.VARBINARY, x == null ? 0 : x.length, x, 0);
    }

    /**
     * Reads up to length bytes of an ASCII stream, or of a Unicode (UTF-16BE) stream when unicode
     * is set, and keeps them as text.
     */
    Db2Parameter(int index, InputStream x, int length, int ccsid, boolean unicode, int platform)
            throws IOException {
        this(index, Types.LONGVARCHAR, 0, null, ccsid);
        if (x != null) {
            String s = new String(readBytes(x, length), unicode ? "UTF-16BE" : "US-ASCII");
            value = s;
            this.length = displaySize = CharsetUtil.encode(ccsid, s.toCharArray()).length;
        }
    }

    /**
     * Reads up to length bytes of the stream.
     */
    Db2Parameter(int index, InputStream x, int length, int platform) throws IOException {
        this(index, Types.LONGVARBINARY, 0, null, 0);
        if (x != null) {
            byte[] b = readBytes(x, length);
            value = b;
            this.length = displaySize = b.length;
        }
    }

    /**
     * Reads up to length chars of the reader.
     */
    Db2Parameter(int index, Reader x, int length, int ccsid, int platform) throws IOException {
        this(index, Types.LONGVARCHAR, 0, null, ccsid);
        if (x != null) {
            String s = readChars(x, length);
            value = s;
            this.length = displaySize = CharsetUtil.encode(ccsid, s.toCharArray()).length;
        }
    }

    Db2Parameter(int index, Blob x, int platform) throws IOException, SQLException {
        this(index, Types.BLOB, x == null ? 0 : (int) x.length(), x, 0);
    }

    Db2Parameter(int index, Clob x, int ccsid, int platform) throws IOException, SQLException {
        this(index, Types.CLOB, x == null ? 0 : (int) x.length(), x, ccsid);
    }

    Db2Parameter(int index, Date x, int ccsid, int platform, Calendar cal) throws IOException {
        this(index, Types.DATE, 10, x, ccsid);
        calendar = cal;
    }

    Db2Parameter(int index, Time x, int ccsid, int platform, Calendar cal) throws IOException {
        this(index, Types.TIME, 8, x, ccsid);
        calendar = cal;
    }

    Db2Parameter(int index, Timestamp x, int ccsid, int platform, Calendar cal) throws IOException {
        this(index, Types.TIMESTAMP, 26, x, ccsid);
        calendar = cal;
    }

    /** Up to length chars of the reader: fewer only when it ends first. */
    static String readChars(Reader x, int length) throws IOException {
        char[] buf = new char[Math.max(length, 0)];
        int n = 0;
        while (n < buf.length) {
            int r = x.read(buf, n, buf.length - n);
            if (r < 0)
                break;
            n += r;
        }
        return new String(buf, 0, n);
    }

    /** Up to length bytes of the stream: fewer only when it ends first. */
    static byte[] readBytes(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] buf = new byte[4096];
        int left = length;
        while (left > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, left));
            if (r < 0)
                break;
            out.write(buf, 0, r);
            left -= r;
        }
        return out.toByteArray();
    }

    /**
     * Sets the JDBC type and the DB2 SQLTYPE of the FD:OCA type buildParamDescriptors writes for
     * it (0 for types it does not write).
     */
    private void setType(int sqlType) {
        this.sqlType = sqlType;
        int fdoca;
        switch (sqlType) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.BOOLEAN:       fdoca = 0x05; break;
        case Types.INTEGER:       fdoca = 0x03; break;
        case Types.BIGINT:        fdoca = 0x17; break;
        case Types.FLOAT:
        case Types.REAL:          fdoca = 0x0d; break;
        case Types.DOUBLE:        fdoca = 0x0b; break;
        case Types.NUMERIC:
        case Types.DECIMAL:       fdoca = 0x0f; break;
        case Types.CHAR:
        case Types.VARCHAR:       fdoca = 0x33; break;
        case Types.LONGVARCHAR:   fdoca = 0x35; break;
        case Types.BINARY:
        case Types.VARBINARY:     fdoca = 0x29; break;
        case Types.LONGVARBINARY: fdoca = 0x2b; break;
        case Types.DATE:          fdoca = 0x21; break;
        case Types.TIME:          fdoca = 0x23; break;
        case Types.TIMESTAMP:     fdoca = 0x25; break;
        case Types.BLOB:          fdoca = 0xc9; break;
        case Types.CLOB:          fdoca = 0xcb; break;
        default:                  fdoca = 0;
        }
        Object[] row = Db2TypeMap.findByTypeCode(fdoca);
        db2SqlType = row == null ? 0 : Db2TypeMap.getCodepoint(row);
    }

    int getType() {
        return sqlType;
    }

    int getLength() {
        return length;
    }

    int getScale() {
        return scale;
    }

    /**
     * The digit count of a DECIMAL or NUMERIC value, 0 for other types.
     */
    int getPrecision() {
        return (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) ? length : 0;
    }

    int getDb2SqlType() {
        return db2SqlType;
    }

    int getCcsid() {
        return ccsid;
    }

    boolean isNull() {
        return value == null;
    }

    /**
     * True for SQL NULL, which for BLOB and CLOB parameters is a missing LOB object.
     */
    boolean isNullOrMissingLob() {
        return value == null;
    }

    boolean isParamSet() {
        return paramSet;
    }

    void setParamSet(boolean paramSet) {
        this.paramSet = paramSet;
    }

    boolean isOutputRegistered() {
        return outputRegistered;
    }

    void setOutputRegistered(boolean outputRegistered) {
        this.outputRegistered = outputRegistered;
    }

    void setInOutChecked(boolean inOutChecked) {
    }

    /**
     * The data bytes of the value as the descriptor of getType() describes them (see the class
     * comment); the null indicator, the 2-byte length of character and binary data and the 4-byte
     * length of LOBs are written by the caller.
     */
    byte[] getRawBytes() throws SQLException {
        switch (sqlType) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.BOOLEAN: {
            int v = Db2Util.toShort(value);
            return new byte[] { (byte) (v >> 8), (byte) v };
        }
        case Types.INTEGER:
            return bigEndian(Db2Util.toInt(value), 4);
        case Types.BIGINT:
            return bigEndian(Db2Util.toLong(value), 8);
        case Types.FLOAT:
        case Types.REAL:
            return bigEndian(Float.floatToIntBits(Db2Util.toFloat(value)), 4);
        case Types.DOUBLE:
            return bigEndian(Double.doubleToLongBits(Db2Util.toDouble(value)), 8);
        case Types.DECIMAL:
        case Types.NUMERIC: {
            BigDecimal bd = Db2Util.toBigDecimal(value);
            String d = digits;
            if (d == null)
                d = bd.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue().abs().toString();
            StringBuffer padded = new StringBuffer();
            for (int i = d.length(); i < length; i++)
                padded.append('0');
            padded.append(d);
            return Db2Util.packDecimal(padded.toString(), bd.signum());
        }
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return CharsetUtil.encode(ccsid, formatDateTime().toCharArray());
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return getBytes();
        default:
            return CharsetUtil.encode(ccsid, getString().toCharArray());
        }
    }

    private static byte[] bigEndian(long v, int n) {
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>= 8)
            b[i] = (byte) v;
        return b;
    }

    /**
     * DATE as yyyy-mm-dd, TIME as hh.mm.ss, TIMESTAMP as yyyy-mm-dd-hh.mm.ss.ffffff, the DB2 forms
     * the server also returns. The fields are taken in the given calendar's time zone, or in the
     * default one. A text value is sent as it is.
     */
    private String formatDateTime() throws SQLException {
        if (!(value instanceof java.util.Date))
            return getString();
        Calendar c = calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
        c.setTime((java.util.Date) value);
        String date = Db2Util.zeroPad(c.get(Calendar.YEAR), 4) + "-"
            + Db2Util.zeroPad(c.get(Calendar.MONTH) + 1, 2) + "-"
            + Db2Util.zeroPad(c.get(Calendar.DAY_OF_MONTH), 2);
        String time = Db2Util.zeroPad(c.get(Calendar.HOUR_OF_DAY), 2) + "."
            + Db2Util.zeroPad(c.get(Calendar.MINUTE), 2) + "."
            + Db2Util.zeroPad(c.get(Calendar.SECOND), 2);
        switch (sqlType) {
        case Types.DATE:
            return date;
        case Types.TIME:
            return time;
        default:
            int micros = value instanceof Timestamp ? ((Timestamp) value).getNanos() / 1000
                : c.get(Calendar.MILLISECOND) * 1000;
            return date + "-" + time + "." + Db2Util.zeroPad(micros, 6);
        }
    }

    Blob getBlob() throws SQLException {
        if (value == null || value instanceof Blob)
            return (Blob) value;
        return new Db2Blob(getBytes());
    }

    Clob getClob() throws SQLException {
        if (value == null || value instanceof Clob)
            return (Clob) value;
        char[] chars = getString().toCharArray();
        return new InMemoryClob(chars, 0, chars.length);
    }

    byte[] getBytes() throws SQLException {
        if (value == null || value instanceof byte[])
            return (byte[]) value;
        if (value instanceof Blob) {
            Blob b = (Blob) value;
            return b.getBytes(1L, (int) b.length());
        }
        return CharsetUtil.encode(ccsid, getString().toCharArray());
    }

    String getString() throws SQLException {
        if (value instanceof Clob) {
            Clob c = (Clob) value;
            return c.getSubString(1L, (int) c.length());
        }
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        return Db2Util.toSqlString(value);
    }

    InputStream getBinaryStream() throws SQLException {
        if (value instanceof Blob)
            return ((Blob) value).getBinaryStream();
        byte[] b = getBytes();
        return b == null ? null : new ByteArrayInputStream(b);
    }

    Reader getCharacterStream() throws SQLException {
        if (value instanceof Clob)
            return ((Clob) value).getCharacterStream();
        String s = getString();
        return s == null ? null : new StringReader(s);
    }

    BigDecimal getBigDecimal() throws SQLException {
        return value == null ? null : Db2Util.toBigDecimal(value);
    }

    int getInt() throws SQLException {
        return value == null ? 0 : Db2Util.toInt(value);
    }

    long getLong() throws SQLException {
        return value == null ? 0 : Db2Util.toLong(value);
    }

    double getDouble() throws SQLException {
        return value == null ? 0 : Db2Util.toDouble(value);
    }

    Date getDate() throws SQLException {
        if (value == null || value instanceof Date)
            return (Date) value;
        if (value instanceof java.util.Date)
            return new Date(((java.util.Date) value).getTime());
        return Date.valueOf(getString().trim());
    }

    Time getTime() throws SQLException {
        if (value == null || value instanceof Time)
            return (Time) value;
        if (value instanceof java.util.Date)
            return new Time(((java.util.Date) value).getTime());
        return Time.valueOf(getString().trim());
    }

    Timestamp getTimestamp() throws SQLException {
        if (value == null || value instanceof Timestamp)
            return (Timestamp) value;
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        return Timestamp.valueOf(getString().trim());
    }

    public String toString() {
        return "PARAM #" + index + " TYPE=" + sqlType + " LEN=" + length + " SCALE=" + scale
            + " CCSID=" + ccsid + (outputRegistered ? " OUT" : "")
            + (undefined ? " UNSET" : (value == null ? " NULL" : ""));
    }
}
