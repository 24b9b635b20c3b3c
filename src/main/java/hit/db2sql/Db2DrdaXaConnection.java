package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

// Sends the XA requests of a branch and records its state changes in the XA log
public class Db2DrdaXaConnection extends XaBranchBase
	{	public Db2DrdaXaConnection(XAResourceBase r) throws SQLException
		{	super(r);
			// reply2 is this branch's log record. start fills it, prepare appends it, and later
			// steps rewrite its state.
			reply2=new BranchLogEntry();
		}


	public void release() throws Db2XaException
		{	try
			{	super.finishRequest();
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
		}


	/**
	 * Both requests go out in one flush. No log record is written, because no prepare record
	 * exists for one-phase commit.
	 */
	public void commitOnePhase(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos1=request.startDss(208,65,1);
				int startPos2=request.startObject(4181);
				request.writeParamByte(4487,2);
				request.endObject(startPos2);
				request.endObject(startPos1);
				startPos1=request.startDss(208,1,2);
				startPos2=request.startObject(4181);
				request.writeParamByte(4487,5);
				request.endObject(startPos2);
				request.endObject(startPos1);
				flushRequest();
				reply.read();
				if (reply.returnCode<0)
					throw new Db2XaException("[xa_commit] DRDA Error "+reply.getErrorCode()+" "+
						reply.getErrorState()+" "+reply.getErrorMessage());
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}


	public void commit(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos=request.startDss(208,1,1);
				int startPos2=request.startObject(4181);
				request.writeParamByte(4487,3);
				request.writeParamByte(4486,0xF1);
				request.endObject(startPos2);
				request.endObject(startPos);
				try
				{	flushRequest();
				}
				catch (IOException ex)
				{	DriverManager.println("[hitdb2] Error sending commit request: "+ex.toString());
					throw new Db2XaException(ex);
				}
				// Set transaction status -> COMMITTING ...
				state=5;
				xaLog.writeStatus(reply2,5);
				try
				{	reply.read();
				}
				catch (IOException ex)
				{	state=21;
					xaLog.writeStatus(reply2,21);
					DriverManager.println("[hitdb2] Error reading commit reply: "+ex.toString());
					throw new Db2XaException(ex,XAException.XAER_RMFAIL);
				}
				if (reply.returnCode<0)
				{	state=21;
					xaLog.writeStatus(reply2,21);
					DriverManager.println("[hitdb2][xa_prepare] DRDA Error "+reply.getErrorCode()+" "+
								reply.getErrorState()+" "+reply.getErrorMessage());
					throw new Db2XaException("[hitdb2][xa_prepare] DRDA Error",
						XAException.XAER_RMFAIL);
				}
				// Transaction complete
				state=0;
				xaLog.writeStatus(reply2,0);
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}


	public void start(Xid xid, int flags) throws Db2XaException
		{	requestChannel=new UowId(environment.transport.getSocket().getLocalPort());
			try
			{	initialize();
				this.request.reset();
				int startPos1=(this.request.startDss(208,5,1));
				int startPos2=(this.request.startObject(4181));
				this.request.writeParamByte(4487,9);
				int startPos3=(this.request.startObject(4522));
				this.request.writeLengthPrefixed(requestChannel.getNetworkId());
				this.request.write(requestChannel.getInstanceId());
				this.request.write(requestChannel.getSequence());
				this.request.endObject(startPos3);
				this.request.endObject(startPos2);
				this.request.endObject(startPos1);
				flushRequest();
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex);
			}
			finally
			{	release();
			}
			// Filled only after the start request is sent; a failed send leaves the previous
			// values.
			reply2.xid=new Db2Xid(xid);
			reply2.channel=requestChannel;
			reply2.clientInfo=environment.clientInfo;
			reply2.serverInfo=environment.serverInfo;
		}


	/**
	 * The resource tracks end and forget state; nothing is sent to the server.
	 */
	public void end(Xid xid, int flags) throws Db2XaException
		{}


	public void forget(Xid xid) throws Db2XaException
		{}


	public int prepare(Xid xid)
		throws Db2XaException
		{	try
			{	initialize();
				this.request.reset();
				int startPos1=(this.request.startDss(208,81,1));
				int startPos2=(this.request.startObject(4181));
				this.request.writeParamByte(4487,1);
				this.request.endObject(startPos2);
				this.request.endObject(startPos1);
				startPos1=(this.request.startDss(208,3,1));
				startPos2=(this.request.startObject(4207));
				this.request.writeParam(8464,environment.clientInfo.id);
				this.request.writeParam(4484,environment.clientInfo.name);
				this.request.writeParam(4485,environment.clientInfo.version);
				this.request.writeParam(4208,environment.clientInfo.host);
				this.request.writeParam(4584,environment.clientInfo.port);
				this.request.writeParam(4573,environment.clientInfo.flags);
				this.request.endObject(startPos2);
				this.request.endObject(startPos1);
				try
				{	flushRequest();
				}
				catch (IOException ex)
				{	DriverManager.println("[hitdb2] Error sending PREPARE-TO-COMMIT request: "+ex.toString());
					throw new Db2XaException(ex);
				}
				// Pre-commit writing
				state=3;
				reply2.state=3;
				xaLog.appendRecord(reply2);
				try
				{	reply.read();
				}
				catch (IOException ex)
				{	state=20;
					xaLog.writeStatus(reply2,20);
					DriverManager.println("[hitdb2] Error reading PREPARE-TO-COMMIT reply: "+ex.toString());
					throw new Db2XaException(ex);
				}
				if (reply.returnCode<0)
				{	state=20;
					xaLog.writeStatus(reply2,20);
					DriverManager.println("[hitdb2][xa_prepare] DRDA Error "+reply.getErrorCode()+" "+
									reply.getErrorState()+" "+reply.getErrorMessage());
					throw new Db2XaException("[hitdb2][xa_prepare] DRDA Error",XAException.XAER_RMFAIL);
				}
			// Reply type 6 means the branch was read-only and is already complete.
			if (reply.getReplyType() == 6)
			{	// Transaction complete
				state=0;
				xaLog.writeStatus(reply2,0);
				return XAResource.XA_RDONLY;
			}
			state=4;
			xaLog.writeStatus(reply2,4);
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


	public Xid[] recover(int flags)
		{	return null;
		}


	public void rollback(Xid xid) throws Db2XaException
		{	try
			{	initialize();
				request.reset();
				int startPos1=request.startDss(208,5,1);
				int startPos2=request.startObject(4181);
				request.writeParamByte(4487,4);
				request.endObject(startPos2);
				request.endObject(startPos1);
				// Only a prepared branch records rollback-pending (8), or 22 when the send fails.
				// Both paths log state 0 after sending.
				if (this.state==4)
				{	// Record rollback pending
					state=8;
					xaLog.writeStatus(reply2,8);
					try
					{	flushRequest();
					}
					catch (IOException ex)
					{	state=22;
						xaLog.writeStatus(reply2,22);
						DriverManager.println("[hitdb2] Error sending rollback request: "+ex.toString());
						throw new Db2XaException(ex);
					}
				}
				else flushRequest();
				state=0;
				xaLog.writeStatus(reply2,0);
			}
			catch (IOException ex)
			{	throw new Db2XaException(ex,XAException.XAER_RMFAIL);
			}
			finally
			{	release();
			}
		}
	}
