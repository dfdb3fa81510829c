/*
 * Serializable holder pairing a value string with its label string.
 */
package ro.dalviro.utils.reportengine.data.xml;

import java.io.Serializable;

public class ReportXMLArgumentPossibleValue implements Serializable {
	private static final long serialVersionUID = 12345678909L;

	public String value;
	public String label;

}
