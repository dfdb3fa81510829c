package ro.dalviro.utils.db;

/**
 * A value bound to a statement placeholder, with its DBColumnDescriptor.TYPE_* type.
 */
public class DBBindParameter {

	private final Object value;
	private final int type;

	public DBBindParameter(Object value, int type) {
		this.value = value;
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}
}
