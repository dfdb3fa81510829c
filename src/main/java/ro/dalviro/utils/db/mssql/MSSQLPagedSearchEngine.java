package ro.dalviro.utils.db.mssql;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;

public class MSSQLPagedSearchEngine implements IPagedSearchEngine {
	public String getSQLStatement(String q, List ord, OrderByEntry primaryOrd,
			List params, Map sortParams, int startIdx, int stopIdx) throws UTLSystemException {
		// The primary order column must make the whole sort unique, so that every row keeps one
		// position and pages neither overlap nor skip rows.
		if ((primaryOrd == null) || (primaryOrd.getOrderByColumn() == null) || (primaryOrd.getOrderByColumn().equals(""))) {
			throw new UTLSystemException("You must add a rowid order by column that renders the complete sort order unique.");
		} else {
			StringBuffer statementBuf = new StringBuffer();

			params.remove("startIdx");
			// The page bounds are written into the SQL as literals below, so no "startIdx" bind
			// name may stay in the lists.
			sortParams.remove("startIdx");

			// ROW_NUMBER numbers the rows in the requested order; the page is the rows startIdx to
			// stopIdx, both included, so a last page holds only the rows that remain.
			statementBuf.append(" select * from ( select statement.*, ROW_NUMBER() OVER ( order by " + getOrderByAsString(ord, primaryOrd, "statement") + " ) as row_num from \n ");
			statementBuf.append(" ( " + q + " ) statement ) as y \n ");
			statementBuf.append(" where row_num between " + startIdx + " and " + stopIdx + " order by row_num \n ");
			
			return statementBuf.toString();
		}
	}	
	
	
	public String getSQLStatement(String q, List ord, OrderByEntry primaryOrd, List params) throws UTLSystemException {
		if ((primaryOrd == null) || (primaryOrd.getOrderByColumn() == null) || (primaryOrd.getOrderByColumn().equals(""))) {
			throw new UTLSystemException("You must add a rowid order by column that renders the complete sort order unique.");
		} else {
			StringBuffer statementBuf = new StringBuffer();

			statementBuf.append(" select * from ( \n ");
			statementBuf.append(" " + q + " \n ");
			statementBuf.append(" ) as y order by " + getOrderByAsString(ord,primaryOrd, "y") + " \n ");
			
			return statementBuf.toString();
		}
	}	
	

	public String getOrderByAsString(List ord, OrderByEntry primaryOrd, String prefix){
		String result = "";
		String delim = "";
		boolean primaryExists = false;
		for (Iterator iter = ord.iterator(); iter.hasNext();) {
			OrderByEntry element = (OrderByEntry) iter.next();
			//daca avem primary order deja introdus in lista, nu il mai bagam odata
			if( primaryOrd != null && primaryOrd.getOrderByColumn().trim().equals(element.getOrderByColumn().trim())){
				primaryExists = true;
			}
			result += delim + element.getOrderByAsString(prefix);
			delim = ", ";
		}
		//adaugam primary key
		if (primaryOrd != null && primaryExists == false){
			result += delim + primaryOrd.getOrderByAsString(prefix);
		}
		return result;
	}
	
	
	public String getOrderByAsStringReverse(List ord, OrderByEntry primaryOrd, String prefix){
		String result = "";
		String delim = "";
		boolean primaryExists = false;
		for (Iterator iter = ord.iterator(); iter.hasNext();) {
			OrderByEntry element = (OrderByEntry) iter.next();
			//daca avem primary order deja introdus in lista, nu il mai bagam odata
			if( primaryOrd != null && primaryOrd.getOrderByColumn().trim().equals(element.getOrderByColumn().trim())){
				primaryExists = true;
			}
			result += delim + element.getOrderByAsStringReverse(prefix);
			delim = ", ";
		}
		//adaugam primary key
		if (primaryOrd != null && primaryExists == false){
			result += delim + primaryOrd.getOrderByAsStringReverse(prefix);
		}
		return result;
	}
	
	public String getToDateFunction(String inputDate, String format, ITranslator trans, Locale loc){
		// ISO 8601 with a "T" reads the same whatever the server's date format
		return "CAST(" + Utils.toIsoDateLiteral(inputDate, format).replace(' ', 'T') + " AS DATETIME)";
	}
	

	/**
	 * Returns the seconds since midnight as text, so format "HH:mm:ss" with "14:30:15" gives
	 * 52215. Tokens are matched by their first letter, ignoring case, and a missing part counts as
	 * 0.
	 */
	public String getToTimeFunction(String inputDate, String format, ITranslator trans, Locale loc){
		int h = -1;
		int m = -1;
		int s = -1;

		String sep= Utils.getSeparatorFromTimeFormat(format);

		String[] formatTokens = format.split(sep);
		String[] valueTokens = inputDate.split(sep);

		int idx = 0;
		for(idx = 0; idx < formatTokens.length; idx++){
			String tip= formatTokens[idx].substring(0, 1);
			if( tip.equalsIgnoreCase("h") ){
				h = Integer.valueOf(valueTokens[idx]);
			}else if( tip.equalsIgnoreCase("m") ){
				m = Integer.valueOf(valueTokens[idx]);
			}else if( tip.equalsIgnoreCase("s") ){
				s = Integer.valueOf(valueTokens[idx]);
			}
		}
		int numSeconds = 0;
		if( h > -1 ){
			numSeconds += h * 3600;
		}
		if( m > -1 ){
			numSeconds += m * 60;
		}
		
		if( s > -1 ){
			numSeconds += s;
		}
		
		return "" + numSeconds;
	}
	
	public String getNumberValue(String inputNum, String format, ITranslator trans, Locale loc){
		return Utils.toPlainNumber(inputNum, loc);
	}
	
	public  String specialDbImplQuery( String query ){
		return query;
	}

	public String getSystemTable() {
		return "dual";
	}
}
