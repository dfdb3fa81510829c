/*
 * Builds SQL ORDER BY fragments for a single column. Each builder method applies the same rule: a
 * column whose type is "s" (case-insensitive match) and that is not case-sensitive gets wrapped in
 * upper(). The output can be qualified with a table alias and can use the stored direction or its
 * reverse. The fromXml flag and the three *FromXml flags are only stored and returned, and no
 * builder method reads them.
 */
package ro.dalviro.utils.reportengine.data.searchengine;

import java.io.Serializable;

public class OrderByEntry implements Serializable {

	private static final long serialVersionUID = 12345678907L;

	private String columnName;	
	/**
	 * Appended verbatim by the forward builders, and trimmed and normalized only when reversed.
	 */
	private String direction        = "ASC";
	private boolean directionFromXml = false;
	
	/**
	 * Defaults to "s", so an entry built with the no-argument constructor sorts case-insensitively
	 * through upper().
	 */
	private String columnType       = "s";
	private boolean columnTypeFromXml = false;
	
	private boolean caseSensitive   = false;
	private boolean caseSensitiveFromXml   = false;
	
	private boolean fromXml = false;
	
	public OrderByEntry(){
		this.direction = "ASC";
	}
	
	/**
	 * columnType and direction must be non-null for the builder methods, which call
	 * equalsIgnoreCase on the type and, when reversing, trim on the direction.
	 */
	public OrderByEntry(String columnName, String direction, String columnType, boolean caseSensitive){
		this.columnName = columnName;
		this.direction = direction;
		this.columnType = columnType;
		this.caseSensitive = caseSensitive;
	}	
	
	public OrderByEntry(String columnName, String direction, String columnType, boolean caseSensitive, boolean fromXml){
		this.columnName = columnName;
		this.direction = direction;
		this.columnType = columnType;
		this.caseSensitive = caseSensitive;
		this.fromXml = fromXml;
	}	
	
	public void setOrderByColumn(String columnName){
		this.columnName = columnName;
	}
	
	public String getOrderByColumn(){
		return this.columnName;
	}
	
	public void setOrderByDirection(String direction){
		this.direction = direction;
	}
	
	public String getOrderByDirection(){
		return this.direction;
	}
	
	public boolean getCaseSensitive(){
		return this.caseSensitive;
	}
	
	public void setCaseSensitive(boolean caseSensitive){
		this.caseSensitive = caseSensitive;
	}
	
	public String getColumnType(){
		return this.columnType;
	}
	
	public void setColumnType(String columnType){
		this.columnType = columnType;
	}
	
	public boolean getFromXml(){
		return this.fromXml;
	}
	
	public void setFromXml(boolean fromXml){
		this.fromXml = fromXml;
	}
	
	public boolean getDirectionFromXml(){
		return this.directionFromXml;
	}

	public void setDirectionFromXml(boolean directionFromXml){
		this.directionFromXml = directionFromXml;
	}

	public boolean getColumnTypeFromXml(){
		return this.columnTypeFromXml;
	}
	
	public void setColumnTypeFromXml(boolean columnTypeFromXml){
		this.columnTypeFromXml = columnTypeFromXml;
	}

	public boolean getCaseSensitiveFromXml(){
		return this.caseSensitiveFromXml;
	}
	
	public void setCaseSensitiveFromXml(boolean caseSensitiveFromXml){
		this.caseSensitiveFromXml = caseSensitiveFromXml;
	}
	
	/**
	 * For example, column "name" with type "s", caseSensitive false and direction "DESC" gives
	 * "upper(name) DESC". With type "n" it gives "name DESC".
	 */
	public String getOrderByAsString(){
		String result = null;

		// string columns are sorted case-insensitively unless requested otherwise
		if((caseSensitive == false) && (columnType.equalsIgnoreCase("s"))){
			result = "upper(" + this.columnName + ") " + this.direction;
		} else {
			result = this.columnName + " " + this.direction;
		}
		
		return result;
	}
	
	/**
	 * With the same inputs as the forward form, column "name", type "s" and direction "DESC" give
	 * "upper(name) ASC".
	 */
	public String getOrderByAsStringReverse(){
		String result = null;

		if((caseSensitive == false) && (columnType.equalsIgnoreCase("s"))){
			result = "upper(" + this.columnName + ") " + reverseDirection(this.direction);
		} else {
			result = this.columnName + " " + reverseDirection(this.direction);
		}
		
		return result;
	}	
	
	/**
	 * With alias "t" and a case-insensitive string column "name" sorted "ASC", this gives
	 * "upper(t.name) ASC". A null alias gives the same result as the no-argument form.
	 */
	public String getOrderByAsString(String alias){
		String result = null;

		if((caseSensitive == false) && (columnType.equalsIgnoreCase("s"))){
			result = "upper(" + withAlias(this.columnName, alias)+ ") " + this.direction;
		} else {
			result = withAlias(this.columnName, alias) + " " + this.direction;
		}
		
		return result;
	}
	
	public String getOrderByAsStringReverse(String alias){
		String result = null;

		if((caseSensitive == false) && (columnType.equalsIgnoreCase("s"))){
			result = "upper(" + withAlias(this.columnName, alias)+ ") " + reverseDirection(this.direction);
		} else {
			result = withAlias(this.columnName, alias) + " " + reverseDirection(this.direction);
		}
		
		return result;
	}
	
	/**
	 * The alias is prefixed with a dot only when it is non-null.
	 */
	private String withAlias(String name, String alias){
		if(alias != null){
			return alias + "." + name;
		} else {
			return name;
		}
	}
	
	/**
	 * Trims the direction and compares it ignoring case, so " desc " becomes "ASC". Any value
	 * other than ASC or DESC, such as "foo", falls through and also yields "ASC".
	 */
	private String reverseDirection(String direction){
		String rDirection = direction.trim();
		
		if(rDirection.equalsIgnoreCase("ASC")){
			return "DESC";
		} else if(rDirection.equalsIgnoreCase("DESC")){
			return "ASC";
		}
		
		return "ASC";
	}
}
