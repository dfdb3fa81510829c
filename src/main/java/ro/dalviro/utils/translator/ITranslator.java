package ro.dalviro.utils.translator;

import java.util.Locale;

/**
 * Gives the text of a message key in a locale.
 */
public interface ITranslator {

	/**
	 * @param key
	 *            the bare message key, e.g. "reportEngine.filter"
	 * @param locale
	 *            the locale; null means the default locale
	 * @return the message, or null when the key has no translation
	 */
	public String getMessage(String key, Locale locale);
}
