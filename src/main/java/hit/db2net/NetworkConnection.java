package hit.db2net;

import hit.db2compression.Codec;
import hit.db2compression.LzCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The socket transport. The streams are taken once, so every call hands out the same
 * objects. When the options name codec classes, each block the driver writes goes out as a
 * 4-byte length followed by the codecs' output, and replies are read the same way.
 */
public class NetworkConnection implements SocketHandler
{
  private Socket socket;
  private InputStream in;
  private OutputStream out;

  /**
   * @param socket the connected socket
   * @param options the connection's options string; its http word is handled by the caller
   *                before this object is made. Each other word that names a class extending
   *                Codec adds that codec, applied in the order named; "secure" adds LzCodec.
   */
  public NetworkConnection(Socket socket, String options)
      throws IOException
  {
    this.socket = socket;
    in = socket.getInputStream();
    out = socket.getOutputStream();
    final ArrayList codecs = new ArrayList();
    StringTokenizer st = new StringTokenizer(options == null ? "" : options, " ,\t\n\r");
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      try
      {
        Class cls = token.equalsIgnoreCase("secure") ? LzCodec.class : Class.forName(token);
        if (Codec.class.isAssignableFrom(cls))
          codecs.add(cls.getDeclaredConstructor().newInstance());
      }
      catch (ClassNotFoundException e)
      {
        // another option word
      }
      catch (ReflectiveOperationException e)
      {
        throw new IOException("Cannot load codec " + token + ": " + e);
      }
    }
    if (codecs.isEmpty())
      return;
    final DataInputStream frames = new DataInputStream(in);
    in = new InputStream()
    {
      private byte[] block = new byte[0];
      private int pos;

      public int read() throws IOException
      {
        return fill() ? block[pos++] & 0xFF : -1;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        if (len == 0)
          return 0;
        if (!fill())
          return -1;
        int n = Math.min(len, block.length - pos);
        System.arraycopy(block, pos, b, off, n);
        pos += n;
        return n;
      }

      public int available()
      {
        return block.length - pos;
      }

      private boolean fill() throws IOException
      {
        while (pos == block.length)
        {
          int length;
          try
          {
            length = frames.readInt();
          }
          catch (java.io.EOFException e)
          {
            return false;
          }
          byte[] b = new byte[length];
          frames.readFully(b);
          for (int i = codecs.size() - 1; i >= 0; i--)
            b = ((Codec) codecs.get(i)).decompress(b, 0, b.length);
          block = b;
          pos = 0;
        }
        return true;
      }
    };
    final OutputStream raw = out;
    out = new OutputStream()
    {
      public void write(int b) throws IOException
      {
        write(new byte[] {(byte) b}, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        for (int i = 0; i < codecs.size(); i++)
        {
          b = ((Codec) codecs.get(i)).compress(b, off, len);
          off = 0;
          len = b.length;
        }
        byte[] frame = new byte[4 + len];
        for (int i = 0; i < 4; i++)
          frame[i] = (byte) (len >>> (24 - 8 * i));
        System.arraycopy(b, off, frame, 4, len);
        raw.write(frame);
      }

      public void flush() throws IOException
      {
        raw.flush();
      }
    };
  }

  public Socket getSocket()
  {
    return socket;
  }

  public InputStream getInputStream()
  {
    return in;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  public void disconnect()
      throws IOException
  {
    socket.close();
  }
}
