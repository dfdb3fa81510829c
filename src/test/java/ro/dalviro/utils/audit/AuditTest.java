/*
 * Drives Audit through real HTTP sessions. The page initialises the session's audit on login or
 * batch, and on each request it registers a column and fires one event at each of three levels,
 * which RecordingAudit records.
 */
package ro.dalviro.utils.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.WebTester;
import ro.dalviro.utils.exceptions.UTLBusinessException;

class AuditTest {

	@Test
	void eventsAreRecordedUpToTheConfiguredLevelForTheSession() throws Exception {
		try (WebTester web = new WebTester().start(request -> {
			String action = request.getParameter("action");
			if ("login".equals(action))
				Audit.initInstance(request.getSession(), "Ana", request.getRemoteAddr());
			else if ("batch".equals(action))
				Audit.initInstance(request.getSession(), new HashMap());
			Audit audit = Audit.getInstance(request.getSession());
			audit.registeredColumn("ID", "7");
			audit.execute(Audit.MINIM, "EMP", "insert");
			audit.execute(Audit.MEDIU, "EMP", "update");
			audit.execute(Audit.MAXIM, "EMP", "delete");
			return "ok";
		})) {
			web.get("/page?action=login");
			web.get("/page");
			// Two requests give two events each: the MAXIM event is never recorded, and the second
			// request reuses the audit that the login stored in the session.
			assertEquals(Arrays.asList("Ana@127.0.0.1 EMP insert {ID=7}", "Ana@127.0.0.1 EMP update {ID=7}",
					"Ana@127.0.0.1 EMP insert {ID=7}", "Ana@127.0.0.1 EMP update {ID=7}"), RecordingAudit.events);
			RecordingAudit.events.clear();
			web.get("/page?action=batch");
			// Re-initialising the same session for a batch drops the user and the address, which
			// print as null.
			assertEquals(Arrays.asList("null@null EMP insert {ID=7}", "null@null EMP update {ID=7}"),
					RecordingAudit.events);
		}
	}

	@Test
	void aSessionWithoutAuditIsABusinessError() throws Exception {
		try (WebTester web = new WebTester().start(request -> {
			try {
				Audit.getInstance(request.getSession());
				return "found";
			} catch (UTLBusinessException e) {
				return e.getMessageKey();
			}
		})) {
			// With no audit in the session, getInstance throws a business exception, and the page
			// returns its key.
			assertEquals("audit.AuditInstanceNotFound", web.get("/page"));
		}
	}
}
