package ro.dalviro.utils.reportengine.data.draw;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ro.dalviro.tools.DateTool;
import ro.dalviro.tools.NumberTool;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.data.ReportEngine;
import ro.dalviro.utils.reportengine.data.utils.Interpreters;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * DBF export of all the rows of the report (getAllDataList), in its printableDBF columns.
 */
@SuppressWarnings("unchecked")
public class DbfDrawer {

	/**
	 * Text and time columns become C fields of the text shown, number columns N fields holding
	 * Double, date columns D fields holding the date; an empty cell is null.
	 * 
	 * @return the DBF file, up to the DBF export limit of rows.
	 * @throws UTLSystemException
	 *             when something goes wrong.
	 */
	public static OutputStream draw(ReportEngine rEngine) throws UTLSystemException {
		try {
			Vector columns = new Vector();
			Vector fields = new Vector();
			for (Iterator it = rEngine.getReportColumns().iterator(); it.hasNext();) {
				ReportColumn column = (ReportColumn) it.next();
				if (column.isHidden || !column.printableDBF)
					continue;
				DBFField field = ro.dalviro.utils.reportengine.db.utils.Utils.dbfField(column.columnName,
						Interpreters.interpretDBFType(column.colType), column.format);
				columns.add(column);
				fields.add(field);
			}
			DBFWriter writer = new DBFWriter();
			writer.setFields((DBFField[]) fields.toArray(new DBFField[fields.size()]));

			List rows = rEngine.getAllDataList();
			for (int i = 0; i < rows.size() && i < ReportEngine.getExportDBFLimit(); i++) {
				Object[] record = new Object[columns.size()];
				for (int k = 0; k < columns.size(); k++) {
					ReportColumn column = (ReportColumn) columns.get(k);
					String value = StringUtils.computeFromHtmlToTextString(ReportColumn.getValue(rows.get(i), column, null,
							rEngine.getNumberTypeQuantityFormat(), rEngine.getNumberTypeValueFormat(),
							rEngine.getNumberTypePriceFormat(), rEngine.getNumberTypeExchangeRateFormat(),
							rEngine.getTranslator(), rEngine.getLocale())).trim();
					if (value.length() == 0)
						continue;
					if (column.colType.equalsIgnoreCase("n"))
						record[k] = new NumberTool(column.format, rEngine.getLocale()).parseDouble(value);
					else if (column.colType.equalsIgnoreCase("d"))
						record[k] = DateTool.parseDateFromString(value, column.format);
					else
						record[k] = value;
				}
				writer.addRecord(record);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writer.write(bytes);
			return bytes;
		} catch (Exception e) {
			throw new UTLSystemException("DBF export failed: " + e.getMessage(), e);
		}
	}
}
