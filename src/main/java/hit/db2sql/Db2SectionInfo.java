/*
 * Holds what is known about one numbered statement section: its parameter and column descriptors,
 * cursor name, described state and optional statement text. setParameterCount or setColumnCount
 * must run before the matching setParameter or setColumn, because those count setters allocate the
 * arrays that the indexed methods fill and read by zero-based index.
 */
package hit.db2sql;

public class Db2SectionInfo {

	protected int sectionNumber;
	protected int parameterCount;
	protected int columnCount;
	protected ColumnDescriptor parameters[];
	protected ColumnDescriptor columns[];
	protected String cursorName;
	protected boolean described;

	public Db2SectionInfo(int sectionNumber) {
		parameterCount = 0;
		columnCount = 0;
		parameters = null;
		columns = null;
		cursorName = null;
		described = false;
		this.sectionNumber = sectionNumber;
	}

	public ColumnDescriptor getColumn(int i) {
		return columns[i];
	}

	public int getColumnCount() {
		return columnCount;
	}

	public String getCursorName() {
		return cursorName;
	}

	public ColumnDescriptor getParameter(int i) {
		return parameters[i];
	}

	public int getParameterCount() {
		return parameterCount;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public boolean isDescribed() {
		return described;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		// A count of 0 or less keeps the old array, which is null at first, so setColumn and
		// getColumn then fail. A new positive count discards any earlier descriptors.
		if (columnCount > 0)
			columns = new ColumnDescriptor[columnCount];
	}

	public void setColumn(int columnNumber, String name, int sqlType, int jdbcType,
			int length, int precision, int scale, int ccsid) {
		// Columns use the named constructor, which runs setDescriptor; setParameter uses one that
		// does not.
		columns[columnNumber] = new ColumnDescriptor(name, sqlType, jdbcType,
				length, precision, scale, ccsid);
	}

	public void setDescribed(boolean describedFlag) {
		described = describedFlag;
	}

	public void setCursorName(String cursorName) {
		this.cursorName = cursorName;
	}

	// the statement text a static SQL class gives for this section (Db2StaticSql.setManualSql)
	protected String manualSql;

	public void setManualSql(String manualSql) {
		this.manualSql = manualSql;
	}

	public void setParameterCount(int parameterCount) {
		this.parameterCount = parameterCount;
		if (parameterCount > 0)
			parameters = new ColumnDescriptor[parameterCount];
	}

	public void setParameter(int parameterNumber, int sqlType, int jdbcType,
			int length, int precision, int scale, int ccsid) {
		parameters[parameterNumber] = new ColumnDescriptor(sqlType, jdbcType,
				length, precision, scale, ccsid);
	}

}
