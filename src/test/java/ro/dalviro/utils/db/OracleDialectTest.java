/*
 * Runs the shared dialect jobs on H2 in Oracle mode.
 */
package ro.dalviro.utils.db;

import org.junit.jupiter.api.BeforeAll;

class OracleDialectTest extends DialectJobs {

	@BeforeAll
	static void server() throws Exception {
		useServer("ORACLE", "Oracle");
	}
}
