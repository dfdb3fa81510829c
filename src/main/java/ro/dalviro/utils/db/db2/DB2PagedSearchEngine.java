/*
 * Builds SQL text that wraps a caller's subquery for sorted or paged retrieval. The ORDER BY list
 * is each OrderByEntry rendered against an outer alias, with a mandatory unique column appended
 * unless one entry already names it. The paged form numbers the sorted rows with ROW_NUMBER and
 * keeps one inclusive range. Further helpers turn user-entered date, time and number text into SQL
 * fragments or plain values, and flatten multi-line queries.
 */
package ro.dalviro.utils.db.db2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;

public class DB2PagedSearchEngine implements IPagedSearchEngine {

	/**
	 * Builds a paged query returning rows startRow..endRow of the sorted
	 * sub query, using nested FETCH FIRST selects.
	 */
	public String getSQLStatement(final String subQuery,
			final List orderByEntries, final OrderByEntry orderBy,
			final List params, final Map paramsMap, final int startRow,
			final int endRow) throws UTLSystemException {
		// A unique final sort column is required so that every row keeps one position and pages
		// neither overlap nor skip rows.
		if (orderBy == null || orderBy.getOrderByColumn() == null
				|| orderBy.getOrderByColumn().equals("")) {
			// Both statement builders refuse to run without this column, so a caller that passes
			// no unique column gets an exception instead of SQL.
			throw new UTLSystemException(
					"You must add a rowid order by column that renders the complete sort order unique.");
		}

        StringBuffer sql = new StringBuffer();

        // The list drops its first element equal to "startIdx" and the map drops that key, because
        // the page bounds below are written into the SQL as numbers rather than bound.
        params.remove("startIdx");
        paramsMap.remove("startIdx");

        // ROW_NUMBER numbers the rows in the requested order; the page is the rows startRow to
        // endRow, both included, so a last page holds only the rows that remain.
        sql.append(" select * from ( select statement.*, ROW_NUMBER() OVER ( order by " + getOrderByAsString(orderByEntries, orderBy, "statement") + " ) as row_num from \n ");
        sql.append(" ( " + subQuery + " ) statement ) as y \n ");
        // With startRow 21 and endRow 40 the result is the twenty rows numbered 21 to 40;
        // numbering starts at 1, so the first page is 1 to N.
        sql.append(" where row_num between " + startRow + " and " + endRow + " order by row_num \n ");

		return sql.toString();
	}

    /**
     * The unpaged form simply sorts the wrapped subquery, with every column reference qualified by
     * the alias y.
     */
    @Override
    public String getSQLStatement(final String subQuery,
			final List orderByEntries, final OrderByEntry orderBy,
			final List params) throws UTLSystemException {
		if (orderBy == null || orderBy.getOrderByColumn() == null
				|| orderBy.getOrderByColumn().equals("")) {
			throw new UTLSystemException(
					"You must add a rowid order by column that renders the complete sort order unique.");
		}

        StringBuffer sql = new StringBuffer();

        sql.append(" select * from ( \n ");
        sql.append(" " + subQuery + " \n ");
        sql.append(" ) as y order by " + getOrderByAsString(orderByEntries, orderBy, "y") + " \n ");


		return sql.toString();
    }

	/**
	 * Entries are joined with ", " in list order. orderBy is added last unless its trimmed column
	 * equals an entry's trimmed column: entries [name] with orderBy id give name then id, while
	 * entries [id, name] give only those two.
	 */
	public String getOrderByAsString(final List orderByEntries,
			final OrderByEntry orderBy, final String outerTable) {
		String orderByAsString = "";
		String delim = "";
		boolean nameAlreadyExists = false;
		final Iterator it = orderByEntries.iterator();
		while (it.hasNext()) {
			final OrderByEntry item = (OrderByEntry) it.next();
			if (orderBy != null
					&& orderBy.getOrderByColumn().trim().equals(
							item.getOrderByColumn().trim())) {
				nameAlreadyExists = true;
			}
			orderByAsString += delim
					+ item.getOrderByAsString(outerTable);
			delim = ", ";
		}
		if (orderBy != null && !nameAlreadyExists) {
			orderByAsString += delim + orderBy.getOrderByAsString(outerTable);
		}

		return orderByAsString;
	}

    /**
     * Same joining and duplicate rule as getOrderByAsString, but each part comes from
     * getOrderByAsStringReverse, for reading the same order backwards.
     */
    public String getOrderByAsStringReverse(final List orderByEntries,
			final OrderByEntry orderBy, final String outerTable) {
		String orderByAsString = "";
		String delim = "";
		boolean nameAlreadyExists = false;
		final Iterator it = orderByEntries.iterator();
		while (it.hasNext()) {
			final OrderByEntry item = (OrderByEntry) it.next();
			if (orderBy != null
					&& orderBy.getOrderByColumn().trim().equals(
							item.getOrderByColumn().trim())) {
				nameAlreadyExists = true;
			}
			orderByAsString += delim
					+ item.getOrderByAsStringReverse(outerTable);
			delim = ", ";
		}
		if (orderBy != null && !nameAlreadyExists) {
			orderByAsString += delim + orderBy.getOrderByAsStringReverse(outerTable);
		}

		return orderByAsString;
	}

	
	public String getToDateFunction(String textDate, String dateFormat, 
			ITranslator anItranslator,
			Locale locale) {
		// The translator and locale are ignored; Utils turns the text into an ISO literal, which
		// DB2 then casts to a timestamp.
		return "CAST(" + Utils.toIsoDateLiteral(textDate, dateFormat) + " AS TIMESTAMP)";
	}

	/**
	 * Returns the time as seconds since midnight in plain text, not as a SQL function call. The
	 * value must have at least as many parts as the format.
	 */
	public String getToTimeFunction(String textTime, String timeFormat, 
			ITranslator anItranslator,
			Locale locale) {
		int h = -1, m = -1, s = -1;
		String separator = Utils.getSeparatorFromTimeFormat(timeFormat);
		String[] formatTokens = timeFormat.split(separator);
		String[] valueTokens = textTime.split(separator);
		for (int i = 0; i < formatTokens.length; i++) {
    		// Only the first letter of each format part counts, without regard to case. For format
    		// HH:mm and value 14:30 with ":" as the separator, h=14 and m=30, giving 50400 + 1800
    		// = 52200.
    		String value = formatTokens[i].substring(0, 1);
    		if (value.equalsIgnoreCase("h")) {
    			h = Integer.valueOf(valueTokens[i]);
    		} else if (value.equalsIgnoreCase("m")) {
    			m = Integer.valueOf(valueTokens[i]);
    		} else if (value.equalsIgnoreCase("s")) {
    			s = Integer.valueOf(valueTokens[i]);
    		}
		}
		// Parts that are missing from the format stay -1 and add nothing to the total.
		int seconds = 0;
		if (h > -1) {
			seconds += h * 60 * 60;
		}
		if (m > -1) {
			seconds += m * 60;
		}
		if (s > -1) {
			seconds += s;
		}
		
        return seconds + "";
	}

	public String getNumberValue(String numberAsText, String numberFormat,
			ITranslator anItranslator,
			Locale locale) {
		// The number format and translator are ignored; only the locale is passed on for parsing.
		return Utils.toPlainNumber(numberAsText, locale);
	}

	public String specialDbImplQuery(String query) {
		String returnValue = "";

		//Replace line breaks with spaces for the specific DB connection
		StringTokenizer st = new StringTokenizer(query.trim(), "\n");
        while (st.hasMoreTokens()) { 
        	returnValue += st.nextToken("\n") + " ";
        } 
		
		return returnValue;
	}


	/**
	 * DB2 has no table named dual by default.
	 */
	public String getSystemTable() {
		return "dual";
	}


}
