/*
 * Builds an outgoing message in a growable byte array. Integers are written big-endian, with
 * little-endian variants. Each field is written with a two-byte length placeholder, then an id and
 * a body, and fixLength patches in the real length once the body is known. sendTo waits until a
 * target OutputStream has been set, writes and flushes the whole buffer, then empties it for the
 * next message. Streams can be chained: link or close hands this stream's target to the next
 * stream and wakes its waiting sendTo. A trace dump blanks out the byte range recorded by
 * writeSqlStringField.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;

class Db2OutputStream extends OutputStream {
    static int version = 1;
    private byte[] buffer;
    /**
     * Counts the bytes written and is also the next write index; patchShortAt moves it for a
     * while.
     */
    private int count;
    private boolean closed;
    protected OutputStream out;
    private Db2OutputStream next;
    private int codePage;
    private char[] charBuffer;
    private char[] charBuffer2;
    /**
     * Marks the byte range that sendTo zeroes in trace dumps; gapIndex 0 means no range, and it is
     * cleared after one dump or by reset.
     */
    private int gapIndex;
    private int gapSize;

    /**
     * Starts with a 2048-byte buffer and no target; cp is the code page used by
     * writeLengthPrefixedString and writeRawString.
     */
    Db2OutputStream(BaseHandler aBaseHandler, int cp) {
        buffer = new byte[2048];
        count = 0;
        closed = false;
        out = null;
        next = null;
        charBuffer = null;
        charBuffer2 = null;
        gapIndex = 0;
        gapSize = 0;
        codePage = cp;
    }

    /**
     * If this stream is already closed, rws gets the target at once; otherwise close passes it on
     * later.
     */
    synchronized void link(final Db2OutputStream rws) {
        if (closed) {
            rws.setTarget(out);
        } else {
            next = rws;
        }
    }

    public synchronized void close() throws IOException {
        if (next != null) {
            next.setTarget(out);
            next = null;
        }
        closed = true;
    }

    public synchronized int getCount() throws IOException {
        return count;
    }

    public synchronized byte[] toByteArray() {
        byte[] array = new byte[count];
        System.arraycopy(buffer, 0, array, 0, count);
        return array;
    }

    /**
     * The notify wakes a thread waiting in sendTo for a target.
     */
    private synchronized void setTarget(final OutputStream out) {
        this.out = out;
        notify();
    }

    public synchronized void reset() {
        count = 0;
        gapIndex = 0;
    }

    /**
     * An interrupt while waiting is only logged, and the loop keeps waiting until a target
     * arrives.
     */
    public synchronized void sendTo(final Db2Statement statement) throws IOException {
        while (out == null) {
            try {
                wait();
            } catch (InterruptedException ie) {
                DriverManager.println("[hitdb2][" + statement + "] DB2OUTPUTSTREAM got an exception while sleeping: " + ie);
            }
        }
        // A connection monitor that is present and reports not ok stops the send before any bytes
        // are written.
        if (statement.connectionMonitor != null && !statement.connectionMonitor.isOk()) {
            throw new IOException("Connection to the database has been closed.");
        }
        if (count > 0) {
            if (statement != null && statement.connection.getTraceLevel() >= 4) {
                final Timestamp now = new Timestamp(new Date().getTime());
                statement.connection.logWithArgument(now + " sending " + count + " bytes to server:", statement);
                if (gapIndex > 0 && gapSize > 0) {
                    // blank out the masked field before dumping the buffer to the trace
                    final byte[] temp = new byte[count];
                    System.arraycopy(buffer, 0, temp, 0, count);
                    final byte[] zeros = new byte[gapSize];
                    System.arraycopy(zeros, 0, temp, gapIndex, gapSize);
                    Db2Util.logHexDump(statement.connection, statement, DriverManager.getLogWriter(), temp, 0, count, true);
                    gapIndex = 0;
                } else {
                    Db2Util.logHexDump(statement.connection, statement, DriverManager.getLogWriter(), buffer, 0, count, true);
                }
            }
            // Clearing count after the flush lets the same buffer hold the next message.
            out.write(buffer, 0, count);
            out.flush();
            count = 0;
        }
    }

    /**
     * Only a closed stream is reset; dropping the target makes the next sendTo wait for a new one
     * through setTarget.
     */
    public synchronized void reopen() throws IOException {
        if (closed) {
            closed = false;
            out = null;
            reset();
        }
    }

    /**
     * Writes count minus mark as a two-byte length at mark, counting the length field itself: a
     * short field begun at mark 20 ends at count 26 and gets length 6.
     */
    public synchronized void fixLength(final int n) throws IOException {
        patchShortAt(count - n, n);
    }

    /**
     * Only the two bytes at index are overwritten, then count is restored; note the argument order
     * is value first, then index.
     */
    public synchronized void patchShortAt(final int value, final int index) throws IOException {
        final int oldCount = count;
        count = index;
        writeShort(value);
        count = oldCount;
    }

    /**
     * Grows the buffer by 1024 bytes when full; only the low 8 bits of n are stored.
     */
    public synchronized void write(final int n) throws IOException {
        if (count == buffer.length) {
            final byte[] array = new byte[buffer.length + 1024];
            System.arraycopy(buffer, 0, array, 0, count);
            buffer = array;
        }
        buffer[count++] = (byte) n;
    }

    public synchronized void writeByte(final int n) throws IOException {
        write(n);
    }

    /**
     * Returns the offset where the value starts, so callers can patch it later.
     */
    public synchronized int writeShort(final int value) throws IOException {
        final int mark = count;
        write(value >> 8);
        write(value);
        return mark;
    }

    public synchronized int writeInt(final int value) throws IOException {
        final int mark = count;
        write(value >> 24);
        write(value >> 16);
        write(value >> 8);
        write(value);
        return mark;
    }

    public synchronized void writeBytes(final byte[] b) throws IOException {
        write(b);
    }

    /**
     * Writes the length placeholder and the id and returns the mark, so the caller must write the
     * body and then call fixLength with that mark.
     */
    public synchronized int beginShortField(final int id) throws IOException {
        final int n = writeShort(0);
        writeShort(id);
        return n;
    }

    public synchronized void writeByteField(final int id, final int value) throws IOException {
        final int mark = writeShort(0);
        writeShort(id);
        writeByte(value);
        fixLength(mark);
    }

    public synchronized void writeShortField(final int id, final int value) throws IOException {
        final int mark = writeShort(0);
        writeShort(id);
        writeShort(value);
        fixLength(mark);
    }

    public synchronized void writeIntField(final int id, final int value) throws IOException {
        final int mark = writeShort(0);
        writeShort(id);
        writeInt(value);
        fixLength(mark);
    }

    public synchronized void writeLongField(final int id, final long value) throws IOException {
        final int mark = writeShort(0);
        writeShort(id);
        // Stores the high 32 bits and then the low 32 bits, so the field's length is 4 + 8 = 12.
        writeInt((int) (value >>> 32 & 0xFFFFFFFFFFFFFFFFL));
        writeInt((int) (value & 0xFFFFFFFFFFFFFFFFL));
        fixLength(mark);
    }

    public synchronized void writeBytesField(final int id, final byte[] b) throws IOException {
        final int n = writeShort(0);
        writeShort(id);
        writeBytes(b);
        fixLength(n);
    }

    /**
     * The body is a four-byte count of encoded bytes followed by those bytes.
     */
    public synchronized void writeStringField(final int id, final String s) throws IOException {
        final int n = writeShort(0);
        writeShort(id);
        writeLengthPrefixedString(s);
        fixLength(n);
    }

    public synchronized void writeSqlStringField(final int id, final String s, final int code_page) throws IOException {
        final int n = writeShort(0);
        writeShort(id);
        writeRawStringWithCodePage(s, code_page);
        fixLength(n);
        // For id 4513, the gap covers everything after the four-byte length and id, which is the
        // encoded string; for a field begun at 10, gapIndex is 14.
        if (id == 4513) {
            final int n2 = n + 2 + 2;
            gapIndex = n2;
            gapSize = count - n2;
        }
    }

    /**
     * Writes a six-byte header (length placeholder, id byte, format byte, two-byte correlation id)
     * and returns the mark for fixLength.
     */
    public synchronized int writeHeader(final int id, final int format, final int correlationId) throws IOException {
        final int mark = writeShort(0);
        writeByte(id);
        writeByte(format);
        writeShort(correlationId);
        return mark;
    }

    /**
     * The prefix is the number of encoded bytes, not the number of chars.
     */
    public synchronized void writeLengthPrefixedString(final String s) throws IOException {
        final byte[] array = CharsetUtil.encode(codePage, s.toCharArray());
        writeInt(array.length);
        writeBytes(array);
    }

    /**
     * The low byte comes first: 0x1234 is written as 34 12.
     */
    public synchronized int writeShortLE(final int value) throws IOException {
        final int mark = count;
        write(value);
        write(value >> 8);
        return mark;
    }

    public synchronized int writeIntLE(final int value) throws IOException {
        final int mark = count;
        write(value);
        write(value >> 8);
        write(value >> 16);
        write(value >> 24);
        return mark;
    }

    public synchronized void writeRawString(final String s) throws IOException {
        writeBytes(CharsetUtil.encode(codePage, s.toCharArray()));
    }

    /**
     * Uses the code_page argument instead of the stream's own code page.
     */
    public synchronized void writeRawStringWithCodePage(final String s, final int code_page) throws IOException {
        writeBytes(CharsetUtil.encode(code_page, s.toCharArray()));
    }
}
