/*
 * Static front for obtaining and returning JDBC connections. The first use loads the class named
 * by the DBConnection.implementation configuration key, instantiates it through its no-arg
 * constructor, and caches it in dbConnectionImpl. getConnection and releaseConnection then
 * delegate to that instance.
 */
package ro.dalviro.utils.db;

import java.sql.Connection;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/** Provides method(s) for returning a db connection, delegating to the
 * IDBConnection implementation named in the configuration.
 */

public class DBConnection
{
    private static IDBConnection dbConnectionImpl = null;

    /**
     * Synchronized so that concurrent first calls create only one implementation. Any lookup or
     * instantiation failure throws and leaves the field null, so the next call tries again.
     */
    public static synchronized IDBConnection getInstance() throws UTLSystemException
    {
        if(dbConnectionImpl == null)
        {
            String className = ConfigHolder.getConfigHolder().getProperty("DBConnection.implementation");
            if (className == null)
                throw new UTLSystemException("DBConnection: No DBConnection.implementation key defined in your configuration file.");
            Class dbConnectionClass = null;
            try
            {
                dbConnectionClass = Class.forName(className);
            }
            catch (ClassNotFoundException ex)
            {
                throw new UTLSystemException("DBConnection: No implementation class found for " + className, ex);
            }
            try
            {
                dbConnectionImpl = (IDBConnection)dbConnectionClass.newInstance();
            }
            catch (Exception ex)
            {
                throw new UTLSystemException("DBConnection.getInstance(): error while creating an instance of " +
                    className + ": " + ex.getMessage(), ex);
            }
        }
        return dbConnectionImpl;
    }

    public static Connection getConnection() throws UTLSystemException
    {
        // The unsynchronized null check avoids locking once the field is set; getInstance checks
        // again under its lock.
        if(dbConnectionImpl == null)
        {
            dbConnectionImpl = getInstance();
        }
        return dbConnectionImpl.getConnection();
    }

    /**
     * Commits any open transaction and restores auto-commit before handing the connection back.
     * The finally block returns the connection even if the commit fails. Exceptions from the
     * commit and the release are logged as a warning rather than thrown.
     */
    public static void releaseConnection(Connection conn)
    {
        try
        {
            try
            {
                if(conn != null && !conn.getAutoCommit())
                {
                    conn.commit();
                    conn.setAutoCommit(true);
                }
            }
            finally
            {
                if(dbConnectionImpl == null)
                {
                    dbConnectionImpl = getInstance();
                }
                dbConnectionImpl.releaseConnection(conn);
            }
        }
        catch(Exception ex)
        {
            Log.getInstance().log(Log.WARNING, "DBConnection.releaseConnection: faild, " +
                "this could lead to hanging connections.", ex);
        }
    }
}
