/*
 * Runs the shared dialect jobs against H2 in DB2 mode, with databaseServer set to DB2.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalviro.utils.exceptions.UTLSystemException;

class Db2DialectTest extends DialectJobs {

	@BeforeAll
	static void server() throws Exception {
		useServer("DB2", "DB2");
	}

	@Test
	void insertsAreNotSupported() {
		// For this server, DBFactory refuses a row inserter with UTLSystemException.
		assertThrows(UTLSystemException.class, () -> DBFactory.getIInsertDAORow());
	}
}
