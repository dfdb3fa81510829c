/*
 * Inserts one row into an Oracle table, either from a bean whose getters and setters follow the
 * table's column names or from a DBRow. If the table has a primary key column, the next value of
 * the table's sequence is fetched first, written into the bean or row, and returned. The INSERT
 * text has one ? per column. The values go into a Vector of DBBindParameter in the same order, and
 * DBHelper.executeUpdateStatement binds that Vector. For beans, a failed insert tries to put the
 * key property back to its previous value.
 */
package ro.dalviro.utils.db.oracle;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.beanutils.BeanUtils;

import ro.dalviro.utils.db.DAORow;
import ro.dalviro.utils.db.DBBindParameter;
import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.db.DBHelper;
import ro.dalviro.utils.db.DBRow;
import ro.dalviro.utils.db.IDBTableDescriptor;
import ro.dalviro.utils.db.IInsertDAORow;
import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

public class OracleInsertDAORow implements IInsertDAORow {

	/**
	 * Insert an object in the database.
	 * 
	 * @param connection
	 *            The database connection in which to execute the query. The
	 *            connection is not closed.
	 * @param obj
	 *            The object that holds the values to insert in the database row.
	 * @param tablename
	 *            The table in which the insert is executed.
	 * @return The database unique id for the newly inserted row.
	 * 
	 * @throws UTLSystemException
	 *             Throws exception if run-time error occurs.
	 * @throws UTLBusinessException
	 *             Throws exception if business rules are violated and the current
	 *             operation has to be canceled.
	 */
	public Long dbInsert(Connection connection, Object obj, String tablename)
			throws UTLSystemException, UTLBusinessException {

		// DBFactory must return an OracleDBTableDescriptor for this table, or the cast fails.
		OracleDBTableDescriptor td = (OracleDBTableDescriptor) DBFactory
				.getTableDescriptor(tablename);
		// The -1 stays as the result when the table has no primary key column.
		Long id = new Long(-1);
		Long orig = new Long(-1);

		if (td.getPkColumnName() != null) {

			// For example, key column ID_USER gives property id_user and setter setId_user.
			String pkProperty = td.getPkColumnName().toLowerCase();
			String setterName = "set" + pkProperty.substring(0, 1).toUpperCase()
					+ pkProperty.substring(1);

			try {
				// The previous key is kept so it can be restored if the insert fails. If the
				// property is missing or not numeric, orig stays -1.
				orig = new Long(BeanUtils.getSimpleProperty(obj, pkProperty));
			} catch (Exception ignore1) {
			}

			if (td.getSequenceName() == null) {
				throw new UTLSystemException(
						"OracleInsertDAORow.dbInsert(): cannot get next PK value becasue sequence "
								+ "SEQ_" + td.getTableName()
								+ " is not defined.");

			}
			// The sequence value is used up even if the insert later fails.
			id = DBHelper.getNextVal(connection, td.getSequenceName());

			// Only a setter taking java.lang.Long matches. One taking a primitive long is not
			// found, and the insert aborts with UTLSystemException.
			Class setterParamTypes[] = new Class[1];
			setterParamTypes[0] = Long.class;
			Long setterArgs[] = new Long[1];
			setterArgs[0] = id;

			try {

				obj.getClass().getMethod(setterName, setterParamTypes).invoke(obj, setterArgs);
			} catch (Exception ex) {
				throw new UTLSystemException(
						"OracleInsertDAORow.dbInsert(): Exception occured when invoking method "
								+ setterName + " of " + obj.toString(), ex);
			}

		}

		Vector vect = new Vector();
		// The getters are read after the setter ran, so the new key is among the bound values.
		String insSQL = computeInsertSQLString(obj, tablename, vect);

		int i = 0;
		try {
			// If this call throws, i stays 0 and the finally block below still resets the key.
			i = DBHelper.executeUpdateStatement(connection, insSQL, vect);

			if (i == 0) // throw BusinessException here if needed
			{
				throw new UTLSystemException(
						"OracleInsertDAORow.dbInsert(): No rows inserted but no exception was thrown either.");
			}
		} finally {

			if (i == 0) {
				if (td.getPkColumnName() != null) {
					try {
						// BeanUtils converts orig to the property type. The property becomes -1
						// when no earlier value could be read.
						BeanUtils.setProperty(obj, td.getPkColumnName()
								.toLowerCase(), orig);
					} catch (Exception ignore) {
					} // nothing to do if we cant reset it to whatever was
				}
				// before this method was called
			}
		}
		return id;
	}

	public Long dbInsert(Connection connection, DBRow row)
			throws UTLSystemException, UTLBusinessException {

		// Unlike the bean variant, the result is null when the table has no key column.
		Long id = null;

		String pkColumnName = row.getTableDescriptor().getPkColumnName();

		if (pkColumnName != null) {
			id = DBHelper.getNextVal(connection,
					((OracleDBTableDescriptor) row.getTableDescriptor())
							.getSequenceName());

			// The key is stored before the SQL is built so that it is bound with the other column
			// values.
			row.setLong(pkColumnName, id);
		}

		Vector vect = new Vector();
		String insSQL = computeInsertSQLString(row, vect);

		if (DBHelper.executeUpdateStatement(connection, insSQL, vect) == 0) {
			throw new UTLSystemException(
					"OracleInsertDAORow.dbInsert(): No rows inserted but no exception was thrown either.");

		}
		return id;
	}

	private static String computeInsertSQLString(Object obj, String tableName,
			Vector vect) throws UTLSystemException {

		StringBuffer insSQL = new StringBuffer();
		StringBuffer vals = new StringBuffer();
		IDBTableDescriptor ts = DBFactory.getTableDescriptor(tableName);

		if (vect == null) {
			vect = new Vector();
		}

		insSQL.append("insert into ").append(tableName).append(" ( ");

		String comma = "";

		// Column keys are upper case and are lowered to form getter names: NAME gives getName and
		// ID_USER gives getId_user.
		for (Iterator itt = ts.getColumns().keySet().iterator(); itt.hasNext();) {
			String column = (String) itt.next();
			column = column.toLowerCase();
			String getterName = "get" + column.substring(0, 1).toUpperCase()
					+ column.substring(1);
			Object o = null;
			Class cls = null;

			try {
				// The getter's return type, not the value, decides the bind type through
				// DAORow.getDBTypeForClass, so null values still get a type.
				cls = obj.getClass().getMethod(getterName, null).getReturnType();
				o = obj.getClass().getMethod(getterName, null).invoke(obj, null);
			} catch (Exception ex) {
				Log
						.getInstance()
						.log(
								Log.FINEST,
								"computeInsertSQLString.dbInsert(): method "
										+ getterName
										+ " of object "
										+ obj.toString()
										+ " threw an exception, the column will be ignored.",
								ex);
				// The skipped column adds neither a name nor a ?, so column names and bind
				// parameters stay aligned.
				continue;
			}

			insSQL.append(comma);
			insSQL.append(column);
			vals.append(comma).append("?");
			int dbtype = DAORow.getDBTypeForClass(cls);
			vect.add(new DBBindParameter(o, dbtype));
			comma = ",";
		}

		insSQL.append(" ) values ( ").append(vals).append(" )");

		return insSQL.toString();
	}

	private static String computeInsertSQLString(DBRow row, Vector vect)
			throws UTLSystemException {

		if (vect == null) {
			vect = new Vector();
		}

		StringBuffer insSQL = new StringBuffer();
		StringBuffer vals = new StringBuffer();

		insSQL.append("insert into ").append(
				row.getTableDescriptor().getTableName()).append(" ( ");
		String comma = "";
		Object o;

		// Every descriptor column is included, with the value and type the DBRow holds for it.
		for (Iterator itt = row.getTableDescriptor().getColumns().keySet()
				.iterator(); itt.hasNext();) {
			String column = (String) itt.next();

			insSQL.append(comma);
			insSQL.append(column);
			vals.append(comma).append("?");

			o = row.getValue(column);
			vect.add(new DBBindParameter(o, row.getType(column)));
			comma = ",";
		}

		insSQL.append(" ) values ( ").append(vals).append(" )");

		return insSQL.toString();
	}

}
