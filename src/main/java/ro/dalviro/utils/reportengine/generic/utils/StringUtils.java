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
	 * Splits every range not yet replaced around the occurrences of find, and puts the replacement
	 * in their place as ranges marked replaced, so a later command never matches inside text an
	 * earlier one produced. Serves the Range classes of both engines; the new pieces are of the
	 * class of the range they come from.
	 */
	public static ArrayList replaceAll(String find, String replacement, ArrayList ranges) {
		if (find == null || find.length() == 0)
			return ranges;
		ArrayList result = new ArrayList();
		for (Iterator it = ranges.iterator(); it.hasNext();) {
			Object range = it.next();
			if (isReplaced(range)) {
				result.add(range);
				continue;
			}
			String content = contentOf(range);
			int from = 0;
			int at;
			while ((at = content.indexOf(find, from)) >= 0) {
				if (at > from)
					result.add(newRange(range, content.substring(from, at), false));
				result.add(newRange(range, replacement, true));
				from = at + find.length();
			}
			if (from < content.length())
				result.add(newRange(range, content.substring(from), false));
		}
		return result;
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
