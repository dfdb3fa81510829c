/*
 * Reads back each export of the report the session has on screen. EMP is created once for the
 * class. Before each test, ReExportServlet is mapped at /export and employees.xml is drawn with a
 * GET, so the session holds the report before any export. The tests may post a filter, then fetch
 * an export by type and parse it with POI, PDFBox or JavaDBF. The helpers cells and textOnThePage
 * are public and static, and ExportLimitsTest uses cells as well.
 */
package ro.dalviro.utils.reportengine.db.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.dalviro.utils.reportengine.db.ReportFixture.form;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.linuxense.javadbf.DBFReader;

import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.reportengine.db.ReportFixture;

/** Each export of the report the user has on screen, read back. */
public class ExportTest {

	WebTester web;

	@BeforeAll
	static void database() throws Exception {
		ReportFixture.createEmployees();
	}

	@BeforeEach
	void drawFilteredReport() throws Exception {
		web = new WebTester().map(new ReExportServlet(), "/export");
		web.start(request -> ro.dalviro.utils.reportengine.db.PagedReportEngine.makeReport(request, "employees.xml"));
		// The export reads the report drawn here, together with any filter a test posts
		// afterwards.
		web.get("/page");
	}

	@AfterEach
	void close() throws Exception {
		web.close();
	}

	byte[] export(String type) throws Exception {
		return web.send("/export?descriptor=employees.xml&exportType=" + type, null);
	}

	/**
	 * Lists every cell text of the sheet, row by row, skipping missing rows and cells.
	 */
	public static List<String> cells(HSSFSheet sheet) {
		List<String> cells = new ArrayList<String>();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			// getLastCellNum is one past the last cell's index, hence the strict comparison.
			for (short c = 0; row != null && c < row.getLastCellNum(); c++)
				if (row.getCell(c) != null)
					cells.add(row.getCell(c).getCellType() == 0 ? String.valueOf(row.getCell(c).getNumericCellValue())
							: row.getCell(c).getRichStringCellValue().getString());
		}
		return cells;
	}

	/** The text of the PDF, without white space; fails when any of it lies beyond the page's right edge. */
	public static String textOnThePage(PDDocument pdf) throws IOException {
		// The array lets the anonymous stripper raise the maximum from inside writeString.
		float[] right = { 0 };
		String text = new PDFTextStripper() {
			protected void writeString(String string, List<TextPosition> positions) throws IOException {
				for (TextPosition p : positions)
					right[0] = Math.max(right[0], p.getXDirAdj() + p.getWidthDirAdj());
				super.writeString(string, positions);
			}
		}.getText(pdf).replaceAll("\\s", "");
		// On a page turned by 90 or 270 degrees, the visible width is the media box's height.
		boolean landscape = pdf.getPage(0).getRotation() % 180 != 0;
		assertTrue(right[0] < (landscape ? pdf.getPage(0).getMediaBox().getHeight() : pdf.getPage(0).getMediaBox().getWidth()));
		return text;
	}

	@Test
	void printsAllFilteredRowsWithTitleAndFilter() throws Exception {
		web.post(form("sqlPDEPT_ID", "10"));
		String html = new String(export("print"), "UTF-8");
		assertTrue(html.contains("Employees") && html.contains("css/reportEnginePrintable.css"));
		assertTrue(html.contains(">Adams<") && html.contains(">Zimmer<") && !html.contains(">Baker<"), html);
		// Department 10 has the 13 odd ids, and each printed row has one left-aligned cell.
		assertEquals(13, html.split("class=re_row  align='left'>").length - 1);
		assertTrue(html.contains("Filtered by") && html.contains("Department"));
		assertTrue(html.contains(">29,900.00<"));
	}

	@Test
	void exportsAWorkbookWithTotals() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export("xls")));
		List<String> cells = cells(book.getSheetAt(0));
		assertTrue(cells.contains("Employees"), cells.toString());
		assertTrue(cells.contains("Adams") && cells.contains("Zimmer"));
		assertTrue(cells.contains("57,500.00") || cells.contains("57500.0"), cells.toString());
		// numbers are stored as numbers
		assertTrue(cells.contains("1100.0"), cells.toString());
	}

	@Test
	void exportsAPdfWithRowsAndAggregates() throws Exception {
		// Salaries of at least 2000 keep ids 10 to 25. These 16 rows sum to 16,000 + 100 × 280 =
		// 44,000, shown next to the 57,500 of all records.
		web.post(form("sqlPSALARY", ">=2000"));
		try (PDDocument pdf = PDDocument.load(export("pdf"))) {
			String text = textOnThePage(pdf);
			assertTrue(text.contains("Employees") && text.contains("Zimmer") && !text.contains("Adams"), text);
			assertTrue(text.contains("44,000.00") && text.contains("57,500.00"));
			// White space is removed, so the caption reads as one run of text.
			assertTrue(text.contains("Filteredby:Salary:>=2000"), text);
			// Zimmer is printed, but his shift start, 28800 + 1500 seconds or 08:25, is not.
			assertFalse(text.contains("08:25"));
			assertTrue(pdf.getNumberOfPages() >= 1);
		}
	}

	@Test
	void aFailedAggregateQueryLeavesTheDbfRows() throws Exception {
		web.setPage(request -> ro.dalviro.utils.reportengine.db.PagedReportEngine.makeReport(request, "staff.xml"));
		web.get("/page");
		// staff.xml has an aggregate that fails, and the DBF still holds all 25 rows.
		assertEquals(25, new DBFReader(new ByteArrayInputStream(web.send("/export?descriptor=staff.xml&exportType=dbf", null)))
				.getRecordCount());
	}

	@Test
	void exportsADbfWithTypedFields() throws Exception {
		DBFReader dbf = new DBFReader(new ByteArrayInputStream(export("dbf")));
		// One field for each of the six EMP columns. first[1] is the padded name, and first[2] is
		// the salary stored as a number.
		assertEquals(6, dbf.getFieldCount());
		assertEquals(25, dbf.getRecordCount());
		Object[] first = dbf.nextRecord();
		assertEquals("Adams", ((String) first[1]).trim());
		assertEquals(1100.0, ((Number) first[2]).doubleValue());
	}
}
