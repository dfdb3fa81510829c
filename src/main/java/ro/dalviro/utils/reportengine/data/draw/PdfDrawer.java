package ro.dalviro.utils.reportengine.data.draw;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.sql.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.export.ReportDataSet;
import ro.dalviro.utils.reportengine.data.utils.pdf.PDFCommon;
import ro.dalviro.utils.reportengine.data.utils.pdf.PDFUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

@SuppressWarnings("unchecked")
public class PdfDrawer
{
	/**
	 * Writes a PDF document to the response output stream.
	 * @return the string form of the output stream
	 * @throws UTLSystemException when something goes wrong.
	 */
	public static String draw(ReportEngine rEngine, HttpServletResponse response) throws UTLSystemException
	{
		// Without an engine or a report id, an empty string is returned and nothing is written to
		// the response.
		if ( rEngine == null )
			return "";
		if ( rEngine.getReportId() == null )
			return "";
		
		rEngine.getSearchEngine();
		
		// Content of the document
		ReportDataSet rds = rEngine.getReportDataSet();

		try
		{
			Date thisDate = new Date(System.currentTimeMillis());
			
			ServletOutputStream os = response.getOutputStream();
			Rectangle ps;
			// The page is A3 only when printPageSize equals "A3" ignoring case. Anything else,
			// including null, gives A4.
			if ( "A3".equalsIgnoreCase(rds.printPageSize) )
				ps = PageSize.A3;
			else
				ps = PageSize.A4;
			
			Document document = new Document( rds.printLandscape ? ps.rotate(): ps);
			PdfWriter writer = PdfWriter.getInstance(document, os);
			// Measured before setMargins. Only the top and bottom margins change afterwards, so
			// pageWidth stays the usable width.
			float pageWidth  = document.right() - document.left();
			float pageHeight = document.top() - document.bottom();
			
			int[] form = new int[rds.dataSet.length];
			for(int i=0; i<rds.dataSet.length; i++)
			{
				form[i] = PDFUtils.decodeAlign(rds.dataSet[i].align);
			}
			
			// Shrinks the top margin by 6 and the bottom by 16 points to give the table more
			// height.
			document.setMargins(document.leftMargin(), document.rightMargin(), document.topMargin() - 6.0f, document.bottomMargin() - 16.0f);
			String	text = rEngine.getExplainedPDFFilter();
			PDFUtils.setHeaderAndFooter(rds.reportTitle, thisDate, document, ReportEngine.dateFormat, rEngine.getTitleInExportPDF(), rEngine.getDateInExportPDF(), rEngine.getExplainExportPDFFilter(), text);
			document.open();

			// This graphics context only supplies font metrics (bold, 10 pt, Identity-H family)
			// for sizing the columns.
			PdfTemplate tp = writer.getDirectContent().createTemplate(pageWidth, pageHeight);
	        Graphics2D g2_1 = tp.createGraphics(pageWidth, pageHeight);
	            
	        // Determine the columns with for the report
			rds.estimateColumnsWeights( g2_1, g2_1.getFontMetrics(new Font(PDFUtils.getEncodedFont("Identity-H").getFamilyname(), Font.BOLD, 10)) );
			rds.estimateColumnsWidhts( pageWidth, 9, g2_1.getFontMetrics(new Font(PDFUtils.getEncodedFont("Identity-H").getFamilyname(), Font.BOLD, 10)) );

			String[] nHeader = new String[rds.dataSet.length];
			for(int i=0; i<rds.dataSet.length; i++)
			{
				nHeader[i] = PDFUtils.escapeColumnName(StringUtils.computeFromHtmlToTextString(rds.dataSet[i].displayName));
			}
			PdfPTable pdf_table = PDFCommon.Table(pageWidth, rds.getColumnsWidths(), nHeader, PDFUtils.getEncodedFontBolded("Identity-H"));
			// Rows are capped at the export limit, e.g. 12000 rows with a limit of 5000 prints
			// 5000.
			long maxRows = rds.length <= ReportEngine.getExportPDFLimit() ? rds.length : ReportEngine.getExportPDFLimit();

			// when a row no longer fits, the table is flushed and the row is redone on a new page
			for(int i=0; i<maxRows; i++)
			{
				for(int j=0; j<rds.dataSet.length; j++)
					pdf_table.addCell(PDFCommon.Cell(StringUtils.computeFromHtmlToTextString(rds.dataSet[j].getValue(i)), PDFUtils.getEncodedFont("Identity-H"), form[j]));
				
				// When the row just added overflows, it is removed and i-- repeats it. The full
				// table goes on this page, and a fresh table with a header row starts the next. A
				// row that overflows a fresh table is kept, and iText splits it across pages.
				if ( !writer.fitsPage(pdf_table) && pdf_table.size() > 2 )
				{
					pdf_table.deleteLastRow();
					i--;
					document.add(pdf_table);
					PDFUtils.setHeaderAndFooter(rds.reportTitle, thisDate, document, ReportEngine.dateFormat, rEngine.getTitleInExportPDF(), rEngine.getDateInExportPDF(), rEngine.getExplainExportPDFFilter(), text);
					document.newPage();
					pdf_table = PDFCommon.Table(pageWidth, rds.getColumnsWidths(), nHeader, PDFUtils.getEncodedFontBolded("Identity-H"));
				}
			}
			// Aggregates come as a label row for visible columns, then filtered totals when
			// filters are active, then overall totals. Widths are recalibrated after each.
			if ( rEngine.getDisplayAggregates() )
			{
				// Create the aggregates data set
				ReportDataSet aggregates_rds = rEngine.getAggregatesReportDataSet();
				for(int j=0; j<aggregates_rds.dataSet.length; j++)
				{
					ReportColumn rc = rEngine.findColumn(aggregates_rds.dataSet[j].alias);
					if (rc != null && !rc.isHidden)	
						if ( rc.aggregateDisplay )
							pdf_table.addCell(PDFCommon.Cell(PDFUtils.escapeString(rc.aggregateLabel), PDFUtils.getEncodedFont("Identity-H"), form[j]));		
						else
							pdf_table.addCell(PDFCommon.Cell(""	, PDFUtils.getEncodedFont("Identity-H"), form[j]));						
				}		
				if( rEngine.getLastFiltersNumber() > 0 )
				{
					ReportDataSet aggregates_filtered_rds = rEngine.getAggregatesFilteredReportDataSet();
					for(int j=0; j<aggregates_filtered_rds.dataSet.length; j++)
						pdf_table.addCell(PDFCommon.Cell(aggregates_filtered_rds.dataSet[j].getValue(0), PDFUtils.getEncodedFont("Identity-H"), form[j]));
					
					// change cells widths in pdf
					pdf_table.setWidths(PDFUtils.recalibratePDFWidths(rds.getColumnsWidths(), aggregates_filtered_rds.getColumnsWidths()));
				}					
				// echipeaz tabelul cu celulele pentru aggregates
				for(int j=0; j<aggregates_rds.dataSet.length; j++)
					pdf_table.addCell(PDFCommon.Cell(aggregates_rds.dataSet[j].getValue(0), PDFUtils.getEncodedFont("Identity-H"), form[j]));
				
				// recalculeaz lungimile coloanelor in pdf
				pdf_table.setWidths(PDFUtils.recalibratePDFWidths(rds.getColumnsWidths(), aggregates_rds.getColumnsWidths()));
			}
			// Closing the document flushes the PDF to the response stream.
			document.add(pdf_table);		
			if( document.isOpen() )
				document.close();
			return os.toString();
		}
		catch(Exception e)
		{
			// Every failure is logged as SEVERE and rethrown wrapped.
			Log.getInstance().log( Log.SEVERE, "drawPDF", e);
			throw new UTLSystemException("drawPDF", e);			
		}
	}
}
