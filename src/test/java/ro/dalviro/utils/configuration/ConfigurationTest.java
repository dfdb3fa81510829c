/*
 * Tests the configuration read from application.properties and the log it sets up. One test swaps
 * the ConfigHolder and Log singletons out by reflection and hides the properties file behind a
 * class loader. It restores all of this in finally, so later tests see the normal setup.
 */
package ro.dalviro.utils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.log.Log;

class ConfigurationTest {

	/**
	 * Flushes the log's handlers, then concatenates every target/test.log* file except lock files,
	 * since the log may span several numbered files.
	 */
	static String logText() throws Exception {
		for (Handler h : Log.getInstance().getHandlers())
			h.flush();
		StringBuilder text = new StringBuilder();
		for (File f : new File("target").listFiles())
			if (f.getName().startsWith("test.log") && !f.getName().endsWith(".lck"))
				text.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return text.toString();
	}

	@Test
	void referencesAreResolvedAndEmptyValuesAreMissing() {
		assertEquals("target/test.log", Configuration.getLogFilePath());
		assertEquals("WARNING", Configuration.getLogLevel());
		assertEquals("java.util.logging.SimpleFormatter", Configuration.getLogFormatter());
		// An empty value counts as missing.
		ConfigHolder.getConfigHolder().setProperty("empty.key", "");
		assertNull(ConfigHolder.getConfigHolder().getProperty("empty.key"));
	}

	@Test
	void withoutThePropertiesFileTheHolderIsNullAndTheErrorIsLogged() throws Exception {
		Field holder = ConfigHolder.class.getDeclaredField("configHolder");
		Field log = Log.class.getDeclaredField("theLog");
		holder.setAccessible(true);
		log.setAccessible(true);
		Object savedHolder = holder.get(null);
		Object savedLog = log.get(null);
		ClassLoader classpath = Thread.currentThread().getContextClassLoader();
		List<String> messages = new ArrayList<String>();
		// Collects messages; attached to the ro.dalviro logger, it also receives records from
		// child loggers.
		Handler recorder = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger parent = Logger.getLogger("ro.dalviro");
		parent.addHandler(recorder);
		// Only application.properties becomes unfindable; other resources still load.
		Thread.currentThread().setContextClassLoader(new ClassLoader(classpath) {
			public URL getResource(String name) {
				return "application.properties".equals(name) ? null : super.getResource(name);
			}
		});
		// Clearing both singletons forces getConfigHolder to initialise again under the hiding
		// loader.
		holder.set(null, null);
		log.set(null, null);
		try {
			assertNull(ConfigHolder.getConfigHolder());
			// Matches the exact logged text, including its trailing newline.
			assertTrue(messages.contains("ConfigHolder initialization failed: \n"), messages.toString());
		} finally {
			Thread.currentThread().setContextClassLoader(classpath);
			holder.set(null, savedHolder);
			log.set(null, savedLog);
			parent.removeHandler(recorder);
		}
	}

	@Test
	void theLogWritesAtItsLevelToTheFileWithTheFormatter() throws Exception {
		long marker = System.nanoTime();
		Log.getInstance().warning("warning-" + marker);
		Log.getInstance().fine("fine-" + marker);
		String text = logText();
		assertTrue(text.contains("WARNING: warning-" + marker));
		// At level WARNING the fine record is filtered out.
		assertFalse(text.contains("fine-" + marker));
	}
}
