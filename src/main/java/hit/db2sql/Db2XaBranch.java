package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An instance of this class is assigned to a resource to implement all XA Recource operations on it.
 */
public class Db2XaBranch extends XaBranchBase {	
	

	/**
	 * Public constructor.
	 * @param resource - the resource to handle by this object.
	 * @throws SQLException -if any unexpected error.
	 */
	public Db2XaBranch(XAResourceBase resource) throws SQLException {
		super(resource);
	}

	/**
	 * Do a one phase commit on a resource.
	 * @param xid - the xid.
	 * @throws Db2XaException - on error.
	 */
	public void commitOnePhase(Xid xid) throws Db2XaException {

		int rc;
		try{
			initialize();
			request.reset();
			// 208 equals 0xd0, and 4181, 4487, 6145 and 6403 equal 0x1055, 0x1187, 0x1801 and
			// 0x1903, the values the other operations write in hex.
			int tcpHandle = request.writeHeader(208,1,1);
			int objHandle = request.beginShortField(4181);
			// The value after 0x1187 is what tells the operations apart. Here 3 is shared with
			// commit, which sends the same request without the 0x1903 object.
			request.writeByteField(4487,3);
			int xidHandle = request.beginShortField(6145);
			// The XID goes as format id, global id length, qualifier length, then both byte
			// arrays. A 3-byte global id and a 2-byte qualifier give length fields 3 and 2
			// followed by 5 bytes. Every operation that carries an XID writes it in this order.
			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);
			int regionHandle = request.beginShortField(6403);
			// The 0x1903 object holds one int, in the same place where end and start put their
			// flags.
			request.writeInt(XAResource.TMONEPHASE);
			request.fixLength(regionHandle);
			// Handles are closed innermost first, the reverse of the order they were opened.
			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			rc = reply.getXaReturnCode();
			if (rc != 0) 
				throw new Db2XaException("XA_COMMIT1 returned "+ Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch(IOException e){
			// An I/O failure is wrapped without an XA error code, so errorCode stays 0.
			throw new Db2XaException(e);
		}finally{
			// Runs on success and on every exception, so the streams are closed after each call.
			// If release itself throws, its exception replaces the one from the try block.
			release();
		}
	}

	/**
	 * Commit the given resource.
	 * @param xid - the xid.
	 * @throws Db2XaException - on error.
	 */
	public void commit(Xid xid) throws Db2XaException {
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(208,1,1);
			int objHandle = request.beginShortField(4181);
			request.writeByteField(4487,3);
			int xidHandle = request.beginShortField(6145);
			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);
			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			//check return
			rc = reply.getXaReturnCode();
			if (rc != 0) 
				throw new Db2XaException("XA_COMMIT returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch (IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * End the given resource to associate it with a transaction.
	 * @param xid - the xid.
	 * @param flags - the flags: 0x04000000 = TMSUCESS / 0x20000000 = TMFAIL / 0x02000000 = TMSUSPEND
	 * @throws Db2XaException - on error.
	 */
	public void end(Xid xid, int flags) throws Db2XaException {

		if (resource.environment.getTraceLevel() >= 2)
			resource.environment.logTraceWithArgument("xa_end("+XAResourceBase.xidToString(xid)+", "+
					XAResourceBase.flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")", this);		
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			request.writeByteField(0x1187, 11);
			int xidHandle = request.beginShortField(0x1801);

			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);

			int regionHandle = request.beginShortField(0x1903);
			// Db2XaResource.end passes only TMSUCCESS or TMFAIL here, because TMSUSPEND is
			// converted before the call.
			request.writeInt(flags);

			request.fixLength(regionHandle);
			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();

			rc = reply.getXaReturnCode();
			// Only end accepts 100 as well as 0, so that code returns normally to
			// Db2XaResource.end.
			if (rc != 0 && rc != 100)
				throw new Db2XaException("XA_END returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch (IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * Forget an xid.
	 * @param xid - the xid.
	 * @throws Db2XaException - on error.
	 */
	public void forget(Xid xid) throws Db2XaException {
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			request.writeByteField(0x1187, 6);
			int xidHandle = request.beginShortField(0x1801);

			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);

			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			rc = reply.getXaReturnCode();
			if (rc != 0)
				throw new Db2XaException("XA_FORGET returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch (IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * Prepare the resource.
	 * @param xid -the xid.
	 * @return the status.
	 * @throws Db2XaException - on error.
	 */
	public int prepare(Xid xid) throws Db2XaException {
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			request.writeByteField(0x1187, 1);
			int xidHandle = request.beginShortField(0x1801);

			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);

			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			//checking return
			rc = reply.getXaReturnCode();
			// Only XA_OK and XA_RDONLY (3) are votes, returned to Db2XaResource.prepare, which
			// compares the code with XA_RDONLY. Any other code is raised like the other operations.
			if (rc != XAResource.XA_OK && rc != XAResource.XA_RDONLY)
				throw new Db2XaException("XA_PREPARE returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
			return rc;
		}catch(IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * Recover the XIDs.
	 * @param flags - the flags.
	 * @return the array of XIDs. 
	 * @throws Db2XaException - on error.
	 */
	public Xid[] recover(int flags) throws Db2XaException {
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			// Recover sends no XID object, only the operation parameter.
			request.writeByteField(0x1187, 12);
			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			// Cleared before sending so that a list left from an earlier reply is never returned.
			// If this reply sets none, the method returns null.
			reply.xids = null;
			flushRequest();
			reply.readReply();
			rc = reply.getXaReturnCode();
			if (rc != 0)
				throw new Db2XaException("XA_RECOVER returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
			return reply.xids;
		}catch(IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * Rollback the resource.
	 * @param xid -the xid.
	 * @throws Db2XaException - on error.
	 */
	public void rollback(Xid xid) throws Db2XaException {
		int rc;

		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			request.writeByteField(0x1187, 4);
			int xidHandle = request.beginShortField(0x1801);

			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);

			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			rc = reply.getXaReturnCode();
			if (rc != 0)
				throw new Db2XaException("XA_ROLLBACK returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch(IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}

	/**
	 * Start a resource.
	 * @param xid - the xid.
	 * @param flags - the flags.
	 * @throws Db2XaException - on error.
	 */
	public void start(Xid xid, int flags) throws Db2XaException {

		if (resource.environment.getTraceLevel() >= 2)
			resource.environment.logTraceWithArgument("xa_start("+XAResourceBase.xidToString(xid)+", "+
					XAResourceBase.flagName(flags)+" - 0x"+Db2Util.intToHex(flags)+")", this);
		int rc;
		try{
			initialize();
			request.reset();
			int tcpHandle = request.writeHeader(0xd0,1,1);
			int objHandle = request.beginShortField(0x1055);

			request.writeByteField(0x1187, 9);
			int xidHandle = request.beginShortField(0x1801);
			request.writeInt(xid.getFormatId());
			request.writeInt(xid.getGlobalTransactionId().length);
			request.writeInt(xid.getBranchQualifier().length);
			request.writeBytes(xid.getGlobalTransactionId());
			request.writeBytes(xid.getBranchQualifier());
			request.fixLength(xidHandle);

			int regionHandle = request.beginShortField(0x1903);
			// Db2XaResource.start passes 0 for a new or joined start and TMJOIN for a resume.
			request.writeInt(flags);

			request.fixLength(regionHandle);
			request.fixLength(objHandle);
			request.fixLength(tcpHandle);
			flushRequest();
			reply.readReply();
			rc = reply.getXaReturnCode();
			if (rc != 0)
				throw new Db2XaException("XA_START returned "+Db2TypeMap.getXaErrorName(rc)+" ("+rc+")",rc);
		}catch (IOException e){
			throw new Db2XaException(e);
		}finally{
			release();
		}
	}
}
