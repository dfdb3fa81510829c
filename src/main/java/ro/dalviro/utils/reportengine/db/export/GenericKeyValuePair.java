package ro.dalviro.utils.reportengine.db.export;

/**
 * Pereche cheie-valoare.
 */
public class GenericKeyValuePair {
    /** Cheia. */
    public String key = null;
    /** Valoarea. */
    public String value = null;
    /** Indexul pozitiei in care sunt puse campurile in raport . */
    public int index = -1;
}
