package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public class Db2CallableStatement extends Db2PreparedStatement implements
		CallableStatement {
	/**
	 * Set by registering an out parameter; while true, each execute builds outParamRow.
	 */
	protected boolean outParamsRegistered = false;

	/**
	 * Holds the single row of out-parameter values. It is null until an execute runs with out
	 * parameters registered, and every getter reads from it.
	 */
	protected HitResultSet outParamRow = null;
	protected Db2ResultSetMetaData section = null;

	protected String procName;
	protected int callParamCount;

	//
	// Creates a new Db2CallableStatement to execute the specified CALL
	// statement.
	//
	Db2CallableStatement(Db2Connection connection, String sql)
			throws SQLException {
		this(connection, sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	//
	// Creates a new Db2CallableStatement to execute the specified CALL
	// statement with the specified
	// ResultSet type and concurrency.
	//
	Db2CallableStatement(Db2Connection connection, String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		this(connection, sql, resultSetType, resultSetConcurrency,
				connection.holdCursor);
	}

	//
	// Creates a new Db2CallableStatement to execute the specified CALL
	// statement with the specified
	// ResultSet type, concurrency and holdability.
	//
	Db2CallableStatement(Db2Connection connection, String sql, int resultSetType,
			int resultSetConcurrency, boolean resultSetHoldability)
			throws SQLException {

		//
		// Save the original SQL statement and make sure it is normalized.
		//
		super(connection, resultSetType, resultSetConcurrency,
				resultSetHoldability);

		// Query type of a CALL statement.
		queryType = 3;
		
		// Escape syntax is translated and white space normalized before the CALL check, so the
		// check sees the final text.
		super.sql =  (escapeProcessing) ? connection.nativeSQL(sql) : sql;
	
		if (connection.isRemoveWhiteSpaces()) {
			super.sql = Db2Util.normalizeWhitespace(super.sql);
		}
		normalizeSql(super.sql);

		if (!isCall) {
			throw new Db2SqlException("Not a CALL statement.");
		}

		// A v8.1 connection to a server other than QDB2 has the statement prepared on a freshly
		// allocated section. Otherwise the CALL text is parsed locally and nothing is sent until
		// execute.
		if (connection.db2v81 && !connection.qdb2Server) {
			try {
				// Reset our attributes.
				resultSet = null;
				updateCount = -1;
				resultSetCount = 0;
				closed = false;

				// Allocate a section number for this specific statement text.
				initialize();
				cursor = connection.allocateSectionNumber();

				sendPrepare();
				super.descriptorsSet = true;

				//
				// If input parameters are described, flag their columns.
				//
				super.paramCount = 0;
				if (descriptor != null) {
					super.paramCount = descriptor.getColumnCount();
					for (int i = 1; i <= super.paramCount; i++) {
						ColumnDescriptor column = descriptor.getColumn(i);
						column.marked = true;
					}
				}

			} catch (IOException e) {
				throw new Db2SqlException (e);
			} catch (SQLException e) {
				throw e;
			} finally {
				// An IOException while closing streams is rethrown as an SQLException carrying
				// only its message, and it replaces any exception already leaving the try block.
				try {
					closeStreams();
				} catch (IOException e) {
					throw new SQLException(e.getMessage());
				}
			}

		} else {
			
			if ( connection.isUnixLike()){
				closeable = true;
			}

			try {

				// Reset our attributes.
				resultSet = null;
				updateCount = -1;
				resultSetCount = 0;
				closed = false;

				// descriptorsSet is held true only while parseCallText binds literal arguments and
				// is false afterwards.
				super.paramCount = 0;
				super.descriptorsSet = true;

				// Fills procName, callParamCount and paramIndexMap from the statement text.
				parseCallText();
				super.descriptorsSet = false;

			} catch (SQLException e) {
				throw e;
			} 
				
			
		}

	}

	//
	// Adds a set of parameters to the batch.
	//
	public void addBatch() throws SQLException {
		super.addBatch();
	}

	//
	// Executes the prepared CALL statement.
	//
	public boolean execute() throws SQLException {
		if (connection.getTraceLevel() >= 2) {
			connection.logTraceWithArgument("execute()", this);
		}

		boolean result = executeInternal();
		if (connection.getTraceLevel() >= 2) {
			connection.logTraceWithArgument("execute() returns " + result,
					this);
		}
		connection.incrementCounter();
		return result;
	}

	//
	// Executes the prepared CALL statement.
	//
	public boolean executeInternal() throws SQLException {
		complainIfClosed();

		try {

			
			initialize();

			// Make sure to close-out the previous operation if it is still
			// hanging open.

			if (hasOpenCursor) {
				// Any still-open query is closed before the buffers and counters below are reset,
				// so its leftovers cannot mix with this call's results.
				closeQuery();
			}

			//
			// Initialize for this query's results.
			//
			rowBuffer.reset();
			updateCount = -1;
			resultSet = null;
			resultSetCount = 0;
			exhausted = false;
			extDataList = null;

			//
			// Invoke the procedure with our parameters.
			//
			if (connection.db2v81 && !connection.qdb2Server) {
				// Parameter data, when present, travels with the execute; otherwise only the
				// cursor execute is sent. Both carry the autocommit setting.
				if (super.parameters.size() > 0) {
					sendParameters(connection.autoCommit);
				} else {
					sendCursorExecute(connection.autoCommit);
				}

				reply.readReply();
				if (reply.sqlCode < 0) {
					throw new SQLException("[CALL-EXECUTE] "
							+ reply.getErrorMessage(),
							reply.getSqlState(), reply.getSqlCode());
				}

				//
				// Read the registered out parameters.
				//
				if (outParamsRegistered) {
					// The out-parameter row is read before any result set is handled. next()
					// positions it on its single row so the getters work without the caller moving
					// it.
					outParamRow = new HitResultSet(this, reply.paramMetaData, 1,
							reply.getSpRowData(), true);
					outParamRow.next();
				}

				//
				// If a result set was returned, capture it.
				//
				if (resultSetCount == 0) {
					// false means no result set; true leaves the first one in resultSet.
					return false;
				} else {
					resultSetIndex = 0;
					exhausted = !moreRowsFlags[resultSetIndex];
					currentDescriptor = (Db2ResultSetMetaData) descriptors
							.elementAt(resultSetIndex);

					// The first result set falls back to the shared rowBuffer when no buffer was
					// kept for it.
					if (resultBuffers[resultSetIndex] == null) {
						resultBuffers[resultSetIndex] = rowBuffer;
					}
					sectionKey = resultBytes[resultSetIndex];
					resultSet = new HitResultSet(this, currentDescriptor,
							maxRows, resultBuffers[resultSetIndex],
							resultSetIndex);

					if (connection.autoCommit
							&& connection.acspEnabled) {
						commitTransaction();
					}

					return true;
				}
			} else {
				// Pick the section number by whether parameters are present.
				if (cursor == 0) {
					if (callParamCount > 0 || super.paramCount > 0) {
						cursor = 247;
					} else {
						cursor = 248;
					}
				}

				buildCallPacket();

				reply.readReply();
				if (reply.sqlCode < 0) {
					throw new SQLException("[EXECPROC] "
							+ reply.getErrorMessage(),
							reply.getSqlState(), reply.getSqlCode());
				}

				//
				// If a result set was returned, capture it.
				//
				if (connection.isQdb2V81()) {

					//
					// Read the registered out parameters.
					//
					if (outParamsRegistered) {
						outParamRow = new HitResultSet(this, reply.paramMetaData, 1,
								reply.getSpRowData(), true);
						outParamRow.next();
					}

					if (resultSetCount == 0) {
						return false;
					} else {
						resultSetIndex = 0;
						exhausted = !moreRowsFlags[resultSetIndex];
						currentDescriptor = (Db2ResultSetMetaData) descriptors
								.elementAt(resultSetIndex);

						if (resultBuffers[resultSetIndex] == null) {
							resultBuffers[resultSetIndex] = rowBuffer;
						}
						sectionKey = resultBytes[resultSetIndex];
						resultSet = new HitResultSet(this, currentDescriptor,
								maxRows, resultBuffers[resultSetIndex],
								resultSetIndex);

						return true;
					}
				} else {

					//
					// Read the registered out parameters.
					//
					if (outParamsRegistered) {
						outParamRow = new HitResultSet(this, reply.paramMetaData, 1,
								reply.getSpRowData(), true);
						outParamRow.next();
					}

				
					if (resultSetCount > 0) {
						// Every result set starts out flagged as having more rows.
						moreRowsFlags = new boolean[resultSetCount];
						for (int i = 0; i < resultSetCount; i++) {
							moreRowsFlags[i] = true;
						}
						resultSetIndex = 0;

	
						// If the execute reply already carried rows, they are used directly;
						// otherwise a continue-query fetch is built for the first result set.
						if (rowBuffer.available() > 0) {
							currentDescriptor = (Db2ResultSetMetaData) descriptors
							.elementAt(resultSetIndex);
							resultSet = new HitResultSet(this, currentDescriptor,
									maxRows, rowBuffer, resultSetIndex);
						} else {

							currentDescriptor = (Db2ResultSetMetaData) descriptors
									.elementAt(resultSetIndex);
							request.reset();
							int flags = 1;

							// 1 | 80 = 81 when the descriptor has overrides; the override command
							// then follows in the same flush.
							if (currentDescriptor.lobColumnCount > 0) {
								flags |= 80;
							}

							int handle = request.writeHeader(208, flags, 1);
							sendContinueQuery(0, resultSetIndex);
							request.fixLength(handle);

							if (currentDescriptor.lobColumnCount > 0) {
								handle = request.writeHeader(208, 3, 1);
								sendOutputOverride();
								request.fixLength(handle);
							}
							flushRequest();
							reply.setChained(true);
							exhausted = false;

							reply.readReply();

							// Besides 0 and 100 (no more rows), 595 is also accepted; any other
							// code raises.
							if (reply.sqlCode != 0 && reply.sqlCode != 100 && reply.sqlCode != 595) {
								throw new SQLException("[EXECUTE] "
										+ reply.getErrorMessage(),
										reply.getSqlState(), reply.getSqlCode());
							}

							resultSet = new HitResultSet(this, currentDescriptor,
									maxRows, rowBuffer, resultSetIndex);
						}

						
						//
						// If autocommit is specified, automatically commit the
						// transaction.
						//
						if (connection.autoCommit
								&& connection.acspEnabled) {
							commitTransaction();
						}

						return true;
					} else {
						return false;
					}
				}	
			}
		} catch (IOException e) {
			 throw new Db2SqlException (e);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				closeStreams();
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
		}

	}

	protected synchronized void buildCallPacket() throws IOException,
			SQLException {
		// LOB parameters are counted before the request is cleared, because they decide below
		// whether the parameter packet is followed by separate LOB data.
		int lobColCount = countLobParams();
		reply.setChained(true);

		// Create a new request.
		request.reset();

		// Begin compile request
		int requestHandle = request.writeHeader(208,
				(super.parameters.size() > 0 ? 80 : 0) | 1, 1);

		// Package identification.
		int packageHandle = request.beginShortField(8203);
		sendPackageNameCsn(cursor);
		request.writeShort(5);
		request.writeShort(8465);
		request.writeByte((super.parameters.size() > 0) ? 0xf1 : 0xf0);
		request.writeSqlStringField(8504, procName, 500);
		// The parameters below are written only for a QDB2 or Unix-like server whose
		// productId, after its first three characters, parses as an integer above 5000. That part is
		// evaluated only when the first condition holds, and then productId must be at least three
		// characters followed by a decimal integer, or substring or parseInt throws.
		if ((connection.isQdb2Server() || connection.isUnixLike())
				&& (Integer.parseInt(connection.productId.substring(3)) > 5000)) {
			// fetchBlockSize is in kilobytes; the value sent is one less than the byte count, e.g.
			// 32 gives 32767.
			request.writeIntField(8468,
					(connection.fetchBlockSize * 1024) - 1);
			request.writeShortField(8512, 65535);
			if (connection.isQdb2V81()) {
				request.writeByteField(8514, 0x20);
			} else {
				request.writeShortField(8513, 0);
				request.writeByteField(8514,
						connection.isUnixLike() ? 0xc0 : 0xff);
			}	
			request.writeByteField(8453, 241);
		}

		request.fixLength(packageHandle);

		request.fixLength(requestHandle);

		//
		// Send the parameter data.
		//
		if (super.parameters.size() > 0) {
			// With LOB parameters the packet and the LOB data are flushed as two separate
			// requests, in that order.
			if (lobColCount == 0) {
				sendRequestPacket(3, 1);
				flushRequest();
			} else {
				sendRequestPacket(83, 1);
				flushRequest();
				sendLobData(1);
				flushRequest();
			}
		} else {
			// With no parameters only the command built above is sent.
			flushRequest();
		}
	}

	//
	// Executes the prepared CALL statement.
	//
	public ResultSet executeQuery() throws SQLException {
		

		if (connection.getTraceLevel() >= 2) {
			connection.logTraceWithArgument("executeQuery()", this);
		}

		boolean success = executeInternal();
		if (connection.getTraceLevel() >= 2) {
			if (success) {
				connection.logTraceWithArgument("executeQuery() returns "
						+ resultSet, this);
			} else {
				connection.logTraceWithArgument(
						"executeQuery() returns no result set", this);
			}
		}

		connection.incrementCounter();
		// Returns null rather than throwing when the call produced no result set.
		return success ? resultSet : null;
	}

	//
	// Executes the prepared CALL statement.
	//
	public int executeUpdate() throws SQLException {
		if (connection.getTraceLevel() >= 2) {
			connection.logTraceWithArgument("executeUpdate()", this);
		}

		executeInternal();
		if (connection.getTraceLevel() >= 2) {
			connection.logTraceWithArgument("executeUpdate() returns -1", this);
		}

		connection.incrementCounter();
		// Always -1, whatever the call did; the counter is still incremented.
		return -1;
	}

	//
	// Retrieves an ARRAY value from the specified parameter. Not implemented or
	// supported.
	//
	public Array getArray(int i) throws SQLException {
		return null;
	}

	//
	// Retrieves an ARRAY value from the specified parameter. Not implemented or
	// supported.
	//
	public Array getArray(String parameterName) throws SQLException {
		return null;
	}

	//
	// Retrieves a BigDecimal object from the specified parameter.
	//
	public BigDecimal getBigDecimal(int i) throws SQLException {
		onCloseHook();
		// The int getters map the caller's index through mapParamIndex; scale -1 is passed when no
		// scale is given.
		return outParamRow.getBigDecimal(mapParamIndex(i), -1);
	}

	//
	// Retrieves a BigDecimal object with the specified scale from the
	// parameter.
	//
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		onCloseHook();
		return outParamRow.getBigDecimal(mapParamIndex(i), scale);
	}

	//
	// Retrieves a BigDecimal object from the specified parameter.
	//
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		
		onCloseHook();
		// Named getters look the name up in outParamRow itself, with no index mapping.
		return outParamRow.getBigDecimal(parameterName);
	}

	//
	// Retrieves a BLOB value from the specified parameter.
	//
	public Blob getBlob(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getBlob(mapParamIndex(i));
	}

	//
	// Retrieves a BLOB value from the specified parameter.
	//
	public Blob getBlob(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getBlob(parameterName);
	}

	//
	// Retrieves a boolean value from the specified parameter.
	//
	public boolean getBoolean(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getBoolean(mapParamIndex(i));
	}

	//
	// Retrieves a boolean value from the specified parameter.
	//
	public boolean getBoolean(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getBoolean(parameterName);
	}

	//
	// Retrieves a byte value from the specified parameter.
	//
	public byte getByte(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getByte(mapParamIndex(i));
	}

	//
	// Retrieves a byte value from the specified parameter.
	//
	public byte getByte(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getByte(parameterName);
	}

	//
	// Retrieves an array of byte values from the specified parameter.
	//
	public byte[] getBytes(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getBytes(mapParamIndex(i));
	}

	//
	// Retrieves an array of byte values from the specified parameter.
	//
	public byte[] getBytes(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getBytes(parameterName);
	}

	//
	// Retrieves a CLOB value from the specified parameter.
	//
	public Clob getClob(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getClob(mapParamIndex(i));
	}

	//
	// Retrieves a CLOB value from the specified parameter.
	//
	public Clob getClob(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getClob(parameterName);
	}

	//
	// Finds the index of the named parameter column, ignoring case; if not
	// found, throws an exception.
	//
	int findColumnIndex(String name) throws SQLException {
		if (name != null) {
			for (int idx = 1; idx <= super.paramCount; idx++) {
				ColumnDescriptor column = descriptor.getColumn(idx);
				String colName = column.getName();
				if (colName != null && name.equalsIgnoreCase(colName)) {
					return idx;
				}
			}
		}
		throw new SQLException("Invalid column name: " + name);
	}

	//
	// Retrieves a Date value from the specified parameter.
	//
	public Date getDate(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getDate(mapParamIndex(i));
	}

	//
	// Retrieves a Date value from the specified parameter.
	//
	public Date getDate(int i, Calendar cal) throws SQLException {
		onCloseHook();
		return outParamRow.getDate(mapParamIndex(i), cal);
	}

	//
	// Retrieves a Date value from the specified parameter.
	//
	public Date getDate(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getDate(parameterName);
	}

	//
	// Retrieves a Date value from the specified parameter.
	//
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		onCloseHook();

		return outParamRow.getDate(parameterName, cal);
	}

	//
	// Retrieves a double value from the specified parameter.
	//
	public double getDouble(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getDouble(mapParamIndex(i));
	}

	//
	// Retrieves a double value from the specified parameter.
	//
	public double getDouble(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getDouble(parameterName);
	}

	//
	// Retrieves a float value from the specified parameter.
	//
	public float getFloat(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getFloat(mapParamIndex(i));
	}

	//
	// Retrieves a float value from the specified parameter.
	//
	public float getFloat(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getFloat(parameterName);
	}

	//
	// Retrieves an int value from the specified parameter.
	//
	public int getInt(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getInt(mapParamIndex(i));
	}

	//
	// Retrieves an int value from the specified parameter.
	//
	public int getInt(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getInt(parameterName);
	}

	//
	// Retrieves a long value from the specified parameter.
	//
	public long getLong(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getLong(mapParamIndex(i));
	}

	//
	// Retrieves a long value from the specified parameter.
	//
	public long getLong(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getLong(parameterName);
	}

	//
	// Retrieves an Object from the specified parameter.
	//
	public Object getObject(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getObject(mapParamIndex(i));
	}

	//
	// Retrieves an Object from the specified parameter. Not implemented
	// or supported.
	//
	public Object getObject(int i, Map map) throws SQLException {
		return null;
	}

	//
	// Retrieves an Object from the specified parameter.
	//
	public Object getObject(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getObject(parameterName);
	}

	//
	// Retrieves an Object from the specified parameter.
	//
	public Object getObject(String parameterName, Map map) throws SQLException {
		onCloseHook();
		return outParamRow.getObject(parameterName, map);
	}

	//
	// Retrieves a REF object from the specified parameter. Not implemented
	// or supported.
	//
	public Ref getRef(int i) throws SQLException {
		return null;
	}

	//
	// Retrieves a REF object from the specified parameter. Not implemented
	// or supported.
	//
	public Ref getRef(String parameterName) throws SQLException {
		return null;
	}

	//
	// Retrieves a short value from the specified parameter.
	//
	public short getShort(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getShort(mapParamIndex(i));
	}

	//
	// Retrieves a short value from the specified parameter.
	//
	public short getShort(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getShort(parameterName);
	}

	//
	// Retrieves a String value from the specified parameter.
	//
	public String getString(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getString((mapParamIndex(i)));
	}

	//
	// Retrieves a String value from the specified parameter.
	//
	public String getString(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getString(parameterName);
	}

	//
	// Retrieves a Time value from the specified parameter.
	//
	public Time getTime(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getTime(mapParamIndex(i));
	}

	//
	// Retrieves a Time value from the specified parameter.
	//
	public Time getTime(int i, Calendar cal) throws SQLException {
		onCloseHook();
		return outParamRow.getTime(mapParamIndex(i), cal);
	}

	//
	// Retrieves a Time value from the specified parameter.
	//
	public Time getTime(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getTime(parameterName);
	}

	//
	// Retrieves a Time value from the specified parameter.
	//
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		onCloseHook();
		return outParamRow.getTime(parameterName, cal);
	}

	//
	// Retrieves a Timestamp value from the specified parameter.
	//
	public Timestamp getTimestamp(int i) throws SQLException {
		onCloseHook();
		return outParamRow.getTimestamp(mapParamIndex(i));
	}

	//
	// Retrieves a Timestamp value from the specified parameter.
	//
	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		onCloseHook();
		return outParamRow.getTimestamp(mapParamIndex(i), cal);
	}

	//
	// Retrieves a Timestamp value from the specified parameter.
	//
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		onCloseHook();
		return outParamRow.getTimestamp(parameterName);
	}

	//
	// Retrieves a Timestamp value from the specified parameter.
	//
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		onCloseHook();
		return outParamRow.getTimestamp(parameterName, cal);
	}

	//
	// Retrieves a URL value from the specified parameter. Unsupported.
	//
	public URL getURL(int i) throws SQLException {
		return null;
	}

	//
	// Retrieves a URL value from the specified parameter. Unsupported.
	//
	public URL getURL(String parameterName) throws SQLException {
		return null;
	}
	
	/**
	 * Parses the CALL text locally when the server does not describe it. Scanning starts at offset
	 * 4, just past the four-character keyword, and only the space character counts as white space.
	 * Example: "CALL myproc(1, 'a', ?)" gives procName "MYPROC", setInt(1, 1), setString(2, "a"),
	 * paramIndexMap[0] = 2 and an unset parameter 3, so callParamCount ends at 3 and paramCount at
	 * 1.
	 */
	protected void parseCallText() throws SQLException {
		String text = super.sql.trim();
		
		int len = text.length();
		int head = 4;
		int tail = 0;

		char[] nameChars = new char[len];

		// Advance past any leading white space.
		while (head < len && text.charAt(head) == ' ') {
			head++;
		}

		// Get procedure name.
		tail = head;
		while (tail < len && text.charAt(tail) != ' '
				&& text.charAt(tail) != '(') {
			nameChars[tail - head] = text.charAt(tail++);
		}
		procName = new String(nameChars, 0, tail - head).toUpperCase();
		// Locate opening '('.
		while (tail < len && text.charAt(tail) != '(') {
			tail++;
		}
		// Steps past '('; without one, tail is already at the end and no arguments are parsed.
		if (tail < len)
			tail++;

		// Tokenize all the parameters.
		callParamCount = 0;
		while (tail < len && text.charAt(tail) != ')') {
			// Advance past any leading white space.
			while (tail < len && text.charAt(tail) == ' ') {
				tail++;
			}

			// Loop to the next token boundary.
			head = tail;
			boolean nextToken = false;
			boolean quotedString = false;
			while (tail < len) {
				switch (text.charAt(tail)) {
				case '\'':
					if (!quotedString
							|| (quotedString && text.charAt(tail + 1) == '\'')) {
						quotedString = true;
					} else {
						quotedString = false;
					}
					break;
				case ' ':
				case ',':
				case ')':
					if (!quotedString) {
						int len2 = tail - head;
						if (len2 > 0) {
							// Check for a quoted string.
							callParamCount++;
							// Quoted literals are bound without the quote at each end; '' yields
							// an empty string.
							if (text.charAt(head) == '\'') {
								char[] cBuf = new char[len2 - 2];
								text.getChars(head + 1, tail - 1, cBuf, 0);
								String str = new String(cBuf);
								setString(callParamCount, str);
							} else {
								char[] cBuf = new char[len2];
								text.getChars(head, tail, cBuf, 0);
								String str = new String(cBuf);
								// An unquoted token containing a period is bound as a BigDecimal;
								// any other unquoted token goes through Integer.parseInt, which
								// throws NumberFormatException for a non-numeric token.
								if (str.indexOf(".") != -1) {
									BigDecimal bd = new BigDecimal(str);
									setBigDecimal(callParamCount, bd);
								} else {
									int i = Integer.parseInt(str);
									setInt(callParamCount, i);
								}
							}

						}
						nextToken = true;
					}
					break;
				case '?':
					if (!quotedString) {
						// Records the zero-based position of this marker among all call arguments,
						// taken before callParamCount is incremented, so literal arguments ahead
						// of it are counted too.
						super.paramIndexMap[super.paramCount++] = callParamCount;
						callParamCount++;
						storeEmptyParameter(callParamCount);
						nextToken = true;
					}
					break;
				}
				if (nextToken == true) {
					break;
				}
				tail++;
			}
			// Advance past the token boundary.
			if (tail < len) {
				tail++;
			}
			// Advance past any following white space.
			while (tail < len && text.charAt(tail) == ' ') {
				tail++;
			}
			// Advance past comma.
			while (tail < len && text.charAt(tail) == ',') {
				tail++;
			}
		}

		if (connection.getTraceLevel() >= 5) {
			connection.logWithArgument("PARSEPROC ALL PARMS COUNT: " + callParamCount
					+ ", ? PARMS COUNT: " + super.paramCount, this);
		}

	}

	//
	// Registers the output parameters using the specified SQL type. The
	// length used as the permissible width of the field is derived from the
	// type, where applicable.
	//
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		if (connection.getTraceLevel() >= 2) {
			connection.logWithArgument("registerOutParameter(" + parameterIndex
					+ ", " + sqlType + ")", this);
		}

		// Default widths, passed on to the three-argument form. DATE 10 and TIME 8 match the
		// character forms yyyy-mm-dd and hh:mm:ss, and TIMESTAMP 26 the form with six fractional
		// digits. Types not listed get 0.
		int length = 0;
		switch (sqlType) {
		case Types.INTEGER:
			length = 4;
			break;

		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.BOOLEAN:
			length = 2;
			break;

		case Types.BIGINT:
			length = 8;
			break;

		case Types.REAL:
		case Types.FLOAT:
			length = 4;
			break;

		case Types.DOUBLE:
			length = 8;
			break;
		case Types.VARCHAR:
			length = 255;
			break;

		case Types.DATE:
			length = 10;
			break;
		case Types.TIME:
			length = 8;
			break;
		case Types.TIMESTAMP:
			length = 26;
			break;
		}
		registerOutParameter(parameterIndex, sqlType, length);
	}

	//
	// Registers the output parameters using the specified SQL type. Length is
	// used
	// as the permissible width of the field, where applicable.
	//
	public void registerOutParameter(int parameterIndex, int sqlType, int length)
			throws SQLException {

		if (connection.getTraceLevel() >= 2) {
			connection.logWithArgument("registerOutParameter(" + parameterIndex
					+ ", " + sqlType + ", " + length + ")", this);
		}

		// Fixed-width types override the caller's length, so registerOutParameter(1,
		// Types.INTEGER, 100) still stores 4. VARCHAR and unlisted types keep the caller's length,
		// which is how the 255 default from the two-argument form survives.
		switch (sqlType) {
		case Types.INTEGER:
			length = 4;
			break;

		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.BOOLEAN:
			length = 2;
			break;

		case Types.BIGINT:
			length = 8;
			break;

		case Types.REAL:
		case Types.FLOAT:
			length = 4;
			break;

		case Types.DOUBLE:
			length = 8;
			break;

		case Types.DATE:
			length = 10;
			break;
		case Types.TIME:
			length = 8;
			break;
		case Types.TIMESTAMP:
			length = 26;
			break;
		}

		// Create the parameter wrapper and store it
		// under its index.
		Db2Parameter parameter = new Db2Parameter(parameterIndex, sqlType,
				0, length, connection.ccsid, connection.platform);
		parameter.setOutputRegistered(true);
		storeParameter(parameterIndex, parameter);
		// Once set, every later execute reads an output row into outParamRow.
		outParamsRegistered = true;
	}

	//
	// Registers the output parameters using the specified SQL type name.
	// Not implemented or supported.
	//
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
	}

	//
	// Registers the output parameters using the specified SQL type. The
	// length used as the permissible width of the field is derived from the
	// type, where applicable.
	//
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		registerOutParameter(findColumnIndex(parameterName), sqlType);
	}

	//
	// Registers the output parameters using the specified SQL type. Length is
	// used
	// as the permissible width of the field, where applicable.
	//
	public void registerOutParameter(String parameterName, int sqlType,
			int length) throws SQLException {
		registerOutParameter(findColumnIndex(parameterName), sqlType, length);
	}

	//
	// Registers the output parameters using the specified SQL type name.
	// Not implemented or supported.
	//
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		// The name is still resolved, so an unknown name throws even though the target method does
		// nothing.
		registerOutParameter(findColumnIndex(parameterName), sqlType, typeName);
	}

	//
	// Sets the ASCII stream field for the specified parameter using the provide
	// length.
	//
	public void setAsciiStream(String parameterName, InputStream inputStream,
			int length) throws SQLException {
		// Named setters resolve the name against the described parameter columns and then bind by
		// that index.
		setAsciiStream(findColumnIndex(parameterName), inputStream, length);
	}

	//
	// Sets the BigDecimal field for the specified parameter.
	//
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		setBigDecimal(findColumnIndex(parameterName), x);
	}

	//
	// Sets the binary stream field for the specified parameter using the
	// provided length.
	//
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		setBinaryStream(findColumnIndex(parameterName), x, length);
	}

	//
	// Sets the boolean field for the specified parameter.
	//
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(findColumnIndex(parameterName), x);
	}

	//
	// Sets the byte field for the specified parameter.
	//
	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(findColumnIndex(parameterName), x);
	}

	//
	// Sets the byte array field for the specified parameter.
	//
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(findColumnIndex(parameterName), x);
	}

	//
	// Sets the character stream field for the specified parameter using the
	// provided length.
	//
	public void setCharacterStream(String parameterName, Reader x, int length)
			throws SQLException {
		setCharacterStream(findColumnIndex(parameterName), x, length);
	}

	//
	// Sets the Date field for the specified parameter.
	//
	public void setDate(String parameterName, Date x) throws SQLException {
		setDate(findColumnIndex(parameterName), x);
	}

	//
	// Sets the Date field for the specified parameter.
	//
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		setDate(findColumnIndex(parameterName), x, cal);

	}

	//
	// Sets the double field for the specified parameter.
	//
	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(findColumnIndex(parameterName), x);
	}

	//
	// Sets the float field for the specified parameter.
	//
	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(findColumnIndex(parameterName), x);
	}

	//
	// Sets the integer field for the specified parameter.
	//
	public void setInt(String parameterName, int x) throws SQLException {
		setInt(findColumnIndex(parameterName), x);
	}

	//
	// Sets the long field for the specified parameter.
	//
	public void setLong(String parameterName, long x) throws SQLException {
		setLong(findColumnIndex(parameterName), x);
	}

	//
	// Sets the field for the specified parameter to null.
	//
	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNull(findColumnIndex(parameterName), sqlType);
	}

	//
	// Sets the field for the specified parameter to null.
	//
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		setNull(findColumnIndex(parameterName), sqlType, typeName);
	}

	//
	// Sets the field for the specified parameter to an object.
	//
	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(findColumnIndex(parameterName), x);
	}

	//
	// Sets the field for the specified parameter to an object along with the
	// specified SQL type.
	//
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		setObject(findColumnIndex(parameterName), x, targetSqlType);
	}

	//
	// Sets the field for the specified parameter to an object along with the
	// specified SQL type and scale.
	//
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		setObject(findColumnIndex(parameterName), x, targetSqlType, scale);
	}

	//
	// Sets the short field for the specified parameter.
	//
	public void setShort(String parameterName, short x) throws SQLException {
		setShort(findColumnIndex(parameterName), x);
	}

	//
	// Sets the string field for the specified parameter.
	//
	public void setString(String parameterName, String x) throws SQLException {
		setString(findColumnIndex(parameterName), x);
	}

	//
	// Sets the time field for the specified parameter.
	//
	public void setTime(String parameterName, Time x) throws SQLException {
		setTime(findColumnIndex(parameterName), x);
	}

	//
	// Sets the time field for the specified parameter.
	//
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		setTime(findColumnIndex(parameterName), x, cal);
	}

	//
	// Sets the timestamp field for the specified parameter.
	//
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		setTimestamp(findColumnIndex(parameterName), x);
	}

	//
	// Sets the timestamp field for the specified parameter.
	//
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		setTimestamp(findColumnIndex(parameterName), x, cal);
	}

	//
	// Sets the URL field for the specified parameter. Not implemented or
	// supported.
	//
	public void setURL(String parameterName, URL val) throws SQLException {

	}

	//
	// Returns true if the previous getXXX() method retrieved a SQL NULL.
	//
	public boolean wasNull() throws SQLException {
		// Reports on the last out-parameter getter only, not on any returned result set.
		return outParamRow.wasNull();
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNString(String parameterName, String value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getNString(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getNString(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

}
