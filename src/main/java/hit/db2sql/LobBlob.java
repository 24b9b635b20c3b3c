/*
 * Exposes a server-side BLOB through the locator calls it inherits, and keeps an optional
 * in-memory copy of the whole value in cache. Reads go through readBytes until a read covers the
 * whole value or a write calls loadCache; from then on, reads and length() use cache. setBytes and
 * truncate change only cache and never send anything to the server. BlobOutputStream receives this
 * object and the start position.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class LobBlob extends LobLocator implements Blob {

    /**
     * Null until a full read or a write; once set it holds the entire value and is the source of
     * length().
     */
    private byte[] cache = null;

    LobBlob(ColumnValue columnValue, ColumnDescriptor descriptor) {
        super(columnValue, descriptor);
    }

    /**
     * An empty LOB gets a zero-length array here, because readBytes rejects a length below 1.
     */
    public void loadCache() throws SQLException {
        if (cache == null) {
            if (length() > 0)
                cache = readBytes(1, (int) length());
            else
                cache = new byte[0];
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        // Reads the whole value through getBytes, so a first call also fills cache.
        return new ByteArrayInputStream(getBytes(1, (int) length()));
    }

    public byte[] getBytes(long pos, int length) throws SQLException {

        // length is clamped to the bytes left after pos.
        if (length > length() - pos + 1) {
            // Example: length() 10, pos 8 and length 5 clamp to 3. With pos 12 the clamp gives -1,
            // and the pos check below rejects it before the length check.
            length = (int) (length() - pos + 1);
        }

        // For an empty LOB, length() 0 and pos 1 clamp length to 0; this early return stops the
        // pos check from rejecting the read.
        if (pos == 1 && length == 0) {
            return new byte[0];
        }

        if (pos > length()) {
            throw new Db2SqlException("Invalid parameter, pos cannot be greater than actual length");
        }

        if (length < 1) {
            throw new Db2SqlException("Invalid parameter, length must be greater than zero");
        }

        if (cache == null) {
            byte[] lobData = readBytes(pos, length);
            if (lobData == null) {
                throw new Db2SqlException("HITDB2EOS");
            }
            // Only a read of the whole value is cached. It is copied into a separate array, so
            // changes the caller makes to the returned array do not reach cache.
            if (pos == 1 && length == length()) {
                cache = new byte[lobData.length];
                System.arraycopy(lobData, 0, cache, 0, lobData.length);
            }
            return lobData;
        }
        else {
            byte[] lobData = new byte[length];
            // pos is 1-based, so pos 1 copies from cache[0].
            System.arraycopy(cache, ((int) pos)-1, lobData, 0, lobData.length);
            return lobData;
        }
    }

    /**
     * Once cache exists it takes priority, because setBytes and truncate change its size while the
     * inherited cachedLength keeps the server length.
     */
    public long length() throws SQLException {
        if (cache != null)
            return cache.length;
        else
            return super.length();
    }

    public long position(Blob blob, long pos) throws SQLException {
        return -1;
    }

    public long position(byte[] bytes, long pos) throws SQLException {
        return -1;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        return new BlobOutputStream(this, pos);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        if (pos > length()+1 || pos < 1 || bytes == null)
            throw new Db2SqlException("Invalid parameters!");

        int idx = ((int)pos)-1;
        // The written bytes replace as many bytes from pos, and the rest stays. For example, a
        // 10-byte blob with 2 bytes written at pos 3 stays 10 bytes long; at pos 10 it grows to 11.
        byte[] tmp = new byte[Math.max(idx+bytes.length, (int) length())];
        // Loads the whole value first so it can be copied from cache.
        loadCache();
        System.arraycopy(cache, 0, tmp, 0, cache.length);
        System.arraycopy(bytes, 0, tmp, idx, bytes.length);
        cache = tmp;
        return bytes.length;
    }

    /**
     * offset and length select the part of bytes to write. The rest of the value stays, as in the
     * two-argument form.
     */
    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        if (pos > length()+1 || pos < 1 || bytes == null)
            throw new Db2SqlException("Invalid parameters!");

        int idx = ((int)pos)-1;
        // Follows the same size rule as the two-argument form: writing 3 bytes at pos 1 into a
        // 10-byte blob leaves 10 bytes.
        byte[] tmp = new byte[Math.max(idx+length, (int) length())];
        loadCache();
        System.arraycopy(cache, 0, tmp, 0, cache.length);
        System.arraycopy(bytes, offset, tmp, idx, length);
        cache = tmp;
        return length;
    }

    /**
     * Example: len 4 on a 10-byte blob keeps bytes 1 to 4, and len 0 leaves an empty array. len
     * above length() is rejected.
     */
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > length())
            throw new Db2SqlException("Invalid parameters!");

        loadCache();
        byte[] tmp = new byte[(int) len];
        System.arraycopy(cache, 0, tmp, 0, tmp.length);
        cache = tmp;
    }

    public void free() throws SQLException {
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
