/*
 * Orders export columns by ascending weight, lightest first.
 */
package ro.dalviro.utils.reportengine.data.utils.pdf;

import java.util.Comparator;

import ro.dalviro.utils.reportengine.data.export.ExportColumn;

public class ColumnWeightComparator implements Comparator {

	/**
	 * Both arguments are cast to ExportColumn; equal weights compare as zero.
	 */
	public int compare(Object arg0, Object arg1) {
		ExportColumn c1 = (ExportColumn) arg0;
		ExportColumn c2 = (ExportColumn) arg1;
		if (c1.getWeight() == c2.getWeight())
			return 0;
		if (c1.getWeight() < c2.getWeight())
			return -1;
		if (c1.getWeight() > c2.getWeight())
			return 1;
		return 0;
	}

}
