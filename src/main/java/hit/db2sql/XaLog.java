package hit.db2sql;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.transaction.xa.Xid;

/**
 * A log file that is updated for every branch transaction.
 */
public class XaLog
{
    /**
     * One log file per JVM, shared by all callers; every method locks the class. The file is made
     * of 2048-byte blocks. Block 0 is a text header. Each later block holds one record: int state,
     * long timestamp, then the xid, UOW id, client and server info, with \r\n in the last two
     * bytes.
     */
    private static RandomAccessFile file = null;
    private static int BLOCK_SIZE = 2 *1024;

    static synchronized long findFreeOffset() throws IOException {
        // Returns the first block from 2048 on whose state int is 0 or that lies past the end of
        // the file. A block freed by writing state 0 is reused.
        long offset =0;
        while (true) {
            offset += BLOCK_SIZE;
            file.seek(offset);
            // Reads this file's next four bytes and combines them into an int value.
            try { if (file.readInt()!=0) continue; } catch (EOFException eof) { }
            break;
        }
        return offset; // first free block found
    }

    // find transaction side number by searching the given X-ID and ID
    static synchronized long findRecord(Xid xid,UowId uowid) throws IOException {
        // Compares the bytes right after the 12-byte state and timestamp header with the encoded
        // xid followed by the UOW id. Returns the block offset, or -1 when nothing matches or a
        // block is too short to compare.
        byte[] xidbytes =Db2Xid.encode(xid);
        byte[] uowbytes =uowid.toBytes();
        byte[] searchBytes =new byte[xidbytes.length+uowbytes.length];
        System.arraycopy(xidbytes,0,searchBytes,0,xidbytes.length);
        System.arraycopy(uowbytes,0,searchBytes,xidbytes.length,uowbytes.length);
        byte[] rdbytes =new byte[searchBytes.length]; // placeholder for record data
        long offset =0;
        while (true) {
            offset+=BLOCK_SIZE;
            // end of file?
            if (offset>=file.length()) return -1L;
            // Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
            file.seek(offset);

            file.readInt();  // dump 4 bytes to skip state, then
            file.readLong(); // dump 8 more bytes to skip the timestamp

            // Reads up to len bytes of data from this file into an array of bytes.
            // Returns:  the total number of bytes read into the buffer, or -1 if there is no more datas because the end of the file has been reached.
            if (file.read(rdbytes) < rdbytes.length) return -1L; // but check we got enough bytes
            if (Db2Util.bytesEqual(searchBytes,rdbytes)) return offset;
        }
    }

    static synchronized long findRecordByXid(Xid xid) throws IOException {
        // Same scan as findRecord, but only the xid bytes are compared, so the first block whose
        // record starts with that xid wins whatever its UOW id.
        byte[] searchBytes =Db2Xid.encode(xid);
        byte[] rdbytes =new byte[searchBytes.length]; // placeholder for record data
        long offset =0;
        while (true) {
            offset+=BLOCK_SIZE;
            // end of file?
            if (offset>=file.length()) return -1L;
            // Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
            file.seek(offset);

            file.readInt();  // dump 4 bytes to skip state, then
            file.readLong(); // dump 8 more bytes to skip the timestamp

            // Reads up to len bytes of data from this file into an array of bytes.
            // Returns:  the total number of bytes read into the buffer, or -1 if there is no more datas because the end of the file has been reached.
            if (file.read(rdbytes) < rdbytes.length) return -1L; // but check we got enough bytes
            if (Db2Util.bytesEqual(searchBytes,rdbytes)) return offset;
        }
    }

    /**
     * Lists all records whose state marks an incomplete transaction.
     */
    static synchronized BranchLogEntry[] listIncomplete() throws IOException {
        Vector<BranchLogEntry> result =new Vector<BranchLogEntry>();
        long offset =0;
        while (true) {
            offset+=BLOCK_SIZE;
            if (offset>=file.length()) break;
            file.seek(offset);
            int state = file.readInt();
            // Only the listed state codes are collected. When none match, this returns null rather
            // than an empty array; listRecovery does the same.
            if (state==3 || state==4 || state==5 ||
                state==20 || state==21 || state==22 ||
                state==8) {
                BranchLogEntry incompleteRecord =readRecord(offset);
                result.add(incompleteRecord);
            }
        }
        if (result.size()==0) return null;
        return result.toArray(new BranchLogEntry[result.size()]);
    }

    static synchronized BranchLogEntry readRecord(long offset) throws IOException {
        file.seek(offset);
        BranchLogEntry entry =new BranchLogEntry();
        // store the offset in the entry
        entry.offset=offset;
        entry.state=file.readInt();
        entry.timestamp=file.readLong();
        entry.xid = new Db2Xid(readBytes());
        entry.uowId = new UowId(readBytes());
        entry.clientInfo = new ByteBlock(readBytes());
        entry.serverInfo = new ByteBlock(readBytes());
        return entry;
    }
    // looks-up the list of records in one of the recovery states
    static synchronized BranchLogEntry[] listRecovery() throws IOException {
        Vector<BranchLogEntry> result =new Vector<BranchLogEntry>();
        long offset =0;
        while (true) {
            offset+=BLOCK_SIZE;
            if (offset>=file.length()) break;
            file.seek(offset);
            int state = file.readInt();
            if (state==31 || state==30) {
                BranchLogEntry recoveryRecord =readRecord(offset);
                result.add(recoveryRecord);
            }
        }
        if (result.size()==0) return null;
        return result.toArray(new BranchLogEntry[result.size()]);
    }

    public static synchronized byte[] readBytes() throws IOException {
        // The length prefix is part of the returned array, so each field must start with a 4-byte
        // length that counts itself. A length of 10 means 4 prefix bytes and 6 data bytes.
        long pos =file.getFilePointer();
        int length =file.readInt();
        file.seek(pos); // move back, so the length prefix is part of the result
        byte [] result =new byte[length];
        file.read(result);
        return result;
    }

    public static synchronized void open(String filename) throws IOException {
        // Only the first call opens a file; later calls keep it, whatever name they pass.
        if (file==null) {
            try {
                // Creates a random access file stream to read from, and optionally to write to,
                // a file with the specified name.
                file =new RandomAccessFile(filename, "rw");

                // if file.length() = 0 then the file just got created...
                if (file.length()==0) {
                    // A new file gets the header. Writing \r\n at 2046 fills block 0 to exactly
                    // 2048 bytes, so the first record lands at offset 2048.
                    file.write("# HiT JDBC/DB2 XA Log File".getBytes());
                    file.seek(BLOCK_SIZE-2);file.write('\r');file.write('\n');
                }
            }
            catch (SecurityException se) { throw new IOException(se.getMessage()); }
        }
    }

    public static synchronized void writeRecord(BranchLogEntry branch) throws IOException {
        // Negative offsets are rejected.
        if (branch.offset<0) throw new IOException("Bad position "+branch.offset);

        // Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
        file.seek(branch.offset);

        // Writes an int to the file as four bytes, high byte first.
        // The write starts at the current file pointer.
        file.writeInt(branch.state);
        // State 0 frees the block: bytes 4 to 2045 are zeroed (4 + 2042 + 2 = 2048), so
        // findFreeOffset sees the block as free. Any other state rewrites only state and timestamp
        // and leaves the record data as it is.
        if (branch.state==0) {
            // fill the block with zeros but leave the first four byte as they are (now state 0)
            file.write(new byte[BLOCK_SIZE-6]);
            // end the block with \r\n
            file.write('\r');file.write('\n');
        } else {
            // Write a long with the current timestamp after state.
            file.writeLong(branch.timestamp=System.currentTimeMillis());
        }
    }

    public static synchronized void writeStatus(BranchLogEntry branch,int status) throws IOException {
        // The entry is updated first so that it agrees with what writeRecord puts on disk.
        branch.state=status;
        writeRecord(branch);
    }

    public static synchronized void appendRecord(BranchLogEntry branch) throws IOException {
        // findRecord returns -1 when the record is absent, and record offsets are at least 2048,
        // so > 0 means a duplicate.
        if (findRecord(branch.xid,branch.uowId)>0) throw new IOException("Specified XID & UOWID are already in log.");
        // The block offset is kept in the entry for later writeRecord calls.
        branch.offset=findFreeOffset();
        file.seek(branch.offset); // set the file pointer to the next new block where we will add the record
        file.writeInt(branch.state);
        file.writeLong(branch.timestamp=System.currentTimeMillis());
        file.write(branch.xid.toBytes());
        file.write(branch.uowId.toBytes());
        file.write(branch.clientInfo.getBytes());
        file.write(branch.serverInfo.getBytes());
        // now seek to <end of this block> - 2 bytes and write \r\n
        file.seek(branch.offset+BLOCK_SIZE-2);
        file.write('\r');file.write('\n');
    }
}
