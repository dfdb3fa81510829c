/*
 * Checks the exports of the data report as it stands on screen, reading each format back with its
 * library. Before each test, people.xml is drawn and then posted with department filter 10. The
 * servlet mapped at /dataExport exports that filtered state as print HTML, an Excel workbook, a
 * PDF or a DBF file. Most checks look for the department-10 rows Adams and Zimmer and the absence
 * of Baker, who is outside it.
 */
package ro.dalviro.utils.reportengine.data.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.linuxense.javadbf.DBFReader;

import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.db.DBBindParameter;
import ro.dalviro.utils.db.DBColumnDescriptor;
import ro.dalviro.utils.db.DBHelper;
import ro.dalviro.utils.reportengine.db.ReportFixture;
import ro.dalviro.utils.reportengine.db.export.ExportTest;
import ro.dalviro.utils.reportengine.generic.ReportEngineOperator;

/** The exports of the data report on screen, through the data engine's servlet, read back. */
class DataExportTest {

	static final String ID = ro.dalviro.utils.reportengine.data.ReportEngine.getReportId("people.xml");
	WebTester web;

	@BeforeAll
	static void database() throws Exception {
		ReportFixture.createEmployees();
	}

	@BeforeEach
	void drawFilteredReport() throws Exception {
		// The export servlet is mapped on the same tester, so its requests carry the session that
		// holds the drawn report's filter.
		web = new WebTester().map(new ReExportServlet(), "/dataExport");
		web.start(request -> ReportEngineOperator.getInstance(request, "people.xml").drawReport(request));
		web.get("/page");
		Map form = new HashMap();
		form.put(ID + "pageSize", "10");
		form.put(ID + "sqlPdeptId", "10");
		web.post(form);
	}

	/**
	 * The name is bound before the id, in the order of the ? marks in the update.
	 */
	static void rename(int id, String name) throws Exception {
		Vector params = new Vector();
		params.add(new DBBindParameter(name, DBColumnDescriptor.TYPE_STRING));
		params.add(new DBBindParameter(Long.valueOf(id), DBColumnDescriptor.TYPE_LONG));
		DBHelper.executeUpdateStatement("update EMP set NAME = ? where ID = ?", params);
	}

	@AfterEach
	void close() throws Exception {
		web.close();
	}

	byte[] export(String type) throws Exception {
		return web.send("/dataExport?descriptor=people.xml&exportType=" + type, null);
	}

	@Test
	void printsAllFilteredRows() throws Exception {
		String html = new String(export("print"), "UTF-8");
		assertTrue(html.contains(">Adams<") && html.contains(">Zimmer<") && !html.contains(">Baker<"), html);
		// 29,900.00 is the filtered salary sum; 57,500.00 is the sum over all 25 rows.
		assertTrue(html.contains("29,900.00") && html.contains("57,500.00"));
	}

	@Test
	void exportsAWorkbook() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export("xls")));
		List<String> cells = ExportTest.cells(book.getSheetAt(0));
		assertTrue(cells.contains("People") && cells.contains("Adams") && cells.contains("Zimmer"), cells.toString());
		assertTrue(!cells.contains("Baker"));
		// the export date has its own style with its own format; the default style keeps "General"
		HSSFCellStyle date = book.getSheetAt(0).getRow(2).getCell((short) 1).getCellStyle();
		assertEquals("dd/MM/yyyy", book.createDataFormat().getFormat(date.getDataFormat()));
		// In an HSSF workbook, style index 15 is the default cell style.
		assertEquals(0, book.getCellStyleAt((short) 15).getDataFormat());
		// without filters the totals row is written
		web.newSession();
		web.get("/page");
		cells = ExportTest.cells(new HSSFWorkbook(new ByteArrayInputStream(export("xls"))).getSheetAt(0));
		// Without the filter, Baker is exported and the 57,500.00 total appears.
		assertTrue(cells.contains("Baker") && cells.contains("57,500.00"), cells.toString());
	}

	@Test
	void exportsAPdfWithAggregates() throws Exception {
		try (PDDocument pdf = PDDocument.load(export("pdf"))) {
			String text = ExportTest.textOnThePage(pdf);
			assertTrue(text.contains("People") && text.contains("Zimmer") && !text.contains("Baker"), text);
			assertTrue(text.contains("29,900.00") && text.contains("57,500.00"), text);
		}
	}

	@Test
	void aRowTallerThanAPageIsSplitAcrossPages() throws Exception {
		// NAME is widened so that 3000 words, Evans0 to Evans2999 (28,890 characters), fit in one
		// value and make a cell taller than a PDF page.
		DBHelper.executeUpdateStatement("alter table EMP modify NAME VARCHAR2(30000)", null);
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			name.append("Evans").append(i).append(' ');
		rename(5, name.toString());
		try {
			// The preemptive 30-second limit stops the test if laying out the row never ends.
			// Finding the last word shows the whole cell was drawn.
			byte[] pdf = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> export("pdf"));
			try (PDDocument document = PDDocument.load(pdf)) {
				assertTrue(ExportTest.textOnThePage(document).contains("Evans2999"));
			}
		} finally {
			// The name is restored in finally so later tests see Evans again.
			rename(5, "Evans");
		}
	}

	@Test
	void exportsADbf() throws Exception {
		DBFReader dbf = new DBFReader(new ByteArrayInputStream(export("dbf")));
		assertEquals(5, dbf.getFieldCount());
		// 13 records match the 13 department-10 rows.
		assertEquals(13, dbf.getRecordCount());
		Object[] first = dbf.nextRecord();
		assertEquals("Adams", ((String) first[1]).trim());
		// Adams is id 1, so the salary is 1000 + 100 = 1100.0. The name is padded to the field
		// width, hence the trim.
		assertEquals(1100.0, ((Number) first[2]).doubleValue());
	}
}
