package ro.dalviro.utils.reportengine.data.draw;

import java.util.Iterator;
import java.util.Locale;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.TemplateSymbol;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Renders report column cells, headers, pivot cells and sort links as HTML fragments built from
 * the column's parsed templates.
 */
@SuppressWarnings("unchecked")
public class ColumnDrawer {

	/**
	 * Returns the html code corresponding to the display of a certain column's values.
	 * 
	 * @param rs				The object containing the column's data
	 * @param owner				The schema name corresponding to the column
	 * @param tableName			The table name corresponding to the column
	 * @param columnKey			The key of the column.
	 * @param format			The column's value format
	 * @param translator		The translator for the table/column (might be <code>null</code>) 
	 * @param locale			The translation language (might be <code>null</code>) 
	 * @return					Returns the afferent html for the column
	 * @throws 					UTLSystemException
	 */
	public static String draw( ReportColumn column,
							Object rs,
							ReportEngine rEngine,
							String owner,
							String tableName,
							String columnKey,
							String format,
							ITranslator translator,
							Locale locale,
							boolean isVisible)

		throws UTLSystemException

	{
		String itemToDisplay = null;
		
		StringBuffer column_txt = new StringBuffer();

		Iterator column_it = column.getParsedColumnTemplate().iterator();

		TemplateSymbol tp = null;

		try
		{
			// Symbols are emitted in template order. Type 1 symbols are literal text copied
			// unchanged, and any other type is a variable resolved below.
			while( column_it.hasNext() )
			{
				tp = (TemplateSymbol)column_it.next();

				if( tp.symbolType == TemplateSymbol.TYPE_STRING )
				{
					column_txt.append( tp.value );
				}
				else // it is a variable
				{
					// "$COLUMN_NAME" stands for this column's own name. Any other variable except
					// "$TDCLASS" is looked up as a column in the engine.
					if( tp.value.equals("$COLUMN_NAME") ) itemToDisplay = column.columnName;
					else itemToDisplay = tp.value;

					String column_value = null;

					// "$TDCLASS" expands to attributes for the cell tag rather than to a value.
					// The id joins the report id and the column name, so ids are unique only when
					// column names are.
					if( itemToDisplay.equals("$TDCLASS") == true )
					{
						String doubleTag = " id='" + rEngine.getReportId() + column.getColumnName() + "' class=re_row ";

						// Columns of type d, t or n (case-insensitive), or flagged noWrap, never
						// wrap.
						if( "d".equalsIgnoreCase( column.colType ) ||
							"t".equalsIgnoreCase( column.colType ) ||
							"n".equalsIgnoreCase( column.colType ) ||
							column.noWrap == true )
						{
							doubleTag += " nowrap='true' ";
						}
						
						// Hidden columns are still rendered, only styled invisible, so every row
						// keeps the same cell count.
						if( isVisible == false )
						{
							// hidden
							doubleTag += " style=\"display:none\" ";
						}
						
						column_value = doubleTag;
					}
					else // it is a real correct column name
					{
						// the column is retrieved from the report table columns list;
						ReportColumn cCol = rEngine.findColumn( itemToDisplay );

						// not a report column: use a default column definition named after the item
						if( cCol == null )
						{
							cCol = new ReportColumn(itemToDisplay, itemToDisplay, itemToDisplay, false, false, false, "", null,
										false, false, "", "", "left", null, false, false, "", true, true, true, "", "",
										translator, locale);
						}
						
						column_value = cCol.getDBColumnValue(rs, 
										owner, 
										tableName, 
										columnKey, 
										format, 
										translator,
										locale);
					}

					// A null value becomes a non-breaking space, so the cell is never empty.
					if( column_value == null )
						column_value = "&nbsp;";

					column_txt.append( column_value );
				}
			}

			return column_txt.toString();
		}
		catch( Exception e )
		{
			// Any failure here, such as a symbol with a null value, is wrapped with the template,
			// item and symbol current at that moment, to locate the bad entry.
			throw new UTLSystemException(
				"\n\nReportColumn.drawColumn has thrown the exception: " + e.getClass() + " with message: " + e.getMessage() +
				( column.getColumnTemplate().trim() != null ? "\nThe template is \n" + column.getColumnTemplate() : "" ) +
				( itemToDisplay != null ? "\nThe column is: " + itemToDisplay : "" ) +
				( tp != null ? "\nThe symbol is: " + tp.value : "" ), e );
		}

	}

	/**
	 * Returns the html code corresponding to the display of a certain column's header.
	 * 
	 * @param column			The current <code>ReportColumn</code>
	 * @param rEngine			The report engine
	 * @param header			The header text displayed for sortable columns
	 * @param xlsExport			When <code>true</code>, no interactive attributes are generated
	 * @return					Returns the afferent html for the column header
	 * @throws 					UTLSystemException
	 */
	public static String drawHeader(ReportColumn column,
								ReportEngine rEngine,
								String header,
								boolean xlsExport)
	
			throws UTLSystemException

	{
		String itemToDisplay = null;
		
		StringBuffer column_txt = new StringBuffer();

		Iterator column_it = column.getParsedColumnHeaderTemplate().iterator();

		TemplateSymbol tp = null;

		String lReportId = rEngine.getReportId();
		try
		{
			while( column_it.hasNext() )
			{
				tp = (TemplateSymbol)column_it.next();

				if( tp.symbolType == TemplateSymbol.TYPE_STRING )
				{
					column_txt.append( tp.value );
				}
				else // it is a variable
				{
					if( tp.value.equals("$COLUMN_NAME") ) itemToDisplay = column.columnName;
					else itemToDisplay = tp.value;

					if( itemToDisplay.equals("$TDCLASS") == true )
					{
						String headerTag = "";
						// A column counts as filtered when its bind value is non-blank and not
						// "#NULL!". Bind values are cast to String, so any other type throws and
						// is wrapped below.
						Object bindVal = rEngine.getSearchEngine().getBindVariableValues().get(column.getColumnName());
						if (bindVal != null && !((String)bindVal).trim().equals("") && !((String)bindVal).equalsIgnoreCase("#NULL!"))
						{
							if(column.isSortable)
							{
								headerTag += " class='re_header_filtered_sortable' ";
							}
							else
							{
								headerTag += " class='re_header_filtered_unsortable' ";
							}
							// Filtered headers get the hand cursor even when not sortable.
							if ( !xlsExport )
								headerTag += " style=\"cursor:hand;\" ";
						}
						else
						{
							String className = "re_header_unsortable";
							if(column.isSortable)
							{
								className = "re_header_sortable";
							}
							headerTag += " class='" + className + "' ";
							// On hover the class becomes re_header_hover, and mouseout restores
							// className. That is why the original class name is kept in a
							// variable.
							if ( !xlsExport && column.isSortable )
							{
								headerTag += " style=\"cursor:hand;\"";
								headerTag += " onmouseover=\"this.className='re_header_hover';\" ";
								headerTag += "onmouseout=\"this.className='" + className + "';\" ";
							}
							else
								headerTag += "style=\"cursor:default;\" ";
						}

						// The tooltip follows the next sort direction: DESC gives the descending
						// text, anything else the ascending one. A null direction throws.
						String defaultTitle = ReportEngine.sortAscToolTip;
						if( column.getNextSortDirection().equalsIgnoreCase( "DESC" ))
						{
							defaultTitle = ReportEngine.sortDescToolTip;
						}
						if (!xlsExport)
						{
							headerTag += " title=\"" + defaultTitle + "\" ";
							if(column.isSortable)
							{
								// A plain click goes through sortColumn and assignOrderByOrder, a
								// Ctrl+click through toggleSortColumn and
								// assignOrderByToggleOrder. Both end in execSorter for this
								// report, and the sort element id is report id + "SORT" + column
								// name.
								headerTag += " onclick=\"if( !window.event.ctrlKey ) { sortColumn( sortColumnsNames, '" + 
									lReportId + "SORT" + column.columnName + 
									"' ); assignOrderByOrder( '" + lReportId + "', '" + column.columnName + "', sortColumnsOrder ); execSorter( '" + lReportId +"' ); } " +
									"else { toggleSortColumn( '" + lReportId + "SORT" + column.columnName + 
									"' ); assignOrderByToggleOrder( '" + lReportId + "', '" + column.columnName + "' ); execSorter( '" + lReportId + "' ); }\" ";
							}
						}
						
						column_txt.append(headerTag);
					}
					else
					{
						// Any other header variable prints the supplied header for sortable
						// columns and the display name otherwise.
						if(column.isSortable)
						{
							column_txt.append(header);
						}
						else
							column_txt.append(column.getDisplayName());
					}

					
				}
			}
			return column_txt.toString();
		}
		catch( Exception e )
		{
			throw new UTLSystemException(
				"\n\nReportColumn.drawColumn has thrown the exception: " + e.getClass() + " with message: " + e.getMessage() +
				( column.getColumnTemplate().trim() != null ? "\nThe template is \n" + column.getColumnTemplate() : "" ) +
				( itemToDisplay != null ? "\nThe column is: " + itemToDisplay : "" ) +
				( tp != null ? "\nThe symbol is: " + tp.value : "" ), e );
		}

	}


	/**
	 * Returns the html code corresponding to a row header display, when the table is pivoted.
	 * 
	 * @param column				The current <code>ReportColumn</code>.
	 * @param txt					The text to display.
	 * @return						The table header code.
	 */
	public static String drawPivot(ReportColumn column,
								String txt)
	{
		// column.align is placed verbatim inside the tag, so it must be a complete attribute
		// string or empty.
		return "<td class=re_row " + column.align + ">" + txt + "</td>";
	}

	/**
	 * Returns the html code corresponding to a column's sorting ascending/descending buttons.
	 */
	public static String drawSortButtons(ReportColumn column,
										String sortTitle_AscOrder,
										String sortTitle_DescOrder,
										String iconsPath)
	{
		StringBuffer column_txt = new StringBuffer();
		
		String nextSortDirection = column.getNextSortDirection();
		
	    String defaultTitle = null;
		// The comparison here is case-sensitive. Any value other than "ASC" or "DESC" leaves
		// defaultTitle null.
		if("ASC".equals(nextSortDirection))
		{
			defaultTitle = sortTitle_AscOrder;
		}
		else if("DESC".equals(nextSortDirection))
		{
			defaultTitle = sortTitle_DescOrder;

		}
		column_txt.append("<a ");
        if( sortTitle_AscOrder != null )
        {
            column_txt.append("title='" + defaultTitle + "' ");
        }
        column_txt.append(" class=re_headertxt").append(">").append(column.getDisplayName());
		// ASC shows asc.gif and any other non-null direction shows desc.gif. Unsorted columns get
		// no icon. iconsPath is prefixed directly, so it must end with a separator.
		if(column.getCurrentSortDirection()!=null)
		{

				if("ASC".equals(column.getCurrentSortDirection()))
				{
					column_txt.append("<img align=\"absmiddle\" border=0 src=\"" + iconsPath + "asc.gif\" >");
				}
				else
				{
					column_txt.append("<img align=\"absmiddle\" border=0 src=\"" + iconsPath + "desc.gif\" >");
				}
		}

		column_txt.append("</a>");
		return column_txt.toString();
	}
}
