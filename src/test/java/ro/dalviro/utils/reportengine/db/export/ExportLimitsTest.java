/*
 * Checks that each export stops at the row limit the configuration sets for it, and that brief.xml
 * prints no title. The limits are written into the shared ConfigHolder before EMP is created and
 * before the page is drawn. The page is drawn with a GET first, because /export, served by
 * ReExportServlet, exports the report the session holds.
 */
package ro.dalviro.utils.reportengine.db.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.linuxense.javadbf.DBFReader;

import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.reportengine.db.PagedReportEngine;
import ro.dalviro.utils.reportengine.db.ReportFixture;

/** The export limits of the configuration, and a descriptor that leaves out title and date, on A3 portrait. */
class ExportLimitsTest {

	@Test
	void exportsStopAtTheirLimitsWithoutTitleAndDate() throws Exception {
		ConfigHolder config = ConfigHolder.getConfigHolder();
		config.setProperty("reportEngine.print.limit", "3");
		config.setProperty("reportEngine.export.csv.limit", "4");
		config.setProperty("reportEngine.export.dbf.limit", "5");
		config.setProperty("reportEngine.export.pdf.limit", "6");
		ReportFixture.createEmployees();
		try (WebTester web = new WebTester().map(new ReExportServlet(), "/export")) {
			web.start(request -> PagedReportEngine.makeReport(request, "brief.xml"));
			String page = web.get("/page");
			// The drawn page hands the print and PDF limits to its script as variables.
			assertTrue(page.contains("var printLimit = 3;") && page.contains("var exportPDFLimit = 6;"));
			String print = new String(web.send("/export?descriptor=brief.xml&exportType=print", null), "UTF-8");
			// Each printed row has one left-aligned cell, so the number of split pieces minus one
			// counts the rows: three.
			assertEquals(3, print.split("class=re_row  align='left'>").length - 1);
			assertFalse(print.contains(">Brief<"));
			List<String> cells = ExportTest.cells(new HSSFWorkbook(new ByteArrayInputStream(
					web.send("/export?descriptor=brief.xml&exportType=xls", null))).getSheetAt(0));
			// The workbook stops after the fourth name, Davis, as the csv limit of 4 would have
			// it.
			assertTrue(cells.contains("Davis") && !cells.contains("Evans") && !cells.contains("Brief"), cells.toString());
			assertEquals(5, new DBFReader(new ByteArrayInputStream(
					web.send("/export?descriptor=brief.xml&exportType=dbf", null))).getRecordCount());
			try (PDDocument pdf = PDDocument.load(web.send("/export?descriptor=brief.xml&exportType=pdf", null))) {
				String text = new PDFTextStripper().getText(pdf);
				// Foster is the sixth name and Garcia the seventh, matching the PDF limit of 6.
				assertTrue(text.contains("Foster") && !text.contains("Garcia") && !text.contains("Brief"), text);
				// A3 portrait, as the descriptor asks
				assertEquals(0, pdf.getPage(0).getRotation() % 180);
				// 842 by 1191 points is A3 portrait, and a rotation of 0 or 180 leaves it upright.
				assertEquals(842, Math.round(pdf.getPage(0).getMediaBox().getWidth()));
				assertEquals(1191, Math.round(pdf.getPage(0).getMediaBox().getHeight()));
			}
		}
	}
}
