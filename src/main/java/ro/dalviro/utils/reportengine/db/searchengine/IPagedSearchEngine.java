package ro.dalviro.utils.reportengine.db.searchengine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.translator.ITranslator;

/**
 * Interface which implements a search engine on a SQL database. Its task is to
 * give possibility to call subset of the statement. This subset must depend of
 * the database engine implementation.
 */
public interface IPagedSearchEngine {
	/**
	 * Give a subset of the statement for the database, between dbIndexFrom and
	 * dbIndexTo.
	 */
	String getSQLStatement(String sql, List columns, OrderByEntry orderBySpecs,
			List filters, Map columnFormats, int dbIndexFrom,
			int dbIndexTo) throws UTLSystemException;

	/**
	 * @return Returneaza cererea SQL integrala (cum o cere baza de date.
	 */
	String getSQLStatement(String sql, List columns, OrderByEntry orderBySpecs, List filters)
			throws UTLSystemException;

	/**
	 * @return Order by metoda unica pentru limbajul din baza de date.
	 */
	String getOrderByAsString(List orderByColumns, OrderByEntry orderBy, String tableAlias);

	/**
	 * @return Converteste un text care contine o data calendaristica intr-o
	 *         expresie SQL.
	 */
	String getToDateFunction(String textDate, String textFormat, ITranslator translator, Locale lang);

	/**
	 * @return Converteste un text care contine o ora intr-o expresie SQL.
	 */
	String getToTimeFunction(String textTime, String textFormat, ITranslator translator, Locale lang);

	/**
	 * @return Converteste o valoare numerica din text intr-o valoare SQL
	 *         echivalenta.
	 */
	String getNumberValue(String numberAsText, String format, ITranslator translator, Locale lang);

	/**
	 * @return Adapteaza un query scris generic la implementarea bazei de date.
	 */
	String specialDbImplQuery(String text);

	/**
	 * @return The name of the system table.
	 */
	String getSystemTable();
}
