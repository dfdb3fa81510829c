/*
 * Holds one value and its display label, both required attributes of a possibleValue element.
 */
package ro.dalviro.utils.reportengine.db.xml;

import java.io.Serializable;

public class ReportXMLArgumentPossibleValue implements Serializable {
	private static final long serialVersionUID = 12345678909L;
	public String value;
	public String label;
}
