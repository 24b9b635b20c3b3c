package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Opens the DRDA session of a connection (EXCSAT, ACCSEC, SECCHK, ACCRDB), creates the packages
 * and ends transactions. Each exchange writes, flushes and reads a reply, and closes its streams
 * in finally.
 */
class ConnectionAttempt extends Db2Statement
{

    ConnectionAttempt(Db2Connection connection)
    {
        super(connection);
    }

    /**
     * Exchanges server attributes, checks security and accesses the RDB named by rdbName. The
     * packages are created afterwards when auto_create_packages is on.
     */
    synchronized void initialize(ConnectionSettings settings)
        throws SQLException
    {
        try
        {
            exchangeServerAttributes();
            accessSecurity();
            checkSecurity();
            accessRdb();
        }
        catch(IOException e)
        {
            throw new Db2SqlException(e);
        }
        if(connection.autoCreatePackages)
            createPackages();
        if(connection.staticSqlBound)
            bindStaticSql();
    }

    /**
     * bind_static_sql: binds the package the static SQL class names (collection, package,
     * consistency token, isolation), one section per registered statement in registration order,
     * in one chain with ENDBND and a commit.
     */
    synchronized void bindStaticSql()
        throws SQLException
    {
        hit.db2.Db2StaticSql staticSql = connection.staticSql;
        collectionId = Db2Util.padRight(staticSql.getPackageCollectionId(), 18);
        packageId = Db2Util.padRight(staticSql.getPackageName(), 18);
        consistencyToken = Db2Util.padRight(staticSql.getConsToken(), 8);
        java.util.Vector sqlList = staticSql.getSqlList();
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 65, 1);
            int bindMark = request.beginShortField(8194);
            sendPackageNameConsistencyToken();
            request.writeShortField(8484, toIsolationCode(staticSql.getTransactionIsolation()));
            request.fixLength(bindMark);
            request.fixLength(requestMark);
            for(int i = 1; i <= sqlList.size(); i++)
            {
                int sectionMark = request.writeHeader(208, 81, i + 1);
                sendBindSqlStatement(i);
                request.fixLength(sectionMark);
                int textMark = request.writeHeader(208, 67, i + 1);
                sendSqlText((String) sqlList.get(i - 1));
                request.fixLength(textMark);
            }
            int endMark = request.writeHeader(208, 65, sqlList.size() + 2);
            sendEndBinding(sqlList.size());
            request.fixLength(endMark);
            int commitMark = request.writeHeader(208, 1, sqlList.size() + 3);
            sendRdbCommit();
            request.fixLength(commitMark);
            flushRequest();
            reply.readReply();
            if(reply.sqlCode < 0)
                throw new SQLException("[BIND STATIC SQL] " + reply.getSqlErrorText(), reply.getSqlState(), reply.getSqlCode());
        }
        catch(IOException e)
        {
            throw new Db2SqlException(e);
        }
        finally
        {
            // the session's own statements after this run on the connection's packages again
            collectionId = connection.packageCollectionId;
            consistencyToken = connection.consistencyToken;
            try
            {
                closeStreams();
            }
            catch(IOException closeException)
            {
                throw new SQLException(closeException.getMessage());
            }
        }
    }

    synchronized void exchangeServerAttributes()
        throws IOException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logMessage("SEND EXCSAT");
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 1, 1);
            int commandMark = request.beginShortField(4161);
            request.writeSqlStringField(4446, connection.jobNameProperty, 500);
            // Placeholder filled by fixLength with the size of the manager level pairs.
            int managerLevelMark = request.writeShort(0);
            request.writeShort(5124);
            request.writeShort(5123);
            request.writeShort(7);
            request.writeShort(5184);
            request.writeShort(5);
            request.writeShort(5236);
            request.writeShort(5);
            request.writeShort(9231);
            request.writeShort(7);
            request.writeShort(9223);
            request.writeShort(7);
            // Sync point XA needs the sync point and resync managers, XAMGR=YES the XA manager.
            if(connection.isXa())
            {
                request.writeShort(5312);
                request.writeShort(5);
                request.writeShort(5313);
                request.writeShort(5);
            }
            if(connection.isXaManaged())
            {
                request.writeShort(7169);
                request.writeShort(7);
            }
            request.writeShort(5324);
            request.writeShort(500);
            request.fixLength(managerLevelMark);
            request.fixLength(commandMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * Security mechanism 3: user id and password.
     */
    synchronized void accessSecurity()
        throws IOException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logMessage("SEND ACCSEC");
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 1, 1);
            int commandMark = request.beginShortField(4205);
            request.writeShortField(4514, 3);
            request.writeSqlStringField(8464, connection.rdbName, 500);
            request.fixLength(commandMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * The password goes out through writeSqlStringField with id 4513, so the trace dump masks it.
     * A SECCHKCD other than 0 in the reply fails the connect.
     */
    synchronized void checkSecurity()
        throws IOException, SQLException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logMessage("SEND SECCHK");
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 1, 1);
            int commandMark = request.beginShortField(4206);
            request.writeShortField(4514, 3);
            request.writeSqlStringField(8464, connection.rdbName, 500);
            request.writeSqlStringField(4512, connection.userId, 500);
            request.writeSqlStringField(4513, connection.password, 500);
            request.fixLength(commandMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
            if(connection.securityCheckCode != 0)
                throw new Db2SqlException("[SECCHK] security check failed, SECCHKCD: 0x" + Db2Util.intToHex(connection.securityCheckCode), "08001", -99999);
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * The client's CCSID is sent in TYPDEFOVR only when one was requested (ccsid not 0).
     */
    synchronized void accessRdb()
        throws IOException, SQLException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logMessage("SEND ACCRDB");
        try
        {
            initialize();
            request.reset();
            int requestMark = request.writeHeader(208, 1, 1);
            int commandMark = request.beginShortField(8193);
            request.writeSqlStringField(8464, connection.rdbName, 500);
            request.writeShortField(8463, 9223);
            request.writeSqlStringField(4398, "HIT01000", 500);
            request.writeSqlStringField(47, "QTDSQL370", 500);
            if(connection.ccsid != 0)
            {
                int overrideMark = request.beginShortField(53);
                request.writeShortField(4508, connection.ccsid);
                request.fixLength(overrideMark);
            }
            request.fixLength(commandMark);
            request.fixLength(requestMark);
            flushRequest();
            reply.readReply();
            if(reply.sqlCode < 0)
                throw new SQLException("[ACCRDB] " + reply.getSqlErrorText(), reply.getSqlState(), reply.getSqlCode());
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * Commits (RDBCMM) or rolls back (RDBRLLBCK) the unit of work.
     */
    synchronized void endTransaction(boolean commit)
        throws SQLException
    {
        try
        {
            initialize();
            if(commit)
            {
                commitTransaction();
            } else
            {
                request.reset();
                int requestMark = request.writeHeader(208, 1, 1);
                sendRollback();
                request.fixLength(requestMark);
                flushRequest();
                reply.readReply();
                if(reply.sqlCode < 0)
                    throw new SQLException("[ROLLBACK] " + reply.getSqlErrorText(), reply.getSqlState(), reply.getSqlCode());
            }
        }
        catch(IOException e)
        {
            throw new Db2SqlException(e);
        }
        finally
        {
            try
            {
                closeStreams();
            }
            catch(IOException closeException)
            {
                throw new SQLException(closeException.getMessage());
            }
        }
    }

    /**
     * Binds the package of the connection's current isolation level and holdability (BGNBND, the
     * sections, ENDBND and a commit in one chain) and reads the replies.
     */
    synchronized void createPackages()
        throws SQLException
    {
        if(connection.getTraceLevel() >= 5)
            connection.logMessage("CREATE PACKAGES");
        // The isolation level may have changed since this statement was made.
        packageId = connection.getPackageName(withHold);
        try
        {
            initialize();
            sendBeginBinding();
            reply.readReply();
            if(reply.sqlCode < 0)
                throw new SQLException("[CREATE PACKAGES] " + reply.getSqlErrorText(), reply.getSqlState(), reply.getSqlCode());
        }
        catch(IOException e)
        {
            throw new Db2SqlException(e);
        }
        finally
        {
            try
            {
                closeStreams();
            }
            catch(IOException closeException)
            {
                throw new SQLException(closeException.getMessage());
            }
        }
    }
}
