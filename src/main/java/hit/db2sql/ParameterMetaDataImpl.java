/*
 * Implements JDBC ParameterMetaData by forwarding each query, with the same parameter number, to
 * the result-set metadata held in the prepared statement's descriptor. The descriptor is read
 * once, in the constructor. A null descriptor makes getParameterCount return 0, and toString
 * reports that there are no parameters.
 */
package hit.db2sql;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Answers parameter queries from the statement's Db2ResultSetMetaData. When that is null, every
 * query returns null, 0 or false instead of throwing.
 */
public class ParameterMetaDataImpl
    implements ParameterMetaData
{

    public ParameterMetaDataImpl(Db2PreparedStatement statement)
    {
        // Only the descriptor reference present at construction is kept. If the statement later
        // assigns a different descriptor, this object still answers from the old one.
        columnMetaData = statement.descriptor;
    }

    public String getParameterClassName(int number)
        throws SQLException
    {
        return columnMetaData == null ? null : columnMetaData.getColumnClassName(number);
    }

    public int getParameterCount()
        throws SQLException
    {
        return columnMetaData != null ? columnMetaData.getColumnCount() : 0;
    }

    public int getParameterMode(int number)
        throws SQLException
    {
        // This always returns 0, which is ParameterMetaData.parameterModeUnknown, whatever the
        // number and whether or not a descriptor exists.
        return 0;
    }

    public int getParameterType(int number)
        throws SQLException
    {
        return columnMetaData != null ? columnMetaData.getColumnType(number) : 0;
    }

    public String getParameterTypeName(int number)
        throws SQLException
    {
        return columnMetaData == null ? null : columnMetaData.getColumnTypeName(number);
    }

    public int getPrecision(int number)
        throws SQLException
    {
        return columnMetaData != null ? columnMetaData.getPrecision(number) : 0;
    }

    public int getScale(int number)
        throws SQLException
    {
        return columnMetaData != null ? columnMetaData.getScale(number) : 0;
    }

    public int isNullable(int number)
        throws SQLException
    {
        // With no descriptor the result is 0, which JDBC defines as parameterNoNulls rather than
        // parameterNullableUnknown.
        return columnMetaData != null ? columnMetaData.isNullable(number) : 0;
    }

    public boolean isSigned(int number)
        throws SQLException
    {
        return columnMetaData != null ? columnMetaData.isSigned(number) : false;
    }

    public String toString()
    {
        if(columnMetaData == null)
            return (new StringBuffer()).append(super.toString()).append(" has no parameters").toString();
        String out = "";
        try
        {
            // Parameters are numbered from 1 to the count, as JDBC numbers them. Each line shows,
            // in brackets: class name, type name, type code, mode, precision, scale, nullability
            // and signedness.
            for(int i = 1; i <= getParameterCount(); i++)
                out = (new StringBuffer()).append(out).append("#").append(i).append(" ").append("[").append(getParameterClassName(i)).append("][").append(getParameterTypeName(i)).append("][").append(getParameterType(i)).append("][").append(getParameterMode(i)).append("][").append(getPrecision(i)).append("][").append(getScale(i)).append("][").append(isNullable(i)).append("][").append(isSigned(i)).append("]\n").toString();

        }
        catch(SQLException se) { }
        // If any getter throws, the loop stops and the lines built so far are returned; the
        // exception itself is dropped.
        return out;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; no underlying delegate is exposed through
        // unwrap.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    protected Db2ResultSetMetaData columnMetaData;
}
