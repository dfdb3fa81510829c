package ro.dalviro.utils.db.mssql;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;

public class MSSQLPagedSearchEngine implements IPagedSearchEngine {
	public String getSQLStatement(String q, List ord, OrderByEntry primaryOrd,
			List params, Map sortParams, int startIdx, int stopIdx) throws UTLSystemException {
		// The primary order column must make the whole sort unique. Otherwise the reversed middle
		// query could pick different rows than the forward ones, and pages could overlap or skip
		// rows.
		if ((primaryOrd == null) || (primaryOrd.getOrderByColumn() == null) || (primaryOrd.getOrderByColumn().equals(""))) {
			throw new UTLSystemException("You must add a rowid order by column that renders the complete sort order unique.");
		} else {
			StringBuffer statementBuf = new StringBuffer();

			// we must use different sort order in inner queries, and order again in outer query ...
			params.remove("startIdx");
			// The page bounds are written into the SQL as literals below, so no "startIdx" bind
			// name may stay in the lists.
			sortParams.remove("startIdx");

			statementBuf.append(" select * from ( \n ");
			// The inner query keeps the first stopIdx rows, this one keeps the last of those by
			// sorting in reverse, and the outer query restores the order. For startIdx 11 and
			// stopIdx 20 this is the top 10 of the top 20 rows, which are rows 11 to 20.
			statementBuf.append(" select top "+ (stopIdx - startIdx + 1) + " * from \n ");
			statementBuf.append(" ( select top " + stopIdx + " * from \n ");
			// SQL Server rejects ORDER BY in a derived table unless it has TOP, which is why the
			// star is rewritten.
			statementBuf.append(" ( " + replaceStar(q, primaryOrd) + " order by " + getOrderByAsString(ord, primaryOrd, "innerStatement") + " ) \n ");
			statementBuf.append(" as t ) as x \n ");
			statementBuf.append(" order by " + getOrderByAsStringReverse(ord, primaryOrd, "x") + " \n ");
			statementBuf.append(" ) as y order by " + getOrderByAsString(ord,primaryOrd, "y") + " \n ");
			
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
	
	/**
	 * Replaces every "*" that is not part of a comment marker with "top 100 PERCENT *".
	 */
	private String replaceStar(String str, OrderByEntry primaryOrd){
		StringBuffer buffer= new StringBuffer("");
		Pattern pattern= Pattern.compile("([^/])([\\*])([^/])");
		Matcher matcher= pattern.matcher(str);

		while( matcher.find() ){
			matcher.appendReplacement(buffer, "$1top 100 PERCENT *$3");
		}

		matcher.appendTail(buffer);
		return buffer.toString();
	}
	
	public String getToDateFunction(String inputDate, String format, ITranslator trans, Locale loc){
		return inputDate;
	}
	

	/**
	 * Returns the seconds since midnight as text, so format "HH:mm:ss" with "14:30:15" gives
	 * 52215. Tokens are matched by their first letter, ignoring case, and a missing part counts as
	 * 0.
	 */
	public String getToTimeFunction(String inputDate, String format, ITranslator trans, Locale loc){
		String time= "";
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
		return inputNum;
	}
	
	public  String specialDbImplQuery( String query ){
		return query;
	}

	public String getSystemTable() {
		return "dual";
	}
}
