package ro.dalviro.utils.reportengine.db.utils;

/**
 * class which represent a wrapper for a command
 * 
 */
public class Range {

	/**
	 * @param content
	 * @param hasBeenReplaced
	 */
	public Range(String content, boolean hasBeenReplaced) {
		this.hasBeenReplaced = hasBeenReplaced;
		this.content = content;
	}

	/** Flag which shows if has been replaced or not */
	public boolean hasBeenReplaced = false;
	/** Content */
	public String content = null;

}
