/*
 * Runs the shared dialect jobs on H2 in MSSQLServer mode and checks that a row of the keyless EVT
 * table is inserted.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MssqlDialectTest extends DialectJobs {

	@BeforeAll
	static void server() throws Exception {
		useServer("mssql", "MSSQLServer");
	}

	@Test
	void rowsOfATableWithoutKeyAreInserted() throws Exception {
		DBRow row = new DBRow("EVT");
		row.setString("MSG", "started");
		DAORow.dbInsert(row);
		assertEquals(1, DBHelper.getCount("EVT", "MSG = 'started'", null));
	}
}
