/*
 * Keeps a LOB's bytes in one array and hands them back as a whole stream or as 1-based slices. The
 * array is either the caller's own or one filled from an input stream. No method here writes to
 * the array, so repeated reads see the same bytes.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Read-only Blob over a byte array, the twin of InMemoryClob. The setters and position searches
 * change nothing and report no match.
 */
public class Db2Blob implements Blob {

    private byte buf[] = null;

    /**
     * Shares bytes without copying it.
     */
    Db2Blob(byte[] bytes) {
        buf = bytes;
    }

    /**
     * Reads until byteCount bytes have arrived or the stream reports its end. If it ends early,
     * the array still has byteCount entries, with zero bytes after the data read, and length()
     * reports byteCount.
     */
    Db2Blob(InputStream inputstream, int byteCount) throws SQLException {
        try {
            buf = new byte[byteCount];
            int n = 0;
            while (n < byteCount) {
                // A read may return fewer bytes than asked for, so n advances by each count and
                // only the remainder is requested.
                int r = inputstream.read(buf, n, byteCount - n);
                if (r < 0)
                    break;
                n += r;
            }
        } catch (IOException e) {
            // The IOException is rethrown as a Db2SqlException that carries only its message.
            throw new Db2SqlException(e.getMessage());
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        // Each call wraps the same array in a new stream that starts at its first byte.
        return new ByteArrayInputStream(buf);
    }

    /**
     * pos is 1-based. A length past the end is cut to the bytes left.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1)
            throw new SQLException("Invalid parameter, lob position must be greater than zero.", "HY024", -99999);
        if (length < 0)
            throw new SQLException("Invalid parameter, lob length must not be negative.", "HY024", -99999);
        // pos may equal buf.length + 1, which passes this check and yields an empty array.
        if (pos > buf.length + 1)
            throw new SQLException("Invalid parameters, lob postion exceeds lob length.", "HY024", -99999);

        // For a 10-byte array, pos 8 and length 5 give idx 7 and maxLen 3, so the 3 bytes at
        // indexes 7 to 9 are returned.
        int idx = (int) pos - 1;
        int maxLen = buf.length - idx;
        if (length > maxLen)
            length = maxLen;
        byte[] bytes = new byte[length];
        System.arraycopy(buf, idx, bytes, 0, length);
        return bytes;
    }

    public long length() throws SQLException {
        return buf.length;
    }

    public long position(byte[] pattern, long start) throws SQLException {
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return -1;
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return 0;
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return 0;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        return null;
    }

    public void truncate(long len) throws SQLException {
    }

    public void free() throws SQLException {
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The ranged stream is not offered, so callers get SQLFeatureNotSupportedException instead
        // of a stream.
        throw new SQLFeatureNotSupportedException();
    }
}
