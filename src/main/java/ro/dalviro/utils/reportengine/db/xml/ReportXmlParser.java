/*
 * Reads a report table descriptor with a SAX parser and fills one ReportXmlData with table
 * settings, statements, arguments, sort order and columns. The constructor resolves the descriptor
 * path and parses at once, so a built instance only hands out its result through getXmlData.
 * startElement creates the object for an element and records the element name in currentObject.
 * characters appends text to the buffer that name selects, and endElement completes the object and
 * attaches it to its parent. getInstance keeps built parsers in a static map by key unless the
 * reportEngine.debug property is ON.
 */
package ro.dalviro.utils.reportengine.db.xml;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * This class parser v3 xml table report descriptor
 */
public class ReportXmlParser extends DefaultHandler {

	/**
	 * Loaded from configuration on the first getInstance call and then kept for the life of the
	 * class, so changing reportEngine.debug later has no effect here; ReportXmlData reads and
	 * keeps its own copy.
	 */
	private static String debug = null;

	/* path of the XML file */
	private static String filePath;

	/* XML data object */
	private ReportXmlData reportXmlData = null;

	/**
	 * Set by the most recent selectStatement or aggregateStatement start tag and never cleared, so
	 * arguments and statement text that follow attach to whichever of the two was opened last.
	 */
	private ReportXmlStatement currentStatement = null;
	/**
	 * Built at an argument start tag and finished at its end tag, where it receives the trimmed
	 * text gathered in currentArgumentValue.
	 */
	private ReportXmlStatementArgument currentArgument = null;
	/**
	 * Lives from a possibleValue start tag until its end tag adds it to the column being read.
	 */
	private ReportXMLArgumentPossibleValue currentPossibleValue = null;
	/**
	 * Text of the open argument, collected across characters calls because SAX may split one text
	 * node into several chunks; reset to empty after each argument.
	 */
	private String currentArgumentValue = "";
	private OrderByEntry currentOrderByEntry = null;
	/**
	 * Column name of the open orderByField, built from trimmed columnName text and cleared after
	 * the entry is stored.
	 */
	private String currentOrderByColumn = "";
	private ReportColumn currentReportColumn = null;
	/**
	 * Template buffers for the open selectColumn; whitespace-only content becomes null at the
	 * column's end tag, and both are reset to empty for the next column.
	 */
	private String currentColumnTemplate = "";
	private String currentColumnHeaderTemplate = "";
	private ITranslator translator;
	private Locale locale;

	/**
	 * Local name of the element most recently started; endElement does not clear it, so text that
	 * follows a closing tag is still routed to that element's buffer until the next start tag.
	 */
	private String currentObject = null;

	/* cache for parsers */
	private static Map parsers = new HashMap();

	/**
	 * Utility function which returns the parser for the specified file; the cached
	 * parser is returned unless the debug mode is on
	 * 
	 * @param fileName
	 * @param translator
	 *            may be null
	 * @param locale
	 *            may be null
	 * @return
	 * @throws UTLSystemException
	 * @throws REDescriptorException
	 */
	public static synchronized ReportXmlParser getInstance(String fileName, String cacheKey, ITranslator translator, Locale locale)
			throws UTLSystemException, REDescriptorException {
		if (debug == null) {
			debug = ConfigHolder.getConfigHolder().getProperty("reportEngine.debug");
		}
		/* in debug mode the cache is bypassed */
		if ((debug != null) && (debug.equals("ON"))) {
			// Parsing happens inside the constructor, so in debug mode each call rereads the
			// descriptor from disk and edits to it show up without a restart.
			return new ReportXmlParser(fileName, translator, locale);
		}

		// Keyed by cacheKey. A cached parser keeps the translator and locale it was built with, and
		// the arguments of later calls are ignored.
		ReportXmlParser parser = (ReportXmlParser) parsers.get(cacheKey);

		/* the parser may be cached */
		if (null != parser) {
			// A cache hit returns the parser as built, without rereading the file; the key is
			// cacheKey alone, so a different fileName under a key already in use still gets the
			// first file's parser.
			return parser;
		}
		// The parser is stored only after its constructor returns, so a file that fails to open or
		// parse throws here and leaves no entry, and the next call tries again.
		parser = new ReportXmlParser(fileName, translator, locale);
		parsers.put(cacheKey, parser);
		return parser;
	}

	/**
	 * protected constructor for class v3XML
	 * 
	 * @param fileName
	 *            descriptor filename
	 */
	protected ReportXmlParser(String fileName, ITranslator translator, Locale locale)
			throws UTLSystemException, REDescriptorException {
		// Created before parseMe because the SAX callbacks write straight into it while parsing.
		reportXmlData = new ReportXmlData();
		// Translator and locale must be set before parsing, since each ReportColumn built in
		// startElement receives them.
		this.translator = translator;
		this.locale = locale;
		parseMe(fileName);
	}// constructor

	/**
	 * parses the V3XML xml file; the ".xml" suffix is replaced by ".jdbc.xml"
	 * 
	 * @param fileName
	 *            name of the XML file, relative to the configured descriptor path
	 * @throws UTLSystemException
	 * @throws REDescriptorException
	 */
	private void parseMe(String fileName) throws UTLSystemException, REDescriptorException {

		// The descriptor directory is read from configuration once and kept in a static field
		// shared by all parsers; it is prefixed to fileName as plain text with no separator added.
		if (filePath == null) {
			filePath = ConfigHolder.getConfigHolder().getProperty("reportEngine.pathfileDescriptorXML");
		}
		String descriptorPath = filePath + fileName;
		// The last .xml in the path is replaced; for example, filePath /desc/ and fileName
		// sales.xml give /desc/sales.jdbc.xml. A name without .xml makes lastIndexOf return -1 and
		// substring throw StringIndexOutOfBoundsException, which is raised before either try block
		// and so is not wrapped.
		String pathXml = descriptorPath.substring(0, descriptorPath.lastIndexOf(".xml")) + ".jdbc.xml";
		FileReader xmlFileReader;
		try {
			// FileReader decodes with the platform default charset, and because the parser is
			// given a character stream, the encoding declared in the XML header does not change
			// how the bytes are read.
			xmlFileReader = new FileReader(pathXml);
		} catch (IOException e) {
			// A file that cannot be opened is reported as REDescriptorException, while every
			// failure during parsing becomes UTLSystemException below.
			throw new REDescriptorException("V3XMLParser: Error opening " + pathXml + "\n" + e.getMessage() + "\n", e);
		}
		try {
			// set the new parser...
			System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
			// createXMLReader instantiates the class named by the org.xml.sax.driver system
			// property set just above; that property is JVM-wide, so other createXMLReader calls
			// in the process get the same driver.
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// DTD validation is off, so the descriptor is only checked for well-formedness.
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setContentHandler(this);
			// With this class as error handler, DefaultHandler's inherited behaviour applies:
			// warnings and recoverable errors are ignored and only fatal errors stop the parse.
			parser.setErrorHandler(this);
			// Blocks until the whole document has been read; all callbacks below run on this
			// thread during this call and fill reportXmlData.
			parser.parse(new InputSource(xmlFileReader));
			xmlFileReader.close();
			return;
		} catch (Exception e) {
			// Catches everything from the parse, including SAXExceptions raised by the callbacks
			// below, and wraps it with the resolved path.
			throw new UTLSystemException("V3XMLParser: Error parsing " + pathXml + "\n" + e.getMessage() + "\n", e);
		} finally {
			// Close failures are ignored so they cannot replace the result or the parse exception
			// already being thrown.
			try { xmlFileReader.close(); } catch (IOException e) { }
		}

	}// parseMe

	public void startDocument() {
	}// startDocument

	public void endDocument() throws SAXException {
		// Both values are gathered in pieces by characters; endDocument trims these two once the
		// whole document is complete.
		reportXmlData.rowTemplate = reportXmlData.rowTemplate.trim();
		reportXmlData.tableAttribute = reportXmlData.tableAttribute.trim();
	}// endDocument

	public void startElement(String namespaceURI, String name, String rawName, Attributes atts)
			throws org.xml.sax.SAXException {

		// Uses the local name, not rawName, and is set before any check so characters can route
		// the text of every element, including ones not handled here.
		currentObject = name;

		// Every exception inside, including the SAXExceptions raised for missing attributes, is
		// caught below and rethrown as a new SAXException carrying only its toString text.
		try {

			if (name.equals("indexColumn")) {
				// Starts the value empty so the trimmed text appended in characters replaces the
				// default ID; endElement restores ID when the element holds no text.
				reportXmlData.indexColumn = "";
			}

			if (name.equals("rowidColumn")) {
				// Unlike indexColumn, an empty rowidColumn stays empty at its end tag.
				reportXmlData.rowidColumn = "";
				reportXmlData.rowidColumnCaseSensitive = Utils.getReportXmlAttribute("caseSensitive", true, atts,
						namespaceURI);
			}

			if (name.equals("reportTable")) {
				// Each lookup passes the value to use when the attribute is absent, so a
				// reportTable element resets every one of these settings; without a reportTable
				// element the field initializers of ReportXmlData stay, including pageSize -1.
				reportXmlData.sortAscToolTip = Utils.getReportXmlAttribute("sortAscToolTip", "Sort ascending", atts,
						namespaceURI);
				reportXmlData.sortDescToolTip = Utils.getReportXmlAttribute("sortDescToolTip", "Sort descending", atts,
						namespaceURI);

				reportXmlData.highlightCSS = Utils.getReportXmlAttribute("highlightCSS", "re_highlight", atts, namespaceURI);
				reportXmlData.lockedCSS = Utils.getReportXmlAttribute("lockedCSS", "re_locked", atts, namespaceURI);
				reportXmlData.evenCSS = Utils.getReportXmlAttribute("evenCSS", "re_even", atts, namespaceURI);
				reportXmlData.oddCSS = Utils.getReportXmlAttribute("oddCSS", "re_odd", atts, namespaceURI);
				reportXmlData.tableTitle = Utils.getReportXmlAttribute("tableTitle", "Report", atts, namespaceURI);
				reportXmlData.requiredRight = Utils.getReportXmlAttribute("requiredRight", "", atts, namespaceURI);
				reportXmlData.pdfExportRule = Utils.getReportXmlAttribute("pdfExportRule",
						ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.defaultRule", "Automatic"),
						atts, namespaceURI);
				try {
					// The attribute or the configured default is parsed as an int; text that is
					// not a number, for example 2x, ends in the catch and the value becomes 1.
					reportXmlData.pdfExportRuleResizeColumns = Integer
							.valueOf(Utils.getReportXmlAttribute("pdfExportRuleResizeColumns",
									ConfigHolder.getConfigHolder().getProperty(
											"reportEngine.export.pdf.defaultRule.resizeColumns", "1"),
									atts, namespaceURI))
							.intValue();
				} catch (NumberFormatException nfe) {
					reportXmlData.pdfExportRuleResizeColumns = 1;
				}
				reportXmlData.keyNavigation = Utils.getReportXmlAttribute("keyNavigation", false, atts, namespaceURI);
				reportXmlData.explainExportCSVFilter = Utils.getReportXmlAttribute("explainExportCSVFilter", false, atts,
						namespaceURI);
				reportXmlData.explainExportPDFFilter = Utils.getReportXmlAttribute("explainExportPDFFilter", false, atts,
						namespaceURI);
				reportXmlData.explainPrintFilter = Utils.getReportXmlAttribute("explainPrintFilter", false, atts,
						namespaceURI);

				reportXmlData.titleInExportCSV = Utils.getReportXmlAttribute("titleInExportCSV", true, atts, namespaceURI);
				reportXmlData.titleInExportPDF = Utils.getReportXmlAttribute("titleInExportPDF", true, atts, namespaceURI);
				reportXmlData.titleInPrint = Utils.getReportXmlAttribute("titleInPrint", true, atts, namespaceURI);

				reportXmlData.dateInExportCSV = Utils.getReportXmlAttribute("dateInExportCSV", true, atts, namespaceURI);
				reportXmlData.dateInExportPDF = Utils.getReportXmlAttribute("dateInExportPDF", true, atts, namespaceURI);
				reportXmlData.dateInPrint = Utils.getReportXmlAttribute("dateInPrint", true, atts, namespaceURI);

				reportXmlData.cellStyleChange = Utils.getReportXmlAttribute("cellStyleChange", false, atts, namespaceURI);
				reportXmlData.canUnlock = Utils.getReportXmlAttribute("canUnlock", true, atts, namespaceURI);
				reportXmlData.total = Utils.getReportXmlAttribute("total", "always", atts, namespaceURI);

				reportXmlData.mOverHighlight = Utils.getReportXmlAttribute("mOverHighlight", true, atts, namespaceURI);
				reportXmlData.displayAggregates = Utils.getReportXmlAttribute("displayAggregates", false, atts, namespaceURI);
				reportXmlData.displayData = Utils.getReportXmlAttribute("displayData", "always", atts, namespaceURI);

				reportXmlData.printLandscape = Utils.getReportXmlAttribute("printLandscape", true, atts, namespaceURI);
				reportXmlData.printPageSize = Utils.getReportXmlAttribute("printPageSize", "A4", atts, namespaceURI);
				reportXmlData.preserveLastPage = Utils.getReportXmlAttribute("preserveLastPage", true, atts, namespaceURI);

				reportXmlData.noFilterAndNavigator = Utils.getReportXmlAttribute("noFilterAndNavigator", "false", atts,
						namespaceURI);
				reportXmlData.noColumnHeader = Utils.getReportXmlAttribute("noColumnHeader", "false", atts, namespaceURI);
				reportXmlData.tagName = Utils.getReportXmlAttribute("tagName", "table", atts, namespaceURI);

				try {
					// The configured reportEngine.pageSize, default 20, is parsed first and passed
					// as the fallback; any NumberFormatException here, for example from a
					// configured value of abc, sets pageSize to 20.
					reportXmlData.pageSize = Utils.getReportXmlAttribute("pageSize",
							Integer.valueOf(ConfigHolder.getConfigHolder().getProperty("reportEngine.pageSize", "20"))
									.intValue(),
							atts, namespaceURI);
				} catch (NumberFormatException nfe) {
					reportXmlData.pageSize = 20;
				}

				reportXmlData.isPivotTable = Utils.getReportXmlAttribute("isPivotTable", false, atts, namespaceURI);
				reportXmlData.linksRenderer = Utils.getReportXmlAttribute("linksRenderer", "table", atts, namespaceURI);
			}

			if (name.equals("selectStatement")) {
				// A second selectStatement element replaces the first, and its arguments start
				// again in a new empty vector.
				reportXmlData.selectStatement = new ReportXmlStatement("selectStatement");
				currentStatement = reportXmlData.selectStatement;
			}

			if (name.equals("aggregateStatement")) {
				reportXmlData.aggregateStatement = new ReportXmlStatement("aggregateStatement");
				currentStatement = reportXmlData.aggregateStatement;
			}

			if (name.equals("orderByField")) {
				currentOrderByEntry = new OrderByEntry();
				currentOrderByEntry.setFromXml(true);
				// The sort text is passed unchanged to setOrderByDirection; a missing attribute
				// means ASC with directionFromXml false, so later code can tell an explicit
				// direction from the default.
				String sort = atts.getValue(namespaceURI, "sort");
				if (sort != null) {
					currentOrderByEntry.setOrderByDirection(sort);
					currentOrderByEntry.setDirectionFromXml(true);
				} else {
					currentOrderByEntry.setOrderByDirection("ASC");
					currentOrderByEntry.setDirectionFromXml(false);
				}
				String caseSensitive = Utils.getReportXmlAttribute("caseSensitive", null, atts, namespaceURI);
				if (caseSensitive != null) {
					// Boolean.valueOf is true only for true in any letter case, so
					// caseSensitive=yes gives false yet still counts as set from the XML.
					currentOrderByEntry.setCaseSensitive(Boolean.valueOf(caseSensitive).booleanValue());
					currentOrderByEntry.setCaseSensitiveFromXml(true);
				} else {
					currentOrderByEntry.setCaseSensitive(false);
					currentOrderByEntry.setCaseSensitiveFromXml(false);
				}
			}

			if (name.equals("argument")) {
				currentArgument = new ReportXmlStatementArgument();
				String arg = atts.getValue(namespaceURI, "name");
				if (arg == null) {
					// Thrown inside the try, so it reaches the parser rewrapped by the catch at
					// the end of this method.
					throw new SAXException("argument without name attribute");
				} else {
					currentArgument.argumentName = arg;
				}

				String dispName = atts.getValue(namespaceURI, "displayName");
				if (dispName == null) {
					// Without displayName the argument name doubles as its display text.
					dispName = arg;
				}
				currentArgument.displayName = dispName;
			}

			// possibleValues
			if (name.equals("possibleValues") && currentReportColumn != null) {
				// Only false, in any letter case, changes allowAll; any other value or no
				// attribute keeps the column's current setting. The flag is set on the
				// ReportColumn, and the element is skipped when no selectColumn is open.
				String x = atts.getValue(namespaceURI, "allowAll");
				if (x != null && x.compareToIgnoreCase("false") == 0) {
					currentReportColumn.allowAll = false;
				}
			}

			if (name.equals("possibleValue")) {
				currentPossibleValue = new ReportXMLArgumentPossibleValue();
				String x;
				// Both value and label are required, and the object is filled only once both are
				// present.
				x = atts.getValue(namespaceURI, "value");
				if (x == null) {
					throw new SAXException("possibleValue without value attribute");
				} else {
					String y;
					y = atts.getValue(namespaceURI, "label");
					if (y == null) {
						throw new SAXException("possibleValue without label attribute");
					}
					currentPossibleValue.value = x;
					currentPossibleValue.label = y;
				}
			}

			if (name.equals("selectColumn")) {
				String n = atts.getValue(namespaceURI, "name");
				String display = atts.getValue(namespaceURI, "displayName");
				String sort = atts.getValue(namespaceURI, "sortColumnName");
				String fltr = atts.getValue(namespaceURI, "filterColumn");
				String aggLabel = atts.getValue(namespaceURI, "aggregateLabel");
				String ct = atts.getValue(namespaceURI, "colType");
				String f = atts.getValue(namespaceURI, "format");
				String align = atts.getValue(namespaceURI, "align");
				// columnWidth and numberType are fetched with an explicit null fallback; the other
				// text attributes come straight from getValue, which returns null when absent.
				String colWidth = Utils.getReportXmlAttribute("columnWidth", null, atts, namespaceURI);
				String numType = Utils.getReportXmlAttribute("numberType", null, atts, namespaceURI);

				boolean isHidden = false;
				String x = atts.getValue(namespaceURI, "isHidden");
				// These flags default to false and turn on only for true in any letter case;
				// printablePDF, printableCSV and printableDBF below work the other way round,
				// defaulting to true and turning off only for false.
				if (x != null && "true".equalsIgnoreCase(x)) {
					isHidden = true;
				}
				boolean isSortable = false;
				x = atts.getValue(namespaceURI, "isSortable");
				if (x != null && "true".equalsIgnoreCase(x)) {
					isSortable = true;
				}
				boolean hasFilter = false;
				x = atts.getValue(namespaceURI, "hasFilter");
				if (x != null && "true".equalsIgnoreCase(x)) {
					hasFilter = true;
				}

				boolean caseSensitive = false;
				x = atts.getValue(namespaceURI, "caseSensitive");
				if (x != null && "true".equalsIgnoreCase(x)) {
					caseSensitive = true;
				}

				boolean nowrap = false;
				x = atts.getValue(namespaceURI, "nowrap");
				if (x != null && "true".equalsIgnoreCase(x)) {
					nowrap = true;
				}

				boolean printablePDF = true;
				x = atts.getValue(namespaceURI, "printablePDF");
				if (x != null && "false".equalsIgnoreCase(x)) {
					printablePDF = false;
				}

				boolean printableCSV = true;
				x = atts.getValue(namespaceURI, "printableCSV");
				if (x != null && "false".equalsIgnoreCase(x)) {
					printableCSV = false;
				}

				boolean printableDBF = true;
				x = atts.getValue(namespaceURI, "printableDBF");
				if (x != null && "false".equalsIgnoreCase(x)) {
					printableDBF = false;
				}

				boolean zeroIfNull = false;
				x = atts.getValue(namespaceURI, "zeroIfNull");
				if (x != null && "true".equalsIgnoreCase(x)) {
					zeroIfNull = true;
				}

				boolean aggregateDisplay = false;
				x = atts.getValue(namespaceURI, "aggregateDisplay");
				if (x != null && "true".equalsIgnoreCase(x)) {
					aggregateDisplay = true;
				}

				// The column is created at the start tag so nested possibleValues, possibleValue
				// and possibleSQLValues content can attach to it before endElement stores it; each
				// column receives this parser's translator and locale.
				currentReportColumn = new ReportColumn(n, display, sort, isHidden, isSortable, hasFilter, ct, numType,
						caseSensitive, nowrap, colWidth, fltr, align, f, zeroIfNull, aggregateDisplay, aggLabel,
						printablePDF, printableCSV, printableDBF, translator, locale);
			}

		} catch (Exception e) {
			// e.toString() keeps the class name and message but not the cause, so a wrapped
			// SAXException reads like org.xml.sax.SAXException: argument without name attribute.
			throw new SAXException(e.toString());
		}
	}// startElement

	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		if (name.equals("indexColumn")) {
			// Runs after characters has appended the trimmed text, so an empty or whitespace-only
			// indexColumn falls back to ID.
			if (reportXmlData.indexColumn == null || "".equals(reportXmlData.indexColumn)) {
				reportXmlData.indexColumn = "ID";
			}
		}
		if (name.equals("argument")) {
			if (currentStatement != null) {
				// Whitespace around the argument text is trimmed only here, once all chunks are
				// joined, for example a value written on its own indented line.
				currentArgument.argumentValue = currentArgumentValue.trim();
				currentStatement.arguments.add(currentArgument);
				currentArgumentValue = "";
				currentArgument = null;
			} else {
				throw new SAXException("statement tag without selectStatement");
			}
		}

		if (name.equals("possibleValue")) {
			if (currentPossibleValue != null) {
				// Adds the value to the column opened by the enclosing selectColumn.
				currentReportColumn.possibleValues.add(currentPossibleValue);
				currentPossibleValue = null;
			} else {
				throw new SAXException("argument tag without possibleValue");
			}
		}

		if (name.equals("orderByField")) {
			if (currentOrderByEntry == null) {
				throw new SAXException("null orderByField");
			}
			// The column name is stored only at the end tag, after all its text has arrived;
			// entries keep document order in orderByList.
			currentOrderByEntry.setOrderByColumn(currentOrderByColumn);
			reportXmlData.orderByList.add(currentOrderByEntry);
			currentOrderByEntry = null;
			currentOrderByColumn = "";
		}

		if (name.equals("selectColumn")) {
			if (currentReportColumn == null) {
				throw new SAXException("null currentReportColumn");
			}

			try {
				// A template holding only whitespace, such as the indentation between tags, is
				// treated as absent and passed on as null.
				if (currentColumnTemplate != null && currentColumnTemplate.trim().length() == 0) {
					currentColumnTemplate = null;
				}
				currentReportColumn.setColumnTemplate(currentColumnTemplate);

				if (currentColumnHeaderTemplate != null && currentColumnHeaderTemplate.trim().length() == 0) {
					currentColumnHeaderTemplate = null;
				}
				currentReportColumn.setColumnHeaderTemplate(currentColumnHeaderTemplate);
			} catch (Exception ex) {
				throw new SAXException("selectColumn", ex);
			}

			// Columns are appended in document order, the order in which findColumn in
			// ReportXmlData searches them.
			reportXmlData.reportColumns.add(currentReportColumn);
			currentReportColumn = null;
			currentColumnTemplate = "";
			currentColumnHeaderTemplate = "";
		}

	}// endElement

	public void characters(char[] ch, int start, int length) throws SAXException {

		try {
			if (ch != null) {
				// One text node may arrive over several calls, so every branch below appends
				// rather than assigns.
				String value = new String(ch, start, length);

				// Text whose element name matches none of the branches below, such as whitespace
				// between reportTable children, is dropped.
				if (this.currentObject.equals("statement")) {
					if (this.currentStatement == null) {
						throw new SAXException("statement tag without selectStatement");
					}
					// Statement text is kept exactly as written, whitespace included; nothing in
					// this class trims it.
					currentStatement.statementStr = currentStatement.statementStr + value;
				}
				if (this.currentObject.equals("argument")) {
					if (this.currentStatement == null) {
						throw new SAXException("argument tag without selectStatement");
					}
					currentArgumentValue = currentArgumentValue + value;
				}

				// columnName text is used only inside an orderByField, and each chunk is trimmed
				// before being joined.
				if ("columnName".equals(this.currentObject) && currentOrderByEntry != null) {
					currentOrderByColumn = currentOrderByColumn + value.trim();
				}
				if ("tableAttribute".equals(this.currentObject)) {
					reportXmlData.tableAttribute = reportXmlData.tableAttribute + value;
				}
				if ("rowTemplate".equals(this.currentObject)) {
					reportXmlData.rowTemplate = reportXmlData.rowTemplate + value;
				}
				if ("headerTemplate".equals(this.currentObject)) {
					reportXmlData.headerTemplate = reportXmlData.headerTemplate + value;
				}
				if ("columnTemplate".equals(this.currentObject)) {
					currentColumnTemplate = currentColumnTemplate + value;
				}
				if ("columnHeaderTemplate".equals(this.currentObject)) {
					currentColumnHeaderTemplate = currentColumnHeaderTemplate + value;

				}
				// indexColumn and rowidColumn pieces are trimmed before joining and build on the
				// empty string set in startElement.
				if ("indexColumn".equals(this.currentObject)) {
					reportXmlData.indexColumn = reportXmlData.indexColumn + value.trim();
				}
				if ("rowidColumn".equals(this.currentObject)) {
					reportXmlData.rowidColumn = reportXmlData.rowidColumn + value.trim();
				}

				/* possibleSQL values */
				if ("possibleSQLValues".equals(this.currentObject) && this.currentReportColumn != null) {
					// possibleSQLValues text is appended raw to the open column and ignored when
					// no selectColumn is open.
					this.currentReportColumn.possibleSQLValues = this.currentReportColumn.possibleSQLValues + value;
				}

			}
		} catch (Exception e) {
			throw new SAXException(e.toString());
		}
	}// characters

	/**
	 * Returns the object filled during construction; ReportXmlData.getInstance caches it, so
	 * callers with the same key share one instance.
	 */
	public ReportXmlData getXmlData() {
		return reportXmlData;
	}// getXmlData

}// ReportXmlParser
