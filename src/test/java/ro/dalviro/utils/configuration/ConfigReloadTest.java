/*
 * Checks that rewriting application.properties on disk reloads the configuration, notifies each
 * registered handler and reconfigures the existing log. It also checks that a change noticed while
 * the file is missing does not stop later reloads. The finally block restores the file.
 */
package ro.dalviro.utils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.log.Log;

class ConfigReloadTest {

	@Test
	void aChangedFileIsReloadedAndEveryHandlerNotified() throws Exception {
		File file = new File(Thread.currentThread().getContextClassLoader().getResource("application.properties").toURI());
		long marker = System.nanoTime();
		byte[] original = Files.readAllBytes(file.toPath());
		// One count per handler registered below; await passes only once both have run.
		CountDownLatch changed = new CountDownLatch(2);
		Log.getInstance();
		ConfigHolder.getConfigHolder().registerChangeEventHandler(changed::countDown);
		ConfigHolder.getConfigHolder().registerChangeEventHandler(changed::countDown);
		try {
			// Appended keys override earlier ones; the assertion below expects the {$app.home$}
			// reference to resolve to target.
			Files.write(file.toPath(), (new String(original, "UTF-8")
					+ "\nlog.Level=FINE\nreport.dir={$app.home$}/reports/\n").getBytes("UTF-8"));
			// Moving the modification time ahead makes the change visible even where timestamps
			// are coarse.
			file.setLastModified(System.currentTimeMillis() + 2000);
			assertTrue(changed.await(10, TimeUnit.SECONDS));
			assertEquals("target/reports/", ConfigHolder.getConfigHolder().getProperty("report.dir"));
			assertEquals("FINE", Configuration.getLogLevel());
			Log.getInstance().fine("reloaded-" + marker);
			assertTrue(ConfigurationTest.logText().contains("reloaded-" + marker));
			// the reloaded log writes on in the file it opened first
			assertTrue(new String(Files.readAllBytes(new File("target/test.log.0").toPath()), "UTF-8").contains("reloaded-" + marker));
			// a change seen while the file is away for a moment fails, and the next change is read
			CountDownLatch again = new CountDownLatch(1);
			ConfigHolder.getConfigHolder().registerChangeEventHandler(again::countDown);
			File away = new File(file.getPath() + ".away");
			assertTrue(file.renameTo(away));
			// Called directly while the file is renamed away, so the reload finds no file.
			ConfigHolder.getConfigHolder().handleFileModification(file);
			Files.write(away.toPath(), (new String(original, "UTF-8") + "\nreport.dir=again/\n").getBytes("UTF-8"));
			// Four seconds ahead, past the two seconds of the first rewrite, so the time differs
			// again.
			away.setLastModified(System.currentTimeMillis() + 4000);
			assertTrue(away.renameTo(file));
			assertTrue(again.await(10, TimeUnit.SECONDS));
			assertEquals("again/", ConfigHolder.getConfigHolder().getProperty("report.dir"));
		} finally {
			Files.write(file.toPath(), original);
		}
	}
}
