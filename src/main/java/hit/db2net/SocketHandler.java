package hit.db2net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The transport of one connection: the socket and the streams the statements read and write.
 */
public interface SocketHandler
{
  public Socket getSocket();

  public InputStream getInputStream();

  public OutputStream getOutputStream();

  /**
   * Closes the socket; a second call does nothing.
   */
  public void disconnect() throws IOException;
}
