package ro.dalviro.utils.db.DalviroPoolConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.IDBConnection;
import ro.dalviro.utils.db.IPswdCrypt;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/**
 * Manages connection pools as defined by the configuration. There is one
 * entry (variable "drivers") listing the drivers to load and one set of
 * properties per connection pool to create. Properties of a pool start with
 * the pool name.
 * 
 * Here is a sample:
 * 
 * master.url=jdbc:obcjava:oracle master.maxconns=0 master.initconns=0
 * master.logintimeout=20 gsi.url=jdbc:odbc:GSI
 * 
 * 
 * Connections are checked for being valid before returning.
 * 
 * The name of the pool "master" is the parameter passed to the getConnection
 * method.
 * 
 */

public class DalviroPoolConnection implements IDBConnection
{

	/**
	 * Static, and set by every constructor call from the "defaultpool" key. The last instance
	 * built therefore decides the default pool for all of them.
	 */
	private static String DEFAULT_POOL = "";

	private Vector drivers = new Vector();

	/**
	 * Pools keyed by the names taken from the "<name>.url" properties. It is filled once, in the
	 * constructor.
	 */
	private Hashtable pools = new Hashtable();

	/**
	 * Static count of live instances. release() deregisters the drivers only when it drops to
	 * zero.
	 */
	private static int clients = 0;

	public static boolean isPasswordValid = false;

	/**
	 * Creates pool(s) with the properties specified in the configuration.
	 * 
	 * @throws UTLSystemException
	 */
	public DalviroPoolConnection() throws UTLSystemException
	{
		init();
		synchronized (DalviroPoolConnection.class)
		{
			clients++;
		}
	}

	public Connection getConnection() throws UTLSystemException
	{
		return getConnection(DEFAULT_POOL);
	}

	/**
	 * Gives a free connection from the specified pool. Waits as long as
	 * timeout property specifies if there aren't any new free connections.
	 * 
	 * @param name
	 *            The connection pool name
	 * @return The gotten connection.
	 * @throws UTLSystemException
	 */
	public Connection getConnection(String name) throws UTLSystemException
	{
		Connection con = null;
		// An unknown pool name leaves con null here and ends in the exception below.
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		if (pool != null)
		{
			con = pool.getConnection();
		}
		if (con == null)
			throw new UTLSystemException(
					"Connection pool returned an invalid connection but it did not threw an exception.");
		return con;
	}

	/**
	 * Releases a connection, returning it to the pool
	 * 
	 * @param conn
	 */
	public void releaseConnection(Connection conn)
	{
		try
		{
			// Autocommit is set to false before the connection goes back. A failure here is
			// ignored so that close still runs.
			conn.setAutoCommit(false);
		}
		catch (SQLException e)
		{
		}
		try
		{
			// For a connection from getConnection this is a ConnectionWrapper, so close returns
			// the real connection to its pool.
			conn.close();
		}
		catch (SQLException e)
		{
			Log.getInstance().log(Log.FINE, "Pool manager: Release Connection failed", e);
		}
	}

	/**
	 * Release all connections of all pools
	 */
	public synchronized void release()
	{
		// Each constructor call must be balanced by one release call. Each closes the idle
		// connections of its own pools; only the last one deregisters the drivers. Connections
		// still checked out are not closed here.
		int left;
		synchronized (DalviroPoolConnection.class)
		{
			left = --clients;
		}
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements())
		{
			ConnectionPool pool = (ConnectionPool) allPools.nextElement();
			pool.release();
		}
		if (left != 0)
			return;
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements())
		{
			Driver driver = (Driver) allDrivers.nextElement();
			try
			{
				DriverManager.deregisterDriver(driver);
			}
			catch (SQLException e)
			{
				Log.getInstance().log(Log.FINE, "Pool manager: global release failed", e);
			}
		}
	}

	/**
	 * This method is called by the contructor to obtain configuration informaion,
	 * to load JDBC drivers and to create the pools.
	 * 
	 * @throws UTLSystemException
	 * 
	 */
	private void init() throws UTLSystemException
	{
		ConfigHolder holder = ConfigHolder.getConfigHolder();
		if (holder != null)
		{
			DEFAULT_POOL = holder.getProperty("defaultpool");
			// A missing defaultpool key selects the pool named "client".
			if (DEFAULT_POOL == null)
				DEFAULT_POOL = "client";
		}

		loadDrivers(holder);
		createPools(holder);
	}

	/**
	 * Reads the driver list from p argument. For each driver, an Instance of that
	 * class is created and register with the JDBC DriverManager. These Driver
	 * objects are kept to be deregestered at shutdown time.
	 * 
	 * @param p
	 *            The Properties object holding drivers list.
	 * 
	 * @throws UTLSystemException
	 */
	private void loadDrivers(Properties p) throws UTLSystemException
	{
		String driverClasses = p.getProperty("drivers");
		if (driverClasses == null)
		{
			driverClasses = "";
		}
		// StringTokenizer splits on whitespace, so the drivers value lists class names separated
		// by spaces, e.g. "a.B c.D" registers two drivers.
		StringTokenizer st = new StringTokenizer(driverClasses);
		while (st.hasMoreElements())
		{
			String driverClassName = st.nextToken().trim();
			try
			{
				// Each driver is instantiated and registered here so the same instance can be
				// deregistered in release(). Any failure aborts the whole setup.
				Driver driver = (Driver) Class.forName(driverClassName).newInstance();
				DriverManager.registerDriver(driver);
				drivers.addElement(driver);
			}
			catch (ClassNotFoundException e)
			{
				throw new UTLSystemException("Pool manager: driver class not found.\n", e);
			}
			catch (InstantiationException e)
			{
				throw new UTLSystemException(
						"Pool manager: driver class instantiation excetption.\n", e);
			}
			catch (IllegalAccessException e)
			{
				throw new UTLSystemException("Pool manager: driver class is not accessible.\n", e);
			}
			catch (SQLException e)
			{
				throw new UTLSystemException("Pool manager: load drivers failed (sql error).\n", e);
			}
		}
	}

	/**
	 * This method is invoked by the constructor to create all
	 * <code>ConnectionPool</code> objects according to the listed properties.
	 * 
	 * @param p
	 *            The Properies object holdind the list of set of properties used
	 *            by each pool
	 * 
	 * @throws UTLSystemException
	 */
	private void createPools(Properties p) throws UTLSystemException
	{
		// Obtain the poolnames by searching for properties whose
		// names end in ".url". This requires that the pool definitions include
		// the url property, bt that should always be the case...
		Enumeration propNames = p.propertyNames();
		while (propNames.hasMoreElements())
		{
			String prop = (String) propNames.nextElement();
			// A pool exists only if its ".url" key does. The name is everything before the last
			// dot, e.g. "master.url" gives "master" and "a.b.url" gives "a.b".
			if (prop.endsWith(".url"))
			{
				// Cut the pool name
				String poolName = prop.substring(0, prop.lastIndexOf("."));
				String url = p.getProperty(poolName + ".url");
				if (url == null)
				{
					// Should not happen, but let it continue
					continue;
				}
				String user = p.getProperty(poolName + ".user");

				// The password may be clear or encrypted. By default,
				// clear.
				String pswd = p.getProperty(poolName + ".password");

				ConfigHolder holder = ConfigHolder.getConfigHolder();
				String pswdCryptClass = holder.getProperty(poolName + ".passwordDecrypter");
				// When a decrypter class is configured, its result replaces the password read
				// above. A class that cannot be found is only logged, and the value read from
				// "<name>.password" stays in use.
				if (pswdCryptClass != null)
				{
					try
					{
						Class dc = Class.forName(pswdCryptClass);
						try
						{
							IPswdCrypt crypter = (IPswdCrypt) dc.newInstance();
							try
							{
								pswd = crypter.decrypt(pswd);
							}
							catch (Exception e)
							{
								throw new UTLSystemException(
										"DBConnection.getInstance(): error while decrypting passsword: "
												+ e.getMessage(), e);
							}
						}
						catch (Exception e)
						{
							throw new UTLSystemException(
									"DBConnection.getInstance(): error while creating an instance of "
											+ pswdCryptClass + ": " + e.getMessage(), e);
						}
					}
					catch (ClassNotFoundException e)
					{
						Log.getInstance().log(Log.FINE,
								"DBConnection.getInstance(): password decrypter class not found", e);
					}
				}
				else
				{
					Log.getInstance().log(
							Log.FINE,
							"DBConnection.getInstance(): password decrypter not defined in app.props. No "
									+ poolName + ".passwordDecrypter key defined");
				}

				// This may be an invalid number...
				int maxConns = 0;
				// maxconns, initconns and logintimeout are all required. A missing key gives null,
				// which Integer.valueOf rejects with NumberFormatException, so setup fails.
				String maxConnsStr = p.getProperty(poolName + ".maxconns");
				try
				{
					maxConns = Integer.valueOf(maxConnsStr).intValue();
				}
				catch (NumberFormatException e)
				{
					throw new UTLSystemException(
							"Pool manager: Invalid maxconns specified (ini file): " + maxConnsStr
									+ "\n", e);
				}

				// This may be an invalid number...
				int initConns = 0;
				String initConnsStr = p.getProperty(poolName + ".initconns");
				try
				{
					initConns = Integer.valueOf(initConnsStr).intValue();
				}
				catch (NumberFormatException e)
				{
					throw new UTLSystemException(
							"Pool manager: Invalid initconns specified (ini file): " + initConnsStr
									+ "\n", e);
				}

				// This may be an invalid number...
				int timeOut = 0;
				String timeOutStr = p.getProperty(poolName + ".logintimeout");
				try
				{
					// logintimeout is in seconds. ConnectionPool turns values of 0 or less into 5
					// seconds.
					timeOut = Integer.valueOf(timeOutStr).intValue();
				}
				catch (NumberFormatException e)
				{
					throw new UTLSystemException(
							"Pool manager: Invalid timeout specified (ini file): " + timeOutStr
									+ "\n", e);
				}
				ConnectionPool pool = null;
				// The constructor opens initConns connections at once. A bad URL or password
				// therefore fails here and stops creation of the pools not yet read.
				pool = new ConnectionPool(poolName, url, user, pswd, maxConns, initConns, timeOut);
				pools.put(poolName, pool);
			}
		}
	}

	public static String getDEFAULT_POOL()
	{
		return DEFAULT_POOL;
	}
}
