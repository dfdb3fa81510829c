package ro.dalviro.utils.reportengine.generic.utils;

/**
 * Values shared by both report engines.
 */
public class Constants {

	/**
	 * The comparison operators a filter value may start with. Utils.stripOperator takes the first
	 * one that prefixes the value, so a longer operator stands before any operator that is its
	 * prefix.
	 */
	public static final String[] POSSIBLE_OPERATORS = { ">=", "<=", "<>", "!=", "=", ">", "<" };

	/** Column types: s - string, d - date, n - number, t - time. */
	public static final String[] POSSIBLE_COLUMN_TYPES = { "s", "d", "n", "t" };
}
