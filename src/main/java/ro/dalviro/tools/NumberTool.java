package ro.dalviro.tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Parses numbers written with a format and the separators of a locale. Bad input gives null.
 */
public class NumberTool {

	private final NumberFormat numberFormat;

	/**
	 * @param format
	 *            a pattern in standard syntax, e.g. "#,##0.00"; null takes the locale's own
	 * @param locale
	 *            the locale whose separators are read; null means the default locale
	 */
	public NumberTool(String format, Locale locale) {
		Locale l = locale == null ? Locale.getDefault() : locale;
		if (format == null || format.length() == 0)
			numberFormat = NumberFormat.getNumberInstance(l);
		else
			numberFormat = new DecimalFormat(format, new DecimalFormatSymbols(l));
	}

	private Number parse(String s) {
		if (s == null)
			return null;
		String text = s.trim();
		if (text.length() == 0)
			return null;
		ParsePosition position = new ParsePosition(0);
		Number number = numberFormat.parse(text, position);
		return position.getIndex() == text.length() ? number : null;
	}

	public Double parseDouble(String s) {
		Number n = parse(s);
		return n == null ? null : new Double(n.doubleValue());
	}

	public Float parseFloat(String s) {
		Number n = parse(s);
		return n == null ? null : new Float(n.floatValue());
	}

	public Long parseLong(String s) {
		Number n = parse(s);
		return n == null ? null : new Long(n.longValue());
	}

	public Integer parseInteger(String s) {
		Number n = parse(s);
		return n == null ? null : new Integer(n.intValue());
	}
}
