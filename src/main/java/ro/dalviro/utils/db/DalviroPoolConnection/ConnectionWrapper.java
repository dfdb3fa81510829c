/*
 * Puts a JDBC Connection in front of one real connection that ConnectionPool.getConnection has
 * checked out. Nearly every call is passed to the real connection. The exception is close(), which
 * hands the real connection back to the pool's free list instead of closing it. A per-wrapper
 * closed flag, set once by close(), makes most methods throw SQLException afterwards. A caller
 * holding an old wrapper therefore can't reach a connection the pool may have given to another
 * requester. Settings changed through the wrapper stay on the real connection after it goes back.
 */
package ro.dalviro.utils.db.DalviroPoolConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * This class is a wrapper around a real connection, to be able to intercept
 * close() calls made on connection and return the conn to the pool, without
 * truly closing it by calling conn.close() on the real conn.
 * 
 * The actual connection is passed to the constructor. Other objects use this
 * class to operate over the conn object. ConnectionPool.wrapperClosed() is
 * called so that it can save conn for use by new clients; it's the wrapper
 * that's supposed to be garbadge collected, not the conn.
 * 
 */
public final class ConnectionWrapper implements Connection {
	/**
	 * The driver connection that does the work; it outlives this wrapper and is reused by later
	 * wrappers.
	 */
	private Connection realConn;

	/**
	 * The pool that lent realConn; close() reports back to it through wrapperClosed.
	 */
	private ConnectionPool pool;

	/**
	 * Per wrapper, not per real connection: a fresh wrapper over the same connection starts open
	 * even after an earlier wrapper was closed.
	 */
	private boolean isClosed = false;

	/**
	 * Built by ConnectionPool.getConnection after the pool has counted the connection as checked
	 * out. That count falls again only when close() runs, so each wrapper must be closed once to
	 * keep the pool's totals right.
	 */
	public ConnectionWrapper(Connection conn, ConnectionPool pool) {
		this.realConn = conn;
		this.pool = pool;
	}

	public Map getTypeMap() throws SQLException {
		// Same guard as in most methods below: once close() has run, the call fails with
		// SQLException before touching realConn.
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getTypeMap(): Pooled connection is closed.");
		}
		return realConn.getTypeMap();
	}

	public void setTypeMap(Map map) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.setTypeMap(): Pooled connection is closed.");
		}
		realConn.setTypeMap(map);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.createStatement: Pooled connection is closed.");
		}
		// The returned statement comes from the driver and is not wrapped. Closing this wrapper
		// neither closes it nor stops it from reaching the real connection, and its
		// getConnection() gives the real connection rather than this wrapper.
		return realConn.createStatement(resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareCall(): Pooled connection is closed");
		}
		return realConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareStatement(): Pooled connection is closed");
		}
		return realConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * The wrapper is marked closed before the real connection goes back. No call through it can
	 * then reach the connection once the pool may have given it away. A second close does nothing,
	 * as for any JDBC connection.
	 */
	public void close() throws SQLException {
		if (!isClosed) {
			isClosed = true;
			// The pool adds realConn to the end of its free list, lowers its checked-out count and
			// wakes threads waiting in getConnection. The flag is set first, so a second close()
			// skips this and the count is not lowered twice.
			pool.wrapperClosed(realConn);
		}
	}

	public boolean isClosed() throws SQLException {
		// Reports only the wrapper's flag and does not ask the driver. A real connection that has
		// died still shows as open here until this wrapper is closed.
		return isClosed;
	}

	public void clearWarnings() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.clearWarnings(): Pooled connection is closed.");
		}
		realConn.clearWarnings();
	}

	public void commit() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.commit(): Pooled connection is closed.");
		}
		// With auto-commit off, work not committed or rolled back before close() stays in the open
		// transaction on realConn when it returns to the pool.
		realConn.commit();
	}

	public Statement createStatement() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.createStatement(): Pooled connection is closed.");
		}
		return realConn.createStatement();
	}

	public boolean getAutoCommit() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.getAutocommit(): Pooled connection is closed.");
		}
		return realConn.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getCatalog(): Pooled connection is closed.");
		}
		return realConn.getCatalog();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.getMetaData(): Pooled connection is closed");
		}
		return realConn.getMetaData();
	}

	public int getTransactionIsolation() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.getTransactionIsolation(): Pooled connection is closed.");
		}
		return realConn.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getWarnings(): Pooled connection is closed.");
		}
		return realConn.getWarnings();
	}

	public boolean isReadOnly() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.isReadOnly(): Pooled connection is closed.");
		}
		return realConn.isReadOnly();
	}

	public String nativeSQL(String sql) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.nativeSQL(): Pooled connection is closed.");
		}
		return realConn.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.prepareCall(): Pooled connection is closed.");
		}
		return realConn.prepareCall(sql);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapperprepareStatement(): Pooled connection is closed.");
		}
		return realConn.prepareStatement(sql);
	}

	public void rollback() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.rollback(): Pooled connection is closed.");
		}
		realConn.rollback();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setAutoCommit(): Pooled connection is closed.");
		}
		// The setting stays on realConn after close(); the next wrapper the pool builds over it
		// starts with auto-commit as left here.
		realConn.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.setCatalog(): Pooled connection is closed.");
		}
		realConn.setCatalog(catalog);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.setReadOnly(): Pooled connection is closed.");
		}
		realConn.setReadOnly(readOnly);
	}

	public void setTransactionIsolation(int transactionIsolation) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setTransactionIsolation(): Pooled connection is closed.");
		}
		// Like auto-commit, the isolation level is not reset when the connection goes back to the
		// pool.
		realConn.setTransactionIsolation(transactionIsolation);
	}

	public int getHoldability() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.getHoldability(): Pooled connection is closed.");
		}
		return realConn.getHoldability();
	}

	public void setHoldability(int holdability) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setHoldability(): Pooled connection is closed.");
		}
		realConn.setHoldability(holdability);
	}

	public Savepoint setSavepoint() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setSavepoint(): Pooled connection is closed.");
		}
		// Savepoints belong to realConn's current transaction, so they can't be used through a
		// later wrapper once this one is closed.
		return realConn.setSavepoint();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setSavepoint(): Pooled connection is closed.");
		}
		// The guard's message names setSavepoint, so a failure here reads as though it came from
		// that method.
		realConn.releaseSavepoint(savepoint);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.rollback(): Pooled connection is closed.");
		}
		realConn.rollback(savepoint);
	}

	public Statement createStatement(int rstype, int rsconc, int rsh) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.createStatement(): Pooled connection is closed.");
		}
		// The three-argument form also passes result-set holdability on to the driver; the
		// returned statement is not wrapped either.
		return realConn.createStatement(rstype, rsconc, rsh);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareCall(): Pooled connection is closed.");
		}
		return realConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareStatement(): Pooled connection is closed.");
		}
		return realConn.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareStatement(): Pooled connection is closed.");
		}
		return realConn.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareStatement(): Pooled connection is closed.");
		}
		return realConn.prepareStatement(sql, columnIndexes);
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setSavepoint(): Pooled connection is closed.");
		}
		return realConn.setSavepoint(name);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.prepareStatement(): Pooled connection is closed.");
		}
		// Gives back the driver's statement, created with the given column names for returning
		// generated keys.
		return realConn.prepareStatement(sql, columnNames);

	}

	public Clob createClob() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createClob(): Pooled connection is closed.");
		}
		// Large-object factories are guarded like the rest, so no new Clob, Blob or NClob can be
		// made through a closed wrapper.
		return realConn.createClob();
	}

	public Blob createBlob() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createBlob(): Pooled connection is closed.");
		}
		return realConn.createBlob();
	}

	public NClob createNClob() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createNClob(): Pooled connection is closed.");
		}
		return realConn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createSQLXML(): Pooled connection is closed.");
		}
		return realConn.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		if (isClosed) {
			// Returns false instead of throwing, as the JDBC contract asks of a closed connection.
			// Otherwise the driver checks realConn, waiting up to timeout seconds.
			return false;
		}
		return realConn.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Passes straight to realConn with no closed check, so it still acts on the real
		// connection after close().
		realConn.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		realConn.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getClientInfo(): Pooled connection is closed.");
		}
		// Both getClientInfo forms are guarded and answer with realConn's values, including those
		// set on it by the pool when the connection was opened.
		return realConn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getClientInfo(): Pooled connection is closed.");
		}
		return realConn.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createArrayOf(): Pooled connection is closed.");
		}
		return realConn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.createStruct(): Pooled connection is closed.");
		}
		return realConn.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.setSchema(): Pooled connection is closed.");
		}
		realConn.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		if (isClosed) {
			throw new SQLException("ConnectionWrapper.getSchema(): Pooled connection is closed.");
		}
		return realConn.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		// No closed check; the request goes to realConn, which the pool may by then have lent to
		// someone else.
		realConn.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.setNetworkTimeout(): Pooled connection is closed.");
		}
		// The timeout stays on realConn after the connection goes back to the pool.
		realConn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		if (isClosed) {
			throw new SQLException(
					"ConnectionWrapper.getNetworkTimeout(): Pooled connection is closed.");
		}
		return realConn.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Answers for the real connection, so asking for Connection can hand out the driver's
		// object, whose close() truly closes it instead of returning it to the pool.
		return realConn.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// No closed check, like unwrap; the answer describes realConn and never this wrapper.
		return realConn.isWrapperFor(iface);
	}
}
