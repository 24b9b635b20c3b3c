/*
 * Each XA operation of a DRDA branch calls initialize, resets the request buffer, writes one or
 * two requests, flushes them and lets release in finally close the streams; commit, commitOnePhase
 * and prepare read one reply, while start and rollback read none. Commit, prepare and rollback
 * keep the inherited state field and the XA log in step: prepare appends logEntry at 3 once sent,
 * then rewrites it to 4, 0 for read-only or 20 on failure; commit writes 5 once sent, then 0 or
 * 21; rollback of a prepared branch writes 8, then 0 or 22. start must come first, since only it
 * fills logEntry's xid, unit-of-work id and sync-log data.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

// Sends the XA requests of a branch and records its state changes in the XA log
public class Db2DrdaXaConnection extends XaBranchBase
	{	public Db2DrdaXaConnection(XAResourceBase resource) throws SQLException
		{	super(resource);
			// logEntry is this branch's log record. start fills it, prepare appends it, and later
			// steps rewrite its state.
			logEntry=new BranchLogEntry();
		}


	/**
	 * Called from the finally block of each request method, so the streams are closed on success
	 * and failure alike; an exception thrown here replaces any exception already leaving that
	 * method.
	 */
	public void release() throws Db2XaException
		{	try
			{	super.closeStreams();
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
		}


	/**
	 * Sends two requests in one flush and reads a single reply for both; the xid is not used and
	 * neither state nor the XA log is touched, since the resource allows this only on an ended,
	 * unprepared branch.
	 */
	public void commitOnePhase(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos1=request.writeHeader(208,65,1);
				int startPos2=request.beginShortField(4181);
				request.writeByteField(4487,2);
				// Blocks are closed innermost first: the short field opened at startPos2 is fixed
				// before the header at startPos1 that encloses it.
				request.fixLength(startPos2);
				request.fixLength(startPos1);
				// The second request is written after the first in the same buffer, so both leave
				// in the single flushRequest below.
				startPos1=request.writeHeader(208,1,2);
				startPos2=request.beginShortField(4181);
				request.writeByteField(4487,5);
				request.fixLength(startPos2);
				request.fixLength(startPos1);
				flushRequest();
				reply.readReply();
				if (reply.xaReturnValue<0)
					throw new Db2XaException("[xa_commit] DRDA Error "+reply.getSqlCode()+" "+
						reply.getSqlState()+" "+reply.getErrorMessage());
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}


	/**
	 * The xid is not used; logEntry identifies the record to rewrite.
	 */
	public void commit(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos=request.writeHeader(208,1,1);
				int startPos2=request.beginShortField(4181);
				request.writeByteField(4487,3);
				request.writeByteField(4486,0xF1);
				request.fixLength(startPos2);
				request.fixLength(startPos);
				try
				{	flushRequest();
				}
				catch (IOException ex)
				{	DriverManager.println("[hitdb2] Error sending commit request: "+ex.toString());
					// A send failure throws before any log write, so state and the log record stay
					// as they were.
					throw new Db2XaException(ex);
				}
				// Set transaction status -> COMMITTING ...
				state=5;
				// Written only after the request is sent, so the record shows 5 once the server
				// may already hold the commit; recover resyncs 5 and 21 with type 2.
				XaLog.writeStatus(logEntry,5);
				try
				{	reply.readReply();
				}
				catch (IOException ex)
				{	state=21;
					// A lost reply leaves the outcome unknown, so the record is marked 21 rather
					// than 0.
					XaLog.writeStatus(logEntry,21);
					DriverManager.println("[hitdb2] Error reading commit reply: "+ex.toString());
					throw new Db2XaException(ex,XAException.XAER_RMFAIL);
				}
				if (reply.xaReturnValue<0)
				{	state=21;
					XaLog.writeStatus(logEntry,21);
					DriverManager.println("[hitdb2][xa_prepare] DRDA Error "+reply.getSqlCode()+" "+
								reply.getSqlState()+" "+reply.getErrorMessage());
					throw new Db2XaException("[hitdb2][xa_prepare] DRDA Error",
						XAException.XAER_RMFAIL);
				}
				// Transaction complete
				state=0;
				// Only a reply without error reaches this point and ends the branch at 0.
				XaLog.writeStatus(logEntry,0);
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}


	/**
	 * The unit-of-work id is built from the local port of the connection's socket before any
	 * request; flags are ignored and no reply is read.
	 */
	public void start(Xid xid, int flags) throws Db2XaException
		{	uowId=new UowId(connection.socketHandler.getSocket().getLocalPort());
			try
			{	initialize();
				this.request.reset();
				int startPos1=(this.request.writeHeader(208,5,1));
				int startPos2=(this.request.beginShortField(4181));
				this.request.writeByteField(4487,9);
				// Field 4522 carries the unit-of-work id as a one-byte text length, the text, then
				// its timestamp and sequence.
				int startPos3=(this.request.beginShortField(4522));
				this.request.writeByte(uowId.getText().length());
				this.request.writeRawString(uowId.getText());
				this.request.write(uowId.getTimestamp());
				this.request.write(uowId.getSequence());
				this.request.fixLength(startPos3);
				this.request.fixLength(startPos2);
				this.request.fixLength(startPos1);
				flushRequest();
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
			finally
			{	release();
			}
			// Reached only when the send succeeded, since any failure throws above; prepare later
			// appends these values with appendRecord.
			logEntry.xid=new Db2Xid(xid);
			logEntry.uowId=uowId;
			logEntry.clientInfo=connection.clientSyncLog;
			logEntry.serverInfo=connection.xaSyncLog;
		}


	/**
	 * Sends nothing; the resource tracks ended and suspended states itself.
	 */
	public void end(Xid xid, int flags) throws Db2XaException
		{}


	/**
	 * Sends nothing; the resource forgets branches through the XA log.
	 */
	public void forget(Xid xid) throws Db2XaException
		{}


	/**
	 * Sends the prepare request and, in the same buffer, a second block carrying the client
	 * sync-log fields, then reads one reply.
	 */
	public int prepare(Xid xid)
		throws Db2XaException
		{	try
			{	initialize();
				this.request.reset();
				int startPos1=(this.request.writeHeader(208,81,1));
				int startPos2=(this.request.beginShortField(4181));
				this.request.writeByteField(4487,1);
				this.request.fixLength(startPos2);
				this.request.fixLength(startPos1);
				startPos1=(this.request.writeHeader(208,3,1));
				startPos2=(this.request.beginShortField(4207));
				this.request.writeBytesField(8464,connection.clientSyncLog.rdbName);
				this.request.writeBytesField(4484,connection.clientSyncLog.logName);
				this.request.writeBytesField(4485,connection.clientSyncLog.logTimestamp);
				this.request.writeBytesField(4208,connection.clientSyncLog.connectionToken);
				this.request.writeBytesField(4584,connection.clientSyncLog.ipAddress);
				this.request.writeBytesField(4573,connection.clientSyncLog.tcpHost);
				this.request.fixLength(startPos2);
				this.request.fixLength(startPos1);
				try
				{	flushRequest();
				}
				catch (IOException ex)
				{	DriverManager.println("[hitdb2] Error sending PREPARE-TO-COMMIT request: "+ex.toString());
					throw new Db2XaException(ex);
				}
				// Pre-commit writing
				state=3;
				// The record is appended only after the send succeeds and before the reply is
				// read, so a failure while waiting leaves a record at 3 or 20 rather than none.
				logEntry.state=3;
				XaLog.appendRecord(logEntry);
				try
				{	reply.readReply();
				}
				catch (IOException ex)
				{	state=20;
					XaLog.writeStatus(logEntry,20);
					DriverManager.println("[hitdb2] Error reading PREPARE-TO-COMMIT reply: "+ex.toString());
					throw new Db2XaException(ex);
				}
				if (reply.xaReturnValue<0)
				{	state=20;
					XaLog.writeStatus(logEntry,20);
					DriverManager.println("[hitdb2][xa_prepare] DRDA Error "+reply.getSqlCode()+" "+
									reply.getSqlState()+" "+reply.getErrorMessage());
					throw new Db2XaException("[hitdb2][xa_prepare] DRDA Error",XAException.XAER_RMFAIL);
				}
			// Negative values were rejected above; 6 is the one other value handled apart, a
			// read-only branch that needs no commit, so its record goes straight to 0.
			if (reply.getXaReturnValue() == 6)
			{	// Transaction complete
				state=0;
				XaLog.writeStatus(logEntry,0);
				return XAResource.XA_RDONLY;
			}
			// Any other non-negative value counts as prepared; the resource then requires state 4
			// for two-phase commit.
			state=4;
			XaLog.writeStatus(logEntry,4);
			return XAResource.XA_OK;
			}
			catch (IOException ex)
			{	DriverManager.println("[hitdb2] Exception "+ex.toString());
				throw new Db2XaException(ex);
			}
			finally
			{	release();
			}
		}


	/**
	 * Returns null; the resource answers recover from the XA log instead.
	 */
	public Xid[] recover(int flags)
		{	return null;
		}


	/**
	 * The xid is not used, and no reply is read after the rollback request.
	 */
	public void rollback(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos1=request.writeHeader(208,5,1);
				int startPos2=request.beginShortField(4181);
				request.writeByteField(4487,4);
				request.fixLength(startPos2);
				request.fixLength(startPos1);
				// Only a prepared branch records rollback-pending (8), or 22 when the send fails,
				// and frees its log record (state 0) after sending; a branch never prepared has no
				// record, and its stale offset may hold another branch's.
				if (this.state==4)
				{	// Record rollback pending
					state=8;
					XaLog.writeStatus(logEntry,8);
					try
					{	flushRequest();
					}
					catch (IOException ex)
					{	state=22;
						XaLog.writeStatus(logEntry,22);
						DriverManager.println("[hitdb2] Error sending rollback request: "+ex.toString());
						throw new Db2XaException(ex);
					}
				}
				else flushRequest();
				// state is still 8 here only on the prepared path, since a failed send there
				// threw; a branch never prepared ends at 0 with no log write.
				if (state==8) XaLog.writeStatus(logEntry,0);
				state=0;
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}
	}
