package ro.dalviro.utils.reportengine.db.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.generic.utils.Constants;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Toate functiile de interpretare
 * 
 */
public class Interpreters {

	/**
	 * Construieste conditia SQL pentru valoarea de filtrare a unui camp.
	 * 
	 * @param arguments
	 * @param fFld
	 * @param tableAlias
	 * @return prepared command
	 */
	public static String interpretParameter(Map arguments, FilteredField fFld, ITranslator translator, Locale locale,
			String tableAlias) throws UTLSystemException {

		String command = "";
		ReportColumn rc = fFld.reportColumn;
		Object parValRaw = arguments.get(fFld.getArgumentName());
		if (parValRaw == null || parValRaw.equals("#NULL!") || ((String) parValRaw).trim().equals(""))
			return command;

		String parVal = ((String) parValRaw).trim();
		if (!Utils.contains(Constants.POSSIBLE_COLUMN_TYPES, rc.colType))
			rc.colType = "s";

		ArrayList ranges = new ArrayList();

		String clause = command + " and ( ";
		if (rc.colType.equals("s")) {
			// detectez comenzile AND/OR - sa vad numarul acestora po numar egal
			// cu bucatile de replace
			// aceasta trebuie rulata inan de parsarea comenzilor

			ArrayList commands = Utils.parseCommands(parVal);
			String rewrittenValue = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(rewrittenValue, false));
			for (Iterator it = commands.iterator(); it.hasNext();) {
				String nextCommand = (String) it.next();
				ranges = StringUtils.replaceAll(nextCommand, Interpreters.interpretCommandString(nextCommand, fFld, tableAlias),
						ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("n")) {

			// detectez comenzile AND/OR - sa vad numarul acestora po numar egal
			// cu bucatile de replace
			// aceasta trebuie rulata inan de parsarea comenzilor
			ArrayList commands = Utils.parseCommands(parVal);
			String rewrittenValue = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(rewrittenValue, false));
			for (Iterator it = commands.iterator(); it.hasNext();) {
				String nextCommand = (String) it.next();

				ranges = StringUtils.replaceAll(nextCommand, Interpreters.interpretCommandNumber(nextCommand, fFld, translator,
						locale, tableAlias), ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("d")) {

			ArrayList commands = Utils.parseCommands(parVal);
			String rewrittenValue = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(rewrittenValue, false));
			for (Iterator it = commands.iterator(); it.hasNext();) {
				String nextCommand = (String) it.next();

				ranges = StringUtils.replaceAll(nextCommand, Interpreters.interpretCommandDate(nextCommand, fFld, translator,
						locale, tableAlias), ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("t")) {

			ArrayList commands = Utils.parseCommands(parVal);
			String rewrittenValue = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(rewrittenValue, false));
			for (Iterator it = commands.iterator(); it.hasNext();) {
				String nextCommand = (String) it.next();

				ranges = StringUtils.replaceAll(nextCommand, Interpreters.interpretCommandTime(nextCommand, fFld, translator,
						locale, tableAlias), ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		}

		command = clause + " ) ";

		return command;
	}

	/**
	 * Implementarea interpretarii unei comenzi de tip String pentru query-ul
	 * pseudo-shell.
	 * 
	 * @param command
	 * @param fFld
	 * @param tableAlias
	 * @return interpreted value
	 */
	public static String interpretCommandString(String command, FilteredField fFld, String tableAlias) {

		ReportColumn rc = fFld.reportColumn;
		String dbColName = rc.filterColumn;
		String tableAliasText = "";
		if (tableAlias != null && !tableAlias.trim().equals("")) {
			tableAliasText = tableAlias + ".";
		}

		String condition = "";
		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		// detectez % attas - ca sa se asocieze operatorul de comparatie
		boolean startsWithWildcard = false;
		if (oper == null && value.startsWith("%")) {
			startsWithWildcard = true;
		}

		if (startsWithWildcard)
			value = value.substring(1);

		boolean endsWithWildcard = false;
		if (oper == null && value.endsWith("%")) {
			endsWithWildcard = true;
		}
		if (endsWithWildcard)
			value = value.substring(0, value.length() - 1);

		// value-ul din comanda
		value = Utils.failSafe(value);
		String operator = "LIKE";

		// daca sunt comparatiile scrise direct dpdv sintactic, atunci "=" si
		// "!="
		if (oper != null && !startsWithWildcard && !endsWithWildcard) {
			operator = oper;
		}

		// valoarea care se atribuie; un LIKE fara % la inceput cauta dupa prefix
		String value2compare = (startsWithWildcard ? "%" : "") + value
				+ (endsWithWildcard || (operator.equals("LIKE") && !startsWithWildcard) ? "%" : "");

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			condition = condition + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			condition = condition + " ) ";
			return condition;
		}

		// daca pentru gasire insensibila la case si acest caracter - atunci la
		// stanga si la dreapta se cauta upper()
		String searchedColumn = dbColName;
		String searchedValue = "'" + value2compare + "'";
		if (!rc.caseSensitive) {
			searchedColumn = Utils.embraceUpper(tableAliasText + searchedColumn);
			searchedValue = Utils.embraceUpper(searchedValue);
		} else {
			searchedColumn = tableAliasText + searchedColumn;
		}

		condition = condition + " ( " + searchedColumn + " " + operator + " ";
		condition = condition + " " + searchedValue + " ";

		condition = condition + " ) ";

		return condition;
	}

	/**
	 * Implementarea interpretarii unei comenzi de tip Number pentru query-ul
	 * pseudo-shell.
	 * 
	 * @param command
	 * @param fFld
	 * @param translator
	 * @param locale
	 * @param tableAlias
	 * @return interpreted value
	 * @throws UTLSystemException
	 */
	public static String interpretCommandNumber(String command, FilteredField fFld, ITranslator translator,
			Locale locale, String tableAlias) throws UTLSystemException {

		ReportColumn rc = fFld.reportColumn;
		String dbColName = rc.filterColumn;
		String tableAliasText = "";
		if (tableAlias != null && !tableAlias.trim().equals("")) {
			tableAliasText = tableAlias + ".";
		}

		String condition = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			condition = condition + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			condition = condition + " ) ";
			return condition;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String searchedColumn = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getNumberValue(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			searchedColumn = Utils.embraceUpper(tableAliasText + searchedColumn);
		} else {
			searchedColumn = tableAliasText + searchedColumn;
		}

		condition = condition + " ( " + searchedColumn + " " + operator + " ";
		condition = condition + " " + valToComp + " ";
		condition = condition + " ) ";

		return condition;
	}

	/**
	 * Implementarea interpretarii unei comenzi de tip Date pentru query-ul
	 * pseudo-shell.
	 * 
	 * @param command
	 * @param fFld
	 * @param translator
	 * @param locale
	 * @param tableAlias
	 * @return interpreted value
	 * @throws UTLSystemException
	 */
	public static String interpretCommandDate(String command, FilteredField fFld, ITranslator translator, Locale locale,
			String tableAlias) throws UTLSystemException {

		ReportColumn rc = fFld.reportColumn;
		String dbColName = rc.filterColumn;
		String tableAliasText = "";
		if (tableAlias != null && !tableAlias.trim().equals("")) {
			tableAliasText = tableAlias + ".";
		}

		String condition = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			condition = condition + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			condition = condition + " ) ";
			return condition;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String searchedColumn = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getToDateFunction(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			searchedColumn = Utils.embraceUpper(tableAliasText + searchedColumn);
		} else {
			searchedColumn = tableAliasText + searchedColumn;
		}
		condition = condition + " ( " + searchedColumn + " " + operator + " ";
		condition = condition + " " + valToComp + " ";
		condition = condition + " ) ";

		return condition;
	}

	/**
	 * Implementarea interpretarii unei comenzi de tip Time pentru query-ul
	 * pseudo-shell.
	 * 
	 * @param command
	 * @param fFld
	 * @param translator
	 * @param locale
	 * @param tableAlias
	 * @return interpreted value
	 * @throws UTLSystemException
	 */
	public static String interpretCommandTime(String command, FilteredField fFld, ITranslator translator, Locale locale,
			String tableAlias) throws UTLSystemException {

		ReportColumn rc = fFld.reportColumn;
		String dbColName = rc.filterColumn;
		String tableAliasText = "";
		if (tableAlias != null && !tableAlias.trim().equals("")) {
			tableAliasText = tableAlias + ".";
		}

		String condition = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			condition = condition + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			condition = condition + " ) ";
			return condition;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String searchedColumn = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getToTimeFunction(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			searchedColumn = Utils.embraceUpper(tableAliasText + searchedColumn);
		} else {
			searchedColumn = tableAliasText + searchedColumn;
		}
		condition = condition + " ( " + searchedColumn + " " + operator + " ";
		condition = condition + " " + valToComp + " ";
		condition = condition + " ) ";

		return condition;
	}

	/**
	 * Interpretarea valorilor de tip timp.
	 * 
	 * @param value
	 * @param format
	 * @return value
	 */
	public static String interpretTimeValue(Number value, String format) {
		/** Se considera ca numarul este in secunde, sa il convertesc */
		short h = (short) (value.longValue() / 3600L);
		short m = (short) ((value.longValue() - h * 3600) / 60L);
		short s = (short) (value.longValue() - h * 3600 - m * 60);

		String f = format;

		String paddedHours = h < 10 ? "0" + h : "" + h;
		String paddedMinutes = m < 10 ? "0" + m : "" + m;
		String paddedSeconds = s < 10 ? "0" + s : "" + s;
		f = StringUtils.replaceAll(f, "HH", paddedHours);
		f = StringUtils.replaceAll(f, "H", "" + h);
		f = StringUtils.replaceAll(f, "mm", "" + paddedMinutes);
		f = StringUtils.replaceAll(f, "m", "" + m);
		f = StringUtils.replaceAll(f, "ss", "" + paddedSeconds);
		f = StringUtils.replaceAll(f, "s", "" + s);

		return f;
	}

	/**
	 * @param value
	 * @return byte type
	 */
	public static byte interpretDBFType(String value) {
		if ("s".equalsIgnoreCase(value))
			return (byte) 'C';
		if ("d".equalsIgnoreCase(value))
			return (byte) 'D';
		if ("n".equalsIgnoreCase(value))
			return (byte) 'N';
		if ("t".equalsIgnoreCase(value))
			return (byte) 'C';

		return (byte) 'C';
	}

}
