package hit.db2sql;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the socket of a connection within a connect timeout. The result is left on the
 * connection: the connected socket in socket, or the failure in connectException.
 */
class SocketConnector
{
  void connect(Db2Connection conn, String host, int port, int ms)
  {
    try
    {
      Socket s = new Socket();
      s.connect(new InetSocketAddress(host, port), ms);
      conn.socket = s;
    }
    catch (Exception e)
    {
      // a reconnect comes here with the old socket still set: the caller reads null as failure
      conn.socket = null;
      conn.connectException = e;
    }
  }
}
