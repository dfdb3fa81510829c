/*
 * Runs the shared report jobs on the default configuration, without calling pointAt.
 */
package ro.dalviro.utils.reportengine.db;

import org.junit.jupiter.api.BeforeAll;

class OracleReportTest extends ReportJobs {

	@BeforeAll
	static void database() throws Exception {
		ReportFixture.createEmployees();
	}
}
