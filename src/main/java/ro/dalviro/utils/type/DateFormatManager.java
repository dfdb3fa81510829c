package ro.dalviro.utils.type;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Hands out date formats; each call gets its own instance, since callers change it.
 */
public class DateFormatManager {

	public static DateFormat getFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
