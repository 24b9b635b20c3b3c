package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Clob read through the locator. After a full read or any setString, text holds the whole value
 * and length() counts its chars instead of asking the server.
 */
class LobClob extends LobLocator implements Clob {

    private String text = null;

    LobClob(ColumnValue columnValue, ColumnDescriptor descriptor) {
        super(columnValue, descriptor);
    }

    public InputStream getAsciiStream() throws SQLException {
        try {
            // Characters outside ISO-8859-1 are replaced by the encoder's substitute byte.
            return new ByteArrayInputStream(getSubString(1, (int) length()).getBytes("ISO8859_1"));
        }
        catch (UnsupportedEncodingException e) {
            throw new Db2SqlException(e.getMessage());
        }
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(getSubString(1, (int) length()));

    }

    public String getSubString(long pos, int length) throws SQLException {
        // length is clamped to the characters left after pos. An empty LOB read at pos 1 returns ""
        // before the pos check.
        if (length > length() - pos + 1) {
            length = (int) (length() - pos + 1);
        }


        if (pos == 1 && length == 0) {
            return "";
        }
        if (pos > length())
            throw new Db2SqlException("Invalid parameter, pos cannot be greater than actual length");

        if (length < 1) {
            throw new Db2SqlException("Invalid parameter, length must be greater than zero");
        }

        if (text == null) {
            byte[] lobData = readBytes(pos, length);
            if (lobData == null) {
                throw new SQLException("HITDB2EOS");
            }

            // Must follow readBytes, because readInto has just set descriptor.ccsid.
            String retStr = CharsetUtil.decode(descriptor.ccsid, lobData);
            // Only a full read from pos 1 caches text.
            if (pos == 1 && length == length())
                text = retStr;
            return retStr;
        }
        else {
            if (pos == 1 && length == length())
                return text;
            return text.substring((int) pos - 1, (int) pos - 1 + length);

        }
    }


    public long length() throws SQLException {
        if (text != null)
            return text.length();
        else
            return super.length();
    }

    public long position(String substr, long pos) throws SQLException {
        return -1;
    }

    public long position(Clob clob, long pos) throws SQLException {
        return -1;
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        return new ClobOutputStream(this, pos);
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        return new ClobWriter(this, pos);
    }

    public int setString(long pos, String newString) throws SQLException {
        // A full read gives the whole value, so the checks below use the cached value.
        if (text == null)
            text = getSubString(1, (int) length());

        if (pos > text.length() + 1 || pos < 1 || newString == null) {
            throw new Db2SqlException("Invalid parameters!");
        }

        // newString replaces as many chars from pos, and the rest stays. For example, "abcdef"
        // with "X" at pos 3 becomes "abXdef".
        text = text.substring(0, (int) (pos - 1)) + newString
            + text.substring(Math.min(text.length(), (int) pos - 1 + newString.length()));
        return newString.length();
    }

    public int setString(long pos, String newString, int offset, int length) throws SQLException {
        // pos 0 passes here and is rejected by the two-argument setString.
        if (pos < 0 || offset < 0 || length < 0 || newString == null || (offset + length) > newString.length()) {
            throw new Db2SqlException("Invalid parameters!");
        }

        return setString(pos, newString.substring(offset, offset + length));
    }

    public void truncate(long len) throws SQLException {
        // setString loads and checks the value. For example, len 2 on "abcdef" gives "ab", and
        // len beyond the length fails the pos check.
        setString(len + 1, "");
        text = text.substring(0, (int) len);
    }

    public void free() throws SQLException {
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
