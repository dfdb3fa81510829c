package ro.dalviro.utils.translator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Hands out one translator per resource bundle name.
 */
public class TranslatorFactory {

	private static final Map translators = new HashMap();

	/**
	 * @param bundleName
	 *            the base name of the resource bundle, e.g. "reportEngine.ReportEngineMessages"
	 * @return a translator over that bundle, never null
	 */
	public static synchronized ITranslator getTranslator(String bundleName) {
		ITranslator translator = (ITranslator) translators.get(bundleName);
		if (translator == null) {
			translator = new BundleTranslator(bundleName);
			translators.put(bundleName, translator);
		}
		return translator;
	}

	/**
	 * Translator over a resource bundle: a missing bundle or key gives null.
	 */
	private static class BundleTranslator implements ITranslator {

		private final String bundleName;

		BundleTranslator(String bundleName) {
			this.bundleName = bundleName;
		}

		public String getMessage(String key, Locale locale) {
			if (key == null)
				return null;
			try {
				return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale)
						.getString(key);
			} catch (MissingResourceException e) {
				return null;
			}
		}
	}
}
