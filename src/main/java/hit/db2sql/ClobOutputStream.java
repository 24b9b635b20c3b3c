/*
 * Adapts a JDBC Clob as a byte OutputStream by turning bytes into ASCII characters and passing
 * them to Clob.setString at a running position. Nothing is buffered, so flush is empty. An
 * SQLException closes the stream for all later writes.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.SQLException;

class ClobOutputStream extends OutputStream
{

    ClobOutputStream(Clob clob, long position)
    {
        closed = false;
        this.clob = clob;
        this.position = position;
    }

    public void close()
    {
        closed = true;
    }

    public void flush()
    {
    }

    public synchronized void write(int b)
        throws IOException
    {
        byte buffer[] = new byte[1];
        buffer[0] = (byte)(b & 0xff);
        write(buffer, 0, 1);
    }

    public synchronized void write(byte buffer[], int offset, int length)
        throws IOException
    {
        if(closed)
            throw new IOException("Stream closed.");
        try
        {
            // The whole array is decoded at one character per byte, so offset and length select
            // the same slice from the string as from the array.
            position += clob.setString(position, new String(buffer, "ASCII"), offset, length);
        }
        catch(SQLException sqlException)
        {
            closed = true;
            throw new IOException(sqlException.getMessage());
        }
    }

    private Clob clob;
    private long position;
    private boolean closed;
}
