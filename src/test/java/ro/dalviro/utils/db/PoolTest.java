/*
 * Exercises the pool behind DBConnection only through its public calls, telling sessions apart by
 * H2's SESSION_ID(), which session reads. The tests cover waiting for a full pool, a double close,
 * idle connections closed by release, and a named pool with a decrypted password. Connections
 * taken in a test are released before it ends, mostly in finally blocks, so one failing test
 * doesn't hold slots the next one needs.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DalviroPoolConnection.DalviroPoolConnection;

class PoolTest {

	@Test
	void aCallerWaitsForTheFullPoolAndGetsAReleasedConnection() throws Exception {
		Connection first = DBConnection.getConnection();
		Connection second = DBConnection.getConnection();
		long start = System.currentTimeMillis();
		CompletableFuture<Connection> third = CompletableFuture.supplyAsync(() -> {
			try {
				return DBConnection.getConnection();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The sleep lets the third request start waiting before first is released. The
		// three-second bound then shows it was handed the released connection and did not wait out
		// a long timeout.
		Thread.sleep(300);
		DBConnection.releaseConnection(first);
		Connection got = third.get(10, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - start < 3000);
		// The handed-over connection must still run queries after its first holder released it.
		ResultSet rs = got.createStatement().executeQuery("select 1 from dual");
		assertTrue(rs.next());
		DBConnection.releaseConnection(got);
		DBConnection.releaseConnection(second);
	}

	@Test
	void aConnectionClosedTwiceGoesBackToThePoolOnce() throws Exception {
		Connection once = DBConnection.getConnection();
		once.close();
		// If the second close returned the connection again, the pool would hold it twice and the
		// next two gets could share one session, which the inequality below catches.
		once.close();
		Connection first = DBConnection.getConnection();
		Connection second = DBConnection.getConnection();
		try {
			assertNotEquals(session(first), session(second));
		} finally {
			DBConnection.releaseConnection(first);
			DBConnection.releaseConnection(second);
		}
	}

	@Test
	void eachInstanceClosesItsOwnIdleConnections() throws Exception {
		DBConnection.getInstance();
		DalviroPoolConnection other = new DalviroPoolConnection();
		Connection c = other.getConnection();
		Object id = session(c);
		other.releaseConnection(c);
		// release must close this instance's idle connection. Seen from a connection of the shared
		// pool, its session then no longer appears in INFORMATION_SCHEMA.SESSIONS.
		other.release();
		Connection check = DBConnection.getConnection();
		try {
			ResultSet rs = check.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS where SESSION_ID = " + id);
			rs.next();
			assertEquals(0, rs.getInt(1));
		} finally {
			DBConnection.releaseConnection(check);
		}
	}

	static Object session(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("select SESSION_ID() from dual");
		rs.next();
		return rs.getObject(1);
	}

	@Test
	void eachPoolDecryptsItsOwnPassword() throws Exception {
		DalviroPoolConnection pools = (DalviroPoolConnection) DBConnection.getInstance();
		// The name selects the pool configured under secured, with its own url and password
		// settings.
		Connection c = pools.getConnection("secured");
		assertNotNull(c);
		pools.releaseConnection(c);
		// the pool opened the database with the decrypted password
		String url = ConfigHolder.getConfigHolder().getProperty("secured.url");
		// The pool's connection opened the in-memory database, which stays alive and accepts the
		// plain password. This confirms the pool passed the decrypted value.
		try (Connection direct = DriverManager.getConnection(url, "SA", "secret")) {
			assertTrue(direct.createStatement().executeQuery("select 1 from dual").next());
		}
	}
}
