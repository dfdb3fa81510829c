/*
 * Holds a piece of filter text and whether substitution has already replaced it.
 */
package ro.dalviro.utils.reportengine.data.utils;

public class Range {

    public boolean hasBeenReplaced;
    public String content;

    public Range(String content, boolean hasBeenReplaced) {
        this.hasBeenReplaced = hasBeenReplaced;
        this.content = content;
    }
}
