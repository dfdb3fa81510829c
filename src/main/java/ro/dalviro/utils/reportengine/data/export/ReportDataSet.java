package ro.dalviro.utils.reportengine.data.export;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.utils.pdf.ColumnWeightComparator;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * This class is a generic data set.
 *
 */
public class ReportDataSet
{
	public long							totalCount			= 0;						// total count of records pt query-ul actual
	public String						reportTitle			= "";						// title of report
	public ExportColumn[]				dataSet				= null;						// data set-ul cand avem setate coloanele
	public long							length				= 0;						// lungimea data set-ului cu date
	public boolean						printLandscape		= true;						// orientarea la printare
	public String						printPageSize		= "A4";						// dimensiunea hartiei pt printare
	// informatii despre columns weights
	private int							lineWidth			= 2;						// linia de separare a coloanelor (pixeli)
	// acestea sunt setate din config
	private String						pdfExportRule;
	/**
	 * Upper bound on how many string columns a resize may touch.
	 */
	private int							pdfExportRuleResizeColumns;
	// bufer de date
	private StringBuffer				tmpBuffer;

	/**
	 * columns, names and columnsDefs are parallel by index; names and columnsDefs need at least as
	 * many entries as columns. A null or empty columns leaves dataSet null.
	 */
	public ReportDataSet(long totalCount, String reportTitle, String pdfExportRule, int pdfExportRuleResizeColumns,
            Vector columns, String[] names, ReportColumn[] columnsDefs)
	{
		// set initial total count value
		this.totalCount = totalCount;
		// set initial report title
		this.reportTitle = reportTitle;
		// set initial columns
		if (columns != null && !columns.isEmpty()) {
			dataSet = new ExportColumn[columns.size()];
			for (int i=0;i<columns.size();i++) {
				dataSet[i] = (ExportColumn)columns.get(i);
				// set the type
				dataSet[i].type = names[i];
				dataSet[i].reportColumn = columnsDefs[i];
			}
		}
		// setam regula de printare si numarul de coloane reziabile
		this.pdfExportRule = pdfExportRule;
		this.pdfExportRuleResizeColumns = pdfExportRuleResizeColumns;
	}

	/**
	 * Adds the aggregate row: the query's value, as HTML and XLS show it, under every
	 * aggregateDisplay column, and an empty cell under the others.
	 */
	public void addAggregateRows(List aggregates, String quantityFormat, String valueFormat, String priceFormat,
			String exchangeRateFormat, ITranslator translator, Locale locale) throws SQLException {
		for (Iterator it = aggregates.iterator(); it.hasNext();) {
			Object row = it.next();
			for (int i = 0; i < dataSet.length; i++) {
				dataSet[i].addValue(dataSet[i].reportColumn.aggregateDisplay ? ReportColumn.getAggregateValue(row,
						dataSet[i].reportColumn, quantityFormat, valueFormat, priceFormat, exchangeRateFormat,
						translator, locale) : "");
			}
			length++;
		}
	}

	/**
	 * Adds a row in array
	 *
	 * @param pageData List of data rows
	 * @param defaultDateFormat
	 * @param defaultNumberFormat
	 * @param defaultTimeFormat
	 * @param defaultTextFormat
	 * @param translator
	 * @param locale
	 */
	public void addRows(List pageData,
						String defaultDateFormat, String defaultNumberFormat, String defaultTimeFormat, String defaultTextFormat,
						ITranslator translator, Locale locale) throws UTLSystemException
	{
		// dataSet must be set before this is called. Each row adds exactly one value to every
		// column, so all columns keep the same length as the length field.
		Iterator it = pageData.iterator();
		while( it.hasNext()){
			Object row = it.next();
			// walk over all columns
			for (int i = 0; i < dataSet.length; i++)
			{
				dataSet[i].addValue(ReportColumn.getValue(row, dataSet[i].reportColumn,
						null,
						defaultDateFormat, defaultNumberFormat, defaultTimeFormat, defaultTextFormat,
						translator, locale));
			}
			length++;
		}
	}

	/**
	 * Calculates the minimum widths for all columns based on columns values.
	 *
	 */
	public void estimateColumnsWeights(Graphics g, FontMetrics fm)
	{
		if ((dataSet == null) || (dataSet.length < 1))
		{
			return;
		}
		// walk over all columns
		for (int i = 0; i < dataSet.length; i++)
		{
			// Has to run before estimateColumnsWidhts, which reads the weights, the longest words
			// and the no-data flags.
			dataSet[i].computeMinWidthAndWeight(g, fm);
		}
	}

	/**
	 * Allocates the widths for all columns and increases the size (dispersion) of
	 * columns which are smaller than the width specified in templates level.
	 *
	 */
	public void estimateColumnsWidhts(float pageWidth, int pageCount, FontMetrics fm)
	{
		if ((dataSet == null) || (dataSet.length < 1))
		{
			return;
		}
		boolean[] boolWidths = new boolean[dataSet.length];
		float totalAllocatedWidth = 0;
		// per page area allocated
		// constanta sau alocată pt toate coloanele (?)
		int totalMaxWidths = 0;
		// this is told off the total page width
		int totalExceptGreedyWidths = 0;
		// totalExceptGreedyWidths is still 0 here. Example: page 800, 5 columns, lineWidth 2 gives
		// 800 - 7*5 = 765.
		float visWidth = pageWidth - (lineWidth + 5) * dataSet.length - totalExceptGreedyWidths;
		List allColumns = new ArrayList();
		List noDataColumns = new ArrayList();
		List noWrapColumns = new ArrayList();
		List stringColumns = new ArrayList();
		List timeColumns = new ArrayList();
		List dateColumns = new ArrayList();
		List numbersColumns = new ArrayList();
		for (int i = 0; i < dataSet.length; i++)
		{
			boolWidths[i] = true;
			String type = dataSet[i].reportColumn.colType;
			// coloanele noWrap sau dateTime au formatarile specifice
			if (dataSet[i].getNoWrap() || ("d".equalsIgnoreCase(type) || "n".equalsIgnoreCase(type) || "t".equalsIgnoreCase(type)))
			{
				boolWidths[i] = false;
				int mlen = dataSet[i].getMaxLenght(fm);
				if(pdfExportRule.equals("Automatic")){
					dataSet[i].setWidth(mlen > ExportColumn.MIN_WIDTH ? mlen : (int)ExportColumn.MIN_WIDTH);
				}
				// only for biggest word rules
				else if(pdfExportRule.startsWith("BiggestWord")){
					dataSet[i].setWidth(dataSet[i].getMinLength() > ExportColumn.MIN_WIDTH ? dataSet[i].getMinLength() : (int)ExportColumn.MIN_WIDTH);
				}
			}
			// A width of 0 or more, whether from the template or set just above, makes the column
			// fixed.
			if (dataSet[i].getWidth() >= 0)
			{
				boolWidths[i] = false;
				totalExceptGreedyWidths += dataSet[i].getWidth();
			}
			else
			{
				// Only unfixed columns wider than MIN_WIDTH add to totalMaxWidths, the divisor for
				// the proportional widths.
				int mlen = dataSet[i].getMaxLenght(fm);
				if (mlen > ExportColumn.MIN_WIDTH)
				{
					totalMaxWidths += mlen;
				}
				else
				{
					totalExceptGreedyWidths += ExportColumn.MIN_WIDTH;
				}
			}
			// No-data columns go into a single list before the type and noWrap tests. noWrap
			// columns never enter a type list, so disperse only resizes them when they have no
			// data.
			if (dataSet[i].getHasNoData())
			{
				noDataColumns.add(dataSet[i]);
			}
			else if (!dataSet[i].getNoWrap())
			{
				// route wrapabel string data
				if ("s".equals(type))
				{
					stringColumns.add(dataSet[i]);
				}
				else if ("t".equals(type))
				{
					timeColumns.add(dataSet[i]);
				}
				else if ("d".equals(type))
				{
					dateColumns.add(dataSet[i]);
				}
				else if ("n".equals(type))
				{
					numbersColumns.add(dataSet[i]);
				}
			}
			else
			{
				noWrapColumns.add(dataSet[i]);
			}
			allColumns.add(dataSet[i]);
		}
		//**************
		// Proportional shrink
		float[]  proportionalWidth = new float[dataSet.length];
		for (int i = 0; i < dataSet.length; i++)
		{
			int mlen = dataSet[i].getMaxLenght(fm);
			// Example: visWidth 765, mlen 200, totalMaxWidths 500 gives 306.
			// With no unfixed column wider than MIN_WIDTH there is nothing to share by, and each
			// column gets an equal part.
			proportionalWidth[i] = totalMaxWidths > 0 ? (visWidth * mlen) / totalMaxWidths : visWidth / dataSet.length;
			// Fixed columns keep their width. Wide columns get the proportional width (Automatic)
			// or the longest word (BiggestWord), plus 5 px; all others get MIN_WIDTH.
			if (!boolWidths[i])
			{
				dataSet[i].alocatedWidth = dataSet[i].getWidth();
				totalAllocatedWidth += dataSet[i].alocatedWidth;
			}
			else if (((mlen > ExportColumn.MIN_WIDTH)&&(pdfExportRule.equals("Automatic"))) || ((dataSet[i].getMinLength() > ExportColumn.MIN_WIDTH)&&(pdfExportRule.startsWith("BiggestWord"))))
			{
				// daca e vorba de regula automatica intram doar Aici
				if(pdfExportRule.equals("Automatic")){
					// the column's share, by content width, of the space the fixed columns leave
					dataSet[i].alocatedWidth = ((visWidth - totalExceptGreedyWidths) * mlen) / totalMaxWidths + 5;
					totalAllocatedWidth += dataSet[i].alocatedWidth;
				}
				else if((pdfExportRule.startsWith("BiggestWord"))){
					dataSet[i].alocatedWidth = dataSet[i].getMinLength() + 5;
					totalAllocatedWidth += dataSet[i].alocatedWidth;
				}

			}
			else
			{
				dataSet[i].alocatedWidth = ExportColumn.MIN_WIDTH;
				totalAllocatedWidth += dataSet[i].alocatedWidth;
			}
		}
		// in functie de valoarea reala a culmoanei ajungem aici
		if(pdfExportRule.startsWith("BiggestWord")){
			// Overflow shrinks the columns and spare space widens them; an exact fit changes
			// nothing.
			if(totalAllocatedWidth > visWidth)
				resizeColumnsDifference(allColumns, noDataColumns, stringColumns, timeColumns, dateColumns, numbersColumns,
                        totalAllocatedWidth - visWidth, visWidth, proportionalWidth, false);
			else if(totalAllocatedWidth < visWidth)
				resizeColumnsDifference(allColumns, noDataColumns, stringColumns, timeColumns, dateColumns, numbersColumns,
                        visWidth - totalAllocatedWidth, visWidth, proportionalWidth, true);
		}
	}

	/**
	 * Resize column supportind many "columnsFit" level.
	 *
	 * @param allColumns
	 * @param noDataColumns
	 * @param stringColumns
	 * @param timeColumns
	 * @param dateColumns
	 * @param numbersColumns
	 * @param difference
	 * @param visWidth
	 * @param allocatedWidth
	 * @param increase pt marire
	 */
	private void resizeColumnsDifference(List allColumns, List noDataColumns, List stringColumns, List timeColumns, List dateColumns, List numbersColumns, float difference,
            float visWidth, float[] allocatedWidth, boolean increase){
		// Every list is ordered by ColumnWeightComparator; BiggestWordMinWeight then reverses that
		// order.
		ColumnWeightComparator  columnComparator = new ColumnWeightComparator();
		float currentDifference = difference;
		// get how many columns we can resize
		int maxResizableColumns = pdfExportRuleResizeColumns <= stringColumns.size() ? pdfExportRuleResizeColumns : stringColumns.size();
		// sort them to get biggest and smallest wdith columns
		Collections.sort(allColumns, columnComparator);
		Collections.sort(noDataColumns, columnComparator);
		Collections.sort(stringColumns, columnComparator);
		Collections.sort(timeColumns, columnComparator);
		Collections.sort(dateColumns, columnComparator);
		Collections.sort(numbersColumns, columnComparator);
		// compara regulile de sortare si inversam pozitiile daca e vorba de regula de pondere minima
		if(pdfExportRule.equals("BiggestWordMinWeight")){
			Collections.reverse(allColumns);
			Collections.reverse(noDataColumns);
			Collections.reverse(stringColumns);
			Collections.reverse(timeColumns);
			Collections.reverse(dateColumns);
			Collections.reverse(numbersColumns);
		}
		else if(pdfExportRule.equals("BiggestWordMaxWeight")){
		}
		// marim coloanele (rebalansare)
		if(increase){
			// All spare width goes to one group only: the first non-empty group in the order
			// string, number, date, time.
			tmpBuffer = new StringBuffer();
			if(stringColumns.size() > 0)
				disperse(stringColumns, allColumns, 0, maxResizableColumns, currentDifference, visWidth, true);
			else if(numbersColumns.size() > 0)
				disperse(numbersColumns, allColumns, 0, numbersColumns.size(), currentDifference, visWidth, true);
			else if(dateColumns.size() > 0)
				disperse(dateColumns, allColumns, 0, dateColumns.size(), currentDifference, visWidth, true);
			else if(timeColumns.size() > 0)
				disperse(timeColumns, allColumns, 0, timeColumns.size(), currentDifference, visWidth, true);
			Log.getInstance().log(Log.FINE, tmpBuffer.toString());
		}
		// indiferent de coloanele suparsize o sa le micsoram conform noii reguli
		else{
			tmpBuffer = new StringBuffer();
			// trebuie sa calc pe baza diferentelor intre lungimile coloanelor
			// go on and start disersing if dues an disperse smaller required differnece
			if(noDataColumns.size()>0)
				currentDifference = disperse(noDataColumns, allColumns, 0, noDataColumns.size(), currentDifference, visWidth, false);
			if(stringColumns.size()>0 && currentDifference > 0)
				currentDifference = disperse(stringColumns, allColumns, 0, maxResizableColumns, currentDifference, visWidth, false);
			if(timeColumns.size()>0 && currentDifference > 0)
				currentDifference = disperse(timeColumns, allColumns, 0, timeColumns.size(), currentDifference, visWidth, false);
			if(dateColumns.size()>0 && currentDifference > 0)
				currentDifference = disperse(dateColumns, allColumns, 0, dateColumns.size(), currentDifference, visWidth, false);
			if(numbersColumns.size()>0 && currentDifference > 0)
				currentDifference = disperse(numbersColumns, allColumns, 0, numbersColumns.size(), currentDifference, visWidth, false);
			// If the table still does not fit, every column, fixed ones included, is reset to its
			// proportional width.
			if(currentDifference > 0){
				Log.getInstance().log(Log.FINE, "\nColoanele nu au incaput! Mai lipsesc " + currentDifference + "px." + "\n");
				// resize columns back to the proportional widths
				for(int i=0;i<dataSet.length;i++){
					dataSet[i].alocatedWidth = allocatedWidth[i];
				}
			}
			Log.getInstance().log(Log.FINE, tmpBuffer.toString());
		}

	}

	/**
	 * Disperse difference to columns of a type (proportional with columns "weight") or compress the difference if columns are enough large.
	 * If compression exceed the bottom limit (column minimum width) use fit logic.
	 *
	 * @param columns
	 * @param allColumns
	 * @param start
	 * @param length
	 * @param difference
	 * @param visWidth
	 * @param increase
	 * @return remainder compression if remainder != 0
	 */
	private float disperse(List columns, List allColumns, int start, int length, float difference, float visWidth, boolean increase){
		// nothing to be resized
		if(columns.size() == 0)
			return difference;
		// Each column's share is weight / totalScore. Example: difference 60 with weights 10 and
		// 20 gives 20 and 40.
		long totalScore = 0;
		ExportColumn column;
		float proportion;
		float remainder = 0;
		// calculate the score of columns
		for(int i = start;i<start + length;i++){
			column = (ExportColumn)columns.get(i);
			totalScore += column.getWeight();
		}
		// print the explanations to console
		explainDisperse(columns, start, length, difference, increase, totalScore);
		// disperse the differences
		for(int i = start;i<start + length;i++){
			column = (ExportColumn)columns.get(i);
			proportion = (float)column.getWeight()/(float)totalScore;
			if(increase){
				column.alocatedWidth += difference * proportion;
				tmpBuffer.append("se mareste la ").append(column.displayName).append(" cu ").append(difference * proportion).append("\n");
			}
			else{
				// give a change to the previous fit (?)
				if (column.alocatedWidth - (difference + remainder) * proportion >= ExportColumn.MIN_WIDTH){
					column.alocatedWidth -= (difference + remainder) * proportion;
					tmpBuffer.append("se micsoreaza la ").append(column.displayName).append(" cu ").append((difference + remainder) * proportion).append("\n");
				}
				else{
					// Example: width 30 with a share of 25 is held at 20, and remainder grows by
					// 20 - 30 + 25 = 15.
					remainder += ExportColumn.MIN_WIDTH - column.alocatedWidth + (difference + remainder) * proportion;
					column.alocatedWidth = ExportColumn.MIN_WIDTH;
					tmpBuffer.append("se micsoreaza la ").append(column.displayName).append(" cu MIN_WIDTH ").append(ExportColumn.MIN_WIDTH).append("\n");
				}
				// echilibram table in caz de supradimensionare
				float newWidth = getTotalExportColumnsWidth(allColumns);
				if(newWidth < visWidth){
					column.alocatedWidth += visWidth - newWidth;
					tmpBuffer.append("s-a compensat la ").append(column.displayName).append(" cu ").append(visWidth - newWidth).append("\n");
					return 0;
				}
			}
		}
		// The caller passes a non-zero result on as the difference for the next group.
		return remainder;
	}

	/**
	 * Logs the widths and weights before they change.
	 */
	private static void explainDisperse(List columns, int start, int length, float difference, boolean increase, long totalScore){
		ExportColumn column;
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n");
		buffer.append(increase ? "[Largire" : "[Micsorare");
		buffer.append(" cu ").append(difference).append("px] => Se incearca dispersarea coloanelor (g: ").append(totalScore).append(")\n");
		for(int i = start;i < start + length;i++){
			column = (ExportColumn)columns.get(i);
			buffer.append("\t").append(column.displayName).append(":\t").append(column.alocatedWidth).append("px (g: ");
			buffer.append(column.getWeight()).append(")\n");
		}
		Log.getInstance().log(Log.FINE,buffer.toString());
	}

	/**
	 * Gets the total widths of all column from the given ExportColumns.
	 *
	 * @param allColumns
	 * @return float
	 */
	private float getTotalExportColumnsWidth(List allColumns){
		float widthSum = 0;
		for(int j=0;j<allColumns.size();j++){
			widthSum += ((ExportColumn)allColumns.get(j)).alocatedWidth;
		}
		return widthSum;
	}

	/**
	 * Resize the ExportColumn to the given value (overwrite the value).
	 *
	 * @param column
	 * @param newWidth
	 */
	private void resizeColumn(ExportColumn column, float newWidth){
		column.alocatedWidth = newWidth;
	}

	/**
	 * Resize the ExportColumn to the given delta (increase or decrease).
	 *
	 * @param column
	 * @param delta
	 * @param increase
	 */
	private void resizeColumn(ExportColumn column, float delta, boolean increase){
		if(increase)
			column.alocatedWidth += delta;
		else
			column.alocatedWidth -= delta;
	}

	public int[] getColumnsWidthsPercents()
	{
		if ((dataSet == null) || (dataSet.length < 1))
		{
			return null;
		}
		int[] retval = new int[dataSet.length];
		for (int i = 0; i < dataSet.length; i++)
		{
			retval[i] = dataSet[i].alocatedWidthPercent;
		}
		return retval;
	}

	public float[] getColumnsWidths()
	{
		if ((dataSet == null) || (dataSet.length < 1))
		{
			return null;
		}
		float[] retval = new float[dataSet.length];
		for (int i = 0; i < dataSet.length; i++)
		{
			// Truncated, then 1 added. Example: 57.8 becomes 58.
			retval[i] = (int) dataSet[i].alocatedWidth + 1;
		}
		return retval;
	}

	/**
	 * Returns the default date format of application.
	 *
	 */
	private String getDefaultDateFormat(ITranslator translator, Locale locale)
	{
		return (String) KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, locale, "dd/MM/yyyy");
	}

	/**
	 * Returns the default float format of application.
	 *
	 */
	private String getDefaultNumberFormat(ITranslator translator, Locale locale)
	{
		return (String) KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, locale, "#,##0.00");
	}

}
