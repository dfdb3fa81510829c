package ro.dalviro.utils.reportengine.generic.utils;

import java.util.Locale;

import ro.dalviro.utils.translator.ITranslator;

/**
 * Message keys written as "{!key}" and variables written as "&lt;!--$Name--&gt;".
 */
public class KeyUtils {

	private static final String KEY_START = "{!";
	private static final String KEY_END = "}";

	public static boolean isKey(String s) {
		return s != null && s.startsWith(KEY_START) && s.endsWith(KEY_END) && s.length() >= 3;
	}

	/**
	 * "{!x}" gives "x"; any other text comes back unchanged.
	 */
	public static String cleanKey(String s) {
		return isKey(s) ? s.substring(KEY_START.length(), s.length() - KEY_END.length()) : s;
	}

	/**
	 * Translates a plain or braced key; a missing translator, key or message gives the default.
	 */
	public static Object parseKeySafe(String key, ITranslator translator, Locale locale, Object defaultValue) {
		if (key == null || translator == null)
			return defaultValue;
		try {
			String message = translator.getMessage(cleanKey(key), locale);
			return message == null || message.equals("") ? defaultValue : message;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Translates every "{!key}" inside the text and leaves the rest as it is. A key without a
	 * translation stays as the bare key.
	 */
	public static String parseStatement(String text, ITranslator translator, Locale locale) {
		if (text == null)
			return null;
		StringBuffer result = new StringBuffer();
		int from = 0;
		while (true) {
			int start = text.indexOf(KEY_START, from);
			int end = start < 0 ? -1 : text.indexOf(KEY_END, start + KEY_START.length());
			if (end < 0) {
				result.append(text.substring(from));
				return result.toString();
			}
			String key = text.substring(start + KEY_START.length(), end);
			result.append(text.substring(from, start)).append(parseKeySafe(key, translator, locale, key));
			from = end + KEY_END.length();
		}
	}

	/**
	 * Replaces every "&lt;!--$variableName--&gt;" in the text by the value.
	 */
	public static String replaceVariable(String text, String variableName, String value) {
		return StringUtils.replaceAll(text, "<!--$" + variableName + "-->", value);
	}
}
