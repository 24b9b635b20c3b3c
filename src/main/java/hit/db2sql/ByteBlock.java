package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SYNCLOG block of one side of a sync point connection: RDBNAM 0x2110, LOGNAM 0x1184,
 * LOGTSTMP 0x1185, CNNTKN 0x1070, IPADDR 0x11E8 and TCPHOST 0x11DD, each kept as the bytes sent.
 * Stored in the XA log as a 4-byte total length that counts itself, then each field as a 4-byte
 * length and its bytes, in the order above. A null field is stored with length 0.
 */
public class ByteBlock
{
    byte[] rdbName;
    byte[] logName;
    byte[] logTimestamp;
    byte[] connectionToken;
    // four address bytes followed by the two port bytes, high byte first
    byte[] ipAddress;
    byte[] tcpHost;

    public ByteBlock()
    {
    }

    public ByteBlock(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readInt(); // total length
        rdbName = readField(in);
        logName = readField(in);
        logTimestamp = readField(in);
        connectionToken = readField(in);
        ipAddress = readField(in);
        tcpHost = readField(in);
    }

    private static byte[] readField(DataInputStream in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void writeField(DataOutputStream out, byte[] b) throws IOException
    {
        if (b == null) b = new byte[0];
        out.writeInt(b.length);
        out.write(b);
    }

    public byte[] getBytes() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(0); // total length, set below
        writeField(out, rdbName);
        writeField(out, logName);
        writeField(out, logTimestamp);
        writeField(out, connectionToken);
        writeField(out, ipAddress);
        writeField(out, tcpHost);
        byte[] result = baos.toByteArray();
        int length = result.length;
        result[0] = (byte)(length >>> 24);
        result[1] = (byte)(length >>> 16);
        result[2] = (byte)(length >>> 8);
        result[3] = (byte)length;
        return result;
    }

    /**
     * The address bytes of IPADDR (all but the last two) in dotted form, e.g. "127.0.0.1".
     */
    public String getHostAddress()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ipAddress.length - 2; i++) {
            if (i > 0) sb.append('.');
            sb.append(ipAddress[i] & 0xFF);
        }
        return sb.toString();
    }

    /**
     * The last two bytes of IPADDR, high byte first.
     */
    public int getPort()
    {
        return ((ipAddress[ipAddress.length - 2] & 0xFF) << 8) | (ipAddress[ipAddress.length - 1] & 0xFF);
    }
}
