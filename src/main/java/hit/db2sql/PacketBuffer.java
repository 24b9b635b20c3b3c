/*
 * Builds a parameter descriptor block and, beside it, a stream of parameter values. addRow fills
 * fixed-width descriptor rows whose size and layout depend on connection.db2v81, quoteSqlId and
 * platform. The write*Param methods append each value to a Db2OutputStream as an indicator byte
 * followed by data. getBuffer returns the descriptor bytes. getData returns the value bytes only
 * once advance has been called. Platform 3 stores ordered shorts and ints little-endian, and every
 * other platform stores them big-endian.
 */
package hit.db2sql;

import java.io.IOException;

/**
 * Holds a block of rowLimit fixed-size descriptor rows after a 2-byte count. It also holds a
 * Db2OutputStream that collects the parameter values.
 */
public class PacketBuffer extends BaseHandler
{

    PacketBuffer(Db2Connection connection, int limit)
    {
        buffer = null;
        scratch = null;
        data = null;
        block = null;
        rowCount = 0;
        currentRow = -1;
        fieldCount = 20;
        pendingCount = 0;
        rowLimit = 0;
        table = new int[256];
        rowIndex = 0;
        this.connection = connection;
        rowLimit = limit;
        // A row is 54 bytes: type 2, nullable 2, scale 4, precision 2, sqlType 2, name length 2,
        // name 30, and five zero shorts 10. db2v81 adds a second int, three zero bytes and 28
        // trailing zero bytes, giving 89. quoteSqlId alone adds a zero int and a 255 end byte,
        // giving 59.
        rowLength = 54;
        if(connection.db2v81)
            rowLength += 35;
        else
        if(connection.quoteSqlId)
            rowLength += 5;
        // The count at offset 0 is rowLimit, written once here, no matter how many rows addRow
        // fills later. For example, rowLimit 3 with 54-byte rows gives 2 + 162 = 164 bytes.
        buffer = new byte[2 + rowLimit * rowLength];
        putShortOrdered(buffer, 0, rowLimit);
        writer = new Db2OutputStream(this, connection.ccsidSbc);
    }

    void addRow(int precision, int scale, int nullable, int type, int sqlType, int codePage, String name)
    {
        // For precision 449, the scale argument is also stored in the nullable field, in addition
        // to the scale field.
        if(precision == 449)
            nullable = scale;
        name.length();
        if(!connection.db2v81)
        {
            int offset = connection.quoteSqlId ? 4 : 0;
            // Rows are written in order at 2 + rowIndex * rowLength. Nothing checks rowIndex
            // against rowLimit, so row number rowLimit would start at buffer.length and throw
            // ArrayIndexOutOfBoundsException.
            int i = 2 + rowIndex * rowLength;
            putShortOrdered(buffer, i, type);
            i += 2;
            putShortOrdered(buffer, i, nullable);
            i += 2;
            if(connection.quoteSqlId)
                putInt(buffer, i, 0);
            i += offset;
            putInt(buffer, i, scale);
            i += 4;
            putShortOrdered(buffer, i, precision);
            i += 2;
            // sqlType and the name length always go big-endian through putShort, unlike type,
            // nullable and precision, which follow the platform order.
            putShort(buffer, i, sqlType);
            i += 2;
            putShort(buffer, i, 30);
            i += 2;
            // The name is padded to 30 characters and encoded in the given code page into the slot
            // that follows its fixed length of 30.
            putBytes(buffer, i, CharsetUtil.encode(codePage, Db2Util.padRight(name, 30).toCharArray()));
            i += 30;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            // Only the quoteSqlId layout ends the row with a 255 byte, in the byte that the extra
            // 5 added to rowLength reserves.
            if(connection.quoteSqlId)
                putByte(buffer, i, 255);
            rowIndex++;
        } else
        {
            int i = 2 + rowIndex * rowLength;
            putShortOrdered(buffer, i, type);
            i += 2;
            putShortOrdered(buffer, i, nullable);
            i += 2;
            // The same two ints appear in both branches, but scale goes first when platform is
            // 3 and second otherwise.
            if(connection.platform == 3)
            {
                putInt(buffer, i, scale);
                i += 4;
                putInt(buffer, i, 0);
                i += 4;
            } else
            {
                putInt(buffer, i, 0);
                i += 4;
                putInt(buffer, i, scale);
                i += 4;
            }
            putShortOrdered(buffer, i, precision);
            i += 2;
            putShort(buffer, i, sqlType);
            i += 2;
            // In the db2v81 layout, three zero bytes sit between sqlType and the name length.
            putBytes(buffer, i, new byte[3]);
            i += 3;
            putShort(buffer, i, 30);
            i += 2;
            putBytes(buffer, i, CharsetUtil.encode(codePage, Db2Util.padRight(name, 30).toCharArray()));
            i += 30;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            putShort(buffer, i, 0);
            i += 2;
            // These 28 trailing zero bytes complete the 89-byte db2v81 row.
            putBytes(buffer, i, new byte[28]);
            i += 28;
            rowIndex++;
        }
    }

    void advance()
    {
        // rowCount counts value rows for getData and getRowCount. It is separate from rowIndex,
        // which counts descriptor rows.
        rowCount++;
        currentRow++;
    }

    protected byte[] getBuffer()
    {
        return buffer;
    }

    protected byte[] getData()
    {
        // Until advance has run at least once, null is returned even if parameter values were
        // already written.
        if(rowCount == 0)
            return null;
        else
            return writer.toByteArray();
    }

    protected int getRowCount()
    {
        return rowCount;
    }

    private void putByte(byte buffer2[], int position, int value)
    {
        buffer2[position] = (byte)value;
    }

    /**
     * This always writes big-endian, whatever the platform.
     */
    private void putShort(byte buffer2[], int position, int value)
    {
        buffer2[position] = (byte)(value >> 8);
        buffer2[position + 1] = (byte)value;
    }

    private void putBytes(byte destination[], int position, byte source[])
    {
        System.arraycopy(source, 0, destination, position, source.length);
    }

    // Little-endian when platform is 3, big-endian otherwise
    private void putShortOrdered(byte buffer2[], int position, int value)
    {
        if(connection.platform == 3)
        {
            buffer2[position + 1] = (byte)(value >> 8);
            buffer2[position] = (byte)value;
        } else
        {
            buffer2[position] = (byte)(value >> 8);
            buffer2[position + 1] = (byte)value;
        }
    }

    /**
     * Same byte-order rule as putShortOrdered. 0x01020304 is stored as 04 03 02 01 when
     * platform is 3, and 01 02 03 04 otherwise.
     */
    private void putInt(byte buffer2[], int position, int value)
    {
        if(connection.platform == 3)
        {
            buffer2[position + 3] = (byte)(value >> 24);
            buffer2[position + 2] = (byte)(value >> 16);
            buffer2[position + 1] = (byte)(value >> 8);
            buffer2[position] = (byte)value;
        } else
        {
            buffer2[position] = (byte)(value >> 24);
            buffer2[position + 1] = (byte)(value >> 16);
            buffer2[position + 2] = (byte)(value >> 8);
            buffer2[position + 3] = (byte)value;
        }
    }

    void writeIntParam(int number, int value)
        throws IOException
    {
        // Each non-null value starts with a 0 indicator byte. writeNullParam writes the single
        // byte 255 with no data after it.
        writer.writeByte(0);
        if(connection.platform == 3)
            writer.writeIntLE(value);
        else
            writer.writeInt(value);
    }

    void writeNullParam(int number)
        throws IOException
    {
        writer.writeByte(255);
    }

    void writeShortParam(int number, int value)
        throws IOException
    {
        writer.writeByte(0);
        if(connection.platform == 3)
            writer.writeShortLE(value);
        else
            writer.writeShort(value);
    }

    void writeStringParam(int number, String value)
        throws IOException
    {
        writeStringParamTrim(number, value, false);
    }

    /**
     * null writes the null marker. Empty writes 0 and a zero length. Otherwise the length written
     * is the byte count of the value, after an optional trim, in the writer's code page. A string
     * that trims to nothing gets length 0 and no bytes.
     */
    void writeStringParamTrim(int number, String value, boolean trim)
        throws IOException
    {
        if(value == null)
            writeNullParam(number);
        else
        if(value.length() > 0)
        {
            if(trim)
                value = value.trim();
            writer.writeByte(0);
            int mark = writer.writeShort(0);
            if(value.length() > 0)
                writer.writeRawString(value);
            // The patched length counts the bytes written after the 2-byte placeholder. For
            // example, mark 10 plus 3 value bytes leaves the count at 15, giving 15 - 10 - 2 = 3.
            writer.patchShortAt(writer.getCount() - mark - 2, mark);
        } else
        {
            // An empty string still gets the 0 indicator and an explicit zero length, so it stays
            // distinct from the 255 null marker.
            writer.writeByte(0);
            writer.writeShort(0);
        }
    }

    void writeTrimmedStringParam(int number, String value)
        throws IOException
    {
        writeStringParamTrim(number, value, true);
    }

    private byte buffer[];
    private byte scratch[];
    private Db2OutputStream writer;
    private byte data[];
    private byte block[];
    private Db2Connection connection;
    private int rowCount;
    private int currentRow;
    private int fieldCount;
    private int pendingCount;
    private int rowLimit;
    private int table[];
    private int rowIndex;
    /**
     * This is fixed in the constructor from the connection flags and is not changed anywhere in
     * this class afterwards.
     */
    int rowLength;


}
