/*
 * Static helpers for the report engine. They bind named report arguments into JDBC prepared
 * statements, and on failure they build a readable explanation with the placeholders filled in.
 * They split command strings on parentheses and on the & and ^ operators, and rewrite those
 * operators into "and" and "or". They read typed SAX attributes with defaults, find separators in
 * date and time formats, and convert string argument values into dates and numbers using parallel
 * type and format maps. The only shared state is the public static encoding, read from
 * configuration when the class loads, which decides how charGroup, stringGroup and stringUngroup
 * turn bytes into text.
 */
package ro.dalviro.utils.reportengine.data.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

import ro.dalviro.tools.DateTool;
import ro.dalviro.tools.NumberTool;
import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBConnection;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.TemplateSymbol;
import ro.dalviro.utils.reportengine.data.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.data.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.data.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlStatementArgument;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.SelectItem;

public class Utils
{
	/**
	 * Character encoding taken from the report engine configuration.
	 */
	
	public static String encoding =  ConfigHolder.getConfigHolder().getProperty("reportEngine.characterEncoding" , "UTF-8");

	/**
	 * Pre-fabricate a SQL statement that binds all the variables 
	 * identified in <code>argumentsList</code> and returns the 
	 * prepared statement.<p>
	 */
	public static PreparedStatement getInternalPreparedStatement( Connection conn , 
                                                                  String sql ,
	                                                              final List argumentsList ,
			                                                      final Map  argumentsMap ,
	                                                              ITranslator translator , 
	                                                              Locale locale )
	                                                                  throws UTLSystemException
	{
		// Parameters are bound by position in the order of argumentsList, starting at index 1, so
		// the SQL must hold one '?' per list entry. A name repeated in the list binds the same map
		// value at each of its positions. The caller owns the returned statement and must close
		// it.
		PreparedStatement stm = null;
		try
		{
			stm = conn.prepareStatement( sql );
			if( argumentsList != null && !argumentsList.isEmpty() )
			{
				int ndx = 1;
				String argumentNameOrName = null;
				Object argumentOrArgumentValue = null;
				Iterator iter = argumentsList.iterator();
				while( iter.hasNext() )
				{
					argumentNameOrName = (String) iter.next();
					// A null name or a null map binds SQL NULL typed as VARCHAR. So does a missing
					// key, or the "#NULL!" marker string, which stands for an explicit null.
					if( argumentsMap != null && argumentNameOrName != null  )
					{
						argumentOrArgumentValue = argumentsMap.get( argumentNameOrName );
						if ( argumentOrArgumentValue != null && argumentOrArgumentValue.equals( "#NULL!" ) )
						{
							argumentOrArgumentValue = null;
						}
					}else{
						argumentOrArgumentValue = null;
					}
					if( null==argumentOrArgumentValue )
					{
						stm.setNull( ndx++ , Types.VARCHAR );
					} else {
						if ( argumentOrArgumentValue.getClass().getName().equals("[Ljava.lang.String;")) // only the first element of a String array is bound
						{
							// An empty array throws ArrayIndexOutOfBoundsException here, which the
							// catch below turns into UTLSystemException; elements after the first
							// are ignored.
							String argumentsOrArgumentStringValue = ((String[]) argumentOrArgumentValue)[0];
							if ( null != argumentsOrArgumentStringValue && argumentsOrArgumentStringValue.equals( "#NULL!" ) )
							{
								argumentsOrArgumentStringValue = null;
							}                            
							if ( null == argumentsOrArgumentStringValue )
							{
								stm.setNull( ndx++ , Types.VARCHAR );
							}
							else
							{
								stm.setObject( ndx++ , argumentsOrArgumentStringValue);
							}
						} else {
							// Any other value goes through setObject, so the SQL type follows the
							// JDBC driver's mapping of its Java class.
							stm.setObject( ndx++ , argumentOrArgumentValue );
						}
					}
				}
			}
			return stm;
		}
		catch( Exception e )
		{
			// Every failure, a bad bind included, is reported the same way. The message is built
			// first, the statement is closed quietly so it does not leak, and the message is then
			// logged as SEVERE and thrown as UTLSystemException.
			String error = explainStatement( argumentsList , argumentsMap , sql , e , false , 0L , 0L , translator , locale );
			if ( stm != null ) try { stm.close(); } catch ( SQLException ce ) { }
	
			Log.getInstance().log( Log.SEVERE , error );
			throw new UTLSystemException( error );
		}
	}
	

	/**
	 * Builds a generic human readable explanation for
	 * a previous error that may have occured.
	 * <p>
	 * @param sql Sql statement that failed
	 * @param ex Exception thrown as causing the error
	 */
	public static String explainStatement( List         argumentsList , 
	                                       Map          argumentsMap ,
	                                       final String sql , 
	      		                           Exception    ex ,
	      		                           boolean      isDebug ,
	      		                           long         t0 , 
	      		                           long         t1 ,
	                                       ITranslator  translator , 
	                                       Locale       locale )
	{
		// The message has a fixed order: the exception message or the timing line, then the
		// statement with its placeholders filled in, then one line per bind variable when there
		// are arguments.
		StringBuffer sb = new StringBuffer( "" );
		// A null exception gives the timing line; t0 = 1000 and t1 = 1250 print 250.
		if ( null==ex )
		{
		    sb.append( "No execution error (debug)[Time:"+(t1-t0)+"mls ]" );
		} else {
		    // getMessage() may return null, and appending it then adds the text "null".
		    sb.append( ex.getMessage() );
		}
		sb.append( "\n");

		// Substitution works on the string returned by KeyUtils.parseStatement, not on the raw
		// sql.
		StringBuffer sbPrintableSql = new StringBuffer( KeyUtils.parseStatement( sql , translator , locale ) ); 
		StringBuffer sbBindVars = new StringBuffer( "" );
		if ( argumentsList!=null && !argumentsList.isEmpty() )
		{
			String argumentName = null;
			Object argumentValue = null;
			Iterator iter = argumentsList.iterator();
			while( iter.hasNext() )
			{
				argumentName = (String) iter.next();
				if ( argumentsMap!=null && argumentName!=null )
				{
					argumentValue = argumentsMap.get( argumentName );					
				} else {
					argumentValue = null;
				}
				if ( null!=argumentValue ){
					// Unlike binding, a String[] value is not unwrapped here, so it prints as the
					// array's default toString and not as its first element.
					if ( argumentValue.equals( "#NULL!" ) )
					{
						argumentValue = null;
					}
				}
				
				sbBindVars.append( "       "+ argumentName + ": " + argumentValue + "\n"); // bind vars printout for debugging
				
				// substitute the next '?' placeholder literally with the bound value
				int indexOfQuestionMark = sbPrintableSql.toString().indexOf('?');
				// Values are inserted raw, without quotes. For "select * from t where a=? and b=?"
				// with list [a, b] and map {a=5, b="#NULL!"}, the printout is "select * from t
				// where a=5 and b=null". A '?' inside an inserted value is found by the next
				// search, and arguments beyond the last placeholder leave the text unchanged.
				if ( indexOfQuestionMark!=-1 ){
					sbPrintableSql.replace( indexOfQuestionMark , indexOfQuestionMark+1 , (null==argumentValue) ? "null" : argumentValue.toString() );
				}	
			}
		}
		
		sb.append("\nOriginal SQL code is:\n\n").append( sbPrintableSql );
		
		if ( argumentsList!=null && !argumentsList.isEmpty() )
		{
			sb.append( "\n\nBind variables are:\n\n" ).append( sbBindVars.toString() );
		}
		
		sb.append( "\n\n" );
		return sb.toString();
	}

	/**
	 * Only counts an operator that is doubled or that ends the string: "a&&b" and "a^" give true,
	 * while "a&b" and "a^b" give false. cmd must be non-null.
	 */
	public static boolean hasOperators( String cmd ) {
		boolean hasAndOp = false;
		boolean hasOrOp = false;

		for ( int i = 0; i < cmd.length(); i++ ) {
			if ( cmd.substring( i , i+1 ).equals( "&" ) ) {
				if ( i == cmd.length()-1 )
					hasAndOp = true;
				else
					if (cmd.substring( i+1 , i+2 ).equals( "&" ))
						hasAndOp = true;
			} else {
				if ( cmd.substring( i , i+1 ).equals( "^" ) ) {
					if ( i == cmd.length()-1 )
						hasOrOp = true;
					else
						if (cmd.substring( i+1 , i+2 ).equals( "^" ))
							hasOrOp = true;
				}
			}
		}

		return hasAndOp || hasOrOp;
	}

	/**
	 * A single '^' or '&' becomes " or " or " and ", while a doubled "^^" or "&&" is kept as one
	 * literal character, so "x^y&&z" becomes "x or y&z". An operator in the last position has no
	 * following character to inspect and is copied as it is.
	 */
	public static String rewriteAndOrOperators( String cmd ) {
		StringBuffer buff = new StringBuffer();

		for ( int i = 0; i < cmd.length(); i++ ) {
			if ( i < cmd.length()-1 && cmd.substring( i , i+1 ).equals( "^" ) &&
				!cmd.substring( i+1 , i+2 ).equals( "^" ) )
				buff.append( " or " );
			else
				if ( i < cmd.length()-1 && cmd.substring( i , i+1 ).equals( "^" ) &&
					 cmd.substring( i+1 , i+2 ).equals( "^" ) )
				{
					buff.append( '^' );
					// Skips the second character of the doubled pair so it is not read again.
					++i;
				}
				else
					if ( i < cmd.length()-1 && cmd.substring( i , i+1 ).equals( "&" ) &&
						 !cmd.substring( i+1 , i+2 ).equals( "&" ) )
						buff.append( " and " );
					else
						if ( i < cmd.length()-1 && cmd.substring( i , i+1 ).equals( "&" ) &&
							 cmd.substring( i+1 , i+2 ).equals( "&" ) )
						{
							buff.append( '&' );
							++i;
						}
						else
							buff.append( cmd.charAt( i ) );
		}

		return buff.toString();
	}

	/**
	 * ops is checked in array order and the first prefix match wins, so longer operators must come
	 * before their prefixes. With {">=", ">"}, ">=5" gives {">=", "5"}, but with {">", ">="} it
	 * gives {">", "=5"}. With no match the result is {null, cmd}.
	 */
	public static String[] stripOperator( String cmd , String[] ops ) {
		String[] operatorAndRest = {null, cmd};

		for ( int i=0; i<ops.length; i++ )
			if ( cmd.startsWith( ops[i] ) ) {
				operatorAndRest[0] = ops[i];
				operatorAndRest[1] = cmd.substring( ops[i].length() );
				break;
			}

		return operatorAndRest;
	}

	public static String embraceUpper( String condition ) {
		return "UPPER( " + condition + " )";
	}

	/**
	 * Doubles each single quote so the text can sit inside a SQL string literal: "O'Neil" becomes
	 * "O''Neil". The pattern is a regex, but a quote has no special meaning there.
	 */
	public static String failSafe( String condition ) {
		return condition.replaceAll( "'" , "''" );
	}

	/**
	 * Each input string is split, and all pieces go into one flat list in input order. For "(" or
	 * ")" on a string that hasOperators accepts, StringTokenizer splits on every occurrence and
	 * drops empty pieces. Otherwise the scan below splits only on a single separator and treats a
	 * doubled one as a literal. Empty pieces are dropped, and each piece goes through
	 * StringUtils.replaceAll with the doubled separator and the single one.
	 */
	public static ArrayList parseByOperator( ArrayList cmdList , String sSeparator ) {
		int i, j, k;
		ArrayList tmp;
		ArrayList list = new ArrayList();
		for ( i = 0; i < cmdList.size(); i++ ) {
			tmp = new ArrayList();
			String s = (String) cmdList.get( i );
			if ( ( sSeparator.equals( "(" ) || sSeparator.equals( ")" ) ) && hasOperators( s ) ) {
				StringTokenizer st = new StringTokenizer( s , sSeparator );
				while ( st.hasMoreTokens() )
					tmp.add( st.nextToken( sSeparator ) );
			} else {
				k = 0;
				for ( j = 0; j < s.length(); j++ ) {
					// A separator not followed by itself ends the current piece, and k moves to
					// where the next piece starts.
					if ((j < s.length()-1) && s.substring( j , j+1 ).equals( sSeparator ) && !s.substring( j+1 , j+2 ).equals( sSeparator )) {
						tmp.add( s.substring( k , j ) );
						k = j+1;
					} else
						if ( s.substring( j , j+1 ).equals( sSeparator ) ) {
							// A separator in the last position ends the final piece without being
							// included, and k is set to the length so nothing more is added after
							// the loop.
							if ( j == s.length()-1 ) {
								tmp.add( s.substring( k , s.length() - 1 ) );
								k = s.length();
							}
							j++;
						}
				}              //for j
			
				// k stays 0 only when no split happened, because every split sets k to at least 1;
				// the whole string is then one piece.
				if ( k == 0 ) {
					tmp.add( s );
				} else
					if ( k < s.length() ) {
						tmp.add( s.substring( k, s.length() ) );
					}
			}
			for ( j = 0; j < tmp.size(); j++ )
				if (!"".equals(tmp.get( j )))
					list.add( StringUtils.replaceAll(( (String) tmp.get( j )), sSeparator+sSeparator, sSeparator ) );
		}
		return list;
	}

	/**
	 * Calls equals on each element, so a null element throws NullPointerException; a null target
	 * simply never matches.
	 */
	public static boolean contains( Object[] objs , Object target ) {
		for ( int i = 0; i < objs.length; i++ ) {
			if ( objs[i].equals( target ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same matching as the array form, walking the list through its iterator.
	 */
	public static boolean contains( List objs , Object target ) {
		Iterator itr = objs.iterator();

		while ( itr.hasNext() ) {
			if ( itr.next().equals( target ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The string is split in four passes: first "(", then ")", then "&", then "^". Each pass works
	 * on every piece the previous pass produced, so the result is one flat list with no nesting
	 * kept.
	 */
	public static ArrayList parseCommands( String complicatedCommand ) {
		ArrayList list = new ArrayList();
		list.add( complicatedCommand );
		return parseByOperator(
			   parseByOperator( parseByOperator(
			   parseByOperator( list , "(" ) , ")" ) , "&" ) , "^" );
	}

	/**
	 * The last parameter is passed as the namespace URI to Attributes.getValue(uri, localName).
	 * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" yield false,
	 * not the default.
	 */
	public static boolean getReportXmlAttribute( String RXMLAttributeName , boolean RXMLAttributeDefaultValue ,
		Attributes ngaAttributes , String comment ) {
		  return ( null != ngaAttributes.getValue( comment , RXMLAttributeName ) )
			  ? Boolean.valueOf( ngaAttributes.getValue( comment , RXMLAttributeName ).trim() ).booleanValue()
			  : RXMLAttributeDefaultValue;
	}

	/**
	 * The value is trimmed, and an attribute that is present but empty returns "" rather than the
	 * default.
	 */
	public static String getReportXmlAttribute( String RXMLAttributeName , String RXMLAttributeDefaultValue ,
		Attributes ngaAttributes , String comment ) {
		  return ( null != ngaAttributes.getValue( comment , RXMLAttributeName ) )
			  ? ngaAttributes.getValue( comment , RXMLAttributeName ).trim()
			  : RXMLAttributeDefaultValue;
	}

	/**
	 * Unlike the other overloads the value is not trimmed, so " 5" fails; the
	 * NumberFormatException reaches the caller unchanged.
	 */
	public static int getReportXmlAttribute( String RXMLAttributeName , int RXMLAttributeDefaultValue ,
		Attributes ngaAttributes , String comment ) throws NumberFormatException {
		  try {
			  return ( null != ngaAttributes.getValue( comment , RXMLAttributeName ) )
				  ? Integer.parseInt( ngaAttributes.getValue( comment , RXMLAttributeName ) )
				  : RXMLAttributeDefaultValue;
		  } catch ( NumberFormatException iosnfe ) {
			  throw iosnfe;
		  }
	}

	/**
	 * 1 maps to "ASC" and -1 to "DESC"; any other number, 0 included, gives "".
	 */
	public static String getSortDirectionStringValueFromInt( final int direction ) {
		switch ( direction ) {
			  case 1:
				  return "ASC";

			  case -1:
				  return "DESC";

			  default:
				  return "";
		  }
	}

	/**
	 * Inverse of the method above; matching is case-sensitive, so "asc" or null give 0.
	 */
	public static int getSortDirectionIntValueFromString( final String STRING ) {
		if ( null == STRING ) {
			return 0;
		}

		if ( STRING.equals( "ASC" ) ) {
			return 1;
		} else if ( STRING.equals( "DESC" ) ) {
			return -1;
		}

		return 0;
	}

	public static String getDefaultDateFormat( ITranslator translator ,
		Locale locale ) {
		return (String) KeyUtils.parseKeySafe( "common.formatting.dateFormat" ,
			translator , locale , "dd/MM/yyyy" );
	}

	public static String getDefaultNumberFormat( ITranslator translator ,
		Locale locale ) {
		return (String) KeyUtils.parseKeySafe( "common.formatting.floatFormat.2" , 
			translator , locale , "#,##0.00" );
	}

	public static int getFiltersNumber(final SearchEngine searchEngine) {
	  
		// With bind values {a="x", b=" ", c="#NULL!"} and filter fields on a, b, c and d, only a
		// counts, so the result is 1; d has no bound value at all.
		int fieldsNumberWithFilter = 0;

		Vector      filterFields        = searchEngine.getFilterFields();
		Map         bindValues          = searchEngine.getBindVariableValues();
		
		if( filterFields != null )
		{
			String   argumentName  = null;
			Object   value         = null;
			
			for ( FilteredField filteredField : (Vector<FilteredField>)filterFields ) {
				argumentName  = filteredField.getArgumentName();
				value = null;
				if ( bindValues != null ) {
					value = bindValues.get( argumentName );
				} 
				
				// count only filters with a non-empty value
				if ( null!=value ) {
					if ( value.toString().compareTo("#NULL!")!=0 &&
						 !value.toString().trim().equals("") )
					{
						++fieldsNumberWithFilter;
					}
				}
			}
		}
		
		return fieldsNumberWithFilter;
	}

	/**
	 * Returns the first character that is not an ASCII digit or letter: "dd/MM/yyyy" gives "/",
	 * "yyyy-MM-dd" gives "-", and "yyyyMMdd" gives null.
	 */
	public static String getSeparatorFromDateFormat(String dateFormat) {
		char[] chars = dateFormat.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (((chars[i] < '0') || (chars[i] > '9')) &&
				((chars[i] < 'A') || (chars[i] > 'Z')) &&
				((chars[i] < 'a') || (chars[i] > 'z'))) {
				return String.valueOf(chars[i]);
			}
		}

		return null;
	}

	/**
	 * The format is split on the letters h, H, m, M, s and S, and the first piece that is not
	 * blank is returned. "HH:mm:ss" splits into "", "", ":", "", ":" and yields ":". A format made
	 * only of those letters splits into an empty array and gives null, while a separator made only
	 * of spaces is skipped as blank and "" is returned.
	 */
	public static String getSeparatorFromTimeFormat(String timeFormat) {
		String separator = "";
		String mask = "[hHmMsS]";
		
		String[] splits = timeFormat.split(mask);
		if (splits.length < 1) {
			return null;
		}

		for (int i=0; i<splits.length; i++) {
			if (!splits[i].trim().equals("")) {
				separator = splits[i];
				break;
			}
		}
		
		return separator;
	}
	
	/**
	 * Returns the raw pieces, leading empty ones included: "HH:mm" gives {"", "", ":"}.
	 * String.split drops trailing empty pieces, and a format of only mask letters gives null.
	 */
	public static String[] getSeparatorsFromTimeFormat(String timeFormat) {
		String mask = "[hHmMsS]";
		
		String[] separators = timeFormat.split(mask);
		if (separators.length < 1) {
			return null;
		}
		
		return separators;
	}
	
    /**
     * Exact, case-sensitive match that returns the first index; a null element throws
     * NullPointerException.
     */
    public static int contain (String[] array , String key) {
    	
    	if (array==null || array.length==0) {
    		return -1;
    	}
    	
    	for (int i = 0 ; i<array.length ; i++) {
    		if (array[i].equals(key)) {
    			return i; 
    		}
    	}
    	return -1;
    }
    
    /**
     * Same as contain but ignoring case, so {"ASC", "desc"} with "DESC" gives 1.
     */
    public static int containsString(String[] array , String key) {
    	
    	if (array==null || array.length==0) {
    		return -1;
    	}
    	
    	for (int i = 0 ; i<array.length ; i++) {
    		if (array[i].equalsIgnoreCase(key)) {
    			return i; 
    		}
    	}
    	return -1;
    }
    
    /**
     * Ignores case. The first element that is not a String ends the search with -1, even if a
     * later element would match.
     */
    public static int contain (List list , String key) {
    	
    	if (list==null || list.size()==0) {
    		return -1;
    	}
    	
    	for (int i = 0 ; i<list.size() ; i++) {
    		try {
    			if (((String)list.get(i)).equalsIgnoreCase(key)) {
    				return i; 
    			}
    		} catch (java.lang.ClassCastException e) {
    			return -1;
    		}
    		
    	}
    	return -1;
    }
    
    /**
     * Reads from the enumeration, so every element up to and including a match is consumed and
     * cannot be read again. Elements are compared through toString, ignoring case.
     */
    public static boolean contain (Enumeration enu , String key) {
    	
    	if (enu==null) {
    		return false;
    	}
    	
    	while (enu.hasMoreElements()) {
    		try {
    			if (enu.nextElement().toString().equalsIgnoreCase(key)) {
    				return true; 
    			}
    		} catch (java.lang.ClassCastException e) {
    			return false;
    		}
    	}
    	
    	return false;
    }
    
	/**
	 * Compares the value field of each ReportXMLArgumentPossibleValue, ignoring case, and returns
	 * its index. An element of another type ends the search with -1.
	 */
	public static int containLabel( List list , String match ) {
		if ( null==list || list.size()==0 ) {
			return -1;
		}

		for ( int i = 0; i < list.size(); i++ ) {
			try {
				if ( ((ReportXMLArgumentPossibleValue) list.get( i )).value.equalsIgnoreCase( match ) ) {
					return i;
				}
			} catch ( java.lang.ClassCastException e ) {
				return -1;
			}
		}
		
		return -1;
	}
    
    /**
     * Counts TYPE_ARGUMENT symbols whose column is not hidden and has a filter. Symbols of other types
     * are not inspected.
     */
    public static int getHowManyVisibleFilter(Vector tsList) {
    	
    	int howMuch = 0;
    	// Each element must be a TemplateSymbol, and argument symbols must carry a reportColumn,
    	// since its fields are read without a null check.
    	for (TemplateSymbol templateSymbol : (Vector<TemplateSymbol>)tsList) {
    		if (  templateSymbol.symbolType == TemplateSymbol.TYPE_ARGUMENT ) {
    			ReportColumn reportColumn = templateSymbol.reportColumn;
    			if ((!reportColumn.isHidden) && reportColumn.hasFilter) {
    				howMuch++;
    			}
    		}
    	}
    	
    	return howMuch;
    	
    }

	/**
	 * Slashes and backslashes become "|", "*" and "?" become "-", and square brackets become round
	 * ones, so "Q1/Q2 [draft]?" becomes "Q1|Q2 (draft)-".
	 */
	public static String escapeCsvTitle( final String TITLE ) {
		String t = StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(
		TITLE , "/" , "|" ) ,
		"\\" , "|" ) ,
		"*" , "-" ) ,
		"?" , "-" ) ,
		"[" , "(" ) ,
		"]" , ")" );
		// titles longer than 31 chars are cut to 30
		if ( t.length() > 31 ) {
			t = t.substring( 0, 30 );
		}
		return t;
	}

	/**
	 * Characters reserved in file names are replaced, with no length limit. Slash, backslash, "|"
	 * and "=" become "_"; "*", "?" and ":" become "-"; the double quote becomes a single quote;
	 * angle brackets become square ones. "a/b:c?" becomes "a_b-c-".
	 */
	public static String escapeFileTitle( final String TITLE ) {
		return StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(
		TITLE , "/" , "_" ) ,
		"\\" , "_" ) ,
		"*" , "-" ) ,
		"?" , "-" ) ,
		":" , "-" ) ,
		"\"" , "'" ) ,
		"<" , "[" ) ,
		">" , "]" ) ,
		"|" , "_" ) ,
		"=" , "_" );
	}

	/**
	 * With rawBytes the bytes are decoded by the platform default charset. Otherwise a lead byte
	 * listed below combines with the byte after it into one char, and i skips that second byte. A
	 * lead byte with an unlisted follower, or in the last position, is copied alone. The array is
	 * sized b.length because the output never has more chars than the input has bytes, and cc
	 * counts the chars written.
	 */
	public static String charGroup( byte[] b , boolean rawBytes )
	{
		if ( !rawBytes )
		{
			char [] c = new char[ b.length ];
			int cc    = 0;

			for (int i=0; i<b.length; i++)
				switch ( b[i] )
				{
					case -62:
						if ( i != ( b.length - 1 ) )
							switch ( b[ i+1 ] )
							{
								case -86:
									c[cc++] = '\u015e';
									++i;
									break;
								case -70:
									c[cc++] = '\u015f';
									++i;
									break;
								default:
									c[cc++] = (char) b[i];
							}
						else
							c[cc++] = (char) b[i];
						break;
					case -61:
						if ( i != ( b.length - 1 ) )
							switch ( b[ i+1 ] )
							{
								case -126:
									c[cc++] = '\u00C2';
									++i;
									break;
								case -94:
									c[cc++] = '\u00E2';
									++i;
									break;
								case -114:
									c[cc++] = '\u00CE';
									++i;
									break;
								case -82:
									c[cc++] = '\u00EE';
									++i;
									break;
								case -125:
									c[cc++] = '\u0102';
									++i;
									break;
								case -93:
									c[cc++] = '\u0103';
									++i;
									break;
								case -98:
									c[cc++] = '\u0162';
									++i;
									break;
								case -66:
									c[cc++] = '\u0163';
									++i;
									break;
								default:
									c[cc++] = (char) b[i];
							}
						else
							c[cc++] = (char) b[i];
						break;
					default:
						c[cc++] = (char) b[i];
				}
			return new String( c , 0 , cc );
		} else {
			return new String( b );
		}
	}

	/**
	 * The encoding field picks the path. "ALS-16" strips zero bytes before decoding, "UTF-8" maps
	 * byte pairs through its own table, and any other value decodes with the platform default
	 * charset. A null array gives "" on the first two paths.
	 */
	public static String charGroup( byte[] b )
	{   
		if( "ALS-16".compareTo( encoding )==0){
			
			if (b==null) {
				return "";
			} else {
				// drop the zero bytes
				byte[] nonZeroBytes = new byte[ b.length ];
				// the non-zero bytes keep their order, and validBytes is cut to their count
				int count = 0;
				for (int i=0; i<b.length; i++) {
					if ( b[i] != 0 ) {
						nonZeroBytes[ count ] = b[i];
						++count;
					}
				}
				byte[] validBytes = new byte[ count ];
				System.arraycopy( nonZeroBytes , 0 , validBytes , 0 , validBytes.length );
			    // For {65, 0, 66, 0}, count is 2 and the decoded bytes are {65, 66}, so with an
			    // ASCII-compatible default charset the result is "AB".
			    return new String( validBytes );
			}
			
		} else {
		
			// The lead and follower bytes matched here differ from those in the two-argument
			// charGroup, so the two methods can return different strings for the same input.
			if ( "UTF-8".compareTo( encoding ) != 0 ) {
			    return new String( b );
			} else {
				if (b==null) {
					return "";
				} else {
					char [] c = new char[ b.length ];
					int cc = 0;

					for (int i=0; i<b.length; i++)
			
						switch ( b[i] )	{
							case -61:
								if ( i != ( b.length - 1 ) )
									switch ( b[ i+1 ] )
									{
										case -94:
											c[cc++] = '\u00E2';
											++i;
											break;
										case -82:
											c[cc++] = '\u00EE';
											++i;
											break;
										case -126:
											c[cc++] = '\u00C2';
											++i;
											break;
										case -114:
											c[cc++] = '\u00CE';
											++i;
											break;
										default:
											c[cc++] = (char) b[i];
									}
								else
									c[cc++] = (char) b[i];
								break;
	
							case -60:
								if ( i != ( b.length-1 ) )
									switch ( b[ i+1 ] )
									{
										case -126:
											c[cc++] = '\u0102';
											++i;
											break;
										case -125:
											c[cc++] = '\u0103';
											++i;
											break;
										default:
											c[cc++] = (char) b[i];
									}
								else
									c[cc++] = (char) b[i];
								break;
	
							case -59:
								if ( i != ( b.length-1 ) )
									switch ( b[ i+1 ] )
									{
										case -98:
											c[cc++] = '\u015e';
											++i;
											break;
										case -97:
											c[cc++] = '\u015f';
											++i;
											break;
										case -94:
											c[cc++] = '\u0162';
											++i;
											break;
										case -93:
											c[cc++] = '\u0163';
											++i;
											break;
										default:
											c[cc++] = (char) b[i];
									}
								else
									c[cc++] = (char) b[i];
								break;
	
							default:
								c[cc++] = (char) b[i];
						}

					return new String( c , 0 , cc );
				}
			}
		}
	}
	
	/**
	 * Replaces the UTF-8 encoded Romanian diacritics with their plain letters.
	 */
	
	public static String charUngroup( byte[] b ) {
		// Matches the same lead and follower pairs as the UTF-8 branch of charGroup(byte[]), but
		// writes one ASCII letter for each pair. All other bytes are cast to char one by one, and
		// a null array gives "".
		int count = 0;
		
		if  (b!=null) {
			char [] chars = new char[ b.length ];

			for (int i=0; i<b.length; i++)
			  switch ( b[i] ){
			    case -61:
				    if ( i != ( b.length-1 ) )
					    switch ( b[ i+1 ] ){
					      case -94:
				          chars[count++] = 'a';
				          ++i;
						      break;

					      case -82:
				          chars[count++] = 'i';
				          ++i;
						      break;

					      case -126:
                    chars[count++] = 'A';
					          ++i;
						      break;

						    case -114:
                    chars[count++] = 'I';
				          ++i;
						      break;

						    default:
							    chars[count++] = (char) b[i];
					    }else
						      chars[count++] = (char) b[i];
				  	break;

				  case -60:
            if ( i != ( b.length-1 ) )
              switch ( b[ i+1 ] ) {
		            case -126:
                  chars[count++] = 'A';
                  ++i;
	                  break;

	            	case -125:
                  chars[count++] = 'a';
                  ++i;
	                  break;

		            default:
			            chars[count++] = (char) b[i];
		            }
		          else
	            	chars[count++] = (char) b[i];
	            	break;

            case -59:
		          if ( i != ( b.length-1 ) )
              switch ( b[ i+1 ] ){
		            case -98:
                  chars[count++] = 'S';
			            ++i;
	                  break;

		            case -97:
                  chars[count++] = 's';
                  ++i;
	                  break;

		            case -94:
                  chars[count++] = 'T';
                  ++i;
	                  break;

		            case -93:
                  chars[count++] = 't';
	                ++i;
 	                  break;

	            	default:
	                chars[count++] = (char) b[i];
                }else
                  chars[count++] = (char) b[i];
                  break;

              default:
                chars[count++] = (char) b[i];
             }
                return new String( chars , 0 , count );
             } else {
    		return "";
    	}
            
    }
	
    /**
     * Acts only in UTF-8 mode: the string is encoded to UTF-8 bytes and passed to charGroup with
     * rawBytes false, whose table differs from the one-argument form. Every Java platform must
     * support UTF-8, so the catch is not reached in practice.
     */
    public static String stringGroup( String s ) {
    	try {
    		if ( "UTF-8".compareTo( encoding ) != 0 ) {
    			return s;
    		} else {
    			return charGroup( s.getBytes( "UTF-8" ) , false );
    		}
    	} catch ( UnsupportedEncodingException uee ) {
    		return s;
    	}
    }

    /**
     * Same flow as stringGroup but through charUngroup, so in UTF-8 mode each matched pair comes
     * back as a plain letter.
     */
    public static String stringUngroup( String s ) {
    	try {
    		if ( "UTF-8".compareTo( encoding ) != 0 ) {
    			return s;
    		} else {
    			return charUngroup( s.getBytes( "UTF-8" ) );
    		}
    	} catch ( UnsupportedEncodingException uee ) {
    		return s;
    	}
    }

	/**
	 * Returns the label, with character grouping applied
	 * when <code>grouped</code> is set.
	 */
	public static String getLabel( final String FILE_LABEL , final boolean grouped ) {
	    if ( !grouped )
	    {
	        return FILE_LABEL;
	    }
	    
		return stringGroup( FILE_LABEL );
	}
	
	/**
	 * Lists the names of methods and fields declared by the object's own class, leaving out
	 * inherited ones; each non-private field also shows its value. Values are read through
	 * Field.get without setAccessible, so a field the caller may not access throws
	 * IllegalAccessException. That stops the field list where it is, and the partial dump is
	 * returned. A null obj throws NullPointerException.
	 */
	public static String traceObject(Object obj){
		
		StringBuffer objDump = new StringBuffer ();
		Class clazz = obj.getClass ();
		
		Method methodPool[] = clazz.getDeclaredMethods();
	    Field fieldPool[] = clazz.getDeclaredFields();
	    Method method;
	    Field field;
		    	
	    Object value = null;
	
	    objDump.append (    "\nmethods[" + methodPool.length     + "]: " );
	    for ( int i=0; i<methodPool.length; i++ ) { 
	    	method = methodPool[i];
	    	objDump.append( "\n->" + method.getName() );
	    }
	    	
		try {
	    		
	    	objDump.append (    "\nfields[" + fieldPool.length   + "]: " );
	    		
	    	for ( int i=0; i<fieldPool.length; i++ ) { 
	    		field = fieldPool[i];
	    		objDump.append( "\n->" + field.getName() );
	    		  
	    		if ( !Modifier.isPrivate(field.getModifiers()) ) {
	    			value = field.get( obj );
	    			objDump.append( "[" + value + "]");
	    		}
	    	}
		} catch (IllegalAccessException ke ) {
	    	ke.printStackTrace ();
	    }
	    	
		return new String( objDump );
	}
	
	/**
	 * Matching ignores case. Among overloads the first one in the given array wins, and
	 * Class.getDeclaredMethods returns methods in no set order.
	 */
	public static Method findMethodByName( final String name , Method[] methods ) {
		for ( int i=0 ; i<methods.length ; i++ ) {
		 	if ( methods[i].getName().equalsIgnoreCase( name ) ) {
		 		return methods[i];
		 	}
		}
		return null;
	}
		
	/**
	 * The getter is invoked with no arguments, so it must take none. Method.invoke boxes a
	 * primitive result, which is why the "double" branch can cast to Double and the "int" branch
	 * to Integer; an Integer 7 becomes 7.0. A return type not listed, such as BigDecimal, gives
	 * null.
	 */
	public static Double getDoubleValue( Method getter , Object object )
	throws IllegalAccessException , InvocationTargetException {
    	String  type = getter.getReturnType().getName();
    	Object value = getter.invoke( object );
    	
    	Double result = null;
    	
    	if ( value == null ) {
    		return null;
    	}
    	
    	if ( type.equals( "java.lang.Double" ) ) {
    		result = (Double) value;
    	} else if ( type.equals( "java.lang.Float" ) ) {
    		result = new Double( ((Float) value).floatValue() );
    	} else if ( type.equals( "java.lang.Long" ) ) {
    		result = new Double( ((Long) value).longValue() );
    	} else if ( type.equals( "java.lang.Integer" ) ) {
    		result = new Double( ((Integer) value).intValue() );
    	} else if ( type.equals( "java.lang.Short" ) ) {
    		result = new Double( ((Short) value).shortValue() );
    	} else if ( type.equals( "java.lang.Byte" ) ) {
    		result = new Double( ((Byte) value).byteValue() );
    	} else if ( type.equals( "double" ) ) {
    		result = (Double) value;
    	} else if ( type.equals( "float" ) ) {
    		result = new Double( ((Float) value).floatValue() );
    	} else if ( type.equals( "int" ) ) {
    		result = new Double( ((Integer) value).intValue() );
    	} else if ( type.equals( "long" ) ) {
    		result = new Double( ((Long) value).longValue() );
    	} else if ( type.equals( "short" ) ) {
    		result = new Double( ((Short) value).shortValue() );
    	} else if ( type.equals( "byte" ) ) {
    		result = new Double( ((Byte) value).byteValue() );
    	}
    	
    	return result;
	}
	
	/**
	 * type is a class or primitive name in the form Class.getName gives. Short and Byte are parsed
	 * as integers and then narrowed, so "300" as byte gives 44 (300 minus 256). An unlisted type
	 * or a null value gives null.
	 */
	public static Number getExactClassValue( String value , String type , NumberTool nt ) {

    	Number result = null;
    	try {
    		if ( value != null ) {
    			if ( type.equals( "java.lang.Double" ) ) {
    				result = nt.parseDouble(value);
    			} else if ( type.equals( "java.lang.Float" ) ) {
    				result = nt.parseFloat(value);
    			} else if ( type.equals( "java.lang.Long" ) ) {
    				result = nt.parseLong(value);
    			} else if ( type.equals( "java.lang.Integer" ) ) {
    				result = nt.parseInteger(value);
    			} else if ( type.equals( "java.lang.Short" ) ) {
    				result = new Short(nt.parseInteger(value).shortValue());
    			} else if ( type.equals( "java.lang.Byte" ) ) {
    				result = new Byte(nt.parseInteger(value).byteValue());
    			} else if ( type.equals( "double" ) ) {
    				result = nt.parseDouble(value);
    			} else if ( type.equals( "float" ) ) {
    				result = nt.parseFloat(value);
    			} else if ( type.equals( "int" ) ) {
    				result = nt.parseInteger(value);
    			} else if ( type.equals( "long" ) ) {
    				result = nt.parseLong(value);
    			} else if ( type.equals( "short" ) ) {
    				result = new Short(nt.parseInteger(value).shortValue());
    			} else if ( type.equals( "byte" ) ) {
    				result = new Byte(nt.parseInteger(value).byteValue());
    			}
    		}    	    
    	} catch (ClassCastException e) {
    		return null;
    	}
    	return result;
	}
	
	/**
	 * Converts String values to any type passed in the types Map.
	 * This Map must have been filled with type information for
	 * all of the bind arguments the query uses.
	 *
	 * @param values a map containing String values for the arguments
	 * Examles of types are: "java.lang.Integer",
	 * "java.lang.String", "java.lang.Long", "java.util.Date" etc..
	 */
	public static Map prepareExactClass( Map values ,
		                                 Map types  ,
		                                 Map formats  ,
		                                 Locale locale ) { 
		// With an empty argument list every type must come from the types map, and no statement
		// argument can supply one.
		List arguments = new ArrayList();

		return prepareExactClassTryArguments(arguments, values, types, formats, locale);
	}

	/**
	 * values is changed in place and returned, since castValues is the same map and not a copy.
	 * Types and formats are looked up by the value's key, so both maps must be non-null. arguments
	 * must hold ReportXmlStatementArgument objects, which are indexed by name here for the
	 * fallback below.
	 */
	public static Map prepareExactClassTryArguments(List arguments, Map values ,
		Map types , Map formats , Locale locale )
	{
		Utils.traceMap( values );

		Map castValues = values;
		Map castTypes  = types;
		Map castRXArgs = new HashMap();
		Map castFormats = formats;

		int count = arguments.size();
		ReportXmlStatementArgument argument;

		for ( int i = 0; i < count; i++ )
		{
			argument = (ReportXmlStatementArgument)arguments.get(i);
			castRXArgs.put(argument.argumentName, argument);
		}

		Object key;
		Object value;
		String type;
		String format;

		try {

			// For a HashMap, a put on a key already present is not a structural change, so
			// replacing values while iterating keySet does not throw
			// ConcurrentModificationException.
			for ( Iterator ki = castValues.keySet().iterator(); ki.hasNext(); ) {
				key = ki.next();
				value = castValues.get( key );
				type = (String) castTypes.get( key );
				format = (String) castFormats.get( key );
				
				// With no bound type the statement argument's type applies, and its format where
				// none was given.
				if (type == null) {
					ReportXmlStatementArgument argumentAux = (ReportXmlStatementArgument) castRXArgs.get(key);

					if (argumentAux != null) {
						type = argumentAux.argumentType;
						if (format == null || format.equals(""))
							format = argumentAux.argumentFormat;
					}
				}
				
				// A null value, a value that is no longer text, or a format with no type, is left
				// unconverted; the put stores the same value again.
				if ( value == null || !( value instanceof String ) || ( type == null && format != null ) ) {
					System.out.println("values.put( key, value ): " + key + "|" + value);
					castValues.put(key, value);
					continue;
				}
				
				// Dates go to DateTool with the format, and numbers build a fresh NumberTool from
				// format and locale for each value. Any other type, such as "java.lang.String",
				// stores the text back unchanged.
				if (Utils.isADate(type)) {
					castValues.put(key, DateTool.parseDateFromString((String) value, format));
				} else {
					if (Utils.isANumber(type)){
                        if (type.equals("java.lang.Double") || type.equals("double")) { 
                            castValues.put(key, new NumberTool(format, locale).parseDouble((String)value));
                        } else if (type.equals("java.lang.Float") || type.equals("float")) {
                            castValues.put(key, new NumberTool(format, locale).parseFloat((String)value));
                        } else if (type.equals("java.lang.Long") || type.equals("long")) {
                            castValues.put(key, new NumberTool(format, locale).parseLong((String)value));
                        } else if (type.equals("java.lang.Integer") || type.equals("int")) {
                            castValues.put(key, new NumberTool(format, locale).parseInteger((String)value));
                        } else if (type.equals("java.lang.Short") || type.equals("short")) {
                            NumberTool nt = new NumberTool(format, locale);
                            // Short and Byte parse as Integer and then narrow, so "70000" as short
                            // wraps to 4464.
                            castValues.put(key, new Short(nt.parseInteger((String)value).shortValue()));
                        } else if (type.equals("java.lang.Byte") || type.equals("byte")) {
                            NumberTool nt = new NumberTool(format, locale);
                            castValues.put(key, new Byte(nt.parseInteger((String)value).byteValue()));
                        }
					} else {
						castValues.put(key, (String) value);
					}
				}
			}
		} catch ( ClassCastException iscce ) {
			// A ClassCastException, such as a type or format that is not a String, stops the loop
			// and returns null; values converted before it stay converted in the map.
			iscce.printStackTrace();
			return null;
		}
		return castValues;
	}
	
	/**
	 * Matches the two date class names exactly; TYPE must be non-null.
	 */
	public static boolean isADate( final String TYPE ) {
		return ( TYPE.equals( "java.util.Date" ) || TYPE.equals( "java.sql.Date" ) ) ? true : false;
	}
	
	public static boolean isAString( final String TYPE ) {
		return ( TYPE.equals( "java.lang.String" ) ) ? true : false;
	}

	/**
	 * Accepts a boxed or a primitive numeric name, such as "java.lang.Long" or "long"; BigDecimal
	 * and BigInteger do not count.
	 */
	public static boolean isANumber( final String TYPE ) {
		return isANumberObject( TYPE ) || isANumberPrimitive( TYPE );
	}

	public static boolean isANumberObject( final String TYPE ) {
		return ( TYPE.equals( "java.lang.Double" ) ||
				 TYPE.equals( "java.lang.Float" )  ||
				 TYPE.equals( "java.lang.Long" )   ||
				 TYPE.equals( "java.lang.Integer" )||
				 TYPE.equals( "java.lang.Short" )  ||
				 TYPE.equals( "java.lang.Byte" )  ) ? true : false;
	}

	public static boolean isANumberPrimitive( final String TYPE ) {
		return ( TYPE.equals( "double" ) ||
				 TYPE.equals( "float" )  ||
				 TYPE.equals( "long" )   ||
				 TYPE.equals( "int" )    ||
				 TYPE.equals( "short" )  ||
				 TYPE.equals( "byte" )  ) ? true : false;
	}
    
    /**
     * Prints every entry with the runtime class of its value to standard output; a null value
     * prints with empty brackets.
     */
    public static void traceMap(Map map) {
        for (Iterator ki = map.keySet().iterator(); ki.hasNext();) {
            Object key = ki.next();
            System.out.println("key = "+key+"; value = "+map.get(key)+"["+((map.get(key)!=null)?map.get(key).getClass():"")+"]");
        }
    }
    
    /**
	 * Builds select items from the possible argument values.
	 */
	public static Vector getSelectList( Vector xmlAVL , ITranslator translator , Locale locale ) {
		// Elements that are not ReportXMLArgumentPossibleValue are skipped. The value and the
		// label each go through KeyUtils.parseStatement, and the value becomes the item's first
		// argument.
		Vector selectList = new Vector();
		
		for ( Object object : xmlAVL ) {
			if ( object instanceof ReportXMLArgumentPossibleValue ) {
				ReportXMLArgumentPossibleValue xmlAPV = (ReportXMLArgumentPossibleValue) object;
				String key = KeyUtils.parseStatement( xmlAPV.value , translator , locale );
				String value = KeyUtils.parseStatement( xmlAPV.label , translator , locale );
				selectList.add( new SelectItem(key, value) );
			}
		}
		
		return selectList;
	}
	
	/**
	 * Runs a statement that returns just the value and label as strings.
	 */
	public static Vector getSelectList( String sql , ITranslator iTranslater , Locale locale )
	throws UTLSystemException {
		
        // The connection is taken before the try and released in finally whatever happens, after
        // the result set and then the statement are closed. A failure while closing is logged and
        // does not stop the later steps.
        Connection           conn =            DBConnection.getConnection();
        PreparedStatement     stm =                                    null;
        ResultSet              rs =                                    null;
    
        Vector selectList = new Vector();
    
        try {
        	sql = KeyUtils.parseStatement( sql , iTranslater , locale );
        	
        	Log.getInstance().log(Log.FINEST,"execute sql "+sql);
        	
        	stm = conn.prepareStatement( sql );
    			
        	rs = stm.executeQuery();
        	// The query must return columns named "value" and "label"; items keep the row order of
        	// the result set.
        	while (rs.next()) 
        	  selectList.add(new SelectItem(rs.getString("value"), rs.getString("label")));        
        } catch (SQLException sqle) {
        	// Only SQLException is rewrapped, and the new message carries the method name and the
        	// statement text after parseStatement.
        	throw new UTLSystemException("DBHelper.getSelectList() exception on " + sql);
        } finally {
        	try {
        		if (null!=rs)  rs.close();
        	} catch (Exception e) {
        		Log.getInstance().log(Log.SEVERE , e.getMessage());
        	}
    			
        	try {
        		if (null!=stm) stm.close();
        	} catch (Exception e) {
        		Log.getInstance().log(Log.SEVERE , e.getMessage());
        	}
    			
        	DBConnection.releaseConnection(conn);
        }
    
		return selectList;
	}
}
