/*
 * Checks that both J2EE connection providers hand out connections from a data source bound in
 * Jetty's JNDI. The @BeforeAll binds an H2 in-memory database named jndi, and each test asks
 * DATABASE() which database it reached. A connection to any other database therefore fails the
 * check.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalviro.utils.db.DBJ2eePoolConnection.DBJ2eePoolConnection;

class JndiTest {

	@BeforeAll
	static void bindTheDataSource() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:jndi;MODE=Oracle;DB_CLOSE_DELAY=-1");
		// bound in Jetty's JNDI, as a container binds its data sources
		new Resource("jdbc/reports", ds);
	}

	private static String name(Connection c) throws Exception {
		// H2 reports the database name in upper case, hence JNDI for the URL's jndi.
		ResultSet rs = c.createStatement().executeQuery("select DATABASE() from dual");
		rs.next();
		return rs.getString(1);
	}

	@Test
	void theJ2eeProviderServesTheBoundDataSource() throws Exception {
		DBJ2eePoolConnection provider = new DBJ2eePoolConnection();
		Connection c = provider.getConnection();
		assertEquals("JNDI", name(c));
		// The connection goes back through the same provider that handed it out.
		provider.releaseConnection(c);
	}

	@Test
	void dbConnection2ServesTheBoundDataSource() throws Exception {
		Connection c = DBConnection2.getConnection();
		assertEquals("JNDI", name(c));
		DBConnection2.releaseConnection(c);
	}
}
