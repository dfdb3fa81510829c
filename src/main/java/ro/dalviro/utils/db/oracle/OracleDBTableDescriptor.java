/*
 * Reads one table's column list and its primary key column from the connected user's Oracle data
 * dictionary and keeps them in memory. The constructor runs two queries on a connection taken from
 * DBConnection. The first maps each DATA_TYPE to a DBColumnDescriptor type. The second picks the
 * key column. The sequence name is derived from the table name alone and is not looked up. The
 * connection is released in the finally block whether construction ends normally or by exception.
 */
package ro.dalviro.utils.db.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ro.dalviro.utils.db.DBColumnDescriptor;
import ro.dalviro.utils.db.DBConnection;
import ro.dalviro.utils.db.IDBTableDescriptor;
import ro.dalviro.utils.exceptions.UTLSystemException;

public class OracleDBTableDescriptor implements IDBTableDescriptor {

	private static Map tableDescriptors = new HashMap();

	/**
	 * Keys are upper-cased column names, kept in the order the dictionary query returned the rows,
	 * and getColumns exposes that order to callers.
	 */
	private LinkedHashMap columns = new LinkedHashMap();

	//
	private String tableName;

	private String sequenceName;

	private String pkColumnName = null;

	//

	public OracleDBTableDescriptor(String tableName) throws UTLSystemException {

		this.tableName = tableName;
		// For example, table ORDERS gets sequence SEQ_ORDERS.
		this.sequenceName = "SEQ_" + tableName;

		Connection conn = DBConnection.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn
					.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, DATA_SCALE "
							+ " FROM USER_TAB_COLUMNS "
							+ "WHERE TABLE_NAME = ?");

			// The name is bound exactly as given. Oracle stores unquoted identifiers in upper
			// case, so a lower-case name finds no rows and ends in the invalid-table exception.
			stmt.setString(1, tableName);
			rs = stmt.executeQuery();

			int type;

			while (rs.next()) {

				String col = rs.getString("COLUMN_NAME");

				String dataType = rs.getString("DATA_TYPE");

				// A NUMBER with scale 0 is a TYPE_LONG and any other NUMBER a TYPE_DOUBLE. Any other
				// type aborts construction.
				if (dataType.indexOf("CHAR") > -1 || dataType.equals("LONG")) {
					// The substring test matches CHAR, VARCHAR2, NCHAR and NVARCHAR2.
					type = DBColumnDescriptor.TYPE_STRING;
				} // CHR, Varchar2, nVarchar2, LONG
				else if (dataType.equals("DATE") || dataType.startsWith("TIMESTAMP")) {
					type = DBColumnDescriptor.TYPE_DATE;
				} // DATE, TIMESTAMP and TIMESTAMP WITH TIME ZONE
				else if (dataType.equals("LONG RAW") || dataType.startsWith("RAW"))
				{
					type = DBColumnDescriptor.TYPE_BYTES;
				} else if (dataType.equals("NUMBER")) {
					// getInt returns 0 for a NULL DATA_SCALE, so a NUMBER declared without
					// precision counts as TYPE_LONG.
					if (rs.getInt("DATA_SCALE") == 0) {
						type = DBColumnDescriptor.TYPE_LONG;
					} else {
						type = DBColumnDescriptor.TYPE_DOUBLE;
					}
				} else {
					// Raise ERROR here
					throw new UTLSystemException("DBTableDescriptor: Tipul "
							+ dataType + " nu este suportat");
				}

				DBColumnDescriptor columnDescr = new DBColumnDescriptor(col,
						type);
				// Upper-casing the key lets getColumnDescriptor find a column whatever case the
				// caller uses.
				columns.put(col.toUpperCase(), columnDescr);
			}

			if (columns.isEmpty()) {
				throw new UTLSystemException("Invalid table name " + tableName);
			}
			// set the primary key
			try {
				// The first result set and statement are closed here because the finally block
				// only closes the second pair assigned below.
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				stmt.close();
			} catch (Exception ignore) {
			}

			stmt = conn
					.prepareStatement("SELECT COLUMN_NAME "
							+ "FROM USER_CONSTRAINTS, USER_CONS_COLUMNS"
							+ " WHERE CONSTRAINT_TYPE = 'P' and USER_CONSTRAINTS.CONSTRAINT_NAME"
							+ " = USER_CONS_COLUMNS.CONSTRAINT_NAME and USER_CONSTRAINTS.TABLE_NAME= ?");

			stmt.setString(1, tableName);
			rs = stmt.executeQuery();
			// Only the first returned row is read, so a composite key yields a single column.
			if (rs.next()) {
				this.pkColumnName = rs.getString("COLUMN_NAME");
			}

		} // end try
		catch (SQLException e) {
			throw new UTLSystemException("getTableDescriptor SQL exception ", e);
		} // end catch
		finally {
			// rs or stmt can still be null if an earlier step failed; the resulting exception is
			// swallowed, so the connection is still released.
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				stmt.close();
			} catch (Exception ignore) {
			}
			DBConnection.releaseConnection(conn);
		} // end finally

	}

	public DBColumnDescriptor getColumnDescriptor(String columnName) {
		// Returns null for a column the table does not have.
		return (DBColumnDescriptor) columns.get(columnName.toUpperCase());
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String getPkColumnName() {
		return pkColumnName;
	}

	public String getTableName() {
		return tableName;
	}

	public Map getColumns() {
		// The internal map itself is returned, so changes made by a caller alter this descriptor.
		return columns;
	}

}
