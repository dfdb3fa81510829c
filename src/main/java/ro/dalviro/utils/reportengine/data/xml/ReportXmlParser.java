/*
 * Reads a report descriptor XML file with a SAX parser and builds one ReportXmlData from it: table
 * settings, statements with their arguments, order-by entries and report columns. getInstance
 * returns a parser cached under the argument string, or a fresh one on each call when the
 * reportEngine.debug property is "ON". Parsing runs inside the constructor. startElement creates
 * the current statement, argument, order entry, possible value or column. characters appends text
 * according to the name of the element most recently started. endElement attaches each finished
 * object to its parent and clears the holder. getXmlData then hands out the filled result.
 */
package ro.dalviro.utils.reportengine.data.xml;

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
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.searchengine.OrderByEntry;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Extending DefaultHandler makes every SAX callback not overridden here a no-op, and lets the
 * parser act as its own error handler.
 */
public class ReportXmlParser extends DefaultHandler {

    /**
     * Cached value of the reportEngine.debug property; while the property is absent this stays
     * null and is read again on every getInstance call.
     */
    private static String debug = null;
    /**
     * Directory prefix read once from configuration and joined directly to each descriptor file
     * name, so it must end with a path separator, e.g. "/reports/" + "sales.xml".
     */
    private static String filePath = null;

    /**
     * The single result object that every callback fills; it is returned as-is by getXmlData.
     */
    private ReportXmlData reportXmlData = null;
    /**
     * Statement that later argument and statement text attach to; it is never cleared, so it stays
     * set after its element closes.
     */
    private ReportXmlStatement currentStatement = null;
    private ReportXmlStatementArgument currentArgument = null;
    private ReportXMLArgumentPossibleValue currentPossibleValue = null;
    /**
     * Argument text is accumulated here across characters calls and trimmed once in endElement.
     */
    private String currentArgumentValue = "";
    private OrderByEntry currentOrderByEntry = null;
    private String currentOrderByColumn = "";
    /**
     * Column that possibleValues, possibleValue, possibleSQLValues and the template text attach
     * to; it stays set from the selectColumn start tag until its end tag.
     */
    private ReportColumn currentReportColumn = null;
    /**
     * Column template buffers start as "" so text can be appended; endElement turns blank buffers
     * into null and resets them to "" for the next column.
     */
    private String currentColumnTemplate = "";
    private String currentColumnHeaderTemplate = "";

    private ITranslator translator;
    private Locale locale;

    /**
     * Local name of the last started element; it is only updated in startElement, so it routes
     * text in characters, including whitespace that follows a closing tag.
     */
    private String currentObject = null;

    /**
     * Cache of parsers keyed by allargsAsString; a later call with the same key gets the cached
     * parser even if its file name, translator or locale differ.
     */
    private static Map parsers = new HashMap();

    /**
     * Static synchronization guards both the cache map and the construction of a parser, so two
     * threads cannot parse and store under the same key at once.
     */
    public static synchronized ReportXmlParser getInstance(String reportDescriptorFileName, String allargsAsString, ITranslator translator, Locale locale)
            throws UTLSystemException,
                   REDescriptorException {

        // The property is read only while debug is still null, so once it is set, changing it in
        // configuration has no effect here.
        if (debug == null) {
            debug = ConfigHolder.getConfigHolder().getProperty("reportEngine.debug");
        }
        if (debug != null && debug.equals("ON")) {
            // In debug mode the descriptor is reparsed on every call and nothing is cached, so
            // edits to the file show up at once.
            return new ReportXmlParser(reportDescriptorFileName, translator, locale);
        } else {
            ReportXmlParser parser = (ReportXmlParser)parsers.get(allargsAsString);

            if (parser != null) {
                return parser;
            } else {
                parser = new ReportXmlParser(reportDescriptorFileName, translator, locale);
                parsers.put(allargsAsString, parser);
                return parser;
            }
        }
    }


    /**
     * translator and locale must be stored before parseMe, because startElement passes them to
     * every ReportColumn it creates during parsing.
     */
    protected ReportXmlParser(String fileName, ITranslator translator, Locale locale) throws UTLSystemException, REDescriptorException {
        reportXmlData = new ReportXmlData();
        this.translator = translator;
        this.locale = locale;
        // Parsing inside the constructor means a parser object only exists once its descriptor has
        // been fully read; a bad file fails the construction.
        parseMe(fileName);

    }

    /**
     * A file that cannot be opened raises REDescriptorException, while any failure during parsing,
     * including SAXExceptions thrown by the callbacks below, is wrapped in UTLSystemException.
     */
    private void parseMe(String fileName) throws UTLSystemException, REDescriptorException {
        if (filePath == null) {
            filePath = ConfigHolder.getConfigHolder().getProperty("reportEngine.pathfileDescriptorXML");
        }
        fileName = filePath + fileName;

        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
        } catch (IOException ex) {
            throw new REDescriptorException("V3XMLParser: Error opening " + fileName + "\n" + ex .
                                            getMessage() + "\n", ex);
        }

        try {
            // Setting org.xml.sax.driver is JVM-wide and picks the Crimson reader that
            // XMLReaderFactory.createXMLReader instantiates next.
            System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
            XMLReader parser = XMLReaderFactory.createXMLReader();

            // With validation off, the parser does not check the document against any DTD;
            // required attributes are enforced only by the checks in startElement.
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setContentHandler(this);
            // As error handler, DefaultHandler ignores warnings and recoverable errors and
            // rethrows fatal errors, which then end the parse.
            parser.setErrorHandler(this);
            parser.parse(new InputSource(reader));
            reader.close();
        } catch (Exception ex) {
            throw new UTLSystemException("V3XMLParser: Error parsing " + fileName + "\n" + ex .
                                         getMessage() + "\n", ex);
        } finally {
            // The finally close also covers the failure path; its IOException is swallowed so it
            // cannot replace the exception already being thrown.
            try { reader.close(); } catch (IOException ex) { }
        }
    }


    public void startDocument() {}


    /**
     * Only rowTemplate and tableAttribute are trimmed once all text has been collected;
     * headerTemplate keeps its surrounding whitespace.
     */
    public void endDocument() throws SAXException {
        reportXmlData.rowTemplate = reportXmlData.rowTemplate.trim();
        reportXmlData.tableAttribute = reportXmlData.tableAttribute.trim();
    }


    /**
     * Dispatches on the local name; every exception inside, including the SAXExceptions thrown for
     * missing attributes, is rethrown as a new SAXException carrying only ex.toString().
     */
    public void startElement(String nameSpaceURI, String localName, String extName, Attributes attributes) throws SAXException {

        currentObject = localName;
        try {

            if (localName.equals("indexColumn")) {
                // Starting from "" lets characters append trimmed fragments; endElement replaces a
                // still-empty value with "ID".
                reportXmlData.indexColumn = "";
            }

            if (localName.equals("rowidColumn")) {
                reportXmlData.rowidColumn = "";
                // Row id matching is case-sensitive unless the element says otherwise.
                reportXmlData.rowidColumnCaseSensitive = Utils.getReportXmlAttribute("caseSensitive", true, attributes, nameSpaceURI);
            }

            if (localName.equals("reportTable")) {
                reportXmlData.sortAscToolTip = Utils.getReportXmlAttribute("sortAscToolTip", "Sort ascending", attributes, nameSpaceURI);
                reportXmlData.sortDescToolTip = Utils.getReportXmlAttribute("sortDescToolTip", "Sort descending", attributes, nameSpaceURI);
                reportXmlData.highlightCSS = Utils.getReportXmlAttribute("highlightCSS", "re_highlight", attributes, nameSpaceURI);
                reportXmlData.lockedCSS = Utils.getReportXmlAttribute("lockedCSS", "re_locked", attributes, nameSpaceURI);
                reportXmlData.evenCSS = Utils.getReportXmlAttribute("evenCSS",  "re_even", attributes, nameSpaceURI);
                reportXmlData.oddCSS = Utils.getReportXmlAttribute("oddCSS", "re_odd", attributes, nameSpaceURI);
                reportXmlData.tableTitle = Utils.getReportXmlAttribute("tableTitle", "Report", attributes, nameSpaceURI);
                reportXmlData.requiredRight = Utils.getReportXmlAttribute("requiredRight", "", attributes, nameSpaceURI);
                // The default PDF rule comes from configuration, falling back to "Automatic" when
                // the property is missing.
                reportXmlData.pdfExportRule = Utils.getReportXmlAttribute("pdfExportRule", ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.defaultRule", "Automatic"), attributes, nameSpaceURI);
                try {                    
                    reportXmlData.pdfExportRuleResizeColumns = Integer.valueOf(Utils.getReportXmlAttribute("pdfExportRuleResizeColumns", ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.defaultRule.resizeColumns", "1"), attributes, nameSpaceURI)).intValue();
                } catch(NumberFormatException e) {
                    // A non-numeric attribute or configured default, e.g. "abc", yields 1
                    // columns-resize setting instead of failing the parse.
                    reportXmlData.pdfExportRuleResizeColumns = 1;
                }    
                reportXmlData.keyNavigation = Utils.getReportXmlAttribute("keyNavigation", false, attributes, nameSpaceURI);
                reportXmlData.explainExportCSVFilter = Utils.getReportXmlAttribute("explainExportCSVFilter", false, attributes, nameSpaceURI);
                reportXmlData.explainExportPDFFilter = Utils.getReportXmlAttribute("explainExportPDFFilter", false, attributes, nameSpaceURI);
                reportXmlData.explainPrintFilter = Utils.getReportXmlAttribute("explainPrintFilter", false, attributes, nameSpaceURI);
                reportXmlData.titleInExportCSV = Utils.getReportXmlAttribute("titleInExportCSV", true, attributes, nameSpaceURI);
                reportXmlData.titleInExportPDF = Utils.getReportXmlAttribute("titleInExportPDF", true, attributes, nameSpaceURI);
                reportXmlData.titleInPrint = Utils.getReportXmlAttribute("titleInPrint", true, attributes, nameSpaceURI);
                reportXmlData.dateInExportCSV = Utils.getReportXmlAttribute("dateInExportCSV", true, attributes, nameSpaceURI);
                reportXmlData.dateInExportPDF = Utils.getReportXmlAttribute("dateInExportPDF", true, attributes, nameSpaceURI);
                reportXmlData.dateInPrint = Utils.getReportXmlAttribute("dateInPrint", true, attributes, nameSpaceURI);
                reportXmlData.cellStyleChange = Utils.getReportXmlAttribute("cellStyleChange", false, attributes, nameSpaceURI);
                reportXmlData.canUnlock = Utils.getReportXmlAttribute("canUnlock", true, attributes, nameSpaceURI);
                reportXmlData.total = Utils.getReportXmlAttribute("total", "always", attributes, nameSpaceURI);
                reportXmlData.mOverHighlight = Utils.getReportXmlAttribute("mOverHighlight", true, attributes, nameSpaceURI);
                reportXmlData.displayAggregates = Utils.getReportXmlAttribute("displayAggregates", false, attributes, nameSpaceURI);
                reportXmlData.displayData = Utils.getReportXmlAttribute("displayData", "always", attributes, nameSpaceURI);
                reportXmlData.printLandscape = Utils.getReportXmlAttribute("printLandscape", true, attributes, nameSpaceURI);
                reportXmlData.printPageSize = Utils.getReportXmlAttribute("printPageSize", "A4", attributes, nameSpaceURI);
                reportXmlData.preserveLastPage = Utils.getReportXmlAttribute("preserveLastPage", true, attributes, nameSpaceURI);
                // These two flags are kept as strings "false"/"true", not booleans like the
                // surrounding options.
                reportXmlData.noFilterAndNavigator = Utils.getReportXmlAttribute("noFilterAndNavigator", "false", attributes, nameSpaceURI);
                reportXmlData.noColumnHeader = Utils.getReportXmlAttribute("noColumnHeader", "false", attributes, nameSpaceURI);
                reportXmlData.tagName = Utils.getReportXmlAttribute("tagName", "table", attributes, nameSpaceURI);
                try {                    
                    reportXmlData.pageSize = Utils.getReportXmlAttribute("pageSize", Integer.valueOf(ConfigHolder.getConfigHolder().getProperty("reportEngine.pageSize", "20")).intValue(), attributes, nameSpaceURI);
                } catch(NumberFormatException e) {
                    // Reached when the configured reportEngine.pageSize is not a number; the page
                    // size then falls back to 20 rows.
                    reportXmlData.pageSize = 20;
                }    
                reportXmlData.isPivotTable = Utils.getReportXmlAttribute("isPivotTable", false, attributes, nameSpaceURI);
                reportXmlData.linksRenderer = Utils.getReportXmlAttribute("linksRenderer", "table", attributes, nameSpaceURI);
            }

            if (localName.equals("selectStatement")) {
                // A second selectStatement element replaces the first, and its arguments go to the
                // new object.
                reportXmlData.selectStatement = new ReportXmlStatement("selectStatement");
                currentStatement = reportXmlData.selectStatement;
            }

            if (localName.equals("aggregateStatement")) {
                reportXmlData.aggregateStatement = new ReportXmlStatement("aggregateStatement");
                currentStatement = reportXmlData.aggregateStatement;
            }

            if (localName.equals("orderByField")) {
                currentOrderByEntry = new OrderByEntry();
                currentOrderByEntry.setFromXml(true);
                // The sort text is stored as written, without checking it; when it is absent,
                // "ASC" is used and marked as not coming from XML, so later code can tell a
                // default from an explicit choice.
                String directionAttribute = attributes.getValue(nameSpaceURI, "sort");
                if (directionAttribute != null) {
                    currentOrderByEntry.setOrderByDirection(directionAttribute);
                    currentOrderByEntry.setDirectionFromXml(true);
                } else {
                    currentOrderByEntry.setOrderByDirection("ASC");
                    currentOrderByEntry.setDirectionFromXml(false);
                }

                String csAttribute = Utils.getReportXmlAttribute("caseSensitive", null, attributes, nameSpaceURI);
                if (csAttribute != null) {
                    // Boolean.valueOf gives true only for "true" in any case; any other value,
                    // e.g. "yes", means case-insensitive, though it still counts as set from XML.
                    currentOrderByEntry.setCaseSensitive(Boolean.valueOf(csAttribute).booleanValue());
                    currentOrderByEntry.setCaseSensitiveFromXml(true);
                } else {
                    currentOrderByEntry.setCaseSensitive(false);
                    currentOrderByEntry.setCaseSensitiveFromXml(false);
                }
            }

            if (localName.equals("argument")) {
                currentArgument = new ReportXmlStatementArgument();
                String argumentName = attributes.getValue(nameSpaceURI, "name");
                String argumentType = attributes.getValue(nameSpaceURI, "argType");
                String argumentFormat = attributes.getValue(nameSpaceURI, "format");
                if (argumentType == null) {
                    // A missing argType defaults to the type code "s".
                    argumentType = "s";
                }
                currentArgument.argumentType = argumentType;
                currentArgument.argumentFormat = (argumentFormat != null)?argumentFormat.trim():"";
                // name is the only mandatory argument attribute; displayName falls back to it when
                // absent.
                if (argumentName == null) {
                    throw new SAXException("argument without name attribute");
                }
                currentArgument.argumentName = argumentName;
                String displayNameAttribute = attributes.getValue(nameSpaceURI, "displayName");
                if (displayNameAttribute == null) {
                    displayNameAttribute = argumentName;
                }
                currentArgument.displayName = displayNameAttribute;
            }

            // allowAll is changed only inside an open selectColumn and only by an explicit "false"
            // in any case; any other value leaves the column's setting alone.
            if (localName.equals("possibleValues") && currentReportColumn != null) {
                String allowAllAttribute = attributes.getValue(nameSpaceURI, "allowAll");
                if (allowAllAttribute != null && allowAllAttribute.compareToIgnoreCase("false") == 0) {
                   currentReportColumn.allowAll = false;
                }
            }
            
            if (localName.equals("possibleValue")) {
                currentPossibleValue = new ReportXMLArgumentPossibleValue();
                String valueAttribute = attributes.getValue(nameSpaceURI, "value");
                // Both value and label are mandatory; the value is recorded here and the object is
                // attached to the open column in endElement.
                if (valueAttribute == null) {
                    throw new SAXException("possibleValue without value attribute");
                }
                String labelAttribute = attributes.getValue(nameSpaceURI, "label");
                if (labelAttribute == null) {
                    throw new SAXException("possibleValue without label attribute");
                }
                currentPossibleValue.value = valueAttribute;
                currentPossibleValue.label = labelAttribute;
            }

            if (localName.equals("selectColumn")) {

                String name = attributes.getValue(nameSpaceURI, "name");
                String displayName = attributes.getValue(nameSpaceURI, "displayName");
                String sortColumnName = attributes.getValue(nameSpaceURI, "sortColumnName");
                String filterColumn = attributes.getValue(nameSpaceURI, "filterColumn");
                String aggregateLabel = attributes.getValue(nameSpaceURI, "aggregateLabel");

                String colType = attributes.getValue(nameSpaceURI, "colType");
                String format = attributes.getValue(nameSpaceURI, "format");
                String align = attributes.getValue(nameSpaceURI, "align");
                String decode = attributes.getValue(nameSpaceURI, "decode");

                String cssClass = attributes.getValue(nameSpaceURI, "class");

                // Only columnWidth and numberType go through Utils with a null default; the other
                // attributes read above are null when absent.
                String columnWidth = Utils.getReportXmlAttribute("columnWidth", null, attributes, nameSpaceURI);
                String numberType = Utils.getReportXmlAttribute("numberType", null, attributes, nameSpaceURI);
                
                boolean isHidden = false;
                String isHiddenValue = attributes.getValue(nameSpaceURI, "isHidden");
                // The opt-in flags (isHidden through nowrap, zeroIfNull, aggregateDisplay) turn on
                // only for "true" in any case, so any other text leaves them false.
                if (isHiddenValue != null && "true".equalsIgnoreCase(isHiddenValue)) {
                    isHidden = true;
                }

                boolean isSortable = false;
                String isSortableValue = attributes.getValue(nameSpaceURI, "isSortable");
                if (isSortableValue != null && "true".equalsIgnoreCase(isSortableValue)) {
                    isSortable = true;
                }

                boolean hasFilter = false;
                String hasFilterValue = attributes.getValue(nameSpaceURI, "hasFilter");
                if (hasFilterValue != null && "true".equalsIgnoreCase(hasFilterValue)) {
                    hasFilter = true;
                }

                boolean caseSensitive = false;
                String caseSensitiveValue = attributes.getValue(nameSpaceURI, "caseSensitive");
                if (caseSensitiveValue != null && "true".equalsIgnoreCase(caseSensitiveValue)) {
                    caseSensitive = true;
                }

                boolean nowrap = false;
                String nowrapValue = attributes.getValue(nameSpaceURI, "nowrap");
                if (nowrapValue != null && "true".equalsIgnoreCase(nowrapValue)) {
                    nowrap = true;
                }

                // The printable flags default to true and only "false" in any case turns them off;
                // a value such as "no" keeps the column exported.
                boolean printablePDF = true;
                String printablePDFValue = attributes.getValue(nameSpaceURI, "printablePDF");
                if (printablePDFValue != null && "false".equalsIgnoreCase(printablePDFValue)) {
                    printablePDF = false;
                }

                boolean printableCSV = true;
                String printableCSVValue = attributes.getValue(nameSpaceURI, "printableCSV");
                if (printableCSVValue != null && "false".equalsIgnoreCase(printableCSVValue)) {
                    printableCSV = false;
                }

                boolean printableDBF = true;
                String printableDBFValue = attributes.getValue(nameSpaceURI, "printableDBF");
                if (printableDBFValue != null && "false".equalsIgnoreCase(printableDBFValue)) {
                    printableDBF = false;
                }

                boolean zeroIfNull = false;
                String zeroIfNullValue = attributes.getValue(nameSpaceURI, "zeroIfNull");
                if (zeroIfNullValue != null && "true".equalsIgnoreCase(zeroIfNullValue)) {
                    zeroIfNull = true;
                }

                boolean aggregateDisplay = false;
                String aggregateDisplayValue = attributes.getValue(nameSpaceURI, "aggregateDisplay");
                if (aggregateDisplayValue != null && "true".equalsIgnoreCase(aggregateDisplayValue)) {
                    aggregateDisplay = true;
                }

                // The column is only built here; its templates, possible values and SQL values are
                // added until its end tag, where it joins reportColumns.
                currentReportColumn = new ReportColumn(name,
                                                       displayName,
                                                       sortColumnName,
                                                       isHidden,
                                                       isSortable,
                                                       hasFilter,
                                                       colType,
                                                       numberType,
                                                       caseSensitive,
                                                       nowrap,
                                                       columnWidth,
                                                       filterColumn,
                                                       align,
                                                       format,
                                                       zeroIfNull,
                                                       aggregateDisplay,
                                                       aggregateLabel,
                                                       printablePDF,
                                                       printableCSV,
                                                       printableDBF,
                                                       decode,
                                                       cssClass,
                                                       translator,
                                                       locale);

            }

        }catch(Exception ex) {
            throw new SAXException(ex.toString());
        }

    }


    public void endElement(String nameSpaceURI, String localName, String extName) throws SAXException {
        // An indexColumn element with no text or only whitespace, e.g. "<indexColumn>
        // </indexColumn>", leaves "" after trimming and becomes "ID".
        if(localName.equals("indexColumn") && (reportXmlData.indexColumn == null || "".equals(reportXmlData.indexColumn))) {
            reportXmlData.indexColumn = "ID";
        }

        if (localName.equals("argument")) {
            // Arguments join the last statement opened, even after that statement's element has
            // closed, and are kept in document order.
            if (currentStatement == null) {
                throw new SAXException("statement tag without selectStatement");
            }
            currentArgument.argumentValue = currentArgumentValue.trim();
            currentStatement.arguments.add(currentArgument);
            // Clearing the buffer stops the next argument's value from starting with this one's
            // text.
            currentArgumentValue = "";
            currentArgument = null;
        }

        if (localName.equals("possibleValue")) {
            if (currentPossibleValue == null) {
                throw new SAXException("argument tag without possibleValue");
            }
            // The finished value joins the column that is open at that moment.
            currentReportColumn.possibleValues.add(currentPossibleValue);
            currentPossibleValue = null;
        }

        if (localName.equals("orderByField")) {
            if (currentOrderByEntry == null) {
                throw new SAXException("null orderByField");
            }
            // The column name is set only now because its text arrives in pieces through
            // characters while the entry is open.
            currentOrderByEntry.setOrderByColumn(currentOrderByColumn);
            // Entries are appended in the order their orderByField elements appear.
            reportXmlData.orderByList.add(currentOrderByEntry);
            currentOrderByEntry = null;
            currentOrderByColumn = "";
        }


        if (localName.equals("selectColumn")) {
            if (currentReportColumn == null) {
                throw new SAXException("null currentReportColumn");
            }

            try {
                // Whitespace-only templates, e.g. "  \n ", are passed on as null, so a column
                // without real template text gets null instead of blank text.
                if (currentColumnTemplate != null && currentColumnTemplate.trim().length() == 0) {
                    currentColumnTemplate = null;
                }
                currentReportColumn.setColumnTemplate(currentColumnTemplate);

                if (currentColumnHeaderTemplate != null && currentColumnHeaderTemplate.trim().length() == 0) {
                    currentColumnHeaderTemplate = null;
                }
                currentReportColumn.setColumnHeaderTemplate(currentColumnHeaderTemplate);

            } catch(Exception e) {
                throw new SAXException("selectColumn", e);
            }

            reportXmlData.reportColumns.add(currentReportColumn);
            currentReportColumn = null;
            // The buffers go back to "" because characters appends to them and would fail on null.
            currentColumnTemplate = "";
            currentColumnHeaderTemplate = "";

        }


    }



    /**
     * SAX may split one element's text over several calls, so every branch appends rather than
     * assigns; text is routed by currentObject, so whitespace after a closing tag joins the buffer
     * of the last element started.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
        if (ch != null)
        {
            String value = new String(ch, start, length);

            // currentObject is set by the startElement that precedes any text, so it is not null
            // here.
            if (currentObject.equals("statement")) {
                if (currentStatement == null) {
                    throw new SAXException("statement tag without selectStatement");
                }
                // Statement text is appended untrimmed, keeping its line breaks and indentation.
                currentStatement.statementStr += value;
            }

            if (currentObject.equals("argument")) {
                if (currentStatement == null) {
                    throw new SAXException("argument tag without selectStatement");
                }
                currentArgumentValue += value;
            }

            if ( "columnName".equals(currentObject) && currentOrderByEntry != null) {
                // Each fragment is trimmed before joining, e.g. "  NAME " becomes "NAME"; text is
                // taken only while an orderByField is open.
                currentOrderByColumn = currentOrderByColumn + value.trim();
            }

           if ("tableAttribute".equals(currentObject)) {
                reportXmlData.tableAttribute = reportXmlData.tableAttribute + value;
            }

            if ("rowTemplate".equals(currentObject)) {
                reportXmlData.rowTemplate = reportXmlData.rowTemplate + value;
            }

            if ("headerTemplate".equals(currentObject)) {
                reportXmlData.headerTemplate = reportXmlData.headerTemplate + value;
            }

            if ("columnTemplate".equals(currentObject)) {
                currentColumnTemplate = currentColumnTemplate + value;
            }

            if ("columnHeaderTemplate".equals(currentObject)) {
                currentColumnHeaderTemplate = currentColumnHeaderTemplate + value;
            }

            if ("indexColumn".equals(currentObject)) {
                // Trimmed fragments here let an all-whitespace element stay "", which endElement
                // turns into "ID".
                reportXmlData.indexColumn = reportXmlData.indexColumn + value.trim();
            }

            if ("rowidColumn".equals(currentObject)) {
                reportXmlData.rowidColumn = reportXmlData.rowidColumn + value.trim();
            }

            // SQL values text is only collected inside an open selectColumn.
            if ("possibleSQLValues".equals(currentObject) && currentReportColumn != null) {
                currentReportColumn.possibleSQLValues = currentReportColumn.possibleSQLValues + value;
            }

        }
        }catch(Exception ex)
        {
            // Failures are rethrown as a SAXException with only ex.toString(), so the original
            // stack trace is lost.
            throw new SAXException(ex.toString());
        }
    }


    /**
     * The same object is returned every time, so callers that get a cached parser share one
     * ReportXmlData.
     */
    public ReportXmlData getXmlData() {
        return reportXmlData;
    }


}
