/*
 * Inserts either a JavaBean or a DBRow into a table described by the factory's descriptor. When
 * the table has a primary key column, the next value of the table's sequence is fetched, written
 * into the bean or row, and returned. The statement lists one column and one "?" per value and
 * sends the values through DBHelper.executeUpdateStatement, with bind parameters collected in the
 * same order. If the bean insert affects no rows or fails, the bean's earlier key is put back.
 */
package ro.dalviro.utils.db.mssql;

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

public class MSSQLInsertDAORow implements IInsertDAORow {

    public MSSQLInsertDAORow() {
    }

    public Long dbInsert(Connection conn, Object bean, String pTableName) throws UTLSystemException, UTLBusinessException {
        Long returnValue = null;
        // This holds the bean's key before it is overwritten, so a failed insert can restore it.
        // It stays -1 when the property cannot be read as a Long.
        Long pkOriginalValue = new Long(-1);
        // The cast requires the factory to return MSSQLDBTableDescriptor for this table; any other
        // descriptor class throws ClassCastException.
        MSSQLDBTableDescriptor tableDescriptor = (MSSQLDBTableDescriptor) DBFactory.getTableDescriptor(pTableName);
        // A table without a primary key column makes the bean variant return -1.
        returnValue = new Long(-1);
        if (tableDescriptor.getPkColumnName() != null) {
            String columnName = tableDescriptor.getPkColumnName().toLowerCase();
            // The setter name comes from the lower-cased key column with its first letter raised:
            // ORDER_ID gives order_id and setOrder_id.
            String methodName = "set" + columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
            try {
                // Any failure here, such as a null or non-numeric property, is swallowed and
                // leaves the -1 default.
                pkOriginalValue = new Long(BeanUtils.getSimpleProperty(bean, columnName));
            } catch (Exception e) {
            }
            if (tableDescriptor.getIdentity() != null) {
                // The fetched sequence value is written into the bean and is also the method's
                // result.
                returnValue = DBHelper.getNextVal(conn, tableDescriptor.getIdentity());
            } else {
                throw new UTLSystemException("sequence SEQ_" + tableDescriptor.getTableName() + " not defined");
            }
            Class arguments[] = new Class[1];
            // getMethod matches the exact parameter type, so the bean needs a setter taking Long;
            // a setter taking a primitive long is not found and ends in the wrapped exception.
            arguments[0] = Long.class;
            try {
                Long params[] = new Long[1];
                params[0] = returnValue;
                bean.getClass().getMethod(methodName, arguments).invoke(bean, params);
            } catch (Exception e) {
                throw new UTLSystemException("DAORow.dbInsert: Exception invoking method " + methodName + " of " + bean.toString(), e);
            }
        }

        Vector bindParams = new Vector();
        // The method fills bindParams in the same order as it writes the "?" placeholders.
        String sqlString = computeInsertSQLString(bean, pTableName, bindParams);
        int upCount = 0;
        try {
            upCount = DBHelper.executeUpdateStatement(conn, sqlString, bindParams);
            if (upCount == 0)
                throw new UTLSystemException("No rows inserted");
        } finally {
            // upCount is still 0 when executeUpdateStatement throws, so the original key is
            // restored both on an exception and on zero affected rows.
            if (upCount == 0 && tableDescriptor.getPkColumnName() != null) {
                try {
                    BeanUtils.setProperty(bean, tableDescriptor.getPkColumnName().toLowerCase(), pkOriginalValue);
                } catch (Exception e) {
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns null when the row's table has no primary key column, unlike the bean variant's -1.
     */
    public Long dbInsert(Connection pCon, DBRow pDBRow) throws UTLSystemException, UTLBusinessException {
        Long returnValue = null;
        String pkColumnName = pDBRow.getTableDescriptor().getPkColumnName();
        if (pkColumnName != null) {
            returnValue = DBHelper.getNextVal(pCon, ((MSSQLDBTableDescriptor) pDBRow.getTableDescriptor()).getIdentity());
            // The generated key is stored in the row before the SQL is built, so the key column is
            // inserted with it.
            pDBRow.setLong(pkColumnName, returnValue);
        }
        Vector bindParams = new Vector();
        String sqlString = computeInsertSQLString(pDBRow, bindParams);
        if (DBHelper.executeUpdateStatement(pCon, sqlString, bindParams) == 0)
            throw new UTLSystemException("No rows inserted");
        return returnValue;
    }

    /**
     * Each descriptor column needs a getter named "get" plus its lower-cased name with the first
     * letter raised: ID and NAME give getId and getName and "insert into T ( id,name ) values (
     * ?,? )".
     */
    private static String computeInsertSQLString(Object bean, String pTableName, Vector bindParameters) throws UTLSystemException {
        StringBuffer accum = new StringBuffer();
        StringBuffer values = new StringBuffer();
        IDBTableDescriptor tableDescriptor = DBFactory.getTableDescriptor(pTableName);
        if (tableDescriptor == null)
            throw new UTLSystemException("Invalid table name " + pTableName);
        if (bindParameters == null)
            throw new UTLSystemException("bindParameters is null, please allocate it before calling computeInsertSQLString(bean)");
        accum.append("insert into ").append(pTableName).append(" ( ");
        String delim = "";
        for (Iterator i = tableDescriptor.getColumns().keySet().iterator(); i.hasNext();) {
            String columnName = ((String) i.next()).toLowerCase();
            String methodName = "get" + columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
            Object value = null;
            Object params[] = null;
            Class returnType = null;
            try {
                // The getter's declared return type, not the runtime class of the value, picks the
                // bind type through DAORow.getDBTypeForClass, so a null value still gets a type.
                returnType = bean.getClass().getMethod(methodName, null).getReturnType();
                value = bean.getClass().getMethod(methodName, null).invoke(bean, params);
            } catch (Exception e) {
                Log.getInstance().log(
                    Log.FINEST,
                    "computeInsertSQLString.dbInsert(): method " + methodName + " of object " + bean.toString()
                        + " threw an exception, the column will be ignored.", e);
                // Skipping before anything is appended keeps the column list, the placeholders and
                // bindParameters the same length.
                continue;
            }
            accum.append(delim);
            accum.append(columnName);
            values.append(delim);
            values.append("?");
            int columnType = DAORow.getDBTypeForClass(returnType);
            DBBindParameter dbBindParameter = new DBBindParameter(value, columnType);
            bindParameters.add(dbBindParameter);
            // The delimiter is set only after a column is included, so skipped columns never leave
            // a leading or doubled comma.
            delim = ",";
        }

        accum.append(" ) values ( ").append(values).append(" )");
        return accum.toString();
    }

    /**
     * Every descriptor column is inserted, with its value and type taken from the row. Column
     * names are written as stored, upper-cased, and none are skipped.
     */
    private static String computeInsertSQLString(DBRow dbRow, Vector bindParameters) throws UTLSystemException {
        if (bindParameters == null)
            throw new UTLSystemException("bindParameters is null, please allocate it before calling computeInsertSQLString(dbrow)");
        StringBuffer accum = new StringBuffer();
        StringBuffer values = new StringBuffer();
        Iterator i;
        accum.append("insert into ").append(dbRow.getTableDescriptor().getTableName()).append(" ( ");
        String delim = "";
        // Column names, placeholders and bind parameters are appended in the same pass over the
        // map, so their positions line up.
        for (i = dbRow.getTableDescriptor().getColumns().keySet().iterator(); i.hasNext();) {
            String columnName = (String) i.next();
            accum.append(delim);
            accum.append(columnName);
            values.append(delim);
            values.append("?");
            DBBindParameter dbBindParameter = new DBBindParameter(dbRow.getValue(columnName), dbRow.getType(columnName));
            bindParameters.add(dbBindParameter);
            delim = ",";
        }

        accum.append(" ) values ( ").append(values).append(" )");
        return accum.toString();
    }
}
