package ro.dalviro.utils.db;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import ro.dalviro.utils.exceptions.UTLSystemException;

/**
 * A class to represent generic row in DB.
 * The default of a missing number is -1.
 */
public class DBRow
{

    // if true each method will check strictly the type
    private static boolean DEBUG_CHECK = true;

    /**
     * getLong returns this for an unset column, so a stored -1 and a missing value look the same.
     */
    private static final long DEFAULT_NULL_LONG = -1;

    /**
     * the table descriptor
     */
    private IDBTableDescriptor tableDescriptor = null;

    /**
     * the row values, keyed by upper case column name
     */
    private Map rowValuesMap;

    /**
     * The constructor in which you start the table name to be used as a resourc.
     *
     * @param tableName the table name
     */
    public DBRow (String tableName) throws UTLSystemException
    {
        super();
        // Every row of a table shares the cached descriptor, and an unsupported databaseServer
        // makes this constructor throw.
        tableDescriptor = DBFactory.getTableDescriptor(tableName);
        rowValuesMap = new HashMap();
    }

    public IDBTableDescriptor getTableDescriptor ()
    {
        return tableDescriptor;
    }

    public Map getRowValuesMap ()
    {
        // The live map is returned, and puts made through it bypass the type checks and
        // upper-casing.
        return rowValuesMap;
    }

    // getter-e + setter-e

    /**
     * Get the value
     * @param columnName the column name (value are not case sensitive)
     * @return the value in the right type according to the column type or null if not set.
     */
    public Object getValue (String columnName)
    {
        // Keys are upper-cased on every access. This lookup does not check that the column exists.
        String upper = columnName.toUpperCase();
        return rowValuesMap.get(upper);
    }

    /**
     * Remove a value specified by the column name, do not validate the column
     * @param columnName the column name
     */
    private void removeValue (String columnName)
    {
        rowValuesMap.remove(columnName.toUpperCase());
    }

    /**
     * Put the value, do not validate the column
     * @param columnName
     * @param value
     */
    private void putValue (String columnName, Object value)
    {
        rowValuesMap.put(columnName.toUpperCase(), value);
    }

    /**
     * Get the string value of the column according with the db data.
     * @param columnName
     * @return
     * @throws UTLSystemException
     */
    private String getStringValue (String columnName)  throws UTLSystemException
    {
        // A byte[] column has no case here and yields null. A date renders as yyyy-mm-dd
        // hh:mm:ss.fffffffff.
        DBColumnDescriptor cd = getCD(columnName);
        String returnVal = null;
        switch (cd.getColumnType())
        {
            case DBColumnDescriptor.TYPE_STRING:
                returnVal = getString(columnName);
                break;
            case DBColumnDescriptor.TYPE_DATE:
                Timestamp ts = getTimestamp(columnName);
                if (ts != null) returnVal = ts.toString();
                break;
            case DBColumnDescriptor.TYPE_LONG:
               Long l = getLongObject(columnName);
               if (l != null) returnVal = l.toString();
                break;
            case DBColumnDescriptor.TYPE_DOUBLE:
                Double d = getDouble(columnName);
                if (d != null) returnVal = d.toString();
                break;
        }
        return returnVal;
    }

    /**
     * Get the column type for this column name (DBColumnDescriptor.TYPE_STRING...)
     * @param columnName the column name
     * @return value of the type, example DBColumnDescriptor.TYPE_STRING
     */
    public int getType (String columnName) throws UTLSystemException
    {
        DBColumnDescriptor cd = getCD(columnName);
        return cd.getColumnType();
    }

    /**
     * get string value for a specified column of the row
     * @param columnName (value are not case sensitive)
     * @return get the value or null
     */
    public String getString (String columnName) throws UTLSystemException
    {
        // The type check, and with it the column existence check, runs only while DEBUG_CHECK is
        // true.
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_STRING);
        return (String) getValue(columnName);
    }

    /**
     * get Double value for a specified column of the row
     * @param columnName (value are not case sensitive)
     * @return get the value or null
     */
    public Double getDouble (String columnName) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_DOUBLE);
        return (Double) getValue(columnName);
    }

    /**
     * get Long value for a specified column of the row
     * @param columnName (value are not case sensitive)
     * @return get the value or null
     */
    public Long getLongObject (String columnName) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_LONG);
        return (Long) getValue(columnName);
    }

    public long getLong (String columnName) throws UTLSystemException
    {
        Long l = getLongObject(columnName);
        // An unset or removed column gives -1 instead of null.
        if (l == null) return DEFAULT_NULL_LONG;
        return l.longValue();
    }

    /**
     * get Timestamp value for a specified column of the row
     * @param columnName (value are not case sensitive)
     * @return get the value or null
     */
    public Timestamp getTimestamp (String columnName) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_DATE);
        return (Timestamp) getValue(columnName);
    }

    /**
     * get boolean value. This get the column type string and represents 'Y' as true and 'N' as false and returns null if is not existing.
     * It accept also 'n' and 'y' instead of N and Y
     * @param columnName (value are not case sensitive)
     * @return get the value or null if not set
     */
    public Boolean getBoolean (String columnName) throws UTLSystemException
    {
        String s = getString(columnName);
        if (s == null) return null;
        // Only the single letters Y, y, N and n map to a value. Any other string, for example
        // "yes", gives null.
        if (s.equals("Y") || s.equals("y")) return new Boolean(true);
        if (s.equals("N") || s.equals("n")) return new Boolean(false);
        return null;
    }

    /**
     * get byte[] value for a specified column of the row
     * @param columnName
     * @return get the value or null
     */
    public byte[] getBytes (String columnName) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_BYTES);
        return (byte[]) getValue(columnName);        
    }


    /**
     * set value
     * @param columnName
     * @param value
     */
    public void setString (String columnName, String value) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_STRING);
        // Setting null removes the key, so an explicit null and a never-set column cannot be told
        // apart.
        if (value == null)
        {
            removeValue(columnName);
        } else
        {
            putValue(columnName, value);
        }
    }

    /**
     * set value with 'Y' or 'N' as strings according with the value
     * @param columnName
     * @param b
     */
    public void setBoolean (String columnName, boolean b) throws UTLSystemException
    {
        // Always stores an upper-case "Y" or "N".
        String s = "N";
        if (b) s = "Y";
        setString(columnName, s);
    }

    /**
     * set value
     * @param columnName
     * @param value
     */
    public void setDouble (String columnName, Double value) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_DOUBLE);
        if (value == null)
        {
            removeValue(columnName);
        } else
        {
            putValue(columnName, value);
        }
    }

    /**
     * set value
     * @param columnName
     * @param value
     */
    public void setLong (String columnName, Long value) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_LONG);
        if (value == null)
        {
            removeValue(columnName);
        } else
        {
            putValue(columnName, value);
        }
    }

    /**
     * set value
     * @param columnName
     * @param timestamp
     */
    public void setTimestamp (String columnName, Timestamp timestamp) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_DATE);
        if (timestamp == null)
        {
            removeValue(columnName);
        } else
        {
            putValue(columnName, timestamp);
        }
    }

    /**
     * set byte[] value for a specified column of the row
     * @param columnName name of column to set
     * @param bytes value
     */
    public void setBytes (String columnName, byte[] bytes) throws UTLSystemException
    {
        if (DEBUG_CHECK) checkCDType(getCD(columnName), DBColumnDescriptor.TYPE_BYTES);
        if (bytes == null)
        {
            removeValue(columnName);
        } else
        {
            putValue(columnName, bytes);
        }
    }

    /**
     * Get column
     * @param columnName
     * @return
     */
    private DBColumnDescriptor getCD (String columnName) throws UTLSystemException
    {
        // A column unknown to the descriptor fails here, whereas getValue would just return null.
        DBColumnDescriptor cd = tableDescriptor.getColumnDescriptor(columnName);
        if (cd == null) throw new UTLSystemException("DBRow.getCD(): could not get column descriptor for " + columnName);
        return cd;
    }

    /**
     * Throw exception in case of wrong column type
     * @param cd column descriptor
     * @param type the type to be compared with the column type
     * @throws UTLSystemException in case of wrong column type
     */
    private void checkCDType (DBColumnDescriptor cd, int type) throws UTLSystemException
    {
        // Type codes outside 0 to 4 pass with no check.
        switch (type)
        {
            case DBColumnDescriptor.TYPE_STRING:
                if (cd.getColumnType() != type) throw new UTLSystemException("DBRow.checkCDType(): Column "
                    + cd.getColumnName() + " is not a string");
                break;
            case DBColumnDescriptor.TYPE_DATE:
                if (cd.getColumnType() != type) throw new UTLSystemException("DBRow.checkCDType(): Column "
                    + cd.getColumnName() + " is not a date");
                break;
            case DBColumnDescriptor.TYPE_LONG:
                if (cd.getColumnType() != type) throw new UTLSystemException("DBRow.checkCDType(): Column "
                    + cd.getColumnName() + " is not a number");
                break;
            case DBColumnDescriptor.TYPE_DOUBLE:
                if (cd.getColumnType() != type) throw new UTLSystemException("DBRow.checkCDType(): Column "
                    + cd.getColumnName() + " is not a double");
                break;
            case DBColumnDescriptor.TYPE_BYTES:
                if (cd.getColumnType() != type) throw new UTLSystemException("DBRow.checkCDType(): Column "
                    + cd.getColumnName() + " is not a byte[]");
                break;
        }
    }
}
