package ro.dalviro.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateTool {

	private static final String DEFAULT_FORMAT = "dd/MM/yyyy";

	/**
	 * @return the same day at 00:00:00.000, as a new object; null for null
	 */
	public static Date truncateDate(Date date) {
		if (date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Parses the whole value with the format (dd/MM/yyyy when there is none).
	 *
	 * @return the date, or null when the value is empty or does not match the format
	 */
	public static Date parseDateFromString(String value, String format) {
		if (value == null || value.trim().length() == 0)
			return null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				format == null || format.length() == 0 ? DEFAULT_FORMAT : format);
		dateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		String text = value.trim();
		Date date = dateFormat.parse(text, position);
		return position.getIndex() == text.length() ? date : null;
	}
}
