/*
 * Exports a report's full result as a DBF file held in memory. draw prepares the data query over
 * rows 1 to the report's total count and, when aggregates are displayed, the aggregate and
 * filtered-aggregate queries. It runs each query, logging the search engine's explanation of the
 * statement. If a query fails with SQLException, it logs the explained error, substitutes an empty
 * result read from the paged engine's system table, and sets the matching error flag on the
 * report. drawData then derives the DBF fields from visible, DBF-printable columns and writes one
 * record per data row, up to the export limit. Result sets and statements are closed in draw's
 * finally block; the connection belongs to the caller.
 */
package ro.dalviro.utils.reportengine.db.draw;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.Interpreters;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;

public class DbfDrawer {

    /**
     * Returns null when the report or its id is null; otherwise returns a ByteArrayOutputStream
     * holding the DBF bytes. Failures inside the try are logged and rethrown as
     * UTLSystemException.
     */
    public static OutputStream draw(ReportEngine report, Connection conn) throws UTLSystemException {
        if (report == null) {
            return null;
        }
        PreparedStatement pstmtData = null;
        PreparedStatement pstmtAggregates = null;
        PreparedStatement pstmtFilteredAggregates = null;
        String reportId = report.getReportId();

        if (reportId == null) {
            return null;
        }
        ResultSet rsData = null;
        ResultSet rsAggregates = null;
        ResultSet rsFilteredAggregates = null;

        SearchEngine searchEngine = report.getSearchEngine();

        // The data statement spans row 1 through the total count, so on-screen paging does not
        // limit the export; drawData applies the export row limit instead.
        pstmtData = searchEngine.getPreparedStatement(conn, 1, report.getTotalCount(conn),
                report.getTranslator(), report.getLocale());
        if (report.getDisplayAggregates()) {
            pstmtAggregates = searchEngine.getPreparedStatementAggregates(conn, report.getTranslator(),
                    report.getLocale());
            // Filtered aggregates are prepared only when filters are applied, the same condition
            // checked before they are executed.
            if (report.getLastFiltersNumber() > 0) {
                pstmtFilteredAggregates = searchEngine.getPreparedStatementAggregatesFiltered(conn,
                        report.getTranslator(), report.getLocale());
            }
        }


        try {

            // execute data query
            // exception is ok, will be used and no message is printed because it was
            // printed in the log
            try {
                // The search engine is tagged with the query kind before each run: 0 for data, 1
                // for aggregates and 2 for filtered aggregates.
                searchEngine.setLastQueryType((byte) 0);
                rsData = report.executeQueryAndLogTime(pstmtData, searchEngine);
                report.setIsQueryError(false);

                Log.getInstance()
                        .log(Log.INFO, "\n" + searchEngine.explainLastStatement(null, false, report.getDisplayAggregates(), report.getTableTitle(), report.getTranslator(),
                        report.getLocale()) + "\n");

            } catch (SQLException e) {
                // the search engine will explain the error that has occured
                try {
                    // The explanation is thrown and caught at once only to obtain a
                    // UTLSystemException carrying it, whose message is then logged.
                    throw new UTLSystemException(searchEngine.explainLastStatement(e, true,
                            report.getDisplayAggregates(), report.getTableTitle(), report.getTranslator(),
                            report.getLocale()));
                } catch (UTLSystemException eUTL) {

                    // log the explained error
                    Log.getInstance().log(Log.SEVERE, eUTL.getMessage());

                    // instead of the real result, construct a dummy one
                    IPagedSearchEngine psQueryEngine = DBFactory.getPagedSearchEngine();
                    // "WHERE ( 1=0 )" returns no rows, so the export still has its field
                    // definitions but no records, and the report is marked as having a query
                    // error.
                    pstmtData = conn.prepareStatement(" SELECT * FROM ( " + psQueryEngine.getSystemTable() +
                            " ) WHERE ( 1=0 ) ");
                    rsData = report.executeQueryAndLogTime(pstmtData, searchEngine);
                    report.setIsQueryError(true);
                }
            }

            // execute aggregates queries only if aggregates are necessary
            if (report.getDisplayAggregates() && !report.getIsQueryError() && report.getIsData()) {

                // exception is ok, will be used and no message is printed because it was
                // printed in the log
                try {
                    searchEngine.setLastQueryType((byte) 1);
                    rsAggregates = report.executeQueryAndLogTime(pstmtAggregates, searchEngine);
                    report.setIsAggregateQueryError(false);

                    Log.getInstance().log(Log.INFO,
                            "\n" + searchEngine.explainLastStatement(null, false, report.getDisplayAggregates(),
                            report.getTableTitle(), report.getTranslator(), report.getLocale()) + "\n");

                } catch (SQLException e) {
                    // the search engine will explain the error that has occured
                    try {
                        throw new UTLSystemException(searchEngine.explainLastStatement(e, true,
                                report.getDisplayAggregates(), report.getTableTitle(), report.getTranslator(),
                                report.getLocale()));
                    } catch (UTLSystemException eUTL) {

                        // log the explained error
                        Log.getInstance().log(Log.SEVERE, eUTL.getMessage());

                        // instead of the real result, construct a dummy one
                        IPagedSearchEngine psQueryEngine = DBFactory.getPagedSearchEngine();
                        // The failed statement is closed before its variable is replaced, because
                        // the finally block can close only the statement the variable refers to at
                        // the end.
                        pstmtAggregates.close();
                        pstmtAggregates = conn.prepareStatement(" SELECT * FROM ( " +
                                psQueryEngine.getSystemTable() + " ) WHERE ( 1=0 ) ");
                        rsAggregates = report.executeQueryAndLogTime(pstmtAggregates, searchEngine);
                        report.setIsAggregateQueryError(true);
                    }
                }

                // execute aggregates queries on filtered results only if there are any filters
                // applied on the result
                try {
                    // This check must match the one used when preparing, since
                    // pstmtFilteredAggregates is null when no filters are applied.
                    if (report.getLastFiltersNumber() > 0) {
                        searchEngine.setLastQueryType((byte) 2);
                        rsFilteredAggregates = report.executeQueryAndLogTime(pstmtFilteredAggregates, searchEngine);
                        report.setIsAggregateFilteredQueryError(false);

                        Log.getInstance().log(Log.INFO,
                                "\n" + searchEngine.explainLastStatement(null, false, report.getDisplayAggregates(),
                                report.getTableTitle(), report.getTranslator(), report.getLocale()) + "\n");
                    }
                } catch (SQLException e) {
                    // the search engine will explain the error that has occured
                    try {
                        throw new UTLSystemException(searchEngine.explainLastStatement(e, true,
                                report.getDisplayAggregates(), report.getTableTitle(), report.getTranslator(),
                                report.getLocale()));
                    } catch (UTLSystemException eUTL) {

                        // log the explained error
                        Log.getInstance().log(Log.SEVERE, eUTL.getMessage());

                        // instead of the real result, construct a dummy one
                        IPagedSearchEngine psQueryEngine = DBFactory.getPagedSearchEngine();
                        pstmtFilteredAggregates.close();
                        pstmtFilteredAggregates = conn.prepareStatement(" SELECT * FROM ( " +
                                psQueryEngine.getSystemTable() + " ) WHERE ( 1=0 ) ");
                        rsFilteredAggregates = report.executeQueryAndLogTime(pstmtFilteredAggregates, searchEngine);
                        report.setIsAggregateFilteredQueryError(true);
                    }
                }

            }
            return drawData(report, rsData, rsAggregates, rsFilteredAggregates);

        } catch (Exception e1) {
            Log.getInstance().log(Log.SEVERE, "drawCSV", e1);
            throw new UTLSystemException("drawCSV", e1);
        } finally {
            // Result sets are closed before their statements. A failure while closing is logged,
            // skips the remaining closes in its own group, and still lets the statement group run.
            try {
                if (rsData != null) {
                    rsData.close();
                }
                if (rsAggregates != null) {
                    rsAggregates.close();
                }
                if (rsFilteredAggregates != null) {
                    rsFilteredAggregates.close();
                }
            } catch (Exception e2) {
                Log.getInstance().log(Log.SEVERE, "drawCSV", e2);
            }
            try {
                if (pstmtData != null) {
                    pstmtData.close();
                }
                if (pstmtAggregates != null) {
                    pstmtAggregates.close();
                }
                if (pstmtFilteredAggregates != null) {
                    pstmtFilteredAggregates.close();
                }
            } catch (Exception e2) {
                Log.getInstance().log(Log.SEVERE, "drawCSV", e2);
            }
        }
    }

    /**
     * Only rsData is read here. Each record is an Object array whose slots follow the field order
     * built first.
     */
    private static OutputStream drawData(ReportEngine report, ResultSet rsData,
                                                  ResultSet rsAggregates, ResultSet rsFilteredAggregates) throws Exception {
        StringBuffer strBuffer = new StringBuffer();

        DBFWriter writer = new DBFWriter();

        long currentRow = 0;
        int count;
        byte bytArr[];

        Vector tmpVector = new Vector();
        // Fields follow the report's column order, skipping hidden or non-DBF columns. The per-row
        // loop applies the same filter, which keeps each value at the same index as its field.
        for (Iterator it = report.getReportColumns().iterator(); it.hasNext();) {
            ReportColumn column = (ReportColumn) it.next();
            if (column.isHidden || !column.printableDBF) {
                continue;
            }
            // The DBF field is built from the column name, the DBF type interpreted from colType,
            // and the column format.
            DBFField aDBFField = Utils.dbfField(column.columnName, Interpreters.interpretDBFType(column.colType), column.format);
            tmpVector.add(aDBFField);
        }
        DBFField[] dbffields = new DBFField[tmpVector.size()];
        for (int x = 0; x < tmpVector.size(); x++) {
            dbffields[x] = (DBFField) tmpVector.get(x);
        }
        writer.setFields(dbffields);
        Object numObj;

        // resolve the default date and number formats
        if (ReportEngine.dateFormat == null) {
            ReportEngine.dateFormat = (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", report.getTranslator(),
                    report.getLocale(), "dd/MM/yyyy");
        }
        if (ReportEngine.numberFormat == null) {
            ReportEngine.numberFormat = (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2", report.getTranslator(),
                    report.getLocale(), "#,##0.00");
        }

        // get the data
        while (rsData.next() && (currentRow < ReportEngine.getExportDBFLimit())) {
            // count starts at -1 and is incremented before each kept column, so the first kept
            // column fills slot 0.
            count = -1;
            Object[] oArr = new Object[tmpVector.size()];
            currentRow++;
            try {
                for (Iterator it = report.getReportColumns().iterator(); it.hasNext();) {
                    ReportColumn column = (ReportColumn) it.next();
                    if (column.isHidden || !column.printableDBF) {
                        continue;
                    }
                    count++;
                    // Type s is read as bytes through Utils.charGroup. Type d is the date, null
                    // when it is SQL NULL or unreadable. Type n becomes a Double, with null kept
                    // as null. Type t is the time text of the column format, from getLong, which
                    // gives 0 for SQL NULL. Any other type leaves the slot null.
                    if (column.colType.equalsIgnoreCase("s")) {
                        bytArr = rsData.getBytes(column.getColumnName());
                        oArr[count] = Utils.charGroup(bytArr);
                    } else if (column.colType.equalsIgnoreCase("d")) {
                        try {
                            oArr[count] = rsData.getDate(column.getColumnName());
                        } catch (SQLException ex) {
                            oArr[count] = null;
                        }
                    } else if (column.colType.equalsIgnoreCase("n")) {
                        numObj = rsData.getBigDecimal(column.getColumnName());
                        // Converting BigDecimal to Double keeps at most double precision, so very
                        // long decimals are rounded.
                        oArr[count] = numObj != null ? new Double(((java.math.BigDecimal) numObj).doubleValue()) : null;
                    } else if (column.colType.equalsIgnoreCase("t")) {
                        oArr[count] = Interpreters
                                .interpretTimeValue(new Long(rsData.getLong(column.getColumnName())), column.format);
                    }
                }
                writer.addRecord(oArr);
            } catch (Error err) {
                err.printStackTrace();
                return null;
            }
        }
        // The whole file is written into memory, so its size grows with the number of exported
        // rows.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        writer.write(byteOutputStream);
        return byteOutputStream;
    }

}
