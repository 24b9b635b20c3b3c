/*
 * Opens a second socket to a server for unit-of-work resync, reusing settings from a master
 * connection. It performs the server attribute exchange as soon as the socket is open. Each
 * resyncUow call builds a fresh ResyncHandler on this connection and returns the state it reads.
 */
package hit.db2sql;

import hit.db2net.NetworkConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * A separate connection used for resync. It borrows the master's driver, db2v81 flag and job name.
 */
public class ConnectionImpl extends Db2Connection
{

    public ConnectionImpl(Db2Connection master, String address, int port)
        throws IOException
    {
        super(master.driver, address, port);
        db2v81 = master.db2v81;
        // This must be copied before connect, because the attribute exchange in connect sends
        // jobNameProperty as part of the external name.
        jobNameProperty = master.jobNameProperty;
        connect(address, port);
    }

    void connect(String address, int port)
        throws IOException
    {
        socket = new Socket(address, port);
        socketHandler = new NetworkConnection(socket, "");
        ResyncHandler resyncHandler = new ResyncHandler(this);
        resyncHandler.exchangeServerAttributes();
    }

    int resyncUow(int state, UowId uowId, ByteBlock before, ByteBlock after)
        throws IOException
    {
        ResyncHandler resyncHandler = new ResyncHandler(this);
        return resyncHandler.resyncUow(state, uowId, before, after);
    }
}
