/*
 * Builds paged HTML reports from an XML descriptor and keeps one engine per report id in the HTTP
 * session. getInstance fetches or rebuilds that engine and hands it the request, and
 * computeHttpParameters turns the request parameters into sort order, column visibility and filter
 * bind values. Each drawing method borrows a database connection and returns it in a finally
 * block. drawReport asks the PageNavigator for the row window, renders the table through the
 * parent, and wraps it in a toolbar, page navigator and filter form unless the descriptor turns
 * them off. The "filter modified" flags set while parsing the request or binding values are passed
 * on to the navigator, which uses them to decide the paging position.
 */
package ro.dalviro.utils.reportengine.db;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ro.dalviro.svapnt.common.session.GenericSession;
import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBConnection;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.translator.TranslatorFactory;

/**
 * Report engine whose paging state is held by a PageNavigator; instances live in the session
 * across requests, so every field here survives between page loads.
 */
public class PagedReportEngine extends ReportEngine
{

	/**
	 * Holds the current page, page size and start/stop rows; every page getter and setter in this
	 * class delegates to it.
	 */
	private PageNavigator pageNavigator;

	/**
	 * When true, the toolbar is drawn even during export, and the filter panel is forced open.
	 */
	private boolean               	alwaysShowFilter= false;
	/**
	 * Sticky across requests because the engine is cached in the session; only an explicit
	 * showFilter=false parameter clears it.
	 */
	private boolean               	filterOpened	= false;
    /**
     * Overwritten in the constructor from the descriptor data, and passed to initialiseVars on
     * every draw.
     */
    private boolean 			   	preserveLastPage =true;	
	
	
	public static String makeReport( HttpServletRequest request, String documentName ) throws UTLSystemException, REDescriptorException
	{
		// Public entry point for HTML output, always in non-export mode.
		return makeReport( request, documentName, false );
	}
	
	private static String makeReport( HttpServletRequest request, String documentName, boolean export ) throws UTLSystemException, REDescriptorException
	{
		// Fails before the session is touched; the timing fields are reset on each call so that
		// logTimeCreated reports only this run.
		if ( documentName == null ) throw new UTLSystemException( " descriptorXML is null!! " );
		long timeBegin = System.currentTimeMillis();
		PagedReportEngine e = getInstance( request, documentName );
		e.setLastStart( timeBegin );
		e.setLastSQLTime( 0 );
		String report = e.drawReport( request, export );
		e.logTimeCreated();
		return report;
	}

	protected PagedReportEngine( ITranslator translator, String descriptorXMLTemplate, String reportId, HttpServletRequest request ) throws UTLSystemException, REDescriptorException
	{
		// The parent parses the descriptor into repXMLData, so preserveLastPage and the navigator
		// can only be set up after super returns.
		super( translator, descriptorXMLTemplate, reportId, request.getLocale() );
		this.reportId = reportId;
		this.preserveLastPage = repXMLData.preserveLastPage;
		this.pageNavigator = new PageNavigator( reportId, repXMLData, request );
	}

	public String drawReport( HttpServletRequest request, boolean export ) throws UTLSystemException 
	{
		// The connection is released in finally even when drawing throws; unlike makeReport, this
		// overload neither resets the timing nor logs it.
		Connection conn = DBConnection.getConnection();
		try 
		{
			return drawReport( conn, request, export );
		} 
		finally 
		{
			DBConnection.releaseConnection( conn );
		} 
	}
	
	public OutputStream drawCSV( HttpServletRequest request ) throws UTLSystemException 
	{
		// Same borrow-and-release pattern as drawReport; the stream is produced while the
		// connection is still open.
		Connection conn = DBConnection.getConnection();
		try {
			return drawCSV( conn );
		} finally {
			DBConnection.releaseConnection( conn );
		} 
	}
	
	public String drawPDF( HttpServletResponse response ) throws UTLSystemException 
	{
		Connection conn = DBConnection.getConnection();
		try {
			return drawPDF( conn, response);
		} finally {
			DBConnection.releaseConnection( conn );
		} 
	}
	
	public OutputStream drawDBF( HttpServletRequest request ) throws UTLSystemException 
	{
		Connection conn = DBConnection.getConnection();
		try {
			return drawDBF( conn );
		} finally {
			DBConnection.releaseConnection( conn );
		} 
	}
	
	public String drawReport( GenericSession ses, HttpServletRequest request ) throws UTLSystemException
	{
		// Variant for callers holding a GenericSession: it resets the timing itself and logs it,
		// as makeReport does.
		Connection conn = DBConnection.getConnection();
		try 
		{
			setLastStart( System.currentTimeMillis() );
			setLastSQLTime( 0 );
			String report = drawReport( conn, request, false );
			logTimeCreated();
			return report;
		} 
		finally 
		{
			DBConnection.releaseConnection( conn );
		} 
	}

	private String drawReport( Connection conn, HttpServletRequest request, boolean export ) throws UTLSystemException
	{
		StringBuffer sb 		= new StringBuffer();
		String htmlTable		= null;
		try
		{
			// The navigator must learn about any filter change, whether from the request or from
			// setWhereMarker or bindPrefilteredVariable, before initialiseVars computes the paging
			// position for this request.
			pageNavigator.setFilterHasBeenModified( filterHasBeenModified || filterHasBeenModifiedExternally );
			pageNavigator.initialiseVars( request, firstDisplay, preserveLastPage );

			// The pageSize field belongs to the filter form rendered below, so its presence marks
			// a resubmission; firstDisplay is cleared only after initialiseVars has used it for
			// this request.
			if ( request.getParameter(reportId + "pageSize")!= null)
			{
				firstDisplay = false;
			}
            
			// The table is rendered first with the navigator's row window, and its HTML is
			// appended only after the toolbar.
			htmlTable = drawTable( conn, request, pageNavigator.getStartRow(), pageNavigator.getStopRow(), export );

			// A descriptor value of "true" suppresses the whole toolbar, and only the table HTML
			// is returned.
			if( !repXMLData.noFilterAndNavigator.equals( "true" ) )
			{
				// During export the toolbar appears only when alwaysShowFilter is set.
				if ( !export || alwaysShowFilter )
				{
					String filterShow =	request.getParameter( reportId + "showFilter" );
					if ( filterShow != null && filterShow.compareToIgnoreCase( "false" ) == 0 )
						filterOpened = false;
					// Example: stored state true and no parameter gives true; parameter "false"
					// gives false unless alwaysShowFilter; parameter "true" always gives true.
					filterOpened = ( filterShow != null && filterShow.compareToIgnoreCase( "true" ) == 0 ) || alwaysShowFilter || filterOpened;
					sb.append( pageNavigator.getJavaScript() );
					sb.append( "<table cellpadding=\"0\" cellspacing=\"0\" border='0'>\n<tr>\n<td>\n" );
					sb.append( "<table cellpadding=\"0\" cellspacing=\"0\" border='0'>\n" );
					sb.append( "<tr>\n" );

					// Labels are looked up on each draw with the translator that getInstance may
					// have just replaced, so a change of session translator takes effect
					// immediately.
					tooltipFilter = translator.getMessage( "reportEngine.filter", locale );
					tooltipPrint = translator.getMessage( "reportEngine.print", locale );
					tooltipExportCSV = translator.getMessage( "reportEngine.export.csv", locale );
					tooltipExportPDF = translator.getMessage( "reportEngine.export.pdf", locale );
					tooltipExportDBF = translator.getMessage( "reportEngine.export.dbf", locale );
					tooltipFilterReset = translator.getMessage( "reportEngine.filter_reset", locale );
					pageSizeLabel = translator.getMessage( "reportEngine.pageSize", locale );
					sb.append( "  <td>&nbsp;</td>\n" );
				    // Print and export buttons each open printPath in a new window with the
				    // descriptor and an exportType of print, xls or pdf; the CSV button passes
				    // xls.
				    if (!export && printPath != null)
					{
						sb.append( "  <td nowrap id='"+ reportId + "_re_print_btn' class=\"re_print_btn\" title=\"" + tooltipPrint + "\" ")
							.append( "onclick=\"window.open( '" )
							.append( printPath )
							.append( "?descriptor=" )
							.append( descriptorXML )
							.append( "&amp;exportType=print")
							.append("' )\"></td>\n" );
						sb.append( "  <td>&nbsp;</td>\n" );
						sb.append( "  <td align=\"left\" nowrap id='"+ reportId + "re_export_csv' class=\"re_export_csv\" title=\"" + tooltipExportCSV + "\" " )
							.append( "onclick=\"window.open( '" )
							.append( printPath )
							.append( "?descriptor=" )
							.append( descriptorXML )
							.append( "&amp;exportType=xls")
							.append("' )\"></td>\n" );
						sb.append( "  <td>&nbsp;</td>\n" );
						sb.append( "  <td align=\"left\" nowrap id='"+ reportId + "re_export_pdf' class=\"re_export_pdf\" title=\"" + tooltipExportPDF + "\" " )
							.append( "onclick=\"window.open( '" )
							.append( printPath )
							.append( "?descriptor=" )
							.append( descriptorXML )
							.append( "&amp;exportType=pdf")
							.append("' )\"></td>\n" );
						sb.append( "  <td>&nbsp;</td>\n" );
						// The reset button calls the client-side resetFilter function with this
						// report's id.
						sb.append( "  <td>&nbsp;</td>\n<td align=\"left\" nowrap><span id='"+ reportId + "re_reset' class=\"re_reset_on\"" )
							.append( " title=\"" + tooltipFilterReset + "\" onClick=\"resetFilter('"+ reportId + "'); \"></span></td>" );
					}
					sb.append( "  <td nowrap width=\"10\"></td>\n" );
					sb.append( "  <td align=\"left\">\n" );
					
					// The navigator HTML uses lastTotalCount narrowed to int.
					if ( !export )
					sb.append( drawPageNavigator( (int) lastTotalCount, total, searchEngine.getHowManyCriteria() ) );
					
					sb.append( "\n  </td>\n" );
					sb.append( "  <td nowrap width=\"20\"></td>\n" );
					if ( !export )
					{
						// The form posts back to the current URL, and its hidden currentPage and
						// startLink fields carry the paging position into the next request.
						sb.append( "<form method=\"post\" name =\""+ reportId +"filterForm\" action=\"" ) ;
						sb.append( ReportEngine.getCurrentURL( request, reportId, true ) );
						sb.append( "\">\n" );
					
						String actualPage = String.valueOf( pageNavigator.getCurrentPage() );    
						String actualStart =  String.valueOf( pageNavigator.getStartLink() );     
						
						sb.append( "<input type='hidden' name='" + reportId + "currentPage" + "' id='" + reportId + "currentPage" + "' " ).append( " value='" + actualPage + "' > \n" );
						sb.append( "<input type='hidden' name='" + reportId + "startLink" + "' id='" + reportId + "startLink" + "' "  ).append( " value='" + actualStart + "' > \n" );
						
						
	                    sb.append ( "<td align=\"left\">" + pageSizeLabel + "</td><td align=\"left\">&nbsp;" );
	                    // The input's name is reportId+"pageSize", the same parameter that clears
	                    // firstDisplay on the next request; a key press calls execFilter for this
	                    // report.
	                    sb.append("<input class=\"rePageSizeInput\" type='text' size='3' maxLength='3' name=\"" ).append( reportId + "pageSize" ).append( "\" value=\"" ).append( pageNavigator.getPageSize() + "\"" )
	                      .append(" onKeyDown=\" execFilter('"+ reportId +"');\">\n");           

	                    sb.append("<input type='hidden' name=\"" ).append( reportId + "actualPageSize" ).append( "\" value=\"" ).append( actualPageSize + "\"" ).append( " >\n" );
	                    sb.append("<input type='hidden' name=\"" ).append( reportId + "lastSelectedId" ).append( "\" value=\"" ).append( lastSelectedId + "\"" ).append( " >\n" );
	                    sb.append("<input type='hidden' name=\"" ).append( reportId + "loadingState" ).append( "\" value=\"1\"" ).append( " >\n" );
					}
	                sb.append( "\n  </td>\n" );
					
	                
					sb.append( "</tr>\n" );
				    sb.append( "</table>\n</td>\n</tr>\n<tr>\n<td align='center'>" );
				}
			}
			// When the toolbar was drawn, the table lands inside the table cell that was left open
			// just above.
			sb.append( htmlTable );
        }
		catch( UTLSystemException e )
		{
			// Engine exceptions propagate unchanged, and anything else is wrapped, so callers see
			// only UTLSystemException.
			throw e;
		}
		catch( Exception e )
		{
			throw new UTLSystemException( "makeReport error", e );
		}
		// lastEnd is set only on success, and logTimeCreated reads it afterwards.
		lastEnd = System.currentTimeMillis();
		return sb.toString();
	}

	public PageNavigator getPageNavigator() {
		return pageNavigator;
	}
	public boolean isAlwaysShowFilter() {
		return alwaysShowFilter;
	}
    
	private String  drawPageNavigator( int rowCount, String total, int howManyCriteria )
	{
		// Passes this engine's translator and locale, so the navigator labels follow the same
		// language as the toolbar.
		return pageNavigator.drawPageNavigator(rowCount, total, howManyCriteria, translator, locale );
	}

	/* ------------------------------------------------------------------------------------------------
	 * 	Static part
	 * ------------------------------------------------------------------------------------------------*/
	public static PagedReportEngine getInstance( HttpServletRequest request, String descriptorXML ) throws UTLSystemException, REDescriptorException
	{
		// Creates the session if needed; the engine is cached under "pagedreport_" plus the report
		// id.
		HttpSession ses = request.getSession( true );
		String reportId = getReportId( descriptorXML );

		/*
		 * Get the REPORT instance stored in the session for this report id.
		 */
		String sesName = "pagedreport_" + reportId;
		PagedReportEngine report = ( PagedReportEngine ) ses.getAttribute( sesName );
        Map filterVars = null;
        Map filterVarsPrefilted = null;
        Map filterVarsAgregat = null;
        Map filterVarsAgregatPrefilted = null;
        // The bind values are saved from any existing instance so that, if debug mode throws that
        // instance away, the rebuilt one keeps the user's filter values.
        if ( report != null && report.getSearchEngine() != null )
        {
            filterVars          = report.getSearchEngine().getBindVariableValues();
            filterVarsPrefilted = report.getSearchEngine().getBindVariableValuesPrefilteredMap();
            filterVarsAgregat   = report.getSearchEngine().getBindVariableValuesAggregates();
            filterVarsAgregatPrefilted = report.getSearchEngine().getBindVariableValuesAggregatePrefilteredMap();
        }
        

		
		String debug = ConfigHolder.getConfigHolder().getProperty("reportEngine.debug");
		
		// With debug ON, the engine is rebuilt on every request, which re-reads the descriptor.
		if ( debug != null && debug.equals("ON") ) 
			report = null;
		// A translator stored in the session takes precedence over the default message bundle.
		ITranslator trans = (ITranslator)ses.getAttribute("reportengine.sessionTranslator");
		if (trans == null)
		{
			trans = TranslatorFactory.getTranslator("reportEngine.ReportEngineMessages");
		}
		
		
		if( report == null )
		{
			// Only a newly built engine is stored in the session; an existing one just gets its
			// translator refreshed.
			report = new PagedReportEngine(trans, descriptorXML, reportId, request );
			report.filterHasBeenModified = false;
			if( filterVars != null )
				report.getSearchEngine().setBindVariableValues( filterVars );
    		if( filterVarsPrefilted != null )
                report.getSearchEngine().setBindPrefilteredVariableValues( filterVarsPrefilted );
    		if( filterVarsAgregat != null )
                report.getSearchEngine().setBindAggregatesVariableValues( filterVarsAgregat );
    		if( filterVarsAgregatPrefilted != null )
                report.getSearchEngine().setBindAggregatesPrefilteredVariableValues( filterVarsAgregatPrefilted );
			ses.setAttribute( sesName, report );
		}
		else
			report.setTranslator(trans);


		// Both flags are cleared on each request before computeHttpParameters, which may set them
		// again; drawReport reads them afterwards.
		report.filterHasBeenModified = false;
		report.filterHasBeenModifiedExternally = false;
		report.computeHttpParameters( request );
		return report;
	}
	
	/*----------------------------------------------------------- */
	protected void prepareComputeHttpParameters( HttpServletRequest request ) throws UTLSystemException
	{
		// Clears the SORT and SortOrder request attributes of every column, then sets them from
		// the stored order-by list. SORT holds the direction as an int string, falling back to
		// "0", and SortOrder holds the list position; for example, a list of NAME then DATE gives
		// SortOrderNAME "0" and SortOrderDATE "1".
		List orderByList = searchEngine.getOrderByAsList();
		for (int i = 0; i < reportColumns.size(); i++) 
		{
			request.setAttribute(reportId + "SORT"+((ReportColumn) reportColumns.get(i)).getColumnName(), null);
			request.setAttribute(reportId + "SortOrder"+((ReportColumn)reportColumns.get(i)).getColumnName(), null);
		}
		for (int i = 0; i < orderByList.size(); i++) 
		{
			OrderByEntry entry = (OrderByEntry)orderByList.get(i);
			String s;
			try
			{
				s = String.valueOf(Utils.getSortDirectionIntValueFromString(entry.getOrderByDirection()));
			}
			catch(NumberFormatException e)
			{
				s="0";
			}	
			request.setAttribute(reportId + "SORT"+entry.getOrderByColumn(), s);
			request.setAttribute( reportId + "SortOrder"+entry.getOrderByColumn(), String.valueOf(i));					
		}
	}
	
	/*----------------------------------------------------------- */
	@Override
	protected void computeHttpParameters( HttpServletRequest request ) throws UTLSystemException
	{
		// A reset restores a copy of the descriptor's order-by list, so later edits leave
		// repXMLData untouched.
		if ("1".equals(request.getParameter(reportId + "reseted")))
		{
			searchEngine.setOrderByAsList(new Vector(repXMLData.orderByList));
		}
		/*
		 * Values for the sorting of rows
		 */
		if(!"1".equals(request.getParameter(reportId + "worked")))
		{
			// Outside a "worked" post, the request attributes are seeded from the stored order
			// before the three getSort… calls below.
			this.prepareComputeHttpParameters(request);
		}

		ArrayList    sortColumns	 = getSortColumnsFromRequest( request, request.getParameter(reportId + "worked") );
		ArrayList    sortDirections = getSortDirectionsFromRequest( request, request.getParameter(reportId + "worked") );
		Map   		 sortOrders     = getSortOrdersFromRequest( request, request.getParameter(reportId + "worked") );
		int	currentOrder = -1;

		
		// Everything about sorting is skipped when no sort columns list is returned.
		if ( sortColumns != null )
		{			
			Iterator orderByIter = reportColumns.iterator();
			while ( orderByIter.hasNext() ) 
			{
				((ReportColumn) orderByIter.next()).currentSortDirection = null;
			}

            Iterator sortColumnsIter = sortColumns.iterator();
			Iterator sortDirectionsIter = sortDirections.iterator();

			// init list for orderBy
			boolean clearSort=false;
			// Without a reset, the list is cleared except for descriptor entries when there are no
			// explicit sort orders and either the column and direction counts match or there are
			// no columns; otherwise it is cleared fully. clearSort selects the rebuild branch
			// further down.
			if(!"1".equals(request.getParameter(reportId + "reseted")))
			{
				if(sortColumnsIter.hasNext() && sortOrders.size() == 0 && sortColumns.size() == sortDirections.size())
				{
					searchEngine.clearOrderByListNotFromXml();
					clearSort=true;
				}
				else if(!sortColumnsIter.hasNext() && sortOrders.size() == 0)
				{
					searchEngine.clearOrderByListNotFromXml();
					clearSort=true;
				}
				else searchEngine.clearOrderByList();
			}

			if ("1".equals(request.getParameter(reportId + "reseted")))
			{
				searchEngine.setOrderByAsList(new Vector(repXMLData.orderByList));
			}
			
			// Copies the directions from whatever order-by list survived onto the matching
			// columns.
			Iterator it = searchEngine.getOrderByAsList().iterator();
			while(it.hasNext())
			{
				OrderByEntry entry = (OrderByEntry) it.next();
				ReportColumn column = findColumn(entry.getOrderByColumn().trim());
				if(column != null)
				{
					column.currentSortDirection = entry.getOrderByDirection();
				}
			}
			
			
			Vector tempCol=new Vector();
			// maxOrderByReached starts at -1 and rises once per matched column, ending at the
			// match count minus one; in the reset path it is the number of sortOrders keys
			// instead.
			maxOrderByReached=-1;
			if ("1".equals(request.getParameter(reportId + "worked")))
			{
				orderByIter = reportColumns.iterator();
				while ( orderByIter.hasNext() ) 
				{
					((ReportColumn) orderByIter.next()).currentSortOrder = -1;
				}	
			}
			
			if(!"1".equals(request.getParameter(reportId + "reseted")))
			{
				while ( sortColumnsIter.hasNext() )
				{
					String currentColumnName      = (String) sortColumnsIter.next();
					String currentSortDirection   = (String) sortDirectionsIter.next();
					
					/*
					 * find the column object that corresponds to this column and link them
					 */
					ReportColumn col = findColumn( currentColumnName );
					// Unknown column names are skipped, but their direction is still consumed so
					// that the two iterators stay aligned; an unparsable order becomes -1.
					if(col != null)
					{
						col.currentSortDirection = currentSortDirection;
						if(sortOrders.get(col.columnName)!=null)
						{
							try
							{
								col.currentSortOrder=Integer.parseInt(sortOrders.get(col.columnName).toString());
							}
							catch(NumberFormatException e)
							{
								col.currentSortOrder=-1;
							}
						}
						else col.currentSortOrder=-1;
	
						
						Object tempColObj[]=new Object[2];
						tempColObj[0]=col;
						tempColObj[1]=currentSortDirection;
						maxOrderByReached++;
						tempCol.add(tempColObj);
					}
				}
			}
			else maxOrderByReached=sortOrders.keySet().size();
			
			
	    	// Whenever sort columns are present, paging returns to page 1.
	    	setCurrentPage( 1 );
	    	if(clearSort==false && !"1".equals(request.getParameter(reportId + "reseted")))
	    	{
	    		// add the columns to the order by list in the order given by their sort order values
		    	do
		    	{
		    		boolean ok=false;
		    		Iterator iter=sortOrders.keySet().iterator();
		    		while(iter.hasNext())
		    		{
		        		String key = (String) iter.next();
		        		Integer value=(Integer) sortOrders.get(key);
		        		if(value.intValue()==currentOrder+1)
		        		{
		        			ok=true;
		        			currentOrder++;
				    		Iterator iterStoredCols = tempCol.iterator();
							while(iterStoredCols.hasNext())
							{
				        		Object columnObj[]=(Object[])iterStoredCols.next();
				        		ReportColumn currentColumn = (ReportColumn)columnObj[0];
				        		if(currentColumn.columnName.trim().equals(key.trim()))
				        			searchEngine.addOrderByColumn(currentColumn.sortColumnName.trim(), (String)columnObj[1], currentColumn.colType, currentColumn.caseSensitive);
				        	}
		        		}
		        	}
		        	if(!ok) break; 
		    	}
		    	while(true);

	    	}
	    	else
	    	{
				// In a reset, each entry is first linked to its report column; then every entry is
				// added or replaced so the engine's list matches the columns.
				Iterator iter = searchEngine.getOrderByAsList().iterator();
				while(iter.hasNext())
				{
					OrderByEntry entry = (OrderByEntry) iter.next();
					if("1".equals(request.getParameter(reportId + "reseted")))
					{
						searchEngine.setColumnByOrderByEntry(entry, reportColumns);
					}
				}
				
				
				List iters = searchEngine.getOrderByAsList();
				Iterator orderByIters = iters.iterator();
				while(orderByIters.hasNext())
				{
					OrderByEntry entry = (OrderByEntry) orderByIters.next();
	            	searchEngine.addOrderOrReplaceByColumn(entry, reportColumns);			
				}
	    	}
			
		}

		
		/*
		 * these values are displayed when the user wants to hide some of the columns
		 */
		String[] showCol = request.getParameterValues( reportId + "showCol" );
		// The showCol list hides every column and then shows only the named ones; unknown names
		// are ignored.
		if ( showCol != null )
		{
			Iterator iter = reportColumns.iterator();
			while ( iter.hasNext() )
			{
				ReportColumn cc = (ReportColumn) iter.next();
				cc.isHidden = true;
			}
			
			for ( int i = 0; i < showCol.length; i++ )
			{
				ReportColumn cc = findColumn( showCol[i] );
				if ( cc != null )
					cc.isHidden = false;
			}
		}

		// hideCol is applied after showCol, so it can hide one column even if it was listed.
		String toHide = request.getParameter( reportId + "hideCol" );
		if ( toHide != null )
		{
			ReportColumn cc = findColumn( toHide );
			if ( cc != null )
			{
				cc.isHidden = true;
			}
		}

		Enumeration enum1= request.getParameterNames();
        boolean setFilter=true;        
		
		for( ;enum1.hasMoreElements(); )
		{
			// The part of the name after reportId+"sqlP" is the bind variable name; one value is
			// bound as a scalar and several as an array.
			String s = (String) enum1.nextElement();
			String sqlP = reportId + "sqlP";
            if( s.startsWith( sqlP ) )
			{
				s = s.substring( sqlP.length() );
				String[] v = request.getParameterValues( sqlP + s );
				if ( s != null && v != null )
				{
					if ( v.length == 1 )
						setFilter= searchEngine.bindVariable( s, v[0] )&& setFilter;
					else
						setFilter= searchEngine.bindVariable( s, v )&& setFilter;
				}
			}
		}
		// A changed filter sends paging back to page 1 and tells the navigator directly.
		if(setFilter==false){
			this.filterHasBeenModified = true;
			pageNavigator.setFilterHasBeenModified( true );
			setCurrentPage(1);
			setLastPageDisplayed(1);
		}
                        

		String filterShow =	request.getParameter( reportId + "showFilter" );
		// A missing parameter means show; otherwise Boolean.valueOf makes anything other than
		// "true" (ignoring case) false.
		this.showFilter = ( filterShow == null )? true : Boolean.valueOf( request.getParameter( reportId + "showFilter" ));
		
	}
	
	@Override
	protected void setCurrentPage( int p )
	{
		// Overrides the parent so that its page changes reach the navigator.
		pageNavigator.setCurrentPage( p );
	}	
	
	protected void setLastPageDisplayed( int p )
	{
		pageNavigator.setLastPageDisplayed( p );
	}	
	
	protected int getLastPageDisplayed( )
	{ 
		return pageNavigator.getLastPageDisplayed( );
	}
	
	public void setAlwaysShowFilter( boolean alwaysShowFilter )
	{
		this.alwaysShowFilter = alwaysShowFilter;
	}
	
	@Override
	public void setWhereMarker( String whereMarker ) 
	{
		// The marker is always stored, and only a real change counts. Example: "A" then "A"
		// changes nothing, while null then "A" or "A" then "B" flags the filter as modified
		// externally.
		searchEngine.whereMarker = whereMarker;
		if((searchEngine.lastWhereMarker != null && whereMarker == null)||(searchEngine.lastWhereMarker == null && whereMarker != null)||(searchEngine.lastWhereMarker != null && whereMarker != null && !searchEngine.lastWhereMarker.equals(whereMarker)))
		{
    		searchEngine.lastWhereMarker = whereMarker;
			pageNavigator.setFilterHasBeenModified( true );
			filterHasBeenModifiedExternally = true;
    	}
	}
	
    public void bindPrefilteredVariable( String varName, Object value )
    {
        // The third argument binds the value as prefiltered; a false return is treated as a filter
        // change, just as for request parameters.
        if ( !searchEngine.bindVariable(varName, value, true ) )
    	{
    		pageNavigator.setFilterHasBeenModified( true );
    		filterHasBeenModifiedExternally = true;
    	}
    }


	private void logTimeCreated()
	{
		// Converts milliseconds to seconds. Example: start 1000, end 3000 and SQL 500 give 2.0s in
		// total, with 0.5s (25%) for SQL and 1.5s (75%) internal; a zero total makes the float
		// percentages NaN.
		float totalTime 		= (getLastEnd() 	- getLastStart()) / 1000f;
		float inTotalTime 		= (getLastSQLTime() / 1000f);
		float extTotalTime 		= totalTime - inTotalTime;
		
		Log.getInstance().log( Log.INFO, 
								"[" + getTableTitle() + 
								"] created in [" + totalTime + "s] == [sql: " +
								inTotalTime + "s (" + (inTotalTime/totalTime*100) + "%); intern: " +
								extTotalTime + "s (" + (extTotalTime/totalTime*100) + "%)]" );
		

	}
	

}
