/*
 * Carries an XA transaction id (format id, global transaction id and branch qualifier) and
 * converts it to and from one byte layout. encode writes big-endian ints through DataOutputStream:
 * total length, format id, global id length, global id bytes, qualifier length and qualifier
 * bytes. fromBytes reads the same fields back in that order.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.DriverManager;

import javax.transaction.xa.Xid;

public class Db2Xid implements Xid {

	private int formatId;
	private byte[] globalTransactionId;
	private byte[] branchQualifier;

	Db2Xid() {
		formatId = -1;
		globalTransactionId = null;
		branchQualifier = null;
	}

	Db2Xid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
		this.formatId = formatId;
		this.globalTransactionId = globalTransactionId;
		this.branchQualifier = branchQualifier;
	}

	Db2Xid(Xid xid) {
		formatId = xid.getFormatId();
		globalTransactionId = xid.getGlobalTransactionId();
		branchQualifier = xid.getBranchQualifier();
	}

	Db2Xid(byte data[]) {
		formatId = -1;
		globalTransactionId = null;
		branchQualifier = null;
		fromBytes(data);
	}

	public void fromBytes(byte data[]) {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			// skip the total length
			in.readInt();
			formatId = in.readInt();
			int length = in.readInt();
			globalTransactionId = new byte[length];
			in.read(globalTransactionId);
			length = in.readInt();
			branchQualifier = new byte[length];
			in.read(branchQualifier);
		} catch (Exception exception) {
			DriverManager.println("[hitdb2] Constructing XID failed: "
					+ exception.getMessage());
		}
	}

	public byte[] getBranchQualifier() {
		return branchQualifier;
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return globalTransactionId;
	}

	byte[] toBytes() throws IOException {
		return encode(this);
	}

	public String toString() {
		return "XID <" + formatId + "><"
				+ Db2Util.bytesToHexString(globalTransactionId)
				+ "><" + Db2Util.bytesToHexString(branchQualifier)
				+ ">";
	}

	static byte[] encode(Xid xid) throws IOException {
		byte globalId[] = xid.getGlobalTransactionId();
		byte qualifier[] = xid.getBranchQualifier();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(
				bytes);
		// 12 covers the total-length, format-id and global-length ints, and 4 the qualifier-length
		// int, so the total equals the whole array length: an 8-byte global id and a 4-byte
		// qualifier give 28. Both ids must be non-null.
		int totalLength = 12 + globalId.length + 4 + qualifier.length;
		out.writeInt(totalLength);
		out.writeInt(xid.getFormatId());
		out.writeInt(globalId.length);
		out.write(globalId);
		out.writeInt(qualifier.length);
		out.write(qualifier);
		return bytes.toByteArray();
	}
}
