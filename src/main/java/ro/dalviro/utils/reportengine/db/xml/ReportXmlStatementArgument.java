/*
 * Holds one statement argument: its name, display name, trimmed text value, and an allowAll flag
 * that starts true.
 */
package ro.dalviro.utils.reportengine.db.xml;

import java.io.Serializable;

public class ReportXmlStatementArgument implements Serializable {
	private static final long serialVersionUID = 123456789011L;
	public String argumentName;
	public String argumentValue;
	public String displayName;
	public boolean allowAll = true;
}
