package ro.dalviro.utils.reportengine.data.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.linuxense.javadbf.DBFReader;

import ro.dalviro.utils.WebTester;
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
		web = new WebTester().map(new ReExportServlet(), "/dataExport");
		web.start(request -> ReportEngineOperator.getInstance(request, "people.xml").drawReport(request));
		web.get("/page");
		Map form = new HashMap();
		form.put(ID + "pageSize", "10");
		form.put(ID + "sqlPdeptId", "10");
		web.post(form);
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
		assertTrue(html.contains("29,900.00") && html.contains("57,500.00"));
	}

	@Test
	void exportsAWorkbook() throws Exception {
		List<String> cells = ExportTest.cells(new HSSFWorkbook(new ByteArrayInputStream(export("xls"))).getSheetAt(0));
		assertTrue(cells.contains("People") && cells.contains("Adams") && cells.contains("Zimmer"), cells.toString());
		assertTrue(!cells.contains("Baker"));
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
	void exportsADbf() throws Exception {
		DBFReader dbf = new DBFReader(new ByteArrayInputStream(export("dbf")));
		assertEquals(5, dbf.getFieldCount());
		assertEquals(13, dbf.getRecordCount());
		Object[] first = dbf.nextRecord();
		assertEquals("Adams", ((String) first[1]).trim());
		assertEquals(1100.0, ((Number) first[2]).doubleValue());
	}
}
