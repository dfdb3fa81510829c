/*
 * Holds one statement: its kind, taken from the element name, its accumulated text, and its
 * arguments in document order.
 */
package ro.dalviro.utils.reportengine.db.xml;

import java.io.Serializable;
import java.util.Vector;

public class ReportXmlStatement implements Serializable{
	public String statementType = "";
	public String statementStr = "";
	public Vector arguments = new Vector();
	
	public ReportXmlStatement(String statementType){
		this.statementType = statementType;
	}
}
