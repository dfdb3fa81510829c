package ro.dalviro.utils.reportengine.db;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.db.DBHelper;

/** Table EMP with 25 employees, and a page that draws employees.xml as a JSP would. */
public class ReportFixture {

	public static final String[] NAMES = { "Adams", "Baker", "Clark", "Davis", "Evans", "Foster", "Garcia", "Hughes",
			"Irwin", "Jones", "King", "Lewis", "Moore", "Nolan", "Owens", "Parker", "Quinn", "Reed", "Smith",
			"Turner", "Upton", "Vance", "Walker", "Young", "Zimmer" };
	public static final String ID = ReportEngine.getReportId("employees.xml");

	/** EMP: ID i (1-based), NAME NAMES[i-1], SALARY 1000 + 100 i, HIRED 2020-01-i, DEPT_ID 10 for odd i else 20,
	 * SHIFT_START 08:00 + i minutes, in seconds. */
	public static void createEmployees() throws Exception {
		DBHelper.executeUpdateStatement("create table EMP (ID NUMBER(10) primary key, NAME VARCHAR2(40), "
				+ "SALARY NUMBER(10,2), HIRED DATE, DEPT_ID NUMBER(4), SHIFT_START NUMBER(6))", null);
		for (int i = 1; i <= NAMES.length; i++)
			DBHelper.executeUpdateStatement("insert into EMP values (" + i + ", '" + NAMES[i - 1] + "', "
					+ (1000 + 100 * i) + ", TIMESTAMP '" + Timestamp.valueOf("2020-01-" + (i < 10 ? "0" : "") + i
					+ " 00:00:00") + "', " + (i % 2 == 1 ? 10 : 20) + ", " + (28800 + 60 * i) + ")", null);
	}

	public static WebTester startPage() throws Exception {
		return new WebTester().start(request -> PagedReportEngine.makeReport(request, "employees.xml"));
	}

	/** The form fields a browser posts for the report: page size, empty filters, and the ones given. */
	public static Map form(String... nameValuePairs) {
		Map form = new HashMap();
		form.put(ID + "pageSize", "10");
		for (String column : new String[] { "ID", "NAME", "SALARY", "HIRED", "SHIFT_START" })
			form.put(ID + "sqlP" + column, "");
		form.put(ID + "sqlPDEPT_ID", "#NULL!");
		for (int i = 0; i < nameValuePairs.length; i += 2)
			form.put(ID + nameValuePairs[i], nameValuePairs[i + 1]);
		return form;
	}
}
