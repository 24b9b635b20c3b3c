/*
 * Holds a CLOB value entirely in memory as a window of count chars that starts at offset in buf,
 * filled by one of three constructors from a byte stream, a reader or a caller's array. The read
 * methods all work on that window: getSubString turns a 1-based position into an index relative to
 * offset, getCharacterStream wraps the window in a reader, and getAsciiStream copies the low byte
 * of each char into a new array.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class InMemoryClob implements Clob {

    private char buf[] = null;
    private int offset = 0;
    private int count = 0;

    InMemoryClob(InputStream inputstream, int byteCount) throws SQLException {
        try {
            // new String(byte[]) decodes with the platform default charset, so count is the number
            // of decoded chars and can be smaller than byteCount when a multi-byte charset is in
            // use.
            buf = new String(Db2Parameter.readBytes(inputstream, byteCount)).toCharArray();
            count = buf.length;
        } catch (IOException e) {
            throw new Db2SqlException(e.getMessage());
        }
    }

    InMemoryClob(Reader reader, int charCount) throws SQLException {
        try {
            buf = Db2Parameter.readChars(reader, charCount).toCharArray();
            count = buf.length;

        } catch (IOException e) {
            throw new Db2SqlException(e.getMessage());
        }
    }

    /**
     * sourceBuf is kept by reference, not copied, so later changes to that array show through this
     * object; offset and count are stored without checks.
     */
    InMemoryClob(char[] sourceBuf, int offset, int count) throws SQLException {
        buf = sourceBuf;
        this.offset = offset;
        this.count = count;
    }

    public InputStream getAsciiStream() throws SQLException {
        byte[] tmp = new byte[count];
        int idx = 0;
        int off = offset;
        while (idx < count) {
            tmp[idx] = (byte)(buf[off]&0xFF);
            ++idx;
            ++off;
        }
        return new ByteArrayInputStream(tmp);
    }

    public Reader getCharacterStream() throws SQLException {
        return new CharArrayReader(buf, offset, count);
    }

    /**
     * Positions are 1-based. The three checks run in order, so pos 0 fails on position before
     * length is looked at.
     */
    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1)
            throw new SQLException("Invalid parameter, lob position must be greater than zero.", "HY024", -99999);
        if (length < 1)
            throw new SQLException("Invalid parameter, lob length must be at least one.", "HY024", -99999);
        if (pos > count)
            throw new SQLException("Invalid parameters, lob postion exceeds lob length.", "HY024", -99999);

        // Example: with count 5, pos 3 and length 10, idx is 2, maxLen is 3, and the 3 chars from
        // buf[offset+2] are returned.
        int idx = (int) pos-1;
        int maxLen = count - idx;
        if (length > maxLen)
            length = maxLen;
        return new String(buf, offset+idx, length);
    }

    public long length() throws SQLException {
        return count;
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        return null;
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        return null;
    }

    public int setString(long pos, String str) throws SQLException {
        return 0;
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return 0;
    }

    public long position(String searchstr, long start) throws SQLException {
        return -1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return -1;
    }

    public void truncate(long position) throws SQLException {
    }

    public void free() throws SQLException {
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
