package ro.dalviro.utils.reportengine.db.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Class for v3 xml table report descriptor
 */
public class ReportXmlData implements Serializable {
	private static final long serialVersionUID = 123456789010L;

	/**
	 * Read from reportEngine.debug on the first getInstance call and kept for the life of the
	 * class; only the exact value "ON" disables the cache.
	 */
	private static String debug = null;

	public ReportXmlStatement selectStatement = null;
	public ReportXmlStatement aggregateStatement = null;
	public Vector orderByList = new Vector();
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
	public String noColumnHeader = "false";
	public String noFilterAndNavigator = "false";
	public String tagName = "table";
	public String tableAttribute = "";
	public String rowTemplate = "";
	public String headerTemplate = "";
	public Vector reportColumns = new Vector();
	public String linksRenderer = "table";
	public boolean printLandscape = true;
	public String printPageSize = "A4";
	public boolean preserveLastPage = true;
	public String indexColumn = "ID";
	public String rowidColumn = "";
	public boolean rowidColumnCaseSensitive = true;
	public boolean isPivotTable = false;
	/**
	 * Stays -1 unless a reportTable element is parsed, which sets it from the attribute or the
	 * configuration, falling back to 20.
	 */
	public int pageSize = -1;

	/* cache for parsed data XML */
	private static Map parseDataMap = new HashMap();

	/**
	 * Utility function which returns the parsed data for the specified file; the
	 * cached data is returned unless the debug mode is on.
	 *
	 * @param fileName
	 * @param translator
	 * @param locale
	 * @return
	 * @throws UTLSystemException
	 * @throws REDescriptorException
	 */
	public static synchronized ReportXmlData getInstance(String fileName, String sign_mu, ITranslator translator, Locale locale)
			throws UTLSystemException, REDescriptorException {

		ReportXmlData data;

		// Entries are keyed by sign_mu, not by fileName. Every caller with the same key gets the
		// same instance, so a change made by one caller is seen by all.
		data = (ReportXmlData) parseDataMap.get(sign_mu);

		if (debug == null) {
			debug = ConfigHolder.getConfigHolder().getProperty("reportEngine.debug");
		}

		if ((debug != null) && (debug.equals("ON"))) {
			data = null;
		}

		/* the xml data may be cached */
		if (null != data) {
			return data;
		}

		/* the xml data is not cached */
		ReportXmlParser parser = new ReportXmlParser(fileName, translator, locale);
		data = parser.getXmlData();
		// Also reached in debug mode, so a fresh parse replaces the cached entry. The parser is
		// built directly, so the parser cache in ReportXmlParser is never consulted here.
		parseDataMap.put(sign_mu, data);
		return data;
	}

	/**
	 * Searches the report XML data for a ReportColumn object corresponding to a
	 * column.
	 *
	 * @param column
	 *            the column name
	 * @return the requested ReportColumn object; null if not found
	 */
	public ReportColumn findColumn(String column) {
		if (reportColumns == null) {
			return null;
		}
		Iterator iter = reportColumns.iterator();
		ReportColumn rc;

		while (iter.hasNext()) {
			rc = (ReportColumn) iter.next();
			// The comparison is exact and case sensitive, and the first matching column in
			// document order wins.
			if (rc.columnName.equals(column)) {
				return rc;
			}
		}

		return null;
	}

};
