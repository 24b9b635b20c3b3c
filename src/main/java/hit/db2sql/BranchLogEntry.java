/*
 * Plain data record of one transaction branch as kept in the XA log.
 */
package hit.db2sql;

public class BranchLogEntry
	{	public int state;
		public long offset;
		public long timestamp;
		public Db2Xid xid;
		public UowId uowId;
		public ByteBlock clientInfo;
		public ByteBlock serverInfo;
	}
