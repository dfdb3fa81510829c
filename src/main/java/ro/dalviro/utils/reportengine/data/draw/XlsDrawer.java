/*
 * Exports a report to an in-memory Excel (HSSF) workbook. draw builds the filtered SQL through the
 * engine's search engine, resolves null-bound variables and bind arguments, and fetches the rows
 * with findAllPages on the engine's last generic session. It then writes the leading rows: an
 * optional export date, an optional merged bold title and the engine's explanation of the active
 * filters. drawData carries on in the same first sheet from the row index draw reached. It adds an
 * optional header row, one row per fetched record up to the export limit and optional aggregate
 * rows, then serializes the workbook. A single row counter is passed along and each block advances
 * it, so the blocks must run in this order.
 */
package ro.dalviro.utils.reportengine.data.draw;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

import ro.dalviro.utils.db.DBFactory;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.TemplateSymbol;
import ro.dalviro.utils.reportengine.data.searchengine.SearchEngine;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * Both methods are static and share only the engine and workbook passed in, plus ReportEngine's
 * static dateFormat and numberFormat fields, which drawData fills on first use.
 */
public class XlsDrawer {

	@SuppressWarnings("unchecked")
	public static OutputStream draw(final ReportEngine engine) throws UTLSystemException {
		// A missing engine or report id yields null rather than an exception, so callers must
		// handle a null stream.
		if (engine == null)
			return null;

		if (engine.getReportId() == null)
			return null;

		OutputStream toReturnXLS = null;
		SearchEngine searchEngine = engine.getSearchEngine();

		engine.getTotalCount();
		
		// Fresh empty maps are installed before the filtered statement is built; they are read
		// back further down as datesToBeBound and numbersToBeBound and handed to the query.
		searchEngine.setUserFilteredBindedDateValues(new HashMap<>());
		searchEngine.setUserFilteredBindedNumberValues(new HashMap<>());

		String currentStatement = searchEngine.getFilteredSQLStatement(engine.getRepXMLData().selectStatement.statementStr.trim(), engine.getWhereMarker(),
				engine.getTranslator(), engine.getLocale());

		
		final Map prefilteredValues = engine.getPrefilteredValues();
		// Names and types of variables whose prefiltered value is null; treatNulls rewrites the
		// statement for them, and the same arrays are passed to findAllPages.
		String[] nullBinded = engine.getNullBindedVariables(prefilteredValues);
		String[] nullBindTypes = engine.getNullBindedTypes(prefilteredValues);

		currentStatement = searchEngine.treatNulls(currentStatement, nullBinded, nullBindTypes);

		final String queryStatement = currentStatement;

		// Matches each bind variable of the statement to its prefiltered value, converted using
		// the declared type and format maps and the engine locale.
		final Map preparedArguments = Utils.prepareExactClassTryArguments(searchEngine.getBindVariablesForSQLStatement(), prefilteredValues, searchEngine
				.getBindVariableValuesTypesMap(), searchEngine.getBindVariableValuesFormatsMap(), engine.getLocale());

		Map datesToBeBound = searchEngine.getUserFilteredBindedDateValues();
		Map numbersToBeBound = searchEngine.getUserFilteredBindedNumberValues();
		Map numberTypesToBeBound = searchEngine.getUserFilteredBindedNumberTypes();

		// The paged search engine wraps the query with the search engine's order-by list and
		// row-id ordering, using "o" as the alias and an empty extra list.
		String pagedSearchedStatement = DBFactory.getEJB3PagedSearchEngine().getSQLStatement(queryStatement, searchEngine.getOrderByAsList(),
				searchEngine.getRowIdOrderBy(), new ArrayList(), "o");

		List genericPageList = null;
		pagedSearchedStatement = pagedSearchedStatement.trim();

		List aggregateList = null;
		List filteredAggregateList = null;
		try {
			// Any exception from here through drawData is logged and rethrown wrapped in
			// UTLSystemException under the label "drawCSV".
			genericPageList = engine.getLastGenericSession().findAllPages(pagedSearchedStatement, preparedArguments, searchEngine.getBindVariableValuesTypesMap(),
					datesToBeBound, numbersToBeBound, numberTypesToBeBound, nullBinded, nullBindTypes);
			// write data into excel format
			// create a new workbook
			int rowNumber = 0;
			// The single sheet is named from the table title after HTML-to-text conversion and
			// CSV-title escaping; drawData later fetches it by index 0.
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet(Utils.escapeCsvTitle(Utils.stringUngroup(StringUtils.computeFromHtmlToTextString(engine.getTableTitle()))));
			// Rows 0 and 1 are left empty as a top margin, so rowNumber is 2 when the optional
			// blocks start.
			sheet.createRow(rowNumber++);
			sheet.createRow(rowNumber++);
			if (engine.getDateInExportCSV()) {
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat(ReportEngine.dateFormat);
				String currentDate = dateFormat.format(date);
				// The export date goes in column 1; it is stored as already formatted text, with
				// the date format also set on the style.
				HSSFCell titleCell = sheet.createRow(rowNumber++).createCell((short)1);
				titleCell.setEncoding(HSSFCell.ENCODING_UTF_16);
				HSSFCellStyle titleCellStyle = wb.createCellStyle();
				titleCellStyle.setDataFormat(wb.createDataFormat().getFormat(ReportEngine.dateFormat));
				titleCell.setCellStyle(titleCellStyle);
				titleCell.setCellValue(currentDate);
			}
			// One blank row is skipped before the title. Without the date row, the title lands in
			// row 3 and rowNumber becomes 4; with it, the date is in row 2 and the title in row 4.
			if (null != engine.getTableTitle() && engine.getTableTitle().length() > 0 && engine.getTitleInExportCSV()) {
				rowNumber++;
				HSSFCell titleCell = sheet.createRow(rowNumber++).createCell((short)0);
				titleCell.setEncoding(HSSFCell.ENCODING_UTF_16);
				// Counts columns with the same visible-and-printableCSV test that drawData uses,
				// so the title merge spans exactly the exported columns; with five columns and one
				// hidden, it covers columns 0 to 3.
				int printableColumnCount = 0;
				for (int columnIndex = 0; columnIndex < engine.getReportColumns().size(); columnIndex++) {
					ReportColumn rColumn = (ReportColumn) engine.getReportColumns().get(columnIndex);
					if (!rColumn.isHidden && rColumn.printableCSV) {
						printableColumnCount++;
					}
				}
				// rowNumber - 1 is the title row just created, because rowNumber was already
				// advanced.
				Region mergedRegion = new Region(rowNumber - 1, (short)0, rowNumber - 1, (short)(printableColumnCount - 1));
				sheet.addMergedRegion(mergedRegion);
				HSSFCellStyle titleBoldStyle = wb.createCellStyle();
				HSSFFont titleFont = wb.createFont();
				titleFont.setBoldweight((short)800);
				titleBoldStyle.setFont(titleFont);
				titleBoldStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
				titleCell.setCellStyle(titleBoldStyle);
				titleCell.setCellValue(StringUtils.computeFromHtmlToTextString(engine.getTableTitle()));
			}
			// After one blank row, the filter header cell is created in column 1;
			// getExplainedCSVFilter writes the filter description and returns the next row index,
			// which replaces rowNumber.
			rowNumber++;
			HSSFCell filterHeaderCell = sheet.createRow(rowNumber++).createCell((short)1);
			filterHeaderCell.setEncoding(HSSFCell.ENCODING_UTF_16);
			rowNumber = engine.getExplainedCSVFilter(filterHeaderCell, sheet, rowNumber);

			rowNumber++;
			// rowNumber is not advanced after creating this row, so the first row drawData creates
			// uses this same index.
			sheet.createRow((short)rowNumber);
			// This is the same condition drawData tests before drawing aggregates, so the lists
			// are fetched only when they will be used.
			if (engine.getDisplayAggregates() && !engine.getIsQueryError() && engine.getIsData()) {
				aggregateList = engine.getLastAggregatesList();
				int filtersCount = engine.getLastFiltersNumber();
				if (filtersCount > 0) {
					// The query type is switched before the filtered aggregates are read.
					// filteredAggregateList stays null without filters, and drawData reads it only
					// when getLastFiltersNumber() is positive.
					searchEngine.setLastQueryType((byte)2);
					filteredAggregateList = engine.getLastAggregatesFilteredList();
				}
			}
			toReturnXLS = drawData(engine, genericPageList, aggregateList, filteredAggregateList, wb, rowNumber);
		} catch (Exception e) {
			Log.getInstance().log(Log.SEVERE, "drawCSV", e);
			throw new UTLSystemException("drawCSV", e);
		}
		return toReturnXLS;
	}

	/**
	 * Draws the report rows and aggregates into the workbook and returns it serialized.
	 */
	@SuppressWarnings("unchecked")
	private static OutputStream drawData(final ReportEngine engine, final List genericPageList, List aggregateList, List filteredAggregateList, HSSFWorkbook wb,
			int rowNumber) throws Exception {
		StringBuffer sbResults = new StringBuffer();

		HSSFSheet sheet = wb.getSheetAt(0);

		// variables to hold various display params
		long currentColumn = 0;
		long printedRows = 0;

		// table header columns
		if ("true".equalsIgnoreCase(ReportEngine.getCsvColumnHeader(

		))) {
			// The header row is written only when the configured value equals "true", ignoring
			// case. currentColumn advances only for exported columns, so header cells are packed
			// from column 0 with no gaps.
			short diezRowNumber = (short)rowNumber++;
			HSSFRow tempRow = sheet.createRow(diezRowNumber);
			HSSFCellStyle cs = wb.createCellStyle();
			cs.setBorderTop(HSSFCellStyle.BORDER_THIN);
			cs.setBorderRight(HSSFCellStyle.BORDER_THIN);
			cs.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			cs.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			// The grey fill takes its final colour from the palette slot that is reassigned after
			// the data rows.
			cs.setFillForegroundColor(HSSFColor.GREY_40_PERCENT.index);
			cs.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			cs.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			HSSFFont font = wb.createFont();
			font.setBoldweight((short)800);
			cs.setFont(font);
			for (ReportColumn rColumn : (Vector<ReportColumn>) engine.getReportColumns()) {
				if (!rColumn.isHidden && rColumn.printableCSV) {
					HSSFCell cell = tempRow.createCell((short)currentColumn++);
					cell.setEncoding(HSSFCell.ENCODING_UTF_16);
					cell.setCellValue(StringUtils.computeFromHtmlToTextString(rColumn.getDisplayName()));
					cell.setCellStyle(cs);
				}
			}
		}
		// create a new default style
		HSSFCellStyle defaultStyle = wb.createCellStyle();
		defaultStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		defaultStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		defaultStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		defaultStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

		// create a new style for date columns
		HSSFCellStyle dateStyle = wb.createCellStyle();
		// Being static, the date format is resolved from the translation key only once, with
		// dd/MM/yyyy as fallback; later exports reuse it whatever their locale.
		if (ReportEngine.dateFormat == null) {
			ReportEngine.dateFormat = (String)KeyUtils.parseKeySafe("common.formatting.dateFormat", engine.getTranslator(), engine.getLocale(), "dd/MM/yyyy");
		}
		// The date pattern is registered as a custom workbook format, whereas the number style
		// below looks its pattern up among HSSF built-in formats.
		dateStyle.setDataFormat(wb.createDataFormat().getFormat(ReportEngine.dateFormat));
		new SimpleDateFormat(ReportEngine.dateFormat);
		dateStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		dateStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		dateStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		dateStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		// create a new style for text columns
		HSSFCellStyle textStyle = wb.createCellStyle();
		textStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		textStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		textStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		textStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

		// need to set number format and borders
		HSSFCellStyle numberStyle = wb.createCellStyle();
		if (ReportEngine.numberFormat == null) {
			ReportEngine.numberFormat = (String)KeyUtils.parseKeySafe("common.formatting.floatFormat.2", engine.getTranslator(), engine.getLocale(), "#,##0.00");
		}
		// getBuiltinFormat looks the pattern up by name among HSSF's built-in formats; the default
		// #,##0.00 is one of them.
		numberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(ReportEngine.numberFormat));
		numberStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		numberStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		numberStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		numberStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		numberStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

		// style with borders and a filled background for highlighted rows
		HSSFCellStyle highlightRowStyle = wb.createCellStyle();
		highlightRowStyle.setFillForegroundColor(HSSFColor.RED.index);
		highlightRowStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		highlightRowStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		highlightRowStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		highlightRowStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		highlightRowStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

		// display data rows
		Iterator genericPageIterator = genericPageList.iterator();
		Object genericObject = null;
		// Stops at the end of the list or at the export limit; with a limit of 1000 and 1500
		// fetched rows, exactly 1000 data rows are written.
		while (genericPageIterator.hasNext() && printedRows < ReportEngine.getExportCSVLimit()) {
			genericObject = genericPageIterator.next();

			// create a row for the actual data
			short dateRowNumber = (short)rowNumber++;
			HSSFRow dataRow = sheet.createRow(dateRowNumber);

			currentColumn = 0;
			StringBuffer rowData = new StringBuffer();

			try {
				for (ReportColumn rColumn : (Vector<ReportColumn>) engine.getReportColumns()) {
					if (!rColumn.isHidden && rColumn.printableCSV) {
						HSSFCell cell = dataRow.createCell((short)currentColumn++);
						cell.setEncoding(HSSFCell.ENCODING_UTF_16);
						// Formats the column value of the current record using the engine's
						// quantity, value, price and exchange-rate formats, translator and locale.
						String value = ReportColumn.getValue(genericObject, rColumn, null, engine.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine
								.getNumberTypePriceFormat(), engine.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale());
						// Column type codes choose the style: s is converted from HTML with the
						// default style, d gets the date style, n is marked numeric with the
						// number style, and t is marked string with the text style. Any other code
						// leaves the created cell without style or value.
						if (rColumn.colType.equalsIgnoreCase("s")) {
							cell.setCellStyle(defaultStyle);
							cell.setCellValue(StringUtils.computeFromHtmlToTextString(value));
						} else if (rColumn.colType.equalsIgnoreCase("d")) {
							cell.setCellStyle(dateStyle);
							cell.setCellValue(value);
						} else if (rColumn.colType.equalsIgnoreCase("n")) {
							cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
							cell.setCellStyle(numberStyle);
							cell.setCellValue(value);
						} else if (rColumn.colType.equalsIgnoreCase("t")) {
							cell.setCellType(HSSFCell.CELL_TYPE_STRING);
							cell.setCellStyle(textStyle);
							cell.setCellValue(value);
						}
					}
				}
				rowData.append("\n");
				printedRows++;
				// add all rowData into the results
				sbResults.append(rowData);
			} catch (Error er) {
				er.printStackTrace();
				return null;
			}
		}
		HSSFPalette palette = wb.getCustomPalette();
		// The header style (GREY_40_PERCENT) and the aggregate label style (GREY_25_PERCENT) use these
		// palette slots by index. Setting the colours after those styles exist still changes how
		// they look in the written file.
		palette.setColorAtIndex(HSSFColor.GREY_40_PERCENT.index, (byte)220, (byte)220, (byte)220);
		palette.setColorAtIndex(HSSFColor.GREY_25_PERCENT.index, (byte)240, (byte)240, (byte)240);

		// Aggregate rows need the same three conditions draw checked before fetching the aggregate
		// lists.
		if (engine.getDisplayAggregates() && !engine.getIsQueryError() && engine.getIsData()) {
			short diezRowNumber = (short)rowNumber++;
			HSSFRow dataRow = sheet.createRow(diezRowNumber);
			currentColumn = 0;
			// emptyCellExtent counts exported columns without an aggregate that come before the
			// first aggregate label. For exported columns A, B (no aggregate), C (aggregate) and
			// D, the label row reads "", "", label, "" and the extent is 2.
			boolean firstLabelAggregateDefined = false;
			int emptyCellExtent = 0;
			HSSFCellStyle defaultTitleStyle = wb.createCellStyle();
			defaultTitleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			defaultTitleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			defaultTitleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			defaultTitleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			defaultTitleStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			defaultTitleStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			defaultTitleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			HSSFFont font = wb.createFont();
			font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
			defaultTitleStyle.setFont(font);
			ReportColumn rColumn;
			// Only argument symbols of the parsed header template carry a report column; the
			// column order here follows the template rather than getReportColumns().
			for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate()) {
				if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
					rColumn = ts.reportColumn;
					if (!rColumn.isHidden && rColumn.printableCSV) {
						HSSFCell cell = dataRow.createCell((short)currentColumn++);
						cell.setEncoding(HSSFCell.ENCODING_UTF_16);
						cell.setCellStyle(defaultTitleStyle);
						if (rColumn.aggregateDisplay) {
							cell.setCellValue(StringUtils.computeFromHtmlToTextString(rColumn.aggregateLabel));
							firstLabelAggregateDefined = true;
						} else {
							cell.setCellValue("");
							if (!firstLabelAggregateDefined) {
								emptyCellExtent++;
							}
						}
					}
				}
			}
			ReportColumn rColumn2;
			Region mergedRegion;
			String filterText = null;
			short columnCounter = 0;
			currentColumn = 0;
			// The filter count is read again rather than taken from draw. Any positive value adds
			// a filtered-aggregate row before the totals row.
			int filters = engine.getLastFiltersNumber();
			// The filtered values are written only when filters are active; the totals follow
			// always.
			if (filters > 0) {
				// display the number of filtered records before the aggregate
				// values
				// first the header
				filterText = (String)KeyUtils.parseKeySafe("reportEngine.filterAggregate", engine.getTranslator(), engine.getLocale(), "Filtered records:");
				diezRowNumber = (short)rowNumber++;
				dataRow = sheet.createRow(diezRowNumber);
				Iterator aggregateIterator = filteredAggregateList.iterator();

				// filtered aggregate values are written only if their query succeeded
				if (!engine.getIsAggregateFilteredQueryError()) {
					if (aggregateIterator.hasNext()) {
						Object filteredAggregatesMap = aggregateIterator.next();
						// isFirst counts every argument symbol, hidden ones included, so the merge
						// branch fires only when the very first argument column is exported and
						// has no aggregate.
						int isFirst = 0;
						for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate()) {
							if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
								isFirst++;
								rColumn2 = ts.reportColumn;
								if (!rColumn2.isHidden && rColumn2.printableCSV) {
									HSSFCell cell = dataRow.createCell((short)currentColumn++);
									cell.setEncoding(HSSFCell.ENCODING_UTF_16);
									cell.setCellStyle(numberStyle);
									if (rColumn2.aggregateDisplay) {
										cell.setCellValue(StringUtils.computeFromHtmlToTextString(ReportColumn.getAggregateValue(filteredAggregatesMap, rColumn2, engine
												.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine
												.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale())));
									} else if (isFirst == 1 && emptyCellExtent > 0) {
										// The merge starts at the cell just created and spans
										// emptyCellExtent columns; with the first cell at column 0
										// and an extent of 2, it covers columns 0 to 1 and carries
										// the "Filtered records:" label.
										mergedRegion = new Region(rowNumber - 1, (short)(currentColumn - 1), rowNumber - 1, (short)(currentColumn - 2
												+ emptyCellExtent));
										sheet.addMergedRegion(mergedRegion);
										cell.setCellValue(StringUtils.computeFromHtmlToTextString(filterText));
									} else {
										// Later non-aggregate cells get an empty value only once
										// columnCounter exceeds emptyCellExtent - 1. With an
										// extent of 2, column 1 (counter 1) keeps no value inside
										// the merged span, while a later column with counter 2
										// gets "".
										columnCounter++;
										if (columnCounter > emptyCellExtent - 1) {
											cell.setCellValue("");
										}
									}
								}
							}
						}
					}
				}
			}
				// The totals row is always written in the aggregate block, after the filtered row
				// when there is one.
				short nouaLinie = (short)rowNumber++;
				dataRow = sheet.createRow(nouaLinie);

				currentColumn = 0;
				// columnCounter is reset so that the totals row counts its non-aggregate cells
				// from zero again.
				columnCounter = 0;
				if (!engine.getIsAggregateQueryError()) {
					Iterator aggregateIterator = aggregateList.iterator();
					if (aggregateIterator.hasNext()) {
						Object aggregatesMap = aggregateIterator.next();
						int isFirst = 0;
						for (TemplateSymbol ts : (Vector<TemplateSymbol>) engine.getParsedHeaderTemplate()) {
							if (ts.symbolType == TemplateSymbol.TYPE_ARGUMENT) {
								isFirst++;
								rColumn2 = ts.reportColumn;
								if (!rColumn2.isHidden && rColumn2.printableCSV) {
									HSSFCell cell = dataRow.createCell((short)currentColumn++);
									cell.setEncoding(HSSFCell.ENCODING_UTF_16);
									cell.setCellStyle(numberStyle);
									if (rColumn2.aggregateDisplay) {
										cell.setCellValue(StringUtils.computeFromHtmlToTextString(ReportColumn.getAggregateValue(aggregatesMap, rColumn2, engine
												.getNumberTypeQuantityFormat(), engine.getNumberTypeValueFormat(), engine.getNumberTypePriceFormat(), engine
												.getNumberTypeExchangeRateFormat(), engine.getTranslator(), engine.getLocale())));
									} else if (isFirst == 1 && emptyCellExtent > 0) {
										// Same merge as in the filtered row, but no label text is
										// written into the merged span here.
										mergedRegion = new Region(rowNumber - 1, (short)(currentColumn - 1), rowNumber - 1, (short)(currentColumn - 2
												+ emptyCellExtent));
										sheet.addMergedRegion(mergedRegion);
									} else {
										columnCounter++;
										if (columnCounter > emptyCellExtent - 1) {
											cell.setCellValue("");
										}
									}
								}
							}
						}
					}
				} else {
					// When the aggregate query failed, one cell merged across
					// getReportColumns().size() columns, hidden ones included, shows the
					// translated "Invalid query" message.
					mergedRegion = new Region(rowNumber - 1, (short)currentColumn, rowNumber - 1, (short)(currentColumn - 1 + engine.getReportColumns().size()));
					sheet.addMergedRegion(mergedRegion);
					HSSFCell cell = dataRow.createCell((short)currentColumn++);
					cell.setEncoding(HSSFCell.ENCODING_UTF_16);
					cell.setCellStyle(defaultStyle);
					cell.setCellValue(KeyUtils.parseKeySafe("reportEngine.invalidCommand", engine.getTranslator(), engine.getLocale(), "Invalid query").toString());
				}
		}
		// The whole workbook is serialized into memory; callers read the bytes from the returned
		// ByteArrayOutputStream.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		wb.write(bout);
		return bout;
	}
}
