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


    public static  String interpretParameter(Map parameters, FilteredField f, Map dateValues, Map numberValues, Map numericAdapters, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {

        String result = "";         // fragmentul SQL generat
        ReportColumn rc = f.reportColumn;
        Object valObj = parameters.get(f.getArgumentName());
        if (valObj == null || valObj.equals("#NULL!") || ((String)valObj).trim().equals("")) {
            return result;
        }
        String value = ((String)valObj).trim();



        if (!Utils.contains(Constants.POSSIBLE_COLUMN_TYPES, rc.colType)) {
            rc.colType = "s";
        }

        String command = "";

        ArrayList al;

        result += " and ( ";
        if (Utils.isAString(rc.className)) {
            ArrayList commands = Utils.parseCommands(value);

            String expl = Utils.rewriteAndOrOperators(value);

            al = new ArrayList();
            al.add(new Range(expl, false));

            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                al = StringUtils.replaceAll(command, interpretCommandString(command, f, tableAlias), al);
            }
            result += StringUtils.join(al);
        }
        else if (Utils.isANumber(rc.className) && !rc.colType.equals("t")) {

            ArrayList commands = Utils.parseCommands(value);

            String expl = Utils.rewriteAndOrOperators(value);

            al = new ArrayList();
            al.add(new Range(expl, false));

            byte man = 0;
            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                System.out.println("command = "+command);
                al = StringUtils.replaceAll(command, interpretCommandNumber(command, f, numberValues, numericAdapters, ++man, translator, locale, tableAlias), al);
            }
            result += StringUtils.join(al);
        }
        else if (Utils.isADate(rc.className)) {
            ArrayList commands = Utils.parseCommands(value);

            String expl = Utils.rewriteAndOrOperators(value);

            al = new ArrayList();
            al.add(new Range(expl, false));

            byte man = 0;
            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                al = StringUtils.replaceAll(command, interpretCommandDate(command, f, dateValues, ++man, translator, locale, tableAlias), al);
            }
            result += StringUtils.join(al);
        }
        else if (rc.colType.equals("t")) { // time
            ArrayList commands = Utils.parseCommands(value);

            String expl = Utils.rewriteAndOrOperators(value);

            al = new ArrayList();
            al.add(new Range(expl, false));

            for (int k = 0; k < commands.size(); k++) {
                command = (String)commands.get(k);
                al = StringUtils.replaceAll(command, interpretCommandTime(command, f, translator, locale, tableAlias), al);
            }
            result += StringUtils.join(al);
        }

        result += " ) ";

        return result;
    }

    public static  String interpretCommandString(String cmd, FilteredField f, String tableAlias) {
        ReportColumn rc = f.reportColumn;
        String fc = rc.filterColumn;
        String operator = "";
        String result = "";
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
        value = Utils.failSafe(value);

        String op = operator;
        if (op == null || wildcard_first || wildcard_last) {
            op = "LIKE";
        }
        String startWildcard = (wildcard_first) ? ("%") : ("");

        String endWildcard = (wildcard_last || (op.equals("LIKE") && !wildcard_first && !wildcard_last)) ? ("%") : ("");

        /** a special case which helps in case when value == null */
        if (value.equalsIgnoreCase("null") && (op.equals("=") || op.equals("!="))) {
            op = (op.equals("=")) ? ("is null") : ("is not null");
            result += orId + " ( " + alias + fc + " " + op + " ";
            result += " ) ";
        }
        else {
            result += orId + " ( " + ((rc.caseSensitive) ? (alias + fc) : (Utils.embraceUpper(alias + fc))) + " " + op + " ";
            result += " " + ((rc.caseSensitive) ? ("'" + startWildcard + value + endWildcard + "'") : (Utils.embraceUpper("'" + startWildcard + value + endWildcard + "'"))) + " ";
            result += " ) ";
        }
        return result;
    }

    public static  String interpretCommandNumber(String cmd, FilteredField f, Map numberValues, Map numericAdapters, byte man, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        ReportColumn rc = f.reportColumn;
        String fc = rc.filterColumn;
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
            result += orId + " ( " + alias + fc + " " + op + " ";
            result += " ) ";
        }
        else {
            String vname = alias + fc;
            String toNumberFunction = value;
            toNumberFunction = DBFactory.getEJB3PagedSearchEngine().getToNumberFunction(f.reportColumn.columnName, value, man, rc.format, translator, locale);
            NumberTool nt = new NumberTool(rc.format, locale);
            Number aux = Utils.getExactClassValue(value, f.reportColumn.className, nt);
            if (aux == null) {
                throw new UTLSystemException("Invalid number: \"" + value + "\". Couldn't parse it with \"" + rc.format + "\"");
            }
            numberValues.put("x" + man + f.reportColumn.columnName, aux);
            numericAdapters.put("x" + man + f.reportColumn.columnName, f.reportColumn.className);

            result += orId + " ( " + vname + " " + op + " ";
            result += " " + toNumberFunction + " ";
            result += " ) ";
        }
        
        return result;

       
    }

    public static  String interpretCommandDate(String cmd, FilteredField f, Map dateValues, byte man, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        ReportColumn rc = f.reportColumn;
        String fc = rc.filterColumn;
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
            result += orId + " ( " + alias + fc + " " + op + " ";
            result += " ) ";
        }
        else {
            Date aux;
            String vname = alias + fc;
            String toDateFunction = DBFactory.getEJB3PagedSearchEngine().getToDateFunction(f.reportColumn.columnName, value, man, rc.format, translator, locale);


            aux = DateTool.parseDateFromString(value, rc.format);

            if (aux == null) {
                throw new UTLSystemException("Invalid date: \"" + value + "\". Couldn't parse it with \"" + rc.format + "\"");
            }
            aux = DateTool.truncateDate(aux);

            dateValues.put("x" + man + f.reportColumn.columnName, aux);

            result += orId + " ( " + vname + " " + op + " ";
            result += " " + toDateFunction + " ";
            result += " ) ";

        }
        
        return result;

    }

    public static  String interpretCommandTime(String cmd, FilteredField f, ITranslator translator, Locale locale, String tableAlias) throws UTLSystemException {
        return "";

    }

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
        result = StringUtils.replaceAll(result, "HH", h1);
        result = StringUtils.replaceAll(result, "H", "" + h);
        result = StringUtils.replaceAll(result, "mm", "" + m1);
        result = StringUtils.replaceAll(result, "m", "" + m);
        result = StringUtils.replaceAll(result, "ss", "" + s1);
        result = StringUtils.replaceAll(result, "s", "" + s);
        return result;
    }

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
