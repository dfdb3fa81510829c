/*
 * Orders ExportColumn objects by ascending getWeight(), so sorting columns puts lower weights
 * first and equal weights compare as 0; other types fail the cast.
 */
package ro.dalviro.utils.reportengine.db.utils.pdf;

import java.util.Comparator;

import ro.dalviro.utils.reportengine.db.export.ExportColumn;

public class ColumnWeightComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		ExportColumn c1 = (ExportColumn) o1;
		ExportColumn c2 = (ExportColumn) o2;

		if (c1.getWeight() == c2.getWeight()) {
			return 0;
		}

		if (c1.getWeight() < c2.getWeight()) {
			return -1;
		}

		if (c1.getWeight() > c2.getWeight()) {
			return 1;
		}

		return 0;
	}
}
