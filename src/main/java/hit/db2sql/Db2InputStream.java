/*
 * Serves bytes from an in-memory buffer, where the bytes from position up to limit are still
 * unread, and decodes big-endian and little-endian integers and code-page strings from them.
 * fillBuffer waits until another stream object hands over a DataInputStream through setStream,
 * then keeps the unread bytes and appends whatever the socket side returns, growing the array when
 * more is pending. The (source, length) constructor makes a view over the next length bytes of
 * another instance's array and advances that instance past them. close empties the reader and,
 * when a parent is set, passes the stream on to it, which wakes a thread waiting in the parent's
 * fillBuffer.
 */
package hit.db2sql;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;

public class Db2InputStream extends InputStream {
    /**
     * Holds the data being read; the rule is 0 <= position <= limit <= buffer.length, and
     * fillBuffer or ensureCapacity may swap in a larger array.
     */
    protected byte[] buffer;
    protected int limit;
    protected int position;
    private boolean closed;
    protected DataInputStream stream;
    private Db2InputStream parent;
    /**
     * Holds -1 when no mark is set; markPosition sets it and rewindToMark uses it once and clears
     * it.
     */
    int markPos;

    /**
     * Starts with a 1000-byte array and nothing readable; fillBuffer or a subclass must supply the
     * data.
     */
    Db2InputStream() throws IOException {
        this(1000);
    }

    public Db2InputStream(int n) throws IOException {
        position = 0;
        closed = false;
        stream = null;
        parent = null;
        markPos = -1;
        buffer = new byte[n];
        limit = 0;
    }

    /**
     * Shares the source's array rather than copying it: with source position 10 and length 5, this
     * view reads indexes 10 to 14 and the source continues at 15; if the source later swaps in a
     * new array, this view keeps the old one.
     */
    Db2InputStream(final Db2InputStream source, final int length) throws IOException {
        position = 0;
        closed = false;
        stream = null;
        parent = null;
        markPos = -1;
        buffer = source.buffer;
        position = source.position;
        limit = source.position + length;
        source.position += length;
    }

    /**
     * Wraps the given array directly, so every byte in it is readable at once.
     */
    public Db2InputStream(final byte[] buffer) throws IOException {
        position = 0;
        closed = false;
        stream = null;
        parent = null;
        markPos = -1;
        limit = buffer.length;
        this.buffer = buffer;
    }

    public synchronized int available() {
        return limit - position;
    }

    /**
     * Setting position to limit makes available() return 0, so later reads fail at once.
     */
    public synchronized void close() throws IOException {
        position = limit;
        if (parent != null) {
            parent.setStream(stream);
        }
        closed = true;
    }

    public synchronized int getPosition() {
        return position;
    }

    /**
     * Returns -1 without marking when nothing is left, so a later rewindToMark does nothing.
     */
    public synchronized int markPosition() {
        if (available() == 0) {
            markPos = -1;
            return markPos;
        }
        markPos = position;
        return markPos;
    }

    /**
     * The notify releases one thread blocked in the wait loop of fillBuffer, which checks stream
     * again.
     */
    private synchronized void setStream(final DataInputStream stream) {
        this.stream = stream;
        notify();
    }

    /**
     * Moves the unread bytes to the front: with position 6 and limit 10, four bytes go to indexes
     * 0 to 3, limit becomes 4 and position 0.
     */
    public synchronized void compact() {
        if (position > 0) {
            System.arraycopy(buffer, position, buffer, 0, limit - position);
            limit -= position;
            position = 0;
        }
    }

    /**
     * Signals the end of the data by throwing rather than by returning -1, so readers must not
     * expect -1 here.
     */
    public synchronized int read() throws IOException {
        if (position == limit) {
            throw new IOException("HITDB2EOS");
        }
        return buffer[position++] & 0xFF;
    }

    /**
     * Returns 0, not -1, when length is below 1 or nothing is left, and copies at most the bytes
     * remaining.
     */
    public synchronized int read(final byte[] array, final int offset, int length) throws IOException {
        if (length < 1 || position == limit) {
            return 0;
        }
        if (length > limit - position) {
            length = limit - position;
        }
        System.arraycopy(buffer, position, array, offset, length);
        position += length;
        return length;
    }

    public synchronized int readByte() throws IOException {
        return readUnsignedByte();
    }

    public synchronized int readUnsignedShort() throws IOException {
        return readUnsignedShortBE();
    }

    public synchronized int readInt() throws IOException {
        return readIntBE();
    }

    /**
     * When fewer than n bytes remain, the ones present are still consumed before the exception.
     */
    public synchronized byte[] readBytes(final int n) throws IOException {
        final byte[] array = new byte[n];
        final int read = read(array, 0, n);
        if (read < n) {
            throw new IOException("HITDB2EOS");
        }
        return array;
    }

    public synchronized void readFully(final byte[] b, final int off, final int len) throws IOException {
        final int read = read(b, off, len);
        if (read < len) {
            throw new IOException("HITDB2EOS");
        }
    }

    /**
     * The first byte is the low one: bytes 0x34 then 0x12 give 0x1234.
     */
    public synchronized int readUnsignedShortLE() throws IOException {
        final int read = read();
        final int read2 = read();
        if ((read | read2) < 0) {
            throw new EOFException("Db2InputStream.readUnsignedShort");
        }
        return (read2 << 8) + read;
    }

    public synchronized int readIntLE() throws IOException {
        final int read = read();
        final int read2 = read();
        final int read3 = read();
        final int read4 = read();
        if ((read | read2 | read3 | read4) < 0) {
            throw new EOFException("Db2InputStream.readInt");
        }
        return (read4 << 24) + (read3 << 16) + (read2 << 8) + read;
    }

    /**
     * The first byte is the high one: bytes 00 00 01 02 give 258.
     */
    public synchronized int readIntBE() throws IOException {
        final int read = read();
        final int read2 = read();
        final int read3 = read();
        final int read4 = read();
        if ((read | read2 | read3 | read4) < 0) {
            throw new EOFException("Db2InputStream.readInt");
        }
        return (read << 24) + (read2 << 16) + (read3 << 8) + read4;
    }

    public synchronized String readString(final int codePage, final int n) throws IOException {
        return CharsetUtil.decode(codePage, readBytes(n));
    }

    public synchronized int readUnsignedByte() throws IOException {
        final int read = read();
        if (read < 0) {
            throw new EOFException("Db2InputStream.readUnsignedByte");
        }
        return read;
    }

    public synchronized int readUnsignedShortBE() throws IOException {
        final int read = read();
        final int read2 = read();
        if ((read | read2) < 0) {
            throw new EOFException("Db2InputStream.readUnsignedShort");
        }
        return (read << 8) + read2;
    }

    /**
     * Blocks until setStream supplies a source; an interrupt sets the thread's interrupt flag
     * again and surfaces as InterruptedIOException.
     */
    protected synchronized void fillBuffer(final Db2Statement statement) throws IOException {
        while (stream == null) {
            try {
                wait();
            } catch (InterruptedException ie) {
                DriverManager.println("[hitdb2][" + statement + "] DB2INPUTSTREAM got an exception while sleeping: " + ie);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(ie.toString());
            }
        }
        // Keeps the unread bytes by moving them to the front: with position 990 and limit 1000,
        // ten bytes move to 0 to 9 and new data is appended from index 10.
        if (available() > 0) {
            limit = available();
            System.arraycopy(buffer, position, buffer, 0, limit);
        } else {
            limit = 0;
        }
        position = 0;
        while (true) {
            final int read = stream.read(buffer, limit, buffer.length - limit);
            // At trace level 4 or higher, the bytes just read are hex-dumped starting at the old
            // limit, before read is checked for end of stream.
            if (statement != null && statement.connection.getTraceLevel() >= 4) {
                final Timestamp now = new Timestamp(new Date().getTime());
                statement.connection.logWithArgument(now + " reading " + read + " bytes from server:", statement);
                Db2Util.logHexDump(statement.connection, statement, DriverManager.getLogWriter(), buffer, limit, read, false);
            }
            if (read < 0) {
                throw new IOException("Unexpected EOF");
            }
            limit += read;
            // One read is normally enough; only a full array with more bytes waiting makes the
            // loop grow the array to limit + 40001 and read again, for example a full 1000-byte
            // array becomes 41001 bytes.
            if (limit != buffer.length || stream.available() == 0) {
                break;
            }
            final byte[] array = new byte[limit + 40000 + 1];
            System.arraycopy(buffer, 0, array, 0, limit);
            buffer = array;
        }
    }

    /**
     * Makes room for at least n bytes after limit; the new array is exactly limit + n long and
     * keeps position unchanged.
     */
    public synchronized void ensureCapacity(final int n) {
        if (buffer.length - limit < n) {
            final byte[] array = new byte[limit + n];
            System.arraycopy(buffer, 0, array, 0, limit);
            buffer = array;
        }
    }

    public synchronized void reset() {
        position = (limit = 0);
        markPos = -1;
    }

    public synchronized void rewindToMark() {
        if (markPos > -1) {
            position = markPos;
            markPos = -1;
        }
    }

    /**
     * Skipping 0 always succeeds, even at the end; a negative count or a count larger than the
     * remaining bytes throws and leaves position unchanged.
     */
    public synchronized int skipBytes(final int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (n < 1 || position == limit) {
            throw new IOException("HITDB2EOS");
        }
        if (n > limit - position) {
            throw new IOException("HITDB2EOS");
        }
        position += n;
        return n;
    }

    /**
     * Steps back one byte; nothing happens when the buffer is empty or position is already 0.
     */
    public synchronized void unread() throws IOException {
        if (limit > 0) {
            if (position > 0) {
                --position;
            }
        }
    }

    /**
     * Writes b over the byte just before position, in the shared array if this is a view.
     */
    public synchronized void pushBack(final byte b) throws IOException {
        if (limit > 0) {
            if (position > 0) {
                --position;
                buffer[position] = b;
            }
        }
    }
}
