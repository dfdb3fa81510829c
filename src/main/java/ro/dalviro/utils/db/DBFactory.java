/*
 * Picks the database-specific implementations of table descriptors, insert rows and paged search
 * engines from the "databaseServer" configuration key, which defaults to ORACLE and is upper-cased
 * before it is compared. Table descriptors are cached per upper-cased table name inside a
 * synchronized method. The insert row and the paged search engine are kept in static fields after
 * their first successful creation. A key value that matches no implementation raises
 * UTLSystemException.
 */
package ro.dalviro.utils.db;

import java.util.HashMap;
import java.util.Map;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.db2.DB2DBTableDescriptor;
import ro.dalviro.utils.db.db2.DB2PagedSearchEngine;
import ro.dalviro.utils.db.ejb3.Ejb3PagedSearchEngine;
import ro.dalviro.utils.db.mssql.MSSQLDBTableDescriptor;
import ro.dalviro.utils.db.mssql.MSSQLInsertDAORow;
import ro.dalviro.utils.db.mssql.MSSQLPagedSearchEngine;
import ro.dalviro.utils.db.oracle.OracleDBTableDescriptor;
import ro.dalviro.utils.db.oracle.OracleInsertDAORow;
import ro.dalviro.utils.db.oracle.OraclePagedSearchEngine;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;

/**
 * It provide the database specific implementations, chosen by the databaseServer key.
 */
public class DBFactory
{

    public static final String DATABASE_ORACLE = "ORACLE";

    public static final String DATABASE_MSSQL = "MSSQL";

    public static final String DATABASE_DB2 = "DB2";

    /**
     * Maps an upper-cased table name to its IDBTableDescriptor; in this class it is read and
     * written only inside the synchronized getTableDescriptor.
     */
    private static Map tableDescriptors = new HashMap();

    /**
     * Null until getPagedSearchEngine first succeeds; afterwards that same instance is returned.
     */
    private static IPagedSearchEngine iPagedSearchEngine = null;

    /**
     * Null until getIInsertDAORow first succeeds; afterwards that same instance is returned.
     */
    private static IInsertDAORow iInsertDAORow = null;

    /**
     * Once you take this one you don't need to get it again, just cache this.
     * @param tableName the table name
     * @return the table descriptor
     * @throws UTLSystemException if the database is not supported
     */
    public synchronized static IDBTableDescriptor getTableDescriptor (String tableName) throws UTLSystemException
    {
        // Upper-casing makes "emp" and "EMP" share one cache entry; a null tableName throws
        // NullPointerException here.
        String upperTableName = tableName.toUpperCase();
        IDBTableDescriptor returnVal = (IDBTableDescriptor) tableDescriptors.get(upperTableName);
        if (returnVal != null) return returnVal; //caching methodology

        ConfigHolder ch = ConfigHolder.getConfigHolder();
        // A missing key falls back to ORACLE, and upper-casing lets "db2" match DATABASE_DB2 and
        // build a DB2DBTableDescriptor.
        String database = ch.getProperty("databaseServer", DATABASE_ORACLE).toUpperCase();
        if (database.equals(DATABASE_ORACLE)) returnVal = new OracleDBTableDescriptor(upperTableName);
        if (database.equals(DATABASE_MSSQL)) returnVal = new MSSQLDBTableDescriptor(upperTableName);
        if (database.equals(DATABASE_DB2)) returnVal = new DB2DBTableDescriptor(upperTableName);
        // Reached when no branch matched, for example a value of "POSTGRES".
        if (returnVal == null)
            throw new UTLSystemException("DBFactory.getTableDescriptor(): database not supported: " + database
                + " see application.properties, databaseServer key.");
        if (returnVal == null)
            throw new UTLSystemException("DBFactory.getTableDescriptor(): could not get table descriptor for " + tableName);
        // The descriptor is stored only after construction succeeded, so a failed lookup leaves no
        // entry and the next call tries again.
        tableDescriptors.put(upperTableName, returnVal);
        return returnVal;
    }

    public static IInsertDAORow getIInsertDAORow () throws UTLSystemException
    {
        // Once set, the instance is reused, so a later change to databaseServer has no effect on
        // it.
        if (iInsertDAORow != null) return iInsertDAORow;
        ConfigHolder ch = ConfigHolder.getConfigHolder();
        String database = ch.getProperty("databaseServer", DATABASE_ORACLE).toUpperCase();
        if (database.equals(DATABASE_ORACLE)) iInsertDAORow = new OracleInsertDAORow();
        // There is no DB2 branch here, so "DB2" reaches the unsupported-database exception below.
        if (database.equals(DATABASE_MSSQL)) iInsertDAORow = new MSSQLInsertDAORow();
        if (iInsertDAORow == null)
            throw new UTLSystemException("DBFactory.getTableDescriptor(): database not supported: " + database
                + " see application.properties, databaseServer key.");
        return iInsertDAORow;
    }

    public static IPagedSearchEngine getPagedSearchEngine () throws UTLSystemException
    {
        // Once set, the instance is reused, so a later change to databaseServer has no effect on
        // it.
        if (iPagedSearchEngine != null) return iPagedSearchEngine;
        ConfigHolder ch = ConfigHolder.getConfigHolder();
        String database = ch.getProperty("databaseServer", DATABASE_ORACLE).toUpperCase();
        if (database.equals(DATABASE_ORACLE)) iPagedSearchEngine = new OraclePagedSearchEngine();
        if (database.equals(DATABASE_MSSQL)) iPagedSearchEngine = new MSSQLPagedSearchEngine();
        if (database.equals(DATABASE_DB2)) iPagedSearchEngine = new DB2PagedSearchEngine();
        if (iPagedSearchEngine == null)
            throw new UTLSystemException("DBFactory.getTableDescriptor(): database not supported: " + database
                + " see application.properties, databaseServer key.");
        return iPagedSearchEngine;
    }

    /**
     * Returns a new EJB3 paged search engine.
     * 
     * @return a new Ejb3PagedSearchEngine
     * @throws UTLSystemException
     */
    public static Ejb3PagedSearchEngine getEJB3PagedSearchEngine () throws UTLSystemException
    {
        // Unlike the other getters, this ignores databaseServer and builds a new instance on every
        // call.
        return new Ejb3PagedSearchEngine();
    }

}
