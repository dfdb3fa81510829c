/*
 * Holds a report's columns with their formatted cell values and fits those columns into a page
 * width for PDF output. The constructor binds each heading column to its result-set index, SQL
 * type and report column. addRows then walks a ResultSet, turns each cell into formatted bytes,
 * appends them to that cell's column and counts rows in length. For layout, estimateColumnsWeights
 * has each column measure itself, and estimateColumnsWidhts turns those measures into
 * alocatedWidth values under the chosen rule, shrinking or growing them through
 * resizeColumnsDifference and disperse. getColumnsWidths then reads the widths back; the layout
 * methods share the columns' alocatedWidth fields and the tmpBuffer log.
 */
package ro.dalviro.utils.reportengine.db.export;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.utils.Interpreters;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.db.utils.pdf.ColumnWeightComparator;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.type.DateFormatManager;
import ro.dalviro.utils.type.NumberFormatManager;

public class ReportDataSet {
	public long totalCount = 0;
	public String reportTitle = "";
	/**
	 * One entry per heading column, in heading order; it stays null when the constructor gets no
	 * headings, and the layout methods and width getters then return early.
	 */
	public ExportColumn[] dataSet = null;

	/* Numarul de inregistrari per coloana */
	public long length = 0;

	/* Orientarea implicita */
	public boolean printLandscape = true;

	/* Tipul hartiei */
	public String printPageSize = "A4";

	/**
	 * Per-column border allowance; together with 5 pixels of padding it is taken off the page
	 * width once for each column in estimateColumnsWidhts.
	 */
	private int lineWidth = 2;

	/* Modul de redimensionare a coloanelor */
	private String pdfExportRule;

	/**
	 * Read only in resizeColumnsDifference, where it is capped at the number of "s" columns.
	 */
	private int pdfExportRuleResizeColumns;

	/* Un buffer pentru jurnalizarea redimensionarilor */
	private StringBuffer tmpBuffer;

	/**
	 * <p>
	 * Constructor
	 * </p>
	 *
	 * @param index
	 *            - array de intregi
	 * @param types
	 *            - array de intregi
	 * @param heading
	 *            - vector de coloane (ExportColumn)
	 */
	public ReportDataSet(long totalCount, String reportTitle, String pdfExportRule, int pdfExportRuleResizeColumns,
			Vector heading, int index[], int types[], ReportColumn[] reportColumns) {
		this.totalCount = totalCount;
		this.reportTitle = reportTitle;
		// Precondition: index, types and reportColumns each have at least heading.size() entries,
		// matched by position, and every heading element is an ExportColumn; those objects are
		// changed in place, not copied.
		if (heading != null && !heading.isEmpty()) {
			dataSet = new ExportColumn[heading.size()];
			/* Fiecarei pozitii din vector ii aloca o inregistrare */
			for (int i = 0; i < heading.size(); i++) {
				dataSet[i] = (ExportColumn)heading.get(i);
				dataSet[i].index = index[i];
				dataSet[i].type = types[i];
				dataSet[i].reportColumn = reportColumns[i];
			}
		}
		this.pdfExportRule = pdfExportRule;
		this.pdfExportRuleResizeColumns = pdfExportRuleResizeColumns;
	}

	/**
	 * <p>
	 * Functie pentru adaugarea inregistrarilor la data set
	 * </p>
	 *
	 * @param resultSet
	 *            - obiect de tip ResultSet
	 * @throws java.sql.SQLException
	 */
	public void addRows(ResultSet resultSet, String quantityFormat, String valueFormat, String priceFormat,
			String rateFormat, ITranslator translator, Locale locale) throws SQLException {
		// Each row adds exactly one value to every column, so every column holds length values; a
		// cell is formatted with its column's own format plus the shared quantity, value, price
		// and rate patterns.
		while (resultSet.next()) {
			for (int i = 0; i < dataSet.length; i++) {
				dataSet[i].addValue(getDBColumnValueBytes(resultSet, dataSet[i].type, dataSet[i].index, dataSet[i].format,
						dataSet[i].reportColumn, quantityFormat, valueFormat, priceFormat, rateFormat, translator, locale));
			}
			length++;
		}
	}

	/**
	 * <p>
	 * Calculeaza latimea minima si ponderea fiecarei coloane.
	 * </p>
	 */
	public void estimateColumnsWeights(Graphics g, FontMetrics fm) {
		/* Daca avem date pe pdf */
		if (dataSet == null || dataSet.length < 1) {
			return;
		}
		// Each column measures itself with the given graphics and font metrics; the width pass
		// later reads getMinLength and getWeight from these columns.
		for (int i = 0; i < dataSet.length; i++) {
			dataSet[i].computeMinWidthAndWeight(g, fm);
		}
	}

	/**
	 * Gives every column an alocatedWidth in pixels. Under "Automatic", flexible columns share
	 * what the fixed ones leave, in proportion to their content width. Under rules starting with
	 * "BiggestWord", each column first gets its longest word plus padding, and the total is then
	 * shrunk or grown to fill the available width exactly.
	 */
	public void estimateColumnsWidhts(float documentWithInPixels, int borderWidth, FontMetrics metrics) {
		/* Daca avem date pe pdf */
		if (dataSet == null || dataSet.length < 1) {
			return;
		}
		float relativeWidths[] = new float[dataSet.length]; // vectorul lungimilor relative ale tuturor coloanelor
		boolean computeDefaultWidths[] = new boolean[dataSet.length]; // coloanele a caror latime nu este fixata
		float leftOverWidths = 0f;
		int baseWidth = 0;
		int increment = 0;
		// increment is still 0 here, so this is the page width less (lineWidth + 5) per column:
		// 800px and 10 columns leave 800 - 7*10 = 730px.
		float leftToAloc_FirstTime = documentWithInPixels - (lineWidth + 5) * dataSet.length - increment;
		List allExpColumns = new ArrayList();
		List intValColumns = new ArrayList();
		List nowrapValColumns = new ArrayList();
		List wrapValColumns = new ArrayList();
		List timeValColumns = new ArrayList();
		List dataValColumns = new ArrayList();
		List normalValColumns = new ArrayList();

		for (int i = 0; i < dataSet.length; i++) {
			computeDefaultWidths[i] = true;
			String valoareTipDataPrintare = dataSet[i].reportColumn.colType;
			// No-wrap columns and "d", "n" and "t" columns get a fixed width: the widest content
			// under Automatic or the longest word under BiggestWord rules, never below MIN_WIDTH;
			// under any other rule the width check below decides.
			if (dataSet[i].getNoWrap()
					|| "d".equalsIgnoreCase(valoareTipDataPrintare)
					|| "n".equalsIgnoreCase(valoareTipDataPrintare)
					|| "t".equalsIgnoreCase(valoareTipDataPrintare)
			) {
				computeDefaultWidths[i] = false;
				int tmpWidth = dataSet[i].getMaxLenght(metrics);
	     		if (pdfExportRule.equals("Automatic")) {
	     			dataSet[i].setWidth((tmpWidth > ExportColumn.MIN_WIDTH ? tmpWidth : (int)ExportColumn.MIN_WIDTH));
				} else if (pdfExportRule.startsWith("BiggestWord")) {
					dataSet[i].setWidth((dataSet[i].getMinLength() > ExportColumn.MIN_WIDTH ? dataSet[i].getMinLength()
							: (int)ExportColumn.MIN_WIDTH));
				}
			} // end if - no-wrap cells

			// A non-negative width marks the column fixed and adds it to increment; a flexible
			// column adds its content width to baseWidth, or MIN_WIDTH to increment when it is
			// narrower, since it will then get exactly MIN_WIDTH.
			if (dataSet[i].getWidth() >= 0) {
				computeDefaultWidths[i] = false;
				increment += dataSet[i].getWidth();
			} else {
				int tmp = dataSet[i].getMaxLenght(metrics);
				if (tmp > ExportColumn.MIN_WIDTH) {
					baseWidth += tmp;
				} else {
					increment += ExportColumn.MIN_WIDTH;
				}
			}

			// Buckets for the resize step. The type tests here are case-sensitive, unlike those
			// above, so an upper-case type falls into no bucket and stays only in allExpColumns;
			// no-wrap columns go only to nowrapValColumns, which resizeColumnsDifference does not
			// receive.
			if (dataSet[i].getHasNoData()) {
				intValColumns.add(dataSet[i]);
			} else if (!dataSet[i].getNoWrap()) {
				if ("s".equals(valoareTipDataPrintare)) {
					wrapValColumns.add(dataSet[i]);
				} else if ("t".equals(valoareTipDataPrintare)) {
					timeValColumns.add(dataSet[i]);
				} else if ("d".equals(valoareTipDataPrintare)) {
					dataValColumns.add(dataSet[i]);
				} else if ("n".equals(valoareTipDataPrintare)) {
					normalValColumns.add(dataSet[i]);
				}
			} else {
				nowrapValColumns.add(dataSet[i]);
			}

			allExpColumns.add(dataSet[i]);
		} // end for - fiecare coloana

		float columnDocWidth = 0f;
		for (int i = 0; i < dataSet.length; i++) {
			columnDocWidth = dataSet[i].getMaxLenght(metrics);
			// This is the column's share of the available space by content width. Example: 730px
			// available, baseWidth 500 and content 100 give 146px.
			// With no flexible column wider than MIN_WIDTH each column gets an equal part.
			relativeWidths[i] = baseWidth > 0 ? (leftToAloc_FirstTime * columnDocWidth) / baseWidth : leftToAloc_FirstTime / dataSet.length;
			// Fixed columns keep their set width; flexible columns wider than MIN_WIDTH (by
			// content under Automatic, by longest word under BiggestWord) are sized from content,
			// and the rest get MIN_WIDTH. leftOverWidths totals all these allocations.
			if (!computeDefaultWidths[i]) {
				dataSet[i].alocatedWidth = dataSet[i].getWidth();
				leftOverWidths += dataSet[i].alocatedWidth;
			} else if ((columnDocWidth > ExportColumn.MIN_WIDTH && pdfExportRule.equals("Automatic"))
					|| (dataSet[i].getMinLength() > ExportColumn.MIN_WIDTH && pdfExportRule.startsWith("BiggestWord"))) {
				if (pdfExportRule.equals("Automatic")) {
					// The column's share, by content width, of the space the fixed columns
					// (increment) leave; the 5 pixels are padding on top.
					dataSet[i].alocatedWidth = ((leftToAloc_FirstTime - increment) * columnDocWidth) / baseWidth + 5;
					leftOverWidths += dataSet[i].alocatedWidth;
				} else if (pdfExportRule.startsWith("BiggestWord")) {
					// Longest word plus 5px padding; fitting the total to the page is left to the
					// resize step below.
					dataSet[i].alocatedWidth = dataSet[i].getMinLength() + 5;
					leftOverWidths += dataSet[i].alocatedWidth;
				}
			} else {
				dataSet[i].alocatedWidth = ExportColumn.MIN_WIDTH;
				leftOverWidths += dataSet[i].alocatedWidth;
			}
		} // end for - fiecare coloana (set)

		// Only BiggestWord rules are made to fill the space exactly. With 730px available, a total
		// of 790 is shrunk by 60 and a total of 700 is grown by 30.
		if (pdfExportRule.startsWith("BiggestWord")) {
			if (leftOverWidths > leftToAloc_FirstTime) { // Trebuie redusa latimea coloanelor
				resizeColumnsDifference(allExpColumns, intValColumns, wrapValColumns, timeValColumns, dataValColumns,
						normalValColumns, leftOverWidths - leftToAloc_FirstTime, leftToAloc_FirstTime, relativeWidths, false);
			} else if (leftOverWidths < leftToAloc_FirstTime) { // Trebuie sa marim latimea coloanelor
				resizeColumnsDifference(allExpColumns, intValColumns, wrapValColumns, timeValColumns, dataValColumns,
						normalValColumns, leftToAloc_FirstTime - leftOverWidths, leftToAloc_FirstTime, relativeWidths, true);
			}
		}
	}

	/**
	 * From estimateColumnsWidhts, wrapLongColumns receives the "s" columns, wrapShortColumns the
	 * "t" columns, timeColumns the "d" columns and dateColumns the "n" columns; intValColumns
	 * holds columns without data.
	 */
	private void resizeColumnsDifference(List allExpColumns, List intValColumns, List wrapLongColumns,
			List wrapShortColumns, List timeColumns, List dateColumns, float missingWidthPoints, float leftToAlocWidth,
			float[] columnWidts, boolean addUp) {
		int columnsToReduce = 0;
		ColumnWeightComparator c = new ColumnWeightComparator();
		float pointsLeft = missingWidthPoints;
		columnsToReduce = pdfExportRuleResizeColumns <= wrapLongColumns.size() ? pdfExportRuleResizeColumns
				: wrapLongColumns.size();
		// Sorting is in place. The order matters because shrinking stops at the first column that
		// brings the total under the available width, and columns clamped to MIN_WIDTH push their
		// remainder onto later ones.
		Collections.sort(allExpColumns, c);
		Collections.sort(intValColumns, c);
		Collections.sort(wrapLongColumns, c);
		Collections.sort(wrapShortColumns, c);
		Collections.sort(timeColumns, c);
		Collections.sort(dateColumns, c);

		// pentru BiggestWordMinWeight se inverseaza ordinea data de comparator
		if (pdfExportRule.equals("BiggestWordMinWeight")) {
			Collections.reverse(allExpColumns);
			Collections.reverse(intValColumns);
			Collections.reverse(wrapLongColumns);
			Collections.reverse(wrapShortColumns);
			Collections.reverse(timeColumns);
			Collections.reverse(dateColumns);
		} else if (pdfExportRule.equals("BiggestWordMaxWeight")) {
			// se pastreaza ordinea data de comparator
		}

		// Growing gives all extra width to one bucket only, the first non-empty of
		// wrapLongColumns, dateColumns, timeColumns and wrapShortColumns, split by weight.
		if (addUp) {
			tmpBuffer = new StringBuffer();
			if (wrapLongColumns.size() > 0) {
				disperse(wrapLongColumns, allExpColumns, 0, wrapLongColumns.size(), pointsLeft, leftToAlocWidth, true);
			} else if (dateColumns.size() > 0) {
				disperse(dateColumns, allExpColumns, 0, dateColumns.size(), pointsLeft, leftToAlocWidth, addUp);
			} else if (timeColumns.size() > 0) {
				disperse(timeColumns, allExpColumns, 0, timeColumns.size(), pointsLeft, leftToAlocWidth, addUp);
			} else if (wrapShortColumns.size() > 0) {
				disperse(wrapShortColumns, allExpColumns, 0, wrapShortColumns.size(), pointsLeft, leftToAlocWidth, addUp);
			}
			Log.getInstance().log(Log.FINE, tmpBuffer.toString());
		} else {
			tmpBuffer = new StringBuffer();
			// Shrinking goes through the buckets in turn; after the first, pointsLeft is only what
			// clamped columns could not give up, or 0 once disperse has compensated.
			if (intValColumns.size() > 0) {
				pointsLeft = disperse(intValColumns, allExpColumns, 0, intValColumns.size(), pointsLeft, leftToAlocWidth,
						addUp);
			}
			if (wrapLongColumns.size() > 0 && pointsLeft > 0) {
				pointsLeft = disperse(wrapLongColumns, allExpColumns, 0, wrapLongColumns.size(), pointsLeft, leftToAlocWidth,
						addUp);
			}
			if (wrapShortColumns.size() > 0 && pointsLeft > 0) {
				pointsLeft = disperse(wrapShortColumns, allExpColumns, 0, wrapShortColumns.size(), pointsLeft,
						leftToAlocWidth, addUp);
			}
			if (timeColumns.size() > 0 && pointsLeft > 0) {
				pointsLeft = disperse(timeColumns, allExpColumns, 0, timeColumns.size(), pointsLeft, leftToAlocWidth, addUp);
			}
			if (dateColumns.size() > 0 && pointsLeft > 0) {
				pointsLeft = disperse(dateColumns, allExpColumns, 0, dateColumns.size(), pointsLeft, leftToAlocWidth,
						addUp);
			}
			// If width is still missing, every column falls back to relativeWidths, its content
			// share of the available space, and the rule-based allocation is dropped.
			if (pointsLeft > 0) {
				Log.getInstance().log(
						Log.FINE,
						new StringBuilder().append("\nColoanele nu au incaput! Mai lipsesc ").append(pointsLeft)
								.append("px.").append("\n").toString());

				for (int i = 0; i < dataSet.length; i++) {
					// se revine la latimile relative
					dataSet[i].alocatedWidth = columnWidts[i];
				}
			}
			Log.getInstance().log(Log.FINE, tmpBuffer.toString());
		}

	}

	/**
	 * Splits pointsLeft over the given range of columnsAll in proportion to getWeight. When
	 * growing, each column gets pointsLeft * weight / totalWeight and 0 is returned; 60px over
	 * weights 1 and 2 gives 20 and 40. When shrinking, it returns the width it could not remove
	 * because columns reached MIN_WIDTH, or 0 after compensating.
	 */
	private float disperse(List columnsAll, List allExpColumns, int fromIndex, int arraySize, float pointsLeft,
			float leftToAlocWidth, boolean addUp) {
		if (columnsAll.size() == 0) {
			return pointsLeft;
		}
		long totalWeight = 0L;
		for (int i = fromIndex; i < fromIndex + arraySize; i++) {
			totalWeight += ((ExportColumn)columnsAll.get(i)).getWeight();
		}
		explainDisperse(columnsAll, fromIndex, arraySize, pointsLeft, addUp, totalWeight);
		float pointsOutOfoBounds = 0f;
		for (int i = fromIndex; i < fromIndex + arraySize; i++) {
			ExportColumn expCol = (ExportColumn)columnsAll.get(i);
			float fract = (float)expCol.getWeight() / totalWeight;
			if (addUp) {
				resizeColumn(expCol, pointsLeft * fract, addUp);
				tmpBuffer.append("se mareste la ").append(expCol.displayName).append(" cu ")
						.append(pointsLeft * fract).append("\n");
			} else {
				// The cut includes overflow carried from earlier columns and is applied only if
				// the column stays at or above MIN_WIDTH.
				if (expCol.alocatedWidth - (pointsLeft + pointsOutOfoBounds) * fract >= ExportColumn.MIN_WIDTH) {
					resizeColumn(expCol, (pointsLeft + pointsOutOfoBounds) * fract, addUp);
					tmpBuffer.append("se micsoreaza la ").append(expCol.displayName).append(" cu ")
							.append((pointsLeft + pointsOutOfoBounds) * fract).append("\n");
				} else {
					// Overflow is the cut minus what the column can give up: a column at MIN_WIDTH
					// + 5 asked for 15 adds 10 to pointsOutOfoBounds and is set to MIN_WIDTH.
					pointsOutOfoBounds += ExportColumn.MIN_WIDTH - expCol.alocatedWidth + (pointsLeft + pointsOutOfoBounds)
							* fract;
					resizeColumn(expCol, ExportColumn.MIN_WIDTH);
					tmpBuffer.append("se micsoreaza la ").append(expCol.displayName).append(" cu MIN_WIDTH ")
							.append(ExportColumn.MIN_WIDTH).append("\n");
				}
				// The whole table is re-measured after each column; once it is narrower than the
				// available width, the gap goes back to this column so the total matches exactly,
				// and nothing is left over.
				float totalToAlocate = getTotalExportColumnsWidth(allExpColumns);
				if (totalToAlocate < leftToAlocWidth) {
					totalToAlocate = leftToAlocWidth - totalToAlocate;
					resizeColumn(expCol, totalToAlocate, true);
					tmpBuffer.append("s-a compensat la ").append(expCol.displayName).append(" cu ").append(totalToAlocate)
							.append("\n");
					return 0f;
				}
			}
		}

		return pointsOutOfoBounds;
	}

	private static void explainDisperse(List colTager, int fromIndex, int numColoaneDeStudiat, float pointsLeft,
			boolean largire, long totalWeight) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n").append(largire ? "[Largire" : "[Micsorare").append(" cu ").append(pointsLeft)
				.append("px] => Se incearca dispersarea coloanelor (g: ").append(totalWeight).append(")\n");
		for (int i = fromIndex; i < fromIndex + numColoaneDeStudiat; i++) {
			ExportColumn col2Alocate = (ExportColumn)colTager.get(i);
			buffer.append("\t").append(col2Alocate.displayName).append(":\t").append(col2Alocate.alocatedWidth)
					.append("px (g: ").append(col2Alocate.getWeight()).append(")\n");
		}
		Log.getInstance().log(Log.FINE, buffer.toString());

	}

	/**
	 * Sums alocatedWidth over the list; given allExpColumns, that is every column.
	 */
	private float getTotalExportColumnsWidth(List allExportedColumns) {
		float totalGroundToCover = 0f;

		for (int i = 0; i < allExportedColumns.size(); i++) {
			totalGroundToCover += ((ExportColumn)allExportedColumns.get(i)).alocatedWidth;
		}
		return totalGroundToCover;
	}

	/**
	 * Sets an absolute width; used to clamp a column to MIN_WIDTH.
	 */
	private void resizeColumn(ExportColumn col, float widthPoints) {
		col.alocatedWidth = widthPoints;
	}

	/**
	 * Changes the current allocation by widthPoints, adding when addUp is true and subtracting
	 * otherwise.
	 */
	private void resizeColumn(ExportColumn col, float widthPoints, boolean addUp) {
		if (addUp) {
			col.alocatedWidth += widthPoints;
		} else {
			col.alocatedWidth -= widthPoints;
		}
	}

	/**
	 * Copies each column's alocatedWidthPercent in dataSet order; these values are not computed by
	 * this class's methods.
	 */
	public int[] getColumnsWidthsPercents() {
		/* Daca avem date pe pdf */
		if (dataSet == null || dataSet.length < 1) {
			return null;
		}
		int[] widthPercent = new int[dataSet.length];
		for (int i = 0; i < dataSet.length; i++) {
			widthPercent[i] = dataSet[i].alocatedWidthPercent;
		}
		return widthPercent;
	}

	public float[] getColumnsWidths() {
		/* Daca avem date pe pdf */
		if (dataSet == null || dataSet.length < 1) {
			return null;
		}
		float[] widths = new float[dataSet.length];
		for (int i = 0; i < dataSet.length; i++) {
			// Drops the fraction and adds one pixel, so 146.7 and 146.0 both become 147, always
			// more than the allocation.
			widths[i] = (int)dataSet[i].alocatedWidth + 1;
		}

		return widths;
	}

	/**
	 * Builds a display string for one cell. Numbers are read with getDouble, so SQL NULL formats
	 * as zero under JDBC, and a formatting failure yields an HTML-coloured error text instead of
	 * an exception. A NULL date gives null, as does any type not listed.
	 */
	private String getDBColumnValue(ResultSet rs, int type, int index, String format, ITranslator translator, Locale locale)
			throws SQLException {
		String result = null;
		switch (type) {
		case Types.TINYINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.DOUBLE:
			try {
				double n = rs.getDouble(index);
				if (format == null) {
					format = getDefaultNumberFormat(translator, locale);
				}
				NumberFormat nf = NumberFormatManager.getFormat(format);
				result = nf.format(n);
			} catch (Exception ex) {
				result = "<font color=red>Invalid number format " + format + "</font>";
			}
			break;

		case Types.CHAR:
		case Types.VARCHAR:
			result = rs.getString(index);
			break;

		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
		case -100:
			try {
				Timestamp value = rs.getTimestamp(index);
				if (value == null) {
					return null;
				}
				if (format == null) {
					format = getDefaultDateFormat(translator, locale);
				}
				DateFormat df = DateFormatManager.getFormat(format);
				result = df.format(value);
			} catch (Exception ex) {
				result = "<font color=red>Invalid date format " + format + "</font>";
			}
			break;

		default:
			return null;
		}
		return result;
	}

	/**
	 * Byte form stored by addRows, under the same type split as getDBColumnValue; this variant
	 * also covers BIGINT and reads number formats from the column and the shared patterns.
	 */
	private byte[] getDBColumnValueBytes(ResultSet rs, int type, int index, String format, ReportColumn column,
			String formatCantitate, String formatValoare, String formatPret, String formatCurs, ITranslator translator,
			Locale locale) throws SQLException {
		String result = null;
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.DECIMAL:
			try {
				// Numeric columns with print type "t" are rendered by
				// Interpreters.interpretTimeValue; the others go through a number pattern. In
				// both, a NULL cell gives empty bytes unless zeroIfNull is set, in which case
				// getDouble's 0 is formatted.
				if (!column.colType.equalsIgnoreCase("t")) {
					if (rs.getObject(index) == null && !column.zeroIfNull) {
						return "".getBytes();
					}
					Double n = new Double(rs.getDouble(index));
					if (format == null) {
						format = Utils.getDefaultNumberFormat(translator, locale);
					}
					DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
					DecimalFormat nf;
					// When numberType is set, the pattern is column.format unless numberType names
					// price, quantity, value or exchangeRate (any case), which select the matching
					// shared pattern; the locale's symbols then override the pattern's separators.
					String colValue = column.numberType;
					if (colValue != null) {
						format = column.format;
						if (colValue.compareToIgnoreCase("price") == 0) {
							format = formatPret;
						} else if (colValue.compareToIgnoreCase("quantity") == 0) {
							format = formatCantitate;
						} else if (colValue.compareToIgnoreCase("value") == 0) {
							format = formatValoare;
						} else if (colValue.compareToIgnoreCase("exchangeRate") == 0) {
							format = formatCurs;
						}
						nf = NumberFormatManager.getFormat(format);
					} else {
						nf = NumberFormatManager.getFormat(column.format);
					}
					nf.setDecimalFormatSymbols(symbols);
					result = nf.format(n.doubleValue());
				} else {
					if (rs.getObject(index) == null && !column.zeroIfNull) {
						return "".getBytes();
					}
					result = Interpreters.interpretTimeValue(new Double(rs.getDouble(index)), column.format);
				}
				// getBytes uses the platform default charset, so the stored bytes depend on the
				// JVM's setting.
				return result.getBytes();
			} catch (Exception ex) {
				// Any exception in this branch, including an SQLException from the reads, becomes
				// a "Format invalid" text naming column.format instead of propagating.
				result = "Format invalid: " + column.format;
				return result.getBytes();
			}

		case Types.CHAR:
		case Types.VARCHAR:
			// Character columns pass through the driver's raw bytes without formatting; JDBC
			// returns null for SQL NULL.
			return rs.getBytes(index);

		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
		case -100:
			try {
				Timestamp value = rs.getTimestamp(index);
				if (value == null) {
					return null;
				}
				if (format == null) {
					format = getDefaultDateFormat(translator, locale);
				}
				DateFormat df = DateFormatManager.getFormat(format);
				result = df.format(value);
			} catch (Exception ex) {
				// Unlike the numeric branch, the message names the date pattern actually tried,
				// which may be the translator default.
				result = "Format invalid: " + format;
				return result.getBytes();
			}
			break;

		default:
			return null;
		}
		return result.getBytes();
	}

	/**
	 * Pattern looked up by key through the translator, with dd/MM/yyyy passed as the fallback.
	 */
	private String getDefaultDateFormat(ITranslator translator, Locale locale) {
		return (String)KeyUtils.parseKeySafe("common.formatting.dateFormat", translator, locale, "dd/MM/yyyy");
	}

	/**
	 * Same lookup for numbers with #,##0.00 as the fallback; only getDBColumnValue uses it, while
	 * getDBColumnValueBytes takes its default from Utils.
	 */
	private String getDefaultNumberFormat(ITranslator translator, Locale locale) {
		return (String)KeyUtils.parseKeySafe("common.formatting.floatFormat.2", translator, locale, "#,##0.00");
	}

}
