/*
 * Builds and sends the resync protocol requests for a ConnectionImpl, using the request and reply
 * objects inherited from Db2Statement. exchangeServerAttributes sends one attribute request and
 * reads the reply. resyncUow chains three requests into a single flush, reads the server's
 * unit-of-work state from the reply, then sends a closing request and reads that reply too. Both
 * methods call initialize first and closeStreams in a finally block, so streams are released even
 * when the exchange throws.
 */
package hit.db2sql;

import java.io.IOException;

class ResyncHandler extends Db2Statement
{

    ResyncHandler(Db2Connection connection)
    {
        super(connection);
    }

    public synchronized void close()
    {
        // This only sets the closed flag, overriding the inherited close.
        closed = true;
    }

    synchronized int resyncUow(int state, UowId uowId, ByteBlock before, ByteBlock after)
        throws IOException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logTraceWithArgument("REQUEST RESYNC TO UOWSTATE: " + state, this);
        try
        {
            initialize();
            request.reset();
            // Each mark is patched innermost first (uowIdMark, objectMark, then requestMark),
            // so every length covers its nested fields.
            int requestMark = request.writeHeader(208, 81, 1);
            int objectMark = request.beginShortField(4201);
            request.writeByteField(4586, 1);
            int uowIdMark = request.beginShortField(4522);
            // Same order as UowId.toBytes, with a one-byte length instead of the leading 29.
            request.writeByte(uowId.getText().length());
            request.writeRawString(uowId.getText());
            request.writeBytes(uowId.getTimestamp());
            request.writeBytes(uowId.getSequence());
            request.fixLength(uowIdMark);
            request.writeByteField(4524, state);
            request.fixLength(objectMark);
            request.fixLength(requestMark);
            // The second and third requests are appended to the same buffer without a reset, so
            // all three requests travel in one flushRequest.
            requestMark = request.writeHeader(208, 83, 1);
            objectMark = request.beginShortField(4207);
            // The before and after blocks carry the same six fields in the same order, each
            // written as a byte field tagged with its own code.
            request.writeBytesField(8464, before.rdbName);
            request.writeBytesField(4484, before.logName);
            request.writeBytesField(4485, before.logTimestamp);
            request.writeBytesField(4208, before.connectionToken);
            request.writeBytesField(4584, before.ipAddress);
            request.writeBytesField(4573, before.tcpHost);
            request.fixLength(objectMark);
            request.fixLength(requestMark);
            requestMark = request.writeHeader(208, 3, 1);
            objectMark = request.beginShortField(4207);
            request.writeBytesField(8464, after.rdbName);
            request.writeBytesField(4484, after.logName);
            request.writeBytesField(4485, after.logTimestamp);
            request.writeBytesField(4208, after.connectionToken);
            request.writeBytesField(4584, after.ipAddress);
            request.writeBytesField(4573, after.tcpHost);
            request.fixLength(objectMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
            // The state the server reports replaces the state that was passed in, and that
            // reported state is what the method returns.
            state = reply.getUowState();
            if(connection.getTraceLevel() >= 5)
                connection.logTraceWithArgument("SERVER RETURNS UOWSTATE: " + state, this);
            // The reset here keeps the three earlier requests from being sent a second time with
            // the closing request.
            request.reset();
            requestMark = request.writeHeader(208, 1, 1);
            objectMark = request.beginShortField(4201);
            // This uses the same object code as the first request, but the byte field is 3 instead
            // of 1.
            request.writeByteField(4586, 3);
            request.fixLength(objectMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
        }
        finally
        {
            closeStreams();
        }
        // If any step throws, the IOException propagates after closeStreams, and no state is
        // returned.
        return state;
    }

    synchronized void exchangeServerAttributes()
        throws IOException
    {
        if(connection.getTraceLevel() >= 1)
            connection.logTraceWithArgument("RESYNC EXCSAT", this);
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 1, 1);
            int objectMark = request.beginShortField(4161);
            request.writeSqlStringField(4423, "Windows95", 500);
            request.writeSqlStringField(4461, "USA", 500);
            int externalNameMark = request.beginShortField(4446);
            // The external name is the master's job name and "." in code page 500, followed by the
            // short 123. All of it sits inside the length opened at externalNameMark.
            request.writeRawStringWithCodePage(connection.jobNameProperty, 500);
            request.writeRawStringWithCodePage(".", 500);
            request.writeShort(123);
            request.fixLength(externalNameMark);
            // This opens a short length placeholder. The fixed shorts that follow are counted into
            // it by fixLength(managerLevelMark), which runs before the enclosing object and
            // request lengths are patched.
            int managerLevelMark = request.writeShort(0);
            request.writeShort(5124);
            request.writeShort(5123);
            request.writeShort(7);
            request.writeShort(5236);
            request.writeShort(5);
            request.writeShort(9223);
            request.writeShort(6);
            request.writeShort(5313);
            request.writeShort(5);
            request.writeShort(5324);
            request.writeShort(500);
            request.fixLength(managerLevelMark);
            request.fixLength(objectMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
        }
        finally
        {
            closeStreams();
        }
    }
}
