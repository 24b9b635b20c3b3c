/*
 * Answers JDBC DatabaseMetaData questions for a Db2Connection, either with fixed values or by
 * querying the server's catalog tables under sysSchema. Catalog methods take one of three paths.
 * Some return the server's own result set from a SQL query. Some copy catalog rows into a
 * PacketBuffer that becomes a HitResultSet. The rest return an empty HitResultSet carrying only
 * column descriptors. The connection's server kind (isUnixLike, isVse, or the remaining layout)
 * picks the catalog table and column names. Pattern arguments become WHERE clauses through
 * buildSchemaCondition, buildLikeCondition and escapeQuotes, and most packet-building methods
 * switch connection.autoCommit off while they run and restore it in finally.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * The terms, size limits and several capability answers come from protected fields set at
 * construction. The connection-derived fields sysSchema, defaultSchema and hasDefaultSchema steer
 * every catalog query built below.
 */
public class DB2DatabaseMetaData implements DatabaseMetaData
{
    /**
     * Statement handed to every HitResultSet built from a PacketBuffer, so all synthetic results
     * share the one owner statement made in the constructor. The per-call statements that run the
     * catalog queries are separate from it.
     */
    private Db2Statement resultSource = null;
    protected Db2Connection connection = null;
    protected ConnectionSettings connectionSettings = null;
    protected Db2Driver2 driver = null;
    protected String schemaTerm = "Schema";
    /**
     * Returned by getSchemaTerm and getCatalogTerm. The catalog value written into result rows is
     * always the connection's trimmed rdbName.
     */
    protected String catalogTerm = "Rdbname";
    /**
     * Both start false and are returned unchanged by allProceduresAreCallable and
     * allTablesAreSelectable; nothing in this class assigns them.
     */
    protected boolean procsCallable = false;
    protected boolean tablesSelectable = false;
    /**
     * Limits reported by the getMax methods. maxUserNameLength also sizes the GRANTEE column of
     * both privilege results and backs getMaxCatalogNameLength and getMaxProcedureNameLength, so
     * changing it changes all of these.
     */
    protected int maxColumnNameLength = 30;
    protected int maxColumnsInIndex = 120;
    protected int maxSchemaNameLength = 10;
    protected int maxUserNameLength = 10;
    protected int maxTableNameLength = 128;
    /**
     * Qualifier for the catalog tables named in this class, except the key-relationship queries,
     * which name SYSIBM tables directly. It is set once in the constructor.
     */
    protected String sysSchema;
    /**
     * Schema used when a schema pattern is empty, or when it is null or "%" with hasDefaultSchema
     * set. It is also what normalizeSchemaName returns for a null schema argument.
     */
    protected String defaultSchema;
    /**
     * True only when the connection named a search schema. Then buildSchemaCondition replaces a
     * null or "%" schema pattern by defaultSchema instead of leaving the schema unfiltered.
     */
    protected boolean hasDefaultSchema = false;
    private String stringQuote = "'";
    /**
     * Returned by getIdentifierQuoteString. The same double-quote character marks a name as
     * case-exact in buildLikeCondition, normalizeSchemaName and normalizeIdentifier.
     */
    private String identifierQuote = "\"";
    
    /**
     * Captures the connection, its session settings and the driver, then derives the schema fields
     * once. Values read here from the connection are copied into fields, so later changes to
     * catalogQualifier or searchSchema are not seen by this object.
     */
    public DB2DatabaseMetaData(Db2Connection conn, Db2Driver2 drv) throws SQLException
    {
        connection = conn;
        // The session supplies the URL and user name that getURL and getUserName return.
        connectionSettings = conn.getSession();
        driver = drv;

        // Created before any catalog call so every synthetic result set built below has a
        // statement to point to.
        resultSource = new Db2Statement(connection);

        // An explicit catalogQualifier on the connection wins. Otherwise VSE servers read catalog
        // tables under SYSTEM and all others under SYSIBM.
        if (conn.catalogQualifier.length() != 0)
            sysSchema = conn.catalogQualifier;
        else 
            sysSchema = conn.isVse() ? "SYSTEM" : "SYSIBM";

        // Example: searchSchema "PAYROLL" gives defaultSchema PAYROLL with hasDefaultSchema true.
        // An empty searchSchema with userId "dbuser" gives DBUSER with hasDefaultSchema left
        // false.
        if (conn.searchSchema.length() != 0)
        {
            defaultSchema = conn.searchSchema;
            hasDefaultSchema = true;
        }
        else
            defaultSchema = conn.userId.toUpperCase();
    }

    /**
     * Builds the comma-separated PRIVILEGE text of the two privilege methods. Only the flag "N"
     * excludes a name; any other flag value, such as "Y" or "G", includes it. Example: starting
     * from "", ALTER with Y gives "ALTER", DELETE with N leaves it, and SELECT with Y gives
     * "ALTER,SELECT". If every flag is N the result stays the empty string.
     */
    protected String appendList(String accumulated, String newText, String include)
    {
        if (include.equals("N"))
            return accumulated;
        if (accumulated.length() == 0)
            return newText;
        return accumulated + "," + newText;
    }

    /**
     * Joins WHERE fragments. A null or blank left side means no condition yet, so the first
     * fragment stands alone. Example: null and "A = 'X'" gives "A = 'X'", and adding "B = 'Y'"
     * then gives "A = 'X' AND B = 'Y'". Callers test the final value for null to decide whether to
     * emit WHERE at all.
     */
    private String andCondition(String left, String right)
    {
        if (left == null || left.trim().length() == 0)
            return right;
        return left + " AND " + right;
    }

    // Doubles single quotes so the value can sit inside a SQL string literal.
    private String escapeQuotes(String s)
    {
        if (s == null)
            return null;
        // Each quote is written twice, so a value like O'NEIL becomes O''NEIL. Inside '...' the
        // server reads that back as the single quote. No other character is changed.
        StringBuffer buffer = new StringBuffer(s.length());
        for (int index = 0; index < s.length(); index++)
        {
            char ch = s.charAt(index);
            buffer.append(ch);
            if (ch == '\'')
                buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Appends one column test for a JDBC pattern argument. A null token adds nothing, so a null
     * pattern never filters. Examples with column TBNAME: "emp%" gives TBNAME LIKE 'EMP%' ESCAPE
     * '\'; "\"MyTab\"" gives TBNAME = 'MyTab'; "" with defaultValue "abc" gives TBNAME = 'ABC'; ""
     * with a null default adds nothing. The value is escaped before it is placed in quotes.
     */
    private String buildLikeCondition(String where, String token, String column, String defaultValue)
    {
        if (token == null)
            return where;
        // Only a % or _ in the value switches from = to LIKE. A name without either is matched
        // exactly, and a name that really contains _ or % is matched with that character acting as
        // a wildcard unless the search escape (a backslash) precedes it.
        String value;
        // Quotes are stripped only when the token both starts and ends with a double quote. A
        // token quoted at one end only is upper-cased with its quote kept, and a stripped value
        // still switches to LIKE if it contains % or _.
        if (token.startsWith("\"") && token.endsWith("\""))
            value = token.substring(1, token.length() - 1);
        else
            value = token.toUpperCase();

        // An empty value covers both "" and a bare pair of double quotes. The default is then
        // upper-cased and escaped like any other value, and always compared with =.
        if (value.length() == 0)
        {
            if (defaultValue == null)
                return where;
            return andCondition(where, column + " = '" + escapeQuotes(defaultValue.toUpperCase()) + "'");
        }
        else if (value.indexOf("%") >= 0 || value.indexOf("_") >= 0)
            return andCondition(where, column + " LIKE '" + escapeQuotes(value) + "' ESCAPE '\\'");
        else
            return andCondition(where, column + " = '" + escapeQuotes(value) + "'");
    }

    /**
     * Schema variant of buildLikeCondition. Only when hasDefaultSchema is set does a null or "%"
     * pattern narrow to defaultSchema; with searchSchema PAYROLL, null gives CREATOR = 'PAYROLL'.
     * Without a search schema a null adds nothing, and "%" becomes CREATOR LIKE '%' ESCAPE '\', so
     * every schema is seen. An empty pattern falls to defaultValue, which every caller passes as
     * defaultSchema.
     */
    private String buildSchemaCondition(String where, String token, String column, String defaultValue)
    {
        if (hasDefaultSchema)
        {
            if (token == null)
                token = defaultSchema;
            else if (token.equals("%"))
                token = defaultSchema;
        }
        return buildLikeCondition(where, token, column, defaultValue);
    }

    /**
     * Writes one getTypeInfo row. The parameters after packet fill the slots in the addRow order
     * of getTypeInfo.
     */
    private void writeRow( PacketBuffer packet,
            String   pTypeName,
            int      pType,
            int      pPrecision,
            String   lPrefix,
            String   lSuffix,
            String   pParams,
            int      pNullable,
            int      pCaseSensitive,
            int      pSearchable,
            int      pUnsignedAttribute,
            int      pFixedPrecisionScale,
            int      pAutoIncrement,
            String   pLocalTypeName,
            int      pMinimumScale,
            int      pMaximumScale,
            int      pSqlDataType,
            int      pSqlDatetimeSub,
            int      pRadix) throws IOException
    {
        // Opens a new row. The eighteen writes that follow fill its slots 0 to 17, so the slot
        // numbers here must stay in step with the column order declared in getTypeInfo.
        packet.advance();
        packet.writeTrimmedStringParam( 0, pTypeName);
        packet.writeShortParam( 1, pType);
        packet.writeIntParam( 2, pPrecision);
        // Prefix, suffix and create parameters go through writeStringParam, while the two
        // type-name slots use the trimmed writer. The short and int writers follow the width each
        // column was declared with.
        packet.writeStringParam( 3, lPrefix);
        packet.writeStringParam( 4, lSuffix);
        packet.writeStringParam( 5, pParams);
        packet.writeIntParam( 6, pNullable);
        packet.writeShortParam( 7, pCaseSensitive);
        packet.writeShortParam( 8, pSearchable);
        packet.writeShortParam( 9, pUnsignedAttribute);
        packet.writeShortParam(10, pFixedPrecisionScale);
        packet.writeShortParam(11, pAutoIncrement);
        packet.writeTrimmedStringParam(12, pLocalTypeName);
        packet.writeShortParam(13, pMinimumScale);
        packet.writeShortParam(14, pMaximumScale);
        packet.writeIntParam(15, pSqlDataType);
        packet.writeIntParam(16, pSqlDatetimeSub);
        packet.writeIntParam(17, pRadix);
     }

    public boolean allProceduresAreCallable()
    {
        return procsCallable;
    }

    public boolean allTablesAreSelectable()
    {
        return tablesSelectable;
    }

    /**
     * Reported as fixed answers: DDL inside a transaction commits it, and DDL is not ignored
     * there.
     */
    public boolean dataDefinitionCausesTransactionCommit()
    {
        return true;
    }

    public boolean dataDefinitionIgnoredInTransactions()
    {
        return false;
    }

    public boolean deletesAreDetected(int type)
    throws SQLException
    {
        return false;
    }

    public boolean doesMaxRowSizeIncludeBlobs()
    {
        return false;
    }

    /**
     * Always empty. WHERE 1 > 2 never holds, so the server returns only the column layout named by
     * the aliases. The query still runs against sysSchema.SYSCOLUMNS, so that table must be
     * readable. The result comes from a new statement made by connection.createStatement, not from
     * resultSource.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern,
        String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        // Calls are traced only at trace level 2 or above. The arguments are concatenated as
        // given, so a null argument shows as null.
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getAttributes(" + catalog + "," + schemaPattern + "," + typeNamePattern + "," + attributeNamePattern + ")");

        Statement stmt = connection.createStatement();
        String query = "SELECT VARCHAR('') AS TYPE_CAT, VARCHAR('') AS TYPE_SCHEM, " +
            "VARCHAR('') AS TYPE_NAME, " +
            "VARCHAR('') AS ATTR_NAME, " +
            "0 DATA_TYPE, " +
            "VARCHAR('') AS ATTR_TYPE_NAME, " +
            "0 ATTR_SIZE, " +
            "0 DECIMAL_DIGITS, " +
            "0 NUM_PREC_RADIX, " +
            "0 NULLABLE, " +
            "VARCHAR('') AS REMARKS, " +
            "VARCHAR('') AS ATTR_DEF, " +
            "0 SQL_DATA_TYPE, " +
            "0 SQL_DATETIME_SUB, " +
            "0 CHAR_OCTET_LENGTH, " +
            "0 ORDINAL_POSITION, " +
            "VARCHAR('') AS IS_NULLABLE, " +
            "VARCHAR('') AS SCOPE_CATALOG, " +
            "VARCHAR('') AS SCOPE_SCHEMA, " +
            "VARCHAR('') AS SCOPE_TABLE, " +
            "VARCHAR('') AS SOURCE_DATA_TYPE" +
            " FROM " + sysSchema + ".SYSCOLUMNS" +
            " WHERE 1 > 2";

        return stmt.executeQuery(query);
    }

    /**
     * Describes the columns of the first qualifying index of the table, one row per column, with
     * SCOPE echoing pScope. Indexes whose UNIQUERULE is 'D', the value getIndexInfo reports as
     * non-unique, are excluded. If none remains, the result has the eight-column layout and no
     * rows. Schema and table pass through normalizeSchemaName and normalizeIdentifier, so a null
     * schema means defaultSchema and unquoted names are upper-cased.
     */
    public ResultSet getBestRowIdentifier( String        pCatalog,
                                           String        pSchema,
                                           String        pTable,
                                           int           pScope,
                                           boolean       pNullable)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getBestRowIdentifier(" + pCatalog + "," + pSchema + "," + pTable + "," + pScope + "," + pNullable + ")");

        // The flag is switched off while the catalog queries run and restored afterwards.
        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        ResultSet resultSet = null;
        try{
            // Eight columns are declared next; the row loop writes slots 0 to 7 in this same
            // order.
            PacketBuffer packet = new PacketBuffer(connection, 8);

            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "SCOPE");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DATA_TYPE");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TYPE_NAME");
            packet.addRow(497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_SIZE");
            packet.addRow(497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "BUFFER_LENGTH");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DECIMAL_DIGITS");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "PSEUDO_COLUMN");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                resultSet = new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();

                String query;
                // Unix-like servers keep the key column list in COLNAMES, so the first query
                // fetches it and the second looks the columns up by name. The remaining layout
                // takes the index creator and name from the first query and joins SYSKEYS to find
                // the columns.
                if (connection.isUnixLike())
                    query = "SELECT CREATOR, NAME, COLNAMES, COLCOUNT" +
                    " FROM " + sysSchema + ".SYSINDEXES" +
                    " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                    " AND UNIQUERULE <> 'D' ORDER BY COLCOUNT";
                else if (connection.isVse())
                    query = "SELECT KEYNAME, KEYCOLS" +
                    " FROM " + sysSchema + ".SYSKEYS" +
                    " WHERE TCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                    " AND KEYTYPE = 'U'" +
                    " ORDER BY KEYCOLS";
                else
                    query = "SELECT CREATOR, NAME, COLCOUNT" +
                    " FROM " + sysSchema + ".SYSINDEXES" +
                    " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                    " AND UNIQUERULE <> 'D' ORDER BY COLCOUNT";

                ResultSet results = stmt1.executeQuery(query);
                // Only the first row is read. With ORDER BY COLCOUNT that is an index with the
                // fewest key columns, and any other qualifying index is ignored.
                if (results.next())
                {
                    // found a unique index
                    Statement stmt2 = connection.createStatement();
                    String query2;
                    if (connection.isUnixLike())
                    {
                        String columns = null;
                        // COLNAMES lists each key column with a + or - before it. Example:
                        // "+DEPT-EMPNO" yields tokens DEPT and EMPNO, and the IN list
                        // 'DEPT','EMPNO'.
                        StringTokenizer tokenizer = new StringTokenizer(results.getString(3), "+-");
                        while (tokenizer.hasMoreTokens())
                        {
                            String token = tokenizer.nextToken();
                            if (columns == null)
                                columns = "'" + token + "'";
                            else
                                columns += ",'" + token + "'";
                        }
                        // pNullable is not applied in this query. Only the remaining layout adds
                        // A.NULLS = 'N' when nullable columns are unwanted.
                        query2 = "SELECT NAME,COLTYPE,LONGLENGTH,SCALE" +
                        " FROM " + sysSchema + ".SYSCOLUMNS" +
                        " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                        " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                        " AND NAME IN (" + columns + ")";
                    }
                    else if (connection.isVse())
                    {
                        query2 = "SELECT C.CNAME, C.COLTYPE, C.LENGTH, 0" +
                        " FROM " + sysSchema + ".SYSKEYCOLS K" +
                        ", " + sysSchema + ".SYSCOLUMNS C" +
                        " WHERE (K.CNAME = C.CNAME)" +
                        " AND (C.TCREATOR = K.TCREATOR)" +
                        " AND (C.TNAME = K.TNAME)" +
                        " AND (K.KEYNAME = '" + results.getString(1) + "')" +
                        " AND (C.TCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "')" +
                        " AND (C.TNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "')";
                    }
                    else
                    {
                        // Joins SYSCOLUMNS to SYSKEYS on the column name and pins the key rows to
                        // the index chosen above, by its creator (column 1) and its name (column
                        // 2).
                        query2 = "SELECT A.NAME, A.COLTYPE, A.LENGTH, A.SCALE" +
                        " FROM " + sysSchema + ".SYSCOLUMNS A, " + sysSchema + ".SYSKEYS B" +
                        " WHERE A.NAME=B.COLNAME AND A.TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                        " AND A.TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "' AND " +
                        "B.IXCREATOR = '" + results.getString(1) +
                        "' AND B.IXNAME = '" + results.getString(2) +
                        "'" + (pNullable ? "" : " AND A.NULLS = 'N'");
                    }

                    ResultSet results2 = stmt2.executeQuery(query2);
                    // None of the column queries has an ORDER BY, so rows arrive in the server's
                    // order rather than key order.
                    while (results2.next())
                    {
                        packet.advance();
                        packet.writeShortParam( 0, pScope);
                        packet.writeTrimmedStringParam( 1, results2.getString(1));
                        // COLTYPE is trimmed so no padding reaches TYPE_NAME. The same trimmed
                        // text is the lookup key for Db2TypeMap.toJdbcType.
                        String dbType = results2.getString(2).trim();
                        packet.writeShortParam( 2, Db2TypeMap.toJdbcType(dbType));
                        packet.writeTrimmedStringParam( 3, dbType);
                        // COLUMN_SIZE is the selected LONGLENGTH or LENGTH. BUFFER_LENGTH is
                        // always 0, and DECIMAL_DIGITS takes column 4, the SCALE of the query that
                        // ran.
                        packet.writeIntParam( 4, results2.getInt(3));
                        packet.writeIntParam( 5, 0);
                        packet.writeShortParam( 6, results2.getInt(4));
                        packet.writeShortParam( 7, DatabaseMetaData.bestRowNotPseudo);
                    }
                    results2.close();
                    stmt2.close();
                }
                // The catalog cursors and statements are closed here. The returned result reads
                // its rows from packet.getData().
                results.close();
                results = null;
                stmt1.close();
                stmt1 = null;
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                // Metadata is parsed from the descriptor bytes in packet.getBuffer() and the rows
                // come from packet.getData(). The empty paths elsewhere pass 0 and null instead.
                resultSet = new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        } catch (java.io.IOException ioe) {
            throw new SQLException(ioe.getMessage());
        }finally {
            // Runs on success and on every exception, including the SQLException that wraps an
            // IOException, so the caller's autoCommit flag is always put back.
            connection.autoCommit = autoCommitMode;
        }

        return resultSet;
    }

    /**
     * A fixed dot. Together with isCatalogAtStart, it means a qualified name places the catalog
     * first.
     */
    public String getCatalogSeparator()
    {
        return ".";
    }

    public String getCatalogTerm()
    {
        return catalogTerm;
    }

    /**
     * One row only: the connection's trimmed rdbName. It is the same value every other catalog
     * method writes as its catalog column.
     */
    public ResultSet getCatalogs()
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getCatalogs()");

        try{
            PacketBuffer packet = new PacketBuffer(connection, 1);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");

            packet.advance();
            packet.writeTrimmedStringParam( 0, connection.rdbName.trim());

            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return (new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true));
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }
    }

    /**
     * Returns one row per grant and column rather than one per privilege. The six authority flags
     * of a SYSTABAUTH row are folded by appendList into one PRIVILEGE string, and IS_GRANTABLE is
     * null. Table grants are joined to SYSCOLUMNS, so each table grant repeats for every column of
     * its table. On the remaining layout, column-level grants from SYSCOLAUTH are added by UNION
     * ALL.
     */
    public ResultSet getColumnPrivileges(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern)
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getColumnPrivileges(" + catalog + "," + schemaPattern + "," + tableNamePattern + "," + columnNamePattern + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        try{                  
            PacketBuffer packet = new PacketBuffer(connection, 8);

            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "GRANTOR");
            packet.addRow( 449, getMaxUserNameLength(), getMaxUserNameLength(), 0, connection.ccsidSbc, connection.ccsidSbc, "GRANTEE");
            packet.addRow( 449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "PRIVILEGE");
            packet.addRow( 449, 3, 3, 0, connection.ccsidSbc, connection.ccsidSbc, "IS_GRANTABLE");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();
                String query = null;

                String selectCondition = null;

                if (connection.isUnixLike())
                {
                    // The schema pattern follows the default-schema rule, while the table and
                    // column patterns use the plain pattern rule. Null patterns add nothing.
                    selectCondition = buildSchemaCondition(selectCondition, schemaPattern, "A.TCREATOR", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, tableNamePattern, "A.TTNAME", null);
                    selectCondition = buildLikeCondition(selectCondition, columnNamePattern, "B.NAME", null);

                    // ORDER BY 1, 2, 11 sorts by table creator, table name and column name, the
                    // select positions of TCREATOR, TTNAME and B.NAME.
                    query = "SELECT A.TCREATOR, A.TTNAME, A.GRANTOR, A.GRANTEE, " +
                            "A.ALTERAUTH, A.DELETEAUTH, A.INDEXAUTH, A.INSERTAUTH, " +
                            "A.SELECTAUTH, A.UPDATEAUTH, B.NAME FROM " +
                            sysSchema + ".SYSTABAUTH A, " + sysSchema + ".SYSCOLUMNS B " +
                            "WHERE (A.TCREATOR = B.TBCREATOR) " +
                            "AND (A.TTNAME = B.TBNAME) " +
                            ((selectCondition == null) ? "" : " AND " + selectCondition) +
                            " ORDER BY 1, 2, 11";
                }
                else if (connection.isVse())
                {
                    selectCondition = buildSchemaCondition(selectCondition, schemaPattern, "A.TCREATOR", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, tableNamePattern, "A.TTNAME", null);
                    selectCondition = buildLikeCondition(selectCondition, columnNamePattern, "B.CNAME", null);

                    query = "SELECT A.TCREATOR, A.TTNAME, A.GRANTOR, A.GRANTEE, " +
                            "A.ALTERAUTH, A.DELETEAUTH, A.INDEXAUTH, A.INSERTAUTH, " +
                            "A.SELECTAUTH, A.UPDATEAUTH, B.CNAME FROM " +
                            sysSchema + ".SYSTABAUTH A, " + sysSchema + ".SYSCOLUMNS B " +
                            "WHERE (A.TCREATOR = B.TBCREATOR) " +
                            "AND (A.TTNAME = B.TBNAME) " +
                            ((selectCondition == null) ? "" : " AND " + selectCondition) +
                            " ORDER BY 1, 2, 11";
                }
                else
                {
                    selectCondition = buildSchemaCondition(selectCondition, schemaPattern, "A.TCREATOR", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, tableNamePattern, "A.TTNAME", null);
                    selectCondition = buildLikeCondition(selectCondition, columnNamePattern, "B.NAME", null);

                    // SYSCOLAUTH uses its own column names, so a second condition is built for it.
                    // That condition uses buildLikeCondition for the schema, so the default-schema
                    // substitution does not apply to this half of the UNION, and a null schema
                    // leaves it unfiltered.
                    String columnCondition = null;
                    columnCondition = buildLikeCondition(columnCondition, schemaPattern, "CREATOR", null);
                    columnCondition = buildLikeCondition(columnCondition, tableNamePattern, "TNAME", null);
                    columnCondition = buildLikeCondition(columnCondition, columnNamePattern, "COLNAME", null);

                    // The SYSCOLAUTH half selects 'N' for the first five flags and 'Y' for UPDATE,
                    // so appendList turns each column grant into "UPDATE". Its ORDER BY follows
                    // the UNION and sorts the combined rows by positions 1, 2 and 11.
                    query = "SELECT A.TCREATOR, A.TTNAME, A.GRANTOR, A.GRANTEE, " +
                            "A.ALTERAUTH, A.DELETEAUTH, A.INDEXAUTH, A.INSERTAUTH, " +
                            "A.SELECTAUTH, A.UPDATEAUTH, B.NAME FROM " +
                            sysSchema + ".SYSTABAUTH A, " + sysSchema + ".SYSCOLUMNS B " +
                            "WHERE (A.TCREATOR = B.TBCREATOR) " +
                            "AND (A.TTNAME = B.TBNAME) " +
                            ((selectCondition == null) ? "" : " AND " + selectCondition) +
                            " UNION ALL " +
                            "SELECT CREATOR, TNAME, GRANTOR, GRANTEE, 'N','N','N','N','N','Y', COLNAME " +
                            "FROM " + sysSchema + ".SYSCOLAUTH" +
                            ((columnCondition == null) ? "" : " WHERE " + columnCondition) +
                            " ORDER BY 1, 2, 11";
                }
                ResultSet results = stmt1.executeQuery(query);

                while (results.next())
                {
                    packet.advance();

                    packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                    packet.writeTrimmedStringParam( 1, results.getString(1));
                    packet.writeTrimmedStringParam( 2, results.getString(2));
                    // Select column 11 holds the column name and goes into slot 3, COLUMN_NAME.
                    // The grantor is trimmed before the trimmed writer.
                    packet.writeTrimmedStringParam( 3, results.getString(11));
                    packet.writeTrimmedStringParam( 4, results.getString(3).trim());
                    packet.writeTrimmedStringParam( 5, results.getString(4));
                    // The nested calls run innermost first, so names appear in ALTER, DELETE,
                    // INDEX, INSERT, SELECT, UPDATE order from select columns 5 to 10. Example:
                    // flags Y,N,N,Y,Y,N give "ALTER,INSERT,SELECT".
                    packet.writeTrimmedStringParam( 6,
                        appendList(appendList(appendList(appendList(appendList(appendList("",
                            "ALTER", results.getString(5)),
                            "DELETE", results.getString(6)),
                            "INDEX", results.getString(7)),
                            "INSERT", results.getString(8)),
                            "SELECT", results.getString(9)),
                            "UPDATE", results.getString(10)));
                    // IS_GRANTABLE is always null; no grant-option column is read.
                    packet.writeNullParam( 7);
                }
                results.close();
                results = null;
                stmt1.close();
                stmt1 = null;
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    /**
     * Returns one row per catalog column, in schema, table and column-number order. Unlike the
     * other packet methods, the catalog query runs first and the eighteen-column layout is
     * declared after it. In the loop, an if-chain maps each row's type text to a TYPE_NAME, a
     * COLUMN_SIZE and a CHAR_OCTET_LENGTH.
     */
    public ResultSet getColumns(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern)
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getColumns(" + catalog + "," + schemaPattern + "," + tableNamePattern + "," + columnNamePattern + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        try {                  
            Statement stmt1 = connection.createStatement();
            String selectStmt;
            String selectCondition = null;
            // Every server variant selects ten columns in one order, so the loop reads them by
            // position whatever the server. The order is creator, table, column, type, length,
            // scale, nulls, remarks, column number, and a bit-data marker.
            if (connection.isVse())
            {
                // VSE selects the constant 0 for scale and the constant 1 for column 10, so its
                // character columns never take the bit-data branches.
                selectStmt = "SELECT CREATOR, TNAME, CNAME, COLTYPE, LENGTH, 0," +
                " NULLS, REMARKS, COLNO, 1 FROM " +
                sysSchema + ".SYSCOLUMNS";

                selectCondition = buildSchemaCondition(selectCondition, schemaPattern, "CREATOR", defaultSchema);
                selectCondition = buildLikeCondition(selectCondition, tableNamePattern, "TNAME", null);
                selectCondition = buildLikeCondition(selectCondition, columnNamePattern, "CNAME", null);

                if (selectCondition != null)
                    selectStmt += (" WHERE " + selectCondition);

                selectStmt += " ORDER BY CREATOR, TNAME, COLNO";
            }
            else
            {
                // The Unix-like layout adds 1 to COLNO, so ORDINAL_POSITION there is COLNO+1.
                // Elsewhere it is COLNO as stored.
                if (connection.isUnixLike())
                    selectStmt = "SELECT TBCREATOR, TBNAME, NAME, COLTYPE, LONGLENGTH, SCALE," +
                    " NULLS, REMARKS, COLNO+1, CODEPAGE FROM " +
                    sysSchema + ".SYSCOLUMNS";
                else
                    selectStmt = "SELECT TBCREATOR, TBNAME, NAME, COLTYPE, CASE COLTYPE WHEN 'BLOB' " +
                    "THEN LENGTH2 WHEN 'CLOB'" +
                    "THEN LENGTH2 WHEN 'DBLOB' " +
                    "THEN LENGTH2 WHEN 'ROWID' " +
                    "THEN LENGTH2 " +
                    "ELSE LENGTH END AS LENGTH, SCALE," +
                    " NULLS, REMARKS, COLNO," +
                    " CASE WHEN FOREIGNKEY='B' THEN 0 ELSE 1 END AS CCSID FROM " +
                    sysSchema + ".SYSCOLUMNS";

                selectCondition = buildSchemaCondition(selectCondition, schemaPattern, "TBCREATOR", defaultSchema);
                selectCondition = buildLikeCondition(selectCondition, tableNamePattern, "TBNAME", null);
                selectCondition = buildLikeCondition(selectCondition, columnNamePattern, "NAME", null);

                if (selectCondition != null)
                    selectStmt += (" WHERE " + selectCondition);
                selectStmt += " ORDER BY TBCREATOR, TBNAME, COLNO";
            }
            // The catalog cursor stays open while the packet is declared and filled, and is closed
            // only after the last row is copied.
            ResultSet results1 = stmt1.executeQuery(selectStmt);
            // Eighteen columns are declared; the loop writes slots 0 to 17 in this same order.
            PacketBuffer packet = new PacketBuffer(connection, 18);

            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow( 501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DATA_TYPE");
            packet.addRow( 449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TYPE_NAME");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_SIZE");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "BUFFER_LENGTH");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "DECIMAL_DIGITS");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "NUM_PREC_RADIX");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "NULLABLE");
            packet.addRow( 449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "REMARKS");
            packet.addRow( 449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_DEF");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "SQL_DATA_TYPE");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "SQL_DATETIME_SUB");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "CHAR_OCTET_LENGTH");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "ORDINAL_POSITION");
            packet.addRow( 449, 3, 3, 0, connection.ccsidSbc, connection.ccsidSbc, "IS_NULLABLE");

            while (results1.next())
            {
                packet.advance();
                // The type text is trimmed before the equalsIgnoreCase chain compares it whole.
                // Only an exact type name, in any letter case, selects a branch.
                String dbtype = results1.getString(4).trim();
                int length = results1.getInt(5);
                int position = results1.getInt(9);
                int scale = results1.getInt(6);
                // digits becomes COLUMN_SIZE, bufLength becomes CHAR_OCTET_LENGTH, and scale
                // becomes DECIMAL_DIGITS. bufLength stays 0 except for LOB, character and binary
                // types, and radix is 10 on every row.
                int digits =         0;
                int radix = 10;
                int bufLength =		 0;
                int type =			 0;
                // Select column 10 is CODEPAGE, the CASE on FOREIGNKEY, or the literal 1 depending
                // on the server. A 0 here makes CHAR, VARCHAR and LONGVAR columns report as binary.
                int ccsid =		 results1.getInt(10);

                if (dbtype.equalsIgnoreCase("BIGINT"))
                {
                    type = Types.BIGINT;
                    digits = 19;
                }
                else if (dbtype.equalsIgnoreCase("BLOB"))
                {
                    // For LOB, character and binary types, COLUMN_SIZE and CHAR_OCTET_LENGTH both
                    // take the catalog length. Example: VARCHAR with length 40 gives 40 and 40.
                    type = Types.BLOB;
                    digits = length;
                    bufLength = length;
                }
                else if (dbtype.equalsIgnoreCase("CLOB"))
                {
                    type = Types.CLOB;
                    digits = length;
                    bufLength = length;
                }
                else if (dbtype.equalsIgnoreCase("CHAR"))
                {
                    // Column 10 equal to 0 marks the column as bit data. CHAR is then reported as
                    // BINARY under the name CHAR() FOR BIT DATA, and that name is also what
                    // Db2TypeMap.toJdbcType receives.
                    if (ccsid == 0)
                    {
                        type = Types.BINARY;
                        dbtype = "CHAR() FOR BIT DATA";
                    }
                    else
                        type = Types.CHAR;

                    digits = length;
                    bufLength = length;
                }
                else if (dbtype.equalsIgnoreCase("VARCHAR"))
                {
                    if (ccsid == 0)
                    {
                        type = Types.VARBINARY;
                        dbtype = "VARCHAR() FOR BIT DATA";
                    }
                    else
                        type = Types.VARCHAR;

                    digits = length;
                    bufLength = length;
                }
                else if (dbtype.equalsIgnoreCase("LONGVAR"))
                {
                    // LONGVAR is always renamed, to LONG VARCHAR or LONG VARCHAR FOR BIT DATA, so
                    // the catalog spelling never reaches TYPE_NAME.
                    if (ccsid == 0)
                    {
                        type = Types.LONGVARBINARY;
                        dbtype = "LONG VARCHAR FOR BIT DATA";
                    }
                    else
                    {
                        type = Types.LONGVARCHAR;
                        dbtype = "LONG VARCHAR";
                    }
                    digits = length;
                    bufLength = length;
                }
                else if (dbtype.equalsIgnoreCase("DATE"))
                {
                    // Date and time types get fixed sizes: DATE 10, TIME 8, and TIMESTAMP 26 with
                    // scale 6 written to DECIMAL_DIGITS.
                    type = Types.DATE;
                    digits = 10;
                    length = 10;
                }
                else if (dbtype.equalsIgnoreCase("TIME"))
                {
                    type = Types.TIME;
                    length = 8;
                    digits = 8;
                }
                else if (dbtype.equalsIgnoreCase("TIMESTMP"))
                {
                    type = Types.TIMESTAMP;
                    length = 26;
                    digits = 26;
                    scale  = 6;
                    // The catalog spelling TIMESTMP is reported as TIMESTAMP, the name getTypeInfo
                    // lists.
                    dbtype = "TIMESTAMP";
                }
                else if (dbtype.equalsIgnoreCase("DECIMAL"))
                {
                    // For DECIMAL and NUMERIC the catalog length is written as COLUMN_SIZE and the
                    // catalog scale as DECIMAL_DIGITS. Example: a length of 9 and a scale of 2
                    // give 9 and 2.
                    type = Types.DECIMAL;
                    digits = length;
                }
                else if (dbtype.equalsIgnoreCase("NUMERIC"))
                {
                    type = Types.NUMERIC;
                    digits = length;
                }
                else if (dbtype.equalsIgnoreCase("FLOAT"))
                {
                    // FLOAT is split by its stored length. Length 8 reports DOUBLE with 15 digits;
                    // any other length is renamed REAL with 7 digits. Example: FLOAT with length 4
                    // becomes REAL, 7.
                    if (length == 8)
                    {
                        type = Types.DOUBLE;
                        length = 15;
                        digits = 15;
                    }
                    else
                    {
                        type = Types.REAL;
                        dbtype = "REAL";
                        length = 7;
                        digits = 7;
                    }
                }
                else if (dbtype.equalsIgnoreCase("DOUBLE"))
                {
                    type = Types.DOUBLE;
                    length = 15;
                    digits = 15;
                }
                else if (dbtype.equalsIgnoreCase("REAL"))
                {
                    type = Types.REAL;
                    length = 7;
                    digits = 7;
                }
                else if (dbtype.equalsIgnoreCase("INTEGER"))
                {
                    // INTEGER and SMALLINT get their decimal digit counts, 10 and 5, rather than
                    // the stored byte length.
                    type = Types.INTEGER;
                    length = 10;
                    digits = 10;
                }
                else if (dbtype.equalsIgnoreCase("SMALLINT"))
                {
                    type = Types.SMALLINT;
                    length = 5;
                    digits = 5;
                }
                else
                {
                    // An unmatched type name is reported as UNKNOWN with Types.OTHER. Its
                    // COLUMN_SIZE and CHAR_OCTET_LENGTH stay 0.
                    dbtype = "UNKNOWN";
                    type = Types.OTHER;
                }

                // TABLE_CAT is the connection's rdbName on every row; the other names come from
                // the catalog row.
                packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                packet.writeTrimmedStringParam( 1, results1.getString(1));
                packet.writeTrimmedStringParam( 2, results1.getString(2));
                packet.writeTrimmedStringParam( 3, results1.getString(3));
                // DATA_TYPE comes from Db2TypeMap.toJdbcType on the final dbtype, so any renaming in
                // the chain above changes this column too.
                packet.writeShortParam( 4, Db2TypeMap.toJdbcType(dbtype));
                packet.writeTrimmedStringParam( 5, dbtype);
                packet.writeIntParam( 6, digits);
                packet.writeIntParam( 7, 0);
                packet.writeIntParam( 8, scale);
                packet.writeIntParam( 9, radix);
                // NULLABLE compares the whole NULLS value with "Y", while IS_NULLABLE only checks
                // its first character. For a one-letter Y or N the two agree.
                packet.writeIntParam( 10, results1.getString(7).equals("Y") ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls);
                packet.writeTrimmedStringParam( 11, results1.getString(8));
                // COLUMN_DEF is always null. SQL_DATA_TYPE, SQL_DATETIME_SUB and the BUFFER_LENGTH
                // slot are always 0.
                packet.writeTrimmedStringParam( 12, null);
                packet.writeIntParam( 13, 0);
                packet.writeIntParam( 14, 0);
                packet.writeIntParam( 15, bufLength);
                packet.writeIntParam( 16, position);
                packet.writeTrimmedStringParam( 17, results1.getString(7).startsWith("Y") ? "YES" : "NO");
            }
            results1.close();
            results1 = null;
            stmt1.close();
            stmt1 = null;
            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public Connection getConnection()
    throws SQLException
    {
        return connection;
    }

    /**
     * Lists foreign-key column pairs where the foreign table references the parent table, one row
     * per key column, with KEY_SEQ giving its position. Unix-like servers and the remaining layout
     * return the server's own result set, so column types come from the VARCHAR and SMALLINT
     * casts. VSE returns an empty packet-built result. autoCommit is not changed by this method.
     */
    public ResultSet getCrossReference(String       parentCatalog,
                                        String       parentSchema,
                                        String       parentTable,
                                        String       foreignCatalog,
                                        String       foreignSchema,
                                        String       foreignTable)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getCrossReference(" + parentCatalog + "," + parentSchema + "," + parentTable + "," + foreignCatalog + "," + foreignSchema + "," + foreignTable + ")");

        if (connection.isUnixLike())
        {
            Statement stmt = connection.createStatement();
            String pSchemaCondition = null;
            String fSchemaCondition = null;

            // Both conditions name SYSTAB.CREATOR because each is placed inside its own SYSTABLES
            // subquery: the foreign one in FKTABINFO and the parent one in PKTABINFO.
            pSchemaCondition = buildSchemaCondition(pSchemaCondition, parentSchema, "SYSTAB.CREATOR", defaultSchema);
            fSchemaCondition = buildSchemaCondition(fSchemaCondition, foreignSchema, "SYSTAB.CREATOR", defaultSchema);

            // Rows with TYPE 'A' join through BASE_SCHEMA and BASE_NAME, while the reported schema
            // and table are the requested ones (CLI_REQ). Rule letters C, R, N and A map to 0 to
            // 3, the JDBC importedKeyCascade, importedKeyRestrict, importedKeySetNull and
            // importedKeyNoAction values. The CASE has no ELSE, so any other letter gives NULL.
            // DEFERRABILITY 7 is importedKeyNotDeferrable.
            String query = "" +
            "SELECT '" + connection.rdbName.trim() + "' AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(PKTABINFO.CLI_REQ_SCHEMA), 20)          AS PKTABLE_SCHEM, " +
            "VARCHAR(PKTABINFO.CLI_REQ_TABLE, 128)                 AS PKTABLE_NAME, " +
            "VARCHAR(PK.COLNAME, 128)                              AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(FKTABINFO.CLI_REQ_SCHEMA), 20)          AS FKTABLE_SCHEM, " +
            "VARCHAR(FKTABINFO.CLI_REQ_TABLE, 128)                 AS FKTABLE_NAME, " +
            "VARCHAR(FK.COLNAME, 128)                              AS FKCOLUMN_NAME, " +
            "PK.COLSEQ AS KEY_SEQ, SMALLINT(CASE UPDATERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END)                       AS DELETE_RULE, " +
            "VARCHAR(FK.CONSTNAME, 128)                            AS FK_NAME, " +
            "VARCHAR(PK.CONSTNAME, 128)                            AS PK_NAME, " +
            "SMALLINT(7)                                           AS DEFERRABILITY " +
            "FROM " +
            "    SYSIBM.SYSRELS      AS RELS, " +
            "    SYSIBM.SYSKEYCOLUSE AS PK, " +
            "    SYSIBM.SYSKEYCOLUSE AS FK, " +
            "    (SELECT CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_SCHEMA ELSE SYSTAB.CREATOR END AS CLI_BASE_SCHEMA, " +
            "\t        CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_NAME ELSE SYSTAB.NAME END AS CLI_BASE_TABLE, " +
            "\t\t\tSYSTAB.CREATOR AS CLI_REQ_SCHEMA, " +
            "\t\t\tSYSTAB.NAME AS CLI_REQ_TABLE " +
            "\t FROM " +
            "\t    SYSIBM.SYSTABLES SYSTAB " +
            "\tWHERE ";
            // A null condition leaves only the table-name test. So with no schema pattern and no
            // search schema, a table of that name in any schema qualifies.
            if (fSchemaCondition != null)
                query += fSchemaCondition + " AND ";
            // In this branch the table names are escaped but not normalized, so they must be given
            // as stored in SYSTABLES.NAME.
            query +=  "       SYSTAB.NAME = '" + escapeQuotes(foreignTable) + "') AS FKTABINFO, " +
            "\t(SELECT CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_SCHEMA ELSE SYSTAB.CREATOR END AS CLI_BASE_SCHEMA, " +
            "\t        CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_NAME ELSE SYSTAB.NAME END AS CLI_BASE_TABLE, " +
            "\t\t\tSYSTAB.CREATOR AS CLI_REQ_SCHEMA, " +
            "\t\t\tSYSTAB.NAME AS CLI_REQ_TABLE " +
            "\t FROM SYSIBM.SYSTABLES SYSTAB " +
            "\t WHERE ";
            if (pSchemaCondition != null)
                query += pSchemaCondition + " AND ";
            // The outer WHERE ties SYSRELS to the base tables of both sides. It then pairs each
            // parent key column with the foreign column of the same COLSEQ through SYSKEYCOLUSE,
            // matched on the constraint names REFKEYNAME and RELNAME.
            query += "       SYSTAB.NAME = '" + escapeQuotes(parentTable) + "') AS PKTABINFO " +
            "WHERE RELS.REFTBCREATOR = PKTABINFO.CLI_BASE_SCHEMA AND " +
            "      RELS.REFTBNAME = PKTABINFO.CLI_BASE_TABLE AND " +
            "\t  RELS.CREATOR = FKTABINFO.CLI_BASE_SCHEMA AND " +
            "\t  RELS.TBNAME  = FKTABINFO.CLI_BASE_TABLE AND " +
            "\t  PK.COLSEQ    = FK.COLSEQ AND " +
            "\t  PK.TBNAME    = REFTBNAME AND " +
            "\t  PK.TBCREATOR = REFTBCREATOR AND " +
            "\t  FK.TBNAME    = RELS.TBNAME AND " +
            "\t  FK.TBCREATOR = RELS.CREATOR AND " +
            "\t  PK.CONSTNAME = RELS.REFKEYNAME AND " +
            "\t  FK.CONSTNAME = RELS.RELNAME " +
            "ORDER BY FKTABLE_CAT , FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";

            // The server's result set is returned as is, still open on the statement created for
            // it.
            return (stmt.executeQuery(query));
        }
        else if (connection.isVse())
        {
            try {
                PacketBuffer packet = new PacketBuffer(connection, 14);

                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKCOLUMN_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKCOLUMN_NAME");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "KEY_SEQ");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "UPDATE_RULE");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DELETE_RULE");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FK_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PK_NAME");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DEFERRABILITY");

                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }catch(java.io.IOException ioe){
                throw new SQLException(ioe.getMessage());
            }
        }
        else
        {
            Statement stmt1 = connection.createStatement();
            String pSchemaCondition = null;
            String fSchemaCondition = null;

            // Here the conditions name the SYSRELS columns directly: REFTBCREATOR for the parent
            // side and CREATOR for the foreign side.
            pSchemaCondition = buildSchemaCondition(pSchemaCondition, parentSchema, "R.REFTBCREATOR", defaultSchema);
            fSchemaCondition = buildSchemaCondition(fSchemaCondition, foreignSchema, "R.CREATOR", defaultSchema);

            // The parent column is the SYSCOLUMNS row of the referenced table whose KEYSEQ equals
            // the foreign key's COLSEQ, so the two columns pair by key position. UPDATE_RULE is
            // the constant 1, and FK_NAME and PK_NAME both carry the relationship name.
            String query = 
            "SELECT '" + connection.rdbName.trim() + "' AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(R.REFTBCREATOR), 20)            AS PKTABLE_SCHEM, " +
            "VARCHAR(R.REFTBNAME,          128)            AS PKTABLE_NAME, " +
            "VARCHAR(C.NAME,               128)            AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(F.CREATOR),      20)            AS FKTABLE_SCHEM, " +
            "VARCHAR(F.TBNAME,              128)           AS FKTABLE_NAME, " +
            "VARCHAR(F.COLNAME,             128)           AS FKCOLUMN_NAME, " +
            "F.COLSEQ                                      AS KEY_SEQ, " +
            "SMALLINT(" + 1 + ")             AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS DELETE_RULE, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS FK_NAME, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS PK_NAME, " +
            "SMALLINT(7)                                   AS DEFERRABILITY " +
            " FROM SYSIBM.SYSRELS       R, " +
            "     SYSIBM.SYSFOREIGNKEYS F, " +
            "     SYSIBM.SYSCOLUMNS     C " +
            " WHERE R.CREATOR   = F.CREATOR AND " +
            "      R.TBNAME    = F.TBNAME  AND " +
            "      R.RELNAME   = F.RELNAME AND " +
            "      C.TBCREATOR = R.REFTBCREATOR AND " +
            "      C.TBNAME    = R.REFTBNAME    AND " +
            "      C.KEYSEQ    = F.COLSEQ AND " +
            (fSchemaCondition == null ? "" : fSchemaCondition + " AND ") +
            (pSchemaCondition == null ? "" : pSchemaCondition + " AND ") +
            "R.REFTBNAME = '" + escapeQuotes(normalizeIdentifier(parentTable)) + "'" +
            " AND R.TBNAME = '" + escapeQuotes(normalizeIdentifier(foreignTable)) + "'" +
            " ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";

            return stmt1.executeQuery(query);
        }
    }

    public int getDatabaseMajorVersion()
    throws SQLException
    {
        // Takes the first decimal digit of serverVersionNumber. Example: 8020 becomes "8020", then
        // "8", then 8.
        return Integer.parseInt(String.valueOf(connection.serverVersionNumber).substring(0, 1));
    }

    public int getDatabaseMinorVersion()
    throws SQLException
    {
        // The two digits before the last. Example: 8020 (SQL08020) gives 2.
        return connection.serverVersionNumber / 10 % 100;
    }

    public String getDatabaseProductName()
    {
        // Product name and version are the server type and release level strings held by the
        // connection; nothing is queried.
        return connection.serverType;
    }

    public String getDatabaseProductVersion()
    {
        return connection.serverReleaseLevel;
    }

    public int getDefaultTransactionIsolation()
    {
        // A fixed answer; the connection's current isolation level is not consulted.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public int getDriverMajorVersion()
    {
        return driver.getMajorVersion();
    }

    public int getDriverMinorVersion()
    {
        return driver.getMinorVersion();
    }

    public String getDriverName()
    {
        // The driver's runtime class name, so a subclass of Db2Driver2 reports its own name.
        return driver.getClass().getName();
    }

    public String getDriverVersion()
    {
        // Example: major 3 and minor 1 give "3.1".
        return driver.getMajorVersion() + "." + driver.getMinorVersion();
    }

    /**
     * Lists foreign keys in other tables that reference the given table, which is the parent side.
     * It takes the same three paths as getCrossReference: a server result set on Unix-like servers
     * and the remaining layout, and an empty packet result on VSE. The schema pattern filters the
     * parent table only, so foreign tables of any schema are returned.
     */
    public ResultSet getExportedKeys( String catalog,
                                      String schema,
                                      String table)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getExportedKeys(" + catalog + "," + schema + "," + table + ")");

        if (connection.isUnixLike())
        {
            Statement stmt = connection.createStatement();

            // The condition filters the SYSTABLES subquery for the parent table, with the
            // default-schema rule of buildSchemaCondition.
            String condition = buildSchemaCondition(null, schema, "SYSTAB.CREATOR", defaultSchema);
            // FKTABLE_SCHEM and FKTABLE_NAME come straight from SYSRELS, so foreign tables appear
            // under their stored names. The parent appears under the requested name from
            // PKTABINFO.
            String query = 
            "SELECT '" + connection.rdbName.trim() + "'  AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(PKTABINFO.CLI_REQ_SCHEMA), 20)  AS PKTABLE_SCHEM, " +
            "VARCHAR(PKTABINFO.CLI_REQ_TABLE, 128)         AS PKTABLE_NAME, " +
            "VARCHAR(PK.COLNAME, 128)                      AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(RELS.CREATOR), 20)              AS FKTABLE_SCHEM, " +
            "VARCHAR(RELS.TBNAME, 128)                     AS FKTABLE_NAME, " +
            "VARCHAR(FK.COLNAME, 128)                      AS FKCOLUMN_NAME, " +
            "PK.COLSEQ                                     AS KEY_SEQ, " +
            "SMALLINT(CASE UPDATERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS DELETE_RULE, " +
            "VARCHAR(FK.CONSTNAME, 128)                    AS FK_NAME, " +
            "VARCHAR(PK.CONSTNAME, 128)                    AS PK_NAME, " +
            "SMALLINT(7)                                   AS DEFERRABILITY " +
            "FROM SYSIBM.SYSRELS     AS RELS, " +
            "    SYSIBM.SYSKEYCOLUSE AS PK, " +
            "    SYSIBM.SYSKEYCOLUSE AS FK, " +
            "   (SELECT CASE SYSTAB.TYPE " +
            "         WHEN 'A' THEN SYSTAB.BASE_SCHEMA " +
            "  \t\t   ELSE SYSTAB.CREATOR " +
            "  \t\t   END AS CLI_BASE_SCHEMA, " +
            "  \t\tCASE SYSTAB.TYPE " +
            "  \t\t   WHEN 'A' THEN SYSTAB.BASE_NAME " +
            "  \t\t   ELSE SYSTAB.NAME " +
            "  \t\t   END AS CLI_BASE_TABLE, " +
            "  \t\tSYSTAB.CREATOR AS CLI_REQ_SCHEMA, " +
            "  \t\tSYSTAB.NAME AS CLI_REQ_TABLE " +
            "   FROM SYSIBM.SYSTABLES SYSTAB " +
            "      WHERE ";
            if (condition != null)
                query += condition + " AND ";

            query += "       SYSTAB.NAME ='" + escapeQuotes(normalizeIdentifier(table)) + "' " +
            "   ) AS PKTABINFO " +
            "WHERE RELS.REFTBCREATOR = PKTABINFO.CLI_BASE_SCHEMA AND " +
            "      RELS.REFTBNAME    = PKTABINFO.CLI_BASE_TABLE  AND " +
            "\t   PK.COLSEQ         = FK.COLSEQ       AND " +
            "\t   PK.TBNAME         = REFTBNAME       AND " +
            "\t   PK.TBCREATOR      = REFTBCREATOR    AND " +
            "\t   FK.TBNAME         = RELS.TBNAME     AND " +
            "\t   FK.TBCREATOR      = RELS.CREATOR    AND " +
            "\t   PK.CONSTNAME      = RELS.REFKEYNAME AND " +
            "\t   FK.CONSTNAME      = RELS.RELNAME " +
            "ORDER BY FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";

            return stmt.executeQuery(query);
        }
        else if (connection.isVse())
        {
            try {
                PacketBuffer packet = new PacketBuffer(connection, 14);

                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKCOLUMN_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKCOLUMN_NAME");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "KEY_SEQ");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "UPDATE_RULE");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DELETE_RULE");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FK_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PK_NAME");
                packet.addRow(501, 128, 128, 4, connection.ccsidSbc, connection.ccsidSbc, "DEFERRABILITY");

                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }catch(java.io.IOException ioe){
                throw new SQLException(ioe.getMessage());
            }
        }
        else
        {
            Statement stmt1 = connection.createStatement();

            // The remaining layout filters SYSRELS.REFTBCREATOR, the parent's schema. This query
            // has no ORDER BY, so rows come in the server's order.
            String condition = buildSchemaCondition(null, schema, "R.REFTBCREATOR", defaultSchema);
            String query = 
            "SELECT '" + connection.rdbName.trim() + "' AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(R.REFTBCREATOR), 20)            AS PKTABLE_SCHEM, " +
            "VARCHAR(R.REFTBNAME,          128)            AS PKTABLE_NAME, " +
            "VARCHAR(C.NAME,               128)            AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(F.CREATOR),      20)            AS FKTABLE_SCHEM, " +
            "VARCHAR(F.TBNAME,              128)           AS FKTABLE_NAME, " +
            "VARCHAR(F.COLNAME,             128)           AS FKCOLUMN_NAME, " +
            "F.COLSEQ                                      AS KEY_SEQ, " +
            "SMALLINT(" + 1 + ")             AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS DELETE_RULE, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS FK_NAME, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS PK_NAME, " +
            "SMALLINT(7)                                   AS DEFERRABILITY " +
            " FROM SYSIBM.SYSRELS       R, " +
            "     SYSIBM.SYSFOREIGNKEYS F, " +
            "     SYSIBM.SYSCOLUMNS     C " +
            " WHERE R.CREATOR   = F.CREATOR AND " +
            "      R.TBNAME    = F.TBNAME  AND " +
            "      R.RELNAME   = F.RELNAME AND " +
            "      C.TBCREATOR = R.REFTBCREATOR AND " +
            "      C.TBNAME    = R.REFTBNAME    AND " +
            "      C.KEYSEQ    = F.COLSEQ AND " +
            (condition == null ? "" : condition + " AND ") +
            "R.REFTBNAME = '" + escapeQuotes(normalizeIdentifier(table)) + "'";

            return (stmt1.executeQuery(query));            
        }
    }

    public String getExtraNameCharacters()
    {
        // The characters, beyond letters, digits and underscore, that this metadata reports as
        // usable in unquoted names.
        return "@#$";
    }

    public String getIdentifierQuoteString()
    {
        return identifierQuote;
    }

    /**
     * Lists the primary-key columns that the given table's foreign keys refer to; the table is the
     * foreign side. On Unix-like servers the schema pattern filters SYSTAB.CREATOR in the
     * FKTABINFO subquery, and on the remaining layout it filters R.CREATOR. VSE gets an empty
     * packet result.
     */
    public ResultSet getImportedKeys( String        pCatalog,
                                      String        pSchema,
                                      String        pTable)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getImportedKeys(" + pCatalog + "," + pSchema + "," + pTable + ")");

        if (connection.isUnixLike())
        {
            Statement stmt = connection.createStatement();

            String condition = buildSchemaCondition(null, pSchema, "SYSTAB.CREATOR", defaultSchema);

            // The reported foreign schema and table are the requested ones from FKTABINFO. Rows
            // are ordered by parent catalog, schema, table and KEY_SEQ.
            String query = 
            "SELECT '" + connection.rdbName.trim() + "' AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(RELS.REFTBCREATOR), 20)         AS PKTABLE_SCHEM, " +
            "VARCHAR(RELS.REFTBNAME,          128)         AS PKTABLE_NAME, " +
            "VARCHAR(PK.COLNAME,              128)         AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(FKTABINFO.CLI_REQ_SCHEMA), 20)  AS FKTABLE_SCHEM, " +
            "VARCHAR(FKTABINFO.CLI_REQ_TABLE,         128) AS FKTABLE_NAME, " +
            "VARCHAR(FK.COLNAME,                      128) AS FKCOLUMN_NAME, " +
            "PK.COLSEQ                                     AS KEY_SEQ, " +
            "SMALLINT(CASE UPDATERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS DELETE_RULE, " +
            "VARCHAR(FK.CONSTNAME, 128)                    AS FK_NAME, " +
            "VARCHAR(PK.CONSTNAME, 128)                    AS PK_NAME, " +
            "SMALLINT(7)                                   AS DEFERRABILITY " +
            "FROM SYSIBM.SYSRELS AS RELS, " +
            "    SYSIBM.SYSKEYCOLUSE AS PK, " +
            "    SYSIBM.SYSKEYCOLUSE AS FK, " +
            "    (SELECT CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_SCHEMA ELSE SYSTAB.CREATOR END AS CLI_BASE_SCHEMA, " +
            "        CASE SYSTAB.TYPE WHEN 'A' THEN SYSTAB.BASE_NAME ELSE SYSTAB.NAME END AS CLI_BASE_TABLE, " +
            "    \tSYSTAB.CREATOR AS CLI_REQ_SCHEMA, " +
            "\t    SYSTAB.NAME AS CLI_REQ_TABLE " +
            "    FROM SYSIBM.SYSTABLES SYSTAB " +
            "\t    WHERE ";
            if (condition != null)
                query += condition + " AND ";
            query += "\t SYSTAB.NAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "') AS FKTABINFO " +
            "WHERE " +
            "\tRELS.CREATOR  = FKTABINFO.CLI_BASE_SCHEMA AND " +
            "\tRELS.TBNAME   = FKTABINFO.CLI_BASE_TABLE  AND " +
            "\tPK.COLSEQ     = FK.COLSEQ       AND " +
            "\tPK.TBNAME     = REFTBNAME       AND " +
            "\tPK.TBCREATOR  = REFTBCREATOR    AND " +
            "\tFK.TBNAME     = RELS.TBNAME     AND " +
            "\tFK.TBCREATOR  = RELS.CREATOR    AND " +
            "\tPK.CONSTNAME  = RELS.REFKEYNAME AND " +
            "\tFK.CONSTNAME  = RELS.RELNAME " +
            "ORDER BY " +
            "    PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ";

            return (stmt.executeQuery(query));
        }
        else if (connection.isVse())
        {
            try {
                PacketBuffer packet = new PacketBuffer(connection, 14);

                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PKCOLUMN_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_CAT");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_SCHEM");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKTABLE_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FKCOLUMN_NAME");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "KEY_SEQ");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "UPDATE_RULE");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DELETE_RULE");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FK_NAME");
                packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PK_NAME");
                packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DEFERRABILITY");

                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }catch(java.io.IOException ioe){
                throw new SQLException(ioe.getMessage());
            }
        }
        else
        {
            Statement stmt1 = connection.createStatement();

            // Filters SYSRELS.CREATOR, the foreign table's schema. Like the exported-keys query on
            // this layout, no ORDER BY is added.
            String condition = buildSchemaCondition(null, pSchema, "R.CREATOR", defaultSchema);
            String query = 
            "SELECT '" + connection.rdbName.trim() + "' AS PKTABLE_CAT, " +
            "VARCHAR(RTRIM(R.REFTBCREATOR), 20)            AS PKTABLE_SCHEM, " +
            "VARCHAR(R.REFTBNAME,          128)            AS PKTABLE_NAME, " +
            "VARCHAR(C.NAME,               128)            AS PKCOLUMN_NAME, " +
            "'" + connection.rdbName.trim() + "' AS FKTABLE_CAT, " +
            "VARCHAR(RTRIM(F.CREATOR),      20)            AS FKTABLE_SCHEM, " +
            "VARCHAR(F.TBNAME,              128)           AS FKTABLE_NAME, " +
            "VARCHAR(F.COLNAME,             128)           AS FKCOLUMN_NAME, " +
            "F.COLSEQ                                      AS KEY_SEQ, " +
            "SMALLINT(" + 1 + ")             AS UPDATE_RULE, " +
            "SMALLINT(CASE DELETERULE WHEN 'C' THEN 0 " +
            "WHEN 'R' THEN 1 " +
            "WHEN 'N' THEN 2 " +
            "WHEN 'A' THEN 3 END) AS DELETE_RULE, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS FK_NAME, " +
            "VARCHAR(RTRIM(R.RELNAME), 128)                AS PK_NAME, " +
            "SMALLINT(7)                                   AS DEFERRABILITY " +
            " FROM SYSIBM.SYSRELS       R, " +
            "     SYSIBM.SYSFOREIGNKEYS F, " +
            "     SYSIBM.SYSCOLUMNS     C " +
            " WHERE R.CREATOR   = F.CREATOR AND " +
            "      R.TBNAME    = F.TBNAME  AND " +
            "      R.RELNAME   = F.RELNAME AND " +
            "      C.TBCREATOR = R.REFTBCREATOR AND " +
            "      C.TBNAME    = R.REFTBNAME    AND " +
            "      C.KEYSEQ    = F.COLSEQ AND " +
            (condition == null ? "" : condition + " AND ") +
            "R.TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'";

            return (stmt1.executeQuery(query));
        }
    }

    /**
     * Returns one row per key column per index of the table, in two steps. The outer query lists
     * the table's indexes by column count, and an inner query fetches each index's columns.
     * pUnique drops indexes whose UNIQUERULE is 'D', and that same 'D' sets NON_UNIQUE to 1.
     * pAccurate is not consulted: CARDINALITY and PAGES are always 0, TYPE is always
     * tableIndexOther, and no statistics row is produced.
     */
    public ResultSet getIndexInfo(String        pCatalog,
                                  String        pSchema,
                                  String        pTable,
                                  boolean       pUnique,
                                              boolean       pAccurate)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getIndexInfo(" + pCatalog + "," + pSchema + "," + pTable + "," + pUnique + "," + pAccurate + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;
        try{                  
            PacketBuffer packet = new PacketBuffer(connection, 13);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "NON_UNIQUE");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "INDEX_QUALIFIER");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "INDEX_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "TYPE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "ORDINAL_POSITION");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow(449, 1, 1, 0, connection.ccsidSbc, connection.ccsidSbc, "ASC_OR_DESC");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "CARDINALITY");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "PAGES");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "FILTER_CONDITION");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();
                String query2;

                // Every layout selects five columns, so the loop reads the index creator as 1, its
                // name as 2 and the uniqueness marker as 5. Column 3 is COLNAMES on Unix-like
                // servers and is read only there.
                if (connection.isUnixLike())
                    query2 = "SELECT CREATOR, NAME, COLNAMES, COLCOUNT, UNIQUERULE" +
                    " FROM " + sysSchema + ".SYSINDEXES" +
                    " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" + " " +
                    (pUnique ? "AND UNIQUERULE <> 'D'" : "") +
                    " ORDER BY COLCOUNT";
                else if (connection.isVse())
                    query2 = "SELECT CREATOR, INAME, COLNAMES, 0, INDEXTYPE" +
                    " FROM " + sysSchema + ".SYSINDEXES" +
                    " WHERE CREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" + " " +
                    (pUnique ? "AND INDEXTYPE = 'U'" : "") +
                    " ORDER BY KEYCOLS";
                else
                    query2 = "SELECT CREATOR, NAME, COLCOUNT, 0, UNIQUERULE" +
                    " FROM " + sysSchema + ".SYSINDEXES" +
                    " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" + " " +
                    (pUnique ? " AND UNIQUERULE <> 'D'" : "") +
                    " ORDER BY COLCOUNT";

                ResultSet results1 = stmt1.executeQuery(query2);

                while (results1.next())
                {
                    // A fresh statement per index is opened and closed inside the loop, so the
                    // outer cursor stays open while each inner query runs.
                    Statement stmt2 = connection.createStatement();
                    String query4;
                    // The key columns in index order (COLNAMES, Unix-like servers only).
                    java.util.List<String> keys = new java.util.ArrayList<String>();

                    if (connection.isUnixLike())
                    {
                        String columns = null;
                        // COLNAMES is split on + and - as in getBestRowIdentifier. Each token goes
                        // both into keys and into the IN list, and the markers themselves are
                        // dropped.
                        StringTokenizer tokenizer = new StringTokenizer(results1.getString(3), "+-");
                        while (tokenizer.hasMoreTokens())
                        {
                            String token = tokenizer.nextToken();
                            keys.add(token);
                            if (columns == null)
                                columns = "'" + token + "'";
                            else
                                columns += ",'" + token + "'";
                        }
                        query4 = "SELECT NAME,COLTYPE,LONGLENGTH,SCALE,COLNO" +
                        " FROM " + sysSchema + ".SYSCOLUMNS" +
                        " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                        " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                        " AND NAME IN (" + columns + ")";
                    }
                    else if (connection.isVse())
                    {
                        query4 = "SELECT C.CNAME, C.COLTYPE, C.LENGTH, 0,K.COLSEQ" +
                        " FROM " + sysSchema + ".SYSKEYCOLS K" +
                        ", " + sysSchema + ".SYSCOLUMNS C" +
                        " WHERE (K.CNAME = C.CNAME)" +
                        " AND (C.TCREATOR = K.TCREATOR)" +
                        " AND (C.TNAME = K.TNAME)" +
                        " AND (K.KEYNAME = '" + results1.getString(2) + "')" +
                        " AND (C.TCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "')" +
                        " AND (C.TNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "')" +
                        " ORDER BY K.COLSEQ";
                    }
                    else
                    {
                        // Joins SYSKEYS for the index named by the outer row and orders by COLSEQ,
                        // so the running counter in the loop follows key order.
                        query4 = "SELECT A.NAME, A.COLTYPE, A.LENGTH, A.SCALE, B.COLSEQ" +
                        " FROM " + sysSchema + ".SYSCOLUMNS A," +
                        " " + sysSchema + ".SYSKEYS B" +
                        " WHERE A.NAME=B.COLNAME" +
                        " AND A.TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                        " AND A.TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                        " AND B.IXCREATOR = '" + results1.getString(1) + "'" +
                        " AND B.IXNAME = '" + results1.getString(2) + "'" +
                        " ORDER BY B.COLSEQ";
                    }

                    ResultSet results2 = stmt2.executeQuery(query4);
                    // ORDINAL_POSITION is the column's place in COLNAMES; elsewhere it counts the
                    // rows returned for this index in key order (COLSEQ), restarting at 1 for each
                    // index.
                    int position = 1;
                    while (results2.next())
                    {
                        packet.advance();
                        packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                        // Schema and table echo the normalized arguments rather than catalog
                        // values. INDEX_QUALIFIER repeats the table schema, not the index creator
                        // from column 1.
                        packet.writeTrimmedStringParam( 1, normalizeSchemaName(pSchema));
                        packet.writeTrimmedStringParam( 2, normalizeIdentifier(pTable));
                        // UNIQUERULE 'D' reports NON_UNIQUE 1; any other value reports 0.
                        packet.writeShortParam( 3, results1.getString(5).equals("D") ? 1 : 0);
                        packet.writeTrimmedStringParam( 4, normalizeSchemaName(pSchema));
                        packet.writeTrimmedStringParam( 5, results1.getString(2));
                        packet.writeShortParam( 6, DatabaseMetaData.tableIndexOther);
                        // Example: COLNAMES "+LAST+FIRST" gives keys [LAST, FIRST], so a FIRST row
                        // gets 2 and a LAST row gets 1 in whatever order they arrive. A name not
                        // in keys gives indexOf -1, hence 0.
                        packet.writeShortParam( 7, keys.isEmpty() ? position++ : keys.indexOf(results2.getString(1)) + 1);
                        packet.writeTrimmedStringParam( 8,
                            results2.getString(1));
                        // ASC_OR_DESC and FILTER_CONDITION are always null.
                        packet.writeNullParam( 9);
                        packet.writeIntParam(10, 0);
                        packet.writeIntParam(11, 0);
                        packet.writeNullParam(12);
                    }
                    results2.close();
                    results2 = null;
                    stmt2.close();
                    stmt2 = null;
                }
                results1.close();
                results1 = null;
                 stmt1.close();
            stmt1 = null;

                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public int getJDBCMajorVersion()
    throws SQLException
    {
        // Reports JDBC 3.0 whatever interface version the class is compiled against.
        return 3;
    }

    public int getJDBCMinorVersion()
    throws SQLException
    {
        return 0;
    }

    public int getMaxBinaryLiteralLength()
    {
        // 32739 is also the precision getTypeInfo gives for VARCHAR and VARCHAR FOR BIT DATA.
        return 32739;
    }

    public int getMaxCatalogNameLength()
    {
        // Catalog names share the user-name limit, maxUserNameLength.
        return getMaxUserNameLength();
    }

    public int getMaxCharLiteralLength()
    {
        return 32739;
    }

    public int getMaxColumnNameLength()
    {
        return maxColumnNameLength;
    }

    public int getMaxColumnsInGroupBy()
    {
        // GROUP BY and ORDER BY limits reuse maxColumnsInIndex.
        return getMaxColumnsInIndex();
    }

    public int getMaxColumnsInIndex()
    {
        return maxColumnsInIndex;
    }

    public int getMaxColumnsInOrderBy()
    {
        return getMaxColumnsInIndex();
    }

    public int getMaxColumnsInSelect()
    {
        // Under the DatabaseMetaData contract, 0 means no limit or an unknown one; the same holds
        // for the other getMax methods that return 0.
        return 0;
    }

    public int getMaxColumnsInTable()
    {
        return 0;
    }

    public int getMaxConnections()
    {
        return 0;
    }

    public int getMaxCursorNameLength()
    {
        return 18;
    }

    public int getMaxIndexLength()
    {
        return 0;
    }

    public int getMaxProcedureNameLength()
    {
        return getMaxUserNameLength();
    }

    public int getMaxRowSize()
    {
        return 0;
    }

    public int getMaxSchemaNameLength()
    {
        return maxSchemaNameLength;
    }

    public int getMaxStatementLength()
    {
        return 0;
    }

    public int getMaxStatements()
    {
        return 0;
    }

    public int getMaxTableNameLength()
    {
        return maxTableNameLength;
    }

    public int getMaxTablesInSelect()
    {
        return 0;
    }

    public int getMaxUserNameLength()
    {
        return maxUserNameLength;
    }

    public String getNumericFunctions()
    throws SQLException
    {
        // A fixed list returned as is; it is not checked against the server.
        return  "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,EXP,LOG,LOG10,MOD,PI,SIN,SQRT,TAN,ABSVAL,ANTILOG,ATANH,COSH,DECIMAL,FLOAT,INTEGER,LN,SINH,TANH,ZONED";
    }

    /**
     * Off VSE, primary-key membership is read from SYSCOLUMNS: a column belongs to the key when
     * KEYSEQ is above 0, and KEYSEQ becomes KEY_SEQ. Example: columns with KEYSEQ 0, 2 and 1 yield
     * two rows, with the KEYSEQ 1 column first. PK_NAME is always null. A null schema means
     * defaultSchema through normalizeSchemaName.
     */
    public ResultSet getPrimaryKeys(String pCatalog, String pSchema, String pTable)
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getPrimaryKeys(" + pCatalog + "," + pSchema + "," + pTable + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;
        try{                  
            PacketBuffer packet = new PacketBuffer(connection, 6);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "KEY_SEQ");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PK_NAME");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();
                String query2;

                if (connection.isVse())
                    query2 = "SELECT TCREATOR, TNAME, CNAME, KEYORD" +
                    " FROM " + sysSchema + ".SYSKEYCOLS" +
                    " WHERE TCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                    " AND KEYTYPE = 'P'" +
                    " ORDER BY KEYORD";
                else
                    query2 = "SELECT TBCREATOR, TBNAME, NAME, KEYSEQ" +
                    " FROM " + sysSchema + ".SYSCOLUMNS" +
                    " WHERE TBCREATOR = '" + escapeQuotes(normalizeSchemaName(pSchema)) + "'" +
                    " AND TBNAME = '" + escapeQuotes(normalizeIdentifier(pTable)) + "'" +
                    " AND KEYSEQ > 0" +
                    " ORDER BY KEYSEQ";

                ResultSet results1 = stmt1.executeQuery(query2);

                while (results1.next())
                {
                    packet.advance();
                    packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                    // Schema and table come from the catalog row here, whereas getIndexInfo echoes
                    // the normalized arguments.
                    packet.writeTrimmedStringParam( 1, results1.getString(1));
                    packet.writeTrimmedStringParam( 2, results1.getString(2));
                    packet.writeTrimmedStringParam( 3, results1.getString(3));
                    packet.writeShortParam( 4, results1.getInt(4));
                    packet.writeNullParam( 5);
                }
                results1.close();
                results1 = null;
                 stmt1.close();
            stmt1 = null;

                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    /**
     * Servers where isQdb2Server and isServerAtLeastV7 both hold read SYSPARMS, and all others
     * read SYSPROCPARMS. The result is empty on VSE.
     */
    public ResultSet getProcedureColumns( String        pCatalog,
                                          String        pSchema,
                                          String        pProc,
                                          String        pColumn)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getProcedureColumns(" + pCatalog + "," + pSchema + "," + pProc + "," + pColumn + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        ResultSet resultSet1 = null;
        try{                  
            // Thirteen columns are declared, and the query selects its values in the same order,
            // so query column n+1 lands in slot n.
            PacketBuffer packet = new PacketBuffer(connection, 13);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_NAME");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_TYPE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DATA_TYPE");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TYPE_NAME");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "PRECISION");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "LENGTH");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "SCALE");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "RADIX");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "NULLABLE");
            packet.addRow(449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "REMARKS");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();

                String selectStmt;
                String selectCondition = null;

                if (connection.isQdb2Server() &&
                    connection.isServerAtLeastV7())
                {
                    // ROWTYPE P, O and B map to 1, 4 and 2, the JDBC procedureColumnIn,
                    // procedureColumnOut and procedureColumnInOut values, and anything else gives
                    // 0. NULLABLE is the constant 2, procedureNullableUnknown. PRECISION and RADIX
                    // are 0 and REMARKS is empty.
                    selectStmt = "SELECT '"
                           + connection.rdbName.trim() + "' PROCEDURE_CAT,"
                           + "SCHEMA     PROCEDURE_SCHEM,"
                           + "NAME       PROCEDURE_NAME,"
                           + "PARMNAME   COLUMN_NAME,"
                           + "CASE WHEN ROWTYPE='P' THEN 1 "
                           + "WHEN ROWTYPE='O' THEN 4 "
                           + "WHEN ROWTYPE='B' THEN 2 "
                           + "ELSE 0 END "
                           + "           COLUMN_TYPE,"
                           + "0          DATA_TYPE,"
                           + "TYPENAME   TYPE_NAME,"
                           + "0          PRECISION,"
                           + "LENGTH     LENGTH,"
                           + "SCALE      SCALE,"
                           + "0          RADIX,"
                           + "2          NULLABLE,"
                           + "''       REMARKS"
                           + " FROM " + sysSchema + ".SYSPARMS";

                    selectCondition = buildSchemaCondition(selectCondition, pSchema, "SCHEMA", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, pProc, "NAME", null);
                    selectCondition = buildLikeCondition(selectCondition, pColumn, "PARMNAME", null);

                    if (selectCondition != null)
                        selectStmt += (" WHERE " + selectCondition);
                }
                else
                {
                    // PARM_MODE text IN, OUT and INOUT maps to the same values as ROWTYPE does in
                    // the other branch.
                    selectStmt = "SELECT '"
                           + connection.rdbName.trim() + "' PROCEDURE_CAT,"
                           + "PROCSCHEMA PROCEDURE_SCHEM,"
                           + "PROCNAME   PROCEDURE_NAME,"
                           + "PARMNAME   COLUMN_NAME,"
                           + "CASE WHEN PARM_MODE='IN' THEN 1 "
                           + "WHEN PARM_MODE='OUT' THEN 4 "
                           + "WHEN PARM_MODE='INOUT' THEN 2 "
                           + "ELSE 0 END "
                           + "           COLUMN_TYPE,"
                           + "0          DATA_TYPE,"
                           + "TYPENAME   TYPE_NAME,"
                           + "0          PRECISION,"
                           + "LENGTH     LENGTH,"
                           + "SCALE      SCALE,"
                           + "0          RADIX,"
                           + "2          NULLABLE,"
                           + "''       REMARKS"
                           + " FROM " + sysSchema + ".SYSPROCPARMS";

                    selectCondition = buildSchemaCondition(selectCondition, pSchema, "PROCSCHEMA", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, pProc, "PROCNAME", null);
                    selectCondition = buildLikeCondition(selectCondition, pColumn, "PARMNAME", null);

                    if (selectCondition != null)
                        selectStmt += (" WHERE " + selectCondition);
                }
                resultSet1 = stmt1.executeQuery(selectStmt);

                while (resultSet1.next())
                {
                    packet.advance();

                    // PROCEDURE_CAT is copied from the query, where it was built from the trimmed
                    // rdbName.
                    packet.writeTrimmedStringParam( 0, resultSet1.getString(1));
                    packet.writeTrimmedStringParam( 1, resultSet1.getString(2));
                    packet.writeTrimmedStringParam( 2, resultSet1.getString(3));
                    packet.writeTrimmedStringParam( 3, resultSet1.getString(4).trim());
                    packet.writeShortParam( 4, resultSet1.getInt(5));
                    String dbType = resultSet1.getString(7).trim();
                    // The DATA_TYPE of 0 in the query is replaced here by Db2TypeMap.toJdbcType on
                    // the trimmed TYPE_NAME.
                    packet.writeShortParam( 5, Db2TypeMap.toJdbcType(dbType));
                    packet.writeTrimmedStringParam( 6, dbType);
                    packet.writeIntParam( 7, resultSet1.getInt(8));
                    packet.writeIntParam( 8, resultSet1.getInt(9));
                    // SCALE goes through the short writer, and LENGTH and PRECISION through the
                    // int writer, matching the widths declared for those columns.
                    packet.writeShortParam( 9, resultSet1.getInt(10));
                    packet.writeIntParam(10, resultSet1.getInt(11));
                    packet.writeIntParam(11, resultSet1.getInt(12));
                    packet.writeTrimmedStringParam(12, resultSet1.getString(13));
                }
                resultSet1.close();
                resultSet1 = null;
                 stmt1.close();
            stmt1 = null;

                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public String getProcedureTerm()
    {
        return "Procedure";
    }

    /**
     * Three catalog layouts are handled. Unix-like servers read SYSPROCEDURES by schema and name;
     * servers where isQdb2Server and isServerAtLeastV7 hold read SYSROUTINES; the rest read
     * SYSPROCEDURES by name only. The result is empty on VSE.
     */
    public ResultSet getProcedures( String        pCatalog,
                                    String        pSchema,
                                    String        pProc)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getProcedures(" + pCatalog + "," + pSchema + "," + pProc + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        ResultSet resultSet1 = null;
        try{                  
            // Eight columns are declared; RESERVED_01 to RESERVED_03 are always written as 0.
            PacketBuffer packet = new PacketBuffer(connection, 8);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "RESERVED_01");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "RESERVED_02");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "RESERVED_03");
            packet.addRow(449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "REMARKS");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "PROCEDURE_TYPE");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();

                String selectStmt;
                String selectCondition = null;

                if (connection.isUnixLike())
                {
                    selectStmt = "SELECT PROCSCHEMA,PROCNAME,REMARKS,RESULT_SETS"
                    + " FROM "
                    + sysSchema
                    + ".SYSPROCEDURES";

                    selectCondition = buildSchemaCondition(selectCondition, pSchema, "PROCSCHEMA", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, pProc, "PROCNAME", null);
                }
                else if (connection.isQdb2Server() &&
                    connection.isServerAtLeastV7())
                {
                    selectStmt = ("SELECT SCHEMA, NAME ,'', RESULT_SETS")
                           + " FROM "
                           + sysSchema + ".SYSROUTINES";

                    selectCondition = buildSchemaCondition(selectCondition, pSchema, "SCHEMA", defaultSchema);
                    selectCondition = buildLikeCondition(selectCondition, pProc, "NAME", null);
                }
                else
                {
                    // This layout selects '' for the schema and builds no schema filter, so
                    // pSchema is ignored and PROCEDURE_SCHEM is always empty.
                    selectStmt = "SELECT '',PROCEDURE,'',RESULT_SETS"
                    + " FROM "
                    + sysSchema
                    + ".SYSPROCEDURES";

                    selectCondition = buildLikeCondition(selectCondition, pProc, "PROCEDURE", null);
                }

                if (selectCondition != null)
                    selectStmt += (" WHERE " + selectCondition);
                resultSet1 = stmt1.executeQuery(selectStmt);

                while (resultSet1.next())
                {
                    packet.advance();

                    packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                    packet.writeTrimmedStringParam( 1, resultSet1.getString(1));
                    packet.writeTrimmedStringParam( 2, resultSet1.getString(2));
                    packet.writeShortParam( 3, 0);
                    packet.writeShortParam( 4, 0);
                    packet.writeShortParam( 5, 0);
                    packet.writeTrimmedStringParam( 6, resultSet1.getString(3));
                    // A positive RESULT_SETS count reports procedureReturnsResult, and 0 or less
                    // reports procedureNoResult. REMARKS is the literal '' on the SYSROUTINES
                    // layout and the remaining layout.
                    packet.writeShortParam( 7, (resultSet1.getInt(4) > 0 ? DatabaseMetaData.procedureReturnsResult : DatabaseMetaData.procedureNoResult));
                }
                resultSet1.close();
                 stmt1.close();
            stmt1 = null;

                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public int getResultSetHoldability()
    throws SQLException
    {
        // Follows the connection's holdCursor flag each time it is called.
        return connection.holdCursor ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public String getSQLKeywords()
    {
        return "CREATE,INSERT,SELECT,UPDATE,DELETE,DROP,ALTER";
    }

    public int getSQLStateType()
    throws SQLException
    {
        return DatabaseMetaData.sqlStateSQL99;
    }

    public String getSchemaTerm()
    {
        return schemaTerm;
    }

    /**
     * Each distinct table owner (CREATOR) in SYSTABLES, or in SYSCATALOG on VSE, becomes one
     * trimmed TABLE_SCHEM row. Owners with no tables are not listed, and no ORDER BY is applied.
     */
    public ResultSet getSchemas()
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getSchemas()");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        try{  
            Statement stmt = connection.createStatement();
            String query =  "SELECT DISTINCT CREATOR FROM " + sysSchema + (connection.isVse() ? ".SYSCATALOG" : ".SYSTABLES");
            ResultSet results = stmt.executeQuery(query);
            // The catalog query runs before the one-column packet is declared; nothing is written
            // until the loop.
            PacketBuffer packet = new PacketBuffer(connection, 1);
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            while (results.next())
            {
                packet.advance();
                packet.writeTrimmedStringParam( 0, results.getString(1).trim());
            }
            results.close();
            results = null;
            stmt.close();
            stmt = null;
            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public String getSearchStringEscape()
    {
        // A single backslash, the character buildLikeCondition names in ESCAPE '\', so callers can
        // escape _ and % in patterns.
        return "\\";
    }

    public String getStringFunctions()
    {
        return  "CHAR,CONCAT,INSERT,LEFT,LTRIM,LENGTH,REPEAT,RIGHT,RTRIM,SUBSTR,UCASE,DIGITS,HEX,LAND,LNOT,LOR,STRIP,VARCHAR";
    }

    /**
     * Always empty, like getAttributes: the WHERE 1 > 2 query returns only the column labels from
     * the server.
     */
    public ResultSet getSuperTables( String        pCatalog,
                                 String        pSchema,
                                 String        pTable)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getSuperTables(" + pCatalog + "," + pSchema + "," + pTable + ")");

        Statement stmt1 = connection.createStatement();
        String query1 =
        "SELECT VARCHAR('') AS TABLE_CAT, VARCHAR('') AS TABLE_SCHEM, " +
        "VARCHAR('') AS TABLE_NAME, VARCHAR('') AS SUPERTABLE_NAME " +
        "FROM " + sysSchema + ".SYSCOLUMNS WHERE 1 > 2";
        return (stmt1.executeQuery(query1));
    }

    public ResultSet getSuperTypes( String        pCatalog,
                                 String        pSchema,
                                 String        pType)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getSuperTypes(" + pCatalog + "," + pSchema + "," + pType + ")");

        Statement stmt1 = connection.createStatement();
        String query1 =
        "SELECT VARCHAR('') AS TYPE_CAT, VARCHAR('') AS TYPE_SCHEM, " +
        "VARCHAR('') AS TYPE_NAME, VARCHAR('') AS SUPERTYPE_CAT, " +
        "VARCHAR('') AS SUPERTYPE_SCHEM, VARCHAR('') AS SUPERTYPE_NAME " +
        "FROM " + sysSchema + ".SYSCOLUMNS WHERE 1 > 2";
        return (stmt1.executeQuery(query1));        
    }

    public String getSystemFunctions()
    {
        return "USER";
    }

    /**
     * Returns one row per distinct SYSTABAUTH grant. The six authority flags are folded by
     * appendList into one PRIVILEGE string, and IS_GRANTABLE is null. The schema pattern uses the
     * default-schema rule, and the table pattern the plain rule.
     */
    public ResultSet getTablePrivileges( String        pCatalog,
                                         String        pSchema,
                                         String        pTable)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getTablePrivileges(" + pCatalog + "," + pSchema + "," + pTable + ")");

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        try{                  
            PacketBuffer packet = new PacketBuffer(connection, 7);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "GRANTOR");
            packet.addRow(449, getMaxUserNameLength(), getMaxUserNameLength(), 0, connection.ccsidSbc, connection.ccsidSbc, "GRANTEE");
            packet.addRow(449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "PRIVILEGE");
            packet.addRow(449, 3, 3, 0, connection.ccsidSbc, connection.ccsidSbc, "IS_GRANTABLE");

            if (connection.isVse())
            {
                // No catalog query for this server type; return an empty result.
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, 0, null, true);
            }
            else
            {
                Statement stmt1 = connection.createStatement();
                String query =
                "SELECT DISTINCT TCREATOR,TTNAME,GRANTOR,GRANTEE,"
                   + "ALTERAUTH,DELETEAUTH,INDEXAUTH, INSERTAUTH, "
                   + "SELECTAUTH, UPDATEAUTH FROM "
                   + sysSchema + ".SYSTABAUTH";

                String selectCondition = buildSchemaCondition(null, pSchema, "TCREATOR", defaultSchema);
                selectCondition = buildLikeCondition(selectCondition, pTable, "TTNAME", null);

                if (selectCondition != null)
                    query += " WHERE " + selectCondition;

                ResultSet results = stmt1.executeQuery(query);
                while (results.next())
                {
                    packet.advance();

                    packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                    // Schema, grantor and grantee are trimmed before the trimmed writer, while the
                    // table name is passed as read.
                    packet.writeTrimmedStringParam( 1, results.getString(1).trim());
                    packet.writeTrimmedStringParam( 2, results.getString(2));
                    packet.writeTrimmedStringParam( 3, results.getString(3).trim());
                    packet.writeTrimmedStringParam( 4, results.getString(4).trim());
                    packet.writeTrimmedStringParam( 5,
                        appendList(appendList(appendList(appendList(appendList(appendList("",
                            "ALTER", results.getString(5)),
                            "DELETE", results.getString(6)),
                            "INDEX", results.getString(7)),
                            "INSERT", results.getString(8)),
                            "SELECT", results.getString(9)),
                            "UPDATE", results.getString(10)));
                    packet.writeNullParam( 6);
                }
                results.close(); results = null;
                 stmt1.close();
            stmt1 = null;
                Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
                return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
            }
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally{
            connection.autoCommit = autoCommitMode;
        }
    }

    /**
     * Two fixed rows, TABLE then VIEW, the only two values getTables writes into TABLE_TYPE.
     */
    public ResultSet getTableTypes()
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getTableTypes()");

        try{
            PacketBuffer packet = new PacketBuffer(connection, 1);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_TYPE");

            packet.advance();
            packet.writeTrimmedStringParam( 0, "TABLE");

            packet.advance();
            packet.writeTrimmedStringParam( 0, "VIEW");

            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }
    }

    /**
     * Reads owner, name, type code and remarks from SYSTABLES, or SYSCATALOG on VSE, and orders
     * rows by type code, owner and name. A type filter is applied only off VSE, and only when
     * exactly one type is requested. With null or several types, every type is returned.
     */
    public ResultSet getTables(String pCatalog, String pSchema, String pTable, String[] pTableTypes)
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
        {
            String tableTypes = "";
            // The trace joins the requested types with +; a null array traces as an empty string.
            if (pTableTypes != null)
            {
                for (int i = 0; i < pTableTypes.length; i++)
                {
                    tableTypes += pTableTypes[i];
                    if (i < pTableTypes.length - 1)
                        tableTypes += "+";
                }
            }
            connection.logTrace("getTables(" + pCatalog + "," + pSchema + "," + pTable + "," + tableTypes + ")");
        }

        boolean autoCommitMode = connection.autoCommit;
        connection.autoCommit = false;

        try{                  
            Statement stmt1 = connection.createStatement();
            String query2;

            if (connection.isVse())
                query2 = "SELECT CREATOR,TNAME,TABLETYPE,REMARKS FROM " + sysSchema + ".SYSCATALOG";
            else
                query2 = "SELECT CREATOR,NAME,TYPE,REMARKS FROM " + sysSchema + ".SYSTABLES";

            String selectCondition = null;
            // The schema condition always comes first, with the default-schema rule; both catalogs
            // name the owner column CREATOR.
            selectCondition = buildSchemaCondition(selectCondition, pSchema, "CREATOR", defaultSchema);

            if (connection.isVse())
                selectCondition = buildLikeCondition(selectCondition, pTable, "TNAME", null);
            else
            {
                selectCondition = buildLikeCondition(selectCondition, pTable, "NAME", null);
                if (pTableTypes != null && pTableTypes.length == 1)
                {
                    // Any requested type other than exactly "VIEW" is filtered as T. Example:
                    // {"TABLE"} adds TYPE = 'T'. {"view"} also gives T, because this comparison is
                    // case-sensitive. {"TABLE","VIEW"} adds no type test.
                    String tableType = (pTableTypes[0].equals("VIEW") ? "V" : "T");
                    selectCondition = buildLikeCondition(selectCondition, tableType, "TYPE", null);
                }
            }

            if (selectCondition != null)
                query2 += (" WHERE " + selectCondition);

            if (connection.isVse())
                query2 += (" ORDER BY TABLETYPE,CREATOR,TNAME");
            else
                query2 += (" ORDER BY TYPE,CREATOR,NAME");

            ResultSet results1 = stmt1.executeQuery(query2);

            // The packet is declared after the query; its five columns match the five writes in
            // the loop.
            PacketBuffer packet = new PacketBuffer(connection, 5);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_CAT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_SCHEM");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_NAME");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TABLE_TYPE");
            packet.addRow(449, 254, 254, 0, connection.ccsidSbc, connection.ccsidSbc, "REMARKS");

            while (results1.next())
            {
                packet.advance();

                packet.writeTrimmedStringParam( 0, connection.rdbName.trim());
                packet.writeTrimmedStringParam( 1, results1.getString(1));
                packet.writeTrimmedStringParam( 2, results1.getString(2));
                // Only a type code equal to "V" reports VIEW; every other code reports TABLE.
                packet.writeTrimmedStringParam( 3, results1.getString(3).equals("V") ? "VIEW" : "TABLE");
                packet.writeTrimmedStringParam( 4, results1.getString(4));
            }

            results1.close();
            results1 = null;

             stmt1.close();
            stmt1   = null;

            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }finally {
            connection.autoCommit = autoCommitMode;
        }
    }

    public String getTimeDateFunctions()
    {
        return  "CURDATE,CURRENT DATE,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,MONTH,QUARTER,WEEK,YEAR,CURTIME,CURRENT TIME,HOUR,MINUTE,SECOND,NOW,CURRENT TIMESTAMP";
    }

    /**
     * Builds a fixed table of fourteen type rows without querying the server. The order is VARCHAR
     * and CHAR FOR BIT DATA, CHAR, NUMERIC, DECIMAL, BIGINT, INTEGER, SMALLINT, REAL, FLOAT,
     * VARCHAR, DATE, TIME, TIMESTAMP. Each writeRow call fills the eighteen columns declared below
     * in order.
     */
    public ResultSet getTypeInfo()
    throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getTypeInfo()");

        try{                  
            PacketBuffer packet = new PacketBuffer(connection, 18);

            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TYPE_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DATA_TYPE");
            packet.addRow(497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "PRECISION");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "LITERAL_PREFIX");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "LITERAL_SUFFIX");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "CREATE_PARAMS");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "NULLABLE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "CASE_SENSITIVE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "SEARCHABLE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "UNSIGNED_ATTRIBUTE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "FIXED_PREC_SCALE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "AUTO_INCREMENT");
            packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "LOCAL_TYPE_NAME");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "MINIMUM_SCALE");
            packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "MAXIMUM_SCALE");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "SQL_DATA_TYPE");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "SQL_DATETIME_SUB");
            packet.addRow( 497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "NUM_PREC_RADIX");

            // The quote is the literal prefix and suffix for character, binary and date-time rows,
            // and null marks none for numeric rows. Radix 10 is written for numeric and date-time
            // rows, while character and binary rows pass 0.
            String stringQuote = "'";
            String noLiteral = null;
            String noParams = null;
            int radix = 10;

            // After SEARCHABLE the arguments are unsigned attribute, fixed precision scale, auto
            // increment, local type name, minimum scale, maximum scale, SQL data type, datetime
            // sub and radix. Character, binary and date-time rows pass 1 as the unsigned
            // attribute, numeric rows 0. Both bit-data rows use the plain type name as their local
            // name.
            writeRow( packet, "VARCHAR() FOR BIT DATA",
                             Types.VARBINARY,
                             32739,
                             stringQuote, stringQuote,
                             "MAX LENGTH",
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "VARCHAR",
                             0, 0, 0, 0, 0);  

            writeRow( packet, "CHAR() FOR BIT DATA",
                             Types.BINARY,
                             32765,
                             stringQuote, stringQuote,
                             "MAX LENGTH",
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "CHAR",
                             0, 0, 0, 0, 0);  

            // CHAR and VARCHAR are the only rows with CASE_SENSITIVE 1.
            writeRow( packet, "CHAR",
                             Types.CHAR,
                             32765,
                             stringQuote, stringQuote,
                             "MAX LENGTH",
                             ResultSetMetaData.columnNullable,
                             1,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "CHAR",
                             0, 0, 0, 0, 0);  

            // NUMERIC and DECIMAL share precision 31 and a scale range of 0 to 31.
            writeRow( packet, "NUMERIC",
                             Types.NUMERIC,
                             31,
                             noLiteral, noLiteral,
                             "PRECISION,SCALE",
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "NUMERIC",
                            0, 31, 0, 0, radix);

            writeRow( packet, "DECIMAL",
                             Types.DECIMAL,
                             31,
                             noLiteral, noLiteral,
                             "PRECISION,SCALE",
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "DECIMAL",
                            0, 31, 0, 0, radix);

            writeRow( packet, "BIGINT",
                             Types.BIGINT,
                             20,
                             noLiteral, noLiteral,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "BIGINT",
                            0, 0, 0, 0, radix);

            writeRow( packet, "INTEGER",
                             Types.INTEGER,
                             10,
                             noLiteral, noLiteral,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "INTEGER",
                            0, 0, 0, 0, radix);

            writeRow( packet, "SMALLINT",
                             Types.SMALLINT,
                             5,
                             noLiteral, noLiteral,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "SMALLINT",
                            0, 0, 0, 0, radix);

            writeRow( packet, "REAL",
                             Types.REAL,
                             7,
                             noLiteral, noLiteral,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "REAL",
                            0, 0, 0, 0, radix);

            // FLOAT is listed under Types.DOUBLE with precision 31 and one create parameter,
            // LENGTH. getColumns instead reports a FLOAT column as DOUBLE or REAL by its stored
            // length.
            writeRow( packet, "FLOAT",
                             Types.DOUBLE,
                             31,
                             noLiteral, noLiteral,
                             "LENGTH",
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                            0, 0, 0, "FLOAT",
                            0, 0, 0, 0, radix);

            writeRow( packet, "VARCHAR",
                             Types.VARCHAR,
                             32739,
                             stringQuote, stringQuote,
                             "MAX LENGTH",
                             ResultSetMetaData.columnNullable,
                             1,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "VARCHAR",
                             0, 0, 0, 0, 0);  

            writeRow( packet, "DATE",
                             Types.DATE,
                             10,
                             stringQuote, stringQuote,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "DATE",
                             0, 0, 0, 0, radix);

            writeRow( packet, "TIME",
                             Types.TIME,
                             8,
                             stringQuote, stringQuote,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "TIME",
                             0, 0, 0, 0, radix);

            // TIMESTAMP is the only row with a nonzero scale range, 6 to 6, matching the scale 6
            // that getColumns writes for timestamp columns.
            writeRow( packet, "TIMESTAMP",
                             Types.TIMESTAMP,
                             26,
                             stringQuote, stringQuote,
                             noParams,
                             ResultSetMetaData.columnNullable,
                             0,
                             DatabaseMetaData.typeSearchable,
                             1, 0, 0, "TIMESTAMP",
                             6, 6, 0, 0, radix);

            Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
            return new HitResultSet(resultSource, metaData, packet.getRowCount(), packet.getData(), true);
        }catch(java.io.IOException ioe){
            throw new SQLException(ioe.getMessage());
        }
    }

    public ResultSet getUDTs(             String        pCatalog,
                                         String        pSchema,
                                         String        pName,
                                         int[]         pTypes)
        throws SQLException
    {
        if (connection.getTraceLevel() >= 2)
            connection.logTrace("getUDTs(" + pCatalog + "," + pSchema + "," + pName + "," + pTypes + ")");

        Statement stmt1 = connection.createStatement();
        String query1 =
        "SELECT VARCHAR('') AS TYPE_CAT, VARCHAR('') AS TYPE_SCHEM, " +
        "VARCHAR('') AS TYPE_NAME, VARCHAR('') AS CLASS_NAME, " +
        "0           AS DATA_TYPE, " +
        "VARCHAR('') AS REMARKS, " +
        "0           AS BASE_TYPE " +
        "FROM " + sysSchema + ".SYSCOLUMNS WHERE 1 > 2";
        return (stmt1.executeQuery(query1));        
    }

    public String getURL()
    {
        // Both values come from the session settings captured at construction.
        return connectionSettings.getUrl();
    }

    public String getUserName()
    {
        return connectionSettings.getUserName();
    }

	 /**
	  * Always empty: the eight columns are declared but no row is written and no query runs, so
	  * autoCommit is left alone.
	  */
	 public ResultSet getVersionColumns(String pCatalog,
                                        String pSchema,
                                        String pTable)
         throws SQLException
     {
         if (connection.getTraceLevel() >= 2)
             connection.logTrace("getVersionColumns(" + pCatalog + "," + pSchema + "," + pTable + ")");

         try{
             PacketBuffer packet = new PacketBuffer(connection, 8);

             packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "SCOPE");
             packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_NAME");
             packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DATA_TYPE");
             packet.addRow(449, 128, 128, 0, connection.ccsidSbc, connection.ccsidSbc, "TYPE_NAME");
             packet.addRow(497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "COLUMN_SIZE");
             packet.addRow(497, 4, 0, 9, connection.ccsidSbc, connection.ccsidSbc, "BUFFER_LENGTH");
             packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "DECIMAL_DIGITS");
             packet.addRow(501, 2, 0, 4, connection.ccsidSbc, connection.ccsidSbc, "PSEUDO_COLUMN");

             Db2ResultSetMetaData metaData = new Db2ResultSetMetaData(connection, new Db2InputStream(packet.getBuffer()));
             return new HitResultSet(resultSource, metaData, 0, null, true);
         }catch(java.io.IOException ioe){
             throw new SQLException(ioe.getMessage());
         }                 
     }

    public boolean insertsAreDetected(int type)
    throws SQLException
    {
        return false;
    }

    public boolean isCatalogAtStart()
    {
        return true;
    }

    public boolean isReadOnly()
    throws SQLException
    {
        // Delegates to the connection, so the answer tracks its current read-only setting.
        return connection.isReadOnly();
    }

    public boolean locatorsUpdateCopy()
    throws SQLException
    {
        return false;
    }

    public boolean nullPlusNonNullIsNull()
    {
        return true;
    }

    public boolean nullsAreSortedAtEnd()
    {
        return false;
    }

    public boolean nullsAreSortedAtStart()
    {
        return false;
    }

    public boolean nullsAreSortedHigh()
    {
        // Nulls sort as the highest value, so they come last ascending and first descending; the
        // start, end and low answers are therefore false.
        return true;
    }

    public boolean nullsAreSortedLow()
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int type)
    throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int type)
    throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type)
    throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int type)
    throws SQLException
    {
        // Visibility of own changes, named parameters, multiple open results and savepoints all
        // follow the connection's db2v81 flag.
        return connection.db2v81;
    }

    public boolean ownInsertsAreVisible(int type)
    throws SQLException
    {
        return connection.db2v81;
    }

    public boolean ownUpdatesAreVisible(int type)
    throws SQLException
    {
        return connection.db2v81;
    }

    /**
     * Turns a schema argument into its stored form. Null becomes defaultSchema, a name in double
     * quotes loses the quotes and keeps its case, and anything else is upper-cased. Example:
     * "\"Sales\"" gives Sales, and "sales" gives SALES. Pattern characters pass through unchanged,
     * since callers compare the result with =.
     */
    protected String normalizeSchemaName(String s)
    {
        if (s == null)
            return defaultSchema;
        if (s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s.toUpperCase();
    }

    /**
     * Same rules as normalizeSchemaName for table names, but with no null case: a null name fails
     * at startsWith with NullPointerException.
     */
    protected String normalizeIdentifier(String s)
    {
        if (s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s.toUpperCase();
    }

    public boolean storesLowerCaseIdentifiers()
    {
        return false;
    }

	public boolean storesLowerCaseQuotedIdentifiers()
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers()
    {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers()
    {
        return false;
    }

    public boolean storesUpperCaseIdentifiers()
    {
        // Matches the upper-casing that normalizeIdentifier and buildLikeCondition apply to
        // unquoted names.
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers()
    {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL()
    {
        return true;
    }

    public boolean supportsANSI92FullSQL()
    {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL()
    {
        return false;
    }

    public boolean supportsAlterTableWithAddColumn()
    {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn()
    {
        return false;
    }

    public boolean supportsBatchUpdates()
    throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation()
    {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions()
    {
        return true;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions()
    {
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls()
    {
        return true;
    }

    public boolean supportsCatalogsInTableDefinitions()
    {
        return true;
    }

    public boolean supportsColumnAliasing()
    {
        return true;
    }

    public boolean supportsConvert()
    {
        return false;
    }

    public boolean supportsConvert( int pFromType,
                                    int pToType)
        throws SQLException
    {
        // The two-argument form also answers false for every pair of types.
        return false;
    }

    public boolean supportsCoreSQLGrammar()
    {
        return true;
    }

    public boolean supportsCorrelatedSubqueries()
    {
        return true;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions()
    {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly()
    {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames()
    {
        return false;
    }

    public boolean supportsExpressionsInOrderBy()
    {
        return false;
    }

    public boolean supportsExtendedSQLGrammar()
    {
        return false;
    }

    public boolean supportsFullOuterJoins()
    {
        return false;
    }

    public boolean supportsGetGeneratedKeys()
    throws SQLException
    {
        return false;
    }

    public boolean supportsGroupBy()
    {
        return true;
    }

    public boolean supportsGroupByBeyondSelect()
    {
        return true;
    }

    public boolean supportsGroupByUnrelated()
    {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility()
    {
        return false;
    }

    public boolean supportsLikeEscapeClause()
    {
        return true;
    }

    public boolean supportsLimitedOuterJoins()
    {
        return true;
    }

    public boolean supportsMinimumSQLGrammar()
    {
        return true;
    }

    public boolean supportsMixedCaseIdentifiers()
    {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers()
    {
        return true;
    }

    public boolean supportsMultipleOpenResults()
    throws SQLException
    {
        return connection.db2v81;
    }

    public boolean supportsMultipleResultSets()
    {
        return true;
    }

    public boolean supportsMultipleTransactions()
    {
        return true;
    }

    public boolean supportsNamedParameters()
    throws SQLException
    {
        return connection.db2v81;
    }

    public boolean supportsNonNullableColumns()
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit()
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback()
    {
        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit()
    {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback()
    {
        return true;
    }

    public boolean supportsOrderByUnrelated()
    {
        return false;
    }

    public boolean supportsOuterJoins()
    {
        return true;
    }

    public boolean supportsPositionedDelete()
    {
        return true;
    }

    public boolean supportsPositionedUpdate()
    {
        return true;
    }

    /**
     * With db2v81, every read-only type is supported, and updatable results for any type except
     * TYPE_SCROLL_SENSITIVE. Without it, read-only results exclude TYPE_SCROLL_SENSITIVE and
     * updatable results are never supported. Example: TYPE_FORWARD_ONLY with CONCUR_UPDATABLE is
     * true only with db2v81.
     */
    public boolean supportsResultSetConcurrency( int pType,
                                                 int pConcurrency)
        throws SQLException
    {
        if (connection.db2v81)
        {
            if (pConcurrency == ResultSet.CONCUR_READ_ONLY)
                return true;
            else
                return pType != ResultSet.TYPE_SCROLL_SENSITIVE;
        } else {
            if (pConcurrency == ResultSet.CONCUR_READ_ONLY)
                return pType != ResultSet.TYPE_SCROLL_SENSITIVE;
            else
                return false;
        }
    }

    public boolean supportsResultSetHoldability(int holdability)
    throws SQLException
    {
        // Every holdability argument, including values that are not ResultSet constants, is
        // answered true.
        return true;
    }

    public boolean supportsResultSetType(int type)
    throws SQLException
    {
        // Only TYPE_SCROLL_SENSITIVE is refused, in line with supportsResultSetConcurrency.
        return type != ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsSavepoints()
    throws SQLException
    {
        return connection.db2v81;
    }

    public boolean supportsSchemasInDataManipulation()
    {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions()
    {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions()
    {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls()
    {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions()
    {
        return true;
    }

    public boolean supportsSelectForUpdate()
    {
        return true;
    }

    public boolean supportsStatementPooling()
    throws SQLException
    {
        return true;
    }

    public boolean supportsStoredProcedures()
    {
        return true;
    }

    public boolean supportsSubqueriesInComparisons()
    {
        return true;
    }

    public boolean supportsSubqueriesInExists()
    {
        return true;
    }

    public boolean supportsSubqueriesInIns()
    {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds()
    {
        return true;
    }

    public boolean supportsTableCorrelationNames()
    {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level)
    {
        // Every level argument, including values that are not Connection constants, is answered
        // true.
        return true;
    }

    public boolean supportsTransactions()
    {
        return true;
    }

    public boolean supportsUnion()
    {
        return true;
    }

    public boolean supportsUnionAll()
    {
        return true;
    }

    public boolean updatesAreDetected(int type)
    throws SQLException
    {
        return false;
    }

    public boolean usesLocalFilePerTable()
    {
        return false;
    }

    public boolean usesLocalFiles()
    {
        return false;
    }

    // JDBC 4 and later methods

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        return null;
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // Unlike the no-argument getSchemas, the filtered form throws
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
        throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
        String functionNamePattern, String columnNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped: when it is an instance of iface it is returned
        // cast, otherwise SQLException is thrown. No inner object is delegated to.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True exactly when unwrap would succeed for the same iface.
        return iface.isInstance(this);
    }
}
