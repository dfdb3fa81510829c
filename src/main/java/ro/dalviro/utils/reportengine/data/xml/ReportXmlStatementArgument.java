/*
 * Holds one statement argument read from the descriptor: its name, trimmed value, type code,
 * format and display name; allowAll starts true.
 */
package ro.dalviro.utils.reportengine.data.xml;

import java.io.Serializable;

public class ReportXmlStatementArgument implements Serializable {

    private static final long serialVersionUID = 123456789011L;
    public String argumentName;
    public String argumentValue;
    public String argumentType;
    public String argumentFormat;
    public String displayName;
    public boolean allowAll = true;

}
