/*
 * Wraps a caller's SELECT in Oracle SQL that numbers its rows with ROW_NUMBER() in the requested
 * order, for either a page or the full ordered result. When no tie-breaking column is given, ROWID
 * is used so that each row keeps one position and pages neither overlap nor skip rows. The paged
 * form leaves its bounds as two ? placeholders and appends the names startIdx and stopIdx to
 * params, so the caller binds them in that order. Other methods turn date, time and number strings
 * into Oracle SQL expressions or plain values.
 */
package ro.dalviro.utils.db.oracle;

import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Search engine for pagination in ORACLE 
 *
 */
public class OraclePagedSearchEngine implements IPagedSearchEngine {
	
	/**
	 * The startIdx and stopIdx arguments are not written into the text; the limits arrive through
	 * the two placeholders.
	 */
	public String getSQLStatement( String q, List ord, OrderByEntry primaryOrd, List params, Map sortParams, int startIdx, int stopIdx ) throws UTLSystemException {
		if ((primaryOrd == null) || (primaryOrd.getOrderByColumn() == null) || (primaryOrd.getOrderByColumn().equals(""))) {
			primaryOrd = new OrderByEntry("ROWID", "", "n", false);
		}
		
		// Each call appends both names again, and their order must match the placeholders. Both
		// bounds are inclusive and ROW_NUMBER starts at 1, so startIdx 11 and stopIdx 20 give rows
		// 11 to 20.
		params.add("startIdx");
		params.add("stopIdx");
		
		/*
		 * The query is wrapped so that ROW_NUMBER() can be filtered in the outer query:
		 * 
		 * SELECT * FROM
		 *   (
		 *    SELECT statement.*, ROW_NUMBER() OVER ( ORDER BY COLUMNS) AS row_num
		 *    FROM (
		 *          your query
		 *         ) statement
		 *     ) 
		 *     WHERE ROW_NUM >= ?
		 *     AND ROW_NUM <= ?
		 */
		StringBuffer statementBuf = new StringBuffer();
		statementBuf.append("SELECT * FROM ");
		// The prefix is ignored by this class's getOrderByAsString, so order columns are
		// unqualified and must be columns of the inner query.
		statementBuf.append("  (SELECT statement.*, ROW_NUMBER() OVER ( order by " + getOrderByAsString(ord, primaryOrd, null) + ") AS row_num FROM ");
		statementBuf.append("     ("); 
		statementBuf.append(q); 
		statementBuf.append("     ) statement "); 
		statementBuf.append("   ) ");
		statementBuf.append("WHERE ROW_NUM >= ? AND ROW_NUM <= ? ");
		statementBuf.append("ORDER BY row_num ");
		
		return statementBuf.toString();		
		
	}
	
	/**
	 * Same ordering as the paged form, but with no row limit and no added parameters. The row_num
	 * column is still in the result.
	 */
	public String getSQLStatement( String q, List ord, OrderByEntry primaryOrd, List params ) throws UTLSystemException {
		if ((primaryOrd == null) || (primaryOrd.getOrderByColumn() == null) || (primaryOrd.getOrderByColumn().equals(""))) {
			primaryOrd = new OrderByEntry("ROWID", "", "n", false);
		}
		
		StringBuffer statementBuf = new StringBuffer();
		statementBuf.append("SELECT * FROM ");
		statementBuf.append("  (SELECT statement.*, ROW_NUMBER() OVER ( order by " + getOrderByAsString(ord, primaryOrd, null) + ") AS row_num FROM ");
		statementBuf.append("     ("); 
		statementBuf.append(q); 
		statementBuf.append("     ) statement "); 
		statementBuf.append("   ) ");
		statementBuf.append("ORDER BY row_num ");
		
		return statementBuf.toString();	
	}
	
	public String getOrderByAsString( List ord, OrderByEntry primaryOrd, String prefix){
		String result = "";
		String delim = "";
		boolean primaryExists = false;
		for (Iterator iter = ord.iterator(); iter.hasNext();) {
			OrderByEntry element = (OrderByEntry) iter.next();
			//daca avem primary order deja introdus in lista, nu il mai bagam odata
			if( primaryOrd != null && primaryOrd.getOrderByColumn().equals(element.getOrderByColumn())){
				primaryExists = true;
			}
			result += delim + element.getOrderByAsString();
			delim = ", ";
		}
		//adaugam primary key
		if (primaryOrd != null && primaryExists == false){
			// The key goes last as a tie-breaker, for example the NAME clause followed by the ID
			// clause.
			result += delim + primaryOrd.getOrderByAsString();
		}
		return result;
	}


 	public String getToDateFunction(String inputDate, String format, ITranslator trans, Locale loc){
		// Quotes are doubled so a value cannot end the SQL literal: O'X becomes 'O''X'.
		return "TO_DATE( '" + quoteLiteral(inputDate) + "', '" + quoteLiteral(format) + "' )";
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	

	/**
	 * Converts a time to seconds since midnight. Format HH:mm:ss with value 10:30:15 gives 36000 +
	 * 1800 + 15 = 37815. Only the first letter of each format token counts, ignoring case, and
	 * absent parts add 0.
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
		// Grouping separators are stripped, the text is split at the decimal separator, and
		// grouping is rebuilt every three digits from the right. In the US locale, 1234567.5
		// becomes 1,234,567.5.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
		char decimalSep = symbols.getDecimalSeparator();
		char digitSep = symbols.getGroupingSeparator();
		String intPart = "";
		String result="";

		inputNum = StringUtils.replaceAll(inputNum, String.valueOf(digitSep), "");
		StringTokenizer strTok= new StringTokenizer(inputNum, String.valueOf(decimalSep));
		if( strTok.hasMoreTokens() ){
			intPart= strTok.nextToken();
		}
		
		int count = 0;
		String buf = "";
		for(int i= intPart.length()-1; i >= 0; i--){
			count++;
			buf += intPart.charAt(i);
			if( count == 3 && i > 0 ){
				count = 0;
				buf+=digitSep;
			}
		}
		StringBuffer node= new StringBuffer(buf);
		node.reverse();
		result= node.toString();
		
		if( strTok.hasMoreTokens() ){
			result += decimalSep + strTok.nextToken();
		}
		
		// convert the number pattern to an Oracle number format model
		format = StringUtils.replaceAll(format, "0", "9");
		format = StringUtils.replaceAll(format, "#", "9");
		format = StringUtils.replaceAll(format, ",", "G");
		format = StringUtils.replaceAll(format, ".", "D");
		format= "999G999G999G999G999G999G999G999G999G999G999G99" + format;
		// NLS_NUMERIC_CHARACTERS takes the decimal character first, then the group character. This
		// makes D and G match the locale separators used in result; the US locale gives '.,'.
		String separators = String.valueOf(decimalSep )+ String.valueOf(digitSep);
		
		return "TO_NUMBER( '" + quoteLiteral(result) + "', '" + quoteLiteral(format) + "', 'NLS_NUMERIC_CHARACTERS = ''" + separators + "''' )";
	}
	
	public  String specialDbImplQuery( String query ){
		return query;
	}	
	
	public String getSystemTable() {
		// Oracle's built-in one-row table.
		return "dual";
	}	
	
}
