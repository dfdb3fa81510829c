package ro.dalviro.utils.reportengine.db;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBConnection;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.db.draw.DbfDrawer;
import ro.dalviro.utils.reportengine.db.draw.PdfDrawer;
import ro.dalviro.utils.reportengine.db.draw.TableDrawer;
import ro.dalviro.utils.reportengine.db.draw.XlsDrawer;
import ro.dalviro.utils.reportengine.db.export.ReportDataSet;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.db.utils.pdf.PDFUtils;
import ro.dalviro.utils.reportengine.db.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.db.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.generic.utils.Constants;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.SelectItem;

/**
 * ReportEngine is the class which is responsible for drawing dynamic filtered
 * sortable paged html tables, and to export this table data to CSV, PDF and
 * DBF files.
 */
public class ReportEngine implements Serializable {
    private static final long serialVersionUID = 12345678904L;

    /**
     * start time of the latest jsp display. for performance testing
     */
    protected long lastStart;

    /**
     * end time of the latest jsp display. for performance testing
     */
    protected long lastEnd;

    /**
     * accumulated time spent executing queries. for performance testing
     */
    protected long lastSQLTime;

    /**
     * label to display for the all value for selects
     */
    protected String nullLabel;

    /**
     * date format to show date fields
     */
    public static String dateFormat;

    /**
     * time format to show time fields
     */
    public static String timeFormat;

    /**
     * number format to show number fields
     */
    public static String numberFormat;
    
    private String numberTypeQuantityFormat=null;
	
	private String numberTypeValueFormat=null;
	
	private String numberTypePriceFormat=null;
	
	private String numberTypeExchangeRateFormat=null;

    /**
     * true if filter has been modified by user
     */
    protected boolean filterHasBeenModified;

    /**
     * true if filter has been modified by external code ( using Modules )
     */
    protected boolean filterHasBeenModifiedExternally;

    /**
     * the last ammount of information selected from the database ( 0 when the
     * count is not displayed )
     */
    protected long lastTotalCount;

    /**
     * if true filter is displayed, if false table is displayed
     */
    protected boolean showFilter;

    /**
     * -1 marks a limit not yet read from configuration; the constructor loads each once for all
     * reports.
     */
    protected static long exportCSVLimit = -1;
    protected static long exportPDFLimit = -1;
    protected static long exportDBFLimit = -1;
    protected static long printLimit = -1;

    /**
     * the searchEngine takes care of searching and filtering the table
     */
    protected SearchEngine searchEngine = null;

    /**
     * if the resulted table is a pivot table. Used with reports where columns
     * are not fixed
     */
    protected boolean isPivotTable = false;

    /**
     * The identifier for this report. Should be unique throw the application
     */
    protected String reportId;

    /**
     * the path to the application forlder
     */
    protected static String applicationRoot = null;

    /**
     * the path for the images
     */
    protected static String imagePath;

    /**
     * the path for the printable page
     */
    protected static String printPath;

    /** cache for the ids displayed Vector of Long elements */
    protected Vector lastIdsDisplayed = new Vector();

    /** cache for the ids displayed Vector of Long elements */
    protected Vector idsDisplayed = new Vector();

    /** cache for the original id selected from this table */
    protected long lastSelectedId = -1;

    /**
     * the columns of the report, as read from the descriptor
     */
    protected Vector reportColumns = new Vector();

    /** Vector containing the columns names in which one can sort */
    protected Vector sortColumnsNames = new Vector();

    /** Vector containing the columns order in which one can sort */
    protected Vector sortColumnsOrder = new Vector();

    /**
     * the parsed row template with ReportColumn references in it. Lists all
     * ReportColumns even if display=none. Contains also strings and other
     * symbols, parsed once at creation
     */
    private Vector parsedRowTemplate = null;
    /**
     * This may be the very same Vector as parsedRowTemplate.
     */
    private Vector parsedHeaderTemplate = null;

    /**
     * true until the table has been drawn for the first time
     */
    protected boolean firstDisplay = true;

    /**
     * all the fitler inputs ( the names of the compoents )
     */
    protected Vector filterInputs;

    /**
     * the actual page size. it has obtained value when you click the table and
     * new value when you click the filter
     */
    protected short actualPageSize = 0;

    /**
     * the ammount of maximum orderBys in queries
     */
    protected int maxOrderByReached = -1;

    private String tableAttribute = null;

    protected String highlightCSS = "re_highlight";
    protected String lockedCSS = "re_locked";

    protected String evenCSS = "re_even";
    protected String oddCSS = "re_odd";
    protected String tooltipFilter;
    protected String tooltipPrint;
    protected String tooltipExportCSV;
    protected String tooltipExportPDF;
    protected String tooltipExportDBF;

    protected String pageSizeLabel;
    protected String tooltipFilterReset;

    protected String firstFilterInput;

    public static String sortAscToolTip = null;
    public static String sortDescToolTip = null;

    protected static String csvColumnHeader = null;
    
    private String indexColumn = null;

    private String tableTitle = null;
    private String requiredRight = null;

    private String pdfExportRule = null;
    private int pdfExportRuleResizeColumns;

    private int lastFiltersNumber = 0;

    private boolean explainExportCSVFilter;

    private boolean explainExportPDFFilter;

    private boolean explainPrintFilter;

    private boolean titleInExportCSV;

    private boolean titleInExportPDF;

    private boolean titleInPrint;

    private boolean dateInExportCSV;

    private boolean dateInExportPDF;

    private boolean dateInPrint;

    private boolean cellStyleChange;

    private boolean mOverHighlight;

    private boolean displayAggregates;

    private String displayData;

    private boolean canUnlock;

    private boolean isQueryError;
    private boolean isAggregateQueryError;
    private boolean isAggregateFilteredQueryError;
    private boolean isData;
    protected String total;

    protected String filterBy;

    protected Locale locale;

    // the xml that defines this report
    protected String descriptorXML;

    // The optimized version of the XML data
    protected ReportXmlData repXMLData = null;

    /** the translation bundle */
    protected transient ITranslator translator;

    /**
     * This is the only constructor needed for the report engine
     * 
     * @param translator
     *            the translation bundle
     * @param descriptorXML
     *            the xml descriptor
     * @param reportId
     *            the report id ( if null then it is derived from the hash of
     *            the descriptor )
     * @param locale
     *            the locale for the messages
     * @throws ro.dalviro.utils.exceptions.UTLSystemException
     *             if a template is invalid or references an unknown column
     * @throws ro.dalviro.utils.exceptions.REDescriptorException
     */
    protected ReportEngine(ITranslator translator, String descriptorXML, String reportId, Locale locale)
            throws UTLSystemException, REDescriptorException {
        // This is read once per JVM; the first construction fixes it for all later reports.
        if (applicationRoot == null) {
            applicationRoot = ConfigHolder.getConfigHolder().getProperty("application.root");
        }
        this.locale = locale;
        this.descriptorXML = descriptorXML;

        /** the translation bundle */
        this.translator = translator;
        isQueryError = false;
        isAggregateQueryError = false;
        isAggregateFilteredQueryError = false;
        filterHasBeenModified = false;
        nullLabel = translator.getMessage("reportEngine.label.all", this.locale);

        /* Make sure if we have an explicit reportId */
        this.reportId = reportId;
        // Equal descriptors give equal ids. Two reports built from the same XML without an
        // explicit id therefore share the request parameter names prefixed with the id.
        if (this.reportId == null) {
            this.reportId = getReportId(descriptorXML);
        }

        // This is static and filled only while still null, defaulting to "/images/" when the
        // property is missing.
        if (imagePath == null) {
            imagePath = ConfigHolder.getConfigHolder().getProperty("reportEngine.imagePath");
            if (imagePath == null) {
                imagePath = "/images/";
            }
        }

        if (printPath == null) {
            printPath = ConfigHolder.getConfigHolder().getProperty("reportEngine.printableJSPPathFromDb");
        }

        // When the property is missing, the value is kept as the string "false", not a boolean.
        if (csvColumnHeader == null) {
            csvColumnHeader = ConfigHolder.getConfigHolder().getProperty("reportEngine.CSVColumnHeader");
            if (csvColumnHeader == null) {
                csvColumnHeader = "false";
            }
        }

        this.filterBy = translator.getMessage("reportEngine.filter.filterBy", this.locale);

        // this gets information from the xml and caches it for future calls
        this.repXMLData = ReportXmlData.getInstance(descriptorXML, this.reportId, translator, this.locale);

        showFilter = false;

        // Now the data is parsed and saved in an object ...
        this.searchEngine = new SearchEngine(repXMLData, translator, this.locale);
        // all to read from the repXMLData object
        this.tableAttribute = repXMLData.tableAttribute.trim();

        // number equal with max CSV export
        if (exportCSVLimit == -1) {
            // The limits are static, with -1 meaning not loaded yet, so each is read once and
            // shared by every report. A configured -1 looks the same as not loaded and is read
            // again on each construction. Both the default passed here and a value that is not a
            // whole number give 65536.
            String limitProperty = ConfigHolder.getConfigHolder().getProperty("reportEngine.export.csv.limit", String.valueOf(65536)).trim();
            try {
                exportCSVLimit = Long.valueOf(limitProperty != null ? limitProperty : String.valueOf(65536));
            } catch (Exception e) {
                exportCSVLimit = 65536;
            }
        }
        // number equal with max DBF export
        if (exportDBFLimit == -1) {
            String limitProperty = ConfigHolder.getConfigHolder().getProperty("reportEngine.export.dbf.limit", String.valueOf(65536)).trim();
            try {
                exportDBFLimit = Long.valueOf(limitProperty != null ? limitProperty : String.valueOf(65536));
            } catch (Exception e) {
                exportDBFLimit = 65536;
            }
        }
        // number equal with max PDF export
        if (exportPDFLimit == -1) {
            String limitProperty = ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.limit", String.valueOf(65536)).trim();
            try {
                exportPDFLimit = Long.valueOf(limitProperty != null ? limitProperty : String.valueOf(65536));
            } catch (Exception e) {
                exportPDFLimit = 65536;
            }
        }
        // number equal with max printed rows
        if (printLimit == -1) {
            String limitProperty = ConfigHolder.getConfigHolder().getProperty("reportEngine.print.limit", String.valueOf(65536)).trim();
            try {
                printLimit = Long.valueOf(limitProperty != null ? limitProperty : String.valueOf(65536));
            } catch (Exception e) {
                printLimit = 65536;
            }
        }

        /*
		  sort row tooltips
		 */
        sortAscToolTip = (KeyUtils.isKey(repXMLData.sortAscToolTip) ? (String) KeyUtils.parseKeySafe(repXMLData.sortAscToolTip, translator,
                this.locale, "Sort ascending") : repXMLData.sortAscToolTip);
        sortDescToolTip = (KeyUtils.isKey(repXMLData.sortDescToolTip) ? (String) KeyUtils.parseKeySafe(repXMLData.sortDescToolTip,
                translator, this.locale, "Sort descending") : repXMLData.sortDescToolTip);
        /* inline cache where cell mouse over */
        highlightCSS = (KeyUtils.isKey(repXMLData.highlightCSS) ? (String) KeyUtils.parseKeySafe(repXMLData.highlightCSS, translator,
                this.locale, "re_highlight") : repXMLData.highlightCSS);
        /* inline cache where cell is locked */
        lockedCSS = (KeyUtils.isKey(repXMLData.lockedCSS) ? (String) KeyUtils.parseKeySafe(repXMLData.lockedCSS, translator, this.locale,
                "re_locked") : repXMLData.lockedCSS);
        /* even odds cells style */
        evenCSS = (KeyUtils.isKey(repXMLData.evenCSS) ? (String) KeyUtils.parseKeySafe(repXMLData.evenCSS, translator, this.locale,
                "re_even") : repXMLData.evenCSS);
        oddCSS = (KeyUtils.isKey(repXMLData.oddCSS) ? (String) KeyUtils.parseKeySafe(repXMLData.oddCSS, translator, this.locale, "re_odd")
                : repXMLData.oddCSS);

        // Reads the Rest of repXMLData.tableAtributtes
        this.indexColumn = repXMLData.indexColumn.trim();
        this.tableTitle = (KeyUtils.isKey(repXMLData.tableTitle) ? (String) KeyUtils.parseKeySafe(repXMLData.tableTitle, translator,
                this.locale, "Report") : repXMLData.tableTitle);
        this.requiredRight = repXMLData.requiredRight;
        this.isPivotTable = repXMLData.isPivotTable;
        this.explainExportCSVFilter = repXMLData.explainExportCSVFilter;
        this.explainExportPDFFilter = repXMLData.explainExportPDFFilter;
        this.explainPrintFilter = repXMLData.explainPrintFilter;
        this.titleInExportCSV = repXMLData.titleInExportCSV;
        this.titleInExportPDF = repXMLData.titleInExportPDF;
        this.titleInPrint = repXMLData.titleInPrint;
        this.pdfExportRule = repXMLData.pdfExportRule;

        this.pdfExportRuleResizeColumns = repXMLData.pdfExportRuleResizeColumns;
        this.dateInExportCSV = repXMLData.dateInExportCSV;
        this.dateInExportPDF = repXMLData.dateInExportPDF;
        this.dateInPrint = repXMLData.dateInPrint;
        this.cellStyleChange = repXMLData.cellStyleChange;
        this.canUnlock = repXMLData.canUnlock;
        this.total = repXMLData.total;
        this.mOverHighlight = repXMLData.mOverHighlight;
        this.displayAggregates = repXMLData.displayAggregates;
        this.displayData = repXMLData.displayData;

        this.firstFilterInput = "";
        this.filterInputs = new Vector();
        // NOTE: You must set the columns before parsing the rowTemplate !
        for (Iterator it = repXMLData.reportColumns.iterator(); it.hasNext();) {
            reportColumns.add(((ReportColumn) it.next()).copy());
        }
        // This engine's filter fields point at this engine's columns.
        for (Iterator it = searchEngine.getFilterFields().iterator(); it.hasNext();) {
            FilteredField field = (FilteredField) it.next();
            field.reportColumn = (ReportColumn) reportColumns.get(repXMLData.reportColumns.indexOf(field.reportColumn));
            field.reportColumn.filteredField = field;
        }
        sortColumnsNames.clear();
        String rowTemplate = repXMLData.rowTemplate.trim();
        if (rowTemplate.length() == 0) {
            // The default lists every descriptor column in order, so reportColumns must already be
            // filled here. For example, columns A and B give "<tr>\n\t{A}\n\t{B}\n</tr>\n".
            rowTemplate = makeDefaultRowTemplate();
        }
        parsedRowTemplate = parseTemplate(rowTemplate, translator, this.locale, true);

        String headerTemplate = repXMLData.headerTemplate.trim();
        if (headerTemplate.length() == 0) {
            // This shares the same Vector, not a copy, so anything done to one template is seen
            // through the other.
            parsedHeaderTemplate = parsedRowTemplate;
        } else {
            parsedHeaderTemplate = parseTemplate(headerTemplate, translator, this.locale, true);
        }

        // resolve the column references ( TYPE_ARGUMENT symbols ) of the templates
        for (Iterator it = parsedRowTemplate.iterator(); it.hasNext();) {
            TemplateSymbol sym = (TemplateSymbol) it.next();
            if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                // Every column reference in a template must name a descriptor column; an unknown
                // name aborts construction.
                ReportColumn colRef = findColumn(sym.value);
                if (colRef == null) {
                    throw new UTLSystemException("selectColumn " + sym.value + " not found in template " + rowTemplate);
                } else {
                    sym.reportColumn = colRef;
                }
            }
        }
        // An empty header template reuses the row template's Vector, so this identity check keeps
        // the same symbols from being resolved twice.
        if (parsedHeaderTemplate != parsedRowTemplate) {
            for (Iterator it = parsedHeaderTemplate.iterator(); it.hasNext();) {
                TemplateSymbol sym = (TemplateSymbol) it.next();
                if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                    ReportColumn colRef = findColumn(sym.value);
                    if (colRef == null) {
                        throw new UTLSystemException("selectColumn " + sym.value + " not found in header template " + headerTemplate);
                    } else {
                        sym.reportColumn = colRef;
                    }
                }
            }
        }

        // This runs after the templates are resolved, once for every descriptor column.
        for (ReportColumn o : (Vector<ReportColumn>) reportColumns) {
            o.parseTemplates(translator, this.locale);
        }

        // These formats are also static and rewritten on every construction, so they follow the
        // locale of the most recently built report.
        dateFormat = (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, this.locale, "dd/MM/yyyy");

        timeFormat = (String) KeyUtils.parseKeySafe("common.formatting.timeFormat", translator, this.locale, "HH:mm");

        numberFormat = (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, this.locale, "#,##0.00");
        // -1 means no sort priority has been seen yet; getSortOrdersFromRequest raises it.
        maxOrderByReached = -1;
    }

    /**
     * resets all added binded variables from addBindedVariable calls
     */
    public void resetBindedVariables() {
        searchEngine.resetBindedVariables();
    }

    /**
     * resets all added binded variables from addBindedVariable calls
     */
    public void resetPrefilteredBindedVariables() {
        searchEngine.resetPrefilteredBindedVariables();
    }

    /**
     * resets all added binded variables from addBindedVariable calls with
     * exception
     */
    public void resetPrefilteredBindedVariablesWithExclude(Vector exceptions) {
        searchEngine.resetPrefilteredBindedVariablesWithExclude(exceptions);
    }

    /**
     * you can change default bindings to fix some filter fields. and they will
     * be allways added. So if there are some arguments in query with no
     * information in filter or table that you should add those ( with the
     * argument names ) then execute this command. The search engine will first
     * put in the Query the arguments that you added and then the filter fields
     */
    public void bindVariable(String arg, String val) {
        // A changed value sends the navigator back to a page that exists.
        if (!searchEngine.bindVariable(arg, val, false)) {
            filterHasBeenModifiedExternally = true;
        }
    }

    /**
     * same function as bindVariable(..) but these are added before the rest of
     * the filtering, so you can bind some agruments that limit the result set
     * size and then further the filter filters on that result set
     */
    public void bindPrefilteredVariable(String arg, String val) {
        // A changed value sends the navigator back to a page that exists.
        if (!searchEngine.bindVariable(arg, val, true)) {
            filterHasBeenModifiedExternally = true;
        }
    }

    /**
     * 
     * resets all added binded variables from addBindedVariableAggregates calls
     */
    public void resetBindedVariableAggregates() {
        searchEngine.resetBindedVariablesAggregates();
    }

    /**
     * 
     * resets all added binded variables from addBindedVariableAggregates calls
     */
    public void resetPrefilteredBindedVariableAggregates() {
        searchEngine.resetPrefilteredBindedVariablesAggregates();
    }

    /**
     * 
     * resets all added binded variables from addBindedVariableAggregates calls
     * with exception
     */
    public void resetPrefilteredBindedVariableAggregatesWithExclude(Vector exceptions) {
        searchEngine.resetPrefilteredBindedVariablesAggregatesWithExclude(exceptions);
    }

    /**
     * 
     * you can change default bindings to fix some filter fields. and they will
     * be allways added. So if there are some arguments in query with no
     * information in filter or table that you should add those ( with the
     * argument names ) then execute this command. The search engine will first
     * put in the Query the arguments that you added and then the filter fields
     */
    public void bindVariableAggregates(String arg, String val) {
        searchEngine.bindVariableAggregates(arg, val, false);
    }

    /**
     * 
     * same function as bindVariable(..) but these are added before the rest of
     * the filtering, so you can bind some agruments that limit the result set
     * size and then further the filter filters on that result set
     */
    public void bindPrefilteredVariableAggregates(String arg, String val) {
        searchEngine.bindVariableAggregates(arg, val, true);
    }

    /**
     * get Number Format for Number Type Quantity
     */
    public String getNumberTypeQuantityFormat() {
		return numberTypeQuantityFormat;
	}
    
    /**
     * set the format for Number Type Quantity
     */
	public void setNumberTypeQuantityFormat(String numberTypeQuantityFormat) {
		this.numberTypeQuantityFormat = numberTypeQuantityFormat;
	}
	
	/**
	 * get Number Format for Number Type Value
	 */
	public String getNumberTypeValueFormat() {
		return numberTypeValueFormat;
	}
	
	/**
	 * set the format for Number Type Value
	 */
	public void setNumberTypeValueFormat(String numberTypeValueFormat) {
		this.numberTypeValueFormat = numberTypeValueFormat;
	}
	
	/**
	 * get Number Format for Number Type Price
	 */
	public String getNumberTypePriceFormat() {
		return numberTypePriceFormat;
	}
	
	/**
	 * set the format for Number Type Price
	 */
	public void setNumberTypePriceFormat(String numberTypePriceFormat) {
		this.numberTypePriceFormat = numberTypePriceFormat;
	}
	/**
	 * get Number Format for Number Type Exchange Rate
	 */
	public String getNumberTypeExchangeRateFormat() {
		return numberTypeExchangeRateFormat;
	}

	/**
	 * set the format for Number Type Exchange Rate
	 */
	public void setNumberTypeExchangeRateFormat(String numberTypeExchangeRateFormat) {
		this.numberTypeExchangeRateFormat = numberTypeExchangeRateFormat;
	}
    
    /**
     * prints the table as a String
     * 
     * @param pageNum
     *            The page which you like to display
     * @param pageSize
     *            the size of page that you like to display ( number of rows )
     * @param firstTimeDisplay
     *            true when the table is displayed for the first time
     * @return the String representation of the table
     * @throws UTLSystemException
     * {@link ro.dalviro.utils.exceptions.UTLSystemException}
     */
    public String drawTable(java.sql.Connection con, HttpServletRequest request, int pageNum, int pageSize, boolean firstTimeDisplay)
            throws UTLSystemException {

        return TableDrawer.draw(this, con, request, pageNum, pageSize, firstTimeDisplay);
    }

    /**
     * 
     * for pageing the result not the selection
     * 
     * @return the ammount of rows in the result set, after filtering - takes
     *         the rows in the table
     */
    public int getTotalCount(java.sql.Connection con) throws UTLSystemException {
        if (searchEngine == null) {
            return 0;
        }
        return searchEngine.getTotalCount(con, this, translator, locale);
    }

    /**
     * Returns the report TableId
     * 
     * @return String
     */
    public String getReportId() {
        return (reportId);
    }

    /**
     * Getter for property tableTitle
     * 
     * @return String
     */
    public String getTableTitle() {
        return tableTitle;
    }

    /**
     * Getter for property requiredRight
     * 
     * @return String
     */
    public String getRequiredRight() {
        return requiredRight;
    }

    public SearchEngine getSearchEngine() {
        return searchEngine;
    }

    /**
     * Getter for property displayAggregates
     * 
     * @return boolean
     */
    public boolean getDisplayAggregates() {
        return displayAggregates;
    }

    /**
     * Getter for property displayData
     * 
     * @return String
     */
    public String getDisplayData() {
        return displayData;
    }

    /**
     * Getter for property total
     * 
     * @return String
     */
    public String getTotal() {
        return total;
    }

    /**
     * Getter for property descriptorXML
     * 
     * @return String
     */
    public String getDescriptorXML() {
        return descriptorXML;
    }

    /**
     * Derives a reportId from the hash of a descriptor
     */
    public static String getReportId(String descriptor) {
        // Negative hashes print as eight hex digits in two's complement, e.g. -1 gives
        // "xFFFFFFFF"; a hash of 255 gives "xFF".
        return ("x" + Integer.toHexString(descriptor.hashCode()).toUpperCase());
    }

    /**
     * Given a template containing constants {attributeValue} and messages
     * {!message}, return a Vector of TemplateSymbol objects in order. Symbol
     * types: 0 column reference, 1 plain string ( also the translated
     * {!message} ), 2 highlight substitution, 3 td class substitution
     * 
     * @param template
     *            the string to parse
     * @param translator
     *            resolve the names
     * @param locale
     *            its locale
     * @param parseHighlight
     *            if true a highlight symbol is inserted after the first tag
     * @return a list of TemplateSymbol objects
     */
    static Vector parseTemplate(String template, ITranslator translator, Locale locale, boolean parseHighlight)
            throws UTLSystemException {
        Vector parsed = new Vector();

        int start = 0;
        if (parseHighlight) {
            // Puts a highlight symbol inside the first opening tag so it can add attributes there.
            // With an attribute list, as in "<tr class='a'>" (length 14, remainder 10), start is
            // 14 - 10 - 1 = 3, the space after the tag name, so the output is "<tr", $HIGHLIGHT,
            // then " class='a'>". With a bare tag, as in "<tr>\n\t{A}\n</tr>\n" (length 16,
            // remainder 12), start is 16 - 12 - 1 = 3 and the highlight lands just before the '>'.
            // With no opening tag there is no highlight symbol and start stays 0.
            String[] splits = template.split("<\\w+[\\s>]",2);
            if (splits.length > 1) {
                start = template.length() - splits[1].length() - 1;
                parsed.add(new TemplateSymbol(template.substring(0, start), TemplateSymbol.TYPE_STRING));
                parsed.add(new TemplateSymbol("$HIGHLIGHT", TemplateSymbol.TYPE_HIGHLIGHT));
            } else {
                start = 0;
            }

        }

        int nextSymbol = template.indexOf('{');
        while (nextSymbol != -1) {
            String str = template.substring(start, nextSymbol);
            // Empty text between adjacent symbols, as in "{A}{B}", adds no symbol.
            if (str.length() > 0) {
                parsed.add(new TemplateSymbol(str, TemplateSymbol.TYPE_STRING));
            }
            // An unclosed '{' makes the whole template invalid rather than being kept as text.
            int endSymbol = template.indexOf('}', nextSymbol);
            if (endSymbol == -1) {
                throw new UTLSystemException("Invalid template '}' not found " + template);
            }
            String attributeName = template.substring(nextSymbol + 1, endSymbol);
            // $HIGHLIGHT and $TDCLASS are matched exactly and case-sensitively. A "!" prefix marks
            // a message id, which stays untranslated when there is no translator.
            if ("$HIGHLIGHT".equals(attributeName)) {
                parsed.add(new TemplateSymbol(attributeName, TemplateSymbol.TYPE_HIGHLIGHT));
            } else if ("$TDCLASS".equals(attributeName)) {
                parsed.add(new TemplateSymbol(attributeName, TemplateSymbol.TYPE_TDCLASS));
            } else if (attributeName.startsWith("!")) {
                String messageId = attributeName.substring(1);
                String message = messageId;
                if (translator != null) {
                    message = translator.getMessage(messageId, locale);
                }
                parsed.add(new TemplateSymbol(message, TemplateSymbol.TYPE_STRING));
            } else {
                parsed.add(new TemplateSymbol(attributeName, TemplateSymbol.TYPE_ARGUMENT));
            }
            start = endSymbol + 1;
            nextSymbol = template.indexOf('{', start);
        }
        // Text after the last '}' is kept as a final plain symbol.
        if (start < template.length()) {
            parsed.add(new TemplateSymbol(template.substring(start), TemplateSymbol.TYPE_STRING));
        }
        return parsed;
    }

    /**
     * Generate the default row template given all the columns
     */
    private String makeDefaultRowTemplate() {
        String template = "<tr>\n";

        for (ReportColumn o : (Vector<ReportColumn>) reportColumns) {
            template += "\t{" + o.columnName + "}\n";
        }
        template += "</tr>\n";
        return template;
    }

    /**
     * Search the columns for the column given, returning the reference to the
     * ReportColumn object if found, null if not.
     * 
     * @param columnName
     *            the column to find
     */
    public ReportColumn findColumn(String columnName) {
        for (Iterator i = reportColumns.iterator(); i.hasNext();) {
            ReportColumn col = (ReportColumn) i.next();
            // The first exact, case-sensitive match wins, so a duplicate column name resolves to
            // the earlier column.
            if (col.columnName.equals(columnName)) {
                return (col);
            }
        }

        return (null);
    }

    /**
     * returns the columns name in which one can sort
     * 
     * @return an ArrayList of String containing the sort columns
     */
    public ArrayList getSortColumnsFromRequest(HttpServletRequest request, String severalRequestAttributeDisabled) {
        /* search in the request to see if any column sort was required */
        ArrayList sortColumns = new ArrayList();
        // This walks the header template, so only columns referenced there are considered, in
        // their order there.
        Vector columns = getParsedHeaderTemplate();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            TemplateSymbol sym = (TemplateSymbol) it.next();
            if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn col = sym.reportColumn;
                Enumeration atrtibs1 = request.getParameterNames();
                Enumeration atrtibs2 = request.getAttributeNames();
                String sortName = reportId + "SORT" + col.columnName;
                // A request parameter counts only when no attribute of the same name exists, and
                // its value "0" means not sorted. Attributes are consulted only when
                // severalRequestAttributeDisabled is not "1". The key is reportId + "SORT" +
                // column, e.g. "xFFSORTNAME".
                if (request.getParameter(sortName) != null && request.getAttribute(sortName) == null
                        && !request.getParameter(sortName).equals("0") && Utils.contain(atrtibs1, sortName)) {
                    sortColumns.add(col.columnName);
                } else {
                    if (!"1".equals(severalRequestAttributeDisabled) && request.getAttribute(sortName) != null
                            && !request.getAttribute(sortName).toString().equals("0") && Utils.contain(atrtibs2, sortName)) {
                        sortColumns.add(col.columnName);
                    }
                }
            }
        }
        return (sortColumns);
    }

    /**
     * returns the columns sort directions of columns in which one can sort
     * 
     * @return an arraylist of Strings containing the columns sort directions of
     *         columns in which one can sort
     */
    public ArrayList getSortDirectionsFromRequest(HttpServletRequest request, String severalRequestAttributeDisabled) {
        /* search in the request to see if any column sort was required */
        ArrayList sortColumns = new ArrayList();
        Vector columns = getParsedHeaderTemplate();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            TemplateSymbol sym = (TemplateSymbol) it.next();
            if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn col = sym.reportColumn;
                Enumeration atrtibs1 = request.getParameterNames();
                Enumeration atrtibs2 = request.getAttributeNames();
                String sortName = reportId + "SORT" + col.columnName;

                // These are the same conditions as in getSortColumnsFromRequest, so both lists
                // stay aligned index by index. A value that does not parse adds "0" instead of
                // dropping the entry, which keeps that alignment.
                if (request.getParameter(sortName) != null && request.getAttribute(sortName) == null
                        && !request.getParameter(sortName).equals("0") && Utils.contain(atrtibs1, sortName)) {
                    try {
                        sortColumns.add(Utils.getSortDirectionStringValueFromInt(Integer.parseInt(request.getParameter(sortName))));
                    } catch (NumberFormatException ex) {
                        sortColumns.add("0");
                    }
                } else {
                    if (!"1".equals(severalRequestAttributeDisabled) && request.getAttribute(sortName) != null
                            && !request.getAttribute(sortName).toString().equals("0") && Utils.contain(atrtibs2, sortName)) {
                        try {
                            // The attribute must hold a String; any other type is treated like a
                            // value that does not parse.
                            sortColumns.add(Utils.getSortDirectionStringValueFromInt(Integer.parseInt((String) request.getAttribute(sortName))));
                        } catch (NumberFormatException ex) {
                            sortColumns.add("0");
                        } catch (ClassCastException ex) {
                            sortColumns.add("0");
                        }

                    }
                }
            }
        }
        return (sortColumns);
    }

    /**
     * returns the columns sort priorities of columns in which one can sort
     * 
     * @return a map from column names to the sort priorities of columns in
     *         which one can sort
     */
    public Map getSortOrdersFromRequest(HttpServletRequest request, String severalRequestAttributeDisabled) {
        Map sortOrders = new HashMap();
        Vector columns = getParsedHeaderTemplate();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            TemplateSymbol sym = (TemplateSymbol) it.next();
            if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn col = sym.reportColumn;
                Enumeration atrtibs1 = request.getParameterNames();
                Enumeration atrtibs2 = request.getAttributeNames();
                String sortName = reportId + "SortOrder" + col.columnName;
                // For sort priorities "-1" means none, and a value that does not parse is stored
                // as -1.
                if (request.getParameter(sortName) != null && request.getAttribute(sortName) == null
                        && !request.getParameter(sortName).equals("-1") && Utils.contain(atrtibs1, sortName)) {
                    try {
                        int val = Integer.parseInt(request.getParameter(sortName));
                        sortOrders.put(col.columnName, new Integer(val));
                        // maxOrderByReached only grows here; only the constructor resets it.
                        if (val > maxOrderByReached) {
                            maxOrderByReached = val;
                        }
                    } catch (NumberFormatException ex) {
                        sortOrders.put(col.columnName, new Integer(-1));
                    }
                } else {
                    if (!"1".equals(severalRequestAttributeDisabled) && request.getAttribute(sortName) != null
                            && !request.getAttribute(sortName).toString().equals("-1") && Utils.contain(atrtibs2, sortName)) {
                        try {
                            int val = Integer.parseInt((String) request.getAttribute(sortName));
                            sortOrders.put(col.columnName, new Integer(val));
                            if (val > maxOrderByReached) {
                                maxOrderByReached = val;
                            }
                        } catch (NumberFormatException ex) {
                            sortOrders.put(col.columnName, new Integer(-1));
                        } catch (ClassCastException ex) {
                            sortOrders.put(col.columnName, new Integer(-1));
                        }
                    }
                }
            }
        }
        return (sortOrders);
    }

    /**
     * Rebuilds the current url from the request, leaving out the parameters
     * owned by this report
     */
    public static String getCurrentURL(HttpServletRequest request, String reportId, boolean withShowFilterSetting) throws UTLSystemException {
        StringBuffer URL = new StringBuffer();

        String actionName = request.getRequestURI();
        URL.append(actionName);
        // The query part starts with '?', and each pair is appended with a trailing '&'. For
        // example, "/app/list.do" with a=1 and b="x y" could become "/app/list.do?a=1&b=x+y&".
        if (!actionName.endsWith("?")) {
            URL.append('?');
        }

        Enumeration paramenters = request.getParameterNames();
        boolean resetFilterSeen = false;
        String encodeEncoding = "UTF-8";
        String characterEncoding = ConfigHolder.getConfigHolder().getProperty("reportEngine.characterEncoding");
        if (characterEncoding != null) {
            encodeEncoding = characterEncoding;
        }
        while (paramenters.hasMoreElements()) {
            String paramName = (String) paramenters.nextElement();
            // Parameters that carry this report's paging, sorting and filter state are dropped so
            // the caller can append fresh values. The prefix matches drop every sqlP, SORT and
            // SortOrder parameter of this report.
            if (paramName.equals(reportId + "currentPage") || paramName.equals(reportId + "startLink")
                    || paramName.equals(reportId + "sortColumn") || paramName.equals(reportId + "showCol")
                    || paramName.equals(reportId + "hideCol") || paramName.startsWith(reportId + "sqlP")
                    || paramName.startsWith(reportId + "SORT") || paramName.equals(reportId + "maxOrderByReached")
                    || paramName.startsWith(reportId + "SortOrder") || paramName.equals(reportId + "actualPageSize")
                    || paramName.equals(reportId + "pageSize") || paramName.equals(reportId + "worked") || paramName.equals(reportId + "reseted")
                    || paramName.equals(reportId + "lastSelectedId")
                    || paramName.equals(reportId + "loadingState")
                    || paramName.equals(reportId + "sortDir") || (!withShowFilterSetting && paramName.equals(reportId + "showFilter"))) {
                continue;
            }
            // When kept, showFilter appears only once and only with its first value, however often
            // it was sent.
            if (paramName.equals(reportId + "showFilter")) {
                if (resetFilterSeen) {
                    continue;
                }
                resetFilterSeen = true;
            }
            String[] parValues = request.getParameterValues(paramName);
            int valuesNum = parValues.length;
            if (valuesNum > 1 && paramName.equals(reportId + "showFilter")) {
                valuesNum = 1;
            }
            for (int i = 0; i < valuesNum; i++) {
                String parValue = parValues[i];
                String parEncodedValue = null;
                try {
                    // The configured encoding is passed to URLEncoder, except "ALS-16", which is
                    // replaced by UTF-16LE. An encoding the platform does not know becomes a
                    // UTLSystemException.
                    parEncodedValue = URLEncoder.encode(parValue, (!"ALS-16".equalsIgnoreCase(encodeEncoding)) ? encodeEncoding : "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    throw new UTLSystemException("ReportEngine.getCurrentURL: Unsuported Encoding " + encodeEncoding
                            + " check reportEngine.characterEncoding key in properties file.", e);
                }
                URL.append(paramName).append("=").append(parEncodedValue);
                URL.append("&");
            }
        }
        return URL.toString();
    }

    protected void computeHttpParameters(HttpServletRequest request) throws UTLSystemException {
        // hook for subclasses, does nothing by default
    }

    public OutputStream drawCSV(java.sql.Connection con) throws UTLSystemException {
        return XlsDrawer.draw(this, con);
    }

    public OutputStream drawDBF(java.sql.Connection con) throws UTLSystemException {
        return DbfDrawer.draw(this, con);
    }

    public String drawPDF(java.sql.Connection con, HttpServletResponse response) throws UTLSystemException {
        return PdfDrawer.draw(this, con, response);
    }

    /**
     * Builds the javascript block used by the filter and the table; returns an
     * empty string when justLines is true
     * 
     * @param request
     *            to use when passed parameters from a screen to preserve the
     *            name of the inputs
     */
    public String inlineFilterJS(HttpServletRequest request, boolean justLines, java.sql.Connection connection) throws UTLSystemException {
        // This reads filterInputs, firstFilterInput and the sort name arrays that showFilterInline
        // fills, so showFilterInline must run first in the same request for them to be current. It
        // may also run a count query, see below.
        StringBuffer result = new StringBuffer("");
        if (!justLines) {
            result.append("<script>\n");
            result.append("var nullValue = '#NULL!';\n");
            result.append("var re_filter_tooltip = '" + tooltipFilter + "';\n");
            result.append("var re_print_tooltip = '" + tooltipPrint + "';\n");
            result.append("var re_export_csv_tooltip = '" + tooltipExportCSV + "';\n");
            result.append("var re_export_pdf_tooltip = '" + tooltipExportPDF + "';\n");
            result.append("var re_filter_reset_tooltip = '" + tooltipFilterReset + "';\n");

            result.append("var " + reportId + "_highlightedIndex = -1;\n");
            result.append("var " + reportId + "_lockedIndex = -1;\n");

            result.append("var cellStyleChange = " + cellStyleChange + ";\n");
            result.append("var canUnlock = " + canUnlock + ";\n");

            result.append("var mOverHighlight = " + mOverHighlight + ";\n");

            result.append("var sortColumnsNames = new Array( ");
            // Add columns names in which one can sort
            for (int i = 0; i < sortColumnsNames.size(); i++) {
                result.append("'" + sortColumnsNames.get(i) + "'");
                if (i != sortColumnsNames.size() - 1) {
                    result.append(", ");
                }
            }
            result.append(" ); \n");
            result.append("var sortColumnsOrder = new Array( ");
            // Add columns order in which one can sort
            for (int i = 0; i < sortColumnsOrder.size(); i++) {
                result.append("'" + sortColumnsOrder.get(i) + "'");
                if (i != sortColumnsOrder.size() - 1) {
                    result.append(", ");
                }
            }
            result.append(" ); \n");

            // first row is selected when page is loaded if key navigation is on
            if (repXMLData.keyNavigation) {
                result.append(" selectFirstRow( '" + reportId + "' );\n");
            }

            // The static formats can still be null here, so they are reloaded with the same
            // defaults as in the constructor.
            if (dateFormat == null) {
                dateFormat = (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, this.locale, "dd/MM/yyyy");
            }
            if (timeFormat == null) {
                timeFormat = (String) KeyUtils.parseKeySafe("common.formatting.timeFormat", translator, this.locale, "HH:mm");
            }

            // The fallback separators apply when the format yields none.
            String rowDateSep = Utils.getSeparatorFromDateFormat(dateFormat);
            if (rowDateSep == null) {
                rowDateSep = "-";
            }
            String rowTimeSep = Utils.getSeparatorFromTimeFormat(timeFormat);
            if (rowTimeSep == null) {
                rowTimeSep = ":";
            }
            result.append(" var dateFormat = '" + dateFormat + "';\n");
            result.append(" var dateSeparator = '" + rowDateSep + "';\n");

            result.append(" var timeFormat = '" + timeFormat + "';\n");
            result.append(" var timeSeparator = '" + rowTimeSep + "';\n");

            result.append(" var printLimit = " + printLimit + ";\n");
            result.append(" var exportCSVLimit = " + exportCSVLimit + ";\n");
            result.append(" var exportPDFLimit = " + exportPDFLimit + ";\n");
            result.append(" var exportDBFLimit = " + exportDBFLimit + ";\n");

            // When the count is hidden, lastTotalCount becomes 0. The print and export buttons
            // below are then never disabled, because 0 never exceeds a non-negative limit.
            if (willDisplayCount()) {
                this.lastTotalCount = getTotalCount(connection);
            } else {
                this.lastTotalCount = 0;
            }
            result.append(" var " + reportId + "totalRows = " + this.lastTotalCount + ";\n");

            result.append(" function toNull(){return false;}\n");
            // Print and export buttons are disabled in the browser when the total row count
            // exceeds the matching limit. Each check runs only when the element exists on the
            // page.
            result.append(" if( found( document.getElementById( '" + reportId + "_re_print_btn' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > printLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId + "_re_print_btn' ).className='re_print_btn_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "_re_print_btn' ).onclick = toNull;\n").append(" \t}\n");
            result.append(" if( found( document.getElementById( '" + reportId + "re_export_csv' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > exportCSVLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId + "re_export_csv' ).className='re_export_csv_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "re_export_csv' ).onclick = toNull;\n").append(" \t}\n");
            result.append(" if( found( document.getElementById( '" + reportId + "re_export_pdf' ) ) )\n")
                    .append("  \t if( eval( '" + reportId + "' + 'totalRows' ) > exportPDFLimit ) {\n")
                    .append(" \t\tdocument.getElementById( '" + reportId + "re_export_pdf' ).className='re_export_pdf_disabled';\n")
                    .append(" document.getElementById( '" + reportId + "re_export_pdf' ).onclick = toNull;\n").append(" \t}\n");
            result.append(" var " + reportId + "FilterInputs = new Array();\n");
            Iterator iter = filterInputs.iterator();
            while (iter.hasNext()) {
                result.append(reportId + "FilterInputs.push( document.all." + iter.next() + " );\n");
            }
            result.append(" var possibleOperators = new Array(");
            for (int i = 0; i < Constants.POSSIBLE_OPERATORS.length; i++) {
                result.append(i != 0 ? " ,'" + Constants.POSSIBLE_OPERATORS[i] + "'" : " '" + Constants.POSSIBLE_OPERATORS[i] + "'");
            }
            result.append(");\n");

            // The separators follow the report locale rather than the browser's.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
            char digitSeparatorChar = symbols.getDecimalSeparator();
            char groupSeparatorChar = symbols.getGroupingSeparator();

            result.append("var digitSeparator = '" + digitSeparatorChar + "';\n");
            result.append("var groupSeparator = '" + groupSeparatorChar + "';\n");

            result.append("var " + reportId + "FirstInput = '" + firstFilterInput + "';\n");
            result.append("var StringErrorsArray = new Array();\n");
            result.append("var NumberErrorsArray = new Array();\n");
            result.append("var DateErrorsArray = new Array();\n");
            result.append("var TimeErrorsArray = new Array();\n");

            String errorStr = translator.getMessage("reportEngine.errors.string.containsInvalidCharacter", locale);
            String errorNr = translator.getMessage("reportEngine.errors.number.invalid", locale);
            String errorT = translator.getMessage("reportEngine.errors.time.invalid", locale);
            String errorD = translator.getMessage("reportEngine.errors.date.invalid", locale);
            String errorDY = translator.getMessage("reportEngine.errors.date.invalidYear", locale);
            String errorDM = translator.getMessage("reportEngine.errors.date.invalidMonth", locale);
            String errorDD = translator.getMessage("reportEngine.errors.date.invalidDay", locale);
            // Missing translations fall back to "Invalid field!". The date messages are pushed in
            // a fixed order: general, year, month, day.
            result.append("StringErrorsArray.push( \"" + (errorStr != null ? errorStr : "Invalid field!") + "\" );\n");
            result.append("NumberErrorsArray.push( \"" + (errorNr != null ? errorNr : "Invalid field!") + "\" );\n");
            result.append("TimeErrorsArray.push( \"" + (errorT != null ? errorT : "Invalid field!") + "\" );\n");
            result.append("DateErrorsArray.push( \"" + (errorD != null ? errorD : "Invalid field!") + "\" );\n");
            result.append("DateErrorsArray.push( \"" + (errorDY != null ? errorDY : "Invalid field!") + "\" );\n");
            result.append("DateErrorsArray.push( \"" + (errorDM != null ? errorDM : "Invalid field!") + "\" );\n");
            result.append("DateErrorsArray.push( \"" + (errorDD != null ? errorDD : "Invalid field!") + "\" );\n");
            result.append("</script>");
        }

        return result.toString();
    }

    /**
     * Escapes a value so it can be placed inside an html attribute.
     */
    private static String escapeAttribute(String value) {
        // '&' is replaced first so the entities added by the later replacements are not escaped a
        // second time. The value must not be null.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * shows the filter not as a separate page, but in a line, in the header of
     * the html table
     * 
     * @return the filter line, hidden when no column has a visible filter
     * @throws UTLSystemException
     */
    public String showFilterInline(HttpServletRequest request) throws UTLSystemException {
        StringBuffer result = new StringBuffer("");
        // filterInputs and both sort name arrays are rebuilt on every call, so they describe only
        // the latest rendered filter row.
        filterInputs.clear();

        Map values = this.searchEngine.getBindVariableValues();
        String filteredField = null;
        String filterValue = null;

        Iterator filterColumnsIterator = getParsedHeaderTemplate().iterator();
        result
                .append("  <tr  id='" + reportId + "reFilterHeader' class='reFilterHeader' style=\"display:")
                .append((Utils.getHowManyVisibleFilter(getParsedHeaderTemplate()) > 0) ? "inline;" : "none;").append("\" >");
        int placedCount = 0;

        sortColumnsNames.clear();
        sortColumnsOrder.clear();
        while (filterColumnsIterator.hasNext()) {
            TemplateSymbol sym = (TemplateSymbol) filterColumnsIterator.next();
            if (sym.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
                ReportColumn reportColumn = sym.reportColumn;
                if (!reportColumn.isHidden) {
                    result.append("<td class=\"reFilterHeaderTd\" id='");
                    FilteredField ff = reportColumn.filteredField;
                    if (ff != null) {
                        filteredField = reportId + "sqlP" + ff.getArgumentName();
                        filterInputs.add(filteredField);
                        // firstFilterInput takes the first visible filtered column, and
                        // placedCount never goes above 1. If no column has a filter, the value
                        // from an earlier call, or the initial empty string, stays.
                        if (placedCount == 0) {
                            firstFilterInput = filteredField;
                            placedCount++;
                        }
                        // multiple selections are stored as String[] and have no text value
                        Object currentValue = values.get(ff.getArgumentName());
                        // A multiple selection is stored as String[] and leaves the text box
                        // empty. The text "null" is also treated as empty.
                        filterValue = currentValue instanceof String ? ((String) currentValue).trim() : "";

                        if (filterValue == null || filterValue.equals("") || filterValue.equals("null")) {
                            filterValue = "";
                        }

                        // A select is drawn when either a static list of possible values or an SQL
                        // source for them is present; otherwise a text input is drawn.
                        if ((ff.getPossibleValues() != null && ff.getPossibleValues().size() > 0)
                                || (ff.getPossibleSQLValues() != null && !ff.getPossibleSQLValues().equals(""))) {
                            String[] selected = null;
                            if (values != null) {
                                Object valContainer = values.get(ff.getArgumentName());
                                // A single String is wrapped in a one-element array so single and
                                // multiple selections are matched the same way.
                                if (valContainer != null && valContainer.getClass().getName().equals("java.lang.String")) {
                                    selected = new String[1];
                                    selected[0] = (String) valContainer;
                                } else {
                                    selected = (String[]) valContainer;
                                }
                            }
                            String optionValue;
                            String optionLabel;

                            result
                                    .append(
                                            filteredField + "_td'><select class=\"reFilterHeaderSelect\" fieldType='" + reportColumn.colType
                                                    + "' onKeyDown=\" execFilter('" + reportId + "');\" onChange=\"reOnMultiSelectChanged(this)\" name=\"")
                                    .append(filteredField).append("\"");
                            if (ff.isMultiple()) {
                                result.append(" multiple=\"multiple\" size=\"3\" ");
                            }

                            result.append(">\n");

                            int optionsContains;
                            Vector possibVal = null;

                            if (ff.getPossibleValues() != null && ff.getPossibleValues().size() > 0) {

                                possibVal = Utils.getSelectList(ff.getPossibleValues(), translator, locale);

                            } else {

                                possibVal = Utils.getSelectList(ff.getPossibleSQLValues(), translator, locale);
                            }
                            Iterator it = possibVal.iterator();
                            // "#NULL!" is the value of the all option. It is the same marker the
                            // script declares as nullValue, and the filter explanations skip it.
                            if (ff.isAllowAll()) {
                                result.append("<option value=\"").append("#NULL!").append("\" ");

                                if (Utils.contain(selected, "#NULL!") != -1) {
                                    result.append(" selected ");
                                }

                                result.append(">").append(nullLabel).append("</option>\n");
                            }

                            while (it.hasNext()) {
                                SelectItem item = (SelectItem) it.next();
                                optionLabel = item.getLabel();
                                optionValue = item.getValue();
                                result.append("<option value=\"").append(escapeAttribute(String.valueOf(optionValue))).append("\" ");

                                optionsContains = Utils.contain(selected, optionValue);
                                if (optionsContains != -1) {
                                    result.append(" selected ");
                                }

                                result.append(">").append(escapeAttribute(String.valueOf(optionLabel))).append("</option>\n");

                            }
                            result.append("</select>\n");

                        } else {

                            result.append(
                                    filteredField + "_td'><input class=\"reFilterHeaderInput\" fieldType='" + reportColumn.colType
                                            + "' type=text size='1'  name=\"").append(filteredField).append("\" value=\"")
                                    .append(escapeAttribute(filterValue) + "\"").append(" onKeyDown=\" execFilter('" + reportId + "');\">\n");

                        }
                    } else {
                        // A column without a filter still gets a cell, so the row keeps one cell
                        // per visible column.
                        result.append("'>&nbsp;");
                    }

                    // These hidden inputs carry the current sort state back with the next request.
                    // Their names are exactly the keys read by getSortColumnsFromRequest,
                    // getSortDirectionsFromRequest and getSortOrdersFromRequest, and they also
                    // fill the sort name arrays used by inlineFilterJS.
                    if (reportColumn.isSortable) {
                        result.append("<input type='hidden' name='" + reportId + "SORT" + reportColumn.columnName + "' value='").append(
                                String.valueOf(reportColumn.getCurrentSortDirectionIntValue())).append("'>");
                        result.append("<input type='hidden' name='" + reportId + "SortOrder" + reportColumn.columnName + "' value='").append(
                                String.valueOf(reportColumn.currentSortOrder)).append("'>");

                        sortColumnsNames.add(reportId + "SORT" + reportColumn.columnName);
                        sortColumnsOrder.add(reportId + "SortOrder" + reportColumn.columnName);
                    }
                    result.append("  </td>\n");
                } else {
                    // hidden columns get no filter cell
                    result.append("\n");
                }
            }
        }

        result.append("<input type='hidden' name='").append(reportId).append("maxOrderByReached").append("' value='").append(
                String.valueOf(maxOrderByReached)).append("'>");
        // This echoes the incoming worked parameter, escaped; a missing parameter is written as
        // the text "null".
        result.append("<input type='hidden' name='").append(reportId).append("worked").append("' value='").append(
                escapeAttribute(String.valueOf(request.getParameter(reportId + "worked")))).append("'>");
        // The reset flag is always sent back as 0.
        result.append("<input type='hidden' name='").append(reportId).append("reseted").append("' value='0").append("'>");

        result.append("</tr>\n");

        return result.toString();
    }

    // method to export to pdf
    public ReportDataSet getAllRecords() throws UTLSystemException {
        // Each call takes its own connection from DBConnection and releases it in the finally
        // block, even when the query fails.
        Connection con = DBConnection.getConnection();

        try {
            ReportDataSet rds = PDFUtils.getAllRecords(con, this);

            return rds;

        } finally {
            DBConnection.releaseConnection(con);
        }

    }

    public ReportDataSet getAggregatesRecords() throws UTLSystemException {
        Connection con = DBConnection.getConnection();

        try {
            ReportDataSet rds = PDFUtils.getAggregatesRecords(con, this);

            return rds;

        } finally {
            DBConnection.releaseConnection(con);
        }

    }

    public ReportDataSet getAggregatesFilteredRecords() throws UTLSystemException {
        Connection con = DBConnection.getConnection();

        try {
            ReportDataSet rds = PDFUtils.getAggregatesFilteredRecords(con, this);

            return rds;

        } finally {
            DBConnection.releaseConnection(con);
        }

    }

    /**
     * get info from db for main list ( all records )
     * 
     * @throws UTLSystemException
     */
    public ReportDataSet getReportDataSet() throws UTLSystemException {
        return getAllRecords();
    }

    /**
     * get info for aggregates ( for the summary )
     */
    public ReportDataSet getAggregatesReportDataSet() throws UTLSystemException {
        return getAggregatesRecords();
    }

    /**
     * get info for aggregates from all filtered records ( for the summary )
     */
    public ReportDataSet getAggregatesFilteredReportDataSet() throws UTLSystemException {
        return getAggregatesFilteredRecords();
    }

    /**
     * writes the filter info in an Excel sheet, one row per filtered column
     * 
     * @return the index of the next free row
     */
    public int getExplainedCSVFilter(HSSFCell headingCell, HSSFSheet sheet, int rowPos) {

        Vector filterFields = getSearchEngine().getFilterFields();
        Map filterValuesAll = getSearchEngine().getBindVariableValues();

        FilteredField ff;
        String myColumnName = "";
        String filterValue = "";
        if (filterFields != null && explainExportCSVFilter) {

            // The heading cell is filled only when the last search used at least one filter; the
            // rows below do not depend on that count.
            if (lastFiltersNumber > 0) {
                headingCell.setCellValue(filterBy != null ? filterBy : "Filter");
            }

            for (Iterator it = filterFields.iterator(); it.hasNext();) {
                ff = (FilteredField) it.next();
                String arg = ff.getArgumentName();

                filterValue = null;
                Object filterValueO = null;
                if (filterValuesAll != null) {
                    filterValueO = filterValuesAll.get(arg);
                }

                if (filterValueO != null) {
                    if (filterValueO instanceof String) {
                        // For fields with a fixed list, the stored value is looked up and its
                        // translated label is shown. A value not in the list writes no row.
                        if ((ff.getPossibleValues() != null && ff.getPossibleValues().size() > 0)) {
                            int contain = Utils.containLabel(ff.getPossibleValues(), (String) filterValueO);

                            if (contain != -1) {
                                filterValue = KeyUtils.parseStatement(((ReportXMLArgumentPossibleValue) ff.getPossibleValues().get(contain)).label,
                                        translator, this.locale);
                            }
                        } else {
                            filterValue = (String) filterValueO;
                        }
                    } else {
                        // Multiple values are joined as a set, e.g. {"A", "B"} becomes "{A, B}".
                        filterValue = "{";
                        for (int i = 0; i < ((String[]) filterValueO).length; i++) {
                            filterValue = filterValue + ((String[]) filterValueO)[i] + ", ";
                        }
                        filterValue = filterValue.substring(0, filterValue.length() - 2);
                        filterValue = filterValue + "}";
                    }
                }

                // Empty values and the "#NULL!" all marker produce no row.
                if (filterValue != null && !filterValue.equals("#NULL!") && filterValue.length() > 0) {

                    // Each explained filter takes one row, with the label in column 1 and the
                    // value in column 2. Starting at row 5 with two filters, rows 5 and 6 are
                    // written and 7 is returned.
                    HSSFRow rowTitle = sheet.createRow(rowPos++);

                    HSSFCell labelCell = rowTitle.createCell((short) 1);
                    labelCell.setEncoding(HSSFCell.ENCODING_UTF_16);
                    myColumnName = ff.reportColumn.getDisplayName() + ": ";
                    labelCell.setCellValue(myColumnName);

                    HSSFCell valueCell = rowTitle.createCell((short) 2);
                    valueCell.setCellValue(filterValue);
                }
            }
        }

        return rowPos;
    }

    /**
     * get the filter info in an agglomerated string
     * 
     * @return the filter info in an agglomerated string
     */
    public String getExplainedPDFFilter() {
        StringBuffer explainedFilterPerColumnPDF = new StringBuffer();
        Vector filterFields = getSearchEngine().getFilterFields();
        Map filterValuesAll = getSearchEngine().getBindVariableValues();

        FilteredField ff;
        String myColumnName = "";
        String filterValue = "";
        if (filterFields != null && explainExportPDFFilter) {

            // The heading line is added only when the last search used at least one filter.
            if (lastFiltersNumber > 0) {
                explainedFilterPerColumnPDF.append((filterBy != null ? filterBy : "Filter") + ":\n");
            }

            for (Iterator it = filterFields.iterator(); it.hasNext();) {
                ff = (FilteredField) it.next();
                String arg = ff.getArgumentName();

                filterValue = null;
                Object filterValueO = null;
                if (filterValuesAll != null) {
                    filterValueO = filterValuesAll.get(arg);
                }
                if (filterValueO != null) {
                    if (filterValueO instanceof String) {
                        if ((ff.getPossibleValues() != null && ff.getPossibleValues().size() > 0)) {
                            int contain = Utils.containLabel(ff.getPossibleValues(), (String) filterValueO);

                            if (contain != -1) {
                                filterValue = KeyUtils.parseStatement(((ReportXMLArgumentPossibleValue) ff.getPossibleValues().get(contain)).label,
                                        translator, this.locale);
                            }
                        } else {
                            filterValue = (String) filterValueO;
                        }
                    } else {

                        filterValue = "{";
                        for (int i = 0; i < ((String[]) filterValueO).length; i++) {
                            filterValue = filterValue + ((String[]) filterValueO)[i] + ", ";
                        }
                        filterValue = filterValue.substring(0, filterValue.length() - 2);
                        filterValue = filterValue + "}";
                    }
                }

                if (filterValue != null && !filterValue.equals("#NULL!") && filterValue.length() > 0) {

                    // Each filter adds one line, "Name:\tvalue\n", using the same value rules as
                    // the Excel version.
                    myColumnName = ff.reportColumn.getDisplayName() + ":\t" + filterValue + "\n";

                    explainedFilterPerColumnPDF.append(myColumnName);
                }
            }
        }

        return explainedFilterPerColumnPDF.toString();
    }

    public String getWhereMarker() {
        return searchEngine.whereMarker;
    }

    public void setWhereMarker(String marker) {
        // The current and last markers are set together so they agree after an explicit change.
        searchEngine.whereMarker = marker;
        searchEngine.lastWhereMarker = marker;
    }

    public ResultSet executeQueryAndLogTime(PreparedStatement stmt, SearchEngine se) throws SQLException {
        // The dates are zeroed first. If executeQuery throws, the end date stays 0 and nothing is
        // added to lastSQLTime.
        se.setLastQueryStartDate(0);
        se.setLastQueryEndDate(0);

        se.setLastQueryStartDate(System.currentTimeMillis());

        ResultSet rs = stmt.executeQuery();

        se.setLastQueryEndDate(System.currentTimeMillis());
        // lastSQLTime accumulates across calls and is not reset here. The ResultSet is returned
        // open, for the caller to close.
        setLastSQLTime(getLastSQLTime() + se.getLastQueryEndDate() - se.getLastQueryStartDate());

        return rs;
    }

    public boolean willDisplayData() {
        // get display data parameter
        if (displayData.equals("always")) {
            return true;
        } else {
            if (displayData.equals("filter") && lastFiltersNumber > 0) {
                return true;
            } else {
                if (!displayData.equals("never") && !displayData.equals("filter") && !displayData.equals("always")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public boolean willDisplayCount() {
        // get count parameter
        if (total.equals("always")) {
            return true;
        } else {
            if (total.equals("filter") && lastFiltersNumber > 0) {
                return true;
            } else {
                if (!total.equals("never") && !total.equals("filter") && !total.equals("always")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * sets the current page number to display; does nothing by default
     * 
     * @param newCurrentPage
     *            the page to display
     */
    protected void setCurrentPage(int newCurrentPage) {
    }

    /**
     * This returns the live Vector. When no header template was given, it is the row template
     * itself.
     */
    public Vector getParsedHeaderTemplate() {
        return parsedHeaderTemplate;
    }

    /**
     * @return the translator
     */
    public ITranslator getTranslator() {
        return translator;
    }

    /**
     * @param translator
     *            the translator to set
     */
    public void setTranslator(ITranslator translator) {
        // translator is transient, so a deserialized engine has none until this is called.
        this.translator = translator;
    }

    /**
     * @return the lastSelectedId
     */
    public long getLastSelectedId() {
        return lastSelectedId;
    }

    /**
     * @param lastSelectedId
     *            the lastSelectedId to set
     */
    public void setLastSelectedId(long lastSelectedId) {
        this.lastSelectedId = lastSelectedId;
    }

    /**
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the lastFiltersNumber
     */
    public int getLastFiltersNumber() {
        return lastFiltersNumber;
    }

    /**
     * @param lastFiltersNumber
     *            the lastFiltersNumber to set
     */
    public void setLastFiltersNumber(int lastFiltersNumber) {
        this.lastFiltersNumber = lastFiltersNumber;
    }

    /**
     * @return the isQueryError
     */
    public boolean getIsQueryError() {
        return isQueryError;
    }

    /**
     * @param isQueryError
     *            the isQueryError to set
     */
    public void setIsQueryError(boolean isQueryError) {
        this.isQueryError = isQueryError;
    }

    /**
     * @return the dateInExportCSV
     */
    public boolean getDateInExportCSV() {
        return dateInExportCSV;
    }

    /**
     * @return the titleInExportCSV
     */
    public boolean getTitleInExportCSV() {
        return titleInExportCSV;
    }

    /**
     * @return the reportColumns
     */
    public Vector getReportColumns() {
        return reportColumns;
    }

    /**
     * @return the isData
     */
    public boolean getIsData() {
        return isData;
    }

    /**
     * @param isData
     *            the isData to set
     */
    public void setIsData(boolean isData) {
        this.isData = isData;
    }

    /**
     * @return the isAggregateQueryError
     */
    public boolean getIsAggregateQueryError() {
        return isAggregateQueryError;
    }

    /**
     * @param isAggregateQueryError
     *            the isAggregateQueryError to set
     */
    public void setIsAggregateQueryError(boolean isAggregateQueryError) {
        this.isAggregateQueryError = isAggregateQueryError;
    }

    /**
     * @return the isAggregateFilteredQueryError
     */
    public boolean getIsAggregateFilteredQueryError() {
        return isAggregateFilteredQueryError;
    }

    /**
     * @param isAggregateFilteredQueryError
     *            the isAggregateFilteredQueryError to set
     */
    public void setIsAggregateFilteredQueryError(boolean isAggregateFilteredQueryError) {
        this.isAggregateFilteredQueryError = isAggregateFilteredQueryError;
    }

    /**
     * @return the exportCSVLimit
     */
    public static long getExportCSVLimit() {
        return exportCSVLimit;
    }

    /**
     * @return the exportDBFLimit
     */
    public static long getExportDBFLimit() {
        return exportDBFLimit;
    }

    /**
     * @return the titleInExportPDF
     */
    public boolean getTitleInExportPDF() {
        return titleInExportPDF;
    }

    /**
     * @return the dateInExportPDF
     */
    public boolean getDateInExportPDF() {
        return dateInExportPDF;
    }

    /**
     * @return the explainExportPDFFilter
     */
    public boolean getExplainExportPDFFilter() {
        return explainExportPDFFilter;
    }

    /**
     * @return the exportPDFLimit
     */
    public static long getExportPDFLimit() {
        return exportPDFLimit;
    }

    /**
     * @return the titleInPrint
     */
    public boolean getTitleInPrint() {
        return titleInPrint;
    }

    /**
     * @return the dateInPrint
     */
    public boolean getDateInPrint() {
        return dateInPrint;
    }

    /**
     * @return the explainPrintFilter
     */
    public boolean getExplainPrintFilter() {
        return explainPrintFilter;
    }

    /**
     * @return the repXMLData
     */
    public ReportXmlData getRepXMLData() {
        return repXMLData;
    }

    /**
     * @return the tableAttribute
     */
    public String getTableAttribute() {
        return tableAttribute;
    }

    /**
     * @return the idsDisplayed
     */
    public Vector getIdsDisplayed() {
        return idsDisplayed;
    }

    /**
     * @param idsDisplayed
     *            the idsDisplayed to set
     */
    public void setIdsDisplayed(Vector idsDisplayed) {
        this.idsDisplayed = idsDisplayed;
    }

    /**
     * @return the isPivotTable
     */
    public boolean getIsPivotTable() {
        return isPivotTable;
    }

    /**
     * @return the applicationRoot
     */
    public static String getApplicationRoot() {
        return applicationRoot;
    }

    /**
     * @return the highlightCSS
     */
    public String getHighlightCSS() {
        return highlightCSS;
    }

    /**
     * @return the lockedCSS
     */
    public String getLockedCSS() {
        return lockedCSS;
    }

    /**
     * @return the evenCSS
     */
    public String getEvenCSS() {
        return evenCSS;
    }

    /**
     * @return the oddCSS
     */
    public String getOddCSS() {
        return oddCSS;
    }

    /**
     * @return the printLimit
     */
    public static long getPrintLimit() {
        return printLimit;
    }

    /**
     * @return the parsedRowTemplate
     */
    public Vector getParsedRowTemplate() {
        return parsedRowTemplate;
    }

    /**
     * @return the indexColumn
     */
    public String getIndexColumn() {
        return indexColumn;
    }

    /**
     * @return the actualPageSize
     */
    public short getActualPageSize() {
        return actualPageSize;
    }

    /**
     * @param actualPageSize
     *            the actualPageSize to set
     */
    public void setActualPageSize(short actualPageSize) {
        this.actualPageSize = actualPageSize;
    }

    /**
     * @return the sortAscToolTip
     */
    public static String getSortAscToolTip() {
        return sortAscToolTip;
    }

    /**
     * @return the sortDescToolTip
     */
    public static String getSortDescToolTip() {
        return sortDescToolTip;
    }

    /**
     * @return the imagePath
     */
    public static String getImagePath() {
        return imagePath;
    }

    /**
     * @return the pdfExportRule
     */
    public String getPdfExportRule() {
        return pdfExportRule;
    }

    /**
     * @return the pdfExportRuleResizeColumns
     */
    public int getPdfExportRuleResizeColumns() {
        return pdfExportRuleResizeColumns;
    }

    /**
     * @return the lastStart
     */
    public long getLastStart() {
        return lastStart;
    }

    /**
     * @param lastStart
     *            the lastStart to set
     */
    public void setLastStart(long lastStart) {
        this.lastStart = lastStart;
    }

    /**
     * @return the lastEnd
     */
    public long getLastEnd() {
        return lastEnd;
    }

    /**
     * @param lastEnd
     *            the lastEnd to set
     */
    public void setLastEnd(long lastEnd) {
        this.lastEnd = lastEnd;
    }

    /**
     * @return the lastSQLTime
     */
    public long getLastSQLTime() {
        return lastSQLTime;
    }

    /**
     * @param lastSQLTime
     *            the lastSQLTime to set
     */
    public void setLastSQLTime(long lastSQLTime) {
        this.lastSQLTime = lastSQLTime;
    }

    /**
     * @return the filterBy
     */
    public String getFilterBy() {
        return filterBy;
    }

    /**
     * @param filterBy
     *            the filterBy to set
     */
    public void setFilterBy(String filterBy) {
        this.filterBy = filterBy;
    }

    /**
     * @return the csvColumnHeader
     */
    public static String getCsvColumnHeader() {
        return csvColumnHeader;
    }

    /**
     * @param csvColumnHeader
     *            the csvColumnHeader to set
     */
    public static void setCsvColumnHeader(String csvColumnHeader) {
        ReportEngine.csvColumnHeader = csvColumnHeader;
    }

}
