/*
 * Describes one report column and turns row objects into the text shown in that column. The
 * constructor normalizes the settings: type, class name, display name and sort column get
 * fallbacks, a pipe-separated decode list becomes label/value pairs, alignment becomes an HTML
 * attribute fragment, and the format comes from a translator key or a per-type default. After the
 * two template setters run, parseTemplates fills the parsed templates and the translated display
 * name; getDisplayName returns null before that. getValue walks a getter path named by
 * filterColumn, extractValueFromMethod formats the getter's result by its return type, and
 * getDecodedValue maps raw values through the decode pairs. HTML drawing is delegated to
 * ColumnDrawer.
 */
package ro.dalviro.utils.reportengine.data;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.draw.ColumnDrawer;
import ro.dalviro.utils.reportengine.data.searchengine.FilteredField;
import ro.dalviro.utils.reportengine.data.utils.Interpreters;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.data.xml.ReportXMLArgumentPossibleValue;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.DateFormatManager;
import ro.dalviro.utils.type.NumberFormatManager;

/**
 * Fields are public and are written directly by the value-formatting helpers, which fill in format
 * on first use, so a column's state can change while rows are rendered.
 */
public class ReportColumn implements Serializable, Cloneable{

  private static final long serialVersionUID = 12345678903L;
  
  /**
   * The field that specify if this column must be hidden
   */
  public boolean isHidden = false;
  /**
   * The field that specify if this column is sortable
   */
  public boolean isSortable = false;
  /**
   * The field that specify if this column has a filter
   */
  public boolean hasFilter = false;
  /**
   * The column width
   */
  public String columnWidth;
  /**
   * The filter column name (used for filtering purpose)
   */
  public String filterColumn; //cell value
  /*
    *the column type: s - string, d - date, n -number,  t - time
    *the column number type value: quantity |value| price|....(for n column)
    */
  public String colType = "s";
  /**
   * Picks which caller-supplied pattern replaces format for numeric cells: "price", "quantity",
   * "value" or "exchangeRate", matched ignoring case; any other non-null text keeps format.
   */
  public String numberType = null;

  /**
   * The constructor defaults this to "java.lang.String" when none is given.
   */
  public String className = null;
  
  public boolean caseSensitive = false;
  
  public boolean noWrap = false;
  
  public boolean printablePDF = true;
  public boolean printableCSV = true;
  public boolean printableDBF = true;
  
  public Vector possibleValues = new Vector();

  /**
   * Holds ReportXMLArgumentPossibleValue entries built by the constructor, with label as the raw
   * value and value as the text to show; the entry labeled "#NULL!" is the default, and any
   * non-empty list switches on decoding for string and number getters.
   */
  public Vector decodeValues = new Vector();
  
  public String possibleSQLValues = "";
  
  public boolean allowAll = true;
  
  /**
   * For time columns, a null number is passed to Interpreters.interpretTimeValue instead of being
   * rendered as "&nbsp;".
   */
  public boolean zeroIfNull = false;
  
  public boolean aggregateDisplay = false;
  
  public String aggregateLabel = null;
  
  public FilteredField filteredField ;
  /**
   * The column name
   */
  public String columnName;
  /**
   * Untranslated name, possibly holding template keys; it falls back to columnName and is turned
   * into translatedDisplayName by parseTemplates.
   */
  private String columnDisplayName;

  /**
   * Falls back to filterColumn when no sort column is given.
   */
  public String sortColumnName = null;
  
  private String columnTemplate = null; // the original template of the column
  private String columnHeaderTemplate = null; // the original template of the column header
  private int columnType = -1; // the type of the column
  
  //These 2 parsed templates are 
  // used by standard columnst 
  private Vector parsedColumnTemplate = null; // the parsed original template of the column
  private Vector parsedColumnHeaderTemplate = null; // the parsed original template of the column header

  /**
   * Stays null until parseTemplates runs; it holds only the plain-text parts of the parsed display
   * name.
   */
  private String translatedDisplayName;

  /**
   * A date or number pattern; for "s" columns without an explicit format it stays null, and the
   * extract helpers fill it with a default on first use.
   */
  public String format = null;

  /**
   * Holds a whole attribute fragment such as align='right', not just the word, because the default
   * templates splice it straight into the td tag.
   */
  public String align = null;

  /**
   * null means not sorted yet; otherwise "ASC" or "DESC", set from outside through the setter.
   */
  String currentSortDirection = null;

  /**
   * -1 means the column takes no part in the current sort.
   */
  public int currentSortOrder = -1;

  /**
   * A null template is replaced by one built from align and columnName, so this must run after the
   * constructor has set align.
   */
  public void setColumnTemplate(String columnTemplate){
    if (columnTemplate == null){
      columnTemplate = getDefaultTemplate();
    }
    this.columnTemplate = columnTemplate;
  }

  /**
   * Same null fallback as the cell template; the default header template is built the same way as
   * the cell one.
   */
  public void setColumnHeaderTemplate(String columnHeaderTemplate){
    if (columnHeaderTemplate == null){
      columnHeaderTemplate = getDefaultHeaderTemplate();
    }
    this.columnHeaderTemplate = columnHeaderTemplate;
  }
 
  /**
   * Parses the column templates and translates the display name
   * @param translator
   * @param locale
   * @throws UTLSystemException
   */
  public void parseTemplates(ITranslator translator, Locale locale) throws UTLSystemException{
    //there's no draw and no arguments processing , just pure translation
    this.parsedColumnTemplate = ReportEngine.parseTemplate(this.columnTemplate, translator, locale, false);
    // Templates are read as they stand, so the setters must run first for a null template to be
    // replaced by its default.
    this.parsedColumnHeaderTemplate = ReportEngine.parseTemplate(this.columnHeaderTemplate, translator, locale, false);
    
    // The display name goes through the same parser, but only TYPE_STRING symbols are kept below,
    // so arguments, highlight and td-class markers inside a name are dropped.
    Vector tmpParsedName = ReportEngine.parseTemplate(this.columnDisplayName, translator, locale, false);
    
    // Reset before appending so that calling parseTemplates again does not double the name.
    this.translatedDisplayName = "";
    Iterator it = tmpParsedName.iterator();
    while (it.hasNext()){
      TemplateSymbol templateSymbol = (TemplateSymbol) it.next();
      //the column name should be just text
      if (templateSymbol.symbolType == TemplateSymbol.TYPE_STRING){
        this.translatedDisplayName += templateSymbol.value;
      }
    }
  }

  
  
  /**
   * A copy whose hidden flag and sort state an engine can change without touching the
   * descriptor's column.
   */
  public ReportColumn copy() {
    // Object.clone makes a shallow copy: primitive and String fields are independent, but the
    // Vectors and filteredField are the same objects as in the original.
    try {
      return (ReportColumn) clone();
    } catch (CloneNotSupportedException e) {
      // Not reachable in practice, because the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param colName: the name of the column
   * @param colDisplayName: the visible name of the column
   * @param sortColumn:
   * @param hidden
   * @param sortAllowed
   * @param filterAllowed
   * @param type:  the type of the column
   * @param numberType : the type of the number  (quantity |value| price)
   * @param caseSensitive
   * @param noWrap
   * @param width :
   * @param filterColumn: the db column name (useful for filter)
   * @param alignment  :
   * @param format   : the format used in the number or date columns
   * @param zeroIfNull
   * @param aggregateDisplay
   * @param aggregateLabel
   * @param printablePDF
   * @param printableCSV
   * @param printableDBF
   * @param decodeList -- this list will be decoded
   * @param className -- the name of the class which is used to represent the column values
   * @throws UTLSystemException 
   */
  public ReportColumn(String colName, String colDisplayName, String sortColumn,
                      boolean hidden, boolean sortAllowed,
                      boolean filterAllowed, String type, String numberType, boolean caseSensitive,
                      boolean noWrap, String width, String filterColumn,
                      String alignment, String format,
                      boolean zeroIfNull, boolean aggregateDisplay,
                      String aggregateLabelKey, boolean printablePDF,
                      boolean printableCSV, boolean printableDBF, 
                      String decodeList, String className,
                      ITranslator translator, Locale locale) throws UTLSystemException{
    
    
    this.isHidden = hidden;
    this.isSortable = sortAllowed;
    this.hasFilter = filterAllowed;
    this.numberType = numberType;
    // Any type other than the letters handled below (n, d, t) is treated as text when alignment
    // and format are chosen.
    this.colType = type != null ? type : "s";
    this.className = className != null ? className : "java.lang.String";
    this.caseSensitive = caseSensitive;
    this.noWrap = noWrap;
    
    this.printableCSV = printableCSV;
    this.printablePDF = printablePDF;
    this.printableDBF = printableDBF;
    this.columnWidth = width;
    this.filterColumn = filterColumn;
    this.zeroIfNull = zeroIfNull;
    this.aggregateDisplay = aggregateDisplay;
    //not specified-initial state
    currentSortDirection = null;
    filteredField = null;
    this.columnName = colName;
    
    this.columnDisplayName = colDisplayName;
    // Without a display name, the column name becomes the header text and is later parsed like any
    // template.
    if (this.columnDisplayName == null){
      this.columnDisplayName = this.columnName;
    }
    
    this.sortColumnName = sortColumn;
    // With no explicit sort column, sorting uses the same database name as filtering.
    if (this.sortColumnName == null){
      this.sortColumnName = this.filterColumn;
    }
    
    //set the decode values
    if (decodeList != null && decodeList != null){
      // The character class makes the pipe literal, since a bare | would be an empty alternation
      // in the regex.
      String[] decodeValues = decodeList.split("[|]");
      // The list must hold one default followed by label/value pairs, so its token count is odd;
      // e.g. "Unknown|1|Active|2|Closed" gives five tokens, while "1|Active" has two and is
      // rejected.
      if (decodeValues.length % 2 == 0){
        throw new UTLSystemException("Decode list for column " + this.columnName +
                                     " is invalid. Please check if it has a default value (the first value):\n" + decodeList);
      }
      
      // Index 0 becomes the "#NULL!" default; after that, i is advanced inside the body so each
      // pass consumes a label and its value. For the example above, the entries are
      // #NULL!→Unknown, 1→Active and 2→Closed.
      for (int i=0; i< decodeValues.length; i++){
        if (i>0){
          ReportXMLArgumentPossibleValue value = new ReportXMLArgumentPossibleValue();
          value.label = decodeValues[i];
          i++;
          // Only the shown side goes through KeyUtils.parseStatement with the translator and
          // locale at construction time; labels stay raw because they are compared against cell
          // values.
          value.value = KeyUtils.parseStatement(decodeValues[i], translator, locale);
          this.decodeValues.add(value);
        }
        else{
          ReportXMLArgumentPossibleValue value = new ReportXMLArgumentPossibleValue();
          //Make the first value #NULL!, which is the default value 
          value.label = "#NULL!";
          value.value = KeyUtils.parseStatement(decodeValues[0], translator, locale);
          this.decodeValues.add(value);
        }
      }//for
    }//if decode is used		
    
    // Only center, left and right are accepted; any other alignment aborts construction.
    if (alignment != null){
      if (alignment.equals("center") || alignment.equals("left") || alignment.equals("right")){
        this.align = "align='" + alignment + "'";
      }
      else{
        throw new UTLSystemException("Invalid column align " + alignment);
      }
    }
    else{
      // Numbers, dates and times are right-aligned by default; every other type, including unknown
      // letters, is left-aligned.
      this.align = "align='";
      if (this.colType.compareTo("n") == 0){// number column
        this.align += "right";
      }
      else if (this.colType.compareTo("d") == 0){//date column
        this.align += "right";
      }
      else if (this.colType.compareTo("t") == 0){//time column
        this.align += "right";
      }
      else{
        this.align += "left"; //text column 
      }
      this.align += "'";
    }
    
    // A key-style label is resolved once here through the translator; any other text is kept
    // literally.
    this.aggregateLabel = (KeyUtils.isKey(aggregateLabelKey)) ?
                          translator.getMessage(KeyUtils.cleanKey(aggregateLabelKey),
                                                locale)
                          : aggregateLabelKey;
    
    // An explicit format wins and is translated when written as a key; otherwise d, n and t
    // columns get a translator-provided default, with the literal pattern used as fallback.
    if (format != null){
      this.format = (KeyUtils.isKey(format)) ?
                    translator.getMessage(KeyUtils.cleanKey(format), locale)
                    : format;
    }
    else if (this.colType.equals("d")){
      
      this.format = (String)KeyUtils.parseKeySafe("common.formatting.dateFormat",
                                              translator,
                                              locale,
                                              "dd/MM/yyyy");
    }
    else if (this.colType.equals("n")){
      this.format = (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2",
                                               translator,
                                               locale,
                                               "#,##0.00");
    }
    else if (this.colType.equals("t")){
      this.format = (String) KeyUtils.parseKeySafe("common.formatting.timeFormat",
                                               translator,
                                               locale,
                                               "HH:mm");
    }
    
    
    // The constructor always starts the column as unsorted, whatever state a caller had in mind.
    this.currentSortOrder = -1; //no sorting
  }
  
  public int getColumnType(){
    return this.columnType;
  }
  
  /**
   * Returns the column cell
   */
  public String drawColumn(Object cellData, ReportEngine reportX,
                           String quantityFormat, String valueFormat,
                           String priceFormat, String exchangeRateFormat,
                           ITranslator translator, Locale locale,
                           boolean printable)throws UTLSystemException{
    // The column passes itself, so the drawer reads align, format, templates and decode settings
    // from this instance.
    return ColumnDrawer.draw(this, cellData, reportX, quantityFormat, valueFormat,
                             priceFormat, exchangeRateFormat, translator, locale, printable);
  }
  
  /**
   * Returns the column header
   */
  public String drawColumnHeader(ReportEngine reportX, String drawingParams,
                                 HttpServletRequest httpRequest,
                                 boolean printable)
  throws UTLSystemException{
    return ColumnDrawer.drawHeader(this, reportX, drawingParams, printable);
  }
  
  public String drawPivotColumn(String pivotValue){
    return ColumnDrawer.drawPivot(this, pivotValue);
  }
  
  public String drawSortButtons(String sortColumnValue, String upGifUrl, String downGifUrl){
    return ColumnDrawer.drawSortButtons(this,
                                        sortColumnValue,
                                        upGifUrl,
                                        downGifUrl);
  }
  
  public String getDBColumnValue(Object cellData,
				 String quantityFormat,
				 String valueFormat,
				 String priceFormat,
				 String exchangeRateFormat,
				 ITranslator translator,
				 Locale locale)
    throws SQLException, UTLSystemException{
    
    // Passing null as the override makes getValue start from this column's own filterColumn.
    return getValue(cellData, this, null, quantityFormat, valueFormat,
		    priceFormat, exchangeRateFormat, translator, locale);
  }
  
  public byte[] getDBColumnValueCSVBytes(Object cellData,
                                         String quantityFormat,
                                         String valueFormat,
                                         String priceFormat,
                                         String exchangeRateFormat,
                                         ITranslator translator,
                                         Locale locale)
  throws SQLException{
    String result = "";
    
    return result.getBytes();
  }
  
  public String getAggregateDBColumnValue(Object cellData,
                                          String quantityFormat,
                                          String valueFormat,
                                          String priceFormat,
                                          String exchangeRateFormat,
                                          ITranslator translator,
                                          Locale locale)
  throws SQLException {
    
    
    // Unlike getValue, this formats the aggregate object itself instead of calling a getter on a
    // row.
    return getAggregateValue(cellData,this, quantityFormat, valueFormat,
                             priceFormat, exchangeRateFormat, translator, locale);
  }
  
  public String getDisplayName(){
    return this.translatedDisplayName;
  }
  
  /**
   * Gives the direction a sort click should switch to: unsorted or DESC becomes ASC, and ASC
   * becomes DESC.
   */
  public String getNextSortDirection(){
    if (currentSortDirection == null) return "ASC";
    if (currentSortDirection.equals("ASC")) return "DESC";
    return "ASC";
  }
  
  public String getCurrentSortDirection(){
    return this.currentSortDirection;
  }
  
  public void setCurrentSortDirection(String currentSortDirection){
    this.currentSortDirection = currentSortDirection;
  }
  
  public void setCurrentSortOrder(int currentSortOrder){
    this.currentSortOrder  = currentSortOrder;
  }
  
  /**
   * Maps the direction to a comparator sign: ASC → 1, DESC → -1, unsorted or any other text → 0.
   */
  public int getCurrentSortDirectionIntValue(){
    if (currentSortDirection == null) return 0;
    if (currentSortDirection.equals("ASC")) return 1;
    if (currentSortDirection.equals("DESC")) return -1;
    return 0;
  }
  
  private String getDefaultTemplate(){
    // E.g. columnName "amount" with align "align='right'" gives <td {$TDCLASS}
    // align='right'>{amount}</td>.
    return "<td {$TDCLASS} " + this.align +">{" + this.columnName + "}</td>";
  }
  
  private String getDefaultHeaderTemplate(){
    // Builds exactly the same text as the cell default, so header and cell share one markup
    // pattern unless a template is set.
    return "<td {$TDCLASS} " + this.align +">{" + this.columnName + "}</td>";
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

  /**
   * Calls the getter m on cellData and formats its result according to the getter's declared
   * return type: date, String or number. Null results become "&nbsp;", and any other return type
   * gives an empty string.
   */
  private static String extractValueFromMethod(java.lang.reflect.Method m,
                                               Object cellData,
                                               ReportColumn col,
                                               String quantityFormat,
                                               String valueFormat,
                                               String priceFormat,
                                               String exchangeRateFormat,
                                               ITranslator translator,
                                               Locale locale)
  throws IllegalAccessException,
         InvocationTargetException,
         UTLSystemException{
    
    String value = null;
    
    String returnType = m.getReturnType().getName();
    if (Utils.isADate(returnType)){
      java.util.Date d = (java.util.Date) m.invoke(cellData);
      if (d == null)
        return "&nbsp;";
      else {
        // The default date format is written back into the column, so every later cell of this
        // column reuses it without asking the translator again.
        if (col.format == null){
          col.format = Utils.getDefaultDateFormat(translator, locale);
        }
        value = DateFormatManager.getFormat(col.format).format(d);
        return value;
      }							
    }
    else if (returnType.equals("java.lang.String")){
      String val = (String) m.invoke(cellData);
      // Decoding for strings compares the raw string with each label through getDecodedValue.
      if (val == null) return "&nbsp;";
      else{
        if (!col.decodeValues.isEmpty()){
          return getDecodedValue(col, val);
        }
        else{
          return val;
        }
      }
    }
    else if (Utils.isANumber(returnType)){
      // Time columns bypass decimal formatting; interpretTimeValue receives the raw Number and the
      // column format.
      if (col.colType.equalsIgnoreCase("t")){
        Number number = (Number) m.invoke(cellData);
        // A null time is rendered only when zeroIfNull is set, and then as zero.
        if (number == null && !col.zeroIfNull)
          return "&nbsp;";
        else return Interpreters.interpretTimeValue(number, col.format);
      }
      else{
        // Utils.getDoubleValue does the getter call here, so the decode step below receives a
        // Double, which getDecodedValue relies on when it casts.
        Double value1 = Utils.getDoubleValue(m, cellData);
        if (value1 == null) return "&nbsp;";
        
        //Apply the decode on the value;
        if (!col.decodeValues.isEmpty()){
          // A decoded number is returned as its decoded text and never gets numeric formatting.
          return getDecodedValue(col, value1);
        }
        
        if (col.format == null){
          col.format = Utils.getDefaultNumberFormat(translator, locale);
        }
        // The locale's symbols replace those of the cached pattern, so separators follow the
        // locale: under a German locale, "#,##0.00" formats 1234.5 as 1.234,50.
        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(locale);
        
        DecimalFormat df = null;
        // numberType picks one of the four caller-supplied patterns; an unrecognized numberType
        // keeps col.format.
        if (col.numberType != null){
          String usedFormat = col.format;
          if (col.numberType.compareToIgnoreCase("price") == 0){
            usedFormat = priceFormat;
          }
          else if (col.numberType.compareToIgnoreCase("quantity") == 0){
            usedFormat = quantityFormat;
          }
          else if (col.numberType.compareToIgnoreCase("value") == 0){
            usedFormat = valueFormat;
          }
          else if (col.numberType.compareToIgnoreCase("exchangeRate") == 0){
            usedFormat = exchangeRateFormat;
          }
          
          df = NumberFormatManager.getFormat(usedFormat);
        }
        else{
          df = NumberFormatManager.getFormat(col.format);
        }
        df.setDecimalFormatSymbols(customSymbols);
        
        value = df.format(value1.doubleValue());
        return value; 
      }//else
    }	
    return "";
  }
  
  /**
   * Extracts the value from an object returned by an SQL
   * @param cellData
   * @param col
   * @return  
   */
  public static String getValue(Object cellData,
                                ReportColumn col,
                                String overrideFilterColumn,
                                String quantityFormat,
                                String valueFormat,
                                String priceFormat,
                                String exchangeRateFormat,
                                ITranslator translator,
                                Locale locale)
  throws UTLSystemException{
    Object o = cellData;
    java.lang.reflect.Method[] m = o.getClass().getMethods();
    
    String filterColumn = overrideFilterColumn == null ? col.filterColumn : overrideFilterColumn;
    // The getter name is "get" followed by the column name as written, e.g. filterColumn "Amount"
    // gives getAmount.
    String columnMethodMustBe = "get" + filterColumn;
    
    try{
      
      // A plain name is resolved on cellData itself; a dotted name goes through the nested-object
      // branch.
      if (filterColumn.indexOf(".") == -1){
        
        java.lang.reflect.Method mt = Utils.findMethodByName(columnMethodMustBe, m);
        
        // A missing getter is a configuration error and is thrown, not swallowed like the
        // reflection failures below.
        if (mt == null){
          throw new UTLSystemException("Method with name " + columnMethodMustBe + " not found in " +
                                       Utils.traceObject(o));
        }
        // The found method's name is checked again, ignoring case, and an empty cell is returned
        // when it does not match.
        if (mt.getName().equalsIgnoreCase(columnMethodMustBe)){
          return extractValueFromMethod(mt, o, col, quantityFormat, valueFormat, priceFormat,
                                        exchangeRateFormat, translator, locale);
        }
        else{ //could not find the filter column 
          return "";
        }
      }
      else { //from this moment on, we are using dot notation
        // E.g. "customer.address.city" splits into three parts: getCustomer is called, then
        // getValue recurses with "address.city", which takes the two-part branch and calls
        // getAddress and then getCity on the result.
        String[] columnElements = filterColumn.split("[.]");
        String condition = columnElements[0];
        
        if (columnElements.length > 2){ //recursive case 
          java.lang.reflect.Method mt = Utils.findMethodByName("get" + condition, m);
          Object nestedObject = mt.invoke(o);
          // A null object anywhere along the path renders as "&nbsp;" instead of failing further
          // down.
          if (nestedObject == null)
            return "&nbsp;";
          String newFilterColumn = filterColumn.
          substring(filterColumn.indexOf(".") + 1);
          return getValue(nestedObject, col, newFilterColumn, quantityFormat,
                          valueFormat, priceFormat, exchangeRateFormat, translator, locale);
        }
        else{ //non-recursive case
          java.lang.reflect.Method mt = Utils.findMethodByName("get" + condition, m);
          Object cellDataObject = mt.invoke(o);
          if (cellDataObject == null) return "&nbsp;";
          // In the two-part case only the second element names the final getter, which is looked
          // up on the nested object's own class.
          columnMethodMustBe = columnElements[1];
          
          mt = Utils.findMethodByName("get" + columnMethodMustBe,
                                      cellDataObject.getClass().getMethods());
          return extractValueFromMethod(mt, cellDataObject, col, quantityFormat, valueFormat, priceFormat,
                                        exchangeRateFormat, translator, locale);
        }					
        
      }//else
    }
    catch (IllegalAccessException iae){
      // Reflection failures are printed and turned into an empty cell, while UTLSystemException
      // from a missing getter or an invalid decode list still reaches the caller.
      iae.printStackTrace();
      return "";
    }
    catch (IllegalArgumentException iare){
      iare.printStackTrace();
      return "";
    }
    catch (InvocationTargetException ite){
      ite.printStackTrace();
      return "";
    }
    
  }
  
  public static String getAggregateValue(Object o, ReportColumn col,
                                         String quantityFormat,
                                         String valueFormat,
                                         String priceFormat,
                                         String exchangeRateFormat,
                                         ITranslator translator,
                                         Locale locale)
  throws SQLException{
    
    // A null aggregate falls back to Object.class, so the cast below simply yields null.
    Class cl = (o == null) ? Object.class : o.getClass();
    String value = null;
    
    if (col.colType.equalsIgnoreCase("s")){
      // Text aggregates are returned unchanged; the object must be a String or null.
      return (String) o;
    }
    else if (col.colType.equalsIgnoreCase("d")){
    }
    
    if (col.colType.equalsIgnoreCase("n")){
      Object value1 = cl.cast(o);
      // A null numeric aggregate renders as "&nbsp;".
      if (value1 == null) return "&nbsp;";
      if (col.format == null){
        col.format = Utils.getDefaultNumberFormat(translator, locale);
      }
      DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(locale);
      
      DecimalFormat df = null;
      if (col.numberType != null){
        String usedFormat = col.format;
        if (col.numberType.compareToIgnoreCase("price") == 0){
          usedFormat = priceFormat;
        }
        else if (col.numberType.compareToIgnoreCase("quantity") == 0){
          usedFormat = quantityFormat;
        }
        else if (col.numberType.compareToIgnoreCase("value") == 0){
          usedFormat = valueFormat;
        }
        else if (col.numberType.compareToIgnoreCase("exchangeRate") == 0){
          usedFormat = exchangeRateFormat;
        }
        
        df = NumberFormatManager.getFormat(usedFormat);
      }
      else{
        df = NumberFormatManager.getFormat(col.format);
      }
      df.setDecimalFormatSymbols(customSymbols);
      // DecimalFormat.format(Object) accepts only Number instances; any other object makes it
      // throw IllegalArgumentException.
      value = df.format(value1);
      return value; 
      
    }
    else {
      // Any type other than s and n, including d, reaches this branch and is read as a number of
      // seconds.
      Number val = (Number) o;
      if (val == null && !col.zeroIfNull)
        return "&nbsp;";
      else{ 
        return Interpreters.interpretTimeValue(val, col.format);
      }
    }
  }
  
  /**
   * Searches the decodeValues array and determines the final value, based
   * on the input param
   * @param col
   * @param methodValue
   * @return
   * @throws UTLSystemException
   */
  public static String getDecodedValue(ReportColumn col,
                                       Object methodValue)
  throws UTLSystemException{
    if (!col.decodeValues.isEmpty()){
      boolean labelFound = false;
      ReportXMLArgumentPossibleValue defaultValue = null;
      
      // Numbers are matched on their integer part, strings on toString.
      boolean isANumber = Utils.isANumber(methodValue.getClass().getName());
      
      if (isANumber){
        for (int i=0; i<col.decodeValues.size(); i++){
          ReportXMLArgumentPossibleValue value =
            (ReportXMLArgumentPossibleValue)col.decodeValues.get(i);
          if ("#NULL!".equals(value.label)){
            defaultValue = value;
          }
          else if (value.label.equals(String.valueOf(
                                      ((int)((Double)methodValue).doubleValue())))){
            labelFound = true;
            // The first label that matches wins, so a duplicate label further down the list is
            // never used.
            return value.value;
          }
        }//for
      }
      else{
        for (int i=0; i<col.decodeValues.size(); i++){
          ReportXMLArgumentPossibleValue value =
            (ReportXMLArgumentPossibleValue)col.decodeValues.get(i);
          if ("#NULL!".equals(value.label)){
            defaultValue = value;
          }
          else if (value.label.equals(methodValue.toString())){
            labelFound = true;
            return value.value;
          }
        }
      }
      
      // Without a "#NULL!" entry there is no fallback, so an unmatched value raises an error here
      // instead of producing blank output.
      if (defaultValue == null){
        throw new UTLSystemException("Decode list for column " + col.columnName +
                                     " is invalid. Please check if it has a default value (the first value).\n");
      }
      else if (!labelFound){
        // Reached only when no label matched; the default text is returned.
        return defaultValue.value;
      }
    }
    //nothing found, returning null
    return null;
  }

}
