package hit.db2;

import hit.db2sql.Db2SectionInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds static SQL package information and the section info of each statement.
 *
 */
public class Db2StaticSql {
  /**
   * sqlList keeps registration order, while sqlInfoByText maps text to its section info.
   * Registering the same text twice adds it to the list twice but keeps only the newer info in the
   * map.
   */
  private Vector sqlList = new Vector();
  private Hashtable sqlInfoByText = new Hashtable();
  private String packageName; 
  private String packageCollectionId; 
  private String defaultQualifier;
  private String consToken;
  private boolean holdCursor;
  private int transactionIsolation; 
  private Db2SectionInfo currentSectionInfo;
  /**
   * Section numbers start at 1 and increase by one per registered statement.
   */
  protected int sectionNumber = 1;
  protected String sql;

  public String getConsToken() {
    return consToken;
  }

  /**
   * Return the Db2SectionInfo object associated with
   * a particular SQL text.
   * 
   * @param sql text
   * @return Db2SectionInfo instance
   */
  public Db2SectionInfo getDb2SSInfo(String sql) {
    return (Db2SectionInfo)sqlInfoByText.get(sql);
  }

  public String getDefaultQualifier() {
    return defaultQualifier;
  }

  public boolean getHoldCursor() {
    return holdCursor;
  }

  public String getPackageCollectionId() {
    return packageCollectionId;
  }

  public String getPackageName() {
    return packageName;
  }

  /** return the number of SQL statements registered
       */
  public int getSqlCount() {
    return sqlList.size();
  }

  /**
   * return the Vector of static SQL statements.
   * The vector contains String objects.
   */
  public Vector getSqlList() {
    // Returns the internal vector itself, so changes made by callers affect this object.
    return sqlList;
  }

  public int getTransactionIsolation() {
    return transactionIsolation;
  }

  public void newStaticSqlInfo(String sql) {
    // The new section becomes current, and the column, parameter and manual SQL setters apply to
    // it. Calling them before any newStaticSqlInfo throws NullPointerException.
    currentSectionInfo = new Db2SectionInfo(sectionNumber++);
    sqlList.add(sql);
    sqlInfoByText.put(sql,currentSectionInfo);
  }

  /** set the count of result columns for the current statement
   */
  public void setColumnCount(int nCol) {
      currentSectionInfo.setColumnCount(nCol);
  }

  /** set the attribute info of a result column (1-based)
         * of the current statement.
         */
  public void setColumnInfo(int nCol,String colName,int colType,
                                int colLength,int colScale,
                                int colPrecision,int colNullable, int colCCSID) {
      // Converts the 1-based column to a 0-based index: column 1 is stored at index 0. The JDBC
      // type (0 here) and the nullability follow from colType when the section builds the column.
      currentSectionInfo.setColumn(nCol-1,colName,colType,0,colLength,colPrecision,colScale,colCCSID);
  }

  public void setConsToken(String token) {
    consToken = token;
  }

  public void setDefaultQualifier(String dq) {
    defaultQualifier = dq;
  }

  public void setHoldCursor(boolean holdCursor) {
    this.holdCursor = holdCursor;
  }

  /** save the SQL statement text in the current section info.
   */
  public void setManualSql(String stmt) {
      this.currentSectionInfo.setManualSql(stmt);
  }

  public void setPackageCollectionId(String collid) {
    packageCollectionId = collid;
  }

  public void setPackageName(String pkg) {
    packageName = pkg;
  }

  /** set the count of parameters for the current statement
   */
  public void setParamCount(int nParm) {
      currentSectionInfo.setParameterCount(nParm);
  }

  /** set the attribute info of a parameter (1-based)
         * of the current statement.
         */
  public void setParamInfo(int pos,int parmType,
                                int parmLength, int parmScale,
                                int parmPrecision, int parmNullable,
                                int parmCCSID) {
      // Converts the 1-based position to a 0-based index: parameter 1 is stored at index 0.
      currentSectionInfo.setParameter(pos-1,parmType,parmLength,parmScale,parmPrecision,parmNullable,parmCCSID);
  }

  public void setTransactionIsolation(int level) {
    transactionIsolation = level;
  }
}
