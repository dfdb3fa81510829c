/*
 * Builds the HTML for one database report table from a ReportEngine and a JDBC connection. draw is
 * the entry point. It runs the main query, which is paged on screen and unpaged when printing, and
 * it can also run two aggregate queries: one over all rows and one over filtered rows. It then
 * writes the title, date and filter summary, followed by drawHeader, then drawData or
 * drawPivotData, then drawAggregates, a hidden field and JavaScript variables. These steps share
 * state through engine setters such as the filter count, the query error flags, isData and
 * idsDisplayed, so they must run in this order. When a query fails, an empty query on the system
 * table takes its place so that rendering goes on with the error flags set.
 */
package ro.dalviro.utils.reportengine.db.draw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.TemplateSymbol;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.db.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * Has no fields; all state for a report lives on the ReportEngine passed to each method.
 */
public class TableDrawer {

	/**
	 * Returns an empty string when there is no engine or no report id. For non-pivot reports the
	 * request is read directly for the showFilter parameter. Every statement and result set it
	 * opens is closed in the finally block.
	 */
	public static String draw( final ReportEngine engine, final Connection connection,
			final HttpServletRequest request, final int startRecords, final int maxRecords, final boolean forPrinting)
			throws UTLSystemException {
		if (engine == null) {
			return "";
		}
		if (engine.getReportId() == null) {
			return "";
		}
		SearchEngine searchEngine = engine.getSearchEngine();
		// The filter count is stored first because the filtered aggregate statement, the printed
		// filter summary, drawData's messages and drawAggregates all read it back through
		// getLastFiltersNumber.
		engine.setLastFiltersNumber(Utils.getFiltersNumber(searchEngine));
		PreparedStatement ps = null;
		PreparedStatement psTot = null;
		PreparedStatement psTotF = null;
		boolean willDisplay = engine.willDisplayData();
		// Printing a displayed report uses the unpaged statement so the whole result is printed,
		// capped later by the print limit in drawData. In every other case the statement is paged
		// by startRecords and maxRecords, even when it is about to be replaced by the empty query.
		if (forPrinting && willDisplay) {
			ps = searchEngine.getPreparedStatement(connection, engine.getTranslator(), engine.getLocale());
		} else {
			ps = searchEngine.getPreparedStatement(connection, startRecords, maxRecords, engine.getTranslator(), engine.getLocale());
		}
		// Aggregate statements are prepared only when aggregates are shown and data is displayed,
		// and the filtered one only when at least one filter is active. Otherwise they stay null,
		// which the finally block checks.
		if (engine.getDisplayAggregates() && willDisplay) {
			psTot = searchEngine.getPreparedStatementAggregates(connection, engine.getTranslator(), engine.getLocale());
			if (engine.getLastFiltersNumber() > 0) {
				psTotF = searchEngine.getPreparedStatementAggregatesFiltered(connection, engine.getTranslator(), engine.getLocale());
			}	
		}		
		ResultSet rs = null;
		ResultSet aggRsAll = null;
		ResultSet aggRsFltr = null;
		try {
			try {
				if (willDisplay) {
					// The query type is set on the search engine before each execution: 0 for the
					// main query, 1 before the all-rows aggregates and 2 before the filtered
					// aggregates.
					searchEngine.setLastQueryType((byte) 0);
					rs = engine.executeQueryAndLogTime(ps, searchEngine);
					engine.setIsQueryError(false);
					{
						final Log logger = Log.getInstance();
						// With no exception and false, explainLastStatement describes the
						// statement just run, which is logged at INFO.
						final String explStmt = searchEngine.explainLastStatement(null, false, 	engine.getDisplayAggregates(), 
									engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
						logger.log(Log.INFO, "\n" + explStmt + "\n");	
					}
				} else if ("filter".equals(engine.getDisplayData())) {
					// WHERE ( 1=0 ) gives a valid but empty result set, so drawData writes no rows
					// and shows its message instead.
					final String cmd = " SELECT * FROM ( " + DBFactory.getPagedSearchEngine().getSystemTable() + " ) WHERE ( 1=0 ) ";
					ps.close();
					ps = connection.prepareStatement(cmd);
					searchEngine.setLastQueryType((byte) 0);
					searchEngine.setLastSQLString(cmd);
					rs = engine.executeQueryAndLogTime(ps, searchEngine);
					engine.setIsQueryError(false);
					{
						final Log logger = Log.getInstance();
						final String explStmt = searchEngine.explainLastStatement(null, false, 	engine.getDisplayAggregates(), 
									engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
						logger.log(Log.INFO, "\n" + explStmt + "\n");	
					}
				} else {
					final String cmd = " SELECT * FROM ( " + DBFactory.getPagedSearchEngine().getSystemTable() + " ) WHERE ( 1=0 ) ";
					ps.close();
					ps = connection.prepareStatement(cmd);
					searchEngine.setLastQueryType((byte) 0);
					searchEngine.setLastSQLString(cmd);
					rs = engine.executeQueryAndLogTime(ps, searchEngine);
					engine.setIsQueryError(false);
					{
						final Log logger = Log.getInstance();
						final String explStmt = searchEngine.explainLastStatement(null, false, 	engine.getDisplayAggregates(), 
									engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
						logger.log(Log.INFO, "\n" + explStmt + "\n");	
					}
				}
			} catch (SQLException sqle) {
				try {
					throw new UTLSystemException(searchEngine.explainLastStatement(sqle, 
							true, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
				} catch (UTLSystemException utls) {
					Log.getInstance().log(Log.SEVERE, utls.getMessage());
					final String cmd = " SELECT * FROM ( " + DBFactory.getPagedSearchEngine().getSystemTable() + " ) WHERE ( 1=0 ) ";
					ps.close();
					ps = connection.prepareStatement(cmd);
					rs = engine.executeQueryAndLogTime(ps, searchEngine);
					engine.setIsQueryError(true);
				}
			}
			final StringBuffer strBfT = new StringBuffer();
			if (forPrinting && engine.getTitleInPrint()) {
				strBfT.append("<h3>").append(engine.getTableTitle()).append("</h3>");
			}
			if (forPrinting && engine.getDateInPrint()) {
				final Date dt = new Date();
				// A new formatter is built on each call from the ReportEngine.dateFormat pattern.
				final String sdt = (new SimpleDateFormat(ReportEngine.dateFormat)).format(dt);
				strBfT.append("<span class='filterExplainHeader'>").append(sdt).append("</span><br>");
				strBfT.append("<br>");
			}
			// The filter summary is written only when printing, when filters are active and when
			// explaining printed filters is turned on.
			if (forPrinting && engine.getLastFiltersNumber() > 0 && engine.getExplainPrintFilter()) {
				strBfT.append("<table border='0'><tr><td><span class='filterExplainHeader'>").
						append(engine.getFilterBy() != null ? engine.getFilterBy() : "Filter").append(":<br></span>");
				// A hidden column keeps its argument name as the label and a null value, so the
				// check below always leaves it out. For a field with possible values, the bound
				// value is looked up among them and the matching label is translated. A free-text
				// value is converted and then HTML-escaped.
				for (FilteredField curField : ((Vector<FilteredField>)searchEngine.getFilterFields())) {
					final String key = curField.getArgumentName();
					String value = null;
					String filterField = key;
					if (curField.reportColumn.isHidden == false) {
						if (curField.getPossibleValues() != null && curField.getPossibleValues().size() > 0) {
							// show the label of the selected possible value
							String test = (String)searchEngine.getBindVariableValues().get(key);
							// A result of -1 means no possible value matches, so value stays null
							// and the field is not printed.
							final int labelIndex = Utils.containLabel(curField.getPossibleValues(), test);
							if (labelIndex != -1) {
								value = KeyUtils.parseStatement(((ReportXMLArgumentPossibleValue)curField.getPossibleValues().get(labelIndex)).label, engine.getTranslator(), engine.getLocale());
							}
						} else {
							value = (String)searchEngine.getBindVariableValues().get(key);
							value = escapeHtml(StringUtils.computeToURLString(value));	
						}
						filterField = curField.reportColumn.getDisplayName();
					}
					// Empty values, blank values and the "#NULL!" marker are all left out of the
					// summary.
					if (value != null && value.trim().equals("") == false && value.equals("#NULL!") == false) {
						strBfT.append("<span class='filterExplainKey'>").append(filterField).append(": </span><span class='filterExplainValue'>").append(value).append("<br></span>");
					}
				}
				strBfT.append("</td></tr></table>");
			}

			// Opens the report element using the tag name from the report XML and the report id;
			// the table attribute string is appended exactly as given.
			strBfT.append("<").append(engine.getRepXMLData().tagName).append(" ");
			strBfT.append("id='").append(engine.getReportId()).append("' ");
			if (engine.getTableAttribute() != null) {
				strBfT.append(engine.getTableAttribute());
			}
			strBfT.append(" >\n");
			// A new list is set on each draw. drawData fills it with the index column values, the
			// idxCol JavaScript array below is built from it, and pivot reports leave it empty.
			engine.setIdsDisplayed(new Vector());
			if(engine.getIsPivotTable() == true){
				strBfT.append(drawPivotData(engine, rs, forPrinting));				
			}else{
				// The header is skipped only when a failed query is being printed.
				if( forPrinting == false || (forPrinting == true && engine.getIsQueryError() == false))
					strBfT.append(drawHeader( engine, request, forPrinting ));
				strBfT.append(drawData(engine, request, rs, engine.getIdsDisplayed(), forPrinting ));
				// This runs after drawData because drawData sets isData, so a page with no rows
				// gets no aggregate rows. The condition also requires willDisplay, which matches
				// when psTot was prepared.
				if(engine.getDisplayAggregates() && engine.getIsQueryError() == false && engine.getIsData() == true && willDisplay) {
					searchEngine.setLastQueryType((byte) 1);
					try {
						aggRsAll = engine.executeQueryAndLogTime(psTot, searchEngine);
						engine.setIsAggregateQueryError(false);
						{
							final Log logger = Log.getInstance();
							final String explStmt = searchEngine.explainLastStatement(null, false, 	engine.getDisplayAggregates(), 
									engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
							logger.log(Log.INFO, "\n" + explStmt + "\n");	
						}
					} catch (SQLException sqle) {						
						try {
							throw new UTLSystemException(searchEngine.explainLastStatement(sqle, true,
									engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
						} catch (UTLSystemException utls) {
							Log.getInstance().log(Log.SEVERE, utls.getMessage());
							final String cmd = " SELECT * FROM ( " + DBFactory.getPagedSearchEngine().getSystemTable() + " ) WHERE ( 1=0 ) ";
							aggRsAll = engine.executeQueryAndLogTime(connection.prepareStatement(cmd), searchEngine);
							engine.setIsAggregateQueryError(true);
						}
					}
					try {
						// filtered rows
						if (engine.getLastFiltersNumber() > 0) {
							searchEngine.setLastQueryType((byte) 2);
							aggRsFltr = engine.executeQueryAndLogTime(psTotF, searchEngine);
							engine.setIsAggregateQueryError(false);
							{
								final Log logger = Log.getInstance();
								final String explStmt = searchEngine.explainLastStatement(null, false, 	engine.getDisplayAggregates(), 
										engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
								logger.log(Log.INFO, "\n" + explStmt + "\n");	
							}
						}
					} catch (SQLException sqle) {	
						try {
							throw new UTLSystemException(searchEngine.explainLastStatement(sqle, true,
									engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
						} catch (UTLSystemException utls) {							
							Log.getInstance().log(Log.SEVERE, utls.getMessage());
							final String cmd = " SELECT * FROM ( " + DBFactory.getPagedSearchEngine().getSystemTable() + " ) WHERE ( 1=0 ) ";
							aggRsFltr = engine.executeQueryAndLogTime(connection.prepareStatement(cmd), searchEngine);
							engine.setIsAggregateFilteredQueryError(true);
						}
					}
					// aggRsFltr is null when no filter is active, but drawAggregates reads it only
					// when the filter count is above zero.
					strBfT.append(drawAggregates(engine, request, aggRsAll, aggRsFltr, forPrinting));
				}
			}
			strBfT.append("</").append(engine.getRepXMLData().tagName).append(">\n");
			// These closing tags have no opening counterpart in this output, so the surrounding
			// page must supply them.
			strBfT.append("</td>\n</tr>\n</table>\n");
			//
			// add a hidden field to indicate the visibility of 
			// the filter fields
			//
			if (engine.getIsPivotTable() == false) {
				// The value comes from Boolean.valueOf, so "TRUE" gives "true" and "yes" gives
				// "false". When the parameter is absent, the value defaults to "true".
				strBfT.append("<input type=\"hidden\" name=\"");	
				strBfT.append(engine.getReportId()).append("showFilter");
				final String sb = (request.getParameter(engine.getReportId() + "showFilter") != null? 
									Boolean.valueOf(request.getParameter(engine.getReportId() + "showFilter")).toString():"true");	
				strBfT.append("\" value=\"" + sb)	;
				strBfT.append("\" />\n");
			}
			// Page-level variables are written only for screen output, each prefixed with the
			// report id. For example, with id "rep" and index values 7 and 9 the array line
			// becomes: var idxColrep = new Array( '7','9');
			if (forPrinting == false) {
				strBfT.append("<script language='JavaScript'>\n\n");
				strBfT.append("var " + engine.getReportId() + "_applicationRoot = '" + ReportEngine.getApplicationRoot() + "';\n");
				strBfT.append("var " + engine.getReportId() + "_highlightCSS = '" + engine.getHighlightCSS() + "';\n");
				strBfT.append("var " + engine.getReportId() + "_lockedCSS = '" + engine.getLockedCSS() + "';\n");
				strBfT.append("var " + engine.getReportId() + "_evenCSS = '" + engine.getEvenCSS() + "';\n");
				strBfT.append("var " + engine.getReportId() + "_oddCSS = '" + engine.getOddCSS() + "';\n");
				strBfT.append("\n");
				final Iterator p = engine.getIdsDisplayed().iterator();
				strBfT.append("var idxCol" + engine.getReportId() + " = new Array( ");
				String delim = "";
				while (p.hasNext()) {
					final String id = (String)p.next();
					strBfT.append(delim + "'" + id + "'");
					delim = ",";
				}				
				strBfT.append(");\n");
				strBfT.append("</script>\n");
			}
			// The inline filter script is appended in both modes and is told whether the output is
			// for printing.
			strBfT.append(engine.inlineFilterJS(request, forPrinting, connection));
			return strBfT.toString();
		} catch (SQLException sqle) {
			final String explStmt = searchEngine.explainLastStatement(sqle, false, engine.getDisplayAggregates(), 
								engine.getTableTitle(), engine.getTranslator(), engine.getLocale());
			throw new UTLSystemException(explStmt);
		} catch (UTLSystemException utls) {
			throw utls;
		} catch (Exception exc) {
			throw new UTLSystemException("ReportEngine.drawTable: " + exc.getMessage(), exc);
		} finally {
			// Each close sits in its own try block, so a failure, including a null rs, is only
			// logged and does not stop the other closes.
			try {
				rs.close();
			} catch (Exception exc) {
				Log.getInstance().log(Log.SEVERE, "drawTable", exc);
			}
			try {
				ps.close();
			} catch (Exception exc) {
				Log.getInstance().log(Log.SEVERE, "drawTable", exc);
			}
			// The aggregate result sets close with their statements, the fallback ones included.
			try {
				if (aggRsAll != null) aggRsAll.getStatement().close();
				if (aggRsFltr != null) aggRsFltr.getStatement().close();
				if (psTot != null) psTot.close();
				if (psTotF != null) psTotF.close();
			} catch (Exception exc) {
				Log.getInstance().log(Log.SEVERE, "drawTable", exc);
			}
		}
	}	

	/**
	 * Writes up to three rows: a label row over the aggregate columns, a filtered-records row when
	 * filters are active, and an all-records row. cnt is the number of visible non-aggregate
	 * columns before the first visible aggregate column. It lets the title cell span those leading
	 * columns. For columns A, B and C (plain), D (aggregate) and E (plain), cnt is 3. The data row
	 * then gets a colspan-3 title cell for A, no cells for B and C, the value for D and a blank
	 * cell for E.
	 */
	public static String drawAggregates(ReportEngine engine, 
				HttpServletRequest request, ResultSet rsTot, ResultSet rsTotF, boolean forPrinting)
	throws SQLException {
		StringBuffer strBf = new StringBuffer();
		int cnt = 0;
		short cntEd = 0;
		// Becomes true at the first visible aggregate column, so cnt stops counting from there. It
		// is reused further down as a visibility flag.
		boolean cond = false;

		// cnt counts the non-aggregate columns before the first aggregate column
		strBf.append("  <tr  id='" + engine.getReportId() +  "reSeparatorHeader' class='re_separator' >");
		for (TemplateSymbol curS : (Vector<TemplateSymbol>)engine.getParsedHeaderTemplate()) {
			switch (curS.symbolType) {
			case TemplateSymbol.TYPE_ARGUMENT:
				final ReportColumn colAux = curS.reportColumn;
				if (colAux.isHidden == false) {
					if (colAux.aggregateDisplay == true) {
						cond = true;
						strBf.append("<td class=\"re_header_aggregate\" >" + colAux.aggregateLabel + "</td>");
					} else {
						strBf.append("<td class=\"re_header_separator\" >&nbsp;</td>");
						if (cond == false) {
							cnt++;
						}
					}
				}
				break;
			}
		}
		strBf.append("</tr>");
		if (engine.getLastFiltersNumber() > 0) {
			final String titlu = (String)KeyUtils.parseKeySafe("reportEngine.filterAggregate", engine.getTranslator(),
					engine.getLocale(), "Filtered records:");
			strBf.append("  <tr id='" + engine.getReportId() + "reSeparatorFiltered' title='" + titlu + "' class='re_separator' >");
			// When the flag is set or the result set has no row, the filtered row stays empty.
			if (engine.getIsAggregateFilteredQueryError() == false && rsTotF.next()) {	
				int colNo = 0;
				for (TemplateSymbol curS : (Vector<TemplateSymbol>)engine.getParsedHeaderTemplate()) {
					switch (curS.symbolType) {
					case TemplateSymbol.TYPE_ARGUMENT:
						// colNo also counts hidden columns, so the spanning title cell appears
						// only when the very first argument column is visible and not an
						// aggregate.
						colNo++;
						final ReportColumn colAux = curS.reportColumn;
						if (colAux.isHidden == false) {
							if (colAux.aggregateDisplay == true) {
								strBf.append("<td class=\"re_aggregate\" " + colAux.align + " >" +
									colAux.getDBColumnValue(rsTotF, engine.getNumberTypeQuantityFormat(),  engine.getNumberTypeValueFormat(),
										engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale()) + "</td>");					
							} else if (colNo == 1 && cnt > 0) {
								strBf.append("<td class=\"re_header_separator\" align='right' colSpan='" + cnt + "' >" + titlu + "</td>");
							} else {
								cntEd++;
								// The first cnt-1 plain columns after the first one are covered by
								// the colspan and get no cell; only later plain columns get a
								// blank cell.
								if (cntEd > (cnt - 1)) {
									strBf.append("<td class=\"re_header_separator\" >&nbsp;</td>");	
								}
							}
						}
						break;
					}
				}
			} 
			strBf.append("</tr>");
		}
		short cntB = 0;
		final String separatorToolTip = (String)KeyUtils.parseKeySafe("reportEngine.filterAllAggregate", engine.getTranslator(),
				engine.getLocale(), "All records:");
		strBf.append("  <tr id='" + engine.getReportId() + "reSeparatorAll' title='" + separatorToolTip + "' class='re_separator' >");
		// On an aggregate error, the all-records row becomes a single "Invalid query" cell
		// spanning the count of report columns.
		if (engine.getIsAggregateQueryError() == false) {
			if (rsTot.next()) {		
				int colNo = 0;
				for (TemplateSymbol curS : (Vector<TemplateSymbol>)engine.getParsedHeaderTemplate()) {
					switch (curS.symbolType) {
					case TemplateSymbol.TYPE_ARGUMENT:
						colNo++;
						final ReportColumn colAux = curS.reportColumn;
						cond = colAux.isHidden == false;
						if (cond == false)
							break;
						if (colAux.aggregateDisplay == true) {
							strBf.append("<td class=\"re_aggregate\" " + colAux.align + " >" +
									colAux.getDBColumnValue(rsTot, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), 
										engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale()) + "</td>");	
						}  else if (colNo == 1 && cnt > 0) {
							strBf.append("<td class=\"re_header_separator\" align='right' colSpan='" + cnt + "' >" + separatorToolTip + "</td>");
						}  else {
							cntB++;
							if (cntB > (cnt - 1)) {
								strBf.append("<td class=\"re_header_separator\" >&nbsp;</td>");
							}
						}
						break;
					}
				}
			}				
		} else {
			strBf.append("<td align='center' class=re_even colspan='" + engine.getReportColumns().size());
			strBf.append("'><font weight='bold'>");
			final Object sB = KeyUtils.parseKeySafe("reportEngine.invalidCommand", engine.getTranslator(),
							engine.getLocale(), "Invalid query");
			strBf.append(sB);
			strBf.append("</font></td>");
		}
		strBf.append("</tr>");
		return strBf.toString();
	}

	/**
	 * facultativ is the print flag passed by draw. The inline filter is added only on screen,
	 * while the form is always closed. Rows are written until the print limit is reached, and the
	 * number of rows written also sets the page size and isData.
	 */
	private static StringBuffer drawData(ReportEngine engine, HttpServletRequest request, ResultSet rs, 
			Vector idsDisplayed, boolean facultativ) throws Exception {
		StringBuffer toolsHTML = new StringBuffer();
		if (facultativ == false) 
			toolsHTML.append(engine.showFilterInline(request));
		
		toolsHTML.append("</form>\n");
		int rowCount = 0;
		// rs.next() is checked before the limit, so when the limit is reached the cursor has
		// already moved past the last row written.
		while (rs.next() && rowCount < ReportEngine.getPrintLimit()) {
			StringBuffer rowBuffer = new StringBuffer();
			try {
				for (TemplateSymbol curS : (Vector<TemplateSymbol>)engine.getParsedRowTemplate()) {
					switch (curS.symbolType) {
					case TemplateSymbol.TYPE_ARGUMENT:
						// table column
						if (curS.reportColumn != null) {
							rowBuffer.append(curS.reportColumn.drawColumn(rs, engine, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(),
										engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale(), 
										curS.reportColumn.isHidden == false));
						}
						break;
					case TemplateSymbol.TYPE_STRING:
						// prefix, etc
						rowBuffer.append(curS.value);
						break;
					case TemplateSymbol.TYPE_HIGHLIGHT:
						// row attributes - html
						if (facultativ == false) {// only when not printing
							// The row id is the report id followed by the zero-based row number,
							// for example "rep0" for the first row.
							rowBuffer.append("\nid='" + engine.getReportId() + rowCount + "'\n");
							rowBuffer.append(" onclick=\"clk('" + engine.getReportId() + "');\"\n");
							rowBuffer.append(" onDblClick=\"dblclk('" + engine.getReportId() + "');\"\n");
							rowBuffer.append(" onmouseover=\"movr('" + engine.getReportId() + "');\"\n");
							rowBuffer.append(" onmouseout=\"mout('" + engine.getReportId() + "');\"\n");
							rowBuffer.append(" onFocus=\"rowFocus( this, '" + engine.getReportId() + "' );\"\n");
							if(engine.getRepXMLData().keyNavigation) {
								rowBuffer.append(" tabindex=0 onkeydown=\"rowNavigation('" + engine.getReportId() + "' );\"\n");
							}
						}
						// The row number decides which CSS class is used: row 0 gets the even
						// class and row 1 gets the odd class.
						if (rowCount % 2 == 0)	{						
							rowBuffer.append(" class='" + engine.getEvenCSS() + "'");
						} else {
							rowBuffer.append(" class='" + engine.getOddCSS() + "'");
						}
						break;
					case TemplateSymbol.TYPE_TDCLASS:
						// row class
						rowBuffer.append(" class=re_row ");
						break;
					}
				}
				rowBuffer.append("\n");
				if (engine.getIndexColumn() != null && engine.getIndexColumn().length() > 0) {
					// The index column value of each written row is collected for the idxCol array
					// that draw writes.
					idsDisplayed.add(rs.getString(engine.getIndexColumn()));
				}
				toolsHTML.append(rowBuffer);
				rowCount++;
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		engine.setActualPageSize((short) rowCount);
		if (rowCount == 0) {
			engine.setIsData(false);
			if (engine.getIsQueryError() == false) {
				// With zero rows and no error, the "always" mode, or "filter" mode with filters
				// active, shows "No results found". "filter" mode without filters asks the user to
				// filter. Any other mode writes nothing. The colspan counts all report columns.
				if ("always".equals(engine.getDisplayData()) || (engine.getDisplayData().equals("filter") && engine.getLastFiltersNumber() > 0)) {
					toolsHTML.append("<tr><td align='center' class=re_even colspan='" + engine.getReportColumns().size());
					toolsHTML.append("'><font weight='bold'>");
					final Object noDataMessage = KeyUtils.parseKeySafe("reportEngine.noData", engine.getTranslator(),
							engine.getLocale(), "No results found");
					toolsHTML.append(noDataMessage);
					toolsHTML.append("</font></td></tr>");
				} else if ("filter".equals(engine.getDisplayData()) && engine.getLastFiltersNumber() == 0) {
					toolsHTML.append("<tr><td align='center' class=re_even colspan='" + engine.getReportColumns().size());
					toolsHTML.append("'><font weight='bold'>");
					final Object filter = KeyUtils.parseKeySafe("reportEngine.mustBeFiltered", engine.getTranslator(), 
							engine.getLocale(), "The data will be displayed only if you filter this report.");
					toolsHTML.append(filter);
					toolsHTML.append("</font></td></tr>");
				}
			} else {
				toolsHTML.append("<tr><td align='center' class=re_even colspan='" + engine.getReportColumns().size());
				toolsHTML.append("'><font weight='bold'>");
				final Object noDataMessage = KeyUtils.parseKeySafe("reportEngine.invalidCommand", engine.getTranslator(),
						engine.getLocale(), "Invalid query");
				toolsHTML.append(noDataMessage);
				toolsHTML.append("</font></td></tr>");
			}
		} else {
			engine.setIsData(true);
		}		
		return toolsHTML;
	}

	/**
	 * Report columns 0, 1 and 2 are the row key, the column key and the value. A new table row
	 * starts whenever the row key differs from the previous record's. Column headers are taken
	 * from column-key values until the first repeat. For records (A,x,1), (A,y,2), (B,x,3),
	 * (B,y,4) the headers are x and y, and the rows are A with 1 and 2, and B with 3 and 4.
	 */
	private static StringBuffer drawPivotData(ReportEngine engine, 
				ResultSet rs, boolean facultativ) throws Exception {
		if (engine.getReportColumns().size() < 3)
			throw new UTLSystemException("A pivot table should have at least 3 columns");
		StringBuffer rows = new StringBuffer();
		boolean first = true;
		boolean check = true;
		String lastKey = null;
		final ReportColumn keyCol = (ReportColumn)engine.getReportColumns().elementAt(0);
		final ReportColumn key2Col = (ReportColumn)engine.getReportColumns().elementAt(1);
		final ReportColumn valueCol = (ReportColumn)engine.getReportColumns().elementAt(2);
		final Vector pivotColumns = new Vector();
		short rowCount = 0;
		while (rs.next()) {
			String aux = keyCol.getDBColumnValue(rs, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale());
			// lastKey starts as null, so the first record always opens a row.
			if (aux.equals(lastKey) == false) {
				if (first == false) {
					rows.append("\n</tr>");
				}
				first = false;
				rows.append("<tr\n");
				if (facultativ == false) {// only when not printing
					rows.append("\nid='" + engine.getReportId() + rowCount + "'\n");
					rows.append(" onclick=\"clk('" + engine.getReportId() + "');\"\n");
					rows.append(" onDblClick=\"dblclk('" + engine.getReportId() + "');\"\n");
					rows.append(" onmouseover=\"movr('" + engine.getReportId() + "');\"\n");
					rows.append(" onmouseout=\"mout('" + engine.getReportId() + "');\"\n");
					rows.append(" onFocus=\"rowFocus( this );\"\n");
					if(engine.getRepXMLData().keyNavigation) {
						rows.append(" tabindex=0 onkeydown=\"rowNavigation('" + engine.getReportId() + "' );\"\n");
					}
				}
				if (rowCount % 2 == 0)	{						
					rows.append(" class='" + engine.getEvenCSS() + "'");
				} else {
					rows.append(" class='" + engine.getOddCSS() + "'");
				}
				rowCount++;

				rows.append(">\n");				

				rows.append("<td ");
				rows.append("class=re_pivot_left_header");
				rows.append(">"+ aux + "</td>");
				rows.append("\n");
			}
			lastKey = aux;
			aux = valueCol.getDBColumnValue(rs, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale());
			rows.append(valueCol.drawPivotColumn(aux));
			rows.append("\n");
			// Column keys stop being collected once a value repeats, because that marks the start
			// of the second row's columns.
			if (check) {
				aux = key2Col.getDBColumnValue(rs, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale());
				if (pivotColumns.contains(aux)) {
					check = false;
				} else {
					pivotColumns.add(aux);
				}
			}
		}
		// The header row can only be built after every record has been read, so it is placed in
		// front of the rows here.
		StringBuffer ret = new StringBuffer();
		ret.append("<tr><td ");
		ret.append("class=re_pivot_root");
		ret.append(">&nbsp;</td>");
		Iterator i = pivotColumns.iterator();
		while (i.hasNext()) {
			String aux = (String)i.next();
			ret.append("<td ");
			ret.append("class=re_pivot_header");
			ret.append(">"+ aux + "</td>");
		}
		ret.append("</tr>");
		ret.append(rows);
		return ret;
	}

	/**
	 * Replaces the five HTML-special characters and returns null for null. For example, a<b & 'c'
	 * becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(final String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Writes nothing when noColumnHeader is "true", ignoring case. stamp is the print flag passed
	 * on to each column header. Only sortable columns get sort buttons; the others pass a null
	 * icon. Highlight symbols produce no output in the header.
	 */
	private static StringBuffer drawHeader(ReportEngine engine, 
			HttpServletRequest request, boolean stamp) throws Exception {
		StringBuffer buff = new StringBuffer();
		if ("true".equalsIgnoreCase(engine.getRepXMLData().noColumnHeader) == false) {
			for (TemplateSymbol curS : (Vector<TemplateSymbol>)engine.getParsedHeaderTemplate()) {
				switch (curS.symbolType) {
				case TemplateSymbol.TYPE_ARGUMENT:
					final ReportColumn colAux = curS.reportColumn;
					if (colAux != null && colAux.isHidden == false) {
						String sortIcon = null;
						if (colAux.isSortable) {
							sortIcon = colAux.drawSortButtons(ReportEngine.getSortAscToolTip(), 
									ReportEngine.getSortDescToolTip(), ReportEngine.getImagePath());
						}
						buff.append(colAux.drawColumnHeader(engine, sortIcon, request, stamp));
					}
					break;
				case TemplateSymbol.TYPE_STRING:
					buff.append(curS.value);
					break;
				case TemplateSymbol.TYPE_TDCLASS:
					// row class
					buff.append(" class=re_header ");
					break;			
				}
			}
		}
		return buff;
	}
}
