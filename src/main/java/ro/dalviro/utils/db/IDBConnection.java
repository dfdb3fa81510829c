package ro.dalviro.utils.db;

import java.sql.Connection;

import ro.dalviro.utils.exceptions.UTLSystemException;

/**
 * This interface is to be implemented by classes that can provide db connections.
 */
public interface IDBConnection
{

    /**
     * Returns a new connection taken from some pool.
     * 
     * @return a new db connection taken from some pool
     * @throws UTLSystemException if any error occurs
     */
    public Connection getConnection () throws UTLSystemException;

    /**
     * Releases a db connection back to the pool. 
     * 
     * @param con the connection to be released.
     * @throws UTLSystemException if any error occurs
     */
    public void releaseConnection (Connection con) throws UTLSystemException;

}
