package ro.dalviro.utils.type;

/**
 * A value and the label shown for it in a select.
 */
public class SelectItem {

	private final String value;
	private final String label;

	public SelectItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
