package ro.dalviro.utils.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/**
 * Folositor pentru lucrul cu baza de date.
 * Ofera metode de lucru cu AGF
 */
public class DBHelper
{

    public static final String AGF_COUNT = "count";

    public static final String AGF_SUM = "sum";

    public static final String AGF_AVG = "avg";

    public static final String AGF_MIN = "min";

    public static final String AGF_MAX = "max";

    public static final String AGF_STDDEV = "stddev";

    /**
     * Get the agregate value ( count, min, max, dev, avg ) for a given SQL statement.
     * Result MUST be number.
     * @param sqlStatement input
     * @param columnName go request this column name.
     * @return number as double
     * @throws UTLSystemException
     */
    public static double getAgregateSQLStatement (String sqlStatement, String columnName)
        throws UTLSystemException
    {
        // The connection is released in finally on every path, including when no row comes back or
        // the query fails.
        Connection con = DBConnection.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            Log.getInstance().log(Log.FINEST, "execute sql " + sqlStatement);
            ps = con.prepareStatement(sqlStatement);
            rs = ps.executeQuery();
            // An empty result set is treated as an error rather than as 0.
            if (!rs.next())
                throw new UTLSystemException("DBHelper.getAgregateSQLStatement(): it haven't been returned values for "
                    + sqlStatement);
            // getDouble reads a SQL NULL, for example a sum over no rows, as 0.0.
            return rs.getDouble(columnName);
        }
        catch (SQLException e)
        {
            throw new UTLSystemException("DBHelper.getAgregateSQLStatement() exception. Statement is\n " + sqlStatement
                + "\nreturn column is column: agregateColumnName.", e);
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            try
            {
                if (ps != null) ps.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            DBConnection.releaseConnection(con);
        }
    }

    /**
     * Executes an update statement on the given connection, without commit.
     *
     * @param con connection to be used
     * @param sqlStatement the sql statement to be executed
     * @param parameters  vector of DBBindParameter that are to be bound
     * @return number of affected rows
     * @throws UTLSystemException general exception
     * @throws UTLBusinessException duplicate record exception
     */
    public static int executeUpdateStatement (Connection con, String sqlStatement, Vector parameters)
        throws UTLSystemException, UTLBusinessException
    {
        // This overload neither commits nor releases con, so the caller owns both the connection
        // and the transaction.
        Log.getInstance().log(Log.FINEST, "execute sql " + sqlStatement);
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement(sqlStatement);
            bindParametersToPS(ps, parameters);
            return ps.executeUpdate();
        }
        catch (SQLException e)
        {
            // Oracle's error code 1, or the standard SQL state 23505, is reported as a
            // unique-constraint violation. Every other SQL error becomes a system exception.
            if (e.getErrorCode() == 1 || "23505".equals(e.getSQLState()))
                throw new UTLBusinessException("exception.UTLBusinessException.ViolatedUniqueConstraint", e.getMessage());
            throw new UTLSystemException("DBHelper.executeUpdateStatement() exception on: \n"
                + DAORow.explainStatement(sqlStatement, parameters, e));
        }
        finally
        {
            try
            {
                if (ps != null) ps.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
        }
    }

    /**
      *
      * @param sqlStatement   example: delete from emp where id=?
      * @param parameters  vector of DBBindParameter that are to be bound
      * @return number of affected rows
      * @throws UTLSystemException general exception
      * @throws UTLBusinessException duplicate record exception
      */
    public static int executeUpdateStatement (String sqlStatement, Vector parameters)
    throws UTLSystemException, UTLBusinessException
    {
        // The commit runs only after a successful update, and the connection is released in
        // finally either way.
        Connection con = DBConnection.getConnection();
        try
        {
            int result = executeUpdateStatement(con, sqlStatement, parameters);
            try
            {
                con.commit();
            }
            catch (SQLException e)
            {
                throw new UTLSystemException("DBHelper.executeUpdateStatement(): exception on commit for\n"
                    + DAORow.explainStatement(sqlStatement, parameters, e));
            }
            return result;
        }
        finally
        {
            DBConnection.releaseConnection(con);
        }
    }

    /**
     * Method that will give the next id for the sequence given.
     * use db connection from connection
     *
     * @param con the connection to the database
     * @param sequenceName sequenceName
     *
     * @return value of the sequence or null
     *
     * @throws UTLSystemException in case of exception
     */
    public static Long getNextVal (Connection con, String sequenceName) throws UTLSystemException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // sequenceName is concatenated into the SQL instead of being bound, so it must be a
            // plain sequence identifier. "nextval from dual" is Oracle sequence syntax.
            ps = con.prepareStatement("select " + sequenceName + ".nextval from dual");
            rs = ps.executeQuery();
            if (rs.next())
            {
                return new Long(rs.getLong(1));
            }
            // A query with no row gives null. con is left open for the caller.
            return null;
        }
        catch (SQLException e)
        {
            throw new UTLSystemException("DBHelper.getNextVal SQL exception on sequence " + sequenceName, e);
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            try
            {
                if (ps != null) ps.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
        }
    }

    /**
     * binds parameters to the prepared statement
     *
     * @param ps prepared statament
     * @param parameters vector of DBBindParameter
     *
     * @throws SQLException in case of exception
     */
    static void bindParametersToPS (PreparedStatement ps, Vector parameters) throws SQLException
    {
        // A null vector binds nothing, so the statement must then have no placeholders.
        if (parameters == null) return;

        // JDBC parameter indexes start at 1, and the entries bind in vector order, one placeholder
        // each.
        int index = 1;
        Iterator it = parameters.iterator();
        while (it.hasNext())
        {
            DBBindParameter param = (DBBindParameter) it.next();
            // The type codes are DBColumnDescriptor's, the same codes DBRow checks. An unknown code
            // binds nothing but still advances the index.
            switch (param.getType())
            {
                case DBColumnDescriptor.TYPE_STRING:
                    String string = (String) param.getValue();
                    if (string == null)
                    {
                        ps.setNull(index, java.sql.Types.VARCHAR);
                    } else
                    {
                        ps.setString(index, string);
                    }
                    break;

                case DBColumnDescriptor.TYPE_LONG:
                    if (param.getValue() == null)
                    {
                        ps.setNull(index, java.sql.Types.INTEGER);
                    } else
                    {
                        // The value goes through toString, so a Long, an Integer or the string
                        // "42" all bind as 42L. A value like "4.2" throws NumberFormatException.
                        ps.setLong(index, Long.parseLong(param.getValue().toString()));
                    }
                    break;

                case DBColumnDescriptor.TYPE_DOUBLE:
                    // The value must be a Double or null; any other Number type causes a
                    // ClassCastException.
                    Double dbl = (Double) param.getValue();
                    if (dbl == null)
                    {
                        ps.setNull(index, java.sql.Types.DOUBLE);
                    } else
                    {
                        ps.setDouble(index, dbl.doubleValue());
                    }
                    break;

                case DBColumnDescriptor.TYPE_DATE:
                    Timestamp ts;
                    // A Timestamp is also a java.util.Date, so it takes this branch as well. A
                    // null value fails instanceof and reaches the cast below, which then binds SQL
                    // NULL.
                    if (param.getValue() instanceof Date)
                    {
                        // ca sa tratez si Date, nu numai TimeStamp
                        ts = new Timestamp(((Date)param.getValue()).getTime());
                    }
                    else
                    {
                        ts = (Timestamp) param.getValue();
                    }
                    if (ts == null)
                    {
                        ps.setNull(index, java.sql.Types.TIMESTAMP);
                    } else
                    {
                        ps.setTimestamp(index, ts);
                    }
                    break;
                case DBColumnDescriptor.TYPE_BYTES:
                    byte[] bytes = (byte[]) param.getValue();
                    if (bytes == null)
                    {
                        // A null byte array is bound as a VARCHAR null.
                        ps.setNull(index, java.sql.Types.VARCHAR);
                    } else
                    {
                        InputStream is = new ByteArrayInputStream(bytes);
                        ps.setBinaryStream(index, is, bytes.length);
                        
                        try
                        {
                            // Closing a ByteArrayInputStream has no effect, so the driver can
                            // still read the bytes when the statement runs.
                            is.close();
                        }
                        catch (IOException e)
                        {
                            Log.getInstance().log(Log.SEVERE, e.getMessage());
                        }
                    }                
                    break;
            }

            index++;
        }
    }

    /**
     * It is the getAGF with count
     * @param tableName table to work on
     * @param filter the string where filter for the database, in the format that it must be plugged in the select where.
     * @param filterBindParameters the parameters that will sudtituite the "?" from the filter string in format they are in filter, can be null
     * @return the number of records.
     * @throws UTLSystemException
     */
    public static long getCount (String tableName, String filter, Vector filterBindParameters) throws UTLSystemException
    {
        // The count arrives as a string and is parsed here, for example "17" becomes 17L.
        return Long.parseLong(getAGF(AGF_COUNT, "*", tableName, filter, filterBindParameters));
    }

    /**
     * Get the AGF value on a column for a tableName based on the filter set.
     * @param aggregateFunction the name of the AGF that should be applied on the specified column.
     * @param columnName Column name to be used. Can not be null or empty.
     * @param tableName table to be used
     * @param filter the string where filter for the database, in the format that it must be plugged in the select where.
     * @param filterBindParameters the parameters that will sudtituite the "?" from the filter string in format they are in filter, can be null
     * @return value of the aggregate column for a given select.
     * @throws UTLSystemException
     */
    public static String getAGF (String aggregateFunction, String columnName, String tableName, String filter, Vector filterBindParameters)
        throws UTLSystemException
    {
        // Function, column, table and filter are concatenated verbatim, and only
        // filterBindParameters are bound. For example, ("sum", "SAL", "EMP", "DEPT=?") gives
        // "select sum (SAL) from EMP where DEPT=?".
        StringBuffer sql = new StringBuffer("select ");
        if (aggregateFunction == null || aggregateFunction.equals("")) throw new UTLSystemException(
            "DBHelper.getAGF: Aggregate function nu poate fi null.");
        sql.append(aggregateFunction);
        if (columnName == null || columnName.equals("")) throw new UTLSystemException("DBHelper.getAGF: Column name nu poate fi null.");
        sql.append(" (").append(columnName).append(") from ");
        if (tableName == null || tableName.equals("")) throw new UTLSystemException("DBHelper.getAGF: Table name nu poate fi null.");
        sql.append(tableName);
        // A null or empty filter adds no where clause, so the aggregate covers the whole table.
        if (filter != null && !filter.equals(""))
        {
            sql.append(" where ");
            sql.append(filter);
        }
        Connection con = DBConnection.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = con.prepareStatement(sql.toString());
            if (filterBindParameters != null && filterBindParameters.size() > 0)
            {
                bindParametersToPS(ps, filterBindParameters);
            }
            rs = ps.executeQuery();
            if (!rs.next())
                throw new UTLSystemException("DBHelper.getAGF: unknown error, the select returned 0 records.");
            // The value is returned as a string so callers can parse it per function. A SQL NULL,
            // such as max over no matching rows, comes back as null.
            return rs.getString(1);
        }
        catch (SQLException e)        
        {
            throw new UTLSystemException("DBHelper.getAGF SQL exception on \n" + DAORow.explainStatement(sql.toString(), filterBindParameters, e));
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
            }
            catch (Exception e)
            {
            	Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            try
            {
                if (ps != null) ps.close();
            }
            catch (Exception e)
            {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            DBConnection.releaseConnection(con);
        }
    }


}
