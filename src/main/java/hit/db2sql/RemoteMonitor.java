package hit.db2sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.util.Date;

/**
 *  The remote monitor reports information about running
 *  drivers and therefor about running applications
 *  to a GUI. A GUI application may (but must not) run 
 *  on the same machine. A GUI front end can support more than 
 *  one application at a time.<br>
 *  Statically this implementation runs in an application's
 *  address space and handles communication via UDP/IP stuff.
 *  Of course, this means this class may consume time in some 
 *  methods.
 */
public class RemoteMonitor {

    /**
     *  Reporting of statement execution.
     */
    protected static int TYPE_STATEMENT   = 1;
    
    /**
     *  Reporting of connect request made by the application.
     */
    protected static int TYPE_CONNECT     = 2;
    
    /**
     *  Reporting of disconnect peformed.
     */
    protected static int TYPE_DISCONNECT  = 3;
    
    /**
     *  Unique (per driver class) sequence number. Used for debugging and for retrieving
     *  the one piece of information in given order from an asynchronous protocol. Remember
     *  that UDP doesn't guarantue that pieces of information reachs the destination host
     *  in a synchronous order. 
     */
    protected static long sequenceNumber  = 0;
    
    /**
     *  The time the driver class was initialized.
     */
    protected static long startTime       = (new Date() ).getTime();
    
    /**
     *  UDP socket instance used to send the reports. This socket is created only once and 
     *  before any packet is send.
     */
    protected static DatagramSocket socket = null;
    
    /**
     *  The Datagram packet to use.
     */
    protected static DatagramPacket packet = null;
    
    
    /**
     * Connects the UDP socket to a remote monitor.
     *
     * @param remoteMonitorAddress monitor address in the format &lt;address&gt;:&lt;port&gt;
     * @return true if a new socket was connected
     */
    public static synchronized boolean connect( String remoteMonitorAddress ) throws Exception  {
    
        // Only one socket per class: once connected, later calls return false whatever the
        // address. A null or empty address also returns false without error.
        if( (socket != null)||(remoteMonitorAddress == null)||(remoteMonitorAddress.length() == 0) ) {
            // allow only one socket
            return false;
        }
        
        try {
            // format is host:port
            int ix = remoteMonitorAddress.indexOf( ":" );
            // Split at the first colon. The text after it must be a plain integer, or the
            // NumberFormatException is rethrown below.
            if( ix < 0 ) {
                throw new Exception( "invalid remote monitor adress (valid format <address>:<port>)" );
            }
            
            // get the port number
            int port = Integer.parseInt( remoteMonitorAddress.substring( ix+1 ) );
            // Negative ports are rejected here; DatagramSocket.connect rejects ports above 65535.
            if( port < 0 ) {
                throw new Exception( "invalid port number: " + port );
            }

            // create the socket and connect it to the monitor
            String address = remoteMonitorAddress.substring( 0, ix );
            socket = new DatagramSocket();
            InetAddress remoteHost = InetAddress.getByName( address );
            socket.connect( remoteHost, port );
            // One-byte placeholder; sendMessage replaces its data on every send.
            packet = new DatagramPacket( new byte[1], 1, remoteHost, port );
            return true;
            
        } catch( Exception ex ) {
            
            // Closed and cleared so a later connect may try again.
            if( socket != null ) socket.close();
            socket = null;
            throw( ex );
        }
    }
    
    
    /**
     * Sends one message to a connected remote monitor.
     * If no monitor is connected this method does nothing.
     * When a new message is send a unique sequence number is created. The initial 
     * sequence number having a value of 0 is reused for each start of the driver.
     * To discount the value of the sequence number if more than one application 
     * reports status information we use individual start times for each driver class.
     * 
     * @param connection holding actual counters
     * @param type of message
     */
    public static synchronized void sendMessage( Db2Connection connection, int type )  {
    
        // Without a connected monitor nothing is built or sent.
        if( socket == null ) {
            return;
        }
        
        // Any failure is only written to the DriverManager log; callers never see it.
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream      das = new DataOutputStream( bas );    

            
            // compute length of message
            int length = 52;
            // The 52-byte header is 4 (length) + 8 (start time) + 8 (sequence) + 4 (type) + 4
            // (open count) + 8 (connection id) + 8 (requests) + 8 (counter). The length counts
            // itself.
            byte[] statementBytes = null;
            if( type == TYPE_STATEMENT ) {
                // Encoded with the platform default charset.
                statementBytes = connection.lastSql.trim().getBytes();
                // A statement adds a 4-byte size plus its bytes, so "select 1" gives 52 + 4 + 8 =
                // 64.
                length += 4 + statementBytes.length;
            }

            // send header
            das.writeInt( length );
            das.writeLong( RemoteMonitor.startTime );
            // Incremented before sending, so a failed send leaves a gap in the sequence.
            das.writeLong( sequenceNumber++ );
            das.writeInt( type );
            das.writeInt( Db2Connection2.getOpenCount() );
            // The connection must also be a Db2Connection2; otherwise the cast fails and the
            // failure is only logged.
            das.writeLong( ((Db2Connection2)connection).connectionId );
            das.writeLong( Db2Connection2.getTotalRequests() );
            das.writeLong( connection.getCounter() );

            // statement execution
            if( type == TYPE_STATEMENT ) {
                das.writeInt( statementBytes.length );
                das.write( statementBytes, 0, statementBytes.length );
            }
            
            das.flush();
            byte[] ba = bas.toByteArray();
            packet.setData( ba, 0, ba.length );
            socket.send( packet );

        } catch( Exception ex ) {

            // only log the error
            DriverManager.println( "[hitdb2] send() exception: " + ex );
        }
    }
}
