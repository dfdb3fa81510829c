/*
 * Builds HTML fragments for report data cells and headers by walking a column's pre-parsed
 * template symbols, copying literal text and replacing each placeholder. draw fills a data cell
 * from the current row of a ResultSet: a placeholder resolves to a report column, or to an ad-hoc
 * column named after it when the report has none, and that column renders the value. drawHeader
 * turns the $TDCLASS placeholder into header attributes (css class, cursor, tooltip, sort click
 * handler), choosing a "filtered" class when the search engine holds a non-blank bind value for
 * the column. drawPivot and drawSortButtons emit small standalone fragments. Any failure while
 * rendering a template is rewrapped with the template, the placeholder and the symbol being
 * processed.
 */
package ro.dalviro.utils.reportengine.db.draw;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.TemplateSymbol;
import ro.dalviro.utils.translator.ITranslator;

public class ColumnDrawer {
    /**
     * Renders one data cell from the row rs is currently positioned on; the caller moves the
     * cursor. When first is false, the $TDCLASS placeholder adds display:none, so the cell is
     * emitted hidden.
     */
    public static String draw(ReportColumn column, ResultSet rs, ReportEngine report, String scriptURL, String browsertype, String exportcsvlink, String exportpdflink, ITranslator translator, Locale l, boolean first) throws
            UTLSystemException {
        // val and sym are declared outside the try so the catch block can report the placeholder
        // and symbol that failed.
        String val = null;
        StringBuffer ret = new StringBuffer();
        Iterator it = column.getParsedColumnTemplate().iterator();
        TemplateSymbol sym = null;
        try {
            while (it.hasNext()) {
                sym = (TemplateSymbol) it.next();
                // TYPE_STRING symbols are literal template text and are copied unchanged; every
                // other symbol is a placeholder resolved below.
                if (sym.symbolType == TemplateSymbol.TYPE_STRING) {
                    ret.append(sym.value);
                    continue;
                }

                // resolve the column name placeholder
                if (sym.value.equals("$COLUMN_NAME")) {
                    val = column.columnName;
                } else {
                    val = sym.value;
                }
                String output;
                // Example: colType "n" with first false yields " class=re_row  nowrap
                // style=\"display:none\" ". Types d, t and n, or any noWrap column, get nowrap.
                if (val.equals("$TDCLASS")) {
                    output = " class=re_row ";
                    if ("d".equalsIgnoreCase(column.colType) || "t".equalsIgnoreCase(column.colType) ||
                            "n".equalsIgnoreCase(column.colType) || column.noWrap) {
                        output += " nowrap ";
                    }
                    // hide the row unless it is the first
                    if (!first) {
                        output += " style=\"display:none\" ";
                    }
                } else {
                    // Any other placeholder names a column. The report's own columns are tried
                    // first. Otherwise rs.findColumn checks that the result set has it, throwing
                    // SQLException if not, and a plain left-aligned column named after the
                    // placeholder is built so getDBColumnValue can read it.
                    ReportColumn tr = report.findColumn(val);
                    if (tr == null) {
                        try {
                            rs.findColumn(val);
                        } catch (SQLException eSQL) {
                            throw new UTLSystemException("Column not found: (" + val + ")!!! ", eSQL);
                        }
                        tr = new ReportColumn(val, val, val, false, false, false, "", null, false, false, "", "",
                                "left", null, false, false, "", true, true, true, translator, l);
                    }
                    output = tr.getDBColumnValue(rs, scriptURL, browsertype, exportcsvlink, exportpdflink, translator, l);
                }
                // A null value becomes &nbsp; so the cell always has some content.
                if (output == null) {
                    output = "&nbsp;";
                }
                ret.append(output);
            }
            return ret.toString();
        } catch (Exception e) {
            throw new UTLSystemException("\n\nReportColumn.drawColumn has thrown the exception: " + e.getClass() +
                    " with message: " + e.getMessage() +
                    ((column.getColumnTemplate().trim() != null) ? ("\nThe template is \n" + column.getColumnTemplate()) : "") +
                    ((val != null) ? ("\nThe column is: " + val) : "") +
                    ((sym != null) ? ("\nThe symbol is: " + sym.value) : ""), e);
        }
    }


    /**
     * Renders a header cell from the column's header template. isExport suppresses the cursor
     * styles, mouse handlers, tooltip and onclick, so exported headers carry only the css class.
     */
    public static String drawHeader(ReportColumn column, ReportEngine report, String toAppend, boolean isExport) throws
            UTLSystemException {
        String val = null;
        StringBuffer ret = new StringBuffer();
        Iterator it = column.getParsedColumnHeaderTemplate().iterator();
        TemplateSymbol sym = null;
        // reportID is built into the element ids and arguments passed to the client-side sort
        // functions in the onclick handler.
        String reportID = report.getReportId();
        try {
            while (it.hasNext()) {
                sym = (TemplateSymbol) it.next();
                if (sym.symbolType == TemplateSymbol.TYPE_STRING) {
                    ret.append(sym.value);
                    continue;
                }

                // resolve the column name placeholder
                if (sym.value.equals("$COLUMN_NAME")) {
                    val = column.columnName;
                } else {
                    val = sym.value;
                }

                // cell attributes: css class, cursor, tooltip and sort handlers
                if (val.equals("$TDCLASS")) {

                    ret.append("");
                    // A column counts as filtered when the search engine's bind variable for its
                    // name is a non-blank string other than "#NULL!". The value is cast to String,
                    // so a non-String value throws ClassCastException, which the catch below
                    // wraps.
                    Object subobj = report.getSearchEngine().getBindVariableValues().get(column.getColumnName());
                    if( subobj != null && !((String)(subobj)).trim().equals("") && !((String)(subobj)).equalsIgnoreCase("#NULL!")) {
                        // filtered column
                        if (column.isSortable) {
                            ret.append(" class='re_header_filtered_sortable' ");
                        } else {
                            ret.append(" class='re_header_filtered_unsortable' ");
                        }
                        if (!isExport) {
                            ret.append(" style=\"cursor:hand;\" ");
                        }
                    } else {
                        // unfiltered column
                        String cssClass = column.isSortable ? "re_header_sortable" : "re_header_unsortable";
                        ret.append(" class='" + cssClass + "' ");

                        if (!isExport && column.isSortable) {
                            ret.append(" style=\"cursor:hand;\" onmouseover=\"this.className='re_header_hover';\" ")
                                    .append("onmouseout=\"this.className='" + cssClass + "';\" ");
                        } else if (!isExport) {
                            ret.append("style=\"cursor:default;\" ");
                        }
                    }


                    String toolTip;

                    // The match is case-insensitive: "DESC" gets the descending tooltip, and every
                    // other value gets the ascending one.
                    if (column.getNextSortDirection().equalsIgnoreCase("DESC")) {
                        toolTip = ReportEngine.sortDescToolTip;
                    } else {
                        toolTip = ReportEngine.sortAscToolTip;
                    }

                    if (!isExport) {
                        // tooltip for the next sort direction
                        ret.append(" title=\"" + toolTip + "\" ");
                        // Example: reportID "R1" and column "AMT" give the sort element id
                        // "R1SORTAMT" in both the replace and the toggle branches.
                        if (column.isSortable) {
                            // allow sorting
                            ret
                                    .append(" onclick=\"")
                                    // if ctrl is not pressed, we replace the entire sort order.
                                    .append("if( !window.event.ctrlKey ) ")
                                    .append("{ sortColumn( sortColumnsNames, '" + reportID + "SORT" + column.columnName + "' ); assignOrderByOrder( '" + reportID + "', '" + column.columnName + "', sortColumnsOrder ); execSorter( '" + reportID + "' ); } ")
                                    // else we add the current column to order rule.
                                    .append("else { toggleSortColumn( '" + reportID + "SORT" + column.columnName + "' ); assignOrderByToggleOrder( '" + reportID + "', '" + column.columnName + "' ); execSorter( '" + reportID + "' ); }\" ");
                        }
                    }
                }
                // otherwise show the description that was given
                else {
                    // Every placeholder other than $TDCLASS becomes the label: sortable columns
                    // take the caller's toAppend markup, and the rest take their display name.
                    if (column.isSortable) {
                        ret.append(toAppend);
                    } else {
                        ret.append(column.getDisplayName());
                    }
                }
            }
            return ret.toString();
        } catch (Exception e) {
            throw new UTLSystemException("\n\nReportColumn.drawColumn has thrown the exception: " + e.getClass() +
                    " with message: " + e.getMessage() +
                    ((column.getColumnTemplate().trim() != null) ? ("\nThe template is \n" + column.getColumnTemplate()) : "") +
                    ((val != null) ? ("\nThe column is: " + val) : "") +
                    ((sym != null) ? ("\nThe symbol is: " + sym.value) : ""), e);
        }
    }

    /**
     * Wraps already-rendered content in a td. column.align is inserted raw into the tag, so it
     * must be a valid attribute fragment or empty.
     */
    public static String drawPivot(ReportColumn column, String s) {
        return "<td class=re_row " + column.align + ">" + s + "</td>";
    }

    /**
     * The tooltip matches the next sort direction exactly ("ASC" or "DESC", case-sensitive); any
     * other value adds no title. The arrow follows the current direction: "ASC" gives asc.gif, any
     * other non-null value gives desc.gif, and null gives no image. imagesPath is concatenated
     * directly, e.g. "img/" yields "img/asc.gif", so it needs its trailing separator.
     */
    public static String drawSortButtons(ReportColumn column, String ascToolTip, String descToolTip, String imagesPath) {
        StringBuffer _ret = new StringBuffer();

        final String sort = column.getNextSortDirection();
        String toolTip = null;

        // get the tool tip
        if ( "ASC".equals( sort )) {
            toolTip = ascToolTip;
        } else
        if ( "DESC".equals( sort )) {
            toolTip = descToolTip;
        }

        _ret.append("<a ");

        // show tool tip
        if (toolTip != null) {
            _ret.append("title='" + toolTip + "' ");
        }

        _ret.append(" class=re_headertxt");
        _ret.append(">").append(column.getDisplayName());

        if (column.getCurrentSortDirection() != null) {
            if( "ASC".equals( column.getCurrentSortDirection())) {
                _ret.append("<img align=\"absmiddle\" border=0 src=\"" + imagesPath + "asc.gif\" >");
            } else {
                _ret.append("<img align=\"absmiddle\" border=0 src=\"" + imagesPath + "desc.gif\" >");
            }
        }
        _ret.append("</a>");

        return _ret.toString();
    }
}
