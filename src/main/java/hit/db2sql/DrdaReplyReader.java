/*
 * Decodes the server's reply stream for one statement and spreads the results over this reader's
 * fields and the shared statement and connection objects. readReply, readNextReply and
 * readBlockedReply reset the per-reply state and then walk the segments. For each object,
 * processDss reads a length and codepoint, waits until the payload is buffered and hands a bounded
 * sub-stream to the handler for that codepoint. Most handlers walk nested length/codepoint pairs
 * the same way and skip unknown ones by length minus four. Row data, external data and procedure
 * data too large for one segment continue in follow-on segments, each read from dataStream behind
 * a two-byte size header. Once the loop ends, any recorded error codepoint becomes an IOException.
 */
package hit.db2sql;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.xa.Xid;

/**
 * One instance is tied to one input stream and one statement. The public read methods are
 * synchronized, so two threads cannot parse replies on the same reader at the same time. Handlers
 * write straight into context and context.connection, so the order in which codepoints arrive
 * decides the state that later handlers see.
 */
public class DrdaReplyReader {
	protected byte[] buffer = null;
	/**
	 * Procedure parameter metadata, built by handleFdoDsc when a parameter descriptor group
	 * arrives.
	 */
	Db2ResultSetMetaData paramMetaData = null;
	/**
	 * FDODTA payload from handleFdoDsc, including bytes gathered from continuation segments. It is
	 * cleared at the start of each reply and exposed through getSpRowData.
	 */
	protected byte[] spRowData;
	/**
	 * Copied from the flagSend argument of readReplyWithFlags. handleFdoDsc passes its negation to
	 * each parameter ColumnDescriptor.
	 */
	protected boolean sendFlag = false;
	/**
	 * SQLCA values filled by parseSqlCard. sqlCode, sqlState, sqlErrorPos, sqlErrorMessage and
	 * sqlErrd1 to sqlErrd3 are reset at the start of each reply. The other error and warning
	 * fields keep their old values until a card with a non-null body arrives.
	 */
	protected int sqlCode;
	protected String sqlState;
	protected String sqlInfo;
	protected String sqlErrorPos;
	/**
	 * sqlErrd1 to sqlErrd6 are read little-endian when connection.platform is 3 and big-endian
	 * otherwise. getRowsAffected and getRowCount choose among them.
	 */
	protected int sqlErrd1;
	protected int sqlErrd2;
	protected int sqlErrd3;
	protected int sqlErrd4;
	protected int sqlErrd5;
	protected int sqlErrd6;
	/**
	 * The eleven warning bytes, each read as an unsigned value from 0 to 255.
	 */
	protected int sqlWarn0;
	protected int sqlWarn1;
	protected int sqlWarn2;
	protected int sqlWarn3;
	protected int sqlWarn4;
	protected int sqlWarn5;
	protected int sqlWarn6;
	protected int sqlWarn7;
	protected int sqlWarn8;
	protected int sqlWarn9;
	protected int sqlWarn10;
	/**
	 * Set only by handleCmdDone and cleared at the start of each reply.
	 */
	protected boolean dataReceived;
	/**
	 * Set to true when a reply starts. handleAck clears it, and handleSyncLog sets it again when
	 * the severity code is nonzero.
	 */
	protected boolean complete;
	/**
	 * Reset to an empty string for each reply. handleSyntaxError and handleParmValueError replace
	 * it, and severity, SYNERRCD and CODPNT values are appended to the end.
	 */
	protected String errorMessage;
	/**
	 * First byte of an SQLCARD. The value 255 means no SQLCA body follows.
	 */
	protected int cardFlag;
	protected int nullFlag;
	protected String serverName;
	protected String sqlErrorMessage;
	/**
	 * Holds either the XARETVAL integer or the SYNCTYPE byte, whichever handleXaReply read last.
	 */
	protected int xaReturnValue;
	protected int rsyncType;
	protected int uowState;
	protected Db2InputStream dataStream = null;
	protected Db2Statement context = null;
	/**
	 * Separate from the local variable of the same name in readReplyWithFlags. It is set through
	 * setChained, cleared by readNextReply, and cleared by handleQryDta once that method has dealt
	 * with a leading SQLCARD.
	 */
	private boolean chained = false;
	int columnCount;
	/**
	 * Checked once after the whole reply is read. errorCode keeps the codepoint that caused the
	 * first recorded error.
	 */
	boolean hasError;
	int errorCode;
	/**
	 * Starts at -1 for each reply. handleSpCursor raises it by one for each procedure cursor, and
	 * it indexes context.columnNames.
	 */
	int spCursorIndex;
	/**
	 * Map a descriptor-local type code to the base data type that was current when the code was
	 * defined. Both maps are cleared at the start of each descriptor parse.
	 */
	private Hashtable typeMap;
	/**
	 * Maps the same local type codes to their CCSID. The value 367 is stored as 1208.
	 */
	private Hashtable ccsidMap;
	/**
	 * The QRYATTUPD byte from the last open-query reply. The value 4 makes the current descriptor
	 * writable.
	 */
	protected int updateAttr;
	/**
	 * When true, handleQryDta stores the filled row buffer per procedure result set.
	 */
	protected boolean blockFetch;
	protected Db2Xid[] xids;
	/**
	 * Bytes consumed in the current segment, including its 6-byte header. readReplyWithFlags
	 * compares it with the segment length to decide whether processDss must run again.
	 */
	private int byteCounter;

	DrdaReplyReader(Db2InputStream dataStream, Db2Statement context) {
		this.dataStream = dataStream;
		this.context = context;
		typeMap = new Hashtable(20);
		ccsidMap = new Hashtable(20);
	}

	/**
	 * Splits on every delimiter, so n delimiters give n+1 pieces. Adjacent or trailing delimiters
	 * give empty pieces. Example: {1,255,2,255} with delimiter 255 gives a count of 3 and the
	 * pieces {1}, {2} and {}. An empty input gives one empty piece.
	 */
	public static byte[][] splitBytes(byte[] bArray, byte delim) {
		int count = 0;
		for (int i = 0; i < bArray.length; i++) {
			if (bArray[i] == delim) {
				count++;
			}
		}
		count++;
		byte[][] result = new byte[count][];
		int begin = 0;
		for (int i = 0; i < count; i++) {
			int end = begin;
			// The array-end check lets the last piece run to the end of the input. The begin index
			// past the final delimiter then yields an empty copy instead of failing.
			while (end != bArray.length && bArray[end] != delim) {
				end++;
			}
			result[i] = new byte[end - begin];
			System.arraycopy(bArray, begin, result[i], 0, result[i].length);
			begin = end + 1;
		}
		return result;
	}

	/**
	 * Marks the reply as not complete before parsing the acknowledgement's objects. A later
	 * sync-log object with a nonzero severity can set the flag again.
	 */
	public void handleAck(Db2InputStream stream) throws IOException {
		complete = false;
		parseDssObjects(stream);
	}

	public void handleNoOp(Db2InputStream stream) throws IOException {
	}

	public void handleObjects(Db2InputStream stream) throws IOException {
		parseDssObjects(stream);
	}

	/**
	 * Releases the server cursor only when the statement is closeable and the cursor number lies
	 * between 1 and 256. The statement is marked exhausted either way.
	 */
	public void handleCloseRs(Db2InputStream stream) throws IOException {
		if (context.closeable && context.cursor > 0
				&& context.cursor <= 256) {
			context.releaseCursor(context.cursor);
		}
		context.exhausted = true;
		context.hasOpenCursor = false;
		if (context.resultSetCount > 0) {
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("   rsCount   = " + context.resultSetCount);
				context.connection
						.logMessage("   rsOpened  = "
								+ (context.moreRowsFlags == null ? 0 : context.moreRowsFlags.length));
				context.connection
						.logMessage("   rsCurrent = " + context.resultSetIndex);
			}
		}
		// For procedure result sets, only the flag of the set being read is cleared, so the other
		// sets can still be fetched.
		if (context.resultSetCount > 0 && context.moreRowsFlags != null) {
			context.moreRowsFlags[context.resultSetIndex] = false;
			if (context.connection.getTraceLevel() >= 5) {
				context.connection.logMessage("   rsOpened["
						+ context.resultSetIndex + "] = false");
			}
		}
		// Any trailing objects, such as a severity code, are read with the error-reply walker.
		parseErrorRm(stream);
	}

	public void handleDataDone(Db2InputStream stream) throws IOException {
		parseDssObjects(stream);
	}

	/**
	 * Gathers one external-data object. For a procedure call, a fresh buffer is added to
	 * context.extDataList. Otherwise the data goes into context.fallbackBuffer, which is reused
	 * and overwritten from offset 0. An extLen of 0 means processDss saw no extended length, so
	 * the whole object is in this segment.
	 */
	public void readExtData(Db2InputStream stream, int extLen)
			throws IOException {
		if (context.isCall) {
			if (context.extDataList == null) {
				context.extDataList = new Vector();
			}
			if (extLen == 0) {
				extLen = stream.available();
			}
			byte[] cursorBuffer;
			int curPos;
			// With db2v81, one leading byte is consumed and left out of both the expected length
			// and the first copy. Example: extLen 40000 with 32753 bytes available gives a
			// 39999-byte buffer, 32752 bytes copied first, and 7247 bytes from continuation
			// segments.
			if (context.connection.db2v81) {
				extLen--;
				cursorBuffer = new byte[extLen];
				curPos = stream.available() - 1;
				stream.read();
			} else {
				cursorBuffer = new byte[extLen];
				curPos = stream.available();
			}
			// Rejects a first chunk that would not fit the buffer, or a negative count when the
			// segment is empty.
			if (curPos < 0 || curPos > extLen) {
				throw new IOException("Invalid EXTDTA length: " + extLen);
			}
			stream.readFully(cursorBuffer, 0, curPos);
			// the remaining bytes arrive in continuation segments
			while (curPos < extLen) {
				while (dataStream.available() < 2) {
					dataStream.fillBuffer(context);
				}
				// Each continuation segment starts with a two-byte size that counts the header
				// itself. 65535 is treated as 32767, so at most 32765 payload bytes follow.
				int nSize = dataStream.readUnsignedShort();
				if (nSize == 65535) {
					nSize = 32767;
				}
				nSize -= 2;
				// Stops before a segment could write past the end of cursorBuffer.
				if (nSize < 0 || nSize > extLen - curPos) {
					throw new IOException("Invalid EXTDTA segment length: "
							+ nSize);
				}
				while (dataStream.available() < nSize) {
					dataStream.fillBuffer(context);
				}
				dataStream.readFully(cursorBuffer, curPos, nSize);
				curPos += nSize;
			}
			context.extDataList.add(cursorBuffer);
			return;
		}
		int available = stream.available();
		if (extLen == 0) {
			extLen = available;
		}
		// The fallback buffer is grown to the full object length once, so the continuation reads
		// below copy into space that already exists.
		if (context.fallbackBuffer == null) {
			context.fallbackBuffer = new Db2InputStream(extLen);
		} else {
			context.fallbackBuffer.ensureCapacity(extLen);
		}
		stream.readFully(context.fallbackBuffer.buffer, 0, available);
		// limit counts the bytes filled so far and ends the continuation loop once it reaches
		// extLen.
		context.fallbackBuffer.limit = available;
		// the remaining bytes arrive in continuation segments
		while (context.fallbackBuffer.limit < extLen) {
			while (dataStream.available() < 2) {
				dataStream.fillBuffer(context);
			}
			int nSize = dataStream.readUnsignedShort();
			if (nSize == 65535) {
				nSize = 32767;
			}
			nSize -= 2;
			while (dataStream.available() < nSize) {
				dataStream.fillBuffer(context);
			}
			dataStream.readFully(context.fallbackBuffer.buffer,
					context.fallbackBuffer.limit, nSize);
			context.fallbackBuffer.limit += nSize;
		}
		if (context.connection.getTraceLevel() >= 5) {
			context.connection
					.logMessage("   EXTDTA DATA: " + available + " bytes");
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Walks one object's nested length/codepoint pairs until the sub-stream is empty. Each length
	 * counts its own four header bytes, so the payload is length minus four. Known codepoints
	 * store their values on the connection and log them. The rest are skipped by length, which
	 * keeps the walk aligned.
	 */
	private synchronized void parseDssObjects(Db2InputStream stream)
			throws IOException {
		while (true) {
			if (stream.available() <= 0) {
				break;
			}
			int length = stream.readUnsignedShort();
			int codePoint = stream.readUnsignedShort();
			switch (codePoint) {
			// The server version is parsed from the product id after its first three characters.
			// Integer.parseInt throws NumberFormatException if that part is not a plain integer.
			case 4398:
				context.connection.productId = stream.readString(
						context.connection.ccsidManager,
						length - 4);
				context.connection
						.logMessage("   PRDID: "
								+ context.connection.productId);
				context.connection.serverVersionNumber = Integer
						.parseInt(context.connection.productId
								.substring(3));
				context.connection
						.logMessage("   DBVER: "
								+ context.connection.serverVersionNumber);
				continue;
			case 4425:
				// The severity code payload is exactly two bytes. It gets its own stream so
				// handleSrvCod reads nothing beyond it.
				handleSrvCod(new Db2InputStream(stream.readBytes(2)));
				continue;
			case 8451:
				byte[] rdbintToken = stream.readBytes(length - 4);
				context.connection
						.logMessage("   RDBINTTKN: 0x"
								+ Db2Util.bytesToHexString(rdbintToken));
				continue;
			case 4461:
				context.connection.serverName = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   SRVNAM: "
								+ context.connection.serverName);
				continue;
			case 4446:
				context.connection.externalName = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   EXTNAM: "
								+ context.connection.externalName);
				continue;
			// Only CCSIDMBC sets a flag on the connection. The DBC and SBC values are only logged.
			case 4510:
				int ccsidMbcValue = stream.readUnsignedShort();
				context.connection
						.logMessage("   CCSIDMBC: " + ccsidMbcValue);
				context.connection.ccsidMbcReceived = true;
				continue;
			case 4509:
				int ccsidDbcValue = stream.readUnsignedShort();
				context.connection
						.logMessage("   CCSIDDBC: " + ccsidDbcValue);
				continue;
			case 4508:
				int ccsidSbcValue = stream.readUnsignedShort();
				context.connection
						.logMessage("   CCSIDSBC: " + ccsidSbcValue);
				continue;
			case 4435:
				context.connection.serverDiagnostic = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   SRVDGN: 0x"
								+ context.connection.serverDiagnostic);
				continue;
			case 4512:
				context.connection.serverUserId = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   USRID: "
								+ context.connection.serverUserId);
				continue;
			case 4442:
				context.connection.serverReleaseLevel = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   SRVRLSLV: "
								+ context.connection.serverReleaseLevel);
				continue;
			// The trimmed class name sets qdb2Server by exact match. A statement whose collection
			// id is non-null but blank then gets a default: "QAS" gets QGPL padded to 18
			// characters, and any other server type gets the connection's rdbName.
			case 4423:
				context.connection.serverType = stream
						.readString(
								context.connection.ccsidManager,
								length - 4).trim();
				context.connection.qdb2Server = context.connection.serverType
						.equals("QDB2");
				context.connection
						.logMessage("   SRVCLSNM: "
								+ context.connection.serverType);
				if (context.collectionId != null
						&& context.collectionId.trim().length() == 0) {
					if (context.connection.serverType
							.equals("QAS")) {
						context.collectionId = Db2Util.padRight("QGPL", 18);
					} else {
						context.collectionId = context.connection.rdbName;
					}
					context.connection
							.logMessage("USE DEFAULT COLLECTION ID: \""
									+ context.collectionId + "\"");
				}
				continue;
			// The single byte is both stored and appended to errorMessage, which handleSyntaxError
			// set just before.
			case 4426:
				context.connection.syntaxErrorCode = stream.read();
				context.connection
						.logMessage("   SYNERRCD: 0x"
								+ Db2Util
										.intToHex(context.connection.syntaxErrorCode));
				errorMessage = errorMessage
						+ " SYNERRCD: 0x"
						+ Db2Util
								.intToHex(context.connection.syntaxErrorCode)
						+ ".";
				continue;
			case 12:
				context.connection.errorCodepoint = stream
						.readUnsignedShort();
				context.connection
						.logMessage("   CODPNT: 0x"
								+ Db2Util
										.intToHex(context.connection.errorCodepoint));
				errorMessage = errorMessage
						+ " CODPNT: 0x"
						+ Db2Util
								.intToHex(context.connection.errorCodepoint)
						+ ".";
				continue;
			// The type definition name picks the platform: 1 to 5 for the five known names, -1 for
			// any other. Platform 3 later switches parseSqlCard and handleSpRsCount to
			// little-endian integer reads.
			case 47:
				String typeDefName = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   TYPDEFNAM: " + typeDefName);
				if (typeDefName.equals("QTDSQL370")) {
					context.connection.platform = 1;
				} else if (typeDefName.equals("QTDSQL400")) {
					context.connection.platform = 2;
				} else if (typeDefName.equals("QTDSQLX86")) {
					context.connection.platform = 3;
				} else if (typeDefName.equals("QTDSQLASC")) {
					context.connection.platform = 4;
				} else if (typeDefName.equals("QTDSQLVAX")) {
					context.connection.platform = 5;
				} else {
					context.connection.platform = -1;
				}
				continue;
			// Reads exactly three shorts whatever the stated length. The third, ccsidSbc, is the
			// code page later used to decode SQLCA strings.
			case 53:
				context.connection.ccsidSbcLength = stream
						.readUnsignedShort();
				context.connection.ccsidSbcCodepoint = stream
						.readUnsignedShort();
				context.connection.ccsidSbc = stream
						.readUnsignedShort();
				context.connection
						.logMessage("   TYPDEFOVR: "
								+ context.connection.ccsidSbcLength
								+ ", "
								+ context.connection.ccsidSbcCodepoint
								+ ", "
								+ context.connection.ccsidSbc
								+ ".");
				continue;
			case 4516:
				context.connection.securityCheckCode = stream.read();
				context.connection
						.logMessage("   SECCHKCD: 0x"
								+ Db2Util
										.intToHex(context.connection.securityCheckCode));
				continue;
			// The manager-level list holds 4-byte pairs of manager codepoint and level, counted
			// down from the payload length. Example: a length of 40 leaves 36 bytes, which is 9
			// pairs.
			case 5124:
				int len2 = length - 4;
				while (len2 > 0) {
					int codePoint2 = stream.readUnsignedShort();
					int ccsidResult = stream.readUnsignedShort();
					switch (codePoint2) {
					case 9223:
						context.connection.sqlamLevel = ccsidResult;
						context.connection
								.logMessage("   SQLAM: "
										+ context.connection.sqlamLevel);
						break;
					case 9231:
						context.connection.rdbLevel = ccsidResult;
						context.connection.logMessage("   RDB: "
								+ context.connection.rdbLevel);
						break;
					case 7169:
						context.connection.xaManagerLevel = ccsidResult;
						context.connection.logMessage("   XAMGR: "
								+ context.connection.xaManagerLevel);
						break;
					case 5312:
						context.connection.syncPointManagerLevel = ccsidResult;
						context.connection
								.logMessage("   SYNCPTMGR: "
										+ context.connection.syncPointManagerLevel);
						break;
					case 5313:
						context.connection.resyncManagerLevel = ccsidResult;
						context.connection
								.logMessage("   RSYNCMGR: "
										+ context.connection.resyncManagerLevel);
						break;
					case 5184:
						context.connection.securityManagerLevel = ccsidResult;
						context.connection.logMessage("   SECMGR: "
								+ context.connection.securityManagerLevel);
						break;
					case 5123:
						context.connection.agentLevel = ccsidResult;
						context.connection
								.logMessage("   AGENT: "
										+ context.connection.agentLevel);
						break;
					case 5236:
						context.connection.tcpipLevel = ccsidResult;
						context.connection
								.logMessage("   CMNTCPIP: "
										+ context.connection.tcpipLevel);
						break;
					case 5324:
						// A nonzero CCSIDMGR level also replaces ccsidManager, which changes how
						// every later string in this reply is decoded.
						context.connection.ccsidManagerLevel = ccsidResult;
						if (ccsidResult != 0) {
							context.connection.ccsidManager = ccsidResult;
						}
						context.connection
								.logMessage("   CCSIDMGR: "
										+ context.connection.ccsidManagerLevel);
						break;
					default:
						context.connection
								.logMessage("   IGNORED CODEPOINT: 0x"
										+ Db2Util.intToHex(codePoint2)
										+ ", value: " + ccsidResult);
						break;
					}
					len2 -= 4;
				}
				continue;
			case 8485:
				int pkgDftCst = stream.readUnsignedShort();
				context.connection
						.logMessage("   PKGDFTCST: 0x"
								+ Db2Util.intToHex(pkgDftCst));
				continue;
			case 8501:
				String crrtkn = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   CRRTKN: " + crrtkn);
				continue;
			case 8505:
				// The payload is copied into its own stream so handleResultSetCount can back up
				// over nested headers without touching the outer stream.
				handleResultSetCount(new Db2InputStream(stream
						.readBytes(length - 4)));
				continue;
			case 8464:
				context.connection.serverRdbName = stream
						.readString(
								context.connection.ccsidManager,
								length - 4);
				context.connection
						.logMessage("   RDBNAM: "
								+ context.connection.serverRdbName);
				continue;
			case 9294:
				handleSrvLst(new Db2InputStream(stream.readBytes(length - 4)));
				continue;
			default:
				context.connection
						.logMessage("   IGNORED FIELD CODEPOINT: 0x"
								+ Db2Util.intToHex(codePoint) + ", length: "
								+ length);
				stream.skipBytes(length - 4);
				continue;
			}
		}
	}

	public void handleErrorRm(Db2InputStream stream) throws IOException {
		parseErrorRm(stream);
	}

	/**
	 * Reads an open-query reply. For db2v81 procedure results, each such reply moves
	 * resultSetIndex forward; handleSpRsCount started it at -1, so the first reply lands on 0.
	 * Each set after the first gets a new 1000-byte row buffer, so its data is not appended to the
	 * buffer stored for the previous set.
	 */
	public void handleOpnQry(Db2InputStream stream) throws IOException {
		if (context.connection.db2v81) {
			if (context.resultSetCount > 0) {
				context.resultSetIndex++;
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("STATEMENT.rsCurrent = "
									+ (context.resultSetIndex + 1));
				}
				if (context.resultSetIndex > 0) {
					context.rowBuffer = new Db2InputStream(1000);
				}
			}
		}
		while (stream.available() > 0) {
			int codepointLength = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (codepoint == 4425) {
				Db2InputStream dataStream = new Db2InputStream(
						stream.readBytes(2));
				handleSrvCod(dataStream);
			} else if (codepoint == 8450) {
				// The query protocol type is only logged. Nothing here depends on it.
				int qryProcTyp = stream.readUnsignedShort();
				if (qryProcTyp == 9239) {
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("QRYPRCTYP = <Limited Block>");
					}
				} else if (qryProcTyp == 9240) {
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("QRYPRCTYP = <Fix Row>");
					}
				} else if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYPRCTYP = <"
									+ Db2Util.intToHex(qryProcTyp) + ">");
				}
			} else if (codepoint == 8521) {
				int qryAttScr = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYATTSCR = <"
									+ Db2Util.intToHex(qryAttScr) + ">");
				}
			} else if (codepoint == 8535) {
				int qryAttSns = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYATTSNS = <"	+ qryAttSns + "> (0-UNK 1-INSENS 2-SENS-STA 4-SENS-DYN)");
				}
			} else if (codepoint == 8528) {
				// Only the value 4 changes state: it makes the current descriptor writable when
				// one exists.
				updateAttr = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYATTUPD = <"	+ updateAttr + "> (0-UNK 1-RDO 2-DEL 4-UPD)");
				}
				if (updateAttr == 4 && context.currentDescriptor != null) {
					context.currentDescriptor.setWritable(true);
				}
			} else if (codepoint == 8539) {
				// For db2v81 procedure results, each set keeps its own instance id in resultBytes.
				// sectionKey takes only the first set's id, because the assignment is guarded by
				// index 0.
				if (context.connection.db2v81
						&& context.resultSetCount > 0) {
					context.resultBytes[context.resultSetIndex] = stream
							.readBytes(codepointLength - 4);
					if (context.resultSetIndex == 0) {
						context.sectionKey = context.resultBytes[context.resultSetIndex];
					}
				} else {
					context.sectionKey = stream.readBytes(codepointLength - 4);
				}
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYINSID = <"	+ 	Db2Util.bytesToHexString(context.sectionKey) 	+ ">");
				}
			} else if (codepoint == 8543) {
				int qryOptVal = stream.readInt();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("QRYOPTVAL = <"	+ qryOptVal + ">");
				}
			} else {
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("UNKNOWN OPNQRYRM Codepoint = <"
									+ Db2Util.intToHex(codepoint) + ">"
									+ " len = " + codepointLength);
				}
				stream.skipBytes(codepointLength - 4);
			}
		}
	}

	/**
	 * Scans the nested objects. Each one with codepoint 8467 is saved whole, header included, and
	 * counted as one result set.
	 */
	public void handleResultSetCount(Db2InputStream stream) throws IOException {
		int len;
		while (stream.available() > 0) {
			len = stream.readUnsignedShort();
			if (stream.readUnsignedShort() == 8467) {
				// Backs up over the four header bytes just read, so the saved packet of len bytes
				// starts with its own length and codepoint.
				stream.unread();
				stream.unread();
				stream.unread();
				stream.unread();
				byte[] data = stream.readBytes(len);
				context.savedPackets.addElement(data);
				context.resultSetCount++;
				if (context.connection.getTraceLevel() >= 3) {
					context.connection
							.logMessage("   RESULT SET COUNT: "
									+ context.resultSetCount);
				}
				continue;
			}
			stream.skipBytes(len - 4);
		}
	}

	/**
	 * Walks descriptor triplets. Each starts with a length byte, discarded here, and a type byte.
	 * Type 120 sets the current data type, 112 binds a local type code to it with a CCSID, 118
	 * with id 208 gives the per-column types and lengths for currentDescriptor, and 113 marks
	 * group identifiers. Callers must have set currentDescriptor through handleSqlDard or
	 * handleSpCursor first.
	 */
	public void readColumnMetadata(Db2InputStream stream) throws IOException {
		int datatype = 0;
		ccsidMap.clear();
		typeMap.clear();
		context.hasOpenCursor = true;
		while (true) {
			if (stream.available() <= 0) {
				break;
			}
			stream.read();
			int typeType = stream.read();
			Integer rowType;
			switch (typeType) {
			case 120:
				stream.skipBytes(4);
				int value = stream.read();
				// Only values from 2 to 73 or from 200 to 207 replace the current data type. Any
				// other value leaves the previous one in force for later 112 triplets.
				if ((value >= 2 && value <= 73) || (value >= 200 && value <= 207)) {
					datatype = value;
				}
				break;
			case 112:
				int typeCode = stream.read();
				stream.read();
				rowType = new Integer(typeCode);
				// The first definition of a local code wins. Both branches consume the same eight
				// bytes after the code, so the walk stays aligned when a code is repeated.
				if ((Integer) typeMap.get(rowType) == null) {
					typeMap.put(rowType, new Integer(datatype));
					stream.skipBytes(2);
					int ccsidValue = stream.readUnsignedShort();
					if (ccsidValue == 367) {
						ccsidValue = 1208;
					}
					ccsidMap.put(rowType, new Integer(ccsidValue));
					stream.skipBytes(4);
					context.connection
							.logMessage("MAP 0x"+ Db2Util.intToHex(typeCode)
									+ " to TYPE 0x"	+ Db2Util.intToHex(datatype)
									+ " CCSID "	+ ccsidValue);
				} else {
					stream.skipBytes(8);
				}
				break;
			case 118:
				int i = stream.read();
				if (i == 208) {
					columnCount = context.currentDescriptor.getColumnCount();
					if (context.connection.getTraceLevel() >= 3) {
						context.connection
								.logMessage("   COLUMNS: "
										+ columnCount);
					}
					for (int j = 1; j <= columnCount; j++) {
						ColumnDescriptor cd = context.currentDescriptor.getColumn(j);
						int type = stream.read();
						// Type codes unknown to Db2TypeMap are resolved through this descriptor's
						// local map, together with the CCSID bound to them.
						if (Db2TypeMap.findByTypeCode(type) == null) {
							Integer dType = ((Integer) typeMap.get(new Integer(
									type)));
							if (dType != null) {
								Integer ccsid = (Integer) ccsidMap
										.get(new Integer(type));
								if (ccsid != null) {
									cd.setCcsid(ccsid.intValue());
								}
								type = dType.intValue();
							}
						}
						int len = stream.readUnsignedShort();
						// A column without a CCSID gets the connection CCSID for types 32 to 37,
						// 48 to 53 and 60 to 65, and 0xffff for any other type. Example: type 50
						// takes the connection CCSID, and type 100 takes 0xffff.
						if (cd.getCcsid() == 0) {
							if (type < 48 || type > 53) {
								if ((type < 60 || type > 65)
										&& (type < 32 || type > 37)) {
									cd.setCcsid(0xffff);
								} else {
									cd.setCcsid(
											context.connection.ccsid);
								}
							} else {
								cd.setCcsid(context.connection.ccsid);
							}
						}
						// An existing LOB descriptor is rebuilt only when its ccsid field is zero.
						// lobColumnCount grows only when such a column turns out to be a LOB after
						// setDescriptor.
						if ((!Db2TypeMap.isLobType(type) && !cd.isLob())
								|| cd.ccsid == 0) {
							boolean _new = cd.ccsid == 0;
							cd.setDescriptor(type, len, true);
							context.currentDescriptor.setColumn(cd, j);
							if (_new && cd.isLob()) {
								context.currentDescriptor.lobColumnCount++;
							}
						}
						if (context.connection.getTraceLevel() >= 3) {
							context.connection
									.logMessage("   "
											+ cd.toString());
						}
						// every 84 columns a 3-byte continuation header follows
						if (j % 84 == 0 && j != columnCount) {
							stream.read();
							stream.read();
							stream.read();
						}
					}
				}
				// While procedure result sets are pending, each finished descriptor is appended to
				// context.descriptors in arrival order.
				if (context.resultSetCount > 0) {
					context.descriptors.addElement(context.currentDescriptor);
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("CACHED METADATA FOR SP CURSOR#"
										+ (spCursorIndex + 1));
					}
				}
				break;
			case 113:
				value = stream.read();
				// Value 224 is followed by two identifier/short pairs, and the first identifier 84
				// means each row carries an SQLCA. Value 240 has three more bytes, which are
				// skipped.
				if (value == 224) {
					int secondValue = stream.read();
					stream.readUnsignedShort();
					if (secondValue == 84) {
						if (context.connection.getTraceLevel() >= 5) {
							context.connection
									.logMessage("CA_IDEN m_bSqlCaGrp");
						}
						context.currentDescriptor.hasRowSqlca = true;
					}
					int thirdValue = stream.read();
					stream.readUnsignedShort();
					if (thirdValue == 208) {
						if (context.connection.getTraceLevel() >= 5) {
							context.connection
									.logMessage("GDA_IDEN");
						}
					}
				} else if (value == 240) {
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("RDT_IDEN");
					}
					stream.read();
					stream.read();
					stream.read();
				}
				break;
			}
		}
	}

	/**
	 * Appends one query-data object to context.rowBuffer. dataLen is the extended total from
	 * processDss, or 0 when the object fits in one segment, in which case no continuation is read.
	 */
	public void handleQryDta(Db2InputStream stream, int dataLen)
			throws IOException {
		if (context.connection.getTraceLevel() >= 5) {
			context.connection.logMessage("CODEPOINT: QRYDTA");
		}
		int currentLength = stream.available();
		// After setChained(true), a leading byte other than 255 is an SQLCARD. Any sqlCode other
		// than 0 or 445 ends the cursor without storing data. Otherwise a single 0xFF byte
		// replaces the consumed card, so the stored rows start with a null-card marker.
		if (chained) {
			cardFlag = stream.read();
			stream.unread();
			if (cardFlag != 255) {
				parseSqlCard(stream, true);
				if (sqlCode != 445 && sqlCode != 0) {
					context.exhausted = true;
					return;
				}
				stream.pushBack((byte) -1);
			}
			chained = false;
		}
		int ll = stream.available();
		context.rowBuffer.ensureCapacity(ll);
		// Appends after the bytes the buffer already holds, so several query-data objects for one
		// fetch build up in one buffer.
		stream.readFully(context.rowBuffer.buffer,
				context.rowBuffer.available(), ll);
		context.rowBuffer.limit += ll;
		if (currentLength < dataLen) {
			context.rowBuffer.ensureCapacity(dataLen - currentLength);
		}
		// Example: dataLen 50000 with 32753 bytes in this segment reads continuation segments
		// until 50000 bytes are counted. The first would give 32765 payload bytes and end the
		// loop.
		while (currentLength < dataLen) {
			while (dataStream.available() < 2) {
				dataStream.fillBuffer(context);
			}
			int nSize = dataStream.readUnsignedShort();
			if (nSize == 65535) {
				nSize = 32767;
			}
			nSize -= 2;
			while (dataStream.available() < nSize) {
				dataStream.fillBuffer(context);
			}
			dataStream.readFully(context.rowBuffer.buffer,
					context.rowBuffer.available(), nSize);
			context.rowBuffer.limit += nSize;
			currentLength += nSize;
		}
		context.hasOpenCursor = true;
		// Only for block fetches on db2v81 procedure results: the filled buffer is stored at the
		// current index, to be read later by result-set position.
		if (blockFetch) {
			if (context.connection.db2v81) {
				if (context.resultSetCount > 0) {
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("CACHED DATA FOR SP CURSOR #"
										+ (context.resultSetIndex + 1));
						context.connection
								.logMessage("               DATA LENGTH="
										+ currentLength);
					}
					context.resultBuffers[context.resultSetIndex] = context.rowBuffer;
				}
			}
		}
	}

	public void handleCmdDone(Db2InputStream stream) throws IOException {
		parseErrorRm(stream);
		dataReceived = true;
	}

	/**
	 * New lists for each reply, so the saved packets and cached descriptors belong only to this
	 * reply.
	 */
	public void handleBeginReply(Db2InputStream stream) throws IOException {
		context.savedPackets = new Vector();
		context.descriptors = new Vector();
		parseDssObjects(stream);
	}

	/**
	 * Reads one object from the current segment, waits until its payload is buffered, and
	 * dispatches on its codepoint. Only this method moves byteCounter forward.
	 */
	public void processDss() throws IOException {
		int dssLen = 0;
		try {
			if (context.connection.getTraceLevel() >= 5) {
				// At trace level 5, the header is read and then unread to peek at it, so the real
				// read below sees the same four bytes.
				dataStream.markPosition();
				int len = dataStream.readUnsignedShort();
				int codepoint = dataStream.readUnsignedShort();
				dataStream.unread();
				dataStream.unread();
				dataStream.unread();
				dataStream.unread();
				context.connection.logMessage("LENGTH: "
						+ len + " CODEPOINT: 0x" + Db2Util.intToHex(codepoint)
						+ " <" + Db2TypeMap.getDrdaCodepointName(codepoint) + ">");

			}
			int length = dataStream.readUnsignedShort();
			int codepoint = dataStream.readUnsignedShort();
			int buffLen;
			// A length of 32776 means a four-byte total follows. Totals above 32753 are capped to
			// what fits in this segment and passed as dssLen to the readers that follow
			// continuations. Example: a total of 50000 gives buffLen 32753, dssLen 50000 and a
			// byteCounter gain of 4 + 32757.
			if (length == 32776) {
				buffLen = dataStream.readInt();
				byteCounter += 4;
				if (buffLen > 32753) {
					dssLen = buffLen;
					buffLen = 32753;
				}
			} else {
				buffLen = length - 4;
			}
			byteCounter += buffLen + 4;
			while (dataStream.available() < buffLen) {
				dataStream.fillBuffer(context);
			}
			context.connection.logMessage("LEN-4: " + buffLen
					+ " CODEPOINT: 0x" + Db2Util.intToHex(codepoint) + " <"
					+ Db2TypeMap.getDrdaCodepointName(codepoint) + ">");
			Db2InputStream stream = new Db2InputStream(dataStream, buffLen);
			switch (codepoint) {
			case 4207:
				handleSrvDiag(stream);
				break;
			case 4633:
				handleSyncLog(stream);
				break;
			case 5228:
				readExtData(stream, dssLen);
				break;
			case 8721:
				handleCmdDone(stream);
				break;
			case 9235:
				handleFdoDsc(stream);
				break;
			case 8705:
				handleAck(stream);
				break;
			case 4684:
				handleSyntaxError(stream);
				// Only the first recorded error keeps its codepoint. A later syntax error leaves
				// errorCode as it was.
				if (!hasError) {
					hasError = true;
					errorCode = 4684;
				}
				break;
			case 5187:
				handleDataDone(stream);
				context.connection
						.logMessage("hostSqlAm: "
								+ context.connection.sqlamLevel);
				// quoteSqlId holds only when sqlamLevel is exactly 6 and the connection is neither
				// isUnixLike nor isSolaris. db2v81 is only ever set to true here, never cleared.
				context.connection.quoteSqlId = context.connection.sqlamLevel == 6
						&& !context.connection
								.isUnixLike()
						&& !context.connection
								.isSolaris();
				context.connection
						.logMessage("DDM6ORABOVE: "
								+ context.connection.quoteSqlId);
				if (context.connection.sqlamLevel >= 7
						&& (context.connection.serverReleaseLevel
								.trim().startsWith("DSN08") || context.connection.serverReleaseLevel
								.trim().startsWith("SQL08"))) {
					context.connection.db2v81 = true;
				}
				context.connection
						.logMessage("DB2V81: "
								+ context.connection.db2v81);
				break;
			case 8712:
				handleObjects(stream);
				break;
			case 8715:
				handleCloseRs(stream);
				break;
			case 8722:
				handleErrorRm(stream);
				break;
			case 5292:
				handleNoOp(stream);
				break;
			case 4717:
				handleRsyncCtl(stream);
				break;
			case 4690:
				handleParmValueError(stream);
				// A parameter-value reply counts as an error only when the severity code is above
				// 4.
				if (context.connection.severityCode > 4) {
					hasError = true;
					errorCode = codepoint;
				}
				break;
			case 8709:
				handleOpnQry(stream);
				break;
			// These two codepoints are accepted and their content is not read.
			case 8716:
			case 8728:
				break;
			case 9230:
				handleSpRsCount(stream);
				break;
			case 9233:
				handleSqlDard(stream);
				break;
			case 9227:
				handleSpCursor(stream);
				break;
			case 9224:
				parseSqlCard(stream, false);
				// These two SQL codes clear any error recorded earlier in the reply, so
				// readReplyWithFlags does not throw for them.
				if (sqlCode == -805 || sqlCode == -84) {
					hasError = false;
				}
				break;
			case 9242:
				readColumnMetadata(stream);
				break;
			case 4680:
				handleXaReply(stream);
				break;
			case 9243:
				handleQryDta(stream, dssLen);
				break;
			case 8729:
				handleBeginReply(stream);
				break;
			case 4425:
				handleSrvCod(stream);
				break;
			case 4688:
				parseErrorRm(stream);
				break;
			// Unknown objects are walked as error replies, so their severity code still decides
			// whether the reply fails.
			default:
				context.connection
						.logMessage("UNKNOWN CODEPOINT: 0x"
								+ Db2Util.intToHex(codepoint) + ", length: "
								+ buffLen);
				parseErrorRm(stream);
				if (context.connection.severityCode > 4) {
					hasError = true;
					errorCode = codepoint;
				}
				break;
			}
		} finally {
			Object obj = null;
		}
	}

	/**
	 * The count comes from the second error field when qdb2Server or isAix() holds, and from the
	 * first otherwise.
	 */
	public int getRowsAffected() {
		if (context.connection.qdb2Server
				|| context.connection.isAix()) {
			return sqlErrd2;
		}
		return sqlErrd1;
	}

	public int getRowCount() {
		return sqlErrd3;
	}

	/**
	 * A sync-log object with a nonzero severity code marks the reply complete again, undoing the
	 * clear done by handleAck.
	 */
	public void handleSyncLog(Db2InputStream stream) throws IOException {
		parseDssObjects(stream);
		if (context.connection.severityCode != 0) {
			complete = true;
		}
	}

	/**
	 * Reads an SQLCARD. After a non-null flag come the code, a 5-character state, an 8-character
	 * position and a second null flag. If that flag is not 255, the server name, six error ints,
	 * eleven warning bytes and two length-prefixed message tokens follow. For db2v81, the server
	 * name comes after the warnings with its own length, and trailing bytes are consumed at the
	 * end. flag is true when the card leads row data.
	 */
	public synchronized void parseSqlCard(Db2InputStream stream, boolean flag)
			throws IOException {
		int sqlCodeCopy = 0;
		// Stays "00000" for a null card, which steers the trailing-byte choice below toward
		// consuming bytes.
		String sqlStateCopy = "00000";
		int sqlCodeCopy2 = 0;
		String sqlStateCopy2 = null;
		String sqlMessageCopy = null;
		if (context.connection.getTraceLevel() >= 5) {
			context.connection.logMessage("CODEPOINT: SQLCARD");
		}
		cardFlag = stream.read();
		if (cardFlag != 255) {
			if (context.connection.platform == 3) {
				sqlCodeCopy = stream.readIntLE();
			} else {
				sqlCodeCopy = stream.readInt();
			}
			// On a QDB2 server, codes -518 and -514 keep the previous code, state and message.
			// These are restored at the end when the previous code was nonzero.
			if (sqlCodeCopy == -518 || sqlCodeCopy == -514) {
				if (context.connection.isQdb2Server()) {
					sqlCodeCopy2 = sqlCode;
					sqlStateCopy2 = sqlState;
					sqlMessageCopy = sqlErrorMessage;
				}
			}
			sqlCode = sqlCodeCopy;
			sqlState = stream.readString(
					context.connection.ccsidSbc, 5);
			sqlStateCopy = sqlState;
			sqlErrorPos = stream.readString(
					context.connection.ccsidSbc, 8);
			nullFlag = stream.read();
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("   sqlCode  = "
								+ sqlCode
								+ " \""
								+ Db2Util
										.sqlCodeMessage(sqlCode)
								+ "\"");
				context.connection
						.logMessage("   sqlState = \""
								+ sqlState + "\"");
				context.connection
						.logMessage("   sqlErrP  = \""
								+ sqlErrorPos + "\"");
			}
			if (nullFlag != 255) {
				if (!context.connection.db2v81) {
					serverName = stream
							.readString(
									context.connection.ccsidSbc,
									18);
				}
				if (context.connection.platform == 3) {
					sqlErrd1 = stream.readIntLE();
					sqlErrd2 = stream.readIntLE();
					sqlErrd3 = stream.readIntLE();
					sqlErrd4 = stream.readIntLE();
					sqlErrd5 = stream.readIntLE();
					sqlErrd6 = stream.readIntLE();
				} else {
					sqlErrd1 = stream.readInt();
					sqlErrd2 = stream.readInt();
					sqlErrd3 = stream.readInt();
					sqlErrd4 = stream.readInt();
					sqlErrd5 = stream.readInt();
					sqlErrd6 = stream.readInt();
				}
				sqlWarn0 = stream.read();
				sqlWarn1 = stream.read();
				sqlWarn2 = stream.read();
				sqlWarn3 = stream.read();
				sqlWarn4 = stream.read();
				sqlWarn5 = stream.read();
				sqlWarn6 = stream.read();
				sqlWarn7 = stream.read();
				sqlWarn8 = stream.read();
				sqlWarn9 = stream.read();
				sqlWarn10 = stream.read();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   warnings  = " + sqlWarn0 + "-"
									+ sqlWarn1 + "-" + sqlWarn2 + "-" + sqlWarn3
									+ "-" + sqlWarn4 + "-" + sqlWarn5 + "-"
									+ sqlWarn6 + "-" + sqlWarn7 + "-" + sqlWarn8
									+ "-" + sqlWarn9 + "-" + sqlWarn10);
				}
				if (context.connection.db2v81) {
					int nTokenLen = stream.readUnsignedShort();
					serverName = stream.readString(
							context.connection.ccsidSbc,
							nTokenLen);
				}
				// Both tokens are decoded with ccsidSbc, and a non-empty second token replaces the
				// first in sqlErrorMessage. bTokenLen2 ends up holding the last non-empty token
				// read.
				byte[] bTokenLen2 = null;
				int nTokenLen2 = stream.readUnsignedShort();
				if (nTokenLen2 > 0) {
					bTokenLen2 = stream.readBytes(nTokenLen2);
					sqlErrorMessage = CharsetUtil
							.decode(
									context.connection.ccsidSbc,
									bTokenLen2);
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("1 sqlErrM_S = \""
										+ sqlErrorMessage + "\"");
					}
				}
				nTokenLen2 = stream.readUnsignedShort();
				if (nTokenLen2 > 0) {
					bTokenLen2 = stream.readBytes(nTokenLen2);
					sqlErrorMessage = CharsetUtil
							.decode(
									context.connection.ccsidSbc,
									bTokenLen2);
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("2 sqlErrM_S = \""
										+ sqlErrorMessage + "\"");
					}
				}
				// -727: the message tokens carry the original error, separated by 0xFF
				if (sqlCodeCopy == -727 && bTokenLen2 != null) {
					byte[][] subarrays = splitBytes(bTokenLen2, (byte) 255);
					Integer.parseInt(CharsetUtil
							.decode(
									context.connection.ccsidSbc,
									subarrays[0]));

					// Pieces 1, 2 and 3 become the reported code, state and message, replacing the
					// values read from the card header.
					sqlCode = Integer
							.parseInt(CharsetUtil
									.decode(
											context.connection.ccsidSbc,
											subarrays[1]));

					sqlState = CharsetUtil
							.decode(
									context.connection.ccsidSbc,
									subarrays[2]);
					sqlErrorMessage = CharsetUtil
							.decode(
									context.connection.ccsidSbc,
									subarrays[3]);
				}
				// On db2v81, an empty second token is followed by one more byte, which is consumed
				// here.
				if (context.connection.db2v81) {
					if (nTokenLen2 == 0) {
						stream.readByte();
					}
				}
			}
		}
		if (sqlCodeCopy2 != 0) {
			sqlCode = sqlCodeCopy2;
			sqlState = sqlStateCopy2;
			sqlErrorMessage = sqlMessageCopy;
		}
		// Consumes the bytes that close the card on db2v81, choosing by peeking the next byte: a
		// lone 0xFF is skipped; nothing is consumed for a row-leading card with code 0 and a
		// non-00000 state; one byte for a nonzero code; a 13-byte block, a length-prefixed block
		// and 4 bytes on QDB2 V81 servers; otherwise 19 bytes when that many remain.
		if (context.connection.db2v81) {
			int available = stream.available();
			nullFlag = 0;
			if (available > 0) {
				nullFlag = stream.read();
				stream.unread();
			}
			if (available > 0 && nullFlag == 255) {
				stream.skipBytes(1);
			} else if (context.connection.db2v81 && flag
					&& sqlCodeCopy == 0 && !sqlStateCopy.equals("00000")) {
				// nothing more to consume
			} else if (sqlCodeCopy != 0 && available > 0) {
				stream.readBytes(1);
			} else if (context.connection.isQdb2V81()
					&& available >= 19) {
				stream.readBytes(13);
				int len = stream.readUnsignedShort();
				if (len > 0) {
					stream.readBytes(len);
				}
				stream.readBytes(4);
			} else if (available >= 19) {
				stream.readBytes(19);
			}
		}
	}

	/**
	 * Each procedure cursor reply moves spCursorIndex forward from -1 and builds that cursor's
	 * result metadata. The cursor name comes from the names handleSpRsCount collected, at the same
	 * index.
	 */
	public void handleSpCursor(Db2InputStream stream) throws IOException {
		spCursorIndex++;
		if (context.connection.getTraceLevel() >= 5) {
			context.connection
					.logMessage("      PROCESSING SP CURSOR# "
							+ (spCursorIndex + 1));
		}
		if (context.connection.db2v81) {
			stream.readByte();
		}
		context.currentDescriptor = new Db2ResultSetMetaData(
				context.connection, stream, true);
		columnCount = context.currentDescriptor.getColumnCount();
		if (context.columnNames != null) {
			context.currentDescriptor.cursorName = context.columnNames[spCursorIndex];
		}
	}

	/**
	 * A descriptor always follows the SQLCARD. With forceCursor set and either a current
	 * descriptor or a db2v81 non-query, it describes parameters: it goes to context.descriptor,
	 * every column is made nullable, and an empty list becomes null. Otherwise it becomes the
	 * result-set descriptor.
	 */
	public void handleSqlDard(Db2InputStream stream) throws IOException {
		context.connection.logMessage("Codepoint: SQLDARD");
		parseSqlCard(stream, false);
		if (context.forceCursor
				&& (context.currentDescriptor != null || (context.connection.db2v81 && !context.isQuery))) {
			context.descriptor = new Db2ResultSetMetaData(
					context.connection, stream);
			if (context.connection.getTraceLevel() >= 3) {
				context.connection
						.logMessage("PARAMETERS METADATA - COLUMNS: "
								+ context.descriptor.getColumnCount());
			}
			for (int i = 1; i <= context.descriptor.getColumnCount(); i++) {
				ColumnDescriptor cd = context.descriptor.getColumn(i);
				cd.nullable = true;
				if (context.connection.getTraceLevel() >= 3) {
					context.connection.logMessage("   "
							+ cd.toString());
				}
			}
			if (context.descriptor.getColumnCount() == 0) {
				context.descriptor = null;
			}
		} else {
			context.currentDescriptor = new Db2ResultSetMetaData(
					context.connection, stream);
			columnCount = context.currentDescriptor.getColumnCount();
			if (context.connection.getTraceLevel() >= 3) {
				context.connection
						.logMessage("RESULT SET METADATA - COLUMNS: "
								+ columnCount);
			}
		}
	}

	/**
	 * Reads procedure parameter metadata and then the parameter data that follows in the same
	 * object. The descriptor walk is bounded by the inner length of the codepoint-16 part.
	 * Triplets work as in readColumnMetadata, but new column descriptors are built here, named by
	 * their 1-based position.
	 */
	public void handleFdoDsc(Db2InputStream stream) throws IOException {
		int datatype = 0;
		ccsidMap.clear();
		typeMap.clear();
		int length = stream.readUnsignedShort();
		int codepoint = stream.readUnsignedShort();
		int tmpPosition = stream.getPosition() + length - 4;
		if (codepoint == 16) {
			if (context.connection.getTraceLevel() >= 5) {
				context.connection.logMessage("   CODEPOINT: FDODSC");
			}
			while (tmpPosition > stream.getPosition()) {
				Integer rowType;
				int intValue = stream.read();
				int typeType = stream.read();
				switch (typeType) {
				case 120: {
					stream.skipBytes(4);
					int value = stream.read();
					if ((value >= 2 && value <= 73) || (value >= 200 && value <= 207)) {
						datatype = value;
					}
					break;
				}
				case 112:
					int typeCode = stream.read();
					stream.read();
					rowType = new Integer(typeCode);
					if ((Integer) typeMap.get(rowType) == null) {
						typeMap.put(rowType, new Integer(datatype));
						stream.skipBytes(2);
						int bGroup = stream.readUnsignedShort();
						if (bGroup == 367) {
							bGroup = 1208;
						}
						ccsidMap.put(rowType, new Integer(bGroup));
						stream.skipBytes(4);
						context.connection
								.logMessage("MAP 0x"
										+ Db2Util.intToHex(typeCode)
										+ " to TYPE 0x"
										+ Db2Util
												.intToHex(datatype)
										+ " CCSID " + bGroup);

					} else {
						stream.skipBytes(8);
					}
					break;
				case 118:
					// The triplet length counts a 3-byte header plus 3 bytes per column, that is
					// one type byte and a two-byte length. Example: a length of 30 gives 30 / 3 -
					// 1 = 9 columns.
					intValue /= 3;
					intValue--;
					int i = stream.read();
					if (i == 208) {
						if (context.connection.getTraceLevel() >= 3) {
							context.connection
									.logMessage("SP PARAMETERS METADATA");
						}
						paramMetaData = new Db2ResultSetMetaData(
								context.connection, 256);
						int j = 1;
						int bGroup;
						for (int vCount = 0; vCount < intValue; vCount++) {
							int ccsidValue = 0;
							int value = stream.read();
							int type = stream.readUnsignedShort();
							Object[] vector = Db2TypeMap.findByTypeCode(value);
							if (vector == null) {
								Integer dType = ((Integer) typeMap.get(new Integer(
										value)));
								if (dType != null) {
									Integer ccsid = (Integer) ccsidMap
											.get(new Integer(value));
									if (ccsid != null) {
										ccsidValue = ccsid.intValue();
									}
									value = dType.intValue();
									vector = Db2TypeMap.findByTypeCode(value);
								}
							}
							// Same default as for result columns: the connection CCSID for types
							// 32 to 37, 48 to 53 and 60 to 65, and 0xffff for any other type.
							if (ccsidValue == 0) {
								if (value < 48 || value > 53) {
									if ((value < 60 || value > 65)
											&& (value < 32 || value > 37)) {
										ccsidValue = 0xffff;
									} else {
										ccsidValue = context.connection.ccsid;
									}
								} else {
									ccsidValue = context.connection.ccsid;
								}
							}
							ColumnDescriptor colData = new ColumnDescriptor(
									String.valueOf(j), "",
									Db2TypeMap.getCodepoint(vector), type, 0,
									0, 0, ccsidValue, !sendFlag,
									context.connection.platform,
									context.connection.ccsidSbc);
							paramMetaData.addColumn(colData);
							if (context.connection.getTraceLevel() >= 3) {
								context.connection
										.logMessage("   "
												+ colData.toString());
							}
							// every 84 columns a continuation header may follow
							if (j % 84 == 0) {
								bGroup = stream.read();
								if (stream.read() == 127) {
									intValue += bGroup / 3 - 1;
									stream.read();
									if (context.connection.getTraceLevel() >= 5) {
										context.connection
												.logMessage("REMOVED 3 CPT BYTES, COLUMNS COUNT="
														+ intValue);
									}
								} else {
									stream.unread();
									stream.unread();
								}
							}
							j++;
						}
					}
					break;
				case 113:
					int value = stream.read();
					if (value == 224) {
						int secondValue = stream.read();
						stream.readUnsignedShort();
						if (secondValue == 84) {
							paramMetaData.hasRowSqlca = true;
							if (context.connection.getTraceLevel() >= 5) {
								context.connection
										.logMessage("sp CA_IDEN m_bSqlCaGrp");
							}
						}
						int thirdValue = stream.read();
						stream.readUnsignedShort();
						if (thirdValue == 208) {
							if (context.connection.getTraceLevel() >= 5) {
								context.connection
										.logMessage("sp GDA_IDEN");
							}
						}
					} else if (value == 240) {
						if (context.connection.getTraceLevel() >= 5) {
							context.connection
									.logMessage("sp RDT_IDEN");
						}
						stream.read();
						stream.read();
						stream.read();
					}
					break;
				}
			}
		}
		// The data part gets its own header. A length of 32776 is replaced by the following
		// four-byte total plus 8, covering the length, codepoint and total fields.
		int tStart = stream.getPosition();
		int tLength = stream.readUnsignedShort();
		int tCodepoint = stream.readUnsignedShort();
		if (tCodepoint == 5242) {
			if (tLength == 32776) {
				tLength = stream.readInt() + 8;
			}
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("   CODEPOINT: FDODTA, nTotSize: " + tLength);
			}
			// When chained, a leading card is parsed and then one more byte is skipped. On QDB2
			// V81 servers, one byte is put back before that skip.
			if (chained) {
				cardFlag = stream.read();
				if (cardFlag != 255) {
					stream.unread();
					parseSqlCard(stream, true);
					if (context.connection.isQdb2V81()) {
						stream.unread();
					}
				}
				stream.skipBytes(1);
			}
			// The payload length is the total minus every byte read since the data header began.
			// Example: an extended total of 40000 becomes 40008, less 8 bytes of header, so 40000
			// bytes are expected.
			int dataLen = tLength - (stream.getPosition() - tStart);
			if (dataLen < 0) {
				throw new IOException("Invalid FDODTA length: " + tLength);
			}
			spRowData = new byte[dataLen];
			int ll = stream.available();
			// Copies at most the payload from this segment. The rest arrives in continuation
			// segments, each checked against the space left in spRowData.
			if (ll > dataLen) {
				ll = dataLen;
			}
			stream.readFully(spRowData, 0, ll);
			int tmpPos = ll;
			while (tmpPos < dataLen) {
				while (dataStream.available() < 2) {
					dataStream.fillBuffer(context);
				}
				int nSize = dataStream.readUnsignedShort();
				if (nSize == 65535) {
					nSize = 32767;
				}
				nSize -= 2;
				if (nSize < 0 || nSize > dataLen - tmpPos) {
					throw new IOException("Invalid FDODTA segment length: "
							+ nSize);
				}
				while (dataStream.available() < nSize) {
					dataStream.fillBuffer(context);
				}
				dataStream.readFully(spRowData, tmpPos, nSize);
				tmpPos += nSize;
			}
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("FDODTA ("
								+ "0x"
								+ Db2Util.intToHex(tCodepoint) + ") SP DATA byte count: "
								+ spRowData.length);
			}
		}
	}

	/**
	 * Walks an error or command reply's nested codepoints. Only SRVDGN and CODPNT are stored on
	 * the connection, and the severity code goes through handleSrvCod. RDBNAM and PRCCNVCD are
	 * only read and logged, and anything else is skipped by length.
	 */
	public void parseErrorRm(Db2InputStream stream) throws IOException {
		while (stream.available() > 0) {
			int codepointLength = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (codepoint == 4425) {
				Db2InputStream dataStream = new Db2InputStream(
						stream.readBytes(2));
				handleSrvCod(dataStream);
			} else if (codepoint == 8464) {
				if (codepointLength > 0) {
					String rdb = stream
							.readString(
									context.connection.ccsidManager,
									codepointLength - 4);
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("   RDBNAM: " + rdb);
					}
				}
			} else if (codepoint == 4435) {
				if (codepointLength > 0) {
					context.connection.serverDiagnostic = stream
							.readString(
									context.connection.ccsidManager,
									codepointLength - 4);
					if (context.connection.getTraceLevel() >= 5) {
						context.connection
								.logMessage("   SRVDGN: "
										+ context.connection.serverDiagnostic);
					}
				}
			} else if (codepoint == 12) {
				context.connection.errorCodepoint = stream
						.readUnsignedShort();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   CODPNT: 0x"
									+ Db2Util
											.intToHex(context.connection.errorCodepoint));
				}
			} else if (codepoint == 4415) {
				int prc = stream.read();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   PRCCNVCD: 0x"
									+ Db2Util.intToHex(prc));
				}
			} else {
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   IGNORED SQLERRRM codepoint: 0x"
									+ Db2Util.intToHex(codepoint)
									+ ", length: " + codepointLength);
				}
				stream.skipBytes(codepointLength - 4);
			}
		}
	}

	/**
	 * Sets up procedure result-set tracking. Every set starts with its more-rows flag true, db2v81
	 * adds an empty buffer and an id slot per set, and resultSetIndex starts at -1 so the first
	 * open-query reply moves it to 0. The count is little-endian only for db2v81 on platform 3.
	 */
	public void handleSpRsCount(Db2InputStream stream) throws IOException {
		int resultSetCount;
		if (context.connection.db2v81
				&& context.connection.platform == 3) {
			resultSetCount = stream.readUnsignedShortLE();
		} else {
			resultSetCount = stream.readUnsignedShort();
		}
		if (context.connection.getTraceLevel() >= 3) {
			context.connection
					.logMessage("RESULT SETS COUNT: " + resultSetCount);
		}
		context.moreRowsFlags = new boolean[resultSetCount];
		for (int i = 0; i < resultSetCount; i++) {
			context.moreRowsFlags[i] = true;
		}
		context.columnNames = new String[resultSetCount];
		if (context.connection.db2v81) {
			context.resultBuffers = new Db2InputStream[resultSetCount];
			context.resultBytes = new byte[resultSetCount][];
			for (int i = 0; i < resultSetCount; i++) {
				context.resultBuffers[i] = new Db2InputStream(0);
			}
		}
		context.resultSetIndex = -1;
		for (int i = 0; i < resultSetCount; i++) {
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			int tFlag = stream.readUnsignedShort();
			// On NT, a zero name length ends the loop, leaving the remaining cursor names null.
			if (tFlag == 0 && context.connection.isNt()) {
				break;
			}
			context.columnNames[i] = stream.readString(
					context.connection.ccsidSbc, tFlag)
					.trim();
			if (context.connection.getTraceLevel() >= 3) {
				context.connection
						.logMessage("SP RS CURSOR NAME: "
								+ context.columnNames[i]);
			}
			stream.readUnsignedShort();
			stream.readUnsignedShort();
		}
	}

	/**
	 * Only the first severity code of a reply is kept, because readReplyWithFlags resets it to 0.
	 * Later codes are skipped so their two bytes are still consumed.
	 */
	public void handleSrvCod(Db2InputStream stream) throws IOException {
		if (context.connection.severityCode == 0) {
			context.connection.severityCode = stream.readUnsignedShort();
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("   SRVCOD: "
								+ context.connection.severityCode);
			}
			errorMessage = errorMessage + " SEVERITY CODE: "
					+ context.connection.severityCode + ".";
		} else {
			stream.skipBytes(2);
		}
	}

	/**
	 * Rebuilds the alternate-server list from a server-list object. Each entry has two
	 * sub-objects, a priority and a 6-byte address whose last two bytes are the port. The list
	 * stores {address, port, priority} strings. Entries matching the current socket's host and
	 * port are left out.
	 */
	public void handleSrvLst(Db2InputStream stream) throws IOException {
		context.connection.logMessage("   SRVLST:");
		String origHost = context.connection.socket
				.getInetAddress().getHostAddress();
		int origPort = context.connection.socket.getPort();
		stream.readUnsignedShort();
		stream.readUnsignedShort();
		int count = stream.readUnsignedShort();
		context.connection
				.logMessage("      SRVLCNT: " + count);
		stream.readUnsignedShort();
		stream.readUnsignedShort();
		context.connection.alternateServerList = new ArrayList();
		for (int i = 0; i < count; i++) {
			int priority = 0;
			String ipAddr = "";
			int port = 0;
			String[] srvLi = new String[3];
			for (int j = 0; j < 2; j++) {
				int len = stream.readUnsignedShort();
				int codepoint = stream.readUnsignedShort();
				if (codepoint == 9295) {
					priority = stream.readUnsignedShort();
					srvLi[2] = String.valueOf(priority);
				} else if (codepoint == 4584) {
					// four address bytes followed by a two-byte port
					byte[] bValue = stream.readBytes(6);
					ipAddr = String.valueOf(bValue[0] & 255) + "."
							+ String.valueOf(bValue[1] & 255) + "."
							+ String.valueOf(bValue[2] & 255) + "."
							+ String.valueOf(bValue[3] & 255);
					// The port is read big-endian: bytes 0x1F and 0x90 give (31 << 8) + 144 =
					// 8080.
					port = ((bValue[4] & 255) << 8) + (bValue[5] & 255);
					srvLi[0] = ipAddr;
					srvLi[1] = String.valueOf(port);
				} else {
					context.connection
							.logMessage("      Unrecognized codepoint: "
									+ codepoint);
					stream.skipBytes(len - 4);
				}
			}
			context.connection.logMessage("      " + ipAddr
					+ ":" + port + ", SRVPRTY: " + priority);
			if (!origHost.equals(ipAddr) || origPort != port) {
				context.connection.alternateServerList
						.add(srvLi);
			}
		}
		// Reconnection is enabled only outside XA or managed use, when reconnectSysplex is set and
		// the server listed more than one entry. The count includes the current server.
		context.connection.sysplexReconnectEnabled = !context.connection
				.isXaOrManaged()
				&& context.connection.reconnectSysplex
				&& count > 1;
		if (context.connection.sysplexReconnectEnabled) {
			context.connection
					.logMessage("      Sysplex reconnection enabled.");
		}
	}

	/**
	 * Reads an XA reply. XARETVAL and SYNCTYPE both land in xaReturnValue, and a
	 * prepared-transaction list replaces xids.
	 */
	public void handleXaReply(Db2InputStream stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (context.connection.getTraceLevel() >= 5) {
				context.connection
						.logMessage("   CODEPOINT: 0x" + Db2Util.intToHex(codepoint)
								+ ", LEN-4: " + (length - 4));
			}
			if (codepoint == 6404) { // XARETVAL
				xaReturnValue = stream.readInt();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   XARETVAL VALUE:  "
									+ xaReturnValue
									+ " ("
									+ Db2TypeMap.getXaErrorName(xaReturnValue)
									+ ")");
				}
			} else if (codepoint == 4487) { // SYNCTYPE
				xaReturnValue = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   SYNCTYPE SYNCTYPE:  0x" + Db2Util.intToHex(xaReturnValue));
				}
				if (context.connection.getTraceLevel() >= 5
						&& xaReturnValue == 3) {
					context.connection
							.logMessage("   SYNCTYPE: UOW COMMITED");
				} else if (context.connection.getTraceLevel() >= 5
						&& xaReturnValue == 4) {
					context.connection
							.logMessage("   SYNCTYPE: UOW ROLLBACKED");
				} else if (context.connection.getTraceLevel() >= 5
						&& xaReturnValue == 5) {
					context.connection
							.logMessage("   SYNCTYPE: REQUEST TO COMMIT");
				} else if (context.connection.getTraceLevel() >= 5
						&& xaReturnValue == 6) {
					context.connection
							.logMessage("   SYNCTYPE: FORGET UOW");
				} else if (context.connection.getTraceLevel() >= 5
						&& xaReturnValue == 10) {
					context.connection
							.logMessage("   SYNCTYPE: MIGRATED");
				} else if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   SYNCTYPE: UNKNOWN");
				}
			} else if (codepoint == 6405) { // PRPHRCLST
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   CODEPOINT: PRPHRCLST");
				}
				stream.readUnsignedShort(); // codepoint len
				int id = stream.readUnsignedShort(); // xidcnt codepoint
				// An unexpected codepoint is only logged. The next short is still read as the XID
				// count.
				if (id != 6406) {
					context.connection
							.logMessage("   SKIP UNKNOWN CODEPOINT: 0x"
									+ Db2Util.intToHex(id) + ", EXPECTED: XIDCNT");
				}
				int xidCnt = stream.readUnsignedShort();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection.logMessage("   XIDCNT: "
							+ xidCnt);
				}
				xids = new Db2Xid[xidCnt];
				for (int i = 0; i < xidCnt; i++) {
					stream.readUnsignedShort();
					stream.readUnsignedShort();
					int formatId = stream.readInt();
					int grbqlen = stream.readInt();
					int bqalen = stream.readInt();
					// Each XID's two lengths must lie within the limits javax.transaction.xa.Xid
					// defines, before that many bytes are read for each part.
					if (grbqlen < 0 || grbqlen > Xid.MAXGTRIDSIZE
							|| bqalen < 0 || bqalen > Xid.MAXBQUALSIZE) {
						throw new IOException("Invalid XID length: gtrid="
								+ grbqlen + ", bqual=" + bqalen);
					}
					xids[i] = new Db2Xid(formatId, stream.readBytes(grbqlen),
							stream.readBytes(bqalen));
					if (context.connection.getTraceLevel() >= 5) {
						context.connection.logMessage("   XID#: "
								+ (i + 1) + ": " + xids[i]);
					}
				}
			} else {
				context.connection.logMessage("   SKIP UNKNOWN XA CODEPOINT: 0x"
						+ Db2Util.intToHex(codepoint));
				stream.skipBytes(length - 4);
			}
		}
	}

	/**
	 * Stores the sync-log fields on the connection's xaSyncLog, which is created on first use. The
	 * raw bytes are kept, and strings are decoded only for the log.
	 */
	public void handleSrvDiag(Db2InputStream stream) throws IOException {
		if (context.connection.xaSyncLog == null) {
			context.connection.xaSyncLog = new ByteBlock();
		}
		while (stream.available() > 0) {
			int len = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (codepoint == 8464) { // RDBNAM 0x2110
				context.connection.xaSyncLog.rdbName = stream
						.readBytes(len - 4);
				context.connection
						.logMessage("   RDBNAM: "
								+ CharsetUtil
										.decode(
												context.connection.ccsidManager,
												context.connection.xaSyncLog.rdbName));
			} else if (codepoint == 4484) { // LOGNAM 0x1184
				context.connection.xaSyncLog.logName = stream
						.readBytes(len - 4);
				context.connection
						.logMessage("   LOGNAM: "
								+ CharsetUtil
										.decode(
												context.connection.ccsidManager,
												context.connection.xaSyncLog.logName));
			} else if (codepoint == 4485) { // LOGTSTMP 0x1185
				context.connection.xaSyncLog.logTimestamp = stream
						.readBytes(len - 4);
				context.connection
						.logMessage("   LOGTSTMP: "
								+ CharsetUtil
										.decode(
												context.connection.ccsidManager,
												context.connection.xaSyncLog.logTimestamp));
			} else if (codepoint == 4208) { // CNNTKN 0x1070
				context.connection.xaSyncLog.connectionToken = stream
						.readBytes(len - 4);
				context.connection
						.logMessage("   CNNTKN: "
								+ Db2Util.bytesToHexString(context.connection.xaSyncLog.connectionToken));
			} else if (codepoint == 4584) { // IPADDR 0x11E8
				byte[] nCounts = stream.readBytes(len - 4);
				context.connection.xaSyncLog.ipAddress = nCounts;
				context.connection
						.logMessage("   IPADDR: "
								+ Db2Util.bytesToHexString(context.connection.xaSyncLog.ipAddress));
				context.connection
						.logMessage("   IPADDR: "
								+ context.connection.xaSyncLog.getHostAddress()
								+ ":"
								+ context.connection.xaSyncLog.getPort());
			} else if (codepoint == 4573) { // TCPHOST 0x11DD
				context.connection.xaSyncLog.tcpHost = stream
						.readBytes(len - 4);
				context.connection
						.logMessage("   TCPHOST: "
								+ Db2Util.bytesToHexString(context.connection.xaSyncLog.tcpHost));
			} else {
				context.connection
						.logMessage("   IGNORED SYNCLOG CODEPOINT: 0x" + Db2Util.intToHex(codepoint) + ", length: " + len);
				stream.skipBytes(len - 4);
			}
		}
	}

	/**
	 * Reads resync control values. rsyncType and uowState are single bytes, and the unit-of-work
	 * id is only logged.
	 */
	public void handleRsyncCtl(Db2InputStream stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (codepoint == 4586) {
				rsyncType = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   RSYNCTYP: 0x" + Db2Util.intToHex(rsyncType));
				}
			} else if (codepoint == 4522) {
				byte[] uowId = stream.readBytes(length - 4);
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   UOWID: "
									+ Db2Util.bytesToHexString(uowId));
				}
			} else if (codepoint == 4524) {
				uowState = stream.readByte();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("   UOWSTATE: 0x" + Db2Util.intToHex(uowState));
				}
			} else {
				context.connection.logMessage("UNKNOWN CODEPOINT: 0x"
						+ Db2Util.intToHex(codepoint) + ", LENGTH: " + length);
				stream.skipBytes(length - 4);
			}
		}
	}

	/**
	 * Replaces errorMessage before the nested parse, so SYNERRCD and CODPNT values found there are
	 * appended to this text.
	 */
	public void handleSyntaxError(Db2InputStream stream) throws IOException {
		errorMessage = "Error: DDM SYNTAX ERROR.";
		parseDssObjects(stream);
	}

	public synchronized int readReply() throws IOException {
		return readReplyWithFlags(false, false);
	}

	/**
	 * Resets all per-reply state and then reads segments until the buffer is empty and the last
	 * segment was not chained. The first recorded error is raised only after the whole reply has
	 * been consumed, so the stream is left at a reply boundary.
	 */
	public synchronized int readReplyWithFlags(boolean flagSend,
			boolean fetchBlock) throws IOException {
		sendFlag = flagSend;
		blockFetch = fetchBlock;
		buffer = null;
		spRowData = null;
		sqlCode = 0;
		sqlState = "";
		sqlInfo = "";
		sqlErrorPos = "";
		sqlErrorMessage = null;
		sqlErrd1 = 0;
		sqlErrd2 = 0;
		sqlErrd3 = 0;
		dataReceived = false;
		complete = true;
		context.connection.severityCode = 0;
		errorMessage = "";
		xaReturnValue = 0;
		rsyncType = 0;
		uowState = 0;
		spCursorIndex = -1;
		updateAttr = 0;
		hasError = false;
		try {
			boolean chained = false;
			dataStream.reset();
			dataStream.fillBuffer(context);
			while (true) {
				if (dataStream.available() <= 0 && !chained) {
					break;
				}
				while (chained && dataStream.available() < 2) {
					dataStream.fillBuffer(context);
				}
				// A segment starts with a two-byte length, with 65535 treated as 32767. Then come
				// one skipped byte, a format byte whose bit 0x40 means another segment follows,
				// and two more skipped bytes. These six header bytes set the starting byteCounter.
				int nCount = dataStream.readUnsignedShort();
				if (nCount == 65535) {
					nCount = 32767;
				}
				while (nCount - 2 > dataStream.available()) {
					dataStream.fillBuffer(context);
				}
				dataStream.skipBytes(1);
				int nextFlag = dataStream.read();
				chained = (nextFlag & 64) != 0;
				if (context.connection.getTraceLevel() >= 5) {
					context.connection
							.logMessage("READ FORMAT BYTE: 0x" + Db2Util.intToHex(nextFlag) 
									+ (chained ? " CHAINED" : " NOT CHAINED"));
				}
				dataStream.skipBytes(2);
				byteCounter = 6;
				// A segment of any length other than 32767 holds one object. Only a full
				// 32767-byte segment loops until byteCounter shows all of it has been read.
				while (byteCounter < nCount) {
					processDss();
					if (nCount != 32767) {
						break;
					}
				}
			}
		} catch (SocketException e) {
			// With a connection monitor and reconnection enabled, the socket is reopened. An
			// IOException is still thrown either way, so callers know their statements and
			// transactions are gone.
			if (context.connectionMonitor != null) {
				context.connectionMonitor.setError(e);
				if (context.connection.sysplexReconnectEnabled) {
					try {
						try {
							context.closeStreams();
						} catch (Exception ignor) {
						}
						context.connection.reconnect();
					} catch (Exception ex) {
						context.connection.lastIoException = e;
						throw new IOException(e.getMessage()
								+ ". Failed to reconnect.");
					}
					throw new IOException(e.getMessage()
							+ ". Reconnected to database at "
							+ context.connection.socket
									.getInetAddress().getHostAddress() + ":"
							+ context.connection.socket
									.getPort()
							+ ". Existing statements and transactions are closed but new "
							+ "statements will work with the new connection.");
				}
			}
			context.connection.lastIoException = e;
			context.connection.logMessage("Exception: "
					+ e.toString());
			throw e;
		} catch (IOException e) {
			String message = e.getMessage();
			// A null message or the end-of-stream marker message is rethrown without being
			// recorded or logged. Any other error is recorded, and it closes the socket when
			// disconnectOnIoe is set.
			if (message != null && !message.equals("HITDB2EOS")) {
				context.connection.lastIoException = e;
				context.connection.logMessage("Exception: "
						+ e.toString());
				if (context.connection.disconnectOnIoe) {
					context.connection
							.logMessage("Connection id: "
									+ ((Db2Connection2) context.connection).connectionId
									+ ", socket will be closed!");
					try {
						context.connection.socketHandler
								.disconnect();
					} catch (Exception ignor) {
						context.connection
								.logMessage("Close Socket Exception: "
										+ ignor.getMessage());
					}
				}
			}
			throw e;
		}
		// errorCode 8706 gets a closed-result-set message, and every other error codepoint gets a
		// generic one in hex. When no error was recorded, the method returns 0.
		if (hasError) {
			if (errorCode == 8706) {
				throw new IOException(
						"[FETCH] result set is closed (possibly because another statement was committed)");
			} else {
				throw new IOException("Database Error, CodePoint: 0x"
						+ Db2Util.intToHex(errorCode));
			}
		}
		return 0;
	}

	/**
	 * Sets sendFlag and clears the chained field, so handleQryDta expects no leading SQLCARD.
	 */
	public synchronized int readNextReply(int blockSize) throws IOException {
		chained = false;
		return readReplyWithFlags(true, false);
	}

	/**
	 * Turns on blockFetch, so handleQryDta stores each procedure result set's row buffer.
	 */
	public synchronized int readBlockedReply() throws IOException {
		return readReplyWithFlags(false, true);
	}

	public byte[] getSpRowData() {
		return spRowData;
	}

	public int getSqlCode() {
		return sqlCode;
	}

	/**
	 * The trimmed server message is appended in quotes only when it is non-blank. Example: a
	 * message of " abc " gives the code text followed by : "abc".
	 */
	public String getSqlErrorText() {
		String message = Db2Util.sqlCodeMessage(sqlCode);

		if (sqlErrorMessage != null && sqlErrorMessage.trim().length() > 0)
			message = message + ": \"" + sqlErrorMessage.trim() + "\"";

		return message;
	}

	/**
	 * Returns an empty string when no state was set, for example after a card whose body was null
	 * on a fresh reader.
	 */
	public String getSqlState() {
		if (sqlState == null)
			return "";
		return sqlState;
	}

	public int getXaReturnValue() {
		return xaReturnValue;
	}

	public int getUowState() {
		return uowState;
	}

	public void handleParmValueError(Db2InputStream stream) throws IOException {
		errorMessage = "Error: PARM VALUE NOT SUPPORTED.";
		parseDssObjects(stream);
	}

	public int getXaReturnCode() {
		return xaReturnValue;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isDataReceived() {
		return dataReceived;
	}

	/**
	 * Read by handleQryDta and handleFdoDsc to decide whether data starts with an SQLCARD.
	 * handleQryDta clears it after use, and handleFdoDsc leaves it set.
	 */
	public void setChained(boolean chained) {
		this.chained = chained;
	}
}
