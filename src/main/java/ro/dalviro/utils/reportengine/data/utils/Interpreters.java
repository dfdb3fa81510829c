/*
 * Turns a user's filter text for one report column into a SQL WHERE fragment, and formats stored
 * time and export type values. interpretParameter reads the field's parameter, splits it into
 * commands and picks a string, number, date or time interpreter from the column's class and type.
 * Each command is swapped for the SQL its interpreter returns, inside a list of Range pieces, and
 * the joined pieces are wrapped as " and ( ... ) ". The number and date interpreters emit a
 * database-specific conversion expression and put the parsed value into a map supplied by the
 * caller. The key is "x" + selectIndex + column name, so the SQL and the values travel together.
 */
package ro.dalviro.utils.reportengine.data.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ro.dalviro.tools.DateTool;
import ro.dalviro.tools.NumberTool;
import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.generic.utils.Constants;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;
import ro.dalviro.utils.translator.ITranslator;

public class Interpreters {


    /**
     * Returns "" (no condition) when the parameter is absent, equal to "#NULL!" or blank; any
     * other result starts with " and ( " and ends with " ) ". A present value is cast to String,
     * so parameter values must be strings.
     */
    public static  String interpretParameter(Map parameters, FilteredField f, Map dateValues, Map numberValues, Map numericAdapters, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {

        String result = "";         // fragmentul SQL generat
        ReportColumn rc = f.reportColumn;
        Object valObj = parameters.get(f.getArgumentName());
        // The null test comes before the cast and trim, and short-circuits them.
        if (valObj == null || valObj.equals("#NULL!") || ((String)valObj).trim().equals("")) {
            return result;
        }
        String value = ((String)valObj).trim();



        // An unknown colType is written back to the shared ReportColumn as "s", so later calls on
        // the same column see "s" too.
        if (!Utils.contains(Constants.POSSIBLE_COLUMN_TYPES, rc.colType)) {
            rc.colType = "s";
        }

        String command = "";

        ArrayList ranges;

        result += " and ( ";
        // The branch order matters: a numeric class whose colType is "t" skips the number branch
        // and reaches the time branch, unless it is a date class.
        if (Utils.isAString(rc.className)) {
            ArrayList commands = Utils.parseCommands(value);

            String rewrittenValue = Utils.rewriteAndOrOperators(value);

            // The filter starts as one unsubstituted Range holding the whole rewritten text; each
            // command's SQL is then substituted into these pieces in turn.
            ranges = new ArrayList();
            ranges.add(new Range(rewrittenValue, false));

            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                ranges = StringUtils.replaceAll(command, interpretCommandString(command, f, tableAlias), ranges);
            }
            result += StringUtils.join(ranges);
        }
        else if (Utils.isANumber(rc.className) && !rc.colType.equals("t")) {

            ArrayList commands = Utils.parseCommands(value);

            String rewrittenValue = Utils.rewriteAndOrOperators(value);

            ranges = new ArrayList();
            ranges.add(new Range(rewrittenValue, false));

            // Pre-incremented per command, so the first command uses index 1; within one field,
            // every command gets its own value-map key, e.g. "x1price" and "x2price".
            byte selectIndex = 0;
            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                System.out.println("command = "+command);
                ranges = StringUtils.replaceAll(command, interpretCommandNumber(command, f, numberValues, numericAdapters, ++selectIndex, translator, locale, tableAlias), ranges);
            }
            result += StringUtils.join(ranges);
        }
        else if (Utils.isADate(rc.className)) {
            ArrayList commands = Utils.parseCommands(value);

            String rewrittenValue = Utils.rewriteAndOrOperators(value);

            ranges = new ArrayList();
            ranges.add(new Range(rewrittenValue, false));

            byte selectIndex = 0;
            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                ranges = StringUtils.replaceAll(command, interpretCommandDate(command, f, dateValues, ++selectIndex, translator, locale, tableAlias), ranges);
            }
            result += StringUtils.join(ranges);
        }
        else if (rc.colType.equals("t")) { // time
            ArrayList commands = Utils.parseCommands(value);

            String rewrittenValue = Utils.rewriteAndOrOperators(value);

            ranges = new ArrayList();
            ranges.add(new Range(rewrittenValue, false));

            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                ranges = StringUtils.replaceAll(command, interpretCommandTime(command, f, translator, locale, tableAlias), ranges);
            }
            result += StringUtils.join(ranges);
        }

        result += " ) ";

        return result;
    }

    /**
     * Builds one string condition. With no operator, a leading or trailing % becomes a LIKE
     * wildcard, and plain text gets a trailing %, so "abc" gives ( col LIKE 'abc%' ), "%abc" gives
     * LIKE '%abc' and "%abc%" gives LIKE '%abc%'. With an explicit operator, the % characters stay
     * in the value, e.g. "=x%" compares with 'x%'.
     */
    public static  String interpretCommandString(String cmd, FilteredField f, String tableAlias) {
        ReportColumn rc = f.reportColumn;
        String filterColumn = rc.filterColumn;
        String operator = "";
        String result = "";
        // A null or blank alias leaves the column unqualified; otherwise "t" gives "t.col".
        String alias = (tableAlias == null || tableAlias.trim().equals("")) ? "" : tableAlias + ".";
        String orId = "";

        boolean wildcard_first = false, wildcard_last = false;

        String temp[] = Utils.stripOperator(cmd, Constants.POSSIBLE_OPERATORS);
        operator = temp[0];
        String value = temp[1];

        if (operator == null && value.startsWith("%")) {
            wildcard_first = true;
            value = value.substring(1);
        }
        if (operator == null && value.endsWith("%")) {
            wildcard_last = true;
            value = value.substring(0, value.length() - 1);
        }
        // failSafe runs after the wildcards are stripped, and the wildcards are added back outside
        // the escaped value.
        value = Utils.failSafe(value);

        String op = operator;
        if (op == null || wildcard_first || wildcard_last) {
            op = "LIKE";
        }
        String startWildcard = (wildcard_first) ? ("%") : ("");

        // The trailing % is added when one was typed, or when LIKE came from a missing operator
        // and no wildcard was typed.
        String endWildcard = (wildcard_last || (op.equals("LIKE") && !wildcard_first && !wildcard_last)) ? ("%") : ("");

        /** a special case which helps in case when value == null */
        if (value.equalsIgnoreCase("null") && (op.equals("=") || op.equals("!="))) {
            op = (op.equals("=")) ? ("is null") : ("is not null");
            result += orId + " ( " + alias + filterColumn + " " + op + " ";
            result += " ) ";
        }
        else {
            // For case-insensitive columns, both the column and the literal are wrapped by
            // embraceUpper, so the comparison ignores case on both sides.
            result += orId + " ( " + ((rc.caseSensitive) ? (alias + filterColumn) : (Utils.embraceUpper(alias + filterColumn))) + " " + op + " ";
            result += " " + ((rc.caseSensitive) ? ("'" + startWildcard + value + endWildcard + "'") : (Utils.embraceUpper("'" + startWildcard + value + endWildcard + "'"))) + " ";
            result += " ) ";
        }
        return result;
    }

    /**
     * Builds one numeric condition; the operator defaults to "=". The column is compared with a
     * conversion expression from the paged search engine, not with a literal. The value is parsed
     * with the column's format and locale. It throws UTLSystemException when parsing fails.
     */
    public static  String interpretCommandNumber(String cmd, FilteredField f, Map numberValues, Map numericAdapters, byte selectIndex, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        ReportColumn rc = f.reportColumn;
        String filterColumn = rc.filterColumn;
        String result = "";
        String alias = (tableAlias == null || tableAlias.trim().equals("")) ? "" : tableAlias + ".";
        String orId = "";

        String temp[] = Utils.stripOperator(cmd, Constants.POSSIBLE_OPERATORS);

        String operator = temp[0];
        String value = Utils.failSafe(temp[1]);

        // "null" with = or != becomes IS NULL or IS NOT NULL; with another operator, it is parsed
        // as a number and fails.
        String op = (operator == null) ? ("=") : (operator);
        /** a special case which helps in case when value == null */
        if (value.equalsIgnoreCase("null") && (op.equals("=") || op.equals("!="))) {
            op = (op.equals("=")) ? ("is null") : ("is not null");
            result += orId + " ( " + alias + filterColumn + " " + op + " ";
            result += " ) ";
        }
        else {
            String vname = alias + filterColumn;
            String toNumberFunction = DBFactory.getEJB3PagedSearchEngine().getToNumberFunction(f.reportColumn.columnName, value, selectIndex, rc.format, translator, locale);
            NumberTool nt = new NumberTool(rc.format, locale);
            Number number = Utils.getExactClassValue(value, f.reportColumn.className, nt);
            if (number == null) {
                throw new UTLSystemException("Invalid number: \"" + value + "\". Couldn't parse it with \"" + rc.format + "\"");
            }
            // Both maps use the same key, e.g. "x2price" for selectIndex 2 and column "price", so
            // each stored number can be matched with its class name.
            numberValues.put("x" + selectIndex + f.reportColumn.columnName, number);
            numericAdapters.put("x" + selectIndex + f.reportColumn.columnName, f.reportColumn.className);

            result += orId + " ( " + vname + " " + op + " ";
            result += " " + toNumberFunction + " ";
            result += " ) ";
        }
        
        return result;

       
    }

    /**
     * Builds one date condition the same way as the numeric one. The value is parsed with the
     * column's format, and it throws UTLSystemException when parsing yields null.
     */
    public static  String interpretCommandDate(String cmd, FilteredField f, Map dateValues, byte selectIndex, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        ReportColumn rc = f.reportColumn;
        String filterColumn = rc.filterColumn;
        String result = "";
        String alias = (tableAlias == null || tableAlias.trim().equals("")) ? "" : tableAlias + ".";
        String orId = "";

        String temp[] = Utils.stripOperator(cmd, Constants.POSSIBLE_OPERATORS);

        String operator = temp[0];
        String value = Utils.failSafe(temp[1]);

        String op = (operator == null) ? ("=") : (operator);
        /** a special case which helps in case when value == null */
        if (value.equalsIgnoreCase("null") && (op.equals("=") || op.equals("!="))) {
            op = (op.equals("=")) ? ("is null") : ("is not null");
            result += orId + " ( " + alias + filterColumn + " " + op + " ";
            result += " ) ";
        }
        else {
            Date date;
            String vname = alias + filterColumn;
            String toDateFunction = DBFactory.getEJB3PagedSearchEngine().getToDateFunction(f.reportColumn.columnName, value, selectIndex, rc.format, translator, locale);


            date = DateTool.parseDateFromString(value, rc.format);

            if (date == null) {
                throw new UTLSystemException("Invalid date: \"" + value + "\". Couldn't parse it with \"" + rc.format + "\"");
            }
            // Only the truncated date is stored, so the value in the map is the output of
            // DateTool.truncateDate, not the raw parse.
            date = DateTool.truncateDate(date);

            dateValues.put("x" + selectIndex + f.reportColumn.columnName, date);

            result += orId + " ( " + vname + " " + op + " ";
            result += " " + toDateFunction + " ";
            result += " ) ";

        }
        
        return result;

    }

    public static  String interpretCommandTime(String cmd, FilteredField f, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        return "";

    }

    /**
     * Fills a pattern from a count of seconds. For example, 3725 gives h=1, m=2, s=5, so
     * "HH:mm:ss" becomes "01:02:05". Hours are not reduced modulo 24: 90000 seconds gives 25.
     */
    public static  String interpretTimeValue(Number value, String pattern) {
        String result = pattern;
        // A null value, drawn only for zeroIfNull columns, counts as zero seconds.
        long seconds = value == null ? 0 : value.longValue();
        short h = (short)(seconds / 3600);
        short m = (short)((seconds - h * 3600) / 60);
        short s = (short)(seconds - h * 3600 - m * 60);
        String h1 = (h < 10) ? ("0" + h) : ("" + h);
        String m1 = (m < 10) ? ("0" + m) : ("" + m);
        String s1 = (s < 10) ? ("0" + s) : ("" + s);
        // The two-letter tokens are replaced before the one-letter ones. Otherwise "HH" would
        // become two unpadded hour values.
        result = StringUtils.replaceAll(result, "HH", h1);
        result = StringUtils.replaceAll(result, "H", "" + h);
        result = StringUtils.replaceAll(result, "mm", "" + m1);
        result = StringUtils.replaceAll(result, "m", "" + m);
        result = StringUtils.replaceAll(result, "ss", "" + s1);
        result = StringUtils.replaceAll(result, "s", "" + s);
        return result;
    }

    /**
     * Maps a column type letter, ignoring case, to a DBF field type code. "d" gives 'D' and "n"
     * gives 'N'. "s", "t", any other letter and null all give 'C'.
     */
    public static  byte interpretDBFType(String c) {

        if ("s".equalsIgnoreCase(c)) {
            return 'C';
        }
        if ("d".equalsIgnoreCase(c)) {
            return 'D';
        }
        if ("n".equalsIgnoreCase(c)) {
            return 'N';
        }
        if ("t".equalsIgnoreCase(c)) {
            return 'C';
        }
        return 'C';
    }


}
