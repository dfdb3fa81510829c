/*
 * Describes one table by reading the database catalog when the object is built. Each row of
 * USER_TAB_COLUMNS becomes a DBColumnDescriptor, stored under the upper-cased column name in the
 * order the catalog returned it, with a type code mapped from the catalog type name. The first
 * column of the table's primary key constraint, if there is one, is kept as the key column, and
 * the key sequence name is "SEQ_" plus the table name. All database work happens in the
 * constructor, on a connection from DBConnection that is released on every path. The getters only
 * return this stored state.
 */
package ro.dalviro.utils.db.db2;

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

public class DB2DBTableDescriptor implements IDBTableDescriptor {

    private static Map tableDescriptors = new HashMap();
    /**
     * Keys are upper-cased column names, and the linked map keeps the catalog's row order for
     * callers that iterate getColumns.
     */
    private LinkedHashMap columns = new LinkedHashMap();
    private String tableName;
    private String sequenceName;
    private String pkColumnName = null;

    public DB2DBTableDescriptor(String tableName) throws UTLSystemException {
        this.tableName = tableName;
        // The name is built without any query, so table ORDERS gives SEQ_ORDERS whether or not
        // that sequence exists.
        sequenceName = "SEQ_" + tableName;
        Connection conn = DBConnection.getConnection();
        PreparedStatement stmt = null;
        ResultSet rSet = null;
        int iType;
        try {
            String query = "SELECT COLUMN_NAME, DATA_TYPE, DATA_SCALE "
                    + " FROM USER_TAB_COLUMNS"
                    + " WHERE TABLE_NAME = ?";

            stmt = conn.prepareStatement(query);
            stmt.setString(1, tableName);

            rSet = stmt.executeQuery();
            while (rSet.next()) {
                String cName = rSet.getString("COLUMN_NAME");
                iType = -1;
                String dType = rSet.getString("DATA_TYPE");
                // column type codes passed to DBColumnDescriptor
                if (dType.indexOf("CHAR") > -1 || dType.equals("LONG")) {
                    // Any type containing CHAR, such as VARCHAR2 or NCHAR, or exactly LONG is a
                    // string. LONG RAW fails the exact LONG test and so reaches the byte branch
                    // below.
                    iType = DBColumnDescriptor.TYPE_STRING;
                } else {
                    // startsWith also matches precision forms such as TIMESTAMP(6).
                    if (dType.equals("DATE") || dType.startsWith("TIMESTAMP")) {
                        iType = DBColumnDescriptor.TYPE_DATE;
                    } else {
                        if (
                            dType.equals("LONG RAW") || dType.startsWith("RAW")) {
                            iType = DBColumnDescriptor.TYPE_BYTES;
                        } else {
                            if (dType.equals("NUMBER")) {
                                // getInt returns 0 for a SQL NULL scale, so a NUMBER without a
                                // scale is also a TYPE_LONG.
                                if (rSet.getInt("DATA_SCALE") == 0) {
                                    iType = DBColumnDescriptor.TYPE_LONG;
                                } else {
                                    iType = DBColumnDescriptor.TYPE_DOUBLE;
                                }
                            } else {
                                // Any other type, for example CLOB or FLOAT, aborts the whole
                                // constructor, and the finally block still releases the
                                // connection.
                                throw new UTLSystemException(
                                        "DBTableDescriptor: Tipul " + dType
                                        + " nu este suportat");
                            }
                        }
                    }
                }

                DBColumnDescriptor descr = new DBColumnDescriptor(cName, iType);
                // The upper-cased key makes getColumnDescriptor ignore case, while the descriptor
                // keeps the name as the catalog gave it.
                columns.put(cName.toUpperCase(), descr);
            }

            // The query compares the table name exactly, so both an absent table and a name in a
            // case the catalog does not store end here.
            if (columns.isEmpty()) {
                throw new UTLSystemException("Invalid table name " + tableName);
            }

            // The first result set and statement are closed before their variables are reused,
            // because the finally block can only close the last ones assigned.
            try {
                rSet.close();
            } catch (Exception ignored) {
            }
            try {
                stmt.close();
            } catch (Exception ignored) {
            }

            query = "SELECT COLUMN_NAME FROM USER_CONSTRAINTS, USER_CONS_COLUMNS"
                    + " WHERE CONSTRAINT_TYPE = 'P'"
                    + " and USER_CONSTRAINTS.CONSTRAINT_NAME = USER_CONS_COLUMNS.CONSTRAINT_NAME"
                    + " and USER_CONSTRAINTS.TABLE_NAME= ?";

            stmt = conn.prepareStatement(query);
            stmt.setString(1, tableName);

            rSet = stmt.executeQuery();
            // Only the first row is read; with no primary key constraint the field stays null.
            if (rSet.next()) {
                pkColumnName = rSet.getString("COLUMN_NAME");
            }

        } catch (SQLException e) {
            throw new UTLSystemException("getTableDescriptor SQL exception ", e);
        } finally {
            try {
                // Each close has its own catch of Exception, so a null left by a failed prepare or
                // query cannot stop the connection from being released.
                rSet.close();
            } catch (Exception ignored) {
            }
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
            DBConnection.releaseConnection(conn);
        }

    }

    public DBColumnDescriptor getColumnDescriptor(String cName) {
        return (DBColumnDescriptor) columns.get(cName.toUpperCase());
    }

    /**
     * Intoarce numele secventei ce se foloseste pentru a obtine valorea
     * cheii primare a tabelei
     */
    public String getIdentity() {
        return sequenceName;
    }

    /**
     * Returneaza numele ccoloanei ce contine cheia primara
     * Null daca tabela nu are sau are o cheie primara compusa
     */
    public String getPkColumnName() {
        return pkColumnName;
    }

    /**
     * Returneaza numele tabelei
     */
    public String getTableName() {
        return tableName;
    }

    public Map getColumns() {
        return columns;
    }

}
