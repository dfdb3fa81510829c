/*
 * A search engine for query-language strings rather than native SQL. Most interface methods return
 * null. The working methods take the data.searchengine OrderByEntry type: one appends an ORDER BY
 * clause to the query, defaulting to an id DESC entry, and the others produce named parameter
 * placeholders instead of conversion functions.
 */
package ro.dalviro.utils.db.ejb3;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.translator.ITranslator;

public class Ejb3PagedSearchEngine  implements IPagedSearchEngine {

    public Ejb3PagedSearchEngine() {
    }

    /**
     * Both paging-style builders from the interface return null here, so callers get no statement
     * from this engine through them.
     */
    public String getSQLStatement(String subQuery, List orderByEntries, OrderByEntry orderBy, List params, Map paramsMap, int startRow, int endRow)
        throws UTLSystemException {
        return null;
    }

    public String getSQLStatement(String subQuery, List orderByEntries, OrderByEntry orderBy, List params) throws UTLSystemException {
        return null;
    }

    public String getSQLStatement(String subQuery, List orderByEntries, ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry orderBy, List params, String table) throws UTLSystemException {
        // A missing or empty sort column is replaced rather than rejected, unlike the DB2 engine;
        // the replacement sorts on id descending.
        if (orderBy == null || orderBy.getOrderByColumn() == null || orderBy.getOrderByColumn().equals(""))
            orderBy = new ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry("id", "DESC", "n", false);
        StringBuffer sql = new StringBuffer();
        // No wrapping subquery is used. The clause is appended directly, so for entries [name] the
        // result is the subquery, then " ORDER BY ", then the name entry and the default id entry,
        // both rendered against table.
        sql.append(subQuery + " ORDER BY ");
        sql.append(getOrderByAsString(orderByEntries, orderBy, table));
        return sql.toString();
    }

    /**
     * This overload for the reportengine.db OrderByEntry returns null; the working version is the
     * one below.
     */
    public String getOrderByAsString(List orderByEntries, OrderByEntry orderBy, String outerTable) {
        return null;
    }

    public String getOrderByAsString(List orderByEntries, ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry orderBy, String outerTable) {
        String orderByAsString = "";
        String delim = "";
        boolean nameAlreadyExists = false;
        for (Iterator it = orderByEntries.iterator(); it.hasNext();) {
            ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry item = (ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry) it.next();
            // Column names are compared exactly, without trim, so " id" and "id" count as
            // different and both appear in the output.
            if (orderBy != null && orderBy.getOrderByColumn().equals(item.getOrderByColumn()))
                nameAlreadyExists = true;
            orderByAsString = orderByAsString + delim + item.getOrderByAsString(outerTable);
            delim = ", ";
        }
        if (orderBy != null && !nameAlreadyExists)
            orderByAsString = orderByAsString + delim + orderBy.getOrderByAsString(outerTable);
        return orderByAsString;
    }

    public String getToDateFunction(String column, String dateFormat, ITranslator itranslator, Locale locale) {
        return null;
    }

    public String getToTimeFunction(String column, String timeFormat, ITranslator itranslator, Locale locale) {
        return null;
    }

    public String getNumberValue(String column, String numberFormat, ITranslator itranslator, Locale locale) {
        return null;
    }

    public String specialDbImplQuery(String query) {
        return null;
    }

    public String getSystemTable() {
        return null;
    }

    public String getToDateFunction(String columnName, String columnBaseName, byte selectIndex, String dateFormat, ITranslator itranslator, Locale locale) {
        // The byte index is added as its decimal number. Index 2 with column hireDate gives
        // ":x2hireDate"; the format, translator and locale are ignored.
        return ":x" + selectIndex + columnName;
    }

    public String getToNumberFunction(String columnName, String columnBaseName, byte selectIndex, String numberFormat,
        ITranslator itranslator, Locale locale) {
        // Builds the same placeholder form as the date variant, so both kinds of value are bound
        // by name.
        return ":x" + selectIndex + columnName;
    }
}
