package ro.dalviro.utils.reportengine.db;

import org.junit.jupiter.api.BeforeAll;

import ro.dalviro.utils.configuration.ConfigHolder;

class MssqlReportTest extends ReportJobs {

	@BeforeAll
	static void database() throws Exception {
		ConfigHolder.getConfigHolder().setProperty("databaseServer", "MSSQL");
		ConfigHolder.getConfigHolder().setProperty("client.url", "jdbc:h2:mem:MSSQLServer;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		ReportFixture.createEmployees();
	}
}
