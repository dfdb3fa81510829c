/*
 * Obtains JDBC connections from a DataSource found in JNDI under the name given by the
 * poolConnectionJndiName property, which is read once when the class loads. The first
 * getConnection call looks up the DataSource and caches it in ds, and each call asks it for a new
 * connection. releaseConnection closes the connection it is given.
 */
package ro.dalviro.utils.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/** Provides method(s) for returning a db connection taken from a JNDI data source.
 */

public class DBConnection2
{
    private static IDBConnection dbConnectionImpl = null;
	private static DataSource ds = null;

	/*
	 * Property names
	 */
	private static final String PROPERTY_JNDINAME = "poolConnectionJndiName";

	/*
	 * The jndi name to connect at
	 */
	private static String connstr = ConfigHolder.getConfigHolder().getProperty(PROPERTY_JNDINAME);

	/**
	 * Opens a connection to the database and returns it. If the connection
	 * cannot be opened, a UTLSystemException is thrown.
	 */
	public static Connection getConnection() throws UTLSystemException
	{
		if (ds == null)
		{
			// Locks on the configured name string so the first lookup runs once. The inner check
			// stops threads that waited on the lock from repeating the lookup.
			synchronized (connstr)
			{
				if (ds == null)
				{
					try
					{
						DataSource local_ds = null;
						Context ctx = new InitialContext();
						try
						{
							// Tries the name as given, then prefixed with 'java:/', then prefixed
							// with 'java:comp/env/'. Only a failure of the last form reaches the
							// outer catch.
							local_ds = (DataSource) ctx.lookup(connstr);
						}
						catch(NamingException e)
						{
							try
							{
								local_ds = (DataSource) ctx.lookup("java:/" + connstr);
							}
							catch(NamingException e2)
							{
								local_ds = (DataSource) ctx.lookup("java:comp/env/" + connstr);
							}
						}
						ds = local_ds;
	
					} 
					catch (NamingException ex)
					{
						// The message starts with a fixed key, followed by '|', the exception
						// class and any exception message.
						StringBuffer e = new StringBuffer("J2EEPoolConnection.errors.cannotGet.datasource");
						e.append("|").append(ex.getClass());
	
						if (ex.getMessage() != null)
						{
							e.append(": ").append(ex.getMessage());
						}
	
						ex.printStackTrace();
						Log.getInstance().log(Log.SEVERE, e.toString(), ex);
	
						throw new UTLSystemException(e.toString());
					}
				}
			}
		}

		try {
			return ds.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new UTLSystemException(e.getMessage());
		}
	}

	/**
	 * Close connection
	 */
	public static void releaseConnection(Connection conn)
	{
        try
        {
            try
            {
                // Under JDBC, switching auto-commit on during a transaction commits it, so pending
                // work is committed before close. Errors, including those from a null conn, are
                // only logged.
                conn.setAutoCommit(true);
            }
            finally
            {
                conn.close();
            }
        }
        catch( Exception ex)
        {
            Log.getInstance().log(Log.WARNING, "Could not close connection.", ex);
        }
	}
}
