/*
 * Holds the metadata of one result column or statement parameter (type codes, length, precision,
 * scale, CCSID, names and a flag word) and answers ResultSetMetaData-style questions from those
 * fields. Each constructor first resets every field to a default, then copies in its arguments.
 * The constructors that take a name then call setDescriptor. setDescriptor looks the type up in
 * Db2TypeMap and derives sqlType, typeName, jdbcType, className, precision, scale, length,
 * displaySize, lob and flags from it. The get and is methods only read the stored fields, so any
 * value that setDescriptor overwrites is lost.
 */
package hit.db2sql;

import java.sql.Types;

class ColumnDescriptor implements Cloneable {
	int sqlType;
	int jdbcType;
	/**
	 * Bit set tested by hasFlag. setDescriptor sets bit 1 from the type's nullability and bit 2
	 * from its varying length, and adds 0x2000 for the text, date and time types, which is the bit
	 * isCaseSensitive reports. isReadOnly, isWritable, isSigned and isSearchable read 512, 1024,
	 * 2048 and 4096.
	 */
	int flags;
	int length;
	int scale;
	int precision;
	int ccsid;
	boolean nullable;
	int displaySize;
	/**
	 * True only for the BLOB, CLOB and DBCLOB codes; setDescriptor then forces length to 4.
	 */
	boolean lob;
	/** set by Db2CallableStatement on the described parameters of a CALL; nothing reads it */
	boolean marked;
	int platform;
	/**
	 * Replaces a ccsid of 65535 for CLOB and DBCLOB columns in setDescriptor; only the
	 * eleven-argument constructor sets it.
	 */
	int fallbackCcsid;
	int extraFlags;
	String name;
	String typeName;
	String schemaName;
	String tableName;
	String catalogName;
	String className;

	private static boolean verbose;

	/**
	 * Used for section parameters. It does not call setDescriptor, so typeName, className,
	 * displaySize and flags keep their defaults and the jdbcType argument is kept as given.
	 */
	public ColumnDescriptor(int sqlType, int jdbcType, int length,
			int precision, int scale, int ccsid) {
		this.sqlType = 0;
		this.jdbcType = 0;
		flags = 0;
		this.length = 0;
		this.scale = 0;
		this.precision = 0;
		this.displaySize = 0;
		lob = false;
		extraFlags = 0;
		name = null;
		typeName = null;
		schemaName = "";
		tableName = "";
		catalogName = "";
		className = null;
		this.sqlType = sqlType;
		this.jdbcType = jdbcType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.ccsid = ccsid;
	}

	public ColumnDescriptor(String name, int sqlType, int jdbcType,
			int length, int precision, int scale, int ccsid) {
		this.sqlType = 0;
		this.jdbcType = 0;
		flags = 0;
		this.length = 0;
		this.scale = 0;
		this.precision = 0;
		this.displaySize = 0;
		lob = false;
		extraFlags = 0;
		this.name = null;
		typeName = null;
		schemaName = "";
		tableName = "";
		catalogName = "";
		className = null;
		this.name = name;
		this.sqlType = sqlType;
		this.jdbcType = jdbcType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.ccsid = ccsid;
		// The jdbcType argument is overwritten whenever Db2TypeMap knows the type. Because
		// precision is already assigned, a DECIMAL or NUMERIC length is split into precision and
		// scale only when the precision passed in is 0.
		setDescriptor(Db2TypeMap.getTypeCode(Db2TypeMap.findByCodepoint(sqlType)), length, false);
	}

	ColumnDescriptor(String name, String typeName, int sqlType,
			int length, int scale, int precision, int extraFlags, int ccsid,
			boolean nullable, int platform, int fallbackCcsid) {
		this.sqlType = 0;
		this.jdbcType = 0;
		flags = 0;
		this.length = 0;
		this.scale = 0;
		this.precision = 0;
		this.displaySize = 0;
		lob = false;
		this.extraFlags = 0;
		this.name = null;
		this.typeName = null;
		schemaName = "";
		tableName = "";
		catalogName = "";
		className = null;
		this.name = name;
		// Only this constructor, and the one that delegates to it, turns a null name into an empty
		// string.
		if (this.name == null)
			this.name = "";
		this.typeName = typeName;
		this.sqlType = sqlType;
		this.length = length;
		this.scale = scale;
		this.precision = precision;
		this.extraFlags = extraFlags;
		this.ccsid = ccsid;
		this.nullable = nullable;
		this.platform = platform;
		this.fallbackCcsid = fallbackCcsid;
		// No jdbcType is passed here, so it stays 0 if Db2TypeMap has no entry for the type and
		// setDescriptor returns early.
		setDescriptor(Db2TypeMap.getTypeCode(Db2TypeMap.findByCodepoint(this.sqlType)), this.length, false);
	}

	ColumnDescriptor(String name, String typeName, int sqlType,
			int length, int scale, int precision, int extraFlags, int ccsid,
			boolean nullable, int platform, int fallbackCcsid,
			String schemaName, String tableName, String catalogName) {
		this(name, typeName, sqlType, length, scale, precision, extraFlags,
				ccsid, nullable, platform, fallbackCcsid);
		// Assigned after delegation so they replace the empty-string defaults; a null argument is
		// stored as null.
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.catalogName = catalogName;
	}

	public Object clone() {
		try {
			// A shallow field-by-field copy; the catch cannot fire because the class implements
			// Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	protected int getCcsid() {
		return ccsid;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getClassName() {
		return className;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public String getLabel() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public String getTypeName() {
		return typeName;
	}

	protected boolean hasFlag(int mask) {
		// True only when every bit of mask is set, so a multi-bit mask needs all of its bits.
		return (flags & mask) == mask;
	}

	protected int getSqlType() {
		return sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getTableName() {
		return tableName;
	}

	public int getLength() {
		return length;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public boolean isAutoIncrement() {
		return false;
	}

	public boolean isCaseSensitive() {
		return hasFlag(0x2000);
	}

	public boolean isCurrency() {
		return false;
	}

	public boolean isReadOnly() {
		return hasFlag(512);
	}

	public boolean isWritable() {
		return hasFlag(1024);
	}

	protected boolean isLob() {
		return lob;
	}

	public int isNullable() {
		// Returns the int code 1 if any of bits 1, 2 or 0x100 is set, and 0 otherwise.
		int result = 0;
		if ((flags & 1) != 0)
			result = 1;
		if ((flags & 2) != 0)
			result = 1;
		if ((flags & 0x100) != 0)
			result = 1;
		return result;
	}

	protected boolean isNullableColumn() {
		return nullable;
	}

	public boolean isSearchable() {
		return !hasFlag(4096);
	}

	public boolean isSigned() {
		// Only the listed numeric JDBC types can be signed, and they are unless bit 2048 is set.
		// Every other type, including those named in the second group, returns false.
		switch (jdbcType) {
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return !hasFlag(2048);
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.ROWID:
		case Types.BIT:
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
		case Types.NULL:
		case Types.CHAR:
		default:
			return false;
		}
	}

	protected void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	/**
	 * If Db2TypeMap.findByTypeCode returns null, nothing changes. Otherwise all flags are reset, so any
	 * bits set earlier are lost.
	 */
	public void setDescriptor(int ddt, int length, boolean isResultDesc) {
		Object typeInfo[] = Db2TypeMap.findByTypeCode(ddt);
		if (typeInfo == null)
			return;
		sqlType = Db2TypeMap.getCodepoint(typeInfo);
		typeName = Db2TypeMap.getTypeName(typeInfo);
		// decimal and numeric lengths carry precision in the high byte and scale in the low byte
		if (sqlType == 484 || sqlType == 485) {
			// A result descriptor always re-derives precision and scale from length. Otherwise a
			// precision already set by a constructor is kept, together with its scale and length.
			// Example: length 0x0A02 gives precision 10, scale 2 and a packed length of 10/2+1 =
			// 6, and displaySize later becomes 12.
			if (isResultDesc || precision == 0) {
				precision = length >> 8;
				scale = length & 0xff;
				this.length = precision / 2 + 1;
			}
		} else if (sqlType == 488 || sqlType == 489) {
			if (isResultDesc || precision == 0) {
				precision = length >> 8;
				scale = length & 0xff;
				// One byte per digit, so the same 0x0A02 gives a length of 10.
				this.length = precision;
			}
		} else {
			// Every other type drops any earlier precision and scale; the switch below sets them
			// again where the type has a fixed value.
			precision = 0;
			scale = 0;
			this.length = length;
		}
		flags = 0;
		if (Db2TypeMap.isNullable(typeInfo))
			flags |= 1;
		if (Db2TypeMap.isVarying(typeInfo))
			flags |= 2;
		switch (sqlType) {
		case 404:
		case 405:
			className = "java.sql.Blob";
			typeName = "BLOB";
			jdbcType = Types.BLOB;
			lob = true;
			// For every LOB code the declared length becomes precision and displaySize, and length
			// is then 4. Example: a CLOB of 1000 ends with precision 1000, displaySize 1000 and
			// length 4.
			precision = displaySize = this.length;
			this.length = 4;
			break;

		case 408:
		case 409:
			className = "java.sql.Clob";
			typeName = "CLOB";
			jdbcType = Types.CLOB;
			flags |= 0x2000;
			lob = true;
			precision = displaySize = this.length;
			this.length = 4;
			// A CLOB or DBCLOB with ccsid 65535 takes fallbackCcsid instead.
			if (ccsid == 65535) {
				ccsid = fallbackCcsid;
			}
			break;

		case 480:
		case 481:
			// Length 4 selects REAL; any other length, such as 8, gives DOUBLE.
			if (this.length == 4) {
				className = "java.lang.Float";
				typeName = "REAL";
				jdbcType = Types.REAL;
				precision = 7;
				displaySize = 13;
			} else {
				className = "java.lang.Double";
				typeName = "FLOAT";
				jdbcType = Types.DOUBLE;
				precision = 15;
				displaySize = 22;
			}
			break;

		case 484:
		case 485:
			className = "java.math.BigDecimal";
			typeName = "DECIMAL";
			jdbcType = Types.DECIMAL;
			// Two positions beyond the digits, so precision 10 gives a displaySize of 12.
			displaySize = precision + 2;
			break;

		case 456:
		case 457:
			precision = displaySize = this.length;
			// A ccsid of 65535 marks the column as bit data for the character codes. The column
			// then maps to byte[], gets no 0x2000 bit and doubles displaySize, so a length of 10
			// shows as 20.
			if (ccsid != 65535) {
				className = "java.lang.String";
				typeName = "LONGVARCHAR";
				jdbcType = Types.LONGVARCHAR;
				flags |= 0x2000;
			} else {
				className = "byte[]";
				typeName = "LONG VARCHAR FOR BIT DATA";
				jdbcType = Types.LONGVARBINARY;
				displaySize *= 2;
			}
			break;

		case 452:
		case 453:
			precision = displaySize = this.length;
			if (ccsid != 65535) {
				className = "java.lang.String";
				typeName = "CHAR";
				jdbcType = Types.CHAR;
				flags |= 0x2000;
			} else {
				className = "byte[]";
				typeName = "CHAR() FOR BIT DATA";
				jdbcType = Types.BINARY;
				displaySize *= 2;
			}
			break;

		case 448:
		case 449:
			precision = displaySize = this.length;
			if (ccsid != 65535) {
				className = "java.lang.String";
				typeName = "VARCHAR";
				jdbcType = Types.VARCHAR;
				flags |= 0x2000;
			} else {
				className = "byte[]";
				typeName = "VARCHAR() FOR BIT DATA";
				jdbcType = Types.VARBINARY;
				displaySize *= 2;
			}
			break;

		case 492:
		case 493:
			className = "java.lang.Long";
			typeName = "BIGINT";
			jdbcType = Types.BIGINT;
			precision = 19;
			displaySize = 20;
			break;

		case 496:
		case 497:
			className = "java.lang.Integer";
			typeName = "INTEGER";
			jdbcType = Types.INTEGER;
			precision = 10;
			displaySize = 11;
			break;

		case 500:
		case 501:
			className = "java.lang.Short";
			typeName = "SMALLINT";
			jdbcType = Types.SMALLINT;
			precision = 5;
			displaySize = 6;
			break;

		case 384:
		case 385:
			className = "java.sql.Date";
			typeName = "DATE";
			jdbcType = Types.DATE;
			flags |= 0x2000;
			precision = 10;
			displaySize = 10;
			break;

		case 388:
		case 389:
			className = "java.sql.Time";
			typeName = "TIME";
			jdbcType = Types.TIME;
			flags |= 0x2000;
			precision = 8;
			displaySize = 8;
			break;

		case 392:
		case 393:
			className = "java.sql.Timestamp";
			typeName = "TIMESTAMP";
			jdbcType = Types.TIMESTAMP;
			flags |= 0x2000;
			precision = 26;
			// Restores the scale that the earlier reset set to 0.
			scale = 6;
			displaySize = 26;
			break;

		case 412:
		case 413:
			className = "java.sql.Clob";
			typeName = "DBCLOB";
			jdbcType = Types.CLOB;
			flags |= 0x2000;
			lob = true;
			precision = displaySize = this.length;
			this.length = 4;
			if (ccsid == 65535) {
				ccsid = fallbackCcsid;
			}
			break;

		case 488:
		case 489:
			className = "java.math.BigDecimal";
			typeName = "NUMERIC";
			jdbcType = Types.NUMERIC;
			displaySize = precision + 2;
			break;

		case 904:
		case 905:
			precision = displaySize = this.length;
			className = "byte[]";
			typeName = "ROWID";
			jdbcType = Types.VARBINARY;
			// ROWID is binary whatever the ccsid, and always doubles its display width.
			displaySize *= 2;
			break;

		default:
			// Precision was zeroed above for these types, so displaySize ends up 0. typeName stays
			// as Db2TypeMap returned it.
			className = "java.lang.String";
			jdbcType = Types.VARCHAR;
			flags |= 0x2000;
			displaySize = precision;
			break;
		}
	}

	public String toString() {
		// Example: name ID, code 496, length 4 and ccsid 0 print "ID
		// [INTEGER,l:4,p:10,s:0,ccsid:0,496,4]". A null name prints as empty.
		return (name != null ? name : "")
				+ " [" + typeName + ",l:" + getLength() + ",p:"
				+ precision + ",s:" + scale + ",ccsid:"
				+ ccsid + "," + sqlType
				+ "," + jdbcType + "]";
	}

}
