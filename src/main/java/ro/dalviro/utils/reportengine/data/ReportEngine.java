package ro.dalviro.utils.reportengine.data;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

import ro.dalviro.svapnt.common.session.GenericSession;
import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.draw.DbfDrawer;
import ro.dalviro.utils.reportengine.data.draw.PdfDrawer;
import ro.dalviro.utils.reportengine.data.draw.TableDrawer;
import ro.dalviro.utils.reportengine.data.draw.XlsDrawer;
import ro.dalviro.utils.reportengine.data.export.ReportDataSet;
import ro.dalviro.utils.reportengine.data.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.data.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.data.utils.pdf.PDFUtils;
import ro.dalviro.utils.reportengine.data.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlStatementArgument;
import ro.dalviro.utils.reportengine.generic.utils.Constants;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.SelectItem;

/**
 * The <code>ReportEngine</code> class provides controller capabilities for
 * report data retrievment, drawing and user interaction saving .
 * 
 */
public class ReportEngine implements Serializable {
    private static final long serialVersionUID = 12345678904L;

    /** The last generic session used to run the queries. */
    protected GenericSession lastGenericSession;

    /**
     * Timing values in milliseconds. lastSQLTime is the running total added to by
     * executeQueryAndLogTime.
     */
    protected long lastStart;

    protected long lastEnd;

    protected long lastSQLTime;

    /** The last data list get from the data base. */
    protected List lastDataList;

    protected List lastAggregatesList;

    protected List lastAggregatesFilteredList;

    /**
     * Label of the "all" option in filter selects; it is translated once in the constructor.
     */
    protected String nullLabel;

    /**
     * Static: the last constructed engine overwrites it for every instance.
     */
    public static String dateFormat;

    public static String timeFormat; // e.g. "HH:mm"

    public static String numberFormat; // e.g. "#,##0.00"

    private String numberTypeQuantityFormat = null;

    private String numberTypeValueFormat = null;

    private String numberTypePriceFormat = null;

    private String numberTypeExchangeRateFormat = null;

    protected boolean filterHasBeenModified;

    protected boolean filterHasBeenModifiedExternally;

    /**
     * Set by inlineFilterJS; it is 0 when the count is not displayed.
     */
    protected long lastTotalCount;

    protected boolean showFilter;

    /**
     * -1 means not yet read from the configuration. All export and print limits are shared by
     * every report.
     */
    protected static long exportCSVLimit = -1;

    protected static long exportPDFLimit = -1;

    protected static long exportDBFLimit = -1;

    protected static long printLimit = -1;

    protected SearchEngine searchEngine = null;

    /**
     * Indicates if ReportEngine display a normal table or a pivot table.
     */
    protected boolean isPivotTable = false;

    /** The identifier of this report. */
    protected String reportId;

    /** The application root, coming from properties file. */
    protected static String applicationRoot = null;

    /** Path to folder where images are found. */
    protected static String imagePath;

    /** Path to folder where JSP is to print HTML */
    protected static String printPath;

    /** ids of the records last displayed. */
    protected Vector lastIdsDisplayed = new Vector();

    /** ids of the records actually displayed. */
    protected Vector idsDisplayed = new Vector();

    /**
     * id of the record that was selected, or -1 .
     */
    protected long lastSelectedId = -1;

    /** The columns displayed in the table. */
    protected Vector reportColumns = new Vector();

    /** The hidden input's names corresponding to sort columns. */
    protected Vector sortColumnsNames = new Vector();

    /** The hidden input's names corresponding to sort orders. */
    protected Vector sortColumnsOrder = new Vector();

    /** Parsed row template */
    private Vector parsedRowTemplate = null;

    /** Parsed header template, the row template when no header template is given */
    private Vector parsedHeaderTemplate = null;

    /** True until the table is displayed for the first time. */
    protected boolean firstDisplay = true;

    /** The names of the filter inputs. Filled in showFilterInline(). */
    protected Vector filterInputs;

    /** The actual page size. This is initiated with 0. */
    protected short actualPageSize = 0;

    /** Maximal order by numbers reached to knew what is next order number for BY. */
    protected int maxOrderByReached = -1;

    /** An attribute added to <table> */
    private String tableAttribute = null;

    /** The name of the CSS class for highlighted records. */
    protected String highlightCSS = "re_highlight";

    /** The name of the CSS class for locked records. */
    protected String lockedCSS = "re_locked";

    /** The name of the CSS class for even records. */
    protected String evenCSS = "re_even";

    /** The name of the CSS class for odd records. */
    protected String oddCSS = "re_odd";

    /** The tool tip to display in the filter button. */
    protected String tooltipFilter;

    /** The tool tip to display in the print button. */
    protected String tooltipPrint;

    /** The tool tip to display in the export to CSV button. */
    protected String tooltipExportCSV;

    /** The tool tip to display in the export to PDF file button. */
    protected String tooltipExportPDF;

    /** The tool tip to display in the export to DBF button. */
    protected String tooltipExportDBF;

    /** The text displayed before the page size. */
    protected String pageSizeLabel;

    /** The tool tip to display for filter reset button. */
    protected String tooltipFilterReset;

    /** The first filter field used to set the focus in case of errors. */
    protected String firstFilterInput;

    /** The tool tips to display in the header columns */
    public static String sortAscToolTip = null;

    public static String sortDescToolTip = null;

    /** The CSV column header setting, read from the properties file. */
    protected static String csvColumnHeader = null;

    /** The index column of the report. */
    private String indexColumn = null;

    /** The title of the table. */
    private String tableTitle = null;

    /** The right required to display the report. */
    private String requiredRight = null;

    /** The rule to transform table layot in PDF file. */
    private String pdfExportRule = null;

    /** The rule for resizing the columns in PDF file. */
    private int pdfExportRuleResizeColumns;

    /** The last number of filters. */
    private int lastFiltersNumber = 0;

    /**
     * Set this to true to see filter criteria in csv export.
     */
    private boolean explainExportCSVFilter;

    /**
     * Set this to true to see filter criteria in pdf file.
     */
    private boolean explainExportPDFFilter;

    /**
     * Set this to true to see filter criteria in html print.
     */
    private boolean explainPrintFilter;

    /**
     * Set this to true to see title in csv export.
     */
    private boolean titleInExportCSV;

    /**
     * Set this to true to see title in pdf file.
     */
    private boolean titleInExportPDF;

    /**
     * Set this to true to see title in html print.
     */
    private boolean titleInPrint;

    /**
     * Set this to true to see date in csv export.
     */
    private boolean dateInExportCSV;

    /**
     * Set this to true to see date in pdf file.
     */
    private boolean dateInExportPDF;

    /**
     * Set this to true to see date in html print.
     */
    private boolean dateInPrint;

    /**
     * Set this to true to see style changes applied to cells, not only to rows.
     */
    private boolean cellStyleChange;

    /** True if a locked row can be unlocked. */
    private boolean canUnlock;

    /** True if rows are highlighted at mouse over. */
    private boolean mOverHighlight;

    /** Set this to true to see the aggregates in the jsf. */
    private boolean displayAggregates;

    /**
     * Indicate when to show the data: 'always', 'never' or 'filter'.
     */
    private String displayData;

    /**
     * True if there are errors on with the database engine.
     */
    private boolean isQueryError;

    /**
     * True if there are errors on the aggregates query with the database engine.
     */
    private boolean isAggregateQueryError;

    /**
     * True if there are errors on the filtered aggregates query with the database
     * engine.
     */
    private boolean isAggregateFilteredQueryError;

    /**
     * True if there are data to be displayed to the user.
     */
    private boolean isData;

    /**
     * One of "always", "filter" or "never"; it is read by willDisplayCount.
     */
    protected String total;

    /**
     * Label (or key) which denotes the message 'Filter By' that appear about
     * explain filter fields
     */
    protected String filterBy;

    /**
     * The locale with which this object was initialised.
     */
    protected Locale locale;

    /** XML content */
    protected String descriptorXML;

    protected ReportXmlData repXMLData = null;

    /** The transient Translator component for i18N. */
    protected transient ITranslator translator;

    /**
     * Constructor. Creates a ReportEngine able to view the result of
     * <code>selectStatement</code> in a table that can be sorted and filtered.
     *
     * @param translator
     *            must be specified, it is used to obtain the translated strings
     *            from keys.
     * 
     */
    protected ReportEngine(ITranslator translator, String descriptorXML, String reportId, Locale locale)
            throws UTLSystemException, REDescriptorException {
        // Shared static settings are loaded lazily, once per class, from the first instance's
        // configuration. They are not re-read while they hold a value.
        if (applicationRoot == null) {
            applicationRoot = ConfigHolder.getConfigHolder().getProperty("application.root");
        }

        this.locale = locale;
        this.descriptorXML = descriptorXML;
        this.translator = translator;
        isQueryError = false;
        isAggregateQueryError = false;
        isAggregateFilteredQueryError = false;
        filterHasBeenModified = false;

        // Label shown for the "#NULL!" option of filter selects whose field allows "all".
        nullLabel = translator.getMessage("reportEngine.label.all", this.locale);

        this.reportId = reportId;
        if (this.reportId == null) {
            // Without an explicit id, the id is derived from the descriptor text, so two engines
            // built from the same descriptor share it.
            this.reportId = getReportId(descriptorXML);
        }
        if (imagePath == null) {
            imagePath = ConfigHolder.getConfigHolder().getProperty("reportEngine.imagePath");
            if (imagePath == null) {
                imagePath = "/images/";
            }
        }
        if (printPath == null) {
            printPath = ConfigHolder.getConfigHolder().getProperty("reportEngine.printableJSPPathFromData");
        }
        if (csvColumnHeader == null) {
            csvColumnHeader = ConfigHolder.getConfigHolder().getProperty("reportEngine.CSVColumnHeader");
            if (csvColumnHeader == null) {
                csvColumnHeader = "false";
            }
        }

        // Heading used before the explained filter criteria in exports. Callers may replace it
        // through setFilterBy.
        filterBy = translator.getMessage("reportEngine.filter.filterBy", this.locale); 

        repXMLData = ReportXmlData.getInstance(descriptorXML, this.reportId, translator, this.locale);

//         =========================
//         Construct the search engine and parse the statement
//         =========================
        showFilter = false;
        // The search engine is built from the parsed descriptor before templates are parsed; the
        // filter and sort code reads it throughout.
        searchEngine = new SearchEngine(repXMLData, translator, this.locale);
        // ===========================
        // Get the attribute for <table> tag
        // ===========================
        tableAttribute = repXMLData.tableAttribute.trim();

        // ===========================
        // Get the export to CSV limit
        // ===========================
        if (exportCSVLimit == -1) {
            // The limits are static and read only while still -1, so the first construction fixes
            // them for all reports. A missing property falls back to the "65536" default. A value
            // that does not parse as a long becomes 65536.
            String limit = ConfigHolder.getConfigHolder()
                    .getProperty("reportEngine.export.csv.limit", String.valueOf(65536)).trim();
            try {
                exportCSVLimit = Long.valueOf((limit != null) ? limit : String.valueOf(65536));
            } catch (Exception e) {
                exportCSVLimit = 65536;
            }
        }
        // ===========================
        // Get export to DBF limit
        // ===========================
        if (exportDBFLimit == -1) {
            String limit = ConfigHolder.getConfigHolder()
                    .getProperty("reportEngine.export.dbf.limit", String.valueOf(65536)).trim();
            try {
                exportDBFLimit = Long.valueOf((limit != null) ? limit : String.valueOf(65536));
            } catch (Exception e) {
                exportDBFLimit = 65536;
            }
        }
        // ===========================
        // Get export to PDF limit
        // ===========================
        if (exportPDFLimit == -1) {
            String limit = ConfigHolder.getConfigHolder()
                    .getProperty("reportEngine.export.pdf.limit", String.valueOf(65536)).trim();
            try {
                exportPDFLimit = Long.valueOf((limit != null) ? limit : String.valueOf(65536));
            } catch (Exception e) {
                exportPDFLimit = 65536;
            }
        }
        // ===========================
        // Get print limit
        // ===========================
        if (printLimit == -1) {
            String limit = ConfigHolder.getConfigHolder()
                    .getProperty("reportEngine.print.limit", String.valueOf(65536)).trim();
            try {
                printLimit = Long.valueOf((limit != null) ? limit : String.valueOf(65536));
            } catch (Exception e) {
                printLimit = 65536;
            }
        }

        // ===========================
        // Get the styles
        // ===========================
        sortAscToolTip = (KeyUtils.isKey(repXMLData.sortAscToolTip)) ? (String) KeyUtils.parseKeySafe(
                repXMLData.sortAscToolTip, translator, this.locale, "Sort ascending") : repXMLData.sortAscToolTip;
        sortDescToolTip = (KeyUtils.isKey(repXMLData.sortDescToolTip)) ? (String) KeyUtils.parseKeySafe(
                repXMLData.sortDescToolTip, translator, this.locale, "Sort descending") : repXMLData.sortDescToolTip;
        highlightCSS = (KeyUtils.isKey(repXMLData.highlightCSS)) ? (String) KeyUtils.parseKeySafe(
                repXMLData.highlightCSS, translator, this.locale, "re_highlight") : repXMLData.highlightCSS;
        lockedCSS = (KeyUtils.isKey(repXMLData.lockedCSS)) ? (String) KeyUtils.parseKeySafe(repXMLData.lockedCSS,
                translator, this.locale, "re_locked") : repXMLData.lockedCSS;
        evenCSS = (KeyUtils.isKey(repXMLData.evenCSS)) ? (String) KeyUtils.parseKeySafe(repXMLData.evenCSS,
                translator, this.locale, "re_even") : repXMLData.evenCSS;
        oddCSS = (KeyUtils.isKey(repXMLData.oddCSS)) ? (String) KeyUtils.parseKeySafe(repXMLData.oddCSS,
                translator, this.locale, "re_odd") : repXMLData.oddCSS;
        // ===========================
        // Get the index column
        // ===========================
        indexColumn = repXMLData.indexColumn.trim();
        // ===========================
        // Get the title of the table
        // ===========================
        tableTitle = (KeyUtils.isKey(repXMLData.tableTitle)) ? (String) KeyUtils.parseKeySafe(repXMLData.tableTitle,
                translator, this.locale, "Report") : repXMLData.tableTitle;
        // ===========================
        // Get the rights for performing a select statement and therefore display
        // records
        // ===========================
        requiredRight = repXMLData.requiredRight;
        isPivotTable = repXMLData.isPivotTable;
        explainExportCSVFilter = repXMLData.explainExportCSVFilter;
        explainExportPDFFilter = repXMLData.explainExportPDFFilter;
        explainPrintFilter = repXMLData.explainPrintFilter;
        titleInExportCSV = repXMLData.titleInExportCSV;
        titleInExportPDF = repXMLData.titleInExportPDF;
        titleInPrint = repXMLData.titleInPrint;
        pdfExportRule = repXMLData.pdfExportRule;
        pdfExportRuleResizeColumns = repXMLData.pdfExportRuleResizeColumns;
        dateInExportCSV = repXMLData.dateInExportCSV;
        dateInExportPDF = repXMLData.dateInExportPDF;
        dateInPrint = repXMLData.dateInPrint;
        cellStyleChange = repXMLData.cellStyleChange;
        canUnlock = repXMLData.canUnlock;
        total = repXMLData.total;
        mOverHighlight = repXMLData.mOverHighlight;
        displayAggregates = repXMLData.displayAggregates;
        displayData = repXMLData.displayData;

        firstFilterInput = "";
        filterInputs = new Vector();
        // ===========================
        // Create the column definition
        // ===========================
        for (Iterator it = repXMLData.reportColumns.iterator(); it.hasNext();) {
            reportColumns.add(((ReportColumn) it.next()).copy());
        }
        // This engine's filter fields point at this engine's columns.
        for (Iterator it = searchEngine.getFilterFields().iterator(); it.hasNext();) {
            FilteredField field = (FilteredField) it.next();
            field.reportColumn = (ReportColumn) reportColumns.get(repXMLData.reportColumns.indexOf(field.reportColumn));
            field.reportColumn.filteredField = field;
        }
        // Emptied here and refilled by showFilterInline with the hidden sort input names.
        sortColumnsNames.clear();
        // ===========================
        // Parse the row template
        // ===========================
        String rowTemplate = repXMLData.rowTemplate.trim();
        // An empty row template is replaced by one listing every declared column, so each column
        // appears in the table.
        if (rowTemplate.length() == 0) {
            rowTemplate = makeDefaultRowTemplate();
        }
        parsedRowTemplate = parseTemplate(rowTemplate, translator, this.locale, true);
        // ===========================
        // Parse the header template
        // ===========================
        String headerTemplate = repXMLData.headerTemplate.trim();
        // Without a header template, the header shares the very same Vector as the row template.
        // The identity check further down relies on this to avoid resolving the columns twice.
        if (headerTemplate.length() == 0) {
            parsedHeaderTemplate = parsedRowTemplate;
        } else {
            parsedHeaderTemplate = parseTemplate(headerTemplate, translator, this.locale, true);
        }
        // Find the matching column for 'selectColumn' type of row template
        for (int i = 0; i < parsedRowTemplate.size(); i++) {
            TemplateSymbol s = (TemplateSymbol) parsedRowTemplate.elementAt(i);
            if (s.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn c = findColumn(s.value);
                if (c == null) {
                    throw new UTLSystemException("selectColumn " + s.value + " not found in template " + rowTemplate);
                }
                s.reportColumn = c;
            }
        }
        // Skipped when the header is the row template itself, whose symbols were resolved by the
        // loop above.
        if (parsedHeaderTemplate != parsedRowTemplate) {
            for (int i = 0; i < parsedHeaderTemplate.size(); i++) {
                TemplateSymbol s = (TemplateSymbol) parsedHeaderTemplate.elementAt(i);
                if (s.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                    ReportColumn c = findColumn(s.value);
                    if (c == null) {
                        throw new UTLSystemException("selectColumn " + s.value + " not found in header template "
                                + headerTemplate);
                    }
                    s.reportColumn = c;
                }
            }
        }
        // Parse the column names and info
        for (int i = 0; i < reportColumns.size(); i++) {
            ReportColumn column = (ReportColumn) reportColumns.elementAt(i);
            column.parseTemplates(translator, this.locale);
        }
        // ===========================
        // Read the default pattern string used to format dates and number
        // ===========================
        dateFormat = (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, this.locale,
                "dd/MM/yyyy");
        timeFormat = (String) KeyUtils.parseKeySafe("common.formatting.timeFormat", translator, this.locale, "HH:mm");
        numberFormat = (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, this.locale,
                "#,##0.00");
        // ===========================
        // Reset max order by reached
        // ===========================
        maxOrderByReached = -1;

    }

    public void resetBindedVariables() {
        searchEngine.resetBindedVariables();
    }

    public void resetPrefilteredBindedVariables() {
        searchEngine.resetPrefilteredBindedVariables();
    }

    public void resetPrefilteredBindedVariablesWithExclude(Vector excludeFilter) {
        searchEngine.resetPrefilteredBindedVariablesWithExclude(excludeFilter);
    }

    /**
     * This will add binded var values but if name exist they will be replaced.
     */
    public void bindVariable(String name, String value) throws UTLSystemException {
        // The false flag binds a value that is not prefiltered, so getPrefilteredValues does not
        // copy it in its first pass. A changed value sends the navigator back to a page that exists.
        if (!searchEngine.bindVariable(name, value, false)) {
            filterHasBeenModifiedExternally = true;
        }
    }

    /**
     * This will add binded var values but if name exist they will be replaced.
     */
    public void bindPrefilteredVariable(String name, Object value) throws UTLSystemException {
        // The true flag marks the value prefiltered ("1"), so getPrefilteredValues always includes
        // it.
        searchEngine.bindVariable(name, value, true);
    }

    // ================================
    /**
     * Reset the binded aggregate variables.
     */
    // ================================
    public void resetBindedVariableAggregates() {
        searchEngine.resetBindedVariablesAggregates();
    }

    public void resetPrefilteredBindedVariableAggregates() {
        searchEngine.resetPrefilteredBindedVariablesAggregates();
    }

    public void resetPrefilteredBindedVariableAggregatesWithExclude(Vector excludeFilter) {
        searchEngine.resetPrefilteredBindedVariablesAggregatesWithExclude(excludeFilter);
    }

    // ================================
    /**
     * This will add binded var names and values but if name exist they will be
     * replaced.
     */
    // ================================
    public void bindVariableAggregates(String name, String value) {
        searchEngine.bindVariableAggregates(name, value, false);
    }

    // ================================
    /**
     * This will add binded var names and values but if name exist they will be
     * replaced.
     */
    // ================================
    public void bindPrefilteredVariableAggregates(String name, String value) {
        searchEngine.bindVariableAggregates(name, value, true);
    }

    /**
     * @return the numberTypeQuantityFormat
     */
    public String getNumberTypeQuantityFormat() {
        return numberTypeQuantityFormat;
    }

    /**
     * @param numberTypeQuantityFormat
     *            the numberTypeQuantityFormat to set
     */
    public void setNumberTypeQuantityFormat(String numberTypeQuantityFormat) {
        this.numberTypeQuantityFormat = numberTypeQuantityFormat;
    }

    /**
     * @return the numberTypeValueFormat
     */
    public String getNumberTypeValueFormat() {
        return numberTypeValueFormat;
    }

    /**
     * @param numberTypeValueFormat
     *            the numberTypeValueFormat to set
     */
    public void setNumberTypeValueFormat(String numberTypeValueFormat) {
        this.numberTypeValueFormat = numberTypeValueFormat;
    }

    /**
     * @return the numberTypePriceFormat
     */
    public String getNumberTypePriceFormat() {
        return numberTypePriceFormat;
    }

    /**
     * @param numberTypePriceFormat
     *            the numberTypePriceFormat to set
     */
    public void setNumberTypePriceFormat(String numberTypePriceFormat) {
        this.numberTypePriceFormat = numberTypePriceFormat;
    }

    /**
     * @return the numberTypeExchangeRateFormat
     */
    public String getNumberTypeExchangeRateFormat() {
        return numberTypeExchangeRateFormat;
    }

    /**
     * @param numberTypeExchangeRateFormat
     *            the numberTypeExchangeRateFormat to set
     */
    public void setNumberTypeExchangeRateFormat(String numberTypeExchangeRateFormat) {
        this.numberTypeExchangeRateFormat = numberTypeExchangeRateFormat;
    }

    public String getReportId() {
        return reportId;
    }

    public String getTableTitle() {
        return tableTitle;
    }

    public String getRequiredRight() {
        return requiredRight;
    }

    /**
     * Call this method to draw the HTML string of the table
     */
    protected String drawTable(List dataList, List aggregatesList, List aggregatesFilteredList,
            HttpServletRequest request, int firstRow, int lastRow, boolean isHtml) throws UTLSystemException {
        return TableDrawer.draw(this, dataList, aggregatesList, aggregatesFilteredList, request, firstRow, lastRow,
                isHtml);
    }

    /**
     * Return the total number records form selectStatement For example: "select
     * count(*) from ..."
     * 
     * @return the number
     */
    public int getTotalCount() throws UTLSystemException {
        // Reports a count of 0 when there is no search engine.
        if (searchEngine == null) {
            return 0;
        }
        return searchEngine.getTotalCount();
    }

    public SearchEngine getSearchEngine() {
        return searchEngine;
    }

    public boolean getDisplayAggregates() {
        return displayAggregates;
    }

    public String getDisplayData() {
        return displayData;
    }

    public String getTotal() {
        return total;
    }

    public String getDescriptorXML() {
        return descriptorXML;
    }

    /** Return an id built from the hash of the descriptor */
    public static String getReportId(String descriptorXML) {
        // The id is 'x' followed by the upper-case hex hash of the descriptor. For example, a hash
        // of 255 gives "xFF" and a hash of -1 gives "xFFFFFFFF". The leading letter keeps the id
        // valid as the prefix of the JavaScript variable names built from it in inlineFilterJS.
        // Equal descriptors always give the same id.
        return 'x' + Integer.toHexString(descriptorXML.hashCode()).toUpperCase();
    }

    // //////////////////////////
    // Private
    // //////////////////////////
    /**
     * Parse a table row (or header) template. Symbol types: 0 - select column,
     * 1 - text, 2 - highlight style, 3 - td class.
     * 
     */
    static Vector parseTemplate(String template, ITranslator translator, Locale locale,
            boolean defaultHighlightStyleForIndexColumn) throws UTLSystemException {
        Vector result = new Vector();
        int lastIndex = 0;
        int begIndex = 0;
        if (defaultHighlightStyleForIndexColumn) {
            // Locate the first opening tag, bare ("<tr>") or with attributes ("<tr class='a'>").
            // The limit of 2 keeps everything after the first match, unsplit, in parts[1].
            String[] parts = template.split("<\\w+[\\s>]", 2);
            if (parts.length > 1) {
                // Worked example: "<tr>\n\t{A}\n</tr>\n" is 16 characters and the split leaves 12
                // characters in parts[1], so begIndex is 16 - 12 - 1 = 3, the index of '>'. The
                // text "<tr" is emitted, then $HIGHLIGHT, and scanning resumes at index 3. The
                // highlight output therefore lands inside the first opening tag, just before its
                // '>', or just before the whitespace when the tag has attributes.
                begIndex = template.length() - parts[1].length() - 1;
                lastIndex = template.length() - parts[1].length() - 1;
                result.add(new TemplateSymbol(template.substring(0, begIndex), TemplateSymbol.TYPE_STRING));
                result.add(new TemplateSymbol("$HIGHLIGHT", TemplateSymbol.TYPE_HIGHLIGHT));
            } else {
                // No opening tag was found, so no $HIGHLIGHT symbol is injected and the whole
                // template is scanned from its first character.
                lastIndex = 0;
            }
        }
        // Scan for "{name}" placeholders. Text between them becomes a TYPE_STRING. An unmatched '{' fails
        // the whole template. The first '}' after '{' ends the name, so names cannot contain '}'.
        int index = template.indexOf('{');
        while (index != -1) {
            String staticText = template.substring(lastIndex, index);
            if (staticText.length() > 0) {
                result.add(new TemplateSymbol(staticText, TemplateSymbol.TYPE_STRING));
            }
            int endIndex = template.indexOf('}', index);
            if (endIndex == -1) {
                throw new UTLSystemException("Invalid template '}' not found " + template);
            }
            String columnName = template.substring(index + 1, endIndex);
            if ("$HIGHLIGHT".equals(columnName)) { // highlight style placeholder.
                result.add(new TemplateSymbol(columnName, TemplateSymbol.TYPE_HIGHLIGHT));
            } else if ("$TDCLASS".equals(columnName)) { // add style class in template html.
                result.add(new TemplateSymbol(columnName, TemplateSymbol.TYPE_TDCLASS));
            } else {
                // "{!key}" becomes translated literal text, a TYPE_STRING, not a column. Without a
                // translator, the bare key is emitted.
                if (columnName.startsWith("!")) {
                    String label = columnName.substring(1);
                    if (translator != null) {
                        label = translator.getMessage(label, locale);
                    }
                    result.add(new TemplateSymbol(label, TemplateSymbol.TYPE_STRING));
                } else {
                    result.add(new TemplateSymbol(columnName, TemplateSymbol.TYPE_ARGUMENT));
                }
            }
            lastIndex = endIndex + 1;
            index = template.indexOf('{', lastIndex);
        }
        // Any text after the last placeholder is kept as a final literal.
        if (lastIndex < template.length()) {
            result.add(new TemplateSymbol(template.substring(lastIndex), TemplateSymbol.TYPE_STRING));
        }
        return result;
    }

    /** Internal use: make a row template */
    private String makeDefaultRowTemplate() {
        // Produces "<tr>\n\t{A}\n\t{B}\n</tr>\n" for columns A and B, in declaration order. Only
        // the placeholders are emitted; no cell tags are added around them.
        String html = "<tr>\n";
        for (int i = 0; i < reportColumns.size(); i++) {
            ReportColumn rc = (ReportColumn) reportColumns.elementAt(i);
            html += "\t{" + rc.columnName + "}\n";
        }
        html += "</tr>\n";
        return html;
    }

    /** Find the columns by name */
    public ReportColumn findColumn(String columnName) {
        for (int i = 0; i < reportColumns.size(); i++) {
            ReportColumn rc = (ReportColumn) reportColumns.elementAt(i);
            // The match is exact and case-sensitive, and the first declared column wins. Null
            // means no such column.
            if (rc.columnName.equals(columnName)) {
                return rc;
            }
        }
        return null;
    }

    public ArrayList getSortColumnsFromRequest(HttpServletRequest request, String ignoreRequestAttributes) {
        ArrayList<String> sortColumns = new ArrayList<String>();
        for (int i = 0; i < getParsedHeaderTemplate().size(); i++) {
            TemplateSymbol templateSymbol = (TemplateSymbol) getParsedHeaderTemplate().elementAt(i);
            if (templateSymbol.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn column = templateSymbol.reportColumn;
                Enumeration parameterNamesEnum = request.getParameterNames();
                Enumeration attributeNamesEnum = request.getAttributeNames();
                String sortParameterName = reportId + "SORT" + column.columnName;
                // first case: parameter contains SORT..
                if (request.getParameter(sortParameterName) != null
                        && request.getAttribute(sortParameterName) == null
                        && !request.getParameter(sortParameterName).equals("0")
                        && Utils.contain(parameterNamesEnum, sortParameterName)) {
                    sortColumns.add(column.columnName);
                } else if (!"1".equals(ignoreRequestAttributes) && request.getAttribute(sortParameterName) != null
                        && !request.getAttribute(sortParameterName).toString().equals("0")
                        && Utils.contain(attributeNamesEnum, sortParameterName)) {
                    sortColumns.add(column.columnName);
                }
            }
        }
        return sortColumns;
    }

    public ArrayList getSortDirectionsFromRequest(HttpServletRequest request, String ignoreRequestAttributes) {
        ArrayList<String> sortDirections = new ArrayList<String>();
        for (int i = 0; i < getParsedHeaderTemplate().size(); i++) {
            TemplateSymbol templateSymbol = (TemplateSymbol) getParsedHeaderTemplate().elementAt(i);
            if (templateSymbol.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn column = templateSymbol.reportColumn;
                Enumeration parameterNamesEnum = request.getParameterNames();
                Enumeration attributeNamesEnum = request.getAttributeNames();
                String sortParameterName = reportId + "SORT" + column.columnName;
                // The conditions match getSortColumnsFromRequest exactly, so this list has one
                // entry per column returned there, at the same index. Change both methods together
                // or the directions shift against the columns.
                if (request.getParameter(sortParameterName) != null
                        && request.getAttribute(sortParameterName) == null
                        && !request.getParameter(sortParameterName).equals("0")
                        && Utils.contain(parameterNamesEnum, sortParameterName)) {
                    try {
                        int direction = Integer.parseInt(request.getParameter(sortParameterName));
                        sortDirections.add(Utils.getSortDirectionStringValueFromInt(direction));
                    } catch (NumberFormatException e) {
                        // A non-numeric direction still adds "0" instead of being skipped, which
                        // keeps the list the same length as the column list.
                        sortDirections.add("0");
                    }
                } else if (!"1".equals(ignoreRequestAttributes) && request.getAttribute(sortParameterName) != null
                        && !request.getAttribute(sortParameterName).toString().equals("0")
                        && Utils.contain(attributeNamesEnum, sortParameterName)) {
                    try {
                        int direction = Integer.parseInt((String) request.getAttribute(sortParameterName));
                        sortDirections.add(Utils.getSortDirectionStringValueFromInt(direction));
                    } catch (NumberFormatException e) {
                        sortDirections.add("0");
                    } catch (ClassCastException cce) {
                        sortDirections.add("0");
                    }
                }
            }
        }
        return sortDirections;
    }

    public Map getSortOrdersFromRequest(HttpServletRequest request, String ignoreRequestAttributes) {
        Map sortOrdersMap = new HashMap();
        for (int i = 0; i < getParsedHeaderTemplate().size(); i++) {
            TemplateSymbol templateSymbol = (TemplateSymbol) getParsedHeaderTemplate().elementAt(i);
            if (templateSymbol.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn column = templateSymbol.reportColumn;
                Enumeration parameterNamesEnum = request.getParameterNames();
                Enumeration attributeNamesEnum = request.getAttributeNames();
                // The name uses "SortOrder", while direction uses "SORT". Both must match the
                // hidden inputs written by showFilterInline, so a form round-trip restores them.
                String sortParameterName = reportId + "SortOrder" + column.columnName;
                // first case: parameter contains SortOrder..
                if (request.getParameter(sortParameterName) != null
                        && request.getAttribute(sortParameterName) == null
                        && !request.getParameter(sortParameterName).equals("-1")
                        && Utils.contain(parameterNamesEnum, sortParameterName)) {
                    try {
                        int order = Integer.parseInt(request.getParameter(sortParameterName));
                        sortOrdersMap.put(column.columnName, new Integer(order));
                        // Side effect: maxOrderByReached is only ever raised here, never lowered.
                        // It is reset to -1 only in the constructor, and its value is written back
                        // to the page by showFilterInline.
                        if (order > maxOrderByReached) {
                            maxOrderByReached = order;
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric order is stored as -1, the "no order" value, and does not
                        // affect maxOrderByReached.
                        sortOrdersMap.put(column.columnName, new Integer(-1));
                    }
                } else if (!"1".equals(ignoreRequestAttributes) && request.getAttribute(sortParameterName) != null
                        && !request.getAttribute(sortParameterName).toString().equals("-1")
                        && Utils.contain(attributeNamesEnum, sortParameterName)) {
                    try {
                        int order = Integer.parseInt((String) request.getAttribute(sortParameterName));
                        sortOrdersMap.put(column.columnName, new Integer(order));
                        if (order > maxOrderByReached) {
                            maxOrderByReached = order;
                        }
                    } catch (NumberFormatException e) {
                        sortOrdersMap.put(column.columnName, new Integer(-1));
                    } catch (ClassCastException cce) {
                        sortOrdersMap.put(column.columnName, new Integer(-1));
                    }
                }
            }
        }
        return sortOrdersMap;
    }

    /**
     * Build the current URL without the paging, sorting and filter parameters of
     * the report.
     */
    public static String getCurrentURL(HttpServletRequest request, String reportId, boolean isFromGotoPage)
            throws UTLSystemException {
        // getRequestURI carries no query string; the parameters to keep are re-appended below.
        StringBuffer s = new StringBuffer();
        String requestURI = request.getRequestURI();
        s.append(requestURI);
        // Every kept value is followed by '&', so the result always ends in '?' or '&' and a
        // caller can append "name=value" directly.
        if (!requestURI.endsWith("?")) {
            s.append('?');
        }

        Enumeration e = request.getParameterNames();
        String separator = "&";
        boolean isFilterParamAdded = false;
        String characterEncoding = ConfigHolder.getConfigHolder().getProperty("reportEngine.characterEncoding");
        if (characterEncoding == null) {
            characterEncoding = "UTF-8";
        }
        while (e.hasMoreElements()) {
            String paramName = (String) e.nextElement();
            // Paging, sorting, selection and filter inputs of this report are dropped. The "sqlP",
            // "SORT" and "SortOrder" families are matched by prefix. Those names are
            // case-sensitive, so "SORT" does not remove "SortOrder" names. showFilter is kept only
            // when isFromGotoPage is true.
            if (!paramName.equals(reportId + "currentPage") && !paramName.equals(reportId + "startLink")
                    && !paramName.equals(reportId + "sortColumn") && !paramName.equals(reportId + "showCol")
                    && !paramName.equals(reportId + "hideCol") && !paramName.startsWith(reportId + "sqlP")
                    && !paramName.startsWith(reportId + "SORT") && !paramName.equals(reportId + "maxOrderByReached")
                    && !paramName.startsWith(reportId + "SortOrder") && !paramName.equals(reportId + "actualPageSize")
                    && !paramName.equals(reportId + "pageSize") && !paramName.equals(reportId + "worked")
                    && !paramName.equals(reportId + "reseted") && !paramName.equals(reportId + "lastSelectedId")
                    && !paramName.equals(reportId + "loadingState") && !paramName.equals(reportId + "sortDir")
                    && (isFromGotoPage || !paramName.equals(reportId + "showFilter"))) {
                // the showFilter parameter is added only once
                if (paramName.equals(reportId + "showFilter")) {
                    if (isFilterParamAdded) {
                        continue;
                    }
                    isFilterParamAdded = true;
                }
                String[] values = request.getParameterValues(paramName);
                int count = values.length;
                // Only the first value of showFilter is written, even if the request repeats it.
                if (count > 1 && paramName.equals(reportId + "showFilter")) {
                    count = 1;
                }
                for (int i = 0; i < count; i++) {
                    String value=values[i];              
                    try {
                        // The encoding comes from reportEngine.characterEncoding, with UTF-8 as
                        // the default. "ALS-16" is mapped to UTF-16LE for URLEncoder. An encoding
                        // the JVM does not support aborts URL building with UTLSystemException.
                        value = URLEncoder.encode(values[i], (!"ALS-16".equalsIgnoreCase(characterEncoding)) ? characterEncoding : "UTF-16LE");
                    } catch (UnsupportedEncodingException ex) {
                        throw new UTLSystemException(
                                "ReportEngine.getCurrentURL: Unsuported Encoding " + characterEncoding + " check reportEngine.characterEncoding key in properties file.", ex);
                    }
                    s.append(paramName).append("=").append(value);
                    s.append(separator);
                }
            }
        }

        return s.toString();
    }

    /**
     * Internal use: from http request get the parameters and set theirs values
     */
    protected void computeHttpParameters(HttpServletRequest request) throws UTLSystemException {

    }

    /** Draw the CSV file. */
    public OutputStream drawCSV() throws UTLSystemException {
        // The CSV export is produced by XlsDrawer.
        return XlsDrawer.draw(this);
    }

    /** Draw the DBF file. */
    public OutputStream drawDBF() throws UTLSystemException {
        return DbfDrawer.draw(this);
    }

    /**
     * Draw the PDF file.
     */
    public String drawPDF(HttpServletResponse response) throws UTLSystemException {
        return PdfDrawer.draw(this, response);
    }

    /**
     * Return the JavaScript used by the inline filter, or an empty string when
     * forceFilterVisibility is true.
     */
    public String inlineFilterJS(HttpServletRequest request, boolean forceFilterVisibility)
            throws UTLSystemException {
        // ===========================
        // Output the JavaSript used to change the display style of the filter
        // ===========================
        DecimalFormatSymbols dfs = null;
        char decimalSeparator;
        char groupSeparator;
        StringBuffer filterJavaScriptBuffer = new StringBuffer("");
        // With forced visibility, no script is produced and the empty string is returned.
        if (!forceFilterVisibility) {
            filterJavaScriptBuffer.append("<script>\n");
            filterJavaScriptBuffer.append("var nullValue = '#NULL!';\n");
            filterJavaScriptBuffer.append("var re_filter_tooltip = '" + tooltipFilter + "';\n");
            filterJavaScriptBuffer.append("var re_print_tooltip = '" + tooltipPrint + "';\n");
            filterJavaScriptBuffer.append("var re_export_csv_tooltip = '" + tooltipExportCSV + "';\n");
            filterJavaScriptBuffer.append("var re_export_pdf_tooltip = '" + tooltipExportPDF + "';\n");
            filterJavaScriptBuffer.append("var re_filter_reset_tooltip = '" + tooltipFilterReset + "';\n");
            // Per-report variables are prefixed with reportId, so several reports on one page keep
            // separate state.
            filterJavaScriptBuffer.append("var " + reportId + "_highlightedIndex = -1;\n");
            filterJavaScriptBuffer.append("var " + reportId + "_lockedIndex = -1;\n");
            if (cellStyleChange) {
                filterJavaScriptBuffer.append("var cellStyleChange = true;\n");
            } else {
                filterJavaScriptBuffer.append("var cellStyleChange = false;\n");
            }
            filterJavaScriptBuffer.append("var canUnlock = " + canUnlock + ";\n");
            if (mOverHighlight) {
                filterJavaScriptBuffer.append("var mOverHighlight = true;\n");
            } else {
                filterJavaScriptBuffer.append("var mOverHighlight = false;\n");
            }
            // ===========================
            // Store the names of the form hidden inputs that stores the sort data
            // ===========================
            filterJavaScriptBuffer.append("var sortColumnsNames = new Array( ");
            for (int i = 0; i < sortColumnsNames.size(); i++) {
                filterJavaScriptBuffer.append("'" + sortColumnsNames.get(i) + "'");
                if (i != sortColumnsNames.size() - 1) {
                    filterJavaScriptBuffer.append(", ");
                }
            }
            filterJavaScriptBuffer.append(" ); \n");
            // ===========================
            // Store the names of the form hidden inputs that stores the sort orders
            // ===========================
            filterJavaScriptBuffer.append("var sortColumnsOrder = new Array( ");
            for (int i = 0; i < sortColumnsOrder.size(); i++) {
                filterJavaScriptBuffer.append("'" + sortColumnsOrder.get(i) + "'");
                if (i != sortColumnsOrder.size() - 1) {
                    filterJavaScriptBuffer.append(", ");
                }
            }
            filterJavaScriptBuffer.append(" ); \n");
            if (repXMLData.keyNavigation) {
                filterJavaScriptBuffer.append(" selectFirstRow( '" + reportId + "' );\n");
            }
            // GENERAL PREFERENCES: DATE AND TIME FORMATS
            if (dateFormat == null) {
                dateFormat = (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, locale,
                        "dd/MM/yyyy");
            }
            if (timeFormat == null) {
                timeFormat = (String) KeyUtils.parseKeySafe("common.formatting.timeFormat", translator, locale,
                        "HH:mm");
            }
            String dateSeparatorFound = Utils.getSeparatorFromDateFormat(dateFormat);
            String separatorDate = dateSeparatorFound != null ? dateSeparatorFound : "-";
            String timeSeparatorFound = Utils.getSeparatorFromTimeFormat(timeFormat);
            String separatorHour = timeSeparatorFound != null ? timeSeparatorFound : ":";
            filterJavaScriptBuffer.append(" var dateFormat = '" + dateFormat + "';\n");
            filterJavaScriptBuffer.append(" var dateSeparator = '" + separatorDate + "';\n");
            filterJavaScriptBuffer.append(" var timeFormat = '" + timeFormat + "';\n");
            filterJavaScriptBuffer.append(" var timeSeparator = '" + separatorHour + "';\n");
            // EXPORT SETTINGS
            filterJavaScriptBuffer.append(" var printLimit = " + printLimit + ";\n");
            filterJavaScriptBuffer.append(" var exportCSVLimit = " + exportCSVLimit + ";\n");
            filterJavaScriptBuffer.append(" var exportPDFLimit = " + exportPDFLimit + ";\n");
            filterJavaScriptBuffer.append(" var exportDBFLimit = " + exportDBFLimit + ";\n");
            // TOTAL COUNT OF ALL RECORDS DISPLAYED IS WRITTEN TO PAGE
            if (willDisplayCount()) {
                // Stored so the last count can be reused after the script is built.
                lastTotalCount = getTotalCount();
            } else {
                lastTotalCount = 0;
            }
            filterJavaScriptBuffer.append(" var " + reportId + "totalRows = " + lastTotalCount + ";\n");
            filterJavaScriptBuffer.append(" function toNull(){return false;}\n");
            // PRINT LINK
            filterJavaScriptBuffer.append(" if( found( document.getElementById( '" + reportId + "_re_print_btn' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > printLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId
                            + "_re_print_btn' ).className='re_print_btn_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "_re_print_btn' ).onclick = toNull;\n")
                    .append(" \t}\n");
            // EXPORT TO CSV LINK
            filterJavaScriptBuffer.append(" if( found( document.getElementById( '" + reportId + "re_export_csv' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > exportCSVLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId
                            + "re_export_csv' ).className='re_export_csv_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "re_export_csv' ).onclick = toNull;\n")
                    .append(" \t}\n");
            // EXPORT TO PDF FILE LINK
            filterJavaScriptBuffer.append(" if( found( document.getElementById( '" + reportId + "re_export_pdf' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > exportPDFLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId
                            + "re_export_pdf' ).className='re_export_pdf_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "re_export_pdf' ).onclick = toNull;\n")
                    .append(" \t}\n");
            // ==================================================
            filterJavaScriptBuffer.append(" var " + reportId + "FilterInputs = new Array();\n");
            Iterator it = filterInputs.iterator();
            while (it.hasNext()) {
                // Filter inputs are looked up through document.all by the names collected in
                // showFilterInline.
                filterJavaScriptBuffer.append(reportId + "FilterInputs.push( document.all." + it.next() + " );\n");
            }
            filterJavaScriptBuffer.append(" var possibleOperators = new Array(");
            // Produces " 'a' ,'b' ,'c'" from the operator list, with no comma before the first
            // entry.
            for (int i = 0; i < Constants.POSSIBLE_OPERATORS.length; i++) {
                filterJavaScriptBuffer.append((i != 0) ? " ,'" + Constants.POSSIBLE_OPERATORS[i] + "'" : " '"
                        + Constants.POSSIBLE_OPERATORS[i] + "'");
            }
            filterJavaScriptBuffer.append(");\n");
            // ========================
            dfs = new DecimalFormatSymbols(locale);
            decimalSeparator = dfs.getDecimalSeparator();
            groupSeparator = dfs.getGroupingSeparator();
            filterJavaScriptBuffer.append("var digitSeparator = '" + decimalSeparator + "';\n");
            filterJavaScriptBuffer.append("var groupSeparator = '" + groupSeparator + "';\n");
            // ========================
            filterJavaScriptBuffer.append("var " + reportId + "FirstInput = '" + firstFilterInput + "';\n");
            filterJavaScriptBuffer.append("var StringErrorsArray = new Array();\n");
            filterJavaScriptBuffer.append("var NumberErrorsArray = new Array();\n");
            filterJavaScriptBuffer.append("var DateErrorsArray = new Array();\n");
            filterJavaScriptBuffer.append("var TimeErrorsArray = new Array();\n");
            // Label-uri pentru erori
            String stringInvalidCharacterLabel = translator.getMessage(
                    "reportEngine.errors.string.containsInvalidCharacter", locale);
            String numberInvalidLabel = translator.getMessage("reportEngine.errors.number.invalid", locale);
            String timeInvalidLabel = translator.getMessage("reportEngine.errors.time.invalid", locale);
            String dateInvalidLabel = translator.getMessage("reportEngine.errors.date.invalid", locale);
            String dateInvalidYearLabel = translator.getMessage("reportEngine.errors.date.invalidYear", locale);
            String dateInvalidMonthLabel = translator.getMessage("reportEngine.errors.date.invalidMonth", locale); 
            String dateInvalidDayLabel = translator.getMessage("reportEngine.errors.date.invalidDay", locale); 
            filterJavaScriptBuffer.append("StringErrorsArray.push( \"" + (stringInvalidCharacterLabel != null ? stringInvalidCharacterLabel : "Invalid field!")
                                        + "\" );\n");
            filterJavaScriptBuffer.append(
                    "NumberErrorsArray.push( \"" + (numberInvalidLabel != null ? numberInvalidLabel : "Invalid field!")
                            + "\" );\n");
            filterJavaScriptBuffer.append(
                    "TimeErrorsArray.push( \"" + (timeInvalidLabel != null ? timeInvalidLabel : "Invalid field!")
                            + "\" );\n");
            // Date errors are pushed in a fixed order: index 0 for an invalid date, 1 for the
            // year, 2 for the month, 3 for the day. A missing translation falls back to "Invalid
            // field!".
            filterJavaScriptBuffer.append(
                    "DateErrorsArray.push( \"" + (dateInvalidLabel != null ? dateInvalidLabel : "Invalid field!")
                            + "\" );\n");
            filterJavaScriptBuffer.append(
                    "DateErrorsArray.push( \"" + (dateInvalidYearLabel != null ? dateInvalidYearLabel : "Invalid field!")
                            + "\" );\n");
            filterJavaScriptBuffer.append(
                    "DateErrorsArray.push( \"" + (dateInvalidMonthLabel != null ? dateInvalidMonthLabel : "Invalid field!")
                            + "\" );\n");
            filterJavaScriptBuffer.append(
                    "DateErrorsArray.push( \"" + (dateInvalidDayLabel != null ? dateInvalidDayLabel : "Invalid field!")
                            + "\" );\n");
            filterJavaScriptBuffer.append("</script>");
            // ===========================
        }
        return filterJavaScriptBuffer.toString();
    }

    /** Escape the characters with special meaning in HTML attribute values. */
    private static String escapeHtml(String value) {
        // '&' is replaced first so the entities produced by the later replacements are not escaped
        // again. For example, "a&<b" becomes "a&amp;&lt;b". A null value throws.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Show filter inline.
     *
     * @return the html string or an empty one.
     */
    public String showFilterInline(HttpServletRequest request) throws UTLSystemException {
        StringBuffer filterBuffer = new StringBuffer("");
        // filterInputs, firstFilterInput, sortColumnsNames and sortColumnsOrder are all refilled
        // here. inlineFilterJS writes them into the page, so this method has to run before it in
        // the same request.
        filterInputs.clear();
        // ===========================
        // Get the hidden filtered arguments.
        // ===========================
        Map filterMap = searchEngine.getBindVariableValues();
        // iterate header columns for creating filter
        Iterator it = getParsedHeaderTemplate().iterator();
        // Create the header row for the filter
        filterBuffer.append("  <tr  id='" + reportId + "reFilterHeader' class='reFilterHeader' style=\"display:");
        // this show the 'filter' table row
        filterBuffer.append(
                (Utils.getHowManyVisibleFilter(getParsedHeaderTemplate()) > 0) ? "inline;" : "none;");
        filterBuffer.append("\" >");
        // iterate columns without drawing columns that are hidden
        int i = 0;
        // clean the sortColumnsNames and sortColumnsOrder variables
        sortColumnsNames.clear();
        sortColumnsOrder.clear();
        while (it.hasNext()) {
            TemplateSymbol templateSymbol = (TemplateSymbol) it.next();
            if (templateSymbol.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn column = templateSymbol.reportColumn;
                // Hidden columns emit only a newline: no cell, no filter input, and no sort
                // inputs. Their sort state is therefore absent from the next request.
                if (!column.isHidden) {
                    // Create the filter cell only if the column is filtered
                    String filterValue = null;
                    // The id attribute is opened here. It is closed either by fieldId + "_td'" for
                    // a filtered column or by "'" (an empty id) otherwise.
                    filterBuffer.append("<td class=\"reFilterHeaderTd\" id='");
                    FilteredField filteredField = column.filteredField;
                    if (filteredField != null) {
                        String fieldId = reportId + "sqlP" + filteredField.getArgumentName();
                        filterInputs.add(fieldId);
                        // i acts only as a flag: the first visible filtered column becomes the
                        // focus target. When there is none, firstFilterInput keeps its previous
                        // value.
                        if (i == 0) {
                            firstFilterInput = fieldId;
                            i++;
                        }
                        String displayedValue = "";
                        // Only a single String value is shown in the text input. Multi-select
                        // values, stored as String[], display as empty, as does the literal
                        // "null".
                        if (filterMap.get(filteredField.getArgumentName()) instanceof String) {
                            filterValue = ((String) filterMap.get(filteredField.getArgumentName())).trim();
                        } else {
                            filterValue = "";
                        }
                        // check if needed to show the filter value
                        if (filterValue == null || filterValue.equals("") || filterValue.equals("null")) {
                            displayedValue = "";
                        } else {
                            displayedValue = filterValue;
                        }
                        // END check if needed to show the filter value
                        // If a list of values select is drawn, it's taken in consideration
                        // possilbe values as key value pairs or as SQL statement.
                        if ((filteredField.getPossibleValues() != null && filteredField.getPossibleValues().size() > 0)
                                || (filteredField.getPossibleSQLValues() != null
                                        && !filteredField.getPossibleSQLValues().equals(""))) {
                            String[] values = null;
                            if (filterMap != null) {
                                Object currentObj = filterMap.get(filteredField.getArgumentName());
                                if (currentObj != null
                                        && currentObj.getClass().getName().equals("java.lang.String")) {
                                    // A single String is wrapped into a one-element array, so
                                    // selection checks treat single and multiple values alike. Any
                                    // other non-null value is expected to be a String[].
                                    String[] singleSelection = new String[1];
                                    singleSelection[0] = (String) currentObj;
                                    values = singleSelection;
                                } else {
                                    values = (String[]) currentObj;
                                }
                            }
                            filterBuffer.append(fieldId + "_td'><select class=\"reFilterHeaderSelect\" fieldType='"
                                    + column.colType + "' onKeyDown=\" execFilter('" + reportId
                                    + "');\" onChange=\"reOnMultiSelectChanged(this)\" name=\"");
                            filterBuffer.append(fieldId).append("\"");
                            if (filteredField.isMultiple()) {
                                filterBuffer.append(" multiple=\"multiple\" size=\"3\" ");
                            }
                            filterBuffer.append(">\n");
                            Vector options = null;
                            // if possible list exists drawn them, otherwise search for possible
                            // SQL List.
                            if (filteredField.getPossibleValues() != null
                                    && filteredField.getPossibleValues().size() > 0) {
                                options = Utils.getSelectList(filteredField.getPossibleValues(), translator, locale);
                            } else {
                                options = Utils.getSelectList(filteredField.getPossibleSQLValues(), translator,
                                        locale);
                            }
                            Iterator optionIterator = options.iterator();
                            if (filteredField.isAllowAll()) {
                                // "#NULL!" is the "all" option. It is the same marker the page
                                // script holds in nullValue, and the filter explanations skip it.
                                filterBuffer.append("<option value=\"").append("#NULL!")
                                        .append("\" ");
                                if (Utils.contain(values, "#NULL!") != -1) {
                                    filterBuffer.append(" selected ");
                                }
                                filterBuffer.append(">").append(nullLabel).append("</option>\n");
                            }
                            // ======================
                            while (optionIterator.hasNext()) {
                                SelectItem option = (SelectItem) optionIterator.next();
                                String optionLabel = option.getLabel();
                                String optionValue = option.getValue();
                                // String.valueOf turns a null option value or label into "null"
                                // before escaping.
                                filterBuffer.append("<option value=\"").append(escapeHtml(String.valueOf(optionValue))).append("\" ");
                                if (Utils.contain(values, optionValue) != -1) {
                                    filterBuffer.append(" selected ");
                                }
                                filterBuffer.append(">").append(escapeHtml(String.valueOf(optionLabel))).append("</option>\n");
                            }
                            filterBuffer.append("</select>\n");
                        } else {
                            filterBuffer.append(fieldId + "_td'><input class=\"reFilterHeaderInput\" fieldType='"
                                    + column.colType + "' type=text size='1'  name=\"").append(fieldId)
                                    .append("\" value=\"").append(escapeHtml(displayedValue) + "\"")
                                    .append(" onKeyDown=\" execFilter('" + reportId + "');\">\n");
                        }
                        // ========================
                    } else {
                        filterBuffer.append("'>&nbsp;");
                    }
                    if (column.isSortable) {
                        // Draw the input that stores the sort direction of the column
                        filterBuffer.append("<input type='hidden' name='" + reportId + "SORT" + column.columnName
                                + "' value='").append(String.valueOf(column.getCurrentSortDirectionIntValue()))
                                .append("'>");
                        // Draw the input that stores the sort order of the column
                        filterBuffer.append("<input type='hidden' name='" + reportId + "SortOrder"
                                + column.columnName + "' value='").append(String.valueOf(column.currentSortOrder))
                                .append("'>");
                        // Memorize the names and orders of the inputs for futher use
                        sortColumnsNames.add( reportId + "SORT" + column.columnName);
                        sortColumnsOrder.add( reportId + "SortOrder" + column.columnName);
                    }
                    filterBuffer.append("  </td>\n");
                } else {
                    filterBuffer.append("\n");
                }
            }
        }
        // Round-trips maxOrderByReached so the next sort added on the page can take the following
        // order number.
        filterBuffer.append("<input type='hidden' name='" + reportId + "maxOrderByReached" + "' value='")
                .append(String.valueOf(maxOrderByReached)).append("'>");
        // Echoes the request's "worked" value, escaped. When the parameter is absent,
        // String.valueOf writes "null".
        filterBuffer.append("<input type='hidden' name='" + reportId + "worked" + "' value='")
                .append(escapeHtml(String.valueOf(request.getParameter(reportId + "worked")))).append("'>");
        // "reseted" is always rendered as 0.
        filterBuffer.append("<input type='hidden' name='" + reportId + "reseted" + "' value='0'>");
        // ===========================
        filterBuffer.append("</tr>\n");
        return filterBuffer.toString();
    }

    /** Do nothing by default */
    protected void setCurrentPage(int currentPage) {

    }

    public ReportDataSet getAllRecords() throws UTLSystemException {
        return PDFUtils.getAllRecords(this);
    }

    public ReportDataSet getAggregatesRecords() throws UTLSystemException {
        return PDFUtils.getAggregatesRecords(this);
    }

    public ReportDataSet getAggregatesFilteredRecords() throws UTLSystemException {
        return PDFUtils.getAggregatesFilteredRecords(this);
    }

    // ////////////////////////////////////////////////
    // Get the data set from the last retrieved data
    // ////////////////////////////////////////////////
    public ReportDataSet getReportDataSet() throws UTLSystemException {
        // Delegates to getAllRecords; lastDataList is not read here.
        return getAllRecords();
    }

    // ////////////////////////////////////////////////
    // Get the data set from the last retrieved data
    // ////////////////////////////////////////////////
    public ReportDataSet getAggregatesReportDataSet() throws UTLSystemException {
        return getAggregatesRecords();
    }

    // ////////////////////////////////
    // Get the data set from the last retrieved data
    // ////////////////////////////////
    public ReportDataSet getAggregatesFilteredReportDataSet() throws UTLSystemException {
        return getAggregatesFilteredRecords();
    }

    public int getExplainedCSVFilter(HSSFCell cellA, HSSFSheet sheet, int rowIndex) {
        Vector filterFields = getSearchEngine().getFilterFields();
        Map filterMap = getSearchEngine().getBindVariableValues();
        if (filterFields != null && explainExportCSVFilter) {
            // The "Filter by" heading is written only when filters are applied. The value rows
            // below are written whenever the export flag is on.
            if (lastFiltersNumber > 0) {
                cellA.setCellValue((filterBy != null) ? filterBy : "Filter");
            }
            Iterator it = filterFields.iterator();
            while (it.hasNext()) {
                FilteredField currentField = (FilteredField) it.next();
                String argName = currentField.getArgumentName();
                Object currentObj = null;
                String value = null;
                // if not null get the value from bind variables.
                if (filterMap != null) {
                    currentObj = filterMap.get(argName);
                }
                if (currentObj != null) {
                    if (currentObj instanceof String) {
                        // if currentField.getPossibleValues() exists or currentField.getPossibleSQLValues()
                        // exists it means that combo list was displayed and i must then show the label
                        if ((currentField.getPossibleValues() != null
                                && currentField.getPossibleValues().size() > 0)
                                || (currentField.getPossibleSQLValues() != null
                                        && !currentField.getPossibleSQLValues().equals(""))) {
                            if (currentField.getPossibleValues() != null
                                    && currentField.getPossibleValues().size() > 0) {
                                // With a fixed list, the stored value is shown as its translated
                                // label. A value matching no entry leaves value null, so no row is
                                // written. With only an SQL list, the raw value is shown.
                                int index = Utils.containLabel(currentField.getPossibleValues(),
                                        (String) currentObj);
                                if (index != -1) {
                                    ReportXMLArgumentPossibleValue currentPossibleValue = (ReportXMLArgumentPossibleValue) currentField
                                            .getPossibleValues().get(index);
                                    value = KeyUtils.parseStatement(currentPossibleValue.label,
                                            translator, locale);
                                }
                            } else {
                                value = (String) currentObj;
                            }
                        } else {
                            value = (String) currentObj;
                        }
                    } else {
                        // Multiple values are joined with ", " and braced. For example, {"A","B"}
                        // builds "{A, B, ", and trimming the last two characters gives "{A, B}".
                        String tempValue = "{";
                        for (int j = 0; j < ((String[]) currentObj).length; j++) {
                            tempValue += ((String[]) currentObj)[j] + ", ";
                        }
                        value = tempValue.substring(0, tempValue.length() - 2) + "}";
                    }
                }
                // Empty values and the "#NULL!" all-marker produce no row. rowIndex advances once
                // per written row, and the returned value is the next free row.
                if (value != null && !value.equals("#NULL!") && value.length() > 0) {
                    HSSFRow row = null;
                    HSSFCell cellB = null;
                    row = sheet.createRow(rowIndex++);
                    // The column name goes in column 1 and the value in column 2 of a new row,
                    // leaving column A for the heading cell passed in.
                    cellB = row.createCell((short) 1);
                    cellB.setEncoding(HSSFCell.ENCODING_UTF_16);
                    cellB.setCellValue(currentField.reportColumn.getDisplayName() + ": ");
                    cellB = row.createCell((short) 2);
                    cellB.setCellValue(value);
                }
            }
        }
        return rowIndex;
    }

    public String getExplainedPDFFilter() {
        StringBuffer explainedFilterBuffer = new StringBuffer();
        Vector filterFields = getSearchEngine().getFilterFields();
        Map filterMap = getSearchEngine().getBindVariableValues();
        if (filterFields != null && explainExportPDFFilter) {
            // The same rules as the CSV explanation, rendered as "Name:\tvalue" lines.
            if (lastFiltersNumber > 0) {
                explainedFilterBuffer.append(((filterBy != null) ? filterBy : "Filter") + ":\n");
            }
            Iterator it = filterFields.iterator();
            while (it.hasNext()) {
                FilteredField currentField = (FilteredField) it.next();
                String argName = currentField.getArgumentName();
                Object currentObj = null;
                String value = null;
                // if not null get the value from bind variables.
                if (filterMap != null) {
                    currentObj = filterMap.get(argName);
                }
                if (currentObj != null) {
                    if (currentObj instanceof String) {
                        // if currentField.getPossibleValues() exists or currentField.getPossibleSQLValues()
                        // exists it means that combo list was displayed and i must then show the label
                        if ((currentField.getPossibleValues() != null
                                && currentField.getPossibleValues().size() > 0)
                                || (currentField.getPossibleSQLValues() != null
                                        && !currentField.getPossibleSQLValues().equals(""))) {
                            if (currentField.getPossibleValues() != null
                                    && currentField.getPossibleValues().size() > 0) {
                                int index = Utils.containLabel(currentField.getPossibleValues(),
                                        (String) currentObj);
                                if (index != -1) {
                                    ReportXMLArgumentPossibleValue currentPossibleValue = (ReportXMLArgumentPossibleValue) currentField
                                            .getPossibleValues().get(index);
                                    value = KeyUtils.parseStatement(currentPossibleValue.label,
                                            translator, locale);
                                }
                            } else {
                                value = (String) currentObj;
                            }
                        } else {
                            value = (String) currentObj;
                        }
                    } else {
                        String tempValue = "{";
                        for (int j = 0; j < ((String[]) currentObj).length; j++) {
                            tempValue += ((String[]) currentObj)[j] + ", ";
                        }
                        value = tempValue.substring(0, tempValue.length() - 2) + "}";
                    }
                }
                if (value != null && !value.equals("#NULL!") && value.length() > 0) {
                    explainedFilterBuffer
                            .append(currentField.reportColumn.getDisplayName() + ":" + "\t" + value + "\n");
                }
            }
        }
        return explainedFilterBuffer.toString();
    }

    /**
     * Get the where clause marker of the search engine.
     */
    public String getWhereMarker() {
        return searchEngine.whereMarker;
    }

    /**
     * Set the where clause marker of the search engine.
     */
    public void setWhereMarker(String whereMarker) {
        // Both markers are set together so lastWhereMarker matches the current one right after the
        // change.
        searchEngine.whereMarker = whereMarker;
        searchEngine.lastWhereMarker = whereMarker;
    }

    public boolean willDisplayData() {
        // final test to determine whether jsf will display data
        if (displayData.equals("always")) {
            return true;
        } else if (displayData.equals("filter") && lastFiltersNumber > 0) {
            return true;
        } else if (displayData.equals("never") || displayData.equals("filter") || displayData.equals("always")) {
            return false;
        }
        return true;
    }

    /**
     * @return boolean
     */
    public boolean willDisplayCount() {
        // final test to determine whether jsf will display the total count
        if (total.equals("always")) {
            return true;
        } else if (total.equals("filter") && lastFiltersNumber > 0) {
            return true;
        } else if (total.equals("never") || total.equals("filter") || total.equals("always")) {
            return false;
        }
        return true;
    }

    public Vector getParsedHeaderTemplate() {
        return parsedHeaderTemplate;
    }

    /**
     * Getter for property translator.
     * 
     * @return Value of property translator.
     *
     */
    public ITranslator getTranslator() {
        return translator;
    }

    /**
     * Setter for property translator.
     * 
     * @param translator
     *            New value of property translator.
     *
     */
    public void setTranslator(ITranslator translator) {
        // The translator field is transient, so an instance restored from serialization has no
        // translator until this is called.
        this.translator = translator;
    }

    public long getLastSelectedId() {
        return lastSelectedId;
    }

    public void setLastSelectedId(long lastSelectedId) {
        this.lastSelectedId = lastSelectedId;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getLastFiltersNumber() {
        return lastFiltersNumber;
    }

    public void setLastFiltersNumber(int lastFiltersNumber) {
        this.lastFiltersNumber = lastFiltersNumber;
    }

    public boolean getIsQueryError() {
        return isQueryError;
    }

    public void setIsQueryError(boolean isQueryError) {
        this.isQueryError = isQueryError;
    }

    public boolean getDateInExportCSV() {
        return dateInExportCSV;
    }

    public boolean getTitleInExportCSV() {
        return titleInExportCSV;
    }

    public Vector getReportColumns() {
        return reportColumns;
    }

    public boolean getIsData() {
        return isData;
    }

    public void setIsData(boolean isData) {
        this.isData = isData;
    }

    public boolean getIsAggregateQueryError() {
        return isAggregateQueryError;
    }

    public void setIsAggregateQueryError(boolean isAggregateQueryError) {
        this.isAggregateQueryError = isAggregateQueryError;
    }

    public boolean getIsAggregateFilteredQueryError() {
        return isAggregateFilteredQueryError;
    }

    public void setIsAggregateFilteredQueryError(boolean isAggregateFilteredQueryError) {
        this.isAggregateFilteredQueryError = isAggregateFilteredQueryError;
    }

    public static long getExportCSVLimit() {
        return exportCSVLimit;
    }

    public static long getExportDBFLimit() {
        return exportDBFLimit;
    }

    public boolean getTitleInExportPDF() {
        return titleInExportPDF;
    }

    public boolean getDateInExportPDF() {
        return dateInExportPDF;
    }

    public boolean getExplainExportPDFFilter() {
        return explainExportPDFFilter;
    }

    public static long getExportPDFLimit() {
        return exportPDFLimit;
    }

    public boolean getTitleInPrint() {
        return titleInPrint;
    }

    public boolean getDateInPrint() {
        return dateInPrint;
    }

    public boolean getExplainPrintFilter() {
        return explainPrintFilter;
    }

    public ReportXmlData getRepXMLData() {
        return repXMLData;
    }

    public String getTableAttribute() {
        return tableAttribute;
    }

    /**
     * Return the ids of the displayed rows.
     */
    public Vector getIdsDisplayed() {
        return idsDisplayed;
    }

    public void setIdsDisplayed(Vector idsDisplayed) {
        this.idsDisplayed = idsDisplayed;
    }

    public boolean getIsPivotTable() {
        return isPivotTable;
    }

    public static String getApplicationRoot() {
        return applicationRoot;
    }

    public String getHighlightCSS() {
        return highlightCSS;
    }

    public String getLockedCSS() {
        return lockedCSS;
    }

    public String getEvenCSS() {
        return evenCSS;
    }

    public String getOddCSS() {
        return oddCSS;
    }

    public static long getPrintLimit() {
        return printLimit;
    }

    public Vector getParsedRowTemplate() {
        return parsedRowTemplate;
    }

    public String getIndexColumn() {
        return indexColumn;
    }

    public short getActualPageSize() {
        return actualPageSize;
    }

    public void setActualPageSize(short actualPageSize) {
        this.actualPageSize = actualPageSize;
    }

    public static String getSortAscToolTip() {
        return sortAscToolTip;
    }

    public static String getSortDescToolTip() {
        return sortDescToolTip;
    }

    public static String getImagePath() {
        return imagePath;
    }

    public String getPdfExportRule() {
        return pdfExportRule;
    }

    public int getPdfExportRuleResizeColumns() {
        return pdfExportRuleResizeColumns;
    }

    public long getLastStart() {
        return lastStart;
    }

    public void setLastStart(long lastStart) {
        this.lastStart = lastStart;
    }

    public long getLastEnd() {
        return lastEnd;
    }

    public void setLastEnd(long lastEnd) {
        this.lastEnd = lastEnd;
    }

    public long getLastSQLTime() {
        return lastSQLTime;
    }

    public void setLastSQLTime(long lastSQLTime) {
        this.lastSQLTime = lastSQLTime;
    }

    public String getFilterBy() {
        return filterBy;
    }

    public void setFilterBy(String filterBy) {
        this.filterBy = filterBy;
    }

    public static String getCsvColumnHeader() {
        return csvColumnHeader;
    }

    public static void setCsvColumnHeader(String csvColumnHeader) {
        ReportEngine.csvColumnHeader = csvColumnHeader;
    }

    // =========================================

    /**
     * Return the prefiltered values and the values of the statement arguments
     * that are not prefiltered.
     */
    public Map getPrefilteredValues() {
        Map res = new HashMap();
        System.out.println("|START|-->>binded:");
        Utils.traceMap(searchEngine.getBindVariableValues());
        System.out.println("|END|<<--TRACE");
        // binded values marked as prefiltered
        Iterator it = searchEngine.getBindVariableValues().keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = (String) it.next();
            // "1" in the prefiltered map marks a value bound through bindPrefilteredVariable;
            // values bound through bindVariable are not copied in this first pass.
            if ("1".equals(searchEngine.getBindVariableValuesPrefilteredMap().get(key))) {
                res.put(key, searchEngine.getBindVariableValues().get(key));
            }
        }
        System.out.println("|START2|-->>binded:");
        Utils.traceMap(res);
        System.out.println("|END|<<--binded");
        List<ReportXmlStatementArgument> prefilterValues = searchEngine.getBindVariablesForSQLStatement();
        Iterator<ReportXmlStatementArgument> argumentsIterator = prefilterValues.iterator();
        ReportXmlStatementArgument argument;
        // Every statement argument not already taken above is added with its current bound value,
        // possibly null. The result therefore holds a key for every statement argument, and the
        // null ones are what getNullBindedVariables later reports.
        while (argumentsIterator.hasNext()) {
            argument = argumentsIterator.next();
            key = argument.argumentName;
            if (!res.containsKey(key)) {
                if (searchEngine.getBindVariableValues().get(key) != null) {
                    System.out.println("***************** key = " + key + " =:> " + searchEngine.getBindVariableValues().get(key) + "["
                            + searchEngine.getBindVariableValues().get(key).getClass() + "]");
                } else {
                    System.out.println("***************** key = " + key + " =:> " + searchEngine.getBindVariableValues().get(key));
                }
                res.put(key, searchEngine.getBindVariableValues().get(key));
            }
        }
        return res;
    }

    public Map getAggregatesPrefilteredValues() {
        Map res = new HashMap();
        Iterator it = searchEngine.getBindVariableValuesAggregates().keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = (String) it.next();
            if ("1".equals(searchEngine.getBindVariableValuesAggregatePrefilteredMap().get(key))) {
                res.put(key, searchEngine.getBindVariableValuesAggregates().get(key));
            }
        }
        // As for the select statement, every aggregate argument not taken above is added with its
        // bound value, possibly null, and getNullBindedVariables reports the null ones.
        it = searchEngine.getBindVariablesForSQLStatementAggregates().iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            if (!res.containsKey(key)) {
                res.put(key, searchEngine.getBindVariableValuesAggregates().get(key));
            }
        }
        return res;
    }

    /**
     * Return the names of the prefiltered variables that have no value.
     */
    public String[] getNullBindedVariables() {
        return getNullBindedVariables(getPrefilteredValues());
    }

    public String[] getNullBindedVariables(Map values) {
        Iterator it = values.keySet().iterator();
        List<String> l = new ArrayList<String>();
        String key;
        while (it.hasNext()) {
            // A key is kept when it is either marked prefiltered ("1") or not marked at all, and
            // its value in the given map is null. Order follows the map's iteration order, not the
            // statement order.
            key = (String) it.next();
            // keep the variables that are prefiltered (or not marked) and have no value
            if ((searchEngine.getBindVariableValuesPrefilteredMap().get(key) == null
                    || "1".equals(searchEngine.getBindVariableValuesPrefilteredMap().get(key)))
                    && (values.get(key) == null)) {
                l.add(key);
            }
        }
        
        String[] res = new String[l.size()];
        int i = 0;
        Iterator it2 = l.iterator();
        while (it2.hasNext()) {
            res[i++] = (String) it2.next();
        }
        return res;
    }

    public String[] getNullBindedTypes(Map values) {
        Map typeMap = new HashMap();
        Iterator it = values.keySet().iterator();
        List l = new ArrayList();
        String key;
        for (int i = 0; i < searchEngine.getBindVariablesForSQLStatement().size(); i++) {
            ReportXmlStatementArgument argument = (ReportXmlStatementArgument) searchEngine.getBindVariablesForSQLStatement().get(i);
            typeMap.put(argument.argumentName, argument);
        }
        // An argument that only the aggregate statement declares takes its type from there.
        for (int i = 0; repXMLData.aggregateStatement != null && i < repXMLData.aggregateStatement.arguments.size(); i++) {
            ReportXmlStatementArgument argument = (ReportXmlStatementArgument) repXMLData.aggregateStatement.arguments.get(i);
            if (!typeMap.containsKey(argument.argumentName)) {
                typeMap.put(argument.argumentName, argument);
            }
        }
        while (it.hasNext()) {
            key = (String) it.next();
            // keep the variables that are prefiltered (or not marked) and have no value
            if ((searchEngine.getBindVariableValuesPrefilteredMap().get(key) == null
                    || "1".equals(searchEngine.getBindVariableValuesPrefilteredMap().get(key)))
                    && (values.get(key) == null)) {
                // A type is looked up first in the bound types map, then in the declared statement
                // argument. When neither has one, null is added anyway, so the positions stay
                // aligned with getNullBindedVariables.
                if (searchEngine.getBindVariableValuesTypesMap().get(key) != null) {
                    l.add(searchEngine.getBindVariableValuesTypesMap().get(key));
                } else {
                    ReportXmlStatementArgument a = (ReportXmlStatementArgument) typeMap.get(key);
                    if (a != null) {
                        l.add(a.argumentType);
                    } else {
                        l.add(null);
                    }
                }
            }
        }
        
        String[] res = new String[l.size()];
        int i = 0;
        Iterator it2 = l.iterator();
        while (it2.hasNext()) {
            res[i++] = (String) it2.next();
        }
        return res;
    }

    public List getLastDataList() {
        return lastDataList;
    }

    public List getLastAggregatesList() {
        return lastAggregatesList;
    }

    public List getLastAggregatesFilteredList() {
        return lastAggregatesFilteredList;
    }

    public GenericSession getLastGenericSession() {
        return lastGenericSession;
    }

    /** Returns all the data, without paging. **/
    public List getAllDataList() throws UTLSystemException {
        try {
            String statement;
            // The user-filtered date and number maps start empty for this statement build. They
            // are read back after getFilteredSQLStatement.
            searchEngine.setUserFilteredBindedDateValues(new HashMap());
            searchEngine.setUserFilteredBindedNumberValues(new HashMap());
            searchEngine.setUserFilteredBindedNumberTypes(new HashMap());
            statement = searchEngine.getFilteredSQLStatement(repXMLData.selectStatement.statementStr.trim(),
                    getWhereMarker(), translator, locale);

            Map prefilteredValues = getPrefilteredValues();
            System.out.println("1 getAllDataList(): ");
            Utils.traceMap(prefilteredValues);
            System.out.println("2");
            String[] nullBindedVariables = getNullBindedVariables(prefilteredValues);
            // This array is built by iterating the same unmodified map as the names array above,
            // in the same order, so nullBindedTypes[k] is the type of nullBindedVariables[k].
            // treatNulls, findAllPages and logQuery all rely on this pairing.
            String[] nullBindedTypes = getNullBindedTypes(prefilteredValues);
            // Null arguments are handled in the statement text before the paging wrapper is
            // applied, using the two parallel arrays.
            statement = searchEngine.treatNulls(statement, nullBindedVariables, nullBindedTypes);
            // get general exact classes map
            Map argumentsExactClassTries = Utils.prepareExactClassTryArguments(
                    searchEngine.getBindVariablesForSQLStatement(), prefilteredValues,
                    searchEngine.getBindVariableValuesTypesMap(),
                    searchEngine.getBindVariableValuesFormatsMap(), locale);
            Map userFilteredBindedDateValues = searchEngine.getUserFilteredBindedDateValues();
            Map userFilteredBindedNumberValues = searchEngine.getUserFilteredBindedNumberValues();
            Map userFilteredBindedNumberTypes = searchEngine.getUserFilteredBindedNumberTypes();
            // RESULT DATA LIST
            statement = DBFactory.getEJB3PagedSearchEngine().getSQLStatement(statement,
                    searchEngine.getOrderByAsList(), searchEngine.getRowIdOrderBy(), new ArrayList(), "o").trim();
            // lastGenericSession must already be set. Any failure, including its absence, is
            // rethrown as UTLSystemException carrying only the message.
            List dataList = lastGenericSession.findAllPages(statement,
                    argumentsExactClassTries, searchEngine.getBindVariableValuesTypesMap(),
                    userFilteredBindedDateValues, userFilteredBindedNumberValues, userFilteredBindedNumberTypes,
                    nullBindedVariables, nullBindedTypes);
            System.out.println("after lastGenericSession.findAllPages");
            return dataList;
        } catch (Exception e) {
            throw new UTLSystemException(e.getMessage());
        }
    }

    public List executeQueryAndLogTime(GenericSession session, String SQLStatement, Map bindedVariables, Map bindedTypes,
            Map userFilteredBindedDateValues, Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables,
            String[] nullBindedTypes, int posS, int posE) throws UTLSystemException {
        List result;
        // The end date is zeroed as well, so a failing query leaves an end of 0 rather than the
        // previous query's end.
        searchEngine.setLastQueryStartDate(0);
        searchEngine.setLastQueryEndDate(0);
        searchEngine.setLastQueryStartDate(System.currentTimeMillis());
        System.out.println("---> before logQuery");
        // The query is logged before it runs, so the log holds it even when execution fails.
        logQuery(SQLStatement, bindedVariables, bindedTypes, userFilteredBindedDateValues,
                userFilteredBindedNumberValues, userFilteredBindedNumberTypes, nullBindedVariables, nullBindedTypes,
                posS, posE);
        System.out.println("---> after logQuery");
        try {
            System.out.println("---> before dataList");
            result = session.findAPage(SQLStatement, bindedVariables, bindedTypes,
                    userFilteredBindedDateValues, userFilteredBindedNumberValues, userFilteredBindedNumberTypes,
                    nullBindedVariables, nullBindedTypes, posS, posE);
            System.out.println("---> after dataList");
        } catch (Exception e) {
            // On failure, the end date and lastSQLTime are not updated.
            throw new UTLSystemException(e.getMessage());
        }
        searchEngine.setLastQueryEndDate(System.currentTimeMillis());
        // lastSQLTime accumulates across calls rather than being replaced. For example, 120 ms
        // already recorded plus a query from 1000 to 1030 gives 150.
        setLastSQLTime(getLastSQLTime() + searchEngine.getLastQueryEndDate() - searchEngine.getLastQueryStartDate());
        return result;
    }

    public void logQuery(String SQLStatementFinal, Map bindedVariables, Map bindedTypes, Map userFilteredBindedDateValues,
            Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables, String[] nullBindedTypes,
            int posS, int posE) {
        StringBuffer logMessageBuffer = new StringBuffer();
        Iterator it;
        logMessageBuffer.append("\n\n\t[EJB]\n");
        logMessageBuffer.append("\n\n\t" + SQLStatementFinal + "\n\n\t\t");
        String key;
        // Prefiltered values
        it = bindedVariables.keySet().iterator();
        if (it.hasNext()) {
            System.out.println("\n\tPrefiltered values:");
            logMessageBuffer.append("\n\tPrefiltered values:");
        }
        while (it.hasNext()) {
            key = (String) it.next();
            logMessageBuffer.append("\n\t" + key + "[" + bindedTypes.get(key) + "]" + " : " + bindedVariables.get(key));
        }
        // User binded values...
        it = userFilteredBindedDateValues.keySet().iterator();
        key = null;
        if (it.hasNext()) {
            logMessageBuffer.append("\n\tDate values binded:");
        }
        while (it.hasNext()) {
            key = (String) it.next();
            logMessageBuffer.append("\n\t" + key + "[java.util.Date]" + " : " + userFilteredBindedDateValues.get(key));
        }
        it = userFilteredBindedNumberValues.keySet().iterator();
        key = null;
        if (it.hasNext()) {
            logMessageBuffer.append("\n\tNumber values binded:");
        }
        while (it.hasNext()) {
            key = (String) it.next();
            logMessageBuffer.append(
                    "\n\t" + key + "[" + userFilteredBindedNumberTypes.get(key) + "]" + " : " + userFilteredBindedNumberValues.get(key));
        }
        // nullBindedTypes must be at least as long as nullBindedVariables; entries are paired by
        // index.
        for (int k = 0; k < nullBindedVariables.length; k++) {
            logMessageBuffer.append("\n\t" + nullBindedVariables[k] + " : null " + "[" + nullBindedTypes[k] + "]");
        }
        logMessageBuffer.append("\n\n\tStart : " + posS);
        logMessageBuffer.append("\n\tEnd : " + posE + "\n\n");
        // appends the string to the Log
        Log.getInstance().log(Log.INFO, logMessageBuffer.toString());
    }
}
