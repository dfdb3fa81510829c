package ro.dalviro.utils.reportengine.data.searchengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.utils.Interpreters;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlStatementArgument;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * This class has the very important purposes of parsing the initial SQL
 * statements, substituting keys with the marker for the clause where we must
 * add the WHERE condition and getting the filter from the user and rewriting
 * the SQL filtered statement.
 */
public class SearchEngine implements Serializable {
	private static final long serialVersionUID = 12345678908L;

	// debugging variables
	private List lastBindVariables = null;

	private Map lastBindValues = null;

	private Map userFilteredBindedDateValues;// with operators

	private Map userFilteredBindedNumberValues;// with operators

	private Map userFilteredBindedNumberTypes;

	private long lastQueryStartDate = 0;

	private long lastQueryEndDate = 0;

	private String lastSQLString = null;

	private String lastFilteredSQLStatement = null;

	private List lastAggregateBindVariables = null;

	private Map lastAggregateBindValues = null;

	private String lastAggregateSQLString = null;

	private String lastAggregateFilteredSQLStatement = null;

	private byte lastQueryType = -1;

	// end debugging variables
	private List bindVariableForSQLStatement;

	private List bindVariableForSQLStatementAggregate;

	private List bindVariableForTotalCount;

	private Map bindVariableValues;

	private Map bindVariableValuesTypesMap;

	private Map bindVariableValuesFormatsMap;

	private Map bindVariableValuesPrefilteredMap;

	private Map bindVariableValuesAggregate;

	private Map bindVariableValuesAggregateTypesMap;

	private Map bindVariableValuesAggregateFormatsMap;

	private Map bindVariableValuesAggregatePrefilteredMap;

	private List orderByList;

	public String whereMarker = null;

	public String lastWhereMarker = null;

	private OrderByEntry rowIdOrderBy = null;

	private String strSQLStatement = null;

	private String strAggregateSQLStatement = null;

	private String strTotalCountSQLStatement = null;

	private int totalCount;

	private Vector filterFields = new Vector();

	/**
	 * Builds the search engine from the report descriptor.
	 * 
	 * @param reportXml
	 * @param translator
	 * @param userLocale
	 */
	public SearchEngine(ReportXmlData reportXml, ITranslator translator, Locale userLocale) {
		ReportXmlStatementArgument aTempArgument;
		lastQueryStartDate = 0;
		lastQueryEndDate = 0;
		strSQLStatement = KeyUtils.parseStatement(reportXml.selectStatement.statementStr, translator, userLocale);
		if (reportXml.aggregateStatement != null) {
			strAggregateSQLStatement = KeyUtils.parseStatement(reportXml.aggregateStatement.statementStr, translator,
					userLocale);
		}
		strTotalCountSQLStatement = strSQLStatement;

		bindVariableForSQLStatement = new Vector();
		bindVariableForSQLStatementAggregate = new Vector();
		bindVariableValues = new HashMap();
		bindVariableValuesPrefilteredMap = new HashMap();
		bindVariableValuesTypesMap = new HashMap();
		bindVariableValuesFormatsMap = new HashMap();
		bindVariableValuesAggregate = new HashMap();
		bindVariableValuesAggregateFormatsMap = new HashMap();
		bindVariableValuesAggregateTypesMap = new HashMap();
		bindVariableValuesAggregatePrefilteredMap = new HashMap();

		// parse this statement's bind variables
		for (Iterator iter = reportXml.selectStatement.arguments.iterator(); iter.hasNext();) {
			aTempArgument = (ReportXmlStatementArgument) iter.next();
			bindVariableForSQLStatement.add(aTempArgument);
			aTempArgument.argumentValue = aTempArgument.argumentValue.trim();
			aTempArgument.argumentFormat = KeyUtils.parseStatement(aTempArgument.argumentFormat.trim(), translator,
					userLocale);
			if (!aTempArgument.argumentValue.equals("")) {
				bindVariableValues.put(aTempArgument.argumentName, aTempArgument.argumentValue);
				bindVariableValuesFormatsMap.put(aTempArgument.argumentName, aTempArgument.argumentFormat);
			}
		}

		if ((reportXml.aggregateStatement != null) && (reportXml.aggregateStatement.arguments != null)) {
			// parse aggregates bind variables
			for (Iterator iter = reportXml.aggregateStatement.arguments.iterator(); iter.hasNext();) {
				aTempArgument = (ReportXmlStatementArgument) iter.next();
				bindVariableForSQLStatementAggregate.add(aTempArgument.argumentName);
				aTempArgument.argumentValue = aTempArgument.argumentValue.trim();
				aTempArgument.argumentFormat = KeyUtils.parseStatement(aTempArgument.argumentFormat.trim(), translator,
						userLocale);
				if (!aTempArgument.argumentValue.equals("")) {
					bindVariableValuesAggregate.put(aTempArgument.argumentName, aTempArgument.argumentValue);
					bindVariableValuesAggregateFormatsMap.put(aTempArgument.argumentName, aTempArgument.argumentFormat);
				}
			}

		}

		// user search criteria
		ReportColumn column = null;
		FilteredField field = null;
		for (Iterator iter = reportXml.reportColumns.iterator(); iter.hasNext();) {
			column = (ReportColumn) iter.next();
			if (column.hasFilter) {
				if ((column.possibleValues != null) && (column.possibleValues.size() > 0)) {
					field = new FilteredField(column.getColumnName(), column.getDisplayName(), column.possibleValues,
							false, column.allowAll);
				} else {
					field = new FilteredField(column.getColumnName(), column.getDisplayName(),
							column.possibleSQLValues.trim(), false, column.allowAll);
				}

				filterFields.add(field);
				column.filteredField = field;
				field.reportColumn = column;
			}

		}

		bindVariableForTotalCount = new Vector();
		for (Iterator iter = reportXml.selectStatement.arguments.iterator(); iter.hasNext();) {
			aTempArgument = (ReportXmlStatementArgument) iter.next();
			bindVariableForTotalCount.add(aTempArgument.argumentName);
		}

		ReportColumn rowIdCol = reportXml.findColumn(reportXml.rowidColumn);
		String rowidColType = "n";
		if (!reportXml.rowidColumnCaseSensitive) {
			rowidColType = "n";
		} else {
			rowidColType = "s";
		}
		if (rowIdCol != null) {
			rowidColType = rowIdCol.colType;
		}
		rowIdOrderBy = new OrderByEntry(reportXml.rowidColumn, "", rowidColType, reportXml.rowidColumnCaseSensitive);

		// order by list
		orderByList = new Vector();
		orderByList.addAll(reportXml.orderByList);
	}

	/**
	 * @return Returns the lastQueryType.
	 */
	public byte getLastQueryType() {
		return lastQueryType;
	}

	/**
	 * @param lastQueryType
	 *            The lastQueryType to set.
	 */
	public void setLastQueryType(byte lastQueryType) {
		this.lastQueryType = lastQueryType;
	}

	/**
	 * @param lastQueryStartDate
	 *            The lastQueryStartDate to set.
	 */
	public void setLastQueryStartDate(long lastQueryStartDate) {
		this.lastQueryStartDate = lastQueryStartDate;
	}

	/**
	 * @return Returns the lastQueryStartDate.
	 */
	public long getLastQueryStartDate() {
		return lastQueryStartDate;
	}

	/**
	 * @param lastQueryEndDate
	 *            The lastQueryEndDate to set.
	 */
	public void setLastQueryEndDate(long lastQueryEndDate) {
		this.lastQueryEndDate = lastQueryEndDate;
	}

	/**
	 * @return Returns the lastQueryEndDate.
	 */
	public long getLastQueryEndDate() {
		return lastQueryEndDate;
	}

	/**
	 * @return Returns the lastBindVariables.
	 */
	public List getLastBindVariables() {
		return lastBindVariables;
	}

	/**
	 * @param lastBindVariables
	 *            The lastBindVariables to set.
	 */
	public void setLastBindVariables(List lastBindVariables) {
		this.lastBindVariables = lastBindVariables;
	}

	/**
	 * @return Returns the lastBindValues.
	 */
	public Map getLastBindValues() {
		return lastBindValues;
	}

	/**
	 * @param lastBindValues
	 *            The lastBindValues to set.
	 */
	public void setLastBindValues(Map lastBindValues) {
		this.lastBindValues = lastBindValues;
	}

	/**
	 * @return Returns the lastSQLString.
	 */
	public String getLastSQLString() {
		return lastSQLString;
	}

	/**
	 * @param lastSQLString
	 *            The lastSQLString to set.
	 */
	public void setLastSQLString(String lastSQLString) {
		this.lastSQLString = lastSQLString;
	}

	/**
	 * @return Returns the lastFilteredSQLStatement.
	 */
	public String getLastFilteredSQLStatement() {
		return lastFilteredSQLStatement;
	}

	/**
	 * @param lastFilteredSQLStatement
	 *            The lastFilteredSQLStatement to set.
	 */
	public void setLastFilteredSQLStatement(String lastFilteredSQLStatement) {
		this.lastFilteredSQLStatement = lastFilteredSQLStatement;
	}

	/**
	 * @return Returns the lastAggregateBindVariables.
	 */
	public List getLastAggregateBindVariables() {
		return lastAggregateBindVariables;
	}

	/**
	 * @param lastAggregateBindVariables
	 *            The lastAggregateBindVariables to set.
	 */
	public void setLastAggregateBindVariables(List lastAggregateBindVariables) {
		this.lastAggregateBindVariables = lastAggregateBindVariables;
	}

	/**
	 * @return Returns the lastAggregateBindValues.
	 */
	public Map getLastAggregateBindValues() {
		return lastAggregateBindValues;
	}

	/**
	 * @param lastAggregateBindValues
	 *            The lastAggregateBindValues to set.
	 */
	public void setLastAggregateBindValues(Map lastAggregateBindValues) {
		this.lastAggregateBindValues = lastAggregateBindValues;
	}

	/**
	 * @return Returns the lastAggregateSQLString.
	 */
	public String getLastAggregateSQLString() {
		return lastAggregateSQLString;
	}

	/**
	 * @param lastAggregateSQLString
	 *            The lastAggregateSQLString to set.
	 */
	public void setLastAggregateSQLString(String lastAggregateSQLString) {
		this.lastAggregateSQLString = lastAggregateSQLString;
	}

	/**
	 * @return Returns the lastAggregateFilteredSQLStatement.
	 */
	public String getLastAggregateFilteredSQLStatement() {
		return lastAggregateFilteredSQLStatement;
	}

	/**
	 * @param lastAggregateFilteredSQLStatement
	 *            The lastAggregateFilteredSQLStatement to set.
	 */
	public void setLastAggregateFilteredSQLStatement(String lastAggregateFilteredSQLStatement) {
		this.lastAggregateFilteredSQLStatement = lastAggregateFilteredSQLStatement;
	}

	/**
	 * This method rewrites the statement that you gave to substitute the char
	 * marker with the filter xml
	 * 
	 * @param sourceSQLStatement
	 * @param dataCondition
	 * @return
	 */
	public String getFilteredSQLStatement(String sourceSQLStatement, String dataCondition, ITranslator translator,
			Locale userLocale) throws UTLSystemException {

		if (filterFields == null) {
			return sourceSQLStatement;
		}
		return rewriteWithOperators(sourceSQLStatement, dataCondition, translator, userLocale);
	}

	/**
	 * Returns the SQL statement that gets the number of records that will be
	 * displayed.
	 * 
	 * @return
	 */
	public String getFilteredSQLCountStatement(String countSQLStatement) {
		if (lastFilteredSQLStatement != null) {
			return "SELECT count(*) \"totalCount\" FROM (\n" + lastFilteredSQLStatement + "\n)";
		}
		return null;
	}

	/**
	 * It may happen so that the user will use the isNullOr directive in xml
	 * like that: <!--$IsNullOr{:a1|=|'isNotNullAndNotEmpty'}--> That means
	 * that in case that a1 is among the given null parameters, the "(1=1)"
	 * will be added in the sql statement.
	 * 
	 * @param sqlStatement
	 *            A String that has the statement where the temporary marker
	 *            must be put.
	 * @param falseStringParams
	 * @param trueStringParams
	 * @return The statement of the sql
	 * 
	 * @throws UTLSystemException
	 * 
	 */
	public String treatNulls(String sqlStatement, String[] falseStringParams, String[] trueStringParams)
			throws UTLSystemException {
		String markerStart = "<!--$IsNullOr{";
		String markerEnd = "}-->";
		String marker = null;
		String markerBody = null;
		String[] statementParts = new String[3];

		while (sqlStatement.indexOf(markerStart) > -1) {
			if (sqlStatement.indexOf(markerEnd, sqlStatement.indexOf(markerStart)) < 0) {
				throw new UTLSystemException("RE: Bad xml descriptor at IsNullOr.");
			}
			marker = sqlStatement.substring(sqlStatement.indexOf(markerStart), sqlStatement.indexOf(markerEnd,
					sqlStatement.indexOf(markerStart)) + markerEnd.length());
			markerBody = marker.substring(markerStart.length(), marker.length() - markerEnd.length());
			statementParts = markerBody.split("[|]");
			if (statementParts.length != 3) {
				throw new UTLSystemException("RE: Bad xml descriptor at IsNullOr: " + marker);
			}
			String var = statementParts[0];
			String comparator = statementParts[1];
			String value = statementParts[2];

			if (Utils.contain(falseStringParams, var.substring(1)) > -1) {
				sqlStatement = sqlStatement.substring(0, sqlStatement.indexOf(markerStart))
						+ "(1=1)" + sqlStatement.substring(sqlStatement.indexOf(markerEnd,
								sqlStatement.indexOf(markerStart))
								+ markerEnd.length());
			} else {
				sqlStatement = sqlStatement.substring(0, sqlStatement.indexOf(markerStart))
						+ "( " + var + " " + comparator + " " + value + " )" + sqlStatement.substring(sqlStatement
								.indexOf(markerEnd, sqlStatement.indexOf(markerStart))
								+ markerEnd.length());
			}
		}
		return sqlStatement;
	}

	// Accessor Methods

	/**
	 * @return Returns the bindVariableForSQLStatement.
	 */
	public List getBindVariablesForSQLStatement() {
		return bindVariableForSQLStatement;
	}

	private String getTotalCountSQLStatement() {
		return getFilteredSQLCountStatement(strTotalCountSQLStatement) + " reTotalCountSql ";
	}

	private List getBindVariablesForTotalCount() {
		return bindVariableForTotalCount;
	}

	public List getBindVariablesForSQLStatementAggregates() {
		return bindVariableForSQLStatementAggregate;
	}

	/**
	 * Binds a value to a named variable (: syntax).
	 * 
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariable(String sParam, Object oValue) throws UTLSystemException {
		return bindVariableInternal(sParam, oValue, false);
	}

	/**
	 * Binds a value to a named variable (: syntax).
	 * 
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariable(String sParam, Object oValue, boolean isPrefilter)
			throws UTLSystemException {
		return bindVariableInternal(sParam, oValue, isPrefilter);
	}

	/**
	 * Binds a value to a named variable (: syntax).
	 * 
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariableInternal(String sParam, Object oValue, boolean isPrefilter)
			throws UTLSystemException {
		Object existingValue = bindVariableValues.get(sParam);
		boolean parameterChanged = false;

		if ((existingValue == null) && (oValue == null)) {
			parameterChanged = true;
		} else if (((existingValue != null) && (oValue == null)) || (existingValue == null)) {
			parameterChanged = false;
		} else {
			parameterChanged = existingValue.equals(oValue);
		}

		ReportXmlStatementArgument argument = null;
		if (oValue != null) {
			bindVariableValues.put(sParam, oValue);
			Iterator iter = bindVariableForSQLStatement.iterator();
			boolean exists = false;
			for (; iter.hasNext();) {
				argument = (ReportXmlStatementArgument) iter.next();
				if (argument.argumentName.equals(sParam)) {
					exists = true;
					break;
				}
			}
			if (!exists && isPrefilter) {
				String temp = sParam + " is not in the list of arguments: { ";
				for (int i = 0; i < bindVariableForSQLStatement.size(); i++) {
					if (i > 0) {
						temp += ", " + bindVariableForSQLStatement.get(i);
					} else {
						temp += bindVariableForSQLStatement.get(i);
					}
				}
				temp += " }";
				throw new UTLSystemException(temp);
			}
			if (isPrefilter) {
				bindVariableValuesTypesMap.put(sParam, argument.argumentType);
				bindVariableValuesFormatsMap.put(sParam, argument.argumentFormat);
			}
			bindVariableValuesPrefilteredMap.put(sParam, (isPrefilter) ? "1" : "0");
			if (Utils.contains(bindVariableForSQLStatementAggregate, sParam)) {
				bindVariableValuesAggregate.put(sParam, oValue);
				bindVariableValuesAggregatePrefilteredMap.put(sParam, (isPrefilter) ? "1" : "0");
			}
		} else {
			bindVariableValues.remove(sParam);
			if (isPrefilter) {
				bindVariableValuesTypesMap.remove(sParam);
				bindVariableValuesFormatsMap.remove(sParam);
			}
			bindVariableValuesPrefilteredMap.remove(sParam);
			if (Utils.contains(bindVariableForSQLStatementAggregate, sParam)) {
				bindVariableValuesAggregate.remove(sParam);
				bindVariableValuesAggregatePrefilteredMap.remove(sParam);
			}
		}
		return parameterChanged;
	}

	public void resetPrefilteredBindedVariables() {
		resetPrefilteredBindedVariablesWithExclude(new Vector());
	}

	public void resetPrefilteredBindedVariablesWithExclude(Vector params) {
		Iterator iter = bindVariableValues.keySet().iterator();
		String sKey = null;
		Vector keysToRemove = new Vector();
		String[] excludedParams = new String[params.size()];
		for (int i = 0; i < params.size(); i++)
			excludedParams[i] = params.get(i).toString();

		for (; iter.hasNext();) {
			sKey = (String) iter.next();
			if ((Utils.containsString(excludedParams, sKey) < 0) && (bindVariableValuesPrefilteredMap.get(sKey) != null)
					&& (bindVariableValuesPrefilteredMap.get(sKey).toString().equals("1"))) {
				keysToRemove.add(sKey);
			}
		}

		for (Iterator iterat = keysToRemove.iterator(); iterat.hasNext();) {
			Object keyToRemove = iterat.next();
			bindVariableValues.remove(keyToRemove);
			bindVariableValuesPrefilteredMap.remove(keyToRemove);
			bindVariableValuesTypesMap.remove(keyToRemove);
			bindVariableValuesFormatsMap.remove(keyToRemove);
		}
	}

	/**
	 * This method clears all the bind values from the search engine.
	 */
	public void resetBindedVariables() {
		bindVariableValuesPrefilteredMap.keySet().removeAll(bindVariableValues.keySet());
		bindVariableValues.clear();
	}

	/**
	 * This method has the same functionality as
	 * {@link SearchEngine#bindVariableInternal(String, Object, boolean)}.
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariableAggregates(String sParam, Object oValue) {
		return bindVariableAggregatesInternal(sParam, oValue, false);
	}

	/**
	 * This method has the same functionality as
	 * {@link SearchEngine#bindVariableInternal(String, Object, boolean)}.
	 * 
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariableAggregates(String sParam, Object oValue, boolean isPrefilter) {
		return bindVariableAggregatesInternal(sParam, oValue, isPrefilter);
	}

	/**
	 * This method has the same functionality as
	 * {@link SearchEngine#bindVariableInternal(String, Object, boolean)}.
	 * @param sParam
	 * @param oValue
	 */
	public boolean bindVariableAggregatesInternal(String sParam, Object oValue, boolean isPrefilter) {
		boolean parameterChanged = false;
		if ((bindVariableValuesAggregate.get(sParam) != null) && (bindVariableValuesAggregate.get(sParam).equals(oValue))) {
			parameterChanged = true;
		}
		if (oValue == null) {
			bindVariableValuesAggregate.remove(sParam);
			bindVariableValuesAggregatePrefilteredMap.remove(sParam);
		} else {
			bindVariableValuesAggregate.put(sParam, oValue);
			bindVariableValuesAggregatePrefilteredMap.put(sParam, (isPrefilter) ? "1" : "0");
		}
		return parameterChanged;
	}

	public void resetPrefilteredBindedVariablesAggregates() {
		resetPrefilteredBindedVariablesAggregatesWithExclude(new Vector());

	}

	public void resetPrefilteredBindedVariablesAggregatesWithExclude(Vector params) {

		Iterator iter = bindVariableValuesAggregate.keySet().iterator();
		String sKey = null;
		for (; iter.hasNext();) {
			sKey = (String) iter.next();

			if ((Utils.contain(params, sKey) < 0) && (bindVariableValuesAggregatePrefilteredMap.get(sKey) != null)
					&& (bindVariableValuesAggregatePrefilteredMap.get(sKey).toString().equals("1"))) {
				iter.remove();
				bindVariableValuesAggregatePrefilteredMap.remove(sKey);
			}
		}
	}

	public void resetBindedVariablesAggregates() {
		bindVariableValuesAggregate.clear();
	}

	public Map getBindVariableValues() {
		return bindVariableValues;
	}

	/**
	 * @return Returns the bindVariableValues for the aggregates.
	 */
	public Map getBindVariableValuesAggregates() {
		return bindVariableValuesAggregate;
	}

	/**
	 * This method adds the given map to the current bindVariableValues.
	 * 
	 * @param m
	 *            The map to add.
	 */
	public void setBindVariableValues(Map m) {
		bindVariableValues.putAll(m);
	}

	/**
	 * This method adds the given map to the current
	 * bindVariableValuesPrefilteredMap.
	 * 
	 * @param m
	 *            The map to add.
	 */
	public void setBindPrefilteredVariableValues(Map m) {
		bindVariableValuesPrefilteredMap.putAll(m);
	}

	/**
	 * This method adds the given map to the current aggregate bind values.
	 */
	public void setBindAggregatesVariableValues(Map m) {
		bindVariableValuesAggregate.putAll(m);
	}

	/**
	 * This method adds the given map to the current
	 * bindVariableValuesAggregatePrefilteredMap.
	 * 
	 */
	public void setBindAggregatesPrefilteredVariableValues(Map m) {
		bindVariableValuesAggregatePrefilteredMap.putAll(m);
	}

	/**
	 * @return Returns the filterFields.
	 */
	public Vector getFilterFields() {
		return filterFields;
	}

	/**
	 * @return Returns the bindVariableValuesPrefilteredMap.
	 */
	public Map getBindVariableValuesPrefilteredMap() {
		return bindVariableValuesPrefilteredMap;
	}

	/**
	 * @return Returns the bindVariableValuesAggregatePrefilteredMap.
	 */
	public Map getBindVariableValuesAggregatePrefilteredMap() {
		return bindVariableValuesAggregatePrefilteredMap;
	}

	/**
	 * Clears the orderBylist.
	 */
	public void clearOrderByList() {
		orderByList = new ArrayList();
	}

	/**
	 * Clears the orderBylist from columns not from xml order list.
	 */
	public void clearOrderByListNotFromXml() {
		OrderByEntry entry;
		List notFromXmlEntries = new ArrayList();
		for (int i = 0; i < orderByList.size(); i++) {
			entry = (OrderByEntry) orderByList.get(i);
			if (entry.getFromXml()) {
				notFromXmlEntries.add(entry);
			}
		}
		orderByList = notFromXmlEntries;
	}

	/**
	 * This method adds a column that must be part of the "order" statement
	 * 
	 * @param columnName
	 *            String, the name of the column.
	 * @param direction
	 *            String, the sort direction.
	 * @throws UTLSystemException
	 */
	public void addOrderByColumn(String columnName, String direction, String columnType,
			boolean caseSensitive) throws UTLSystemException {
		OrderByEntry entry = new OrderByEntry(columnName, direction, columnType, caseSensitive);
		orderByList.add(entry);
	}

	/**
	 * If the entry comes from xml, the values it does not take from xml are
	 * filled in from the matching report column.
	 * 
	 * @param entry
	 *            An OrderByEntry object to check.
	 * @param columns
	 *            A Vector object containing the columns of the report.
	 * @throws UTLSystemException
	 */
	public void addOrderOrReplaceByColumn(OrderByEntry entry, Vector columns)
			throws UTLSystemException {
		ReportColumn col;
		if (entry.getFromXml()) {
			for (int i = 0; i < columns.size(); i++) {
				col = (ReportColumn) columns.get(i);
				if (entry.getOrderByColumn().trim().equals(col.columnName.trim())) {
					if (!entry.getDirectionFromXml()) {
						entry.setOrderByDirection(col.getCurrentSortDirection());
					}
					if (!entry.getColumnTypeFromXml()) {
						entry.setColumnType(col.colType);
					}
					if (!entry.getCaseSensitiveFromXml()) {
						entry.setCaseSensitive((col.caseSensitive));
					}
				}
			}
		}
	}

	/**
	 * If the entry comes from xml, the values it takes from xml are copied to
	 * the matching report column.
	 * 
	 * @param entry
	 *            An OrderByEntry object to check.
	 * @param columns
	 *            A Vector object containing the columns of the report.
	 * @throws UTLSystemException
	 */
	public void setColumnByOrderByEntry(OrderByEntry entry, Vector columns)
			throws UTLSystemException {
		ReportColumn col;
		if (entry.getFromXml()) {
			for (int i = 0; i < columns.size(); i++) {
				col = (ReportColumn) columns.get(i);
				if (entry.getOrderByColumn().trim().equals(col.columnName.trim())) {
					if (entry.getDirectionFromXml()) {
						col.setCurrentSortDirection(entry.getOrderByDirection());
					}
					if (entry.getColumnTypeFromXml()) {
						col.colType = entry.getColumnType();
					}
					if (entry.getCaseSensitiveFromXml()) {
						col.caseSensitive = entry.getCaseSensitive();
					}
				}
			}
		}
	}

	/**
	 * @return Returns the orderBy clause of SQL statements.
	 */
	public List getOrderByAsList() {
		return orderByList;
	}

	/**
	 * @param orderByList
	 *            The orderByList to set given the orderByList parameter.
	 */
	public void setOrderByAsList(List orderByList) {
		this.orderByList = orderByList;
	}

	/**
	 * @param ex
	 *            The exception to process.
	 * @param isCalledFromServlet
	 *            If it is called from Servlet put it on true.
	 * @param withAggregate
	 *            If it called with aggregate put it on true.
	 * @param message
	 *            A String object representing the message that will be received
	 *            after processing.
	 * @throws UTLSystemException
	 * @return A String object explaining the last executed statement.
	 */
	public String explainLastStatement(Exception ex, boolean isCalledFromServlet, boolean withAggregate,
			String message, ITranslator translator, Locale userLocale) throws UTLSystemException {
		String returnString = null;
		if ((lastBindVariables == null) || (lastBindValues == null) || (lastSQLString == null)) {
			throw new UTLSystemException("It haven't been executed an instruction, the exception " + ex.getMessage()
					+ " doesn't have nothing to do with SearchEngine");
		}

		if (withAggregate && ((lastAggregateBindVariables == null) || (lastAggregateBindValues == null)
				|| ((lastAggregateSQLString == null) && (lastAggregateFilteredSQLStatement == null)))) {
			throw new UTLSystemException("It haven't been executed an instruction, the exception " + ex.getMessage()
					+ " doesn't have nothing to do with SearchEngine");
		}

		switch (lastQueryType) {
		case 0:
			returnString = " [" + KeyUtils.parseStatement(message, translator, userLocale) + "] "
					+ Utils.explainStatement(lastBindVariables, lastBindValues, lastSQLString, ex, isCalledFromServlet,
							lastQueryStartDate, lastQueryEndDate, translator, userLocale);
			break;
		case 1:
			returnString = " [" + KeyUtils.parseStatement(message, translator, userLocale) + "] Total aggregate query: "
					+ Utils.explainStatement(lastAggregateBindVariables, lastAggregateBindValues,
							lastAggregateSQLString, ex, isCalledFromServlet, lastQueryStartDate, lastQueryEndDate,
							translator, userLocale);
			break;
		case 2:
			returnString = " [" + KeyUtils.parseStatement(message, translator, userLocale)
					+ "] Filtered aggregate query: "
					+ Utils.explainStatement(lastAggregateBindVariables, lastAggregateBindValues,
							lastAggregateFilteredSQLStatement, ex, isCalledFromServlet, lastQueryStartDate,
							lastQueryEndDate, translator, userLocale);
			break;
		default:
			returnString = null;
		}

		return returnString;
	}

	/**
	 * This method constructs and returns the sql statement for getting the
	 * information from the database.
	 * 
	 * @param strSource
	 * @param dataCondition
	 * @return String
	 * @throws UTLSystemException
	 */
	private String rewriteWithOperators(String strSource, String dataCondition, ITranslator translator,
			Locale userLocale) throws UTLSystemException {
		String resultSQLStatement = strSource;
		String userCondition = null;
		System.out.println("resultSQLStatement = " + resultSQLStatement);
		userCondition = getUserFilterCondition(translator, userLocale);
		System.out.println("userCondition = " + userCondition);
		StringBuffer condition = new StringBuffer();
		if ((userCondition != null) && !userCondition.trim().equals("")) {
			condition.append("( 1=1 )").append(userCondition);
		} else {
			condition.append(" 1=1 ");
		}
		resultSQLStatement = StringUtils.replaceAll(resultSQLStatement, "<!--$WhereMarker-->", "( " + condition
				+ (dataCondition != null ? (" AND " + dataCondition) : "") + " )");
		return resultSQLStatement;
	}

	/**
	 * The method iterates over all the filtered fields of this searchengine and
	 * calls the {@link Interpreters#interpretParameter}method to do the further
	 * processing that is needed.
	 * 
	 * @return String The condition resulted from processing these fields.
	 * @throws UTLSystemException
	 */
	private String getUserFilterCondition(ITranslator translator, Locale userLocale)
			throws UTLSystemException {
		String condition = "";
		FilteredField field;
		for (Iterator iter = filterFields.iterator(); iter.hasNext();) {
			field = (FilteredField) iter.next();

			condition += Interpreters.interpretParameter(bindVariableValues, field, userFilteredBindedDateValues,
					userFilteredBindedNumberValues, userFilteredBindedNumberTypes, translator, userLocale, "o");

		}
		return condition;
	}

	/**
	 * This method calculates how many filters (fields of the options) are being
	 * setted.
	 * 
	 * @return The number of values we have in the binded values map.
	 */
	public int getHowManyCriteria() {
		// search for all the values that were setted by the user.
		int howManyCriteria = 0;
		for (Iterator iter = getFilterFields().iterator(); iter.hasNext();) {
			FilteredField field2 = (FilteredField) iter.next();
			String currentValue = (String) getBindVariableValues().get(field2.getArgumentName());

			if ((currentValue != null) && (currentValue.trim().compareTo("") != 0)
					&& (!currentValue.equals("#NULL!"))) {
				howManyCriteria++;
			}

		}
		return howManyCriteria;
	}

	/**
	 * @return Returns the totalCount.
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount
	 *            The totalCount to set.
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @return Returns the bindVariableValuesTypesMap.
	 */
	public Map getBindVariableValuesTypesMap() {
		return bindVariableValuesTypesMap;
	}

	/**
	 * @return Returns the bindVariableValuesFormatsMap.
	 */
	public Map getBindVariableValuesFormatsMap() {
		return bindVariableValuesFormatsMap;
	}

	/**
	 * @return Returns the userFilteredBindedDateValues.
	 */
	public Map getUserFilteredBindedDateValues() {
		return userFilteredBindedDateValues;
	}

	/**
	 * @param userFilteredBindedDateValues
	 *            The userFilteredBindedDateValues to set.
	 */
	public void setUserFilteredBindedDateValues(Map userFilteredBindedDateValues) {
		this.userFilteredBindedDateValues = userFilteredBindedDateValues;
	}

	/**
	 * @return Returns the userFilteredBindedNumberValues.
	 */
	public Map getUserFilteredBindedNumberValues() {
		return userFilteredBindedNumberValues;
	}

	/**
	 * @param userFilteredBindedNumberValues
	 *            The userFilteredBindedNumberValues to set.
	 */
	public void setUserFilteredBindedNumberValues(Map userFilteredBindedNumberValues) {
		this.userFilteredBindedNumberValues = userFilteredBindedNumberValues;
	}

	/**
	 * @return Returns the userFilteredBindedNumberTypes.
	 */
	public Map getUserFilteredBindedNumberTypes() {
		return userFilteredBindedNumberTypes;
	}

	/**
	 * @param userFilteredBindedNumberTypes
	 *            The userFilteredBindedNumberTypes to set.
	 */
	public void setUserFilteredBindedNumberTypes(Map userFilteredBindedNumberTypes) {
		this.userFilteredBindedNumberTypes = userFilteredBindedNumberTypes;
	}

	/**
	 * @return Returns the rowIdOrderBy.
	 */
	public OrderByEntry getRowIdOrderBy() {
		return rowIdOrderBy;
	}

}
