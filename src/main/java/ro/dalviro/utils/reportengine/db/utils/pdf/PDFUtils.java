/*
 * Provides static helpers for PDF report export with the lowagie iText API: cleanup of cell values
 * and column titles, a page header and numbered footer, alignment parsing, column width merging,
 * and fonts loaded from a configured font file. Fonts use one path built lazily from two
 * configuration properties, and the size-10 plain and bold fonts are cached in public static
 * fields on first use. Each of the three record methods runs one of the search engine's prepared
 * statements (main rows, aggregates, filtered aggregates) and falls back to an empty query on SQL
 * failure. It then picks the template's visible, printable columns, maps them to result set
 * positions and types, and loads the rows into a ReportDataSet. Each returns null for a missing
 * engine or report id, when no column is picked, or on any logged exception.
 */
package ro.dalviro.utils.reportengine.db.utils.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.ReportEngine;
import ro.dalviro.utils.reportengine.db.TemplateSymbol;
import ro.dalviro.utils.reportengine.db.export.ExportColumn;
import ro.dalviro.utils.reportengine.db.export.ReportDataSet;
import ro.dalviro.utils.reportengine.db.searchengine.IPagedSearchEngine;
import ro.dalviro.utils.reportengine.db.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.db.utils.Utils;

/**
 * All members are static except one getEncodedFontBolded overload, so the class is normally used
 * without an instance.
 */
public class PDFUtils {

	/**
	 * Pairs by index with substituteStrings: entry i is replaced by entry i, so both arrays must
	 * keep the same length and order.
	 */
	public final static String[] invalidStrings= {"<br>", "<BR>"};
	public final static String[] substituteStrings= {"\n", "\n"};

    /**
     * Matched against the text after '=' in decodeAlign, ignoring case.
     */
    public final static String centerAlign= "center";
    public final static String rightAlign= "right";

	/**
	 * Built on first use as the trimmed reportEngine.export.pdf.fontsPath value followed by the
	 * trimmed reportEngine.export.pdf.font.normal value; a value set here before that first use is
	 * kept.
	 */
	public static String fontPath= null;
    /**
     * Cached size-10 fonts, created once with whatever encoding the first font request passes;
     * later requests with another encoding still get these same objects.
     */
    public static Font defaultFont= null;
    public static Font defaultFontBold= null;

    /**
     * Maps null to empty text so callers can append the value directly; any other string is
     * returned unchanged.
     */
    static public String escapeString(String columnValue){
        if(columnValue == null){
            return "";
        }

        return columnValue;
    }

    /**
     * Null gives empty text; other bytes are turned into a string by Utils.charGroup.
     */
    static public String escapeDiacritics(byte[] columnValue){
        if(columnValue == null){
            return "";
        }

        return Utils.charGroup(columnValue);
    }

	static public String escapeColumnName(String columnValue){
	
		if(columnValue == null){
			return "";
		}
		
		// replaceAll takes a regular expression, but the markers hold no special characters, so
		// they match literally: "Total<br>Value" becomes "Total\nValue", while a mixed case such
		// as "<Br>" is left as is.
		for(int i=0; i < invalidStrings.length; i++){
			columnValue= columnValue.replaceAll(invalidStrings[i], substituteStrings[i]);
		}
		
		return columnValue;
	}

	static public void setHeaderAndFooter(String reportMainTitle, 
		                                  Date printingDate, 
		                                  Document document, 
		                                  String dateFormat, 
		                                  boolean printReportTitle, 
		                                  boolean printPrintingDate, 
		                                  boolean printTableTitle, 
		                                  String tableTitle
		                                  )
		throws DocumentException, IOException{
		
		// The date is formatted only when it will be printed, so dateFormat and printingDate may
		// be null when printPrintingDate is false.
		String printingDateStr= printPrintingDate?new SimpleDateFormat(dateFormat).format(printingDate):"";
		String headerString= "";
		
		if(printPrintingDate){
			headerString= headerString + printingDateStr;
		}

		if(printReportTitle){
			// With both flags set the header reads date, tab, dash, tab, title; without the date
			// it starts with the tab-dash-tab separator.
			headerString= headerString + "\t-\t" + reportMainTitle;
		}
		
		if(printTableTitle){
			// The table title goes on a second line, giving e.g. "<date>\t-\t<title>\n<table
			// title>".
			headerString= headerString + "\n" + tableTitle;
		}
		
		// The footer phrase is empty and numbered, so it shows only the page number,
		// right-aligned; the header is not numbered. Each call loads a new size-8 font from the
		// configured file.
		HeaderFooter footer= new HeaderFooter(PDFCommon.Phrase("", getEncodedFont(BaseFont.IDENTITY_H, (byte) 8)), true);
		HeaderFooter header= new HeaderFooter(PDFCommon.Phrase(headerString, getEncodedFont(BaseFont.IDENTITY_H, (byte) 8)), false);

		footer.setBorder(Rectangle.NO_BORDER);
		header.setBorder(Rectangle.NO_BORDER);

		footer.rectangle(100F, 15F);
		header.rectangle(100F, 15F);

		footer.setAlignment(Element.ALIGN_RIGHT);
		header.setAlignment(Element.ALIGN_LEFT);

		document.setFooter(footer);
		document.setHeader(header);
	}
    
    /**
     * Reads the alignment after the first '=', ignoring case: "align=Right" gives ALIGN_RIGHT, and
     * "center" with no '=' is read whole (indexOf gives -1, so substring starts at 0) and gives
     * ALIGN_CENTER. Anything else, including null or a value with spaces, gives ALIGN_LEFT.
     */
    static public int decodeAlign(String templateHeader){
        if (templateHeader == null)
            return Element.ALIGN_LEFT;

        int i = templateHeader.indexOf("="); 
        templateHeader = templateHeader.substring(i +1, templateHeader.length());
        
        if (centerAlign.compareToIgnoreCase(templateHeader) == 0)
        	return Element.ALIGN_CENTER;
        
        if (rightAlign.compareToIgnoreCase(templateHeader) == 0)
        	return Element.ALIGN_RIGHT;
        
        return Element.ALIGN_LEFT;    	
    }
    
    /**
     * Keeps the wider value of each pair: {10, 30} and {20, 25} give {20, 30}. When the lengths
     * differ, the original array itself is returned, not a copy, and newParam is ignored.
     */
    public static float[] recalibratePDFWidths(float[] origParam, float[] newParam) {
		if (origParam.length != newParam.length)
			return origParam;

		float[] result = new float[origParam.length];
		for (int i = 0; i < origParam.length; i++) {
			result[i] = origParam[i] > newParam[i] ? origParam[i] : newParam[i];
		}

		return result;
	}
    
    /**
     * Returns the shared cached font, so any change a caller makes to it is seen by every other
     * caller.
     */
    static public Font getEncodedFont(String encoding) throws DocumentException, IOException{
    	initialiseFontPath(encoding);
    	return defaultFont;
    }
    
    /**
     * fontSyle is widened to float and used as the font size, not a style; e.g. 8 gives an 8-point
     * font. A new BaseFont is created on each call.
     */
    static public Font getEncodedFont(String encoding, byte fontSyle) throws DocumentException, IOException{
    	initialiseFontPath(encoding);
    	return new Font(BaseFont.createFont(fontPath, encoding, false), fontSyle);
    }
    
    static public Font getEncodedFontBolded(String encoding) throws DocumentException, IOException{
    	initialiseFontPath(encoding);
    	return defaultFontBold;
    }
    
    /**
     * An instance method, unlike its neighbours; it builds a plain font of the given size from the
     * configured file, the same as the two-argument getEncodedFont.
     */
    public Font getEncodedFontBolded(String encoding, byte fontSyle) throws DocumentException, IOException{
    	initialiseFontPath(encoding);
    	return new Font(BaseFont.createFont(fontPath, encoding, false), fontSyle);
    }

    /**
     * Must run before any font is built: it fills fontPath and both cached fonts on the first
     * call. If reading the font file throws, the failed font stays null, so the next call tries
     * again.
     */
    private static void initialiseFontPath(String encoding) throws DocumentException, IOException{
    	if(fontPath == null){
            fontPath = ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.fontsPath", "").trim();
            fontPath+= ConfigHolder.getConfigHolder().getProperty("reportEngine.export.pdf.font.normal", "").trim();
    	}
    	if(defaultFont == null){
        	defaultFont= new Font(BaseFont.createFont(fontPath, encoding, false), 10);
    	}
    	if(defaultFontBold == null){
        	defaultFontBold= new Font(BaseFont.createFont(fontPath, encoding, false), 10, Font.BOLD);
    	}
    }
    
    /**
     * Returns null for a null engine, a null report id, no selected columns, or any exception,
     * which is logged. Columns are those of TYPE_ARGUMENT symbols whose ReportColumn is visible and
     * printablePDF. noColumnHeader "true" selects none.
     */
    static public ReportDataSet getAllRecords(Connection conn, ReportEngine repEngine) throws UTLSystemException{
		if(repEngine == null){
			return null;
		}
		
		if(repEngine.getReportId() == null){
			return null;
		}
		
		SearchEngine se= repEngine.getSearchEngine();
        
		// May be null; then no query runs and rs stays null, so a non-empty column list fails at
		// getMetaData and the method ends in the outer catch, returning null.
		PreparedStatement pStat= se.getPreparedStatement(conn, repEngine.getTranslator(), repEngine.getLocale());
		ResultSet rs= null;
		Vector v= new Vector();
		Vector columnsVector= new Vector();
		int columnTypes[];
		int columnIndexes[];
		ReportColumn reportColumns[];
		ReportDataSet aReportDataSet= null;

		try{
            // run the main query, or the faked one, if errors appear
			if (pStat != null) {
				try {
					// 0 is recorded on the search engine before the main-row query runs; both
					// aggregate methods record 1 instead.
					se.setLastQueryType((byte) 0);
					rs= repEngine.executeQueryAndLogTime(pStat ,se);
					repEngine.setIsQueryError(false);
				} catch (SQLException e) {
					// On SQL failure the failed statement is closed and replaced by a query on the
					// paged engine's system table whose WHERE ( 1=0 ) matches no row, and
					// setIsQueryError(true) lets callers tell a failed report from an empty one.
					// pStat now refers to the replacement, which the finally block closes.
					IPagedSearchEngine pagedSe= DBFactory.getPagedSearchEngine();
					pStat.close();
					pStat= conn.prepareStatement(" SELECT * FROM ( "+pagedSe.getSystemTable()+" ) WHERE ( 1=0 ) ");
					rs= repEngine.executeQueryAndLogTime(pStat, se);
					repEngine.setIsQueryError(true);
				}
			}

			// A null noColumnHeader counts as not "true" here because the literal is the receiver
			// of equalsIgnoreCase.
			if(!("true".equalsIgnoreCase(repEngine.getRepXMLData().noColumnHeader))){
				Iterator it= repEngine.getParsedHeaderTemplate().iterator();

				// add to vector only the columns concerned on output, discarding the others
				while(it.hasNext()){
                    TemplateSymbol templateSymbol =(TemplateSymbol)it.next();
                                
                    // Only symbols of type 0 are considered; other template symbols are skipped.
                    if(templateSymbol.symbolType != 0){
                            continue;
                    }

                    ReportColumn reportColumn= templateSymbol.reportColumn;
                    
                    if(reportColumn == null){
                            continue;
                    }

					// columnsVector and v grow together, so position i in both names the same
					// column, and this order becomes the column order of the data set.
					if((!reportColumn.isHidden) && reportColumn.printablePDF){
                        columnsVector.add(reportColumn.columnName);
                        v.add(new ExportColumn(reportColumn));
					}
				}
			}

			if(!columnsVector.isEmpty()){

                columnTypes= new int[columnsVector.size()];
				columnIndexes= new int[columnsVector.size()];
				reportColumns= new ReportColumn[columnsVector.size()];

				// get resultset meta-data
				ResultSetMetaData rsmd= rs.getMetaData();

				// find each column's index and SQL type in the ResultSet
				for(int i= 0; i < columnsVector.size(); i++){
					// findColumn returns a 1-based position and throws SQLException for a name
					// missing from the result set; nothing catches that per column here, so one
					// missing column makes the whole method return null.
					columnIndexes[i]= rs.findColumn((String)columnsVector.get(i));
					columnTypes[i]= rsmd.getColumnType(columnIndexes[i]);
					// The ReportColumn is looked up again on the engine by name rather than taken
					// from the template symbol.
					reportColumns[i]= repEngine.findColumn((String)columnsVector.get(i));
				}

				// The engine's total count is passed here; the aggregate methods pass -1 in its
				// place.
				aReportDataSet= new ReportDataSet(repEngine.getTotalCount(conn), repEngine.getTableTitle(), repEngine.getPdfExportRule(), repEngine.getPdfExportRuleResizeColumns(), v, columnIndexes, columnTypes, reportColumns);
                                aReportDataSet.printLandscape = repEngine.getRepXMLData().printLandscape;
                                aReportDataSet.printPageSize = repEngine.getRepXMLData().printPageSize;
				// addRows receives rs while it is still open, together with the engine's number
				// formats, translator and locale; closing waits for the finally block.
				aReportDataSet.addRows(rs, repEngine.getNumberTypeQuantityFormat(), repEngine.getNumberTypeValueFormat(), repEngine.getNumberTypePriceFormat(), repEngine.getNumberTypeExchangeRateFormat(), repEngine.getTranslator(), repEngine.getLocale());
			}
		}catch(Exception e){
			// Any exception, including runtime ones, is logged and turned into a null result.
			Log.getInstance().log(Log.SEVERE, "getAllRecords: "+e.getMessage());
			aReportDataSet= null;
		}finally{
			// Each close has its own try, so a failure closing rs still lets pStat close; the
			// Connection is left open for the caller.
			try{
				rs.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
			try{
				pStat.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
		}
		
		return aReportDataSet;
    }
    
    static public ReportDataSet getAggregatesRecords(Connection conn, ReportEngine repEngine) throws UTLSystemException{
		if(repEngine == null){
			return null;
		}
		
		if(repEngine.getReportId() == null){
			return null;
		}
		
		SearchEngine se= repEngine.getSearchEngine();
		
    	PreparedStatement pStat= se.getPreparedStatementAggregates(conn, repEngine.getTranslator(), repEngine.getLocale());
		ResultSet rs= null;
		Vector v= new Vector();
		Vector columnsVector= new Vector();
		int columnTypes[];
		int columnIndexes[];
		ReportColumn reportColumns[];
		ReportDataSet aReportDataSet= null;

		try{
			// run the main query, or the faked one, if errors appear
			if(pStat != null){
				try{
					// The same value 1 is recorded by getAggregatesFilteredRecords.
					se.setLastQueryType((byte) 1);
					rs= repEngine.executeQueryAndLogTime(pStat, se);
					repEngine.setIsQueryError(false);
				}catch(SQLException e){
					IPagedSearchEngine pagedSe= DBFactory.getPagedSearchEngine();
					pStat.close();
					pStat= conn.prepareStatement(" SELECT * FROM ( "+pagedSe.getSystemTable()+" ) WHERE ( 1=0 ) ");
					rs= repEngine.executeQueryAndLogTime(pStat, se);
					repEngine.setIsQueryError(true);
				}
			}

			if(!("true".equalsIgnoreCase(repEngine.getRepXMLData().noColumnHeader))){
                Iterator it=repEngine.getParsedHeaderTemplate().iterator();
                // add to vector only the columns concerned on output, discarding the others
				while(it.hasNext()){
                    TemplateSymbol templateSymbol =(TemplateSymbol)it.next();
                                
                    if(templateSymbol.symbolType != 0){
                            continue;
                    }

                    ReportColumn reportColumn= templateSymbol.reportColumn;
                    
                    if(reportColumn == null){
                            continue;
                    }

					if((!reportColumn.isHidden) && reportColumn.printablePDF){
                        columnsVector.add(reportColumn.columnName);
                        v.add(new ExportColumn(reportColumn));
					}
				}
			}

			if(!columnsVector.isEmpty()){
                columnTypes= new int[columnsVector.size()];
				columnIndexes= new int[columnsVector.size()];
				reportColumns= new ReportColumn[columnsVector.size()];

				// get resultset meta-data
				ResultSetMetaData rsmd= rs.getMetaData();
				// find each column's index and SQL type; columns missing from the ResultSet get -1

				for(int i= 0; i < columnsVector.size(); i++){
					// Caught per column: a column missing from the aggregate result gets index and
					// type -1 and leaves its ReportColumn null, while the others still load; e.g.
					// two columns where only the first exists could give indexes {3, -1}.
					try{
						columnIndexes[i]= rs.findColumn((String)columnsVector.get(i));
						columnTypes[i]= rsmd.getColumnType(columnIndexes[i]);

						reportColumns[i]= repEngine.findColumn((String)columnsVector.get(i));
					}catch(SQLException e){
						columnIndexes[i]= -1;
						columnTypes[i]= -1;
					}
				}

				// -1 takes the place of the total count that getAllRecords passes.
				aReportDataSet= new ReportDataSet(-1, repEngine.getTableTitle(), repEngine.getPdfExportRule(), repEngine.getPdfExportRuleResizeColumns(), v, columnIndexes, columnTypes, reportColumns);
                aReportDataSet.printLandscape = repEngine.getRepXMLData().printLandscape;
                aReportDataSet.printPageSize = repEngine.getRepXMLData().printPageSize;
				aReportDataSet.addRows(rs, repEngine.getNumberTypeQuantityFormat(), repEngine.getNumberTypeValueFormat(), repEngine.getNumberTypePriceFormat(), repEngine.getNumberTypeExchangeRateFormat(), repEngine.getTranslator(), repEngine.getLocale());
			}
		}catch(Exception e){
			// Logged under the name getAllAggregates, which differs from the method name.
			Log.getInstance().log(Log.SEVERE, "getAllAggregates: "+e.getMessage());
			aReportDataSet= null;
		}finally{
			try{
				rs.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
			try{
				pStat.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
		}
		
		return aReportDataSet;
    }
    
    static public ReportDataSet getAggregatesFilteredRecords(Connection conn, ReportEngine repEngine) throws UTLSystemException{
		if(repEngine == null){
			return null;
		}
		
		if(repEngine.getReportId() == null){
			return null;
		}
		
		SearchEngine se= repEngine.getSearchEngine();
        	
		// Same flow as getAggregatesRecords, but with the filtered aggregates statement.
		PreparedStatement pStat= se.getPreparedStatementAggregatesFiltered(conn, repEngine.getTranslator(), repEngine.getLocale());
		ResultSet rs= null;
		Vector v= new Vector();
		Vector columnsVector= new Vector();
		
		int columnTypes[];
		int columnIndexes[];
		
		ReportColumn reportColumns[];
		ReportDataSet aReportDataSet= null;

		try{
			// run the main query, or the faked one, if errors appear
			if(pStat != null){
				try{
					se.setLastQueryType((byte) 1);
					rs= repEngine.executeQueryAndLogTime(pStat, se);
					repEngine.setIsQueryError(false);
				}catch(SQLException e){
					IPagedSearchEngine pagedSe= DBFactory.getPagedSearchEngine();
					pStat.close();
					pStat= conn.prepareStatement(" SELECT * FROM ( "+pagedSe.getSystemTable()+" ) WHERE ( 1=0 ) ");
					rs= repEngine.executeQueryAndLogTime(pStat, se);
					repEngine.setIsQueryError(true);
				}
			}

	        // The call is made on the field, so a null noColumnHeader throws here and ends in the
	        // outer catch with a null result, unlike the other two methods.
	        if(!(repEngine.getRepXMLData().noColumnHeader.equalsIgnoreCase("true"))){
	        	Iterator it=repEngine.getParsedHeaderTemplate().iterator();
	        	            
	        	// add to vector only the visible columns whose width is not zero, discarding the others
	        	while(it.hasNext()){
	                    TemplateSymbol templateSymbol =(TemplateSymbol)it.next();
	                    if(templateSymbol.symbolType != 0)
	                            continue;
	                    ReportColumn reportColumn= templateSymbol.reportColumn;
	                    if(reportColumn == null)
	
	        		continue;
	
	        		// The columns are chosen as for the rows, by printablePDF.
	        		if((!reportColumn.isHidden) && reportColumn.printablePDF){
	        			columnsVector.add(reportColumn.columnName);
	        			v.add(new ExportColumn(reportColumn));
	        		}
	        	}		
	        }

			if(!columnsVector.isEmpty()){
				columnTypes= new int[columnsVector.size()];
				columnIndexes= new int[columnsVector.size()];
				reportColumns= new ReportColumn[columnsVector.size()];

				// get resultset meta-data
				ResultSetMetaData rsmd= rs.getMetaData();
				
				// find each column's index and SQL type; columns missing from the ResultSet get -1
				for(int i= 0; i < columnsVector.size(); i++){
					try{
						columnIndexes[i]= rs.findColumn((String)columnsVector.get(i));
						columnTypes[i]= rsmd.getColumnType(columnIndexes[i]);
						reportColumns[i]= repEngine.findColumn((String)columnsVector.get(i));
					}catch(SQLException e){
						columnIndexes[i]= -1;
						columnTypes[i]= -1;
					}
				}
				
				aReportDataSet= new ReportDataSet(-1, repEngine.getTableTitle(), repEngine.getPdfExportRule(), repEngine.getPdfExportRuleResizeColumns(), v, columnIndexes, columnTypes, reportColumns);
                                aReportDataSet.printLandscape = repEngine.getRepXMLData().printLandscape;
                                aReportDataSet.printPageSize = repEngine.getRepXMLData().printPageSize;
				aReportDataSet.addRows(rs, repEngine.getNumberTypeQuantityFormat(), repEngine.getNumberTypeValueFormat(), repEngine.getNumberTypePriceFormat(), repEngine.getNumberTypeExchangeRateFormat(), repEngine.getTranslator(), repEngine.getLocale());
			}
		}catch(Exception e){
			// Logged under the name getAllFilteredAggregates.
			Log.getInstance().log(Log.SEVERE, "getAllFilteredAggregates: "+e.getMessage());
			aReportDataSet= null;
		}finally{
			// Closing runs even when rs or pStat is null; the resulting exceptions are only
			// logged.
			try{
				rs.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
			try{
				pStat.close();
			}catch(Exception e){
				Log.getInstance().log(Log.SEVERE, e.getMessage());
			}
		}
		
		return aReportDataSet;
    }
    
}
