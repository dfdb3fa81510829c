package ro.dalviro.utils.db;

import java.util.Map;

/**
 * this interface defines the common methods of a DBTableDescriptor class. (OracleDBTableDescriptor, MSSQLDBTableDescriptor, etc)
 */
public interface IDBTableDescriptor
{
    /**
     * returns column descriptor for the specified columnName
     *
     * @param columnName column name
     * @return the column descriptor or null if not found
     */
    public DBColumnDescriptor getColumnDescriptor (String columnName);

    /**
     * Returns the column name of the primary key column or null if it can not be found
     *
     * @return column name or null
     */
    public String getPkColumnName ();

    /**
     * @return table name
     */
    public String getTableName ();

    /**
     * Returns the columns of the table.
     */
    public Map getColumns ();

}
