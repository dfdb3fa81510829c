package ro.dalviro.utils.db.DalviroPoolConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/**
 * A pool of JDBC connections. freeConnections holds idle ones and checkedOut counts those handed
 * out. After construction, every change to both happens inside synchronized methods.
 */
public class ConnectionPool {
	private String name;

	private String URL;

	private String user;

	private String password;

	private int maxConns;

	private int timeOut;

	private int checkedOut;

	private ArrayList freeConnections = new ArrayList();

	/**
	 * Creates new connection pool with a set of parameters
	 * 
	 * @param name
	 *            The pool name
	 * @param URL
	 *            The JDBC URL to the database
	 * @param user
	 *            The database user
	 * @param password
	 *            The database password
	 * @param maxConns
	 *            The maximum number of connections
	 * @param initConns
	 *            The initial number of connections
	 * @param timeOutSeconds
	 *            The maximum time in seconds a request is waited.
	 */
	public ConnectionPool(String name, String URL, String user, String password, int maxConns,
			int initConns, int timeOutSeconds) throws UTLSystemException {
		this.name = name;
		this.URL = URL;
		this.user = user;
		this.password = password;
		this.maxConns = maxConns;
		// Values of 0 or less fall back to 5 seconds. The result is kept in milliseconds, e.g. 20
		// becomes 20000.
		this.timeOut = (timeOutSeconds > 0 ? timeOutSeconds : 5) * 1000;
		initPool(initConns);
	}

	/**
	 * Initialize the pool with a given number of connections.
	 * 
	 * @param initConns
	 *            The number of initial connections
	 */
	private void initPool(int initConns) throws UTLSystemException {
		for (int i = 0; i < initConns; i++) {
			Connection connection = newConnection();
			freeConnections.add(connection);
		}
	}

	/**
	 * Gives a free connection to requester. Waits as long as <code>timeOut</code> specifies if
	 * there aren't any new free connections.
	 * 
	 * @return The gotten connection.
	 * @throws UTLSystemException
	 */
	public Connection getConnection() throws UTLSystemException {
		// Callers get a wrapper, so their close() returns the real connection to this pool instead
		// of closing it.
		Connection conn = getConnection(timeOut);
		return new ConnectionWrapper(conn, this);
	}

	/**
	 * All SQL operations are executed on the wrapper object. When a close method is invoked on the
	 * wrapper object, the wrapper will notify this method. We should now pick the real conn from
	 * the wrapper and store it. The wrapper object should be garbadge collected afterwards.
	 */
	public synchronized void wrapperClosed(Connection connection) {
		freeConnections.add(connection);
		// This decrement pairs with the increment in getConnection(long). notifyAll wakes the
		// threads blocked in wait() there.
		checkedOut--;
		notifyAll();
	}

	/**
	 * Returns a connection to the list of free connections.
	 * 
	 * @param conn
	 *            The connection to be released.
	 */
	public synchronized void freeConnection(Connection conn) {
		// Add the connection to the end of the list.
		freeConnections.add(conn);
		checkedOut--;
		notifyAll();
	}

	/**
	 * Closes all free connections. SQLExceptions raised while closing are logged and ignored.
	 */
	public synchronized void release() {
		while (freeConnections.size() > 0) {
			Connection conn = (Connection) freeConnections.remove(0);
			try {
				conn.close();
			} catch (SQLException e) {
				Log.getInstance().log(Log.FINE, "Connection pool: release failed", e);
			}
		}
	}

	/**
	 * Get a connection from the pool. The connection is checked for being valid before be returned
	 * from this function. (<code>isConnectionOK()</code>).
	 * 
	 * @param timeout
	 *            The amount of time the caller is willing to wait until a connection is available.
	 * @return The connection.
	 * @throws UTLSystemException
	 */
	private synchronized Connection getConnection(long timeout) throws UTLSystemException {
		long startTime = System.currentTimeMillis();
		long remaining = timeout;
		Connection conn;
		// This is a loop because a woken thread may find the free list already emptied by another
		// one. Each wait uses only the time left, e.g. with a timeout of 5000 and 1200 ms spent,
		// it waits at most 3800 more.
		while ((conn = getPooledConnection()) == null) {
			try {
				// Interruption is swallowed. The loop recomputes the time left and keeps waiting.
				wait(remaining);
			} catch (InterruptedException e) {
			}
			remaining = timeout - (System.currentTimeMillis() - startTime);
			if (remaining <= 0) {
				throw new UTLSystemException(
						"Connection pool: getConnection failed because of a timeout.");
			}
		}

		// A dead connection is closed and dropped, not put back on the free list. The search is
		// retried with the remaining time, so the total wait stays within the first timeout.
		if (!isConnectionOK(conn)) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
			return getConnection(remaining);
		}

		checkedOut++;
		return conn;
	}

	/**
	 * A closed connection, or one that cannot create a statement, counts as invalid. This method
	 * never throws.
	 */
	private boolean isConnectionOK(Connection conn) {
		Statement stmt = null;
		try {
			// Check the real connection.
			if (conn.isClosed()) {
				return false;
			}

			// isClosed() alone may not detect every invalid connection, so
			// also try to create a Statement to check the validity.
			stmt = conn.createStatement();
			stmt.close();
			return true;
		} catch (SQLException e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ee) {
				}
			}
			return false;
		}
	}

	private Connection getPooledConnection() throws UTLSystemException {
		Connection conn = null;
		if (freeConnections.size() > 0) {
			// Pick the first Connection in the list to
			// get round-robin usage
			conn = (Connection) freeConnections.remove(0);
		} else if (maxConns == 0 || checkedOut < maxConns) {
			conn = newConnection();
		}

		return conn;
	}

	/**
	 * With no user only the URL is used. With a user, the new connection also gets its client info
	 * set by a stored call. A failure of that call is logged and does not fail the connection.
	 */
	private Connection newConnection() throws UTLSystemException {
		Connection con = null;
		try
		{
			if (user == null)
			{
				con = DriverManager.getConnection(URL);
			}
			else
			{
				con = DriverManager.getConnection(URL, user, password);
				CallableStatement callable = null;
				try
				{
					callable = con
							.prepareCall("call DBMS_APPLICATION_INFO.SET_CLIENT_INFO( 'DALVIRO_APP_CLIENT' )");
					callable.execute();
				}
				catch (SQLException e)
				{
					Log.getInstance().log(
							Log.SEVERE,
							"Connection pool: Cannot set client_info on the new connection: \n"
									+ e);
				}
				finally
				{
					try
					{
						if (callable != null)
							callable.close();
					}
					catch(SQLException e){}
				}
			}
		}
		catch (SQLException e)
		{
			throw new UTLSystemException("Connection pool: newConnection to URL: " + URL
					+ " user: " + user + " failed.", e);
		}
		return con;
	}

	private String getStats(String _tab) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		buffer.append(_tab);
		buffer.append(": total/avail/used: ");
		// The total is free plus checked out, e.g. 3 free and 2 used gives "5/3/2".
		buffer.append(freeConnections.size() + checkedOut);
		buffer.append("/");
		buffer.append(freeConnections.size());
		buffer.append("/");
		buffer.append(checkedOut);
		return buffer.toString();
	}
}
