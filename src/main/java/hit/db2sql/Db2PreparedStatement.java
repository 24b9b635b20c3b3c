/*
 * Implements a JDBC prepared statement over the Db2Statement base class. It keeps the SQL text,
 * collects parameter values as Db2Parameter objects in a Vector, and encodes them into request
 * packets for the server. The constructor normalizes the SQL, may bind it to a static section, and
 * then prepares it at once or defers the prepare to the first execute. Each set method first
 * converts the value to the type the parameter descriptor reports and then calls storeParameter.
 * Each execute path runs executeInternal, which decides whether to re-prepare, sends the execute
 * with encoded descriptors, values and any LOB data, and reads the reply. Batches hold whole
 * parameter vectors and replay them through executeUpdate.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * The inherited request and reply objects carry all traffic, and the parameters vector is the
 * state shared between the setters and the encoders. The vector is replaced wholesale by addBatch
 * and executeBatch, so code must not keep a reference to it across those calls.
 */
class Db2PreparedStatement extends Db2Statement
    implements PreparedStatement {


    /**
     * Holds the trimmed text after any nativeSQL and whitespace rewriting. It is also the key for
     * the static section lookup and for the connection's record of SQL already dumped.
     */
    protected String sql = null;
    /**
     * Entry i-1 holds parameter i as a Db2Parameter. storeParameter can grow the vector with
     * setSize, so entries that were never set stay null until something is stored there.
     */
    protected Vector parameters = new Vector();


    /**
     * While false, storeParameter passes each index through mapParamIndex before storing. It is
     * set by the constructor that receives descriptors, and after the try block of the full SQL
     * constructor even when the prepare is deferred.
     */
    protected boolean descriptorsSet;
    /**
     * Read by mapParamIndex, which returns entry index-1 plus one when db2v81 is false. With 256
     * slots a mapped index must be at most 256.
     */
    protected int [] paramIndexMap = new int[256];
    /**
     * Upper bound that mapParamIndex checks an incoming parameter index against.
     */
    protected int paramCount;

    /**
     * buildParamDescriptors adds one for each BLOB or CLOB descriptor it writes, and
     * sendRequestPacket sets it back to zero after both buffers are built.
     */
    protected int lobCount;

    PreparedStatementWrapper context = null;

    protected boolean batchEnabled = false;


    /**
     * Creates the statement without SQL text.
     */
    Db2PreparedStatement(Db2Connection con, int type, int concurrency, boolean holdc)
                         throws SQLException
    {
        super(con, type, concurrency, holdc);
        closeable = false;
    }


    /**
     * Creates the statement with already known parameter descriptors.
     */
    Db2PreparedStatement(Db2Connection con, 
                         Db2ResultSetMetaData paramDescriptors) 
                         throws SQLException 
    {
        // Used when the parameter descriptors are already known. Setting descriptorsSet makes
        // storeParameter take indices as given, and the descriptor drives the type conversions in
        // every set method.
        super(con);
        descriptor = paramDescriptors;
        descriptorsSet = true;
    }


    Db2PreparedStatement(Db2Connection con, String sql)
        throws SQLException
    {
        // Defaults to a forward-only, read-only result set.
        this(con, sql, 
             ResultSet.TYPE_FORWARD_ONLY,
             ResultSet.CONCUR_READ_ONLY);
    }

    Db2PreparedStatement(Db2Connection con, String sql, int rsType, int rsConcurrency)
        throws SQLException
    {
        // Takes cursor holdability from the connection's holdCursor setting.
        this(con, sql, rsType, rsConcurrency, con.holdCursor);
    }

    Db2PreparedStatement(Db2Connection con, String sql, int rsType, int rsConcurrency, boolean holdOverCommit)
        throws SQLException
    {
        // The four-argument constructor runs the base constructor and clears closeable, so the
        // steps below only add the SQL handling.
        this(con, rsType, rsConcurrency, holdOverCommit);

        queryType = 2;
        // Trimming comes first so that nativeSQL, whitespace normalization and the static lookup
        // all see the same text. A null sql fails here.
        this.sql = sql.trim();

        if (escapeProcessing)
            this.sql = con.nativeSQL(this.sql);

        if (con.isRemoveWhiteSpaces())
            this.sql = Db2Util.normalizeWhitespace(this.sql);

        // Runs before loadStaticSql and before the prepare decision below, both of which read
        // statement flags such as isQuery and hasParameters.
        normalizeSql(this.sql);
        // May set cursor to a static section number and set staticSectionUsed, which makes the
        // condition below skip the prepare.
        loadStaticSql();

		try {
			resultSet = null;
			resultSetCount = 0;
			closed = false;

			// The statement is prepared now unless a static section is used. It is
			// also skipped when the connection defers prepares, except when SQL auto-conversion is
			// on and the statement has parameters. A deferred statement is prepared on its first
			// execute.
			if (!staticSectionUsed && (!con.deferPps || (con.isSqlAutoConvert() && hasParameters)))
			{
				initialize();

				// An open cursor is closed before a new section is allocated, so the statement
				// never holds a query open on a section it is about to drop.
				if (hasOpenCursor)
					closeQuery();

				cursor = con.allocateSectionNumber();
				// When executing is false, sendPrepare reads the reply at once and throws on a
				// negative SQL code, so a bad statement fails in the constructor.
				sendPrepare();
			}

            // Set on every successful path, including a deferred prepare. From here on
            // storeParameter does not remap indices.
            descriptorsSet = true;

        } catch (IOException ioe) {
            // On failure any allocated section goes back to the connection and cursor is zeroed,
            // so the failed statement keeps no section. The IOException is then wrapped as a
            // Db2SqlException.
            if (cursor != 0)
                releaseCursor(cursor);

            cursor = 0;
            throw new Db2SqlException(ioe);
        } catch (SQLException e) {
            if (cursor != 0)
                releaseCursor(cursor);

            cursor = 0;
            throw e;
        } finally {
            // Streams are closed on every path. An IOException raised here is thrown as a plain
            // SQLException carrying only the message, and it replaces any exception already in
            // flight.
            try {
                closeStreams();
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * @see PreparedStatement#addBatch
     */
    public void addBatch() throws SQLException {
        sql.trim().toUpperCase();

        // The batch vector is created lazily on the first addBatch.
        if (batch == null)
            batch = new Vector();

        // The current vector object itself is queued and a fresh empty one takes its place, so
        // later setters cannot alter queued entries. Each batch entry must set all of its
        // parameters again.
        batch.add(parameters);
        parameters = new Vector();
    }

    /**
     * Serialize parameter descriptors
     */
    protected synchronized byte[] buildParamDescriptors()
        throws IOException, SQLException
    {
        // Encodes with the connection's CCSID. Every descriptor takes three bytes: a type byte and
        // a two-byte length word, or precision and scale for decimals.
        Db2OutputStream os = new Db2OutputStream(this, connection.ccsid);
        int count = parameters.size();

        // descriptors are written in groups of at most 84 parameters
        int y = 0;
        // Group count is (count-1)/84+1. For 100 parameters that is 2 groups of 84 and 16. For 0
        // parameters Java division gives -1/84 = 0, so one empty group is still written.
        for (int x = 0; x < ((count - 1) / 84) + 1; x++) {
            int groupSize = ((count - (x * 84)) > 84) ? 84 : (count - (x * 84));
            // Length byte covers the three-byte group header plus three bytes per descriptor. For
            // a full group of 84 that is 3*85 = 255, the most a single byte holds, which is why
            // groups stop at 84.
            os.writeByte(3 * (groupSize + 1));

            // The first group and each continuation group start with different fixed header bytes.
            if (x == 0) {
                os.writeByte(0x76);
                os.writeByte(0xd0);
            } else {
                os.writeByte(0x7f);
                os.writeByte(0x0);
            }

            int z;
            for (z = y; z < y + groupSize; z++) {
                Db2Parameter parameter = (Db2Parameter) parameters.elementAt(z);

                switch (parameter.getType()) {
                // BIT, TINYINT, SMALLINT and BOOLEAN share one two-byte integer descriptor. The
                // value encoding itself comes from the Db2Parameter raw bytes.
                case Types.BIT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.BOOLEAN:
                        os.writeByte(0x05);
                        os.writeShort(0x02);
                        break;

                case Types.BIGINT:
                        os.writeByte(0x17);
                        os.writeShort(0x08);
                        break;

                // Binary and character types all declare the 0x7fff maximum length. The actual
                // length goes as a two-byte prefix in buildParamValues.
                case Types.LONGVARBINARY:
                        os.writeByte(0x2b);
                        os.writeShort(0x7fff);
                        break;

                case Types.VARBINARY:
                case Types.BINARY:
                        os.writeByte(0x29);
                        os.writeShort(0x7fff);
                        break;

                case Types.LONGVARCHAR:
                        os.writeByte(0x35);
                        os.writeShort(0x7fff);
                        break;

                case Types.CHAR:
                case Types.VARCHAR:
                        os.writeByte(0x33);
                        os.writeShort(0x7fff);
                        break;

                // A null decimal, or one with length 0, writes the fixed word 0x100 in place of
                // the precision and scale bytes, so the descriptor stays three bytes long.
                case Types.NUMERIC:
                case Types.DECIMAL:
                        os.writeByte(0x0f);
                        if (parameter.isNullOrMissingLob()) {
                            os.writeShort(0x100);
                            break;
                        }
                        if (parameter.getLength() == 0) {
                            os.writeShort(0x100);
                            break;
                        }
                        // Precision and scale must each fit in one byte here.
                        os.writeByte(parameter.getPrecision());
                        os.writeByte(parameter.getScale());
                        break;

                case Types.INTEGER:
                        os.writeByte(0x03);
                        os.writeShort(0x04);
                        break;

                case Types.FLOAT:
                case Types.REAL:
                        os.writeByte(0x0d);
                        os.writeShort(0x04);
                        break;

                case Types.DOUBLE:
                        os.writeByte(0x0b);
                        os.writeShort(0x08);
                        break;

                case Types.DATE:
                        os.writeByte(0x21);
                        os.writeShort(0x0a);
                        break;

                case Types.TIME:
                        os.writeByte(0x23);
                        os.writeShort(0x08);
                        break;

                case Types.TIMESTAMP:
                        os.writeByte(0x25);
                        os.writeShort(0x1a);
                        break;

                // The lobCount increments let the descriptor pass count LOB parameters, null ones
                // included.
                case Types.BLOB:
                    os.writeByte(0xc9);
                    // For a null or missing BLOB, the length word depends on isQdb2V81().
                    // Otherwise it is 0x8004.
                    os.writeShort(parameter.isNullOrMissingLob()?(connection.isQdb2V81()?32770:0x8004):0x8004);
                    lobCount++;
                    break;

                // CLOB writes the same length word whether or not the value is null.
                case Types.CLOB:
                    os.writeByte(0xcb);
                    os.writeShort(parameter.isNullOrMissingLob()?0x8004:0x8004);
                    lobCount++;
                    break;
                // Any other JDBC type aborts the whole encoding with an SQLException, so no packet
                // is sent for the statement.
                default:
                        throw new SQLException(
                            "Unsupported JDBC data type: " + parameter.getType());
                }

            }
            // z ends one past the last descriptor written, so the next group starts where this one
            // stopped.
            y = z;
        }

        // A fixed six-byte trailer follows the last group.
        os.writeByte(6);
        os.writeByte(0x71);
        os.writeByte(0xe4);
        os.writeByte(0xd0);
        os.writeByte(0);
        os.writeByte(1);

        return os.toByteArray();
    }

    /**
     * Values are written in parameter order, matching the descriptors from buildParamDescriptors.
     * LOB contents are not included here, only their lengths.
     */
    protected synchronized byte[] buildParamValues()
        throws IOException, SQLException
    {
        Db2OutputStream os = new Db2OutputStream(this, connection.ccsid);

        // Uses the vector size rather than paramCount, so null gaps left by storeParameter are
        // read here too.
        long len = parameters.size();

        // A single zero byte comes before the first value.
        os.writeByte(0);

        for (int z = 0; z < len; z++) {
            Db2Parameter parameter = (Db2Parameter) parameters.elementAt(z);

            // A null value, a missing LOB, or an output-only parameter that was never given an
            // input value gets the indicator 0xff and no value bytes. Every other parameter gets
            // 0x00 followed by its value.
            if (parameter.isNullOrMissingLob() || (parameter.isOutputRegistered() && !parameter.isParamSet())) {
                os.writeByte(0xff);
                continue;
            } else {
                os.writeByte(0x00);
            }

            switch (parameter.getType()) {
            // Only DECIMAL is handled here. A zero-length decimal sends one zero byte. NUMERIC
            // falls to the default case and always sends its raw bytes.
            case Types.DECIMAL:
                if (parameter.getLength() == 0) {
                    os.writeByte(0);
                    break;
                } else {
                    os.writeBytes(parameter.getRawBytes());
                }
                break;

            case Types.VARBINARY:
            case Types.BINARY:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
            	// Variable-length types send a two-byte length and then the bytes. An empty array
            	// sends only the zero length.
            	byte[] data = parameter.getRawBytes();
            	os.writeShort(data.length);
            	if (data.length > 0)
                	os.writeBytes(data);
                break;

            case Types.BLOB:
                // Only the four-byte length goes here. sendLobData sends the BLOB bytes after the
                // request. The length is cast to int.
                os.writeInt(parameter.isNullOrMissingLob()?0:(int)parameter.getBlob().length());
                break;

            case Types.CLOB:
                if (parameter.isNullOrMissingLob()) {
                    os.writeInt(0);
                    break;
                }
                // When the CLOB's CCSID needs conversion, the length is taken from the converted
                // bytes rather than the character count, so it matches the bytes sendLobData will
                // send after its own conversion.
                int li = (int)parameter.getClob().length();
                if (li>0 && CharsetUtil.needsConversion(parameter.ccsid)) {
                    String s = parameter.getClob().getSubString(1, li);
                    li = CharsetUtil.convert(parameter.ccsid, s.toCharArray()).length;
                }
                os.writeInt(li);
                break;

            default:
                os.writeBytes(parameter.getRawBytes());
                break;
            }
        }

        return os.toByteArray();
    }

    /**
     * Binds the statement to a precompiled static section when the connection has one for this
     * exact SQL text. Afterwards sendPrepare does nothing and executeInternal only closes an open
     * cursor.
     */
    protected synchronized void loadStaticSql()
    {
        // Returns without change when static SQL is off, when no section matches, or when the
        // section is already described. In the last case a second statement with the same text
        // goes through a normal prepare.
        if(!connection.staticSqlUsed) return;

        staticSection = connection.staticSql.getDb2SSInfo(sql);

        if(staticSection == null) return;
        if(staticSection.isDescribed()) return;

        cursor = staticSection.getSectionNumber();
        // Marking the section described here claims it for this statement.
        staticSection.setDescribed(true);

        if(connection.getTraceLevel() >= 5)
            connection.logMessage("FOUND STATIC SQL #"+cursor);

        if (isQuery)
        {
            // Column descriptors come from the static section rather than a describe reply. Each
            // one gets the connection's platform and single-byte CCSID as fallback before it is
            // added.
            currentDescriptor = new Db2ResultSetMetaData(connection, staticSection.getColumnCount());

            for (int col=0; col< staticSection.getColumnCount(); col++)
            {
                ColumnDescriptor aCol = staticSection.getColumn(col);
                aCol.platform = connection.platform;
                aCol.fallbackCcsid = connection.ccsidSbc;
                currentDescriptor.addColumn(aCol);
            }
        }

        int paramCount = staticSection.getParameterCount();
        if (paramCount > 0)
        {
            // Update the parameter descriptor with native type.
            descriptor = new Db2ResultSetMetaData(connection, paramCount);
            for (int i = 0; i < paramCount; i++)
            {
                ColumnDescriptor param = staticSection.getParameter(i);
                descriptor.addColumn(param);
            }
        }

        // Collection, package name and consistency token are right-padded to fixed widths of 18,
        // 18 and 8.
        collectionId = Db2Util.padRight(connection.staticSql.getPackageCollectionId(), 18);
        packageId = Db2Util.padRight(connection.staticSql.getPackageName(), 18);
        consistencyToken = Db2Util.padRight(connection.staticSql.getConsToken(), 8);

        // Marks the section as neither prepared nor available in the connection's bookkeeping,
        // which executeInternal's branches consult for prepared sections.
        connection.setSectionPrepared(cursor, false);
        connection.setSectionAvailable(cursor, false);
        // staticSectionUsed makes sendPrepare return at once and makes executeInternal only close an open
        // cursor. The static section is never re-prepared.
        staticSectionUsed = true;
    }

    /**
     * @see PreparedStatement#clearParameters
     */
    public void clearParameters() throws SQLException {
        // Empties only the current vector. Entries already queued by addBatch keep their own
        // vectors.
        parameters.removeAllElements();
    }

    /**
     * @see java.sql.Statement#close
     */
    public synchronized void close() throws SQLException {
        // A second close is a no-op.
        if (!isClosed()) {
            super.close();
        }
    }

    /**
     * Called for the initial prepare and for re-prepares decided in executeInternal. It returns at
     * once for static sections.
     */
    protected void sendPrepare() throws SQLException, IOException {
        if (staticSectionUsed)
            return;

        if (connection.isRemoveWhiteSpaces())
            this.sql = Db2Util.normalizeWhitespace(this.sql);

        // When executing is true, the prepare stays in the request buffer unread and its reply is
        // read together with the execute that is chained after it.
        prepareAndSend(this.sql);

        if (!executing) {
            reply.readReply();
            if (reply.sqlCode < 0)
                throw new SQLException(
                    "[PREPARE] " + reply.getErrorMessage(), reply.getSqlState(), reply.getSqlCode());
        }
    }

    public boolean execute() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logTraceWithArgument("execute()", this);

        // incrementCounter runs only when executeInternal returns normally. An exception skips
        // both the counter and the trace of the result.
        boolean rc = executeInternal();

        if (connection.getTraceLevel() >= 2)
            connection.logTraceWithArgument("execute() returns " + rc, this);

        connection.incrementCounter();

        return rc;
    }

    public int[] executeBatch() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logTraceWithArgument("excecuteBatch()", this);

        // A statement with no addBatch calls returns an empty array without contacting the server.
        if (batch == null)
            return new int[0];

        sql.trim().toUpperCase();

        // Queries cannot be batched. The exception carries no update counts.
        if (isQuery)
            throw new BatchUpdateException(
                "The prepared statement \"" + sql + "\" is not a valid statement for batch operations", null);

        int[] result = new int[batch.size()];

        boolean failed = false;

        String exceptionMessage = "";

        for (int x = 0; x < batch.size(); x++) {
            try {
                // Each queued vector becomes the current parameters in turn. After the loop,
                // parameters is still the last queued vector.
                parameters = (Vector) batch.get(x);

                result[x] = executeUpdate();
            } catch (SQLException e) {
                // Without batch-continue, the first failure stops the batch. A failure at entry 0
                // reports null counts. A failure at entry 2 reports the two counts that succeeded.
                // clearBatch does not run on this path.
                if (connection.isBatchContinue() == false) {
                    if (x == 0)
                        throw new BatchUpdateException(
                            e.getMessage(), e.getSQLState(), e.getErrorCode(), null);

                    int[] actuals = new int[x];
                    System.arraycopy(result, 0, actuals, 0, x);

                    throw new BatchUpdateException(
                        e.getMessage(), e.getSQLState(), e.getErrorCode(), actuals);
                }

                // With batch-continue, the entry is marked EXECUTE_FAILED and the rest still run.
                // Messages are joined with no separator, and one exception with the full count
                // array is thrown after clearBatch.
                result[x] = EXECUTE_FAILED;
                failed = true;
                exceptionMessage += e.getMessage();
            }
        }

        try {
            clearBatch();
        } catch (SQLException e) {
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null);
        }

        if (failed)
            throw new BatchUpdateException(exceptionMessage, result);

        return result;
    }

    /**
     * Shared by execute, executeQuery, executeUpdate and executeBatch. It returns true when a
     * result set was produced and false when there is only an update count.
     */
    public boolean executeInternal() throws SQLException {
        complainIfClosed();
        try {
            // Per-execution state is reset first, so values left by an earlier run never leak into
            // this one.
            updateCount = -1;
            resultSet = null;
            resultSetCount = 0;
            exhausted = false;
            outRowsSent = false;
            executing = false;

			initialize();
        	rowBuffer.reset();

			// The branches below decide whether to prepare before executing. A static section only
			// closes an open cursor. A deferred statement that has no section yet gets one, and
			// executing is set so the prepare is chained with the execute instead of being read on
			// its own.
			if (staticSectionUsed) {
				if (hasOpenCursor)
					closeQuery();
			} else if (cursor == 0 && connection.deferPps && (!connection.isSqlAutoConvert() || !hasParameters)) {
				cursor = connection.allocateSectionNumber();
				executing = true;

				sendPrepare();
			} else if (isolationLevel != connection.isolationLevel) {
				if (connection.getTraceLevel() >= 5)
					connection.logWithArgument("TX ISO CHANGED, RE-PREPARE STATEMENT", this);

				sendPrepare();
			} else if (withHold) {
				if (hasOpenCursor && !connection.isSectionAvailable(cursor)) {
					closeQuery();
				} else if (connection.isSectionPrepared(cursor)) {
					sendPrepare();
				}
			} else if ((connection.isUnixLike() && !connection.db2v81) || !connection.isSectionPrepared(cursor)) {
				if (hasOpenCursor && !connection.isSectionPrepared(cursor))
					closeQuery();
			} else {
				sendPrepare();
			}

			if(isQuery)
			{
				// A query with parameters goes through sendExecute, which sends the values with
				// the open request. A query without parameters uses the plain open.
				if (parameters.size() > 0)
					sendExecute();
				else
					executeOpenQuery();

				reply.readReply();
	
				if (reply.sqlCode < 0)
					throw new SQLException("[EXECUTE] " + reply.getErrorMessage(), reply.getSqlState(), reply.getSqlCode());

				// The result set reads from rowBuffer, which was reset at the start so it holds
				// only this execution's rows.
				resultSet = new HitResultSet(this, currentDescriptor, maxRows, rowBuffer);

				dumpStaticSqlInfo();
                
                return true;
				
			}
			else if(isCall)
            {

                if (parameters.size() > 0)
                    sendParameters(connection.autoCommit);
				else
                    sendCursorExecute(connection.autoCommit);

                // A call reads a blocked reply, which may describe result sets besides the call's
                // own status.
                reply.readBlockedReply();

                if (reply.sqlCode < 0)
                    throw new SQLException("[EXECUTE] " + reply.getErrorMessage(), reply.getSqlState(), reply.getSqlCode());

                dumpStaticSqlInfo();
				
				// resultSetCount was reset to 0 above, so a nonzero value can only come from parsing
				// the execute reply.
				if (resultSetCount != 0) { // Retrieve result sets
					// Only the first result set is opened here. It counts as exhausted when the
					// server reported no more rows for it, and it falls back to rowBuffer when no
					// dedicated buffer was filled.
					resultSetIndex = 0;
					exhausted = !moreRowsFlags[resultSetIndex];
					currentDescriptor = (Db2ResultSetMetaData) descriptors.elementAt(resultSetIndex);

					if (resultBuffers[resultSetIndex] == null)
						resultBuffers[resultSetIndex] = rowBuffer;

					sectionKey = resultBytes[resultSetIndex];

					resultSet = new HitResultSet(this, currentDescriptor, maxRows, resultBuffers[resultSetIndex], resultSetIndex);
                
					return true;
                }
                return false;
            }
			else
            {
                // Plain statements chain a commit when autocommit is on. See sendParameters.
                if (parameters.size() > 0)
                    sendParameters(connection.autoCommit);
				else
                    sendCursorExecute(connection.autoCommit);

                reply.readReply();

                if (reply.sqlCode < 0)
                    throw new SQLException("[EXECUTE] " + reply.getErrorMessage(), reply.getSqlState(), reply.getSqlCode());

                dumpStaticSqlInfo();

                // sendParameters may already have stored the count from the execute reply when
                // LOBs and a chained commit were sent. In that case the reply read here belongs to
                // the commit and its count is not used.
                if (updateCount == -1)
                    updateCount = reply.getRowCount();

                return false;
            }
        } catch (IOException e) {
            throw new Db2SqlException(e);
        } catch (SQLException e) {
            throw e;
        } finally {
            // Set on every exit, failure included, so dumpStaticSqlInfo writes at most once per
            // statement, on its first execution.
            staticSqlDumped = true;
            dumpingStaticSql = false;
            try {
                closeStreams();
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    public ResultSet executeQuery() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logTraceWithArgument("executeQuery()", this);

        // When there is no result set the statement has already run on the server before this
        // exception is thrown.
        if (executeInternal()) {
            if (connection.getTraceLevel() >= 2)
                connection.logTraceWithArgument("executeQuery() returns " + resultSet, this);

            connection.incrementCounter();
            return resultSet;
        } else
            throw new Db2SqlException(
                "PreparedStatement.executeQuery - No result sets were produced by '" + sql + "'");
    }

    /**
     * Sends the parameterized open of a query. beginNum is 2 when a deferred prepare is still in
     * the buffer, which is why the request is reset only when executing is false.
     */
    protected synchronized void sendExecute() throws IOException, SQLException {
        int flags = 3;
        int lobParamCount = countLobParams();
        int beginNum = 1;

        if (executing) {
            beginNum = 2;
        } else {
            request.reset();
        }

        // The header length is fixed after sendOpenQuery, once the size of the open request is
        // known.
        int mark = request.writeHeader(208, 81, beginNum);
        sendOpenQuery();
        request.fixLength(mark);
        // With any non-empty LOB the flags become 3|0x50 = 0x53, and the LOB contents follow in
        // their own requests after the flush.
        if (lobParamCount > 0)
            flags |= 0x50;

        sendRequestPacket(flags, beginNum);
        flushRequest();

        if (lobParamCount > 0)
            sendLobData(beginNum);
    }

    public int executeUpdate() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logTraceWithArgument("executeUpdate()", this);

        // When executeInternal returns true this exception is thrown after the statement has run.
        // The counter and the trace are skipped in that case.
        if (!executeInternal()) {
            if (connection.getTraceLevel() >= 2)
                connection.logTraceWithArgument("executeUpdate() returns " + updateCount, this);

            connection.incrementCounter();
            return updateCount;
        } else
            throw new Db2SqlException(
                "PreparedStatement.executeUpdate - No update counts were produced by '" + sql + "'");
    }

    /**
     * Sends EXECUTE with parameter data, optionally chaining a commit. A call never chains a
     * commit, because its reply may carry result sets.
     */
    protected synchronized void sendParameters(boolean autoCommit) throws SQLException, IOException {
        int flags = 3;
        int lobParamCount = countLobParams();
        int beginNum = 1;
        boolean chainCommit = autoCommit && !isCall;

        if (executing) {
            beginNum = 2;
        } else {
            request.reset();
        }

        int mark = request.writeHeader(208, 81, beginNum);
        sendExecuteStatement(cursor);
		request.fixLength(mark);

        // Without LOBs the commit is appended before the single flush. The flags become 3|0x40 =
        // 0x43 and the commit takes the next begin number, so one reply read by the caller covers
        // both.
        if (lobParamCount == 0) {
            if (chainCommit)
                flags |= 0x40;
            sendRequestPacket(flags, beginNum);

            if (chainCommit) {
                mark = request.writeHeader(208, 1, beginNum + 1);
                sendRdbCommit();
                request.fixLength(mark);
            }
			flushRequest();
        } else {
            // With LOBs the execute and all LOB data must be sent before the commit. The execute
            // reply is therefore read here, and a negative SQL code is thrown tagged as sending
            // LOB parameters.
            flags |= 0x50;
            sendRequestPacket(flags, beginNum);
			flushRequest();
            sendLobData(beginNum);

            if (chainCommit){
                reply.readReply();
                if (reply.sqlCode < 0)
                    throw new SQLException(
                        "[SEND LOB PARAMS] " + reply.getErrorMessage(), reply.getSqlState(), reply.getSqlCode());
                // the count is in this reply; the caller reads only the commit's
                updateCount = reply.getRowCount();

                // The commit is built in a fresh request and reuses beginNum. The caller's
                // readReply then reads the commit's reply.
                mark = request.writeHeader(208, 1, beginNum);
                sendRdbCommit();
                request.fixLength(mark);
				flushRequest();
            }				
        }
    }

    /**
     * Only the upper bound is checked. With db2v81 the index is returned unchanged. Otherwise, if
     * paramIndexMap[0] is 2, index 1 maps to 3.
     */
    protected int mapParamIndex(int parameterIndex) throws SQLException {
        if (parameterIndex > paramCount)
            throw new Db2SqlException(
                "Invalid parameter index specified: "
                    + parameterIndex
                    + ". Call statement contains "
                    + paramCount
                    + " ? parameter(s).");

        return connection.db2v81?parameterIndex:paramIndexMap[parameterIndex-1] + 1;
    }

    /**
     * @see PreparedStatement#getMetaData
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        // Returns currentDescriptor as it stands, with no server round trip.
        return currentDescriptor;
    }

    public Db2Parameter getParamValue(int paramNum) throws SQLException {
        // paramNum is 1-based. The result can be null for a slot that was never set.
        return (Db2Parameter) parameters.elementAt(paramNum - 1);
    }

    /**
     * @see PreparedStatement#getParameterMetaData
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Builds a new wrapper on every call.
        return new ParameterMetaDataImpl(this);
    }

    /**
     * Always throws with SQLState 07006. The database type name is appended only when a parameter
     * descriptor exists, so without one the message ends after the method name. The break after
     * each call to it is never reached.
     */
    protected void throwUnsupportedType(String method, int paramIndex) throws SQLException
    {
        String errorMessage = "Parameter #" + paramIndex + ", " + method +
        	                  "() cannot be used for database datatype ";
        if (descriptor != null)
        	errorMessage += descriptor.getColumn(paramIndex).getTypeName();
    	throw new Db2SqlException(errorMessage, "07006");
    }

    /**
     * Sends each non-empty BLOB or CLOB in parameter order as its own request after the execute
     * request. The skips here must match countLobParams, so that lobsLeft reaches 1 on the last
     * LOB actually sent.
     */
    protected synchronized void sendLobData(int beginNum) throws IOException, SQLException {
        int SINGLE_MESG_LEN = 32767;
        int lobsLeft = countLobParams();
        int pCount = parameters.size();
        byte[] bytes = null;

        for (int x = 0; x < pCount; x++) {
            Db2Parameter p = (Db2Parameter) parameters.elementAt(x);
            int jType = p.getType();
            
            // Null or missing LOBs, zero-length LOBs and non-LOB types send nothing, which keeps
            // the order in line with the lengths written by buildParamValues.
            if (p.isNullOrMissingLob()) continue;

            int plen;
            byte[] data;
            if (jType == Types.BLOB) {
                Blob b = p.getBlob();
                plen = (int) b.length();
                if (plen == 0) continue;
                data = b.getBytes(1, plen);
            }
            else if (jType == Types.CLOB) {
            	Clob c = p.getClob();
            	plen = (int)c.length();
            	if (plen == 0) continue;
            	String nc = c.getSubString(1, plen);
            	// CLOB text is converted to the parameter's CCSID, the same conversion
            	// buildParamValues used to compute the announced length.
            	data = CharsetUtil.convert(p.ccsid, nc.toCharArray());
            }
            else continue;

            int flags = 3;
            // lobsLeft counts the LOBs still to send. Every LOB except the last gets the 0x50 flag
            // bits; the last one is sent with plain flags 3.
            if (lobsLeft > 1)
                flags |= 0x50;

			// Each LOB gets a fresh request with the same begin number as the execute it belongs
			// to.
			request.reset();
            int mark = request.writeHeader(208, flags, beginNum);

            int smark = request.beginShortField(5228);

            if (!p.isNullOrMissingLob() && plen > 0) {
                // With db2v81 one leading zero byte is placed before the data, and plen then
                // counts it. A 100-byte BLOB goes out as 101 bytes.
                if (connection.db2v81)
                {
                    bytes = new byte[data.length + 1];
                    System.arraycopy(data, 0, bytes, 1, data.length);
                }
                else
                    bytes = data;
                plen = bytes.length;
            }

			// Data above 32757 bytes, the single-message limit less 10 bytes of headers, uses the
			// extended form. Both length words are patched to markers and the true length is
			// written as a four-byte int.
			if (plen > SINGLE_MESG_LEN - 10) {
				request.patchShortAt(0xffff, mark);
				request.patchShortAt(0x8008, smark);
				request.writeInt(plen);

				// The first segment carries 32753 bytes. For plen 70000 that leaves 37247. The
				// next segment is full, 32765 bytes after a 0xffff marker, and the last carries
				// 4482 bytes with length word 4484.
				int first = SINGLE_MESG_LEN - 14;
				request.write(bytes, 0, first);
				flushRequest();

				int index = first;
				int amount;
                for (int remaining = plen - first; remaining > 0; remaining -= amount) {
					request.reset();

					if (remaining + 2 > SINGLE_MESG_LEN) {
						request.writeShort(0xffff);
						amount = SINGLE_MESG_LEN - 2;
					} else {
						request.writeShort(remaining + 2);
						amount = remaining;
					}

					request.write(bytes, index, amount);
					flushRequest();
					index += amount;
				}
			}
			else {
                if (plen > 0)
                    request.writeBytes(bytes);

                // Small LOBs are closed with real lengths, the field first and then the header,
                // since the field lies inside the header.
                request.fixLength(smark);
                request.fixLength(mark);
				flushRequest();
            }

            lobsLeft--;
        }
    }

    /**
     * Counts LOB parameters that are neither null nor empty. The result picks the 0x50 flag bits
     * in sendExecute and sendParameters and drives lobsLeft in sendLobData.
     */
    protected synchronized int countLobParams() throws SQLException {
        int lobParams = 0;
        int pCount = parameters.size();

        for (int x = 0; x < pCount; x++) {
            Db2Parameter p = (Db2Parameter) parameters.elementAt(x);
            int jType = p.getType();
            
            if(p.isNullOrMissingLob()) continue;

            if (((jType == Types.BLOB) && (p.getBlob().length() != 0)) || (jType == Types.CLOB) && (p.getClob().length() != 0))
                lobParams++;
        }

        return lobParams;
    }

    /**
     * Appends the parameter descriptors and values to the request under the header written here.
     * The caller flushes afterwards, and in the long form the last segment is still in the buffer
     * at that point.
     */
    protected synchronized void sendRequestPacket(int flags, int beginNum)
        throws IOException, SQLException {
        byte[] descriptors = buildParamDescriptors();
        byte[] values = buildParamValues();
        int srtLim = 32767;

        lobCount = 0;
        // The extra 18 bytes are the header and field overhead. When the total would pass the
        // 32767-byte single-message limit, the long form with four-byte lengths and continuation
        // segments is used.
        if (descriptors.length + values.length + 6 + 4 + 4 + 4 > srtLim) {

            int mark = request.writeHeader(208, flags, beginNum);

            // The header length is patched to 0xffff and the outer field is written with 0x8008
            // and an explicit length, since the real sizes do not fit a short length.
            request.patchShortAt(0xffff, mark);
            request.writeShort(0x8008);
            request.writeShort(9234);

            request.writeInt(descriptors.length + values.length + 8 + 8);

            int smark = request.beginShortField(16);

            request.writeBytes(descriptors);

            request.fixLength(smark);

            request.writeShort(0x8008);
            request.writeShort(5242);

            request.writeInt(values.length + 8);

            // firstChunk fills the first message up to the limit. If 500 bytes were written since
            // the header, it is 32267, and the rest of the values follow in segments.
            int firstChunk = srtLim - (request.getCount() - mark);

            // the rest is sent in chunks of at most srtLim bytes
            int len = values.length - firstChunk;
            int index = 0;

            request.write(values, 0, firstChunk);
            flushRequest();

            index += firstChunk;

            // Each continuation segment starts with a two-byte length. A full segment uses 0xffff
            // and 32765 bytes and is flushed at once. The final shorter segment stays buffered, so
            // a chained commit can follow it in the same flush.
            for (int z = 2, amount; len > 0; len -= amount, z = 2) {
                request.reset();
                amount = len;
                if (len + z > srtLim) {
                    request.writeShort(0xffff);
                    amount = srtLim - z; // 2 is length of short
                    request.write(values, index, amount);
                    flushRequest();
                }
				else {
                    request.writeShort(len + z);
                    request.write(values, index, amount);
                }
                index += amount;
            }

        } else {
            // Short form: the outer field nests a descriptor field and a values field. The inner
            // lengths are fixed before the outer ones, since each fixLength closes the most recent
            // enclosing mark.
            int mark = request.writeHeader(208, flags, beginNum);
            int smark = request.beginShortField(9234);
            int smark2 = request.beginShortField(16);

            request.writeBytes(descriptors);

            request.fixLength(smark2);

            smark2 = request.beginShortField(5242);
            request.writeBytes(values);
            request.fixLength(smark2);

            request.fixLength(smark);
            request.fixLength(mark);
        }
    }

    /**
     * Writes one setParamCount line and one setParamInfo line per parameter to the static SQL
     * writer. It does something only while dumpStaticSqlInfo has set dumpingStaticSql.
     */
    protected synchronized void dumpParamInfo() throws IOException
    {
        if (!dumpingStaticSql) return;

        int pcount = parameters.size();

        connection.staticSqlWriter.println("        setParamCount(" + pcount + ");");

        for (int i=0; i<pcount; i++)
        {
            Db2Parameter p = (Db2Parameter)parameters.elementAt(i);
            int db2SqlType = p.getDb2SqlType();
            int sqlType = p.getType();
            int len = p.getLength();
            int precision = p.getPrecision();
            int scale = p.getScale();
            int ccsid = p.getCcsid();

            // For a QDB2 server, a timestamp's db2SqlType is written as 448.
            if (sqlType == Types.TIMESTAMP && connection.isQdb2Server()) {
            	db2SqlType = 448;
            }
            // With a descriptor, length, precision, scale and CCSID come from descriptor column
            // i+1, which is 1-based. For LOBs the precision is written as the length and the
            // precision as 0.
            if (descriptor!=null)
            {
            	// take the parameter information from the descriptor
            	ColumnDescriptor col = descriptor.getColumn(i+1);
            	len = col.getDisplaySize();
            	precision = col.getPrecision();
            	scale = col.getScale();
            	ccsid = col.getCcsid();
            	if (sqlType == Types.BLOB || sqlType == Types.CLOB) {
            		len = precision;
            		precision = 0;
            	}
            }
            else
            {
            	switch (sqlType) {
            	case Types.BINARY:
            	case Types.CHAR:
            	case Types.LONGVARBINARY:
            	case Types.LONGVARCHAR:
            	case Types.VARBINARY:
            	case Types.VARCHAR:
                    // Without a descriptor, character and binary lengths are raised to at least
                    // 254. A length of 10 is written as 254, and 300 stays 300.
                    if (len < 254) len = 254;
                    break;
                default:
                	break;
            	}
            }
            connection.staticSqlWriter.println(
            	"        setParamInfo(" + (i+1) + "," + db2SqlType + "," + sqlType + "," + 
            		len + "," +  precision + "," + scale + "," + ccsid +");");
        }
        connection.staticSqlWriter.flush();
    }


    /**
     * Records the statement's SQL, parameter and column metadata to the connection's static SQL
     * writer as source lines, once per distinct SQL text across the connection.
     */
    protected void dumpStaticSqlInfo() throws SQLException, IOException
    {
        if(connection.staticSqlWriter == null)
            return;

        if(staticSqlDumped)
            return;

        // staticSqlRecords is shared by every statement of the connection. The text is added
        // before writing, so a second statement with the same SQL writes nothing.
        if(connection.staticSqlRecords.contains(sql))
            return;

        dumpingStaticSql = true;
        connection.staticSqlRecords.add(sql);

        connection.staticSqlWriter.println("");
        // Backslashes are doubled before quotes are escaped. The reverse order would double the
        // backslash just added in front of each quote. A"B becomes A\"B.
        connection.staticSqlWriter.println("        sql = \"" + this.sql.replace("\\", "\\\\").replace("\"", "\\\"") + "\";");
        connection.staticSqlWriter.println("        newStaticSqlInfo(sql);");

        dumpParamInfo();

        if (isQuery)
        {
            // Column lines are written only for queries. They use currentDescriptor and put scale
            // before precision, the opposite of the setParamInfo lines.
            int colCount = currentDescriptor.getColumnCount();
            connection.staticSqlWriter.println("        setColumnCount(" + colCount + ");");

            int col = 1;
            while (col <= colCount)
            {
                ColumnDescriptor desc = currentDescriptor.getColumn(col);

                connection.staticSqlWriter.println(
                    "        setColumnInfo(" + col + ",\"" +
                    desc.name + "\"" + "," + desc.sqlType + "," +
                    desc.length + "," +  desc.scale + "," +
                    desc.precision + "," + (desc.nullable ? 1 : 0) + "," + desc.ccsid +");");
                connection.staticSqlWriter.flush();
                col++;
            }
        }
    }


    /**
     * @see PreparedStatement#setArray
     */
    public void setArray(int i, Array x) throws SQLException {
        throw new SQLException("setArray() is not a supported method");
    }

    /**
     * @see PreparedStatement#setAsciiStream
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
        throws SQLException {
        // If reading the stream fails, nothing is stored and the failure is thrown.
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setAsciiStream(" + parameterIndex + ", LEN=" + length + ")",
                    this);

            // A non-null stream for a parameter the descriptor reports as CLOB is wrapped in an
            // in-memory CLOB of the given length and stored through setClob.
            if (descriptor != null && x!=null && descriptor.getColumn(parameterIndex).getJdbcType() == Types.CLOB) {
            	setClob(parameterIndex, new InMemoryClob(x, length));
            	return;
            }

            // The false flag is the one setUnicodeStream passes as true, which separates the two
            // stream kinds in Db2Parameter.
            Db2Parameter newParam =
                new Db2Parameter(
                    parameterIndex,
                    x,
                    length,
                    connection.ccsid,
                    false,
                    connection.platform);
		    newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            throw new Db2SqlException(e);
        }
    }

    /**
     * @see PreparedStatement#setBigDecimal
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setBigDecimal(" + parameterIndex + ", " + x + ")",
                    this);

			// If we know descriptor for actual parameter, we can shortcut and see if
            // we can convert to a different type.

            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	if (x != null)
                		setString(parameterIndex, x.toString());
                	else
                		setString(parameterIndex, null);
                	return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    break;
                case Types.BIGINT:
                	if (x != null)
                		setLong(parameterIndex, x.longValue());
                	else
                		setLongValue(parameterIndex, 0L, true);
                	return;
                case Types.INTEGER:
                	if (x != null)
                		setInt(parameterIndex, x.intValue());
                	else
                		setIntValue(parameterIndex, 0, true);
                	return;
                case Types.SMALLINT:
                	if (x != null)
                		setShort(parameterIndex, (short)x.intValue());
                	else
                		setShortValue(parameterIndex, (short)0, true);
                	return;
                case Types.FLOAT:
                case Types.REAL:
                	if (x != null)
                		setFloat(parameterIndex, x.floatValue());
                	else
                		setFloatValue(parameterIndex, 0f, true);
                	return;
                case Types.DOUBLE:
                	if (x != null)
                		setDouble(parameterIndex, x.doubleValue());
                	else
                		setDoubleValue(parameterIndex, 0d, true);
                    return;
                default:
                	throwUnsupportedType("setBigDecimal", parameterIndex);
                    break;
                }
            }

            // Reached for DECIMAL or NUMERIC targets and when no descriptor exists. The BigDecimal
            // is stored unchanged.
            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setBinaryStream
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length)
        throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setBinaryStream(" + parameterIndex + ", LEN=" + length + ")",
                    this);

            // A non-null stream for a BLOB parameter becomes a Db2Blob of the given length.
            // Anything else is stored as a stream parameter.
            if (descriptor != null && x!=null && descriptor.getColumn(parameterIndex).getJdbcType() == Types.BLOB) {
            	setBlob(parameterIndex, new Db2Blob(x, length));
            	return;
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, length,  connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            throw new Db2SqlException(e);
        }
    }

    /**
     * @see PreparedStatement#setBlob
     */
    public void setBlob(int i, Blob x) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setBlob(" + i + ")", this);

            // Without db2v81, a null BLOB is stored through setBytes as a null binary value. With
            // db2v81, the null BLOB itself is stored.
            if (!connection.db2v81 && x == null) {
                setBytes(i, null);
				return;
            }

            Db2Parameter newParam = new Db2Parameter(i, x, connection.platform);
		    newParam.setParamSet(true);
            storeParameter(i, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setBoolean
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    	setBooleanValue(parameterIndex, x, false);
    }

    /**
     * isNull only changes the trace text and the stored Db2Parameter. There is no descriptor
     * conversion for booleans.
     */
    private void setBooleanValue(int parameterIndex, boolean x, boolean isNull) throws SQLException {
    	 try {
             if (connection.getTraceLevel() >= 2)
                 connection.logWithArgument("setBoolean(" + parameterIndex + ", " + x + ")"
                 		+ (isNull?" null":""), this);

             Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
		     newParam.setParamSet(true);
             storeParameter(parameterIndex, newParam);
         } catch (IOException e) {
             // Do Nothing
         }
    }

    /**
     * @see PreparedStatement#setByte
     */
    public void setByte(int parameterIndex, byte x) throws SQLException {
    	setByteValue(parameterIndex, x, false);
    }

    private void setByteValue(int parameterIndex, byte x, boolean isNull) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setByte(" + parameterIndex + ", " + x + ")" + (isNull?" null":""), this);

            // SMALLINT keeps the byte as its own parameter. Wider integer targets go through
            // setInt and decimals through BigDecimal.valueOf.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                case Types.SMALLINT:
                    break;
                case Types.INTEGER:
                case Types.BIGINT:
                	setInt(parameterIndex, x);
                    return;
                case Types.FLOAT:
                case Types.REAL:
                	setFloat(parameterIndex, x);
                    return;
                case Types.DOUBLE:
                	setDouble(parameterIndex, x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                    return;
                default:
                    throwUnsupportedType("setByte", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
			newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setBytes
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setBytes(" + parameterIndex + ", " + x + ")" +
                    ((x==null)?" null":" LEN="+x.length),
                    this);

            // Only non-null arrays are turned into a Db2Blob for BLOB parameters. A null array is
            // stored as a binary null even for a BLOB column.
            if (x != null && descriptor != null && descriptor.getColumn(parameterIndex).getJdbcType() == Types.BLOB) {
            	setBlob(parameterIndex, new Db2Blob(x));
            	return;
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setCharacterStream
     */
    public void setCharacterStream(int parameterIndex, Reader x, int length)
        throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setCharacterStream(" + parameterIndex + ", LEN=" + length + ")",
                    this);

            // A null reader becomes a null string, which goes through setString's descriptor
            // handling.
            if (x==null) {
                setString(parameterIndex, null);
                return;
            }

            if (descriptor!=null) {
            	if (descriptor.getColumn(parameterIndex).getJdbcType() == Types.CLOB) {
            	    setClob(parameterIndex, new InMemoryClob(x, length));
            	    return;
            	}
            }
            else if (connection.streamAsClob) {
        	    setClob(parameterIndex, new InMemoryClob(x, length));
        	    return;
            }

            Db2Parameter newParam =
                new Db2Parameter(parameterIndex, x, length,
                                 connection.ccsid, connection.platform);
		    newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            throw new Db2SqlException(e);
        }
    }

    /**
     * @see PreparedStatement#setClob
     */
    public void setClob(int i, Clob x) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setClob(" + i + ")", this);

            // A null CLOB is stored through setString. For a CLOB column that breaks out of
            // setString's switch and stores a null string parameter.
            if (x==null) {
                setString(i, null);
                return;
            }

            Db2Parameter newParam = new Db2Parameter(i, x,
            									      connection.ccsid,
            									      connection.platform);
		    newParam.setParamSet(true);
            storeParameter(i, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setDate
     */
    public void setDate(int parameterIndex, Date x) throws SQLException {
        setDate(parameterIndex, x, null);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
    		throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setDate(" + parameterIndex + ", " + x + ")",
                    this);

            // For character columns the date is sent as text from Date.toString. Only DATE columns
            // store a date value, and other types are rejected.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	if (x != null)
                		setString(parameterIndex, x.toString());
                	else
                    	setString(parameterIndex, null);
                    return;
                case Types.DATE:
                    break;
                default:
                	throwUnsupportedType("setDate", parameterIndex);
                    break;
                }
            }

            // The calendar, null when called without one, goes to Db2Parameter together with the
            // connection's CCSID.
            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, connection.ccsid, connection.platform, cal);
			newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setDouble
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
    	setDoubleValue(parameterIndex, x, false);
    }

    private void setDoubleValue(int parameterIndex, double x, boolean isNull) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setDouble(" + parameterIndex + ", " + x + ")"
                		+ (isNull?" null":""), this);

            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                // DOUBLE and BIGINT columns both store the double unchanged. INTEGER and SMALLINT
                // casts drop the fraction.
                case Types.DOUBLE:
                case Types.BIGINT:
                    break;
                case Types.INTEGER:
                	setInt(parameterIndex, (int)x);
                    return;
                case Types.SMALLINT:
                    setShort(parameterIndex, (short)x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	// Going through String.valueOf gives the short decimal form: 0.1 becomes
                	// BigDecimal 0.1 rather than the full binary expansion of the double.
                	setBigDecimal(parameterIndex, new BigDecimal(String.valueOf(x)));
                    return;
                case Types.REAL:
                case Types.FLOAT:
                    // The double is narrowed by parsing its text as a float, so values beyond
                    // float range parse as infinity.
                    setFloat(parameterIndex, Float.valueOf(String.valueOf(x)).floatValue());
                    return;
                default:
                	throwUnsupportedType("setDouble", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setFloat
     */
    public void setFloat(int parameterIndex, float x) throws SQLException {
         setFloatValue(parameterIndex, x, false);
    }

    private void setFloatValue(int parameterIndex, float x, boolean isNull) throws SQLException {
         try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setFloat(" + parameterIndex + ", " + x + ")"
                		+ (isNull?" null":""), this);

            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                case Types.REAL:
                case Types.FLOAT:
                    break;
                case Types.BIGINT:
                	setLong(parameterIndex, (long)x);
                    return;
                case Types.INTEGER:
                	setInt(parameterIndex, (int)x);
                    return;
                case Types.SMALLINT:
                    setShort(parameterIndex, (short)x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	// Only with db2v81 is a float sent to a decimal column as BigDecimal.
                	// Otherwise the switch breaks and the float itself is stored.
                	if (connection.db2v81) {
                	    setBigDecimal(parameterIndex, new BigDecimal(String.valueOf(x)));
                	    return;
                	}
                    break;
                case Types.DOUBLE:
                	// Widening through the text keeps the short form: 0.1f becomes 0.1 rather than
                	// 0.10000000149011612.
                	setDouble(parameterIndex, Double.valueOf(String.valueOf(x)).doubleValue());
                    return;
                default:
                	throwUnsupportedType("setFloat", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
             newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setInt
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
    	setIntValue(parameterIndex, x, false);
    }

    private void setIntValue(int parameterIndex, int x, boolean isNull) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setInt(" + parameterIndex + ", " + x + ")"
                		+ (isNull?" null":""), this);

            // INTEGER and BIGINT store the int unchanged. A SMALLINT cast keeps the low 16 bits,
            // so 40000 becomes -25536.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                case Types.INTEGER:
                case Types.BIGINT:
                    break;
                case Types.SMALLINT:
                    setShort(parameterIndex, (short)x);
                    return;
                case Types.DOUBLE:
                	setDouble(parameterIndex, x);
                    return;
                case Types.FLOAT:
                case Types.REAL:
                    setFloat(parameterIndex, x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                    return;
                default:
                	throwUnsupportedType("setInt", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setLong
     */
    public void setLong(int parameterIndex, long x) throws SQLException {
    	setLongValue(parameterIndex, x, false);
    }

    private void setLongValue(int parameterIndex, long x, boolean isNull) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setLong(" + parameterIndex + ", " + x + ")"
                		+ (isNull?" null":""), this);

            // Servers below version 8000 get a long as a BigDecimal when there is no descriptor,
            // and a null long as a null decimal.
            if (connection.serverVersionNumber < 8000 && descriptor==null) {
            	// servers below version 8000 get the value as a decimal
            	setBigDecimal(parameterIndex, (isNull?null:BigDecimal.valueOf(x)));
            	return;
            }

            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                // The int cast keeps the low 32 bits: 4294967301 (2^32+5) becomes 5.
                case Types.INTEGER:
                	setInt(parameterIndex, (int)x);
                    return;
                case Types.BIGINT:
                    break;
                case Types.SMALLINT:
                	setShort(parameterIndex, (short) x);
                    return;
                case Types.DOUBLE:
                	setDouble(parameterIndex, x);
                    return;
                case Types.FLOAT:
                case Types.REAL:
                    setFloat(parameterIndex, x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                    return;
                default:
                	throwUnsupportedType("setLong", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setNull(int, int)
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logWithArgument("setNull(" + parameterIndex + ", " + sqlType + ")", this);

        // The type alone picks the branch in setObject. Types it does not list reach its default
        // case and store a null string.
        setObject(parameterIndex, null, sqlType, 0);
    }

    /**
     * Not supported.
     *
     * @see PreparedStatement#setNull(int, int, String)
     */
    public void setNull(int i, int sqlType, String typeName) throws SQLException {
        throw new SQLException("setNull() is not a supported method");
    }

    /**
     * @see PreparedStatement#setObject(int, Object)
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // A null value or an unlisted class keeps Types.OTHER. That reaches the default case of
        // the four-argument overload, which casts the value to String.
        int jType = Types.OTHER;

        if (x != null) {
            if (x instanceof String)
                jType = Types.VARCHAR;
            else if (x instanceof byte[])
                jType = Types.VARBINARY;
            else if (x instanceof char[])
                jType = Types.VARCHAR;
            else if (x instanceof Integer)
                jType = Types.INTEGER;
            else if (x instanceof Long)
                jType = Types.BIGINT;
            else if (x instanceof Float)
                jType = Types.FLOAT;
            else if (x instanceof Double)
                jType = Types.DOUBLE;
            else if (x instanceof BigDecimal)
                jType = Types.DECIMAL;
            else if (x instanceof Boolean)
                jType = Types.BIT;
            else if (x instanceof Timestamp)
                jType = Types.TIMESTAMP;
            else if (x instanceof Date)
                jType = Types.DATE;
            else if (x instanceof Time)
                jType = Types.TIME;
            else if (x instanceof Clob)
                jType = Types.CLOB;
            else if (x instanceof Blob)
                jType = Types.BLOB;
            else if (x instanceof Byte)
                jType = Types.TINYINT;
            else if (x instanceof Short)
                jType = Types.SMALLINT;
            else if (x instanceof Character)
                jType = Types.VARCHAR;
        }

        setObject(parameterIndex, x, jType, 0);
    }

    /**
     * @see PreparedStatement#setObject(int, Object, int)
     */
    public void setObject(int parameterIndex, Object x, int targetJdbcType)
        throws SQLException {
        setObject(parameterIndex, x, targetJdbcType, 0);
    }

    /**
     * @see PreparedStatement#setObject(int, Object, int, int)
     */
    public void setObject(int parameterIndex, Object x, int targetJdbcType, int scale)
        throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.logWithArgument(
                "setObject(" + parameterIndex + ", <OBJECT>, " + targetJdbcType +
                ", " + scale + ")",
                this);

        // The descriptor column is looked up only for the REAL and FLOAT choice below. The other
        // branches rely on the typed setters' own conversions.
        ColumnDescriptor actualType = null;
        if (descriptor != null)
            actualType = descriptor.getColumn(parameterIndex);

        switch (targetJdbcType) {
        case Types.BIT:
        case Types.BOOLEAN:
            if (x!=null)
            	this.setBoolean(parameterIndex, Db2Util.toBoolean(x));
            else
            	this.setBooleanValue(parameterIndex, false, true);
            break;
        case Types.SMALLINT:
        case Types.TINYINT:
            if (x!=null)
                this.setShort(parameterIndex, Db2Util.toShort(x));
           	else
           		this.setShortValue(parameterIndex, (short)0, true);
            break;
        case Types.BIGINT:
            if (x!=null)
                this.setLong(parameterIndex, Db2Util.toLong(x));
           	else
           		this.setLongValue(parameterIndex, 0, true);
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            String s = Db2Util.toSqlString(x);
            this.setString(parameterIndex, s);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            this.setBytes(parameterIndex, (byte[])x);
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            if (x!=null) {
                BigDecimal d = Db2Util.toBigDecimal(x);
                // The scale is applied only when positive, rounding half up: 2.345 with scale 2
                // becomes 2.35.
                if (scale > 0) d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
                this.setBigDecimal(parameterIndex, d);
            }
            else
                this.setBigDecimal(parameterIndex, null);
            break;
        case Types.REAL:
        case Types.FLOAT:
            if (x!=null) {
                // A REAL or FLOAT target is sent as a double when the descriptor reports DOUBLE,
                // which avoids a float round trip.
                if (actualType!=null && actualType.getJdbcType()==Types.DOUBLE)
                    this.setDouble(parameterIndex, Db2Util.toDouble(x));
                else
                    this.setFloat(parameterIndex, Db2Util.toFloat(x));
            }
           	else
           		this.setFloatValue(parameterIndex, 0f, true);
            break;
        case Types.DOUBLE:
            if (x!=null)
                this.setDouble(parameterIndex, Db2Util.toDouble(x));
            else
           		this.setDoubleValue(parameterIndex, 0d, true);
            break;
        case Types.INTEGER:
            if (x!=null)
                this.setInt(parameterIndex, Db2Util.toInt(x));
            else
           		this.setIntValue(parameterIndex, 0, true);
            break;
        case Types.DATE:
            // Strings are parsed with Date.valueOf and timestamps truncated through their
            // milliseconds. Any other object is cast to Date.
            if (x!=null && x instanceof String)
                this.setDate(parameterIndex, Date.valueOf((String)x));
            else if (x!=null && x instanceof Timestamp)
                this.setDate(parameterIndex, new Date(((Timestamp)x).getTime()));
            else
                this.setDate(parameterIndex, (Date)x);
            break;
        case Types.TIME:
            if (x!=null && x instanceof String)
                this.setTime(parameterIndex, Time.valueOf((String)x));
            else if (x!=null && x instanceof Timestamp)
                this.setTime(parameterIndex, new Time(((Timestamp)x).getTime()));
            else
                this.setTime(parameterIndex, (Time)x);
            break;
        case Types.TIMESTAMP:
            // Strings go through Timestamp.valueOf. Dates and times are widened through their
            // milliseconds.
            if (x!=null && x instanceof String)
                this.setTimestamp(parameterIndex, Timestamp.valueOf((String)x));
            else if (x!=null && x instanceof Date)
                this.setTimestamp(parameterIndex, new Timestamp(((Date)x).getTime()));
            else if (x!=null && x instanceof Time)
                this.setTimestamp(parameterIndex, new Timestamp(((Time)x).getTime()));
            else
                this.setTimestamp(parameterIndex, (Timestamp) x);
            break;
        case Types.BLOB:
            this.setBlob(parameterIndex,(Blob) x);
            break;
        case Types.CLOB:
            this.setClob(parameterIndex, (Clob) x);
            break;
        default:
            this.setString(parameterIndex, (String) x);
        }
    }

    /**
     * Every setter ends here, with a 1-based index. The value is placed into the parameters
     * vector, and an output registration already stored for the slot is merged with the new value.
     */
    protected void storeParameter(int parameterIndex, Db2Parameter p) throws SQLException
    {
    	if (!descriptorsSet)
    		parameterIndex = mapParamIndex(parameterIndex);
        // Setting index 3 on an empty vector grows it to size 3, leaving nulls in slots 0 and 1
        // until they are set.
        if (parameters.size() < parameterIndex)
            parameters.setSize(parameterIndex);

        // An undefined placeholder replaces whatever is in the slot, with no merging.
        if (p.undefined) {
            parameters.setElementAt(p, parameterIndex - 1);

            if (connection.getTraceLevel() >= 5)
                connection.logWithArgument(p.toString(), this);

            return;
        }

        Db2Parameter existing = (Db2Parameter) parameters.elementAt(parameterIndex - 1);
        if ((existing != null) && !existing.undefined) {

            // A registration for output on a slot that already holds an input value keeps the
            // value. Only the type, length, CCSID and display size of the new descriptor are
            // copied onto it.
            if (existing.isParamSet() && p.isOutputRegistered()) {
                // merge the output registration into the value already set
                existing.setOutputRegistered(true);

                existing.sqlType = p.sqlType;
                existing.db2SqlType = p.db2SqlType;

                // Lengths are merged only when the new one is positive. CHAR and BINARY keep the
                // larger of the two. DECIMAL and NUMERIC keep the existing length, scale and
                // digits.
                if (p.length > 0) {
                    if (((p.sqlType == Types.CHAR) || (p.sqlType == Types.BINARY)) &&
                            (p.length < existing.length))
                        p.length = existing.length;
                    else if ((p.sqlType == Types.DECIMAL) || (p.sqlType == Types.NUMERIC)) {
                        p.length = existing.length;

                        p.scale = existing.scale;
                        p.digits = existing.digits;
                    }

                    existing.length = p.length;
                    existing.scale = p.scale;
                    existing.digits = p.digits;
                }

                existing.ccsid = p.ccsid;
                existing.displaySize = p.displaySize;

                // A decimal left with length 0 gets 5, so the descriptor is never empty.
                if (((existing.sqlType == Types.DECIMAL) || (existing.sqlType == Types.NUMERIC)) &&
                        (existing.length == 0))
                    existing.length = 5;

                parameters.setElementAt(existing, parameterIndex - 1);

                if (connection.getTraceLevel() >= 5)
                    connection.logWithArgument(p.toString(), this);

                return;
            }

            // A new input value on a slot registered for output keeps that registration, so an
            // in-out parameter stays in-out when its value is replaced.
            if (existing.isOutputRegistered())
                p.setOutputRegistered(true);
        }

        if (((p.sqlType == Types.DECIMAL) || (p.sqlType == Types.NUMERIC)) &&
                (p.length == 0))
            p.length = 5;
        p.setInOutChecked(true);
        parameters.setElementAt(p, parameterIndex - 1);

        if (connection.getTraceLevel() >= 5)
            connection.logWithArgument(p.toString(), this);
    }

    /**
     * @see PreparedStatement#setRef
     */
    public void setRef(int i, Ref x) throws SQLException {
        throw new SQLException("setRef() is not a supported method");
    }

    /**
     * @see PreparedStatement#setShort
     */
    public void setShort(int parameterIndex, short x) throws SQLException {
        setShortValue(parameterIndex, x, false);
    }

    private void setShortValue(int parameterIndex, short x, boolean isNull) throws SQLException
    {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setShort(" + parameterIndex + ", " + x + ")"
                		+ (isNull?" null":""), this);

            // SMALLINT stores the short unchanged. Wider integer targets go through setInt.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	setString(parameterIndex, String.valueOf(x));
                    return;
                case Types.INTEGER:
                case Types.BIGINT:
                	setInt(parameterIndex, x);
                    return;
                case Types.SMALLINT:
                    break;
                case Types.DOUBLE:
                	setDouble(parameterIndex, x);
                    return;
                case Types.FLOAT:
                case Types.REAL:
                	setFloat(parameterIndex, x);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                	setBigDecimal(parameterIndex, BigDecimal.valueOf(x));
                    return;
                default:
                	throwUnsupportedType("setShort", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, isNull, connection.platform);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setString
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setString(" + parameterIndex + ", " + x + ")",
                    this);
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                    break;
                // Numeric text is parsed for numeric columns. A malformed number throws the
                // unchecked NumberFormatException from the parser, which is not caught here.
                case Types.BIGINT:
                    if (x != null)
                    	setLong(parameterIndex, Long.parseLong(x));
                    else
                    	setLongValue(parameterIndex, 0L, true);
                    return;
                case Types.INTEGER:
                    if (x != null)
                    	setInt(parameterIndex, Integer.parseInt(x));
                    else
                    	setIntValue(parameterIndex, 0, true);
                    return;
                case Types.SMALLINT:
                    if (x != null)
                    	setShort(parameterIndex, (short)Integer.parseInt(x));
                    else
                    	setShortValue(parameterIndex, (short)0, true);
                    return;
                case Types.DOUBLE:
                    if (x != null)
                    	setDouble(parameterIndex, Double.valueOf(x));
                    else
                    	setDoubleValue(parameterIndex, 0d, true);
                    return;
                case Types.FLOAT:
                case Types.REAL:
                    if (x != null)
                    	setFloat(parameterIndex, Float.valueOf(x));
                    else
                    	setFloatValue(parameterIndex, 0f, true);
                    return;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if (x != null)
                        setBigDecimal(parameterIndex, new BigDecimal(x));
                    else
                        setBigDecimal(parameterIndex, null);
                    return;
                case Types.DATE:
                    if (x != null)
                        setDate(parameterIndex, Date.valueOf(x));
                    else
                        setDate(parameterIndex, null);
                    return;
                // Text that Time.valueOf rejects breaks out of the switch and is stored as a plain
                // string parameter. TIMESTAMP below does the same.
                case Types.TIME:
                	if (x != null) {
                		try {
                    		setTime(parameterIndex, Time.valueOf(x));
                		} catch (IllegalArgumentException e) {
                			break;
                		}
                	}
                    else {
                        setTime(parameterIndex, null);
                    }
                	return;
                case Types.TIMESTAMP:
                	if (x != null) {
                		try {
                    		setTimestamp(parameterIndex, Timestamp.valueOf(x));
                		} catch (IllegalArgumentException e) {
                		    break;
                		}
                	}
                    else
                    	setTimestamp(parameterIndex, null);
                    return;
                // A non-null string for a CLOB column becomes an in-memory CLOB. A null string
                // breaks out and is stored as a null string.
                case Types.CLOB:
                	if (x!=null) {
                    	char[] chars = x.toCharArray();
                    	setClob(parameterIndex, new InMemoryClob(chars, 0, chars.length));
                    	return;
                    }
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                	if (x!=null) {
                    	// getBytes with no argument encodes with the platform default charset.
                    	setBytes(parameterIndex, x.getBytes());
                    	return;
                    }
               		else {
                    	setBytes(parameterIndex, null);
                    	return;
               		}
                default:
                	throwUnsupportedType("setString", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, connection.ccsid, connection.platform);
			newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e)
          {
            // Do Nothing
          }
    }

    /**
     * @see PreparedStatement#setTime(int, Time)
     */
    public void setTime(int parameterIndex, Time x) throws SQLException {
        setTime(parameterIndex, x, null);
    }

    /**
     * @see PreparedStatement#setTime(int, Time, Calendar)
     */
    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument("setTime(" + parameterIndex + ", " + x + ")",
                        this);

            // Same rules as setDate: character columns get the toString form, TIME columns the
            // value, and other types are rejected.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	if (x != null)
                		setString(parameterIndex, x.toString());
                	else
                    	setString(parameterIndex, null);
                    return;
                case Types.TIME:
                    break;
                default:
                	throwUnsupportedType("setTime", parameterIndex);
                    break;
                }
            }

            Db2Parameter newParam = new Db2Parameter(parameterIndex, x, connection.ccsid,
                    connection.platform, cal);
            newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setTimestamp(int, Timestamp)
     */
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setTimestamp(parameterIndex, x, null);
    }

    /**
     * @see PreparedStatement#setTimestamp(int, Timestamp, Calendar)
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        try {
            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument(
                    "setTimestamp(" + parameterIndex + ", " + x + ")",
                    this);

            // Same rules as setDate and setTime, with TIMESTAMP as the only native target.
            if (descriptor!=null) {
				switch (descriptor.getColumn(parameterIndex).getJdbcType())
                {
                case Types.CHAR:
                case Types.VARCHAR:
				case Types.LONGVARCHAR:
                	if (x != null)
                		setString(parameterIndex, x.toString());
                	else
                    	setString(parameterIndex, null);
                    return;
                case Types.TIMESTAMP:
                    break;
                default:
                	throwUnsupportedType("setTimestamp", parameterIndex);
                    break;
                }
            }

				Db2Parameter newParam = new Db2Parameter(parameterIndex, x,
													 connection.ccsid, connection.platform, cal);
				newParam.setParamSet(true);
				storeParameter(parameterIndex, newParam);

        } catch (IOException e) {
            // Do Nothing
        }
    }

    /**
     * @see PreparedStatement#setURL
     */
    public void setURL(int i, URL x) throws SQLException {
    	// not supported, the value is ignored
    	return;
    }

    protected void storeEmptyParameter(int parameterIndex) throws SQLException {
        // Stores a parameter built from the index alone. It follows the same mapping and merge
        // path as the other setters.
        storeParameter(parameterIndex, new Db2Parameter(parameterIndex));
    }

    /**
     * @see PreparedStatement#setUnicodeStream
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
        throws SQLException {
        try {
        	// The even-length check runs before tracing, so an odd length is rejected without a
        	// trace line.
        	if (length % 2 != 0)
        		throw new SQLException
        			("The length specified in setUnicodeStream() must be an even number.");

            if (connection.getTraceLevel() >= 2)
                connection.logWithArgument
                	("setUnicodeStream(" + parameterIndex + ", LEN=" + length + ")", this);

            if (descriptor != null && x!=null && descriptor.getColumn(parameterIndex).getJdbcType() == Types.CLOB) {
            	setClob(parameterIndex, new InMemoryClob(x, length));
            	return;
            }

            Db2Parameter newParam =
                 new Db2Parameter(parameterIndex, x, length,
                                  connection.ccsid, true, connection.platform);
			newParam.setParamSet(true);
            storeParameter(parameterIndex, newParam);
        } catch (IOException e) {
            throw new Db2SqlException(e);
        }
    }

    /**
     * Each setter from here to the end of the class throws SQLFeatureNotSupportedException. Only
     * the int-length stream overloads above accept streams.
     */
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

}
