package hit.db2net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The plain socket transport. The streams are taken once, so every call hands out the same
 * objects.
 */
public class NetworkConnection implements SocketHandler
{
  private Socket socket;
  private InputStream in;
  private OutputStream out;

  /**
   * @param socket the connected socket
   * @param options the connection's options string; its http word is handled by the caller
   *                before this object is made, and nothing else in it is read here
   */
  public NetworkConnection(Socket socket, String options)
      throws IOException
  {
    this.socket = socket;
    in = socket.getInputStream();
    out = socket.getOutputStream();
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
