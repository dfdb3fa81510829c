/*
 * Runs the shared report jobs on H2 in DB2 mode, after loading the employee fixture.
 */
package ro.dalviro.utils.reportengine.db;

import org.junit.jupiter.api.BeforeAll;

import ro.dalviro.utils.db.DialectJobs;

class Db2ReportTest extends ReportJobs {

	@BeforeAll
	static void database() throws Exception {
		DialectJobs.pointAt("DB2", "DB2");
		ReportFixture.createEmployees();
	}
}
