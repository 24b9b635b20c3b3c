// Stand-in for a DB2 server, used by the tests only: no DB2 server can be had here, so this small
// DRDA server answers what the driver sends and hands every SQL text to embedded Apache Derby.
package hit.db2server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ServerSocketFactory;

/**
 * The DB2 server stand-in: listens on 127.0.0.1, serves each connection in a thread of its own
 * and keeps one Derby database per RDBNAM in the database folder.
 *
 * <p>Start: {@code java -cp <test classpath> hit.db2server.Db2StandInServer port folder user password [profile]}
 * (port 0 picks a free port; the profile is "default" or "v8").
 */
public final class Db2StandInServer {
    final String user, password;
    /** profile values: PRDID/SRVRLSLV and SQLAM level */
    final String prdid;
    final int sqlam;
    /** the v8 profile: SQLAM 7 reply layouts (SQLCA, SQLDA and query instance id) */
    final boolean v8;
    /** bound packages by "collection package" */
    final Map<String, Session.Pkg> packages = new ConcurrentHashMap<>();
    /** the EXTNAM (job name) of each client, in connect order */
    final List<String> jobNames = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final File folder;
    private final ServerSocket listener;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> databases = ConcurrentHashMap.newKeySet();
    /** the sysplex group (address and priority) this server names in SRVLST; empty: none */
    public final Map<InetSocketAddress, Integer> sysplex = new ConcurrentHashMap<>();

    private Db2StandInServer(ServerSocketFactory factory, int port, File folder, String user, String password, String profile) throws IOException {
        if (profile != null && !profile.equals("default") && !profile.equals("v8"))
            throw new IllegalArgumentException("unknown profile: " + profile);
        this.v8 = "v8".equals(profile);
        this.folder = folder.getAbsoluteFile();
        this.user = user;
        this.password = password;
        this.prdid = v8 ? "SQL08020" : "SQL07010";
        this.sqlam = v8 ? 7 : 6;
        this.folder.mkdirs();
        if (System.getProperty("derby.stream.error.file") == null)
            System.setProperty("derby.stream.error.file", new File(this.folder, "derby.log").getPath());
        listener = factory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "db2-standin-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public static Db2StandInServer start(int port, File dbFolder, String user, String password, String profile)
            throws IOException {
        return new Db2StandInServer(ServerSocketFactory.getDefault(), port, dbFolder, user, password, profile);
    }

    /** Listens on the sockets of the factory (e.g. a TLS one) */
    public static Db2StandInServer start(ServerSocketFactory factory, int port, File dbFolder, String user,
            String password, String profile) throws IOException {
        return new Db2StandInServer(factory, port, dbFolder, user, password, profile);
    }

    public List<String> jobNames() {
        return jobNames;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening, drops the connections and shuts the Derby databases down. */
    public void close() {
        try {
            listener.close();
        } catch (IOException e) {
            // closed already
        }
        for (Session s : sessions) s.kill();
        for (String url : databases) {
            try {
                DriverManager.getConnection(url + ";shutdown=true").close();
            } catch (SQLException e) {
                // Derby reports a shutdown as an exception
            }
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Session session = new Session(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "db2-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    void ended(Session s) {
        sessions.remove(s);
    }

    /** The Derby URL of the database an RDBNAM names, created on first use. */
    String derbyUrl(String rdbName) {
        String url = "jdbc:derby:" + new File(folder, rdbName.isEmpty() ? "DB" : rdbName).getPath();
        databases.add(url);
        return url + ";create=true";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: Db2StandInServer port folder user password [profile]");
            System.exit(2);
        }
        Db2StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
                args.length > 4 ? args[4] : "default");
        System.out.println("DB2 stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
