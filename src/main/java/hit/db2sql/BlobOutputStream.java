/*
 * Adapts a JDBC Blob as an OutputStream that writes each call straight to Blob.setBytes, starting
 * at the position given to the constructor. Because nothing is buffered, flush does nothing. A
 * failed setBytes closes the stream, so later writes throw.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class BlobOutputStream extends OutputStream
{

    BlobOutputStream(Blob blob, long position)
    {
        closed = false;
        this.blob = blob;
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
            // setBytes returns how many bytes it wrote, so the next write continues right after
            // them. For example, start 1 plus a 5-byte write makes the next write begin at 6.
            position += blob.setBytes(position, buffer, offset, length);
        }
        catch(SQLException sqlException)
        {
            closed = true;
            throw new IOException(sqlException.getMessage());
        }
    }

    private Blob blob;
    private long position;
    private boolean closed;
}
