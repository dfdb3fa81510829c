package ro.dalviro.utils.reportengine.db.searchengine;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Reprezinta una coloana dupa care se poate face filtrarea, ale carei valori
 * posibile sunt mai cu seama valorile distincte ale coloanei respective, in
 * contextul tabelului sau view-ului din care face parte.
 */
public class FilteredField implements Serializable {
	/** Serialization version */
	private static final long serialVersionUID = 12345678906L;
	/**
	 * First constructor with the possible values only as a vector.
	 * 
	 * @param argumentName
	 *            Numele coloanei din baza de date.
	 * @param displayName
	 *            Numele care sa se apara in interfata.
	 * @param possibleValues
	 *            Valorile posibile (distincte), vectorul poate sa fie si gol.
	 * @param multiple
	 *            Daca se pot selecta mai multe valori.
	 * @param allowAll
	 *            Daca se poate sau nu sa se selecteze valoarea "Toate".
	 */
	@SuppressWarnings("unused")
	public FilteredField(String argumentName, String displayName, Vector possibleValues,
			boolean multiple, boolean allowAll) {
		this.argumentName = argumentName;
		this.displayName = displayName;
		this.possibleValues = possibleValues;
		this.multiple = multiple;
		this.allowAll = allowAll;
	}

	public void setArgumentPossitionIdx(int idx) {
		this.argumentPossitionIdx = idx;
	}

	/**
	 * Second constructor with the possible SQL values, which should be a SQL
	 * query selecting only one colum!
	 * 
	 * @param argumentName
	 *            Numele coloanei din baza de date.
	 * @param displayName
	 *            Numele care sa se apara in interfata.
	 * @param possibleSQLValues
	 *            Cererea SQL care intoarce valorile posibile.
	 * @param multiple
	 *            Daca se pot selecta mai multe valori.
	 * @param allowAll
	 *            Daca se poate sau nu sa se selecteze valoarea "Toate".
	 */
	@SuppressWarnings("unused")
	public FilteredField(String argumentName, String displayName, String possibleSQLValues,
			boolean multiple, boolean allowAll) {
		this.argumentName = argumentName;
		this.displayName = displayName;
		this.possibleSQLValues = possibleSQLValues;
		this.multiple = multiple;
		this.allowAll = allowAll;
	}

	/**
	 * @param translator
	 * @param lang
	 * @return Display name in the given language (if possible)
	 */
	public String getDisplayName(ITranslator translator, Locale lang) {
		if (translator == null) {
			return displayName;
		}

		if (displayName != null && displayName.startsWith("{!")) {
			return translator.getMessage(displayName.substring(2, displayName.length() - 1), lang);
		}

		return displayName;
	}

	/**
	 * @return Numele coloanei din baza de date.
	 */
	public String getArgumentName() {
		return argumentName;
	}

	/**
	 * @returns <code>true</code> for multiple selection in the list of possible
	 *          values.
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * @return Returneaza valorile posibile ca vector de perechi cheie-valoare.
	 */
	public Vector getPossibleValues() {
		return possibleValues;
	}

	/**
	 * @return Returneaza valorile posibile ca o cerere SQL care intoarce o
	 *         singura coloana!
	 */
	public String getPossibleSQLValues() {
		return possibleSQLValues;
	}

	/**
	 * @return Returneaza pozitia argumentului, care este si pozitia in care se
	 *         va afla si in TextualsSection.
	 */
	public int getArgumentPossitionIdx() {
		return argumentPossitionIdx;
	}

	/**
	 * @return Return whether or not the ALL option is active for this filtered
	 *         field
	 */
	public boolean isAllowAll() {
		return allowAll;
	}

	/** Numele coloanei din baza de date. */
	private String argumentName;
	/** Numele care sa se apara in interfata. */
	private String displayName;
	/** Valorile posibile: vectorul poate sa fie si gol. */
	private Vector possibleValues;
	/** Valorile posibile: query-ul SQL care intoarce o singura coloana. */
	private String possibleSQLValues;
	/** Filtered by parameter is multiple. */
	private boolean multiple;
	/** Pozitia argumentului. */
	private int argumentPossitionIdx = -1;
	/** If we allow the ALL value. */
	private boolean allowAll = true;
	/** Reference to the report column */
	public ReportColumn reportColumn;
}
