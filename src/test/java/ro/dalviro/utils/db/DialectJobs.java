/*
 * Sets up one database dialect and holds the DBFactory tests that each dialect subclass inherits.
 * A subclass's @BeforeAll calls useServer. useServer writes the server name and an in-memory H2
 * URL into the shared ConfigHolder, creates DEPT and EVT, and inserts four departments. The
 * inherited tests then read DEPT's dictionary through the table descriptor and fetch one sorted
 * page through the dialect's paged search engine. The report tests call pointAt on its own to set
 * the same two properties.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;

/** The DBFactory jobs of one databaseServer, on H2 in the matching mode. */
public abstract class DialectJobs {

	/** Points databaseServer and the client pool at H2 in the mode, before the library is used. */
	public static void pointAt(String databaseServer, String h2Mode) {
		ConfigHolder config = ConfigHolder.getConfigHolder();
		config.setProperty("databaseServer", databaseServer);
		// The in-memory database is named after the mode, so each mode gets its own database.
		// DB_CLOSE_DELAY=-1 keeps it alive after its last connection closes, and INIT runs the
		// classpath script h2-oracle.sql as each connection opens.
		config.setProperty("client.url", "jdbc:h2:mem:" + h2Mode + ";MODE=" + h2Mode
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:h2-oracle.sql'");
	}

	static void useServer(String databaseServer, String h2Mode) throws Exception {
		pointAt(databaseServer, h2Mode);
		DBHelper.executeUpdateStatement("create table DEPT (ID NUMBER(10) primary key, NAME VARCHAR2(40), "
				+ "BUDGET NUMBER(12,2), OPENED DATE)", null);
		DBHelper.executeUpdateStatement("create table EVT (MSG VARCHAR2(100))", null);
		// IDs 1 to 4 follow this order; sorted by NAME the rows read Audit, Legal, Research,
		// Sales, which the paging test depends on. BUDGET and OPENED stay null.
		String[] names = { "Sales", "Audit", "Legal", "Research" };
		for (int i = 0; i < names.length; i++)
			DBHelper.executeUpdateStatement("insert into DEPT (ID, NAME) values (?, ?)", DaoTest.params(
					new Long(i + 1), DBColumnDescriptor.TYPE_LONG, names[i], DBColumnDescriptor.TYPE_STRING));
	}

	@Test
	void theDescriptorReadsTheDictionary() throws Exception {
		// The name is given in mixed case, and the descriptor is still expected to find DEPT and
		// its key column.
		IDBTableDescriptor dept = DBFactory.getTableDescriptor("Dept");
		assertEquals("ID", dept.getPkColumnName());
		DBRow row = new DBRow("DEPT");
		assertEquals(DBColumnDescriptor.TYPE_LONG, row.getType("ID"));
		assertEquals(DBColumnDescriptor.TYPE_STRING, row.getType("NAME"));
		// NUMBER(10) maps to a long but NUMBER(12,2) to a double, so the scale decides between the
		// two.
		assertEquals(DBColumnDescriptor.TYPE_DOUBLE, row.getType("BUDGET"));
		assertEquals(DBColumnDescriptor.TYPE_DATE, row.getType("OPENED"));
	}

	@Test
	void thePagedSearchEngineReturnsOnePage() throws Exception {
		IPagedSearchEngine engine = DBFactory.getPagedSearchEngine();
		List names = new Vector();
		Map values = new HashMap();
		values.put("startIdx", 2);
		values.put("stopIdx", 3);
		List order = new Vector();
		order.add(new OrderByEntry("NAME", "ASC", "s", true));
		// The index arguments 2 and 3 ask for the second and third rows of the NAME-ordered
		// result, with ID as the tie-breaking order.
		String sql = engine.getSQLStatement("SELECT * FROM ( select ID, NAME from DEPT ) innerStatement", order,
				new OrderByEntry("ID", "ASC", "n", true), names, values, 2, 3);
		Connection c = DBConnection.getConnection();
		try {
			// specialDbImplQuery lets the dialect adjust the paged statement before it is prepared
			// and bound with the same names and values.
			PreparedStatement ps = Utils.getInternalPreparedStatement(c, engine.specialDbImplQuery(sql), names,
					values, null, Locale.ENGLISH);
			ResultSet rs = ps.executeQuery();
			List page = new ArrayList();
			while (rs.next())
				page.add(rs.getString("NAME"));
			// The sorted names are Audit, Legal, Research, Sales, so rows 2 to 3 are Legal and
			// Research.
			assertEquals("[Legal, Research]", page.toString());
		} finally {
			// The connection is released even when an assertion fails, so a pool slot isn't lost
			// to the next test.
			DBConnection.releaseConnection(c);
		}
	}
}
