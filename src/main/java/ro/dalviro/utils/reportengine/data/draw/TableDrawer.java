/*
 * Builds the HTML markup for one report from a ReportEngine's parsed templates, row data and
 * aggregate rows. draw is the entry point: in print mode it may add a title, the current date and
 * a list of active filters, then it opens the report tag and writes either a pivot grid or the
 * header, data rows and aggregate rows, and finally appends a hidden input, client-side script
 * variables and the inline filter script. drawData fills the engine's displayed-ids vector, which
 * draw resets first and reads afterwards to build a script array, so drawData must run before that
 * script is written. drawData also sets the engine's isData flag and actual page size, and draw
 * reads isData after drawData to decide whether aggregates are drawn. Any Exception other than
 * UTLSystemException raised while rendering is wrapped in a UTLSystemException.
 */
package ro.dalviro.utils.reportengine.data.draw;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.TemplateSymbol;
import ro.dalviro.utils.reportengine.data.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.data.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.data.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

public class TableDrawer
{

	/**
	 * Returns an empty string when there is no engine or no report id; otherwise returns the whole
	 * fragment. The pageNumber, pageSize and filteredAggregateData ordering is passed through as
	 * given, and in print mode no script block is emitted.
	 */
	public static String draw( ReportEngine report_engine, List data, List allAggregateData,
	                          List filteredAggregateData, HttpServletRequest request_parameters,
	                          int pageNumber, int pageSize, boolean print )
		throws UTLSystemException
	{
	    if ( report_engine == null ) return "";
	    if ( report_engine.getReportId() == null )
	        return "";
	    SearchEngine SE = report_engine.getSearchEngine();

	    // Read once, before any rendering step runs, and used only later as one of the conditions
	    // for drawing aggregates.
	    boolean dataDisplayed = report_engine.willDisplayData();

		try
		{
			StringBuffer renderBuffer = new StringBuffer();

			if(print && report_engine.getTitleInPrint())
			{
				// The title is appended as is, without escaping, so any markup it contains reaches
				// the page.
				renderBuffer.append("<h3>").append(report_engine.getTableTitle()).append("</h3>");
			}

			if (print && report_engine.getDateInPrint()) {
			    Date date = new Date();
			    // The date shown is the moment of rendering, formatted with the engine's shared
			    // date pattern.
			    String pattern = new SimpleDateFormat(ReportEngine.dateFormat).format(date);
			    renderBuffer.append("<span class='filterExplainHeader'>").append(pattern).append("</span><br>");
			    renderBuffer.append("<br>");
			}

			// The filter explanation needs all three conditions; the heading falls back to
			// "Filter" when the engine has no filter-by label.
			if(print && report_engine.getLastFiltersNumber()>0 && report_engine.getExplainPrintFilter())
			{
				renderBuffer.append("<table border='0'><tr><td><span class='filterExplainHeader'>").append(report_engine.getFilterBy()!=null?report_engine.getFilterBy():"Filter").append(":<br></span>");
				String last_filter, display_name;
				FilteredField filter_row;
				for(Iterator explain_filter_print = SE.getFilterFields().iterator(); explain_filter_print.hasNext();)
				{
					filter_row	= (FilteredField)explain_filter_print.next();
					last_filter	= filter_row.getArgumentName();
					display_name	= null;
					// For a hidden column display_name stays null, so the check below always skips
					// it and its argument name is never printed.
					if( !filter_row.reportColumn.isHidden )
					{
						if(filter_row.getPossibleValues()!=null && filter_row.getPossibleValues().size()>0)
						{
							// The bound value is looked up among the column's possible values and
							// the matching entry's label is translated; a position of -1 leaves
							// display_name null, so that filter is left out of the explanation.
							int position=Utils.containLabel(filter_row.getPossibleValues(), (String)SE.getBindVariableValues().get(last_filter));
							if(position!=-1)
							{
								display_name	=
									KeyUtils.parseStatement(((ReportXMLArgumentPossibleValue)filter_row.getPossibleValues().get(position)).label, report_engine.getTranslator(), report_engine.getLocale());
							}
						}
						else
						{
							// Columns without a fixed value list show the raw bound value after
							// computeToURLString.
							display_name	=
								StringUtils.computeToURLString((String)SE.getBindVariableValues().get(last_filter));
						}
						// For visible columns the key shown is the column's display name rather
						// than the argument name.
						last_filter	=
							filter_row.reportColumn.getDisplayName();
					}
					// Null, blank and "#NULL!" values are all treated as no value and produce no
					// line.
					if( (display_name!=null && !display_name.trim().equals("")) && !display_name.equals("#NULL!") )
					{
						renderBuffer
							.append("<span class='filterExplainKey'>").append(last_filter).append(": </span>")
							.append("<span class='filterExplainValue'>").append(display_name).append("<br></span>");
					}
				}
				renderBuffer.append("</td></tr></table>");
			}
			// The element name comes from the report's XML data, and any extra table attributes
			// are appended verbatim after the id.
			renderBuffer.append("<").append(report_engine.getRepXMLData().tagName).append(" ");
			renderBuffer.append("id='").append(report_engine.getReportId()).append("' ");
			if(report_engine.getTableAttribute() != null)
			    renderBuffer.append(report_engine.getTableAttribute());
			renderBuffer.append(" >\n");

			// A fresh vector is set for each render so ids from an earlier call cannot leak into
			// the script array built below; drawData fills it.
			report_engine.setIdsDisplayed(new Vector());

			if(report_engine.getIsPivotTable())
				renderBuffer.append(drawPivotData( report_engine, data, print ));
			else
			{
				// On screen the header is always drawn; in print mode it is left out when the
				// query failed.
				if(!print || (print && !report_engine.getIsQueryError()))
					renderBuffer.append( drawHeader( report_engine, request_parameters, print ));

				renderBuffer.append(drawData( report_engine,
										request_parameters,
										data,
										report_engine.getIdsDisplayed(),
										print) );

			    // isData is set by drawData just above, so aggregates appear only when at least
			    // one row was rendered, the display is enabled, no query error occurred and
			    // dataDisplayed was true.
			    if( report_engine.getDisplayAggregates() && ! report_engine.getIsQueryError() && report_engine.getIsData() && dataDisplayed )
			    {
			        SE.setLastQueryType((byte) 1);
			        renderBuffer.append(drawAggregates( report_engine,
			                                    request_parameters,
			                                    allAggregateData,
			                                    filteredAggregateData,
			                                    print ));
			    }
			}
			// Besides the report tag this closes a cell, a row and a table, none of which is
			// opened in this method.
			renderBuffer.append("</").append(report_engine.getRepXMLData().tagName).append(">\n</td>\n</tr>\n</table>\n");
			if(!report_engine.getIsPivotTable())
			{
				renderBuffer.append("<input type=\"hidden\" name=\"");
				renderBuffer.append(report_engine.getReportId()).append("showFilter");
				// A present parameter is normalised through Boolean.valueOf, so "TRUE" becomes
				// "true" and any other text such as "yes" becomes "false"; when the parameter is
				// absent the value defaults to "true".
				renderBuffer.append("\" value=\"" + ( ((request_parameters.getParameter(report_engine.getReportId() + "showFilter"))!= null)?(Boolean.valueOf(request_parameters.getParameter(report_engine.getReportId() + "showFilter"))).toString(): "true" ) + "\" />\n" );
			}

			if(!print)
			{
				renderBuffer.append("<script language='JavaScript'>\n\n");
				renderBuffer.append("var " + report_engine.getReportId()  + "_applicationRoot = '" + ReportEngine.getApplicationRoot() + "';\n");

				renderBuffer.append("var " + report_engine.getReportId() + "_highlightCSS = '" + report_engine.getHighlightCSS() + "';\n");
				renderBuffer.append("var " + report_engine.getReportId() + "_lockedCSS = '" + report_engine.getLockedCSS() + "';\n");
				renderBuffer.append("var " + report_engine.getReportId() + "_evenCSS = '" + report_engine.getEvenCSS() + "';\n");
				renderBuffer.append("var " + report_engine.getReportId() + "_oddCSS = '" + report_engine.getOddCSS() + "';\n");


				renderBuffer.append( "\n" );
				// The ids are written in render order as quoted strings, so ids "5" and "9" give
				// new Array( '5','9'); and an empty vector gives new Array( );.
				Iterator idsPrinted = report_engine.getIdsDisplayed().iterator();
				renderBuffer.append( "var idxCol"+ report_engine.getReportId()  +" = new Array( " );
				String separator="";
				while(idsPrinted.hasNext()){
					String id = (String) idsPrinted.next();
					renderBuffer.append( separator + "'" + id + "'" );
					separator = ",";
				}
				renderBuffer.append( ");\n" );

				renderBuffer.append("</script>\n");
			}

			// The inline filter script is appended in both screen and print mode, after everything
			// else.
			renderBuffer.append(report_engine.inlineFilterJS(request_parameters, print));
			return renderBuffer.toString();
		}
		catch(UTLSystemException e)
		{
		    // rethrow unchanged
		    throw e;
		}
		catch(Exception e)
		{
			throw new UTLSystemException("ReportEngine.drawTable: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes a separator row with the aggregate labels, then a filtered-records row when filters
	 * are active, then an all-records row. Each aggregate row uses only the first row of its list,
	 * and non-aggregate cells are merged so the row label spans the leading non-aggregate columns.
	 */
	public static String drawAggregates( ReportEngine report, HttpServletRequest request, List allAggregates, List filteredAggregates, boolean print )
			throws SQLException
	{
		StringBuffer renderBuffer = new StringBuffer();
		int firstCol=0;
		boolean isSet=false;
		renderBuffer.append("  <tr  id='" + report.getReportId() + "reSeparatorHeader' class='re_separator' >");
		for(Iterator position = report.getParsedHeaderTemplate().iterator(); position.hasNext();)
		{
			TemplateSymbol header_column_row = (TemplateSymbol)position.next();
			if(header_column_row.symbolType == TemplateSymbol.TYPE_ARGUMENT)
			{
				ReportColumn rp_column = header_column_row.reportColumn;
				if(!rp_column.isHidden)
				{
					if(rp_column.aggregateDisplay)
					{
						renderBuffer.append("<td class=\"re_header_aggregate\" >" + rp_column.aggregateLabel + "</td>");
						isSet=true;
					}
					else
					{
						renderBuffer.append("<td class=\"re_header_separator\" >&nbsp;</td>");
						// firstCol counts visible non-aggregate columns before the first aggregate
						// column; for visible columns A, B, Sum(C), D it ends at 2.
						if(!isSet)firstCol++;
					}
				}
			}
		}
		renderBuffer.append("</tr>");
		Object aggregateRow;
		short aggregate_count = 0;
		String aggregate_label;
		// With no active filters the filtered row is omitted; on a filtered-query error or an
		// empty list the row is still emitted, with no cells.
		if(report.getLastFiltersNumber()>0)
		{
			aggregate_label = (String)KeyUtils.parseKeySafe("reportEngine.filterAggregate", report.getTranslator(), report.getLocale(), "Filtered records:");
			renderBuffer.append("  <tr id='" + report.getReportId() + "reSeparatorFiltered' title='" + aggregate_label + "' class='re_separator' >");
			if(!report.getIsAggregateFilteredQueryError())
			{
				Iterator aggregate_rows = filteredAggregates.iterator();
				if(filteredAggregates.size()>0)
				{
					// only the first aggregate row is rendered
					aggregateRow = aggregate_rows.next();
					int
						colId=0;
					for(Iterator position = report.getParsedHeaderTemplate().iterator(); position.hasNext();)
					{
						TemplateSymbol header_column_row = (TemplateSymbol)position.next();
						if(header_column_row.symbolType == TemplateSymbol.TYPE_ARGUMENT)
						{
							colId++;
							ReportColumn rp_column = header_column_row.reportColumn;
							if(!rp_column.isHidden)
							{
								if(rp_column.aggregateDisplay)
									renderBuffer.append(
										"<td class=\"re_aggregate\" " + rp_column.align + " >" +
											rp_column.getAggregateDBColumnValue(
												aggregateRow,
												report.getNumberTypeQuantityFormat(),
												report.getNumberTypeValueFormat(),
												report.getNumberTypePriceFormat(),
												report.getNumberTypeExchangeRateFormat(),
												report.getTranslator(),
												report.getLocale()
											) +
										"</td>");
								else
								{
									// colId counts every argument symbol, hidden or not. With
									// firstCol 2 and columns A, B, Sum(C), D: A gets the label
									// cell with colSpan 2, B raises aggregate_count to 1 and gets
									// no cell because 1 is not above 1, Sum(C) gets its value, and
									// D raises the count to 2 and gets a blank cell, so the row
									// still spans four columns.
									if(colId==1 && firstCol>0)
										renderBuffer.append("<td class=\"re_header_separator\" align='right' colSpan='" + firstCol + "' >" + aggregate_label + "</td>");
									else
									{
										aggregate_count++;
										if(aggregate_count>(firstCol-1))
											renderBuffer.append("<td class=\"re_header_separator\" >&nbsp;</td>");
									}
								}
							}
						}
					}
				}
			}
			renderBuffer.append("</tr>");
		}
		// The all-records row repeats the same layout, so the counter must start again from zero.
		aggregate_count = 0;
		aggregate_label = (String)KeyUtils.parseKeySafe("reportEngine.filterAllAggregate", report.getTranslator(), report.getLocale(), "All records:");
		renderBuffer.append("  <tr id='" + report.getReportId() + "reSeparatorAll' title='" + aggregate_label + "' class='re_separator' >");
		if(!report.getIsAggregateQueryError())
		{
			Iterator aggregate_rows = allAggregates.iterator();
			if(allAggregates.size()>0)
			{
				// only the first aggregate row is rendered
				aggregateRow = aggregate_rows.next();
				int
					colId=0;
				for(Iterator position = report.getParsedHeaderTemplate().iterator(); position.hasNext();)
				{
					TemplateSymbol header_column_row = (TemplateSymbol)position.next();
					if(header_column_row.symbolType == TemplateSymbol.TYPE_ARGUMENT)
					{
						colId++;
						ReportColumn rp_column = header_column_row.reportColumn;
						if(!rp_column.isHidden)
						{
							if(rp_column.aggregateDisplay)
								renderBuffer.append(
									"<td class=\"re_aggregate\" " + rp_column.align + " >" +
										rp_column.getAggregateDBColumnValue(
											aggregateRow,
											report.getNumberTypeQuantityFormat(),
											report.getNumberTypeValueFormat(),
											report.getNumberTypePriceFormat(),
											report.getNumberTypeExchangeRateFormat(),
											report.getTranslator(),
											report.getLocale()
										) +
									"</td>");
							else
							{
								if(colId==1 && firstCol>0)
									renderBuffer.append("<td class=\"re_header_separator\" align='right' colSpan='" + firstCol + "' >" + aggregate_label + "</td>");
								else
								{
									aggregate_count++;
									if(aggregate_count>(firstCol-1))
										renderBuffer.append("<td class=\"re_header_separator\" >&nbsp;</td>");
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// On an aggregate query error the row holds a single message cell spanning the number
			// of report columns.
			renderBuffer.append("<td align='center' class=re_even colspan='" + report.getReportColumns().size());
			renderBuffer.append("'><font weight='bold'>");
			renderBuffer.append( KeyUtils.parseKeySafe("reportEngine.invalidCommand", report.getTranslator(), report.getLocale(), "Invalid query" ));
			renderBuffer.append("</font></td>");
		}
		renderBuffer.append("</tr>");

		return renderBuffer.toString();
	}

	/**
	 * Renders one table row per data object through the parsed row template, records each row's
	 * index value, then adds a message row when nothing was rendered. A closing form tag is
	 * written after the inline filter, in both modes.
	 */
	private static StringBuffer drawData( ReportEngine report,
								  		  HttpServletRequest request_parameters,
								  		  List data,
								  		  Vector idsDisplayed,
								  		  boolean print)
		throws Exception
	{
		StringBuffer renderBuffer = new StringBuffer();
		if(!print)
			renderBuffer.append(report.showFilterInline(request_parameters));
		renderBuffer.append("</form>\n");
		int record_count = 0;
		// Rendering stops at the engine's print limit in screen and print mode alike; record_count
		// counts rows actually written.
		for(Iterator data_rows = data.iterator(); data_rows.hasNext() && record_count < ReportEngine.getPrintLimit(); )
		{
			Object current_data_row = data_rows.next();
			StringBuffer rowRender = new StringBuffer();
			// Only Error is caught here: the failing row's partial markup is dropped, its id is
			// not recorded and record_count does not advance. An Exception propagates out to draw.
			try
			{
			    TemplateSymbol row_template;
			    ReportColumn rp_column;
				for(Iterator currentRow = report.getParsedRowTemplate().iterator(); currentRow.hasNext();)
				{
					row_template = (TemplateSymbol)currentRow.next();
					switch(row_template.symbolType)
					{
						case TemplateSymbol.TYPE_ARGUMENT:
							rp_column = row_template.reportColumn;
							// Hidden columns are still passed to drawColumn, with the last
							// argument false to mark them not visible.
							if(rp_column != null)
								rowRender.append(rp_column.drawColumn(current_data_row,
							    									       report,
							    									       report.getNumberTypeQuantityFormat(),
							    									       report.getNumberTypeValueFormat(),
							    									       report.getNumberTypePriceFormat(),
							    									       report.getNumberTypeExchangeRateFormat(),
							    									       report.getTranslator(),
							    									       report.getLocale(), !rp_column.isHidden));
							break;

						case TemplateSymbol.TYPE_STRING:
							rowRender.append(row_template.value);
							break;

						case TemplateSymbol.TYPE_TDCLASS: //ROW_START_TAG, like re_row
							rowRender.append(" class=re_row ");
							break;

						case TemplateSymbol.TYPE_HIGHLIGHT:
						    if(!print) {
								// The row id is the report id followed by the row number, so
								// report "rep" and row 3 give "rep3".
								rowRender.append("\nid='").append(report.getReportId()).append(record_count).append("'\n");
								rowRender.append(" onclick=\"clk('" + report.getReportId() + "');\"\n");
								rowRender.append(" onDblClick=\"dblclk('" + report.getReportId() + "');\"\n");
								rowRender.append(" onmouseover=\"movr('" + report.getReportId() + "');\"\n");
								rowRender.append(" onmouseout=\"mout('" + report.getReportId() + "');\"\n");
								rowRender.append(" onFocus=\"rowFocus( this, '" + report.getReportId()  + "' );\"\n" );
								if(report.getRepXMLData().keyNavigation)
									rowRender.append(" tabindex=0 onkeydown=\"rowNavigation('" + report.getReportId() + "' );\"\n");
							}
							// Parity uses record_count, which counts only rendered rows, so the
							// first row gets the even class and a skipped row does not break the
							// alternation.
							if(record_count % 2 == 0)
							{
								rowRender.append(" class='").append(report.getEvenCSS()).append("'");
							}
							else
							{
								rowRender.append(" class='").append(report.getOddCSS()).append("'");
							}
							break;
					}
				}
				rowRender.append("\n");
				// Ids are recorded only when an index column is configured, in the same order as
				// the rows.
				if ((report.getIndexColumn() != null) && (report.getIndexColumn().length() > 0))
					idsDisplayed.add(extractIndexFromObject(current_data_row, report.getIndexColumn()));

				renderBuffer.append(rowRender);
				record_count++;
			}
		    catch ( Error e ) { e.printStackTrace(); }
		}
		// The count is stored as a short.
		report.setActualPageSize((short) record_count);
		if(record_count == 0)
		{
			report.setIsData(false);
			if(!report.getIsQueryError())
			{
				// With display mode "always", or "filter" with active filters, an empty result
				// shows "No results found"; "filter" without filters shows a request to filter;
				// any other mode adds no row.
				if( "always".equals(report.getDisplayData()) || ( report.getDisplayData().equals("filter") && report.getLastFiltersNumber()>0 ) )
				{
					renderBuffer.append("<tr><td align='center' class=re_even colspan='" + report.getReportColumns().size());
					renderBuffer.append("'><font weight='bold'>");
					renderBuffer.append( KeyUtils.parseKeySafe("reportEngine.noData", report.getTranslator(), report.getLocale(), "No results found" ));
					renderBuffer.append("</font></td></tr>");
				}
				else if("filter".equals(report.getDisplayData()) && report.getLastFiltersNumber()==0)
				{
					renderBuffer.append("<tr><td align='center' class=re_even colspan='" + report.getReportColumns().size());
					renderBuffer.append("'><font weight='bold'>");
					renderBuffer.append( KeyUtils.parseKeySafe("reportEngine.mustBeFiltered", report.getTranslator(), report.getLocale(), "The data will be displayed only if you filter this report." ));
					renderBuffer.append("</font></td></tr>");
				}
			}
			else
			{
				renderBuffer.append("<tr><td align='center' class=re_even colspan='" + report.getReportColumns().size());
				renderBuffer.append("'><font weight='bold'>");
				renderBuffer.append( KeyUtils.parseKeySafe("reportEngine.invalidCommand", report.getTranslator(), report.getLocale(), "Invalid query" ));
				renderBuffer.append("</font></td></tr>");
			}
		}
		else
		{
			report.setIsData(true);
		}
		return renderBuffer;
	}

	/**
	 * Uses the first three report columns as row label, column label and cell value. A new table
	 * row starts whenever the row label differs from the previous data row's, so data must arrive
	 * grouped by that column. Column labels are collected from successive rows until one repeats;
	 * for rows (A,x,1), (A,y,2), (B,x,3) the headers are x and y, row A holds 1 and 2, and
	 * collecting stops at the third row.
	 */
	private static StringBuffer drawPivotData( ReportEngine report, List data, boolean print)
		throws Exception
	{
		if(report.getReportColumns().size() < 3)
			throw new UTLSystemException("A pivot table should have at least 3 columns");

		StringBuffer renderBuffer = new StringBuffer();
		boolean isrowClosed = true;
		boolean increase_column_count = true;
		String theLastRowValue = null;

		ReportColumn leftColumn = (ReportColumn)report.getReportColumns().elementAt(0);
		ReportColumn topColumn = (ReportColumn)report.getReportColumns().elementAt(1);
		ReportColumn centralColumn = (ReportColumn)report.getReportColumns().elementAt(2);

		Vector topHeaders = new Vector();
		int rowCount = 0;

		for( Iterator iter = data.iterator(); iter.hasNext(); )
		{
			Object row = iter.next();
			String rowValue = leftColumn.getDBColumnValue(row, report.getNumberTypeQuantityFormat(), report.getNumberTypeValueFormat(), report.getNumberTypePriceFormat(), report.getNumberTypeExchangeRateFormat(), report.getTranslator(), report.getLocale());

			// first column
			if (!rowValue.equals( theLastRowValue ))
			{
				// Before a new row starts, the previous one is closed, except for the first row.
				if ( !isrowClosed )
					renderBuffer.append("\n</tr>");

				isrowClosed = false;

				renderBuffer.append("<tr\n");
				if(!print) {
					renderBuffer.append("\nid='").append(report.getReportId()).append(rowCount).append("'\n");
					renderBuffer.append(" onclick=\"clk('" + report.getReportId() + "');\"\n");
					renderBuffer.append(" onDblClick=\"dblclk('" + report.getReportId() + "');\"\n");
					renderBuffer.append(" onmouseover=\"movr('" + report.getReportId() + "');\"\n");
					renderBuffer.append(" onmouseout=\"mout('" + report.getReportId() + "');\"\n");
					// Unlike the normal data rows, rowFocus receives only the row element here.
					renderBuffer.append(" onFocus=\"rowFocus( this );\"\n" );
					if(report.getRepXMLData().keyNavigation)
						renderBuffer.append(" tabindex=0 onkeydown=\"rowNavigation('" + report.getReportId() + "' );\"\n");
				}
				if(rowCount % 2 == 0)
					renderBuffer.append(" class='").append(report.getEvenCSS()).append("'");
				else
					renderBuffer.append(" class='").append(report.getOddCSS()).append("'");
				rowCount++;

				renderBuffer.append(">\n");

				renderBuffer.append("<td ");

					renderBuffer.append("class=re_pivot_left_header");

				renderBuffer.append(">").append(rowValue).append("</td>");
				renderBuffer.append("\n");
			}
			// Remembered so the next data row can tell whether it starts a new group.
			theLastRowValue = rowValue;

			// central column
			renderBuffer.append(
				centralColumn.drawPivotColumn(
					centralColumn.getDBColumnValue(row, report.getNumberTypeQuantityFormat(), report.getNumberTypeValueFormat(), report.getNumberTypePriceFormat(), report.getNumberTypeExchangeRateFormat(), report.getTranslator(), report.getLocale())));
			renderBuffer.append("\n");

			// top header
			if ( increase_column_count )
			{
				String value = topColumn.getDBColumnValue(row, report.getNumberTypeQuantityFormat(), report.getNumberTypeValueFormat(), report.getNumberTypePriceFormat(), report.getNumberTypeExchangeRateFormat(), report.getTranslator(), report.getLocale());
				if ( topHeaders.contains( value ))
				{
					increase_column_count = false;
					continue;
				}
				else
				{
					topHeaders.add( value );
				}
			}
		}

		// The header row is built after the loop because the column labels are known only then,
		// and the body is appended behind it.
		StringBuffer realBody = new StringBuffer();
		realBody.append("<tr><td ");
		realBody.append("class=re_pivot_root");
		realBody.append(">&nbsp;</td>");

		for( Iterator iter = topHeaders.iterator(); iter.hasNext(); )
		{
			String header = (String)iter.next();
			realBody.append("<td ");
			realBody.append("class=re_pivot_header");
			realBody.append(">").append(header).append("</td>");
		}

		realBody.append("</tr>");
		realBody.append(renderBuffer);

		return realBody;
	}

	/**
	 * Writes the header template, with sort buttons for sortable visible columns and null for the
	 * rest. When noColumnHeader is "true", in any letter case, nothing is written. Highlight
	 * symbols in the header template produce no output.
	 */
	private static StringBuffer drawHeader( ReportEngine report, HttpServletRequest request_parameters, boolean print )
		throws Exception
	{
	    StringBuffer renderBuffer = new StringBuffer();
		String sort_button;
		if( !"true".equalsIgnoreCase(report.getRepXMLData().noColumnHeader) ) // Header will be displayed as table header.
		{
    		for(Iterator i = report.getParsedHeaderTemplate().iterator(); i.hasNext();)
    		{
    			TemplateSymbol header_column_row = (TemplateSymbol)i.next();
    			switch(header_column_row.symbolType)
    			{
    				case TemplateSymbol.TYPE_ARGUMENT:
    					ReportColumn rp_column = header_column_row.reportColumn;
    					if(rp_column != null )
    					    if ( !rp_column.isHidden )
    					    {
        						sort_button = null;
        						if(rp_column.isSortable)
        							sort_button = rp_column.drawSortButtons(ReportEngine.getSortAscToolTip(), ReportEngine.getSortDescToolTip(), ReportEngine.getImagePath());
        						renderBuffer.append(rp_column.drawColumnHeader(report, sort_button ,request_parameters, print));
    					    }
    					break;

    			    case TemplateSymbol.TYPE_STRING: renderBuffer.append(header_column_row.value); break;


    			    case TemplateSymbol.TYPE_TDCLASS:
    			        renderBuffer.append(" class=re_header ");
    			        break;


    			}
    		}
		}

		return renderBuffer;
	}

	/**
	 * Calls the public no-argument getter named "get" plus the index column, so "Id" calls getId,
	 * and returns its result as a string. The getter must return a Long, or a ClassCastException
	 * reaches draw's wrapper. An access or invocation failure is printed and "-1" is returned, and
	 * a null result gives "null".
	 */
	private static String extractIndexFromObject( Object data_object, String index_column )
    	throws UTLSystemException
	{
		Class obj_class = data_object.getClass();
		Long obj_id = new Long(-1);
		Method obj_methods[] = obj_class.getMethods();
		// getMethods lists only public methods, inherited ones included, so a non-public getter is
		// reported as not found.
		Method data_method = Utils.findMethodByName("get" + index_column, obj_methods);
		if(data_method == null)
		{
			throw new UTLSystemException("Method with name \"get" + index_column + "\" not found in " + Utils.traceObject(data_object));
		}
		else
		{
			try
			{
				obj_id = (Long)data_method.invoke(data_object, new Object[0]);
			}
			catch(IllegalAccessException _ex)
			{
				_ex.printStackTrace();
			}
			catch(InvocationTargetException _ex)
			{
				_ex.printStackTrace();
			}
			return String.valueOf(obj_id);
		}
	}
}
