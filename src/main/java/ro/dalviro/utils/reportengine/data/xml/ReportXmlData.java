/*
 * Serializable settings read from a report XML descriptor: SQL statements, CSS class names, export
 * and print switches, templates and the report's columns. getInstance caches parsed instances in a
 * static map under a caller-given key, and findColumn looks up a column by name.
 */
package ro.dalviro.utils.reportengine.data.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.translator.ITranslator;

public class ReportXmlData implements Serializable {
	private static final long serialVersionUID = 123456789010L;

	// SQL statements
	public ReportXmlStatement selectStatement = null;
	public ReportXmlStatement aggregateStatement = null;
	public Vector orderByList = new Vector();

	// Style Sheet and tooltip declarations
	public String sortAscToolTip = null;
	public String sortDescToolTip = null;
	public boolean translatable = false;
	public String highlightCSS = "re_highlight";
	public String lockedCSS = "re_locked";
	public String evenCSS = "re_even";
	public String oddCSS = "re_odd";
	public String tableTitle = null;
	public String requiredRight = null;
	public String pdfExportRule = null;
	/**
	 * Defaults to 0; PDFUtils passes it, together with pdfExportRule, into each PDF data set.
	 */
	public int pdfExportRuleResizeColumns;
	public boolean keyNavigation = false;

	public boolean explainExportCSVFilter = false;
	public boolean explainExportPDFFilter = false;
	public boolean explainPrintFilter = false;
	public boolean titleInExportCSV = true;
	public boolean titleInExportPDF = true;
	public boolean titleInPrint = true;
	public boolean dateInExportCSV = true;
	public boolean dateInExportPDF = true;
	public boolean dateInPrint = true;
	public boolean cellStyleChange = false;
	public boolean canUnlock = true;
	public String total = "always";
	public boolean mOverHighlight = true;
	public boolean displayAggregates = false;
	public String displayData = "always";
	/**
	 * Kept as text; PDFUtils treats headers as off only when this equals "true" ignoring case, and
	 * then exports no columns.
	 */
	public String noColumnHeader = "false";
	public String noFilterAndNavigator = "false";
	public String tagName = "table";
	public String tableAttribute = "";
	public String rowTemplate = "";
	public String headerTemplate = "";
	public Vector reportColumns = new Vector();
	public String linksRenderer = "table";

	/**
	 * PDFUtils copies this, together with printPageSize, into each PDF data set it builds.
	 */
	public boolean printLandscape = true;
	public String printPageSize = "A4";
	public boolean preserveLastPage = true;
	public String indexColumn = "ID";
	public String rowidColumn = "";
	public boolean rowidColumnCaseSensitive = true;

	public boolean isPivotTable = false;
	public int pageSize = -1;

	/**
	 * Shared by all callers for the life of the class; this class only adds or replaces entries
	 * and never removes them.
	 */
	private static Map parseDataMap = new HashMap();
	/**
	 * Read from configuration on first use; while the property is absent it stays null and is read
	 * again on the next call.
	 */
	private static String debug;

	/**
	 * Returns the cached parse for key, or parses xmlDescriptor and stores the result under key.
	 * The key alone identifies an entry, so on a hit the descriptor, translator and locale passed
	 * in are not used. The method is synchronized on the class, so parses for different keys also
	 * wait on each other.
	 */
	public static synchronized ReportXmlData getInstance(String xmlDescriptor, String key,
			ITranslator translator, Locale locale)
			throws UTLSystemException, REDescriptorException {
		ReportXmlData reportXmlData = (ReportXmlData) parseDataMap.get(key);
		if (debug == null)
			debug = ConfigHolder.getConfigHolder().getProperty(
					"reportEngine.debug");
		// in debug mode the descriptor is parsed again on every call
		if (debug != null && debug.equals("ON"))
			reportXmlData = null;
		if (reportXmlData != null)
			return reportXmlData;

		// Debug mode is on only when the value is exactly "ON"; in that mode the fresh parse still
		// overwrites the map entry for key.
		ReportXmlParser rp = new ReportXmlParser(xmlDescriptor, translator ,
				locale);
		reportXmlData = rp.getXmlData();
		parseDataMap.put(key, reportXmlData);
		return reportXmlData;
	}

	/**
	 * Retrieves a ReportColumn based on columnName.
	 * @param columnName
	 * @return the ReportColumn if found or null.
	 */
	public ReportColumn findColumn(String columnName) {
		if (reportColumns == null) {
			return null;
		}
		Iterator it = reportColumns.iterator();
		while (it.hasNext()) {
			ReportColumn col = (ReportColumn) it.next();
			// Exact, case-sensitive name match; if names repeat, the first column in the vector
			// wins.
			if (col.columnName.equals(columnName))
				return col;
		}
		return null;
	}

}
