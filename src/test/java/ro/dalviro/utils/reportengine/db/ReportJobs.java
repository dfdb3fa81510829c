/*
 * Tests the paged JDBC report engine from end to end. Before each test a new WebTester serves a
 * page that draws employees.xml over the 25-row EMP table. The test then sends GETs and form posts
 * built by ReportFixture.form, and ids reads back which rows the page shows. The engine keeps
 * paging, sorting and shown columns between requests of one WebTester session, so several tests
 * depend on the order of their own calls: one posts page 3 and then sees it again on a bare GET.
 * Some tests swap the page with setPage to bind variables or to draw other descriptors. The class
 * is abstract, so JUnit runs these tests only through a subclass.
 */
package ro.dalviro.utils.reportengine.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.dalviro.utils.reportengine.db.ReportFixture.ID;
import static ro.dalviro.utils.reportengine.db.ReportFixture.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.dalviro.utils.WebTester;

/** The jobs of the JDBC report engine, through a page that draws employees.xml. */
public abstract class ReportJobs {

	WebTester web;

	/**
	 * Each test gets a new WebTester, so paging, sorting and column choices made by one test start
	 * afresh in the next.
	 */
	@BeforeEach
	void openPage() throws Exception {
		web = ReportFixture.startPage();
	}

	@AfterEach
	void closePage() throws Exception {
		web.close();
	}

	/**
	 * Reads the rows of employees.xml, whose report id is ReportFixture.ID.
	 */
	static List<Integer> ids(String html) {
		return ids(html, ID);
	}

	/** The ids of the rows of report id shown, in order, as the page hands them to its script. */
	public static List<Integer> ids(String html, String id) {
		// Captures everything between the parentheses of the script array, for example new
		// Array('1','2') gives '1','2' and then the ids 1 and 2. The quotes are stripped and blank
		// entries are skipped, so an empty array, or a page without the array, gives an empty
		// list.
		Matcher m = Pattern.compile("var idxCol" + id + " = new Array\\(([^)]*)\\)").matcher(html);
		List<Integer> ids = new ArrayList<Integer>();
		if (m.find())
			for (String row : m.group(1).split(","))
				if (row.trim().length() > 0)
					ids.add(Integer.valueOf(row.trim().replace("'", "")));
		return ids;
	}

	/**
	 * Both ends are included, so range(21, 25) has five ids, and from greater than to gives an
	 * empty list.
	 */
	public static List<Integer> range(int from, int to) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = from; i <= to; i++)
			ids.add(i);
		return ids;
	}

	public static List<Integer> list(Integer... ids) {
		return java.util.Arrays.asList(ids);
	}

	/**
	 * Turns each column name into its filter field, so filter("NAME", "%er") posts sqlPNAME=%er
	 * over the empty default that form puts there. The pairs must come in even count, or reading
	 * the value past the end throws.
	 */
	String filter(String... columnValuePairs) throws Exception {
		String[] fields = new String[columnValuePairs.length];
		for (int i = 0; i < fields.length; i += 2) {
			fields[i] = "sqlP" + columnValuePairs[i];
			fields[i + 1] = columnValuePairs[i + 1];
		}
		return web.post(form(fields));
	}

	@Test
	void rendersTheTableNavigatorFilterRowAndToolbar() throws Exception {
		String html = web.get("/page");
		assertEquals(200, web.status);
		assertTrue(html.contains("class=re_headertxt>Name<"));
		// Twenty-five rows at the default page size of 10 make three pages, the last holding five.
		assertTrue(html.contains("Total: 25 (3 pages)"));
		assertEquals(range(1, 10), ids(html));
		// Baker is id 2, so his salary is 1000 + 200 = 1,200.00, his hire date 2020-01-02 shows
		// day first, and his shift 28800 + 120 = 28920 seconds shows as 08:02.
		assertTrue(html.contains("<td  class=re_row  align='left'>Baker</td>"));
		assertTrue(html.contains("<td  class=re_row  nowrap  align='right'>1,200.00</td>"));
		assertTrue(html.contains("<td  class=re_row  nowrap  align='right'>02/01/2020</td>"));
		assertTrue(html.contains("<td  class=re_row  nowrap  align='right'>08:02</td>"));
		assertTrue(html.contains("name='" + ID + "sqlPNAME'") || html.contains("name=\"" + ID + "sqlPNAME\""));
		assertTrue(html.contains("exportType=print") && html.contains("exportType=xls") && html.contains("exportType=pdf"));
		assertTrue(html.contains("id='" + ID + "currentPage'"));
	}

	@Test
	void pagesByLinkAndSizeAndKeepsTheLastPage() throws Exception {
		web.get("/page");
		assertEquals(range(21, 25), ids(web.post(form("currentPage", "3", "startLink", "1"))));
		// A bare GET carries no paging fields, yet it still shows page 3, because the session kept
		// it.
		assertEquals(range(21, 25), ids(web.get("/page")));
		String bigger = web.post(form("currentPage", "1", "startLink", "1", "pageSize", "20"));
		assertEquals(range(1, 20), ids(bigger));
		// At 20 a page, 25 rows need two pages.
		assertTrue(bigger.contains("Total: 25 (2 pages)"));
	}

	@Test
	void sortsByClickCtrlClickAndResets() throws Exception {
		web.get("/page");
		String bySalary = web.post(form("SORTSALARY", "-1", "SortOrderSALARY", "0", "SORTNAME", "0",
				"SortOrderNAME", "-1", "worked", "1"));
		// Salary is 1000 + 100 × id, so descending salary lists ids 25 down to 16.
		assertEquals(list(25, 24, 23, 22, 21, 20, 19, 18, 17, 16), ids(bySalary));
		String byDeptThenSalary = web.post(form("SORTDEPT_ID", "1", "SortOrderDEPT_ID", "0", "SORTSALARY", "-1",
				"SortOrderSALARY", "1", "SORTNAME", "0", "SortOrderNAME", "-1", "worked", "1"));
		// DEPT_ID with SortOrder 0 ranks before SALARY with SortOrder 1. Department 10 holds the
		// 13 odd ids, so page 1 is 25 down to 7 in descending salary.
		assertEquals(list(25, 23, 21, 19, 17, 15, 13, 11, 9, 7), ids(byDeptThenSalary));
		String page2 = web.post(form("currentPage", "2", "startLink", "1"));
		// The sort survives a post that only turns the page. Page 2 ends department 10 with 5, 3
		// and 1, then starts department 20 at 24.
		assertEquals(list(5, 3, 1, 24, 22, 20, 18, 16, 14, 12), ids(page2));
		assertEquals(range(1, 10), ids(web.post(form("reseted", "1", "currentPage", "1", "startLink", "1"))));
	}

	@Test
	void filtersStringColumns() throws Exception {
		// The names ending in er are Baker, Foster, Parker, Turner, Walker and Zimmer. A bare j
		// matches Jones as a prefix, case ignored.
		assertEquals(list(2, 6, 16, 20, 23, 25), ids(filter("NAME", "%er")));
		assertEquals(list(10), ids(filter("NAME", "j")));
		assertEquals(list(11), ids(filter("NAME", "=king")));
		// The ^ sign joins alternatives with or. In the next line the & sign requires both, so
		// names starting with a or d and ending in s leave Adams (1) and Davis (4).
		assertEquals(list(1, 25), ids(filter("NAME", "adams^zimmer")));
		assertEquals(list(1, 4), ids(filter("NAME", "(a^d)&%s")));
		assertEquals(list(), ids(filter("NAME", "=null")));
		assertTrue(filter("NAME", "!=null").contains("Total: 25"));
	}

	@Test
	void filtersNumberDateAndTimeColumns() throws Exception {
		// A salary of 1000 + 100i between 3000 and 3299 gives i = 20, 21 and 22. A filter of 1,700
		// is read with its group separator and gives id 7.
		assertEquals(list(20, 21, 22), ids(filter("SALARY", ">=3000&<3300")));
		assertEquals(list(7), ids(filter("SALARY", "1,700")));
		assertEquals(range(20, 25), ids(filter("HIRED", ">=20/01/2020")));
		assertEquals(list(5), ids(filter("HIRED", "05/01/2020")));
		// 08:05 is 28800 + 300 seconds, the shift of id 5. A filter of <08:03 leaves ids 1 and 2.
		assertEquals(list(5), ids(filter("SHIFT_START", "08:05")));
		assertEquals(list(1, 2), ids(filter("SHIFT_START", "<08:03")));
	}

	@Test
	void filtersByPossibleValuesAndResets() throws Exception {
		String html = web.get("/page");
		assertTrue(html.contains(">Accounting</option>") && html.contains(">R&amp;D</option>"), html);
		assertEquals(list(2, 4, 6, 8, 10, 12, 14, 16, 18, 20), ids(filter("DEPT_ID", "20")));
		// #NULL! is the value that form posts for DEPT_ID by default, and it leaves the table
		// unfiltered.
		assertTrue(filter("DEPT_ID", "#NULL!").contains("Total: 25"));
		filter("NAME", "a");
		assertTrue(web.post(form("sqlPNAME", "", "reseted", "1")).contains("Total: 25"));
	}

	@Test
	void showsAggregatesOfAllAndOfFilteredRecords() throws Exception {
		String all = web.get("/page");
		assertTrue(all.contains("title='All records:'"));
		// The total salary is 25 × 1000 + 100 × (1 + … + 25) = 25,000 + 32,500 = 57,500.
		assertTrue(all.contains(">57,500.00<"));
		assertFalse(all.contains("title='Filtered records:'"));
		String filtered = filter("DEPT_ID", "10");
		assertTrue(filtered.contains("title='Filtered records:'"), filtered);
		// The 13 odd ids sum their salaries to 13,000 + 100 × 169 = 29,900. The total of all
		// records is still shown next to it.
		assertTrue(filtered.contains(">29,900.00<"));
		assertTrue(filtered.contains(">57,500.00<"));
	}

	@Test
	void bindsStatementArgumentsAndTheWhereMarker() throws Exception {
		assertTrue(filter("P_DEPT", "10").contains("Total: 13"));
		// The lambda runs on every request, so the bindings come from that request's parameters. A
		// GET without where passes null to setWhereMarker.
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "employees.xml");
			engine.resetPrefilteredBindedVariables();
			engine.bindPrefilteredVariable("P_DEPT", (Object) request.getParameter("dept"));
			engine.setWhereMarker(request.getParameter("where"));
			return engine.drawReport(request, false);
		});
		// Department 20 with the URL-encoded E.SALARY > 2000 keeps the even ids above 10, that is
		// 12 to 24, seven rows. Without the marker, all 12 even ids remain.
		assertTrue(web.get("/page?dept=20&where=E.SALARY+%3E+2000").contains("Total: 7"));
		assertTrue(web.get("/page?dept=20").contains("Total: 12"));
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "employees.xml");
			engine.resetBindedVariables();
			engine.bindVariable("P_DEPT", "10");
			engine.setWhereMarker(null);
			return engine.drawReport(request, false);
		});
		assertTrue(web.get("/page").contains("Total: 13"));
		// a statement may end with its bind marker
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "tail.xml");
			engine.bindVariable("P_MIN", "20");
			return engine.drawReport(request, false);
		});
		// tail.xml has its own report id, so its rows are read through that id's script array.
		assertEquals(range(21, 25), ids(web.get("/page"), ReportEngine.getReportId("tail.xml")));
	}

	@Test
	void hidesAndShowsColumns() throws Exception {
		web.get("/page");
		String hidden = web.get("/page?" + ID + "hideCol=SALARY");
		assertFalse(hidden.contains(">Salary<"));
		String shown = web.get("/page?" + ID + "showCol=NAME&" + ID + "showCol=SALARY");
		// showCol lists the columns to keep, so Hired disappears. A new session brings it back,
		// which shows the choice is held per session.
		assertTrue(shown.contains(">Salary<") && !shown.contains(">Hired<"));
		web.newSession();
		assertTrue(web.get("/page").contains(">Hired<"));
	}

	@Test
	void aChangedBindingReturnsToAPageThatExists() throws Exception {
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "employees.xml");
			engine.bindPrefilteredVariable("P_DEPT", request.getParameter("dept"));
			return engine.drawReport(request, false);
		});
		web.post(form("currentPage", "3", "startLink", "1"));
		Map page3 = form("currentPage", "3", "startLink", "1");
		page3.put("dept", "10");
		// The dept=10 binding leaves 13 rows, and the page shows the first ten odd ids rather than
		// the page 3 it asked for.
		assertEquals(list(1, 3, 5, 7, 9, 11, 13, 15, 17, 19), ids(web.post(page3)));
	}

	/**
	 * query is appended to /page as it stands, so it must be empty or start with ?.
	 */
	String draw(String descriptor, String query) throws Exception {
		web.setPage(request -> PagedReportEngine.makeReport(request, descriptor));
		return web.get("/page" + query);
	}

	/** Without a translator the navigator still counts pages; a template without a tag gets no highlight. */
	@Test
	void drawsWithoutATranslatorOrAnOpeningTag() throws Exception {
		// The navigator alone counts 25 rows as three pages, the same count the first test sees on
		// the full page.
		web.setPage(request -> PagedReportEngine.getInstance(request, "employees.xml").getPageNavigator()
				.drawPageNavigator(25, "always", 0, null, Locale.ENGLISH));
		assertTrue(web.get("/page").contains("Total: 25 (3 pages)"));
		assertEquals(1, ReportEngine.parseTemplate("{ID}", null, Locale.ENGLISH, true).size());
	}

	@Test
	void drawsAPivotTable() throws Exception {
		String html = draw("bands.xml", "");
		assertTrue(html.contains(">HIGH<") && html.contains(">LOW<"), html);
		// department 10: 5 LOW (1100..1900), 8 HIGH; department 20: 4 LOW, 8 HIGH
		assertTrue(html.replaceAll("\\s+", " ").matches(".*>10<.*>8<.*>5<.*>20<.*>8<.*>4<.*"));
		// each department's row has its own id and the rows alternate
		String id = ReportEngine.getReportId("bands.xml");
		// The rows of the pivot are told apart by the report id followed by the row's index.
		assertTrue(html.contains("id='" + id + "0'") && html.contains("id='" + id + "1'"), html);
	}

	@Test
	void pagesByComboTakesSqlPossibleValuesAndShowsAFailedAggregate() throws Exception {
		String id = ReportEngine.getReportId("staff.xml");
		String html = draw("staff.xml", "");
		// The pager is a select element that calls gotoPage with this report's id, and the
		// department options come from SQL.
		assertTrue(html.contains("<select") && html.contains("gotoPage" + id), html);
		assertTrue(html.contains(">Dept 10<") && html.contains(">Dept 20<"));
		assertTrue(html.contains("Invalid query"));
		// The report asks for page 5 at 5 rows a page, but department 20 has only 12 rows, which
		// make 3 pages.
		assertTrue(web.get("/page?" + id + "pageSize=5&" + id + "currentPage=5&" + id + "startLink=1&" + id
				+ "sqlPDEPT_ID=20").contains("Total: 12 (3 pages)"));
	}

	@Test
	void drawsNoDataWhenTheDescriptorSaysNever() throws Exception {
		String html = draw("hidden.xml", "");
		assertEquals(200, web.status);
		assertFalse(html.contains("class=re_row"));
	}
}
