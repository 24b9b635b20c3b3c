// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): the transport parts of
// a connection, the HTTP preamble the driver sends with options=http and the sysplex server list.
package hit.db2server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Transport {
    private Transport() {
    }

    /** Answers an HTTP request that comes before the first DRDA chain (DRDA starts with a length, not 'G'). */
    static void answerHttp(DataInputStream in, OutputStream out) throws IOException {
        in.mark(1);
        int first = in.read();
        in.reset();
        if (first != 'G') return;
        // the request ends at its empty line
        for (int last = 0; last != 0x0D0A0D0A; ) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream in the HTTP request");
            last = last << 8 | b;
        }
        out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Adds SRVLST (as the driver's reader takes it) when the server belongs to a sysplex group. */
    static Ddm.Buf srvlst(Db2StandInServer server, Ddm.Buf reply) {
        if (server.sysplex.isEmpty()) return reply;
        Ddm.Buf servers = new Ddm.Buf();
        for (Map.Entry<InetSocketAddress, Integer> e : server.sysplex.entrySet()) {
            byte[] ip = e.getKey().getAddress().getAddress();
            int port = e.getKey().getPort();
            servers.u16Field(0x244F, e.getValue()) // SRVPRTY
                    .field(0x11E8, new Ddm.Buf().bytes(ip).u16(port)); // IPADDR with the port
        }
        return reply.field(0x244E, new Ddm.Buf().u16Field(0x244C, server.sysplex.size()) // SRVLCNT
                .field(0x244D, servers)); // SRVLSRV
    }
}
