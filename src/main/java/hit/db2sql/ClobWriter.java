/*
 * Adapts a JDBC Clob as a Writer that sends each string slice to Clob.setString and advances its
 * position by the count returned. Nothing is buffered, so flush is empty. After close or a failed
 * write, every further write throws IOException.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class ClobWriter extends Writer
{

    ClobWriter(Clob clob, long position)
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

    public synchronized void write(String string, int offset, int len)
        throws IOException
    {
        if(closed)
            throw new IOException("Stream closed.");
        try
        {
            position += clob.setString(position, string, offset, len);
        }
        catch(SQLException sqlException)
        {
            closed = true;
            throw new IOException(sqlException.getMessage());
        }
    }

    public void write(char cbuf[], int off, int len)
        throws IOException
    {
        // Writer.write(String) calls back into the synchronized write(String, int, int) above,
        // passing the copied slice from offset 0.
        write(new String(cbuf, off, len));
    }

    private Clob clob;
    private long position;
    private boolean closed;
}
