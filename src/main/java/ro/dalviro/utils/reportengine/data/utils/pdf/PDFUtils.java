/*
 * Helpers for the PDF export of reports. They clean cell and column text, decode alignment and
 * column widths, set up the page header and footer, load fonts, and build a ReportDataSet from a
 * ReportEngine. Fonts come from one font file whose path is read from configuration on first use.
 * That path is kept in static fields shared by all callers, along with a regular and a bold
 * 10-point font. The three record builders follow one pattern: pick columns from the parsed header
 * template, build parallel type and column arrays, create the data set with the engine's export
 * rule and print settings, then fill it with plain or aggregate rows.
 */
package ro.dalviro.utils.reportengine.data.utils.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.TemplateSymbol;
import ro.dalviro.utils.reportengine.data.export.ExportColumn;
import ro.dalviro.utils.reportengine.data.export.ReportDataSet;
import ro.dalviro.utils.reportengine.data.utils.Utils;

public class PDFUtils {
	/**
	 * Paired by index with substituteStrings, so both arrays must keep the same length; each entry
	 * is used as a regular expression in escapeColumnName.
	 */
	public static final String[] invalidStrings = { "<br>", "<BR>" };

	public static final String[] substituteStrings = { "\n", "\n" };

	public static final String centerAlign = "center";
	public static final String rightAlign = "right";

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	public static String escapeString(String str) {
		if (str == null)
			return "";
		return str;
	}

	/**
	 * Null bytes give an empty string; the conversion of any other bytes is left to
	 * Utils.charGroup.
	 */
	public static String escapeDiacritics(byte[] bytes) {
		if (bytes == null)
			return "";
		return Utils.charGroup(bytes);
	}

	/**
	 * Replaces every exact "<br>" or "<BR>" with a newline so header labels break across lines in
	 * the PDF; mixed case such as "<Br>" is left as it is. Example: "Net<br>Value" becomes "Net",
	 * newline, "Value".
	 */
	public static String escapeColumnName(String str) {
		if (str == null)
			return "";
		for (int i = 0; i < invalidStrings.length; i++)
			str = str.replaceAll(invalidStrings[i], substituteStrings[i]);
		return str;
	}

	/**
	 * Builds the header text from the enabled parts in the order date, title, custom text, and
	 * installs it as a left-aligned header next to a right-aligned numbered footer. Example: with
	 * only printTitle set and title "Sales", the header reads tab, dash, tab, "Sales"; with only
	 * printDate set, it is just the date formatted by format.
	 */
	public static void setHeaderAndFooter(String title, Date date,
			Document document, String format, boolean printTitle,
			boolean printDate, boolean printCustomText, String customString)
			throws DocumentException, IOException {
		String type = "";
		if (printDate)
			type = type + (new SimpleDateFormat(format)).format(date);
		if (printTitle)
			type = type + "\t-\t" + title;
		if (printCustomText)
			type = type + "\n" + customString;
		// the footer carries only the page number
		HeaderFooter footer = new HeaderFooter(
				ro.dalviro.utils.reportengine.db.utils.pdf.PDFCommon.Phrase("",
						PDFUtils.getEncodedFont(
								com.lowagie.text.pdf.BaseFont.IDENTITY_H,
								(byte) 8)), true);
		// The true flag on the footer makes the library append the page number to its empty
		// phrase, while the header is unnumbered. Both use 8-point text because getEncodedFont
		// passes the byte on as the font size.
		HeaderFooter header = new HeaderFooter(PDFCommon.Phrase(type,
				PDFUtils.getEncodedFont(com.lowagie.text.pdf.BaseFont.IDENTITY_H,
						(byte) 8)), false);

		footer.setBorder(Rectangle.NO_BORDER);
		header.setBorder(Rectangle.NO_BORDER);
		footer.rectangle(100, 15);
		header.rectangle(100, 15);
		footer.setAlignment(Rectangle.ALIGN_RIGHT);
		header.setAlignment(Rectangle.ALIGN_LEFT);
		document.setFooter(footer);
		document.setHeader(header);
	}

	/**
	 * Reads the part after the first "=" (or the whole string when there is none) and matches it
	 * against "center" or "right", ignoring case; anything else, including null, gives left.
	 * Example: "align=Right" yields ALIGN_RIGHT, "align=middle" yields ALIGN_LEFT.
	 */
	public static int decodeAlign(String format) {
		if (format == null)
			return Element.ALIGN_LEFT;
		String align = format.substring(format.indexOf("=") + 1, format
				.length());
		if (centerAlign.compareToIgnoreCase(align) == 0)
			return Element.ALIGN_CENTER;
		else if (rightAlign.compareToIgnoreCase(align) == 0)
			return Element.ALIGN_RIGHT;
		return Element.ALIGN_LEFT;
	}

	/**
	 * Takes the larger width per column from the two arrays. Example: {20, 50} and {30, 40} give
	 * {30, 50}. When the lengths differ, the first array itself is returned instead of a new one.
	 */
	public static float[] recalibratePDFWidths(float[] syntactic,
			float[] attribute) {
		if (syntactic.length != attribute.length)
			return syntactic;

		float[] result = new float[syntactic.length];
		for (int i = 0; i < syntactic.length; i++)
			if (syntactic[i] > attribute[i])
				result[i] = syntactic[i];
			else
				result[i] = attribute[i];
		return result;
	}

	/**
	 * Shared 10-point regular font, created once by initialiseFontPath with the encoding of its
	 * first caller.
	 */
	public static Font defaultFont = null;

	public static Font defaultFontBold = null;

	/**
	 * Font file path built once by joining the configured directory and file name properties with
	 * nothing in between.
	 */
	public static String fontPath = null;

	/**
	 * Returns the cached regular font; once it exists, the enc of later calls has no effect.
	 */
	public static Font getEncodedFont(String enc) throws DocumentException,
			IOException {
		initialiseFontPath(enc);
		return defaultFont;
	}

	/**
	 * Creates a new font from the configured file on every call; the byte reaches the Font
	 * constructor as its size, not its style, so 8 gives 8-point text.
	 */
	public static Font getEncodedFont(String enc, byte style)
			throws DocumentException, IOException {
		initialiseFontPath(enc);
		return new Font(BaseFont.createFont(fontPath, enc, false), style);
	}

	/**
	 * Returns the cached bold 10-point font, under the same caching rule as
	 * getEncodedFont(String).
	 */
	public static Font getEncodedFontBolded(String enc)
			throws DocumentException, IOException {
		initialiseFontPath(enc);
		return defaultFontBold;
	}

	/**
	 * Instance method that builds its font the same way as the static two-argument getEncodedFont,
	 * sized by the byte.
	 */
	public Font getEncodedFontBolded(String enc, byte style)
			throws DocumentException, IOException {
		initialiseFontPath(enc);
		return new Font(BaseFont.createFont(fontPath, enc, false), style);
	}

	/**
	 * Lazy set-up of the shared path and fonts, where each part is created only while it is still
	 * null. A failure in createFont leaves that font null, so the next call tries again. Missing
	 * properties default to empty strings.
	 */
	private static void initialiseFontPath(String enc)
			throws DocumentException, IOException {
		if (fontPath == null) {
			fontPath = ConfigHolder.getConfigHolder().getProperty(
					"reportEngine.export.pdf.fontsPath", "").trim();
			fontPath += ConfigHolder.getConfigHolder().getProperty(
					"reportEngine.export.pdf.font.normal", "").trim();
		}

		if (defaultFont == null)
			defaultFont = new Font(BaseFont.createFont(fontPath, enc, false),
					10);

		if (defaultFontBold == null)
			defaultFontBold = new Font(BaseFont.createFont(fontPath, enc, false),
					10, Font.BOLD);

	}

	/**
	 * Builds a data set of all rows for PDF export. It returns null when the engine or its report
	 * id is missing, when no column qualifies, or when any step throws, in which case only the
	 * exception message is logged as severe.
	 */
	public static ReportDataSet getAllRecords(ReportEngine re)
			throws UTLSystemException {

		if (re == null)
			return null;
		if (re.getReportId() == null)
			return null;
		re.getSearchEngine();

		Vector exportColumns = new Vector();
		Vector columnNames = new Vector();
		try {
			// The template is scanned only when headers are on; with noColumnHeader "true" (any
			// case) no columns are collected, and the method ends with null.
			if (!"true".equalsIgnoreCase(re.getRepXMLData().noColumnHeader)) {
				Vector tempSymbolVector = re.getParsedHeaderTemplate();
				Enumeration en = tempSymbolVector.elements();
				while (en.hasMoreElements()) {
					TemplateSymbol ts = (TemplateSymbol) en.nextElement();
					// Keeps column symbols (type 0) whose column exists, is not hidden and is
					// marked printable for PDF, in template order.
					if (ts.symbolType != 0)
						continue;
					ReportColumn column = ts.reportColumn;
					if (column == null)
						continue;
					if (column.isHidden)
						continue;
					if (!column.printablePDF)
						continue;
					columnNames.add(column.columnName);
					exportColumns.add(new ExportColumn(column));
				}
			}

			if (columnNames.isEmpty())
				return null;

			// Parallel arrays: index i in dataTypes, colect and exportColumns always refers to the
			// same column.
			String[] dataTypes = new String[columnNames.size()];
			ReportColumn[] colect = new ReportColumn[columnNames.size()];

			for (int i = 0; i < columnNames.size(); i++) {
				ExportColumn ec = (ExportColumn) exportColumns.get(i);
				dataTypes[i] = ec.reportColumn.colType;
				colect[i] = ec.reportColumn;
			}

			// Passes the engine's total row count here, where the two aggregate builders pass -1.
			ReportDataSet rds = new ReportDataSet(re.getTotalCount(), re
					.getTableTitle(), re.getPdfExportRule(), re
					.getPdfExportRuleResizeColumns(), exportColumns, dataTypes,
					colect);
			rds.printLandscape = re.getRepXMLData().printLandscape;
			rds.printPageSize = re.getRepXMLData().printPageSize;

			// Rows are formatted with the engine's quantity, value, price and exchange-rate number
			// formats, its translator and its locale.
			rds.addRows(re.getAllDataList(), re.getNumberTypeQuantityFormat(), re
					.getNumberTypeValueFormat(), re.getNumberTypePriceFormat(),
					re.getNumberTypeExchangeRateFormat(), re.getTranslator(), re
							.getLocale());
			return rds;
		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE,
					"getAllRecords: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Uses the same column selection and error handling as getAllRecords, but the data set carries
	 * no row count and is filled from the engine's last aggregates list.
	 */
	public static ReportDataSet getAggregatesRecords(ReportEngine re)
			throws UTLSystemException {

		if (re == null)
			return null;
		if (re.getReportId() == null)
			return null;
		re.getSearchEngine();

		Vector exportColumns = new Vector();
		Vector columnNames = new Vector();
		try {
			if (!"true".equalsIgnoreCase(re.getRepXMLData().noColumnHeader)) {
				Vector tempSymbolVector = re.getParsedHeaderTemplate();
				Enumeration en = tempSymbolVector.elements();
				while (en.hasMoreElements()) {
					TemplateSymbol ts = (TemplateSymbol) en.nextElement();
					if (ts.symbolType != 0)
						continue;
					ReportColumn column = ts.reportColumn;
					if (column == null)
						continue;
					if (column.isHidden)
						continue;
					if (!column.printablePDF)
						continue;
					columnNames.add(column.columnName);
					exportColumns.add(new ExportColumn(column));
				}
			}

			if (columnNames.isEmpty())
				return null;

			String[] dataTypes = new String[columnNames.size()];
			ReportColumn[] colect = new ReportColumn[columnNames.size()];

			for (int i = 0; i < columnNames.size(); i++) {
				ExportColumn ec = (ExportColumn) exportColumns.get(i);
				dataTypes[i] = ec.reportColumn.colType;
				colect[i] = ec.reportColumn;
			}

			ReportDataSet rds = new ReportDataSet(-1L, re.getTableTitle(), re
					.getPdfExportRule(), re.getPdfExportRuleResizeColumns(),
					exportColumns, dataTypes, colect);
			rds.printLandscape = re.getRepXMLData().printLandscape;
			rds.printPageSize = re.getRepXMLData().printPageSize;

			rds.addAggregateRows(re.getLastAggregatesList(), re
					.getNumberTypeQuantityFormat(), re
					.getNumberTypeValueFormat(), re.getNumberTypePriceFormat(),
					re.getNumberTypeExchangeRateFormat(), re.getTranslator(), re
							.getLocale());
			return rds;
		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE,
					"getAllAggregates: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Works like getAggregatesRecords, but reads the filtered aggregates list, does not call
	 * getSearchEngine, and selects columns by width instead of by the printable-for-PDF flag.
	 */
	public static ReportDataSet getAggregatesFilteredRecords(ReportEngine re)
			throws UTLSystemException {

		if (re == null)
			return null;
		if (re.getReportId() == null)
			return null;

		Vector exportColumns = new Vector();
		Vector columnNames = new Vector();
		try {
			// Here the comparison starts from noColumnHeader itself, so a null value throws and
			// ends in the catch, returning null.
			if (!re.getRepXMLData().noColumnHeader.equalsIgnoreCase("true")) {
				Vector tempSymbolVector = re.getParsedHeaderTemplate();
				Enumeration en = tempSymbolVector.elements();
				while (en.hasMoreElements()) {
					TemplateSymbol ts = (TemplateSymbol) en.nextElement();
					if (ts.symbolType != 0)
						continue;
					ReportColumn column = ts.reportColumn;
					if (column == null)
						continue;
					if (column.isHidden)
						continue;
					// columns with a zero or unparsable width are skipped
					long width = -1;
					// A missing or blank width leaves -1 and keeps the column; "0" or text that is
					// not a whole number gives 0 and drops it. Example: "120" and "-5" are kept,
					// while "12px" and " 120" (leading space, since the value is not trimmed
					// before parsing) are dropped.
					try {
						if (column.columnWidth != null
								&& !column.columnWidth.trim().equals(""))
							width = Long.parseLong(column.columnWidth);
					} catch (Exception e) {
						width = 0;
					}
					if (width == 0)
						continue;
					columnNames.add(column.columnName);
					exportColumns.add(new ExportColumn(column));
				}
			}

			if (columnNames.isEmpty())
				return null;

			String[] dataTypes = new String[columnNames.size()];
			ReportColumn[] colect = new ReportColumn[columnNames.size()];

			for (int i = 0; i < columnNames.size(); i++) {
				ExportColumn ec = (ExportColumn) exportColumns.get(i);
				dataTypes[i] = ec.reportColumn.colType;
				colect[i] = ec.reportColumn;
			}

			ReportDataSet rds = new ReportDataSet(-1L, re.getTableTitle(), re
					.getPdfExportRule(), re.getPdfExportRuleResizeColumns(),
					exportColumns, dataTypes, colect);
			rds.printLandscape = re.getRepXMLData().printLandscape;
			rds.printPageSize = re.getRepXMLData().printPageSize;

			rds.addAggregateRows(re.getLastAggregatesFilteredList(), re
					.getNumberTypeQuantityFormat(), re
					.getNumberTypeValueFormat(), re.getNumberTypePriceFormat(),
					re.getNumberTypeExchangeRateFormat(), re.getTranslator(), re
							.getLocale());
			return rds;

		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE,
					"getAllFilteredAggregates: " + e.getMessage());
		}
		return null;
	}
}
