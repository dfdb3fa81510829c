/*
 * Builds an Excel (HSSF) export of a report and returns it as an in-memory byte stream. draw runs
 * the main query and, when aggregates are shown, the aggregate and filtered-aggregate queries. It
 * then writes the blank, date, title and filter rows and passes the result sets, the workbook and
 * the next free row index to drawData. drawData adds column headings, one row per record up to the
 * export limit, an aggregate label row and aggregate value rows, then serialises the workbook. A
 * failed query is logged and replaced by an empty one, and the engine's error flags tell drawData
 * which aggregate rows to skip or mark.
 */
package ro.dalviro.utils.reportengine.db.draw;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.TemplateSymbol;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.Interpreters;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * Object used for drawing the xls file version
 * of the reports.
 * <br>Encapsulates all the drawing functionality.
 *
 */

public class XlsDrawer {

    /**
     * Creates a byte array output stream containing an XLS report.
     * Returns null if there is no engine or no report id.
     * Query errors are logged and signalled through the engine's error switches.
     *
     * @param engine The ReportEngine object. 
     * @param connection the associated connection object.
     *
     * @return the stream holding the written workbook, or null when nothing could be drawn
     *
     * @throws UTLSystemException for any unexpected exception
     */

    public static OutputStream draw(ReportEngine engine, Connection connection) throws UTLSystemException
    {
        // Both early exits return null before any statement is prepared, so nothing needs closing
        // on these paths.
        if (engine == null)
          return null;

        if (engine.getReportId() == null) {
            return null;
        }

        SearchEngine se = engine.getSearchEngine();

        // Only pstmt is always prepared, with 1 and the engine's total count as its range bounds.
        // The aggregate statement is prepared only when aggregates are displayed. The filtered one
        // also needs at least one active filter, so both can still be null in the finally block.
        PreparedStatement pstmt = null;
        PreparedStatement aPstmt = null;
        PreparedStatement aPstmtFiltered = null;

        /*
         * Get PreparedStatements
         */
        pstmt = se.getPreparedStatement(connection, 1, engine.getTotalCount(connection), engine.getTranslator(), engine.getLocale());
        if (engine.getDisplayAggregates()) {
           aPstmt = se.getPreparedStatementAggregates(connection, engine.getTranslator(), engine.getLocale());
           if (engine.getLastFiltersNumber() > 0)
              aPstmtFiltered = se.getPreparedStatementAggregatesFiltered(connection, engine.getTranslator(), engine.getLocale());
        }

        // The result sets start null and are opened in the same order as the statements, main
        // query first.
        ResultSet rs = null;
        ResultSet aRs = null;
        ResultSet aRsFiltered = null;

        // The outer try makes sure the finally block runs on every exit, including the normal
        // return of drawData's stream.
        try {
        // This inner try handles only SQL failures of the main query. The three queries set
        // last-query types 0, 1 and 2 before they run, and each success is logged at INFO with
        // explainLastStatement's description.
        try {
           // normal query
           se.setLastQueryType((byte) 0);
           //Execute the query and log the time
                rs = engine.executeQueryAndLogTime(pstmt, se);

           // The flag is cleared on success. The aggregate branch below and drawData both read it
           // to decide whether any aggregate rows are drawn.
           engine.setIsQueryError(false);       
           Log.getInstance().log(Log.INFO, "\n" + se.explainLastStatement(null, false, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()) + "\n");
        }
        catch (SQLException sqle) {
            try {
                // The exception is thrown and caught at once, so its message, built by
                // explainLastStatement with the SQL error, is logged at SEVERE and never leaves
                // the method.
                throw new UTLSystemException(se.explainLastStatement(sqle,true, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
            }catch (UTLSystemException e) {
                Log.getInstance().log(Log.SEVERE,e.getMessage());
                // The query is replaced by a SELECT over the paged search engine's system table
                // with a WHERE that is never true. rs is then a valid empty result set, so
                // drawData writes headings but no data rows.
                IPagedSearchEngine pse = DBFactory.getPagedSearchEngine();
                //Empty ResultSet
                pstmt = connection.prepareStatement(" SELECT * FROM ( " + pse.getSystemTable() + " ) WHERE ( 1=0 ) ");
                rs = engine.executeQueryAndLogTime(pstmt, se);

                // This is set only after the empty query has run, and it stops the aggregate
                // queries and rows.
                engine.setIsQueryError(true);       
            }
        }

        // Row layout, traced with date and title both on: rows 0 and 1 are blank, the date is on
        // row 2, row 3 is empty, the title is on row 4 and row 5 is empty. The filter text then
        // starts on row 6 with nextRow at 7. With neither option, the filter text starts on row 3.
        int nextRow = 0;

        // create a new workbook
        HSSFWorkbook wb = new HSSFWorkbook();

        // create a new sheet
        HSSFSheet s = wb.createSheet(Utils.escapeCsvTitle(Utils.stringUngroup(StringUtils.computeFromHtmlToTextString(engine.getTableTitle()))));

        // create 2 for the title
        HSSFRow rowTitle;
        HSSFCell cellTitle;

        // Two empty rows open the sheet; rowTitle is overwritten and reused only as a holder
        // below.
        rowTitle = s.createRow(nextRow++);
        rowTitle = s.createRow(nextRow++);

        // display date if checkbox date was selected
        if (engine.getDateInExportCSV()) {
           Date localDate = new Date();
           // The date is written as text already formatted with ReportEngine.dateFormat, so the
           // cell holds a string rather than a date value.
           String dateString = new SimpleDateFormat(ReportEngine.dateFormat).format(localDate);

            rowTitle = s.createRow(nextRow++);
            // The date goes in column 1, not column 0.
            cellTitle = rowTitle.createCell((short)1);
            cellTitle.setEncoding(HSSFCell.ENCODING_UTF_16);
            HSSFCellStyle styleTitle = wb.createCellStyle();
            styleTitle.setDataFormat(wb.createDataFormat().getFormat(ReportEngine.dateFormat));
            cellTitle.setCellStyle(styleTitle);
            cellTitle.setCellValue(dateString);
        } 

        if (null != engine.getTableTitle() && engine.getTableTitle().length() > 0 && engine.getTitleInExportCSV()) {
            // One row is skipped before the title.
            nextRow++;
            rowTitle = s.createRow(nextRow++);
            cellTitle = rowTitle.createCell((short)0);
            cellTitle.setEncoding(HSSFCell.ENCODING_UTF_16);
            // Counts the columns that will actually be exported (not hidden and printable) so the
            // merged title spans exactly the table's width. For example, 5 report columns with one
            // hidden give col 4 and a region over columns 0 to 3.
            int col=0;
             for (int i=0; i<engine.getReportColumns().size(); i++)
             {
                 ReportColumn aColumn = (ReportColumn)engine.getReportColumns().get(i);
                 if (!aColumn.isHidden && aColumn.printableCSV)
                       col++;
             }
            // nextRow-1 is the title row just created, because nextRow was already advanced past
            // it.
            s.addMergedRegion(new Region(nextRow-1,(short)0,nextRow-1,(short)(col-1)));

            HSSFCellStyle style = wb.createCellStyle();
            HSSFFont titleFont = wb.createFont();
            // extra bold
            titleFont.setBoldweight((short)800);
            style.setFont(titleFont);
            // Centring applies across the whole merged region, so the title sits over the middle
            // of the exported columns.
            style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            cellTitle.setCellStyle(style);
            cellTitle.setCellValue(StringUtils.computeFromHtmlToTextString(engine.getTableTitle()));
        }

        // put the filters on the following row
        nextRow++;
        // The filter block is preceded by one blank row, and its text starts in cell 1.
        rowTitle = s.createRow(nextRow++);
        HSSFCell cell = rowTitle.createCell((short)1);
        cell.setEncoding(HSSFCell.ENCODING_UTF_16);
        // getExplainedCSVFilter gets the cell, the sheet and the next row index. Its return value
        // replaces nextRow, so later rows start after whatever it wrote.
        nextRow = engine.getExplainedCSVFilter(cell, s, nextRow );

        //  create 1 row for space between search conditions and collumns
        nextRow++;
        // createRow here does not advance nextRow, so drawData creates its first row at this same
        // index.
        rowTitle = s.createRow((short)nextRow);

        /** Aggregate query **/
        if (engine.getDisplayAggregates() && !engine.getIsQueryError() && engine.getIsData())
        {
            /*
             * Execute the aggregate query
            */
           se.setLastQueryType((byte) 1);
           // The aggregate query runs only when the main query succeeded and the engine reports
           // data. drawData reads one row from aRs for the aggregate values.
           try {
                 aRs = engine.executeQueryAndLogTime(aPstmt, se);

              // A success clears the flag, which drawData reads before drawing the unfiltered
              // aggregate row.
              engine.setIsAggregateQueryError(false);
              Log.getInstance().log(Log.INFO, "\n" + se.explainLastStatement(null, false, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()) + "\n");
           }
           catch (SQLException sqle) {
              // Recovery works as for the main query: log, substitute an empty result set and set
              // the aggregate error flag. drawData then shows an invalid-query message instead of
              // values.
              try {
                throw new UTLSystemException(se.explainLastStatement(sqle,true, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
              }catch (UTLSystemException e) {
                 Log.getInstance().log(Log.SEVERE,e.getMessage());
                 IPagedSearchEngine pse = DBFactory.getPagedSearchEngine();
                 //Empty ResultSet
                 aPstmt = connection.prepareStatement(" SELECT * FROM ( " + pse.getSystemTable() + " ) WHERE ( 1=0 ) ");
                 aRs = engine.executeQueryAndLogTime(aPstmt, se);

                 engine.setIsAggregateQueryError(true);
               }
           }

           // A failure here is handled apart from the plain aggregate query, so one aggregate row
           // can still be drawn when the other query fails.
           try {
              // Runs only when filters exist, because aPstmtFiltered is prepared only in that case.
              if (engine.getLastFiltersNumber() > 0)
              {
                 /*
                  * Execute the aggregate with filters query
                  */
                 se.setLastQueryType((byte) 2);

                     aRsFiltered = engine.executeQueryAndLogTime(aPstmtFiltered, se);
                  

                 // The filtered flag is cleared only when this query actually ran.
                 engine.setIsAggregateFilteredQueryError(false);
                 Log.getInstance().log(Log.INFO, "\n" + se.explainLastStatement(null, false, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()) + "\n");
              }
           }
           catch (SQLException sqle) {
              try {
                throw new UTLSystemException(se.explainLastStatement(sqle,true, engine.getDisplayAggregates(), engine.getTableTitle(), engine.getTranslator(), engine.getLocale()));
              }catch (UTLSystemException e) {
                 Log.getInstance().log(Log.SEVERE,e.getMessage());
                 IPagedSearchEngine pse = DBFactory.getPagedSearchEngine();
                 //Empty ResultSet
                 aPstmtFiltered = connection.prepareStatement(" SELECT * FROM ( " + pse.getSystemTable() + " ) WHERE ( 1=0 ) ");
                 aRsFiltered = engine.executeQueryAndLogTime(aPstmtFiltered, se);

                 // With this flag set, drawData creates the filtered row but leaves it empty.
                 engine.setIsAggregateFilteredQueryError(true);
               }
           }
       }

       // draw the data by i/o streams
       return drawData(engine, rs, aRs, aRsFiltered, wb, nextRow);
        }
        catch (Exception e) {
            // Any other exception, including one raised while preparing or running the empty
            // fallback query, is logged and rethrown wrapped, with "drawCSV" as its message.
            Log.getInstance().log(Log.SEVERE, "drawCSV", e);
            throw new UTLSystemException("drawCSV", e);
        }
        finally {
            // Result sets and statements are closed in two separate try blocks, so a failure in
            // the first group still lets the second run. Within a group, an exception stops the
            // remaining closes and is only logged.
            try {
                rs.close();
                aRs.close();
                aRsFiltered.close();
            }
            catch (Exception e) {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
            try {
                pstmt.close();
                aPstmt.close();
                aPstmtFiltered.close();
            }
            catch (Exception e) {
                Log.getInstance().log(Log.SEVERE, e.getMessage());
            }
        }
    }

    /**
     * Help method for drawing data.
     *
     * @param engine The ReportEngine object for this report.
     * @param rs the ResultSet for data.
     * @param aRs the ResultSet for aggregates.
     * @param aRsFiltered the ResultSet for filtered aggregates.
     * @param wb the HSSFWorkbook for the new document
     * @param p the new row number
     */
    private static OutputStream drawData(ReportEngine engine, ResultSet rs, ResultSet aRs, ResultSet aRsFiltered, HSSFWorkbook wb, int p) throws Exception
    {
       // Counts written data rows against ReportEngine.getExportCSVLimit().
       long rowNumber = 0;

       StringBuffer stringBuffer = new StringBuffer();

       // Sheet 0 is the only sheet draw creates.
       HSSFSheet s = wb.getSheetAt(0);

       //if we want column headings
       if ("true".equalsIgnoreCase( ReportEngine.getCsvColumnHeader()))
       {

          // p starts at the index draw passed in, and every row created below advances it by one.
          HSSFRow rowTitle = s.createRow((short)p++); // create 1 row for headings
          HSSFCell cellTitle;
          // col advances only for exported columns, so hidden or non-printable columns leave no
          // gaps. The headings therefore line up with the data cells written below in the same
          // column order.
          long col = 0;
       HSSFCellStyle style = wb.createCellStyle();
       style.setBorderTop(HSSFCellStyle.BORDER_THIN);
       style.setBorderRight(HSSFCellStyle.BORDER_THIN);
       style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
       // The heading fill uses the GREY_40_PERCENT palette slot, which is recoloured at the end of
       // this method.
       style.setFillForegroundColor(HSSFColor.GREY_40_PERCENT.index);
       style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
       style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
       // extra bold font
          HSSFFont font = wb.createFont();
       font.setBoldweight((short)800);
       style.setFont(font);

          for(ReportColumn rc : (Vector<ReportColumn>) engine.getReportColumns())
          {
             if (!rc.isHidden && rc.printableCSV)
             {
                    cellTitle = rowTitle.createCell((short)col++);
                cellTitle.setEncoding(HSSFCell.ENCODING_UTF_16);

                    cellTitle.setCellValue(StringUtils.computeFromHtmlToTextString(rc.getDisplayName()));
                    cellTitle.setCellStyle(style);
             }
             }
    } // End of if

          HSSFCellStyle strStyle = wb.createCellStyle();
       strStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
       strStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
       strStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       strStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

       HSSFCellStyle dateStyle = wb.createCellStyle();
        // Both the date and the number format are looked up once through the translator and kept
        // in static ReportEngine fields, so later exports reuse them. The last argument to
        // parseKeySafe is the fallback pattern.
        if (ReportEngine.dateFormat == null)
            ReportEngine.dateFormat = (String)KeyUtils.parseKeySafe("common.formatting.dateFormat", engine.getTranslator(), engine.getLocale(), "dd/MM/yyyy");
          dateStyle.setDataFormat(wb.createDataFormat().getFormat(ReportEngine.dateFormat));
       // sdf turns SQL dates into the text written to date cells.
       SimpleDateFormat sdf = new SimpleDateFormat(ReportEngine.dateFormat);
       dateStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
       dateStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
       dateStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       dateStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

       HSSFCellStyle timeStyle = wb.createCellStyle();
       timeStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
       timeStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
       timeStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       timeStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

       HSSFCellStyle numberStyle = wb.createCellStyle();
        if (ReportEngine.numberFormat == null)
            ReportEngine.numberFormat = (String)KeyUtils.parseKeySafe("common.formatting.floatFormat.2", engine.getTranslator(), engine.getLocale(), "#,##0.00");
          // getBuiltinFormat looks the pattern up among HSSF's built-in formats, whereas the date
          // style creates its format through the workbook.
          numberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(ReportEngine.numberFormat));
       numberStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
       numberStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
       numberStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       numberStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
       numberStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

       // The red fill marks date cells whose value could not be read as a date.
       HSSFCellStyle invalidDateStyle = wb.createCellStyle();
       invalidDateStyle.setFillForegroundColor(HSSFColor.RED.index);
       invalidDateStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
       invalidDateStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
       invalidDateStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
       invalidDateStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       invalidDateStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

        // For each row
        while (rs.next() && rowNumber < ReportEngine.getExportCSVLimit() )
        {
           // The loop tests rs.next() before the limit. When the limit is reached, the cursor
           // still moves one row further, and that row is not written.
           HSSFRow row = s.createRow((short)p++);
           HSSFCell cellProperty;

           // col restarts at 0 for each record and advances only for exported columns, matching
           // the heading row.
           long col = 0;
           StringBuffer sb = new StringBuffer();
           try{
              // For each column
              for (ReportColumn aColumn : (Vector<ReportColumn>) engine.getReportColumns()){
                 if (!aColumn.isHidden && aColumn.printableCSV)
                    {
                       // Column types are compared case-insensitively. A column whose type is none
                       // of s, d, n or t gets an empty, unstyled cell.
                       cellProperty = row.createCell((short)col++);
                       cellProperty.setEncoding(HSSFCell.ENCODING_UTF_16);

                       if (aColumn.colType.equalsIgnoreCase("s"))
                       {
                          // String values are read as raw bytes, passed through Utils.charGroup,
                          // and then turned from HTML into plain text.
                          String columnValue = Utils.charGroup(rs.getBytes(aColumn.getColumnName()));

                      cellProperty.setCellStyle(strStyle);
                          cellProperty.setCellValue(StringUtils.computeFromHtmlToTextString(columnValue));
                       }
                       else if (aColumn.colType.equalsIgnoreCase("d"))
                       {
                          java.sql.Date columnValue = null;
                          try {
                         // A null date gives an empty string. If getDate throws, the raw string
                         // value is written in the red invalid-date style instead.
                         columnValue = rs.getDate(aColumn.getColumnName());
                         cellProperty.setCellStyle(dateStyle);
                         cellProperty.setCellValue(columnValue != null ? sdf.format(columnValue) : "");
                          }
                          catch (SQLException ex) {
                          String columnStringValue = rs.getString(aColumn.getColumnName());
                         cellProperty.setCellStyle(invalidDateStyle);
                         cellProperty.setCellValue(columnStringValue);
                           }
                       }
                 else if (aColumn.colType.equalsIgnoreCase("n"))
                          {
                          BigDecimal numericValue = rs.getBigDecimal(aColumn.getColumnName());
                      // columnValue serves only as the null test for the numeric value.
                      String columnValue = numericValue != null ? numericValue.toString() : null;
                      cellProperty.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                      cellProperty.setCellStyle(numberStyle);
                          // stored as a number, so the number format applies; SQL NULL stays blank
                          if (columnValue != null) cellProperty.setCellValue(numericValue.doubleValue());
                          }
                       else if (aColumn.colType.equalsIgnoreCase("t"))
                       {
                          // JDBC getLong returns 0 for SQL NULL, so a null time is passed to the
                          // interpreter as 0 along with the column's format.
                          String columnValue = Interpreters.interpretTimeValue(new Long(rs.getLong(aColumn.getColumnName())), aColumn.format);
                      cellProperty.setCellType(HSSFCell.CELL_TYPE_STRING);
                      cellProperty.setCellStyle(timeStyle);
                          cellProperty.setCellValue(columnValue);
                       }
                    } // If hidden
              } // For all columns
              sb.append("\n");
              // Only rows whose columns were all written count toward the export limit.
              rowNumber++;
            stringBuffer.append(sb);
      } // try
           catch ( Error er)
           {
              // An Error while writing a row prints its stack trace and makes drawData return
              // null, and draw passes that null on.
              er.printStackTrace();
              return null;
           }
    }

     // The palette is workbook-wide, so redefining GREY_40_PERCENT and GREY_25_PERCENT here still recolours the
     // heading and aggregate cells styled earlier. Each becomes a light grey with equal RGB parts:
     // 220 for headings, 240 for the aggregate label row.
     HSSFPalette palette = wb.getCustomPalette();
     palette.setColorAtIndex(HSSFColor.GREY_40_PERCENT.index, (byte)220, (byte)220, (byte)220);
     palette.setColorAtIndex(HSSFColor.GREY_25_PERCENT.index, (byte)240, (byte)240, (byte)240);

     // This uses the same condition as the aggregate queries in draw, so aRs is read here only
     // when that query was executed.
     if (engine.getDisplayAggregates() && !engine.getIsQueryError() && engine.getIsData())
     {
          // create 1 for aggregate data
          HSSFRow rowAggregate = s.createRow((short)p++);
          HSSFCell cellAggregate;
          long col = 0;
          // exist turns 1 at the first column that shows an aggregate. Until then, count tallies
          // the visible columns without one. For example, visible argument columns [none, none,
          // sum] give count 2.
          int exist=0;
          // empty cells before the first aggregate
          int count = 0;

       HSSFCellStyle style = wb.createCellStyle();
       style.setBorderTop(HSSFCellStyle.BORDER_THIN);
       style.setBorderRight(HSSFCellStyle.BORDER_THIN);
       style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
       style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
       style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
       style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
       style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
       // normal-weight font
          HSSFFont font = wb.createFont();
       font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
       style.setFont(font);

          // Only TYPE_ARGUMENT symbols carry a report column. Other symbols add no cell.
          for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate())
          {
                 if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT)
                 {
                       ReportColumn rc = ts.reportColumn;
                       // Each visible, printable argument gets one label cell, holding either its
                       // aggregate label or an empty string.
                       if (!rc.isHidden && rc.printableCSV){
                cellAggregate = rowAggregate.createCell((short)col++);
                cellAggregate.setEncoding(HSSFCell.ENCODING_UTF_16);
                cellAggregate.setCellStyle(style);
                if (rc.aggregateDisplay) {
                   cellAggregate.setCellValue(StringUtils.computeFromHtmlToTextString(rc.aggregateLabel));
                   exist=1;
                } else {
                   cellAggregate.setCellValue("");
                   if(exist==0)
                      count++;
                }
                         }
                 }
          }
          // a and d count every argument symbol, visible or not. b and h count only visible ones
          // and give the cell index. c and g count the non-aggregate cells that are not merged.
          int a=0;
          int b = 0;
          HSSFRow filteredAggregateRow;
          long c = 0;
          long d = 0;

          // identificam filtrele selectate
          if (engine.getLastFiltersNumber() > 0)
          {
             // The label text for the filtered row, with "Filtered records:" as the fallback.
             String message = (String)KeyUtils.parseKeySafe("reportEngine.filterAggregate", engine.getTranslator(), engine.getLocale(), "Filtered records:");

             filteredAggregateRow = s.createRow((short)p++);
             // The filtered row is created even when its query failed or returned no row, and in
             // that case it stays empty.
             if (!engine.getIsAggregateFilteredQueryError() && aRsFiltered.next())
             {
                for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate())
                {
                   if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT)
                   {
                      a++;
                      ReportColumn rc = ts.reportColumn;
                      if (!rc.isHidden && rc.printableCSV)
                      {
                         b++;
                         cellAggregate= filteredAggregateRow.createCell((short)(b-1));
                         cellAggregate.setEncoding(HSSFCell.ENCODING_UTF_16);
                         cellAggregate.setCellStyle(numberStyle);
                         if (rc.aggregateDisplay) {
                            cellAggregate.setCellValue(StringUtils.computeFromHtmlToTextString(Utils.charGroup(rc.getDBColumnValueCSVBytes(aRsFiltered, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale()))));
                         }
                         else
                         {
                            // With count 2, the first argument symbol (a is 1) at b 1 merges
                            // columns 0 to b-2+count = 1 and puts the message in cell 0. The next
                            // non-aggregate cell makes c 1, and since 1 > count-1 is false it gets
                            // no value. The message appears only when the first argument symbol is
                            // itself visible.
                            if (a == 1 && count > 0)
                            {
                               // merge the cells holding the message
                               s.addMergedRegion(new Region(p-1,(short)(b-1),p-1,(short)(b-2+count)));
                               cellAggregate.setCellValue(StringUtils.computeFromHtmlToTextString(message));
                            }
                            else
                            {
                               c++;
                               if (c > count-1)
                                  cellAggregate.setCellValue("");
                            }
                         } // else of if (rc.aggregateDisplay) {
                      } // if (!rc.isHidden && rc.printableCSV
                   } // if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT)
                } // end for
             } // end if (!engine.getIsAggregateFilteredQueryError() && aRsFiltered.next())
          } // end if (engine.getLastFiltersNumber() > 0)

             // The unfiltered aggregate row always comes last, after the filtered row when filters
             // exist.
             HSSFRow rowAggregateTemp = s.createRow((short)p++);
             short g = 0;
             int h = 0;
             if (!engine.getIsAggregateQueryError())
             {
                if (aRs.next())
                {
                   for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate())
                   {
                      if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT)
                      {
                         d++;
                         ReportColumn rc = ts.reportColumn;
                         if (!rc.isHidden && rc.printableCSV)
                         {
                            h++;
                            cellAggregate= rowAggregateTemp.createCell((short)(h-1));
                            cellAggregate.setEncoding(HSSFCell.ENCODING_UTF_16);
                            cellAggregate.setCellStyle(numberStyle);
                            if (rc.aggregateDisplay) {
                               cellAggregate.setCellValue(StringUtils.computeFromHtmlToTextString(Utils.charGroup(rc.getDBColumnValueCSVBytes(aRs, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale()))));
                            }
                            else
                            {
                               // Only the first argument symbol (d is 1) triggers this merge of
                               // the leading non-aggregate columns, and no text is written into
                               // the merged cells.
                               if (d == 1 && count > 0)
                               {
                                  // merge the cells before the first aggregate
                                   s.addMergedRegion(new Region(p-1,(short)(h-1),p-1,(short)(h-2+count)));
                               }
                               else
                               {
                                  g++;
                                  if (g > count-1)
                                     cellAggregate.setCellValue("");
                               }
                            } // else of if (rc.aggregateDisplay) {
                         } // if (!rc.isHidden && rc.printableCSV
                      } // if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT)
                   } // end for
                } //end if (aRs.next())
             } // end if (!engine.getIsAggregateQueryError())
             else {
                // On an aggregate query error no value cells were written, so h is still 0 and the
                // invalid-query message goes in column 0 of this row.
                s.addMergedRegion(new Region(p-1,(short)(h-1),p-1,(short)(h-1+engine.getReportColumns().size())));
                HSSFCell invalidQueryCell = rowAggregateTemp.createCell((short)h);
                invalidQueryCell.setEncoding(HSSFCell.ENCODING_UTF_16);
                invalidQueryCell.setCellStyle(strStyle);
                invalidQueryCell.setCellValue(KeyUtils.parseKeySafe("reportEngine.invalidCommand", engine.getTranslator(), engine.getLocale(), "Invalid query").toString());
             }
      } // end if (engine.getDisplayAggregates() && !engine.getIsQueryError() && engine.getIsData())


      // The whole workbook is written into memory, and the caller reads the bytes from the
      // returned ByteArrayOutputStream.
      ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();
      wb.write(outputByteArray);

      return outputByteArray;
    }

}
