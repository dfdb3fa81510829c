package ro.dalviro.utils.db;

import java.sql.Connection;

import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;

/**
 * Implement this for your dao for speciffic database implementation.
 */
public interface IInsertDAORow
{

    /**
     * Method to get a new DTO Row object and set its pk
     *
     * @param con connection
     * @param dtoRow existing DTO Row object
     * @param tableName table name
     * @return the pk of the inserted row
     * @throws UTLSystemException in case a problem arises
     */
    Long dbInsert (Connection con, Object dtoRow, String tableName)
    throws UTLSystemException, UTLBusinessException;

    /**
     * Method to get a new DBRow and set its pk
     *
     * @param con connection
     * @param dbRow existing DBRow object
     * @return the pk of the inserted row
     * @throws UTLSystemException in case a problem arises
     */
    Long dbInsert (Connection con, DBRow dbRow)
    throws UTLSystemException, UTLBusinessException;

}
