package ro.dalviro.utils.type;

import java.text.DecimalFormat;

/**
 * Hands out number formats for a pattern in standard syntax; each call gets its own instance,
 * since callers set the locale's symbols on it.
 */
public class NumberFormatManager {

	public static DecimalFormat getFormat(String pattern) {
		return new DecimalFormat(pattern);
	}
}
