/*
 * Converts between Java values and DB2 byte encodings, and rewrites SQL text for DB2, all through
 * static methods. The float decoders copy the input bytes, clear the sign-and-exponent byte in the
 * copy, flip it with reverseBytes and read the mantissa with the little-endian readers. The
 * decimal helpers pack and unpack digit nibbles, and hex output for logs runs through byteToHex
 * and intToHex. The SQL helpers declare cursors with host-variable markers, append a tablespace
 * clause, collapse whitespace, and translate scalar function calls by looking the name up in
 * functionMap, splitting arguments with indexOfArgComma and filling %n placeholders through
 * substituteParams and replaceAllOccurrences. functionMap is the only shared state; it is filled
 * once when the class loads and only read afterwards.
 */
package hit.db2sql;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds no instance state; every member is static and is reached through the class name.
 */
public class Db2Util {
	/**
	 * Maps an upper-cased scalar function name to a value of the form "count,template", where
	 * count is how many arguments the call must supply and the template is DB2 text with %1, %2
	 * and %3 standing for those arguments; translateFunction splits the value at its first comma.
	 */
	private static Properties functionMap = new Properties();
	
	
	static {
		functionMap.put( "ABS", "1,ABSVAL(%1)" );
		functionMap.put( "ATAN2", "2,ATAN2(%1,%2)" );
		functionMap.put( "LOG", "1,LN(%1)" );
		// Built from natural logarithms as LN(x)/LN(10), with outer parentheses so the quotient
		// stays one operand when the result is embedded in a larger expression.
		functionMap.put( "LOG10", "1,(LN(%1)/LN(10))" );
		functionMap.put( "PI", "0,3.1415926535897932" );
		// A count of 0 marks a template that replaces the whole call, so any arguments written in
		// the source call are dropped; NOW() becomes CURRENT TIMESTAMP.
		functionMap.put( "NOW", "0,CURRENT TIMESTAMP" );
		functionMap.put( "CURDATE", "0,CURRENT DATE" );
		functionMap.put( "CURTIME", "0,CURRENT TIME" );
		functionMap.put( "DAYOFMONTH", "1,DAY(%1)" );
		functionMap.put( "LEFT", "2,SUBSTR(%1,1,%2)" );
		// %1 and %2 each appear twice and every occurrence is replaced, so RIGHT(name,3) becomes
		// SUBSTR(name,LENGTH(name)-3+1,3), the last three characters.
		functionMap.put( "RIGHT", "2,SUBSTR(%1,LENGTH(%1)-%2+1,%2)" );
		functionMap.put( "UCASE", "1,TRANSLATE(%1)" );
		functionMap.put( "USER", "0,USER" );
		functionMap.put( "IFNULL", "2,COALESCE(%1,%2)" );
		functionMap.put( "SUBSTRING", "3,SUBSTR(%1,%2,%3)" );
		// Both arguments are wrapped in BIGINT before MOD, so MOD(a,b) becomes
		// MOD(BIGINT(a),BIGINT(b)) and the two operands share one integer type.
		functionMap.put( "MOD", "2,MOD(BIGINT(%1),BIGINT(%2))" );
	}

    /**
     * Decodes a value whose first byte holds a sign bit and a seven-bit exponent and whose other
     * bytes are a big-endian integer mantissa. The copy in t leaves the caller's array untouched.
     * Eight bytes are expected; fewer make readLittleEndianLong index past the end. Example: 41 10
     * 00 00 00 00 00 00 gives exponent 65 and mantissa 0x10 shifted left 48 bits, which is 2^52.
     * The result is then 2^(4*(65-78)) * 2^52 = 2^-52 * 2^52 = 1.0.
     */
    public static double decodeDouble(byte ba[], int offset, int length) {
		byte t[] = new byte[length];
		System.arraycopy(ba,offset,t,0,length);
        // Masking with 0x7F keeps the exponent in the range 0 to 127, apart from the sign bit.
        short exp = (short)(t[0]&0x7F);
        byte expneg = (byte)(t[0]&0x80);
        // Zeroing the exponent byte in the copy keeps it out of the mantissa, which then spans
        // only the bytes after it.
        t[0] = 0;
		// Reversing puts the last byte first, so the little-endian reader sees the big-endian
		// mantissa in the right order.
		t = reverseBytes(t);
        long i = readLittleEndianLong(t);
        // value = mantissa * 16^(exponent-78)
        double val = Math.pow(2.0d, (short)((short)(exp-78)<<2)) * i;
        if(expneg!=0)
            return -val;
            else
            return val;
    }
    
    /**
     * Adds ts to the end of a CREATE ... TABLE statement that has no "IN " yet. The tests run on
     * an upper-case copy, so keywords match in any case, while the original text is what gets
     * returned. Example: appendTablespace("create table t (a int)", "IN TS1") returns "create
     * table t (a int) IN TS1". Any other statement, or one already containing "IN ", comes back
     * unchanged.
     */
    public static String appendTablespace( String sql, String ts ) {
    	String sql2 = sql.toUpperCase();
    	if( !sql2.startsWith("CREATE") )
    		return sql;
    	// The search starts at index 7, just past "CREATE ", and finds TABLE anywhere after it,
    	// not only as the next word.
    	int p = sql2.indexOf("TABLE",7);
    	if( p < 0 )
    		return sql;
    	// Any "IN " from index 13 onward counts as an existing clause, since this is a plain
    	// substring search. indexOf from 13 returns 13 or more when it finds a match, so p > 0
    	// means found.
    	p = sql2.indexOf("IN ",13);
    	if( p > 0 )
    		return sql;
    	// ts is appended verbatim after one space; the method adds no keyword of its own.
    	sql = new StringBuffer(sql).append(" ").append(ts).toString();
    	return sql;
    }
    
    /**
     * Reads four bytes with ba[0] least significant. Masking with 0xFF stops each byte from
     * sign-extending before the shift, and a top byte of 0x80 or more makes the int negative.
     * Example: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
     */
    public static int readLittleEndianInt(byte[] ba) {
        return ((0xFF&ba[3])<<24)+((0xFF&ba[2])<<16)+
               ((0xFF&ba[1])<<8)+(0xFF&ba[0]);
    }

    /**
     * Reads eight bytes with ba[0] least significant; each byte is masked to 0..255 and cast to
     * long before it is shifted.
     */
    public static long readLittleEndianLong(byte[] ba) {
		// The cast to long must come before the shift: an int shift by 56 is taken modulo 32, so
		// it would shift by only 24.
		long result = (long)(0xFF&ba[7])<<56;
        result += (long)(0xFF&ba[6])<<48;
        result += (long)(0xFF&ba[5])<<40;
        result += (long)(0xFF&ba[4])<<32;
        result += (long)(0xFF&ba[3])<<24;
        result += (long)(0xFF&ba[2])<<16;
        result += (long)(0xFF&ba[1])<<8;
		result += (long)(0xFF&ba[0]);
		return result;
    }
    
    /**
     * Two nulls compare equal and one null never equals an array; otherwise the lengths and every
     * byte must match.
     */
    public static boolean bytesEqual(byte b1[], byte b2[]) {
    	if( (b1 == null) && (b2 == null) )
    		return true;
    		
    	if( (b1 == null) || (b2 == null) )
    		return false;
    		
    	if( b1.length != b2.length )
    		return false;
		for( int i=0; i<b1.length; i++ ) {
			if( b1[i] != b2[i] ) {
				return false;
			}
		}
		return true;
    }

	/**
	 * Builds the text for a cursor declaration named CUR followed by cursorNumber, adding WITH
	 * HOLD when hold is set. Only statements that start with SELECT, WITH or VALUES, in any case,
	 * get this prefix. Other statements, including ones with leading blanks, come back with only
	 * the marker rewrite. Example: declareCursor(3, "select a from t where b = ? and c = '?'",
	 * false) returns "DECLARE CUR3 CURSOR FOR select a from t where b = :H and c = '?'".
	 */
	public static String declareCursor( int cursorNumber, String statement, boolean hold ) {
		char[] sa = statement.toCharArray();
		String csql = "";
		String sql = statement.toUpperCase();
		// The upper-case copy is used only for this test; the characters copied below come from
		// sa, so the statement keeps its original case.
		if( sql.startsWith("SELECT")||sql.startsWith("WITH")||sql.startsWith("VALUES") ) {
			if( hold ) {
				csql = new StringBuffer("DECLARE CUR").append(cursorNumber).append(" CURSOR WITH HOLD FOR ").toString();
			} else {
				csql = new StringBuffer("DECLARE CUR").append(cursorNumber).append(" CURSOR FOR ").toString();
			}
		}
		// replace parameter markers outside quoted literals with host variables
		int inquotes = 0;
		// Each '?' outside a literal becomes :H with no number, so every marker maps to the same
		// host-variable name.
		for( int i = 0; i < sa.length; i++ ) {
			char t = sa[i];
			if( (inquotes == 0) && (t == '?') ) {
				csql = new StringBuffer(csql).append(":H").toString();
			} else {
				csql = new StringBuffer(csql).append(t).toString();
				// A doubled quote inside a literal flips the state twice and leaves it inside the
				// literal, so '' escapes need no special case.
				if( t == '\'' ) {
					inquotes ^= 1; // flip bit
				}
			}
		}
		return csql;
	}

	/**
	 * Splits text such as "(a:1,b+c:3)" into a raw list of two-element String arrays: [a,1],
	 * [b,null], [c,3]. Pairs are separated by commas or plus signs, and a name is separated from
	 * its value by a colon.
	 */
	public static ArrayList parseNameValuePairs( String pairs ) {
		// One leading '(' and one trailing ')' are each removed when present, checked separately;
		// an empty string throws StringIndexOutOfBoundsException here.
		if( pairs.charAt(0) == '(' ) {
			pairs = pairs.substring(1);
		}
		if( pairs.charAt(pairs.length()-1) == ')' ) {
			pairs = pairs.substring(0,pairs.length()-1);
		}
		
		ArrayList list = new ArrayList();
		// StringTokenizer skips empty tokens, so consecutive separators such as ",," produce no
		// entry.
		StringTokenizer st = new StringTokenizer(pairs,",+");
		while( st.hasMoreTokens() ) {
			String t = st.nextToken();
			// Colons are delimiters too, so a token ":x" yields the name x, and anything after a
			// second colon is dropped.
			StringTokenizer st2 = new StringTokenizer(t,":");
			if( st2.hasMoreTokens() ) {
				String[] subelements = new String[2];
				subelements[0] = st2.nextToken();
				subelements[1] = (st2.hasMoreTokens() ? st2.nextToken() : null); // in case no value specified
				list.add(subelements);
			}
		}
		// A result with no pairs comes back as null rather than as an empty list, so callers must
		// test for null.
		return (list.isEmpty() ? null : list);
	}
	
	/**
	 * Returns a short description for a DB2 SQLCODE: negative codes are errors, positive codes are
	 * warnings or conditions, 0 is success and 100 is end of data. Some codes share one text, and
	 * any code not listed falls through to the default.
	 */
	public static String sqlCodeMessage(int sqlcode)
	{
		switch(sqlcode)
		{
		case(-30090):
			return "Remote operation invalid";
		case(-30082):
			return "Security error";
		case(-30081):
			return "Communication error";
		case(-30080):
			return "Communication error";
		case(-30074):
			return "Distribution reply error";
		case(-30073):
			return "Distribution parameter value error";
		case(-30072):
			return "Distribution parameter error";
		case(-30071):
			return "Distribution object error";
		case(-30070):
			return "Distribution command error";
		case(-30061):
			return "RDB not found";
		case(-30060):
			return "RDB authorization failure";
		case(-30053):
			return "Bind Owner authorization failure";
		case(-30051):
			return "Bind not active";
		case(-30050):
			return "Invalid command while bind in prog";
		case(-30041):
			return "Distribution memory allocation err, disconnect";
		case(-30040):
			return "Distribution memory allocation err";
		case(-30021):
			return "Distribution compatibility error";
		case(-30020):
			return "Distribution protocol error, disconnect";
		case(-30000):
			return "Distribution protocol error, no disconnect";
		case(-10019):
			return "Diskette door open";
		case(-8101):
			return "Segment in error";
		case(-8100):
			return "Page number too high";
		case(-3608):
			return "Parent in Check Pending state";
		case(-3606):
			return "# check & exception tables not match";
		case(-3605):
			return "Exception Table same as Check Table";
		case(-3604):
			return "Invalid Exception Table";
		case(-3603):
			return "Constraint Violations";
		case(-3600):
			return "Table not in check pend state";
		case(-1622):
			return "Invalid state";
		case(-1621):
			return "Must commit to use event monitor";
		case(-1619):
			return "Cannot drop active event monitor";
		case(-1618):
			return "Event monitor path is in use";
		case(-1617):
			return "Event monitor data files are full";
		case(-1616):
			return "Event monitor not activated";
		case(-1614):
			return "IO error on activating event monitor";
		case(-1613):
			return "Bad OPTION specified for event monitor";
		case(-1612):
			return "Bad path specified for event monitor";
		case(-1590):
			return "LONG not allowed on devices";
		case(-1424):
			return "Too many transition tbles";
		case(-1423):
			return "No blobs for dwn lvl cl";
		case(-1422):
			return "Container wrong size";
		case(-1421):
			return "MBCS conversion error";
		case(-1420):
			return "Too many concat operators";
		case(-1419):
			return "Package not executable";
		case(-1339):
			return "Not Atomic Compound SQL error(s)";
		case(-1295):
			return "Global dir router invalid";
		case(-1294):
			return "Global dir path invalid";
		case(-1293):
			return "Global dir error";
		case(-1291):
			return "Direcory services error";
		case(-1290):
			return "DB2CLIENTCOMM env var inv";
		case(-1248):
			return "Db not defined with TM";
		case(-1247):
			return "XA TM uses syncpoint 2";
		case(-1245):
			return "Max client connects";
		case(-1229):
			return "System error rollback";
		case(-1227):
			return "Updatale cat values inv";
		case(-1219):
			return "Out of private memory";
		case(-1216):
			return "Invalid use of graphic data";
		case(-1008):
			return "Invalid tablespace id";
		case(-1007):
			return " error finding pages in DMS tablespace";
		case(-998):
			return "General XA error";
		case(-996):
			return "Error freeing pages in DMS tablespace";
		case(-994):
			return "Reserved";
		case(-992):
			return "Release number incompatible";
		case(-990):
			return "Index structure limit error";
		case(-988):
			return "App ctl heap out of memory";
		case(-986):
			return "File error - file renamed";
		case(-985):
			return "File error - catalog file bad";
		case(-984):
			return "Unsuccessful commit or rollback";
		case(-982):
			return "Disk error on temp file";
		case(-980):
			return "Disk error";
		case(-979):
			return "Commit failed with SYNCPOINT NONE";
		case(-978):
			return "Diskette write-protected";
		case(-977):
			return "Unknown commit state";
		case(-976):
			return "Diskette door open";
		case(-970):
			return "Read-only file";
		case(-969):
			return "Unknown sql error another product";
		case(-968):
			return "Disk full";
		case(-967):
			return "Format error in sqlcode map file";
		case(-966):
			return "Error opening sqlcode mapping file";
		case(-964):
			return "Log file full";
		case(-962):
			return "Svr remote svcs heap too small";
		case(-961):
			return "Rqstr remote svcs heap too small";
		case(-960):
			return "Max nbr of files in database";
		case(-959):
			return "Server comm heap too small";
		case(-958):
			return "Max number of files open";
		case(-957):
			return "Requestor comm heap too small";
		case(-956):
			return "Database heap too small";
		case(-955):
			return "Sort heap error";
		case(-954):
			return "Application heap too small";
		case(-953):
			return "Agent heap too small";
		case(-952):
			return "User cancel";
		case(-951):
			return "Table in use - alter disallowed";
		case(-950):
			return "Cursors active on dropped object";
		case(-931):
			return "All inodes used, system limit";
		case(-930):
			return "Insufficient storage";
		case(-926):
			return "ROLLBACK not allowed";
		case(-925):
			return "COMMIT not allowed";
		case(-920):
			return "Reject DB connection to SA REQ";
		case(-918):
			return "ROLLBACK required";
		case(-913):
			return "Dist env rollback";
		case(-912):
			return "Too many lock requests";
		case(-911):
			return "Deadlock";
		case(-910):
			return "Drop pending";
		case(-904):
			return "Lock timeout";
		case(-903):
			return "Commit failed, rollback";
		case(-902):
			return "Fatal error";
		case(-901):
			return "Non-fatal system error";
		case(-868):
			return "Connection already exists";
		case(-866):
			return "Connect redirect failed";
		case(-865):
			return "Inv TM_DATABASE value";
		case(-859):
			return "TM not for 2 phase commit apps";
		case(-847):
			return "Can't change connection settings";
		case(-843):
			return "Connection does not exist";
		case(-842):
			return "Connection already exists";
		case(-840):
			return "Too many items in list";
		case(-822):
			return "Invalid address in sqlda";
		case(-818):
			return "Time stamp conflict";
		case(-811):
			return "More than one row or value";
		case(-808):
			return "Inconsistent connect semantics";
		case(-805):
			return "Program not bound";
		case(-804):
			return "Bad input parameters";
		case(-803):
			return "Distinct violation";
		case(-802):
			return "Arith overflow or divide by zero";
		case(-801):
			return "Divide by zero";
		case(-752):
			return "Inoperative package";
		case(-751):
			return "Invalid triggered statement";
		case(-724):
			return "Max level of cascading";
		case(-723):
			return "Trigger error";
		case(-713):
			return "Invalid replace value for sp reg";
		case(-707):
			return "Object uses reserved name";
		case(-697):
			return "Invalid correlation name use";
		case(-696):
			return "Invalid trigger definition";
		case(-683):
			return "Incompatible column constraint";
		case(-680):
			return "Too many columns for table";
		case(-673):
			return "Primary key not unique";
		case(-670):
			return "Row length too large";
		case(-669):
			return "Cannot drop primary key";
		case(-668):
			return "Table in CHECK PENDING state";
		case(-667):
			return "Ref constraint does not hold";
		case(-659):
			return "Architectural size limit of object";
		case(-644):
			return "Invalid keyword value";
		case(-638):
			return "No column definitions";
		case(-637):
			return "Dup pk or drop pk clause";
		case(-634):
			return "Delete rule cannot be CASCADE";
		case(-633):
			return "Delete rule is restricted";
		case(-632):
			return "Delete rule restriction";
		case(-631):
			return "Foreign key is too long";
		case(-629):
			return "Foreign key is not nullable";
		case(-628):
			return "DDL: multiple or conflict keywords";
		case(-624):
			return "Table already has primary key";
		case(-614):
			return "Index key too long";
		case(-613):
			return "Primary key too long";
		case(-612):
			return "Duplicate column name";
		case(-607):
			return "Op not allowed on system tables";
		case(-604):
			return "Invalid length, precision, scale";
		case(-603):
			return "Cannot create unique index";
		case(-602):
			return "Too many columns in index";
		case(-601):
			return "Duplicate table or view name";
		case(-600):
			return "Udf - dup func signature";
		case(-586):
			return "Too many schema names";
		case(-585):
			return "Duplicate schema name";
		case(-584):
			return "Inv use of NULL or DEFAULT";
		case(-583):
			return "Variant or ext action function";
		case(-582):
			return "Inv predicate in CASE expr";
		case(-581):
			return "Data types of CASE expr incompat";
		case(-580):
			return "Result of CASE expr cannot be NULL";
		case(-576):
			return "Repetitive alias chain";
		case(-575):
			return "View is inoperative";
		case(-574):
			return "DEFAULT invalid for column";
		case(-573):
			return "Contraint col not primary key";
		case(-572):
			return "Inoperative package";
		case(-569):
			return "User or group ambiguity";
		case(-567):
			return "Invalid authorization id";
		case(-562):
			return "Privilege not allowed for public";
		case(-558):
			return "Revoke stmt denied--has CONTROL";
		case(-557):
			return "Invalid combination of privileges";
		case(-556):
			return "Revoke stmt denied--priv not held";
		case(-555):
			return "Cannot revoke privilege from self";
		case(-554):
			return "Cannot grant privilege to self";
		case(-553):
			return "SYSIBM qualifier";
		case(-552):
			return "Auth error without object insert";
		case(-551):
			return "Authorization error with object insert";
		case(-548):
			return "Check contraint invalid";
		case(-546):
			return "Check contraint invalid";
		case(-545):
			return "Check contraint not satisfied";
		case(-544):
			return "Check contraint violated";
		case(-543):
			return "Restricted row delete";
		case(-542):
			return "Pk column cannot allow nulls";
		case(-541):
			return "Duplicate referential constraint";
		case(-539):
			return "Table does not have primary key";
		case(-538):
			return "Foreign key does not match pk";
		case(-537):
			return "Dup column in key def";
		case(-536):
			return "Descendent in subquery";
		case(-535):
			return "Multi-row delete not allowed";
		case(-534):
			return "Multi-row update of pk";
		case(-533):
			return "Multi-row insert not allowed";
		case(-532):
			return "Delete is restricted";
		case(-531):
			return "Cannot update primary key";
		case(-530):
			return "Invalid foreign key value";
		case(-519):
			return "Statement has an open cursor";
		case(-518):
			return "Execute not a prepared statement";
		case(-517):
			return "Prepared statment not a select";
		case(-516):
			return "Describe not a prepared statement";
		case(-514):
			return "Cursor not prepared";
		case(-511):
			return "For update not allowed";
		case(-510):
			return "Table cannot be modified";
		case(-509):
			return "Table not same as for cursor";
		case(-508):
			return "Cursor not on a row";
		case(-507):
			return "Cursor not open (update or delete)";
		case(-504):
			return "Cursor name not defined";
		case(-503):
			return "Column not in update clause";
		case(-502):
			return "Cursor already open";
		case(-501):
			return "Cursor not open (fetch or close)";
		case(-493):
			return "UDF returned bad date or time value";
		case(-492):
			return "DDL: miss match with source type";
		case(-491):
			return "DDL: missing reqired clause";
		case(-489):
			return "Inv BOOLEAN in select list result";
		case(-487):
			return "Attempt to excute an SQL statement";
		case(-486):
			return "Boolean type is system used only";
		case(-483):
			return "Parm num not match with source";
		case(-478):
			return "Other obj depends on this obj";
		case(-476):
			return "Reference to function is not unique";
		case(-475):
			return "Result type of source is different";
		case(-473):
			return "Reserved object name";
		case(-465):
			return "Unable to start fenced UDF";
		case(-463):
			return "UDF returns an invalid sqlstate";
		case(-461):
			return "Invalid CAST";
		case(-459):
			return "AS CAST use error";
		case(-458):
			return "DDL refers UDF signature not found";
		case(-457):
			return "Name reserved for system use";
		case(-456):
			return "Duplicate specific name";
		case(-455):
			return "Diff schema for UDF name & specific";
		case(-454):
			return "Duplicate UDF name and signature";
		case(-453):
			return "Error in RETURNS and CAST FROM";
		case(-452):
			return "Hostvar file inaccessible";
		case(-451):
			return "DDL: invalid type for external UDF";
		case(-450):
			return "UDF generates too long result value";
		case(-449):
			return "Invalid EXTERNAL NAME format";
		case(-448):
			return "Exceed max number of parameters";
		case(-444):
			return "Unable to access UDF function";
		case(-443):
			return "UDF returns error sqlstate";
		case(-442):
			return "Error refering function in DML";
		case(-441):
			return "Invalid use of DISTINCT with scalar";
		case(-440):
			return "No function with compatible arg";
		case(-439):
			return "Error in UDF";
		case(-438):
			return "App raised error";
		case(-436):
			return "C language char string missing NUL";
		case(-435):
			return "Inv SQLSTATE in RAISE_ERROR";
		case(-433):
			return "Value is too long";
		case(-432):
			return "Parameter marker cannot have udf nm";
		case(-431):
			return "UDF interrupted";
		case(-430):
			return "UDF abnormal end";
		case(-429):
			return "Handle table full";
		case(-428):
			return "DISCONNECT in unit of work notallow";
		case(-427):
			return "Dynamic ROLLBACK not valid";
		case(-426):
			return "Dynamic COMMIT not valid";
		case(-423):
			return "Invalid handle";
		case(-421):
			return "Diff number of columns for union";
		case(-420):
			return "Invalid character in input string";
		case(-419):
			return "Division produced negative scale";
		case(-418):
			return "Parameter marker in select clause";
		case(-417):
			return "Invalid use of parameter markers";
		case(-416):
			return "Long string in union";
		case(-415):
			return "Incompatible data types for union";
		case(-413):
			return "Overflow during data conversion";
		case(-412):
			return "Multiple columns in subquery";
		case(-410):
			return "Float literal too long";
		case(-409):
			return "Invalid operand for count";
		case(-408):
			return "Invalid data type for column";
		case(-407):
			return "Column cannot be null";
		case(-406):
			return "Derived value out of range";
		case(-405):
			return "Numeric literal out of range";
		case(-404):
			return "Update or insert string too long";
		case(-403):
			return "Alias object undefined";
		case(-402):
			return "Invalid type for arithmetic op";
		case(-401):
			return "Operands not comparable";
		case(-355):
			return "LOB col cannot be logged";
		case(-352):
			return "LOB col cannot be inserted by DRDA";
		case(-351):
			return "LOB col cannot be selected by DRDA";
		case(-350):
			return "LOB col cannot be idx, key, constr";
		case(-346):
			return "Invalid reference to comm tbl exp";
		case(-345):
			return "Cannot use GROUP BY or HAVING here";
		case(-344):
			return "Columns must match exactly";
		case(-343):
			return "Col names required";
		case(-342):
			return "Comm tbl exp use UNION ALL";
		case(-341):
			return "Cyclic ref between comm tbl exp";
		case(-340):
			return "Duplicate common table expression";
		case(-334):
			return "Converion overflow";
		case(-332):
			return "No conversn source-cp to target-cp";
		case(-313):
			return "Wrong nbr of host variables";
		case(-312):
			return "Unusable host variable";
		case(-311):
			return "Length of host var is negative";
		case(-309):
			return "Host var should not be null";
		case(-308):
			return "Host var limit reached";
		case(-305):
			return "Host var cannot be null";
		case(-304):
			return "Value not in range of host var";
		case(-303):
			return "Data types not comparable";
		case(-302):
			return "Host variable value too large";
		case(-301):
			return "Host variable has invalid type";
		case(-299):
			return "Container already added";
		case(-298):
			return "Bad container pathname";
		case(-297):
			return "Container pathname too long";
		case(-296):
			return "Tablespace limit exceeded";
		case(-295):
			return "Container names too long";
		case(-294):
			return "Container already in use";
		case(-293):
			return "Error accessing container";
		case(-292):
			return "Cannot create internal db file";
		case(-291):
			return "Invalid state transition";
		case(-290):
			return "Access to tablespace not allowed";
		case(-289):
			return "Cannot allocate new pages in tablespace";
		case(-288):
			return "Long tablespace cannot use system";
		case(-287):
			return "SYSCATSPACE not for user objects";
		case(-286):
			return "Need default tblspce for new tables";
		case(-285):
			return "All table parts must be in tblspce";
		case(-284):
			return "Invalid tablespace type for clause";
		case(-283):
			return "Cannot drop only temp tablespace";
		case(-282):
			return "Cannot drop tblspace, tbl conflict";
		case(-281):
			return "Cannot add containers to tablespace";
		case(-270):
			return "Function not supported";
		case(-259):
			return "Container map too big";
		case(-258):
			return "Cannot add container to pool";
		case(-257):
			return "Raw device containers not allowed";
		case(-243):
			return "SENSITIVE cannot be defined for the specified SELECT statement, cursor";
		case(-224):
			return "The result table does not agree with the base table using cursor";
		case(-222):
			return "Operation was attempted against a hole in cursor";
		case(-220):
			return "Explain table has improper def";
		case(-219):
			return "Required explain table not exist";
		case(-214):
			return "Bad expression in group by or order by";
		case(-212):
			return "Duplicate table designator";
		case(-208):
			return "Column not part of result table";
		case(-207):
			return "Cannot orderby column name with union";
		case(-206):
			return "Not a column of referenced tables";
		case(-205):
			return "Not a column";
		case(-204):
			return "Undefined name";
		case(-203):
			return "Ambiguous column reference";
		case(-199):
			return "Illegal use of reserved word";
		case(-198):
			return "No statement text";
		case(-197):
			return "No qualified columns in ORDER BY";
		case(-193):
			return "NOT NULL needs DEFAULT";
		case(-191):
			return "Truncated DBCS character found";
		case(-187):
			return "Datetime register is invalid";
		case(-183):
			return "Datetime arithmetic out of range";
		case(-182):
			return "Datetime arithmetic invalid";
		case(-181):
			return "Datetime value invalid";
		case(-180):
			return "Datetime syntax invalid";
		case(-176):
			return "Translate scalar argument invalid";
		case(-172):
			return "Function name invalid";
		case(-171):
			return "Argument invalid";
		case(-170):
			return "Nbr of arguments invalid";
		case(-161):
			return "With check violation";
		case(-160):
			return "With check not allowed on view";
		case(-159):
			return "Drop view on table";
		case(-158):
			return "Nbr of columns does not match";
		case(-157):
			return "View name in foreign key";
		case(-156):
			return "Command not allowed on view";
		case(-155):
			return "Trigger trans tbl not modifiable";
		case(-153):
			return "No column list";
		case(-151):
			return "Column not updatable";
		case(-150):
			return "View not updatable";
		case(-146):
			return "Unsupported ANSI syntax";
		case(-142):
			return "Syntax not supported";
		case(-138):
			return "Substr arg out of range";
		case(-137):
			return "Length of concat too long";
		case(-134):
			return "Improper use of long string";
		case(-132):
			return "Like predicate invalid";
		case(-131):
			return "Incompatible data for like";
		case(-130):
			return "Invalid escape character";
		case(-129):
			return "Too many table names";
		case(-127):
			return "Dup distinct";
		case(-125):
			return "No result column";
		case(-123):
			return "Parameter must be constant";
		case(-122):
			return "No group by";
		case(-121):
			return "Dup column name";
		case(-120):
			return "Clause includes SQL fn";
		case(-119):
			return "Column not in group by";
		case(-118):
			return "Object table in from clause";
		case(-117):
			return "Wrong nbr of insert values";
		case(-112):
			return "Operand is SQL function";
		case(-111):
			return "No column name";
		case(-110):
			return "Invalid hex constant";
		case(-109):
			return "Clause not permitted";
		case(-108):
			return "Name has too many qualifiers";
		case(-107):
			return "Name too long";
		case(-105):
			return "Invalid string constant";
		case(-104):
			return "Invalid character or token";
		case(-103):
			return "Invalid numeric literal";
		case(-102):
			return "String constant too long";
		case(-101):
			return "Statement too long";
		case(-84):
			return "Bad SQL statement";
		case(-51):
			return "Reserved";
		case(-29):
			return "INTO clause required";
		case(-13):
			return "Cursor or statement name =";
		case(-10):
			return "String constant not terminated";
		case(-7):
			return "Illegal character";
		case(0):
			return "SUCCESS";
		case(12):
			return "Correlation without qualification";
		case(20):
			return "Unsupported bind or prep options";
		case(100):
			return "Eof";
		case(139):
			return "Duplicate column conistraint";
		case(143):
			return "Invalid syntax ignored";
		case(217):
			return "Explain mode incompatible";
		case(236):
			return "Not enough sqlvars, none filled in";
		case(237):
			return "Distinct type: not enough sqlvars, some filled in";
		case(238):
			return "LOB type: not enough sqlvars, none filled in";
		case(239):
			return "Distinct type: not enough sqlvars, none filled in";
		case(280):
			return "New view replaced old";
		case(347):
			return "Possible infinite loop";
		case(403):
			return "Alias target is not defined";
		case(434):
			return "Clause value has been replaced";
		case(437):
			return "Sub-optimal query";
		case(445):
			return "Function has truncated value";
		case(447):
			return "Create UDF contains redundant keyw";
		case(462):
			return "UDF returns a warning sqlstate";
		case(474):
			return "DDL:could truncate value at runtime";
		case(477):
			return "DDL:could truncate value at runtime";
		case(541):
			return "Duplicate referential constraint";
		case(595):
			return "Isolation level escalated";
		case(598):
			return "Existing index used";
		case(599):
			return "Compare func not created for lstr";
		case(605):
			return "Index already exists";
		case(965):
			return "Unknown SQL warning another product";
		case(997):
			return "XA informational message";
		case(1244):
			return "Disconn at next commit";
		case(1251):
			return "XA no data to return from recover";
		case(1580):
			return "Trailing blanks are truncated";
		case(1615):
			return "Event monitor state not changed";
		case(3601):
			return "Auto Check pending state";
		case(3602):
			return "Constraint violation moved";
		case(30101):
			return "Rebind options ignored";
		case(30102):
			return "Connection disabled";
		// Unlisted codes keep their number in the text, for example "Unknown SQLCODE (-1234)".
		default:
			return new StringBuffer("Unknown SQLCODE (").append(sqlcode).append(")").toString();
		}
	}

    /**
     * Single-precision counterpart of decodeDouble: sign and exponent come from the first byte,
     * followed by a three-byte big-endian mantissa. Four bytes are expected, since
     * readLittleEndianInt reads indices 0 to 3 of the reversed copy. Example: 41 10 00 00 gives
     * exponent 65 and mantissa 0x100000 = 2^20, so the result is 2^(4*(65-70)) * 2^20 = 1.0.
     */
    public static float decodeFloat(byte ba[], int offset, int length) {
    	double d = 0f;
		byte t[] = new byte[length];
		System.arraycopy(ba,offset,t,0,length);
        short exp = (short)(t[0]&0x7F);
		if( exp < 33 ) {
			// d is still 0 here, so such values return positive zero whatever the sign bit says.
			return (float)d; // very small exponents decode as zero
		}
        byte expneg = (byte)(t[0]&0x80);
        t[0] = 0;
		t = reverseBytes(t);
        // After the exponent byte is zeroed and the copy reversed, index 3 holds 0. The int is
        // therefore the 24-bit mantissa and is never negative.
        int i = readLittleEndianInt(t);
        // value = mantissa * 16^(exponent-70)
        d = Math.pow(2.0d, (short)((short)(exp-70)<<2)) * i;
        if(expneg!=0)
            return -(float)d;
            else
            return (float)d;
    }
    
    /**
     * Prepends '0' until the decimal text is at least length characters long; longer text is never
     * cut. Example: zeroPad(7, 3) gives "007". The minus sign of a negative value stays in the
     * text, so zeroPad(-5, 3) gives "0-5".
     */
    public static String zeroPad( int value, int length ) {
    	String zPad = Integer.toString(value); 
    	while( zPad.length() < length ) {
    		zPad = new StringBuffer("0").append(zPad).toString(); 
    	}
    	return zPad;
    }
    
    // hex dump of a byte array range to the log
    public static void logHexDump(Object connection, Object statement, PrintWriter logger, byte ba[], int offset, int length, boolean outbound) {
    	// A null logger turns logging off. connection and statement are used only for their hash
    	// codes and must not be null.
    	if( logger == null )
    		return;
		// Every output line starts with this prefix, which holds both hash codes in hex followed
		// by "> " for outbound or "< " for inbound data.
		String pr = new StringBuffer("[hitdb2][@").append(Integer.toHexString(connection.hashCode())).append("][@").append(Integer
			.toHexString(statement.hashCode())).append("]").append(outbound?"> ":"< ").toString();

		logger.print(pr);
		// j counts bytes on the current line and k counts bytes in the current group. A space goes
		// out whenever eight bytes have been printed since the last one, and a new prefixed line
		// starts after sixteen bytes, so each line shows up to sixteen bytes in two groups of
		// eight.
		for( int i = offset, j = 0, k=0, len = offset+length; i < len; j+=1, k+=1, i++) {
			if( k > 7) {
			   logger.print(" ");
			   k=0;
			}
			if( j > 15 ) {
			  j=0;
			  logger.println();
			  logger.print(pr);
			}
			// byteToHex always yields two digits for a byte, which keeps the columns aligned.
			logger.print(byteToHex(ba[i]));
		}
		logger.println();
    }
    
    // coercians...
    public static BigDecimal toBigDecimal(Object o) {
    	if( o instanceof BigDecimal )
    		return (BigDecimal)o;
    	else if( o instanceof java.math.BigInteger )
    		return new BigDecimal((java.math.BigInteger)o);
    	else if( o instanceof String )
    		return new BigDecimal((String)o);
    	else if( o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte )
    		return BigDecimal.valueOf(((Number)o).longValue());
    	else if( o instanceof Float )
    		return new BigDecimal(o.toString());
    	else
    		return BigDecimal.valueOf(toDouble(o)); 
    }
    
    /**
     * Booleans pass through. A string is true only when it equals "true" ignoring case, so "1" or
     * "yes" gives false. Other values go through toInt and count as true only when the result is
     * exactly 1, so 2 is false, while 1.9 truncates to 1 and is true.
     */
    public static boolean toBoolean(Object o) {
    	if( o instanceof Boolean )
    		return ((Boolean)o).booleanValue();
    	else if( o instanceof String )
    		return (Boolean.valueOf((String)o)).booleanValue();
    	else
    		return (toInt(o) == 1); 
    }
    
	/**
	 * Tests each supported wrapper type in turn; a Boolean gives 1.0 or 0.0, and a string is
	 * parsed with Double.parseDouble. Anything else reaches the final cast to Double, so null
	 * throws NullPointerException and an unsupported type such as Character throws
	 * ClassCastException.
	 */
	public static double toDouble(Object o) {
    	if( o instanceof Double )
    		return ((Double)o).doubleValue();
    	else if( o instanceof String )
    		return (Double.parseDouble((String)o));
    	else if( o instanceof Float )
    		return ((Float)o).doubleValue();
    	else if( o instanceof Long )
    		return ((Long)o).doubleValue();
    	else if( o instanceof Short )
    		return ((Short)o).doubleValue();
    	else if( o instanceof Integer )
    		return ((Integer)o).doubleValue();
    	else if( o instanceof BigDecimal )
    		return ((BigDecimal)o).doubleValue(); 
    	else if( o instanceof java.math.BigInteger )
    		return ((java.math.BigInteger)o).doubleValue(); 
    	else if( o instanceof Byte )
    		return ((Byte)o).doubleValue(); 
    	else if( o instanceof Boolean )
    		return (((Boolean)o).booleanValue() ? (double)1 : (double)0); 
    	else
    		return ((Double)o).doubleValue(); 
    }
    
	public static float toFloat(Object o) {
    	if( o instanceof Float )
    		return ((Float)o).floatValue();
    	else if( o instanceof String )
    		return Float.parseFloat((String)o);
    	else if( o instanceof Long )
    		return ((Long)o).floatValue();
    	else if( o instanceof Short )
    		return ((Short)o).floatValue();
    	else if( o instanceof Integer )
    		return ((Integer)o).floatValue();
    	else if( o instanceof Double )
    		return ((Double)o).floatValue();
    	else if( o instanceof BigDecimal )
    		return ((BigDecimal)o).floatValue(); 
    	else if( o instanceof java.math.BigInteger )
    		return ((java.math.BigInteger)o).floatValue(); 
    	else if( o instanceof Byte )
    		return ((Byte)o).floatValue(); 
    	else if( o instanceof Boolean )
    		return (((Boolean)o).booleanValue() ? (float)1 : (float)0); 
    	else
    		return ((Float)o).floatValue(); 
    }
    
	/**
	 * Same dispatch with int as the target. Float and Double truncate toward zero and clamp to the
	 * int range. Long and BigInteger keep only the low 32 bits, so 4294967297L becomes 1, and
	 * BigDecimal drops its fraction before doing the same.
	 */
	public static int toInt(Object o) {
    	if( o instanceof Integer )
    		return ((Integer)o).intValue();
    	else if( o instanceof String )
    		return Integer.parseInt((String)o);
    	else if( o instanceof Long )
    		return ((Long)o).intValue();
    	else if( o instanceof Float )
    		return ((Float)o).intValue();
    	else if( o instanceof Double )
    		return ((Double)o).intValue();
    	else if( o instanceof BigDecimal )
    		return ((BigDecimal)o).intValue(); 
    	else if( o instanceof java.math.BigInteger )
    		return ((java.math.BigInteger)o).intValue(); 
    	else if( o instanceof Short )
    		return ((Short)o).intValue(); 
    	else if( o instanceof Byte )
    		return ((Byte)o).intValue(); 
    	else if( o instanceof Boolean )
    		return (((Boolean)o).booleanValue() ? 1 : 0); 
    	else
    		return ((Integer)o).intValue(); 
    }
    
	/**
	 * Same dispatch with long as the target. Floating values truncate toward zero and clamp, and
	 * BigInteger and BigDecimal keep the low 64 bits of their integer part.
	 */
	public static long toLong(Object o) {
    	if( o instanceof Long )
    		return ((Long)o).longValue();
    	else if( o instanceof String )
    		return Long.parseLong((String)o);
    	else if( o instanceof Short )
    		return ((Short)o).longValue();
    	else if( o instanceof Integer )
    		return ((Integer)o).longValue();
    	else if( o instanceof Float )
    		return ((Float)o).longValue();
    	else if( o instanceof Double )
    		return ((Double)o).longValue();
    	else if( o instanceof BigDecimal )
    		return ((BigDecimal)o).longValue(); 
    	else if( o instanceof java.math.BigInteger )
    		return ((java.math.BigInteger)o).longValue(); 
    	else if( o instanceof Byte )
    		return ((Byte)o).longValue(); 
    	else if( o instanceof Boolean )
    		return (((Boolean)o).booleanValue() ? (long)1 : (long)0); 
    	else
    		return ((Long)o).longValue(); 
    }
    
	/**
	 * Same dispatch with short as the target. Integral sources keep the low 16 bits, so Integer
	 * 70000 becomes 4464 (70000 - 65536). Float and Double are first converted to int and then cut
	 * to 16 bits.
	 */
	public static short toShort(Object o) {
    	if( o instanceof Short )
    		return ((Short)o).shortValue();
    	else if( o instanceof String )
    		return Short.parseShort((String)o);
    	else if( o instanceof Integer )
    		return ((Integer)o).shortValue();
    	else if( o instanceof Long )
    		return ((Long)o).shortValue();
    	else if( o instanceof Float )
    		return ((Float)o).shortValue();
    	else if( o instanceof Double )
    		return ((Double)o).shortValue();
    	else if( o instanceof BigDecimal )
    		return ((BigDecimal)o).shortValue(); 
    	else if( o instanceof java.math.BigInteger )
    		return ((java.math.BigInteger)o).shortValue(); 
    	else if( o instanceof Byte )
    		return ((Byte)o).shortValue(); 
    	else if( o instanceof Boolean )
    		return (short)(((Boolean)o).booleanValue() ? 1 : 0); 
    	else
    		return ((Short)o).shortValue(); 
    }
    
	/**
	 * null maps to null. A char array is copied into a string, a byte array is decoded with the
	 * platform default charset, and any other object uses its toString.
	 */
	public static String toSqlString(Object o) {
		if( o == null )
    		return null;
    	if( o instanceof String )
    		return ((String)o);
    	else if( o instanceof char[] )
    		return new String((char[])o);
    	else if( o instanceof byte[] )
    		return (new String((byte[])o));
    	else
    		return o.toString();
    }
    
	/**
	 * Turns packed decimal into digit text. Every byte but the last holds two digits; the last
	 * holds one digit in its high nibble and the sign in its low nibble. No decimal point is
	 * placed and leading zeros are kept. Example: {0x12, 0x3D} gives "-123" and {0x01, 0x2C} gives
	 * "012". A packedlen of 0 gives "". The buffer of packedlen*2 chars fits the sign plus
	 * 2*(packedlen-1)+1 digits.
	 */
	public static String unpackDecimal( byte ba[], int offset, int packedlen ) {
		char cha[] = new char[packedlen*2];
		int j=0;
		int end = offset+packedlen-1;
		if( packedlen > 0 ) {
			// Sign nibbles other than B and D, such as C or F, read as positive.
			if( (ba[end] & 0x0F) == 0x0B || (ba[end] & 0x0F) == 0x0D ) {
				cha[j++]='-'; // sign nybb B or D means negative
			}
			// Adding 0x30 turns a nibble value 0 to 9 into the character '0' to '9'.
			for( int i=offset, cval=0; i < end; i++) {
				cval = 0x30+((ba[i] >> 4) & 0x0F); // high nybb
				cha[j++]=(char)(cval&0xFF);
				cval = 0x30+(ba[i] & 0x0F); // low hybb
				cha[j++]=(char)(cval&0xFF);
			}
			// final byte
			cha[j++]=(char)((0x30 + ((ba[end] >> 4) & 0x0F))&0xFF); // high nybb
		}
		return new String(cha,0,j);
	}

    /**
     * Scaled form of unpackDecimal: writes a point before the last scale digits and strips leading
     * zeros while keeping one digit before the point. dblen is the count of integer digits
     * (2*length-1 digits in all, minus scale), and len counts characters written, including the
     * point. Example: {0x00, 0x12, 0x3C} with scale 2 has digits 00123 and dblen 3. The loop
     * writes "001.2", the final byte adds "3", and stripping gives "1.23"; with a D sign nibble
     * the result is "-1.23". A length of 0 gives "".
     */
    public static String unpackDecimalScaled(byte ba[], int offset, int length, int scale) {
		char cha[] = new char[length*2+1];
		// j starts at 1 so that cha[0] stays free; the minus sign is placed just before the first
		// kept digit.
		int j=1;
		int dblen = length*2-1-scale;
		int len = 0;
		int sign=0;
		int end = offset+length-1;
		if(length > 0) {
			if( (ba[end] & 0x0F) == 0x0B || (ba[end] & 0x0F) == 0x0D ) {
				sign = 1; // sign nybb B or D means negative
			}
			for( int i=offset, cval=0; i < end; i++) {
				cval = 0x30+((ba[i] >> 4) & 0x0F); // high nybb
				cha[j++]=(char)(cval&0xFF);len++;
				// The point is checked after each nibble, so it lands right after the dblen-th
				// digit. Because len then moves past dblen, the point is written only once.
				if( scale > 0 && len == dblen ) {
					cha[j++] = '.';len++;
				}
				cval = 0x30+(ba[i] & 0x0F); // low hybb
				cha[j++]=(char)(cval&0xFF);len++;
				if( scale > 0 && len == dblen ) {
					cha[j++] = '.';len++;
				}
			}
			// final byte
			cha[j++]=(char)((0x30 + ((ba[end] >> 4) & 0x0F))&0xFF); // high nybb
			int i;
			// The scan stops at index dblen, the last integer digit. With digits 00023 and scale
			// 2, it stops on the third 0 and the result is "0.23".
			for(i =1;i < j-1 && (i < dblen) && cha[i] == '0';i++) {}  // skip leading zeros, keeping the last integer digit
			if(sign != 0) // negative
				cha[--i]='-';
			return new String(cha,i,j-i);
		}
		else
		return "";
    }
    
    /**
     * Appends spaces until s is at least n characters long; a longer s is returned whole.
     */
    public static String padRight(String s, int n) {
    	StringBuffer b = new StringBuffer(s);
		while( b.length() < n ) {
			b.append(" ");
		}
		return b.toString();
    }
    
    /**
     * Pads to pad characters, then cuts to truncate characters. When pad is above truncate, the
     * result is exactly truncate characters long, so padOrTruncate("ab", 5, 3) gives "ab ".
     */
    public static String padOrTruncate( String s, int pad, int truncate ) {
    	s = padRight(s,pad);	
		if( s.length() > truncate )
			s = s.substring(0,truncate);
		return s;
    }
    
    // replace tabs, newlines, form feeds and carriage returns outside
    // single- or double-quoted text with a single space.
    public static String normalizeWhitespace( String s ) {
    	// Maps each input character to exactly one output character, so u ends up full and the
    	// result has the input's length. Inside a quoted span, tabs and line breaks are copied
    	// unchanged. Example: "a\tb 'x\ty'" becomes "a b 'x\ty'".
    	int end = s.length();
    	char t[] = s.toCharArray();
    	char u[] = new char[end];
    	int j=-1;
    	for( int i = 0; i < end; i++) {
    		if( t[i] == '\t' || t[i] == '\n' || t[i] == '\f' || t[i] == '\r' ) {
    			u[++j] = ' ';
    		}
    		else {
    			// This loop copies from the opening quote up to the character before the closing
    			// one; the closing quote itself is copied below by u[++j] = t[i]. An unclosed
    			// quote is copied through to the end, and i stays below end, so t[i] stays in
    			// range.
    			if( t[i] == '\'' ) {
    	    		while( i < end-1 ) {
    					u[++j] = t[i++];
    	    			if ( t[i] == '\'' )
    	    				break;
    	    		}
    			}
    			// After a closed single-quoted span, t[i] is its closing quote, so this test fails
    			// and the quote is copied below.
    			if( t[i] == '"' ) {
    	    		while( i < end-1 ) {
    					u[++j] = t[i++];
    	    			if ( t[i] == '"' )
    	    				break;
    	    		}
    			}
    			u[++j] = t[i];
    		}
    	}
    	return new String(u);
    }
	
	/**
	 * Returns a reversed copy of the whole array; the input is not modified.
	 */
	public static byte[] reverseBytes( byte[] in ) {
		return reverseRange(in,0,in.length);
	}

	/**
	 * Copies length bytes starting at offset into a new array, last byte first; a length of 0
	 * gives an empty array.
	 */
	public static byte[] reverseRange( byte[] in, int offset, int length ) {
		byte[] out = new byte[length];
		int j=0,i=offset+length-1;
		while( i >= offset ) {
			out[j++] = in[i--];
		}
		return out;
	}

	/**
	 * Replaces every pattern in text with replacement. Each search goes on after the replacement
	 * just inserted, and pattern must not be empty.
	 */
	public static String replaceAllOccurrences( String text, String replacement, String pattern ) {
		// Example: replacing "%1" with "x" in "%1+%1" gives "x+x". Since each search resumes after
		// the inserted text, a replacement that itself contains the pattern, such as "aa" for "a",
		// is not replaced again.
		int pos = text.indexOf(pattern);
		while( pos >= 0 ) {
			text = new StringBuffer(text.substring(0,pos)).append(replacement).append(text.substring(pos+pattern.length(),text.length())).toString();
			// pos + replacement.length() is the index just past the inserted text in the rebuilt
			// string.
			pos = text.indexOf(pattern,pos+replacement.length());
		}
		return text;
	}
	/**
	 * Replaces %1 with parms[0], %2 with parms[1], and so on in that order; parms must hold at
	 * least nparms entries. Text inserted by an earlier pass is scanned by later passes, so a
	 * first argument containing "%2" has that token replaced too. Example: "SUBSTR(%1,1,%2)" with
	 * {"name","3"} gives "SUBSTR(name,1,3)".
	 */
	public static String substituteParams( String function, int nparms, String parms[] ) {
		// replace each %n token with the n-th parameter
		for( int i = 1; i <= nparms; i++) {
			function = replaceAllOccurrences(function,parms[i-1],"%"+i);	
		}
		return function;
	}
    /**
     * Decodes zoned decimal: each byte carries one digit in its low nibble, and the high nibble of
     * the last byte carries the sign. Example: {0xF1, 0xF2, 0xD3} gives "-123", and a length of 0
     * gives "". The buffer of length+1 chars fits one digit per byte plus the sign.
     */
    public static String unpackDecimalUnscaled(byte ba[], int offset, int length) {
		char cha[] = new char[length+1];
		int j=0;
		int sign=0;
		int end = offset+length;
		if(length > 0) {
			// The shift sign-extends a byte of 0x80 or more, so the nibble is masked with 0x0F
			// before the tests; 0xD3 shifts to -3, and masking gives 0x0D.
			int cval = ba[end-1] >> 4;
			if( (cval & 0x0F) == 0x0B || (cval & 0x0F) == 0x0D ) {
				sign = 1; // sign nybb B or D means negative
				cha[j++]='-';
			}
			// Only low nibbles are read, so the high nibbles of all bytes, including the sign,
			// never reach the digits.
			for( int i=offset; i < end; i++) {
				cval = 0x30+(ba[i] & 0x0F); // low hybb
				cha[j++]=(char)(cval&0xFF);
			}
			return new String(cha,0,j);
		}
		else
		return "";
    }
 
	public static String byteToHex(byte bt) {
		return intToHex(bt & 0xFF); // byte --> int expands the sign, too, producing a bogus cast
	}

	private static final char [] hexDigits = {
       '0', '1', '2', '3', '4', '5', '6', '7',
       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Builds hex digits from the least significant end and writes at least two, so 10 gives "0A",
	 * 0 gives "00" and 511 gives "1FF". A negative n gives a negative remainder, and indexing with
	 * it throws inside the try, so the result for negative input is "**".
	 */
	public static String intToHex(int n) {
		String s = "";
		try {
		  // The loop runs while n is above zero or fewer than two digits have been written, which
		  // supplies the leading zero for values under 16.
		  for (int i=0;(n > 0) || i < 2;i++) {
			 s = new StringBuffer
					 (String.valueOf(hexDigits[n % 16]))
					 .append(s).toString();
			 n /= 16;
		  }
		} catch (Exception e) { s = new StringBuffer("**").append(s).toString(); }
		return s;
	}
	
	/**
	 * Concatenates the two-digit hex of every byte in order; null gives an empty string. Example:
	 * {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHexString(byte ba[]) {
		 String out = "";
		 if( ba != null ) {
			 for( int i =0; i < ba.length; i++) {
		 		out = new StringBuffer(out).append(byteToHex(ba[i])).toString();
			 }
		 }
		 return out;
	}
	
	/**
	 * Same as bytesToHexString over ba[offset] through ba[offset+len-1]; null gives "".
	 */
	public static String bytesRangeToHex(byte ba[], int offset, int len) {
		 String out = "";
		 if( ba != null ) {
			 for( int i =offset, n = offset + len; i < n; i++) {
		 		out = new StringBuffer(out).append(byteToHex(ba[i])).toString();
			 }
		 }
		 return out;
	}

	/**
	 * Hex of the whole array through a single char buffer. Unlike bytesToHexString, a null array
	 * throws NullPointerException at ba.length.
	 */
	public static String bytesToHexCompact(byte ba[]) {
		return bytesToHexDigits(ba,0,ba.length);
	}

	/**
	 * Fills a char array of exactly len*2 characters, two per byte, high nibble first. b is masked
	 * to 0..255, so b >> 4 and b % 16 are always valid indexes.
	 */
	public static String bytesToHexDigits(byte ba[],int offset, int len) {
		char [] cha = new char[len*2];
		int pos=0;
		for (int i = offset,n=offset+len,b; i < n; i++) {
			b = 0xFF & ba[i];
			cha[pos++] = hexDigitsAlt[(b >> 4) % 16];
			cha[pos++] = hexDigitsAlt[b % 16];
		}
		return new String(cha);
	}
	
	/**
	 * Upper-case digit table indexed by nibble value, read by bytesToHexDigits.
	 */
	private static final char [] hexDigitsAlt = {
       '0', '1', '2', '3', '4', '5', '6', '7',
       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static final char [] decimalDigits = {
       '0', '1', '2', '3', '4', '5', '6', '7',
       '8', '9' };
       
	 /**
	  * Packs decimal digit text into packed decimal. The rightmost digit goes in the high nibble
	  * of the last byte, with the sign below it (D for a negative sign, F otherwise), and the
	  * other digits fill bytes two at a time from the right. The array has input.length()/2+1
	  * bytes, so an even digit count leaves a zero high nibble in the first byte. Examples: "123"
	  * with sign -1 gives {0x12, 0x3D}, which unpackDecimal reads back as "-123"; "12" with sign 1
	  * gives {0x01, 0x2F}. Empty input gives one zero byte.
	  */
	 public static byte[] packDecimal (String input, int sign) {
		byte ba[] = new byte[(input.length()/2)+1];
		int bapos=(input.length()/2);
		int strpos=input.length()-1;
		if( input.length() > 0 ) {
			int signNybble = (sign < 0 ? 0x0D : 0x0F);
			int lastDigit = input.charAt(strpos--) - 0x30; // rightmost digit goes in the high nybb of the last byte
			ba[bapos--] = (byte)((lastDigit<<4) | signNybble); // digit high nybb, sign low nybb
			while( strpos >= 0 ) {
				int lowDigit = input.charAt(strpos--) - 0x30;
				// strpos below zero here means lowDigit was the leftmost digit with no partner,
				// which happens for an even digit count, so it fills the low nibble of byte 0
				// alone.
				if( strpos < 0 ) { // odd digit left over for the first byte
					 ba[bapos] = (byte)lowDigit;
					 break;
				}
				int highDigit = input.charAt(strpos--) - 0x30;
				ba[bapos--] = (byte)((highDigit<<4) | lowDigit);
			}
		}
		return ba;
	 }

	// map a scalar function call onto its DB2 equivalent using functionMap
	public static String translateFunction( String function ) {
		// Rewrites a call such as "left(name, 3)" into "SUBSTR(name,1,3)". The name before the
		// first '(' is matched in upper case. A call with no '(' or one starting with '(', an
		// unmapped name, too few arguments or a count of -1 returns the trimmed input unchanged.
		// The text between the first '(' and the last character is taken as the argument list, so
		// the call is expected to end with ')'. Arguments are trimmed and inserted as written, and
		// calls nested inside them are not translated.
		String f = function.trim();
		int p = f.indexOf("(");
		if( p < 1 )
			return f;
		String name = f.substring(0,p).toUpperCase().trim();
		String mapping = functionMap.getProperty(name);
		if( mapping == null )
			return f;
		int comma = mapping.indexOf(",");
		// nparms is the number before the first comma of the mapping value, for example 2 for
		// "2,SUBSTR(%1,1,%2)".
		int nparms = Integer.parseInt(mapping.substring(0,comma));
		if( nparms == -1 )
			return f;
		// For zero-argument mappings the template is returned alone, and anything between the
		// parentheses is ignored.
		if( nparms == 0 )
			return mapping.substring(comma+1,mapping.length());
		String args = f.substring(p+1,f.length()-1).trim();
		String[] parms = new String[nparms];
		// Takes nparms-1 arguments, each ending at the next top-level comma; the last argument is
		// whatever remains, so any extra arguments stay inside it. Example: "ifnull(f(a,b), 0)"
		// splits into "f(a,b)" and "0", giving "COALESCE(f(a,b),0)".
		for( int i = 0; i < nparms-1; i++ ) {
			int q = indexOfArgComma(args);
			// Fewer top-level commas than the mapping needs means the template cannot be filled,
			// so the original call is kept.
			if( q < 0 )
				return f;
			parms[i] = args.substring(0,q).trim();
			args = args.substring(q+1,args.length()).trim();
		}
		parms[nparms-1] = args.trim();
		return substituteParams(mapping.substring(comma+1,mapping.length()),nparms,parms);
	}

	// index of the first comma outside quotes and parentheses, or -1
	private static int indexOfArgComma( String args ) {
		// Scans once, tracking the open quote character and the parenthesis depth; a quote of the
		// other kind inside a quoted span is plain text. Example: in "'a,b', c" the comma inside
		// the quotes is skipped and 5 is returned.
		char quote = 0;
		int depth = 0;
		for( int i = 0; i < args.length(); i++ ) {
			char c = args.charAt(i);
			// Inside quotes, only the matching quote ends the span; parentheses and commas there
			// are ignored.
			if( quote != 0 ) {
				if( c == quote )
					quote = 0;
			} else if( c == '\'' || c == '"' )
				quote = c;
			else if( c == '(' )
				depth++;
			else if( c == ')' )
				depth--;
			else if( c == ',' && depth == 0 )
				return i;
		}
		return -1;
	}
}
