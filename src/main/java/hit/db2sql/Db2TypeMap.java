package hit.db2sql;

import java.sql.Types;

/**
 * Keeps track of the SQL datatypes known to DB2 and the properties associated with each.
 * Each row holds the type code, the DRDA type code point, whether or not it can accept
 * NULLs, whether or not it is a variable length object, and the type name.  Some methods
 * read a single property of a row, others search the table for a row, and a third set
 * returns names for DRDA and XA codes.
 */
public class Db2TypeMap
{
    /** Row returned when a codepoint is not found in the type table */
    static final Object[] defaultRow = 
		{new Integer(0), new Integer(0), new Boolean(false), new Boolean(false), "UNKNOWN"};
    
	static final Object[][] typeTable = { 
		{new Integer(2),new Integer(496),new Boolean(false),new Boolean(false),"INTEGER"},
		{new Integer(3),new Integer(497),new Boolean(true),new Boolean(false),"INTEGER"},
		{new Integer(4),new Integer(500),new Boolean(false),new Boolean(false),"SMALLINT"},
		{new Integer(5),new Integer(501),new Boolean(true),new Boolean(false),"SMALLINT"},
		{new Integer(8),new Integer(480),new Boolean(false),new Boolean(false),"BF16"},
		{new Integer(9),new Integer(481),new Boolean(true),new Boolean(false),"NBF16"},
		{new Integer(10),new Integer(480),new Boolean(false),new Boolean(false),"BF8"},
		{new Integer(11),new Integer(481),new Boolean(true),new Boolean(false),"NBF8"},
		{new Integer(12),new Integer(480),new Boolean(false),new Boolean(false),"BF4"},
		{new Integer(13),new Integer(481),new Boolean(true),new Boolean(false),"NBF4"},
		{new Integer(14),new Integer(484),new Boolean(false),new Boolean(false),"DECIMAL"},
		{new Integer(15),new Integer(485),new Boolean(true),new Boolean(false),"DECIMAL"},
		{new Integer(16),new Integer(488),new Boolean(false),new Boolean(false),"NUMERIC"},
		{new Integer(17),new Integer(489),new Boolean(true),new Boolean(false),"NUMERIC"},
		{new Integer(18),new Integer(504),new Boolean(false),new Boolean(false),"N"},
		{new Integer(19),new Integer(505),new Boolean(true),new Boolean(false),"NN"},
		{new Integer(22),new Integer(492),new Boolean(false),new Boolean(false),"BIGINT"},
		{new Integer(23),new Integer(493),new Boolean(true),new Boolean(false),"BIGINT"},
		{new Integer(32),new Integer(384),new Boolean(false),new Boolean(false),"DATE"},
		{new Integer(33),new Integer(385),new Boolean(true),new Boolean(false),"DATE"},
		{new Integer(34),new Integer(388),new Boolean(false),new Boolean(false),"TIME"},
		{new Integer(35),new Integer(389),new Boolean(true),new Boolean(false),"TIME"},
		{new Integer(36),new Integer(392),new Boolean(false),new Boolean(false),"TIMESTAMP"},
		{new Integer(37),new Integer(393),new Boolean(true),new Boolean(false),"TIMESTAMP"},
		{new Integer(38),new Integer(452),new Boolean(false),new Boolean(false),"CHAR() FOR BIT DATA"},
		{new Integer(39),new Integer(453),new Boolean(true),new Boolean(false),"CHAR() FOR BIT DATA"},
		{new Integer(40),new Integer(448),new Boolean(false),new Boolean(true),"VARCHAR() FOR BIT DATA"},
		{new Integer(41),new Integer(449),new Boolean(true),new Boolean(true),"VARCHAR() FOR BIT DATA"},
		{new Integer(42),new Integer(456),new Boolean(false),new Boolean(true),"LONG VARCHAR FOR BIT DATA"},
		{new Integer(43),new Integer(457),new Boolean(true),new Boolean(true),"LONG VARCHAR FOR BIT DATA"},
		{new Integer(44),new Integer(460),new Boolean(false),new Boolean(false),"NTB"},
		{new Integer(45),new Integer(461),new Boolean(true),new Boolean(false),"NNTB"},
		{new Integer(46),new Integer(460),new Boolean(false),new Boolean(false),"NTCS"},
		{new Integer(47),new Integer(461),new Boolean(true),new Boolean(false),"NNTCS"},
		{new Integer(48),new Integer(452),new Boolean(false),new Boolean(false),"CHAR"},
		{new Integer(49),new Integer(453),new Boolean(true),new Boolean(false),"CHAR"},
		{new Integer(50),new Integer(448),new Boolean(false),new Boolean(true),"VARCHAR"},
		{new Integer(51),new Integer(449),new Boolean(true),new Boolean(true),"VARCHAR"},
		{new Integer(52),new Integer(456),new Boolean(false),new Boolean(true),"LONG VARCHAR"},
		{new Integer(53),new Integer(457),new Boolean(true),new Boolean(true),"LONG VARCHAR"},
		{new Integer(54),new Integer(468),new Boolean(false),new Boolean(false),"FCD"},
		{new Integer(55),new Integer(469),new Boolean(true),new Boolean(false),"NFCD"},
		{new Integer(56),new Integer(464),new Boolean(false),new Boolean(true),"VCD"},
		{new Integer(57),new Integer(465),new Boolean(true),new Boolean(true),"NVCD"},
		{new Integer(58),new Integer(472),new Boolean(false),new Boolean(true),"LVCD"},
		{new Integer(59),new Integer(473),new Boolean(true),new Boolean(true),"NLVCD"},
		{new Integer(60),new Integer(452),new Boolean(false),new Boolean(false),"FCM"},
		{new Integer(61),new Integer(453),new Boolean(true),new Boolean(false),"NFCM"},
		{new Integer(62),new Integer(448),new Boolean(false),new Boolean(true),"VCM"},
		{new Integer(63),new Integer(449),new Boolean(true),new Boolean(true),"NVCM"},
		{new Integer(64),new Integer(456),new Boolean(false),new Boolean(true),"LVCM"},
		{new Integer(65),new Integer(457),new Boolean(true),new Boolean(true),"NLVCM"},
		{new Integer(66),new Integer(460),new Boolean(false),new Boolean(false),"NTM"},
		{new Integer(67),new Integer(461),new Boolean(true),new Boolean(false),"NNTM"},
		{new Integer(68),new Integer(476),new Boolean(false),new Boolean(false),"PLB"},
		{new Integer(69),new Integer(477),new Boolean(true),new Boolean(false),"NPLB"},
		{new Integer(70),new Integer(476),new Boolean(false),new Boolean(false),"PLS"},
		{new Integer(71),new Integer(477),new Boolean(true),new Boolean(false),"NPLS"},
		{new Integer(72),new Integer(476),new Boolean(false),new Boolean(false),"PLM"},
		{new Integer(73),new Integer(477),new Boolean(true),new Boolean(false),"NPLM"},
		{new Integer(30),new Integer(904),new Boolean(false),new Boolean(true),"ROWID"},
		{new Integer(31),new Integer(905),new Boolean(true),new Boolean(true),"ROWID"},
		{new Integer(24),new Integer(960),new Boolean(false),new Boolean(false),"OBL"},
		{new Integer(25),new Integer(961),new Boolean(true),new Boolean(false),"NOBL"},
		{new Integer(26),new Integer(964),new Boolean(false),new Boolean(false),"OCL"},
		{new Integer(27),new Integer(965),new Boolean(true),new Boolean(false),"NOCL"},
		{new Integer(28),new Integer(968),new Boolean(false),new Boolean(false),"OCDL"},
		{new Integer(29),new Integer(969),new Boolean(true),new Boolean(false),"NOCDL"},    
    
    // LOB types
    {new Integer(200),new Integer(404),new Boolean(false),new Boolean(false),"BLOB"},
    {new Integer(201),new Integer(405),new Boolean(true),new Boolean(false),"BLOB"},
    {new Integer(202),new Integer(408),new Boolean(false),new Boolean(false),"CLOB"},
    {new Integer(203),new Integer(409),new Boolean(true),new Boolean(false),"CLOB"},
    {new Integer(204),new Integer(412),new Boolean(false),new Boolean(false),"CLOB"},
    {new Integer(205),new Integer(413),new Boolean(true),new Boolean(false),"CLOB"},
    {new Integer(206),new Integer(412),new Boolean(false),new Boolean(false),"CLOB"},
    {new Integer(207),new Integer(413),new Boolean(true),new Boolean(false),"CLOB"}
	};

    /**
     * Get the SQL datatype code associated with the given typeRow.
     *
     * @param   typeRow  Row for which a code value is sought
     *
     * @return  code for specified row.
     */
    public static int getTypeCode(Object [] typeRow)
    {
        return ((Integer) typeRow[0]).intValue();
    }

    /**
     * Get the SQL datatype name associated with the given typeRow.
     *
     * @param   typeRow  Row for which a name is sought
     *
     * @return  name for specified row.
     */
    public static String getTypeName(Object [] typeRow)
    {
        return ((String) typeRow[4]);
    }

    /**
     * Determine whether the given SQL type can hold the null value.
     *
     * @param   typeRow  Row of interest
     *
     * @return  true iff the given SQL type can hold the null value.
     */
    public static boolean isNullable(Object [] typeRow)
    {
        return ((Boolean) typeRow[2]).booleanValue();
    }

    /**
     * Get the codepoint value of the given typeRow.
     *
     * @param   typeRow  Row of interest
     *
     * @return  Codepoint value for given row.
     */
    public static int getCodepoint(Object [] typeRow)
    {
        return ((Integer) typeRow[1]).intValue();
    }

    /**
     * Get information about whether the given value is variable length or not.
     *
     * @param   typeRow  Row of interest
     *
     * @return  true if variable length, false if not.
     */
    public static boolean isVarying(Object [] typeRow)
    {
        return ((Boolean) typeRow[3]).booleanValue();
    }



    /**
     * Return the names of DRDA reply objects and messages based on their codepoint.
     *
     * @param   codepoint   DRDA codepoint
     *
     * @return  String containing the name, or an empty
     *          String if a name for the provided codepoint was not found.
     */
	public static final String getDrdaCodepointName (int codepoint)
	{
		switch (codepoint)
		{
        case 4207:
			return "SYNCLOG";
        case 4425:
            return "SRVCOD";
		case 4633:
			return "SECCHKRM";
        case 4680:
			return "SYNCCRD";
        case 4684:
			return "SYNTAXRM";        
        case 4688:
            return "CMDNSPRM";
        case 4690:
            return "VALNSPRM";
        case 4717:
			return "SYNCRRD";
		case 5187:
			return "EXCSATRD";
   		case 5228:
			return "EXTDTA";
		case 5292:
			return "ACCSECRD";
        case 6404:
            return "XARETVAL";
		case 8705:
			return "ACCRDBRM";
   		case 8709:
			return "OPNQRYRM";
        case 8712:
            return "BEGBNDRM";
        case 8715:
            return "ENDQRYRM";
        case 8716:
            return "ENDUOWRM";
        case 8721:
            return "RDBNFNRM";
        case 8722:
            return "OPNQFLRM";
        case 8723:
            return "SQLERRRM";
        case 8728:
            return "RDBUPDRM";
        case 8729:
            return "RSLSETRM";
        case 9224:
            return "SQLCARD";
        case 9227:
            return "SQLCINRD";
        case 9230:
            return "SQLRSLRD";
        case 9233:
            return "SQLDARD";
        case 9235:
            return "SQLDTARD";
        case 9242:
            return "QRYDSC";
        case 9243:
            return "QRYDTA";
		default:
			return "";
		}	
	}
	
	/**
	 * Finds an entry in the typeTable array.
	 * @param  typeCode type code to look for
	 * @return entry found or null.
	 */
	public static Object[] findByTypeCode(int typeCode) 
	{
		for (int i = 0 ; i < typeTable.length ; i++)
			if (typeCode == ((Integer)typeTable[i][0]).intValue())
				return typeTable[i];
		return null;
	}

	/**
	 * Maps the DB2 type names to JDBC type codes.
     *
     * @param   db2TypeName	DB2 type name
     *
     * @return  Standard JDBC type code
	 */
	public static final int toJdbcType(String db2TypeName)
	{
        db2TypeName = db2TypeName.trim(); 
        
        if (  db2TypeName.equals("BIGINT") )
            return Types.BIGINT;
        if (  db2TypeName.equals("DECIMAL") )
            return Types.DECIMAL;
        if (  db2TypeName.equals("REAL") )
            return Types.REAL;
        if (  db2TypeName.equals("FLOAT") )
            return Types.FLOAT;
        if (  db2TypeName.equals("DOUBLE") )
            return Types.DOUBLE;
        if (  db2TypeName.equals("INTEGER") )
            return Types.INTEGER;
        if (  db2TypeName.equals("NUMERIC") )
            return Types.NUMERIC;
        if (  db2TypeName.equals("SMALLINT") )
            return Types.SMALLINT;
        if (  db2TypeName.equals("DATE") )
            return Types.DATE;
        if (  db2TypeName.equals("TIME") )
            return Types.TIME;
        if (  db2TypeName.equals("TIMESTMP") )
            return Types.TIMESTAMP;
        if (  db2TypeName.equals("TIMESTAMP") )
            return Types.TIMESTAMP;
        if (  db2TypeName.equals("CHAR") )
            return Types.CHAR;
        if (  db2TypeName.equals("VARCHAR") )
            return Types.VARCHAR;
        if (  db2TypeName.equals("LONG VARCHAR") )
            return Types.LONGVARCHAR;
        if (  db2TypeName.equals("CHAR() FOR BIT DATA") )
            return Types.BINARY;
        if (  db2TypeName.equals("VARCHAR() FOR BIT DATA") )
            return Types.VARBINARY;
        if (  db2TypeName.equals("LONG VARCHAR FOR BIT DATA") )
            return Types.LONGVARBINARY;
        if (  db2TypeName.equals("BLOB") )
            return Types.BLOB;
        if (  db2TypeName.equals("CLOB") )
            return Types.CLOB;

        // if we don't know, return an Other
        return Types.OTHER;
	}

    /**
     * Find the information associated with the specified codepoint.
     *
     * @param   codepoint   Codepoint to be searched on
     *
     * @return  Object[] with information related to the SQL datatype
     *          associated with the given codepoint, or defaults if
     *          not found.
     */
	public static Object[] findByCodepoint(int codepoint)
	{
		for (int i = 0 ; i < typeTable.length ; i++) {
			if (codepoint == ((Integer)typeTable[i][1]).intValue())
			return typeTable[i];
		}
		return defaultRow;
	}

    /**
     * Return the names associated with the known XA error and return codes.
     *
     * @param   codepoint   XA error code
     *
     * @return  String containing the name of the code, or "UNKNOWN"
     *          if a name for the provided code was not found.
     */
	public static final String getXaErrorName (int codepoint)
	{
		switch (codepoint) {
        case -9:
			return "XAER_OUTSIDE";
		case -8:
			return "XAER_DUPID";
   		case -7:
			return "XAER_RMFAIL";
   		case -6:
			return "XAER_PROTO";
   		case -5:
			return "XAER_INVAL";
		case -4:
			return "XAER_NOTA";
		case -3:
			return "XAER_RMERR";
   		case 0:
			return "XA_OK";
   		case 3:
			return "XA_RDONLY";
  		case 4:
			return "XA_RETRY";
		case 5:
			return "XA_HEURMIX";
		case 6:
			return "XA_HEURRB";
   		case 7:
			return "XA_HEURCOM";
		case 8:
			return "XA_HEURHAZ";
  		case 9:
			return "XA_NOMIGRATE";
        case 10:
            return "XA_RETRY_COMMFAIL";
		case 13:
			return "XA_TWOPHASE";
   		case 99:
			return "XA_LCSNOTSUPP";
		case 100:
			return "XA_RBROLLBACK";
		case 101:
			return "XA_RBCOMMFAIL";
   		case 102:
			return "XA_RBDEADLOCK";
   		case 103:
			return "XA_RBINTEGRITY";
   		case 106:
			return "XA_RBTIMEOUT";
   		case 108:
			return "XA_NODISSOCIATE";
		default:
			return "UNKNOWN";
		}
    }

    /**
     * Return true if the type code is for a LOB or ROWID type.
     * @param codepoint type code as held in the first column of the type table
     * @return true iff the type code is one of the LOB or ROWID types
     */   
    public static final boolean isLobType(int codepoint) {
        switch (codepoint) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
                return true;
            default:
                return false;
        }
    }
}
