package ro.dalviro.utils.reportengine.db.searchengine;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.utils.Interpreters;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.db.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.db.xml.ReportXmlStatementArgument;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Paged search engine class to encapsulate the interaction with the database
 * to do a query returning only the necessary rows for displaying the current
 * page.
 */
public class SearchEngine implements Serializable
{

    private static final long serialVersionUID = 12345678908L;
    //--- This is so we can log exception info
    private List lastBindVariables = null;
    private Map lastBindValues = null;
    private long lastQueryStartDate = 0;
    private long lastQueryEndDate = 0;
    private String lastSQLString = null;
    private String lastFilteredSQLStatement = null;
    private List lastAggregateBindVariables = null;
    private Map lastAggregateBindValues = null;
    private String lastAggregateSQLString = null;
    private String lastAggregateFilteredSQLStatement = null;
    //--- This is set to one of the possible values in each start of query
    private byte lastQueryType = -1;
    private List bindVariableForSQLStatement;
    private List bindVariableForSQLStatementAggregate;
    private List bindVariableForTotalCount;
    private Map bindVariableValues;
    private Map bindVariableValuesPrefilteredMap;
    private Map bindVariableValuesAggregate;
    private Map bindVariableValuesAggregatePrefilteredMap;
    private List orderByList;
    //--- This is the marker for the Where part of the initial Select in xml.
    public String whereMarker = null;
    //--- The previous marker for the Where part of the initial Select in xml.
    public String lastWhereMarker = null;
    //--- order by entry for the rowid column
    private OrderByEntry rowIdOrderBy = null;
    private String strSQLStatement = null;
    private String strAggregateSQLStatement = null;
    private String strTotalCountSQLStatement = null;
    private Vector filterFields = new Vector();

    /**
     * Constructor, init the SQL statements
     *
     * @param XmlData the data from xml descriptor
     */
    public SearchEngine(ReportXmlData XmlData, ITranslator translator, Locale currentLanguage)
    {
        lastQueryStartDate = 0;
        lastQueryEndDate = 0;
        strSQLStatement = KeyUtils.parseStatement(XmlData.selectStatement.statementStr, translator, currentLanguage);
        if (XmlData.aggregateStatement != null)
        {
            strAggregateSQLStatement = KeyUtils.parseStatement(XmlData.aggregateStatement.statementStr, translator, currentLanguage);
        }
        strTotalCountSQLStatement = strSQLStatement;

        bindVariableForSQLStatement = new Vector();
        bindVariableForSQLStatementAggregate = new Vector();
        bindVariableValues = new HashMap();
        bindVariableValuesPrefilteredMap = new HashMap();
        bindVariableValuesAggregate = new HashMap();
        bindVariableValuesAggregatePrefilteredMap = new HashMap();
        Iterator it = XmlData.selectStatement.arguments.iterator();
        while (it.hasNext())
        {
            ReportXmlStatementArgument argument = (ReportXmlStatementArgument) it.next();
            bindVariableForSQLStatement.add(argument.argumentName);
            argument.argumentValue = argument.argumentValue.trim();
            if (!argument.argumentValue.equals(""))
            {
                bindVariableValues.put(argument.argumentName, argument.argumentValue);
            }

        }

        //--- Add the bindVariables for the aggregate statement if it has one
        if (XmlData.aggregateStatement != null && XmlData.aggregateStatement.arguments != null)
        {
            Iterator aggrIt = XmlData.aggregateStatement.arguments.iterator();

            while (aggrIt.hasNext())
            {
                ReportXmlStatementArgument argument = (ReportXmlStatementArgument) aggrIt.next();

                bindVariableForSQLStatementAggregate.add(argument.argumentName);

                argument.argumentValue = argument.argumentValue.trim();
                if (!argument.argumentValue.equals(""))
                {
                    bindVariableValuesAggregate.put(argument.argumentName, argument.argumentValue);
                }
            }
        }

        //--- create the filter fields of the filtered columns
        for (Iterator i = XmlData.reportColumns.iterator(); i.hasNext();)
        {
            ReportColumn localColumn = (ReportColumn) i.next();
            if (localColumn.hasFilter)
            {
                FilteredField filteredField;
                if ((localColumn.possibleValues != null) && (localColumn.possibleValues.size() > 0))
                {
                    filteredField = new FilteredField(localColumn.getColumnName(), localColumn.getDisplayName(), localColumn.possibleValues, false, localColumn.allowAll);
                }
                else
                {
                    filteredField = new FilteredField(localColumn.getColumnName(), localColumn.getDisplayName(), localColumn.possibleSQLValues.trim(), false, localColumn.allowAll);
                }
                filterFields.add(filteredField);
                localColumn.filteredField = filteredField;
                filteredField.reportColumn = localColumn;
            }
        }

        bindVariableForTotalCount = new Vector();
        it = XmlData.selectStatement.arguments.iterator();
        while (it.hasNext())
        {
            ReportXmlStatementArgument argument = (ReportXmlStatementArgument) it.next();
            bindVariableForTotalCount.add(argument.argumentName);
        }
        //--- Put the correct type for the rowid column
        ReportColumn rowIdColumn = XmlData.findColumn(XmlData.rowidColumn);
        String rowIdColumnType = "n";
        if (XmlData.rowidColumnCaseSensitive)
        {
            rowIdColumnType = "s";
        }
        if (rowIdColumn != null)
        {
            rowIdColumnType = rowIdColumn.colType;
        }

        rowIdOrderBy = new OrderByEntry(XmlData.rowidColumn, "ASC", rowIdColumnType, XmlData.rowidColumnCaseSensitive);

        orderByList = new Vector();
        orderByList.addAll(XmlData.orderByList);

    }

    public byte getLastQueryType()
    {
        return lastQueryType;
    }

    public void setLastQueryType(byte lastQueryType)
    {
        this.lastQueryType = lastQueryType;
    }

    public void setLastQueryStartDate(long lastQueryStartDate)
    {
        this.lastQueryStartDate = lastQueryStartDate;
    }

    public long getLastQueryStartDate()
    {
        return lastQueryStartDate;
    }

    public void setLastQueryEndDate(long lastQueryEndDate)
    {
        this.lastQueryEndDate = lastQueryEndDate;
    }

    public long getLastQueryEndDate()
    {
        return lastQueryEndDate;
    }

    public List getLastBindVariables()
    {
        return lastBindVariables;
    }

    public void setLastBindVariables(List lastBindVariables)
    {
        this.lastBindVariables = lastBindVariables;
    }

    public Map getLastBindValues()
    {
        return lastBindValues;
    }

    public void setLastBindValues(Map lastBindValues)
    {
        this.lastBindValues = lastBindValues;
    }

    public String getLastSQLString()
    {
        return lastSQLString;
    }

    public void setLastSQLString(String lastSQLString)
    {
        this.lastSQLString = lastSQLString;
    }

    public String getLastFilteredSQLStatement()
    {
        return lastFilteredSQLStatement;
    }

    public void setLastFilteredSQLStatement(String lastFilteredSQLStatement)
    {
        this.lastFilteredSQLStatement = lastFilteredSQLStatement;
    }

    public List getLastAggregateBindVariables()
    {
        return lastAggregateBindVariables;
    }

    public void setLastAggregateBindVariables(List lastAggregateBindVariables)
    {
        this.lastAggregateBindVariables = lastAggregateBindVariables;
    }

    public Map getLastAggregateBindValues()
    {
        return lastAggregateBindValues;
    }

    public void setLastAggregateBindValues(Map lastAggregateBindValues)
    {
        this.lastAggregateBindValues = lastAggregateBindValues;
    }

    public String getLastAggregateSQLString()
    {

        return lastAggregateSQLString;
    }

    public void setLastAggregateSQLString(String lastAggregateSQLString)
    {
        this.lastAggregateSQLString = lastAggregateSQLString;
    }

    public String getLastAggregateFilteredSQLStatement()
    {
        return lastAggregateFilteredSQLStatement;
    }

    public void setLastAggregateFilteredSQLStatement(String lastAggregateFilteredSQLStatement)
    {
        this.lastAggregateFilteredSQLStatement = lastAggregateFilteredSQLStatement;
    }

    /**
     * Builds the paged statement returning the rows between startRow and stopRow.
     */
    public PreparedStatement getPreparedStatement(Connection conn, int startRow, int stopRow,
            ITranslator translator, Locale currentLanguage)
            throws UTLSystemException
    {

        String sqlStatement;
        List bindVarNames = new Vector();
        bindVarNames.addAll(getBindVariablesForSQLStatement());
        Map bindVarValues = getBindVariableValues();

        // Add the paging parameters
        bindVarValues.put("startIdx", new Integer(startRow));
        bindVariableValuesPrefilteredMap.put("startIdx", "0");
        bindVarValues.put("stopIdx", new Integer(stopRow));
        bindVariableValuesPrefilteredMap.put("stopIdx", "0");

        IPagedSearchEngine pse = DBFactory.getPagedSearchEngine();
        String sql = getFilteredSQLStatement(strSQLStatement, translator, currentLanguage);
        //--- add where marker
        if (whereMarker != null)
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", whereMarker);
        }
        else
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", " 1=1 ");
        }
        sqlStatement = pse.getSQLStatement(sql, getOrderByAsList(), rowIdOrderBy, bindVarNames, bindVarValues, startRow, stopRow);
        sqlStatement = pse.specialDbImplQuery(sqlStatement);
        //-- this is so we can log exactly the query if an exception occures
        lastSQLString = sqlStatement;
        lastBindVariables = bindVarNames;
        lastBindValues = bindVarValues;
        lastFilteredSQLStatement = sql;

        return Utils.getInternalPreparedStatement(conn, sqlStatement, bindVarNames, bindVarValues, translator, currentLanguage);
    }

    public PreparedStatement getPreparedStatement(Connection conn,
            ITranslator translator, Locale currentLanguage) throws UTLSystemException
    {
        String sqlStatement;
        List bindVarNames = new Vector();
        bindVarNames.addAll(getBindVariablesForSQLStatement());
        Map bindVarValues = getBindVariableValues();

        IPagedSearchEngine pse = DBFactory.getPagedSearchEngine();
        String sql = getFilteredSQLStatement(strSQLStatement, translator, currentLanguage);
        //--- add where marker
        if (whereMarker != null)
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", whereMarker);
        }
        else
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", " 1=1 ");
        }
        sqlStatement = pse.getSQLStatement(sql, getOrderByAsList(), rowIdOrderBy, bindVarNames);
        sqlStatement = pse.specialDbImplQuery(sqlStatement);
        //-- this is so we can log exactly the query if an exception occures
        lastSQLString = sqlStatement;
        lastBindVariables = bindVarNames;
        lastBindValues = bindVarValues;
        lastFilteredSQLStatement = sql;

        return Utils.getInternalPreparedStatement(conn, sqlStatement, bindVarNames, bindVarValues, translator, currentLanguage);
    }

    /**
     * Because this statement is applied after filtering the condition must be
     * built differently from the filtered statement.
     *
     * @param conn
     * @param translator
     * @param currentLanguage
     * @return the filtered aggregate statement
     * @throws UTLSystemException
     */
    public PreparedStatement getPreparedStatementAggregatesFiltered(Connection conn,
            ITranslator translator, Locale currentLanguage) throws UTLSystemException
    {
        List bindVarNames = new Vector();
        bindVarNames.addAll(getBindVariablesForSQLStatement());
        Map bindVarValues = getBindVariableValues();
        String sql = strAggregateSQLStatement;

        //--- add where marker
        if (whereMarker != null)
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", whereMarker);
        }
        else
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", " 1=1 ");
        }

        sql = KeyUtils.replaceVariable(sql, "FilterMarker", " 1=1 " + getUserFilterCondition(translator, currentLanguage, "innerStatement"));

        lastAggregateBindVariables = bindVarNames;
        lastAggregateBindValues = bindVarValues;
        lastAggregateFilteredSQLStatement = sql;

        return Utils.getInternalPreparedStatement(conn, sql, bindVarNames, bindVarValues, translator, currentLanguage);
    }

    /**
     * The aggregate statement
     *
     * @param conn
     * @param translator
     * @param currentLanguage
     * @return the aggregate statement
     * @throws UTLSystemException
     */
    public PreparedStatement getPreparedStatementAggregates(Connection conn,
            ITranslator translator, Locale currentLanguage) throws UTLSystemException
    {

        List bindVarNames = new Vector();
        bindVarNames.addAll(getBindVariablesForSQLStatementAggregates());
        Map bindVarValues = getBindVariableValuesAggregates();
        String sql = strAggregateSQLStatement;

        //--- add where marker
        if (whereMarker != null)
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", whereMarker);
        }
        else
        {
            sql = KeyUtils.replaceVariable(sql, "WhereMarker", " 1=1 ");
        }

        sql = KeyUtils.replaceVariable(sql, "FilterMarker", " 1=1 ");

        //-- this is so we can log exactly the query if an exception occures
        lastAggregateSQLString = sql;
        lastAggregateBindVariables = bindVarNames;
        lastAggregateBindValues = bindVarValues;

        return Utils.getInternalPreparedStatement(conn, sql, bindVarNames, bindVarValues, translator, currentLanguage);
    }

    /**
     * Executes the total count statement.
     *
     * @param conn the connection used to execute the statement
     * @param engine the engine that executes the query
     * @param translator
     * @param currentLanguage
     * @return the number of rows
     */
    public int getTotalCount(Connection conn, ReportEngine engine,
            ITranslator translator, Locale currentLanguage) throws UTLSystemException
    {
        int totalCount = 0;
        ResultSet rsTotalCount = null;
        PreparedStatement psTotalCount = null;
        List bindVarNames = getBindVariablesForTotalCount();
        Map bindVarValues = getBindVariableValues();
        String sql = getTotalCountSQLStatement();

        try
        {
            if (sql == null)
            {
                return totalCount;
            }
            sql = DBFactory.getPagedSearchEngine().specialDbImplQuery(sql);
            psTotalCount = Utils.getInternalPreparedStatement(conn, sql, bindVarNames, bindVarValues, translator, currentLanguage);

            try
            {
                //--- 0 is the total count query type
                setLastQueryType((byte) 0);
                setLastQueryStartDate(System.currentTimeMillis());
                rsTotalCount = engine.executeQueryAndLogTime(psTotalCount, this);
                engine.setIsQueryError(false);
                setLastQueryEndDate(System.currentTimeMillis());
                //-- this is so we can log exactly the query if an exception
                // occures
                lastSQLString = sql;
                lastBindVariables = bindVarNames;
                lastBindValues = bindVarValues;
                if (engine.willDisplayCount())
                {
                    Log.getInstance().log(Log.INFO, "\n" + explainLastStatement(null, false, engine.getDisplayAggregates(),
                            engine.getTableTitle(), translator, currentLanguage) + "\n");
                }
                else
                {
                    Log.getInstance().log(Log.INFO, "\ntotal property of the report" + " (" + engine.getDescriptorXML() + ") is: " + engine.getTotal() + "\n");
                }
            }
            catch (SQLException ex)
            {
                totalCount = 0;
            }
            if (rsTotalCount != null && rsTotalCount.next())
            {
                totalCount = rsTotalCount.getInt(1);
            }
        }
        catch (Exception ex1)
        {
            throw new UTLSystemException("TotalCount SQL Error on \n"
                    + Utils.explainStatement(bindVarNames, bindVarValues, sql, ex1, false,
                            lastQueryStartDate, lastQueryEndDate, translator, currentLanguage));
        }
        finally
        {
            try
            {
                rsTotalCount.close();
            }
            catch (Exception ex2)
            {
                Log.getInstance().log(Log.SEVERE, ex2.getMessage());
            }
            try
            {
                psTotalCount.close();
            }
            catch (Exception ex2)
            {
                Log.getInstance().log(Log.SEVERE, ex2.getMessage());
            }

        }
        return totalCount;
    }

    /**
     * put the filtering condition into the SQL witch is executed in web query
     * screen
     *
     * @param sqlStatement
     * @return sqlStatement with filter conditions
     */
    public String getFilteredSQLStatement(String sqlStatement, ITranslator translator,
            Locale currentLanguage) throws UTLSystemException
    {

        //Build the statement where "dynamic" section. The condition is added
        // by the WEB interface. It uses a comma separated filter if a many from list is
        // selected by the user.
        if (this.filterFields == null)
        {
            return sqlStatement;
        }

        String localSQLStatement = "";

        //Parse the statement to find all bind variables. Some of them are for
        // filter (multi select filter). Some variables are for SQL query
        // parameters.
        //If the bind variable is for a multi select filter, it is replaced
        // with the list of values selected by the user (val1, val2, ..)
        StringTokenizer st = new StringTokenizer(sqlStatement, "?");
        int argumentIndex = 0;
        // The tokenizer gives no token after a final marker, so the markers are counted.
        int markers = sqlStatement.length() - sqlStatement.replace("?", "").length();

        while (st.hasMoreTokens())
        {
            String nextToken = st.nextToken();

            localSQLStatement += nextToken;

            //Find bind variable name for this position
            boolean found = false;
            Iterator filterIter = filterFields.iterator();
            while (filterIter.hasNext())
            {
                FilteredField f = (FilteredField) filterIter.next();
                if (f.isMultiple() && f.getArgumentPossitionIdx() == argumentIndex)
                {
                    //If this is a multiplace bind variable replace it with list
                    // with all value selected by user from JSP filter.
                    found = true;

                    Object values = bindVariableValues.get(f.getArgumentName());
                    String[] vals = null;
                    if (values != null)
                    {
                        if (values.getClass().getName().equals("java.lang.String"))
                        {
                            vals = new String[1];
                            vals[0] = (String) values;
                        }
                        else
                        {
                            vals = (String[]) values;
                        }
                    }

                    if (vals != null)
                    {
                        String comma = "";
                        for (int i = 0; i < vals.length; i++)
                        {
                            localSQLStatement += comma;
                            if (vals[i] != null && !vals[i].equals("#NULL!"))
                            {
                                //--- double the quotes so the value stays a literal
                                localSQLStatement += " '" + vals[i].replace("'", "''") + "' ";
                            }
                            else
                            {
                                localSQLStatement += " null ";
                            }
                            comma = ",";
                        }
                    }
                    else //It replace it with '' value. The all NULL values are treated as a blank
                    {
                        localSQLStatement += " '' ";
                    }

                    break;
                }
            }

            //Put the bind marker back if this is not a multi select filter
            // variable
            if (!found && argumentIndex < markers)
            {
                localSQLStatement += " ? ";
            }
            argumentIndex++;
        }

        return rewriteWithOperators(localSQLStatement, translator, currentLanguage);
    }

    public String getFilteredSQLCountStatement(String aSQLStatement)
    {
        String selInit = "SELECT count(*) \"totalCount\" FROM (\n";
        if (lastFilteredSQLStatement != null)
        {
            return selInit + lastFilteredSQLStatement + "\n)";
        }
        else
        {
            return null;
        }
    }

    /**
     * gets the bindVariablesForSQLStatement: List with Strings
     *
     * @return List with String-s
     */
    private List getBindVariablesForSQLStatement()
    {
        return bindVariableForSQLStatement;
    }

    /**
     * gets the string used in preparing total_count statement
     * 
     * @return The query
     */
    private String getTotalCountSQLStatement()
    {
        return getFilteredSQLCountStatement(strTotalCountSQLStatement) + " reTotalCountSql ";
    }

    /**
     * gets the bind variables for total count
     * 
     * @return List with String-s
     */
    private List getBindVariablesForTotalCount()
    {
        return bindVariableForTotalCount;
    }

    /**
     * gets the bindVariablesForSQLStatementAggregates: List with Strings
     *
     * @return List with String-s
     */
    private List getBindVariablesForSQLStatementAggregates()
    {
        return bindVariableForSQLStatementAggregate;
    }

    public boolean bindVariable(String name, Object value)
    {
        return bindVariableInternal(name, value, false);
    }

    /**
     * 
     * @param name
     * @param value
     * @param pre_filtered marks the variable as prefiltered
     * @return true if the variable already had this value
     */
    public boolean bindVariable(String name, Object value, boolean pre_filtered)
    {
        return bindVariableInternal(name, value, pre_filtered);
    }

    //--- this is the real function that binds variables

    public boolean bindVariableInternal(String name, Object value, boolean pre_filtered)
    {
        Object object = bindVariableValues.get(name);

        boolean equals;
        if (object == null && value == null)
        {
            equals = true;
        }
        else if (object != null && value == null || object == null)
        {
            equals = false;
        }
        else
        {
            equals = object.equals(value);
        }

        if (value == null)
        {
            bindVariableValues.remove(name);
            bindVariableValuesPrefilteredMap.remove(name);
            if (Utils.contains(bindVariableForSQLStatementAggregate, name))
            {
                bindVariableValuesAggregate.remove(name);
                bindVariableValuesAggregatePrefilteredMap.remove(name);
            }
        }
        else
        {
            bindVariableValues.put(name, value);
            bindVariableValuesPrefilteredMap.put(name, pre_filtered == false ? "0" : "1");

            if (Utils.contains(bindVariableForSQLStatementAggregate, name))
            {
                bindVariableValuesAggregate.put(name, value);
                bindVariableValuesAggregatePrefilteredMap.put(name, pre_filtered == false ? "0" : "1");
            }
        }

        return equals;
    }

    public void resetPrefilteredBindedVariables()
    {
//-- nothing is excluded so put a blank vector
        resetPrefilteredBindedVariablesWithExclude(new Vector());
    }

    public void resetPrefilteredBindedVariablesWithExclude(Vector vExcludedParam)
    {
        Iterator it = bindVariableValues.keySet().iterator();
        Vector keysToRemoveIfPossible = new Vector();
        String[] vExcluded = new String[vExcludedParam.size()];
        for (int i = 0; i < vExcludedParam.size(); i++)
        {
            vExcluded[i] = vExcludedParam.get(i).toString();
        }

        while (it.hasNext())
        {
            Object obj = it.next();
            if ((Utils.containsString(vExcluded, (String) obj) < 0)
                    && (bindVariableValuesPrefilteredMap.get(obj) != null)
                    && (bindVariableValuesPrefilteredMap.get(obj).toString().equals("1")))
            {
                //collect first, the map can't be changed while iterating its keys
                keysToRemoveIfPossible.add(obj);
            }
        }
        it = keysToRemoveIfPossible.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            bindVariableValues.remove(obj);
            bindVariableValuesPrefilteredMap.remove(obj);
        }
    }

    public void resetBindedVariables()
    {
        bindVariableValues.clear();
    }

    public boolean bindVariableAggregates(String name, Object value)
    {
        return bindVariableAggregatesInternal(name, value, false);
    }

    public boolean bindVariableAggregates(String name, Object value, boolean pre_filtered)
    {
        return bindVariableAggregatesInternal(name, value, pre_filtered);
    }

    public boolean bindVariableAggregatesInternal(String name, Object value, boolean pre_filtered)
    {
        boolean equals = bindVariableValuesAggregate.get(name) != null && bindVariableValuesAggregate.get(name).equals(value);

        if (value == null)
        {
            bindVariableValuesAggregate.remove(name);
            bindVariableValuesAggregatePrefilteredMap.remove(name);
        }
        else
        {
            bindVariableValuesAggregate.put(name, value);
            bindVariableValuesAggregatePrefilteredMap.put(name, pre_filtered == false ? "0" : "1");
        }

        return equals;
    }

    public void resetPrefilteredBindedVariablesAggregates()
    {
        resetPrefilteredBindedVariablesAggregatesWithExclude(new Vector());
    }

    public void resetPrefilteredBindedVariablesAggregatesWithExclude(Vector vExcluded)
    {
        Iterator it = bindVariableValuesAggregate.keySet().iterator();
        Vector keysToRemove = new Vector();

        while (it.hasNext())
        {
            Object obj = it.next();

            if (Utils.contain(vExcluded, (String) obj) < 0)
            {
                if ((bindVariableValuesAggregatePrefilteredMap.get(obj) != null) && (bindVariableValuesAggregatePrefilteredMap.get(obj).toString().equals("1")))
                {
                    keysToRemove.add(obj);
                }
            }
        }
        it = keysToRemove.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            bindVariableValuesAggregate.remove(obj);
            bindVariableValuesAggregatePrefilteredMap.remove(obj);
        }
    }

    public void resetBindedVariablesAggregates()
    {
        bindVariableValuesAggregate.clear();
    }

    public Map getBindVariableValues()
    {
        return bindVariableValues;
    }

    /**
     * gets the bindVariableValuesAggregate
     *
     * @return Returns a Map
     */
    public Map getBindVariableValuesAggregates()
    {
        return bindVariableValuesAggregate;
    }

    public void setBindVariableValues(Map map)
    {
        bindVariableValues.putAll(map);
    }

    public void setBindPrefilteredVariableValues(Map map)
    {
        bindVariableValuesPrefilteredMap.putAll(map);
    }

    /**
     * adds the values to the bindVariableValuesAggregate
     *
     * @param map the values to add
     */
    public void setBindAggregatesVariableValues(Map map)
    {
        bindVariableValuesAggregate.putAll(map);
    }

    public void setBindAggregatesPrefilteredVariableValues(Map map)
    {
        bindVariableValuesAggregatePrefilteredMap.putAll(map);
    }

    public Vector getFilterFields()
    {
        return filterFields;
    }

    public Map getBindVariableValuesPrefilteredMap()
    {
        return bindVariableValuesPrefilteredMap;
    }

    public Map getBindVariableValuesAggregatePrefilteredMap()
    {
        return bindVariableValuesAggregatePrefilteredMap;
    }

    public void clearOrderByList()
    {
        orderByList = new ArrayList();
    }

    public void clearOrderByListNotFromXml()
    {
        List tempList = new ArrayList();
        for (int i = 0; i < orderByList.size(); i++)
        {
            OrderByEntry orderEntry = (OrderByEntry) orderByList.get(i);
            if (orderEntry.getFromXml())
            {
                //--- add only the xml sorted columns
                tempList.add(orderEntry);
            }
        }
        orderByList = tempList;
    }

    public void addOrderByColumn(String columnName, String direction, String type, boolean caseSensitive) throws UTLSystemException
    {
        OrderByEntry entry = new OrderByEntry(columnName, direction, type, caseSensitive);
        orderByList.add(entry);
    }

    public void addOrderOrReplaceByColumn(OrderByEntry entry, Vector cols) throws UTLSystemException
    {
        if (entry.getFromXml())
        {
            for (int i = 0; i < cols.size(); i++)
            {
                ReportColumn col = (ReportColumn) cols.get(i);
                if (entry.getOrderByColumn().trim().equals(col.columnName.trim()))
                {
                    if (entry.getDirectionFromXml() == false)
                    {
                        entry.setOrderByDirection(col.getCurrentSortDirection());
                    }
                    if (entry.getColumnTypeFromXml() == false)
                    {
                        entry.setColumnType(col.colType);
                    }
                    if (entry.getCaseSensitiveFromXml() == false)
                    {
                        entry.setCaseSensitive(col.caseSensitive);
                    }
                }
            }
        }
    }

    public void setColumnByOrderByEntry(OrderByEntry entry, Vector cols) throws UTLSystemException
    {
        if (entry.getFromXml())
        {
            for (int i = 0; i < cols.size(); i++)
            {
                ReportColumn col = (ReportColumn) cols.get(i);
                if (entry.getOrderByColumn().trim().equals(col.columnName.trim()))
                {
                    if (entry.getDirectionFromXml() == true)
                    {
                        col.setCurrentSortDirection(entry.getOrderByDirection());
                    }
                    if (entry.getColumnTypeFromXml() == true)
                    {
                        col.colType = entry.getColumnType();
                    }
                    if (entry.getCaseSensitiveFromXml() == true)
                    {
                        col.caseSensitive = entry.getCaseSensitive();
                    }
                }
            }
        }
    }

    /**
     * @return the order by entries
     */
    public List getOrderByAsList()
    {
        return orderByList;
    }

    /**
     * @param strings the order by entries
     */
    public void setOrderByAsList(List strings)
    {
        orderByList = strings;
    }
    // ----------------------------------------------------------------------

    /**
     * function to compute the log message
     * when an exception was genereted by the sql statement
     * @param e exception genereted by sql statement
     * @return String with full sql code
     */
    public String explainLastStatement(Exception e, boolean onlyValue,
            boolean showAggregateSQL, String title, ITranslator translator,
            Locale currentLanguage) throws UTLSystemException
    {
        if (lastBindVariables != null && lastBindValues != null
                && lastSQLString != null && (showAggregateSQL == false ||
                (lastAggregateBindVariables != null && lastAggregateBindValues != null && (lastAggregateSQLString !=
                null || lastAggregateFilteredSQLStatement != null))))
        {
            switch (lastQueryType)
            {
                case 0:
                {
                    return " [" + KeyUtils.parseStatement(title, translator, currentLanguage) + "] " +
                            Utils.explainStatement(lastBindVariables, lastBindValues, lastSQLString,
                            e, onlyValue, lastQueryStartDate, lastQueryEndDate, translator, currentLanguage);
                }
                case 1:
                {
                    return " [" + KeyUtils.parseStatement(title, translator, currentLanguage) + "] Total aggregate query: " + Utils.explainStatement(lastAggregateBindVariables, lastAggregateBindValues, lastAggregateSQLString, e, onlyValue, lastQueryStartDate, lastQueryEndDate, translator, currentLanguage);
                }
                case 2:
                {
                    return " [" + KeyUtils.parseStatement(title, translator, currentLanguage) + "] Filtered aggregate query: " + Utils.explainStatement(lastAggregateBindVariables, lastAggregateBindValues, lastAggregateFilteredSQLStatement, e, onlyValue, lastQueryStartDate, lastQueryEndDate, translator, currentLanguage);
                }
                default:
                    return null;
            }
        }

        throw new UTLSystemException("It haven't been executed an instruction, the exception " + (e == null ? null : e.getMessage()) + " doesn't have nothing to do with SearchEngine");
    }

    /**
     * Surround the statement with a select and add the user filter conditions.
     * before : a) select column from table b) select * from table where column
     * = value after: SELECT * FROM ( select column from table ) WHERE ... so
     * the select from databese is like "SELECT * FROM (a)"
     *
     * @param sqlStatement
     * @return the rewritten statement
     */
    private String rewriteWithOperators(String sqlStatement, ITranslator translator, Locale currentLanguage) throws UTLSystemException
    {
        String retSQLStatement = "\nSELECT * FROM (\n" + sqlStatement + "\n) innerStatement";

        retSQLStatement += "\nWHERE\n( 1 = 1 ) \n" + getUserFilterCondition(translator,
                currentLanguage, "innerStatement");

        return retSQLStatement;
    }

    /**
     * @return the conditions of all filter fields for the given alias
     */
    private String getUserFilterCondition(ITranslator translator,
            Locale currentLanguage, String alias) throws UTLSystemException
    {

        String retSQLStatement = "";
        for (Iterator i = filterFields.iterator(); i.hasNext();)
        {
            FilteredField filterColumn = (FilteredField) i.next();
            retSQLStatement += Interpreters.interpretParameter(bindVariableValues,
                    filterColumn, translator, currentLanguage, alias);
        }
        return retSQLStatement;
    }

    /**
     * @return number of filter fields that have a value
     */
    public int getHowManyCriteria()
    {
        int retValue = 0;
        String value;
        for (Iterator i = getFilterFields().iterator(); i.hasNext();)
        {
            FilteredField filterColumn = (FilteredField) i.next();
            String paramName = filterColumn.getArgumentName();
            Object bound = getBindVariableValues().get(paramName);
            // A multi-select filter holds the selected values; the first one counts.
            value = bound instanceof String[] ? (((String[]) bound).length > 0 ? ((String[]) bound)[0] : null) : (String) bound;
            if (value != null && value.trim().compareTo("") != 0)
            {
                if (!value.equals("#NULL!"))
                {
                    retValue++;
                }
            }
        }
        return retValue;
    }
}
