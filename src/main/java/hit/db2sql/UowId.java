/*
 * Represents a unit-of-work identifier made of 17 characters of text, a 6-byte timestamp and a
 * 2-byte sequence. An identifier is built either from the local address, a port, the clock and a
 * static counter, or by parsing its encoded byte form. toBytes produces that encoded form.
 * ResyncHandler sends the same three parts, but with a one-byte length in front.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.DriverManager;

public class UowId
{

    public UowId()
    {
    }

    public UowId(int port)
    {
        byte localAddress[] = null;
        try
        {
            // Only the first four bytes of the local address go into the text.
            localAddress = InetAddress.getLocalHost().getAddress();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        String hexPort = Db2Util.intToHex(port);
        // The port is left-padded to 4 hex digits, e.g. 446 gives "1BE" and then "01BE". Text is 8
        // + 1 + 4 + 4 spaces = 17 chars.
        while(hexPort.length() < 4) 
            hexPort = "0" + hexPort;
        text = Db2Util.byteToHex(localAddress[0]) + Db2Util.byteToHex(localAddress[1]) + Db2Util.byteToHex(localAddress[2]) + Db2Util.byteToHex(localAddress[3]) + "." + hexPort + "    ";
        // The lock gives each constructor call its own counter value. The short counter wraps from
        // 32767 to -32768, and the sequence stores its two bytes big-endian.
        synchronized(lock)
        {
            sequence = new byte[2];
            sequence[0] = (byte)(counter >>> 8);
            sequence[1] = (byte)counter;
            counter++;
        }
        // The timestamp keeps the low 48 bits of the millisecond clock, least significant byte
        // first.
        long time = System.currentTimeMillis();
        timestamp = new byte[6];
        timestamp[5] = (byte)(time >>> 40);
        timestamp[4] = (byte)(time >>> 32);
        timestamp[3] = (byte)(time >>> 24);
        timestamp[2] = (byte)(time >>> 16);
        timestamp[1] = (byte)(time >>> 8);
        timestamp[0] = (byte)time;
    }

    public UowId(byte uowId[])
    {
        parse(uowId);
    }

    protected void parse(byte uowId[])
    {
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(uowId));
            // This skips the leading 4-byte int that toBytes writes.
            stream.readInt();
            byte textBytes[] = new byte[17];
            stream.read(textBytes);
            text = new String(textBytes);
            timestamp = new byte[6];
            stream.read(timestamp);
            sequence = new byte[2];
            stream.read(sequence);
        }
        catch(Exception e)
        {
            // Any exception is only logged, leaving the fields after the failing step null.
            DriverManager.println("[hitdb2] Constructing UOWID failed: " + e.getMessage());
        }
    }

    protected byte[] getTimestamp()
    {
        return timestamp;
    }

    protected String getText()
    {
        return text;
    }

    protected byte[] getSequence()
    {
        return sequence;
    }

    protected byte[] toBytes()
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // 29 equals 4 + 17 + 6 + 2, the total encoded length when the text is 17 bytes.
        dos.writeInt(29);
        // The text is encoded with the platform default charset, and parse decodes it with the
        // same default.
        dos.write(text.getBytes());
        dos.write(timestamp);
        dos.write(sequence);
        return baos.toByteArray();
    }

    public String toString()
    {
        return "UOWID <" + text + "><" + Db2Util.bytesToHexString(timestamp) + "><" + Db2Util.bytesToHexString(sequence) + ">";
    }

    private static short counter = 0;
    private static Object lock = new Object();
    String text;
    byte timestamp[];
    byte sequence[];

}
