/*
 * Runs the shared report jobs with databaseServer MSSQL on H2 in MSSQLServer mode.
 */
package ro.dalviro.utils.reportengine.db;

import org.junit.jupiter.api.BeforeAll;

import ro.dalviro.utils.db.DialectJobs;

class MssqlReportTest extends ReportJobs {

	@BeforeAll
	static void database() throws Exception {
		DialectJobs.pointAt("MSSQL", "MSSQLServer");
		ReportFixture.createEmployees();
	}
}
