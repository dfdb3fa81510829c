/*
 * Hands out database connections from a data source found by a JNDI name, which is read from the
 * configuration key j2ee.DataSourceLocation. The data source sits in a static field shared by all
 * instances and is looked up lazily on the first getConnection. A failed lookup leaves the field
 * null, so the next call tries again. releaseConnection returns connections by closing them.
 */
package ro.dalviro.utils.db.DBJ2eePoolConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.IDBConnection;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

public class DBJ2eePoolConnection implements IDBConnection {

	private static DataSource j2eeDataSource = null;

	/**
	 * Failures are logged, not thrown; getConnection checks whether the field was set.
	 */
	private static void init() {
		String jndiName = ConfigHolder.getConfigHolder().getProperty("j2ee.DataSourceLocation");

		Context initialContext = null;
		try {
			initialContext = new InitialContext();
			// lookup the datasource
			j2eeDataSource = (javax.sql.DataSource) initialContext.lookup(jndiName);
			Log.getInstance().log(Log.INFO, "[" + jndiName + "] J2EE data source created.");
			System.out.println("[" + jndiName + "] J2EE data source created.");
		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE, "Datasource creation failed: ", e);
			System.out.println("[" + jndiName + "] J2EE data source creation FAILED.");
		} finally {
			try {
				// If the InitialContext constructor throws, initialContext is still null here, and
				// the resulting exception is absorbed by the empty catch.
				initialContext.close();
			} catch (Exception e) {
			}
		}
	}

	public Connection getConnection() throws UTLSystemException {
		Connection connection = null;
		if (j2eeDataSource == null)
			init();
		// Still null means the lookup above failed, so the caller gets an exception instead of a
		// null connection.
		if (j2eeDataSource == null)
			throw new UTLSystemException(
					"J2EEPoolConnection.getConnection(): could not initialize data source.");

		try {
			connection = j2eeDataSource.getConnection();
		} catch (SQLException e) {
			throw new UTLSystemException(
					"J2EEPoolConnection.getConnection(): Could not get a connection from datasource: ",
					e);
		}

		return connection;
	}

	public void releaseConnection(Connection cn) {
		try {
			// Each step has its own try, so a failure to restore auto-commit still lets close()
			// run.
			cn.setAutoCommit(true);
		} catch (SQLException e) {
			Log.getInstance().log(
					Log.WARNING,
					"J2EEPoolConnection.releaseConnection(): Could not set autocommit to true",
					e);
		}
		try {
			cn.close();
		} catch (SQLException e) {
			Log.getInstance().log(
					Log.WARNING,
					"J2EEPoolConnection.releaseConnection(): Could not release connection: ", e);
		}
	}
}
