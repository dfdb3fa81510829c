/*
 * Holds one descriptor statement: the element name it came from, its text as the parser appends
 * it, and its arguments in document order.
 */
package ro.dalviro.utils.reportengine.data.xml;

import java.io.Serializable;
import java.util.Vector;

public class ReportXmlStatement implements Serializable {

    public String statementType = "";

    public String statementStr = "";

    public Vector arguments = new Vector();

    public ReportXmlStatement(String statementType) {
        this.statementType = statementType;
    }

}
