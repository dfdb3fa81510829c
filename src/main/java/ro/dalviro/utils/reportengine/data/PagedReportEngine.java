/*
 * Builds paged HTML reports on top of ReportEngine, keeping one engine per report in the HTTP
 * session and reusing it across requests. getInstance fetches or creates that engine, carries its
 * bind values over when it has to rebuild it, and reads sort, column-visibility and bind-variable
 * parameters from the request through computeHttpParameters before setting up the page navigator.
 * The GenericSession drawReport runs the page query, a count query cut from the statement's FROM
 * clause and optional aggregate queries, then hands the rows to the list-based drawReport, which
 * wraps the table HTML in a toolbar, the navigator and hidden form fields. The filter-modified
 * flags connect setWhereMarker and bindPrefilteredVariable to the navigator, which is told when a
 * binding has changed.
 */
package ro.dalviro.utils.reportengine.data;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ro.dalviro.svapnt.common.session.GenericSession;
import ro.dalviro.tools.DateTool;
import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.translator.TranslatorFactory;

/**
 * Instances are stored in the HTTP session under "pagedreport_" plus the report id, so every field
 * here, including filterOpened and the navigator's page state, survives from one request to the
 * next.
 */
public class PagedReportEngine extends ReportEngine
{
	/**
	 * Holds the current page, page size, start link and start/stop rows; built once in the
	 * constructor from the report id, descriptor data and the first request.
	 */
	private PageNavigator pageNavigator;
	
	/**
	 * When true, the toolbar is drawn even for print-all output and the filter is forced open.
	 */
	private boolean alwaysShowFilter = false;
  /**
   * Remembered between requests: a request with showFilter=false clears it, one with
   * showFilter=true sets it, and a request without the parameter keeps the earlier value.
   */
  private boolean filterOpened = false ;
	
	/**
	 * Overwritten in the constructor with the descriptor's value and passed to the navigator's
	 * initialiseVars on each request.
	 */
	private boolean preserveLastPage = true;

    /**
     * Entry point for callers that have already fetched their rows and aggregates; it always draws
     * the normal, paged view.
     */
    public static String makeReport(List pageList, List wholeList, List aggregateList,
            HttpServletRequest request, String descriptorXML)
    throws UTLSystemException, REDescriptorException
    {
        return makeReport(pageList, wholeList, aggregateList, request, descriptorXML,
            false);
    }

    /**
     * Looks up the session engine, resets its timing so the logged SQL time covers only this call,
     * draws the report and logs how long it took.
     */
    private static String makeReport(List pageList, List wholeList, List aggregateList,
        HttpServletRequest request, String descriptorXML, boolean printAll)
        throws UTLSystemException, REDescriptorException
    {
        if (descriptorXML == null)
        {
            throw new UTLSystemException(" descriptorXML is null!! ");
        }

        // Taken before getInstance so the logged total also covers the session lookup and the
        // request parsing done there.
        long lastStart = System.currentTimeMillis();
        PagedReportEngine reportEngine = getInstance(request, descriptorXML);
        reportEngine.setLastStart(lastStart);
        reportEngine.setLastSQLTime(0);

        String result = reportEngine.drawReport(pageList, wholeList, aggregateList,
            request, printAll);

        reportEngine.logTimeCreated();

        return result;
    }
	
	
	/**
	  * Creates a paged report engine for the given descriptor.
	  * @param translator translator - the used translator
	  * @param descriptorXML - the report descriptor file
	  * @param reportID - the report's generated id
	  * @param request - the http request
	  * @throws UTLSystemException
	  * @throws REDescriptorException
	  */
	protected PagedReportEngine( ITranslator translator, String descriptorXML, String reportID, HttpServletRequest request ) throws UTLSystemException, REDescriptorException
	{
		// The locale comes from the request, so an engine held in the session keeps the locale of
		// the request that created it.
		super( translator, descriptorXML, reportID, request.getLocale() );
		this.reportId = reportID;
		
		// Copied before the navigator is built, then used on each request by
		// beforeDrawingInitializer.
		preserveLastPage = repXMLData.preserveLastPage;
		pageNavigator = new PageNavigator(this.reportId, repXMLData, request);		
	}
	
	/**
	  * Generates data in Comma Separated Values (CSV) format of the current report.
	  * @return OutputStream
	  * @throws UTLSystemException
	  */
	public OutputStream drawCSV( HttpServletRequest request ) throws UTLSystemException
	{
		// The request is not used; the inherited no-argument export produces the stream.
		return drawCSV();
	}
	
	/**
	  * Generates data in DBF format of the current report.
	  * @return OutputStream
	  * @throws UTLSystemException
	  */
	public OutputStream drawDBF( HttpServletRequest request ) throws UTLSystemException
	{
		return drawDBF();
	}
	
	  /**
	   * Generates data in PDF format.
	   * @param response
	   * @return String
	   * @throws UTLSystemException
	   */
	  @Override
	  public String drawPDF( HttpServletResponse response ) throws UTLSystemException
	  {
		  return super.drawPDF( response );
	  }
	
	/**
	 * Pushes this request's filter-change state into the navigator before initialiseVars, so the
	 * navigator can drop back to a valid page when the bindings changed. It runs once from
	 * getInstance and again from drawReport when setWhereMarker or bindPrefilteredVariable changed
	 * something after getInstance.
	 */
	private void beforeDrawingInitializer( HttpServletRequest request )
	{
		// Either source of change counts: request parameters (filterHasBeenModified) or calls from
		// the caller's code (filterHasBeenModifiedExternally).
		pageNavigator.setFilterHasBeenModified(filterHasBeenModified || filterHasBeenModifiedExternally);
		pageNavigator.initialiseVars(request, firstDisplay, preserveLastPage);
		// This is the name of the page-size input that drawReport writes into its form, so the
		// parameter is present once the user has submitted this report's own form, and from then
		// on the report is no longer on its first display.
		String actPage = request.getParameter(reportId + "pageSize");
		if(actPage != null)
		{
			firstDisplay = false;
		}
	}

    /**
     * Draw the report on the display device.
     * @param session - the session used to query the database
     * @param request - the http request
     * @return String
     */
    public String drawReport(GenericSession session, HttpServletRequest request)
        throws UTLSystemException
    {
        // Timing is reset here because this overload can be called on an engine obtained earlier;
        // the SQL time gathered by executeQueryAndLogTime starts again from zero.
        setLastStart(System.currentTimeMillis());
        setLastSQLTime(0);

        String result = drawReport(session, request, false);

        logTimeCreated();

        return result;
    }

    /**
     * Draw the report on the display device.
     * @param session - the session used to query the database
     * @param request - the http request
     * @return String
     */
    public String drawReport(GenericSession session, HttpServletRequest request,
        boolean printAll) throws UTLSystemException
    {
    	
        // Runs the page query, the count query and, when enabled, two aggregate queries, then
        // renders. Every exception, a UTLSystemException included, leaves as a new
        // UTLSystemException that carries only the message.
        try
        {
            // Stored before any query runs, so the field holds this call's session even when a
            // query fails.
            this.lastGenericSession = session;

            // Fresh maps for each draw, so the user-filter values read back after
            // getFilteredSQLStatement come only from this request's filtering.
            searchEngine.setUserFilteredBindedDateValues(new HashMap());
            searchEngine.setUserFilteredBindedNumberValues(new HashMap());
            searchEngine.setUserFilteredBindedNumberTypes(new HashMap());
            // Starts from the descriptor's select statement; the filtered version adds the user's
            // filter conditions at the where marker.
            String formatedStmt = repXMLData.selectStatement.statementStr.trim();
            formatedStmt = searchEngine.getFilteredSQLStatement(formatedStmt,
                    getWhereMarker(), translator, locale);
            // getInstance has read the page and page size; a binding changed since then sends
            // the navigator back to a page that exists before the paged query reads them.
            if (filterHasBeenModifiedExternally)
            {
                beforeDrawingInitializer(request);
            }
            System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

            // Prefiltered values that are null are listed with their types, and treatNulls
            // rewrites the statement for those variables before any value is bound.
            Map prefilteredValues = getPrefilteredValues();
            String [] nullBindedVariables = getNullBindedVariables( prefilteredValues );
            for (int i = 0; i < nullBindedVariables.length ; i++)
            {
            	System.out.println("nullBindedVariables[i] = " + nullBindedVariables[i]);
            }
            
            String [] nullBindedTypes = getNullBindedTypes(prefilteredValues);
            formatedStmt = searchEngine.treatNulls(formatedStmt, nullBindedVariables, nullBindedTypes);
            
            // Converts each prefiltered value to the exact class named in the types map, using the
            // formats map and the locale; the same converted map serves both the page and the
            // count query.
            Map tryArgsClasses = Utils.prepareExactClassTryArguments(searchEngine.getBindVariablesForSQLStatement(),
            									prefilteredValues, searchEngine.getBindVariableValuesTypesMap(), 
            									searchEngine.getBindVariableValuesFormatsMap(), locale);
            Map userFilteredBindedDateValues = searchEngine.getUserFilteredBindedDateValues();
            Map userFilteredBindedNumberValues = searchEngine.getUserFilteredBindedNumberValues();
            Map userFilteredBindedNumberTypes = searchEngine.getUserFilteredBindedNumberTypes();
            
            // The paged search engine adds the current order-by entries and the row-id ordering to
            // the statement under the alias "o"; the count query below selects count(o), so the
            // descriptor's statement must name its root alias o.
            String masterSQLStatement = DBFactory.getEJB3PagedSearchEngine().getSQLStatement(
                    formatedStmt,
                    searchEngine.getOrderByAsList(),
                    searchEngine.getRowIdOrderBy(),
                    new ArrayList(),
                    "o"
                    ).trim();
            
            for (int i = 0; i < nullBindedVariables.length ; i++)
            {
            	System.out.println("nullBindedVariables[" + i + "] = " + nullBindedVariables[i]);
            }
            for (int i = 0; i < nullBindedTypes.length ; i++)
            {
            	System.out.println("nullBindedTypes[" + i + "] = " + nullBindedTypes[i]);
            }
            System.out.println("before executeQueryAndLogTime:\n" + masterSQLStatement );
            // The page index is zero-based while the navigator counts from 1: on page 3 with a
            // page size of 20 the query gets index 2 and size 20.
            List pageList = executeQueryAndLogTime(
                session,
                masterSQLStatement,
                tryArgsClasses,
                searchEngine.getBindVariableValuesTypesMap(),
                userFilteredBindedDateValues,
                userFilteredBindedNumberValues,
                userFilteredBindedNumberTypes,
                nullBindedVariables,
                nullBindedTypes,
                getPageNavigator().getCurrentPage() - 1,
                getPageNavigator().getPageSize()
                ); 
            System.out.println("after executeQueryAndLogTime");
            // Kept on the engine so the data of the last page drawn stays reachable after this
            // call.
            lastDataList = pageList;

            // execute count(*) query
            int fromIndex = formatedStmt.indexOf("FROM");

            // indexOf is case-sensitive and takes the first match, so the statement's main FROM
            // must be written in upper case and must be the first "FROM" in the text; a statement
            // with none ends here.
            if (fromIndex == -1)
            {
                throw new UTLSystemException(
                    "Query doesn't have the \"FROM\" keyword" + "\n\n" +
                    formatedStmt);
            }

            // For example "SELECT o FROM Item o WHERE o.x = :p" becomes "SELECT count(o) FROM Item
            // o WHERE o.x = :p"; the order-by entries added for the page query are not part of it,
            // because it is built from formatedStmt.
            String countQuery = "SELECT count(o) " +
                formatedStmt.substring(fromIndex);
            // Asked for page 0 with size 1, and the single row is read as a Number to give the
            // total count.
            List  wholeList = executeQueryAndLogTime(
                session,
                countQuery,
                tryArgsClasses,
                searchEngine.getBindVariableValuesTypesMap(),
                userFilteredBindedDateValues,
                userFilteredBindedNumberValues,
                userFilteredBindedNumberTypes,
                nullBindedVariables,
                nullBindedTypes,
                0,
                1
                );

            // the count(*) value, the 'total results' value
            searchEngine.setTotalCount(((Number) wholeList.get(0)).intValue());

            // if there aren't pages to display, there's no need to execute
            // agregate function queries
            boolean willBeDisplayed = willDisplayData();

            // Empty lists rather than null, so the rendering step always receives lists, even when
            // aggregates are off or no data will be shown.
            List wholeAggrIn = new ArrayList();
            List pageAggrIn = new ArrayList();
            
            // The aggregate queries are skipped when aggregates are off or when willDisplayData
            // reports that no page will be shown.
            if (getDisplayAggregates() && willBeDisplayed)
            {
                // The aggregate statement has its own prefiltered values and bind-argument list,
                // separate from the select statement's.
                Map  prefilteredValues_aggr = getAggregatesPrefilteredValues();
                String [] nullBindedVariables_aggr = getNullBindedVariables( prefilteredValues_aggr );
                String [] nullBindedTypes_aggr = getNullBindedTypes( prefilteredValues_aggr );
                // Converted to their argType, as the select statement's values are.
                prefilteredValues_aggr = Utils.prepareExactClassTryArguments(repXMLData.aggregateStatement.arguments,
                        prefilteredValues_aggr, searchEngine.getBindVariableValuesTypesMap(),
                        searchEngine.getBindVariableValuesFormatsMap(), locale);
                // Nulls are handled before the marker is put in, so treatNulls sees only the
                // descriptor's own text.
                String aggregateStatement = searchEngine.treatNulls(repXMLData.aggregateStatement.statementStr.trim(),
                        nullBindedVariables_aggr, nullBindedTypes_aggr);

                // The statement must contain the WhereMarker variable; with no marker set it
                // becomes "(1=1)", a condition that always holds, so the statement stays valid
                // SQL.
                if (getWhereMarker() != null)
                {
                    aggregateStatement = KeyUtils.replaceVariable(aggregateStatement,
                            "WhereMarker", getWhereMarker());
                }
                else
                {
                    aggregateStatement = KeyUtils.replaceVariable(aggregateStatement,
                            "WhereMarker", "(1=1)");
                }

                // aggregates over the whole result set
                wholeAggrIn = executeQueryAndLogTime(session, aggregateStatement.trim(),
                        prefilteredValues_aggr, searchEngine.getBindVariableValuesTypesMap(), new HashMap(), 
                        new HashMap(), new HashMap(), nullBindedVariables_aggr,
                        nullBindedTypes_aggr, 0, 1);
                // Aggregates over all rows, ignoring the user's filters, since the three
                // user-filter maps passed above are empty.
                lastAggregatesList = wholeAggrIn;

                // aggregates over the user-filtered records
                if (getLastFiltersNumber() > 0)
                {
                    // Only when the user has set filters: the aggregate statement goes through the
                    // same filtering as the select statement and is bound with the user-filter
                    // maps, so its totals match the filtered rows.
                    pageAggrIn = executeQueryAndLogTime(session,
                            searchEngine.treatNulls(searchEngine.getFilteredSQLStatement(
                            				repXMLData.aggregateStatement.statementStr.trim(),
                            				getWhereMarker(), translator, locale).trim(),
                            				nullBindedVariables_aggr, nullBindedTypes_aggr),
                            prefilteredValues_aggr, searchEngine.getBindVariableValuesTypesMap(), 
                            userFilteredBindedDateValues, userFilteredBindedNumberValues,
                            userFilteredBindedNumberTypes, nullBindedVariables_aggr,
                            nullBindedTypes_aggr, 0, 1);
                    // Kept so the filtered aggregates of the last draw stay on the engine; it
                    // stays an empty list when no filters are set.
                    lastAggregatesFilteredList = pageAggrIn;
                }
            }

            // pageAggrIn is still the empty list when no user filters are set, and both aggregate
            // lists are empty when aggregates were skipped.
            String resultString = drawReport(pageList, wholeAggrIn, pageAggrIn,
                    request, printAll);

            return resultString;
        }
        catch (Exception e)
        {
            throw new UTLSystemException(e.getMessage());
        }
    }
	
	/**
	  * Draw the report on the display device.
	  * @param pageList - the current results list
	  * @param totalList - the aggregates list for the entire query
	  * @param pageList2 - the aggregates list for the filtered records
	  * @param request - the http request
	  * @return String
	  */
	public String drawReport( List pageList, List totalList, List pageList2,
							 HttpServletRequest request ) throws UTLSystemException
	{
        // Always the normal view, never print-all.
        return drawReport( pageList, totalList, pageList2, request, false);
    }

	/**
	  * Draw the report on the display device.
	  * @param pageList - the current results list
	  * @param totalList - the aggregates list for the entire query
	  * @param pageList2 - the aggregates list for the filtered records
	  * @param request - the http request
	  * @return String
	  */
	public String drawReport( List pageList, List totalList, List pageList2,
							 HttpServletRequest request, boolean printAll) throws UTLSystemException
	{
		// The table is rendered first, but the toolbar HTML goes into the buffer before it, so the
		// table always ends up below the toolbar.
		StringBuffer result = new StringBuffer();
		try
		{
            // The start and stop rows come from the navigator's state, set up in getInstance
            // before the caller fetched its data.
            String tableStr = drawTable(pageList, totalList, pageList2, request,
                    pageNavigator.getStartRow(), pageNavigator.getStopRow(), printAll);
			// insert interface code (buttons, page navigator, page size)
			if( !repXMLData.noFilterAndNavigator.equals( "true" ) )
			{
                // Print-all output has no toolbar unless alwaysShowFilter asks for one.
                if (!printAll || alwaysShowFilter)
                {
                    String displayFilter = request.getParameter(reportId +
                            "showFilter");

                    // Worked example: the filter was open on the last request and this one has no
                    // showFilter parameter, so it stays open; with showFilter=false it closes,
                    // unless alwaysShowFilter is set.
                    if ((displayFilter != null) &&
                            (displayFilter.compareToIgnoreCase("false") == 0))
                    {
                        filterOpened = false;
                    }

                    filterOpened = (((displayFilter != null) &&
                            (displayFilter.compareToIgnoreCase("true") == 0)) ||
                            alwaysShowFilter || filterOpened);
                   
                    // The navigator's script comes first; an outer table is opened whose first row
                    // holds the toolbar, and the report table goes into its second row.
                    result.append(pageNavigator.getJavaScript())
                          .append("<table cellpadding=\"0\" cellspacing=\"0\" border='0'>\n<tr>\n<td>\n")
                          .append("<table cellpadding=\"0\" cellspacing=\"0\" border='0'>\n")
                          .append( "<tr>\n" );

                    // the tooltips
                    tooltipFilter = translator.getMessage( "reportEngine.filter", locale );
                    tooltipPrint = translator.getMessage( "reportEngine.print", locale );
                    tooltipExportCSV = translator.getMessage( 
                                                        "reportEngine.export.csv", locale );
                    tooltipExportPDF = translator.getMessage( 
                                                        "reportEngine.export.pdf", locale );
                    tooltipExportDBF = translator.getMessage( 
                                                        "reportEngine.export.dbf", locale );                    
                    tooltipFilterReset = translator.getMessage(
					   "reportEngine.filter_reset", locale);
                    pageSizeLabel = translator.getMessage("reportEngine.pageSize", locale);					                       
					// Spacer cell before the buttons; the tooltips above are fetched on each draw,
					// so a translator swapped in by getInstance takes effect.
					result.append( "  <td>&nbsp;</td>\n" );
					
                    // The print, export and reset buttons appear only in the normal view and only
                    // when a print path is configured; each export opens printPath with the
                    // descriptor and an exportType, and the CSV button asks for exportType=xls.
                    if (!printAll && (printPath != null))
                    {
                            // This id has an underscore after the report id ("_re_print_btn")
                            // while the other buttons' ids do not ("re_export_csv"); scripts or
                            // styles that look up these ids must use these exact forms.
                            result.append( "  <td nowrap id='" + reportId
                                    + "_re_print_btn' class=\"re_print_btn\" title=\""
                                    + tooltipPrint + "\" ")
                                    .append( "onclick=\"window.open( '" )
                                    .append( printPath )
                                    .append("?descriptor=" + descriptorXML + "&amp;exportType=print' )\"></td>\n");

                        result.append("  <td>&nbsp;</td>\n");
                        result.append(
                            "  <td align=\"left\" nowrap id='" + reportId
                            + "re_export_csv' class=\"re_export_csv\" title=\""
                            + tooltipExportCSV + "\" ")
                              .append("onclick=\"window.open( '")
                              .append(printPath)
                              .append("?descriptor=" + descriptorXML + "&amp;exportType=xls' )\"></td>\n");

                        // add separation between buttons
                        result.append( "  <td>&nbsp;</td>\n" );
                        result.append(
                            "  <td align=\"left\" nowrap id='" + reportId
                            + "re_export_pdf' class=\"re_export_pdf\" title=\""
                            + tooltipExportPDF + "\" ")
                              .append("onclick=\"window.open( '")
                              .append(printPath)
                              .append("?descriptor=" + descriptorXML + "&amp;exportType=pdf' )\"></td>\n");

                        // add separation between buttons
                        result.append( "  <td>&nbsp;</td>\n" );

                        // add separation between buttons
                        result.append("  <td>&nbsp;</td>\n<td align=\"left\" nowrap><span id='" 
                                + reportId + "re_reset' class=\"re_reset_on\"")
                            .append( " title=\"" + tooltipFilterReset + 
                                     "\" onClick=\"resetFilter('" + reportId + "'); \"></span></td>");                        
                    }
					
					// Fixed-width spacer between the buttons and the navigator cell.
					result.append( "  <td nowrap width=\"10\"></td>\n" );
					result.append( "  <td align=\"left\">\n" );
                    // The navigator is given the last total count cast to int, the total label and
                    // the number of search criteria.
                    if ( !printAll )
                    {
                        result.append(
                            drawPageNavigator( (int)lastTotalCount,total , searchEngine.getHowManyCriteria()));
                    }

					result.append( "\n  </td>\n" );
					result.append( "  <td nowrap width=\"20\"></td>\n" );
					
                    // The form posts back to the current URL and carries the navigator state, so
                    // the next request rebuilds the same page.
                    if ( !printAll )
                    {
                            result.append( "<form method=\"post\" name =\"" + reportId + "filterForm\" action=\"" );
                        result.append(getCurrentURL(request, reportId, true));
                        result.append("\">\n");
                        
                        // Current page and start link travel as hidden fields so the navigator can
                        // restore them from the next post.
                        String attCurrentPage = String.valueOf(pageNavigator.getCurrentPage());
                        String attStartLink   = String.valueOf(pageNavigator.getStartLink());
                        result.append("<input type='hidden' name='" + reportId
                                      + "currentPage" + "' id='" + reportId + "currentPage' ")
                              .append(" value='" + attCurrentPage + "' > \n");
                        result.append("<input type='hidden' name='" + reportId
                                      + "startLink" + "' id='" + reportId + "startLink' ")
                              .append(" value='" + attStartLink + "' > \n");
                        
                        result.append("<td align=\"left\">"+pageSizeLabel+"</td><td align=\"left\">&nbsp;");
                        // Its name is the one beforeDrawingInitializer checks for, and maxLength 3
                        // limits the typed page size to at most 999; each key press calls
                        // execFilter for this report.
                        result.append("<input class=\"rePageSizeInput\" type='text' size='3' maxLength='3' name=\"" 
                                + reportId + "pageSize" + "\" value=\"" )
                            .append( pageNavigator.getPageSize() + "\"" )
                            .append( " onKeyDown=\" execFilter('" + reportId + "');\">\n" );
                        // Echoes the inherited actualPageSize and lastSelectedId back to the next
                        // request unchanged.
                        result.append("<input type='hidden' name=\"" 
                                + reportId + "actualPageSize" + "\" value=\"" )
                            .append( actualPageSize + "\"" )
                            .append( " >\n" );
                        result.append("<input type='hidden' name=\"" 
                                      + reportId + "lastSelectedId" + "\" value=\"" )
                              .append( lastSelectedId + "\"" )
                              .append( " >\n" );
                        
                        // Always sent as 1 so the next request can see it came from this form.
                        result.append("<input type='hidden' name=\"" 
                                       + reportId + "loadingState" + "\" value=\"1\"" )
                              .append( " >\n" );
                    }
                    
					result.append( "\n  </td>\n" );
					result.append( "</tr>\n" );
					// Closes the toolbar table and its row, then opens the centered cell that the
					// table HTML fills.
					result.append( "</table>\n</td>\n</tr>\n<tr>\n<td align='center'>" ); 
				}
			}
			
			// When the descriptor sets noFilterAndNavigator to "true", this table HTML is the
			// whole output.
			result.append( tableStr );
		}
		catch ( UTLSystemException se ) {
			// Already the engine's own exception type, so it is rethrown unchanged; any other
			// exception is wrapped with its cause.
			throw se;
		}
		catch ( Exception e )
		{
			throw new UTLSystemException( "makeReport error" , e );
		}
		
		// Set only when drawing succeeds; logTimeCreated reads it to compute the total time.
		lastEnd = System.currentTimeMillis();           
		return result.toString();
	}
	
	public PageNavigator getPageNavigator()
	{
		return pageNavigator;
	}
	
	public boolean isAlwaysShowFilter()
	{
		return alwaysShowFilter;
	}
	
	/**
	 * computes the page navigator
	 */		
	private String drawPageNavigator(
			int totalRowCount,
			String total,            
			int lastFilters)
	{			
		// The navigator draws its own HTML with the engine's translator and locale, so its labels
		// follow the current session translator.
		return pageNavigator.drawPageNavigator(totalRowCount,
		                                       total,
		                                       lastFilters,	
		                                       translator,
		                                       locale);
	}
	
	/**
	 * Returns the session's engine for the descriptor, creating the session if needed, and readies
	 * it for this request: bindings, sorting, visible columns, page and page size.
	 */
	public static PagedReportEngine getInstance(HttpServletRequest request,
			String descriptorXML) throws UTLSystemException, REDescriptorException 
	{
		HttpSession session = request.getSession( true );
		String reportID = getReportId( descriptorXML );

		String key = "pagedreport_" + reportID;
		
		PagedReportEngine reportEngine = ( PagedReportEngine )session.getAttribute( key );
		//restore values
		Map bindVars = null;		
		Map prefilteredBindVars = null;
		Map aggregatesBindVars = null;
		Map aggregatesPrefilteredBindVars = null;
		// The four bind maps are saved before the debug check may drop the engine, so a rebuilt
		// engine gets the same bindings; getBindVariableValues must not return null here, since
		// containsKey is called on it directly.
		if (( reportEngine != null ) && ( reportEngine.getSearchEngine() != null ))
		{
			bindVars = reportEngine.getSearchEngine().getBindVariableValues();
			prefilteredBindVars = reportEngine.getSearchEngine().getBindVariableValuesPrefilteredMap();
			aggregatesBindVars = reportEngine.getSearchEngine().getBindVariableValuesAggregates(); 
			aggregatesPrefilteredBindVars = reportEngine.getSearchEngine().getBindVariableValuesAggregatePrefilteredMap(); 
			// An engine held in the session can outlive the day, so an existing "sysdate" binding
			// is reset to today's date, truncated by DateTool, on every request.
			if (bindVars.containsKey("sysdate"))
			 reportEngine.getSearchEngine().bindVariable("sysdate",DateTool.truncateDate(new Date()));
		}
		
		// when in debug mode, recreate the reportengine 
		String serverMode = ConfigHolder.getConfigHolder().getProperty("reportEngine.debug");
		// With reportEngine.debug set to ON the cached engine is dropped on every call and a new
		// one reads the descriptor again.
		if ((serverMode != null) && (serverMode.equals("ON")))
		{
			reportEngine = null;
		}
		
		// get a session translator
		ITranslator translator = (ITranslator)session.getAttribute( "reportengine.sessionTranslator" );
		if ( translator == null )
		{
			translator = TranslatorFactory.getTranslator( "reportEngine.ReportEngineMessages" );
		}
		
		if( reportEngine == null ) 
		{
			// Only a newly built engine is stored in the session; an existing one stays the same
			// stored object and is changed in place.
			reportEngine = new PagedReportEngine( translator, descriptorXML, reportID ,request );
			reportEngine.filterHasBeenModified = false;
			if ( bindVars != null )
			{
				reportEngine.getSearchEngine().setBindVariableValues( bindVars );
			}
			if ( prefilteredBindVars != null )
			{
				reportEngine.getSearchEngine().setBindPrefilteredVariableValues( prefilteredBindVars );
			}
			if ( aggregatesBindVars != null )
			{
				reportEngine.getSearchEngine().setBindAggregatesVariableValues( aggregatesBindVars );
			}
			if ( aggregatesPrefilteredBindVars != null )
			{
				reportEngine.getSearchEngine().setBindAggregatesPrefilteredVariableValues( aggregatesPrefilteredBindVars );
			}
			session.setAttribute(key, reportEngine);
		}
		else
		{
			// An existing engine takes the current translator, so a language change in the session
			// shows on the next draw.
			reportEngine.setTranslator( translator );
		}
		// Both flags start false on each request; computeHttpParameters may set the first, and
		// setWhereMarker or bindPrefilteredVariable, called later, may set the second.
		reportEngine.filterHasBeenModified = false;
		reportEngine.filterHasBeenModifiedExternally = false;						
		// Must come before beforeDrawingInitializer, because it binds the request's sqlP values
		// and sets filterHasBeenModified, which the navigator needs to see.
		reportEngine.computeHttpParameters( request );		
		// The page and page size are read here, so a caller that cuts its own rows sees them.
		reportEngine.beforeDrawingInitializer( request );
		// Counted after this request's bindings are applied; drawReport runs the filtered
		// aggregate query only when this count is above zero.
		reportEngine.setLastFiltersNumber( 
				Utils.getFiltersNumber( reportEngine.getSearchEngine() ) );
		return reportEngine;
	}
	/**
	 * prepare the firsts request before computing the order by list
	 */
	protected void prepareComputeHttpParameters( HttpServletRequest request) throws UTLSystemException
	{
		// Before the sort lists are read from the request, every column's SORT and SortOrder
		// request attributes are cleared, then filled from the current order-by list: SORT holds
		// the direction as an int string ("0" when it cannot be parsed) and SortOrder holds the
		// entry's position, so the second entry gets "1".
		List orderByEntries = searchEngine.getOrderByAsList();
		for (int i = 0; i < reportColumns.size(); i++)
		{
			request.setAttribute( reportId + "SORT" + ((ReportColumn) reportColumns.get(i)).getColumnName(), null);
			request.setAttribute( reportId + "SortOrder" + ((ReportColumn) reportColumns.get(i)).getColumnName(), null); 
		}
		for (int i = 0; i < orderByEntries.size(); i++)
		{
			OrderByEntry oder = ((OrderByEntry)orderByEntries.get(i));		
			String name = reportId + "SORT" + oder.getOrderByColumn();		
			String direction = null;
			try
			{
				direction = String.valueOf(Utils.getSortDirectionIntValueFromString(oder.getOrderByDirection()));
			}
			catch ( NumberFormatException e)
			{
				// An unparsable direction is stored as "0" instead of failing the request.
				direction = "0";
			}
			request.setAttribute(name,direction);
			request.setAttribute( reportId + "SortOrder" + oder.getOrderByColumn() , String.valueOf(i));
		}
	}
	/**
	 * initialize the order by list and put in it the columns with sort order
	 */
	@Override
	protected void computeHttpParameters( HttpServletRequest request) throws UTLSystemException
	{
		// Starting at -1 means the first sort order looked for below is 0.
		int currentSortOrder = -1;//to compute the correct sort order for the ordered by columns

		// reseted=1 restores the descriptor's order-by list.
		if(request.getParameter(reportId + "reseted") != null &&
		   request.getParameter(reportId + "reseted").equals("1"))
		{
			searchEngine.setOrderByAsList(new Vector(repXMLData.orderByList));
		}
	
		// Without worked=1, the request attributes are first filled from the current order-by
		// list, before the three getSort...FromRequest calls read them.
		if(request.getParameter(reportId + "worked") == null ||
	       !request.getParameter(reportId + "worked").equals("1"))
		{
			prepareComputeHttpParameters( request);
		}
		// All three readers get the same worked flag; columns and directions are lists, while the
		// sort orders map goes from column name to order number.
		ArrayList sortColumns = getSortColumnsFromRequest( request,request.getParameter(reportId + "worked"));
		ArrayList sortDirections = getSortDirectionsFromRequest( request, request.getParameter(reportId + "worked"));
		Map sortOrders = getSortOrdersFromRequest(request, request.getParameter(reportId + "worked"));
		//1.gather the defaults
		if (sortColumns != null) 
		{				
  			//initialise
			Iterator reportColumnsIterator = reportColumns.iterator();
            // Every column's direction is cleared, so a column that is no longer sorted shows no
            // direction after this request.
            while(reportColumnsIterator.hasNext())
  			{
  				ReportColumn rc = (ReportColumn)reportColumnsIterator.next();
  				rc.currentSortDirection = null;
  			}
  			
  			Iterator sortColumnsIterator = sortColumns.iterator();
  			Iterator sortDirectionsIterator = sortDirections.iterator();
  			// Set to 1 when only the entries not from the descriptor were cleared; that choice
  			// later picks the replace-or-add path over rebuilding from sortOrders.
  			int cleared = 0;
            if((request.getParameter(reportId + "reseted") == null) ||
  			  (request.getParameter(reportId + "reseted") != null &&
               !request.getParameter(reportId + "reseted").equals("1")))
  			{
  				// Columns with matching directions but no sort orders, or no columns and no
  				// orders, clear only the entries not from the descriptor; any other case clears
  				// the whole list, which is then rebuilt from sortOrders.
  				if(sortColumnsIterator.hasNext() && sortOrders.size() == 0 &&
  				   sortColumns.size() == sortDirections.size())
  				{
  					searchEngine.clearOrderByListNotFromXml();
  					cleared = 1;
  				} 
  				else if (!sortColumnsIterator.hasNext()&& sortOrders.size() == 0)
  				{
  					searchEngine.clearOrderByListNotFromXml();
  					cleared = 1;
  				}
  				else
  				{
  					searchEngine.clearOrderByList();
  				}
  			}
            if(request.getParameter(reportId + "reseted") != null &&
			   request.getParameter(reportId + "reseted").equals("1"))
			{
				// On reset nothing was cleared above; the list is set again from the descriptor's
				// order-by list.
				searchEngine.setOrderByAsList(new Vector(repXMLData.orderByList));
			}			
            // Columns take their direction from the entries left in the order-by list; entries
            // whose column name is not found are skipped.
            List orderByEntries = searchEngine.getOrderByAsList();
            Iterator orderByEntriesIterator = orderByEntries.iterator();
            while (orderByEntriesIterator.hasNext())
  			{
  				OrderByEntry obe = (OrderByEntry)orderByEntriesIterator.next(); 
                ReportColumn rc2 = findColumn(obe.getOrderByColumn().trim());
  		
  				if (rc2 != null)
  				{
  					rc2.currentSortDirection = obe.getOrderByDirection();
  				}
  			}		   
                   
            Vector justSortedAscOrDesc = new Vector();
  			// Ends as the number of matched request columns minus one, so three matched columns
  			// give 2; on reset it is the number of sort-order keys instead.
  			maxOrderByReached = -1;
  			String colKey;
            // With worked=1 every column's sort order is cleared before the request's values are
            // applied.
            if(request.getParameter(reportId + "worked") != null &&
			   request.getParameter(reportId + "worked").equals("1"))
			{
				Iterator reportColumnsIterator1 = reportColumns.iterator();
				while( reportColumnsIterator1.hasNext() )
				{
					ReportColumn rc = (ReportColumn) reportColumnsIterator1.next();
					rc.currentSortOrder = -1;
				}
			}
  			if((request.getParameter(reportId + "reseted") == null) ||
  				  (request.getParameter(reportId + "reseted") != null &&
                   !request.getParameter(reportId + "reseted").equals("1")))
  			{
  				// Columns and directions are read in step, so sortDirections needs at least as
  				// many entries as sortColumns.
  				while (sortColumnsIterator.hasNext())
  				{
  					String colName = (String)sortColumnsIterator.next();
  					String dir = (String)sortDirectionsIterator.next();
  					ReportColumn rc = findColumn(colName);
  					
  					if (rc != null)
  					{
  						rc.currentSortDirection = dir;
  						// Sort orders are looked up by columnName; a missing or non-numeric value
  						// leaves the column with no sort order (-1).
  						if(sortOrders.get(rc.columnName) != null)
  						{
  							try{
  							rc.currentSortOrder = Integer.parseInt(sortOrders.get(rc.columnName).toString());
  							}
  							catch(NumberFormatException nfe)
  							{
  								rc.currentSortOrder = -1;//set to no sort order
  							}
  						}
  						else
  						{
  							rc.currentSortOrder = -1;
  						}
  						Object [] columnAndDirection = new Object [2];
  						columnAndDirection[0] = rc;
  						columnAndDirection[1] = dir;
  						// Counts only the request columns that match a report column.
  						maxOrderByReached++;
  						justSortedAscOrDesc.add(columnAndDirection);
  					}
  				}
  			}
            else
            {
            	/*
            	 * in case of reset the max order is the number of
            	 * requested sort orders
            	 */
            	maxOrderByReached = sortOrders.keySet().size();
            }
            
            // Whenever the sort is recomputed the report goes back to page 1, through the
            // navigator.
            setCurrentPage(1);			
  			// Adds columns in ascending order numbers, starting at 0 and stopping at the first
  			// gap: with {b:0, a:1, c:3} it adds b, then a, and stops because no column has 2, so c
  			// is never added. Values in sortOrders must be Integer objects here.
  			if(cleared != 1 &&
  			  (request.getParameter(reportId + "reseted") == null || 
  			  (request.getParameter(reportId + "reseted") != null &&
  			  !request.getParameter(reportId + "reseted").equals("1"))))
  			{
  				boolean outcome = false;
  				do
  				{
  					outcome = false;
  					Iterator sortOrdersKeys = sortOrders.keySet().iterator();
  					while(sortOrdersKeys.hasNext())
  					{
  						colKey = sortOrdersKeys.next().toString();
  						if(((Integer)sortOrders.get(colKey)).intValue() == currentSortOrder + 1)
  						{
  							outcome = true;
  							currentSortOrder ++;
  							Iterator justSortedIterator = justSortedAscOrDesc.iterator();
  							while(justSortedIterator.hasNext())
  							{
  								Object [] columnAndDirection = (Object [])justSortedIterator.next();
  								ReportColumn rc = (ReportColumn)columnAndDirection[0];
		
  								if(rc.columnName.trim().equals(colKey.trim()))
  								{
  									// The column is matched by its trimmed columnName, but the
  									// entry is added under its sortColumnName, with its type and
  									// case-sensitivity.
  									searchEngine.addOrderByColumn(
                                            rc.sortColumnName.trim(),
  											(String)columnAndDirection[1], rc.colType,
		                                    rc.caseSensitive);
  								}
  							}
  						}
  					}
  				}while(outcome);
  			}
  			/*first replace in the multi column order that maybe was sorted before, 
  			 * then add new columns in order by list*/
  			else
  			{
  				// After a reset, each descriptor entry is first linked to its report column; then
  				// every entry in the list goes through addOrderOrReplaceByColumn.
  				Iterator orderByListIterator = searchEngine.getOrderByAsList().iterator();
  				OrderByEntry oderEntry = null;
  				if(request.getParameter(reportId + "reseted") != null && 
				  request.getParameter(reportId + "reseted").equals("1"))
				{
					while(orderByListIterator.hasNext())
					{
						oderEntry = (OrderByEntry)orderByListIterator.next();
                        searchEngine.setColumnByOrderByEntry(oderEntry, reportColumns);
					}
				}
  				// A fresh iterator is needed because the first pass used up the earlier one.
  				orderByListIterator = searchEngine.getOrderByAsList().iterator();
  				while(orderByListIterator.hasNext())
  				{
					oderEntry = (OrderByEntry)orderByListIterator.next();
                    searchEngine.addOrderOrReplaceByColumn(oderEntry, reportColumns);
  				}
  			}
  		}
		
		// hide/show column related
		String[] cols = request.getParameterValues( reportId + "showCol" );
		
		// When showCol is present it lists every visible column: all columns are hidden first,
		// then each named one is shown, and unknown names are ignored.
		if( cols!=null )
		{
			// all hidden at first
			Iterator reportColumnsIterator = reportColumns.iterator();
			while( reportColumnsIterator.hasNext() )
			{
				ReportColumn rc = (ReportColumn) reportColumnsIterator.next();
				rc.isHidden = true;
			}
			
			for( int i=0; i<cols.length; i++ )
			{
                ReportColumn rc = findColumn(cols[i]);
				if( rc!=null )
				{
					rc.isHidden = false;
				}
			}
		}
		
		// Applied after showCol, so a column named in both ends up hidden.
		String hideCol = request.getParameter( reportId + "hideCol" );
		
		if( hideCol!=null )
		{
            ReportColumn rc = findColumn(hideCol);
			if( rc != null )
			{
				rc.isHidden = true;
			}
		}

		
		
		// look for params, without previously setting them to null
		Enumeration parEnum = request.getParameterNames();
		// Each request parameter named reportId + "sqlP" + name binds that name; for example, with
		// report id r1, r1sqlPstatus=open binds "status" to "open", and a repeated parameter binds
		// all its values as an array.
		String prefix = reportId + "sqlP";
		String par = "";
		String[] parVals = null;
		boolean ok = true;

		while( parEnum.hasMoreElements() )
		{
			String param = (String) parEnum.nextElement();

			if( param.startsWith( prefix ))
			{//look for "sqlP" in the parameter name
				par = param.substring( prefix.length() );
				parVals = request.getParameterValues( param );
				if( par!=null && parVals!=null )
				{
					if( parVals.length == 1 )
					{//only one value
						// bindVariable is written before "&& ok", so it runs for every parameter
						// even after an earlier one returned false; a false return marks a changed
						// value.
						ok = searchEngine.bindVariable( par, parVals[0] ) && ok;						
					}
					else
					{//several values
						ok = searchEngine.bindVariable( par, parVals ) && ok;						
					}				
				}
			}
		}

		if (!ok)
		{ // a parameter has changed -> first page, and different number of pages
			filterHasBeenModified = true;
			pageNavigator.setFilterHasBeenModified(true);
			// get the first page
			setCurrentPage( 1 );
			// With the page and the last page shown both set back to 1, the navigator starts over
			// for the new result set.
			setLastPageDisplayed(1);
		}
		// filter visibility
	    showFilter =  (request.getParameter(reportId + "showFilter") != null) ?
	    				Boolean.valueOf(request.getParameter(reportId + "showFilter")).booleanValue() : true;
	    
	}
	
	@Override
	protected void setCurrentPage(int currentPage)
	{
		// Page changes go to the navigator, so inherited code and the setCurrentPage(1) above move
		// the navigator's page.
		pageNavigator.setCurrentPage(currentPage);
	}
	
	protected void setLastPageDisplayed(int lastPageDisplayed)
	{
		pageNavigator.setLastPageDisplayed(lastPageDisplayed);
	}
	
	protected int getLastPageDisplayed()
	{
		return pageNavigator.getLastPageDisplayed();
	}

	public void setAlwaysShowFilter(boolean b)
	{
		alwaysShowFilter = b;
	}
	
	@Override
	public void setWhereMarker(String whereMarker)
	{
		// The marker is always stored, but the change flags are set only when it differs from the
		// last one seen, with null handled: setting "a=1" twice flags only the first call, and
		// going from a marker to null flags a change.
		searchEngine.whereMarker = whereMarker;
		if (
			( ( searchEngine.lastWhereMarker != null ) && ( whereMarker == null ) ) || 
			( ( searchEngine.lastWhereMarker == null ) && ( whereMarker != null ) ) ||
			( ( searchEngine.lastWhereMarker != null ) && ( whereMarker != null ) && ( !searchEngine.lastWhereMarker.equals( whereMarker ) ) ) )
		{
			searchEngine.lastWhereMarker = whereMarker;
			pageNavigator.setFilterHasBeenModified(true);
			filterHasBeenModifiedExternally = true;									
		}		
	}
	/**
	 * @param varName
	 * @param varValue
	 * @throws UTLSystemException
	 */
	@Override
	public void bindPrefilteredVariable(String varName, Object varValue)
			throws UTLSystemException
	{		
		// Binds as a prefiltered variable; a false return counts as a change, which makes
		// drawReport set up the navigator again before running the queries.
		if ( !searchEngine.bindVariable( varName, varValue, true ) )
		{
			pageNavigator.setFilterHasBeenModified(true);
			filterHasBeenModifiedExternally = true;									
		}
	}
	private void logTimeCreated() {
        // All values are in seconds: with start at 1000 ms, end at 3500 ms and 2000 ms of SQL,
        // total is 2.5, sql is 2.0 (80%) and intern is 0.5 (20%). When start and end are equal the
        // float divisions give NaN instead of throwing.
        float total = (getLastEnd() - getLastStart()) / 1000F;
        float sql = getLastSQLTime() / 1000F;
        float nonSql = total - sql;

        Log.getInstance().log(Log.INFO, "[" + getTableTitle() +
            "] created in [" + total + "s] == [sql: " + sql + "s (" +
            ((sql / total) * 100F) + "%); intern: " + nonSql + "s (" +
            ((nonSql / total) * 100F) + "%)]");
    }
}
