/*
 * Static helpers for a report engine: binding named parameters into JDBC statements, rendering a
 * statement with its values for logs, splitting and rewriting filter text on parentheses and the
 * '&' and '^' operators, turning typed numbers and dates into SQL text, building DBF fields,
 * reading report XML attributes, and collapsing listed byte pairs into single accented or plain
 * characters. getInternalPreparedStatement calls explainStatement when binding fails, so the log
 * and the exception carry the SQL with its values filled in. parseCommands chains parseByOperator,
 * which consults hasOperators. The static encoding field, read once from configuration, chooses
 * the branch of charGroup(byte[]) and decides whether stringGroup and stringUngroup change
 * anything. No other state is shared between calls.
 */
package ro.dalviro.utils.reportengine.db.utils;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

import com.linuxense.javadbf.DBFField;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBConnection;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.TemplateSymbol;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.SelectItem;

public class Utils {
	
	/**
	 * Read once when the class is initialised, with "UTF-8" when the property is absent; it is
	 * public and non-final, so assigning it later changes charGroup(byte[]), stringGroup and
	 * stringUngroup for every caller.
	 */
	public static String encoding=ConfigHolder.getConfigHolder().getProperty("reportEngine.characterEncoding", "UTF-8");

	/**
	 * Prepares the statement and binds the values of the named bind variables in order;
	 * missing values and "#NULL!" are bound as VARCHAR nulls.
	 */
	public static PreparedStatement getInternalPreparedStatement(Connection connection, String sql,
			final List bindVariableNames, final Map bindVariableValues, final ITranslator translator, final Locale locale) throws UTLSystemException {
		// Declared outside the try so that the catch block can close a statement that was prepared
		// but then failed while binding.
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement(sql);
			if (bindVariableNames != null && !bindVariableNames.isEmpty()) {
				Iterator iterator = bindVariableNames.iterator();
				// JDBC parameter indexes start at 1 and i advances once per name, so the order of
				// bindVariableNames must match the order of the '?' markers in sql; a name listed
				// twice is bound once for each listing.
				int i = 1;
				while (iterator.hasNext()) {
					Object value = null;
					String variableName = (String) iterator.next();
					// A null name or a null value map leaves value null, which binds SQL NULL
					// instead of failing.
					if (bindVariableValues != null && variableName != null) {
						value = bindVariableValues.get(variableName);
						if (value != null && value.equals("#NULL!"))
							value = null;
					}

					if (value == null) {
						preparedStatement.setNull(i++, Types.VARCHAR);
					} else {
						// Array values are bound by their first element only, e.g. {"10","20"}
						// binds "10"; an empty array throws here and lands in the catch block like
						// any other binding error.
						if (value.getClass().getName().equals("[Ljava.lang.String;")) {
							String x = ((String[]) value)[0];
							if (x != null && x.equals("#NULL!"))
								x = null;
							if (x == null) {
								preparedStatement.setNull(i++, Types.VARCHAR);
							} else {
								preparedStatement.setObject(i++, x);
							}
						} else {
							preparedStatement.setObject(i++, value);
						}
					}
				}
			}
			return preparedStatement;
		} catch (Exception e) {
			// The message is built before the statement is closed, then logged at SEVERE and
			// carried by the exception; errors from close are swallowed so they cannot replace the
			// original cause.
			String msg = explainStatement(bindVariableNames, bindVariableValues, sql, e, false, 0, 0, translator, locale);
			if (preparedStatement != null) try { preparedStatement.close(); } catch (SQLException ce) { }
			Log.getInstance().log(Log.SEVERE, msg);
			throw new UTLSystemException(msg);
		}
	}

	/**
	 * constructs complete static statement with bind variables fields used for
	 * both exception and debug messages
	 */
	public static String explainStatement(List bindVariableNames, Map bindVariableValues, String sql, 
			Exception e, boolean debug, long t1, long t2, final ITranslator translator, final Locale locale) {
		// With e null the header reports t2 - t1 as elapsed milliseconds, e.g. t1 = 1000 and t2 =
		// 1250 give "[Time:250mls ]"; with an exception only its message heads the text and the
		// times are ignored.
		StringBuffer msg = new StringBuffer("");

		if (e == null)
			msg.append("No execution error (debug)[Time:" + (t2 - t1) + "mls ]");
		else
			msg.append(e.getMessage());

		msg.append("\n");
		// Keys in the SQL are resolved through KeyUtils first, so the logged text is the one that
		// reached the database.
		StringBuffer query = new StringBuffer(KeyUtils.parseStatement(sql, translator, locale));
		StringBuffer bindVariablesNamesAndValues = new StringBuffer("");

		if (bindVariableNames != null && !bindVariableNames.isEmpty()) {
			Iterator iterator = bindVariableNames.iterator();

			while (iterator.hasNext()) {
				Object value = null;
				String variableName = (String) iterator.next();
				if (bindVariableValues != null && variableName != null)
					value = bindVariableValues.get(variableName);

				// "#NULL!" is shown as null here, matching how getInternalPreparedStatement binds
				// it.
				if (value == null || value.equals("#NULL!"))
					value = null;
				bindVariablesNamesAndValues.append("       " + variableName + ": " + value + "\n");
				// Each value replaces the first '?' still present, walking the names in binding
				// order; e.g. "a = ? and b = ?" with values 5 and null becomes "a = 5 and b =
				// null". If there are more names than markers, the extra values appear only in the
				// list below.
				int pos = query.toString().indexOf('?');
				if (pos != -1)
					query.replace(pos, pos + 1, value == null ? "null" : value.toString());
			}
		}

		msg.append("\nOriginal SQL code is:\n\n").append(query);
		if (bindVariableNames != null && !bindVariableNames.isEmpty())
			msg.append("\n\nBind variables are:\n\n").append(bindVariablesNamesAndValues.toString());
		msg.append("\n\n");

		return msg.toString();
	}

	/** Checks whether the filter contains a doubled or trailing operator. The operators
	 * are '&' == 'AND' and '^' == 'OR'
	 */
	public static boolean hasOperators(String filter) {
		// Index 0 records a doubled or trailing '&', index 1 the same for '^'; e.g. "a&&b" and
		// "a^" both give true, while "a&b^c" gives false. parseByOperator uses the result to
		// decide how parentheses are split.
		boolean[] operators = {false, false};
		for (int i = 0; i < filter.length(); i++) {
			if (filter.substring(i, i + 1).equals("&")) {
				if (i == filter.length() - 1) {
					operators[0] = true;
				} else if (filter.substring(i + 1, i + 2).equals("&")) {
					operators[0] = true;
				}
			} else if (filter.substring(i, i + 1).equals("^")) {
				if (i == filter.length() - 1) {
					operators[1] = true;
				} else if (filter.substring(i + 1, i + 2).equals("^")) {
					operators[1] = true;
				}
			}
		}

		return (operators[0] || operators[1]);
	}

	/** Rewrites single '^' and '&' as SQL " or " / " and "; doubled ones become the literal character. */
	public static String rewriteAndOrOperators(String filter) {
		StringBuffer retVal = new StringBuffer();
		for (int i = 0; i < filter.length(); i++) {
			// Each test checks i < length - 1 first, so a '^' or '&' in the last position falls
			// through to the final else and is copied as it is; e.g. "a^b&&c&" gives "a or b&c&".
			if (i < filter.length() - 1 && filter.substring(i, i + 1).equals("^") && !filter.substring(i + 1, i + 2).equals("^"))
				retVal.append(" or ");
			else if (i < filter.length() - 1 && filter.substring(i, i + 1).equals("^") && filter.substring(i + 1, i + 2).equals("^")) {
				retVal.append("^");
				// Skips the second character of the pair so it is not read again as an operator;
				// e.g. "a&&&b" gives "a&" from the pair, then " and " from the third '&', so "a&
				// and b".
				i++;
			} else if (i < filter.length() - 1 && filter.substring(i, i + 1).equals("&") && !filter.substring(i + 1, i + 2).equals("&")) {
				retVal.append(" and ");
			} else if (i < filter.length() - 1 && filter.substring(i, i + 1).equals("&") && filter.substring(i + 1, i + 2).equals("&")) {
				retVal.append("&");
				i++;
			} else {
				retVal.append(filter.charAt(i));
			}
		}
		return retVal.toString();
	}

	/** This method parses the filter and returns the operator expected by user and
	 * the filter without operator.*/
	public static String[] stripOperator(String filter, String[] operators) {
		// Operators are tried in array order and the first prefix match wins, so a longer operator
		// must come before any operator that is its prefix: with {">=", ">"} the filter ">=5"
		// gives {">=", "5"}, while {">", ">="} would give {">", "=5"}. With no match index 0 stays
		// null and index 1 is the whole filter.
		String[] retVal = new String[2];

		retVal[0] = null;
		retVal[1] = filter;

		for (int i = 0; i < operators.length; i++) {
			if (filter.startsWith(operators[i])) {
				retVal[0] = operators[i];
				retVal[1] = filter.substring(operators[i].length());
				break;
			}
		}

		return retVal;
	}

	/**
	 * A number typed with the locale's separators, as SQL writes it: "1.234,5" under German gives
	 * "1234.5".
	 */
	public static String toPlainNumber(String number, Locale locale) {
		// Grouping separators are removed before the decimal separator becomes '.', so when the
		// grouping character is '.' those dots disappear first and cannot be confused with the
		// decimal point produced next.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		String plain = StringUtils.replaceAll(number, String.valueOf(symbols.getGroupingSeparator()), "");
		return StringUtils.replaceAll(plain, String.valueOf(symbols.getDecimalSeparator()), ".");
	}

	/**
	 * A date typed in the column format, as the SQL literal text "yyyy-MM-dd HH:mm:ss"; text
	 * that does not match the format is given back as it is, quoted, for the database to refuse.
	 */
	public static String toIsoDateLiteral(String date, String format) {
		// Non-lenient parsing refuses out-of-range fields such as month 13 instead of rolling them
		// into the next year; parse reads from the start of the text and may stop before its end.
		SimpleDateFormat typed = new SimpleDateFormat(format);
		typed.setLenient(false);
		try {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(typed.parse(date)) + "'";
		} catch (ParseException e) {
			// Quotes inside the unparsed text are doubled so the result stays a single SQL string
			// literal, e.g. O'Neil becomes 'O''Neil'.
			return "'" + StringUtils.replaceAll(date, "'", "''") + "'";
		}
	}

	/**
	 * The DBF field of a report column. Names hold at most 10 characters, e.g. "CUSTOMER_NAME"
	 * becomes "CUSTOMER_N", so two columns that share their first 10 characters get the same
	 * name. Date fields keep their default length; text takes the most a DBF field holds, and
	 * numbers 18 digits with the decimals of the number pattern ("#,##0.00" gives 2).
	 */
	public static DBFField dbfField(String columnName, byte dataType, String format) {
		DBFField field = new DBFField();
		field.setName(columnName.length() > 10 ? columnName.substring(0, 10) : columnName);
		field.setDataType(dataType);
		// Types other than character and numeric take neither branch, so DBFField keeps its own
		// length for them.
		if (dataType == DBFField.FIELD_TYPE_C) {
			field.setFieldLength(254);
		} else if (dataType == DBFField.FIELD_TYPE_N) {
			field.setFieldLength(18);
			// Decimals are the characters after the first '.' of the pattern: "#,##0.00" has
			// length 8 and its '.' at index 5, so 8 - 5 - 1 = 2; "#,##0" or a null format gives 0.
			field.setDecimalCount(format == null || format.indexOf('.') < 0 ? 0 : format.length() - format.indexOf('.') - 1);
		}
		return field;
	}

	public static String embraceUpper(String property) {
		// Wraps a column expression for a case-insensitive comparison, e.g. "name" becomes "UPPER(
		// name )".
		return new StringBuffer().append("UPPER( ").append(property).append(" )").toString();
	}

	public static String failSafe(String note) {
		// Doubles each single quote so the text can sit inside a quoted SQL literal, e.g. it's
		// becomes it''s; a null note throws NullPointerException.
		return note.replaceAll("'", "''");
	}

	/** This method cycles on <code>commandList</code> parameter and searches if
	 * <code>operator</code> parameter exists in the items of the list. The list
	 * is changed adequately.
	 */
	public static ArrayList parseByOperator(ArrayList commandList, String operator) {
		ArrayList retVal = new ArrayList();

		for (int i = 0; i < commandList.size(); i++) {
			ArrayList auxList = new ArrayList();
			String aux = (String) commandList.get(i);
			String command = aux;
			// For "(" and ")", items are tokenized only when hasOperators finds a doubled or
			// trailing '&' or '^'; StringTokenizer treats every occurrence as a delimiter and
			// drops empty tokens. In every other case, parentheses included, the manual split
			// below runs.
			if ((operator.equals("(") || operator.equals(")")) && hasOperators(command)) {
				StringTokenizer st = new StringTokenizer(command, operator);
				while (st.hasMoreTokens()) {
					// Passing the delimiter again sets the same one the tokenizer was built with.
					String ax = st.nextToken(operator);
					auxList.add(ax);
				}
			} else {

				// Manual split: a single operator ends a piece, while a doubled one is skipped as
				// a pair and kept in the piece. A final single operator closes the last piece.
				// Example with "&": "a&b&&c" gives ["a", "b&&c"], and the loop at the end then turns that
				// into ["a", "b&c"].
				int start = 0;
				for (int j = 0; j < aux.length(); j++) {
					if (j < aux.length() - 1 && aux.substring(j, j + 1).equals(operator) && !aux.substring(j + 1, j + 2).equals(operator)) {
						auxList.add(aux.substring(start, j));
						start = j + 1;
					} else if (aux.substring(j, j + 1).equals(operator)) {
						if (j == aux.length() - 1) {
							auxList.add(aux.substring(start, aux.length() - 1));
							start = aux.length();
						}
						// Skipping one index passes over the second character of a doubled pair;
						// e.g. "a&&" never closes a piece, so start stays 0 and the item passes
						// through whole, becoming "a&" at the end.
						j++;
					}
				}

				// start is still 0 when no single operator was found, so the item passes through
				// whole. Empty pieces are dropped by the loop at the end.
				if (start == 0) {
					auxList.add(aux);
				} else if (start < aux.length())
					auxList.add(aux.substring(start, aux.length()));
			}
			// Doubled operators are turned into single ones only here, after splitting, so a pair
			// never acts as a separator in this pass.
			for (int j = 0; j < auxList.size(); j++) {
				if (!"".equals(auxList.get(j))) {
					retVal.add(StringUtils.replaceAll((String) auxList.get(j), operator + operator, operator));
				}
			}
		}

		return retVal;
	}

	/**
	 * Uses each element's equals, so a null element throws NullPointerException while a null ob
	 * simply gives false.
	 */
	public static boolean contains(Object[] c, Object ob) {
		for (int j = 0; j < c.length; j++) {
			if (c[j].equals(ob))
				return true;
		}
		return false;
	}

	/**
	 * Same test as the array form, walking the list with its iterator.
	 */
	public static boolean contains(List c, Object ob) {
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object current = it.next();
			if (current.equals(ob))
				return true;
		}
		return false;
	}

	/**
	 * Each pass splits the pieces left by the previous one. E.g. "(a&b)^c": "(" gives ["a&b)^c"],
	 * ")" gives ["a&b", "^c"], "&" gives ["a", "b", "^c"], "^" gives ["a", "b", "c"]. Operators
	 * and parentheses are not kept, only the operands.
	 */
	public static ArrayList parseCommands(String filteredField) {
		ArrayList commandsList = new ArrayList();
		commandsList.add(filteredField);

		commandsList = parseByOperator(commandsList, "(");
		commandsList = parseByOperator(commandsList, ")");
		commandsList = parseByOperator(commandsList, "&");
		commandsList = parseByOperator(commandsList, "^");

		return commandsList;
	}

	/** methods that read report xml attributes */
	public static boolean getReportXmlAttribute(String attributeName, boolean defaultValue, Attributes attributes, String REPORT) {
		// Boolean.valueOf gives true only for "true" in any letter case, so any other text reads
		// as false, not as the default.
		return (attributes.getValue(REPORT, attributeName) != null ? Boolean.valueOf(attributes.getValue(REPORT, attributeName).trim()).booleanValue()
				: defaultValue);
	}

	public static String getReportXmlAttribute(String attributeName, String defaultValue, Attributes attributes, String REPORT) {
		// The text is trimmed; the default is used only when the attribute is absent, not when it
		// is blank.
		return (attributes.getValue(REPORT, attributeName) != null ? attributes.getValue(REPORT, attributeName).trim() : defaultValue);
	}

	public static int getReportXmlAttribute(String attributeName, int defaultValue, Attributes attributes, String REPORT) throws NumberFormatException {
		try {
			// Unlike the other two readers the value is not trimmed, so " 5" throws
			// NumberFormatException.
			return (attributes.getValue(REPORT, attributeName) != null ? Integer.parseInt(attributes.getValue(REPORT, attributeName)) : defaultValue);
		} catch (NumberFormatException e) {
			throw e;
		}
	}

	/** gets int value of orderByDirection and returns String.
	 * @param orderByDirection orderByDirection
	 * @return returns orderByDirection
	 */
	public static String getSortDirectionStringValueFromInt(int orderByDirection) {
		// 1 and -1 map to "ASC" and "DESC"; any other value, including 0, gives an empty string.
		switch (orderByDirection) {
			case 1:
				return "ASC";
			case -1:
				return "DESC";
			default:
				return "";
		}
	}

	/** gets String value of orderByDirection and returns int.
	 * @param orderByDirection orderByDirection
	 * @return returns orderByDirection
	 */
	public static int getSortDirectionIntValueFromString(String orderByDirection) {
		if (orderByDirection == null)
			return 0;

		// The comparison is case-sensitive, so "asc" gives 0 just like null or unknown text.
		if (orderByDirection.equals("ASC"))
			return 1;
		else if (orderByDirection.equals("DESC"))
			return -1;
		else
			return 0;
	}

	/**
	 * a convenient method to centralize date format used by server side functions
	 */
	
	public static String getDefaultDateFormat(final ITranslator translator, final Locale locale) {
		return (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, locale, "dd/MM/yyyy");
	}

	/**
	 * a convenient method to centralize float format with 2 decimals used by server side functions
	 */
	public static String getDefaultNumberFormat(final ITranslator translator, final Locale locale) {
		return (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, locale, "#,##0.00");
	}

	/**
	 * counts the filters that are set (not a #NULL DB and not blank)
	 */
	public static int getFiltersNumber(SearchEngine engine) {
		// A filter counts only when its argument name has a value whose text is neither "#NULL!"
		// nor blank; e.g. values "abc", " ", "#NULL!" and a missing one count 1. A null filter
		// vector or value map yields 0.
		int nbFilters = 0;
		Vector v = engine.getFilterFields();
		Map bvValues = engine.getBindVariableValues();
		Iterator filters = (v == null ? null : v.iterator());
		while (filters != null && filters.hasNext()) {
			FilteredField ff = (FilteredField) filters.next();
			String name = ff.getArgumentName();
			Object value = null;
			if (bvValues != null) {
				value = bvValues.get(name);
			}
			if (value != null && value.toString().compareTo("#NULL!") != 0 && !value.toString().trim().equals("")) {
				nbFilters++;
			}
		}
		return nbFilters;
	}

	public static String getSeparatorFromDateFormat(final String format) {
		char[] fmt = format.toCharArray();
		for (int i = 0; i < fmt.length; i++) {
			// Returns the first character that is not an ASCII letter or digit; "dd/MM/yyyy" gives
			// "/", while "yyyyMMdd" has none and gives null.
			if ((fmt[i] >= '0' && fmt[i] <= '9') || (fmt[i] >= 'A' && fmt[i] <= 'Z') || (fmt[i] >= 'a' && fmt[i] <= 'z')) {
				continue;
			} else {
				return String.valueOf(fmt[i]);
			}
		}
		return null;
	}

	public static String getSeparatorFromTimeFormat(final String format) {
		String separator = "";
		// Splitting on the time letters leaves empty pieces between doubled letters and drops
		// trailing ones: "HH:mm:ss" gives ["", "", ":", "", ":"] and so ":". A format made only of
		// those letters, e.g. "HHmm", splits into nothing and returns null.
		String[] separatorArray = format.split("[hHmMsS]");
		if (separatorArray.length < 1)
			return null;

		for (int j = 0; j < separatorArray.length; j++) {
			// Blank pieces are skipped, so a space separator as in "HH mm" is passed over and the
			// result is "" when no other separator exists.
			if (!separatorArray[j].trim().equals("")) {
				separator = separatorArray[j];
				break;
			}
		}

		return separator;
	}

	public static String[] getSeparatorsFromTimeFormat(final String format) {
		// Returns the raw pieces, including the empty ones between doubled letters, so callers see
		// ["", "", ":", "", ":"] for "HH:mm:ss".
		String[] separatorArray = format.split("[hHmMsS]");
		if (separatorArray.length < 1)
			return null;

		return separatorArray;
	}

	/**
	 * Returns the position in the array of the first occurrence of the string ob
	 */
	public static int contain(String[] c, String ob) {
		if (c == null || c.length == 0) {
			return -1;
		}
		for (int i = 0; i < c.length; i++) {
			// Case-sensitive, unlike the other contain overloads; a null element throws
			// NullPointerException.
			if (c[i].equals(ob)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the position in the array of the first occurrence of the string ob, ignoring case
	 */
	public static int containsString(String[] c, String ob) {
		if (c == null || c.length == 0) {
			return -1;
		}
		for (int i = 0; i < c.length; i++) {
			if (c[i].equalsIgnoreCase(ob)) {
				return i;
			}
		}
		return -1;
	}

	public static int contain(List c, String ob) {
		if (c == null || c.size() == 0) {
			return -1;
		}
		for (int i = 0; i < c.size(); i++) {
			try {
				// The first element that is not a String ends the search with -1, even if a later
				// element would match.
				if (((String) c.get(i)).equalsIgnoreCase(ob)) {
					return i;
				}
			} catch (ClassCastException e1) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns whether the enumeration contains the string ob, ignoring case
	 */
	public static boolean contain(Enumeration enu, String ob) {
		if (enu == null) {
			return false;
		}

		// Consumes the enumeration up to the match, so the caller cannot read it again; each
		// element is compared through its toString.
		while (enu.hasMoreElements()) {
			try {
				if (enu.nextElement().toString().equalsIgnoreCase(ob)) {
					return true;
				}
			} catch (ClassCastException e1) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the position in the list of the first possible value whose value equals ob, ignoring case
	 */
	public static int containLabel(List c, String ob) {
		if (c == null || c.size() == 0) {
			return -1;
		}
		for (int i = 0; i < c.size(); i++) {
			try {
				// The first element that is not a ReportXMLArgumentPossibleValue ends the search
				// with -1.
				if (((ReportXMLArgumentPossibleValue) (c.get(i))).value.equalsIgnoreCase(ob)) {
					return i;
				}
			} catch (ClassCastException e1) {
				return -1;
			}
		}
		return -1;
	}

	public static int getHowManyVisibleFilter(Vector v) {
		int count = 0;
		Iterator it = v.iterator();
		while (it.hasNext()) {
			TemplateSymbol ts = (TemplateSymbol) it.next();

			// Only argument symbols count, and only when their column is visible and has a filter;
			// every element must be a TemplateSymbol or the cast throws.
			if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
				ReportColumn rc = ts.reportColumn;
				if (!rc.isHidden && rc.hasFilter)
					count++;
			}
		}
		return count;
	}

	public static String escapeCsvTitle(String title) {
		String retVal = title;
		retVal = StringUtils.replaceAll(retVal, "/", "|");
		retVal = StringUtils.replaceAll(retVal, "\\", "|");
		retVal = StringUtils.replaceAll(retVal, "*", "-");
		retVal = StringUtils.replaceAll(retVal, "?", "-");
		retVal = StringUtils.replaceAll(retVal, "[", "(");
		retVal = StringUtils.replaceAll(retVal, "]", ")");
		// Titles longer than 31 characters are cut to their first 30; a title of exactly 31 is
		// kept whole.
		if (retVal.length() > 31) {
			retVal = retVal.substring(0, 30);
		}
		return retVal;
	}

	public static String escapeFileTitle(String title) {
		String retVal = title;
		// Path separators, wildcards, ':', quotes, angle brackets, '|' and '=' are replaced;
		// unlike escapeCsvTitle the length is not limited.
		retVal = StringUtils.replaceAll(retVal, "/", "_");
		retVal = StringUtils.replaceAll(retVal, "\\", "_");
		retVal = StringUtils.replaceAll(retVal, "*", "-");
		retVal = StringUtils.replaceAll(retVal, "?", "-");
		retVal = StringUtils.replaceAll(retVal, ":", "-");
		retVal = StringUtils.replaceAll(retVal, "\"", "'");
		retVal = StringUtils.replaceAll(retVal, "<", "[");
		retVal = StringUtils.replaceAll(retVal, ">", "]");
		retVal = StringUtils.replaceAll(retVal, "|", "_");
		retVal = StringUtils.replaceAll(retVal, "=", "_");
		
		return retVal;
	}

	public static String charGroup(byte[] chs, boolean isUtf8) {
	
		if (isUtf8) {
			// The bytes are decoded with the platform default charset here, not with the
			// configured encoding.
			return new String(chs);
		}
		char[] chars = new char[chs.length];
	
		int j = 0;
		for (int i = 0; i < chs.length; i++) {
	
			switch (chs[i]) {
			// Case labels use (byte) casts because Java bytes are signed: (byte) 194 is -62, the
			// value the switch actually sees.
			case (byte) 194:
				// Ş
				if (i == (chs.length - 1)) {
					chars[j] = (char) chs[i];
					j++;
					continue;
				}
				switch (chs[i + 1]) {
				case (byte) 170:
					chars[j] = 'Ş';
					j++;
					i++;
					continue;
				case (byte) 186:
					chars[j] = 'ş';
					j++;
					i++;
					continue;
	
				default:
					chars[j] = (char) chs[i];
					j++;
					continue;
				}
	
			case (byte) 195:
				// â
				if (i == (chs.length - 1)) {
					chars[j] = (char) chs[i];
					j++;
					continue;
				}
				switch (chs[i + 1]) {
				case (byte) 130:
					chars[j] = 'Â';
					j++;
					i++;
					continue;
				case (byte) 162:
					chars[j] = 'â';
					j++;
					i++;
					continue;
				case (byte) 174:
					chars[j] = 'î';
					j++;
					i++;
					continue;
				case (byte) 142:
					chars[j] = 'Î';
					j++;
					i++;
					continue;
				case (byte) 131:
					chars[j] = 'Ă';
					j++;
					i++;
					continue;
				case (byte) 163:
					chars[j] = 'ă';
					j++;
					i++;
					continue;
				case (byte) 158:
					chars[j] = 'Ţ';
					j++;
					i++;
					continue;
				case (byte) 190:
					chars[j] = 'ţ';
					j++;
					i++;
					continue;
				default:
					chars[j] = (char) chs[i];
					j++;
					continue;
				}
	
			default:
				chars[j] = (char) chs[i];
				j++;
				continue;
			}
		}
		return new String(chars, 0, j);
	}

	public static String charGroup(byte[] chs) {
		// String comparison on the configured encoding chooses the branch: "ALS-16" drops zero
		// bytes and decodes the rest, "UTF-8" collapses the listed pairs, and any other value
		// decodes the bytes with the platform default charset.
		if ("ALS-16".compareTo(encoding)==0) {
			if ( chs != null){
				byte[] aux =  new byte [chs.length];
				int j=0;
				for ( int i = 0; i < chs.length; i++){
					if (chs[i]!=0) {
						aux[j]=chs[i];
						j++;
					}
				}
				// Only the j bytes kept are copied, so the unused tail of aux is never decoded.
				byte[] validChs =  new byte [j];
				System.arraycopy(aux, 0, validChs, 0, validChs.length);
			return new String (validChs);
			}
			else {
				return "";
			}
		}
		else if ("UTF-8".compareTo(encoding)==0){
			if ( chs != null){
				char[] chars = new char[chs.length];
	
				int j = 0;
				for (int i = 0; i < chs.length; i++) {
	
					// The lead bytes here are 196, 195 and 197, a different table from the one
					// charGroup(byte[], boolean) uses; pairs not listed are copied byte by byte.
					switch (chs[i]) {
					case (byte) 196:
						// Ă
						if (i == (chs.length - 1)) {
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
						switch (chs[i + 1]) {
						case (byte) 130:
							chars[j] = 'Ă';
							j++;
							i++;
							continue;
						case (byte) 131:
							chars[j] = 'ă';
							j++;
							i++;
							continue;
	
						default:
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
					case (byte) 195:
						// Â
						if (i == (chs.length - 1)) {
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
						switch (chs[i + 1]) {
						case (byte) 130:
							chars[j] = 'Â';
							j++;
							i++;
							continue;
						case (byte) 174:
							chars[j] = 'î';
							j++;
							i++;
							continue;
						case (byte) 162:
							chars[j] = 'â';
							j++;
							i++;
							continue;
						case (byte) 142:
							chars[j] = 'Î';
							j++;
							i++;
							continue;
					
						default:
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
					case (byte) 197:
						// Ş
						if (i == (chs.length - 1)) {
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
						switch (chs[i + 1]) {
						case (byte) 158:
							chars[j] = 'Ş';
							j++;
							i++;
							continue;
						case (byte) 159:
							chars[j] = 'ş';
							j++;
							i++;
							continue;
						case (byte) 162:
							chars[j] = 'Ţ';
							j++;
							i++;
							continue;
						case (byte) 163:
							chars[j] = 'ţ';
							j++;
							i++;
							continue;
	
						default:
							chars[j] = (char) chs[i];
							j++;
							continue;
						}
	
					default:
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
				}
				return new String(chars, 0, j);
			}
			else {
				return "";
			}
		}
		else {	
		return new String (chs);
		}
	}
	
	/**
	 * Ungroups the unicode special characters
	 */
	public static String charUngroup(byte[] chs) {
		if (chs != null) {
			char[] chars = new char[chs.length];
			int j = 0;
	
			// Uses the same lead and follow bytes as the UTF-8 branch of charGroup(byte[]) but
			// maps each pair to a plain letter, e.g. bytes 197 and 159 give 's' where charGroup
			// gives 'ş'.
			for (int i = 0; i < chs.length; i++) {
				switch (chs[i]) {
				case (byte) 196:
					// Ă
					if (i == (chs.length - 1)) {
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
					switch (chs[i + 1]) {
					case (byte) 130:
						chars[j] = 'A';
						j++;
						i++;
						continue;
					case (byte) 131:
						chars[j] = 'a';
						j++;
						i++;
						continue;
	
					default:
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
				case (byte) 195:
					// Â
					if (i == (chs.length - 1)) {
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
					switch (chs[i + 1]) {
					case (byte) 130:
						chars[j] = 'A';
						j++;
						i++;
						continue;
					case (byte) 174:
						chars[j] = 'i';
						j++;
						i++;
						continue;
					case (byte) 162:
						chars[j] = 'a';
						j++;
						i++;
						continue;
					case (byte) 142:
						chars[j] = 'I';
						j++;
						i++;
						continue;
					default:
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
	
				case (byte) 197:
					// Ş
					if (i == (chs.length - 1)) {
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
					switch (chs[i + 1]) {
					case (byte) 158:
						chars[j] = 'S';
						j++;
						i++;
						continue;
					case (byte) 159:
						chars[j] = 's';
						j++;
						i++;
						continue;
					case (byte) 162:
						chars[j] = 'T';
						j++;
						i++;
						continue;
					case (byte) 163:
						chars[j] = 't';
						j++;
						i++;
						continue;
					default:
						chars[j] = (char) chs[i];
						j++;
						continue;
					}
	
				default:
					chars[j] = (char) chs[i];
					j++;
					continue;
				}
			}
			return new String(chars, 0, j);
		} else {
			return "";
		}
	}
	public static String stringGroup(String s) {
		try {
			// Changes the string only when the configured encoding is "UTF-8". The string is
			// encoded as UTF-8 so that the UTF-8 byte pairs in charGroup apply.
			if ("UTF-8".compareTo(Utils.encoding)!=0) {
				return s;
			} else
				return charGroup(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * UnGroups string for UNICODE special characters
	 */
	public static String stringUngroup(String s) {
		// Changes the string only when the configured encoding is "UTF-8"; the string is then
		// encoded as UTF-8 so the byte pairs of charUngroup apply.
		String aux = s;
		try {
			if ("UTF-8".compareTo(Utils.encoding)!=0) {
				return s;
			} else
				return charUngroup(aux.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * Returns the grouped string when group is set, otherwise the string itself
	 */
	public static String getLabel(String s, boolean group) {
		// Grouping goes through stringGroup, so it has an effect only when the configured encoding
		// is "UTF-8".
		if (!group)
			return s;
		else
			return stringGroup(s);
	}
	
	/**
	 * @param list Contains ReportXMLArgumentPossibleValue
	 */
	public static Vector getSelectList(Vector list, final ITranslator translator, final Locale locale){
		Vector retVal = new Vector();
		Iterator it = list.iterator();
		while (it.hasNext()){
			Object obj = it.next();
			// Entries of any other type are skipped; value and label are both resolved through
			// KeyUtils.parseStatement before building the SelectItem.
			if (obj instanceof ReportXMLArgumentPossibleValue){
				ReportXMLArgumentPossibleValue possibleValue = (ReportXMLArgumentPossibleValue)obj;
				String value = KeyUtils.parseStatement(possibleValue.value, translator, locale);
				String label = KeyUtils.parseStatement(possibleValue.label, translator, locale);
				retVal.add(new SelectItem(value, label));
			}
		}
		
		return retVal;
	}
	
	public static Vector getSelectList(String diffValuesSql, final ITranslator translator, final Locale locale) throws UTLSystemException {
		// The connection is taken before the try and handed back in finally, so it is released on
		// success and on failure alike.
		Connection conn = DBConnection.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = diffValuesSql;
		Vector retVal = new Vector();

		try {
			sql = KeyUtils.parseStatement(sql, translator, locale);
			Log.getInstance().log(Log.FINEST, "execute sql " + sql);
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The query must return columns named "value" and "label"; rows keep the order the
				// query returns them in.
				retVal.add(new SelectItem(rs.getString("value"), rs.getString("label")));
			}

		} catch (SQLException sqle) {
			// Only the resolved SQL goes into the exception; the SQLException message is not
			// carried over.
			throw new UTLSystemException("DBHelper.getSelectList() exception on " + sql);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
			DBConnection.releaseConnection(conn);
		}

		return retVal;
	}
	
}
