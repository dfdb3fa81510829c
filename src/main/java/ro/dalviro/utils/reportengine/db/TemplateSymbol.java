/*
 * Holds one piece of a parsed report template: its text, a kind code taken from the four
 * constants, and an optional column reference that is null until something sets it.
 */
package ro.dalviro.utils.reportengine.db;

import java.io.Serializable;

public class TemplateSymbol implements Serializable {
	private static final long serialVersionUID = 12345678905l;

	public static final int TYPE_ARGUMENT = 0;

	public static final int TYPE_STRING = 1;

	public static final int TYPE_HIGHLIGHT = 2;

	public static final int TYPE_TDCLASS = 3;


	public int symbolType;

	public String value;

	public ReportColumn reportColumn = null;

	public TemplateSymbol(String value, int symbolType) {
		this.value = value;
		this.symbolType = symbolType;
	}

}
