/*
 * Describes one column of a database-backed report: its visibility, sorting, filtering, export
 * flags, alignment and value format, all fixed by the constructor. For each row, getDBColumnValue
 * formats the result-set value as HTML cell text, and getDBColumnValueCSVBytes formats it as
 * export bytes. Both choose the formatting from the JDBC column type, which is read once and
 * cached, and from the colType and numberType flags. Drawing of cells, headers and sort buttons is
 * passed to ColumnDrawer. parseTemplates reads the templates stored by the two setters, so call it
 * after them; until it runs, getDisplayName returns null.
 */
package ro.dalviro.utils.reportengine.db;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.draw.ColumnDrawer;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.db.utils.Interpreters;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.DateFormatManager;
import ro.dalviro.utils.type.NumberFormatManager;

public class ReportColumn implements Serializable, Cloneable {
	private static final long serialVersionUID = 12345678903l;
	public boolean isHidden = false;
	public boolean isSortable = false;
	public boolean hasFilter = false;
	public String columnWidth;
	/**
	 * "n", "d" and "t" pick numeric, date and time handling for alignment and the default format;
	 * any other value, "s" included, is treated as text. With "t", numeric values are rendered as
	 * time intervals.
	 */
	public String colType = "s";
	public String numberType = null;
	public boolean caseSensitive = false;
	public boolean noWrap = false;
	public boolean printablePDF = true;
	public boolean printableCSV = true;
	public boolean printableDBF = true;
	public Vector possibleValues = new Vector();
	public String possibleSQLValues = "";
	public boolean allowAll = true;
	public boolean zeroIfNull = false;
	public boolean aggregateDisplay = false;
	public String aggregateLabel = null;

	public String filterColumn;
	public FilteredField filteredField;

	public String columnName;
	private String columnDisplayName;
	public String sortColumnName = null;

	private String columnTemplate = null;
	private String columnHeaderTemplate = null;

	/**
	 * -1 means not read yet. The first value call fills it from result-set metadata, and every
	 * later row reuses it without checking the metadata again.
	 */
	private int columnType = -1;

	private Vector parsedColumnTemplate = null;
	private Vector parsedColumnHeaderTemplate = null;

	private String translatedDisplayName;
	public String format = null;
	public String align = null;

	/**
	 * null while the column is unsorted, otherwise "ASC" or "DESC"; getNextSortDirection and
	 * getCurrentSortDirectionIntValue both read it.
	 */
	String currentSortDirection = null;
	public int currentSortOrder = -1;

	public int getColumnType() {
		return columnType;
	}

	public void setColumnTemplate(String columnTemplate) {
		// The default template embeds the align attribute that the constructor built, so a null
		// argument still gives a cell with the right alignment.
		if (columnTemplate == null)
			columnTemplate = getDefaultTemplate();
		this.columnTemplate = columnTemplate;
	}

	public void setColumnHeaderTemplate(String columnHeaderTemplate) {
		// A null header template reuses the cell template if one is already set, so calling
		// setColumnTemplate first makes the header match the cells.
		if (columnHeaderTemplate == null) {
			if (this.columnTemplate == null)
				columnHeaderTemplate = getDefaultTemplate();
			else
				columnHeaderTemplate = this.columnTemplate;
		}
		this.columnHeaderTemplate = columnHeaderTemplate;
	}

	/**
	 * A copy whose hidden flag and sort state an engine can change without touching the
	 * descriptor's column.
	 */
	public ReportColumn copy() {
		// Object.clone copies fields shallowly, so the copy shares possibleValues, filteredField
		// and the parsed template Vectors with the original; only its own field slots, such as the
		// flags and sort state, can change independently.
		try {
			return (ReportColumn) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public ReportColumn(String columnName, String columnDisplayName,
			String sortColumnName, boolean isHidden, boolean isSortable,
			boolean hasFilter, String colType, String numberType,
			boolean caseSensitive, boolean noWrap, String columnWidth,
			String filterColumn, String align, String format,
			boolean zeroIfNull, boolean aggregateDisplay, String aggregateLabel, boolean printablePDF,
			boolean printableCSV,boolean printableDBF, ITranslator translator, Locale locale) throws UTLSystemException {
		this.isHidden = isHidden;
		this.isSortable = isSortable;
		this.hasFilter = hasFilter;
		this.numberType = numberType;
		// A null colType falls back to text handling, the same as the field default.
		this.colType = (colType != null) ? colType : "s";
		this.caseSensitive = caseSensitive;
		this.noWrap = noWrap;
		this.printableCSV=printableCSV;
		this.printablePDF=printablePDF;
		this.printableDBF=printableDBF;
		this.columnWidth = columnWidth;
		this.filterColumn = filterColumn;
		this.zeroIfNull = zeroIfNull;
		this.aggregateDisplay = aggregateDisplay;

		currentSortDirection = null;

		filteredField = null;

		this.columnName = columnName;
		this.columnDisplayName = columnDisplayName;
		// Without a display name the column name is shown, and without a sort column the column
		// itself is sorted on.
		if (this.columnDisplayName == null) {
			this.columnDisplayName = this.columnName;
		}

		this.sortColumnName = sortColumnName;
		if (this.sortColumnName == null)
			this.sortColumnName = this.columnName;

		// Only the three literal values are accepted, and they are case-sensitive. The value is
		// stored as a ready HTML attribute, e.g. "center" becomes align='center'.
		if (align != null) {
			if (!align.equals("center") && !align.equals("left")
					&& !align.equals("right"))
				throw new UTLSystemException("Invalid column align " + align);
			this.align = "align='" + align + "'";
		} else {
			// Without an explicit align, numeric, date and time columns are right-aligned and the
			// rest left-aligned, e.g. colType "d" gives align='right'.
			this.align = "align='";
			if (this.colType.compareTo("n") == 0) {
				this.align += "right";
			} else if (this.colType.compareTo("d") == 0) {
				this.align += "right";
			} else if (this.colType.compareTo("t") == 0) {
				this.align += "right";
			} else {
				this.align += "left";
			}
			this.align += "'";
		}
		
		// A key-form label is translated once, here, for the constructor's locale; other labels
		// are kept as given.
		if(KeyUtils.isKey(aggregateLabel)){
			this.aggregateLabel = translator.getMessage(KeyUtils.cleanKey(aggregateLabel),locale);
		}else{
			this.aggregateLabel = aggregateLabel;
		}

			// An explicit format is translated when it is a key, otherwise used as given. Without
			// one, "d", "n" and "t" take a default from a translator key, with the literal pattern
			// given as the last argument. Any other colType leaves format null, and the value
			// methods fill it in later.
			if (format != null)
			{
				if(KeyUtils.isKey(format))
				{
					this.format = translator.getMessage(KeyUtils.cleanKey(format), locale);
				} 
			else
			{
				
				this.format = format;
			}
			}
			else
			{
				if(this.colType.equals("d"))
				{
					this.format = (String)KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, locale, "dd/MM/yyyy");															
				}
				else if(this.colType.equals("n"))
				{
					this.format = (String)KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, locale, "#,##0.00");															
				}else if(this.colType.equals("t"))
				{
					this.format = (String)KeyUtils.parseKeySafe("common.formatting.timeFormat", translator, locale, "HH:mm");															
				}
			}

		currentSortOrder = -1;
	}

	public String drawColumn(ResultSet rs, ReportEngine engine,
			String quantityFormat, String valueFormat, String priceFormat, String exchageRateFormat,ITranslator translator,
			Locale locale, boolean noAmpersand) throws UTLSystemException {
		return ColumnDrawer.draw(this, rs, engine, quantityFormat, valueFormat, priceFormat ,exchageRateFormat,  translator,
				locale, noAmpersand);
	}

	public String drawColumnHeader(ReportEngine engine, String defaultLabel,
			HttpServletRequest request, boolean noAmpersand)
			throws UTLSystemException {
		return ColumnDrawer.drawHeader(this, engine, defaultLabel, noAmpersand);
	}

	public String drawPivotColumn(String defaultValue) {
		return ColumnDrawer.drawPivot(this, defaultValue);
	}

	public String drawSortButtons(String nonDescendingActionString,
			String ascendingActionString, String descendingActionString) {
		return ColumnDrawer.drawSortButtons(this, nonDescendingActionString,
				ascendingActionString, descendingActionString);
	}

	public String getDBColumnValue(ResultSet rs, String quantityFormat,
			String valueFormat, String priceFormat, String exchangeRateFormat,ITranslator translator,
			Locale locale) throws SQLException {
		// Looks up the column by name on every row, so a name missing from the query raises
		// SQLException here.
		int index = rs.findColumn(columnName);

		if (columnType == -1) {
			columnType = rs.getMetaData().getColumnType(index);
		}

		switch (columnType) {
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
		case -100:
			/*
			 * oracle timestamp
			 */
			try {
				Timestamp val = rs.getTimestamp(index);
				if (val == null)
					return "&nbsp;";
				else {
					// The lazily chosen default is written into the field, so later rows, the CSV
					// method and any copy made afterwards all keep it.
					if (format == null)
						format = Utils.getDefaultDateFormat(translator, locale);
					DateFormat df = DateFormatManager.getFormat(format);
					return df.format(val);
				}
			} catch (Exception e) {
				return "<font color=red>Invalid date format " + format
						+ "</font>";
			}

		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:

			try {

				// For "t" columns the number goes to Interpreters.interpretTimeValue with this
				// column's format, and numberType is ignored.
				if (!colType.equalsIgnoreCase("t")) {

					// getDouble returns 0 for SQL NULL, so getObject is checked first. With
					// zeroIfNull set, a NULL is formatted as 0, e.g. 0.00 under #,##0.00.
					if ((rs.getObject(index) == null) && !zeroIfNull)
						return "&nbsp;";
					
					Double val = new java.lang.Double(rs.getDouble(index));

					if (format == null) {
						format = Utils.getDefaultNumberFormat(translator, locale);						
					}
					DecimalFormatSymbols deimalFormatSymbols = new DecimalFormatSymbols(
							locale);

					DecimalFormat df = null;
					
					// A case-insensitive numberType of price, quantity, value or exchangeRate
					// picks the matching caller format; any other numberType keeps this column's
					// format.
					if (numberType != null) {
						String numberFormat = format;
						if (numberType.compareToIgnoreCase("price") == 0) {
							numberFormat = priceFormat;
						} else if (numberType.compareToIgnoreCase("quantity") == 0) {
							numberFormat = quantityFormat;
						} else if (numberType.compareToIgnoreCase("value") == 0) {
							numberFormat = valueFormat;
						}else if (numberType.compareToIgnoreCase("exchangeRate") == 0) {
							numberFormat = exchangeRateFormat;
						}
						df = NumberFormatManager.getFormat(numberFormat);

					} else
						df = NumberFormatManager.getFormat(format);

					// The locale's symbols decide the grouping and decimal characters, e.g.
					// #,##0.00 with Locale.GERMANY prints 1234.5 as 1.234,50.
					df.setDecimalFormatSymbols(deimalFormatSymbols);
					return df.format(val.doubleValue());

				} else { /* interval de timp */
					if ((rs.getObject(index) == null) && !zeroIfNull)
						return "&nbsp;";
					return (Interpreters.interpretTimeValue(new Double(rs
							.getDouble(index)), format));
				}
			} catch (Exception e) {
				return "<font color=red>Invalid number format " + format
						+ "</font>";
			}

		case Types.CHAR:
		case Types.VARCHAR:
			// Text goes into HTML, so it is escaped. NULL gives &nbsp; so the cell still renders.
			// Column types not listed yield an empty string.
			String val = rs.getString(index);
			if (val == null)
				return "&nbsp;";
			else
				return escapeHtml(val);
		default:
			return "";
		}
	}


	public byte[] getDBColumnValueCSVBytes(ResultSet rs, String quantityFormat,
			String valueFormat, String priceFormat, String exchangeRateFormat, ITranslator translator,
			Locale locale) throws SQLException {
		// Uses the same dispatch as getDBColumnValue, but a NULL gives an empty byte array instead
		// of &nbsp;, and the strings are encoded with the platform default charset.
		int index = rs.findColumn(columnName);

		if (columnType == -1) {
			columnType = rs.getMetaData().getColumnType(index);
		}

		switch (columnType) {
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
		case -100:
			/*
			 * oracle timestamp
			 */
			try {
				Timestamp val = rs.getTimestamp(index);
				if (val == null)
					return "".getBytes();
				else {
					if (format == null)
						format = Utils.getDefaultDateFormat(translator, locale);
					DateFormat df = DateFormatManager.getFormat(format);
					return df.format(val).getBytes();
				}
			} catch (Exception e) {
				return ("<font color=red>Invalid date format " + format
						+ "</font>").getBytes();
			}

		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:

			try {

				if (!this.colType.equalsIgnoreCase("t")) {

					if ((rs.getObject(index) == null) && !zeroIfNull)
						return "".getBytes();
					
					Double val = new java.lang.Double(rs.getDouble(index));

					if (format == null) {
						format = Utils.getDefaultNumberFormat(translator, locale);						
					}
					DecimalFormatSymbols deimalFormatSymbols = new DecimalFormatSymbols(
							locale);

					DecimalFormat df = null;
					
					if (numberType != null) {
						String numberFormat = format;
						if (numberType.compareToIgnoreCase("price") == 0) {
							numberFormat = priceFormat;
						} else if (numberType.compareToIgnoreCase("quantity") == 0) {
							numberFormat = quantityFormat;
						} else if (numberType.compareToIgnoreCase("value") == 0) {
							numberFormat = valueFormat;
						}else if (numberType.compareToIgnoreCase("exchangeRate") == 0) {
							numberFormat = exchangeRateFormat;
						}
						df = NumberFormatManager.getFormat(numberFormat);

					} else
						df = NumberFormatManager.getFormat(format);

					df.setDecimalFormatSymbols(deimalFormatSymbols);
					return df.format(val.doubleValue()).getBytes();

				} else { /* interval de timp */
					if ((rs.getObject(index) == null) && !zeroIfNull)
						return "".getBytes();
					return (Interpreters.interpretTimeValue(new Double(rs
							.getDouble(index)), format)).getBytes();
				}
			} catch (Exception e) {
				return ("<font color=red>Invalid number format " + format
						+ "</font>").getBytes();
			}

		case Types.CHAR:
		case Types.VARCHAR:
			// Text is returned as the driver's raw bytes, with no HTML escaping and no charset
			// conversion.
			byte[] value = rs.getBytes(index);
			if (value == null)
				return "".getBytes();
			else
				return value;
		default:
			return "".getBytes();
		}		
	}

	/**
	 * Escapes the five characters that matter in element text and quoted attributes, e.g. a<b &
	 * 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getDisplayName() {
		return translatedDisplayName;
	}

	/**
	 * Cycles the header toggle: unsorted or DESC gives ASC, ASC gives DESC, and any other stored
	 * value also gives ASC.
	 */
	public String getNextSortDirection() {
		if (currentSortDirection == null)
			return "ASC";
		if (currentSortDirection.equals("ASC"))
			return "DESC";
		else
			return "ASC";
	}

	/**
	 * @return The current sorting direction for this column, may be null if the
	 *         column is currently not sorted.
	 */
	public String getCurrentSortDirection() {
		return this.currentSortDirection;
	}

	public void setCurrentSortDirection(String s) {
		this.currentSortDirection = s;
	}

	public void setCurrentSortOrder(int i) {
		this.currentSortOrder = i;
	}

	/**
	 * The comparison is case-sensitive, so "ASC" gives 1, "DESC" gives -1, and null or anything
	 * else, such as "asc", gives 0.
	 */
	public int getCurrentSortDirectionIntValue() {
		if (currentSortDirection == null)
			return 0;
		else if (currentSortDirection.equals("ASC"))
			return 1;
		else if (currentSortDirection.equals("DESC"))
			return -1;
		else
			return 0;
	}

	/**
	 * For column "price" aligned left this yields <td {$TDCLASS} align='left'>{price}</td>; it
	 * reads align, so it relies on the constructor having set it.
	 */
	private String getDefaultTemplate() {
		return "<td {$TDCLASS} " + align + ">{"
				+ this.columnName + "}</td>";
	}

	public String getColumnName() {
		return columnName;
	}

	public Vector getParsedColumnHeaderTemplate() {
		return parsedColumnHeaderTemplate;
	}

	public Vector getParsedColumnTemplate() {
		return parsedColumnTemplate;
	}

	public String getColumnTemplate() {
		return columnTemplate;
	}

	public int getCurrentSortOrder() {
		return currentSortOrder;
	}

	public void parseTemplates(ITranslator translator, Locale locale)
			throws UTLSystemException {
		parsedColumnTemplate = ReportEngine.parseTemplate(columnTemplate,
				translator, locale, false);
		parsedColumnHeaderTemplate = ReportEngine.parseTemplate(
				columnHeaderTemplate, translator, locale, false);
		// The display name goes through the same template parser, so keys in it get translated.
		Vector displayNameVector = ReportEngine.parseTemplate(columnDisplayName,
				translator, locale, false);
		// Reset before appending so that repeated calls do not double the name. Only TYPE_STRING
		// pieces are kept, so any other symbols in the display name are dropped.
		translatedDisplayName = "";
		for (Iterator it = displayNameVector.iterator(); it.hasNext();) {
			TemplateSymbol ts = (TemplateSymbol) it.next();
			if (ts.symbolType == TemplateSymbol.TYPE_STRING)
				translatedDisplayName += ts.value;
		}
	}
}
