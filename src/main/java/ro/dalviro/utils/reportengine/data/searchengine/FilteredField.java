/*
 * Describes one search-filter argument of a report: its argument name, a display label, and its
 * allowed values, given either as a Vector or as an SQL string. Each constructor fills one of the
 * two value sources and leaves the other null. getDisplayName resolves "{!key}" labels through the
 * translator. The public reportColumn link, multiple-selection flag, allow-all flag and argument
 * position are carried alongside for callers to read.
 */
package ro.dalviro.utils.reportengine.data.searchengine;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.translator.ITranslator;

public class FilteredField implements Serializable {

	private static final long serialVersionUID = 12345678906L;
	
	private String argumentName;
	private String displayName;
	private Vector possibleValues;
	private String possibleSQLValues;
	public ReportColumn reportColumn;
	private boolean multiple;
	/**
	 * Stays -1 until setArgumentPossitionIdx is called, because neither constructor assigns it.
	 */
	private int argumentPossitionIdx = -1;
	private boolean allowAll = true;
	
	public void setArgumentPossitionIdx(int argumentPossitionIdx) {
		this.argumentPossitionIdx = argumentPossitionIdx;
	}
	
	public FilteredField(String argumentName, String displayName, Vector possibleValues, boolean multipleAllowed, boolean allowAll) {
		this.argumentName = argumentName;
		this.displayName = displayName;
		this.possibleValues = possibleValues;
		this.multiple = multipleAllowed;
		this.allowAll = allowAll;
	}

	public FilteredField(String argumentName, String displayName, String possibleSQLValues, boolean multipleAllowed, boolean allowAll) {
		this.argumentName = argumentName;
		this.displayName = displayName;
		this.possibleSQLValues = possibleSQLValues;
		this.multiple = multipleAllowed;
		this.allowAll = allowAll;
	}

	public String getDisplayName(ITranslator translator, Locale locale) {
		if(translator == null){
			return displayName;
		}
		// names of the form "{!key}" are resolved through the translator
		if(displayName != null && displayName.startsWith("{!")){
			// Drops the leading "{!" and the final character, so "{!filter.name}" becomes the
			// lookup key "filter.name".
			return translator.getMessage(displayName.substring(2, displayName.length() - 1), locale);
		}
		return displayName;
	}

	public String getArgumentName() {
		return argumentName;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public Vector getPossibleValues() {
		return possibleValues;
	}

	public String getPossibleSQLValues() {
		return possibleSQLValues;
	}

	public int getArgumentPossitionIdx() {
		return argumentPossitionIdx;
	}

	public boolean isAllowAll() {
		return allowAll;
	}
	
	public String toString() {
		// reportColumn must be assigned before this is called, since its columnName is read
		// directly.
		return this.displayName + " [column: " + reportColumn.columnName + "]";
	}

	
}
