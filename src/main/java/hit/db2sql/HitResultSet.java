package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
* Defines methods for getting informaion about a table and
* accessing the result set retrieved from a table.
**/
public class HitResultSet extends BaseHandler implements ResultSet {
    
    /**
    * The statement to which this result set belongs.
    **/
    public Db2Statement statement = null;
    
    /**
    * Descriptor of the rows contained in this result set.
    **/
    public Db2ResultSetMetaData metaData = null;
    
    /**
     * The last ColumnValue handed out by getColumnValue. wasNull() reports on it. It is null until
     * a column is read, and again after clearCurrent().
     */
    private ColumnValue currentValue = null;

    /**
     * A value of 0 or less means no limit. Every check tests maxRows > 0 first.
     */
    private int maxRows = 0;    /** maximum number of rows to be processed */
    /**
     * Counts rows read so far and only grows. In the stream mode it is also the highest row number
     * reachable without reading more.
     */
    protected int rowCount = 0; /** Number of rows fetched */
    
    //
    // Bytes holding the first rows of the result set.
    // They are turned into the input stream on the first fetch.
    //
    
    private byte[] pendingBytes = null;
    
    /** If we fetched an entire result set */
    private boolean exhausted = false; 
    
    /** where to read row data */
    Db2InputStream input = null;      
    /**
     * 1-based cursor. 0 is before the first row. One past the last row (rowCount + 1 or
     * scrollRowCount + 1) is after it.
     */
    private int cursorRow = 0;
    /**
     * Rows kept for scrolling. The stream mode appends every row read, so element i is row i + 1.
     * The server-count mode replaces it with each fetched window. A forward-only result set never
     * adds to it.
     */
    private Vector rowCache = new Vector();

    /** Structure to hold column values */
    ColumnValue[] currentRow;

    /** Total number of rows in a scrollable result set */
    protected int totalRows = 0;
    
    /** Number of scrollable rows */
    protected int scrollRowCount = 0;
    
    /** Prepared statement collecting the values for updating the current row */
    protected Db2PreparedStatement updateStatement = null;

    /**
     * Stays -1 unless the constructor taking a block size sets it. It is passed unchanged to
     * statement.fetchRows.
     */
    protected int fetchBlockSize = -1;

    /** Calendar object for date/time methods */
    protected final Calendar calendar = Calendar.getInstance();
    
	/** Holds the value for fetch direction */
    private int fetchDirection = 0;

    /** Holds information for first row in local scrollable row cache */
    protected int windowStart = 0;
    
    /** Holds information for the last row in a local scrollable row cache */
    protected int windowEnd = 0;
    
    /**
    * Creates a valid result set object and initializes the required fields.
    * maxRows is the maximum number of rows that should be processed.
    * Data is read from the stream.
    */
    HitResultSet(Db2Statement statement, Db2ResultSetMetaData metaData,
                   int maxRows, Db2InputStream input) throws SQLException {
        this.statement = statement;
        this.metaData = metaData;
        this.maxRows = maxRows;
        this.input = input;
        
        //
        // If we have a scrollable result set we need to get the
        // total number of rows in the table and buffer rows in memory to support absolute/relative operations.
        //
        boolean serverScrolling = this.statement.isScrollable && this.statement.connection.db2v81;
        // Only a scrollable statement on a connection with db2v81 set uses the server-side row
        // count. Every other result set starts with totalRows and scrollRowCount at 0 and reads
        // rows from the stream on demand.
        if(serverScrolling) {
            totalRows = this.statement.positionAfterLast();
            scrollRowCount = totalRows;
            // maxRows caps the rows that can be scrolled through. With 500 rows in the table and
            // maxRows 100, scrollRowCount is 100. A maxRows of 0 or less means no cap.
            if((this.maxRows > 0) && (this.maxRows < scrollRowCount) && (scrollRowCount > 0))
                scrollRowCount = this.maxRows;
            if(totalRows > 0) {
                // The rows already on the stream are cached as the window starting at row 1, so
                // windowEnd equals the number of rows read.
                cacheRows();
                windowStart = 1;
                windowEnd = getCachedRowCount();
            }
        }
    }
    
    /**
    * Creates a result set object. Data is read from the stream.
    * maxRows is the maximum number of rows that should be processed.
    */
    HitResultSet(Db2Statement statement, Db2ResultSetMetaData metaData,
                   int maxRows, Db2InputStream input, int fetchBlockSize) throws SQLException {
        this(statement, metaData, maxRows, input);
        // Assigned only after the delegated constructor returns, so that constructor runs while
        // fetchBlockSize still holds -1.
        this.fetchBlockSize = fetchBlockSize;
    }
    
    /**
    * Creates a result set object and initializes the required fields.
    * maxRows is the maximum number of rows that should be processed.
    * pendingBytes contains the first rows in the result set.
    */
    HitResultSet(Db2Statement statement, Db2ResultSetMetaData metaData,
                   int maxRows, byte[] pendingBytes) throws SQLException {
        this.statement = statement;
        this.metaData = metaData;
        this.maxRows = maxRows;
        // pendingBytes are read here only to fill the scroll cache; otherwise fetchRow wraps them
        // into input on its first call.
        this.pendingBytes = pendingBytes;
        
        //
        // If we have a scrollable result set we need to get the
        // total number of rows in the table and buffer rows in memory
        //
        boolean serverScrolling = this.statement.isScrollable && 
                         this.statement.connection.db2v81;

        if(serverScrolling) {
            totalRows = this.statement.positionAfterLast();
            scrollRowCount = totalRows;
            // Same cap as in the stream constructor: scrollRowCount is the smaller of totalRows
            // and a positive maxRows.
            if((this.maxRows > 0) && (this.maxRows < scrollRowCount) && (scrollRowCount > 0))
                scrollRowCount = this.maxRows;
            if(totalRows > 0) {
                //
                // Set up movable cursor that start at the first row in the table
                //
                try {
                    input = new Db2InputStream(this.pendingBytes);
                } catch (IOException ex) {
                    throw new SQLException(ex.getMessage());
                }
                this.pendingBytes = null;
                cacheRows();
                windowStart = 1;
                windowEnd = getCachedRowCount();
            }
        }
    }
    
    /**
    * Creates a result set object and initializes the required fields.
    * maxRows is the maximum number of rows that should be processed.
    * pendingBytes contains the first rows in the result set.
    */
    HitResultSet(Db2Statement statement, Db2ResultSetMetaData metaData,
                   int maxRows, byte[] pendingBytes,
                   boolean exhausted) throws SQLException {
        this(statement, metaData, maxRows, pendingBytes);
        // Assigned after the delegated constructor has run, so that constructor always sees
        // exhausted as false.
        this.exhausted = exhausted;
    }
    
	//
	// Start implementation of ResultSet interface
	//
	
	/**
	* Moves to the given row given in the inputted row.
	*
	* @param The row to go to in the result set
	* @return true if the absolute row positioning was successful
	* @exception SQLException Thrown if the result set is not scrollable or if the row number is zero.
	*/
	public boolean absolute(int row) throws SQLException {
	    checkScrollable();
	    
	    //
	    // Invalid row number
	    //
	    if(row == 0) {
	        throw new SQLException("Invalid row number, must not be zero.");
	    }
	    if(statement.connection.db2v81) {
	        //
	        // Set cursor before first row and return false
	        //
	        if(scrollRowCount == 0)
	            return(false);

            //
            // If we attempt to move beyond the last row,
            // move to the end of resultset, return false
            //
            if(row > scrollRowCount) {
                // Past the end, the cursor parks one after the last row, where isAfterLast() and
                // getRow() expect it. No row is loaded and currentRow keeps whatever it held.
                cursorRow = scrollRowCount + 1;
                return(false);
            }

            //
            // If row is beyond the first row, move the cursor
            // to the beginning of the resultset, return
            // false
            //
            if((-row) > scrollRowCount) {
                // Too far back parks the cursor before the first row.
                cursorRow = 0;
                return(false);
            }
            
            //
            // Move to the specified cursor location
            //
            cursorRow = (row > 0) ? row : scrollRowCount + row + 1;
            // Only rows windowStart through windowEnd are held in rowCache. When nothing is cached
            // both are 0, so any valid cursorRow lies above windowEnd and forces a fetch.
            if((cursorRow < windowStart) || (cursorRow > windowEnd)) {
                
                //
                // Fetch a window of rows ahead of or behind
                // the cursor position
                //
                boolean moveForward = row > 0;
                fetchWindow(cursorRow, moveForward);
            }
            // rowCache holds only the current window, so the index is relative to windowStart.
            // With windowStart 31 and cursorRow 40 the row is element 9.
            currentRow = (ColumnValue[])rowCache.elementAt(cursorRow - windowStart);
            return(true);
	    }
	    //
	    // No server-side row count: move through the fetched rows
	    //
	    else {
            if(row >= 0)
                return moveToRow(row);
            else {
                // Without the server-side count, a negative row needs the final row count.
                // afterLast() reads every remaining row first. With 7 rows, row -2 becomes
                // moveToRow(7 - 2 + 1) = 6. Row 0 was already rejected, so the branch above only
                // sees positive rows.
                afterLast();
                return moveToRow(rowCount + row + 1);
            }
	    }
	}
	
	/**
	* Moves to the end of the result set, after the last row in the result set.
	*
	* @exception SQLException Thrown if the current type of the result set is TYPE_FORWARD_ONLY.
	*/
	public void afterLast() throws SQLException {
	    checkScrollable();
	    // With the server-side count the cursor only moves when there are rows. Otherwise
	    // moveToRow gets a target no result set reaches, so it reads every remaining row up to
	    // maxRows and leaves the cursor at rowCount + 1.
	    if(statement.connection.db2v81) {
	        if(scrollRowCount > 0)
	            cursorRow = scrollRowCount + 1;
	    }
	    else
            moveToRow(999999999);
	}
	
	/**
	* Moves to the beginning of the result set, before the first row in the result set.
	*
	* @exception SQLException Thrown if the current type of the result set is TYPE_FORWARD_ONLY.
	*/
	public void beforeFirst() throws SQLException {
	    checkScrollable();
	    // With the server-side count and no rows, the cursor is left alone.
	    if(!statement.connection.db2v81 || (scrollRowCount != 0))
	        cursorRow = 0;
	}
	
	/**
	* Cancels any updates made to the current row in this result set.
	*
	* @exception SQLException Thrown if the result set is not updatable
	**/
	public void cancelRowUpdates() throws SQLException
	{
		checkUpdatable();
	
		// No update statement means nothing has been changed since the last write.
		if (updateStatement == null) return;
	
		// Clearing every locator discards the pending changes, because updateRow() only writes
		// columns whose locator is set.
		updateStatement = null;
	
		// Remove all locator references from column values:
		int columnCount = metaData.getColumnCount();
		for (int column = 1; column <= columnCount; column++)
			getColumnValue(column).locator = null;
	}

    /***
    * Verifies that the index points to a valid location in the result set.
    */
    private boolean isValidRow(int index) throws SQLException {
        // JDBC uses 1-based indexes. The 1st row has index = 1.
        return(index >= 1 &&
               (maxRows <= 0 || index <= maxRows) &&
               ((index <= rowCount) ||
                !(exhausted && isStreamExhausted()))
               );
    }
    
	/**
	* Verifies that this result set is a scrollable one.
	*/
	private void checkScrollable() throws SQLException
	{
		if (!statement.isScrollable)
			throw new SQLException("Invalid operation, not a scrollable result set.");
	}

    /***
    * Checks whether this is an updatable result set and whether the cursor
    * position leads to a valid row.
    */
    private void checkUpdatable() throws SQLException{
        // Check if this is an updatable result set:
        if (!statement.updatable) {
            throw new SQLException("Invalid operation, not an updatable result set.");
        }

        // Check if columns are updatable:
        if(!metaData.isWritableFlag()) {
            throw new SQLException("Columns of this result set are not updatable.");
        }

        // Check if current row is valid:
        if (statement.isScrollable) {
            // Scrollable result sets are bounded by scrollRowCount and forward-only ones by the
            // rows read so far. Both cursorRow 0 and the after-last position therefore fail.
            if (( cursorRow < 1 )||( cursorRow > scrollRowCount )) {
                throw new SQLException("Attempted operation on a invalid row.");
            }
        }
        else if ((cursorRow < 1)||( cursorRow > rowCount )) {
            throw new SQLException("Attempted operation on a invalid row.");
        }
    }
 
    /***
    * Removes all values stored on the current row.
    **/
    private void clearCurrent() {
        // Drop the current row:
        if (currentRow != null) {
            currentRow = null;
        }

        // Called from advance() when a read fails. With currentRow null every getter is rejected
        // and wasNull() reports true.
        currentValue = null;
    }

    /**
    * Releases the result set's resources immediately instead of waiting for them
    * to be automatically released.
    **/
    public void close() throws SQLException
    {
        // A second close does nothing. metaData is cleared here, which is why name lookups and
        // getMetaData() check for a closed result set first.
        if (!isClosed())
		{
	        currentRow = null;
	        metaData = null;
	        super.close();
		}
    }

    /**
    * Deletes the current row from this result set and the underlying database.
    * It also updates the Db2ResultSet object to no longer contain the row.
    *
    **/
    public void deleteRow() throws SQLException
    {
        // forceNull on column 1 marks a row that is already deleted or is a placeholder. deleteRow
        // sets it on every column after the delete, so a second delete or any update of the row
        // fails.
        checkUpdatable();

        // Check if current row is a delete placeholder:
        if (getColumnValue(1).forceNull) {
            throw new SQLException("Attempted operation on a deleted row or hole.");
        }
        // Delete the row from database:
        if(statement.isScrollable) {
            // The positioned DELETE acts on the server cursor's row, so a scrollable cursor is
            // first moved to cursorRow.
            statement.positionToRow(cursorRow); //Advance the cursor to current row
        }

        // The DELETE runs on a separate statement, so this result set's own statement is not
        // reused for it.
        Statement deleteStatement = statement.connection.createStatement();

        // The table is named from the catalog, schema and table of column 1, and the cursor name
        // has to match the server's cursor for WHERE CURRENT OF to apply.
        deleteStatement.executeUpdate("DELETE FROM " + metaData.getCatalogName(1) + "." + metaData.getSchemaName(1) + "." + metaData.getTableName(1) +
                                " WHERE CURRENT OF " + getCursorName());

        deleteStatement.close();

        // Set a delete placeholder on all columns of the current row:
		int columnCount = metaData.getColumnCount();
		for (int column = 1; column <= columnCount; column++)
		{
			ColumnValue columnValue = getColumnValue(column);
			// Afterwards the row reads as all NULL with wasNull set, and it stays in place, so row
			// numbers do not shift.
			columnValue.forceNull = true;
			columnValue.wasNull = true;
		}
    }

    /**
    * Maps the given Db2ResultSet column name to its Db2ResultSet column index.
    *
    * @param columnName The name of the Db2ResultSet column.
    *
    * @return The column index (1-based).
    *
	* @exception SQLException If columnName is not a correct name.
    **/
    public int findColumn(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        // Unlike the getters, an unknown name is an error here rather than a default value.
        if (columnIndex == -1) {
            throw new Db2SqlException("Invalid column name '" + columnName + "'.", "01000", -49);
        }
		return columnIndex;
    }

    /**
    * Moves to the first row in the result set.
    *
    * @exception SQLException Thrown if the current type of the result set is TYPE_FORWARD_ONLY.
    */
    public boolean first() throws SQLException {
        checkScrollable();
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
            else
                return(absolute(1));
        }
        else
            return moveToRow(1);
    }

    /**
    * Gets a Java array from a Db2ResultSet column.
    * @param column   Column index, (1-based).
    * @return Null.
    *
    **/
    public Array getArray(int columnIndex) throws SQLException {
        return null;
    }

    /**
    * Gets a Java array from a Db2ResultSet column.
    * @param column  Column name.
    * @return Null.
    *
    **/
    public Array getArray(String columnName) throws SQLException {
        return null;
    }

    /**
    * Gets a column as a stream of ASCII characters. The value can then be read
    * in chunks from the stream.
    *
    * @param column The position of the column
    * @return An ASCII InputStream or null if the value is SQL NULL.
    *
    * @exception SQLException If column is not a correct column number or if getAsciiStream is not allowed on the data type.
    */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).openStream(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a stream of ASCII characters. The value can then be read
    * in chunks from the stream.
    *
    * @param column   Column name.
    * @return An ASCII InputStream or null if the value
    * is SQL NULL.
    *
	*
    **/
    public InputStream getAsciiStream(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getAsciiStream(columnIndex) : null;
    }

    /**
    * Gets a column as a java.math.BigDecimal.
    * Be aware that getBigDecimal methods with less parameters than this one
    * are deprecated, as they do not return values with their correct scale.
    *
    * @param column The position of the column
    * @return A BigDecimal representing the value or null if the value is SQL NULL.
    *
	*
    **/
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getBigDecimal(-1, metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a java.math.BigDecimal.
    *
    * @param column The position of the column
    * @param scale The number of digits to the right of the decimal point
    * @return A BigDecimal representing the value, with the correct number of digits to the
    * right of the decimal point, or null if the value is SQL NULL.
    *
    * @exception SQLException Thrown if scale is negative or if column is not a correct column number.

    */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return getColumnValue(columnIndex).getBigDecimal(scale, metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a java.math.BigDecimal.
    * Be aware that getBigDecimal methods with less parameters than this one
    * are deprecated, as they do not return values with their correct scale.
    *
    * @param column  Column name.
    * @return A BigDecimal representing the value or null if the value is SQL NULL.
    *
	* @exception SQLException If DB2 is not able to process this with a datamodel
    **/
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBigDecimal(columnIndex) : null;
    }

    /**
    * Gets a column as a java.math.BigDecimal.
    *
    * @param column  Column name.
    * @param scale Numbers to the right of the decimal point.
    * @return A BigDecimal representing the value, with the correct number
    * of digits to the right of the decimal point, or null if the value
    * is SQL NULL.
    *
	*/
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBigDecimal(columnIndex, scale) : null;
    }

    /**
    * Gets a column as a stream of uninterpreted bytes. The value can then be
    * read in chunks from the stream.
    *
    * @param columnIndex The column within the row.
    * @return A Java input stream from which the data value can be read
    * or null if the value is SQL NULL.
    *
    * @exception SQLException If column is not a correct column number of if getBinaryStream is not allowed on the data type.
    */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getRawStream(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a stream of uninterpreted bytes. The value can then be
    * read in chunks from the stream.
    *
    * @param columnName The name of the column within the row.
    * @return A Java input stream from which the data value can be read
    * or null if the value is SQL NULL.
    *
	*
    */
    public InputStream getBinaryStream(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBinaryStream(columnIndex) : null;
    }

    /**
    * Gets a column as a java.sql.Blob.
    *
    * @param columnIndex The column within the row.
    * @return    Blob representing the value or null if the value is SQL NULL.
    *
	*
    */
    public Blob getBlob(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getBlob(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a java.sql.Blob.
    *
    * @param columnName  The name of the column within the row.
    * @return Blob representing the value or null if the value is SQL NULL.
    *
    */
    public Blob getBlob(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBlob(columnIndex) : null;
    }

    /**
    * Gets a column as a boolean.
    *
    * @param columnIndex The column within the row.
    * @return Boolean value of the column or false if the value is SQL NULL.
    *
	*
    */
    public boolean getBoolean(int columnIndex) throws SQLException {
        // Any nonzero integer value reads as true.
        return getColumnValue(columnIndex).getInt(metaData.getColumn(columnIndex)) != 0;
    }

    /**
    * Gets a column as a boolean.
    *
    * @param columnName  The name of the column within the row.
    * @return Boolean value of the column or false if the value is  SQL NULL
    *
	*
    */
    public boolean getBoolean(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBoolean(columnIndex) : false;
    }

    /**
    * Gets a column as a byte.
    *
    * @param columnIndex The column within the row.
    * @return Byte value of the column or zero if the value is SQL NULL.
    *
	*
    */
    public byte getByte(int columnIndex) throws SQLException {
        // The cast keeps only the low 8 bits, so 300 comes back as 44.
        return (byte)getColumnValue(columnIndex).getInt(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a byte.
    *
    * @param columnName  The name of the column within the row.
    * @return Byte value of the column or zero if the value is SQL NULL.
    *
	*
    */
    public byte getByte(String columnName)  throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getByte(columnIndex) : 0;
    }

    /**
    * Gets a column as a byte array.
    *
    * @param columnIndex The column within the row.
    * @return A byte array value of the column or null if the value is SQL NULL.
    *
	*
    */
    public byte[] getBytes(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getBytes(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a byte array.
    *
    * @param columnName  The name of the column within the row.
    * @return A byte array value of the column or null if the value is SQL NULL.
    *
	*/
    public byte[] getBytes(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getBytes(columnIndex) : null;
    }

    /**
    * Gets a column as a stream of characters. The value can then be read
    * in chunks from the reader.
    *
    * @param col The position of the column
    * @return A Reader or null if the value is SQL NULL.
    *
    * @exception SQLException If column is not a correct column number or if the stream is not allowed on the datat type.
    */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getCharacterStream(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a stream of characters. The value can then be read
    * in chunks from the reader.
    *
    * @param col The name of the column
    * @return A Reader or null if the value is SQL NULL.
    *
    * @exception SQLException If the stream is not allowed on the datat type.
    */
    public Reader getCharacterStream(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getCharacterStream(columnIndex) : null;
    }

    /**
    * Gets a column as a java.sql.Clob.
    *
    * @param columnIndex The column within the row.
    * @return Clob representing the value or null if the value is SQL NULL.
    *
	*
    */
    public Clob getClob(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getClob(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a java.sql.Clob.
    *
    * @param columnName  The name of the column within the row.
    * @return Clob representing the value or null if the value is SQL NULL.
    *
    * @exception SQLException When the column doesn't support Clob.
    */
    public Clob getClob(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getClob(columnIndex) : null;
    }
    
    int requireColumnIndex(String columnName) throws SQLException {
        // Used by the update-by-name methods, so an unknown name throws instead of reaching index
        // -1. The get-by-name methods instead return a default (null, 0 or false) for an unknown
        // name.
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex < 0)
            throw new SQLException("Invalid column name: " + columnName);
        return columnIndex;
    }

    /**
    * Returns the concurrency mode of this result set. The concurrency used is
    * determined by the statement that created the result set.
    *
    * @return The concurrency type, either CONCUR_READ_ONLY or CONCUR_UPDATABLE.
    **/
    public int getConcurrency() throws SQLException{
        return statement.resultSetConcurrency;
    }

    /**
    * Returns the name of the SQL cursor used by this result set.
    *
    * In SQL, a result table is retrieved through a cursor that is named.
    * The current row of the result can be updated or deleted using a positioned
    * update/delete statement that references the cursor name.
    *
    * @return Cursor name
    *
    * @exception SQLException when an error accessing the cursor name.
    */
    public String getCursorName() throws SQLException {
        // A cursor name from the metadata takes priority. Otherwise the name is "CUR" followed by
        // statement.cursor, so cursor 3 gives CUR3. Positioned UPDATE and DELETE both depend on
        // this name.
        if (metaData.cursorName != null)
            return metaData.cursorName; // Cursor name given by the metadata
        return "CUR" + String.valueOf(statement.cursor);
    }

    /**
    * Gets a column as a java.sql.Date object.
    *
    * @param columnIndex The column within the row.
    * @return The java.sql.Date value.
    * or null if the value is SQL NULL.
    *
	*/
    public Date getDate(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getDate(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a java.sql.Date object.
    *
    * @param columnIndex The column within the row.
    * @param cal The calendar to use to convert the date.
    * @return The java.sql.Date value.
    * or null if the value is SQL NULL.
    *
	*
    */
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        // Read as a timestamp so the zone shift applies before the value is narrowed to a Date.
        Timestamp timestamp = getColumnValue(columnIndex).getTimestamp(metaData.getColumn(columnIndex));
        if (timestamp == null)
            return null;
        else
            return new Date(adjustForTimeZone(timestamp, calendar).getTime());
    }

    /**
    * Gets a column as a java.sql.Date object.
    *
    * @param columnName The name of the column within the row.
    * @return The java.sql.Date value
    * or null if the value is SQL NULL.
    *
    */
    public Date getDate(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getDate(columnIndex) : null;
    }

    /**
    * Gets a column as a java.sql.Date object.
    *
    * @param columnName The name of the column within the row.
    * @param cal The calendar to use to convert the date.
    * @return The java.sql.Date value
    * or null if the value is SQL NULL.
    *
    */
    public Date getDate(String columnName, java.util.Calendar calendar) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getDate(columnIndex, calendar) : null;
    }

    /**
    * Gets a column as a double-precision floating point number.
    *
    * @param columnIndex The column within the row.
    * @return Double value of the column or 0.0D if the value is SQL NULL.
    *
	*
    */
    public double getDouble(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getDouble(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a double-precision floating point number.
    *
    * @param columnName  The name of the column within the row.
    * @return Double value of the column or 0.0D if the value is SQL NULL.
    *
	*
    */
    public double getDouble(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getDouble(columnIndex) : 0.0;
    }

    /***
    * Returns the column data associated with the specified column index.
    **/
    private ColumnValue getColumnValue(int columnIndex) throws SQLException {
        // The range is checked against the current row array, not the metadata. Before the first
        // next() every index is rejected, and the message adds the hint to fetch first.
        int columnCount = currentRow != null ? currentRow.length : 0;

        if (columnIndex < 1 || columnIndex > columnCount) {
            String message = "Invalid column number (" + columnIndex + ").";
            if (columnCount > 0)
                message += " This table has " + columnCount + " columns (a valid index is 1 through " + columnCount + ").";

            if(currentRow == null)
                message += " Use next() to fetch the data before calling any getXXX method.";

            throw new SQLException(message, "S1002");
        }
        // Remembered for wasNull(), which reports on the last column read.
        currentValue = currentRow[columnIndex - 1];

        if (currentValue == null)
            throw new Db2SqlException("Invalid index " + columnIndex + ".", "S1002");
        return currentValue;
    }

    /**
    * Gets the default fetch direction for this result set.
    *
    * @return the current default fetch direction.
    *
    * @see java.sql.Statement#getFetchDirection
    * @see #setFetchDirection
    **/
    public int getFetchDirection() throws SQLException {
        // FETCH_FORWARD is reported for every non-scrollable result set, and setFetchDirection
        // refuses those.
        return statement.isScrollable ? fetchDirection : ResultSet.FETCH_FORWARD;
    }
    
    /**
    * Gets the default fetch size for this result set.
    *
    * @return the fetch size of the statement.
    *
    * @see java.sql.Statement#getFetchSize
    * @see #setFetchSize
    **/
    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    /**
    * Gets a column as a single-precision floating point number.
    *
    * @param columnIndex The column within the row.
    * @return Float value of the column or 0.0F if the value is SQL NULL.
    *
	*
    */
    public float getFloat(int columnIndex) throws SQLException {
        // Read as a double and narrowed, so precision beyond float is lost.
        return (float)getColumnValue(columnIndex).getDouble(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a single-precision floating point number.
    *
    * @param columnName The name of the column within the row.
    * @return Float value of the column or 0.0F if the value is  SQL NULL.
    *
    */
    public float getFloat(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getFloat(columnIndex) : 0;
    }

	/** 
	* Retrieves a column value as an integer.
	*/
	public int getInt(int col) throws SQLException {
		return(getColumnValue(col).getInt(metaData.getColumn(col)));
	}
	
    /**
    * Retrieves a column value as an integer.
    *
    * @param col The table column
    *
    * @return The integer value of the column.  If the query returned a null column value, 0 is returned.
    */
    public int getInt(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getInt(columnIndex) : 0;
    }
    
    /**
    * Retrieves a column value as an integer using the column's checked conversion.
    *
    * @param col The table column
    *
    * @return The integer value of the column.
    */
    public int readInt(int col) throws SQLException {
        return (getColumnValue(col).getIntChecked(metaData.getColumn(col)));
    }
    

	/**
	* Retrieves a column value as a long.
	*
	* @param col The table column
	*
	* @return The long value of the column.  If the query returned a null column value, 0 is returned.
	*/
	public long getLong(int col) throws SQLException {
		return(getColumnValue(col).getLong(metaData.getColumn(col)));
	}
	
	/**
	* Retrieves a column value as a long.
	*
	* @param col The table column
	*
	* @return The long value of the column.  If the query returned a null column value, 0 is returned.
	*/
	public long getLong(String col) throws SQLException {
		int idx = getColumnIndex(col);
		return(idx != -1 ? getLong(idx) : 0);
	}
	
	/**
	* Returns the metadata information of this result set.
	*
	*
	* @return The corresponding metadata fields allowing one to get information about the database table.
	*/
	public ResultSetMetaData getMetaData() throws SQLException {
		complainIfClosed();
		return metaData;
	}
	
	/**
	* Reads the next row from the stream for a forward-only cursor.
	*
	* @return true if a row was read, false if there are no more rows.
	*
	* @exception SQLException Thrown if reading the row fails.
	*/
	public synchronized boolean advance () throws SQLException
	{

        // Picks up an end of result that the statement signalled since the last read. Once
        // exhausted is true it is not re-read here.
        if (! exhausted ) {
            exhausted = statement.isExhausted();
        }

		complainIfClosed();
	    try
		{

			// Reading stops when nothing is left anywhere or when maxRows rows have been read.
			// Nothing left means no pending first rows, an empty stream and no more blocks on the
			// server. closeStatement runs on every path that ends the result, including a failed
			// fetchRow and a fetch that brought the last block.
			if ((pendingBytes == null && isStreamExhausted () && exhausted) ||
	        	(maxRows > 0 && rowCount >= maxRows)) {
	                statement.closeStatement ();
	                return false;
            }
            boolean fetched = fetchRow();

            // If we reach the end of the stream or we bring all the rows with the fetchRows we need to reset the count
            if ((! fetched) || statement.isExhausted())
               statement.closeStatement ();

			return fetched;
		}
		catch (SQLException ex)
		{
			// On a failed read the current row is dropped, so getters fail with the hint to call
			// next() instead of returning the previous row's values. The error is rethrown as
			// Db2SqlException with only its message kept.
			clearCurrent();
			throw new Db2SqlException(ex.getMessage());
		}	
	}		

	/**
	* Gets a column as an object. For results of an SQL NULL object will be returned.
	*
	* @param columnIndex The position of the column
	* @return An Object representing an SQL value, or null if the value is SQL NULL.
	*
    */
	public Object getObject(int columnIndex) throws SQLException
	{
		return getColumnValue(columnIndex).getObject(metaData.getColumn(columnIndex));
	}

    /**
    * Gets a column as an object using a type map.
    *
    * @param columnIndex The position of the column
    * @param typeMap The type map
    * @return Always null.
    */
	public Object getObject(int columnIndex, Map typeMap) throws SQLException
	{
		return null;
	}
	
	/**
	* Gets a column as an object. For results of an SQL NULL object will be returned.
	*
	* @param columnName   Column name.
	* @return An Object representing an SQL value, or null if the value is SQL NULL.
	*
    */
	public Object getObject(String columnName) throws SQLException
	{
		int idx = getColumnIndex(columnName);
		return idx != -1 ? getObject(idx):null;
	}
	
    /**
    * Gets a column as an object using a type map.
    *
    * @param columnName   Column name.
    * @param typeMap The type map
    * @return Always null.
    *
	*/
    public Object getObject(String columnName, Map typeMap) throws SQLException
    {
        return null;
	}
	
    /**
    * Gets a column (of SQL REF type) as a Ref object.
    *
    * @param columnIndex The column within the row.
    *
    * @return Always null.
    */
    public Ref getRef(int columnIndex) throws SQLException
    {
        return null;
    }

    /**
    * Gets a column (of SQL REF type) as a Ref object.
    *
    * @param columnName  The name of the column within the row.
    *
    * @return Always null.
    */
    public Ref getRef(String columnName) throws SQLException
    {
        return null;
    }

    /**
    * Returns the current position of the cursor in the result set.
    *
    * @return The current row number (1 based).  0 is returned if the cursor is after the last row.
    *
    * @exception SQLException Thrown if can't get the cursor position
    */
    public int getRow() throws SQLException {
        if (statement.isScrollable) {
            // On a scrollable set past the end, 0 is returned instead of the one-past-last
            // position.
            return(isAfterLast() ? 0 : cursorRow);
        }
        else if (cursorRow > rowCount)
            return 0;    // cursor is past the last row
        else
            return cursorRow;
    }


	/**
	* Retrieves a column value as a short.
	*
	* @param col The table column
	*
	* @return The short value of the column.  If the query returned a null column value, 0 is returned.
	*
	* @exception SQLException Thrown if can't get the cursor position
	*/
	public short getShort(int col) throws SQLException {
		// The cast keeps only the low 16 bits, so 70000 comes back as 4464.
		return((short)getColumnValue(col).getInt(metaData.getColumn(col)));
	}
	
	/**
	* Retrieves a column value as a short.
	*
	* @param columnName The name of the column
	*
	* @return The short value of the column.  If the query returned a null column value, 0 is returned.
	*
	* @exception SQLException Thrown if can't get the cursor position
	*/
	public short getShort(String columnName) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return(columnIdx != -1 ? getShort(columnIdx) : 0);
	}

	/**
    * Returns the Statement that produced this Db2ResultSet object.
    */
	public Statement getStatement() throws SQLException {
		return(statement);
	}
	
	
	/**
	* Retrieves a column value as a String.
	* If the connection attribute RemoveBlanks is true, trailing 
	* blanks are removed from the end of CHAR and VARCHAR values.
	*
	* @param col The table column
	*
	* @return The string value of the column.
	*
	* @exception SQLException Thrown if can't get the cursor position
	*/
	public String getString(int columnIndex) throws SQLException {
        ColumnDescriptor descriptor = metaData.getColumn(columnIndex);

        String value = getColumnValue(columnIndex).getString(descriptor);

        // Only CHAR and VARCHAR values are trimmed, and only when the connection asks for it.
        // Values of other types keep their padding.
        if (statement.connection.isRemoveBlanks()) {
            if (descriptor.getJdbcType() == Types.CHAR || descriptor.getJdbcType() == Types.VARCHAR) value = trimTrailing(value);
        }

        return value;
	}
	
	/**
	* Retrieves a column value as a String.
	* If the connection attribute RemoveBlanks is true, trailing 
	* blanks are removed from the end of CHAR and VARCHAR values.
	*
	* @param col The table column
	*
	* @return The string value of the column, or null if the column name is unknown.
	*
	* @exception SQLException Thrown if can't get the cursor position
	*/
	public String getString(String columnName) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return columnIdx != -1 ? getString(columnIdx) : null;
	}


	/**
	* Gets a column as a java.sql.Time object.
	*
	* @param columnIndex The column within the row.
	* @return The java.sql.Time value, or null if the value is SQL NULL.
	*
	* @exception SQLException If DB2 is not able to process this with a datamodel supporting getTime
	*/
	public Time getTime(int columnIndex) throws SQLException {
		return(getColumnValue(columnIndex).getTime(metaData.getColumn(columnIndex)));
	}
	
	/**
	* Gets a column as a java.sql.Time object.
	*
	* @param columnIndex The column within the row.
	* @param cal The calendar to use to convert the time.
	* @return The java.sql.Time value, or null if the value is SQL NULL.
	*
	* @exception - SQLException If DB2 is not able to process this with a datamodel supporting getTime
	*/
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        // Same approach as getDate with a calendar: shift the timestamp, then narrow it to a Time.
        Timestamp timestamp = getColumnValue(columnIndex).getTimestamp(metaData.getColumn(columnIndex));
        if (timestamp == null) return null;
        else
            return new Time(adjustForTimeZone(timestamp, cal).getTime());
	}
	
	/**
	* Gets a column as a java.sql.Time object.
	*
	* @param columnName The name of the column within the row.
	* @return The java.sql.Time value, or null if the value is SQL NULL.
	*
	* @exception - SQLException Thrown if fetching time is not allowed on the data type
	*/
	public Time getTime(String columnName) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return columnIdx != -1 ? getTime(columnIdx) : null;
	}
	
	/**
	* Gets a column as a java.sql.Time object.
	*
	* @param columnName The name of the column within the row.
	* @param cal The calendar to use to convert the time.
	* @return The java.sql.Time value, or null if the value is SQL NULL.
	*
	* @exception - SQLException Thrown if fetching time is not allowed on the data type
	*/
	public Time getTime(String columnName, Calendar cal) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return(columnIdx != -1 ? getTime(columnIdx,cal) : null);
	}
	
	/**
	* Gets a column as a java.sql.Timestamp object.
	*
	* @param columnIndex The column within the row.
	* @return The java.sql.Timestamp value, or null if the value is SQL NULL.
	*
	* @exception - SQLException If DB2 is not able to process this with a datamodel supporting getTimestamp
	*/
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return(getColumnValue(columnIndex).getTimestamp(metaData.getColumn(columnIndex)));
	}
	
	/**
	* Gets a column as a java.sql.Timestamp object.
	*
	* @param columnIndex The column within the row.
	* @param cal The calendar to use to convert the timestamp.
	* @return The java.sql.Timestamp value, or null if the value is SQL NULL.
	*
	* @exception - SQLException If DB2 is not able to process this with a datamodel supporting getTimestamp
	*/
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return(adjustForTimeZone(getColumnValue(columnIndex).getTimestamp(metaData.getColumn(columnIndex)), cal));
	}
	
	
	/**
	* Gets a column as a java.sql.Timestamp object.
	*
	* @param columnName The name of the column within the row.
	* @return The java.sql.Timestamp value, or null if the value is SQL NULL.
	*
	* @exception - SQLException Thrown if fetching timestamp is not allowed on the data type
	*/
	public Timestamp getTimestamp(String columnName) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return(columnIdx != -1 ? getTimestamp(columnIdx):null);
	}
	
	
	/**
	* Gets a column as a java.sql.Timestamp object.
	*
	* @param columnName The name of the column within the row.
	* @param cal The calendar to use to convert the timestamp.
	* @return The java.sql.Timestamp value, or null if the value is SQL NULL.
	*
	* @exception - SQLException Thrown if fetching timestamp is not allowed on the data type
	*/
	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		int columnIdx = getColumnIndex(columnName);
		return(columnIdx != -1 ? getTimestamp(columnIdx, cal):null);
	}
	
    /**
    Returns the type of this result set. The type is determined by the
    statement that created the result set.

    @return The type, which is either FORWARD_ONLY, SCROLL_INSENSITIVE
    or SCROLL_SENSITIVE.
    **/
    public int getType() throws SQLException {
        return statement.resultSetType;
    }

    /**
    * Gets a column (of SQL DATALINK type) as a java.net.URL object.
    *
    * @param columnIndex The column within the row.
    * @return Nothing
    */
    public URL getURL(int columnIndex) throws   SQLException
    {
        throw new SQLException("Method not supported");
    }

    /**
    * Gets a column (of SQL DATALINK type) as a java.net.URL object.
    *
    * @param columnName  The value of the column within the row.
    * @return Nothing
    */
    public URL getURL(String columnName) throws   SQLException
    {
        throw new SQLException("Method not supported");
    }

    /**
    * Gets a column as a stream of Unicode characters. The value can then be read
    * in chunks from the stream.
    *
    * @param col The position of the column
    * @return An UnicodeInputStream or null if the value is SQL NULL.
    *
    * @exception SQLException If column is not a correct column number or if getUnicodeStream is not allowed on the datat type.
    */

    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return getColumnValue(columnIndex).getStreamAscii(metaData.getColumn(columnIndex));
    }

    /**
    * Gets a column as a stream of Unicode characters. The value can then be read
    * in chunks from the stream.
    *
    * @param col The name of the column
    * @return An UnicodeInputStream or null if the value is SQL NULL.
    *
    * @exception SQLException If getUnicodeStream is not allowed on the datat type.
    */
    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
        int columnIndex = getColumnIndex(columnName);
        return columnIndex != -1 ? getUnicodeStream(columnIndex) : null;
    }

	/** Adjust the timestamp for the time zone */
	private Timestamp adjustForTimeZone(Timestamp ts, Calendar cal) {
		// Shifts the timestamp by the difference between the raw offsets of the calendar's zone
		// and the JVM default zone, so daylight saving is not included. With a calendar at UTC+1
		// and the JVM at UTC, the timestamp moves back by 3,600,000 ms. A null timestamp comes
		// back as null.
		if (ts != null) {
			TimeZone calendarZone = cal.getTimeZone(); /* Calendar TimeZone */
			TimeZone defaultZone = TimeZone.getDefault(); /* Default JVM TimeZone */
			int calendarOffset = calendarZone.getRawOffset();
			int defaultOffset = defaultZone.getRawOffset();
			int offset = defaultOffset - calendarOffset;
			// new Timestamp(long) keeps only millisecond precision in its nanos, so the original
			// nanos are saved and put back.
			int nanos = ts.getNanos();
			ts = new Timestamp(ts.getTime() + offset);
			ts.setNanos(nanos);
		}
		return(ts);
	}
		
	
    /**
    * Moves the cursor to the given row number in the result set, reading
    * further rows from the stream when needed. The first row is row 1.
    *
    * A row number below 1 leaves the cursor before the first row; a row
    * that cannot be reached leaves the cursor after the last row.
    *
    * @param row The row to go to in the result set
    * @return true if the cursor is positioned on the requested row
    *
    * @exception SQLException Thrown if reading rows fails.
    */
    public boolean moveToRow(int index) throws SQLException
    {
        // 1) Row must be valid and reachable:
        if (index < 1) {
            cursorRow = 0; // Cursor is before first row.
            return false;
        }

        // A row beyond maxRows is never read, so the rows up to maxRows are read and the cursor
        // goes after them.
        if (maxRows > 0 && index > maxRows) {
            while (advance())
                ;    // Just read.
            cursorRow = rowCount + 1;  // Cursor is after last row.
	    	    return false;
        }

        // The row is beyond those read and nothing is left to read, so the cursor goes after the
        // last row.
        if ((index > rowCount) && (exhausted && isStreamExhausted ( ) )) {
            cursorRow = rowCount + 1;  // Cursor is after last row.
	    	    return false;
        }

        //
        // 2) Read as many rows as needed to get to the requested one:
        //
        while (index > rowCount && advance())
            ;    // Just read.

        // 3) Move to the requested row:
        if (index <= rowCount) {
            // advance() may stop early at the end of the data or at maxRows, so this is the only
            // place the row is known to exist.
            return moveToCachedRow(index);
        }
        // The data ran out before index. With 5 rows and index 8 the cursor ends at 6.
        cursorRow = rowCount + 1; // cursor is after last row.
        return false;
    }

	/**
	* Returns the column position given the column name.
	*
	* @param columnName Column name.
	* @return The column index (1-based).  The first column is 1
	* If columnName is not a correct name/label, -1 will be returned.
	*
	*/
    protected int getColumnIndex (String columnName) throws SQLException
    {
        // Checked first because close() clears metaData.
        complainIfClosed();		// Raise exception if cursor closed before we access it
        if (columnName != null)
        {
            int columnCount = metaData.getColumnCount();
            // Names compare case-insensitively and the first match wins. Columns without a name
            // are skipped, and a null name gives -1.
            for (int i = 1; i <= columnCount; i++)
            {
                String currentColumnName = metaData.getColumn(i).getName();
		        if( currentColumnName != null )
                    if (columnName.equalsIgnoreCase(currentColumnName))
                        return i;
            }
        }
        return(-1);			// Column does not exist, return -1
    }

    /**
    * Gets the indicated Db2ResultSet column, but throws an exception if the
    * current row has been deleted.
    **/
    private ColumnValue getColumnForUpdate(int column) throws SQLException {
        // Every update method goes through here. A deleted or placeholder row is refused. The
        // update statement is created on the first change and kept until updateRow() or
        // cancelRowUpdates().
        ColumnValue columnValue = getColumnValue(column);
  
        // Check if on a deleted row:
        if (columnValue.forceNull)
            throw new SQLException("Attempted operation on a deleted row or hole.");
  
        // Initialize update statement if this is the first call:
        if (updateStatement == null)
            updateStatement = new Db2PreparedStatement(this.statement.connection, metaData);
        return columnValue;
    }

    /**
    * Inserting rows is not supported; always throws.
    *
    **/
    public void insertRow()   throws   SQLException{
        checkUpdatable();
        throw new SQLException("Inserting row is not supported");
    }

    /**
    * Checks if cursor is positioned after the last row in the result set.
    *
    * @return true if the cursor is positioned after the last row in the result set, false otherwise.
    *
    */
    public boolean isAfterLast() throws SQLException {
        checkScrollable();
        // In both modes a result set with no rows is neither after the last row nor before the
        // first. The stream mode treats it as empty when the server has signalled the end, no
        // first rows are pending and no row has been read.
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
            else
                return(cursorRow > scrollRowCount);
        }
        else {

            // Empty result set
            if ( (  exhausted ) && ( pendingBytes == null ) && ( rowCount == 0 ) ){
                return false;
            }
            
            // The stream mode counts as after the last row only when the cursor is past maxRows,
            // or past every row read with nothing left to read. While more rows may arrive, it is
            // not yet after the last.
            if(maxRows > 0 && cursorRow > maxRows)
                return true;

            boolean result = (cursorRow > rowCount) && (exhausted && isStreamExhausted());

            return(result);
        }
    }

    /**
    * Checks if cursor is positioned before the first row in the result set.
    *
    * @return true if the cursor is positioned before the first row in the result set, false otherwise.
    *
    */
    public boolean isBeforeFirst() throws SQLException {
        checkScrollable();
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
            else
                return(cursorRow == 0);
        }
        else {

            // Empty result set
            if ( (  exhausted ) && ( pendingBytes == null ) && ( rowCount == 0 ) ){
                return false;
            }            
            
            return cursorRow == 0;
        }
    }

    /**
    * Checks if cursor is positioned on the first row of the result set.
    *
    * @return true if the cursor is positioned on the first row in the result set, false otherwise.
    */
    public boolean isFirst() throws SQLException
    {
        checkScrollable();
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
        }
        return(cursorRow == 1);
    }
    
    /**
    * Checks if cursor is positioned on the last row in the result set.
    * Note: calling isLast may be expensive since the JDBC driver might
    * need to fetch ahead one row in order to determine whether the
    * current row is the last row in the result set.
    *
    * @return true if the cursor is positioned on the last row in the result set, false otherwise.
    *
    */
    public boolean isLast() throws SQLException
    {
	    checkScrollable();
        if (statement.connection.db2v81) {
            if(scrollRowCount == 0) {
                return(false);
            }
            else {
                return(cursorRow == scrollRowCount);
            }
        }

        //
        // Only the last fetched row can be the last one
        //
        if (cursorRow < rowCount || cursorRow > rowCount) {
            return false;
        } 
        
        //
        // The cursor is on the last fetched row. If the row limit has been
        // reached it is the last one; otherwise try to read one more row.
        //

        if (maxRows > 0 && cursorRow == rowCount) {
            if (rowCount == maxRows) {
                return true;
            }
        }
        // advance() reads one row ahead. If it finds one, rowCount grows past cursorRow and the
        // current row is not the last. The extra row stays read, and the cursor's row stays current.
        ColumnValue[] row = currentRow;
        advance ();
        currentRow = row;
        return cursorRow == rowCount;
    }
    
    private boolean isStreamExhausted ()
    {
        // No input counts as exhausted. Otherwise exhausted means no unread bytes are buffered.
        // This says nothing about rows still on the server, which the exhausted field tracks.
        if (input == null) {
            return true;
        }

        return input.available() < 1;
    }

    /**
    * Moves to the last row in the result set.
    *
    * @exception SQLException Thrown if the current type of the result set is TYPE_FORWARD_ONLY.
    */
    public boolean last() throws SQLException {
        checkScrollable();
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
            else
                return(absolute(-1));
        }
        else {
            // afterLast() reads all remaining rows so rowCount is final. With no rows this becomes
            // moveToRow(0), which leaves the cursor before the first row and returns false.
            afterLast();
            return(moveToRow(rowCount));
        }
    }

    /**
    * Only checks that the result set is updatable and on a valid row.
    *
    * @exception SQLException Underlying result set does not support update.
    **/
    public void moveToCurrentRow() throws SQLException {
        checkUpdatable();
    }

    /**
    * Inserting rows is not supported; always throws.
    **/
    public void moveToInsertRow() throws SQLException {
        checkUpdatable();
        throw new SQLException("Inserting row is not supported");
    }

    /**
    * Moves the cursor forward one row from its current position.
    * @return true if the new current row is pointing to a valid row (fetched data),
    * or false if such is not the case.
    *
    */
    public synchronized boolean next() throws SQLException {
        // A forward-only result set never caches rows, so next() simply reads the following row
        // from the stream.
        if (!statement.isScrollable)
            return advance ();

        if(statement.connection.db2v81) {
            if(scrollRowCount == 0) {
                return(false);
            }
            else {
                // cursorRow is incremented before the call. Stepping off the last row therefore
                // sends scrollRowCount + 1 to absolute(), which parks the cursor after the last
                // row and returns false.
                return(absolute(++cursorRow));
            }
        }
        else {
            // Scrollable without the server-side count: the next row is read from the stream if it
            // has not been read yet.
            return(moveToRow(cursorRow + 1));
        }
    }
	
	/**
	* Reads rows from the response stream
	*/
	protected synchronized boolean fetchRow() throws SQLException
	{
		// Reads exactly one row into currentRow. The loop first makes sure input holds the start
		// of a row, fetching further blocks from the statement while the server has more. It
		// returns false once nothing is buffered and the result is exhausted.
		int rowStart = -1;
		
		clearWarnings ();

		while (true) {

			// pendingBytes are used only once. They become input and are dropped, so later passes
			// fetch from the statement instead.
			if (pendingBytes != null) {
				try {
					input = new Db2InputStream (pendingBytes);
				} catch (IOException ex) {
					throw new SQLException(ex.getMessage());
				}
				pendingBytes = null;
			}
			
			// markPosition remembers where this row starts so that a row cut off at the end of a
			// block can be read again. A negative result means no row is left in input.
			if (input != null)
				rowStart = input.markPosition ();
			
			if (rowStart >= 0) break;
			
			if (exhausted) return false;

			// fetchRows is handed the current input and fetchBlockSize, and exhausted is refreshed
			// after every block.
			input = statement.fetchRows(input, fetchBlockSize, 0);
			exhausted = statement.isExhausted();
		}
		
        int columnCount = metaData.getColumnCount();
        
		// A scrollable result set gets a fresh array for every row because rowCache keeps a
		// reference to it. Reusing one array would make every cached row show the last row read.
		// Forward-only sets keep one array after the first row.
		try {
		    //
		    // Reuse the currentRow buffer that was allocated in the preceding iteration. This is to
		    // promote reuse of LOB locators and remembering whether they were null.
		    //
		    if (rowCount == 0 || statement.isScrollable) {
		        //
		        // On the first time through allocate a new buffer for storing the columns
		        //
		        currentRow = null;
		        int locatorPos = 0;
			    for (int i = 1; i <= columnCount; i++) {
                    ColumnDescriptor colDescriptor = metaData.getColumn(i);
                    ColumnValue columnValue = new ColumnValue(this); 
			        // Only the first column is given hasRowSqlca. The other columns always get
			        // false.
			        columnValue.readRow(input, colDescriptor, i == 1 ? metaData.hasRowSqlca : false);
			        
				    // For a long column read through a locator, an int value of 0 stands for NULL
				    // and is replaced by empty override data. Any other value takes the next entry
				    // of statement.extDataList, in column order, starting again at entry 0 for
				    // every row.
				    if (colDescriptor.isLob() && colDescriptor.isNullableColumn()) {
				        if (columnValue.getIntValue() == 0) {
				            // A zero locator field means the long value is NULL
				            columnValue.setOverrideData(new byte[0]);
				        }
				        else {
							// Read locator for this LOB from list of pre-fetched locators
							byte[] locatorValue = (byte[])statement.extDataList.get(locatorPos++);
							columnValue.setOverrideData (locatorValue);
				        }
				    }
				    
				    setColumnValue(i, columnValue);
                }
            }
            else {
		        //
		        // On the subsequent times through overwrite the existing ColumnValue objects
		        //
    			for (int i = 1; i <= columnCount; i++) {
    				ColumnValue columnValue = currentRow[i-1];
    				ColumnDescriptor columnDesc = metaData.getColumn(i);
    				// Clears what the last updateRow() or deleteRow() left so it does not carry over
    				// into the new row.
    				columnValue.fallbackLocator = null;
    				columnValue.forceNull = false;

		    		columnValue.readRow (input, columnDesc, i == 1 ? metaData.hasRowSqlca : false);
    			}
			}
		}
		catch(Exception ex) {
		    String msg = ex.getMessage();
		    // HITDB2EOS means the row ran past the end of the buffered block. If the server has
		    // more, input is rewound to the row start, the next block is fetched behind it and the
		    // row is read again through advance(), which also re-checks maxRows. Otherwise there
		    // is no further row.
		    if ( msg.equals("HITDB2EOS") ) {
		        if(!exhausted) {
	                input.rewindToMark();    // Roll back to the beginning of the current row.
	                input = statement.fetchRows(input, fetchBlockSize, 0);
	                exhausted = statement.isExhausted();
		            return advance();        // Retry	    
		        } else
		            return false;
		    } else if( msg.equals("EOF2") ) {
                // EOF2 ends the result. No more fetches are tried and input is dropped.
                exhausted = true;
                input = null;
                return false;
            }
		    else
		        throw new SQLException(msg);
		}

		// rowCount counts only complete rows. The forward-only mode moves cursorRow along with it.
		// The scrollable modes move the cursor separately, so the row is cached instead.
		rowCount++;
		//
		// Add the current row to the cache or just increase the cursor row
		// by one for a forward only result set.
		//
		if(statement.isScrollable)
		    rowCache.add(currentRow);
		else
		    cursorRow++;
		
		return true;
	}

    /**
    * Moves the cursor to the previous row in the result set.
    *
    * @return true if the cursor is now positioned on a valid row,
    * or false if it is now positioned before the start of the result set.
    *
    *
    * @exception SQLException Thrown if the current type of the result set is TYPE_FORWARD_ONLY.
    */
    public boolean previous() throws SQLException
    {
        checkScrollable();
        if(statement.connection.db2v81) {
            if(scrollRowCount == 0)
                return(false);
        }
        // cursorRow is decremented before the test, so from row 1 the cursor ends at 0, before the
        // first row. Any other target is passed to absolute() as a count from the end so the
        // window is fetched backwards. With scrollRowCount 10 and cursorRow 5, the cursor becomes
        // 4, and absolute(4 - 10 - 1) = absolute(-7) lands on 10 - 7 + 1 = 4.
        if(statement.connection.db2v81) {
            //
            // Check for previous row out of range and
            // move cursor one more row.
            //
            if(--cursorRow == 0) {
                return(false);
            }
            return(absolute(cursorRow-scrollRowCount - 1));
        }
        else {
            // From row 1 this asks for row 0, which moveToRow treats as before the first row and
            // answers with false.
            return(moveToRow(cursorRow-1));
        }
    }

	/**
	* Reads rows from the repsonse stream, handles exceptions gracefully
	*/
	protected synchronized void cacheRows() throws SQLException
	{
	    // Replaces rowCache with the rows of the current input only, reading until no byte is
	    // left. The caller sets the window bounds from the resulting size.
	    int columnCount = metaData.getColumnCount();
	    rowCache = new Vector(statement.rowsetSize);
		while(input.available() > 0) {
		    // Each row needs its own array because rowCache stores the reference.
		    currentRow = null;
			try {
		        for (int i = 1; i <= columnCount; i++) {
		            ColumnDescriptor colDescriptor = metaData.getColumn(i);
		            ColumnValue columnValue = new ColumnValue(this); 
		            columnValue.readRow(input, colDescriptor, i == 1 ? metaData.hasRowSqlca : false);
		            setColumnValue(i, columnValue);
                }
				rowCache.add(currentRow);
			}
			catch (Exception ex) {
			    // HITDB2EOS and EOF2 drop the partial row and return to the loop test. Any other
			    // message is rethrown as SQLException.
			    String msg = ex.getMessage();
			    // SQLCODE222 still takes a slot. Every column gets a placeholder built with true,
			    // so cache positions keep matching row positions.
			    if(msg.equals("SQLCODE222")) {
			        for (int i = 1; i <= columnCount; i++) {
                        setColumnValue(i, new ColumnValue(this, true));
			        }
				    rowCache.add(currentRow);
			    }
			    else if(msg.equals("HITDB2EOS") ||
			            msg.equals("EOF2"))
			        continue;
			    else
				    throw new SQLException(msg);
			}
		}
	}

    public void refreshRow() throws SQLException
    {
    }

	/**
	* Moves the cursor a relative amount of rows, either positive or negative.
	*
	* Attempting to move beyond the first/last row in the result set positions
	* the cursor before/after the the first/last row. Therefore, calling
	* relative(1) on the last row of the result set moves the cursor after the
	* last row.
	*
	* @param rows The relative number of rows to move.  A positive number
	* moves the cursor forward; a negative number moves the cursor backward
	*
	* @return true if the cursor is on a row; false otherwise.
	*
	* @exception SQLException If there is no current row.
	*
	*/
	public boolean relative(int rows) throws SQLException
	{
		checkScrollable();
		if(statement.connection.db2v81) {
		    // A relative move needs a current row. Before the first row, after the last, or with
		    // no rows at all, it returns false and the cursor stays where it is.
		    if(scrollRowCount == 0 ||
		       cursorRow == 0 ||
		       cursorRow > scrollRowCount)
		        return(false);
	        // Forward moves use the row number directly. Backward moves are rewritten as a count
	        // from the end so absolute() fills the window behind the cursor. With scrollRowCount
	        // 10, cursorRow 5 and rows -2, absolute(5 - 2 - 10 - 1) = absolute(-8) lands on 10 - 8
	        // + 1 = 3. rows 0 falls through and returns true without moving.
	        if(rows > 0)
		        return(absolute(cursorRow + rows));
	        else if(rows < 0) {
			    //
			    // Compensation for lack of position
			    // to beginning of result set
			    //
			    return(absolute(cursorRow + rows - scrollRowCount - 1));
		    }
		 }
		 else {
            // The stream mode rejects a position that is not a row. After that, rows 0 keeps the
            // cursor where it is and reports success.
            if (!isValidRow(cursorRow))
                throw new SQLException("There is no current row.");
            if (rows == 0) return true;
            return moveToRow(cursorRow + rows);
         }
         return(true);
	}

    /***
    * Trim any trailing blanks from string.
    **/
    private String trimTrailing(String value) {
    
        if (value == null || value.length() == 0)
            return value;
        
        char[] chars = value.toCharArray();
        int count = chars.length;
        
        // Only the space character is removed: "ab  " becomes "ab" and "   " becomes the empty
        // string. Tabs and other whitespace stay.
        while (count > 0 && chars[count - 1] == ' ') {
            --count;
        }
        return new String(chars, 0, count);
    }

    /**
    * Returns whether the current row has been deleted.
    *
    **/
    public boolean rowDeleted()    throws   SQLException{
        checkUpdatable();
        return false;
    }

    /**
    * Returns whether the current row has been inserted.
    *
    **/
    public boolean rowInserted()   throws   SQLException{
        checkUpdatable();
        return false;
    }

    /**
    * Returns whether the current row has been updated.
    *
    * @exception                               SQLException   Thrown if the result set is not updatable.
    **/
    public boolean rowUpdated()    throws   SQLException{
        checkUpdatable();
                    return false;
    }

    /**
    * Returns the number of rows in the local row cache.
    */
    private int getCachedRowCount() {
        return(rowCache.size());
    }

    /**
    * Fetch data in forward or backwards direction.
    *
    */
    private void fetchWindow(int positionRow, boolean forward) throws SQLException {
        // scrollFetchData returns the block to cache for positionRow. Forward, the window is taken
        // to start at positionRow; backward, to end there. With 20 rows cached and positionRow 50,
        // forward gives 50 to 69 and backward gives 31 to 50.
        input = statement.scrollFetchData(positionRow, forward);
        cacheRows();
        if(forward) {
            windowStart = positionRow;
            windowEnd = positionRow + getCachedRowCount() - 1;
        }
        else {
            windowStart = positionRow - getCachedRowCount() + 1;
            windowEnd = positionRow;
        }
    }

	/** Set the column value
	*/
	protected void setColumnValue(int columnIndex, ColumnValue value) throws SQLException {
		// The array is sized from metaData.getColumnCount(), or 256 slots when metaData is null.
		// It grows by 256 when a higher index arrives, so with length 256, index 300 grows it to
		// 512. Unfilled slots stay null, and getColumnValue rejects them.
		if (currentRow == null) {
		    if(metaData != null)
				currentRow = new ColumnValue[metaData.getColumnCount()];
			else
				currentRow = new ColumnValue[256];
		}
		else if(columnIndex > currentRow.length) {
			ColumnValue grownRow[] = new ColumnValue[currentRow.length + 256];
			System.arraycopy(currentRow, 0, grownRow, 0, currentRow.length);
			currentRow = grownRow;
		}
		currentRow[columnIndex-1] = value;
	}

    /**
    * Gives a hint to the driver, which rows will be processed first.
    * This could be a strategy to decrease the amount of data to be transferred
    * when never going forward or backwards, but always to the same direction.
    */
    public void setFetchDirection(int direction) throws SQLException {
		// Only stored. getFetchDirection reports it back for scrollable sets.
		checkScrollable();
		fetchDirection = direction;
    }

    /**
    * Gives the driver a hint, of how many rows
    * should be processed at any one time. The value is passed to the statement.
    *
    * @param 	rows	number of rows
    */
    public void setFetchSize(int rows) throws SQLException
    {
        statement.setFetchSize(rows);
    }

	/**
	* Moves to the row given by the inputted row position.
	*
	* @param row The row to go to in the result set
	* @return true if the relative row positioning was successful
	*/
	private boolean moveToCachedRow(int row) {
		// rowCache element row - 1 is row number row because this mode appends every row read, in
		// order. When cursorRow already equals row, currentRow is left as it is.
		if(cursorRow != row) {
		    cursorRow = row;
			currentRow = (ColumnValue[])rowCache.elementAt(row-1);
		}
		return(true);
	}
	
	/**
	* Updating arrays is not supported; always throws.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException Always.
	*
	*/
	public void updateArray (int column, Array x) throws SQLException {
		throw new SQLException("Method not supported");
	}
	
	/**
	* Updating arrays is not supported; always throws.
	*
	* @param column  The column name.
	* @param x The new value.
	*
	* @exception SQLException Always.
	*
	*/
	public void updateArray (String column, Array x) throws SQLException {
		throw new SQLException("Method not supported");
	}
	
	/**
	* Updates the column with index column to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	* @param length   The length of the java.io.InputStream that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateAsciiStream (int column, InputStream x, int len) throws SQLException
    {
		// Every update method follows this order. It checks the row, binds the value in
		// updateStatement at the column's own index, then stores the bound parameter in the
		// column's locator. The locator is what marks the column as changed for updateRow().
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setAsciiStream(column, x, len);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	* @param length   The length of the java.io.InputStream that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateAsciiStream (String column, InputStream x, int len) throws SQLException
    {
        updateAsciiStream(requireColumnIndex(column), x, len);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
    public void updateBigDecimal (int column, BigDecimal x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setBigDecimal(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
    public void updateBigDecimal (String column, BigDecimal x) throws SQLException
    {
        updateBigDecimal(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	* @param length   The length of the java.io.InputStream that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBinaryStream (int column, InputStream x, int len) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setBinaryStream(column, x, len);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	* @param length   The length of the java.io.InputStream that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBinaryStream (String column, InputStream x, int len) throws SQLException
    {
        updateBinaryStream(requireColumnIndex(column), x, len);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBlob (int column, Blob x) throws SQLException
	{
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setBlob(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x			 The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBlob (String column, Blob x) throws SQLException
	{
        updateBlob(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBoolean (int column, boolean x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setBoolean(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBoolean (String column, boolean x) throws SQLException
    {
        updateBoolean(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateByte (int column, byte x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setByte(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateByte (String column, byte x) throws SQLException
    {
        updateByte(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBytes (int column, byte[] x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setBytes(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateBytes (String column, byte[] x) throws SQLException
    {
        updateBytes(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	* @param length   The length of the java.io.Reader that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateCharacterStream (int column, Reader x, int len) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setCharacterStream(column, x, len);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	* @param length   The length of the java.io.Reader that is the
	*                 new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateCharacterStream (String column, Reader x, int len) throws SQLException
    {
		updateCharacterStream(requireColumnIndex(column), x, len);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateClob (int column, Clob x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setClob(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateClob (String column, Clob x) throws SQLException
    {
        updateClob(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateDate (int column, Date x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setDate(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateDate (String column, Date x) throws SQLException
    {
        updateDate(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateDouble (int column, double x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setDouble(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateDouble (String column, double x) throws SQLException
    {
        updateDouble(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateFloat (int column, float x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setFloat(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateFloat (String column, float x) throws SQLException
    {
        updateFloat(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateInt (int column, int x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setInt(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateInt (String column, int x) throws SQLException
    {
        updateInt(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateLong (int column, long x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setLong(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateLong (String column, long x) throws SQLException
    {
        updateLong(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column at index column to SQL NULL.
	*
	* @param column   The column within the row.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateNull (int column) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		// The column's declared SQL type from the metadata is used as the type of the NULL.
		updateStatement.setNull(column, metaData.getColumn(column).getJdbcType());
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to SQL NULL.
	*
	* @param column   The column name
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateNull (String column) throws SQLException
    {
        updateNull(requireColumnIndex(column));
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateObject (int column, Object x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setObject(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
    }
    
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateObject (int column, Object x, int scale) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setObject(column, x, scale);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateObject (String column, Object x) throws SQLException
    {
		updateObject(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateObject (String column, Object x, int scale) throws SQLException
    {
		updateObject(requireColumnIndex(column), x, scale);
	}
	
	/**
	* Updating refs is not supported; always throws.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException Always.
	*
	*/
	public void updateRef (int column, Ref x) throws SQLException
	{
		throw new SQLException("Method not supported");
	}

	/**
	* Updating refs is not supported; always throws.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException Always.
	*
	*/
	public void updateRef (String column, Ref x) throws SQLException
	{
		throw new SQLException("Method not supported");
	}

	/**
	* Updates the underlying database with the new contents of the current row.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateRow() throws SQLException
    {
		checkUpdatable();

		// No update call since the last write means there is nothing to send.
		if (updateStatement == null) return;
		
		// Generate UPDATE command from metadata information:
		StringBuffer sql = new StringBuffer();
		
		// Catalog, schema and table come from column 1, as in deleteRow.
		sql.append("UPDATE " + metaData.getCatalogName(1) + "." + metaData.getSchemaName(1) + "." + metaData.getTableName(1) + " SET ");
		
		int columnCount = metaData.getColumnCount();

		int setCount = 0;
		for (int column = 1; column <= columnCount; column++) {
			ColumnValue columnValue = getColumnValue(column);
			if (columnValue.locator != null) {
				// Only columns with a locator join the SET list, and a comma goes before every
				// entry but the first. With columns 2 and 5 changed, the list is column 2's name
				// with =?, a comma, then column 5's name with =?.
				if ( ++setCount > 1 )
					sql.append(',');
				sql.append(metaData.getColumnName(column));
				sql.append("=?");
			}
		}

		sql.append(" WHERE CURRENT OF ");
		sql.append(getCursorName());

		// Open prepared statement for updating values:
		Db2PreparedStatement preparedStatement = (Db2PreparedStatement) statement.connection.prepareStatement(sql.toString());

		// Set cursor locator values:
		for (int column = 1; column <= columnCount; column++) {
			// Parameters are added in the same ascending column order as the SET list, so the n-th
			// ? gets the n-th changed column's value.
			ColumnValue columnValue = getColumnValue(column);
			if (columnValue.locator != null)
				preparedStatement.parameters.add(columnValue.locator);
		}

        //
        //If this is a scrollable result set we need to advance
        //the cursor to its current position.
        //
        if(statement.isScrollable) {
            // The positioned UPDATE acts on the server cursor's row, so a scrollable cursor is
            // moved to cursorRow first.
            statement.positionToRow(cursorRow);
        }
		// Execute the positioned update:
		 preparedStatement.executeUpdate();
	
		// Close the statement, since we will not use it anymore.
		preparedStatement.close();
		
		for (int column = 1; column <= columnCount; column++) {
			ColumnValue columnValue = getColumnValue(column);
			// Each written value moves to fallbackLocator and its locator is cleared, so the next
			// updateRow() starts with no column marked. fetchRow clears fallbackLocator when a
			// forward-only row array is reused.
			columnValue.fallbackLocator = columnValue.locator;
			columnValue.locator = null;
		}
		
		// The next update call creates a fresh update statement.
		updateStatement = null;
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateShort (int column, short x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setShort(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateShort (String column, short x) throws SQLException
    {
        updateShort(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateString (int column, String x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setString(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateString (String column, String x) throws SQLException
    {
        updateString(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateTime (int column, Time x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setTime(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateTime (String column, Time x) throws SQLException
    {
        updateTime(requireColumnIndex(column), x);
	}
	
	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column within the row.
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateTimestamp (int column, Timestamp x) throws SQLException
    {
		checkUpdatable();

		ColumnValue columnValue = getColumnForUpdate(column);
		updateStatement.setTimestamp(column, x);
		columnValue.locator = updateStatement.getParamValue(column);
	}

	/**
	* Updates the column specified to have the value x.
	*
	* @param column   The column name
	* @param x        The new value.
	*
	* @exception SQLException
	*            <ul>
	*              <li>If the result set is not updatable.
	*              <li>If column is not within range.
	*              <li>If the cursor is not on a row (after next is not called, or next returns false)
	*              <li>If there is an error communicating with the host system.
	*            </ul>
	*
	*/
	public void updateTimestamp (String column, Timestamp x) throws SQLException
    {
        updateTimestamp(requireColumnIndex(column), x);
	}
	
    /**
    * Checks whether the last column value fetched from this result set
    * was NULL or not.
    *
    * @return True if the last column fetched was NULL or no column was fetched, false otherwise.
    *
    */
    public boolean wasNull() throws SQLException {
        // No column has been read yet, or a failed read dropped the row. Either case is reported
        // as NULL.
        if(currentValue == null) return true;
        return currentValue.isNull();
    }

    // JDBC 4 and later methods

    public int getHoldability() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.NClob getNClob(int columnIndex) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public String getNString(int columnIndex) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.RowId getRowId(int columnIndex) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateClob(int columnIndex, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNString(int columnIndex, String x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.NClob getNClob(String columnLabel) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public String getNString(String columnLabel) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateClob(String columnLabel, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateNString(String columnLabel, String x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

}
