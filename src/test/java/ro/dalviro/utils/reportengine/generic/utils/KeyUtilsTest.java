/*
 * Checks lookups in the reportEngine.ReportEngineMessages bundle and the KeyUtils helpers. Keys
 * are written {!key}. parseKeySafe falls back to its default, parseStatement translates keys
 * inside SQL text, and replaceVariable fills markers of the form <!--$Name-->.
 */
package ro.dalviro.utils.reportengine.generic.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.translator.TranslatorFactory;

class KeyUtilsTest {

	private final ITranslator translator = TranslatorFactory.getTranslator("reportEngine.ReportEngineMessages");

	@Test
	void translatorGivesNullForAMissingKey() {
		assertEquals("Filter", translator.getMessage("reportEngine.filter", Locale.ENGLISH));
		// A missing key, or an unknown bundle even with a null locale, gives null rather than an
		// exception.
		assertNull(translator.getMessage("no.such.key", Locale.ENGLISH));
		assertNull(TranslatorFactory.getTranslator("no.such.Bundle").getMessage("reportEngine.filter", null));
	}

	@Test
	void keysAreBracedAndFallBackToTheDefault() {
		assertTrue(KeyUtils.isKey("{!reportEngine.filter}"));
		assertFalse(KeyUtils.isKey("Report"));
		assertFalse(KeyUtils.isKey(null));
		assertEquals("reportEngine.filter", KeyUtils.cleanKey("{!reportEngine.filter}"));
		assertEquals("Filter", KeyUtils.parseKeySafe("{!reportEngine.filter}", translator, Locale.ENGLISH, "x"));
		// A bare key without braces is still looked up.
		assertEquals("Filter", KeyUtils.parseKeySafe("reportEngine.filter", translator, Locale.ENGLISH, "x"));
		assertEquals("Report", KeyUtils.parseKeySafe("{!missing}", translator, Locale.ENGLISH, "Report"));
		// A null translator yields the default instead of failing.
		assertEquals("Print", KeyUtils.parseKeySafe("reportEngine.print", null, Locale.ENGLISH, "Print"));
	}

	@Test
	void statementsTranslateEmbeddedKeysOnly() {
		// A key missing from the bundle is left as its bare name, with the braces stripped.
		assertEquals("select decode(x,1,'Filter','missing') from t", KeyUtils.parseStatement(
				"select decode(x,1,'{!reportEngine.filter}','{!missing}') from t", translator, Locale.ENGLISH));
		assertEquals("My report", KeyUtils.parseStatement("My report", translator, Locale.ENGLISH));
		// A {! without a closing brace stays as it is, and a null statement gives null.
		assertEquals("a {!open", KeyUtils.parseStatement("a {!open", translator, Locale.ENGLISH));
		assertNull(KeyUtils.parseStatement(null, translator, Locale.ENGLISH));
	}

	@Test
	void variablesAreReplacedLiterally() {
		// Every occurrence of the marker is replaced.
		assertEquals("where  1=1  and x=1 or  1=1 ", KeyUtils.replaceVariable(
				"where <!--$WhereMarker--> and x=1 or <!--$WhereMarker-->", "WhereMarker", " 1=1 "));
		// The $1 is inserted literally, where a regex replacement would read it as a group
		// reference.
		assertEquals("where $1", KeyUtils.replaceVariable("where <!--$FilterMarker-->", "FilterMarker", "$1"));
		assertEquals("no marker", KeyUtils.replaceVariable("no marker", "WhereMarker", "x"));
	}
}
