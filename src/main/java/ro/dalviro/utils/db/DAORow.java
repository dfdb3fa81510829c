/*
 * Maps rows of one database table to JavaBeans or DBRow objects and back, using table descriptors
 * from DBFactory and reflection on bean methods. Reads go through the getRows overloads, which all
 * end in the six-argument version: it builds a select from the descriptor's column list, binds
 * parameters via DBHelper, and turns each result row into a bean (using setter tables cached in
 * beanClasses) or into a DBRow. Updates build an update statement whose bind parameters follow
 * placeholder order, and inserts are delegated to the factory's insert implementation. Overloads
 * without a Connection borrow one from DBConnection and release it themselves, while overloads
 * taking a Connection leave commit and release to the caller.
 */
package ro.dalviro.utils.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/** DAO helpers using reflection in order to grep data from 1 db table, given a
 * Java Bean type to map upon the db table. Rows can also be returned as DBRow objects
 * when no bean type is given.
 */
public class DAORow
{
    /** hashtable holding, for each bean class that this class ever sees, its methods by name */
    public static Hashtable beanClasses = new Hashtable();

    /**
     * A null bean class selects the DBRow path in getRows, so the result is a DBRow or null.
     */
    public static Object findByPK(String tableName, long pk) throws UTLSystemException
    {
        return findByPK(tableName, pk, null);
    }

    /**
     * Looks up one row by its numeric primary key. Returns null when nothing matches and throws
     * when several rows match. It also throws before any query runs when the descriptor names no
     * PK column.
     */
    public static Object findByPK(String tableName, long pk, Class beanClass) throws UTLSystemException
    {
        Vector bindParams = new Vector();
        IDBTableDescriptor dbtd = DBFactory.getTableDescriptor(tableName);
        if(dbtd.getPkColumnName() == null)
        {
            throw new UTLSystemException("DAORow.findByPK(): Table " + tableName + " has no primary key associated.");
        }
        String sqlWhere = dbtd.getPkColumnName() + " = ?";
        // The key is bound as TYPE_LONG to fill the single '?' of the where clause built above.
        bindParams.add(new DBBindParameter(new Long(pk), DBColumnDescriptor.TYPE_LONG));
        // This overload takes no connection, so getRows borrows and releases its own.
        Vector results = getRows(tableName, sqlWhere, bindParams, beanClass);
        if(results.size() > 1)
        {
            throw new UTLSystemException("DAORow.findByPK(): " + results.size() + " entries returned for " +
                tableName + " where id = " + pk + ". PK constraint missing ?");
        }
        if(results.size() == 0)
        {
            return null;
        }
        return results.elementAt(0);
    }

    /** Return a single row from the specified table, based on specified where clause and
     * bound parameters.
     * If more then 1 rows is returned by the query, a UTLSystemException is thrown.
     * @param tableName table whose rows are requested
     * @param sqlWhere sql where clause, without the 'where' word, or null to fetch all rows
     * @param bindParams parameters to be bound to '?' characters in sqlWhere
     * @return we cannot return a DBRow object since we need a generic way to return any JavaBean
     */
    public static Object getSingleRow(String tableName, String sqlWhere, Vector bindParams)
        throws UTLSystemException
    {
        // A null connection and a null bean class mean that getRows borrows a connection and the
        // result is a DBRow.
        return getSingleRow(null, tableName, sqlWhere, bindParams, null);
    }

    public static Object getSingleRow(Connection conn, String tableName, String sqlWhere, Vector bindParams)
        throws UTLSystemException
    {
        return getSingleRow(conn, tableName, sqlWhere, bindParams, null);
    }

    public static Object getSingleRow(String tableName, String sqlWhere, Vector bindParams, Class beanClass)
        throws UTLSystemException
    {
        return getSingleRow(null, tableName, sqlWhere, bindParams, beanClass);
    }

    /**
     * Runs getRows and allows at most one result. For the error message it rebuilds the select
     * text, without any order by, and inlines the bind values via explainStatement.
     */
    public static Object getSingleRow(Connection conn, String tableName, String sqlWhere, Vector bindParams, Class beanClass)
        throws UTLSystemException
    {
        Vector results = getRows(conn, tableName, sqlWhere, bindParams, beanClass);
        if(results.size() > 1)
        {
            throw new UTLSystemException("DAORow.getSingleRow(): " + results.size() + " entries returned for statement " +
                explainStatement(computeSelectSQLStatement(DBFactory.getTableDescriptor(tableName), sqlWhere), bindParams, null));
        }
        if(results.size() == 0)
        {
            return null;
        }
        return results.elementAt(0);
    }

    /**
     * Builds a readable diagnostic: first the exception message or a debug marker, then the SQL
     * with each '?' replaced from left to right by the next bind value's toString(). For example,
     * 'a = ? and b = ?' with values 5 and null yields 'a = 5 and b = null'. Values are not quoted,
     * surplus parameters are dropped, and surplus '?' are left in place.
     */
    public static String explainStatement(String sql, Vector bindParams, Exception e)
    {
        StringBuffer result = new StringBuffer("");
        if(e != null)
        {
            result.append(e.getMessage());
        }
        else
        {
            result.append("No execution error (debug)");
        }
        result.append("\n");
        StringBuffer finalSQL = new StringBuffer(sql);
        StringBuffer bindValue = new StringBuffer("");
        if(bindParams != null && !bindParams.isEmpty())
        {
            Iterator it = bindParams.iterator();
            while(it.hasNext())
            {
                DBBindParameter bp = (DBBindParameter)it.next();
                // The search starts from the beginning each time, and earlier '?' have already
                // been replaced. It therefore finds the next unfilled placeholder, unless a
                // substituted value itself contains '?'.
                int firstPoz = finalSQL.toString().indexOf('?');
                if(firstPoz != -1)
                {
                    finalSQL.replace(firstPoz, firstPoz + 1, bp.getValue() == null ? "null" : bp.getValue().toString());
                }
            }
        }
        result.append("\nOriginal SQL code is:\n\n").append(finalSQL);
        result.append("\n\n");
        return result.toString();
    }

    /**
     * Passes null for sqlOrderBy and for the bean class, so rows come back without ordering, as
     * DBRow objects.
     */
    public static Vector getRows(String tableName, String sqlWhere, Vector bindParams) throws UTLSystemException
    {
        return getRows(tableName, sqlWhere, null, bindParams, null);
    }

    /** Fetch all rows from the specified table, based on specified where clause and
     * bound parameters, ordered by the given order by clause.
     * @param tableName table whose rows are requested
     * @param sqlWhere sql where clause, without the 'where' word, or null to fetch all rows
     * @param sqlOrderBy sql order by clause, without the 'order by' words, or null for no ordering
     * @param bindParams parameters to be bound to '?' characters in sqlWhere
     * @return a vector of DBRow objects; if the vector is empty, not even 1 item was found.
     */
    public static Vector getRows(String tableName, String sqlWhere, String sqlOrderBy, Vector bindParams) throws UTLSystemException
    {
        return getRows(tableName, sqlWhere, sqlOrderBy, bindParams, null);
    }

    /**
     * The cast picks the Connection-first overload; an untyped null would match both the
     * Connection and the String-first five-argument signatures.
     */
    public static Vector getRows(String tableName, String sqlWhere, Vector bindParams, Class beanClass) throws UTLSystemException
    {
        return getRows((Connection)null, tableName, sqlWhere, bindParams, beanClass);
    }

    public static Vector getRows(Connection conn, String tableName, String sqlWhere, Vector bindParams, Class beanClass) throws UTLSystemException
    {
        return getRows(conn, tableName, sqlWhere, null, bindParams, beanClass);
    }

    public static Vector getRows(String tableName, String sqlWhere, String sqlOrderBy, Vector bindParams, Class beanClass) throws UTLSystemException
    {
        return getRows(null, tableName, sqlWhere, sqlOrderBy, bindParams, beanClass);
    }

    /**
     * Core read path: it borrows a connection only when none is given, prepares the select, binds
     * parameters, and maps each row to a bean when beanClass is set or to a DBRow otherwise. An
     * empty result yields an empty Vector, never null.
     */
    public static Vector getRows(Connection conn, String tableName, String sqlWhere, String sqlOrderBy, Vector bindParams, Class beanClass) throws UTLSystemException
    {
        IDBTableDescriptor dbtd = DBFactory.getTableDescriptor(tableName);
        // Records ownership so that the finally block releases only a connection this method
        // obtained; a connection passed by the caller stays open.
        boolean conn_created = false;
        if(conn == null)
        {
            conn = DBConnection.getConnection();
            conn_created = true;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        Vector result = new Vector();
        Map beanSetters = null;
        // Setter tables are cached per class name in the shared beanClasses map, so reflection
        // over getMethods runs once per bean class. When several public methods share a name, only
        // the one listed last is kept.
        if(beanClass != null)
        {
            beanSetters = (Map)beanClasses.get(beanClass.getName());
            if(beanSetters == null)
            {
                beanSetters = new Hashtable();
                Method[] allMethods = beanClass.getMethods();
                for(int i=0; i<allMethods.length; i++)
                {
                    beanSetters.put(allMethods[i].getName(), allMethods[i]);
                }
                beanClasses.put(beanClass.getName(), beanSetters);
            }
        }
        String stm = null;
        try
        {
            stm = computeSelectSQLStatement(dbtd, sqlWhere);
            // The order by text is appended verbatim after the where clause built by
            // computeSelectSQLStatement.
            if(sqlOrderBy != null)
            {
                stm += " order by " + sqlOrderBy;
            }
            Log.getInstance().log(Log.FINEST, "execute sql " + stm);
            ps = conn.prepareStatement(stm);
            // Bind values must follow the order of the '?' in sqlWhere, because the where text is
            // used exactly as given.
            DBHelper.bindParametersToPS(ps, bindParams);
            rs = ps.executeQuery();
            while(rs.next())
            {
                Object bean = null;
                if(beanClass != null)
                {
                    bean = createRowFromResultset(rs, dbtd, beanClass, beanSetters);
                }
                else
                {
                    bean = createRowFromResultset(rs, dbtd);
                }
                result.add(bean);
            }
        }
        catch (SQLException ex)
        {
            // The message includes the SQL with values inlined, and the SQLException is kept as
            // the cause.
            throw new UTLSystemException("DAORow.getRows(): " +
                "SQL exception for sql code\n" + explainStatement(stm, bindParams, null), ex);
        }
        finally
        {
            // Close failures are ignored. This includes the NullPointerException raised when
            // preparing or executing failed before rs or ps was assigned.
            try{rs.close();} catch(Exception ex){}
            try{ps.close();} catch(Exception ex){}
            if(conn_created)
            {
                DBConnection.releaseConnection(conn);
            }
        }
        return result;
    }

    /**
     * Runs the update on a borrowed connection. DBConnection.releaseConnection commits the work if
     * the connection was not in auto-commit mode.
     */
    public static int dbUpdate(Object row, String tableName) throws UTLSystemException, UTLBusinessException
    {
        Connection conn = DBConnection.getConnection();
        try
        {
            return dbUpdate(conn, row, tableName);
        }
        finally
        {
            DBConnection.releaseConnection(conn);
        }
    }

    /**
     * Builds the update from the bean's getters and runs it on the caller's connection, returning
     * the affected row count reported by DBHelper.
     */
    public static int dbUpdate(Connection conn, Object row, String tableName) throws UTLSystemException, UTLBusinessException
    {
        Vector bindParams = new Vector();
        String sql = computeUpdateSQLString(row, tableName, bindParams);
        return DBHelper.executeUpdateStatement(conn, sql, bindParams);
    }

    /**
     * Works like the bean variant, but the columns and values come from the DBRow's own value map
     * and table descriptor.
     */
    public static int dbUpdate(Connection conn, DBRow row) throws UTLSystemException, UTLBusinessException
    {
        Vector bindParams = new Vector();
        String sql = computeUpdateSQLString(row, bindParams);
        return DBHelper.executeUpdateStatement(conn, sql, bindParams);
    }

    /**
     * Deletes by numeric primary key through the DBHelper overload that takes no connection. A
     * delete that removes zero rows is treated as an error.
     */
    public static void dbRemove(long pkValue, String tableName) throws UTLSystemException, UTLBusinessException
    {
        IDBTableDescriptor dbtd = DBFactory.getTableDescriptor(tableName);
        if(dbtd.getPkColumnName() == null)
        {
            throw new UTLSystemException("DAORow.dbRemove(): Table " + tableName + " has no primary key associated.");
        }
        Vector bindParams = new Vector();
        String stm = "delete from " + dbtd.getTableName() + " where " + dbtd.getPkColumnName() + " = ?";
        bindParams.add(new DBBindParameter(new Long(pkValue), DBColumnDescriptor.TYPE_LONG));
        int rowsDeleted = DBHelper.executeUpdateStatement(stm, bindParams);
        if(rowsDeleted == 0)
        {
            throw new UTLSystemException("DAORow.dbRemove(): No rows removed but no exception was thrown either.");
        }
    }

    /** Computes SQL code for updating a table, with data from an object - rows
     * not present in object, or having a different type, are ignored.
     * @param rowObject object whose values will be set in DB
     * @param tableName table to update - must have a PK column
     * @param bindParams we put in bindParams vector, if not null, objects that must be bound
     * for obtaining the below returned sql String; so caller MUST bind the parameters to 
     * prepared statement in same order as they appear in bindParams
     * @retrun SQL code that should be executed using PreparedStatement
     */
    private static String computeUpdateSQLString(Object rowObject, String tableName, Vector bindParams) throws UTLSystemException
    {
        // Generates 'update T set c1 = ?,c2 = ? where pk = ?' by calling get<Column>() on the bean
        // for each descriptor column. Columns whose getter is missing or throws are logged and
        // left out. Bind values are added in the same order, with the PK value last.
        IDBTableDescriptor dbtd = DBFactory.getTableDescriptor(tableName);
        if(dbtd.getPkColumnName() == null)
        {
            throw new UTLSystemException("DAORowcomputeUpdateSQLString(): Table " + tableName + " has no primary key associated.");
        }
        StringBuffer sql = new StringBuffer();
        if(bindParams == null)
        {
            bindParams = new Vector();
        }
        sql.append("update ").append(tableName).append(" set ");
        Map tableColumns = dbtd.getColumns();
        Iterator it = tableColumns.keySet().iterator();
        String comma = "";
        // Lower-cased so that the equality test below matches the lower-cased column names.
        String pkColumnName = dbtd.getPkColumnName().toLowerCase();
        // A value of -1 means no PK was found. It stays -1 when the bean has no PK getter or the
        // getter returns null, and a getter that returns -1 is treated the same way.
        Long pkColumnValue = new Long(-1);
        while(it.hasNext())
        {
            String column = (String)it.next();
            column = column.toLowerCase();
            // Capitalises only the first letter of the lower-cased name, matching
            // DBColumnDescriptor's naming; for example, ORDER_DATE becomes getOrder_date.
            String methAccessor = "get" + column.substring(0,1).toUpperCase() + column.substring(1);
            Class methReturnCl = null;
            Object methReturnValue = null;
            try
            {
                methReturnCl = rowObject.getClass().getMethod(methAccessor, null).getReturnType();
                methReturnValue = rowObject.getClass().getMethod(methAccessor, null).invoke(rowObject, null);
                if(pkColumnName.equals(column))
                {
                    // A PK value that is not a Number throws ClassCastException here. The catch
                    // then skips the column and leaves the -1 marker in place.
                    pkColumnValue = methReturnValue == null ? new Long(-1) : new Long(((Number)methReturnValue).longValue());
                }
            }
            catch(Exception ex)
            {
                Log.getInstance().log(Log.FINEST, "computeInsertSQLString.dbInsert(): method " + methAccessor +
                    " of object " + rowObject.toString() + " threw an exception, the column will be ignored.", ex);
                continue;
            }
            // When the bean has a getter for the PK column, that column is also set, to its
            // current value.
            sql.append(comma).append(column).append(" = ?");
            // The SQL type comes from the getter's declared return type rather than from the
            // runtime value, so null values still get a type.
            int parameterType = getDBTypeForClass(methReturnCl);
            bindParams.add(new DBBindParameter(methReturnValue, parameterType));
            comma = ",";
        }
        sql.append(" where " + pkColumnName + " = ?");
        if(pkColumnValue.longValue() == -1)
        {
            throw new UTLSystemException("DAORow.computeUpdateSQLString(): bean to be updated " +
                "has no attribute coresponding to its table PK.\nBean type is " + rowObject.getClass() +
                ", table name is " + tableName + ", PK column is " + pkColumnName);
        }
        // Added last so that it lines up with the trailing '?' of the where clause.
        bindParams.add(new DBBindParameter(pkColumnValue, DBColumnDescriptor.TYPE_LONG));
        return sql.toString();
    }

    /**
     * For a DBRow, every column in the row's value map is set, in map iteration order. The row's
     * PK value then binds the where clause, and a null or -1 PK is rejected.
     */
    private static String computeUpdateSQLString(DBRow row, Vector bindParams) throws UTLSystemException
    {
        if(row.getTableDescriptor().getPkColumnName() == null)
        {
            throw new UTLSystemException("DAORow.computeUpdateSQLString(): Table " +
                row.getTableDescriptor().getTableName() + " has no primary key associated, " +
                    "so it could't be updated.");
        }
        if(bindParams == null)
        {
            bindParams = new Vector();
        }
        StringBuffer sql = new StringBuffer();
        sql.append("update ").append(row.getTableDescriptor().getTableName()).append(" set ");
        String comma = "";
        Iterator it = row.getRowValuesMap().keySet().iterator();
        while(it.hasNext())
        {
            String column = (String)it.next();
            sql.append(comma);
            sql.append(column).append(" = ");
            sql.append(" ? ");
            comma = ",";
            // Each value carries the row's own type for its column, which keeps bind order equal
            // to placeholder order.
            bindParams.add(new DBBindParameter(row.getValue(column), row.getType(column)));
        }
        //we got updated attributes - now set the values in where clause
        String pkColumn = row.getTableDescriptor().getPkColumnName();
        sql.append(" where " + pkColumn + " = ?");
        Long value = row.getLongObject(pkColumn);
        if((value == null) || value.longValue() == -1)
        {
            throw new UTLSystemException("DAORow.computeUpdateSQLString(): " +
                "PK Column " + pkColumn +
                " in table " + row.getTableDescriptor().getTableName() + 
                " of the DBRow you want updated has an invalid value.");
        }
        bindParams.add(new DBBindParameter(value, DBColumnDescriptor.TYPE_LONG));
        return sql.toString();
    }

    /**
     * Maps a Java class to a column type constant by class name. int and long and their wrappers
     * map to LONG, double and Double map to DOUBLE, the three date classes map to DATE, and byte[]
     * (runtime name '[B') maps to BYTES. Every other class, for example float or BigDecimal, falls
     * back to STRING.
     */
    public static int getDBTypeForClass(Class cl)
    {
        int DBType = DBColumnDescriptor.TYPE_STRING;
        if(cl.getName().equals("java.lang.Long") || cl.getName().equals("java.lang.Integer")
                || cl.getName().equals("int") || cl.getName().equals("long"))
        {
            DBType = DBColumnDescriptor.TYPE_LONG;
        }
        else if(cl.getName().equals("java.lang.Double") || cl.getName().equals("double"))
        {
            DBType = DBColumnDescriptor.TYPE_DOUBLE;
        }
        else if(cl.getName().equals("java.sql.Timestamp") || cl.getName().equals("java.sql.Date") || cl.getName().equals("java.util.Date"))
        {
            DBType = DBColumnDescriptor.TYPE_DATE;
        }
        else if(cl.getName().equals("[B"))
        {
            DBType = DBColumnDescriptor.TYPE_BYTES;
        }
        return DBType;
    }

    /**
     * Lists columns by the descriptor's column names, not by the map keys, and appends sqlWhere
     * verbatim after 'where'. Column order follows map iteration, which is harmless because rows
     * are read back by column name.
     */
    private static String computeSelectSQLStatement(IDBTableDescriptor dbtd, String sqlWhere)
    {
        String sql = "select ";
        Map tableColumns = dbtd.getColumns();
        Iterator it = tableColumns.keySet().iterator();
        String comma = "";
        while(it.hasNext())
        {
            String column = (String)it.next();
            DBColumnDescriptor dbcd = (DBColumnDescriptor)tableColumns.get(column);
            sql += comma + dbcd.getColumnName();
            comma = ", ";
        }
        sql += " from " + dbtd.getTableName();
        if(sqlWhere != null)
        {
            sql += " where " + sqlWhere ;
        }
        return sql;
    }

    /**
     * Fills a DBRow with every descriptor column, choosing the ResultSet getter by column type.
     * wasNull is checked right after each read because getLong and getDouble return 0 for SQL
     * NULL, which would otherwise be stored as a real 0.
     */
    private static DBRow createRowFromResultset(ResultSet rs, IDBTableDescriptor dbtd) throws UTLSystemException
    {
        DBRow row = new DBRow(dbtd.getTableName());
        Map tableColumns = dbtd.getColumns();
        Iterator it = tableColumns.keySet().iterator();
        while(it.hasNext())
        {
            String columnName = (String)it.next();
            DBColumnDescriptor dbcd = (DBColumnDescriptor)tableColumns.get(columnName);
            try
            {
                // A type outside the five constants would store nothing, but the
                // DBColumnDescriptor constructor rejects such types.
                switch(dbcd.getColumnType())
                {
                    case DBColumnDescriptor.TYPE_STRING:
                        String stringValue = rs.getString(dbcd.getColumnName());
                        if(rs.wasNull())
                        {
                            stringValue = null;
                        }
                        row.setString(dbcd.getColumnName(), stringValue);
                        break;

                    case DBColumnDescriptor.TYPE_LONG:
                        Long longValue = new Long(rs.getLong(dbcd.getColumnName()));
                        if(rs.wasNull())
                        {
                            longValue = null;
                        }
                        row.setLong(dbcd.getColumnName(), longValue);
                        break;

                    case DBColumnDescriptor.TYPE_DOUBLE:
                        Double doubleValue = new Double(rs.getDouble(dbcd.getColumnName()));
                        if(rs.wasNull())
                        {
                            doubleValue = null;
                        }
                        row.setDouble(dbcd.getColumnName(), doubleValue);
                        break;

                    case DBColumnDescriptor.TYPE_DATE:
                        Timestamp dateValue = rs.getTimestamp(dbcd.getColumnName());
                        if(rs.wasNull())
                        {
                            dateValue = null;
                        }
                        row.setTimestamp(dbcd.getColumnName(), dateValue);
                        break;

                    case DBColumnDescriptor.TYPE_BYTES:
                        byte[] bytesValue = rs.getBytes(dbcd.getColumnName());
                        if(rs.wasNull())
                        {
                            bytesValue = null;
                        }
                        row.setBytes(dbcd.getColumnName(), bytesValue);
                        break;
                }
            }
            catch(SQLException ex)
            {
                throw new UTLSystemException("DAORow.createRowFromResultset(): sql exception. " +
                    "Table is " + dbtd.getTableName() + " offending column is " + columnName +
                    " column type is " + dbcd.getColumnType(), ex);
            }
        }
        return row;
    }

    /**
     * Creates the bean through its public no-arg constructor and calls set<Column> for each
     * descriptor column whose setter exists in beanSetters. Columns without a setter are skipped,
     * but it is an error if the bean and the table share no pair at all.
     */
    private static Object createRowFromResultset(ResultSet rs, IDBTableDescriptor dbtd, Class beanClass, Map beanSetters) throws UTLSystemException
    {
        Object bean = null;
        try
        {
            bean = beanClass.newInstance();
        }
        catch (Exception ex)
        {
            throw new UTLSystemException("DAORow.createRowFromResultset(): cannot create empty bean " +
                "of class " + beanClass.getName(), ex);
        }
        Map tableColumns = dbtd.getColumns();
        boolean matchFound = false;
        Iterator it = tableColumns.keySet().iterator();
        while(it.hasNext())
        {
            String columnName = (String)it.next();
            DBColumnDescriptor dbcd = (DBColumnDescriptor)tableColumns.get(columnName);
            String setterName = dbcd.getBeanSetterName();
            // Setter names come from DBColumnDescriptor; for example, column ORDER_DATE looks up
            // setOrder_date, and the method name must match exactly, including case.
            Method setterMethod = (Method)beanSetters.get(setterName);
            if(setterMethod != null)
            {
                matchFound = true;
            }
            else
            {
                continue;
            }
            //the setter method takes ONLY 1 arg
            Object[] setterArgs = new Object[1];
            try
            {
                switch(dbcd.getColumnType())
                {
                    case DBColumnDescriptor.TYPE_STRING:
                        setterArgs[0] = rs.getString(dbcd.getColumnName());
                        break;

                    case DBColumnDescriptor.TYPE_LONG:
                            setterArgs[0] = new Long(rs.getLong(dbcd.getColumnName()));
                        break;

                    case DBColumnDescriptor.TYPE_DOUBLE:
                        setterArgs[0] = new Double(rs.getDouble(dbcd.getColumnName()));
                        break;

                    case DBColumnDescriptor.TYPE_DATE:
                        setterArgs[0] = rs.getTimestamp(dbcd.getColumnName());
                        break;

                    case DBColumnDescriptor.TYPE_BYTES:
                        setterArgs[0] = rs.getBytes(dbcd.getColumnName());
                        break;

                }
                //check for last read value to trap null values
                if(rs.wasNull())
                {
                    setterArgs[0] = null;
                }
            }
            catch(SQLException ex)
            {
                throw new UTLSystemException("DAORow.createRowFromResultset(): sql exception. " +
                    "Table is " + dbtd.getTableName() + " offending column is " + columnName +
                    " column type is " + dbcd.getColumnType(), ex);
            }
            // Only the first parameter type is checked. Values are read as Long, Double,
            // Timestamp, String or byte[] and are adapted only for int/Integer and java.sql.Date
            // setters, so any other mismatch surfaces as an invoke failure.
            String setterParamClassName = setterMethod.getParameterTypes()[0].getName();
            if((setterParamClassName.equals("int") || setterParamClassName.equals("java.lang.Integer")) && setterArgs[0] != null)
            {
                // Converts through the decimal string; for example, Long 42 becomes Integer 42. A
                // value outside the int range makes Integer.valueOf throw NumberFormatException,
                // which is not wrapped.
                setterArgs[0] = Integer.valueOf(setterArgs[0].toString());
            }
			//timestamps read from db must be converted before being set on a java.sql.Date setter
            if(setterParamClassName.equals("java.sql.Date") && setterArgs[0] != null)
            {
				// Keeps the millisecond instant. java.util.Date setters need no conversion because
				// Timestamp is a subclass of it.
				setterArgs[0] = new Date(((java.util.Date)setterArgs[0]).getTime());
            }
            try
            {
                // A null value for a primitive parameter, such as a long setter on a NULL column,
                // makes invoke throw; that failure is reported by the exception below.
                setterMethod.invoke(bean, setterArgs);
            }
            catch(Exception ex)
            {
                throw new UTLSystemException("DAORow.createRowFromResultset(): cannot invoke setter " + setterName +
                    " on bean " + beanClass.getName() + " though the method exists.", ex);
            }
        }

        if(!matchFound)
        {
            throw new UTLSystemException("DAORow.createRowFromResultset(): no setter matches no column between " +
                "bean " + beanClass.getName() + " and table " + dbtd.getTableName());
        }
        return bean;
    }

    /**
     * Borrows a connection, deletes, and releases it; the release commits the work when
     * auto-commit is off.
     */
    public static int deleteRows(String tableName, String whereColumn, String[] columnValue) throws UTLSystemException, UTLBusinessException
    {
        Connection conn = DBConnection.getConnection();
        try
        {
            return deleteRows(conn, tableName, whereColumn, columnValue);
        }
        finally
        {
            DBConnection.releaseConnection(conn);
        }
    }

    /**
     * Builds 'delete from T where col in (?, ?, ...)' with one string-typed parameter per value;
     * for example, two values give 'in (?, ?)'. When whereColumn is null, or the array is null or
     * empty, no where clause is added, so every row of the table is deleted and the bind
     * parameters are null.
     */
    public static int deleteRows(Connection conn, String tableName, String whereColumn, String[] columnValue) throws UTLSystemException, UTLBusinessException
    {
        StringBuffer sql = new StringBuffer("delete from ");
        Vector bindParams = null;
        sql.append(tableName);
        if(whereColumn != null && columnValue != null && columnValue.length > 0)
        {
            bindParams = new Vector();
            sql.append(" where ").append(whereColumn);
            sql.append(" in (?");
            bindParams.add(new DBBindParameter(columnValue[0], DBColumnDescriptor.TYPE_STRING));
            for(int i=1; i<columnValue.length; i++)
            {
                sql.append(", ?");
                bindParams.add(new DBBindParameter(columnValue[i], DBColumnDescriptor.TYPE_STRING));
            }
            sql.append(")");
        }
        return DBHelper.executeUpdateStatement(conn, sql.toString(), bindParams);
    }

    /**
     * The insert logic lives in the implementation returned by DBFactory.getIInsertDAORow(). This
     * wrapper only supplies and releases the connection and passes on the implementation's result.
     */
    public static Long dbInsert(Object row, String tableName) throws UTLSystemException, UTLBusinessException
    {
        Connection conn = DBConnection.getConnection();
        try
        {
            return DBFactory.getIInsertDAORow().dbInsert(conn, row, tableName);
        }
        finally
        {
            DBConnection.releaseConnection(conn);
        }
    }

    public static Long dbInsert(DBRow row) throws UTLSystemException, UTLBusinessException
    {
        Connection conn = DBConnection.getConnection();
        try
        {
            return DBFactory.getIInsertDAORow().dbInsert(conn, row);
        }
        finally
        {
            DBConnection.releaseConnection(conn);
        }
    }

    /**
     * Runs on the caller's connection, leaving commit and release to the caller.
     */
    public static Long dbInsert(Connection conn, DBRow row) throws UTLSystemException, UTLBusinessException
    {
        return DBFactory.getIInsertDAORow().dbInsert(conn, row);
    }

    public static Long dbInsert(Connection conn, Object row, String tableName) throws UTLSystemException, UTLBusinessException
    {
        return DBFactory.getIInsertDAORow().dbInsert(conn, row, tableName);
    }

	/**
	 * Prints the runtime class name of a byte array, which is the same name getDBTypeForClass
	 * tests for BYTES.
	 */
	public static void main(String[] args)
	{
		byte[] b = new byte[1];
		System.out.println(b.getClass().getName());
	}
}
