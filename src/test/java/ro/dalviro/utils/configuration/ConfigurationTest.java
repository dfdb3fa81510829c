package ro.dalviro.utils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.log.Log;

class ConfigurationTest {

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
		ConfigHolder.getConfigHolder().setProperty("empty.key", "");
		assertNull(ConfigHolder.getConfigHolder().getProperty("empty.key"));
	}

	@Test
	void theLogWritesAtItsLevelToTheFileWithTheFormatter() throws Exception {
		long marker = System.nanoTime();
		Log.getInstance().warning("warning-" + marker);
		Log.getInstance().fine("fine-" + marker);
		String text = logText();
		assertTrue(text.contains("WARNING: warning-" + marker));
		assertFalse(text.contains("fine-" + marker));
	}
}
