/*
 * Fetches the length and the contents of a server LOB through its locator value, using a helper
 * Db2Statement that is kept on the owning statement as parentStatement and created on first use.
 * fetchLength and readInto each build a request of nested fields, flush it, read one reply, fail
 * on a negative SQL code and take the result from a one-row HitResultSet; in both cases
 * closeStreams runs in finally. length() stores the fetched size in cachedLength. readBytes checks
 * pos and length against that size, clamps, and splits the read into chunks of at most 32753
 * bytes, one readInto per chunk. readInto also sets descriptor.ccsid from the reply, and LobClob
 * relies on that.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Handle to a server-side LOB. columnValue holds the locator value, and descriptor is the
 * column descriptor. cachedLength stays -1 until fetched.
 */
class LobLocator {

    public ColumnValue columnValue = null;
    public ColumnDescriptor descriptor = null;
    public int cachedLength = -1;

    LobLocator(ColumnValue columnValue, ColumnDescriptor descriptor) {
        this.columnValue = columnValue;
        this.descriptor = descriptor;
    }


    /**
     * Asks the server for the LOB's length and stores it in cachedLength; length() and readBytes
     * call this only while cachedLength is below 0.
     */
    public void fetchLength() throws SQLException {
        // Logging happens only at trace level 5 or higher.
        if (columnValue.resultSet.statement.connection.getTraceLevel() >= 5) {
            columnValue.resultSet.statement.connection.logWithArgument("GET ACTUAL LOB LENGTH", this);
        }

        // The helper statement is created once and stored, so every later fetchLength and readInto
        // on this result set's statement shares it.
        if (columnValue.resultSet.statement.parentStatement == null) {
            columnValue.resultSet.statement.parentStatement = new Db2Statement(columnValue.resultSet.statement.connection);
        }

        Db2Statement parentStatement = columnValue.resultSet.statement.parentStatement;

        try {
                // initialize runs before every request, so leftover state from an earlier LOB call
                // on the shared statement is not used.
                parentStatement.initialize();

                // The type code selects the request id and loid: 200 or 201, 204 or 205, and all
                // other codes each take their own pair. On a db2v81 connection, loid is the next
                // value up in each pair.
                int type = Db2TypeMap.getTypeCode(Db2TypeMap.findByCodepoint(descriptor.getSqlType()));
                int request = 0;     // select function id
                int loid = 0;      // Lob operation id
                if (type == 200 || type == 201) {
                    request = 0x0101;
                    loid = 0x18;
                    if (columnValue.resultSet.statement.connection.db2v81) {
                        loid = 0x19;
                    }
                }
                else if (type == 204 || type == 205) {
                    request = 0x0103;
                    loid = 0x1C;
                    if (columnValue.resultSet.statement.connection.db2v81) {
                        loid = 0x1D;
                    }
                }
                else {
                    request = 0x0102;
                    loid = 0x1A;
                    if (columnValue.resultSet.statement.connection.db2v81) {
                        loid = 0x1B;
                    }
                }
                // reset drops the previous request's bytes before the new request is built.
                parentStatement.request.reset();
                // Each offset returned by writeHeader or beginShortField is handed back to
                // fixLength once its contents are written, innermost first. Keep that nesting
                // order when adding fields.
                int hitOffset = parentStatement.request.writeHeader(208, 81, 1);
                int pkgOffset = parentStatement.request.beginShortField(8203);
                // The request id chosen above goes inside the package field.
                parentStatement.sendPackageNameCsn(request);
                if (columnValue.resultSet.statement.connection.db2v81) {
                    parentStatement.request.writeByteField(8453, 0xF1);
                }
                parentStatement.request.writeShort(0x05);
                parentStatement.request.writeShort(8465);
                parentStatement.request.writeByte(0xF1);
                parentStatement.request.fixLength(pkgOffset);
                parentStatement.request.fixLength(hitOffset);

                // A second header starts the statement part. Its cursor field carries loid, and
                // the field after it carries the locator.
                hitOffset = parentStatement.request.writeHeader(208, 0x03, 1);
                int stmtOffset = parentStatement.request.beginShortField(9234);
                int cursOffset = parentStatement.request.beginShortField(16);

                parentStatement.request.writeByte(0x06);
                parentStatement.request.writeByte(0x76);
                parentStatement.request.writeByte(0xD0);
                parentStatement.request.writeByte(loid);

                parentStatement.request.writeShort(0x04);
                parentStatement.request.writeByte(0x06);
                parentStatement.request.writeByte(0x71);
                parentStatement.request.writeByte(0xE4);
                parentStatement.request.writeByte(0xD0);
                parentStatement.request.writeByte(0);
                parentStatement.request.writeByte(1);
                parentStatement.request.fixLength(cursOffset);

                int sqlOffset = parentStatement.request.beginShortField(5242);

                // The field opens with one zero byte, or two on a db2v81 connection, before the
                // locator int.
                if (columnValue.resultSet.statement.connection.db2v81) {
                    parentStatement.request.writeByte(0);
                }
                parentStatement.request.writeByte(0);

                // The locator value identifies the LOB on the server.
                parentStatement.request.writeInt(columnValue.getIntValue());
                parentStatement.request.fixLength(sqlOffset);
                parentStatement.request.fixLength(stmtOffset);
                parentStatement.request.fixLength(hitOffset);
                parentStatement.flushRequest();

                // This passes 0 to readNextReply, where readInto passes the requested byte count.
                parentStatement.reply.readNextReply(0);
                // -144 gets its own message; any other negative code also fails, and zero or
                // positive codes go on to read the result.
                if (parentStatement.reply.sqlCode == -144) {
                    throw new SQLException("[RETRIEVE LOB LEN] Lob Package Error, " + parentStatement.reply.getErrorMessage(), parentStatement.reply.getSqlState(), parentStatement.reply.getSqlCode());
                }
                else if (parentStatement.reply.sqlCode < 0) {
                    throw new SQLException("[RETRIEVE LOB LEN] Lob Length Query Error, " + parentStatement.reply.getErrorMessage(), parentStatement.reply.getSqlState(), parentStatement.reply.getSqlCode());
                }

                // The reply is read as a one-row result whose first column is the length.
                HitResultSet rs = new HitResultSet(parentStatement, parentStatement.reply.paramMetaData, 1, parentStatement.reply.getSpRowData(), true);
                rs.next();
                cachedLength = rs.getInt(1);

            }
            catch (IOException ioex) {
                throw new Db2SqlException(ioex);
            }
            catch (SQLException sqlex) {
                throw sqlex;
            }
            finally {
                // closeStreams runs on success and on failure. If it throws, its exception
                // replaces any exception from the try block.
                try {
                    parentStatement.closeStreams();
                }
                catch (IOException ioex) {
                    throw new Db2SqlException(ioex);
                }
            }
    }

    /**
     * Only the first call goes to the server; later calls return the stored cachedLength.
     */
    public long length() throws SQLException {

        if (cachedLength < 0) {
            fetchLength();
        }
        return cachedLength;
    }


    /**
     * Reads length bytes starting at 1-based pos into buffer from offset. The caller must make
     * sure buffer has that much room, and length must not exceed the 32753-byte chunk limit that
     * readBytes applies.
     */
    public void readInto(long pos, int length, byte[] buffer, int offset) throws SQLException {

        if (columnValue.resultSet.statement.parentStatement == null) {
            columnValue.resultSet.statement.parentStatement = new Db2Statement(columnValue.resultSet.statement.connection);
        }

        Db2Statement parentStatement = columnValue.resultSet.statement.parentStatement;

        try {
            parentStatement.initialize();
            // Unlike fetchLength, only two cases exist here: 200 or 201, and all other type codes.
            // The initial values of request and loid are overwritten by both branches.
            int type = Db2TypeMap.getTypeCode(Db2TypeMap.findByCodepoint(descriptor.getSqlType()));
            int request = 0x105;     // select function id
            int loid = 0x1A;      // Lob operation id
            if (type == 200 || type == 201) {
                request = 0x104;
                loid = 0x18;
                if (columnValue.resultSet.statement.connection.db2v81) {
                    loid = 0x19;
                }
            }
            else {
                request = 0x105;
                loid = 0x1A;
                if (columnValue.resultSet.statement.connection.db2v81) {
                    loid = 0x1B;
                }
            }
            parentStatement.request.reset();
            int hitOffset = parentStatement.request.writeHeader(208, 81, 1);
            int pkgOffset = parentStatement.request.beginShortField(8203);
            parentStatement.sendPackageNameCsn(request);
            if (columnValue.resultSet.statement.connection.db2v81) {
                parentStatement.request.writeByteField(8453, 0xF1);
            }
            parentStatement.request.writeShort(0x05);
            parentStatement.request.writeShort(8465);
            parentStatement.request.writeByte(0xF1);
            parentStatement.request.fixLength(pkgOffset);
            parentStatement.request.fixLength(hitOffset);

            hitOffset = parentStatement.request.writeHeader(208, 0x03, 1);
            int stmtOffset = parentStatement.request.beginShortField(9234);
            int cursOffset = parentStatement.request.beginShortField(16);

            parentStatement.request.writeByte(0x0C);
            parentStatement.request.writeByte(0x76);
            parentStatement.request.writeByte(0xD0);
            parentStatement.request.writeByte(loid);

            parentStatement.request.writeShort(0x04);
            parentStatement.request.writeByte(0x02);
            parentStatement.request.writeShort(0x04);
            parentStatement.request.writeByte(0x02);
            parentStatement.request.writeShort(0x04);

            parentStatement.request.writeByte(0x06);
            parentStatement.request.writeByte(0x71);
            parentStatement.request.writeByte(0xE4);
            parentStatement.request.writeByte(0xD0);
            parentStatement.request.writeByte(0);
            parentStatement.request.writeByte(1);
            parentStatement.request.fixLength(cursOffset);

            int sqlOffset = parentStatement.request.beginShortField(5242);

            if (columnValue.resultSet.statement.connection.db2v81) {
                parentStatement.request.writeByte(0);
            }
            parentStatement.request.writeByte(0);

            // The locator, start position and byte count are sent as ints, so pos is narrowed to
            // int.
            parentStatement.request.writeInt(columnValue.getIntValue());
            parentStatement.request.writeInt((int) pos);
            parentStatement.request.writeInt(length);
            parentStatement.request.fixLength(sqlOffset);
            parentStatement.request.fixLength(stmtOffset);
            parentStatement.request.fixLength(hitOffset);
            parentStatement.flushRequest();

            // The requested byte count is handed to readNextReply.
            parentStatement.reply.readNextReply(length);
            if (parentStatement.reply.sqlCode == -144) {
                throw new SQLException("[RETRIEVE LOB DATA] Lob Package Error, " + parentStatement.reply.getErrorMessage(), parentStatement.reply.getSqlState(), parentStatement.reply.getSqlCode());
            }
            else if (parentStatement.reply.sqlCode < 0) {
                throw new SQLException("[RETRIEVE LOB DATA] Lob Data Query Error, " + parentStatement.reply.getErrorMessage(), parentStatement.reply.getSqlState(), parentStatement.reply.getSqlCode());
            }

            HitResultSet rs = new HitResultSet(parentStatement, parentStatement.reply.paramMetaData, 1, parentStatement.reply.getSpRowData(), true);
            rs.next();
            rs.readInt(1);
            // This must be set before LobClob decodes the bytes, because it uses descriptor.ccsid
            // as the charset id.
            descriptor.ccsid = parentStatement.reply.paramMetaData.getColumn(1).getCcsid();
            // The reply data is taken from the start of the shared fallbackBuffer, length bytes,
            // and placed at offset in the caller's buffer.
            System.arraycopy(parentStatement.fallbackBuffer.buffer, 0, buffer, offset, length);
        }
        catch (IOException ioex) {
            throw new Db2SqlException(ioex);
        }
        catch (SQLException sqlex) {
            throw sqlex;
        }
        finally {
            try {
                parentStatement.closeStreams();
            }
            catch (IOException ioex) {
                throw new Db2SqlException(ioex);
            }
        }
    }

    /**
     * Returns the bytes from 1-based pos up to the requested length, clamped to the end of the
     * LOB. The LOB length is fetched first if it is not yet known.
     */
    public byte[] readBytes(long pos, int length) throws SQLException {

        // largest chunk fetched per request
        int maxChunk = 32753;
        // Position and length are checked before any server call; the end check below needs
        // cachedLength, so it comes after the fetch.
        if (pos < 1) {
            throw new SQLException("Invalid parameter, lob position must be greater than zero.", "HY024", -99999);
        }
        if (length < 1) {
            throw new SQLException("Invalid parameter, lob length must be at least one.", "HY024", -99999);
        }
        if (cachedLength < 0)
            fetchLength();

        if (pos > cachedLength) {
            throw new SQLException("Invalid parameter, lob postion exceeds lob length.", "HY024", -99999);
        }

        // Example: cachedLength 100, pos 95 and length 20 give maxLen 6, so 6 bytes are read.
        int maxLen = cachedLength + 1 - (int) pos;
        if (length > maxLen) {
            length = maxLen;
        }

        byte[] buffer = new byte[length];
        int offset = 0;
        int toRead = length;

        // Example: length 70000 is read as chunks of 32753, 32753 and 4494 bytes starting at pos
        // 1, 32754 and 65507, each written into buffer just after the previous chunk.
        while (toRead > 0) {
            int chunk = 0;
            if (toRead > maxChunk) {
                chunk = maxChunk;
            }
            else {
                chunk = toRead;
            }

            // Each chunk is a separate request and reply on the shared statement.
            readInto(pos, chunk, buffer, offset);
            offset += chunk;
            pos += chunk;
            toRead -= chunk;
        }
        return buffer;
    }
}
