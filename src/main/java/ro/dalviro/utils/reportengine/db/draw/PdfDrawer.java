/*
 * Builds a PDF from a report engine's data set and streams it straight to the HTTP response. The
 * page size and orientation come from the data set, and font metrics from an off-page template
 * size the columns. Data rows, capped at the export limit, fill a table that is flushed and
 * restarted whenever a row overflows the page. When aggregates are enabled, a label row, an
 * optional filtered-totals row and a totals row follow the data. The prepared statements are
 * closed in the finally block whether rendering succeeds or fails.
 */
package ro.dalviro.utils.reportengine.db.draw;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.export.ReportDataSet;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.pdf.PDFCommon;
import ro.dalviro.utils.reportengine.db.utils.pdf.PDFUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

public class PdfDrawer {

	/**
	 * Renders the report data set into a PDF written to the response, with aggregates if required
	 * 
	 * @throws UTLSystemException
	 */
	public static String draw(ReportEngine engine, Connection conn, HttpServletResponse response) throws UTLSystemException {
		// A null engine or report id produces no output and no error; the caller just gets an
		// empty string.
		if (engine == null) return "";
		else if (engine.getReportId() == null) return "";
		PreparedStatement psAggr = null;
		PreparedStatement psAggrFiltered = null;
		PreparedStatement ps = null;
		SearchEngine search = engine.getSearchEngine();
		// Requests a statement covering positions 1 through the engine's total count.
		ps = search.getPreparedStatement(conn, 1, engine.getTotalCount(conn), engine.getTranslator(), engine.getLocale());
		if (engine.getDisplayAggregates()) {
			psAggr = search.getPreparedStatementAggregates(conn, engine.getTranslator(), engine.getLocale());
			// A statement for filtered aggregates is only prepared when at least one filter was
			// last applied, matching the later check on the same count.
			if (engine.getLastFiltersNumber() > 0) psAggrFiltered = search.getPreparedStatementAggregatesFiltered(conn, engine.getTranslator(), engine.getLocale());
		}
		ReportDataSet reportDataSet = engine.getReportDataSet();
		try {
			String no_string = "";
			Date date = new Date(System.currentTimeMillis());
			ServletOutputStream outstr = response.getOutputStream();
			Rectangle pageSize = PageSize.A4;
			// A null or unrecognised page size falls back to A4, because the literal is the
			// receiver of equalsIgnoreCase.
			if ("A3".equalsIgnoreCase(reportDataSet.printPageSize)) pageSize = PageSize.A3;
			Document document = new Document(reportDataSet.printLandscape ? pageSize.rotate() : pageSize);
			PdfWriter writer = PdfWriter.getInstance(document, outstr);
			// Width and height are taken from the default margins, before they are adjusted on the
			// following lines.
			float pdfWidth = document.right() - document.left();
			float pdfHeigth = document.top() - document.bottom();
			int[] aligns = new int[reportDataSet.dataSet.length];
			for (int i = 0; i < reportDataSet.dataSet.length; i++)
				aligns[i] = PDFUtils.decodeAlign(reportDataSet.dataSet[i].align);
			// Margins and the header and footer are set before open so that they already apply to
			// the first page.
			document.setMargins(document.leftMargin(), document.rightMargin(), document.topMargin() - 6f, document.bottomMargin() - 16f);
			String explainedFilter = engine.getExplainedPDFFilter();
			PDFUtils.setHeaderAndFooter(reportDataSet.reportTitle, date, document, ReportEngine.dateFormat, engine.getTitleInExportPDF(), engine.getDateInExportPDF(), engine.getExplainExportPDFFilter(), explainedFilter);
			document.open();
			// This graphics context is used only for font metrics and draws nothing that appears
			// in the document.
			Graphics2D g2d2 = writer.getDirectContent().createTemplate(pdfWidth, pdfHeigth).createGraphics(pdfWidth,pdfHeigth);
			// Weights are estimated before widths, and both use the same bold 10-point metrics as
			// the header cells.
			reportDataSet.estimateColumnsWeights(g2d2, g2d2.getFontMetrics(new Font(PDFUtils.getEncodedFont("Identity-H").getFamilyname(), Font.BOLD, 10)));
			reportDataSet.estimateColumnsWidhts(pdfWidth, 9, g2d2
					.getFontMetrics(new Font(PDFUtils.getEncodedFont("Identity-H").getFamilyname(), Font.BOLD, 10)));
			String [] headers=new String[reportDataSet.dataSet.length];
			for (int i=0;i<reportDataSet.dataSet.length;i++){
				headers[i]=PDFUtils.escapeColumnName(StringUtils.computeFromHtmlToTextString(reportDataSet.dataSet[i].displayName));
			}
			PdfPTable table = PDFCommon.Table(pdfWidth, reportDataSet.getColumnsWidths(), headers,  PDFUtils.getEncodedFontBolded("Identity-H"));

			int i = 0;
			// The row count is the smaller of the data length and the export limit; with 5000 rows
			// and a limit of 1000, only 1000 rows are drawn.
			long pdfLimit = reportDataSet.length <= ReportEngine.getExportPDFLimit() ? reportDataSet.length : ReportEngine.getExportPDFLimit();
			for (; i < pdfLimit; i++) {
				for (int k = 0; k < reportDataSet.dataSet.length; k++) {
					table.addCell(PDFCommon.Cell(StringUtils.computeFromHtmlToTextString(PDFUtils.escapeDiacritics(reportDataSet.dataSet[k].getValueBytes(i))), PDFUtils.getEncodedFont("Identity-H"), aligns[k]));
				}
				if (!writer.fitsPage(table) && table.size() > 2) {
					/*
					 * the row does not fit: remove it and retry it on the next page; a row that
					 * does not fit a fresh table is kept and split across pages
					 */
					table.deleteLastRow();
					// Stepping i back makes the loop re-add the removed row; if row 41 overflows,
					// it is deleted, i returns to 40, and row 41 becomes the first row of the next
					// table.
					i--;
					document.add(table);
					PDFUtils.setHeaderAndFooter(reportDataSet.reportTitle, date, document, ReportEngine.dateFormat, engine.getTitleInExportPDF(), engine.getDateInExportPDF(), engine.getExplainExportPDFFilter(), explainedFilter);
					document.newPage();
					// Each page gets a new table, so the header row is repeated at the top of
					// every page.
					table = PDFCommon.Table(pdfWidth, reportDataSet.getColumnsWidths(), headers, PDFUtils.getEncodedFontBolded("Identity-H"));
				}
			}
			/*
			 * display aggregates if needed
			 */
			if (engine.getDisplayAggregates()) {
				ReportDataSet aggDataSet = engine.getAggregatesReportDataSet();
				for (int k = 0; k < aggDataSet.dataSet.length; k++) {
					ReportColumn col = engine.findColumn(aggDataSet.dataSet[k].alias);
					// Aligns are indexed by aggregate position, so this relies on aggregate
					// columns lining up with the data columns.
					if (col != null && !col.isHidden) {
						if (col.aggregateDisplay)
							table.addCell(PDFCommon.Cell(PDFUtils.escapeString(col.aggregateLabel), PDFUtils.getEncodedFont("Identity-H"), aligns[k]));
						else
							table.addCell(PDFCommon.Cell(no_string, PDFUtils.getEncodedFont("Identity-H"), aligns[k]));
					}
				}
				// The filtered totals row sits above the overall totals and only appears when
				// filters are active.
				if (engine.getLastFiltersNumber() > 0) {
					ReportDataSet aggFilteredDataSet = engine.getAggregatesFilteredReportDataSet();
					for (int k = 0; k < aggFilteredDataSet.dataSet.length; k++) {
						table.addCell(PDFCommon.Cell(PDFUtils.escapeDiacritics(aggFilteredDataSet.dataSet[k].getValueBytes(0)), PDFUtils.getEncodedFont("Identity-H"), aligns[k]));
					}
					table.setWidths(PDFUtils.recalibratePDFWidths(reportDataSet.getColumnsWidths(), aggFilteredDataSet.getColumnsWidths()));
				}
				for (int k = 0; k < aggDataSet.dataSet.length; k++)
					table.addCell(PDFCommon.Cell(PDFUtils.escapeDiacritics(aggDataSet.dataSet[k].getValueBytes(0)),
							PDFUtils.getEncodedFont("Identity-H"), aligns[k]));
				// Widths are recalibrated against the overall aggregates last, which overrides any
				// recalibration done for the filtered row.
				table.setWidths(PDFUtils.recalibratePDFWidths(reportDataSet.getColumnsWidths(), aggDataSet.getColumnsWidths()));
			}
			// Adds whatever rows remain after the last page break, including the aggregate rows.
			document.add(table);
			if (document.isOpen()) document.close();
			return outstr.toString();
		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE, "drawPDF", e);
			// Any rendering or I/O failure is logged and rethrown as a system exception, so
			// callers never receive a partial result.
			throw new UTLSystemException("drawPDF", e);
		} finally {
			try {
				if (ps != null) ps.close();
				if (psAggr != null) psAggr.close();
				if (psAggrFiltered != null) psAggrFiltered.close();
			} catch (Exception e) {
				// Close failures are only logged, so they never replace the method's return value
				// or its exception.
				Log.getInstance().log(Log.SEVERE, "drawPDF", e);
			}
		}
	}

}
