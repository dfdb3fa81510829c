package ro.dalviro.utils.reportengine.db.searchengine;

import java.io.Serializable;

/**
 * Reprezinta descrierea unei coloane dupa care se face ordonarea.
 */
public class OrderByEntry implements Serializable {
	/** Serialization version */
	private static final long serialVersionUID = 12345678907L;

	/** Constructor default. */
	public OrderByEntry() {
		direction = "ASC";
	}

	/**
	 * Constructs a SQL order by column.
	 * 
	 * @param columnName
	 *            the column name
	 * @param direction
	 *            the direction - ASC or DESC.
	 * @param columnType
	 *            the type of the column - [<b>d</b>ate, <b>n</b>umber, <b>s</b>
	 *            tring]. Default = <b>s</b>tring
	 * @param caseSensitiveX
	 *            the case sensitive X
	 */
	public OrderByEntry(String columnName, String direction, String columnType,
			boolean caseSensitiveX) {
		super();
		this.columnName = columnName;
		this.direction = direction;
		this.columnType = columnType;
		this.caseSensitive = caseSensitiveX;
	}

	/**
	 * @param columnName
	 * @param direction
	 * @param columnType
	 * @param caseSensitive
	 * @param fromXml
	 */
	public OrderByEntry(String columnName, String direction, String columnType,
			boolean caseSensitive, boolean fromXml) {
		super();
		this.columnName = columnName;
		this.direction = direction;
		this.columnType = columnType;
		this.caseSensitive = caseSensitive;
		this.fromXml = fromXml;
	}

	/**
	 * Sets the order by column.
	 * 
	 * @param orderByColumn
	 *            The order by column to set.
	 */
	public void setOrderByColumn(String orderByColumn) {
		this.columnName = orderByColumn;
	}

	/**
	 * @return Returns the order by column.
	 */
	public String getOrderByColumn() {
		return columnName;
	}

	/**
	 * Sets the order by direction.
	 * 
	 * @param orderByDirection
	 *            The order by direction to set.
	 */
	public void setOrderByDirection(String orderByDirection) {
		this.direction = orderByDirection;
	}

	/**
	 * @return Returns the order by direction.
	 */
	public String getOrderByDirection() {
		return direction;
	}

	/**
	 * @return the true is order by is case sensitive, false otherwise.
	 */
	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Sets the case sensitive mark.
	 * 
	 * @param caseSensitive
	 *            the caseSensitive to set
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * @return the column type
	 */
	public String getColumnType() {
		return columnType;
	}

	/**
	 * @param columnType
	 *            the column type to set
	 */
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	/**
	 * @return the fromXml
	 */
	public boolean getFromXml() {
		return fromXml;
	}

	/**
	 * @param fromXml
	 *            the fromXml to set
	 */
	public void setFromXml(boolean fromXml) {
		this.fromXml = fromXml;
	}

	/**
	 * @return the directionFromXml
	 */
	public boolean getDirectionFromXml() {
		return directionFromXml;
	}

	/**
	 * @param directionFromXml
	 *            the directionFromXml to set
	 */
	public void setDirectionFromXml(boolean directionFromXml) {
		this.directionFromXml = directionFromXml;
	}

	/**
	 * @return the columnTypeFromXml
	 */
	public boolean getColumnTypeFromXml() {
		return columnTypeFromXml;
	}

	/**
	 * @param columnTypeFromXml
	 *            the columnTypeFromXml to set
	 */
	public void setColumnTypeFromXml(boolean columnTypeFromXml) {
		this.columnTypeFromXml = columnTypeFromXml;
	}

	/**
	 * @return the caseSensitiveFromXml
	 */
	public boolean getCaseSensitiveFromXml() {
		return caseSensitiveFromXml;
	}

	/**
	 * @param caseSensitiveFromXml
	 *            the caseSensitiveFromXml to set
	 */
	public void setCaseSensitiveFromXml(boolean caseSensitiveFromXml) {
		this.caseSensitiveFromXml = caseSensitiveFromXml;
	}

	/**
	 * @return The SQL implementation of the order by item.
	 */
	public String getOrderByAsString() {
		String result = null;
		if (caseSensitive || !columnType.equalsIgnoreCase("s")) {
			result = columnName + " " + direction;
		} else {
			result = "upper(" + columnName + ") " + direction;
		}
		return result;
	}

	/**
	 * @return The SQL implementation of the order by item, in reverse direction.
	 */
	public String getOrderByAsStringReverse() {
		String result = null;
		if (caseSensitive || !columnType.equalsIgnoreCase("s")) {
			result = columnName + " " + reverseDirection(direction);
		} else {
			result = "upper(" + columnName + ") " + reverseDirection(direction);
		}
		return result;
	}

	/**
	 * @param tableAlias
	 * @return The SQL implementation of the order by item.
	 */
	public String getOrderByAsString(String tableAlias) {
		String result = null;
		if (caseSensitive || !columnType.equalsIgnoreCase("s")) {
			result = columnName + " " + direction;
		} else {
			result = "upper(" + withAlias(columnName, tableAlias) + ") " + direction;
		}
		return result;
	}

	/**
	 * @param tableAlias
	 * @return The SQL implementation of the order by item, in reverse direction.
	 */
	public String getOrderByAsStringReverse(String tableAlias) {
		String result = null;
		if (caseSensitive || !columnType.equalsIgnoreCase("s")) {
			result = columnName + " " + reverseDirection(direction);
		} else {
			result = "upper(" + withAlias(columnName, tableAlias) + ") " + reverseDirection(direction);
		}
		return result;
	}

	/**
	 * @param columnName
	 * @param tableAlias
	 * 
	 * @return text
	 */
	private String withAlias(String columnName, String tableAlias) {
		if (tableAlias != null) {
			return tableAlias + "." + columnName;
		}
		return columnName;
	}

	/**
	 * @param dir
	 * 
	 * @return direction
	 */
	private String reverseDirection(String dir) {
		String result = "ASC";
		String d = dir.trim();
		if (d.equalsIgnoreCase("ASC")) {
			result = "DESC";
		} else if (d.equalsIgnoreCase("DESC")) {
			result = "ASC";
		}
		return result;
	}

	/** The column name. */
	private String columnName;
	/** The direction - ASC or DESC. */
	private String direction = "ASC";
	/** The flag for showing if the order by direction is defined from xml */
	private boolean directionFromXml = false;
	/**
	 * The data type of the column - [<b>d</b>ate, <b>n</b>umber, <b>s</b>
	 * tring]. Default = <b>s</b>tring
	 */
	private String columnType = "s";
	/** The flag for showing if the column type is defined from xml */
	private boolean columnTypeFromXml = false;
	/** The case sensitive. */
	private boolean caseSensitive = false;
	/** The flag for showing if the case sensitive is defined from xml */
	private boolean caseSensitiveFromXml = false;
	/** The flag for showing if the OrderByEntry is defined from xml */
	private boolean fromXml = false;
}
