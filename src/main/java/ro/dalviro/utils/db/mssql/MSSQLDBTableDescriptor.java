/*
 * Describes one table from catalog views that list columns, types, scales and primary key
 * constraints; this code and the queries it runs match the DB2 descriptor. The constructor reads
 * every column, maps each type name to a DBColumnDescriptor code and keeps the descriptors in an
 * insertion-ordered map keyed by the upper-cased name. It then takes the first primary key column,
 * if any. MSSQLInsertDAORow relies on getPkColumnName and getIdentity ("SEQ_" plus the table
 * name). The connection comes from DBConnection and is released in the finally block.
 */
package ro.dalviro.utils.db.mssql;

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

public class MSSQLDBTableDescriptor implements IDBTableDescriptor {

    private static Map tableDescriptors = new HashMap();
    /**
     * Keys are upper-cased column names in catalog order. MSSQLInsertDAORow builds its column
     * lists and placeholders by iterating this map.
     */
    private LinkedHashMap columns = new LinkedHashMap();
    private String tableName;
    private String sequenceName;
    private String pkColumnName = null;

    public MSSQLDBTableDescriptor(String tableName) throws UTLSystemException {
        this.tableName = tableName;
        // The sequence name is fixed at construction, with no check that the sequence exists;
        // table CLIENT gives SEQ_CLIENT.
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
                    // A type name containing CHAR, or exactly LONG, is a string. LONG RAW does not
                    // match here and falls through to the byte branch.
                    iType = DBColumnDescriptor.TYPE_STRING;
                } else {
                    // The prefix test covers forms such as TIMESTAMP(3) as well as plain
                    // TIMESTAMP.
                    if (dType.equals("DATE") || dType.startsWith("TIMESTAMP")) {
                        iType = DBColumnDescriptor.TYPE_DATE;
                    } else {
                        if (
                            dType.equals("LONG RAW") || dType.startsWith("RAW")) {
                            iType = DBColumnDescriptor.TYPE_BYTES;
                        } else {
                            if (dType.equals("NUMBER")) {
                                // A SQL NULL scale reads as 0 here, so it also gives TYPE_LONG.
                                if (rSet.getInt("DATA_SCALE") == 0) {
                                    iType = DBColumnDescriptor.TYPE_LONG;
                                } else {
                                    // A nonzero scale, as in NUMBER(10,2), makes the column a
                                    // double.
                                    iType = DBColumnDescriptor.TYPE_DOUBLE;
                                }
                            } else {
                                // Any type outside these branches fails the whole descriptor, not
                                // just that column.
                                throw new UTLSystemException(
                                        "DBTableDescriptor: Tipul " + dType
                                        + " nu este suportat");
                            }
                        }
                    }
                }

                DBColumnDescriptor descr = new DBColumnDescriptor(cName, iType);
                // The upper-cased key lets getColumnDescriptor find a column whatever case the
                // caller uses.
                columns.put(cName.toUpperCase(), descr);
            }

            // The exact comparison in the query means a missing table, or a name in the wrong
            // case, leaves the map empty and lands here.
            if (columns.isEmpty()) {
                throw new UTLSystemException("Invalid table name " + tableName);
            }

            // The first statement and result set are closed now, because the variables are
            // reassigned for the key query and finally only sees the last ones.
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
            // Only the first returned row is read, and pkColumnName stays null when the table has
            // no primary key constraint.
            if (rSet.next()) {
                pkColumnName = rSet.getString("COLUMN_NAME");
            }

        } catch (SQLException e) {
            throw new UTLSystemException("getTableDescriptor SQL exception ", e);
        } finally {
            try {
                // Catching Exception around each close also covers a null variable after an early
                // failure, so releaseConnection is always reached.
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
