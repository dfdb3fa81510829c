package ro.dalviro.utils.reportengine.db;

import org.junit.jupiter.api.BeforeAll;

import ro.dalviro.utils.configuration.ConfigHolder;

class Db2ReportTest extends ReportJobs {

	@BeforeAll
	static void database() throws Exception {
		ConfigHolder.getConfigHolder().setProperty("databaseServer", "DB2");
		ConfigHolder.getConfigHolder().setProperty("client.url", "jdbc:h2:mem:DB2;MODE=DB2;DB_CLOSE_DELAY=-1");
		ReportFixture.createEmployees();
	}
}
