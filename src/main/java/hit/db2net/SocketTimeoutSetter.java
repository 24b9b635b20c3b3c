package hit.db2net;

import java.net.Socket;
import java.net.SocketException;

/**
 * Sets the read timeout of a socket.
 */
public class SocketTimeoutSetter
{
  /**
   * @param socket the socket
   * @param ms the timeout in milliseconds, 0 for none
   */
  public SocketTimeoutSetter(Socket socket, int ms)
      throws SocketException
  {
    socket.setSoTimeout(ms);
  }
}
