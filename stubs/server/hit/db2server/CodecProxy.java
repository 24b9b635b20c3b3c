// Stand-in for the proxy in front of a DB2 server, used by the tests only: it takes the framing the
// driver writes when its options name codec classes (a 4-byte length, then the codec's output) off
// the client's blocks, relays them to the DB2 server stand-in, and frames the server's replies.
package hit.db2server;

import hit.db2compression.Codec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class CodecProxy {
    private final ServerSocket listener;
    private final int target;
    private final Codec[] codecs;

    private CodecProxy(int target, Codec[] codecs) throws IOException {
        this.target = target;
        this.codecs = codecs;
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept);
    }

    /** Listens on a free loopback port and relays to the stand-in on port target; codecs in the driver's order. */
    public static CodecProxy start(int target, Codec... codecs) throws IOException {
        return new CodecProxy(target, codecs);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = listener.accept();
                Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target);
                daemon(() -> relay(client, server, true));
                daemon(() -> relay(server, client, false));
            }
        } catch (IOException e) {
            // listener closed
        }
    }

    /** Relays one direction: unframes what the client sends, frames what the server answers. */
    private void relay(Socket from, Socket to, boolean fromClient) {
        try (Socket a = from; Socket b = to) {
            DataInputStream in = new DataInputStream(from.getInputStream());
            DataOutputStream out = new DataOutputStream(to.getOutputStream());
            byte[] buf = new byte[32768];
            while (true) {
                byte[] block;
                if (fromClient) {
                    block = new byte[in.readInt()];
                    in.readFully(block);
                    for (int i = codecs.length - 1; i >= 0; i--) block = codecs[i].decompress(block, 0, block.length);
                    out.write(block);
                } else {
                    int n = in.read(buf);
                    if (n < 0) return;
                    block = java.util.Arrays.copyOf(buf, n);
                    for (Codec c : codecs) block = c.compress(block, 0, block.length);
                    out.writeInt(block.length);
                    out.write(block);
                }
                out.flush();
            }
        } catch (IOException e) {
            // either side went away; closing both ends the other direction
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "codec-proxy");
        t.setDaemon(true);
        t.start();
    }
}
