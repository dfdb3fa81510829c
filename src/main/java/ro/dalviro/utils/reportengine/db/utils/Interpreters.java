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
		Object parValRaw = (Object) arguments.get(fFld.getArgumentName());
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

			ArrayList l_cmds = Utils.parseCommands(parVal);
			String s_rr = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(s_rr, false));
			for (Iterator it = l_cmds.iterator(); it.hasNext();) {
				String next_c = (String) it.next();
				ranges = StringUtils.replaceAll(next_c, Interpreters.interpretCommandString(next_c, fFld, tableAlias),
						ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("n")) {

			// detectez comenzile AND/OR - sa vad numarul acestora po numar egal
			// cu bucatile de replace
			// aceasta trebuie rulata inan de parsarea comenzilor
			ArrayList l_cmds = Utils.parseCommands(parVal);
			String s_rr = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(s_rr, false));
			for (Iterator it = l_cmds.iterator(); it.hasNext();) {
				String next_c = (String) it.next();

				ranges = StringUtils.replaceAll(next_c, Interpreters.interpretCommandNumber(next_c, fFld, translator,
						locale, tableAlias), ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("d")) {

			ArrayList l_cmds = Utils.parseCommands(parVal);
			String s_rr = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(s_rr, false));
			for (Iterator it = l_cmds.iterator(); it.hasNext();) {
				String next_c = (String) it.next();

				ranges = StringUtils.replaceAll(next_c, Interpreters.interpretCommandDate(next_c, fFld, translator,
						locale, tableAlias), ranges);
			}

			// acum interpretam
			String com = StringUtils.join(ranges);
			clause = clause + com;

		} else if (rc.colType.equals("t")) {

			ArrayList l_cmds = Utils.parseCommands(parVal);
			String s_rr = Utils.rewriteAndOrOperators(parVal);

			ranges.add(new Range(s_rr, false));
			for (Iterator it = l_cmds.iterator(); it.hasNext();) {
				String next_c = (String) it.next();

				ranges = StringUtils.replaceAll(next_c, Interpreters.interpretCommandTime(next_c, fFld, translator,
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

		String command1 = "";
		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		// detectez % attas - ca sa se asocieze operatorul de comparatie
		boolean is_startOps = false;
		if (oper == null && value.startsWith("%")) {
			is_startOps = true;
		}

		if (is_startOps)
			value = value.substring(1);

		boolean is_endOps = false;
		if (oper == null && value.endsWith("%")) {
			is_endOps = true;
		}
		if (is_endOps)
			value = value.substring(0, value.length() - 1);

		// value-ul din comanda
		value = Utils.failSafe(value);
		String operator = "LIKE";

		// daca sunt comparatiile scrise direct dpdv sintactic, atunci "=" si
		// "!="
		if (oper != null && !is_startOps && !is_endOps) {
			operator = oper;
		}

		// valoarea care se atribuie; un LIKE fara % la inceput cauta dupa prefix
		String value2compare = (is_startOps ? "%" : "") + value
				+ (is_endOps || (operator.equals("LIKE") && !is_startOps) ? "%" : "");

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			command1 = command1 + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			command1 = command1 + " ) ";
			return command1;
		}

		// daca pentru gasire insensibila la case si acest caracter - atunci la
		// stanga si la dreapta se cauta upper()
		String _for_search_left = dbColName;
		String _for_search_right = "'" + value2compare + "'";
		if (!rc.caseSensitive) {
			_for_search_left = Utils.embraceUpper(tableAliasText + _for_search_left);
			_for_search_right = Utils.embraceUpper(_for_search_right);
		} else {
			_for_search_left = tableAliasText + _for_search_left;
		}

		command1 = command1 + " ( " + _for_search_left + " " + operator + " ";
		command1 = command1 + " " + _for_search_right + " ";

		command1 = command1 + " ) ";

		return command1;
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

		String command1 = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			command1 = command1 + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			command1 = command1 + " ) ";
			return command1;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String _for_search_left = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getNumberValue(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			_for_search_left = Utils.embraceUpper(tableAliasText + _for_search_left);
		} else {
			_for_search_left = tableAliasText + _for_search_left;
		}

		command1 = command1 + " ( " + _for_search_left + " " + operator + " ";
		command1 = command1 + " " + valToComp + " ";
		command1 = command1 + " ) ";

		return command1;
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

		String command1 = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			command1 = command1 + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			command1 = command1 + " ) ";
			return command1;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String _for_search_left = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getToDateFunction(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			_for_search_left = Utils.embraceUpper(tableAliasText + _for_search_left);
		} else {
			_for_search_left = tableAliasText + _for_search_left;
		}
		command1 = command1 + " ( " + _for_search_left + " " + operator + " ";
		command1 = command1 + " " + valToComp + " ";
		command1 = command1 + " ) ";

		return command1;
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

		String command1 = "";

		String[] cmd = Utils.stripOperator(command, Constants.POSSIBLE_OPERATORS);
		String oper = cmd[0];
		String value = cmd[1];

		value = Utils.failSafe(value);

		String operator = oper;
		if (operator == null)
			operator = "=";

		// daca am null-uri - aceste comenzi se interpreteaza special
		if (value.equalsIgnoreCase("null") && (operator.equals("=") || operator.equals("!="))) {
			command1 = command1 + " ( " + tableAliasText + dbColName + " "
					+ (operator.equals("=") ? "is null" : "is not null") + " ";
			command1 = command1 + " ) ";
			return command1;
		}

		// daca pentru gasire insensibila la case - atunci la stanga se cauta
		// upper()
		String _for_search_left = dbColName;
		String valToComp = DBFactory.getPagedSearchEngine().getToTimeFunction(value, rc.format, translator, locale);

		if (!rc.caseSensitive) {
			_for_search_left = Utils.embraceUpper(tableAliasText + _for_search_left);
		} else {
			_for_search_left = tableAliasText + _for_search_left;
		}
		command1 = command1 + " ( " + _for_search_left + " " + operator + " ";
		command1 = command1 + " " + valToComp + " ";
		command1 = command1 + " ) ";

		return command1;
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

		String _h = h < 10 ? "0" + h : "" + h;
		String _m = m < 10 ? "0" + m : "" + m;
		String _s = s < 10 ? "0" + s : "" + s;
		f = StringUtils.replaceAll(f, "HH", _h);
		f = StringUtils.replaceAll(f, "H", "" + h);
		f = StringUtils.replaceAll(f, "mm", "" + _m);
		f = StringUtils.replaceAll(f, "m", "" + m);
		f = StringUtils.replaceAll(f, "ss", "" + _s);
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
