/*
 * Drives the data report engine for people.xml and related descriptors through an embedded web
 * page. WebTester serves a handler that draws the report; each test gets or posts the report's
 * form and reads back the row ids in the HTML. Filters, sort and paging live in the web session
 * between requests, and newSession starts clean. In the fixture the tests rely on, employee n
 * earns 1000 + 100·n for ids 1 to 25, and all 25 salaries sum to 57,500.00. Department 10 holds 13
 * rows summing to 29,900.00.
 */
package ro.dalviro.utils.reportengine.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.dalviro.utils.reportengine.db.ReportJobs.list;
import static ro.dalviro.utils.reportengine.db.ReportJobs.range;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.dalviro.svapnt.common.session.GenericSession;
import ro.dalviro.svapnt.common.session.GenericSessionImpl;
import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.reportengine.db.ReportFixture;
import ro.dalviro.utils.reportengine.db.ReportJobs;
import ro.dalviro.utils.reportengine.generic.ReportEngineOperator;

/** The data report engine through ReportEngineOperator and the session facade, on table EMP. */
class DataReportTest {

	/**
	 * Every form field name starts with this id, so it must match the id the engine derives for
	 * people.xml.
	 */
	static final String ID = ReportEngine.getReportId("people.xml");
	WebTester web;

	@BeforeAll
	static void database() throws Exception {
		ReportFixture.createEmployees();
	}

	@BeforeEach
	void openPage() throws Exception {
		// By default each request draws people.xml through its operator; tests swap the handler
		// with setPage to call other engine methods.
		web = new WebTester().start(request -> ReportEngineOperator.getInstance(request, "people.xml").drawReport(request));
	}

	@AfterEach
	void closePage() throws Exception {
		web.close();
	}

	/**
	 * Pulls this report's row ids out of the drawn HTML, in display order.
	 */
	static List<Integer> ids(String html) {
		return ReportJobs.ids(html, ID);
	}

	/** The form a browser posts: page size, the filters (empty but those given), other fields given. */
	String post(String... nameValuePairs) throws Exception {
		// Pairs are put after the defaults and so override them; an odd-length argument list
		// overruns the array on its last name.
		Map form = new HashMap();
		form.put(ID + "pageSize", "10");
		for (String column : new String[] { "id", "name", "salary", "hired" })
			form.put(ID + "sqlP" + column, "");
		// deptId starts as #NULL! rather than an empty string.
		form.put(ID + "sqlPdeptId", "#NULL!");
		for (int i = 0; i < nameValuePairs.length; i += 2)
			form.put(ID + nameValuePairs[i], nameValuePairs[i + 1]);
		return web.post(form);
	}

	@Test
	void theOperatorPicksTheEngineByDescriptorFile() throws Exception {
		web.setPage(request -> ReportEngineOperator.getInstance(request, request.getParameter("report")).getTableTitle());
		assertEquals("People", web.get("/page?report=people.xml"));
		assertEquals("Employees", web.get("/page?report=employees.xml"));
	}

	@Test
	void pagesCountsAndSorts() throws Exception {
		String first = web.get("/page");
		// 25 rows at 10 per page make 3 pages of 10, 10 and 5, so page 3 holds ids 21 to 25.
		assertTrue(first.contains("Total: 25 (3 pages)"));
		assertEquals(range(1, 10), ids(first));
		assertEquals(range(21, 25), ids(post("currentPage", "3", "startLink", "1")));
		// SortOrdersalary 0 makes salary the first sort key, descending, with name second. Because
		// salary rises with id, the first page lists ids 25 down to 16.
		assertEquals(list(25, 24, 23, 22, 21, 20, 19, 18, 17, 16), ids(post("currentPage", "1", "SORTsalary", "-1", "SortOrdersalary", "0",
				"SORTname", "0", "SortOrdername", "-1", "worked", "1")));
		// Resetting drops the sort and returns to page 1 in id order.
		assertEquals(range(1, 10), ids(post("reseted", "1")));
	}

	@Test
	void filtersEachClassAndShowsAggregates() throws Exception {
		web.get("/page");
		// %er is a LIKE pattern for names ending in er.
		assertEquals(list(2, 6, 16, 20, 23, 25), ids(post("sqlPname", "%er")));
		// The & joins two bounds: salaries 3000 to 3200 belong to ids 20, 21 and 22.
		assertEquals(list(20, 21, 22), ids(post("sqlPsalary", ">=3000&<3300")));
		// The date reads day first, 20 January 2020, and leaves ids 20 to 25.
		assertEquals(range(20, 25), ids(post("sqlPhired", ">=20/01/2020")));
		String dept = post("sqlPdeptId", "10");
		assertTrue(dept.contains("Total: 13"));
		// 29,900.00 is the salary sum of the 13 department-10 rows, and 57,500.00 is the sum over
		// all 25 (25·1000 + 100·325).
		assertTrue(dept.contains("29,900.00") && dept.contains("57,500.00"), dept);
		// The department's option label is HTML-escaped.
		assertTrue(dept.contains(">R&amp;D</option>"), dept);
	}

	@Test
	void aSortStaysInItsSession() throws Exception {
		post("SORTdeptId", "1", "SortOrderdeptId", "0", "SORTname", "1", "SortOrdername", "1", "worked", "1");
		web.get("/page");
		web.newSession();
		// The sort posted in the first session must not reach a new session, which shows ids 1 to
		// 10 in id order again.
		assertEquals(range(1, 10), ids(web.get("/page")));
	}

	@Test
	void bindsArgumentsAndTheWhereMarkerThroughTheOperator() throws Exception {
		web.setPage(request -> {
			ReportEngineOperator operator = ReportEngineOperator.getInstance(request, "people.xml");
			// Prefiltered bindings are reset on each request, so one request's cap doesn't carry
			// into the next.
			operator.resetPrefilteredBindedVariables();
			if (request.getParameter("max") != null)
				operator.bindPrefilteredVariable("maxSalary", request.getParameter("max"));
			if (request.getParameter("maxNumber") != null)
				operator.bindPrefilteredVariable("maxSalary", Double.valueOf(request.getParameter("maxNumber")));
			operator.setWhereMarker(request.getParameter("where"));
			operator.setLastSelectedId(7);
			return operator.getReportId() + "|" + operator.getWhereMarker() + "|" + operator.drawReport(request);
		});
		// The text 2,000.00 is read as a formatted number; a cap of 2000 keeps ids 1 to 10, a cap
		// of 1500 keeps ids 1 to 5.
		assertTrue(web.get("/page?max=2,000.00").contains("Total: 10"));
		assertTrue(web.get("/page?maxNumber=1500").contains("Total: 5"));
		String where = web.get("/page?where=o.deptId+%3D+10");
		// The where parameter is o.deptId = 10 URL-encoded; getWhereMarker returns it unchanged,
		// and the 13 department-10 rows remain.
		assertTrue(where.startsWith(ID + "|o.deptId = 10|") && where.contains("Total: 13"));
		// The last selected id is drawn as a hidden form field.
		assertTrue(where.contains("name=\"" + ID + "lastSelectedId\" value=\"7\""), where);
	}

	@Test
	void drawsTheListsTheCallerHandsIn() throws Exception {
		// makeReport draws the caller's rows and aggregate values without a query; 1,333.50 is
		// 1234.5 + 99.
		web.setPage(request -> PagedReportEngine.makeReport(
				Arrays.asList(new Person(7, "Ana", 1234.5), new Person(8, "Dan", 99)), Arrays.asList(1333.5),
				Arrays.asList(1333.5), request, "people.xml"));
		String html = web.get("/page");
		assertEquals(list(7, 8), ids(html));
		assertTrue(html.contains(">Ana<") && html.contains("1,234.50") && html.contains("1,333.50"), html);
		web.setPage(request -> PagedReportEngine.makeReport(Arrays.asList(new Person(7, "Ana", 1234.5)),
				Arrays.asList((Object) null), Arrays.asList((Object) null), request, "people.xml"));
		String none = web.get("/page");
		// A null aggregate is drawn as a non-breaking space in the aggregate cell.
		assertTrue(none.contains("re_aggregate\" align='right' >&nbsp;</td>"), none);
	}

	/** Print-all leaves the navigator out; a navigator drawn without a translator still counts pages. */
	@Test
	void printsAllWithoutTheNavigatorAndCountsPagesWithoutATranslator() throws Exception {
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "people.xml");
			if (request.getParameter("navigator") != null)
				return engine.getPageNavigator().drawPageNavigator(25, "always", 0, null, Locale.ENGLISH);
			return engine.drawReport((GenericSession) GenericSessionImpl.getInstance(GenericSession.class), request, true);
		});
		String all = web.get("/page");
		assertTrue(all.contains(">Adams<") && !all.contains(ID + "pageNumber"), all);
		assertTrue(web.get("/page?navigator=1").contains("Total: 25 (3 pages)"));
	}

	/** The highlight goes into the row's own tag, bare or with attributes, not into its first cell. */
	@Test
	void putsTheHighlightIntoTheRowTag() throws Exception {
		// For a bare tag and for a tag with attributes alike, the first template symbol must be
		// just <tr, leaving room to add attributes inside the tag.
		for (String row : new String[] { "<tr>\n<td class='a'>{id}</td></tr>", "<tr class='b'>\n<td>{id}</td></tr>" })
			assertEquals("<tr", ((TemplateSymbol) ReportEngine.parseTemplate(row, null, Locale.ENGLISH, true).get(0)).value);
	}

	@Test
	void pagesTheRowsTheCallerCutsByTheNavigator() throws Exception {
		web.setPage(request -> {
			PagedReportEngine engine = PagedReportEngine.getInstance(request, "people.xml");
			PageNavigator navigator = engine.getPageNavigator();
			List rows = new Vector();
			// The handler cuts the page itself. Page p of size s holds ids (p−1)·s+1 to min(12,
			// p·s), so page 2 of 10 gives 11 and 12.
			for (int i = (navigator.getCurrentPage() - 1) * navigator.getPageSize() + 1; i <= Math.min(12,
					navigator.getCurrentPage() * navigator.getPageSize()); i++)
				rows.add(new Person(i, ReportFixture.NAMES[i - 1], 1000 + 100 * i));
			// The total is set by hand because no query runs; the navigator counts pages from it.
			engine.getSearchEngine().setTotalCount(12);
			return PagedReportEngine.makeReport(rows, Arrays.asList(0.0), Arrays.asList(0.0), request, "people.xml");
		});
		web.get("/page");
		String page2 = post("currentPage", "2", "startLink", "1");
		assertEquals(list(11, 12), ids(page2));
		assertTrue(page2.contains("id='" + ID + "currentPage'  value='2'"), page2);
		// Page size 3 on page 1 gives ids 1 to 3.
		assertEquals(range(1, 3), ids(post("currentPage", "1", "pageSize", "3")));
	}

	@Test
	void aChangedBindingReturnsToAPageThatExists() throws Exception {
		web.setPage(request -> {
			ReportEngineOperator operator = ReportEngineOperator.getInstance(request, "people.xml");
			// The cap comes from a posted form field carrying the report's prefix.
			operator.bindVariable("maxSalary", request.getParameter(ID + "max"));
			return operator.drawReport(request);
		});
		web.get("/page");
		post("currentPage", "3", "startLink", "1");
		// With the cap 1500 only 5 rows and one page remain, so the requested page 3 no longer
		// exists and the report returns to page 1.
		assertEquals(range(1, 5), ids(post("currentPage", "3", "startLink", "1", "max", "1500")));
	}

	/** capped.xml caps the salary in both statements; an unbound or reset cap drops out of both. */
	@Test
	void bindsTheValuesAPageTakesFromTheRequestToBothStatements() throws Exception {
		web.setPage(request -> {
			ReportEngineOperator operator = ReportEngineOperator.getInstance(request, "capped.xml");
			String call = request.getParameter("call"), max = request.getParameter("max");
			if ("bindVariable".equals(call))
				operator.bindVariable("maxSalary", max);
			else if ("bindPrefilteredVariable".equals(call))
				operator.bindPrefilteredVariable("maxSalary", max);
			else if ("bindPrefilteredVariableAggregates".equals(call))
				operator.bindPrefilteredVariableAggregates("maxSalary", max);
			else if ("reset".equals(call)) {
				operator.resetBindedVariables();
				operator.resetPrefilteredBindedVariables();
				operator.resetBindedVariableAggregates();
				operator.resetPrefilteredBindedVariableAggregates();
			}
			return operator.drawReport(request);
		});
		String unbound = web.get("/page");
		// Unbound, the cap drops out: all 25 rows count and the sum is 57,500.00.
		assertTrue(unbound.contains("Total: 25") && unbound.contains(">57,500.00<") && unbound.contains(">00:00:10<"), unbound);
		for (String call : new String[] { "bindVariable", "bindPrefilteredVariable", "bindPrefilteredVariableAggregates" }) {
			web.newSession();
			String html = web.get("/page?max=1500&call=" + call);
			// The aggregates-only binding leaves the count at 25 but caps the sum at 6,500.00
			// (1100 + … + 1500 for ids 1 to 5). The other two calls cap both the count and the
			// sum.
			assertTrue(html.contains(call.endsWith("Aggregates") ? "Total: 25" : "Total: 5"), call + html);
			assertTrue(html.contains(">6,500.00<"), call + html);
		}
		web.newSession();
		web.get("/page?max=1500&call=bindVariable");
		String reset = web.get("/page?call=reset");
		// Resetting after a binding brings back the uncapped count and sum.
		assertTrue(reset.contains("Total: 25") && reset.contains(">57,500.00<"), reset);
	}

	@Test
	void theOperatorDelegatesToTheJdbcEngine() throws Exception {
		web.setPage(request -> {
			ReportEngineOperator operator = ReportEngineOperator.getInstance(request, "employees.xml");
			String call = request.getParameter("call");
			Vector none = new Vector();
			if ("bind".equals(call)) {
				operator.bindVariable("P_DEPT", "10");
				// P_DEPT 10 goes to the rows and to the prefiltered aggregates, so both the count
				// of 13 and the sum of 29,900.00 follow department 10.
				operator.bindPrefilteredVariableAggregates("P_DEPT", "10");
			} else if ("bindAggregates".equals(call)) {
				// Binding only the aggregates to department 20 changes the sum to 27,600.00.
				operator.bindVariableAggregates("P_DEPT", "20");
			} else if ("reset".equals(call)) {
				operator.resetBindedVariables();
				// An empty exclude list resets every prefiltered binding.
				operator.resetPrefilteredBindedVariablesWithExclude(none);
				operator.resetBindedVariableAggregates();
				operator.resetPrefilteredBindedVariableAggregatesWithExclude(none);
			}
			operator.setNumberTypePriceFormat("#,##0.000");
			// The format is set and read back on the operator before drawing, so the response
			// starts with it.
			return operator.getNumberTypePriceFormat() + operator.drawReport(request);
		});
		String bound = web.get("/page?call=bind");
		assertTrue(bound.startsWith("#,##0.000") && bound.contains("Total: 13") && bound.contains(">29,900.00<"));
		assertTrue(web.get("/page?call=bindAggregates").contains(">27,600.00<"));
		String reset = web.get("/page?call=reset");
		assertTrue(reset.contains("Total: 25") && reset.contains(">57,500.00<"));
	}
}
