package ro.dalviro.utils.reportengine.generic.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Text helpers shared by both report engines.
 */
public class StringUtils {

	/**
	 * Replaces every occurrence of find, as plain text, in one pass from left to right.
	 */
	public static String replaceAll(String source, String find, String replacement) {
		if (source == null || find == null || find.length() == 0)
			return source;
		StringBuffer result = new StringBuffer();
		int from = 0;
		int at;
		while ((at = source.indexOf(find, from)) >= 0) {
			result.append(source.substring(from, at)).append(replacement);
			from = at + find.length();
		}
		return result.append(source.substring(from)).toString();
	}

	/**
	 * Replaces the first occurrence of find, left to right, in the ranges not yet replaced: that
	 * range is split around it and the replacement stands between, marked replaced, so a later
	 * command never matches inside text an earlier one produced. An occurrence inside the " and "
	 * or " or " that Utils.rewriteAndOrOperators put between the commands does not count. Serves
	 * the Range classes of both engines; the new pieces are of the class of the range split.
	 */
	public static ArrayList replaceAll(String find, String replacement, ArrayList ranges) {
		if (find == null || find.length() == 0)
			return ranges;
		ArrayList result = new ArrayList();
		boolean done = false;
		for (Iterator it = ranges.iterator(); it.hasNext();) {
			Object range = it.next();
			int at = done || isReplaced(range) ? -1 : indexOutsideOperators(contentOf(range), find);
			if (at < 0) {
				result.add(range);
				continue;
			}
			String content = contentOf(range);
			if (at > 0)
				result.add(newRange(range, content.substring(0, at), false));
			result.add(newRange(range, replacement, true));
			if (at + find.length() < content.length())
				result.add(newRange(range, content.substring(at + find.length()), false));
			done = true;
		}
		return result;
	}

	private static int indexOutsideOperators(String content, String find) {
		for (int at = content.indexOf(find); at >= 0; at = content.indexOf(find, at + 1)) {
			if (!withinOperator(content, at, find.length(), " and ") && !withinOperator(content, at, find.length(), " or "))
				return at;
		}
		return -1;
	}

	private static boolean withinOperator(String content, int at, int length, String operator) {
		for (int op = content.indexOf(operator); op >= 0 && op <= at; op = content.indexOf(operator, op + 1)) {
			if (at + length <= op + operator.length())
				return true;
		}
		return false;
	}

	/**
	 * Concatenates the content of the ranges, in order.
	 */
	public static String join(List ranges) {
		StringBuffer result = new StringBuffer();
		for (Iterator it = ranges.iterator(); it.hasNext();) {
			result.append(contentOf(it.next()));
		}
		return result.toString();
	}

	private static boolean isReplaced(Object range) {
		if (range instanceof ro.dalviro.utils.reportengine.db.utils.Range)
			return ((ro.dalviro.utils.reportengine.db.utils.Range) range).hasBeenReplaced;
		return ((ro.dalviro.utils.reportengine.data.utils.Range) range).hasBeenReplaced;
	}

	private static String contentOf(Object range) {
		if (range instanceof ro.dalviro.utils.reportengine.db.utils.Range)
			return ((ro.dalviro.utils.reportengine.db.utils.Range) range).content;
		return ((ro.dalviro.utils.reportengine.data.utils.Range) range).content;
	}

	private static Object newRange(Object like, String content, boolean hasBeenReplaced) {
		if (like instanceof ro.dalviro.utils.reportengine.db.utils.Range)
			return new ro.dalviro.utils.reportengine.db.utils.Range(content, hasBeenReplaced);
		return new ro.dalviro.utils.reportengine.data.utils.Range(content, hasBeenReplaced);
	}

	/**
	 * Turns HTML text into plain text: line breaks become new lines, other tags go, entities are
	 * decoded. Null gives "".
	 */
	public static String computeFromHtmlToTextString(String html) {
		if (html == null)
			return "";
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		StringBuffer result = new StringBuffer();
		int from = 0;
		int at;
		while ((at = text.indexOf('&', from)) >= 0) {
			int end = text.indexOf(';', at);
			String decoded = end < 0 ? null : decodeEntity(text.substring(at + 1, end));
			if (decoded == null) {
				result.append(text.substring(from, at + 1));
				from = at + 1;
			} else {
				result.append(text.substring(from, at)).append(decoded);
				from = end + 1;
			}
		}
		return result.append(text.substring(from)).toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("nbsp"))
			return " ";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.equals("amp"))
			return "&";
		try {
			if (name.startsWith("#x") || name.startsWith("#X"))
				return String.valueOf((char) Integer.parseInt(name.substring(2), 16));
			if (name.startsWith("#"))
				return String.valueOf((char) Integer.parseInt(name.substring(1)));
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/**
	 * The text of a filter value as it is shown on the printable page: unchanged.
	 */
	public static String computeToURLString(String text) {
		return text;
	}
}
