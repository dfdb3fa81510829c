/*
 * Describes one table column by its name and one of five type constants, and derives bean accessor
 * names from the column name. The constructor rejects any other type value, so every descriptor
 * carries one of the five.
 */
package ro.dalviro.utils.db;

import ro.dalviro.utils.exceptions.UTLSystemException;

/** Holds column description: name, type and the matching bean accessor names */
public class DBColumnDescriptor
{
    public static final int TYPE_STRING = 0;
    public static final int TYPE_LONG = 1;
    public static final int TYPE_DOUBLE = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_BYTES = 4;
    private String columnName;
    private int columnType;
    private String beanGetterName;
    private String beanSetterName;

    /**
     * The stored column name is kept unchanged. The accessor names upper-case the first character
     * and lower-case the rest; for example, ORDER_DATE gives getOrder_date and setOrder_date. An
     * empty column name makes substring throw.
     */
    public DBColumnDescriptor(String column, int type) throws UTLSystemException
    {
        this.columnName = column;
        String formatedColumn = columnName.substring(0, 1).toUpperCase() +
            columnName.substring(1).toLowerCase();
        this.beanGetterName = "get" + formatedColumn;
        this.beanSetterName = "set" + formatedColumn;
        this.columnType = type;
        if(columnType != TYPE_STRING && columnType != TYPE_LONG && columnType != TYPE_DOUBLE && columnType != TYPE_DATE && columnType != TYPE_BYTES)
        {
            throw new UTLSystemException("DBColumnDescriptor constructor: Invalid type specified: " +
                columnType + "\nSupported types are: STRING, LONG, DOUBLE, DATE, BYTES");
        }
    }

    public String getColumnName()
    {
        return this.columnName;
    }

    public int getColumnType()
    {
        return this.columnType;
    }

    public String getBeanSetterName()
    {
        return this.beanSetterName;
    }

    public String getBeanGetterName()
    {
        return this.beanGetterName;
    }
}
